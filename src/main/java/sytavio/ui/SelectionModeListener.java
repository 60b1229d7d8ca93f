package sytavio.ui;

/**
 * Told when the selection mode of the odontogram changes.
 */
public interface SelectionModeListener
{
   /**
    * No argument is passed; listeners read the new mode from the odontogram.
    */
   public void selectionModeChanged();
}
