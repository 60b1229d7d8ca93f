/*
 * Holds the licence manager's error texts, labels, tooltips and prompts as public static strings
 * shared by the whole process. reload() fetches the bundle named by MESSAGE_FILE and reassigns
 * every field, and the static block calls it once so the texts are set from first use.
 * L_NumberUsers here is a separate field from the one in LicLabels and is read from a different
 * bundle, so the two can hold different text. Callers read the fields at the moment they need a
 * text, so a reload shows up only where a field is read again.
 */
package velrinia.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Texts of the licence manager: labels (L_), errors (E_) and messages (MSG_). Each field is filled by reload() from
 * the bundle key of the same name.
 */
public class LicResource extends RxRes
{
	/**
	 * Base name of the bundle; it matches this class's fully qualified name.
	 */
	private static final String MESSAGE_FILE = "velrinia.res.LicResource";

	/**
	 * Private, so the class is used only through its static members.
	 */
	private LicResource()
	{
	}

	/**
	 * The fields are sorted by prefix and name, and reload() assigns them in the same order, which
	 * makes a missing assignment easy to spot.
	 */
	public static String E_CreateFile;
	public static String E_InvalidPassword;
	public static String E_InvalidUser;
	public static String E_InvalidUsername;
	public static String E_LeanConnection;
	public static String E_LoginError;
	public static String L_CreateLicenseFile;
	public static String L_DeleteLicense;
	public static String L_EditLicense;
	public static String L_EndUser;
	public static String L_FeatureExpires;
	public static String L_Find;
	public static String L_FindByComments;
	public static String L_FindByCountry;
	public static String L_FindByDealer;
	public static String L_FindByEndUser;
	public static String L_FindByFeature;
	public static String L_FindByOrderNumber;
	public static String L_FindBySerialNumber;
	public static String L_FindByUser;
	public static String L_LastUpdate;
	public static String L_LicenseHistory;
	public static String L_NewLicense;
	public static String L_NumberUsers;
	public static String L_Permissions;
	public static String L_SupportedFeatures;
	/**
	 * Tooltip texts share the L_ prefix and are loaded like every other field.
	 */
	public static String L_Tooltip_3DBox;
	public static String L_Tooltip_SerialAddButton;
	public static String L_Tooltip_SerialInput;
	public static String L_Tooltip_Users;
	/**
	 * Prompt texts; like every field, each one is null until reload() has assigned it.
	 */
	public static String MSG_CreateLicenseFile;
	public static String MSG_InsertOrderNumber;
	public static String MSG_NumberUsersRequired;
	public static String MSG_SelectLicense;

	/**
	 * Because the fields are declared without initializers above this block, nothing later in
	 * class initialization resets what reload() assigns.
	 */
	static
	{
		reload();
	}

	/**
	 * Can be called again at any time to refresh all texts from the bundle.
	 */
	public static void reload()
	{
		// One bundle lookup serves every key below; each key is a literal string, so renaming a
		// field does not rename its key.
		ResourceBundle rb = getResBundle(MESSAGE_FILE);
		E_CreateFile = getResString(rb, "E_CreateFile");
		E_InvalidPassword = getResString(rb, "E_InvalidPassword");
		E_InvalidUser = getResString(rb, "E_InvalidUser");
		E_InvalidUsername = getResString(rb, "E_InvalidUsername");
		E_LeanConnection = getResString(rb, "E_LeanConnection");
		E_LoginError = getResString(rb, "E_LoginError");
		L_CreateLicenseFile = getResString(rb, "L_CreateLicenseFile");
		L_DeleteLicense = getResString(rb, "L_DeleteLicense");
		L_EditLicense = getResString(rb, "L_EditLicense");
		L_EndUser = getResString(rb, "L_EndUser");
		L_FeatureExpires = getResString(rb, "L_FeatureExpires");
		L_Find = getResString(rb, "L_Find");
		L_FindByComments = getResString(rb, "L_FindByComments");
		L_FindByCountry = getResString(rb, "L_FindByCountry");
		L_FindByDealer = getResString(rb, "L_FindByDealer");
		L_FindByEndUser = getResString(rb, "L_FindByEndUser");
		L_FindByFeature = getResString(rb, "L_FindByFeature");
		L_FindByOrderNumber = getResString(rb, "L_FindByOrderNumber");
		L_FindBySerialNumber = getResString(rb, "L_FindBySerialNumber");
		L_FindByUser = getResString(rb, "L_FindByUser");
		L_LastUpdate = getResString(rb, "L_LastUpdate");
		L_LicenseHistory = getResString(rb, "L_LicenseHistory");
		L_NewLicense = getResString(rb, "L_NewLicense");
		L_NumberUsers = getResString(rb, "L_NumberUsers");
		L_Permissions = getResString(rb, "L_Permissions");
		L_SupportedFeatures = getResString(rb, "L_SupportedFeatures");
		L_Tooltip_3DBox = getResString(rb, "L_Tooltip_3DBox");
		L_Tooltip_SerialAddButton = getResString(rb, "L_Tooltip_SerialAddButton");
		L_Tooltip_SerialInput = getResString(rb, "L_Tooltip_SerialInput");
		L_Tooltip_Users = getResString(rb, "L_Tooltip_Users");
		MSG_CreateLicenseFile = getResString(rb, "MSG_CreateLicenseFile");
		MSG_InsertOrderNumber = getResString(rb, "MSG_InsertOrderNumber");
		MSG_NumberUsersRequired = getResString(rb, "MSG_NumberUsersRequired");
		MSG_SelectLicense = getResString(rb, "MSG_SelectLicense");
	}
}
