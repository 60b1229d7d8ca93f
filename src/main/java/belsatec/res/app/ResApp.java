/*
 * Holds the user-interface resources of the application: image file names for toolbar, logo and
 * quick-launch icons as compile-time constants, and localized tooltip, menu, tab and message texts
 * as static fields that reload() fills from a resource bundle. The static initializer runs
 * reload() when the class is first initialized, so every text field has been assigned by the time
 * other classes read it. A later call to reload() fetches the bundle again and overwrites all of
 * those fields. Icon names become ImageIcon objects through loadIcon, which resolves them as
 * class-path resources next to this class.
 */
package belsatec.res.app;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

/**
 * Everything here is static and the constructor is private, so the class is only a namespace of
 * constants, text fields and two static methods. The text fields come from the inherited
 * getResBundle and getResString helpers.
 */
public class ResApp extends RxRes {

	// Toolbar icons
	public static final String ICON_TB_LOGIN = "tb_login.png";
	/**
	 * The toolbar names come in three parallel sets: a plain file, an "_s" file and a "_d" file,
	 * with the suffix placed before ".png". Every base constant in this group and the CC group
	 * below has a matching _S and _D constant. Adding a toolbar entry therefore means adding three
	 * constants and three image files.
	 */
	public static final String ICON_TB_LOGOUT = "tb_logout.png";
	public static final String ICON_TB_OPTIONS = "tb_options.png";
	public static final String ICON_TB_PATIENTS = "tb_patients.png";
	public static final String ICON_TB_FILES = "tb_files.png";
	public static final String ICON_TB_APP_BOOK = "tb_app_book.png";
	public static final String ICON_TB_CLINIC = "tb_clinic.png";
	public static final String ICON_TB_XRAY = "tb_xray.png";
	public static final String ICON_TB_IMG2D = "tb_img2d.png";
	public static final String ICON_TB_IMG3D = "tb_img3d.png";
	public static final String ICON_TB_RADIOLOGY = "tb_radiology.png";
	public static final String ICON_TB_RECORD = "tb_record.png";
	public static final String ICON_TB_IMPLANT = "tb_implant.png";
	public static final String ICON_TB_EDU = "tb_edu.png";
	public static final String ICON_TB_SCHEDULING = "tb_scheduling.png";
	public static final String ICON_TB_CADCAM = "tb_cadcam.png";

	/**
	 * In this group the constant names and the file names differ. For example, CC_OVERVIEW maps to
	 * "tb_clinic_layout.png" and CC_UNIT maps to "tb_unit.png", so search by the constant, not by
	 * the file stem.
	 */
	public static final String ICON_TB_CC_OVERVIEW = "tb_clinic_layout.png";
	public static final String ICON_TB_CC_UNIT = "tb_unit.png";
	public static final String ICON_TB_CC_LOG = "tb_log.png";
	public static final String ICON_TB_CC_SUMMARY = "tb_summary.png";
	public static final String ICON_TB_CC_INFO = "tb_info.png";

	/**
	 * These mirror the base set one for one. For example, ICON_TB_LOGIN "tb_login.png" pairs with
	 * "tb_login_s.png" here and "tb_login_d.png" below, and CC_OVERVIEW keeps the "clinic_layout"
	 * stem in both variants.
	 */
	public static final String ICON_TB_LOGIN_S = "tb_login_s.png";
	public static final String ICON_TB_LOGOUT_S = "tb_logout_s.png";
	public static final String ICON_TB_OPTIONS_S = "tb_options_s.png";
	public static final String ICON_TB_PATIENTS_S = "tb_patients_s.png";
	public static final String ICON_TB_FILES_S = "tb_files_s.png";
	public static final String ICON_TB_APP_BOOK_S = "tb_app_book_s.png";
	public static final String ICON_TB_CLINIC_S = "tb_clinic_s.png";
	public static final String ICON_TB_XRAY_S = "tb_xray_s.png";
	public static final String ICON_TB_IMG2D_S = "tb_img2d_s.png";
	public static final String ICON_TB_IMG3D_S = "tb_img3d_s.png";
	public static final String ICON_TB_RADIOLOGY_S = "tb_radiology_s.png";
	public static final String ICON_TB_RECORD_S = "tb_record_s.png";
	public static final String ICON_TB_IMPLANT_S = "tb_implant_s.png";
	public static final String ICON_TB_EDU_S = "tb_edu_s.png";
	public static final String ICON_TB_SCHEDULING_S = "tb_scheduling_s.png";
	public static final String ICON_TB_CADCAM_S = "tb_cadcam_s.png";

	public static final String ICON_TB_CC_OVERVIEW_S = "tb_clinic_layout_s.png";
	public static final String ICON_TB_CC_UNIT_S = "tb_unit_s.png";
	public static final String ICON_TB_CC_LOG_S = "tb_log_s.png";
	public static final String ICON_TB_CC_SUMMARY_S = "tb_summary_s.png";
	public static final String ICON_TB_CC_INFO_S = "tb_info_s.png";

	/**
	 * The last suffix set. Each entry is the base file name with "_d" inserted before the
	 * extension, and these pair with the same keys as the plain and _S constants.
	 */
	public static final String ICON_TB_LOGIN_D = "tb_login_d.png";
	public static final String ICON_TB_LOGOUT_D = "tb_logout_d.png";
	public static final String ICON_TB_OPTIONS_D = "tb_options_d.png";
	public static final String ICON_TB_PATIENTS_D = "tb_patients_d.png";
	public static final String ICON_TB_FILES_D = "tb_files_d.png";
	public static final String ICON_TB_APP_BOOK_D = "tb_app_book_d.png";
	public static final String ICON_TB_CLINIC_D = "tb_clinic_d.png";
	public static final String ICON_TB_XRAY_D = "tb_xray_d.png";
	public static final String ICON_TB_IMG2D_D = "tb_img2d_d.png";
	public static final String ICON_TB_IMG3D_D = "tb_img3d_d.png";
	public static final String ICON_TB_RADIOLOGY_D = "tb_radiology_d.png";
	public static final String ICON_TB_RECORD_D = "tb_record_d.png";
	public static final String ICON_TB_IMPLANT_D = "tb_implant_d.png";
	public static final String ICON_TB_EDU_D = "tb_edu_d.png";
	public static final String ICON_TB_SCHEDULING_D = "tb_scheduling_d.png";
	public static final String ICON_TB_CADCAM_D = "tb_cadcam_d.png";

	public static final String ICON_TB_CC_OVERVIEW_D = "tb_clinic_layout_d.png";
	public static final String ICON_TB_CC_UNIT_D = "tb_unit_d.png";
	public static final String ICON_TB_CC_LOG_D = "tb_log_d.png";
	public static final String ICON_TB_CC_SUMMARY_D = "tb_summary_d.png";
	public static final String ICON_TB_CC_INFO_D = "tb_info_d.png";

	// Logo and Splash
	public static final String ICON_ROME = "i_rome.gif";
	/**
	 * Unlike the toolbar icons, one of these logo names is a GIF rather than a PNG. loadIcon
	 * passes the extension through unchanged, so the file on the class path must match exactly.
	 */
	public static final String ICON_ROMEXIS = "i_romexis2.png";
	public static final String ICON_CLINIC_CARE = "i_ClinicCare.png";

	// Quick Launcher
	public static final String ICON_QUICK_LAUNCH_NOBEL = "i_quick_launch_nobel.png";
	/**
	 * Only part of the quick-launch set has "_h" and "_s" variants. The last four constants in
	 * this group have just a base image, so code that builds a variant name from a base name would
	 * find no file for those.
	 */
	public static final String ICON_QUICK_LAUNCH_NOBEL_H = "i_quick_launch_nobel_h.png";
	public static final String ICON_QUICK_LAUNCH_NOBEL_S = "i_quick_launch_nobel_s.png";
	public static final String ICON_QUICK_LAUNCH_DOLPHIN = "i_quick_launch_dolphin.png";
	public static final String ICON_QUICK_LAUNCH_DOLPHIN_H = "i_quick_launch_dolphin_h.png";
	public static final String ICON_QUICK_LAUNCH_DOLPHIN_S = "i_quick_launch_dolphin_s.png";
	public static final String ICON_QUICK_LAUNCH_NLITEN = "i_quick_launch_nliten.png";
	public static final String ICON_QUICK_LAUNCH_NLITEN_H = "i_quick_launch_nliten_h.png";
	public static final String ICON_QUICK_LAUNCH_NLITEN_S = "i_quick_launch_nliten_s.png";
	public static final String ICON_QUICK_LAUNCH_SIMPLANT = "i_quick_launch_simplant.png";
	public static final String ICON_QUICK_LAUNCH_SIMPLANT_H = "i_quick_launch_simplant_h.png";
	public static final String ICON_QUICK_LAUNCH_SIMPLANT_S = "i_quick_launch_simplant_s.png";
	public static final String ICON_QUICK_LAUNCH_CODIAGNOSTIX = "i_quick_launch_codiagnostix.png";
	public static final String ICON_QUICK_LAUNCH_CODIAGNOSTIX_H = "i_quick_launch_codiagnostix_h.png";
	public static final String ICON_QUICK_LAUNCH_CODIAGNOSTIX_S = "i_quick_launch_codiagnostix_s.png";
	public static final String ICON_QUICK_LAUNCH_3DDIAGNOSTIX = "i_quick_launch_3ddiagnostix.png";
	public static final String ICON_QUICK_LAUNCH_SIMPLANTOETO = "i_quick_launch_simplantoeto.png";
	public static final String ICON_QUICK_LAUNCH_MAESTRO = "i_quick_launch_maestro.png";
	public static final String ICON_QUICK_LAUNCH_EGS = "i_quick_launch_egs.png";

	// ToolTips 
	public static String TIP_LOGIN;
	/**
	 * Non-final so that reload() can reassign them. They stay null until class initialization runs
	 * reload(). Reading one of the static final icon constants does not trigger that
	 * initialization, because constant variables are inlined at compile time.
	 */
	public static String TIP_LOGOUT;
	public static String TIP_ADMIN;
	public static String TIP_PATIENTS;
	public static String TIP_FILES;
	public static String TIP_APP_BOOK;
	public static String TIP_CLINIC;
	public static String TIP_RECORD;
	public static String TIP_XRAY;
	public static String TIP_IMG3D;
	public static String TIP_IMPLANT;
	public static String TIP_EDU;
	public static String TIP_RADIOLOGY;
	public static String TIP_CADCAM;
	public static String TIP_FLOORPLAN;
	public static String TIP_DEV_MONITORING;
	public static String TIP_ERGO_GRAPH;
	public static String TIP_LOG;
	public static String TIP_DEV_SUMMARY;
	public static String TIP_INSTRUCTIONS;

	/**
	 * These three use a TT_ prefix rather than TIP_, but reload() handles them the same way: each
	 * field reads the bundle key spelled exactly like its own name.
	 */
	public static String TT_RECOVER_VOL;
	public static String TT_SELECT_PATIENT_FOR_RECOVERY;
	public static String TT_SELECT_IMG_IN_2DMODULE;

	// Menu labels
	public static String L_FILE_MENU;
	/**
	 * Each text field pairs with a bundle key of the same spelling, assigned in reload(). A new
	 * string needs a field declaration, a matching getResString line and the key in the bundle's
	 * properties files.
	 */
	public static String L_EXIT_MENU;
	
	/**
	 * Declared beside the menu labels, though the names suggest exit-dialog text rather than menu
	 * items. They load from keys with identical names like every other field.
	 */
	public static String L_EXIT_TEXT;
	public static String L_EXIT_TITLE;

	public static String L_IMPORT_DICOM;
	public static String L_IMPORT_DICOMDIR;

	public static String L_MENU_CAPTURE;
	public static String L_RECOVER_VOL;
	public static String L_PARTIAL_RECONSTRUCTION;
	public static String L_RERECONSTRUCTION;

	/**
	 * A TIP_ group declared among the menu labels. Placement in the file has no effect on loading,
	 * since reload() assigns fields by key, not by position.
	 */
	public static String TIP_SELECT_3D_MODULE;
	public static String TIP_SELECT_IMAGING_MODULE;
	public static String TIP_RECOVER_SMARTPAN;
	public static String L_IMPORT_VOLUME;
	public static String L_RECOVER_SMARTPAN;
	public static String L_MENU_EMAIL;
	public static String L_ABOUT;

	public static String L_FETCH_DATASET_FROM_RECO;

	public static String L_SAVE_AS_DEFAULT_ENHANCEMENTS;
	public static String L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE;
	public static String L_LOAD_PROFACE_CALIBRATION_MODELS;
	public static String L_SAVE_PROFACE_CALIBRATION;

	// Error messages
	public static String MSG_3D_MODULE_NOT_INITIALIZED;
	/**
	 * Declared under the error-messages heading. T_CANNOT_SAVE_AUTO_ENHANCEMENTS in this group
	 * follows the T_ prefix used for titles elsewhere, yet it is loaded the same way.
	 */
	public static String MSG_2D_MODULE_NOT_INITIALIZED;
	public static String MSG_FAILED_TO_RECOVER_VOLUME;
	public static String MSG_FAILED_TO_IMPORT_RAW_VOLUME;
	public static String MSG_FAILED_TO_SEND_EMAIL;
	public static String T_CANNOT_SAVE_AUTO_ENHANCEMENTS;

	// user rights
	public static String MSG_USER_HAS_NO_RIGHTS;

	/**
	 * Placed after the user-rights field without a heading of their own. reload() assigns them in
	 * this same order, directly after MSG_USER_HAS_NO_RIGHTS.
	 */
	public static String MSG_OPEN_IMAGE_FIRST;
	public static String MSG_OPEN_ONLY_ONE_IMAGE;
	public static String MSG_ONLY_PAN_CEPH_INTRA;
	public static String MSG_BITDEPTHS_DONT_MATCH;
	public static String L_DEFAULT_BIT_DEPTH;

	/**
	 * One message per kind of image whose auto-enhancement defaults can be saved, plus a shared
	 * failure text. Each is an independent bundle key, so wording can differ per kind.
	 */
	public static String MSG_SAVED_AS_CEPH_AUTO_ENH;
	public static String MSG_SAVED_AS_INTRA_AUTO_ENH;
	public static String MSG_SAVED_AS_PROSCAN_AUTO_ENH;
	public static String MSG_SAVED_AS_TWAIN_AUTO_ENH;
	public static String MSG_SAVED_AS_PAN_BW_AUTO_ENH;
	public static String MSG_SAVED_AS_PAN_AUTO_ENH;
	public static String MSG_FAILED_TO_SAVE_AUTO_ENH;

	// Tab names
	public static String T_PATIENTS;
	/**
	 * This group largely parallels the TIP_ tooltips: most TIP_ fields have a T_ partner such as
	 * TIP_FILES with T_FILES. The sets are not identical, because T_IMG2D has no tooltip and
	 * TIP_IMPLANT has no tab name.
	 */
	public static String T_FILES;
	public static String T_BOOK;
	public static String T_RECORD;
	public static String T_XRAY;
	public static String T_IMG2D;
	public static String T_IMG3D;
	public static String T_CLINIC;
	public static String T_EDU;
	public static String T_LOGIN;
	public static String T_LOGOUT;
	public static String T_ADMIN;
	public static String T_CADCAM;
	public static String T_FLOORPLAN;
	public static String T_DEV_MONITORING;
	public static String T_ERGO_GRAPH;
	public static String T_LOG;
	public static String T_DEV_SUMMARY;
	public static String T_INSTRUCTIONS;

	public static String L_CLOSE_PATIENT;
	public static String TIP_CLOSE_PATIENT;
	public static String TIP_CLOSE_PATIENT_OPEN;
	/**
	 * Two separate keys rather than one formatted string. This lets surrounding text sit before
	 * and after a value inserted at the call site.
	 */
	public static String L_PATIENT_CUR_OPENED_BY1;
	public static String L_PATIENT_CUR_OPENED_BY2;

	/**
	 * Fallback labels kept as ordinary bundle texts, so they are localized like the rest.
	 */
	public static String L_UNKNOWN_USER;
	public static String L_UNKNOWN_WS;

	public static String MSG_STARTING_UP;
	public static String MSG_MODULE_BUSY;
	public static String T_CANT_CHANGE_MODULE;

	/**
	 * The E_ prefix marks error texts, but in this class it only affects naming. Loading is
	 * identical to the MSG_ fields.
	 */
	public static String E_MSG_LICENSE_READ_FAILED;

	public static String MSG_NO_FREE_LICENSES;
	public static String T_CANT_GET_LICENSE;

	public static String MSG_SPLASH_INIT_UI;
	public static String MSG_SPLASH_INIT_MODULES;
	public static String T_ERROR_CONNECTING_TO_SERVER;

	public static String T_LOGGING_IN;
	public static String T_UNABLE_LOGOUT;

	public static String T_MULTIPLE_CLIENTS;
	public static String T_LOW_MEMORY;

	public static String T_IMPORT;
	public static String L_IMPORT_CADCAM_CASES;
	public static String T_CHOOSE_EXPORT_FOLDER;

	/**
	 * The suffix is part of both the field name and the bundle key, so the key in the properties
	 * files must carry it too.
	 */
	public static String L_TRAY_EXIT_CE;
	public static String L_TRAY_OPEN_CE;

	public static String L_DONT_WARN_AGAIN;
	public static String L_TRY_TO_RECONNECT;
	public static String L_LICENSED_TO;
	public static String L_INITIALIZING;

	/**
	 * These sit apart from their T_ titles declared above, such as T_MULTIPLE_CLIENTS with
	 * MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS and T_LOW_MEMORY with MSG_LOW_MEMORY. Each title and body
	 * pair is still two separate keys.
	 */
	public static String MSG_MAX_NUM_USERS_REACHED;
	public static String MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS;
	public static String MSG_WAIT;
	public static String MSG_SPLASH_CONNECTING_TO_SERVER;
	public static String MSG_LOW_MEMORY;

	public static String E_MSG_SESSION_TIMED_OUT_BY_SERVER;
	public static String E_MSG_REESTABLISH_CONNECTION;
	public static String E_MSG_UNABLE_RECONNECT;
	public static String E_MSG_SERVER_CONNECTION_LOST;
	public static String E_MSG_INIT_SESSION;
	public static String MSG_CANT_LOGOUT;
	public static String E_MSG_MODULE_INIT_FAILED;

	public static String E_MSG_OPEN_DICOM_FILE;
	public static String MSG_CONTINUE_IMPORT;

	/**
	 * Package-private bundle base name. It equals both the literal passed to getResBundle in
	 * reload() and the class's own fully qualified name.
	 */
	static final String MESSAGE_FILE = "belsatec.res.app.ResApp";

	static {
		// Runs once, on first active use of the class. Because the text fields are populated here,
		// code can read ResApp.TIP_LOGIN without calling reload() itself.
		reload();
	}

	/**
	 * Prevents instantiation. All state is static, and an instance would share the same fields.
	 */
	private ResApp() {
	}

	/**
	 * Loads all the properties from file
	 */
	@SuppressWarnings("nls")
	public static void reload() {
		// The bundle is fetched once per reload and reused for every key below. Fetching it again
		// on each call is what lets a changed default locale or updated bundle take effect. The
		// @SuppressWarnings("nls") above silences non-externalized-string warnings for the many
		// key literals in this method.
		final ResourceBundle rb = getResBundle("belsatec.res.app.ResApp");

		// Each assignment reads the key spelled exactly like the field it fills, for example
		// "TIP_LOGIN" into TIP_LOGIN. A typo in a key affects only that one field, and the
		// assignments are independent of one another. Strings that callers copied from these
		// fields before a reload keep their old text, while code that reads the field again sees
		// the new value.
		TIP_LOGIN = getResString(rb, "TIP_LOGIN");
		TIP_LOGOUT = getResString(rb, "TIP_LOGOUT");
		TIP_ADMIN = getResString(rb, "TIP_ADMIN");
		TIP_PATIENTS = getResString(rb, "TIP_PATIENTS");
		TIP_FILES = getResString(rb, "TIP_FILES");
		TIP_APP_BOOK = getResString(rb, "TIP_APP_BOOK");
		TIP_CLINIC = getResString(rb, "TIP_CLINIC");
		TIP_RECORD = getResString(rb, "TIP_RECORD");
		TIP_XRAY = getResString(rb, "TIP_XRAY");
		TIP_IMG3D = getResString(rb, "TIP_IMG3D");
		TIP_IMPLANT = getResString(rb, "TIP_IMPLANT");
		TIP_EDU = getResString(rb, "TIP_EDU");
		TIP_RADIOLOGY = getResString(rb, "TIP_RADIOLOGY");
		TIP_CADCAM = getResString(rb, "TIP_CADCAM");
		TIP_FLOORPLAN = getResString(rb, "TIP_FLOORPLAN");
		TIP_DEV_MONITORING = getResString(rb, "TIP_DEV_MONITORING");
		TIP_ERGO_GRAPH = getResString(rb, "TIP_ERGO_GRAPH");
		TIP_LOG = getResString(rb, "TIP_LOG");
		TIP_DEV_SUMMARY = getResString(rb, "TIP_DEV_SUMMARY");
		TIP_INSTRUCTIONS = getResString(rb, "TIP_INSTRUCTIONS");

		// The TT_ strings load right after the tooltips. This order has no effect on the result,
		// since no assignment depends on another.
		TT_RECOVER_VOL = getResString(rb, "TT_RECOVER_VOL");
		TT_SELECT_PATIENT_FOR_RECOVERY = getResString(rb, "TT_SELECT_PATIENT_FOR_RECOVERY");
		TT_SELECT_IMG_IN_2DMODULE = getResString(rb, "TT_SELECT_IMG_IN_2DMODULE");

		L_FILE_MENU = getResString(rb, "L_FILE_MENU");
		L_EXIT_MENU = getResString(rb, "L_EXIT_MENU");
		
		L_EXIT_TEXT = getResString(rb, "L_EXIT_TEXT");
		L_EXIT_TITLE = getResString(rb, "L_EXIT_TITLE");

		L_IMPORT_DICOM = getResString(rb, "L_IMPORT_DICOM");
		L_IMPORT_DICOMDIR = getResString(rb, "L_IMPORT_DICOMDIR");
		L_MENU_CAPTURE = getResString(rb, "L_MENU_CAPTURE");
		L_RECOVER_VOL = getResString(rb, "L_RECOVER_VOL");
		L_PARTIAL_RECONSTRUCTION = getResString(rb, "L_PARTIAL_RECONSTRUCTION");
		L_RERECONSTRUCTION = getResString(rb, "L_RERECONSTRUCTION");

		TIP_SELECT_3D_MODULE = getResString(rb, "TIP_SELECT_3D_MODULE");
		TIP_SELECT_IMAGING_MODULE = getResString(rb, "TIP_SELECT_IMAGING_MODULE");
		TIP_RECOVER_SMARTPAN = getResString(rb, "TIP_RECOVER_SMARTPAN");
		L_IMPORT_VOLUME = getResString(rb, "L_IMPORT_VOLUME");
		L_RECOVER_SMARTPAN = getResString(rb, "L_RECOVER_SMARTPAN");
		L_MENU_EMAIL = getResString(rb, "L_MENU_EMAIL");
		L_ABOUT = getResString(rb, "L_ABOUT");

		L_FETCH_DATASET_FROM_RECO = getResString(rb, "L_FETCH_DATASET_FROM_RECO");

		L_SAVE_AS_DEFAULT_ENHANCEMENTS = getResString(rb, "L_SAVE_AS_DEFAULT_ENHANCEMENTS");
		// The only call here split over two lines, because the key is long. The field and key
		// names still match exactly.
		L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE = getResString(rb,
				"L_LOAD_PROFACE_CALIBRATION_MODELS_AND_AUTOCALIBRATE");
		L_LOAD_PROFACE_CALIBRATION_MODELS = getResString(rb, "L_LOAD_PROFACE_CALIBRATION_MODELS");
		L_SAVE_PROFACE_CALIBRATION = getResString(rb, "L_SAVE_PROFACE_CALIBRATION");

		MSG_3D_MODULE_NOT_INITIALIZED = getResString(rb, "MSG_3D_MODULE_NOT_INITIALIZED");
		MSG_2D_MODULE_NOT_INITIALIZED = getResString(rb, "MSG_2D_MODULE_NOT_INITIALIZED");
		MSG_FAILED_TO_RECOVER_VOLUME = getResString(rb, "MSG_FAILED_TO_RECOVER_VOLUME");
		MSG_FAILED_TO_IMPORT_RAW_VOLUME = getResString(rb, "MSG_FAILED_TO_IMPORT_RAW_VOLUME");
		MSG_FAILED_TO_SEND_EMAIL = getResString(rb, "MSG_FAILED_TO_SEND_EMAIL");
		T_CANNOT_SAVE_AUTO_ENHANCEMENTS = getResString(rb, "T_CANNOT_SAVE_AUTO_ENHANCEMENTS");

		// user rights
		MSG_USER_HAS_NO_RIGHTS = getResString(rb, "MSG_USER_HAS_NO_RIGHTS");

		MSG_OPEN_IMAGE_FIRST = getResString(rb, "MSG_OPEN_IMAGE_FIRST");
		MSG_OPEN_ONLY_ONE_IMAGE = getResString(rb, "MSG_OPEN_ONLY_ONE_IMAGE");
		MSG_ONLY_PAN_CEPH_INTRA = getResString(rb, "MSG_ONLY_PAN_CEPH_INTRA");
		MSG_BITDEPTHS_DONT_MATCH = getResString(rb, "MSG_BITDEPTHS_DONT_MATCH");
		L_DEFAULT_BIT_DEPTH = getResString(rb, "L_DEFAULT_BIT_DEPTH");

		MSG_SAVED_AS_CEPH_AUTO_ENH = getResString(rb, "MSG_SAVED_AS_CEPH_AUTO_ENH");
		MSG_SAVED_AS_INTRA_AUTO_ENH = getResString(rb, "MSG_SAVED_AS_INTRA_AUTO_ENH");
		MSG_SAVED_AS_PROSCAN_AUTO_ENH = getResString(rb, "MSG_SAVED_AS_PROSCAN_AUTO_ENH");
		MSG_SAVED_AS_TWAIN_AUTO_ENH = getResString(rb, "MSG_SAVED_AS_TWAIN_AUTO_ENH");
		MSG_SAVED_AS_PAN_BW_AUTO_ENH = getResString(rb, "MSG_SAVED_AS_PAN_BW_AUTO_ENH");
		MSG_SAVED_AS_PAN_AUTO_ENH = getResString(rb, "MSG_SAVED_AS_PAN_AUTO_ENH");
		MSG_FAILED_TO_SAVE_AUTO_ENH = getResString(rb, "MSG_FAILED_TO_SAVE_AUTO_ENH");

		// Tab names
		T_PATIENTS = getResString(rb, "T_PATIENTS");
		T_FILES = getResString(rb, "T_FILES");
		T_BOOK = getResString(rb, "T_BOOK");
		T_RECORD = getResString(rb, "T_RECORD");
		T_XRAY = getResString(rb, "T_XRAY");
		T_IMG2D = getResString(rb, "T_IMG2D");
		T_IMG3D = getResString(rb, "T_IMG3D");
		T_CLINIC = getResString(rb, "T_CLINIC");
		T_EDU = getResString(rb, "T_EDU");
		T_LOGIN = getResString(rb, "T_LOGIN");
		T_LOGOUT = getResString(rb, "T_LOGOUT");
		T_ADMIN = getResString(rb, "T_ADMIN");
		T_CADCAM = getResString(rb, "T_CADCAM");
		T_FLOORPLAN = getResString(rb, "T_FLOORPLAN");
		T_DEV_MONITORING = getResString(rb, "T_DEV_MONITORING");
		T_ERGO_GRAPH = getResString(rb, "T_ERGO_GRAPH");
		T_LOG = getResString(rb, "T_LOG");
		T_DEV_SUMMARY = getResString(rb, "T_DEV_SUMMARY");
		T_INSTRUCTIONS = getResString(rb, "T_INSTRUCTIONS");

		L_CLOSE_PATIENT = getResString(rb, "L_CLOSE_PATIENT");
		TIP_CLOSE_PATIENT = getResString(rb, "TIP_CLOSE_PATIENT");
		TIP_CLOSE_PATIENT_OPEN = getResString(rb, "TIP_CLOSE_PATIENT_OPEN");
		L_PATIENT_CUR_OPENED_BY1 = getResString(rb, "L_PATIENT_CUR_OPENED_BY1");
		L_PATIENT_CUR_OPENED_BY2 = getResString(rb, "L_PATIENT_CUR_OPENED_BY2");

		L_UNKNOWN_USER = getResString(rb, "L_UNKNOWN_USER");
		L_UNKNOWN_WS = getResString(rb, "L_UNKNOWN_WS");

		MSG_STARTING_UP = getResString(rb, "MSG_STARTING_UP");
		MSG_MODULE_BUSY = getResString(rb, "MSG_MODULE_BUSY");
		T_CANT_CHANGE_MODULE = getResString(rb, "T_CANT_CHANGE_MODULE");

		E_MSG_LICENSE_READ_FAILED = getResString(rb, "E_MSG_LICENSE_READ_FAILED");

		MSG_NO_FREE_LICENSES = getResString(rb, "MSG_NO_FREE_LICENSES");
		T_CANT_GET_LICENSE = getResString(rb, "T_CANT_GET_LICENSE");

		MSG_SPLASH_INIT_UI = getResString(rb, "MSG_SPLASH_INIT_UI");
		MSG_SPLASH_INIT_MODULES = getResString(rb, "MSG_SPLASH_INIT_MODULES");
		T_ERROR_CONNECTING_TO_SERVER = getResString(rb, "T_ERROR_CONNECTING_TO_SERVER");

		T_LOGGING_IN = getResString(rb, "T_LOGGING_IN");
		T_UNABLE_LOGOUT = getResString(rb, "T_UNABLE_LOGOUT");

		T_MULTIPLE_CLIENTS = getResString(rb, "T_MULTIPLE_CLIENTS");
		T_LOW_MEMORY = getResString(rb, "T_LOW_MEMORY");
		
		// The order here differs from the declaration order, with T_CHOOSE_EXPORT_FOLDER assigned
		// before L_IMPORT_CADCAM_CASES. That is harmless because each line touches only its own
		// field.
		T_IMPORT = getResString(rb, "T_IMPORT");
		T_CHOOSE_EXPORT_FOLDER = getResString(rb, "T_CHOOSE_EXPORT_FOLDER");
		L_IMPORT_CADCAM_CASES = getResString(rb, "L_IMPORT_CADCAM_CASES");

		L_TRAY_EXIT_CE = getResString(rb, "L_TRAY_EXIT_CE");
		L_TRAY_OPEN_CE = getResString(rb, "L_TRAY_OPEN_CE");

		L_DONT_WARN_AGAIN = getResString(rb, "L_DONT_WARN_AGAIN");
		L_TRY_TO_RECONNECT = getResString(rb, "L_TRY_TO_RECONNECT");

		L_LICENSED_TO = getResString(rb, "L_LICENSED_TO");

		L_INITIALIZING = getResString(rb, "L_INITIALIZING");

		MSG_MAX_NUM_USERS_REACHED = getResString(rb, "MSG_MAX_NUM_USERS_REACHED");

		MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS = getResString(rb, "MSG_MULTIPLE_CLIENT_EXIT_ROMEXIS");
		MSG_WAIT = getResString(rb, "MSG_WAIT");

		MSG_SPLASH_CONNECTING_TO_SERVER = getResString(rb, "MSG_SPLASH_CONNECTING_TO_SERVER");
		MSG_LOW_MEMORY = getResString(rb, "MSG_LOW_MEMORY");

		// The last group of assignments. After the final line returns, every text field declared
		// above has been reassigned from this call's bundle.
		E_MSG_SESSION_TIMED_OUT_BY_SERVER = getResString(rb, "E_MSG_SESSION_TIMED_OUT_BY_SERVER");
		E_MSG_REESTABLISH_CONNECTION = getResString(rb, "E_MSG_REESTABLISH_CONNECTION");
		E_MSG_UNABLE_RECONNECT = getResString(rb, "E_MSG_UNABLE_RECONNECT");
		E_MSG_SERVER_CONNECTION_LOST = getResString(rb, "E_MSG_SERVER_CONNECTION_LOST");
		E_MSG_INIT_SESSION = getResString(rb, "E_MSG_INIT_SESSION");
		MSG_CANT_LOGOUT = getResString(rb, "MSG_CANT_LOGOUT");
		E_MSG_MODULE_INIT_FAILED = getResString(rb, "E_MSG_MODULE_INIT_FAILED");
		E_MSG_OPEN_DICOM_FILE = getResString(rb, "E_MSG_OPEN_DICOM_FILE");
		MSG_CONTINUE_IMPORT = getResString(rb, "MSG_CONTINUE_IMPORT");
	}

	/**
	 * Turns a file name, normally one of the ICON_ constants, into an icon. Because the lookup
	 * goes through ResApp.class, a relative id such as "tb_login.png" resolves to
	 * "belsatec/res/app/tb_login.png" on the class path, while an id starting with "/" is taken
	 * from the class-path root.
	 */
	public static ImageIcon loadIcon(String id) {
		// Class.getResource returns null when no resource of that name exists. The URL, or the
		// null, is handed straight to ImageFactory.loadIcon, which builds the ImageIcon.
		return ImageFactory.loadIcon(ResApp.class.getResource(id));
	}
}
