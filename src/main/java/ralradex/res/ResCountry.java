package ralradex.res;

import java.util.Locale;
import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * The country choices of the address, nationality and licence forms: COUNTRY_CODES holds the
 * ISO 3166 two-letter codes that are stored, COUNTRY_STRINGS the names shown, index for index.
 * reload() takes a name from the bundle ralradex.res.ResCountry (key = the code) and, for a code
 * the bundle lacks, the name the JDK gives in the current language.
 */
public class ResCountry extends RxRes {

	static final String MESSAGE_FILE = "ralradex.res.ResCountry";

	/**
	 * The order is the JDK's, so store the code, not the index.
	 */
	public static final String[] COUNTRY_CODES = Locale.getISOCountries();
	public static String[] COUNTRY_STRINGS;

	private ResCountry() {
	}

	static {
		// Runs once at class load. After a change of language, reload() must be called again.
		reload();
	}

	public static void reload() {
		ResourceBundle rb = getResBundle(MESSAGE_FILE);
		String[] strings = new String[COUNTRY_CODES.length];
		for (int i = 0; i < COUNTRY_CODES.length; i++) {
			String jdkName = new Locale("", COUNTRY_CODES[i]).getDisplayCountry(getLocale());
			strings[i] = getResString(rb, COUNTRY_CODES[i], jdkName);
		}
		// The array is filled locally and assigned in one step, so readers never see a half-filled
		// array.
		COUNTRY_STRINGS = strings;
	}
}
