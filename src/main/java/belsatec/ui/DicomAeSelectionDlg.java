package belsatec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.typesg.Device;

/**
 * Lists DICOM Application Entities for selection. The edit variant also adds, edits and deletes
 * them through the imaging proxy. m_CAEs and the list rows share indices.
 */
public class DicomAeSelectionDlg extends RxDialog {
  /** Imaging server proxy. */
  private IImagingProxy m_ImagingProxy;
  /** DICOM server proxy. */
  private IDicomProxy m_DicomProxy;
  /** Selected Application Entity (C_AE) or null. */
  private CDicomAe m_SelectedAe;
  /** List of C_AE's. */
  private ArrayList<CDicomAe> m_CAEs;
  /** List/table for AE's. */
  private JList m_AeList;
  /** Add button. */
  private JButton m_ButtonAdd;
  /** Edit button. */
  private JButton m_ButtonEdit;
  /** Delete button. */
  private JButton m_ButtonDelete;
  /** Local settings. */
  private CLocalSettings m_CLocalSettings;
  /** Client workstation. */
  private Device m_ClientWorkstation;

  private static final int WIDTH = 500;
  private static final int HEIGHT = 300;

  /**
   * Constructor for DICOM AE selection dialog.
   * @param owner parent frame
   * @param source component to position the dialog relative to
   * @param title dialog title
   * @param imagingProxy imaging server proxy
   * @param caeList list of AE's
   * @param currentDefault currently selected default AE
   */
  public DicomAeSelectionDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy,
                               ArrayList<CDicomAe> caeList, CDicomAe currentDefault)
  {
    super(owner, title, true);
    boolean selectionOnly = true;
    init(source, imagingProxy, null, caeList, currentDefault, selectionOnly, null, null);
  }
  
  /**
   * Constructor for DICOM AE selection & edit dialog.
   * @param owner parent frame
   * @param source component to position the dialog relative to
   * @param title dialog title
   * @param imagingProxy imaging server proxy
   * @param dicomProxy DICOM server proxy
   * @param caeList list of AE's
   * @param currentDefault currently selected default AE
   * @param localSettings local settings
   * @param clientWorkstation client workstation
   */
  public DicomAeSelectionDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy,
      IDicomProxy dicomProxy, ArrayList<CDicomAe> caeList, CDicomAe currentDefault,
      CLocalSettings localSettings, Device clientWorkstation)
{
    super(owner, title, true);
    boolean selectionOnly = false;
    init(source, imagingProxy, dicomProxy, caeList, currentDefault, selectionOnly, localSettings, clientWorkstation);
  }

  protected void init(Component source, IImagingProxy imagingProxy, IDicomProxy dicomProxy,
      ArrayList<CDicomAe> caeList, CDicomAe currentDefault, boolean selectionOnly,
      CLocalSettings localSettings, Device clientWorkstation)
{
    // A supplied list is used as is, and it is changed in place by add, edit and delete. Only when
    // none is given is the list loaded from the server.
    if(caeList != null)
      m_CAEs = caeList;

    m_ImagingProxy = imagingProxy;
    m_DicomProxy = dicomProxy;
    // If loading fails, m_CAEs stays null. The list model then shows nothing, and the selection
    // code checks for null.
    if(m_CAEs == null)
      getAeList();
    m_CLocalSettings = localSettings;
    m_ClientWorkstation = clientWorkstation;

    create_GUI(source, selectionOnly);
    // initial selection
    if(currentDefault != null && m_CAEs != null && m_CAEs.size() > 0) {
      int index = getAeIndex(currentDefault);
      if(index >= 0)
        m_AeList.setSelectedIndex(index);
    }
  }

  /**
   * Returns selected C_AE or null, if no selection.
   * @return selected C_AE
   */
  public CDicomAe getSelectedAe()
  {
    return m_SelectedAe;
  }

  @Override
  protected void onCancel() 
  {
    m_SelectedAe = null;
    dispose();
  }

  @Override
  protected void onOK() {
    // The dialog closes only when a row is selected. With no selection OK does nothing, while
    // Cancel always closes and leaves the result null.
    if((m_SelectedAe = getSelectedFromList()) != null)
      dispose();
  }

  @Override
  protected int getHelpCode() {
    return 10;
  }

  protected void onAdd()
  {
    DicomEditAeDlg editAeDlg = new DicomEditAeDlg(
        this, m_ButtonAdd, new String("New DICOM Application Entity (AE)"), 
        m_ImagingProxy, m_DicomProxy, m_CAEs, null, m_CLocalSettings, m_ClientWorkstation);
    editAeDlg.setVisible(true);
    // A return value of 0 is treated as acceptance; any other value leaves the list unchanged.
    if(editAeDlg.getReturnValue() == 0) {
      CDicomAe cae = editAeDlg.getEditedAe();
      if(cae != null) {
        // added
        m_CAEs.add(cae);
        // A new model is set rather than firing an event, so the list rereads the whole of m_CAEs.
        // The new entry is the last row, so it gets selected.
        m_AeList.setModel(new AeListModel());
        int size = m_CAEs.size();
        m_AeList.setSelectedIndex(size - 1);
      }
    }
  }

  protected void onEdit()
  {
    CDicomAe cae = getSelectedFromList();
    if(cae != null) {
      DicomEditAeDlg editAeDlg = new DicomEditAeDlg(this, m_ButtonAdd,
          new String("Edit DICOM Application Entity (AE)"), m_ImagingProxy, 
          m_DicomProxy, m_CAEs, cae, m_CLocalSettings, m_ClientWorkstation);
      editAeDlg.setVisible(true);
      if(editAeDlg.getReturnValue() == 0) {
        CDicomAe editedCAe = editAeDlg.getEditedAe();
        if(editedCAe != null) {
          // updated
          int index = m_AeList.getSelectedIndex();
          // The selection index doubles as the m_CAEs index, because the model maps row n to
          // element n.
          m_CAEs.set(index, editedCAe);
          m_AeList.setModel(new AeListModel());
          m_AeList.setSelectedIndex(index);
        }
      }
    }
  }

  /**
   * On Delete button pressed.
   */
  protected void onDelete()
  {
    CDicomAe cae = getSelectedFromList();
    if(cae == null)
      return;
    
    // do not delete default AE's
    int aeID = cae.getAeID();
    // These settings hold the AE IDs in use as defaults; -1 is used when a setting is absent, so
    // it matches only an AE whose ID is -1.
    int storageAeID = RxSettings.getGN(170, -1);
    int worklistAeID = RxSettings.getGN(172, -1);
    int qrAeID = RxSettings.getGN(173, -1);
    int printerAeID = RxSettings.getGN(171, -1);
    if(aeID == storageAeID || aeID == worklistAeID ||
       aeID == qrAeID || aeID == printerAeID) {
      JOptionPane.showMessageDialog( this, "Default Application Entity (AE) can't be deleted",
          getTitle(), JOptionPane.WARNING_MESSAGE );
      return;
    }
    
    String title = cae.getAe().getAeTitle();
    int opt = JOptionPane.showConfirmDialog(this, "Delete Application Entity (AE)?", title,
         JOptionPane.YES_NO_OPTION);
    if(opt == JOptionPane.YES_OPTION) {
      // Deletion is sent as an update from the current AE to a copy marked deleted. The local list
      // changes only after the server call succeeds.
      CDicomAe delAe = CDicomAe.cloneAe(cae);
      delAe.markDeleted();
      try {
        m_ImagingProxy.updateDicomAe(cae, delAe);
        // Removal uses the same object that came from the list, so the exact entry is removed.
        m_CAEs.remove(cae);
        m_AeList.setModel(new AeListModel());
      }
      catch (Throwable e) {
        JOptionPane.showMessageDialog( this, "Failed to delete DICOM Application Entity (AE)\n" + e,
            title, JOptionPane.WARNING_MESSAGE );
      }
    }
  }

  /**
   * Returns selected C_AE or null, if no selection.
   * @return selected C_AE
   */
  private CDicomAe getSelectedFromList()
  {
    CDicomAe cae = null;
    int index = m_AeList.getSelectedIndex();
    if(index >= 0)
      cae = m_CAEs.get(index);
    return cae;
  }

  private void create_GUI(Component source, boolean selectionOnly)
  {
    // AE list
    m_AeList = new JList(new AeListModel());
    JScrollPane sp = new JScrollPane();
    sp.getViewport().add(m_AeList);
    sp.setAlignmentY(0.0f);
    sp.setAlignmentX(0.0f);
    LayoutTools.setComponentSize(sp, WIDTH, HEIGHT);

    Container contentPane = getContentPane();
    contentPane.add( sp );

    // Add, Edit and Delete require the imaging proxy and the edit variant. Otherwise only OK and
    // Cancel are shown.
    if (m_ImagingProxy != null && !selectionOnly) {
      createOkCancelButtons();
      
      AbstractAction action;
      
      action = new AbstractAction(RxText.L_ADD) {
        public void actionPerformed( ActionEvent e ) {
          onAdd();
        }
      };
      m_ButtonAdd = new JButton(action);
      
      action = new AbstractAction(RxText.L_EDIT) {
        public void actionPerformed( ActionEvent e ) {
          onEdit();
        }
      };
      m_ButtonEdit = new JButton(action);
      
      action = new AbstractAction(RxText.L_DELETE) {
        public void actionPerformed( ActionEvent e ) {
          onDelete();
        }
      };
      m_ButtonDelete = new JButton(action);
      
      // The null entries are passed to the button panel between the edit buttons and OK/Cancel.
      JComponent[] buttons = new JComponent[] {
          m_ButtonAdd, m_ButtonEdit, m_ButtonDelete, null, null, null, m_ButtonOK, m_ButtonCancel
      };
      JPanel panel = PanelFactory.createButtonPanel(buttons);
      contentPane.add(panel);
    }
    else
      addOkCancelPanel(); // Ok & Cancel buttons

    pack();
    setLocationRelativeTo(source);
  }

  private void getAeList()
  {
    try {
      m_CAEs = m_ImagingProxy.selectDicomAes();
    } catch (Throwable e) {
      String msg = "Failed to get AE's from database\n";
      RxLogWriter.writeLogMsg(msg, true);
      RxLogWriter.writeLogMsg(e.toString(), false);
      msg += e.getMessage();
      JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB,
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Returns the index of a given AE or -1 in not found.
   * @param cae CDicomAe
   * @return AE index or -1
   */
  private int getAeIndex(CDicomAe cae)
  {
    int id = cae.getAeID();
    // AEs are matched by ID rather than by identity, so a default from another source still
    // selects its row.
    for(int n = 0; n < m_CAEs.size(); n++) {
      CDicomAe c = m_CAEs.get(n);
      if(c.getAeID() == id)
        return n;
    }
    return -1;
  }

  /**
   * AE list model for AE list.
   */
  private class AeListModel extends AbstractListModel {

    @Override
    public Object getElementAt(int index) {
      if(m_CAEs == null)
        return null;
      CDicomAe cae = m_CAEs.get(index);
      DicomAe ae = cae.getAe();
      // Each row shows title, host and port.
      return ae.getAeTitle() + ",  " + ae.getHostName() + ",  " + ae.getPortNumber();
    }

    @Override
    public int getSize() {
      if(m_CAEs == null)
        return 0;
      return m_CAEs.size();
    }

    public void elementAdded(int nIndex) {
      fireIntervalAdded(this, nIndex, nIndex);
    }

    public void elementChanged(int nIndex) {
      fireContentsChanged(this, nIndex, nIndex);
    }
  }
}
