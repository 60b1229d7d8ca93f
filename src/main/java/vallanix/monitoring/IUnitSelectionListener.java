/*
 * Callback with no arguments, so implementers receive no detail about the change.
 */
package vallanix.monitoring;

public interface IUnitSelectionListener
{
  public void unitSelectionChanged();
}
