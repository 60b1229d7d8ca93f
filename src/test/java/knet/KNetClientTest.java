/*
 * Tests KNetClient.parseKnetMessage on a frame built by hand and on frames from
 * KNetMessage.toBytes, including two malformed frames that must raise KNetMessageParserException.
 */
package knet;

import static org.junit.Assert.*;

import org.junit.Test;

public class KNetClientTest {

	@Test
	public void parsesTwoByteIdAndPayload() throws Exception {
		// length 4, ID 200 as 0xC8 0x01, payload 0x34 0x12
		byte[] frame = {4, (byte) 0xC8, 0x01, 0x34, 0x12};
		KNetMessage msg = new KNetClient().parseKnetMessage(frame);
		assertEquals(200, msg.getMessageID());
		assertArrayEquals(new byte[] {0x34, 0x12}, msg.getDataBytes());
	}

	@Test
	public void parsesFourByteIdWithoutPayload() throws Exception {
		// A four-byte ID with no payload is sent through toBytes; it parses back with null data
		// bytes, not an empty array.
		KNetMessage sent = new KNetMessage(0x3F000005);
		KNetMessage msg = new KNetClient().parseKnetMessage(sent.toBytes());
		assertEquals(0x3F000005, msg.getMessageID());
		assertNull(msg.getDataBytes());
	}

	@Test
	public void textReadsTheSameSentAndReceived() throws Exception {
		KNetMessage sent = new KNetMessage(0x3F000006, "hello");
		assertEquals("hello", sent.getDataString());
		assertEquals("hello", new KNetClient().parseKnetMessage(sent.toBytes()).getDataString());
	}

	@Test(expected = KNetMessageParserException.class)
	public void rejectsShortFrame() throws Exception {
		// A lone byte is too short to hold a length and an ID.
		new KNetClient().parseKnetMessage(new byte[] {1});
	}

	@Test(expected = KNetMessageParserException.class)
	public void rejectsWrongLength() throws Exception {
		// The length byte says 9, but only two bytes follow it.
		new KNetClient().parseKnetMessage(new byte[] {9, 1, 2});
	}
}
