/*
 * Holds the state and behaviour shared by the treatment-plan tree nodes: name, note and consult
 * text, prognosis, phase, cost range and completion. Its Swing user object is a list of the
 * BaseTreeModel trees that show the node. Setters that change displayed data call fireNodeChanged,
 * which notifies each tree in that list that holds a path to the node. equals decides duplicates
 * for Group.add, and toString builds the HTML label with a tag for the node's kind. Static helpers
 * map prognosis and phase labels to ordinal ints and back.
 */
package sytavio.txplan.datamodel;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.event.TreeModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNotesMgr;
import sytavio.txplan.TreatmentPlanPanel;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

/**
 * The Node class serves as the base class for most of the tree nodes used in
 * the treatment plans.  Almost all other node classes ultimately inherit from
 * Node.  Fields that are common to all tree nodes are implemented here.
 */
@SuppressWarnings("serial")
public class Node extends DefaultMutableTreeNode implements Cloneable {
	/**
	 * Holds the tag-stripped name used for display and equality; m_OrigName keeps the text as it
	 * was passed in.
	 */
	protected String m_Name;
	public String m_OrigName;
	public String m_NoteText;
	public String m_ConsultText;
	public Node m_Parent;
	protected int m_ID;
	private boolean m_Problem;
	private ADentalNote m_Note;
	public String m_Prognosis = new String("");
	public String m_Phase = new String("");
	public String m_CostEstimate = new String("");
	public String m_CompletionS = new String("");
	public boolean m_Completed = false;
	/**
	 * A value of -1 in both bounds means no estimate; setCostEstimate keeps min at or below max.
	 */
	protected int m_CostEstimateMin = -1;
	protected int m_CostEstimateMax = -1;
	public Date m_Completion = null;
	public final static String PROGNOSIS_GOOD = "good";
	public final static String PROGNOSIS_FAIR = "fair";
	public final static String PROGNOSIS_GUARDED = "guarded";
	public final static String PROGNOSIS_POOR = "poor";
	public final static String PROGNOSIS_NA = "unknown";
	public final static String PHASE_ONE = "I";
	public final static String PHASE_TWO = "II";
	public final static String PHASE_THREE = "III";
	public final static String PHASE_NA = "n/a";
	public final static String PHASE_ONE_ORTHO = "I";
	public final static String PHASE_TWO_ORTHO = "II";
	public final static String PHASE_THREE_ORTHO = "Ret";
	public final static String PHASE_NA_ORTHO = "n/a";
	/**
	 * When set, a failed cost parse shows a format message; otherwise setCostEstimate returns
	 * silently.
	 */
	public static boolean showError;

	public Node()
	{
		this(null, "No Name", null, true); 
	}

	/**
	 * Constructs a Node with default values from a base name.
	 * @param name
	 */
	public Node(String name)
	{
		this(null, name, null, true); 
	}

	/**
	 * Constructs a Node with default values from a base name.
	 * @param name
	 * @param parent
	 */
	public Node(String name, Node parent)
	{
		this(null, name, parent, true); 
	}

	/**
	 * Constructs a Node with default values from a base name and reference 
	 * to a patient note context.
	 * @param note
	 * @param name
	 */
	public Node(ADentalNote note, String name)
	{
		this(note, name, null, true); 
	}

	/**
	 * Constructs a Node with default values from a base name, reference to a 
	 * patient note context, and parent node.
	 * @param note
	 * @param name
	 * @param parent
	 */
	public Node(ADentalNote note, String name, Node parent)
	{
		this(note, name, parent, true); 
	}

	/**
	 * Every other constructor calls this one and passes true for the problem flag.
	 */
	public Node(ADentalNote note, String name, Node parent, boolean problem)
	{
		m_Note = note;
		m_OrigName = new String(name);
		m_Name = StrTools.stripTags(name);
		m_Parent = parent;
		m_Problem = problem;
		// The user object starts as an empty list of tree models; fireNodeChanged and
		// fireStructureChanged walk it, and setPhase may add to it.
		LinkedList<BaseTreeModel> trees = new LinkedList<BaseTreeModel>();
		setUserObject(trees);
		// Each new node draws its id from DentalNotesMgr; clone copies the id instead.
		m_ID = DentalNotesMgr.generateFreeGroupID();
	}

	@Override
	public Object clone() {
		// The inherited clone is shallow, so the string fields are rebuilt below while parent,
		// note and completion date are shared.
		Node n = (Node)super.clone();
		n.m_Note = m_Note;
		if (m_NoteText != null) {
			n.m_NoteText = new String(m_NoteText);
		}
		if (m_ConsultText != null) {
			n.m_ConsultText = new String(m_ConsultText);
		}
		if (m_Name != null) {
			n.m_Name = new String(m_Name);
		}
		if (m_OrigName != null) {
			n.m_OrigName = new String(m_OrigName);
		}
		n.m_Parent = m_Parent;
		n.m_Problem = m_Problem;
		// The tree-model list is shared, not copied, so a change to either node notifies the same
		// trees.
		n.setUserObject(getUserObject());
		n.m_ID = m_ID;
		n.m_Completed = m_Completed;
		n.m_Completion = m_Completion;
		if (m_CompletionS != null) {
			n.m_CompletionS = new String(m_CompletionS);
		}
		if (m_CostEstimate != null) {
			n.m_CostEstimate = new String(m_CostEstimate);
		}
		n.m_CostEstimateMax = m_CostEstimateMax;
		n.m_CostEstimateMin = m_CostEstimateMin;
		if (m_Phase != null) {
			n.m_Phase = new String(m_Phase);
		}
		if (m_Prognosis != null) {
			n.m_Prognosis = new String(m_Prognosis);
		}
		return n;
	} 

	public int getID()
	{
		return m_ID;
	}

	public void setID(int id)
	{
		m_ID = id;
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof Node)) {
			return false;
		}
		Node n = (Node)o;
		// Classes must match exactly, so a subclass instance never equals a superclass instance
		// with the same name.
		if (o.getClass() != getClass()) {
			return false;
		}
		if (!m_Name.equals(n.m_Name)) {
			return false;
		}
		// Parent is compared by reference, so the same name under two groups counts as distinct.
		if (m_Parent != n.m_Parent) {
			return false;
		}
		if (this instanceof Option && o instanceof Option) {
			Option op1 = (Option)this;
			Option op2 = (Option)o;
			if (op1.getGroup() != op2.getGroup()) {
				return false;
			}
		}
		if (this instanceof Treatment && o instanceof Treatment) {
			Treatment op1 = (Treatment)this;
			Treatment op2 = (Treatment)o;
			if (op1.m_FatherID != op2.m_FatherID) {
				return false;
			}
			if (op1.m_MenuID != op2.m_MenuID) {
				return false;
			}
			if (op1.m_ID != op2.m_ID) {
				return false;
			}
		}
		if (this instanceof Plan && o instanceof Plan) {
			Plan op1 = (Plan)this;
			Plan op2 = (Plan)o;
			if (op1.m_ID != op2.m_ID) {
				return false;
			}
		}
		// The note is compared only when this node has one.
		if (m_Note != null && !m_Note.equals(n.m_Note)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a formatted Node name to display in the gui.
	 */
	@Override
	public String toString()
	{
		return toString(false);
	}

	public String toString(boolean shownote)
	{
		// NonProblem and TreatedProblem nodes take their label from the class stored in
		// m_OldClass.
		Class n = getClass();
		if (this instanceof NonProblem) {
			n = ((NonProblem)this).m_OldClass;
		}
		if (this instanceof TreatedProblem) {
			n = ((TreatedProblem)this).m_OldClass;
		}
		boolean hasnote = (m_NoteText != null &&  m_NoteText.trim().length() > 0);
		boolean hasconsult = (m_ConsultText != null && m_ConsultText.trim().length() > 0);
		// For example, a Diagnosis named Caries gives "<html><b>DI</b> Caries".
		String rets = "";
		if (n.equals(Etiology.class)) {
			rets = "<html><b>ET</b> "+m_Name;
		} else if (n.equals(Prognosis.class)) {
			rets = "<html><b>PR</b> "+m_Name;
		} else if (n.equals(Diagnosis.class)) {
			rets = "<html><b>DI</b> "+m_Name;
		} else if (n.equals(Problem.class)) {
			if (this instanceof NonProblem) {
				if (TreatmentPlanDataModel.m_ShowByDiscipline) {
					NonProblem np = (NonProblem)this;
					if (np.m_NGFPath != null) {
						rets = "<html><b>EF</b> "+np.m_NGFPath+" "+m_Name;						
					} else {
						rets = "<html><b>EF</b> "+m_Name;
					}
				} else {
					rets = "<html><b>EF</b> "+m_Name;
				}
			} else {
				rets = "<html><b>EF</b> "+m_Name;
			}
		} else if (n.equals(Consultation.class)) {
			rets = "<html><b>CO</b> "+m_Name;
		} else if (n.equals(MedicalAlert.class)) {
			rets = "<html><b>MA</b> "+m_Name;
		} else if (n.equals(ChiefConcern.class)) {
			rets = "<html><b>CC</b> "+m_Name;
		} else {
			// Other kinds get the html prefix only when a note exists, so the appended note markup
			// can render.
			rets = hasnote ? "<html>"+m_Name : ""+m_Name;
		}
		// With shownote set and a note text of "x", the label gains " <b>Note:x</b>".
		if (hasnote && shownote) {
			rets += " <b>Note:"+m_NoteText+"</b>"; /* we append to name */
		}
		return rets;
	}

	public void setName(String n)
	{
		m_Name = n;
		fireNodeChanged();
	}
	
	public void setIsProblem(boolean n)
	{
		m_Problem = n;
	}

	public String getName()
	{
		return m_Name;
	}

	public String getNoteText()
	{
		return m_NoteText;
	}

	public void setNoteText(String note)
	{
		m_NoteText = note;
	}

	public String getConsultText()
	{
		// When the stored text is the panel's m_ConsultText followed by "abc", this returns "abc";
		// text without that prefix comes back unchanged.
		if (m_ConsultText != null && m_ConsultText.startsWith(TreatmentPlanPanel.m_ConsultText)) {
			return m_ConsultText.substring(TreatmentPlanPanel.m_ConsultText.length(), m_ConsultText.length());
		} else {
			return m_ConsultText;
		}
	}

	public void setConsultText(String note)
	{
		m_ConsultText = note;
	}

	public ADentalNote getNote()
	{
		return m_Note;
	}

	@Override
	public boolean isLeaf()
	{
		// Groups, options and plans report non-leaf even with no children, so the tree shows them
		// as containers.
		if (this instanceof Group || this instanceof Option || this instanceof Plan) {
			return false;	
		} else {
			return true;
		}
	}

	/**
	 * Maps good to 4, fair to 3, guarded to 2, poor to 1, unknown to 0 and any other text to -1; s
	 * must not be null. intToPrognosis reverses this and gives "" outside 0 to 4.
	 */
	public static int prognosisToInt(String s)
	{
		if (s.equals(PROGNOSIS_GOOD)) {
			return 4;
		} else if (s.equals(PROGNOSIS_FAIR)) {
			return 3;
		} else if (s.equals(PROGNOSIS_GUARDED)) {
			return 2;
		} else if (s.equals(PROGNOSIS_POOR)) {
			return 1;
		} else if (s.equals(PROGNOSIS_NA)) {
			return 0;
		} else {
			return -1;
		}
	}
	
	public static String intToPrognosis(int i)
	{
		if (i == 4) {
			return PROGNOSIS_GOOD;
		} else if (i == 3) {
			return PROGNOSIS_FAIR;
		} else if (i == 2) {
			return PROGNOSIS_GUARDED;
		} else if (i == 1) {
			return PROGNOSIS_POOR;
		} else if (i == 0) {
			return PROGNOSIS_NA;
		} else {
			return "";
		}
	}
	
	/**
	 * "III" and "Ret" give 3, "II" gives 2, "I" gives 1, "n/a" gives 0 and anything else gives -1;
	 * the ortho labels for phases one and two equal the plain ones, so both map.
	 */
	public static int phaseToInt(String s)
	{
		if (s.equals(PHASE_THREE) || s.equals(PHASE_THREE_ORTHO)) {
			return 3;
		} else if (s.equals(PHASE_TWO) || s.equals(PHASE_TWO)) {
			return 2;
		} else if (s.equals(PHASE_ONE) || s.equals(PHASE_ONE)) {
			return 1;
		} else if (s.equals(PHASE_NA) || s.equals(PHASE_NA)) {
			return 0;	
		} else {
			return -1;
		}
	}

	/**
	 * Plan type 2 differs only at 3, which yields "Ret"; ints outside 0 to 3 give "".
	 */
	public static String intToPhase(int i, int planType)
	{
		if (i == 3) {
			return planType == 2 ? PHASE_THREE_ORTHO : PHASE_THREE;
		} else if (i == 2){
			return planType == 2 ? PHASE_TWO_ORTHO : PHASE_TWO;
		} else if (i == 1){
			return planType == 2 ? PHASE_ONE_ORTHO : PHASE_ONE;
		} else if (i == 0){
			return planType == 2 ? PHASE_NA_ORTHO : PHASE_NA;
		} else {
			return "";
		}
	}

	/**
	 * Types 1 and 5 share titles, types 2, 3 and 4 each have their own, and any other type or int
	 * yields "".
	 */
	public static String intToPhaseTitle(int i, boolean isShort, int type)
	{
		if (type == 1 || type == 5) {
			if (i == 3) {
				return "Phase III - Maintenance";
			} else if (i == 2) {
				return "Phase II - Rehabilitation";
			} else if (i == 1) {
				return "Phase I - Treatment of Diseases and Conditions";
			} else if (i == 0) {
				return "n/a";
			}
		} 
		if (type == 2) {
			if (i == 3) {
				return "Retention";
			} else if (i == 2) {
				return "Phase II";
			} else if (i == 1) {
				return "Phase I";
			} else if (i == 0) {
				return "n/a";
			}
		} 
		if (type == 3) {
			if (i == 3) {
				return "Phase III - Maintenance";
			} else if (i == 2) {
				return "Phase II - Surgical Therapy";
			} else if (i == 1) {
				return "Phase I - Initial Therapy";
			} else if (i == 0) {
				return "n/a";
			}
		} 
		if (type == 4) {
			if (i == 3) {
				return "Phase III - Maintenance";
			} else if (i == 2) {
				return "Phase II";
			} else if (i == 1) {
				return "Phase I";
			} else if (i == 0) {
				return "n/a";
			}
		}
		return "";
	}

	public boolean canSetPrognosis() { return true; } 

	public boolean canSetCostEstimate() { return true; } 

	public boolean canSetPhase() { return true; } 

	public boolean canSetCompletion() { return true; } 

	public boolean canSetCompleted() { return true; } 

	public Boolean getCompleted() { return m_Completed ; } 

	public void setCompleted(Boolean s) {
		System.out.println("setCompleted:"+s);
		m_Completed = s;
		if (s) {
			// Completing stores the current date and time text from RxTimeTools; clearing empties
			// both the text and the date.
			m_CompletionS = RxTimeTools.formatDate(RxTimeTools.getDateInt())+" "+RxTimeTools.formatTime(RxTimeTools.getTimeInt());
			m_Completion = RxTimeTools.getCalendar(RxTimeTools.getDateInt()).getTime();
		} else {
			m_CompletionS = new String("");
			m_Completion = null;
		}
		fireNodeChanged();
	}

	public void setPrognosis(String p) {
		m_Prognosis = p;
		fireNodeChanged();
	}

	public String getPrognosis() {
		return m_Prognosis;
	}

	public void setPhase(String p) {
		m_Phase = p;
		// Only treatments in the current plan's treatment list trigger the extra work below.
		if (this instanceof Treatment) {
			Plan plan = TreatmentPlanPanel.m_DataModel.getCurrentPlan();
			if (plan != null) {
				if (plan.m_Treatments.contains(this)) {
					/* invalidate the sequence of phases */
					LinkedList l = (LinkedList)getUserObject();
					if (!l.contains(TreatmentPlanPanel.m_DataModel.getSequenceLeftTree())) {
						// Registering the sequence tree makes later fireNodeChanged calls reach it
						// too.
						l.add(TreatmentPlanPanel.m_DataModel.getSequenceLeftTree());
					}
					TreatmentPlanPanel.m_DataModel.resetSelectedPlans(true);
				}
			}
		}
		fireNodeChanged();
	}

	public String getPhase() {
		return m_Phase;
	}

	private void showCurrencyError()
	{
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setMinimumFractionDigits(0);
		String ss = "Enter a single currency amount '"+nf.format(1234)+"' or "+
		"a range of amounts '"+nf.format(100)+" - "+nf.format(200)+"'.";

		TreatmentPlanDataModel.showInfo(ss, "Currency Format Error");
	}
	
	public void setCostEstimate(String est) {
		String ests[];

		// Blank input resets both bounds to -1.
		if (est.trim().length() == 0) {
			m_CostEstimate = null;
			m_CostEstimateMax = -1;
			m_CostEstimateMin = -1;
			fireNodeChanged();
			return;
		}
		ests = est.split("-");
		// This is reached for input made only of dashes, such as "-", because split drops trailing
		// empty strings.
		if (ests.length <= 0) {
			m_CostEstimate = null;
			m_CostEstimateMax = -1;
			m_CostEstimateMin = -1;
			fireNodeChanged();
			return;
		}
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setMinimumFractionDigits(0);
		ParsePosition pp = new ParsePosition(0);
		Long n = new Long(0);
		// Each part is tried first as a currency amount and then with Long.parseLong; if both
		// fail, the method returns early with no change event.
		Number nn = nf.parse(ests[0], pp);
		if (nn != null) {
			n = (Long)nn.longValue();
		} else {
			try {
				ests[0] = StrTools.trimS(ests[0]);
				n = Long.parseLong(ests[0]);
			} catch (NumberFormatException nfe) {	
				if (showError) {
					showCurrencyError();
				}
				return;
			}
		}
		m_CostEstimateMin = n.intValue();
		if (ests.length > 1) {
			ests[1] = StrTools.ltrimS(ests[1]);
		}
		if (ests.length > 1) {
			pp.setIndex(0);
			n = new Long(0);
			nn = nf.parse(ests[1], pp);
			if (nn != null) {
				n = (Long)nn.longValue();
			} else {
				try {
					ests[1] = StrTools.trimS(ests[1]);
					n = Long.parseLong(ests[1]);
				} catch (NumberFormatException nfe) {
					if (showError) {
						showCurrencyError();
					}
					return;
				}
			}
		}
		// With only one part, n still holds the first amount, so max equals min; a second part of
		// 0 also falls back to min. For "300-150", min is 300 and n is 150, and the swap below
		// leaves min 150 and max 300.
		if (n != null && n.intValue() > 0) {
			m_CostEstimateMax = n.intValue();
		} else {
			m_CostEstimateMax = m_CostEstimateMin;
		}
		if (m_CostEstimateMax < m_CostEstimateMin) {
			int swap = m_CostEstimateMax;
			m_CostEstimateMax = m_CostEstimateMin;
			m_CostEstimateMin = swap;
		}
		fireNodeChanged();
		// Clearing the field first keeps prettyPrintCostEstimate from returning the old stored
		// string, so it rebuilds the text from the bounds.
		m_CostEstimate = null; /* this makes it cache again */
		m_CostEstimate = prettyPrintCostEstimate();
	}

	/**
	 * Only trees that hold a path to this node get the changed event; where a tree has a tree
	 * table, its table data is refreshed and repainted as well.
	 */
	public void fireNodeChanged()
	{
		if (getUserObject() != null) {
			getUserObject();
			LinkedList<BaseTreeModel> trees = (LinkedList<BaseTreeModel>)getUserObject();
			Iterator it = trees.iterator();
			for (;it.hasNext();) {
				BaseTreeModel treemodel = (BaseTreeModel)it.next();
				if (treemodel.getPathTo(this) != null) {
					TreeModelEvent e = treemodel.createEvent(this);
					treemodel.fireTreeNodesChanged(e);
					if (treemodel.getTreeTable() != null) {
						((AbstractTableModel)treemodel.getTreeTable().getModel()).fireTableDataChanged();
						treemodel.getTreeTable().repaint();
					}
				}
			}
		}
	}

	/**
	 * Walks the trees as fireNodeChanged does, but fires a structure change and only repaints.
	 */
	public void fireStructureChanged()
	{
		if (getUserObject() != null) {
			getUserObject();
			LinkedList<BaseTreeModel> trees = (LinkedList<BaseTreeModel>)getUserObject();
			Iterator it = trees.iterator();
			for (;it.hasNext();) {
				BaseTreeModel treemodel = (BaseTreeModel)it.next();
				Object[] path = treemodel.getPathTo(this);
				if (path != null) {
					treemodel.fireTreeStructureChanged(this);
					if (treemodel.getTreeTable() != null) {
						treemodel.getTreeTable().repaint();
					}
				}
			}
		}
	}
	
	public String prettyPrintCostEstimate() {
		// A stored string that starts with html is returned as is. Otherwise min 150 and max 300
		// print as two currency amounts joined by " - ", and equal bounds print a single amount.
		if (m_CostEstimate != null && m_CostEstimate.startsWith("<html>")) {
			return m_CostEstimate;
		}
		if (m_CostEstimateMin < 0 && m_CostEstimateMax < 0) {
			return "";
		}
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		nf.setMinimumFractionDigits(0);

		String s = nf.format(m_CostEstimateMin);
		if (m_CostEstimateMax > m_CostEstimateMin) {
			s = s + " - " + nf.format(m_CostEstimateMax);
		}
		return s;
	}

	public String getCostEstimate() {
		return prettyPrintCostEstimate();
	}

	public void setCompletion(Date date) {
		m_Completion = date;
		fireNodeChanged();
        if (date != null) {
			// m_CompletionS becomes the month abbreviation and the four-digit year.
			SimpleDateFormat format=new SimpleDateFormat("MMM yyyy");
			m_CompletionS = format.format(date);
		} else {
			m_CompletionS = new String("");
		}
	}

	public Date getCompletion() {
		return m_Completion;
	}	
}
