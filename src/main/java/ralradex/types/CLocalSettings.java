/*
 * Holds a process-wide list of LocalSetting entries and defines the integer keys used to find
 * them. The list is a static field, so the static and instance accessors all read the same data,
 * and constructing an instance replaces that list for every caller. Each lookup scans the list and
 * returns the first entry whose key matches. The typed getters then fall back, when no entry
 * exists, to a caller's default, to null, or to a default fetched from RxSettings. replaceSetting
 * and addSetting change the list in place, and addSetting creates the list on first use if none
 * was supplied.
 */
package ralradex.types;

import java.util.LinkedList;

import ralradex.typesg.LocalSetting;

public class CLocalSettings {

	/**
	 * Keys are matched by plain int equality in getSetting, so each value must be unique across
	 * the class; every KEY_ value here is distinct, and gaps in the numbering, such as 2 to 4, are
	 * unassigned.
	 */
	public final static int KEY_X_CBCT_SERVER = 1;
	public final static int KEY_X_CBCT_EXPORT_FOLDER = 5;
	public final static int KEY_X_CBCT_EXPORT_FILE = 6;
	public final static int KEY_X_CBCT_EXPORT_TYPE = 7;
	public final static int KEY_X_3D_LAUNCH_TARGET = 8;
	public final static int KEY_X_3D_RENDERING_ENABLED = 9;
	public final static int KEY_X_3D_LAUNCH_BINNING = 10;
	public final static int KEY_X_3D_VOXEL_SIZE = 11;
	public final static int KEY_X_3D_MODULE_ENABLED = 12;
	public final static int KEY_X_3D_TEXTURE_QUALITY = 13;
	public final static int KEY_X_3D_PROMODEL_ENABLED = 14;
	public final static int KEY_X_3D_RENDERING_MODE = 15;

	public final static int KEY_X_3D_SH_EXPLORER = 16;
	public final static int KEY_X_3D_SH_PANORAMIC = 17;
	public final static int KEY_X_3D_SH_CROSS_SEC = 18;
	public final static int KEY_X_3D_SH_IMPLANT = 19;

	public final static int KEY_X_3D_PAN_CENTER_LOCATION = 20;
	public final static int KEY_X_3D_PAN_UPPER_LOCATION = 21;
	public final static int KEY_X_3D_PAN_LOWER_LOCATION = 22;

	public final static int KEY_X_3D_CROSS_CENTER_LOCATION = 23;
	public final static int KEY_X_3D_CROSS_UPPER_LOCATION = 24;
	public final static int KEY_X_3D_CROSS_LOWER_LOCATION = 25;

	public final static int KEY_X_3D_IMPLANT_CENTER_LOCATION = 26;
	public final static int KEY_X_3D_IMPLANT_UPPER_LOCATION = 27;
	public final static int KEY_X_3D_IMPLANT_LOWER_LOCATION = 28;

	public final static int KEY_X_2D_EXPORT_FOLDER = 29;
	public final static int KEY_X_2D_EXPORT_FILE = 30;
	public final static int KEY_X_2D_EXPORT_TYPE = 31;
	public final static int KEY_X_2D_EXPORT_FORMAT = 32;

	public final static int KEY_X_2D_LAUNCH_TARGET = 33;
	public final static int KEY_X_2D_DIDAPI_ENABLED = 34;
	public final static int KEY_X_2D_INTRA_SCALE = 35;
	public final static int KEY_X_2D_PAN_SCALE = 36;
	public final static int KEY_X_2D_CEPH_SCALE = 37;
	public final static int KEY_X_2D_CAM_SCALE = 38;
	public final static int KEY_X_2D_CBCT_SCALE = 39;
	public final static int KEY_X_2D_DIDAPI_REPROCESSING = 40;
	public final static int KEY_X_2D_EXPORT_WRITE_INFOFILE = 41;
	public final static int KEY_X_2D_EXPORT_BURN_INFO = 42;
	public final static int KEY_X_2D_DIDAPI_REPROCESSING_LAST_FILE = 43;
	public final static int KEY_X_2D_INTRACAM_RMI_PORT = 44;

	public final static int KEY_X_DCM_CLIENT_AE_TITLE = 45;
	public final static int KEY_X_DCM_STATION_NAME = 46;
	public final static int KEY_X_DCM_INSTITUTION_NAME = 47;
	public final static int KEY_X_DCM_DEPARTMENT_NAME = 48;
	/**
	 * Numbered with the DICOM keys but named as a 3D key; a new key needs an unused number,
	 * wherever it is placed in the list.
	 */
	public final static int KEY_X_3D_SH_TMJ = 49;

	public final static int KEY_U_GARREREX_HOST = 50;
	public final static int KEY_U_GARREREX_ENABLED = 51;
	public final static int KEY_U_GARREREX_PROXY_INSIDE_CLIENT = 52;
	public final static int KEY_U_GARREREX_DEVICE_ID = 53;
	public final static int KEY_U_CAMCOMM_PORT = 55;
	public final static int KEY_U_CAMCOMM_ENABLED = 56;
	public final static int KEY_A_PMBRIDGE_ENABLED = 60;
	public final static int KEY_A_PMBRIDGE_PORT = 61;

	public final static int KEY_X_3D_PREVIEW = 62;

	public final static int KEY_X_3D_DEFAUL_PRESET = 63;
	public final static int KEY_X_3D_MATERIAL_CALIB = 64;
	public final static int KEY_A_PMBRIDGE_BURN_INFO = 65;// BurnInfo for PMBridge 2D
	public final static int KEY_A_PMBRIDGE_ENABLE_ID_CHANGE = 66;

	// printing
	public final static int KEY_P_MARGIN_LEFT = 70;
	public final static int KEY_P_MARGIN_RIGHT = 71;
	public final static int KEY_P_MARGIN_TOP = 72;
	public final static int KEY_P_MARGIN_BOTTOM = 73;
	public final static int KEY_P_ORIENTATION = 74;
	public final static int KEY_P_SHOW_SYS_PRINT_DLG = 75;
	public final static int KEY_P_FIT_TO_PAGE = 76;


	// TWAIN settings
	public final static int KEY_TWAIN_AUTO_IMPORT = 80;
	public final static int KEY_TWAIN_AUTO_IMPORT_DIR = 81;
	public final static int KEY_TWAIN_AUTO_IMPORT_ERROR_DIR = 82;
	public final static int KEY_TWAIN_WAIT_FOR_CLOSE = 83;
	public final static int KEY_TWAIN_PREFER_MEMXFER = 84;
	public final static int KEY_TWAIN_SHOW_LAUNCH_DIALOG = 85;
	public final static int KEY_TWAIN_SHOW_IMPORT_DIALOG = 86;
	public final static int KEY_TWAIN_DEFAULT_TYPE = 87;
	public final static int KEY_TWAIN_DEFAULT_ORIENTATION = 88;
	/**
	 * Reserves a block of keys from 1000 to 1180 (1000 + 180) for per-source entries, above every
	 * other key in the class, whose highest is 906, so the block cannot collide with them.
	 */
	public final static int KEY_TWAIN_SOURCE_SETTING_FIRST = 1000;
	public final static int KEY_TWAIN_SOURCE_SETTING_LAST = KEY_TWAIN_SOURCE_SETTING_FIRST + 180;

	public final static int KEY_PROMODEL_COMPANY = 90;
	public final static int KEY_PROMODEL_FIRST_NAME = 91;
	public final static int KEY_PROMODEL_LAST_NAME = 92;
	public final static int KEY_PROMODEL_ADDRESS1 = 93;
	public final static int KEY_PROMODEL_ADDRESS2 = 94;
	public final static int KEY_PROMODEL_POSTCODE = 95;
	public final static int KEY_PROMODEL_CITY = 96;
	public final static int KEY_PROMODEL_COUNTRY = 97;
	public final static int KEY_PROMODEL_STATE = 98;
	public final static int KEY_PROMODEL_EMAIL = 99;
	public final static int KEY_PROMODEL_TELE = 100;
	public final static int KEY_PROMODEL_FAX = 101;
	public final static int KEY_PROMODEL_REFERENCE = 102;
	public final static int KEY_PROMODEL_NOTES1 = 103;
	public final static int KEY_PROMODEL_NOTES2 = 104;
	public final static int KEY_PROMODEL_TITLE = 105;
	public final static int KEY_PROMODEL_USE_SAME_ADDRESS = 106;
	public final static int KEY_PROMODEL_PAYMENT_MODE = 107;
	public final static int KEY_PROMODEL_BILLING_ADDRESS1 = 120;
	public final static int KEY_PROMODEL_BILLING_ADDRESS2 = 121;
	public final static int KEY_PROMODEL_BILLING_POSTCODE = 122;
	public final static int KEY_PROMODEL_BILLING_CITY = 123;
	public final static int KEY_PROMODEL_BILLING_STATE = 124;
	public final static int KEY_PROMODEL_BILLING_COUNTRY = 125;
	public final static int KEY_PROMODEL_BILLING_REFERENCE = 126;
	public final static int KEY_PROMODEL_DEALER_COMPANY = 130;
	public final static int KEY_PROMODEL_DEALER_ADDRESS1 = 131;
	public final static int KEY_PROMODEL_DEALER_ADDRESS2 = 132;
	public final static int KEY_PROMODEL_DEALER_POSTCODE = 133;
	public final static int KEY_PROMODEL_DEALER_CITY = 134;
	public final static int KEY_PROMODEL_DEALER_STATE = 135;
	public final static int KEY_PROMODEL_DEALER_COUNTRY = 136;
	public final static int KEY_PROMODEL_DEALER_REFERENCE = 137;
	public final static int KEY_PROMODEL_DEALER_CONTACT_PERSON = 138;

	public final static int KEY_PRINT_EDITOR_EXPORT_FOLDER = 150;
	public final static int KEY_PRINT_EDITOR_EXPORT_FILE = 151;
	public final static int KEY_PRINT_EDITOR_EXPORT_TYPE = 152;
	public final static int KEY_PRINT_EDITOR_EXPORT_FORMAT = 153;

	public final static int KEY_USER_SETTING_PATIENT_SEARCH = 200;

	public final static int KEY_CDR_DEVICE = 210;
	public final static int KEY_CDR_ENABLE_LOG = 211;

	// 2D 
	public final static int KEY_X_2D_ANONYMIZE_DICOM_FILE = 300;
	public final static int KEY_X_2D_ALLOW_CANCEL = 301;
	public final static int KEY_X_2D_IMPORT_DICOMDIR_FOLDER = 302;
	public final static int KEY_X_2D_EXPORT_DICOMDIR_FOLDER = 303;
	public final static int KEY_X_2D_REGENERATE_DICOM_HEADERS = 304;
	public final static int KEY_X_2D_EXPORT_BURN_TO_CD = 305;
	public final static int KEY_X_2D_EXPORT_TO_ISO = 306;
	public final static int KEY_X_2D_DEFAULT_EXPORT_FOLDER = 307;
	public final static int KEY_X_2D_PROSCANNER_ENABLED = 308;

	// DICOM export 
	public final static int KEY_X_DCM_CROP_EMPTY_SPACE = 310;
	public final static int KEY_X_DCM_SHOW_ADVANCED = 311;
	public final static int KEY_X_DCM_SEND_AXIAL = 312;
	public final static int KEY_X_DCM_SEND_CORONAL = 313;
	public final static int KEY_X_DCM_SEND_SAGITTAL = 314;
	public final static int KEY_X_DCM_SEND_AXIAL_START = 320;
	public final static int KEY_X_DCM_SEND_AXIAL_STOP = 321;
	public final static int KEY_X_DCM_SEND_AXIAL_DISTANCE = 322;
	public final static int KEY_X_DCM_SEND_AXIAL_THICKNESS = 323;
	public final static int KEY_X_DCM_SEND_CORONAL_START = 330;
	public final static int KEY_X_DCM_SEND_CORONAL_STOP = 331;
	public final static int KEY_X_DCM_SEND_CORONAL_DISTANCE = 332;
	public final static int KEY_X_DCM_SEND_CORONAL_THICKNESS = 333;
	public final static int KEY_X_DCM_SEND_SAGITTAL_START = 340;
	public final static int KEY_X_DCM_SEND_SAGITTAL_STOP = 341;
	public final static int KEY_X_DCM_SEND_SAGITTAL_DISTANCE = 342;
	public final static int KEY_X_DCM_SEND_SAGITTAL_THICKNESS = 343;

	// DICOM phone specific
	public final static int KEY_X_DCM_PHONE_HOSTNAME = 400;
	public final static int KEY_X_DCM_PHONE_PORT = 401;
	public final static int KEY_X_DCM_PHONE_AETITLE = 402;
	public final static int KEY_X_SHOW_SEND_TO_PHONE = 403;
	public final static int KEY_X_DCM_SEND_AS_ONE = 404;
	public final static int KEY_X_DCM_SCHEDULED_AE_TITLE = 405;
	public final static int KEY_X_SHOW_DDX_CLOUD = 406;// stored the DDXCloud on toolbar
	public final static int KEY_X_SHOW_PM_CLOUD = 407;// stored the PM Cloud on toolbar

	public final static int KEY_X_SHOW_QUICK_LAUNCH_CODIAGNOSTIX = 410;// stored the Codiagnostix on toolbar
	public final static int KEY_X_SHOW_QUICK_LAUNCH_DOLPHIN = 411;// stored the Dolphin on toolbar
	public final static int KEY_X_SHOW_QUICK_LAUNCH_NLITEN = 412;// stored the NLITEN on toolbar
	public final static int KEY_X_SHOW_QUICK_LAUNCH_NOBEL = 413;// stored the NOBEL on toolbar
	public final static int KEY_X_SHOW_QUICK_LAUNCH_SIMPLANT = 414;// stored the SIMPLANT on toolbar
	public final static int KEY_X_SHOW_QUICK_LAUNCH_SIMPLANTOETO = 415;// stored the KEY_X_SHOW_QUICK_LAUNCH_SIMPLANTOETO on toolbar
	public final static int KEY_X_SHOW_QUICK_LAUNCH_3DDIAGNOSTIX = 416;// stored the KEY_X_SHOW_QUICK_LAUNCH_3DDIAGNOSTIX on toolbar
	public final static int KEY_X_SHOW_QUICK_LAUNCH_MAESTRO = 417;// stored the KEY_X_SHOW_QUICK_LAUNCH_MAESTRO on toolbar
	public final static int KEY_X_SHOW_QUICK_LAUNCH_EGS = 418;// stored the KEY_X_SHOW_QUICK_LAUNCH_EGS on toolbar
	public final static int KEY_X_SHOW_QUICK_LAUNCH_MATERIALISE = 419;// stored the KEY_X_SHOW_QUICK_LAUNCH_MATERIALISE on toolbar

	public final static int KEY_X_SHOW_PLANCAD_LAUNCH_WITH_3M = 420;//on / off button for quick launch 

	public final static int KEY_X_3D_TMJ_CENTER_LOCATION = 500;//last used screen position for center
	public final static int KEY_X_3D_TMJ_LEFT_LOCATION = 501;//last used screen position for left
	public final static int KEY_X_3D_TMJ_RIGHT_LOCATION = 502;//last used screen position for right
	public final static int KEY_X_3D_TMJ_LEFT_CROSS_LOCATION = 503;//last used cross section position for left
	public final static int KEY_X_3D_TMJ_RIGHT_CROSS_LOCATION = 504;//last used cross section position for right

	public final static int SURFACE_SCAN_LOCKED = 505;
	public final static int ROTATE_AROUND_CROSS = 506;

	public final static int DEFAULT_LENGT_COLOR = 520;
	public final static int DEFAULT_VERT_LENGT_COLOR = 521;
	public final static int DEFAULT_HORTZ_LENGT_COLOR = 522;
	public final static int DEFAULT_ANGLE_COLOR = 523;
	public final static int DEFAULT_TEXT_COLOR = 524;
	public final static int DEFAULT_ARROW_COLOR = 525;
	public final static int DEFAULT_ELLIPSE_COLOR = 526;
	public final static int DEFAULT_SQUARE_COLOR = 527;
	public final static int DEFAULT_ELLIPSOID_COLOR = 528;
	public final static int DEFAULT_CUBIC_COLOR = 529;

	public final static int SNAPSHOT_COLOR = 530;
	public final static int SNAPSHOT_LARGE_IMAGE = 531;
	public final static int SNAPSHOT_SINGLE_IMAGE = 532;
	public final static int SNAPSHOT_LARGE_FONTS = 533;
	public final static int SNAPSHOT_PRINT_AS_SHOWN = 534;

	/**
	 * A port value, not a lookup key; the setting itself is stored under KEY_PLANSCAN_PORT (550),
	 * and passing 8088 to getSetting would find nothing here.
	 */
	public static final int DEFAULT_PLANSCAN_PORT = 8088;
	public final static int KEY_PLANSCAN_PORT = 550;

	public static final int KEY_A_PMBRIDGE_LOGIN_REQUIRED = 600;

	public static final int KEY_CLINIC_LAST_SELECTED_INFOTYPE = 700;

	public final static int KEY_GUIDE_ORDER_TITLE = 800;
	public final static int KEY_GUIDE_ORDER_FIRST_NAME = 801;
	public final static int KEY_GUIDE_ORDER_LAST_NAME = 802;
	public final static int KEY_GUIDE_ORDER_ADDRESS1 = 803;
	public final static int KEY_GUIDE_ORDER_ADDRESS2 = 804;
	public final static int KEY_GUIDE_ORDER_POSTCODE = 805;
	public final static int KEY_GUIDE_ORDER_CITY = 806;
	public final static int KEY_GUIDE_ORDER_COUNTRY = 807;
	public final static int KEY_GUIDE_ORDER_STATE = 808;
	public final static int KEY_GUIDE_ORDER_EMAIL = 809;
	public final static int KEY_GUIDE_ORDER_TELE = 810;
	public final static int KEY_GUIDE_ORDER_BTTC = 811;// billing to the same customer

	public static final int KEY_PARTITION_TEMPLATE = 900;
	public static final int KEY_PARTITION_MOVE_TEMPLATE = 901;
	public static final int KEY_PARTITION_HZOOM = 902;
	public static final int KEY_PARTITION_VZOOM = 903;
	public static final int KEY_PARTITION_HOVERLAP = 904;
	public static final int KEY_PARTITION_VOVERLAP = 905;
	public static final int KEY_PARTITION_CTRLPTS = 906;

	// user default settings
	public final static String DEFAULT_CDR_DEVICE = "AUTOMATIC";

	public final static String DEFAULT_CAMCOMM_PORT = "COM1";

	/**
	 * Like the other DEFAULT_ and MIN_/MAX_ constants in this group, this is a plain value rather
	 * than a key, and getSetting must not be given it.
	 */
	public final static int DEFAULT_CBCT_SERVER_PORT = 5000;

	/**
	 * Named bounds for a voxel size, 160 and 400; nothing in this class checks stored values
	 * against them.
	 */
	public final static int MIN_VOXELSIZE = 160;
	public final static int MAX_VOXELSIZE = 400;
	public final static int DEFAULT_PMBRIDGE_PORT = 1501;

	public static final int DEFAULT_PRINT_SCALE = 100;

	/**
	 * Two distinct orientation codes, 1 and 2; this class stores and returns whatever int is saved
	 * and does not map these values itself.
	 */
	public static final int OR_PORTRAIT = 1;
	public static final int OR_LANDSCAPE = 2;

	public final static int MAX_3D_BINNING = 3;

	/**
	 * Static, so one list serves the whole process; it is null until the constructor or addSetting
	 * sets it, and every accessor treats null as an empty list.
	 */
	private static LinkedList<LocalSetting> m_Settings;

	/**
	 * Assigns the shared static list rather than a per-instance copy, so a second construction
	 * replaces the settings seen by all earlier instances and static callers.
	 */
	public CLocalSettings(LinkedList<LocalSetting> settings) {
		super();
		m_Settings = settings;
	}


	/**
	 * Linear scan that returns the first entry with the given key, so lookups cost time in
	 * proportion to the list length. When the list has not been set, or no entry matches, it
	 * returns null.
	 */
	public static LocalSetting getSetting(int key) {
		if (m_Settings != null) {
			for (LocalSetting setting : m_Settings) {
				if (setting.getSKey() == key) {
					return setting;
				}
			}
		}
		return null;
	}

	/**
	 * Removes the first entry with the same key, then appends the new one, so the replaced setting
	 * moves to the end of the list. With keys 5, 7 and 9 stored, replacing 7 leaves 5, 9 and the
	 * new 7. A null argument throws at getSKey. Only one old entry is removed, so lookups stay
	 * consistent only while each key is stored once.
	 */
	public static void replaceSetting(LocalSetting setting) {
		LocalSetting existing = getSetting(setting.getSKey());
		if (existing != null) {
			m_Settings.remove(existing);
		}
		addSetting(setting);
	}
	
	/**
	 * Creates the list on first use, so settings can be added before any instance is built. It
	 * appends without checking for the key, so calling it twice with the same key keeps both
	 * entries and getSetting returns the older one.
	 */
	public static void addSetting(LocalSetting setting) {
		if (m_Settings == null) {
			m_Settings = new LinkedList<LocalSetting>();
		}

			m_Settings.add(setting);

	}

	/**
	 * Returns null when the key has no entry, because the default passed on is null.
	 */
	public static String getStringVal(int key) {
		return getStringVal(key, null);
	}

	/**
	 * The caller's default is returned only when no entry exists; a stored entry's value is
	 * returned as it is, even when that value is itself null.
	 */
	public static String getStringVal(int key, String defaultValue) {
		LocalSetting setting = getSetting(key);
		String val = defaultValue;
		if (setting != null) {
			val = setting.getStringValue();
		}
		return val;
	}
	
	/**
	 * A stored entry always wins. Only when there is none does the flag decide the result: true
	 * asks RxSettings for the default for this key, and false gives null.
	 */
	public static String getStringVal(int key, boolean getGlobalDefault) {
		LocalSetting setting = getSetting(key);
		if (setting != null) {
			return setting.getStringValue();
		}
		String val = null;
		if (getGlobalDefault) {
			// use the default value here, or null
			val = RxSettings.getLocalSettingDefaultS(key);
		}
		return val;
	}

	/**
	 * Formats the stored int as decimal text, so a stored 42 gives "42". Unlike getIntVal(int), it
	 * does not consult RxSettings and returns null when the key has no entry.
	 */
	public String getIntValAsString(int key) {
		String val = null;
		LocalSetting setting = getSetting(key);
		if (setting != null) {
			int ival = setting.getIntValue();
			val = Integer.toString(ival);			
		}
		return val;
	}

	/**
	 * Fetches the RxSettings default first, even when an entry exists, then overwrites it with the
	 * stored int. So the default is only the result when the key is missing.
	 */
	public static int getIntVal(int key) {
		int val = RxSettings.getLocalSettingDefaultI(key);
		LocalSetting setting = getSetting(key);
		if (setting != null) {
			val = setting.getIntValue();
		}
		return val;
	}

	/**
	 * Same lookup as getIntVal(int), but the fallback comes from the caller, so RxSettings is
	 * never asked.
	 */
	public static int getIntVal(int key, int defaultValue) {
		int val = defaultValue;
		LocalSetting setting = getSetting(key);
		if (setting != null) {
			val = setting.getIntValue();
		}
		return val;
	}

	/**
	 * Returns the stored entry's double value, or the caller's default when the key has no entry;
	 * it reads the shared static list despite being an instance method.
	 */
	public double getDoubleValue(int key, double defaultValue) {
		double value = defaultValue;
		LocalSetting setting = getSetting(key);
		if (setting != null) {
			value = setting.getDoubleValue();
		}
		return value;
	}

	/**
	 * Uses the stored AE title when one exists. Otherwise it builds one from a fixed 8-character
	 * prefix followed by the workstation id; for example, id 7 gives a 9-character title, which is
	 * kept whole.
	 */
	public String getDefaultClientAeTitle(int wsID) {
		String aeTitle = getStringVal(CLocalSettings.KEY_X_DCM_CLIENT_AE_TITLE);
		if (aeTitle == null) {
			aeTitle = "ROMEXIS_" + wsID;
			// Only a built title longer than 16 characters is cut, and it is cut to its first 15
			// characters. For example, a 9-digit id makes 17 characters, which become 15, while
			// exactly 16 characters are kept.
			if (aeTitle.length() > 16)
				aeTitle = aeTitle.substring(0, 15);
		}
		return aeTitle;
	}

	/**
	 * With no list yet this returns null, the same result a missing key gives through
	 * getStringVal.
	 */
	public static String getDefaultStationName() {		
		if(m_Settings == null ) {
			return null;
		}
		String val = getStringVal(CLocalSettings.KEY_X_DCM_STATION_NAME);
		return val;
	}

	/**
	 * Same pattern as the station name: null when there is no list or no entry, otherwise the
	 * stored string.
	 */
	public static String getDefaultInstitutionName() {
		if(m_Settings == null ) {
			return null;
		}
		String val = getStringVal(CLocalSettings.KEY_X_DCM_INSTITUTION_NAME);
		return val;
	}

	/**
	 * Same pattern again, for the department name key.
	 */
	public static String getDefaultDepartmentName() {
		if(m_Settings == null ) {
			return null;
		}
		String val = getStringVal(CLocalSettings.KEY_X_DCM_DEPARTMENT_NAME);
		return val;
	}

	/**
	 * An instance method that still reads the shared static list; it returns the stored string for
	 * the default export folder key, or null.
	 */
	public String getDefaultExportFolderId() {
		if(m_Settings == null ) {
			return null;
		}
		String val = getStringVal(CLocalSettings.KEY_X_2D_DEFAULT_EXPORT_FOLDER);
		return val;
	}

}
