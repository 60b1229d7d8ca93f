/*
 * Modal Swing dialog that adds a new user account or edits an existing one, across tabs for
 * account data, personal data, contact and address, a photo for existing users only, and cloud
 * settings. The constructor reloads the user from the server by username, builds the UI, and fills
 * the fields when the user was found; a null m_CUser means add mode everywhere in the class. On OK
 * the form is turned into a User, a CPerson with attributes and addresses, and a list of group
 * memberships, which are checked and passed to insertUser or updateUser, both of which call the
 * resource proxy and the CloudConnector. After the dialog closes the caller reads the outcome with
 * getCUser, which is null after Cancel.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import belsatec.iadmin.AdmTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.cloud.CloudConnector;
import vallanix.module.LoginModule;
import vallanix.patient.InputPanelAddress;
import vallanix.patient.InputPanelContact;
import vallanix.patient.InputPanelPerson;
import vallanix.patient.InputPanelPhoto;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/**
 * Overrides RxDialog's onOK, onCancel and getHelpCode; the OK and Cancel buttons come from
 * addOkCancelPanel, and all widgets are built once by create_GUI during construction.
 */
public final class UserAdmDlg extends RxDialog
{
    /**
     * The user being edited, as reloaded from the server; null means the dialog adds a new user.
     * onOK sets it to the inserted user, updateUser merges server results into it, and onCancel
     * clears it, so getCUser tells the caller the outcome.
     */
    private CUser                  m_CUser   = null;
    /**
     * Loaded once in the constructor; position n in this list matches checkbox n in m_groupBoxes,
     * which setUserFields and getGroupsFromUI both rely on.
     */
    private LinkedList<CGroup>     m_CGroups = null;
    private IResourceProxy         m_ResourceProxy;
    private CloudConnector         m_CloudConnector;
    private IRxApplication m_App;

    // ***************** properties for "user" tab
    private String[]               m_labelStringsUser;
    /**
     * Indexed by the IDXU_ constants; the IDXU_PASSWORD and IDXU_RT_PASSWORD slots hold
     * RxPasswordField instances, which getUserFromUI and isInputOk cast to JPasswordField.
     */
    private JTextField[]           m_entryFieldsUser;
    /**
     * Stays null when there are no groups, because createGroupPanel creates the boxes only for a
     * non-empty m_CGroups.
     */
    private JCheckBox[]            m_groupBoxes;
    /**
     * Parallel to m_ProviderCodes: combo index n stands for the stored provider type
     * m_ProviderCodes[n].
     */
    private String[]               m_ProviderTypes  =
                                     { ResResource.L_DOCTOR,
                                       ResResource.L_STUDENT,
                                       ResResource.L_HYGIENIST };
    /**
     * Codes are not in combo order: index 0 maps to 1, index 1 to 3 and index 2 to 2, so a stored
     * type 3 selects the student entry and picking hygienist stores 2.
     */
    private int[]                  m_ProviderCodes  = {1, 3, 2};
    private JCheckBox              m_CheckBoxIsProvider, m_CheckBoxIsPatient;
    private JComboBox              m_ComboProviderType;

    /**
     * Its state is saved as the presence or absence of an attribute record rather than as a value;
     * setUserFields reads only the record's status and onOK adds or retires the record.
     */
    private JCheckBox              m_CheckBoxDAListener;
    /**
     * Checked when the stored lock attribute equals 1; onOK resets the lock and the wrong-password
     * count only when this box is unchecked.
     */
    private JCheckBox              m_CheckBoxLockedUser;

    // ***************** properties for "person" tab
    private InputPanelPerson       m_InputPanelPerson;

    // ***************** home address *****************
    private InputPanelAddress      m_InputPanelHomeAddress;

    // ***************** contact panel
    private InputPanelContact      m_InputPanelContact;

    // ***************** photo panel
    private InputPanelPhoto        m_InputPanelPhoto;

    // ***************** Planmeca Online tab
    private JCheckBox              m_CheckBoxUseOtherAccount;
    private JTextField             m_InputSubscription;

    // the tabbed pane
    private JTabbedPane            m_TabbedPane;

    // the other tabs
    private JPanel                 m_TabUser;
    private JPanel                 m_TabContact;
    private JPanel                 m_TabPhoto;
    /**
     * Not built here: create_GUI takes it from the CloudConnector.
     */
    private JPanel                 m_TabOnline;

    // indices into the user entry fields
    private static final int       IDXU_USERNAME    = 0;
    private static final int       IDXU_PASSWORD    = 1;
    private static final int       IDXU_RT_PASSWORD = 2;
    private static final int       IDXU_ADUSERNAME  = 3;
    
    /**
     * Valid only when the photo tab is present, that is for an existing user; for a new user the
     * online tab sits at 3, which selectCloudTab falls back to.
     */
    private static final int       IDX_CLOUD_TAB    = 4;

    /**
     * Must equal the number of IDXU_ indices, because createUserFields sizes both the label and
     * the field arrays with it.
     */
    private static final int       NUM_U_FIELDS     = 4;

    // constructor
    public UserAdmDlg(Frame frameParent, CUser cuser, IResourceProxy resourceProxy, IRxApplication app)
    {
        // The empty title is replaced once the mode is known, after create_GUI.
        super(frameParent, "", true, true);
        
        m_ResourceProxy = resourceProxy;
        m_App = app;
        // Created before create_GUI, which takes the online tab panel from it.
        m_CloudConnector = new CloudConnector(app);
        
        // Query object holding only the username; the caller's CUser supplies just that name, and
        // the full record is fetched fresh from the server below.
        User quser = new User();
        if (cuser != null && cuser.getUser() != null) {
            quser.setUsername(cuser.getUser().getUsername());
        }

        User         saved_user = null;
        
        // Groups must be loaded before create_GUI, which builds one checkbox per group.
        m_CGroups = AdmTools.getCGroups(this, resourceProxy);

        if (cuser == null) {
            m_CUser = null;
        }
        else {
            try {
                // If either lookup throws, the error is logged and shown, and m_CUser stays null,
                // so the dialog falls back to adding a new user.
                saved_user = resourceProxy.getUser(quser);
                m_CUser = resourceProxy.getCUser(saved_user);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                String msg = AdmText.M_USER_WAS_NOT_FOUND + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                msg = AdmText.M_USER_WAS_NOT_FOUND + "\n\n" + e.getMessage();
                JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB,
                                              JOptionPane.ERROR_MESSAGE);
            }
        }
        // Runs only after m_CUser is settled, because the admin lock-down of groups and roles and
        // the presence of the photo tab depend on it.
        create_GUI(frameParent);

        // set location, title, fill the fields
        setLocationRelativeTo(frameParent);

        if (m_CUser == null) {
            setTitle(AdmText.L_ADD_USER);
        }
        else {
            setTitle(AdmText.L_UPDATE_USER);

            // Filling the fields needs the widgets that create_GUI has just built.
            setUserFields();
        }

        m_CloudConnector.setUser(m_CUser);
        
        pack();
    }

    /**
     * Null after Cancel, when nothing was added, or when the user could not be loaded; otherwise
     * the inserted user or the edited one with the server's result merged in.
     */
    public CUser getCUser()
    {
        return m_CUser;
    }

    // create the dialog UI
    private void create_GUI(Frame frameParent)
    {
        // The entry fields must exist before createInputPanel lays them out next to their labels.
        createUserFields();
        m_TabUser = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // user name, and password entry
        JPanel userPanel = PanelFactory.createInputPanel(
            m_labelStringsUser, m_entryFieldsUser, null);
        userPanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_USER));

        // the Role panel
        JPanel rolePanel = createRolePanel();

        // the group panel
        JPanel groupPanel = createGroupPanel(m_TabUser);
        
        // disable for admin (user ID 1)
    	if (m_CUser != null && m_CUser.getUser() != null) {
    	// Swing does not pass setEnabled down to children, so the loops below disable each direct
    	// child and each of that child's own children, while anything nested deeper keeps its
    	// state. For the group panel this reaches the checkboxes inside the left and right
    	// columns, and for the role panel the combo box inside its row.
    	if (m_CUser.getUser().getUserID() == 1)
    	{
            groupPanel.setEnabled(false);
        	int comps = groupPanel.getComponentCount();
                    for (int i = 0; i < comps; i++)
                    {
                    	Component c = groupPanel.getComponent(i);
                    	c.setEnabled(false);
                    	
                        if (c instanceof Container) {
                        	int ccomps = ((Container) c).getComponentCount();
                        	for (int ii = 0; ii < ccomps; ii++)
                        	{
                        		Component cc = ((Container) c).getComponent(ii);
                        		cc.setEnabled(false);
                        	}
                           
                        }
                    }
                    
                    // disable also roles
                    rolePanel.setEnabled(false);
                	comps = rolePanel.getComponentCount();
                            for (int i = 0; i < comps; i++)
                            {
                            	Component c = rolePanel.getComponent(i);
                            	c.setEnabled(false);
                            	
                                if (c instanceof Container) {
                                	int ccomps = ((Container) c).getComponentCount();
                                	for (int ii = 0; ii < ccomps; ii++)
                                	{
                                		Component cc = ((Container) c).getComponent(ii);
                                		cc.setEnabled(false);
                                	}
                                }
                            }
                            

    	}
    	}
        
        // Locking
        JPanel propertiesPanel = createPropertiesPanel();
        JPanel userLockingPanel  = createUserLockingPanel();

        // make all generated panels same height
        JComponent[] ucomponents = new JComponent[]
        { userPanel, m_InputPanelContact, rolePanel, groupPanel, propertiesPanel, userLockingPanel};
        LayoutTools.makeSameSize(ucomponents, (short) 1);

        m_TabUser.add(userPanel);
        m_TabUser.add(PanelFactory.createFillerY());
        m_TabUser.add(groupPanel);
        m_TabUser.add(PanelFactory.createFillerY());
        m_TabUser.add(rolePanel);
        m_TabUser.add(PanelFactory.createFillerY());
        m_TabUser.add(propertiesPanel);
        m_TabUser.add(PanelFactory.createFillerY());
        m_TabUser.add(userLockingPanel);

        // The person panel is always created in its provider form, whatever the role checkboxes
        // show.
        boolean isProvider = true;

        // Create the input panel for personal data
        m_InputPanelPerson = new InputPanelPerson(isProvider, frameParent);
        m_InputPanelPerson.setBorder(BorderFactory.createTitledBorder(
            ResResource.L_REG_PERSONAL));
            
        // home address input
        m_InputPanelHomeAddress = new InputPanelAddress(1);
        m_InputPanelHomeAddress.setBorder(BorderFactory.createTitledBorder(
            ResResource.L_REG_ADDRESS));

        m_InputPanelContact = new InputPanelContact();
        m_InputPanelContact.setBorder(BorderFactory.createTitledBorder(
            ResResource.L_REG_CONTACT));

        // Starts without a patient; setUserFields fills it for an existing user, and only then is
        // the photo tab added.
        m_InputPanelPhoto = new InputPanelPhoto(m_App, null, null);

        // create the contact tab by vertical panel layout
        m_TabContact = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_TabContact.add(m_InputPanelHomeAddress);
        m_TabContact.add(PanelFactory.createFillerY());
        m_TabContact.add(m_InputPanelContact);

        m_TabPhoto = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_TabPhoto.add(Box.createHorizontalGlue());
        m_TabPhoto.add(m_InputPanelPhoto);
        m_TabPhoto.add(Box.createHorizontalGlue());

        // create the online tab
        m_TabOnline = m_CloudConnector.getPanel();

        // create a tabbed pane with the tabs; the photo tab only for an existing user
        m_TabbedPane = new JTabbedPane();
        // The tab order fixes the indices selectCloudTab uses: user 0, personal 1, contact 2, then
        // photo 3 only for an existing user, and the online tab last at 4 or 3.
        m_TabbedPane.add(AdmText.L_USER, m_TabUser);
        m_TabbedPane.add(ResResource.L_REG_PERSONAL, m_InputPanelPerson);
        m_TabbedPane.add(ResResource.L_REG_CONTACT, m_TabContact);
        
        if (m_CUser != null) {
        	m_TabbedPane.add(ResResource.L_PHOTO, m_TabPhoto);
        }
        
        m_TabbedPane.add(ResResource.L_ONLINE_TAB, m_TabOnline);

        JPanel contentPane = (JPanel) this.getContentPane();
        contentPane.setBorder(PanelFactory.createFillerBorder());
        contentPane.add(m_TabbedPane);

        // Add panel for buttons: OK, Cancel,...
        addOkCancelPanel();

        pack();

        // Initial focus goes to the username field; for an existing user setUserFields then makes
        // that field read-only and unfocusable.
        m_entryFieldsUser[0].requestFocusInWindow();
    }
    
    private boolean exportKeys()
	{
    	 String prvKey = m_CUser.getCPerson().getPrivateKey();
		 
    	 String pubKey = m_CUser.getCPerson().getPublicKey();
		 if (prvKey != null)
		 {
			  Writer output = null;
			  
			 
			  String name = m_CUser.getLastName() + m_CUser.getFirstName(); 
			  
    		  File file = new File(name + "prvkey");
    		  try {
    		  output = new BufferedWriter(new FileWriter(file));
    		  output.write(prvKey);
    		  output.close();
    		  } catch (Exception ex) {
    			  System.out.println("Could not export key2 to a file");
    		  }
    		  
    		  pubKey = m_CUser.getCPerson().getPublicKey();
    		  
    		  file = new File(name + "pubvkey");
    		  try {
    		  output = new BufferedWriter(new FileWriter(file));
    		  output.write(pubKey);
    		  output.close();
    		  } catch (Exception ex) {
    			  System.out.println("Could not export key2 to a file");
    		  }
		 
		 }

		 return true;
	}

    // Create the Group panel with checkboxes for all groups
    // on the left and right side
    private JPanel createGroupPanel(JPanel userPanel)
    {
        // create a empty panel
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // With no groups, m_groupBoxes stays null and the panel holds only its titled border.
        if (m_CGroups == null || m_CGroups.isEmpty())
        {
            // no group -> return an empty panel
        }
        else
        {
            // get the names of Active groups
            String[] groupNames = AdmTools.getGroupNames();

            // UI design wants minimal margins
            boolean bMinMargin = true;
            m_groupBoxes = UITools.createCheckBoxes(groupNames, bMinMargin);

            // layout the components in two panels
            JComponent[] comp1 = new JComponent[m_groupBoxes.length];
            JComponent[] comp2 = new JComponent[m_groupBoxes.length];

            // The left column takes the larger half: 5 boxes give nBeg2 = 5 - 5/2 = 3, so 3 go
            // left and 2 right; with fewer than 4 boxes all go left and the right column stays
            // empty.
            int nBeg2 = m_groupBoxes.length - m_groupBoxes.length/2;
            if (m_groupBoxes.length < 4) nBeg2 = m_groupBoxes.length;

            // Both arrays keep the indices of m_groupBoxes, so comp1 holds nulls from nBeg2 on and
            // comp2 holds nulls before nBeg2.
            for (int n = 0; n < nBeg2; n++)
                comp1[n] = m_groupBoxes[n];

            for (int n = nBeg2; n < m_groupBoxes.length; n++)
                comp2[n] = m_groupBoxes[n];

            JPanel panelLeft = PanelFactory.createVerticalComponentPanel(comp1, null);
            JPanel panelRight = PanelFactory.createVerticalComponentPanel(comp2, null);

            // compute gap between the panels
            Dimension dLeft = panelLeft.getMaximumSize();
            Dimension dRight = panelRight.getMaximumSize();
            Dimension dU = userPanel.getMaximumSize();

            // The passed panel's spare width is split into three equal gaps: left margin, between
            // the columns, and right margin. With a width of 600 and columns of 200 and 160,
            // nDelta = (600 - 360) / 3 = 80; if the columns fill the width already, no gaps are
            // added.
            int nDelta = (dU.width - (dLeft.width + dRight.width)) / 3;
            if (nDelta > 0) panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));
            panel.add(panelLeft);
            if (nDelta > 0) panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));
            panel.add(panelRight);
            if (nDelta > 0) panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));
        }

        // set border
        panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_MEMBER_OF_GROUPS));

        return panel;
    }

    // Create a panel with Role fields
    //  - check boxes: Provider, Patient
    //  - combo box for provider type
    private JPanel createRolePanel()
    {
        m_ComboProviderType = PanelFactory.createComboBox(m_ProviderTypes);

        // Unchecking the provider box clears and disables the type combo; checking it again
        // re-enables the combo with no type chosen. setSelected in setUserFields does not fire
        // this action, so the combo's enabled state follows the box only after a user click.
        Action action = new AbstractAction(AdmText.L_USER_IS_PROVIDER)
        {
            public void actionPerformed(ActionEvent e)
            {
                AbstractButton button = (AbstractButton)e.getSource();
                if (!button.isSelected())
                {
                    m_ComboProviderType.setSelectedIndex(-1);
                    m_ComboProviderType.setEnabled(false);
                }
                else
                {
                    m_ComboProviderType.setEnabled(true);
                }
            }
        };

        m_CheckBoxIsProvider = new JCheckBox(action);
        m_CheckBoxIsPatient = new JCheckBox(AdmText.L_USER_IS_PATIENT);
        m_CheckBoxIsProvider.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CheckBoxIsProvider.setAlignmentY(Component.TOP_ALIGNMENT);
        m_CheckBoxIsPatient.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CheckBoxIsPatient.setAlignmentY(Component.TOP_ALIGNMENT);

        // Build the panel
        JPanel panel =
            PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_ROLES));

        // Second the panel with checkbox label and combo box
        JPanel cpanel =
            PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The two fillers indent the provider-type row under the provider checkbox.
        cpanel.add(PanelFactory.createFillerX());
        cpanel.add(PanelFactory.createFillerX());
        cpanel.add(new JLabel(AdmText.L_PROVIDER_TYPE));
        cpanel.add(m_ComboProviderType);
        
        // Now add the provider check box, the provider type row and the patient check box
        panel.add(m_CheckBoxIsProvider);
        panel.add(cpanel);
        panel.add(m_CheckBoxIsPatient);

        return panel;
    }

    private JPanel CreateOnlineSubscriptionPanel()
    {
        Action CBaction = new AbstractAction(ResResource.L_ONLINE_CB_OTHER_ACC)
        {
            public void actionPerformed(ActionEvent e)
            {
                AbstractButton button = (AbstractButton)e.getSource();
                if (!button.isSelected())
                {
                }
            }
        };
        m_CheckBoxUseOtherAccount = new JCheckBox(CBaction);
        m_CheckBoxUseOtherAccount.setEnabled(false);
        
        Action butAction = new AbstractAction(ResResource.L_ONLINE_VERIFY)
        {
            public void actionPerformed(ActionEvent e)
            {
                AbstractButton button = (AbstractButton)e.getSource();
                if (!button.isSelected())
                {
                }
            }
        };
        JButton butVerify = new JButton(butAction);
        butVerify.setEnabled(false);

        m_CheckBoxUseOtherAccount.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CheckBoxUseOtherAccount.setAlignmentY(Component.TOP_ALIGNMENT);
        
        m_InputSubscription = new JTextField(40);
        m_InputSubscription.setEnabled(false);
        
        JPanel panel =
                PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBorder(BorderFactory.createTitledBorder(
                ResResource.L_ONLINE_SUBSCRIPTION_GB));

        JPanel cpanel =
            PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        cpanel.add(PanelFactory.createFillerX());
        cpanel.add(PanelFactory.createFillerX());
        cpanel.add(new JLabel(ResResource.L_ONLINE_SUBSCR_USER));
        cpanel.add(m_InputSubscription);
        cpanel.add(butVerify);

        panel.add(m_CheckBoxUseOtherAccount);
        panel.add(cpanel);

        return panel;
    }

    JPanel createPropertiesPanel()
    {
        m_CheckBoxDAListener = new JCheckBox(AdmText.L_LISTENS_DEV_ALERTS);
        m_CheckBoxDAListener.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CheckBoxDAListener.setAlignmentY(Component.TOP_ALIGNMENT);

        // Build the panel
        JPanel panel =
            PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_PROPERTIES));
        panel.add(m_CheckBoxDAListener);

        return panel;
    }

    JPanel createUserLockingPanel()
    {
        // Starts unchecked; setUserFields checks it when the stored lock value is 1.
        m_CheckBoxLockedUser = new JCheckBox(AdmText.L_UNLOCK_USER, false);
        m_CheckBoxLockedUser.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CheckBoxLockedUser.setAlignmentY(Component.TOP_ALIGNMENT);

        // Build the panel
        JPanel panel =
            PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_USER_LOCKING));
        panel.add(m_CheckBoxLockedUser);

        return panel;
    }

    // create the user name, password. etc. fields
    private void createUserFields()
    {
        m_labelStringsUser = new String[NUM_U_FIELDS];
        m_entryFieldsUser = new JTextField[NUM_U_FIELDS];

        m_labelStringsUser[IDXU_USERNAME] = ResourceLabels.L_Username;
        m_labelStringsUser[IDXU_PASSWORD] = ResourceLabels.L_Password;
        m_labelStringsUser[IDXU_RT_PASSWORD] = ResResource.L_RETYPE_PASSWORD;
        m_labelStringsUser[IDXU_ADUSERNAME] = ResResource.L_AD_USERNAME;

        m_entryFieldsUser[IDXU_USERNAME] = new RxTextField(25);
        m_entryFieldsUser[IDXU_PASSWORD] = new RxPasswordField(25);
        m_entryFieldsUser[IDXU_RT_PASSWORD] = new RxPasswordField(25);
        m_entryFieldsUser[IDXU_ADUSERNAME] = new RxTextField(25);
    }

    // set the member entry fields
    private final void setUserFields()
    {
        // Needs a non-null m_CUser; the constructor calls it only in edit mode.
        CPerson  cperson = m_CUser.getCPerson();

        if (cperson != null) {
            m_InputPanelPerson.setPerson(cperson.getPerson());

            // home address
            m_InputPanelHomeAddress.setAddress(cperson.getAddress(1));
            
            m_InputPanelContact.setAttributeTexts(cperson);
            // The photo panel works on patients, so the person is wrapped in a CPatient, together
            // with the application's current user.
            m_InputPanelPhoto.setPatientPhoto(m_App.getCurrentUser(),
                    new CPatient(m_CUser.getCPerson()));
            PersonAttrib attrib;
            // patient role
            attrib = cperson.getAttrib(CPerson.AT_IS_PATIENT);
            if (attrib != null) {
              if (attrib.getStatus() == 1) {
                if (attrib.getIntValue() != 0) m_CheckBoxIsPatient.setSelected(true);
              }
            }

            // provider role and provider type
            attrib = cperson.getAttrib(CPerson.AT_IS_PROVIDER);
            if (attrib != null) {
              if (attrib.getStatus() == 1) {
                if (attrib.getIntValue() != 0) {
                    m_CheckBoxIsProvider.setSelected(true);

                    // The stored type is searched in m_ProviderCodes; a stored 2 selects index 2,
                    // while a code not in the list leaves the combo unchanged.
                    attrib = cperson.getAttrib(CPerson.AT_PROVIDER_TYPE);
                    if (attrib != null) {
                      if (attrib.getStatus() == 1) {
                        int index = -1;
                        int type = attrib.getIntValue();
                        for (int n = 0; n < m_ProviderCodes.length; n++) {
                            if (type == m_ProviderCodes[n])
                                index = n;
                        }
                        if (index > -1) m_ComboProviderType.setSelectedIndex(index);
                      }
                    }
                }
              }
            }

            // device alert listener
            attrib = cperson.getAttrib(CPerson.AT_DEVICE_ALERT_LISTENER);
            // The flag counts as set when a record with status 1 exists; its value is not read.
            if (attrib != null) {
              if (attrib.getStatus() == 1) {
                m_CheckBoxDAListener.setSelected(true); //Default false is already ok
              }
            }
            
            // user locking
            attrib = cperson.getAttrib(CPerson.AT_LOCK_USER);
            if (attrib != null) {
                if (attrib.getStatus() == 1) {
                  // Any stored value other than 1 leaves the box unchecked.
                  int user_locked = cperson.getAttribInteger(CPerson.AT_LOCK_USER);
                  if (user_locked == 1)
                  {
                	  m_CheckBoxLockedUser.setSelected(true);
                  }
                  else
                  {
                	  m_CheckBoxLockedUser.setSelected(false);
                  }
                }
              }
        }
        
        //Loads User Info
        User user = m_CUser.getUser();

        m_entryFieldsUser[IDXU_USERNAME].setText(user.getUsername());

        // The username cannot be changed for an existing user: the field is read-only and skipped
        // by focus traversal.
        m_entryFieldsUser[IDXU_USERNAME].setEditable(false);
        m_entryFieldsUser[IDXU_USERNAME].setFocusable(false);

        m_entryFieldsUser[IDXU_ADUSERNAME].setText(user.getAduserName());
        // Both password fields get the stored password, so an untouched pair matches in isInputOk
        // and equals the old password in updateUser, which then does not pass it through crPwd
        // again.
        m_entryFieldsUser[IDXU_PASSWORD].setText(user.getPassword());
        m_entryFieldsUser[IDXU_RT_PASSWORD].setText(user.getPassword());

        //Set Group and Permissions
        LinkedList<GroupMembership> groupMemberships = m_CUser.getGroupMemberships();

        if (groupMemberships != null) {
          // Only memberships with status 1 tick a box; each is matched against every group by ID,
          // and box n is taken to belong to m_CGroups entry n.
          for (GroupMembership membership : groupMemberships) {
            if (membership.getStatus() != 1) continue;

            int groupID = membership.getGroupID();

            int nGroups = m_CGroups.size();
            for (int n = 0; n < nGroups; n++)
            {
                Group group = m_CGroups.get(n).getGroup();
                if (group.getGroupID() == groupID) {
                    m_groupBoxes[n].setSelected(true);
                }
            }
          }
        }
    }

    // create a User from the input data, based on the old user if given
    private final User getUserFromUI(User oldUser)
    {
        // Starts from new User(oldUser) in edit mode; only the username, password and AD name are
        // then overwritten from the fields.
        User user = null;

        if (oldUser != null)
            user = new User(oldUser);
        else
            user = new User();

        user.setUsername(m_entryFieldsUser[IDXU_USERNAME].getText());
        user.setPassword(new String(
            ((JPasswordField)m_entryFieldsUser[IDXU_PASSWORD]).getPassword()));
        user.setAduserName(m_entryFieldsUser[IDXU_ADUSERNAME].getText());
        return user;
    }

    private LinkedList<GroupMembership> getGroupsFromUI()
    {
        LinkedList<GroupMembership> groupMemberships =
            new LinkedList<GroupMembership>();

        // Box n is read for m_CGroups entry n; with no groups the loop never runs, and the empty
        // list makes onOK refuse to save. Each new membership carries only the group ID.
        int size = m_CGroups.size();
        for (int n = 0; n < size; n++) {
            if (m_groupBoxes[n].isSelected()) {
                // the checkbox is selected -> get CGroup, and membership
                CGroup cgroup = m_CGroups.get(n);
                GroupMembership groupMembership = new GroupMembership();
                groupMembership.setGroupID(cgroup.getGroup().getGroupID());

                groupMemberships.add(groupMembership);
            }
        }
        return groupMemberships;
    }

    private boolean isInputOk(User user, Person person)
    {
        // Checks run in order and a later failure overwrites strMissingField, so only one field is
        // reported: the username wins over the last name, and the last name over the first name.
        // With an empty first name and username, the message names the username and the user tab
        // ends up selected.
        String strMissingField = null;

        // the password fields must match
        String pwd = new String(
            ((JPasswordField)m_entryFieldsUser[IDXU_PASSWORD]).getPassword());
        String pwd_rt = new String(
            ((JPasswordField)m_entryFieldsUser[IDXU_RT_PASSWORD]).getPassword());

        // A password mismatch stops at once, before any required-field check.
        if (!pwd.equals(pwd_rt)) {
            String strMsg = ResResource.E_PASSWORDS_DONT_MATCH;
            String strCaption = "";
            JOptionPane.showMessageDialog(this, strMsg,
                                          strCaption, JOptionPane.ERROR_MESSAGE);

            m_TabbedPane.setSelectedComponent(m_TabUser);
            return false;
        }

        // check for required fields
        if (person.getFirstName().length() == 0) {
            strMissingField = ResourceLabels.L_FirstName;
            m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
            m_InputPanelPerson.setInitialFocus();
        }
        if (person.getLastName().length() == 0) {
            strMissingField = ResourceLabels.L_LastName;
            m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
            m_InputPanelPerson.setInitialFocus();
        }

        if (user.getUsername().length() == 0) {
            m_entryFieldsUser[IDXU_USERNAME].requestFocus();
            strMissingField = m_labelStringsUser[IDXU_USERNAME];
            m_TabbedPane.setSelectedComponent(m_TabUser);
        }

        if (strMissingField != null) {
            String strCaption = RxText.E_REQ_FIELD_MISSING;
            String strMsg = strCaption + "\n" + strMissingField;
            JOptionPane.showMessageDialog(this, strMsg,
                                          strCaption,
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        return true;
    }

    /**
     * Returns every user matching a query on the username alone; insertUser treats any non-empty
     * result as a duplicate.
     */
    private LinkedList findUser(User user) throws Exception
    {
        //***** Check uniqueness of User name
        User quser = new User();
        quser.setUsername(user.getUsername());
        return m_ResourceProxy.selectUser(quser);
    }

    private boolean findADlogon(User user)
    {
        // True only when the AD name is non-empty and LoginModule.getADUser returns without
        // throwing; any exception counts as not found, and the returned user is not inspected.
        boolean bRet = false;
        CUser cuser = null;
        String strADlogon = user.getAduserName();

        if (strADlogon.length() != 0) {
            try {
                cuser = LoginModule.getADUser(m_ResourceProxy, strADlogon);
                bRet = true;
            }
            catch (Exception ex) {
            }
        }
        return bRet;
    }
    
    // return true if the group memberships equal in the two CUsers
    //  -> mark matching objects clean
    public static boolean areMembershipsEqual(CUser cuser_old, CUser cuser_new)
    {
        // Sizes are compared, then each old membership must have a new one with the same group ID
        // and status; new memberships with no old counterpart are caught only by the size check.
        // With old A and B and new A at the same status, the result is false because the sizes
        // differ, yet A is still marked clean.
        boolean equals = true;

        LinkedList<GroupMembership> memberships_old;
        memberships_old = cuser_old.getGroupMemberships();

        LinkedList<GroupMembership> memberships_new;
        memberships_new = cuser_new.getGroupMemberships();

        // First, compare sizes
        int size_old = memberships_old != null ? memberships_old.size() : 0;
        int size_new = memberships_new != null ? memberships_new.size() : 0;

        if (size_old != size_new) {
            equals = false;
        }

        // Now, verify each membership equals.
        // The new memberships list should contain a membership similar to the
        // old membership
        if (memberships_old != null)
        {
            GroupMembership mem_new;
            for (GroupMembership mem_old : memberships_old) {
                mem_new = cuser_new.getMembership(mem_old.getGroupID());

                // found-> check membership status
                if (mem_new == null ||
                    mem_new.getStatus() != mem_old.getStatus()) {
                    equals = false;
                } else {
                    if (mem_new != null) {
                      // Matching new memberships are marked clean as a side effect, even when the
                      // overall result is false.
                      mem_new.setClean();
                    }
                }
            }
        }
        return equals;
    }

    // create a 'new' membership object for each removed membership
    private void markRemovedMemberships(CUser cuser_old, CUser cuser_new)
    {
        // Each old group ID missing from the new list gets a copy of the old membership with
        // status 3 appended to the new list; with old A and B and new A, the new list ends as A
        // plus a status-3 copy of B.
        LinkedList<GroupMembership> memberships_old;
        memberships_old = cuser_old.getGroupMemberships();

        LinkedList<GroupMembership> memberships_new;
        memberships_new = cuser_new.getGroupMemberships();

        if (memberships_old != null) {
         GroupMembership mem_new;
         for (GroupMembership mem_old : memberships_old) {
            mem_new = cuser_new.getMembership(mem_old.getGroupID());

            if (mem_new == null) {

                // removed membership -> create a new membership object and
                //  add it to the list of new memberships
                mem_new = new GroupMembership(mem_old);
                mem_new.setStatus(3);
                memberships_new.add(mem_new);
            }
          }
        }
    }

    private CUser insertUser(CUser cuser) throws Exception
    {
        // Returns null after a warning when a person with the same external ID, a user with the
        // same username or an existing AD logon is found, or when the cloud values fail
        // validation; onOK then keeps the dialog open.
        User     user = cuser.getUser();
        Person   person = cuser.getCPerson().getPerson();

        // check if person exists by external ID
        if (ResTools.findPersonByExtID(
            m_ResourceProxy, person.getExternalID(), null) != null) {
            JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS,
                                          ResResource.T_PERSON_EXISTS,
                                          JOptionPane.WARNING_MESSAGE);
            m_TabbedPane.setSelectedComponent(m_InputPanelPerson);
            m_InputPanelPerson.setInitialFocus();
            return null;
        }

        // also find the User
        LinkedList selected = findUser(user);
        if (selected != null && selected.size() > 0) {
          JOptionPane.showMessageDialog(this, AdmText.M_USER_EXISTS,
                                        AdmText.T_USER_EXISTS,
                                        JOptionPane.WARNING_MESSAGE);
          return null;
        }
        //*** Similar check for AD
        if (findADlogon(user)) {
          JOptionPane.showMessageDialog(this, AdmText.M_ADUSER_EXISTS,
                                        AdmText.T_USER_EXISTS,
                                        JOptionPane.WARNING_MESSAGE);
          return null;
        }

       //*** Change pwd before insert
       String pwd = LoginModule.crPwd(user.getPassword());
       user.setPassword(pwd);

       cuser.getCPerson().setAttrib(109, RxTimeTools.getDateInt());

       boolean valid = m_CloudConnector.validateCloudValues(cuser);
       
       if (!valid) return null;
       
       // The server's returned CUser replaces the local one; onOK stores it in m_CUser.
       cuser = m_ResourceProxy.insertUser(cuser);
       
       return cuser;
    }

    private boolean updateUser(User user,
                               CPerson cperson,
                               LinkedList<GroupMembership> groupMemberships)
                                   throws Exception
    {
        // Returns false to keep the dialog open when the AD name clashes or cloud validation
        // fails, and true otherwise, sending the change to the server only when something differs.
        // Server exceptions propagate to onOK.
        User         old_user = m_CUser.getUser();
        boolean      isDirty = false;
        Person       old_person = m_CUser.getCPerson().getPerson();
        Person       new_person = cperson.getPerson();

        // The new person takes the stored person ID so that the update targets the same record.
        new_person.setPersonID(old_person.getPersonID());
        // If AD-user changed check that it is unique
        if ((user.getAduserName() != null) &&
            (!user.getAduserName().equals(old_user.getAduserName()))) {
          if (findADlogon(user)) {
            JOptionPane.showMessageDialog(this, AdmText.M_ADUSER_EXISTS,
                                          AdmText.T_USER_EXISTS,
                                          JOptionPane.WARNING_MESSAGE);
            return false;
          }
        }

        // compare person entities. Can't use plain Equals since there are
        // attributes that can be ignored when comparing

        if (old_person.getGender() == null && new_person.getGender() != null
            || old_person.getInitials() == null && new_person.getInitials() != null
            || old_person.getMaidenName() == null && new_person.getMaidenName() != null
            || old_person.getMaritalStatus() == null && new_person.getMaritalStatus() != null
            || old_person.getNameSuffix() == null && new_person.getNameSuffix() != null
            || old_person.getNickName() == null && new_person.getNickName() != null
            || old_person.getOccupation() == null && new_person.getOccupation() != null
            || old_person.getSecondName() == null && new_person.getSecondName() != null
            || old_person.getThirdName() == null && new_person.getThirdName() != null
            || old_person.getTitle() == null && new_person.getTitle() != null) {
            // Reached when any optional name field was null before and has a value now; otherwise
            // isEqual decides.
            isDirty = true;
        }
        else {
            if (!old_person.isEqual(new_person)) {
                isDirty = true;
            }
            else if (!cperson.isDirty()) {
                isDirty = true; // dirty due to clearing attributes
            }
            else {
                new_person.setClean();
            }
        }

        boolean setEqClean = true;
        // Attribute differences between the stored and the new CPerson also make the update dirty.
        if (!m_CUser.getCPerson().attributesEqual(cperson, setEqClean)) {
            isDirty = true;
        }


        // Identity fields always come from the stored user, so the form cannot change them.
        user.setUserID(m_CUser.getUser().getUserID());
        user.setPersonID(m_CUser.getUser().getPersonID());
        user.setExternalID(m_CUser.getUser().getExternalID());
        user.setSystemID(m_CUser.getUser().getSystemID());

        // a new or changed AD user name makes the user dirty
        if (user.getAduserName() != null) {
          if (old_user.getAduserName() != null) {
            if (!user.getAduserName().equals(old_user.getAduserName())) {
              isDirty = true;
            }
          }
          else isDirty = true;
        }

        if (!user.getUsername().equals(old_user.getUsername()) ||
            !user.getPassword().equals(old_user.getPassword()) ||
            isDirty) {

          // Only a password that differs from the stored one is passed through crPwd; it also
          // resets the wrong-password count to 0 and sets attribute type 109 to today's date.
          if (!user.getPassword().equals(old_user.getPassword())) {
            String pwd = LoginModule.crPwd(user.getPassword());
            user.setPassword(pwd);
            cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT, 0);
            cperson.setAttrib(109,
                              RxTimeTools.getDateInt());
          }

          user.setUpdatedDate(0);
          user.setUpdatedTime(0);

          isDirty = true;
        }
        else {
            user.setClean();
        }

        CUser cuser = new CUser(cperson, user, groupMemberships, null);

        // The comparison runs before markRemovedMemberships appends status-3 copies, so it sees
        // only the memberships chosen in the form.
        if (!areMembershipsEqual(m_CUser, cuser)) {
            isDirty = true;
        }
        markRemovedMemberships(m_CUser, cuser);
        
        // Validate DAC cloud settings
        boolean valid = m_CloudConnector.validateCloudValues(cuser);
        
        // Failed cloud validation keeps the dialog open without any server call.
        if(!valid)return false;
        
        boolean cloudValuesChanged = false;
        
        // check whether the cloud settings changed
        cloudValuesChanged = m_CloudConnector.cloudValuesChanged(m_CUser,cuser);
        
        if (cloudValuesChanged || isDirty) {
        	isDirty = true; //If only cloud values changed mark it dirty.
        }
        
        if (isDirty) {
          // The server result is merged into m_CUser, the dialog's copy read from the server, which
          // the caller takes with getCUser(). Permissions are then recomputed from the merged memberships.
          cuser = m_ResourceProxy.updateUser(m_CUser, cuser);
          m_CUser.updateContents(cuser);
          // Update group permissions
          if (groupMemberships != null) {
            int[] permissions = m_ResourceProxy.getPermissions(m_CUser.getGroupMemberships());
            m_CUser.setPermissions(permissions);
          }
	      if (cloudValuesChanged)
	       {
	    	   // With a null parent the notice is not tied to this dialog's window.
	    	   JOptionPane.showMessageDialog(null,
	                   ResBase.MSG_CLOUD_SETTINGS_REQUIRE_RESTART,
	                   ResBase.L_PLANMECA_ONLINE,
	                   JOptionPane.INFORMATION_MESSAGE);
	    	   
	       }
        }
        return true;
    }

    @Override
    protected int getHelpCode()
    {
        return 913;
    }

    // (re)method for handling OK button
    @Override
    protected void onOK()
    {
        // In edit mode the form data is layered on the stored user and person; in add mode both
        // start empty.
        User oldUser = null;
        if (m_CUser != null) oldUser = m_CUser.getUser();
        User user = getUserFromUI(oldUser);

        Person oldPerson = null;
        CPerson oldCPerson = null;
        if (m_CUser != null) {
            oldPerson = m_CUser.getCPerson().getPerson();
            oldCPerson = m_CUser.getCPerson();
        }

        Person person = m_InputPanelPerson.getPerson(oldPerson);

        // Validate required fields and username
        if (!isInputOk(user, person)) return;

        //************* Groups and Permissions
        LinkedList<GroupMembership> groupMemberships = getGroupsFromUI();

        // At least one group is required; the check also covers an empty group list, where no
        // boxes exist.
        if (groupMemberships == null || groupMemberships.isEmpty()) {
            JOptionPane.showMessageDialog(this, AdmText.M_GROUP_REQUIRED,
                                          getTitle(),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Contact and person attributes go into one list; role, flag and lock attributes are added
        // to the CPerson below.
        LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();
        m_InputPanelContact.getAttributes(attributes);
        m_InputPanelPerson.getAttributes(attributes);

        Address address = m_InputPanelHomeAddress.getAddress();

        LinkedList<Address> addresses = new LinkedList<Address>();

        // A null address from the panel means none is saved; otherwise it takes the person's
        // language ID.
        if (address != null) {
            address.setLanguageID(person.getLanguageID());
            addresses.add(address);
        }

        CPerson cperson = new CPerson(person, attributes, addresses);
        int res;
        
        //***** Verify Personal ID
        if (!m_InputPanelPerson.isPinValid()) {
          // An invalid personal ID only warns: Yes saves anyway, and any other answer, including
          // closing the box, keeps the dialog open.
          res = JOptionPane.showConfirmDialog(this, ResResource.Q_SAVE_ANYWAY, ResResource.E_MSG_INVALID_SSN_NUMBER,
                  JOptionPane.YES_NO_OPTION, JOptionPane.
                  WARNING_MESSAGE);
          if (res != JOptionPane.YES_OPTION) return;
        }

        // Handle roles (do not touch attributes that were not read within this dialog)
        if (m_CheckBoxIsPatient.isSelected()) {
            cperson.setAttrib(CPerson.AT_IS_PATIENT, 1);
        }
        else if (oldCPerson != null) {
           // An unchecked role in edit mode is not just left out: a copy of the old attribute with
           // status 3 is added, as markRemovedMemberships does for groups; in add mode nothing is
           // added.
           PersonAttrib oldAttrib = oldCPerson.getAttrib(CPerson.AT_IS_PATIENT);
           if (oldAttrib != null) {
             PersonAttrib newAttrib = new PersonAttrib(oldAttrib);
             newAttrib.setStatus(3);
             cperson.addAttrib(newAttrib);
          }
        }

        if (m_CheckBoxIsProvider.isSelected()) {
            cperson.setAttrib(CPerson.AT_IS_PROVIDER, 1);
            // The type is stored only when the combo has a selection; after the provider box was
            // unchecked and checked again the index is -1 and no type is stored.
            int index = m_ComboProviderType.getSelectedIndex();
            if (index >= 0) {
                cperson.setAttrib(CPerson.AT_PROVIDER_TYPE,
                                  m_ProviderCodes[index]);
            }
        }
        else if (oldCPerson != null) {
           PersonAttrib oldAttrib = oldCPerson.getAttrib(CPerson.AT_IS_PROVIDER);
           if (oldAttrib != null) {
             PersonAttrib newAttrib = new PersonAttrib(oldAttrib);
             newAttrib.setStatus(3);
             cperson.addAttrib(newAttrib);
           }
        }

        //****** Handle attributes whose value is bool but are present as attribute records
        if (m_CheckBoxDAListener.isSelected()) {
          // In edit mode a flag record with attribute type 70 is added only when none existed, and
          // an existing one is left as it is; in add mode one is always added. oldCPerson is
          // non-null here because it is set together with oldPerson.
          if (oldPerson != null) {
           //for update make sure flag-attr present for reactivation of deleted
            PersonAttrib oldAttrib = oldCPerson.getAttrib(CPerson.AT_DEVICE_ALERT_LISTENER);
            if (oldAttrib == null) {
              PersonAttrib newAttrib = new PersonAttrib();
              newAttrib.setAttribType(70);
              cperson.addAttrib(newAttrib);
            }
          }
          else {
            PersonAttrib newAttrib = new PersonAttrib();
            newAttrib.setAttribType(70);
            cperson.addAttrib(newAttrib);
          }

        }
        else if (oldPerson != null) {
           PersonAttrib oldAttrib = oldCPerson.getAttrib(CPerson.AT_DEVICE_ALERT_LISTENER);
           if (oldAttrib != null) {
             PersonAttrib newAttrib = new PersonAttrib(oldAttrib);
             newAttrib.setStatus(3);
             cperson.addAttrib(newAttrib);
           }
        }    
        
        // unlock the user
        if (!m_CheckBoxLockedUser.isSelected()) {
        	// Unchecked means unlocked: the lock and the wrong-password count go to 0 and
        	// attribute type 109 gets today's date.
        	cperson.setAttrib(CPerson.AT_LOCK_USER, 0);
        	cperson.setAttrib(CPerson.AT_WRONG_PWD_COUNT, 0);
        	cperson.setAttrib(109, RxTimeTools.getDateInt()); 
        }
        else if (oldCPerson != null) {
           // Checked in edit mode: the old lock attribute is copied with status 3.
           PersonAttrib oldAttrib = oldCPerson.getAttrib(CPerson.AT_LOCK_USER);
           if (oldAttrib != null) {
             PersonAttrib newAttrib = new PersonAttrib(oldAttrib);
             newAttrib.setStatus(3);
             cperson.addAttrib(newAttrib);
           }
        }  

        // Every saved person carries AT_IS_USER = 1, both on insert and on update.
        cperson.setAttrib(CPerson.AT_IS_USER, 1);

        try {
            if (m_CUser == null)
            {
                CUser newCUser = new CUser(cperson, user, groupMemberships, null);
                
                // Null from insertUser means a check failed; the dialog stays open, and m_CUser
                // stays null, so the next OK tries an insert again.
                newCUser = insertUser(newCUser);
                if (newCUser == null) return;
                m_CUser = newCUser;
            }
            else {
                // A false result from updateUser keeps the dialog open for corrections.
                if (!updateUser(user, cperson, groupMemberships)) return;
            }
        }
        catch (Exception ex) {
            // Any server or lookup exception is shown with its message and keeps the dialog open.
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                                          RxText.T_ERR_DB,
                                          JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return;
        }
        // Reached only after a successful insert or update.
        dispose();
    }

    @Override
    protected final void onCancel()
    {
        // Clearing m_CUser makes getCUser return null, which is how the caller tells a cancel
        // apart, in edit mode too.
        m_CUser = null;
        // dispose dialog and return to caller
        dispose();
    }
    
    public void selectCloudTab(boolean disableOtherTabs) {
    	try {
    		// With the photo tab the online tab is at 4; for a new user there are only four tabs,
    		// so setSelectedIndex(4) throws IndexOutOfBoundsException and the catch selects index
    		// 3.
    		m_TabbedPane.setSelectedIndex(IDX_CLOUD_TAB);
    	}
    	catch (Exception ex) {
    		m_TabbedPane.setSelectedIndex(3);
    	}
    	// Disables the first four tab positions, whatever they hold.
    	if (disableOtherTabs) {
    		m_TabbedPane.setEnabledAt(0, false);
    		m_TabbedPane.setEnabledAt(1, false);
    		m_TabbedPane.setEnabledAt(2, false);
    		m_TabbedPane.setEnabledAt(3, false);
    	}
    }

}
