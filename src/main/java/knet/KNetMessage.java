/*
 * Holds one message as an ID plus optional payload, and serialises it as a length byte, the
 * encoded ID bytes, then (when there is payload) a payload length byte and the payload's low
 * bytes. The payload can come from received ints whose first element is the length byte, from a
 * String's characters, or not at all. m_textStart records which case applies, so getDataString
 * returns only the text. m_messageLength is fixed at construction and sizes the buffer in toBytes.
 */
package knet;

import java.nio.ByteBuffer;

public class KNetMessage {
	
	public static final int KNET_CONN_CLOSED_ID = 0x1111;
	/**
	 * Shared instance whose ID 0x1111 needs the two-byte encoding.
	 */
	public static final KNetMessage CONN_CLOSED = new KNetMessage(KNET_CONN_CLOSED_ID);
	
	private int 	m_messageID 	  = 0;
	private byte[] 	m_messageIdBytes  = null;
	private int 	m_messageLength	  = 0;
	private int 	m_dataLength	  = 0;
	private int[]	m_data			  = null;
	private byte[] 	m_dataBytes		  = null;
	// A received payload (the int[] constructor) starts with its length byte; text given to the
	// String constructor has none.
	private int		m_textStart		  = 1;
	
	public KNetMessage(int msgID, int[] data) {
		m_data		   = data;
		m_dataLength   = m_data.length;
		m_messageID	   = msgID;
		m_messageIdBytes  = formKNetMessageID(m_messageID);
		// The extra 1 counts the payload length byte that toBytes writes before the data.
		m_messageLength   = m_messageIdBytes.length + m_dataLength + 1;
	}
	
	public KNetMessage(int msgID) {
		m_messageID	   = msgID;
		m_messageIdBytes  = formKNetMessageID(m_messageID);
		m_dataLength   = 0;
		m_messageLength = m_messageIdBytes.length;
	}
	
	public KNetMessage(int msgID, String data) {
		int[] chars	   = new int[data.length()];
		
		for (int i = 0; i < data.length(); i ++)
			chars[i] = (int)data.charAt(i);
		
		m_data		   = chars;
		m_textStart	   = 0;
		m_dataLength   = m_data.length;
		m_messageID	   = msgID;
		m_messageIdBytes  = formKNetMessageID(m_messageID);
		m_messageLength   = m_messageIdBytes.length + m_dataLength + 1;
	}
	
	public KNetMessage(byte[] msgID) {
		m_messageIdBytes = msgID;
		m_messageID	   = parseKNetMessageID(m_messageIdBytes);
		m_dataLength   = 0;
		m_messageLength = m_messageIdBytes.length;
	}
	
	/**
	 * IDs up to 0x7f take one byte. IDs up to 0x3fff take two seven-bit bytes with the first
	 * byte's top bit set, so 300 becomes 0xAC, 0x02. Larger IDs take four bytes, with bits 14 to
	 * 21 in the third and 22 to 29 in the fourth.
	 */
	private byte[] formKNetMessageID(int id) {
		byte[] result = null;
		if (id <= 0x7f) {
			result = new byte[1];
			result[0] = (byte)id;
		} else if (id <= 0x3fff) {
			result = new byte[2];
			result[0] = (byte)(0x80 | (id & 0x7f));
			result[1] = (byte)(0 | (id & 0x3f80) >> 7);			
		} else {
			result = new byte[4];
			result[0] = (byte)(0x80 | (id & 0x7f));
			result[1] = (byte)(0x80 | (id & 0x3f80) >> 7);;
			result[2] = (byte)((id & 0x3fc000) >> 14);			
			result[3] = (byte)((id & 0x3fc00000) >> 22);
		} 
		return result;
	}
	
	/**
	 * Reverses formKNetMessageID; a two- or three-byte array uses only its first two bytes.
	 */
	private int parseKNetMessageID(byte[] bytes) {
		if (bytes.length == 1)
			return bytes[0] & 0xff;
		int id = (bytes[0] & 0x7f) | ((bytes[1] & 0x7f) << 7);
		if (bytes.length >= 4)
			id |= ((bytes[2] & 0xff) << 14) | ((bytes[3] & 0xff) << 22);
		return id;
	}
	
	public byte[] toBytes() {
		ByteBuffer buf		= null;
		byte[] bytes	= null;

		
		// Text "hi" with ID 5 gives m_messageLength 4 and bytes 4, 5, 2, 'h', 'i'. Each length
		// byte keeps only the low 8 bits.
		buf = ByteBuffer.allocate(m_messageLength + 1);
		buf.put((byte)(m_messageLength & 0xff));
		buf.put(m_messageIdBytes);
		if (m_dataLength > 0) {
			buf.put((byte)(m_dataLength & 0xff));
			bytes = new byte[m_dataLength];
			for (int i = 0; i < m_dataLength; i ++)
				bytes[i] = (byte)(m_data[i] & 0xff);
			buf.put(bytes);
		}		
		return buf.array();		
	}
	
	public byte[] getDataBytes() {
		byte[] bytes = null;
		if (m_dataLength > 0) {
			bytes = new byte[m_dataLength];
			for (int i = 0; i < m_dataLength; i ++) 
				bytes[i] = (byte)(m_data[i] & 0xff);
			return bytes;
		}
		return null;
	}
	
	public void printDataString() {
		char[] chars = null;
		if (m_dataLength > 0) {
			chars = new char[m_dataLength];
			for (int i = 0; i < m_dataLength; i ++)
				chars[i] = (char)(m_data[i] & 0xff);
			System.out.println(new String(chars));
		}
	}
	
	public String getDataString() {
		char[] chars = null;
		if (m_dataLength > 0) {
			// A received payload's first element is skipped because it holds the length byte that
			// precedes the text.
			chars = new char[m_dataLength - m_textStart];
			for (int i = 0; i < (m_dataLength - m_textStart); i ++)
				chars[i] = (char)(m_data[i + m_textStart] & 0xff);
			return new String(chars);		
		}
		return null;
	}
	
	public int getMessageID() {
		return m_messageID;
	}
	
}
