/*
 * crypt(password) makes a new hash, and crypt(stored, password) salts with the stored hash, so
 * only the same password reproduces it.
 */
package belsatec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Password hashes as LoginModule checks them: the stored hash salts the typed password. */
public class RxCrTest {

	@Test
	public void storedHashMatchesOnlyItsPassword() {
		String stored = RxCr.crypt("secret1");
		assertEquals(stored, RxCr.crypt(stored, "secret1"));
		assertNotEquals(stored, RxCr.crypt(stored, "secret2"));
	}

	@Test
	public void shortDesHashKeepsItsSalt() {
		// With the two-character salt "ab" the hash is 13 characters long, and the comparisons
		// cover its first 12.
		String stored = RxCr.crypt("ab", "secret1");
		assertEquals(13, stored.length());
		assertEquals(stored.substring(0, 12), RxCr.crypt(stored, "secret1").substring(0, 12));
		assertNotEquals(stored.substring(0, 12), RxCr.crypt(stored, "secret2").substring(0, 12));
	}
}
