/*
 * Gives the display unit label for a numeric input type.
 */
package sytavio.ui;

import sytavio.enums.NumericInputType;

public class Units
{

	/**
	 * INTEGER, DECIMAL, any unlisted type and null all return null, so callers must handle a
	 * missing unit.
	 */
	public static String getUnitName(NumericInputType type)
	{
		if (type == NumericInputType.INTEGER) return null;
		else if (type == NumericInputType.PIECES) return "pcs";
		else if (type == NumericInputType.DECIMAL) return null;
		else if (type == NumericInputType.LENGTH) return "mm";
		else if (type == NumericInputType.AREA) return "sqr mm";
		else if (type == NumericInputType.VOLUME) return "ml";
		else if (type == NumericInputType.WEIGHT) return "mg";
		else return null;
	}

}
