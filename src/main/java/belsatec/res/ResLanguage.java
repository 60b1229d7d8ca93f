package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * The languages a person can be given: their codes, and their names read by reload() from the
 * bundle belsatec.res.ResLanguage under the keys LANGUAGE_&lt;code&gt;. The two arrays run in the
 * same order, so a combo box index maps to a code.
 */
public class ResLanguage extends RxRes {

	/**
	 * The order has to match LANGUAGE_STRINGS, and an index into one array selects the same
	 * language in the other.
	 */
	public static final String[] LANGUAGE_CODES = { "en", "cn", "zh", "cs", "da", "nl", "et", "fi", "fr", "de", "hu",
			"it", "jp", "lt", "no", "pl", "ro", "ru", "sk", "es", "sv", "tr", "uk" };

	/**
	 * The array is filled in place, so holders of it see the names reload() reads.
	 */
	public static final String[] LANGUAGE_STRINGS = new String[LANGUAGE_CODES.length];

	static final String MESSAGE_FILE = "belsatec.res.ResLanguage";

	private ResLanguage() {
	}

	static {
		// The names are read when the class loads, so they are there on first use.
		reload();
	}

	public static void reload() {
		ResourceBundle rb = getResBundle(MESSAGE_FILE);
		for (int i = 0; i < LANGUAGE_CODES.length; i++) {
			// Key for a code: "de" gives LANGUAGE_de.
			LANGUAGE_STRINGS[i] = getResString(rb, "LANGUAGE_" + LANGUAGE_CODES[i]);
		}
	}
}
