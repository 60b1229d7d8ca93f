/*
 * Converts a 32-bit tooth selection mask into tooth labels in two numbering schemes: sequential
 * numbers 1 to 32 with letters for primary teeth (system 1) and two-digit quadrant-tooth codes
 * (any other system value). Bit n of the mask is tooth position n+1; positions run in four
 * quadrants of eight. The constructor expands the mask into a boolean selection once, and the
 * range and label methods read that selection to build per-quadrant ranges, joined quadrant lists
 * or the single leftmost tooth.
 */
package sellemex.types;

public class ToothMask {
	
	/**
	 * Quadrants 1 and 3 run from the back tooth to the front one, quadrants 2 and 4 from front to
	 * back, matching the position order of the mask.
	 */
	private final static String[] MASK_PERMANENT_FDI = { 
		"18", "17", "16", "15", "14", "13", "12", "11",
		"21", "22", "23", "24", "25", "26", "27", "28",
		"38", "37", "36", "35", "34", "33", "32", "31",
		"41", "42", "43", "44", "45", "46", "47", "48"
	};
	
	/**
	 * Empty strings mark positions with no primary tooth.
	 */
	private final static String[] MASK_PRIMARY_FDI =  { 
		"", "", "", "55", "54", "53", "52", "51",
		"61", "62", "63", "64", "65",  "", "", "",
		"", "", "", "75", "74", "73", "72", "71",
		"81", "82", "83", "84", "85",  "", "", ""
	};
	
	private final static String[] MASK_PERMANENT_ADA =  { 
		"1", "2", "3", "4", "5", "6", "7", "8",
		"9", "10", "11","12", "13", "14", "15", "16",
		"17", "18", "19", "20", "21", "22", "23", "24",
		"25", "26", "27", "28", "29", "30", "31", "32"
	};

	private final static String[] MASK_PRIMARY_ADA =  { 
		"", "", "", "A", "B", "C", "D", "E",
		"F", "G", "H", "I", "J",  "", "", "",
		"", "", "", "K", "L", "M", "N", "O",
		"P", "Q", "R", "S", "T",  "", "", ""
	};

	/**
	 * Kept as given; m_Selection is derived from it once in the constructor.
	 */
	private int m_Mask;
	
	private boolean[] m_Selection;
	
	public ToothMask(int mask) {
		m_Mask = mask;
		m_Selection = ToothMask.selectionFromToothMask(mask);
	}

	/**
	 * @param range          represents the first index in the range, and the last, respectively
	 */
	private void findToothRange(int quadrant, int[] range) {
		
		// Quadrant is 1-based; quadrant 3 covers positions 16 to 23.
		int offset = (quadrant-1)*8;
		
		// Both entries stay -1 when no tooth in the quadrant is selected; otherwise they hold the
		// first and last selected positions, 0 to 7.
		range[0] = -1;
		range[1] = -1;
		
		for (int n=0; n<8; ++n) {
			
			if (m_Selection[n+offset]) {
				if (range[0] == -1) {
					range[1] = n;
					range[0] = n;
				}
				else {
					range[1] = n;
				}
			}
		}
	}

	/**
	 * Quadrant is 0-based and tooth 1-based here: quadrant 1 with tooth 3 gives 11.
	 */
	private String toothLabelADA(int quadrant, int tooth) {
		
		int atooth = tooth+8*quadrant;
		return Integer.toString(atooth);
	}

	private static String toothLabelFDI(int quadrant, int tooth) {
		
		int atooth;
		
		// Quadrants 1 and 3 store back-to-front, so position 1 in quadrant 1 becomes tooth 8,
		// giving 18.
		if ((quadrant == 1) || (quadrant == 3)) {
			atooth = 9-tooth;
		}
		else {
			atooth = tooth;
		}
		
		return String.format("%d%d", quadrant, atooth);
	}
	
	private static String  toothLabelADA(int toothIndex, boolean isPrimary) {
		
		if (isPrimary) {
			return MASK_PRIMARY_ADA[toothIndex];
		}
		else {
			return MASK_PERMANENT_ADA[toothIndex];
		}
	}
	
	private static String  toothLabelFDI(int toothIndex, boolean isPrimary) {
		if (isPrimary) {
			return MASK_PRIMARY_FDI[toothIndex];
		}
		else {
			return MASK_PERMANENT_FDI[toothIndex];
		}
	}
	
	public String makeQuadString(int toothIdSystem, int quadrant) {
		
		String strBeg = null;
		String strEnd = null;
		String str;
		
		int[] range = { -1, -1 };
			
		findToothRange(quadrant, range);
			
		if (range[1] == -1) {
			return null;
		}
		else {
			
			// Positions become 1-based before labeling; selected positions 2 to 4 in quadrant 1
			// become 3 to 5, giving 16-14 in FDI or 3-5 in ADA.
			++range[0];
			++range[1];
			
			if (toothIdSystem == 1) {
				strBeg = toothLabelADA(quadrant-1, range[0]);
				if (range[0] != range[1]) {
					strEnd = toothLabelADA(quadrant-1, range[1]);
				}
			}
			else {
				strBeg = toothLabelFDI(quadrant, range[0]);
				if (range[0] != range[1]) {
					strEnd = toothLabelFDI(quadrant, range[1]);
				}
			}
			
			if (strEnd == null) {
				str = strBeg;
			}
			else {
				str = strBeg + "-" + strEnd;
			}
			
			return str;
		}
	}
	
	/**
	 * Joins non-null quadrant strings with commas in quadrant order; null when no tooth is
	 * selected.
	 */
	public String makeQuadString(int toothIdSystem) {

		String str1 = makeQuadString(toothIdSystem, 1);
		String str2 = makeQuadString(toothIdSystem, 2);
		String str3 = makeQuadString(toothIdSystem, 3);
		String str4 = makeQuadString(toothIdSystem, 4);
		
		String str = str1;
		
		if (str2 != null) {
			if (str != null) {
				str += ", " + str2;
			}
			else {
				str = str2;
			}
		}
		
		if (str3 != null) {
			if (str != null) {
				str += ", " + str3;
			}
			else {
				str = str3;
			}
		}

		if (str4 != null) {
			if (str != null) {
				str += ", " + str4;
			}
			else {
				str = str4;
			}
		}
		
		return str;
	}
	
	public String makeLeftmostToothString(int toothIdSystem) {
		
		String str = null;
		
		int tooth = -1;
		int[] range1 = { -1, -1};
		int[] range2 = { -1, -1};
		int[] range3 = { -1, -1};
		int[] range4 = { -1, -1};
		
		int nQuad = 1;
		findToothRange(nQuad, range1);
		
		nQuad = 4;
		findToothRange(nQuad, range4);
		
		// Quadrants 1 and 4 are checked first; quadrants 2 and 3 are only considered when neither
		// has a selection.
		if (range1[0] < 0 && range4[1] < 0) {
			
			//no teeth on the left
			
			nQuad = 2;
			findToothRange(nQuad, range2);
			
			nQuad = 3;
			findToothRange(nQuad, range3);
			
			if (range2[0] >= 0 || range3[1] >= 0) {
				
				int left1, left2;
				
				left1 = range2[0];
				// Distance from the far end of quadrant 3 uses its last selected position,
				// mirroring quadrant 2's first position.
				left2 = 7 - range3[1];
	
				if (range2[0] >= 0 && range3[1] >= 0) {
					if (left1 < left2) {
						nQuad = 2;
						tooth = range2[0]+1;
					}
					else {
						nQuad = 3;
						tooth = range3[1]+1;
					}
				}
				else {
					if (range2[0] >= 0) {
						nQuad = 2;
						tooth = range2[0]+1;
					}
					else {
						nQuad = 3;
						tooth = range3[1]+1;
					}
				}
			}
		}
		else {

			//left 1 or left 4

			if (range1[0] >= 0  && range4[1] >= 0) {
				
				int left1, left4;
				
				left1 = range1[0];
				// With quadrant 1 at positions 2 to 5 and quadrant 4 at 0 to 6, left1 is 2 and
				// left4 is 1, so tooth 7 of quadrant 4 is chosen, labeled 47; ties go to quadrant
				// 4.
				left4 = 7 - range4[1];
				
				if (left1 < left4) {
					nQuad = 1;
					tooth = range1[0]+1;
				}
				else {
					nQuad = 4;
					tooth = range4[1]+1;
				}
			}
			else {
				if (range1[0] >= 0) {
					nQuad = 1;
					tooth = range1[0]+1;
				}
				else {
					nQuad = 4;
					tooth = range4[1]+1;
				}
			}
		}
		
		if (tooth <= -1) {
			str = null;
		}
		else {
			
			if (toothIdSystem == 1) {
				str = toothLabelADA(nQuad-1, tooth);
			}
			else {
				str = toothLabelFDI(nQuad, tooth);
			}
		}
		
		return str;
	}
	
	/**
	 * nBit is 1-based, and values of 1 or less test the lowest bit; nBit 3 tests the bit worth 4.
	 */
	public static boolean isBitSet(int num, int nBit) {
		
		int bit = 1;
		
		if (nBit > 1) {
			bit <<= nBit-1;
		}
		
		return (num & bit) != 0;
	}
	
	/**
	 * Returns 0 for arrays shorter than 32; only the first 32 entries are read.
	 */
	public static int makeToothMask(boolean[] toothSelection) {
		
		int mask = 0;
		
		if (toothSelection.length >= 32) {
			for (int n=0; n<32; ++n) {
				if (toothSelection[n]) {
					mask |= (1<<n);
				}
			}
		}
		
		return mask;
	}
	
	public static boolean[] selectionFromToothMask(int mask) {

		boolean[] toothSelection = new boolean[32];
		
		selectionFromToothMask(mask, toothSelection);
		return toothSelection;
	}

	public static void selectionFromToothMask(int mask, boolean[] toothSelection) {

		for (int n=0; n<toothSelection.length; ++n)
			toothSelection[n] = isBitSet(mask, n+1);
	}
	
	/**
	 * nTooth is a 1-based position into the 32-entry tables; primary labels are empty where no
	 * primary tooth exists.
	 */
	public static String getToothLabel(int nTooth, boolean isPrimary, int toothIdSystem) {
		
		String label;
		
		int index = nTooth-1;
		
		if (toothIdSystem == 1) {
			label = toothLabelADA(index, isPrimary);
		}
		else {
			label = toothLabelFDI(index, isPrimary);
		}
		
		return label;
	}
	
	public static String getToothLabel(int nTooth, int toothIdSystem) {
		
		int quad, tooth;
		
		if (toothIdSystem == 1) {
			return Integer.toString(nTooth);
		}
		else{
			
			quad = -1;
			tooth = -1;
			
			// Splits the 1-based position into quadrant and tooth; position 20 gives quadrant 3,
			// tooth 4, labeled 35.
			if (nTooth >=1 && nTooth <= 8) {
				quad = 1;
				tooth = nTooth;
			}
			else if (nTooth >=9 && nTooth <= 16) {
				quad = 2;
				tooth = nTooth-8;
			}
			else if (nTooth >=17 && nTooth <= 24) {
				quad = 3;
				tooth = nTooth-16;
			}
			else if (nTooth >= 25) {
				quad = 4;
				tooth = nTooth-24;
			}
			
			return toothLabelFDI(quad, tooth);
		}
	}
}
