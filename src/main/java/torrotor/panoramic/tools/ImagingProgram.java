/*
 * Describes one acquisition program, identified by an integer code, and answers questions that
 * depend on that code and on per-scan settings. These include whether it is a 3D or pan-group
 * program, how many images it yields, whether a ProFace scan is part of the session, and where
 * each received slice goes. Code ranges carry meaning: 200 to 999 are 3D programs and 1000 upward
 * are the pan group. Callers construct it with the code, then set image mode, diameter, filter,
 * sequence count and current scan before querying. getHULut15 combines program, filter flag, image
 * mode and diameter to build an intensity lookup table, and a static z-size change is shared by
 * every instance.
 */
package torrotor.panoramic.tools;

public class ImagingProgram {

	// 3D chin ct programs
	public static final int PROGRAM_3D_STANDARD = 200;
	public static final int PROGRAM_3D_LARGE_VIEW_H2 = 201;
	public static final int PROGRAM_3D_LARGE_VIEW_H3 = 202;
	public static final int PROGRAM_3D_LARGE_VIEW_V2 = 203;
	public static final int PROGRAM_3D_HORIZONTIAL = 206;
	
	/**
	 * Program numbers for MAX HQ
	 */
	// Small VOLUME
	public static final int PROGRAM_3DMAX_PARTIAL = 210;
	public static final int PROGRAM_3DMAX_SKULL_OLD = 211;
	
	/**
	 * PARTIAL and TOOTH share 210, and SKULL_OLD and TEETH share 211, so either name of a pair
	 * selects the same program everywhere below.
	 */
	public static final int PROGRAM_3DMAX_TOOTH = 210;
	public static final int PROGRAM_3DMAX_TEETH = 211;
	
	public static final int PROGRAM_3DMAX_JAW = 214;
	public static final int PROGRAM_3DMAX_FACE = 215;
	public static final int PROGRAM_3DMAX_SKULL = 216;
	public static final int PROGRAM_3DMAX_HORIZONTIAL_PAIR = 217;
	// Larger volume 
	public static final int PROGRAM_3DMAX_SINUS = 310;
	public static final int PROGRAM_3DMAX_MIDDLE_EAR = 311;
	public static final int PROGRAM_3DMAX_MIDDLE_EAR_PAIR = 312;
	public static final int PROGRAM_3DMAX_TEMPORAL_BONE = 313;
	public static final int PROGRAM_3DMAX_TEMPORAL_BONE_PAIR = 314;
	public static final int PROGRAM_3DMAX_VERTEBRAE = 315;
	public static final int PROGRAM_3DMAX_AIRWAYS = 316;
	public static final int PROGRAM_3DMAX_NOSE = 317;
	
	// Program numbers for MID
	public static final int PROGRAM_3DMID_TOOTH = 220;
	public static final int PROGRAM_3DMID_TEETH = 221;
	public static final int PROGRAM_3DMID_SINUS_OLD = 222;
	public static final int PROGRAM_3DMID_FUTURE_USE = 223; // reserved for future use
	public static final int PROGRAM_3DMID_JAW = 224;
	public static final int PROGRAM_3DMID_JAW_AND_FACE = 225;
	public static final int PROGRAM_3DMID_HORIZONTIAL = 226;
	
	public static final int PROGRAM_PROFACE = 230;
	
	// Larger volume 
	public static final int PROGRAM_3DMID_SINUS = 320;
	public static final int PROGRAM_3DMID_MIDDLE_EAR = 321;
	public static final int PROGRAM_3DMID_MIDDLE_EAR_PAIR = 322;
	public static final int PROGRAM_3DMID_TEMPORAL_BONE = 323;
	public static final int PROGRAM_3DMID_TEMPORAL_BONE_PAIR = 324;
	public static final int PROGRAM_3DMID_VERTEBRAE = 325;
	public static final int PROGRAM_3DMID_AIRWAYS = 326;
	public static final int PROGRAM_3DMID_NOSE = 327;
	
	// 3D other programs
	public static final int PROGRAM_3D_IMPRESSION_SCAN = 400;
	public static final int PROGRAM_3D_TURNTABLE = 401;
	public static final int PROGRAM_3D_PLASTER_CAST = 410;

	// pan - smartpan programs
	public static final int PROGRAM_3D_MAX_PAN_STANDARD = 1001;
	public static final int PROGRAM_3D_MAX_PAN_IMPROVED_ORTHOGONALITY = 2001;
	public static final int PROGRAM_3D_MAX_PAN_IMPROVED_INTERPROXIMAL = 3001;
	public static final int PROGRAM_3D_MAX_PAN_BITEWING = 4001;
	public static final int PROGRAM_3D_MAX_PAN_STANDARD_PLUS_TMJ = 5001;
	public static final int PROGRAM_3D_MAX_TMJ_DOUBLE_LAT = 5101;
	public static final int PROGRAM_3D_MAX_TMJ_DOUBLE_PA = 5201;
	public static final int PROGRAM_3D_MAX_TMJ_DOUBLE_LAT_PA = 5301;
	public static final int PROGRAM_3D_MAX_TMJ_3ANGLES_PA_LEFT = 5401;
	public static final int PROGRAM_3D_MAX_TMJ_3ANGLES_PA_RIGHT = 5501;
	public static final int PROGRAM_3D_MAX_TMJ_3ANGLES_LAT_LEFT = 5601;
	public static final int PROGRAM_3D_MAX_TMJ_3ANGLES_LAT_RIGHT = 5701;
	public static final int PROGRAM_3D_MAX_SINUS_PA_ROTATIONAL = 6112;
	public static final int PROGRAM_3D_MAX_SINUS_PA_NONROTATIONAL = 6212;
	public static final int PROGRAM_3D_MAX_SINUS_LAT_NONROTATIONAL_LEFT = 6312;
	public static final int PROGRAM_3D_MAX_SINUS_LAT_NONROTATIONAL_RIGHT = 6412;
	public static final int PROGRAM_3D_MAX_SINUS_MIDSAGITTAL_NONROTATIONAL_LEFT = 6512;
	public static final int PROGRAM_3D_MAX_SINUS_MIDSAGITTAL_NONROTATIONAL_RIGHT = 6612;
	public static final int PROGRAM_3D_MAX_TOMO_CROSS_SECT_4xCRS_MANUAL = 7101;
	public static final int PROGRAM_3D_MAX_TOMO_CROSS_SECT_4xCRS_AUTOPOSITION = 7201;
	public static final int PROGRAM_3D_MAX_TOMO_CROSS_SECT_3xCRS_AUTOANGULATION = 7301;
	public static final int PROGRAM_3D_MAX_TOMO_CROSS_SECT_4xCRS_ANATOMIC = 7401;
	public static final int PROGRAM_3D_MAX_TOMO_CROSS_SECT_3xPA_SINUS_AND_NASAL = 7501;
	public static final int PROGRAM_3D_MAX_TOMO_LONGITUDIAL_SECT_4xLNG_MANUAL = 8101;
	public static final int PROGRAM_3D_MAX_TOMO_LONGITUDIAL_SECT_3xLNG_AUTOPOSITION = 8201;
	public static final int PROGRAM_3D_MAX_TOMO_LONGITUDIAL_SECT_3xLNG_AUTOANGULATION = 8301;
	public static final int PROGRAM_3D_MAX_TOMO_LONGITUDIAL_SECT_3xPA_SINUS_AND_NASAL = 8501;
	public static final int PROGRAM_3D_MAX_TOMO_MIXED_CRS_LNG = 9101;
	public static final int PROGRAM_3D_MAX_TOMO_MIXED_3xCRS_AUTOPOSITION_AND_LNG = 9201;
	public static final int PROGRAM_3D_MAX_TOMO_MIXED_3xCRS_AUTOANGULATION = 9301;
	
	public static final int PROGRAM_PAN_STANDARD = 1000;
	public static final int PROGRAM_PAN_IMPROVED_ORTHOGONALITY = 2000;
	public static final int PROGRAM_PAN_IMPROVED_INTERPROXIMAL = 3000;
	public static final int PROGRAM_PAN_BITEWING = 4000;
	public static final int PROGRAM_PAN_STANDARD_PLUS_TMJ = 5000;
	public static final int PROGRAM_TMJ_DOUBLE_LAT = 5100;
	public static final int PROGRAM_TMJ_DOUBLE_PA = 5200;
	public static final int PROGRAM_TMJ_DOUBLE_LAT_PA = 5300;
	public static final int PROGRAM_TMJ_3ANGLES_PA_LEFT = 5400;
	public static final int PROGRAM_TMJ_3ANGLES_PA_RIGHT = 5500;
	public static final int PROGRAM_TMJ_3ANGLES_LAT_LEFT = 5600;
	public static final int PROGRAM_TMJ_3ANGLES_LAT_RIGHT = 5700;
	public static final int PROGRAM_SINUS_PA_ROTATIONAL = 6111;
	public static final int PROGRAM_SINUS_PA_NONROTATIONAL = 6211;
	public static final int PROGRAM_SINUS_LAT_NONROTATIONAL_LEFT = 6311;
	public static final int PROGRAM_SINUS_LAT_NONROTATIONAL_RIGHT = 6411;
	public static final int PROGRAM_SINUS_MIDSAGITTAL_NONROTATIONAL_LEFT = 6511;
	public static final int PROGRAM_SINUS_MIDSAGITTAL_NONROTATIONAL_RIGHT = 6611;
	public static final int PROGRAM_TOMO_CROSS_SECT_4xCRS_MANUAL = 7100;
	public static final int PROGRAM_TOMO_CROSS_SECT_4xCRS_AUTOPOSITION = 7200;
	public static final int PROGRAM_TOMO_CROSS_SECT_3xCRS_AUTOANGULATION = 7300;
	public static final int PROGRAM_TOMO_CROSS_SECT_4xCRS_ANATOMIC = 7400;
	public static final int PROGRAM_TOMO_CROSS_SECT_3xPA_SINUS_AND_NASAL = 7500;
	public static final int PROGRAM_TOMO_LONGITUDIAL_SECT_4xLNG_MANUAL = 8100;
	public static final int PROGRAM_TOMO_LONGITUDIAL_SECT_3xLNG_AUTOPOSITION = 8200;
	public static final int PROGRAM_TOMO_LONGITUDIAL_SECT_3xLNG_AUTOANGULATION = 8300;
	public static final int PROGRAM_TOMO_LONGITUDIAL_SECT_3xPA_SINUS_AND_NASAL = 8500;
	public static final int PROGRAM_TOMO_MIXED_CRS_LNG = 9100;
	public static final int PROGRAM_TOMO_MIXED_3xCRS_AUTOPOSITION_AND_LNG = 9200;
	public static final int PROGRAM_TOMO_MIXED_3xCRS_AUTOANGULATION = 9300;

	/**
	 * Reference points for getNearestGeometryCalibration, which returns 0, 1 or 2 for whichever of
	 * P0, P1 and P2 lies nearest the given coordinates.
	 */
	public static final double P0_X = 0.0; // point 0 x
	public static final double P0_Y = 28.0; // point 0 y
	public static final double P1_X = 35.0; // point 1 x
	public static final double P1_Y = 100.0; // point 1 y
	public static final double P2_X = -35.0; // point 2 x
	public static final double P2_Y = 100.0; // point 2 y

	/**
	 * for single panoramic image
	 */
	public static final double[][][] S_HU_ADJUST = { { { 1.3, -40.0 } },
			{ { 1.0, 0.0 } } };
	// for variable size with and without copper used filter
	public static final double[][][] V1_HU_ADJUST = {
			{ { 1.3, -40.0 }, { 1.5, -100.0 } }, { { 1.0, 0.0 }, { 1.0, 0.0 } } };
	/**
	 * Every HU table is indexed [image mode][diameter] and holds {gain, offset}, and getHULut15
	 * maps input i to i*gain+offset; row 1 (IMAGE_MODE_QA) is {1.0, 0.0} throughout, so QA mode
	 * yields an identity table. Here mode 0 and diameter 0 use 1.1 and -10, so input 100 maps to
	 * 100.
	 */
	public static final double[][][] V1_WOCU_HU_ADJUST = {
			{ { 1.1, -10.0 }, { 1.3, -40.0 } }, { { 1.0, 0.0 }, { 1.0, 0.0 } } };

	/**
	 * for variable size pan
	 */
	public static final double[][][] V2_HU_ADJUST = {
			{ { 1.3, -40.0 }, { 1.5, -100.0 } }, { { 1.0, 0.0 }, { 1.0, 0.0 } } }; // unknown
	// dummy
	// parameter
	public static final double[][][] MID_HU_ADJUST = {
			{ { 1.3, -40.0 }, { 1.5, -100.0 }, { 1.5, -100.0 }, { 1.6, -100.0 } },
			{ { 1.0, 0.0 }, { 1.0, 0.0 }, { 1.0, 0.0 }, { 1.0, 0.0 } } }; // unknown
	// dummy
	// parameter
	public static final double[][][] MAX_HU_ADJUST = {
			{ { 1.3, -40.0 }, { 1.5, -100.0 }, { 1.6, -100.0 }, { 1.5, -100.0 },
					{ 1.1, -10.0 } },
			{ { 1.0, 0.0 }, { 1.0, 0.0 }, { 1.0, 0.0 }, { 1.0, 0.0 },
					{ 1.0, 0.0 } } }; // unknown dummy parameter
	/**
	 * Program code, read by every classification method below and by the table choice in
	 * getHULut15.
	 */
	private int m_program;
	private int m_chasisType;
	private int m_panelType;
	private int m_doseMode;
	/**
	 * First index into the HU tables; IMAGE_MODE_NORMAL and IMAGE_MODE_QA name its values 0 and 1.
	 */
	private int m_imageMode;

	/**
	 * Second index into the HU tables; isOffsetProgram also treats the value 3 as special for
	 * 3DMID_SINUS.
	 */
	private int m_volumeDiameter;
	/**
	 * Total sequences in the session; isProFacePartOfSession checks whether it exceeds the
	 * program's own sequence count by at least one.
	 */
	private int m_3DSequences;
	/**
	 * Its parity picks normal or mirrored geometry in is3DGeometryInNormalWay.
	 */
	private int m_currentScan;
	/**
	 * Chooses which parity of m_currentScan counts as normal in is3DGeometryInNormalWay; it starts
	 * false.
	 */
	private boolean m_profaceEnabled;

	/**
	 * Defaults to true, so getHULut15 reads V1_HU_ADJUST, or MID_HU_ADJUST or MAX_HU_ADJUST for
	 * MID and MAX programs, until setCuFilter(false) is called.
	 */
	private boolean m_cuFilter = true; // copper filter through
	/**
	 * Static, so one value is shared by all instances; only the two static accessors below read or
	 * write it.
	 */
	private static double s_lastZChange = 0.0;

	private static final int IMAGE_MODE_NORMAL = 0;
	private static final int IMAGE_MODE_QA = 1;

	/**
	 * Only the code is set here; the int settings start at zero and m_cuFilter at true until the
	 * setters run.
	 */
	public ImagingProgram(int program) {
		m_program = program;
	}

	public int getProgram() {
		return m_program;
	}

	public void setChasisAndPanelType(int chasis, int panel) {
		m_chasisType = chasis;
		m_panelType = panel;
	}

	/**
	 * imageMode and diameter become table indices in getHULut15, so they must fit the table chosen
	 * there.
	 */
	public void setDoseAndImageMode(int doseMode, int imageMode, int diameter) {
		m_doseMode = doseMode;
		m_imageMode = imageMode;
		m_volumeDiameter = diameter;
	}

	public void setCuFilter(boolean used) {
		m_cuFilter = used;
	}

	// note: this is a static - i.e. it persists from session to session
	public static double getImageSizeZChange() {
		return s_lastZChange;
	}

	public static void setImageSizeZChange(double change) {
		s_lastZChange = change;
	}

	/**
	 * Set this before calling isProFacePartOfSession, which compares against it with a strict
	 * greater-than.
	 */
	public void set3DSequences(int nSequences) {
		m_3DSequences = nSequences;
	}

	// this is the scan currently being acquired. it is simply set.
	public void setCurrentScan(int scanno) {
		m_currentScan = scanno;
	}

	public boolean isZeroOverlapFdk() {
		return false;
	}

	public boolean is3DProgram() {
		// Example: 226 and 410 count as 3D, while 1000 does not.
		if (m_program >= 200 && m_program < 1000)
			return true;
		return false;
	}

	public boolean isMultipartSmartPanProgram() {
		// Covers the TMJ codes 5000 to 5700 and every code from 7100 up, 3D_MAX tomo codes
		// included; the sinus codes such as 6111 fall outside.
		if ((m_program >= 5000 && m_program <= 5700) || (m_program >= 7100))
			return true;
		return false;
	}

	/**
	 * Returns false for every program, which keeps is3DGeometryInNormalWay at true.
	 */
	public boolean is3DStitchingProgram() {
		return false;
	}

	public boolean isProFacePartOfSession() {
		// Each group lists programs by how many sequences they need themselves; any count above
		// that means an extra ProFace sequence follows.
		switch (m_program) {
		case PROGRAM_3D_STANDARD:
		case PROGRAM_3DMID_TOOTH:
		case PROGRAM_3DMID_TEETH:
		case PROGRAM_3DMID_JAW:
		case PROGRAM_3DMID_SINUS:
		case PROGRAM_3DMID_MIDDLE_EAR:
		case PROGRAM_3DMID_TEMPORAL_BONE:
		case PROGRAM_3DMID_VERTEBRAE:
		case PROGRAM_3DMID_AIRWAYS: // 3D x 1
		case PROGRAM_3DMAX_TOOTH:
		case PROGRAM_3DMAX_TEETH:
		case PROGRAM_3DMAX_JAW:
		case PROGRAM_3DMAX_FACE:
		case PROGRAM_3DMAX_SKULL:
		case PROGRAM_3DMAX_SINUS:
		case PROGRAM_3DMAX_MIDDLE_EAR:
		case PROGRAM_3DMAX_TEMPORAL_BONE:
		case PROGRAM_3DMAX_VERTEBRAE:
		case PROGRAM_3DMAX_AIRWAYS:
			// Single-volume programs: 3DMAX_JAW with two sequences returns true, with one returns
			// false.
			if (this.m_3DSequences > 1)
				return true; // pro face done with second seq
			return false;
		case PROGRAM_3D_LARGE_VIEW_H2:
		case PROGRAM_3D_LARGE_VIEW_V2: // 3D x 2 program
		case PROGRAM_3D_HORIZONTIAL:
		case PROGRAM_3DMAX_HORIZONTIAL_PAIR: // hor pair
		case PROGRAM_3DMID_JAW_AND_FACE:
		case PROGRAM_3DMID_HORIZONTIAL:
		case PROGRAM_3DMAX_MIDDLE_EAR_PAIR:
		case PROGRAM_3DMAX_TEMPORAL_BONE_PAIR:
		case PROGRAM_3DMID_MIDDLE_EAR_PAIR:
		case PROGRAM_3DMID_TEMPORAL_BONE_PAIR:
			// Paired programs: two sequences give false, three give true.
			if (this.m_3DSequences > 2)
				return true;
			return false;
		case PROGRAM_3D_LARGE_VIEW_H3: // 3D x 3 program
			// H3 needs four sequences before ProFace counts as included.
			if (this.m_3DSequences > 3)
				return true;
			return false;
		case ImagingProgram.PROGRAM_PROFACE:
			return true;
		// Unlisted codes, such as the NOSE programs, SINUS_OLD and the impression scan, give
		// false.
		default:
			return false;
		}
	}

	public boolean isSmartPanProgram() {
		// Accepts both the plain pan codes and their 3D_MAX counterparts, since all are 1000 or
		// more.
		if (m_program >= 1000)
			return true;
		return false;
	}

	public boolean isBitewing() {
		// Only the plain code 4000 matches; the 3D_MAX bitewing code 4001 gives false.
		if (m_program == PROGRAM_PAN_BITEWING)
			return true;
		return false;
	}

	// For programs that have several sequences, determine if the current sequence
	// in progress is 'normal' (true) or 'mirrored' (false)
	public boolean is3DGeometryInNormalWay() {
		if (!is3DStitchingProgram())
			return true; // if not stitched, we always run normal sequences
		// Example: with ProFace on, scans 0 and 2 are normal and scan 1 mirrored; with it off the
		// pattern flips and scan 0 is mirrored.
		if (m_profaceEnabled) { // the profile was enabled, and the stitched
			// sections are done as the even sets
			// (0,2,...)
			if (m_currentScan % 2 == 0)
				return true;
			return false;
		} else { // we are not doing the proface, and are at the odd sections
			// (1,3,...)
			if (m_currentScan % 2 == 1)
				return true;
			return false;
		}
	}

	// exceptional offset programs
	public boolean isOffsetProgram() {
		switch (m_program) {
		case PROGRAM_3DMAX_SKULL:
		case PROGRAM_3DMID_JAW:
		case PROGRAM_3DMID_JAW_AND_FACE:
			return true;
		case PROGRAM_3DMID_SINUS:
			// Only diameter 3 gives true; any other value falls through into default and reaches
			// the false below.
			if (this.m_volumeDiameter == 3)
				return true;
		default:
			break;
		}
		return false;
	}

	// corresponds to number of slices in gui
	public int maxSmartPanImages() {
		int ret = 1;

		// Three or four images for the multi-slice codes, two for the mixed cross/longitudinal
		// code, and one for everything else, every 3D_MAX code included.
		switch (m_program) {
		case PROGRAM_PAN_STANDARD_PLUS_TMJ:
		case PROGRAM_TMJ_3ANGLES_PA_LEFT:
		case PROGRAM_TMJ_3ANGLES_PA_RIGHT:
		case PROGRAM_TMJ_3ANGLES_LAT_LEFT:
		case PROGRAM_TMJ_3ANGLES_LAT_RIGHT:
		case PROGRAM_TOMO_CROSS_SECT_3xCRS_AUTOANGULATION:
		case PROGRAM_TOMO_CROSS_SECT_3xPA_SINUS_AND_NASAL:
		case PROGRAM_TOMO_LONGITUDIAL_SECT_3xLNG_AUTOPOSITION:
		case PROGRAM_TOMO_LONGITUDIAL_SECT_3xLNG_AUTOANGULATION:
		case PROGRAM_TOMO_LONGITUDIAL_SECT_3xPA_SINUS_AND_NASAL:
		case PROGRAM_TOMO_MIXED_3xCRS_AUTOANGULATION: {
			ret = 3;
			break;
		}
		case PROGRAM_TOMO_CROSS_SECT_4xCRS_AUTOPOSITION:
		case PROGRAM_TMJ_DOUBLE_LAT_PA:
		case PROGRAM_TMJ_DOUBLE_LAT:
		case PROGRAM_TMJ_DOUBLE_PA:
		case PROGRAM_TOMO_CROSS_SECT_4xCRS_ANATOMIC:
		case PROGRAM_TOMO_CROSS_SECT_4xCRS_MANUAL:
		case PROGRAM_TOMO_LONGITUDIAL_SECT_4xLNG_MANUAL:
		case PROGRAM_TOMO_MIXED_3xCRS_AUTOPOSITION_AND_LNG: {
			ret = 4;
			break;
		}
		case PROGRAM_TOMO_MIXED_CRS_LNG:
			ret = 2;
			break;
		default:
			ret = 1;
		}
		return ret;
	}

	/**
	 * Destination orders for sliceDstIndex, indexed by source slice: P5000_3 swaps the first two
	 * of three slices and keeps the third, and P5000_2_1 swaps two.
	 */
	private int[] P5000_3 = { 1, 0, 2 };
	private int[] P5000_2_1 = { 1, 0 };
	private int[] P5000_2_2 = { 0, 1 };

	/**
	 * doubleTMJ_4 sends source 1 to 2, 2 to 3 and 3 to 1; doubleTMJ_3 swaps sources 1 and 2;
	 * doubleTMJ_2 keeps the order.
	 */
	private int[] doubleTMJ_4 = { 0, 2, 3, 1 };
	private int[] doubleTMJ_3 = { 0, 2, 1 };
	private int[] doubleTMJ_2 = { 0, 1 };

	// hack: get the RIGHT slice in case minipanorama and full slice are stored
	// inverse order
	public int sliceDstIndex(int srcIdx, int totalSlicesReceived) {
		if (m_program == ImagingProgram.PROGRAM_PAN_STANDARD_PLUS_TMJ) {
			switch (totalSlicesReceived) {
			case 3:
				return P5000_3[srcIdx];
			case 2:
				return P5000_2_1[srcIdx];
			default:
				return 0;
			}
		} else if (m_program == ImagingProgram.PROGRAM_TMJ_DOUBLE_LAT
				|| m_program == ImagingProgram.PROGRAM_TMJ_DOUBLE_PA
				|| m_program == ImagingProgram.PROGRAM_TMJ_DOUBLE_LAT_PA) {
			switch (totalSlicesReceived) {
			case 4:
				return doubleTMJ_4[srcIdx];
			case 3:
				return doubleTMJ_3[srcIdx];
			case 2:
				return doubleTMJ_2[srcIdx];
			default:
				return 0;
			}
		}
		return srcIdx;
	}

	/**
	 * Compares Euclidean distances and keeps the lower index on ties, because both tests are
	 * strict. Example: (30, 90) lies about 68.9 from P0, 11.2 from P1 and 65.8 from P2, giving 1.
	 */
	static public int getNearestGeometryCalibration(double igsX, double igsY) {
		double std = Math.sqrt((P0_X - igsX) * (P0_X - igsX) + (P0_Y - igsY)
				* (P0_Y - igsY));
		double leftEar = Math.sqrt((P1_X - igsX) * (P1_X - igsX) + (P1_Y - igsY)
				* (P1_Y - igsY));
		double rightEar = Math.sqrt((P2_X - igsX) * (P2_X - igsX) + (P2_Y - igsY)
				* (P2_Y - igsY));

		int res = 0;
		double result = std;
		if (leftEar < result) {
			res = 1;
			result = leftEar;
		}
		if (rightEar < result) {
			res = 2;
			result = rightEar;
		}
		return res;
	}

	/**
	 * Builds a 32768-entry table mapping each 15-bit input i to clamp(i * gain + offset, 0,
	 * 32767). m_imageMode and m_volumeDiameter index the tables directly, so each must be 0 or 1
	 * or the lookup throws; with the filter on, MID programs take diameters up to 3 from
	 * MID_HU_ADJUST and MAX programs up to 4 from MAX_HU_ADJUST. With the filter on, mode 0 and
	 * diameter 0 (1.3, -40): input 100 gives 90, input 20 gives 0, and inputs from 25237 up give
	 * 32767.
	 */
	public short[] getHULut15() {
		short[] lut = new short[32768];

		double gain = 1.0;
		double offset = 0.0;
		double highRes = 0.0;

		if (m_cuFilter) {
			double[][][] table = V1_HU_ADJUST;
			// MAX codes 210 to 217 and 310 to 317 take MAX_HU_ADJUST, and MID codes 220 to 226 and
			// 320 to 327 take MID_HU_ADJUST; everything else, 3D_STANDARD 200 and PROFACE 230
			// included, stays on V1_HU_ADJUST.
			if ((m_program >= PROGRAM_3DMAX_PARTIAL && m_program <= PROGRAM_3DMAX_HORIZONTIAL_PAIR)
					|| (m_program >= PROGRAM_3DMAX_SINUS && m_program <= PROGRAM_3DMAX_NOSE))
				table = MAX_HU_ADJUST;
			else if ((m_program >= PROGRAM_3DMID_TOOTH && m_program <= PROGRAM_3DMID_HORIZONTIAL)
					|| (m_program >= PROGRAM_3DMID_SINUS && m_program <= PROGRAM_3DMID_NOSE))
				table = MID_HU_ADJUST;
			// Example: a MID program in mode 0 with diameter 3 reads 1.6 and -100, so input 1000
			// maps to 1500.
			gain = table[m_imageMode][m_volumeDiameter][0];
			offset = table[m_imageMode][m_volumeDiameter][1];
		} else {
			// With the filter off the program code is ignored and V1_WOCU_HU_ADJUST is always
			// read.
			gain = V1_WOCU_HU_ADJUST[m_imageMode][m_volumeDiameter][0];
			offset = V1_WOCU_HU_ADJUST[m_imageMode][m_volumeDiameter][1];
		}

		for (int i = 0; i < lut.length; i++) {
			// Clamping before the cast keeps values in short range; the cast then truncates, so
			// input 101 with 1.3 and -40 gives 91.3, stored as 91.
			double val = (i) * gain + offset;
			if (val < 0.0)
				val = 0.0;
			if (val > 32767)
				val = 32767.0;
			lut[i] = (short) val;
		}

		return lut;
	}

}
