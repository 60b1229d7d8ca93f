package vallanix.summaries;

/**
 * Interface to access methods of MaintenanceDlg, which are needed by 
 * other interfaces
 */
public interface IMaintenance{
  
  /**
   * Reset scope codes used with the maintenance dialog.
   */
  public final static int RESET_NONE = 0;
  public final static int RESET_ALL  = 1;
  public final static int RESET_ONLY_OPLIGHT = 2;
  public final static int RESET_ONLY_UNIT = 3;
  public final static int RESET_OPLIGHT_AND_UNIT = 4;
  
  public void setGuiDisabled();
  public void setGuiEnabled();

}
