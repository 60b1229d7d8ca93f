package sytavio.txplan;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.CaseHistoryPanel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import cyrerex.datatips.DataTipManager;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

public class TreatmentPlanPanel extends javax.swing.JPanel implements IPatientChangeListener, DentalNoteListener, AlertConditionListener {

    public static DentalRecord m_DR;
    private AbstractAction m_PlanListApprovePlan;
    private AbstractAction m_PlanListDeletePlan;
    private AbstractAction m_PlanListRenamePlan;
    private JTable m_PlanListTable;
    private JScrollPane m_PlanListScrollPane;
    private JTabbedPane mainLevel;
    private TreatmentPlanPanel m_Panel;
    private JPanel problemListPage, problemsPage, optionsPage, plansPage, shortPlansPage;
    private int m_Date, m_Time;
    private int m_GroupNameSeed = 0;
    public static TreatmentPlanDataModel m_DataModel;
    protected TreeTableCellRenderer m_PListTree;
    public TreeTableCellRenderer m_PSourceTree, m_SourceTree, m_ShortSourceTree;
    protected TreeTableCellRenderer m_GroupingTree;
    private TreeTableCellRenderer m_GroupsTree;
    protected TreeTableCellRenderer m_OptionsTree, m_OptionalizingTree, m_PlanningTree, m_LongPlanningTree, m_ShortPlanningTree;
    public TreeTableCellRenderer m_DetailSelectedPlanTree, m_SelectedPlanTree, m_SequenceLeftTree, m_SequenceRightTree;
    private JTreeTable m_OptionsTreeTable, m_OptionalizingTreeTable;
    protected JTreeTable m_PlanningTreeTable, m_ShortPlanningTreeTable;
    private JTreeTable m_DetailSelectedPlanTreeTable, m_SelectedPlanTreeTable;
    protected JTreeTable m_SequenceRightTreeTable;
    private JTreeTable m_SequenceLeftTreeTable;
    private JPanel m_SelectedPlanPage, m_DetailSelectedPlanPage, m_SequenceSelectedPlanPage;
    protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<PlanStepUnit>();
    private boolean m_NonGroupedCanceled = false;
    private JCheckBox m_ShowByDisciplineCheckBox;
    private JComboBox m_CurrentPlanTypeComboBox;
    JSplitPane plansSplit, shortPlansSplit;

    private void createPlanListTable() {
        m_PlanListTable = new JTable(new PlanTableModel()) {

            @Override
            public String getToolTipText(MouseEvent me) {
                // rowAtPoint gives -1 outside any row, and no tooltip is shown then.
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
        // Single selection keeps the action enabling tied to the one selected row.
        m_PlanListTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_PlanListTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent lse) {
                int row = m_PlanListTable.getSelectedRow();
                boolean aenable = false, enable = false;
                if (row >= 0) {
                    PlanTableModel model = (PlanTableModel) m_PlanListTable.getModel();
                    Icon ico = model.getIcon(row);
                    // Approve is enabled only for plans whose icon marks them as requiring
                    // approval or already approved; the checks compare icon identity, so the model
                    // must return these exact shared icon instances.
                    if (ico == CaseHistoryPanel.m_CollapsedReqApprIcon || ico == CaseHistoryPanel.m_ExpandedReqApprIcon || ico == CaseHistoryPanel.m_CollapsedApprovedIcon || ico == CaseHistoryPanel.m_ExpandedApprovedIcon) {
                        aenable = true;
                    }
                    // Delete and rename are disabled for rows with the empty icon and for approved
                    // plans, so an approved plan can still be approved but never deleted or
                    // renamed from this list.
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

    private String printOption(Option option) {
        String d = null;
        for (int i = 0; i < option.getHighTreatmentCount(); i++) {
            // Treatments are joined with ", "; with no treatments d stays null and the parentheses
            // are left out.
            d = (d != null ? (d + ", ") : "") + option.getHighTreatment(i).toString(false);
        }
        String bolded = "";
        String unbolded = "";
        // The selected option is shown in bold, using HTML rendering in the cell.
        if (option.equals(m_DataModel.getSelectedOption())) {
            bolded = "<b>";
            unbolded = "</b>";
        }
        String value = "<html>" + bolded
                + option.getName() + unbolded + (d != null ? ("(" + d + ")") : "");
        return value;
    }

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
        String value = option.getGroup().toString() + "/" + option.toString();
        return value;
    }

    protected static String printTreatment(Treatment t) {
        String value = "<html>";
        if (t.m_Approved) {
            value += "<font color=green>\u2714 </font>";
        }
        // get Treatment original string
        String ts = t.toString();
        // strip the html tag if it exists from the source string, add it back later
        if (ts.startsWith("<html>")) {
            // Six characters is the length of "<html>", so only the leading tag is cut; the tag is
            // put back once, at the start of the returned value.
            ts = ts.substring(6, ts.length());
        }
            t.m_PrettyPrint = ts;
        // if there is anything to plug in, plug it in
        if (t.m_InputStringValue != null || t.m_InputDoubleValue > 0 || t.m_MaterialID > 0 || !t.getSelection().isEmpty()) {
            // The name template is copied and its placeholders are filled in order: [t] first,
            // because the inserted text may itself contain [n] or [a], which are filled
            // afterwards.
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
                    // An [r] placeholder replaces the whole pretty print with the template plus
                    // the selection text, with markup stripped.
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

    private String printPlan(Plan plan) {
        // The name is followed by the option count, for example "Plan A(3)".
        String value = plan.toString() + "(" + plan.getOptionCount() + ")";
        return value;
    }

    private void resetPlan(boolean replaynotes, boolean shortplan, int planType) {
        try {
            // If construction fails, the message is only printed and the previous data model stays
            // in use for the rest of the reset.
            m_DataModel = new TreatmentPlanDataModel(m_Panel, shortplan, planType);
        } catch (Exception e) {
            System.out.println("TreatmentPlan:" + e);
        }
        m_NonGroupedCanceled = false;
        // set as default
        m_ShowByDisciplineCheckBox.setSelected(true);
        // The check box and the data model are both set so the view and the model agree on the
        // discipline default after every reset.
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
        m_ShortPlanningTree.m_TreeTable.setPhaseNames(ortho);
        m_LongPlanningTree.m_TreeTable.setPhaseNames(ortho);
        m_SelectedPlanTree.m_TreeTable.setPhaseNames(ortho);
        m_DetailSelectedPlanTree.m_TreeTable.setPhaseNames(ortho);
        m_SequenceRightTree.m_TreeTable.setPhaseNames(ortho);
        m_SequenceLeftTree.m_TreeTable.setPhaseNames(ortho);
        m_Date = RxTimeTools.getDateInt();
        m_Time = RxTimeTools.getTimeInt();
        m_PlanSteps = new LinkedList<PlanStepUnit>();
        // step panes
        int cc = mainLevel.getTabCount();
        // The loop always removes at least one tab and stops once one is left, so the first tab is
        // kept and steps are re-added after it; with a single tab, the pre-decrement removes index
        // 0 and leaves none.
        do {
            mainLevel.removeTabAt(--cc);
        } while (cc > 1);
        mainLevel.addTab("Step 1. Problem List/Diagnoses", problemListPage);
        if (shortplan) {
            try {
                // The shared split pane is moved between pages for the current plan kind; the
                // exceptions are swallowed so a pane not yet added does not stop the reset.
                plansPage.remove(plansSplit);
                shortPlansPage.add(shortPlansSplit);
            } catch (Exception e) {
            }
            // Plan type 4 uses a different caption for the same short plan page.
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
        // Notes and medical alerts are replayed only after the new model and all tabs exist, so
        // their callbacks land in the fresh model.
        if (replaynotes) {
            m_DR.getDentalNotesMgr().replayNotes(m_Panel);
            // replay medical history effects too
            m_DR.getMedicalHistoryMgr().replayAlerts(m_Panel);
        }
        // Plan types 0 and 1 share the first combo entry; each later type maps to its index minus
        // one, and other values leave the selection unchanged.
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
     * Rebuilds a node as the given class, copying note text and consult text, then takes the
     * original out of the non-problem lists. An unlisted class still removes the node but adds
     * nothing.
     */
    protected void setAsProblem(Node n, Class c) {
        Object o = null;
        if (c.equals(sytavio.txplan.datamodel.Problem.class)) {
            String t = n.getName();
            if (n instanceof NonProblem) {
                NonProblem np = (NonProblem) n;
                // For a non-problem that has one, its path is put in front of the name so the new
                // problem keeps its context.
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

    protected void setAsNonProblem(Node n) {
        // Only leaf nodes are moved; a node with children is left as it is.
        if (n.isLeaf()) {
            NonProblem p = new NonProblem(n.getNote(), n.getName(), n.getClass());
            p.setNoteText(n.getNoteText());
            p.setConsultText(n.getConsultText());
            m_DataModel.addNonProblem(p);
            // remove from problems
            m_DataModel.removeProblem(n);
        }
    }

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

}
