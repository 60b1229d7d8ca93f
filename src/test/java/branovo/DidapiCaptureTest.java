package branovo;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renvitec.capture.DidapiCaptureDlg;

/**
 * Direct sensor capture in the order the 2D module's capture dialog drives it: initialise, select
 * the intraoral sensor, arm the exposure, poll until the image is read out, save it as a TIFF.
 */
public class DidapiCaptureTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void intraoralExposureIsSavedAsAnImage() throws Exception
	{
		DidapiWrapper didapi = new DidapiWrapper();
		// Initialize takes its argument in a one-element short array.
		assertEquals(DidapiWrapper.DIDAPI_OK, didapi.Initialize(new short[] { 0 }));
		assertEquals(DidapiWrapper.DIDAPI_OK, didapi.findAndSelectDevice(DidapiWrapper.DIDAPI_XRAY_INTRA));
		assertEquals(DidapiWrapper.DIDAPI_OK, didapi.setResolution((short) 0));
		assertEquals(DidapiWrapper.DIDAPI_OK, didapi.initExposure());
		assertEquals(DidapiWrapper.DIDAPI_OK, didapi.ExposureEnabled((short) 1));
		short status = DidapiWrapper.DIDAPI_GRAB_BUSY;
		// Polls up to 50 times with no pause; any status other than busy ends the loop and must be
		// OK.
		for (int i = 0; i < 50 && status == DidapiWrapper.DIDAPI_GRAB_BUSY; i++)
			status = didapi.GetDeviceStatus(new short[1]);
		assertEquals(DidapiWrapper.DIDAPI_OK, status);
		File file = new File(tmp.getRoot(), "intra.tif");
		int[] format = DidapiCaptureDlg.getImageFormat(DidapiWrapper.DIDAPI_XRAY_INTRA);
		assertEquals(DidapiWrapper.DIDAPI_OK, didapi.SaveImage(file.getPath(), (short) format[1]));
		BufferedImage image = ImageIO.read(file);
		// The saved TIFF must read back with 16 bits per pixel.
		assertEquals(16, image.getColorModel().getPixelSize());
		// Exposure is disabled before finishExposure, the reverse of the order in which it was
		// armed.
		assertEquals(DidapiWrapper.DIDAPI_OK, didapi.ExposureEnabled((short) 0));
		assertEquals(DidapiWrapper.DIDAPI_OK, didapi.finishExposure());
		didapi.Exit();
	}
}
