package sellemex.iclient;

import sellemex.types.ImgContext;

/**
 * Told by the imaging module when the images of a patient have been loaded into a context.
 */
public interface IImageLoadListener
{
	/**
	 * Called once the loading into imgContext has finished.
	 */
	public void imagesLoaded(ImgContext imgContext);
}
