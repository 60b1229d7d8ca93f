package belsatec.ui;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;

/**
 * Undoes, redoes and reverts the image operations of the images shown in one ImageControl (all
 * slices of a smart pan stack together) and tells its listeners when that is done.
 */
public class UndoController
{
	private final LinkedList<IUndoListener> m_Listeners = new LinkedList<IUndoListener>();
	private ArrayList<CDecodedImage> m_Images;

	public void addListener(IUndoListener listener)
	{
		if (!m_Listeners.contains(listener))
			m_Listeners.add(listener);
	}

	public void removeListener(IUndoListener listener)
	{
		m_Listeners.remove(listener);
	}

	/**
	 * Sets the images the operations act on; null or an empty list when no image is shown.
	 */
	public void setViewImage(ArrayList<CDecodedImage> images)
	{
		m_Images = images;
	}

	public void undo()
	{
		undo(1);
	}

	public void undo(int times)
	{
		for (int i = 0; i < times; i++)
		{
			if (m_Images != null)
			{
				for (CDecodedImage cdimage : m_Images)
				{
					if (cdimage != null)
						cdimage.undo();
				}
			}
		}
		for (IUndoListener listener : new ArrayList<IUndoListener>(m_Listeners))
			listener.undoDone();
	}

	public void redo()
	{
		redo(1);
	}

	public void redo(int times)
	{
		for (int i = 0; i < times; i++)
		{
			if (m_Images != null)
			{
				for (CDecodedImage cdimage : m_Images)
				{
					if (cdimage != null)
						cdimage.redo();
				}
			}
		}
		for (IUndoListener listener : new ArrayList<IUndoListener>(m_Listeners))
			listener.redoDone();
	}

	public void revertToOriginal()
	{
		if (m_Images != null)
		{
			for (CDecodedImage cdimage : m_Images)
			{
				if (cdimage != null)
					cdimage.revertoToOriginal();
			}
		}
		for (IUndoListener listener : new ArrayList<IUndoListener>(m_Listeners))
			listener.revertToOriginalDone();
	}
}
