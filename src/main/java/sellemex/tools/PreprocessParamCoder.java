package sellemex.tools;

import java.text.DecimalFormat;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import sellemex.types.CImageOp;
import sellemex.typesg.ImageOpParam;

/** Helper class to encode/decode preprocessing operation parameters from system setting list */
public class PreprocessParamCoder {



    /** format 1 of custom operations&parameters coding in a string */
    private static final int ENCODE_STRING_VERSION_1 = 1;

    
    /** separates operations (in format 1 string) */
    private static final String SEPARATOR_OPERATION = ";";

    
    /** separates operation parameters (in format 1 string) */
    private static final String SEPARATOR_PARAM = ":";

    
    /** separates operation parameters types and values (in format 1 string) */
    private static final String SEPARATOR_PARAM_VALUE = "=";


    /** delimits data end */
    private static final String EOM = "!";

    
    /** number format for decimal params, 5 decimal places */
    private static final String DECIMAL_FORMAT_PARAM_VALUE = "#.#####";


    
    /**
     * would be a constructor but is a private since the class contains only static methods/members
     */
    private PreprocessParamCoder() {
    }


    

    /**
     * Encodes global preprocessing operations and their parameters in system settings list
     * @param startKey initialize the new system settings list from this key on
     * @param opList list of the CImageOps
     * @return list of global settings to be stored in the DB
     */
    public static LinkedList<GlobalSetting> encodePreprocessingSettings(int startKey, LinkedList<CImageOp> opList) {

        // first task: format the settings strings
        

        LinkedList<String> encodedStrings = new LinkedList<String>();
        // Holds the operations collected so far for the current setting string; it is started anew
        // whenever the next operation would push it to 259 characters or more.
        StringBuffer buf = new StringBuffer();

        // The pattern gives at most five decimal places and drops trailing zeros, so 0.5 is
        // written as "0.5" and 2.0 as "2".
        DecimalFormat formatter = new DecimalFormat(DECIMAL_FORMAT_PARAM_VALUE);
        
        for (CImageOp op : opList) {


            // we don't want tooth annotations
            if (op.getStatus() != 1 || op.getAnnotationNumber() != 0)
                continue;


            // Each operation is built on its own first so its whole length is known before
            // deciding which setting string it goes into, and no operation is split across two
            // settings.
            StringBuffer bufForOp = new StringBuffer();

            // encode op code at the beginning
            int code = op.getOperationCode();
            bufForOp.append(Integer.toString(code));
            
            // encode params (if any)
            LinkedList<ImageOpParam> paramList = op.getOpParams();
            if( paramList != null ) {


                for( ImageOpParam param : paramList ) {
                    // Each parameter is written as ":type=value", so an operation with code 5 and
                    // one parameter of type 3 and value 0.25 becomes "5:3=0.25;".
                    bufForOp.append(SEPARATOR_PARAM);

                    int type = param.getParamType();
                    bufForOp.append(Integer.toString(type));
                    bufForOp.append(SEPARATOR_PARAM_VALUE);
                    double val = param.getParamValue();


                    // always use '.' as decimal separator, regardless of the locale
                   String strVal = formatter.format(val);
                   // Locales with a decimal comma would give "0,25"; replacing the comma keeps the
                   // string readable by Double.parseDouble, which needs '.'.
                   strVal = strVal.replaceAll(",", ".");

                   bufForOp.append(strVal);
                   

                    
                }
            }

            bufForOp.append(SEPARATOR_OPERATION);

            // if the op does not fit into this globalsetting (max. 259 chars), finish this one
            // and put the op into the next
            if( (buf.length() + bufForOp.length()) >= 259 ) {

                encodedStrings.add( buf.toString() );
                buf = new StringBuffer();
            }

            // put the op into the new or current buffer
            buf.append(bufForOp);
            
        }

        // put the EOM indicator to the last string
        if( (buf.length() + 1) >= 259 ) {
            encodedStrings.add( buf.toString() );
            buf = new StringBuffer();
        }

        buf.append(EOM);
        encodedStrings.add( buf.toString() );

        // by now we have the strings that will be put into the system/global settings


        // second task: convert to GlobalSettings

        LinkedList<GlobalSetting> retList = new LinkedList<GlobalSetting>();

        // convert the formatted strings to system settings

        int count = 0;

        // Strings after the tenth are dropped, and since the "!" is in the last string, a list
        // that long is stored without its end marker.
        for( String settingString : encodedStrings ) {

            // only store up to 10 global settings...
            if( count >= 10 )
                break;

            GlobalSetting gs = new GlobalSetting();
            // The int value records the format version; the reader takes it from the last setting
            // it reads and decodes nothing unless it is 1.
            gs.setIntValue( ENCODE_STRING_VERSION_1 );
            gs.setStringValue(settingString);
            int key = startKey + count;
            gs.setSKey(key);
            count++;
            retList.add(gs);
        }


        return retList;
    }


    /**
     * Returns image preprocessing operations from a global setting list
     * @param startKey the first key in the global settings list
     * @return op list, may be empty if nothing is set
     */
    public static LinkedList<CImageOp> getCustomImagePreprocessing(int startKey) {

        LinkedList<CImageOp> retList = new LinkedList<CImageOp>();


        // Keys of zero or below mean no custom preprocessing is configured, and an empty list is
        // returned.
        if( startKey > 0 ) {


            int version = -1;
            StringBuffer encodedString = new StringBuffer();

            // collect and concatenate the custom preprocessing setting strings (up to 10) from the database
            for( int i = startKey; i < startKey + 10; i++ ) {

                String settString = RxSettings.getGS(i, null);

                // A missing setting is skipped, not treated as the end, so gaps between keys are
                // tolerated and reading goes on up to ten keys.
                if( settString == null )
                    continue;

                boolean isLast = false;

                // check of we reached the last part of the string (with the stop indicator)
                int eom = settString.indexOf(EOM);
                if( eom >= 0 ) {
                    // Anything after the "!" marker in the same setting is ignored.
                    settString = settString.substring(0, eom);
                    isLast = true;
                }

                encodedString.append(settString);

                // Only the version of the last setting read counts; if no setting is found, it
                // stays -1 and the result is empty.
                version = RxSettings.getGN(i, (-1));

                if( isLast )
                    break;
            }

            if( version > -1 )
                retList = decodePreprocessingSettings(encodedString.toString(), version);
        }
        


        return retList;
    }



    /**
     * Translates the system setting saved into CImageOps (with parameters) in a list
     * @param encoded formatted system setting string
     * @param encoderVersion value of the sn int value, defining how the string is formatted
     * @return a list of CImagOps, with params. may be empty
     */
    private static LinkedList<CImageOp> decodePreprocessingSettings(String encoded, int encoderVersion) {

        LinkedList<CImageOp> opList = new LinkedList<CImageOp>();

        // if we have another format, we obviousely cannot decode this...

        if( encoderVersion != ENCODE_STRING_VERSION_1 ) {
            
            RxLogWriter.writeLogMsg("PreprocessParamCoder: internal error: unknown encode-format: " + encoderVersion);
            
        } else {

            // first split the encoded string to achieve the n substrings representing n operations

            String[] operations = encoded.split(SEPARATOR_OPERATION);

            // parse the substring for each operation

            for (String op : operations) {



                // parse the parameters of operation and create CimageOp then

                CImageOp cOp = parseImageOp(op);

                // Empty pieces, such as the text after a trailing ";", give null and are left out.
                if( cOp != null )
                    opList.add( cOp );

                
            }

            
        }


        // now we are ready, data should be in the resulting CImageOps list...
        return opList;
    }


    /**
     * Creates a CImageOp, adds params, and returns it
     * @param opString String representation of the op and its parameters
     * @return op
     */
    private static CImageOp parseImageOp(String opString) {

        CImageOp op = null;
        
        if( opString.length() > 0 ) {

            // first param is the op code, other params are type/value
            String[] params = opString.split(SEPARATOR_PARAM);

            if( params.length > 0 ) {

                // An unreadable code becomes 0 (see strToInt) and still yields an operation.
                int code = strToInt(params[0]);

                op = new CImageOp( code );

                if( params.length > 1 ) {

                    // if present add the params
                    for( int i = 1; i < params.length; i++ ) {

                        // these params are again type/value
                        String param = params[i];
                        String[] keyValuePair = param.split(SEPARATOR_PARAM_VALUE);
                        // Parameter pieces without exactly one "=" are ignored; the operation is
                        // kept without them.
                        if( keyValuePair.length == 2 ) {

                            int key = strToInt(keyValuePair[0]);
                            double value = strToDouble(keyValuePair[1]);

                            op.setParam(key, value);
                        }
                    }
                }
            }

            
        }

        
        return op;
    }


    /**
     * Parses int from a string
     * @param str int as string
     * @return int from str or 0 if it cannot be parsed
     */
    private static int strToInt(String str) {

        int i = 0;
        
        try {
            i = Integer.parseInt(str);
        } catch(NumberFormatException ex) {
            RxLogWriter.writeLogMsg("PreprocessParamCoder: internal error: strToInt failed");
        }

        return i;
    }

    /**
     * Parses double from a string
     * @param str double as string
     * @return double from str or 0.0 if it cannot be parsed
     */
    private static double strToDouble(String str) {

        double d = 0.0;

        try {
            d = Double.parseDouble(str);
        } catch(NumberFormatException ex) {
            RxLogWriter.writeLogMsg("PreprocessParamCoder: internal error: strToDouble failed");
        }

        return d;
    }
}
