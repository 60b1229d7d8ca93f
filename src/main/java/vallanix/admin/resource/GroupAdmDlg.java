/*
 * Modal Swing dialog that creates a user group or edits an existing one, covering its permissions,
 * the toolbar buttons it hides and the Active Directory group names mapped to it. The constructor
 * builds every component through create_GUI, and for an existing group it then fills them through
 * setGroupFields and loads the AD names from the resource proxy. In clinic-care mode, permissions
 * are checkboxes backed by parallel name and code arrays; otherwise a ListBuilder moves names from
 * the static permission map between an available list and a current list. Toolbar permissions pack
 * a toolbar part above the low 16 bits and one bit per hidden button below them: setGroupFields
 * decodes them and getPermissions rebuilds them. onOK validates the input, then either inserts a
 * new group or saves the AD attributes and updates the existing group, and it closes the dialog
 * only on success.
 */
package vallanix.admin.resource;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.ResPermission;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.ToolBarInfo;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ListBuilder;

import ralradex.res.RxText;
import ralradex.tools.StrTools;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupPermission;

/**
 * The dialog for group administration
 */
public final class GroupAdmDlg extends RxDialog implements IAddADGroup {

  /**
   * Null while a new group is being added, until onOK stores the inserted group here; when
   * editing, it is the stored group that the UI state is compared against and then merged with
   * after a save.
   */
  private CGroup m_CGroup;
  /**
   * Every remote read and write in this dialog goes through this proxy.
   */
  private final IResourceProxy m_ResourceProxy;

  /**
   * Fixed at construction; it chooses between the checkbox layout and the list builder, and which
   * source setGroupFields and getPermissions read.
   */
  private boolean m_inClinicCareMode = false;
  private String[] m_LabelStrings;
  /**
   * Created only in clinic-care mode; box n corresponds to entry n of the matching
   * CC_PERMISSION_CODES array.
   */
  private JCheckBox[] m_PermBoxes_1;
  private JCheckBox[] m_PermBoxes_2;
  /**
   * Exists only outside clinic-care mode; its right-hand list m_DataR holds the granted permission
   * names together with the section headers.
   */
  private ListBuilder m_PermBuilder;
  /**
   * One slot per toolbar name, in the order of RomexisToolBar.m_ToolBarNames; a slot stays null
   * when that toolbar has no sub-toolbar list.
   */
  private ListBuilder[] m_ToolbarBuilders;
  /**
   * The last AD browse dialog opened; ADNameSelected does nothing while this is null.
   */
  private ADGroupDlg m_ADGroupDlg = null;
  /**
   * AD names in the order they appear in the text field; checkADGroupList resyncs it from the
   * field before a new name is appended.
   */
  private LinkedList<String> m_strADNames = null;
  /**
   * Holds the AD names. On load, the stored chunks are joined with no separator; names picked from
   * the browser are joined with commas.
   */
  RxTextField m_adGroupText;
  /**
   * Stored AD attributes of the group, in list order; updateGroupAttribute pairs each chunk it
   * writes with the entry at the same index. Null for a new group or when nothing is stored.
   */
  LinkedList<GroupAttrib> m_GroupAttribs = null;
  /**
   * True only when editing an existing group. create_GUI reads it before the constructor assigns
   * it, so the constructor applies the enabled state of the AD controls again.
   */
  boolean m_bUpdateADGroup = false;
  JButton m_browseButton = null;
  
  /**
   * permission map
   */
  private static LinkedHashMap<String, Integer> m_PermissionMap = new LinkedHashMap<>();
  /**
   * Maps a permission display name to its help text for the permission ListBuilder; section
   * headers have no entry.
   */
  private static HashMap<String, String> m_Help = new HashMap<>();
  
  static {
    // The LinkedHashMap keeps insertion order, which is the display order in the list builder.
    // Each bold HTML header starts a section and maps to -1, so the code can tell headers apart
    // from real permission codes.
    m_PermissionMap.put("<html><b>" + ResPermission.TITLE_ADMINISTRATIVE_GROUP, -1);
    m_PermissionMap.put(ResPermission.PERM_ALL, 1);
    m_PermissionMap.put(ResPermission.MANAGE_GLOBAL_SETTINGS, 20);
    m_PermissionMap.put(ResPermission.MANAGE_USERS, 21);
    m_PermissionMap.put(ResPermission.MANAGE_MATERIALS, 30);
    m_PermissionMap.put(ResPermission.MANAGE_TOOLBARS, 22);
    
    m_PermissionMap.put("<html><b>" + ResPermission.TITLE_REPORTING_GROUP, -1);
    m_PermissionMap.put(ResPermission.VIEW_REPORTS, 45);
    m_PermissionMap.put(ResPermission.CONFIGURE_REPORTS, 46);

    m_PermissionMap.put("<html><b>" + ResPermission.TITLE_PATIENT_MANAGEMENT_GROUP, -1);
    m_PermissionMap.put(ResPermission.ADD_PATIENTS, 57);
    m_PermissionMap.put(ResPermission.ASSIGN_PATIENTS, 50);
    m_PermissionMap.put(ResPermission.MANAGE_TEMPLATE_PATIENTS, 51);
    m_PermissionMap.put(ResPermission.VIEW_PATIENTS, 52);
    m_PermissionMap.put(ResPermission.UPDATE_PATIENTS, 53);
    m_PermissionMap.put(ResPermission.INACTIVATE_PATIENTS, 58);
    m_PermissionMap.put(ResPermission.VIEW_ALL_PATIENTS, 54);
    m_PermissionMap.put(ResPermission.UPDATE_ALL_PATIENTS, 55);
    m_PermissionMap.put(ResPermission.PRINT_DEMOGRAPHCIS, 56);
    
    m_PermissionMap.put("<html><b>" + ResPermission.TITLE_PATIENT_QUERIES_GROUP, -1);
    m_PermissionMap.put(ResPermission.VIEW_WORKLIST, 150);
    m_PermissionMap.put(ResPermission.VIEW_QR, 152);
    m_PermissionMap.put(ResPermission.VIEW_FIND_BY_IMAGE, 151);
    
    m_PermissionMap.put("<html><b>" + ResPermission.TITLE_CLINIC_MANAGEMENT_GROUP, -1);
    m_PermissionMap.put(ResPermission.VIEW_CLINIC_STATUS, 40);
    m_PermissionMap.put(ResPermission.CONFIGURE_CLINIC, 41);
    
    // These device entries have no header of their own, so they are listed under the clinic
    // management section.
    m_PermissionMap.put(ResPermission.VIEW_OWN_DEVICE, 140);
    m_PermissionMap.put(ResPermission.VIEW_ALL_DEVICES, 141);
    m_PermissionMap.put(ResPermission.VIEW_DIAGNOSTIC_LOG, 142);
    m_PermissionMap.put(ResPermission.VIEW_DEVICE_SUMMARY, 143);
    m_PermissionMap.put(ResPermission.EDIT_SERVICE_HISTORY, 144);
    
    m_PermissionMap.put("<html><b>" + ResPermission.TITLE_CLINICAL_INFORMATION_GROUP, -1);
    m_PermissionMap.put(ResPermission.MANAGE_CLINICAL_CONTENT, 60);
    m_PermissionMap.put(ResPermission.VIEW_CLINICAL_INFO, 61);
    m_PermissionMap.put(ResPermission.UPDATE_CLINICAL_INFO, 62);
    m_PermissionMap.put(ResPermission.PRINT_CLINICAL_INFO, 63);
    m_PermissionMap.put(ResPermission.APPROVE_CLINICAL_INFO, 100);
    m_PermissionMap.put(ResPermission.BYPASS_MDH_REVIEW, 170);
    m_PermissionMap.put(ResPermission.RECORD_WITHOUT_TXPLAN, 171);
    m_PermissionMap.put(ResPermission.PERM_BYPASS_IMG_INTERPR_LOCKDOWN, 172);
    
    m_PermissionMap.put("<html><b>" + ResPermission.TITLE_IMAGING_GROUP, -1);
    m_PermissionMap.put(ResPermission.MANAGE_TEMPLATES, 70);
    m_PermissionMap.put(ResPermission.CAPTURE_XRAY, 71);
    m_PermissionMap.put(ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL, 74);
    m_PermissionMap.put(ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL, 79);
    m_PermissionMap.put(ResPermission.CAPTURE_TWAIN, 80);
    m_PermissionMap.put(ResPermission.IMPORT_IMAGE, 72);
    m_PermissionMap.put(ResPermission.EXPORT_IMAGE, 73);
    m_PermissionMap.put(ResPermission.INACTIVATE_IMAGE, 77);
    m_PermissionMap.put(ResPermission.DELETE_IMAGE, 75);
    m_PermissionMap.put(ResPermission.MOVE_IMAGE, 76);
    m_PermissionMap.put(ResPermission.DELETE_STUDY, 78);
    
    m_PermissionMap.put("<html><b>" + ResPermission.TITLE_MODULES_GROUP, -1);
    m_PermissionMap.put(ResPermission.ACCESS_PATIENTS, 160);
    m_PermissionMap.put(ResPermission.ACCESS_FILES, 161);
    m_PermissionMap.put(ResPermission.ACCESS_BOOK, 162);
    m_PermissionMap.put(ResPermission.ACCESS_RECORD, 163);
    m_PermissionMap.put(ResPermission.ACCESS_2D_IMAGING, 164);
    m_PermissionMap.put(ResPermission.ACCESS_3D_IMAGING, 165);
    m_PermissionMap.put(ResPermission.ACCESS_CLINIC, 166);
    m_PermissionMap.put(ResPermission.ACCESS_REPORT, 167);
    m_PermissionMap.put(ResPermission.ACCESS_ADMIN, 168);
    
    // Help text is keyed by the same display strings as the permission map, so a lookup by list
    // item finds it.
    m_Help.put(ResPermission.PERM_ALL, ResPermission.PERM_ALL_HELP);
    m_Help.put(ResPermission.MANAGE_GLOBAL_SETTINGS, ResPermission.MANAGE_GLOBAL_SETTINGS_HELP);
    m_Help.put(ResPermission.MANAGE_USERS , ResPermission.MANAGE_USERS_HELP);
    m_Help.put(ResPermission.MANAGE_MATERIALS, ResPermission.MANAGE_MATERIALS_HELP);
    m_Help.put(ResPermission.MANAGE_TOOLBARS, ResPermission.MANAGE_TOOLBARS_HELP);
    m_Help.put(ResPermission.VIEW_REPORTS, ResPermission.VIEW_REPORTS_HELP);
    m_Help.put(ResPermission.CONFIGURE_REPORTS, ResPermission.CONFIGURE_REPORTS_HELP);
    m_Help.put(ResPermission.ADD_PATIENTS, ResPermission.ADD_PATIENTS_HELP);
    m_Help.put(ResPermission.ASSIGN_PATIENTS, ResPermission.ASSIGN_PATIENTS_HELP);
    m_Help.put(ResPermission.MANAGE_TEMPLATE_PATIENTS, ResPermission.MANAGE_TEMPLATE_PATIENTS_HELP);
    m_Help.put(ResPermission.VIEW_PATIENTS, ResPermission.VIEW_PATIENTS_HELP);
    m_Help.put(ResPermission.UPDATE_PATIENTS, ResPermission.UPDATE_PATIENTS_HELP);
    m_Help.put(ResPermission.INACTIVATE_PATIENTS, ResPermission.INACTIVATE_PATIENTS_HELP);
    m_Help.put(ResPermission.VIEW_ALL_PATIENTS, ResPermission.VIEW_ALL_PATIENTS_HELP);
    m_Help.put(ResPermission.UPDATE_ALL_PATIENTS, ResPermission.UPDATE_ALL_PATIENTS_HELP);
    m_Help.put(ResPermission.PRINT_DEMOGRAPHCIS, ResPermission.PRINT_DEMOGRAPHCIS_HELP);
    m_Help.put(ResPermission.VIEW_WORKLIST, ResPermission.VIEW_WORKLIST_HELP);
    m_Help.put(ResPermission.VIEW_QR, ResPermission.VIEW_QR_HELP);
    m_Help.put(ResPermission.VIEW_FIND_BY_IMAGE, ResPermission.VIEW_FIND_BY_IMAGE_HELP);
    m_Help.put(ResPermission.VIEW_CLINIC_STATUS, ResPermission.VIEW_CLINIC_STATUS_HELP);
    m_Help.put(ResPermission.CONFIGURE_CLINIC, ResPermission.CONFIGURE_CLINIC_HELP);
    m_Help.put(ResPermission.VIEW_OWN_DEVICE, ResPermission.VIEW_OWN_DEVICE_HELP);
    m_Help.put(ResPermission.VIEW_ALL_DEVICES, ResPermission.VIEW_ALL_DEVICES_HELP);
    m_Help.put(ResPermission.VIEW_DIAGNOSTIC_LOG, ResPermission.VIEW_DIAGNOSTIC_LOG_HELP);
    m_Help.put(ResPermission.VIEW_DEVICE_SUMMARY, ResPermission.VIEW_DEVICE_SUMMARY_HELP);
    m_Help.put(ResPermission.EDIT_SERVICE_HISTORY, ResPermission.EDIT_SERVICE_HISTORY_HELP);
    m_Help.put(ResPermission.MANAGE_CLINICAL_CONTENT, ResPermission.MANAGE_CLINICAL_CONTENT_HELP);
    m_Help.put(ResPermission.VIEW_CLINICAL_INFO, ResPermission.VIEW_CLINICAL_INFO_HELP);
    m_Help.put(ResPermission.UPDATE_CLINICAL_INFO, ResPermission.UPDATE_CLINICAL_INFO_HELP);
    m_Help.put(ResPermission.PRINT_CLINICAL_INFO, ResPermission.PRINT_CLINICAL_INFO_HELP);
    m_Help.put(ResPermission.APPROVE_CLINICAL_INFO, ResPermission.APPROVE_CLINICAL_INFO_HELP);
    m_Help.put(ResPermission.BYPASS_MDH_REVIEW, ResPermission.BYPASS_MDH_REVIEW_HELP);
    m_Help.put(ResPermission.PERM_BYPASS_IMG_INTERPR_LOCKDOWN, ResPermission.PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP);
    m_Help.put(ResPermission.RECORD_WITHOUT_TXPLAN, ResPermission.RECORD_WITHOUT_TXPLAN_HELP);
    m_Help.put(ResPermission.MANAGE_TEMPLATES, ResPermission.MANAGE_TEMPLATES_HELP);
    m_Help.put(ResPermission.CAPTURE_XRAY, ResPermission.CAPTURE_XRAY_HELP);
    m_Help.put(ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_HELP);
    m_Help.put(ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP);
    m_Help.put(ResPermission.CAPTURE_TWAIN, ResPermission.CAPTURE_TWAIN_HELP);
    m_Help.put(ResPermission.IMPORT_IMAGE, ResPermission.IMPORT_IMAGE_HELP);
    m_Help.put(ResPermission.EXPORT_IMAGE, ResPermission.EXPORT_IMAGE_HELP);
    m_Help.put(ResPermission.INACTIVATE_IMAGE, ResPermission.INACTIVATE_IMAGE_HELP);
    m_Help.put(ResPermission.DELETE_IMAGE, ResPermission.DELETE_IMAGE_HELP);
    m_Help.put(ResPermission.MOVE_IMAGE, ResPermission.MOVE_IMAGE_HELP);
    m_Help.put(ResPermission.DELETE_STUDY, ResPermission.DELETE_STUDY_HELP);
    m_Help.put(ResPermission.ACCESS_PATIENTS, ResPermission.ACCESS_PATIENTS_HELP);
    m_Help.put(ResPermission.ACCESS_FILES, ResPermission.ACCESS_FILES_HELP);
    m_Help.put(ResPermission.ACCESS_BOOK, ResPermission.ACCESS_BOOK_HELP);
    m_Help.put(ResPermission.ACCESS_RECORD, ResPermission.ACCESS_RECORD_HELP);
    m_Help.put(ResPermission.ACCESS_2D_IMAGING, ResPermission.ACCESS_2D_IMAGING_HELP);
    m_Help.put(ResPermission.ACCESS_3D_IMAGING, ResPermission.ACCESS_3D_IMAGING_HELP);
    m_Help.put(ResPermission.ACCESS_CLINIC, ResPermission.ACCESS_CLINIC_HELP);
    m_Help.put(ResPermission.ACCESS_REPORT, ResPermission.ACCESS_REPORT_HELP);
    m_Help.put(ResPermission.ACCESS_ADMIN, ResPermission.ACCESS_ADMIN_HELP);
  }
  
  /**
   * PERMISSIONS_1, PERMISSION_CODES_1 and PERM_SEPARATORS_1 are parallel arrays of 18 entries
   * each, used by createPermissionPanel. Entry n of each describes the same checkbox.
   */
  private static final String[] PERMISSIONS_1 = {
    ResPermission.PERM_ALL,
    ResPermission.MANAGE_GLOBAL_SETTINGS,
    ResPermission.MANAGE_USERS,
    ResPermission.MANAGE_MATERIALS,
    ResPermission.VIEW_REPORTS,
    ResPermission.CONFIGURE_REPORTS,
    ResPermission.ADD_PATIENTS,
    ResPermission.ASSIGN_PATIENTS,
    ResPermission.MANAGE_TEMPLATE_PATIENTS,
    ResPermission.VIEW_PATIENTS,
    ResPermission.UPDATE_PATIENTS,
    ResPermission.INACTIVATE_PATIENTS,
    ResPermission.VIEW_ALL_PATIENTS,
    ResPermission.UPDATE_ALL_PATIENTS,
    ResPermission.PRINT_DEMOGRAPHCIS,
    ResPermission.VIEW_WORKLIST,
    ResPermission.VIEW_QR,
    ResPermission.VIEW_FIND_BY_IMAGE
  };

  /**
   * Each code equals the map value for the same name, for example VIEW_REPORTS gives 45 in both
   * places.
   */
  public static final int[] PERMISSION_CODES_1 = {
    1,
    20,
    21,
    30,
    45,
    46,
    57,
    50,
    51,
    52,
    53,
    58,
    54,
    55,
    56,
    150,
    152,
    151
  };
  /**
   * One flag per checkbox, passed with the boxes to createVerticalComponentPanel to place
   * separators between sections.
   */
  private static final boolean[] PERM_SEPARATORS_1 = { 
    false, true, false, false, true, false, true, false, false,
    false, false, false, false, false, false, true, false, false
  };

  /**
   * Second column of the checkbox layout: 22 names that stay aligned by index with
   * PERMISSION_CODES_2 and PERM_SEPARATORS_2.
   */
  private static final String[] PERMISSIONS_2 = {
    ResPermission.VIEW_CLINIC_STATUS,
    ResPermission.CONFIGURE_CLINIC,
    ResPermission.VIEW_OWN_DEVICE,
    ResPermission.VIEW_ALL_DEVICES,
    ResPermission.VIEW_DIAGNOSTIC_LOG,
    ResPermission.VIEW_DEVICE_SUMMARY,
    ResPermission.EDIT_SERVICE_HISTORY,
    ResPermission.MANAGE_CLINICAL_CONTENT,
    ResPermission.VIEW_CLINICAL_INFO,
    ResPermission.UPDATE_CLINICAL_INFO,
    ResPermission.PRINT_CLINICAL_INFO,
    ResPermission.APPROVE_CLINICAL_INFO,
    ResPermission.MANAGE_TEMPLATES,
    ResPermission.CAPTURE_XRAY,
    ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL,
    ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL,
    ResPermission.IMPORT_IMAGE,
    ResPermission.EXPORT_IMAGE,
    ResPermission.INACTIVATE_IMAGE,
    ResPermission.DELETE_IMAGE,
    ResPermission.MOVE_IMAGE,
    ResPermission.DELETE_STUDY
  };

  public static final int[] PERMISSION_CODES_2 = {
    40,
    41,
    140,
    141,
    142,
    143,
    144,
    60,
    61,
    62,
    63,
    100,
    70,
    71,
    74,
    79,
    72,
    73,
    77,
    75,
    76,
    78
  };

  /**
   * Flags line up with PERMISSIONS_2 by index; the true entries fall on MANAGE_CLINICAL_CONTENT
   * and MANAGE_TEMPLATES.
   */
  private static final boolean[] PERM_SEPARATORS_2 = {
    false, false, false, false, false, false, false,
    true, false, false, false, false,
    true, false, false, false,
    false, false, false, false, false, false
  };

  /**
   * Clinic-care left column: five names aligned with CC_PERMISSION_CODES_1 and
   * CC_PERM_SEPARATORS_1; setPermissionBoxes and getPermissions walk them together.
   */
  private static final String[] CC_PERMISSIONS_1 = {
    ResPermission.PERM_ALL,
    ResPermission.MANAGE_GLOBAL_SETTINGS,
    ResPermission.MANAGE_USERS,
    ResPermission.VIEW_REPORTS,
    ResPermission.CONFIGURE_REPORTS
  };

  public static final int[] CC_PERMISSION_CODES_1 = {
    1,
    20,
    21,
    45,
    46
  };

  private static final boolean[] CC_PERM_SEPARATORS_1 = { 
    false, true, false, true, false
  };

  /**
   * Clinic-care right column: seven entries aligned by index with CC_PERMISSION_CODES_2 and
   * CC_PERM_SEPARATORS_2.
   */
  private static final String[] CC_PERMISSIONS_2 = {
    ResPermission.VIEW_CLINIC_STATUS,
    ResPermission.CONFIGURE_CLINIC,
    ResPermission.VIEW_OWN_DEVICE,
    ResPermission.VIEW_ALL_DEVICES,
    ResPermission.VIEW_DIAGNOSTIC_LOG,
    ResPermission.VIEW_DEVICE_SUMMARY,
    ResPermission.EDIT_SERVICE_HISTORY
  };

  public static final int[] CC_PERMISSION_CODES_2 = {
    40,
    41,
    140,
    141,
    142,
    143,
    144
  };

  private static final boolean[] CC_PERM_SEPARATORS_2 = {
    false, false, true, false, true, false, false
  };

  /**
   * Creates the group administration dialog
   */
  public GroupAdmDlg(final Frame frameParent, final CGroup cgroup, 
          final IResourceProxy resourceProxy, final boolean inClinicCareMode) {
    // The title starts empty and is set below, once it is known whether a group is being added or
    // updated.
    super(frameParent, "", true, true);

    m_ResourceProxy = resourceProxy;
    m_inClinicCareMode = inClinicCareMode;
    
    // Must run first, because setGroupFields fills the fields and builders that it creates.
    create_GUI(frameParent);
    setLocationRelativeTo(frameParent);
    m_strADNames = new LinkedList<>();
    if (cgroup == null) {
      setTitle(AdmText.L_ADD_GROUP);
      m_bUpdateADGroup = false;
      // create_GUI ran while m_bUpdateADGroup was still false, so the AD controls are set again
      // here for each case.
      if (m_browseButton != null) {
          m_browseButton.setEnabled(false);    
          m_adGroupText.setEnabled(false);    
      }
    }
    else {
        m_bUpdateADGroup = true;
        if (m_browseButton != null) {
            m_browseButton.setEnabled(true); 
            m_adGroupText.setEnabled(true);    
        }
        
      // setGroupFields reads m_CGroup, so it has to be assigned before the call below.
      m_CGroup = cgroup;
      setTitle(AdmText.L_UPDATE_GROUP);
      setGroupFields();
      // Query object that carries only the group ID, so getGroupAttrib returns every AD attribute
      // of this group.
      GroupAttrib selAttrib = new GroupAttrib();
      selAttrib.setGroupID(m_CGroup.getGroup().getGroupID());
      int nAttribs = 0;
      try {
        // The stored attributes are chunks of one string written by updateGroupAttribute, so
        // joining them in list order with no separator rebuilds the full text. setText runs on
        // each pass, and the last call leaves the complete string.
        m_GroupAttribs = m_ResourceProxy.getGroupAttrib(selAttrib);
        String fieldADNames = "";
        if(m_GroupAttribs != null) {
            for(GroupAttrib grAttr : m_GroupAttribs) {
                m_strADNames.add(grAttr.getStringValue());
                fieldADNames += grAttr.getStringValue();
                m_adGroupText.setText(fieldADNames);
                nAttribs++;
            }
        }
      }
      catch (RemoteException ex) {
      }
      catch(Exception ex){
          
      }
      // An empty result is turned into null, because the single-chunk branch of
      // updateGroupAttribute calls getFirst whenever the list is not null.
      if(nAttribs == 0) {
          m_GroupAttribs = null;
      }
    }
    // Packs again, because the fields filled in above can change the preferred size.
    pack();
  }

  /**
   * Returns the group, or null if a new group has not been saved
   */
  public CGroup getCGroup() { 
    // After onOK inserts a new group, this returns the group the proxy gave back.
    return m_CGroup;
  }

  /**
   * Create the user interface
   */
  private boolean create_GUI(final Frame frameParent) {
    // Must run before createInputPanel, which takes the label and field arrays it fills.
    createFields();
    JPanel panelGroup = PanelFactory.createInputPanel(m_LabelStrings, m_Fields, null);
    // The 10000-character limit matches nCharsMax in ADNameSelected.
    m_adGroupText = new RxTextField(50);
    m_adGroupText.setMaxLength(10000);
    
    JPanel panelADGroup = PanelFactory.createInputPanel(new String("AD Group"), m_adGroupText);
    JPanel panelADBrowse = PanelFactory.createEmptyPanel(1);
    
    Action action = null;
    action = new AbstractAction("Browse AD Groups") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        OnBrowseADGroups();
      }
    };
    m_browseButton = new JButton(action);
    // This always takes the disabled branch during construction, since the flag still holds its
    // initial false.
    if(!m_bUpdateADGroup) {
        m_browseButton.setEnabled(false);    
        m_adGroupText.setEnabled(false);    
    }
    else {
        m_browseButton.setEnabled(true); 
        m_adGroupText.setEnabled(true);  
    }

    panelADBrowse.add(panelADGroup);
    panelADBrowse.add(m_browseButton);
    panelADBrowse.setBorder(BorderFactory.createTitledBorder("Active Directory Map"));
    
    JPanel panelPermissions;
    if (m_inClinicCareMode) {
      panelPermissions = createClinicCarePermissionPanel(panelGroup);
    } else {
      // m_Left gets every key in map order, headers included. m_Right gets only the headers, so a
      // new group starts with its section titles in the current list and no permissions. m_Right
      // has eight slots, one for each header now in the map.
      int size = m_PermissionMap.size();
      String[] m_Left = new String[size];
      String[] m_Right = new String[8];
      int c = 0;
      int c2 = 0;
      for (String k : m_PermissionMap.keySet()) {
        m_Left[c] = k;
        c++;
        // Headers are recognised by the case-insensitive "<html" prefix; getPermissions skips them
        // the same way.
        if (k.toLowerCase().startsWith("<html")) {
          m_Right[c2] = k;
          c2++;
        }
      }
      m_PermBuilder = new ListBuilder(m_Left, m_Right, m_Help , ResResource.L_AVAILABLE, ResResource.L_CURRENT);
      panelPermissions = m_PermBuilder;
      panelPermissions.setAlignmentX(0.0f);
    }
    
    // Built in both modes, but its contents are read back only outside clinic-care mode.
    JPanel panelToolBars = createToolbarConfigPanel();

    panelGroup.setBorder(BorderFactory.createTitledBorder(AdmText.L_GROUP));
    JPanel contentPane = (JPanel)getContentPane();
    LayoutTools.makeSameSize(new JComponent[] { panelGroup, panelADBrowse, panelPermissions, panelToolBars }
      , (short) 1);

    // The toolbar tab must stay at index 1, because the toolbar list listener removes and re-adds
    // the tab at that index.
    JTabbedPane tabs = new JTabbedPane();
    tabs.setAlignmentX(0.0f);
    tabs.addTab(AdmText.L_PERMISSIONS, panelPermissions);
    tabs.addTab(ResBase.L_TOOLBAR_TOOLBARS, panelToolBars);
    contentPane.add(panelGroup);
    contentPane.add(panelADBrowse);
    contentPane.add(PanelFactory.createFillerY());
    contentPane.add(tabs);
    contentPane.add(PanelFactory.createFillerY());

    addOkCancelPanel();
    contentPane.setBorder(
      PanelFactory.createFillerBorder()
    );
    pack();

    // Index 6 is the group name field, the only required input.
    m_Fields[6].requestFocusInWindow();
    return true;
  }

  /**
   * The dialog fields
   */
  private void createFields() {
    // Both arrays have eight slots, but only 6 (name) and 7 (description) are filled; every other
    // method uses those two indices.
    m_LabelStrings = new String[8];
    m_Fields = new RxTextField[8];
    m_LabelStrings[6] = ResourceLabels.L_GroupName;
    m_LabelStrings[7] = ResourceLabels.L_Description;
    m_Fields[6] = new RxTextField(50);
    ((RxTextField)m_Fields[6]).setMaxLength(100);
    m_Fields[7] = new RxTextField(50);
    ((RxTextField)m_Fields[7]).setMaxLength(100);
  }

  /**
   * Moves the group data to the UI fields
   */
  private final void setGroupFields() {
    // Copies the name and description into the fields and makes the name read-only, then marks
    // which permissions and hidden toolbar buttons the stored group has.
    Group group = m_CGroup.getGroup();
    ((JTextField)m_Fields[6]).setText(group.getGroupName());
    ((JTextField)m_Fields[6]).setEditable(false);
    ((JTextField)m_Fields[7]).setText(group.getDescription());
    if (m_inClinicCareMode) {
      setPermissionBoxes(m_PermBoxes_1, CC_PERMISSION_CODES_1);
      setPermissionBoxes(m_PermBoxes_2, CC_PERMISSION_CODES_2);
    } else {
      // Each non-header key whose code has a stored permission with status 1 is moved into the
      // current list; header keys (code -1) are skipped.
      for (String key : m_PermissionMap.keySet()) {
        int permc = m_PermissionMap.get(key);
        if (permc >= 0) {
          GroupPermission perm = m_CGroup.getPermission(permc);
          if (perm != null && perm.getStatus() == 1) {
            m_PermBuilder.addItem(key);
          }
        }
      }
      LinkedList<GroupPermission> permissions = m_CGroup.getPermissions();
      LinkedList<Integer> toadd = new LinkedList<>();
      // Toolbar permissions keep the toolbar in the high bits and one bit per hidden button in the low 16 bits
      for (GroupPermission perm : permissions) {
        if (perm.getStatus() == 1) {
          int code = perm.getPermissionCode();
          // Plain permission codes are all far below 65536, so a larger code is a toolbar entry.
          // Example: 0x00030005 has bits 0 and 2 set, which adds 0x00030001 and 0x00030004 to
          // toadd, one single-bit code per hidden button.
          if (code > 65536) {
            System.out.println("PERM:" + Integer.toHexString(perm.getPermissionCode()));
            for (int i = 0; i < 16; i++) {
              if ((code & (1 << i)) != 0) {
                int t = code & ~0xffff;
                t |= (1 << i);
                toadd.add(t);
                System.out.println("TOADD1:" + Integer.toHexString(t));
              }
            }
          }
        }
      }
      
      for(Integer i : m_ToolbarPermissions.values()) {
          System.out.println("TPERM:" + Integer.toHexString(i));
      }
      // For each toolbar builder, labels whose single-bit code is in toadd are moved to the hidden
      // list. Matches are collected first and moved only after the scan of m_DataL ends. Header
      // labels have no entry in m_ToolbarPermissions and never match.
      for (ListBuilder lb : m_ToolbarBuilders) {
        LinkedList<Object> toadd2 = new LinkedList<>();
        for (Object o : lb.m_DataL) {
          Integer lperm = m_ToolbarPermissions.get(o);
          if (lperm != null && toadd.contains(lperm)) {
            toadd2.add(o);
            System.out.println("TOADD2:" + Integer.toHexString(lperm));
          }
        }
        for (Object o : toadd2) {
          lb.addItem(o);
        }
      }  
    }
  }

  /**
   * Creates the permission panel
   */
  private JPanel createPermissionPanel(final JPanel groupPanel) { 
    // Lays out the two checkbox columns of the full permission set side by side, with equal gaps
    // sized from the group panel width.
    boolean bMinMargin = true;
    JPanel panel = PanelFactory.createEmptyPanel(0);

    m_PermBoxes_1 = UITools.createCheckBoxes(PERMISSIONS_1, bMinMargin); 
    m_PermBoxes_2 = UITools.createCheckBoxes(PERMISSIONS_2, bMinMargin); 

    JPanel panelLeft  = PanelFactory.createVerticalComponentPanel(m_PermBoxes_1, PERM_SEPARATORS_1); 
    JPanel panelRight = PanelFactory.createVerticalComponentPanel(m_PermBoxes_2, PERM_SEPARATORS_2);
    Dimension dLeft = panelLeft.getMaximumSize();
    Dimension dRight = panelRight.getMaximumSize();
    Dimension dG = groupPanel.getMaximumSize();

    /*
     * Create border first by trying to center the panels between edges of the group panel.
     */
    int nDelta = (dG.width - (dLeft.width + dRight.width)) /3;
    // Example: a group panel 600 wide with columns of 200 and 250 gives nDelta = (600 - 450) / 3 =
    // 50, so 50-pixel gaps go before, between and after the columns. If nDelta is zero or less, no
    // gaps are added.
    if (nDelta > 0)
      panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));

    panel.add(panelLeft);
    if (nDelta > 0)
      panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));

    panel.add(panelRight);
    if (nDelta > 0)
      panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));
    
    return panel;
  }
  
  /**
   * Maps each toolbar button label to its encoded code. Lookups use the same JLabel objects that
   * were placed in the builders, so labels must not be recreated.
   */
  private Hashtable<JLabel, Integer> m_ToolbarPermissions;
  
  
  /**
   * Builds the toolbar tab: a list of toolbar names at component index 0 and, at index 1, the
   * ListBuilder of the selected toolbar with visible buttons on the left and hidden ones on the
   * right.
   */
  private JPanel createToolbarConfigPanel() {
    
    JPanel panel = PanelFactory.createEmptyPanel(1);
    JPanel toolbars = PanelFactory.createEmptyPanel(0);
    
    // Names and keys are both taken by position from the same map, so index k pairs a toolbar name
    // with its key.
    Object[] names = RomexisToolBar.m_ToolBarNames.values().toArray();
    JList list = new JList(names);
    JScrollPane spane = new JScrollPane(list);
    toolbars.add(spane);
    toolbars.setBorder(BorderFactory.createTitledBorder(ResResource.L_TOOLBAR_EDIT));
    toolbars.setPreferredSize(new Dimension(100, 100));
    m_ToolbarBuilders = new ListBuilder[names.length];
    m_ToolbarPermissions = new Hashtable<>();
    
    for (int k = 0; k < names.length; k++) {
      HashMap<String, String> m_Help = new HashMap<>();
      Integer i = (Integer)RomexisToolBar.m_ToolBarNames.keySet().toArray()[k];
      // A toolbar with no sub-toolbar list gets no builder.
      LinkedList<ToolBarInfo> tbs = RomexisToolBar.m_SubToolBars.get(i);
      if (tbs != null) {
        ArrayList<JLabel> left = new ArrayList<>();
        ArrayList<JLabel> right = new ArrayList<>();

        // Sub-toolbar IDs already handled are skipped, so a repeated sub-toolbar contributes its
        // buttons only once.
        LinkedList<Integer> added = new LinkedList<>();

        for (ToolBarInfo tb : tbs) {
          Integer id = new Integer(tb.subID);
          if (added.contains(id))
            continue;

          added.add(id);
          // The bold header label goes into both lists, so each sub-toolbar keeps its heading in
          // either list. It is never put in m_ToolbarPermissions.
          String lt = "<html><b>" + tb.title;
          JLabel t = new JLabel(lt);
          left.add(t);
          right.add(t);
          int count = 0;
          for (AbstractButton but : tb.buttons) {
            // The title comes from the client property, falling back to the tooltip, and is also
            // used as the help key.
            String btitle = (String) but.getClientProperty("Romexis.ButtonTitle");
            if (btitle == null) {
              btitle = but.getToolTipText();
            }
            // count is the button's position within its sub-toolbar. setGroupFields and
            // getPermissions treat the result as a toolbar part above the low 16 bits plus one bit
            // for this button.
            int perm = RomexisToolBar.encodeToolBarButton(tb.mainID, tb.subID, count);
            JLabel bl = new JLabel(btitle, RomexisToolBar.getScaledIcon(but), JLabel.LEFT);
            left.add(bl);
            // This is the local help map for the current toolbar, separate from the static
            // permission help.
            m_Help.put(btitle, but.getToolTipText());
            m_ToolbarPermissions.put(bl, perm);
            count++;
          }

        }

        // Copies the labels into arrays for the ListBuilder. The right-hand (hidden) list starts
        // with headers only, so every button begins as visible.
        JLabel[] m_Left = new JLabel[left.size()];
        for (int j = 0; j < left.size(); j++) {
          m_Left[j] = left.get(j);
        }
        JLabel[] m_Right = new JLabel[right.size()];
        for (int j = 0; j < right.size(); j++) {
          m_Right[j] = right.get(j);
        }

        ListBuilder l = new ListBuilder(m_Left, m_Right, m_Help, ResResource.L_TOOLBAR_VISIBLE, ResResource.L_TOOLBAR_HIDDEN, 300);
        l.setAlignmentX(0.0f);
        m_ToolbarBuilders[k] = l;
      }

    }

    // Swaps the builder at index 1 of the panel for the selected toolbar's builder. If the panel
    // is already inside the tabbed pane, the tab at index 1 is re-added and selected so the new
    // content is shown.
    list.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
      @Override
      public void valueChanged(ListSelectionEvent lse) {
        int sel = list.getSelectedIndex();
        ListBuilder l = m_ToolbarBuilders[sel];
        if (panel.getComponentCount() > 1) {
         panel.remove(1);
        }
        panel.add(l);
        // During construction the panel has no parent yet, so the first selection only adds the
        // builder.
        if (panel.getParent() != null) {
          JTabbedPane par = (JTabbedPane)panel.getParent();
          par.removeTabAt(1);
          par.addTab(ResBase.L_TOOLBAR_TOOLBARS, panel);
          par.setSelectedIndex(1);
          
        }

      }

    });

    // The name list must be added before the first selection, so it sits at index 0 and the
    // builder lands at index 1, which is the index the listener removes.
    panel.add(toolbars);
    list.setSelectedIndex(0);

    return panel;
  }
  
  
  /**
   * Creates the permission panel
   */
  private JPanel createClinicCarePermissionPanel(final JPanel groupPanel) {  
    // Same layout as createPermissionPanel, using the smaller clinic-care name and separator
    // arrays.
    boolean bMinMargin = true;
    JPanel panel = PanelFactory.createEmptyPanel(0);

    m_PermBoxes_1 = UITools.createCheckBoxes(CC_PERMISSIONS_1, bMinMargin); 
    m_PermBoxes_2 = UITools.createCheckBoxes(CC_PERMISSIONS_2, bMinMargin); 

    JPanel panelLeft  = PanelFactory.createVerticalComponentPanel(m_PermBoxes_1, CC_PERM_SEPARATORS_1); 
    JPanel panelRight = PanelFactory.createVerticalComponentPanel(m_PermBoxes_2, CC_PERM_SEPARATORS_2);
    Dimension dLeft = panelLeft.getMaximumSize();
    Dimension dRight = panelRight.getMaximumSize();
    Dimension dG = groupPanel.getMaximumSize();

    /*
     * Create border first by trying to center the panels between edges of the group panel.
     */
    int nDelta = (dG.width - (dLeft.width + dRight.width)) /3;
    if (nDelta > 0)
      panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));

    panel.add(panelLeft);
    if (nDelta > 0)
      panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));

    panel.add(panelRight);
    if (nDelta > 0)
      panel.add(Box.createRigidArea(new Dimension(nDelta, 0)));
    
    return panel;
  }

  /**
   * Sets the permission boxes within group permissions
   */
  private void setPermissionBoxes(final JCheckBox[] boxes, final int[] permissionCodes) {
    // The loop runs over the boxes, so permissionCodes must be at least as long; a box is ticked
    // only for a stored permission with status 1.
    for (int n=0; n<boxes.length; ++n) {
      GroupPermission perm = m_CGroup.getPermission(permissionCodes[n]);
      if (perm != null && perm.getStatus() == 1)
        boxes[n].setSelected(true);
    }
  }

  /**
   * Returns a group with the UI data
   */
  private final Group getGroupFromUI() {
    // An empty description is stored as null.
    Group group = new Group();
    group.setGroupName(((JTextField)m_Fields[6]).getText());
    String desc = ((JTextField)m_Fields[7]).getText();
    if (desc != null && desc.length() == 0)
      desc = null;
    group.setDescription(desc);
    return group;
  }

  /**
   * Check the group data
   */
  private boolean isInputOk(final Group group) {

    String strMissingField = null;
    // Only the group name is required; a blank name moves focus to its field and shows an error.
    if (group.getGroupName().length() == 0) { 
      m_Fields[6].requestFocusInWindow();
      strMissingField = m_LabelStrings[6];
    }
    if (strMissingField != null) {
      String strCaption = RxText.E_REQ_FIELD_MISSING;
      String strMsg = strCaption + "\n" + strMissingField;
      JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
      return false;
    }

    return true;
  }

  /**
   * Adds a permission for each selected box
   */
  private void getPermissions(final JCheckBox[] boxes, final int[] permissionCodes, 
                              final LinkedList<GroupPermission> permissions) {
    // Adds one new GroupPermission per ticked box, using the code at the same index.
    for (int n=0; n<boxes.length; ++n) {
      if (boxes[n].isSelected()) {
        GroupPermission perm = new GroupPermission();
        perm.setPermissionCode(permissionCodes[n]);
        permissions.add(perm);
      }
    }
  }

  /**
   * Creates and returns a list of active permissions or an empty list if none found
   */
  private LinkedList<GroupPermission> getPermissions() {
    // Builds the permission list that onOK sends for the group, from the checkboxes or from the
    // list builders depending on the mode.
    LinkedList<GroupPermission> permissions = new LinkedList<>();
    if (m_inClinicCareMode) {
      getPermissions(m_PermBoxes_1, CC_PERMISSION_CODES_1, permissions);
      getPermissions(m_PermBoxes_2, CC_PERMISSION_CODES_2, permissions);
      // Toolbar permissions are not edited in this mode, so the stored ones are kept.
      if (m_CGroup != null && m_CGroup.getPermissions() != null) {
        for (GroupPermission old : m_CGroup.getPermissions()) {
          // The same threshold setGroupFields uses to detect toolbar entries.
          if (old.getStatus() == 1 && old.getPermissionCode() > 65536) {
            GroupPermission perm = new GroupPermission();
            perm.setPermissionCode(old.getPermissionCode());
            permissions.add(perm);
          }
        }
      }
    } else {
      // The right-hand list also holds the section headers. They map to -1 and are skipped.
      for (Object t : m_PermBuilder.m_DataR) {
        // Every item in the right-hand list must be a key of the permission map; headers come back
        // as -1.
        int code = m_PermissionMap.get((String)t);
        if (code < 0) {
          continue;
        }
        GroupPermission perm = new GroupPermission();
        perm.setPermissionCode(code);
        permissions.add(perm);
      }
      // Walks the hidden list of each toolbar and merges buttons that share a toolbar part by
      // OR-ing their low bits. When the toolbar part changes, the code built so far is emitted and
      // a new one starts. Example: 0x00030001, 0x00030004, 0x00050002 produce 0x00030005 and then
      // 0x00050002. Only neighbouring entries are merged.
      for (ListBuilder tbs : m_ToolbarBuilders) {
        GroupPermission gperm = new GroupPermission();
        int curperm = -1;
        for (Object t : tbs.m_DataR) {
          if (t instanceof JLabel) {
            JLabel l = (JLabel) t;
            String tx = l.getText();
            if (!tx.toLowerCase().startsWith("<html")) {
              int perm = m_ToolbarPermissions.get(l);
              if (curperm == -1) {
                curperm = perm;
              } else {
                int ctbi = curperm & 0xFFFF0000;
                int tbi = perm & 0xFFFF0000;
                if (ctbi == tbi) {
                  curperm |= (perm & 0x0000FFFF);
                }
                else {
                  permissions.add(gperm);
                  System.out.println("GroupAdmDlg:getPermissions:adding toolbar permission:" + Integer.toHexString(gperm.getPermissionCode()));
                  gperm = new GroupPermission();
                  curperm = perm;
                }
              }
              gperm.setPermissionCode(curperm);
            }
          }
        }
        // A builder with no hidden buttons never sets a code, so only a non-zero code is added.
        if (gperm.getPermissionCode() != 0) {
          permissions.add(gperm);
          System.out.println("GroupAdmDlg:getPermissions:adding toolbar permission:" + Integer.toHexString(gperm.getPermissionCode()));
        }
      }
    }
    return permissions;
  }

  /**
   * Adds copies of the permissions missing from cgroup_new to it, marked as deleted
   */
  private void markRemovedPermissions(final CGroup cgroup_old, final CGroup cgroup_new) {
    // Every old permission whose code is missing from the new group is appended to the new list as
    // a copy with status 3, so the update carries the removals.
    LinkedList<GroupPermission> permissions_old = cgroup_old.getPermissions();
    LinkedList<GroupPermission> permissions_new = cgroup_new.getPermissions();

    if (permissions_old != null) {
      for (GroupPermission perm_old : permissions_old) {
        GroupPermission perm_new = cgroup_new.getPermission(perm_old.getPermissionCode());
        if (perm_new == null) {
          perm_new = new GroupPermission(perm_old);
          perm_new.setStatus(3);
          permissions_new.add(perm_new); 
        }
      }
    }
  }

  /**
   * Returns true if the old and new permissions are equal
   */
  private boolean permissionsAreEqual(final CGroup cgroup_old, final CGroup cgroup_new) {

    // Equal means the same count, and every old code found in the new group with the same status.
    // Matched new entries are marked clean even when the result is false; when the result is true,
    // all new entries are marked clean.
    boolean equal = true;
    LinkedList<GroupPermission> permissions_old = cgroup_old.getPermissions();
    LinkedList<GroupPermission> permissions_new = cgroup_new.getPermissions();

    int size1 = permissions_old != null ? permissions_old.size() : 0;
    int size2 = permissions_new != null ? permissions_new.size() : 0;
    if (size1 != size2)
      equal = false;

    if (permissions_old != null) {
      for (GroupPermission perm_old : permissions_old) {
        GroupPermission perm_new = cgroup_new.getPermission(perm_old.getPermissionCode());
        if (perm_new == null || perm_old.getStatus() != perm_new.getStatus())
          equal = false;
        else
          perm_new.setClean();
      }
    } else if (permissions_new != null)
      equal = false;
    else 
      return true;

    if (equal) {
      for (GroupPermission perm : permissions_new)
        perm.setClean();
    }

    return equal;
  }

  /**
   * Returns the groups with the same name as the given group
   */
  private LinkedList<Group> findGroup(final Group group) throws Exception {
    // Query by name only; onOK treats any result as a name already in use.
    Group qgroup = new Group();
    qgroup.setGroupName(group.getGroupName());
    return m_ResourceProxy.selectGroup(qgroup);
  }

    /**
     * Saves the AD group names as group attributes, in chunks of up to 258 characters and at most 5 attributes
     */
    private boolean updateGroupAttribute() throws Exception {
       // Rebuilds the old AD text from the stored chunks. It writes nothing when both old and new
       // are empty, or when the new text matches the old ignoring case, so a change of letter case
       // alone is not saved.
       GroupAttrib oldAttrib = null;
       GroupAttrib newAttrib = new GroupAttrib();
       String strADNamesOld = "";
       if (m_GroupAttribs != null && m_GroupAttribs.size() != 0) {
           oldAttrib = m_GroupAttribs.getFirst();
           newAttrib.setAttribID(oldAttrib.getAttribID());
           for(GroupAttrib attr : m_GroupAttribs) {
                strADNamesOld += attr.getStringValue();
           }
       }
      String strADNames = m_adGroupText.getText();
      if(strADNames.isEmpty() && strADNamesOld.isEmpty()) return true;
      if(!strADNamesOld.isEmpty() && strADNames.compareToIgnoreCase(strADNamesOld)==0) return true;
      
      int nGroupID = m_CGroup.getGroup().getGroupID();
      int nChars = strADNames.length();
      int nType = 1;
      
      // Long text is split into 258-character chunks with types 1 to 5. Example: 600 characters
      // give chunks [0,258), [258,516) and [516,600) with types 1, 2 and 3. The loop stops after
      // type 5, so at most 1290 characters are stored. Each chunk is paired with the stored
      // attribute at the same index; an index past the end leaves oldAttrib null.
      if (nChars > 258) {
          int beg = 0;
          int end;
          int len = nChars;
          int nIndOldAttr = 0;
          do {
            end = Math.min(beg + 258, len);
            String s = strADNames.substring(beg, end);
            newAttrib.setGroupID(nGroupID);
            newAttrib.setAttribType(nType++);
            
            newAttrib.setStringValue(s);
            oldAttrib = null;
            if (m_GroupAttribs != null) {
                try {
                    oldAttrib = m_GroupAttribs.get(nIndOldAttr++);
                }
                catch(Exception ex) {
                    
                }
            }
            if (oldAttrib != null) {
                newAttrib.setAttribID(oldAttrib.getAttribID());
            }   
            m_ResourceProxy.updateGroupAttrib(oldAttrib, newAttrib);
            beg = end;
          } while (beg < len && nType <= 5);
          
          // nType is now one past the last type written, so stored attributes from index nType-1
          // up are marked with status 3. Example: three chunks leave nType at 4 and start at index
          // 3. A missing index, or a null list, throws, which sets i to 5 and ends the loop.
          if(nType <= 5) {
            for(int i = nType - 1; i <= 5; i++) {
                oldAttrib = null;
                try {
                    oldAttrib = m_GroupAttribs.get(i);
                }
                catch(Exception x) {
                    i = 5;
                }
                if (oldAttrib != null) {
                    oldAttrib.setStatus(3);
                    m_ResourceProxy.updateGroupAttrib(oldAttrib, newAttrib);
                }
            }
          }
      } else {
          // Short text is written as a single type-1 attribute paired with the first stored
          // attribute, if there is one.
          oldAttrib = null;
          if(m_GroupAttribs != null) {
              oldAttrib = m_GroupAttribs.getFirst();
          }
          newAttrib.setGroupID(nGroupID);
          newAttrib.setAttribType(nType);
          newAttrib.setStringValue(strADNames);
          m_ResourceProxy.updateGroupAttrib(oldAttrib, newAttrib);
          // When only one attribute is written, stored attributes from index 1 upward are marked
          // with status 3.
          for(int i = 1; i <= 5; i++) {
                oldAttrib = null;
                if(m_GroupAttribs != null) {
                    try {
                        oldAttrib = m_GroupAttribs.get(i);
                    }
                    catch(Exception x) {
                        // The first index past the end of the list ends the loop.
                        i = 5;
                    }
                }
                if (oldAttrib != null) {
                    oldAttrib.setStatus(3);
                    m_ResourceProxy.updateGroupAttrib(oldAttrib, newAttrib);
                }
            }
      }
        
        return true;
    }
    
  /**
   * Updates group old and new permissions
   */
  private boolean updateGroup(CGroup cgroup) throws Exception {
    // Returns without a remote call when the name, description and permissions are all unchanged.
    // Because of short-circuit evaluation, permissionsAreEqual and its clean-marking run only when
    // the name and description match.
    Group group_old = m_CGroup.getGroup();
    Group group_new = cgroup.getGroup();
    boolean isDirty = false;
    if (!StrTools.safeEquals(group_old.getGroupName(), group_new.getGroupName()) ||
        !StrTools.safeEquals(group_old.getDescription(), group_new.getDescription())
       )
      isDirty = true;
    
    if (!isDirty && permissionsAreEqual(m_CGroup, cgroup))
      return true;

    // Removals must be appended before the update, and the new group takes the stored ID with
    // zeroed update date and time.
    markRemovedPermissions(m_CGroup, cgroup); 
    group_new.setGroupID(group_old.getGroupID());
    group_new.setUpdatedDate(0);
    group_new.setUpdatedTime(0);
    // The proxy's result is merged into m_CGroup, so later comparisons see the saved state.
    cgroup = m_ResourceProxy.updateGroup(m_CGroup, cgroup);
    m_CGroup.updateContents(cgroup);
    return true;
  }
 
  protected boolean OnBrowseADGroups() {
    // Passes this dialog as the IAddADGroup target and opens the browser with no parent frame.
    m_ADGroupDlg = new ADGroupDlg(null, m_ResourceProxy, this);
    m_ADGroupDlg.setVisible(true);
    return true;
  }
  
  @Override
  protected int getHelpCode() { return 911; }

  /**
   * called to move group data
   */
  @Override
  protected void onOK() {

    // Steps: read and validate the fields, gather permissions, confirm if there are none, then
    // insert or update. Every early return leaves the dialog open.
    final Group group = getGroupFromUI();
    if (!isInputOk(group))
      return;

    final LinkedList<GroupPermission> permissions = getPermissions();
    // Only Cancel aborts; OK continues, and so does closing the prompt, which returns
    // CLOSED_OPTION.
    if (permissions.isEmpty()) {
      if (JOptionPane.showConfirmDialog(this, AdmText.Q_GROUP_NO_PERMISSIONS, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) 
          == JOptionPane.CANCEL_OPTION)
        return;
    }

    CGroup cgroup = new CGroup(group, permissions);
    
    try {
      // A new group is inserted only if no group has the same name. The result is kept in m_CGroup
      // for getCGroup. AD attributes are not written on this path.
      if (m_CGroup == null) {  // new group?
        LinkedList<Group> list = findGroup(cgroup.getGroup());
        if (list != null && list.size() > 0) {
          JOptionPane.showMessageDialog(this, AdmText.M_GROUP_EXISTS, 
                                        getTitle(), JOptionPane.WARNING_MESSAGE);
          return;
        }
        m_CGroup = m_ResourceProxy.insertGroup(cgroup);
      } else {
        // The AD attributes are saved before the group update, and a failure there does not stop
        // the update.
        try {//Just print an error if something wrong happens to the group attribute
            updateGroupAttribute();
        }
        catch(Exception ex) {
            System.out.println("ERROR: Could not save attribute for the group");
        }
        if (!updateGroup(cgroup))
          return;
      }
    } catch (Exception ex) {
      // Any insert or update failure is reported and the dialog stays open.
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Reached only after a successful insert or update.
    dispose();
  }

  /**
   * called to destroy the dialog
   */
  @Override
  protected final void onCancel() {
    dispose();
  }
  
  /**
   * Resyncs the name list from the text field, takes the chosen name without its first three
   * characters, and ignores it if it is already present ignoring case. Otherwise it appends the
   * name and rewrites the field as a comma-joined list, for example A1 and B22 give "A1,B22". Name
   * lengths, not counting commas, are summed; if the sum passes 10000, an error is shown and the
   * field is left unchanged.
   */
  public void ADNameSelected() {
      if(m_ADGroupDlg != null) {     
            checkADGroupList();
            String name = m_ADGroupDlg.getSelectedADName();
            System.out.println("(GroupAdmDlg) Selected name= " + name);
            name = name.substring(3);
            
            int nSizeNow = m_strADNames.size();
            for(int i = 0; i < nSizeNow; i++) {
                if(name.compareToIgnoreCase(m_strADNames.get(i)) == 0) return;
            }
            m_strADNames.add(name);  
            int nSize = m_strADNames.size();
            int nCharsMax = 10000;
            int nCharsShow = 0;
            if( nSize > 0) {
                    String showName = m_strADNames.get(0);
                    nCharsShow = showName.length();
                    for(int i = 1; i < nSize; i++) {
                        nCharsShow += m_strADNames.get(i).length();
                        if(nCharsShow > nCharsMax) {
                            JOptionPane.showMessageDialog(this, "Too long AD group string",
                            "Warning! Can not show all AD groups", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        showName += "," + m_strADNames.get(i);
                    }
                    m_adGroupText.setText(showName);
            }
    }
  }
  /**
   * Splits the field on commas, trimming the whitespace around them, and rebuilds the list only
   * when the count differs. An edit that keeps the same number of names leaves the list unchanged;
   * empty text clears it.
   */
  private void checkADGroupList() {
        String name = m_adGroupText.getText();
        if(name.length() < 1) {
            if(m_strADNames != null) m_strADNames.clear();
            return;
        }
        String[] ops = name.split("\\s*,\\s*");
        int opSize = ops.length;
        if(opSize != m_strADNames.size()) {
            m_strADNames.clear();
            for(int i = 0; i < opSize; i++) {
                m_strADNames.add(ops[i]);
            }
        }
 }
}
