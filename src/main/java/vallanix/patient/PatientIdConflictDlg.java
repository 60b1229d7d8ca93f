/*
 * Resolves a clash between a patient already in the database and an incoming patient that carries
 * the same ID. The dialog shows both records, with only the incoming patient's ID editable, and
 * three radio buttons for the choices. On OK, onOK runs the chosen action: insert the incoming
 * patient under a new ID, overwrite the saved record with the incoming data, or keep the saved
 * record. The dialog closes only when that action succeeds. getSolvedPatient returns the resulting
 * Person, and stays null after Cancel or when OK never succeeds.
 */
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

public class PatientIdConflictDlg extends RxDialog
{
  /**
   * These values are indexes into m_SolutionButtons and must follow the order in which
   * createSolutionPanel fills it.
   */
  private static final int SOL_NEW_ID = 0;
  private static final int SOL_UPDATE_SAVED = 1;
  private static final int SOL_USE_EXISTING = 2;
  
  private IResourceProxy m_ResourceProxy;
  private Person m_SavedPatient;
  private Person m_ConflictingPatient;
  private Person m_SolvedPatient;
  
  private RxTextField m_PersonIdField_1;
  private RxTextField m_FirstNameField_1;
  private RxTextField m_LastNameField_1;
  private RxTextField m_DateOfBirthField_1;
  
  private RxTextField m_PersonIdField_2;
  private RxTextField m_FirstNameField_2;
  private RxTextField m_LastNameField_2;
  private RxTextField m_DateOfBirthField_2;
  
  private JRadioButton [] m_SolutionButtons = new JRadioButton[3];
  
  /**
   * Creates the dialog.
   * 
   * @param owner
   * @param source
   * @param resourceProxy
   * @param savedPatient
   * @param conflictingPatient
   */
  public PatientIdConflictDlg(Frame owner, JComponent source, IResourceProxy resourceProxy, Person savedPatient, Person conflictingPatient)
  {   
    super(owner, ResResource.T_PATIENT_ID_CONFLICT, true, true);
    m_ResourceProxy = resourceProxy;
    m_SavedPatient = savedPatient;
    m_ConflictingPatient = conflictingPatient;
    
    create_GUI();
    
    // With no source component, the dialog keeps the position set by RxDialog.
    if (source != null) 
      this.setLocationRelativeTo( source );
  }
  
  
  public Person getSolvedPatient()
  {
    // Set only by a successful onOK, so callers should read it after the dialog closes.
    return m_SolvedPatient;
  }

  
  private void create_GUI()
  {
    m_PersonIdField_1       = new RxTextField(20);     
    m_FirstNameField_1      = new RxTextField(32);
    m_LastNameField_1       = new RxTextField(32);
    m_DateOfBirthField_1    = new RxTextField(20);    
    
    m_PersonIdField_2       = new RxTextField(20);   
    m_FirstNameField_2      = new RxTextField(32);
    m_LastNameField_2       = new RxTextField(32);
    m_DateOfBirthField_2    = new RxTextField(20);
        
    boolean personIdReadOnly = true;
    // The saved patient's panel is fully read-only; the conflicting panel below leaves its ID
    // field editable so a new ID can be typed for solveWithNewID.
    JPanel personPanel_1 = createPersonPanel(m_PersonIdField_1, 
        m_FirstNameField_1, m_LastNameField_1, m_DateOfBirthField_1, m_SavedPatient, personIdReadOnly); 
    personPanel_1.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT_INFO_IN_DATABASE));
    add(personPanel_1);
    
    add(PanelFactory.createFillerY());
    
    JPanel solutionPanel = createSolutionPanel();
    add(solutionPanel);
    
    add(PanelFactory.createFillerY());
            
    personIdReadOnly = false;
    JPanel personPanel_2 = createPersonPanel(m_PersonIdField_2, 
        m_FirstNameField_2, m_LastNameField_2, m_DateOfBirthField_2, m_ConflictingPatient, personIdReadOnly); 
    personPanel_2.setBorder(BorderFactory.createTitledBorder(ResResource.L_CONFLICTING_PATIENT));
    add(personPanel_2);        
            
    JComponent[] panels = { personPanel_1, personPanel_2, solutionPanel };
    // Gives the two person panels and the solution panel the same size.
    LayoutTools.makeSameSize(panels, (short)1);
  
    
    addOkCancelPanel();
    pack();
  }
  
  
  private JPanel createPersonPanel(JTextField personIdField, JTextField firstNameField, JTextField lastNameField, 
      JTextField dateOfBirthField, Person person, boolean personIdReadOnly)
  {
    
    String[] labels = { ResourceLabels.L_PersonID, ResourceLabels.L_FirstName, ResourceLabels.L_LastName, ResourceLabels.L_DateOfBirth };
    JComponent [] fields = { personIdField, firstNameField, lastNameField, dateOfBirthField };
    
    // populate data
    personIdField.setText(person.getExternalID());
    firstNameField.setText(person.getFirstName());
    lastNameField.setText(person.getLastName());
    int dob = person.getDateOfBirth();
    // A date of birth of 1000 or less leaves the field empty instead of being formatted.
    if (dob > 1000) 
    {
      String date = RxTimeTools.formatDate(dob);
      dateOfBirthField.setText(date);
    }
    
    if (personIdReadOnly) 
    {
      personIdField.setEditable(false);
      personIdField.setFocusable(false);
    }    

    // shared fields are always read-only
    firstNameField.setEditable(false);
    firstNameField.setFocusable(false);
    lastNameField.setEditable(false);
    lastNameField.setFocusable(false);
    dateOfBirthField.setEditable(false);
    dateOfBirthField.setFocusable(false);
    
    return PanelFactory.createInputPanel( labels, fields, null );
  }
  
  
  private JPanel createSolutionPanel()
  {
    String caption = ResResource.L_SOLUTION; 
    
    m_SolutionButtons[0] = new JRadioButton( ResResource.L_GIVE_NEW_PATIENT_ID );
    m_SolutionButtons[1] = new JRadioButton( ResResource.L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO );
    m_SolutionButtons[2] = new JRadioButton( ResResource.L_USE_EXISTING_PATIENT );
            
    // "Update saved record" is preselected, so pressing OK at once overwrites the database record
    // with the conflicting data.
    m_SolutionButtons[1].setSelected(true);
    
    // panel with title border
    return PanelFactory.createRadioButtonPanel( caption, m_SolutionButtons );
  }
  
  
  @Override
  protected void onOK()
  {
    // Index 0 and index 1 run actions that can fail; any other index keeps the saved patient as it
    // is. Each failure returns before dispose, so the user can choose again.
    int index = UITools.getSelectedRadioButton(m_SolutionButtons);
    
    if (index == SOL_NEW_ID) 
    {      
      if (!solveWithNewID())
        return;            
    }
    else if (index == SOL_UPDATE_SAVED) 
    {
      if (!updateExistingPatient())
        return;
    }
    // (index == SOL_USE_EXISTING) 
    else 
    {      
      m_SolvedPatient = m_SavedPatient;
    }      
    
    dispose();
  }
  
  
  @Override
  protected void onCancel()
  {
    dispose();
  }

  
  @Override
  protected int getHelpCode()
  {
    return 101;
  }

  
  
  private boolean solveWithNewID()
  {
    String pid_1 = m_PersonIdField_1.getText();
    String pid_2 = m_PersonIdField_2.getText();
    // Rejects a null ID, an ID shorter than two characters, and an ID equal to the saved one. For
    // example, "7" is rejected and "70" passes.
    if (pid_2 == null || pid_2.length() < 2 || pid_2.equals(pid_1))
    {
      JOptionPane.showMessageDialog( this, 
          ResResource.MSG_NEW_PATIENT_ID_REQUIRED, null, JOptionPane.WARNING_MESSAGE );  
      return false;
    }
    
    // check if new pid already exist
    try
    {
      // The outcome depends on how many patients already use this ID. With none, the patient is
      // inserted; with more than one, the action is refused; with exactly one, the result depends
      // on whether the name and birth date match.
      LinkedList<Person> patients = ResTools.findPersonByExtID(m_ResourceProxy, pid_2, null);
      if (patients != null && !patients.isEmpty()) 
      {                
        if (patients.size()> 1) 
        {
          String strTitle = ResResource.T_PERSON_EXISTS;
          JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);                  
          return false;
        }  
        
        // one patient with same pid found
        Person savedPerson = patients.getFirst();
        
        // if same name and date of birth -> this is the same person 
        if ( ResTools.matchesByNameAndBirthDate(m_ConflictingPatient, savedPerson) )
        {
          int ret = JOptionPane.showConfirmDialog(this, 
              ResResource.MSG_USE_EXISTING_PERSON, 
              null, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
          // Cancelling or closing the prompt keeps the dialog open, and No falls through to the
          // insert below.
          if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION) 
            return false;
          else if (ret == JOptionPane.YES_OPTION)
          {
            m_SolvedPatient = savedPerson;
            return true;
          }
          // otherwise a new patient is created with the new pid
        }
        else
        {
          JOptionPane.showMessageDialog(this, ResResource.E_PERSON_EXISTS, ResResource.T_PERSON_EXISTS, JOptionPane.WARNING_MESSAGE);
          return false;
        }
        
      }
    }
    catch (Throwable e)
    {
      RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, e);
      String strMsg = ResResource.E_FIND_PATIENT + "\n"+ e.getMessage();
      JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    // The new person is built from the conflicting patient but takes the typed ID, and falls back
    // to global setting 60 (default " ") when it has no language.
    Person newPerson = new Person(m_ConflictingPatient);
    newPerson.setExternalID(pid_2);
    if (newPerson.getLanguageID() == null)
    {
      String strLanguage= RxSettings.getGS(60, " ");
      newPerson.setLanguageID(strLanguage);
    }
    
    // insert new patient to database
    CPatient cpatient = new CPatient(newPerson, null);
    try
    {
      cpatient = m_ResourceProxy.insertCPatient(cpatient);
      // The solved patient is the Person returned by the server after the insert, not newPerson.
      m_SolvedPatient = cpatient.getPerson();
      return true;
    }
    catch (Throwable e)  
    {
      RxLogWriter.writeLogMsg(ResResource.E_INSERT_PATIENT, e);
      String strMsg = ResResource.E_INSERT_PATIENT + "\n"+ e.getMessage();
      JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return false;
    }      
  }
  
  
  private boolean updateExistingPatient()
  {     
    // The conflicting Person is changed in place to take the saved record's external and internal
    // IDs, so the update targets the saved row. These changes remain on the object even if the
    // update then fails.
    m_ConflictingPatient.setExternalID(m_SavedPatient.getExternalID());
    m_ConflictingPatient.setPersonID(m_SavedPatient.getPersonID());
    
    if (m_ConflictingPatient.getLanguageID() == null)
      m_ConflictingPatient.setLanguageID(m_SavedPatient.getLanguageID());
    
    // The update is given both the old record and the new one; on success, the server's returned
    // person becomes the result.
    CPatient oldPatient = new CPatient(m_SavedPatient, null);
    CPatient newPatient = new CPatient(m_ConflictingPatient, null);
    try
    {
      CPatient cpatient = m_ResourceProxy.updateCPatient(oldPatient, newPatient);
      m_SolvedPatient = cpatient.getPerson();
      return true;
    }
    catch (Throwable e)  
    {
      RxLogWriter.writeLogMsg(ResResource.E_UPDATE_PATIENT, e);
      String strMsg = ResResource.E_UPDATE_PATIENT + "\n"+ e.getMessage();
      JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return false;
    }      
  }
}
