package ralradex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text and stream encryption of the cloud packages.
 * <ul>
 * <li>Password mode (new TxtEncrypter(password) or (iterations, password, salt)): AES-128-CBC
 * whose key and IV come from PBKDF2-HMAC-SHA256 of the password. A null password stands for the
 * class's own pass phrase, a null salt for its own salt. Texts are Base64.</li>
 * <li>Key pair mode (new TxtEncrypter(privateKey, publicKey), keys from KeysGenerator): RSA;
 * encrypt needs the public key, decrypt the private key. Texts are hex.</li>
 * </ul>
 * encrypt/decrypt of strings return null when they fail.
 */
public class TxtEncrypter {

	/**
	 * Changing the pass phrase or the salt changes the derived key and IV. Texts encrypted with
	 * the defaults before the change could then no longer be decrypted.
	 */
	private static final String OWN_PASS_PHRASE = "ralradex.tools.TxtEncrypter";
	private static final String OWN_SALT = "RxCloudSalt";
	private static final int DEFAULT_ITERATIONS = 1000;

	private SecretKeySpec m_Key;
	private IvParameterSpec m_Iv;
	private PrivateKey m_PrivateKey;
	private PublicKey m_PublicKey;

	public TxtEncrypter(String password) {
		this(DEFAULT_ITERATIONS, password, null);
	}

	public TxtEncrypter(int iterations, String password, String salt) {
		try {
			char[] pwd = (password != null ? password : OWN_PASS_PHRASE).toCharArray();
			// An empty salt is treated like null and uses the class's own salt.
			byte[] saltBytes = (salt != null && salt.length() > 0 ? salt : OWN_SALT).getBytes(StandardCharsets.UTF_8);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			// 256 bits gives 32 bytes: bytes 0 to 15 are the AES-128 key and bytes 16 to 31 the
			// IV. Iterations below 1 become 1. The same inputs always give the same key and IV, so
			// the same text encrypts to the same result.
			byte[] keyAndIv = factory.generateSecret(new PBEKeySpec(pwd, saltBytes, Math.max(1, iterations), 256)).getEncoded();
			m_Key = new SecretKeySpec(Arrays.copyOfRange(keyAndIv, 0, 16), "AES");
			m_Iv = new IvParameterSpec(Arrays.copyOfRange(keyAndIv, 16, 32));
		} catch (Exception ex) {
			// The exception is wrapped as unchecked, so callers of the constructor need no throws
			// clause.
			throw new IllegalStateException(ex);
		}
	}

	/** Key pair mode; either key may be null (X.509 public key, PKCS#8 private key). */
	public TxtEncrypter(byte[] privateKey, byte[] publicKey) {
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			if (privateKey != null) {
				m_PrivateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
			}
			if (publicKey != null) {
				m_PublicKey = kf.generatePublic(new X509EncodedKeySpec(publicKey));
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public String encrypt(String text) {
		try {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			// With a 1024-bit key and PKCS#1 padding, at most 128 - 11 = 117 bytes of UTF-8 fit. A
			// longer text fails here and gives null.
			if (m_PublicKey != null) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, m_PublicKey);
				return byteToHex(cipher.doFinal(data));
			}
			// An object made in key pair mode has no AES key, so without a public key this fails
			// and gives null.
			return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE).doFinal(data));
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return null;
		}
	}

	public String decrypt(String text) {
		try {
			// The private key is checked first. A password-mode object has none and goes to AES
			// with Base64.
			if (m_PrivateKey != null) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, m_PrivateKey);
				return new String(cipher.doFinal(hexToByte(text)), StandardCharsets.UTF_8);
			}
			return new String(aes(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return null;
		}
	}

	/** Encrypts all of in to out (password mode) and closes both. */
	public void encrypt(InputStream in, OutputStream out) throws Exception {
		// Unlike the string methods, the stream methods throw. CipherOutputStream writes the last
		// padded block on close, so the copy must close out.
		copy(in, new CipherOutputStream(out, aes(Cipher.ENCRYPT_MODE)));
	}

	/** Decrypts all of in to out (password mode) and closes both. */
	public void decrypt(InputStream in, OutputStream out) throws Exception {
		copy(new CipherInputStream(in, aes(Cipher.DECRYPT_MODE)), out);
	}

	/**
	 * AES-128-ECB of data with a 16-byte key, as Base64. Used for the daily password given to
	 * the external CAD/CAM programs.
	 */
	public static String encryptUsingAES(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key must be 16, 24 or 32 bytes, or init throws. In ECB mode the same key and data
		// always give the same text.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(data));
	}

	public static byte[] hexToByte(String hex) {
		// A trailing odd character is ignored. Upper and lower case digits are both accepted.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static String byteToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Upper case, two digits per byte: -1 gives "FF".
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	private Cipher aes(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, m_Key, m_Iv);
		return cipher;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
