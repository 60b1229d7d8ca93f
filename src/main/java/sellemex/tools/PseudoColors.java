/*
 * Supplies fixed four-colour palettes and two sets of control points, and turns an 8-bit grayscale
 * image into an ARGB pseudo-colour image. getPseudoImage builds a 256-entry lookup table with
 * Lut.calculatePseudoLUT from the points and colours, then maps each gray value through it. When
 * points or colours are null, the defaults are used.
 */
package sellemex.tools;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public class PseudoColors
{
	public static Color[] getDefaultPseudoColors()
	{
		Color[] pColor = {
			new Color(0.09f, 0.04f, 0.f), 
			new Color(0.42f, 0.35f, 0.22f), 
			new Color(0.75f, 0.7f, 0.54f), 
			new Color(1f, 0.98f, 0.98f)
		};
		return pColor;
	}

	// additional pseudocolor palettes
	public static Color[] getDefaultPseudoColors(int nPalette) {
		// Index 0, and any index outside 0..3 (including negative ones), returns the default
		// palette. getNumOfDefaultSets reports 4 to match the indexes 0..3.
		if (nPalette == 0)
			return getDefaultPseudoColors();
		else if (nPalette == 1)
			return new Color[] { new Color(20, 0, 0), new Color(136, 52, 38), new Color(186, 167, 103), new Color(255, 255, 250) };
		else if (nPalette == 2)
			return new Color[] { new Color(0f, 0f, 0f), new Color(1f, 0.08f, 0f), new Color(1f, 1f, 0.11f), new Color(1f, 1f, 1f) };
		else if (nPalette == 3)
			return new Color[] { new Color(1f, 0f, 0f), new Color(1f, 1f, 0f), new Color(0f, 0.63f, 1f), new Color(1f, 0f, 1f) };
		else
			return getDefaultPseudoColors();
	}

	public static int getNumOfDefaultSets() {
		return 4;
	}


	public static Point2D[] getDefaultPseudoPointsFor2D()
	{
		Point2D[] points = {
			new Point2D.Double(0.0, 10),
				new Point2D.Double(0.33, 10),
				new Point2D.Double(0.66, 10),
				new Point2D.Double(1.0, 10) };
		return points;
	}

	public static Point2D[] getDefaultPseudoPointsFor3D()
	{
		Point2D[] points = { 
			new Point2D.Double(0.0, 10), 
				new Point2D.Double(0.2, 10),
				new Point2D.Double(0.5, 10), 
				new Point2D.Double(0.8, 10) };
		return points;
	}

	/**
	 * 
	 * @param biSrc
	 * @param biDst
	 * @param points
	 * @param colors
	 * @return true if everything was ok
	 */
	public static boolean getPseudoImage(BufferedImage biSrc, BufferedImage biDst, Point2D[] points, Color[] colors)
	{
		if (biSrc == null || biDst == null)
			return false;
		int nWidth = biSrc.getWidth();
		int nHeight = biSrc.getHeight();

		// The source must be TYPE_BYTE_GRAY and the destination TYPE_INT_ARGB, both the same size.
		// Any mismatch returns false before a pixel is written.
		if (biSrc.getType() != BufferedImage.TYPE_BYTE_GRAY
			|| biDst.getType() != BufferedImage.TYPE_INT_ARGB)
			return false;

		if (nWidth != biDst.getWidth() || nHeight != biDst.getHeight())
			return false;

		if (points == null)
			points = getDefaultPseudoPointsFor2D();
		if (colors == null)
			colors = getDefaultPseudoColors();

		int[] lut = new int[256];

		Lut.calculatePseudoLUT(lut, points, colors);

		byte[] pixArray = ImageTools.getContiguousArray8(biSrc);
		int val = 0;
		int rgb = 0;
		for (int i = 0; i < nHeight; i++)
		{
			for (int j = 0; j < nWidth; j++)
			{
				// Java bytes are signed, so the mask is needed to get a valid table index. For
				// example, gray 200 is read as -56, and -56 & 0xff gives 200. Row i starts at i *
				// nWidth in the contiguous array.
				val = (pixArray[i * nWidth + j] & 0xff);
				rgb = lut[val];
				biDst.setRGB(j, i, rgb);
			}
		}
		return true;
	}
}
