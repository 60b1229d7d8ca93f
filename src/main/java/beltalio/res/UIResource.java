/*
 * Provides localized user interface labels and status messages as public static constants,
 * resolved once when the class is initialized. The static block obtains the bundle for this
 * class's base name and then copies one string per field out of it through the GarrerexRes
 * helpers, each key spelled like its field. Because every field is final and set only here, later
 * code sees the same values for the life of the loaded class; there is no instance state or
 * behavior.
 */
package beltalio.res;

import java.util.ResourceBundle;

import lanvalin.GarrerexRes;

/**
 * Localized UI texts.
 * At best copy an entry row and rename ...
 */
public class UIResource extends GarrerexRes {
	/** rpm level */
	public static final String L_RPM_LEVEL;
	/** rpm */
	public static final String L_RPM;
	/** quick start */
	public static final String L_QUICK_START;
	/** POLYMERIZATION TIME */
	public static final String L_POLYMERIZATION_TIME;
	/** backrest angle */
	public static final String L_BACKREST_ANGLE;
	/** legrest angle */
	public static final String L_LEGREST_ANGLE;
	/** seat height */
	public static final String L_SEAT_HEIGHT;
	/** headrest length */
	public static final String L_HEADREST_LENGTH;
	/** headrest height */
	public static final String L_HEADREST_HEIGHT;
	/** headrest angle */
	public static final String L_HEADREST_ANGLE;
	/** power level */
	public static final String L_POWER_LEVEL;
	/** spray */
	public static final String L_SPRAY;
	/** dry mode */
	public static final String L_DRY_MODE;
	/** fiber light */
	public static final String L_FIBER_LIGHT;
	/** on */
	public static final String L_ON;
	/** off */
	public static final String L_OFF;
	/** auto on */
	public static final String L_AUTO_ON;
	/** auto off */
	public static final String L_AUTO_OFF;
	/** normal */
	public static final String L_NORMAL;
	/** speed power limit */
	public static final String L_SPEED_POWER_LIMIT;
	/** rpm limit */
	public static final String L_RPM_LIMIT;
	/** torque limit */
	public static final String L_TORQUE_LIMIT;
	/** special drive mode */
	public static final String L_SPECIAL_DRIVE_MODE;
	/** none (for special drive mode) */
	public static final String L_SPECIAL_DRIVE_MODE_NONE;
	/** auto reverse (for special drive mode) */
	public static final String L_SPECIAL_DRIVE_MODE_AUTO_REVERSE;
	/** auto forward (for special drive mode) */
	public static final String L_SPECIAL_DRIVE_MODE_AUTO_FORWARD;
	/** sterile water */
	public static final String L_STERILE_WATER;
	/** chipblow */
	public static final String L_CHIP_BLOW;
	/** reverse */
	public static final String L_REVERSE_ROTATION;
	/** water */
	public static final String L_WATER;
	/** air */
	public static final String L_AIR;

	/** settings transfer success */
	public static final String L_SETTINGS_TRANSFER_SUCCESS;
	/** settings transfer failed */
	public static final String L_SETTINGS_TRANSFER_FAILED;
	/** settings transfer started */
	public static final String L_SETTINGS_TRANSFER_STARTED;
	/** settings not compatible */
	public static final String L_SETTINGS_NOT_COMPATIBLE;
	/** settings are not compatible with this unit */
	public static final String L_SETTINGS_ARE_NOT_COMPATIBLE_WITH_THIS_UNIT;
	/** settings mismatch */
	public static final String L_SETTINGS_MISMATCH;
	/** settings version loaded in unit */
	public static final String L_SETTINGS_VERSION_LOADED_IN_UNIT;
	/** settings cleaning active */
	public static final String L_SETTINGS_CLEANING_ACTIVE;

	/** version */
	public static final String L_VERSION;
	/** refresh */
	public static final String L_REFRESH;
	/** refreshing control panel */
	public static final String L_REFRESHING_CP;
	/** downloading control panel */
	public static final String L_DOWNLOADING_CP;
	/** download success */
	public static final String L_DOWNLOAD_SUCCESS;
	/** download failed */
	public static final String L_DOWNLOAD_FAILED;
	/** initializing update */
	public static final String L_INITIALIZING_UPDATE;
	/** initialization ready */
	public static final String L_INITIALIZATION_READY;
	/** software update denied */
	public static final String L_SOFTWARE_UPDATE_DENIED;
	/** software update initialization failed */
	public static final String L_SOFTWARE_UPDATE_INITIALIZATION_FAILED;

	static {
		// The base name equals this class's fully qualified name, the same scheme ControlPanelRes
		// uses, so the two classes read separate bundles, and a key defined in one is not visible
		// through the other.
		String MESSAGE_FILE = "beltalio.res.UIResource";
		// Every assignment below reads from this single bundle, so it is fetched once up front and
		// must exist before the first lookup.
		ResourceBundle bundle = getResBundle( MESSAGE_FILE );
		// Each blank static final field must be definitely assigned exactly once in this block, so
		// adding a field without a line here, or assigning one twice, is a compile error; the
		// quoted keys are plain strings, so a typo in one compiles fine and only surfaces when the
		// lookup runs.
		L_RPM_LEVEL             				= getResString( bundle, "L_RPM_LEVEL" );
		L_RPM             						= getResString( bundle, "L_RPM" );
		L_QUICK_START         					= getResString( bundle, "L_QUICK_START" );
		L_POLYMERIZATION_TIME					= getResString( bundle, "L_POLYMERIZATION_TIME" );
		L_BACKREST_ANGLE						= getResString( bundle, "L_BACKREST_ANGLE" );
		L_LEGREST_ANGLE							= getResString( bundle, "L_LEGREST_ANGLE" );
		L_SEAT_HEIGHT							= getResString( bundle, "L_SEAT_HEIGHT" );
		L_HEADREST_LENGTH						= getResString( bundle, "L_HEADREST_LENGTH" );
		L_HEADREST_HEIGHT						= getResString( bundle, "L_HEADREST_HEIGHT" );
		L_HEADREST_ANGLE						= getResString( bundle, "L_HEADREST_ANGLE" );
		L_POWER_LEVEL	             			= getResString( bundle, "L_POWER_LEVEL" );
		L_SPRAY	             					= getResString( bundle, "L_SPRAY" );
		L_DRY_MODE	             				= getResString( bundle, "L_DRY_MODE" );
		L_FIBER_LIGHT	        				= getResString( bundle, "L_FIBER_LIGHT" );
		L_ON			        				= getResString( bundle, "L_ON" );
		L_OFF				        			= getResString( bundle, "L_OFF" );
		L_AUTO_ON         						= getResString( bundle, "L_AUTO_ON" );
		L_AUTO_OFF	            		    	= getResString( bundle, "L_AUTO_OFF" );
		L_NORMAL            					= getResString( bundle, "L_NORMAL" );
		L_SPEED_POWER_LIMIT       				= getResString( bundle, "L_SPEED_POWER_LIMIT" );
		L_RPM_LIMIT       						= getResString( bundle, "L_RPM_LIMIT" );
		L_TORQUE_LIMIT       					= getResString( bundle, "L_TORQUE_LIMIT" );
		L_SPECIAL_DRIVE_MODE       				= getResString( bundle, "L_SPECIAL_DRIVE_MODE" );
		L_SPECIAL_DRIVE_MODE_NONE       		= getResString( bundle, "L_SPECIAL_DRIVE_MODE_NONE" );
		// The three special drive mode entries share the L_SPECIAL_DRIVE_MODE prefix with the
		// heading assigned just above; their bundle entries need exactly these key names, since
		// the lookup matches the full string.
		L_SPECIAL_DRIVE_MODE_AUTO_REVERSE		= getResString( bundle, "L_SPECIAL_DRIVE_MODE_AUTO_REVERSE" );
		L_SPECIAL_DRIVE_MODE_AUTO_FORWARD		= getResString( bundle, "L_SPECIAL_DRIVE_MODE_AUTO_FORWARD" );
		L_STERILE_WATER       					= getResString( bundle, "L_STERILE_WATER" );
		L_CHIP_BLOW             				= getResString( bundle, "L_CHIP_BLOW" );
		L_REVERSE_ROTATION             			= getResString( bundle, "L_REVERSE_ROTATION" );
		L_WATER             					= getResString( bundle, "L_WATER" );
		L_AIR             						= getResString( bundle, "L_AIR" );

		// The blank lines only group the assignments; the lookups run top to bottom in textual
		// order, but none depends on another, so moving a line between groups changes nothing but
		// the order of the lookups.
		L_SETTINGS_TRANSFER_SUCCESS				= getResString( bundle, "L_SETTINGS_TRANSFER_SUCCESS" );
		L_SETTINGS_TRANSFER_FAILED				= getResString( bundle, "L_SETTINGS_TRANSFER_FAILED" );
		L_SETTINGS_TRANSFER_STARTED				= getResString( bundle, "L_SETTINGS_TRANSFER_STARTED" );
		L_SETTINGS_NOT_COMPATIBLE				= getResString( bundle, "L_SETTINGS_NOT_COMPATIBLE" );
		// This line breaks the column alignment only because the name is long; spacing has no
		// effect on the assignment.
		L_SETTINGS_ARE_NOT_COMPATIBLE_WITH_THIS_UNIT = getResString( bundle, "L_SETTINGS_ARE_NOT_COMPATIBLE_WITH_THIS_UNIT" );
		L_SETTINGS_MISMATCH						= getResString( bundle, "L_SETTINGS_MISMATCH" );
		L_SETTINGS_VERSION_LOADED_IN_UNIT		= getResString( bundle, "L_SETTINGS_VERSION_LOADED_IN_UNIT" );
		L_SETTINGS_CLEANING_ACTIVE				= getResString( bundle, "L_SETTINGS_CLEANING_ACTIVE" );

		// Like the groups above, each of these texts is a single lookup, and this block supplies
		// no fallback of its own, so what a missing key yields is decided inside getResString.
		L_VERSION						    	= getResString( bundle, "L_VERSION" );
		L_REFRESH								= getResString( bundle, "L_REFRESH" );
		L_REFRESHING_CP							= getResString( bundle, "L_REFRESHING_CP" );
		L_DOWNLOADING_CP						= getResString( bundle, "L_DOWNLOADING_CP" );
		L_DOWNLOAD_SUCCESS						= getResString( bundle, "L_DOWNLOAD_SUCCESS" );
		L_DOWNLOAD_FAILED						= getResString( bundle, "L_DOWNLOAD_FAILED" );
		L_INITIALIZING_UPDATE					= getResString( bundle, "L_INITIALIZING_UPDATE" );
		L_INITIALIZATION_READY					= getResString( bundle, "L_INITIALIZATION_READY" );
		L_SOFTWARE_UPDATE_DENIED				= getResString( bundle, "L_SOFTWARE_UPDATE_DENIED" );
		// If any lookup here throws, initialization of UIResource fails as a whole, and Java
		// reports every later access to the class as NoClassDefFoundError rather than retrying the
		// block.
		L_SOFTWARE_UPDATE_INITIALIZATION_FAILED = getResString( bundle, "L_SOFTWARE_UPDATE_INITIALIZATION_FAILED" );
	}
}
