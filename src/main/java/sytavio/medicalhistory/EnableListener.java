package sytavio.medicalhistory;

/**
 * Enabled or disabled together with the medical history.
 */
public interface EnableListener
{
   /**
    * true enables the listener, false disables it.
    */
   public void setEnabled(boolean b);
}
