/*
 * Lets the user create or edit a DICOM application entity (title, host name, port and allowed
 * transfer syntaxes) and run a C-ECHO check against it. init stores the proxies and the entity
 * passed in, where null means a new one. create_GUI builds the form with default checkbox states,
 * and initAe then overwrites those states from an existing entity. On OK the checkbox rule is
 * checked first, then getAe validates the fields and updateAe or insertAe stores the result
 * through the imaging proxy, keeping the returned entity in m_CAe for getEditedAe. Both
 * verification buttons use the current, unsaved field values and share m_VerificationReporter.
 */
package belsatec.ui;

import com.pixelmed.network.DicomNetworkException;
import com.pixelmed.network.PMVerificationSOPClassSCU;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.typesg.Device;

public class DicomEditAeDlg extends RxDialog
{
  private IImagingProxy m_ImagingProxy;
  private IDicomProxy m_DicomProxy;
  private CLocalSettings m_CLocalSettings;
  private Device m_ClientWorkstation;
  private Component m_Source;
  private ArrayList<CDicomAe> m_CAeList;
  /**
   * The entity being edited, or null while creating a new one; it is replaced by the entity the
   * imaging proxy returns after a successful insert or update.
   */
  private CDicomAe m_CAe;
  private RxTextField m_AeTitleField          = new RxTextField(16);
  private RxTextField m_HostNameField         = new RxTextField(16);
  private RxTextField m_PortNumberField       = new RxTextField(8, 4);
  private JCheckBox m_TSNoRestriction_CB      = new JCheckBox(ResBase.T_TS_NO_RESTRICTION);
  private JCheckBox m_TSImplicitLE_CB         = new JCheckBox(ResBase.T_TS_IMPLICIT_VR_LITTLE_ENDIAN);
  private JCheckBox m_TSExplicitLE_CB         = new JCheckBox(ResBase.T_TS_EXPLICIT_VR_LITTLE_ENDIAN);
  private JCheckBox m_TSExplicitBE_CB         = new JCheckBox(ResBase.T_TS_EXPLICIT_VR_BIG_ENDIAN);
  /**
   * Includes the no-restriction box, so onOK accepts a form where only that box is ticked; initAe
   * also resets every box through this array.
   */
  private JCheckBox []m_TSCheckBoxes          =
  {
    m_TSNoRestriction_CB,
    m_TSImplicitLE_CB,
    m_TSExplicitLE_CB,
    m_TSExplicitBE_CB,
  };
  private JButton m_VerificationClientBtn       = new JButton(ResBase.L_VERIFICATION_THROUGH_CLIENT);
  private JButton m_VerificationServerBtn       = new JButton(ResBase.L_VERIFICATION_THROUGH_SERVER);
  /**
   * Created in init and passed to both verification paths, which report their result through it.
   */
  private DicomVerificationReporter m_VerificationReporter;

  private static final int WIDTH                = 400;
  private static final int HEIGHT               = 400;


  /**
   * Pass a null cae to create a new entity; a non-null cae fills the form and locks the title
   * field.
   */
  public DicomEditAeDlg(JDialog owner, Component source, String title, IImagingProxy imagingProxy,
      IDicomProxy dicomProxy, ArrayList<CDicomAe> caeList, CDicomAe cae, CLocalSettings localSettings,
      Device clientWorkstation)
  {
    super(owner, title, true, true);
    init(source, imagingProxy, dicomProxy, caeList, cae, localSettings, clientWorkstation);
  }

  public DicomEditAeDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy,
      IDicomProxy dicomProxy, ArrayList<CDicomAe> caeList, CDicomAe cae, CLocalSettings localSettings,
      Device clientWorkstation)
  {
    super(owner, title, true, true);
    init(source, imagingProxy, dicomProxy, caeList, cae, localSettings, clientWorkstation);
  }

  /**
   * Function for getting the ae which was possibly edited.
   *
   * @return  The ae that was edited.
   */
  public CDicomAe getEditedAe()
  {
    return m_CAe;
  }

  // --- Private methods ---
  private void init(Component source, IImagingProxy imagingProxy, IDicomProxy dicomProxy,
      ArrayList<CDicomAe> caeList, CDicomAe cae, CLocalSettings localSettings,
      Device clientWorkstation)
  {
    m_CAeList = caeList;
    m_CAe = cae;
    m_ImagingProxy = imagingProxy;
    m_DicomProxy = dicomProxy;
    m_CLocalSettings = localSettings;
    m_ClientWorkstation = clientWorkstation;

    try {
      // DicomVerificationReporter extends UnicastRemoteObject, whose constructor can throw
      // RemoteException; the empty catch lets the dialog still open in that case.
      m_VerificationReporter = new DicomVerificationReporter(this);
    } catch(Exception e){
    }
    // Order matters: create_GUI sets the new-entity defaults for the checkboxes, and initAe then
    // replaces them when an existing entity was given.
    create_GUI(source);
    initAe();
  }

  @Override
  protected void onCancel() {
    dispose();
  }

  @Override
  protected int getHelpCode() {
    return 11;
  }

  @Override
  protected void onOK() {
    if(m_TSCheckBoxes != null) {
      // The loop clears the flag if any box is ticked, e.g. only the no-restriction box ticked
      // still lets the save go ahead.
      boolean noTransferSyntaxSelected = true;
      for(int i = 0; i < m_TSCheckBoxes.length; i++) {
        if(m_TSCheckBoxes[i].isSelected()) {
          noTransferSyntaxSelected = false;
        }
      }

      if(noTransferSyntaxSelected) {
        JOptionPane.showMessageDialog(this, ResBase.T_TS_ATLEAST_ONE_MUST_BE_CHECKED,
            getTitle(), JOptionPane.WARNING_MESSAGE);
        return;
      }
    }

    // A non-null m_CAe selects the update path; otherwise a new entity is inserted.
    if(m_CAe != null) {
      if(!updateAe()) {
        return;
      }
    }
    else {
      if(!insertAe()) {
        return;
      }
    }
    // Reached only after a successful save; on failure getAe or the insert/update method has
    // already shown a message, and the dialog stays open for correction.
    dispose();
  }

  private void create_GUI(Component source)
  {
    m_HostNameField.setMaxLength(64);
    String[] labels = { AdmText.L_AE_TITLE, AdmText.L_HOST_NAME, AdmText.L_PORT_NUM };
    RxTextField[] fields = { m_AeTitleField, m_HostNameField, m_PortNumberField };
    JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
    getContentPane().add(panel);
    getContentPane().add(PanelFactory.createFillerY());
    getContentPane().add(PanelFactory.createFillerY());

    // Ticking no-restriction disables the three specific boxes without changing their ticks, so
    // their earlier choice comes back when it is unticked; those ticks are still written by
    // updateTransferSyntaxes.
    m_TSNoRestriction_CB.setAction(new AbstractAction(ResBase.T_TS_NO_RESTRICTION)
    {
      public void actionPerformed(ActionEvent ae)
      {
        if(m_TSNoRestriction_CB.isSelected()) {
          m_TSImplicitLE_CB.setEnabled(false);
          m_TSExplicitLE_CB.setEnabled(false);
          m_TSExplicitBE_CB.setEnabled(false);
        }
        else {
          m_TSImplicitLE_CB.setEnabled(true);
          m_TSExplicitLE_CB.setEnabled(true);
          m_TSExplicitBE_CB.setEnabled(true);
        }
      }
    });

    // Default for a new entity: unrestricted, with all three specific syntaxes ticked but
    // disabled.
    m_TSNoRestriction_CB.setSelected(true);
    m_TSNoRestriction_CB.setEnabled(true);
    m_TSImplicitLE_CB.setSelected(true);
    m_TSExplicitLE_CB.setSelected(true);
    m_TSExplicitBE_CB.setSelected(true);
    m_TSImplicitLE_CB.setEnabled(false);
    m_TSExplicitLE_CB.setEnabled(false);
    m_TSExplicitBE_CB.setEnabled(false);
    JPanel transferSyntaxPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    transferSyntaxPanel.add(PanelFactory.createFillerY());
    transferSyntaxPanel.add(m_TSNoRestriction_CB);
    transferSyntaxPanel.add(PanelFactory.createFillerY());
    transferSyntaxPanel.add(m_TSImplicitLE_CB);
    transferSyntaxPanel.add(m_TSExplicitLE_CB);
    transferSyntaxPanel.add(m_TSExplicitBE_CB);
    transferSyntaxPanel.add(Box.createHorizontalGlue());
    transferSyntaxPanel.setBorder(BorderFactory.createTitledBorder(
        ResBase.T_TS_SUPPORTED_TRANSFER_SYNTAXES));
    getContentPane().add(transferSyntaxPanel);

    JPanel verificationBtnPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_VerificationClientBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
    m_VerificationServerBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
    verificationBtnPanel.add(PanelFactory.createFillerY());
    verificationBtnPanel.add(PanelFactory.createFillerY());
    verificationBtnPanel.add(m_VerificationClientBtn);
    verificationBtnPanel.add(PanelFactory.createFillerY());
    verificationBtnPanel.add(m_VerificationServerBtn);
    verificationBtnPanel.add(PanelFactory.createFillerY());

    JPanel verificationPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    verificationPanel.add(Box.createHorizontalGlue());
    verificationPanel.add(verificationBtnPanel);
    verificationPanel.add(Box.createHorizontalGlue());
    verificationPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_DICOM_VERIFICATION +
        " (C-ECHO)"));
    m_VerificationClientBtn.addActionListener(new AbstractAction()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // Empty or non-numeric port text stops here before any connection is tried.
        int port = -1;
        try {
          port = Integer.parseInt(m_PortNumberField.getText());
        } catch(Exception e) {
          JOptionPane.showMessageDialog(DicomEditAeDlg.this, ResBase.L_VERIFICATION_FAILED +
              "\n" + ResBase.L_INVALID_PORT_NUMBER + " " + String.valueOf(port),
              ResBase.L_DICOM_VERIFICATION, JOptionPane.ERROR_MESSAGE);
          return;
        }

        // Uses the current checkbox state rather than the saved entity, so unsaved changes are
        // what get verified.
        String[] allowedTSforAE = getCurrentTSSettings();
        // The calling title is the default client title stored in local settings for this
        // workstation's device ID.
        String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(
            m_ClientWorkstation.getDeviceID());
        int debugLevel = 0;
        try {
          // Verification runs from this workstation; the outcome goes to m_VerificationReporter. A
          // DicomNetworkException shows its own message, and any other exception shows the generic
          // could-not-connect text.
          new PMVerificationSOPClassSCU(m_HostNameField.getText().trim(), port,
              allowedTSforAE, m_AeTitleField.getText(), clientAeTitle, debugLevel,
              m_VerificationReporter);
        } catch(DicomNetworkException dne) {
          JOptionPane.showMessageDialog(DicomEditAeDlg.this, ResBase.L_VERIFICATION_FAILED +
              "\n" + dne.getMessage(), ResBase.L_DICOM_VERIFICATION,
              JOptionPane.WARNING_MESSAGE);
        } catch(Exception e) {
          JOptionPane.showMessageDialog(DicomEditAeDlg.this, ResBase.L_VERIFICATION_FAILED +
              "\n" + ResBase.L_COULD_NOT_CONNECT, ResBase.L_DICOM_VERIFICATION,
              JOptionPane.WARNING_MESSAGE);
        }
      }
    });

    m_VerificationServerBtn.addActionListener(new AbstractAction()
    {
      public void actionPerformed(ActionEvent ae)
      {
        int port = -1;
        try {
          port = Integer.parseInt(m_PortNumberField.getText());
        } catch(Exception e) {
          JOptionPane.showMessageDialog(DicomEditAeDlg.this, ResBase.L_VERIFICATION_FAILED +
              "\n" + ResBase.L_INVALID_PORT_NUMBER + " " + String.valueOf(port),
              ResBase.L_DICOM_VERIFICATION, JOptionPane.ERROR_MESSAGE);
          return;
        }

        // The server-side calling title comes from a global setting and falls back to the fixed
        // title when it is unset.
        String scuAe = RxSettings.getGS(174, null);
        if(scuAe == null) {
          scuAe = "ROMEXIS_SCU";
        }
        String[] allowedTSforAE = getCurrentTSSettings();
        int debugLevel = 0;
        try {
          // Same check as the client button, but run by the DICOM proxy, with the reporter passed
          // along for the result.
          m_DicomProxy.doVerification(m_HostNameField.getText().trim(), port,
              allowedTSforAE, m_AeTitleField.getText(), scuAe, debugLevel, m_VerificationReporter);
        } catch(DicomNetworkException dne) {
          JOptionPane.showMessageDialog(DicomEditAeDlg.this, ResBase.L_VERIFICATION_FAILED +
              "\n" + dne.getMessage(), ResBase.L_DICOM_VERIFICATION,
              JOptionPane.WARNING_MESSAGE);
        } catch(Exception e) {
          JOptionPane.showMessageDialog(DicomEditAeDlg.this, ResBase.L_VERIFICATION_FAILED +
              "\n" + ResBase.L_COULD_NOT_CONNECT, ResBase.L_DICOM_VERIFICATION,
              JOptionPane.WARNING_MESSAGE);
        }
      }
    });
    getContentPane().add(verificationPanel);

    getContentPane().add(PanelFactory.createFillerY());
    addOkCancelPanel();
    pack();
    // pack must come first so the final size is known when the dialog is centered on the source
    // component.
    setLocationRelativeTo(source);
  }

  private void initAe()
  {
    // Only existing entities are loaded; a new entity keeps the defaults from create_GUI.
    if(m_CAe != null) {
      DicomAe ae = m_CAe.getAe();
      m_AeTitleField.setText(ae.getAeTitle());
      m_HostNameField.setText(ae.getHostName());
      m_PortNumberField.setText(Integer.toString(ae.getPortNumber()));
      // Stored as comma-separated codes: -1 marks a restricted list, and 0, 1 and 2 stand for
      // implicit LE, explicit LE and explicit BE. A null attribute falls to the else branch, which
      // restores the unrestricted defaults.
      String transferSyntaxes = m_CAe.getStringAttrib(CDicomAe.ATG_TRANSFER_SYNTAXES);
      if(transferSyntaxes != null) {
        // Every box is first unticked and disabled, with no-restriction ticked, so that codes are
        // only added. For example, "-1,0,2," unticks no-restriction, enables all boxes and ticks
        // implicit LE and explicit BE, while "0,1,2," leaves the form unrestricted with the three
        // specific boxes ticked but disabled.
        for(int i = 0; i < m_TSCheckBoxes.length; i++) {
          m_TSCheckBoxes[i].setSelected(false);
          m_TSCheckBoxes[i].setEnabled(false);
        }
        m_TSNoRestriction_CB.setEnabled(true);
        m_TSNoRestriction_CB.setSelected(true);
        // split drops the trailing empty field after the last comma; other tokens that do not
        // parse are skipped by the empty catch, and numbers above 2 match no box.
        String[] splitArray = transferSyntaxes.split(",");
        for(int i = 0; i < splitArray.length; i++) {
          try {
            int value = Integer.parseInt(splitArray[i].trim());
            if(value < 0) {
              m_TSNoRestriction_CB.setSelected(false);
              for(int j = 0; j < m_TSCheckBoxes.length; j++) {
                m_TSCheckBoxes[j].setEnabled(true);
              }
            }
            else if(value == 0) {
              m_TSImplicitLE_CB.setSelected(true);
            }
            else if(value == 1) {
              m_TSExplicitLE_CB.setSelected(true);
            }
            else if(value == 2) {
              m_TSExplicitBE_CB.setSelected(true);
            }
          } catch(Exception e) {
          }
        }
      }
      else {
        m_TSNoRestriction_CB.setSelected(true);
        m_TSImplicitLE_CB.setSelected(true);
        m_TSExplicitLE_CB.setSelected(true);
        m_TSExplicitBE_CB.setSelected(true);
        m_TSImplicitLE_CB.setEnabled(false);
        m_TSExplicitLE_CB.setEnabled(false);
        m_TSExplicitBE_CB.setEnabled(false);
      }
      // The title cannot be changed on an existing entity, so an update keeps the same title;
      // focus moves to the host name instead.
      m_AeTitleField.setEditable(false);
      m_AeTitleField.setFocusable(false);
      m_HostNameField.requestFocus();
    }
  }

  /**
   * Maps the checkboxes to DicomTools.TRANSFER_SYNTAXES indexes 0 to 2, in the same order as the
   * stored codes. No-restriction gives all three; a restricted form with nothing ticked gives an
   * empty array.
   */
  private String[] getCurrentTSSettings()
  {
    ArrayList<String> tslist = new ArrayList<String>();
    if(m_TSNoRestriction_CB.isSelected()) {
      tslist.add(DicomTools.TRANSFER_SYNTAXES[0]);
      tslist.add(DicomTools.TRANSFER_SYNTAXES[1]);
      tslist.add(DicomTools.TRANSFER_SYNTAXES[2]);
    }
    else {
      if(m_TSImplicitLE_CB.isSelected()) {
        tslist.add(DicomTools.TRANSFER_SYNTAXES[0]);
      }
      if(m_TSExplicitLE_CB.isSelected()) {
        tslist.add(DicomTools.TRANSFER_SYNTAXES[1]);
      }
      if(m_TSExplicitBE_CB.isSelected()) {
        tslist.add(DicomTools.TRANSFER_SYNTAXES[2]);
      }
    }
    String[] tsArray = tslist.toArray(new String[tslist.size()]);
    tslist.clear();

    return tsArray;
  }

  /**
   * Function for inserting information about the new scp.
   *
   * @return  true on successful insert, false otherwise.
   */
  private boolean insertAe()
  {
    // create object to be inserted
    DicomAe ae = getAe();
    if(ae == null) {
      return false;
    }
    CDicomAe cae = null;

    // insert the ae
    try {
      // updateTransferSyntaxes runs before the proxy call so the stored entity carries the syntax
      // attribute; the proxy's returned object replaces m_CAe only on success.
      cae = new CDicomAe(ae , null);
      updateTransferSyntaxes(cae);
      cae = m_ImagingProxy.insertDicomAe(cae);
      m_CAe = cae;
      return true;
    }
    catch(Throwable e) {
      // Any Throwable, including errors, is shown together with its text, and the title field gets
      // focus.
      JOptionPane.showMessageDialog(this, ResBase.T_AE_FAILED_TO_INSERT + e,
          getTitle(), JOptionPane.ERROR_MESSAGE);
      m_AeTitleField.requestFocus();
    }
    return false;
  }

  /**
   * Function for updating information about the scp.
   *
   * @return  true on successfull update, false otherwise.
   */
  private boolean updateAe()
  {
    // create object to be updated
    DicomAe ae = getAe();
    if(ae == null) {
      return false;
    }

    // update the ae
    try {
      // m_CAe is passed as the previous state next to the edited entity, and it is reassigned only
      // after updateDicomAe returns, so a failed update leaves it unchanged.
      CDicomAe cae = CDicomAe.cloneAe(m_CAe);
      cae.setAe(ae);
      updateTransferSyntaxes(cae);
      cae = m_ImagingProxy.updateDicomAe(m_CAe, cae);
      m_CAe = cae;
      return true;
    }
    catch(Throwable e) {
      JOptionPane.showMessageDialog(this, ResBase.T_AE_FAILED_TO_UPDATE + e,
          getTitle(), JOptionPane.ERROR_MESSAGE);
      m_HostNameField.requestFocus();
    }
    return false;
  }

  private void updateTransferSyntaxes(CDicomAe cae)
  {
    // Builds the format initAe reads: a "-1," prefix when restricted, then the code of each ticked
    // box followed by a comma. For example, restricted with implicit LE and explicit BE ticked
    // gives "-1,0,2,"; unrestricted with all three ticked gives "0,1,2,".
    String value = "";
    if(!m_TSNoRestriction_CB.isSelected()) {
      value += "-1,";
    }
    if(m_TSImplicitLE_CB.isSelected()) {
      value += String.valueOf(0) + ",";
    }
    if(m_TSExplicitLE_CB.isSelected()) {
      value += String.valueOf(1) + ",";
    }
    if(m_TSExplicitBE_CB.isSelected()) {
      value += String.valueOf(2) + ",";
    }
    cae.replaceAttribute(CDicomAe.ATG_TRANSFER_SYNTAXES, value);
  }

  /**
   *  Function for creating the ae for insertion or updating.
   *
   *  @return  The ae to be inserted or updated. null if a required field is empty or invalid.
   */
  private DicomAe getAe()
  {
    // check title
    String title = m_AeTitleField.getText();
    // Fields are checked in order: title, host, then port. The first failure shows a warning,
    // focuses that field and returns null, which makes insertAe or updateAe return false.
    if(title == null || title.length() == 0) {
      JOptionPane.showMessageDialog(this, AdmText.L_AE_TITLE + " " + ResBase.T_IS_REQUIRED,
          getTitle(), JOptionPane.WARNING_MESSAGE);
      m_AeTitleField.requestFocus();
      return null;
    }
    // check host name
    String hostName = m_HostNameField.getText();
    if(hostName == null || hostName.length() == 0) {
      JOptionPane.showMessageDialog(this, AdmText.L_HOST_NAME + " " + ResBase.T_IS_REQUIRED,
          getTitle(), JOptionPane.WARNING_MESSAGE);
      m_HostNameField.requestFocus();
      return null;
    }
    // check port number
    String port = m_PortNumberField.getText();
    if(port == null || port.length() == 0) {
      JOptionPane.showMessageDialog(this, AdmText.L_PORT_NUM + " " + ResBase.T_IS_REQUIRED,
          getTitle(), JOptionPane.WARNING_MESSAGE);
      m_PortNumberField.requestFocus();
      return null;
    }
    int portNumber;
    try {
      // Any text parseInt accepts is kept as the port; for example, "104" gives 104 and "10x"
      // shows the invalid-port warning.
      portNumber = Integer.parseInt(port);
    } catch(NumberFormatException e) {
      JOptionPane.showMessageDialog(this, ResBase.L_INVALID_PORT_NUMBER + " " + port,
          getTitle(), JOptionPane.WARNING_MESSAGE);
      m_PortNumberField.requestFocus();
      return null;
    }
    // create ae
    DicomAe ae = new DicomAe();
    ae.setAeTitle(title);
    ae.setHostName(hostName);
    ae.setPortNumber(portNumber);
    return ae;
  }
}
