package lanvalin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Resource class that handles localization and other text handling for garrerex messages.
 */
public class GarrerexRes {
	/** Class logger. */
	private static final Logger logger = Logger.getLogger(GarrerexRes.class);

	/** Default language (English) 2 letter code. */
	public static final String DEFAULT_LANGUAGE = "en";

	/** Default 2 letter country code for country (US for United States). */
	public static final String DEFAULT_COUNTRY = "US";

	/** Stored language 2 letter code (en default). */
	private static String m_strLanguage = DEFAULT_LANGUAGE;

	/** Stored country 2 letter code (US default). */
	private static String m_strCountry = DEFAULT_COUNTRY;

	/**
	 * Directory prefix for property files; null means bundles come only from the classpath.
	 * setAltPath always ends it with File.separator.
	 */
	private static String m_AltPath = null;

	/** Last Bundle Filename used For Res Bundles.resource file if we need to fail over */
	static String m_LastBundle = null;

	/**
	 * Default Constructor
	 */
	protected GarrerexRes() {

	}

	/**
	 * Returns the locale that will be used for language and country.
	 * @return locale used
	 */
	public static Locale getLocale() {
		// A new Locale on each call, so changing it has no effect on the stored language and
		// country.
		return new Locale(m_strLanguage, m_strCountry);
	}

	/**
	 * Gets the language that is used.
	 * @return Language that is used
	 */
	public static String getLanguage() {
		return (new String(m_strLanguage));
	}

	/**
	 * Tests if a font is available for font label component or icon used.
	 * @return true if the font can be used otherwise else false
	 */
	public static boolean canUseBasicFont() {
		return false;
	}

	/**
	 * Sets a directory to find the resource bundles in.
	 * @param path the full path to prepend to the resource bundle
	 */
	public static void setAltPath( String path ) {
		// Strips one surrounding double quote at each end, so a quoted path such as "C:\res\"
		// becomes C:\res\ before the separator check.
		if( path.startsWith("\"") )
			path = path.substring(1, path.length());
		if( path.endsWith("\"") )
			path = path.substring(0, path.length() - 1);
		
		// getResBundle joins this prefix directly to the bundle name, so the separator must be
		// present.
		if( !path.endsWith(File.separator) )
			path = path + File.separator;

		m_AltPath = new String(path);
		logger.info("RxRes:setAltPath:"+path+":"+File.separator);
	}

	/**
	 * Sets the locale. An empty country is ignored when the language is English.
	 * @param strLanguage two letter language
	 * @param strCountry two letter country
	 */
	public static void setLocale(String strLanguage, String strCountry) {
		// The language is always stored; a null language makes the equals call below throw.
		m_strLanguage = strLanguage;

		// With English and an empty or null country, the old country is kept, so "en" plus ""
		// after "fi","FI" gives en_FI.
		if (strCountry == null || strCountry.trim().length() < 1) {
			if (m_strLanguage.equals("en")) {
				return;
			}
		}

		m_strCountry = strCountry;
	}

	/**
	 * Gets the resource bundle for the filename.
	 * @param strFileName name of the resource bundle file
	 * @return resource bundle
	 */
	protected static ResourceBundle getResBundle(String strFileName) {
		// Remembered so getResString can fall back to the en_US version of the same bundle when a
		// value is blank.
		m_LastBundle = new String(strFileName);

		Locale currentLocale = null;

		if (m_strLanguage.equals("en") && m_strCountry.equals("US"))
			currentLocale = Locale.US;
		else
			currentLocale = new Locale(m_strLanguage, m_strCountry);

		if( m_AltPath != null )
		{
			// The alternate file name carries only the language, not the country: "Msgs" with "fi"
			// gives <alt>Msgs_fi.properties.
			String filename = m_AltPath +strFileName + "_" + m_strLanguage + ".properties";
			File file = new File( filename );
			if( file.exists() )
			{
				logger.info("RxRes:getResBundle:loading resource from file:"+filename);
				try {
					// The file is used as is, with no parent bundle, so keys missing from it are
					// not looked up elsewhere.
					PropertyResourceBundle rb = new PropertyResourceBundle( new FileInputStream(file) );
					return( rb );
				} 
				catch (IOException ex) {
					logger.info(ex.toString(), ex);
					return( ResourceBundle.getBundle(strFileName, currentLocale) );
				}
			} // if this file exists
			else
			{
				logger.info("RxRes:getResBundle:resource file:"+filename+" does not exist");
				// if the file doesn't exist - just go get one as normal
				return( ResourceBundle.getBundle(strFileName, currentLocale) );
			}
		}

		// The JVM default locale is switched for the lookup so that the fallback search uses the
		// chosen locale and not the host's locale. It is then restored; if getBundle throws, the
		// default stays changed.
		Locale oldDefault = Locale.getDefault();
		Locale.setDefault(currentLocale);
		ResourceBundle rb = ResourceBundle.getBundle(strFileName, currentLocale);
		Locale.setDefault(oldDefault);

		return (rb);
	}

	/**
	 * Get a string from the resource string.
	 * @param bundle resource bundle that contains the string
	 * @param strKey string key
	 * @return the string if the string key is found- otherwise error description is returned in the string.
	 */
	protected static String getResString(ResourceBundle bundle,
			String strKey) {
		String str = null;

		// if empty check US.

		str = bundle.getString(strKey);

		// A blank value counts as missing and is looked up again in the en_US bundle named by
		// m_LastBundle, which is the last one loaded, not always the one passed in.
		if (str.trim().length() < 1) {
			Exception ex = new Exception("Empty String for:"+strKey+":in:"+m_LastBundle+"_"+bundle.getLocale());
			logger.info("RxRes:getResString:"+ex.getLocalizedMessage());

			// now get the resource string from the last if it fails

			ResourceBundle rb = ResourceBundle.getBundle(m_LastBundle, new Locale("en", "US"));
			if (rb != null) {
				str = rb.getString(strKey);
				return (str.trim());
			}

			str = ex.getMessage();
		}

		if (str != null)
			return (str.trim());

		return (str);

	}


	/**
	 * Get a string from the resource string.
	 * @param bundle resource bundle that contains the string
	 * @param strKey string key
	 * @param defaultValue the default value to return
	 * @return the string if the string key is found- otherwise the default string
	 */
	protected static String getResString(ResourceBundle bundle,
			String strKey,
			String defaultValue) {

		if (bundle == null)
			return (defaultValue);

		String str = null;
		// getString throws MissingResourceException for an unknown key, so defaultValue is used
		// in that case as well as when the bundle is null.
		try {
			str = bundle.getString(strKey);
		} catch (MissingResourceException ex) {
			str = defaultValue;
		}

		if (str == null)
			str = defaultValue;

		if (str != null)
			return (str.trim());

		return (str);

	}


}
