/*
 * Shows a fixed-size placeholder that finds or downloads a GUI executable, then starts it with a
 * launcher and an embedded VncClient. launchGui looks for the executable; if it is missing,
 * launchGui starts a ResourceLocator download, and downLoadFinished reports the result and shows
 * the refresh button, whose click calls launchGui again. The first LaunchData sets the size and
 * drives the lookup; an optional second one is passed on to the launcher.
 */
package beltalio.controlpanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import garrerex.Unit;

import beltalio.UIConfiguration;
import beltalio.plangui.GuiLauncher;
import beltalio.plangui.LaunchData;
import beltalio.plangui.PlanGuiMsgBroker;
import beltalio.plangui.ResourceLocator;
import beltalio.plangui.VncLauncher;
import beltalio.res.UIResource;

public class GuiPlaceholderPanel extends JPanel 
	implements ResourceLocator.DownloadListener{
	
	ResourceLocator m_locator;
	JLabel m_downloadLabel=null;
	JLabel m_versionLabel=null;
	JButton m_launchBtn;
	LaunchData [] m_dataToLaunch;
	LaunchData m_guiData;
	UIConfiguration m_conf;
	Unit m_unit;
	PlanGuiMsgBroker m_broker;
	JFrame m_parent;
	String m_unitVersion;
	VncClient m_vncClient;
	
	public GuiPlaceholderPanel( JFrame parentFrame
			, PlanGuiMsgBroker broker
			, Unit unit
			, UIConfiguration conf
			, LaunchData... data )
	
	{
		m_dataToLaunch = data;
		// The varargs must hold at least one entry; an empty call throws here.
		m_guiData = data [0];
		m_conf = conf;
		m_parent = parentFrame;
		m_broker = broker;
		m_unit = unit;
		
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setCenterAlignment(this);

		Dimension prefSize = m_guiData.getAppPreferredSize();
		// Preferred, maximum and minimum are all set to one size, so a BoxLayout parent cannot
		// stretch or shrink the panel.
		setPreferredSize ( prefSize );
		setMaximumSize ( prefSize );
		setMinimumSize ( prefSize );
		
		m_downloadLabel = new JLabel();
		setCenterAlignment(m_downloadLabel);
		add(m_downloadLabel);
	
		m_versionLabel = new JLabel();
		// With a null unit the version label stays empty and m_unitVersion stays null.
		if (unit != null){
			m_unitVersion = unit.getFirmwareVersion();
			m_versionLabel.setText( "" +UIResource.L_VERSION+": "+  m_unitVersion);
		}
		setCenterAlignment(m_versionLabel);
		add(m_versionLabel);
		
		m_launchBtn = new JButton (UIResource.L_REFRESH);
		// Stays hidden until downLoadFinished(true) shows it.
		m_launchBtn.setVisible(false);
		m_launchBtn.addActionListener(new  ActionListener(){

			public void actionPerformed(ActionEvent e){
				m_downloadLabel.setText(UIResource.L_REFRESHING_CP);
				m_launchBtn.setVisible(false);
				launchGui();
				// Runs after launchGui returns, so the download label ends up hidden whichever
				// branch launchGui took.
				m_downloadLabel.setVisible(false);
				
			}});
		add(m_launchBtn);
		setCenterAlignment(m_launchBtn);
	}

	private static void setCenterAlignment(JComponent comp){
		comp.setAlignmentX(Component.CENTER_ALIGNMENT);
		comp.setAlignmentY(Component.CENTER_ALIGNMENT);
	}
	public void launchGui(){
		File exe = ResourceLocator.findExecutable(m_guiData);
		if (exe==null){
			m_downloadLabel.setText(UIResource.L_DOWNLOADING_CP);
			m_launchBtn.setVisible(false);
			
			// Created on the first miss and reused for later downloads; this panel receives the
			// result as the listener.
			if (m_locator==null)
				m_locator=new ResourceLocator();
			m_locator.downLoadResources(m_conf, m_guiData,this);
		}else{
			File parentFolder = exe.getParentFile();
			launchGui(parentFolder);
		}
	}
	
	private boolean vncSupport(){
		boolean result = true;
		
		return result;
	}
	
	private void launchGui(File parentFolder){
		if (vncSupport()){
			VncLauncher launcher = VncLauncher.getInstance(m_parent);
			LaunchData mepData = null;
			// A second LaunchData, if given, goes to the launcher as mepData; entries past index 1
			// are ignored.
			if (m_dataToLaunch.length>1){
				mepData=m_dataToLaunch[1];
			}
			launcher.launch( parentFolder
							,m_broker
							,m_unit
							,this
							,m_conf 
							,m_guiData
							,mepData);
			// Since VncClient is panel, fill up space with it and 
			// hide other UI components
			m_versionLabel.setVisible(false);
			// Given VncLauncher.DEFAULT_VNC_PORT; validate() then lays out the newly added
			// component.
			m_vncClient=new VncClient(VncLauncher.DEFAULT_VNC_PORT);
			add(m_vncClient);
			validate();
		}else{
			GuiLauncher launcher = GuiLauncher.getInstance(m_parent);
			LaunchData mepData = null;
			if (m_dataToLaunch.length>1){
				mepData=m_dataToLaunch[1];
			}
			launcher.launch( parentFolder
							,m_broker
							,m_unit
							,this
							,m_conf 
							,m_guiData
							,mepData);
		}
	}

	@Override
	public void downLoadFinished(boolean success) {
		if (success){
			m_downloadLabel.setText(UIResource.L_DOWNLOAD_SUCCESS);
			m_launchBtn.setVisible(true);
		}else{
			m_downloadLabel.setText(UIResource.L_DOWNLOAD_FAILED);
			m_launchBtn.setVisible(false);
		}
	}
	public boolean isVNCClientStopped(){
		// m_vncClient is set only in the VNC launch path, so before a launch it is null and this
		// call throws.
		return m_vncClient.isRfbThreadStopped();
	}

}
