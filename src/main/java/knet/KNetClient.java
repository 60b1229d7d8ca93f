/*
 * Decodes one received byte frame into a KNetMessage. The frame is a leading length byte that must
 * equal the frame size minus one, then a message ID of one, two or four bytes, then any remaining
 * bytes as payload. Malformed frames raise KNetMessageParserException.
 */
package knet;

import org.apache.log4j.Logger;

public class KNetClient {
	private static final Logger logger = Logger.getLogger(KNetClient.class);
	
	public KNetMessage parseKnetMessage(byte[] data) throws KNetMessageParserException {
		
		int totalLength = 0;
		int dataLength = 0;
		int idLength = 0;
		int low = 0;
		int mid = 0;
		int high1 = 0;
		int high2 = 0;
		int byteCounter = 0;
		
		if (data == null || data.length < 2) {
			throw new KNetMessageParserException("Message is too short to contain length and ID fields.");
		}
		
		int[] intValues = new int[data.length];
		
		for (int i = 0; i < data.length; i ++)
			intValues[i] = (int) data[i] & 0xff;
		
		//
		// Parse total message length field
		//
		totalLength = intValues[byteCounter ++];
		
		if (totalLength != (data.length - 1)) {
			throw new KNetMessageParserException("Parsed total length doesn't match with the actual length of the message.");			
		}
		
		// 
		// Parse message ID
		//
		low = intValues[byteCounter] & 0xff;
		// A set top bit on the first ID byte marks a longer ID, and a set top bit on the second
		// marks the four-byte form. Each of the first two bytes gives seven bits, so ID 300
		// arrives as 0xAC, 0x02: low is 0x2C plus bit 0 of 0x02 moved to bit 7, mid is 0x02 >> 1 =
		// 1, and the ID is 0x12C.
		if (low >= 128) {
			if (data.length < 3) {
				throw new KNetMessageParserException("Message is too short to contain the message ID.");
			}
			// The post-increment on the left runs first, so the right operand reads the following
			// byte.
			low = intValues[byteCounter ++] & 0x7f | (intValues[byteCounter] & 0x01) << 7;
			mid = intValues[byteCounter] & 0xff;
			if (mid >= 128) {
				if (data.length < 5) {
					throw new KNetMessageParserException("Message is too short to contain the message ID.");
				}
				mid = (intValues[byteCounter ++] & 0x7e) >> 1 | (intValues[byteCounter] & 0x03) << 6;
				high1 = (intValues[byteCounter ++] & 0xfc) >> 2 | (intValues[byteCounter] & 0x03) << 6;
				high2 = 0 | ((intValues[byteCounter ++] & 0xfc) >> 2);
				idLength = 4;
			} else {
				mid = intValues[byteCounter ++] >> 1;
				idLength = 2;
			}
		} else {
			low = intValues[byteCounter ++];
			idLength = 1;			
		}
		int parsedID = high2 << 24 | high1 << 16 | mid << 8 | low;
		KNetMessage msg = null;
		// The payload keeps every byte after the ID, including its own leading length byte, so it
		// has totalLength - idLength elements; frame 4, 5, 2, 'h', 'i' yields payload 2, 'h', 'i'.
		if ((idLength + 1) < totalLength) {
			dataLength = totalLength - idLength - 1;			
			int[] payload = new int[dataLength + 1];
			for (int i = 0; i < dataLength + 1; i ++)
				payload[i] = data[i + (totalLength - dataLength)];
			msg = new KNetMessage(parsedID, payload);
		} else {
			msg = new KNetMessage(parsedID);
		}
		return msg;				
	}
	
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
	
}
