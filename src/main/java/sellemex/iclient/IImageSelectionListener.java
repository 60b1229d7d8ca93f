package sellemex.iclient;

import java.util.LinkedList;

import sellemex.types.CImage;

/**
 * Told when the set of selected images changes; the list holds the images now selected.
 */
public interface IImageSelectionListener
{
	/**
	 * Receives the whole new selection, not only the images that changed.
	 */
	public void selectionChanged(LinkedList<CImage> selection);
}
