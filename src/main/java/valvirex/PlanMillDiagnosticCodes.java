package valvirex;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Diagnostic code interpretation class
 * 
 *
 */
public class PlanMillDiagnosticCodes {

    private static final Logger logger = Logger.getLogger(PlanMillDiagnosticCodes.class);
    
    private static Hashtable<Integer, String> m_HelpTexts = new Hashtable<Integer, String>();
    private static Hashtable<Integer, String> m_ErrorTexts = new Hashtable<Integer, String>();
    
    static
    {
        //Help texts
        defineHelp(1, "Powered On");
        defineHelp(2, "Ready");
        defineHelp(3, "Initializing");
        defineHelp(4, "Loading job");
        defineHelp(5, "Insert block");
        defineHelp(6, "Ready milling");
        defineHelp(7, "Cancelling");
        defineHelp(8, "Finished");
    }
    
    /**
     * Private constructor
     */
    private PlanMillDiagnosticCodes()
    {
    }

    /**
     * Define an error text
     * 
     * @param code
     * @param text
     */
    private static void defineError(int code, String text)
    {
        // A repeated code replaces the earlier text.
        m_ErrorTexts.put(code, text);
    }
    
    /**
     * Get the diagnostic text by the code
     * 
     * @param code
     * @return String describing the code
     */
    public static String getDiagnosticText(int code)
    {
        // Returns null for any code without a defined entry.
        return m_ErrorTexts.get(code);
    }
    
    /**
     * Define a help text
     * 
     * @param code
     * @param text
     */
    static void defineHelp(int code, String text)
    {
        m_HelpTexts.put(code, text);
    }

    /**
     * Get help text based on code
     * 
     * @param code
     * @return help text
     */
    public static String getHelpText(int code)
    {
        return m_HelpTexts.get(code);
    }
}
