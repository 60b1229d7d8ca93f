/*
 * Expands placeholder codes in a command-line template with a person's data and output file names,
 * and can split the result into arguments. formatCommandLine walks the template once, replacing
 * each percent sign plus a code letter from the I_ constants with the matching value.
 * formatCommandLineAsList runs that expansion and then tokenizes it, keeping double-quoted
 * segments together. The class holds no state and cannot be instantiated, so both methods are used
 * statically.
 */
package belsatec.types;

import java.util.LinkedList;
import java.util.Scanner;
import java.util.regex.Pattern;

import ralradex.types.RxSettings;

import solmetra.types.CPerson;
import solmetra.typesg.Person;

public class CommandLine 
{
    /*
     * Substitution constants
     */
    
    public static final String OPT_PATIENT_ID = "%P";
    /**
     * The OPT_ strings spell out the template codes; the parser itself only compares the character
     * after the percent sign against the I_ constants below.
     */
    public static final String OPT_FIRST_NAME = "%F";
    public static final String OPT_LAST_NAME = "%L";
    public static final String OPT_DATE_OF_BIRTH = "%D";
    public static final String OPT_UNFORMATTED_DOB = "%U";
    public static final String OPT_OUTPUT_FILENAME = "%O";
    public static final String OPT_PATIENT_OTHER_ID = "%I";
    public static final String OPT_PATIENT_EXTERNAL_ID = "%E";
    public static final String OPT_OUTPUT_FILE_LIST = "%S";
    public static final String OPT_DOLPHIN_FILE_LIST = "%T";
    
    private static final char I_PCT = '%';
    private static final char I_ID = 'P';
    private static final char I_OTHER_ID = 'I';
    private static final char I_EXTERNAL_ID = 'E';
    private static final char I_FIRST_NAME = 'F';
    private static final char I_LAST_NAME = 'L';
    private static final char I_DOB = 'D';
    private static final char I_UNFORMATTED_DOB = 'U';
    private static final char I_OUTPUT_FILENAME = 'O';
    private static final char I_OUTPUT_FILE_LIST = 'S';
    private static final char I_DOLPHIN_FILE_LIST = 'T';
    
    private static final String S_PCT = "%";
    
    /*
     * Prevent instantiation
     */
    private CommandLine() { }
    
    /*
     * Realizes a command line substitute and returns the generated command
     * line. Supported substitution arguments are
     *   %P  - the pat.id
     *   %I  - the other id
     *   %E  - the external id
     *   %D  - the date of birth, formatted acc. to the locale
     *   %U  - the unformatted date of birth
     *   %F  - the first name
     *   %L  - the last name
     *   %O  - output file name
     *   %S  - quoted list of output file names
     *   %T  - output file names with Dolphin parameters
     *   %%  - a percent sign
     */
    public static String formatCommandLine(String commandLine, CPerson cperson, String outputFileName)
    {
        // Passing a null list means %S and %T expand to nothing in this overload.
        return formatCommandLine( commandLine, cperson, outputFileName, null);
    }
    
    public static String formatCommandLine(String commandLine, CPerson cperson, String outputFileName, LinkedList<String> listOfOutputFileNames)
    {
        // Display ID format
        final int pidUsage = RxSettings.getGN(52, 0);
        
        // local defines for a shorter notation
        Person person = cperson.getPerson();
        
        // The buffer is pre-sized to five times the template length as a capacity hint; it still
        // grows if a substitution is longer.
        char carr[] = commandLine.toCharArray();
        StringBuffer sb = new StringBuffer(5*carr.length);
        
        int len = carr.length;
        for (int n = 0; n < len; n++)
        {
            // A percent sign in the last position has no code letter after it and is copied
            // unchanged, so "50%" stays "50%".
            if ( carr[n] == I_PCT && n < len-1 )
            {
                // Before returning the replacement string, advance one index in carr
                String str = null;

                // Each branch sets str; an unknown letter, a getter that returns null, or %S or %T
                // with a null list leaves str null.
                char c = carr[n + 1];
                if ( c == I_ID )
                    str = cperson.getDispID(pidUsage);
                else if ( c == I_OTHER_ID )
                    str = cperson.getPerson().getOtherID();
                else if ( c == I_EXTERNAL_ID )
                    str = cperson.getPerson().getExternalID();
                else if ( c == I_FIRST_NAME )
                    str = person.getFirstName();
                else if ( c == I_LAST_NAME )
                    str = person.getLastName();
                else if ( c == I_DOB )
                    str = cperson.getBirthDate();
                else if ( c == I_UNFORMATTED_DOB )
                    str = Integer.toString(person.getDateOfBirth());
                else if ( c == I_OUTPUT_FILENAME )
                    str = outputFileName;
                else if ( c == I_OUTPUT_FILE_LIST && listOfOutputFileNames != null )
                {
                    // Each name is double-quoted and followed by a space, then the final space is
                    // cut off: ["a", "b c"] gives "a" "b c" with the quotes included; an empty
                    // list gives "".
                    String t = "";
                    for(String name: listOfOutputFileNames)
                    {
                        t+="\""+name+"\"" +" ";
                    }
                    if(t.length()>0)
                        str = t.substring(0,t.length()-1);
                    else
                        str = t;
                }
                else if ( c == I_DOLPHIN_FILE_LIST && listOfOutputFileNames != null )
                {
                    String t = "";
                    // Names are paired in order with these three flags, e.g. ["x", "y"] gives
                    // /FACESCAN "x" /UPPER_ARCH "y".
                    String[] dolphin_pars = {"/FACESCAN","/UPPER_ARCH","/LOWER_ARCH"};
                    int parc=0;
                    for(String name: listOfOutputFileNames)
                    {
                        String dp = dolphin_pars[parc++];
                        t+=dp + " \"" + name+"\"" +" ";
                        // Stops after the third name; any further names are ignored.
                        if(parc>=dolphin_pars.length)
                            break;
                    }
                    if(t.length()>0)
                        str = t.substring(0,t.length()-1);
                    else
                        str = t;
                }
                else if ( c == I_PCT )
                    str = S_PCT;
                // With str null nothing is appended and the letter is still skipped, so "a%Xb"
                // becomes "ab".
                if(str!=null)
                    sb.append(str);
                // Skips the code letter, so "%%" yields a single percent sign and the second one
                // is not read as the start of a new code.
                n++;
            }
            else
                sb.append(carr[n]);
        }
        
        return sb.toString();
    }

    /*
     * Similar to the functionality above, but this returns a list of tokens
     * in the string instead.
     */
    public static LinkedList<String> formatCommandLineAsList(String commandLine, CPerson cperson, String outputFileName, LinkedList<String> listOfOutputFileNames)
    {
        String cmdLine = formatCommandLine(commandLine, cperson, outputFileName, listOfOutputFileNames);
        
        // The scanner walks the already expanded string, not the raw template.
        Scanner sc = new Scanner(cmdLine);
        // Matches either a double-quoted run, capturing what is inside the quotes, or a run of
        // non-whitespace; e.g. /FACESCAN "a b.stl" gives the two tokens /FACESCAN and a b.stl.
        final Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
        
        String token;
        int i = 0;
        
        LinkedList<String> args = new LinkedList<String>();
        // findInLine searches only up to the next line separator, so if a substituted value
        // contains a line break, tokens after it are not returned.
        while ( (token = sc.findInLine(pattern)) != null )
        {
            // Group 1 is the quoted content without its quotes and can be empty, so "" adds an
            // empty string; otherwise group 2 holds the bare token.
            args.add(sc.match().group(1) != null ? sc.match().group(1) : sc.match().group(2));
            i++;
        }
        
        return args;
    }
    
}
