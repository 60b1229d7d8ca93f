package sytavio.VBlayer;

import java.awt.image.BufferedImage;

public class GCell extends IPictureDisp {

	/**
	 * screenbuffer contains GCells. Each cell in the
	 * screenbuffer is a separate memory image, having
	 * its own color information etc.
	 */
	public GCell(BufferedImage _image, int x, int y, int w, int h) {
		super(x, y, w, h);
		// The given image replaces the one the superclass allocates when w*h is positive, so the
		// cell draws into the caller's image rather than a copy.
		m_Image=_image;
	}
	
}
