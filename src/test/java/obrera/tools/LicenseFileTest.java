/*
 * Builds a licence with one module per feature code of software 0 and writes it with LicenseFile.
 * A new LicenseFile reads it back, and the test compares the ID, name, expiry, module count and
 * last module code. It also checks the written text holds the licence-number line. A second test
 * flips one byte of the written file and expects an empty licence, not an exception. Both tests
 * carry a 20 s timeout, so a read or write that blocks fails instead of hanging.
 */
package obrera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.typesg.Feature;

public class LicenseFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A licence with every module of the main software: its text is far longer than the pipe buffers. */
	private static CLicense bigLicense() {
		CLicense lic = new CLicense();
		lic.getLicense().setLicenseID(4711);
		lic.getLicense().setName("Test Clinic");
		lic.getLicense().setSoftwareID(0);
		lic.getLicense().setVersion(3);
		lic.getLicense().setExpiryDate(20991231);
		// Feature codes are taken for software ID 0, matching setSoftwareID above. Each module
		// gets one feature with its own code and two users.
		for (FeatureCode code : FeatureCode.values(0)) {
			CModule module = new CModule();
			module.getModule().setModuleCode(code.intValue());
			module.getModule().setNumberUsers(2);
			Feature feature = new Feature();
			feature.setFeatureCode(code.intValue());
			module.addFeature(feature);
			lic.getModules().add(module);
		}
		return lic;
	}

	@Test(timeout = 20000)
	public void writtenLicenceReadsBack() throws Exception {
		File file = tmp.newFile("key.lic");
		CLicense written = bigLicense();
		new LicenseFile(file).write(written);

		// A separate instance reads the file, so the result depends only on what was written.
		CLicense read = new LicenseFile(file).read();

		assertEquals(4711, read.getLicense().getLicenseID());
		assertEquals("Test Clinic", read.getLicense().getName());
		assertEquals(20991231, read.getLicense().getExpiryDate());
		assertEquals(written.getModules().size(), read.getModules().size());
		assertEquals(written.getModules().getLast().getModule().getModuleCode(), read.getModules().getLast().getModule().getModuleCode());
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains(";License number: 4711"));
	}

	@Test(timeout = 20000)
	public void damagedLicenceGivesNoLicence() throws Exception {
		File file = tmp.newFile("key.lic");
		new LicenseFile(file).write(bigLicense());
		byte[] data = Files.readAllBytes(file.toPath());
		// Byte 10 is set to 'A', or to 'B' if it already was 'A', so it always differs from the
		// written value.
		data[10] = (byte) (data[10] == 'A' ? 'B' : 'A');
		Files.write(file.toPath(), data);

		CLicense read = new LicenseFile(file).read();

		// A damaged file gives an empty licence: ID 0 and no modules.
		assertEquals(0, read.getLicense().getLicenseID());
		assertTrue(read.getModules().isEmpty());
	}
}
