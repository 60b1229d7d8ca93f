/*
 * Checks that ThumbnailCreator renders a flat red square off screen into both a returned image and
 * a PNG file. The test asserts the image's width, a red centre pixel, a black corner pixel and the
 * height of the file as read back.
 */
package torrotor.surfacescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Shape3D;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.j3d.utils.geometry.Box;

public class ThumbnailCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A surface rendered off screen becomes a 300 x 300 PNG thumbnail showing it in the middle. */
	@Test(timeout = 60000)
	public void aShapeIsRenderedIntoAThumbnailFile() throws Exception {
		Appearance red = new Appearance();
		red.setColoringAttributes(new ColoringAttributes(1f, 0f, 0f, ColoringAttributes.SHADE_FLAT));
		// Only the top face of a box of size 60 is cloned, so the shape is one flat square with
		// the red, flat-shaded appearance. cloneNode(true) gives a copy with no parent, which can
		// be handed on as a plain Shape3D.
		Shape3D face = (Shape3D) new Box(60f, 60f, 60f, red).getShape(Box.TOP).cloneNode(true);
		File file = new File(tmp.getRoot(), "thumb.png");

		BufferedImage image = new ThumbnailCreator().createThumbnail(file.getPath(), face);

		assertEquals(ThumbnailCreator.THUMB_WIDTH, image.getWidth());
		int centre = image.getRGB(150, 150);
		// A red channel above 200 and a blue channel below 50 mean that the centre pixel (150,
		// 150) lies on the red face. The hex value is shown as the failure message.
		assertTrue(Integer.toHexString(centre), ((centre >> 16) & 0xff) > 200 && (centre & 0xff) < 50);
		assertEquals(0, image.getRGB(2, 2) & 0xffffff);
		assertEquals(300, ImageIO.read(file).getHeight());
	}
}
