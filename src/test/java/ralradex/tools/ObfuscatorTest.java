package ralradex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObfuscatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cryptedFileReadsBack() throws Exception {
		byte[] content = new byte[5000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 7);
		}
		File file = tmp.newFile("model.stlo");
		try (OutputStream out = new Obfuscator.Crypt(new FileOutputStream(file))) {
			// The three writes are a 100-byte slice, one single byte and the remaining 4899 bytes,
			// so both write overloads are used and the result must not depend on how the bytes are
			// split.
			out.write(content, 0, 100);
			out.write(content[100]);
			out.write(content, 101, content.length - 101);
		}
		assertFalse(Arrays.equals(content, Files.readAllBytes(file.toPath())));

		assertArrayEquals(content, Obfuscator.getCryptedFileAsByteArray(file.getPath()));
		assertArrayEquals(content, new Obfuscator.Decrypt(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))).readAllBytes());
	}
}
