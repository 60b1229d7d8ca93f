/*
 * Imports a CAD/CAM case, picked as a folder or a zip file, into a patient record through a
 * dialog. onSelectCadCamDir takes the case path, unzips zips into a temp folder, and accepts the
 * path only if it holds expected case files. The user then picks one of three targets by radio
 * button: the current patient, a new patient inserted through the resource proxy, or one picked in
 * a patient selection dialog. tryEnableImportButton combines both choices into the Import button
 * state. importCadcamCase refuses a duplicate scan id, hands the files to CadCamLauncher, deletes
 * temp data and closes the dialog.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.types.ImgLoader;
import renvitec.ui.MainImageFrame;

import torrotor.module.Img3DModule;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;
import vallanix.res.ResourceLabels;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Implements IPatientSelection only so it can be passed as the listener to PatientSelectionDlg.
 * The chosen patient is read back from that dialog in onSelectPatient, so the callback is left
 * empty.
 */
public class CadCamImportDlg extends RxDialog implements IPatientSelection {
  // locale software objects
  protected Frame m_Owner;
  protected ImgLoader m_ImgLoader;
  protected CUser m_CUser;
  /**
   * Patient open when the dialog was built. If it is null, tryPreSelectCurrentPat disables the
   * current-patient option.
   */
  protected CPatient m_CurrentCPatient;
  /**
   * Set only when onCreateNewPatient gets a non-null patient back from createNewPatient. Until
   * then, the new-patient option cannot enable Import.
   */
  protected CPatient m_NewCPatient;
  /**
   * Comes from the preset constructor or from onSelectPatient. It keeps its old value when a later
   * selection is cancelled.
   */
  protected CPatient m_SelectedCPatient;
  /**
   * Set only after importCadcamContents returns without throwing. It stays null on cancel or
   * failure, and setVisibleAndReturnResultPatient returns it.
   */
  protected CPatient m_ImportedCPatient;
  protected MainImageFrame m_ImageFrame;

  // remote objects
  protected IRxApplication m_App;
  protected IImagingProxy m_ImagingProxy;
  protected IResourceProxy m_ResourceProxy;
  /**
   * May be null. It is only used to add the imported case to the case list when importing to the
   * current patient.
   */
  private ICadCamServices m_CadCamService;
  protected String m_ClientAeTitle;
  protected int m_ClientWsID;

  private RxTextField m_CadCamDirFile;
  private CImage m_caseCimage;
  /**
   * m_CadcamCaseIdDir is what the user picked (a folder or a zip) and is what the path field
   * shows. m_importCadcamCaseIdDir is the folder actually imported: the same folder for folders,
   * the first unzipped entry for zips, or null if unzipping failed.
   */
  private File m_CadcamCaseIdDir, m_importCadcamCaseIdDir;
  private JRadioButton m_importToCurrPatRb, m_importToNewPatRb,
      m_importToSelectedRb;
  private RxTextField m_currentPatientName, m_patFirstName, m_patLastName,
      m_patientId, m_selectedPatientName;
  private JButton m_createPatientBtn, m_browsePatientsButton;

  /**
   * Values for m_SelectedPatMethod. The three radio buttons are kept mutually exclusive by
   * onChangeRadiobutton, not by a ButtonGroup.
   */
  static final int NONE_SELECTED = 0;
  static final int IMPORT_TO_CURRENT = 1;
  static final int IMPORT_TO_NEW = 2;
  static final int IMPORT_TO_SELECTED = 3;
  private int m_SelectedPatMethod;
  private JPanel m_createNewPatOuter;
  /**
   * Derived from the import folder's grandparent and the grandparent's parent. For example,
   * C:\cases\P1\Restorations\S1 gives C:\cases\P1 (name P1) and C:\cases. Both are passed to the
   * import as patient name and base path.
   */
  private File m_PatientNamePath, m_BaseCasePath;
  /**
   * True only after a picked path passes the file check in onSelectCadCamDir, or when the preset
   * constructor supplies a scan folder.
   */
  private boolean m_pathSelectionValid = false;
  /**
   * The text field's default border. It is captured before any warning border replaces it, so a
   * later valid pick can restore it.
   */
  private Border m_originalPathBorder;
  private JButton m_browseButton;
  private static final String UNZIP_FOLDER = "unzip";
  /**
   * m_unzippedCaseDir marks that the current selection came from a zip. m_zipFileDirToDelete is
   * the unzip target folder that importCadcamCase deletes afterwards.
   */
  boolean m_unzippedCaseDir = false;
  File m_zipFileDirToDelete;

  public CadCamImportDlg(Frame owner, ImgLoader imgLoader, CUser user,
      CPatient currentPatient, MainImageFrame mainImageFrame,
      IRxApplication app, IImagingProxy imgProxy, IResourceProxy resProxy,
      IBaseProxy baseProxy, String clientAeTitle, int clientWsID,
      File scanDir, CPatient selectedPatient, String firstName,
      String lastName, String patientId) {
    // The base constructor runs first, so all widgets exist and tryPreSelectCurrentPat has already
    // run. If a current patient exists, the new and selected radio buttons stay disabled even
    // though one of them is chosen below.
    this(owner, imgLoader, user, currentPatient, mainImageFrame, app, imgProxy,
        resProxy, baseProxy, clientAeTitle, clientWsID);

    m_CadcamCaseIdDir = scanDir;
    m_importCadcamCaseIdDir = scanDir;
    // scanDir must not be null, since its absolute path is read here.
    m_CadCamDirFile.setText(m_CadcamCaseIdDir.getAbsolutePath());

    // A known patient selects the existing-patient option. Otherwise the name and id fields are
    // filled, and Import still waits until Create Patient succeeds and sets m_NewCPatient.
    if (selectedPatient != null) {
      m_SelectedCPatient = selectedPatient;
      String patientName = m_SelectedCPatient.getFirstName() + " "
          + m_SelectedCPatient.getLastName();
      m_selectedPatientName.setText(patientName);
      onChangeRadiobutton(IMPORT_TO_SELECTED);
    } else {
      m_patFirstName.setText(firstName);
      m_patLastName.setText(lastName);
      m_patientId.setText(patientId);

      onChangeRadiobutton(IMPORT_TO_NEW);
    }

    // The case path is fixed for this variant, so browsing is turned off.
    m_browseButton.setEnabled(false);

    // The file check from onSelectCadCamDir is skipped here; the given folder is taken as valid.
    m_pathSelectionValid = true;
    tryEnableImportButton();
  }

  public CadCamImportDlg(Frame owner, ImgLoader imgLoader, CUser user,
      CPatient currentPatient, MainImageFrame mainImageFrame,
      IRxApplication app, IImagingProxy imgProxy, IResourceProxy resProxy,
      IBaseProxy baseProxy, String clientAeTitle, int clientWsID) {
    super(owner, "Import CAD/CAM Case", true, true);

    m_Owner = owner;
    m_ImgLoader = imgLoader;
    m_CUser = user;
    m_CurrentCPatient = currentPatient;
    m_ImageFrame = mainImageFrame;

    m_App = app;
    m_ImagingProxy = imgProxy;
    m_ResourceProxy = resProxy;
    m_ClientAeTitle = clientAeTitle;
    m_ClientWsID = clientWsID;

    // The service lookup can return null, which importCadcamCase checks before using it.
    m_CadCamService = (ICadCamServices) m_App.getServiceProvider(
        ICadCamServices.class);

    // Starting folder for the first file chooser. Later picks replace it, so the chooser reopens
    // at the last choice.
    m_CadcamCaseIdDir = new File("C:\\");
    m_unzippedCaseDir = false;

    // The GUI must exist before tryPreSelectCurrentPat and tryEnableImportButton, which both touch
    // the radio buttons and text fields.
    greateGUI();

    tryPreSelectCurrentPat();

    // No path has been picked yet at this point, so this always leaves Import disabled in this
    // constructor.
    tryEnableImportButton();
  }

  private void greateGUI() {
    JPanel paddPanel = new JPanel(new BorderLayout());

    JPanel content = PanelFactory.createEmptyPanel(1);

    JPanel filePanel = PanelFactory.createEmptyPanel(0);

    filePanel.setBorder(new TitledBorder(
        "Select an existing [\"CASE TIMESTAMP\"] folder or zip file"));
    m_CadCamDirFile = new RxTextField(37);
    m_originalPathBorder = m_CadCamDirFile.getBorder();
    // Read-only: the path can change only through the browse button, so it always passes through
    // the file check.
    m_CadCamDirFile.setEditable(false);
    m_CadCamDirFile.setMaxLength(256);

    m_browseButton = new JButton(ResImg.L_BROWSE);
    m_browseButton.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        onSelectCadCamDir();
      }
    });

    filePanel.add(m_CadCamDirFile);
    filePanel.add(Box.createHorizontalGlue());
    filePanel.add(m_browseButton);
    content.add(filePanel);

    JPanel patSelector = createPatientPanel();
    content.add(patSelector);

    paddPanel.add(content, BorderLayout.CENTER);
    add(paddPanel);

    // The OK and Cancel buttons are configured only after addOkCancelPanel. OK is relabeled Import
    // and starts disabled until tryEnableImportButton allows it.
    addOkCancelPanel();

    m_ButtonOK.setText(ResImg.L_IMPORT);
    m_ButtonOK.setEnabled(false);

    // The import runs from this listener, while the inherited onOK hook is left empty.
    m_ButtonOK.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        onButtonOkPress();
      }
    });
    m_ButtonCancel.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        onButtonCancelPress();
      }
    });

    pack();
  }

  /**
   * Builds three rows, each a radio button with its own fields: the current patient's read-only
   * name, editable name and id fields with a Create Patient button, and a read-only selected name
   * with a Select button.
   */
  private JPanel createPatientPanel() {
    JPanel patientPanel = PanelFactory
        .createEmptyPanel(1);
    patientPanel.setBorder(new TitledBorder(
        "Select or create patient for importing"));

    JPanel toCurrentPatOuter = PanelFactory
        .createEmptyPanel(1);
    JPanel toCurrentPatInner = PanelFactory
        .createEmptyPanel(0);

    m_importToCurrPatRb = new JRadioButton("Import to current patient");
    m_importToCurrPatRb.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        onChangeRadiobutton(IMPORT_TO_CURRENT);
      }
    });

    m_importToCurrPatRb.setSelected(false);
    m_currentPatientName = new RxTextField(37);
    m_currentPatientName.setEditable(false);
    m_currentPatientName.setMaxLength(256);

    toCurrentPatOuter.add(m_importToCurrPatRb);
    toCurrentPatInner.add(m_currentPatientName);
    toCurrentPatOuter.add(toCurrentPatInner);
    patientPanel.add(toCurrentPatOuter);

    // create new patient
    m_createNewPatOuter = PanelFactory.createEmptyPanel(1);
    JPanel createNewPatInner = PanelFactory
        .createEmptyPanel(0);

    m_importToNewPatRb = new JRadioButton("Create new patient");
    m_importToNewPatRb.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        onChangeRadiobutton(IMPORT_TO_NEW);
      }
    });

    m_importToNewPatRb.setSelected(false);

    // With the setting at 1 the id field is labeled as patient ID, otherwise as external ID.
    // newPatientOk and createNewPatient apply the same rule when naming the missing field and when
    // storing the id.
    int pidUsage = RxSettings.getGN(52, 0);

    JPanel fNamePanel = PanelFactory.createEmptyPanel(1);
    JLabel fNameLabel = new JLabel("First Name");
    m_patFirstName = new RxTextField(10);
    m_patFirstName.setEditable(true);
    m_patFirstName.setMaxLength(256);
    fNamePanel.add(fNameLabel);
    fNamePanel.add(m_patFirstName);

    JPanel lNamePanel = PanelFactory.createEmptyPanel(1);
    JLabel lNameLabel = new JLabel("Last Name");
    m_patLastName = new RxTextField(10);
    m_patLastName.setEditable(true);
    m_patLastName.setMaxLength(256);
    lNamePanel.add(lNameLabel);
    lNamePanel.add(m_patLastName);

    JPanel pidPanel = PanelFactory.createEmptyPanel(1);
    // The combined label is only a starting text; the branch below always replaces it.
    JLabel pidLabel = new JLabel(ResourceLabels.L_PatientID + " / " + ResourceLabels.L_ExternalID);

    if (pidUsage == 1) {
      pidLabel.setText(ResourceLabels.L_PatientID);
    } else {
      pidLabel.setText(ResourceLabels.L_ExternalID);
    }

    m_patientId = new RxTextField(10);
    m_patientId.setEditable(true);
    m_patientId.setMaxLength(256);
    pidPanel.add(pidLabel);
    pidPanel.add(m_patientId);

    m_createPatientBtn = new JButton(ResImg.L_ADD_PATIENT);
    m_createPatientBtn.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        onCreateNewPatient();
      }
    });

    m_createNewPatOuter.add(m_importToNewPatRb);
    createNewPatInner.add(Box.createHorizontalGlue());
    createNewPatInner.add(fNamePanel);
    createNewPatInner.add(Box.createHorizontalGlue());
    createNewPatInner.add(lNamePanel);
    createNewPatInner.add(Box.createHorizontalGlue());
    createNewPatInner.add(pidPanel);
    createNewPatInner.add(Box.createHorizontalGlue());
    createNewPatInner.add(m_createPatientBtn);

    m_createNewPatOuter.add(createNewPatInner);
    patientPanel.add(m_createNewPatOuter);

    JPanel toSelectedPatOuter = PanelFactory
        .createEmptyPanel(1);
    JPanel toSelectedPatInner = PanelFactory
        .createEmptyPanel(0);

    m_importToSelectedRb = new JRadioButton("Select an existing patient");
    m_importToSelectedRb.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        onChangeRadiobutton(IMPORT_TO_SELECTED);
      }
    });

    m_importToSelectedRb.setSelected(false);
    m_selectedPatientName = new RxTextField(37);
    m_selectedPatientName.setEditable(false);
    m_selectedPatientName.setMaxLength(256);

    m_browsePatientsButton = new JButton(RxText.L_SELECT);
    m_browsePatientsButton.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        onSelectPatient();
      }
    });

    toSelectedPatOuter.add(m_importToSelectedRb);
    toSelectedPatInner.add(m_selectedPatientName);
    toSelectedPatInner.add(Box.createHorizontalGlue());
    toSelectedPatInner.add(m_browsePatientsButton);
    toSelectedPatOuter.add(toSelectedPatInner);
    patientPanel.add(toSelectedPatOuter);

    return patientPanel;
  }

  /**
   * Stores the method, sets all three radio buttons, and enables only the widgets of the chosen
   * row. NONE_SELECTED disables every row, and an unknown value is stored but changes no widget.
   * Import is rechecked on every call, since the chosen row decides which patient must be present.
   */
  private void onChangeRadiobutton(int selectedImport) {
    m_SelectedPatMethod = selectedImport;
    switch (m_SelectedPatMethod) {
    case NONE_SELECTED:
      m_importToCurrPatRb.setSelected(false);
      setCurrentPatientPanelEnabled(false);

      m_importToNewPatRb.setSelected(false);
      setNewPatientPanelEnabled(false);

      m_importToSelectedRb.setSelected(false);
      setSelectedPatientPanelEnabled(false);
      break;
    case IMPORT_TO_CURRENT:
      m_importToCurrPatRb.setSelected(true);
      setCurrentPatientPanelEnabled(true);

      m_importToNewPatRb.setSelected(false);
      setNewPatientPanelEnabled(false);

      m_importToSelectedRb.setSelected(false);
      setSelectedPatientPanelEnabled(false);
      break;
    case IMPORT_TO_NEW:
      m_importToCurrPatRb.setSelected(false);
      setCurrentPatientPanelEnabled(false);

      m_importToNewPatRb.setSelected(true);
      setNewPatientPanelEnabled(true);

      m_importToSelectedRb.setSelected(false);
      setSelectedPatientPanelEnabled(false);
      break;
    case IMPORT_TO_SELECTED:
      m_importToCurrPatRb.setSelected(false);
      setCurrentPatientPanelEnabled(false);

      m_importToNewPatRb.setSelected(false);
      setNewPatientPanelEnabled(false);

      m_importToSelectedRb.setSelected(true);
      setSelectedPatientPanelEnabled(true);
      break;
    default:
      break;
    }
    tryEnableImportButton();
  }

  private void setCurrentPatientPanelEnabled(boolean enabled) {
    m_currentPatientName.setEnabled(enabled);
  }

  private void setNewPatientPanelEnabled(boolean enabled) {
    m_patFirstName.setEnabled(enabled);
    m_patLastName.setEnabled(enabled);
    m_patientId.setEnabled(enabled);
    m_createPatientBtn.setEnabled(enabled);
  }

  private void setSelectedPatientPanelEnabled(boolean enabled) {
    m_selectedPatientName.setEnabled(enabled);
    m_browsePatientsButton.setEnabled(enabled);
  }

  private void onButtonOkPress() {
    importCadcamCase();
  }

  private void onButtonCancelPress() {
    dispose();
  }

  private void onSelectCadCamDir() {
    UITools.setSystemLookAndFeel();

    RxFileFilter ff = new RxFileFilter(new String[] { "zip" });

    File importDir = m_CadcamCaseIdDir; // by default C:\

    // Opens the chooser at the last picked file and allows zip files. If the chooser returns null
    // or nothing, the previous selection stays untouched.
    File[] files = UITools.openFileChooser(m_App.getMainFrame(), ff, importDir,
        "Select CAD/CAM patient's [SCAN-ID] folder", RxText.L_SELECT, false,
        true, false, false, true, false, 2);

    if (files != null && files.length > 0) {
      m_CadcamCaseIdDir = files[0];

      // case of zip file
      if (m_CadcamCaseIdDir.getName().endsWith(".zip")) {
        m_importCadcamCaseIdDir = unzipCaseContent(m_CadcamCaseIdDir);

        m_unzippedCaseDir = true;
      } else {
        m_importCadcamCaseIdDir = m_CadcamCaseIdDir;

        m_unzippedCaseDir = false;
      }

      System.out.println("Importing PlanCAD data from dir: "
          + (m_importCadcamCaseIdDir != null ? m_importCadcamCaseIdDir.getAbsolutePath() : null));

      // Cleared before the checks. A picked file that is not a directory, or a null unzip result,
      // leaves it false without any message.
      m_pathSelectionValid = false;
      if (m_importCadcamCaseIdDir != null
          && m_importCadcamCaseIdDir.isDirectory()) {

        String dirName = m_importCadcamCaseIdDir.getName();
        File restorations = m_importCadcamCaseIdDir.getParentFile();
        if (restorations != null) {
          m_PatientNamePath = restorations.getParentFile();
        }

        if (m_PatientNamePath != null) {
          m_BaseCasePath = m_PatientNamePath.getParentFile();
        }

        final String INVENTORY_FILE = "inventory.txt";
        final String PERSISTENCE_FILE = "persistence.db";
        final String D4D_EXTENSION = "d4d";
        
        LinkedList<File> dirFiles = FileTools.findFilesFromFolder(m_importCadcamCaseIdDir, null,
            false);
        boolean containExpectedFiles = false;
        // One marker is enough: inventory.txt or persistence.db matched ignoring case, or a name
        // ending in d4d matched case-sensitively.
        for (File file : dirFiles) {    
          String fileName = file.getName();    
          if (fileName.equalsIgnoreCase(INVENTORY_FILE))
            containExpectedFiles = true;
          if (fileName.equalsIgnoreCase(PERSISTENCE_FILE))
            containExpectedFiles = true;         
          if (fileName.endsWith(D4D_EXTENSION))
            containExpectedFiles = true;
        }

        if (containExpectedFiles) {
          // Shows the picked path, which for a zip is the zip itself rather than the unzipped
          // folder.
          m_CadCamDirFile.setText(m_CadcamCaseIdDir.getAbsolutePath());
          m_pathSelectionValid = true;
          m_CadCamDirFile.setBorder(m_originalPathBorder);
        } else {
          m_pathSelectionValid = false;
          Border warnBorder = BorderFactory.createBevelBorder(
              BevelBorder.RAISED, Color.GRAY, Color.GRAY);
          m_CadCamDirFile.setBorder(warnBorder);
          JOptionPane.showMessageDialog(m_Owner,
              "Folder structure was not expected,"
                  + " please select the [SCAN ID] folder of CAD/CAM case",
              "CAD/CAM", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    tryEnableImportButton();
  }

  /**
   * Unzips into the temp dir under CadCamTemp/unzip/<zip name without suffix>/ and returns the
   * first entry listed there. For example, case.zip holding folder S1 returns .../unzip/case/S1.
   * File.listFiles has no defined order, so "first" depends on the platform. Any failure is
   * printed and gives null.
   */
  private File unzipCaseContent(File cadcamCaseZip) {
    File unzippedCaseDir = null;
    try {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      String folderName = getFilenameWithoutSuffix(cadcamCaseZip.getName());
      String unzipTarget = FileTools.getTempDir() + "CadCamTemp" + FileTools.getFileSeparator()
          + UNZIP_FOLDER + FileTools.getFileSeparator() + folderName + FileTools.getFileSeparator();

      LinkedList<String> unzippedFiles = new LinkedList<>();

      try {
        unzippedFiles = FileTools.unZipFile(cadcamCaseZip.getAbsolutePath(), unzipTarget);

        // Recorded only when unZipFile did not throw, so cleanup in importCadcamCase only targets
        // a folder that was written.
        m_zipFileDirToDelete = new File(unzipTarget);
      } catch (IOException e) {
        e.printStackTrace();
      }

      if (unzippedFiles != null && unzippedFiles.size() > 0) {

        File unzippedDir = new File(unzipTarget);

        File[] caseDirFiles = unzippedDir.listFiles();

        if (caseDirFiles != null && caseDirFiles.length > 0) {
          unzippedCaseDir = caseDirFiles[0];

          // For a caseinfo.txt, the first_name| and last_name| values overwrite the name fields
          // only when non-empty. The id field gets the zip's last-modified time as a date_time
          // string, and the new-patient option is chosen.
          for (String filePath : unzippedFiles) {
            if (filePath.toLowerCase().endsWith("caseinfo.txt")) {
              // read case info variables
              LinkedList<String> lines = CadCamLauncher
                  .readLinesFromFile(new File(filePath));
              String firstName = CadCamLauncher.readValueFromLines(lines,
                  "first_name|");
              if (firstName != null && !firstName.isEmpty())
                m_patFirstName.setText(firstName);

              String lastName = CadCamLauncher.readValueFromLines(lines,
                  "last_name|");
              if (lastName != null && !lastName.isEmpty())
                m_patLastName.setText(lastName);

              Calendar lastModifiedDate = Calendar.getInstance();
              Long lastModified = cadcamCaseZip.lastModified();
              lastModifiedDate.setTimeInMillis(lastModified);
              String lastModifiedString = RxTimeTools
                  .getDateString(lastModifiedDate)
                  + "_"
                  + RxTimeTools.getTimeString(lastModifiedDate);

              m_patientId.setText(lastModifiedString);

              onChangeRadiobutton(IMPORT_TO_NEW);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.out);
    } finally {
      // Restores the cursor on every path, including exceptions.
      setCursor(Cursor.getDefaultCursor());
    }
    return unzippedCaseDir;
  }

  /**
   * Cuts at the last dot unless the dot is first. For example, a.b.zip gives a.b, .zip stays .zip,
   * and case stays case.
   */
  private static String getFilenameWithoutSuffix(String filenameWithSuffix) {
    String nameWithoutSuffix = filenameWithSuffix;
    int dotIndex = filenameWithSuffix.lastIndexOf(".");
    if (dotIndex > 0) {
      nameWithoutSuffix = filenameWithSuffix.substring(0, dotIndex);
    }
    return nameWithoutSuffix;
  }

  /**
   * Kept empty so the base dialog's OK hook does nothing; the Import listener does the work
   * instead.
   */
  @Override
  protected void onOK() {
    // leave empty
  }

  private void onSelectPatient() {
    PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_Owner,
        m_ResourceProxy, this);

    patientSelectionDlg.setSelectionMode(0);
    patientSelectionDlg.setVisible(true);

    // The result is read right after setVisible returns. Only a return value of 0 with a non-null
    // patient replaces the selection; any other value shows a notice and keeps the old one.
    if (patientSelectionDlg.getReturnValue() == 0) {
      CPatient cpatient = patientSelectionDlg.getSelectedPatient();
      if (cpatient != null) {
        m_SelectedCPatient = cpatient;
        String patientName = m_SelectedCPatient.getFirstName() + " "
            + m_SelectedCPatient.getLastName();
        m_selectedPatientName.setText(patientName);
      }
    } else {
      System.out.println("No patient selected for cad/cam import");
      JOptionPane.showMessageDialog(m_Owner,
          "No patient selected for CAD/CAM import", "CAD/CAM",
          JOptionPane.INFORMATION_MESSAGE);
    }

    tryEnableImportButton();
  }

  // combine all conditions relating to
  // button state: enabled/disabled
  private void tryEnableImportButton() {
    // Import needs a valid path and, for the chosen option, its patient. For example, with the
    // new-patient option chosen but Create Patient not yet pressed, m_NewCPatient is null and the
    // button stays disabled.
    if (m_pathSelectionValid
        && ((m_CurrentCPatient != null && m_importToCurrPatRb.isSelected())
            || (m_NewCPatient != null && m_importToNewPatRb.isSelected()) || (m_SelectedCPatient != null && m_importToSelectedRb
            .isSelected()))) {

      m_ButtonOK.setEnabled(true);
    } else {

      m_ButtonOK.setEnabled(false);
    }
    repaint();
  }

  /**
   * On success the new patient is stored. If createNewPatient returns null, an earlier
   * m_NewCPatient is kept. Either way the Import state is rechecked after validation passes.
   */
  private void onCreateNewPatient() {
    boolean newPatientOk = newPatientOk();
    if (newPatientOk) {
      String firstName = m_patFirstName.getText();
      String lastName = m_patLastName.getText();
      String pid = m_patientId.getText();
      CPatient newCPatient = createNewPatient(m_Owner, m_ResourceProxy, firstName,
          lastName, pid);
      if (newCPatient != null) {
        JOptionPane.showMessageDialog(m_Owner, "New patient inserted.",
            "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
        m_NewCPatient = newCPatient;
      }

      tryEnableImportButton();
    }
  }

  private boolean newPatientOk() {
    String missingField = null;
    // Fields are checked in the order id, first name, last name, and only the first empty one is
    // reported. Only an exactly empty string counts as missing, so blanks pass.
    if (m_patientId.getText().equals("")) {
      int pidUsage = RxSettings.getGN(52, 0);

      if (pidUsage == 1) {
        missingField = ResourceLabels.L_PatientID;
      } else {
        missingField = ResourceLabels.L_ExternalID;
      }
    } else if (m_patFirstName.getText().equals("")) {
      missingField = ResourceLabels.L_FirstName;
    } else if (m_patLastName.getText().equals("")) {
      missingField = ResourceLabels.L_LastName;
    }

    if (missingField != null) {
      JOptionPane.showMessageDialog(this, missingField,
          RxText.E_REQ_FIELD_MISSING, JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * Static and public, so it needs only a frame and proxy. It inserts only when no matching person
   * exists. On a refused insert it shows an error naming the patient as last then first name. If
   * the insert throws, it returns null without a message.
   */
  public static CPatient createNewPatient(Frame owner,
      IResourceProxy resourceProxy, String firstName, String lastName,
      String pid) {
    CPatient newCPatient = null;
    new Person();
    boolean extOk = false;
    int pidUsage = RxSettings.getGN(52, 0);

    Person patient = new Person();
    patient.setFirstName(firstName);
    patient.setLastName(lastName);
    // Setting 1 stores the id as OtherID, any other value as ExternalID, matching the label chosen
    // in createPatientPanel.
    if (pidUsage == 1) {
      patient.setOtherID(pid);
    } else {
      patient.setExternalID(pid);
    }

    boolean allowPatientInsert = tryIsInsertPatientAllowed(resourceProxy,
        patient);
    if (allowPatientInsert) {
      newCPatient = new CPatient(patient, null);

      try {
        newCPatient = resourceProxy.insertCPatient(newCPatient);
      } catch (RemoteException e) {
        e.printStackTrace(System.out);
        newCPatient = null;
      } catch (Exception e) {
        e.printStackTrace(System.out);
        newCPatient = null;
      }
    } else {
      // A failed duplicate lookup also returns false from tryIsInsertPatientAllowed, so this
      // message appears in that case too.
      String patientName = lastName + " " + firstName;
      if (pidUsage == 1) {
        JOptionPane.showMessageDialog(owner, "Could not create patient '"
            + patientName
            + "'. Patient with same name and patient id (" + pid
            + ") existed.", "CAD/CAM", JOptionPane.ERROR_MESSAGE);
      } else {

        JOptionPane.showMessageDialog(owner, "Could not create patient '"
            + patientName
            + "'. Patient with same name and external id (" + pid
            + ") existed.", "CAD/CAM", JOptionPane.ERROR_MESSAGE);
      }
    }
    return newCPatient;
  }

  /**
   * Returns true only when selectPerson gives null or an empty list. Any exception yields false,
   * which blocks the insert.
   */
  private static boolean tryIsInsertPatientAllowed(IResourceProxy resourceProxy, Person person) {
    boolean ableToInsertPatient = false;

    LinkedList<Person> list = null;
    try {
      list = resourceProxy.selectPerson(person);
      if (list == null || list.size() < 1) {
        ableToInsertPatient = true;
      }
    } catch (RemoteException e) {
      e.printStackTrace(System.out);
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
    return ableToInsertPatient;
  }

  public void importCadcamCase() {

    // Requires m_importCadcamCaseIdDir to be non-null; the path and scan id are both taken from
    // it.
    String fpathpar = m_importCadcamCaseIdDir.getAbsolutePath();
    String scanId = m_importCadcamCaseIdDir.getName();
    int runningMode = CadCamLauncher.RUN_MODE_NEW_FROM_FILE;

    boolean importToCurrent = m_importToCurrPatRb.isSelected();
    boolean importToNew = m_importToNewPatRb.isSelected();
    boolean importToSelected = m_importToSelectedRb.isSelected();

    CPatient cpatient = null;

    // Only one option is selected at a time, so at most one branch applies. If none is selected,
    // cpatient stays null and the error below is shown.
    if (importToCurrent) {
      cpatient = m_CurrentCPatient;
    } else if (importToNew) {
      cpatient = m_NewCPatient;
    } else if (importToSelected) {
      cpatient = m_SelectedCPatient;
    }

    // Every case path, including a zip, must pass the file check in onSelectCadCamDir before the
    // button enables, so this method relies on m_importCadcamCaseIdDir being set. A failed
    // unzip clears the valid flag, so the button stays disabled.
    if (cpatient != null && fpathpar != null && scanId != null) {

      // check whether this patient already has a case with the given scan id
      boolean scanIdFound = checkForExistingScanIds(cpatient, scanId);

      if (scanIdFound) {
        JOptionPane.showMessageDialog(m_Owner,
            "<html>The patient already has CAD/CAM case with the same ["
                + "SCAN_ID]: '" + scanId + "'. "
                + "<br />Can not import another case with the same id.</html>",
            "CAD/CAM",
            JOptionPane.ERROR_MESSAGE);

        return;
      }

      try {
        
        setCursor(Cursor
            .getPredefinedCursor(Cursor.WAIT_CURSOR));

        File zipFileToDelete;

        // The 3D module gets the target patient before the import uses it.
        Img3DModule img3dModule = ensure3DModuleInited(cpatient);

        LinkedList<CImage> importedSTLs = new LinkedList<CImage>();

        // create temp area for new zip file
        String zipFolderStr = FileTools.getTempDir() +  FileTools.getFileSeparator() + "CadCamTemp";

        File zipFolder = new File(zipFolderStr);
        if (!zipFolder.isDirectory()) {
          zipFolder.mkdirs();
        }

        // The zip to be built is named after the scan id. For example, scan id S1 gives
        // <temp>/CadCamTemp/S1.zip, which is deleted once the import returns.
        String zipFileStr = zipFolderStr + FileTools.getFileSeparator() + scanId + ".zip";

        // Null values are passed through when the case folder had too few parent levels to derive
        // them.
        String basePath = m_BaseCasePath != null ? m_BaseCasePath.getAbsolutePath() : null;
        String patientName = (m_PatientNamePath != null) ? m_PatientNamePath.getName() : null;
        // Becomes 0 if the server time cannot be read.
        long serverTimestamp = getServerTime();

        CImage caseImage = CadCamLauncher.importCadcamContents(img3dModule, m_caseCimage, cpatient,
            importedSTLs, fpathpar, null, basePath, patientName, scanId, zipFileStr, runningMode,
            null, serverTimestamp, true);

        m_ImportedCPatient = cpatient;

        // Only the current-patient import also updates the open case list, and only when the
        // service exists and a case image came back.
        if (importToCurrent && m_CadCamService != null && caseImage != null) {
          m_CadCamService.addToCaseList(caseImage, importedSTLs);
        }

        zipFileToDelete = zipFileStr != null ? new File(zipFileStr) : null;
        // A leftover temp zip is only logged; it does not fail the import.
        if (zipFileToDelete != null && zipFileToDelete.isFile() && !zipFileToDelete.delete()) {
          RxLogWriter.writeLogMsg("FAILED to delete CAD/CAM temp case zip: "
              + zipFileToDelete.getAbsolutePath());
        }

        JOptionPane.showMessageDialog(m_Owner, "CAD/CAM case folder was imported",
            "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
      } catch (Exception e) {
        e.printStackTrace(System.out);
        JOptionPane.showMessageDialog(m_Owner, "CAD/CAM case import failed",
            "CAD/CAM", JOptionPane.ERROR_MESSAGE);
      } finally {
        setCursor(Cursor.getDefaultCursor());
      }

      // The unzipped tree is removed after every import attempt, success or failure. The dialog
      // then closes in both cases.
      if (m_unzippedCaseDir && m_zipFileDirToDelete != null 
              && !FileTools.deleteAllFiles(m_zipFileDirToDelete)) {
            System.out.println("Failed to delete temp data: " + m_zipFileDirToDelete);
      }

      // dialog to be closed
      dispose();
    } else {

      JOptionPane.showMessageDialog(m_Owner,
          "Import was not done. Please check the selections.",
          "CAD/CAM",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Loads all image infos of the patient with type 9 and subtype 130 and fetches each image. The
   * scan id counts as taken if it matches the stored scan id attribute, or the stored original
   * attachment name with path and extension removed, ignoring case. For example, C:\tmp\S1.zip
   * gives S1, which matches s1.
   */
  private boolean checkForExistingScanIds(CPatient cpatient, String scanId) {
    boolean existingScanIdFound = false;
    LinkedList<ImageInfo> caseImageInfos = new LinkedList<>();
    ImageInfo imageInfo = new ImageInfo();
    imageInfo.setPatientID(cpatient.getPersonID());

    imageInfo.setImageType(9);
    imageInfo.setImageSubType(130);

    try {
      caseImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);

      for (ImageInfo imInfo : caseImageInfos) {
        CImage stlIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
        if (stlIm != null) {
          String existingCaseId = "";
          String existingZipName = "";
          ImageAttrib scanIdAttrib = stlIm.getAttrib(CImage.AT_CADCAM_SCAN_ID);
          ImageAttrib zipNameAttrib = stlIm.getAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
          if (scanIdAttrib != null) {
            existingCaseId = scanIdAttrib.getStringValue();
          }
          if (zipNameAttrib != null) {
            existingZipName = zipNameAttrib.getStringValue();
            File zipFile = new File(existingZipName);
            existingZipName = zipFile.getName();
            int dot = existingZipName.lastIndexOf('.');
            // A name with no dot becomes empty and is then ignored by the comparison below.
            existingZipName = (dot >= 0) ? existingZipName.substring(0, dot) : "";
          }
          if (existingCaseId != null && !existingCaseId.isEmpty()
              && scanId.equalsIgnoreCase(existingCaseId)) {
            existingScanIdFound = true;
            break;
          } else if (existingZipName != null && !existingZipName.isEmpty()  
              && scanId.equalsIgnoreCase(existingZipName)) {
            existingScanIdFound = true;
            break;
          }
        }
      }
    } catch (RemoteException e) {
      e.printStackTrace(System.out);

    } catch (Exception e) {

      e.printStackTrace(System.out);
    }
    return existingScanIdFound;
  }

  /**
   * Returns the server clock in milliseconds, or 0 after logging a failure.
   */
  private long getServerTime() {
    long serverTimestamp = 0;
    try {
      serverTimestamp = m_App.getBaseProxy().getServerTime().m_Millis;
    } catch (RemoteException re) {
      RxLogWriter.writeLogMsg("Failed to get server time: " + re.getMessage());
    } catch (Exception e) {
      RxLogWriter.writeLogMsg("Failed to get server time: " + e.getMessage());
    }
    return serverTimestamp;
  }

  private void tryPreSelectCurrentPat() {
    // With a current patient, the other two radio buttons are disabled, so the user can only
    // import to that patient. Without one, the current option is disabled and nothing is
    // preselected.
    if (m_CurrentCPatient != null) {
      String patientName = m_CurrentCPatient.getFirstName()
          + " " + m_CurrentCPatient.getLastName();
      m_currentPatientName.setText(patientName);
      m_SelectedPatMethod = NONE_SELECTED;
      m_importToNewPatRb.setEnabled(false);
      m_importToSelectedRb.setEnabled(false);
      onChangeRadiobutton(IMPORT_TO_CURRENT);
    } else {
      m_importToCurrPatRb.setEnabled(false);
      onChangeRadiobutton(NONE_SELECTED);
    }
  }

  @Override
  public void processPatientSelection(LinkedList<CPatient> patients) {
    // leave empty
  }

  /**
   * Builds a message pane with its buttons hidden, which can't be closed by the user. Because it
   * is modal, setVisible blocks until other code hides it, and tooltips stay off for that time.
   */
  private JDialog createWaitDialog() {
    ToolTipManager.sharedInstance().setEnabled(false);

    JOptionPane notd = new JOptionPane("Saving CAD/CAM contents...",
        JOptionPane.INFORMATION_MESSAGE);
    JDialog waitImport = notd.createDialog(m_Owner, "CAD/CAM");

    removeDialogButtons(notd);

    waitImport.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    waitImport.setModal(true);

    waitImport.setVisible(true);

    ToolTipManager.sharedInstance().setEnabled(true);

    return waitImport;
  }

  /**
   * Walks the component tree recursively and hides each JButton, leaving the buttons in place but
   * invisible.
   */
  private void removeDialogButtons(JComponent component) {
    for (Component comp : component.getComponents()) {
      if (comp instanceof JButton) {
        comp.setVisible(false);
      } else if (((JComponent) comp).getComponentCount() > 0) {
        removeDialogButtons((JComponent) comp);
      }
    }
  }

  private Img3DModule ensure3DModuleInited(CPatient cpatient) {
    Img3DModule img3dModule = null;

    // Reuses the module registered as the 3D imaging service, cast to Img3DModule.
    img3dModule = (Img3DModule) m_App
        .getServiceProvider(I3DImagingServices.class);

    if (img3dModule == null) {
      // create and initialize the module when it is not available
      try {
        // Setup runs in the order initModule, loadServices, createUI, then patient and user. If a
        // step throws, the partly set up instance is still returned.
        img3dModule = new Img3DModule();

        img3dModule.initModule(m_App);
        img3dModule.loadServices();
        img3dModule.createUI();

        img3dModule.setPatient(cpatient);
        img3dModule.setUser(m_CUser);

        System.out.println("#Img3dModule inited for CAD/CAM import");
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }

    // The patient is set on both paths, so a module that was already registered also works on the
    // import target.
    if (img3dModule != null) {
      img3dModule.setPatient(cpatient);
    }

    return img3dModule;
  }

  /**
   * Shows the dialog and, once setVisible returns, gives back the patient of the last import. The
   * result is null if no import completed.
   */
  public CPatient setVisibleAndReturnResultPatient() {
    setVisible(true);

    return m_ImportedCPatient;
  }

  /**
   * Returns 0 as this dialog's help code.
   */
  @Override
  protected int getHelpCode() {
    return 0;
  }
}
