package sytavio.txplan;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.LinkedList;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.TabDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.MenuPath;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;

public class TreatmentPlanPanel
	extends JPanel
	implements IPatientChangeListener, DentalNoteListener, AlertConditionListener
{
	static public DentalRecord m_DR;
	static private JTabbedPane m_TabPane;
	static private Component m_PxTab;
	static private Component m_PlanTab;
	static private Component m_HLPlanTab;
	static private Component m_SchedulingTab;

	private JTabbedPane mainLevel;
	public static TreatmentPlanDataModel m_DataModel;



	public TreeTableCellRenderer m_SourceTree;

	protected TreeTableCellRenderer m_GroupingTree;

	private TreeTableCellRenderer m_GroupsTree;
	protected TreeTableCellRenderer m_OptionsTree;
	protected TreeTableCellRenderer m_OptionalizingTree;
	protected TreeTableCellRenderer m_PlanningTree;
	public TreeTableCellRenderer m_DetailSelectedPlanTree;
	public TreeTableCellRenderer m_SelectedPlanTree;

	private JTreeTable m_OptionsTreeTable;
	private JTreeTable m_OptionalizingTreeTable;
	private Action m_OptionalizingPanelAdd;
	
	private boolean m_ViewMode;

	protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<PlanStepUnit>();

	private boolean m_OpeningMenu = false;

	/**
	 * Appends one SET_* plan step for each property that is set on the node. Blank strings,
	 * whitespace only, are skipped, and the steps are added in the fixed order price, prognosis,
	 * phase, completion date, completed.
	 */
	void addSets(Node o)
	{
		// Unlike the other fields, the cost estimate is not null-checked before trim, so
		// getCostEstimate must not return null.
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
		// The step is keyed on the completion text, but the value stored is the parsed date,
		// formatted in the default locale, or an empty string when no date is available.
		if(o.m_CompletionS != null && o.m_CompletionS.trim().length() > 0)
		{
			PlanStepUnit psu = new PlanStepUnit();
			psu.m_StepType = PlanStepType.SET_COMPLETION;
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

	ProgressMenuView previous = null;
	Treatment m_DetailingParent = null;

	/**
	 * Selecting the option that is already selected does nothing. Otherwise both option trees get
	 * a change event for the old and the new selection, so their highlighting repaints.
	 */
	void setSelectedOption(Option o)
	{
		Option oldoption = m_DataModel.getSelectedOption();
		if(o.equals(oldoption)) return;
		m_DataModel.setSelectedOption(o);
		BaseTreeModel model = (BaseTreeModel) m_OptionsTree.getModel();
		BaseTreeModel model2 = (BaseTreeModel) m_OptionalizingTree.getModel();
	
		// The old option is only notified in trees that still contain it.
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
		if(plantab)
		{
			// In view mode, plan-tab detailing is refused entirely, and no option is selected
			// either.
			if(m_ViewMode) return;
		}
		// A treatment that belongs to an option first makes that option the selected one.
		if(t.m_Parent != null && t.m_Parent instanceof Option)
			setSelectedOption((Option)t.m_Parent);
		
		Component ltab = null;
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
			// Only the patient tab is selected here. The plan tabs are added to the tab pane by
			// showPlanContent.
			if(!plantab)
			{
				if(m_TabPane.indexOfComponent(tab) >= 0)
				{
					m_TabPane.setSelectedComponent(tab);
				}
			}
			
			// Menu activation is deferred to the event thread after the current event, so the tab
			// switch above takes effect before the menu is opened and focused.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					DentalMenuItem menu = m_DR.getClinicalContent().getMenu(t.m_MenuID);
					ButtonDesc bd = m_DR.getClinicalContent().getButtonDesc(t.m_MenuID);
					int parentid = 0;
					if(t.m_TParent != null)
					{
						// Walk up the m_TParent chain; after the loop menu, bd and parentid belong
						// to the topmost ancestor, so the menu opened is the root treatment's menu
						// rather than t's own.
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

					// Only one progress menu stays open at a time: the one opened by the last call
					// is closed before a new one is activated.
					if(previous != null)
					{
						previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
					}

					// The selected option is saved here and restored at the end of the runnable,
					// so opening the menu leaves the option chosen by setSelectedOption in place
					// even if activation changes it.
					Option preo = m_DataModel.getSelectedOption();
					if(t.getSelection() != null) TreatmentPlanPanel.m_DR.getModel().setSelection(t.getSelection());
					m_DetailingParent = t;
					while(m_DetailingParent.m_TParent != null)
					{
						m_DetailingParent = m_DetailingParent.m_TParent;
					}
					if(bd != null)
					{
						try
						{
							// m_OpeningMenu is true only while the menu is being activated. If
							// activateMenu throws, the catch does not reset it, so it stays true.
							m_OpeningMenu = true;
							previous = m_DR.getMenuPanel().activateMenu(bd.getNoteType(), bd.getButtonType(), bd.getPrefix1(), bd.getPrefix2(), menu, 0, plantab, highLevel, !plantab, scheduling, true);
							m_DR.getModel().setCurrentMenu( previous);
							m_DR.getDentalNotesMgr().setGroupID(m_DR.getDentalNotesMgr().generateFreeGroupID());
							m_OpeningMenu = false;
						}
						catch (Exception e)
						{
							e.printStackTrace(System.out);
							System.out.println("TreatmentPlanPanel:setupDetailing:autoexecute menu");
						}
					}
					
					if(t.m_TParent != null)
					{
						// The path is built leaf first, so index 0 is t's menu ID and index size-1
						// is the root's. For example, a chain root 10, child 20, leaf 30 gives
						// [30, 20, 10], and the loop below walks j from 1 down to 0, expanding 20
						// and then 30 under the opened root.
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
						// Expansion runs only when a menu was opened and its top item has
						// children. Each match becomes the new root, so the next level is searched
						// beneath it.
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

	void editColumn(JTreeTable treetable, TreeTableCellRenderer tree, int col)
	{
		TreePath[] paths = tree.getSelectionPaths();
		// getSelectionPaths returns null when nothing is selected. Each selected treatment, plan,
		// option or visit row starts an edit in column col.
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
		return added;
	}

	private Component[] m_NonPlanTabs = null;
	private String[] m_NonPlanTabNames = null;

	public void showPlanContent(boolean show)
	{
		if(show)
		{
			// The plan views are main-level indexes 3 to 6 in the full layout and 2 to 3 in the
			// short one. Any other index leaves the tab pane unchanged, but the menus are still
			// deactivated below.
			if((!TreatmentPlanDataModel.m_IsShort && (mainLevel.getSelectedIndex() == 3 || mainLevel.getSelectedIndex() == 4 || mainLevel.getSelectedIndex() == 5 || mainLevel.getSelectedIndex() == 6)) || (TreatmentPlanDataModel.m_IsShort && (mainLevel.getSelectedIndex() == 2 || mainLevel.getSelectedIndex() == 3)))
			{
				// The original tab set is captured only once, the first time plan content is
				// shown, so repeated calls keep restoring the same set and never save the single
				// plan tab in its place.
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
				if(TreatmentPlanDataModel.m_IsShort)
				{
					// In the short layout index 3 is scheduling, and index 2 is the low-level
					// plan.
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
			// Restoring is a no-op until plan content has been shown once.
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
		// Every path ends by closing all open menus, including the case where no tabs change.
		m_DR.getMenuPanel().deactivateAllMenus();
	}

	public void selectGroup(Group group)
	{
		m_DataModel.setSelectedGroup(group);
		expandTree(m_OptionalizingTree);
		m_OptionalizingPanelAdd.setEnabled(true);
		// The selectGroup call just above must have stored a group, because its name is read here.
		String colname = "Options for " + m_DataModel.getSelectedGroup().getName();
		((TreeTableModelAdapter)m_OptionalizingTreeTable.getModel()).setColumnName(0, colname);
		m_OptionalizingTreeTable.getTableHeader().resizeAndRepaint();
		m_OptionalizingTreeTable.repaint();
		m_GroupingTree.invalidate();
		m_GroupingTree.repaint();
		m_GroupsTree.invalidate();
		m_GroupsTree.repaint();
	}
	
	public void showTab(int index)
	{
		mainLevel.setSelectedIndex(index);
		
	}
	
	/**
	 * The scheduling tab sits at main-level index 3 in the short layout and at index 6 in the full
	 * one, matching showPlanContent.
	 */
	public boolean inSchedulingTab()
	{
		if(mainLevel.getSelectedIndex()==3 && TreatmentPlanDataModel.m_IsShort) return true;
		if(mainLevel.getSelectedIndex()==6 && !TreatmentPlanDataModel.m_IsShort) return true;
		return false;
	}
}
