/*
 * Launch settings for the type-9 GUI app, a fixed 221 by 360 window started with a nine-argument
 * command line.
 */
package beltalio.plangui;

import java.awt.Dimension;

import garrerex.Unit;

import beltalio.UIConfiguration;

public class LaunchDataCP3 extends LaunchData {
	//
	// Class Constants
	//
	public static final int GUI_APP_WIDTH = 221;
	public static final int GUI_APP_HEIGHT = 360;
	
	//
	// Constructors
	//
	public LaunchDataCP3( String unitVersion, UIConfiguration conf ) {
		super( 9, unitVersion, conf );
	}
	//
	// Methods
	//
	@Override
	public Dimension getAppPreferredSize()
	{
		return new Dimension(GUI_APP_WIDTH,GUI_APP_HEIGHT);
	}
	
	@Override
	public String getExecutableName()
	{
		return("Cufl3Gui.exe");
	}
	
	
	/**
	 * The argument order is path, loopback address, port 27000, control port, x, y, width, height,
	 * then 1. The listen port is not passed, and a null or short position gives "0" "0".
	 */
	@Override
	public String[] getLaunchCmd(String appPath, Unit unit) {
		final int ARG_COUNT = 9;
		String[] cmd = new String[ARG_COUNT];
		int n = 0;
		//executable name
		cmd[n++] = appPath;
		
		// ip address & ports
		cmd[n++] = "127.0.0.1";
		
		// A fixed value that initialize does not affect.
		final int MEP_INTERNAL_PORT=27000;
		cmd[n++] = Integer.toString(MEP_INTERNAL_PORT);
		cmd[n++] = Integer.toString(m_ctrlPort);
		
		// Location
		if (m_xy != null && m_xy.length > 1) {
			cmd[n++] = Short.toString(m_xy[0]);
			cmd[n++] = Short.toString(m_xy[1]);
		} else {
			cmd[n++] = "0";
			cmd[n++] = "0";
		}
		
		// App size
		Dimension size = getAppPreferredSize();
		cmd[n++] = Integer.toString(size.width);
		cmd[n++] = Integer.toString(size.height);
		
		//should it minimize to tray
		cmd[n++] = Integer.toString(1); 
		
		return cmd;
	}
}
