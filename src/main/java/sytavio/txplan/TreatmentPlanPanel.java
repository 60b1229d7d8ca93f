/*
 * Hosts the treatment plan workflow for one patient: a plan list tab followed by step tabs
 * (problem list, grouping, options, alternative plans, detailing, sequencing), which resetPlan
 * rebuilds as either a six-step or a three-step layout. Each stored plan is a TreatmentPlan row
 * whose attributes encode a list of PlanStepUnit records. After notes are replayed, replayPlan
 * applies those steps to rebuild the shared static TreatmentPlanDataModel; createPlanSteps walks
 * the model back into a step list, which savePlan compares with m_SavedPlanSteps and, when it
 * differs, writes as a new version linked to its root by plan reference. Tree selection listeners
 * enable actions and call setupDetailing, which opens the matching menu in the outer tab pane. The
 * m_SavingPlan flag is polled by setPatient, canClose and the tab-change save for up to 100 sleeps
 * of 100 ms.
 */
package sytavio.txplan;
import java.awt.Component;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.enums.ActionType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.CaseHistoryPanel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxTimeTools;

import evronia.types.DRConstants;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;
import java.text.DateFormat;
import java.text.ParseException;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.Visit;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.MenuRoot;
import sytavio.ui.ProgressMenuView;
import ralradex.tools.StrTools;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;
import sytavio.menueditor.FeeGuide;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.ui.MenuViewItem;
import sytavio.menueditor.TabDesc;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;
import sytavio.txplan.datamodel.OptionDivider;
import sytavio.txplan.datamodel.OptionHelper;
import sytavio.txplan.datamodel.PlanBaseTreeModel;
import sytavio.txplan.datamodel.TreatedProblem;
import cyrerex.LAFConstants;
import solmetra.types.CUser;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import cyrerex.datatips.DataTipManager;

public class TreatmentPlanPanel extends JPanel
        implements IPatientChangeListener, DentalNoteListener,AlertConditionListener
{
    /**
     * Static, so every panel and the static helpers (hidePlanTabs, expandConcernsTree,
     * expandPListTree) share one DentalRecord; the constructor and hidePlanTabs each overwrite it
     * with the record they are given.
     */
    public static DentalRecord m_DR;
    /**
     * canClose returns the negation of this flag after trying to save, so closing is allowed only
     * while it is false.
     */
    private boolean         m_Dirty=false;  // does the user need to save?
   
    /**
     * Static references into the outer menu-button tab pane, found by tab title in initGUI and
     * hidePlanTabs; showPlanContent swaps these components in and out of that pane, and
     * setupDetailing picks one of them to host the activated menu.
     */
    private static JTabbedPane      m_TabPane;
    private static Component        m_PxTab;
    private static Component        m_PlanTab;
    private static Component        m_HLPlanTab;
    private static Component        m_SchedulingTab;
    
    /**
     * Maps a plan id to its TreatmentPlan row for every row loaded by setPatient or saved by
     * savePlan; setPatient uses it to find the root plan a version refers to, and the Delete
     * action removes entries from it.
     */
    private Hashtable<Integer,TreatmentPlan> m_UserCPlans=new Hashtable<>();    // all plans by plan id
    /**
     * Every plan row of the patient, roots and all saved versions, in the order getPlans returned
     * them, followed by rows created in this session.
     */
    private LinkedList<TreatmentPlan>       m_AllPlans =new LinkedList<>();
    /**
     * One wrapped plan per version chain, normally the latest version of each root; the rows of
     * the plan list table follow this list by index, so row i is m_CurrentCPlanList.get(i).
     */
    private LinkedList<CTreatmentPlan>      m_CurrentCPlanList=new LinkedList<>();
    /**
     * The opened plan: replayPlan reads its attributes, the approval actions append to them, and
     * each savePlan replaces it with a newly inserted version at the same list position.
     */
    private CTreatmentPlan                  m_TheCPlan; // this is the plan we are updating

    /**
     * Plan-list actions are kept as fields so the list table's selection listener, which is
     * recreated with every new table, can enable or disable them according to the selected row's
     * icon.
     */
    private AbstractAction m_PlanListApprovePlan;
    private AbstractAction m_PlanListDeletePlan;
    private AbstractAction m_PlanListRenamePlan;

    private JTable          m_PlanListTable;
    private JScrollPane     m_PlanListScrollPane;
    private JTabbedPane             mainLevel;
    private TreatmentPlanPanel      m_Panel;
    private JPanel                  m_PlanList;
    private JPanel                  problemListPage, problemsPage, optionsPage, plansPage, 
                                    shortPlansPage;
    
    /**
     * Date and time integers captured in initGUI and again in each resetPlan; m_Date supplies the
     * default title "Plan <date>" used by Start New Plan and savePlan.
     */
    private int             m_Date,m_Time;
    /**
     * Reset to 0 by resetPlan and incremented for each group that replayPlan rebuilds.
     */
    private int             m_GroupNameSeed=0;
    public RootDesc            m_ClinicalContent;

    /**
     * Static, and replaced wholesale by resetPlan, so any code still holding an earlier model
     * instance keeps that instance's old content; resetPlan re-points every tree renderer at the
     * new model's views.
     */
    public static TreatmentPlanDataModel   m_DataModel;  // MVC data model
    private DefaultMutableTreeNode          m_ExamFindingsNode;

    /**
     * Tree renderers, one per view of the data model. The three source trees share the problems
     * view, and the short and long planning trees share the planning view; m_PlanningTree aliases
     * whichever planning tree the current layout uses.
     */
    protected TreeTableCellRenderer         m_PListTree;
    public TreeTableCellRenderer         m_PSourceTree;
    public TreeTableCellRenderer         m_SourceTree;
    public TreeTableCellRenderer         m_ShortSourceTree;
    protected TreeTableCellRenderer         m_GroupingTree;
    private TreeTableCellRenderer         m_GroupsTree;
    protected TreeTableCellRenderer         m_OptionsTree;
    protected TreeTableCellRenderer         m_OptionalizingTree;
    protected TreeTableCellRenderer         m_PlanningTree;
    protected TreeTableCellRenderer         m_LongPlanningTree;
    protected TreeTableCellRenderer         m_ShortPlanningTree;
    public TreeTableCellRenderer         m_DetailSelectedPlanTree;
    public TreeTableCellRenderer         m_SelectedPlanTree;
    public TreeTableCellRenderer         m_SequenceLeftTree;
    public TreeTableCellRenderer         m_SequenceRightTree;

    /**
     * Tree tables that wrap the renderers; resetPlan binds each new view model to its table with
     * setTreeTable so the model can reach the table for refreshes.
     */
    private JTreeTable                      m_SourceTreeTable;
    private JTreeTable                      m_GroupingTreeTable;
    private JTreeTable                      m_GroupsTreeTable;
    private JTreeTable                      m_OptionsTreeTable;
    private JTreeTable                      m_OptionalizingTreeTable;
    protected JTreeTable                      m_PlanningTreeTable;
    protected JTreeTable                      m_ShortPlanningTreeTable;
    private JTreeTable                      m_DetailSelectedPlanTreeTable;
    private JTreeTable                      m_SelectedPlanTreeTable;
    protected JTreeTable                      m_SequenceRightTreeTable;
    private JTreeTable                      m_SequenceLeftTreeTable;

    private DefaultMutableTreeNode          m_SourceRoot; // root of source findings
    private DefaultMutableTreeNode          m_GroupintRoot;
    private DefaultMutableTreeNode          m_GroupsRoot;
    private DefaultMutableTreeNode          m_PlanningRoot;

    private DefaultMutableTreeNode          m_OptionsRoot;
    private DefaultMutableTreeNode          m_PlansRoot;

    private Action m_Problem;
    private Action m_NoProblem;

    private Action m_GroupingPanelAdd, m_GroupingPanelRename, m_GroupingPanelDel;
    private Action m_OptionalizingPanelSetPrognosis, m_OptionalizingPanelSetPrice, m_OptionalizingPanelSetPhase; 
    private Action m_OptionalizingPanelAdd, m_OptionalizingPanelDel;
    private Action m_PlanningPanelSelect, m_PlanningPanelAdd, m_PlanningPanelDel, m_PlanningPanelPrint;
    private Action m_SequenceAdd, m_SequenceDel;
    private Action m_TreatmentToVisit;
    private Action m_FindSite;
    private Action m_ProblemToGroup;
    private Action m_ProblemToPlan;
    private Action m_AllProblemsToPlan;
    private Action m_OptionToPlan;
    private Action  m_PlanSetEstimate;
    private Action  m_PlanSetPrognosis;
    private Action  m_PlanSetPhase,m_ShortPlanSetPhase;
    private Action  m_PlanSetCompletion;
    private Action  m_ApprovePhase;
    private Action m_VisitSetDate;
    private Action m_PlanDel;
    private Action     m_ScheduledTreatmentDel;
    private Action m_ShowDetail;

    /**
     * The step list describing the open plan. replayPlan fills it by decoding attributes,
     * createPlanSteps rebuilds it from the model, and the group Delete action removes matching
     * ADD_NEW_GROUP entries.
     */
    protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<PlanStepUnit>();
    private JPanel m_DetailSelectedPlanPage;
    private JPanel m_SequenceSelectedPlanPage;
    
    private JButton m_ViewPlan;
    private JButton m_EditPlan;
    
    /**
     * Set by the View button and cleared by Edit, Start, Copy and a plan-type switch. While it is
     * true, savePlan writes nothing, and several editing actions and plan-tab detailing return
     * early.
     */
    private boolean m_ViewMode;
    /**
     * True while plan rows and attributes are being inserted; setPatient, canClose and the
     * tab-change save sleep in 100 ms steps for at most 100 rounds, about ten seconds, while it
     * stays set.
     */
    public volatile boolean m_SavingPlan;
    /**
     * Previous and current index of the step tab pane, updated by its change listener. The start
     * values -1 and -2 differ from every real index, so the first selection counts as a change.
     * updateTreatmentOption uses m_CurTab to decide which tree a menu pick goes into.
     */
    private int     m_LastTab=-1,m_CurTab=-2;
    
    public static final boolean  NEWTXPLAN=true;
    /**
     * Labels placed before a node's consult text and note text in the cell renderers; initGUI
     * replaces them with the stripped node text of the consultation and free-text menus and
     * appends a colon when one is missing, so "Consultation" becomes "Consultation:".
     */
    public static String m_ConsultText="Consult:";
    public static String m_NoteText="Note:";
    /**
     * Set when the user picks Show in the non-grouped problems warning; the source tree renderer
     * then highlights ungrouped entries in yellow until resetPlan clears the flag.
     */
    private boolean m_NonGroupedCanceled=false;
    /**
     * True only while setupDetailing activates a menu; updateTreatmentOption returns null during
     * that time, so opening a menu does not add treatments.
     */
    private boolean m_OpeningMenu=false;

    private JCheckBox   m_ShowDetailCheckBox,m_ShowByDisciplineCheckBox;
    /**
     * Item index equals plan type minus one: index 0 is type 1 (general six step), indices 1 to 3
     * are types 2 to 4, and index 4 is type 5 (general three step).
     */
    private JComboBox    m_CurrentPlanTypeComboBox; // this is a crude mode selector
    /**
     * Set by setPatient after the plan list is loaded; addedLastNote clears it and runs replayPlan
     * once, after every dental note has been delivered to the panel.
     */
    private boolean m_ReplayNeeded=false;
    /**
     * The step list as last loaded or saved; savePlan compares a freshly built list with it step
     * by step and skips the insert when they match.
     */
    LinkedList<PlanStepUnit> m_SavedPlanSteps; // saved plan steps
    
    /**
     * Split panes of the step pages; each one sets its divider to the middle when it is resized.
     */
    JSplitPane  problemListSplit,problemsSplit,optionsSplit,plansSplit,shortPlansSplit,sequenceSplit;
    
    
    /**
     * Only the medical alerts are cleared; the dental alert callbacks of the listener interface do
     * nothing in this panel.
     */
    public void clearAlerts()
    {
        clearAlertsM();
    }
    public void clearAlertsD()
    {
    }
    public void addAlertD(String a)
    {
        
    }
    /**
     * Builds a note with no selection and an empty menu path only to carry an id, then wraps it
     * together with the alert text as a MedicalAlert node.
     */
    public void addAlertM(String a)
    {
        ADentalNote n=new ADentalNote(m_DR,0,null,NoteTypeType.CHIEF_CONCERN,ActionType.NONE,
                null,null,NumericInputType.NONE,
                0.0,null,null,new PlainSelection(),
                new MenuPath(),0,null,null,false,false,false);
        // The id is derived from the alert count: no alerts gives -1, one alert gives -10001, two
        // give -20001. The value is always negative and steps by 10000.
        n.getNote().setNoteID(-(m_DataModel.m_MedicalAlerts.size()*10000+1)); //can not be one
        MedicalAlert ma=new MedicalAlert(n,a);
        m_DataModel.addAlert(ma);        
    }
    /**
     * Clears the alert list of the current model; because resetPlan replaces the model, alerts
     * come back through replayAlerts after each reset.
     */
    public void clearAlertsM()
    {
         m_DataModel.clearAlerts();
    }
    public void removeAlertD(String a)
    {
        
    }
    
    
    /**
     * Removal uses equality with a MedicalAlert built from the text alone, so an entry is removed
     * only when MedicalAlert.equals matches on that text.
     */
    public void removeAlertM(String a)
    {
        MedicalAlert ma=new MedicalAlert(a);
        m_DataModel.m_MedicalAlerts.remove(ma);
    }
    
    // table model for the list of plans
    class PlanTableModel extends AbstractTableModel
    {
        /**
         * Row index of the plan of each type that carries a SET_AS_CURRENT attribute, or -1 when
         * there is none; when several plans of one type carry it, the last such row wins. Rows
         * named here are shown in bold and get the approval-requirement icons.
         */
        int generalplan=-1,orthoplan=-1,perioplan=-1,endoplan=-1,generalshortplan=-1;
        
        /**
         * A new model is built by each createPlanListTable call, so the marked rows reflect the
         * list at that moment.
         */
        public PlanTableModel()
        {
            int i=0;
            for (CTreatmentPlan ctp: m_CurrentCPlanList)
            {
                boolean foundcur=false;
                for(PlanAttr attr:ctp.m_Attrs)
                {
                    // Step attributes are stored with a type equal to the step's intValue plus
                    // ATTR_PLAN_ATTRIB_FIRST, so this test finds a stored SET_AS_CURRENT step.
                    if (attr.getAttrType()==PlanStepType.SET_AS_CURRENT.intValue()+DRConstants.ATTR_PLAN_ATTRIB_FIRST)
                    {
                        foundcur=true;
                        break;
                    }
                }
                if (foundcur) // remember the row of the current plan of each type
                {
                    // Types 0 and 1 both count as general six-step, 5 as general three-step, 2 as
                    // ortho, 3 as perio and 4 as endo.
                    switch(ctp.m_PlanType)
                    {
                        case 0: case 1: 
                            generalplan=i;break;
                        case 5:
                            generalshortplan=i;break;
                        case 2: orthoplan=i;break;
                        case 3: perioplan=i;break;
                        case 4: endoplan=i;break;

                    }
                }
                i++;
            }
        }
        
        /**
         * Picks one of six icons from two facts: whether the row is the opened plan (expanded or
         * collapsed icon) and whether it is approved. Marked current-plan rows that are not
         * approved get the requires-approval variants instead of the plain ones.
         */
        public Icon getIcon(int row)
        {
            CTreatmentPlan cplan = m_CurrentCPlanList.get(row);
            boolean approved = cplan.m_Approved;
            boolean opened=false;
            if (cplan == m_TheCPlan) opened=true;
            if ((row == generalplan || row == orthoplan || row == perioplan || row == endoplan || row == generalshortplan))
            {
                if (opened) {
                    return (approved) ? CaseHistoryPanel.m_ExpandedApprovedIcon : CaseHistoryPanel.m_ExpandedReqApprIcon;
                }
                else {
                    return (approved) ? CaseHistoryPanel.m_CollapsedApprovedIcon : CaseHistoryPanel.m_CollapsedReqApprIcon;
                }
            }
            else if (opened) return (approved) ? CaseHistoryPanel.m_ExpandedApprovedIcon : CaseHistoryPanel.m_ExpandedIcon;
            else return (approved) ? CaseHistoryPanel.m_CollapsedApprovedIcon : CaseHistoryPanel.m_CollapsedIcon;
        }

        /**
         * With five columns reported, the JTable asks only for columns 0 to 4, so the column 5
         * cases in getColumnName and getValueAt are not displayed.
         */
        public int getColumnCount() {
            return 5;
        }

        public int getRowCount() {
            return m_CurrentCPlanList.size();
        }

        @Override
        public String getColumnName(int col)
        {
            switch (col) {
                case 0:
                    return "Plan Name";
                case 1:
                    return "Type";
                case 2:
                    return "Created By";
                case 3:
                    return "Last Updated By";
                case 4:
                    return "Approved";
                case 5:
                    return "By"; 
                    

            }
            return "";
        }
        
        /**
         * Returns an HTML table for approved plans only: the plan title, then one row per
         * non-blank approver string for the whole plan and for phases 1 to 3. Unapproved plans and
         * negative rows give no tip.
         */
        public String getToolTipText(int row)
        {
            if (row<0) return null;
            CTreatmentPlan p=m_CurrentCPlanList.get(row);

            if (!p.m_Approved) return null;
            String tip="<html><body><table><tr><td>";
            tip+=p.m_Plan.getPlanTitle();
            tip+="</table><table>";
            if (p.m_PlanApproversS!=null && p.m_PlanApproversS.trim().length()>0)
            {
                tip+="<tr><th><div style=\"text-align:left\">";
                tip+="Approved<td>"+p.m_PlanApproversS;
            }
            if (p.m_Phase1ApproversS!=null && p.m_Phase1ApproversS.trim().length()>0)
            {
                tip+="<tr><th><div style=\"text-align:left\">";
                tip+="Phase 1<td>"+p.m_Phase1ApproversS;
            }
            if (p.m_Phase2ApproversS!=null && p.m_Phase2ApproversS.trim().length()>0)
            {
                tip+="<tr><th><div style=\"text-align:left\">";
                tip+="Phase 2<td>"+p.m_Phase2ApproversS;
            }
            if (p.m_Phase3ApproversS!=null && p.m_Phase3ApproversS.trim().length()>0)
            {
                tip+="<tr><th><div style=\"text-align:left\">";
                tip+="Phase 3<td>"+p.m_Phase3ApproversS;
            }
            return tip;
        }
        @Override
        public Object getValueAt(int row, int col) {
            // A row past the end of the list, possible while the table and the list are out of
            // step, yields an empty cell.
            if ((m_CurrentCPlanList.size()-1)<row) return "";
            CTreatmentPlan p=m_CurrentCPlanList.get(row);
            Icon curicon=getIcon(row);
            // Rows drawn with the empty icon show "- Updated" and a blank type cell.
            boolean sub= (curicon==CaseHistoryPanel.m_EmptyIcon);
            String rs;
            switch (col) {
                case 0:
                    if (sub) {
                        return "- Updated";
                    }
                    rs="<html>";
                    if ((row == generalplan || row == orthoplan || row == perioplan || row == endoplan || row == generalshortplan))
                    {
                        rs+="<b>";
                    }
                    rs+=p.m_Plan.getPlanTitle();
                    // The opened plan, and any row drawn with an expanded icon, is labelled as
                    // opened.
                    if (p==m_TheCPlan || 
                            curicon == CaseHistoryPanel.m_ExpandedApprovedIcon || 
                            curicon == CaseHistoryPanel.m_ExpandedReqApprIcon ||
                            curicon==CaseHistoryPanel.m_ExpandedIcon)
                    {
                        rs+="</b> (Opened Plan)";
                    }
                    return rs;
                case 1:
                    if (sub) {
                        return " ";
                    }
                    int planType = p.m_PlanType;
                    rs="<html>";
                    if ((row == generalplan || row == orthoplan || row == perioplan || row == endoplan || row == generalshortplan))
                    {
                        rs+="<b>";
                    }
                    switch (planType) {
                        case 0: case 1: return rs+"General 6 Step";
                        case 5: return rs+"General 3 Step";
                        case 2: return rs+"Ortho";
                        case 3: return rs+"Perio";
                        case 4: return rs+"Endo";
                    }
                    // unknown plan type falls through to the creation info
                case 2: // created
                    // Each save inserts a new row, so this column takes its stamp from the root
                    // row when there is one; a root without versions shows its own stamp.
                    if (p.m_RootPlan==null)
                    {
                        return RxTimeTools.formatDate(p.m_Plan.getUpdatedDate())+" "+
                                RxTimeTools.formatTime(p.m_Plan.getUpdatedTime())+ " "+
                                DentalNotesMgr.getName(p.m_Plan.getUpdatedBy());
                    }
                    else
                    {
                        return RxTimeTools.formatDate(p.m_RootPlan.getUpdatedDate())+" "+
                                RxTimeTools.formatTime(p.m_RootPlan.getUpdatedTime())+ " "+
                                DentalNotesMgr.getName(p.m_RootPlan.getUpdatedBy());
                    }

                // Shows the version's own update stamp and author.
                case 3: // updated
                    return RxTimeTools.formatDate(p.m_Plan.getUpdatedDate())+" "+
                            RxTimeTools.formatTime(p.m_Plan.getUpdatedTime())+ " "+
                            DentalNotesMgr.getName(p.m_Plan.getUpdatedBy());
                // Pre-formatted approver names kept on the wrapped plan.
                case 4:
                    return p.m_PlanApproversS;

                case 5:
                    return p.m_Phase1ApproversS;
            }
            return "?";
        }
    }

    /**
     * Null when no patient is loaded; addNote, clearNotes and addedLastNote return early in that
     * case, and plan creation takes the patient's person id from it.
     */
    CPatient m_CPatient=null;
    /**
     * The treatment most recently added with whatWhere set; a later whatWhere call updates its
     * selection and input values in place instead of creating another treatment.
     */
    public Treatment m_WhatWhereTreatment;
    
    /**
     * Loads all plan rows of the patient, resolves each version to its root, keeps the latest
     * version per root, opens the last one and requests a replay for when the notes arrive. A null
     * patient saves and clears instead.
     */
    public void setPatient(CPatient cpatient)
    {
        System.out.println("TreatmentPlanPanel:setPatient:"+cpatient);
        // Stand-alone mode has no treatment planning, so the panel stays empty.
        if (m_DR.inStandAloneMode())
        {
            return;
        }
        // Waits at most about ten seconds for a save started elsewhere, so the previous patient's
        // plan is not cut off in the middle of its insert.
        if (m_SavingPlan)
        {
            System.out.println("TreatmentPlanPanel:setPatient:waiting...");
            int c=0;
            do {
                try {
                    Thread.sleep(100); // wait for the save to finish
                } catch (InterruptedException ex) {
                }
                c++;
            } while (m_SavingPlan && c<100);
        }
        // Saves the open plan without prompting, resets to an empty general plan without note
        // replay, and drops all plan lists.
        if (cpatient==null)
        {
            System.out.println("TreatmentPlanPanel:setPatient:NULL");
            savePlan(false,null,false); // save the working plan immediately
            resetPlan(false,false,1); // reset the working plan
            
            m_CPatient=null; // release the patient
            m_TheCPlan=null; // reset the value
            m_AllPlans=new LinkedList();
            m_CurrentCPlanList=new LinkedList();
            m_UserCPlans=new Hashtable<>();
            return;
        }
        m_CPatient=cpatient;
        long t1=System.nanoTime();
        m_AllPlans = m_DR.getPlans();
        System.out.println("TreatmentPlanPanel:setPatient:read plans:"+(float)((System.nanoTime()-t1)/1000000.)+" ms");

        m_CurrentCPlanList = new LinkedList<>();
        Hashtable<Integer, LinkedList<PlanAttr>> plan_attrs=new Hashtable<>();
        m_UserCPlans = new Hashtable<>();
        // Plans are resolved in three passes: fill in plan references, collect the roots
        // (reference 0), then pick the newest version of each root.
        if (m_AllPlans != null && m_AllPlans.size() > 0) {
            t1=System.nanoTime();
            for (TreatmentPlan p : m_AllPlans)
            {
                m_UserCPlans.put(p.getPlanID(), p); // index all plans by id
                // lets attach the plan reference attribute
                int refno=0;
                // A negative reference marks a plan whose root has not been looked up yet. The
                // ATTR_PLAN_REF attribute supplies it, or 0 when the attribute is absent, and the
                // row is written back so later loads skip this attribute read. For example, a plan
                // with reference -1 and a reference attribute of 17 is stored with reference 17.
                if (p.getPlanRef()<0)
                {
                    LinkedList<PlanAttr> attrs=m_DR.getPlanAttrs(p);

                    if (attrs != null && !attrs.isEmpty())
                    {
                        for(PlanAttr pa:attrs)
                        {
                            if (pa.getAttrType()==DRConstants.ATTR_PLAN_REF) refno=pa.getIntValue(); // plan reference attribute
                        }

                        plan_attrs.put(p.getPlanID(), attrs);
                    }
                    p.setPlanRef(refno);
                    m_DR.updateTreatmentPlan(p,false);
                }
            }
            System.out.println("TreatmentPlanPanel:setPatient:read plan attrs:"+(float)((System.nanoTime()-t1)/1000000.)+" ms");

            // now sort out correct order from root to end reference
            LinkedList<TreatmentPlan> roots=new LinkedList<>();
            // Reference 0 marks a root plan, one that no earlier plan preceded.
            for (TreatmentPlan p : m_AllPlans)
            {
                if (p.getPlanRef()==0) roots.add(p);
            }
            System.out.println("TreatmentPlanPanel:setPatient:plan roots:"+roots.size());

            // for each root find the last plan referring to it
            LinkedList<TreatmentPlan> latest=new LinkedList<>();
            // For each root, the last plan in m_AllPlans whose reference equals the root id is
            // kept. With root 10 and versions 11 and 12 both referring to 10, plan 12 is chosen
            // when getPlans lists them in that order. A root with no versions is kept itself.
            for (TreatmentPlan p : roots)
            {
                int rootid=p.getPlanID();
                TreatmentPlan refplan=null;
                for (TreatmentPlan rp : m_AllPlans)
                {
                    if (rp.getPlanRef()==rootid) refplan=rp;
                }
                if (refplan==null) // no references, only one version
                {
                    latest.add(p);
                }
                else latest.add(refplan);
            }

            // Versions are wrapped together with their root plan and the root's attributes; roots
            // get an empty root attribute list and a null root plan.
            for (TreatmentPlan p : latest) // now we have uniques
            {
                // lets refetch all of the attributes from the root plan for an upward walk if we need to
                LinkedList<PlanAttr> rootAttrs=new LinkedList<>();
                if (p.getPlanRef()>0) rootAttrs=m_DR.getPlanAttrs(m_UserCPlans.get(p.getPlanRef()));
                m_CurrentCPlanList.add(new CTreatmentPlan(p,m_DR.getPlanAttrs(p),(p.getPlanRef()==0)?null:m_UserCPlans.get(p.getPlanRef()),rootAttrs));
            }
            // The last entry of the list becomes the opened plan.
            m_TheCPlan = m_CurrentCPlanList.getLast();

            // Plan types above 1 use the three-step layout. Notes and alerts are replayed into the
            // new model here, but the stored steps are applied only later, by replayPlan.
            resetPlan(true,m_TheCPlan.m_PlanType>1,m_TheCPlan.m_PlanType);
            // The steps are replayed in addedLastNote, once the notes they refer to have reached
            // the model.
            m_ReplayNeeded=true; // request a replay

            // Takes the model as it is now as the baseline, so a save before the replay finds no
            // difference.
            createPlanSteps();
            m_SavedPlanSteps=m_PlanSteps;
            
        } else // no plans for this patient
        {
            // With no plans the panel shows an empty general plan; notes are not replayed because
            // nothing is open.
            resetPlan(false,false,1);
            m_TheCPlan = null;
            m_AllPlans = new LinkedList<>();
            m_CurrentCPlanList = new LinkedList<>();
            m_UserCPlans = new Hashtable<>();
        }
    }
    

	//Reference to the dental record window

	

	//The root description object

	//The treatment plan data model


	//The list of user activities during this session
	//Represents the treatmentplan audit

	

	private void replayPlan()
		{
		//if the treatementplan is null then return
		if (m_TheCPlan == null)
			{
			// There is nothing to replay without an opened plan.
			System.out.println("TreatementPlanPanel:replayPlan:m_TheCPlan is null");
			return;
			}
		// Node error display is switched off while the steps are applied and switched back on
		// after the loop.
		Node.showError = false;
		// Decodes the opened plan's attributes into steps and keeps them as m_PlanSteps. The loop
		// below applies them in stored order, so a step can only refer to nodes created by earlier
		// steps or by the note replay.
		LinkedList<PlanAttr> attrs = m_TheCPlan.m_Attrs;
		PlanStepUnit u = new PlanStepUnit();
		m_PlanSteps = u.fromAttrs(attrs);

		// Tells the dental record which plan is open.
		m_DR.setCurrentTreatmetPlanID(m_TheCPlan.m_Plan.getPlanID());

		// Labelled so that ADD_OPTION_TO_PLAN can move on to the next step from inside its nested
		// loops.
		planLoop: for (PlanStepUnit psu : m_PlanSteps)
			{
			// Steps without a creation stamp take the plan's last update stamp, so the created-by
			// tooltips still have a value.
			if (psu.m_CreatedBy <= 0 || psu.m_CreatedDate <= 0 || psu.m_CreatedTime < 0)
				{
				psu.m_CreatedBy = m_TheCPlan.m_Plan.getUpdatedBy();
				psu.m_CreatedDate = m_TheCPlan.m_Plan.getUpdatedDate();
				psu.m_CreatedTime = m_TheCPlan.m_Plan.getUpdatedTime();
				}
			// A stored problem is found by matching its node id, the id the finding had as a
			// NonProblem, against the current non-problems. The note id is set to that node id
			// before setAsProblem moves the finding into the problem list.
			if (psu.m_StepType == PlanStepType.SET_AS_PROBLEM)
				{
				NonProblem n = null;
				for (NonProblem b : m_DataModel.m_NonProblems)
					{
					if (b.getID() == psu.m_NodeId)
						{
						n = b;
						break;
						}
					}
				if (n != null)
					{
					n.getNote().getNote().setNoteID(psu.m_NodeId);
					setAsProblem(n);
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Problem Note not found:" + psu.m_NoteId + ":" + psu.m_NodeId);
					}
				}
			else if (psu.m_StepType == PlanStepType.ADD_APPROVAL)
				{
				// Every selected-plan treatment with the node id receives the approval, so
				// duplicate ids are all approved.
				boolean found = false;
				for (Plan p : m_DataModel.m_SelectedPlan)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.addApproval(psu.m_ApprovedBy, psu.m_ApprovedDate, psu.m_ApprovedTime);
							found = true;
							}
						}
					}
				if (!found)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Target for Approval not found:" + psu.m_NoteId + ":" + psu.m_NodeId);
					}
				}
			else if (psu.m_StepType == PlanStepType.ADD_NOTE)
				{
				// The note text goes to every node whose id matches, across all collections.
				// Problems match by their old id, and the same text is copied to the problem's
				// copies inside groups. The text is a fresh String copy.
				boolean found = false;
				String text = (psu.m_NoteText != null ? new String(psu.m_NoteText) : null);
				for (Group ag : m_DataModel.m_Groups)
					{
					if (ag.getID() == psu.m_NodeId)
						{
						ag.m_NoteText = text;
						found = true;
						}
					}

				// Problems are matched by m_OldId because addNote in createPlanSteps stores that
				// id for them.
				for (Problem p : m_DataModel.m_Problems)
					{
					if (p.m_OldId == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						// apply to the grouping tree too
						for (Group g : m_DataModel.m_Groups)
							{
							for (Node gp : g.m_Problems)
								{
								if (gp instanceof Problem)
									{
									if (((Problem) gp).m_OldId == p.m_OldId)
										{
										gp.m_NoteText = text;
										}
									}
								}
							}
						}
					}

				for (MedicalAlert p : m_DataModel.m_MedicalAlerts)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Diagnosis p : m_DataModel.m_Diagnoses)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Prognosis p : m_DataModel.m_Prognoses)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Etiology p : m_DataModel.m_Etiologies)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (ChiefConcern p : m_DataModel.m_ChiefConcerns)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Consultation p : m_DataModel.m_Consultations)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (NonProblem p : m_DataModel.m_NonProblems)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				for (Node p : m_DataModel.m_TreatedProblems)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					}

				// Plans are searched together with their treatments, their options and the
				// options' treatments.
				for (Plan p : m_DataModel.m_Plans)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						}
					for (Option t : p.m_Options)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						for (Treatment ot : t.m_Treatments)
							{
							if (ot.getID() == psu.m_NodeId)
								{
								ot.m_NoteText = text;
								found = true;
								}
							}
						}
					}
				// Selected plans are searched for the plan itself, its treatments and its options,
				// but not the options' treatments.
				for (Plan p : m_DataModel.m_SelectedPlan)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						}
					for (Option t : p.m_Options)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						}
					}

				for (Visit p : m_DataModel.m_Visits)
					{
					if (p.getID() == psu.m_NodeId)
						{
						p.m_NoteText = text;
						found = true;
						}
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_NoteText = text;
							found = true;
							}
						}
					}
				// An unmatched note step is logged and skipped; the rest of the replay continues.
				if (!found)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Target for Note not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_NoteText);
					}
				}
			else if (psu.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1)
				{
				// Free-text input is copied to every matching treatment in plans, selected plans
				// and visits.
				boolean found = false;
				String text = (psu.m_InputStringValue != null ? new String(psu.m_InputStringValue) : null);
				for (Plan p : m_DataModel.m_Plans)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputStringValue = text;
							found = true;
							}
						}
					}
				for (Plan p : m_DataModel.m_SelectedPlan)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputStringValue = text;
							found = true;
							}
						}
					}

				for (Visit p : m_DataModel.m_Visits)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputStringValue = text;
							found = true;
							}
						}
					}
				if (!found)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Target for free text input not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_InputStringValue);
					}
				}
			else if (psu.m_StepType == PlanStepType.ADD_INPUT_INFO)
				{
				// Numeric input, input type and material are copied to matching treatments. The
				// material lot is copied only when one was stored, so an existing lot survives a
				// step without one.
				boolean found = false;
				for (Plan p : m_DataModel.m_Plans)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputDoubleValue = psu.m_InputDoubleValue;
							t.m_InputType = psu.m_InputType;
							t.m_MaterialID = psu.m_MaterialID;
							if (psu.m_MaterialLot != null)
								{
								t.m_MaterialLot = new String(psu.m_MaterialLot);
								}
							found = true;
							}
						}
					}

				for (Plan p : m_DataModel.m_SelectedPlan)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputDoubleValue = psu.m_InputDoubleValue;
							t.m_InputType = psu.m_InputType;
							t.m_MaterialID = psu.m_MaterialID;
							if (psu.m_MaterialLot != null)
								{
								t.m_MaterialLot = new String(psu.m_MaterialLot);
								}
							found = true;
							}
						}
					}

				for (Visit p : m_DataModel.m_Visits)
					{
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							t.m_InputDoubleValue = psu.m_InputDoubleValue;
							t.m_InputType = psu.m_InputType;
							t.m_MaterialID = psu.m_MaterialID;
							if (psu.m_MaterialLot != null)
								{
								t.m_MaterialLot = new String(psu.m_MaterialLot);
								}
							found = true;
							}
						}
					}


				if (!found)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Target for dialog input not found:" + psu.m_NoteId + ":" + psu.m_NodeId + ":" + psu.m_InputDoubleValue);
					}
				}
			// ADD_NEW_GRP
			else if (psu.m_StepType == PlanStepType.ADD_NEW_GROUP)
				{
				// The group is recreated under its stored name and keeps its stored id, so later
				// group, option and note steps can find it; the last grouping row is selected
				// after each added group.
				Group ng = m_DataModel.addGroup(new Group(psu.m_Name));
				if (ng != null)
					{
					ng.setID(psu.m_NodeId);
					m_GroupNameSeed++;
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding group:" + psu.m_Name);
					}
				m_GroupingTree.setSelectionRow(m_GroupingTree.getRowCount() - 1);
				}
			// ADD_NEW_VISIT
			else if (psu.m_StepType == PlanStepType.ADD_NEW_VISIT)
				{
				// Visits are recreated with their stored ids so ADD_TREATMENT_TO_VISIT steps can
				// find them.
				Visit ng = m_DataModel.addVisit(new Visit(psu.m_Name));
				if (ng != null)
					{
					ng.setID(psu.m_NodeId);
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding visit:" + psu.m_Name);
					}
				m_SequenceRightTree.setSelectionRow(m_SequenceRightTree.getRowCount() - 1);
				}
			//ADD_PROBLEM TREE TO GRP
			else if (psu.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP)
				{
				// The group is found by m_GroupId, and the source node by note id in each problem
				// kind in turn; a copy bound to the group is then added. Each kind's loop stops at
				// its first match, but every kind is searched, so a note id present in two kinds
				// adds two copies.
				boolean found = false;
				//find the target grp
				for (Group ag : m_DataModel.m_Groups)
					{
					if (ag.getID() == psu.m_GroupId)
						{
						for (Problem p : m_DataModel.m_Problems)
							{
							if (p.getNote().getNoteID() != psu.m_NoteId)
								{
								continue;
								}
							// The copy keeps the old id and the note and consult texts, so later
							// note steps and the grouping renderer see the same data.
							Problem pa = new Problem(p.getNote(), p.getName(), ag);
							pa.m_OldId = p.m_OldId;
							pa.setNoteText(p.getNoteText());
							pa.setConsultText(p.getConsultText());
							m_DataModel.addToGroup(ag, pa);
							found = true;
							break;
							}
						for (Diagnosis p : m_DataModel.m_Diagnoses)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new Diagnosis(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}
						for (Prognosis p : m_DataModel.m_Prognoses)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new Prognosis(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}

						for (Etiology p : m_DataModel.m_Etiologies)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new Etiology(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}

						for (ChiefConcern p : m_DataModel.m_ChiefConcerns)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new ChiefConcern(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}
						for (MedicalAlert p : m_DataModel.m_MedicalAlerts)
							{
							// Alerts may carry no note, so those are skipped before ids are
							// compared.
							if (p.getNote() != null)
								{
								if (p.getNote().getNoteID() == psu.m_NoteId)
									{
									m_DataModel.addToGroup(ag, new MedicalAlert(p.getNote(), p.getName(), ag));
									found = true;
									break;
									}
								}
							}
						for (Consultation p : m_DataModel.m_Consultations)
							{
							if (p.getNote().getNoteID() == psu.m_NoteId)
								{
								m_DataModel.addToGroup(ag, new Consultation(p.getNote(), p.getName(), ag));
								found = true;
								break;
								}
							}

						//since group found break from loop
						break;
						}
					}
				}
			// ADD OPTION TO GRP
			else if (psu.m_StepType == PlanStepType.ADD_NEW_OPTION)
				{
				// addOption adds to the selected group, so the stored group is selected first;
				// when no group matches, the option goes to whichever group is already selected.
				Option o = new Option(psu.m_Name);
				for (Group g : m_DataModel.m_Groups)
					{
					if (g.getID() == psu.m_GroupId)
						{
						m_DataModel.setSelectedGroup(g);
						break;
						}
					}
				o = m_DataModel.addOption(o);
				if (o != null)
					{
					o.setID(psu.m_NodeId);
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding option:" + psu.m_Name);
					}
				}
			//ADD TREA TO OPTION
			else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION)
				{
				// The menu's treatment description is preferred over its plain description. A menu
				// missing from the clinical content yields the missing-content text and is treated
				// as not schedulable.
				DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
				String txt;
				boolean schd = false;
				if (dmi != null)
					{
					txt = dmi.getDescription();
					if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0)
						{
						txt = dmi.getTxDescription();
						}
					schd = dmi.m_ShowInScheduling;
					}
				else
					{
					txt = ResDR.T_CC_MISSING;
					}
				Treatment treatment = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
				treatment.m_CreatedDate = psu.m_CreatedDate;
				treatment.m_CreatedTime = psu.m_CreatedTime;
				treatment.m_CreatedBy = psu.m_CreatedBy;
				// Selecting the option makes addTreatment put the treatment under it; the break
				// leaves only the inner loop, so the scan continues through later groups.
				for (Group g : m_DataModel.m_Groups)
					{
					for (Option o : g.m_Options)
						{
						if (o.getID() == psu.m_OptionId)
							{
							m_DataModel.setSelectedOption(o);
							break;
							}
						}
					}
				Treatment t = m_DataModel.addTreatment(treatment, null);
				if (t != null)
					{
					t.setID(psu.m_NodeId);
					}
				else
					{
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding treatment to option:" + txt);
					}
				}
			//ADD_TREA_SEQ
			else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT)
				{
				// Adds a treatment to the current plan, or in three-step plans to the selected
				// short plan; the menu's scheduling flag decides whether it goes in as
				// schedulable.
				DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
				String txt;
				boolean schd = false;
				if (dmi != null)
					{
					txt = dmi.getDescription();
					if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0)
						{
						txt = dmi.getTxDescription();
						}
					schd = dmi.m_ShowInScheduling;
					}
				else
					{
					txt = ResDR.T_CC_MISSING;
					}
					
				// In three-step plans, a treatment already in the selected short plan is marked
				// non-schedulable, and the next check then skips it, so a replay does not add it
				// twice.
				if (m_DataModel.m_IsShort && schd)
					{
					for (Treatment t : m_DataModel.m_SelectedShortPlan.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							System.out.println("NODE:" + psu.m_NodeId + ":ALREADY IN SELECTED PLAN");
							schd = false;
							break;
							}
						}
					}
				// Three-step plans hold only schedulable treatments, so any other treatment is
				// skipped.
				if (m_DataModel.m_IsShort && !schd)
					{
					// this can't be added in short mode
					continue;
					}

				Plan p = null;
				if (m_DataModel.m_IsShort)
					{
					p = m_DataModel.m_SelectedShortPlan;
					}
				else
					{
					p = m_DataModel.getCurrentPlan();
					}
				//find if parent exists:
				Treatment tparent = null;
				// The parent must already be in the plan, so a child finds its parent only when
				// the parent was stored earlier in the step list; createPlanSteps writes
				// treatments in list order.
				for (Treatment t : p.m_Treatments)
					{
					if (t.getID() == psu.m_TFatherId)
						{
						tparent = t;
						break;
						}
					}
				Treatment treatment = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
				treatment.m_TParent = tparent;
				treatment.m_CreatedDate = psu.m_CreatedDate;
				treatment.m_CreatedTime = psu.m_CreatedTime;
				treatment.m_CreatedBy = psu.m_CreatedBy;
				// The stored id is set after insertion so children and visit steps that refer to
				// it can find this treatment.
				Treatment t = m_DataModel.addDetailTreatment(treatment, schd, null);
				if (t != null)
					{
					t.setID(psu.m_NodeId);
					}
				}
			// ADD TREA_TO_VISIT
			else if (psu.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT)
				{
				// The node id names a treatment in the current plan and m_OptionId names the
				// visit; the inserted visit entry then takes m_GroupId as its own id.
				Plan p = m_DataModel.getCurrentPlan();
				if (p != null)
					{
					Treatment toadd = null;
					for (Treatment t : p.m_Treatments)
						{
						if (t.getID() == psu.m_NodeId)
							{
							toadd = t;
							break;
							}
						}
					Visit to = null;
					for (Visit g : m_DataModel.m_Visits)
						{
						if (g.getID() == psu.m_OptionId)
							{
							to = g;
							break;
							}
						}
					// A treatment missing from the plan can still be scheduled when its node id is
					// negative: it is rebuilt from the stored menu, selection and parent.
					if (toadd == null)
						{
						// For example, a node id of -300005 gives count 3 and index 5, after which
						// count drops to 2; both values are only logged.
						if (psu.m_NodeId < 0)
							{
							// decode count and index from the negative node id
							int count = -(psu.m_NodeId) / 100000;
							int index = -(psu.m_NodeId + 100000 * count);
							count--;
							Treatment tparent = null;
							int nc = 0;
							// nc counts the treatments passed before the parent was found, for the
							// log line.
							for (Treatment t : p.m_Treatments)
								{
								if (t.getID() == psu.m_TFatherId)
									{
									tparent = t;
									break;
									}
								nc++;
								}
							boolean schd = false;
							DentalMenuItem dmi = m_ClinicalContent.getMenu(psu.m_MenuId);
							String txt;
							if (dmi != null)
								{
								txt = dmi.getDescription();
								if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0)
									{
									txt = dmi.getTxDescription();
									}
								schd = dmi.m_ShowInScheduling;
								}
							else
								{
								txt = ResDR.T_CC_MISSING;
								}
							System.out.println("TreatmentPlanPanel:add to visit: count:" + count + ":index:" + index + ":nc:" + nc + ":TP:" + tparent);
							Treatment treatment = new Treatment(txt, psu.m_Selection, psu.m_MenuId, psu.m_FatherId, schd);
							treatment.m_TParent = tparent;
							treatment.m_CreatedDate = psu.m_CreatedDate;
							treatment.m_CreatedTime = psu.m_CreatedTime;
							treatment.m_CreatedBy = psu.m_CreatedBy;
							treatment.setID(psu.m_NodeId);
							toadd = treatment;
							}

						}
					// Both the treatment and the visit are required; otherwise the step is logged
					// and skipped.
					if (toadd != null && to != null)
						{
						Treatment added = m_DataModel.addToVisit(to, toadd, false);
						if (added != null)
							{
							added.setID(psu.m_GroupId);
							}
						}
					else
						{
						System.out.println("TreatmentPlanPanel:replayPlan:Error adding treatment to visit:" + toadd + ":" + to + ":nodeid:" + psu.m_NodeId + ":tfather:" + psu.m_TFatherId);
						}
					}

				}
			// ADD PLAN
			else if (psu.m_StepType == PlanStepType.ADD_NEW_PLAN)
				{
				// The plan takes the model's current layout and plan type. Its id is set again
				// after addPlan so it keeps the stored id whatever addPlan assigned.
				Plan p = new Plan(psu.m_Name, m_DataModel.m_IsShort, m_DataModel.m_PlanType);
				p.setID(psu.m_NodeId);
				m_DataModel.addPlan(p, false);
				p.setID(psu.m_NodeId);
				}
			// ADD OPTION to PLAN
			else if (psu.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN)
				{
				// The option may sit in any group; after the first match the replay moves on to
				// the next step.
				for (Plan p : m_DataModel.m_Plans)
					{
					if (p.getID() == psu.m_PlanId)
						{
						for (Group g : m_DataModel.m_Groups)
							{
							for (Option o : g.m_Options)
								{
								if (o.getID() == psu.m_NodeId)
									{
									m_DataModel.addToPlan(p, o, false);
									continue planLoop;
									}
								}
							}
						}
					}
				}
			// SET CURRENT
			else if (psu.m_StepType == PlanStepType.SET_AS_CURRENT)
				{
				// In the six-step layout the current plan's treatment list is emptied, and the
				// ADD_TREATMENT_TO_CURRENT steps that follow refill it.
				for (Plan p : m_DataModel.m_Plans)
					{
					if (p.getID() == psu.m_PlanId)
						{
						m_DataModel.setCurrentPlan(p, false);
						if (!m_DataModel.m_IsShort)
							{
							m_DataModel.getCurrentPlan().m_Treatments = new LinkedList<>();
							}
						break;
						}
					}
				}
			//SET PROGNOSIS,PRICE,PHASE,COMPLETED,COMPLYDATE
			else if (psu.m_StepType == PlanStepType.SET_PROGNOSIS
				|| psu.m_StepType == PlanStepType.SET_PRICE
				|| psu.m_StepType == PlanStepType.SET_PHASE
				|| psu.m_StepType == PlanStepType.SET_COMPLETION
				|| psu.m_StepType == PlanStepType.SET_COMPLETED)
				{
				//find the target node
				//try option
				Node target = null;
				// The target is searched in a fixed order and the first hit wins: group options
				// and their treatments, then plans, then current-plan treatments, then visits.
				targets:
				{
				for (Group g : m_DataModel.m_Groups)
					{
					for (Option o : g.m_Options)
						{
						if (o.getID() == psu.m_NodeId)
							{
							target = o;
							break targets;
							}
						for (Treatment t : o.m_Treatments)
							{
							if (t.getID() == psu.m_NodeId)
								{
								target = t;
								break targets;
								}
							}
						}
					}
				}
				if (target == null)
					{
					for (Plan p : m_DataModel.m_Plans)
						{
						if (p.getID() == psu.m_NodeId)
							{
							target = p;
							break;
							}
						}
					}
				if (target == null)
					{
					if (m_DataModel.getCurrentPlan() != null)
						{
						for (Treatment t : m_DataModel.getCurrentPlan().m_Treatments)
							{
							if (t.getID() == psu.m_NodeId)
								{
								target = t;
								break;
								}
							}
						}

					}
				if (target == null)
					{
					for (Visit p : m_DataModel.m_Visits)
						{
						if (p.getID() == psu.m_NodeId)
							{
							target = p;
							break;
							}
						}
					}
				// Only the value named by the step type is changed on the target.
				if (target != null)
					{
					if (psu.m_StepType == PlanStepType.SET_PROGNOSIS)
						{
						target.setPrognosis(psu.m_Prognosis);
						}
					else if (psu.m_StepType == PlanStepType.SET_PRICE)
						{

						target.setCostEstimate(psu.m_Price);
						}
					else if (psu.m_StepType == PlanStepType.SET_PHASE)
						{
						target.setPhase(psu.m_Phase);
						}
					else if (psu.m_StepType == PlanStepType.SET_COMPLETED)
						{
						System.out.println("SET_COMPLETED:" + psu.m_CompletedDate);
						// A positive completed date marks the target done with that date; zero or
						// less clears both the flag and the date.
						if (psu.m_CompletedDate > 0)
							{
							target.m_Completed = true;
							target.m_Completion = RxTimeTools.getCalendar(psu.m_CompletedDate).getTime();
							
							}
						else
							{
							target.m_Completed = false;
							target.m_Completion = null;
							}

						}
					else if (psu.m_StepType == PlanStepType.SET_COMPLETION)
						{
						if (psu.m_Completion != null && psu.m_Completion.trim().length() > 0)
							{
							// The string is parsed with the default-locale date format, the same
							// format addSets writes. A string that does not parse is logged, and
							// the target keeps its completion date.
							DateFormat df = DateFormat.getDateInstance();
							try
								{
								target.setCompletion(df.parse(psu.m_Completion));
								}
							catch (ParseException e)
								{
								System.out.println("TreatmentPlanPanel:invalid date string read from db:" + psu.m_Completion);
								}
							}
						}
					else
						{
						System.out.println("TreatmentPlanPanel:nop for target:" + psu + ":" + target);
						}
					}
				else
					{
					System.out.println("TreatmentPlanPanel:target not found for set operation:" + psu);
					}
				}
			else
				{
				// A step of an unknown type is logged; a step with a null type is skipped without
				// a log line.
				if (psu.m_StepType != null)
					{
					System.out.println("TreatmentPlanPanel:replayPlan:na:" + psu);
					}
				}
			}
		Node.showError = true;
		//and re-apply auto-completes and expand...
		Plan p = m_DataModel.getCurrentPlan();
		// For each option in the current plan whose treatments are all completed, the problems of
		// its group become treated problems; an option with no treatments counts as completed.
		// Each problem is moved once, even when several options share its group.
		if (p != null)
			{
			LinkedList<Node> treated = new LinkedList<>();
			for (Option o : p.m_Options)
				{
				boolean allcompleted = true;
				for (Treatment t : o.m_Treatments)
					{
					if (!t.getCompleted())
						{
						allcompleted = false;
						break;
						}
					}
				if (allcompleted)
					{
					for (Node n : o.getGroup().m_Problems)
						{
						if (!treated.contains(n))
							{
							treated.add(n);
							}
						}
					}
				}
			if (!treated.isEmpty())
				{
				for (Node n : treated)
					{
					setAsTreatedProblem(n);
					}
				}
			}

		((BaseTreeModel) m_DataModel.getProblemsView()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getProblemsView()).getRoot());
		((BaseTreeModel) m_DataModel.getPlanningTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getPlanningTree()).getRoot());
		((BaseTreeModel) m_DataModel.getSelectedPlanTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSelectedPlanTree()).getRoot());
		((BaseTreeModel) m_DataModel.getSequenceLeftTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSequenceLeftTree()).getRoot());
		((BaseTreeModel) m_DataModel.getSequenceRightTree()).fireTreeStructureChanged(((BaseTreeModel) m_DataModel.getSequenceRightTree()).getRoot());

		// The step list is rebuilt from the replayed model and taken as the saved baseline, so an
		// unchanged plan is not saved again.
		expandAll();
		this.createPlanSteps();
		m_SavedPlanSteps=m_PlanSteps;
		
		}






	


	/**
	 * Waits up to about ten seconds for a running save, saves without a prompt, and allows closing
	 * only while m_Dirty is false.
	 */
	public boolean canClose() {
		if (m_SavingPlan) {
			System.out.println("TreatmentPlanPanel:canClose:waiting...");
			int c = 0;
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
				c++;
			} while (m_SavingPlan && c < 100);
		}
		savePlan(false, null, false);
		return !m_Dirty;
	}

	public boolean receivesNoLongerAppliesNotes() {
		return false; // We don't want no_longer_applies notes
	}

	// Refresh the plan when the last note has arrived
	public void addedLastNote() {
// Runs once every note has been delivered. The work is deferred to the event thread, which checks
// the user and patient again because either may have changed by then.
if(m_DR.inStandAloneMode() || m_CPatient==null) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (m_DR.getCUser() == null)
					return;
				if (m_DR.getCPatient() == null)
					return;

				// The oral status is parsed on every call, before the replay.
				parseOralStatus();

				// The replay requested by setPatient happens once; alerts are replayed after it,
				// and the plan list table is rebuilt to show the new state.
				if (m_ReplayNeeded) {
					m_ReplayNeeded = false;
					replayPlan();
					m_DR.getMedicalHistoryMgr().replayAlerts(
							TreatmentPlanPanel.this);
					resetPlanListTable();
				}

				// Trees are expanded only while the panel is visible; otherwise setVisible expands
				// them later.
				if (isVisible()) {
					expandPListTree(m_PListTree);
					expandConcernsTree(m_PSourceTree);
					expandConcernsTree(m_SourceTree);
					expandConcernsTree(m_ShortSourceTree);
				}
			}
		});
	}

	/**
	 * Rebuilds the table with a new model, which recomputes the marked current-plan rows, and
	 * renders column 0 with the icon from PlanTableModel.getIcon.
	 */
	private void resetPlanListTable() {
		if (m_PlanListTable == null)
			return;

		// Set renderer to the first column
		createPlanListTable();
		m_PlanListTable.getColumnModel().getColumn(0).setCellRenderer(
				new DefaultTableCellRenderer() {
					public Component getTableCellRendererComponent(
							JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {
						Component c = super.getTableCellRendererComponent(
								table, value, isSelected, hasFocus, row, column);
						if (c instanceof JLabel) {
							JLabel l = (JLabel) c;
							PlanTableModel model = (PlanTableModel) table
									.getModel();
							l.setIcon(model.getIcon(row));
							return l;
						}
						return c;
					}
				});
		m_PlanListTable.repaint();
	}

	/**
	 * A fresh parser reads the oral status into the model each time, and the problem list tree is
	 * given the model's rebuilt view.
	 */
	public void parseOralStatus() {
		new ParseOralStatus(m_DR, m_DataModel).parseOralStatus();

		m_DataModel.resetPListTree();
		m_PListTree.setModel(m_DataModel.getPListView());
		if (isVisible())
			expandPListTree(m_PListTree);
		m_PListTree.repaint();
	}

	/**
	 * Turns a delivered dental note into a node of the matching kind. Notes from the approval menu
	 * are ignored, and nothing is added in stand-alone mode or without a patient.
	 */
	public void addNote(ADentalNote note) {
if(m_DR.inStandAloneMode() || m_CPatient==null) return;
		if (note.getDentalMenuItem() != null
				&& note.getDentalMenuItem().getID() == MenuRoot.APPROVAL_MENU_ID)
			return;

		MenuPath p = note.getMenuPath();

		// The label is the recorded date, then the menu path text without structural levels, then
		// the note's own text, all with tags stripped.
		String s = RxTimeTools.formatDate(note.getRecordedDate()) + " ";
		// The last path element is the content itself, which asString already renders. For a path
		// of MAIN_DIAGNOSIS, X and Y, only X's text comes from the path: MAIN_DIAGNOSIS is skipped
		// and Y is last.
		for (int i = 0; i < p.size() - 1; i++) { // Don't include
			// the path to the
			// final content
			if (p.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID
					|| p.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD
					|| p.getMenuIDat(i) == MenuRoot.MAIN_EXAMINATION
					|| p.getMenuIDat(i) == MenuRoot.MAIN_RADIOGRAPHIC
					|| p.getMenuIDat(i) == MenuRoot.DISCIPLINE_GENERAL
					|| p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_GENERAL
					|| p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ENDODONTIC
					|| p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ORTHODONTIC
					|| p.getMenuIDat(i) == MenuRoot.DIAGNOSIS_PERIODONTIC
					|| p.getMenuIDat(i) == MenuRoot.MAIN_DIAGNOSIS)
				// Skip these menu levels in the text
				continue;
			s += StrTools.stripTags(p.getMenuText(m_ClinicalContent, i));
			s += " ";
		}
		s += StrTools.stripTags(note.asString(m_ClinicalContent, true));

		// Note types other than the five checked here add nothing.
		if (note.getNoteType() == NoteTypeType.DIAGNOSES
				|| note.getNoteType() == NoteTypeType.RADIOLOGICAL_DIAGNOSES) {
			m_DataModel.addDiagnosis(new Diagnosis(note, s));
		}

		if (note.getNoteType() == NoteTypeType.CHIEF_CONCERN)
			m_DataModel.addChiefConcern(new ChiefConcern(note, s));

		if (note.getNoteType() == NoteTypeType.CONSULTATION)
			m_DataModel.addConsultation(new Consultation(note, s));

		if (note.getNoteType() == NoteTypeType.PROGNOSES)
			m_DataModel.addPrognosis(new Prognosis(note, s));

		if (note.getNoteType() == NoteTypeType.ETIOLOGIES)
			m_DataModel.addEtiology(new Etiology(note, s));
	}

	public void clearChiefConcerns() {
		if (m_DR.inStandAloneMode())
			return;

		m_DataModel.clearChiefConcerns();
	}

	/**
	 * A chief concern whose name matches an existing one is not added again.
	 */
	public void addChiefConcern(String s) {
		// Avoid duplicities
		for (ChiefConcern cc : m_DataModel.m_ChiefConcerns)
			if (cc.getName().equals(s))
				return;

		// The note exists only to carry an id for the node; it has no selection and an empty menu
		// path.
		ADentalNote note = new ADentalNote(m_DR, 0, null,
				NoteTypeType.CHIEF_CONCERN, ActionType.NONE, null, null,
				NumericInputType.NONE, 0, null, null,
				new PlainSelection(), new MenuPath(), 0, null, null, false,
				false, false);
		// Without an underlying note the concern is not added.
		if (note.getNote() == null)
			return;
		// Negative id marks a chief concern added here
		note.getNote().setNoteID(-(m_DataModel.m_ChiefConcerns.size() + 1));
		// Ids run -1, -2, -3 with the concern count; three existing concerns give -4.
		ChiefConcern d = new ChiefConcern(note, s);
		m_DataModel.addChiefConcern(d);
	}

	/**
	 * Removes the non-problem findings and re-adds the chief concerns from the medical history,
	 * when the user, the patient and the history manager are all present.
	 */
	public void clearNotes() {
if(m_DR.inStandAloneMode() || m_CPatient==null) return;
		if (m_DataModel != null)
			m_DataModel.clearNonProblems();
				
		// Add chief concerns
		if (m_DR != null && m_DR.getMedicalHistoryMgr() != null &&
				m_DR.getCUser() != null && m_DR.getCPatient() != null) {
			for (String cc : m_DR.getMedicalHistoryMgr()
					.getChiefConcernsAsString())
				addChiefConcern(cc);
		}
	}

	public TreatmentPlanDataModel getDataModel() {
		return m_DataModel;
	}

	/**
	 * Handles a top-level menu pick: father id 0 and no what-where, so the result becomes the new
	 * detailing parent. The button description is stored on it.
	 */
	public void addTreatmentOption(ButtonDesc bd, ProgressMenuView pmv,
			int menuID, PlainSelection s) {
		if (m_DR.inStandAloneMode())
			return;

		Treatment t = updateTreatmentOption(pmv, 0, menuID, s, false);
		if (t != null)
			t.m_ButtonDesc = bd;
	}

    /**
     * The top-level treatment under which later menu picks with a father id are placed; set by
     * setupDetailing and by any add with father id 0.
     */
    Treatment m_DetailingParent = null;

    /**
     * Adds a menu pick as a treatment to the tree that fits the visible step or, for a what-where
     * pick, updates the remembered treatment. Returns the treatment, or null while a menu is
     * opening, in stand-alone mode, on steps that take no treatments, or when the model rejects
     * it.
     */
    public Treatment updateTreatmentOption(ProgressMenuView pmv, int fatherID, int menuID, PlainSelection s, boolean whatWhere) {
        if (m_OpeningMenu || m_DR.inStandAloneMode()) return null;
        DentalMenuItem dmi = m_ClinicalContent.getMenu(menuID);

        // A what-where pick changes the selection and input values of the remembered treatment in
        // place and refreshes every view that shows it.
        if (whatWhere && m_WhatWhereTreatment != null) {
            m_WhatWhereTreatment.setSelection(s);
            MenuViewItem input=null;
            // Input values come from the menu item under the mouse, or else from the tree's top
            // item; with neither, the treatment keeps its values.
            if (pmv != null) {
                if (pmv.getItemUnderMouse() != null) {
                    input = pmv.getItemUnderMouse();
                } else if (pmv.getTreeTopItem() != null) {
                    input = pmv.getTreeTopItem();
                }
            }

            if (input != null) {
                m_WhatWhereTreatment.m_InputDoubleValue = input.getInputValue();
                m_WhatWhereTreatment.m_InputType = input.getInputType();
                m_WhatWhereTreatment.m_InputStringValue = input.getInputText();
                m_WhatWhereTreatment.m_MaterialID = input.getMaterialID();
                m_WhatWhereTreatment.m_MaterialLot = input.getMaterialLot();
            }
            // Cost ranges are set only on the options and alternative-plans steps of the six-step
            // layout; a fee rule of one character or less means no range. A rule that yields no
            // range stores a red MISSING marker.
            if (m_CurTab == 3 || m_CurTab == 4) {
                if (!m_DataModel.m_IsShort && dmi.getFeeRule().length() > 1) {
                    String cost = FeeGuide.getCostRange(dmi.getFeeRule(), s);
                    if (cost != null && cost.trim().length() >= 1) {
                        m_WhatWhereTreatment.setCostEstimate(cost);
                    } else {
                        cost = "<html><font color=red>MISSING</font></html>";
                        m_WhatWhereTreatment.m_CostEstimate = new String(cost);
                    }
                }
            }
            // Lists every view that can show a treatment; each view that contains it gets a
            // node-changed event, a table refresh, its path expanded and the row scrolled into
            // view.
            LinkedList<BaseTreeModel> models = new LinkedList<BaseTreeModel>();
            models.add((BaseTreeModel) m_DataModel.getOptionalizingView());
            models.add((BaseTreeModel) m_DataModel.getOptionsTree());
            models.add((BaseTreeModel) m_DataModel.getPlanningTree());
            models.add((BaseTreeModel) m_DataModel.getSelectedPlanTree());
            models.add((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree());
            models.add((BaseTreeModel) m_DataModel.getSequenceLeftTree());
            
            for (BaseTreeModel mod : models) {
                BaseTreeModel opt = mod;
                if (opt.getPathTo(m_WhatWhereTreatment) != null) {
                    TreeModelEvent e = opt.createEvent(m_WhatWhereTreatment);
                    opt.fireTreeNodesChanged(e);
                    ((AbstractTableModel) opt.getTreeTable().getModel()).fireTableDataChanged();
                    Object[] op = mod.getPathTo(m_WhatWhereTreatment);
                    if (op != null) {
                        // getPathTo yields the path down to the node's parent, so the node is
                        // appended to make the full path.
                        Object[] op2 = new Object[op.length + 1];
                        for (int i = 0; i < op.length; i++) {
                            op2[i] = op[i];
                        }
                        op2[op.length] = m_WhatWhereTreatment;
                        TreePath treePath = new TreePath(op2);
                        if (treePath != null) {
                            opt.getTreeTable().getTree().expandPath(treePath);
                            opt.getTreeTable().scrollRectToVisible(opt.getTreeTable().getCellRect(opt.getTreeTable().getTree().getRowForPath(treePath), 0, true));
                        }
                    }
                }
            }

            return m_WhatWhereTreatment;
        }
        // A plain pick ends any what-where session.
        m_WhatWhereTreatment = null;
        String desc = dmi.getDescription();
        if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
            desc = dmi.getTxDescription();
        }
        Treatment treatment = new Treatment(desc, s, menuID,
                fatherID);
        MenuViewItem input=null;
        if (pmv != null) {
            if (pmv.getItemUnderMouse() != null) {
                input = pmv.getItemUnderMouse();
            } else if (pmv.getTreeTopItem() != null) {
                input = pmv.getTreeTopItem();
            }
        }

        if (input != null) {
            treatment.m_InputDoubleValue = input.getInputValue();
            treatment.m_InputType = input.getInputType();
            treatment.m_InputStringValue = input.getInputText();
            treatment.m_MaterialID = input.getMaterialID();
            treatment.m_MaterialLot = input.getMaterialLot();
        }
        
        // New treatments are stamped with the current date, time and user.
        treatment.m_CreatedDate = RxTimeTools.getDateInt();
        treatment.m_CreatedTime = RxTimeTools.getTimeInt();
        treatment.m_CreatedBy = m_DR.getCUser().getPersonID();

        Treatment t = null;
        // Tab 5, the detailing step of the six-step layout, adds to the detail tree of the current
        // plan or of the selected short plan.
        if (m_CurTab == 5) {
            // With a detailing parent and a father id, the parent is the treatment among the
            // detailing parent and its descendants whose menu id equals the father id. If none
            // matches, the missing menu ancestors of the item under the mouse are added first.
            if (m_DetailingParent != null && fatherID > 0) {
                Plan p = null;
                if (m_DataModel.m_IsShort) {
                    p = m_DataModel.m_SelectedShortPlan;
                } else {
                    p = m_DataModel.getCurrentPlan();
                }
                Treatment currentTParent = null;
                treatment.m_TParent = m_DetailingParent;
                // The detailing parent is put first, so a father id equal to its own menu id makes
                // it the direct parent.
                LinkedList<Treatment> children = m_DataModel.getTreatmentChildren(m_DetailingParent, p.m_Treatments, m_DetailingParent.m_Level);
                children.add(0, m_DetailingParent);
                boolean found = false;
                for (Treatment ot : children) {
                    if (ot.getMenuID() == fatherID) {
                        treatment.m_TParent = ot;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    System.out.println("adding parents first...");
                    MenuViewItem cur = pmv.getItemUnderMouse();
                    if (cur != null && cur.getFather() != null) {
                        LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
                        // Walks up the menu view items, queueing each ancestor not yet present
                        // until one present in the plan is found or the top is reached. For menu
                        // chain A, B, C with C picked, B absent and A present, B is queued, A
                        // becomes the parent, B is added under A and C under B.
                        while (true) {
                            MenuViewItem father = cur.getFather();
                            found = false;
                            for (Treatment ot : children) {
                                if (ot.getMenuID() == father.getMenuItem().getID()) {
                                    currentTParent = ot;
                                    found = true;
                                    break;
                                }
                            }
                            cur = father;
                            if (!found) {
                                toadd.add(father);
                            }
                            if (found || cur.getFather() == null) {
                                System.out.println("found " + toadd.size() + " parents to add");
                                if (currentTParent == null) {
                                    currentTParent = m_DetailingParent;
                                }
                                // The queue runs from the nearest to the farthest ancestor, so
                                // taking the last entry adds the outermost first, and each added
                                // treatment becomes the parent of the next.
                                while (!toadd.isEmpty()) {
                                    MenuViewItem add = toadd.getLast();
                                    toadd.remove(add);
                                    DentalMenuItem adddmi = add.getMenuItem();
                                    int addid = add.getMenuItem().getID();
                                    int addfid = add.getFather() != null ? add.getFather().getMenuItem().getID() : 0;
                                    String txt = adddmi.getDescription();
                                    if (adddmi.getTxDescription() != null && adddmi.getTxDescription().length() > 0) {
                                        txt = adddmi.getTxDescription();
                                    }
                                    Treatment atreatment = new Treatment(txt, s, addid,
                                        addfid);
                                    atreatment.m_TParent = currentTParent;
                                    atreatment.m_CreatedDate = RxTimeTools.getDateInt();
                                    atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
                                    atreatment.m_CreatedBy = m_DR.getCUser().getPersonID();
                                    currentTParent = m_DataModel.addDetailTreatment(atreatment, false, m_DetailingParent);

                                }
                                break;
                            }

                        }

                    }
                    treatment.m_TParent = currentTParent;
                }
            }
            // Added with the schedulable flag false.
            t = m_DataModel.addDetailTreatment(treatment, false, m_DetailingParent);
        } else {
            // The sequence step (tab 6 in six steps, tab 3 in three steps) goes to the detail
            // branch below. Otherwise, tabs 3 and 4 of the six-step layout and tab 2 of the
            // three-step layout add to the selected option, and every other tab returns null.
            if (m_CurTab != 6 && (!m_DataModel.m_IsShort || m_CurTab != 3)) {
                if (m_CurTab != 3 && m_CurTab != 4 && (!m_DataModel.m_IsShort || m_CurTab != 2)) {
                    return null;
                }
                //else add to procs tree

                Treatment currentTParent = null;
                // Here the parent lookup works among the selected option's treatments.
                if (m_DetailingParent != null && fatherID > 0 && m_DataModel.m_SelectedOption != null) {
                    LinkedList<Treatment> children = m_DataModel.getTreatmentChildren(m_DetailingParent, m_DataModel.m_SelectedOption.m_Treatments, m_DetailingParent.m_Level);
                    children.add(0, m_DetailingParent);
                    boolean found = false;
                    for (Treatment ot : children) {
                        if (ot.getMenuID() == fatherID) {
                            found = true;
                            treatment.m_TParent = ot;
                            break;
                        }
                    }
                    if (!found) {
                        System.out.println("adding parents first...");
                        MenuViewItem cur = pmv.getItemUnderMouse();
                        if (cur != null && cur.getFather() != null) {
                            LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
                            // There is no fallback to the detailing parent here: when no ancestor
                            // is found, the first added parent is top-level.
                            currentTParent = null;
                            while (true) {
                                MenuViewItem father = cur.getFather();
                                found = false;
                                for (Treatment ot : children) {
                                    if (ot.getMenuID() == father.getMenuItem().getID()) {
                                        currentTParent = ot;
                                        found = true;
                                        break;
                                    }
                                }
                                cur = father;
                                if (!found) {
                                    toadd.add(father);
                                }
                                if (found || cur.getFather() == null) {
                                    System.out.println("found " + toadd.size() + " parents to add");
                                    while (!toadd.isEmpty()) {
                                        MenuViewItem add = toadd.getLast();
                                        toadd.remove(add);
                                        DentalMenuItem cdmi = add.getMenuItem();
                                        DentalMenuItem pdmi = add.getFather() == null ? null : add.getFather().getMenuItem();
                                        String txt = cdmi.getDescription();
                                        if (cdmi.getTxDescription() != null && cdmi.getTxDescription().length() > 0) {
                                            txt = cdmi.getTxDescription();
                                        }
                                        if (cdmi != null) {
                                            Treatment atreatment = new Treatment(txt, s, cdmi.getID(),
                                                pdmi == null ? 0 : pdmi.getID());
                                            atreatment.m_TParent = currentTParent;
                                            atreatment.m_CreatedDate = RxTimeTools.getDateInt();
                                            atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
                                            atreatment.m_CreatedBy = m_DR.getCUser().getPersonID();
                                            currentTParent = m_DataModel.addTreatment(atreatment, m_DetailingParent);
                                        }
                                    }
                                    break;
                                }

                            }

                        }
                        treatment.m_TParent = currentTParent;
                    }
                }
                // addTreatment places the treatment under the selected option.
                t = m_DataModel.addTreatment(treatment, m_DetailingParent);
            } else { //else add to detail tree
            // Same parent search as on step 5, but in the current or selected short plan, and the
            // treatment is added as schedulable.
            if (m_DetailingParent != null && fatherID > 0) {
                Plan p = null;
                if (m_DataModel.m_IsShort) {
                    p = m_DataModel.m_SelectedShortPlan;
                } else {
                    p = m_DataModel.getCurrentPlan();
                }
                Treatment currentTParent = null;
                treatment.m_TParent = m_DetailingParent;
                LinkedList<Treatment> children = m_DataModel.getTreatmentChildren(m_DetailingParent, p.m_Treatments, m_DetailingParent.m_Level);
                children.add(0, m_DetailingParent);
                boolean found = false;
                for (Treatment ot : children) {
                    if (ot.getMenuID() == fatherID) {
                        treatment.m_TParent = ot;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    System.out.println("adding parents first...");
                    MenuViewItem cur = pmv.getItemUnderMouse();
                    if (cur != null && cur.getFather() != null) {
                        LinkedList<MenuViewItem> toadd = new LinkedList<MenuViewItem>();
                        while (true) {
                            MenuViewItem father = cur.getFather();
                            found = false;
                            for (Treatment ot : children) {
                                if (ot.getMenuID() == father.getMenuItem().getID()) {
                                    currentTParent = ot;
                                    found = true;
                                    break;
                                }
                            }
                            cur = father;
                            if (!found) {
                                toadd.add(father);
                            }
                            if (found || cur.getFather() == null) {
                                System.out.println("found " + toadd.size() + " parents to add");
                                if (currentTParent == null) {
                                    currentTParent = m_DetailingParent;
                                }
                                while (!toadd.isEmpty()) {
                                    MenuViewItem add = toadd.getLast();
                                    toadd.remove(add);
                                    DentalMenuItem adddmi = add.getMenuItem();
                                    int addid = add.getMenuItem().getID();
                                    int addfid = add.getFather() != null ? add.getFather().getMenuItem().getID() : 0;
                                    String txt = adddmi.getDescription();
                                    if (adddmi.getTxDescription() != null && adddmi.getTxDescription().length() > 0) {
                                        txt = adddmi.getTxDescription();
                                    }
                                    Treatment atreatment = new Treatment(txt, s, addid,
                                        addfid);
                                    atreatment.m_TParent = currentTParent;
                                    atreatment.m_CreatedDate = RxTimeTools.getDateInt();
                                    atreatment.m_CreatedTime = RxTimeTools.getTimeInt();
                                    atreatment.m_CreatedBy = m_DR.getCUser().getPersonID();
                                    currentTParent = m_DataModel.addDetailTreatment(atreatment, true, m_DetailingParent);

                                }
                                break;
                            }

                        }

                    }
                    treatment.m_TParent = currentTParent;
                }
            }
            t = m_DataModel.addDetailTreatment(treatment, true, m_DetailingParent);
            }
        }
        // A rejected treatment leaves the detailing parent and the what-where state unchanged.
        if (t == null) {
            return null;
        }
        // A top-level pick becomes the detailing parent for the child picks that follow.
        if (fatherID == 0) {
            m_DetailingParent = t;
        }
        if (whatWhere) {
            m_WhatWhereTreatment = t;
        } else {
            m_WhatWhereTreatment = null;
        }

        // A cost range goes on the new leaf, and the estimates of all its ancestors are cleared,
        // so only the most detailed treatment carries a price. A rule with no range stores the red
        // MISSING marker directly.
        if (m_CurTab == 3 || m_CurTab == 4) {
            if (!m_DataModel.m_IsShort && dmi.getFeeRule().length() > 1) {
                String cost = FeeGuide.getCostRange(dmi.getFeeRule(), s);
                if (cost != null && cost.trim().length() > 0) {

                    Treatment tp = t.m_TParent;
                    while (tp != null) {
                        tp.setCostEstimate("");
                        tp = tp.m_TParent;
                    }
                    t.setCostEstimate(cost);
                } else {
                    cost = "<html><font color=red>MISSING</font></html>";
                    t.m_CostEstimate = new String(cost);
                }
            }
        }

        // Keeps the menu view the treatment came from.
        t.m_PMV = pmv;
        LinkedList<BaseTreeModel> models = new LinkedList<BaseTreeModel>();
        models.add((BaseTreeModel) m_DataModel.getOptionalizingView());
        models.add((BaseTreeModel) m_DataModel.getOptionsTree());
        models.add((BaseTreeModel) m_DataModel.getPlanningTree());
        models.add((BaseTreeModel) m_DataModel.getSelectedPlanTree());
        models.add((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree());
        models.add((BaseTreeModel) m_DataModel.getSequenceLeftTree());
        for (BaseTreeModel mod : models) {
            BaseTreeModel opt = mod;
            if (opt.getPathTo(t) != null) {
                TreeModelEvent e = opt.createEvent(t);
                opt.fireTreeNodesChanged(e);
                ((AbstractTableModel) opt.getTreeTable().getModel()).fireTableDataChanged();
                Object[] op = mod.getPathTo(t);
                if (op != null) {
                    Object[] op2 = new Object[op.length + 1];
                    for (int i = 0; i < op.length; i++) {
                        op2[i] = op[i];
                    }
                    op2[op.length] = t;
                    // The parent path is expanded and the full path scrolled to, so the new row is
                    // visible.
                    TreePath treePath = new TreePath(op);
                    TreePath treePath2 = new TreePath(op2);
                    if (treePath != null) {
                        opt.getTreeTable().getTree().expandPath(treePath);
                    }
                    if (treePath2 != null) {
                        opt.getTreeTable().scrollRectToVisible(opt.getTreeTable().getCellRect(opt.getTreeTable().getTree().getRowForPath(treePath2), 0, true));
                    }
                }

            }
        }
        return t;
    }

    /**
     * Expands every row except problem nodes. getRowCount is read on each round, so rows revealed
     * by an expansion are visited too.
     */
    public static void expandTree(DNDTree tree) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            Object c = tree.getPathForRow(i).getLastPathComponent();
            if (c instanceof Problem || c instanceof ProblemHelper) {
                continue;
            }
            // An expansion failure is printed, and the walk continues with the next row.
            try {
                tree.expandRow(i);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }


        }
    }

	

	

	

	
	/**
	 * Expands the concerns tree; for specialty plans (type 2..4) only the
	 * matching diagnosis node is expanded at depth 3. Problem nodes stay collapsed.
	 */
	  public static void expandConcernsTree(DNDTree tree)
	  {
	    // Rows revealed by expanding row i come after it, so the loop reaches them later; problem
	    // rows are passed over without expanding.
	    for(int i=0;i < tree.getRowCount();) {

	      TreePath tp=tree.getPathForRow(i);
	      Object ch=tp.getLastPathComponent();
	      // In specialty plans only String rows are filtered; other node rows are expanded as
	      // usual.
	      if(TreatmentPlanDataModel.m_PlanType > 1 &&  ch instanceof String)
	      {
	         // A path length of 3 means a heading under a category. Only the heading equal to the
	         // plan's diagnosis menu text is opened; for other plan types dmi stays null and
	         // nothing at that depth opens.
	         if(tp.getPathCount() == 3)
	         {
	        	 DentalMenuItem dmi=null;
	        	 if(TreatmentPlanDataModel.m_PlanType == 2)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ORTHODONTIC);
	        	 if(TreatmentPlanDataModel.m_PlanType == 3)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_PERIODONTIC);
	        	 if(TreatmentPlanDataModel.m_PlanType == 4)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ENDODONTIC);
	        	 
	        	 
	        	 if(dmi != null && ((String)ch).equals(dmi.getNodeText())) 
	        		 tree.expandRow(i);
	         }        		 
	         else
	        	 tree.expandRow(i);
	      }
	      else if(ch instanceof Problem || ch instanceof ProblemHelper)
	      {
	    	  i++;
    	      continue;
	      }
	      else 
		      tree.expandRow(i);
	      i++;
	    }        

	  }
	  /**
	   * Expands the problem list tree; for specialty plans (type 2..4) only the
	   * matching discipline node (and the radiographic node for type 4) is expanded at depth 2.
	   */
	  public static void expandPListTree(DNDTree tree)
	  {
	    // Same walk as expandConcernsTree, but at depth 2, the discipline headings of the problem
	    // list.
	    for(int i=0;i < tree.getRowCount();) {

	      TreePath tp=tree.getPathForRow(i);
	      Object ch=tp.getLastPathComponent();
	      if(TreatmentPlanDataModel.m_PlanType > 1 && ch instanceof String)
	      {
	         if(tp.getPathCount() == 2)
	         {
	        	 DentalMenuItem dmi=null;
	        	 if(TreatmentPlanDataModel.m_PlanType == 2)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ORTHODONTIC);
	        	 if(TreatmentPlanDataModel.m_PlanType == 3)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_PERIODONTIC);
	        	 if(TreatmentPlanDataModel.m_PlanType == 4)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ENDODONTIC);
	        	 

	        	 if(dmi != null && ((String)ch).equals(dmi.getNodeText())) 
	        		 tree.expandRow(i);
	         
	        	 
	        	 // Endo plans also open the radiographic heading; for ortho and perio dmi is
	        	 // unchanged, so the same heading is tested again.
	        	 if(tp.getPathCount() == 2)
	        	 {
	        		 if(TreatmentPlanDataModel.m_PlanType == 4)
	        			 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.MAIN_RADIOGRAPHIC);
		        	 if(dmi != null && ((String)ch).equals(dmi.getNodeText())) 
		        		 tree.expandRow(i);
	        	 }
	         }        		 
	         else
	        	 tree.expandRow(i);
	      }
	      else if(ch instanceof Problem || ch instanceof ProblemHelper)
	      {
	    	  i++;
    	      continue;
	      }
	      else 
		      tree.expandRow(i);
	      i++;
	    }        

	  }
	
	  

	  /**
	   * Expansion is skipped while the panel is hidden, so it is done once the panel becomes
	   * visible.
	   */
	  @Override
	  public void setVisible(boolean b) {
		  super.setVisible(b);
		  expandAll();
	  }	

	  /**
	   * Expands all trees with the rules for each kind, and returns without work while the panel
	   * is hidden.
	   */
	  public void expandAll()
	  {
	      // expand whole tree for new filtered concerns
		  if(!isVisible()) return;
		 
	      expandPListTree(m_PListTree);
	      expandConcernsTree(m_PSourceTree);
	      expandConcernsTree(m_SourceTree);
	      expandConcernsTree(m_ShortSourceTree);
	      
	      expandTree(m_GroupingTree);
	      expandTree(m_GroupsTree);
	      expandTree(m_OptionalizingTree);
	      expandTree(m_OptionsTree);
	      expandTree(m_PlanningTree);
	      expandTree(m_DetailSelectedPlanTree);
	      expandTree(m_SelectedPlanTree);
	      expandTree(m_SequenceLeftTree);
	      expandTree(m_SequenceRightTree); 
	  }

	  /**
	   * Keeps the record. Without a medical history manager, or in stand-alone mode, no GUI is
	   * built; the public entry points return early through their own stand-alone checks.
	   */
	  public TreatmentPlanPanel(DentalRecord DR){
		 m_DR = DR; 
		 
		 if(m_DR.getMedicalHistoryMgr() == null || m_DR.inStandAloneMode()) return;
		 
		 // Errors while building the GUI are printed with their stack, and the panel stays partly
		 // built.
		 try {

			 initGUI();

			 
		 } catch (Exception e) {
			 System.out.println("TreatmentPlanPanel:initGUI:"+e);
			 StackTraceElement e1[];

			 e1=e.getStackTrace();

			 for(StackTraceElement se:e1) System.out.println(se);
			 
		 }
	  }
	  
	  
		/**
		 * Removes the scheduling tab, and the low level and high level plan tabs
		 * when both are present, from the menu buttons tab pane.
		 */
		public static void hidePlanTabs(DentalRecord DR)
		{
			// Static so the tabs can be hidden before any panel exists; it also sets the shared
			// record.
			m_DR=DR;

			JPanel m_MenuButtonsPanel = m_DR.getMenuButtonsPanel();
			
			// The first child of the menu buttons panel is taken as the tab pane; a component of
			// another type fails the cast.
			if(m_MenuButtonsPanel.getComponents().length> 0)
			{
				m_TabPane = (JTabbedPane)m_MenuButtonsPanel.getComponents()[0];
				
				for (int i=0;i< m_TabPane.getTabCount();i++)
				{
					  if (m_TabPane.getTitleAt(i).equals(TabDesc.m_SchedulingTabName))
					  {
						  m_SchedulingTab = m_TabPane.getComponentAt(i);
					  }
					 if (m_TabPane.getTitleAt(i).equals(TabDesc.m_LLTxTabName))
					 {
						 m_PlanTab= m_TabPane.getComponentAt(i);
						 
					 }
					 if (m_TabPane.getTitleAt(i).equals(TabDesc.m_HLTxTabName))
					 {
						 m_HLPlanTab= m_TabPane.getComponentAt(i);
					 }    
					 if (m_TabPane.getTitleAt(i).equals(TabDesc.m_PxTabName))
					 {
						 m_PxTab = m_TabPane.getComponentAt(i);
						 
					 }
				}
			}

			// The scheduling tab is always taken out when found; the two plan tabs are removed
			// only when both are present.
			int scindex=-1;
			
			if(m_SchedulingTab != null)
					 scindex=m_TabPane.indexOfComponent(m_SchedulingTab);
			
			if(scindex>=0) m_TabPane.remove(scindex);
			
			int hlindex=-1;
			
			if(m_HLPlanTab != null)
				hlindex					 = m_TabPane.indexOfComponent(m_HLPlanTab);

			int llindex=-1;
			
			if(m_PlanTab != null)
				llindex					 = m_TabPane.indexOfComponent(m_PlanTab);
			
			if(hlindex >= 0 && llindex >=0)
			{

				// The higher index goes first so the lower one still points at the right tab; with
				// indices 2 and 5, tab 5 is removed, then tab 2.
				m_TabPane.remove(Math.max(llindex, hlindex));
				m_TabPane.remove(Math.min(llindex, hlindex));
			}
		}



	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	private JPanel m_SelectedPlanPage;
	
	
	
	/**
	 * Builds the whole panel: it locates and hides the outer plan tabs, creates the first model
	 * and its views, the actions, the step pages, the listeners and the renderers, then expands
	 * the trees.
	 */
	@SuppressWarnings("serial")
	private void initGUI() {
		// Registers the panel for medical alert changes with the history manager.
		m_DR.getMedicalHistoryMgr().addAlertListener(this);
		JPanel m_MenuButtonsPanel = m_DR.getMenuButtonsPanel();
    	// Same tab lookup and removal as hidePlanTabs, repeated here with the panel's own record.
    	if (m_MenuButtonsPanel.getComponents().length>0) {
    		m_TabPane = (JTabbedPane) m_MenuButtonsPanel.getComponents()[0];
    		
    		for (int i=0; i<m_TabPane.getTabCount() ; i++) {
    			if (m_TabPane.getTitleAt(i).equals(TabDesc.m_SchedulingTabName)) {
    				m_SchedulingTab = m_TabPane.getComponentAt(i);
    			}
    			if (m_TabPane.getTitleAt(i).equals(TabDesc.m_LLTxTabName)) {
    				m_PlanTab = m_TabPane.getComponentAt(i);
    			}
    			if (m_TabPane.getTitleAt(i).equals(TabDesc.m_HLTxTabName)) {
    				m_HLPlanTab = m_TabPane.getComponentAt(i);
    			}
    			if (m_TabPane.getTitleAt(i).equals(TabDesc.m_PxTabName)) {
    				m_PxTab = m_TabPane.getComponentAt(i);
    			}
    		}
    	}
    	
    	int scindex = -1;
    	if (m_SchedulingTab!=null) scindex = m_TabPane.indexOfComponent(m_SchedulingTab);
		if (scindex>=0) { 
			m_TabPane.remove(scindex);
		}
		
		int hlindex = -1;
    	if (m_HLPlanTab!=null) hlindex = m_TabPane.indexOfComponent(m_HLPlanTab);
		int llindex = -1;
    	if (m_PlanTab!=null) llindex = m_TabPane.indexOfComponent(m_PlanTab);
		if (hlindex>=0 && llindex>=0) {
			m_TabPane.remove(Math.max(llindex, hlindex));
			// The higher index is removed first, so the removal cannot shift the lower index
			// and remove the wrong tab.
			m_TabPane.remove(Math.min(llindex, hlindex));
		}
		
		// When a menu is missing, the fixed labels "Consult:" and "Note:" are used.
		DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(MenuRoot.CONSULTATION_MENU_ID);
	    if (dmi!=null) {
	       m_ConsultText = StrTools.stripTags(dmi.getNodeText()); 
	       if (!m_ConsultText.endsWith(":")) m_ConsultText = m_ConsultText+":";
	    }
	    else m_ConsultText = "Consult:";
	    dmi = m_DR.getClinicalContent().getMenu(MenuRoot.FREE_TEXT_NOTE_MENU_ID);
	    if (dmi!=null) {
	       m_NoteText = StrTools.stripTags(dmi.getNodeText());
	       if (!m_NoteText.endsWith(":")) m_NoteText = m_NoteText+":";
	    }
	    else m_NoteText = "Note:";
		
		this.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {}
			public void componentMoved(ComponentEvent e) {}
			public void componentResized(ComponentEvent e) {}
			public void componentShown(ComponentEvent e) {
			}
		});
		
		m_Panel = this;
		// The first model is a six-step general plan; resetPlan replaces it when a plan is opened.
		m_DataModel = new TreatmentPlanDataModel(m_Panel, false, 1);
		m_ClinicalContent = m_DR.getClinicalContent();
		m_Date = RxTimeTools.getDateInt();
		m_Time = RxTimeTools.getTimeInt();
		
		m_SourceRoot = DNDTree.createTree();
		m_GroupintRoot = DNDTree.createTree();
		m_GroupsRoot = DNDTree.createTree();
		m_PlanningRoot = DNDTree.createTree();
		m_OptionsRoot = DNDTree.createTree();
		m_PlansRoot = DNDTree.createTree();
		
		
		m_PListTree = new TreeTableCellRenderer(m_DataModel.getPListView());
		m_PListTree.setEditable(false);
		m_PSourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_PSourceTree.setEditable(false); 
		m_SourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_SourceTree.setEditable(false); //this true could put the tree into edit of selected node, we do not rename nodes in this tree
		m_ShortSourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_ShortSourceTree.setEditable(false); //this true could put the tree into edit of selected node, we do not rename nodes in this tree
		m_GroupingTree = new TreeTableCellRenderer(m_DataModel.getGroupingView());
		m_GroupsTree = new TreeTableCellRenderer(m_DataModel.getGroupsView());
		m_OptionalizingTree = new TreeTableCellRenderer(m_DataModel.getOptionalizingView());
		m_OptionsTree = new TreeTableCellRenderer(m_DataModel.getOptionsTree());
		m_ShortPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());
		m_LongPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());
		m_DetailSelectedPlanTree = new TreeTableCellRenderer(m_DataModel.getDetailSelectedPlanTree());
		m_SelectedPlanTree = new TreeTableCellRenderer(m_DataModel.getSelectedPlanTree());
		m_SequenceLeftTree = new TreeTableCellRenderer(m_DataModel.getSequenceLeftTree());
		m_SequenceRightTree = new TreeTableCellRenderer(m_DataModel.getSequenceRightTree());
		
		// The long planning tree is the default; resetPlan switches to the short one for
		// three-step plans.
		m_PlanningTree = m_LongPlanningTree; ///this gets set elsewhere 
		
		// SET TRANSFER HANDLER
	    m_GroupingTree.setEditable(true);
	    // Drag and drop between trees goes through these transfer handlers, each given the panel
	    // and a tree name.
	    new TreatmentPlanTransferHandler(this, m_PListTree, 3, "PListTree");
	    new TreatmentPlanTransferHandler(this, m_PSourceTree, 3, "PSourceTree");
		new TreatmentPlanTransferHandler(this, m_ShortSourceTree, 3, "ShortSourceTree");    
	    new TreatmentPlanTransferHandler(this, m_SourceTree, 3, "SourceTree");
	    new TreatmentPlanTransferHandler(this, m_GroupingTree, 3, "GroupingTree");
	    new TreatmentPlanTransferHandler(this, m_GroupsTree, 3, "GroupsTree");
	    
	    /////////////////////////////////////////
	    // THIS IS FOR ENTERING TREE GROUP NAMES
	    class MyTreeCellEditor extends DefaultTreeCellEditor {
	    	DefaultTreeCellRenderer m_Renderer;
	    	public MyTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
	    		super(tree, renderer);
	    		m_Renderer = renderer;
	    	}
	    	/**
	    	 * Group rows, which have children, get the normal text editor for renaming; leaf rows
	    	 * return the renderer's component, so they cannot be edited as text.
	    	 */
	    	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
	    		if (!leaf) {
	    			return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
	    		}
	    		return m_Renderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
	    	}
	    }
	    m_GroupingTree.setCellEditor(new MyTreeCellEditor(m_GroupingTree, (DefaultTreeCellRenderer)m_GroupingTree.getCellRenderer()));
	    m_GroupingTree.setShowsRootHandles(true);
	    /////////////////////////////////////////
	    
	    m_FindSite = new AbstractAction(null, ResDR.loadIcon("i_ch_search_history.png")) {
	    	public void actionPerformed(ActionEvent e) {
	    		SiteSearchDialog ssd = new SiteSearchDialog(TreatmentPlanPanel.m_DR.getMainFrame(), "Search For Site", mainLevel, m_DataModel, TreatmentPlanPanel.this);
	    		ssd.setVisible(true);
	    	}
	    };
	    m_FindSite.putValue(Action.SHORT_DESCRIPTION, "Find Tooth Site From Treatment Plan");
	   
	    
		// Copies each selected source node into the selected group; does nothing when no group is
		// selected.
		m_ProblemToGroup = new AbstractAction("Add Problem To Group") {
			public void actionPerformed(ActionEvent e) {
				Object selectedNode = null;
				if (m_DataModel.getSelectedGroup()==null) return;
				
				
				TreePath[] paths = m_SourceTree.getSelectionPaths();
				if (paths==null) return;
				for (TreePath path: paths) {
					selectedNode = (path != null) ? path.getLastPathComponent() : null;
					if (selectedNode!=null) {
						
						if (selectedNode instanceof Node) {
							addNodeToSelectedGroup((Node)selectedNode, true);
						}
						
						m_SourceTree.repaint();
					}
				}
			}
		};
		
		// Short-plan variant: adds the selected source nodes to the selected group, then on the
		// event thread expands the planning tree to the last added node and selects its row in the
		// short planning table.
		m_ProblemToPlan = new AbstractAction("Add Problem To Plan") {
			public void actionPerformed(ActionEvent e) {
				Object selectedNode = null;
				if (m_DataModel.getSelectedGroup()==null) return;
				
				
				TreePath[] paths = m_ShortSourceTree.getSelectionPaths();
				Node added = null;
				for (TreePath path: paths) {
					selectedNode = (path != null) ? path.getLastPathComponent() : null;
					if (selectedNode!=null) {
						
						if (selectedNode instanceof Node) {
							added = addNodeToSelectedGroup((Node)selectedNode, true);
						}
						
						m_ShortSourceTree.repaint();
					}
				}
			
				if (added!=null) {
					final Node na = added;
					// getPathTo yields the parent path; the added node is appended inside the
					// Runnable to reach its row.
					final TreePath treePath = new TreePath(((BaseTreeModel)m_PlanningTree.getModel()).getPathTo(added));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (treePath!=null) {
								m_PlanningTree.expandPath(treePath);
								Object[] p = treePath.getPath();
								Object[] np = new Object[p.length+1];
								for (int i=0; i<p.length; i++) {
									np[i] = p[i];
								}
								np[p.length] = na;
								TreePath newp = new TreePath(np);
								m_PlanningTree.scrollPathToVisible(newp);
								int row = m_PlanningTree.getRowForPath(newp);
								m_ShortPlanningTreeTable.scrollRectToVisible(m_ShortPlanningTreeTable.getCellRect(row, 0, false));
								m_ShortPlanningTreeTable.setRowSelectionInterval(row, row);
								m_PlanningTree.setSelectionInterval(row, row);
							}
						}
					});
				}
			}
		};
		
		// Adds every current problem to the selected group without expanding the trees.
		m_AllProblemsToPlan = new AbstractAction("Add All Problems To Plan") {
			public void actionPerformed(ActionEvent e) {
				if (m_DataModel.getSelectedGroup()==null) return; //plan needs to be selected
				Node t;
				for (Iterator<Problem> i = m_DataModel.m_Problems.iterator();
					i.hasNext();) {
					t = i.next();
					if (t!=null && t instanceof Node) {
						addNodeToSelectedGroup(t, true);
					}
				}
				m_ShortSourceTree.repaint();
			}
		};
		
		// The tree listeners enable this only when an option and a plan are both selected; the
		// planning table keeps its selected row after the add.
		m_OptionToPlan = new AbstractAction("Add Option To Plan") {
			public void actionPerformed(ActionEvent e) {
				Object draggedNode = m_OptionsTree.getSelectionPath().getLastPathComponent();
				Object newParentNode = m_PlanningTree.getSelectionPath().getLastPathComponent();
                int oldsel = m_PlanningTreeTable.getSelectedRow();
				if ((draggedNode instanceof Option) && (newParentNode instanceof Plan)) {
					Option o = m_DataModel.addToPlan((Plan)newParentNode, (Option)draggedNode);
					if (o!=null) {
						TreePath treePath = new TreePath(((BaseTreeModel)m_PlanningTree.getModel()).getPathTo(o));
						m_PlanningTree.expandPath(treePath);
						m_PlanningTree.scrollPathToVisible(treePath);
					}
					if (oldsel>=0) m_PlanningTreeTable.setRowSelectionInterval(oldsel, oldsel);
					m_PlanningTreeTable.repaint();
				}
			}
		};
		
		m_ProblemToGroup.setEnabled(false);
		m_ProblemToPlan.setEnabled(false);
		m_AllProblemsToPlan.setEnabled(true);
		m_OptionToPlan.setEnabled(false);
		
		// Moves the selected findings, non-problems or treated problems, into the problem list
		// under their original kind.
		m_Problem = new AbstractAction("Add To Problem List") {
			public void actionPerformed(ActionEvent e) {
				Object selectedNode = null;
				
				TreePath[] paths = m_PListTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path: paths) {
						selectedNode = (path != null) ? path.getLastPathComponent() : null;
						if (selectedNode!=null) {
							if (selectedNode instanceof NonProblem) {
								setAsProblem((NonProblem)selectedNode);
							}
							if (selectedNode instanceof TreatedProblem) {
								setAsProblem((TreatedProblem)selectedNode);
							}
						}
					}
				}
			}
		};
		m_Problem.setEnabled(false);
		
		// Moves the selected problems back to the findings.
		m_NoProblem = new AbstractAction("Remove From Problem List") {
			public void actionPerformed(ActionEvent e) {
				Object selectedNode = null;
				
				TreePath[] paths = m_PSourceTree.getSelectionPaths();
				if (paths!=null) {	
					for (TreePath path: paths) {
						selectedNode = (path != null) ? path.getLastPathComponent() : null;
						if (selectedNode!=null && selectedNode instanceof Problem) {
							setAsNonProblem((Node)selectedNode);
						}
					}
					m_PListTree.repaint();
					m_PSourceTree.repaint();
					m_SourceTree.repaint();
					m_ShortSourceTree.repaint();
				}
			}
		};
		
		m_NoProblem.setEnabled(false);
		
		// Picks the first free name "Group n", with n starting at the group count plus one. With
		// groups "Group 1" and "Group 3", n starts at 3, which is taken, so "Group 4" is used. The
		// new group's row is then selected and shown.
		m_GroupingPanelAdd = new AbstractAction("Add New Problem Group") {
			public void actionPerformed(ActionEvent e) {
				int o =	m_DataModel.m_Groups.size()+1;
				boolean match;
				String gname = null;
				do {
					match = false;
					gname = "Group "+o;
					for (Group g: m_DataModel.m_Groups) {
						if (g.getName().equals(gname)) {
							o++;
							match = true;
							break;
						}
					}
				} while (match);
				m_DataModel.addGroup(new Group(gname));
				m_GroupingTree.setSelectionRow(m_GroupingTree.getRowCount()-1);
				m_GroupingTree.scrollRowToVisible(m_GroupingTree.getRowCount()-1);
			}
		};
		
		// Starts editing each selected path; with several selected, the tree keeps only one edit.
		m_GroupingPanelRename = new AbstractAction("Rename Group") {
			public void actionPerformed(ActionEvent e) {
				TreePath[] paths = m_GroupingTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path: paths) {
						m_GroupingTree.startEditingAtPath(path);
					}
				}
			}
		};
		m_GroupingPanelRename.setEnabled(false);
		
		// Removes selected groups, or problem-kind nodes from their group. For a removed group,
		// its ADD_NEW_GROUP step is dropped from m_PlanSteps as well.
		m_GroupingPanelDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_GroupingTree.getSelectionPaths();
				for (TreePath path2 :paths) {
					path = (path2 != null) ? path2 : null;
					t = (path != null) ? path.getLastPathComponent() : null;
					if (t instanceof Group) {
						m_DataModel.removeGroup((Group)t);
					}
					if (t instanceof Problem) {
						m_DataModel.removeFromGroup((Problem)t);
					}
					if (t instanceof Diagnosis) {
						m_DataModel.removeFromGroup((Diagnosis)t);
					}
					if (t instanceof Prognosis) {
						m_DataModel.removeFromGroup((Prognosis)t);
					}
					if (t instanceof Etiology) {
						m_DataModel.removeFromGroup((Etiology)t);
					}
					if (t instanceof ChiefConcern) {
						m_DataModel.removeFromGroup((ChiefConcern)t);
					}
					if (t instanceof MedicalAlert) {
						m_DataModel.removeFromGroup((MedicalAlert)t);
					}
					if (t instanceof Group) {
						PlanStepUnit rmv=null;
						
						for (PlanStepUnit psu : m_PlanSteps) {
							if (psu.m_StepType==PlanStepType.ADD_NEW_GROUP && psu.m_NodeId==((Group)t).getID()) {
								rmv = psu;
								break;
							}
						}
						if (rmv!=null) m_PlanSteps.remove(rmv); //remove a group from plan steps if it was added
					}
				}
			}
		};
		m_GroupingPanelDel.setEnabled(false);
		
		// The three Set actions open column 1 (prognosis), 2 (cost estimate) or 3 (phase) of the
		// selected rows for editing.
		m_OptionalizingPanelSetPrognosis = new AbstractAction("Set Prognosis") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_OptionalizingTreeTable, m_OptionalizingTree, 1);
			}
		};
		m_OptionalizingPanelSetPrognosis.setEnabled(false);
		
		m_OptionalizingPanelSetPrice = new AbstractAction("Set Cost Estimate") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_OptionalizingTreeTable, m_OptionalizingTree, 2);
			}
		};
		m_OptionalizingPanelSetPrice.setEnabled(false);
		
		m_OptionalizingPanelSetPhase = new AbstractAction("Set Phase") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_OptionalizingTreeTable, m_OptionalizingTree, 3);
			}
		};
		m_OptionalizingPanelSetPhase.setEnabled(false);
		
		// Names options with a letter after "Option ": the count plus one is turned into a capital
		// by adding 64, so with one existing option the first try is "B", and a taken name moves
		// on to the next letter. The open menu view is closed afterwards.
		m_OptionalizingPanelAdd = new AbstractAction("Add New Option") {
			public void actionPerformed(ActionEvent e) {
				if (m_ViewMode) return;
				if (m_DataModel.getSelectedGroup()==null) {
					JOptionPane.showOptionDialog(m_Panel, "To create a new Tretment Option select the Problem Group to associate it with.", "Select A Problem Group", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"Close"}, 0);
					return;
				}
				int idno = m_DataModel.getSelectedGroup().getOptionCount()+1;
				String id = "";
				boolean found = false;
				do {
					found = false;
					id = new Character((char)(idno+64)).toString();
					for (Option op : m_DataModel.getSelectedGroup().m_Options) {
						if (op.getName().equals("Option "+ id)) found = true;
					}
					idno++;
				} while (found);
				Option o = new Option("Option "+id);
				m_DataModel.addOption(o);
				m_OptionalizingTree.revalidate();
				m_OptionsTree.revalidate();
				m_OptionalizingTreeTable.setRowSelectionInterval(m_OptionalizingTreeTable.getRowCount()-1, m_OptionalizingTreeTable.getRowCount()-1);
				m_OptionalizingTreeTable.scrollRectToVisible(m_OptionalizingTreeTable.getCellRect(m_OptionalizingTreeTable.getRowCount()-1, 0, true));
				if (previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
			}
		}; 
		m_OptionalizingPanelAdd.setEnabled(false);
		
		
		// Removes the selected option or treatment. Removing an option or a top-level treatment
		// closes the open menu view, since that view may belong to the removed item.
		m_OptionalizingPanelDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				boolean high = false;
				path = m_OptionalizingTree.getSelectionPath();
				t = (path != null) ? path.getLastPathComponent() : null;
					
				if (t instanceof Option) {
					m_DataModel.removeOption((Option)t);
					if (previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
				}
				if (t instanceof Treatment) {
					if (((Treatment)t).m_TParent==null) high = true; 
					m_DataModel.removeTreatment((Treatment)t);
					if (high && previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
				}
				m_OptionalizingTreeTable.repaint();
				m_OptionsTreeTable.repaint();
			}
		};
		m_OptionalizingPanelDel.setEnabled(false);
		
		
		// A plan becomes current only when an unapproved plan is being edited and its current plan
		// holds no approved treatments. The detail tables then take the plan's name as their
		// column title, and the type box follows the model's plan type.
		m_PlanningPanelSelect = new AbstractAction("Select As Current Plan") {
			public void actionPerformed(ActionEvent e) {
				if (m_ViewMode) return;
				if (m_TheCPlan.m_Approved) return;
				Plan cp = m_DataModel.getCurrentPlan();
				if (cp!=null && cp.m_Treatments!=null) {
					for (Treatment t : cp.m_Treatments) {
						if (t.m_Approved) return; //in general cant switch current plans if current plan contains approved treatments
					}
				}
				
				
				TreePath path = m_PlanningTree.getSelectionPath();
				if (path!=null) {
					Node plan = (Node)path.getLastPathComponent();
					if (plan instanceof Plan) {
						m_DataModel.setCurrentPlan((Plan)plan);
						String colname = m_DataModel.getCurrentPlan().getName();
						((TreeTableModelAdapter)m_DetailSelectedPlanTreeTable.getModel()).setColumnName(0, colname);
						((TreeTableModelAdapter)m_SelectedPlanTreeTable.getModel()).setColumnName(0, colname);
						m_CurrentPlanTypeComboBox.setSelectedIndex(m_DataModel.m_PlanType-1);
						return;
					}
				}
				JOptionPane.showOptionDialog(m_Panel, "Select one of the Optional Plans to Select.", "Error Selecting Plan", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"Close"}, 0);
			}
		};
		m_PlanningPanelSelect.setEnabled(false);
		
		// Adds "Plan n" with the first free n, starting at the plan count plus one. For ortho
		// plans, all problems are then added to the selected group, and the new plan and its
		// second child are expanded.
		m_PlanningPanelAdd = new AbstractAction("Add New Plan") {
			public void actionPerformed(ActionEvent e) {
				int id =	m_DataModel.getPlanCount()+1;
				String planname = null;
				boolean nameExists;
				do {
					planname = "Plan "+id;
					nameExists = false;
					for (Plan p : m_DataModel.m_Plans) {
						if (p.getName().equals(planname)) {
							nameExists = true;
							break;
						}
					}
					if (nameExists) id++;
				} while (nameExists);
				m_DataModel.addPlan(new Plan(planname, m_DataModel.m_IsShort, m_DataModel.m_PlanType), true);
				if (m_DataModel.m_PlanType==2) {
					if (m_DataModel.getSelectedGroup()==null) return;  
					Node t;
					for (Iterator<Problem> i = m_DataModel.m_Problems.iterator();
						i.hasNext();) {
						t = i.next();
						if (t!=null && t instanceof Node) {
							addNodeToSelectedGroup(t, false);
						}
					}
					m_ShortSourceTree.repaint();
					final Plan added = m_DataModel.m_Plans.getLast();
					BaseTreeModel m = (BaseTreeModel)m_PlanningTree.getModel();
					if (m.getPathTo(added)!=null) {
						TreePath treePath = new TreePath(m.getPathTo(added));
						if (treePath!=null) m_PlanningTree.expandPath(treePath); 
						Object o = m.getChild(added, 1); //assumes the groups are the plan's second child
						treePath = new TreePath(m.getPathTo(o));
						if (treePath!=null) m_PlanningTree.expandPath(treePath);	//expand plan and problems (groups)
					}
				}
				
				// Selects the second-to-last row in both planning tables and scrolls to the last
				// row.
				m_PlanningTreeTable.setRowSelectionInterval(m_PlanningTreeTable.getRowCount()-2, m_PlanningTreeTable.getRowCount()-2);
				m_PlanningTreeTable.scrollRectToVisible(m_PlanningTreeTable.getCellRect(m_PlanningTreeTable.getRowCount()-1, 0, true));
				m_PlanningTreeTable.repaint();
				m_ShortPlanningTreeTable.setRowSelectionInterval(m_ShortPlanningTreeTable.getRowCount()-2, m_ShortPlanningTreeTable.getRowCount()-2);
				m_ShortPlanningTreeTable.scrollRectToVisible(m_ShortPlanningTreeTable.getCellRect(m_ShortPlanningTreeTable.getRowCount()-1, 0, true));
				m_ShortPlanningTreeTable.repaint();
			}
		};
		
		// Prints all alternative plans together with the visits and approver names.
		m_PlanningPanelPrint = new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e) {
				PrintPlan p = new PrintPlan(m_TheCPlan.m_Plan, m_DataModel.m_Plans, m_DataModel.m_Visits, m_DetailSelectedPlanTreeTable, m_DR, m_TheCPlan.m_PlanApproversS);
				p.print();
			}
		};
		
		// Deletes the selected plans after confirming each one; a cancel ends the whole action.
		// After a plan is removed, both planning trees are re-pointed at the model's view and
		// bound to the table of the current layout.
		m_PlanningPanelDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_PlanningTree.getSelectionPaths();
				for (TreePath path2 :paths) {
					path = (path2 != null) ? path2 : null;
					t = (path != null) ? path.getLastPathComponent() : null;
					if (t instanceof Plan) {
						int res = JOptionPane.showConfirmDialog(TreatmentPlanPanel.this, "<html>Are You sure you want to delete this plan?<br>You will lose all information entered into the plan." , "Delete "+((Plan)t).getName(), JOptionPane.OK_CANCEL_OPTION); 
						if (res!=JOptionPane.OK_OPTION) return;
						m_DataModel.removePlan((Plan)t);
						m_ShortPlanningTree.setModel(m_DataModel.getPlanningTree());
						m_LongPlanningTree.setModel(m_DataModel.getPlanningTree());
						if (m_DataModel.m_IsShort) {
							m_PlanningTree = m_ShortPlanningTree;
							((BaseTreeModel)m_DataModel.getPlanningTree()).setTreeTable(m_ShortPlanningTreeTable);
						} else {
							m_PlanningTree = m_LongPlanningTree;
							((BaseTreeModel)m_DataModel.getPlanningTree()).setTreeTable(m_PlanningTreeTable);
						}
						expandTree(m_PlanningTree); 
					} 
					// In three-step plans, problem-kind rows are removed from every group that
					// holds them.
					if (m_DataModel.m_IsShort) {
						if (t instanceof Problem || t instanceof Diagnosis 
							|| t instanceof Consultation || t instanceof ChiefConcern 
							|| t instanceof MedicalAlert || t instanceof Prognosis
							|| t instanceof Etiology
							) {
							Node p = (Node)t;
							for (Group g : m_DataModel.m_Groups) {
								for(Node gp : g.m_Problems) {
									if (t.equals(gp)) {
										m_DataModel.removeFromGroup(g, p);
										break;
									}
								}
							}
						}
					}
					if (t instanceof Option) {
						m_DataModel.removeFromPlan((Option)t);
					}
					if (t instanceof Treatment) {
						// An approved treatment stops the action, so selected rows after it are
						// left as they are.
						if (((Treatment)t).m_Approved) return; //approved treatments can't be deleted
						boolean high = ((Treatment)t).m_TParent==null; //ie this is a parent treatment
						m_DataModel.removeTreatment((Treatment)t);
						m_OptionalizingTreeTable.repaint();
						m_OptionsTreeTable.repaint();
						m_DetailSelectedPlanTreeTable.repaint();
						m_SelectedPlanTreeTable.repaint();
						if (high && previous!=null) {
							previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
						}
					}
					m_PlanningTreeTable.repaint();
					m_ShortPlanningTreeTable.repaint();
				}
			}
		};
		m_PlanningPanelDel.setEnabled(false);
		
		// Marks each selected treatment completed; for approved plans, savePlan turns the change
		// into completion attributes.
		m_PlanSetCompletion = new AbstractAction("Mark Treatment As Completed") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_SelectedPlanTree.getSelectionPaths();
				for (TreePath path2 :paths) {
					path = (path2 != null) ? path2 : null;
					t = (path != null) ? path.getLastPathComponent() : null;
					if (t instanceof Treatment) {
						((Treatment)t).setCompleted(true);
						m_SelectedPlanTreeTable.repaint();
					}
				}
			}
		};
		m_PlanSetCompletion.setEnabled(false);
		
		m_PlanSetPrognosis = new AbstractAction("Set Prognosis") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_DetailSelectedPlanTreeTable, m_DetailSelectedPlanTree, 1);
			}
		};
		m_PlanSetPrognosis.setEnabled(false);
		
		m_PlanSetEstimate = new AbstractAction("Set Cost Estimate") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_DetailSelectedPlanTreeTable, m_DetailSelectedPlanTree, 2);
			}
		};
		m_PlanSetEstimate.setEnabled(false);
		
		m_PlanSetPhase = new AbstractAction("Set Phase") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_DetailSelectedPlanTreeTable, m_DetailSelectedPlanTree, 3);
			}
		};
		m_PlanSetPhase.setEnabled(false);
		
		// Phase editing in the short planning table, enabled for top-level treatments.
		m_ShortPlanSetPhase = new AbstractAction("Set Phase") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_ShortPlanningTreeTable, m_ShortPlanningTree, 3);
			}
		};
		m_ShortPlanSetPhase.setEnabled(false);
		
		// Column 2 of the appointments table holds the visit date.
		m_VisitSetDate = new AbstractAction("Set Visit Date") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_SequenceRightTreeTable, m_SequenceRightTree, 2);
			}
		};
		m_VisitSetDate.setEnabled(false);
		
		
		// Removes options and treatments from the detailed plan; an approved treatment, or a child
		// of an approved one, stops the action. Removing a top-level treatment closes the open
		// menu view.
		m_PlanDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_DetailSelectedPlanTree.getSelectionPaths();
				boolean high = false;
				for (TreePath path2 :paths) {
					path = (path2 != null) ? path2 : null;
					t = (path != null) ? path.getLastPathComponent() : null;
					
					if (t instanceof Option) {
						m_DataModel.removeFromPlan((Option)t);
					}
					if (t instanceof Treatment) {
						if (((Treatment)t).m_Approved) return;
						if (((Treatment)t).m_TParent==null) high = true;
						else {
							if (((Treatment)t).m_TParent.m_Approved) return; //trying to delete a child treatment
						}
						m_DataModel.removeDetailTreatment((Treatment)t);
					}
					m_DetailSelectedPlanTreeTable.repaint();
					m_SelectedPlanTreeTable.repaint();
				}
				if (high && previous!=null) {
					previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
				}
			}
		};
		m_PlanDel.setEnabled(false);
		
		// Adds "Visit n" with the first free n and selects its row.
		m_SequenceAdd = new AbstractAction("Add New Visit") {
			public void actionPerformed(ActionEvent e) {
				int id =	m_DataModel.getVisitCount()+1;
				String visitname = null;
				boolean nameExists;
				do {
					visitname = "Visit "+id;
					nameExists = false;
					for (Visit v : m_DataModel.m_Visits) {
						if (v.getName().equals(visitname)) {
							nameExists = true;
							break;
						}
					}
					if (nameExists) id++;
				} while (nameExists);
				m_DataModel.addVisit(new Visit(visitname));
				m_SequenceRightTreeTable.setRowSelectionInterval(m_SequenceRightTreeTable.getRowCount()-1, m_SequenceRightTreeTable.getRowCount()-1);
				m_SequenceRightTreeTable.scrollRectToVisible(m_SequenceRightTreeTable.getCellRect(m_SequenceRightTreeTable.getRowCount()-1, 0, true));
				m_SequenceRightTreeTable.repaint();
			}
		};
		
		// Removes selected visits, or treatments from their visit; an approved treatment, or a
		// child of an approved one, stops the action.
		m_SequenceDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_SequenceRightTree.getSelectionPaths();
				if (paths==null) return;
				for (TreePath path2 :paths) {
					path = (path2 != null) ? path2 : null;
					t = (path != null) ? path.getLastPathComponent() : null;
				
					if (t instanceof Visit) {
						m_DataModel.removeVisit((Visit)t);
					}
					if (t instanceof Treatment) {
						if (((Treatment)t).m_Approved) return;
						if (((Treatment)t).m_TParent!=null) {
							if (((Treatment)t).m_TParent.m_Approved) return; //trying to delete a child treatment
						}
						m_DataModel.removeFromVisit((Treatment)t);
					}
					m_SequenceRightTreeTable.repaint();
				}
			} 
		};
		m_SequenceDel.setEnabled(false);
		
		
		// The target visit is the first selected visit row, or the visit that contains a selected
		// treatment. Each treatment selected on the left is then added to it, and the right table
		// keeps its selection.
		m_TreatmentToVisit = new AbstractAction("Add Treatment To Visit") {
			public void actionPerformed(ActionEvent e) {
				Visit visit = null; 
				TreePath path;
				TreePath[] paths = m_SequenceRightTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path2 :paths) {
						path = (path2 != null) ? path2 : null;
						Object t = (path != null) ? path.getLastPathComponent() : null;
						if (t!=null){
							if (t instanceof Visit) {
								visit = (Visit)t;
								break;
							}
							else if (t instanceof Treatment) {
								Treatment tr = (Treatment) t;
								for (Visit v : m_DataModel.m_Visits) {
									if (v.getTreatments().contains(tr)) {
										visit = v;
										break;
									}
								}
							}
						}
					} 
				}
				// Without a target visit nothing is scheduled.
				if (visit==null) return;
				
				paths = m_SequenceLeftTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path2 :paths) {
						path = (path2 != null) ? path2 : null;
						Object t = (path != null) ? path.getLastPathComponent() : null;
						if (t!=null && t instanceof Treatment) {
							int oldsel = m_SequenceRightTreeTable.getSelectedRow();
							m_DataModel.addToVisit(visit, (Treatment)t, true);
							if (oldsel>=0) {
								try {
									m_SequenceRightTreeTable.setRowSelectionInterval(oldsel, oldsel);
								} catch (Exception ex){}
							}
						}
					}
				}
			}
		};
		m_TreatmentToVisit.setEnabled(false);
		
		// Removes the selected scheduled treatments from the detail tree and closes the open menu
		// view.
		m_ScheduledTreatmentDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_SequenceLeftTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path2 :paths) {
						path = (path2 != null) ? path2 : null;
						t = (path != null) ? path.getLastPathComponent() : null;
						if (t!=null && t instanceof Treatment) {
							if (((Treatment)t).m_Approved) return;
							if (((Treatment)t).m_TParent!=null) {
								if (((Treatment)t).m_TParent.m_Approved) return; //trying to delete a child treatment
							}
							m_DataModel.removeDetailTreatment((Treatment)t);
						}
					}
					if (previous!=null) {
						previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
					}
				}
			}
		};
		m_ScheduledTreatmentDel.setEnabled(false);
		
		// Approves one phase of the current plan. The selected row must be a phase heading,
		// matched against the phase titles of this plan type, or "Phase n/a" for phase 0. The
		// approver needs permission 100, and each treatment of the phase gets an approval stored
		// as an ADD_APPROVAL attribute.
		m_ApprovePhase = new AbstractAction("Approve Phase") {
			public void actionPerformed(ActionEvent e) {
				String phase = null;
				Object t;
				TreePath path;
				path = m_SelectedPlanTree.getSelectionPath();
				t = (path != null) ? path.getLastPathComponent() : null;
				if (t instanceof String) {
					phase = new String((String)t);
				}
				// Approved headings carry a 10-character "<approved>" prefix, which is cut off
				// before matching.
				if (phase.startsWith("<approved>")) {
					phase = phase.substring(10, phase.length());
				} 
				int phasei = -1;
				String phase1 = Node.intToPhaseTitle(1, m_DataModel.m_IsShort, m_DataModel.m_PlanType);
				if (phase1.equals(phase)) phasei = 1;
				String phase2 = Node.intToPhaseTitle(2, m_DataModel.m_IsShort, m_DataModel.m_PlanType);
				if (phase2.equals(phase)) phasei = 2;
				String phase3 = Node.intToPhaseTitle(3, m_DataModel.m_IsShort, m_DataModel.m_PlanType);
				if (phase3.equals(phase)) phasei = 3;
				String phase0 = "Phase n/a";
				if (phase0.equals(phase)) phasei = 0; 
				if (phasei<0) {
					return;
				}
				LinkedList<Treatment> trs = m_DataModel.getPhaseTreatments(m_DataModel.getCurrentPlan(), phasei);
				if (trs.isEmpty()) {
					JOptionPane.showMessageDialog(m_Panel, null, "Phase Does Not Contain Any Treatments", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				trs.getFirst().getID();
				
				m_DR.getApproveDialog().setTitle("Approve Treatment Plan Phase");
				m_DR.getApproveDialog().setHelpText("<html>Authorize Approval for "+phase);
				
				// A null user ends the action; a user without the right is told so.
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
				if (user==null || !user.hasPermission(100)) {
					if (user!=null) {
						JOptionPane.showMessageDialog(m_DR.getMainFrame(), "User '"+user.getName()+"' does not have the rights necessary\n"+
													  "to approve clinical info.", "No Approve Clinical Info rights error", JOptionPane.ERROR_MESSAGE);
					}
					return;
				}
				// Phase 0 has no approver list, so no duplicate check is done for it.
				LinkedList<CTreatmentPlan.ApprovalInfo> al = null;
				switch (phasei) {
					case 1 : al = m_TheCPlan.m_Phase1Approvers; break;
					case 2 : al = m_TheCPlan.m_Phase2Approvers; break;
					case 3 : al = m_TheCPlan.m_Phase3Approvers; break;
				}
				if (al!=null) for (CTreatmentPlan.ApprovalInfo ai : al) {
					if (ai.m_ApprovedBy==user.getPersonID()) {
						int res = JOptionPane.showConfirmDialog(m_Panel, "<html>Do you want to add another Approval by the same person?", "Phase Already Approved By "+DentalNotesMgr.getName(user.getPersonID()), JOptionPane.OK_CANCEL_OPTION); 
						if (res==JOptionPane.CANCEL_OPTION) return;					
						break;
					}
				}
				LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
				m_TheCPlan.addApprover(phasei, user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
				for (Treatment tt : trs) {
					tt.addApproval(user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
					// The stored string is "date;time;person", and the attribute type is
					// ADD_APPROVAL offset by ATTR_PLAN_ATTRIB_FIRST, which replayPlan decodes as
					// an approval step.
					PlanAttr type = new PlanAttr(); //always add approved attr to TP
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					type.setAttrType(DRConstants.ATTR_PLAN_ATTRIB_FIRST+PlanStepType.ADD_APPROVAL.intValue());
					type.setIntValue(tt.getID());
					type.setStringValue(RxTimeTools.getDateInt()+";"+RxTimeTools.getTimeInt()+";"+user.getPersonID());
					attrs.add(type);
				}
				// The inserted attributes are appended to the opened plan's attribute list, so
				// savePlan copies them into the next version.
				m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				m_SelectedPlanTreeTable.repaint();
			}
		};
		m_ApprovePhase.setEnabled(false);
		
		// Each step page gets a help popup tied to the page; the "?" actions show it and detach it
		// from the page's component events.
		final HelpText listhelp = new HelpText("Editing Treatment Plans",
				 new String[]{"To start a new Treatment Plan first choose the type of plan to start",
				 	    	  "from the drop down box and then click the <i>Start New Plan</i> button",
				 	    	  "or select a previous Plan and click the <i>Edit Plan</i> button.",
				 	    	  "After this proceed to the 'Step 1. Problem List' tab."});
		final HelpShower listhelpshower = new HelpShower(listhelp);
		
		final HelpText plisthelp = new HelpText("Step 1. Creating The Problem List",
				new String[]{"Add Findings from the left to the Problem List on the right",
						 	 "either with the <i>Add To Problem List</i> button or by dragging and dropping."
		});
		final HelpShower plisthelpshower = new HelpShower(plisthelp);
		
		final AbstractAction m_PlistHelp = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				plisthelpshower.show(plisthelpshower.getParent());
				plisthelpshower.getParent().removeComponentListener(plisthelpshower);
			}
		};
		m_PlistHelp.setEnabled(true);
		
		final HelpText groupinghelp = new HelpText("Step 2. Grouping Problems",
				new String[]{"1. Add new Problem Groups with the <i>Add New Problem Group</i> button",
						 	 "2. Add Problems from the left to the Groups on the right",
						 	 "   either with the <i>Add Problem To Group</i> button or by dragging and dropping."
		});
		final HelpShower groupinghelpshower = new HelpShower(groupinghelp);
		final AbstractAction m_GroupingHelp = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				groupinghelpshower.show(groupinghelpshower.getParent());
				groupinghelpshower.getParent().removeComponentListener(groupinghelpshower);
			}
		};
		m_GroupingHelp.setEnabled(true);
		
		final HelpText optionhelp = new HelpText("Step 3. Creating Options",
				new String[]{"1. Select A Problem Group from the left",
						 	 "2. Add New Options with the <i>Add New Option</i> button",
						 	 "3. Add Treatments to Options from the TxPlan Menu",
						 	 "4. Set Prognoses and Estimates for Treatments"
		});
		final HelpShower optionhelpshower = new HelpShower(optionhelp);
		final AbstractAction m_OptionHelp = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				optionhelpshower.show(optionhelpshower.getParent());
				optionhelpshower.getParent().removeComponentListener(optionhelpshower);
			}
		};
		m_OptionHelp.setEnabled(true);
		
		final HelpText planhelp = new HelpText("Step 4. Creating Alternative Plans",
				new String[]{"1. Add new Plans",
						 	 "2. Add Options to Plans",
						 	 "3. Select a Plan as the Current Plan"
		});
		final HelpShower planhelpshower = new HelpShower(planhelp);
		final AbstractAction m_PlanHelp = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				planhelpshower.show(planhelpshower.getParent());
				planhelpshower.getParent().removeComponentListener(planhelpshower);
			}
		};
		m_PlanHelp.setEnabled(true);
		
		final HelpText detailhelp = new HelpText("Step 5. Detailing Selected Plan",
				new String[]{"1. Detail Treatments",
						 	 "2. Set Phases"
		});
		final HelpShower detailhelpshower = new HelpShower(detailhelp);
		final AbstractAction m_DetailHelp = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				detailhelpshower.show(detailhelpshower.getParent());
				detailhelpshower.getParent().removeComponentListener(detailhelpshower);
			}
		};
		m_DetailHelp.setEnabled(true);
		
		final HelpText progresshelp = new HelpText("Following The Plan",
				new String[]{"1. Select and Complete Planned Treatments",
						 	 "2. Mark Treatment As Completed"
		});
		final HelpShower progresshelpshower = new HelpShower(progresshelp);
		final AbstractAction m_ProgressHelp = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				progresshelpshower.show(progresshelpshower.getParent());
				progresshelpshower.getParent().removeComponentListener(progresshelpshower);
			}
		};
		m_ProgressHelp.setEnabled(true);
		
		final HelpText sequencehelp = new HelpText("Scheduling and Sequencing",
				new String[]{"1. Create New Visits",
						 	 "2. Select Treatments from the left and drag them to Visits on the right."
		});
		final HelpShower sequencehelpshower = new HelpShower(sequencehelp);
		final AbstractAction m_SequenceHelp = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				sequencehelpshower.show(sequencehelpshower.getParent());
				sequencehelpshower.getParent().removeComponentListener(sequencehelpshower);
			}
		};
		m_SequenceHelp.setEnabled(true);
		
		// Switches the model between detailed and top-level treatment display in the sequencing
		// tree.
		final AbstractAction m_ShowDetail = new AbstractAction("Show Detail") {
			public void actionPerformed(ActionEvent e) {
				m_DataModel.setShowDetail(m_ShowDetailCheckBox.isSelected());
			}
		};
		
		// Regroups the problem list by discipline or not; the tree gets the model's new view and
		// is expanded again.
		final AbstractAction m_ShowByDiscipline = new AbstractAction("Show By Discipline") {
			public void actionPerformed(ActionEvent e) {
				m_DataModel.setShowByDiscipline(m_ShowByDisciplineCheckBox.isSelected());
				m_PListTree.setModel(m_DataModel.getPListView());
				m_PListTree.repaint();
				expandPListTree(m_PListTree);
			}
		};
		
		problemListPage = new JPanel();
		problemListPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		problemListPage.setLayout(new BoxLayout(problemListPage, BoxLayout.X_AXIS));
		final TreePanel problemListLeft = new TreePanel(m_PListTree, "Exam Findings", new Action[] {m_Problem});
		JPanel plbuttons  = problemListLeft.getButtonPanel();
		m_ShowByDisciplineCheckBox = new JCheckBox(m_ShowByDiscipline);
		// The checkbox is placed after the first button of the findings panel.
		plbuttons.add(m_ShowByDisciplineCheckBox, 1); 
		m_ShowByDisciplineCheckBox.setSelected(true);
		problemListSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		problemListSplit.add(problemListLeft);
		TreePanel problemListRight = new TreePanel(m_PSourceTree, "Treatment Concerns", new Action[] {m_NoProblem, null, m_FindSite, m_PlistHelp});
		problemListSplit.add(problemListRight);
		problemListPage.add(problemListSplit);
		
		plisthelpshower.setParent(problemListPage);
		problemListPage.addComponentListener(plisthelpshower);
		
		problemsPage = new JPanel();
		problemsPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		problemsPage.setLayout(new BoxLayout(problemsPage, BoxLayout.X_AXIS));
		TreePanel problemsLeft = new TreePanel(m_SourceTree, "Treatment Concerns", new Action[] {m_ProblemToGroup});
		problemsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		problemsSplit.add(problemsLeft);
		TreePanel problemsRight = new TreePanel(m_GroupingTree, "Problem Groups", new Action[] {m_GroupingPanelAdd, m_GroupingPanelRename, m_GroupingPanelDel, null, m_FindSite, m_GroupingHelp});
		groupinghelpshower.setParent(problemsPage);
		problemsPage.addComponentListener(groupinghelpshower);
		problemsSplit.add(problemsRight);
		problemsPage.add(problemsSplit);
		
		((JButton)m_Problem.getValue("button")).setToolTipText("Move this Item to the Problems List folder");
		((JButton)m_NoProblem.getValue("button")).setToolTipText("Move this Item to the Exam Findings folder");
		((JButton)m_ProblemToGroup.getValue("button")).setToolTipText("Add this Problem List Item to the selected Problem Group");
		
		optionsPage = new JPanel();
		optionhelpshower.setParent(optionsPage);
		optionsPage.addComponentListener(optionhelpshower);
		// When the options step is shown after the grouping step, warns about problems,
		// consultations and chief concerns that belong to no group, for unapproved plans being
		// edited.
		optionsPage.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {	}
			public void componentMoved(ComponentEvent e) {}
			public void componentResized(ComponentEvent e) {}
			public void componentShown(ComponentEvent e) {
				if (m_ViewMode) return; //save unnecessary checking if we are in view mode
				// Problems are compared by note, so a group copy counts as the same problem.
				boolean found = true;
				LinkedList<Node> notgrouped = new LinkedList<Node>();
				for (Problem p : m_DataModel.m_Problems) {
					found = false;
					for (Group g : m_DataModel.m_Groups) {
						for (Node n : g.m_Problems) {
							if (n instanceof Problem) {
								if (p.getNote().equals(((Problem)n).getNote())) found = true;
							}
						}
					}
					if (!found) notgrouped.add(p);
				}
				for (Consultation p : m_DataModel.m_Consultations) {
					found = false;
					for (Group g : m_DataModel.m_Groups) {
						for (Node n : g.m_Problems) {
							if (p.getNote().equals(n.getNote())) found = true;
						}
					}
					if (!found) notgrouped.add(p);
				}
				for (ChiefConcern p : m_DataModel.m_ChiefConcerns) {
					found = false;
					for (Group g : m_DataModel.m_Groups) {
						for (Node n : g.m_Problems) {
							if (p.getNote().equals(n.getNote())) found = true;
						}
					}
					if (!found) notgrouped.add(p);
				}
				
				if (!notgrouped.isEmpty() && m_LastTab==2 && mainLevel.isShowing() && !m_TheCPlan.m_Approved) {
					 Object [] options = {"Continue", "Show"};
					 String problems = "<html><br>The Following Problem List entries are not grouped yet:<br><br>";
					 int i=0;
					 // At most 16 entries are listed, each cut to 100 characters; with 20
					 // ungrouped entries, 16 are shown followed by "...4 more ...".
					 for (Node p : notgrouped) {
						 String probs = p.toString();
						 if (probs.toLowerCase().startsWith("<html>")) probs = probs.substring(6, probs.length());
						 if (probs.toLowerCase().endsWith("</html>")) probs = probs.substring(0, probs.length()-7);
						 if (probs.length()>100) probs = probs.substring(0,100)+"...";
						 problems+=(probs+"<br>");
						 if (++i>15) {
							 problems+="..."+(notgrouped.size()-16)+" more ...<br>";
							 break;
						 }
					 }
					 problems+="<br>Are you sure you want to continue?";
					 int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), problems,
					 "Non Grouped Problems Found", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					 null, options, options[1]);
					 // Show returns to the grouping step and turns on the highlighting of
					 // ungrouped entries there.
					 if (n==1) {
						 mainLevel.setSelectedIndex(2);
						 m_NonGroupedCanceled = true;
					 }
					 return;
				}
			}
		});
		optionsPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
		TreePanel optionsLeft = new TreePanel(m_GroupsTree, "Problem Groups", new Action[] {});
		optionsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		optionsSplit.add(optionsLeft);
		m_OptionalizingTreeTable = new JTreeTable(m_OptionalizingTree);
		TreePanel optionsRight = new TreePanel(m_OptionalizingTreeTable, "Treatment Options", new Action[] {m_OptionalizingPanelSetPrognosis, m_OptionalizingPanelSetPrice, null, m_OptionalizingPanelAdd, m_OptionalizingPanelDel, null, m_FindSite, m_OptionHelp});
		// The options tree table accepts drops and is bound to the optionalizing view.
		TreatmentPlanTransferHandler m_OptionalizingTreeTH = new TreatmentPlanTransferHandler(this, m_OptionalizingTreeTable, 3, "OptionalizingTree");
		m_OptionalizingTreeTable.setTransferHandler(m_OptionalizingTreeTH);
		((BaseTreeModel)m_DataModel.getOptionalizingView()).setTreeTable(m_OptionalizingTreeTable);
		
		optionsSplit.add(optionsRight);
		optionsPage.add(optionsSplit);
		
		plansPage = new JPanel();
		planhelpshower.setParent(plansPage);
		plansPage.addComponentListener(planhelpshower);
		plansPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		plansPage.setLayout(new BoxLayout(plansPage, BoxLayout.X_AXIS));
		m_OptionsTreeTable = new JTreeTable(m_OptionsTree);
		TreePanel plansLeft = new TreePanel(m_OptionsTreeTable, "Treatment Options", new Action[] {m_OptionToPlan});
		TreatmentPlanTransferHandler m_OptionsTreeTH = new TreatmentPlanTransferHandler(this, m_OptionsTreeTable, 3, "OptionsTree");
		m_OptionsTreeTable.setTransferHandler(m_OptionsTreeTH);
		((BaseTreeModel)m_DataModel.getOptionsTree()).setTreeTable(m_OptionsTreeTable);
		// The short planning table is built here but placed on the short plans page further below.
		m_ShortPlanningTreeTable = new JTreeTable(m_ShortPlanningTree);
		TreatmentPlanTransferHandler m_ShortPlanningTreeTH = new TreatmentPlanTransferHandler(this, m_ShortPlanningTreeTable, 3, "PlanningTree");
		m_ShortPlanningTreeTable.setTransferHandler(m_ShortPlanningTreeTH);
		
		m_PlanningTreeTable = new JTreeTable(m_LongPlanningTree);
		TreePanel plansRight = new TreePanel(m_PlanningTreeTable, "Alternative Plans", new Action[] {m_PlanningPanelSelect, null, m_PlanningPanelAdd, m_PlanningPanelDel, m_PlanningPanelPrint, m_FindSite, m_PlanHelp});
		TreatmentPlanTransferHandler m_PlanningTreeTH = new TreatmentPlanTransferHandler(this, m_PlanningTreeTable, 3, "PlanningTree");
		m_PlanningTreeTable.setTransferHandler(m_PlanningTreeTH);
		((BaseTreeModel)m_DataModel.getPlanningTree()).setTreeTable(m_PlanningTreeTable);
		
		plansSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		plansSplit.add(plansLeft);
		plansSplit.add(plansRight);
		plansPage.add(plansSplit);
		
		shortPlansPage = new JPanel();
		planhelpshower.setParent(shortPlansPage);
		shortPlansPage.addComponentListener(planhelpshower);
		shortPlansPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		shortPlansPage.setLayout(new BoxLayout(shortPlansPage, BoxLayout.X_AXIS));
		TreePanel shortPlansLeft = new TreePanel(m_ShortSourceTree, "Treatment Concerns", new Action[] {m_AllProblemsToPlan, null, m_ProblemToPlan});
		TreePanel shortPlansRight = new TreePanel(m_ShortPlanningTreeTable, "Alternative Plans", new Action[] {m_ShortPlanSetPhase, m_PlanningPanelSelect, m_PlanningPanelAdd, m_PlanningPanelDel, m_PlanningPanelPrint, m_FindSite, m_PlanHelp});
		shortPlansSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		shortPlansSplit.add(shortPlansLeft);
		shortPlansSplit.add(shortPlansRight);
		shortPlansPage.add(shortPlansSplit);
		
		// Each source and grouping tree gets a ModelSelectionUpdater for mouse and motion events,
		// built with the dental record's model.
		ModelSelectionUpdater upd8 = new ModelSelectionUpdater(m_PListTree, m_DR.getModel());
		m_PListTree.addMouseMotionListener(upd8);
		m_PListTree.addMouseListener(upd8);
		ModelSelectionUpdater upd7 = new ModelSelectionUpdater(m_ShortSourceTree, m_DR.getModel());
		m_ShortSourceTree.addMouseMotionListener(upd7);
		m_ShortSourceTree.addMouseListener(upd7);
		ModelSelectionUpdater upd6 = new ModelSelectionUpdater(m_PSourceTree, m_DR.getModel());
		m_PSourceTree.addMouseMotionListener(upd6);
		m_PSourceTree.addMouseListener(upd6);
		ModelSelectionUpdater upd5 = new ModelSelectionUpdater(m_SourceTree, m_DR.getModel());
		m_SourceTree.addMouseMotionListener(upd5);
		m_SourceTree.addMouseListener(upd5);
		ModelSelectionUpdater upd1 = new ModelSelectionUpdater(m_GroupingTree, m_DR.getModel());
		m_GroupingTree.addMouseMotionListener(upd1);
		m_GroupingTree.addMouseListener(upd1);
		// Selecting a group enables renaming, makes it the selected group, and enables adding
		// problems while problem removal is enabled; Delete is enabled for any selection.
		m_GroupingTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				Object o;
				TreePath[] paths = m_GroupingTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path : paths) {
						o = path.getLastPathComponent();
						if (o instanceof Group) {
							m_GroupingPanelRename.setEnabled(true);
							selectGroup((Group)o);
							if (m_NoProblem.isEnabled()) m_ProblemToGroup.setEnabled(true);
						} else {
							m_GroupingPanelRename.setEnabled(false);
						}
					}
				}
				if (m_GroupingTree.getSelectionCount()>=1) m_GroupingPanelDel.setEnabled(true);
				else m_GroupingPanelDel.setEnabled(false);
			}
		});
		
		ModelSelectionUpdater upd2 = new ModelSelectionUpdater(m_GroupsTree, m_DR.getModel());
		m_GroupsTree.addMouseMotionListener(upd2);
		m_GroupsTree.addMouseListener(upd2);
		// Any row under a group selects that group, found by walking up to the nearest Group
		// ancestor.
		m_GroupsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_GroupsTree.getSelectionPath();
				if (path!=null) {
					Object selection = (path != null) ? path.getLastPathComponent() : null;
					Group g = null; 
					if (path.getLastPathComponent() instanceof Group) {
						g = (Group)path.getLastPathComponent();
					}
					if (path!=null && selection!=null && path.getParentPath()!=null) {
						TreePath ppath = path.getParentPath();
						while (ppath!=null && !(ppath.getLastPathComponent() instanceof Group)) {
							ppath = ppath.getParentPath();
						}
						if (ppath!=null && ppath.getLastPathComponent() instanceof Group) {
							g = (Group)ppath.getLastPathComponent();
						}
					}
					if (g!=null) selectGroup(g);
				}
			}
		});
		
		ModelSelectionUpdater upd3 = new ModelSelectionUpdater(m_OptionalizingTree, m_DR.getModel());
		m_OptionalizingTree.addMouseMotionListener(upd3);
		m_OptionalizingTree.addMouseListener(upd3);
		// Delete is enabled for any selection, and the Set actions according to what the node
		// allows. Selecting an option makes it the selected option; selecting a treatment opens
		// its menu in the high-level plan tab.
		m_OptionalizingTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_OptionalizingTree.getSelectionPath();
				m_OptionalizingPanelDel.setEnabled(path!=null);
				if (path!=null && (path.getLastPathComponent() instanceof Node)) {
					Node n = (Node)path.getLastPathComponent();
					m_OptionalizingPanelSetPrognosis.setEnabled(n.canSetPrognosis());
					m_OptionalizingPanelSetPrice.setEnabled(n.canSetCostEstimate());
					m_OptionalizingPanelSetPhase.setEnabled(n.canSetPhase());
				} else {
					m_OptionalizingPanelSetPrognosis.setEnabled(false);
					m_OptionalizingPanelSetPrice.setEnabled(false);
					m_OptionalizingPanelSetPhase.setEnabled(false);
				}
				Object selection = (path != null) ? path.getLastPathComponent() : null;
				if (selection instanceof Option) {
					setSelectedOption((Option)selection);
				}
				if (selection instanceof Treatment) {
					Treatment t = (Treatment)selection; 
					setupDetailing(t, true, true, false); 
				}
			}
		});
		
		// Enables Add Option To Plan only when a plan and an option are both selected; treatments
		// open their menu and options become selected, as in the optionalizing tree.
		m_OptionsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_PlanningTree.getSelectionPath();
				TreePath path2 = m_OptionsTree.getSelectionPath();
				if (path!=null && path2!=null) {
					if ((path.getLastPathComponent() instanceof Plan) && (path2.getLastPathComponent() instanceof Option)) {
						m_OptionToPlan.setEnabled(true);
					} else {
						m_OptionToPlan.setEnabled(false);
					}
				} else m_OptionToPlan.setEnabled(false);
				if (path2!=null && (path2.getLastPathComponent() instanceof Treatment)) {
					Treatment t = (Treatment)path2.getLastPathComponent(); 
					setupDetailing(t, true, true, false); 
				}
				if (path2!=null && (path2.getLastPathComponent() instanceof Option)) {
					Option o = (Option)path2.getLastPathComponent(); 
					setSelectedOption(o);	
				}
			}
		});
		
		// Shared by the short and long planning trees. It enables actions, sets the selected short
		// plan, and opens treatment menus, then fires node-changed events for every plan so the
		// plan rows redraw.
		TreeSelectionListener planningTreeListener = 
			new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_PlanningTree.getSelectionPath();
				TreePath path2 = m_OptionsTree.getSelectionPath();
				m_PlanningPanelDel.setEnabled(path!=null);
				if (path!=null && path2!=null) {
					if ((path.getLastPathComponent() instanceof Plan) && (path2.getLastPathComponent() instanceof Option)) {
						m_OptionToPlan.setEnabled(true);
					} else {
						m_OptionToPlan.setEnabled(false);
					}
				} else m_OptionToPlan.setEnabled(false);
				// In three-step plans, Add Problem To Plan needs both a plan and a problem
				// selected.
				if (m_DataModel.m_IsShort) {
					if (path!=null && (path.getLastPathComponent() instanceof Plan)) {
					}
					TreePath path3 = m_ShortSourceTree.getSelectionPath();
					m_PlanningPanelDel.setEnabled(path!=null);
					if (path!=null && path3!=null) {
						if ((path.getLastPathComponent() instanceof Plan) && (path3.getLastPathComponent() instanceof Problem)) {
							m_ProblemToPlan.setEnabled(true);
						} else {
							m_ProblemToPlan.setEnabled(false);
						}
					} else m_ProblemToPlan.setEnabled(false);
				}
				
				boolean sel = false;
				if (path!=null && (path.getLastPathComponent() instanceof Plan)) {
					sel = true;
					if (m_DataModel.m_IsShort) {
						m_DataModel.setSelectedShortPlan((Plan)path.getLastPathComponent());
					}
				}
				m_PlanningPanelSelect.setEnabled(sel);
				// Top-level treatments enable the short Set Phase; three-step plans open the
				// low-level plan menu and six-step plans the high-level one.
				if (path!=null && (path.getLastPathComponent() instanceof Treatment)) {
					Treatment t = (Treatment)path.getLastPathComponent();
					if (t.m_TParent==null) m_ShortPlanSetPhase.setEnabled(true); 
					if (m_DataModel.m_IsShort) setupDetailing(t, true, false, false); //dont change view on selection	
					else setupDetailing(t, true, true, false);
				} else {
					m_ShortPlanSetPhase.setEnabled(false);
					if (path!=null && (path.getLastPathComponent() instanceof Node)) {
						ADentalNote note = ((Node)path.getLastPathComponent()).getNote();
						if (note!=null) m_DR.getModel().setSelection(note.getSelection());
					}
						
				}
				
				// Deferred so the events follow the selection change the trees have already
				// processed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						for (Plan p : m_DataModel.m_Plans) {
							((PlanBaseTreeModel)m_DataModel.getPlanningTree()).getPathTo(p);
							if (((PlanBaseTreeModel)m_DataModel.getPlanningTree()).getPathTo(p)!=null) {
								TreeModelEvent ev = ((PlanBaseTreeModel)m_DataModel.getPlanningTree()).createEvent(p);
								if (ev!=null) {
									((PlanBaseTreeModel)m_DataModel.getPlanningTree()).fireTreeNodesChanged(ev);
								}
							}
						}
						m_PlanningTreeTable.invalidate();
						m_PlanningTreeTable.revalidate();
						m_PlanningTreeTable.repaint();
					}
				});
			}
		};
		m_LongPlanningTree.getSelectionModel().addTreeSelectionListener(planningTreeListener); 
		m_ShortPlanningTree.getSelectionModel().addTreeSelectionListener(planningTreeListener);
		// The add and remove buttons follow the kind of the selected row: findings enable adding
		// to the problem list, problems enable removing, and groups and other rows disable both.
		m_PListTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_PListTree.getSelectionPath();
				boolean en = path!=null;
				if (en) {
					Object o = path.getLastPathComponent();
					if (o instanceof Node) {
						
						if (o instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
						} else {
							
							if ((o instanceof NonProblem) || (o instanceof TreatedProblem)) {
								m_Problem.setEnabled(true);
								m_NoProblem.setEnabled(false);
							} else {
								if (o instanceof Problem) {
									m_Problem.setEnabled(false);
									m_NoProblem.setEnabled(true);
									
								} else {
									m_Problem.setEnabled(false);
									m_NoProblem.setEnabled(false);
								}
							}  
						}
					}
				}
			}
		});
		// Same rules as the problem list tree; in addition, Add Problem To Group is enabled only
		// when exactly one grouping row is selected.
		m_PSourceTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_PSourceTree.getSelectionPath();
				boolean en = path!=null;
				if (en) {
					Object o = path.getLastPathComponent();
					if (o instanceof Node) {
						
						if (o instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						} else {
							
							if ((o instanceof NonProblem) || (o instanceof TreatedProblem)) {
								m_Problem.setEnabled(true);
								m_NoProblem.setEnabled(false);
								m_ProblemToGroup.setEnabled(false);
							} else {
								if (o instanceof Problem) {
									m_Problem.setEnabled(false);
									m_NoProblem.setEnabled(true);
								} else {
									m_Problem.setEnabled(false);
									m_NoProblem.setEnabled(false);
								}
								if (m_GroupingTree.getSelectionCount()==1) m_ProblemToGroup.setEnabled(true);
								else m_ProblemToGroup.setEnabled(false);
							}
						}
					}
				}
			}
		});
		// Same rules, with Add Problem To Plan tied to exactly one selected planning row.
		m_ShortSourceTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_ShortSourceTree.getSelectionPath();
				boolean en = path!=null;
				if (en) {
					Object o = path.getLastPathComponent();
					if (o instanceof Node) {
						
						if (o instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
							m_ProblemToPlan.setEnabled(false);
						} else {
							
							if ((o instanceof NonProblem) || (o instanceof TreatedProblem)) {
								m_Problem.setEnabled(true);
								m_NoProblem.setEnabled(false);
								m_ProblemToPlan.setEnabled(false);
							} else {
								if (o instanceof Problem) {
									m_Problem.setEnabled(false);
									m_NoProblem.setEnabled(true);
								} else {
									m_Problem.setEnabled(false);
									m_NoProblem.setEnabled(false);
								}
								if (m_PlanningTree.getSelectionCount()==1) m_ProblemToPlan.setEnabled(true);
								else m_ProblemToPlan.setEnabled(false);
							}
						}
					}
				}
			}
		});
		// Same rules as the treatment concerns tree on the first step.
		m_SourceTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_SourceTree.getSelectionPath();
				boolean en = path!=null;
				if (en) {
					Object o = path.getLastPathComponent();
					if (o instanceof Node) {
						
						if (o instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						} else {
							
							if ((o instanceof NonProblem) || (o instanceof TreatedProblem)) {
								m_Problem.setEnabled(true);
								m_NoProblem.setEnabled(false);
								m_ProblemToGroup.setEnabled(false);
							} else {
								if (o instanceof Problem) {
									m_Problem.setEnabled(false);
									m_NoProblem.setEnabled(true);
								} else {
									m_Problem.setEnabled(false);
									m_NoProblem.setEnabled(false);
								}
								if (m_GroupingTree.getSelectionCount()==1) m_ProblemToGroup.setEnabled(true);
								else m_ProblemToGroup.setEnabled(false);
							}
						}
					}
				}
			}
		});
		problemsPage.setPreferredSize(new Dimension(1000,1000));
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		// The step tabs: tab 0 is the plan list, and the other tabs depend on the layout set by
		// resetPlan.
		mainLevel = new JTabbedPane() {
		
		};
		
		// On each real tab change, the previous tab is recorded, the plan content tabs are shown
		// for planning steps, and the plan is saved.
		mainLevel.getModel().addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent ce) {
		    	int ind = mainLevel.getSelectedIndex();
		    	if (ind!=m_CurTab) {
		    		m_LastTab = m_CurTab;
		    		// Leaving step 1 for a later step asks the user to check the diagnoses, for
		    		// unapproved plans being edited.
		    		if (m_LastTab==1 && ind>1 && !m_ViewMode && m_TheCPlan!=null && !m_TheCPlan.m_Approved) TreatmentPlanDataModel.showInfo("Check that all relevant Diagnoses have been entered\nbefore proceeding to Step 2 or further.", "Check Diagnoses");
		    		m_CurTab = ind;
		    		// Menu tabs are shown on tabs 2 and 3 in three-step plans and on tabs 3 to 6
		    		// in six-step plans.
		    		if (m_DataModel.m_IsShort) {
		    			if (ind==2 || ind==3) showPlanContent(true);
		    			else showPlanContent(false); 
		    		}
		    		else {
		    			if (ind==3 || ind==4 || ind==5 || ind==6) showPlanContent(true);
		    			else showPlanContent(false);
		    		}
		    		// Every tab change saves the plan. Saves away from the list are queued on the
		    		// event thread. Switching to the list (tab 0) saves synchronously, so the
		    		// list table shows the saved state.
		    		if (ind!=0) {
		    			Runnable planSave = new Runnable() {
		    				public void run() {
			    			
					    			if (m_SavingPlan) {
					    				System.out.println("TreatmentPlanPanel:planSave:waiting...");
					    				int c = 0;
					    				do {										  //wait a maximum of 10s for previous save
					    					try { Thread.sleep(100); } catch (InterruptedException ex) {}
					    					c++;
					    				} while (m_SavingPlan && c<100); 
					    			}
					    			savePlan(true, null, false);
					    			resetPlanListTable();
					    		}
		    			};
		    			SwingUtilities.invokeLater(planSave);
		    		} else {
		    			m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    			savePlan(true, null, false);
		    			resetPlanListTable();
		    			m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    		}
		    	}
		    }
		});
		
		// Any hierarchy change of the step tabs, such as being added, removed or shown, saves the
		// open plan and rebuilds the list.
		mainLevel.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent he) {
				if (m_TheCPlan==null) return;
				savePlan(false, null, false);
				resetPlanListTable();
			}
		});
		
		add(mainLevel);

		
		m_PlanList = new JPanel();
		m_PlanList.setLayout(new BoxLayout(m_PlanList, BoxLayout.Y_AXIS));
		/////////
		JPanel m_PlanListButtons = new JPanel();
		m_PlanListButtons.setBackground(LAFConstants.TAB_BLUE);
		m_PlanListButtons.setLayout(new BoxLayout(m_PlanListButtons, BoxLayout.X_AXIS));
		// Shared by View and Edit; only the Edit button turns view mode off. The chosen plan is
		// opened, reset, parsed and replayed, then step 1 is shown. Approved plans can be viewed
		// but not edited.
		final AbstractAction m_Edit = new AbstractAction("Edit") {
			public void actionPerformed(ActionEvent e) { 
				m_ViewMode = true;
				if (e.getSource()==m_EditPlan) {
					System.out.println("TreatmentPlanPanel:EditPlan:EDIT MODE");
					m_ViewMode = false;
				}
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				if (!m_ViewMode && plan.m_Approved) {
					TreatmentPlanDataModel.showInfo("Select one of the unapproved Plans in the Plan List to edit.", "Select An Unapproved Plan To Edit");
					return;
				}
				System.out.println("Editing version saved on:"+RxTimeTools.formatDate(plan.m_Plan.getUpdatedDate())+" "+RxTimeTools.formatTime(plan.m_Plan.getUpdatedTime()));
				m_TheCPlan = plan;
				 
				resetPlan(true, m_TheCPlan.m_PlanType>1, m_TheCPlan.m_PlanType);
                 
				parseOralStatus();
		        
		        replayPlan();
		        mainLevel.setSelectedIndex(1);
			}
		};
		
		// Deletes the selected unapproved plan after confirmation. For a version, its root and
		// every version of that root are removed: for root 10 with versions 11 and 12, deleting 12
		// removes all three rows.
		final AbstractAction m_Delete = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) { 
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				if (plan.m_Approved) {
					TreatmentPlanDataModel.showInfo("Select one of the unapproved Plans in the Plan List to delete.", "An Approved Plan Can Not Be Deleted");
					return;
				} 
				int r = JOptionPane.showConfirmDialog(m_Panel, "Deleting a plan is irreversible.", "Delete Plan "+plan.m_Plan.getPlanTitle()+"?", JOptionPane.OK_CANCEL_OPTION);
				if (r!=JOptionPane.OK_OPTION) return;
				boolean openplandel = false;
				LinkedList<TreatmentPlan> removetps = new LinkedList<TreatmentPlan>();
				if (plan.m_Plan.getPlanRef()>0) { //dependency warning (TP ref linked)
					for (TreatmentPlan tp : m_AllPlans) {
						if (tp.getPlanID()==plan.m_Plan.getPlanRef() || tp.getPlanRef()==plan.m_Plan.getPlanRef()) {
							m_UserCPlans.remove(tp.getPlanID()); 
							m_DR.deleteTreatmentPlan(tp);
							removetps.add(tp);
						}
					}
					m_AllPlans.removeAll(removetps);
				} else {
					m_DR.deleteTreatmentPlan(plan.m_Plan);
					m_UserCPlans.remove(plan.m_Plan.getPlanID());
					m_AllPlans.remove(plan.m_Plan);
				}
				m_CurrentCPlanList.remove(plan);
				// When the opened plan is deleted, the last remaining plan is opened, or an empty
				// general plan when none remain.
				if (m_TheCPlan==plan) {
					if (m_CurrentCPlanList.size()>0) {
						m_TheCPlan = m_CurrentCPlanList.getLast();
						resetPlan(true, m_TheCPlan.m_PlanType>1, m_TheCPlan.m_PlanType);
						parseOralStatus();
                        replayPlan();
					} else {
						m_TheCPlan = null;
						resetPlan(true, false, 1);
						parseOralStatus();
					}
				}
				resetPlanListTable();
			}
		};
		String[] types = {
				"6 Step General", 
				"3 Step Specific Ortho", 
				"3 Step Specific Perio", 
				"3 Step Specific Endo", 
				"3 Step General"
		};
		final JComboBox m_PlanTypes = new JComboBox(types);
		
		// Starts a plan of the chosen type: index 0 is general six-step (type 1), and indices 1 to
		// 4 are the three-step types 2 to 5. The model is reset with notes replayed, a root plan
		// row is inserted with the empty step list and a type attribute, and step 1 is shown.
		final AbstractAction m_Start = new AbstractAction("Start New Plan") {
			public void actionPerformed(ActionEvent e) {  
				Object[] options = {"Start", "Cancel"};
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), null, "Start New "+m_PlanTypes.getSelectedItem()+ " Plan",
			    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n!=0) return;
				m_ViewMode = false;
				boolean shortplan = false;
				int planType = 1;
				if (m_PlanTypes.getSelectedIndex()==1) {shortplan=true; planType = 2; }
				if (m_PlanTypes.getSelectedIndex()==2) {shortplan=true; planType = 3; }
				if (m_PlanTypes.getSelectedIndex()==3) {shortplan=true; planType = 4; }
				if (m_PlanTypes.getSelectedIndex()==4) {shortplan=true; planType = 5; }
				resetPlan(true, shortplan, planType);
				m_PlanSteps = new LinkedList<PlanStepUnit>();
				String planname = "Plan "+RxTimeTools.formatDate(m_Date);
				// The insert is bracketed by the saving flag so that concurrent saves wait.
				m_SavingPlan = true;
				m_SavedPlanSteps = m_PlanSteps;
				TreatmentPlan newPlan = m_DR.createTreatmentPlan(planname, m_CPatient.getPerson().getPersonID(), 0);
				
				if (newPlan!=null){
					m_AllPlans.add(newPlan);
					PlanStepUnit u = new PlanStepUnit();
					LinkedList<PlanAttr> attrs = u.toAttrs(m_PlanSteps, newPlan);
					CTreatmentPlan newCPlan = new CTreatmentPlan(newPlan,attrs,null,null);
					m_TheCPlan = newCPlan;
					m_CurrentCPlanList.add(newCPlan); 
					PlanAttr type = new PlanAttr(); 
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					type.setAttrType(DRConstants.ATTR_PLAN_ATTRIB_TYPE); // plan type attribute
					type.setIntValue(TreatmentPlanDataModel.m_PlanType);
					m_TheCPlan.m_PlanType = TreatmentPlanDataModel.m_PlanType;
					attrs.add(type);
					m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				} else {
					System.out.println("TreatmentPlanPanel:Start New Plan:error inserting new TreatmentPlan");
				}
				m_SavingPlan = false;
				resetPlanListTable();
				expandAll();
				mainLevel.setSelectedIndex(1);
			}
		};
		// Shows the list help over the button's grandparent component.
		final AbstractAction m_Help = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component)e.getSource(); 
				Component f = c.getParent();
				if (f!=null) {
					f = f.getParent();
					if (f!=null) {
						listhelpshower.show(f);
						f.removeComponentListener(listhelpshower);
					}
				}
			}
		};
		m_Help.setEnabled(true);
		final AbstractAction m_PrintC = new AbstractAction("Print Consent Form") {
			public void actionPerformed(ActionEvent e) {
			}
		};
		m_PrintC.setEnabled(false);
		
		// Prints the current plan with its visits, or tells the user that no plan is current.
		final AbstractAction m_PrintP = new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e) {
				Plan plan = m_DataModel.getCurrentPlan();
				if (plan==null) {
					TreatmentPlanDataModel.showInfo("There is no Current Plan selected.  You can select the Current Plan in Step 2 or 4.", "No Current Plan to Print");
					return;
				}
				PrintPlan p = new PrintPlan(m_TheCPlan.m_Plan, plan, m_DataModel.m_Visits, m_DetailSelectedPlanTreeTable, m_DR, m_TheCPlan.m_PlanApproversS);
				p.print();
			}
		};
		m_PrintP.setEnabled(true);
		
		// Copies the selected plan as a new root: the plan is opened and replayed, approvals in
		// the model are cleared, and a plan titled "Copy of <title>" is inserted with the replayed
		// steps and type, then opened in turn.
		final AbstractAction m_CopyP = new AbstractAction("Copy") {
			public void actionPerformed(ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				
				Object[] options = {"Copy", "Cancel"};
				String version = "Create a copy of the plan "+plan.m_Plan.getPlanTitle();
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), version, "Copy Plan",
			    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n!=0) return;
				
				m_TheCPlan = plan;
				resetPlan(true, m_TheCPlan.m_PlanType>1, m_TheCPlan.m_PlanType);
				parseOralStatus();
		        replayPlan();
		        
		        // The copy is editable; treatment approvals are cleared in groups, plans and
		        // selected plans before the steps are written.
		        m_ViewMode = false;
		        for (Group g : m_DataModel.m_Groups) {
		        	for (Option o : g.m_Options) {
		        		for (Treatment t : o.m_Treatments) t.m_Approved = false;
		        	}
		        }
				for (Plan p : m_DataModel.m_Plans) {
		        	for (Treatment t : p.m_Treatments) t.m_Approved = false;
		        }
				for (Plan p : m_DataModel.m_SelectedPlan) {
		        	for (Treatment t : p.m_Treatments) t.m_Approved = false;
		        }
				
				
				TreatmentPlan copy = new TreatmentPlan(plan.m_Plan);
				copy.setUpdatedBy(m_DR.getCUser().getPersonID());
				copy.setUpdatedDate(0);
				copy.setUpdatedTime(0);
				copy.setPlanID(0);
				copy.setPlanRef(0); //new copy version
				String copytitle = "Copy of "+plan.m_Plan.getPlanTitle();
				m_SavingPlan = true;
				m_SavedPlanSteps = m_PlanSteps;
				TreatmentPlan newPlan = m_DR.createTreatmentPlan(copytitle, m_CPatient.getPerson().getPersonID(), 0);
		        if (newPlan!=null) {
		        	m_AllPlans.add(newPlan);
					PlanStepUnit u = new PlanStepUnit();
					LinkedList<PlanAttr> attrs = u.toAttrs(m_PlanSteps, newPlan);
					CTreatmentPlan newCPlan = new CTreatmentPlan(newPlan,attrs,null,null);
					m_TheCPlan = newCPlan;
					m_CurrentCPlanList.add(newCPlan); 
					PlanAttr type = new PlanAttr(); 
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					type.setAttrType(DRConstants.ATTR_PLAN_ATTRIB_TYPE); // plan type attribute
					type.setIntValue(TreatmentPlanDataModel.m_PlanType);
					attrs.add(type);
					m_TheCPlan.m_PlanType = TreatmentPlanDataModel.m_PlanType;
					// The attribute list is replaced rather than appended, because the copy starts
					// with only these attributes.
					m_TheCPlan.m_Attrs = m_DR.instertPlanAttrs(attrs);
	                resetPlan(true, m_TheCPlan.m_PlanType>1, m_TheCPlan.m_PlanType);
	                parseOralStatus();
	                replayPlan();
		        } else {
		        	System.out.println("TreatmentPlanPanel:Copy Plan:error inserting new TreatmentPlan");
		        }
		        m_SavingPlan = false;
		        mainLevel.setSelectedIndex(1);
		        resetPlanListTable();
			}
		};
		m_CopyP.setEnabled(true);
		
		// Changes the title of the selected plan row in place; a blank or unchanged title is
		// ignored.
		final AbstractAction m_RenameP = new AbstractAction("Rename") {
			public void actionPerformed(ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				String inputs = new String(plan.m_Plan.getPlanTitle());
				String[] vals = null;
				Object uinput = JOptionPane.showInputDialog(m_Panel, null, "Rename Plan",JOptionPane.QUESTION_MESSAGE, null, vals, inputs);
				if (uinput!=null && uinput instanceof String) {
					String output = (String)uinput;
					if (output!=null && output.trim().length()>0 && !output.equals(plan.m_Plan.getPlanTitle())) {
						plan.m_Plan.setPlanTitle(output);
						m_DR.updateTreatmentPlan(plan.m_Plan, true);
						resetPlanListTable();
					}
				}
			}
		};
		m_RenameP.setEnabled(true);
		
		// Approves the opened plan. It warns about unphased treatments, asks for an approver with
		// permission 100, refuses a repeat approver, and approves the phase 1 treatments, or the
		// phase 2 treatments when phase 1 is empty. One ADD_APPROVAL attribute is stored per
		// treatment, plus one SET_APPROVED attribute.
		final AbstractAction m_ApproveP = new AbstractAction("Approve Plan") {
			public void actionPerformed(ActionEvent e) {
				int row = m_PlanListTable.getSelectedRow();
				if (row<0) return;
				CTreatmentPlan p = m_CurrentCPlanList.get(row);
				boolean iscurrent = false; 
				if (p.equals(m_TheCPlan)) iscurrent = true;
				if (!iscurrent) {
					JOptionPane.showMessageDialog(m_Panel, "<html>Use <i>View</i> or <i>Edit</i> to open a Plan.", "Only the currently Opened Plan can be approved", JOptionPane.INFORMATION_MESSAGE);	
					return;
				}
				
				String nonphaseds = "";
				Plan cp = m_DataModel.getCurrentPlan();
				boolean nonphased = false;
				int count = 0;
				for (Treatment t : cp.m_Treatments) {
					if (t.getPhase()==null || t.getPhase().equals("n/a")) {
						nonphased = true;
						nonphaseds+=printTreatment(t)+"\n";
						// Up to 11 unphased treatments are listed, followed by "...".
						if (++count>10) {
							nonphaseds+="...\n";
							break;
						}
					}
				}
				if (nonphased) {
					int i = JOptionPane.showConfirmDialog(m_Panel, "The Current Plan Contains the following Non-Phased Treatments:\n\n"+nonphaseds+"\nAre You sure you want to Approve this Plan?", "Plan Contains Non-Phased Treatments", JOptionPane.YES_NO_OPTION);
					if (i==JOptionPane.NO_OPTION) return;
				}
				
				LinkedList<Treatment> trs = m_DataModel.getPhaseTreatments(m_DataModel.getCurrentPlan(), 1);
				m_DR.getApproveDialog().setTitle("Approve Treatment Plan");
				m_DR.getApproveDialog().setHelpText("<html>Authorize Approval for this Treatment Plan:"+RxTimeTools.formatDate(p.m_Plan.getUpdatedDate())+" "+p.m_Plan.getPlanTitle()+
													".<br>Only <b>"+(trs.isEmpty()?"Phase Two":"Phase One")+"</b> Treatments included will be approved at this time.");
				
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
				if (user==null || !user.hasPermission(100)) {
					if (user!=null) {
						JOptionPane.showMessageDialog(m_DR.getMainFrame(), "User '"+user.getName()+"' does not have the rights necessary\n"+
													  "to approve clinical info.", "No Approve Clinical Info rights error", JOptionPane.ERROR_MESSAGE);
					}
					return;
				}
			    if (p.isApprovedBy(user.getPersonID())) {
			    	JOptionPane.showMessageDialog(m_Panel, null, "Plan Already Approved By "+DentalNotesMgr.getName(user.getPersonID()), JOptionPane.INFORMATION_MESSAGE);
			    	return;
			    }
			    LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
			    int phasetocheck = 1;
			    if (trs.isEmpty()) phasetocheck = 2;
			    for (Treatment t : cp.m_Treatments) {
			    	if (t.getPhase()!=null) {
			    		int phase = Node.phaseToInt(t.getPhase());
			    		if (phase==phasetocheck) {
			    			t.addApproval(user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
					    	PlanAttr type = new PlanAttr(); //always add approved attr to TP
			    			type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
							type.setAttrType(DRConstants.ATTR_PLAN_ATTRIB_FIRST+PlanStepType.ADD_APPROVAL.intValue());
							type.setIntValue(t.getID());
							type.setStringValue(RxTimeTools.getDateInt()+";"+RxTimeTools.getTimeInt()+";"+user.getPersonID());
							attrs.add(type);
			    		}
			    	}
			    }
			    // The SET_APPROVED attribute stores the date as its int value, the time as its
			    // double value and the approver's person id as text.
			    PlanAttr type = new PlanAttr(); //always add approved attr to TP
				type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
				type.setAttrType(DRConstants.ATTR_PLAN_ATTRIB_FIRST+PlanStepType.SET_APPROVED.intValue());
				type.setIntValue(RxTimeTools.getDateInt());
				type.setDoubleValue(RxTimeTools.getTimeInt()); 
				type.setStringValue(""+user.getPersonID());
				attrs.add(type);
				m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				// The approver is recorded for the whole plan (phase 0) and for the approved
				// phase.
				m_TheCPlan.addApprover(0, user.getPersonID(), type.getIntValue(), (int)type.getDoubleValue());
				m_TheCPlan.addApprover(phasetocheck, user.getPersonID(), type.getIntValue(), (int)type.getDoubleValue());
				resetPlanListTable();
			}
		};
		m_ApproveP.setEnabled(false);
		
		// The list table's selection listener enables or disables these according to the selected
		// row.
		m_PlanListApprovePlan = m_ApproveP;
		m_PlanListDeletePlan = m_Delete;
		m_PlanListRenamePlan = m_RenameP;
		Dimension d = new Dimension(2,0);
		Dimension dSep = new Dimension(14,0);
		JButton m_StartPlan = new JButton(m_Start);
		m_PlanListButtons.add(m_PlanTypes);
		m_PlanListButtons.add(Box.createRigidArea(d));
		m_PlanListButtons.add(m_StartPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		m_ViewPlan = new JButton(m_Edit);
		m_ViewPlan.setText("View");
		m_PlanListButtons.add(m_ViewPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		m_EditPlan = new JButton(m_Edit);
		m_PlanListButtons.add(m_EditPlan); 
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		JButton m_CopyPlan = new JButton(m_CopyP);
		m_PlanListButtons.add(m_CopyPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		JButton m_RenamePlan = new JButton(m_RenameP);
		m_PlanListButtons.add(m_RenamePlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		m_PlanListButtons.add(Box.createHorizontalGlue());
		JButton m_DeletePlan = new JButton(m_Delete);
		m_PlanListButtons.add(m_DeletePlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		JButton m_PrintPlan = new JButton(m_PrintP);
		m_PlanListButtons.add(m_PrintPlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		JButton m_ApprovePlan = new JButton(m_ApproveP);
		m_PlanListButtons.add(m_ApprovePlan);
		m_PlanListButtons.add(Box.createRigidArea(dSep));
		JButton m_ContextHelp = new JButton(m_Help);
		m_PlanListButtons.add(m_ContextHelp);
		
		Dimension ddd = m_PlanListButtons.getPreferredSize();
		
		// The button bar is kept at the help button's height and may stretch wide.
		m_PlanListButtons.setPreferredSize(new Dimension(ddd.width, m_ContextHelp.getPreferredSize().height));
		m_PlanListButtons.setMaximumSize(new Dimension(9999,m_ContextHelp.getPreferredSize().height));
		m_PlanList.add(m_PlanListButtons);
		JPanel m_PlanListTablePanel = new JPanel(new GridLayout());
		m_PlanListScrollPane = new JScrollPane();
		createPlanListTable();
		
		m_PlanListTablePanel.add(m_PlanListScrollPane);
		m_PlanList.add(m_PlanListTablePanel);
		m_DetailSelectedPlanPage = new JPanel();
		detailhelpshower.setParent(m_DetailSelectedPlanPage);
		m_DetailSelectedPlanPage.addComponentListener(detailhelpshower);
		m_SelectedPlanPage = new JPanel();
		progresshelpshower.setParent(m_SelectedPlanPage);
		m_SelectedPlanPage.addComponentListener(progresshelpshower);
		m_DetailSelectedPlanPage.setLayout(new BoxLayout(m_DetailSelectedPlanPage, BoxLayout.X_AXIS));
		m_SelectedPlanPage.setLayout(new BoxLayout(m_SelectedPlanPage, BoxLayout.X_AXIS));
		// Tooltips of the current plan table show a treatment's text, its creation stamp and
		// author, and its approvals when it has an approval date.
		m_SelectedPlanTreeTable = new JTreeTable(m_SelectedPlanTree) {
			public String getToolTipText(MouseEvent me) {
				int row = m_SelectedPlanTreeTable.rowAtPoint(me.getPoint());
				TreePath path = m_SelectedPlanTree.getPathForRow(row);
				if (path==null) return null;
				Object o = path.getLastPathComponent();
				if (o==null || !(o instanceof Treatment)) return null;
				
				Treatment t = (Treatment)o;
				String tip = "<html><body>";
				tip += ("<table><tr><td>"+t.m_PrettyPrint);
				tip += ("</table><table><tr><th><div style=\"text-align:left\">Created<td>"+RxTimeTools.formatDate(t.m_CreatedDate)+" "+
						 			RxTimeTools.formatTime(t.m_CreatedTime
								)+" "+DentalNotesMgr.getName(t.m_CreatedBy)); 
				if (t.m_ApprovedDate>0) tip += ("<tr><th><div style=\"text-align:left\">Approved<td>"+t.m_Approvals);
				return tip;
			}
		};
		TreePanel selectedPlan = new TreePanel(m_SelectedPlanTreeTable, "Current Plan", new Action[] {m_ApprovePhase, m_PlanSetCompletion, null, m_ProgressHelp});
		TreatmentPlanTransferHandler m_SelectedPlanTreeTH = new TreatmentPlanTransferHandler(this, m_SelectedPlanTreeTable, 3, "SelectedPlanTree");
		m_SelectedPlanTreeTable.setTransferHandler(m_SelectedPlanTreeTH);
		((BaseTreeModel)m_DataModel.getSelectedPlanTree()).setTreeTable(m_SelectedPlanTreeTable);
		
		selectedPlan.setAlignmentX(Component.LEFT_ALIGNMENT);
		selectedPlan.setAlignmentY(Component.TOP_ALIGNMENT);
		
		m_SelectedPlanPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_SelectedPlanPage.setAlignmentY(Component.TOP_ALIGNMENT);
		m_SelectedPlanPage.add(selectedPlan);
		JPanel spbuttons  = selectedPlan.getButtonPanel();
		// The table must be registered for getToolTipText to be called.
		ToolTipManager.sharedInstance().registerComponent(m_SelectedPlanTreeTable); //*important for tip to work
		
		m_CurrentPlanTypeComboBox = new JComboBox(types);
		spbuttons.add(m_CurrentPlanTypeComboBox, 0);
		spbuttons.add(Box.createHorizontalGlue(), 1);
		m_CurrentPlanTypeComboBox.setSelectedIndex(0);
		// Opens the current plan of the chosen type: the rows carrying SET_AS_CURRENT are found
		// per type, as in PlanTableModel, and the one for the chosen index is opened after
		// confirmation.
		m_CurrentPlanTypeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				final int ind = m_CurrentPlanTypeComboBox.getSelectedIndex();
				// Choosing the type that is already open does nothing.
				if (m_DataModel.m_PlanType-1==ind) {  
					System.out.println("TreatmentPlanPanel:m_CurrentPlanTypeComboBox:current plan type already selected:"+ind); 
					return;
				}
				int i=0;
				int generalplan = -1;
				int orthoplan = -1;
				int perioplan = -1;
				int endoplan = -1;
				int generalshortplan = -1;
				for (CTreatmentPlan ctp : m_CurrentCPlanList) {
					boolean foundcur = false;
					for (PlanAttr attr : ctp.m_Attrs) {
						if (attr.getAttrType()==PlanStepType.SET_AS_CURRENT.intValue()+DRConstants.ATTR_PLAN_ATTRIB_FIRST) {
							foundcur = true;
							break;
						}
					}
					if (foundcur) {
						int planType = ctp.m_PlanType;
						switch (planType) {
							case 0 : // plan type not set counts as general
							case 1: generalplan = i; break;
							case 2: orthoplan = i; break;
							case 3: perioplan = i; break;
							case 4: endoplan = i; break;
							case 5: generalshortplan = i; break;
						}
					}
					i++;
				}
				int masteri = -1;
				switch (ind) {
					case 0: masteri = generalplan; break;
					case 1: masteri = orthoplan; break;
					case 2: masteri = perioplan; break;
					case 3: masteri = endoplan; break;
					case 4: masteri = generalshortplan; break;
				}
				// When no current plan of that type exists, the user is told so.
				if (masteri<0) {
					JOptionPane.showMessageDialog(SwingUtilities.getRootPane(m_Panel), "Choose another plan type or create a new plan of this type.", "No Current Plan of Selected Type found", JOptionPane.ERROR_MESSAGE);
					m_CurrentPlanTypeComboBox.setSelectedIndex(ind);
					return;
				}
				
				Object[] options = {"Continue", "Cancel"};
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), null,
				"Change Current Plan", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n!=0) return;
				
				m_ViewMode = false;
				m_TheCPlan = m_CurrentCPlanList.get(masteri);
				
				resetPlan(true, m_TheCPlan.m_PlanType>1, m_TheCPlan.m_PlanType);
				parseOralStatus();
                replayPlan();
                mainLevel.setSelectedIndex(1);
                return;
			}
		});
		m_DetailSelectedPlanTreeTable = new JTreeTable(m_DetailSelectedPlanTree);
		TreePanel currentPlan = new TreePanel(m_DetailSelectedPlanTreeTable, "Current Plan", new Action[] {m_PlanSetPrognosis, m_PlanSetEstimate, m_PlanSetPhase, null, m_PlanDel, null, m_FindSite, m_DetailHelp});
		m_DetailSelectedPlanPage.add(currentPlan);
		TreatmentPlanTransferHandler m_DetailSelectedPlanTreeTH = new TreatmentPlanTransferHandler(this, m_DetailSelectedPlanTreeTable, 3, "DetailSelectedPlanTree");
		m_DetailSelectedPlanTreeTable.setTransferHandler(m_DetailSelectedPlanTreeTH);
		((BaseTreeModel)m_DataModel.getDetailSelectedPlanTree()).setTreeTable(m_DetailSelectedPlanTreeTable);
		
		
		m_SequenceSelectedPlanPage = new JPanel(); 
		sequencehelpshower.setParent(m_SequenceSelectedPlanPage);
		m_SequenceSelectedPlanPage.addComponentListener(sequencehelpshower);
		m_SequenceSelectedPlanPage.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		m_SequenceSelectedPlanPage.setLayout(new BoxLayout(m_SequenceSelectedPlanPage, BoxLayout.X_AXIS));
		m_SequenceLeftTreeTable = new JTreeTable(m_SequenceLeftTree);
		TreePanel sequenceLeft = new TreePanel(m_SequenceLeftTreeTable, "Treatments", new Action[] {null, m_ScheduledTreatmentDel, m_TreatmentToVisit});
		TreatmentPlanTransferHandler m_SequenceLeftTreeTH = new TreatmentPlanTransferHandler(this, m_SequenceLeftTreeTable, 3, "SequenceLeftTree");
		m_SequenceLeftTreeTable.setTransferHandler(m_SequenceLeftTreeTH);
		((BaseTreeModel)m_DataModel.getSequenceLeftTree()).setTreeTable(m_SequenceLeftTreeTable);
		JPanel slbuttons = sequenceLeft.getButtonPanel();
		m_ShowDetailCheckBox = new JCheckBox(m_ShowDetail);
		slbuttons.add(m_ShowDetailCheckBox,1);
		m_ShowDetailCheckBox.setSelected(true);
		// Several treatments can be selected on the left and scheduled at once.
		m_SequenceLeftTreeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_SequenceLeftTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		
		m_SequenceRightTreeTable = new JTreeTable(m_SequenceRightTree);
		TreePanel sequenceRight = new TreePanel(m_SequenceRightTreeTable, "Appointments", new Action[] {m_SequenceAdd, m_SequenceDel, null, m_VisitSetDate, null, m_FindSite, m_SequenceHelp});
		TreatmentPlanTransferHandler m_SequenceRightTreeTH = new TreatmentPlanTransferHandler(this, m_SequenceRightTreeTable, 3, "SequenceRightTree");
		m_SequenceRightTreeTable.setTransferHandler(m_SequenceRightTreeTH);
		((BaseTreeModel)m_DataModel.getSequenceRightTree()).setTreeTable(m_SequenceRightTreeTable);

		
		sequenceSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		sequenceSplit.add(sequenceLeft);
		sequenceSplit.add(sequenceRight);
		m_SequenceSelectedPlanPage.add(sequenceSplit);
		// These seven tabs are the initial layout; resetPlan replaces every tab after the list.
		mainLevel.addTab("List of Treatment Plans", m_PlanList);
		mainLevel.addTab("Step 1. Problem List/Diagnoses", problemListPage);
		mainLevel.addTab("Step 2. Grouping Problems", problemsPage);
		mainLevel.addTab("Step 3. Options/Cost Ranges", optionsPage);
		mainLevel.addTab("Step 4. Alternative Plans", plansPage);
		mainLevel.addTab("Step 5. Detailing Selected Plan", m_DetailSelectedPlanPage);
		mainLevel.addTab("Step 6. Sequence/Schedule", m_SequenceSelectedPlanPage);
		mainLevel.setBackgroundAt(0, LAFConstants.TAB_BLUE);
		mainLevel.setBackgroundAt(1, LAFConstants.TAB_BLUE);
		mainLevel.setBackgroundAt(2, LAFConstants.TAB_BLUE);
		mainLevel.setBackgroundAt(3, LAFConstants.TAB_BLUE);
		mainLevel.setBackgroundAt(4, LAFConstants.TAB_BLUE);
		mainLevel.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent ce) {
		    }
		});
		
		// Each split centers its divider when it is resized.
		problemListSplit.addComponentListener(new ComponentAdapter() {
	          public void componentResized(ComponentEvent evt) {
	            problemListSplit.setDividerLocation(0.5);
	            TreatmentPlanPanel.this.removeComponentListener(this);
	            
	          }
	    });
		problemsSplit.addComponentListener(new ComponentAdapter() {
	          public void componentResized(ComponentEvent evt) {
	            problemsSplit.setDividerLocation(0.5);
	            TreatmentPlanPanel.this.removeComponentListener(this);
	            
	          }
	    });
		optionsSplit.addComponentListener(new ComponentAdapter() {
	          public void componentResized(ComponentEvent evt) {
	            optionsSplit.setDividerLocation(0.5);
	            TreatmentPlanPanel.this.removeComponentListener(this);
	          }
	    });
		plansSplit.addComponentListener(new ComponentAdapter() {
	          public void componentResized(ComponentEvent evt) {
	            plansSplit.setDividerLocation(0.5);
	            TreatmentPlanPanel.this.removeComponentListener(this);
	          }
	    });
		shortPlansSplit.addComponentListener(new ComponentAdapter() {
	          public void componentResized(ComponentEvent evt) {
	            shortPlansSplit.setDividerLocation(0.5);
	            TreatmentPlanPanel.this.removeComponentListener(this);
	          }
	    });
		sequenceSplit.addComponentListener(new ComponentAdapter() {
	          public void componentResized(ComponentEvent evt) {
	            sequenceSplit.setDividerLocation(0.5);
	            TreatmentPlanPanel.this.removeComponentListener(this);
	          }
	    });
		listhelpshower.setParent(m_PlanList);
		m_PlanList.addComponentListener(listhelpshower);
		
		// Treatments open their menu in the low-level plan tab and enable Delete; options, plans
		// and treatments enable the Set actions according to what the node allows. A treatment
		// under an option, an option, or an option helper row makes that option the selected one.
		m_DetailSelectedPlanTree.getSelectionModel().addTreeSelectionListener(
			   new TreeSelectionListener() {
			        public void valueChanged(TreeSelectionEvent e) {
			            TreePath path = m_DetailSelectedPlanTree.getSelectionPath();
			            boolean delena = false;
			            boolean setena = false;
			            if (path!=null && (path.getLastPathComponent() instanceof Treatment)) {
			            	delena = true;
			            	Treatment t = (Treatment)path.getLastPathComponent(); 
							setupDetailing(t, true, false, false); 
			            }
			            if (path!=null && ((path.getLastPathComponent() instanceof Option) || (path.getLastPathComponent() instanceof Plan) || (path.getLastPathComponent() instanceof Treatment))) {
			            	setena = true;
			            	if (path.getLastPathComponent() instanceof Treatment) {
								Treatment t = (Treatment)path.getLastPathComponent(); 
								if (t.m_Parent instanceof Option) {
									m_DataModel.setSelectedOption((Option)t.m_Parent);
								}
			            	}
							
			            }
			            else {
			            	if (path!=null && path.getLastPathComponent() instanceof Node) {
			            		ADentalNote note = ((Node)path.getLastPathComponent()).getNote();
			            		if (note!=null) m_DR.getModel().setSelection(note.getSelection());
			            	}
			            }
			            if (path!=null) {
				            if (path.getLastPathComponent() instanceof Option) {
				            	m_DataModel.setSelectedOption((Option)path.getLastPathComponent());
				            }
				            if (path.getLastPathComponent() instanceof OptionHelper) { 
				            	m_DataModel.setSelectedOption(((OptionHelper)path.getLastPathComponent()).getOption());
				            }
			            }
						m_PlanDel.setEnabled(delena);
						if (!setena) {
							m_PlanSetPrognosis.setEnabled(setena);
							m_PlanSetEstimate.setEnabled(setena);
							m_PlanSetPhase.setEnabled(setena);
						} else if (path.getLastPathComponent() instanceof Node) {
							Node n = (Node)path.getLastPathComponent();
							m_PlanSetPrognosis.setEnabled(n.canSetPrognosis());
							m_PlanSetEstimate.setEnabled(n.canSetCostEstimate());
							m_PlanSetPhase.setEnabled(n.canSetPhase());
						}
						
			        }
			    });
		
		// Only top-level treatments open their menu, in the procedures tab. Unapproved ones
		// require permission 1 or 171, and approved ones enable Mark As Completed. Phase heading
		// rows, which are Strings, enable Approve Phase.
		m_SelectedPlanTree.getSelectionModel().addTreeSelectionListener(
			   new TreeSelectionListener() {
			        public void valueChanged(TreeSelectionEvent e) {
			            TreePath path = m_SelectedPlanTree.getSelectionPath();
			            if (path!=null && (path.getLastPathComponent() instanceof Treatment)) {
			            	Treatment t = (Treatment)path.getLastPathComponent(); 
			            	if (t.m_TParent!=null) {
			            		System.out.println("TreatmentPlanPanel:m_SelectedPlanTree selection listener:child treatment");
			            		return;
			            	}
			            	if (!t.m_Approved) {
			            		if (m_DR.getCUser().hasPermission(1) || m_DR.getCUser().hasPermission(171)) {
			            			System.out.println("TreatmentPlanPanel:m_SelectedPlanTree:non approved treatment with permission");
			            		} else {
			            			return; // dont show unapproved treatments if user does not have the correct rights
			            		}
			            	}
							setupDetailing(t, false, false, false);
			            	if (t.m_Approved) m_PlanSetCompletion.setEnabled(true);
			            } else  {
			            	if (path!=null && (path.getLastPathComponent() instanceof Node)) {
			            		ADentalNote note = ((Node)path.getLastPathComponent()).getNote();
			            		if (note!=null) m_DR.getModel().setSelection(note.getSelection()); 
			            		}
							m_PlanSetCompletion.setEnabled(false);
			            	if (path!=null && (path.getLastPathComponent() instanceof String)) {
			            		m_ApprovePhase.setEnabled(true);
			            	}
			            	else m_ApprovePhase.setEnabled(false);
				        }
					}
				});
		
		// Selecting a treatment opens its menu in the scheduling tab and enables Delete;
		// scheduling to a visit also requires a visit selected on the right.
		m_SequenceLeftTree.getSelectionModel().addTreeSelectionListener(
		   new TreeSelectionListener() {
		        public void valueChanged(TreeSelectionEvent e) {
		            TreePath path = m_SequenceLeftTree.getSelectionPath();
		            TreePath path2 = m_SequenceRightTree.getSelectionPath();
		            boolean scheddel = false;
		            if (path!=null && (path.getLastPathComponent() instanceof Treatment)) {
		            	Treatment t = (Treatment)path.getLastPathComponent(); 
						setupDetailing(t, true, false, true); 
		            	scheddel = true;
		            }
		            m_ScheduledTreatmentDel.setEnabled(scheddel);
		            if (path!=null && (path.getLastPathComponent() instanceof Treatment) && path2!=null && (path2.getLastPathComponent() instanceof Visit)) {
		            	m_TreatmentToVisit.setEnabled(true);
		            } else {
		            	m_TreatmentToVisit.setEnabled(false);
		            }
		            
		        }
			});
		
		// Delete is enabled for visits and treatments on the right, and Set Visit Date only for
		// visits.
		m_SequenceRightTree.getSelectionModel().addTreeSelectionListener(
				   new TreeSelectionListener() {
				        public void valueChanged(TreeSelectionEvent e) {
				            TreePath path = m_SequenceLeftTree.getSelectionPath();
				            TreePath path2 = m_SequenceRightTree.getSelectionPath();
				            if (path!=null && (path.getLastPathComponent() instanceof Treatment) && path2!=null && (path2.getLastPathComponent() instanceof Visit)) {
				            	m_TreatmentToVisit.setEnabled(true);
				            } else {
				            	m_TreatmentToVisit.setEnabled(false);
				            }
				            if (path2!=null) {
					            if (path2.getLastPathComponent() instanceof Visit || path2.getLastPathComponent() instanceof Treatment) {
					            	m_SequenceDel.setEnabled(true);
					            } else {
					            	m_SequenceDel.setEnabled(false);
					            }
					            if (path2.getLastPathComponent() instanceof Visit) {
					            	m_VisitSetDate.setEnabled(true);
					            } else {
					            	m_VisitSetDate.setEnabled(false);
					            }
				            }
				        }
					});
		
		
		
		
		// Renderer indentation is the sum of both child indents of the source tree's UI, twice the
		// collapsed icon width, and 15 pixels.
		BasicTreeUI basicTreeUI = (BasicTreeUI) m_SourceTree.getUI();
		int childident = basicTreeUI.getRightChildIndent() + basicTreeUI.getLeftChildIndent() + 
				(basicTreeUI.getCollapsedIcon().getIconWidth()*2)+15;
		// Problem list renderer: discipline headings show their item count, bridged findings are
		// indented, consult and note texts are appended, and findings already in the problem list
		// get the selected-problem icon.
		m_PListTree.setCellRenderer(new MultiLineCellRenderer(problemListLeft.getScrollPane(),childident) {
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				if (value instanceof String) {
					String v = (String)value;
					
					// Headings are keys of the model's discipline map; one item reads "(1 item)",
					// any other count "(n items)".
					int c = m_DataModel.m_PListDisciplines.get(v).size();
					value = v+" ("+c+(c==1?" item)":" items)");
				}
				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if (value instanceof Node && leaf && (c instanceof JLabel)) {
					JLabel l = (JLabel)c;
					Node n = (Node)value;
					if (n instanceof NonProblem) {
						NonProblem np = (NonProblem)n;
						if (np.m_BridgeInt>0) {
							// The spacing is inserted after the first 15 characters of the label,
							// three entities per bridge level, so a level of 2 inserts six.
							String t = l.getText().substring(0, 15);
							for (int ii=0; ii<np.m_BridgeInt*3; ii++) t+="&nbsp ";
							t+=l.getText().substring(15);
							l.setText(t);
							
						}
					}
					if (n.getConsultText()!=null && n.getConsultText().trim().length()>0) {
						l.setText(l.getText()+" <b>"+m_ConsultText+n.getConsultText()+"</b>");
					}
					if (n.getNoteText()!=null && n.getNoteText().trim().length()>0) {
						l.setText(l.getText()+" <b>"+m_NoteText+n.getNoteText()+"</b>");
					}
					for (Problem p : m_DataModel.m_Problems) {
						if (p.m_OldId==n.getID()) {
							l.setIcon(ResDR.loadIcon("i_plan_selected_problem.png"));
							break;
						}
					}
				} 
				return c;
			}
		});
		// Shared by the three source trees: category headings show their item counts, with the
		// problem heading in bold; consult and note texts are appended; and on the grouping step,
		// ungrouped entries are highlighted after the non-grouped warning.
		MultiLineCellRenderer cellr = new MultiLineCellRenderer(problemsLeft.getScrollPane(),childident) {
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				
				if (value instanceof String) {
					
					String[] c = TreatmentPlanDataModel.getCategories();
					String parent = (String)value;
					String s = null;
					boolean known = false;
					// Categories are compared by reference, so only the String objects returned by
					// getCategories match, and the counts follow the order of that array.
					if (parent==c[2]) {
						s = "<html><b>"+(String)value+"</b>";
						known = true;
					} else {
						s = (String)value;
					}
					int i = 0;
					if (parent==c[0]) {
						i = m_DataModel.m_MedicalAlerts.size();
						known = true;
					}
					if (parent==c[1]) {
						i = m_DataModel.m_ChiefConcerns.size();
						known = true;
					}
					if (parent==c[2]) {
						i = m_DataModel.m_Problems.size();
						known = true;
					}
					if (parent==c[3]) {
						i = m_DataModel.m_Consultations.size();
						known = true;
					}
					if (parent==c[4]) {
						i = m_DataModel.m_Diagnoses.size();
						known = true;
					}
					if (parent==c[5]) {
						i = m_DataModel.m_Prognoses.size();
						known = true;
					}
					if (parent==c[6]) {
						i = m_DataModel.m_Etiologies.size();
						known = true;
					}
					if (parent==c[7]) {
						i = m_DataModel.m_TreatedProblems.size();
						known = true;
					}
					if (known) {
						s +="(";
						s += (i==1?"1 item)":(i+" items)"));
						value = s;
					}
				}
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node)value;
					if (n.getConsultText()!=null && n.getConsultText().trim().length()>0) {
						nt+=" <b>"+m_ConsultText+n.getConsultText()+"</b>";
					}
					if (n.getNoteText()!=null && n.getNoteText().trim().length()>0) {
						nt+=" <b>"+m_NoteText+n.getNoteText()+"</b>";
					}
					
						
					if ((tree.equals(m_SourceTree)) &&
							(value instanceof Problem || value instanceof ChiefConcern ||
							value instanceof Consultation || 
						    value instanceof Diagnosis || value instanceof Prognosis || 
						    value instanceof Etiology	
							)) {
						boolean grouped = false;
						for (Group g : m_DataModel.m_Groups) {
							for (Node gn : g.m_Problems) {
								if (gn.getNote().equals(n.getNote())) {
									grouped = true;
									break;
								}
							}
							if (grouped) break;
						}
						if (!grouped && m_NonGroupedCanceled) {
							String y = sel?"<font bgcolor=\"#e1e773\">":"<font bgcolor=\"yellow\">";
							String o = n.toString();
							// The label's first six characters are kept as the html prefix, and
							// the rest is wrapped in a background font.
							value = o.substring(0,6)+(y+o.substring(6,o.length())+"</font>")+nt;
						}
					} 
				}
				value = value.toString()+nt;
				return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			}
		};
		m_SourceTree.setCellRenderer(cellr);
		m_ShortSourceTree.setCellRenderer(cellr);
		m_PSourceTree.setCellRenderer(cellr);
		// Groups show their name, bold when selected, followed by their problem count.
		m_GroupingTree.setCellRenderer(new MultiLineCellRenderer(problemsRight.getScrollPane(),childident) {
			
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node)value;
					if (n.getConsultText()!=null && n.getConsultText().trim().length()>0) {
						nt+=" <b>"+m_ConsultText+n.getConsultText()+"</b>";
					}
					if (n.getNoteText()!=null && n.getNoteText().trim().length()>0) {
						nt+=" <b>"+m_NoteText+n.getNoteText()+"</b>";
					}
				}
				if (value instanceof Group) {
					Group group = (Group)value;
					String d = null;
					value = printGroup(group)+"("+group.getProblemCount()+" items)";
				}
				value = value.toString()+nt;
				return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			}
		});
		
		// Groups show their name and option count; the renderer returns itself.
		m_GroupsTree.setCellRenderer(new MultiLineCellRenderer(optionsLeft.getScrollPane(),childident) {
			
			public Dimension getPreferredSize() {
				return super.getPreferredSize();
			}
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node)value;
					if (n.getConsultText()!=null && n.getConsultText().trim().length()>0) {
						nt+=" <b>"+m_ConsultText+n.getConsultText()+"</b>";
					}
					if (n.getNoteText()!=null && n.getNoteText().trim().length()>0) {
						nt+=" <b>"+m_NoteText+n.getNoteText()+"</b>";
					}
				}
				if (value instanceof Group) {
					Group group = (Group)value;
					String d = null;
					value = printGroup(group)+"("+group.getOptionCount()+" options)";
				}
				value = value.toString()+nt;
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return this;
			}
		});
		// Option dividers get a top rule with spacing above and no icon; options and treatments
		// use printOption and printTreatment.
		m_OptionsTree.setCellRenderer(new MultiLineCellRenderer(optionsRight.getScrollPane(),childident) {
			
			public Dimension getPreferredSize() {
				return super.getPreferredSize();
			}
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				if (value instanceof OptionDivider) {
					value = value.toString();
					Component cc = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
					if (cc instanceof JLabel) {
						JLabel c = (JLabel)cc;
						Border outer = BorderFactory.createEmptyBorder(10, 0, 0,0);
						Border inner = BorderFactory.createMatteBorder( 1, 0, 0, 0, Color.DARK_GRAY);
						 
						
						c.setBorder(BorderFactory.createCompoundBorder(outer, inner));
						c.setOpaque(false);
						c.setIcon(null);
						return c;
					}
				} 
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node)value;
					if (n.getConsultText()!=null && n.getConsultText().trim().length()>0) {
						nt+=" <b>"+m_ConsultText+n.getConsultText()+"</b>";
					}
					if (n.getNoteText()!=null && n.getNoteText().trim().length()>0) {
						nt+=" <b>"+m_NoteText+n.getNoteText()+"</b>";
					}
				}
				boolean wasoption = false;
				if (value instanceof Group) {
					Group group = (Group)value;
					String d = null;
					value = group.toString()+"("+group.getOptionCount()+" options)";
				}
				if (value instanceof Option) { 
					wasoption = true;
					value = printOption((Option)value);
				}
				if (value instanceof Treatment) {
					 value = printTreatment((Treatment)value);
				}
				value = value.toString()+nt;
				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if (c instanceof JLabel) {
					((JLabel)c).setBorder(null);
					((JLabel)c).setOpaque(false);
				}
				return c;
			}
		});
		// Plans show their option count, and options and treatments their printed forms.
		m_OptionalizingTree.setCellRenderer(new MultiLineCellRenderer(plansLeft.getScrollPane(),childident) {
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node)value;
					if (n.getConsultText()!=null && n.getConsultText().trim().length()>0) {
						nt+=" <b>"+m_ConsultText+n.getConsultText()+"</b>";
					}
					if (n.getNoteText()!=null && n.getNoteText().trim().length()>0) {
						nt+=" <b>"+m_NoteText+n.getNoteText()+"</b>";
					}
				}
				if (value instanceof Plan) {
					Plan plan = (Plan)value;
					String d = null;
					value = plan.toString()+"("+plan.getOptionCount()+")";
				}
				if (value instanceof Option) { 
					value = printOption((Option)value);
				}
				if (value instanceof Treatment) { 
					
					value = printTreatment((Treatment)value);
				}
				value = value.toString()+nt;
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return this;
			}
		});
		// The planning and plan trees share one renderer class, each sized by its own scroll pane.
		m_ShortPlanningTree.setCellRenderer(new PlanTreeCellRenderer(shortPlansRight.getScrollPane(), childident));
		m_LongPlanningTree.setCellRenderer(new PlanTreeCellRenderer(plansRight.getScrollPane(), childident));
		m_SelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(selectedPlan.getScrollPane(), childident));
		m_DetailSelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(currentPlan.getScrollPane(), childident));
		// Selected visits are shown in bold.
		m_SequenceRightTree.setCellRenderer(new MultiLineCellRenderer(plansLeft.getScrollPane(),childident) {
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node)value;
					if (n.getConsultText()!=null && n.getConsultText().trim().length()>0) {
						nt+=" <b>"+m_ConsultText+n.getConsultText()+"</b>";
					}
					if (n.getNoteText()!=null && n.getNoteText().trim().length()>0) {
						nt+=" <b>"+m_NoteText+n.getNoteText()+"</b>";
					}
				}
				if (value instanceof Visit) {
					if (sel) value = "<html><b>"+value.toString()+"</b>";
					else value = value.toString();
				}
				if (value instanceof Treatment) { 
					value = printTreatment((Treatment)value);
				}
				value = value.toString()+nt;
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return this;
			}
		});
		m_SequenceLeftTree.setCellRenderer(new MultiLineCellRenderer(plansLeft.getScrollPane(),childident) {
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				
				String nt = "";
				if (value instanceof Node) {
					Node n = (Node)value;
					if (n.getConsultText()!=null && n.getConsultText().trim().length()>0) {
						nt+=" <b>"+m_ConsultText+n.getConsultText()+"</b>";
					}
					if (n.getNoteText()!=null && n.getNoteText().trim().length()>0) {
						nt+=" <b>"+m_NoteText+n.getNoteText()+"</b>";
					}
				}
				if (value instanceof Treatment) { 
					value = printTreatment((Treatment)value);
				}
				value = value.toString()+nt;
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return this;
			}
		});
		
		expandAll();
		
	}



    /**
     * A new table and model are made on every call, so the icons, marked rows and selection
     * listener follow the current list; the scroll pane shows the new table.
     */
    private void createPlanListTable() {
        m_PlanListTable = new JTable(new PlanTableModel()) {

            @Override
            public String getToolTipText(MouseEvent me) {
                int row = rowAtPoint(me.getPoint());
                if (row >= 0) {
                    return ((PlanTableModel) getModel()).getToolTipText(row);
                }
                return null;
            }
        };
        ToolTipManager.sharedInstance().registerComponent(m_PlanListTable);
        // install data tips manager
        DataTipManager.get().register(m_PlanListTable);
        m_PlanListTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_PlanListTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent lse) {
                int row = m_PlanListTable.getSelectedRow();
                boolean aenable = false, enable = false;
                if (row >= 0) {
                    PlanTableModel model = (PlanTableModel) m_PlanListTable.getModel();
                    Icon ico = model.getIcon(row);
                    // Approve is enabled for marked current-plan rows, approved or not; Delete and
                    // Rename only for rows that are not approved.
                    if (ico == CaseHistoryPanel.m_CollapsedReqApprIcon || ico == CaseHistoryPanel.m_ExpandedReqApprIcon || ico == CaseHistoryPanel.m_CollapsedApprovedIcon || ico == CaseHistoryPanel.m_ExpandedApprovedIcon) {
                        aenable = true;
                    }
                    if (ico != CaseHistoryPanel.m_EmptyIcon && ico != CaseHistoryPanel.m_CollapsedApprovedIcon && ico != CaseHistoryPanel.m_ExpandedApprovedIcon) {
                        enable = true;
                    }
                }
                m_PlanListApprovePlan.setEnabled(aenable);
                m_PlanListDeletePlan.setEnabled(enable);
                m_PlanListRenamePlan.setEnabled(enable);
            }
        });
        m_PlanListScrollPane.setViewportView(m_PlanListTable);
    }

    /**
     * Builds "<html>" plus the option name, bold when selected, followed by the top-level
     * treatments in parentheses, e.g. "<html>Option A(Crown, Filling)".
     */
    private String printOption(Option option) {
        String d = null;
        for (int i = 0; i < option.getHighTreatmentCount(); i++) {
            d = (d != null ? (d + ", ") : "") + option.getHighTreatment(i).toString(false);
        }
        String bolded = "";
        String unbolded = "";
        if (option.equals(m_DataModel.getSelectedOption())) {
            bolded = "<b>";
            unbolded = "</b>";
        }
        String value = "<html>" + bolded
                + option.getName() + unbolded + (d != null ? ("(" + d + ")") : "");
        return value;
    }

    /**
     * The selected group's name is shown in bold.
     */
    private String printGroup(Group group) {
        String bolded = "";
        String unbolded = "";
        if (group.equals(m_DataModel.getSelectedGroup())) {
            bolded = "<b>";
            unbolded = "</b>";
        }
        String value = "<html>" + bolded
                + group.getName() + unbolded;
        return value;
    }

    private String printOptionGroup(Option option) {
        return option.getGroup().toString() + "/" + option.toString();
    }

    /**
     * Returns the label of a treatment and also stores it in m_PrettyPrint for the tooltips;
     * approved treatments get a green check mark.
     */
    protected static String printTreatment(Treatment t) {
        String value = "<html>";
        if (t.m_Approved) {
            value += "<font color=green>\u2714 </font>";
        }
        // get Treatment original string
        String ts = t.toString();
        // strip the html tag if it exists from the source string, add it back later
        if (ts.startsWith("<html>")) {
            ts = ts.substring(6, ts.length());
        }
            t.m_PrettyPrint = ts;
        // if there is anything to plug in, plug it in
        if (t.m_InputStringValue != null || t.m_InputDoubleValue > 0 || t.m_MaterialID > 0 || !t.getSelection().isEmpty()) {
            // When the treatment has inputs or a selection, its original name is filled in: [t]
            // with the free text, then [n] with the number, then [a] with the material, and a name
            // containing [r] is replaced by the selection text. Without an original name, the
            // selection text is put in front of the label.
            if (t.m_OrigName != null) {
                String on = new String(t.m_OrigName);
                // plug in [t] first that may itself contain either material or numeric chars
                if (on.indexOf("[t]") >= 0) {
                    on = ADentalNote.plugInInputText(on, t.m_InputStringValue);
                }
                // plug in numeric when [n]
                if (on.indexOf("[n]") >= 0) {
                    on = ADentalNote.plugInNumericValue(on, t.m_InputType, t.m_InputDoubleValue);
                }
                // plug in material when [a]
                if (on.indexOf("[a]") >= 0) {
                    on = ADentalNote.plugInMaterialName(on, t.m_MaterialID);
                }
                // override altogether when [r]
                if (on.indexOf("[r]") >= 0) {
                    t.m_PrettyPrint = StrTools.stripTags(ADentalNote.plugin(on, "[r]", t.getSelection().asString()));
                } else {
                    t.m_PrettyPrint = StrTools.stripTags(on);
                }
            } else {
                // no orig name but still something to pitch in
                t.m_PrettyPrint = t.getSelection().asString() + " " + ts;
            }
        }
        value += t.m_PrettyPrint;
        return value;
    }

    /**
     * A plan followed by its option count in parentheses.
     */
    private String printPlan(Plan plan) {
        return plan.toString() + "(" + plan.getOptionCount() + ")";
    }

    /**
     * Replaces the model with a fresh one of the given layout and type, re-points every tree and
     * table at it, rebuilds the step tabs and, when asked, replays notes and alerts into it.
     */
    private void resetPlan(boolean replaynotes, boolean shortplan, int planType) {
        try {
            // If the constructor fails, the previous model stays in use.
            m_DataModel = new TreatmentPlanDataModel(m_Panel, shortplan, planType);
        } catch (Exception e) {
            System.out.println("TreatmentPlan:" + e);
        }
        m_NonGroupedCanceled = false;
        // set as default
        m_ShowByDisciplineCheckBox.setSelected(true);
        // Discipline grouping is the default for each new model.
        m_DataModel.setShowByDiscipline(true);
        m_GroupNameSeed = 0;
        m_PListTree.setModel(m_DataModel.getPListView());
        m_PSourceTree.setModel(m_DataModel.getProblemsView());
        m_ShortSourceTree.setModel(m_DataModel.getProblemsView());
        m_SourceTree.setModel(m_DataModel.getProblemsView());
        m_GroupingTree.setModel(m_DataModel.getGroupingView());
        m_GroupsTree.setModel(m_DataModel.getGroupsView());
        m_OptionalizingTree.setModel(m_DataModel.getOptionalizingView());
        m_OptionsTree.setModel(m_DataModel.getOptionsTree());
        m_ShortPlanningTree.setModel(m_DataModel.getPlanningTree());
        m_LongPlanningTree.setModel(m_DataModel.getPlanningTree());
        m_SelectedPlanTree.setModel(m_DataModel.getSelectedPlanTree());
        m_DetailSelectedPlanTree.setModel(m_DataModel.getDetailSelectedPlanTree());
        m_SequenceLeftTree.setModel(m_DataModel.getSequenceLeftTree());
        m_SequenceRightTree.setModel(m_DataModel.getSequenceRightTree());
        // bind the tree models to their tree tables
        if (shortplan) {
            m_PlanningTree = m_ShortPlanningTree;
            ((BaseTreeModel) m_DataModel.getPlanningTree()).setTreeTable(m_ShortPlanningTreeTable);
        } else {
            m_PlanningTree = m_LongPlanningTree;
            ((BaseTreeModel) m_DataModel.getPlanningTree()).setTreeTable(m_PlanningTreeTable);
        }
        ((BaseTreeModel) m_DataModel.getOptionsTree()).setTreeTable(m_OptionsTreeTable);
        ((BaseTreeModel) m_DataModel.getOptionalizingView()).setTreeTable(m_OptionalizingTreeTable);
        ((BaseTreeModel) m_DataModel.getSelectedPlanTree()).setTreeTable(m_SelectedPlanTreeTable);
        ((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree()).setTreeTable(m_DetailSelectedPlanTreeTable);
        ((BaseTreeModel) m_DataModel.getSequenceLeftTree()).setTreeTable(m_SequenceLeftTreeTable);
        ((BaseTreeModel) m_DataModel.getSequenceRightTree()).setTreeTable(m_SequenceRightTreeTable);
        // special phase names for these treetables for ortho plans
        boolean ortho = (planType == 2);
        // Ortho plans, type 2, use their own phase names in the plan tables.
        m_ShortPlanningTree.m_TreeTable.setPhaseNames(ortho);
        m_LongPlanningTree.m_TreeTable.setPhaseNames(ortho);
        m_SelectedPlanTree.m_TreeTable.setPhaseNames(ortho);
        m_DetailSelectedPlanTree.m_TreeTable.setPhaseNames(ortho);
        m_SequenceRightTree.m_TreeTable.setPhaseNames(ortho);
        m_SequenceLeftTree.m_TreeTable.setPhaseNames(ortho);
        m_Date = RxTimeTools.getDateInt();
        m_Time = RxTimeTools.getTimeInt();
        // The steps are rebuilt later by the replay or by createPlanSteps.
        m_PlanSteps = new LinkedList<PlanStepUnit>();
        // step panes
        int cc = mainLevel.getTabCount();
        // Removes tabs from the end down to index 1, keeping the plan list; with seven tabs,
        // indices 6 to 1 are removed.
        do {
            mainLevel.removeTabAt(--cc);
        } while (cc > 1);
        mainLevel.addTab("Step 1. Problem List/Diagnoses", problemListPage);
        if (shortplan) {
            // The alternative-plans split moves to the page of the active layout, since a
            // component has only one parent; failures when it is already in place are ignored.
            try {
                plansPage.remove(plansSplit);
                shortPlansPage.add(shortPlansSplit);
            } catch (Exception e) {
            }
            // Endo plans title their second step as treatment options.
            if (planType == 4) {
                mainLevel.addTab("Step 2. Treatment Options", shortPlansPage);
            } else {
                mainLevel.addTab("Step 2. Alternative Plans", shortPlansPage);
            }
            mainLevel.addTab("Step 3. Sequence/Schedule", m_SequenceSelectedPlanPage);
        } else {
            try {
                shortPlansPage.remove(shortPlansSplit);
                plansPage.add(plansSplit);
            } catch (Exception e) {
            }
            mainLevel.addTab("Step 2. Grouping Problems", problemsPage);
            mainLevel.addTab("Step 3. Options/Cost Ranges", optionsPage);
            mainLevel.addTab("Step 4. Alternative Plans", plansPage);
            mainLevel.addTab("Step 5. Detailing Selected Plan", m_DetailSelectedPlanPage);
            mainLevel.addTab("Step 6. Sequence/Schedule", m_SequenceSelectedPlanPage);
        }
        // The notes manager and the medical history manager replay to the panel, their listener,
        // after the new model is in place.
        if (replaynotes) {
            m_DR.getDentalNotesMgr().replayNotes(m_Panel);
            // replay medical history effects too
            m_DR.getMedicalHistoryMgr().replayAlerts(m_Panel);
        }
        // Types 0 to 4 set the box; type 5 has no case, so the box keeps its current index.
        switch (planType) {
            case 0:
            case 1:
                m_CurrentPlanTypeComboBox.setSelectedIndex(0);
                break;
            case 2:
                m_CurrentPlanTypeComboBox.setSelectedIndex(1);
                break;
            case 3:
                m_CurrentPlanTypeComboBox.setSelectedIndex(2);
                break;
            case 4:
                m_CurrentPlanTypeComboBox.setSelectedIndex(3);
                break;
        }
    }

    public JPanel getSelectedPlanPanel() {
        return m_SelectedPlanPage;
    }

    protected void setAsProblem(NonProblem n) {
        setAsProblem(n, n.getOldClass());
    }

    protected void setAsProblem(TreatedProblem n) {
        setAsProblem(n, n.getOldClass());
    }

    /**
     * Rebuilds the node as its original kind, copies the note and consult texts, and adds it to
     * the model; problems also get the non-problem path in front and keep the source id as
     * m_OldId. The source node is then removed, and the three source trees are expanded to the new
     * node.
     */
    protected void setAsProblem(Node n, Class c) {
        Object o = null;
        if (c.equals(sytavio.txplan.datamodel.Problem.class)) {
            String t = n.getName();
            if (n instanceof NonProblem) {
                NonProblem np = (NonProblem) n;
                if (np.m_NGFPath != null) {
                    t = np.m_NGFPath + " " + t;
                }
            }
            o = new sytavio.txplan.datamodel.Problem(n.getNote(), t);
            ((Node) o).setNoteText(n.getNoteText());
            ((Node) o).setConsultText(n.getConsultText());
            // save old dbms ID
            ((Problem) o).m_OldId = n.getID();
            m_DataModel.addProblem((Problem) o);
        }
        if (c.equals(sytavio.txplan.datamodel.Diagnosis.class)) {
            o = new Diagnosis(n.getNote(), n.getName());
            ((Node) o).setNoteText(n.getNoteText());
            ((Node) o).setConsultText(n.getConsultText());
            m_DataModel.addDiagnosis((Diagnosis) o);
        }
        if (c.equals(sytavio.txplan.datamodel.Prognosis.class)) {
            o = new Prognosis(n.getNote(), n.getName());
            ((Node) o).setNoteText(n.getNoteText());
            ((Node) o).setConsultText(n.getConsultText());
            m_DataModel.addPrognosis((Prognosis) o);
        }
        if (c.equals(sytavio.txplan.datamodel.Etiology.class)) {
            o = new Etiology(n.getNote(), n.getName());
            ((Node) o).setNoteText(n.getNoteText());
            ((Node) o).setConsultText(n.getConsultText());
            m_DataModel.addEtiology((Etiology) o);
        }
        if (c.equals(sytavio.txplan.datamodel.ChiefConcern.class)) {
            o = new ChiefConcern(n.getNote(), n.getName());
            ((Node) o).setNoteText(n.getNoteText());
            ((Node) o).setConsultText(n.getConsultText());
            m_DataModel.addChiefConcern((ChiefConcern) o);
        }
        if (c.equals(sytavio.txplan.datamodel.MedicalAlert.class)) {
            o = new MedicalAlert(n.getNote(), n.getName());
            ((Node) o).setNoteText(n.getNoteText());
            ((Node) o).setConsultText(n.getConsultText());
            m_DataModel.addAlert((MedicalAlert) o);
        }
        if (c.equals(sytavio.txplan.datamodel.Consultation.class)) {
            o = new Consultation(n.getNote(), n.getName());
            ((Node) o).setNoteText(n.getNoteText());
            ((Node) o).setConsultText(n.getConsultText());
            m_DataModel.addConsultation((Consultation) o);
        }
        // remove from non problems
        m_DataModel.removeProblem(n);
        // expand the source tree to show check
        if (o != null) {
            BaseTreeModel m = (BaseTreeModel) m_SourceTree.getModel();
            javax.swing.tree.TreePath tp = new javax.swing.tree.TreePath(m.getPathTo(o));
            m_SourceTree.expandPath(tp);
            m = (BaseTreeModel) m_PSourceTree.getModel();
            tp = new javax.swing.tree.TreePath(m.getPathTo(o));
            m_PSourceTree.expandPath(tp);
            m = (BaseTreeModel) m_ShortSourceTree.getModel();
            tp = new javax.swing.tree.TreePath(m.getPathTo(o));
            m_ShortSourceTree.expandPath(tp);
        }
        m_PListTree.repaint();
    }

    /**
     * Only leaf nodes move back to the findings; they keep their class so they can return as the
     * same kind.
     */
    protected void setAsNonProblem(Node n) {
        if (n.isLeaf()) {
            NonProblem p = new NonProblem(n.getNote(), n.getName(), n.getClass());
            p.setNoteText(n.getNoteText());
            p.setConsultText(n.getConsultText());
            m_DataModel.addNonProblem(p);
            // remove from problems
            m_DataModel.removeProblem(n);
        }
    }

    /**
     * The node's parent link is cleared before removal, and the treated problem is made visible in
     * the source tree.
     */
    protected void setAsTreatedProblem(Node n) {
        if (n.isLeaf()) {
            TreatedProblem p = new TreatedProblem(n.getNote(), n.getName(), n.getClass());
            p.setNoteText(n.getNoteText());
            p.setConsultText(n.getConsultText());
            m_DataModel.addTreatedProblem(p);
            // remove from problems
            n.m_Parent = null;
            m_DataModel.removeProblem(n);
            // make visible
            BaseTreeModel m = (BaseTreeModel) m_SourceTree.getModel();
            javax.swing.tree.TreePath tp = new javax.swing.tree.TreePath(m.getPathTo(p));
            m_SourceTree.expandPath(tp);
        }
    }


    
    
    
    


    
    /**
     * Walks the model into steps in the order replayPlan needs: problems; groups with their
     * problems, options and treatments; plans with their options; the current plan's treatments
     * and visits; then notes and inputs. Set values follow the node they belong to. Returns the
     * current plan's name, or null.
     */
    private String createPlanSteps()
    {
      String planname = null;
      m_PlanSteps = new LinkedList<PlanStepUnit>();
      PlanStepUnit psu = null;
      Iterator problemIter = m_DataModel.m_Problems.iterator();
      while (problemIter.hasNext())
      {
        Problem n = (Problem)problemIter.next();
        psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.SET_AS_PROBLEM;
        psu.m_NoteId   = n.getNote().getNoteID();
        // The stored node id is the problem's old id, the finding id that SET_AS_PROBLEM looks up.
        if (n instanceof Problem)
          psu.m_NodeId = n.m_OldId;
        else
          psu.m_NodeId = n.getID();
        m_PlanSteps.add(psu);
      }
      // save groups
      for (Group g:m_DataModel.m_Groups)
      {
        psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_NEW_GROUP;
        psu.m_Name   = g.getName();
        psu.m_NodeId = g.getID();
        m_PlanSteps.add(psu);
        for (Node n:g.m_Problems)
        {
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_PROBLEM_TO_GROUP;
          psu.m_GroupId  = g.getID();
          psu.m_NoteId   = n.getNote().getNoteID();
          m_PlanSteps.add(psu);
        }
        for (Option o:g.m_Options)
        {
          // save options
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_NEW_OPTION;
          psu.m_GroupId  = g.getID();
          psu.m_NodeId   = o.getID();
          psu.m_Name     = o.getName();
          m_PlanSteps.add(psu);
          // Prices, prognoses, phases and completion of each option follow its ADD_NEW_OPTION
          // step, so the option exists when they are replayed.
          addSets(o);
          for (Treatment t:o.m_Treatments)
          {
            psu = new PlanStepUnit();
            psu.m_StepType = PlanStepType.ADD_TREATMENT_TO_OPTION;
            psu.m_NodeId   = t.getID();
            psu.m_OptionId = o.getID();
            psu.m_MenuId   = t.getMenuID();
            psu.m_FatherId = t.getFatherID();
            psu.m_Selection = t.getSelection();
            // The parent's id is stored so replay can relink; 0 marks a top-level treatment.
            psu.m_TFatherId = 
              t.m_TParent!=null ? t.m_TParent.getID() : 0;
            psu.m_CreatedBy = t.m_CreatedBy;
            psu.m_CreatedDate = t.m_CreatedDate;
            psu.m_CreatedTime = t.m_CreatedTime;
            m_PlanSteps.add(psu);
            addSets(t);
          }
        }
      }
      
      // then save plans
      for (Plan p:m_DataModel.m_Plans)
      {
        // save plan name here
        psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_NEW_PLAN;
        psu.m_Name     = p.getName();
        psu.m_NodeId   = p.getID();
        m_PlanSteps.add(psu);
        
        addSets(p);

        // save plan options
        for (Option o:p.m_Options)
        {
          // save options
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_OPTION_TO_PLAN;
          psu.m_PlanId   = p.getID();
          psu.m_NodeId   = o.getID();
          psu.m_Name     = o.getName();
          m_PlanSteps.add(psu);
        }
      }
      
      // then save current plan

      if (m_DataModel.getCurrentPlan()!=null)
      {
        // save as current plan
        Plan currentPlan = m_DataModel.getCurrentPlan();
        planname = currentPlan.getName();
        psu = new PlanStepUnit();
        // Written after all plans, so the plan it names already exists during replay.
        psu.m_StepType = PlanStepType.SET_AS_CURRENT;
        psu.m_PlanId   = currentPlan.getID();
        psu.m_Name     = planname;
        m_PlanSteps.add(psu);
        for (Treatment t:currentPlan.m_Treatments)
        {
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_TREATMENT_TO_CURRENT;
          psu.m_NodeId   = t.getID();
          psu.m_OptionId = 0;
          psu.m_MenuId   = t.getMenuID();
          psu.m_FatherId = t.getFatherID();
          psu.m_Selection = t.getSelection();
          psu.m_TFatherId = 
            t.m_TParent!=null ? t.m_TParent.getID() : 0;
          psu.m_CreatedBy = t.m_CreatedBy;
          psu.m_CreatedDate = t.m_CreatedDate;
          psu.m_CreatedTime = t.m_CreatedTime;
          m_PlanSteps.add(psu);
          addSets(t);
        }
        // save visits
        for (Visit v:m_DataModel.m_Visits)
        {
          psu = new PlanStepUnit();
          psu.m_StepType = PlanStepType.ADD_NEW_VISIT;
          psu.m_Name   = v.getName();
          psu.m_NodeId = v.getID();
          m_PlanSteps.add(psu);
          
          addSets(v);

          for (Treatment t:v.getTreatments())
          {
            psu = new PlanStepUnit();
            // The node id is the plan treatment the entry came from, m_OptionId is the visit, and
            // m_GroupId is the entry's own id, as ADD_TREATMENT_TO_VISIT reads them.
            psu.m_StepType = PlanStepType.ADD_TREATMENT_TO_VISIT;
            psu.m_NodeId   = t.m_OldID;
            psu.m_OptionId = v.getID();
            psu.m_GroupId  = t.getID();
            psu.m_TFatherId = 
              t.m_TParent!=null ? t.m_TParent.getID() : 0;
            // A negative old id means the entry has no plan treatment to find, so its selection
            // and old parent are stored for replay to rebuild it.
            if (t.m_OldID < 0)
            {
              if (t.m_OldTParent!=null)
                psu.m_TFatherId = 
                t.m_OldTParent.getID();
              psu.m_Selection = t.getSelection();
            }
            psu.m_MenuId   = t.getMenuID();
            psu.m_FatherId = t.getFatherID();
            psu.m_CreatedBy = t.m_CreatedBy;
            psu.m_CreatedDate = t.m_CreatedDate;
            psu.m_CreatedTime = t.m_CreatedTime;
            m_PlanSteps.add(psu);
          }
        }
          

      }
      
      // then save notes
      for (Group p:m_DataModel.m_Groups)
        addNote(p);
      // Note steps come last so that every node they name has already been created.
      for (Problem p:m_DataModel.m_Problems)
        addNote(p);
      for (MedicalAlert p:m_DataModel.m_MedicalAlerts)
        addNote(p);
      for (Diagnosis p:m_DataModel.m_Diagnoses)
        addNote(p);
      for (Prognosis p:m_DataModel.m_Prognoses)
        addNote(p);
      for (Etiology p:m_DataModel.m_Etiologies)
        addNote(p);
      for (ChiefConcern p:m_DataModel.m_ChiefConcerns)
        addNote(p);
      for (Consultation p:m_DataModel.m_Consultations)
        addNote(p);
      for (NonProblem p:m_DataModel.m_NonProblems)
        addNote(p);
      for (Node p:m_DataModel.m_TreatedProblems)
        addNote(p);
      // notes for Plan:Treatment, Plan:Option
      for (Plan p:m_DataModel.m_Plans)
      {
        addNote(p);
        for (Treatment t:p.m_Treatments)
        {
      		addNote(t);
          addInput(t);
        }
      	for (Option t:p.m_Options)
        {
          addNote(t);
          // The group problems of each option in a plan are written as well, so their notes are
          // kept.
          for (Node n:t.getGroup().m_Problems)
            addNote(n);
          
      		for (Treatment ot:t.m_Treatments)
      			addNote(ot);
        }
      }
      
      for (Plan p:m_DataModel.m_SelectedPlan)
      {
        addNote(p);
        for (Treatment t:p.m_Treatments)
        {
      		addNote(t);
          addInput(t);
        }
      	for (Option t:p.m_Options)
        {
          addNote(t);
        }
      }
      
      // notes for Visit:Treatment
      for (Visit p:m_DataModel.m_Visits)
      {
        addNote(p);
        for (Treatment t:p.m_Treatments)
        {
      		addNote(t);
          addInput(t);
        }
      }
      return planname;
    }

    /**
     * Saves the opened plan as a new version when its steps differ from the baseline. Nothing is
     * saved without an open plan, without a problem or group, for unchanged steps, in view mode,
     * or for an approved plan unless saveApproved is set; approved plans still get their
     * completion changes stored.
     */
    public void savePlan(
      boolean prompt, String name, boolean saveApproved)
    {
      if (m_TheCPlan==null)
        return;
      if (!(m_DataModel.m_Problems.size()>=1
        || m_DataModel.m_Groups.size()>=1))
        return;
      // Title precedence: the plan's own title, then the current plan's name, then "Plan <date>";
      // an explicit name overrides all of them.
      String planname = "Plan "+RxTimeTools.formatDate(m_Date);
      String n2 = createPlanSteps();
      if ((n2!=null) && (m_TheCPlan.m_Plan.getPlanTitle()==null))
        planname = n2;
      if (m_TheCPlan.m_Plan.getPlanTitle()!=null)
        planname = m_TheCPlan.m_Plan.getPlanTitle();

      if ((m_SavedPlanSteps!=null) && !m_SavedPlanSteps.isEmpty())
      {
        // Lists of equal length are compared pair by pair; with three steps each, pairs one and
        // two are compared in the loop and pair three after it. Lists of different length skip the
        // comparison and go on to saving.
        if (m_SavedPlanSteps.size()==m_PlanSteps.size())
        {
          // check each unit
          System.out.println(
"TreatmentPlanPanel:savePlan:Same number of steps:"+
          m_SavedPlanSteps.size()+", checking steps");
          Iterator savedIter   = m_SavedPlanSteps.iterator();
          Iterator currentIter = m_PlanSteps.iterator();
          boolean match = true;
          PlanStepUnit savedStep =
           (PlanStepUnit)savedIter.next();
          PlanStepUnit currentStep =
           (PlanStepUnit)currentIter.next();
          while (savedIter.hasNext() &&
                 currentIter.hasNext())
          {
            if (!savedStep.equals(currentStep))
            {
              match = false;
              break;
            }
            else
            {
              savedStep =
               (PlanStepUnit)savedIter.next();
              currentStep =
               (PlanStepUnit)currentIter.next();
            }
          }
          // the last pair is not compared inside the loop
          if (match && !savedStep.equals(currentStep))
            match = false;
          if (match)
          {
            System.out.println(
"TreatmentPlanPanel:savePlan:No need to save plan:"+
            "steps identical");
            return;
          }
        }
      }

      // For approved plans, the completion state is compared with the stored SET_COMPLETED
      // attributes, read in order: a positive double marks the treatment completed and zero clears
      // it. Treatments completed now but not stored get an attribute with today's date; stored but
      // no longer completed ones get a clearing attribute.
      if (m_TheCPlan.m_Approved)
      {
        // check changes to adding completion status
        if (m_DataModel.getCurrentPlan()!=null)
        {
          // compute list of entries from saved attributes
          // read completed attributes
          LinkedList<Integer> completed = new LinkedList<Integer>();
          for (PlanAttr attr:m_TheCPlan.m_Attrs)
          {
            if (attr.getAttrType()!=DRConstants.ATTR_PLAN_ATTRIB_FIRST+(PlanStepType.SET_COMPLETED)
                    .intValue())
              continue;
            Integer c = new Integer(attr.getIntValue());
            if (attr.getDoubleValue() > 0)
            {
              completed.add(c);
              continue;
            }
            if (completed.contains(c))
              completed.remove(c);
          }
          System.out.println(
"TreatmentPlanPanel:savePlan:previously completed steps:"
  +completed.size());
          // go through all list of treatments in current plan
          // and determine entries for adding and removing
          LinkedList<Integer> needtoclear = new LinkedList<Integer>();
          LinkedList<Integer> needtoadd = new LinkedList<Integer>();
  
          Iterator iter = 
            m_DataModel.getCurrentPlan().m_Treatments.iterator();
          while (iter.hasNext())
          {
            Treatment t = (Treatment)iter.next();
            Integer c = new Integer(t.getID());
            if (completed.contains(c))
            {
              if (!t.m_Completed) // in list --> not marked --> clear
                needtoclear.add(c);
              continue;
            }
            if (t.m_Completed) // not in list --> marked ---> add
              needtoadd.add(c);
          }
  
          // create attrs for clearing and setting datecompleted
          LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
          iter = needtoclear.iterator();
          while (iter.hasNext())
          {
            Integer i = (Integer)iter.next();
            PlanAttr type = new PlanAttr();
            type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
            type.setAttrType(DRConstants.ATTR_PLAN_ATTRIB_FIRST+(PlanStepType.SET_COMPLETED)
                    .intValue());
            type.setIntValue(i.intValue());
            type.setDoubleValue(0d);
            attrs.add(type);
          }
  
          iter = needtoadd.iterator();
          while (iter.hasNext())
          {
            Integer i = (Integer)iter.next();
            PlanAttr type = new PlanAttr();
            type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
            type.setAttrType(DRConstants.ATTR_PLAN_ATTRIB_FIRST+(PlanStepType.SET_COMPLETED)
                    .intValue());
            type.setIntValue(i.intValue());
            type.setDoubleValue(RxTimeTools.getDateInt());
            attrs.add(type);
          }
  
          // insert attrs
          if (!attrs.isEmpty())
          {
            System.out.println(
"TreatmentPlanPanel:savePlan:adding new completion attrs:"+
              attrs.size());
            m_TheCPlan.m_Attrs.addAll(
              m_DR.instertPlanAttrs(attrs));
          }
        }

        // completed handling without saving
        if (!saveApproved)
        {
          // approved plans cannot be edited
          if (prompt)
          {
            JOptionPane.showOptionDialog(
              m_Panel,
              "To edit this plan use the Copy Plan functionality"
              +" in the List of Treatment Plans.",
              "Edits made to an Approved Plan are not Saved",
              0, JOptionPane.WARNING_MESSAGE,
              null,
              new String[]{"Close"},0);
          }
          // mark saved plan steps as current->no subsequent save
          m_SavedPlanSteps = m_PlanSteps;
          System.out.println(
"TreatmentPlanPanel:savePlan:not saving"+
            " approved plan changes");
          return;
        }
      }
      if (m_ViewMode)
      {
        System.out.println("TreatmentPlanPanel:savePlan:"+
                             "in viewing mode");
        return;
      }
      
      // start saving
      m_SavingPlan = true;
      
      // The baseline is taken before the insert.
      m_SavedPlanSteps = m_PlanSteps;
      long t1 = System.currentTimeMillis();

      int ref = m_TheCPlan.m_Plan.getPlanRef();
      System.out.println("TreatmentPlanPanel:savePlan:ref:" +
               ref);
      if (name!=null)
        planname = name;

      // The new row refers to the root: the opened plan's id when it is a root, or else its root's
      // id. Opening root 10 or its version 12 both produce a new version with reference 10.
      TreatmentPlan newPlan =
          m_DR.createTreatmentPlan(planname,
          m_CPatient.getPerson().getPersonID(),
          ref==0 ? m_TheCPlan.m_Plan.getPlanID() :
          ref);
      long t2 = System.currentTimeMillis();
      System.out.println("TreatmentPlanPanel:save"+
        "Plan:time to insert plan:"+(t2-t1)+" ms");
      if (newPlan!=null)
      {
        m_AllPlans.add(newPlan);
        m_UserCPlans.put(newPlan.getPlanID(), newPlan);
        PlanStepUnit u = new PlanStepUnit();
        LinkedList<PlanAttr> attrs =
          u.toAttrs(m_PlanSteps,newPlan);
        TreatmentPlan rootPlan;
        LinkedList<PlanAttr> rootAttrs;
        // The new wrapper keeps the same root plan and root attributes as the old one.
        if (ref==0)
        {
          rootPlan = m_TheCPlan.m_Plan;
          rootAttrs = m_TheCPlan.m_Attrs;
        }
        else
        {
          rootPlan = m_TheCPlan.m_RootPlan;
          rootAttrs = m_TheCPlan.m_RootAttrs;
        }
        
        // create new CPlan to replace old
        CTreatmentPlan newCPlan =
          new CTreatmentPlan(newPlan,attrs,
          rootPlan, rootAttrs);
        // replace old CPlan at old position
        int oldpos = m_CurrentCPlanList.indexOf(
            m_TheCPlan);
        System.out.println("TreatmentPlanPanel"+
          ":savePlan:oldpos:"+oldpos+":size:"+
          m_CurrentCPlanList.size());
        // The new version takes the old one's place, so the plan list keeps its row order.
        if (oldpos>=0)
        {
          m_CurrentCPlanList.remove(m_TheCPlan);
          if (oldpos<=m_CurrentCPlanList.size())
            m_CurrentCPlanList.add(
              oldpos,newCPlan);
          else
            m_CurrentCPlanList.add(newCPlan);
        }
        else
          m_CurrentCPlanList.add(newCPlan);

        // get approvals
        Iterator iter = m_TheCPlan.m_Attrs.iterator();
        // Approval attributes of the old version are copied with attribute id 0, so they are
        // inserted as new rows of the new version.
        while (iter.hasNext())
        {
          PlanAttr attr = (PlanAttr)iter.next();
          if (attr.getAttrType()!=
              DRConstants.ATTR_PLAN_ATTRIB_FIRST+(PlanStepType.ADD_APPROVAL)
              .intValue())
            continue;
          PlanAttr nattr =
            new PlanAttr(attr);
          nattr.setAttrID(0);
          nattr.setPlanID(
            newCPlan.m_Plan.getPlanID());
          attrs.add(nattr);
        }
        
        m_TheCPlan = newCPlan;
        // add plan type
        PlanAttr type = new PlanAttr();
        type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
        type.setAttrType(DRConstants.ATTR_PLAN_ATTRIB_TYPE);
        type.setIntValue(m_DataModel.m_PlanType);
        attrs.add(type);

        m_TheCPlan.m_Attrs =
          m_DR.instertPlanAttrs(attrs);
        
        long t3 = System.currentTimeMillis();
        System.out.println("TreatmentPlanPanel"+
          ":savePlan:time to insert plan attrs:"+
          (t3-t2)+" ms");
      } // plan inserted
      m_SavingPlan = false;
    }

    /**
     * Writes an ADD_NOTE step for a node with non-blank note text; problems use their old id,
     * which is how replay finds them.
     */
    void addNote(Node p)
    {
      if ((p.m_NoteText==null) ||
          (p.m_NoteText.trim().length()==0))
        return;
      PlanStepUnit psu = new PlanStepUnit();
      psu.m_StepType = PlanStepType.ADD_NOTE;
      psu.m_NoteText = p.getNoteText();
      int id = p.getID();
      if (p instanceof Problem)
        id = ((Problem)p).m_OldId;
      psu.m_NodeId   = id;
      m_PlanSteps.add(psu);
    }
    
    /**
     * Writes a free-text step for non-empty text, and an input step when there is a positive
     * numeric value or a material.
     */
    void addInput(Treatment p)
    {
      if ((p.m_InputStringValue!=null) &&
          p.m_InputStringValue.length()>0)
      {
        PlanStepUnit psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_INPUT_FREE_TEXT1;
        psu.m_InputStringValue = p.m_InputStringValue;
        psu.m_NodeId   = p.getID();
        m_PlanSteps.add(psu);
      }
      if ((p.m_InputDoubleValue>0) ||
          (p.m_MaterialID>0))
      {
        PlanStepUnit psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_INPUT_INFO;
        psu.m_InputDoubleValue = p.m_InputDoubleValue;
        psu.m_InputType        = p.m_InputType;
        psu.m_MaterialID       = p.m_MaterialID;
        psu.m_MaterialLot      = p.m_MaterialLot;
        psu.m_NodeId   = p.getID();
        m_PlanSteps.add(psu);
      }
    }
    
    /**
     * Writes an ADD_APPROVAL step for an approved treatment.
     */
    void addApproval(Treatment p)
    {
      if (p.m_Approved)
      {
        PlanStepUnit psu = new PlanStepUnit();
        psu.m_StepType = PlanStepType.ADD_APPROVAL;
        int id = p.getID();
        psu.m_NodeId   = id;
        psu.m_ApprovedBy = p.m_ApprovedBy;
        psu.m_ApprovedDate = p.m_ApprovedDate;
        psu.m_ApprovedTime = p.m_ApprovedTime;
        m_PlanSteps.add(psu);
      }
    }








	



	/**
	 * Writes one step per set value of the node: the price when the trimmed cost is not empty, and
	 * the prognosis, phase, completion date and completed flag when present.
	 */
	void addSets(Node o)
	{
		if(o.getCostEstimate().trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_PRICE;
			psu.m_Price = o.getCostEstimate();
			psu.m_NodeId = o.getID();
			m_PlanSteps.add(psu);
		}
		if(o.m_Prognosis != null && o.m_Prognosis.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_PROGNOSIS;
			psu.m_Prognosis = o.m_Prognosis;
			psu.m_NodeId = o.getID();
			m_PlanSteps.add(psu);
		}
		if(o.m_Phase != null && o.m_Phase.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_PHASE;
			psu.m_Phase = o.m_Phase;
			psu.m_NodeId = o.getID();
			m_PlanSteps.add(psu);
		}
		if(o.m_CompletionS != null && o.m_CompletionS.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_COMPLETION;
			// The completion date is written in the default-locale date format that replay parses.
			if(o.getCompletion() != null) psu.m_Completion = DateFormat.getDateInstance().format(o.getCompletion());
			else psu.m_Completion = "";
			psu.m_NodeId = o.getID();
			m_PlanSteps.add(psu);
		}
		if(o.m_Completed)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_COMPLETED;
			psu.m_Completed = 1;
			psu.m_NodeId = o.getID();
			m_PlanSteps.add(psu);
		}
	}

	/**
	 * The menu view opened last by setupDetailing; it is closed before another one opens and after
	 * deletions of options or top-level treatments.
	 */
	ProgressMenuView previous = null;

	/**
	 * Selecting the same option again does nothing; otherwise node-changed events for the old and
	 * the new option redraw both, since the selected option is shown in bold.
	 */
	void setSelectedOption(Option o)
	{
		Option oldoption = m_DataModel.getSelectedOption();
		if(o.equals(oldoption)) return;
		m_DataModel.setSelectedOption(o);
		BaseTreeModel model = (BaseTreeModel) m_OptionsTree.getModel();
		BaseTreeModel model2 = (BaseTreeModel) m_OptionalizingTree.getModel();
	
		if(oldoption != null) // Gruß and den alten Baum senden
		{
			if(model.getPathTo(oldoption) != null) model.fireTreeNodesChanged(model.createEvent(oldoption));
			if(model2.getPathTo(oldoption) != null) model2.fireTreeNodesChanged(model.createEvent(oldoption));
		}
		model.fireTreeNodesChanged(model.createEvent(m_DataModel.getSelectedOption()));
		model2.fireTreeNodesChanged(model2.createEvent(m_DataModel.getSelectedOption()));

		m_OptionsTreeTable.invalidate();
		m_OptionsTreeTable.repaint();
		m_OptionalizingTreeTable.invalidate();
		m_OptionalizingTreeTable.repaint();

		
	}
	
/**
 * Aktivieren einer Baumzeile als Patientenmenü
 *
 * Dabei muss evtl. auch erst eine zum Gruppenmenü gehörige Option aktiviert werden.
 */
	void setupDetailing(final Treatment t, boolean plantab, boolean highLevel, boolean scheduling)
	{
		// In view mode, plan-tab menus are not opened.
		if(plantab)
		{
			if(m_ViewMode) return;
		}
		// A treatment under an option makes that option selected first.
		if(t.m_Parent != null && t.m_Parent instanceof Option)
			setSelectedOption((Option)t.m_Parent);
		
		Component ltab = null;
		// The plan tabs use the scheduling, high-level or low-level menu tab according to the
		// flags; other callers use the procedures tab, which is brought to the front.
		if(plantab)
		{
			if (scheduling)
			{
				ltab = m_SchedulingTab;
			}
			else if(highLevel)
			{
				ltab = m_HLPlanTab;
			}
			else
			{
				ltab = m_PlanTab;
			}
		}
		else
		{
			ltab = m_PxTab;
		}
		final Component tab = ltab;
		if(tab != null)
		{
			if(!plantab)
			{
				if(m_TabPane.indexOfComponent(tab) >= 0)
				{
					m_TabPane.setSelectedComponent(tab);
				}
			}
			
			// The menu is opened later, on the event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					DentalMenuItem menu = m_DR.getClinicalContent().getMenu(t.m_MenuID);
					ButtonDesc bd = m_DR.getClinicalContent().getButtonDesc(t.m_MenuID);
					int parentid = 0;
					// Walks up to the top ancestor, so the menu and button description end up as
					// those of the outermost treatment; for a treatment with menu 30 under 20
					// under 10, menu 10 is opened.
					if(t.m_TParent != null)
					{
						Treatment tp = t.m_TParent;
						do
						{
							menu = m_DR.getClinicalContent().getMenu(tp.m_MenuID);
							bd = m_DR.getClinicalContent().getButtonDesc(tp.m_MenuID);
							parentid = tp.m_MenuID;
							tp = tp.m_TParent;
						}
						while(tp != null);
					}

					if(previous != null)
					{
						previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
					}

					// The selected option is saved here and restored at the end.
					Option preo = m_DataModel.getSelectedOption();
					if(t.getSelection() != null) TreatmentPlanPanel.m_DR.getModel().setSelection(t.getSelection());
					// The top-level ancestor becomes the detailing parent, so menu picks in the
					// opened menu are placed under it.
					m_DetailingParent = t;
					while(m_DetailingParent.m_TParent != null)
					{
						m_DetailingParent = m_DetailingParent.m_TParent;
					}
					// Without a button description no menu is opened.
					if(bd != null)
					{
						try
						{
							// m_OpeningMenu is true only while the menu is being activated. If
							// activateMenu throws, the catch resets it as well.
							m_OpeningMenu = true;
							previous = m_DR.getMenuPanel().activateMenu(bd.getNoteType(), bd.getButtonType(), bd.getPrefix1(), bd.getPrefix2(), menu, 0, plantab, highLevel, !plantab, scheduling, true);
							m_DR.getModel().setCurrentMenu( previous);
							// Each opened menu is followed by a new free note group id.
							m_DR.getDentalNotesMgr().setGroupID(m_DR.getDentalNotesMgr().generateFreeGroupID());
							m_OpeningMenu = false;
						}
						catch (Exception e)
						{
							e.printStackTrace(System.out);
							System.out.println("TreatmentPlanPanel:setupDetailing:autoexecute menu");
							m_OpeningMenu = false;
						}
					}
					
					if(t.m_TParent != null)
					{
						// The path is built from the leaf upward, e.g. 30, 20, 10 in the example
						// above; the loop then descends from the entry below the top, expanding
						// and focusing the matching menu item at each level.
						MenuPath p = new MenuPath();
						p.addToMenuPath(t.m_MenuID);
						Treatment pt = t.m_TParent;
						do
						{
							p.addToMenuPath(pt.m_MenuID);
							pt = pt.m_TParent;
						}
						while(pt != null);
						int i = p.size();
						MenuPath r = new MenuPath();
						int id2 = p.getMenuIDat(i - 1);
						MenuViewItem root = previous == null ? null : previous.getTreeTopItem();
						if(root != null && root.getChildren() != null)
						for(int j = i - 2; j >= 0; j-- )
						{
							int id = p.getMenuIDat(j);
							for(MenuViewItem mvi : (LinkedList<MenuViewItem>) root.getChildren())
							{
								if(mvi.getMenuItem().getID() == id)
								{
									if( ! mvi.isExpanded() )
									{
										mvi.setExpanded(true);
									}
									previous.focusOnMenu(mvi);
									previous.recalcHeight();
									previous.scrollToInMenu();
									root = mvi;
								}
							}
							r.addToMenuPath(id);
							id2 = id;
						}
					}

					
					m_DataModel.setSelectedOption(preo);
				}
			});
		}
	}

	/**
	 * Starts editing column col in each selected treatment, plan, option or visit row and gives
	 * the table focus.
	 */
	void editColumn(JTreeTable treetable, TreeTableCellRenderer tree, int col)
	{
		TreePath[] paths = tree.getSelectionPaths();
		if(paths != null) for(TreePath path : paths)
		{
			if(path.getLastPathComponent() instanceof Treatment
				|| path.getLastPathComponent() instanceof Plan
				|| path.getLastPathComponent() instanceof Option)
			{
				treetable.editCellAt(tree.getRowForPath(path), col);
				treetable.requestFocus();
			}
			else if(path.getLastPathComponent() instanceof Visit)
			{
				treetable.editCellAt(tree.getRowForPath(path), col);
				treetable.requestFocus();
			}
		}
		
	}

/**
 * Hinzufügen von Diagnosen und Knoten zur ausgewählten Gruppe
 */
	Node addNodeToSelectedGroup(Node t, boolean expand)
	{
		// Adds the node to the selected group, which callers check is set; a Diagnosis uses the
		// group's Diagnosis overload. Each tree that now contains the node gets a node-inserted
		// event and, when expand is set, has its path expanded.
		BaseTreeModel m = (BaseTreeModel) m_GroupingTree.getModel();
		Node added = null;
		if(t instanceof Diagnosis)
		{
			added = m_DataModel.getSelectedGroup().add( (Diagnosis)t);
		}
		else
		if(t instanceof Node)
		{
			added = m_DataModel.getSelectedGroup().add(t);
		}

		if(added != null)
		{
			TreePath treePath = null;

			// GroupingTree
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand) m_GroupingTree.expandPath(treePath);
				}
			}

			// GroupsTree
			m = (BaseTreeModel) m_GroupsTree.getModel();
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand) m_GroupsTree.expandPath(treePath);
				}
			}

			// PlanningTree
			m = (BaseTreeModel) m_PlanningTree.getModel();
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand) m_PlanningTree.expandPath(treePath);
				}
			}

			// DetailSelectedPlanTree
			m = (BaseTreeModel) m_DetailSelectedPlanTree.getModel();
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand) m_DetailSelectedPlanTree.expandPath(treePath);
				}
			}

			// SelectedPlanTree
			m = (BaseTreeModel) m_SelectedPlanTree.getModel();
			if(m.getPathTo(added) != null)
			{
				treePath = new TreePath(m.getPathTo(added));
				if(treePath != null)
				{
					TreeModelEvent e1 = m.createEvent(added);
					m.fireTreeNodesInserted(e1);
					if(expand) m_SelectedPlanTree.expandPath(treePath);
				}
			}

			m_SourceTree.repaint();
		}
		// Returns the node the group added, or null.
		return added;
	}

	/**
	 * Snapshot of the outer tab pane's tabs and titles, taken the first time plan content is shown
	 * and used to restore them afterwards.
	 */
	private Component[] m_NonPlanTabs = null;
	private String[] m_NonPlanTabNames = null;

	/**
	 * On planning steps, the outer tab pane is replaced by the one menu tab that step uses;
	 * otherwise the saved tabs come back. Open menus are closed either way.
	 */
	public void showPlanContent(boolean show)
	{
		if(show)
		{
			// m_IsShort is static on the model class, so this reads the same flag as
			// m_DataModel.m_IsShort.
			if((!TreatmentPlanDataModel.m_IsShort && (mainLevel.getSelectedIndex() == 3 || mainLevel.getSelectedIndex() == 4 || mainLevel.getSelectedIndex() == 5 || mainLevel.getSelectedIndex() == 6)) || (TreatmentPlanDataModel.m_IsShort && (mainLevel.getSelectedIndex() == 2 || mainLevel.getSelectedIndex() == 3)))
			{
				if(m_NonPlanTabs == null)
				{
					int i = m_TabPane.getTabCount();
					m_NonPlanTabs = new Component[i];
					m_NonPlanTabNames = new String[i];
					for(int j = 0; j < i; j++ )
					{
						m_NonPlanTabs[j] = m_TabPane.getComponentAt(j);
						m_NonPlanTabNames[j] = m_TabPane.getTitleAt(j);
					}
				}
				m_TabPane.removeAll();
				// Three-step: tab 3 schedules and tab 2 uses the low-level plan menu. Six-step:
				// tabs 3 and 4 show the high-level plan menu under the low-level title, tab 6
				// schedules, and tab 5 uses the low-level plan menu.
				if(TreatmentPlanDataModel.m_IsShort)
				{
					if(mainLevel.getSelectedIndex() == 3)
				
						m_TabPane.addTab(TabDesc.m_SchedulingTabName, m_SchedulingTab);
					else
						m_TabPane.addTab(TabDesc.m_LLTxTabName, m_PlanTab);
				}
				else if(mainLevel.getSelectedIndex() == 3 || mainLevel.getSelectedIndex() == 4)
				{
					m_TabPane.addTab(TabDesc.m_LLTxTabName, m_HLPlanTab);
				}
				else if(mainLevel.getSelectedIndex() == 6)
				{
					m_TabPane.addTab(TabDesc.m_SchedulingTabName, m_SchedulingTab);
				}
				else
				    m_TabPane.addTab(TabDesc.m_LLTxTabName, m_PlanTab);				
			}
		}
		else
		{
			if(m_NonPlanTabs != null)
			{
				m_TabPane.removeAll();
				int i = m_NonPlanTabs.length;
				for(int j = 0; j < i; j++ )
				{
					m_TabPane.addTab(m_NonPlanTabNames[j], m_NonPlanTabs[j]);
				}
			}
		}
		m_DR.getMenuPanel().deactivateAllMenus();
	}

	/**
	 * Makes the group selected and titles the options table with its name; Add New Option becomes
	 * available.
	 */
	public void selectGroup(Group group)
	{
		m_DataModel.setSelectedGroup(group);
		expandTree(m_OptionalizingTree);
		m_OptionalizingPanelAdd.setEnabled(true);
		String colname = "Options for " + m_DataModel.getSelectedGroup().getName();
		((TreeTableModelAdapter)m_OptionalizingTreeTable.getModel()).setColumnName(0, colname);
		m_OptionalizingTreeTable.getTableHeader().resizeAndRepaint();
		m_OptionalizingTreeTable.repaint();
		m_GroupingTree.invalidate();
		m_GroupingTree.repaint();
		m_GroupsTree.invalidate();
		m_GroupsTree.repaint();
	}
	
	/**
	 * When the index differs, switching runs the tab change listener, which saves the plan.
	 */
	public void showTab(int index)
	{
		mainLevel.setSelectedIndex(index);
		
	}
	
	/**
	 * The sequencing step is tab 3 in three-step plans and tab 6 in six-step plans.
	 */
	public boolean inSchedulingTab()
	{
		if(mainLevel.getSelectedIndex()==3 && TreatmentPlanDataModel.m_IsShort) return true;
		if(mainLevel.getSelectedIndex()==6 && !TreatmentPlanDataModel.m_IsShort) return true;
		return false;
	}
}
