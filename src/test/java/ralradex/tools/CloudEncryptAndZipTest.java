/*
 * Round-trips data through CloudEncryptAndZip with one password: a string through encryptString
 * and decryptString, a 5000-byte file through encryptFile and decryptFile, and a folder tree
 * through a password zip and extractZip. Each round trip must return the input exactly, and
 * extraction with another password must fail.
 */
package ralradex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudEncryptAndZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String PWD = "case-password-0123456789";

	@Test
	public void stringRoundTrip() {
		// encryptString is called on an instance while decryptString is static, so the round trip
		// uses both forms.
		String crypted = new CloudEncryptAndZip().encryptString("Patient: Test", PWD);
		assertNotEquals("Patient: Test", crypted);
		assertEquals("Patient: Test", CloudEncryptAndZip.decryptString(crypted, PWD));
	}

	@Test
	public void fileRoundTripOverManyChunks() throws Exception {
		byte[] content = new byte[5000];
		for (int i = 0; i < content.length; i++) {
			// The cast wraps at 256, so the content repeats the pattern 0 to 255 about nineteen
			// and a half times.
			content[i] = (byte) i;
		}
		File plain = tmp.newFile("plain.bin");
		File crypted = tmp.newFile("crypted.bin");
		Files.write(plain.toPath(), content);
		CloudEncryptAndZip caz = new CloudEncryptAndZip();
		caz.encryptFile(new FileInputStream(plain), new FileOutputStream(crypted), PWD);
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		caz.decryptFile(new FileInputStream(crypted), back, PWD);

		// The encrypted file is 8 bytes longer than the 5000 bytes of input, 5008 in all.
		assertEquals(5008, crypted.length());
		assertArrayEquals(content, back.toByteArray());
	}

	@Test
	public void zipFolderThenExtractWithPassword() throws Exception {
		File folder = tmp.newFolder("case");
		new File(folder, "images").mkdir();
		Files.write(new File(folder, "images/a.txt").toPath(), "image a".getBytes());
		Files.write(new File(folder, "case.xml").toPath(), "<case/>".getBytes());
		String zip = new File(tmp.getRoot(), "case.zip").getPath();
		assertTrue(new CloudEncryptAndZip().zipFolderAtOnce(folder.getPath(), zip, PWD));

		File wrong = tmp.newFolder("wrong");
		// A wrong password is reported by extractZip returning false, not by an exception.
		assertFalse(new CloudEncryptAndZip().extractZip(zip, wrong.getPath(), "other"));
		File out = tmp.newFolder("out");
		assertTrue(new CloudEncryptAndZip().extractZip(zip, out.getPath(), PWD));
		// Extraction keeps the relative path images/a.txt that the file had inside the zipped
		// folder.
		assertEquals("image a", new String(Files.readAllBytes(new File(out, "images/a.txt").toPath())));
		assertEquals("<case/>", new String(Files.readAllBytes(new File(out, "case.xml").toPath())));
	}
}
