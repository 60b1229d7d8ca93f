package garrerex;

import java.util.Arrays;

/**
 * This class contains the messages that can either be sent from a client to a server or the other way around.
 * Basically at the moment this class can hold both 
 * byte stream messages (e.g. used for TFTP Service) and 
 * string messages for the other Services.
 *
 */
public class Msg {
	
	/**
	 * These are shared instances. equals() compares their strings, so a received Msg with the same
	 * text equals them.
	 */
	public static final Msg MSG_HEARTBEAT = new Msg("event.heartbeat");
	public static final Msg MSG_CONN_CLOSED = new Msg("event.internal.conn.closed");
	public static final Msg MSG_AUTOCONNECT = new Msg("cmd.autoconnect");
	
	/** The string data for non binary messages */
	private String m_string;
	
	/** The byte layout of this message */
	private byte[] m_binary;
	/**
	 * This flag alone decides isString/isBinary. A string Msg built from null still counts as a
	 * string message.
	 */
	private boolean m_isBinary = false;
	
	/**Constructor.*/
	public Msg(String message) {
		this.m_string = message;
		this.m_isBinary = false;
	}
	
	/**Constructor.*/
	public Msg(byte[] message) {
		// The array is stored as given, so later changes by the caller show through
		// getBinaryData().
		this.m_binary = message;
		this.m_isBinary = true;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param message The message bytes
	 * @param msgLength The actual length of the message data
	 * @throws IllegalArgumentException
	 */
	public Msg(byte[] message, int msgLength) throws IllegalArgumentException {
		// A null message throws NullPointerException here, and a negative msgLength throws
		// NegativeArraySizeException below.
		if(message.length < msgLength) throw new IllegalArgumentException("The message needs to be at least as long as message length.");
		m_binary = new byte[msgLength];
		// Only the first msgLength bytes are copied, so the message owns its own array. Example: a
		// 512-byte buffer with msgLength 4 gives a 4-byte message.
		for (int index = 0; index < msgLength; index++) {
			m_binary[index] = message[index];
		}
		this.m_isBinary = true;
	}
	
	public boolean isHeartBeat() {
		// This is a prefix match, so any string beginning "event.heartbeat" counts as a heartbeat.
		return m_string != null && m_string.startsWith("event.heartbeat");
	}
	
	public boolean isBinary(){
		return m_isBinary;
	}
	
	public boolean isString(){
		return !m_isBinary;
	}
	
	public boolean isTFTPMessage(){
		boolean is = false;
		if(this.isString() && m_string != null 
				&& (m_string.startsWith("req.tftp") 
				|| m_string.startsWith("rep.tftp"))){
			is = true;
		}
		return is;
	}
	
	/**Returns the string data of a string message, null for a binary message. */
	public String getStringData(){
		return m_string;
	}
	
	/**Returns the bytes of a binary message, null for a string message. */
	public byte[] getBinaryData(){
		return m_binary;
	}
	
	@Override
	public String toString() {
		// The result is null for a string message built from null, and for a binary one built from
		// a null array.
		if(isString()){
			return m_string;
		}else if (m_binary != null){
			return getBinaryInBrackets(m_binary);
		}else{
			return null;
		}
	}
	
	/**
	 * The & 0xFF keeps negative bytes from sign-extending. Example: {-1, 10} gives "FFx;0Ax;", and
	 * an empty array gives "".
	 */
	public static String arrayToHexString(byte[] arr){
	    StringBuffer buf = new StringBuffer();
	    for(byte b: arr){
	        int data = b & 0xFF;
	        String hex = Integer.toHexString(data).toUpperCase();
	        while(hex.length()<2) hex = "0"+hex;
	        buf.append(hex).append("x;");
	    }

	    return buf.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if ( o == null ) return false;
		// Identity is checked first, so a Msg equals itself even when its data is null.
		if ( o == this ) return true;
		if ( !(o instanceof Msg) ) return false;
		
		Msg msg = (Msg) o;
		// String and binary messages never compare equal, even if they hold the same text.
		if(msg.isString() && this.isString()){
			return msg.m_string == null ? this.m_string == null : msg.m_string.equals(this.m_string);
			
		}else if(msg.isBinary() && this.isBinary() && msg.m_binary != null && this.m_binary != null){
			
			// its a byte array so we check the length first
			if(msg.m_binary.length != this.m_binary.length){
				return false;
			}
			
			// same length check all bytes
			for (int i = 0; i < msg.m_binary.length; i++) {
				if(msg.m_binary[i] != this.m_binary[i]){
					return false;
				}
			}
			
		}else{
			// types differ or binary data missing
			return false;
		}
		
		return true;
	}
	
	/**
	 * The result is -1 for string messages, so it cannot be confused with an empty binary message
	 * of length 0.
	 */
	public int getByteMsgLength(){
		int msgLength = -1;
		if(this.isBinary()){
			msgLength = m_binary.length;
		}
		return msgLength;
	}
	
	/**
	 * Formats the data array to a human readable byte array string (of signed bytes!) this will be parseable by
	 * Msg.formatByteArrayFromBrackets(String)
	 * @param binary The message data bytes.
	 * @return The signed data bytes array in human readable format. "[1, 2, 3]" with the values signed!
	 */
	public static String getBinaryInBrackets(byte[] binary){
		// Example: {1, -2} gives "[1, -2]". Values are signed, which is what
		// formatByteArrayFromBrackets parses.
		return Arrays.toString(binary);
	}
	
	/**
	 * Formats the given human readably formatted signed byte data string to a byte array, 
	 * this is parseable by
	 * Msg.getBinaryInBrackets(byte[])
	 * @param binaryInBrackets The message data bytes.
	 * @return null if the format of binaryInBrackets could not be detected
	 */
	public static byte[] formatByteArrayFromBrackets(String binaryInBrackets)throws NumberFormatException{
		// Example: "[1, -2]" gives {1, -2}. "[5]" gives {5} and "[]" gives an empty array, and text
		// outside the brackets is ignored. Values outside -128..127 throw NumberFormatException.
		// With mixed separators such as "1, 2,3", the piece "2,3" fails to parse.
		byte[] bytes = null;
		if(binaryInBrackets.contains("[") && binaryInBrackets.contains("]")){
			// detect message substring...
			binaryInBrackets = binaryInBrackets.substring(binaryInBrackets.indexOf("[")+1, binaryInBrackets.indexOf("]"));
			// split string by ", " or "," 
			String[] splitted = null;
			// The ", " form is tried first to match getBinaryInBrackets output. Plain "," is
			// accepted as a fallback.
			if(binaryInBrackets.contains(", ")){
				splitted = binaryInBrackets.split(", ");
			}else if(binaryInBrackets.contains(",")){
				splitted = binaryInBrackets.split(",");
			}else if(binaryInBrackets.isEmpty()){
				return new byte[0];
			}else{
				splitted = new String[]{binaryInBrackets};
			}
			// now parse the message data to byte array
			if(splitted.length>0){
				bytes = new byte[splitted.length];
				for (int i = 0; i < splitted.length; i++) {
					bytes[i] = Byte.parseByte(splitted[i]);
				}
			}
		}
		return bytes;
	}
	
	/** Creates a copy of the given data and initializes the rest of the bytes to 0 */
	public static byte[] addTrailingZeros(byte[] bytes, int fullLength){
		// If fullLength is shorter than bytes, the copy throws ArrayIndexOutOfBoundsException. If
		// it is longer, the extra bytes are 0. Example: {7, 8} with 4 gives {7, 8, 0, 0}.
		if(bytes == null) return null;
		byte[] returnBytes = new byte[fullLength];
		Arrays.fill(returnBytes, (byte)0x00);
		for (int index = 0; index < bytes.length; index++) {
			returnBytes[index] = bytes[index];
		}
		return returnBytes;
	}
}
