/*
 * Holds a single GuiPlaceholderPanel, stacked vertically and aligned top-left, built from the
 * unit's firmware version and the UI configuration with no message broker. launchGui forwards to
 * that panel; routeMessage only logs a warning and drops the bytes.
 */
package beltalio.controlpanel;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import garrerex.Unit;

import beltalio.UIConfiguration;
import beltalio.plangui.IPlanGuiPipe;
import beltalio.plangui.LaunchDataGui2;
import beltalio.plangui.PlanGuiMsgBroker;

public class Gui2 extends JPanel implements IPlanGuiPipe {
	private static final Logger logger=Logger.getLogger(Gui2.class);

	boolean m_guiInitDone = false;
	PlanGuiMsgBroker m_broker = null;
	Unit m_sovereignUnit = null;
	
	UIConfiguration m_conf;
	
    LaunchDataGui2 m_guiData;
	
    GuiPlaceholderPanel m_launchPanel;
    
    JFrame m_parent;
  
	public Gui2(Unit sovereignUnit, UIConfiguration conf, JFrame parent){
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);

		m_sovereignUnit = sovereignUnit;
		m_conf = conf;
		m_parent = parent;
		// Reads the firmware version at once, so sovereignUnit must not be null.
		m_guiData = new LaunchDataGui2(m_sovereignUnit.getFirmwareVersion()
					,conf);
		// The broker is passed as null and only one LaunchData goes in, so the placeholder
		// launches with no second data entry.
		m_launchPanel = new GuiPlaceholderPanel(m_parent
												,null
												,m_sovereignUnit
												,m_conf 
												,m_guiData);
		
		add(m_launchPanel);
	}
	public void launchGui(){
		if (m_launchPanel!=null){
			m_launchPanel.launchGui();
		}
	}
	public void routeMessage(byte[] message, int offset, int length) {
		logger.warn("Sovereign GUI2 shouldn't be sending messages to route.");
	}

}
