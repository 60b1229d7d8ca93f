/*
 * Builds a 32-voxel volume with a TMJ action controller around it, then checks how PA lines set
 * through setNewPA feed the crossing-section panels and the section lists of SliceControllerTMJ.
 * Each test must call controller() first, because it fills the cube, orient and sc fields that the
 * assertions then read.
 */
package torrotor.tmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

public class SectionalTMJPanelTest {

	static final int n = 32;
	VoxelCube cube = new VoxelCube();
	CubeOrientation orient;
	SliceControllerTMJ sc;

	TMJActionController controller() {
		short[][] data = new short[n][n * n];
		// Every slice is split in x, since i % n is the column of pixel i. The first 16 columns of
		// each row are 2500 and the rest are 200.
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++)
				data[z][i] = (short) (i % n < n / 2 ? 2500 : 200);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(n, n, n, data, null));
		cube.setCImage(cimage);
		orient = new CubeOrientation(cube);
		ImageController imageController = new ImageController(null, cube, null, null, null, false, new Img3DModule());
		sc = new SliceControllerTMJ(imageController, orient, cube);
		TMJActionController controller = new TMJActionController(sc, imageController, null, cube, orient, "T");
		controller.resetData();
		return controller;
	}

	/** A right PA line drawn on the axial view gives the right crossing-section panel its section image. */
	@Test
	public void drawnPAGivesTheCrossSectionItsImage() {
		TMJActionController controller = controller();
		SectionalTMJPanel panel = new SectionalTMJPanel(cube, orient, null, controller, Color.RED, 0, "CR");
		controller.addListeningPanel(panel);
		panel.setSelected(true, true);
		// Before any PA is drawn, the selected panel has no image, so the later true result can
		// only come from setNewPA.
		assertFalse(panel.imageAvailable());

		controller.setNewPA(10, 8, 10, 24, "R");

		assertTrue(panel.imageAvailable());
		// The panel's width is the section width rounded half up, so a width of 20.5 gives 21. Its
		// height is the volume's 32 slices.
		assertEquals((int) (sc.getSectionWidth("CR") + 0.5), panel.getFullSizeImage().getWidth());
		assertEquals(n, panel.getFullSizeImage().getHeight());
	}

	/** Each PA line lies along the line drawn for it, on both sides, whatever its slope. */
	@Test
	public void drawnPALinesKeepTheirAngle() {
		TMJActionController controller = controller();
		for (String side : new String[] { "R", "L" })
			for (double[] l : new double[][] { { 10, 10, 20, 16 }, { 20, 10, 12, 22 } }) {
				controller.setNewPA(l[0], l[1], l[2], l[3], side);
				double[] e = controller.getPAEndPoints(side);
				double drawn = Math.atan2(l[3] - l[1], l[2] - l[0]), shown = Math.atan2(e[3] - e[1], e[2] - e[0]);
				// The sine of the angle difference is 0 for both the same and the opposite
				// direction. A PA stored with its ends swapped therefore still passes, because
				// only the slope is checked.
				assertEquals(0.0, Math.sin(shown - drawn), 1e-9);
			}
	}

	/** Crossing sections added by widening a left PA point the same way as the ones it was drawn with. */
	@Test
	public void widenedLeftPAKeepsItsSectionsDirection() {
		TMJActionController controller = controller();
		controller.setNewPA(10, 8, 10, 24, "L");
		int drawn = sc.getLeftSections().size();
		// Widening to 30 must add sections to the left list. The loop then compares each section's
		// direction with the first section's direction.
		sc.updateLeftPA(30);
		assertTrue(sc.getLeftSections().size() > drawn);
		Vec3 first = sc.getLeftSections().get(0)[1].sub(sc.getLeftSections().get(0)[0]);
		for (Vec3[] section : sc.getLeftSections()) {
			Vec3 d = section[1].sub(section[0]);
			// the same direction: parallel and not opposite
			assertEquals(0.0, first.x * d.y - first.y * d.x, 1e-9);
			assertTrue(first.x * d.x + first.y * d.y > 0);
		}
	}
}
