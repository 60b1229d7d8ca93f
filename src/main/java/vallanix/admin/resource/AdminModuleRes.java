/*
 * Builds the resource administration screen as three tabs (groups, users, clinic) inside one main
 * panel and enables them per user. setUser can arrive before createUI; in that case the user is
 * stashed in m_InitUser and applied at the end of createUI, once the panels exist. getHelpCode
 * picks a help code from the title of the selected tab.
 */
package vallanix.admin.resource;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;

/**
 * Resource admin module with Groups, Users and Clinics tabs, all enabled only for users holding
 * permission 21.
 */
public class AdminModuleRes implements IAdminModule
{
	
	private IResourceProxy	m_ResourceProxy;
	private IRxApplication	m_App;
	private Frame						m_ParentFrame;

	private final JPanel								m_MainPanel	 	 = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
	private final JTabbedPane 							m_TabbedPane = new JTabbedPane();
	private UserPanel									m_UsersPanel;
	private GroupPanel									m_GroupPanel;
	private JPanel										m_ClinicPanel;
	
	/**
	 * These indices follow the order in which createUI adds the tabs.
	 */
	private static final int IDX_GROUP 					= 0;
	private static final int IDX_USERS 					= 1;
	private static final int IDX_CLINIC 				= 2;
	
	
	public AdminModuleRes ( Frame parentFrame, IRxApplication app, IResourceProxy resourceProxy )
	{
		m_ParentFrame = parentFrame;
		m_App = app;
		m_ResourceProxy = resourceProxy;
	}

	
	
	public String getTitle() 
	{
		return( AdmText.T_RESOURCE );
	}

	public int getHelpCode() 
	{
		// 900 is the fallback when no tab is selected and for the clinic tab; the groups tab gives
		// 910 and the users tab gives 912.
		int code = 900; 
		int selected = m_TabbedPane.getSelectedIndex();
		if( selected >= 0 )
		{
			String title = m_TabbedPane.getTitleAt( selected );
			if( title.equals( AdmText.TAB_GROUPS ) )
				code = 910; 
			else if( title.equals( AdmText.TAB_USERS ) )
				code = 912;
		}
		return( code );
	}
	
	public void setUser( CUser cuser ) 
	{
		// Before createUI runs, the panels are null, so only the most recent user is kept.
		if( !m_UIInitDone )
		{ m_InitUser = cuser; return; }
		
		// A null user disables all tabs.
		boolean hasPerm = cuser != null ? cuser.hasPermission( 21 ) : false;
		m_TabbedPane.setEnabledAt( IDX_GROUP, hasPerm );
		m_GroupPanel.setVisible( hasPerm );
		m_TabbedPane.setEnabledAt( IDX_USERS, hasPerm );
		m_UsersPanel.setVisible( hasPerm );
		m_TabbedPane.setEnabledAt( IDX_CLINIC, hasPerm );
		m_ClinicPanel.setVisible( hasPerm );

		UITools.selectFirstEnabled( m_TabbedPane );
	}

	/**
	 * Declared volatile so that a setUser call on another thread sees the flag once createUI has
	 * set it.
	 */
	volatile boolean m_UIInitDone = false;
	CUser m_InitUser = null;
	public void createUI()
	{

		m_UsersPanel = new UserPanel( m_ParentFrame, m_App, m_ResourceProxy );
		m_GroupPanel = new GroupPanel( m_ParentFrame, m_ResourceProxy, m_App.isInClinicCareMode() );
		m_TabbedPane.addTab( AdmText.TAB_GROUPS, m_GroupPanel );
		m_TabbedPane.addTab( AdmText.TAB_USERS, m_UsersPanel );
		m_ClinicPanel = new ClinicPanel( m_ParentFrame, m_ResourceProxy );
		m_TabbedPane.addTab( ResResource.L_CLINIC, m_ClinicPanel );
		
		m_MainPanel.add( m_TabbedPane );
		
		// The flag must be set before the stashed user is replayed; otherwise setUser would stash
		// the user again instead of applying it.
		m_UIInitDone = true;
		if( m_InitUser != null )
			setUser( m_InitUser );
	}

	public JComponent getMainPanel() 
	{
		return( m_MainPanel );
	}

}
