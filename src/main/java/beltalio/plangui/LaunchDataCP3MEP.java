/*
 * Launch settings for the windowless type-9 MEP app; hasUI is false and its preferred size is 0 by
 * 0.
 */
package beltalio.plangui;

import java.awt.Dimension;

import garrerex.Unit;

import beltalio.UIConfiguration;

public class LaunchDataCP3MEP extends LaunchData {
	//
	// Constructors
	//
	public LaunchDataCP3MEP( String unitVersion, UIConfiguration conf) {
		super( 9, unitVersion, conf );
	}
	//
	// Methods
	//
	@Override
	public Dimension getAppPreferredSize()
	{
		return new Dimension( 0,0 );
	}
	
	@Override
	public boolean hasUI()
	{
		return false;
	}
	
	@Override
	public String getExecutableName()
	{
		return("QtMep.exe");
	}
	
	/**
	 * The command line is just the path and m_listenPort, so the port is 0 unless initialize ran
	 * first.
	 */
	@Override
	public String[] getLaunchCmd(String appPath, Unit unit) {
		final int ARG_COUNT = 2;
		String[] cmd = new String[ARG_COUNT];
		
		int n = 0;
		//executable name
		cmd[n++] = appPath;
		// port
		cmd[n++] = Integer.toString(m_listenPort);
		
		return cmd;
	}
}
