/*
 * Holds the user-interface texts and icon file names for this package as static members of one
 * class. The text fields are filled from a single resource bundle by reload, using getResBundle
 * and getResString inherited from RxRes. The static initializer runs reload once when the class is
 * initialized, and reload can be called again later to reassign the texts from a newly obtained
 * bundle. The icon names stay fixed and are turned into ImageIcon objects only when loadIcon is
 * called. loadIcon resolves a name next to this class and hands the URL to ImageFactory.
 */
package belsatec.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

/**
 * Static-only holder: callers read the public static fields directly, such as ResBase.L_OK, or
 * call ResBase.loadIcon(ResBase.ICON_CLOSE); the private constructor below keeps instances from
 * being made.
 */
public class ResBase extends RxRes {
	/**
	 * The final String fields from here to I_FOLDER_EXPANDED are compile-time constants. A
	 * reference to one of them from another class is copied into that class when it is compiled,
	 * so reading it does not by itself trigger this class's initialization or reload. It also
	 * means that changing a value here has no effect on callers until they are recompiled.
	 */
	public static final String ICON_ROMEXIS_S = "romexis_icon_s.png";
	public static final String ICON_ROMEXIS = "romexis_icon.png";
	/**
	 * Splash image file names; like every icon constant they are bare file names with no folder,
	 * so loadIcon looks for them in the same package directory as this class.
	 */
	public static final String I_JAVA_SPLASH_ROMEXIS = "rss.png";
	public static final String I_SPLASH_ROMEXIS = "romexis_splash.png";
	public static final String I_SPLASH_ROMEXIS_BLACK = "romexis_splash_black.png";
	public static final String I_SPLASH_CLINIC_CARE = "cliniccare_splash.png";
	/**
	 * Plain file name for the close icon; the name must match the stored resource exactly,
	 * extension included, and inside a JAR that match is case-sensitive.
	 */
	public static final String ICON_CLOSE = "icon_close.png";

	/**
	 * The open-file icon exists as three separate files, a base name plus _S and _H variants;
	 * showing a different variant means a separate loadIcon call with the other constant.
	 */
	public static final String ICON_OPEN_FILE = "i_open_file.png";
	public static final String ICON_OPEN_FILE_S = "i_open_file_s.png";
	public static final String ICON_OPEN_FILE_H = "i_open_file_h.png";

	/**
	 * Unlike most names here these are GIF files; the extension is part of the lookup, so
	 * converting an image to another format requires changing the constant as well.
	 */
	public static final String ICON_DELETE = "icon_delete.gif";
	public static final String ICON_DELETE_S = "icon_delete_s.gif";

	/**
	 * Up and down sort icons are two independent files; nothing here ties them together, so
	 * callers choose one by direction.
	 */
	public static final String ICON_SORT_UP = "icon_sort_up.gif";
	public static final String ICON_SORT_DOWN = "icon_sort_down.gif";

	/**
	 * Another GIF pair; the digits at the end belong to the stored file names and are passed
	 * through loadIcon exactly as written.
	 */
	public static final String I_ZOOM_IN_ONCE_16 = "i_zoom_in_once_16.gif";
	public static final String I_ZOOM_OUT_ONCE_16 = "i_zoom_out_once_16.gif";

	/**
	 * These four are a separate set from the unsuffixed I_INC_ names below, differing by the _9 in
	 * each file name; editing one set of images leaves the other set unchanged.
	 */
	public static final String I_INC_UP_9 = "i_inc_up_9.png";
	public static final String I_INC_UP_9_S = "i_inc_up_9_s.png";
	public static final String I_INC_DOWN_9 = "i_inc_down_9.png";
	public static final String I_INC_DOWN_9_S = "i_inc_down_9_s.png";

	/**
	 * Base and _S variants for the up and down controls, each its own resource file.
	 */
	public static final String I_INC_UP = "i_inc_up.png";
	public static final String I_INC_UP_S = "i_inc_up_s.png";
	public static final String I_INC_DOWN = "i_inc_down.png";
	public static final String I_INC_DOWN_S = "i_inc_down_s.png";

	/**
	 * Toolbar images in base, _H and _S forms, plus a single rounded-corner image with no
	 * variants.
	 */
	public static final String I_TOOLBAR_MOD = "i_toolbar_mod.png";
	public static final String I_TOOLBAR_MOD_H = "i_toolbar_mod_h.png";
	public static final String I_TOOLBAR_MOD_S = "i_toolbar_mod_s.png";
	public static final String I_ROUNDED_CORNER = "i_rounded_corner.png";

	/**
	 * I_PATIENT_INFO_S_16 names a file without the i_ prefix most other file names use, so a
	 * search of the resources by that prefix will not find it.
	 */
	public static final String I_HELP_S = "i_help_small.png";
	public static final String I_HELP_S_16 = "i_help_small16.png";
	public static final String I_PATIENT_INFO_S_16 = "patient_info16.png";

	/**
	 * Single image name with no variants.
	 */
	public static final String I_STACK = "i_stack.png";
	
	/**
	 * Single image name with no variants; it is the last icon constant before the text fields.
	 */
	public static final String I_FOLDER_EXPANDED = "i_folder_expanded.png";

	/**
	 * Text fields from here to L_CLOUD_CREDS_DONT_MATCH are not final, so they start as null and
	 * reload assigns each one. Because they are not constants, a read from another class forces
	 * class initialization first, and by then the static block's reload has already run.
	 */
	public static String T_STUDY;
	public static String T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE;
	public static String T_IMAGE_IS_ALREADY_IN_THE_STUDY;
	public static String T_NO_FREE_SLOT_FOUND_IN_THE_STUDY;
	public static String T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE;
	public static String T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED;
	public static String T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED;
	public static String T_ONLY_PHOTOS_CAN_BE_ASSIGNED;
	public static String T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED;
	public static String T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED;
	public static String T_ARRANGE_IMAGES;
	public static String T_INCOMPATIBLE_IMAGE_TYPES;
	public static String T_MOVE_IMAGE;
	public static String T_SWAP_IMAGES;
	public static String T_ARRANGE_IMAGES_IN_STUDY;
	public static String T_DETACH_IMAGE_FROM_STUDY;
	public static String T_DETACH_IMAGE;

	/**
	 * Status texts kept together under the T_SC_ prefix; the prefix is part of both the field name
	 * and the bundle key.
	 */
	public static String T_SC_SUCCESS;
	public static String T_SC_UNKNOWN_FAILURE;
	public static String T_SC_PROCESSING_FAILURE;
	public static String T_SC_NO_SUCH_OBJECT_INSTANCE;
	public static String T_SC_RESOURCE_LIMITATION;
	public static String T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
	public static String T_SC_CLASS_INSTANCE_CONFLICT;
	public static String T_SC_DUPLICATE_TRANSACTION_UID;

	/**
	 * Transfer-syntax labels together with T_TS_ATLEAST_ONE_MUST_BE_CHECKED, which is only the
	 * message text; the rule it states is not checked anywhere in this class.
	 */
	public static String T_TS_NO_RESTRICTION;
	public static String T_TS_IMPLICIT_VR_LITTLE_ENDIAN;
	public static String T_TS_EXPLICIT_VR_LITTLE_ENDIAN;
	public static String T_TS_EXPLICIT_VR_BIG_ENDIAN;
	public static String T_TS_SUPPORTED_TRANSFER_SYNTAXES;
	public static String T_TS_ATLEAST_ONE_MUST_BE_CHECKED;

	/**
	 * Texts for AE insert and update outcomes, including the duplicate case; only the wording is
	 * held here.
	 */
	public static String T_AE_ALREADY_EXISTS;
	public static String T_AE_FAILED_TO_INSERT;
	public static String T_AE_FAILED_TO_UPDATE;

	/**
	 * One generic texts for a required entry; it is looked up like every other field, with no
	 * formatting applied here.
	 */
	public static String T_IS_REQUIRED;

	/**
	 * Common button labels followed by the texts for choosing how an image stack is opened or
	 * moved.
	 */
	public static String L_FOLDER;
	public static String L_FILENAME;
	public static String L_OK;
	public static String L_CANCEL;
	public static String T_IMAGE_STACK;
	public static String T_IMAGE_OPEN;
	public static String T_HOW_TO_OPEN_STACK;
	public static String T_WHICH_IMAGES_TO_MOVE;
	public static String T_WHOLE_STACK;
	public static String T_CURRENT_LAYER;
	public static String T_MIDDLE_LAYER;
	public static String T_TOP_LAYER;
	public static String T_OPEN_ALL_STACK_IMAGES;
	public static String T_OPEN_AS_A_STACK;
	
	/**
	 * Labels for statistic values; only the names are held here, no values are computed.
	 */
	public static String L_MIN; 
	public static String L_MAX; 
	public static String L_AVERAGE; 
	public static String L_STD_DEV; 
	public static String L_LTA;
	
	/**
	 * Archive folder title plus error texts; the E_ prefix is part of each key, so the bundle
	 * entries must carry it too.
	 */
	public static String T_SELECT_ARCHIVE_FOLDER;
	public static String E_IMAGE_RETRIEVE_FAILED;
	public static String E_CANT_FIND_PATH_ATT;
	public static String E_CANT_FIND_IMAGE_FILE;
	public static String E_INVALID_ARCHIVE_PATH;
	public static String E_CANT_CREATE_ARCHIVE_FOLDER;
	public static String E_CANT_COPY_FILE;
	public static String E_CANT_DELETE_FILE;
	public static String E_FAILED_TO_UPDATE_DB;
	
	/**
	 * Labels for the image toolbar's color and width settings.
	 */
	public static String L_IMAGE_TOOLBAR_COLOR;
	public static String L_IMAGE_TOOLBAR_WIDTH;
	
	/**
	 * Single label, read from the bundle under the same name.
	 */
	public static String L_IGNORED_BD;
	
	/**
	 * Labels for the image properties view.
	 */
	public static String L_IMAGE_PROPERTIES;
	public static String L_EXPOSURE_DATE;
	public static String L_FILE_INFO;
	
	/**
	 * Storage status and orientation labels; L_FAILED and L_FAILURE are separate keys with
	 * separate translations, so changing one leaves the other as it was.
	 */
	public static String L_IMAGE_IS_SCHEDULED_TO_BE_STORED;
	public static String L_STORAGE_STATUS;
	public static String L_DESTINATION;
	public static String L_COMMITMENT;
	public static String L_SUCCESS;
	public static String L_FAILED;
	public static String L_FAILURE;
	public static String L_STATUS;
	public static String L_COMMENTS;
	public static String L_SENSOR_ORIENTATION;
	public static String L_FLIP_HORIZONTALLY;
	public static String L_MIRROR;
	public static String L_XRAY_PARAMETERS;
	public static String L_ORIGINAL_IMAGE;
	public static String L_ORIENTATION;
	
	/**
	 * Labels for the toolbar menu and its show, hide, reset and customize actions.
	 */
	public static String L_TOOLBAR_PRINTEDITOR_HORIZONTAL;
	public static String L_TOOLBAR_2DIMAGING_HORIZONTAL;	
	public static String L_TOOLBAR_2DIMAGING_VERTICAL;
	public static String L_TOOLBAR_2DIMAGING_TITLE;
	public static String L_TOOLBAR_2DIMAGING_PROCESSING;
	public static String L_TOOLBAR_3DIMAGING_HORIZONTAL;
	public static String L_TOOLBAR_TOOLBARS;
	public static String L_TOOLBAR_HIDE_ALL;
	public static String L_TOOLBAR_SHOW_ALL;
	public static String L_TOOLBAR_RESET_TOOLBARS;
	public static String L_TOOLBAR_SHOW_LABELS;
	public static String L_TOOLBAR_SHOW_BORDERS;
	public static String L_TOOLBAR_CUSTOMIZE;
	public static String L_TOOLBAR_RESET_TOOLBAR;

	/**
	 * Labels naming where an image came from; each is a single independent lookup.
	 */
	public static String L_CR_SCANNER;
	public static String L_DICOM;
	public static String L_IMPORTED;
	public static String L_PM_CAMERA;
	public static String L_PM_SENSOR;
	public static String L_TWAIN;
	public static String L_OTHER;

	/**
	 * Labels for image parameter lists, from the group headings through device, program and jaw
	 * size entries.
	 */
	public static String L_ALL_PARAMETERS;
	public static String L_DIDAPI_PARAMETERS;
	public static String L_IMAGE_PARAMETERS;
	public static String L_DICOM_PARAMETERS;
	public static String L_DEVICE_ID;
	public static String L_NUMBER_OF_FRAMES;
	public static String L_PROGRAM;
	public static String L_PROGRAM_MAIN_NAME;
	public static String L_PROGRAM_SUB_NAME;
	public static String L_CHILD_MODE;
	public static String L_JAW_SIZE;
	public static String L_JAW_SIZE_LARGE;
	public static String L_JAW_SIZE_NARROW;
	public static String L_JAW_SIZE_NORMAL;
	
	/**
	 * Jaw shape label and its three option labels.
	 */
	public static String L_JAW_SHAPE;
	public static String L_JAW_SHAPE_SQUARE;
	public static String L_JAW_SHAPE_PROTRUSIVE;
	public static String L_JAW_SHAPE_NORMAL;

	/**
	 * Labels for magnification, layer position, segmentation mask and the left and right angle and
	 * position values.
	 */
	public static String L_MAGNIFICATION;
	public static String L_LAYER_POSITION;
	public static String L_SEGMENTATION_MASK_X;
	public static String L_SEGMENTATION_MASK_Y;
	public static String L_LEFT_ANGLE;
	public static String L_LEFT_POS;
	public static String L_RIGHT_ANGLE;
	public static String L_RIGHT_POS;

	/**
	 * Labels for the L_TOMO_ parameters, followed by device name, software version, resolution,
	 * ruler and frame.
	 */
	public static String L_TOMO_TYPE;
	public static String L_TOMO_SIDE;
	public static String L_TOMO_SIZE;
	public static String L_TOMO_TARGET;
	public static String L_TOMO_X;
	public static String L_TOMO_Y;
	public static String L_TOMO_DISTANCE;
	public static String L_TOMO_LAYER_THICKNESS;
	public static String L_TOMO_ANGLE;
	public static String L_TOMO_JAW;
	public static String L_DEVICE_NAME;
	public static String L_SW_VERSION;
	public static String L_RESOLUTION;
	public static String L_PA_RULER;
	public static String L_FRAME;

	/**
	 * Option labels used alongside the L_TOMO_ parameter labels above for side, size and jaw
	 * values.
	 */
	public static String L_TOMO_NARROW;
	public static String L_TOMO_TRANS;
	public static String L_TOMO_LEFT;
	public static String L_TOMO_RIGHT;
	public static String L_TOMO_SIZE_STANDARD;
	public static String L_TOMO_SIZE_FULL;
	public static String L_TOMO_JAW_UPPER;
	public static String L_TOMO_JAW_LOWER;
	public static String L_TOMO_JAW_BOTH;

	/**
	 * Labels for capture details, instance UIDs, rotation, mirroring and tooth sites.
	 */
	public static String L_EQN_VALUE;
	public static String L_IMAGE_CAPTURER;
	public static String L_IMAGE_SOURCE;
	public static String L_CAPTURE_WORKSTATION;
	public static String L_IMAGE_INSTANCE_UID;
	public static String L_STUDY_INSTANCE_UID;
	public static String L_SERIES_INSTANCE_UID;
	public static String L_ROTATION_ANGLE;
	public static String L_MIRRORED;
	public static String L_TOOTH_SITES;
	public static String L_PREGNANT_DURING_EXPOSURE;
	/**
	 * Cone label and its option labels; the suffixes such as B0 or 35 are part of the key names
	 * and are kept as written.
	 */
	public static String L_CONE;
	public static String L_CONE_SHORT;
	public static String L_CONE_LONG_ROUND;
	public static String L_CONE_RECT_B0;
	public static String L_CONE_RECT_B1;
	public static String L_CONE_RECT_B2;
	public static String L_CONE_RECT_35;
	
	/**
	 * Labels for sensor type, layer and crop.
	 */
	public static String L_SENSOR_TYPE;
	public static String L_LAYER;
	public static String L_CROP;
	
	/**
	 * Error and message texts for image reading and import; the ERR_ and MSG_ prefixes are part of
	 * the keys.
	 */
	public static String ERR_IMAGE_TYPE_REQUIRED;
	public static String MSG_UID_EXISTS;
	public static String ERR_FAILED_TO_DECODE_IMAGE;
	public static String ERR_FAILED_TO_READ_FILE;
	public static String ERR_FAILED_TO_READ_DICOM_FILE;
	public static String MSG_READING_DATA; 
	/**
	 * The cancel-import texts come in pairs, an MSG_ text and an L_ text, fetched as two separate
	 * keys.
	 */
	public static String MSG_CANCEL_TWAIN_IMPORT;
	public static String L_CANCEL_TWAIN_IMPORT;
	
	/**
	 * Same MSG_ and L_ pairing as the import pair above, for a second import source.
	 */
	public static String MSG_CANCEL_PROSCANNER_IMPORT;
	public static String L_CANCEL_PROSCANNER_IMPORT;
	
	/**
	 * Message texts for grayscale conversion and for a failed image save.
	 */
	public static String MSG_CONVERT_TO_GRAYSCALE;
	public static String MSG_IMAGE_SAVE_FAILED;
	
	/**
	 * Labels for the verification dialog, including the invalid-port and result texts; no port is
	 * validated here.
	 */
	public static String L_DICOM_VERIFICATION;
	public static String L_VERIFICATION_THROUGH_CLIENT;
	public static String L_VERIFICATION_THROUGH_SERVER;
	public static String L_INVALID_PORT_NUMBER;
	public static String L_VERIFICATION_FAILED;
	public static String L_VERIFICATION_SUCCESSFUL;
	
	/**
	 * Title for the patient information view.
	 */
	public static String T_PATIENT_INFO;
	
	/**
	 * Column-style labels for name and value pairs.
	 */
	public static String L_PARAMETER;
	public static String L_VALUE;
	
	/**
	 * Error and status texts for downloads, uploads and cloud connections.
	 */
	public static String ERR_DOWNLOAD_FAILED;
	public static String ERR_UPLOAD_FAILED;
	public static String MSG_DOWNLOAD_COMPLETED;
	public static String ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING;
	public static String ERR_CONNECTION_ERROR;
	public static String ERR_RECEIVER_ADDRESS_IS_MISSING;
	public static String L_CLOUD_SOURCE;
	public static String L_CLOUD_SETUP;
	public static String L_PLANMECA_ONLINE;
	
	/**
	 * Status labels for transfers and case lists; L_COULD_NOT_CONNECT is declared here but
	 * assigned in reload next to the cloud source and setup labels.
	 */
	public static String L_COULD_NOT_CONNECT;
	public static String L_DELETE_IN_PROGRESS;
	public static String L_TRANSFER_IN_PROGRESS;
	public static String L_DOWNLOAD_IN_PROGRESS;	
	public static String L_UPLOADED;
	public static String L_DOWNLOADED;	
	public static String L_CASE_CREATED;
	public static String L_ACTIVE_CASES;
	public static String L_DOWNLOAD;
	public static String L_DELETED;
	public static String L_OBSOLETE;
	public static String L_SIZE;
	public static String L_UPDATED_DATE;
	public static String L_COMMENT;
	
	/**
	 * Labels for case, history, account and log views.
	 */
	public static String L_NEW_CASE;
	public static String L_CASE_HISTORY;
	public static String L_USER_ACCOUNT;
	public static String L_LOG_LIST;
	
	/**
	 * Labels for the send dialog; L_KB and L_MB are unit labels only, and no size is converted in
	 * this class.
	 */
	public static String L_SEND_TO;
	public static String L_RECENT;
	public static String L_PATIENT;
	public static String L_INCLUDE_VIEWER;
	public static String L_PACKAGE_SIZE_ESTIMATE;
	public static String L_KB;
	public static String L_MB;
	public static String L_SEND;
	public static String L_RESEND;
	public static String L_USER;
	public static String L_TEST_CONNECTION;
	public static String L_PACKAGE_SIZE;
	public static String L_CALCULATES;
	/**
	 * Login labels; only the display texts live here, and no user name or password value is stored
	 * by this class.
	 */
	public static String L_USERNAME; 
	public static String L_PASSWORD;
	public static String L_LOGIN;
	public static String L_CLOUD_LOGIN;
	
	/**
	 * Texts for opening a received case and naming its sender.
	 */
	public static String MSG_OPEN_CASE_FOR_VIEWING;
	public static String L_CASE;
	public static String L_SENDER;	
	
	/**
	 * Single label, fetched under its own name.
	 */
	public static String L_SEND_AS_VIEWER_IMG;
	
	/**
	 * Account and order messages; each order message is split into three separate keys, LINE1 to
	 * LINE3, so a translation must supply all three.
	 */
	public static String L_ACCOUNT_USAGE;
	public static String L_NEW_PATIENT;
	public static String E_FAILED_TO_EXTRACT;
	public static String L_CHECK_YOUR_PASSWORD;
	public static String MSG_ORDER_NOT_VALID_LINE1;
	public static String MSG_ORDER_NOT_VALID_LINE2;
	public static String MSG_ORDER_NOT_VALID_LINE3;
	public static String MSG_ORDER_ORDER_FULL_LINE1;
	public static String MSG_ORDER_ORDER_FULL_LINE2;
	public static String MSG_ORDER_ORDER_FULL_LINE3;
	
	/**
	 * Server and connection error texts, kept as separate short keys rather than one combined
	 * message.
	 */
	public static String L_SERVER_UNDER_MAINTENANCE;
	public static String L_CHECK_PLANMECA_ONLINE;
	public static String L_WRONG_CREDENTIALS;
	public static String L_SERVER_DENIED;
	public static String L_CHECK_SERVER_AND_PORT;
	public static String E_SERVER_UNABLE_TO_PROCESS;
	public static String L_TRY_AGAIN_LATER;
	public static String E_CLOUD_SERVER_NOT_REACHED;
	public static String L_CLOUD_CHECK_CABLE_CONNECTIONS;
	public static String E_UNDER_HEAVY_TRAFFIC;
	public static String E_NO_CONTENT_RECEIVED;
	public static String L_CHECK_NETWORK_AND_PROXY;
	public static String L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS2;
	public static String L_CLOUD_CASE_NO_AVAILABLE;
	public static String E_KEY_EXPORT_FAILED;
	
	/**
	 * Labels for package contents and attachment selection.
	 */
	public static String L_FILE_NAME;
	public static String L_FORMAT;
	public static String L_FILE_DATE;
	public static String L_ATTACHMENT_DATE;
	public static String L_ADDED_BY;
	public static String L_CLOUD_PACKAGE_CONTENTS;
	public static String L_IMAGES;
	public static String L_SEMD_PROCESSED;
	public static String L_SURFACE_MODELS;
	public static String L_ATTACHMENTS;
	public static String L_CASE_DESCRIPTION;
	public static String L_SEND_EMAIL_DL_LINK;
	public static String L_INCLUDE_ROMEXIS_VIEWER;
	public static String L_ADD;
	public static String L_REMOVE;
	public static String L_SELECT_ATTACHMENTS;
	
	/**
	 * Texts for inactive orders, exceeded quotas and contact handling.
	 */
	public static String L_CLOUD_ORDER_INACTIVE;
	public static String L_CLOUD_QUOTA_EXCEEDED;
	public static String MSG_CASE_UPLOADED;
	public static String MSG_MONITOR_PROCESS;
	public static String L_ADDITIONAL;
	public static String L_CONTACTS;
	public static String L_REVERSE_CHARGED;
	public static String L_SELECT_CONTACT;
	public static String MSG_RECEIVER_INACTIVE;
	public static String MSG_RECEIVER_QUOTA_EXCEEDED;
	public static String MSG_CAN_STILL_SEND;
	
	/**
	 * Messages for a cloud case that cannot be found and the prompt to load it again.
	 */
	public static String MSG_CLOUD_CASE_NOT_FOUND;
	public static String MSG_LOAD_CLOUD_CASE_AGAIN;
	
	/**
	 * L_DDX_ labels, then several unrelated labels; L_CROWN_FILES_MISSING is declared here but
	 * assigned earlier in reload, next to L_CASE and L_SENDER.
	 */
	public static String L_DDX_ACCOUNTS; 
	public static String L_DDX_NEW_CASE_BUT; 
	public static String L_DDX_EXISTING_CASE_BUT; 
	public static String L_DDX_SELECTED_CASE; 
	public static String L_DDX_SHARED_ACCOUNTS;
	public static String L_CROWN_FILES_MISSING;
	public static String L_CHOOSE_COLOR;
	public static String L_APPLY_ALL_TYPES;
	public static String L_APPLY_ALL_HORZ_LENGTHS;
	public static String L_APPLY_ALL_VERT_LENGTHS;
	
	/**
	 * Labels and prompts for exporting, importing and generating keys; these are only texts and
	 * hold no key material.
	 */
	public static String L_EXPORT_KEYS;
	public static String L_IMPORT_KEYS;
	public static String L_GENERATE_NEW_KEYS;
	public static String L_FAILED_STORE_USERS_KEYS_TO_CLOUD;
	public static String L_CONNECTION_FAILED;
	public static String L_FAILED_STORE_USERS_KEYS_TO_DB;
	public static String L_FAILED_TO_CONNECT_CLOUD;
	public static String L_KEY_EXPORTED_TO;
	public static String L_AUTHENTICATION_FAILED;
	public static String L_WRONG_ACCOUNT_ID_OR_PW;
	public static String L_INVALID_KEY;
	public static String L_KEY_IMPORT_FAILED;
	public static String L_PW_FOR_CLOUD_IS_MISSING;
	public static String L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER;
	public static String L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT;
	public static String L_USERNAME_OR_PW_FOR_CLOUD_IS_INCORRECT;
	public static String L_DO_YOU_WANT_TO_SAVE_KEYS_ANYWAY;
	public static String L_CANNOT_VALIDATE_CLOUD_LOGIN_CREDENTIALS;
	public static String L_IMPORT_NEW_KEY;
	public static String L_IGNORE;
	public static String L_CLOUD_PUB_KEY_DOES_NOT_CORRESPOND_GIVEN_PRIVATE_KEY;
	public static String L_DO_YOU_WANT_TO_IMPORT_NEW_KEY;
	public static String L_GENERATE_NEW_KEY_DATA_WILL_BE_LOST;
	public static String L_IGNORE_FOR_NOW;
	public static String L_YOU_ARE_ABOUT_TO_GENERATE_NEW_KEYS_FOR_CLOUD;
	public static String L_ARE_YOU_SURE_YOU_WANT_GENERATE_DATA_WILL_BE_LOST;
	public static String L_YOU_CAN_STILL_CANCEL_PROCESS_AT_THIS_POINT;
	public static String L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED;
	
	/**
	 * Labels for the duplicate-patient prompt and for case name, array size and the two send
	 * options.
	 */
	public static String L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS;
	public static String L_UNITE_WITH_SELECTED_PATIENT_OR_ADD_AS_NEW_PATIENT;
	public static String L_CASE_NAME;
	public static String L_ARRAY_SIZE;
	public static String L_SEND_ONLY_CADCAM_STLS;
	public static String L_SEND_NATIVE_PLANCAD;
	
	/**
	 * Restart notice and contact-list labels.
	 */
	public static String MSG_CLOUD_SETTINGS_REQUIRE_RESTART;
	public static String L_ACCEPTS_REVERSE_CHARGES;
	public static String L_SEARCH_CONTACTS;
	public static String L_ADD_TO_CONTACTS;
	public static String L_MY_CONTACTS;
	public static String L_REMOVE_CONTACT;
	
	/**
	 * Last text field; it is also the last assignment in reload.
	 */
	public static String L_CLOUD_CREDS_DONT_MATCH;
	
	/**
	 * Base name handed to getResBundle; it equals this class's fully qualified name. It is a
	 * compile-time constant, so it already holds its value when the static block below runs, and
	 * being package-private it is visible to other classes in belsatec.res.
	 */
	static final String MESSAGE_FILE = "belsatec.res.ResBase";
	
	/**
	 * As the only constructor and private, it blocks instances and means no other top-level class
	 * can extend ResBase.
	 */
	private ResBase() {
		/*
		 * Intended not to be instantiated
		 */
	}
	
	static {
		// Runs once, during class initialization. If reload throws here, initialization fails with
		// ExceptionInInitializerError, and any later use of ResBase in the same class loader then
		// fails with NoClassDefFoundError.
		reload();
	}

	/**
	 * Reassigns each text field from a freshly obtained bundle and leaves the icon constants
	 * untouched. Code that already copied a text, for example into a label, keeps the earlier text
	 * until it reads the field again. To add a text, declare the field and add a matching line
	 * here; otherwise it keeps its default null.
	 */
	public static void reload() {
		// A single bundle is obtained per call and used by every lookup below, so all texts
		// assigned in one reload come from the same bundle.
		ResourceBundle rb = getResBundle(MESSAGE_FILE);

		// The field name and the key are the same text, as in T_STUDY = getResString(rb,
		// "T_STUDY"). Renaming a field does not change the quoted key, so the field, the key and
		// the bundle entry have to be changed together.
		T_STUDY = getResString(rb, "T_STUDY");
		T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE = getResString(rb, "T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE");
		T_IMAGE_IS_ALREADY_IN_THE_STUDY = getResString(rb, "T_IMAGE_IS_ALREADY_IN_THE_STUDY");
		T_NO_FREE_SLOT_FOUND_IN_THE_STUDY = getResString(rb, "T_NO_FREE_SLOT_FOUND_IN_THE_STUDY");
		T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE = getResString(rb, "T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE");
		T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED = getResString(rb, "T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED");
		T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED = getResString(rb, "T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED");
		T_ONLY_PHOTOS_CAN_BE_ASSIGNED = getResString(rb, "T_ONLY_PHOTOS_CAN_BE_ASSIGNED");
		T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED = getResString(rb, "T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED");
		T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED = getResString(rb, "T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED");
		T_ARRANGE_IMAGES = getResString(rb, "T_ARRANGE_IMAGES");
		T_INCOMPATIBLE_IMAGE_TYPES = getResString(rb, "T_INCOMPATIBLE_IMAGE_TYPES");
		T_MOVE_IMAGE = getResString(rb, "T_MOVE_IMAGE");
		T_SWAP_IMAGES = getResString(rb, "T_SWAP_IMAGES");
		T_ARRANGE_IMAGES_IN_STUDY = getResString(rb, "T_ARRANGE_IMAGES_IN_STUDY");
		T_DETACH_IMAGE_FROM_STUDY = getResString(rb, "T_DETACH_IMAGE_FROM_STUDY");
		T_DETACH_IMAGE = getResString(rb, "T_DETACH_IMAGE");

		// Status texts, fetched in the same order as they are declared.
		T_SC_SUCCESS = getResString(rb, "T_SC_SUCCESS");
		T_SC_UNKNOWN_FAILURE = getResString(rb, "T_SC_UNKNOWN_FAILURE");
		T_SC_PROCESSING_FAILURE = getResString(rb, "T_SC_PROCESSING_FAILURE");
		T_SC_NO_SUCH_OBJECT_INSTANCE = getResString(rb, "T_SC_NO_SUCH_OBJECT_INSTANCE");
		T_SC_RESOURCE_LIMITATION = getResString(rb, "T_SC_RESOURCE_LIMITATION");
		T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED = getResString(rb, "T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED");
		T_SC_CLASS_INSTANCE_CONFLICT = getResString(rb, "T_SC_CLASS_INSTANCE_CONFLICT");
		T_SC_DUPLICATE_TRANSACTION_UID = getResString(rb, "T_SC_DUPLICATE_TRANSACTION_UID");

		// Transfer-syntax labels, fetched in declaration order.
		T_TS_NO_RESTRICTION = getResString(rb, "T_TS_NO_RESTRICTION");
		T_TS_IMPLICIT_VR_LITTLE_ENDIAN = getResString(rb, "T_TS_IMPLICIT_VR_LITTLE_ENDIAN");
		T_TS_EXPLICIT_VR_LITTLE_ENDIAN = getResString(rb, "T_TS_EXPLICIT_VR_LITTLE_ENDIAN");
		T_TS_EXPLICIT_VR_BIG_ENDIAN = getResString(rb, "T_TS_EXPLICIT_VR_BIG_ENDIAN");
		T_TS_SUPPORTED_TRANSFER_SYNTAXES = getResString(rb, "T_TS_SUPPORTED_TRANSFER_SYNTAXES");
		T_TS_ATLEAST_ONE_MUST_BE_CHECKED = getResString(rb, "T_TS_ATLEAST_ONE_MUST_BE_CHECKED");
		
		T_AE_ALREADY_EXISTS = getResString(rb, "T_AE_ALREADY_EXISTS");
		T_AE_FAILED_TO_INSERT = getResString(rb, "T_AE_FAILED_TO_INSERT");
		T_AE_FAILED_TO_UPDATE = getResString(rb, "T_AE_FAILED_TO_UPDATE");

		T_IS_REQUIRED = getResString(rb, "T_IS_REQUIRED");

		// Fetches the button labels and then the stack-opening texts.
		L_FOLDER = getResString(rb, "L_FOLDER");
		L_FILENAME = getResString(rb, "L_FILENAME");
		L_OK = getResString(rb, "L_OK");
		L_CANCEL = getResString(rb, "L_CANCEL");
		T_IMAGE_STACK = getResString(rb, "T_IMAGE_STACK");
		T_IMAGE_OPEN = getResString(rb, "T_IMAGE_OPEN");
		T_HOW_TO_OPEN_STACK = getResString(rb, "T_HOW_TO_OPEN_STACK");
		T_WHICH_IMAGES_TO_MOVE = getResString(rb, "T_WHICH_IMAGES_TO_MOVE");
		T_WHOLE_STACK = getResString(rb, "T_WHOLE_STACK");
		T_CURRENT_LAYER = getResString(rb, "T_CURRENT_LAYER");
		T_MIDDLE_LAYER = getResString(rb, "T_MIDDLE_LAYER");
		T_TOP_LAYER = getResString(rb, "T_TOP_LAYER");
		T_OPEN_ALL_STACK_IMAGES = getResString(rb, "T_OPEN_ALL_STACK_IMAGES");
		T_OPEN_AS_A_STACK = getResString(rb, "T_OPEN_AS_A_STACK"); 
	
		// Statistic labels; trailing spaces on these lines do not affect the keys.
		L_MIN = getResString(rb, "L_MIN");
		L_MAX = getResString(rb, "L_MAX"); 
		L_AVERAGE = getResString(rb, "L_AVERAGE"); 
		L_STD_DEV = getResString(rb, "L_STD_DEV"); 
		L_LTA = getResString(rb, "L_LTA"); 
				
		// Archive-related texts, fetched in declaration order.
		T_SELECT_ARCHIVE_FOLDER = getResString(rb, "T_SELECT_ARCHIVE_FOLDER");
		E_IMAGE_RETRIEVE_FAILED = getResString(rb, "E_IMAGE_RETRIEVE_FAILED");
		E_CANT_FIND_PATH_ATT = getResString(rb, "E_CANT_FIND_PATH_ATT");
		E_CANT_FIND_IMAGE_FILE = getResString(rb, "E_CANT_FIND_IMAGE_FILE");
		E_INVALID_ARCHIVE_PATH = getResString(rb, "E_INVALID_ARCHIVE_PATH");
		E_CANT_CREATE_ARCHIVE_FOLDER = getResString(rb, "E_CANT_CREATE_ARCHIVE_FOLDER");
		E_CANT_COPY_FILE = getResString(rb, "E_CANT_COPY_FILE");
		E_CANT_DELETE_FILE = getResString(rb, "E_CANT_DELETE_FILE");
		E_FAILED_TO_UPDATE_DB = getResString(rb, "E_FAILED_TO_UPDATE_DB");

		L_IMAGE_TOOLBAR_COLOR = getResString(rb, "L_IMAGE_TOOLBAR_COLOR");
		L_IMAGE_TOOLBAR_WIDTH = getResString(rb, "L_IMAGE_TOOLBAR_WIDTH");

		L_IGNORED_BD = getResString(rb, "L_IGNORED_BD");

		L_IMAGE_PROPERTIES = getResString(rb, "L_IMAGE_PROPERTIES");
		L_EXPOSURE_DATE = getResString(rb, "L_EXPOSURE_DATE");
		L_FILE_INFO = getResString(rb, "L_FILE_INFO");

		L_IMAGE_IS_SCHEDULED_TO_BE_STORED = getResString(rb, "L_IMAGE_IS_SCHEDULED_TO_BE_STORED");
		L_STORAGE_STATUS = getResString(rb, "L_STORAGE_STATUS");
		L_DESTINATION = getResString(rb, "L_DESTINATION");
		L_COMMITMENT = getResString(rb, "L_COMMITMENT");
		L_SUCCESS = getResString(rb, "L_SUCCESS");
		L_FAILED = getResString(rb, "L_FAILED");
		L_FAILURE = getResString(rb, "L_FAILURE");
		L_STATUS = getResString(rb, "L_STATUS");
		L_COMMENTS = getResString(rb, "L_COMMENTS");
		L_SENSOR_ORIENTATION = getResString(rb, "L_SENSOR_ORIENTATION");
		// L_ORIENTATION is declared last in its group but assigned here; the position makes no
		// difference because each assignment is an independent lookup.
		L_ORIENTATION = getResString(rb, "L_ORIENTATION");
		L_FLIP_HORIZONTALLY = getResString(rb, "L_FLIP_HORIZONTALLY");
		L_MIRROR = getResString(rb, "L_MIRROR");
		L_XRAY_PARAMETERS = getResString(rb, "L_XRAY_PARAMETERS");
		L_ORIGINAL_IMAGE =  getResString(rb, "L_ORIGINAL_IMAGE");

		// Toolbar labels, fetched in declaration order.
		L_TOOLBAR_PRINTEDITOR_HORIZONTAL = getResString(rb, "L_TOOLBAR_PRINTEDITOR_HORIZONTAL");
		L_TOOLBAR_2DIMAGING_HORIZONTAL = getResString(rb, "L_TOOLBAR_2DIMAGING_HORIZONTAL");
		L_TOOLBAR_2DIMAGING_VERTICAL = getResString(rb, "L_TOOLBAR_2DIMAGING_VERTICAL");
		L_TOOLBAR_2DIMAGING_TITLE = getResString(rb, "L_TOOLBAR_2DIMAGING_TITLE");
		L_TOOLBAR_2DIMAGING_PROCESSING = getResString(rb, "L_TOOLBAR_2DIMAGING_PROCESSING");
		L_TOOLBAR_3DIMAGING_HORIZONTAL = getResString(rb, "L_TOOLBAR_3DIMAGING_HORIZONTAL");
		L_TOOLBAR_TOOLBARS = getResString(rb, "L_TOOLBAR_TOOLBARS");
		L_TOOLBAR_HIDE_ALL = getResString(rb, "L_TOOLBAR_HIDE_ALL");
		L_TOOLBAR_SHOW_ALL = getResString(rb, "L_TOOLBAR_SHOW_ALL");
		L_TOOLBAR_RESET_TOOLBARS = getResString(rb, "L_TOOLBAR_RESET_TOOLBARS");
		L_TOOLBAR_SHOW_LABELS = getResString(rb, "L_TOOLBAR_SHOW_LABELS");
		L_TOOLBAR_SHOW_BORDERS = getResString(rb, "L_TOOLBAR_SHOW_BORDERS");
		L_TOOLBAR_CUSTOMIZE = getResString(rb, "L_TOOLBAR_CUSTOMIZE");
		L_TOOLBAR_RESET_TOOLBAR = getResString(rb, "L_TOOLBAR_RESET_TOOLBAR");

		L_CR_SCANNER = getResString(rb, "L_CR_SCANNER");
		L_DICOM = getResString(rb, "L_DICOM");
		L_IMPORTED = getResString(rb, "L_IMPORTED");
		L_PM_CAMERA = getResString(rb, "L_PM_CAMERA");
		L_PM_SENSOR = getResString(rb, "L_PM_SENSOR");
		L_TWAIN = getResString(rb, "L_TWAIN");
		L_OTHER = getResString(rb, "L_OTHER");

		// Parameter labels from L_ALL_PARAMETERS through L_FRAME, fetched in declaration order.
		L_ALL_PARAMETERS = getResString(rb, "L_ALL_PARAMETERS"); 			
		L_DIDAPI_PARAMETERS = getResString(rb, "L_DIDAPI_PARAMETERS"); 		
		L_IMAGE_PARAMETERS = getResString(rb, "L_IMAGE_PARAMETERS"); 		
		L_DICOM_PARAMETERS = getResString(rb, "L_DICOM_PARAMETERS"); 		
		L_DEVICE_ID = getResString(rb, "L_DEVICE_ID"); 				
		L_NUMBER_OF_FRAMES = getResString(rb, "L_NUMBER_OF_FRAMES"); 		
		L_PROGRAM = getResString(rb, "L_PROGRAM"); 					
		L_PROGRAM_MAIN_NAME = getResString(rb, "L_PROGRAM_MAIN_NAME"); 		
		L_PROGRAM_SUB_NAME = getResString(rb, "L_PROGRAM_SUB_NAME"); 		
		L_CHILD_MODE = getResString(rb, "L_CHILD_MODE"); 				
		L_JAW_SIZE = getResString(rb, "L_JAW_SIZE"); 				
		L_JAW_SIZE_LARGE = getResString(rb, "L_JAW_SIZE_LARGE"); 	
		L_JAW_SIZE_NARROW = getResString(rb, "L_JAW_SIZE_NARROW"); 	
		L_JAW_SIZE_NORMAL = getResString(rb, "L_JAW_SIZE_NORMAL"); 	
		L_JAW_SHAPE = getResString(rb, "L_JAW_SHAPE"); 				
		L_JAW_SHAPE_SQUARE = getResString(rb, "L_JAW_SHAPE_SQUARE"); 		
		L_JAW_SHAPE_PROTRUSIVE = getResString(rb, "L_JAW_SHAPE_PROTRUSIVE");
		L_JAW_SHAPE_NORMAL = getResString(rb, "L_JAW_SHAPE_NORMAL");
		L_MAGNIFICATION = getResString(rb, "L_MAGNIFICATION"); 			
		L_LAYER_POSITION = getResString(rb, "L_LAYER_POSITION"); 			
		L_SEGMENTATION_MASK_X = getResString(rb, "L_SEGMENTATION_MASK_X"); 	
		L_SEGMENTATION_MASK_Y = getResString(rb, "L_SEGMENTATION_MASK_Y");	
		L_LEFT_ANGLE = getResString(rb, "L_LEFT_ANGLE"); 				
		L_LEFT_POS = getResString(rb, "L_LEFT_POS"); 				
		L_RIGHT_ANGLE = getResString(rb, "L_RIGHT_ANGLE"); 			
		L_RIGHT_POS = getResString(rb, "L_RIGHT_POS"); 				
		L_TOMO_TYPE = getResString(rb, "L_TOMO_TYPE"); 				
		L_TOMO_SIDE = getResString(rb, "L_TOMO_SIDE"); 				
		L_TOMO_SIZE = getResString(rb, "L_TOMO_SIZE"); 				
		L_TOMO_TARGET = getResString(rb, "L_TOMO_TARGET"); 			
		L_TOMO_X = getResString(rb, "L_TOMO_X"); 					
		L_TOMO_Y = getResString(rb, "L_TOMO_Y"); 					
		L_TOMO_DISTANCE = getResString(rb, "L_TOMO_DISTANCE"); 		
		L_TOMO_LAYER_THICKNESS = getResString(rb, "L_TOMO_LAYER_THICKNESS");
		L_TOMO_ANGLE = getResString(rb, "L_TOMO_ANGLE"); 			
		L_TOMO_JAW = getResString(rb, "L_TOMO_JAW"); 				
		L_DEVICE_NAME = getResString(rb, "L_DEVICE_NAME"); 			
		L_SW_VERSION = getResString(rb, "L_SW_VERSION");	
		L_RESOLUTION = getResString(rb, "L_RESOLUTION");
		L_PA_RULER = getResString(rb, "L_PA_RULER");
		L_FRAME = getResString(rb, "L_FRAME");
		
		// Option labels for the L_TOMO_ parameters.
		L_TOMO_NARROW = getResString(rb, "L_TOMO_NARROW"); 			
		L_TOMO_TRANS = getResString(rb, "L_TOMO_TRANS"); 				
		L_TOMO_LEFT = getResString(rb, "L_TOMO_LEFT"); 				
		L_TOMO_RIGHT = getResString(rb, "L_TOMO_RIGHT"); 				
		L_TOMO_SIZE_STANDARD = getResString(rb, "L_TOMO_SIZE_STANDARD"); 		
		L_TOMO_SIZE_FULL = getResString(rb, "L_TOMO_SIZE_FULL");		
		L_TOMO_JAW_UPPER = getResString(rb, "L_TOMO_JAW_UPPER"); 		
		L_TOMO_JAW_LOWER = getResString(rb, "L_TOMO_JAW_LOWER"); 			
		L_TOMO_JAW_BOTH = getResString(rb, "L_TOMO_JAW_BOTH");			

		// Capture-detail and cone labels; the padding in L_IMAGE_SOURCE   = is only whitespace.
		L_EQN_VALUE = getResString(rb, "L_EQN_VALUE"); 				
		L_IMAGE_CAPTURER = getResString(rb, "L_IMAGE_CAPTURER");		
		L_IMAGE_SOURCE   = getResString(rb, "L_IMAGE_SOURCE"); 		
		L_CAPTURE_WORKSTATION = getResString(rb, "L_CAPTURE_WORKSTATION"); 	
		L_IMAGE_INSTANCE_UID = getResString(rb, "L_IMAGE_INSTANCE_UID");		
		L_STUDY_INSTANCE_UID = getResString(rb, "L_STUDY_INSTANCE_UID");		
		L_SERIES_INSTANCE_UID = getResString(rb, "L_SERIES_INSTANCE_UID");	
		L_ROTATION_ANGLE = getResString(rb, "L_ROTATION_ANGLE");	
		L_MIRRORED = getResString(rb, "L_MIRRORED");
		L_TOOTH_SITES = getResString(rb, "L_TOOTH_SITES");
		L_PREGNANT_DURING_EXPOSURE = getResString(rb, "L_PREGNANT_DURING_EXPOSURE");
		L_CONE = getResString(rb, "L_CONE");
		L_CONE_SHORT = getResString(rb, "L_CONE_SHORT");
		L_CONE_LONG_ROUND = getResString(rb, "L_CONE_LONG_ROUND");
		L_CONE_RECT_B0 = getResString(rb, "L_CONE_RECT_B0");
		L_CONE_RECT_B1 = getResString(rb, "L_CONE_RECT_B1");
		L_CONE_RECT_B2 = getResString(rb, "L_CONE_RECT_B2");
		L_CONE_RECT_35 = getResString(rb, "L_CONE_RECT_35");

		L_SENSOR_TYPE = getResString(rb, "L_SENSOR_TYPE");
		L_LAYER = getResString(rb, "L_LAYER");
		L_CROP = getResString(rb, "L_CROP");
		
		// Image-reading and import texts, including both members of each cancel-import pair.
		ERR_IMAGE_TYPE_REQUIRED = getResString(rb, "ERR_IMAGE_TYPE_REQUIRED"); 	
		MSG_UID_EXISTS = getResString(rb, "MSG_UID_EXISTS");			
		ERR_FAILED_TO_DECODE_IMAGE = getResString(rb, "ERR_FAILED_TO_DECODE_IMAGE");
		ERR_FAILED_TO_READ_FILE = getResString(rb, "ERR_FAILED_TO_READ_FILE");		
		ERR_FAILED_TO_READ_DICOM_FILE = getResString(rb, "ERR_FAILED_TO_READ_DICOM_FILE");	
		MSG_READING_DATA = getResString(rb, "MSG_READING_DATA");                                                                            
		MSG_CANCEL_TWAIN_IMPORT = getResString(rb, "MSG_CANCEL_TWAIN_IMPORT");
		L_CANCEL_TWAIN_IMPORT = getResString(rb, "L_CANCEL_TWAIN_IMPORT");
		
		MSG_CANCEL_PROSCANNER_IMPORT = getResString(rb, "MSG_CANCEL_PROSCANNER_IMPORT");
		L_CANCEL_PROSCANNER_IMPORT = getResString(rb, "L_CANCEL_PROSCANNER_IMPORT");
		
		MSG_CONVERT_TO_GRAYSCALE = getResString(rb, "MSG_CONVERT_TO_GRAYSCALE"); 
		MSG_IMAGE_SAVE_FAILED = getResString(rb, "MSG_IMAGE_SAVE_FAILED"); 
		
		// Labels for the verification dialog.
		L_DICOM_VERIFICATION = getResString(rb, "L_DICOM_VERIFICATION");
		L_VERIFICATION_THROUGH_CLIENT = getResString(rb, "L_VERIFICATION_THROUGH_CLIENT");
		L_VERIFICATION_THROUGH_SERVER = getResString(rb, "L_VERIFICATION_THROUGH_SERVER");
		L_INVALID_PORT_NUMBER = getResString(rb, "L_INVALID_PORT_NUMBER");
		L_VERIFICATION_FAILED = getResString(rb, "L_VERIFICATION_FAILED");
		L_VERIFICATION_SUCCESSFUL = getResString(rb, "L_VERIFICATION_SUCCESSFUL");
		
		// These three are declared in the cloud groups further up but assigned here; as elsewhere,
		// the order of the lookups does not change the result.
		L_COULD_NOT_CONNECT= getResString(rb, "L_COULD_NOT_CONNECT");
		L_CLOUD_SOURCE= getResString(rb, "L_CLOUD_SOURCE");
		L_CLOUD_SETUP = getResString(rb, "L_CLOUD_SETUP");
		
		T_PATIENT_INFO = getResString(rb, "T_PATIENT_INFO");
		
		L_PARAMETER = getResString(rb, "L_PARAMETER");
		L_VALUE = getResString(rb, "L_VALUE");
		
		// Assigned on its own, away from L_CLOUD_SOURCE and L_CLOUD_SETUP, which sit next to it in
		// the declarations.
		L_PLANMECA_ONLINE = getResString(rb, "L_PLANMECA_ONLINE");
		
		// Download and upload texts; MSG_DOWNLOAD_COMPLETED is declared between the ERR_ fields
		// but fetched after them.
		ERR_DOWNLOAD_FAILED = getResString(rb, "ERR_DOWNLOAD_FAILED");
		ERR_UPLOAD_FAILED = getResString(rb, "ERR_UPLOAD_FAILED");
		ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING = getResString(rb, "ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING");
		ERR_CONNECTION_ERROR = getResString(rb, "ERR_CONNECTION_ERROR");
		ERR_RECEIVER_ADDRESS_IS_MISSING = getResString(rb, "ERR_RECEIVER_ADDRESS_IS_MISSING");
		MSG_DOWNLOAD_COMPLETED = getResString(rb, "MSG_DOWNLOAD_COMPLETED");
		
		L_DELETE_IN_PROGRESS = getResString(rb, "L_DELETE_IN_PROGRESS");
		L_TRANSFER_IN_PROGRESS = getResString(rb, "L_TRANSFER_IN_PROGRESS");
		L_DOWNLOAD_IN_PROGRESS = getResString(rb, "L_DOWNLOAD_IN_PROGRESS");		
		L_UPLOADED = getResString(rb, "L_UPLOADED");
		L_DOWNLOADED = getResString(rb, "L_DOWNLOADED");		
		L_CASE_CREATED = getResString(rb, "L_CASE_CREATED");
		L_ACTIVE_CASES = getResString(rb, "L_ACTIVE_CASES");
		L_DOWNLOAD = getResString(rb, "L_DOWNLOAD");
		L_DELETED = getResString(rb, "L_DELETED");
		L_OBSOLETE= getResString(rb, "L_OBSOLETE");
		L_SIZE = getResString(rb, "L_SIZE");
		L_UPDATED_DATE = getResString(rb, "L_UPDATED_DATE");
		L_COMMENT = getResString(rb, "L_COMMENT");
		
		L_NEW_CASE = getResString(rb, "L_NEW_CASE");
		L_CASE_HISTORY = getResString(rb, "L_CASE_HISTORY");
		L_USER_ACCOUNT = getResString(rb, "L_USER_ACCOUNT");
		L_LOG_LIST = getResString(rb, "L_LOG_LIST");
		
		L_SEND_TO = getResString(rb, "L_SEND_TO");
		L_RECENT = getResString(rb, "L_RECENT");
		L_PATIENT = getResString(rb, "L_PATIENT");
		L_INCLUDE_VIEWER = getResString(rb, "L_INCLUDE_VIEWER");
		L_PACKAGE_SIZE_ESTIMATE = getResString(rb, "L_PACKAGE_SIZE_ESTIMATE");
		L_KB = getResString(rb, "L_KB");
		L_MB = getResString(rb, "L_MB");
		L_SEND = getResString(rb, "L_SEND");
		L_RESEND = getResString(rb, "L_RESEND");
		L_USER = getResString(rb, "L_USER");
		L_TEST_CONNECTION = getResString(rb, "L_TEST_CONNECTION");
		L_PACKAGE_SIZE = getResString(rb, "L_PACKAGE_SIZE");
		L_CALCULATES = getResString(rb, "L_CALCULATES");
		L_USERNAME = getResString(rb, "L_USERNAME");
		L_PASSWORD = getResString(rb, "L_PASSWORD");
		L_LOGIN = getResString(rb, "L_LOGIN");
		L_CLOUD_LOGIN = getResString(rb, "L_CLOUD_LOGIN");
		
		MSG_OPEN_CASE_FOR_VIEWING = getResString(rb, "MSG_OPEN_CASE_FOR_VIEWING");
		L_CASE = getResString(rb, "L_CASE");
		L_SENDER = getResString(rb, "L_SENDER");
		// Declared among the L_DDX_ labels but assigned here beside the case and sender labels.
		L_CROWN_FILES_MISSING = getResString(rb, "L_CROWN_FILES_MISSING");
		
		L_SEND_AS_VIEWER_IMG = getResString(rb, "L_SEND_AS_VIEWER_IMG");
		
		L_ACCOUNT_USAGE = getResString(rb, "L_ACCOUNT_USAGE");
		L_NEW_PATIENT = getResString(rb, "L_NEW_PATIENT");
		E_FAILED_TO_EXTRACT = getResString(rb, "E_FAILED_TO_EXTRACT");
		L_CHECK_YOUR_PASSWORD = getResString(rb, "L_CHECK_YOUR_PASSWORD");
		// All three lines of each order message are fetched as separate keys.
		MSG_ORDER_NOT_VALID_LINE1 = getResString(rb, "MSG_ORDER_NOT_VALID_LINE1");
		MSG_ORDER_NOT_VALID_LINE2 = getResString(rb, "MSG_ORDER_NOT_VALID_LINE2");
		MSG_ORDER_NOT_VALID_LINE3 = getResString(rb, "MSG_ORDER_NOT_VALID_LINE3");
		MSG_ORDER_ORDER_FULL_LINE1 = getResString(rb, "MSG_ORDER_ORDER_FULL_LINE1");
		MSG_ORDER_ORDER_FULL_LINE2 = getResString(rb, "MSG_ORDER_ORDER_FULL_LINE2");
		MSG_ORDER_ORDER_FULL_LINE3 = getResString(rb, "MSG_ORDER_ORDER_FULL_LINE3");
		
		L_SERVER_UNDER_MAINTENANCE = getResString(rb, "L_SERVER_UNDER_MAINTENANCE");
		L_CHECK_PLANMECA_ONLINE = getResString(rb, "L_CHECK_PLANMECA_ONLINE");
		L_WRONG_CREDENTIALS = getResString(rb, "L_WRONG_CREDENTIALS");
		L_SERVER_DENIED = getResString(rb, "L_SERVER_DENIED");
		L_CHECK_SERVER_AND_PORT = getResString(rb, "L_CHECK_SERVER_AND_PORT");
		E_SERVER_UNABLE_TO_PROCESS = getResString(rb, "E_SERVER_UNABLE_TO_PROCESS");
		L_TRY_AGAIN_LATER = getResString(rb, "L_TRY_AGAIN_LATER");
		E_CLOUD_SERVER_NOT_REACHED = getResString(rb, "E_CLOUD_SERVER_NOT_REACHED");
		L_CLOUD_CHECK_CABLE_CONNECTIONS = getResString(rb, "L_CLOUD_CHECK_CABLE_CONNECTIONS");
		E_UNDER_HEAVY_TRAFFIC = getResString(rb, "E_UNDER_HEAVY_TRAFFIC");
		E_NO_CONTENT_RECEIVED = getResString(rb, "E_NO_CONTENT_RECEIVED");
		L_CHECK_NETWORK_AND_PROXY = getResString(rb, "L_CHECK_NETWORK_AND_PROXY");
		L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS2 = getResString(rb, "L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS2");
		L_CLOUD_CASE_NO_AVAILABLE = getResString(rb, "L_CLOUD_CASE_NO_AVAILABLE");
		E_KEY_EXPORT_FAILED = getResString(rb, "E_KEY_EXPORT_FAILED");
		
		L_FILE_NAME = getResString(rb, "L_FILE_NAME");
		L_FORMAT = getResString(rb, "L_FORMAT");
		L_FILE_DATE = getResString(rb, "L_FILE_DATE");
		L_ATTACHMENT_DATE = getResString(rb, "L_ATTACHMENT_DATE");
		L_ADDED_BY = getResString(rb, "L_ADDED_BY");
		L_CLOUD_PACKAGE_CONTENTS = getResString(rb, "L_CLOUD_PACKAGE_CONTENTS");
		L_IMAGES = getResString(rb, "L_IMAGES");
		L_SEMD_PROCESSED = getResString(rb, "L_SEMD_PROCESSED");
		L_SURFACE_MODELS = getResString(rb, "L_SURFACE_MODELS");
		L_ATTACHMENTS = getResString(rb, "L_ATTACHMENTS");
		L_CASE_DESCRIPTION = getResString(rb, "L_CASE_DESCRIPTION");
		L_SEND_EMAIL_DL_LINK = getResString(rb, "L_SEND_EMAIL_DL_LINK");
		L_INCLUDE_ROMEXIS_VIEWER = getResString(rb, "L_INCLUDE_ROMEXIS_VIEWER");
		L_ADD = getResString(rb, "L_ADD");
		L_REMOVE = getResString(rb, "L_REMOVE");
		L_SELECT_ATTACHMENTS = getResString(rb, "L_SELECT_ATTACHMENTS");
		
		L_CLOUD_ORDER_INACTIVE = getResString(rb, "L_CLOUD_ORDER_INACTIVE");
		L_CLOUD_QUOTA_EXCEEDED = getResString(rb, "L_CLOUD_QUOTA_EXCEEDED");
		MSG_CASE_UPLOADED = getResString(rb, "MSG_CASE_UPLOADED");
		MSG_MONITOR_PROCESS = getResString(rb, "MSG_MONITOR_PROCESS");
		L_ADDITIONAL = getResString(rb, "L_ADDITIONAL");
		L_CONTACTS = getResString(rb, "L_CONTACTS");
		L_REVERSE_CHARGED = getResString(rb, "L_REVERSE_CHARGED");
		L_SELECT_CONTACT = getResString(rb, "L_SELECT_CONTACT");
		MSG_RECEIVER_INACTIVE = getResString(rb, "MSG_RECEIVER_INACTIVE");
		MSG_RECEIVER_QUOTA_EXCEEDED = getResString(rb, "MSG_RECEIVER_QUOTA_EXCEEDED");
		MSG_CAN_STILL_SEND = getResString(rb, "MSG_CAN_STILL_SEND");
		
		MSG_CLOUD_CASE_NOT_FOUND = getResString(rb, "MSG_CLOUD_CASE_NOT_FOUND");
		MSG_LOAD_CLOUD_CASE_AGAIN = getResString(rb, "MSG_LOAD_CLOUD_CASE_AGAIN");
		
		// L_DDX_ labels, then the color and apply-to-all labels.
		L_DDX_ACCOUNTS = getResString(rb, "L_DDX_ACCOUNTS"); 
		L_DDX_NEW_CASE_BUT = getResString(rb, "L_DDX_NEW_CASE_BUT"); 
		L_DDX_EXISTING_CASE_BUT = getResString(rb, "L_DDX_EXISTING_CASE_BUT"); 
		L_DDX_SELECTED_CASE = getResString(rb, "L_DDX_SELECTED_CASE"); 
		L_DDX_SHARED_ACCOUNTS = getResString(rb, "L_DDX_SHARED_ACCOUNTS");
		L_CHOOSE_COLOR = getResString(rb, "L_CHOOSE_COLOR");
		L_APPLY_ALL_TYPES = getResString(rb,"L_APPLY_ALL_TYPES");
		L_APPLY_ALL_HORZ_LENGTHS = getResString(rb,"L_APPLY_ALL_HORZ_LENGTHS");
		L_APPLY_ALL_VERT_LENGTHS = getResString(rb,"L_APPLY_ALL_VERT_LENGTHS");
		
		// Key-handling prompts, fetched in declaration order.
		L_EXPORT_KEYS = getResString(rb, "L_EXPORT_KEYS");
		L_IMPORT_KEYS = getResString(rb, "L_IMPORT_KEYS");
		L_GENERATE_NEW_KEYS = getResString(rb, "L_GENERATE_NEW_KEYS");
		L_FAILED_STORE_USERS_KEYS_TO_CLOUD = getResString(rb, "L_FAILED_STORE_USERS_KEYS_TO_CLOUD");
		L_CONNECTION_FAILED = getResString(rb, "L_CONNECTION_FAILED");
		L_FAILED_STORE_USERS_KEYS_TO_DB = getResString(rb, "L_FAILED_STORE_USERS_KEYS_TO_DB");
		L_FAILED_TO_CONNECT_CLOUD = getResString(rb, "L_FAILED_TO_CONNECT_CLOUD");
		L_KEY_EXPORTED_TO = getResString(rb, "L_KEY_EXPORTED_TO");
		L_AUTHENTICATION_FAILED = getResString(rb, "L_AUTHENTICATION_FAILED");
		L_WRONG_ACCOUNT_ID_OR_PW = getResString(rb, "L_WRONG_ACCOUNT_ID_OR_PW");
		L_INVALID_KEY = getResString(rb, "L_INVALID_KEY");
		L_KEY_IMPORT_FAILED = getResString(rb, "L_KEY_IMPORT_FAILED");
		L_PW_FOR_CLOUD_IS_MISSING = getResString(rb, "L_PW_FOR_CLOUD_IS_MISSING");
		L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER = getResString(rb, "L_CLOUD_KEYS_ALREADY_MAPPED_TO_ANOTHER");
		L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT = getResString(rb, "L_DO_YOU_WANT_TO_IMPORT_KEY_THIS_ACCOUNT");
		L_USERNAME_OR_PW_FOR_CLOUD_IS_INCORRECT = getResString(rb, "L_USERNAME_OR_PW_FOR_CLOUD_IS_INCORRECT");
		L_DO_YOU_WANT_TO_SAVE_KEYS_ANYWAY = getResString(rb, "L_DO_YOU_WANT_TO_SAVE_KEYS_ANYWAY");
		L_CANNOT_VALIDATE_CLOUD_LOGIN_CREDENTIALS = getResString(rb, "L_CANNOT_VALIDATE_CLOUD_LOGIN_CREDENTIALS");
		L_IMPORT_NEW_KEY = getResString(rb, "L_IMPORT_NEW_KEY");
		L_IGNORE = getResString(rb, "L_IGNORE");
		L_CLOUD_PUB_KEY_DOES_NOT_CORRESPOND_GIVEN_PRIVATE_KEY = getResString(rb, "L_CLOUD_PUB_KEY_DOES_NOT_CORRESPOND_GIVEN_PRIVATE_KEY");
		L_DO_YOU_WANT_TO_IMPORT_NEW_KEY = getResString(rb, "L_DO_YOU_WANT_TO_IMPORT_NEW_KEY");
		L_GENERATE_NEW_KEY_DATA_WILL_BE_LOST = getResString(rb, "L_GENERATE_NEW_KEY_DATA_WILL_BE_LOST");
		L_IGNORE_FOR_NOW = getResString(rb, "L_IGNORE_FOR_NOW");
		L_YOU_ARE_ABOUT_TO_GENERATE_NEW_KEYS_FOR_CLOUD = getResString(rb, "L_YOU_ARE_ABOUT_TO_GENERATE_NEW_KEYS_FOR_CLOUD");
		L_ARE_YOU_SURE_YOU_WANT_GENERATE_DATA_WILL_BE_LOST = getResString(rb, "L_ARE_YOU_SURE_YOU_WANT_GENERATE_DATA_WILL_BE_LOST");
		L_YOU_CAN_STILL_CANCEL_PROCESS_AT_THIS_POINT = getResString(rb, "L_YOU_CAN_STILL_CANCEL_PROCESS_AT_THIS_POINT");
		L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED = getResString(rb, "L_ARE_YOU_SURE_AFTER_THIS_OLD_CLOUD_PACKAGES_CANNOT_BE_OPENED");
		
		// Duplicate-patient prompt and case send options.
		L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS = getResString(rb, "L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS");
		L_UNITE_WITH_SELECTED_PATIENT_OR_ADD_AS_NEW_PATIENT = getResString(rb, "L_UNITE_WITH_SELECTED_PATIENT_OR_ADD_AS_NEW_PATIENT");
		L_CASE_NAME = getResString(rb, "L_CASE_NAME");
		L_ARRAY_SIZE = getResString(rb, "L_ARRAY_SIZE");
		L_SEND_ONLY_CADCAM_STLS = getResString(rb, "L_SEND_ONLY_CADCAM_STLS");
		L_SEND_NATIVE_PLANCAD = getResString(rb, "L_SEND_NATIVE_PLANCAD");
		
		// Restart notice and contact-list labels.
		MSG_CLOUD_SETTINGS_REQUIRE_RESTART = getResString(rb, "MSG_CLOUD_SETTINGS_REQUIRE_RESTART");
		L_ACCEPTS_REVERSE_CHARGES = getResString(rb, "L_ACCEPTS_REVERSE_CHARGES");
		L_SEARCH_CONTACTS = getResString(rb, "L_SEARCH_CONTACTS");
		L_ADD_TO_CONTACTS = getResString(rb, "L_ADD_TO_CONTACTS");
		L_MY_CONTACTS = getResString(rb, "L_MY_CONTACTS");
		L_REMOVE_CONTACT = getResString(rb, "L_REMOVE_CONTACT");
		
		// Last assignment in reload; a text field added after L_CLOUD_CREDS_DONT_MATCH needs its
		// own line here as well.
		L_CLOUD_CREDS_DONT_MATCH = getResString(rb, "L_CLOUD_CREDS_DONT_MATCH");
	}

	/**
	 * Builds an icon from one of the file-name constants above. The name is looked up with
	 * Class.getResource relative to this class, so "rss.png" resolves to
	 * belsatec/res/rss.png. If no such resource exists, getResource returns null, and
	 * that null is passed straight to ImageFactory.loadIcon.
	 */
	public static ImageIcon loadIcon(String name) {
		return ImageFactory.loadIcon(ResBase.class.getResource(name));
	}

}
