/*
 * Builds the imaging administration module: a vertical main panel holding a tab pane with a DICOM
 * settings tab and, only when the licence check for feature 20 passes, a study template tab placed
 * first. createUI must run before setUser or getMainPanel is shown, because it creates the panels
 * and tabs those methods use. setUser enables or hides the template tab by the user's permission
 * 70. getHelpCode picks a help code from the title of the selected tab.
 */
package renvitec.admin;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;

import sellemex.iserver.IImagingProxy;

import solmetra.types.CUser;

public class AdminModuleImg implements IAdminModule
{
	private IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	private IRxApplication m_App;
	private Frame m_ParentFrame;
	private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	private final JTabbedPane m_TabbedPane = new JTabbedPane(); 
	private StudyTemplatePanel m_StudyTemplatePanel;
	private DicomSettingsPanel m_DicomSettingsPanel;
	
	private static final int IDX_TEMPLATE = 0;
	private static final int IDX_DICOM = IDX_TEMPLATE + 0;

	public AdminModuleImg(Frame parentFrame, 
			IRxApplication app,
			IBaseProxy baseProxy,
			IImagingProxy imagingProxy)
	{
		m_ParentFrame = parentFrame;
		m_App = app;
		m_ImagingProxy = imagingProxy;
		m_BaseProxy = baseProxy;
	}

	@Override
	public String getTitle() 
	{
		return ResImg.L_IMAGING;
	}

	@Override
	public int getHelpCode() 
	{
		// The default 900 is returned when no tab is selected or the title matches neither tab.
		// The tab title decides between 940 and 941, not the tab index, so the mapping holds
		// whether or not the template tab exists.
		int code = 900;
		int selected = m_TabbedPane.getSelectedIndex();
		if (selected >= 0)
		{
			String title = m_TabbedPane.getTitleAt(selected);
			if (title.equals(ResImg.L_TEMPLATES))
			{
				code = 940;
			}
			else if (title.equals(AdmText.DICOM))
			{
				code = 941;
			}
		}
		return code;
	}

	@Override
	public void setUser(CUser cuser) 
	{
		// A null user gets no permission, so the template tab is disabled and its panel hidden.
		boolean hasPerm = cuser != null ? cuser.hasPermission(70) : false;
		if (m_App.isModuleOrFeatureLicensed(20))
		{
			m_TabbedPane.setEnabledAt(IDX_TEMPLATE, hasPerm);
			m_StudyTemplatePanel.setVisible(hasPerm);
		}
		// If the selected tab was just disabled, another enabled tab is selected in its place.
		UITools.selectFirstEnabled(m_TabbedPane);
	}

	public void createUI()
	{
		if (m_App.isModuleOrFeatureLicensed(20))
		{
			m_StudyTemplatePanel = new StudyTemplatePanel(m_ParentFrame, m_App, m_ImagingProxy);
			m_StudyTemplatePanel.loadTemplates();
			m_TabbedPane.addTab(ResImg.L_TEMPLATES, m_StudyTemplatePanel);
		}
		m_DicomSettingsPanel = new DicomSettingsPanel(m_ParentFrame, m_BaseProxy, m_ImagingProxy, 
				m_App.getDicomProxy(), m_App.getLocalSettings(), m_App.getClientWorkstation());
		m_TabbedPane.addTab(AdmText.DICOM, m_DicomSettingsPanel);
		m_MainPanel.add(m_TabbedPane);
	}

	@Override
	public JComponent getMainPanel() 
	{
		return m_MainPanel;
	}

}
