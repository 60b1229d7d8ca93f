package belsatec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

/**
 * Told by a MultiImageFrame when its image list or its study changes.
 */
public interface IImageFrameListener
{
	public void imageListChanged(LinkedList<CDecodedImage> imageList);

	public void studyChanged(CStudy study);
}
