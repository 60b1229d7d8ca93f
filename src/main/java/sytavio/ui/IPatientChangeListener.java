package sytavio.ui;

import solmetra.types.CPatient;

/**
 * Told by the DentalRecord when the patient changes; asked whether the record may close.
 */
public interface IPatientChangeListener
{
   public void setPatient(CPatient cpatient);

   /**
    * Returning false keeps the record open; true lets it close.
    */
   public boolean canClose();
}
