/*
 * Shared colors and fonts for the monitoring screens, plus a lookup that turns a numeric device
 * status code into its translated label.
 */
package vallanix.monitoring;

import java.awt.Color;
import java.awt.Font;

import vallanix.res.DiagResource;

import cyrerex.RomexisLookAndFeel;

/**
 * Constants Class containing application colors, fonts, etc...
 */
public class Constants {
		// Colors
		public static final Color COLOR_BACKGROUND = new Color(238, 238, 230);
		/**
		 * Same RGB as ROMEXIS_BLUE_DARK, but a separate object, so changing one leaves the other
		 * as it is.
		 */
		public static final Color COLOR_SELECTED = new Color(95, 117, 169);

		// Colors
		public static final Color INSTRUMENT_BACKGROUND = new Color(238, 238, 230);
		public static final Color COLOR_IMAGE_BACKGROUND = new Color(245, 245, 241);
		/**
		 * Same RGB as ROMEXIS_BLUE_MEDIUM.
		 */
		public static final Color COLOR_IMAGE_BORDER = new Color(151, 169, 207);
		
		/**
		 * Refers to INSTRUMENT_BACKGROUND, so settings panels follow any change made to that
		 * color.
		 */
		public static final Color SETTING_BACKGROUND = INSTRUMENT_BACKGROUND;
		
		public static final Color ROMEXIS_BLUE_DARK = new Color(95, 117, 169);
		public static final Color ROMEXIS_BLUE_MEDIUM = new Color(151, 169, 207);
		
		// Fonts
		public static final Font FONT_SMALL = new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 10);
		/**
		 * Unlike FONT_SMALL, this font's family is fixed rather than taken from the look and feel.
		 */
		public static final Font FONT_BOLD = new Font("Verdana", Font.BOLD, 12);
		
		/**
		 * Get status string translation.
		 * 
		 * @param status the status code
		 * @return the translated status string
		 */
		public static String getDeviceStatusStr(int status) {
			// Codes 0 to 6 map to labels; any other value, including negatives, returns an empty
			// string, not null.
			switch(status) {
			case 0:
				return DiagResource.L_STATUS_UNKNOWN;
			case 1:
				return DiagResource.L_STATUS_NO_CONNECTION;
			case 2:
				return DiagResource.L_STATUS_OK;
			case 3:
				return DiagResource.L_STATUS_ERROR;
			case 4:
				return DiagResource.L_STATUS_USER_LOGGED_IN;
			case 5:
				return DiagResource.L_STATUS_PATIENT_SELECTED;
			case 6:
				return DiagResource.L_STATUS_TRIGGERED;
			default:
				return "";
			}
		}
}
