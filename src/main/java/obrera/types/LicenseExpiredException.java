/*
 * Checked exception that ILicense.acquireLicense declares for an expired license.
 */
package obrera.types;

public class LicenseExpiredException extends Exception {
    public LicenseExpiredException() {
        super();
    }

    public LicenseExpiredException(String s) {
        super(s);
    }
}
