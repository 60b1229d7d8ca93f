package sytavio.txplan;

import java.awt.Color;
import java.awt.Component;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.TabDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;
import sytavio.res.ResDR;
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
import sytavio.txplan.datamodel.OptionDivider;
import sytavio.txplan.datamodel.OptionHelper;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.PlanBaseTreeModel;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import cyrerex.LAFConstants;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;
import solmetra.types.CUser;

public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener, AlertConditionListener {
	public static DentalRecord m_DR;
	private static JTabbedPane m_TabPane;
	private static Component m_PxTab;
	private static Component m_PlanTab;
	private static Component m_HLPlanTab;
	private static Component m_SchedulingTab;
	private Hashtable<Integer, TreatmentPlan> m_UserCPlans = new Hashtable<Integer, TreatmentPlan>();
	private LinkedList<TreatmentPlan> m_AllPlans = new LinkedList<TreatmentPlan>();
	private LinkedList<CTreatmentPlan> m_CurrentCPlanList = new LinkedList<CTreatmentPlan>();
	private CTreatmentPlan m_TheCPlan;

	
	private AbstractAction m_PlanListApprovePlan;
	private AbstractAction m_PlanListDeletePlan;
	private AbstractAction m_PlanListRenamePlan;
	private JTable m_PlanListTable;
	private JScrollPane m_PlanListScrollPane;
	
	private JTabbedPane mainLevel;
	private TreatmentPlanPanel m_Panel;
	
	private JPanel m_PlanList;
	private JPanel problemListPage;
	private JPanel problemsPage;
	private JPanel optionsPage;
	private JPanel plansPage;
	private JPanel shortPlansPage;
	private int m_Date;
	private int m_Time;
	public RootDesc m_ClinicalContent;
	public static TreatmentPlanDataModel m_DataModel;
	
	protected TreeTableCellRenderer m_PListTree;
	public TreeTableCellRenderer m_PSourceTree;
	public TreeTableCellRenderer m_SourceTree;
	public TreeTableCellRenderer m_ShortSourceTree;
	protected TreeTableCellRenderer m_GroupingTree;
	private TreeTableCellRenderer m_GroupsTree;
	protected TreeTableCellRenderer m_OptionsTree;
	protected TreeTableCellRenderer m_OptionalizingTree;
	protected TreeTableCellRenderer m_PlanningTree;
	protected TreeTableCellRenderer m_LongPlanningTree;
	protected TreeTableCellRenderer m_ShortPlanningTree;
	public TreeTableCellRenderer m_DetailSelectedPlanTree;
	public TreeTableCellRenderer m_SelectedPlanTree;
	public TreeTableCellRenderer m_SequenceLeftTree;
	public TreeTableCellRenderer m_SequenceRightTree;
	
	
	private JTreeTable m_OptionsTreeTable;
	private JTreeTable m_OptionalizingTreeTable;
	protected JTreeTable m_PlanningTreeTable;
	protected JTreeTable m_ShortPlanningTreeTable;
	private JTreeTable m_DetailSelectedPlanTreeTable;
	private JTreeTable m_SelectedPlanTreeTable;
	protected JTreeTable m_SequenceRightTreeTable;
	private JTreeTable m_SequenceLeftTreeTable;
	
	
	private DefaultMutableTreeNode m_SourceRoot;
	private DefaultMutableTreeNode m_GroupintRoot;
	private DefaultMutableTreeNode m_GroupsRoot;
	private DefaultMutableTreeNode m_PlanningRoot;
	private DefaultMutableTreeNode m_OptionsRoot;
	private DefaultMutableTreeNode m_PlansRoot;
	
	private Action m_Problem;
	private Action m_NoProblem; 
	private Action m_GroupingPanelAdd;
	private Action m_GroupingPanelRename;
	private Action m_GroupingPanelDel;
	
	
	private Action m_OptionalizingPanelSetPrognosis;
	private Action m_OptionalizingPanelSetPrice;
	private Action m_OptionalizingPanelSetPhase;
	private Action m_OptionalizingPanelAdd;
	private Action m_OptionalizingPanelDel;
	
	private Action m_PlanningPanelSelect;
	private Action m_PlanningPanelAdd; 
	private Action m_PlanningPanelDel;
	private Action m_PlanningPanelPrint;
	
	private Action m_SequenceAdd;
	private Action m_SequenceDel;
	private Action m_TreatmentToVisit;
	private Action m_FindSite;
	
	private Action m_ProblemToGroup;
	private Action m_ProblemToPlan; //only in short plans!
	private Action m_AllProblemsToPlan; //only in short plans!
	private Action m_OptionToPlan;
	private Action m_PlanSetEstimate;
	private Action m_PlanSetPrognosis;
	private Action m_PlanSetPhase;
	private Action m_ShortPlanSetPhase;
	private Action m_PlanSetCompletion;
	private Action m_ApprovePhase;
	private Action m_VisitSetDate;
	private Action m_PlanDel;
	private Action m_ScheduledTreatmentDel;
	
	
	private JPanel m_SelectedPlanPage;
	private JPanel m_DetailSelectedPlanPage;
	private JPanel m_SequenceSelectedPlanPage;
	
	private JButton m_ViewPlan;
	private JButton m_EditPlan;
	private boolean m_ViewMode;
	protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<PlanStepUnit>();
	public volatile boolean m_SavingPlan;
	private int m_LastTab = -1;
	private int m_CurTab = -2;
	
	public static String m_ConsultText = "Consult:";
	public static String m_NoteText = "Note:";
	private boolean m_NonGroupedCanceled = false;
	
	@SuppressWarnings("serial")
	private void initGUI() {
		// Registers for medical-alert changes before any view exists, so alert updates reach this
		// panel from the start.
		m_DR.getMedicalHistoryMgr().addAlertListener(this);
		JPanel m_MenuButtonsPanel = m_DR.getMenuButtonsPanel();
    	if (m_MenuButtonsPanel.getComponents().length>0) {
    		// The first component of the menu button panel is taken to be the dental record's tab
    		// pane. The loop then finds the tabs by their configured titles.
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
    	
    	// The scheduling tab is always removed once it is found, because sequencing is done inside
    	// this panel.
    	int scindex = -1;
    	if (m_SchedulingTab!=null) scindex = m_TabPane.indexOfComponent(m_SchedulingTab);
		if (scindex>=0) { 
			m_TabPane.remove(scindex);
		}
		
		int hlindex = -1;
    	if (m_HLPlanTab!=null) hlindex = m_TabPane.indexOfComponent(m_HLPlanTab);
		int llindex = -1;
    	if (m_PlanTab!=null) llindex = m_TabPane.indexOfComponent(m_PlanTab);
		// The plan tabs are removed only when both are found. If only one exists, the tab pane is
		// left unchanged.
		if (hlindex>=0 && llindex>=0) {
			m_TabPane.remove(llindex);
			// The low-level tab is removed first. Removing the high-level index first could shift
			// llindex and remove the wrong tab.
			m_TabPane.remove(hlindex);
		}
		
		DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(MenuRoot.CONSULTATION_MENU_ID);
	    if (dmi!=null) {
	       // The consult label comes from the configured menu text with tags stripped, and a
	       // trailing colon is always added. For example, "Consult" becomes "Consult:". If the
	       // menu item is missing, the default is kept.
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
		// One data model backs every tree in this panel. It is static, so all instances and the
		// helper dialogs share it.
		m_DataModel = new TreatmentPlanDataModel(m_Panel, false, 1);
		m_ClinicalContent = m_DR.getClinicalContent();
		// The date and time are taken once at build time. New plans are later named from m_Date,
		// not from the moment they are started.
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
		// Several tree renderers share getProblemsView(), so a change to the model shows in every
		// problem tree at once.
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
		
		// The long planning tree is the default. m_PlanningTree is switched to the short tree
		// whenever a short plan is active, so actions must go through m_PlanningTree rather than a
		// fixed tree.
		m_PlanningTree = m_LongPlanningTree; ///this gets set elsewhere 
		
		// SET TRANSFER HANDLER
	    m_GroupingTree.setEditable(true);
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
	   
	    
		m_ProblemToGroup = new AbstractAction("Add Problem To Group") {
			public void actionPerformed(ActionEvent e) {
				Object selectedNode = null;
				// Needs a selected group. With no group or no selection paths, the action does
				// nothing.
				if (m_DataModel.getSelectedGroup()==null) return;
				
				
				TreePath[] paths = m_SourceTree.getSelectionPaths();
				if (paths==null) return;
				for (TreePath path: paths) {
					selectedNode = (path != null) ? (Object) path.getLastPathComponent() : null;
					if (selectedNode!=null) {
						
						if (selectedNode instanceof Node) {
							addNodeToSelectedGroup((Node)selectedNode, true);
						}
						
						m_SourceTree.repaint();
					}
				}
			}
		};
		
		m_ProblemToPlan = new AbstractAction("Add Problem To Plan") {
			public void actionPerformed(ActionEvent e) {
				Object selectedNode = null;
				// In short plans the selected "group" is the plan's problem container, so this
				// check also means a plan must be selected.
				if (m_DataModel.getSelectedGroup()==null) return;
				
				
				TreePath[] paths = m_ShortSourceTree.getSelectionPaths();
				Node added = null;
				for (TreePath path: paths) {
					selectedNode = (path != null) ? (Object) path.getLastPathComponent() : null;
					if (selectedNode!=null) {
						
						if (selectedNode instanceof Node) {
							added = addNodeToSelectedGroup((Node)selectedNode, true);
						}
						
						m_ShortSourceTree.repaint();
					}
				}
			
				// Only the last node added is scrolled to. The scroll is deferred with invokeLater
				// so the planning model has fired its insert events and the new row exists before
				// its row index is looked up.
				if (added!=null) {
					final Node na = added;
					// getPathTo(added) gives the path to the parent container. The new node is
					// appended below to form the full row path.
					final TreePath treePath = new TreePath(((BaseTreeModel)m_PlanningTree.getModel()).getPathTo(added));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (treePath!=null) {
								m_PlanningTree.expandPath(treePath);
								Object[] p = treePath.getPath();
								// The path is copied into an array one longer, with the added node
								// as the last element. For example, [root, plan, group] becomes
								// [root, plan, group, node].
								Object[] np = new Object[p.length+1];
								for (int i=0; i<p.length; i++) {
									np[i] = p[i];
								}
								np[p.length] = na;
								TreePath newp = new TreePath(np);
								m_PlanningTree.scrollPathToVisible(newp);
								int row = m_PlanningTree.getRowForPath(newp);
								// The row index is shared by the tree and the short tree-table
								// because the table renders the tree row for row.
								m_ShortPlanningTreeTable.scrollRectToVisible(m_ShortPlanningTreeTable.getCellRect(row, 0, false));
								m_ShortPlanningTreeTable.setRowSelectionInterval(row, row);
								m_PlanningTree.setSelectionInterval(row, row);
							}
						}
					});
				}
			}
		};
		
		m_AllProblemsToPlan = new AbstractAction("Add All Problems To Plan") {
			public void actionPerformed(ActionEvent e) {
				// Adds every problem in the model, not the selection. Each one goes through
				// addNodeToSelectedGroup, which receives the same node however many times this is
				// clicked.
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
		
		m_OptionToPlan = new AbstractAction("Add Option To Plan") {
			public void actionPerformed(ActionEvent e) {
				// Assumes both the options tree and the planning tree have a selection. The action
				// is enabled only when a Plan and an Option are both selected, which the selection
				// listeners enforce.
				Object draggedNode = ((Object) m_OptionsTree.getSelectionPath().getLastPathComponent());
				Object newParentNode = ((Object) m_PlanningTree.getSelectionPath().getLastPathComponent());
                // The old selection is saved and then restored, because adding an option rebuilds
                // rows and would otherwise move the selection.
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
		
		// Actions start disabled and are turned on by the tree selection listeners below. "Add all
		// problems" is the exception, because it does not depend on a selection.
		m_ProblemToGroup.setEnabled(false);
		m_ProblemToPlan.setEnabled(false);
		m_AllProblemsToPlan.setEnabled(true);
		m_OptionToPlan.setEnabled(false);
		
		m_Problem = new AbstractAction("Add To Problem List") {
			public void actionPerformed(ActionEvent e) {
				Object selectedNode = null;
				
				TreePath[] paths = m_PListTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path: paths) {
						selectedNode = (path != null) ? (Object) path.getLastPathComponent() : null;
						if (selectedNode!=null) {
							// A node can be both NonProblem and TreatedProblem only if the classes
							// allow it. Each matching type is promoted separately.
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
		
		m_NoProblem = new AbstractAction("Remove From Problem List") {
			public void actionPerformed(ActionEvent e) {
				Object selectedNode = null;
				
				TreePath[] paths = m_PSourceTree.getSelectionPaths();
				if (paths!=null) {	
					for (TreePath path: paths) {
						selectedNode = (path != null) ? (Object) path.getLastPathComponent() : null;
						if (selectedNode!=null && selectedNode instanceof Problem) {
							setAsNonProblem((Node)selectedNode);
						}
					}
					// All four problem-based trees are repainted, because removing a problem
					// changes every view built on getProblemsView().
					m_PListTree.repaint();
					m_PSourceTree.repaint();
					m_SourceTree.repaint();
					m_ShortSourceTree.repaint();
				}
			}
		};
		
		m_NoProblem.setEnabled(false);
		
		m_GroupingPanelAdd = new AbstractAction("Add New Problem Group") {
			public void actionPerformed(ActionEvent e) {
				// The name starts at the group count plus one and is bumped until it is unused.
				// For example, if "Group 1" and "Group 3" exist (count 2), "Group 3" is taken, so
				// the new group is "Group 4".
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
				// Assumes the new group is appended as the last row of the grouping tree.
				m_GroupingTree.setSelectionRow(m_GroupingTree.getRowCount()-1);
				m_GroupingTree.scrollRowToVisible(m_GroupingTree.getRowCount()-1);
			}
		};
		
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
		
		m_GroupingPanelDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_GroupingTree.getSelectionPaths();
				// Each selected node is dispatched by type. Groups are removed whole, and
				// problem-like nodes are only taken out of their group.
				for (TreePath path2 :paths) {
					path = (path2 != null) ? (TreePath) path2 : null;
					t = (path != null) ? (Object) path.getLastPathComponent() : null;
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
					// Deleting a group also drops its ADD_NEW_GROUP step. Otherwise replaying the
					// plan steps would recreate the deleted group.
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
		
		m_OptionalizingPanelSetPrognosis = new AbstractAction("Set Prognosis") {
			public void actionPerformed(ActionEvent e) {
				// Column numbers are fixed across the tree-tables: 1 is prognosis, 2 is cost
				// estimate and 3 is phase.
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
		
		m_OptionalizingPanelAdd = new AbstractAction("Add New Option") {
			public void actionPerformed(ActionEvent e) {
				// Options cannot be added in view mode.
				if (m_ViewMode) return;
				if (m_DataModel.getSelectedGroup()==null) {
					JOptionPane.showOptionDialog(m_Panel, "To create a new Tretment Option select the Problem Group to associate it with.", "Select A Problem Group", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"Close"}, 0);
					return;
				}
				// Option ids are letters: idno+64 maps 1 to 'A', 2 to 'B' and so on. The counter
				// starts at the option count plus one and moves on while "Option <letter>" already
				// exists in the selected group. For example, with one option named "Option B", 'B'
				// is skipped and "Option C" is created.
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
				// Assumes the new option is the last row of the optionalizing table.
				m_OptionalizingTreeTable.setRowSelectionInterval(m_OptionalizingTreeTable.getRowCount()-1, m_OptionalizingTreeTable.getRowCount()-1);
				m_OptionalizingTreeTable.scrollRectToVisible(m_OptionalizingTreeTable.getCellRect(m_OptionalizingTreeTable.getRowCount()-1, 0, true));
				// Closes any open detailing editor, because it may refer to the previously
				// selected option.
				if (previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
			}
		}; 
		m_OptionalizingPanelAdd.setEnabled(false);
		
		
		m_OptionalizingPanelDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				boolean high = false;
				path = m_OptionalizingTree.getSelectionPath();
				t = (path != null) ? (Object) path.getLastPathComponent() : null;
					
				if (t instanceof Option) {
					m_DataModel.removeOption((Option)t);
					if (previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
				}
				if (t instanceof Treatment) {
					// A treatment with no parent is top level. Only deleting such a treatment
					// closes the detailing editor, because child deletions leave the parent's
					// editor valid.
					if (((Treatment)t).m_TParent==null) high = true; 
					m_DataModel.removeTreatment((Treatment)t);
					if (high && previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
				}
				m_OptionalizingTreeTable.repaint();
				m_OptionsTreeTable.repaint();
			}
		};
		m_OptionalizingPanelDel.setEnabled(false);
		
		
		m_PlanningPanelSelect = new AbstractAction("Select As Current Plan") {
			public void actionPerformed(ActionEvent e) {
				if (m_ViewMode) return;
				// An approved plan, or a current plan holding any approved treatment, cannot be
				// swapped for another current plan.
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
						// Both "current plan" tables show the plan name as their first column
						// header.
						String colname = m_DataModel.getCurrentPlan().getName();
						((TreeTableModelAdapter)m_DetailSelectedPlanTreeTable.getModel()).setColumnName(0, colname);
						((TreeTableModelAdapter)m_SelectedPlanTreeTable.getModel()).setColumnName(0, colname);
						// The combo index is the plan type minus one (type 1 is index 0).
						m_CurrentPlanTypeComboBox.setSelectedIndex(m_DataModel.m_PlanType-1);
						return;
					}
				}
				JOptionPane.showOptionDialog(m_Panel, "Select one of the Optional Plans to Select.", "Error Selecting Plan", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"Close"}, 0);
			}
		};
		m_PlanningPanelSelect.setEnabled(false);
		
		m_PlanningPanelAdd = new AbstractAction("Add New Plan") {
			public void actionPerformed(ActionEvent e) {
				// Uses the same unique-name scheme as groups. For example, with "Plan 1" and "Plan
				// 2", "Plan 3" is created.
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
				// Plan type 2 starts with every problem already attached to the new plan, which is
				// the plan's own selected group.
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
						// Expands the plan and its second child. The problem groups are expected
						// at child index 1.
						Object o = m.getChild(added, 1); //assumes the groups are the plan's second child
						treePath = new TreePath(m.getPathTo(o));
						if (treePath!=null) m_PlanningTree.expandPath(treePath);	//expand plan and problems (groups)
					}
				}
				
				// Selects the second-to-last row, which is taken to be the new plan's row, with
				// its last child below it.
				m_PlanningTreeTable.setRowSelectionInterval(m_PlanningTreeTable.getRowCount()-2, m_PlanningTreeTable.getRowCount()-2);
				m_PlanningTreeTable.scrollRectToVisible(m_PlanningTreeTable.getCellRect(m_PlanningTreeTable.getRowCount()-1, 0, true));
				m_PlanningTreeTable.repaint();
				m_ShortPlanningTreeTable.setRowSelectionInterval(m_ShortPlanningTreeTable.getRowCount()-2, m_ShortPlanningTreeTable.getRowCount()-2);
				m_ShortPlanningTreeTable.scrollRectToVisible(m_ShortPlanningTreeTable.getCellRect(m_ShortPlanningTreeTable.getRowCount()-1, 0, true));
				m_ShortPlanningTreeTable.repaint();
			}
		};
		
		m_PlanningPanelPrint = new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e) {
				PrintPlan p = new PrintPlan(m_TheCPlan.m_Plan, m_DataModel.m_Plans, m_DataModel.m_Visits, m_DetailSelectedPlanTreeTable, m_DR, m_TheCPlan.m_PlanApproversS);
				p.print();
			}
		};
		
		m_PlanningPanelDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_PlanningTree.getSelectionPaths();
				for (TreePath path2 :paths) {
					path = (path2 != null) ? (TreePath) path2 : null;
					t = (path != null) ? (Object) path.getLastPathComponent() : null;
					if (t instanceof Plan) {
						int res = JOptionPane.showConfirmDialog(TreatmentPlanPanel.this, "<html>Are You sure you want to delete this plan?<br>You will lose all information entered into the plan." , "Delete "+((Plan)t).getName(), JOptionPane.OK_CANCEL_OPTION); 
						// Cancelling stops the whole loop, so later selected paths are not deleted
						// either.
						if (res==JOptionPane.CANCEL_OPTION) return;
						m_DataModel.removePlan((Plan)t);
						// After a plan is removed the planning model is reattached to both
						// planning trees. The active tree and its tree-table link are then chosen
						// again by plan length.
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
					// In short plans, problem-like nodes sit directly under the plan's group.
					// Deleting one removes it from every group that holds it.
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
						// Hitting an approved treatment ends the whole delete loop, so selected
						// items after it are kept.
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
		
		m_PlanSetCompletion = new AbstractAction("Mark Treatment As Completed") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_SelectedPlanTree.getSelectionPaths();
				for (TreePath path2 :paths) {
					path = (path2 != null) ? (TreePath) path2 : null;
					t = (path != null) ? (Object) path.getLastPathComponent() : null;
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
		
		m_ShortPlanSetPhase = new AbstractAction("Set Phase") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_ShortPlanningTreeTable, m_ShortPlanningTree, 3);
			}
		};
		m_ShortPlanSetPhase.setEnabled(false);
		
		m_VisitSetDate = new AbstractAction("Set Visit Date") {
			public void actionPerformed(ActionEvent e) {
				editColumn(m_SequenceRightTreeTable, m_SequenceRightTree, 2);
			}
		};
		m_VisitSetDate.setEnabled(false);
		
		
		m_PlanDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_DetailSelectedPlanTree.getSelectionPaths();
				boolean high = false;
				for (TreePath path2 :paths) {
					path = (path2 != null) ? (TreePath) path2 : null;
					t = (path != null) ? (Object) path.getLastPathComponent() : null;
					
					if (t instanceof Option) {
						m_DataModel.removeFromPlan((Option)t);
					}
					if (t instanceof Treatment) {
						// An approved treatment, or a child of an approved parent, ends the
						// delete. Treatments already processed stay deleted.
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
				// The detailing editor is closed once, after the loop, if any top-level treatment
				// was deleted.
				if (high && previous!=null) {
					previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
				}
			}
		};
		m_PlanDel.setEnabled(false);
		
		m_SequenceAdd = new AbstractAction("Add New Visit") {
			public void actionPerformed(ActionEvent e) {
				// Visit names follow the same unique-number scheme as groups and plans.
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
				// Assumes the new visit is appended as the last row.
				m_SequenceRightTreeTable.setRowSelectionInterval(m_SequenceRightTreeTable.getRowCount()-1, m_SequenceRightTreeTable.getRowCount()-1);
				m_SequenceRightTreeTable.scrollRectToVisible(m_SequenceRightTreeTable.getCellRect(m_SequenceRightTreeTable.getRowCount()-1, 0, true));
				m_SequenceRightTreeTable.repaint();
			}
		};
		
		m_SequenceDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_SequenceRightTree.getSelectionPaths();
				if (paths==null) return;
				for (TreePath path2 :paths) {
					path = (path2 != null) ? (TreePath) path2 : null;
					t = (path != null) ? (Object) path.getLastPathComponent() : null;
				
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
		
		
		m_TreatmentToVisit = new AbstractAction("Add Treatment To Visit") {
			public void actionPerformed(ActionEvent e) {
				Visit visit = null; 
				TreePath path;
				TreePath[] paths = m_SequenceRightTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path2 :paths) {
						path = (path2 != null) ? (TreePath) path2 : null;
						Object t = (path != null) ? (Object) path.getLastPathComponent() : null;
						// The target visit is either the selected visit or the visit that holds
						// the selected treatment. The first direct Visit selection wins.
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
				if (visit==null) return;
				
				paths = m_SequenceLeftTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path2 :paths) {
						path = (path2 != null) ? (TreePath) path2 : null;
						Object t = (path != null) ? (Object) path.getLastPathComponent() : null;
						if (t!=null && t instanceof Treatment) {
							int oldsel = m_SequenceRightTreeTable.getSelectedRow();
							m_DataModel.addToVisit(visit, (Treatment)t, true);
							// The old row is restored after the add. A row that no longer exists
							// throws, and that exception is ignored.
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
		
		m_ScheduledTreatmentDel = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				Object t;
				TreePath path;
				TreePath[] paths = m_SequenceLeftTree.getSelectionPaths();
				if (paths!=null) {
					for (TreePath path2 :paths) {
						path = (path2 != null) ? (TreePath) path2 : null;
						t = (path != null) ? (Object) path.getLastPathComponent() : null;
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
		
		m_ApprovePhase = new AbstractAction("Approve Phase") {
			public void actionPerformed(ActionEvent e) {
				String phase = null;
				Object t;
				TreePath path;
				path = m_SelectedPlanTree.getSelectionPath();
				t = (path != null) ? (Object) path.getLastPathComponent() : null;
				// Phase nodes in the selected-plan tree are plain String titles.
				if (t instanceof String) {
					phase = new String((String)t);
				}
				// Approved phases carry a "<approved>" prefix, which is 10 characters and is
				// dropped before matching.
				if (phase.startsWith("<approved>")) {
					phase = phase.substring(10, phase.length());
				} 
				int phasei = -1;
				// The title is mapped back to a phase number: 1 to 3 from the plan-type-specific
				// titles, 0 for "Phase n/a". Any other string leaves the action with no effect.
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
				
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
				// Permission 100 is required. A null user means the dialog was cancelled, so no
				// error is shown.
				if (user==null || !user.hasPermission(100)) {
					if (user!=null) {
						JOptionPane.showMessageDialog(m_DR.getMainFrame(), "User '"+user.getName()+"' does not have the rights necessary\n"+
													  "to approve clinical info.", "No Approve Clinical Info rights error", JOptionPane.ERROR_MESSAGE);
					}
					return;
				}
				LinkedList<CTreatmentPlan.ApprovalInfo> al = null;
				switch (phasei) {
					case 1 : al = m_TheCPlan.m_Phase1Approvers; break;
					case 2 : al = m_TheCPlan.m_Phase2Approvers; break;
					case 3 : al = m_TheCPlan.m_Phase3Approvers; break;
				}
				// If the same person already approved this phase, the user must confirm a second
				// approval.
				for (CTreatmentPlan.ApprovalInfo ai : al) {
					if (ai.m_ApprovedBy==user.getPersonID()) {
						int res = JOptionPane.showConfirmDialog(m_Panel, "<html>Do you want to add another Approval by the same person?", "Phase Already Approved By "+DentalNotesMgr.getName(user.getPersonID()), JOptionPane.OK_CANCEL_OPTION); 
						if (res==JOptionPane.CANCEL_OPTION) return;					
						break;
					}
				}
				LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
				// The approval is recorded on the plan, on each treatment of the phase, and as one
				// persisted attribute per treatment.
				m_TheCPlan.addApprover(phasei, user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
				for (Treatment tt : trs) {
					tt.addApproval(user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
					PlanAttr type = new PlanAttr(); //always add approved attr to TP
					type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					// Step attributes are stored as 300 plus the step type. The value is
					// "date;time;personId".
					type.setAttrType(300+PlanStepType.ADD_APPROVAL.intValue());
					type.setIntValue(tt.getID());
					type.setStringValue(RxTimeTools.getDateInt()+";"+RxTimeTools.getTimeInt()+";"+user.getPersonID());
					attrs.add(type);
				}
				// Only the attributes returned by the insert are kept on the plan.
				m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				m_SelectedPlanTreeTable.repaint();
			}
		};
		m_ApprovePhase.setEnabled(false);
		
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
				// Each help shower is removed as a listener after the first manual show, so it
				// does not pop up again automatically on that page.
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
		
		final AbstractAction m_ShowDetail = new AbstractAction("Show Detail") {
			public void actionPerformed(ActionEvent e) {
				m_DataModel.setShowDetail(m_ShowDetailCheckBox.isSelected());
			}
		};
		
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
		// The "by discipline" box is inserted at index 1 of the button panel and starts checked.
		m_ShowByDisciplineCheckBox = new JCheckBox(m_ShowByDiscipline);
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
		// Builds the whole treatment-plan editor: the plan list tab, the six step tabs, every
		// action, the tree selection listeners and the cell renderers. It reads the static m_DR,
		// so m_DR must be set before this runs.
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
		optionsPage.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {	}
			public void componentMoved(ComponentEvent e) {}
			public void componentResized(ComponentEvent e) {}
			public void componentShown(ComponentEvent e) {
				if (m_ViewMode) return; //save unnecessary checking if we are in view mode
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
				
				// The warning appears only when coming from Step 2 (tab 2), with the panel visible
				// and the plan not approved. Nodes are matched to group members by their note, not
				// by identity.
				if (!notgrouped.isEmpty() && m_LastTab==2 && mainLevel.isShowing() && !m_TheCPlan.m_Approved) {
					 Object [] options = {"Continue", "Show"};
					 String problems = "<html><br>The Following Problem List entries are not grouped yet:<br><br>";
					 int i=0;
					 for (Node p : notgrouped) {
						 String probs = p.toString();
						 // Strips a leading "<html>" (6 characters) and a trailing "</html>" (7
						 // characters) so the entries can be embedded in one HTML message. Each
						 // entry is capped at 100 characters.
						 if (probs.toLowerCase().startsWith("<html>")) probs = probs.substring(6, probs.length());
						 if (probs.toLowerCase().endsWith("</html>")) probs = probs.substring(0, probs.length()-7);
						 if (probs.length()>100) probs = probs.substring(0,100)+"...";
						 problems+=(probs+"<br>");
						 // At most 16 entries are listed. For example, with 20 ungrouped entries,
						 // 16 are shown followed by "...4 more ...".
						 if (++i>15) {
							 problems+="..."+(notgrouped.size()-16)+" more ...<br>";
							 break;
						 }
					 }
					 problems+="<br>Are you sure you want to continue?";
					 int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), problems,
					 "Non Grouped Problems Found", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					 null, options, options[1]);
					 // Option 1 ("Show") returns to Step 2. It also sets m_NonGroupedCanceled,
					 // which makes the source tree renderer highlight the ungrouped entries.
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
		// The same plan help shower is moved to the short plans page, so it ends up attached to
		// whichever page was set last.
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
							// Adding to a group is enabled only if a problem is selected on the
							// source side, which m_NoProblem being enabled signals.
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
		m_GroupsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = m_GroupsTree.getSelectionPath();
				if (path!=null) {
					Object selection = (path != null) ? (Object) path.getLastPathComponent() : null;
					Group g = null; 
					if (path.getLastPathComponent() instanceof Group) {
						g = (Group)path.getLastPathComponent();
					}
					if (path!=null && selection!=null && path.getParentPath()!=null) {
						TreePath ppath = path.getParentPath();
						// Walks up from any selected descendant to its owning Group, so selecting
						// an option or treatment still selects that group.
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
				Object selection = (path != null) ? (Object) path.getLastPathComponent() : null;
				if (selection instanceof Option) {
					setSelectedOption((Option)selection);
				}
				if (selection instanceof Treatment) {
					Treatment t = (Treatment)selection; 
					setupDetailing(t, true, true, false); 
				}
			}
		});
		
		m_OptionsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// Add-option-to-plan needs a Plan selected in the planning tree and an Option in
				// the options tree. Both listeners recompute this.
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
						// Selecting a plan in the short view makes it the target for adding
						// problems.
						m_DataModel.setSelectedShortPlan((Plan)path.getLastPathComponent());
					}
				}
				m_PlanningPanelSelect.setEnabled(sel);
				if (path!=null && (path.getLastPathComponent() instanceof Treatment)) {
					Treatment t = (Treatment)path.getLastPathComponent();
					if (t.m_TParent==null) m_ShortPlanSetPhase.setEnabled(true); 
					// In short plans, selecting a treatment opens detailing without switching
					// views.
					if (m_DataModel.m_IsShort) setupDetailing(t, true, false, false); //dont change view on selection	
					else setupDetailing(t, true, true, false);
				} else {
					m_ShortPlanSetPhase.setEnabled(false);
					if (path!=null && (path.getLastPathComponent() instanceof Node)) {
						ADentalNote note = ((Node)path.getLastPathComponent()).getNote();
						if (note!=null) m_DR.getModel().setSelection(note.getSelection());
					}
						
				}
				
				// Deferred so the selection change finishes first. A nodes-changed event is then
				// fired for every plan still in the tree, to refresh plan rows that render
				// selection-dependent text.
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
		// One listener is shared by the long and short planning trees. It reads m_PlanningTree,
		// the one currently active.
		m_LongPlanningTree.getSelectionModel().addTreeSelectionListener(planningTreeListener); 
		m_ShortPlanningTree.getSelectionModel().addTreeSelectionListener(planningTreeListener);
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
		
		mainLevel = new JTabbedPane() {
		
		};
		
		mainLevel.getModel().addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent ce) {
		    	int ind = mainLevel.getSelectedIndex();
		    	if (ind!=m_CurTab) {
		    		m_LastTab = m_CurTab;
		    		// Leaving Step 1 for a later step shows a reminder to check the diagnoses,
		    		// unless the plan is approved or only being viewed.
		    		if (m_LastTab==1 && ind>1 && !m_ViewMode && m_TheCPlan!=null && !m_TheCPlan.m_Approved) TreatmentPlanDataModel.showInfo("Check that all relevant Diagnoses have been entered\nbefore proceeding to Step 2 or further.", "Check Diagnoses");
		    		m_CurTab = ind;
		    		// Short plans have only tabs up to 3, and their plan content shows on tabs 2
		    		// and 3. Long plans show it on tabs 3 to 6.
		    		if (m_DataModel.m_IsShort) {
		    			if (ind==2 || ind==3) showPlanContent(true);
		    			else showPlanContent(false); 
		    		}
		    		else {
		    			if (ind==3 || ind==4 || ind==5 || ind==6) showPlanContent(true);
		    			else showPlanContent(false);
		    		}
		    		// Every tab change saves the plan. Saves away from the list run on a
		    		// background thread. Switching to the list (tab 0) saves synchronously, so the
		    		// list table shows the saved state.
		    		if (ind!=0) {
		    			Thread planSave = new Thread(new Runnable() {
		    				public void run() {
			    			
					    			if (m_SavingPlan) {
					    				System.out.println("TreatmentPlanPanel:planSave:waiting...");
					    				int c = 0;
					    				// Waits for a previous save at most 100 times 100 ms,
					    				// about 10 s, and then saves anyway.
					    				do {										  //wait a maximum of 10s for previous save
					    					try { Thread.sleep(100); } catch (InterruptedException ex) {}
					    					c++;
					    				} while (m_SavingPlan && c<100); 
					    			}
					    			savePlan(true, null, false);
					    			resetPlanListTable();
					    		}
		    			});
		    			planSave.start();
		    		} else {
		    			m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    			savePlan(true, null, false);
		    			resetPlanListTable();
		    			m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    		}
		    	}
		    }
		});
		
		// Hierarchy changes, such as the panel being hidden or removed, save the open plan without
		// the tab-change flag.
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
		final AbstractAction m_Edit = new AbstractAction("Edit") {
			public void actionPerformed(ActionEvent e) { 
				// View and Edit share one action. Only the Edit button switches to edit mode, and
				// every other source opens read-only.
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
				 
				// A plan type above 1 is a short plan. The order matters: reset, then rebuild the
				// findings, then replay the stored steps.
				resetPlan(true, m_TheCPlan.m_PlanType>1, m_TheCPlan.m_PlanType);
                 
				parseOralStatus();
		        
		        replayPlan();
		        mainLevel.setSelectedIndex(1);
			}
		};
		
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
				if (r==JOptionPane.CANCEL_OPTION) return;
				boolean openplandel = false;
				LinkedList<TreatmentPlan> removetps = new LinkedList<TreatmentPlan>();
				// Plans with a reference are linked versions. Every plan that is the referenced
				// one or shares its reference is deleted together.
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
				// If the open plan was deleted, the last remaining plan is opened. With no plans
				// left, an empty general plan is shown.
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
		
		final AbstractAction m_Start = new AbstractAction("Start New Plan") {
			public void actionPerformed(ActionEvent e) {  
				Object[] options = {"Start", "Cancel"};
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), null, "Start New "+m_PlanTypes.getSelectedItem()+ " Plan",
			    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				// Index 1 is "Cancel".
				if (n==1 || n==2) return;
				m_ViewMode = false;
				boolean shortplan = false;
				int planType = 1;
				// Combo index to plan type: 0 is the general long plan (type 1), and indexes 1 to
				// 4 are the short types 2 to 5.
				if (m_PlanTypes.getSelectedIndex()==1) {shortplan=true; planType = 2; }
				if (m_PlanTypes.getSelectedIndex()==2) {shortplan=true; planType = 3; }
				if (m_PlanTypes.getSelectedIndex()==3) {shortplan=true; planType = 4; }
				if (m_PlanTypes.getSelectedIndex()==4) {shortplan=true; planType = 5; }
				resetPlan(true, shortplan, planType);
				m_PlanSteps = new LinkedList<PlanStepUnit>();
				String planname = "Plan "+RxTimeTools.formatDate(m_Date);
				// m_SavingPlan is held while the plan row and its attributes are created, so a
				// background tab-change save waits for them.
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
					// Attribute type 400 stores the plan type on the plan record.
					type.setAttrType(400); // plan type attribute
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
		
		final AbstractAction m_CopyP = new AbstractAction("Copy") {
			public void actionPerformed(ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				
				Object[] options = {"Copy", "Cancel"};
				String version = "Create a copy of the plan "+plan.m_Plan.getPlanTitle();
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), version, "Copy Plan",
			    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n==1 || n==2) return;
				
				m_TheCPlan = plan;
				resetPlan(true, m_TheCPlan.m_PlanType>1, m_TheCPlan.m_PlanType);
				parseOralStatus();
		        replayPlan();
		        
		        m_ViewMode = false;
		        for (Group g : m_DataModel.m_Groups) {
		        	for (Option o : g.m_Options) {
		        		// A copy starts unapproved. Approval flags are cleared in groups, plans
		        		// and the selected plan before the steps are saved.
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
				// The update stamps, the id and the reference are reset, so the copy is stored as
				// a new, unlinked plan.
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
					type.setAttrType(400); // plan type attribute
					type.setIntValue(TreatmentPlanDataModel.m_PlanType);
					attrs.add(type);
					m_TheCPlan.m_PlanType = TreatmentPlanDataModel.m_PlanType;
					// Here the attribute list is replaced, not appended, with what the insert
					// returned.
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
					// Blank or unchanged titles are ignored.
					if (output!=null && output.trim().length()>0 && !output.equals(plan.m_Plan.getPlanTitle())) {
						plan.m_Plan.setPlanTitle(output);
						m_DR.updateTreatmentPlan(plan.m_Plan, true);
						resetPlanListTable();
					}
				}
			}
		};
		m_RenameP.setEnabled(true);
		
		final AbstractAction m_ApproveP = new AbstractAction("Approve Plan") {
			public void actionPerformed(ActionEvent e) {
				int row = m_PlanListTable.getSelectedRow();
				if (row<0) return;
				CTreatmentPlan p = m_CurrentCPlanList.get(row);
				boolean iscurrent = false; 
				// Only the plan currently open in the editor can be approved.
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
						// At most 11 non-phased treatments are listed before "...".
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
			    // Approval covers phase 1 if it has treatments, otherwise phase 2. The help text
			    // above states the same choice.
			    int phasetocheck = 1;
			    if (trs.isEmpty()) phasetocheck = 2;
			    for (Treatment t : cp.m_Treatments) {
			    	if (t.getPhase()!=null) {
			    		int phase = Node.phaseToInt(t.getPhase());
			    		if (phase==phasetocheck) {
			    			t.addApproval(user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
					    	PlanAttr type = new PlanAttr(); //always add approved attr to TP
			    			type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
							type.setAttrType(300+PlanStepType.ADD_APPROVAL.intValue());
							type.setIntValue(t.getID());
							type.setStringValue(RxTimeTools.getDateInt()+";"+RxTimeTools.getTimeInt()+";"+user.getPersonID());
							attrs.add(type);
			    		}
			    	}
			    }
			    PlanAttr type = new PlanAttr(); //always add approved attr to TP
				type.setPlanID(m_TheCPlan.m_Plan.getPlanID());
				type.setAttrType(300+PlanStepType.SET_APPROVED.intValue());
				type.setIntValue(RxTimeTools.getDateInt());
				type.setDoubleValue(RxTimeTools.getTimeInt()); 
				type.setStringValue(""+user.getPersonID());
				attrs.add(type);
				m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				// The approver is recorded for the whole plan (phase 0) and for the phase
				// approved, using the date and time stored in the attribute.
				m_TheCPlan.addApprover(0, user.getPersonID(), type.getIntValue(), (int)type.getDoubleValue());
				m_TheCPlan.addApprover(phasetocheck, user.getPersonID(), type.getIntValue(), (int)type.getDoubleValue());
				resetPlanListTable();
			}
		};
		m_ApproveP.setEnabled(false);
		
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
		// Required for getToolTipText on this table to be called at all.
		ToolTipManager.sharedInstance().registerComponent(m_SelectedPlanTreeTable); //*important for tip to work
		
		m_CurrentPlanTypeComboBox = new JComboBox(types);
		spbuttons.add(m_CurrentPlanTypeComboBox, 0);
		spbuttons.add(Box.createHorizontalGlue(), 1);
		m_CurrentPlanTypeComboBox.setSelectedIndex(0);
		m_CurrentPlanTypeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				final int ind = m_CurrentPlanTypeComboBox.getSelectedIndex();
				// Choosing the type already shown does nothing.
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
						// A plan counts as the current one of its type if it has a SET_AS_CURRENT
						// attribute. If several match, the last in the list wins, and type 0
						// counts as general.
						if (attr.getAttrType()==PlanStepType.SET_AS_CURRENT.intValue()+300) {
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
				if (masteri<0) {
					JOptionPane.showMessageDialog(SwingUtilities.getRootPane(m_Panel), "Choose another plan type or create a new plan of this type.", "No Current Plan of Selected Type found", JOptionPane.ERROR_MESSAGE);
					// Resets the combo and shows an error when no current plan of the chosen type
					// exists.
					m_CurrentPlanTypeComboBox.setSelectedIndex(ind);
					return;
				}
				
				Object[] options = {"Continue", "Cancel"};
				int n = JOptionPane.showOptionDialog(SwingUtilities.getRootPane(m_Panel), null,
				"Change Current Plan", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				if (n==1 || n==2) return;
				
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
			            		// Unapproved top-level treatments open for detailing only for
			            		// users with permission 1 or 171. Child treatments never do.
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
			            	// Phase title rows are Strings, and only they enable phase approval.
			            	if (path!=null && (path.getLastPathComponent() instanceof String)) {
			            		m_ApprovePhase.setEnabled(true);
			            	}
			            	else m_ApprovePhase.setEnabled(false);
				        }
					}
				});
		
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
		
		
		
		
		BasicTreeUI basicTreeUI = (BasicTreeUI) m_SourceTree.getUI();
		// Indent passed to the multi-line renderers so wrapped text lines up past the tree
		// handles. It is both child indents plus twice the expand icon width plus 15 pixels.
		int childident = basicTreeUI.getRightChildIndent() + basicTreeUI.getLeftChildIndent() + 
				(basicTreeUI.getCollapsedIcon().getIconWidth()*2)+15;
		m_PListTree.setCellRenderer(new MultiLineCellRenderer(problemListLeft.getScrollPane(),childident) {
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				if (value instanceof String) {
					String v = (String)value;
					
					// Discipline folder rows show their item count. For example, a discipline with
					// one entry reads "Name (1 item)".
					int c = m_DataModel.m_PListDisciplines.get(v).size();
					value = v+" ("+c+(c==1?" item)":" items)");
				}
				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if (value instanceof Node && leaf && (c instanceof JLabel)) {
					JLabel l = (JLabel)c;
					Node n = (Node)value;
					if (n instanceof NonProblem) {
						NonProblem np = (NonProblem)n;
						// Bridged findings are indented by three spaces per bridge level, inserted
						// after the first 15 characters of the label HTML.
						if (np.m_BridgeInt>0) {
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
					// Findings already promoted to a problem, matched through m_OldId, get the
					// selected-problem icon.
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
		MultiLineCellRenderer cellr = new MultiLineCellRenderer(problemsLeft.getScrollPane(),childident) {
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				
				if (value instanceof String) {
					
					String[] c = TreatmentPlanDataModel.getCategories();
					String parent = (String)value;
					String s = null;
					boolean known = false;
					// Category rows are matched by identity against the model's category strings,
					// so the labels must be those same String instances.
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
						// Ungrouped entries are highlighted only after the user chose "Show" in
						// the ungrouped warning. The highlight starts after the leading "<html>"
						// (6 characters).
						if (!grouped && m_NonGroupedCanceled) {
							String y = sel?"<font bgcolor=\"#e1e773\">":"<font bgcolor=\"yellow\">";
							String o = n.toString();
							value = o.substring(0,6)+(y+o.substring(6,o.length())+"</font>")+nt;
						}
					} 
				}
				value = value.toString()+nt;
				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return c;
			}
		};
		m_SourceTree.setCellRenderer(cellr);
		m_ShortSourceTree.setCellRenderer(cellr);
		m_PSourceTree.setCellRenderer(cellr);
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
				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				return c;
			}
		});
		
		m_GroupsTree.setCellRenderer(new MultiLineCellRenderer(optionsLeft.getScrollPane(),childident) {
			
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return d;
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
				// These renderers return themselves rather than the component from super. The
				// caller relies on the renderer being that component.
				return this;
			}
		});
		m_OptionsTree.setCellRenderer(new MultiLineCellRenderer(optionsRight.getScrollPane(),childident) {
			
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				return d;
			}
			public Component getTreeCellRendererComponent(
	                JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				// Option dividers render as a spaced top rule with no icon.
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
		m_ShortPlanningTree.setCellRenderer(new PlanTreeCellRenderer(shortPlansRight.getScrollPane(), childident));
		m_LongPlanningTree.setCellRenderer(new PlanTreeCellRenderer(plansRight.getScrollPane(), childident));
		m_SelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(selectedPlan.getScrollPane(), childident));
		m_DetailSelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(currentPlan.getScrollPane(), childident));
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
		
		// Expands all trees once everything is built.
		expandAll();
		
	}
}
