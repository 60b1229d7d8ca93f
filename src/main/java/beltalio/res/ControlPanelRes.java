/*
 * Holds the control panel's localized labels as public constants, each filled once from a resource
 * bundle when the class is first initialized. The static block fetches the bundle and then looks
 * up one key per field, each key spelled the same as its field, through helpers inherited from
 * GarrerexRes. Callers read the constants directly, and the class keeps no instance state and
 * declares no methods of its own.
 */
package beltalio.res;

import java.util.ResourceBundle;

import lanvalin.GarrerexRes;

/**
 * class: ControlPanelRes
 * resource container for the control panel texts
 * ONLY USE ONLY TO ACCESS THE RESOURCE TEXTS
 */
public class ControlPanelRes extends GarrerexRes {

	/** program */
	public static final String CUI_PROGRAM;
	/** up */
	public static final String CUI_UP;
	/** down */
	public static final String CUI_DOWN;
	/** right */
	public static final String CUI_RIGHT;
	/** left */
	public static final String CUI_LEFT;
	/** spit position */
	public static final String CUI_SPIT_POS;
	/** alarm door */
	public static final String CUI_ALARM_DOOR;
	/** light */
	public static final String CUI_LIGHT;
	/** spray */
	public static final String CUI_SPRAY;
	/** reverse */
	public static final String CUI_REVERSE;
	/** chipblow */
	public static final String CUI_CHIPBLOW;
	/** cup bowl */
	public static final String CUI_CUP_BOWL;
	/** cup fill */
	public static final String CUI_CUP_FILL;
	/** bowl flush */
	public static final String CUI_BOWL_FLUSH;
	/** timer */
	public static final String CUI_TIMER;
	/** dentist */
	public static final String CUI_DENTIST;
	/** percent */
	public static final String CUI_PERCENT;
	/** service mode */
	public static final String EXT_SERVICE_MODE;
	/** t-screen flush short */
	public static final String EXT_FLUSH_SHORT;
	/** t-screen flush long */
	public static final String EXT_FLUSH_LONG;
	/** WCS setup */
	public static final String EXT_WCS;
	/** save unit settings */
	public static final String SAVE_UNIT_SETTINGS;
	/** load unit settings */
	public static final String LOAD_UNIT_SETTINGS;
	/** delete unit settings */
	public static final String DELETE_UNIT_SETTINGS;
	/** show/hide BienAir reverse */
	public static final String EXT_BIENAIR_REVERSE;
	/** BienAir speed/torque */
	public static final String EXT_BIENAIR_TORQUE;
	/** suction */
	public static final String EXT_SUCTION;
	/** N/A */
	public static final String EXT_NOP;

	static {
		// The base name is this class's own fully qualified name, so the bundle and the class
		// share one name; renaming or moving the class without changing this string breaks that
		// pairing.
		String MESSAGE_FILE = "beltalio.res.ControlPanelRes";
		// The bundle must be fetched before any lookup below, since every getResString call in
		// this block reads from this one bundle, so it is obtained once rather than per key.
		ResourceBundle bundle = getResBundle( MESSAGE_FILE );
		// Java requires each blank static final field to be assigned exactly once in this block or
		// the class does not compile, so a new constant needs both a field declaration and a line
		// here; the key text is not checked by the compiler, so a misspelled key only shows up
		// when the lookup runs.
		CUI_PROGRAM            = getResString( bundle, "CUI_PROGRAM" );
		CUI_UP                 = getResString( bundle, "CUI_UP" );
		CUI_DOWN               = getResString( bundle, "CUI_DOWN" );
		CUI_RIGHT              = getResString( bundle, "CUI_RIGHT" );
		CUI_LEFT               = getResString( bundle, "CUI_LEFT" );
		CUI_SPIT_POS           = getResString( bundle, "CUI_SPIT_POS" );
		CUI_ALARM_DOOR         = getResString( bundle, "CUI_ALARM_DOOR" );
		CUI_LIGHT              = getResString( bundle, "CUI_LIGHT" );
		CUI_SPRAY              = getResString( bundle, "CUI_SPRAY" );
		CUI_REVERSE            = getResString( bundle, "CUI_REVERSE" );
		CUI_CHIPBLOW           = getResString( bundle, "CUI_CHIPBLOW" );
		CUI_CUP_BOWL           = getResString( bundle, "CUI_CUP_BOWL" );
		CUI_CUP_FILL           = getResString( bundle, "CUI_CUP_FILL" );
		CUI_BOWL_FLUSH         = getResString( bundle, "CUI_BOWL_FLUSH" );
		CUI_TIMER              = getResString( bundle, "CUI_TIMER" );
		CUI_DENTIST            = getResString( bundle, "CUI_DENTIST" );
		CUI_PERCENT            = getResString( bundle, "CUI_PERCENT" );
		EXT_SERVICE_MODE       = getResString( bundle, "EXT_SERVICE_MODE" );
		EXT_FLUSH_SHORT        = getResString( bundle, "EXT_FLUSH_SHORT" );
		EXT_FLUSH_LONG         = getResString( bundle, "EXT_FLUSH_LONG" );
		EXT_WCS                = getResString( bundle, "EXT_WCS" );
		SAVE_UNIT_SETTINGS     = getResString( bundle, "SAVE_UNIT_SETTINGS" );
		LOAD_UNIT_SETTINGS     = getResString( bundle, "LOAD_UNIT_SETTINGS" );
		DELETE_UNIT_SETTINGS   = getResString( bundle, "DELETE_UNIT_SETTINGS" );
		EXT_BIENAIR_REVERSE    = getResString( bundle, "EXT_BIENAIR_REVERSE" );
		EXT_BIENAIR_TORQUE     = getResString( bundle, "EXT_BIENAIR_TORQUE" );
		EXT_SUCTION            = getResString( bundle, "EXT_SUCTION" );
		// If any lookup in this block throws, class initialization fails as a whole, and Java
		// reports every later use of ControlPanelRes as NoClassDefFoundError instead of running
		// the block again.
		EXT_NOP                = getResString( bundle, "EXT_NOP" );
	}
}
