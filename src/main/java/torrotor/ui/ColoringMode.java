/*
 * Declares three coloring modes with labels in declaration order; fromIndex falls back to gray
 * when the index is out of range.
 */
package torrotor.ui;

public enum ColoringMode {
	COLOR_GRAY,	

	COLOR_FUSION,
	
	COLOR_PLASMA;
	
	public static String[] getStrings() {
		return new String[]{"GRAY", "FUSION", "PLASMA"};
	}
	public static ColoringMode fromIndex(int index) {
		ColoringMode []vals = values();
		if (index>-1 && index<vals.length) {
			return vals[index];
		}
		return COLOR_GRAY;
	}
}
