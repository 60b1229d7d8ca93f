package ralradex.tools;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The program's obfuscated file format (implant models, record menus, exported cloud keys):
 * each byte is XORed with a key stream from a xorshift generator that starts at a fixed seed,
 * so Decrypt reads back what Crypt wrote. It hides content from a casual look only.
 */
public class Obfuscator {

	/**
	 * Every Crypt and Decrypt starts from this state, and that is what makes them match. A
	 * xorshift state of zero would stay zero, so the seed must not be zero.
	 */
	private static final long SEED = 0x5DEECE66DL;

	private Obfuscator() {
	}

	/** Key stream shared by both directions: the n-th byte of a file always gets the same key. */
	private static class KeyStream {
		/**
		 * Each stream has its own KeyStream, so a file must be read from its first byte for the
		 * keys to line up.
		 */
		private long m_State = SEED;

		int next() {
			m_State ^= m_State << 13;
			m_State ^= m_State >>> 7;
			m_State ^= m_State << 17;
			// The key byte is bits 24 to 31 of the state.
			return (int) (m_State >>> 24) & 0xFF;
		}
	}

	/** Writes the obfuscated form of what is written to it. */
	public static class Crypt extends FilterOutputStream {
		private final KeyStream m_Key = new KeyStream();

		public Crypt(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write((b ^ m_Key.next()) & 0xFF);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The XOR goes into a new buffer, so the caller's array is left unchanged.
			byte[] crypted = new byte[len];
			for (int i = 0; i < len; i++) {
				crypted[i] = (byte) (b[off + i] ^ m_Key.next());
			}
			out.write(crypted, 0, len);
		}
	}

	/** Reads the plain form of an obfuscated stream. */
	public static class Decrypt extends FilterInputStream {
		private final KeyStream m_Key = new KeyStream();

		public Decrypt(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = in.read();
			// End of stream (-1) is passed on without using up a key.
			return b < 0 ? b : (b ^ m_Key.next()) & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = in.read(b, off, len);
			// When n is -1 the loop does nothing. Only bytes actually read advance the key stream.
			for (int i = 0; i < n; i++) {
				b[off + i] = (byte) (b[off + i] ^ m_Key.next());
			}
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0;
			// Skipping goes through read so the key stream keeps pace with the position. Skipping
			// the underlying stream directly would shift every later key.
			while (skipped < n && read() >= 0) {
				skipped++;
			}
			return skipped;
		}

		@Override
		public boolean markSupported() {
			// Rewinding the source could not rewind the key stream.
			return false;
		}
	}

	/** The plain content of an obfuscated file, or null when it cannot be read. */
	public static byte[] getCryptedFileAsByteArray(String fileName) {
		try (InputStream in = new Decrypt(new FileInputStream(fileName))) {
			return in.readAllBytes();
		} catch (Exception ex) {
			System.out.println("Obfuscator: cannot read " + fileName + ": " + ex);
			// A missing file also ends here and gives null.
			return null;
		}
	}
}
