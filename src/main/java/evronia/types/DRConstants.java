package evronia.types;

//
// interface that contains DENTAL RECORD constants
//
public interface DRConstants 
{
	public static final int DR_TREATMENTPLAN_STATE_NEW = 0;
	public static final int DR_TREATMENTPLAN_STATE_OPEN = 1;
	public static final int DR_TREATMENTPLAN_STATE_REJECTED = -1;
	/**
	 * Has the same value as DR_TREATMENTPLAN_STATE_OPEN, so the two states cannot be told apart by
	 * value.
	 */
	public static final int DR_TREATMENTPLANSTATE_ACCEPTED = 1;
	// minimum value for attribute type of a site identifier
	public static final int ATTR_TOOTHSITE_FIRST = 100;
	// maximum value for attribute type of a site identifier
	public static final int ATTR_TOOTHSITE_LAST = 132;
	// start value for attribute type of a menu path item
	public static final int ATTR_MENUPATH_START = 200;
	// maximum value attribute type of a menu path item
	public static final int ATTR_MENUPATH_LAST = 210;	
	// minimum value for attribute type of a treatment plan attribute
	public static final int ATTR_ATTRIB_FIRST = 250;
	// maximum value for attribute type of a treatment plan attribute
	public static final int ATTR_ATTRIB_LAST = 299;
	// minimum value for attribute type of ADDITIONAL attribute
	public static final int ATTR_PLAN_ATTRIB_FIRST = 300;
	// maximum value for attribute type of ADDITIONAL attribute
	public static final int ATTR_PLAN_ATTRIB_LAST = 399;
	/**
	 * Lies just above the ADDITIONAL range 300 to 399 and outside it.
	 */
	public static final int ATTR_PLAN_ATTRIB_TYPE = 400;
	public static final int ATTR_PLAN_REF = 401;
    // Note
	public static final int ATTR_ACCESS_REASON_CODE = 1;
	public static final int ATTR_MATERIAL = 2;
	public static final int ATTR_LOCI = 3;
	public static final int ATTR_INPUT_TYPE = 4;
	public static final int ATTR_INPUT_DOUBLE_VALUE = 5;
	public static final int ATTR_INPUT_STRING_VALUE = 6;
	public static final int ATTR_INPUT_INT_VALUE = 7;
	public static final int ATTR_IMAGE_ID = 8;
	public static final int ATTR_IMAGE_PLAN_ID = 9;
	public static final int ATTR_IMAGE_DATETIME = 10;
	public static final int ATTR_MATERIAL_LOT = 11;
	public static final int ATTR_NOTE_TYPE= 12;
	public static final int ATTR_IMAGE_DIAGNOSTIC = 13;
	public static final int ATTR_ALERT = 14;
	public static final int ATTR_ILINK = 15;
	public static final int ATTR_ELINK = 16;
	public static final int ATTR_EVALUATION = 17;
	public static final int ATTR_NO_LONGER_APPLIES_REF = 18;
	public static final int ATTR_STUDY_ID = 19;
	public static final int ATTR_STUDY_REF = 20;
	public static final int ATTR_INPUT_STRING_VALUE_ADDITIONAL = 21;
	public static final int ATTR_VIEW_3D_ID=22;
	// Perio
	public static final int ATTR_PERIO_MOBILITY = 1000;
	public static final int ATTR_PERIO_SUBGINGEVAL = 1001;
	public static final int ATTR_PERIO_SUPRAGINGEVAL = 1002;
	public static final int ATTR_PERIO_ATTACHED_GINGIVA = 1003;

	/**
	 * MAX_PERIO_KIND and MAX_PERIO_LOCATION together size the measurement range below.
	 */
	public static final int MAX_PERIO_KIND = 8;
	public static final int MAX_PERIO_LOCATION = 64;
	
	public static final int ATTR_PERIO_MEASUREMENT_FIRST = 2000;
	/**
	 * This evaluates to 2000 + 8*64 = 2512. Changing either MAX value shifts this bound.
	 */
	public static final int ATTR_PERIO_MEASUREMENT_LAST = ATTR_PERIO_MEASUREMENT_FIRST + MAX_PERIO_KIND*MAX_PERIO_LOCATION;    	
}
