package belsatec.tools;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Password hashing in the Unix crypt(3) formats: a hash of 13 characters is a traditional DES
 * crypt, longer ones carry their scheme and salt ("$1$", "$5$", "$6$").
 */
public class RxCr
{
	/**
	 * Hashes a new password with a fresh random salt, as a traditional DES crypt: the log-ins compare
	 * the first 12 characters of such a hash, which a longer scheme would fill with its salt alone.
	 */
	public static String crypt(String pwd)
	{
		// A random two-character salt followed by eleven hash characters, 13 in all.
		return UnixCrypt.crypt(pwd);
	}

	/**
	 * Hashes the typed password with the salt and scheme of the stored hash, so that the result
	 * equals the stored hash when the password is right.
	 */
	public static String crypt(String stored, String typed)
	{
		// The scheme and salt are read from the stored hash's prefix; a 13-character DES hash
		// gives its first two characters.
		return Crypt.crypt(typed, stored);
	}
}
