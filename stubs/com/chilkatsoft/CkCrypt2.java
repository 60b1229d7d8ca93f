/*
 * Stand-in for CkCrypt2 of the commercial Chilkat Java library (JNI; not served by any registry),
 * written on javax.crypto. It does the symmetric work that ralradex.tools.CloudEncryptAndZip asks
 * for: AES in CBC mode with the IV and key given in hex, padding scheme 0 (PKCS#7) or 1 (zero
 * bytes and a count byte at the end), one-shot string encryption to hex or Base64, and chunked
 * byte encryption driven by FirstChunk/LastChunk.
 * genEncodedSecretKey derives the key as SHA-256 of the password (UTF-8), cut or repeated to
 * KeyLength bits; it is this stand-in's own derivation, so packages made with the original
 * library do not open with it.
 * UnlockComponent accepts any code: the library's own unlock is not a check of this program.
 */
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CkCrypt2 {

	private static final int BLOCK = 16;

	private String m_Charset = "utf-8";
	private String m_Algorithm = "aes";
	private String m_CipherMode = "cbc";
	private int m_KeyLength = 128;
	private int m_PaddingScheme = 0;
	private String m_EncodingMode = "base64";
	private byte[] m_Iv = new byte[BLOCK];
	private byte[] m_Key;
	private boolean m_FirstChunk = true;
	private boolean m_LastChunk = true;

	/** chunked state: the running cipher and the bytes not yet processed */
	private Cipher m_Cipher;
	private final ByteArrayOutputStream m_Pending = new ByteArrayOutputStream();

	public boolean UnlockComponent(String unlockCode) {
		return true;
	}

	public void put_Charset(String charset) {
		m_Charset = charset;
	}

	public void put_CryptAlgorithm(String algorithm) {
		m_Algorithm = algorithm;
	}

	public void put_CipherMode(String mode) {
		m_CipherMode = mode;
	}

	public void put_KeyLength(int bits) {
		m_KeyLength = bits;
	}

	public void put_PaddingScheme(int scheme) {
		m_PaddingScheme = scheme;
	}

	public void put_EncodingMode(String mode) {
		m_EncodingMode = mode;
	}

	public void put_FirstChunk(boolean first) {
		m_FirstChunk = first;
	}

	public void put_LastChunk(boolean last) {
		m_LastChunk = last;
	}

	public void SetEncodedIV(String iv, String encoding) {
		m_Iv = decode(iv, encoding);
	}

	public void SetEncodedKey(String key, String encoding) {
		m_Key = decode(key, encoding);
	}

	public String genEncodedSecretKey(String password, String encoding) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(Charset.forName(m_Charset)));
			byte[] key = new byte[m_KeyLength / 8];
			for (int i = 0; i < key.length; i++) {
				key[i] = hash[i % hash.length];
			}
			return encode(key, encoding);
		} catch (Exception ex) {
			return null;
		}
	}

	/** Encrypts the text (in Charset) and returns it in EncodingMode; null on failure. */
	public String encryptStringENC(String text) {
		try {
			return encode(oneShot(Cipher.ENCRYPT_MODE, text.getBytes(Charset.forName(m_Charset))), m_EncodingMode);
		} catch (Exception ex) {
			return null;
		}
	}

	/** Decrypts text given in EncodingMode; null on failure. */
	public String decryptStringENC(String text) {
		try {
			return new String(oneShot(Cipher.DECRYPT_MODE, decode(text, m_EncodingMode)), Charset.forName(m_Charset));
		} catch (Exception ex) {
			return null;
		}
	}

	public boolean EncryptBytes(CkByteData in, CkByteData out) {
		return chunk(Cipher.ENCRYPT_MODE, in, out);
	}

	public boolean DecryptBytes(CkByteData in, CkByteData out) {
		return chunk(Cipher.DECRYPT_MODE, in, out);
	}

	private byte[] oneShot(int mode, byte[] data) throws Exception {
		Cipher cipher = newCipher(mode);
		if (mode == Cipher.ENCRYPT_MODE) {
			return cipher.doFinal(pad(data));
		}
		return unpad(cipher.doFinal(data));
	}

	/**
	 * One chunk of a stream. The first chunk starts a new cipher from the IV; whole blocks are
	 * processed as they come (decryption keeps the last block back for the padding); the last
	 * chunk pads or unpads what is left.
	 */
	private boolean chunk(int mode, CkByteData in, CkByteData out) {
		try {
			if (m_FirstChunk || m_Cipher == null) {
				m_Cipher = newCipher(mode);
				m_Pending.reset();
			}
			m_Pending.write(in.toByteArray());
			byte[] pending = m_Pending.toByteArray();
			byte[] result;
			if (m_LastChunk) {
				if (mode == Cipher.ENCRYPT_MODE) {
					result = m_Cipher.doFinal(pad(pending));
				} else {
					result = unpad(m_Cipher.doFinal(pending));
				}
				m_Cipher = null;
				m_Pending.reset();
			} else {
				int keep = pending.length % BLOCK;
				if (mode == Cipher.DECRYPT_MODE && keep == 0 && pending.length > 0) {
					keep = BLOCK;
				}
				result = m_Cipher.update(pending, 0, pending.length - keep);
				m_Pending.reset();
				m_Pending.write(pending, pending.length - keep, keep);
			}
			out.set(result != null ? result : new byte[0]);
			return true;
		} catch (Exception ex) {
			out.set(new byte[0]);
			m_Cipher = null;
			return false;
		}
	}

	private Cipher newCipher(int mode) throws Exception {
		// This stub throws for any algorithm other than AES and any mode other than CBC, unlike
		// Chilkat's CkCrypt2, which also supports modes such as ECB, CTR and GCM.
		if (!"aes".equalsIgnoreCase(m_Algorithm) || !"cbc".equalsIgnoreCase(m_CipherMode)) {
			throw new IllegalStateException("Only AES in CBC mode is supported: " + m_Algorithm + "/" + m_CipherMode);
		}
		byte[] key = m_Key != null ? m_Key : new byte[m_KeyLength / 8];
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(m_Iv));
		return cipher;
	}

	private byte[] pad(byte[] data) {
		int n = BLOCK - data.length % BLOCK;
		byte[] padded = Arrays.copyOf(data, data.length + n);
		if (m_PaddingScheme == 0) {
			Arrays.fill(padded, data.length, padded.length, (byte) n);
		} else {
			padded[padded.length - 1] = (byte) n;
		}
		return padded;
	}

	private byte[] unpad(byte[] data) {
		if (data.length == 0) {
			return data;
		}
		int n = data[data.length - 1] & 0xFF;
		if (n < 1 || n > BLOCK || n > data.length) {
			throw new IllegalArgumentException("Bad padding");
		}
		return Arrays.copyOf(data, data.length - n);
	}

	private static byte[] decode(String text, String encoding) {
		if ("hex".equalsIgnoreCase(encoding)) {
			byte[] bytes = new byte[text.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
			}
			return bytes;
		}
		return Base64.getDecoder().decode(text);
	}

	private static String encode(byte[] bytes, String encoding) {
		if ("hex".equalsIgnoreCase(encoding)) {
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		}
		return Base64.getEncoder().encodeToString(bytes);
	}
}
