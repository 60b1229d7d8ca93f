package renvitec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;

/**
 * Told by IntraNavigatorPanel when the tooth selection picks another set of images.
 */
public interface IIntraNavigatorListener {

	/**
	 * The list holds the images that the new tooth selection picks.
	 */
	void navigatorSelectionChanged(LinkedList<CDecodedImage> imageSelection);
}
