/*
 * Launch settings for the type-101 GUI app, a 280 by 369 window started with an eight-argument
 * command line.
 */
package beltalio.plangui;

import java.awt.Dimension;

import garrerex.Unit;

import beltalio.UIConfiguration;

public class LaunchDataGui2 extends LaunchData {
	//
	// Class Constants
	//
	public static final int GUI_APP_WIDTH = 280;
	public static final int GUI_APP_HEIGHT = 369;
	
	//
	// Constructors
	//
	public LaunchDataGui2( String unitVersion, UIConfiguration conf ) {
		super( 101, unitVersion, conf );
	}
	//
	// Methods
	//
	@Override
	public Dimension getAppPreferredSize()
	{
		return new Dimension(GUI_APP_WIDTH, GUI_APP_HEIGHT);
	}
	
	@Override
	public String getExecutableName()
	{
		return("SovereignGui.exe");
	}
	
	
	/**
	 * The argument order is path, unit address, listen port, control port, x, y, width, height.
	 * Unlike the CP3 variant it dereferences unit, so unit must not be null. A null or short
	 * position gives "0" "0".
	 */
	@Override
	public String[] getLaunchCmd(String appPath, Unit unit) {
		final int ARG_COUNT = 8;
		String[] cmd = new String[ARG_COUNT];
		int n = 0;
		//executable name
		cmd[n++] = appPath;
		// ip address & ports
		cmd[n++] = unit.getUnitAddress(false);
		cmd[n++] = Integer.toString(m_listenPort);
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
		return cmd;
	}
}
