package belsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/** The image grid: each image added to the frame gets a cell (ImageControl) of its own. */
public class MultiImageFrameTest {

	@Test
	public void addedImagesFillTheGrid() {
		// The empty body makes an anonymous subclass, which compiles whether or not the frame
		// class is abstract.
		MultiImageFrame frame = new MultiImageFrame(null, null) {};
		frame.setDefaultLayout(2);
		for (int id = 1; id <= 3; id++) {
			ImageInfo info = new ImageInfo();
			info.setImageID(id);
			info.setImageType(3);
			CDecodedImage cdimage = new CDecodedImage(info, null);
			cdimage.setImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY));
			frame.addImageToFrame(cdimage);
		}

		assertEquals(3, frame.getImageList().size());
		for (int id = 1; id <= 3; id++) {
			ImageControl ctrl = frame.findControlByImageId(id);
			assertNotNull(ctrl);
			assertTrue(ctrl.hasImage());
			// Each cell is looked up by image ID, so this checks the cell holds its own image, not
			// just any image.
			assertEquals(id, ctrl.getImageView().getViewImage().getImageID());
		}
	}
}
