package renvitec.types;

/**
 * Told by ImgLoader how many images a patient has and how many of them are loaded so far.
 */
public interface IImgLoaderListener {

	/**
	 * The total number of images, against which loaded counts are reported.
	 */
	void setNumImages(int nImg);

	/**
	 * How many of that total are loaded so far.
	 */
	void setNumImagesLoaded(int nLoaded);
}
