package ralradex.types;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.typesg.GlobalSetting;

/**
 *  Global Site Settings interface
 *
 */
public final class RxSettings 
{
	// Integer constants for global site settings, each defining a settings "key".

	// Security settings
	public static final int KEY_GN_SEC_UID_REQUIRED				= 1;	// UID vs. UID & PWD
	public static final int KEY_GN_SEC_MIN_PWD_LENGTH 			= 2;
	public static final int KEY_GN_SEC_MAX_PWD_AGE = 3;
	public static final int KEY_GN_SEC_SWIPE_CARD_UID_BEG_COL 	= 4;
	public static final int KEY_GN_SEC_SWIPE_CARD_UID_END_COL 	= 5;
	public static final int KEY_GN_SEC_SWIPE_CARD_UID_TRACK_NO 	= 6;
	public static final int KEY_GN_SEC_AUID_REQUIRED 			= 7;	// AUID vs. AUID & PWD
	public static final int KEY_GN_SEC_SWIPE_CARD_PASSWORD_BEG_COL = 8;
	public static final int KEY_GN_SEC_SWIPE_CARD_PASSWORD_END_COL = 9;
	public static final int KEY_GN_SEC_SWIPE_CARD_PASSWORD_TRACK_NO = 10;
	public static final int KEY_GN_SEC_SWIPE_REQUIRED_LOGIN = 11;
	public static final int KEY_GN_SEC_SWIPE_REQUIRED_APPROVAL = 12;
	public static final int KEY_GN_SEC_SHOW_USERNAME_IN_TITLEBAR = 13;
	public static final int KEY_GN_SEC_SHOW_INSTANCE_IN_TITLEBAR = 14;
	public static final int KEY_GN_SEC_ALLOW_MORE_THAN_ONE_INSTANCE = 15;
	public static final int KEY_GS_INSTANCE_NAME				= 16;	// Name to show in title bars instead of default ROMEXIS string
	public static final int KEY_GN_SEC_MAX_PWD_WRONG = 17;
	public static final int KEY_GN_SEC_INTEGERS_REQUIRED = 18;	// required for local passwords
	public static final int KEY_GN_SEC_SPECIAL_CHARACTERS_REQUIRED = 19;	// required for local passwords
	public static final int KEY_GN_AD_AUTH_ENABLED = 21;
	public static final int KEY_GN_AD_LOGON_SERVER = 22;
	public static final int KEY_GN_AD_DNS_DOMAIN = 23;
	 
	// Patient mgt
	public static final int KEY_GN_PERSON_NAME_FORMAT			= 50;	// "Last Name" vs. "Last Name, First Name"
	public static final int KEY_GN_PERSON_NAME_DISPLAY_ORDER	= 51;	// Last Name First vs. First Name First
	public static final int KEY_GN_PERSON_ID_USAGE				= 52;	// 0=Person ID set to External Person ID; 1=Person ID set to Other Person ID;
																		// 2=Person ID auto generated
	public static final int KEY_GN_PATIENT_ACCESS_REASON_REQUIRED = 53;	// 1 = if select a patient from grid, ask person access reason
	public static final int KEY_GN_PATIENT_SELECT_ALL_WARNING	= 54;	// 1 = if select all patients and there are no selection criteria, show warning and stop (practice is too large)
	public static final int KEY_GN_PATIENT_ID_SORTING			= 55;	// sort order for the PersonID column PID_SORT constants in here
	public static final int KEY_GN_PATIENT_EXPORT_USING_NAME	= 56;
	public static final int KEY_GN_SHOW_PATIENT_ID_IN_DROP_DOWN	= 57;	// show Other Patient id, Ext patient ID or both in drop down list edits
	
	// Environment
	public static final int KEY_GS_ENV_LANGUAGE					= 60;
	public static final int KEY_GS_ENV_COUNTRY					= 61;
	
	// Registrations
	public static final int KEY_GN_REG_TOOTH_ID_SYSTEM = 100;	// U.S. vs. European tooth numbers
	public static final int KEY_GN_REG_SHOW_STATE				= 101;	// 1 = Show State in registrations
	public static final int KEY_GN_REG_SHOW_PIN 			= 102;	// 1 = show PIN (or equiv) in registrations
	public static final int KEY_GS_REG_STATE_LABEL = 103;
	public static final int KEY_GS_REG_PIN_LABEL				= 104;
	public static final int KEY_GN_REG_PIN_CHECK_FOR_EXT_ID		= 105;	// Check for PIN in the Ext. ID column in the registration dialog
	public static final int KEY_GS_REG_PROMODEL_PRICE_LIST		= 106;
	public static final int KEY_GS_REG_PIN_CHECK_COUNTRY		= 107;	// The country to use for PIN check. Used with KEY_GN_REG_PIN_CHECK_FOR_EXT_ID
	 
	// Panoramic Image settings
	public static final int KEY_GN_PAN_BITS_PER_PIXEL 			= 110;
	public static final int KEY_GN_PAN_RESOLUTION_MODE			= 111;
	public static final int KEY_GN_PAN_FORMAT					= 112;
	public static final int KEY_GN_PAN_JPEG_QUALITY				= 113;
	public static final int KEY_GD_PAN_AUTOLEVEL_MIN_PCT		= 114;
	public static final int KEY_GD_PAN_AUTOLEVEL_MAX_PCT		= 115;
	public static final int KEY_GD_PAN_AUTOLEVEL_GAMMA			= 116;
	public static final int KEY_GN_PAN_AUTO_SHARPEN				= 117;
	public static final int KEY_GN_PAN_AUTO_SHARPEN_RADIUS		= 118;
	public static final int KEY_GD_PAN_AUTO_SHARPEN_AMOUNT		= 119;
	public static final int KEY_GN_PAN_AUTO_DESPECLE			= 120;
	public static final int KEY_GN_PAN_SAVE_AUTOFOCUS			= 121;
	public static final int KEY_GN_PAN_SMARTPAN_LAYERS			= 122;
	public static final int KEY_GN_PAN_SMARTPAN_LAYER_DISTANCE	= 123;
	 
	// Bitewing settings
	public static final int KEY_GD_PAN_BITEWING_AUTOLEVEL_GAMMA		= 155;
	public static final int KEY_GN_PAN_BITEWING_AUTO_SHARPEN			= 156;
	public static final int KEY_GN_PAN_BITEWING_AUTO_SHARPEN_RADIUS		= 157;
	public static final int KEY_GD_PAN_BITEWING_AUTO_SHARPEN_AMOUNT		= 158;
	public static final int KEY_GN_PAN_BITEWING_AUTO_DESPECLE			= 159;
	
	// Ceph Image settings
	public static final int KEY_GN_CEPH_BITS_PER_PIXEL 			= 125;
	public static final int KEY_GN_CEPH_RESOLUTION_MODE 		= 126;
	public static final int KEY_GN_CEPH_FORMAT 					= 127;
	public static final int KEY_GN_CEPH_JPEG_QUALITY 			= 128;
	public static final int KEY_GD_CEPH_AUTOLEVEL_MIN_PCT		= 129;
	public static final int KEY_GD_CEPH_AUTOLEVEL_MAX_PCT		= 130;
	public static final int KEY_GD_CEPH_AUTOLEVEL_GAMMA			= 131;
	public static final int KEY_GN_CEPH_AUTO_SHARPEN			= 132;
	public static final int KEY_GN_CEPH_AUTO_SHARPEN_RADIUS		= 133;
	public static final int KEY_GD_CEPH_AUTO_SHARPEN_AMOUNT		= 134;
	public static final int KEY_GN_CEPH_AUTO_DESPECLE			= 135;
	
	// Intra Image settings
	public static final int KEY_GN_INTRA_BITS_PER_PIXEL 		= 140;
	public static final int KEY_GN_INTRA_RESOLUTION_MODE		= 141;
	public static final int KEY_GN_INTRA_FORMAT					= 142;
	public static final int KEY_GN_INTRA_JPEG_QUALITY			= 143;
	public static final int KEY_GD_INTRA_AUTOLEVEL_MIN_PCT		= 144;
	public static final int KEY_GD_INTRA_AUTOLEVEL_MAX_PCT		= 145;
	public static final int KEY_GD_INTRA_AUTOLEVEL_GAMMA		= 146;
	public static final int KEY_GN_INTRA_AUTO_SHARPEN			= 147;
	public static final int KEY_GN_INTRA_AUTO_SHARPEN_RADIUS	= 148;
	public static final int KEY_GD_INTRA_AUTO_SHARPEN_AMOUNT	= 149;
	public static final int KEY_GN_INTRA_AUTO_DESPECLE			= 150;
	
	// Camera Image settings
	public static final int KEY_GN_CAM_FORMAT					= 162;
	/**
	 * This is the same key as KEY_GN_INTRA_JPEG_QUALITY, so changing one changes both.
	 */
	public static final int KEY_GN_CAM_JPEG_QUALITY				= KEY_GN_INTRA_JPEG_QUALITY;		// shares the Intra setting for JPEG Quality
	
	// ProScan Image settings
	public static final int KEY_GN_PROSCAN_BITS_PER_PIXEL 			= 220;
	public static final int KEY_GN_PROSCAN_RESOLUTION_MODE 			= 221;
	public static final int KEY_GN_PROSCAN_FORMAT 					= 222;
	public static final int KEY_GN_PROSCAN_JPEG_QUALITY 			= 223;
	public static final int KEY_GD_PROSCAN_AUTOLEVEL_MIN_PCT		= 224;
	public static final int KEY_GD_PROSCAN_AUTOLEVEL_MAX_PCT		= 225;
	public static final int KEY_GD_PROSCAN_AUTOLEVEL_GAMMA			= 226;
	public static final int KEY_GN_PROSCAN_AUTO_SHARPEN				= 227;
	public static final int KEY_GN_PROSCAN_AUTO_SHARPEN_RADIUS		= 228;
	public static final int KEY_GD_PROSCAN_AUTO_SHARPEN_AMOUNT		= 229;
	public static final int KEY_GN_PROSCAN_AUTO_DESPECLE			= 230;
	
	// DICOM Image settings 
	public static final int KEY_GN_DICOM_DEFAULT_STORAGE_AE 					= 170;
	public static final int KEY_GN_DICOM_DEFAULT_PRINTER_AE 					= 171;
	public static final int KEY_GN_DICOM_DEFAULT_WORKLIST_AE 					= 172;
    public static final int KEY_GN_DICOM_DEFAULT_QR_AE 							= 173;
    public static final int KEY_GS_DICOM_SERVER_SCU_AE 							= 174;
    public static final int KEY_GN_DICOM_AUTO_STORAGE							= 175;
    public static final int KEY_GN_DICOM_DEFAULT_CHARACTER_SET					= 176;
	public static final int KEY_GN_DICOM_SC_TWO_ASSOCIATION_MODE				= 177;	// 1 = utilize 2 DICOM Associations for SC operation, 2 = single Association
	public static final int KEY_GN_DICOM_SC_PORT								= 178;
	public static final int KEY_GN_DICOM_QR_PORT								= 179;

	 // CBVT Image settings
	public static final int KEY_GN_CBVT_DEFAULT_CONTRAST 	= 180;
	public static final int KEY_GN_CBVT_DEFAULT_BRIGHTNESS 	= 181;
	public static final int KEY_GD_CBVT_AUTOLEVEL_MIN_PCT	= 182;
	public static final int KEY_GD_CBVT_AUTOLEVEL_MAX_PCT	= 183;
	public static final int KEY_GD_CBVT_AUTOLEVEL_GAMMA		= 184;
	public static final int KEY_GN_CBVT_DEFAULT_BITDEPTH 	= 185;
	public static final int KEY_GN_CBVT_DEFAULT_ARTEFACT 	= 186;
	public static final int KEY_GN_CBVT_FRAME_PREVIEW 		= 187;
	public static final int KEY_GN_CBVT_HU_CORRECTION				= 1304;
	public static final int KEY_GN_CBVT_NOISE_FILTER				= 1305;
	
	// DICOM SCU/SCP settings
	public static final int KEY_GN_DICOM_SC_TIMEOUT				= 188;
	public static final int KEY_GS_DICOM_SERVER_SCP_AE			= 189;
	public static final int KEY_GN_LT_ARCHIVE_ID				= 190;
	
	public static final int KEY_GN_DICOM_DEFAULT_MPPS_AE		= 191;			//  default remote AE TITLE to use for dicom MPPS service
	public static final int KEY_GN_DICOM_MPPS_ENABLED			= 192;			//  1= MPPS is enabled, 0 = disabled
	/**
	 * The value 9999 is treated as unlimited retries.
	 */
	public static final int KEY_GN_DICOM_MPPS_MAX_RETRY			= 193;			// Maximum number of retries of MPPS operations, after which they will be ignored (use 9999 for unlimited attempts)
	public static final int KEY_GN_DICOM_MPPS_RETRY_DELAY		= 194;			// Minimum number of minutes to wait between retries of failed MPPS events
	
	
	// View settings
	public static final int KEY_GN_COLOR_XRAY_BG 				= 200;	// Default X-Ray image background color in Rx Viewer
	public static final int KEY_GN_COLOR_PHOTO_BG 				= 201;	// Default Photo image background color in Rx Viewer
	public static final int KEY_GN_DEFAULT_FONT_SIZE			= 202;	// Default font point size for Rx Viewer text
	public static final int KEY_GN_FONT_SIZE_ANNOTATION			= 203;	// Default font point size for annotations
	public static final int KEY_GN_FONT_SIZE_MEASUREMENT		= 204;	// Default font point size for measurements
	public static final int KEY_GS_DEFAULT_FONT_NAME			= 205;	// Default font name for annotations, measurements
	public static final int KEY_GN_USE_SYSTEM_FILE_DIALOG		= 206;	// When =1, should use native OS file selection dialog instead of built-in (Viewer)
	
	// 3D Doc Settings
    public static final int KEY_GN_DR_SHOW_MENU_NUMBERS			= 300;	/// 1=show # before the menu items to allow easy selection via keyboard (+ finger vs. mouse)
    /**
     * The value -1 disables expiry.
     */
    public static final int KEY_GN_DR_APPROVAL_EXPIRY_DAYS 		= 301;	/// number of days until approval expires. if -1, then no expiry
    public static final int KEY_GN_DR_APPROVAL_EXPIRY_HOURS		= 302;	/// number of hours (0 - 24) after midnight, when the expiry happens. 0 = 00:00:00
    public static final int KEY_GN_DR_APPROVAL_SHOW_EVALUATION	= 303; // 1= show approval evaluations
    public static final int KEY_GN_DR_APPROVAL_SHOW_FREE_EVALUATION = 304; // 1 = show entry fields for free text evaluation
    public static final int KEY_GN_DR_APPROVAL_ENFORCE_EVALUATION = 305; // 1 enforce to choose at least 1 of the eval options before approval
    
    public static final int KEY_GN_DR_APPROVAL_EVAL_1 = 311; 
    public static final int KEY_GN_DR_APPROVAL_EVAL_2 = 312; 
    public static final int KEY_GN_DR_APPROVAL_EVAL_3 = 313; 
    public static final int KEY_GN_DR_APPROVAL_EVAL_4 = 314; 
    public static final int KEY_GN_DR_APPROVAL_EVAL_5 = 315; 
    public static final int KEY_GN_DR_APPROVAL_EVAL_6 = 316; 
    public static final int KEY_GN_DR_APPROVAL_EVAL_7 = 317; 
    public static final int KEY_GN_DR_APPROVAL_EVAL_8 = 318; 
    public static final int KEY_GN_DR_APPROVAL_EVAL_9 = 319; 
    public static final int KEY_GN_DR_APPROVAL_EVAL_10 = 320; 
    
    public static final int KEY_GN_DR_SHOW_MENU_TOOLTIPS		= 330;  /// 1=show tooltips for the dental record menu
    public static final int KEY_GN_DR_SHOW_ODONTOGRAM_TOOLTIPS	= 331;  /// 1=show tooltips for the odontogram when mouse hovers over it
    public static final int KEY_GN_DR_SHOW_MENU_GUIDANCE		= 332;  /// 1=show guidance instructions in the dental record tabs?
    public static final int KEY_GN_DR_SHOW_LARGE_PERIO			= 333;	///  1 = show large perio chart (2 spaces per tooth), otherwise small perio chart
    public static final int KEY_GN_DR_CREATE_APPROVAL_NOTE		= 334;	///  1 = definitely want clinical note created on approval otherwise it is optional
    public static final int KEY_GN_DR_UNAPPROVAL_WARN			= 335;	///  1 = show warning when un-approving a dental record otherwise it is optional
    public static final int KEY_GN_DR_CREATE_EXPORT_NOTE		= 336;	/// 1 = definitely want clinical note created on export otherwise it is optional
    public static final int KEY_GN_DR_CREATE_PRINTOUT_NOTE		= 337;	/// 1 = definitely want clinical note created on printout otherwise it is optional
    
    public static final int KEY_GN_DR_ENABLE_2POINT			= 338;  /// 1 = enables 2 point guide for odontogram input
    public static final int KEY_GN_DR_ENABLE_4POINT			= 339;	/// 1 = enable 4 point guide for odontogram input
    public static final int KEY_GN_DR_ENABLE_6POINT			= 340;	/// 1 = enable 6 point guide for odontogram input
    
    public static final int KEY_GN_DR_LOCKOUT_DAYS			= 341;	/// number of days prior to starting daily lock out Mon-Fri
    /**
     * The value 0 keeps the record locked out indefinitely.
     */
    public static final int KEY_GN_DR_LOCKOUT_DAYS_END		= 342;	/// number of days to end daily lock out Mon-Fri (can be > 24) 0 = locked-out indefinitely
    public static final int KEY_GN_DR_LOCKOUT_DAYS_KEEP_OPEN	= 343;	/// 1 = keep open after not approved only need to be approved when leaving site 0 = requires approval when viewing
    
    // Diagnostics Monitoring settings
	public static final int KEY_GS_SMTP_SERVER_HOST_NAME = 400; // Name of SMTP Server to use
	public static final int KEY_GN_SMTP_SERVER_PORT_NUMBER = 401; // Port number defined by KEY_GS_SMTP_SERVER_HOST_NAME (default: 25)
	public static final int KEY_GN_EMAIL_DISPATCH_PERIOD = 404; // # of Minutes to batch up event email alerts before sending to client
	public static final int KEY_GN_EMAIL_SAME_EVENT_PERIOD = 405; // # of min. after which the same event (events with same # and device type in details) will generate a new email alert. 
	public static final int KEY_GN_DIAGNOSTIC_PORT              = 406; // Port to use to TELNET Services
	public static final int KEY_GN_MONITORING_PORT_RANGE_BEGIN  = 407; // monitoring client port range begin
	public static final int KEY_GN_MONITORING_PORT_RANGE_END     = 408; // monitoring client port range end
	public static final int KEY_GS_WEB_SERVER_HOST_NAME         = 410; // Name of Web Server to use
	public static final int KEY_GN_WEB_SERVER_PORT_NUMBER       = 411; // Port number used by WEB Server
	public static final int KEY_GN_VNC_SERVER_PORT_NUMBER       = 412;   // Port number used by VNC server
	
	// Flush Check settings
	public static final int KEY_GN_FLUSH_CHECK_ENABLED = 420; // 0 = not on, 1 = on
	public static final int KEY_GN_FLUSH_CHECK_TIMELIMIT = 421; // # of hours
	/**
	 * Bit flags that may be combined. FLUSH_CHECK_WCS_AND_INSTR is the sum of the two single
	 * flags.
	 */
	public static final int KEY_GN_FLUSH_CHECK = 422;   // flags set to FLUSH_CHECK_INSTR for InstrFlush, FLUSH_CHECK_WCS fpr WCSFlush, FLUSH_CHECK_INSTR + FLUSH_CHECK_WCS for both
	
	// Clinic/Pro & Health Connect poll cycle
	public static final int KEY_GN_CLINIC_POLL_CYCLE = 430; // poll cycle to check for task to be processed by Clinic care and Health Care Connect
	                                               // valid values are CLINIC_POLL_NORMAL and CLINIC_POLL_HIGH
	// Print Job distribution settings
	public static final int KEY_GN_PRINT_SHOW_CLIENT_LOGO           = 500; // Show client logo on print outs (if Client logo exists)
	public static final int KEY_GN_PRINT_SHOW_ROMEXIS_LOGO          = 501; // Show ROMEXIS logo on prints
	public static final int KEY_GN_PRINT_SHOW_FOOTER_LOGO           = 502; // Show footer logo on prints
	public static final int KEY_GN_PRINT_DEFAULT_DPI                = 503; // Default printer resolution to use in printouts
	public static final int KEY_GN_PRINT_DEFAULT_DICOM_DPI          = 504; // Default DICOM print server resolution
	/**
	 * Any value above 0 enables banded sending.
	 */
	public static final int KEY_GN_PRINT_SEND_IN_STRIPES            = 505; // when >0 Send print job in bands to avoid problems with low memory
	
	// X-Ray device control preferences
	public static final int KEY_GN_PLANLINK_LOCK_UNIT = 600; // Should PlanLink touch screen unit be locked when user logs off?
	
	// Event Log settings
	public static final int KEY_GN_EVENT_FILTER                      = 610; // Select filter method for events dispatched as emails
	public static final int KEY_GN_EVENT_FILTER_MAX_TIME_DIFF        = 611; // Max. time diff. [ms] during which events are considered equal and e-mail with them is not sent
	public static final int KEY_GN_SAVE_DIAGN_EVENTS_TO_DB           = 612; // Should diagnostics events be written to database?
	public static final int KEY_GN_SEND_SERVICE_MODE_SETTINGS        = 613; //should service mode related settings be sent over the network? (defaults to 0 -- do NOT send)
	
	
	//Toolbars
	public static final int KEY_GN_SHOW_LARGE_ICONS					= 614;
	public static final int KEY_GS_TOOLBAR_SETTINGS					= 700;  //for saving toolbar settings (for example x-ray position)
	
	
	
	public static final int KEY_GS_BROWSER_SETTINGS					= 800;  //for saving browser settings (for example maximize)
	public static final int KEY_GS_BROWSER_SETTINGS_PRINT_EDITOR	= 801;  //for saving Print Editor settings (for example maximize and layout)
	public static final int KEY_GS_BROWSER_SETTINGS_DENTAL_RECORD	= 802;  //for saving Dental Record settings (for example maximize, favorites and favorites position)
	
	// Cloud settings
    public static final int KEY_GS_CLOUD_SITE			= 900;  // site to use for cloud connectivity
    public static final int KEY_GS_CLOUD_PORT			= 901;  // port to use for cloud
    public static final int KEY_GS_CLOUD_ONLINE_SITE	= 902;	// site for cloud client to use for online check
    public static final int KEY_GS_CLOUDCLIENT_PROXY	= 903;	// proxy host name for cloud client and / or cloud site
    public static final int KEY_GS_CLOUDCLIENT_PROXY_PORT	= 904;	// proxy port number for cloud client and / or cloud site
    
    public static final int KEY_GS_CLOUD_USE_CLOUD_ID	= 905;	// is cloud connectivity allowed with local site by setting cloud id
    public static final int KEY_GS_CLOUD_REQ_LOGIN_ALWAYS	= 906;	// requires login even if KEY_GS_CLOUD_USE_CLOUD_ID
    
	// RX Client settings
    public static final int KEY_GS_RX_IDENTIFYING_HASHKEY	= 920;	// access identifier key string that can be retrieved at the client via Hash value of RX Client account.
    public static final int KEY_GS_RX_FIRST_TIME_STARTUP	= 921;	// first time startup flag
    public static final int KEY_GS_RX_SYS_INFO_HASH			= 922;  // Rx Client system information hash, set on the Client side.
    public static final int KEY_GS_RX_REG_STATUS			= 923;  // System registration status, set on the Client side
    
    // DDX settings
    public static final int KEY_GS_DDX_SITE			= 950;  // site to use for ddx connectivity
    public static final int KEY_GS_DDX_PUBKEY		= 951;  // DDX public key
    public static final int KEY_GS_DDX_PRVKEY		= 952;  // DDX private key
    public static final int KEY_GS_DDXCLIENT_PROXY	= 953;	// ddx proxy host name for cloud client and / or cloud site
    public static final int KEY_GS_DDXCLIENT_PROXY_PORT	= 954;	// ddx proxy port number for cloud client and / or cloud site
    public static final int KEY_GS_DDX_APP_NAME		= 955;	// group portal application name
    
	// Local settings.
	// Global key overriding a local setting default = this constant + the local setting id
    public static final int KEY_GS_LOCAL_SETTINGS = 1000000;
    
	// DICOM storage retry settings
    public static final int KEY_GN_DICOM_SC_RETRY_STORAGE_FOR_FAILED = 1200; // 0 = do NOT retry sending failed dicom objects, 1 = do retry
    public static final int KEY_GN_DICOM_SC_DELETE_SUCCESSFUL = 1201; // 0 = do NOT delete dicom object, 1 = delete when send
    public static final int KEY_GN_DICOM_SC_DELETION_DELAY = 1202; // number of days to wait to delete file on KEY_GN_DICOM_SC_DELETE_SUCCESSFUL. 0 = delete right away
    /**
     * The value 9999 means unlimited retries.
     */
    public static final int KEY_GN_DICOM_SC_RETRY_LIMIT = 1203; // number of retries, 9999 = unlimited retires
    
	// Image preprocessing plug ins
	public static final int KEY_GN_PAN_CUSTOM_PREPROCESSING_ENABLED = 1300;
	public static final int KEY_GN_INTRA_CUSTOM_PREPROCESSING_ENABLED = 1301;
	public static final int KEY_GN_CEPH_CUSTOM_PREPROCESSING_ENABLED = 1302;  //deprecated, but reserved!
	public static final int KEY_GN_PAN_BITEWING_CUSTOM_PREPROCESSING_ENABLED = 1303;  //deprecated, but reserved!
	public static final int KEY_GN_PROSCAN_CUSTOM_PREPROCESSING_ENABLED = 1304;
	/**
	 * Each plugin owns this many consecutive string keys from its *_START value. For example, Pan
	 * uses 1310 to 1319 and Intra uses 1320 to 1329, so the START values must stay 10 apart.
	 */
	public static final int PREPROCESSING_KEYS_COUNT = 10;// keys reserved per plugin

	/**
	 * Key blocks of PREPROCESSING_KEYS_COUNT in size, starting here. They must not overlap each
	 * other or other keys in 1310 to 1359.
	 */
	public static final int KEY_GS_PAN_CUSTOM_PREPROCESSING_START = 1310;
	public static final int KEY_GS_INTRA_CUSTOM_PREPROCESSING_START = 1320;
	public static final int KEY_GS_CEPH_CUSTOM_PREPROCESSING_START = 1330;
	public static final int KEY_GS_PAN_BITEWING_CUSTOM_PREPROCESSING_START = 1340;
	public static final int KEY_GS_PROSCAN_CUSTOM_PREPROCESSING_START = 1350;

	public static final int KEY_GN_DECODE_IMAGES_ON_SERVER = 1400; // 1 if it should load images from local db in a more efficient way
	public static final int KEY_GN_SKIP_CADCAM_STL_RECHECK = 1500; // 1 if files should be always generated

	// Constants for KEY_GN_SEC_UID_REQUIRED
	public static final int UID_AND_PWD_REQUIRED 	= 0;
	public static final int UID_REQUIRED 			= 1;
	public static final int UID_NOT_REQUIRED 		= 2;
	/**
	 * The default requires both user id and password.
	 */
	public static final int DEFAULT_UID_USAGE 		= UID_AND_PWD_REQUIRED;

	// Constants for KEY_GN_SEC_AUID_REQUIRED
	public static final int AUID_AND_PWD_REQUIRED	= 0;
	public static final int AUID_REQUIRED			= 1;
	public static final int AUID_NOT_REQUIRED 		= 2;
	public static final int DEFAULT_AUID_USAGE 		= AUID_AND_PWD_REQUIRED;

	// Constants for KEY_GN_PATIENT_ID_SORTING
	public static final int PID_SORT_INSERTION_ORDER = 0;				// sort based on when the records entered
	public static final int PID_SORT_ALPHABETICAL = 1;					// this is a basic alphabetical sort on the values
	/**
	 * Meant to avoid text ordering of numbers, where for example 1, 20, 21, 3 would sort as text.
	 */
	public static final int PID_SORT_NUMERICAL = 2;							// tries to avoid the database sorting the numbers like a text field ie:1;2 = 1;20;21;3
	public static final int PID_SORT_NUMERICAL_W_PREFIX = 3;			// numerical sort with non-numerical characters prefixing the number
	public static final int DEFAULT_PID_SORT = PID_SORT_INSERTION_ORDER;

	
	// Constants for KEY_GN_PERSON_ID_USAGE
	public static final int PID_EXTERNAL_ID 	= 0;
	public static final int PID_OTHER_PERSON_ID = 1;
	public static final int PID_AUTONUMBER 		= 2;
	public static final int DEFAULT_PID_USAGE  	= PID_EXTERNAL_ID;

	// Constants for KEY_GN_PERSON_NAME_DISPLAY_ORDER
	public static final int NAME_ORDER_LAST_FIRST  	= 0;
	public static final int NAME_ORDER_FIRST_LAST 	= 1;
	public static final int DEFAULT_NAME_ORDER		= NAME_ORDER_LAST_FIRST;
	
	// Constants for KEY_GN_REG_SHOW_PIN
	public static final int DEFAULT_REG_SHOW_PIN = 1;
	
	// Constants for KEY_GN_REG_TOOTH_ID_SYSTEM
	public static final int TIDSYSTEM_FDI 	= 0;
	public static final int TIDSYSTEM_ADA 	= 1;
	
	/**
	 * Quality levels run on a 0 to 100 scale, with 95 as the default.
	 */
	public static final int MIN_JPEG_QUALITY 		= 70;  // JPEG quality levels
	public static final int MED_JPEG_QUALITY 		= 80;
	public static final int MAX_JPEG_QUALITY 		= 100;
	public static final int DEFAULT_JPEG_QUALITY 	= 95;
	public static final int DEFAULT_BIT_DEPTH_2D 	= 16;
	/**
	 * This is an ARGB int with alpha in the high byte.
	 */
	public static final int DEFAULT_COLOR_XRAY_BG 	= -13158596;  // a dark blue grey
	public static final int MIN_FONT_SIZE 			= 10;
	public static final String DEFAULT_CLIENT_AE_TITLE 		= "ROMEXIS";	// Default AE title to use for DICOM SCU client
	public static final String DEFAULT_SERVER_AE_TITLE_SCU 	= "ROMEXIS_SCU";	// Default AE title of DICOM SCU for Romexis server 
	public static final String DEFAULT_SERVER_AE_TITLE_SCP 	= "ROMEXIS_SCP";	// Default AE title of DICOM SCP for Romexis server
	
	public static final int TFORMAT_NONE 				= 0;
	public static final int TFORMAT_FIRST_UPPER 		= 1;
	public static final int TFORMAT_UPPER 				= 2;
	public static final int TFORMAT_LOWER 				= 3;
	public static final int TFORMAT_NUMERIC 			= 4;
	public static final int TFORMAT_FLOAT 				= 5;
	public static final int TFORMAT_DATE 				= 6;
	public static final int DEFAULT_FONT_SIZE 	= 12;
	
	public static final int LEN_PWD_MAX 		= 10;
	public static final int LEN_PERSON_ID 	= 20;

	// The local hash map
	private static Hashtable<Integer,Integer> m_GlobalSettingsI						= new Hashtable<Integer,Integer>();	// Int settings
	private static Hashtable<Integer,String> m_GlobalSettingsS						= new Hashtable<Integer,String>();	// String settings
	private static Hashtable<Integer,Double> m_GlobalSettingsD						= new Hashtable<Integer,Double>();	// double values
	private static LinkedList<GlobalSetting> m_GlobalSettings						= new LinkedList<GlobalSetting>();

	/**
	 * Modes for KEY_GN_SAVE_DIAGN_EVENTS_TO_DB.
	 */
	public static final int DIAGN_EVENTS_SAVE_ALL=0;
	public static final int DIAGN_EVENTS_DONT_SAVE_HELP_EVENTS=1;
	public static final int DIAGN_EVENTS_SAVE_NONE=2;
	
	/**
	 * The default saves all diagnostics events.
	 */
	public static final int DEFAULT_SAVE_DIAGN_EVENTS = DIAGN_EVENTS_SAVE_ALL;
	
	/**
	 * Lock states for KEY_GN_PLANLINK_LOCK_UNIT.
	 */
	public static final int LOCK_NEVER = 0;
	public static final int LOCK_ON_CLINIC_CARE_PROXY_SHUTDOWN = 1;
	public static final int LOCK_ON_CLIENT_LOGOFF = 2;
	public static final int DEFAULT_LOCK_STATE = LOCK_NEVER;
	
	public static final int DEFAULT_SEND_SERVICE_MODE_SETTINGS = 0;
	
	public static final String  DEFAULT_SMTP_HOST_NAME = "localhost";
	public static final int     DEFAULT_SMTP_PORT_NUMBER = 25;
	public static final int     DEFAULT_EMAIL_DISPATCH_PERIOD = 5;
	public static final int     DEFAULT_EMAIL_SAME_EVENT_PERIOD = 60;
	
	public static final int EVENT_FILTER_NONE = 0;          // filtering off, each event will generate a unique email message
	/**
	 * The default filter uses DEFAULT_FILTER_MAX_TIME_DIFF, given in milliseconds.
	 */
	public static final int EVENT_FILTER_BY_TIME_INTERVAL = 1;  // events that occur with timestamps closer than 'MAX_TIME_DIFF' will be skipped
	public static final int EVENT_FILTER_BY_LIST = 2;       // events with known event id IAs in the list will be skipped
	public static final int EVENT_FILTER_BY_LIST_AND_TIME = 3;  // events with known event id IAs in the list that occur in +/_ 'MAX_TIME_DIFF' will be skipped 
	public static final int DEFAULT_EVENT_FILTER = EVENT_FILTER_BY_TIME_INTERVAL;
	public static final int DEFAULT_FILTER_MAX_TIME_DIFF = 2000; // ms
	/**
	 * Bit values for KEY_GN_FLUSH_CHECK, with 1 and 2 as separate bits and 3 meaning both.
	 */
	public static final int FLUSH_CHECK_WCS = 1;
	public static final int FLUSH_CHECK_INSTR = 2;
	public static final int FLUSH_CHECK_WCS_AND_INSTR = 3;
	public static final int DEFAULT_FLUSH_CHECK = FLUSH_CHECK_WCS_AND_INSTR;
	/**
	 * 168 hours is seven days.
	 */
	public static final int DEFAULT_FLUSH_CHECK_TIMELIMIT = 168; //hours
	
	/**
	 * These are the only valid values for KEY_GN_CLINIC_POLL_CYCLE.
	 */
	public static final int CLINIC_POLL_NORMAL = 1;
	public static final int CLINIC_POLL_HIGH = 2;
	
	/**
	 * Store the settings list and load its values into the lookup tables.
	 * @param set The list of settings.
	 */
	public static void setGlobalSettings(LinkedList<GlobalSetting> set)
	{
		// A null list leaves both the stored list and the lookup tables unchanged.
		if (set == null)
			return;
				
		// The list is kept as given for getGlobalSettings. The lookup tables are merged into, not
		// rebuilt, so keys absent from the new list keep their old values.
		m_GlobalSettings = set;
		Integer key;
		Iterator<GlobalSetting> itr = set.iterator();
		while(itr.hasNext())
		{
			GlobalSetting gs = itr.next();
			// The int table always gets an entry for every setting in the list, even when its int
			// value is 0. So getGN returns 0 for a listed setting rather than the caller's
			// default.
			key =new Integer(gs.getSKey());
			m_GlobalSettingsI.put(key, new Integer(gs.getIntValue()));
			
			// A double of exactly 0.0 is not stored, so getGD returns the caller's default for it.
			// An earlier nonzero value for the same key stays in the table, because the table is
			// never cleared here.
			if (gs.getDoubleValue() != 0.0)
				m_GlobalSettingsD.put(key, new Double(gs.getDoubleValue()));
			
			// Hashtable rejects null values, so only non-null strings are stored. A null string
			// leaves any earlier value for that key in place.
			if (gs.getStringValue() != null)
				m_GlobalSettingsS.put(key, gs.getStringValue());
		}		
	}
	
	/**
	 * Only static members are used; instances are not created.
	 */
	private RxSettings(){}

	/**
	 * Replace the value of the int hash.
	 * @param gs
	 */
	public static void replaceGlobalIntSettingValue(GlobalSetting gs)
	{
		// This always overwrites the int value, including 0, and leaves the double and string
		// tables untouched. The stored settings list is not updated.
		Integer key =new Integer(gs.getSKey());
		m_GlobalSettingsI.put(key, new Integer(gs.getIntValue()));
	}
	/**
	 * Replace the value of setting if present.
	 * @param gs
	 */
	public static void replaceGlobalSettingValue(GlobalSetting gs)
	{
		Integer key =new Integer(gs.getSKey());
		
		// Only nonzero or non-null parts overwrite. A setting cannot be reset to 0, 0.0 or null
		// through this method; use replaceGlobalIntSettingValue to store an int 0.
		if (gs.getIntValue() != 0)
		{
			m_GlobalSettingsI.put(key, new Integer(gs.getIntValue()));
		}
		if (gs.getDoubleValue() != 0.0)
		{
			m_GlobalSettingsD.put(key, new Double(gs.getDoubleValue()));
		}
		if (gs.getStringValue() != null)
		{
			m_GlobalSettingsS.put(key, gs.getStringValue());
		}

	}
	
	public static double getGNasPct(int key, int defaultValue)
	{
		int val = getGN(key, defaultValue);
		// The stored integer is read as hundredths, e.g. 85 gives 0.85. The default is given in
		// the same hundredths.
		return val / 100.0;		
	}
	
	public static int getGN(int key, int defaultValue)
	{
		// The int key is autoboxed for the lookup. Absent keys return the caller's default.
		Integer value = m_GlobalSettingsI.get(key);
		if (value == null)
			value = defaultValue;
		
		return value;
	}
	
	public static String getGS(int key, String defaultValue)
	{
		String value = m_GlobalSettingsS.get(key);
		if (value == null)
			value = defaultValue;
		
		return value;		
	}	
	
	public static double getGD(int key, double defaultValue)
	{
		// Holds only nonzero values from the settings list, so a stored 0.0 comes back as the
		// default.
		Double value = m_GlobalSettingsD.get(key);
		if (value == null)
			value = defaultValue;
		
		return value;
	}
	

	// Local only settings: pairs of setting id and default value,
	// used when no local setting is found
    public static final Object[] int_setting_keys = { 9, 1,
                                                    62, 0,
                                                    15, 1,
                                                    12, 1,
                                                    13, 1,
                                                    14, 1,
                                                    11, -1,
                                                    34, 1,
                                                    40, -1,
                                                    301, -1,
                                                    51, 0,
                                                    60, 1,
                                                    211, 0,
                                                    56, 0,
                                                    1, 5000,
                                                    50, 6811,
                                                    61, 1501,
                                                    403, 0,
                                                    407, 1,
                                                    406, 0,
                                                    65, 0,
                                                    66, 0,
                                                    308, 0,
                                                    550, 8088,
                                                   };
    
    /**
     * These are (id, default) pairs of local setting ids, read by getLocalSettingDefaultS. Ids
     * here are local setting ids, not the global KEY_ constants, so 50 is not
     * KEY_GN_PERSON_NAME_FORMAT. Entries with a null default make the lookup return null.
     */
    public static final Object[] string_setting_keys = {50, RxSettings.DEFAULT_SMTP_HOST_NAME,
                                                        210, "AUTOMATIC", 
                                                        55, "COM1",
                                                        1, null, 
                                                        46, null,
                                                        47, null,
                                                        48, null,
                                                        307, null,
                                                        };
    /**
     * Returns default value for local setting with given code
     */
    public static final String getLocalSettingDefaultS(int id)
    {
        // Local setting overrides live in the global string table under KEY_GS_LOCAL_SETTINGS plus
        // the local id, e.g. local id 55 is looked up under key 1000055.
        String gval = getGS(KEY_GS_LOCAL_SETTINGS + id, null);
        if(gval != null)  /// is it overridden in Global settings table? 
            return gval;
        
        // The array holds (id, default) pairs, so the loop steps by two and reads the default at
        // i+1. An odd-length array would make the last i+1 read go past the end.
        for (int i=0, j=string_setting_keys.length; i < j; i+=2) 
        {
            // Every even slot must hold an Integer, or this cast throws ClassCastException.
            Integer key = (Integer)string_setting_keys[i];
            if (key.intValue() == id)
                return (String)string_setting_keys[i+1];
        }
        // The result is null both for ids not in the list and for ids listed with a null default,
        // so callers cannot tell the two apart.
        return null;
    }

    /**
     * Returns default int for local setting with given code
     */
    public static final int getLocalSettingDefaultI(int id)
    {
        // A stored override of -1 reads the same as no override, so a global value of -1 falls
        // through to the built-in defaults below.
        int gval = getGN(KEY_GS_LOCAL_SETTINGS + id, -1);
        if(gval != -1)  /// is it overridden in Global settings table? 
            return gval;
        
        // The array holds (id, default) pairs in the same layout as string_setting_keys. Every odd
        // slot must hold an Integer, because the value is unboxed on return.
        for (int i=0, j=int_setting_keys.length; i < j; i+=2) 
        {
            Integer key = (Integer)int_setting_keys[i];
            if (key.intValue() == id)
                return (Integer)int_setting_keys[i+1];
        }
        // Ids with no global override and no entry in the list get 0.
        return 0;
    }
    
    public static void replaceGN(int key, int value)
    {
    	// Changes only the lookup table, not the list returned by getGlobalSettings.
    	m_GlobalSettingsI.put(key, value);
    }
    
    public static void replaceGS(int key, String value)
    {
    	// Hashtable throws NullPointerException for a null value, so a null string cannot be
    	// stored here.
    	m_GlobalSettingsS.put(key, value);
    }

    	/**
    	 * Returns the list passed to setGlobalSettings, not a copy, and it does not reflect
    	 * replace* calls.
    	 */
    	public static LinkedList<GlobalSetting> getGlobalSettings() {
		return m_GlobalSettings;
	}


    /**
     * Writes keys 10 and 11 into the int table and nothing else.
     */
    public static void main(String[] args)
    {
    	replaceGN(10, 10);
    	replaceGN(11, 11);
    }
	
}
