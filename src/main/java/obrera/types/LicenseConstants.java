package obrera.types;

/**
 * Constants of the licence records.
 */
public class LicenseConstants {

	/**
	 * Names of the licensed software, indexed by License.getSoftwareID(); the same index picks the
	 * module list in FeatureCode.values(int).
	 */
	public static final String[] SOFTWARE_ARRAY = { "Imaging software", "Clinic edition", "Viewer", "3D viewer" };

	/**
	 * Holds constants only and is never instantiated.
	 */
	private LicenseConstants() {
	}
}
