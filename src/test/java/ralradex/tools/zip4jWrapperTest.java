/*
 * Builds an encrypted zip of a folder with zip4jWrapper, then reopens it for reading. The test
 * checks the encryption flag and the entry names, and extracts one entry first with a wrong
 * password and then with the right one.
 */
package ralradex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class zip4jWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void passwordZipOfFolderExtracts() throws Exception {
		File folder = tmp.newFolder("case");
		Files.write(new File(folder, "info.txt").toPath(), "hello".getBytes());
		String zipPath = new File(tmp.getRoot(), "case.zip").getPath();
		zip4jWrapper zip = new zip4jWrapper(zipPath, true);
		zip.enableEncryption(true);
		zip.setEncryptionMethod(99);
		zip.setEncryptionAESKeyStregth(3);
		zip.setEncryptionPassword("secret");
		assertTrue(zip.addFolder(folder.getPath()));

		zip4jWrapper read = new zip4jWrapper(zipPath, false);
		assertTrue(read.isEncrypted());
		// Entries carry the folder's own name as a prefix, so the folder case gives the entry
		// case/info.txt.
		assertTrue(read.getFileNamesInZIP().contains("case/info.txt"));
		File out = tmp.newFolder("out");
		assertFalse(read.extractSingleFile("case/info.txt", out.getPath(), "wrong"));
		// A fresh wrapper is opened for the second extraction, instead of reusing read after its
		// failed attempt.
		assertTrue(new zip4jWrapper(zipPath, false).extractSingleFile("case/info.txt", out.getPath(), "secret"));
		assertEquals("hello", new String(Files.readAllBytes(new File(out, "case/info.txt").toPath())));
	}
}
