package belsatec.ui;

/**
 * Told by the UndoController when an undo, a redo or a revert to the original is done.
 */
public interface IUndoListener
{
	public void undoDone();

	public void redoDone();

	public void revertToOriginalDone();
}
