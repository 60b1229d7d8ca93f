package sytavio.radiology;

/**
 * A radiology view of an imaging module, registered with the RadiologyController.
 */
public interface IRadiologyView
{
   /**
    * Implemented by each view; the return type is nested in RadiologyTableModel.
    */
   public RadiologyTableModel.ModelProperties getTableProperties();
}
