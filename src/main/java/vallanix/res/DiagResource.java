/*
 * Loads one resource bundle when the class is initialized and exposes its entries as public static
 * final String labels that other code reads directly, with no instance ever needed. Each label is
 * fetched once through the inherited getResString helper and keeps that value for as long as the
 * class stays loaded. Three static methods extend this to enum constants from DentalUnitEvent:
 * each builds its key from the constant's name at call time. All of these lookups, the label
 * fields and the methods alike, go through the single shared bundle field, so it has to be set
 * before anything else runs.
 */
package vallanix.res;

import java.util.ResourceBundle;

import garrerex.DentalUnitEvent;

import ralradex.tools.RxRes;

/**
 * Every member is static, and the class holds no per-instance state. The bundle loader and the
 * string lookup it calls are inherited static helpers from RxRes. Their handling of a missing
 * bundle or key is defined there and not in this class.
 */
public class DiagResource extends RxRes {
	/**
	 * The base name is the same text as this class's own fully qualified name. It is a literal,
	 * not derived from the class, so moving or renaming the class leaves it unchanged unless it is
	 * edited by hand.
	 */
	private static final String MESSAGE_FILE = "vallanix.res.DiagResource";
	/**
	 * Static fields are initialized in textual order, so this line has to stay above every label
	 * that reads bundle. Naming bundle in an initializer placed above this declaration is an
	 * illegal forward reference and fails to compile. If this load throws, class initialization
	 * fails: the first access raises ExceptionInInitializerError and later accesses raise
	 * NoClassDefFoundError.
	 */
	private static final ResourceBundle bundle = getResBundle(MESSAGE_FILE);

	/**
	 * Every label from here down is fetched with a key string identical to its field name, for
	 * example field L_ROOM with key "L_ROOM". Renaming a field therefore does not change the text
	 * it gets unless the quoted key is changed too, and changing the key needs a matching bundle
	 * entry. These initializers are method calls, not compile-time constants, so reading any label
	 * triggers class initialization. That first touch runs all 331 lookups at once.
	 */
	public static final String L_ROOM = getResString(bundle, "L_ROOM");
	public static final String L_RENAME_ROOM = getResString(bundle, "L_RENAME_ROOM");
	public static final String L_SWITCH_ROOM_ORIENTATION = getResString(bundle, "L_SWITCH_ROOM_ORIENTATION");
	public static final String L_SWITCH_ROOM_SIZE = getResString(bundle, "L_SWITCH_ROOM_SIZE");
	public static final String L_ROOM_NAME = getResString(bundle, "L_ROOM_NAME");
	/**
	 * L_ALL and L_SELECT_ALL further down are separate keys, so they can carry different texts.
	 * Changing one does not affect the other.
	 */
	public static final String L_ALL = getResString(bundle, "L_ALL");
	public static final String L_UNIT = getResString(bundle, "L_UNIT");
	public static final String L_FROM_DATE = getResString(bundle, "L_FROM_DATE");
	public static final String L_UNTIL_DATE = getResString(bundle, "L_UNTIL_DATE");
	/**
	 * These lookups run only once, during class initialization. Any label that needs a count or
	 * other run-time value inserted has to be formatted by the caller; nothing here takes
	 * arguments.
	 */
	public static final String L_EVENTS_FOUND = getResString(bundle, "L_EVENTS_FOUND");
	public static final String L_UNIT_TYPE = getResString(bundle, "L_UNIT_TYPE");
	public static final String L_DATE = getResString(bundle, "L_DATE");
	public static final String L_TIME = getResString(bundle, "L_TIME");
	/**
	 * L_USER and L_USER_NAME are two independent keys. Code that wants the same wording in both
	 * places has to keep the two bundle entries in step.
	 */
	public static final String L_USER = getResString(bundle, "L_USER");
	public static final String L_USER_NAME = getResString(bundle, "L_USER_NAME");
	public static final String L_PATIENT = getResString(bundle, "L_PATIENT");
	public static final String L_IP = getResString(bundle, "L_IP");
	public static final String L_DEVICE_SUBTYPE = getResString(bundle, "L_DEVICE_SUBTYPE");
	public static final String L_SW_VERSION = getResString(bundle, "L_SW_VERSION");
	/**
	 * The new and old software-version labels are a pair under separate keys. Swapping the two
	 * fields at a call site swaps the captions without any error.
	 */
	public static final String L_SW_VERSION_NEW = getResString(bundle, "L_SW_VERSION_NEW");
	public static final String L_SW_VERSION_OLD = getResString(bundle, "L_SW_VERSION_OLD");
	/**
	 * L_STATUS appears here, while the per-state texts come in two parallel sets: the STATUS_
	 * constants just below and the L_STATUS_ constants further down. STATUS_OK and L_STATUS_OK,
	 * for example, read different keys. Switching a caller from one set to the other can change
	 * the displayed wording even for the same state.
	 */
	public static final String L_STATUS = getResString(bundle, "L_STATUS");
	public static final String L_INACTIVATE = getResString(bundle, "L_INACTIVATE");
	/**
	 * E_ROOMNAME_ALREADY_EXISTS, T_ROOM_EXISTS here, and L_ROOM_EXISTS and E_MSG_ROOM_EXISTS
	 * further down are four distinct keys. Editing one bundle entry leaves the other three as they
	 * were.
	 */
	public static final String E_ROOMNAME_ALREADY_EXISTS = getResString(bundle, "E_ROOMNAME_ALREADY_EXISTS");
	public static final String T_ROOM_EXISTS = getResString(bundle, "T_ROOM_EXISTS");
	public static final String T_MESSAGE = getResString(bundle, "T_MESSAGE");
	/**
	 * Seven STATUS_ labels sit in this run, from STATUS_ERROR through
	 * STATUS_FIRMWARE_UPDATE_IN_PROGRESS. Their counterparts in the L_STATUS_ run below are
	 * spelled differently: for example, L_STATUS_NO_CONNECTION against STATUS_NO_CONN, and
	 * L_STATUS_UPDATE_IN_PROGRESS against STATUS_FIRMWARE_UPDATE_IN_PROGRESS.
	 */
	public static final String STATUS_ERROR = getResString(bundle, "STATUS_ERROR");
	public static final String STATUS_OK = getResString(bundle, "STATUS_OK");
	public static final String STATUS_CONN_LOST = getResString(bundle, "STATUS_CONN_LOST");
	public static final String STATUS_USAGE_ALERT = getResString(bundle, "STATUS_USAGE_ALERT");
	public static final String STATUS_NO_CONN = getResString(bundle, "STATUS_NO_CONN");
	public static final String STATUS_USER_LOGGED_IN = getResString(bundle, "STATUS_USER_LOGGED_IN");
	public static final String STATUS_PATIENT_SELECTED = getResString(bundle, "STATUS_PATIENT_SELECTED");
	public static final String STATUS_FIRMWARE_UPDATE_IN_PROGRESS = getResString(bundle, "STATUS_FIRMWARE_UPDATE_IN_PROGRESS");
	public static final String L_UNKNOWN_MSG = getResString(bundle, "L_UNKNOWN_MSG");
	public static final String L_ROMEXIS_CLIENT = getResString(bundle, "L_ROMEXIS_CLIENT");
	/**
	 * Connection and firmware-upgrade labels start here. L_FIRMWARE_UPGRADE_IN_PROGRESS uses the
	 * word UPGRADE, while STATUS_FIRMWARE_UPDATE_IN_PROGRESS above uses UPDATE. They are separate
	 * keys despite the near-identical names.
	 */
	public static final String L_ALERT_MSG = getResString(bundle, "L_ALERT_MSG");
	public static final String L_CONNECTION_ESTABLISHED = getResString(bundle, "L_CONNECTION_ESTABLISHED");
	public static final String L_CONNECTION_LOST = getResString(bundle, "L_CONNECTION_LOST");
	public static final String L_FIRMWARE_UPGRADE_IN_PROGRESS = getResString(bundle, "L_FIRMWARE_UPGRADE_IN_PROGRESS");
	public static final String L_FIRMWARE_UPGRADE_SUCCESS = getResString(bundle, "L_FIRMWARE_UPGRADE_SUCCESS");
	public static final String L_FIRMWARE_UPGRADE_FAILED = getResString(bundle, "L_FIRMWARE_UPGRADE_FAILED");
	/**
	 * L_DIAGNOSTIC_CODE and L_DIAGNOSTIC_TEXT are split by L_EVENT_OFF_TIME. The source order has
	 * no effect on the values, since each initializer depends only on bundle and its own key.
	 */
	public static final String L_DIAGNOSTIC_CODE = getResString(bundle, "L_DIAGNOSTIC_CODE");
	public static final String L_EVENT_OFF_TIME = getResString(bundle, "L_EVENT_OFF_TIME");
	public static final String L_DIAGNOSTIC_TEXT = getResString(bundle, "L_DIAGNOSTIC_TEXT");
	public static final String L_CONFIGURE_LAYOUT = getResString(bundle, "L_CONFIGURE_LAYOUT");
	public static final String L_UPDATE_SOFTWARE = getResString(bundle, "L_UPDATE_SOFTWARE");
	public static final String L_SEARCH = getResString(bundle, "L_SEARCH");
	public static final String L_CREATE_ROOM = getResString(bundle, "L_CREATE_ROOM");
	public static final String L_REMOVE_EQUIPMENT = getResString(bundle, "L_REMOVE_EQUIPMENT");
	public static final String L_REMOVE_ROOM = getResString(bundle, "L_REMOVE_ROOM");
	public static final String L_SELECT_DENTAL_UNITS = getResString(bundle, "L_SELECT_DENTAL_UNITS");
	public static final String L_SELECT_FIRMWARE = getResString(bundle, "L_SELECT_FIRMWARE");
	public static final String L_EVENT_TYPE = getResString(bundle, "L_EVENT_TYPE");
	/**
	 * L_BTN_SHOW_GRAPH and L_TT_CLOSE_GRAPH have no closing or showing counterpart under the same
	 * prefix. Code that needs the opposite action reads a different key.
	 */
	public static final String L_BTN_SHOW_GRAPH = getResString(bundle, "L_BTN_SHOW_GRAPH");
	public static final String L_TT_CLOSE_GRAPH = getResString(bundle, "L_TT_CLOSE_GRAPH");
	/**
	 * The T_ERR_ and T_MSG_ labels here have their own keys. None of them is shared with the E_ or
	 * MSG_ labels that express similar conditions elsewhere in the class.
	 */
	public static final String T_ERR_INSERT_ROOM = getResString(bundle, "T_ERR_INSERT_ROOM");
	public static final String T_ERR_UPDATE_ROOM = getResString(bundle, "T_ERR_UPDATE_ROOM");
	public static final String T_ERR_UPDATE_DEVICE = getResString(bundle, "T_ERR_UPDATE_DEVICE");
	public static final String T_MSG_CONNECTION_LOST = getResString(bundle, "T_MSG_CONNECTION_LOST");
	public static final String T_MSG_NO_EQUIPMENT_IN_ROOM = getResString(bundle, "T_MSG_NO_EQUIPMENT_IN_ROOM");
	public static final String T_MSG_UNABLE_TO_CONNECT = getResString(bundle, "T_MSG_UNABLE_TO_CONNECT");
	public static final String T_MSG_UNABLE_TO_DEDUCT = getResString(bundle, "T_MSG_UNABLE_TO_DEDUCT");
	/**
	 * T_MSG_NO_ERGODATA and T_HEADER_NO_ERGODATA form a message and header pair under two keys.
	 * T_MSG_NO_SUMMARYDATA has no matching header field in this class.
	 */
	public static final String T_MSG_NO_ERGODATA = getResString(bundle, "T_MSG_NO_ERGODATA");
	public static final String T_HEADER_NO_ERGODATA = getResString(bundle, "T_HEADER_NO_ERGODATA");
	public static final String T_MSG_NO_SUMMARYDATA = getResString(bundle, "T_MSG_NO_SUMMARYDATA");
	/**
	 * This is the L_STATUS_ run of eight labels, from L_STATUS_UNKNOWN to L_STATUS_TRIGGERED. It
	 * includes L_STATUS_UNKNOWN and L_STATUS_TRIGGERED, which have no counterpart in the shorter
	 * STATUS_ run above.
	 */
	public static final String L_STATUS_UNKNOWN = getResString(bundle, "L_STATUS_UNKNOWN");
	public static final String L_STATUS_NO_CONNECTION = getResString(bundle, "L_STATUS_NO_CONNECTION");
	public static final String L_STATUS_OK = getResString(bundle, "L_STATUS_OK");
	public static final String L_STATUS_ERROR = getResString(bundle, "L_STATUS_ERROR");
	public static final String L_STATUS_UPDATE_IN_PROGRESS = getResString(bundle, "L_STATUS_UPDATE_IN_PROGRESS");
	public static final String L_STATUS_USER_LOGGED_IN = getResString(bundle, "L_STATUS_USER_LOGGED_IN");
	public static final String L_STATUS_PATIENT_SELECTED = getResString(bundle, "L_STATUS_PATIENT_SELECTED");
	public static final String L_STATUS_TRIGGERED = getResString(bundle, "L_STATUS_TRIGGERED");
	public static final String L_MENU_VIEW_SUMMARY = getResString(bundle, "L_MENU_VIEW_SUMMARY");
	public static final String L_MENU_RESET_ALERT = getResString(bundle, "L_MENU_RESET_ALERT");
	public static final String L_MENU_VIEW_DEV_MON = getResString(bundle, "L_MENU_VIEW_DEV_MON");
	/**
	 * L_HELP_EVENTS here and L_HELP_EVENT further down differ by one letter but read different
	 * keys. A typo between them compiles and silently shows the other text.
	 */
	public static final String L_WC_EVENTS = getResString(bundle, "L_WC_EVENTS");
	public static final String L_HELP_EVENTS = getResString(bundle, "L_HELP_EVENTS");
	public static final String L_CONNECTION_EVENTS = getResString(bundle, "L_CONNECTION_EVENTS");
	public static final String L_FIRMWARE_UPGRADE_EVENTS = getResString(bundle, "L_FIRMWARE_UPGRADE_EVENTS");
	/**
	 * These are fourteen error-category labels, from L_ERROR_ALL through L_ERROR_SAFETY. A new
	 * category needs both a field here and an entry in the bundle; the field alone does not add
	 * the text.
	 */
	public static final String L_ERROR_ALL = getResString(bundle, "L_ERROR_ALL");
	public static final String L_ERROR_GENERAL = getResString(bundle, "L_ERROR_GENERAL");
	public static final String L_ERROR_POWER = getResString(bundle, "L_ERROR_POWER");
	public static final String L_ERROR_CONTROL_PANEL = getResString(bundle, "L_ERROR_CONTROL_PANEL");
	public static final String L_ERROR_INSTRUMENT = getResString(bundle, "L_ERROR_INSTRUMENT");
	public static final String L_ERROR_INSTR_MUX = getResString(bundle, "L_ERROR_INSTR_MUX");
	public static final String L_ERROR_SUCTION = getResString(bundle, "L_ERROR_SUCTION");
	public static final String L_ERROR_FOOT_CONTROL = getResString(bundle, "L_ERROR_FOOT_CONTROL");
	public static final String L_ERROR_OP_LIGHT = getResString(bundle, "L_ERROR_OP_LIGHT");
	public static final String L_ERROR_SEPARATOR = getResString(bundle, "L_ERROR_SEPARATOR");
	public static final String L_ERROR_CHAIR = getResString(bundle, "L_ERROR_CHAIR");
	public static final String L_ERROR_CPU = getResString(bundle, "L_ERROR_CPU");
	public static final String L_ERROR_HEADREST = getResString(bundle, "L_ERROR_HEADREST");
	public static final String L_ERROR_SAFETY = getResString(bundle, "L_ERROR_SAFETY");
	/**
	 * The asserted and negated condition labels are a pair. Code choosing between them picks the
	 * field, and the bundle supplies whatever text each key holds.
	 */
	public static final String L_DIAGNOSTIC_CONDITION_ASSERTED = getResString(bundle, "L_DIAGNOSTIC_CONDITION_ASSERTED");
	public static final String L_DIAGNOSTIC_CONDITION_NEGATED = getResString(bundle, "L_DIAGNOSTIC_CONDITION_NEGATED");
	public static final String L_HELP_EVENT = getResString(bundle, "L_HELP_EVENT");
	public static final String L_IMAGING_EVENT = getResString(bundle, "L_IMAGING_EVENT");
	public static final String L_CLINIC_MONITORING = getResString(bundle, "L_CLINIC_MONITORING");
	public static final String L_DEVICE_MONITORING = getResString(bundle, "L_DEVICE_MONITORING");
	public static final String L_XRAY_MONITORING = getResString(bundle, "L_XRAY_MONITORING");
	/**
	 * These section titles are fixed at class load, like every other label here. Switching the
	 * default locale afterward does not reload any of them.
	 */
	public static final String L_DIAGNOSTIC_LOG = getResString(bundle, "L_DIAGNOSTIC_LOG");
	public static final String L_ERGO_MONITORING = getResString(bundle, "L_ERGO_MONITORING");
	public static final String L_DEVICE_SUMMARY = getResString(bundle, "L_DEVICE_SUMMARY");
	/**
	 * This run holds settings messages. It mixes the prefixes MSG_, E_MSG_ and E_ for related
	 * outcomes: E_GET_SETTINGS_FAILED and E_MSG_SAVE_SETTINGS_FAILED are each independent keys.
	 */
	public static final String MSG_SETTINGS_SAVED = getResString(bundle, "MSG_SETTINGS_SAVED");
	public static final String E_MSG_FAILED_IDENTIFY_USER = getResString(bundle, "E_MSG_FAILED_IDENTIFY_USER");
	public static final String E_MSG_USER_HAS_NO_SETTINGS = getResString(bundle, "E_MSG_USER_HAS_NO_SETTINGS");
	public static final String E_GET_SETTINGS_FAILED = getResString(bundle, "E_GET_SETTINGS_FAILED");
	public static final String E_MSG_SAVE_SETTINGS_FAILED = getResString(bundle, "E_MSG_SAVE_SETTINGS_FAILED");
	public static final String E_SET_SETTINGS_FAILED = getResString(bundle, "E_SET_SETTINGS_FAILED");
	public static final String MSG_SENT_SETTINGS_TO_UNIT = getResString(bundle, "MSG_SENT_SETTINGS_TO_UNIT");
	public static final String L_SEND_SETTINGS_QUERY = getResString(bundle, "L_SEND_SETTINGS_QUERY");
	/**
	 * L_SELECT_SETTINGS, L_SELECT_SETTING below it and MSG_SELECT_SETTING above it read three
	 * different keys. Picking the wrong one compiles cleanly.
	 */
	public static final String L_SELECT_SETTINGS = getResString(bundle, "L_SELECT_SETTINGS");
	public static final String MSG_SELECT_SETTING = getResString(bundle, "MSG_SELECT_SETTING");
	public static final String MSG_SELECT_UPDATABLE_UNIT = getResString(bundle, "MSG_SELECT_UPDATABLE_UNIT");
	public static final String L_UPDATE_SETTINGS = getResString(bundle, "L_UPDATE_SETTINGS");
	public static final String L_SELECT_SETTING = getResString(bundle, "L_SELECT_SETTING");
	public static final String L_SAVE_SETTING_AS = getResString(bundle, "L_SAVE_SETTING_AS");
	public static final String L_DELETE_SETTING = getResString(bundle, "L_DELETE_SETTING");
	public static final String L_TO_USER_SETTING = getResString(bundle, "L_TO_USER_SETTING");
	public static final String L_TO_GLOBAL_SETTING = getResString(bundle, "L_TO_GLOBAL_SETTING");
	public static final String L_USER_SETTINGS = getResString(bundle, "L_USER_SETTINGS");
	public static final String L_GLOBAL_SETTINGS = getResString(bundle, "L_GLOBAL_SETTINGS");
	public static final String L_LAST_UPDATE = getResString(bundle, "L_LAST_UPDATE");
	public static final String L_FIRMWARE_VER = getResString(bundle, "L_FIRMWARE_VER");
	public static final String L_PERSONAL_SETTINGS = getResString(bundle, "L_PERSONAL_SETTINGS");
	/**
	 * The suction-cleaning result pair uses MSG_ for success and E_MSG_ for failure. Callers
	 * select the text by outcome; neither field carries a value to fill in.
	 */
	public static final String MSG_SUCTION_CLEAN_SUCCESS = getResString(bundle, "MSG_SUCTION_CLEAN_SUCCESS");
	public static final String E_MSG_SUCTION_CLEAN_FAILED = getResString(bundle, "E_MSG_SUCTION_CLEAN_FAILED");
	public static final String L_SEARCH_BY = getResString(bundle, "L_SEARCH_BY");
	public static final String L_NAME = getResString(bundle, "L_NAME");
	public static final String L_SELECT_ROOM = getResString(bundle, "L_SELECT_ROOM");
	/**
	 * The three L_TYPE_ labels for distance, angle and time are plain captions. Any numeric unit
	 * or value shown next to them comes from the caller.
	 */
	public static final String L_TYPE_DISTANCE = getResString(bundle, "L_TYPE_DISTANCE");
	public static final String L_TYPE_ANGLE = getResString(bundle, "L_TYPE_ANGLE");
	public static final String L_TYPE_TIME = getResString(bundle, "L_TYPE_TIME");
	public static final String L_SELECT_UNIT = getResString(bundle, "L_SELECT_UNIT");
	public static final String L_REFRESH = getResString(bundle, "L_REFRESH");
	public static final String L_VIEW_DIAGN_LOG_ALL = getResString(bundle, "L_VIEW_DIAGN_LOG_ALL");
	public static final String L_VIEW_DIAGN_LOG_WCS = getResString(bundle, "L_VIEW_DIAGN_LOG_WCS");
	/**
	 * Eight L_CAPTION_ labels run from L_CAPTION_UNIT to L_CAPTION_SERVICE_HISTORY. Each has its
	 * own key, including the four that share the L_CAPTION_XRAY prefix.
	 */
	public static final String L_CAPTION_UNIT = getResString(bundle, "L_CAPTION_UNIT");
	public static final String L_CAPTION_XRAY = getResString(bundle, "L_CAPTION_XRAY");
	public static final String L_CAPTION_XRAY_IMAGINGS = getResString(bundle, "L_CAPTION_XRAY_IMAGINGS");
	public static final String L_CAPTION_XRAY_CALIBRATIONS_DATES = getResString(bundle, "L_CAPTION_XRAY_CALIBRATIONS_DATES");
	public static final String L_CAPTION_XRAY_CONFIGURATION = getResString(bundle, "L_CAPTION_XRAY_CONFIGURATION");
	public static final String L_CAPTION_INSTRUMENTS = getResString(bundle, "L_CAPTION_INSTRUMENTS");
	public static final String L_CAPTION_CLEANINGS = getResString(bundle, "L_CAPTION_CLEANINGS");
	public static final String L_CAPTION_SERVICE_HISTORY = getResString(bundle, "L_CAPTION_SERVICE_HISTORY");
	/**
	 * L_INSTR_FLUSH, L_LONG_INSTR_FLUSH and L_SHORT_INSTR_FLUSH are three separate keys. The long
	 * and short texts are not built from the base one.
	 */
	public static final String L_INSTR_FLUSH = getResString(bundle, "L_INSTR_FLUSH");
	public static final String L_LONG_INSTR_FLUSH = getResString(bundle, "L_LONG_INSTR_FLUSH");
	public static final String L_SHORT_INSTR_FLUSH = getResString(bundle, "L_SHORT_INSTR_FLUSH");
	public static final String L_WATERLINE_CLEANING = getResString(bundle, "L_WATERLINE_CLEANING");
	public static final String L_SUCTION_CLEANING = getResString(bundle, "L_SUCTION_CLEANING");
	/**
	 * L_3D_IMAGES and L_3D_ENT_IMAGES share a prefix but are distinct keys. The same holds for the
	 * 2D and ceph image labels that follow.
	 */
	public static final String L_3D_IMAGES = getResString(bundle, "L_3D_IMAGES");
	public static final String L_2D_IMAGES = getResString(bundle, "L_2D_IMAGES");
	public static final String L_3D_ENT_IMAGES = getResString(bundle, "L_3D_ENT_IMAGES");
	public static final String L_CEPH_IMAGES = getResString(bundle, "L_CEPH_IMAGES");
	/**
	 * Nine calibration labels follow. Four are L_CAL_3D_ (beamcheck, flatfield, QA, geometry), two
	 * are L_CAL_PAN_, two are L_CAL_CEPH_, and one is L_CAL_PROFACE.
	 */
	public static final String L_CAL_3D_BEAMCHECK = getResString(bundle, "L_CAL_3D_BEAMCHECK");
	public static final String L_CAL_3D_FLATFIELD = getResString(bundle, "L_CAL_3D_FLATFIELD");
	public static final String L_CAL_3D_QA = getResString(bundle, "L_CAL_3D_QA");
	public static final String L_CAL_3D_GEOMETRY = getResString(bundle, "L_CAL_3D_GEOMETRY");
	public static final String L_CAL_PAN_BEAMCHECK = getResString(bundle, "L_CAL_PAN_BEAMCHECK");
	public static final String L_CAL_PAN_FLATFIELD = getResString(bundle, "L_CAL_PAN_FLATFIELD");
	public static final String L_CAL_CEPH_BEAMCHECK = getResString(bundle, "L_CAL_CEPH_BEAMCHECK");
	public static final String L_CAL_CEPH_FLATFIELD = getResString(bundle, "L_CAL_CEPH_FLATFIELD");
	public static final String L_CAL_PROFACE = getResString(bundle, "L_CAL_PROFACE");
	public static final String L_TYPE = getResString(bundle, "L_TYPE");
	/**
	 * Six L_CONF_ labels cover the type, two software entries and three sensor entries. They sit
	 * next to L_TYPE, which is its own key and is not combined with them.
	 */
	public static final String L_CONF_PROMAX_TYPE = getResString(bundle, "L_CONF_PROMAX_TYPE");
	public static final String L_CONF_SOFTWARE_PROMAX = getResString(bundle, "L_CONF_SOFTWARE_PROMAX");
	public static final String L_CONF_SOFTWARE_PROGUI = getResString(bundle, "L_CONF_SOFTWARE_PROGUI");
	public static final String L_CONF_SENSOR_CBCT = getResString(bundle, "L_CONF_SENSOR_CBCT");
	public static final String L_CONF_SENSOR_CEPH = getResString(bundle, "L_CONF_SENSOR_CEPH");
	public static final String L_CONF_SENSOR_PAN = getResString(bundle, "L_CONF_SENSOR_PAN");
	/**
	 * The chair, light and instrument labels from L_CHAIR_HEIGHT to L_POLYMERIZATION come before
	 * the L_DENTAL_UNIT pair. L_DENTAL_UNIT_TOTAL is a separate key, not L_DENTAL_UNIT with a
	 * suffix added.
	 */
	public static final String L_CHAIR_HEIGHT = getResString(bundle, "L_CHAIR_HEIGHT");
	public static final String L_CHAIR_HEADREST = getResString(bundle, "L_CHAIR_HEADREST");
	public static final String L_CHAIR_BACKREST = getResString(bundle, "L_CHAIR_BACKREST");
	public static final String L_CHAIR_LEGREST = getResString(bundle, "L_CHAIR_LEGREST");
	public static final String L_OP_LIGHT = getResString(bundle, "L_OP_LIGHT");
	public static final String L_SYRINGE = getResString(bundle, "L_SYRINGE");
	public static final String L_SUCTION = getResString(bundle, "L_SUCTION");
	public static final String L_MICROMOTOR = getResString(bundle, "L_MICROMOTOR");
	public static final String L_TURBINE = getResString(bundle, "L_TURBINE");
	public static final String L_AIR_MOTOR = getResString(bundle, "L_AIR_MOTOR");
	public static final String L_SCALER = getResString(bundle, "L_SCALER");
	public static final String L_POLYMERIZATION = getResString(bundle, "L_POLYMERIZATION");
	public static final String L_DENTAL_UNIT = getResString(bundle, "L_DENTAL_UNIT");
	public static final String L_DENTAL_UNIT_TOTAL = getResString(bundle, "L_DENTAL_UNIT_TOTAL");
	public static final String L_ENTRY_REASON = getResString(bundle, "L_ENTRY_REASON");
	/**
	 * L_BTN_ADD and L_BTN_REMOVE use the BTN prefix, whereas L_ADD_TO_SELECTED, L_REMOVE_UNIT and
	 * similar labels further down do not. All of them are independent entries.
	 */
	public static final String L_BTN_ADD = getResString(bundle, "L_BTN_ADD");
	public static final String L_BTN_REMOVE = getResString(bundle, "L_BTN_REMOVE");
	public static final String L_ERROR_CODES = getResString(bundle, "L_ERROR_CODES");
	public static final String L_QTY = getResString(bundle, "L_QTY");
	public static final String L_ENTRY_DATE = getResString(bundle, "L_ENTRY_DATE");
	public static final String L_ELAPSED_TIME = getResString(bundle, "L_ELAPSED_TIME");
	public static final String L_SPARE_PARTS = getResString(bundle, "L_SPARE_PARTS");
	public static final String L_RESET_VALUES = getResString(bundle, "L_RESET_VALUES");
	/**
	 * L_EDIT, L_NEW_ENTRY, L_SAVE and L_CANCEL each have an L_TT_ partner below (L_TT_EDIT_ENTRY,
	 * L_TT_NEW_ENTRY, L_TT_SAVE, L_TT_CANCEL). Changing one text of a pair does not update its
	 * partner.
	 */
	public static final String L_EDIT = getResString(bundle, "L_EDIT");
	public static final String L_NEW_ENTRY = getResString(bundle, "L_NEW_ENTRY");
	public static final String L_SAVE = getResString(bundle, "L_SAVE");
	public static final String L_CANCEL = getResString(bundle, "L_CANCEL");
	/**
	 * Five visit and service labels run from L_SERVICE_VISIT to L_REMOTE_SERVICE. Each is a
	 * separate key.
	 */
	public static final String L_SERVICE_VISIT = getResString(bundle, "L_SERVICE_VISIT");
	public static final String L_SCHEDULED_SERVICE_VISIT = getResString(bundle, "L_SCHEDULED_SERVICE_VISIT");
	public static final String L_REMOTE_USER_GUIDANCE = getResString(bundle, "L_REMOTE_USER_GUIDANCE");
	public static final String L_USER_GUIDANCE_VISIT = getResString(bundle, "L_USER_GUIDANCE_VISIT");
	public static final String L_REMOTE_SERVICE = getResString(bundle, "L_REMOTE_SERVICE");
	public static final String L_EVENT_DLG_HEADER = getResString(bundle, "L_EVENT_DLG_HEADER");
	public static final String L_MSG_SELECT_ENTRY_TO_EDIT = getResString(bundle, "L_MSG_SELECT_ENTRY_TO_EDIT");
	public static final String E_MSG_SAVE_FAILED = getResString(bundle, "E_MSG_SAVE_FAILED");
	public static final String L_SELECT_ALL = getResString(bundle, "L_SELECT_ALL");
	public static final String L_SELECT_NONE = getResString(bundle, "L_SELECT_NONE");
	/**
	 * These L_TT_ labels come in attach and remove pairs for events and parts. They are followed
	 * by three reset labels: all, oplight and unit.
	 */
	public static final String L_TT_ATTACH_EVENTS = getResString(bundle, "L_TT_ATTACH_EVENTS");
	public static final String L_TT_REMOVE_EVENTS = getResString(bundle, "L_TT_REMOVE_EVENTS");
	public static final String L_TT_ATTACH_PARTS = getResString(bundle, "L_TT_ATTACH_PARTS");
	public static final String L_TT_REMOVE_PARTS = getResString(bundle, "L_TT_REMOVE_PARTS");
	public static final String L_TT_RESET_ALL = getResString(bundle, "L_TT_RESET_ALL");
	public static final String L_TT_RESET_OPLIGHT = getResString(bundle, "L_TT_RESET_OPLIGHT");
	public static final String L_TT_RESET_UNIT = getResString(bundle, "L_TT_RESET_UNIT");
	public static final String L_TT_EDIT_ENTRY = getResString(bundle, "L_TT_EDIT_ENTRY");
	public static final String L_TT_NEW_ENTRY = getResString(bundle, "L_TT_NEW_ENTRY");
	public static final String L_TT_CANCEL = getResString(bundle, "L_TT_CANCEL");
	public static final String L_TT_SAVE = getResString(bundle, "L_TT_SAVE");
	public static final String L_HYGIENE_INSTRUCTIONS = getResString(bundle, "L_HYGIENE_INSTRUCTIONS");
	public static final String L_HYGIENE_PANEL_HEADER = getResString(bundle, "L_HYGIENE_PANEL_HEADER");
	public static final String L_DOWNLOADING = getResString(bundle, "L_DOWNLOADING");
	public static final String T_CLEANING_STATUS = getResString(bundle, "T_CLEANING_STATUS");
	/**
	 * MSG_UNIT_NOT_FLUSHED and MSG_LATEST_FLUSH_AT are read as fixed strings. Combining the latter
	 * with a time value is left to the caller.
	 */
	public static final String MSG_UNIT_NOT_FLUSHED = getResString(bundle, "MSG_UNIT_NOT_FLUSHED");
	public static final String MSG_LATEST_FLUSH_AT = getResString(bundle, "MSG_LATEST_FLUSH_AT");
	/**
	 * The TT_ prefix used here is different from the L_TT_ prefix above. TT_DISABLE_AUTOSCROLL and
	 * TT_ENABLE_AUTOSCROLL are a toggle pair that the caller selects by current state.
	 */
	public static final String TT_DISABLE_AUTOSCROLL = getResString(bundle, "TT_DISABLE_AUTOSCROLL");
	public static final String TT_ENABLE_AUTOSCROLL = getResString(bundle, "TT_ENABLE_AUTOSCROLL");
	public static final String L_ROOM_EXISTS = getResString(bundle, "L_ROOM_EXISTS");
	public static final String E_MSG_ROOM_EXISTS = getResString(bundle, "E_MSG_ROOM_EXISTS");
	/**
	 * Five count captions follow, for units, x-rays, mills, users and patients. They are text
	 * only; the counts come from the caller.
	 */
	public static final String L_UNITS_CONNECTED = getResString(bundle, "L_UNITS_CONNECTED");
	public static final String L_XRAYS_CONNECTED = getResString(bundle, "L_XRAYS_CONNECTED");
	public static final String L_MILLS_CONNECTED = getResString(bundle, "L_MILLS_CONNECTED");
	public static final String L_USERS_LOGGED = getResString(bundle, "L_USERS_LOGGED");
	public static final String L_PATIENTS_SELECTED = getResString(bundle, "L_PATIENTS_SELECTED");
	public static final String L_CLEAR = getResString(bundle, "L_CLEAR");
	/**
	 * MSG_CLOSE_UPDATE_DLG sits among the update-dialog labels. L_UPDATE_SELECTED_UNITS and
	 * L_FIND_FILES are independent of the L_UPDATE_ status texts further down.
	 */
	public static final String MSG_CLOSE_UPDATE_DLG = getResString(bundle, "MSG_CLOSE_UPDATE_DLG");
	public static final String L_UPDATE_SELECTED_UNITS = getResString(bundle, "L_UPDATE_SELECTED_UNITS");
	public static final String L_FIND_FILES = getResString(bundle, "L_FIND_FILES");
	public static final String E_MSG_FIRMWARE_FILE = getResString(bundle, "E_MSG_FIRMWARE_FILE");
	public static final String L_TOTAL = getResString(bundle, "L_TOTAL");
	public static final String L_CURRENT = getResString(bundle, "L_CURRENT");
	/**
	 * TT_HOURS_FROM_LIMIT and TT_HOURS_OVER_LIMIT are two distinct texts. A caller picks one by
	 * comparing the current value against the limit.
	 */
	public static final String L_LIMIT = getResString(bundle, "L_LIMIT");
	public static final String TT_HOURS_FROM_LIMIT = getResString(bundle, "TT_HOURS_FROM_LIMIT");
	public static final String TT_HOURS_OVER_LIMIT = getResString(bundle, "TT_HOURS_OVER_LIMIT");
	public static final String L_GRAPH_NO_DATA = getResString(bundle, "L_GRAPH_NO_DATA");
	public static final String L_GRAPH_SHOWING = getResString(bundle, "L_GRAPH_SHOWING");
	/**
	 * Five TT_GRAPH_ labels (seat height, backrest angle, oplight level, syringe, suction) pair
	 * with the L_GRAPH_ labels below. L_GRAPH_INSTR pairs instead with TT_GRAPH_NO_INSTR_SELECTED,
	 * and L_GRAPH_NO_DATA and L_GRAPH_SHOWING above stand alone.
	 */
	public static final String TT_GRAPH_NO_INSTR_SELECTED = getResString(bundle, "TT_GRAPH_NO_INSTR_SELECTED");
	public static final String TT_GRAPH_SEAT_HEIGHT = getResString(bundle, "TT_GRAPH_SEAT_HEIGHT");
	public static final String TT_GRAPH_BACKREST_ANGLE = getResString(bundle, "TT_GRAPH_BACKREST_ANGLE");
	public static final String TT_GRAPH_OPLIGHT_LEVEL = getResString(bundle, "TT_GRAPH_OPLIGHT_LEVEL");
	public static final String TT_GRAPH_SYRINGE = getResString(bundle, "TT_GRAPH_SYRINGE");
	public static final String TT_GRAPH_SUCTION = getResString(bundle, "TT_GRAPH_SUCTION");
	public static final String L_GRAPH_INSTR = getResString(bundle, "L_GRAPH_INSTR");
	public static final String L_GRAPH_SEAT = getResString(bundle, "L_GRAPH_SEAT");
	public static final String L_GRAPH_BACKREST = getResString(bundle, "L_GRAPH_BACKREST");
	public static final String L_GRAPH_OPLIGHT = getResString(bundle, "L_GRAPH_OPLIGHT");
	public static final String L_GRAPH_SYRINGE = getResString(bundle, "L_GRAPH_SYRINGE");
	public static final String L_GRAPH_SUCTION = getResString(bundle, "L_GRAPH_SUCTION");
	public static final String L_SEND_SETTINGS_AT_LOGIN = getResString(bundle, "L_SEND_SETTINGS_AT_LOGIN");
	/**
	 * Group-configuration labels run from here to T_FAILED_TO_SAVE_GROUPS.
	 * MSG_SAVED_RESTART_ROMEXIS and ERR_MSG_SEE_LOG are general keys placed inside this block.
	 */
	public static final String L_DRAG_TO_FLOORPLAN = getResString(bundle, "L_DRAG_TO_FLOORPLAN");
	public static final String L_CONFIGURE_GROUPS = getResString(bundle, "L_CONFIGURE_GROUPS");
	public static final String T_CONFIGURE_DEVICE_GROUPS = getResString(bundle, "T_CONFIGURE_DEVICE_GROUPS");
	public static final String L_DEVICE_GROUPS = getResString(bundle, "L_DEVICE_GROUPS");
	public static final String L_NEW_GROUP = getResString(bundle, "L_NEW_GROUP");
	public static final String L_REMOVE_GROUP = getResString(bundle, "L_REMOVE_GROUP");
	public static final String L_REMOVE_UNIT = getResString(bundle, "L_REMOVE_UNIT");
	public static final String L_UNITS = getResString(bundle, "L_UNITS");
	public static final String L_ADD_TO_SELECTED = getResString(bundle, "L_ADD_TO_SELECTED");
	public static final String L_ADD_TO_NEW = getResString(bundle, "L_ADD_TO_NEW");
	public static final String L_SHOW_ONLY_UNGROUPED = getResString(bundle, "L_SHOW_ONLY_UNGROUPED");
	public static final String L_GROUP_NAME = getResString(bundle, "L_GROUP_NAME");
	public static final String L_CREATE_GROUP = getResString(bundle, "L_CREATE_GROUP");
	public static final String T_GROUPS_SAVED = getResString(bundle, "T_GROUPS_SAVED");
	public static final String MSG_SAVED_RESTART_ROMEXIS = getResString(bundle, "MSG_SAVED_RESTART_ROMEXIS");
	public static final String ERR_MSG_SEE_LOG = getResString(bundle, "ERR_MSG_SEE_LOG");
	public static final String T_FAILED_TO_SAVE_GROUPS = getResString(bundle, "T_FAILED_TO_SAVE_GROUPS");
	/**
	 * Device-component labels follow. The bootloader variants, L_WIRELESS_FOOT_CONTROL_BOOTLOADER
	 * and L_MAINBOARD_BOOTLOADER, are their own keys and are not formed from the base names.
	 */
	public static final String L_CONTROL_PANEL = getResString(bundle, "L_CONTROL_PANEL");
	public static final String L_SINGLED = getResString(bundle, "L_SINGLED");
	public static final String L_WIRELESS_FOOT_CONTROL = getResString(bundle, "L_WIRELESS_FOOT_CONTROL");
	public static final String L_WIRELESS_FOOT_CONTROL_BOOTLOADER = getResString(bundle, "L_WIRELESS_FOOT_CONTROL_BOOTLOADER");
	public static final String L_FOOT_CONTROL = getResString(bundle, "L_FOOT_CONTROL");
	public static final String L_FOOT_CONTROL_RECEIVER = getResString(bundle, "L_FOOT_CONTROL_RECEIVER");
	public static final String L_CONSOLE = getResString(bundle, "L_CONSOLE");
	public static final String L_MAINBOARD = getResString(bundle, "L_MAINBOARD");
	public static final String L_MAINBOARD_BOOTLOADER = getResString(bundle, "L_MAINBOARD_BOOTLOADER");
	public static final String L_MOTORIZED_HEADREST_CONTROL = getResString(bundle, "L_MOTORIZED_HEADREST_CONTROL");
	public static final String L_WATER_MANAGEMENT_CONTROLLER = getResString(bundle, "L_WATER_MANAGEMENT_CONTROLLER");
	public static final String L_MAMCO_BASE = getResString(bundle, "L_MAMCO_BASE");
	public static final String L_MAMCO_SEAT = getResString(bundle, "L_MAMCO_SEAT");
	/**
	 * Update-progress labels start here. L_UPDATE_IN_PROGRESS, L_UPDATE_RUNNING and L_UPDATING are
	 * three distinct keys that are easy to mix up.
	 */
	public static final String L_DEVICE_NOT_CONNECTED = getResString(bundle, "L_DEVICE_NOT_CONNECTED");
	public static final String L_ALREADY_UPDATED = getResString(bundle, "L_ALREADY_UPDATED");
	public static final String L_UPDATE_IN_PROGRESS = getResString(bundle, "L_UPDATE_IN_PROGRESS");
	public static final String L_UPDATE_FAILED = getResString(bundle, "L_UPDATE_FAILED");
	public static final String L_UPDATE_FILE_NOT_FOUND = getResString(bundle, "L_UPDATE_FILE_NOT_FOUND");
	public static final String L_UPDATE_RUNNING = getResString(bundle, "L_UPDATE_RUNNING");
	public static final String L_UPDATING = getResString(bundle, "L_UPDATING");
	public static final String L_SUITABLE_IMAGE_NOT_FOUND = getResString(bundle, "L_SUITABLE_IMAGE_NOT_FOUND");
	public static final String L_UPDATE_STARTING = getResString(bundle, "L_UPDATE_STARTING");
	public static final String L_UPDATE_FINISHED_SUCCESSFULLY = getResString(bundle, "L_UPDATE_FINISHED_SUCCESSFULLY");
	/**
	 * These outcome labels, from L_SUCCESS through L_CANCELLED, are plain words. L_ERROR here is a
	 * different key from L_STATUS_ERROR and STATUS_ERROR.
	 */
	public static final String L_SUCCESS = getResString(bundle, "L_SUCCESS");
	public static final String L_UNIDENTIFIED_ERROR = getResString(bundle, "L_UNIDENTIFIED_ERROR");
	public static final String L_UPLOADING = getResString(bundle, "L_UPLOADING");
	public static final String L_WAITING = getResString(bundle, "L_WAITING");
	public static final String L_PAUSED = getResString(bundle, "L_PAUSED");
	public static final String L_SKIPPED = getResString(bundle, "L_SKIPPED");
	public static final String L_ERROR = getResString(bundle, "L_ERROR");
	public static final String L_CANCELLED = getResString(bundle, "L_CANCELLED");
	/**
	 * The server and file-loading labels lead into L_FIRMWARE_UPGRADE_ERROR. That key is distinct
	 * from L_FIRMWARE_UPGRADE_FAILED near the top of the class.
	 */
	public static final String L_SERVER_CONNECTION_FAILED = getResString(bundle, "L_SERVER_CONNECTION_FAILED");
	public static final String L_FILE = getResString(bundle, "L_FILE");
	public static final String L_LOADING_FILE = getResString(bundle, "L_LOADING_FILE");
	public static final String L_FILE_LOADING_READY = getResString(bundle, "L_FILE_LOADING_READY");
	public static final String L_COULD_NOT_LOAD_FILE_INTO_SERVER = getResString(bundle, "L_COULD_NOT_LOAD_FILE_INTO_SERVER");
	public static final String L_SHOW_PREVIOUS_UPDATES = getResString(bundle, "L_SHOW_PREVIOUS_UPDATES");
	public static final String L_TWO_DIFFERENT_UNIT_TYPES = getResString(bundle, "L_TWO_DIFFERENT_UNIT_TYPES");
	public static final String L_NONE_UPDATABLE_UNITS_DETECTED = getResString(bundle, "L_NONE_UPDATABLE_UNITS_DETECTED");
	public static final String L_FIRMWARE_UPGRADE_ERROR = getResString(bundle, "L_FIRMWARE_UPGRADE_ERROR");
	public static final String L_FILE_IS_NOT_ACCEPTED = getResString(bundle, "L_FILE_IS_NOT_ACCEPTED");
	public static final String L_PLANMILL_FINISHED_JOBS = getResString(bundle, "L_PLANMILL_FINISHED_JOBS");

	/**
	 * The mill and job labels follow the same pattern as all the others: key equals field name,
	 * looked up once at class initialization.
	 */
	public static final String L_MILL = getResString(bundle, "L_MILL");
	public static final String L_MILL_JOB = getResString(bundle, "L_MILL_JOB");
	public static final String L_ESTIMATED_COMPLETION_TIME = getResString(bundle, "L_ESTIMATED_COMPLETION_TIME");
	public static final String L_MILL_STATUS = getResString(bundle, "L_MILL_STATUS");
	public static final String L_MILL_ID = getResString(bundle, "L_MILL_ID");
	public static final String L_JOB_NAME = getResString(bundle, "L_JOB_NAME");
	public static final String L_JOBS = getResString(bundle, "L_JOBS");
	/**
	 * These five labels (crown, inlay, onlay, veneer, bridges) are fixed fields. A new item type
	 * needs a new field and a new bundle entry, unlike the enum-driven methods below.
	 */
	public static final String L_CROWN = getResString(bundle, "L_CROWN");
	public static final String L_INLAY = getResString(bundle, "L_INLAY");
	public static final String L_ONLAY = getResString(bundle, "L_ONLAY");
	public static final String L_VENEER = getResString(bundle, "L_VENEER");
	public static final String L_BRIDGES = getResString(bundle, "L_BRIDGES");

	/**
	 * Builds the key from type.name(), which is final on enums, so an overridden toString on the
	 * enum never changes the key. Renaming a CleaningEventTypes constant changes the key it looks
	 * up. The same name is also passed as the third argument of the inherited overload. A null
	 * type throws NullPointerException before any lookup.
	 */
	public static String getCleaningEventTypeString(DentalUnitEvent.CleaningEventTypes type){
		return getResString(bundle, type.name(), type.name());
	}

	/**
	 * Uses the same lookup scheme on WaterSystemEventTypes. All three methods share one bundle and
	 * one key namespace, so constants with the same name in different enums get the same text. For
	 * example, a constant named X in two of these enums resolves to the single entry "X".
	 */
	public static String getWaterSystemEventTypeString(DentalUnitEvent.WaterSystemEventTypes type){
		return getResString(bundle, type.name(), type.name());
	}

	/**
	 * The suction variant works the same way: key and third argument are both type.name(). A new
	 * SuctionSystemEventTypes constant needs a bundle entry under exactly its name to get a text
	 * of its own.
	 */
	public static String getSuctionSystemEventTypeString(DentalUnitEvent.SuctionSystemEventTypes type){
		return getResString(bundle, type.name(), type.name());
	}
}
