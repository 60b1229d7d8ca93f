package belsatec.ui;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Receives the colours and their positions when a gradient is edited.
 */
public interface IGradientUpdate
{
	public void updateColors(Color[] colors, Point2D[] points, int set);
}
