package ralradex.tools;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Makes the user's cloud key pair (RSA 1024, so that the private key fits the eight 260-character person attributes that CPerson.setPrivateKey fills). The keys are hex strings of their X.509 (public)
 * and PKCS#8 (private) encodings, as TxtEncrypter.hexToByte reads them.
 */
public class KeysGenerator {

	private String m_PublicKey;
	private String m_PrivateKey;

	/**
	 * Each call makes a new pair. On failure the error is printed and the keys keep their previous
	 * values, which are null before the first success.
	 */
	public void createKeys() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			KeyPair pair = gen.generateKeyPair();
			// byteToHex writes upper case hex digits, two per encoded byte.
			m_PublicKey = TxtEncrypter.byteToHex(pair.getPublic().getEncoded());
			m_PrivateKey = TxtEncrypter.byteToHex(pair.getPrivate().getEncoded());
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}

	public String getPublicKey() {
		return m_PublicKey;
	}

	public String getPrivateKey() {
		return m_PrivateKey;
	}
}
