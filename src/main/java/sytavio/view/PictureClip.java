/*
 * Holds an image treated as a grid of equal cells, rows by cols, and hands out single cells as
 * GCell views of the shared image.
 */
package sytavio.view;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

import sytavio.VBlayer.GCell;
import sytavio.VBlayer.IPictureDisp;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.view.graphics.Images;

public class PictureClip extends IPictureDisp implements VBGraphicConstants
{
	private int m_Rows, m_Cols;

	public IPictureDisp image() {
		return this;
	}

	public int cols() {
		return m_Cols;
	}

	public int rows() {
		return m_Rows;
	}

	public IPictureDisp getSubImage(int nImage) {
		// Cells are numbered row by row. For a 200x100 image with 4 columns and 2 rows, cell 5 is
		// the 50x50 region at x 50, y 50.
		int w0 = getWidth() / m_Cols;
		int h0 = getHeight() / m_Rows;

		return new GCell(m_Image, (nImage % m_Cols) * w0,
				(nImage / m_Cols) * h0, w0, h0);
	}

	public PictureClip(int w0, int h0) {
		super(0, 0, w0, h0);
	}

	public PictureClip(String name, int rows, int cols) {
		super(0, 0, 0, 0);
		// A missing resource makes loadImage return null, so this line then throws
		// NullPointerException.
		Image tmp = loadImage(Images.class, name).getImage();
		m_Image = new BufferedImage(tmp.getWidth(null), tmp.getHeight(null),
				BufferedImage.TYPE_INT_RGB);
		m_Image.createGraphics().drawImage(tmp, 0, 0, null);

		width = m_Image.getWidth();
		height = m_Image.getHeight();

		m_Rows = rows;
		m_Cols = cols;
	}

	private static ImageIcon loadImage(Class classObject, String name) {
		URL url = classObject.getResource(name);

		if (url == null) {
			return null;
		}

		return new ImageIcon(url);
	}

}
