/*
 * Holds one socket to a framebuffer server. The constructor connects and runs the handshake, which
 * fills in the framebuffer size and desktop name. After that, the synchronized write methods send
 * client messages. The reading side calls readServerMessageType, then readFramebufferUpdate, then
 * readFramebufferUpdateRectHdr once for each of updateNRects rectangles; each call leaves what it
 * read in the package fields.
 */
package beltalio.controlpanel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Client side of the RFB (VNC) protocol 3.3 with no authentication and raw encoding: the
 * handshake, pixel format, pointer events and framebuffer update requests and headers.
 */
public class RfbSession
{
	private static final int READ_TIMEOUT = 2000;

	private Socket m_socket;
	private OutputStream m_os;
	DataInputStream is;

	int framebufferWidth;
	int framebufferHeight;
	String desktopName;

	int updateNRects;
	int updateRectX;
	int updateRectY;
	int updateRectW;
	int updateRectH;
	int updateRectEncoding;

	private int m_pointerMask = 0;

	RfbSession(String host, int port) throws IOException
	{
		m_socket = new Socket(host, port);
		is = new DataInputStream(m_socket.getInputStream());
		m_os = m_socket.getOutputStream();
		handshake();
		// The timeout is set only after the handshake, so handshake reads can block indefinitely.
		// Later reads fail with a SocketTimeoutException after 2000 ms of silence.
		m_socket.setSoTimeout(READ_TIMEOUT);
	}

	private void handshake() throws IOException
	{
		byte[] version = new byte[12];
		is.readFully(version);
		if (!new String(version, "US-ASCII").startsWith("RFB "))
			throw new IOException("Not an RFB server");
		m_os.write("RFB 003.003\n".getBytes("US-ASCII"));
		int security = is.readInt();
		// A security value of 0 is followed by a length-prefixed reason, which becomes the
		// exception message. Only the value 1 lets the session go on.
		if (security == 0)
		{
			byte[] reason = new byte[is.readInt()];
			is.readFully(reason);
			throw new IOException("VNC connection refused: " + new String(reason, "US-ASCII"));
		}
		if (security != 1)
			throw new IOException("Unsupported VNC security type " + security);
		m_os.write(1); // ClientInit: shared
		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		byte[] pixelFormat = new byte[16];
		is.readFully(pixelFormat);
		byte[] name = new byte[is.readInt()];
		is.readFully(name);
		desktopName = new String(name, "US-ASCII");
		// Only raw encoding is understood.
		m_os.write(new byte[] { 2, 0, 0, 1, 0, 0, 0, 0 });
	}

	/**
	 * The write methods are synchronized on the session, so messages written from different
	 * threads cannot interleave on the stream. The 16-bit maxima go high byte first, and bytes 1–3
	 * and 17–19 stay zero as padding.
	 */
	synchronized void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
			int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) throws IOException
	{
		byte[] b = new byte[20];
		b[0] = 0;
		b[4] = (byte)bitsPerPixel;
		b[5] = (byte)depth;
		b[6] = (byte)(bigEndian ? 1 : 0);
		b[7] = (byte)(trueColour ? 1 : 0);
		b[8] = (byte)((redMax >> 8) & 0xff);
		b[9] = (byte)(redMax & 0xff);
		b[10] = (byte)((greenMax >> 8) & 0xff);
		b[11] = (byte)(greenMax & 0xff);
		b[12] = (byte)((blueMax >> 8) & 0xff);
		b[13] = (byte)(blueMax & 0xff);
		b[14] = (byte)redShift;
		b[15] = (byte)greenShift;
		b[16] = (byte)blueShift;
		m_os.write(b);
	}

	synchronized void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException
	{
		byte[] b = new byte[10];
		b[0] = 3;
		b[1] = (byte)(incremental ? 1 : 0);
		putShort(b, 2, x);
		putShort(b, 4, y);
		putShort(b, 6, w);
		putShort(b, 8, h);
		m_os.write(b);
	}

	synchronized void writePointerEvent(MouseEvent evt) throws IOException
	{
		// A press sets the mask to 4 for the third button and to 1 for any other button, and a
		// release clears it. Moves and drags resend the current mask.
		if (evt.getID() == MouseEvent.MOUSE_PRESSED)
			m_pointerMask = (evt.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0 ? 4 : 1;
		else if (evt.getID() == MouseEvent.MOUSE_RELEASED)
			m_pointerMask = 0;
		byte[] b = new byte[6];
		b[0] = 5;
		b[1] = (byte)m_pointerMask;
		// Negative coordinates are clamped to 0 because the fields are unsigned 16-bit values.
		putShort(b, 2, Math.max(0, evt.getX()));
		putShort(b, 4, Math.max(0, evt.getY()));
		m_os.write(b);
	}

	int readServerMessageType() throws IOException
	{
		return is.readUnsignedByte();
	}

	void readFramebufferUpdate() throws IOException
	{
		is.readByte(); // padding
		updateNRects = is.readUnsignedShort();
	}

	void readFramebufferUpdateRectHdr() throws IOException
	{
		updateRectX = is.readUnsignedShort();
		updateRectY = is.readUnsignedShort();
		updateRectW = is.readUnsignedShort();
		updateRectH = is.readUnsignedShort();
		updateRectEncoding = is.readInt();
	}

	boolean isConnected()
	{
		return m_socket != null && m_socket.isConnected() && !m_socket.isClosed();
	}

	void close()
	{
		try
		{
			m_socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	/**
	 * Writes the value big-endian and keeps only its low 16 bits, so 300 becomes 0x01 0x2C.
	 */
	private static void putShort(byte[] b, int offset, int value)
	{
		b[offset] = (byte)((value >> 8) & 0xff);
		b[offset + 1] = (byte)(value & 0xff);
	}
}
