/*
 * Holds the encryption level chosen for a case, and stores only the basic or the AES-256 level
 * whatever number is passed in.
 */
package ralradex.tools;

public class CloudCaseParams {

	public static final int ENC_LEVEL_BASIC = 1;
	public static final int ENC_LEVEL_AES = 2;
	public static final int ENC_LEVEL_AES256 = 3;

	private int encryptionMethod;
	
	public CloudCaseParams() {
		encryptionMethod = ENC_LEVEL_BASIC;
	}
	
	public CloudCaseParams(int encMethod) {
		setEncryptionMethod(encMethod);
	}

	public int getEncryptionMethod() {
		return encryptionMethod;
	}
	public void setEncryptionMethod(int encMethod) {
		// Example: 5 and 3 both store 3, while ENC_LEVEL_AES (2) stores 1.
		if (encMethod >= CloudCaseParams.ENC_LEVEL_AES256) {
			encryptionMethod = CloudCaseParams.ENC_LEVEL_AES256;
		}
		else {
			// Anything below AES256 falls back to the basic encryption method
			encryptionMethod = CloudCaseParams.ENC_LEVEL_BASIC;
		}
	}

}
