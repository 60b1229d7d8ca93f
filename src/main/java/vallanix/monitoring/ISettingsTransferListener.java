/*
 * Callback that reports an UpdatableUnit and whether its transfer succeeded.
 */
package vallanix.monitoring;

  public interface ISettingsTransferListener
  {
    public void settingsTransferred(UpdatableUnit unit, boolean success);
  }
