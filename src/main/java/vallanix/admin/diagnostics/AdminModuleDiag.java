/*
 * Builds an admin module that puts a device alert tab and a usage alert tab into one main panel,
 * and answers the host's requests for its title, help code and user. The constructor only stores
 * the frame, application and resource proxy. createUI must run before getHelpCode or setUser,
 * because both use the tab pane and alert panel that createUI creates.
 */
package vallanix.admin.diagnostics;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;

public class AdminModuleDiag implements IAdminModule {

	private Frame m_ParentFrame;
	private IResourceProxy m_ResourceProxy;
	private IRxApplication m_App;
	private JTabbedPane m_TabbedPane;
	private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(1);
	
	private AlertPanel m_AlertPanel;
	private UsageAlertPanel m_UsageAlertPanel;
	
	public AdminModuleDiag(Frame parentFrame, IRxApplication app, IResourceProxy resourceProxy) {
		m_ParentFrame = parentFrame;
		m_App = app;
		m_ResourceProxy = resourceProxy;
	}
	
	@Override
	public void createUI() {

		m_TabbedPane = new JTabbedPane();
		
		m_AlertPanel = new AlertPanel(m_ParentFrame, m_ResourceProxy);
		m_UsageAlertPanel = new UsageAlertPanel(m_ParentFrame, m_ResourceProxy);
		
		m_TabbedPane.add(AdmText.TAB_DEVICE_ALERTS, m_AlertPanel);
		m_TabbedPane.add(AdmText.TAB_USAGE_ALERTS, m_UsageAlertPanel);
		
		m_MainPanel.add(m_TabbedPane);
	}

	@Override
	public int getHelpCode() {
		// Maps the selected tab's title to a help code: 920 for device alerts and 922 for usage
		// alerts. The default 900 stays when no tab is selected (index -1) or when the title
		// matches neither tab.
		int code = 900;
		int selected = m_TabbedPane.getSelectedIndex();
		if (selected >= 0) {
			String title = m_TabbedPane.getTitleAt(selected);
			if (title.equals(AdmText.TAB_DEVICE_ALERTS))
				code = 920;
			else if (title.equals(AdmText.TAB_USAGE_ALERTS))
				code = 922;
		}
		return code;
	}

	@Override
	public JComponent getMainPanel() {
		return m_MainPanel;
	}

	@Override
	public String getTitle() {
		return AdmText.T_DEVICE_ALERTS;
	}

	@Override
	public void setUser(CUser cUser) {

		// A null user counts as lacking permission 1, so the device alert panel is disabled and
		// hidden; the usage alert panel is never touched here.
		boolean hasPerm = (cUser != null) ? cUser.hasPermission(1) : false;
		
		m_AlertPanel.setEnabled(hasPerm);
		m_AlertPanel.setVisible(hasPerm);
	}

}
