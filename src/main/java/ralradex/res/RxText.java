/*
 * Holds the program's shared UI texts in public static String fields, one per key of the bundle
 * named by MESSAGE_FILE. The static block fills them when the class is first initialised. reload()
 * reassigns every field from the bundle that RxRes.getResBundle returns, and it can be called
 * again at any time. No instance exists, so all access goes through the fields.
 */
package ralradex.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Common texts of the program (buttons, labels, common errors and questions), as static fields
 * filled by reload() from the bundle ralradex.res.RxText whose keys are the field names.
 */
public class RxText extends RxRes {

	/**
	 * MESSAGE_FILE is a compile-time constant, so reading it from elsewhere in the package is
	 * inlined and does not run the static block. The fields below are filled only once another
	 * member, such as a text field or reload(), is first used.
	 */
	static final String MESSAGE_FILE = "ralradex.res.RxText";

	/**
	 * The fields have no initialiser and are not final. Each one stays null until the static
	 * block's call to reload() assigns it, and any code can overwrite it afterwards, for example
	 * by calling reload() again.
	 */
	public static String E_DELETE_FAILED;
	public static String E_ERROR;
	public static String E_INVALID_INPUT;
	public static String E_LOGIN_FAILED;
	public static String E_REQ_FIELD_MISSING;
	public static String E_UPDATE_GLOBAL_SETTINGS_FAILED;
	public static String E_UPDATE_LOCAL_SETTINGS_FAILED;
	public static String E_VALUE_TOO_BIG;
	public static String E_VALUE_TOO_SMALL;
	/**
	 * The L_ fields keep the same alphabetical order as their assignments in reload(), which makes
	 * a field missing there easy to spot. A field declared here but not assigned there stays null.
	 */
	public static String L_ACCESSION_NUMBER;
	public static String L_ADD;
	public static String L_ANY;
	public static String L_APPLY;
	public static String L_BROWSE;
	public static String L_CANCEL;
	public static String L_CBCT;
	/**
	 * L_CEPH and L_CEPHALOMETRIC, like L_PANO and L_PANORAMIC and L_INTRA and L_INTRAORAL, are
	 * separate keys, so the bundle gives each its own text.
	 */
	public static String L_CEPH;
	public static String L_CEPHALOMETRIC;
	public static String L_CEPH_TRACING;
	public static String L_CHANGE_PWD;
	public static String L_CITY;
	public static String L_CLEAR;
	public static String L_CLEAR_SELECTION;
	public static String L_COMPANY;
	public static String L_DATE;
	public static String L_DEFAULT;
	public static String L_DELETE;
	public static String L_DESCRIPTION;
	public static String L_DONE;
	public static String L_DONT_SHOW_AGAIN;
	public static String L_EDIT;
	public static String L_EMAIL;
	public static String L_FILENAME;
	public static String L_FIND;
	public static String L_FIRST_NAME;
	public static String L_FIT;
	public static String L_HEIGHT;
	public static String L_HIGH;
	public static String L_IMAGE_TYPE;
	public static String L_INACTIVATE;
	public static String L_INTRA;
	public static String L_INTRAORAL;
	public static String L_LAST_NAME;
	public static String L_LOW;
	public static String L_MEDIUM;
	public static String L_MID;
	public static String L_MODALITY;
	public static String L_NAME;
	public static String L_NEW;
	public static String L_NO;
	public static String L_NONE;
	public static String L_NORMAL;
	public static String L_NO_TO_ALL;
	public static String L_OK;
	public static String L_OPEN;
	public static String L_OTHER;
	public static String L_PANO;
	public static String L_PANORAMIC;
	public static String L_PERFORMING_PHYSICIAN;
	public static String L_PHOTO;
	public static String L_PRINT;
	public static String L_PRINT_SETUP;
	public static String L_REFERRING_PHYSICIAN;
	public static String L_REFRESH;
	public static String L_RENAME;
	public static String L_REQUESTING_PHYSICIAN;
	public static String L_RESTORE;
	public static String L_SAVE;
	public static String L_SCALE;
	public static String L_SEARCH;
	public static String L_SELECT;
	public static String L_SETUP;
	/**
	 * The thirteen L_SNAPSHOT_ fields are separate keys, and none of their texts is built from
	 * another field.
	 */
	public static String L_SNAPSHOT_EXPLORER_AXIAL;
	public static String L_SNAPSHOT_EXPLORER_CORONAL;
	public static String L_SNAPSHOT_EXPLORER_SAGITTAL;
	public static String L_SNAPSHOT_IMPLANT_AXIAL;
	public static String L_SNAPSHOT_IMPLANT_PANORAMIC;
	public static String L_SNAPSHOT_IMPLANT_SECTIONAL;
	public static String L_SNAPSHOT_PANORAMIC_AXIAL;
	public static String L_SNAPSHOT_PANORAMIC_PANORAMIC;
	public static String L_SNAPSHOT_PANORAMIC_SAGITTAL;
	public static String L_SNAPSHOT_RENDERING;
	public static String L_SNAPSHOT_TMJ_AXIAL;
	public static String L_SNAPSHOT_TMJ_LEFT_SECTIONAL;
	public static String L_SNAPSHOT_TMJ_RIGHT_SECTIONAL;
	public static String L_SURFACE;
	public static String L_TIME;
	public static String L_UPDATE;
	public static String L_WARNING;
	public static String L_WIDTH;
	public static String L_YES;
	public static String L_YES_TO_ALL;
	/**
	 * The Q_ and T_ groups follow the same pattern: one key per field, looked up under the field's
	 * own name.
	 */
	public static String Q_CANCEL;
	public static String Q_FILE_EXISTS_OVERWRITE;
	public static String T_CONFIRMATION;
	public static String T_CONFIRM_DELETE;
	public static String T_ERR_APPROVAL;
	public static String T_ERR_DB;

	/**
	 * The private constructor keeps the class from being instantiated, so every text is read
	 * through the static fields.
	 */
	private RxText() {
	}

	static {
		// Runs during class initialisation, so the fields are set before any other class reads
		// them. If reload() throws here, the class fails to initialise and every later use of
		// RxText fails as well.
		reload();
	}

	/** Reads the bundle again in the current language and reassigns every text field. */
	public static void reload() {
		// The bundle is fetched once per reload and shared by every lookup below, so all fields
		// come from the same bundle.
		ResourceBundle rb = getResBundle(MESSAGE_FILE);

		// Each key literal must match its field name exactly, because the bundle's keys are the
		// field names. Renaming a field therefore means changing the string here and the key in
		// the bundle.
		E_DELETE_FAILED = getResString(rb, "E_DELETE_FAILED");
		E_ERROR = getResString(rb, "E_ERROR");
		E_INVALID_INPUT = getResString(rb, "E_INVALID_INPUT");
		E_LOGIN_FAILED = getResString(rb, "E_LOGIN_FAILED");
		E_REQ_FIELD_MISSING = getResString(rb, "E_REQ_FIELD_MISSING");
		E_UPDATE_GLOBAL_SETTINGS_FAILED = getResString(rb, "E_UPDATE_GLOBAL_SETTINGS_FAILED");
		E_UPDATE_LOCAL_SETTINGS_FAILED = getResString(rb, "E_UPDATE_LOCAL_SETTINGS_FAILED");
		E_VALUE_TOO_BIG = getResString(rb, "E_VALUE_TOO_BIG");
		E_VALUE_TOO_SMALL = getResString(rb, "E_VALUE_TOO_SMALL");
		L_ACCESSION_NUMBER = getResString(rb, "L_ACCESSION_NUMBER");
		L_ADD = getResString(rb, "L_ADD");
		L_ANY = getResString(rb, "L_ANY");
		L_APPLY = getResString(rb, "L_APPLY");
		L_BROWSE = getResString(rb, "L_BROWSE");
		L_CANCEL = getResString(rb, "L_CANCEL");
		L_CBCT = getResString(rb, "L_CBCT");
		L_CEPH = getResString(rb, "L_CEPH");
		L_CEPHALOMETRIC = getResString(rb, "L_CEPHALOMETRIC");
		L_CEPH_TRACING = getResString(rb, "L_CEPH_TRACING");
		L_CHANGE_PWD = getResString(rb, "L_CHANGE_PWD");
		L_CITY = getResString(rb, "L_CITY");
		L_CLEAR = getResString(rb, "L_CLEAR");
		L_CLEAR_SELECTION = getResString(rb, "L_CLEAR_SELECTION");
		L_COMPANY = getResString(rb, "L_COMPANY");
		L_DATE = getResString(rb, "L_DATE");
		L_DEFAULT = getResString(rb, "L_DEFAULT");
		L_DELETE = getResString(rb, "L_DELETE");
		L_DESCRIPTION = getResString(rb, "L_DESCRIPTION");
		L_DONE = getResString(rb, "L_DONE");
		L_DONT_SHOW_AGAIN = getResString(rb, "L_DONT_SHOW_AGAIN");
		L_EDIT = getResString(rb, "L_EDIT");
		L_EMAIL = getResString(rb, "L_EMAIL");
		L_FILENAME = getResString(rb, "L_FILENAME");
		L_FIND = getResString(rb, "L_FIND");
		L_FIRST_NAME = getResString(rb, "L_FIRST_NAME");
		L_FIT = getResString(rb, "L_FIT");
		L_HEIGHT = getResString(rb, "L_HEIGHT");
		L_HIGH = getResString(rb, "L_HIGH");
		L_IMAGE_TYPE = getResString(rb, "L_IMAGE_TYPE");
		L_INACTIVATE = getResString(rb, "L_INACTIVATE");
		L_INTRA = getResString(rb, "L_INTRA");
		L_INTRAORAL = getResString(rb, "L_INTRAORAL");
		L_LAST_NAME = getResString(rb, "L_LAST_NAME");
		L_LOW = getResString(rb, "L_LOW");
		L_MEDIUM = getResString(rb, "L_MEDIUM");
		L_MID = getResString(rb, "L_MID");
		L_MODALITY = getResString(rb, "L_MODALITY");
		L_NAME = getResString(rb, "L_NAME");
		L_NEW = getResString(rb, "L_NEW");
		L_NO = getResString(rb, "L_NO");
		L_NONE = getResString(rb, "L_NONE");
		L_NORMAL = getResString(rb, "L_NORMAL");
		L_NO_TO_ALL = getResString(rb, "L_NO_TO_ALL");
		L_OK = getResString(rb, "L_OK");
		L_OPEN = getResString(rb, "L_OPEN");
		L_OTHER = getResString(rb, "L_OTHER");
		L_PANO = getResString(rb, "L_PANO");
		L_PANORAMIC = getResString(rb, "L_PANORAMIC");
		L_PERFORMING_PHYSICIAN = getResString(rb, "L_PERFORMING_PHYSICIAN");
		L_PHOTO = getResString(rb, "L_PHOTO");
		L_PRINT = getResString(rb, "L_PRINT");
		L_PRINT_SETUP = getResString(rb, "L_PRINT_SETUP");
		L_REFERRING_PHYSICIAN = getResString(rb, "L_REFERRING_PHYSICIAN");
		L_REFRESH = getResString(rb, "L_REFRESH");
		L_RENAME = getResString(rb, "L_RENAME");
		L_REQUESTING_PHYSICIAN = getResString(rb, "L_REQUESTING_PHYSICIAN");
		L_RESTORE = getResString(rb, "L_RESTORE");
		L_SAVE = getResString(rb, "L_SAVE");
		L_SCALE = getResString(rb, "L_SCALE");
		L_SEARCH = getResString(rb, "L_SEARCH");
		L_SELECT = getResString(rb, "L_SELECT");
		L_SETUP = getResString(rb, "L_SETUP");
		// Fields are assigned one at a time with no locking. Code on another thread that reads
		// texts while reload() runs can see some from the previous bundle and some from the new
		// one.
		L_SNAPSHOT_EXPLORER_AXIAL = getResString(rb, "L_SNAPSHOT_EXPLORER_AXIAL");
		L_SNAPSHOT_EXPLORER_CORONAL = getResString(rb, "L_SNAPSHOT_EXPLORER_CORONAL");
		L_SNAPSHOT_EXPLORER_SAGITTAL = getResString(rb, "L_SNAPSHOT_EXPLORER_SAGITTAL");
		L_SNAPSHOT_IMPLANT_AXIAL = getResString(rb, "L_SNAPSHOT_IMPLANT_AXIAL");
		L_SNAPSHOT_IMPLANT_PANORAMIC = getResString(rb, "L_SNAPSHOT_IMPLANT_PANORAMIC");
		L_SNAPSHOT_IMPLANT_SECTIONAL = getResString(rb, "L_SNAPSHOT_IMPLANT_SECTIONAL");
		L_SNAPSHOT_PANORAMIC_AXIAL = getResString(rb, "L_SNAPSHOT_PANORAMIC_AXIAL");
		L_SNAPSHOT_PANORAMIC_PANORAMIC = getResString(rb, "L_SNAPSHOT_PANORAMIC_PANORAMIC");
		L_SNAPSHOT_PANORAMIC_SAGITTAL = getResString(rb, "L_SNAPSHOT_PANORAMIC_SAGITTAL");
		L_SNAPSHOT_RENDERING = getResString(rb, "L_SNAPSHOT_RENDERING");
		L_SNAPSHOT_TMJ_AXIAL = getResString(rb, "L_SNAPSHOT_TMJ_AXIAL");
		L_SNAPSHOT_TMJ_LEFT_SECTIONAL = getResString(rb, "L_SNAPSHOT_TMJ_LEFT_SECTIONAL");
		L_SNAPSHOT_TMJ_RIGHT_SECTIONAL = getResString(rb, "L_SNAPSHOT_TMJ_RIGHT_SECTIONAL");
		L_SURFACE = getResString(rb, "L_SURFACE");
		L_TIME = getResString(rb, "L_TIME");
		L_UPDATE = getResString(rb, "L_UPDATE");
		L_WARNING = getResString(rb, "L_WARNING");
		L_WIDTH = getResString(rb, "L_WIDTH");
		L_YES = getResString(rb, "L_YES");
		L_YES_TO_ALL = getResString(rb, "L_YES_TO_ALL");
		Q_CANCEL = getResString(rb, "Q_CANCEL");
		Q_FILE_EXISTS_OVERWRITE = getResString(rb, "Q_FILE_EXISTS_OVERWRITE");
		T_CONFIRMATION = getResString(rb, "T_CONFIRMATION");
		T_CONFIRM_DELETE = getResString(rb, "T_CONFIRM_DELETE");
		T_ERR_APPROVAL = getResString(rb, "T_ERR_APPROVAL");
		// A field added to the class needs its own line here; otherwise it keeps its earlier
		// value, which is null on the first load.
		T_ERR_DB = getResString(rb, "T_ERR_DB");
	}
}
