package didapiconfigj.datamodel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the maker's native mail library (CEmail over Windows Simple MAPI), which can't be
 * had here. Where the native library hands a new message with attachments to the desktop mail
 * program, this one writes that message as a MIME file (subject, one base64 attachment part per
 * file) into the folder named by the system property cemail.outbox (default: TMP/cemail-outbox).
 * Results follow the native codes: 0 sent, 2 failure.
 */
public class CEmail {

	private static File s_Outbox;

	public static boolean InitLib() {
		s_Outbox = new File(System.getProperty("cemail.outbox", new File(System.getProperty("java.io.tmpdir"), "cemail-outbox").getPath()));
		return s_Outbox.isDirectory() || s_Outbox.mkdirs();
	}

	public static int SendMmail(String subject, String[] fileNames) {
		if (s_Outbox == null) {
			return 2;
		}
		String boundary = "cemail-" + System.nanoTime();
		File msg = new File(s_Outbox, System.currentTimeMillis() + ".eml");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(msg), StandardCharsets.UTF_8)) {
			w.write("Subject: " + subject + "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n");
			for (String name : fileNames) {
				if (name == null) {
					continue;
				}
				File f = new File(name);
				w.write("--" + boundary + "\r\nContent-Type: application/octet-stream; name=\"" + f.getName()
						+ "\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"" + f.getName() + "\"\r\n\r\n");
				w.write(Base64.getMimeEncoder().encodeToString(Files.readAllBytes(f.toPath())));
				w.write("\r\n");
			}
			w.write("--" + boundary + "--\r\n");
			return 0;
		} catch (IOException e) {
			return 2;
		}
	}
}
