/*
 * Callback that reports an UpdatableUnit and whether its transfer succeeded.
 */
package vallanix.monitoring;

  public interface IFirmwareTransferListener
  {
    public void firmwareTransferred(UpdatableUnit unit, boolean success);
  }
