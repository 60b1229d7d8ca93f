/*
 * Shows one image in a panel at a fixed scale factor. setImage stores the image and sizes the
 * panel to the scaled image, and paintComponent draws it stretched to that same size. The static
 * helpers load an image from a URL and turn any Image into a BufferedImage for pixel work.
 */
package beltalio;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Panel that paints one image scaled by a fixed factor; subclasses paint their annotations over it.
 */
public class ScalableImage extends JPanel
{
	private static final Logger logger = Logger.getLogger(ScalableImage.class);

	protected Image m_Image;
	protected double m_Scale;

	public ScalableImage(double scale)
	{
		m_Scale = scale;
	}

	public ScalableImage(double scale, URL imageUrl)
	{
		this(scale);
		setImage(getImage(imageUrl));
	}

	public void setImage(Image image)
	{
		m_Image = image;
		// Sizes are truncated, so a 101-pixel-wide image at scale 0.5 asks for 50 pixels. A null
		// image keeps the old preferred size.
		if (image != null)
			setPreferredSize(new Dimension((int)(image.getWidth(null) * m_Scale), (int)(image.getHeight(null) * m_Scale)));
		revalidate();
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (m_Image != null)
			g.drawImage(m_Image, 0, 0, (int)(m_Image.getWidth(null) * m_Scale), (int)(m_Image.getHeight(null) * m_Scale), this);
	}

	/**
	 * Reads an image resource; null if the URL is null or can't be read.
	 */
	public static Image getImage(URL url)
	{
		if (url == null)
			return null;
		try
		{
			return ImageIO.read(url);
		}
		catch (IOException e)
		{
			logger.warn("Could not read image " + url, e);
			return null;
		}
	}

	public static BufferedImage toBufferedImage(Image image)
	{
		if (image instanceof BufferedImage)
			return (BufferedImage)image;
		image = new ImageIcon(image).getImage(); // waits until the image is loaded
		// A size of zero or less means the image never loaded, so null is returned instead of an
		// empty buffer.
		if (image.getWidth(null) <= 0 || image.getHeight(null) <= 0)
			return null;
		BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = buffered.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return buffered;
	}
}
