package sytavio.medicalhistory;

import java.util.LinkedList;

/**
 * The view of the medical history, told by its manager what changed.
 */
public interface MedHistUpdateListener
{
   public void patientChanged(boolean newPatient);

   /**
    * Raw LinkedList, so the compiler does not check the element type.
    */
   public void setUpMedicalHistoryContent(LinkedList lst);

   public void viewDateTimeChanged();

   public void approvalsUpdated();

   public void generalDataChanged();

   public void itemDataChanged();
}
