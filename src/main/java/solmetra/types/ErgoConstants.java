/*
 * Maps the program's integer codes for dental unit parts, chair axes, instruments and mill work
 * categories to display labels and to the text of their constant names, and back again.
 * getAllUnitCategories builds a code-to-label table and takes its instrument labels from
 * getInstrumentName. getCategoryIdentifier and getCategoryString convert between a code and its
 * constant name, and both throw on anything they do not know. The table and the two converters
 * cover the same 33 codes: the unit and spray categories plus every instrument code. Nothing is
 * stored between calls; each method works only from the constants.
 */
package solmetra.types;

import java.util.Hashtable;

public class ErgoConstants
{
	// Event Types
	public static final int TYPE_MILEAGE = 1;
	public static final int TYPE_RESET= 2;

	// Unit Categories
	public static final int ERGO_DENTAL_UNIT = 100;
	public static final int ERGO_CHAIR = 101;
	public static final int ERGO_CHAIR_SEAT_HEIGHT = 200;
	public static final int ERGO_CHAIR_BACKREST_ANGLE = 201;
	public static final int ERGO_CHAIR_HEADREST_POSITION = 202;
	public static final int ERGO_CHAIR_LEGREST_ANGLE = 203;
	public static final int ERGO_OPLIGHT = 300;
	public static final int ERGO_SUCTION = 301;
	public static final int ERGO_SYRINGE = 400;

	/**
	 * These five codes, 401 to 405, have no entry in the label table or in either name converter,
	 * so getCategoryString(401) throws.
	 */
	public static final int ERGO_MICROMOTOR = 401;
	public static final int ERGO_TURBINE = 402;
	public static final int ERGO_SCALER = 403;
	public static final int ERGO_LCURING_LIGHT = 404;
	public static final int ERGO_POLISHER = 405;

	public static final int ERGO_SPRAY_WATER = 500;
	public static final int ERGO_SPRAY_AIR = 501;

	// MILL User Categories
	public static final int ERGO_MILL_SUM_CROWN = 701;
	public static final int ERGO_MILL_SUM_INLAY = 702;
	public static final int ERGO_MILL_SUM_ONLAY = 703;
	public static final int ERGO_MILL_SUM_VENEER = 704;
	public static final int ERGO_MILL_SUM_PONTIC = 705;


	// Instrument codes
	public static final int ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3 = 1;	//Bien-Air MC3 Micromotor
	public static final int ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_300 = 2;	//Bien-Air 300 Micromotor
	public static final int ERGO_INSTR_CODE_MICROMOTOR_SIEMENS = 3;			//Siemens Micromotor
	public static final int ERGO_INSTR_CODE_MICROMOTOR_KAVO_190 = 4;		//KaVo Micromotor


	/**
	 * Brushless motors start at 21; 1 to 18 are spread over the other instrument groups, and 19
	 * and 20 are not used by any constant here.
	 */
	public static final int ERGO_INSTR_CODE_WH_BRUSHLESS_MICROMOTOR =	21;			//W&H Brushless Micromotor
	public static final int ERGO_INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR =	22;			//W&H LED Micromotor
	public static final int ERGO_INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR = 23;		//B&A MX Brushless Micromotor
	public static final int ERGO_INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR = 24;		//Minetto Brushless Micromotor

	public static final int ERGO_INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25 = 8;		//W&H LT25 Turbine

	public static final int ERGO_INSTR_CODE_LCURING_STARLIGHT = 5;				//Starlight Polymerization Light
	public static final int ERGO_INSTR_CODE_LCURING_LYSTA = 10;					//Lysta Polymerization Light
	public static final int ERGO_INSTR_CODE_LCURING_MINILED = 13;				//Satelec Polymerization Light
	public static final int ERGO_INSTR_CODE_LCURING_DEMETRON = 14;				//Demetron Polymerization Light
	public static final int ERGO_INSTR_CODE_LCURING_DEMETRON_LED = 17;			//Lumion Polymerization Light

	public static final int ERGO_INSTR_CODE_TURBINE_GENERIC_KAVO_640 = 	6;		//Generic KaVo 640 Turbine
	public static final int ERGO_INSTR_CODE_TURBINE_MIDWEST_TRADITION = 7;		//Midwest Tradition Turbine
	public static final int ERGO_INSTR_CODE_TURBINE_STAR_430SWL = 9;			//Turbine Star
	public static final int ERGO_INSTR_CODE_TURBINE_S_TURBINE = 11;				//Turbine S

	public static final int ERGO_INSTR_CODE_SCALER_SATELEC = 15;				//Satelec Scaler
	public static final int ERGO_INSTR_CODE_SCALER_EMS =  16;					//EMS Scaler
	public static final int ERGO_INSTR_CODE_SCALER_AMDENT = 18;					//LM Scaler

	public static final int ERGO_INSTR_CODE_AMDENT_BIPOLISHER = 12;				//LM Air Polisher

	/**
	 * The constructor is private and every member is static, so the class is never instantiated.
	 */
	private ErgoConstants() {}


	/**
	 * Returns a new Hashtable on each call, so a caller may change it without affecting later
	 * calls; for example, key 702 maps to "Inlay". Hashtable iteration does not follow insertion
	 * order, so a caller that needs a fixed display order must sort the entries itself.
	 */
	public static Hashtable<Integer, String> getAllMillCategories()  {
		Hashtable<Integer, String> retTable = new Hashtable<Integer, String>();

		// mill
		retTable.put(new Integer(ERGO_MILL_SUM_CROWN),"Crown");
		retTable.put(new Integer(ERGO_MILL_SUM_INLAY),"Inlay");
		retTable.put(new Integer(ERGO_MILL_SUM_ONLAY),"Onlay");
		retTable.put(new Integer(ERGO_MILL_SUM_VENEER),"Veneer");
		retTable.put(new Integer(ERGO_MILL_SUM_PONTIC),"Pontic");
		return retTable;
	}

	/**
	 * Builds a new table with 33 entries: the 11 unit and spray categories with fixed labels, and
	 * the 22 instrument codes with labels from getInstrumentName. For example, key 101 maps to
	 * "Chair" and key 6 maps to "Generic KaVo 640 Turbine". A code added here without a case in
	 * getInstrumentName gets that method's one-space label.
	 */
	public static Hashtable<Integer, String> getAllUnitCategories() {
		Hashtable<Integer, String> retTable = new Hashtable<Integer, String>();

		// unit
		retTable.put(new Integer(ErgoConstants.ERGO_DENTAL_UNIT),"Dental Unit");
		retTable.put(new Integer(ErgoConstants.ERGO_CHAIR),"Chair");
		retTable.put(new Integer(ErgoConstants.ERGO_CHAIR_SEAT_HEIGHT),"Seat Height");
		retTable.put(new Integer(ErgoConstants.ERGO_CHAIR_BACKREST_ANGLE),"Backrest Angle");
		retTable.put(new Integer(ErgoConstants.ERGO_CHAIR_HEADREST_POSITION),"Headrest position");
		retTable.put(new Integer(ErgoConstants.ERGO_CHAIR_LEGREST_ANGLE),"Legrest Angle");
		retTable.put(new Integer(ErgoConstants.ERGO_SPRAY_WATER), "Spray Water");
		retTable.put(new Integer(ErgoConstants.ERGO_SPRAY_AIR), "Spray Air");
		retTable.put(new Integer(ErgoConstants.ERGO_OPLIGHT), "Operation Light");
		retTable.put(new Integer(ErgoConstants.ERGO_SUCTION), "Suction");
		retTable.put(new Integer(ErgoConstants.ERGO_SYRINGE), "Syringe");


		//Micromotors
		retTable.put(new Integer(ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3), getInstrumentName(ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3));
		retTable.put(new Integer(ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_300), getInstrumentName(ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_300));
		retTable.put(new Integer(ERGO_INSTR_CODE_MICROMOTOR_SIEMENS), getInstrumentName(ERGO_INSTR_CODE_MICROMOTOR_SIEMENS));
		retTable.put(new Integer(ERGO_INSTR_CODE_MICROMOTOR_KAVO_190), getInstrumentName(ERGO_INSTR_CODE_MICROMOTOR_KAVO_190));

		retTable.put(new Integer(ERGO_INSTR_CODE_WH_BRUSHLESS_MICROMOTOR), getInstrumentName(ERGO_INSTR_CODE_WH_BRUSHLESS_MICROMOTOR));
		retTable.put(new Integer(ERGO_INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR), getInstrumentName(ERGO_INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR));
		retTable.put(new Integer(ERGO_INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR), getInstrumentName(ERGO_INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR));
		retTable.put(new Integer(ERGO_INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR), getInstrumentName(ERGO_INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR));

		retTable.put(new Integer(ERGO_INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25), getInstrumentName(ERGO_INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25));

		// Polymer Lights
		retTable.put(new Integer(ERGO_INSTR_CODE_LCURING_STARLIGHT), getInstrumentName(ERGO_INSTR_CODE_LCURING_STARLIGHT));
		retTable.put(new Integer(ERGO_INSTR_CODE_LCURING_LYSTA), getInstrumentName(ERGO_INSTR_CODE_LCURING_LYSTA));
		retTable.put(new Integer(ERGO_INSTR_CODE_LCURING_MINILED), getInstrumentName(ERGO_INSTR_CODE_LCURING_MINILED));
		retTable.put(new Integer(ERGO_INSTR_CODE_LCURING_DEMETRON), getInstrumentName(ERGO_INSTR_CODE_LCURING_DEMETRON));
		retTable.put(new Integer(ERGO_INSTR_CODE_LCURING_DEMETRON_LED), getInstrumentName(ERGO_INSTR_CODE_LCURING_DEMETRON_LED));

		// Turbines
		retTable.put(new Integer(ERGO_INSTR_CODE_TURBINE_GENERIC_KAVO_640), getInstrumentName(ERGO_INSTR_CODE_TURBINE_GENERIC_KAVO_640));
		retTable.put(new Integer(ERGO_INSTR_CODE_TURBINE_MIDWEST_TRADITION), getInstrumentName(ERGO_INSTR_CODE_TURBINE_MIDWEST_TRADITION));
		retTable.put(new Integer(ERGO_INSTR_CODE_TURBINE_STAR_430SWL), getInstrumentName(ERGO_INSTR_CODE_TURBINE_STAR_430SWL));
		retTable.put(new Integer(ERGO_INSTR_CODE_TURBINE_S_TURBINE), getInstrumentName(ERGO_INSTR_CODE_TURBINE_S_TURBINE));

		// Scalers
		retTable.put(new Integer(ERGO_INSTR_CODE_SCALER_SATELEC), getInstrumentName(ERGO_INSTR_CODE_SCALER_SATELEC));
		retTable.put(new Integer(ERGO_INSTR_CODE_SCALER_EMS), getInstrumentName(ERGO_INSTR_CODE_SCALER_EMS));
		retTable.put(new Integer(ERGO_INSTR_CODE_SCALER_AMDENT), getInstrumentName(ERGO_INSTR_CODE_SCALER_AMDENT));

		// Polishers
		retTable.put(new Integer(ERGO_INSTR_CODE_AMDENT_BIPOLISHER), getInstrumentName(ERGO_INSTR_CODE_AMDENT_BIPOLISHER));

		return retTable;
	}

	/**
	 * Returns the display label for an instrument code through a single switch. Any value without
	 * a case, including unit categories such as 100, yields a one-space string rather than null or
	 * an exception, so a caller can detect an unknown code only by comparing against that value.
	 */
	public static String getInstrumentName(int instrument) {
		String ret;

		switch(instrument) {
			//Micromotors
			case ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3: ret = "Bien-Air MC3 Micromotor"; break;
			case ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_300: ret = "Bien-Air 300 Micromotor"; break;
			case ERGO_INSTR_CODE_MICROMOTOR_SIEMENS: ret = "Siemens Micromotor"; break;
			case ERGO_INSTR_CODE_MICROMOTOR_KAVO_190: ret = "KaVo Micromotor"; break;

			// Polymer Lights
			case ERGO_INSTR_CODE_LCURING_STARLIGHT: ret = "Starlight Polymerization Light"; break;
			case ERGO_INSTR_CODE_LCURING_LYSTA: ret = "Lysta Polymerization Light"; break;
			case ERGO_INSTR_CODE_LCURING_MINILED: ret = "Satelec Polymerization Light"; break;
			case ERGO_INSTR_CODE_LCURING_DEMETRON: ret = "Demetron Polymerization Light"; break;
			case ERGO_INSTR_CODE_LCURING_DEMETRON_LED: ret = "Lumion Polymerization Light"; break;

			// Turbines
			case ERGO_INSTR_CODE_TURBINE_GENERIC_KAVO_640: ret = "Generic KaVo 640 Turbine"; break;
			case ERGO_INSTR_CODE_TURBINE_MIDWEST_TRADITION: ret = "Turbine"; break;
			case ERGO_INSTR_CODE_TURBINE_STAR_430SWL: ret = "Turbine Star"; break;
			case ERGO_INSTR_CODE_TURBINE_S_TURBINE: ret = "Turbine S"; break;

			// Scalers
			case ERGO_INSTR_CODE_SCALER_SATELEC: ret = "Satelec Scaler"; break;
			case ERGO_INSTR_CODE_SCALER_EMS: ret = "EMS Scaler"; break;
			case ERGO_INSTR_CODE_SCALER_AMDENT: ret = "LM Scaler"; break;

			// Polishers
			case ERGO_INSTR_CODE_AMDENT_BIPOLISHER: ret = "LM Air Polisher"; break;

			// Brushless Micromotors
			case ERGO_INSTR_CODE_WH_BRUSHLESS_MICROMOTOR: ret = "W&H Brushless Micromotor"; break;
			case ERGO_INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR: ret = "Bien-Air MX Brushless Micromotor"; break;
			case ERGO_INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR: ret = "W&H LED Micromotor"; break;
			case ERGO_INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR: ret = "Minetto LED Micromotor"; break;

			case ERGO_INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25: ret = "W&H LT25 Turbine"; break;

			// The non-null default matters because getAllUnitCategories passes the result straight
			// to Hashtable.put, which throws on a null value.
			default: ret = " ";
		}

		return ret;
	}

	/**
	 * Maps a constant's name back to its code through a chain of case-insensitive comparisons and
	 * returns at the first match; both "ergo_chair" and "ERGO_CHAIR" give 101. Surrounding spaces
	 * are not trimmed, so " ERGO_CHAIR" throws. A null argument fails with a NullPointerException
	 * at the first comparison. The accepted names are exactly the strings that getCategoryString
	 * returns, so the two methods are inverses over the same 33 codes.
	 */
	public static int getCategoryIdentifier(String category) throws Exception {
		if(category.equalsIgnoreCase("ERGO_DENTAL_UNIT"))
			return ERGO_DENTAL_UNIT;
		if(category.equalsIgnoreCase("ERGO_CHAIR"))
			return ERGO_CHAIR;
		if(category.equalsIgnoreCase("ERGO_CHAIR_SEAT_HEIGHT"))
			return ERGO_CHAIR_SEAT_HEIGHT;
		if(category.equalsIgnoreCase("ERGO_CHAIR_BACKREST_ANGLE"))
			return ERGO_CHAIR_BACKREST_ANGLE;
		if(category.equalsIgnoreCase("ERGO_CHAIR_HEADREST_POSITION"))
			return ERGO_CHAIR_HEADREST_POSITION;
		if(category.equalsIgnoreCase("ERGO_CHAIR_LEGREST_ANGLE"))
			return ERGO_CHAIR_LEGREST_ANGLE;
		if(category.equalsIgnoreCase("ERGO_OPLIGHT"))
			return ERGO_OPLIGHT;
		if(category.equalsIgnoreCase("ERGO_SUCTION"))
			return ERGO_SUCTION;
		if(category.equalsIgnoreCase("ERGO_SYRINGE"))
			return ERGO_SYRINGE;


		// Instrument names are tested after unit names. The order affects only speed, because no
		// two accepted strings are equal when case is ignored.
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3"))
			return ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_300"))
			return ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_300;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_MICROMOTOR_SIEMENS"))
			return ERGO_INSTR_CODE_MICROMOTOR_SIEMENS;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_MICROMOTOR_KAVO_190"))
			return ERGO_INSTR_CODE_MICROMOTOR_KAVO_190;

		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_WH_BRUSHLESS_MICROMOTOR"))
			return ERGO_INSTR_CODE_WH_BRUSHLESS_MICROMOTOR;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR"))
			return ERGO_INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR;

		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25"))
			return  ERGO_INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25;

		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_LCURING_STARLIGHT"))
			return ERGO_INSTR_CODE_LCURING_STARLIGHT ;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_LCURING_LYSTA"))
			return ERGO_INSTR_CODE_LCURING_LYSTA;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_LCURING_MINILED"))
			return ERGO_INSTR_CODE_LCURING_MINILED;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_LCURING_DEMETRON"))
			return ERGO_INSTR_CODE_LCURING_DEMETRON;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_LCURING_DEMETRON_LED"))
			return ERGO_INSTR_CODE_LCURING_DEMETRON_LED;

		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_TURBINE_GENERIC_KAVO_640"))
			return ERGO_INSTR_CODE_TURBINE_GENERIC_KAVO_640;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_TURBINE_MIDWEST_TRADITION"))
			return ERGO_INSTR_CODE_TURBINE_MIDWEST_TRADITION;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_TURBINE_STAR_430SWL"))
			return ERGO_INSTR_CODE_TURBINE_STAR_430SWL;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_TURBINE_S_TURBINE"))
			return ERGO_INSTR_CODE_TURBINE_S_TURBINE;

		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_SCALER_SATELEC"))
			return ERGO_INSTR_CODE_SCALER_SATELEC;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_SCALER_EMS"))
			return ERGO_INSTR_CODE_SCALER_EMS;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_SCALER_AMDENT"))
			return ERGO_INSTR_CODE_SCALER_AMDENT;

		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_AMDENT_BIPOLISHER"))
			return ERGO_INSTR_CODE_AMDENT_BIPOLISHER;


		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR"))
			return ERGO_INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR;
		if(category.equalsIgnoreCase("ERGO_INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR"))
			return ERGO_INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR;


		if(category.equalsIgnoreCase("ERGO_SPRAY_WATER"))
			return ERGO_SPRAY_WATER;
		if(category.equalsIgnoreCase("ERGO_SPRAY_AIR"))
			return ERGO_SPRAY_AIR;

		// Reached only when none of the 33 names matched, which includes the names of the mill
		// sums and the event types. The message ends with the input text.
		throw new Exception("ErgoCategory not found: " + category);
	}

	/**
	 * Returns the exact upper-case constant name for a code; for example, 15 gives
	 * "ERGO_INSTR_CODE_SCALER_SATELEC". Codes 403 and 701 have no case and throw. This is the
	 * inverse of getCategoryIdentifier.
	 */
	public static String getCategoryString(int category) throws Exception {
		switch(category) {
			case ERGO_DENTAL_UNIT: return "ERGO_DENTAL_UNIT";
			case ERGO_CHAIR: return "ERGO_CHAIR";
			case ERGO_CHAIR_SEAT_HEIGHT: return "ERGO_CHAIR_SEAT_HEIGHT";
			case ERGO_CHAIR_BACKREST_ANGLE: return "ERGO_CHAIR_BACKREST_ANGLE";
			case ERGO_CHAIR_HEADREST_POSITION: return "ERGO_CHAIR_HEADREST_POSITION";
			case ERGO_CHAIR_LEGREST_ANGLE: return "ERGO_CHAIR_LEGREST_ANGLE";
			case ERGO_OPLIGHT: return "ERGO_OPLIGHT";
			case ERGO_SUCTION: return "ERGO_SUCTION";
			case ERGO_SYRINGE: return "ERGO_SYRINGE";

			case ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3: return "ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_MC3";
			case ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_300: return "ERGO_INSTR_CODE_MICROMOTOR_BIEN_AIR_300";
			case ERGO_INSTR_CODE_MICROMOTOR_SIEMENS: return "ERGO_INSTR_CODE_MICROMOTOR_SIEMENS";
			case ERGO_INSTR_CODE_MICROMOTOR_KAVO_190: return "ERGO_INSTR_CODE_MICROMOTOR_KAVO_190";

			case ERGO_INSTR_CODE_WH_BRUSHLESS_MICROMOTOR: return "ERGO_INSTR_CODE_WH_BRUSHLESS_MICROMOTOR";
			case ERGO_INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR: return "ERGO_INSTR_CODE_BA_MX_BRUSHLESS_MICROMOTOR";

			case ERGO_INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25: return "ERGO_INSTR_CODE_AIRMOTOR_GENERIC_WH_LT25";

			case ERGO_INSTR_CODE_LCURING_STARLIGHT: return "ERGO_INSTR_CODE_LCURING_STARLIGHT";
			case ERGO_INSTR_CODE_LCURING_LYSTA: return "ERGO_INSTR_CODE_LCURING_LYSTA";
			case ERGO_INSTR_CODE_LCURING_MINILED: return "ERGO_INSTR_CODE_LCURING_MINILED";
			case ERGO_INSTR_CODE_LCURING_DEMETRON: return "ERGO_INSTR_CODE_LCURING_DEMETRON";
			case ERGO_INSTR_CODE_LCURING_DEMETRON_LED: return "ERGO_INSTR_CODE_LCURING_DEMETRON_LED";

			case ERGO_INSTR_CODE_TURBINE_GENERIC_KAVO_640: return "ERGO_INSTR_CODE_TURBINE_GENERIC_KAVO_640";
			case ERGO_INSTR_CODE_TURBINE_MIDWEST_TRADITION: return "ERGO_INSTR_CODE_TURBINE_MIDWEST_TRADITION";
			case ERGO_INSTR_CODE_TURBINE_STAR_430SWL: return "ERGO_INSTR_CODE_TURBINE_STAR_430SWL";
			case ERGO_INSTR_CODE_TURBINE_S_TURBINE: return "ERGO_INSTR_CODE_TURBINE_S_TURBINE";

			case ERGO_INSTR_CODE_SCALER_SATELEC: return "ERGO_INSTR_CODE_SCALER_SATELEC";
			case ERGO_INSTR_CODE_SCALER_EMS: return "ERGO_INSTR_CODE_SCALER_EMS";
			case ERGO_INSTR_CODE_SCALER_AMDENT: return "ERGO_INSTR_CODE_SCALER_AMDENT";

			case ERGO_INSTR_CODE_AMDENT_BIPOLISHER: return "ERGO_INSTR_CODE_AMDENT_BIPOLISHER";

			case ERGO_INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR: return "ERGO_INSTR_CODE_WH_EME8_BRUSHLESS_MICROMOTOR";
			case ERGO_INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR: return "ERGO_INSTR_CODE_MINETTO_BRUSHLESS_MICROMOTOR";

			case ERGO_SPRAY_WATER: return "ERGO_SPRAY_WATER";
			case ERGO_SPRAY_AIR: return "ERGO_SPRAY_AIR";

			// Uses the same message wording as getCategoryIdentifier, so callers see one error
			// format in both directions.
			default: throw new Exception("ErgoCategory not found: " + category);
		}
	}
}
