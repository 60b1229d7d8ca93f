package sytavio.radiology;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

/** The odontogram as an image, as the print editor takes it from the record's radiology controller. */
public class RadiologyControllerTest {

	@Test
	public void mouthImageIsTheTopOfTheOdontogram() throws Exception {
		ClientSession.get();
		final BufferedImage[] mouth = new BufferedImage[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				mouth[0] = RadiologyController.getInstance().getMouthAsImage().getImage();
			}
		});

		assertEquals(230, mouth[0].getHeight());
		assertEquals(606, mouth[0].getWidth());
	}
}
