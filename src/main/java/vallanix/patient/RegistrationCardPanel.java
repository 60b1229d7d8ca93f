/*
 * Swing panel for viewing, creating and editing one patient's registration data: personal fields,
 * home address, contact and additional attributes, a comments area, a free-access flag, an
 * optional photo and, for new patients, an optional provider assignment. setPatient loads a
 * patient read-only, onAddPatient clears the inputs for a new entry, and onEditPatient unlocks the
 * inputs for the patient already shown. onSavePatient validates the inputs, checks for duplicates,
 * builds a CPatient from the subpanels and then inserts or updates it through the proxies.
 * m_CPatient being null means new-patient mode. The edit and save buttons and the parent
 * component's enabled state follow that mode. setUser must run before adding or saving, because
 * both read the current user.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxSimpleImagePanel;

import vallanix.res.ResResource;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IDRPatient;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Assignment;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class RegistrationCardPanel extends RxPanel
{
	private JButton m_ButtonEditPatient;
	private JButton m_ButtonSavePatient;
	/**
	 * True only from onEditPatient until a successful save or onCancel; onCancel reloads the
	 * stored patient only when this is set.
	 */
	private boolean m_bEdit;
	private JTabbedPane m_TabbedPane;
	/**
	 * Outer tabs: index 0 is General (person, comments, address, contact, assignment, photo) and
	 * index 1 is Additional; getHelpCode reads the selection.
	 */
	private JTabbedPane m_GenAddTabbedPane;
	/**
	 * Kept disabled while no saved patient is shown or a new one is being entered, and enabled
	 * again once a patient is loaded or saved.
	 */
	private JComponent m_ParentComponent;
	
	/////////////
	// Tab indices
	private static final short IDX_PERSON = 0;
	private static final short IDX_PATIENT = 1;
	private static final short IDX_CONTACT = 2;

	private static final short MARGIN = 2;
	private static final short MARGIN_TOP = 6;
	private static final short MARGIN_LEFT = 4;
	
	private InputPanelPerson m_PanelPersonInput;
	private InputPanelAddress m_PanelHomeAddressInput;
	private InputPanelAddress m_PanelWorkAddressInput;
	private InputPanelContact m_PanelContactInput;
	private InputPanelAdditional m_PanelAdditionalInput;
	private InputPanelPhoto m_InputPanelPhoto;
	private JPanel m_AssignmentPanel;
	private JCheckBox m_AssignmentCheckBox;
	private JCheckBox m_FreeAccessCheckBox;
	private JTextArea m_CommentsField;

	private RxSimpleImagePanel m_photoPanel;
	private JLabel m_labelName;
	
	private IRxApplication m_App;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private IDRPatient m_DRPatientService;
	
	/////////////
	// Current patient
	private CPatient m_CPatient;
	private CPatient m_TemplatePatient;
	/**
	 * 0 after setPatient; otherwise the value passed to onAddPatient. A value above 0 is written
	 * as the patient-type attribute, 2 routes the insert through m_DRPatientService with
	 * m_TemplatePatient, and 1 hides the assignment panel.
	 */
	private int m_PatientType;
	
	//////////////////
	// Current user
	private CUser m_CUser;
	
	/////////////
	// Providers
	private LinkedList<CUser> m_CUsers;
	
	/**
	 * create_GUI runs before setUser, so the photo panel is built with a null user and patient and
	 * gets both later through setPatientPhoto. The parent starts disabled because no patient is
	 * shown yet.
	 */
	public RegistrationCardPanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy, boolean bCreatePhotoPanel, JComponent parentComponent)
	{
		super(BoxLayout.Y_AXIS, null);
		m_App = app;
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy = imagingProxy;
		m_CPatient = null;
		m_ParentComponent = parentComponent;
		if (m_ParentComponent != null)
			m_ParentComponent.setEnabled(false);
		m_bEdit = false;
		create_GUI(bCreatePhotoPanel);
	}
	
	/**
	 * Returns 200 by default, 210 when the General tab is selected and 211 for Additional; for
	 * example, selected index 1 gives 211, and -1 (no tab) keeps 200.
	 */
	public int getHelpCode()
	{
		int code = 200;
		if(m_GenAddTabbedPane != null)
		{
			int selected = m_GenAddTabbedPane.getSelectedIndex();
			if(selected == 0) //general
				code = 210;
			else if(selected == 1) //additional
				code = 211;
		}
		return code;
	}
	
	// Set the patient to be displayed
	public void setPatient(CPatient cpatient)
	{
		// Reference comparison: passing the patient already shown refreshes only the photo and
		// leaves the field contents, including unsaved edits, untouched.
		if(m_CPatient == cpatient)
		{
			m_InputPanelPhoto.setPatientPhoto(m_CUser, m_CPatient);
			return;
		}
		// Leaving add mode: clearing the type and template makes a later save a plain update or
		// insert, not a virtual-patient insert.
		m_PatientType = 0;
		m_TemplatePatient = null;
		m_CPatient = cpatient;
		Person person = null;
		Address address = null;
		LinkedList<PersonAttrib> attributes = null;
		if(m_CPatient != null)
		{
			person = m_CPatient.getPerson();
			// Address key 1 is the one the home panel shows; that panel is built as
			// InputPanelAddress(1).
			address = m_CPatient.getAddress(1);
			attributes = m_CPatient.getAttributes();
			m_PanelPersonInput.setPerson(m_CPatient.getPerson());
			m_PanelPersonInput.setAttributeTexts(cpatient);
			String comments = cpatient.getAttribString(CPerson.AT_PATIENT_COMMENTS);
			if(comments != null)
				m_CommentsField.setText(comments);
			else
				m_CommentsField.setText("");
			// A missing type reads as -1, which setBackgroundByType treats like any value other
			// than 1 or 2 and clears the colour.
			int patientType = cpatient.getAttribInt(CPerson.AT_PATIENT_TYPE, -1);
			setBackgroundByType(patientType);

		}
		else
		{
			m_PanelPersonInput.setPerson(null);
			clearFields();
			setBackgroundByType(-1);
			m_InputPanelPhoto.setEditable(false);
		}
		m_InputPanelPhoto.setPatientPhoto(m_CUser, m_CPatient);
		m_PanelHomeAddressInput.setAddress(address);
		// These subpanels receive cpatient even when it is null, which is the case for an empty
		// card.
		m_PanelContactInput.setAttributeTexts(cpatient);
		m_PanelAdditionalInput.setAttributeTexts(cpatient);
		// Null when no patient is shown or the attribute is absent; the box is ticked only for a
		// non-zero value, so 0 and null both leave it unticked.
		Integer freeAccess = m_CPatient != null ? cpatient.getAttribInteger(CPerson.AT_PATIENT_FREE_ACCESS) : null;
		m_FreeAccessCheckBox.setSelected(freeAccess != null && freeAccess != 0);
		setPanelsEditable(false);
		// With no patient, saving is enabled, editing disabled and the parent locked, which
		// matches add mode.
		boolean bAdd = (cpatient == null);
		// Users holding none of permissions 53, 55 or 1 cannot edit. With no user set, editing is
		// not allowed, and it is never allowed while no patient is shown.
		if (m_CUser != null && (m_CUser.hasPermission(53) || m_CUser.hasPermission(55) ||
				m_CUser.hasPermission(1))){
			m_ButtonEditPatient.setEnabled(!bAdd);
		} else if (m_CUser == null) {
			m_ButtonEditPatient.setEnabled(false);
		} else {
			m_ButtonEditPatient.setEnabled(false);
		}
		m_ButtonSavePatient.setEnabled(bAdd);
		if (m_ParentComponent != null)
			m_ParentComponent.setEnabled(!bAdd);
		// Done after loading so the loaded values do not count as user changes in isDirty.
		setClean();
		// The assignment box appears only during onAddPatient for provider users.
		m_AssignmentCheckBox.setVisible(false);
		m_AssignmentCheckBox.setSelected(false);
	}
	
	// Set the current user
	public void setUser(CUser cuser, LinkedList<CUser> cusers)
	{
		// onAddPatient does nothing while no user is set, and onSavePatient uses the user's person
		// ID as the updater.
		m_CUser = cuser;
		m_CUsers = cusers;
	}
	
	/**
	 * Checks only the five input subpanels, stopping at the first dirty one; the comments area and
	 * checkboxes are not consulted.
	 */
	public boolean isDirty()
	{
		boolean bDirty = false;
		if(m_PanelPersonInput != null)
			bDirty = m_PanelPersonInput.isDirty();
		if(!bDirty && m_PanelHomeAddressInput != null)
			bDirty = m_PanelHomeAddressInput.isDirty();
		if(!bDirty && m_PanelWorkAddressInput != null)
			bDirty = m_PanelWorkAddressInput.isDirty();
		if(!bDirty && m_PanelContactInput != null)
			bDirty = m_PanelContactInput.isDirty();
		if(!bDirty && m_PanelAdditionalInput != null)
			bDirty = m_PanelAdditionalInput.isDirty();
		return bDirty;
	}
	
	public void setClean()
	{
		if(m_PanelPersonInput != null)
			m_PanelPersonInput.setClean();
		if(m_PanelHomeAddressInput != null)
			m_PanelHomeAddressInput.setClean();
		if(m_PanelWorkAddressInput != null)
			m_PanelWorkAddressInput.setClean();
		if(m_PanelContactInput != null)
			m_PanelContactInput.setClean();
		if(m_PanelAdditionalInput != null)
			m_PanelAdditionalInput.setClean();
		super.setClean();
	}
	
	protected void setPanelsEditable(boolean bEditable)
	{
		// The free-access box follows the same flag, while the work-address panel is not switched
		// here.
		m_PanelPersonInput.setEditable(bEditable);
		m_PanelHomeAddressInput.setEditable(bEditable);
		m_PanelContactInput.setEditable(bEditable);
		m_PanelAdditionalInput.setEditable(bEditable);
		m_FreeAccessCheckBox.setEnabled(bEditable);
		// The photo can only be edited for an existing patient
		if (bEditable && m_CPatient == null){
			m_InputPanelPhoto.setEditable(false);
		}else{
			m_InputPanelPhoto.setEditable(bEditable);
		}
		super.setEditable(bEditable);
	}
	
	public void setInitialFocus()
	{
		// Focus goes to this panel first, then the person panel picks its own starting field.
		requestFocusInWindow();
		m_PanelPersonInput.setInitialFocus();
	}
	
	// Create GUI 
	private void create_GUI(boolean bCreatePhotoPanel)
	{		
		// The General tab wraps a column of inputs plus the optional photo in a horizontal row;
		// the Additional tab holds only the additional-input panel.
		m_GenAddTabbedPane = new JTabbedPane();
		JPanel generalw = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel general = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel additional = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_GenAddTabbedPane.setAlignmentX(LEFT_ALIGNMENT);
		m_GenAddTabbedPane.setAlignmentY(TOP_ALIGNMENT);
		m_GenAddTabbedPane.addTab(ResResource.L_GENERAL, generalw);
		m_GenAddTabbedPane.addTab(ResResource.L_ADDITIONAL, additional);
		/////////////////////////
		// Create input panels
		
		boolean bEmailAddress = false;
		boolean isProvider = false;
		m_PanelPersonInput = new InputPanelPerson(false, m_ParentComponent);
		m_PanelPersonInput.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_PERSONAL));
		
		m_PanelHomeAddressInput = new InputPanelAddress(1);
		m_PanelWorkAddressInput = new InputPanelAddress(2);
		m_PanelContactInput = new InputPanelContact();
		m_PanelContactInput.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_CONTACT));
		m_PanelAdditionalInput = new InputPanelAdditional();
		additional.add(m_PanelAdditionalInput);
		
		m_AssignmentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_AssignmentCheckBox = new JCheckBox();
		m_AssignmentPanel.add(m_AssignmentCheckBox);
		m_AssignmentPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_ASSIGNMENT));
		m_FreeAccessCheckBox = new JCheckBox(ResResource.L_FREE_ACCESS);
		m_AssignmentPanel.add(m_FreeAccessCheckBox);
		
		///////////
		// Create left tab panel
		m_TabbedPane = new JTabbedPane();

		m_PanelHomeAddressInput.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_ADDRESS));
		
		JPanel panelPersonal = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		//////////////////////
		// Left panel personal info, comment field
		JPanel leftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel commentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		commentsPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_REG_COMMENTS));
		// 4 rows by 80 columns, wrapping at word boundaries instead of scrolling sideways.
		m_CommentsField = new JTextArea(4, 80);
		m_CommentsField.setLineWrap(true);
		m_CommentsField.setWrapStyleWord(true);
		JComponent fields[] = {m_CommentsField};
		// The comments area is handed to the base panel's m_Fields array.
		m_Fields = fields;
		commentsPanel.add(m_CommentsField);
		leftPanel.add(m_PanelPersonInput);
		// The comments box takes the person panel's preferred width so the left column lines up,
		// with the text area 10 pixels narrower than its box.
		Dimension d = m_PanelPersonInput.getPreferredSize();
		Dimension dp = commentsPanel.getPreferredSize();
		LayoutTools.setComponentSize(commentsPanel, d.width, dp.height);
		LayoutTools.setComponentSize(m_CommentsField, d.width-10, dp.height);
		leftPanel.add(commentsPanel);
		
		panelPersonal.add(leftPanel);
		
		//////////////////////
		// Right panel with address, contact info and assignment
		JPanel rightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		rightPanel.add(m_PanelHomeAddressInput);

		rightPanel.add(m_PanelContactInput);
		rightPanel.add(m_AssignmentPanel);
		panelPersonal.add(rightPanel);
		
		// Address, contact and assignment panels in the right column are sized alike by
		// LayoutTools.
		JComponent[] components = new JComponent[] {m_PanelHomeAddressInput, m_PanelContactInput, m_AssignmentPanel};
		LayoutTools.makeSameSize(components, (short) 1);
		
		m_TabbedPane.setAlignmentX(LEFT_ALIGNMENT);
		general.add(panelPersonal);
		generalw.add(general);
		
		m_InputPanelPhoto = new InputPanelPhoto(m_App, m_CUser, m_CPatient);
		// The photo panel is hidden in small screen mode
		if(bCreatePhotoPanel && !m_App.isInSmallXMode() && m_InputPanelPhoto != null)
		{
			generalw.add(Box.createHorizontalGlue());
			generalw.add(m_InputPanelPhoto);
		}

		add(m_GenAddTabbedPane);
		add(PanelFactory.createFillerY());
		add(Box.createVerticalGlue());

		/////////////////
		// Create button panel
		createButtonPanel();
		// The card starts read-only and clean, with nothing to save.
		setPanelsEditable(false);
		setClean();
		m_TabbedPane.setEnabled(false);
	}
	
	/**
	 * Each action delegates to its handler; the save button passes true, so a save started here
	 * also makes the saved patient the application's active patient.
	 */
	private JPanel createButtonPanel()
	{
		Action actionEditPatient = new AbstractAction(ResResource.L_REG_EDIT)
		{
			public void actionPerformed(ActionEvent e)
			{
				onEditPatient();
			}
		};
		Action actionSavePatient = new AbstractAction(ResResource.L_REG_SAVE)
		{
			public void actionPerformed(ActionEvent e)
			{
				onSavePatient(true);
			}
		};
		Action actionCancel = new AbstractAction(RxText.L_CANCEL)
		{
			public void actionPerformed(ActionEvent e)
			{
				onCancel();
			}
		};
		m_ButtonEditPatient = new JButton(actionEditPatient);
		m_ButtonSavePatient = new JButton(actionSavePatient);
		JButton buttonCancel = new JButton(actionCancel);
		JComponent[] buttons = new JComponent[] {m_ButtonEditPatient, m_ButtonSavePatient, buttonCancel};
		JPanel panel = PanelFactory.createButtonPanel(buttons);
		m_ButtonEditPatient.setEnabled(false);
		add(panel);
		return panel;
	}
	
	// Returns the field index of the first missing required field, or -1
	private int getMissingFieldIndex(Person person)
	{
		int nIndex = -1;
		if((person.getExternalID() != null && person.getExternalID().length() != 0) || 
			RxSettings.getGN(52, 0) == 2)
		{
			if(person.getFirstName() != null && person.getFirstName().length() != 0)
			{
				if(person.getLastName() == null ||  person.getLastName().length() == 0)
					nIndex = 13;
			}
			else
				nIndex = 10;
		}
		else
			nIndex = 2;
		return nIndex;
	}
	
	/**
	 * Inserts a primary assignment linking the current user as provider to the current patient. On
	 * failure it logs, shows an error and returns before any in-memory change. On success it sets
	 * the patient's provider and adds the assignment to the user and to the first entry of
	 * m_CUsers with the same person ID.
	 */
	private void addAssignment()
	{
		Assignment assignment = new Assignment();
		assignment.setIsPrimary(1);
		assignment.setProviderID(m_CUser.getPersonID());
		assignment.setPatientID(m_CPatient.getPersonID());
		assignment.setUpdatedBy(m_CUser.getPersonID());
		try
		{
			assignment = m_ResourceProxy.insertAssignment(assignment);
		}
		catch(Exception e)
		{
			String msg = ResResource.E_CREATE_ASSIGNMENT + "\n" + e;
			RxLogWriter.writeLogMsg(msg, true);
			JOptionPane.showMessageDialog(this, msg, "Assignment", JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_CPatient.setProvider(m_CUser.getCPerson());
		m_CUser.addAssignment(assignment);
		int id = m_CUser.getPersonID();
		for(CUser cuser : m_CUsers)
		{
			if(cuser.getPersonID() == id)
			{
				cuser.addAssignment(assignment);
				break;
			}
		}
	}
	
	/**
	 * Colours the first JPanel child of the person panel: 1 gives yellow, 2 green, anything else
	 * null, which in Swing means the parent's background shows through. Nothing happens if there
	 * is no such child.
	 */
	private void setBackgroundByType(int patientType)
	{
		JPanel ppanel = null;
		Component[] comps = m_PanelPersonInput.getComponents();
		for(int n = 0; n < comps.length; n++)
		{
			if(comps[n] instanceof JPanel)
			{
				ppanel = (JPanel)comps[n];
				break;
			}
		}
		if(ppanel == null)
			return;
		if(patientType == 1)
			ppanel.setBackground(Color.YELLOW);
		else if(patientType == 2)
			ppanel.setBackground(Color.GREEN);
		else
			ppanel.setBackground(null);
	}

	@Override
	protected void onOK()
	{
		
	}
	
	/**
	 * In edit mode, m_CPatient is nulled first so setPatient skips its same-instance shortcut and
	 * refills every field from the stored patient, discarding edits. Outside edit mode the fields
	 * stay as they are. Either way the patient module is activated afterwards.
	 */
	protected void onCancel()
	{
		if(m_bEdit)
		{
			CPatient cpatient = m_CPatient;
			m_CPatient = null;
			m_TemplatePatient = null;
			m_PatientType = 0;
			setPatient(cpatient);
			boolean bEditable = false;
			setPanelsEditable(bEditable);
			setInitialFocus();
			setClean();
		}
		IPatientModule patientModule = (IPatientModule)m_App.getServiceProvider(IPatientModule.class);
		if(patientModule != null)
			patientModule.activatePatientModule();
	}
	
	/**
	 * Stores the template and service and opens add mode as type 2, so the next save inserts
	 * through insertVirtualPatient.
	 */
	public void onAddVirtaulPatient(CPatient templatePatient, IDRPatient drPatientService)
	{
		m_TemplatePatient = templatePatient;
		m_DRPatientService = drPatientService;
		onAddPatient(2);
	}	

	/**
	 * Same setup as above, then fills the person panel with a copy of person and saves at once
	 * without changing the active patient. Once onAddPatient has cleared m_CPatient, a save that
	 * stops early returns null.
	 */
	public CPatient onAddVirtualPatient(CPatient templatePatient, IDRPatient drPatientService, Person person)
	{
		m_TemplatePatient = templatePatient;
		m_DRPatientService = drPatientService;
		onAddPatient(2);
		
		// Unticked so this automatic save never creates a provider assignment.
		m_AssignmentCheckBox.setSelected(false);
		Person p = new Person(person);
		m_PanelPersonInput.setPerson(p);
		// Fill in defaults when the person has no language set
		if(person.getLanguageID() == null || person.getLanguageID().length() < 1)
			m_PanelPersonInput.setDefaults(null, null);
		onSavePatient(false);
		return m_CPatient;
	}	
	
	/**
	 * Does nothing without a user. m_CPatient is cleared before setPanelsEditable, so the photo
	 * stays read-only for the unsaved patient.
	 */
	public void onAddPatient(int patientType)
	{
		if(m_CUser == null)
			return;
		m_PatientType = patientType;
		m_CPatient = null;
		m_bEdit = false;
		boolean bEditable = true;
		setPanelsEditable(bEditable);
		m_PanelAdditionalInput.clearFields();
		m_PanelContactInput.clearFields();
		m_PanelHomeAddressInput.clearFields();
		m_PanelWorkAddressInput.clearFields();
		m_PanelPersonInput.clearFields();
		m_AssignmentCheckBox.setSelected(false);
		m_FreeAccessCheckBox.setSelected(false);
		// Only providers are offered self-assignment; the label shows their name in the order
		// given by setting 51.
		if(m_CUser.isProvider())
		{
			int displayOrder = RxSettings.getGN(51, 0);
			m_AssignmentCheckBox.setVisible(true);
			m_AssignmentCheckBox.setText("Assign to " + m_CUser.getCPerson().getName(displayOrder));
		}
		else
			m_AssignmentCheckBox.setVisible(false);
		m_InputPanelPhoto.setPatientPhoto(m_CUser, m_CPatient);
		// Type 1 hides the whole assignment panel, including free access, and onSavePatient adds
		// an assignment only while it is visible.
		m_AssignmentPanel.setVisible(m_PatientType != 1);
		clearFields();
		setBackgroundByType(patientType);
		m_PanelHomeAddressInput.setDefaults(null);
		m_PanelWorkAddressInput.setDefaults(null);
		m_PanelPersonInput.setDefaults(null, null);
		m_ButtonEditPatient.setEnabled(false);
		m_ButtonSavePatient.setEnabled(true);
		if (m_ParentComponent != null)
			m_ParentComponent.setEnabled(false);
		setInitialFocus();
		// Cleaned after the defaults are set, so the defaults do not count as edits.
		setClean();
	}
	
	/**
	 * Assumes a patient is shown; the edit button is enabled only then. The assignment box is
	 * hidden and unticked, so saving an edit never adds an assignment.
	 */
	public void onEditPatient()
	{
		boolean bEditable = true;
		setPanelsEditable(bEditable);
		m_bEdit = true;
		m_ButtonSavePatient.setEnabled(true);
		m_AssignmentCheckBox.setSelected(false);
		m_AssignmentCheckBox.setVisible(false);
		setClean();
	}
	public void onEditPatient(CPatient pat)
	{
		setPatient(pat);
		onEditPatient();
	}

	/**
	 * Steps run in order: read the person (null stops silently), check required fields, check
	 * duplicates, confirm an invalid PIN, build the patient, insert or update, then finish. Any
	 * failed check returns with the panels still editable.
	 */
	private void onSavePatient(boolean setSavedPatient)
	{
		boolean update = false;
		Person oldPerson = null; 
		if(m_CPatient != null)
			oldPerson = m_CPatient.getPerson();
		Person person = m_PanelPersonInput.getPerson(oldPerson);
		if(person == null)
			return;
		String strMissingFieldLabel = null;
		int nIndex;
		if((nIndex = getMissingFieldIndex(person)) >= 0)
		{
			strMissingFieldLabel = m_PanelPersonInput.getFieldLabel(nIndex);
			// The tab-count guard matters because setSelectedIndex(0) on a JTabbedPane with no
			// tabs throws.
			if(m_TabbedPane.getTabCount() > 0)
				m_TabbedPane.setSelectedIndex(0);
			m_PanelPersonInput.setInitialFocus();
		}
		if(strMissingFieldLabel != null)
		{
			String strCaption = RxText.E_REQ_FIELD_MISSING;
			String strMsg = strCaption + "\n" + strMissingFieldLabel;
			JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Check whether person exists
		boolean personExists = false;
		// For an existing patient, a lookup runs only if the external or other ID changed. Any
		// match with a different person ID, or a lookup error, counts as a duplicate: changing
		// "X1" to "X2" while editing person 5, with X2 belonging to person 7, blocks the save.
		if(m_CPatient == null && ResTools.personExists(this, m_ResourceProxy, person))
			personExists = true;
		else if (m_CPatient != null){
			String oldExtId = m_CPatient.getExternalID();
			String oldOtherId = m_CPatient.getPerson().getOtherID();
			boolean hasChanged = StrTools.safeCompare(oldExtId, person.getExternalID()) != 0;
			if (!hasChanged){
				hasChanged = StrTools.safeCompare(oldOtherId, person.getOtherID()) != 0;
			}
			if (hasChanged){
				try {
					LinkedList<Person> personList = ResTools.findPersonByExtID(m_ResourceProxy, person.getExternalID(), person.getOtherID());
					if (personList != null && personList.size() > 0){
						for (Person existingPer : personList) {
							if (existingPer.getPersonID() != m_CPatient.getPersonID()){
								personExists = true;
							}
						}
					}
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("RegistrationCardPanel: onSavePatient: findPersonByExtID:", e);
					personExists = true;
				}
			}
			// This warning is shown here only on the update path.
			if (personExists){
				String strTitle = ResResource.T_PERSON_EXISTS;
				JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);
			}
		}
		if(personExists)
		{
			if(m_TabbedPane.getTabCount() > 0)
				m_TabbedPane.setSelectedIndex(0);
			m_PanelPersonInput.setInitialFocus();
			return;
		}
		if (!m_PanelPersonInput.isPinValid()){
			// An invalid PIN does not prevent saving, the user is asked to confirm
			int res = JOptionPane.showConfirmDialog(this, ResResource.Q_SAVE_ANYWAY, ResResource.E_MSG_INVALID_SSN_NUMBER, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(res != JOptionPane.YES_OPTION)
				return;
		}
		
		// Disabled before the server call to block a second save; on an insert or update error it
		// is enabled again so the save can be retried.
		m_ButtonSavePatient.setEnabled(false);
		
		/////////////////////////////
		// Create patient & init info
		LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();
		// Attributes are collected in a fixed order: contact, then additional, then personal.
		m_PanelContactInput.getAttributes(attributes);
		m_PanelAdditionalInput.getAttributes(attributes);
		m_PanelPersonInput.getAttributes(attributes);
		Address address = m_PanelHomeAddressInput.getAddress();
		LinkedList<Address> addresses = new LinkedList<Address>();
		if(address != null){
			// The home address takes the person's language; with no address the list stays empty.
			address.setLanguageID(person.getLanguageID());
			addresses.add(address);
		}
		
		CPatient cpatient = new CPatient(person, attributes, addresses);
		// Always marked as a patient. The type is written only when above 0, and comments only
		// when non-empty, while free access is always written as 1 or 0.
		cpatient.setAttrib(CPerson.AT_IS_PATIENT, 1);
		if(m_PatientType > 0)
			cpatient.setAttrib(CPerson.AT_PATIENT_TYPE, m_PatientType);			
		String comments = m_CommentsField.getText();
		if(comments != null && comments.length() > 0)
			cpatient.setAttrib(CPerson.AT_PATIENT_COMMENTS, comments);
		cpatient.getPerson().setUpdatedBy(m_CUser.getPersonID());
		int freeAccess = m_FreeAccessCheckBox.isSelected() ? 1 : 0;
		cpatient.setAttrib(CPerson.AT_PATIENT_FREE_ACCESS, freeAccess);
		
			try {
				if(m_CPatient == null) {
					
					// New patients are inserted with access reason 1.
					cpatient.setAccessReason(1);
					// Patient type 2 is a virtual patient created from a template
					if(m_PatientType == 2){
						if(m_TemplatePatient != null && m_DRPatientService != null)
							cpatient = m_DRPatientService.insertVirtualPatient(m_TemplatePatient, cpatient);
					}
					else{							
						cpatient = m_ResourceProxy.insertCPatient(cpatient);						
					}				
					// The server-returned object becomes the current patient, so later saves take
					// the update path.
					m_CPatient = cpatient;
				} else {

					boolean setEqClean = true;
					// Stored and new attributes are compared with the clean flag set before the
					// update. The new object then gets the stored person ID so the update targets
					// the same record.
					m_CPatient.attributesEqual(cpatient, setEqClean);
					cpatient.setPersonID(m_CPatient.getPerson().getPersonID());
					m_ResourceProxy.updateCPatient(m_CPatient, cpatient);
					m_CPatient.setPerson(cpatient.getPerson());
					// After the update the stored object takes the new person and attributes, and
					// the address only when one was entered.
					m_CPatient.setAttributes(cpatient.getAttributes());
					if(address != null)
						m_CPatient.setAddress(address);
					update = true;
				}
				
			} catch (Throwable ex) {
				String strCaption;
				// On the insert path m_CPatient is still null here, so the caption tells insert
				// and update failures apart; save is re-enabled so the user can retry.
				if(m_CPatient == null)
					strCaption = ResResource.E_INSERT_PATIENT;
				else
					strCaption = ResResource.E_UPDATE_PATIENT;
				RxLogWriter.writeLogMsg(strCaption, ex);
				String strMsg = strCaption + "\n" + ex.getMessage();
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
				m_ButtonSavePatient.setEnabled(true);
				return;
			}
			
		// Disable editing
		setPanelsEditable(false);
		// The box can be ticked only in add mode for providers, since onEditPatient and setPatient
		// untick it.
		if(m_AssignmentPanel.isVisible() && m_AssignmentCheckBox.isSelected())
			addAssignment();
		if (m_ParentComponent != null)
			m_ParentComponent.setEnabled(true);
		// Leaving edit mode: the edit button is enabled again and the parent unlocked.
		m_ButtonEditPatient.setEnabled(true);
		m_bEdit = false;
		if (update){
			// Only updates reset the default phone number.
			m_CPatient.resetDefaultPhoneNumber();
		}
		setClean();
		m_AssignmentCheckBox.setVisible(false);
		// True from the save button, false from onAddVirtualPatient, which returns the patient
		// instead of activating it.
		if (setSavedPatient){
			m_App.setActivePatient(m_CPatient);
		}
		
	}

}
