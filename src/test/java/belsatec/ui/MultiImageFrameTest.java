package belsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/** The image grid: each image added to the frame gets a cell (ImageControl) of its own. */
public class MultiImageFrameTest {

	private static void addThreeImages(MultiImageFrame frame) {
		frame.setDefaultLayout(2);
		for (int id = 1; id <= 3; id++) {
			ImageInfo info = new ImageInfo();
			info.setImageID(id);
			info.setImageType(3);
			// Each image gets its own ID, 1 to 3, because cells are looked up by image ID.
			CDecodedImage cdimage = new CDecodedImage(info, null);
			cdimage.setImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY));
			frame.addImageToFrame(cdimage);
		}
	}

	@Test
	public void addedImagesFillTheGrid() {
		MultiImageFrame frame = new MultiImageFrame(null, null) {};
		addThreeImages(frame);

		assertEquals(3, frame.getImageList().size());
		for (int id = 1; id <= 3; id++) {
			ImageControl ctrl = frame.findControlByImageId(id);
			assertNotNull(ctrl);
			assertTrue(ctrl.hasImage());
			// The cell found for an ID shows the image with that same ID, so no two images share a
			// cell.
			assertEquals(id, ctrl.getImageView().getViewImage().getImageID());
		}
	}

	@Test
	public void steppingWrapsAroundAtBothEnds() {
		// cells with their title panels, as MainImageFrame makes them, can be maximized
		MultiImageFrame frame = new MultiImageFrame(null, null) {{ m_ShowTitlePanel = true; }};
		// The initializer block runs after the MultiImageFrame constructor, so the title-panel
		// flag is set before any cell is made here.
		addThreeImages(frame);
		ImageControl first = frame.findControlByImageId(1);
		ImageControl last = frame.findControlByImageId(3);

		// next from the last image shows the first one alone
		frame.maximizePrevNextCtrl(last, false);
		assertTrue(first.isVisible());
		assertFalse(last.isVisible());
		// previous from the first image shows the last one alone
		frame.maximizePrevNextCtrl(first, true);
		assertTrue(last.isVisible());
		assertFalse(first.isVisible());
	}
}
