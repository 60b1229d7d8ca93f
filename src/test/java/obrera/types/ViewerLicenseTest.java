/*
 * Writes a viewer licence file into a temporary folder as consecutive ints, reads it with
 * ViewerLicense.readFromFile, and checks the software ID and which feature codes count as
 * licensed.
 */
package obrera.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewerLicenseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsFeatureCodesOfViewerLicFile() throws Exception {
		File file = tmp.newFile(ViewerLicense.LIC_FILE_NAME);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// DataOutputStream writes each int as four big-endian bytes; 21 and 300 are the only
			// codes written, so code 22 must read as unlicensed.
			out.writeInt(21);
			out.writeInt(300);
		}

		ILicense lic = ViewerLicense.readFromFile(file.getPath());

		assertEquals(2, lic.getLicensedSoftwareId());
		assertTrue(lic.isModuleOrFeatureLicensed(21));
		assertTrue(lic.isModuleOrFeatureLicensed(300));
		assertFalse(lic.isModuleOrFeatureLicensed(22));
	}
}
