package vallanix.patient;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Dialog that shows warning that database has exisiting patient with the same personID
 * and asks the user to solve the conflict either by accepting the exising solution or
 * by creating a new patient.
 */
public class PatientNameConflictDlg extends RxDialog {

	/**
	 * Indexes into m_SolutionButtons, so each must stay below the array length of 2 and match the
	 * slot its button is stored in.
	 */
	private static final int SOL_USE_EXISTING = 0;
	private static final int SOL_NEW_ID = 1;

	private IResourceProxy m_ResourceProxy;

	private Person m_SavedPatient;
	private Person m_ConflictingPatient;

	// Returned patient
	private Person m_SolvedPatient;

	private RxTextField m_SavedPersonIdField;
	private RxTextField m_FirstNameField;
	private RxTextField m_LastNameField;
	private RxTextField m_DateOfBirthField;

	private RxTextField m_ConflictingPersonIdField;
	private RxTextField m_NewPersonIdField;

	private JRadioButton[] m_SolutionButtons = new JRadioButton[2];

	public PatientNameConflictDlg(Frame owner,
			JComponent source,
			IResourceProxy resourceProxy,
			Person savedPatient,
			Person conflictingPatient) {
		super(owner, ResResource.T_PATIENT_ID_MISMATCH, true, true);

		m_ResourceProxy = resourceProxy;

		m_SavedPatient = savedPatient;
		m_ConflictingPatient = conflictingPatient;

		create_GUI();
		if (source != null) {
			setLocationRelativeTo(source);
		}
	}

	/**
	 * Get the patient that is used instead of the conflicting patient
	 */
	public Person getSolvedPatient(){
		return m_SolvedPatient;
	}

	/**
	 * Return id that identifies help text within help file.
	 */
	@Override
	protected int getHelpCode(){
		return 102;
	}

	private void create_GUI(){

		m_SavedPersonIdField  = new RxTextField(20);
		m_FirstNameField = new RxTextField(32);
		m_LastNameField  = new RxTextField(32);
		m_DateOfBirthField  = new RxTextField(20);

		m_ConflictingPersonIdField  = new RxTextField(20);
		m_NewPersonIdField  = new RxTextField(20);

		// Conflicting person ID is not editable
		m_ConflictingPersonIdField.setEditable(false);
		// Shown only for reference: the user types the replacement ID in m_NewPersonIdField
		// instead.
		m_ConflictingPersonIdField.setFocusable(false);

		// ============ DATABASE PATIENT INFO PANEL =========

		// Create panel for person info
		boolean personIdReadOnly = true;

		JPanel savedPersonPanel = createPersonPanel(m_SavedPersonIdField, m_FirstNameField, m_LastNameField, m_DateOfBirthField, m_SavedPatient, personIdReadOnly);
		savedPersonPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT_INFO_IN_DATABASE));

		add(savedPersonPanel);
		add(PanelFactory.createFillerY());

		// ============ SOLUTION PANEL =========
		JPanel solutionPanel = createSolutionPanel();

		// Add panels to main dialog
		add(solutionPanel);
		add(PanelFactory.createFillerY());

		// ============ CONFLICTING PATIENT ID PANEL =========

		personIdReadOnly = false;

		// Create panel for new person ID
		JComponent fields[] = {m_ConflictingPersonIdField, m_NewPersonIdField};
		String labels[] = {ResResource.L_CONFLICTING + ResourceLabels.L_PersonID, ResResource.L_NEW + ResourceLabels.L_PersonID};

		JPanel conflictingPersonPanel = PanelFactory.createInputPanel(labels, fields, null);
		conflictingPersonPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_CONFLICTING_ID));

		add(conflictingPersonPanel);

		// make the panels the same size
		JComponent panels[] = {savedPersonPanel, conflictingPersonPanel, solutionPanel};
		LayoutTools.makeSameSize(panels, (short) 1);

		// Add help text if there is such in resources
		String helpText = ResResource.MSG_MISMATCH_HELP;
		// A help text of one visible character or less counts as absent, so no help area is added.
		if(helpText != null && helpText.trim().length() > 1){
			setHelpText(helpText);
		}

		// Add default buttons
		addOkCancelPanel();

		pack();
	}


	// Creates a panel containing patient info
	// @param personIdReadOnly Parameter controlling whether person ID field is read-only or not.
	private JPanel createPersonPanel(JTextField personIdField,
			JTextField firstNameField,
			JTextField lastNameField,
			JTextField dateOfBirthField,
			final Person person,
			boolean personIdReadOnly){

		String labels[] = {
				ResourceLabels.L_PersonID,
				ResourceLabels.L_FirstName,
				ResourceLabels.L_LastName,
				ResourceLabels.L_DateOfBirth};

		JComponent fields[] = {
				personIdField,
				firstNameField,
				lastNameField,
				dateOfBirthField};

		// Set values
		personIdField.setText(person.getExternalID());
		firstNameField.setText(person.getFirstName());
		lastNameField.setText(person.getLastName());
		int dob = person.getDateOfBirth();
		// A date of birth of 1000 or less counts as unset and leaves the field blank instead of
		// showing a formatted value.
		if (dob > 1000){
			String date = RxTimeTools.formatDate(dob);
			dateOfBirthField.setText(date);
		}

		// Name and birth date are never editable; only the person ID field can be left open to
		// input.
		if(personIdReadOnly){
			personIdField.setEditable(false);
			personIdField.setFocusable(false);
		}

		firstNameField.setEditable(false);
		firstNameField.setFocusable(false);
		lastNameField.setEditable(false);
		lastNameField.setFocusable(false);
		dateOfBirthField.setEditable(false);
		dateOfBirthField.setFocusable(false);

		// Create input panel for person
		return PanelFactory.createInputPanel(labels, fields, null);
	}

	private JPanel createSolutionPanel(){
		String caption = ResResource.L_SOLUTION;

		m_SolutionButtons[SOL_USE_EXISTING] = new JRadioButton(ResResource.L_USE_EXISTING_PATIENT_ID);
		m_SolutionButtons[SOL_NEW_ID] = new JRadioButton(ResResource.L_CREATE_NEW_PATIENT_WITH_NEW_ID);

		// One option is always preselected, so onOK never runs without a choice.
		m_SolutionButtons[SOL_USE_EXISTING].setSelected(true);

		// Create radio button panel
		return PanelFactory.createRadioButtonPanel(caption, m_SolutionButtons);
	}

	@Override
	protected void onOK(){

		int index = UITools.getSelectedRadioButton(m_SolutionButtons);

		// On any outcome other than the new-ID choice the saved patient is used as it stands.
		if(index == SOL_NEW_ID){
			if(!solveWithNewID()){
				// The dialog stays open after a warning, error or cancelled question so the user
				// can correct the input or change the choice.
				return;
			}
		}else{
			m_SolvedPatient = m_SavedPatient;
		}

		// Dispose dialog
		dispose();
	}

	@Override
	protected void onCancel(){
		// dispose dialog
		dispose();
	}

	/**
	 * Creates a new patient and updates the person ID attribute of the new patient to
	 * one given by user.
	 * @returns false on error or cancel
	 */
	private boolean solveWithNewID(){

		String existingPid = m_SavedPersonIdField.getText();
		String newPid = m_NewPersonIdField.getText();

		// The new ID must have at least two characters and differ from the database patient's ID;
		// otherwise nothing is looked up or inserted.
		if(newPid == null || newPid.length() < 2 || newPid.equals(existingPid)){
			JOptionPane.showMessageDialog(this, ResResource.MSG_NEW_PATIENT_ID_REQUIRED, null,
					JOptionPane.WARNING_MESSAGE);
			return false;
		}

		try {
			LinkedList<Person> patients = ResTools.findPersonByExtID(m_ResourceProxy, newPid, null);

			// Check if person exists
			if(patients != null && !patients.isEmpty()){
				// Patient is not unique
				if(patients.size() > 1){
					String strTitle = ResResource.T_PERSON_EXISTS;
					JOptionPane.showMessageDialog(this,
							ResResource.E_PERSON_EXISTS,
							strTitle,
							JOptionPane.WARNING_MESSAGE);
					return false;
				}

				// Get the first patient
				Person savedPerson = patients.getFirst();

				// Check if they match
				if (ResTools.matchesByNameAndBirthDate(m_ConflictingPatient, savedPerson)) {
					// Ask if the user still want to use the existing patient
					String strMsg = ResResource.MSG_USE_EXISTING_PERSON;
					int ret = JOptionPane.showConfirmDialog(this, strMsg, null, JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);

					if(ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION){
						return false;
					}

					// NO falls through to inserting a new patient with the same ID; CANCEL or closing
					// the question keeps the dialog open.
					if(ret == JOptionPane.YES_OPTION){
						m_SolvedPatient = savedPerson;
						return true;
					}
				} else {
					JOptionPane.showMessageDialog(this,
							ResResource.E_PERSON_EXISTS,
							ResResource.T_PERSON_EXISTS,
							JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}

		}catch(Throwable e){
			RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, e);
			String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this,
					strMsg,
					RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Create new patient
		Person newPerson = new Person(m_ConflictingPatient);
		newPerson.setExternalID(newPid);

		// set language ID
		if(newPerson.getLanguageID() == null){
			// A patient without a language ID gets global setting 60, or a single space if that
			// setting is absent.
			String strLanguage = RxSettings.getGS(60, " ");
			newPerson.setLanguageID(strLanguage);
		}

		CPatient cpatient = new CPatient(newPerson, null);
		try {
			cpatient = m_ResourceProxy.insertCPatient(cpatient);
			// The patient the server returns is stored, not the local copy, so the caller gets the
			// inserted record.
			m_SolvedPatient = cpatient.getPerson();
			return true;
		}catch(Throwable e){
			RxLogWriter.writeLogMsg(ResResource.E_INSERT_PATIENT, e);
			String strMsg = ResResource.E_INSERT_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this,
					strMsg,
					RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
