package obrera.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the "code=value" block of a licence key file (LicenseFile). The block is AES-GCM with
 * a random IV in front, written as Base64 text lines and closed by a line break, so that the
 * plain ';' summary can follow it in the same file. Reading stops at the first empty line or ';'
 * line. A damaged block fails the GCM check and yields no text at all.
 */
public class Encrypter {

	/**
	 * The AES key is derived from this phrase. Changing it makes every block encrypted before
	 * unreadable.
	 */
	private static final String KEY_PHRASE = "obrera.tools.Encrypter licence block";
	/**
	 * This is the standard 12-byte GCM IV. decrypt takes exactly this many bytes off the head of
	 * the block.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private static Encrypter m_Instance;

	private final SecretKeySpec m_Key;

	private Encrypter() {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
			// AES-128: the key is the first 16 of the 32 SHA-256 bytes.
			m_Key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static synchronized Encrypter getInstance() {
		if (m_Instance == null) {
			m_Instance = new Encrypter();
		}
		return m_Instance;
	}

	/**
	 * Reads all of in and writes the encrypted block to out. out stays open, so the caller can
	 * append to it.
	 */
	public void encrypt(InputStream in, OutputStream out) throws Exception {
		byte[] plain = readAll(in);
		in.close();
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV is drawn for every call, because GCM must never see one IV twice under the
		// same key.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, m_Key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] crypted = cipher.doFinal(plain);
		byte[] block = new byte[iv.length + crypted.length];
		System.arraycopy(iv, 0, block, 0, iv.length);
		System.arraycopy(crypted, 0, block, iv.length, crypted.length);
		// Example: 100 plain bytes give 12 + 100 + 16 = 128 bytes, which is 172 Base64 characters
		// in lines of 76, 76 and 20 joined by CRLF. Base64 never starts a line with ';', and
		// decrypt trims the CR.
		out.write(Base64.getMimeEncoder().encode(block));
		out.write('\n');
		out.flush();
	}

	/**
	 * Decrypts the block at the start of in into out. The work runs in its own thread, so out may
	 * be a pipe that the calling thread reads; out is closed when the work ends, also on failure.
	 */
	public void decrypt(InputStream in, OutputStream out) {
		Thread pump = new Thread(() -> {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
				StringBuilder text = new StringBuilder();
				String line = br.readLine();
				while (line != null && !line.trim().isEmpty() && !line.startsWith(";")) {
					text.append(line.trim());
					line = br.readLine();
				}
				byte[] block = Base64.getDecoder().decode(text.toString());
				// A block of 12 bytes or fewer has no ciphertext. A short or damaged tag is caught
				// by doFinal.
				if (block.length <= IV_LENGTH) {
					throw new IOException("Licence block too short");
				}
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, m_Key, new GCMParameterSpec(TAG_BITS, block, 0, IV_LENGTH));
				out.write(cipher.doFinal(block, IV_LENGTH, block.length - IV_LENGTH));
			} catch (Exception ex) {
				// On any failure, out is closed with nothing written, so the reader sees only end
				// of stream.
				System.out.println("Encrypter:decrypt:" + ex);
			} finally {
				try {
					in.close();
				} catch (IOException ex) {
				}
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}, "Encrypter.decrypt");
		// The thread is not joined. The caller must read out until end of stream, or a pipe
		// between them can fill and stall this thread.
		pump.start();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
