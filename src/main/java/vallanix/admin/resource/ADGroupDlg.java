/*
 * Modal dialog that shows an ADGroups table of Active Directory groups and reports the group the
 * user picks. The constructor builds the GUI. GetLDAPGroups then queries the LDAP server as the
 * signed-on OS user and, only if every step succeeds, the groups are handed to the table through
 * setCases. When the ADGroups object fires event 201, ADChangeActionPerformed stores the chosen
 * name in m_ADNameSelected and notifies the registered IAddADGroup listeners, which can read the
 * name through getSelectedADName.
 */
package vallanix.admin.resource;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import belsatec.adgroups.ADChangeEvent;
import belsatec.adgroups.ADGroups;
import belsatec.adgroups.ADLoginDlg;
import belsatec.adgroups.IADChangeListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.tools.LDAPQuery;

import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CADGroup;
import solmetra.typesg.ADGroup;

public class ADGroupDlg extends RxDialog implements IADChangeListener
{
	private final IResourceProxy m_ResourceProxy;
	private LinkedList<CADGroup> m_LDAPGroups;	// only all groups in LDAP
	private ADGroups m_ADGroups;
	private Dimension m_TextAreaSize = new Dimension(400, 260);
	private Dimension m_TableSize = new Dimension(400, 300);
	private String m_ADNameSelected = "";
	protected EventListenerList m_EventListeners = new EventListenerList();
	private String m_stringDNUser;
	private String m_stringPWD;
	private ADLoginDlg m_logindlg;

	
	public ADGroupDlg(Frame frameParent, IResourceProxy resourceProxy, Object listener)
	{
		super(frameParent, "", true, true);

		m_ResourceProxy  = resourceProxy;
		
		m_ADGroups = new ADGroups(m_TableSize, m_TextAreaSize);
		m_ADGroups.addADChangeListener(this);
		// The listener argument is cast to IAddADGroup, so callers must pass an object that
		// implements it; a listener that is already registered is not added twice.
		addADNameListener((IAddADGroup) listener);

		boolean bRet = create_GUI(frameParent);
		if (!bRet) {
			onOK();
			return;
		}

		setLocationRelativeTo(frameParent);
		GetLDAPGroups();
		// m_LDAPGroups stays null whenever GetLDAPGroups stops early, and in that case the table
		// gets no cases.
		if (m_LDAPGroups != null)
			m_ADGroups.setCases(m_LDAPGroups); // only when LDAP groups are read from AD server
		pack();
	}

	/**
	 * 
	 * @return the ADGroups object
	 */
	public ADGroups getADGroupsObject()
	{
		return m_ADGroups;
	}
	public String getSelectedADName ()
	{
		return (m_ADNameSelected);
	}

	private boolean create_GUI(Frame frameParent)
	{
		JPanel contentPane = (JPanel) getContentPane();

		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setBorder(BorderFactory.createEmptyBorder(10, 40, 10, 10));
		
		JPanel sp = createADGroupPanel();
		basePanel.add(sp);
		
		contentPane.add(basePanel);
		this.addOkCancelPanel();

		pack();
		return (true);
	}

	private void GetLDAPGroups ()
	{
		String stringOU = "";
		
		// Reads the AD host from setting 22; an empty value makes the method warn and return
		// before any query is made.
		String hostname = RxSettings.getGS(22,"");
		if (hostname.isEmpty()) // do we have any Active Directory?
		{
      System.out.println("No hostname. Set up Ad server address using RomexisConfig utility ");
      JOptionPane.showMessageDialog(ADGroupDlg.this, "No hostname. Setup AD server address using RomexIsConfig utility", "No hostname", JOptionPane.WARNING_MESSAGE);
			return;
		}

		m_stringDNUser = "";
		LDAPQuery lDap = new LDAPQuery(hostname, m_stringDNUser);

		// authenticate the signed-on user
		String SSOuser = System.getProperty("user.name");
		boolean bAuth = lDap.AuthSignedOnUserForLDAP(SSOuser);
		if (!bAuth)
		{
			System.out.println("Could not authenticate SSO user!");
			return;
		}

		boolean bRet = lDap.CreateContext();

		if (!bRet)
		{
			System.out.println("Could not create LDAP context even SSO user authenticated!");
			return;
		}

		System.out.println("Get all AD Groups in all OUs");
		System.out.println("==========================");
		int nRet = lDap.getOUUnits();
		// Any result above 1 from getOUUnits ends the read here, before m_LDAPGroups is created,
		// so it stays null.
		if (nRet > 1)
			return;
		
		//  get groups
		ListIterator listGr = lDap.m_ListGroup.listIterator();
		ListIterator listGRQ = lDap.m_ListGroupQuery.listIterator();
		CADGroup cadgroup = null;
		
    m_LDAPGroups = new LinkedList<CADGroup>();
    while (listGr.hasNext())
    {
      String strADName = listGr.next().toString();
      String strOUName = listGRQ.next().toString();
      // Trim to 99 characters
      int nLen = strOUName.length();
      // OU text longer than 99 characters is cut to its first 99; for example, a 120-character
      // entry keeps characters 0 through 98.
      if (nLen > 99)
      	strOUName = strOUName.substring(0,99);
      
      ADGroup adgroup = new ADGroup(); // group object for CADGroup
      adgroup.setAdgroupName(strADName);
      adgroup.setAgOuunit(strOUName);
      Integer iUI = Integer.valueOf(1); 
      // Every group built here gets ID 1.
      adgroup.setAdgroupID(iUI);
      cadgroup = new CADGroup(adgroup);
      cadgroup.AddLDAPnames(strADName, strOUName);
  		m_LDAPGroups.add(cadgroup);
    }
	}

	public void ADChangeActionPerformed(ADChangeEvent event)
	{
	  // We get here events from 2 different objects
		int id = event.getId();
		// Event 1 copies the account and password from the login dialog, and event 201 comes from
		// m_ADGroups when a group is chosen; any other ID is ignored.
		if (id == 1)
		{
			System.out.println("(ADGroupDlg) EVENT FROM Login object");
			if (m_logindlg != null)
			{
				m_stringDNUser = m_logindlg.getAccountID();
				m_stringPWD = m_logindlg.getPassword();
			}
			else
			{
				System.out.println("login dialog not open?");
			}
		}
		else if (id == 201)
		{
			System.out.println("(ADGroupDlg) EVENT FROM ADGroups object");
			String ADName = m_ADGroups.getADName();
			System.out.println ("ADName = " + ADName);
			m_ADNameSelected = ADName;
			fireADNameSelectedEvent(0);
		}
	}
	
	private JPanel createADGroupPanel()
	{
		JPanel basePanel =  m_ADGroups.createTablePanel();
		return (basePanel);
	} // createADGroupPanel

	@Override
	protected void onOK()
	{
		// Closing is all OK does, since the selection has already been passed on through listener
		// events.
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return (0);
	}

	public void addADNameListener(IAddADGroup ccl)
	{
		Object[] listeners = m_EventListeners.getListenerList();
		// getListenerList alternates class entries and listener entries, so comparing every
		// element covers the class objects as well; a listener equal to one already present is not
		// added again.
		for (Object o : listeners)
		{
			if (o.equals(ccl))
			{
				System.out.println("ADGroups:IADGroups:already a listener:" + ccl.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(IAddADGroup.class, ccl);
	}

	public void removeADNameListener(IAddADGroup ccl)
	{
		m_EventListeners.remove(IAddADGroup.class, ccl);
	}

	protected void fireADNameSelectedEvent(int type)
	{
		try
		{
			Object[] listeners = m_EventListeners.getListenerList();
			int nLen = listeners.length;

			// Pairs are read from the end of the array; for example, two listeners give length 4,
			// so i takes 2 and then 0, and the listener added last is called first. An exception
			// from one listener ends the loop, so the remaining listeners are skipped.
			for (int i = nLen - 2; i >= 0; i -= 2)
			{
				if (listeners[i] == IAddADGroup.class)
				{
					((IAddADGroup) listeners[i + 1]).ADNameSelected();
				}
			}

		}
		catch (Throwable e)
		{
			e.printStackTrace(System.out);
		}
	}


}
