/*
 * Central model behind the treatment-planning panel. It holds the patient lists (alerts, concerns,
 * problems, diagnoses, prognoses, etiologies, consultations, treated and non-problems), the
 * groups, options and plans built from them, the current plan and the visits it is scheduled into,
 * and it builds the eleven Swing tree models that display them. Each add or remove method changes
 * a list, registers the affected tree models in the node's user-object list, fires insert, remove
 * or structure events on every model that shows the node, and refreshes the attached tree tables.
 * Data flows from problems to groups, options and plans, then into a current-plan copy for
 * detailing and sequencing into visits. Short mode (m_IsShort) keeps one group and one option per
 * plan and puts a plan's treatments directly on the plan.
 */
package sytavio.txplan.datamodel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import sytavio.enums.AreaType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.txplan.JTreeTable;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.txplan.TreeTableModel;

/**
 * This datamodel is composed by the different UI structures.
 */
public class TreatmentPlanDataModel {

	/**
	 * These three fields are static and are assigned by the constructor, so creating a second data
	 * model overwrites them for every instance. The static helpers, such as getPhaseTreatments,
	 * read m_PlanType from here. m_Parent owns every dialog and supplies the panel's tree tables
	 * and clinical content.
	 */
	public static TreatmentPlanPanel m_Parent;
	public static boolean m_IsShort;//short treatment plans enforced data structure/UI changes
	public static int m_PlanType;
	
	/**
	 * The tree models below read these lists live, by index, on every query, so a change shows up
	 * at the next repaint. Each add method first rejects an item the list already contains
	 * (LinkedList.contains, so by equals).
	 */
	public LinkedList<MedicalAlert> m_MedicalAlerts = new LinkedList<MedicalAlert>();
	public LinkedList<Problem> m_Problems = new LinkedList<Problem>();
	public LinkedList<Diagnosis> m_Diagnoses = new LinkedList<Diagnosis>();
	public LinkedList<Prognosis> m_Prognoses = new LinkedList<Prognosis>();
	public LinkedList<Etiology> m_Etiologies = new LinkedList<Etiology>();
	public LinkedList<ChiefConcern> m_ChiefConcerns = new LinkedList<ChiefConcern>();
	public LinkedList<Consultation> m_Consultations = new LinkedList<Consultation>();
	public LinkedList<NonProblem> m_NonProblems = new LinkedList<NonProblem>();
	public LinkedList<Node> m_TreatedProblems = new LinkedList<Node>();
	public LinkedList<Group> m_Groups = new LinkedList<Group>();
	public LinkedList<Plan> m_Plans = new LinkedList<Plan>();
	/**
	 * Holds zero or one plan. setCurrentPlan swaps in a new one-element list, and getCurrentPlan
	 * returns its first element, or null when the list is empty.
	 */
	public LinkedList<Plan> m_SelectedPlan = new LinkedList<Plan>();
	/**
	 * Visit names follow list position ("Visit 1", "Visit 2", ...). removeVisit and refreshVisits
	 * reapply them.
	 */
	public LinkedList<Visit> m_Visits = new LinkedList<Visit>();

	public int getGroupCount() {
		return m_Groups.size();
	}

	public int getPlanCount() {
		return m_Plans.size();
	}
	
	public int getVisitCount(){
		return m_Visits.size();
	}

	/**
	 * Offers a single "Close" button and ignores the returned choice, so the dialog only informs.
	 */
	public static void showInfo(String txt, String title) {
		JOptionPane.showOptionDialog(m_Parent, txt, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
				null, new String[] { "Close" }, 0);
	}

	public Plan getCurrentPlan(){
		if (m_SelectedPlan.size() > 0)
				return m_SelectedPlan.getFirst();
		else
			return null;
	}
	
	public void setCurrentPlan(Plan plan) {
		setCurrentPlan(plan, true);
	}
	
	/**
	 * Works in three stages: confirm and retract the previous selection from the detail and
	 * summary trees, build the object that becomes current, then announce it and rebuild the
	 * later-step models. With notify false, no dialog appears, any existing selection is replaced
	 * silently, and the reselect block is skipped entirely.
	 */
	public void setCurrentPlan(Plan plan, boolean notify) {

		// Reselecting the plan that is already current. After confirmation, the old entry is
		// removed and the list is left empty here, so the replace block that follows does not run
		// a second time.
		if (m_SelectedPlan.contains(plan) && notify) {
			String upcoming = m_IsShort?"Step 3. Sequence/Schedule":"Steps 5. Detailing and 6. Sequence/Schedule";
			String warning = "<html><br><b>WARNING: Reselecting this plan as the Current Plan will clear all entries in "+upcoming+"!</b><br>"
					+ "<br>Do you want to refresh the current Selected Plan with this one?";
			int i = JOptionPane.showOptionDialog(m_Parent, warning,
					"This Plan is already the Selected Plan",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, new String[] {
							"Refresh", "Cancel" }, 1);
			// Only the Cancel button (index 1) stops here. Any other return value, including -1
			// when the dialog is closed, continues with the refresh.
			if (i == 1)
				return;

			// create an event, so treetable can handle the changes
			Plan presel = m_SelectedPlan.getFirst();
			m_SelectedPlan.clear();
			// A removal event is fired only on a tree that can still produce a path to the old
			// plan.
			if (m_DetailSelectedPlanTree.getPathTo(presel) != null) {
				TreeModelEvent e = m_DetailSelectedPlanTree.createEvent(presel);
				m_DetailSelectedPlanTree.fireTreeNodesRemoved(e);
			}
			if (m_SelectedPlanTree.getPathTo(presel) != null) {
				TreeModelEvent e = m_SelectedPlanTree.createEvent(presel);
				m_SelectedPlanTree.fireTreeNodesRemoved(e);
			}
		}
		// Replacing a different, already selected plan. The same confirmation and removal events
		// apply, but here they are read from the plan still in the list.
		if (m_SelectedPlan.size() > 0) {
			String upcoming = m_IsShort?"Step 3. Sequence/Schedule":"Steps 5. Detailing and 6. Sequence/Schedule";
			
			String warning = "<html><br><b>WARNING: Replacing an already selected Current Plan will clear all entries in "+upcoming+"!</b><br>"
					+ "<br>Do you want to replace the current Selected Plan with this one?";

			if (notify) {
				int i = JOptionPane.showOptionDialog(m_Parent, warning,
						"Replace Selected Plan", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, new String[] {
								"Replace", "Cancel" }, 1);
				if (i == 1)
					return;
			}

			// create an event, so treetable can handle the changes
			
			if (m_DetailSelectedPlanTree.getPathTo(m_SelectedPlan.getFirst()) != null) {
				TreeModelEvent e = m_DetailSelectedPlanTree.createEvent(m_SelectedPlan.getFirst());
				m_DetailSelectedPlanTree.fireTreeNodesRemoved(e);
			}		
			if (m_SelectedPlanTree.getPathTo(m_SelectedPlan.getFirst()) != null) {
				TreeModelEvent e = m_SelectedPlanTree.createEvent(m_SelectedPlan.getFirst());
				m_SelectedPlanTree.fireTreeNodesRemoved(e);
			}
		}

		// A fresh list replaces the old one instead of clearing it, so any list obtained earlier
		// keeps the previous plan.
		m_SelectedPlan = new LinkedList<Plan>();
		Plan p = null;
		// Short mode makes the passed plan itself current. Its m_Treatments is rebuilt by
		// concatenating the option treatments in option order, for example options [A,B] and [C]
		// give [A,B,C]. The option, the plan and m_SelectedShortPlan therefore share the same
		// Treatment objects.
		if (m_IsShort) {
			p = plan;
			//short plan treatments are all at plan and not stored at options
			LinkedList<Treatment> tlst = new LinkedList<Treatment>();
			for (Option o:p.m_Options) {
				tlst.addAll(o.m_Treatments);
			}
			p.m_Treatments = tlst;
			
			m_SelectedShortPlan = p;
		} else {
			// Long mode works on a clone of the plan. It sets the summary flag and blanks the cost
			// estimate, and it gives the plan a treatment list made of Treatment.clone() results
			// with blank cost estimates, never the options' own Treatment objects.
			p = (Plan) plan.clone();
			p.m_HasSummary = true;
			
			System.out.println("SetCurrentPlan:nulling costestimate:"+p.m_CostEstimate);
			
			p.m_CostEstimate = "";
			
			LinkedList<Treatment> tlst = new LinkedList<Treatment>();
			for (Option o:p.m_Options) {
				for (Treatment t:o.m_Treatments) {
					//clone treatments of each option
					Treatment nt = (Treatment)t.clone();
					nt.setCostEstimate("");
					tlst.add(nt);
				}
				//second pass
				//patch parents with clone parent references
				for (Treatment t:o.m_Treatments) {
					// Second pass. For each source treatment that has a parent, it finds the clone
					// carrying the parent's ID and points the matching clone's m_TParent at it, so
					// the copied hierarchy links clones together. Matching by ID relies on this
					// option's clones still having their source IDs, which holds because
					// renumbering comes after. When no clone matches, the clone keeps the
					// m_TParent that clone() gave it.
					if (t.m_TParent!=null) {
						Treatment newparent = null;
						for (Treatment nt:tlst) {
							if (nt.getID() == t.m_TParent.getID()) {
								newparent = nt;
								break;
							}
						}
						if (newparent!=null)
							for (Treatment nt:tlst) {
								if (nt.getID() == t.getID()) {
									nt.m_TParent = newparent;
									break;
								}
							}
					}
				}
				//third pass, set new IDs
				for (Treatment t:tlst) {
					// Third pass. Every clone collected so far gets an ID from
					// DentalNotesMgr.generateFreeGroupID(). The loop sits inside the option loop,
					// so with several options it runs once per option over the growing list.
					t.m_ID = DentalNotesMgr.generateFreeGroupID();
				}
			}
			
			p.m_Treatments = tlst;
		}
		
		m_SelectedPlan.add(p);

		// add new listeners
		((LinkedList) p.getUserObject()).add(m_DetailSelectedPlanTree);
		((LinkedList) p.getUserObject()).add(m_SelectedPlanTree);

		// Helper nodes wrapping the plan are reported as insertions into the detail tree.
		// resetSelectedPlans(false), called right after, then rebuilds the detail, summary and
		// both sequence models from this plan.
		TreeModelEvent e = m_DetailSelectedPlanTree
				.createEvent(new ProblemHelper(p));
		m_DetailSelectedPlanTree.fireTreeNodesInserted(e);

		TreeModelEvent e1 = m_DetailSelectedPlanTree
				.createEvent(new OptionHelper(p));
		m_DetailSelectedPlanTree.fireTreeNodesInserted(e1);

		resetSelectedPlans(false);
		
		// The closing message names the tab where work continues, which differs between short and
		// long mode, and its title uses the plan's name.
		if (notify){
			if (!m_IsShort)
				showInfo("<html>This Plan was selected as the Current Plan.<br>It can be further detailed at the 'Step 5. Detailing Selected Plan' tab.", plan.getName() + " Selected");
			else
				showInfo("<html>This Plan was selected as the Current Plan.<br>Enter Phases for all Treatments before advancing to the 'Step 3. Sequence/Schedule' tab.", plan.getName() + " Selected");			
		}
	}
	
	//rebuilds the summary and sequence tree models,
	//the detail tree model only if sequenceonly is false
	public void resetSelectedPlans(boolean sequenceonly) {
		// With no current plan nothing is rebuilt, and every model keeps showing its previous
		// contents.
		if (m_SelectedPlan.isEmpty())
			return;

		Plan p = m_SelectedPlan.getFirst();
		
		if (!sequenceonly){
			//Detail
			//recreate the model, keeping the existing tree table
			JTreeTable dstt = m_DetailSelectedPlanTree.getTreeTable();
			m_DetailSelectedPlanTree = new PlanBaseTreeModel("5.Detail", this, new String [] {"Name", "Prognosis", "Cost Estimate", "Phase"}, 1);
			m_Parent.m_DetailSelectedPlanTree.setModel(m_DetailSelectedPlanTree);
			m_DetailSelectedPlanTree.setTreeTable(dstt);
			// Only the detail model allows sorting. The summary and both sequence models are
			// created with sorting off.
			m_DetailSelectedPlanTree.setCanSort(true);
		
			// Trees are expanded only while the panel is visible. The table data refresh happens
			// either way.
			if (m_Parent.isVisible())
				TreatmentPlanPanel.expandTree(m_DetailSelectedPlanTree.getTreeTable().getTree());			
			AbstractTableModel mo = (AbstractTableModel) m_DetailSelectedPlanTree	.getTreeTable().getModel();
			mo.fireTableDataChanged();
		}
		//Summary
		JTreeTable stt = m_SelectedPlanTree.getTreeTable();
		m_SelectedPlanTree = new PlanBaseTreeModel("Current", this, new String [] {"Name", "Prognosis", "Cost Estimate", "Phase", "Completion Date", "Completed"}, 2);
		m_Parent.m_SelectedPlanTree.setModel(m_SelectedPlanTree);
		m_SelectedPlanTree.setTreeTable(stt);
		m_SelectedPlanTree.setCanSort(false);

		if (m_Parent.isVisible())
			TreatmentPlanPanel.expandTree(m_SelectedPlanTree.getTreeTable().getTree());			
		AbstractTableModel mo = (AbstractTableModel) m_SelectedPlanTree	.getTreeTable().getModel();
		mo.fireTableDataChanged();
		//Left
		JTreeTable slt = m_SequenceLeftTree.getTreeTable();
		// createSequenceLeftModel and createSequenceRightModel assign the fields themselves, which
		// is why the old tables are read before those calls.
		createSequenceLeftModel();
		m_Parent.m_SequenceLeftTree.setModel(m_SequenceLeftTree);
		m_SequenceLeftTree.setTreeTable(slt);
		m_SequenceLeftTree.setCanSort(false);
		//Right
		JTreeTable srt = m_SequenceRightTree.getTreeTable();
		createSequenceRightModel();
		m_Parent.m_SequenceRightTree.setModel(m_SequenceRightTree);
		m_SequenceRightTree.setTreeTable(srt);
		m_SequenceRightTree.setCanSort(false);

		if (m_Parent.isVisible())
			TreatmentPlanPanel.expandTree(m_SequenceLeftTree.getTreeTable().getTree());			
		if (m_Parent.isVisible())
			TreatmentPlanPanel.expandTree(m_SequenceRightTree.getTreeTable().getTree());			
		mo = (AbstractTableModel) m_SequenceLeftTree.getTreeTable().getModel();
		mo.fireTableDataChanged();
		mo = (AbstractTableModel) m_SequenceRightTree.getTreeTable().getModel();
		mo.fireTableDataChanged();
	}
	
	public Visit addVisit(Visit visit) {
		// Returns null for a visit already in the list, without firing any event.
		if (m_Visits.contains(visit))
			return null;

		m_Visits.add(visit);

		TreeModelEvent e = m_SequenceRightTree.createEvent(visit);
		((LinkedList) visit.getUserObject()).add(m_SequenceRightTree);
		m_SequenceRightTree.fireTreeNodesInserted(e);
		// The right sequence model may not have a tree table attached yet, so the table refresh is
		// guarded.
		if (m_SequenceRightTree.getTreeTable() != null) {
			AbstractTableModel mo = (AbstractTableModel) m_SequenceRightTree
					.getTreeTable().getModel();
			mo.fireTableDataChanged();
		}
		return visit;
	}
	
	public void removeVisit(Visit visit) {
		// The event is built before the visit leaves the list. The remaining visits are then
		// renamed by position; for example, removing "Visit 2" of three renames the old "Visit 3"
		// to "Visit 2".
		TreeModelEvent e1 = m_SequenceRightTree.createEvent(visit);
		m_Visits.remove(visit);
		m_SequenceRightTree.fireTreeNodesRemoved(e1);
		//relabel visits
		int c = 1;
		for (Visit v:m_Visits) {
			String visitname = "Visit " + c;
			v.setName(visitname);
			c++;
		}
		if (m_SequenceRightTree.getTreeTable() != null) {
			( (AbstractTableModel) m_SequenceRightTree.getTreeTable()
					.getModel() ).fireTableDataChanged();
		}
	}
	
	/**
	 * Add a Treatment unto a Visit.
	 * 
	 * @param visit Visit the treatment is added to
	 * @param treatment Treatment to be included in the visit
	 * @param notify if true will show error pane
	 * @return Treatment included in the visit, or null if already included
	 */
	public Treatment addToVisit(Visit visit, Treatment treatment, boolean notify) {
		// visit.add returns null when the visit already holds the treatment. That case skips all
		// tree work and shows an error only when notify is true.
		Treatment o = visit.add(treatment);
		
		if (o!=null) {

			((LinkedList) o.getUserObject()).add(m_SequenceRightTree);
			
			// The whole right sequence tree is reported as changed and re-expanded, instead of a
			// single insertion being fired.
			m_SequenceRightTree.fireTreeStructureChanged(m_SequenceRightTree);
			TreatmentPlanPanel.expandTree(m_SequenceRightTree.getTreeTable().getTree());
			
			AbstractTableModel mo = (AbstractTableModel) m_SequenceRightTree
					.getTreeTable().getModel();
			mo.fireTableDataChanged();		
			return o;
		}
		if (notify)
			showInfo("This Visit already includes this Treatment.", "Error Adding Treatment");
		
		return null;
	}
	
	public void refreshVisits() {
		// Renames every visit by its position, then reports the right sequence tree as changed,
		// re-expands it and refreshes its table.
		int c = 1;
		for (Visit v:m_Visits) {
			String visitname = "Visit " + c;
			v.setName(visitname);
			c++;
		}
		m_SequenceRightTree.fireTreeStructureChanged(m_SequenceRightTree);
		TreatmentPlanPanel.expandTree(m_SequenceRightTree.getTreeTable().getTree());
		AbstractTableModel mo = (AbstractTableModel) m_SequenceRightTree.getTreeTable().getModel();
		mo.fireTableDataChanged();		
	}
	
	public void removeFromVisit(Treatment treatment) {
		Treatment t = null;
		// Only the first visit containing the treatment loses it. If no visit contains it, nothing
		// is rebuilt. Otherwise only the sequence models are rebuilt, and the detail model is
		// kept.
		for (Visit v:m_Visits) {
			if (v.m_Treatments.contains(treatment)) {
				v.remove(treatment);
				t = treatment;
				break;
			}
		}
		if (t == null)
			return;
		
		resetSelectedPlans(true);//sequence only
	}
	
	public void addPlan(Plan plan, boolean autogroup) {
		// A plan already in the list is ignored. In short mode with autogroup, a group and an
		// option are created and attached to the plan, named from the plan; for example "Plan 1"
		// gives group "Plan 1G1" and option "Plan 1OA". The option is created inside the new group
		// because addOption works on the selected group. If addGroup or addOption returns null,
		// the later steps are skipped.
		if (m_Plans.contains(plan)) {
			return;
		}

		m_Plans.add(plan);
		
		if (m_IsShort) {
			//plans have 1 group and 1 option
			if (autogroup) {
				Group a = addGroup(new Group(plan.getName()+"G1"));
				if (a != null) {
					setSelectedGroup(a);
					Option o = addOption(new Option(plan.getName()+"OA"));
					if (o!=null) {
						setSelectedOption(o);
						addToPlan(plan,o,false);
					}
				}
			}
			// In short mode the new plan becomes m_SelectedShortPlan even without autogroup.
			// setSelectedShortPlan also selects the plan's first option and that option's group,
			// when the plan has one.
			setSelectedShortPlan(plan);
		}

		// The plan and a PlanSummary node are both reported as insertions into the planning tree.
		TreeModelEvent e = m_PlanningTree.createEvent(plan);
		((LinkedList) plan.getUserObject()).add(m_PlanningTree);
		m_PlanningTree.fireTreeNodesInserted(e);

		// add plan summary node
		TreeModelEvent e1 = m_PlanningTree.createEvent(new PlanSummary(plan, m_IsShort));
		m_PlanningTree.fireTreeNodesInserted(e1);

		AbstractTableModel mo = (AbstractTableModel) m_PlanningTree
				.getTreeTable().getModel();
		mo.fireTableDataChanged();
	}

	public void removePlan(Plan plan) {
		m_Plans.remove(plan);
	
		// A short plan's single group, taken through its first option, is removed together with
		// the plan. The planning model is then replaced by a new instance.
		if (plan.m_IsShort) {
			//plans have 1 group and 1 option - remove the group
			removeGroup(plan.getOption(0).getGroup());
		}
		m_PlanningTree = new PlanBaseTreeModel("4.Plans", this, new String [] {"Name", "Prognosis", "Cost Estimate", "Phase"}, 0);

	}
	
	public Option addToPlan(Plan plan, Option option) {
		return addToPlan(plan, option, true);
	}
	
	public Option addToPlan(Plan plan, Option option, boolean notify) {
		// plan.add returns null when the plan already holds the option. In short mode a successful
		// add changes no tree, because short plans are shown through their own treatment list.
		Option o = plan.add(option);
		if (o != null) {
			if (!m_IsShort) {
				// Registers the planning tree with each of the option's treatments and with the
				// option itself before any event is fired.
				int i = o.getTreatmentCount();
				for (int j = 0; j < i; j++) {
					Treatment t = o.getTreatment(j);
					((LinkedList) t.getUserObject()).add(m_PlanningTree);
				}
				((LinkedList) o.getUserObject()).add(m_PlanningTree);
				// Each event is fired in its own try with an empty catch, so an exception from one
				// event neither stops the remaining ones nor reaches the caller.
				try {
					TreeModelEvent e = m_PlanningTree.createEvent(o);
					m_PlanningTree.fireTreeNodesInserted(e);
				} catch (Exception e) {
				}
				try {
					TreeModelEvent e = m_PlanningTree
							.createEvent(new ProblemHelper(o));
					m_PlanningTree.fireTreeNodesInserted(e);

				} catch (Exception e) {
				}
				try {
					TreeModelEvent e = m_PlanningTree
							.createEvent(new OptionHelper(o));
					m_PlanningTree.fireTreeNodesInserted(e);

				} catch (Exception e) {
				}
				try {
					// Every problem of the option's group is reported as inserted into the
					// planning tree as well.
					for (Node n:o.m_Group.m_Problems) {
						TreeModelEvent e = m_PlanningTree.createEvent(n);
						m_PlanningTree.fireTreeNodesInserted(e);

					}
				} catch (Exception e) {
				}
	
				AbstractTableModel mo = (AbstractTableModel) m_PlanningTree
						.getTreeTable().getModel();
				mo.fireTableDataChanged();
			}
		}
		else {
			if (notify)
				showInfo("This Plan already includes this Option.","Error Adding Option");
		}
		return o;
	}
	
	public void removeFromPlan(Option option) {
		// The owning plan comes from the planning tree's getParent. A removal event fires only
		// when that plan actually removed the option, but the table refresh runs in either case.
		TreeModelEvent e = m_PlanningTree.createEvent(option);
		if (((Plan) m_PlanningTree.getParent(option)).remove(option))
			m_PlanningTree.fireTreeNodesRemoved(e);

		AbstractTableModel mo = (AbstractTableModel) m_PlanningTree
		.getTreeTable().getModel();
		mo.fireTableDataChanged();
	}

	private void notifyOfEmptySelection() {
		showInfo("Select one of the Treatment option groups to add planned treatments.","No Treatment Option Selected");

	}
	
	public boolean moveDetailTreatment(Treatment src, Treatment des) {
		// With no current plan this returns true without changing anything. Otherwise it rebuilds
		// the plan's list, inserting src just before des (matched by ID) and skipping src at its
		// old position; for example [A,B,C] with src C and des A becomes [C,A,B]. Both sort caches
		// are then cleared so the trees follow the new order.
		if (m_SelectedPlan.isEmpty()) 
			return true;

		Plan p = m_SelectedPlan.getFirst();
		LinkedList<Treatment> neworder = new LinkedList<Treatment>();
		for (Treatment t:p.m_Treatments) {
			if (t.getID() == des.getID()) {
				neworder.add(src);
			}
			if (t.getID() == src.getID())
				continue;
			
			neworder.add(t);
		}
		p.m_Treatments = neworder;

		m_DetailSelectedPlanTree.clearSortCache();
		m_SelectedPlanTree.clearSortCache();
		
		m_DetailSelectedPlanTree.fireTreeStructureChanged(m_DetailSelectedPlanTree);
		TreatmentPlanPanel.expandTree(m_DetailSelectedPlanTree.getTreeTable().getTree());

		m_SelectedPlanTree.fireTreeStructureChanged(m_SelectedPlanTree);
		TreatmentPlanPanel.expandTree(m_SelectedPlanTree.getTreeTable().getTree());

		return true;
	}
	
	public boolean moveTreatment(Treatment src, Treatment des) {
		// Returns false when the two treatments belong to different parents. Otherwise src goes
		// before des, except when des is last, in which case src goes after it. For example, with
		// [A,B,C], moving C onto A gives [C,A,B], and moving A onto C gives [B,C,A].
		if (src.m_Parent != des.m_Parent)
			return false;
		
		if (src == des)
			return true;
		
		Option o = (Option)src.m_Parent;
		LinkedList<Treatment> lst = new LinkedList<Treatment>();
		Treatment last = o.m_Treatments.getLast();
		for (Treatment t:o.m_Treatments) {
			if (t==des){
				if (t==last) {
					lst.add(des);//dropped on the last one, goes to the end
					lst.add(src);
				}
				else {
					lst.add(src);//goes before the target
					lst.add(des);
				}
			}
			else if (t!=src)
				lst.add(t);
		}
		
		o.m_Treatments = lst;
		// After the reorder, the option, the optionalizing tree, the options tree and the planning
		// tree each report a structure change, and the three trees are re-expanded.
		o.fireStructureChanged();
				
		m_OptionalizingTree.fireTreeStructureChanged(m_OptionalizingTree);
		TreatmentPlanPanel.expandTree(m_OptionalizingTree.getTreeTable().getTree());
		m_OptionsTree.fireTreeStructureChanged(m_OptionsTree);
		TreatmentPlanPanel.expandTree(m_OptionsTree.getTreeTable().getTree());
		m_PlanningTree.fireTreeStructureChanged(m_PlanningTree);
		TreatmentPlanPanel.expandTree(m_PlanningTree.getTreeTable().getTree());
		
		return true;
	}
	
	public Treatment addDetailTreatment(Treatment treatment, boolean schedulable, Treatment detailParent) {
		
		// Builds a new Treatment from the source's name, selection, menu ID, father ID and the
		// given schedulable flag, then copies notes, input values, material data and creation
		// stamps onto it. It is added to m_SelectedShortPlan in short mode, or to the current plan
		// otherwise, and returns null when that plan is missing.
		Treatment t = new Treatment(treatment.m_Name, treatment.m_Selection, treatment.m_MenuID, treatment.m_FatherID, schedulable);

		if (treatment.m_OrigName!=null)
			t.m_OrigName = new String(treatment.m_OrigName);
		
		t.setNoteText(treatment.getNoteText());
		t.setConsultText(treatment.getConsultText());
		
		//details inherit the scheduling parent of the source treatment
		t.m_TParent = treatment.m_TParent;
		t.m_InputDoubleValue = treatment.m_InputDoubleValue;
		t.m_InputStringValue = treatment.m_InputStringValue;
		t.m_InputType= treatment.m_InputType;
		t.m_MaterialID = treatment.m_MaterialID;

		t.m_MaterialLot = treatment.m_MaterialLot;
		t.m_CreatedDate = treatment.m_CreatedDate;
		t.m_CreatedTime = treatment.m_CreatedTime;
		t.m_CreatedBy = treatment.m_CreatedBy;

		Plan p = null;
		if (m_IsShort) {
			p = m_SelectedShortPlan;
		}
		else 
			p = getCurrentPlan();
		
		if (p == null) 
			return null;

		//attach to the first plan treatment of the father menu
		if (t.m_FatherID != 0 && t.m_TParent == null) {
			for (Treatment f:p.m_Treatments) {
				if (f!=null && f.m_MenuID == t.m_FatherID) {
					// m_Parent is set together with m_TParent, so the new detail hangs under the
					// matching plan treatment in both relations.
					t.m_TParent = f;
					t.m_Parent = f;
					break;
				}
			}
		}
		
		//without a parent, the phase is set to phase 0
		if (t.m_TParent==null) {
			t.setPhase(Node.intToPhase(0, m_PlanType));
		}
		
		// If the detail tree holds a sorted order for this plan, that order becomes the plan's
		// list before the cache is cleared, so the new treatment is appended after the order the
		// user currently sees.
		if (m_DetailSelectedPlanTree.getSortCache(p)!=null)
			p.m_Treatments = m_DetailSelectedPlanTree.getSortCache(p);
		
		//clear detailing cache before adding a new treatment
		m_DetailSelectedPlanTree.clearSortCache();
		p.m_Treatments.add(t);

		// Registration with the summary, detail and left sequence models happens after
		// resetSelectedPlans, because that call replaces all three fields with new instances.
		resetSelectedPlans(false);

		( (LinkedList) t.getUserObject())	.add(m_SelectedPlanTree);
		( (LinkedList) t.getUserObject())	.add(m_DetailSelectedPlanTree);
		( (LinkedList) t.getUserObject())	.add(m_SequenceLeftTree);
		
		return t;
	}
	
	public Treatment addTreatment(Treatment treatment, Treatment detailingParent) {
		// Requires a selected option. The treatment is added to that option relative to
		// m_SelectedTreatment. The option's add returns null when it rejects the treatment, and
		// the method then returns null.
		if (m_SelectedOption == null) {
				notifyOfEmptySelection();
				return null;
		}
		Treatment t = m_SelectedOption.add(treatment, m_SelectedTreatment);
		
		if (t != null) {

			// The optionalizing tree shows only the selected group's options. Its event fires only
			// when the selected option belongs to that group and the tree has a path to the
			// treatment.
			if (m_SelectedGroup != null) {
				Iterator i = m_SelectedGroup.m_Options.iterator();
				while (i.hasNext()) {
					Option oo = (Option) i.next();
					if (oo.equals(m_SelectedOption)) {
						if (m_OptionalizingTree.getPathTo(t) != null) {
							TreeModelEvent e = m_OptionalizingTree.createEvent(t);
							((LinkedList) t.getUserObject())
									.add(m_OptionalizingTree);
							m_OptionalizingTree.fireTreeNodesInserted(e);

							AbstractTableModel mo = (AbstractTableModel) m_OptionalizingTree
									.getTreeTable().getModel();
							mo.fireTableDataChanged();
						}
					}
				}
			}
			if (m_OptionsTree.getPathTo(t) != null) {

				TreeModelEvent e = m_OptionsTree.createEvent(t);
				((LinkedList) t.getUserObject()).add(m_OptionsTree);
				m_OptionsTree.fireTreeNodesInserted(e);

				AbstractTableModel mo = (AbstractTableModel) m_OptionsTree
						.getTreeTable().getModel();
				mo.fireTableDataChanged();
			}

			// options can move between plans, so check each plan
			// for a matching parent option

			Iterator i = m_Plans.iterator();
			while (i.hasNext()) {
				Plan p = (Plan) i.next();
				Option op = (Option) t.m_Parent;
				Iterator ii = p.m_Options.iterator();
				while (ii.hasNext()) {
					Option oo = (Option) ii.next();
					if (oo.getName().equals(op.getName())
							&& oo.getGroup().equals(op.getGroup())) {

						if (m_PlanningTree.getPathTo(t) != null) {

							TreeModelEvent e = m_PlanningTree.createEvent(t);

							((LinkedList) t.getUserObject())
									.add(m_PlanningTree);
							m_PlanningTree.fireTreeNodesInserted(e);

							AbstractTableModel mo = (AbstractTableModel) m_PlanningTree
									.getTreeTable().getModel();
							mo.fireTableDataChanged();
						} else {
							System.out.println("added treatment not found in m_PlanningTree");
						}
					}
				}
			}
			// The current plan receives the same Treatment object, not a clone as setCurrentPlan
			// makes. It is registered with both plan models, and insert events fire where a path
			// exists.
			i = m_SelectedPlan.iterator();
			while (i.hasNext()) {
				Plan p = (Plan) i.next();
				Option op = (Option) t.m_Parent;
				Iterator ii = p.m_Options.iterator();
				while (ii.hasNext()) {
					Option oo = (Option) ii.next();
					if (oo.getName().equals(op.getName())
							&& oo.getGroup().equals(op.getGroup())) {
						p.m_Treatments.add(t);
						
						( (LinkedList) t.getUserObject())	.add(m_SelectedPlanTree);
						( (LinkedList) t.getUserObject())	.add(m_DetailSelectedPlanTree);
						
						if (m_SelectedPlanTree.getPathTo(t) != null) {
							TreeModelEvent e = m_SelectedPlanTree.createEvent(t);
							m_SelectedPlanTree.fireTreeNodesInserted(e);
						}
						if (m_DetailSelectedPlanTree.getPathTo(t) != null) {
							TreeModelEvent e = m_DetailSelectedPlanTree.createEvent(t);
							m_DetailSelectedPlanTree.fireTreeNodesInserted(e);
						}
						( (AbstractTableModel) m_DetailSelectedPlanTree. getTreeTable().getModel()).fireTableDataChanged();
						( (AbstractTableModel) m_SelectedPlanTree. getTreeTable().getModel()).fireTableDataChanged();
					}
				}
			}
			return t;
		}
		
		return null;
	}

	static public LinkedList<Treatment> getTreatmentChildren(Treatment t, LinkedList<Treatment> lst, int level) {
		// Collects every descendant of t from lst, depth first, and stamps each with its depth
		// relative to t. For example, with A above B above C, calling it for A at level 0 returns
		// [B, C] and sets B.m_Level=0 and C.m_Level=1. Links are compared by reference.
		LinkedList<Treatment> children = new LinkedList<Treatment>();
		Iterator i = lst.iterator();
		while (i.hasNext()) {
			Treatment c = (Treatment) i.next();
			if (c.m_TParent == t) {
				c.m_Level = level;
				children.add(c);
				children.addAll(getTreatmentChildren(c, lst, level + 1));
			}
		}
		return children;
	}

	static public Treatment getTreatmentParent(Treatment t,	LinkedList<Treatment> lst) {
		// Follows m_TParent links through lst up to the topmost ancestor found in it. For example,
		// with A above B above C, calling it for C returns A. A treatment whose parent is not in
		// lst comes back unchanged.
		Iterator i = lst.iterator();
		while (i.hasNext()) {
			Treatment c = (Treatment) i.next();
			if (t.m_TParent == c) {
				if (c.m_TParent==null)
					return c;
				return getTreatmentParent(c, lst);
			}
		}
		return t;
	}

	public void removeTreatment(Treatment treatment) {
		// Removes the treatment with all its descendants from its option. The treatment gets level
		// 0, the same as its direct children.
		Option o = (Option) treatment.m_Parent;
		LinkedList<Treatment> td = getTreatmentChildren(treatment, o.m_Treatments, 0);
		treatment.m_Level = 0;
		td.add(treatment);
		class TCComparator implements Comparator {
			public int compare(Object o1, Object o2) {
				Treatment p1 = (Treatment) o1;
				Treatment p2 = (Treatment) o2;
				return p2.m_Level - p1.m_Level;
			}
		}
		// Sorting by descending level puts the deepest descendants first; for example, C at level
		// 1 precedes B and the treatment at level 0. Each node is thus reported removed before its
		// parent.
		Collections.sort(td, new TCComparator());

		for (Treatment t : td) {
			if (m_SelectedGroup != null) {
				Iterator i = m_SelectedGroup.m_Options.iterator();
				while (i.hasNext()) {
					Option oo = (Option) i.next();
					if (oo.equals(o)) {
						TreeModelEvent e = m_OptionalizingTree.createEvent(t);
						m_OptionalizingTree.fireTreeNodesRemoved(e);
					}
				}
			}
			TreeModelEvent e = m_OptionsTree.createEvent(t);
			m_OptionsTree.fireTreeNodesRemoved(e);

			// The treatment is reported removed from the planning tree once for every plan option
			// that matches its option by name and group.
			Iterator i8 = m_Plans.iterator();

			while (i8.hasNext()) {
				Plan p = (Plan) i8.next();
				Iterator ii = p.m_Options.iterator();
				while (ii.hasNext()) {
					Option oo = (Option) ii.next();
					if (oo.getName().equals(o.getName())
							&& oo.getGroup().equals(o.getGroup())) {
						TreeModelEvent e8 = m_PlanningTree.createEvent(t);
						m_PlanningTree.fireTreeNodesRemoved(e8);
					}
				}
			}

			((Option) treatment.m_Parent).remove(t);
		}
	}
	
	public void removeDetailTreatment(Treatment treatment) {
		Plan p = getCurrentPlan();
		// Assumes a current plan. Collects the treatment and its descendants from the plan's list,
		// keeps those the plan still contains (by equals), removes them in one step and rebuilds
		// every plan model. When nothing matches, no rebuild happens.
		LinkedList<Treatment> td = getTreatmentChildren(treatment, p.m_Treatments, 0);
		treatment.m_Level = 0;
		td.add(treatment);
		
		//sort by tree level
		class TCComparator implements Comparator {
			public int compare(Object o1, Object o2) {
				Treatment p1 = (Treatment) o1;
				Treatment p2 = (Treatment) o2;
				return p2.m_Level - p1.m_Level;
			}
		}
		Collections.sort(td, new TCComparator());

		LinkedList<Treatment> remove = new LinkedList<Treatment> ();
		for (Treatment t:td) {
			for (Treatment tt:p.m_Treatments) {
				if (tt.equals(t)) {
					remove.add(t);
				}
			}
		}
		if (!remove.isEmpty()) {
			System.out.println("TreatmentPlanDataModel:removeDetailTreatment:found treatments to delete:"+remove.size());
			p.m_Treatments.removeAll(remove);
			
			resetSelectedPlans(false);
		}
	}

	public Option addOption(Option option) {
		// Adds to the selected group and fails with a message when no group is selected. The
		// group's add returns null for an option it rejects.
		if (m_SelectedGroup == null) {
			notifyOfEmptySelection();
			return null;
		}
		Option n = m_SelectedGroup.add(option);
		if (n == null)
			return null;

		TreeModelEvent e1 = m_OptionalizingTree.createEvent(n);
		((LinkedList) n.getUserObject()).add(m_OptionalizingTree);
		TreeModelEvent e2 = m_OptionsTree.createEvent(n);
		((LinkedList) n.getUserObject()).add(m_OptionsTree);

		m_OptionalizingTree.fireTreeNodesInserted(e1);
		m_OptionsTree.fireTreeNodesInserted(e2);

		// The selected group's row in the groups view is reported as changed.
		TreeModelEvent e3 = m_GroupsView.createEvent(m_SelectedGroup);
		m_GroupsView.fireTreeNodesChanged(e3);

		AbstractTableModel mo = (AbstractTableModel) m_OptionalizingTree
				.getTreeTable().getModel();
		mo.fireTableDataChanged();
		mo = (AbstractTableModel) m_OptionsTree.getTreeTable().getModel();
		mo.fireTableDataChanged();

		return n;

	}

	public void removeOption(Option option) {
		// Removes the option from the currently selected group, so the option's group must be
		// selected first. Events are fired on both option trees before the group changes.
		TreeModelEvent e1 = m_OptionalizingTree.createEvent(option);
		TreeModelEvent e2 = m_OptionsTree.createEvent(option);
		m_OptionalizingTree.fireTreeNodesRemoved(e1);
		m_OptionsTree.fireTreeNodesRemoved(e2);
		m_SelectedGroup.remove(option);

		TreeModelEvent e3 = m_GroupsView.createEvent(m_SelectedGroup);
		m_GroupsView.fireTreeNodesChanged(e3);
	}

	public void removeProblem(Node option) {

		// A removal event fires only when the problems tree can reach the node. The type checks
		// are independent, so the node is removed from every list whose type it matches.
		if (m_ProblemsTree.getPathTo(option) != null) {
			TreeModelEvent e1 = m_ProblemsTree.createEvent(option);
			m_ProblemsTree.fireTreeNodesRemoved(e1);
		}

		if (option instanceof Problem) {
			m_Problems.remove(option);
			// update the Problem List folder total count
			TreeModelEvent e2 = m_ProblemsTree.createEvent(m_ProblemsTree.getChild(
					m_ProblemsTree.getRoot(), 2));
			m_ProblemsTree.fireTreeNodesChanged(e2);
		}
		if (option instanceof Diagnosis)
			m_Diagnoses.remove(option);
		if (option instanceof Prognosis)
			m_Prognoses.remove(option);
		if (option instanceof Etiology)
			m_Etiologies.remove(option);
		if (option instanceof Consultation)
			m_Consultations.remove(option);
		if (option instanceof ChiefConcern)
			m_ChiefConcerns.remove(option);

		if (option instanceof TreatedProblem) {
			m_TreatedProblems.remove(option);
			// also update Treated Problems folder total count
			TreeModelEvent e2 = m_ProblemsTree.createEvent(m_ProblemsTree.getChild(
					m_ProblemsTree.getRoot(), TREATED_PROBLEMS_INDEX));
			m_ProblemsTree.fireTreeNodesChanged(e2);
		}
		
	}

	public void clearProblems() {
		// The event is built from all problems before the list is cleared.
		if (m_Problems.size() > 0) {
			TreeModelEvent e = m_ProblemsTree.createEvent(m_Problems.toArray());

			m_Problems.clear();
			m_ProblemsTree.fireTreeNodesRemoved(e);
		}

	}
	
	public void clearNonProblems() {
		// Also clears diagnoses, consultations, the diagnosis category names and the shared static
		// date lists. The non-problem and problems trees are then reported as changed in full, not
		// item by item.
		if (m_NonProblems.size() > 0) {
			m_NonProblems.clear();
		}
		
		m_Diagnoses.clear();
		m_Consultations.clear();
		if (m_DiagnosesCategories != null)
			m_DiagnosesCategories.clear();
		m_Dates.clear();
		m_DateCounts.clear();

		//whole structures changed, refresh both trees
		m_PListTree.fireTreeStructureChanged(m_PListTree.getRoot());
		m_ProblemsTree.fireTreeStructureChanged(m_ProblemsTree.getRoot());
	}

	public void clearChiefConcerns() {
		if (m_ChiefConcerns.size() > 0) {
			// Removes every chief concern in one event, then refreshes the Chief Concerns folder
			// (root child 1).
			TreeModelEvent e = m_ProblemsTree.createEvent(m_ChiefConcerns
					.toArray());
			
			m_ChiefConcerns.clear();
			m_ProblemsTree.fireTreeNodesRemoved(e);
			TreeModelEvent e2 = m_ProblemsTree.createEvent(m_ProblemsTree.getChild(
					m_ProblemsTree.getRoot(), 1));
			m_ProblemsTree.fireTreeNodesChanged(e2);

		}
	}

	public void clearAlerts() {
		if (m_MedicalAlerts.size() > 0) {
			// Removes every alert in one event, then refreshes the Medical Alerts folder (root
			// child 0).
			TreeModelEvent e = m_ProblemsTree.createEvent(m_MedicalAlerts
					.toArray());

			m_MedicalAlerts.clear();
			m_ProblemsTree.fireTreeNodesRemoved(e);
			TreeModelEvent e2 = m_ProblemsTree.createEvent(m_ProblemsTree.getChild(
					m_ProblemsTree.getRoot(), 0));
			m_ProblemsTree.fireTreeNodesChanged(e2);
		}
	}

	public void addAlert(MedicalAlert problem) {
		// Ignores a duplicate. Otherwise it inserts the alert and refreshes folder 0 so the
		// folder's count can update.
		if (m_MedicalAlerts.contains(problem))
			return;

		m_MedicalAlerts.add(problem);
		TreeModelEvent e = m_ProblemsTree.createEvent(problem);

		m_ProblemsTree.fireTreeNodesInserted(e);

		TreeModelEvent e2 = m_ProblemsTree.createEvent(m_ProblemsTree.getChild(
				m_ProblemsTree.getRoot(), 0));

		m_ProblemsTree.fireTreeNodesChanged(e2);
	}

	public Problem addProblem(Problem problem) {
		// Returns null for a duplicate. After the insertion and the Problem List folder refresh,
		// the problems, grouping and groups-view models are registered on the problem.
		if (m_Problems.contains(problem))
			return null;
		m_Problems.add(problem);

		TreeModelEvent e = m_ProblemsTree.createEvent(problem);
		m_ProblemsTree.fireTreeNodesInserted(e);
		TreeModelEvent e2 = m_ProblemsTree.createEvent(m_ProblemsTree.getChild(
				m_ProblemsTree.getRoot(), 2));
		m_ProblemsTree.fireTreeNodesChanged(e2);

		((LinkedList) problem.getUserObject()).add(m_ProblemsTree);
		((LinkedList) problem.getUserObject()).add(m_GroupingTree);
		((LinkedList) problem.getUserObject()).add(m_GroupsView);

		return problem;
	}
	
	public void addNonProblem(NonProblem problem) {
		// The insert event fires only when the non-problem tree can already reach the new item.
		// The tree is registered on the item in either case.
		if (m_NonProblems.contains(problem))
			return;
		m_NonProblems.add(problem);

		Object p[] = m_PListTree.getPathTo(problem);
		if (p!=null) {
			TreeModelEvent e = m_PListTree.createEvent(problem);
			m_PListTree.fireTreeNodesInserted(e);
		}
		( (LinkedList) problem.getUserObject()).add(m_PListTree);
	}

	public void addTreatedProblem(TreatedProblem problem) {
		// The Treated Problems folder is located through TREATED_PROBLEMS_INDEX and refreshed
		// after the insert.
		if (m_TreatedProblems.contains(problem))
			return;
		m_TreatedProblems.add(problem);

		TreeModelEvent e = m_ProblemsTree.createEvent(problem);
		m_ProblemsTree.fireTreeNodesInserted(e);
		TreeModelEvent e2 = m_ProblemsTree.createEvent(m_ProblemsTree.getChild(
				m_ProblemsTree.getRoot(), TREATED_PROBLEMS_INDEX));
		m_ProblemsTree.fireTreeNodesChanged(e2);
	}

	public Diagnosis addDiagnosis(Diagnosis problem) {
		// The category is the text of the menu at position 1 of the note's menu path when that ID
		// is negative and the clinical content knows it. Any other diagnosis falls under
		// m_NonClassified.
		if (m_Diagnoses.contains(problem))
			return null;

		String cat = null;
		ADentalNote a = problem.getNote();
		MenuPath mp = a.getMenuPath();
		int id2 = mp.getMenuIDat(1);
		DentalMenuItem dmi = null;
		if (id2 < 0) {
			dmi = m_Parent.m_DR.getClinicalContent().getMenu(id2);
			if (dmi != null)
				cat = dmi.getNodeText();
		}
		if (dmi==null)
			cat = m_NonClassified;
		
		m_Diagnoses.add(problem);
		// When the category list is still null, getDiagnosesCategories rebuilds it from
		// m_Diagnoses, which already holds this diagnosis. The new category is then already
		// listed, and the insertion branch below runs only for lists that existed before.
		if (m_DiagnosesCategories==null) 
			getDiagnosesCategories();
		
		if (cat != null && !m_DiagnosesCategories.contains(cat)){
			m_DiagnosesCategories.add(cat);
			TreeModelEvent e = m_ProblemsTree.createEvent(cat);
			m_ProblemsTree.fireTreeNodesInserted(e);
			// A new category folder is inserted and expanded in all three source trees of the
			// panel.
			TreePath tp = new TreePath(m_ProblemsTree.getPathTo(cat));
			m_Parent.m_PSourceTree.expandPath(tp);
			m_Parent.m_SourceTree.expandPath(tp);
			m_Parent.m_ShortSourceTree.expandPath(tp);
			
		}
		
		TreeModelEvent e = m_ProblemsTree.createEvent(problem);
		m_ProblemsTree.fireTreeNodesInserted(e);
		// m_Categories[DIAGNOSES_INDEX] is the same object that getChild(root, 4) returns, so this
		// names the Diagnoses folder.
		e = m_ProblemsTree.createEvent(m_Categories[DIAGNOSES_INDEX]);
		m_ProblemsTree.fireTreeNodesChanged(e);
		((LinkedList) problem.getUserObject()).add(m_ProblemsTree);
		return problem;
	}

	public Prognosis addPrognosis(Prognosis problem) {
		if (m_Prognoses.contains(problem))
			return null;
		m_Prognoses.add(problem);

		TreeModelEvent e = m_ProblemsTree.createEvent(problem);
		m_ProblemsTree.fireTreeNodesInserted(e);
		e = m_ProblemsTree.createEvent(m_Categories[PROGNOSES_INDEX]);
		m_ProblemsTree.fireTreeNodesChanged(e);
		((LinkedList) problem.getUserObject()).add(m_ProblemsTree);
		return problem;
	}

	public Etiology addEtiology(Etiology problem) {
		if (m_Etiologies.contains(problem))
			return null;
		m_Etiologies.add(problem);

		TreeModelEvent e = m_ProblemsTree.createEvent(problem);
		m_ProblemsTree.fireTreeNodesInserted(e);
		e = m_ProblemsTree.createEvent(m_Categories[ETIOLOGIES_INDEX]);
		m_ProblemsTree.fireTreeNodesChanged(e);
		((LinkedList) problem.getUserObject()).add(m_ProblemsTree);

		return problem;
	}

	public ChiefConcern addChiefConcern(ChiefConcern problem) {
		if (m_ChiefConcerns.contains(problem))
			return null;
		m_ChiefConcerns.add(problem);

		TreeModelEvent e = m_ProblemsTree.createEvent(problem);
		m_ProblemsTree.fireTreeNodesInserted(e);
		TreeModelEvent e2 = m_ProblemsTree.createEvent(m_ProblemsTree.getChild(
				m_ProblemsTree.getRoot(), 1));
		m_ProblemsTree.fireTreeNodesChanged(e2);

		( (LinkedList) problem.getUserObject()).add(m_ProblemsTree);
		return problem;
	}

	public Consultation addConsultation(Consultation problem) {
		if (m_Consultations.contains(problem))
			return null;
		m_Consultations.add(problem);

		TreeModelEvent e = m_ProblemsTree.createEvent(problem);
		m_ProblemsTree.fireTreeNodesInserted(e);
		((LinkedList) problem.getUserObject()).add(m_ProblemsTree);
		return problem;
	}

	public Group addGroup(Group group) {
		// Returns null for a duplicate. The group is registered with and inserted into the
		// grouping tree, the groups view and the options tree. The options tree also receives an
		// OptionDivider right after the group, matching its two-rows-per-group layout. The panel
		// then selects the group.
		if (m_Groups.contains(group))
			return null;
		m_Groups.add(group);

		TreeModelEvent e1 = m_GroupingTree.createEvent(group);
		((LinkedList) group.getUserObject()).add(m_GroupingTree);
		TreeModelEvent e2 = m_GroupsView.createEvent(group);
		((LinkedList) group.getUserObject()).add(m_GroupsView);
		TreeModelEvent e3 = m_OptionsTree.createEvent(group);
		((LinkedList) group.getUserObject()).add(m_OptionsTree);

		m_GroupingTree.fireTreeNodesInserted(e1);
		m_GroupsView.fireTreeNodesInserted(e2);
		TreeModelEvent e4 = m_OptionsTree.createEvent(new OptionDivider(group));
		m_OptionsTree.fireTreeNodesInserted(e3);
		m_OptionsTree.fireTreeNodesInserted(e4);

		((LinkedList) group.getUserObject()).add(m_GroupingTree);
		((LinkedList) group.getUserObject()).add(m_GroupsView);
		((LinkedList) group.getUserObject()).add(m_OptionsTree);

		m_Parent.selectGroup(group);

		return group;
	}

	public void removeGroup(Group g) {
		// Events are built before the group leaves the list, then fired on the same three trees.
		TreeModelEvent e1 = m_GroupingTree.createEvent(g);
		TreeModelEvent e2 = m_GroupsView.createEvent(g);
		TreeModelEvent e3 = m_OptionsTree.createEvent(g);

		m_Groups.remove(g);

		m_GroupingTree.fireTreeNodesRemoved(e1);
		m_GroupsView.fireTreeNodesRemoved(e2);
		m_OptionsTree.fireTreeNodesRemoved(e3);

	}

	public Node addToGroup(Group group, Node problem) {
		// group.add returns null when the node is rejected. The node always goes into the grouping
		// tree and the groups view, and into the planning, detail and summary trees only where
		// they can already reach it.
		Node n = group.add(problem);
		if (n == null)
			return null;
		TreeModelEvent e1 = m_GroupingTree.createEvent(n);
		((LinkedList) n.getUserObject()).add(m_GroupingTree);
		m_GroupingTree.fireTreeNodesInserted(e1);

		TreeModelEvent e2 = m_GroupsView.createEvent(n);
		((LinkedList) n.getUserObject()).add(m_GroupsView);
		m_GroupsView.fireTreeNodesInserted(e2);

		if (m_PlanningTree.getPathTo(n) != null) {
			e1 = m_PlanningTree.createEvent(n);
			( (LinkedList) n.getUserObject())	.add(m_PlanningTree);
			m_PlanningTree.fireTreeNodesInserted(e1);
		}

		if (m_DetailSelectedPlanTree.getPathTo(n)!=null) {
			e1 = m_DetailSelectedPlanTree.createEvent(n);
			( (LinkedList) n.getUserObject()).add(m_DetailSelectedPlanTree);
			m_DetailSelectedPlanTree.fireTreeNodesInserted(e1);			
		}
		
		if (m_SelectedPlanTree.getPathTo(n)!=null) {
			e1 = m_SelectedPlanTree.createEvent(n);
			( (LinkedList) n.getUserObject()).add(m_SelectedPlanTree);
			m_SelectedPlanTree.fireTreeNodesInserted(e1);			
		}
		
		return n;
	}

	public Node addToGroup(Group group, Diagnosis problem) {
		// This overload for diagnoses updates only the grouping tree and the groups view.
		Node n = group.add(problem);
		if (n == null)
			return null;
		TreeModelEvent e1 = m_GroupingTree.createEvent(n);
		( (LinkedList) n.getUserObject()).add(m_GroupingTree);
		TreeModelEvent e2 = m_GroupsView.createEvent(n);
		( (LinkedList) n.getUserObject()).add(m_GroupsView);

		m_GroupingTree.fireTreeNodesInserted(e1);
		m_GroupsView.fireTreeNodesInserted(e2);

		return n;
	}
	
	public void removeFromGroup(Group g, Node p) {
		// Only the planning tree is told of the removal.
		TreeModelEvent tme = m_PlanningTree.createEvent(p);
		g.remove(p);
		m_PlanningTree.fireTreeNodesRemoved(tme);
	}
	
	public void removeFromGroup(Node p) {
		// The group is found through the grouping tree's parent lookup, and the events are built
		// before the node leaves it.
		Group g = (Group) m_GroupingTree.getParent(p);

		TreeModelEvent e1 = m_GroupingTree.createEvent(p);
		TreeModelEvent e2 = m_GroupsView.createEvent(p);

		g.remove(p);

		m_GroupingTree.fireTreeNodesRemoved(e1);
		m_GroupsView.fireTreeNodesRemoved(e2);

		// the problem is not removed from the plans that include it

	}

	public void removeFromGroup(Diagnosis p) {
		Group g = (Group) m_GroupingTree.getParent(p);

		TreeModelEvent e1 = m_GroupingTree.createEvent(p);
		TreeModelEvent e2 = m_GroupsView.createEvent(p);

		g.remove(p);

		m_GroupingTree.fireTreeNodesRemoved(e1);
		m_GroupsView.fireTreeNodesRemoved(e2);

		// the diagnosis is not removed from the plans that include it

	}

	private Treatment m_SelectedTreatment;
	private Group m_SelectedGroup;
	public Option m_SelectedOption;
	public Plan m_SelectedShortPlan;
	
	public Option getSelectedOption() {
		return m_SelectedOption;
	}

	public void setSelectedOption(Option option) {
			m_SelectedOption = option;
	}

	public void setSelectedShortPlan(Plan plan) {
		// Selects the plan's first option and that option's group directly. Unlike
		// setSelectedGroup, this does not refresh the optionalizing tree.
		m_SelectedShortPlan = plan;
		if (plan.m_Options!=null && !plan.m_Options.isEmpty()) {
			//grab the first option directly
			//pick option and group to enable add 
			m_SelectedOption = plan.m_Options.getFirst();
			m_SelectedGroup = m_SelectedOption.getGroup();
		}
	}
	
	public Group getSelectedGroup() {
		return m_SelectedGroup;
	}

	public void setSelectedGroup(Group group) {
		// Only a change of group has any effect. It refreshes the optionalizing tree, then selects
		// the group's first option, or no option when the group is empty. Reselecting the same
		// group keeps the current option.
		if (m_SelectedGroup!=group) {

			m_SelectedGroup = group;
			m_OptionalizingTree.fireTreeStructureChanged(m_OptionalizingTree
					.getRoot());
	
			m_SelectedOption = null;
			if (group.getOptionCount() > 0) {
				setSelectedOption(group.getOption(0));
			}
		}
	}

	/**
	 * Several of these are replaced by new instances (resetSelectedPlans, resetPListTree,
	 * removePlan, the createSequence methods), so code must read the field each time it needs it
	 * instead of keeping a reference.
	 */
	private BaseTreeModel m_OptionalizingTree;
	private BaseTreeModel m_PListTree;
	private BaseTreeModel m_ProblemsTree;
	private BaseTreeModel m_GroupingTree;
	private BaseTreeModel m_GroupsView;
	private BaseTreeModel m_OptionsTree;
	private BaseTreeModel m_PlanningTree;
	private BaseTreeModel m_SelectedPlanTree;
	private BaseTreeModel m_DetailSelectedPlanTree;
	private BaseTreeModel m_SequenceRightTree;
	private BaseTreeModel m_SequenceLeftTree;
	
	/**
	 * Read only by the left sequence tree's isLeaf, which decides whether detail-only children
	 * make a treatment a parent.
	 */
	private boolean m_ShowDetail = true;

	/**
	 * The order must match the *_INDEX constants below, because the problems tree returns these
	 * exact String objects as root children and compares parents against them by reference.
	 */
	static final String m_Categories[] = { "Medical Alerts", "Chief Concerns",
											"Problem List", 
											"Consultations",
											"Diagnoses",
											"Prognoses of Conditions",
											"Etiological Factors",
											"Treated Problems" };
	/**
	 * Static, so they are shared by every instance. In this class they are only cleared.
	 */
	public static final LinkedList<String> m_Dates = new LinkedList<String>();
	public static final LinkedList<Integer> m_DateCounts = new LinkedList<Integer>();

	public static final int MEDICAL_ALERTS_INDEX = 0;
	public static final int CHIEF_CONCERN_INDEX = 1;
	public static final int PROBLEMS_INDEX = 2;
	public static final int CONSULTATIONS_INDEX = 3;
	public static final int DIAGNOSES_INDEX = 4;
	public static final int PROGNOSES_INDEX = 5;
	public static final int ETIOLOGIES_INDEX = 6;		
	public static final int TREATED_PROBLEMS_INDEX = 7;
		
	public static final String[] getCategories() {
		return m_Categories;
	}

	public static boolean m_ShowByDiscipline = true;
		
	/**
	 * State for the non-problem tree. m_PListSize and m_PListSubSize hold the root child count and
	 * the number of uncategorized items for the tree-path layout, m_PListDisciplines holds the
	 * discipline lists, and m_TreeRoot with m_TreeModel holds the category hierarchy.
	 */
	int m_PListSize;
	int m_PListSubSize;
	LinkedList<String> m_PListCats;
	public Hashtable<String,LinkedList<NonProblem>> m_PListDisciplines;
	DefaultMutableTreeNode m_TreeRoot;
	DefaultTreeModel m_TreeModel;
	LinkedList<NonProblem> m_PListPruned;
	
	public void resetPListTree() {
		// Rebuilds m_PListTree from m_NonProblems, in one of two layouts chosen by the static
		// m_ShowByDiscipline.
		if (m_ShowByDiscipline) {
			//build categories
			m_PListCats = new LinkedList<String>();
			m_PListDisciplines = new Hashtable<String,LinkedList<NonProblem>>();
			for (NonProblem np:m_NonProblems) {
				String cat = m_NonClassified;
				if (np.m_Discipline!=null && np.m_Discipline.trim().length()>0)
					cat = np.m_Discipline;
				if (!m_PListCats.contains(cat)){
					m_PListCats.add(cat);
					LinkedList<NonProblem> list = new LinkedList<NonProblem>();
					list.add(np);
					m_PListDisciplines.put(cat,list);
				}
				else {
					LinkedList<NonProblem> list = m_PListDisciplines.get(cat);
					list.add(np);
					m_PListDisciplines.put(cat, list);
				}
			}
			
			// Discipline layout: the root lists the category names, and each name lists its
			// non-problems, which are the only leaves.
			m_PListTree = new BaseTreeModel("1.Source",new String [] {"Name"}) {
				public Object getChild(Object parent, int index) {
					if (parent == this) {
						return m_PListCats.get(index);
					} else if (parent instanceof String) {
						return m_PListDisciplines.get((String)parent).get(index);
					} else
						return null;
				}

				public int getChildCount(Object parent) {
					if (parent == this) {
						return m_PListCats.size();
					} else if (parent instanceof String) {
						return m_PListDisciplines.get((String)parent).size();
					} else
						return 0;
				}

				public Object getRoot() {
					return this;
				}

				public boolean isLeaf(Object node) {
					return node instanceof NonProblem;
				}
			};
		}
		else {
			//build categories
			int i=0;
			m_PListCats = new LinkedList<String>();
			m_TreeRoot = new DefaultMutableTreeNode("Root");
			m_TreeModel = new DefaultTreeModel(m_TreeRoot, true);
			LinkedList<String> cats = new LinkedList<String>();
			Hashtable<String,DefaultMutableTreeNode> parents = new Hashtable<String,DefaultMutableTreeNode>();
						
			//inject list in model tree
			m_PListPruned = new LinkedList<NonProblem>();
			for (NonProblem np:m_NonProblems) {
				//items without a category path are listed first at root level
				if (np.m_NGFPath == null) {
					i++;
					m_PListPruned.add(np);
					continue;
				}
				
				// The path is split on ";" and every prefix becomes a node, keyed by the full
				// prefix. For example, "A;B" and "A;C" share node A, which gets children B and C,
				// while "X;B" gets a separate B.
				String fcat = np.m_NGFPath;
				String[] subcats = fcat.split(";");
				String cat = "";
				DefaultMutableTreeNode parentnode = m_TreeRoot;
				for (String subcat:subcats) {
					if (cat.length()>0)
						cat+=";"+subcat;
					else
						cat += subcat;
					if (!cats.contains(cat)){
						//create category
						cats.add(cat);
										
						DefaultMutableTreeNode catnode = new DefaultMutableTreeNode(subcat,true);
						//assign category
						m_TreeModel.insertNodeInto(catnode,parentnode, parentnode.getChildCount());
						parentnode = catnode;
						parents.put(cat, parentnode);
					}
					else {
						parentnode = parents.get(cat);
					}
					
				}
				//leaf holds the non problem
				DefaultMutableTreeNode condnode = new DefaultMutableTreeNode(np,false);
				m_TreeModel.insertNodeInto(condnode,parentnode, parentnode.getChildCount());
			}
			
			// Uncategorized items come first at the root, followed by the top-level categories.
			// For example, 2 uncategorized items and 3 categories give a root count of 5, and root
			// index 3 maps to category child 1.
			m_PListSubSize = i;
			m_PListSize = i+ m_TreeRoot.getChildCount();
			m_PListTree = new BaseTreeModel("1.Source",new String [] {"Name"}) {
				public Object getChild(Object parent, int index) {
					if (parent == this) {
						if (index < m_PListSubSize)
							return m_PListPruned.get(index);
						else {
							//categories follow the uncategorized items
							int ind = index - m_PListSubSize;
							return m_TreeRoot.getChildAt(ind);
						}
					} else if (parent instanceof DefaultMutableTreeNode){
						// Leaf nodes are unwrapped, so the tree hands out the NonProblem itself
						// instead of its wrapper node.
						DefaultMutableTreeNode child = (DefaultMutableTreeNode) ((DefaultMutableTreeNode)parent).getChildAt(index);
						if (child.getUserObject()!=null && 
								child.getUserObject() instanceof NonProblem)
							return child.getUserObject();
						return child;
					} else
						return null;
				}

				public int getChildCount(Object parent) {
					if (parent == this) {
						return m_PListSize;
					} else if (parent instanceof DefaultMutableTreeNode){
						return ((DefaultMutableTreeNode)parent).getChildCount();
					} else
						return 0;
				}

				public Object getRoot() {
					return this;
				}

				public boolean isLeaf(Object node) {
					return node instanceof NonProblem;
				}
			};
		}
		
	}
	
	public TreatmentPlanDataModel(TreatmentPlanPanel parent, boolean shortplan, int plantype) {
		// The static fields are set first because resetPListTree and the anonymous models read
		// them. The problems, grouping, groups-view, optionalizing and options models are
		// anonymous BaseTreeModels whose root is the model itself. The plan models are
		// PlanBaseTreeModels.
		m_Parent = parent;
		m_IsShort = shortplan;
		m_PlanType = plantype;
		
		resetPListTree();
		
		m_ProblemsTree = new BaseTreeModel("1.PList",new String [] {"Name"}) {
			public Object getChild(Object parent, int index) {
				// The root lists the eight category strings. A parent is matched to its list by
				// reference against those strings.
				if (parent == this) {
					return m_Categories[index];
				} else if (parent == m_Categories[MEDICAL_ALERTS_INDEX]) {
					return m_MedicalAlerts.get(index);
				}else if (parent == m_Categories[CHIEF_CONCERN_INDEX]) {
					return m_ChiefConcerns.get(index);
				}else if (parent == m_Categories[PROBLEMS_INDEX]) {
					return m_Problems.get(index);
				}else if (parent == m_Categories[CONSULTATIONS_INDEX]) {
					return m_Consultations.get(index);
				}else if (parent == m_Categories[DIAGNOSES_INDEX]) {
					// The Diagnoses folder's children are category names taken from a map rebuilt
					// on every call. Each such name, reached through the String branch below,
					// lists its diagnoses.
					return getDiagnosesCategories().keySet().toArray()[index];
				}else if (parent == m_Categories[PROGNOSES_INDEX]) {
					return m_Prognoses.get(index);
				}else if (parent == m_Categories[ETIOLOGIES_INDEX]) {
					return m_Etiologies.get(index);
				}else if (parent == m_Categories[TREATED_PROBLEMS_INDEX]) {
					return m_TreatedProblems.get(index);
				}
				else if (parent instanceof String) {
					String key = (String)parent;
					LinkedList<Diagnosis> list = getDiagnosesCategories().get(key);
					if (list!=null) {
						return list.get(index);
					}
				}
				return null;
				
			}

			public int getChildCount(Object parent) {
				
				if (parent == this) {
					return m_Categories.length;
				} else if (parent == m_Categories[MEDICAL_ALERTS_INDEX]) {
					return m_MedicalAlerts.size();
				}else if (parent == m_Categories[CHIEF_CONCERN_INDEX]) {
					return m_ChiefConcerns.size();
				}else if (parent == m_Categories[PROBLEMS_INDEX]) {
					return m_Problems.size();
				}else if (parent == m_Categories[CONSULTATIONS_INDEX]) {
					return m_Consultations.size();
				}else if (parent == m_Categories[DIAGNOSES_INDEX]) {
					return getDiagnosesCategories().keySet().size();
				}else if (parent == m_Categories[PROGNOSES_INDEX]) {
					return m_Prognoses.size();
				}else if (parent == m_Categories[ETIOLOGIES_INDEX]) {
					return m_Etiologies.size();
				}else if (parent == m_Categories[TREATED_PROBLEMS_INDEX]) {
					return m_TreatedProblems.size();
				}else if (parent instanceof String) {
					String key = (String)parent;
					LinkedList<Diagnosis> list = getDiagnosesCategories().get(key);
					if (list!=null) {
						return list.size();
					}
					return 0;
				} else
					return 0;
			}

			public Object getRoot() {
				return this;
			}

			public boolean isLeaf(Object node) {
				return node instanceof MedicalAlert
				|| node instanceof Problem
				|| node instanceof Diagnosis
				|| node instanceof Prognosis
				|| node instanceof Etiology
				|| node instanceof Consultation
				|| node instanceof ChiefConcern
				|| node instanceof MedicalAlert
				|| node instanceof TreatedProblem
				|| node instanceof NonProblem;
			}
		};

		m_GroupingTree = new BaseTreeModel("2.Groups",new String [] {"Name"}) {
			public Object getChild(Object parent, int index) {
				// Root to groups to problems. Leaf status comes from each Node's own isLeaf.
				if (parent == this) {
					return m_Groups.get(index);
				} else if (parent instanceof Group) {
					return ((Group) parent).getProblem(index);
				} else
					return null;
			}

			public int getChildCount(Object parent) {
				int i = 0;
				if (parent == this)
					i = m_Groups.size();

				if (parent instanceof Group)
					i = ((Group) parent).getProblemCount();

				return i;
			}

			public Object getRoot() {
				return this;
			}

			public boolean isLeaf(Object node) {
				if (node instanceof Node)
					return ((Node)node).isLeaf();
				return false;
			}
		};
		
		m_GroupsView = new BaseTreeModel("3.Groups",new String [] {"Name"}) {
			// Root to groups to problems, with problems split further by dental selection: a plain
			// problem gets one GroupTooth per selected tooth, and a GroupTooth gets one
			// GroupSurface per selected area.
			public Object getChild(Object parent, int index) {
				if (parent == this) {
					return m_Groups.get(index);
				} else if (parent instanceof Group) {
					return ((Group) parent).getProblem(index);
				} else if ( ((Node)parent).isLeaf() && ! ( parent instanceof GroupTooth || parent instanceof GroupSurface)) {
					Node n = (Node) parent;
					ADentalNote a = n.getNote();
					PlainSelection p = a.getSelection();
					if (!p.isEmpty()) {
						int s = 0;
						for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType)i.next()) {
							if (p.contains(i)) {
								if (s==index) {
									ADentalNote aa = (ADentalNote)a.clone();
									PlainSelection pp = new PlainSelection();
									AreaSet area = new AreaSet();
									for (AreaType at = AreaType.CROWN_MESIAL; at !=AreaType.PONTIC;at = (AreaType)at.next()) {
										if (p.contains(i,at)) {
											pp.add(false,i, at);
											area.add(at);
										}
									}
									aa.setSelection(pp);
									return new GroupTooth(aa, pp.asString());
								}
								s++;
							}
						}
					}
				}
				
				// Walks the (tooth, area) pairs in the same order and returns a GroupSurface for
				// the index-th pair, holding a clone of the note selected on that single area.
				if (parent instanceof GroupTooth) {
					Node n = (Node) parent;
					ADentalNote a = n.getNote();
					PlainSelection p = a.getSelection();
					if (!p.isEmpty()) {
						int s = 0;
						for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType)i.next()) {
							if (p.contains(i)) {
								ADentalNote aa = (ADentalNote)a.clone();
								PlainSelection pp = new PlainSelection();
								AreaSet area = new AreaSet();
								for (AreaType at = AreaType.CROWN_MESIAL; at !=AreaType.PONTIC;at = (AreaType)at.next()) {
									if (p.contains(i,at)) {
										if (s==index) {
											pp.add(false,i, at);
											area.add(at);
											
											aa.setSelection(pp);
											return new GroupSurface(aa, pp.asString());
										}
										s++;
									}
								}
							}
						}
					}
				}
				
				return null;
			}

			// Consultations, notes without a selection and empty selections count 0. Otherwise the
			// result is the number of selected teeth.
			private int getSelCount(Node n) {
				ADentalNote a = n.getNote();
				if (n instanceof Consultation)
					return 0;
				//if selection exists, count selected teeth
				if (a!=null) {
					PlainSelection p = a.getSelection();
					if (!p.isEmpty()) {
						int s = 0;
						for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType)i.next()){
							if (p.contains(i)) {
								s++;
							}
						}
						return s;
					}
					else
						return 0;
				}		
				return 0;
			}
			
			// Counts the selected areas of the first selected tooth only.
			private int getSurCount(Node g) {
				ADentalNote a = g.getNote();
				if (a!=null) {
					PlainSelection p = a.getSelection();
					if (!p.isEmpty()) {
						int s = 0;
						ToothSiteType i = ToothSiteType.FIRST; 
						while (i!= ToothSiteType.END && !p.contains(i))
							i = (ToothSiteType)i.next();
						{
							for (AreaType at = AreaType.CROWN_MESIAL; at !=AreaType.PONTIC;at = (AreaType)at.next()) {
								if (p.contains(i,at)) {
									s++;
								}
							}
						}
						return s;
					}
				}		
				return 0;
			}
			
			public int getChildCount(Object parent) {
				if (parent == null)
					return 0;
				if (parent == this)
					return m_Groups.size();

				if (parent instanceof Group)
					return ((Group) parent).getProblemCount();

				// A plain problem has one child per selected tooth. A GroupTooth has children only
				// when its tooth has more than one area; with a single area it returns 0.
				if ( ((Node)parent).isLeaf() && ! ( parent instanceof GroupTooth || parent instanceof GroupSurface)) {
					Node n = (Node) parent;
					return getSelCount(n);
				}

				if (parent instanceof GroupTooth) {
					int i = getSurCount((GroupTooth) parent);
					if (i>1)
						return i;
					return 0;
				}
				
				return 0;

			}

			public Object getRoot() {
				return this;
			}

			public boolean isLeaf(Object node) {
				if (node instanceof Group)
					return false;
				
				// A tooth with more than one area, or a node with more than one tooth or area, is
				// not a leaf, so it can expand.
				if (node instanceof GroupTooth) {
					if (getSurCount((GroupTooth)node)>1) {
						return false;
					}
					else 
						return true;				
				}

				if (node instanceof Node) {
					if (getSelCount((Node)node)>1) {
						return false;
					}
					
					if (getSurCount((Node)node)>1) {
						return false;
					}
				}
				
				return (node instanceof Problem
				|| node instanceof Diagnosis
				|| node instanceof Prognosis
				|| node instanceof Etiology
				|| node instanceof Consultation
				|| node instanceof ChiefConcern
				|| node instanceof MedicalAlert
				|| node instanceof GroupTooth
				|| node instanceof GroupSurface);
			}
		};

		m_OptionalizingTree = new BaseTreeModel("3.Options",new String [] {"Name", "Prognosis", "Cost Estimate"} ) {
			// Shows only the selected group: its options, their top-level treatments and, beneath
			// each treatment, the option's lower-level ones. With no group selected the root has
			// no children.
			public Object getChild(Object parent, int index) {
				if ((parent == this) && (m_SelectedGroup != null)) {
					return m_SelectedGroup.getOption(index);
				} else if (parent instanceof Option) {
					return ((Option) parent).getHighTreatment(index);
				}else if (parent instanceof Treatment) {
					Treatment t = (Treatment) parent;
					Option o = (Option) t.m_Parent;
					return o.getLowTreatment(index, t);
				} else
					return null;
			}

			public int getChildCount(Object parent) {
				if ((parent == this) && (m_SelectedGroup != null)) {
					return m_SelectedGroup.getOptionCount();
				} else if (parent instanceof Option) {
					return ((Option) parent).getHighTreatmentCount();
				} else if (parent instanceof Treatment) {
					return getTreatmentChildCount(m_SelectedGroup, (Treatment)parent);
				}
				return 0;
			}

			public Object getRoot() {
				return this;
			}

			public boolean isLeaf(Object node) {
				if (node instanceof Treatment) {
					if (m_SelectedGroup==null)
						return true;
					if(getTreatmentChildCount(m_SelectedGroup, (Treatment)node)>0)
						return false;
					return true;
				}
				return false;
			}
		};	
		
		m_OptionsTree = new BaseTreeModel("4.Options", new String [] {"Name", "Prognosis", "Cost Estimate"}) {
			public Object getChild(Object parent, int index) {
				// The root has two rows per group: an even index gives the group, and an odd index
				// gives a new OptionDivider for the same group. For example, index 3 gives the
				// divider of m_Groups.get(1), and 3 groups give 6 root children.
				if ((parent == this) && (index % 2 == 0)) {
					return m_Groups.get(index / 2);
				} else if ((parent == this) && (index % 2 == 1)) {
					return new OptionDivider(m_Groups.get(index / 2));
				} else if (parent instanceof Group) {
					return ((Group) parent).getOption(index);
				} else if (parent instanceof Option) {
					return ((Option) parent).getHighTreatment(index);
				}else if (parent instanceof Treatment) {
					Treatment t = (Treatment) parent;
					Option o = (Option) t.m_Parent;
					return o.getLowTreatment(index, t);
				} else
					return null;
			}

			public int getChildCount(Object parent) {
				if (parent == this)
					return m_Groups.size() * 2;
				else if (parent instanceof OptionDivider)
					return 0;
				else if (parent instanceof Group) {
					return ((Group) parent).getOptionCount();
				} else if (parent instanceof Option) {
					return ((Option) parent).getHighTreatmentCount();
				} else if (parent instanceof Treatment) {
					// Children of a treatment are counted in the group of the treatment's option.
					// Treatments whose parent is not an Option have none.
					Treatment t = (Treatment) parent;
					if ( t.m_Parent instanceof Option) {
						Option o = (Option) t.m_Parent;
						Group g = o.getGroup();
						return getTreatmentChildCount(g, (Treatment)parent);
					}
				}
				return 0;
			}

			public Object getRoot() {
				return this;
			}

			public boolean isLeaf(Object node) {
				if (node instanceof OptionDivider)
					return true;
				if (node instanceof Treatment) {
					Treatment t = (Treatment) node;
					if (t.m_Parent instanceof Option) {
						Option o = (Option) t.m_Parent;
						Group g = o.getGroup();
						if(getTreatmentChildCount(g, (Treatment)node)>0)
							return false;
					}
					return true;
				}
				return false;
			}
		};

		// The three plan models differ in title, columns and their last integer argument.
		// resetSelectedPlans recreates the detail and summary models with the same values.
		m_PlanningTree = new PlanBaseTreeModel("4.Plans", this, new String [] {"Name", "Prognosis", "Cost Estimate", "Phase"}, 0);

		m_DetailSelectedPlanTree = new PlanBaseTreeModel("5.Detail", this, new String [] {"Name", "Prognosis", "Cost Estimate", "Phase"}, 1);
		m_DetailSelectedPlanTree.setCanSort(true);
		
		m_SelectedPlanTree = new PlanBaseTreeModel("Current", this, new String [] {"Name", "Prognosis", "Cost Estimate", "Phase", "Completion Date", "Completed"}, 2);
		m_SelectedPlanTree.setCanSort(false);
				
		createSequenceLeftModel();
		
//		root is not displayed
//		visits are displayed in tree
		createSequenceRightModel();
	}

	private Hashtable<String,LinkedList<Diagnosis>> getDiagnosesCategories() {
		
		// Rebuilds the category map from m_Diagnoses, using the same rule as addDiagnosis. As a
		// side effect it replaces m_DiagnosesCategories with the names in first-seen order, with
		// m_NonClassified last when any diagnosis is unclassified.
		LinkedList<String> cats = new LinkedList<String>();
		LinkedList<Diagnosis> unknown = new LinkedList<Diagnosis>();
		Hashtable<String, LinkedList<Diagnosis>> hash = new Hashtable<String, LinkedList<Diagnosis>>();

		for (Diagnosis d:m_Diagnoses) {
			ADentalNote a = d.getNote(); 
			MenuPath mp = a.getMenuPath();
			mp.getMenuIDat(0);
			int id2 = mp.getMenuIDat(1);
			DentalMenuItem dmi = null;
			if (id2<0) {
				dmi = m_Parent.m_DR.getClinicalContent().getMenu(id2);
				if (dmi!=null) {
					String cat = dmi.getNodeText();
					if (!cats.contains(cat))
						cats.add(cat);
					LinkedList<Diagnosis> curlist = hash.get(cat);
					if (curlist==null)
						curlist = new LinkedList<Diagnosis>();
					curlist.add(d);
					hash.put(cat,curlist);
				}
			}
			
			if (dmi==null) {
				unknown.add(d);
			}
		}
		
		if (!unknown.isEmpty()) {
			cats.add(m_NonClassified);
			hash.put(m_NonClassified,unknown);
		}
		m_DiagnosesCategories = cats;
		
		return hash;
	}

	public static String m_NonClassified = "Non Classified";
	LinkedList<String> m_DiagnosesCategories;

	private void createSequenceRightModel() {
		// Visits, then their top-level treatments, then lower-level ones. The three arrays line up
		// with the three columns by position.
		m_SequenceRightTree = new BaseTreeModel("6.Right",new String [] {"Name", "Phase", "Date"},
				new String[] {null, "getPhase", "getCompletion"},
				new String[] {"setName", null, "setCompletion"},
				new Class[] {TreeTableModel.class, String.class, Date.class}
				) {
			public Object getChild(Object parent, int index) {
				if (parent == this) {
					return m_Visits.get(index);
				} else if (parent instanceof Visit) {
					return ((Visit) parent).getHighTreatment(index);
				}else if (parent instanceof Treatment) {
					Treatment t = (Treatment) parent;
					Visit v = (Visit) t.m_Parent;
					return v.getLowTreatment(index, t);
				} else
					return null;
			}

			public int getChildCount(Object parent) {
				if (parent == this) {
					return m_Visits.size();
				} else if (parent instanceof Visit) {
					return ((Visit) parent).getHighTreatmentCount();
				} else if (parent instanceof Treatment) {
					// Counts the visit's treatments whose m_TParent equals this one, and the
					// isLeaf check below uses the same test.
					Treatment t = (Treatment) parent;
					Visit v = (Visit) t.m_Parent;
					LinkedList<Treatment> list = v.m_Treatments;
					//parent treatments have refs to children
					int cc = 0;
					for (Treatment lt:list) {
						if (lt.m_TParent!=null && lt.m_TParent.equals(t))
							cc++;
					}
					return cc;
				}
				return 0;
			}

			public Object getRoot() {
				return this;//not visible
			}

			public boolean isLeaf(Object node) {
				if (node instanceof Treatment) {
					Treatment t = (Treatment)node;
					Visit v = (Visit) t.m_Parent;
					LinkedList<Treatment> list = v.m_Treatments;
					//a treatment is a parent if any visit treatment refers to it
					if (list!=null) {
						for (Treatment pt:list) {
							if (t.equals(pt.m_TParent))
								return false;
						}
					}
					return true;
				}
				return false;
			}
		};

	}
	
	public void setShowDetail(boolean show) {
		this.m_ShowDetail = show;
		resetSelectedPlans(true);
	}
	
	public void setShowByDiscipline(boolean show) {
		m_ShowByDiscipline = show;
		resetPListTree();
	}

	private void createSequenceLeftModel() {
		// Four phase folders under the root: the titles for phases 1 to 3 from
		// Node.intToPhaseTitle, plus "Phase n/a". Treatments are filed by phase, and multi-tooth
		// treatments can be split into per-tooth nodes created on the fly.
		m_SequenceLeftTree = new BaseTreeModel("6.Left",new String [] {"Name", "Prognosis", "Cost Estimate"}) {
			public Object getChild(Object parent, int index) {
				if (parent == this) {
					//phases are enumerated
					if (index==0)
						return Node.intToPhaseTitle(1, m_IsShort, m_PlanType);
					if (index==1)
						return Node.intToPhaseTitle(2, m_IsShort, m_PlanType);
					if (index==2)
						return Node.intToPhaseTitle(3, m_IsShort, m_PlanType);
					if (index==3)
						return new String("Phase n/a");
				}
				if (parent instanceof String){
					//string represents a phase title, get the phase by title
					String p = (String) parent; 
					// The folder title is turned back into a phase number by getPhase. "Phase n/a"
					// gives 0, so that folder lists phase-0 treatments and those with no phase.
					int phase = getPhase(p);
					Plan plan = getCurrentPlan();
					if (plan==null) return null;
					return getPhaseTreatments(plan,phase).get(index);
				}
				if (parent instanceof Treatment) {
					Treatment t = (Treatment) parent;

					//plan will have all of the upper leveled treatments
					Treatment c = getCurrentPlan().getLowTreatment(index, t);
					
					if (c!=null) return c;
					
					//for grouped treatments
					int sc = getSelCount(t);
					// Splitting walks the (tooth, area) pairs in the same order as getChildCount
					// counts them. No split happens when the topmost ancestor's menu targets a
					// tooth range.
					if (sc>1) {
						int count = 0;
						//index at plan sequence, used for the artificial ids
						for (Treatment lt:getCurrentPlan().m_Treatments) {
							if (lt==t)
								break;
							count++;
						}
						PlainSelection p = t.getSelection();
						int s = 0;
						if (!p.isEmpty()) {
							Treatment ppt = t;
							while (ppt.m_TParent!=null && (ppt.m_TParent instanceof Treatment)) {
								ppt = ppt.m_TParent;
							}
							//range treatments are not split in separate one-tooth nodes
							boolean nosplit = false;
							DentalMenuItem dmi = m_Parent.m_ClinicalContent.getMenu(ppt.getMenuID());
							if (dmi!=null && dmi.getTarget()==TargetType.TOOTH_RANGE) {
								System.out.println("TreatmentPlanDataModel:SequenceLeftModel:Range Parent:"+dmi.toString()+":no split");
								nosplit =  true;
							}
							if (!nosplit) {
								for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType)i.next()) {
									if (p.contains(i)) {
										PlainSelection pp = new PlainSelection();
										AreaSet area = new AreaSet();
										for (AreaType at = AreaType.CROWN_MESIAL; at !=AreaType.PONTIC;at = (AreaType)at.next()) {
											if (p.contains(i,at)) {
												if (s==index) {
													pp.add(m_Parent.m_DR.getModel().getTooth(i).isPrimary(),
																i, at);
													area.add(at);
													
													Treatment cc = new Treatment(t.getName(), pp, t.getMenuID(),t.getFatherID());
													cc.m_TParent = t.m_TParent;
													cc.m_OrigName = t.m_OrigName;
													//copy phase of parent treatment for artificial child
													cc.setPhase(t.getPhase());
													
													//all attributes from parent detail
													cc.m_InputDoubleValue =	t.m_InputDoubleValue;
													cc.m_InputStringValue = t.m_InputStringValue;
													cc.m_InputType =	t.m_InputType;
													cc.m_MaterialID =	t.m_MaterialID;
													
													cc.m_MaterialLot =	t.m_MaterialLot;
													cc.m_CreatedDate =	t.m_CreatedDate;
													cc.m_CreatedTime =	t.m_CreatedTime;
													cc.m_CreatedBy =	t.m_CreatedBy;

													//artificial selections get artificial ids - notice negative
													cc.setID(-((count+1)*100000)-index);
													
													return cc;
												}
												s++;
											}
										}
									}
								}
								return null;
							}
							return null;
						}
					}
				}
				return null;
			}

			public int getChildCount(Object parent) {
				// The root always has exactly four phase folders.
				if (parent==this) {
					//one folder per phase
					return 4;
				}
				if (parent == null) {
					return 0;
				}
				if (parent instanceof String){
					String p = (String) parent; 
					int phase = getPhase(p);
					Plan plan = getCurrentPlan();
					if (plan==null) return 0;
					return getPhaseTreatments(plan,phase).size();
				}
				if (parent instanceof Treatment) {
					Treatment t = (Treatment) parent;
					Plan p = getCurrentPlan();
					LinkedList<Treatment> list = p.m_Treatments;
					//parent treatments have refs to children
					int cc = 0;
					for (Treatment lt:list) {
						if (lt.m_TParent!=null && lt.m_TParent.equals(t))
							cc++;
					}
					// Splitting by tooth only applies when no stored treatment points to this one
					// as its parent. The returned count is the number of selected (tooth, area)
					// pairs, matching how getChild indexes.
					if (cc==0){
						//for grouped treatments, return childcount if plan level childless
						int sc = getSelCount(t);
						if (sc>1) {
							//range treatments are not split in separate one-tooth nodes
							Treatment ppt = t;
							while (ppt.m_TParent!=null && ppt.m_TParent instanceof Treatment) {
								ppt = ppt.m_TParent;
							}
							boolean nosplit = false;
							DentalMenuItem dmi = m_Parent.m_ClinicalContent.getMenu(ppt.getMenuID());
							if (dmi!=null && dmi.getTarget()==TargetType.TOOTH_RANGE) {
								System.out.println("TreatmentPlanDataModel:SequenceLeftModel:Range Parent:"+dmi.toString()+":no split");
								nosplit =  true;
							}
							if (!nosplit) {
								int pc = 0;
								PlainSelection ps = t.getSelection();
								for (ToothSiteType ts = ToothSiteType.FIRST; ts != ToothSiteType.END; ts = (ToothSiteType)ts.next()) {
									if (ps.contains(ts)) {
										for (AreaType at = AreaType.CROWN_MESIAL; at !=AreaType.PONTIC;at = (AreaType)at.next()) {
											if (ps.contains(ts,at))
												pc++;
										}
									}
								}
								return pc;
							}
							return 0;
						}
					}
					return cc;
				}
				
				return 0;
			}

			public Object getRoot() {
				return this;//not visible
			}

			public boolean isLeaf(Object node) {
				// With detail shown, any child makes a treatment a parent. With detail hidden,
				// only a schedulable child, or a child whose own parent is schedulable, does so. A
				// childless treatment with more than one tooth still expands unless its topmost
				// ancestor is a tooth-range menu.
				if (node instanceof Treatment) {
					Plan p = getCurrentPlan();
					if (p!=null) {
						
						Treatment t = (Treatment)node;
						//plan will have all of the upper leveled treatments
						LinkedList<Treatment> list = p.m_Treatments;
						//parent treatments have refs to children
						if (list!=null) {
							boolean isparent = false;
							for (Treatment pt:list) {
								if (t.equals(pt.m_TParent)) {
									//with details shown, any child makes it a parent
									if (m_ShowDetail) {
										isparent = true;
										break;
									}
									else {
										if (pt.m_Schedulable) {
											isparent = true;
											break;
										}
										//check if parent with detail children is schedulable
										else if (pt.m_TParent!=null && pt.m_TParent.m_Schedulable){
											isparent = true;
											break;
										}
									}
								}
							}
							
							//for grouped treatments - split per tooth unless range
							if (!isparent) {
								int sc = getSelCount(t);
								if (sc>1) {
									//range treatments are not split in separate one-tooth nodes
									Treatment ppt = t.m_TParent;
									//maybe has no parent and has selection anyhow
									boolean nosplit = false;
									if (ppt!=null) {
										while (ppt.m_TParent!=null && ppt.m_TParent instanceof Treatment) {
											ppt = ppt.m_TParent;
										}
										DentalMenuItem dmi = m_Parent.m_ClinicalContent.getMenu(ppt.getMenuID());
										if (dmi!=null && dmi.getTarget()==TargetType.TOOTH_RANGE) {
											System.out.println("TreatmentPlanDataModel:SequenceLeftModel:Range Parent:"+dmi.toString()+":no split");
											nosplit =  true;
										}
									}
									if (!nosplit)
										return false;
									
									return true;
								}
							}
							return !isparent;
						}
					}
					return true;
				}
				return false;
			}
		};

	}
	
	public static int getSelCount(Treatment t) {
		// Number of selected teeth, with 0 for a null or empty selection. A count above 1 is what
		// makes a treatment eligible for per-tooth splitting.
		PlainSelection p = t.getSelection();
		if (p!=null && !p.isEmpty()) {
			int s= 0;
			for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType)i.next()) {
				if (p.contains(i)) {
					s++;
				}
			}
			return s;
		}
		return 0;
	}

	/**
	 * get phase number for title
	 */
	public static int getPhase(String p) {
		// The trailing space keeps "Phase II" from matching phase 1; for example, "Phase II - x"
		// fails "Phase I " and returns 2. Titles starting with "Phase III" or "Retention" give 3,
		// and anything else, such as "Phase n/a", gives 0.
		if (p.startsWith("Phase I ") || p.equals("Phase I"))
			return 1;

		if (p.startsWith("Phase II ") || p.equals("Phase II"))
			return 2;

		if (p.startsWith("Phase III") || p.startsWith("Retention"))
			return 3;

		return 0;
	}
	
	/**
	 * get treatments in phase for plan
	 */
	public static LinkedList<Treatment> getPhaseTreatments(Plan plan, int phase) {
		// Compares each treatment's phase with Node.intToPhase for the requested number and the
		// static m_PlanType, keeping plan order. Phase 0 also collects treatments whose phase is
		// null.
		LinkedList<Treatment> treatments = new LinkedList<Treatment>();
		
		for (Treatment t:plan.m_Treatments) {
			if (t.getPhase()!=null)
			{
				if (phase == 0 && t.getPhase().equals(Node.intToPhase(0, m_PlanType)))
					treatments.add(t);
				if (phase == 1 && t.getPhase().equals(Node.intToPhase(1, m_PlanType)))
					treatments.add(t);
				if (phase == 2 && t.getPhase().equals(Node.intToPhase(2, m_PlanType)))
					treatments.add(t);
				if (phase == 3 && t.getPhase().equals(Node.intToPhase(3, m_PlanType)))
					treatments.add(t);
			}
			else {
				//also returning treatments with phase not set yet
				if (phase == 0)
					treatments.add(t);
			}
		}
		
		return treatments;
	}

	static int getTreatmentChildCount(Group g, Treatment t) {
		// Finds the group option whose m_ID equals the treatment's parent ID, locates the
		// treatment in it by reference, and counts the option's treatments whose father ID equals
		// its menu ID and whose m_TParent is it. Any null argument, or a treatment not found,
		// gives 0.
		if (g!=null && t != null && t.m_Parent != null) {
			int r = 0;
			if (g.getOptionCount() > 0) {
				int i = 0;
				while (i < g.getOptionCount()) {
					Option o = g.getOption(i);
					if (o!=null && o.m_ID == t.m_Parent.m_ID) {
						int j = 0;

						while (j < o.getTreatmentCount()) {
							if (t == o.getTreatment(j)) {
								int fatherid = o.getTreatment(j).m_MenuID;
								int children = 0;
								int k = 0;
								// count the children of this treatment
								while (k < o.getTreatmentCount()) {
									if ((o.getTreatment(k).m_FatherID == fatherid)
											&& (o.getTreatment(k).m_TParent == o
													.getTreatment(j)))
										children++;
									k++;
								}
								return children;
							}
							j++;

						}
					}
					i++;
				}
			}
			return r;
		} else {
			return 0;
		}
	}

	public TreeModel getPListView() {
		// These getters return the field's current instance. A caller holding an earlier result
		// keeps the old model after the field has been replaced.
		return m_PListTree;
	}
	
	public TreeModel getProblemsView() {
		return m_ProblemsTree;
	}

	public TreeModel getGroupingView() {
		return m_GroupingTree;
	}

	public TreeModel getGroupsView() {
		return m_GroupsView;
	}

	public TreeModel getOptionsTree() {
		return m_OptionsTree;
	}

	public TreeModel getOptionalizingView() {
		return m_OptionalizingTree;
	}

	public TreeModel getPlanningTree() {
		return m_PlanningTree;
	}

	/**
	 * Gets detailing/editable tree.
	 */
	public TreeModel getDetailSelectedPlanTree() {
		return m_DetailSelectedPlanTree;
	}
	
	public TreeModel getSelectedPlanTree() {
		return m_SelectedPlanTree;
	}

	/**
	 * Gets sequencing/scheduling model for source tree
	 */
	public TreeModel getSequenceLeftTree() {
		return m_SequenceLeftTree;
	}
	
	/**
	 * Gets sequencing/scheduling model for destination tree
	 */
	public TreeModel getSequenceRightTree() {
		return m_SequenceRightTree;
	}
	
}
