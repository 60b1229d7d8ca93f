/*
 * Holds the licence manager's field and column labels as public static strings that other code
 * reads directly, with no instance. The static block fills them once when the class is first used.
 * A later call to reload() reads the bundle again and overwrites every field. Code that keeps its
 * own copy of a field still holds the text it read before that reload.
 */
package velrinia.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Field and column labels of the licence manager. Each field is filled by reload() from
 * the bundle key of the same name.
 */
public class LicLabels extends RxRes
{
	/**
	 * Base name of the bundle passed to getResBundle; it equals this class's fully qualified name.
	 */
	private static final String MESSAGE_FILE = "velrinia.res.LicLabels";

	/**
	 * Private, so the class is used only through its static fields and reload().
	 */
	private LicLabels()
	{
	}

	public static String L_Comments;
	public static String L_Country;
	public static String L_Dealer;
	public static String L_Email;
	public static String L_ExpiryDate;
	public static String L_FirstName;
	public static String L_LastName;
	public static String L_LicenseVersion;
	public static String L_Name;
	public static String L_NumberUsers;
	public static String L_OrderNumber;
	public static String L_Password;
	public static String L_PermissionCode;
	public static String L_SerialNumber;
	public static String L_SoftwareID;
	public static String L_UpdatedBy;
	public static String L_UpdatedDate;
	public static String L_UserID;
	public static String L_Username;

	/**
	 * The fields have no initializer of their own; one written after this block would run later
	 * and overwrite what reload() set.
	 */
	static
	{
		reload();
	}

	/**
	 * Looks up the bundle once and sets each field from a key spelled like the field's name; a new
	 * field needs its own line here or it stays null.
	 */
	public static void reload()
	{
		ResourceBundle rb = getResBundle(MESSAGE_FILE);
		L_Comments = getResString(rb, "L_Comments");
		L_Country = getResString(rb, "L_Country");
		L_Dealer = getResString(rb, "L_Dealer");
		L_Email = getResString(rb, "L_Email");
		L_ExpiryDate = getResString(rb, "L_ExpiryDate");
		L_FirstName = getResString(rb, "L_FirstName");
		L_LastName = getResString(rb, "L_LastName");
		L_LicenseVersion = getResString(rb, "L_LicenseVersion");
		L_Name = getResString(rb, "L_Name");
		L_NumberUsers = getResString(rb, "L_NumberUsers");
		L_OrderNumber = getResString(rb, "L_OrderNumber");
		L_Password = getResString(rb, "L_Password");
		L_PermissionCode = getResString(rb, "L_PermissionCode");
		L_SerialNumber = getResString(rb, "L_SerialNumber");
		L_SoftwareID = getResString(rb, "L_SoftwareID");
		L_UpdatedBy = getResString(rb, "L_UpdatedBy");
		L_UpdatedDate = getResString(rb, "L_UpdatedDate");
		L_UserID = getResString(rb, "L_UserID");
		L_Username = getResString(rb, "L_Username");
	}
}
