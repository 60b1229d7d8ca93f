/*
 * Base for per-application launch settings. Subclasses supply the executable name, preferred size
 * and command line, while this class holds the unit type, the version, and the ports and start
 * position set by initialize. initialize must run before getLaunchCmd, because the subclasses read
 * m_listenPort, m_ctrlPort and m_xy.
 */
package beltalio.plangui;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import garrerex.Unit;

import beltalio.UIConfiguration;

public abstract class LaunchData {
	protected static final short EOL = -1;		// end of command string marker
	
	protected String m_version = null;
	protected UIConfiguration	m_conf;
	protected int m_uiType = 0;
	protected String m_appFolder = "";
	
	// Startup data, needs to be set after construction, but before launch
	int m_listenPort = 0;
	int m_ctrlPort = 0;
	short[] m_xy = null;

	//
	//Constructor
	//
	public LaunchData(int unitType, String unitVersion, UIConfiguration conf ) {
		m_version = unitVersion;
		m_conf = conf;
		m_uiType = unitType;
	}
	
	public boolean hasUI()
	{
		return true;
	}
	
	public int getUiType()
	{
		return m_uiType;
	}
	
	public String getUnitVersion()
	{
		return m_version;
	}
	
	/**
	 * Encodes four big-endian shorts: command, x, y, then EOL (-1). For example, CMD_MOVE 4 at
	 * (187, 181) gives 00 04 00 BB 00 B5 FF FF.
	 */
	public static byte[] getControlCmd( short cmd, short x, short y )
	{
		byte[] arr = new byte[8];
		ByteBuffer buf = ByteBuffer.wrap(arr);
		ShortBuffer sbuf = buf.asShortBuffer();
		sbuf.put(cmd);
		sbuf.put(x);
		sbuf.put(y);
		sbuf.put(EOL);
		return arr;
	}
	
	public void initialize( int listenPort, int controlPort, short[] startPosition )
	{
		m_listenPort = listenPort;
		m_ctrlPort = controlPort;
		// Keeps the caller's array reference itself, not a copy.
		m_xy = startPosition;
	}

	public abstract String getExecutableName();
	public abstract Dimension getAppPreferredSize();
	// Definition of external application launch parameters.
	public abstract String[] getLaunchCmd(String appPath, Unit unit);
}
