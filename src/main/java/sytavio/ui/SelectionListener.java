package sytavio.ui;

/**
 * Told when the selection on the charts changes.
 */
public interface SelectionListener
{
   /**
    * Called with the selection as it stands after the change.
    */
   public void selectionChanged(Selection s);
}
