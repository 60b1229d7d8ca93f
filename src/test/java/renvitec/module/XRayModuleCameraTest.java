package renvitec.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

import org.junit.Test;

import garrerex.DentalUnitEvent;
import intracamsim.IntraCamSim;
import sellemex.typesg.ImageInfo;

/**
 * The 2D module's intraoral camera: the dental unit's camera event starts the camera program (the stand-in, as
 * the jar that the module starts from the working directory), the unit's save request reaches it over RMI and
 * the saved frame is stored for the patient.
 */
public class XRayModuleCameraTest {

	@Test(timeout = 90000)
	public void storesTheFrameSavedInTheCameraProgram() throws Exception {
		XRayModule m = XRayModuleTest.module();
		ImageInfo query = new ImageInfo();
		query.setPatientID(m.m_CPatient.getPersonID());
		int before = m.m_ImagingProxy.getImageInfos(query).size();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, IntraCamSim.class.getName());
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
				IntraCamSim.class.getProtectionDomain().getCodeSource().getLocation().toString());
		// A jar of only a manifest, placed in the working directory where the module looks for it.
		// Its Main-Class and Class-Path lead to IntraCamSim's classes.
		File jar = new File("IntraCamExe.jar");
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		try {
			XRayModule.GarreRexListener unit = m.new GarreRexListener();
			unit.eventReceived(new DentalUnitEvent(null, DentalUnitEvent.Types.CAMERA_ACTIVATED, 0, false));
			// The save request is sent only once the camera program's RMI listener is registered
			// with the module.
			while (m.getIntraIRMIEventListener() == null)
				Thread.sleep(200);
			unit.eventReceived(new DentalUnitEvent(null, DentalUnitEvent.Types.IMAGE_SAVE_REQUEST, 0, false));
			assertTrue(m.sendCamRMIShutdown());
			// The frame is stored after the shutdown returns, so the count is polled. The test
			// timeout bounds the wait.
			while (m.m_ImagingProxy.getImageInfos(query).size() == before)
				Thread.sleep(200);
		} finally {
			// The jar sits in the working directory, so it is removed even when the test fails.
			jar.delete();
		}
		ImageInfo stored = m.m_ImagingProxy.getImageInfos(query).getLast();
		assertEquals(2, stored.getImageSource());
		byte[] jpg = m.m_ImagingProxy.getCImage(stored, true, false).getArrImage();
		// The stored frame is a JPEG 640 pixels wide.
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(jpg)).getWidth());
	}
}
