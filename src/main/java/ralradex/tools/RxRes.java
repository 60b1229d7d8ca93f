/*
 * Holds the process-wide language, country and optional override directory used to load localized
 * string bundles, and looks strings up in them. setLocale and setAltPath change static state that
 * every later getResBundle call reads. getResBundle loads a properties file from the override
 * directory when one exists for the language, otherwise it uses the classpath bundle lookup;
 * either way it remembers the bundle name. The first getResString overload falls back to the US
 * English bundle of that remembered name when a key is missing or blank.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * All resource strings and some other resource related positions shall be
 * located on this class.
 * 
 */
public class RxRes {
    // ********************************************************
    // RxRes shall not be instantiated except from same package or subclasses
    protected RxRes() {
    }

    // ********************************************************
    // Default Language:
    public final static String DEFAULT_LANGUAGE = "en";
    public final static String DEFAULT_COUNTRY = "US";

    private static String m_strLanguage = DEFAULT_LANGUAGE;
    private static String m_strCountry = DEFAULT_COUNTRY;
    private static String m_AltPath = null;

    public static Locale getLocale() {
        return new Locale(m_strLanguage, m_strCountry);
    }

    public static String getLanguage() {
        return new String(m_strLanguage);
    }

    public static boolean canUseBasicFont() {
        return false;
    }

    /**
     * setAltPath - this path will override local resource path for
     * translations
     * 
     * @param path
     */
    public static void setAltPath(String path) {
        // One leading and one trailing double quote are removed and a separator is appended, so
        // "/opt/res" in quotes becomes /opt/res/ on Unix.
        if(path.startsWith("\"")) {
            path= path.substring(1, path.length());
        }
        if(path.endsWith("\"")) {
            path= path.substring(0, path.length()-1);
        }
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        m_AltPath = new String(path);
        System.out.println("RxRes:setAltPath:" + path + ":" + File.separator);
    }

    public static void setLocale(String strLanguage, String strCountry) {
        m_strLanguage = strLanguage;
        // The country changes only when a non-blank one is given or the language is not en:
        // setLocale("en", null) keeps the previous country, while setLocale("de", null) sets it to
        // the empty string.
        if (strCountry != null && strCountry.trim().length() >= 1
                || !m_strLanguage.equals(DEFAULT_LANGUAGE)) {
            m_strCountry = strCountry != null ? strCountry : "";
        }
    }

    // ********************************************************
    // All strings in use
    protected static ResourceBundle getResBundle(String strFileName) {
        Locale currentLocale = null;
        // Remembered for the fallback in getResString, which uses the most recently loaded name
        // rather than the name of the bundle passed to it.
        m_LastBundle=new String(strFileName);
        if (m_strLanguage.equals(DEFAULT_LANGUAGE)
                && m_strCountry.equals(DEFAULT_COUNTRY)) {
            currentLocale = Locale.US;
        } else {
            currentLocale = new Locale(m_strLanguage, m_strCountry);
        }
        if (m_AltPath != null) {
            // Only the language goes into the override file name, e.g. strings_de.properties; a
            // bundle read from such a file has no parent bundle to fall back to.
            String filename = m_AltPath + strFileName + "_" + m_strLanguage + ".properties";
            File file = new File(filename);
            if (file.exists()) {
                System.out.println("RxRes:getResBundle:loading resource from file:" 
                        + filename );
                try {
                PropertyResourceBundle rb=new PropertyResourceBundle(new FileInputStream(file));
                return rb;

                }
                catch(IOException ex) {
                    ex.printStackTrace(System.out);
                    return ResourceBundle.getBundle(strFileName, currentLocale);
                }
            } else {
                System.out.println("RxRes:getResBundle:resource file:" 
                        + filename + " does not exist");
                return ResourceBundle.getBundle(strFileName, currentLocale);
            }
        }

        // Temporarily set the default locale so the bundle lookup falls back to it
        Locale oldDefault = Locale.getDefault();
        Locale.setDefault(currentLocale);
        ResourceBundle rb=ResourceBundle.getBundle(strFileName, currentLocale);
        Locale.setDefault(oldDefault);
        return rb;
    }
    static String m_LastBundle;
    
    protected static String getResString(ResourceBundle bundle,
            String strKey) {
        String str = null;
        try {
            str = bundle.getString(strKey);
            if(str.trim().length()<1) {
                throw new Exception("Empty String for:"+strKey+":in:"+m_LastBundle+"_"+bundle.getLocale());
            }
        } catch (Exception ex) {
            System.out.println("RxRes:getResString:" + ex.getLocalizedMessage());
            //try to get a correct resource
            ResourceBundle rb=ResourceBundle.getBundle(m_LastBundle,new Locale("en","US"));
            try {
                if(rb!=null) {
                    str=rb.getString(strKey);
                    return str.trim();
                }
            }
            catch(Exception exx) {
                
            }
            str = ex.getMessage();
        }
        if(str!=null) {
            return str.trim();
        }
        return str;
    }

    protected static String getResString(ResourceBundle bundle,
            String strKey, String defaultValue) {
        // A null bundle returns the default as given; a missing key returns the default trimmed,
        // or null if the default is null.
        if (bundle == null) {
            return defaultValue;
        }
        String str = null;
        try {
            str = bundle.getString(strKey);
        } catch (Exception ex) {
            str = defaultValue;
        }
        if(str!=null) {
            return str.trim();
        }
        return str;
    }
}
