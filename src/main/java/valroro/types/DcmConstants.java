/*
 * Collects DICOM-related constants and a few lookup helpers. It holds value lengths, modality
 * codes, SOP class name lists per image kind with a name-to-UID map, film sizes, a dental tooth
 * code table, private tag numbers, status codes and reason code lists. Each lookup method scans
 * one array for a match and returns the entry at the same position in a companion array, so paired
 * arrays must keep equal length and order. All state is static, and several public fields are not
 * final, so a reassignment by any caller is seen process-wide.
 */
package valroro.types;

import java.util.HashMap;

public class DcmConstants {

	/**
	 * Maximum value lengths, keyed by DICOM value representation abbreviation, for callers that
	 * trim or check strings before writing them.
	 */
	public final static int LEN_CS = 16;
	public final static int LEN_DA = 8;
	public final static int LEN_LO = 64;
	public final static int LEN_SH = 16;
	public final static int LEN_ST = 1024;
	public final static int LEN_TM = 16;
	public final static int LEN_IS = 12;
	public final static int LEN_UI = 64;
	public final static int LEN_AE = 16;
	public final static int LEN_PN = 64;
	
	/**
	 * Modality code strings; PHOTO_MODALITIES below also uses a literal "VL" that has no constant
	 * here.
	 */
	public final static String MODALITY_INTRA = "IO";
	public final static String MODALITY_PAN = "PX";
	public final static String MODALITY_DIGIX = "DX";
	public final static String MODALITY_OTHER = "OT";
	public final static String MODALITY_CT = "CT";
	public final static String MODALITY_CR = "CR";
	public final static String MODALITY_SC = "SC";
	public final static String MODALITY_MAMMO = "MG";
	public final static String MODALITY_CAM = "XC";
	
	/**
	 * These lists hold SOP class names, not UIDs; every name in the six lists is a key of
	 * SOP_CLASS_MAP, so resolve a UID through that map.
	 */
	public final static String [] PAN_SOP_CLASSES = {
		"DigitalXRayImageStorageForPresentation",
		"DigitalXRayImageStorageForProcessing",
		"SecondaryCaptureImageStorage"
	};

	public final static String [] CEPH_SOP_CLASSES = {
		"DigitalXRayImageStorageForPresentation",
		"DigitalXRayImageStorageForProcessing",
		"SecondaryCaptureImageStorage"
	};

	public final static String [] INTRA_SOP_CLASSES = {
		"DigitalIntraoralXRayImageStorageForPresentation",
		"DigitalIntraoralXRayImageStorageForProcessing",
		"DigitalXRayImageStorageForPresentation",
		"DigitalXRayImageStorageForProcessing",
		"SecondaryCaptureImageStorage"
	};

	public final static String [] PHOTO_SOP_CLASSES = {
		"SecondaryCaptureImageStorage",
		"VisibleLightPhotographicImageStorage"
	};

	public final static String [] CBVT_SOP_CLASSES = {
		"CTImageStorage",
		"EnhancedCTImageStorage"
	};

	public final static String[] SNAPSHOT_SOP_CLASSES =
	{
		"CTImageStorage",
		"SecondaryCaptureImageStorage"
	};

	/**
	 * Numbered 0 to 5 in the same order as the six SOP class lists above (pan, ceph, intra, photo,
	 * cbvt, snapshot); nothing in this class ties a number to an array, so that order is the only
	 * link.
	 */
	public final static int FORCED_SOP_CLASS_PAN_INDEX 		= 0; 
	public final static int FORCED_SOP_CLASS_CEPH_INDEX 	= 1; 
	public final static int FORCED_SOP_CLASS_INTRA_INDEX 	= 2; 
	public final static int FORCED_SOP_CLASS_PHOTO_INDEX 	= 3; 
	public final static int FORCED_SOP_CLASS_CBVT_INDEX 	= 4; 
	public final static int FORCED_SOP_CLASS_SNAPSHOT_INDEX = 5;

	/**
	 * Only the reference is final; the HashMap itself is public and mutable, so any caller can add
	 * or replace entries after the static block runs.
	 */
	public final static HashMap<String, String> SOP_CLASS_MAP = new HashMap<String, String>();
	
	// SOP class names mapped to their UIDs
	static {
		SOP_CLASS_MAP.put("DigitalXRayImageStorageForPresentation", "1.2.840.10008.5.1.4.1.1.1.1");
		SOP_CLASS_MAP.put("DigitalXRayImageStorageForProcessing", "1.2.840.10008.5.1.4.1.1.1.1.1");
		SOP_CLASS_MAP.put("DigitalIntraoralXRayImageStorageForPresentation", "1.2.840.10008.5.1.4.1.1.1.3");
		SOP_CLASS_MAP.put("DigitalIntraoralXRayImageStorageForProcessing", "1.2.840.10008.5.1.4.1.1.1.3.1");
		SOP_CLASS_MAP.put("SecondaryCaptureImageStorage", "1.2.840.10008.5.1.4.1.1.7");
		SOP_CLASS_MAP.put("VisibleLightPhotographicImageStorage", "1.2.840.10008.5.1.4.1.1.77.1.4");
		SOP_CLASS_MAP.put("CTImageStorage", "1.2.840.10008.5.1.4.1.1.2");
		SOP_CLASS_MAP.put("EnhancedCTImageStorage", "1.2.840.10008.5.1.4.1.1.2.1");
	}
	
	/**
	 * Allowed modality codes per image kind, in the same kind order as the SOP class lists; SC
	 * appears in every list.
	 */
	public final static String[] PAN_MODALITIES =  { MODALITY_PAN, MODALITY_DIGIX, MODALITY_CR, MODALITY_SC };
	public final static String[] CEPH_MODALITIES =  { MODALITY_DIGIX, MODALITY_CR, MODALITY_SC };
	public final static String[] INTRA_MODALITIES = { MODALITY_INTRA, MODALITY_CR, MODALITY_DIGIX, MODALITY_SC };
	public final static String[] PHOTO_MODALITIES =  { MODALITY_CAM, "VL", MODALITY_SC };
	public final static String[] CBVT_MODALITIES =  { MODALITY_CT, MODALITY_SC };
	public final static String[] SNAPSHOT_MODALITIES =  { MODALITY_DIGIX, MODALITY_CT, MODALITY_CR, MODALITY_SC };
	
	/**
	 * Same 0 to 5 numbering as the forced SOP class indices, matching the order of the modality
	 * lists above.
	 */
	public final static int FORCED_MODALITY_PAN_INDEX 		= 0;
	public final static int FORCED_MODALITY_CEPH_INDEX 		= 1;
	public final static int FORCED_MODALITY_INTRA_INDEX 	= 2;
	public final static int FORCED_MODALITY_PHOTO_INDEX 	= 3;
	public final static int FORCED_MODALITY_CBVT_INDEX 		= 4;
	public final static int FORCED_MODALITY_SNAPSHOT_INDEX 	= 5;
	

	public final static String MANUFACTURER_MECA = "ExampleVendor";
	public final static String MANUFACTURER_MODEL = "ProMax";
	
	/**
	 * Joins person name components, e.g. family and given parts become "Family^Given".
	 */
	public final static String PNAME_SEPARATOR = "^";
	
	public final static String BODY_PART_PAN = "SKULL";
	public final static String BODY_PART_INTRA = "JAW";
	public final static String BODY_PART_CEPH = "HEAD";
	
	public final static String DET_SCINTILLATOR = "SCINTILLATOR";
	
	public final static String INTENSITY_RELATION_LIN = "LIN";
	public final static String INTENSITY_RELATION_LOG = "LOG";
	/**
	 * Stored as a short, unlike the string-valued neighbours, with value -1.
	 */
	public final static short INTENSITY_REL_SIGN = -1;
	
	/**
	 * Rescale values are strings. Output is slope times stored value plus intercept, so with slope
	 * "1" and the Hounsfield intercept "-1000", a stored 1000 gives 0 HU.
	 */
	public final static String RESCALE_INTERCEPT = "0";
	public final static String RESCALE_INTERCEPT_HOUNSFIELD = "-1000";
	public final static String RESCALE_SLOPE = "1";
	public final static String RESCALE_TYPE_UNSPECIFIED = "US";
	public final static String RESCALE_TYPE_HOUNSFIELD = "HU";
	
	public final static String ORIENTATION_PORTRAIT = "PORTRAIT";
	public final static String ORIENTATION_LANDSCAPE = "LANDSCAPE";
	
	/**
	 * Parallel with FILM_WIDTHS_CM and FILM_HEIGHTS_CM by index; "Default" at index 0 has width
	 * and height 0.
	 */
	public final static String[] FILM_SIZES = { 
		"Default",	"8INX10IN",	"10INX14IN",
		"14INX14IN", "24CMX24CM",
		"10INX12IN", "11INX14IN",
		"14INX17IN", "24CMX30CM"
	};
	
	/**
	 * Inch sizes are converted at 2.54 cm per inch, e.g. "8INX10IN" at index 1 gives 20.32 wide
	 * and 25.4 high.
	 */
	private final static double[] FILM_WIDTHS_CM =  { 
		0, 20.32, 25.4, 
		35.56, 24, 
		25.4, 27.94, 
		35.56, 24
	};
	
	private final static double[] FILM_HEIGHTS_CM =  {
		0, 25.4, 35.56, 
		35.56, 24, 
		30.48, 35.56, 
		43.18, 30 
	};


	/**
	 * Private so the class is only used through its static members.
	 */
	private DcmConstants() {}
	
	/**
	 * Each tooth index 0 to 31 appears exactly once and each code value is distinct, so
	 * toothIndexByCode and toothCodeByIndex invert each other. Indices run 0 to 7 from maxillary
	 * right third molar to right central incisor, 8 to 15 across the maxillary left, 16 to 23 from
	 * mandibular left third molar to central incisor, and 24 to 31 from mandibular right central
	 * incisor to third molar.
	 */
	public final static DentitionCode[] DENTITTION_CODES =
	{
		new DentitionCode("T-54280", "Maxillary right central incisor tooth", 7),
		new DentitionCode("T-54270", "Maxillary right lateral incisor tooth", 6),
		new DentitionCode("T-54260", "Maxillary right canine tooth", 5),
		new DentitionCode("T-54250", "Maxillary right first premolar tooth", 4),
		new DentitionCode("T-54240", "Maxillary right second premolar tooth", 3),
		new DentitionCode("T-54230", "Maxillary right first molar tooth", 2),
		new DentitionCode("T-54220", "Maxillary right second molar tooth", 1),
		new DentitionCode("T-54210", "Maxillary right third molar tooth", 0),

		new DentitionCode("T-54290", "Maxillary left central incisor tooth", 8),
		new DentitionCode("T-54300", "Maxillary left lateral incisor tooth", 9),
		new DentitionCode("T-54310", "Maxillary left canine tooth", 10),
		new DentitionCode("T-54320", "Maxillary left first premolar tooth", 11),
		new DentitionCode("T-54330", "Maxillary left second premolar tooth", 12),
		new DentitionCode("T-54340", "Maxillary left first molar tooth", 13),
		new DentitionCode("T-54350", "Maxillary left second molar tooth", 14),
		new DentitionCode("T-54360", "Maxillary left third molar tooth", 15),
		new DentitionCode("T-54440", "Mandibular left central incisor tooth", 23),
		new DentitionCode("T-54430", "Mandibular left lateral tooth", 22),
		new DentitionCode("T-54420", "Mandibular left canine tooth", 21),
		new DentitionCode("T-54410", "Mandibular left first premolar tooth", 20),
		new DentitionCode("T-54400", "Mandibular left second premolar tooth", 19),
		new DentitionCode("T-54390", "Mandibular left first molar tooth", 18),
		new DentitionCode("T-54380", "Mandibular left second molar tooth", 17),
		new DentitionCode("T-54370", "Mandibular left third molar tooth", 16),
		new DentitionCode("T-54450", "Mandibular right central incisor tooth", 24),
		new DentitionCode("T-54460", "Mandibular right lateral incisor tooth", 25),
		new DentitionCode("T-54470", "Mandibular right canine tooth", 26),
		new DentitionCode("T-54480", "Mandibular right first premolar tooth", 27),
		new DentitionCode("T-54490", "Mandibular right second premolar tooth", 28),
		new DentitionCode("T-54500", "Mandibular right first molar tooth", 29),
		new DentitionCode("T-54510", "Mandibular right second molar tooth", 30),
		new DentitionCode("T-54520", "Mandibular right third molar tooth", 31)
	};


	/**
	 * Returns the shared array itself, so a caller that writes into it changes the sizes seen
	 * everywhere and breaks the pairing with the width and height tables.
	 */
	public static String[] getFilmSizes() { return FILM_SIZES; }
	
	
	/**
	 * Linear scan of FILM_SIZES; e.g. "14INX17IN" matches index 7 and returns 35.56. An unknown ID
	 * returns 0.0, the same as "Default", and a null sizeID throws NullPointerException.
	 */
	public static double getFilmWidthCm(String sizeID) {
		
		for (int n=0; n<FILM_SIZES.length; n++)
			if (sizeID.equals(FILM_SIZES[n]))
				return FILM_WIDTHS_CM[n];
		
		return 0.0;
	}
	

	/**
	 * Same scan as getFilmWidthCm but reads the height table; "14INX17IN" returns 43.18, unknown
	 * returns 0.0.
	 */
	public static double getFilmHeightCm(String sizeID) {
		
		for (int n=0; n<FILM_SIZES.length; n++)
			if (sizeID.equals(FILM_SIZES[n]))
				return FILM_HEIGHTS_CM[n];
		
		return 0.0;
	}
	
	
	/**
	 * Scans the dentition table by code value, e.g. "T-54230" returns 2. An unknown or null code
	 * returns -1, since equals on a null argument is false.
	 */
	public static int toothIndexByCode(String code) {
		
		for (int n=0; n<DENTITTION_CODES.length; n++)
			if (DENTITTION_CODES[n].m_CodeValue.equals(code))
				return DENTITTION_CODES[n].m_ToothIndex;
		
		return -1;
	}
	

	/**
	 * Reverse of toothIndexByCode, e.g. 16 returns "T-54370"; any index outside 0 to 31 returns
	 * null.
	 */
	public static String toothCodeByIndex(int index) {
		
		for (int n=0; n<DENTITTION_CODES.length; n++)
			if (DENTITTION_CODES[n].m_ToothIndex == index)
				return DENTITTION_CODES[n].m_CodeValue;
		
		return null;
	}

	
	// VGR private tags
	public static int VGR_PRIVATE_GROUP = 9;
	/**
	 * These private tag numbers are not final, so they can be reassigned at run time and the new
	 * value is shared by every user.
	 */
	public static int VGR_PRIVATE_HSA_IDS_BLOCK = 16;
	public static int VGR_PRIVATE_PROVIDERID_TAG = 4112;
	public static int VGR_PRIVATE_SCANNERID_TAG = 4128;
	public static int VGR_PRIVATE_CLINICID_TAG = 4144;
	
	// RxDx
	public static int RX_PRIVATE_IMAGE_GROUP = 33;
	/**
	 * Like the tag numbers above, these are mutable public statics.
	 */
	public static int RX_PRIVATE_STUDY_TEMPLATE_BLOCK = 16;
	public static int RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER = 4112;
	public static int RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION = 4128;
	public static int RX_PRIVATE_SMARTPAN_BLOCK = 17;
	public static int RX_PRIVATE_SMARTPAN_INSTANCE_UID = 4368;
	public static int RX_PRIVATE_SMARTPAN_LAYER = 4384;
	public static int RX_PRIVATE_SMARTPAN_SLICE = 4400;
	public static int RX_PRIVATE_RESLICER_BLOCK = 18;
	public static int RX_PRIVATE_RESLICER_INSTANCE_UID = 4624;
	public static int RX_PRIVATE_RESLICER_SLICE = 4640;

	/* Anonymous Naming Scheme for
	 * -missing patient-relevant values (patient name, patient id)
	 */
	public static String DCM_ANONYMOUS_PATIENT_NAME_PREFIX = "NA_";
	
	/**
	 * Not final, like the name prefix above, so both prefixes can be changed at run time.
	 */
	public static String DCM_ANONYMOUS_PATIENT_ID_PREFIX = "NA_ID_"; 
	
	/**
	 * SOP class UIDs for the print, worklist, procedure step and storage commitment services named
	 * by each field.
	 */
	public final static String UID_SOP_Basic_Grayscale_Print_Management = "1.2.840.10008.5.1.1.9";
	
	public final static String UID_SOP_Basic_Film_Session = "1.2.840.10008.5.1.1.1";
	public final static String UID_SOP_Basic_Film_Box = "1.2.840.10008.5.1.1.2";
	public final static String UID_SOP_Basic_Grayscale_Image_Box = "1.2.840.10008.5.1.1.4";
	public final static String UID_SOP_Printer = "1.2.840.10008.5.1.1.16";
	public final static String UID_SOP_PrintJob = "1.2.840.10008.5.1.1.14";
	
	public final static String UID_SOP_ModalityWorklistFind = "1.2.840.10008.5.1.4.31";
	
	/**
	 * Modality Performed Procedure Step SOP class
	 */
	public final static String UID_SOP_MPPS = "1.2.840.10008.3.1.2.3.3";
	
	public final static String UID_SOP_Storage_Commitment_Push_C = "1.2.840.10008.1.20.1";
	public final static String UID_SOP_Storage_Commitment_Pull_C = "1.2.840.10008.1.20.2";
	public final static String UID_SOP_Storage_Commitment_Push_I = "1.2.840.10008.1.20.1.1";
	public final static String UID_SOP_Storage_Commitment_Pull_I = "1.2.840.10008.1.20.2.1";
	
	/**
	 * Codes for Body Part
	 */
	public final static String CVALUE_MAX_AND_MAND = "T-D1217";
	/**
	 * Each CVALUE_ code pairs with the CM_ meaning of the same suffix, e.g. CVALUE_MAXILLA with
	 * CM_MAXILLA.
	 */
	public final static String CVALUE_MAXILLA = "T-11170";
	public final static String CVALUE_MANDIBLE = "T-11180";
	
	public final static String CM_MAX_AND_MAND = "Maxilla and mandible";
	public final static String CM_MAXILLA = "Maxilla";
	public final static String CM_MANDIBLE = "Mandible";
	

	public final static String CVALUE_HEAD = "T-D1100";
	public final static String CM_HEAD = "Head";

	public final static String CVALUE_SKULL = "T-11100";
	public final static String CM_SKULL = "Skull";
	
	public final static String CSD_SNM3 = "SNM3";
	public final static String CSD_DCM = "DCM";
	/**
	 * Coding scheme designators; CSD_DICOM holds the value "SRT".
	 */
	public final static String CSD_DICOM = "SRT";

	/**
	 * Data set presence values as ints; only the low byte differs between present and null.
	 */
	static public final int DIMSE_DATASET_PRESENT 	= 0x0001;
	static public final int DIMSE_DATASET_NULL 		= 0x0101;
	
	/**
	 * C-FIND response statuses; success shares the value 0x0000 with STATUS_SUCCESS below.
	 */
	static public final int C_FIND_SUCCESS 							= 0x0000;
	static public final int C_FIND_PENDING 							= 0xff00;
	static public final int C_FIND_PENDING_NO_OPTIONAL_KEY_SUPPORT	= 0xff01;
	static public final int C_FIND_FAILURE_REFUSED_NO_RESOURCES 	= 0xa700;
	static public final int C_FIND_FAILURE_INVALID_DATASET			= 0xa900;
	static public final int C_FIND_FAILURE_UNABLE_TO_PROCESS		= 0xc001;

	static public final int STATUS_SUCCESS							= 0x0000;
	static public final int STATUS_ATTRIBUTE_LIST_ERROR				= 0x0107;
	static public final int STATUS_ATTRIBUTE_VALUE_OUT_OF_RANGE		= 0x0116;
	
	/**
	 * Small enumerated values 1 and 2, separate from the hex DIMSE status codes around them.
	 */
	static public final int STORAGE_CMT_STATUS_SUCCESS = 1; 
	static public final int STORAGE_CMT_STATUS_FAILED = 2;
	
	/**
	 * Failure reason codes as ints in hex.
	 */
	static public final int FR_PROCESSING_FAILURE 						= 0x0110;
	static public final int FR_NO_SUCH_OBJECT_INSTANCE 					= 0x0112;
	static public final int FR_RESOURCE_LIMITATION 						= 0x0213;
	static public final int FR_REFERENCED_SOP_CLASS_NOT_SUPPORTED		= 0x0122;
	static public final int FR_CLASS_INSTANCE_CONFLICT					= 0x0119;
	static public final int FR_DUPLICATE_TRANSACTION_UID				= 0x0131;
	
	/**
	 * Mutable defaults for retries and deletion delay; no unit is stated in this class.
	 */
	public static int DEFAULT_STORAGE_CMT_RETRY_LIMIT = 5;
	public static int DEFAULT_STORAGE_CMT_DELETION_DELAY = 14;
	/**
	 * The first entry "Any" is not a modality code; the rest are the same code strings as the
	 * MODALITY_ constants.
	 */
	public final static String[] QUERY_MODALITIES = { "Any", "PX", "IO", "DX", "CT", "XC", "CR" };
	public final static String MPPS_STATUS_IN_PROGRESS = "IN PROGRESS";
	public final static String MPPS_STATUS_DISCONTINUED = "DISCONTINUED";
	public final static String MPPS_STATUS_COMPLETED = "COMPLETED";
	
	/**
	 * Mutable retry defaults for procedure step messages, with no unit stated here.
	 */
	public static int DEFAULT_MPPS_RETRY_LIMIT = 1;
	public static int DEFAULT_MPPS_RETRY_DELAY = 5;
	
	/**
	 * Reasons for discontinuation
	 */
	
	public static final String[] PROCEDURE_DISCONTINUATION_CODES = {
		 "110500",
		 "110501",
		 "110502",
		 "110503",
		 "110504",
		 "110505",
		 "110506",
		 "110507",
		 "110508",
		 "110509",
		 "110510",
		 "110511",
		 "110512",
		 "110513",
		 "110514",
		 "110515",
		 "110516",
		 "110521",
		 "110522",
		 "110523",
		 "110524"
	};
	
	/**
	 * Parallel with PROCEDURE_DISCONTINUATION_CODES: both hold 21 entries, and the meaning at
	 * index n belongs to the code at index n, e.g. "110501" at index 1 maps to "Equipment
	 * failure".
	 */
	public static final String[] PROCEDURE_DISCONTINUATION_MEANINGS = {
		 "Doctor cancelled procedure",
		 "Equipment failure",
		 "Incorrect procedure ordered",
		 "Patient allergic to media/contrast",
		 "Patient died",
		 "Patient refused to continue procedure",
		 "Patient taken for treatment or surgery",
		 "Patient did not arrive",
		 "Patient pregnant",
		 "Change of procedure for correct charging",
		 "Duplicate order",
		 "Nursing unit cancel",
		 "Incorrect side ordered",
		 "Discontinued for unspecified reason",
		 "Incorrect worklist entry selected",
		 "Patient condition prevented continuing",
		 "Equipment change",
		 "Objects incorrectly formatted",
		 "Object Types not supported",
		 "Object Set incomplete",
		 "Media Failure"
	};
	
	
	/**
	 * Reasons for rejection 
	 */
	public static final String[] IMAGE_REJECTED_CODES = {
		"000000",
		"111207",
		"111209",
		"111210",
		"111220"
	};
	
	/**
	 * Parallel with IMAGE_REJECTED_CODES, 5 entries each, paired by index.
	 */
	public static final String[] IMAGE_REJECTED_MEANINGS = {
		"Test exposure",
		"Image artifact(s)",
		"Positioning",
		"Motion blur",
		"Other failure"
	};

	/**
	 * Finds the code's position and returns the meaning at that index, or null if no code matches;
	 * a null code throws NullPointerException.
	 */
	static public String getProcedureDiscontinuationMeaning(String code) {
		
		for(int n=0; n<PROCEDURE_DISCONTINUATION_CODES.length; n++)
			if (code.equals(PROCEDURE_DISCONTINUATION_CODES[n]))
				return PROCEDURE_DISCONTINUATION_MEANINGS[n];
		
		return null;
	}
}
