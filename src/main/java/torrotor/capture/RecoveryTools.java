/*
 * Converts a key=value metadata file from the reconstruction host into the didapi parameter
 * format, and shifts every character of a file up or down by one in place. The conversion reads
 * the source line by line and renames known keys through a static table. It expands or recodes
 * some values, drops keys that are not in the table, and ends with fixed device lines. The shift
 * routines write to a sibling .tmp file and swap it in only after the whole file was processed;
 * decrypt reverses encrypt by shifting the other way.
 */
package torrotor.capture;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

public class RecoveryTools
{
    /**
     * Private so the class is used only through its static methods.
     */
    private RecoveryTools()
    {
    }
    
    
    // map reco metadata parameter key -> didapi metadata key
    private static Hashtable<String, String> m_RecoToDidapiKeyMap = new Hashtable<String, String>();
    
    // fill map
    static
    {
        // Keys missing from this table are skipped by the conversion. Lookup is case-sensitive, so
        // a source key "KV" would not match "kv". The table is filled once at class load and only
        // read afterwards.
        m_RecoToDidapiKeyMap.put("program", "program");
        m_RecoToDidapiKeyMap.put("kv" , "m_kV");
        m_RecoToDidapiKeyMap.put("ma" , "m_mA");
        m_RecoToDidapiKeyMap.put("exptime" , "exptime");
        m_RecoToDidapiKeyMap.put("promaxsw" , "devSwVersion");
        m_RecoToDidapiKeyMap.put("mainname" , "m_MainName");
        m_RecoToDidapiKeyMap.put("subname" , "m_SubName");
        m_RecoToDidapiKeyMap.put("dap", "m_DAP");
        m_RecoToDidapiKeyMap.put("jawsize" , "jawsize");
        m_RecoToDidapiKeyMap.put("jawgeom" , "jawgeom");
        m_RecoToDidapiKeyMap.put("sensorserial" , "m_szDimaxSerialNumber");
        m_RecoToDidapiKeyMap.put("smartpanHeight" , "m_raw_height");
        m_RecoToDidapiKeyMap.put("smartpanWidth" , "m_raw_width");
        m_RecoToDidapiKeyMap.put("segmask", "segmentY"); // written as segmentY and segmentX
        m_RecoToDidapiKeyMap.put("patientSize", "patient_size");
        m_RecoToDidapiKeyMap.put("panLayerPos", "layermm");
    }
    
    
    /**
     * Convert reco metadata file to didapi metadata file format
     * @param recoMetadataFile
     * @param targetDidapiFile
     * @return true on success
     */
    public static boolean convertMetadataFileToDidapiFormat(String recoMetadataFile, String targetDidapiFile)
    {
        // Becomes true only after all lines are written and both streams are closed. Any
        // exception, such as a missing source or an unwritable target, leaves it false and is
        // printed instead of thrown.
        boolean success = false;
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(recoMetadataFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(targetDidapiFile)));
    
            // Every output line ends with CR LF whatever the platform's own line separator is.
            String CR_LF = "\r\n";
            
            // begin metadata
            writer.write("[PARAMS]" + CR_LF + CR_LF);
    
            String line = null;
            while ( (line = reader.readLine()) != null)
            {
                // Splitting on '=' turns "kv = 70" into the key "kv " (trimmed to "kv") and the
                // value " 70", which is not trimmed. "a=b=c" keeps only "b". "key=" yields a
                // single element because trailing empty strings are dropped, so that line is
                // skipped.
                String[] keyAndVal = line.split("=");
                if (keyAndVal.length > 1) // don't care about lines without value
                {
                    String oldKey = keyAndVal[0].trim();
                    String newKey = m_RecoToDidapiKeyMap.get(oldKey);
                    if (newKey != null)
                    {
                        String value = keyAndVal[1];
                        // By default the renamed key is written with the original value. The
                        // branches below may replace this line, write extra lines before it, or
                        // null it out.
                        String newLine = newKey + "=" + value;
                        // Each height alias is written before the mapped line. For example,
                        // "smartpanHeight=1200" yields img_size.cy, cal_height and roi_size.cy,
                        // each =1200, followed by m_raw_height=1200. Width works the same way with
                        // four aliases followed by m_raw_width.
                        if (oldKey.equals("smartpanHeight"))
                        {
                            // also "img_size.cy", "cal_height", "roi_size.cy"
                            writer.write("img_size.cy=" + value + CR_LF);
                            writer.write("cal_height=" + value + CR_LF);
                            writer.write("roi_size.cy=" + value + CR_LF);
                        }
                        else if (oldKey.equals("smartpanWidth"))
                        {
                            // also "img_size.cx", "m_col_counter", "cal_width", "roi_size.cx"
                            writer.write("img_size.cx=" + value + CR_LF);
                            writer.write("m_col_counter=" + value + CR_LF);
                            writer.write("cal_width=" + value + CR_LF);
                            writer.write("roi_size.cx=" + value + CR_LF);
                        }
                        else if (oldKey.equals("program"))
                        {
                            // The value is parsed as a double and rounded, so "5100.0" becomes
                            // 5100, which maps to m_magnification=150; that line is written before
                            // "program=5100.0". An unparsable or negative value, or an unlisted
                            // program, adds no magnification line, but the program line itself is
                            // still written.
                            int program = -1;
                            try
                            {
                                double d = Double.parseDouble(value);
                                program = (int)Math.round(d);
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }
                            
                            if (program >= 0)
                            {
                                int magnf = getMagnificationValue(program);
                                if (magnf >= 0)
                                {
                                    writer.write("m_magnification=" + magnf + CR_LF);
                                }
                            }
                        }
                        else if (oldKey.equals("exptime"))
                        {
                            // The value is multiplied by 1000, so "0.25" is written as "250.0". A
                            // value that does not parse as a number is passed through unchanged.
                            String expTime = value;
                            try
                            {
                                double d = Double.parseDouble(value);
                                expTime = Double.toString(d * 1000.0);
                                expTime.replaceAll(",", "."); // decimal separator
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }
                            newLine = newKey + "=" + expTime;
                        }
                        else if (oldKey.equals("jawsize"))
                        {
                            // The rounded value is recoded as 0→2, 1→0 and 2→1. Any other number,
                            // such as 3, and any non-numeric text are written exactly as received.
                            String jaw = value;
                            try
                            {
                                double d = Double.parseDouble(value);
                                int nVal = (int)Math.round(d);
                                if (nVal == 0)
                                    jaw = Integer.toString(2);
                                else if (nVal == 1)
                                    jaw = Integer.toString(0);
                                else if (nVal == 2)
                                    jaw = Integer.toString(1);
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }
                            newLine = newKey + "=" + jaw;
                        }
                        else if (oldKey.equals("jawgeom"))
                        {
                            // Uses the same 0→2, 1→0, 2→1 recoding as jawsize.
                            String jaw = value;
                            try
                            {
                                double d = Double.parseDouble(value);
                                int nVal = (int)Math.round(d);
                                if (nVal == 0)
                                    jaw = Integer.toString(2);
                                else if (nVal == 1)
                                    jaw = Integer.toString(0);
                                else if (nVal == 2)
                                    jaw = Integer.toString(1);
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }
                            newLine = newKey + "=" + jaw;
                        }
                        
                        else if (oldKey.equals("segmask"))
                        {
                            // The value packs two 16-bit fields: the low half is segmentY and the
                            // high half is segmentX. For example, 196612 (0x00030004) gives
                            // segmentY=4 and segmentX=3. An unparsable value stays 0, so both
                            // lines read 0. The line is nulled because these two lines replace the
                            // mapped one.
                            int nVal = 0;
                            try
                            {
                                double d = Double.parseDouble(value);
                                nVal = (int)Math.round(d);
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }
                            
                            int segY = nVal & 0xFFFF;
                            int segX = (nVal>>16) & 0xFFFF;

                            writer.write("segmentY=" + segY + CR_LF);
                            writer.write("segmentX=" + segX + CR_LF);
                            newLine = null;
                        }
                        
                        // Null means the branch has already written its own output.
                        if (newLine != null)
                        {
                            writer.write(newLine + CR_LF);
                        }
                    }
                    
                }
            }
             
            // also write a few one per frameset type parameters !
            writer.write("device=1" + CR_LF);
            // These fixed lines are appended after all converted lines, whatever the input held.
            writer.write("deviceTypeID=15" + CR_LF);
            writer.write("m_binning=4" + CR_LF);
            writer.write("nPixelSizeH=127" + CR_LF);
            writer.write("nPixelSizeV=127" + CR_LF);
            writer.write("nScanDir=1" + CR_LF);
            writer.flush();

            reader.close();
            writer.close();
            
            success = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return success;
    }
    
    
    /**
     * Get magnification value from program number.
     * @param program
     * @return magnification, -1 if unknown
     */
    private static int getMagnificationValue(int program)
    {        
        int magnification = -1;
    
        // Only exact program numbers match. For example, 5100 gives 150, 6211 gives 135, 110 gives
        // 113 and 2000 gives 120. Any unlisted value, such as 5150, falls to the default and
        // returns -1, for which the caller writes no magnification line.
        switch (program)
        {
            case 5100:
                magnification = 150;
                break;
            case 5200:
                magnification = 150;
                break;
            case 5300:
            case 5400:
            case 5500:
            case 5600:
            case 5700:
                magnification = 150;
                break;
            case 6111:
                magnification = 140;
                break;
            case 6211:
            case 6311:
            case 6411:
            case 6511:
            case 6611:
                magnification = 135;
                break;
            case 110:
                magnification = 113;
                break;
            case 7100:
            case 7200:
            case 7300:
            case 7400:
            case 7500:
            case 8100:
            case 8200:
            case 8300:
            case 8400:
            case 9100:
            case 9200:
            case 9300:
                magnification = 150;
                break;
            case 1000:
            case 2000:
            case 3000:
                magnification = 120;
                break;
            default:
                magnification = -1;
        }
    
        return magnification;
    }

    
    
    /**
     * Shifts each character up by one, so "a=1" becomes "b>2", and replaces the file in place.
     */
    public static void encryptMetadataFile(String file) throws IOException
    {
        cryptFile(file, true);
    }

    /**
     * Shifts each character down by one, turning "b>2" back into "a=1".
     */
    public static void decryptMetadataFile(String file) throws IOException
    {
        cryptFile(file, false);
    }


    /**
     * A null path returns without doing anything. Characters are read with FileReader's default
     * charset, shifted, and written to file + ".tmp".
     */
    private static void cryptFile(String file, boolean encrypt) throws IOException
    {
        if (file == null)
        {
            return;
        }
        
        File orig = new File(file);
        File target = new File(file + ".tmp");
        
        boolean success = false;
        try
        {
            FileWriter out = new FileWriter(target);
            FileReader in = new FileReader(orig);
            int i = -1; 
            // read() returns a char from 0 to 65535, or -1 at the end. write(int) keeps only the
            // low 16 bits, so 65535 shifted up is written as 0, and decrypting wraps it back to
            // 65535.
            while ( (i=in.read()) != -1)
            {
                int output = i;
                if (encrypt)
                    output++;
                else
                    output--;
                
                out.write(output);
            }
            in.close();
            out.close();
            
            success = true;
        }
        finally
        {
            // make sure original file is left untouched in case of error
            if (success)
            {
                // This swap happens only after both streams have closed without an exception. With
                // no catch block, a failure deletes the tmp file and the IOException still reaches
                // the caller.
                orig.delete();
                target.renameTo(new File(file));
            }
            else
            {
                target.delete();
            }
        }
    }
    


    
    
    /**
     * Runs the conversion once on a fixed local path and prints any exception.
     */
    public static void main(String[] args)
    {
                    
            try
            {
                convertMetadataFileToDidapiFormat("C:/pm3ddata/20091111111111/metadata", "C:/pm3ddata/20091111111111/testi.txt");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
    }

}
