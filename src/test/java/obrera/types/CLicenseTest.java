/*
 * Builds a CLicense holding one CModule and checks that whether a module code counts as licensed
 * depends on its expiry date, and that release and acquire calls complete without throwing.
 */
package obrera.types;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CLicenseTest {

	private static CLicense licenseWithModule(int code, int expiryDate) {
		CLicense lic = new CLicense();
		CModule module = new CModule();
		module.getModule().setModuleCode(code);
		module.getModule().setExpiryDate(expiryDate);
		lic.getModules().add(module);
		return lic;
	}

	@Test
	public void expiredModuleIsNotLicensed() {
		assertFalse(licenseWithModule(26, 20000101).isModuleOrFeatureLicensed(26));
		assertTrue(licenseWithModule(26, 20991231).isModuleOrFeatureLicensed(26));
	}

	@Test
	public void releasingAModuleNeverAcquiredIsIgnored() {
		// Expiry 0 is enough here, because the test only needs releasing an unacquired code,
		// acquiring it, and releasing unknown code 99 to pass without an exception.
		CLicense lic = licenseWithModule(26, 0);
		lic.releaseModule(26);
		lic.acquireModule(26);
		lic.releaseModule(99);
	}
}
