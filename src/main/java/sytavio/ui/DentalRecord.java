/*
 * Builds and drives the dental record screen. The constructor reads settings and licence flags and
 * creates the tooth model, view, notes panel and managers. init attaches the server proxies,
 * createUI assembles the charts, quadrant menus and tabbed notebook, and addImagingComponent adds
 * the bottom tabs that swap panels beside the case history. setPatient passes a patient change to
 * every registered listener in registration order, enables tabs and menus from the user's
 * permissions, and may lock the record until an authorised user approves. Treatment plan and
 * attribute calls go straight to the dental record proxy; on failure they print the stack trace
 * and return null, return a partial list or show an error dialog.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;

import sytavio.auxs.AuxStuff;
import sytavio.auxs.ToothStringConstArray;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.enums.ToothSiteType;
import sytavio.materials.MaterialsMgr;
import sytavio.medicalhistory.EnableListener;
import sytavio.medicalhistory.MedHistManager;
import sytavio.medicalhistory.MedicalHistoryPanel;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.menus.DentalRecordServices;
import sytavio.model.Mouth;
import sytavio.module.DRModule;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNotesMgr;
import sytavio.radiology.RadiologyController;
import sytavio.res.ResDR;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.view.View;

import vallanix.res.ResResource;
import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.Obfuscator;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.DRConstants;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class DentalRecord
{

    /**
     * Set only in standalone mode by createUI; when present, clearImageSelection clears this
     * mockup instead of asking the imaging services.
     */
    private ImageSelectionMockup m_ImageSelectionMockup;
    
   /**
    * Flags for controlling module
    * 
    */
   public   boolean         m_HistoryMgrEnabled = true; // medical history
   public   boolean         m_MucosalEnabled    = true; // mucosal chart
   public   boolean         m_ExtraoralEnabled  = true; // extraoral chart
   public   boolean         m_PlanningEnabled   = true; // treatment planning
   public   boolean         m_ErgoEnabled       = true; // ergo creation
   /**
    * Both small modes are overwritten in createUI from the application when a module and app are
    * attached. Narrow mode drops the history column and the notebook; short mode moves tab strips
    * to the left.
    */
   public   boolean         m_SmallXMode        = false; // Narrow mode
   public   boolean         m_SmallYMode        = false; // Short mode
   /**
    * Static like the other settings flags, so the value read by the most recently constructed
    * instance applies to every instance.
    */
   public static boolean    m_UnapprovedNotesWarningEnabled  = true; // unapproved notes Mode

   public   int                 m_HighlightMode = 3;

  /**
    * Main object used to access dental modules
    */
    public DRModule          m_Module;
    
    private TreatmentPlanPanel      m_TreatmentPlanPanel2;

   private ErgoPanel                    m_ErgoPanel;

   /**
    * reference to main app frame
    */
   private Frame                        m_MainFrame;

   /**
    * login dialog used for approval signatures
    */
   private LoginDialog                  m_ApproveDialog;

   /**
    * current user info
    */
   private CUser                        m_CUser;

   /**
    * history controls
    */
    private MedicalHistoryPanel m_MedicalHistoryPanel;
    
    private RadiologyController     m_radController;
    
    private MedHistManager          m_MedicalHistory;


   /**
    * getHelpCode compares this pane's selected index with the tab constants. The history and
    * clinical record tabs are found by component identity through getTabIndex, because their
    * positions depend on short mode.
    */
   private JTabbedPane                  m_ClinicalViewsTabbedNotebook;// tabbed view of odontogram, medical hist,
                                                                     // treatment plan
   private Mouth                        m_Model;
   private View                         m_View;
   public StatusTextPane                m_StatusTextPane;

   /**
    * panel containing quadrant menus
    */
   private MenuPanel                    m_MenuPanel;

   /**
    * Bridge builder assist for tooth status
    */
   private BridgeBuilder                m_BridgeBuilder;

   /**
    * Main panel. Contains all elements, including tabbed view
    */
   private JPanel                       m_MainPanel;

   /**
    * proxy to all remote commends
    */
   private IDentalRecordProxy m_DentalRecordProxy;
   private IBaseProxy     m_BaseProxy;
   private IResourceProxy             m_ResourceProxy;

   /**
    * progress notes management used to handle all progress notes
    */
   private DentalNotesMgr           m_DentalNotesMgr;

   /**
    * reference to currently selected patient cpatient object
    */
   private CPatient                 m_CPatient;

   /**
    * Panel containing all progress notes. It is basically the
    * "Clinical Record Panel"
    */
   private CaseHistoryPanel         m_DentalNotesPanel;

   /**
    * Panel containing quadrant menu buttons
    */
   private JPanel                       m_MenuButtonsPanel;

   /**
    * Clinical record panel top section. Contains graphicalke treatment plan and
    * menu
    */
    private JPanel                       m_ClinicalPanelTop;

   /**
    * Clinical record panel. Contains panel top and progress notes panel
    */
   private JPanel                       m_ClinicalPanel;

   /**
    * Panel containing odontogram and treatment plan tabs
    */
    private ToothGraphicsPanel               m_ToothGraphics;

    private MucosalGraphicsPanel             m_MucosalGraphics;

    private ExtraoralGraphicsPanel           m_ExtraoralGraphics;
   
    private JPanel                           m_ToothGraphicsPanel;

    private JPanel                           m_MucosalGraphicsPanel;

    private JPanel                           m_ExtraoralGraphicsPanel;
   
   private JPanel                           m_MSelectionControlPanel;
    
   /**
    * m_ShowRestrictionLabel records whether showSelectionRestrictionLabel last got past its
    * enabled check; hideSelectionRestrictionLabel clears both flags.
    */
   private boolean            m_ShowRestrictionLabel;
   private boolean            m_RestrictionLabelShown;
/**
 * Gate for showSelectionRestrictionLabel: while it is false, that method returns at once and the
 * label stays blank.
 */
private boolean m_RestrictionLabelEnabled=false;

   /**
    * Indices compared with the clinical views notebook's selected index in getHelpCode.
    */
   public static final int     STATUS_TAB           = 0;

   public static final int     TREATMENT_PLAN_TAB   = 1;

   public static final int     TREATMENT_TAB        = 2;

   /**
    * Maps the selected notebook tab to a help code: index 0 gives 310 and index 1 gives 320. Any
    * other index, including -1 when nothing is selected, keeps the default 300.
    */
   public int getHelpCode()
   {

      int c  = 300;

      int tab = m_ClinicalViewsTabbedNotebook.getSelectedIndex();

      if (tab == STATUS_TAB)
      {
         c = 310;

      }
      else if (tab == TREATMENT_PLAN_TAB)
      {
         c = 320;
      }
      
      return c;
   }

   /**
    * Ignores indices outside 0..tabCount-1. The odontogram is always tab 0, but the mucosal and
    * extraoral tabs exist only when enabled. With mucosal off, the extraoral chart sits at index 1
    * and index 2 is rejected.
    */
   public void setGraphicsTabIndex(int index)
   {
      if (index >= m_StatusViewTabs.getTabCount() || index < 0 )
      {
         return;
      }
         
      m_StatusViewTabs.setSelectedIndex(index);
   }
   
   private TreatmentPlan m_treatmentPlan;

   private int PROGRESS_NOTES_ENTRIES = 0;

   private int m_TreatmentPlanID      = 0;

   /**
    * listener to respond to user selection and loading
    */
   private LinkedList   m_PatientChangeListeners  = new LinkedList();


   
   private boolean          m_Standalone;

   /**
    * Chooses the label tables in toothName: 1 selects the ADA tables, 0 the FDI tables, and any
    * other value yields "?". Because it is static, the last constructor to run decides it for
    * every instance.
    */
   private static int       m_TootNumberingSystem;
   

   /**
    * Static settings flags filled by the constructor from RxSettings; the last instance
    * constructed sets them for all instances.
    */
   public static boolean     m_ShowLargePerio;
   
   public static boolean     m_CreateApprovalNote;

   public static boolean     m_CreateExportNote;

   public static boolean     m_CreatePrintoutNote;
   
   public static boolean     m_2PointEnabled;
   public static boolean     m_4PointEnabled;
   public static boolean     m_6PointEnabled;

   private static final ToothStringConstArray   m_ToothToADAPrimary;
   
   private static final ToothStringConstArray   m_ToothToADA;

   public static final ToothStringConstArray    m_ToothToFDIPrimary;
   
    public static final ToothStringConstArray   m_ToothToFDI;

   /**
    * Fixed height of the top clinical row. The menu panel, its wrapper and m_ClinicalPanelTop are
    * all sized to this height.
    */
   public static final int     m_UH                   = 450 ;                      // positive part of q1-q4

   /**
    * Starts at 450 and is replaced in createUI by the preferred width of the quadrant menu buttons
    * panel. Being static, it holds the width from the latest createUI.
    */
   public static       int     m_MW                   = 450 ;                      // minimum width of left
                                                                                   // panel (menu buttons panel)
  
   private MaterialInfoDialog  m_MaterialInfoDialog;
   /**
    * Builds the four label tables once, when the class loads. Each table has four rows of eight
    * labels; toothName picks a table and ToothStringConstArray.get maps the tooth site into it.
    */
   static
   {
      // Permanent FDI labels, one row per quadrant in the order 1 to 4, each running from the
      // central incisor outward. For example, row 0 starts at "11" and ends at "18".
      String[][] v = new String[][] { {"11", "12", "13", "14", "15", "16", "17", "18"},
        {"21", "22", "23", "24", "25", "26", "27", "28"},
        {"31", "32", "33", "34", "35", "36", "37", "38"},
        {"41", "42", "43", "44", "45", "46", "47", "48"}};

      m_ToothToFDI = new ToothStringConstArray(v);

      // Primary FDI labels use the same layout with quadrants 5 to 8, so row 0 reads "51" to "58".
      String[][] v1 = new String[][] { {"51", "52", "53", "54", "55", "56", "57", "58"}, 
        {"61", "62", "63", "64", "65", "66", "67", "68"},
        {"71", "72", "73", "74", "75", "76", "77", "78"}, 
        {"81", "82", "83", "84", "85", "86", "87", "88"}};

      m_ToothToFDIPrimary = new ToothStringConstArray(v1);

      // ADA labels keep the same quadrant-row order but number the teeth continuously round the
      // arch. Row 0 therefore counts down from 8 to 1, while row 1 counts up from 9 to 16.
      String[][] v2 = new String[][] { {"8", "7", "6", "5", "4", "3", "2", "1"}, 
                                       {"9", "10", "11", "12", "13", "14", "15", "16"},
                                       {"24", "23", "22", "21", "20", "19", "18", "17"}, 
                                       {"25", "26", "27", "28", "29", "30", "31", "32"}};
      
      m_ToothToADA = new ToothStringConstArray(v2);

      // Primary ADA labels are letters. Only the first five slots of each row are lettered; the
      // rest hold "?", which toothName returns unchanged for those sites.
      String[][] v3 = new String[][] { {"E", "D", "C", "B", "A", "?", "?", "?"}, 
                                       {"F", "G", "H", "I", "J", "?", "?", "?"},
                                       {"O", "N", "M", "L", "K", "?", "?", "?"}, 
                                       {"P", "Q", "R", "S", "T", "?", "?", "?"}};
   
      
      m_ToothToADAPrimary = new ToothStringConstArray(v3);

     
   }

   /**
    * Parsed clinical content tree passed to the constructor. createUI builds the quadrant menus,
    * content search and medical condition list from it, and setPatient resolves note menu paths
    * against it.
    */
   private RootDesc           m_ClinicalContent;

   private JTabbedPane          m_BottomPanel;
   private JPopupMenu   m_CaseHistoryPopup;
   private JLabel  m_SelectionRestriction;
   private DentalMenuItem m_SelectionRestrictionItem;
   private String m_SelectionRestrictionText;
   private JTabbedPane m_SmallHistory;
   private JPanel m_NGFHistory;
   /**
    * Package-visible tab pane holding the odontogram, mucosal and extraoral chart panels, built in
    * createUI.
    */
   JTabbedPane m_StatusViewTabs;
   private ContentSearchDialog m_ContentSearchDialog;

   public JLabel getSelectionRestrictionLabel()
   {
      return m_SelectionRestriction;
   }
   public void setSelectionRestrictionLabel(String label)
   {
      m_SelectionRestriction.setText(label);
   }
   
  
   public DentalMenuItem getSelectionRestrictionItem()
   {
      return m_SelectionRestrictionItem;
   }
   
   /**
    * Stores the item that restricts selection. For a non-null item, the restriction text is built
    * from MenuViewItem.whyCannotExecute and the odontogram panel is repainted; an item that clears
    * the initial selection switches the model into addition selection mode. A null item drops the
    * text and hides the label.
    */
   public void setSelectionRestrictionItem(DentalMenuItem item)
   {
      
      m_SelectionRestrictionItem = item;
      if (item != null )
      {
         String wce =  MenuViewItem.whyCannotExecute(this, item, true);
         m_SelectionRestrictionText="Selection Restricted To:"+wce;
         m_ToothGraphicsPanel.repaint(0,0,m_ToothGraphicsPanel.getWidth(), m_ToothGraphicsPanel.getHeight());

         // Clear the initial state
         if(item.isClearInitial()){
            m_Model.activateAdditionSelectionMode();
         }
      }
      else
      {
         m_SelectionRestrictionText = null;
         hideSelectionRestrictionLabel();
      }

      // Adding the selection to the initial one.
      if ((item == null || !item.isClearInitial()) && m_Model.isInAdditionSelectionMode() && m_Model.getCurrentSelection().isEmpty()){
         m_Model.restoreInitialSelection();
      }
      
   }

   public boolean isShowingSelectionRestrictionLabel()
   {
      return m_ShowRestrictionLabel;
   }
   /**
    * Uses the text stored by setSelectionRestrictionItem, colours the label yellow and gives the
    * odontogram a 3-pixel yellow line border.
    */
   public void showSelectionRestrictionLabel()
   {
      if (!m_RestrictionLabelEnabled)
         return;
      
      m_ShowRestrictionLabel = true;

      setSelectionRestrictionLabel(m_SelectionRestrictionText);
      m_SelectionRestriction.setBackground(Color.YELLOW);
      m_SelectionRestriction.setOpaque(true);
      m_ToothGraphics.setBorder(BorderFactory.createLineBorder(Color.YELLOW, 3));
   }
   public void hideSelectionRestrictionLabel()
   {
      m_ShowRestrictionLabel = false;
      m_RestrictionLabelShown = false;
      // A single space, rather than an empty string, keeps the label's text height, so the
      // odontogram below it does not move when the restriction is hidden.
      setSelectionRestrictionLabel(" ");
      m_SelectionRestriction.setOpaque(false);
      // The empty border is 3 pixels wide, like the yellow line border, so swapping between them
      // does not resize the odontogram.
      m_ToothGraphics.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
   }
   
   public JPopupMenu getCaseHistoryPopup()
   {
      return m_CaseHistoryPopup;
   }

   public JComponent getParentForInputDialog()
   {
      return m_MenuPanel.getMenuScroll();
   }

   public TreatmentPlanPanel getTreatmentPlanPanel2()
   {
      return m_TreatmentPlanPanel2;
   }
   
   public RootDesc getClinicalContent()
   {
      return m_ClinicalContent;
   }

   public IBaseProxy getBaseProxy()
   {
      return m_BaseProxy;
   }

   /**
    * Prefers the server clock. With no base proxy, or when the proxy call throws, it falls back to
    * the local time from RxTimeTools.
    */
   public RxDateTime getServerTime()
   {
      if (m_BaseProxy != null)
      {
         try
         {
            return m_BaseProxy.getServerTime();
         }
         catch (Exception e)
         {
            return RxTimeTools.getRxDateTime() ;
         }
      }

      return RxTimeTools.getRxDateTime();
   }

   /**
    * These service getters return null until init has supplied a module, so any caller before init
    * must handle null.
    */
   public I3DImagingServices get3DImaginServices()
   {      
       if( m_Module == null ) {
           return null;
       }
       
       return m_Module.get3DImaginServices();
  }

   public IImagingServices getImaginServices()
   {
       if( m_Module == null ) {
           return null;
       }
       return m_Module.getImaginServices();
   }

   public IDRImagingServices getDRImaginServices()
   {
       if( m_Module == null ) {
           return null;
       }
       
       return m_Module.getDRImaginServices();
 }
   
   public DentalRecordServices getDentalRecordServices(){
       if( m_Module == null ) {
           return null;
       }
       
       return m_Module.getDentalRecordServices();
   }

   public boolean inStandAloneMode()
   {
       return m_Standalone;
   }
   
  
   public void resetTabs()
   {
   }
   
   public MedHistManager getMedicalHistoryMgr()
   {
       return m_MedicalHistory;
   }

   public BridgeBuilder getBridgeBuilder()
   {
      return m_BridgeBuilder;
   }

   public JComponent getProgressNotesPanel()
   {
      return m_DentalNotesPanel.getPanel();
   }

   public StatusTextPane getStatusTextPanel()
   {
      return m_StatusTextPane;
   }

   public CaseHistoryPanel getCaseHistoryPanel()
   {
      return m_DentalNotesPanel;
   }
   
   public ErgoPanel getErgoPanel()
   {
       return m_ErgoPanel;
   }
   
   public JTabbedPane getBottomPanel()
   {
      return m_BottomPanel;
   }

  /**
   * Fetches the clinical content bytes from the proxy, reads them through the Decrypt input stream
   * and parses them into a RootDesc tree. Any exception, including one from a null proxy or
   * malformed data, is printed and null is returned, so callers must check the result.
   */
  public static RootDesc loadMenus(IDentalRecordProxy  proxy)
   {
      InputStream in = null;
      
      byte[]   arr = null;
      
      ByteArrayInputStream  bis = null;
      
      try
      {
         arr = proxy.getClinicalContent();
         
         in = new Obfuscator.Decrypt(new ByteArrayInputStream(arr));
         
         return RootDesc.readFromStream(in);
      }
      catch (Exception ex)
      {
         ex.printStackTrace(System.out);
      }
      
      return null;
   }
   

   /**
    * Wraps the component in a horizontal box with glue on both sides, so extra width is split
    * evenly and the component stays centred.
    */
   public JPanel centerHorizontally(JComponent c)
   {
      JPanel t = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      t.add(Box.createHorizontalGlue());
      t.add(c);
      t.add(Box.createHorizontalGlue());
      return t;
   }

   private StatusTextPane createStatusTextPane()
   {
      return new StatusTextPane(this);
   }

   public LoginDialog getApproveDialog()
   {
      return m_ApproveDialog;
   }

   public Frame getMainFrame()
   {
      return m_MainFrame;
   }

   /**
    * Pins size, minimum, preferred and maximum to one dimension, so BoxLayout neither stretches
    * nor shrinks the component.
    */
   private void sizer(JComponent c, Dimension d)
   {
      c.setSize(d);
      c.setMinimumSize(d);
      c.setPreferredSize(d);
      c.setMaximumSize(d);
   }

   /**
    * Creates the dental record ui
    */
   public void createUI(Frame mainframe)
   {
      // Expects the constructor and init to have run. It uses the notes panel, model, view and
      // clinical content from the constructor, and the resource proxy and module from init.
      // Without init, the approval dialog gets a null resource proxy and the small modes keep
      // their field values. m_MainFrame becomes the owner of the dialogs created here.
      m_MainFrame = mainframe;

      m_MaterialInfoDialog = new MaterialInfoDialog(this);
      // dental notes
      m_DentalNotesPanel.initGUI();

      m_StatusTextPane = createStatusTextPane();
      

      // Password entry is required when setting 7 is 0, and card swipe when setting 12 is
      // positive. Both feed the approval LoginDialog, which is used for signatures and for the
      // lockout in setPatient.
      boolean m_PasswordRequired = (RxSettings.getGN(7, 0) == 0);
      
      boolean       m_SwipeRequired      = RxSettings.getGN(12, 0) > 0;
      
      m_ApproveDialog = new LoginDialog(m_MainFrame, m_ResourceProxy, true, m_PasswordRequired, ResDR.L_APPROVAL, ResDR.T_ERR_APPROVAL, true, m_SwipeRequired, true);
      m_ApproveDialog.setHelpText("-");

      // All three chart panels are built on the same model and view instances.
      m_ToothGraphics = new ToothGraphicsPanel(this, m_View, m_Model);
      m_ToothGraphics.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
      m_ToothGraphicsPanel = new JPanel() {
              @Override
              public void paint(Graphics g)
              {
                 super.paint(g);
              }
      };
      
      // Vertical stack of spacer, selection controls, restriction label and odontogram. Every
      // child gets x-alignment 0.5 so BoxLayout centres them in the column.
      m_ToothGraphicsPanel.setLayout(new BoxLayout(m_ToothGraphicsPanel, BoxLayout.Y_AXIS));
      m_ToothGraphicsPanel.add(Box.createVerticalStrut(6));
      JPanel selectionControlPanel = new SelectionControlPanel(this, m_Model, true);
      m_ToothGraphicsPanel.setAlignmentX(.5f);
      selectionControlPanel.setAlignmentX(.5f);
      m_ToothGraphicsPanel.add(selectionControlPanel);
      m_SelectionRestriction = new JLabel(" ");
      m_SelectionRestriction.setAlignmentX(.5f);
      m_ToothGraphicsPanel.add(m_SelectionRestriction);
      m_ToothGraphics.setAlignmentX(.5f);
      m_ToothGraphicsPanel.add(m_ToothGraphics);
      
      // The mucosal and extraoral tabs repeat the stack without the restriction label, adding a
      // spacer after the selection controls. Both are built even when their tab is disabled.
      m_MucosalGraphics = new MucosalGraphicsPanel(this, m_View, m_Model);
      m_MucosalGraphicsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      m_MucosalGraphicsPanel.add(Box.createVerticalStrut(6));
      m_MSelectionControlPanel = new SelectionControlPanel(this, m_Model, false);
      m_MSelectionControlPanel.setAlignmentX(.5f);
      m_MucosalGraphicsPanel.add(m_MSelectionControlPanel);
      m_MucosalGraphicsPanel.add(Box.createVerticalStrut(6));
      m_MucosalGraphicsPanel.add(m_MucosalGraphics);
      
      m_ExtraoralGraphics = new ExtraoralGraphicsPanel(this, m_View, m_Model);
      m_ExtraoralGraphicsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      m_ExtraoralGraphicsPanel.add(Box.createVerticalStrut(6));
      m_MSelectionControlPanel = new SelectionControlPanel(this, m_Model, false);
      m_MSelectionControlPanel.setAlignmentX(.5f);
      m_ExtraoralGraphicsPanel.add(m_MSelectionControlPanel);
      m_ExtraoralGraphicsPanel.add(Box.createVerticalStrut(6));
      m_ExtraoralGraphicsPanel.add(m_ExtraoralGraphics);

      
      m_MenuButtonsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      m_MenuButtonsPanel.setOpaque(false);
     
      // The clinical content fills the buttons panel. Its minimum and maximum are then pinned to
      // its preferred size, so the quadrant menu column keeps its natural width.
      m_ClinicalContent.createUserInterface(this, m_ClinicalContent, m_MenuButtonsPanel, false);
      
      m_MenuButtonsPanel.setMinimumSize(m_MenuButtonsPanel.getPreferredSize());
      m_MenuButtonsPanel.setMaximumSize(m_MenuButtonsPanel.getPreferredSize());
      m_MenuPanel = new MenuPanel(this, m_MenuButtonsPanel);
      m_MenuPanel.setOpaque(false);
      
      // Shared static width. The menu panel and the wrapper below are both sized to this width and
      // to m_UH, which is 450 pixels tall.
      m_MW = (int )m_MenuButtonsPanel.getPreferredSize().getWidth();

         sizer(m_MenuPanel, new Dimension((int)m_MenuButtonsPanel.getPreferredSize().getWidth(), m_UH));
      
      // The odontogram tab is always added first. Mucosal and extraoral follow only when enabled
      // by licensing, and the whole tab pane is fixed at 613 by 450.
      m_StatusViewTabs = new JTabbedPane();
      m_StatusViewTabs.setBackground(LAFConstants.TAB_BLUE);
      m_StatusViewTabs.setOpaque(false);
      m_StatusViewTabs.setAlignmentX(0.0f);
      m_StatusViewTabs.setAlignmentY(0.0f);
      m_StatusViewTabs.addTab(ResDR.TAB_ODONTOGRAM, m_ToothGraphicsPanel);
      if( m_MucosalEnabled )
         m_StatusViewTabs.addTab(ResDR.TAB_MUCOSAL_CHART, m_MucosalGraphicsPanel);
      if( m_ExtraoralEnabled )
         m_StatusViewTabs.addTab(ResDR.TAB_OCCLUSAL_CHART, m_ExtraoralGraphicsPanel);
      Dimension views = new Dimension(613,450);
      sizer(m_StatusViewTabs, views);
     
      m_ClinicalPanelTop = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      
      m_ClinicalPanelTop.setOpaque(false);
      // The application's small modes override the defaults here, before any layout choice below
      // depends on them.
      if(m_Module != null && m_Module.getApp() != null){
   	   m_SmallXMode        = m_Module.getApp().isInSmallXMode();
   	   m_SmallYMode        = m_Module.getApp().isInSmallYMode();
      }
      // Column with the status text pane above a hidden small history tab pane, which
      // showSmallHistory fills when the notes are hidden. In narrow mode this column is left out
      // of the top row.
      m_NGFHistory = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      m_NGFHistory.setOpaque(false);
      m_SmallHistory = new JTabbedPane();
      m_NGFHistory.add(m_StatusTextPane);
      m_NGFHistory.add(m_SmallHistory);
      
      m_SmallHistory.setVisible(false);
      if(!m_SmallXMode)
        m_ClinicalPanelTop.add(m_NGFHistory);
      
      
      m_ClinicalPanelTop.add(m_StatusViewTabs);
      if( m_SmallXMode )
         m_ClinicalPanelTop.add(Box.createHorizontalGlue());

      // Fixed-size holder for the menu area. bojoing inside it has a null layout, so the listeners
      // below set the bounds of the menu panel, root pane and search field explicitly.
      final JPanel wrapper = new JPanel();
      wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
      wrapper.setOpaque(false);
      sizer(wrapper, new Dimension((int)m_MenuButtonsPanel.getPreferredSize().getWidth(), m_UH));

      
      JPanel bojoing  = new JPanel();
      bojoing.setOpaque(false);
      bojoing.setLayout(null );

      
      wrapper.add(bojoing );
      // Pressing Enter in the search field runs this action. The content search dialog is created
      // on first use, given the field's current text and shown if hidden.
      AbstractAction searchCC = new AbstractAction("S")
      {
		public void actionPerformed(ActionEvent ae)
		{
			// open content search dialog and activate it
			if( m_ContentSearchDialog == null )
				m_ContentSearchDialog = new ContentSearchDialog(m_ClinicalContent, m_Model, m_MenuPanel);

			m_ContentSearchDialog.setSearchString(((JTextField)m_SearchCC).getText());
			if( ! m_ContentSearchDialog.isVisible() ) {
				m_ContentSearchDialog.setVisible(true);				
			}
			// Move focus back to search string text field 
			SwingUtilities.invokeLater( new Runnable(){
				public void run()
				{
					// Queued with invokeLater so the focus request runs after the events that show
					// the dialog have been handled.
					m_SearchCC.requestFocus();
				}});
		}};
		
		// The field is created after the action but before the action can fire; the action reads
		// m_SearchCC only when Enter is pressed. The field joins bojoing only outside standalone
		// mode, although its bounds are set either way.
		m_SearchCC = new JTextField(10);
		((JTextField)m_SearchCC).addActionListener(searchCC);
		m_SearchCC.setToolTipText("Search Clinical Content");
		
		if( ! m_Standalone )
			bojoing.add(m_SearchCC);
      
		
		
		// Creates the shared radiology controller with the menu panel and case history panel, then
		// fetches it back through getInstance. The menu root pane is registered under key 4; the
		// case history root pane is registered later under key 5.
		RadiologyController.createController(this,getMenuPanel(),getCaseHistoryPanel());
	    m_radController = RadiologyController.getInstance();
	    final ConfigurableRootPane menuRootPane = new ConfigurableRootPane();
	    
	    m_radController.registerRootPane(4, menuRootPane );
	    
      
      bojoing.add(menuRootPane);
      
      // With a null layout the children have no size, so their bounds are set once the wrapper is
      // showing. The search field is 90 by 22 pixels at the right edge; for example, a
      // 450-pixel-wide wrapper puts it at x 359.
      m_ClinicalPanelTop.addHierarchyListener(new HierarchyListener(){

   	@Override
   	public void hierarchyChanged(HierarchyEvent e)
   	{
   		if( wrapper.isShowing() ) {
            Dimension size =  wrapper.getSize();
            Insets insets = wrapper.getInsets();

            
            
            m_MenuPanel.setBounds(insets.left, insets.top, size.width, size.height);
            menuRootPane.setBounds(insets.left, insets.top, size.width, size.height);
            m_SearchCC.setBounds(size.width-90-1, insets.top+0, 90, 22);
         }
   		
   	}});
      
      // Repeats the same bounds calculation on every resize, move, show and hide of the wrapper,
      // so the menu area follows the wrapper's size after the first layout.
      wrapper.addComponentListener(new ComponentListener()
      {

         @Override
         public void componentHidden(ComponentEvent e)
         {
            resize();
         }

         @Override
         public void componentMoved(ComponentEvent e)
         {
            resize();
         }

         @Override
         public void componentResized(ComponentEvent e)
         {
            resize();
         }

         @Override
         public void componentShown(ComponentEvent e)
         {
            resize();
         }
         
         void resize()
         {
    		if( wrapper.isShowing() ) {
               Dimension size =  wrapper.getSize();
               Insets insets = wrapper.getInsets();

               
               
               m_MenuPanel.setBounds(insets.left, insets.top, size.width, size.height);
               menuRootPane.setBounds(insets.left, insets.top, size.width, size.height);
               m_SearchCC.setBounds(size.width -90-1, insets.top+0,90 , 22);
            }
         }
      });

      m_ClinicalPanelTop.add(wrapper);
      
      // A width of 9999 lets the top row stretch sideways in the vertical BoxLayout, while its
      // height stays at m_UH.
      Dimension top = new Dimension(9999,m_UH);
      m_ClinicalPanelTop.setPreferredSize(top);
      m_ClinicalPanelTop.setMaximumSize(top);
      
      m_ClinicalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      m_ClinicalPanel.setOpaque(false);

      m_ClinicalPanel.add(m_ClinicalPanelTop);

      // In short mode the notebook's tabs sit on the left edge to save height.
      m_ClinicalViewsTabbedNotebook = new JTabbedPane();
      if( m_SmallYMode )
         m_ClinicalViewsTabbedNotebook.setTabPlacement(JTabbedPane.LEFT);
      m_ClinicalViewsTabbedNotebook.setBackground(LAFConstants.TAB_BLUE);

      if( getMedicalHistoryMgr() != null )
      {
          // The medical history manager calls this listener to enable or disable the clinical
          // record tab. In standalone mode the tab stays enabled, and its background switches
          // between tab blue and the plain background to show the state.
          m_MedicalHistoryPanel = m_MedicalHistory.createMedicalHistoryPanel(new EnableListener(){

       	@Override
       	public void setEnabled(boolean b)
       	{
       		boolean enabled = b || m_Standalone;
       		
       		
       		
       		int i = getTabIndex(m_ClinicalViewsTabbedNotebook, m_ClinicalPanel);
       		if( i >= 0 ) {
       			
       			m_ClinicalViewsTabbedNotebook.setEnabledAt(i, enabled);
       			
       			if( enabled )
       				m_ClinicalViewsTabbedNotebook.setBackgroundAt(i, LAFConstants.TAB_BLUE);
       			else
       				m_ClinicalViewsTabbedNotebook.setBackgroundAt(i, LAFConstants.BACKGROUND);
       		}
       	
       	}});
        	  // Guards switching to the clinical record tab while medical history entries are
        	  // unsaved. Save Changes commits first; Continue Anyway, or closing the dialog (which
        	  // returns -1), proceeds; Cancel sends the user back to the history tab.
        	  m_ClinicalViewsTabbedNotebook.getModel().addChangeListener(new ChangeListener() {

         	@Override
         	public void stateChanged(ChangeEvent ce)
         	{
         		int ind = m_ClinicalViewsTabbedNotebook.getSelectedIndex();
         		
         		int i = getTabIndex(m_ClinicalViewsTabbedNotebook, m_ClinicalPanel);
         		
         		if( i >= 0 && ind == i ) {
         			
         			if( getMedicalHistoryMgr().isDirty() ) {
                 		
         				// One or more Medical Conditions where modified 
                		Object[] options = {"Save Changes", "Continue Anyway", "Cancel"};
                		int n = JOptionPane.showOptionDialog( m_MainFrame,                   	
                				"Please review the changes in the Medical/Dental History Screen and Save or Revert.",
                				"You Have Unsaved Medical/Dental History Entries",
                				JOptionPane.YES_NO_OPTION,
                				JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
                		if ( n == 0)
                		{
                			// Save
                  		getMedicalHistoryMgr().commitSave();
                			
                		}
         			
                   		 // The reselection is queued with invokeLater so it happens after the
                   		 // current tab change has finished, not inside the change event.
                   		 if ( n == 2)
                   			 // cancel
                   			 SwingUtilities.invokeLater(new Runnable(){

									@Override
									public void run()
									{
		         			int ii = getTabIndex(m_ClinicalViewsTabbedNotebook, m_MedicalHistoryPanel);
		         			
		         			if( ii >= 0 )
		         				m_ClinicalViewsTabbedNotebook.setSelectedIndex(ii);
                   }}
                   			 );
         			}
         	
         		}
         	}});
      }
      // Outside standalone mode, the medical conditions come from the clinical content's history
      // list.
      if( ! m_Standalone && getMedicalHistoryMgr() != null)
    	  getMedicalHistoryMgr().setupMedicalConditions(m_ClinicalContent.getMedHistList());

      // Tab order depends on short mode: there the clinical record comes before the medical
      // history tab, otherwise after it. Outside standalone mode both tabs start disabled until
      // setPatient enables them from the user's permissions.
      if( m_SmallYMode )
      	m_ClinicalViewsTabbedNotebook.addTab(ResDR.TAB_CLINICAL_RECORD, m_ClinicalPanel); 

      if( m_MedicalHistoryPanel != null )
      {
          m_ClinicalViewsTabbedNotebook.addTab(ResDR.TAB_MEDICAL_AND_DENTAL_HISTORY, m_MedicalHistoryPanel);
          int ind = getTabIndex(m_ClinicalViewsTabbedNotebook, m_MedicalHistoryPanel);
          if( ind >= 0 ) {
        	  if( m_Standalone )
        		  m_ClinicalViewsTabbedNotebook.setEnabledAt(ind, true);
        	  else
        		  m_ClinicalViewsTabbedNotebook.setEnabledAt(ind, false);
        	  
        	  // The history tab is the last tab at this point, so getTabCount()-1 colours it.
        	  m_ClinicalViewsTabbedNotebook.setBackgroundAt(m_ClinicalViewsTabbedNotebook.getTabCount()-1, LAFConstants.TAB_BLUE);
          }
      }
  
      if( ! m_SmallYMode )
         m_ClinicalViewsTabbedNotebook.addTab(ResDR.TAB_CLINICAL_RECORD, m_ClinicalPanel);      
      
      if( m_ClinicalViewsTabbedNotebook.getTabCount() > 0 )
         m_ClinicalViewsTabbedNotebook.setBackgroundAt(m_ClinicalViewsTabbedNotebook.getTabCount()-1, LAFConstants.TAB_BLUE);

      int ind = getTabIndex(m_ClinicalViewsTabbedNotebook, m_ClinicalPanel);
      if( ind >= 0 ) {
    	  if( m_Standalone )
    		  m_ClinicalViewsTabbedNotebook.setEnabledAt(ind, true);
    	  else
    		  m_ClinicalViewsTabbedNotebook.setEnabledAt(ind, false);
    	  
      }
      // The main panel holds the notebook or, in narrow mode, only the clinical panel, so the
      // medical history tab is then not part of the main panel.
      JPanel t2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      t2.setBackground(LAFConstants.TAB_BLUE);
      if( ! m_SmallXMode )
      	t2.add(m_ClinicalViewsTabbedNotebook);
      else
        	t2.add(m_ClinicalPanel);
      
      m_MainPanel = t2;

      
  		// The plan panel is registered as both a patient change listener and a dental note
  		// listener, so it follows patient switches and note changes. With planning disabled, the
  		// static hidePlanTabs is called instead.
  		if( m_PlanningEnabled )
		{
			m_TreatmentPlanPanel2 = new TreatmentPlanPanel(this);
			addPatientChangeListener(m_TreatmentPlanPanel2);
			m_DentalNotesMgr.addDentalNoteListener(m_TreatmentPlanPanel2);
		}
  		else
  		{
  			TreatmentPlanPanel.hidePlanTabs(this);
  		}
      // The ergo panel exists only outside standalone mode and only when m_ErgoEnabled is true.
      if( m_ErgoEnabled && ! m_Standalone ){
        m_ErgoPanel = new ErgoPanel(this,getApp());
        addPatientChangeListener(m_ErgoPanel);
     }
      
      // Note listeners are added in this order: notes panel, model, status text pane, then the
      // optional charts and the ergo panel. The plan panel was registered above, before all of
      // them.
      m_DentalNotesMgr.addDentalNoteListener(m_DentalNotesPanel);
      m_DentalNotesMgr.addDentalNoteListener(m_Model);
      // add status text pane as a listener
      m_DentalNotesMgr.addDentalNoteListener(m_StatusTextPane);
      

      
      if( m_MucosalEnabled ) {
          // add mucosal chart as a listener
          m_DentalNotesMgr.addDentalNoteListener(m_MucosalGraphics);
          }

      if( m_ExtraoralEnabled ) {
        // add ex. chart as a listener
          m_DentalNotesMgr.addDentalNoteListener(m_ExtraoralGraphics);
          }
   
      if( m_ErgoEnabled && ! m_Standalone )
          m_DentalNotesMgr.addDentalNoteListener(m_ErgoPanel);
      
      // Standalone mode gets its own bottom row. It holds the case history root pane, registered
      // under key 5, and an image selection mockup that clearImageSelection then uses.
      if(m_Standalone) {
    	  JPanel bottom = AuxStuff.createHorizontalBox();
    	  // The radiology controller lays out the menu and the case history once both root panes are registered.
    	  ConfigurableRootPane caseRootPane = new ConfigurableRootPane();
    	  bottom.add(caseRootPane);
    	  m_radController.registerRootPane(5, caseRootPane);
    	  bottom.add(m_ImageSelectionMockup = new ImageSelectionMockup(this));
    	  m_ClinicalPanel.add(bottom);
    	  
      }
    
      
   }

   /**
    * Returns true when no radiology controller exists, as before createUI; otherwise the
    * controller reports where the menu panel currently sits.
    */
   public boolean isMenuPanelInDR()
   {
   	boolean isInDR = true;
      if( m_radController != null )
         isInDR = m_radController.isMenuPanelCurrentlyInDR();
   	
   	return isInDR;
   }
   
   /**
    * Non-static inner panel placed in the History tab and registered on the bottom tab pane as
    * change and component listener. Through the outer fields it swaps the last child of
    * m_OrigImgPanel between the overview and the panel belonging to the selected tab.
    */
   class AlwaysShowingPanel extends JPanel implements ChangeListener, ComponentListener
{
	private LinkedList<JComponent> m_Tabs = new LinkedList<JComponent>();
	private JTabbedPane m_TabPane;
	
	private LinkedList<Integer> m_NormalTabs = new LinkedList<Integer>();
	
	/**
	 * Null entries in tabs are dropped, so m_Tabs holds zero, one or two panels. normaltabs lists
	 * the indices where the panel hides itself and may be null.
	 */
	public AlwaysShowingPanel( JTabbedPane tab, JComponent[] tabs, int[] normaltabs){
		
		m_TabPane = tab;
		
		for( JComponent c : tabs)
			if( c != null)
				m_Tabs.add(c);
		
		if( normaltabs != null )
			for( int i : normaltabs )
				m_NormalTabs.add(i);
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
	
		super.paintComponent(g);
	}
	
	/**
	 * JTabbedPane hides the previously selected tab component by calling setVisible(false).
	 * Ignoring that call keeps this panel on screen under the other tabs; only stateChanged
	 * changes visibility, through super.setVisible.
	 */
	@Override
	public void setVisible(boolean visible){}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		JTabbedPane tabPane = (JTabbedPane)e.getSource();
 		JPanel comp1 = null;
		JPanel comp2 = null;

		// History tab: show the panel and, if the last child of m_OrigImgPanel is the progress
		// panel, put the overview back in that slot.
		if( tabPane.getSelectedIndex() == 0 ) {
			super.setVisible(true);
			
			int i = m_OrigImgPanel.getComponentCount() ;
			if( i > 0 ) {
				if (m_OrigImgPanel.getComponent(i-1)== m_ProgressPanel) {
 					
					m_OrigImgPanel.remove(m_ProgressPanel);
					m_OrigImgPanel.add(m_OverviewPanel);

					if (!m_OverviewVisible)
		 				m_OverviewPanel.setVisible(false);
		 			else
		 				m_OverviewPanel.setVisible(true);

		 			m_ShowingPanel  = 	m_OverviewPanel;
				}
			}
			return;			
		}
		
		// Tabs listed as normal show their own content, so this panel hides. With planning
		// enabled, index 1 is the Planning tab.
		if( m_NormalTabs.contains(tabPane.getSelectedIndex())) {
			super.setVisible(false);
			return;
		}
 		

		// Picks the panel for the selected tab. With planning and ergo both present the tabs are
		// History, Planning, Progress and Ergo: index 3 shows the ergo panel, index 2 the selected
		// plan panel, and comp2 is the other panel that may need swapping out. With a single
		// panel, that panel is used for every such tab.
		if( m_Tabs.size() < 2)
			comp1 = (JPanel)m_Tabs.get(0);
		else if( tabPane.getSelectedIndex() == 3) {
			comp1 = (JPanel)m_Tabs.get(1);
			comp2 = (JPanel)m_Tabs.get(0);
		}
		else {
			comp1 = (JPanel)m_Tabs.get(0);
			comp2 = (JPanel)m_Tabs.get(1);
		}
 			
 			// The chosen panel becomes m_ProgressPanel and replaces whichever of the overview or
 			// comp2 fills the last slot. Its visibility follows m_OverviewVisible, so a hidden
 			// overview side stays hidden.
 			m_ProgressPanel = comp1;
 			super.setVisible(true);

 			int i = m_OrigImgPanel.getComponentCount() ;
			if( i > 0 ) {
				if (m_OrigImgPanel.getComponent(i-1)== m_OverviewPanel) {
 					
					m_OrigImgPanel.remove(m_OverviewPanel);
					m_OrigImgPanel.add(m_ProgressPanel);

					if (!m_OverviewVisible)
		 				m_ProgressPanel.setVisible(false);
		 			else
		 				m_ProgressPanel.setVisible(true);

		 			m_ShowingPanel  = 	m_ProgressPanel;
				}
				if (m_OrigImgPanel.getComponent(i-1)== comp2) {
 					
					m_OrigImgPanel.remove(comp2);
					m_OrigImgPanel.add(m_ProgressPanel);

					if (!m_OverviewVisible)
		 				m_ProgressPanel.setVisible(false);
		 			else
		 				m_ProgressPanel.setVisible(true);

		 			m_ShowingPanel  = 	m_ProgressPanel;
				}
			}
 		}

	/**
	 * Keeps this panel the same size as the selected tab's component, so it fills the visible tab
	 * area.
	 */
	@Override
	public void componentResized(ComponentEvent e)
	{
		JTabbedPane tabPane = (JTabbedPane)e.getSource();
		Component selected = tabPane.getComponentAt(tabPane.getSelectedIndex());
		this.setSize(selected.getSize());
		this.validate();
	}

	@Override
	public void componentMoved(ComponentEvent e){}

	@Override
	public void componentShown(ComponentEvent e){}

	@Override
	public void componentHidden(ComponentEvent e){}
}
   
   /**
    * variable to toggle between overview and progress notes 
    */
   private boolean               m_OverviewVisible = true;
   /**
    * Horizontal state used by expandCollapse. Both flags true is the normal split;
    * m_OverviewVisible false means the notes fill the width, and m_NotesVisible false means the
    * overview side does.
    */
   private boolean               m_NotesVisible = true;
   
     /**
      * Arrow icons shared by the expand, collapse and vertical buttons. Each button swaps its
      * icon, rollover icon and tooltip as the state flips.
      */
     private static final ImageIcon m_ExpandLeft = ResResource.loadIcon("i_ch_expand_left.png"); 
     private static final ImageIcon m_ExpandRight = ResResource.loadIcon("i_ch_expand_right.png"); 
     private static final ImageIcon m_ExpandLeftRollover = ResResource.loadIcon("i_ch_expand_left_rollover.png"); 
     private static final ImageIcon m_ExpandRightRollover = ResResource.loadIcon("i_ch_expand_right_rollover.png"); 
     private static final ImageIcon m_ExpandUp = ResResource.loadIcon("i_ch_expand_up.png"); 
     private static final ImageIcon m_ExpandUpRollover = ResResource.loadIcon("i_ch_expand_up_rollover.png"); 
     private static final ImageIcon m_ExpandDown = ResResource.loadIcon("i_ch_expand_down.png"); 
     private static final ImageIcon m_ExpandDownRollover = ResResource.loadIcon("i_ch_expand_down_rollover.png"); 
     
     private JButton           m_Expand;
     private JButton           m_Collapse;
     
     private JButton           m_CollapseUp;
     private JButton           m_CollapseDown;
   private JPanel            m_OverviewPanel;
   private JPanel						m_ProgressPanel; 
   /**
    * m_ImgPanel is the AlwaysShowingPanel in the History tab. m_OrigImgPanel is the imaging
    * component inside it whose last child is swapped, and m_ShowingPanel is the panel currently in
    * that slot.
    */
   private AlwaysShowingPanel m_ImgPanel;
   private JPanel						m_OrigImgPanel; 
   private JPanel						m_ShowingPanel;

   private JComponent	m_SearchCC;
   
   /**
    * When the notes are visible, hides them and widens the overview side through
    * expandCollapse(false).
    */
   public void expandHorizontal() 
   {
      if (m_NotesVisible)
         expandCollapse(false);
   }

   /**
    * When the notes are hidden, expandCollapse(true) takes its restore branch and shows both sides
    * again.
    */
   public void collapseHorizontal()
   {
	    if (!m_NotesVisible)
	         expandCollapse(true);
   }
   /**
    * Only reveals the top clinical row if it is hidden, and resets the vertical button to its
    * expand-up look; it never hides the row.
    */
   public void collapseVertical()
   {
	    if (!m_ClinicalPanelTop.isVisible()) {
	    	m_ClinicalPanelTop.setVisible(true);
	    	
	    	m_CollapseUp.setIcon(m_ExpandUp);
	    	m_CollapseUp.setRolloverIcon(m_ExpandUpRollover);
	    	m_CollapseUp.setToolTipText(ResDR.TIP_CH_EXPAND_UP);   	
	    	
	    	
	    }
   }
   
   /**
    * Vertically expanded means the top clinical row is hidden, which leaves the bottom tabs the
    * full height.
    */
   public boolean isVerticalExpanded()
   {
   	return ! m_ClinicalPanelTop.isVisible();
   }
   
   public void toggleExpandCollapseVertical()
   { 	
   	
   	// Reuses the vertical button's action, its first listener, so it needs addImagingComponent to
   	// have created m_CollapseUp.
   	m_CollapseUp.getActionListeners()[0].actionPerformed(new ActionEvent(this, 0, null));
   }
   
   
   
   /**
    * Builds the bottom half of the clinical panel around an imaging component and its overview. It
    * needs createUI to have run, because it uses m_ClinicalPanel, the plan and ergo panels and the
    * radiology controller. c and overview are cast, so both must be JPanels.
    */
   public void addImagingComponent(JComponent c, JComponent overview)
   {
      JPanel cllinicalPanelBottom = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      cllinicalPanelBottom.setOpaque(false);
      
      // Preferred and maximum sizes of 9999 by 9999 let the bottom row take all the height left
      // under the top row.
      Dimension infinite_max = new Dimension(9999,9999);
      
      cllinicalPanelBottom.setPreferredSize(infinite_max);
      cllinicalPanelBottom.setMaximumSize(infinite_max);
      
      m_ClinicalPanel.add(cllinicalPanelBottom);
      
      m_BottomPanel = new JTabbedPane();

      
      JPanel wrapper = new JPanel();
      wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
      wrapper.setOpaque(false);
      
      cllinicalPanelBottom.add(wrapper);
      
      
      // The notes panel's popup menu is stored on the tab pane as a client property.
      m_BottomPanel.putClientProperty("ROMEXIS_TABBEDPANE_CONTEXTMENU",m_DentalNotesPanel.getPopupMenu());
      if( m_SmallYMode )
         m_BottomPanel.setTabPlacement(JTabbedPane.LEFT);
      m_BottomPanel.setOpaque(false);
      // components holds the selected plan panel first when planning is enabled, then the ergo
      // panel or null. ccount marks the ergo slot: 1 with planning, 0 without. normaltabs is {1}
      // only when planning is enabled.
      JComponent [] components = new JComponent[2];
     int ccount= 0;
      if( m_PlanningEnabled ) {
      	components[0] = 
      		m_TreatmentPlanPanel2.getSelectedPlanPanel();
      	
      	ccount=1;
         }
      if( m_ErgoEnabled ){ 
        components[ccount]=m_ErgoPanel;
         }else{
        components[ccount]=null;   	
      }
      m_ImgPanel = new AlwaysShowingPanel(m_BottomPanel,components ,(ccount>0)?new int[]{1}:null);
      m_ImgPanel.setOpaque(false);
      m_ImgPanel.setLayout(new BoxLayout(m_ImgPanel,BoxLayout.X_AXIS));
      m_ImgPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
     
      // m_OrigImgPanel sits inside m_ImgPanel, and its last child is the slot that
      // AlwaysShowingPanel swaps.
      m_OrigImgPanel = (JPanel)c ;
      m_OrigImgPanel.setOpaque(false);
     m_OrigImgPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
     
      m_ImgPanel.add(m_OrigImgPanel);

      
 
      m_OverviewPanel =(JPanel)overview;
      m_OverviewPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
      
      // m_ImgPanel listens to tab changes to swap panels, and to resizes to follow the tab area.
      m_BottomPanel.addChangeListener(m_ImgPanel);
      m_BottomPanel.addComponentListener(m_ImgPanel);
      m_BottomPanel.setAlignmentX(JTabbedPane.LEFT_ALIGNMENT);
      m_BottomPanel.setAlignmentY(JTabbedPane.TOP_ALIGNMENT);
      // History is always tab 0. Planning and Progress follow when planning is enabled, and Ergo
      // comes last when enabled. Progress and Ergo hold only placeholder labels; m_ImgPanel, which
      // stays visible, supplies their content.
      m_BottomPanel.addTab(ResDR.TAB_HISTORY, m_ImgPanel);
      m_BottomPanel.setBackgroundAt(m_BottomPanel.indexOfTab(ResDR.TAB_HISTORY), LAFConstants.TAB_BLUE);
      if( m_PlanningEnabled ) {
      	m_BottomPanel.addTab(ResDR.TAB_PLANNING, m_TreatmentPlanPanel2);
         
         m_BottomPanel.setBackgroundAt(m_BottomPanel.indexOfTab(ResDR.TAB_PLANNING), LAFConstants.TAB_BLUE);      
         m_ProgressPanel = m_TreatmentPlanPanel2.getSelectedPlanPanel();
        m_BottomPanel.addTab(ResDR.TAB_PROGRESS, new JLabel(" "));
        

	      m_BottomPanel.setBackgroundAt(m_BottomPanel.indexOfTab(ResDR.TAB_PROGRESS), LAFConstants.TAB_BLUE);
	      // Plan content is shown only while the Planning tab, index 1, is selected.
	      m_BottomPanel.getModel().addChangeListener(new ChangeListener(){

		public void stateChanged(ChangeEvent ce)
		{
			if( m_BottomPanel.getSelectedIndex() == 1)
				m_TreatmentPlanPanel2.showPlanContent(true);
			else
				m_TreatmentPlanPanel2.showPlanContent(false);
		}});
         }
      if( m_ErgoEnabled ){
        m_BottomPanel.addTab(ResDR.TAB_ERGO,new JLabel(" "));
 		m_BottomPanel.setBackgroundAt(m_BottomPanel.indexOfTab(ResDR.TAB_ERGO), LAFConstants.TAB_BLUE);
      
      }
      JPanel ec = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      ec.setOpaque(false);
      
      // Action a calls expandCollapse(true), which widens the notes or restores the split. Action
      // b calls expandCollapse(false), which widens the overview side or restores the split.
      AbstractAction a = new AbstractAction() {
    	  public void actionPerformed(ActionEvent e) {
    		  expandCollapse(true);
    	  }
      };

      AbstractAction b = new AbstractAction() {
    	  public void actionPerformed(ActionEvent e) {
    		  expandCollapse(false);
    	  }
      };


     // d1 sizes the 12-pixel-wide, full-height button column; d2 makes each button 12 pixels wide
     // and as tall as the arrow icon.
     Dimension d1 = new Dimension(12,9999);
     Dimension d2 = new Dimension(12,m_ExpandLeft.getIconHeight());
     
     m_Expand = new JButton(a);
     m_Expand.setToolTipText(ResDR.TIP_CH_EXPAND);
     m_Expand.setIcon(m_ExpandRight);
     m_Expand.setRolloverEnabled(true);
     m_Expand.setRolloverIcon(m_ExpandRightRollover);     
     m_Expand.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE") ;
     m_Expand.setOpaque(false);
     
     m_Expand.setSize(d2);
     m_Expand.setPreferredSize(d2);
     m_Expand.setMinimumSize(d2);
     m_Expand.setMaximumSize(d2);
     
     ec.add(m_Expand);

     m_Collapse = new JButton(b);
     m_Collapse.setToolTipText(ResDR.TIP_CH_COLLAPSE);
     m_Collapse.setIcon(m_ExpandLeft);
     m_Collapse.setRolloverEnabled(true);
     m_Collapse.setRolloverIcon(m_ExpandLeftRollover);     
     m_Collapse.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE") ;
     m_Collapse.setOpaque(false);
     
     m_Collapse.setSize(d2);
     m_Collapse.setPreferredSize(d2);
     m_Collapse.setMinimumSize(d2);
     m_Collapse.setMaximumSize(d2);
     

     // Toggles the top clinical row and flips the vertical button between its up and down icons
     // and tooltips.
     AbstractAction e = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
        	 
        	  if(m_ClinicalPanelTop.isVisible()) {
     	    	m_ClinicalPanelTop.setVisible(false);
     	    	
     	    	m_CollapseUp.setIcon(m_ExpandDown);
     	    	m_CollapseUp.setRolloverIcon(m_ExpandDownRollover);
     	    	m_CollapseUp.setToolTipText(ResDR.TIP_CH_COLLAPSE_DOWN); 	
        	  }
     	    else {
     	    	m_ClinicalPanelTop.setVisible(true);
     	    	
     	    	m_CollapseUp.setIcon(m_ExpandUp);
     	    	m_CollapseUp.setRolloverIcon(m_ExpandUpRollover);
     	    	m_CollapseUp.setToolTipText(ResDR.TIP_CH_EXPAND_UP); 	
     	    }
         }
      };	
               
      
      m_CollapseUp = new JButton(e);
      m_CollapseUp.setToolTipText(ResDR.TIP_CH_EXPAND_UP);
      m_CollapseUp.setIcon(m_ExpandUp);
      m_CollapseUp.setRolloverEnabled(true);
      m_CollapseUp.setRolloverIcon(m_ExpandUpRollover);     
      m_CollapseUp.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE") ;
      m_CollapseUp.setOpaque(false);
      
      m_CollapseUp.setSize(d2);
      m_CollapseUp.setPreferredSize(d2);
      m_CollapseUp.setMinimumSize(d2);
      m_CollapseUp.setMaximumSize(d2);
      
      
      // Second null-layout holder: the bottom tab pane fills it and, outside short mode, the
      // vertical button floats over its top-right corner.
      JPanel bojoing  = new JPanel();
      bojoing.setOpaque(false);
      bojoing.setLayout(null );

      
      wrapper.add(bojoing );
      
      if( ! m_SmallYMode )
      	bojoing.add(m_CollapseUp);
      
      bojoing.add(m_BottomPanel);
      
      // Places the tab pane over the whole wrapper and the 15-pixel vertical button 16 pixels from
      // the right edge and 5 pixels below the top. For example, an 800-pixel wrapper puts the
      // button at x 784.
      wrapper.addHierarchyListener(new HierarchyListener(){

      	@Override
      	public void hierarchyChanged(HierarchyEvent e)
      	{
      		if( wrapper.isShowing() ) {
                 Dimension size =  wrapper.getSize();
                 Insets insets = wrapper.getInsets();

                 
                 
                 m_BottomPanel.setBounds(insets.left, insets.top, size.width, size.height);
                 if( ! m_SmallYMode )
                 	m_CollapseUp.setBounds(size.width-16, insets.top+5, 15, 15);
              }
      		
      	}});
      
      // Repeats the same bounds refresh on every wrapper resize, move, show or hide.
      wrapper.addComponentListener(new ComponentListener()
      {

         @Override
         public void componentHidden(ComponentEvent e)
         {
            resize();
         }

         @Override
         public void componentMoved(ComponentEvent e)
         {
            resize();
         }

         @Override
         public void componentResized(ComponentEvent e)
         {
            resize();
         }

         @Override
         public void componentShown(ComponentEvent e)
         {
            resize();
         }
         
         void resize()
         {
    		if( wrapper.isShowing() ) {
               Dimension size =  wrapper.getSize();
               Insets insets = wrapper.getInsets();

               
               
               m_BottomPanel.setBounds(insets.left, insets.top, size.width, size.height);
               if( ! m_SmallYMode )
            	   m_CollapseUp.setBounds(size.width-16, insets.top+5, 15, 15);
            }
         }
      });
      
      ec.setSize(d1);
      ec.setMaximumSize(d1);
      ec.setPreferredSize(d1);
      ec.add(m_Expand);
      
      ec.add(m_Collapse);

      // In short mode the vertical button joins the expand and collapse buttons in the side column
      // instead of floating over the tabs.
      if( m_SmallYMode )
         ec.add(m_CollapseUp);

      // Children of m_OrigImgPanel go in this order: the case history root pane (when a radiology
      // controller exists), the button column, then the overview last. The overview therefore
      // starts in the swappable last slot.
      ConfigurableRootPane caseRootPane = new ConfigurableRootPane();
      if(m_radController != null) {
          m_radController.registerRootPane(5,caseRootPane);
         m_OrigImgPanel.add(caseRootPane);
      }
      m_OrigImgPanel.add(ec);
      m_OrigImgPanel.add(m_OverviewPanel);

      
      m_ShowingPanel = m_OverviewPanel;
   }
   
   /**
    * Sizes saved by expandCollapse while both sides are visible. They give the widened width and
    * restore the notes panel afterwards.
    */
   Dimension m_OverViewSize = null;
   Dimension m_OverViewPrefSize = null;
   Dimension m_OverViewMinSize = null;
   Dimension m_OverViewMaxSize = null;

    Dimension m_ProgNotesSize = null;
    Dimension m_ProgNotesPrefSize = null;
    Dimension m_ProgNotesMinSize = null;
    Dimension m_ProgNotesMaxSize = null;
   
   /** update default size variables for the Progress Notes panel
    *  allows the expandCollapse method to restore correct size
    *  if the note tab size changes
    */
   public Dimension[] updateProgNotesSizeVariables() {
	   
	   // Copies the progress notes panel's current, preferred, minimum and maximum sizes into the
	   // fields and returns them in that order.
	   Dimension curDimensions[] = new Dimension[4];
	   
       m_ProgNotesSize = getProgressNotesPanel().getSize();
       m_ProgNotesPrefSize = getProgressNotesPanel().getPreferredSize();
       m_ProgNotesMinSize = getProgressNotesPanel().getMinimumSize();
       m_ProgNotesMaxSize = getProgressNotesPanel().getMaximumSize();
       
       curDimensions[0]=m_ProgNotesSize;
       curDimensions[1]=m_ProgNotesPrefSize;
       curDimensions[2]=m_ProgNotesMinSize;
       curDimensions[3]=m_ProgNotesMaxSize;
   
       return curDimensions;
      
   }
   
   /**
    * Works in three states. With both sides visible, the current sizes are saved and one side is
    * widened to the combined width: true widens the notes, false the overview side. From either
    * widened state, any call restores both sides and the saved notes sizes.
    */
   private void expandCollapse(boolean expand) {
	  if(m_OverviewVisible && m_NotesVisible){
	    // Sizes are saved only when the overview is wider than 10 pixels, so a panel not yet laid
	    // out does not overwrite earlier saved sizes.
	    if(m_OverviewPanel.getSize().getWidth() > 10){
          m_OverViewSize 	  = m_OverviewPanel.getSize();
          m_OverViewPrefSize = m_OverviewPanel.getPreferredSize();
          m_OverViewMinSize  = m_OverviewPanel.getMinimumSize();
          m_OverViewMaxSize  = m_OverviewPanel.getMaximumSize();
   
          // also store the progress notes size
          updateProgNotesSizeVariables();
       }
        
       // Combined width: a 300-pixel overview and 500-pixel notes give 800. The height of 9999
       // means only the width is limited.
       Dimension d3 = new Dimension(m_OverViewSize.width+m_ProgNotesSize.width, 9999);
        
        // Hides the overview slot and lets the notes grow to the combined width. The expand button
        // turns into a left arrow to offer the way back, and the collapse button is hidden.
        if (expand) {
        	getProgressNotesPanel().setMaximumSize(d3);
        	m_OverviewVisible = false;
        	m_ShowingPanel.setVisible(false);
        	m_Expand.setToolTipText(ResDR.TIP_CH_COLLAPSE);
        	m_Expand.setIcon(m_ExpandLeft);
        	m_Expand.setRolloverIcon(m_ExpandLeftRollover);
        	m_Collapse.setVisible(false);
           m_DentalNotesPanel.setToExpandedState(true);
           getProgressNotesPanel().doLayout();
           m_ImgPanel.repaint();
        }
        else {
        	// Hides the notes and lets the overview slot grow. The notes' scroll panel moves into
        	// the small history tab beside the status text pane.
        	m_ShowingPanel.setMaximumSize(d3);
        	m_OverviewVisible = true;
        	m_NotesVisible = false;
           m_DentalNotesPanel.setToExpandedState(false);
        	getProgressNotesPanel().setVisible(false);
           showSmallHistory(m_DentalNotesPanel);
        	m_Expand.setToolTipText(ResDR.TIP_CH_EXPAND);
        	m_Expand.setIcon(m_ExpandRight);
        	m_Expand.setRolloverIcon(m_ExpandRightRollover);
        	m_Collapse.setVisible(false);
        	
        	m_ShowingPanel.doLayout();
        	m_ImgPanel.repaint();
        }
        
        // Invalidating makes the next layout pass pick up the changed maximum sizes.
        getProgressNotesPanel().invalidate();
       
    	if(m_OverviewPanel != null && m_OverviewPanel.getParent() != null)
    		m_OverviewPanel.getParent().invalidate();
	}	    
	  else if(! m_OverviewVisible  || ! m_NotesVisible){
		  	// Restore branch: both flags become true, both sides are shown, the scroll panel
		  	// returns to the notes panel, and the saved notes sizes are reapplied before layout.
		  	m_OverviewVisible = true;
		  	m_NotesVisible = true;
		  	m_ShowingPanel.setVisible(true);
          m_DentalNotesPanel.setToExpandedState(false);
		  	getProgressNotesPanel().setVisible(true);
          hideSmallHistory(m_DentalNotesPanel);
		   m_Expand.setToolTipText(ResDR.TIP_CH_EXPAND);
		   m_Expand.setIcon(m_ExpandRight);
		   m_Expand.setRolloverIcon(m_ExpandRightRollover);
		   m_Collapse.setVisible(true);
		   m_Collapse.setToolTipText(ResDR.TIP_CH_COLLAPSE);	  
		   m_Collapse.setIcon(m_ExpandLeft);
		   m_Collapse.setRolloverIcon(m_ExpandLeftRollover);
		   getProgressNotesPanel().setSize(m_ProgNotesSize);
		   getProgressNotesPanel().setPreferredSize(m_ProgNotesPrefSize);
		   getProgressNotesPanel().setMinimumSize(m_ProgNotesMinSize);
		   getProgressNotesPanel().setMaximumSize(m_ProgNotesMaxSize);
		   m_ShowingPanel.doLayout();
		   m_ShowingPanel.repaint();
           m_ImgPanel.doLayout();
           m_ImgPanel.repaint();
	  }
   }

   /**
    * Moves the case history scroll panel out of its panel, when it is still child 0, into a tab of
    * the small history pane. The pane is sized to half the status text pane's height: 400 gives
    * 200. getSize returns a copy, so halving it leaves the status pane alone. Narrow mode skips
    * this because the history column is absent.
    */
   public void showSmallHistory( CaseHistoryPanel chp)
   {
      if( m_SmallXMode ) return;
	   Dimension size = m_StatusTextPane.getSize();

      Component c = chp.getPanel().getComponent(0);
      if( c instanceof JScrollPane ) {
         chp.getPanel().remove(0);
      }
      
	   m_SmallHistory.addTab(ResDR.TAB_HISTORY, chp.getScrollPanel());
	   m_SmallHistory.setVisible(true);
	   
	   size.height/=2;
	   
	   m_SmallHistory.setMinimumSize(size);
	   m_SmallHistory.setPreferredSize(size);
	}
   
   /**
    * Reverses showSmallHistory. It removes the tab if the small history is showing, then puts the
    * scroll panel back as child 0 unless a scroll pane is already there.
    */
   public void hideSmallHistory( CaseHistoryPanel chp)
   {
      if( m_SmallXMode ) return;
	
	    if( m_SmallHistory != null  && m_SmallHistory.isShowing() ) {

		   m_SmallHistory.setVisible(false);
		   m_SmallHistory.removeTabAt(0);
		   
		   m_NGFHistory.revalidate();
	   }
	   
       Component c = chp.getPanel().getComponent(0);
       if( ! (c instanceof JScrollPane) ) {
          chp.getPanel().add(chp.getScrollPanel(),0);
       }
    }
   
   public MenuPanel getMenuPanel()
   {
      return m_MenuPanel;
   }

   public JComponent getMainPanel()
   {
      return m_MainPanel;
   }

   public JComponent getTreatmentPlanPanel()
   {
      return null;
   }

   public JComponent getToothHistoryPanel()
   {
      return null;
   }
   

   /**
    * Reads settings into the static flags, creates the model and view and wires them together,
    * then creates the notes panel and notes manager, and limits optional features to licensed
    * ones. If reading settings throws, numbering falls back to 1 and any flags not yet read keep
    * their previous static values.
    */
   public DentalRecord(boolean standalone, RootDesc cc, IRxApplication app)
   {
   	m_ClinicalContent = cc;
      try
      {
         m_TootNumberingSystem = RxSettings.getGN(100, 0);

         m_ShowLargePerio        = RxSettings.getGN(333, 0) != 0;
         
         m_CreateApprovalNote    = RxSettings.getGN(334, 0) != 0;
         
         m_CreateExportNote      = RxSettings.getGN(336, 1) != 0;
         m_CreatePrintoutNote    = RxSettings.getGN(337, 1) != 0;

         m_2PointEnabled         = RxSettings.getGN(338, 1) != 0;
         m_4PointEnabled         = RxSettings.getGN(339, 1) != 0;
         m_6PointEnabled         = RxSettings.getGN(340, 1) != 0;

         m_UnapprovedNotesWarningEnabled     = RxSettings.getGN(335, 0) != 0;
         
      }
      catch (RuntimeException e)
      {
    	  e.printStackTrace(System.out);
         m_TootNumberingSystem = 1;
      }

      m_Standalone = standalone;
      
      // Standalone mode forces FDI numbering (0), the large perio option and menu guidance,
      // whatever the settings say.
      if( m_Standalone )
      {
          m_TootNumberingSystem = 0;
          
          m_ShowLargePerio = true;
          
          ProgressMenuView.m_ShowMenuGuidance = true;
      }
      
      // The view is built from the model, so the model receives its view afterwards through
      // setView.
      m_Model = new Mouth(this);
      m_View = new View(m_Model);
      m_Model.setView(m_View);

      // The notes panel is the first patient change listener, so it is notified before the plan
      // and ergo panels registered in createUI.
      m_DentalNotesPanel = new CaseHistoryPanel(false, m_Model, this);
      addPatientChangeListener(m_DentalNotesPanel);

      m_DentalNotesMgr = new DentalNotesMgr(standalone, this);


      // Without an application, every feature keeps its default of enabled. m_ErgoEnabled is not
      // set from licensing here.
      if( app != null )
      {
          m_HistoryMgrEnabled   = app.isModuleOrFeatureLicensed(13);
          m_MucosalEnabled      = app.isModuleOrFeatureLicensed(15);
          m_ExtraoralEnabled    = app.isModuleOrFeatureLicensed(16);
          m_PlanningEnabled     = app.isModuleOrFeatureLicensed(14);
      }
     
      // The medical history manager exists only when enabled; otherwise getMedicalHistoryMgr
      // returns null, which createUI and setPatient check.
      if( m_HistoryMgrEnabled )
          m_MedicalHistory = new MedHistManager(this, standalone);
      
      
      
   }

   /**
    * @return the current treatment plan ID
    */
   public int getTreatmentPlanID()
   {
      // get the current treatment plan ID
      return m_TreatmentPlanID;
   }

   /**
    * Stores the module and proxies, then connects the history manager (if any), the notes manager
    * and the static materials manager to the proxies. Call it before createUI.
    */
   public void init(DRModule module, IBaseProxy baseProxy, IDentalRecordProxy dentalRecordProxy, IResourceProxy resourceProxy)
   {
       m_Module = module;
       m_BaseProxy = baseProxy;
       m_DentalRecordProxy = dentalRecordProxy;
       m_ResourceProxy = resourceProxy;

       if(m_MedicalHistory != null){
           m_MedicalHistory.connectViaProxy(m_DentalRecordProxy, m_ResourceProxy);
       }
      m_DentalNotesMgr.connectViaProxy(m_DentalRecordProxy, m_ResourceProxy);
      
      MaterialsMgr.connectViaProxy(m_DentalRecordProxy);
   }

   public IRxApplication getApp()
   {
      if( m_Module != null )
         return m_Module.getApp();
      
      return null;
   }
   
   public Mouth getModel()
   {
      return m_Model;
   }

   /**
    * Uses the mockup in standalone mode; otherwise it asks the DR imaging services, which need a
    * module from init.
    */
   public void clearImageSelection()
   {
      if( m_ImageSelectionMockup != null )
         m_ImageSelectionMockup.clearSelection();
      else     
         getDRImaginServices().clearImageSelection();
   }
   
   public void creatTreatmentPlanState( int nPlanState)
   {
   }

   /**
    * Queries the plans for the current patient and sorts them by ascending plan ID. It needs a
    * patient to be set, and returns null if the query or sort throws.
    */
   public LinkedList<TreatmentPlan> getPlans()
   {
      TreatmentPlan plan = new TreatmentPlan();
      plan.setPatientID(m_CPatient.getPerson().getPersonID());
      try
      {
         LinkedList<TreatmentPlan> lst = m_DentalRecordProxy.selectTreatmentPlans(plan);
         class PlanComparator implements Comparator
         {
            public int compare(Object o1, Object o2)
            {
               TreatmentPlan p1 = (TreatmentPlan)o1;
               TreatmentPlan p2 = (TreatmentPlan)o2;
               return (p1.getPlanID()-p2.getPlanID());
            }  
         }
         Collections.sort(lst, new PlanComparator());
         return lst;
      }
      catch (Exception e)
      {
         e.printStackTrace(System.out);
      }
      return null;
   }
   /**
    * Same pattern for one plan's attributes, sorted by ascending attribute ID.
    */
   public LinkedList<PlanAttr> getPlanAttrs( TreatmentPlan p  )
   {
      PlanAttr attr = new PlanAttr();
      attr.setPlanID(p.getPlanID());
      try
      {
         LinkedList<PlanAttr> lst = m_DentalRecordProxy.selectPlanAttrs(attr);
         class AttrComparator implements Comparator
         {
            public int compare(Object o1, Object o2)
            {
               PlanAttr p1 = (PlanAttr)o1;
               PlanAttr p2 = (PlanAttr)o2;
               return (p1.getAttrID()-p2.getAttrID());
            }  
         }
         Collections.sort(lst, new AttrComparator());
         return lst;
      }
      catch (Exception e)
      {
         e.printStackTrace(System.out);
      }
      return null;
   }

   /**
    * Inserts the attributes in list order. Each gets ID 0 before insertion, and the object
    * returned by the proxy is kept. A tooth-site attribute stores in its double value the ID of
    * the latest other attribute inserted before it: for A, T1, T2, where A comes back with ID 17,
    * both T1 and T2 carry 17. On an exception, the attributes inserted so far are returned.
    */
   public LinkedList<PlanAttr> instertPlanAttrs( LinkedList<PlanAttr> attrs )
   {
      LinkedList<PlanAttr> withids = new LinkedList<PlanAttr>();
      try
      {
         PlanAttr lastattr = null;
         for (PlanAttr attr : attrs)
         {
            if( attr.getAttrType() >= DRConstants.ATTR_TOOTHSITE_FIRST && attr.getAttrType() <= DRConstants.ATTR_TOOTHSITE_LAST ) {
               // planview id in attr, replace with last inserted id
               attr.setDoubleValue(lastattr.getAttrID());
               attr.setAttrID(0);
               attr = m_DentalRecordProxy.insertPlanAttr( attr );
               withids.add(attr);
            }
            else {
               attr.setAttrID(0);
               attr = m_DentalRecordProxy.insertPlanAttr( attr );
               lastattr = attr;
               withids.add(attr);
            }
         }
         
      }
      catch (Exception e)
      {
         e.printStackTrace(System.out);
      }
      
      return withids;
   }
   
   /**
    * Stamps the current user, patient, local date and time, reference and title, then inserts the
    * plan and keeps the inserted copy in m_treatmentPlan. On failure it shows an error dialog and
    * returns null.
    */
   public TreatmentPlan createTreatmentPlan( String title, int patientid, int ref )
   {
      TreatmentPlan plan = new TreatmentPlan();
      try
      {
         plan.setUpdatedBy(getCUser().getPersonID());
         plan.setPatientID( patientid );
         RxDateTime dateTime = RxTimeTools.getRxDateTime();
         plan.setUpdatedDate(dateTime.m_Date);
         plan.setUpdatedTime(dateTime.m_Time);
         plan.setPlanRef( ref );
         plan.setPlanTitle( title );
         System.out.println("DentalRecord:createTreatmentPlan:"+title);
         m_treatmentPlan = m_DentalRecordProxy.insertTreatmentPlan(plan);
         return m_treatmentPlan;
      }
      catch (Exception e)
      {
         e.printStackTrace(System.out);
         JOptionPane.showMessageDialog(null, "createTreatmentPlan error\n"+e.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
      }
      return null;
   }
   public void deleteTreatmentPlan( TreatmentPlan plan )
   {
      TreatmentPlan newp = new TreatmentPlan( plan );
      // Sends the proxy an update from the old plan to a copy with status 3, stamped with the
      // current user, rather than a delete call.
      newp.setStatus(3);
      try
      {
         newp.setUpdatedBy(getCUser().getPersonID());
         RxDateTime dateTime = RxTimeTools.getRxDateTime();
         plan.setUpdatedDate(dateTime.m_Date);
         plan.setUpdatedTime(dateTime.m_Time);
         System.out.println("DentalRecord:deleteTreatmentPlan:"+plan.getPlanTitle());
         m_treatmentPlan = m_DentalRecordProxy.updateTreatmentPlan( plan, newp );
      }
      catch (Exception e)
      {
         e.printStackTrace(System.out);
         JOptionPane.showMessageDialog(null, "deleteTreatmentPlan error\n"+e.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Passes the unchanged plan and a copy to the proxy, stamping the user on the copy only when
    * setuser is true. The result replaces m_treatmentPlan.
    */
   public void updateTreatmentPlan( TreatmentPlan plan, boolean setuser )
   {
      TreatmentPlan newp = new TreatmentPlan( plan );
            
      try
      {
         if( setuser )
            newp.setUpdatedBy(getCUser().getPersonID());

         System.out.println("DentalRecord:updateTreatmentPlan:"+plan.getPlanTitle()+":planid:"+plan.getPlanID()+":planref:"+plan.getPlanRef());
         m_treatmentPlan = m_DentalRecordProxy.updateTreatmentPlan( plan, newp );
         } catch (Exception e) {
      	  	e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(null, "updateTreatmentPlan error\n"+e.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
         }
   }
   
   // called on close
   public void doExit()
   {
      // Waits for a plan save in progress, polling up to 100 times every 100 ms (about 10
      // seconds). It then calls savePlan and clears the plan panel's patient.
      if( getTreatmentPlanPanel2() != null ){
        if( getTreatmentPlanPanel2().m_SavingPlan )
        {
           System.out.println("DentalRecord:doExit:waiting...");
           int c = 0;
           do
           {
              try
              {
                 Thread.sleep(100);
              }
              catch (InterruptedException ex)
              {
              }
              c++;
           } while (getTreatmentPlanPanel2().m_SavingPlan && c < 100);
        }
        getTreatmentPlanPanel2().savePlan(false, null, false);
      
        getTreatmentPlanPanel2().setPatient(null);
      }

      // Then stops editing in the medical history panel, saves dirty history without asking, and
      // has the notes manager update the database.
      if( m_MedicalHistoryPanel != null )
         m_MedicalHistoryPanel.stopAllEditing();
     
      if( getMedicalHistoryMgr() != null && getMedicalHistoryMgr().isDirty() )
      {
          getMedicalHistoryMgr().commitSave();
      }
      
      if (getDentalNotesMgr() != null)
          getDentalNotesMgr().updateDatabase();
      
      // Close the perio buttons panel here so that no menu item dialog remains open
      getMenuPanel().getPerioButtonsPanel();
	  // The perio buttons panel is closed and committed only when PerioButtonsPanel.m_StartButtons
	  // is false.
	  if(! PerioButtonsPanel.m_StartButtons )
	     getMenuPanel().getPerioButtonsPanel().closeAndCommit();
   }
   
   /**
    * Any patient change listener can veto closing. Only if none does is the user asked about
    * unsaved medical history.
    */
   public boolean canClose()
   {
	   Iterator i = m_PatientChangeListeners.iterator();
	   while (i.hasNext())
	   {
		   IPatientChangeListener cl = (IPatientChangeListener)i.next();
		   if( ! cl.canClose() )
			   return false;
	   }
       return promptSaveHistory();
   }
   
   /**
    * Returns false only when the user picks Cancel. Save Changes commits first; Continue Anyway,
    * or closing the dialog, returns true without saving.
    */
   private boolean promptSaveHistory()
   {
      if( m_MedicalHistoryPanel != null )
         m_MedicalHistoryPanel.stopAllEditing();
      

      if( getMedicalHistoryMgr() != null && getMedicalHistoryMgr().isDirty() )
      {
         // One or more Medical Conditions where modified 
        Object[] options = {"Save Changes", "Continue Anyway", "Cancel"};
        int n = JOptionPane.showOptionDialog( m_MainFrame,                   	
         "Please review the changes in the Medical/Dental History Screen and Save or Revert.",
         "You Have Unsaved Medical/Dental History Entries",
         JOptionPane.YES_NO_OPTION,
         JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
        if ( n == 0)
        {
           getMedicalHistoryMgr().commitSave();
        }
         
        if ( n == 2)
           return false;
      }
      return true;
   }
  
   /**
    * Finds a tab by component identity rather than by title, and returns -1 when the component is
    * not in the pane.
    */
   private int getTabIndex(JTabbedPane tabs, Component c)
   {
	   for( int i=0; i < tabs.getTabCount(); i++)
		   if( tabs.getComponentAt(i) == c)
			   return i;
	   
	   return -1;
   }
   
   
   public CUser getUser()
   {
      return m_CUser;
   }

   /**
    * Forwards the user to the history manager. The notes panel's unapprove item follows permission
    * 1 only when a user is given, so a null user leaves it as it was.
    */
   public void setUser(CUser cuser)
   {
      m_CUser = cuser;
      
      if( m_MedicalHistory != null ) {
          m_MedicalHistory.setUser(cuser);
      }
       
      if( m_DentalNotesPanel != null ) {
          if( m_CUser != null )
              m_DentalNotesPanel.showUnApproveItem(m_CUser.hasPermission(1));
      }
   }

   /**
    * Switches the record to another patient, or to none when given null. Tabs and quadrant menus
    * are enabled from the current user's permissions, m_CPatient is set and every listener is
    * told. Then, for a real patient outside standalone mode, the image lockout check may close the
    * patient again.
    */
   public void setPatient(CPatient cpatient)
   {
	  CaseHistoryTreeCellRenderer.clearCache();
	   
      // A null patient clears the model and the plan notes, but still goes through the permission
      // and listener steps below.
      if (cpatient == null)
      {
         m_Model.clear();
         if( m_TreatmentPlanPanel2 != null )
        	 m_TreatmentPlanPanel2.clearNotes();
      }
      
      // vci and uci come from permissions 61 and 62, and both are false when no user is logged in.
      // That disables the history tab, the clinical tab and every menu tab.
      boolean vci = m_CUser!= null?m_CUser.hasPermission(61):false;
      boolean uci = m_CUser!= null?m_CUser.hasPermission(62):false;
      
      if( m_MedicalHistory != null && ! m_Standalone )
      {
		int i = getTabIndex(m_ClinicalViewsTabbedNotebook, m_MedicalHistoryPanel);
    	if( i >= 0 ) {
    		m_ClinicalViewsTabbedNotebook.setEnabledAt(i, vci||uci);
    			      	
    		if(!vci && !uci)
    			m_ClinicalViewsTabbedNotebook.setBackgroundAt(i, LAFConstants.BACKGROUND);
    		else
    			m_ClinicalViewsTabbedNotebook.setBackgroundAt(i, LAFConstants.TAB_BLUE);
    		}            	 
      }

      // In standalone mode both tabs stay as createUI set them, enabled.
      if( ! m_Standalone ) {
    	  
    	  // update the clinical record tab as well...
        int ind = getTabIndex(m_ClinicalViewsTabbedNotebook, m_ClinicalPanel);
        
        if( ind >= 0 ) 
        	m_ClinicalViewsTabbedNotebook.setEnabledAt(ind, vci||uci);
    	  
      }
      
      
      
      m_MenuPanel.deactivateAllMenus();
      if (m_MenuButtonsPanel.getComponents().length > 0)
      {
         // Assumes the first child of the menu buttons panel is a tab pane. Its tabs are enabled
         // only with uci, and the first tab is selected.
         JTabbedPane tabs = (JTabbedPane) m_MenuButtonsPanel.getComponents()[0];
        
         for (int i=0; i < tabs.getTabCount(); i++)
            tabs.setEnabledAt(i, uci);
         
         tabs.setSelectedIndex(0);
      }

      // Whenever a history manager exists, the history tab is selected, so a patient opens on the
      // medical history.
      if( m_MedicalHistory != null )
    	  m_ClinicalViewsTabbedNotebook.setSelectedComponent(m_MedicalHistoryPanel);
      // m_CPatient is set before notification, so listeners calling getCPatient see the new
      // patient. Each listener's exception is printed and the loop goes on.
      m_CPatient = cpatient;
      Iterator i = m_PatientChangeListeners.iterator();
      while (i.hasNext())
      {
         IPatientChangeListener cl = (IPatientChangeListener) i.next();
         try
         {
            cl.setPatient(cpatient);
         }
         catch (Exception ex)
         {
            // just catch any patient change exceptions so that all patient change listeners 
            // get a chance to work. continue with next listener 
            ex.printStackTrace(System.out);
         }
      }
      
      // Checking for the option "Lock out open dental records" (GN)  
      if (cpatient != null && ! m_Standalone)
      {
	      // Lockout checks run only when lockout is positive. An image counts when its age in days
	      // is above lockout and below lockoutend; lockoutkeep is the window in days during which
	      // an authorised opening keeps the record open.
	      int lockout = RxSettings.getGN(341, -1);
	      int  lockoutend = RxSettings.getGN(342, 999999999);
	      int lockoutkeep = RxSettings.getGN(343, 0);
	      if (lockout > 0)
	      {
	    	  // Check for closed images without interpreation
	    	  System.out.println("DentalRecord:setPatient:check for image interpretation:"+lockout+":"+lockoutend);
	    	  
	          LinkedList<ImageInfo> images = m_Module.getPatientImages();               
	          Iterator<ImageInfo> itp = images.iterator();
	          while (itp.hasNext())
	          {
	              ImageInfo ii = itp.next();              

	              // Images of types 4, 5, 7, 8 and 9 are never checked.
	              if(ii.getImageType() == 5 || ii.getImageType() == 4 ||
	            	 ii.getImageType() == 7 || ii.getImageType() == 9 || 
	            	 ii.getImageType() == 8 )
	            	  continue;
	              
	              int days = RxTimeTools.getDateDiff(ii.getImageDate(), RxTimeTools.getDateInt());
	              
	              // The bounds are strict: with lockout 30 and the default end, a 45-day-old image
	              // is checked but a 30-day-old one is not.
	              if (days > lockout && days < lockoutend)
	              {	            	  
	            	  int imageID = ii.getImageID();
	            	  
	            	  boolean hasint = false;
	            	  // An image counts as interpreted when some note refers to it, through its
	            	  // study or directly by image ID, resolves to a menu item, and is either a
	            	  // radiological finding or an approved, non-diagnostic image evaluation that
	            	  // still applies.
	            	  for(ADentalNote note : m_DentalNotesMgr.getDentalNotes())
	            	  {
	            		  boolean found = false;
	            		  
	            		  if( note.getStudyID() != 0) {
	            			  found = MenuViewItem.foundInStudies(imageID, note.getStudyID(), m_Module.getImaginServices().getStudies());
	            		  }
	            		  else
	            			  found = (note.getImageID() == imageID);

	            		  if( ! found )
	            			  continue;
	            		  
	            		  
	            		  DentalMenuItem item = note.getMenuPath().getFinalNode(m_ClinicalContent);
	            		  
	            		  if( item == null )
	            			  continue;
	            		  
	            		  if( note.getNoteType() == NoteTypeType.RADIOLOGICAL_FINDING ) {
	            			  hasint = true;
	            			  break;
	            		  }
	            		  
	            		  if( note.getApprovalState() == ApprovalStatus.APPROVED  && note.getNoteType() == NoteTypeType.IMAGE_EVALUATION  && ! note.isDiagnostic() && ! note.getNoLongerApplies()) {
	            			 hasint = true;
               			  break;
	            		  }
	            	  }
	            	  
	            	  // For an uninterpreted image, users with permission 54, 1 or 172 skip it and
	            	  // the next image is checked. Other users face the lockout unless the record
	            	  // is kept open.
	            	  if( ! hasint ) {
	                	 // unless the Action User, who is in here to interpret can access the 
	            		  // data, lock him out, too!
	                	 
	                	  if( m_CUser.hasPermission(54) ||
	                	      m_CUser.hasPermission(1) ||
	                		  m_CUser.hasPermission(172) )
	                		  continue;
	                		  	                	 
	                	  boolean keepopen = false;

	                	  // Finds the newest LOCKOUT_OPEN note. If it is younger than lockoutkeep
	                	  // days, for example 3 against 7, the record stays open. With no such
	                	  // note, mindays stays at 9999999 and nothing is kept open.
	                	  if( lockoutkeep > 0 ) {
	                		  	int mindays = 9999999;
	                		  	for(ADentalNote note : m_DentalNotesMgr.getDentalNotes())
	                		  	{
	                		  		if( note.getNoteType() == NoteTypeType.LOCKOUT_OPEN ) {

	                		  			days = RxTimeTools.getDateDiff(note.getRecordedDate(), RxTimeTools.getDateInt());
	                		  			
	                		  			if( days < mindays )
	                		  				mindays = days;
	                		  		}
	                		  	}
	                		  	
	                		  	if( mindays < lockoutkeep ) {
	                		  		System.out.println("DentalRecord:setPatient:record swiped open since:"+mindays+":"+lockoutkeep);
	                		  		keepopen = true;
	                		  	}
	                	  }
	                	  
	                	  if( ! keepopen ) {
	                		// Lockout patient and allow authorized user to unlock
	      	            	  String ht = "<html>This Patient Record has been locked out due to Uninterpreted patient images.";
	      	                  ht+="<br>Authorize Access To Patient Record.";
	      	                  getApproveDialog().setTitle("Patient Record Locked Out");
	      	                  
	      	                  getApproveDialog().setHelpText(ht);
	      	                  getApproveDialog().pack();
	      	                  
	      	                  // The approver must hold permission 54 or 1. A cancelled dialog, or
	      	                  // an approver without either permission, closes the patient.
	      	                  CUser user = getApproveDialog().getApproval(m_MainFrame, false);
	      	                	  
	      	                  if( user == null || (! user.hasPermission(54) && ! user.hasPermission(1)))
	      	                  {
	      	                	  // Closing is queued with invokeLater, so this setPatient call
	      	                	  // returns before the application closes the patient and clears
	      	                	  // the active one.
	      	                	  SwingUtilities.invokeLater(new Runnable(){
	      	                		  
	  								@Override
	  								public void run()
	  								{
	  	                		  
	  	                		  		m_Module.getApp().closePatient();
	  	                		  		m_Module.getApp().setActivePatient(null);
	  							}});
	      	                	  
	      	                	  return;
	      	                  }        	                	  		
	      	                  
	      	                  System.out.println("DentalRecord:setPatient:authorization to access granted");
	
	      	                  // With a keep-open window, the approval is recorded as a
	      	                  // LOCKOUT_OPEN note. It is generated from the authorize-open menu
	      	                  // item with the approver's name, and the check above finds it on
	      	                  // later openings within the window.
	      	                  if( lockoutkeep > 0 ) {
	
	      	                	  // Open note needed
	      	                	DentalMenuItem dmi = m_ClinicalContent.getMenu(MenuRoot.AUTHORIZE_OPEN_MENU_ID);
	      	                	MenuViewItem  mvi = new MenuViewItem( this, "", dmi);
	      	                	
	      		        		m_MenuPanel.setNoteType(NoteTypeType.LOCKOUT_OPEN);
	      		        		String username = DentalNotesMgr.getName(user.getPersonID());	   
	      		        		mvi.setInputText(username);
	      		        		mvi.generateDentalNote(this, m_Model.getCurrentSelection(), user.getPersonID(), 0, false,false);

	
	      	                  }
	      	                
	      	                  // Returns after the first uninterpreted image that brought up the
	      	                  // dialog, so one approval covers the whole record.
	      	                  return;
	                	  } 
	            		  
	            	  }
	              }
	            	              
	          }
	      }
      }
   }

   /**
    * Passes the images to the radiology controller under the "record" key.
    */
   public void setImageSelection( LinkedList<CImage> lst )
   {
       m_radController.setSelectedImages("record",lst);
   }

   public CPatient getCPatient()
   {
      return m_CPatient;
   }

   public CUser getCUser()
   {
      return m_CUser;
   }

   public void addPatientChangeListener(IPatientChangeListener cl)
   {
      m_PatientChangeListeners.add(cl);
   }

   // return the dental notes manager for the DR client
   public DentalNotesMgr getDentalNotesMgr()
   {
      return m_DentalNotesMgr;
   }

   // get selected treatment plan ID
   public int getCurrentTreatmentPlanID()
   {
      return m_TreatmentPlanID;
   }

   public void setCurrentTreatmetPlanID(int tpID)
   {
      if (tpID != m_TreatmentPlanID)
         m_TreatmentPlanID = tpID;
   }

   public ToothGraphicsPanel getToothGraphicsPanel()
   {
      return m_ToothGraphics;
   }

   public JPanel getOdontogramPanel()
   {
      return m_ToothGraphicsPanel;
   }
   
   public JPanel getMenuButtonsPanel()
   {
      return m_MenuButtonsPanel;
   }
   
   public void showMaterialInfoDialog(ADentalNote note)
   {
      m_MaterialInfoDialog.showDialog(note);
   }
   
   
   /**
    * Selects bottom tab 1, which is the Planning tab when planning is enabled, then the plan
    * panel's first inner tab. Needs addImagingComponent to have run and a plan panel to exist.
    */
   public void showTxPlanTab()
   {
      m_BottomPanel.setSelectedIndex(1);
      m_TreatmentPlanPanel2.showTab(0);
   }

   public IDentalRecordProxy getDentalRecordProxy()
   {
      return m_DentalRecordProxy;
   }
   public IResourceProxy getResourceProxy()
   {
      return m_ResourceProxy;
   }
   
    /**
     * With numbering system 1, primary selects the lettered ADA table; with 0, the FDI tables are
     * used. Any other value returns "?" without a lookup.
     */
    public static String toothName( ToothSiteType tooth, boolean primary)
    {
        if( m_TootNumberingSystem == 1 )
            return primary?m_ToothToADAPrimary.get( tooth ):m_ToothToADA.get( tooth );
        else if( m_TootNumberingSystem == 0 )
            return primary?m_ToothToFDIPrimary.get( tooth ):m_ToothToFDI.get( tooth );
        
        return "?";
    }
    
}
