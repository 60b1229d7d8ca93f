/*
 * Listener with one callback that receives a long measuredAt value.
 */
package vallanix.monitoring;

public interface IErgoGraphListener
{
  void dentalNoteClicked( final long measuredAt );
}
