package obrevex;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;

/**
 * Java3D canvas that renders its view into an image instead of a window.
 */
public class OffScreenCanvas3D extends Canvas3D
{
	/**
	 * offScreen must be true for doRender, because Java3D accepts an off-screen buffer only on an
	 * off-screen canvas.
	 */
	public OffScreenCanvas3D(GraphicsConfiguration graphicsConfiguration, boolean offScreen)
	{
		super(graphicsConfiguration, offScreen);
	}

	/**
	 * Renders the current view into a new width x height image and returns it.
	 */
	public BufferedImage doRender(int width, int height)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGBA, image);
		setOffScreenBuffer(buffer);
		renderOffScreenBuffer();
		// Blocks until the frame is finished, so the returned image is complete.
		waitForOffScreenRendering();
		return getOffScreenBuffer().getImage();
	}
}
