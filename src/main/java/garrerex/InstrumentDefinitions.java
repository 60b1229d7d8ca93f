/*
 * Maps integer instrument codes to an instrument type id, a type label and a display name, and
 * keeps a set of the codes it treats as known. A static initializer fills that set once, when the
 * class is initialized, and getAllInstrumentCodes hands it out. getType chains getTypeId and
 * getTypeAsString, so a code goes first to a type id and then to a label, while getName maps a
 * code straight to a name. All lookups are stateless switches over the constants, so they can be
 * called in any order. Codes with no matching case get a default result instead of an exception.
 */
package garrerex;

import java.util.HashSet;
import java.util.Set;

/**
 * The class <code>InstrumentDefinitions</code> provides constants for
 * instruments currently known to this API and the method
 * <code>getAllInstrumentCodes()</code>.
 * 
 */
public class InstrumentDefinitions {

	/** List of all instruments */
	private static final Set<Integer> m_allInstruments = new HashSet<Integer>();

	/**
	 * Code 0 is not in the known-code set and has no case in getTypeId, so getTypeId(0) gives
	 * INSTR_TYPE_UNKNOWN; getName still has a case for it and returns "No Instrument".
	 */
	public static final int INSTR_CODE_NO_INSTRUMENT = 0;
	/**
	 * Codes 1 to 24 form the first block added to the known-code set; each of them has a case in
	 * getTypeId and so gets a real type id.
	 */
	public static final int INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3 = 1;
	public static final int INSTR_CODE_MICROMOTOR_BIEN_AIR_300 = 2;
	public static final int INSTR_CODE_MICROMOTOR_SIEMENS = 3;
	public static final int INSTR_CODE_MICROMOTOR_KAVO_190 = 4;
	public static final int INSTR_CODE_LCURING_STARLIGHT = 5;
	public static final int INSTR_CODE_TURBINE_GENERIC_KAVO_640 = 6;
	public static final int INSTR_CODE_TURBINE_MIDWEST_TRADITION = 7;
	public static final int INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25 = 8;
	public static final int INSTR_CODE_TURBINE_STAR_430SWL = 9;
	public static final int INSTR_CODE_LCURING_LYSTA = 10;
	public static final int INSTR_CODE_TURBINE_S_TURBINE = 11;
	public static final int INSTR_CODE_AMDENT_BIPOLISHER = 12;
	public static final int INSTR_CODE_LCURING_MINILED = 13;
	public static final int INSTR_CODE_LCURING_DEMETRON = 14;
	public static final int INSTR_CODE_SCALER_SATELEC = 15;
	public static final int INSTR_CODE_SCALER_EMS = 16;
	public static final int INSTR_CODE_LCURING_DEMETRON_LED = 17;
	public static final int INSTR_CODE_SCALER_AMDENT = 18;
	public static final int INSTR_CODE_INTRACAM = 19;
	public static final int INSTR_CODE_SYRINGE = 20;
	public static final int INSTR_CODE_WH_BRUSHLESS_MICROMOTOR = 21;
	public static final int INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR = 22;
	public static final int INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR = 23;
	public static final int INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR = 24;
	/**
	 * Codes 25 and 26 are in neither the known-code set nor any switch, so getTypeId gives
	 * INSTR_TYPE_UNKNOWN and getName gives the single-space default.
	 */
	public static final int INSTR_CODE_FL_unimplemented_code_25 = 25;
	public static final int INSTR_CODE_FL_unimplemented_code_26 = 26;

	/**
	 * Codes 98 and 99 are left out of the known-code set; getTypeId maps both to
	 * INSTR_TYPE_UNKNOWN, and getName has a case only for 99.
	 */
	public static final int INSTR_CODE_SUCTION = 98;
	public static final int INSTR_CODE_UNKNOWN = 99;
	/**
	 * Codes 100 to 131 form the second block of the known-code set, with no gap, so the set holds
	 * 56 codes in total.
	 */
	public static final int INSTR_CODE_MICRO_KAVO702 = 100;
	public static final int INSTR_CODE_SCALER_SATELECNEWTRON = 101;
	public static final int INSTR_CODE_SYRINGE_LUZZANI6WAY = 102;
	public static final int INSTR_CODE_SYRINGE_LUZZANI6WAYWITHLIGHT = 103;
	public static final int INSTR_CODE_LIGHT_SATELECMINI = 104;
	public static final int INSTR_CODE_TURBINE_GENERIC220KPAWITHLIGHT = 105;
	public static final int INSTR_CODE_SCALER_AMDENT_LM_ERGOLIGHT = 106;
	public static final int INSTR_CODE_SCALER_EMS_IPIEZON = 107;
	public static final int INSTR_CODE_MICRO_WH_EA50LT = 108;
	public static final int INSTR_CODE_CAMERA_PLANMECAINTRACAMAF = 109;
	public static final int INSTR_CODE_CAMERA_DYRR_VISTACAM_PAL = 110;
	public static final int INSTR_CODE_MICRO_KAVO200 = 111;
	public static final int INSTR_CODE_LIGHT_MECTRON_STARLIGHT_S = 112;
	public static final int INSTR_CODE_TURBINE_GENERICSWITHLIGHT = 113;
	public static final int INSTR_CODE_MICRO_BIENAIR_BASCH = 114;
	public static final int INSTR_CODE_MICRO_KAVO_SL550 = 115;
	public static final int INSTR_CODE_SYRINGE_LUZZANI_MINI_BRIGHT = 116;
	public static final int INSTR_CODE_MICRO_BIENAIR_DMX_MOTOR_CONTROL_1 = 117;
	public static final int INSTR_CODE_MICRO_BIENAIR_DMX_MOTOR_CONTROL_2 = 118;
	public static final int INSTR_CODE_SCALER_SATELEC_NEWTRON_LED = 119;
	public static final int INSTR_CODE_MICRO_SYCOTEC_SYCODRILL = 120;
	public static final int INSTR_CODE_MICRO_WH_IMPLANTMED = 121;
	public static final int INSTR_CODE_MICRO_SYCOTEC_SYCOSLM = 122;
	public static final int INSTR_CODE_SCALER_EMS_IPIEZON_LED = 123;
	public static final int INSTR_CODE_SCALER_EMS_LIGHT = 124;
	public static final int INSTR_CODE_SYRINGE_DCI_3_WAY = 125;
	public static final int INSTR_CODE_CAMERA_SOPRO = 126;
	public static final int INSTR_CODE_CAMERA_PANASONIC = 127;
	public static final int INSTR_CODE_LM_AIRLED_POLISHER = 128;
	public static final int INSTR_CODE_BA_MX2_BRUSHLESS_MICROMOTOR = 129;
	public static final int INSTR_CODE_PLANSCAN = 130;
	public static final int INSTR_CODE_SCALER_SATELEC_NEWTRON_SCMO = 131;

	/** Instrument types */
	public static final int INSTR_TYPE_MICROMOTOR = 1;

	/**
	 * Type ids 2 and 3 are not defined here; getTypeAsString passes them to its single-space
	 * default like any other unmatched id.
	 */
	public static final int INSTR_TYPE_AIR_MOTOR = 4;
	public static final int INSTR_TYPE_TURBINE = 5;
	public static final int INSTR_TYPE_POLISHER = 6;
	public static final int INSTR_TYPE_SCALER = 7;

	/**
	 * Types 8 and 9 are kept apart by getTypeId but share one label in getTypeAsString, so only
	 * the numeric id shows the difference.
	 */
	public static final int INSTR_TYPE_POLYMERISATION_LIGHT = 8;
	public static final int INSTR_TYPE_LED_POLYMERISATION_LIGHT = 9;
	public static final int INSTR_TYPE_INTRAORAL_CAMERA = 10;
	public static final int INSTR_TYPE_SYRINGE = 11;
	/**
	 * getTypeAsString has no case for this id, so getType for code 130 returns the single-space
	 * default instead of a label.
	 */
	public static final int INSTR_TYPE_PLANSCAN = 12;

	/**
	 * getTypeId returns this id from its default branch, so every code without its own case,
	 * including 0, 25, 26, 98 and 99, ends up here.
	 */
	public static final int INSTR_TYPE_UNKNOWN = 13;

	static {
		// The block runs once, when the class is initialized, which the JVM does before any static
		// method here can read the set; reading one of the int constants alone does not trigger
		// it, because compile-time constants are inlined.
		m_allInstruments.add(INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3);
		m_allInstruments.add(INSTR_CODE_MICROMOTOR_BIEN_AIR_300);
		m_allInstruments.add(INSTR_CODE_MICROMOTOR_SIEMENS);
		m_allInstruments.add(INSTR_CODE_MICROMOTOR_KAVO_190);
		m_allInstruments.add(INSTR_CODE_LCURING_STARLIGHT);
		m_allInstruments.add(INSTR_CODE_TURBINE_GENERIC_KAVO_640);
		m_allInstruments.add(INSTR_CODE_TURBINE_MIDWEST_TRADITION);
		m_allInstruments.add(INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25);
		m_allInstruments.add(INSTR_CODE_TURBINE_STAR_430SWL);
		m_allInstruments.add(INSTR_CODE_LCURING_LYSTA);
		m_allInstruments.add(INSTR_CODE_TURBINE_S_TURBINE);
		m_allInstruments.add(INSTR_CODE_AMDENT_BIPOLISHER);
		m_allInstruments.add(INSTR_CODE_LCURING_MINILED);
		m_allInstruments.add(INSTR_CODE_LCURING_DEMETRON);
		m_allInstruments.add(INSTR_CODE_SCALER_SATELEC);
		m_allInstruments.add(INSTR_CODE_SCALER_EMS);
		m_allInstruments.add(INSTR_CODE_LCURING_DEMETRON_LED);
		m_allInstruments.add(INSTR_CODE_SCALER_AMDENT);
		m_allInstruments.add(INSTR_CODE_INTRACAM);
		m_allInstruments.add(INSTR_CODE_SYRINGE);
		m_allInstruments.add(INSTR_CODE_WH_BRUSHLESS_MICROMOTOR);
		m_allInstruments.add(INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR);
		m_allInstruments.add(INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR);
		m_allInstruments.add(INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR);

		// A new code only shows up in getAllInstrumentCodes if it is added here as well as
		// declared, and it needs its own case in getTypeId and getName too, or it falls to their
		// defaults.
		m_allInstruments.add(INSTR_CODE_MICRO_KAVO702);
		m_allInstruments.add(INSTR_CODE_SCALER_SATELECNEWTRON);
		m_allInstruments.add(INSTR_CODE_SYRINGE_LUZZANI6WAY);
		m_allInstruments.add(INSTR_CODE_SYRINGE_LUZZANI6WAYWITHLIGHT);
		m_allInstruments.add(INSTR_CODE_LIGHT_SATELECMINI);
		m_allInstruments.add(INSTR_CODE_TURBINE_GENERIC220KPAWITHLIGHT);
		m_allInstruments.add(INSTR_CODE_SCALER_AMDENT_LM_ERGOLIGHT);
		m_allInstruments.add(INSTR_CODE_SCALER_EMS_IPIEZON);
		m_allInstruments.add(INSTR_CODE_MICRO_WH_EA50LT);
		m_allInstruments.add(INSTR_CODE_CAMERA_PLANMECAINTRACAMAF);
		m_allInstruments.add(INSTR_CODE_CAMERA_DYRR_VISTACAM_PAL);
		m_allInstruments.add(INSTR_CODE_MICRO_KAVO200);
		m_allInstruments.add(INSTR_CODE_LIGHT_MECTRON_STARLIGHT_S);
		m_allInstruments.add(INSTR_CODE_TURBINE_GENERICSWITHLIGHT);
		m_allInstruments.add(INSTR_CODE_MICRO_BIENAIR_BASCH);
		m_allInstruments.add(INSTR_CODE_MICRO_KAVO_SL550);
		m_allInstruments.add(INSTR_CODE_SYRINGE_LUZZANI_MINI_BRIGHT);
		m_allInstruments.add(INSTR_CODE_MICRO_BIENAIR_DMX_MOTOR_CONTROL_1);
		m_allInstruments.add(INSTR_CODE_MICRO_BIENAIR_DMX_MOTOR_CONTROL_2);
		m_allInstruments.add(INSTR_CODE_SCALER_SATELEC_NEWTRON_LED);
		m_allInstruments.add(INSTR_CODE_MICRO_SYCOTEC_SYCODRILL);
		m_allInstruments.add(INSTR_CODE_MICRO_WH_IMPLANTMED);
		m_allInstruments.add(INSTR_CODE_MICRO_SYCOTEC_SYCOSLM);
		m_allInstruments.add(INSTR_CODE_SCALER_EMS_IPIEZON_LED);
		m_allInstruments.add(INSTR_CODE_SCALER_EMS_LIGHT);
		m_allInstruments.add(INSTR_CODE_SYRINGE_DCI_3_WAY);
		m_allInstruments.add(INSTR_CODE_CAMERA_SOPRO);
		m_allInstruments.add(INSTR_CODE_CAMERA_PANASONIC);
		m_allInstruments.add(INSTR_CODE_LM_AIRLED_POLISHER);
		m_allInstruments.add(INSTR_CODE_BA_MX2_BRUSHLESS_MICROMOTOR);
		m_allInstruments.add(INSTR_CODE_PLANSCAN);
		m_allInstruments.add(INSTR_CODE_SCALER_SATELEC_NEWTRON_SCMO);
	}

	/** Returns a list of all instruments which are defined in this file. */
	public static Set<Integer> getAllInstrumentCodes() {
		// Returns the shared static set itself, so a caller that adds or removes codes changes
		// what every later caller sees; a HashSet also iterates in no numeric order.
		return m_allInstruments;
	}

	/** Gets the instruments type */
	public static String getType(int code) {
		// An unlisted code becomes INSTR_TYPE_UNKNOWN here, and since getTypeAsString has no case
		// for that id, getType returns " " for it.
		int type = getTypeId(code);
		// Worked example: code 8 gives type 4 from getTypeId, and type 4 gives "Airmotor"; code
		// 130 gives type 12, which has no label, so the result is " ".
		return getTypeAsString(type);
	}

	/**
	 * Gets the instrument type as string.
	 * 
	 * @param instrType
	 *            type determined using getTypeId() from the instruments code
	 * @return the instruments type as string like "Micromotor" or
	 *         "Airmotor".... (simple type only)
	 */
	public static String getTypeAsString(int instrType) {
		// A single space, not null or an empty string, is returned for ids 2, 3, 12, 13 and any
		// other unmatched value, so callers can print the result without a null check.
		String ret = " ";
		switch (instrType) {
		case InstrumentDefinitions.INSTR_TYPE_MICROMOTOR:
			ret = "Micromotor";
			break;
		case InstrumentDefinitions.INSTR_TYPE_AIR_MOTOR:
			ret = "Airmotor";
			break;
		case InstrumentDefinitions.INSTR_TYPE_TURBINE:
			ret = "Turbine";
			break;
		case InstrumentDefinitions.INSTR_TYPE_POLISHER:
			ret = "Air Polisher";
			break;
		case InstrumentDefinitions.INSTR_TYPE_SCALER:
			ret = "Scaler";
			break;
		// The two polymerisation-light ids share this text on purpose in the switch, so the label
		// cannot tell them apart.
		case InstrumentDefinitions.INSTR_TYPE_POLYMERISATION_LIGHT:
			ret = "Polymerisation light";
			break;
		case InstrumentDefinitions.INSTR_TYPE_LED_POLYMERISATION_LIGHT:
			ret = "Polymerisation light";
			break;
		case InstrumentDefinitions.INSTR_TYPE_INTRAORAL_CAMERA:
			ret = "Intraoral camera";
			break;
		case InstrumentDefinitions.INSTR_TYPE_SYRINGE:
			ret = "Syringe";
			break;
		}
		// Each case breaks out of the switch, so the result is always exactly one assignment or
		// the default.
		return ret;
	}

	/**
	 * Gets the instruments type id from the code
	 * 
	 * @param code
	 *            Instrument code, an INSTR_CODE_ constant
	 * @return the instruments type id: an InstrumentDefinitions.INSTR_TYPE_
	 *         constant, or InstrumentDefinitions.INSTR_TYPE_UNKNOWN
	 */
	public static int getTypeId(int code) {
		// Every code added to the known-code set has a case below, so none of them reaches the
		// default; Java rejects a second case with the same constant value, which catches an
		// accidental duplicate code when compiling.
		switch (code) {
		case InstrumentDefinitions.INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25:
			return InstrumentDefinitions.INSTR_TYPE_AIR_MOTOR;
		case InstrumentDefinitions.INSTR_CODE_AMDENT_BIPOLISHER:
			return InstrumentDefinitions.INSTR_TYPE_POLISHER;
		case InstrumentDefinitions.INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_BIENAIR_BASCH:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_BIENAIR_DMX_MOTOR_CONTROL_1:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_BIENAIR_DMX_MOTOR_CONTROL_2:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_CAMERA_DYRR_VISTACAM_PAL:
			return InstrumentDefinitions.INSTR_TYPE_INTRAORAL_CAMERA;
		case InstrumentDefinitions.INSTR_CODE_CAMERA_PANASONIC:
			return InstrumentDefinitions.INSTR_TYPE_INTRAORAL_CAMERA;
		case InstrumentDefinitions.INSTR_CODE_CAMERA_PLANMECAINTRACAMAF:
			return InstrumentDefinitions.INSTR_TYPE_INTRAORAL_CAMERA;
		case InstrumentDefinitions.INSTR_CODE_CAMERA_SOPRO:
			return InstrumentDefinitions.INSTR_TYPE_INTRAORAL_CAMERA;
		case InstrumentDefinitions.INSTR_CODE_INTRACAM:
			return InstrumentDefinitions.INSTR_TYPE_INTRAORAL_CAMERA;
		// Code 5 maps to the LED light type, while codes 10 and 14 further down map to the plain
		// light type; codes 17, 104 and 112 also map to the LED type.
		case InstrumentDefinitions.INSTR_CODE_LCURING_STARLIGHT:
			return InstrumentDefinitions.INSTR_TYPE_LED_POLYMERISATION_LIGHT;
		case InstrumentDefinitions.INSTR_CODE_LCURING_DEMETRON_LED:
			return InstrumentDefinitions.INSTR_TYPE_LED_POLYMERISATION_LIGHT;
		case InstrumentDefinitions.INSTR_CODE_LCURING_MINILED:
			return InstrumentDefinitions.INSTR_TYPE_LED_POLYMERISATION_LIGHT;
		case InstrumentDefinitions.INSTR_CODE_LCURING_LYSTA:
			return InstrumentDefinitions.INSTR_TYPE_POLYMERISATION_LIGHT;
		case InstrumentDefinitions.INSTR_CODE_LCURING_DEMETRON:
			return InstrumentDefinitions.INSTR_TYPE_POLYMERISATION_LIGHT;
		case InstrumentDefinitions.INSTR_CODE_LIGHT_MECTRON_STARLIGHT_S:
			return InstrumentDefinitions.INSTR_TYPE_LED_POLYMERISATION_LIGHT;
		case InstrumentDefinitions.INSTR_CODE_LIGHT_SATELECMINI:
			return InstrumentDefinitions.INSTR_TYPE_LED_POLYMERISATION_LIGHT;
		case InstrumentDefinitions.INSTR_CODE_LM_AIRLED_POLISHER:
			return InstrumentDefinitions.INSTR_TYPE_POLISHER;
		case InstrumentDefinitions.INSTR_CODE_MICROMOTOR_BIEN_AIR_300:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICROMOTOR_KAVO_190:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICROMOTOR_SIEMENS:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_KAVO200:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_KAVO702:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_KAVO_SL550:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_WH_EA50LT:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_WH_IMPLANTMED:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_SYCOTEC_SYCOSLM:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_MICRO_SYCOTEC_SYCODRILL:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		// Code 130 is the only one with its own type id 12, which getTypeAsString does not label.
		case InstrumentDefinitions.INSTR_CODE_PLANSCAN:
			return InstrumentDefinitions.INSTR_TYPE_PLANSCAN;
		case InstrumentDefinitions.INSTR_CODE_SCALER_AMDENT:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SCALER_AMDENT_LM_ERGOLIGHT:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SCALER_EMS:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SCALER_EMS_IPIEZON:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SCALER_EMS_IPIEZON_LED:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SCALER_EMS_LIGHT:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SCALER_SATELEC:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SCALER_SATELEC_NEWTRON_LED:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SCALER_SATELEC_NEWTRON_SCMO:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SCALER_SATELECNEWTRON:
			return InstrumentDefinitions.INSTR_TYPE_SCALER;
		case InstrumentDefinitions.INSTR_CODE_SYRINGE:
			return InstrumentDefinitions.INSTR_TYPE_SYRINGE;
		case InstrumentDefinitions.INSTR_CODE_SYRINGE_DCI_3_WAY:
			return InstrumentDefinitions.INSTR_TYPE_SYRINGE;
		case InstrumentDefinitions.INSTR_CODE_SYRINGE_LUZZANI6WAY:
			return InstrumentDefinitions.INSTR_TYPE_SYRINGE;
		case InstrumentDefinitions.INSTR_CODE_SYRINGE_LUZZANI6WAYWITHLIGHT:
			return InstrumentDefinitions.INSTR_TYPE_SYRINGE;
		case InstrumentDefinitions.INSTR_CODE_SYRINGE_LUZZANI_MINI_BRIGHT:
			return InstrumentDefinitions.INSTR_TYPE_SYRINGE;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_GENERIC220KPAWITHLIGHT:
			return InstrumentDefinitions.INSTR_TYPE_TURBINE;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_GENERICSWITHLIGHT:
			return InstrumentDefinitions.INSTR_TYPE_TURBINE;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_GENERIC_KAVO_640:
			return InstrumentDefinitions.INSTR_TYPE_TURBINE;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_MIDWEST_TRADITION:
			return InstrumentDefinitions.INSTR_TYPE_TURBINE;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_S_TURBINE:
			return InstrumentDefinitions.INSTR_TYPE_TURBINE;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_STAR_430SWL:
			return InstrumentDefinitions.INSTR_TYPE_TURBINE;
		case InstrumentDefinitions.INSTR_CODE_WH_BRUSHLESS_MICROMOTOR:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		case InstrumentDefinitions.INSTR_CODE_BA_MX2_BRUSHLESS_MICROMOTOR:
			return InstrumentDefinitions.INSTR_TYPE_MICROMOTOR;
		// Any value not listed above, including negative numbers and codes outside both blocks,
		// lands here instead of throwing.
		default:
			return InstrumentDefinitions.INSTR_TYPE_UNKNOWN;
		}
	}

	/** Gets the instruments friendly name */
	public static String getName(int code) {
		// Like getTypeAsString, the fallback is a single space, so a code with no case, for
		// example 25, 26 or 98, returns " ".
		String ret = " ";
		switch (code) {
		case InstrumentDefinitions.INSTR_CODE_NO_INSTRUMENT:
			ret = "No Instrument";
			break;
		case InstrumentDefinitions.INSTR_CODE_LCURING_STARLIGHT:
			ret = "Starlight";
			break;
		case InstrumentDefinitions.INSTR_CODE_LCURING_LYSTA:
			ret = "Lysta";
			break;
		case InstrumentDefinitions.INSTR_CODE_LCURING_MINILED:
			ret = "Satelec";
			break;
		case InstrumentDefinitions.INSTR_CODE_LCURING_DEMETRON:
			ret = "Demetron";
			break;
		case InstrumentDefinitions.INSTR_CODE_SCALER_EMS:
			ret = "EMS";
			break;
		case InstrumentDefinitions.INSTR_CODE_LCURING_DEMETRON_LED:
			ret = "Lumion";
			break;
		// Stacked cases share one assignment: codes 12 and 128 both give "LM", and code 18 gives
		// the same text below, so a name cannot be mapped back to a single code.
		case InstrumentDefinitions.INSTR_CODE_AMDENT_BIPOLISHER:
		case InstrumentDefinitions.INSTR_CODE_LM_AIRLED_POLISHER:
			ret = "LM";
			break;
		case InstrumentDefinitions.INSTR_CODE_SCALER_SATELEC:
			ret = "Satelec";
			break;
		case InstrumentDefinitions.INSTR_CODE_SCALER_AMDENT:
			ret = "LM";
			break;
		case InstrumentDefinitions.INSTR_CODE_INTRACAM:
			ret = "Intracam";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3:
			ret = "Bien-Air MC3";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICRO_BIENAIR_BASCH:
			ret = "BienAir Basch";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICROMOTOR_BIEN_AIR_300:
			ret = "Bien-Air 300";
			break;
		// Codes 117 and 118 share one name, and code 23 below returns the same text, so three
		// different codes display the same name.
		case InstrumentDefinitions.INSTR_CODE_MICRO_BIENAIR_DMX_MOTOR_CONTROL_1:
		case InstrumentDefinitions.INSTR_CODE_MICRO_BIENAIR_DMX_MOTOR_CONTROL_2:
			ret = "Bien-Air MX";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICROMOTOR_SIEMENS:
			ret = "Siemens";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICROMOTOR_KAVO_190:
			ret = "Kavo";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICRO_KAVO200:
			ret = "KaVo 200";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICRO_KAVO702:
			ret = "Kavo KL 702";
			break;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_GENERIC_KAVO_640:
			ret = "Generic Kavo 640";
			break;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_GENERICSWITHLIGHT:
			ret = "Turbine S";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICRO_KAVO_SL550:
			ret = "KaVo SL 550";
			break;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_MIDWEST_TRADITION:
			ret = "Turbine";
			break;
		case InstrumentDefinitions.INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25:
			ret = "Generic W&H LT25";
			break;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_STAR_430SWL:
			ret = "Turbine Star";
			break;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_S_TURBINE:
			ret = "Turbine S";
			break;
		case InstrumentDefinitions.INSTR_CODE_SCALER_SATELECNEWTRON:
			ret = "Satelec Newtron";
			break;
		case InstrumentDefinitions.INSTR_CODE_SCALER_SATELEC_NEWTRON_LED:
			ret = "Satelec Newtron LED";
			break;
		case InstrumentDefinitions.INSTR_CODE_SYRINGE_LUZZANI6WAY:
			ret = "Ergo 6-way";
			break;
		case InstrumentDefinitions.INSTR_CODE_SYRINGE_LUZZANI6WAYWITHLIGHT:
			ret = "Ergo 6-way with Light";
			break;
		case InstrumentDefinitions.INSTR_CODE_SYRINGE_LUZZANI_MINI_BRIGHT:
			ret = "Ergo 3-way";
			break;
		case InstrumentDefinitions.INSTR_CODE_LIGHT_SATELECMINI:
			ret = "Satelec MiniLED";
			break;
		case InstrumentDefinitions.INSTR_CODE_TURBINE_GENERIC220KPAWITHLIGHT:
			ret = "Turbine";
			break;
		case InstrumentDefinitions.INSTR_CODE_SCALER_AMDENT_LM_ERGOLIGHT:
			ret = "LM-ProPower UltraLED";
			break;
		// Codes 21 and 22 return the same name even though they are separate codes; other repeated
		// names include "Turbine" for 7 and 105 and "Turbine S" for 11 and 113.
		case InstrumentDefinitions.INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR:
			ret = "W&H";
			break;
		case InstrumentDefinitions.INSTR_CODE_WH_BRUSHLESS_MICROMOTOR:
			ret = "W&H";
			break;
		case InstrumentDefinitions.INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR:
			ret = "Bien-Air MX";
			break;
		case InstrumentDefinitions.INSTR_CODE_BA_MX2_BRUSHLESS_MICROMOTOR:
			ret = "Bien-Air MX2";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICRO_WH_EA50LT:
			ret = "W&H EA-50LT";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICRO_WH_IMPLANTMED:
			ret = "Implantmed";
			break;
		// Three codes, 107, 123 and 124, fall through to one name, and all three map to the scaler
		// type in getTypeId.
		case InstrumentDefinitions.INSTR_CODE_SCALER_EMS_IPIEZON:
		case InstrumentDefinitions.INSTR_CODE_SCALER_EMS_LIGHT:
		case InstrumentDefinitions.INSTR_CODE_SCALER_EMS_IPIEZON_LED:
			ret = "EMS No Pain";
			break;
		case InstrumentDefinitions.INSTR_CODE_CAMERA_PLANMECAINTRACAMAF:
			ret = "Intracam AF";
			break;
		case InstrumentDefinitions.INSTR_CODE_CAMERA_DYRR_VISTACAM_PAL:
			ret = "D\u00fcrr VistaCam";
			break;
		case InstrumentDefinitions.INSTR_CODE_CAMERA_SOPRO:
			ret = "Sopro";
			break;
		case InstrumentDefinitions.INSTR_CODE_CAMERA_PANASONIC:
			ret = "Panasonic";
			break;
		case InstrumentDefinitions.INSTR_CODE_LIGHT_MECTRON_STARLIGHT_S:
			ret = "Planmeca Starlight";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICRO_SYCOTEC_SYCODRILL:
			ret = "Planmeca 801";
			break;
		case InstrumentDefinitions.INSTR_CODE_MICRO_SYCOTEC_SYCOSLM:
			ret = "Planmeca Minendo";
			break;
		case InstrumentDefinitions.INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR:
			ret = "Minetto";
			break;
		case InstrumentDefinitions.INSTR_CODE_SYRINGE_DCI_3_WAY:
			ret = "Syringe";
			break;
		case InstrumentDefinitions.INSTR_CODE_PLANSCAN:
			ret = "PlanScan";
			break;
		case InstrumentDefinitions.INSTR_CODE_SCALER_SATELEC_NEWTRON_SCMO:
			ret = "Scaler Satelec Newtron SCMO";
			break;
		// Code 99 is the only code with the name "unknown", while getTypeId maps it to
		// INSTR_TYPE_UNKNOWN like any unlisted value.
		case InstrumentDefinitions.INSTR_CODE_UNKNOWN:
			ret = "unknown";
			break;
		}
		// Never null: either one of the names above or the single-space default.
		return ret;
	}
}
