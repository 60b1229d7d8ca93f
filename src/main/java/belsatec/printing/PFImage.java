package belsatec.printing;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An image printed stretched to the object's drawing area; without a set size it is printed one
 * pixel a point.
 */
public class PFImage extends PFPrintObject {

	/**
	 * Null prints nothing but still prints the children.
	 */
	private Image image;

	public PFImage() {
	}

	public void setImage(Image parImage) {
		image = parImage;
	}

	public void setBufferedImage(BufferedImage parImage) {
		image = parImage;
	}

	/** Loads the image from a URL; the image stays unset if the URL can't be read. */
	public void setURL(String parURL) {
		try {
			ImageIcon icon = new ImageIcon(new URL(parURL));
			// A width of 0 or less means the icon could not load the data, so the image stays
			// unset.
			image = icon.getIconWidth() > 0 ? icon.getImage() : null;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			image = null;
		}
	}

	@Override
	protected double getPreferredWidth(double availableWidth) {
		// getWidth(null) is -1 while the size is not yet known; that counts as 0. One pixel
		// becomes one point, so 144 pixels are 2 inches.
		return image != null ? Math.max(0, image.getWidth(null)) : 0;
	}

	@Override
	protected double getPreferredHeight(double drawingWidth) {
		return image != null ? Math.max(0, image.getHeight(null)) : 0;
	}

	@Override
	public void print(Graphics2D parG) {
		computePositionAndSize();
		if (image != null) {
			// Bicubic interpolation smooths the stretched image. The hint stays set on the
			// graphics after this call.
			parG.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// drawImage takes whole pixels, so origin and size are rounded. For example, 10.6
			// points becomes 11.
			int ox = (int) Math.round(getDrawingOrigin().getX().getPoints());
			int oy = (int) Math.round(getDrawingOrigin().getY().getPoints());
			int w = (int) Math.round(getDrawingSize().getWidth().getPoints());
			int h = (int) Math.round(getDrawingSize().getHeight().getPoints());
			parG.drawImage(image, ox, oy, w, h, null);
		}
		printChilds(parG);
	}
}
