package garrerex;

import org.apache.log4j.Logger;

/**
 * Utility methods for creating message objects
 * Job: Encapsulate the message creation. Communication protocol can
 * change without effecting client program.
 */
public class MsgFactory {

    private static final Logger logger = Logger.getLogger(MsgFactory.class);

    /** Creates establish connection -command from parameters and returns it */
    public static String getConnectionString(String host, int port) {
        StringBuffer cmd = new StringBuffer("conn.establish");
        cmd.append(":");
        addParam(cmd, "source", "sovereign");
        addParam(cmd, "host", host);
        addParam(cmd, "port", Integer.toString(port));
        return cmd.toString();
    }

    /** Adds parameter to string-buffer. Format is 'name'='value', space added before */
    private static void addParam(StringBuffer buf, String key, String value) {
        // Leading space separates each pair, so the header is always "name:" followed by "
        // key=value" pairs; values are not escaped, so a space or '=' in a value splits it on the
        // wire.
        buf.append(" ");
        buf.append(key);
        buf.append("=");
        buf.append(value);
    }

    /** Adds an int-type to the buffer (see above) */
    private static void addParam(StringBuffer buf, String key, int value) {
        addParam(buf, key, Integer.toString(value));
    }

    /** Adds an int -type (both the key and value are as integers)  */
    private static void addParam(StringBuffer buf, int key, int value) {
        // Key and value are both numeric here, e.g. key 12, time 300 gives " 12=300".
        addParam(buf, Integer.toString(key), value);
    }

    /** Creates cmd-key-pressed message, the key and time written as 'key'='time' */
    public static Msg getKeyPressCmd(int key, int time) {
        StringBuffer cmd = new StringBuffer("cmd.key.pressed");
        cmd.append(":");
        addParam(cmd, key, time);
        return new Msg(cmd.toString());
    }

    /** Creates cmd-key-released message */
    public static Msg getKeyReleasedCmd() {
        // Unlike the other builders, no colon follows this command name.
        StringBuffer cmd = new StringBuffer("cmd.key.released");
        return new Msg(cmd.toString());
    }

    /** Creates incoming or outgoing message object from string. */
    public static Msg getMessage(String cmd) {
        return new Msg(cmd);
    }

    public static Msg getMessage(byte[] cmd) {
    	return new Msg(cmd);
    }

    /** Creates "binary header" - command, which informes if there is a binary
     * content like file upload or download.
     */
    public static String getBinaryHeader(Msg msg) {
        // Only messages that carry binary data get a header; null means no binary payload follows.
        byte[] data = msg.getBinaryData();
        if (data == null) return null;
        String header = "BIN";
        // Header is "BIN <length>", e.g. 1024 bytes gives "BIN 1024".
        header += " " + Integer.toString(data.length);
        return header;
    }

    /** Creates event-setting-upload-ready notification message (event.status.setting.uploaded) */
    public static Msg getSettingsUploadReadyEvent(boolean forUser, String filename, boolean unitShouldUnlock) {
        StringBuffer cmd = new StringBuffer("event.status.setting.uploaded");
        cmd.append(":");

        // User settings need no reboot while configuration settings do; the two flags always
        // change together.
        if (forUser)
        {
        	addParam(cmd, "type", "user");
        	addParam(cmd, "reboot", "nok");
        }
        else
        {
        	addParam(cmd, "type", "config");
        	addParam(cmd, "reboot", "ok");
        }

        if (unitShouldUnlock)
        	addParam(cmd, "unlock", "ok");
        else
        	addParam(cmd, "unlock", "nok");

        // The filename pair is omitted entirely when null rather than sent empty.
        if (filename != null)
            addParam(cmd, "filename", filename);
        return getMessage(cmd.toString());
    }

    /** Creates event-setting-download-ready notification message (event.status.setting.downloaded) */
    public static Msg getSettingsDownloadReadyEvent() {
        StringBuffer cmd = new StringBuffer("event.status.setting.downloaded");
        cmd.append(":");
        return getMessage(cmd.toString());
    }

    /** Creates event-firmware-upload-ready notification message (event.status.firmware.uploaded) */
    public static Msg getFirmwareUploadReadyEvent(String filename) {
        StringBuffer cmd = new StringBuffer("event.status.firmware.uploaded");
        cmd.append(":");
        if (filename != null)
            addParam(cmd, "filename", filename);
        return getMessage(cmd.toString());
    }

    /** Creates req.setting.instr -request. */
    public static Msg getInstrSettingRequest() {
        StringBuffer cmd = new StringBuffer("req.setting.instr");
        cmd.append(":");
        // "*" asks for every slot rather than a single one.
        addParam(cmd, "slot", "*");
        return getMessage(cmd.toString());
    }

    /** Creates req.status.chair -request. */
    public static Msg getChairStateRequest() {
        StringBuffer cmd = new StringBuffer("req.status.chair");
        cmd.append(":");
        // "*" asks for the state from every source.
        addParam(cmd, "source", "*");
        return getMessage(cmd.toString());
    }

    // ---------- TFTP -----------

    public static Msg getTFTPReadRequest(String fileToRead) {
        StringBuffer cmd = new StringBuffer("req.tftp.rrq");
        cmd.append(":");
        addParam(cmd, "file", fileToRead);
        return getMessage(cmd.toString());
    }

    public static Msg getTFTPWriteRequest(String file) {
    	StringBuffer cmd = new StringBuffer("req.tftp.wrq");
    	cmd.append(":");
    	addParam(cmd, "file", file);

    	return getMessage(cmd.toString());
    }

    public static Msg getTFTPErrorMsg(int errCode) {
        StringBuffer cmd = new StringBuffer("req.tftp.err");
        cmd.append(":");
        addParam(cmd, "code", errCode);
        return getMessage(cmd.toString());
    }

    public static Msg getTFTPAckReply(int block) {
    	StringBuffer cmd = new StringBuffer("rep.tftp.ack");
    	cmd.append(":");
    	addParam(cmd, "block", Integer.toString(block));
    	return getMessage(cmd.toString());
    }

    public static Msg getTFTPDataMsg(int block, byte[] arr, int offset, int length) {
        StringBuffer cmd = new StringBuffer("req.tftp.data");
        cmd.append(":");
        // Empty or null payload still sends a data field holding a single space, so the pair is
        // never missing.
        String data = " ";
        if (arr != null && arr.length > 0) {
            // Bytes go as lowercase hex text, two characters each.
            data = createHexString(arr, offset, length);
            }
        addParam(cmd, "block", Integer.toString(block));
        addParam(cmd, "data", data);

        return getMessage(cmd.toString());
    }

    /**
     * Creates String from the byte-array. In other words, the resulting string
     * contains the bytes in plain text, in hexadecimal notation.
     * @param arr Originating byte-array
     * @return Hexadecimal string
     */
    public static String createHexString(byte[] arr, int offset, int length) {
        // sanity check
        if (length > arr.length)
            length = arr.length;

        StringBuffer buf = new StringBuffer();
        for (int i=offset; i<offset+length && i<arr.length; ++i) {
            int data = arr[i] & 0xFF; // unsigned value of the byte
            String hex = Integer.toHexString(data).toLowerCase();
            // Pads single digits, e.g. 0x0A becomes "0a", so every byte is exactly two characters.
            while (hex.length() < 2)
                hex = "0" + hex;
            buf.append(hex);
        }
        return buf.toString();
    }

    /**
     * Parses a string of hexadecimal characters and converts it to byte-array.
     * @param str An string from which the byte-array is created
     * @return byte array or null in the case of an error (NumberFormatException). 
     */
    public static byte[] parseHexString(String str) {
        int strLength;
        int dataLength;
        byte arr[] = null;
        try {
            // Surrounding whitespace, such as the single space sent for an empty data field, is
            // dropped, giving an empty array.
            String trimmed = str.trim();
            strLength = trimmed.length();
            // An odd trailing character is ignored: "abc" yields one byte, 0xAB.
            dataLength = strLength / 2;
            arr = new byte[dataLength];
            String hex = null;
            int i = 0;
            int index = 0;
            while (index < dataLength) {
                hex = trimmed.substring(i, i + 2);
                Integer n = Integer.parseInt(hex, 16);
                // Values 0x80 to 0xFF wrap to negative bytes, e.g. "ff" becomes -1.
                arr[index] = (byte)(n.intValue() & 0xFF);
                i += 2;
                index++;
            }
        } catch (NumberFormatException e) {
            logger.debug(e.toString(), e);
            arr = null;
        }
        return arr;
    }
		
}
