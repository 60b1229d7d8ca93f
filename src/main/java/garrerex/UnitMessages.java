package garrerex;

/**
 * The Class UnitMessages. Simple class with all constants for communication
 * between GUI and mainboard. Contains all important prefixes, extensions and
 * separators for messages.
 */
@SuppressWarnings("all")
public abstract class UnitMessages {

	/** Event string for heartbeat. */
	public static final String EVENT_HEARTBEAT = "event.heartbeat";

	/** Command sent by PMU when autoconnect is possible. */
	public static final String CMD_AUTOCONNECT_REPLY = "cmd.autoconnect";

	/** Prefix sent in front of TFTP request packet. */
	public static final String PREFIX_TFTP_REQUEST = "req.tftp";

	/** Prefix sent in front of TFTP reply packet. */
	public static final String PREFIX_TFTP_REPLY = "rep.tftp";

	/** The Constant PREFIX_BINARY_MSG. */
	public static final String PREFIX_BINARY_MSG = "BIN";

	/** The Constant PREFIX_UPDATE_MSG. */
	public static final String PREFIX_UPDATE_MSG = "UPDATE";

	/** The Constant SEPARATOR_TYPE. */
	// separators
	public static final String SEPARATOR_TYPE = ":";

	/** The Constant SEPARATOR_PARAMS. */
	public static final String SEPARATOR_PARAMS = " ";

	/** The Constant SEPARATOR_PARAM_VALUE. */
	public static final String SEPARATOR_PARAM_VALUE = "=";

	// prefixes and postfixes

	/** The Constant EVENT_PREFIX. */
	public static final String EVENT_PREFIX = "event.";

	/** The Constant REQ_PREFIX. */
	public static final String REQ_PREFIX = "req.";

	/** The Constant REPLY_PREFIX. */
	public static final String REPLY_PREFIX = "rep.";

	/** The Constant CMD_PREFIX. */
	public static final String CMD_PREFIX = "cmd.";

	// internal

	/** The Constant MSG_CONNECTION_CLOSED. */
	public static final String MSG_CONNECTION_CLOSED = "event.internal.conn.closed";

	/** Command sent, when new connection is established. */
	public static final String MSG_CONNECTION_STRING = "conn.establish";
	// common

	/** The source consisting (hostname + port). */

	public static final String PARAM_SOURCE = "source";

	/** key for hostname in connect command. */
	public static final String PARAM_HOST = "host";

	/** Key for port number in connect command. */
	public static final String PARAM_PORT = "port";

	// basic config unit parts

	/** The Constant CONFIG_PREFIX. */
	public static final String CONFIG_PREFIX = REPLY_PREFIX + "config.";

	/** The Constant CONFIG_UNIT. */
	public static final String CONFIG_UNIT = CONFIG_PREFIX + "unit";

	/** The Constant CONFIG_CHAIR. */
	public static final String CONFIG_CHAIR = CONFIG_PREFIX + "chair";

	/** The Constant CONFIG_LIGHT. */
	public static final String CONFIG_LIGHT = CONFIG_PREFIX + "light";

	/** The Constant CONFIG_UNIT_NAME. */
	public static final String CONFIG_UNIT_NAME = CONFIG_PREFIX + "unit.name";

	/** The Constant CONFIG_END. */
	public static final String CONFIG_END = CONFIG_PREFIX + "eof";

	/** The Constant CONFIG_PARAM_WHAT. */
	public static final String CONFIG_PARAM_WHAT = "info";

	/** The Constant CONFIG_PARAM_VERSION. */
	public static final String CONFIG_PARAM_VERSION = "version";

	/** The Constant CONFIG_PARAM_LANGUAGE. */
	public static final String CONFIG_PARAM_LANGUAGE = "language";

	// console parts

	/** The Constant CONFIG_PARAM_TYPE. */
	public static final String CONFIG_PARAM_TYPE = "type";

	/** The Constant CONFIG_PARAM_SLOTS. */
	public static final String CONFIG_PARAM_SLOTS = "slots";

	/** The Constant CONFIG_PARAM_MIN. */
	public static final String CONFIG_PARAM_MIN = "min";

	/** The Constant CONFIG_PARAM_MAX. */
	public static final String CONFIG_PARAM_MAX = "max";

	// chair part

	/** The Constant CONFIG_PARAM_OPTION. */
	public static final String CONFIG_PARAM_OPTION = "option";

	/** The Constant CONFIG_PARAM_PRESENT. */
	public static final String CONFIG_PARAM_PRESENT = "present";

	/** The Constant CONFIG_VALUE_PROTOCOL. */
	public static final String CONFIG_VALUE_PROTOCOL = "protocol";

	/** The Constant CONFIG_VALUE_MAINBOARD. */
	public static final String CONFIG_VALUE_MAINBOARD = "mainboard";

	/** The Constant CONFIG_VALUE_GUI. */
	public static final String CONFIG_VALUE_GUI = "gui";

	/** The Constant CONFIG_VALUE_CHAIR. */
	// some values

	// config values

	public static final String CONFIG_VALUE_CHAIR = "chair";

	/** The Constant CONFIG_VALUE_CONSOLE. */
	public static final String CONFIG_VALUE_CONSOLE = "console";

	/** The Constant CONFIG_VALUE_CONSOLE_DENTIST. */
	public static final String CONFIG_VALUE_CONSOLE_DENTIST = "dentist";

	/** The Constant CONFIG_VALUE_CONSOLE_ASSISTANT. */
	public static final String CONFIG_VALUE_CONSOLE_ASSISTANT = "assistant";

	/** The Constant CONFIG_VALUE_CONSOLE_VIRTUAL. */
	public static final String CONFIG_VALUE_CONSOLE_VIRTUAL = "virtual";

	/** The Constant CONFIG_VALUE_OPTION_MOTORIZED_HEADREST. */
	public static final String CONFIG_VALUE_OPTION_MOTORIZED_HEADREST = "herco";

	/** The Constant VALUE_WILDCARD. */
	public static final String VALUE_WILDCARD = "*";

	// comon values

	/** The Constant VALUE_TRUE. */
	public static final String VALUE_TRUE = "true";

	/** The Constant VALUE_FALSE. */
	public static final String VALUE_FALSE = "false";

	// specific events

	/** The Constant EVENT_ERROR_PREFIX. */
	public static final String EVENT_ERROR_PREFIX = EVENT_PREFIX + "fault.";

	/** The Constant EVENT_STATUS_PREFIX. */
	public static final String EVENT_STATUS_PREFIX = EVENT_PREFIX + "status.";

	/** The Constant EVENT_HELP_PREFIX. */
	public static final String EVENT_HELP_PREFIX = EVENT_PREFIX + "help.";

	/** The Constant EVENT_CONFIG_PREFIX. */
	public static final String EVENT_CONFIG_PREFIX = EVENT_PREFIX + "config.";

	// status events

	/** The Constant EVENT_INSTR_STATUS. */
	public static final String EVENT_INSTR_STATUS = EVENT_STATUS_PREFIX + "instr";

	/** The Constant EVENT_CHAIR_STATUS. */
	public static final String EVENT_CHAIR_STATUS = EVENT_STATUS_PREFIX + "chair";

	/** The Constant EVENT_SUCTION_STATUS. */
	public static final String EVENT_SUCTION_STATUS = EVENT_STATUS_PREFIX + "suction";

	/** The Constant EVENT_WATER_STATUS. */
	public static final String EVENT_WATER_STATUS = EVENT_STATUS_PREFIX + "water";

	/** The Constant EVENT_LIGHT_STATUS. */
	public static final String EVENT_LIGHT_STATUS = EVENT_STATUS_PREFIX + "light";

	/** The Constant EVENT_MAINT_STATUS. */
	public static final String EVENT_MAINT_STATUS = EVENT_STATUS_PREFIX + "maint";

	// Requests
	public static final String REQUEST_INSTR_SETTINGS = REQ_PREFIX + "setting.instr";

	// Settings Transfere

	public static final String REQUEST_SETTINGS_TRANSFER = REQ_PREFIX + "setting.transfer";
	/**
	 * The trailing dot lets status words be appended directly. For example, with OK this gives
	 * "rep.setting.transfer.ok".
	 */
	public static final String REPLY_SETTINGS_TRANSFER_PREFIX = REPLY_PREFIX + "setting.transfer.";

	/**
	 * These status words are shared building blocks. Changing them changes every reply key
	 * composed from them.
	 */
	public static final String OK = "ok";
	public static final String NOK = "nok";
	public static final String ERROR = "error";
	/**
	 * The result is "rep.setting.transfer.ok", and the next line gives "rep.setting.transfer.nok".
	 */
	public static final String REPLY_SETTINGS_TRANSFER_OK = REPLY_SETTINGS_TRANSFER_PREFIX + OK;
	public static final String REPLY_SETTINGS_TRANSFER_NOK = REPLY_SETTINGS_TRANSFER_PREFIX + NOK;

	/**
	 * These private fragments hold their own dots, or lack them, and they are only combined in
	 * this class. Adding or removing a dot here changes every composed key on the wire.
	 */
	private static final String SETTING = "setting.";
	private static final String FIRMWARE = "firmware.";
	private static final String UPDATE = "update";
	private static final String UPLOADED = "uploaded";
	private static final String DOWNLOADED = "downloaded";

	/**
	 * The result is "event.status.setting.uploaded", and the next line gives
	 * "event.status.setting.downloaded".
	 */
	public static final String EVENT_SETTINGS_UPLOADED = EVENT_STATUS_PREFIX + SETTING  + UPLOADED;
	public static final String EVENT_SETTINGS_DOWNLOADED = EVENT_STATUS_PREFIX + SETTING  + DOWNLOADED;

	// Mainboard Settings
	public static final String SETTINGS_REBOOT = "reboot";
	/**
	 * These are plain words and carry no prefix.
	 */
	public static final String SETTINGS_UNLOCK = "unlock";

	// Settings Types
	public static final String SETTINGS_TYPE_USER = "user";
	/**
	 * The value "config" is not CONFIG_PREFIX, which is "rep.config.".
	 */
	public static final String SETTINGS_TYPE_CONFIG = "config";

	// Settings File
	public static final String SETTINGS_FILENAME = "filename";
	// Firmware Update
	public static final String REQUEST_FIRMWARE_UPLOAD = REQ_PREFIX + FIRMWARE + "upload";
	/**
	 * The result is "req.firmware.update".
	 */
	public static final String REQUEST_FIRMWARE_UPDATE = REQ_PREFIX + FIRMWARE + UPDATE;
	/**
	 * This is "req.firmware.update.capable". It starts with REQUEST_FIRMWARE_UPDATE, so any
	 * matching by prefix must try this key first.
	 */
	public static final String REQUEST_FIRMWARE_UPDATE_CAPABLE = REQ_PREFIX + FIRMWARE + UPDATE + ".capable";

	// Event Firmware Update
	public static final String EVENT_FIRMWARE_UPLOADED = EVENT_STATUS_PREFIX + FIRMWARE + UPLOADED;
	/**
	 * The result is "event.status.firmware.update". The line above gives
	 * "event.status.firmware.uploaded".
	 */
	public static final String EVENT_FIRMWARE_UPDATE = EVENT_STATUS_PREFIX + FIRMWARE + UPDATE;

	/**
	 * These prefixes carry no trailing dot, unlike REPLY_SETTINGS_TRANSFER_PREFIX. For example,
	 * this one is "rep.firmware.upload", so any suffix needs its own separator.
	 */
	public static final String REPLY_FIRMWARE_UPLOAD_PREFIX = REPLY_PREFIX + FIRMWARE + "upload";
	public static final String REPLY_FIRMWARE_UPDATE_PREFIX = REPLY_PREFIX + FIRMWARE + UPDATE;
	/**
	 * This is "rep.firmware.update.capable", which also starts with REPLY_FIRMWARE_UPDATE_PREFIX
	 * ("rep.firmware.update"). Test this longer key before the shorter one when matching by
	 * prefix, or capable replies are taken as update replies.
	 */
	public static final String REPLY_FIRMWARE_UPDATE_CAPABLE_PREFIX = REPLY_PREFIX + FIRMWARE + UPDATE + ".capable";

	/**
	 * No separator is placed between "upload" and the status word, so this builds
	 * "rep.firmware.uploadok" and the next line "rep.firmware.uploadnok". It does not match
	 * REPLY_FIRMWARE_UPLOAD_PREFIX followed by "." plus OK.
	 */
	public static final String REPLY_FIRMWARE_UPLOAD_OK = REPLY_PREFIX + FIRMWARE + "upload" + OK;
	public static final String REPLY_FIRMWARE_UPLOAD_NOK = REPLY_PREFIX + FIRMWARE + "upload" + NOK;

	/**
	 * This is a parameter name and is not joined to any message prefix.
	 */
	public static final String FIRMWARE_UPLOAD_PROGRESS = "progress";

	// Instrument Settings Reply
	public static final String REPLY_INSTR_SETTINGS = REPLY_PREFIX + "setting.instr";
	/**
	 * The end marker is "rep.setting.eof", not an extension of REPLY_INSTR_SETTINGS
	 * ("rep.setting.instr"). A receiver must compare it as its own key.
	 */
	public static final String REPLY_INSTR_SETTINGS_END = REPLY_PREFIX + "setting.eof";

	// Chair Status Request
	public static final String REQUEST_CHAIR_STATUS = REQ_PREFIX + "status.chair";

	// Chair Status Reply
	public static final String REPLY_CHAIR_STATUS = REPLY_PREFIX + "status.chair";
	/**
	 * The result is "rep.status.eof". It has the same form as the settings end marker but a
	 * different middle segment.
	 */
	public static final String REPLY_CHAIR_STATUS_END = REPLY_PREFIX + "status.eof";
	public static final String PARAM_LIGHT_STATUS_INTENSITY = "intensity";

	/**
	 * This holds the same text "source" as PARAM_SOURCE. Both names produce an identical key on
	 * the wire.
	 */
	public static final String PARAM_CHAIR_STATUS_SOURCE = "source";
	/**
	 * The key "val" is shared with PARAM_INSTR_STATUS_N_VALUE and PARAM_KEY_VALUE.
	 */
	public static final String PARAM_CHAIR_STATUS_VALUE = "val";

	public static final String CHAIR_SOURCE_BACK_ANGLE = "backrestangle";
	public static final String CHAIR_SOURCE_BACK_LENGTH = "backrestlength";
	public static final String CHAIR_SOURCE_BOWL_ANGLE = "bowlangle";
	public static final String CHAIR_SOURCE_HEADREST_LENGTH = "headrestlength";
	public static final String CHAIR_SOURCE_HEADREST_ANGLE_A = "headrestanglea";
	public static final String CHAIR_SOURCE_HEADREST_ANGLE_B = "headrestangleb";
	public static final String CHAIR_SOURCE_SWIVEL_CHAIR = "chairswivel";
	public static final String CHAIR_SOURCE_SWIVEL_BASE = "baseswivel";
	public static final String CHAIR_SOURCE_LIFT = "chairlift";
	public static final String CHAIR_SOURCE_BOWL_HOME = "bowlhome";
	
	/**
	 * The key "info" is shared with CONFIG_PARAM_WHAT, PARAM_KEY_INFO and PARAM_ERROR_INFO. The
	 * message type, not the key, tells them apart.
	 */
	public static final String PARAM_INSTR_STATUS_WHAT = "info";
	public static final String PARAM_INSTR_STATUS_SLOT = "slot";
	public static final String PARAM_INSTR_STATUS_POWER = "power";
	public static final String PARAM_INSTR_STATUS_ID = "id";
	public static final String PARAM_INSTR_STATUS_CMD = "cmd";
	public static final String PARAM_INSTR_STATUS_N_VALUE = "val";
	public static final String PARAM_INSTR_STATUS_STR_VALUE = "sval";
	public static final String PARAM_INSTR_STATUS_SETTING_ID = "sid";
	public static final String PARAM_INSTR_STATUS_SETTING_NAME = "sname";
	public static final String PARAM_INSTR_STATUS_UNITS = "units";

	/**
	 * This is the same text as CONFIG_PARAM_TYPE.
	 */
	public static final String PARAM_KEY_TYPE = "type";
	/**
	 * This is the same text as CONFIG_VALUE_CONSOLE, here used as a parameter key rather than a
	 * value.
	 */
	public static final String PARAM_KEY_CONSOLE = "console";

	// Instruments connected
	// Insert/remove => slot list
	public static final String PARAM_INSTR_INFO_INSERT = "insert";
	/**
	 * The values "insert" and "remove" are sent with a list of slots.
	 */
	public static final String PARAM_INSTR_INFO_REMOVE = "remove";

	// Instrument status
	// start/run/stop => id;power
	public static final String PARAM_INSTR_INFO_START = "start";
	/**
	 * The values "start", "run" and "stop" go together with an id and a power value.
	 */
	public static final String PARAM_INSTR_INFO_RUN = "run";
	public static final String PARAM_INSTR_INFO_STOP = "stop";

	// Suction/air/water status
	// open/close => bool

	public static final String PARAM_INSTR_INFO_OPEN = "open";
	/**
	 * The values "open" and "close" take a boolean.
	 */
	public static final String PARAM_INSTR_INFO_CLOSE = "close";

	// Setting
	public static final String PARAM_INSTR_INFO_SETTING = "setting";

	// freeze => bool
	public static final String PARAM_INSTR_INFO_FREEZE = "pause";

	// save => bool
	public static final String PARAM_INSTR_INFO_SAVE = "save";

	// block/disabled = disabled
	public static final String PARAM_INSTR_SETTING_VAL_DISABLED = "disabled";
	/**
	 * "disabled" also covers the blocked state.
	 */
	public static final String PARAM_INSTR_SETTING_VAL_ENABLED = "enabled";

	// forward/reverse = reverse
	public static final String PARAM_INSTR_SETTING_VAL_REVERSE = "reverse";
	/**
	 * The values "forward" and "reverse" describe the direction.
	 */
	public static final String PARAM_INSTR_SETTING_VAL_FORWARD = "forward";

	// units
	public static final String PARAM_INSTR_SETTING_UNIT_NCM = "Ncm";
	/**
	 * Unit strings are sent as is. "%" needs no escaping, since it is not one of the separators
	 * ":", " " or "=".
	 */
	public static final String PARAM_INSTR_SETTING_UNIT_PERCENTAGE = "%";

	// dir_mode
	public static final String PARAM_INSTR_SETTING_DM_NORMAL = "normal";
	/**
	 * The value "stop" is also PARAM_INSTR_INFO_STOP. Which one is meant depends on the parameter
	 * it is sent under.
	 */
	public static final String PARAM_INSTR_SETTING_DM_STOP = "stop";
	/**
	 * The underscore in these values avoids a space, because a space would split the parameter.
	 */
	public static final String PARAM_INSTR_SETTING_DM_STOP_REVERSE = "stop_reverse";
	public static final String PARAM_INSTR_SETTING_DM_AUTO_FORWARD = "auto_forward";
	public static final String PARAM_INSTR_SETTING_DM_AUTO_REVERSE = "auto_reverse";

	// air water transport
	public static final String PARAM_INSTR_SETTING_WT_REGULAR = "regular";
	/**
	 * The wire values use underscores because a space is SEPARATOR_PARAMS and would split the
	 * parameter.
	 */
	public static final String PARAM_INSTR_SETTING_WT_OUTER = "outer_source";
	public static final String PARAM_INSTR_SETTING_WT_STERILE = "sterile";

	// scaler profile
	public static final String PARAM_INSTR_SETTING_SCALER_ENDODONTICS = "endodontics";
	public static final String PARAM_INSTR_SETTING_SCALER_SCALING = "scaling";
	public static final String PARAM_INSTR_SETTING_SCALER_RESTORATIVE = "restorative";
	/**
	 * The wire value is spelled "periondontics". Any receiver must compare against this exact
	 * text.
	 */
	public static final String PARAM_INSTR_SETTING_SCALER_PERIO = "periondontics";
	public static final String PARAM_INSTR_SETTING_SCALER_HIGH_POWER = "veryhighpower";

	// Maintenance Parameters
	public static final String MAINTENANCE_TASK_TYPE = "maintenanceTaskType";

	/**
	 * These keys are camel case, unlike most keys in this class.
	 */
	public static final String MAINTENANCE_TASK_STATUS = "maintenanceTaskStatus";
	public static final String PARAM_KEY_STATUS = "status";

	public static final String PARAM_KEY_INFO = "info";
	public static final String PARAM_KEY_VALUE = "val";

	// Instruments keys
	public static final String PARAM_OROTOL_TANK = "orotoltank";
	public static final String PARAM_WATER_TANK = "watertank";
	public static final String PARAM_PLANCLEAR_TANK = "plancleartank";

	public static final String PARAM_FULL = "full";
	/**
	 * The hyphen keeps the value as one token, so it is not split by SEPARATOR_PARAMS.
	 */
	public static final String PARAM_HALF_FULL = "half-full";
	public static final String PARAM_LOW = "low";

	public static final String PARAM_KEY_NEW_VERSION = "newversion";
	public static final String PARAM_KEY_OLD_VERSION = "oldversion";

	public static final String PARAM_KEY_VERSION = "version";

	// suffixes for events
	public static final String EVENT_ERROR_ON_SUFFIX = "on";
	/**
	 * This suffix pairs with "on" and is appended to a fault event.
	 */
	public static final String EVENT_ERROR_OFF_SUFFIX = "off";

	// params
	public static final String PARAM_ERROR_CODE = "code";

	public static final String PARAM_ERROR_INFO = "info";

	// request configuration
	public static final String REQ_CONFIG_PREFIX = "req.config.";

	/**
	 * The result is "req.config.unit". The prefix is written literally rather than built from
	 * REQ_PREFIX, so changing REQ_PREFIX leaves these keys unchanged.
	 */
	public static final String REQ_CONFIG_UNIT = REQ_CONFIG_PREFIX + "unit";

	/**
	 * The result is "req.config.hw".
	 */
	public static final String REQ_CONFIG_HW = REQ_CONFIG_PREFIX + "hw";

	/** Key held down. */
	public static final String CMD_KEY_PRESSED = "cmd.key.pressed";

	/** Key released. */

	public static final String CMD_KEY_RELEASED = "cmd.key.released";

	/**
	 * The keycode and the time are the parameters of the key pressed and key released commands.
	 */
	public static final String PARAM_KEY_CODE = "keycode";

	public static final String PARAM_KEY_TIME = "time";

	// TFTP part
	// TFTP requests

	public static final String TFTP_READ_REQUEST = "req.tftp.rrq";

	/**
	 * Both TFTP requests fall under PREFIX_TFTP_REQUEST, "req.tftp".
	 */
	public static final String TFTP_WRITE_REQUEST = "req.tftp.wrq";

	// TFTP replies

	public static final String TFTP_REPLY_ACK = "rep.tftp.ack";

	/**
	 * This reply key begins with "req.", not REPLY_PREFIX. So it also matches PREFIX_TFTP_REQUEST
	 * ("req.tftp"), and the error key below does too.
	 */
	public static final String TFTP_REPLY_DATA = "req.tftp.data";

	/**
	 * The result is "req.tftp.err". Like the data key, it is outside the "rep.tftp" prefix.
	 */
	public static final String TFTP_REPLY_ERROR = "req.tftp.err";

	// files
	public static final String TFTP_PARAM_FILENAME = "file";

	// data
	public static final String TFTP_PARAM_BLOCK = "block";

	/**
	 * The keys "file" and "code" here are the same text as PARAM_FILE and PARAM_ERROR_CODE.
	 */
	public static final String TFTP_PARAM_DATA = "data";

	// err
	public static final String TFTP_PARAM_ERR_CODE = "code";

	/**
	 * These are parameter keys for file and block transfer. "file" is the same text as
	 * TFTP_PARAM_FILENAME.
	 */
	public static final String PARAM_FILESIZE = "filesize";
	public static final String PARAM_FILECRC = "filecrc";
	public static final String PARAM_CRC32 = "crc32";
	public static final String PARAM_FILE = "file";
	public static final String PARAM_BLOCKCOUNT = "blockcount";
	public static final String PARAM_BLOCKCRC = "blockcrc";
	public static final String PARAM_BLOCKSIZE = "blocksize";
	public static final String PARAM_BLOCKNUMBER = "blocknumber";
	
	/**
	 * These are camel case values, not keys.
	 */
	public static final String PARAM_VALUE_STATUS_UP = "statusUp";
	public static final String PARAM_VALUE_STATUS_DOWN = "statusDown";
	public static final String PARAM_VALUE_TOGGLE_SCAN = "scan";
	public static final String PARAM_VALUE_CREATE_MODEL = "createModel";	
}
