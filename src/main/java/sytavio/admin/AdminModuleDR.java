/*
 * Builds an admin module with one materials-management tab inside the panel that getMainPanel
 * returns. The constructor only stores the proxy and parent frame. createUI builds the materials
 * panel from them and adds its tab, so it has to run before setUser, which uses that panel and
 * tab. setUser enables or hides the tab by the user's permission. getHelpCode picks a help code
 * from the selected tab's title.
 */
package sytavio.admin;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import sytavio.ui.MaterialsManagementPanel;

import evronia.iserver.IDentalRecordProxy;

import solmetra.types.CUser;

public class AdminModuleDR implements IAdminModule {

	private IDentalRecordProxy			m_DentalRecordProxy;
	private Frame						m_ParentFrame;
	
	private final JPanel				m_MainPanel = PanelFactory.createEmptyPanel(1);
	private final JTabbedPane			m_TabbedPane = new JTabbedPane();
	
	private JPanel						m_MaterialsPanel;
	
	/**
	 * Index 0 matches because createUI adds the materials tab as the first tab.
	 */
	private static final int			IDX_MATERIALS = 0;	
	
	public AdminModuleDR(IDentalRecordProxy dentalRecordProxy, Frame parentFrame) {
		m_DentalRecordProxy = dentalRecordProxy;
		m_ParentFrame = parentFrame;
	}

	@Override
	public String getTitle() {
		return "Dental Record";
	}

	@Override
	public int getHelpCode() {
		int code = 900;
		int selected = m_TabbedPane.getSelectedIndex();
		// getSelectedIndex returns -1 when nothing is selected, which keeps the default 900.
		if (selected >= 0) {
			String title = m_TabbedPane.getTitleAt(selected);
			if (title.equals(AdmText.L_TAB_MATERIALS))
				code = 930;
			}
		return code;
	}

	@Override
	public void setUser(CUser cuser) {
		// permission 30 grants access to the materials tab
		boolean hasPerm = cuser != null ? cuser.hasPermission(30) : false;
		m_TabbedPane.setEnabledAt(IDX_MATERIALS, hasPerm);
		m_MaterialsPanel.setVisible(hasPerm);
		UITools.selectFirstEnabled(m_TabbedPane);
	}

	@Override
	public void createUI() {
		m_MaterialsPanel = new MaterialsManagementPanel(m_ParentFrame, m_DentalRecordProxy);
		m_TabbedPane.addTab(AdmText.L_TAB_MATERIALS, m_MaterialsPanel);
		m_MainPanel.add(m_TabbedPane);
	}

	@Override
	public JComponent getMainPanel() {
		return m_MainPanel;
	}	
}
