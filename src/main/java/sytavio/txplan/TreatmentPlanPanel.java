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

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;

public class TreatmentPlanPanel extends JPanel
        implements IPatientChangeListener, DentalNoteListener,AlertConditionListener
{
    public static DentalRecord m_DR;
    private boolean         m_Dirty=false;  // does the user need to save?
   
    private static JTabbedPane      m_TabPane;
    private static Component        m_PxTab;
    private static Component        m_PlanTab;
    private static Component        m_HLPlanTab;
    private static Component        m_SchedulingTab;
    
    private Hashtable<Integer,TreatmentPlan> m_UserCPlans=new Hashtable<>();    // all plans by plan id
    private LinkedList<TreatmentPlan>       m_AllPlans =new LinkedList<>();
    private LinkedList<CTreatmentPlan>      m_CurrentCPlanList=new LinkedList<>();
    private CTreatmentPlan                  m_TheCPlan; // this is the plan we are updating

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
    
    private int             m_Date,m_Time;
    private int             m_GroupNameSeed=0;
    public RootDesc            m_ClinicalContent;

    public static TreatmentPlanDataModel   m_DataModel;  // MVC data model
    private DefaultMutableTreeNode          m_ExamFindingsNode;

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

    private JPanel m_SelectedPlanPage;
    private JPanel m_DetailSelectedPlanPage;
    private JPanel m_SequenceSelectedPlanPage;
    
    private JButton m_ViewPlan;
    private JButton m_EditPlan;
    
    private boolean m_ViewMode;
    protected LinkedList<PlanStepUnit> m_PlanSteps=new LinkedList<>();    // list of possible steps
    public volatile boolean m_SavingPlan;
    private int     m_LastTab=-1,m_CurTab=-2;
    
    public static final boolean  NEWTXPLAN=true;
    public static String m_ConsultText="Consult:";
    public static String m_NoteText="Note:";
    private boolean m_NonGroupedCanceled=false;
    private boolean m_OpeningMenu=false;

    private JCheckBox   m_ShowDetailCheckBox,m_ShowByDisciplineCheckBox;
    private JComboBox    m_CurrentPlanTypeComboBox; // this is a crude mode selector
    private boolean m_ReplayNeeded=false;
    LinkedList<PlanStepUnit> m_SavedPlanSteps; // saved plan steps
    
    JSplitPane  problemListSplit,problemsSplit,optionsSplit,plansSplit,shortPlansSplit,sequenceSplit;
    
    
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
    public void addAlertM(String a)
    {
        ADentalNote n=new ADentalNote(m_DR,0,null,NoteTypeType.CHIEF_CONCERN,ActionType.NONE,
                null,null,NumericInputType.NONE,
                0.0,null,null,new PlainSelection(),
                new MenuPath(),0,null,null,false,false,false);
        // Each alert gets a distinct negative id derived from the current count, so it never
        // collides with positive stored note ids. For example, 0 alerts gives -1 and 2 alerts
        // gives -20001.
        n.getNote().setNoteID(-(m_DataModel.m_MedicalAlerts.size()*10000+1)); //can not be one
        MedicalAlert ma=new MedicalAlert(n,a);
        m_DataModel.addAlert(ma);        
    }
    public void clearAlertsM()
    {
         m_DataModel.clearAlerts();
    }
    public void removeAlertD(String a)
    {
        
    }
    
    
    public void removeAlertM(String a)
    {
        MedicalAlert ma=new MedicalAlert(a);
        m_DataModel.m_MedicalAlerts.remove(ma);
    }
    
    // table model for the list of plans
    class PlanTableModel extends AbstractTableModel
    {
        /**
         * Each index is -1 when no plan of that type is marked current, so it never matches a real
         * row.
         */
        int generalplan=-1,orthoplan=-1,perioplan=-1,endoplan=-1,generalshortplan=-1;
        
        /**
         * The rows of the current plans are computed once, from m_CurrentCPlanList at
         * construction. Changes to that list need a new model before these indices match again.
         */
        public PlanTableModel()
        {
            int i=0;
            for (CTreatmentPlan ctp: m_CurrentCPlanList)
            {
                boolean foundcur=false;
                for(PlanAttr attr:ctp.m_Attrs)
                {
                    // A plan counts as current for its type when it carries an attribute of type
                    // SET_AS_CURRENT plus 300. Only the presence of such an attribute is checked,
                    // not its value.
                    if (attr.getAttrType()==PlanStepType.SET_AS_CURRENT.intValue()+300)
                    {
                        foundcur=true;
                        break;
                    }
                }
                if (foundcur) // remember the row of the current plan of each type
                {
                    // If several plans of one type are marked current, the last one in list order
                    // keeps the row index.
                    switch(ctp.m_PlanType)
                    {
                        // Types 0 and 1 are both treated as the general plan. Type 5 is the short
                        // general plan.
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
        
        public Icon getIcon(int row)
        {
            CTreatmentPlan cplan = m_CurrentCPlanList.get(row);
            boolean approved = cplan.m_Approved;
            boolean opened=false;
            if (cplan == m_TheCPlan) opened=true;
            // A current plan of any type gets the "requires approval" icons while it is
            // unapproved. Other plans get the plain icons.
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
        
        public String getToolTipText(int row)
        {
            // A negative row means no row is under the pointer.
            if (row<0) return null;
            CTreatmentPlan p=m_CurrentCPlanList.get(row);

            // Only approved plans show a tooltip. The approver lines are added only when their
            // text is non-blank.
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
            // A row past the end of the list yields an empty cell instead of an index error, for
            // rows asked for while the list is shrinking.
            if ((m_CurrentCPlanList.size()-1)<row) return "";
            CTreatmentPlan p=m_CurrentCPlanList.get(row);
            Icon curicon=getIcon(row);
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

                case 3: // updated
                    return RxTimeTools.formatDate(p.m_Plan.getUpdatedDate())+" "+
                            RxTimeTools.formatTime(p.m_Plan.getUpdatedTime())+ " "+
                            DentalNotesMgr.getName(p.m_Plan.getUpdatedBy());
                case 4:
                    return p.m_PlanApproversS;

                case 5:
                    return p.m_Phase1ApproversS;
            }
            return "?";
        }
    }

    CPatient m_CPatient=null;
    public Treatment m_WhatWhereTreatment;
    
    public void setPatient(CPatient cpatient)
    {
        System.out.println("TreatmentPlanPanel:setPatient:"+cpatient);
        if (m_DR.inStandAloneMode())
        {
            return;
        }
        // The wait polls every 100 ms, up to 100 times (about 10 seconds). After that the patient
        // change goes ahead even if the save is still flagged as running.
        if (m_SavingPlan)
        {
            System.out.println("TreatmentPlanPanel:setPatient:waiting...");
            int c=0;
            do {
                try {
                    // An interrupt only ends this sleep early; polling continues until the limit.
                    Thread.sleep(100); // wait for the save to finish
                } catch (InterruptedException ex) {
                }
                c++;
            } while (m_SavingPlan && c<100);
        }
        if (cpatient==null)
        {
            System.out.println("TreatmentPlanPanel:setPatient:NULL");
            // Saving must happen before the reset and before the fields are cleared, because the
            // save works on the current plan and patient.
            savePlan(false,null,false); // save the working plan immediately
            resetPlan(false,false,1); // reset the working plan
            
            m_CPatient=null; // release the patient
            m_TheCPlan=null; // reset the value
            // New empty collections replace the old ones rather than clearing them, so any model
            // still holding the old lists is left unchanged.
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
        if (m_AllPlans != null && m_AllPlans.size() > 0) {
            t1=System.nanoTime();
            for (TreatmentPlan p : m_AllPlans)
            {
                // Every plan is indexed by id, including versions, so a version can look up its
                // root by ref.
                m_UserCPlans.put(p.getPlanID(), p); // index all plans by id
                // lets attach the plan reference attribute
                int refno=0;
                // A negative plan ref means the reference has not yet been resolved. It is read
                // from attribute type 401; with no such attribute it becomes 0, which marks a root
                // plan.
                if (p.getPlanRef()<0)
                {
                    LinkedList<PlanAttr> attrs=m_DR.getPlanAttrs(p);

                    if (attrs != null && !attrs.isEmpty())
                    {
                        for(PlanAttr pa:attrs)
                        {
                            if (pa.getAttrType()==401) refno=pa.getIntValue(); // plan reference attribute
                        }

                        plan_attrs.put(p.getPlanID(), attrs);
                    }
                    p.setPlanRef(refno);
                    // The resolved ref is written back, so later loads skip the attribute lookup
                    // for this plan.
                    m_DR.updateTreatmentPlan(p,false);
                }
            }
            System.out.println("TreatmentPlanPanel:setPatient:read plan attrs:"+(float)((System.nanoTime()-t1)/1000000.)+" ms");

            // now sort out correct order from root to end reference
            LinkedList<TreatmentPlan> roots=new LinkedList<>();
            // Roots are plans with ref 0. All later versions of a root point directly at the root
            // id, not at the previous version.
            for (TreatmentPlan p : m_AllPlans)
            {
                if (p.getPlanRef()==0) roots.add(p);
            }
            System.out.println("TreatmentPlanPanel:setPatient:plan roots:"+roots.size());

            // for each root find the last plan referring to it
            LinkedList<TreatmentPlan> latest=new LinkedList<>();
            for (TreatmentPlan p : roots)
            {
                int rootid=p.getPlanID();
                TreatmentPlan refplan=null;
                // When several plans refer to the same root, the one appearing last in m_AllPlans
                // wins. This relies on getPlans returning versions in creation order.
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

            for (TreatmentPlan p : latest) // now we have uniques
            {
                // lets refetch all of the attributes from the root plan for an upward walk if we need to
                LinkedList<PlanAttr> rootAttrs=new LinkedList<>();
                // A root plan has no separate root, so its root attribute list stays empty rather
                // than null.
                if (p.getPlanRef()>0) rootAttrs=m_DR.getPlanAttrs(m_UserCPlans.get(p.getPlanRef()));
                // The root plan is passed only for versions. A root plan gets null, which
                // getValueAt uses to choose the creation info.
                m_CurrentCPlanList.add(new CTreatmentPlan(p,m_DR.getPlanAttrs(p),(p.getPlanRef()==0)?null:m_UserCPlans.get(p.getPlanRef()),rootAttrs));
            }
            // The plan last in the list becomes the working plan. It follows the order of roots in
            // m_AllPlans.
            m_TheCPlan = m_CurrentCPlanList.getLast();

            // The second argument is true for plan types above 1: ortho, perio, endo and the short
            // general plan.
            resetPlan(true,m_TheCPlan.m_PlanType>1,m_TheCPlan.m_PlanType);
            // A replay of the loaded plan is requested, to run later rather than here.
            m_ReplayNeeded=true; // request a replay

            createPlanSteps();
            // The saved steps share the same list object as m_PlanSteps, not a copy.
            m_SavedPlanSteps=m_PlanSteps;
            
        } else // no plans for this patient
        {
            // With no plans, the panel is reset to an empty plan of type 1 and every plan
            // collection is replaced by an empty one.
            resetPlan(false,false,1);
            m_TheCPlan = null;
            m_AllPlans = new LinkedList<>();
            m_CurrentCPlanList = new LinkedList<>();
            m_UserCPlans = new Hashtable<>();
        }
    }
    
}
