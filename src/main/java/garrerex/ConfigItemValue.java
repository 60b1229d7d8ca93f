package garrerex;

/**
 * Holds values for configuration items of the unit.
 */
public class ConfigItemValue
{
	/** Constant for syringe flush interface SYRINGE_INSTALLED - no */
	public static final int SYRINGE_INSTALLED_NO = 0;
	/** Constant for syringe flush interface SYRINGE_INSTALLED - yes */
	public static final int SYRINGE_INSTALLED_YES = 1;
	
	/** Constant for REMOTE_OPERATION_SAFETY_FEATURE - state AAAA */
	public static final int REMOTE_OPERATION_SAFETY_FEATURE_STATE_AAAA = 1;
	/** Constant for REMOTE_OPERATION_SAFETY_FEATURE - state BBBB */
	public static final int REMOTE_OPERATION_SAFETY_FEATURE_STATE_BBBB = 2;

	/** Constant for LOCAL_OPERATION_SAFETY_FEATURE - state AAAA */
	public static final int LOCAL_OPERATION_SAFETY_FEATURE_STATE_AAAA = 1;
	/** Constant for LOCAL_OPERATION_SAFETY_FEATURE - state BBBB */
	public static final int LOCAL_OPERATION_SAFETY_FEATURE_STATE_BBBB = 2;
	
	/** Constant for unit type unknown */
	public static final int UNIT_TYPE_UNKNOWN = -1;
	/** Constant for unit type prostyle */
	public static final int UNIT_TYPE_PROSTYLE = 0;
	/** Constant for unit type classic */
	public static final int UNIT_TYPE_CLASSIC = 0;
	/** Constant for unit type compact E */
	public static final int UNIT_TYPE_COMPACT_E = 1;	
	/** Constant for unit type esko */
	public static final int UNIT_TYPE_ESKO = 1;
	/** Constant for unit type compact I */
	public static final int UNIT_TYPE_COMPACT_I = 2;	
	/** Constant for unit type facelift */
	public static final int UNIT_TYPE_FACELIFT = 2;

	/** Constant for chair type minimal */
	public static final int CHAIR_TYPE_MIN = 0;	
	/** Constant for chair type no chair */
	public static final int CHAIR_TYPE_NO_CHAIR = 0;	
	/** Constant for chair type classic */
	public static final int CHAIR_TYPE_CLASSIC = 1;
	/** Constant for chair type classic (legrest down) */
	public static final int CHAIR_TYPE_CLASSIC_LEGREST_DOWN = 2;
	/** Constant for chair type WES lifter */
	public static final int CHAIR_TYPE_WES_LIFTER = 3;
	/** Constant for chair type Esko */
	public static final int CHAIR_TYPE_ESKO = 4;
	/** Constant for chair type Facelift */
	public static final int CHAIR_TYPE_FACELIFT_CHAIR = 5;
	/** Constant for chair type Facelift Synchro Long */
	public static final int CHAIR_TYPE_FACELIFT_SYNCRO_LONG = 6;
	/** Constant for chair type Facelift Synchro Short */
	public static final int CHAIR_TYPE_FACELIFT_SYNCRO_SHORT = 7;
	/** Constant for chair type Esko Swievel Solid */
	public static final int CHAIR_TYPE_ESKO_SWI_SOLID = 8;
	/** Constant for chair type Esko Swievel NOT SWI */
	public static final int CHAIR_TYPE_ESKO_SWI_NOT_SWI = 9;
	/** Constant for chair type Esko Swievel swieveled */
	public static final int CHAIR_TYPE_ESKO_SWI_SWIEVELED = 10;
	/** Constant for chair type Sovereign chair */
	public static final int CHAIR_TYPE_SOVEREIGN = 11;
	/** Constant for chair type maximum */
	public static final int CHAIR_TYPE_MAX = 11;

	/** Constant for imux */
	public static final int IMUX_TYPE_BIT_OLD	 	   	          	   = 1;
	/**
	 * These IMUX values are powers of two, so they can be combined with bitwise OR and tested with
	 * AND; for example 2 | 8 gives 10, and 10 & 8 is nonzero.
	 */
	public static final int IMUX_TYPE_BIT_NEW 		  	  	  	  	   = 2;
	public static final int IMUX_TYPE_BIT_NEW_WITH_EXT1_PROT  	  	   = 4;
	public static final int IMUX_TYPE_BIT_NEW_WITH_EXT2_PROT  		   = 8;
	/**
	 * A new IMUX bit must be the next free power of two, here 32, so that it does not overlap an
	 * existing bit.
	 */
	public static final int IMUX_TYPE_BIT_NEW_WITH_EXT2_PROT_PCB_HI    = 16;

	/** Constant for the suction holder installed - no */
	public static final int SUCTION_HOLDER_INSTALLED_NO = 0;
	/** Constant for the suction holder installed - yes */
	public static final int SUCTION_HOLDER_INSTALLED_YES = 1;

	/** Constant for headrest type manual */
	public static final int HEADEREST_MANUAL = 1;
	/** Constant for headrest type motorized */
	public static final int HEADEREST_MOTORIZED = 2;

	/** Constant for compact's setting type CUI */
	public static final int KEYPAD_COMPACT_CUI = 1;
	/** Constant for compact's setting type CUU */
	public static final int KEYPAD_COMPACT_CUU = 2;

	/** Constant for control panel type "None" */
	public static final int KEYPAD_TYPE_COMPACT_NONE                = 0;
	/** Constant for control panel type "Doctor with +" */
	public static final int KEYPAD_TYPE_COMPACT_DOCTOR_WITH_PLUS    = 1;
	/** Constant for control panel type "University" */
	public static final int KEYPAD_TYPE_COMPACT_UNIVERSITY          = 2; 
	/** Constant for control panel type "Doctor" */
	public static final int KEYPAD_TYPE_COMPACT_DOCTOR_NO_PLUS      = 3;
	/** Constant for control panel type "Nurse with +" */
	public static final int KEYPAD_TYPE_COMPACT_NURSE_WITH_PLUS     = 4;
	/** Constant for control panel type "Nurse" */
	public static final int KEYPAD_TYPE_COMPACT_NURSE_NO_PLUS       = 5;
	/** Constant for control panel type "Simulation Bench" */
	public static final int KEYPAD_TYPE_COMPACT_SIMULATION_BENCH    = 6; 
	/** Constant for control panel type "Simulation Standing" */
	public static final int KEYPAD_TYPE_COMPACT_SIMULATION_STANDING = 7; 
	/** Constant for control panel type "Compact CP2" */
	public static final int KEYPAD_TYPE_COMPACT_CP2                 = 8;
	/** Constant for control panel type "Compact CP3" */
	public static final int KEYPAD_TYPE_COMPACT_CP3                 = 9;

	/** Constant for control panel type "Unknown" */
	public static final int KEYPAD_TYPE_SOVEREIGN_UNKNOWN          = 100;
	/** Constant for control panel type "GUI2" */
	public static final int KEYPAD_TYPE_SOVEREIGN_GUI2             = 101;

	/** Constant for control panel type "ProMax GUI" */
	public static final int KEYPAD_TYPE_PROMAX_GUI	 			   = 200;

	/**
	 * Maps a control panel code to the name of its constant. Codes from 0 to 9 are compact panels,
	 * 100 and 101 are sovereign panels and 200 is the ProMax panel. Any other value yields
	 * "Unknown type: " followed by the number, so the method never returns null and never throws.
	 */
	public static String getControlPanelTypeAsString(int controlPanelType)
	{
		// The tests run in order and the first match wins. Only keypad type constants are
		// compared, and their values are all distinct, so the order does not change the result.
		// The unit and chair constants reuse values such as 0, 1 and 2 for different names; a
		// reverse lookup by value alone cannot tell those names apart.
		if (controlPanelType == KEYPAD_TYPE_COMPACT_NONE)
			return "KEYPAD_TYPE_COMPACT_NONE";
		else if (controlPanelType == KEYPAD_TYPE_COMPACT_DOCTOR_WITH_PLUS)
	    	return "KEYPAD_TYPE_COMPACT_DOCTOR_WITH_PLUS";
		else if (controlPanelType == KEYPAD_TYPE_COMPACT_UNIVERSITY)
	    	return "KEYPAD_TYPE_COMPACT_UNIVERSITY";
	    else if (controlPanelType == KEYPAD_TYPE_COMPACT_DOCTOR_NO_PLUS)
	    	return "KEYPAD_TYPE_COMPACT_DOCTOR_NO_PLUS";
		else if (controlPanelType == KEYPAD_TYPE_COMPACT_NURSE_WITH_PLUS)
	    	return "KEYPAD_TYPE_COMPACT_NURSE_WITH_PLUS";
		else if (controlPanelType == KEYPAD_TYPE_COMPACT_NURSE_NO_PLUS)
	    	return "KEYPAD_TYPE_COMPACT_NURSE_NO_PLUS";
		else if (controlPanelType == KEYPAD_TYPE_COMPACT_SIMULATION_BENCH)
	    	return "KEYPAD_TYPE_COMPACT_SIMULATION_BENCH";
		else if (controlPanelType == KEYPAD_TYPE_COMPACT_SIMULATION_STANDING)
	    	return "KEYPAD_TYPE_COMPACT_SIMULATION_STANDING";		
		else if (controlPanelType == KEYPAD_TYPE_COMPACT_CP2)
	    	return "KEYPAD_TYPE_COMPACT_CP2";
		else if (controlPanelType == KEYPAD_TYPE_COMPACT_CP3)
	    	return "KEYPAD_TYPE_COMPACT_CP3";
		else if (controlPanelType == KEYPAD_TYPE_SOVEREIGN_UNKNOWN)
	    	return "KEYPAD_TYPE_SOVEREIGN_UNKNOWN";
		else if (controlPanelType == KEYPAD_TYPE_SOVEREIGN_GUI2)
	    	return "KEYPAD_TYPE_SOVEREIGN_GUI2";
		else if (controlPanelType == KEYPAD_TYPE_PROMAX_GUI)
	    	return "KEYPAD_TYPE_PROMAX_GUI";
		else
	    	return "Unknown type: " + controlPanelType;
	}

}
