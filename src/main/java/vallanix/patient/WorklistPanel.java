/*
 * Swing panel that queries a DICOM modality worklist using patient, DICOM and procedure filters,
 * shows the results in a table, and reconciles a chosen entry with stored person and patient
 * records before handing it to the application. The constructor builds the GUI and loads the
 * default AE titles. The first visible call loads a default remote AE. Find runs
 * onMakeWorklistQuery, which fills m_Worklist and the table together. Select or a double-click
 * runs onSelectWorklistEntry, which confirms the row, matches the patient, and ends in
 * setSelectedWLEntry, which notifies the application and the files service. m_CDicomAe and
 * m_Worklist are the state these steps share.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.tools.DbTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmWorklistScu;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import valroro.types.IDicomResponseLogger;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

public final class WorklistPanel extends RxPanel {

  /**
   * Remote worklist AE currently in use. It is null until setVisible loads a default or the user
   * picks one in onSelectAe. Its attributes decide whether the query goes through the server
   * proxy, which calling AE title is shown, and whether ID conflicts are resolved without a
   * dialog.
   */
  private CDicomAe m_CDicomAe;

  /**
   * Result of the last query. Table row i is read back as m_Worklist.get(i), so this list is
   * always replaced together with the table data (onMakeWorklistQuery, onClear).
   */
  AbstractList<CWorklistEntry> m_Worklist;

  private IFiles m_FilesService;
  private IResourceProxy m_ResourceProxy;
  private IImagingProxy m_ImagingProxy;
  private IDicomProxy m_DicomProxy;
  private IRxApplication m_App;
  /**
   * Read once in the constructor; supplies the workstation's default calling AE title here and in
   * onSelectAe.
   */
  private CLocalSettings m_CLocalSettings;

  private Device m_ClientWorkstation;
  private JPanel m_TablePanel;
  private RxTable m_WorklistTable;
  private AbstractButton m_ButtonSelectWLEntry;
  private RxTextField m_PersonIdField;
  private RxTextField m_FirstNameField;
  private RxTextField m_LastNameField;
  private DateComboBox m_DateOfBirthCombo;
  private JTextField m_RemoteAeField;
  private JTextField m_CallingAeField;
  private JTextField m_ScheduledAeField;
  private JTextField m_AccessionNumberField;
  private JComboBox m_ModalityCombo;
  private DateComboBox m_StartDateFromCombo;
  private DateComboBox m_StartDateToCombo;

  /**
   * create_GUI must run before the AE fields are filled, because it creates them. Any exception is
   * only logged, so the panel can be left partly built.
   */
  public WorklistPanel(IRxApplication app, IResourceProxy resProxy, IImagingProxy imProxy, IDicomProxy dcmProxy, IFiles iFilesService) {
    super(BoxLayout.Y_AXIS, null);
    this.setAlignmentX(Component.LEFT_ALIGNMENT);
    this.m_App = app;
    this.m_ResourceProxy = resProxy;
    this.m_ImagingProxy = imProxy;
    this.m_DicomProxy = dcmProxy;
    this.m_FilesService = iFilesService;
    m_CLocalSettings = m_App.getLocalSettings();
    this.m_ClientWorkstation = this.m_App.getClientWorkstation();
    try {
      create_GUI();
      // The calling AE field is read-only, so this workstation default stays in it unless the
      // selected AE routes via the server.
      String defaultCallingAE = this.m_CLocalSettings.getDefaultClientAeTitle(this.m_ClientWorkstation.getDeviceID());
      this.m_CallingAeField.setText(defaultCallingAE);
      // Setting 405 keeps the scheduled AE title last typed on this workstation; the calling AE
      // title is passed as the default value.
      defaultCallingAE = CLocalSettings.getStringVal(405, defaultCallingAE);
      this.m_ScheduledAeField.setText(defaultCallingAE);
      // Whenever the scheduled AE field loses focus, its text is stored back as setting 405 for
      // this workstation, recorded under the current user. A failure is only printed, and the
      // field keeps its text.
      this.m_ScheduledAeField.addFocusListener(new FocusListener() {
        public void focusGained(FocusEvent fe) {
        }
        public void focusLost(FocusEvent fe) {
          System.out.println("WorklistPanel:ScheduledAeField:focusLost:update local setting");
          LocalSetting newSetting;
          newSetting = new LocalSetting();
          newSetting.setUpdatedBy(m_App.getCurrentUser().getPersonID());
          newSetting.setStringValue(m_ScheduledAeField.getText());
          try {
            DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 405,
                    m_App.getClientWorkstation().getDeviceID(), newSetting);
          } catch (Throwable e) {
            e.printStackTrace(System.out);
          }
        }
      });
    } catch (Exception x) {
      RxLogWriter.writeLogMsg("WorklistPanel: failed to create gui: ", x);
    }
  }

  /**
   * Builds the top row of three titled input groups plus a button column, then the results table
   * below it.
   */
  private void create_GUI() {

    JPanel pInput = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    JPanel pPerson = createPersonInputPanel();
    pPerson.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT));
    pInput.add(pPerson);
    JPanel pDicom = createDicomInputPanel();
    pDicom.setBorder(BorderFactory.createTitledBorder(ResResource.L_DICOM));
    pInput.add(pDicom);
    JPanel pProc = createProcedureInputPanel();
    pProc.setBorder(BorderFactory.createTitledBorder(ResResource.L_PROCEDURE));
    pInput.add(pProc);
    // Gives the three input groups one common size so their borders line up side by side.
    JComponent[] a_jPanelsToResize = { pPerson, pDicom, pProc };
    LayoutTools.makeSameSize(a_jPanelsToResize, (short) 2);
    JPanel pButtons = createButtonPanel();
    pButtons.setBackground(LAFConstants.TAB_BLUE);
    pInput.add(pButtons);

    this.add(pInput);
    pInput.setBackground(LAFConstants.TAB_BLUE);

    m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_TablePanel.setCursor(null);

    // Ten headers, in the column order the table model is built with.
    String[] columnHeaders = { ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName, ResourceLabels.L_DateOfBirth, ResResource.L_AGE, ResourceLabels.L_Gender,
            RxText.L_MODALITY, ResResource.L_PROVIDER, RxText.L_DESCRIPTION, RxText.L_ACCESSION_NUMBER, };

    // The model starts without data; rows arrive only through setTableData in onMakeWorklistQuery.
    TableModelWorklist tm = new TableModelWorklist(columnHeaders, null);
    m_WorklistTable = new RxTable(tm);
    m_WorklistTable.setCursor(null);
    JScrollPane sp = new JScrollPane();
    sp.getViewport().setBackground(m_WorklistTable.getBackground());
    sp.getViewport().add(m_WorklistTable);
    sp.setCursor(null);
    m_TablePanel.add(sp);
    m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
    this.setBackground(LAFConstants.TAB_BLUE);

    // A double-click on a row does the same as the Select button; single clicks only change the
    // selection.
    MouseListener mouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          onSelectWorklistEntry();
        }
      }
    };
    m_WorklistTable.addMouseListener(mouseListener);

    this.add(PanelFactory.createFillerY());
    this.add(m_TablePanel);
    // Column widths are derived from the table panel's preferred width, so this runs after the
    // panel has been filled.
    tm.setColumnWidths(m_TablePanel.getPreferredSize().width);

    this.setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));

  } // end create_GUI()

  /**
   * In small mode the name fields are 21 columns instead of 32. Both name fields use the name
   * format from general setting 50, with default 1. Birth dates range from 1900 to the current
   * year.
   */
  private JPanel createPersonInputPanel() {
    String[] labels = { ResourceLabels.L_PersonID, ResourceLabels.L_FirstName, ResourceLabels.L_LastName, ResourceLabels.L_DateOfBirth };
    int pflen = 32, pslen = 32;
    if (m_App.isInSmallXMode()) {
      pflen = 21;
      pslen = 21;
    }
    m_PersonIdField = new RxTextField(20);
    int nameFormat = RxSettings.getGN(50, 1);
    m_FirstNameField = new RxTextField(pflen, nameFormat);
    m_LastNameField = new RxTextField(pslen, nameFormat);
    m_DateOfBirthCombo = new DateComboBox(1900, RxTimeTools.getCurrentYear(), true);

    JComponent[] fields = { m_PersonIdField, m_FirstNameField, m_LastNameField, m_DateOfBirthCombo };

    return PanelFactory.createInputPanel(labels, fields, null);
  } // end createPersonInputPanel

  /**
   * Remote and calling AE fields are read-only and unfocusable, so they change only through
   * setVisible and onSelectAe. The scheduled AE and accession number fields stay editable. The
   * "..." button opens the AE selection dialog.
   */
  private JPanel createDicomInputPanel() {
  
    m_RemoteAeField = new RxTextField(16);
    m_CallingAeField = new RxTextField(16);
    m_ScheduledAeField = new RxTextField(16);
    m_AccessionNumberField = new RxTextField(16);

    m_RemoteAeField.setEditable(false);
    m_RemoteAeField.setFocusable(false);
    m_CallingAeField.setEditable(false);
    m_CallingAeField.setFocusable(false);

    // Index 0 of this list is treated as "no modality filter" by onMakeWorklistQuery.
    String[] modalities = DcmConstants.QUERY_MODALITIES;
    m_ModalityCombo = new JComboBox(modalities);

    Action action = new AbstractAction("...") {
      public void actionPerformed(ActionEvent e) {
        onSelectAe();
      }
    };
    JButton buttonSelectAe = new JButton(action);

    JPanel pRemoteAe = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    pRemoteAe.add(m_RemoteAeField);
    pRemoteAe.add(PanelFactory.createFillerX());
    pRemoteAe.add(buttonSelectAe);

    String[] labels = { ResResource.L_WORKLIST_AE_TITLE, ResResource.L_CALLING_AE_TITLE, ResResource.L_SCHEDULED_AE_TITLE, RxText.L_ACCESSION_NUMBER, RxText.L_MODALITY, };
    JComponent[] fields = { pRemoteAe, m_CallingAeField, m_ScheduledAeField, m_AccessionNumberField, m_ModalityCombo};

    return PanelFactory.createInputPanel(labels, fields, null);
  }

  /**
   * The from-date combo offers years from 2006 to now. The to-date combo offers only the current
   * year and is preset to today's date.
   */
  private JPanel createProcedureInputPanel() {

    int currentYear = RxTimeTools.getCurrentYear();
    m_StartDateFromCombo = new DateComboBox(2006, currentYear, true);
    m_StartDateToCombo = new DateComboBox(currentYear, currentYear, true);

    String[] labels = { ResResource.L_START_DATE_FROM, ResResource.L_START_DATE_TO };

    JComponent[] fields = { m_StartDateFromCombo, m_StartDateToCombo };

    JPanel pPatient = PanelFactory.createInputPanel(labels, fields, null);

    RxDateTime rdt = RxTimeTools.getRxDateTime();
    m_StartDateToCombo.setDateInt(rdt.m_Date);
    return pPatient;
  }

  /**
   * Stacks Find, Select and Clear vertically at equal size. The Select button is kept in a field
   * because both conflict dialogs receive it.
   */
  public JPanel createButtonPanel() {
    Action action;
    action = new AbstractAction(RxText.L_FIND) {
      public void actionPerformed(ActionEvent e) {
        onMakeWorklistQuery();
      }
    };
    JButton buttonGetList = new JButton(action);
    action = new AbstractAction(RxText.L_SELECT) {
      public void actionPerformed(ActionEvent e) {
        onSelectWorklistEntry();
      }
    };

    m_ButtonSelectWLEntry = new JButton(action);
    action = new AbstractAction(RxText.L_CLEAR) {
      public void actionPerformed(ActionEvent e) {
        onClear();
      }
    };

    JButton buttonClear = new JButton(action);
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    buttonPanel.add(buttonGetList);
    buttonPanel.add(m_ButtonSelectWLEntry);
    buttonPanel.add(buttonClear);
    JComponent[] a_jButtonsToResize = { buttonGetList, m_ButtonSelectWLEntry, buttonClear };
    LayoutTools.makeSameSize(a_jButtonsToResize, (short) 1);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0)); // t,l,b,r
    return buttonPanel;
  }

  /**
   * On the first show, and on any later show while no AE is set, loads the AE stored under key
   * 172. If there is none, it returns and the remote AE field stays empty. Unlike onSelectAe, it
   * only overrides the calling AE title for AEs that route via the server.
   */
  @Override
  public void setVisible(boolean vis) {
    super.setVisible(vis);
    if (vis && m_CDicomAe == null) {
      m_CDicomAe = DbTools.getDicomAE(m_ImagingProxy, this, 172, "DICOM Worklist");
      if (m_CDicomAe == null) {
        return;
      }
      m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
      if (m_CDicomAe.getIntAttrib(CDicomAe.ATW_VIA_SERVER) > 0) {
        String defaultCallingAE = RxSettings.getGS(174, "ROMEXIS_SCU");
        m_CallingAeField.setText(defaultCallingAE);
      }
      String modality = m_CDicomAe.getStringAttrib(CDicomAe.ATW_DEFAULT_MODALITY);
      if (modality != null && m_ModalityCombo != null) {
        UITools.setComboBoxSelection(m_ModalityCombo, DcmConstants.QUERY_MODALITIES, modality);
      }
    }
  }

  /**
   * Maps the selected table row to m_Worklist and asks for confirmation. The message shows "Last,
   * First" only when both names are present. Answering No returns null with no further message. If
   * no row is selected, getSelectedRow returns -1 and only the "please select a row" message is
   * shown.
   */
  private CWorklistEntry getSelectedWorklistEntry() {
    int nIndex = m_WorklistTable.getSelectedRow();
    if (nIndex >= 0 && m_Worklist != null) {
      CWorklistEntry worklistEntry = m_Worklist.get(nIndex);
      String msg = "";
      if (worklistEntry != null && worklistEntry.getCPatient() != null && worklistEntry.getCPatient().getLastName() != null&& worklistEntry.getCPatient().getFirstName() != null) {
        msg += worklistEntry.getCPatient().getLastName()+ ", ";
        msg += worklistEntry.getCPatient().getFirstName();
      }
      int  choice = JOptionPane.showConfirmDialog(this, ResResource.MSG_PATIENT_CONFIRMATION+ " " + msg + "?", RxText.T_CONFIRMATION, JOptionPane.YES_NO_OPTION);
      if (choice != JOptionPane.YES_OPTION) {
        return null;
      }
      // An entry that is null after a Yes falls through to the "please select a row" message
      // below.
      if (worklistEntry != null) {
        return worklistEntry;
      }
    }
    JOptionPane.showMessageDialog(this, ResResource.MSG_PLEASE_SELECT_ROW, null, JOptionPane.PLAIN_MESSAGE);
    return null;
  } // end getSelectedWorklistEntry

  /**
   * A null solvedPatient inserts the worklist person as a new patient. Otherwise the patient
   * record of the stored person is found, restored, or created. Every database failure shows an
   * error and returns before the application is told. In that case the application's worklist
   * entry and the files service stay unchanged.
   */
  private void setSelectedWLEntry(CWorklistEntry worklistEntry, Person solvedPatient) {
    if (solvedPatient == null) { // no matching person, create new
      Person person = worklistEntry.getPerson();
      if (person.getLanguageID() == null) {
        // A missing language becomes general setting 60, and a missing first name becomes empty,
        // before the insert.
        String strLanguage = RxSettings.getGS(60, " ");
        person.setLanguageID(strLanguage);
      }
      if (person.getFirstName() == null) {
        person.setFirstName("");
      }
      CPatient cpatient = new CPatient(person, null);
      try {
        cpatient = m_ResourceProxy.insertCPatient(cpatient);
        worklistEntry.setCPatient(cpatient);
      } catch (Throwable x) {
        RxLogWriter.writeLogMsg(ResResource.E_INSERT_PATIENT, x);
        String strMsg = ResResource.E_INSERT_PATIENT + "\n" + x.getMessage();
        JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return;
      }
    } else { // existing person: look up its patient record
      ArrayList<CPatient> cpatients = null;
      try {
        boolean caseSensitive = true;
        String phoneNum = null;
        // Case-sensitive lookup, with no phone-number filter.
        cpatients = m_ResourceProxy.selectCPatient(solvedPatient, caseSensitive, phoneNum);
      } catch (Throwable x) {
        RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, x);
        String strMsg = ResResource.E_FIND_PATIENT + "\n" + x.getMessage();
        JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        return;
      }
      // The person exists but has no active patient record. It is first checked for deletion, then
      // for inactivation; otherwise it is marked as a patient.
      if (cpatients == null || cpatients.isEmpty()) {
        if (ResTools.isPatientDeleted(m_ResourceProxy, solvedPatient.getPersonID())) {
          // Patient has been deleted, restore it.
          ResTools.undeletePatient(m_ResourceProxy, solvedPatient.getPersonID(), m_App.getCurrentUser().getPersonID());
          worklistEntry.setCPatient(new CPatient(solvedPatient, null));
        } else if (ResTools.isPatientInactivated(m_ResourceProxy, solvedPatient.getPersonID())) {
          // Patient has been inactivated, reactivate it.
          ResTools.reactivatePatient(m_ResourceProxy, solvedPatient.getPersonID(), m_App.getCurrentUser().getPersonID());
          worklistEntry.setCPatient(new CPatient(solvedPatient, null));
        } else { // no patient record: set the status attribute and update
          // The original and updated copies differ only in AT_IS_PATIENT set to 1, so the update
          // turns the existing person into a patient.
          CPatient cpatientOriginal = new CPatient(solvedPatient, null);
          CPatient cpatientUpdated = new CPatient(solvedPatient, null);
          cpatientUpdated.setAttrib(CPerson.AT_IS_PATIENT, 1);
          try {
            cpatientUpdated = m_ResourceProxy.updateCPatient(cpatientOriginal, cpatientUpdated);
            worklistEntry.setCPatient(cpatientUpdated);
          } catch (Throwable x) {
            RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, x);
            String strMsg = ResResource.E_FIND_PATIENT + "\n" + x.getMessage();
            JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
      } else {
        // When several patient records match, the first one is used.
        CPatient cpatient = cpatients.get(0);
        worklistEntry.setCPatient(cpatient);
      }
    }
    // Reached only on success: the application gets the entry, then the files service is told that
    // a patient was selected.
    m_App.setWorklistEntry(worklistEntry);
    m_FilesService.patientSelected();
  } // end setSelectedWLEntry

  /**
   * Resolves the worklist patient against stored persons in a fixed order. First, an external-ID
   * match that also agrees on name and birth date is taken directly. Next, any other external-ID
   * match is either merged silently or passed to the ID conflict dialog. Then a name and
   * birth-date match goes to the name conflict dialog. If nothing matches, a new patient is
   * created.
   */
  private void onSelectWorklistEntry() {
    CWorklistEntry worklistEntry = getSelectedWorklistEntry();
    if (worklistEntry == null) {
      return;
    }
    CPatient cpatient = worklistEntry.getCPatient();
    Person patientFromWorkList = cpatient.getPerson();
    Person solvedPatient = null;
    // look up stored persons with the worklist patient's external ID
    LinkedList<Person> matchedPersons;
    try {
      matchedPersons = ResTools.findPersonByExtID(m_ResourceProxy, patientFromWorkList.getExternalID(), null);
    } catch (Throwable x) {
      RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, x);
      String strMsg = ResResource.E_FIND_PATIENT + "\n" + x.getMessage();
      JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (matchedPersons != null) {
      // If the best match differs in name or birth date, it stays as the candidate and is handled
      // as a conflict below.
      solvedPatient = ResTools.findBestMatch(patientFromWorkList, matchedPersons);
      if (solvedPatient != null) {
        if (ResTools.matchesByNameAndBirthDate(patientFromWorkList, solvedPatient)) {
          // 1. Person found with same external ID and same first/last
          // name/birthdate: select it directly
          setSelectedWLEntry(worklistEntry, solvedPatient);
          return;
        }
      } else { 
        // 2. No best match: fall back to the first person with this external ID
        solvedPatient = matchedPersons.getFirst();
      }
      if (solvedPatient != null) {
        // When the AE attribute hides the conflict dialog, the worklist data overwrites the stored
        // person. The worklist person takes the stored IDs, so the update targets the same record,
        // and it keeps the stored language when it has none of its own.
        if (m_CDicomAe.getIntAttrib(CDicomAe.ATW_HIDE_ID_CONFLICT_DLG) > 0) {
          // update the stored person with the worklist data
          patientFromWorkList.setExternalID(solvedPatient.getExternalID());
          patientFromWorkList.setPersonID(solvedPatient.getPersonID());
          if (patientFromWorkList.getLanguageID() == null) {
            patientFromWorkList.setLanguageID(solvedPatient.getLanguageID());
          }
          CPatient cpatientOriginal = new CPatient(solvedPatient, null);
          CPatient cpatientUpdated = new CPatient(patientFromWorkList, null);
          // Cleared before the update, so that a failed update reaches setSelectedWLEntry with
          // null and takes its new-patient path.
          solvedPatient = null;
          try {
            cpatientUpdated = m_ResourceProxy.updateCPatient(cpatientOriginal, cpatientUpdated);
            solvedPatient = cpatientUpdated.getPerson();
          } catch (Throwable x) {
            RxLogWriter.writeLogMsg(ResResource.E_UPDATE_PATIENT, x);
            String strMsg = ResResource.E_UPDATE_PATIENT + "\n" + x.getMessage();
            JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
          }
          setSelectedWLEntry(worklistEntry, solvedPatient);
        } else {
          // 3. Conflict solving Dialog
          PatientIdConflictDlg dlg = new PatientIdConflictDlg(m_App.getMainFrame(), m_ButtonSelectWLEntry, m_ResourceProxy, solvedPatient, patientFromWorkList);
          dlg.setVisible(true);
          // Only OK continues. Cancelling leaves the current selection unchanged.
          if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
            solvedPatient = dlg.getSolvedPatient();
            setSelectedWLEntry(worklistEntry, solvedPatient);
          }
        }
        return;
      }
    }
    // no external ID match: look for a person with the same name and birth date
    try {
      // Reached when the external-ID search found nothing or when no candidate came out of it.
      matchedPersons = ResTools.findPersonByNameAndBirthDate(m_ResourceProxy, patientFromWorkList);
    } catch (Throwable x) {
      RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, x);
      String strMsg = ResResource.E_FIND_PATIENT + "\n" + x.getMessage();
      JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (matchedPersons != null) {
      // 4. conflict solving dialog
      solvedPatient = matchedPersons.getFirst();
      PatientNameConflictDlg dlg = new PatientNameConflictDlg(m_App.getMainFrame(), m_ButtonSelectWLEntry, m_ResourceProxy, solvedPatient, patientFromWorkList);
      dlg.setVisible(true);
      if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
        solvedPatient = dlg.getSolvedPatient();
        setSelectedWLEntry(worklistEntry, solvedPatient);
      }
      return;
    }
    // No stored person by ID or by name and birth date, so the worklist person is inserted as a
    // new patient.
    setSelectedWLEntry(worklistEntry, null);
  } // end onSelectWorklistEntry

  /**
   * Drops the list and empties the table together, so row indexes never point into stale data. The
   * input fields keep their values.
   */
  protected void onClear() {
    m_Worklist = null;
    m_WorklistTable.resetTable();
    this.revalidate();
  }

  /**
   * The AE dialog preselects the current AE. Only OK with a non-null AE changes anything. After
   * that change, the remote AE title, the calling AE title and the default modality are all
   * refreshed. The calling AE title comes from general setting 174 for AEs that route via the
   * server, and from the workstation default otherwise.
   */
  public void onSelectAe() {
    boolean wliOnly = true;
    ArrayList<CDicomAe> alAes = null;
    DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(m_App.getMainFrame(), this, ResResource.MSG_SELECT_WORKLIST, m_ImagingProxy, alAes, m_CDicomAe);
    aeDlg.setVisible(true);
    if (aeDlg.getReturnValue() == JOptionPane.OK_OPTION) {
      CDicomAe cae = aeDlg.getSelectedAe();
      if (cae != null) {
        m_CDicomAe = cae;
        m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());
        
        if (m_CDicomAe.getIntAttrib(CDicomAe.ATW_VIA_SERVER) > 0) {
          String defaultCallingAE = RxSettings.getGS(174, "ROMEXIS_SCU");
          m_CallingAeField.setText(defaultCallingAE);
        } else {
          String defaultCallingAE = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
          m_CallingAeField.setText(defaultCallingAE);
        }
        String modality = m_CDicomAe.getStringAttrib(CDicomAe.ATW_DEFAULT_MODALITY);
        if (modality != null && m_ModalityCombo != null) {
          UITools.setComboBoxSelection(m_ModalityCombo, DcmConstants.QUERY_MODALITIES, modality);
        }
      }
    }
  } // end onSelectAe()

  /**
   * Builds a query template from the input fields and runs it either through the server proxy or
   * through a local SCU.
   */
  private void onMakeWorklistQuery() {
    DcmWorklistScu worklistQuery = new DcmWorklistScu();
    Person person = new Person();
    String firstName = m_FirstNameField.getText();
    String lastName = m_LastNameField.getText();
    // Names are set unless both fields are empty. When only one is given, the other becomes "*".
    // Example: first "Ann" and last "" give first "Ann" and last "*"; both empty leave the names
    // unset.
    if (firstName == null || firstName.length() != 0 || lastName == null || lastName.length() != 0) {
      if (firstName != null && firstName.length() > 0) {
        person.setFirstName(firstName);
      } else {
        person.setFirstName("*");
      }
      if (lastName != null && lastName.length() > 0) {
        person.setLastName(lastName);
      } else {
        person.setLastName("*");
      }
    }
    int dob = m_DateOfBirthCombo.getDateInt();
    // Values of 1000 or less are treated as no date, so no birth date filter is set.
    if (dob > 1000) {
      person.setDateOfBirth(dob);
    }
    // set either Other ID or External ID according to local settings
    int pidUsage = RxSettings.getGN(52, 0);
    String pid = m_PersonIdField.getText();
    if (pid != null && pid.length() > 0) {
      if (pidUsage == 0) {
        person.setExternalID(pid);
      } else if (pidUsage == 1) {
        person.setOtherID(pid);
      }
    }
    CPatient pat = new CPatient(person, null);
    CWorklistEntry worklistEntry = new CWorklistEntry();
    worklistEntry.setCPatient(pat);
    worklistEntry.setScheduledStationAeTitle(m_ScheduledAeField.getText());
    worklistEntry.setAccessionNumber(m_AccessionNumberField.getText());
    int ndx = m_ModalityCombo.getSelectedIndex();
    // Index 0 is the "no filter" entry, so only later items set a modality.
    if (ndx > 0) {
      worklistEntry.setModality((String) m_ModalityCombo.getItemAt(ndx));
    }
    int startDateFrom = m_StartDateFromCombo.getDateInt();
    int startDateTo = m_StartDateToCombo.getDateInt();
    // The to-date is set on the template as its start date, while the from-date is passed
    // separately to the query call.
    if (startDateTo > 1000) {
      worklistEntry.setStartDate(startDateTo);
    }
    String callingAeTitle = m_CallingAeField.getText();
    try {
      LinkedList<CWorklistEntry> worklistArray = null;
      IDicomResponseLogger log = null;
      // The server proxy is used only when it exists, an AE is chosen, and that AE is flagged for
      // server routing. Otherwise the local SCU sends the query with the calling AE title from the
      // field.
      if (m_DicomProxy != null && m_CDicomAe != null && m_CDicomAe.getIntAttrib(CDicomAe.ATW_VIA_SERVER) > 0) {
        worklistArray = m_DicomProxy.doWorklistQuery(m_CDicomAe, startDateFrom, worklistEntry, log);
      } else {
        worklistArray = worklistQuery.makeWorklistQuery(m_CDicomAe, callingAeTitle, startDateFrom, worklistEntry);
      }
      // An empty result shows a notice but still replaces the list, so earlier rows disappear from
      // the table. A null result also resets the table.
      if (worklistArray == null || worklistArray.isEmpty()) {
        JOptionPane.showMessageDialog(this, "Try a different set of query parameters.", "Worklist query returned no results", JOptionPane.INFORMATION_MESSAGE);
      }
      m_Worklist = worklistArray;
      m_WorklistTable.setTableData(m_Worklist);
      if (m_Worklist == null) {
        m_WorklistTable.resetTable();
      }
    } catch (Throwable x) {
      // On failure the previous list and table stay as they were; the error is logged and shown.
      RxLogWriter.writeLogMsg(ResResource.E_WORKLIST_QUERY, true);
      RxLogWriter.writeLogMsg(x.toString(), false);
      JOptionPane.showMessageDialog(this, x.getMessage(), ResResource.E_WORKLIST_QUERY, JOptionPane.ERROR_MESSAGE);
    }
  } // end onMakeWorklistQuery()

} // end class
