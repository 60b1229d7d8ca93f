package sellemex.iclient;

import java.util.LinkedList;

import sellemex.types.CImage;

/**
 * Services of the CAD/CAM module, reached through IRxApplication.getServiceProvider.
 */
public interface ICadCamServices
{
	/**
	 * FDI tooth number for an ADA (universal) tooth number, indexed by the ADA number 1..32.
	 * Index 0 is not a tooth.
	 */
	public static final String[] TOOTH_ADA2FDI = { "",
		"18", "17", "16", "15", "14", "13", "12", "11",
		"21", "22", "23", "24", "25", "26", "27", "28",
		"38", "37", "36", "35", "34", "33", "32", "31",
		"41", "42", "43", "44", "45", "46", "47", "48" };

	/**
	 * TOOTH_ADA2FDI example: ADA 1 gives FDI 18, ADA 16 gives 28, ADA 17 gives 38, and ADA 32
	 * gives 48.
	 */
	public CImage getSelectedCaseImage();

	/**
	 * caseImage and the imported STL images are handed over together.
	 */
	public void addToCaseList(CImage caseImage, LinkedList<CImage> importedSTLs);
}
