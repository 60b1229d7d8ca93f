/*
 * Turns the fixed-layout status messages of a compact dental unit into decoded fields, parameter
 * tables and raw settings blocks, and reports differences as DentalUnitEvent objects through the
 * inherited event queue. handleInput is the single entry point: it runs a connection warm-up
 * counter, decodes the part common to every message, then dispatches on byte 4 to the indexed set
 * the message carries. Each parser compares the new value with the old one and raises a matching
 * Changed flag. Once warm-up ends, checkChanges posts one event per raised flag and clears it. The
 * parameter info tables define which parameter codes each instrument code exposes.
 */
package obmenix;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import garrerex.ConfigItemValue;
import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitSettings;
import garrerex.InstrumentConsole;
import garrerex.InstrumentDefinitions;
import garrerex.ParameterInfo;
import garrerex.ParameterName;
import garrerex.Unit;
import garrerex.UnitDebugMessage;
import garrerex.exceptions.GARREREXException;
import garrerex.exceptions.ParameterException;

import beltalio.res.UIResource;

/**
 * Generic class for all Planmeca Compact Units<br>
 */
public abstract class GenericCompactUnit extends EventQueuedUnit implements
		DentalUnit {

	/**
	 * Every instance field below is transient, so serialization carries none of this state;
	 * initializeInternalValues recreates the collections and byte buffers instead.
	 */
	private static final long serialVersionUID = -1518875461082246357L;

	private static final Logger logger = Logger
			.getLogger(GenericCompactUnit.class);

	/**
	 * Control panel codes as they arrive in the keypad bytes of a message, compared against
	 * m_CompactBranch1KeypadType when the configuration value for key 3 is chosen.
	 */
	public enum CompactControlPanelType {
		COMPACT_DOCTOR_WITH_PLUS(0), 
		COMPACT_NURSE_NO_PLUS(2), 
		COMPACT_CP2(7), 
		COMPACT_CP3(11);
		
		private final int code;
		/**
		 * Reverse lookup from code to constant, filled once by the static block; enum constants
		 * are created before this block runs, so values() already returns all four.
		 */
		private static  Map<Integer, CompactControlPanelType> compactControlPanelType = new HashMap<Integer, CompactControlPanelType>();
	    
	    static {
	        for (CompactControlPanelType type : CompactControlPanelType.values()) {
	        	compactControlPanelType.put(type.getCode(), type);
	        }
	    }

		CompactControlPanelType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for any code that is not one of the four constants, for example 3 or 5.
		 */
		public static CompactControlPanelType getCalibrationEventTypeByCode(
				final int code) {
			return compactControlPanelType.get(Integer.valueOf(code));
		}
	}

	/** Use this for debugging! **/
	public static String m_DEBUG = "VERSION 2";

	// dental unit
	protected transient Unit.UnitTypes m_UnitType = Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE;
	/**
	 * Raw byte 119 of indexed set 2; fillInParameterInfoTables uses it to choose the branch that
	 * maps the keypad type to configuration key 3.
	 */
	private transient int m_CompactUnitType;
	/**
	 * Raw byte 120 of indexed set 2, consulted only when m_CompactUnitType is 3, where 1 selects
	 * configuration value 7 and anything else selects 6.
	 */
	private transient int m_CompactSimulType;
	/**
	 * Becomes true as soon as byte 51 is nonzero; from then on parseUnitSimulChairMuxType stops
	 * overwriting the keypad type from the older byte 123.
	 */
	private transient boolean m_UseNewKeyboardByte = false;
	/**
	 * Keypad code taken either from byte 51 or, while the new byte is zero, derived from byte 123;
	 * returned unchanged by getControlPanelType.
	 */
	private transient int m_CompactBranch1KeypadType;
	
	// program mode
	private transient int m_CompactProgramMode;
	/**
	 * Raised by parseProgMode on any difference and cleared after checkChanges posts PROGRAM_MODE.
	 */
	private transient boolean m_ProgramModeChanged = false;
	/**
	 * High nibble of byte 123 in indexed set 2; isCP2installed tests its 0x10 bit.
	 */
	protected transient int m_CP2Status;

	/**
	 * Connection established with the Unit. Communication starts only after some
	 * timeout after initialization of the DentalUnit.
	 **/
	protected transient boolean m_ConnectionEstablished;
	/**
	 * Incremented on each UnitMessage received from Unit. When it reaches 10
	 * ConnectionEstablished is set to true, at 20 the event
	 * CONNECTION_ESTABLISHED is sent and from 21 on changes are checked.
	 **/
	private transient int m_ConnectionEstablishedCounter;

	/**
	 * Never changed here; getDefaultLockState returns it as is.
	 */
	protected transient int m_defaultLockState = 0;

	// Digit1-4
	protected transient byte[] m_DisplayData = new byte[4];
	/**
	 * The four 7-bit values of bytes 12 to 15 packed high to low, with the top bit of each byte
	 * supplied by the low four bits of byte 16.
	 */
	private transient int m_DisplayDataInt;
	/**
	 * Set only when one of the four digit bytes in m_DisplayData changes, not when
	 * m_DisplayDataInt alone changes.
	 */
	private transient boolean m_DisplayDataChanged;

	// Operating light
	private transient int m_OpLightLevel;
	/**
	 * Accumulates with OR until checkChanges posts OPLIGHT_LEVEL_CHANGED and clears it.
	 */
	private transient boolean m_OpLightLevelChanged;
	// Operating light installed: light level with bit 7 set
	private transient int m_OpLightInstalled;
	private transient boolean m_OpLightInstalledChanged;

	// Suction
	private transient int m_Suction;
	private transient boolean m_SuctionChanged;

	// Intracam
	private transient boolean m_CameraActive;
	private transient boolean m_PlanScanActive;
	private transient boolean m_CameraActiveChanged;

	// Indicators
	private transient int m_Indicators;
	private transient boolean m_IndicatorsChanged;

	// Chair
	private transient int m_SeatHeight;
	private transient boolean m_SeatHeightChanged;
	private transient int m_BackrestAngle;
	private transient boolean m_BackrestAngleChanged;
	private transient int m_LegrestAngle;
	private transient boolean m_LegrestAngleChanged;
	private transient int m_HeadrestLength;
	private transient int m_HeadrestLengthOffset;
	private transient int m_HeadrestHeight;
	private transient int m_HeadrestAngle;
	/**
	 * One flag covers all four headrest values, so a change in any of them posts a single
	 * CHAIR_HEADREST_POSITION event whose listeners read getHeadrestPosition.
	 */
	private transient boolean m_HeadrestPositionChanged;

	// CUU extra features chair
	private transient int m_MotorLightLength;
	private transient int m_MotorLightHeight;
	private transient int m_MotorLightAngle;
	private transient int m_MotorLightJntLength;
	private transient int m_MotorLightJntAngle1;
	private transient int m_MotorLightJntAngle2;
	/**
	 * Shared by parseMotorLightPosition and parseMotorLightJointPosition, so one
	 * CHAIR_MOTORLIGHT_POSITION event reports a change of either group.
	 */
	private transient boolean m_MotorLightPositionChanged;

	// instruments
	private transient int m_ActiveInstrumentCode = -1;
	/**
	 * Position index 0 to 3 while an instrument is lifted, otherwise -1; isInstrumentActive and
	 * the four spray parsers depend on the -1 convention.
	 */
	private transient int m_ActiveInstrumentPosition = -1;
	/**
	 * History index read from the position table (key 29) for the active position, or -1 when no
	 * position is active; it is the value carried by ACTIVE_INSTRUMENT_CHANGED.
	 */
	private transient int m_ActiveInstrumentHistory = -1;
	/**
	 * Raised by a new code, a new position or a plugged-in change, and it also triggers the
	 * history lookup in parseActiveInstrumentPosition.
	 */
	private transient boolean m_ActiveInstrumentChanged;
	private transient int m_WcState;
	private transient boolean m_WcStateChanged;
	private transient int m_WcStateForGUI;
	private transient boolean m_WcStateForGUIChanged;
	private transient int m_WcSelectedInstruments;
	private transient boolean m_WcSelectedInstrumentsChanged;
	private transient int m_FlushState;
	private transient boolean m_FlushStateChanged;
	// Help Code
	private transient int m_HelpCode;
	private transient boolean m_HelpCodeChanged;
	// 2byte System Error Codes
	private transient int m_NewErrCode;
	// Service Mode / Error Code
	private transient int m_ServiceMode = -1;
	private transient boolean m_ServiceModeChanged;
	private transient int m_InstPowerLevel;
	/**
	 * RPM value, filled only for instrument code 0x17 and published as unit parameter 42.
	 */
	private transient int m_InstPowerLevelRPM;
	private transient boolean m_InstPowerLevelChanged;
	private transient int m_IntraCamControl;
	private transient boolean m_IntraCamControlChanged;
	private transient int m_SyringeActive;
	private transient boolean m_SyringeActiveChanged;
	private transient int m_ActiveInstWater;
	private transient boolean m_ActiveInstWaterChanged;
	private transient int m_ActiveInstAir;
	private transient boolean m_ActiveInstAirChanged;
	private transient int m_ActiveInstWaterSetting;
	private transient boolean m_ActiveInstWaterSettingChanged;
	private transient int m_ActiveInstAirSetting;
	private transient boolean m_ActiveInstAirSettingChanged;

	/**
	 * Parameters of the currently active instrument.
	 */
	private transient int m_ActiveInstrChipWater;
	private transient boolean m_ActiveInstrChipWaterChanged;
	private transient int m_ActiveInstrChipAir;
	private transient boolean m_ActiveInstrChipAirChanged;
	private transient int m_ActiveInstrFiberLight;
	private transient boolean m_ActiveInstrFiberLightChanged;
	private transient int m_ActiveInstrLCuringTorqueLimit;
	private transient boolean m_ActiveInstrLCuringTorqueLimitChanged;
	private transient int m_ActiveInstrPowerLimit;
	private transient boolean m_ActiveInstrPowerLimitChanged;
	private transient int m_ActiveInstrFunctionON;
	private transient boolean m_ActiveInstrFunctionsONChanged;

	/**
	 * Summary flag raised by any instrument parameter change in indexed sets 2 or 3, posted as a
	 * single INST_PARAM_CHANGED event with value 0.
	 */
	private transient boolean m_InstParamChanged;

	/**
	 * Unit SW version.
	 */
	private transient int m_UnitSWVersionMajor;
	private transient int m_UnitSWVersionMinor;
	private transient int m_UnitSWVersionFix;
	private transient int m_UnitSWVersionBuild;
	private transient char m_UnitSWVersionType;

	/**
	 * Unit SW version plain.
	 */
	private transient int[] m_UnitSWVersionPlain = new int[7];

	/**
	 * Bootloader SW version.
	 */
	protected transient int m_UnitBootloaderVersionMajor;
	/**
	 * Starts as null, so the first parsed version is stored without raising
	 * m_UnitSWVersionChanged; only later differences post FIRMWARE_VERSION_CHANGED.
	 */
	private transient String m_UnitSWVersion;
	private transient boolean m_UnitSWVersionChanged;

	/**
	 * Starts empty so checkChanges posts nothing until a debug set arrives; byte 0 is the payload
	 * length and bytes 1 and 2 the message type and subtype.
	 */
	private transient byte[] m_DebugMsg = new byte[0];
	private transient boolean m_DebugMsgChanged = false;

	/**
	 * Set by postUpdateEvents and cleared at the end of checkChanges, so a forced update covers
	 * exactly one processed message.
	 */
	private transient boolean m_UpdateAll;

	/**
	 * Number of messages an error code stays asserted after it was last reported; with one
	 * checkChanges per message, a code last seen in message k is negated while processing message
	 * k+100.
	 */
	final int ERROR_COUNTER_MAX = 100;
	/** <ERROR_CODE, ERROR_COUNTER> */
	protected transient HashMap<Integer, Integer> m_Errors = new HashMap<Integer, Integer>();

	/**
	 * Contains all unit parameters and their current values.
	 */
	protected transient Hashtable<Integer, Integer> m_UnitParameters = new Hashtable<Integer, Integer>();

	/**
	 * Contains instrument code and the history index for each of the four
	 * instrument positions. Array index is instrument position.
	 */
	protected transient Hashtable<Integer, Integer>[] m_InstrumentCodeAndHistByPos = new Hashtable[4];

	/**
	 * Contains parameters for each of the 8 instrument histories. Array index
	 * is history index.
	 */
	protected transient Hashtable<Integer, Integer>[] m_InstrumentParametersByHistory = new Hashtable[8];

	/**
	 * Contains the parameters that do not depend on the instrument type.
	 */
	protected transient Map<Integer, ParameterInfo> m_ParameterInfo = new LinkedHashMap<Integer, ParameterInfo>();

	/**
	 * Contains the parameters of each instrument code.
	 */
	protected transient Map<Integer, Map<Integer, ParameterInfo>> m_InstrumentParameterInfo = new LinkedHashMap<Integer, Map<Integer, ParameterInfo>>();

	/**
	 * Contains unit configuration values (like Control Panel Type).
	 */
	protected transient Map<Integer, Integer> m_Configuration = new Hashtable<Integer, Integer>();

	/**
	 * Contains instrument codes and their names.
	 */
	protected transient Map<Integer, String> m_InstrumentName = new LinkedHashMap<Integer, String>();

	/**
	 * Unit name. Not read from the unit.
	 */
	protected transient String m_UnitName = "";

	/*** Received message types *************************************************/

	// Compact Unit Indexed SETs of DentalUnitStatuses

	public static final int INDEXED_SET_NONE = 0;
	public static final int INDEXED_SET_1 = 1;
	public static final int INDEXED_SET_2 = 2;
	public static final int INDEXED_SET_3 = 3;
	public static final int INDEXED_SET_NONE_UBC = 32;
	public static final int INDEXED_SET_1_UBC = 33;
	public static final int INDEXED_SET_2_UBC = 34;
	public static final int INDEXED_SET_3_UBC = 35;

	public static final int INDEXED_SET_DEBUG = 224;

	// Sizes of the settings data blocks
	public static final int CUP_MISC_PARAMS_SIZE = 84;
	public static final int CUP_MISC_PARAMS_SIZE_OLD = 76;
	public static final int INSTR_PARAMS_SIZE = 80;
	public static final int INSTR_POSITION_SIZE = 8;
	public static final int CUU_CHAIR_POS_SIZE_PER_MESSAGE = 36;
	public static final int CUU_CHAIR_POS_SIZE = 108;
	public static final int CUI_CHAIR_POS_SIZE = 36;
	public static final int CUI_BAMX_PARAMS_SIZE_PER_MESSAGE = 30;
	public static final int CUI_BAMX_PARAMS_SIZE = 60;
	public static final int OP_LIGHT_DATA_SIZE = 6;

	// store these so settings can be retrieved later
	protected transient byte[] m_cupMiscParamsEepromData = new byte[CUP_MISC_PARAMS_SIZE];
	protected transient byte[] m_instrEepromData = new byte[INSTR_PARAMS_SIZE];
	protected transient byte[] m_instrPositionData = new byte[INSTR_POSITION_SIZE];
	// for CUU only
	protected transient byte[] m_CUUChairPositionData = new byte[CUU_CHAIR_POS_SIZE];
	// for CUI only
	protected transient byte[] m_CUIChairPositionData = new byte[CUI_CHAIR_POS_SIZE];
	// for CUI only
	protected transient byte[] m_CUIBienAirPreset = new byte[CUI_BAMX_PARAMS_SIZE];
	// for CUI & CUU
	protected transient byte[] m_opLightData = new byte[OP_LIGHT_DATA_SIZE];
	/**
	 * Polled in checkChanges for a final status and fed every incoming message in handleInput;
	 * checkChanges sets it back to null after a success or failure event.
	 */
	public transient SettingsTransferMonitor m_transferMonitor;
	/**
	 * Bytes 61 and 62 kept as signed values and posted as two separate events from one change
	 * flag.
	 */
	private transient int[] m_displayFeatureControl = new int[2];
	private transient boolean m_displayFeatureControlChanged;
	private transient int m_currentUserSettings;
	private transient boolean m_currentUserSettingsChanged;
	private transient int m_remoteControlLock;
	private transient boolean m_remoteControlLockChanged;
	private transient int m_currentGUILanguage;
	private transient boolean m_currentGUILanguageChanged;
	private transient int m_currentCupFillTime;
	private transient boolean m_currentCupFillTimeChanged;
	private transient int[] m_currentEggTimers = new int[6];
	private transient boolean m_currentEggTimersChanged;
	/**
	 * Set by parseDisplay7SegData on every message and read by parseEggTimers in indexed set 1 to
	 * decide whether the timer bytes are valid.
	 */
	transient boolean m_updateEggTimers;

	private transient int m_currentBowlFlushTime;
	private transient boolean m_currentBowlFlushTimeChanged;

	// Bits for PlanScan
	final byte PLANSCAN_ACTIVE = 0x01;
	final byte PLANSCAN_STATUS_DOWN = 0x02;
	final byte PLANSCAN_STATUS_UP = 0x04;
	final byte PLANSCAN_TOGGLE_SCAN = 0x08;
	final byte PLANSCAN_CREATE_MODEL = 0x10;
	final byte PLANSCAN_NOT_USED_1 = 0x20;
	final byte PLANSCAN_NOT_USED_2 = 0x40;
	final byte PLANSCAN_NOT_USED_3 = (byte) 0x80;

	/**
	 * Feature keys for conf; the trailing comma or plus keeps one key from matching inside
	 * another, so "SPRAY," is not found in "SPRAYWATER," or in "POLISHING_SPRAY+".
	 */
	private static final String SPRAYWATER = "SPRAYWATER,";
	private static final String SPRAY = "SPRAY,";
	private static final String POLISHING_SPRAY = "POLISHING_SPRAY+";
	private static final String CHIP = "CHIP+";
	private static final String LIGHT = "LIGHT+";
	private static final String POWERRPM = "POWERRPM+";
	private static final String STERILE = "STERILE+";
	private static final String REVERSE = "REVERSE+";
	private static final String QUICK = "QUICK+";
	private static final String CURE = "CURE+";
	private static final String TORQUE = "TORQUE+";
	private static final String AUTO_REV_TIME = "AUTO_REV_TIME+";
	private static final String SPEC_DRIVE_MODE = "SPEC_DRIVE_MODE+";

	/**
	 * Rebuilds every transient container and buffer, including the dispatch fields of the parent
	 * class, and then rebuilds the info tables. fillInParameterInfoTables must run before
	 * setParameterInitialValues because the seeding loops iterate m_ParameterInfo.
	 */
	@Override
	public void initializeInternalValues() {

		logger.debug("Initializing Compact's internal values");

		// dispatch thread
		m_DispatchAlive = true;
		m_Listeners = new ArrayList<>();
		m_EventQueue = new LinkedList<>();

		/** Contains the 4 data bytes. */
		m_DisplayData = new byte[4];

		m_Errors = new HashMap<Integer, Integer>();

		m_UnitParameters = new Hashtable<Integer, Integer>();

		m_InstrumentCodeAndHistByPos = new Hashtable[4];

		m_InstrumentParametersByHistory = new Hashtable[8];

		m_ParameterInfo = new LinkedHashMap<Integer, ParameterInfo>();

		m_InstrumentParameterInfo = new LinkedHashMap<Integer, Map<Integer, ParameterInfo>>();

		m_Configuration = new Hashtable<Integer, Integer>();

		m_InstrumentName = new LinkedHashMap<Integer, String>();

		m_UnitName = "";

		// store these so settings can be retrieved later
		m_cupMiscParamsEepromData = new byte[CUP_MISC_PARAMS_SIZE];
		m_instrEepromData = new byte[INSTR_PARAMS_SIZE];
		m_instrPositionData = new byte[INSTR_POSITION_SIZE];
		// for CUU only
		m_CUUChairPositionData = new byte[CUU_CHAIR_POS_SIZE];
		// for CUI only
		m_CUIChairPositionData = new byte[CUI_CHAIR_POS_SIZE];
		// for CUI only
		m_CUIBienAirPreset = new byte[CUI_BAMX_PARAMS_SIZE];
		// for CUI & CUU
		m_opLightData = new byte[OP_LIGHT_DATA_SIZE];
		m_displayFeatureControl = new int[2];

		m_currentEggTimers = new int[6];
		m_updateEggTimers = false;

		// Version slots start at 0 so getFirmwareVersionPlain returns a full seven element array
		// before any version message arrives.
		m_UnitSWVersionPlain = new int[7];
		m_UnitSWVersionPlain[0] = 0;
		m_UnitSWVersionPlain[1] = 0;
		m_UnitSWVersionPlain[2] = 0;
		// m_UnitSWVersionPlain[3] is set in parseMCBSWVersion()
		m_UnitSWVersionPlain[4] = 0;
		m_UnitSWVersionPlain[5] = 0;
		m_UnitSWVersionPlain[6] = 0;

		fillInParameterInfoTables();

		setParameterInitialValues();
	}

	/**
	 * Unit-level infos are keyed by parameter code, so registering the same code again replaces
	 * the earlier info while keeping its original insertion position.
	 */
	private void put(ParameterInfo pi) {
		m_ParameterInfo.put(pi.getParameterName(), pi);
	}

	/**
	 * Creates the per-instrument map on first use; LinkedHashMap keeps the registration order made
	 * by conf, which is the order getInstrumentParameterList iterates.
	 */
	private void put(int code, ParameterInfo pi) {
		if (!m_InstrumentParameterInfo.containsKey(code)) {
			m_InstrumentParameterInfo.put(code, new LinkedHashMap<Integer, ParameterInfo>());
		}
		Map<Integer, ParameterInfo> m = m_InstrumentParameterInfo.get(code);
		m.put(pi.getParameterName(), pi);
	}

	/**
	 * Registers the name and the parameter infos of an instrument code.
	 * 
	 * @param code
	 *            instrument code
	 * @param conf
	 *            feature keys (SPRAY, CHIP, LIGHT...) concatenated
	 */
	private void conf(int code, String conf) {
		// Every instrument code gets the five base entries (8, 9, 24, 44, 45), then one block per
		// feature key found by substring. For example conf(15, SPRAYWATER+LIGHT+POWERRPM+STERILE)
		// registers 8, 9, 24, 44, 45, 1, 17, 11, 5, 14, 13, 7 in that order.
		String name = InstrumentDefinitions.getName(code);
		m_InstrumentName.put(code, name);
		put(code, new ParameterInfo(8, true, "Instrument Code", 0, 100, ""));
		put(code, new ParameterInfo(9, true, "Instrument Position", 0, 100, ""));
		put(code, new ParameterInfo(24, true, "Instrument Plugged In", 0, 1, ""));
		put(code, new ParameterInfo(44, true, "Always True", 0, 1, "boolean"));
		put(code, new ParameterInfo(45, true, "Always False", 0, 1, "boolean"));
		if (conf.indexOf(SPRAY) >= 0) {
			put(code, new ParameterInfo(1, true, "Spray Water Setting", 0, 100, "%"));
			put(code, new ParameterInfo(2, true, "Spray Air Setting", 0, 100, "%"));
			put(code, new ParameterInfo(17, true, "Instrument Spray", new String[] { "OFF", "ON" }));
			put(code, new ParameterInfo(10, true, "Spray Water Disable", new String[] { "OFF", "ON" }));
		}
		// Codes 1 and 17 can be registered by both spray blocks; the second put only replaces the
		// info in the same map slot.
		if (conf.indexOf(SPRAYWATER) >= 0) {
			put(code, new ParameterInfo(1, true, "Spray Water Setting", 0, 100, "%"));
			put(code, new ParameterInfo(17, true, "Instrument Spray", new String[] { "OFF", "ON" }));
		}
		if (conf.indexOf(POLISHING_SPRAY) >= 0) {
			put(code, new ParameterInfo(48, true, "Polisher Water Setting", 0, 100, "%"));
			put(code, new ParameterInfo(49, true, "Polisher Air Setting", 0, 100, "%"));
			put(code, new ParameterInfo(50, true, "Polishing Spray", new String[] { "OFF", "ON" }));
		}
		if (conf.indexOf(STERILE) >= 0) {
			put(code, new ParameterInfo(11, true, "Sterile Spray", new String[] { "OFF", "ON" }));
		}
		if (conf.indexOf(CHIP) >= 0) {
			put(code, new ParameterInfo(3, true, "Chip Blow Water Setting", 0, 100, "%"));
			put(code, new ParameterInfo(4, true, "Chip Blow Air Setting", 0, 100, "%"));
			put(code, new ParameterInfo(12, true, "Auto Chip Blow", new String[] { "OFF", "ON" }));
		}
		if (conf.indexOf(LIGHT) >= 0) {
			put(code, new ParameterInfo(5, true, "Instrument Light Setting", 0, 100, "%"));
			put(code, new ParameterInfo(14, true, "Instrument Light", new String[] { "OFF", "ON" }));
		}
		if (conf.indexOf(CURE) >= 0) {
			put(code, new ParameterInfo(6, true, "Curing Time", 0, 255, "sec"));
		}
		if (conf.indexOf(POWERRPM) >= 0) {
			// Instrument code 23 exposes RPM limit codes 40 and 41 instead of power limit 7 and
			// 13, matching the 0x17 branch in parseInstrumentParameterByHistory that converts the
			// power byte to RPM.
			if (code == 23) {
				put(code, new ParameterInfo(41, true, "RPM Limit", new String[] { "OFF", "ON" }));
				put(code, new ParameterInfo(40, true, "RPM Limit", 100, 40000, "RPM"));
			} else {
				put(code, new ParameterInfo(13, true, "Power Limit", new String[] { "OFF", "ON" }));
				put(code, new ParameterInfo(7, true, "Power Limit", 0, 100, "%"));
			}
		}
		if (conf.indexOf(TORQUE) >= 0) {
			put(code, new ParameterInfo(27, true, "Torque Limit", new String[] { "OFF", "ON" }));
			put(code, new ParameterInfo(28, true, "Torque Limit", 0, 100, "%"));
		}
		if (conf.indexOf(AUTO_REV_TIME) >= 0) {
			put(code, new ParameterInfo(46, true, "Auto Reverse Time", 0, 60, "sec"));
		}
		if (conf.indexOf(SPEC_DRIVE_MODE) >= 0) {
			put(code, new ParameterInfo(47, true, "Special Drive Mode",
					new String[] { UIResource.L_SPECIAL_DRIVE_MODE_NONE,
							UIResource.L_SPECIAL_DRIVE_MODE_AUTO_REVERSE,
							UIResource.L_SPECIAL_DRIVE_MODE_AUTO_FORWARD }));
		}
		if (conf.indexOf(REVERSE) >= 0) {
			put(code, new ParameterInfo(15, true, "Reverse Rotation", new String[] { "OFF", "ON" }));
		}
		if (conf.indexOf(QUICK) >= 0) {
			put(code, new ParameterInfo(16, true, "Turbine Quick Start", new String[] { "OFF", "ON" }));
		}
	}

	/**
	 * Registers instrument infos for codes 0 to 26 and four unit-level infos, then derives
	 * configuration entries from the unit type and keypad bytes seen so far. handleInput calls it
	 * on each warm-up message, so later messages refresh the configuration with newer keypad data.
	 */
	protected void fillInParameterInfoTables() {
		/* A short key to the parameter codes:
		 * 
		 * [1] - Spray Water Setting [2] - Spray Air Setting
		 * [3] - Chip Blow Water Setting [4] - Chip Blow Air Setting
		 * [5] - Instrument Light Setting [6] - Curing Time [7] - Power Limit, %
		 * [8] - Instrument Code [9] - Instrument Position
		 * [10] - Spray Water Disable [11] - Sterile Spray
		 * [12] - Auto Chip Blow [13] - Power Limit on/off
		 * [14] - Instrument Light [15] - Reverse Rotation
		 * [16] - Turbine Quick Start [17] - Instrument Spray
		 * [24] - Instrument Plugged In
		 * [27] - Torque Limit on/off [28] - Torque Limit, %
		 * [40] - RPM Limit [41] - RPM Limit on/off
		 * [44] - Always True [45] - Always False
		 * [46] - Auto Reverse Time
		 * [47] - Special Drive Mode
		 * [48] - Polisher Water Setting [49] - Polisher Air Setting
		 * [50] - Polishing Spray
		 */

	    // Default, no instruments
	    conf(0, "");
	    conf(1, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+REVERSE);
	    conf(2, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+REVERSE);
	    conf(3, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+REVERSE);
	    conf(4, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+REVERSE);
	    conf(5, "");
	    conf(6, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+QUICK);
	    conf(7, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+QUICK);	
	    conf(8, SPRAY+CHIP+LIGHT+POWERRPM+QUICK);
	    conf(9, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+QUICK);
	    conf(10, CURE);	
	    conf(11, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+QUICK);
	    conf(12, "");
	    conf(13, "");
	    conf(14, CURE);
	    conf(15, SPRAYWATER+LIGHT+POWERRPM+STERILE);
	    conf(16, SPRAYWATER+LIGHT+POWERRPM+STERILE);
	    conf(17, CURE);
	    conf(18, SPRAYWATER+LIGHT+POWERRPM+STERILE);
	    conf(19, "");
	    conf(20, "");
	    conf(21, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+REVERSE);
	    conf(22, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+REVERSE);
	    conf(24, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+REVERSE);
	    // Registered after code 24, so code 23 comes after 24 in the insertion order of
	    // m_InstrumentName and m_InstrumentParameterInfo.
	    conf(23, SPRAY+CHIP+LIGHT+POWERRPM+STERILE+REVERSE+TORQUE+SPEC_DRIVE_MODE+AUTO_REV_TIME);
	    conf(25, "");
	    conf(26, "");

	    put(new ParameterInfo(19, false, "Operating Light Intensity", 0, 100, "%"));		  
	    put(new ParameterInfo(20, false, "Instrument Power", 0, 100, "%"));
	    put(new ParameterInfo(42, false, "Instrument RPM", 0, 40000, "RPM"));
	    // Flagged as an instrument parameter although it sits in the unit-level map, so
	    // setParameterInitialValues seeds key 29 into every position and history table, and
	    // getParameter(29) throws IllegalArgumentException.
	    put(new ParameterInfo(29, true, "Instrument History Position", 0, 100, ""));
	    
		// Key 1 is 2 for the UBC unit type and 1 otherwise. Key 3 is a panel value: for unit types
		// 0 and 1, keypad 0 gives 4, 1 gives 3, 2 gives 5, 3 gives 1, CP2 (7) gives 8 and CP3 (11)
		// gives 9.
		Map<Integer, Integer> em = m_Configuration;
		em.put(1, m_UnitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC ? 2 : 1);
		if (m_CompactUnitType == 0) {
			if (m_CompactBranch1KeypadType == 0)
				em.put(3, 4);
			else if (m_CompactBranch1KeypadType == 1)
				em.put(3, 3);
			else if (m_CompactBranch1KeypadType == 2)
				em.put(3, 5);
			else if (m_CompactBranch1KeypadType == 3)
				em.put(3, 1);
			else if (m_CompactBranch1KeypadType == CompactControlPanelType.COMPACT_CP2.getCode())
				em.put(3, 8);
			else if (m_CompactBranch1KeypadType == CompactControlPanelType.COMPACT_CP3.getCode())
				em.put(3, 9);
		} else if (m_CompactUnitType == 1) {
			if (m_CompactBranch1KeypadType == 0)
				em.put(3, 4);
			else if (m_CompactBranch1KeypadType == 1)
				em.put(3, 3);
			else if (m_CompactBranch1KeypadType == 2)
				em.put(3, 5);
			else if (m_CompactBranch1KeypadType == 3)
				em.put(3, 1);
			else if (m_CompactBranch1KeypadType == CompactControlPanelType.COMPACT_CP2.getCode())
				em.put(3, 8);
			else if (m_CompactBranch1KeypadType == CompactControlPanelType.COMPACT_CP3.getCode())
				em.put(3, 9);
		} else if (m_CompactUnitType == 2) {
			// Unit type 2 uses the keypad mapping only on the non-UBC unit type; every other unit
			// type gets the fixed value 2.
			if (m_UnitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT) {
				if (m_CompactBranch1KeypadType == 0)
					em.put(3, 4);
				else if (m_CompactBranch1KeypadType == 1)
					em.put(3, 3);
				else if (m_CompactBranch1KeypadType == 2)
					em.put(3, 5);
				else if (m_CompactBranch1KeypadType == 3)
					em.put(3, 1);
				else if (m_CompactBranch1KeypadType == CompactControlPanelType.COMPACT_CP2.getCode())
					em.put(3, 8);
				else if (m_CompactBranch1KeypadType == CompactControlPanelType.COMPACT_CP3.getCode())
					em.put(3, 9);
			} else
				em.put(3, 2);
		} else if (m_CompactUnitType == 3) {
			if (m_CompactSimulType == 1)
				em.put(3, 7);
			else
				em.put(3, 6);
		}

		// The bootloader major version is exposed as configuration key 52 only once
		// parseBootloaderVersion has read a nonzero byte 159.
		if (m_UnitBootloaderVersionMajor > 0) {
			em.put(52, m_UnitBootloaderVersionMajor);
		}

		// Unboxes the value for key 3 to log it by name together with the raw keypad byte and
		// which byte it was parsed from.
		int type = em.get(3);
		logger.trace("Compact unit Romexis keypad type = " + ConfigItemValue.getControlPanelTypeAsString(type));
		logger.trace("Keypad byte received from unit = "
				+ Integer.toHexString(m_CompactBranch1KeypadType) + "x");
		if (m_UseNewKeyboardByte)
			logger.trace("Keypad info is parsed using new byte [51]");
		else
			logger.trace("Keypad info is parsed using old byte [123]");
		logger.trace("CP2 status byte = " + m_CP2Status);
	}

	/**
	 * OUTPUT:<br>
	 * [0]: Digit 1 register<br>
	 * [1]: Digit 2<br>
	 * [2]: Digit 3<br>
	 * [3]: Digit 4<br>
	 **/
	public byte[] getDisplayData() {
		// Returns the live four byte buffer, which parseDisplay7SegData updates in place, so a
		// caller sees later digits and changes made by the caller affect this object.
		return m_DisplayData;
	}

	/**
	 * @return Array of integers which contains: [0] - Length [1] - Length Offset
	 *         [2] - Headrest Height [3] - Headrest Angle
	 */
	public int[] getHeadrestPosition() {

		// Returns a fresh copy; length and offset are in the doubled units set by
		// parseHeadrestPosition and the angle is in tenths of a degree.
		int[] hrpos = new int[4];

		hrpos[0] = m_HeadrestLength;
		hrpos[1] = m_HeadrestLengthOffset;
		hrpos[2] = m_HeadrestHeight;
		hrpos[3] = m_HeadrestAngle;

		return hrpos;
	}

	/**
	 * Returns the headrest joint position.
	 * 
	 * @return Array of integers which contains: [0] - Headrest length [1] -
	 *         Headrest Angle A [2] - Headrest Angle B
	 */
	public int[] getHeadrestJointPosition() {

		// Treats the headrest as two arms of 125 and 70 units with the angle R given in tenths of
		// a degree. A is asin((H + 70 sin R) / 125), B is 180 + R - A, and the joint length is L -
		// 125 cos A + 70 cos R. For example H = 0, R = 0 and L = 200 give A = 0, B = 180 and
		// length 145, returned as [145, 0, 1800].
		int[] hrjpos = new int[3];

		double L_A = 125.0;
		double L_B = 70.0;
		double L = m_HeadrestLength + m_HeadrestLengthOffset;
		double H = m_HeadrestHeight;
		double R = m_HeadrestAngle / 10.0;
		double deg2rad = ((2.0 * Math.PI) / 360.0);
		double rad2deg = (360.0 / (2.0 * Math.PI));
		// An argument outside -1 to 1 makes Math.asin return NaN, and Math.round(NaN) returns 0,
		// so such a height yields zero angles instead of an exception.
		double A = rad2deg
				* (Math.asin((H + (L_B * Math.sin(deg2rad * R))) / L_A));
		double B = (-A) + R + 180.0;
		double L_J = L - (L_A * Math.cos(deg2rad * A)) + (L_B * Math.cos(deg2rad
				* R));

		hrjpos[0] = (int) Math.round(L_J);
		hrjpos[1] = (int) Math.round(A * 10.0);
		hrjpos[2] = (int) Math.round(B * 10.0);

		return hrjpos;
	}

	/**
	 * @return Array of integers which contains: [0] - Length [1] - Height
	 *         [2] - Angle
	 */
	public int[] getMotorLightPosition() {

		// Returns a fresh copy of the three values decoded from bytes 61 to 66, which only
		// parseMotorLightPosition fills for the UBC unit type.
		int[] hrpos = new int[3];

		hrpos[0] = m_MotorLightLength;
		hrpos[1] = m_MotorLightHeight;
		hrpos[2] = m_MotorLightAngle;

		return hrpos;
	}

	/**
	 * @return Array of integers which contains the motor light joint position:
	 *         [0] - Joint length [1] - Joint angle 1 [2] - Joint angle 2
	 */
	public int[] getMotorLightJointPosition() {

		int[] hrpos = new int[3];

		hrpos[0] = m_MotorLightJntLength;
		hrpos[1] = m_MotorLightJntAngle1;
		hrpos[2] = m_MotorLightJntAngle2;

		return hrpos;
	}

	/**
	 * Restarting the counter makes the next 19 messages rebuild and reseed the tables, the 20th
	 * post CONNECTION_ESTABLISHED again and the 21st resume checkChanges; m_ConnectionEstablished
	 * stays true.
	 */
	@Override
	protected void connectionLost() {
		// reset counter so we don't forever have the "connection established"
		// event send
		m_ConnectionEstablishedCounter = 0;

		super.connectionLost(this);
	}

	/**
	 * Keeps a countdown per error code. The current code is asserted once when new and its counter
	 * is set to 100 every message it is reported. The same pass then counts it down, and a code
	 * whose counter has already reached 0 is negated and removed through the iterator, which
	 * avoids a ConcurrentModificationException.
	 */
	private void checkErrors() {
		if (m_NewErrCode != 0) {// 0 means no error!!
			if (!m_Errors.containsKey(m_NewErrCode)) {
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED,
						m_NewErrCode, false));
				logger.debug("Error asserted: " + m_NewErrCode);
			}
			logger.trace("Error (re)initialized: " + m_NewErrCode);
			// set counter
			m_Errors.put(m_NewErrCode, ERROR_COUNTER_MAX);
		}
		// decrement errors
		Iterator<Map.Entry<Integer, Integer>> it = m_Errors.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> pairs = it.next();
			if (pairs.getValue() <= 0) { // counter expired: error negated
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED,
						pairs.getKey(), false));
				logger.debug("Error negated: " + pairs.getKey());
				it.remove();
			} else { // decrease error counters
				pairs.setValue(pairs.getValue() - 1);
			}
		}
	}

	/**
	 * Posts an event for each raised flag, or for all flag-based values when m_UpdateAll is set,
	 * in a fixed order: display, indicators, chair, instruments and flushing. Firmware, debug,
	 * transfer and remote lock events are posted only on real changes. Error assertion runs last,
	 * after all value events of the same message.
	 */
	private void checkChanges() {

		boolean all = m_UpdateAll;

		/**
		 * ********************************
		 * 
		 * CHECKS FOR INDICATOR CHANGES
		 * 
		 * ********************************
		 */

		// Instrument Parameters
		if (m_InstParamChanged || all) {
			// The last constructor argument tells listeners whether this event comes from a forced
			// full update rather than a detected change.
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.INST_PARAM_CHANGED, 0, all));
			m_InstParamChanged = false;
		}

		// DisplayData
		if (m_DisplayDataChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.DISPLAY_DATA_CHANGED,
					m_DisplayDataInt, all));
			m_DisplayDataChanged = false;
		}

		// DisplayFeatureControl
		if (m_displayFeatureControlChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.DISPLAY_FEATURE_CONTROL_1,
					m_displayFeatureControl[0], all));
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.DISPLAY_FEATURE_CONTROL_2,
					m_displayFeatureControl[1], all));
			m_displayFeatureControlChanged = false;
		}

		// User Settings
		if (m_currentUserSettingsChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.CURRENT_USER_SETTINGS,
					m_currentUserSettings, all));
			m_currentUserSettingsChanged = false;
		}

		// Indicators
		if (m_IndicatorsChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.INDICATORS_CHANGED, m_Indicators, all));
			m_IndicatorsChanged = false;
		}

		// Operating light
		// Level
		if (m_OpLightLevelChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.OPLIGHT_LEVEL_CHANGED, m_OpLightLevel,
					all));
			m_OpLightLevelChanged = false;
		}

		// Installed
		if (m_OpLightInstalledChanged || all || m_OpLightLevelChanged) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.OPLIGHT_INSTALLED,
					m_OpLightInstalled, all));
			m_OpLightInstalledChanged = false;
		}

		// Suction
		if (m_SuctionChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.SUCTION_CHANGED, m_Suction, all));
			m_SuctionChanged = false;
		}

		// Chair
		// Seat Height
		if (m_SeatHeightChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.CHAIR_SEAT_HEIGHT, m_SeatHeight, all));
			m_SeatHeightChanged = false;
		}
		// Backrest Angle
		if (m_BackrestAngleChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.CHAIR_BACKREST_ANGLE,
					m_BackrestAngle, all));
			m_BackrestAngleChanged = false;
		}
		// Legrest Angle
		if (m_LegrestAngleChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.CHAIR_LEGREST_ANGLE, m_LegrestAngle,
					all));
			m_LegrestAngleChanged = false;
		}
		// Headrest Position
		if (m_HeadrestPositionChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.CHAIR_HEADREST_POSITION, 0, all));
			m_HeadrestPositionChanged = false;
		}
		if (m_MotorLightPositionChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.CHAIR_MOTORLIGHT_POSITION, 0, all));
			m_MotorLightPositionChanged = false;
		}

		if (m_ActiveInstrumentChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.ACTIVE_INSTRUMENT_CHANGED,
					m_ActiveInstrumentHistory, all));
			m_ActiveInstrumentChanged = false;
		}

		if (m_HelpCodeChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.HELP_CODE_CHANGED, m_HelpCode, all));
			m_HelpCodeChanged = false;
		}

		// Service Mode / Error Code
		if (m_ServiceModeChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.SERVICE_MODE_CHANGED, m_ServiceMode,
					all));
			m_ServiceModeChanged = false;
		}

		// Instrument Power
		if (m_InstPowerLevelChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.INSTRUMENT_POWER_LEVEL,
					m_InstPowerLevel, all));
			m_InstPowerLevelChanged = false;
		}

		// Syringe
		if (m_SyringeActiveChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.SYRINGE_ACTIVE_CHANGED,
					m_SyringeActive, all));
			m_SyringeActiveChanged = false;
		}

		// Active instrument water
		if (m_ActiveInstWaterChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.SPRAY_WATER_CHANGED, m_ActiveInstWater, all));
			m_ActiveInstWaterChanged = false;
		}

		// Active instrument air
		if (m_ActiveInstAirChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.SPRAY_AIR_CHANGED, m_ActiveInstAir, all));
			m_ActiveInstAirChanged = false;
		}

		// Active instrument water SETTING
		if (m_ActiveInstWaterSettingChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.SPRAY_WATER_SETTING_CHANGED, m_ActiveInstWaterSetting, all));
			m_ActiveInstWaterSettingChanged = false;
		}

		// Active instrument air SETTING
		if (m_ActiveInstAirSettingChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.SPRAY_AIR_SETTING_CHANGED, m_ActiveInstAirSetting, all));
			m_ActiveInstAirSettingChanged = false;
		}

		// Disinf Flushing
		if (m_WcStateChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED,
					m_WcState, all));
			m_WcStateChanged = false;
		}

		// Disinf Flushing state (for GUI)
		if (m_WcStateForGUIChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.WC_STATE_FOR_GUI_CHANGED,
					m_WcStateForGUI, all));
			m_WcStateForGUIChanged = false;
		}

		// Disinf Flushing - Selected instruments
		if (m_WcSelectedInstrumentsChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.WC_SELECTED_INSTRUMENT_CHANGED,
					m_WcSelectedInstruments, all));
			m_WcSelectedInstrumentsChanged = false;
		}

		// Not forced by m_UpdateAll; the flag is raised only by a version difference after the
		// first parsed version.
		if (m_UnitSWVersionChanged) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.FIRMWARE_VERSION_CHANGED, 0, false));
			m_UnitSWVersionChanged = false;
		}

		// Posts the payload length from byte 0 as the event value; listeners fetch the payload
		// itself through getDebugMessage.
		if (m_DebugMsgChanged && m_DebugMsg != null && m_DebugMsg.length > 0) {
			int byteCount = m_DebugMsg[0];
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.DEBUG_MESSAGE_CHANGED, byteCount,
					false));
			m_DebugMsgChanged = false;
		}

		// Status 2 and 3 are final and drop the monitor so they are reported once; any other
		// status leaves it in place to be polled on the next message.
		if (m_transferMonitor != null) {
			int status = m_transferMonitor.getTransferStatus();

			if (status == 2) { // transfer failed
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.SETTINGS_TRANSFER_FAILED, 0,
						false));
				m_transferMonitor = null;
			} else if (status == 3) { // transfer succeeded
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.SETTINGS_TRANSFER_SUCCESS, 0,
						false));
				m_transferMonitor = null;
			}
		}

		if (m_remoteControlLockChanged) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.REMOTE_LOCK, m_remoteControlLock,
					false));
			m_remoteControlLockChanged = false;
		}

		if (m_ProgramModeChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.PROGRAM_MODE, m_CompactProgramMode,
					all));
			m_ProgramModeChanged = false;
		}

		if (m_ActiveInstrChipWaterChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.CHIP_WATER_CHANGED,
					m_ActiveInstrChipWater, all));
			m_ActiveInstrChipWaterChanged = false;
		}

		if (m_ActiveInstrChipAirChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.CHIP_AIR_CHANGED,
					m_ActiveInstrChipAir, all));
			m_ActiveInstrChipAirChanged = false;
		}

		if (m_ActiveInstrFiberLightChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.FIBER_LIGHT_CHANGED,
					m_ActiveInstrFiberLight, all));
			m_ActiveInstrFiberLightChanged = false;
		}

		if (m_ActiveInstrLCuringTorqueLimitChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.LIGHT_CURINGTIME_OR_TORQUE_LIMIT_CHANGED,
					m_ActiveInstrLCuringTorqueLimit, all));
			m_ActiveInstrLCuringTorqueLimitChanged = false;
		}

		if (m_ActiveInstrPowerLimitChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.POWER_LIMIT_CHANGED,
					m_ActiveInstrPowerLimit, all));
			m_ActiveInstrPowerLimitChanged = false;
		}
		
		if (m_ActiveInstrFunctionsONChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.FUNCTIONS_ON_CHANGED,
					m_ActiveInstrFunctionON, all));
			m_ActiveInstrFunctionsONChanged = false;
		}
		
		// These four settings and the egg timers honour m_UpdateAll for posting, but always mark
		// their events as not forced.
		if(m_currentGUILanguageChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.GUI_LANGUAGE_CHANGED,
					m_currentGUILanguage, false));
			m_currentGUILanguageChanged = false;
		}
		
		if(m_currentBowlFlushTimeChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.BOWL_FLUSH_TIME_CHANGED,
					m_currentBowlFlushTime, false));
			m_currentBowlFlushTimeChanged = false;
		}
		
		if (m_currentCupFillTimeChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.CUP_FILL_TIME_CHANGED, m_currentCupFillTime, false));
			m_currentCupFillTimeChanged = false;
		}
		
		if (m_FlushStateChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.FLUSH_STATE_CHANGED, m_FlushState, false));
			m_FlushStateChanged = false;
		}
		
		// The six timers share one flag, so any single timer change reposts all six values.
		if(m_currentEggTimersChanged || all) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.EGG_TIMER_1, m_currentEggTimers[0], false));
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.EGG_TIMER_2, m_currentEggTimers[1], false));
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.EGG_TIMER_3, m_currentEggTimers[2], false));
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.EGG_TIMER_4, m_currentEggTimers[3], false));
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.EGG_TIMER_5, m_currentEggTimers[4], false));
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.EGG_TIMER_6, m_currentEggTimers[5], false));
			m_currentEggTimersChanged = false;
		}
		
		// Errors are checked only after warm-up, because checkChanges itself runs only when the
		// counter is 21.
		checkErrors();
		m_UpdateAll = false;
	}

	/**
	 * Post events even if no changes detected.
	 * 
	 * <code>m_UpdateAll</code> Flag for indicating that all events must
	 * be posted even though nothing has changed.
	 */
	public void postUpdateEvents() {
		// Takes effect on the next message processed after warm-up, when checkChanges sees the
		// flag and reposts every flag-based value.
		m_UpdateAll = true;
	}

	// sets the display data and returns if the data was changed
	// i: From 0-3
	// b: ASCII code
	private static boolean setDisplayData(byte[] data, int i, int b) {
		// Compares after truncation to a byte and writes only on difference, so the return value
		// feeds the OR-accumulated change flag without raising it for an unchanged digit.
		if (data[i] == (byte) b)
			return false;
		data[i] = (byte) b;
		return true;
	}

	// parse SEG data, LED data and error code, update DisplayData by
	// reference!
	private void parseDisplay7SegData(byte[] line) {
		// Digit bytes 8 to 11 are compared one by one; bytes 12 to 16 are packed without change
		// tracking. For example bytes 12 to 15 of 0x41, 0x42, 0x43, 0x44 and byte 16 of 0x09 give
		// 0xC14243C4, since bit 3 sets the top bit and bit 0 sets bit 7.
		m_DisplayDataChanged |= setDisplayData(m_DisplayData, 0, line[8]);
		m_DisplayDataChanged |= setDisplayData(m_DisplayData, 1, line[9]);
		m_DisplayDataChanged |= setDisplayData(m_DisplayData, 2, line[10]);
		m_DisplayDataChanged |= setDisplayData(m_DisplayData, 3, line[11]);
		m_DisplayDataInt = (line[12] & 127) << 24;
		m_DisplayDataInt |= (line[13] & 127) << 16;
		m_DisplayDataInt |= (line[14] & 127) << 8;
		m_DisplayDataInt |= (line[15] & 127);

		// bits 0-3 of line[16] set the highest bit of each of the four bytes
		if ((line[16] & 8) != 0) {
			m_DisplayDataInt |= 0x80000000;
		}
		if ((line[16] & 4) != 0) {
			m_DisplayDataInt |= 0x00800000;
		}
		if ((line[16] & 2) != 0) {
			m_DisplayDataInt |= 0x00008000;
		}
		if ((line[16] & 1) != 0) {
			m_DisplayDataInt |= 0x00000080;
		}

		// The egg timer bytes are treated as valid only while bytes 12 to 14 hold this fixed
		// pattern; the flag is recomputed on every message.
		if (line[12] == 0x54 && line[13] == 0x5F && line[14] == 0x5F) {
			m_updateEggTimers = true;
		} else {
			m_updateEggTimers = false;
		}

	}

	/**
	 * Builds a 24-bit unsigned value with byte 19 highest, byte 17 in the middle and byte 18
	 * lowest; bytes 0x01, 0x02, 0x03 give 0x030102, which is 196866.
	 */
	private void parseIndicators(byte[] line) {

		int old = m_Indicators;

		m_Indicators = (line[17] & 0xFF) * 256;
		m_Indicators += (line[18] & 0xFF);
		m_Indicators += (line[19] & 0xFF) * (256 * 256);

		m_IndicatorsChanged |= old != m_Indicators;
	}

	private void parseDisplayFeatureControl(byte[] line) {
		// Display feature control
		int old = m_displayFeatureControl[0];
		// Bytes are widened with their sign, so a value of 0x80 or higher is stored as negative.
		m_displayFeatureControl[0] = line[61]; // byte 61
		m_displayFeatureControlChanged |= old != m_displayFeatureControl[0];

		old = m_displayFeatureControl[1];
		m_displayFeatureControl[1] = line[62]; // byte 62
		m_displayFeatureControlChanged |= old != m_displayFeatureControl[1];
	}

	private void parseCurrentUserSettings(byte[] line) {
		// Current user settings
		int old = m_currentUserSettings;
		// Signed byte; compared directly against the previous value and posted as
		// CURRENT_USER_SETTINGS.
		m_currentUserSettings = line[97]; // byte 97
		if (old != m_currentUserSettings) {
			m_currentUserSettingsChanged = true;
		}
	}

	/**
	 * The only parser here that checks the message length first; a message of 144 bytes or fewer
	 * leaves the language unchanged.
	 */
	private void parseCurrentGUILanguage(byte[] line) {
		// Current GUI language
		if(line.length <= 144) {
			return;
		}
		
		int old = m_currentGUILanguage;
		m_currentGUILanguage = line[144]; // byte 144
		if (old != m_currentGUILanguage) {
			m_currentGUILanguageChanged = true;
		}
	}

	private void parseCurrentCupFillTime(byte[] line) {
		// Current Cup fill time
		int old = m_currentCupFillTime;
		m_currentCupFillTime = line[73]; // byte 73
		if (old != m_currentCupFillTime) {
			m_currentCupFillTimeChanged = true;
		}
	}

	/**
	 * Timers are read from bytes 107 to 112 when the display pattern was seen or the program mode
	 * is 0x12. Otherwise every timer is cleared to 0 and the change flag is raised only if a timer
	 * was nonzero before.
	 */
	private void parseEggTimers(byte[] line) {
		// Current egg timers or cup temperature
		if ((m_updateEggTimers != true) && (m_CompactProgramMode != 0x12)) { // Otherwise timers are not updated.
			// set all egg timer to 0 to indicate that
			// they are not in use
			for (int idx = 0; idx < 6; idx++) {
				int eggTimer = 0x00;
				if (m_currentEggTimers[idx] != 0x00 && m_currentEggTimers[idx] != eggTimer) {
					m_currentEggTimersChanged = true;
				}
				m_currentEggTimers[idx] = eggTimer;
			}
		
		}else {
			for (int idx = 0; idx < 6; idx++) {
				int eggTimer = line[107 + idx];
				if (m_currentEggTimers[idx] != eggTimer) {
					m_currentEggTimersChanged = true;
				}
				m_currentEggTimers[idx] = eggTimer;
			}
		}
	}

	private void parseCurrentBowlFlushTime(byte[] line) {
		// Current bowl flush time
		int old = m_currentBowlFlushTime;
		m_currentBowlFlushTime = line[74]; // byte 74
		if (old != m_currentBowlFlushTime) {
			m_currentBowlFlushTimeChanged = true;
		}
	}

	private void parseMiscStatusStateInformation(byte[] line) {
		int old = m_Suction;
		// Keeps only bit 4 of byte 129, so the stored value is either 0 or 16, and it is also
		// published as unit parameter 43.
		m_Suction = line[129] & 0x10;
		m_SuctionChanged |= old != m_Suction;
		if (m_SuctionChanged) {
			m_UnitParameters.put(43, m_Suction);
		}
	}

	private void parseOpLight(byte[] line) {
		int old = m_OpLightLevel;
		// Signed byte 21 is stored as the light level and, on change, as unit parameter 19.
		m_OpLightLevel = line[21];
		m_OpLightLevelChanged |= old != m_OpLightLevel;
		// parse parameter
		if (m_OpLightLevelChanged) {
			m_UnitParameters.put(19, m_OpLightLevel);
		}
	}

	/**
	 * Only a positive current byte together with a positive light level updates the value, which
	 * is the level with bit 7 set; for example level 50 gives 178. Otherwise the previous value is
	 * kept.
	 */
	private void parseOpLightInstalled(byte[] line) {
		int old = m_OpLightInstalled;
		// Operating light current
		int currentOpStatus = line[127];
		if (currentOpStatus > 0 && m_OpLightLevel > 0) {
			m_OpLightInstalled = m_OpLightLevel;
			// mark as installed
			m_OpLightInstalled |= 0x80;
			m_OpLightInstalledChanged |= old != m_OpLightInstalled;
			if (m_OpLightLevelChanged) {
				m_OpLightInstalledChanged = true;
			}
		}
	}

	private void parseSeatPosition(byte[] line) {
		int old = m_SeatHeight;
		// rounded to a tenth of the received value
		m_SeatHeight = (line[23] * 256 + (line[24] & 0xFF)) + 5;
		m_SeatHeight /= 10;
		// The event flag needs a motion bit 0 or 1 in byte 22, but unit parameter 21 follows every
		// change whether or not those bits are set.
		if ((line[22] & 3) != 0)
			m_SeatHeightChanged |= (old != m_SeatHeight);

		if (m_SeatHeight != old) {
			m_UnitParameters.put(21, m_SeatHeight);
		}
	}

	private void parseBackrestPosition(byte[] line) {
		int old = m_BackrestAngle;
		// Signed 16-bit value from bytes 25 and 26, flagged for an event only while bits 2 or 3 of
		// byte 22 are set; the legrest uses the same bits.
		m_BackrestAngle = line[25] * 256 + (line[26] & 0xFF);
		if ((line[22] & 0x0C) != 0) {
			m_BackrestAngleChanged |= old != m_BackrestAngle;
		}
		if (m_BackrestAngle != old) {
			m_UnitParameters.put(22, m_BackrestAngle);
		}
	}

	private void parseLegrestPosition(byte[] line) {
		int old = m_LegrestAngle;
		m_LegrestAngle = line[27] * 256 + (line[28] & 0xFF);
		if ((line[22] & 0x0C) != 0) {
			m_LegrestAngleChanged |= old != m_LegrestAngle;
		}
		if (m_LegrestAngle != old) {
			m_UnitParameters.put(25, m_LegrestAngle);
		}
	}

	private void parseHeadrestPosition(byte[] line) {

		int oldl = m_HeadrestLength;
		int oldlo = m_HeadrestLengthOffset;
		int oldh = m_HeadrestHeight;
		int olda = m_HeadrestAngle;

		// Length is unsigned and doubled, offset is signed and doubled, and the angle is the
		// signed byte times 5 in tenths of a degree; byte 31 of 20 gives 100, which is 10 degrees
		// in getHeadrestJointPosition.
		m_HeadrestLength = (line[29] & 0xFF) * 2;
		m_HeadrestLengthOffset = line[30] * 2;
		m_HeadrestHeight = line[32];
		m_HeadrestAngle = line[31] * 5;

		// A zero length suppresses the event flag even when bit 4 of byte 22 is set, but the unit
		// parameters still follow the values below.
		if ((line[22] & 0x10) != 0 && m_HeadrestLength != 0) {
			m_HeadrestPositionChanged |= oldl != m_HeadrestLength;
			m_HeadrestPositionChanged |= oldlo != m_HeadrestLengthOffset;
			m_HeadrestPositionChanged |= oldh != m_HeadrestHeight;
			m_HeadrestPositionChanged |= olda != m_HeadrestAngle;
		}

		// Height is stored as unit parameter 33 and angle as 32, so the codes do not follow the
		// field order.
		if (m_HeadrestLength != oldl) {
			m_UnitParameters.put(30, m_HeadrestLength);
		}
		if (m_HeadrestLengthOffset != oldlo) {
			m_UnitParameters.put(31, m_HeadrestLengthOffset);
		}
		if (m_HeadrestHeight != oldh) {
			m_UnitParameters.put(33, m_HeadrestHeight);
		}
		if (m_HeadrestAngle != olda) {
			m_UnitParameters.put(32, m_HeadrestAngle);
		}

	}

	/**
	 * Bytes 61 to 66 are also read as display feature control on every message; handleInput calls
	 * this parser only for the UBC unit type, where the bytes hold motor light data.
	 */
	private void parseMotorLightPosition(byte[] line) {
		int oldl = m_MotorLightLength;
		int oldh = m_MotorLightHeight;
		int olda = m_MotorLightAngle;

		// Each value is a signed high byte times 256 plus an unsigned low byte, for example 0x01
		// and 0x2C give 300.
		m_MotorLightLength = line[61] * 256 + (line[62] & 0xFF);
		m_MotorLightAngle = line[63] * 256 + (line[64] & 0xFF);
		m_MotorLightHeight = line[65] * 256 + (line[66] & 0xFF);

		// Bit 5 of byte 22 gates only the event flag; unit parameters 34 to 36 are updated on any
		// difference.
		if ((line[22] & 0x020) != 0) {
			m_MotorLightPositionChanged |= oldl != m_MotorLightLength;
			m_MotorLightPositionChanged |= oldh != m_MotorLightHeight;
			m_MotorLightPositionChanged |= olda != m_MotorLightAngle;
		}

		// parse to unit parameters
		if (m_MotorLightLength != oldl) {
			m_UnitParameters.put(34, m_MotorLightLength);
		}
		if (m_MotorLightHeight != oldh) {
			m_UnitParameters.put(35, m_MotorLightHeight);
		}
		if (m_MotorLightAngle != olda) {
			m_UnitParameters.put(36, m_MotorLightAngle);
		}
	}

	private void parseMotorLightJointPosition(byte[] line) {
		int oldl = m_MotorLightJntLength;
		int oldh = m_MotorLightJntAngle1;
		int olda = m_MotorLightJntAngle2;

		// Joint values use the same signed 16-bit layout in bytes 67 to 72 and are published as
		// unit parameters 37 to 39.
		m_MotorLightJntLength = line[67] * 256 + (line[68] & 0xFF);
		m_MotorLightJntAngle1 = line[69] * 256 + (line[70] & 0xFF);
		m_MotorLightJntAngle2 = line[71] * 256 + (line[72] & 0xFF);

		if ((line[22] & 0x020) != 0) {
			m_MotorLightPositionChanged |= oldl != m_MotorLightJntLength;
			m_MotorLightPositionChanged |= oldh != m_MotorLightJntAngle1;
			m_MotorLightPositionChanged |= olda != m_MotorLightJntAngle2;
		}

		// parse to unit parameters
		if (m_MotorLightJntLength != oldl) {
			m_UnitParameters.put(37, m_MotorLightJntLength);
		}
		if (m_MotorLightJntAngle1 != oldh) {
			m_UnitParameters.put(38, m_MotorLightJntAngle1);
		}
		if (m_MotorLightJntAngle2 != olda) {
			m_UnitParameters.put(39, m_MotorLightJntAngle2);
		}
	}

	/**
	 * Byte 3 value 4 selects the UBC type and 2 the base type; any other value leaves the type not
	 * available, which also skips the UBC parsers and selects the non-UBC branches in indexed set
	 * 2.
	 */
	private void parseUnitUOrNotUType(byte[] line) {
		m_UnitType = Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE;
		if (line[3] == 4)
			m_UnitType = Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC;
		else if (line[3] == 2)
			m_UnitType = Unit.UnitTypes.PLANMECA_COMPACT_UNIT;

		if (m_UnitType == Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE) {
			logger.info("Unknown unit type: " + m_UnitType + "  \n");
		}
	}

	private void parseActiveInstrumentCode(byte[] line) {
		int old = m_ActiveInstrumentCode;
		// Byte 73 of indexed set 3, signed; on change it is also published as unit parameter 8.
		m_ActiveInstrumentCode = line[73];
		m_ActiveInstrumentChanged |= old != m_ActiveInstrumentCode;
		if (m_ActiveInstrumentChanged) {
			m_UnitParameters.put(8, m_ActiveInstrumentCode);
		}
	}

	public int getActiveInstrumentCode() {
		return m_ActiveInstrumentCode;
	}

	private void parseActiveInstrumentPosition(byte[] line) {
		int old = m_ActiveInstrumentPosition;
		// Byte 74 must have an empty high nibble and be at most 4, so bytes 1 to 4 map to
		// positions 0 to 3. Byte 0 gives -1 through the subtraction, and a negative or larger byte
		// gives -1 through the else branch.
		if ((line[74] & 0xF0) == 0
				&& line[74] <= m_InstrumentCodeAndHistByPos.length) {
			m_ActiveInstrumentPosition = line[74] - 1;
		} else {
			m_ActiveInstrumentPosition = -1;
		}
		m_ActiveInstrumentChanged |= old != m_ActiveInstrumentPosition;
		if (m_ActiveInstrumentChanged) {
			m_UnitParameters.put(9, m_ActiveInstrumentPosition);
			if (m_ActiveInstrumentPosition < 0) {
				m_ActiveInstrumentHistory = -1;
			} else {
				// The history index comes from the position table filled by indexed set 2, so the
				// result is only as current as the last set 2 message.
				m_ActiveInstrumentHistory = m_InstrumentCodeAndHistByPos[m_ActiveInstrumentPosition]
						.get(29);
			}
			m_UnitParameters.put(29, m_ActiveInstrumentHistory);
		}
	}

	private void parseHelpCode(byte[] line) {
		int old = m_HelpCode;
		// Masked to 0 to 255 so large codes are not read as negative.
		m_HelpCode = line[37] & 0xFF;
		m_HelpCodeChanged |= (old != m_HelpCode);
	}

	private void parseErrorCode(byte[] line) {

		// System Error Codes
		m_NewErrCode = (line[38] & 0xFF) * 256;
		m_NewErrCode += (line[39] & 0xFF);
	}

	private void parseServiceMode(byte[] line) {

		int old = m_ServiceMode;
		// Unlike the error code, the high byte keeps its sign, so a high byte of 0x80 or more
		// gives a negative service mode.
		m_ServiceMode = line[137] * 256;
		m_ServiceMode += (line[138] & 0xFF);
		m_ServiceModeChanged |= (old != m_ServiceMode);
	}

	/**
	 * Instrument 0x13 always reports 0, 0x0F reports the byte times 10, and 0x17 reports RPM as
	 * byte times 200 and percent as byte halved, raised to 1 for any nonzero byte. Byte 3 gives
	 * 600 RPM and 1 percent. Other codes report the byte as is.
	 */
	private void parseInstPower(byte[] line) {
		int old = m_InstPowerLevel;
		m_InstPowerLevel = 0;
		m_InstPowerLevelRPM = 0;
		if (m_ActiveInstrumentCode == 0x13)
			m_InstPowerLevel = 0;
		else if (m_ActiveInstrumentCode == 0x0F)
			m_InstPowerLevel = line[40] * 10;
		else if (m_ActiveInstrumentCode == 0x17) {
			m_InstPowerLevelRPM = (line[40] & 0xFF) * 200; // RPM
			m_InstPowerLevel = ((line[40] & 0xFF) / 2); // % power level

			if (m_InstPowerLevel == 0 && ((line[40] & 0xFF) > 0))
				m_InstPowerLevel = 1;

		} else
			m_InstPowerLevel = line[40];

		// Parameters 20 and 42 are written only when the percentage changes, so an RPM change that
		// keeps the same percentage leaves parameter 42 unchanged.
		m_InstPowerLevelChanged |= (old != m_InstPowerLevel);
		if (m_InstPowerLevelChanged) {
			m_UnitParameters.put(20, m_InstPowerLevel);
			m_UnitParameters.put(42, m_InstPowerLevelRPM);
		}
	}

	/**
	 * Events are posted directly rather than through change flags. Activation and deactivation are
	 * posted only on transitions of bit 0, while a status bit posts its event on every message in
	 * which it is set.
	 */
	private void parsePlanScan(byte[] line) {
		int planScan = line[63] & 0xFF;

		if (m_PlanScanActive == false && (planScan & PLANSCAN_ACTIVE) != 0) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.PLANSCAN_ACTIVATED, 0, false));
			logger.debug("PlanScan ACTIVATED");
			m_PlanScanActive = true;
		} else if (m_PlanScanActive == true
				&& (planScan & PLANSCAN_ACTIVE) == 0) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.PLANSCAN_DEACTIVATED, 0, false));
			logger.debug("PlanScan DEACTIVATED");
			m_PlanScanActive = false;
		}

		if (m_PlanScanActive) {
			// only the first set status bit is handled
			if ((planScan & PLANSCAN_STATUS_UP) != 0) {
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.PLANSCAN_STATUS_UP, 0, false));
				logger.debug("PlanScan - Status Up");
			} else if ((planScan & PLANSCAN_STATUS_DOWN) != 0) {
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.PLANSCAN_STATUS_DOWN, 0, false));
				logger.debug("PlanScan - Status Down");
			} else if ((planScan & PLANSCAN_TOGGLE_SCAN) != 0) {
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.PLANSCAN_TOGGLE_SCAN, 0, false));
				logger.debug("PlanScan - Toggle Scan");
			} else if ((planScan & PLANSCAN_CREATE_MODEL) != 0) {
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.PLANSCAN_CREATE_MODEL, 0, false));
				logger.debug("PlanScan - Create Model");
			}
		}
	}

	/**
	 * Save and freeze requests in bits 0 and 1 are posted on every message that carries them. The
	 * stored control value drops the low three bits, and the camera counts as active while bit 5
	 * or 6 is set.
	 */
	private void parseIntraCam(byte[] line) {
		int old = m_IntraCamControl;
		boolean oldca = m_CameraActive;

		m_IntraCamControl = 0;

		int icam = (line[41] & 0xFF);

		// For check of save and freeze requests
		if ((icam & 0x01) != 0) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.IMAGE_SAVE_REQUEST, 0, false));
			logger.debug("Intracam SAVE requested!");
		}
		if ((icam & 0x02) != 0) {
			postDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.IMAGE_FREEZE_TOGGLE_REQUEST, 0, false));
			logger.debug("Intracam FREEZE requested!");
		}

		m_IntraCamControl = icam & 0xF8; // ignore save and freeze request bits

		m_IntraCamControlChanged |= (old != m_IntraCamControl);
		// parse to unit parameters
		if (m_IntraCamControlChanged) {
			m_UnitParameters.put(26, m_IntraCamControl);
		}

		// check if the camera is reported active
		if ((icam & 0x60) != 0) {
			m_CameraActive = true;
		} else {
			m_CameraActive = false;
		}

		// For check of camera activated / inactive
		m_CameraActiveChanged |= (oldca != m_CameraActive);
		// Activation events are posted here immediately, so the flag is cleared locally and
		// checkChanges never sees it.
		if (m_CameraActiveChanged) {
			if (m_CameraActive) {
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.CAMERA_ACTIVATED,
						m_IntraCamControl, false));
				logger.debug("Intracam ACTIVATED");
			}
			if (!m_CameraActive) {
				postDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.CAMERA_DEACTIVATED,
						m_IntraCamControl, false));
				logger.debug("Intracam INACTIVATED");
			}
			m_CameraActiveChanged = false;
		}
	}

	private void parseSyringes(byte[] line) {
		// Bit 6 of byte 42 becomes 0 or 1 and is published as unit parameter 23; the flag is
		// assigned rather than accumulated, so it reflects only this message.
		int b = line[42];
		int old = m_SyringeActive;
		m_SyringeActive = (b & 0x40) != 0 ? 1 : 0;
		m_SyringeActiveChanged = (old != m_SyringeActive);
		if (m_SyringeActiveChanged) {
			m_UnitParameters.put(23, m_SyringeActive);
		}
	}

	/**
	 * Nonzero byte 51 switches the keypad source to this byte for good, until a later message
	 * brings 0 again.
	 */
	private void parseKeyboardType(byte[] line) {
		int branch1 = line[51] & 0xFF;
		if (branch1 == 0) {
			m_UseNewKeyboardByte = false;
		} else {
			m_UseNewKeyboardByte = true;
			m_CompactBranch1KeypadType = branch1;
		}
	}

	private void parseProgMode(byte[] line) {
		// Unsigned byte 64; mode 0x12 lets parseEggTimers read the timer bytes even without the
		// display pattern.
		int CompactProgramMode = line[64] & 0xFF;
		if (m_CompactProgramMode != CompactProgramMode) {
			logger.trace("Program mode: " + CompactProgramMode);
			m_CompactProgramMode = CompactProgramMode;
			m_ProgramModeChanged = true;
		}
	}

	/**
	 * Codes whose spray water follows the scaler rules, used both when decoding history bytes and
	 * when deriving the active water values.
	 */
	private static boolean isScalerInstrument(int instrumentCode) {
		boolean result = false;
		// Scaler instruments that are sensitive to spray settings
		if (instrumentCode == 15 ||
				instrumentCode == 16 ||
				instrumentCode == 18 ||
				instrumentCode == 101 ||
				instrumentCode == 106 ||
				instrumentCode == 107 ||
				instrumentCode == 119 ||
				instrumentCode == 123 ||
				instrumentCode == 124) {
			result = true;
		}
		return result;
	}

	// Is affected by scaling modes when dry mode is not on and also when
	// spray water is not enabled.
	private void parseInstWater() {
		if (m_ActiveInstrumentPosition >= 0 && // not parked
				m_ActiveInstrumentPosition >= 0 && // instrument has history
													// data available
				m_InstPowerLevel > 0) { // instrument in use
			int old = m_ActiveInstWater;
			int history = m_InstrumentCodeAndHistByPos[m_ActiveInstrumentPosition]
					.get(29);

			// A history index outside 0 to 7 yields null, which keeps the previous water value and
			// compares it with itself, raising no change.
			Hashtable<Integer, Integer> t = getHistoryTable(history);
			if (t != null) {
				int dryMode = t.get(10);
				int sprayOn = t.get(17);
				int instrumentCode = t.get(8);
				if ((dryMode == 0 && sprayOn == 1)
						|| isScalerInstrument(instrumentCode)) {
					m_ActiveInstWater = t.get(1);
				} else {
					m_ActiveInstWater = 0;
				}
			}
			m_ActiveInstWaterChanged = (old != m_ActiveInstWater);
		} else {
			m_ActiveInstWaterChanged = (0 != m_ActiveInstWater);
			m_ActiveInstWater = 0;
		}
	}

	/**
	 * Same derivation as parseInstWater but without the power requirement, so it reports the
	 * configured water of a lifted instrument even when it is idle.
	 */
	private void parseInstWaterSetting() {

		if (m_ActiveInstrumentPosition >= 0 && // not parked
				m_ActiveInstrumentPosition >= 0 // instrument has history data
												// available
		) {
			int old = m_ActiveInstWaterSetting;
			int history = m_InstrumentCodeAndHistByPos[m_ActiveInstrumentPosition]
					.get(29);
			Hashtable<Integer, Integer> t = getHistoryTable(history);
			if (t != null) {
				int dryMode = t.get(10);
				int sprayOn = t.get(17);
				int instrumentCode = t.get(8);
				if ((dryMode == 0 && sprayOn == 1)
						|| isScalerInstrument(instrumentCode)) {
					m_ActiveInstWaterSetting = t.get(1);
				} else {
					m_ActiveInstWaterSetting = 0;
				}
			}
			m_ActiveInstWaterSettingChanged = (old != m_ActiveInstWaterSetting);
		} else {
			m_ActiveInstWaterSettingChanged = (0 != m_ActiveInstWaterSetting);
			m_ActiveInstWaterSetting = 0;
		}

		// water and air settings are always posted together
		if (m_ActiveInstWaterSettingChanged) {
			m_ActiveInstAirSettingChanged = true;
		}
	}

	/**
	 * Air follows only the spray on flag of the history table; scalers get no exception here,
	 * unlike water.
	 */
	private void parseInstAir() {
		if (m_ActiveInstrumentPosition >= 0 && // not parked
				m_ActiveInstrumentPosition >= 0 && // instrument has history
													// data available
				m_InstPowerLevel > 0) { // instrument in use
			int old = m_ActiveInstAir;
			int history = m_InstrumentCodeAndHistByPos[m_ActiveInstrumentPosition]
					.get(29);

			Hashtable<Integer, Integer> t = getHistoryTable(history);
			if (t != null) {
				int sprayOn = t.get(17);
				if (sprayOn == 1) {
					m_ActiveInstAir = t.get(2);
				} else {
					m_ActiveInstAir = 0;
				}
			}
			m_ActiveInstAirChanged = (old != m_ActiveInstAir);
		} else {
			m_ActiveInstAirChanged = (0 != m_ActiveInstAir);
			m_ActiveInstAir = 0;
		}
	}

	private void parseInstAirSetting() {
		if (m_ActiveInstrumentPosition >= 0 && // not parked
				m_ActiveInstrumentPosition >= 0 // instrument has history data
												// available
		) {
			int old = m_ActiveInstAirSetting;
			int history = m_InstrumentCodeAndHistByPos[m_ActiveInstrumentPosition]
					.get(29);

			Hashtable<Integer, Integer> t = getHistoryTable(history);
			if (t != null) {
				int sprayOn = t.get(17);
				if (sprayOn == 1) {
					m_ActiveInstAirSetting = t.get(2);
				} else {
					m_ActiveInstAirSetting = 0;
				}
			}
			m_ActiveInstAirSettingChanged = (old != m_ActiveInstAirSetting);
		} else {
			m_ActiveInstAirSettingChanged = (0 != m_ActiveInstAirSetting);
			m_ActiveInstAirSetting = 0;
		}
		// water and air settings are always posted together
		if (m_ActiveInstAirSettingChanged) {
			m_ActiveInstWaterSettingChanged = true;
		}
	}

	/**
	 * Overwrite instrument parameter of indexed sets 2 or 3
	 * 
	 * @return true if the value actually changed
	 */
	private static boolean setInstParam(
			Hashtable<Integer, Integer> instrParamsTable, int paramName,
			int value) {
		// The Integer values compare by value, and an absent key counts as a change, so the first
		// write of any key reports true.
		Object oldValue = instrParamsTable.get(paramName);
		if (oldValue != null && oldValue.equals(value)) {
			// no change
			return false;
		}
		// value differs
		instrParamsTable.put(paramName, value);
		return true;
	}

	/**
	 * Read a parameter value from instrument parameter table.
	 * 
	 * @param ip
	 *            : the parameter table
	 * @param pn
	 *            : the parameter name
	 * @return parameter value
	 */
	private static int getInstParam(Hashtable<Integer, Integer> ip, int pn) {
		// Unboxing throws NullPointerException when the key is absent or the table is null;
		// callers that may hit that case catch the exception.
		return ip.get(pn);
	}

	/**
	 * @return parameter table of the given history index, or null if the
	 *         index is outside the instrument histories
	 */
	private Hashtable<Integer, Integer> getHistoryTable(int history) {
		// Bounds check for indexes coming straight from message bytes, where -1 or other values
		// outside 0 to 7 can appear.
		if (history < 0 || history >= m_InstrumentParametersByHistory.length) {
			return null;
		}
		return m_InstrumentParametersByHistory[history];
	}

	/**
	 * @param line
	 *            The message queue element
	 */
	private void parseInstrumentCodeAndHistoryByPosition(byte[] line) {
		// Copies the code and history pairs for all four positions, then recomputes plugged-in
		// flag 24 for every history. Each flag is reset to 0 and set to 1 for histories a position
		// points at, for example histories 0, 2 and 5. A flag that differs from its old value
		// raises the instrument and active instrument changes.
		int b = 140;

		Hashtable<Integer, Integer> t = m_InstrumentCodeAndHistByPos[3];
		m_InstParamChanged |= setInstParam(t, 8, line[b + 0]);
		m_InstParamChanged |= setInstParam(t, 29, line[b + 1]);

		t = m_InstrumentCodeAndHistByPos[2];
		m_InstParamChanged |= setInstParam(t, 8, line[b + 2]);
		m_InstParamChanged |= setInstParam(t, 29, line[b + 3]);

		t = m_InstrumentCodeAndHistByPos[1];
		m_InstParamChanged |= setInstParam(t, 8, line[b + 4]);
		m_InstParamChanged |= setInstParam(t, 29, line[b + 5]);

		t = m_InstrumentCodeAndHistByPos[0];
		m_InstParamChanged |= setInstParam(t, 8, line[b + 6]);
		m_InstParamChanged |= setInstParam(t, 29, line[b + 7]);
		// check if some instrument was changed
		int[] oldpluggedin = new int[8];
		int[] newpluggedin = new int[8];
		for (int loop = 0; loop < 8; loop++) {
			t = m_InstrumentParametersByHistory[loop];
			try {
				oldpluggedin[loop] = getInstParam(t, 24);
			} catch (Exception e) {
				// A missing flag counts as not plugged in before the update, while after the
				// update a missing flag becomes -1, so a table that lost the key would also count
				// as changed.
				oldpluggedin[loop] = 0;
			}
			setInstParam(t, 24, 0);
		}

		// mark the histories of the instruments in the positions as plugged in
		t = getHistoryTable(line[b + 1]);
		if (t != null) {
			setInstParam(t, 24, 1);
		}
		t = getHistoryTable(line[b + 3]);
		if (t != null) {
			setInstParam(t, 24, 1);
		}
		t = getHistoryTable(line[b + 5]);
		if (t != null) {
			setInstParam(t, 24, 1);
		}
		t = getHistoryTable(line[b + 7]);
		if (t != null) {
			setInstParam(t, 24, 1);
		}

		for (int loop = 0; loop < 8; loop++) {
			t = m_InstrumentParametersByHistory[loop];
			try {
				newpluggedin[loop] = getInstParam(t, 24);
			} catch (Exception e) {
				newpluggedin[loop] = -1;
			}
		} // for

		// test for instrument plugged in/out trigger
		for (int loop = 0; loop < 8; loop++) {
			if (oldpluggedin[loop] != newpluggedin[loop]) {
				m_InstParamChanged = true;
				m_ActiveInstrumentChanged = true; // Ensures that the GUI will
													// re-read all the
													// instrument parameters of
													// this history
			}
		}

	}

	/**
	 * Decodes one of eight 10-byte history blocks starting at byte 75, so history 7 occupies bytes
	 * 145 to 154. Byte 0 holds the instrument code in 5 bits and the drive mode in 3, and byte 1
	 * holds the position and auto reverse time. Bytes 2 to 8 are settings and byte 9 the function
	 * bits.
	 */
	private void parseInstrumentParameterByHistory(byte[] line, int n) {
		// each of the 8 instrument histories takes 10 bytes, starting at
		// offset 75
		int b = 75 + n * 10;
		// Values for debug
		if (n < 0) {
			logger.debug("Error in "
					+ (new Exception()).getStackTrace()[0].getMethodName()
					+ ": n<0");
		}
		if (n > 7) {
			logger.debug("Error in "
					+ (new Exception()).getStackTrace()[0].getMethodName()
					+ ": n>7");
		}
		Hashtable<Integer, Integer> t = m_InstrumentParametersByHistory[n];
		// Constant entries 44 and 45 back the always true and always false parameters registered
		// by conf for every instrument code.
		m_InstParamChanged |= setInstParam(t, 44, 1);
		m_InstParamChanged |= setInstParam(t, 45, 0);
		m_InstParamChanged |= setInstParam(t, 8, line[b + 0] & 0x1F);
		m_InstParamChanged |= setInstParam(t, 9, line[b + 1] & 0x83);

		// Scalers take their spray water from byte 2 or byte 4 depending on the dry mode bit, and
		// other instruments use byte 2 directly.
		int sprayWater = handleScalerSprayWater(line, n);
		if (sprayWater == -1) { // normal instrument
			sprayWater = line[b + 2];
		}
		// Scalers have separate sprayWater setting values when in wet and
		// dry mode:
		m_InstParamChanged |= setInstParam(t, 1, sprayWater);

		m_InstParamChanged |= setInstParam(t, 2, line[b + 3]);
		m_InstParamChanged |= setInstParam(t, 3, line[b + 4]);
		m_InstParamChanged |= setInstParam(t, 4, line[b + 5]);
		m_InstParamChanged |= setInstParam(t, 5, line[b + 6]);
		m_InstParamChanged |= setInstParam(t, 6, line[b + 7]);
		// Some duplicate parameters
		m_InstParamChanged |= setInstParam(t, 28, line[b + 7]);

		// Special drive mode
		m_InstParamChanged |= setInstParam(t, 47, (line[b + 0] & 0xE0) >> 5);
		// Auto reverse time
		m_InstParamChanged |= setInstParam(t, 46,
				((line[b + 1] & 0x7C) >> 2) * 2);

		// For instrument code 23 the power byte is converted to a RPM limit
		if ((line[b + 0] & 0x1F) == 0x17) {
			int value = line[b + 8] & 0xFF;
			if (value == 0) {
				value = 0;
			} else if (value <= 11) {
				value = (value + 9) * 10;
			} else if (value <= 26) {
				value = (value - 1) * 20;
			} else if (value <= 36) {
				value = (value - 16) * 50;
			} else if (value <= 46) {
				value = (value - 26) * 100;
			} else if (value <= 61) {
				value = (value - 36) * 200;
			} else if (value <= 71) {
				value = (value - 51) * 500;
			} else if (value <= 81) {
				value = (value - 61) * 1000;
			} else if (value <= 91) {
				value = (value - 71) * 2000;
			} else {
				value = 40000;
			}
			m_InstParamChanged |= setInstParam(t, 40, value);
		} else {
			m_InstParamChanged |= setInstParam(t, 7, line[b + 8]);
		}

		// Function bits
		int fb = line[b + 9];
		// Bits 7 to 4 of byte 9 are torque limit, spray water disable, sterile spray and auto chip
		// blow; bit 3 is the limit switch, bit 2 the light, bit 1 both quick start and reverse
		// rotation, and bit 0 spray.
		m_InstParamChanged |= setInstParam(t, 27, (fb & 0x80) != 0 ? 1 : 0);
		m_InstParamChanged |= setInstParam(t, 10, (fb & 0x40) != 0 ? 1 : 0);
		m_InstParamChanged |= setInstParam(t, 11, (fb & 0x20) != 0 ? 1 : 0);
		m_InstParamChanged |= setInstParam(t, 12, (fb & 0x10) != 0 ? 1 : 0);
		if ((line[b + 0] & 0x1F) == 0x17) {
			// instrument code 23, use RPM limit ON/OFF
			m_InstParamChanged |= setInstParam(t, 41, (fb & 0x08) != 0 ? 1
					: 0);
		} else {
			// for other instruments, use Power Limit ON/OFF
			m_InstParamChanged |= setInstParam(t, 13, (fb & 0x08) != 0 ? 1
					: 0);
		}

		m_InstParamChanged |= setInstParam(t, 14, (fb & 0x04) != 0 ? 1 : 0);
		m_InstParamChanged |= setInstParam(t, 16, (fb & 0x02) != 0 ? 1 : 0);
		m_InstParamChanged |= setInstParam(t, 15, (fb & 0x02) != 0 ? 1 : 0);
		m_InstParamChanged |= setInstParam(t, 17, (fb & 0x01) != 0 ? 1 : 0);

		// Update active instrument parameters if needed:
		if (m_ActiveInstrumentCode >= 0
				&& m_ActiveInstrumentCode == (line[b + 0] & 0x1F)
				&& m_ActiveInstrumentPosition >= 0
				&& (line[b + 1] & 0x83) == m_ActiveInstrumentPosition) {
			if (m_ActiveInstrChipWater != line[b + 4]) {
				m_ActiveInstrChipWater = line[b + 4];
				m_ActiveInstrChipWaterChanged = true;
			}
			if (m_ActiveInstrChipWater != line[b + 4]) {
				m_ActiveInstrChipWater = line[b + 4];
				m_ActiveInstrChipWaterChanged = true;
			}
			if (m_ActiveInstrChipAir != line[b + 5]) {
				m_ActiveInstrChipAir = line[b + 5];
				m_ActiveInstrChipAirChanged = true;
			}
			if (m_ActiveInstrFiberLight != line[b + 6]) {
				m_ActiveInstrFiberLight = line[b + 6];
				m_ActiveInstrFiberLightChanged = true;
			}
			if (m_ActiveInstrLCuringTorqueLimit != line[b + 7]) {
				m_ActiveInstrLCuringTorqueLimit = line[b + 7];
				m_ActiveInstrLCuringTorqueLimitChanged = true;
			}
			if (m_ActiveInstrPowerLimit != line[b + 8]) {
				m_ActiveInstrPowerLimit = line[b + 8];
				m_ActiveInstrPowerLimitChanged = true;
			}
			if(m_ActiveInstrFunctionON != line[b + 9]) {
				m_ActiveInstrFunctionON = line[b + 9];
				m_ActiveInstrFunctionsONChanged = true;
			}
		}
	}

	/**
	 * Because scalers have separate spray water settings for dry and wet mode
	 * 
	 * @return spray water of a scaler, -1 for other instruments
	 */
	private static int handleScalerSprayWater(byte[] line, int n) {
		// Returns byte 2 for wet scaling, byte 4 for dry scaling and 0 with spray off. A scaler
		// with function byte 0x41 has spray and dry mode set, so it returns byte 4, while
		// non-scalers return -1.
		int b = 75 + n * 10;
		int instrumentCode = line[b + 0] & 0x1F;
		int sprayWater = -1;
		if (isScalerInstrument(instrumentCode)) {
			int fb = line[b + 9];
			int sprayOn = (fb & 0x01) != 0 ? 1 : 0;
			int dryMode = (fb & 0x40) != 0 ? 1 : 0;
			if (dryMode == 0 && sprayOn == 1) { // wet scaling
				sprayWater = line[b + 2];
			} else if (dryMode == 1 && sprayOn == 1) { // dry scaling
				sprayWater = line[b + 4];
			} else { // spray off
				sprayWater = 0;
			}
		}
		return sprayWater;
	}

	/**
	 * INDEXED SET 0xE0
	 * 
	 * @param line
	 */
	private void handleDebugDataset(byte[] line) {
		// parsing of DEBUG message
		// assume INDEXED_SET_OFFSET+4 <= line.length
		final int INDEXED_SET_OFFSET = 73;
		final int DEFAULT_MSG_SIZE = 160;
		final int MAX_INDEXED_SET_SIZE = 87;

		// Byte 73 is the payload length; the copied message adds one length byte and two type
		// bytes, is capped at 87 bytes and at the message end. A length of 10 copies bytes 73 to
		// 85.
		int bytesToRead = line[INDEXED_SET_OFFSET] & 0xFF;
		// init actual count of bytes to read for wanted type
		if (bytesToRead > 0) {
			int msgSize = bytesToRead + 3; // one byte for length count, two
											// bytes for msgType parts
			if (msgSize > MAX_INDEXED_SET_SIZE)
				msgSize = MAX_INDEXED_SET_SIZE;
			if (msgSize > line.length - INDEXED_SET_OFFSET)
				msgSize = Math.max(0, line.length - INDEXED_SET_OFFSET);
			// set changes?
			if (m_DebugMsg == null)
				m_DebugMsgChanged = true;
			else if (m_DebugMsg.length != msgSize) {
				m_DebugMsgChanged = true;
			} else {
				for (int i = 0; i < m_DebugMsg.length; i++) {
					byte newByte = (byte) (line[INDEXED_SET_OFFSET + i] & 0xFF);
					if (m_DebugMsg[i] != newByte) {
						m_DebugMsgChanged = true;
						break;
					}
				}
			}

			if (m_DebugMsgChanged) {
				m_DebugMsg = new byte[msgSize];
				System.arraycopy(line, INDEXED_SET_OFFSET, m_DebugMsg, 0,
						msgSize);
			}
		}
	}

	@Override
	public UnitDebugMessage getDebugMessage() {
		UnitDebugMessage msg = null;
		if (m_DebugMsg != null && m_DebugMsg.length >= 3) {
			int debugByteCount = Math.min(m_DebugMsg[0] & 0xFF,
					m_DebugMsg.length - 3);
			int msgType = m_DebugMsg[1];
			int msgSubType = m_DebugMsg[2];
			byte[] data = new byte[debugByteCount];
			System.arraycopy(m_DebugMsg, 3, data, 0, debugByteCount);
			msg = new UnitDebugMessage(msgType, msgSubType, data);
		}
		return msg;
	}

	/**
	 * Parse and save CUP misc params EEPROM data (INDEXED_SET_1)
	 */
	private void saveCupMiscParamsEepromData(byte[] line) {
		// Stored so getConfigurationSettings can build configuration settings from the latest
		// indexed set 1.
		m_cupMiscParamsEepromData = preProcessCupMiscSet(line);
	}

	/**
	 * Copies the cup misc settings out of the message data.
	 * 
	 * @param line
	 * @return Processed misc settings data
	 */
	public static byte[] preProcessCupMiscSet(byte[] line) {
		// Copies bytes 73 to 148, skips bytes 149 and 150, and continues with bytes 151 to 158.
		// Byte 149 is read separately as the remote lock state, and the message must hold at least
		// 159 bytes.
		byte[] cupsMiscs = new byte[CUP_MISC_PARAMS_SIZE];

		// the first 76 bytes start at offset 73, the rest are read after a
		// two byte gap
		for (int i = 0; i < CUP_MISC_PARAMS_SIZE_OLD; i++) {
			byte data = (byte) (line[i + 73] & 0xFF);
			cupsMiscs[i] = data;
		}
		for (int i = CUP_MISC_PARAMS_SIZE_OLD; i < CUP_MISC_PARAMS_SIZE; i++) {
			byte data = (byte) (line[i + 73 + 2] & 0xFF);
			cupsMiscs[i] = data;
		}

		return cupsMiscs;
	}

	/**
	 * Parse current units remote control lock settings (INDEXED_SET_1) and
	 * mark them changed if they differ from the current ones.
	 * 
	 * @param line
	 */
	private void parseCurrentUnitRemoteControlLockSettings(byte[] line) {
		int state;
		// Unsigned byte 149, logged and flagged only when it differs; the event is posted even
		// during a forced update only if it changed.
		state = line[149] & 0xFF;
		// check received state and compare it with current state
		if (m_remoteControlLock != state) {
			logger.debug("Remote lock byte: " + state);
			m_remoteControlLock = state;
			m_remoteControlLockChanged = true;
		}
	}

	/**
	 * Parse and save desinfection and flushing states bits (INDEXED_SET_2)
	 */
	private void parseFlushingStateBits(byte[] line) {
		// 73: Desinf/flushing and status bits
		int flushState = line[73] & 0xFF;

		if (m_FlushState != flushState) {
			m_FlushState = flushState;
			m_FlushStateChanged = true;
		}
	}

	/**
	 * Parse and save currently selected instruments for flushing (DESINF_FLUSH)
	 */
	private void parseDesinfFlushSelectedInstruments(byte[] line) {
		int selection = line[75] & 0xFF;
		if (m_WcSelectedInstruments != selection) {
			m_WcSelectedInstruments = selection;
			m_WcSelectedInstrumentsChanged = true;
		}
	}

	/**
	 * Parse and save current desinfection operation state in WC, CS and flushing
	 * stations (DESINF_FLUSH)
	 */
	private void parseDesinfFlushOperationState(byte[] line) {
		// Maps the raw firmware state of byte 74 to cleaning event codes, and several firmware
		// states collapse onto one code. The raw value is also kept separately for the GUI, and
		// unlisted states pass through unchanged.
		int mappedWcState;

		// 74: DESINF states
		int origWcState = line[74] & 0xFF;

		// raw state for GUI
		if (m_WcStateForGUI != origWcState) {
			m_WcStateForGUI = origWcState;
			m_WcStateForGUIChanged = true;
		}

		// convert firmware WC state values to client specific DentalUnitEvent
		// codes
		if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_CYCLE_STARTED
				.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_STARTED
					.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_WAIT_BOTTLE
				.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_STARTED
					.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_BOTTLE_FLUSHING
				.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_CONTINUE
					.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_UNIT_FLUSHING
				.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_CONTINUE
					.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_FAILED_WAIT_ACK
				.getCode() ||
				origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_PASSED_WAIT_ACK
				.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_FINISHED
					.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_STARTED
				.getCode() ||
				origWcState == PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_PROGRESSING
				.getCode()) {
			int isLong = m_FlushState & 0x20;
			if (isLong > 0) {
				mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_STARTED.getCode();
			} else {
				mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_STARTED.getCode();
			}
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_END_WAIT_ACK
				.getCode()) {
			int isLong = m_FlushState & 0x20;
			if (isLong > 0) {
				mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FINISHED.getCode();
			} else {
				mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED.getCode();
			}
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_DESINF_STCS_WAITING_HOSESANDSTART
				.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_STARTED
					.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_DESINF_STCS_READY_WAITING_HOSESANDTOP
				.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED
					.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_DESINF_STCS_CANCELLED_WAITING
				.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_CANCELLED
					.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_INSTR_CANCELLED_WAIT_ACK
				.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_CANCELLED
					.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_FAILED_FLUSH_STARTED.getCode() ||
				origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_FAILED_UNIT_FLUSHING.getCode() ||
				origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_FAILED_WAIT_ACK.getCode()) {
			mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_FAILED.getCode();
		} else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_NONE
				.getCode()) {
			// flushing cancelled from CP or from GUI (GUI sends cmd to unit
			// which cancels flush and then it comes here)
			if (m_WcState == DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_STARTED
					.getCode()) {
				mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_CANCELLED
						.getCode();
			} else {
				mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_NOT_IN_PROGRESS
						.getCode();
			}
		} else {// no mapping, use the firmware state
			mappedWcState = origWcState;
		}

		if (m_WcState != mappedWcState) {
			m_WcState = mappedWcState;
			m_WcStateChanged = true;
		}

		if (origWcState != 0) {
			logger.trace("Flush state by code[74]: "
					+ PlanmecaCompactUnitFlushStates
							.getFlushStateByCode(origWcState)
					+ " / code[73]  & 0x20: " + (line[73] & 0x20));
		}
	}

	/**
	 * @return <code>true</code> if unit is ready for automatic flushing
	 */
	@Override
	public boolean isUnitReadyForAutoFlush() {
		// Reads bit 7 of the flushing state byte from the latest indexed set 2.
		int isReady = m_FlushState & 0x80;
		return isReady > 0;
	}

	/**
	 * Index 1 writes the first 30 preset bytes and index 2 the second 30, both taken from bytes 77
	 * to 106 of the message.
	 */
	private void saveCUI_BAMX_Data(byte[] line, int msgIndex) {
		// write received CUI_BIEN_AIR_PRESET data to m_CUIBienAirPreset
		// (CUI_BAMX_PARAMS_SIZE split into multiple messages, offset per
		// message 30 bytes (CUI_BAMX_PARAMS_SIZE_PER_MESSAGE))
		int offset = 0;
		switch (msgIndex) {
		case 2:
			offset = CUI_BAMX_PARAMS_SIZE_PER_MESSAGE;
			break;
		}

		for (int i = 0; i < CUI_BAMX_PARAMS_SIZE_PER_MESSAGE; i++) {
			byte data = (byte) (line[i + 77] & 0xFF);
			m_CUIBienAirPreset[i + offset] = data;
		}
	}

	private void saveCUUChairPositionData(byte[] line, int msgIndex) {
		// write received CUU chair position data to m_CUUChairPositionData
		// (CUU_CHAIR_POS_SIZE split into multiple messages, offset per message
		// 36 bytes (CUU_CHAIR_POS_SIZE_PER_MESSAGE))
		int offset = msgIndex * CUU_CHAIR_POS_SIZE_PER_MESSAGE;

		for (int i = 0; i < CUU_CHAIR_POS_SIZE_PER_MESSAGE; i++) {
			byte data = (byte) (line[i + 77] & 0xFF);
			m_CUUChairPositionData[i + offset] = data;
		}
	}

	private void saveCUIChairPositionData(byte[] line) {
		// write received CUI chair position data (CUI_CHAIR_POS_SIZE) to
		// m_CUIChairPositionData
		for (int i = 0; i < m_CUIChairPositionData.length; i++) {
			byte data = (byte) (line[i + 77] & 0xFF);
			m_CUIChairPositionData[i] = data;
		}

	}

	private void saveInstrEEPROMData(byte[] line) {
		// write received instrument EEPROM data (INSTR_PARAMS_SIZE) to
		// m_instrEepromData
		for (int i = 0; i < m_instrEepromData.length; i++) {
			byte data = (byte) (line[i + 75] & 0xFF);
			m_instrEepromData[i] = data;
		}
	}

	private void saveUserInstrPositionData(byte[] line) {
		// write received user instrument positions data
		// (INSTR_POSITION_SIZE) to m_instrPositionData
		for (int i = 0; i < m_instrPositionData.length; i++) {
			byte data = (byte) (line[i + 140] & 0xFF);
			m_instrPositionData[i] = data;
		}

	}

	private void saveOpLightData(byte[] line) {
		// write received operating light data (OP_LIGHT_DATA_SIZE) to
		// m_opLightData
		for (int i = 0; i < m_opLightData.length; i++) {
			// Copies bytes 113 to 118 for getUserSettings; the same indexed set 2 message carries
			// the chair data above.
			byte data = (byte) (line[i + 113] & 0xFF);
			m_opLightData[i] = data;

		}
	}

	/**
	 * Reads the unit and simulation type bytes and the CP2 nibble. While the new keypad byte is
	 * unused, byte 123 supplies the keypad: bit 4 means CP2 (code 7), otherwise bit 2 means the
	 * low two bits, so 0x06 gives 2, and anything else gives 0.
	 */
	private void parseUnitSimulChairMuxType(byte[] line) {

		m_CompactUnitType = line[119] & 0xFF;
		m_CompactSimulType = line[120] & 0xFF;
		// read CP2 byte from Control Panel
		m_CP2Status = line[123] & 0xF0;
		if (m_UseNewKeyboardByte == false) {
			if ((line[123] & 0x10) == 0x10) {
				m_CompactBranch1KeypadType = CompactControlPanelType.COMPACT_CP2
						.getCode(); // CP2 is installed
			} else if ((line[123] & 0x04) == 0x04) {
				m_CompactBranch1KeypadType = (line[123] & 0x03);
			} else {
				m_CompactBranch1KeypadType = 0; // clearly unknown keypad!
			}
		}
	}

	private void parseMCBSWVersion(byte[] line) {
		m_UnitSWVersionMajor = line[130];
		m_UnitSWVersionMinor = line[131];
		m_UnitSWVersionFix = line[132];
		// The build number is a 16-bit value with a signed high byte; the type byte 0 to 4 selects
		// a letter, and other values give '?'.
		m_UnitSWVersionBuild = line[133] * 256 + (line[134] & 0xFF);
		if (line[135] == 0)
			m_UnitSWVersionType = 'R';
		else if (line[135] == 1)
			m_UnitSWVersionType = 'B';
		else if (line[135] == 2)
			m_UnitSWVersionType = 'D';
		else if (line[135] == 3)
			m_UnitSWVersionType = 'A';
		else if (line[135] == 4)
			m_UnitSWVersionType = 'C';
		else
			m_UnitSWVersionType = '?';

		// check if firmware version is changed
		String version = getFirmwareVersion();
		if (m_UnitSWVersion != null && !m_UnitSWVersion.equals(version)) {
			m_UnitSWVersionChanged = true;
		}
		// update firmware version
		m_UnitSWVersion = version;

		m_UnitSWVersionPlain[1] = line[130];
		m_UnitSWVersionPlain[2] = line[131];
		m_UnitSWVersionPlain[3] = line[132];
		m_UnitSWVersionPlain[4] = line[133];
		m_UnitSWVersionPlain[5] = line[134];
		m_UnitSWVersionPlain[6] = line[135];
	}

	private void parseBootloaderVersion(byte[] line) {
		// Unsigned byte 159 of indexed set 1; it feeds configuration key 52 and the check in
		// doesBootloaderSuppporGUIupdate.
		m_UnitBootloaderVersionMajor = line[159] & 0xFF;
	}

	/**
	 * Entry point for each raw unit message; a null message is ignored without touching the
	 * counter.
	 */
	public void handleInput(byte[] line) {
		if (line == null)
			return;

		// *** DISPATCH **********************************************************
		// Check if we are still establishing connection, increase up-time
		// counter
		// eventually post connection established event
		if (m_ConnectionEstablishedCounter < 21)
			m_ConnectionEstablishedCounter++;
		if (m_ConnectionEstablishedCounter == 10
				&& m_ConnectionEstablished == false) {
			m_ConnectionEstablished = true;
		}

		// During the first 19 messages the tables are rebuilt and all values reseeded before
		// parsing. The configuration therefore reflects keypad and unit type bytes from earlier
		// messages, and the seeded tables are replaced with fresh ones each time.
		if (m_ConnectionEstablishedCounter < 20) { // just make sure default
													// values are set
			fillInParameterInfoTables();
			setParameterInitialValues();
		}

		if (m_ConnectionEstablishedCounter == 20) { // 20th UnitMessage
													// received from Unit
			postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CONNECTION_ESTABLISHED, 0, false));
		}
		// ***********************************************************************

		// Unit Type
		// line[3] contains the unit type
		parseUnitUOrNotUType(line);

		// ***********************************************************************
		parseDisplay7SegData(line);

		parseIndicators(line);
		parseDisplayFeatureControl(line);
		parseOpLight(line);
		parseSeatPosition(line);
		parseBackrestPosition(line);
		parseLegrestPosition(line);
		parseHeadrestPosition(line);
		parseHelpCode(line);
		parseErrorCode(line);
		parseInstPower(line);
		parseIntraCam(line);
		parsePlanScan(line);
		parseSyringes(line);

		// KEYBOARD TYPE & PROGRAM MODE
		parseKeyboardType(line);
		parseProgMode(line);
		// ***********************************************************************

		// CUU EXTRA FEATURES
		if (m_UnitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
			parseMotorLightPosition(line);
			parseMotorLightJointPosition(line);
		}

		// Byte 4 selects the indexed set; the UBC variants are the base values plus 32 and are
		// handled identically. Unknown values parse no set.
		int indexedSet = line[4] & 0xFF;
		switch (indexedSet) {
		case INDEXED_SET_NONE:
		case INDEXED_SET_NONE_UBC:
			break;

		case INDEXED_SET_1:
		case INDEXED_SET_1_UBC:
			// INDEXED SET 1
			saveCupMiscParamsEepromData(line);
			parseCurrentUnitRemoteControlLockSettings(line);
			parseBootloaderVersion(line);
			parseCurrentUserSettings(line);
			parseOpLightInstalled(line);
			parseCurrentGUILanguage(line);
			parseCurrentBowlFlushTime(line);
			parseCurrentCupFillTime(line);
			parseEggTimers(line);
			break;

		case INDEXED_SET_2:
		case INDEXED_SET_2_UBC:

			// INDEXED SET 2
			parseFlushingStateBits(line);

			// Runs after parseFlushingStateBits so the long or short decision uses the flushing
			// bits of this same message.
			parseDesinfFlushOperationState(line);
			parseDesinfFlushSelectedInstruments(line);

			if (m_UnitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
				// CUU Chair
				byte msgIndex = (byte) (line[76] & 0xFF);
				saveCUUChairPositionData(line, msgIndex);
			} else {
				// CUI Chair
				byte msgIndex = (byte) (line[76] & 0xFF);
				switch (msgIndex) {
				case 0:// data for chair position
					saveCUIChairPositionData(line);
					break;
				case 1:// data for BAMX presets
				case 2:// data for BAMX presets
					saveCUI_BAMX_Data(line, msgIndex);
					break;
				default:
					logger.warn("PlanmecaCompactUnit: : Received unknown msgIndex: " + msgIndex + " during indexed set 2!");
				}
			}
			saveOpLightData(line);
			parseUnitSimulChairMuxType(line);
			parseMiscStatusStateInformation(line);
			parseMCBSWVersion(line); // parse software version
			parseServiceMode(line); // parse service mode
			// Position tables are refreshed here; parseActiveInstrumentPosition in indexed set 3
			// reads their history entry.
			parseInstrumentCodeAndHistoryByPosition(line);
			saveUserInstrPositionData(line);
			break;

		case INDEXED_SET_3:
		case INDEXED_SET_3_UBC:
			// INDEXED SET 3
			saveInstrEEPROMData(line);

			// in indexed set 3, saving all instrument parameters here
			parseActiveInstrumentCode(line);
			parseActiveInstrumentPosition(line);
			// 8 instruments from history
			parseInstrumentParameterByHistory(line, 0);
			parseInstrumentParameterByHistory(line, 1);
			parseInstrumentParameterByHistory(line, 2);
			parseInstrumentParameterByHistory(line, 3);
			parseInstrumentParameterByHistory(line, 4);
			parseInstrumentParameterByHistory(line, 5);
			parseInstrumentParameterByHistory(line, 6);
			parseInstrumentParameterByHistory(line, 7);
			// assemble active instrument's water parameter specially

			parseInstWater();
			parseInstAir();
			parseInstWaterSetting();
			parseInstAirSetting();
			break;

		case INDEXED_SET_DEBUG:
			handleDebugDataset(line);
			break;
		}// switch end

		// The transfer monitor sees every message, including those received during warm-up.
		if (m_transferMonitor != null) {
			m_transferMonitor.checkUnitMessage(line);
		}

		// UPDATE IS NEXT!
		if (m_ConnectionEstablishedCounter == 21)
			checkChanges();
	}

	/**
	 * Shifts a single bit across all 32 positions until it overflows to 0. Indicators 0x030102
	 * give the set {0x2, 0x100, 0x10000, 0x20000}.
	 */
	public HashSet<Integer> getDisplayIndicators() {
		HashSet<Integer> s = new HashSet<Integer>();
		for (int i = 0x01; i != 0; i <<= 1) {
			if ((i & m_Indicators) != 0) {
				s.add(i);
			}
		}
		return s;
	}

	public int getServiceMode() {
		return m_ServiceMode;
	}

	/**
	 * Matches the eight history tables and the eight 10-byte blocks of indexed set 3.
	 */
	public int getInstrumentHistorySize() {
		return 8;
	}

	/**
	 * Get the active instrument history index for the instrument in the given
	 * position
	 */
	public int getInstrumentHistoryByPos(int pos) {
		// A position outside 0 to 3 returns one of two fixed sentinel values instead of throwing.
		if (pos < 0) {
			return 666663;
		} else if (pos > 3) {
			return 666662;
		}

		return m_InstrumentCodeAndHistByPos[pos].get(29);
	}

	/**
	 * @param histIndx
	 *            index 0..7 (history index as Unit's parameter)
	 * @param param
	 *            parameter name
	 * @return parameter value or a negative error code
	 * @throws IllegalArgumentException
	 *             if parameter is not an instrument parameter
	 * @throws RuntimeException
	 *             if parameter infos are not configured properly
	 */
	public int getInstrumentParameter(int histIndx, int param) {
		// Returns a distinct negative sentinel for each failure: index below 0, above 7, no
		// history tables, no instrument code yet, or no value for the parameter. The stored
		// instrument code must be registered by conf, and the parameter must be registered for
		// that code; asking for RPM code 40 on a history holding code 15 throws RuntimeException.
		if (histIndx < 0) {
			return -666666;
		} else if (histIndx > 7) {
			return -666665;
		} else if (m_InstrumentParametersByHistory.length == 0) {
			return -666664;
		} else {
			if (m_InstrumentParametersByHistory[histIndx].containsKey(8)) {
				int code = m_InstrumentParametersByHistory[histIndx].get(8);
				ParameterInfo info = m_InstrumentParameterInfo.get(code).get(
						param);
				if (info == null)
					throw new RuntimeException(
							"Bug in GARREREX, no ParameterInfo available for parameter '"
									+ param + "'");
				if (!info.isInstrumentParameter()) {
					throw new IllegalArgumentException(
							"Parameter info is not for an instrument parameter.");
				}
				Hashtable<Integer, Integer> t = m_InstrumentParametersByHistory[histIndx];
				if (t.containsKey(param)) {
					return t.get(param);
				} else { // return error because no data is currently available
					// for this parameter
					return -666662;
				}
			} else { // return error because no data is currently available for
				// this instrument history
				return -666661;
			}
		}
	}

	/**
	 * 
	 * @param parameterName
	 * @return parameter value
	 * @throws IllegalArgumentException
	 *             if the parameter is an instrument parameter
	 * @throws RuntimeException
	 *             if no parameter info is available
	 * 
	 * @see ParameterName
	 */
	public int getParameter(int parameterName) {
		// Only codes 19, 20 and 42 pass both checks and return a value; code 29 is flagged as an
		// instrument parameter and throws IllegalArgumentException.
		ParameterInfo info = m_ParameterInfo.get(parameterName);
		if (info == null)
			throw new RuntimeException(
					"Bug in GARREREX, no ParameterInfo available for parameter '"
							+ parameterName + "'");
		if (info.isInstrumentParameter()) {
			throw new IllegalArgumentException(
					"The parameter info is for an instrument parameter.");
		}
		return m_UnitParameters.get(parameterName);

	}

	public int getDefaultLockState() {
		return m_defaultLockState;
	}

	/**
	 * Replaces the eight history tables and four position tables with new ones. It then seeds them
	 * from m_ParameterInfo, where code 29 is the only instrument-flagged entry, so each table
	 * starts as {29 = 0}. Unit codes 19, 20 and 42 are reset to 0.
	 */
	private void setParameterInitialValues() {

		// init instrument hashtables
		for (int i = 0; i < m_InstrumentParametersByHistory.length; i++)
			m_InstrumentParametersByHistory[i] = new Hashtable<Integer, Integer>();

		// for each parameter/parameterInfo, add initial value
		for (ParameterInfo p : m_ParameterInfo.values()) {
			if (p.isInstrumentParameter()) {
				// init
				for (int i = 0; i < m_InstrumentParametersByHistory.length; i++)
					m_InstrumentParametersByHistory[i].put(p
							.getParameterName(), 0);
			} else {
				// init
				m_UnitParameters.put(p.getParameterName(), 0);
			}
		}

		// init instrument hashtables
		for (int i = 0; i < m_InstrumentCodeAndHistByPos.length; i++)
			m_InstrumentCodeAndHistByPos[i] = new Hashtable<Integer, Integer>();

		// for each parameter/parameterInfo, add initial value
		for (ParameterInfo p : m_ParameterInfo.values()) {
			if (p.isInstrumentParameter()) {
				// init
				for (int i = 0; i < m_InstrumentCodeAndHistByPos.length; i++)
					m_InstrumentCodeAndHistByPos[i]
							.put(p.getParameterName(), 0);
			} else {
				// init
				m_UnitParameters.put(p.getParameterName(), 0);
			}
		}

	}

	/**
	 * Returns the live configuration map that fillInParameterInfoTables keeps updating during
	 * warm-up.
	 */
	public Map<Integer, Integer> getConfiguration() {
		return m_Configuration;
	}

	public Map<Integer, ParameterInfo> getParameterList() {
		return m_ParameterInfo;
	}

	public Map<Integer, ParameterInfo> getInstrumentParameterList(int code) {

		// Returns null for a code that conf never registered, for example 27.
		return m_InstrumentParameterInfo.get(code);
	}

	/**
	 * Not implemented, always throws.
	 * 
	 * @param parameterName
	 * @param value
	 * 
	 * @see ParameterName
	 */
	public void setParameter(int parameterName, int value) {
		throw new RuntimeException(getClass().getName()
				+ ".setParameter()' not implementd");
	}

	public ParameterInfo getParameterInfo(int id) {
		ParameterInfo info = m_ParameterInfo.get(id);
		if (info == null)
			throw new RuntimeException(
					"Bug in GARREREX, no ParameterInfo available for parameter '"
							+ id + "'");

		return info;
	}

	/**
	 * Not implemented, always throws.
	 * 
	 * @param histIndx
	 *            instrument history index
	 * @param param
	 *            parameter name
	 * @param value
	 */
	public void setInstrumentParameter(int histIndx, ParameterName param,
			int value) {
		throw new RuntimeException(getClass().getName()
				+ ".setInstrumentParameter()' not implemented");
	}

	public DentalUnitSettings getUserSettings() {
		// Exports chair data for the base or UBC unit type, then instrument, position and light
		// blocks. A ParameterException stops the copying, is logged at debug level, and the partly
		// filled settings object is still returned.
		CompactUserSettings settings = new CompactUserSettings(m_UnitType,
				getFirmwareVersion());
		try {
			// copy settings
			if (m_UnitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT) {
				// CUI chair
				settings.setChairPositionSettings(m_CUIChairPositionData);
				settings.setBAMXSettings(m_CUIBienAirPreset);
			} else if (m_UnitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC) {
				// CUU chair
				settings.set_UBC_ChairPositionSettings(m_CUUChairPositionData);
			}
			settings.setInstrumentSettings(m_instrEepromData);
			settings.setInstrumentPositionSettings(m_instrPositionData);
			settings.setOpLightSettings(m_opLightData);
		} catch (ParameterException e) {
			logger.debug(e.toString(), e);
		}

		return settings;
	}

	public DentalUnitSettings getConfigurationSettings() {
		// Returns null when the configuration settings constructor throws ParameterException.
		DentalUnitSettings sett = null;

		try {
			sett = new CompactConfigurationSettings(m_cupMiscParamsEepromData,
					m_UnitType, getFirmwareVersion());
		} catch (ParameterException e) {
			logger.debug(e.toString(), e);
		}
		return sett;
	}

	/**
	 * Calibration settings are not supported.
	 * 
	 * @return null
	 */
	public DentalUnitSettings getCalibrationSettings() {
		return null;
	}

	public void setCalibrationSettings(
			DentalUnitSettings settings) {
		// Since we don't support calibration, throw exception
		throw new UnsupportedOperationException();
	}

	public boolean setUserSettings(DentalUnitSettings settings)
			throws GARREREXException, RemoteException {
		// Passes null for the kind of settings not being written.
		return setSettings(settings, null);
	}

	public boolean setConfigurationSettings(DentalUnitSettings settings)
			throws GARREREXException, RemoteException {
		return setSettings(null, settings);
	}

	public Unit.UnitTypes getUnitType() {
		return m_UnitType;
	}

	public String getUnitName() {
		return m_UnitName;
	}

	public String getUnitAddress() {
		return getUnitAddress(true);
	}

	/**
	 * @return true if CP2 handpiece control panel installed
	 */
	protected boolean isCP2installed() {
		// Tests bit 4 of byte 123 as kept by parseUnitSimulChairMuxType.
		return ((m_CP2Status & 0x10) > 0);
	}

	/**
	 * Bootloader major version number for Romexis version checking.
	 * 
	 * @return true if bootloader supports GUI update ( >= 4)
	 */
	protected boolean doesBootloaderSuppporGUIupdate() {
		return m_UnitBootloaderVersionMajor >= 4;
	}

	/**
	 * Return instrument name of an instrument code.
	 * 
	 * @param code
	 * @return Instrument name, or null if the code is not known
	 */
	public String getInstrumentName(int code) {

		// Codes are registered by conf, so only codes 0 to 26 have names.
		if (m_InstrumentName.containsKey(code)) {
			return m_InstrumentName.get(code);
		} else {
			return null;
		}
	}

	/**
	 * SW version indexed set (INDEXED_SET_2) com
	 * 
	 * @return String with firmware version information in the format
	 *         Major.Minor.Fix.MCBbuildnumber.Type where:
	 * 
	 *         Major is an integer value
	 * 
	 *         Minor is an 2-digit integer value
	 * 
	 *         Fix is an 1-digit integer value
	 */
	public String getFirmwareVersion() {
		// Minor is zero padded to two digits and build to three, so minor 3 and build 12 show as
		// "03" and "012".
		return String.format("%d.%02d.%d.%03d.%c", m_UnitSWVersionMajor,
				m_UnitSWVersionMinor, m_UnitSWVersionFix, m_UnitSWVersionBuild,
				m_UnitSWVersionType);
	}

	// Compact Unit specific
	public int[] getFirmwareVersionPlain() {
		// Returns the live array, so later version messages are visible to the caller and writes
		// by the caller change this object.
		return m_UnitSWVersionPlain;
	}

	public String getClientVersion() {
		return getVersion();
	}

	public static String getVersion() {
		return "4.3.1.0.R";
	}

	public InstrumentConsole[] getInstrConsoles() {
		return null;
	}

	public InstrumentConsole getMainInstrConsole() {
		return null;
	}

	/**
	 * Shows a popup telling user that wrong Type of settings were imported
	 * 
	 * @param wrongSettings
	 *            : String telling whether user or configuration settings were
	 *            imported.
	 */
	protected void wrongSettingsDialog(String wrongSettings) {
		// JOptionPane.showMessageDialog blocks the calling thread until the user closes the
		// dialog.
		String text = wrongSettings + " "
				+ UIResource.L_SETTINGS_ARE_NOT_COMPATIBLE_WITH_THIS_UNIT;
		text += " ( " + getFirmwareVersion() + " ).";
		JOptionPane.showMessageDialog(null, text,
				UIResource.L_SETTINGS_NOT_COMPATIBLE + " ( " + getUnitName()
						+ " )", JOptionPane.WARNING_MESSAGE);
	}

	// Compact Unit specific
	public int getControlPanelType() {
		// Returns the raw keypad code, not the mapped panel value stored under configuration key
		// 3.
		return m_CompactBranch1KeypadType;
	}

	/**
	 * Returns true if disinf & flushing is in progress
	 */
	@Override
	public boolean isFlushActive() {
		// Compares the mapped state, so finished, failed or cancelled states count as active until
		// an idle firmware state maps to not in progress.
		return m_WcState != DentalUnitEvent.CleaningEventTypes.FLUSH_NOT_IN_PROGRESS
				.getCode();
	}

	/**
	 * Return true if Compact unit is in instrument operation state.
	 */
	@Override
	public boolean isInstrumentActive() {
		// Position is -1 before any indexed set 3 and whenever byte 74 does not name a position 1
		// to 4.
		return m_ActiveInstrumentPosition != -1;
	}

}
