/*
 * Reads and writes an encrypted license key file made of numbered "code=value" text lines. read
 * decrypts the file through a pipe and passes each line to parseValue, which fills a new CLicense.
 * write sends the text from print through a second pipe into the encrypter on a helper thread,
 * then appends a plain summary from printPlain whose lines start with ';'. The license last read
 * or written is kept in m_CLicense, and print and printPlain read it from there. Module lines
 * depend on order: a module code line must come before that module's user, expiry and feature
 * lines.
 */
package obrera.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.LinkedList;

import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.types.LicenseConstants;
import obrera.typesg.Feature;
import obrera.typesg.License;
import obrera.typesg.Module;

public class LicenseFile implements Serializable
{
    /** the file that is wrapped */
    private File m_File;
    /** CLicense object */
    private CLicense m_CLicense;

    /**
     * Separates the numeric code from its value on each text line that print writes.
     */
    private static final char DELIM_EQUAL  = '=';
    /**
     * Marks the end of the license text. read stops at the first line that starts with it, so
     * nothing after it is parsed, including the second marker.
     */
    private static final String DELIM_EOF  = "EOF";

    /**
     * constructor for the license key file wrapper.
     *
     * @param file the license key file
     */
    public LicenseFile(File file)
    {
        m_File = file;
    }

    /**
     * read the license key file.
     *
     * @return license key
     */
    public CLicense read()
    {
        // A new license and module list are built on each call, so a second read never merges with
        // the first.
        License license = new License();
        LinkedList<CModule> modules = new LinkedList<CModule>();

        m_CLicense = new CLicense(license, modules);

        try
        {
            // The decrypted text goes into this 4096-byte pipe, and the reader below reads it back
            // line by line.
            PipedInputStream in = new PipedInputStream(4096);
            PipedOutputStream out = new PipedOutputStream(in);

            Encrypter.getInstance().decrypt(new FileInputStream(m_File), out);

            BufferedReader br = new BufferedReader( new InputStreamReader( in ) );

            String line = br.readLine();

            // Stops at the end of the stream or at the EOF marker. Blank lines are skipped, and
            // every other line goes to parseValue in file order.
            while( line != null && !line.startsWith(DELIM_EOF) )
            {
                if( line.equals("") == false )
                {
                    parseValue(line, m_CLicense);
                }

                line = br.readLine();
            }
        }
        catch( FileNotFoundException ex )
        {
            // Failures are only printed. The method still returns m_CLicense with whatever lines
            // were parsed before the error, which may be none.
            ex.printStackTrace();
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

        return m_CLicense;
    }

    /**
     * write the license key.
     */
    public void write(CLicense clicense)
    {
        // Stored first because print and printPlain both read m_CLicense, not this parameter.
        m_CLicense = clicense;

        try
        {
            FileOutputStream fos = new FileOutputStream(m_File);

            PipedInputStream in = new PipedInputStream();
            PipedOutputStream out = new PipedOutputStream(in);

            PrintStream ps = new PrintStream ( out, false );

            // The text is printed into the pipe by its own thread while encrypt reads it here, so
            // a text longer than the pipe buffer does not block the writer.
            new Thread(() -> {
                print(ps);

                ps.flush();
                // Closing the print stream closes the pipe, which gives encrypt the end of input
                // it needs in order to return.
                ps.close();
            }, "LicenseFile.print").start();

            // The ciphertext is written to the file first, and the plain summary below is appended
            // after it in the same stream.
            Encrypter.getInstance().encrypt(in, fos);

            fos.flush();

            PrintStream ps2 = new PrintStream ( fos, false );

            printPlain(ps2);

            ps2.flush();
            // Closing ps2 also closes fos, and with it the file.
            ps2.close();

        }
        catch( FileNotFoundException ex )
        {
            ex.printStackTrace();

        }
        catch( IOException ex )
        {
            ex.printStackTrace();

        }
        catch( Exception ex )
        {
            ex.printStackTrace();

        }
    }

    /**
     * parses one "code=value" line of the decrypted license.
     */
    private void parseValue(String line, CLicense clicense)
    {
        // Only the first '=' splits the line, so a value may itself contain '='. A line with no
        // '=', or one that starts with '=', is ignored. For example, "=abc" gives sepIndex 0 and
        // returns at once.
        int sepIndex = line.indexOf('=');
        if (sepIndex <= 0)
            return;

        String key = line.substring(0, sepIndex);
        String value = line.substring(sepIndex + 1);

        try
        {
            // A non-numeric key or value throws NumberFormatException, which the catch below
            // handles, so a bad line is dropped on its own. Codes not listed here are ignored.
            int code = Integer.parseInt(key);

            // Codes 16 and 15 are tested outside the else-if chain, but each code still matches
            // only one branch.
            if (code == 16)
                clicense.getLicense().setVersion(Integer.parseInt(value));

            if (code == 15)
                clicense.getLicense().setSoftwareID(Integer.parseInt(value));

            if (code == 1)
                clicense.getLicense().setLicenseID(Integer.parseInt(value));
            else if (code == 2)
                clicense.getLicense().setName(value);
            else if (code == 3)
                clicense.getLicense().setEmail(value);
            else if (code == 4)
                clicense.getLicense().setDealer(value);
            else if (code == 14)
                clicense.getLicense().setCountry(value);
            else if (code == 5)
                clicense.getLicense().setExpiryDate(Integer.parseInt(value));
            else if (code == 6)
                clicense.getLicense().setNumberUsers(Integer.parseInt(value));
            else if (code == 7)
                clicense.getLicense().setComments(value);
            else if (code == 19)
                clicense.getLicense().setOrderNumber(value);
            else if (code == 18)
                clicense.setUniqueID(value);
            else if (code == 9)
            {
                // Each code 9 starts a new module at the end of the list, and codes 10, 12 and 17
                // then apply to the most recent module.
                CModule module = new CModule();
                module.getModule().setModuleCode(Integer.parseInt(value));
                clicense.getModules().addLast(module);
            }
            else if (code == 10)
            {
                // If no module exists yet, getLast throws NoSuchElementException, and the catch
                // below reports it and skips the line. For example, "9=3" followed by "10=5" gives
                // module 3 with 5 users.
                CModule module = clicense.getModules().getLast();
                module.getModule().setNumberUsers(Integer.parseInt(value));
            }
            else if (code == 12)
            {
                CModule module = clicense.getModules().getLast();

                Feature feature = new Feature();
                feature.setFeatureCode(Integer.parseInt(value));
                module.addFeature(feature);
            }
            else if (code == 17)
            {
                CModule module = clicense.getModules().getLast();
                module.getModule().setExpiryDate(Integer.parseInt(value));
            }
        }
        catch (Exception e)
        {
            // Errors are reported on standard output and not rethrown, so read carries on with the
            // next line.
            System.out.println("LicenseFile:parseValue:" + e);
            e.printStackTrace(System.out);
        }
    }

    private void print(PrintStream ps)
    {
        // Lines are written in the order 15, 1, 19, 2, 3, 4, 14, 5, 6, 7, 16, 18. Each module then
        // gets 9, 10, 17 and one 12 per feature, which is the order parseValue needs for module
        // lines.
        License license = m_CLicense.getLicense();

        ps.print(15);
        ps.print(DELIM_EQUAL);
        ps.print(license.getSoftwareID());
        ps.println();

        ps.print(1);
        ps.print(DELIM_EQUAL);
        ps.print(license.getLicenseID());
        ps.println();

        // With no order number, the code is left out and the line starts with '=', which
        // parseValue ignores. The unique ID below is handled the same way.
        if( license.getOrderNumber() != null )
        {
            ps.print(19);
        }

        ps.print(DELIM_EQUAL);
        ps.print(license.getOrderNumber());
        ps.println();

        ps.print(2);
        ps.print(DELIM_EQUAL);
        ps.print(license.getName());
        ps.println();

        ps.print(3);
        ps.print(DELIM_EQUAL);
        ps.print(license.getEmail());
        ps.println();

        ps.print(4);
        ps.print(DELIM_EQUAL);
        ps.print(license.getDealer());
        ps.println();

        ps.print(14);
        ps.print(DELIM_EQUAL);
        ps.print(license.getCountry());
        ps.println();

        ps.print(5);
        ps.print(DELIM_EQUAL);
        ps.print(license.getExpiryDate());
        ps.println();

        ps.print(6);
        ps.print(DELIM_EQUAL);
        ps.print(license.getNumberUsers());
        ps.println();

        ps.print(7);
        ps.print(DELIM_EQUAL);
        ps.print(license.getComments());
        ps.println();

        ps.print(16);
        ps.print(DELIM_EQUAL);
        ps.print(license.getVersion());
        ps.println();

        if( m_CLicense.getUniqueID() != null )
        {
            ps.print(18);
        }
        ps.print(DELIM_EQUAL);
        ps.print(m_CLicense.getUniqueID());
        ps.println();

        LinkedList<CModule> cmodules = m_CLicense.getModules();
        // The module code line comes first, so that on reading, the 10, 17 and 12 lines that
        // follow attach to this module.
        for (CModule cmodule : cmodules)
        {
            Module module = cmodule.getModule();

            ps.print(9);
            ps.print(DELIM_EQUAL);
            ps.print(module.getModuleCode());
            ps.println();

            ps.print(10);
            ps.print(DELIM_EQUAL);
            ps.print(module.getNumberUsers());
            ps.println();

            ps.print(17);
            ps.print(DELIM_EQUAL);
            ps.print(module.getExpiryDate());
            ps.println();

            LinkedList<Feature> features = cmodule.getFeatures();
            for (Feature feature : features)
            {
                ps.print(12);
                ps.print(DELIM_EQUAL);
                ps.print(feature.getFeatureCode());
                ps.println();
            }
        }

        ps.print(DELIM_EOF);
        ps.println();

        ps.print(DELIM_EOF);
        ps.println();
    }

    private void printPlain(PrintStream out)
    {
        // The software ID is used directly as an index into SOFTWARE_ARRAY, so it must lie within
        // that array's bounds.
        out.append("\n;License for " + LicenseConstants.SOFTWARE_ARRAY[m_CLicense.getLicense().getSoftwareID()]);

        out.append("\n;License number: ");
        out.append(String.valueOf(m_CLicense.getLicense().getLicenseID()));

        out.append("\n;Order Number: ");
        out.append(m_CLicense.getLicense().getOrderNumber());

        out.append("\n;Licensed to: ");
        out.append(m_CLicense.getLicense().getName());

        out.append("\n;Number of users: ");
        out.append(String.valueOf(m_CLicense.getLicense().getNumberUsers()));

        out.append("\n;Expiry date: ");
        out.append(""+m_CLicense.getLicense().getExpiryDate());

        out.append("\n;Version: ");
        out.append(""+m_CLicense.getLicense().getVersion());

        LinkedList<CModule> cmodules = m_CLicense.getModules();
        for (CModule cmodule : cmodules)
        {
            Module module = cmodule.getModule();

            out.append("\n;");
            // Module and feature codes are shown by name through FeatureCode.fromInt.
            out.append(FeatureCode.fromInt(module.getModuleCode()).toString());
            // The user count, in parentheses, and the expiry, after a colon, appear only when
            // greater than zero.
            if( module.getNumberUsers() > 0 )
            {
                out.append("(");
                out.append(String.valueOf(module.getNumberUsers()));
                out.append(")");
            }

            if( module.getExpiryDate() > 0 )
            {
                out.append(": ");
                out.append(String.valueOf(module.getExpiryDate()));
            }

            LinkedList<Feature> features = cmodule.getFeatures();
            for (Feature feature : features)
            {
                out.append("\n;");
                out.append(FeatureCode.fromInt(feature.getFeatureCode()).toString());
                out.append("(");
                out.append(String.valueOf(module.getNumberUsers()));
                out.append(")");
            }
        }
    }
}
