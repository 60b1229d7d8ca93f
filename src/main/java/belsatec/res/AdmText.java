/*
 * Loads display strings for the administration screens from one resource bundle into public static
 * final String fields, so callers read text as AdmText.SOME_FIELD. The static initializer gets the
 * bundle once through getResBundle, inherited from RxRes, and then fills every field through
 * getResString. Each key is spelled exactly like the field it fills. The values are assigned in
 * code rather than given as constant expressions, so the first read of any field initializes the
 * class and runs all lookups in one pass. After that the values stay fixed for as long as the
 * class is loaded.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Resource class of ADM plugins
 *
 */
public class AdmText extends RxRes {

	/**
	 * These fields have no initializers, and each gets exactly one assignment in the static block
	 * below. The compiler rejects the class if a field is left unassigned or assigned twice, so a
	 * declaration added without a matching lookup fails the build rather than failing at run time.
	 * The JVM synchronizes class initialization, so any thread that reads a field after the block
	 * has finished sees every field fully assigned.
	 */
	public static final String TAB_USERS;
	public static final String TAB_GROUPS;
	public static final String DICOM;

	/**
	 * Each of these user and group labels, like every field here, is read with a key identical to
	 * its own name. An IDE rename of a field does not touch the key literal in the static block,
	 * so after a rename the lookup still asks the bundle for the old key.
	 */
	public static final String L_ADD_USER;
	public static final String L_UPDATE_USER;
	public static final String L_DELETE_USER;
	public static final String L_GROUP;
	public static final String L_GROUPS;
	public static final String L_ADD_GROUP;
	public static final String L_UPDATE_GROUP;

	/**
	 * These fields are not compile-time constants, so javac does not copy their values into the
	 * classes that use them. Those classes read the field at run time, which means a change to
	 * this class or its bundle reaches callers without recompiling them.
	 */
	public static final String L_PERMISSIONS;
	public static final String L_MEMBER_OF_GROUPS;

	public static final String L_ADD_CLINIC;
	public static final String L_RENAME_CLINIC;

	/**
	 * All keys in this class are distinct, because each one equals a distinct field name. No two
	 * fields are therefore read from the same bundle entry.
	 */
	public static final String L_ADD_PROVIDER;
	public static final String L_UPDATE_PROVIDER;
	public static final String L_DELETE_PROVIDER;

	/**
	 * L_ALIGN_LEFT, L_ALIGN_RIGHT, L_ALIGN_TOP, L_ALIGN_BOTTOM and L_ALIGN_CENTER are five
	 * independent lookups. This class checks nothing about the returned texts, so nothing stops a
	 * bundle from giving two of them the same wording.
	 */
	public static final String L_TEMPLATE_EDITOR;
	public static final String L_ADD_NEW_TEMPLATE;
	public static final String L_ALIGNMENT;
	public static final String L_ALIGN_LEFT;
	public static final String L_ALIGN_RIGHT;
	public static final String L_ALIGN_TOP;
	public static final String L_ALIGN_BOTTOM;
	public static final String L_ALIGN_CENTER;

	public static final String L_EXPOSURE_ORDER;
	public static final String L_SEND_ORDER;

	/**
	 * The DEFAULT_AE_* values are not built into the code. They are bundle lookups like every
	 * label, so the bundle supplies them, and a different default is set by editing the bundle
	 * rather than this class.
	 */
	public static final String DEFAULT_AE_STORAGE;
	public static final String DEFAULT_AE_PRINTER;
	public static final String DEFAULT_AE_WORKLIST;
	public static final String DEFAULT_AE_MPPS;
	public static final String DEFAULT_AE_QR;
	/**
	 * L_SC_DAYS and L_SC_TIMES, further down in this run, are stand-alone strings. This class does
	 * no formatting or joining, so any combination with a number or another label happens in the
	 * code that reads them.
	 */
	public static final String L_AE_APPLICATIONS;
	public static final String L_AE_TITLE_FOR_SERVER;
	public static final String L_AE_TITLE_FOR_SERVER_SCP;
	public static final String L_STORE_AUTOMATICALLY;
	public static final String L_SC_ENABLED;
	public static final String L_SC_RETRY_STORAGE_FOR_FAILED;
	public static final String L_SC_DELETE_SUCCESSFUL_AFTER;
	public static final String L_QR_DELETE_RETRIEVED_AFTER;
	public static final String L_SC_DAYS;
	public static final String L_SC_TIMES;
	public static final String L_SC_TWO_ASSOCIATION_MODE;
	public static final String L_SC_THREADED_MODE;
	public static final String L_SC_PORT;
	public static final String L_SC_TIMEOUT;
	public static final String L_QR_PORT;
	public static final String L_STORAGE;
	public static final String L_SERVER_AUTO_STORAGE;
	public static final String L_RX_SERVER;
	public static final String L_DEFAULT_CHAR_SET;
	/**
	 * These messages are plain strings returned as the bundle holds them. Whether a text contains
	 * placeholders depends only on the bundle entry, because no arguments are applied here.
	 */
	public static final String MSG_DICOM_AE_NOT_DEFINED;
	public static final String MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP;
	public static final String MSG_FAILED_TO_GET_DICOM_AE;

	/**
	 * There is one title field per setup group, and each comes from its own key. Adding a new
	 * setup group means adding a field here, a lookup in the static block and an entry in the
	 * bundle.
	 */
	public static final String L_TITLE_DICOM_SETTINGS;
	public static final String L_TITLE_DICOM_PRINTER_SETUP;
	public static final String L_TITLE_DICOM_STORAGE_SETUP;
	public static final String L_TITLE_DICOM_WORKLIST_SETUP;
	public static final String L_TITLE_DICOM_MPPS_SETUP;
	public static final String L_TITLE_DICOM_QR_SETUP;
	/**
	 * L_MAGN_REPLICATE, L_MAGN_BILINEAR, L_MAGN_CUBIC and L_MAGN_NONE hold only display text.
	 * Their values change with the bundle, so they identify a choice only within the bundle that
	 * was actually loaded.
	 */
	public static final String L_MAGN_REPLICATE;
	public static final String L_MAGN_BILINEAR;
	public static final String L_MAGN_CUBIC;
	public static final String L_MAGN_NONE;
	public static final String L_ORIENTATION;
	public static final String L_FILM_SIZE;
	public static final String L_MAGN_TYPE;
	public static final String L_SMOOTHING_TYPE;
	public static final String L_MAGN_FACTOR;
	public static final String L_HEADER_HEIGHT;
	public static final String L_FOOTER_HEIGHT;
	public static final String L_ANNOTATION_HEIGHT;
	public static final String L_FILM_BOX;
	public static final String L_AE_TITLE;
	/**
	 * This run of labels is assigned in the same order in the static block as it is declared here,
	 * up to L_COMMUNICATE_THROUGH_SERVER.
	 */
	public static final String E_MSG_DICOM_UPDATE_FAILED;
	public static final String L_REUSE_ASSOCIATION_FOR_SF;
	public static final String L_SUPPORT_MF_CT_IMAGES;
	public static final String L_SEND_WITH_ROTATION;
	public static final String L_SEND_WITH_PROCESSING;
	public static final String L_SEND_WITH_ANNOTATIONS;
	public static final String L_SEND_WITH_LUT;
	public static final String L_COMMUNICATE_THROUGH_SERVER;
	/**
	 * L_MPPS and the three fields after it are declared in the middle of this run but assigned
	 * later, in a separate group after L_MODALITY. Their place in the block does not matter,
	 * because each lookup depends only on the bundle and not on any other field.
	 */
	public static final String L_MPPS;
	public static final String L_ENABLE_MPPS;
	public static final String L_MPPS_MAX_RETRIES;
	public static final String L_MPPS_RETRY_INTERVAL;
	public static final String L_HIDE_PATIENT_ID_CONFLICT_DLG;
	public static final String L_DEFAULT_MODALITY;
	public static final String L_USE_ROMEXIS_SERVER_AET;
	public static final String L_ALLOW_ONLY_FOR_CURRENT_PATIENT;
	public static final String L_AUTOMATIC_FOR_PMBRIDGE_PATIENT;
	public static final String L_SNAPSHOT;
	public static final String L_FORCE_SOP_CLASSES;
	public static final String L_FORCE_MODALITIES;
	public static final String L_GENERAL;
	public static final String L_SOP_CLASS;
	public static final String L_MODALITY;
	public static final String L_STORAGE_COMMITMENT;

	/**
	 * These template texts are assigned as their own group, straight after the L_MPPS lookups.
	 */
	public static final String E_MSG_TEMPLATE_SELECT_FAILED;
	public static final String E_MSG_TEMPLATE_UPDATE_FAILED;
	public static final String L_TEMPLATE_PARAM_DLG_TITLE;

	/**
	 * L_VOID is a single label read like the rest. If getResString does not find its key, the
	 * result is whatever RxRes returns in that case.
	 */
	public static final String L_VOID;

	//Tabs
	public static final String Q_SAVE_SETTINGS;
	/**
	 * Two restart variants exist. The second, L_SETTINGS_SAVED_PLEASE_RESTART_SERVER, is declared
	 * and assigned far below among the alert strings, not next to this one.
	 */
	public static final String L_SETTINGS_SAVED;
	public static final String L_SETTINGS_SAVED_PLEASE_RESTART;
	public static final String L_TAB_MATERIALS;
	public static final String L_TAB_LOCAL_SETTINGS;

	//Tab Materials
	public static final String L_OUTPUT_FILENAME;
	/**
	 * The item and application-definition fields mix titles, labels and validation messages. They
	 * are separate keys with no shared text, so each message is translated on its own.
	 */
	public static final String L_TITLE_ADD_CMD_ITEM;
	public static final String MSG_ITEM_ALREADY_ADDED;
	public static final String L_TITLE_SELECT_APP;
	public static final String L_ADD_ITEM;
	public static final String MSG_APP_ALREADY_DEFINED;
	public static final String E_MSG_APP_INSERT_FAILED;
	public static final String E_MSG_APP_UPDATE_FAILED;
	public static final String MSG_APP_NAME_REQUIRED;
	public static final String MSG_PATH_REQUIRED;
	public static final String MSG_CMD_REQUIRED;
	public static final String L_ADD_APP_DEFINITION;
	public static final String L_UPDATE_APP_DEFINITION;

	//Tab "RX Client Settings"
	public static final String L_VOXEL_SIZE;
	/**
	 * Several fields in this run have no common prefix, such as MODULE_3D_ENABLED, RENDERING_MODE
	 * and USE_PREVIEW. They are still loaded with getResString in exactly the same way as the
	 * prefixed ones.
	 */
	public static final String MSG_INVALID_VALUE;
	public static final String L_LAUNCH_TARGET_DLG_TITLE;
	public static final String MODULE_3D_ENABLED;
	public static final String RENDERING_3D_ENABLED;
	public static final String RENDERING_MODE;
	public static final String USE_PREVIEW;
	public static final String PROMODEL_3D_ENABLED;
	public static final String TEXTURE_QUALITY_3D;
	/**
	 * L_LOW, L_NORMAL and L_HIGH are three separate lookups. The order of any choice list built
	 * from them is set by the caller, not by this class.
	 */
	public static final String L_LOW;
	public static final String L_NORMAL;
	public static final String L_HIGH;
	public static final String L_TITLE_3D;
	public static final String L_VOXEL_SIZE_BETWEEN;
	public static final String L_RECO_SERVER;
	public static final String L_HOST_NAME;
	public static final String L_PORT_NUM;
	public static final String L_CAPTURE_ENABLED;
	public static final String L_REPROCESSING_ENABLED;
	public static final String L_ALLOW_CANCEL;
	public static final String L_TITLE_2D;
	public static final String L_SELECT;
	public static final String L_TITLE_EXT_APPS;
	public static final String L_EXT_2D_APP;
	public static final String L_EXT_3D_APP;
	public static final String L_3D_BINNING;
	/**
	 * The GARREREX options and the PMBRIDGE options each have their own title field,
	 * L_TITLE_GARREREX and L_TITLE_PMBRIDGE. Each title is assigned next to its option labels in
	 * the static block.
	 */
	public static final String L_GARREREX_ENABLED;
	public static final String L_SELECT_GARREREX_UNIT;
	public static final String L_NO_GARREREX_UNIT_SELECTED;
	public static final String L_TITLE_GARREREX;
	public static final String L_GARREREX_START_WITHIN_CLIENT;
	public static final String L_CAMCOMM_ENABLED;
	public static final String L_COM_PORT;
	public static final String L_TITLE_INTRA_COMM;
	public static final String L_PMBRIDGE_ENABLED;
	public static final String L_PMBRIDGE_BURN_INFO;
	public static final String L_PMBRIDGE_ENABLE_ID_CHANGE;
	public static final String L_TITLE_PMBRIDGE;
	public static final String L_WS_AE_TITLE;
	public static final String L_STATION_NAME;
	public static final String L_INSTITUTION_NAME;
	public static final String L_INST_DEP_NAME;
	public static final String L_TITLE_PLANSCAN_CONTROL;
	public static final String L_EXPORT_ALL_IMAGES_DEFAULT_FOLDER;
	public static final String L_BROWSE;
	public static final String L_DEFAULT_FOLDER;
	/**
	 * Here MSG_ message texts sit in the same run as the device labels. Prefixes are only part of
	 * the names and do not change how a field is loaded.
	 */
	public static final String MSG_NO_SCSI_DEVICES;
	public static final String MSG_SELECT_CDR_DEVICE;
	public static final String L_SCSI_BUS;
	public static final String L_CDR_DEVICE;
	public static final String L_CDR_LOG_ENABLED;

	//Messages
	public static final String M_PERSON_EXISTS;
	/**
	 * M_USER_EXISTS and M_ADUSER_EXISTS are separate from T_USER_EXISTS and T_ADUSER_EXISTS, which
	 * are declared further down. All four are distinct keys, so changing one entry in the bundle
	 * leaves the others as they are.
	 */
	public static final String M_USER_EXISTS;
	public static final String M_GROUP_EXISTS;
	public static final String M_ADUSER_EXISTS;
	public static final String M_USER_NOT_SELECTED;
	public static final String M_UPDATE_ADM_USER;
	public static final String M_DELETE_BUILTIN_USER;
	/**
	 * The Q_ fields in this run are plain strings like the rest. Nothing here marks them as
	 * questions or ties them to a dialog type.
	 */
	public static final String Q_DELETE_USER;
	public static final String M_GROUP_NOT_SELECTED;
	public static final String M_UPDATE_ADM_GROUP;
	public static final String M_INACTIVATE_ADM_GROUP;
	public static final String Q_INACTIVATE_GROUP;
	public static final String M_GROUP_NO_PERMISSIONS;
	public static final String M_INACTIVATE_CURRENT_USER;
	public static final String Q_GROUP_NO_PERMISSIONS;
	public static final String M_PROVIDER_NOT_SELECTED;
	public static final String M_TEMPLATE_EXISTS;
	public static final String M_SET_IMAGE_TYPES;
	public static final String M_NO_PERM_SETTINGS;

	/**
	 * The alert-related fields start here and carry on, mixed with user fields, down to the end of
	 * the declarations.
	 */
	public static final String TAB_DEVICE_ALERTS;
	public static final String TAB_USAGE_ALERTS;
	public static final String T_DEVICE_ALERTS;
	public static final String L_ACTIVATE_DEACTIVATE;
	public static final String L_ACTIVATE;
	public static final String L_DEACTIVATE;
	public static final String TT_ACTIVATE;
	public static final String L_CONFIGURE;
	public static final String TT_CONFIGURE;
	public static final String T_CONFIGURE;
	public static final String T_CONFIGURE_FOR_USER;
	public static final String M_SELECT_LISTENER;
	public static final String T_ACTIVATE_LISTENER;
	public static final String M_NO_EMAIL;
	public static final String L_STATE;
	public static final String L_USAGE_ALERT_NAME;
	public static final String L_TYPE;
	public static final String L_MAINTENANCE;
	public static final String L_USER;
	public static final String T_RESOURCE;
	public static final String L_USER_IS_PROVIDER;
	public static final String L_USER_IS_PATIENT;
	public static final String L_ROLES;
	public static final String L_PROVIDER_TYPE;
	public static final String L_LISTENS_DEV_ALERTS;
	public static final String L_PROPERTIES;
	public static final String L_USER_LOCKING;
	public static final String L_UNLOCK_USER;
	public static final String L_CHANGE_PASSWORD;
	/**
	 * The 23 language labels from L_ENGLISH to L_UKRAINIAN are declared here among the user
	 * fields. They are assigned together, last in the static block, under the Languages heading.
	 */
	public static final String L_ENGLISH;
	public static final String L_GERMAN;
	public static final String L_JAPAN;
	public static final String L_CZECH;
	public static final String L_NORWEGIAN;
	public static final String L_SWEDISH;
	public static final String L_SLOVAK;
	public static final String L_POLISH;
	public static final String L_ESTONIAN;
	public static final String L_FRENCH;
	public static final String L_TRAD_CHINESE;
	public static final String L_SIMPL_CHINESE;
	public static final String L_SPANISH;
	public static final String L_DUTCH;
	public static final String L_HUNGARIAN;
	public static final String L_DANISH;
	public static final String L_FINNISH;
	public static final String L_ITALIAN;
	public static final String L_ROMANIAN;
	public static final String L_RUSSIAN;
	public static final String L_TURKISH;
	public static final String L_LITHUANIAN;
	public static final String L_UKRAINIAN;
	/**
	 * These two strings are declared after the language labels. In the static block they are
	 * assigned before them, right after L_CHANGE_PASSWORD.
	 */
	public static final String T_USER_EXISTS;
	public static final String T_ADUSER_EXISTS;
	public static final String M_GROUP_REQUIRED;

	public static final String M_INACTIVATE_FAILED;

	/**
	 * This group runs through L_HOUR, is assigned in the same order below and ends just before the
	 * language labels.
	 */
	public static final String M_PWD_CHANGE_FAILED;
	public static final String M_USER_WAS_NOT_FOUND;
	public static final String L_REMOVE;
	public static final String L_SAVE_SETTINGS;
	public static final String L_ALERT_DEFAULT_NAME;
	public static final String L_SETTINGS_SAVED_PLEASE_RESTART_SERVER;
	public static final String MSG_REMOVE_ALERT_CONFIRMATION;
	public static final String E_MSG_SAVE_SETTINGS;
	public static final String TT_REMOVE_ALERT;
	public static final String TT_NEW_ALERT;
	public static final String TT_SAVE_ALERT;
	public static final String TT_ALERT_NAME;
	public static final String TT_ALERT_TYPE;
	public static final String TT_ALERT_CATEGORY;
	public static final String TT_ALERT_MSG;
	public static final String T_ALERT_PARAMS;
	/**
	 * L_ALERT_TYPE_USER and L_ALERT_TYPE_MAINTENANCE are display texts, separate from L_USER and
	 * L_MAINTENANCE declared above. They come from different keys, so their wording can differ.
	 */
	public static final String L_ALERT_TYPE_USER;
	public static final String L_ALERT_TYPE_MAINTENANCE;
	public static final String L_ALERT_NAME;
	public static final String L_ALERT_MSG;
	public static final String L_ALERT_TYPE;
	public static final String L_ALERT_INSTR;
	/**
	 * L_USED_MORE_THAN, L_SELECTED_MORE_THAN, L_ACTIVATED_MORE_THAN, L_TIMES_IN, L_SECONDS and
	 * L_HOUR are separate fragments. This class never joins them, so the caller decides the order
	 * and spacing in which a user sees them.
	 */
	public static final String L_USED_MORE_THAN;
	public static final String L_SELECTED_MORE_THAN;
	public static final String L_ACTIVATED_MORE_THAN;
	public static final String L_TIMES_IN;
	public static final String L_SECONDS;
	public static final String L_HOUR;
	public static final String L_SHOW_3M_IMPORT_IN_CADCAM;

	static {
        // The bundle base name is the same as this class's own fully qualified name. Moving or
        // renaming the class does not change this literal, so the lookup keeps the old name until
        // the literal is edited too. It is a local variable because nothing outside this block
        // uses it.
        final String MESSAGE_FILE = "belsatec.res.AdmText";
		// The bundle is fetched once and passed to every lookup below, so all fields come from the
		// same bundle instance. If getResBundle or any getResString call throws, the first access
		// to the class raises ExceptionInInitializerError and later accesses raise
		// NoClassDefFoundError. No caller ever reads a field before the whole block has run.
		ResourceBundle bundle = getResBundle(MESSAGE_FILE);

		// The order of lookups follows neither the declaration order nor any dependency. Each call
		// reads one key and writes one field, so a statement can be moved anywhere inside this
		// block without changing any result.
		TAB_USERS = getResString(bundle, "TAB_USERS");
		TAB_GROUPS = getResString(bundle, "TAB_GROUPS");
		DICOM = getResString(bundle, "DICOM");

		L_ADD_USER = getResString(bundle, "L_ADD_USER");
		L_UPDATE_USER = getResString(bundle, "L_UPDATE_USER");
		L_DELETE_USER = getResString(bundle, "L_DELETE_USER");
		L_GROUP = getResString(bundle, "L_GROUP");
		L_GROUPS = getResString(bundle, "L_GROUPS");
		L_ADD_GROUP = getResString(bundle, "L_ADD_GROUP");
		L_UPDATE_GROUP = getResString(bundle, "L_UPDATE_GROUP");

		L_PERMISSIONS = getResString(bundle, "L_PERMISSIONS");
		L_MEMBER_OF_GROUPS = getResString(bundle, "L_MEMBER_OF_GROUPS");

		L_ADD_CLINIC = getResString(bundle, "L_ADD_CLINIC");
		L_RENAME_CLINIC = getResString(bundle, "L_RENAME_CLINIC");

		L_ADD_PROVIDER = getResString(bundle, "L_ADD_PROVIDER");
		L_UPDATE_PROVIDER = getResString(bundle, "L_UPDATE_PROVIDER");
		L_DELETE_PROVIDER = getResString(bundle, "L_DELETE_PROVIDER");

		L_TEMPLATE_EDITOR = getResString(bundle, "L_TEMPLATE_EDITOR");
		L_ADD_NEW_TEMPLATE  = getResString(bundle, "L_ADD_NEW_TEMPLATE");
		L_ALIGNMENT  = getResString(bundle, "L_ALIGNMENT");
		L_ALIGN_LEFT = getResString(bundle, "L_ALIGN_LEFT");
		L_ALIGN_RIGHT = getResString(bundle, "L_ALIGN_RIGHT");
		L_ALIGN_TOP = getResString(bundle, "L_ALIGN_TOP");
		L_ALIGN_BOTTOM = getResString(bundle, "L_ALIGN_BOTTOM");
		L_ALIGN_CENTER = getResString(bundle, "L_ALIGN_CENTER");

		L_EXPOSURE_ORDER = getResString(bundle, "L_EXPOSURE_ORDER");
		L_SEND_ORDER = getResString(bundle, "L_SEND_ORDER");

		// Example of the key rule: DEFAULT_AE_STORAGE is filled by getResString(bundle,
		// "DEFAULT_AE_STORAGE"). A field and its key differ only in quoting.
		DEFAULT_AE_STORAGE = getResString(bundle, "DEFAULT_AE_STORAGE");
		DEFAULT_AE_PRINTER = getResString(bundle, "DEFAULT_AE_PRINTER");
		DEFAULT_AE_WORKLIST = getResString(bundle, "DEFAULT_AE_WORKLIST");
		DEFAULT_AE_MPPS = getResString(bundle, "DEFAULT_AE_MPPS");
		DEFAULT_AE_QR = getResString(bundle, "DEFAULT_AE_QR");
		L_AE_APPLICATIONS = getResString(bundle, "L_AE_APPLICATIONS");
		L_AE_TITLE_FOR_SERVER = getResString(bundle, "L_AE_TITLE_FOR_SERVER");
		L_AE_TITLE_FOR_SERVER_SCP = getResString(bundle, "L_AE_TITLE_FOR_SERVER_SCP");
		L_STORE_AUTOMATICALLY = getResString(bundle, "L_STORE_AUTOMATICALLY");
		L_SC_ENABLED = getResString(bundle, "L_SC_ENABLED");
		L_SC_RETRY_STORAGE_FOR_FAILED = getResString(bundle, "L_SC_RETRY_STORAGE_FOR_FAILED");
		L_SC_DELETE_SUCCESSFUL_AFTER = getResString(bundle, "L_SC_DELETE_SUCCESSFUL_AFTER");
		L_QR_DELETE_RETRIEVED_AFTER = getResString(bundle, "L_QR_DELETE_RETRIEVED_AFTER");
		L_SC_DAYS = getResString(bundle, "L_SC_DAYS");
		L_SC_TIMES = getResString(bundle, "L_SC_TIMES");
		L_SC_TWO_ASSOCIATION_MODE = getResString(bundle, "L_SC_TWO_ASSOCIATION_MODE");
		L_SC_THREADED_MODE = getResString(bundle, "L_SC_THREADED_MODE");
		L_SC_PORT = getResString(bundle, "L_SC_PORT");
		L_SC_TIMEOUT = getResString(bundle, "L_SC_TIMEOUT");
		L_QR_PORT = getResString(bundle, "L_QR_PORT");
		L_STORAGE = getResString(bundle, "L_STORAGE");
		L_SERVER_AUTO_STORAGE = getResString(bundle, "L_SERVER_AUTO_STORAGE");
		L_RX_SERVER = getResString(bundle, "L_RX_SERVER");
		L_DEFAULT_CHAR_SET = getResString(bundle, "L_DEFAULT_CHAR_SET");
		MSG_DICOM_AE_NOT_DEFINED = getResString(bundle, "MSG_DICOM_AE_NOT_DEFINED");
		MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP = getResString(bundle, "MSG_DICOM_AE_IS_NOT_CORRECTLY_SET_UP");
		MSG_FAILED_TO_GET_DICOM_AE = getResString(bundle, "MSG_FAILED_TO_GET_DICOM_AE");

		// The title lookups run in declaration order, from L_TITLE_DICOM_SETTINGS to
		// L_TITLE_DICOM_QR_SETUP.
		L_TITLE_DICOM_SETTINGS = getResString(bundle, "L_TITLE_DICOM_SETTINGS");
		L_TITLE_DICOM_PRINTER_SETUP = getResString(bundle, "L_TITLE_DICOM_PRINTER_SETUP");
		L_TITLE_DICOM_STORAGE_SETUP = getResString(bundle, "L_TITLE_DICOM_STORAGE_SETUP");
		L_TITLE_DICOM_WORKLIST_SETUP = getResString(bundle, "L_TITLE_DICOM_WORKLIST_SETUP");
		L_TITLE_DICOM_MPPS_SETUP = getResString(bundle, "L_TITLE_DICOM_MPPS_SETUP");
		L_TITLE_DICOM_QR_SETUP = getResString(bundle, "L_TITLE_DICOM_QR_SETUP");

		L_MAGN_REPLICATE = getResString(bundle, "L_MAGN_REPLICATE");
		L_MAGN_BILINEAR = getResString(bundle, "L_MAGN_BILINEAR");
		L_MAGN_CUBIC = getResString(bundle, "L_MAGN_CUBIC");
		L_MAGN_NONE = getResString(bundle, "L_MAGN_NONE");
		L_ORIENTATION = getResString(bundle, "L_ORIENTATION");
		L_FILM_SIZE = getResString(bundle, "L_FILM_SIZE");
		L_MAGN_TYPE = getResString(bundle, "L_MAGN_TYPE");
		L_SMOOTHING_TYPE = getResString(bundle, "L_SMOOTHING_TYPE");
		L_MAGN_FACTOR = getResString(bundle, "L_MAGN_FACTOR");
		L_HEADER_HEIGHT = getResString(bundle, "L_HEADER_HEIGHT");
		L_FOOTER_HEIGHT = getResString(bundle, "L_FOOTER_HEIGHT");
		L_ANNOTATION_HEIGHT = getResString(bundle, "L_ANNOTATION_HEIGHT");
		L_FILM_BOX = getResString(bundle, "L_FILM_BOX");

		L_AE_TITLE = getResString(bundle, "L_AE_TITLE");
		E_MSG_DICOM_UPDATE_FAILED = getResString(bundle, "E_MSG_DICOM_UPDATE_FAILED");
		L_REUSE_ASSOCIATION_FOR_SF = getResString(bundle, "L_REUSE_ASSOCIATION_FOR_SF");
		L_SUPPORT_MF_CT_IMAGES = getResString(bundle, "L_SUPPORT_MF_CT_IMAGES");
		L_SEND_WITH_ROTATION = getResString(bundle, "L_SEND_WITH_ROTATION");
		L_SEND_WITH_PROCESSING = getResString(bundle, "L_SEND_WITH_PROCESSING");
		L_SEND_WITH_ANNOTATIONS = getResString(bundle, "L_SEND_WITH_ANNOTATIONS");
		L_SEND_WITH_LUT = getResString(bundle, "L_SEND_WITH_LUT");
		L_COMMUNICATE_THROUGH_SERVER = getResString(bundle, "L_COMMUNICATE_THROUGH_SERVER");

		// In this run L_STORAGE_COMMITMENT is assigned before L_MODALITY, although it is declared
		// after it. As with every lookup here, the order has no effect.
		L_HIDE_PATIENT_ID_CONFLICT_DLG = getResString(bundle, "L_HIDE_PATIENT_ID_CONFLICT_DLG");
		L_DEFAULT_MODALITY = getResString(bundle, "L_DEFAULT_MODALITY");
		L_USE_ROMEXIS_SERVER_AET = getResString(bundle, "L_USE_ROMEXIS_SERVER_AET");
		L_ALLOW_ONLY_FOR_CURRENT_PATIENT = getResString(bundle, "L_ALLOW_ONLY_FOR_CURRENT_PATIENT");
		L_AUTOMATIC_FOR_PMBRIDGE_PATIENT = getResString(bundle, "L_AUTOMATIC_FOR_PMBRIDGE_PATIENT");
		L_SNAPSHOT = getResString(bundle, "L_SNAPSHOT");
		L_FORCE_SOP_CLASSES = getResString(bundle, "L_FORCE_SOP_CLASSES");
		L_FORCE_MODALITIES = getResString(bundle, "L_FORCE_MODALITIES");
		L_GENERAL = getResString(bundle, "L_GENERAL");
		L_SOP_CLASS = getResString(bundle, "L_SOP_CLASS");
		L_STORAGE_COMMITMENT = getResString(bundle, "L_STORAGE_COMMITMENT");
		L_MODALITY = getResString(bundle, "L_MODALITY");
        
        // These four assignments complete the L_MPPS group declared earlier, among the other
        // settings labels.
        L_MPPS = getResString(bundle, "L_MPPS");
        L_ENABLE_MPPS = getResString(bundle, "L_ENABLE_MPPS");
        L_MPPS_MAX_RETRIES = getResString(bundle, "L_MPPS_MAX_RETRIES");
        L_MPPS_RETRY_INTERVAL = getResString(bundle, "L_MPPS_RETRY_INTERVAL");

		E_MSG_TEMPLATE_SELECT_FAILED = getResString(bundle, "E_MSG_TEMPLATE_SELECT_FAILED");
		E_MSG_TEMPLATE_UPDATE_FAILED = getResString(bundle, "E_MSG_TEMPLATE_UPDATE_FAILED");
		L_TEMPLATE_PARAM_DLG_TITLE = getResString(bundle, "L_TEMPLATE_PARAM_DLG_TITLE");

		L_VOID = getResString(bundle, "L_VOID");

		// L_SETTINGS_SAVED_PLEASE_RESTART_SERVER is not assigned here, next to its sibling. Its
		// assignment follows M_PWD_CHANGE_FAILED further down.
		Q_SAVE_SETTINGS = getResString(bundle, "Q_SAVE_SETTINGS");
        L_SETTINGS_SAVED = getResString(bundle, "L_SETTINGS_SAVED");
        L_SETTINGS_SAVED_PLEASE_RESTART = getResString(bundle, "L_SETTINGS_SAVED_PLEASE_RESTART");
		L_TAB_MATERIALS = getResString(bundle, "L_TAB_MATERIALS");
		L_TAB_LOCAL_SETTINGS = getResString(bundle, "L_TAB_LOCAL_SETTINGS");

		L_OUTPUT_FILENAME = getResString(bundle, "L_OUTPUT_FILENAME");

		L_TITLE_ADD_CMD_ITEM = getResString(bundle, "L_TITLE_ADD_CMD_ITEM");
		MSG_ITEM_ALREADY_ADDED = getResString(bundle, "MSG_ITEM_ALREADY_ADDED");
		L_TITLE_SELECT_APP = getResString(bundle, "L_TITLE_SELECT_APP");
		L_ADD_ITEM = getResString(bundle, "L_ADD_ITEM");
		MSG_APP_ALREADY_DEFINED = getResString(bundle, "MSG_APP_ALREADY_DEFINED");
		E_MSG_APP_INSERT_FAILED = getResString(bundle, "E_MSG_APP_INSERT_FAILED");
		E_MSG_APP_UPDATE_FAILED = getResString(bundle, "E_MSG_APP_UPDATE_FAILED");
		MSG_APP_NAME_REQUIRED = getResString(bundle, "MSG_APP_NAME_REQUIRED");
		MSG_PATH_REQUIRED = getResString(bundle, "MSG_PATH_REQUIRED");
		MSG_CMD_REQUIRED = getResString(bundle, "MSG_CMD_REQUIRED");
		L_ADD_APP_DEFINITION = getResString(bundle, "L_ADD_APP_DEFINITION");
		L_UPDATE_APP_DEFINITION = getResString(bundle, "L_UPDATE_APP_DEFINITION");

		L_VOXEL_SIZE = getResString(bundle, "L_VOXEL_SIZE");
		MSG_INVALID_VALUE = getResString(bundle, "MSG_INVALID_VALUE");
		L_LAUNCH_TARGET_DLG_TITLE = getResString(bundle, "L_LAUNCH_TARGET_DLG_TITLE");
		MODULE_3D_ENABLED = getResString(bundle, "MODULE_3D_ENABLED");
		RENDERING_3D_ENABLED = getResString(bundle, "RENDERING_3D_ENABLED");
		RENDERING_MODE = getResString(bundle, "RENDERING_MODE");
		USE_PREVIEW = getResString(bundle, "USE_PREVIEW");
		PROMODEL_3D_ENABLED = getResString(bundle, "PROMODEL_3D_ENABLED");
		TEXTURE_QUALITY_3D = getResString(bundle, "TEXTURE_QUALITY_3D");
		L_LOW = getResString(bundle, "L_LOW");
		L_NORMAL = getResString(bundle, "L_NORMAL");
		L_HIGH = getResString(bundle, "L_HIGH");
		L_TITLE_3D = getResString(bundle, "L_TITLE_3D");
		L_VOXEL_SIZE_BETWEEN = getResString(bundle, "L_VOXEL_SIZE_BETWEEN");
		L_RECO_SERVER = getResString(bundle, "L_RECO_SERVER");
		L_HOST_NAME = getResString(bundle, "L_HOST_NAME");
		L_PORT_NUM = getResString(bundle, "L_PORT_NUM");
		L_CAPTURE_ENABLED = getResString(bundle, "L_CAPTURE_ENABLED");
		L_REPROCESSING_ENABLED = getResString(bundle, "L_REPROCESSING_ENABLED");
		L_ALLOW_CANCEL = getResString(bundle, "L_ALLOW_CANCEL");
		L_TITLE_2D = getResString(bundle, "L_TITLE_2D");
		L_SELECT = getResString(bundle, "L_SELECT");
		L_TITLE_EXT_APPS = getResString(bundle, "L_TITLE_EXT_APPS");
		L_EXT_2D_APP = getResString(bundle, "L_EXT_2D_APP");
		L_EXT_3D_APP = getResString(bundle, "L_EXT_3D_APP");
		L_3D_BINNING = getResString(bundle, "L_3D_BINNING");
		L_GARREREX_ENABLED = getResString(bundle, "L_GARREREX_ENABLED");
		L_SELECT_GARREREX_UNIT = getResString(bundle, "L_SELECT_GARREREX_UNIT");
		L_NO_GARREREX_UNIT_SELECTED = getResString(bundle, "L_NO_GARREREX_UNIT_SELECTED");
		L_TITLE_GARREREX = getResString(bundle, "L_TITLE_GARREREX");
		L_GARREREX_START_WITHIN_CLIENT = getResString(bundle, "L_GARREREX_START_WITHIN_CLIENT");
		L_CAMCOMM_ENABLED = getResString(bundle, "L_CAMCOMM_ENABLED");
		L_COM_PORT = getResString(bundle, "L_COM_PORT");
		L_TITLE_INTRA_COMM = getResString(bundle, "L_TITLE_INTRA_COMM");
		L_PMBRIDGE_ENABLED = getResString(bundle, "L_PMBRIDGE_ENABLED");
		L_PMBRIDGE_BURN_INFO = getResString(bundle, "L_PMBRIDGE_BURN_INFO");
        L_PMBRIDGE_ENABLE_ID_CHANGE = getResString(bundle, "L_PMBRIDGE_ENABLE_ID_CHANGE");
        L_TITLE_PMBRIDGE = getResString(bundle, "L_TITLE_PMBRIDGE");
		L_WS_AE_TITLE = getResString(bundle, "L_WS_AE_TITLE");
		L_STATION_NAME = getResString(bundle, "L_STATION_NAME");
		L_INSTITUTION_NAME = getResString(bundle, "L_INSTITUTION_NAME");
		L_INST_DEP_NAME = getResString(bundle, "L_INST_DEP_NAME");
		L_TITLE_PLANSCAN_CONTROL = getResString(bundle, "L_TITLE_PLANSCAN_CONTROL");
		L_EXPORT_ALL_IMAGES_DEFAULT_FOLDER = getResString(bundle, "L_EXPORT_ALL_IMAGES_DEFAULT_FOLDER");
		L_BROWSE = getResString(bundle, "L_BROWSE");
		L_DEFAULT_FOLDER = getResString(bundle, "L_DEFAULT_FOLDER");
		MSG_NO_SCSI_DEVICES = getResString(bundle, "MSG_NO_SCSI_DEVICES");
		MSG_SELECT_CDR_DEVICE = getResString(bundle, "MSG_SELECT_CDR_DEVICE");
		L_SCSI_BUS = getResString(bundle, "L_SCSI_BUS");
		L_CDR_DEVICE = getResString(bundle, "L_CDR_DEVICE");
		L_CDR_LOG_ENABLED = getResString(bundle, "L_CDR_LOG_ENABLED");

		// The existence messages come first, and a blank line separates them from the selection
		// and permission messages that follow.
		M_PERSON_EXISTS = getResString(bundle, "M_PERSON_EXISTS");
		M_USER_EXISTS = getResString(bundle, "M_USER_EXISTS");
		M_GROUP_EXISTS = getResString(bundle, "M_GROUP_EXISTS");
		M_ADUSER_EXISTS = getResString(bundle, "M_ADUSER_EXISTS");

		M_USER_NOT_SELECTED = getResString(bundle, "M_USER_NOT_SELECTED");
		M_UPDATE_ADM_USER = getResString(bundle, "M_UPDATE_ADM_USER");
		M_DELETE_BUILTIN_USER = getResString(bundle, "M_DELETE_BUILTIN_USER");
		Q_DELETE_USER = getResString(bundle, "Q_DELETE_USER");
		M_GROUP_NOT_SELECTED = getResString(bundle, "M_GROUP_NOT_SELECTED");
		M_UPDATE_ADM_GROUP = getResString(bundle, "M_UPDATE_ADM_GROUP");
		M_INACTIVATE_ADM_GROUP = getResString(bundle, "M_INACTIVATE_ADM_GROUP");
		Q_INACTIVATE_GROUP = getResString(bundle, "Q_INACTIVATE_GROUP");
		M_GROUP_NO_PERMISSIONS = getResString(bundle, "M_GROUP_NO_PERMISSIONS");
		M_INACTIVATE_CURRENT_USER = getResString(bundle, "M_INACTIVATE_CURRENT_USER");
		Q_GROUP_NO_PERMISSIONS = getResString(bundle, "Q_GROUP_NO_PERMISSIONS");
		M_PROVIDER_NOT_SELECTED = getResString(bundle, "M_PROVIDER_NOT_SELECTED");
		M_TEMPLATE_EXISTS = getResString(bundle, "M_TEMPLATE_EXISTS");
        M_SET_IMAGE_TYPES = getResString(bundle, "M_SET_IMAGE_TYPES");
        M_NO_PERM_SETTINGS = getResString(bundle, "M_NO_PERM_SETTINGS");

		TAB_DEVICE_ALERTS = getResString(bundle, "TAB_DEVICE_ALERTS");
		TAB_USAGE_ALERTS = getResString(bundle, "TAB_USAGE_ALERTS");
		T_DEVICE_ALERTS = getResString(bundle, "T_DEVICE_ALERTS");
		L_ACTIVATE_DEACTIVATE = getResString(bundle, "L_ACTIVATE_DEACTIVATE");
		L_ACTIVATE = getResString(bundle, "L_ACTIVATE");
		L_DEACTIVATE = getResString(bundle, "L_DEACTIVATE");
		TT_ACTIVATE = getResString(bundle, "TT_ACTIVATE");
		L_CONFIGURE = getResString(bundle, "L_CONFIGURE");
		TT_CONFIGURE = getResString(bundle, "TT_CONFIGURE");
		T_CONFIGURE = getResString(bundle, "T_CONFIGURE");
		T_CONFIGURE_FOR_USER = getResString(bundle, "T_CONFIGURE_FOR_USER");
		M_SELECT_LISTENER = getResString(bundle, "M_SELECT_LISTENER");
		T_ACTIVATE_LISTENER = getResString(bundle, "T_ACTIVATE_LISTENER");
		M_NO_EMAIL = getResString(bundle, "M_NO_EMAIL");
		L_STATE = getResString(bundle, "L_STATE");
		L_USAGE_ALERT_NAME = getResString(bundle, "L_USAGE_ALERT_NAME");
		L_TYPE = getResString(bundle, "L_TYPE");
		L_MAINTENANCE = getResString(bundle, "L_MAINTENANCE");
		L_USER = getResString(bundle, "L_USER");
		T_RESOURCE = getResString(bundle, "T_RESOURCE");
		L_USER_IS_PROVIDER = getResString(bundle, "L_USER_IS_PROVIDER");
		L_USER_IS_PATIENT = getResString(bundle, "L_USER_IS_PATIENT");
		L_ROLES = getResString(bundle, "L_ROLES");
		L_PROVIDER_TYPE = getResString(bundle, "L_PROVIDER_TYPE");
		L_LISTENS_DEV_ALERTS = getResString(bundle, "L_LISTENS_DEV_ALERTS");
		L_PROPERTIES = getResString(bundle, "L_PROPERTIES");
		L_USER_LOCKING = getResString(bundle, "L_USER_LOCKING");
		L_UNLOCK_USER = getResString(bundle, "L_UNLOCK_USER");
		L_CHANGE_PASSWORD = getResString(bundle, "L_CHANGE_PASSWORD");
		T_USER_EXISTS = getResString(bundle, "T_USER_EXISTS");
		T_ADUSER_EXISTS = getResString(bundle, "T_ADUSER_EXISTS");
		M_GROUP_REQUIRED = getResString(bundle, "M_GROUP_REQUIRED");

		// This failure message is assigned alone between the user-group messages and the password
		// and alert group.
		M_INACTIVATE_FAILED = getResString(bundle, "M_INACTIVATE_FAILED");

		M_PWD_CHANGE_FAILED = getResString(bundle, "M_PWD_CHANGE_FAILED");
		M_USER_WAS_NOT_FOUND = getResString(bundle, "M_USER_WAS_NOT_FOUND");
		L_REMOVE = getResString(bundle, "L_REMOVE");
		L_SAVE_SETTINGS = getResString(bundle, "L_SAVE_SETTINGS");
		L_ALERT_DEFAULT_NAME  = getResString(bundle, "L_ALERT_DEFAULT_NAME");
		L_SETTINGS_SAVED_PLEASE_RESTART_SERVER = getResString(bundle, "L_SETTINGS_SAVED_PLEASE_RESTART_SERVER");
		MSG_REMOVE_ALERT_CONFIRMATION = getResString(bundle, "MSG_REMOVE_ALERT_CONFIRMATION");
		E_MSG_SAVE_SETTINGS = getResString(bundle, "E_MSG_SAVE_SETTINGS");
		TT_REMOVE_ALERT = getResString(bundle, "TT_REMOVE_ALERT");
		TT_NEW_ALERT = getResString(bundle, "TT_NEW_ALERT");
		TT_SAVE_ALERT = getResString(bundle, "TT_SAVE_ALERT");
		TT_ALERT_NAME = getResString(bundle, "TT_ALERT_NAME");
		TT_ALERT_TYPE = getResString(bundle, "TT_ALERT_TYPE");
		TT_ALERT_CATEGORY = getResString(bundle, "TT_ALERT_CATEGORY");
		TT_ALERT_MSG = getResString(bundle, "TT_ALERT_MSG");
		T_ALERT_PARAMS = getResString(bundle, "T_ALERT_PARAMS");
		L_ALERT_TYPE_USER = getResString(bundle, "L_ALERT_TYPE_USER");
		L_ALERT_TYPE_MAINTENANCE = getResString(bundle, "L_ALERT_TYPE_MAINTENANCE");
		L_ALERT_NAME = getResString(bundle, "L_ALERT_NAME");
		L_ALERT_MSG = getResString(bundle, "L_ALERT_MSG");
		L_ALERT_TYPE = getResString(bundle, "L_ALERT_TYPE");
		L_ALERT_INSTR = getResString(bundle, "L_ALERT_INSTR");
		L_USED_MORE_THAN = getResString(bundle, "L_USED_MORE_THAN");
		L_SELECTED_MORE_THAN = getResString(bundle, "L_SELECTED_MORE_THAN");
		L_ACTIVATED_MORE_THAN = getResString(bundle, "L_ACTIVATED_MORE_THAN");
		L_TIMES_IN = getResString(bundle, "L_TIMES_IN");
		L_SECONDS = getResString(bundle, "L_SECONDS");
		L_HOUR = getResString(bundle, "L_HOUR");
        L_SHOW_3M_IMPORT_IN_CADCAM = getResString(bundle, "L_SHOW_3M_IMPORT_IN_CADCAM");

		//Languages
		L_ENGLISH = getResString(bundle, "L_ENGLISH");
		// The remaining language labels follow in declaration order, ending with L_UKRAINIAN. That
		// is the last assignment in the block.
		L_GERMAN = getResString(bundle, "L_GERMAN");
		L_JAPAN = getResString(bundle, "L_JAPAN");
		L_CZECH = getResString(bundle, "L_CZECH");
		L_NORWEGIAN = getResString(bundle, "L_NORWEGIAN");
		L_SWEDISH = getResString(bundle, "L_SWEDISH");
		L_SLOVAK = getResString(bundle, "L_SLOVAK");
		L_POLISH = getResString(bundle, "L_POLISH");
		L_ESTONIAN = getResString(bundle, "L_ESTONIAN");
		L_FRENCH = getResString(bundle, "L_FRENCH");
		L_TRAD_CHINESE = getResString(bundle, "L_TRAD_CHINESE");
		L_SIMPL_CHINESE = getResString(bundle, "L_SIMPL_CHINESE");
		L_SPANISH = getResString(bundle, "L_SPANISH");
		L_DUTCH = getResString(bundle, "L_DUTCH");
		L_HUNGARIAN = getResString(bundle, "L_HUNGARIAN");
		L_DANISH = getResString(bundle, "L_DANISH");
		L_FINNISH = getResString(bundle, "L_FINNISH");
		L_ITALIAN = getResString(bundle, "L_ITALIAN");
		L_ROMANIAN = getResString(bundle, "L_ROMANIAN");
		L_RUSSIAN = getResString(bundle, "L_RUSSIAN");
		L_TURKISH = getResString(bundle, "L_TURKISH");
		L_LITHUANIAN = getResString(bundle, "L_LITHUANIAN");
		L_UKRAINIAN = getResString(bundle, "L_UKRAINIAN");
	};

    /**
     * The constructor is private and empty because the class holds only static fields and never
     * needs an instance. It also stops classes in other files from extending AdmText.
     */
    private AdmText(){}
}
