package obrera.types;

/**
 * A licence the program asks for its modules and features: a licence key (CLicense), the viewer
 * licence file (ViewerLicense) or the server session (RxConnection).
 */
public interface ILicense {

	int getLicensedSoftwareId();

	boolean isModuleOrFeatureLicensed(int code);

	int getModuleOrFeatureExpirationDays(int featureCode);

	/**
	 * Expiry is reported by LicenseExpiredException, separately from a false result.
	 */
	boolean acquireLicense() throws LicenseExpiredException;

	void releaseLicense();

	boolean acquireModule(int moduleCode);

	void releaseModule(int moduleCode);
}
