package beltalio.controlpanel;

import java.awt.image.RGBImageFilter;

/**
 * Gives a cropped button picture a raised (released) or sunken (pressed) look: a border of the
 * given width is lightened on the top/left and darkened on the bottom/right by the given percent,
 * the other way round when pressed.
 */
public class ButtonImageFilter extends RGBImageFilter
{
	private final boolean m_pressed;
	private final int m_percent;
	private final int m_border;
	private final int m_width;
	private final int m_height;

	public ButtonImageFilter(boolean pressed, int percent, int border, int width, int height)
	{
		m_pressed = pressed;
		m_percent = percent;
		m_border = border;
		m_width = width;
		m_height = height;
		// Pixels change by position, so a colour table can't be filtered once for the whole image.
		canFilterIndexColorModel = false;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		boolean topLeft = x < m_border || y < m_border;
		boolean bottomRight = x >= m_width - m_border || y >= m_height - m_border;
		if (!topLeft && !bottomRight)
			return rgb;
		// Top-right and bottom-left corners lie in both strips; there, pixels with x + y up to the
		// smaller side are lit and the rest shaded.
		boolean lighten = topLeft && !(bottomRight && x + y > Math.min(m_width, m_height));
		if (m_pressed)
			lighten = !lighten;
		return lighten ? filter(rgb, true) : filter(rgb, false);
	}

	private int filter(int rgb, boolean lighten)
	{
		int a = rgb & 0xff000000;
		int r = channel((rgb >> 16) & 0xff, lighten);
		int g = channel((rgb >> 8) & 0xff, lighten);
		int b = channel(rgb & 0xff, lighten);
		return a | (r << 16) | (g << 8) | b;
	}

	private int channel(int c, boolean lighten)
	{
		// With 20 percent, channel 100 lightens to 255 - 155 * 80 / 100 = 131 and darkens to 80.
		if (lighten)
			return 255 - ((255 - c) * (100 - m_percent)) / 100;
		return (c * (100 - m_percent)) / 100;
	}
}
