package sytavio.medicalhistory;

/**
 * Receives the medical (M) and dental (D) alerts of the medical history.
 */
public interface AlertConditionListener
{
   /**
    * Alerts are given and removed by their text; the M and D lists are separate.
    */
   public void addAlertM(String s);

   public void addAlertD(String s);

   public void clearAlerts();

   public void clearAlertsM();

   public void clearAlertsD();

   public void removeAlertM(String s);

   public void removeAlertD(String s);
}
