/*
 * Adapts TreatmentPlanDataModel to a tree-table, with the column number given at construction
 * choosing the view. Mode 0 lists every plan, each followed by its summary row, and expands plans
 * into options, problems, treatments, teeth and surfaces. Any other mode shows only the first
 * selected plan as problem, option and summary rows. In modes above 1 the option row becomes four
 * phase rows, given as label strings. getChildCount, getChild and isLeaf must agree on counts and
 * order for each node type, because the tree asks for a count first and then for children by
 * index.
 */
package sytavio.txplan.datamodel;

import java.util.LinkedList;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.PlainSelection;

public class PlanBaseTreeModel extends BaseTreeModel {
	/**
	 * Reassigned from the data model on every getChild and getChildCount call, so it follows the
	 * current plan lists rather than a copy taken at construction.
	 */
	LinkedList <Plan> m_Items;
	TreatmentPlanDataModel m_TPDM;
	/**
	 * View mode taken from the constructor's column argument: 0 is the all-plans view, 1 the
	 * selected-plan view with options, and any other value the selected-plan view split into
	 * phases.
	 */
	int m_C;
	
	public PlanBaseTreeModel(String rootName,TreatmentPlanDataModel dm,String[] columnNames,int column) {
		super(rootName,columnNames);
		// The model object is its own root, which is why the child methods test node==this.
		setRoot(this);
		m_TPDM=dm;
		m_C=column;
	}
	
	public Object getChild(Object node,int index) {
		if (m_C==0) {
			m_Items=m_TPDM.m_Plans;
			if (node==this) {
				// Root children alternate between plans and summaries, matching getChildCount's
				// size*2; for example index 3 is the summary of plan 1.
				if ((index%2)==0)
					return m_Items.get(index/2);
				else {
					Plan p=m_Items.get(index/2);
					return new PlanSummary(p,m_TPDM.m_IsShort);
				}
			}
			else
			if ((node instanceof Plan) && !m_TPDM.m_IsShort)
				return ((Plan)node).getOption(index);
			else
			if (node instanceof Plan) {
				Plan p=(Plan)node;
				// In short mode a plan skips its option level and shows the problems and
				// treatments of its first option directly, as index 0 and index 1.
				if (p.getOptionCount()>0) {
					Option o=((Plan)node).getOption(0);
					if (index==0) {
						return new ProblemHelper(o);
					}
					else {
						return new OptionHelper(o);
					}
				}
			}
			else
			if (node instanceof Option) {
				if (index==0) {
					return new ProblemHelper((Option)node);
				}
				else {
					return new OptionHelper((Option)node);
				}
			}
			else
			if (node instanceof ProblemHelper) {
				return ((ProblemHelper)node).getChild(index);
			}
			else
			if (node instanceof OptionHelper) {
				return ((OptionHelper)node).getChild(index);
			}
			else
			if (node instanceof Treatment) {
				Treatment t=(Treatment)node;
				// A treatment's sub-treatments are looked up through the option that owns it.
				Option o=(Option)t.m_Parent;
				return o.getLowTreatment(index,(Treatment)node);
			}
		}
		else {
			m_Items=m_TPDM.m_SelectedPlan;
			if (node==this) {
				// The selected-plan root has problems at index 0, options at index 1 and the
				// summary at any higher index, which fits the count of 3 from getChildCount.
				if (m_Items.size()>0) {
					if (index==0) {
						return new ProblemHelper(m_Items.getFirst());
					}
					else
					if (index==1) {
						return new OptionHelper(m_Items.getFirst());
					}
					else
						return new PlanSummary(m_Items.getFirst(),m_TPDM.m_IsShort);
				}
				return 0;
			}
			else
			if (node instanceof ProblemHelper) {
				return ((ProblemHelper)node).getChild(index);
			}
			else
			if (node instanceof OptionHelper) {
				if (m_C==1)
					return ((OptionHelper)node).getChild(index);
				else {
					String phasename="Phase n/a";
					boolean allapproved=true;
					Plan plan=m_TPDM.getCurrentPlan();
					LinkedList<Treatment> pt=null;
					// Indexes 0 to 2 map to phases 1 to 3; index 3 lists phase 0 under the default
					// label "Phase n/a".
					if (index==0) {
						phasename=Node.intToPhaseTitle(1,m_TPDM.m_IsShort,m_TPDM.m_PlanType);
						pt=m_TPDM.getPhaseTreatments(plan,1);
					}
					if (index==1) {
						phasename=Node.intToPhaseTitle(2,m_TPDM.m_IsShort,m_TPDM.m_PlanType);
						pt=m_TPDM.getPhaseTreatments(plan,2);
					}
					if (index==2) {
						phasename=Node.intToPhaseTitle(3,m_TPDM.m_IsShort,m_TPDM.m_PlanType);
						pt=m_TPDM.getPhaseTreatments(plan,3);
					}
					if (index==3) {
						pt=m_TPDM.getPhaseTreatments(plan,0);
					}
					// A phase with no treatments is never labelled approved; otherwise every
					// treatment in it must have m_Approved set.
					if ((pt==null)||pt.isEmpty())
						allapproved=false;
					else
						for (Treatment t : pt)
							if (!t.m_Approved)
								allapproved=false;
					if (allapproved)
						return "<approved>"+phasename;
					else
						return phasename;

				}
			}
			else
			if (node instanceof String) {
				String p=(String)node;
				if (p.startsWith("<approved>")) {
					// Removes the 10-character "<approved>" prefix so getPhase receives the plain
					// title; for example "<approved>X" becomes "X".
					p=p.substring(10,p.length());
				}
				int phase=m_TPDM.getPhase(p);
				Plan plan=m_TPDM.getCurrentPlan();
				if (plan==null) return null;
				return m_TPDM.getPhaseTreatments(plan, phase).get(index);
			}
			else
			if (node instanceof Treatment) {
				Treatment t=(Treatment)node;
				return m_Items.getFirst().getLowTreatment(index,t);
			}
		}
		// A problem yields one GroupTooth per tooth site in its selection, in ToothSiteType order,
		// and index counts only the sites present. For example, with sites A and C selected, index
		// 1 gives C.
		if (node instanceof Problem) {
			Node n=(Node)node;
			ADentalNote a=n.getNote();
			PlainSelection p=a.getSelection();
			if (!p.isEmpty()) {
				int s=0;
				for (ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;i=(ToothSiteType)i.next()) {
					if (p.contains(i)) {
						if (s==index) {
							// The child gets a cloned note whose selection is replaced by one
							// holding only this tooth's areas, so the problem note keeps its own
							// selection reference.
							ADentalNote aa=(ADentalNote)a.clone();
							PlainSelection pp=new PlainSelection();
							AreaSet area=new AreaSet();
							// Areas are scanned from CROWN_MESIAL up to, but not including,
							// PONTIC.
							for (AreaType at=AreaType.CROWN_MESIAL;at!=AreaType.PONTIC;at=(AreaType)at.next()) {
								if (p.contains(i, at)) {
									pp.add(false, i, at);
									area.add(at);
								}
							}
							aa.setSelection(pp);
							return new GroupTooth(aa,pp.asString());
						}
						else
							s++;
					}
				}
			}
		}
		// A tooth group yields one GroupSurface per selected area; s keeps counting across teeth,
		// so index runs over all tooth-and-area pairs in order.
		if (node instanceof GroupTooth) {
			Node n=(Node)node;
			ADentalNote a=n.getNote();
			PlainSelection p=a.getSelection();
			if (!p.isEmpty()) {
				int s=0;
				for (ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;i=(ToothSiteType)i.next()) {
					if (p.contains(i)) {
						ADentalNote aa=(ADentalNote)a.clone();
						PlainSelection pp=new PlainSelection();
						AreaSet area=new AreaSet();
						for (AreaType at=AreaType.CROWN_MESIAL;at!=AreaType.PONTIC;at=(AreaType)at.next()) {
							if (p.contains(i, at)) {
								if (s==index) {
									pp.add(false, i, at);
									area.add(at);
									aa.setSelection(pp);
									return new GroupSurface(aa,pp.asString());
								}
								else
									s++;
							}
						}

					}
				}
			}
		}
			
		// Any node or index not matched above is logged to standard output, and null is returned.
		System.out.println("PlanBaseTreeModel:getChild:"+node.getClass().getName()+":"+node+":"+index+":"+m_TPDM.m_IsShort);
		return null;
	}

	/**
	 * Counts the distinct tooth sites in the node's selection; a missing note or an empty
	 * selection gives 0.
	 */
	private int getSelCount(Node n) {
		int s=0;
		ADentalNote a=n.getNote();
		if (a!=null) {
			PlainSelection p=a.getSelection();
			if (!p.isEmpty()) {
				for (ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;i=(ToothSiteType)i.next()) {
					if (p.contains(i)) {
						s++;								
					}
				}
			}
			else
				return 0;
		}
		else
			return 0;
		return s;
	}

	// counts the surfaces of the first selected tooth
	private int getSurCount(Node g) {
		int s=0;
		ADentalNote a=g.getNote();
		if (a!=null) {
			PlainSelection p=a.getSelection();
			if (!p.isEmpty()) {
				ToothSiteType i=ToothSiteType.FIRST;
				while (i!=ToothSiteType.END) {
					if (p.contains(i)) break;
					i=(ToothSiteType)i.next();
				}
				for (AreaType at=AreaType.CROWN_MESIAL;at!=AreaType.PONTIC;at=(AreaType)at.next()) {
					if (p.contains(i, at)) {
						s++;								
					}
				}
			}
			else
				return 0;
		}
		else
			return 0;
		return s;
	}
	
	
	/**
	 * Must give the same count that getChild can serve for each node type in each mode.
	 */
	public int getChildCount(Object node) {
		if (m_C==0) {
			m_Items=m_TPDM.m_Plans;
			if (node==this)
				return m_Items.size()*2;
			else
			if ((node instanceof Plan)&&!m_TPDM.m_IsShort)
				return ((Plan)node).getOptionCount();
			else
			if ((node instanceof Plan)&&m_TPDM.m_IsShort) {
				Plan p=(Plan)node;
				// A short-mode plan has two rows (problems and treatments) only when it has at
				// least one option.
				if (p.getOptionCount()>0)
					return 2;
				else
					return 0;
			}
			else
			if (node instanceof Option)
				return 2;
			else
			if (node instanceof OptionHelper)
				return ((OptionHelper)node).getChildCount();
			else
			if (node instanceof ProblemHelper)
				return ((ProblemHelper)node).getChildCount();
			else
			if (node instanceof Treatment) {
				Treatment t=(Treatment)node;
				if (t.m_Parent instanceof Option) {
					Option o=(Option)t.m_Parent;
					Group g=o.getGroup();
					return m_TPDM.getTreatmentChildCount(g,(Treatment)node);
				}
			}
		}
		else {
			m_Items=m_TPDM.m_SelectedPlan;
			if (node==this) {
				// With no selected plan the root is empty; otherwise it has the problem, option
				// and summary rows.
				if (m_Items.size()<1) return 0;
				return 3;
			}
			else
			if (node instanceof OptionHelper) {
				if (m_C==1)
					return ((OptionHelper)node).getChildCount();
				else
					return 4;
			}
			else
			if (node instanceof String) {
				String p=(String)node;
				if (p.startsWith("<approved>")) {
					p=p.substring(10,p.length());
				}
				int phase=m_TPDM.getPhase(p);
				Plan plan=m_TPDM.getCurrentPlan();
				if (plan==null)
					return 0;
				return m_TPDM.getPhaseTreatments(plan, phase).size();
			}
			else
			if (node instanceof ProblemHelper)
				return ((ProblemHelper)node).getChildCount();
			else
			if (node instanceof Treatment) {
				// Counts the first selected plan's treatments whose m_TParent equals this
				// treatment.
				Treatment t=(Treatment)node;
				Plan p=m_Items.getFirst();
				int cc=0;
				for (Treatment lt : p.m_Treatments) {
					if ((lt.m_TParent!=null)&&lt.m_TParent.equals(t)) cc++;
				}
				return cc;
			}
		}
		if (node instanceof Problem) {
			Node n=(Node)node;
			return getSelCount(n);
		}
		// A tooth shows surface children only when it has more than one, so 2 surfaces give 2
		// children and 1 surface gives 0.
		if (node instanceof GroupTooth) {
			int i=getSurCount((GroupTooth)node);
			if (i>1)
				return i;
			else
				return 0;
		}
		else
			return 0;
	}

	public Object getRoot() {
		return this;
	}

	/**
	 * Treatments are leaves when no sub-treatments exist, checked in the same way as getChildCount
	 * for the current mode. Tooth groups and problems are leaves unless they span more than one
	 * tooth or surface.
	 */
	public boolean isLeaf(Object node) {
		if (node instanceof Treatment) {
			Treatment t=(Treatment)node;
			if (m_C==0) {
				if (t.m_Parent instanceof Option) {
					Option o=(Option)t.m_Parent;
					Group g=o.getGroup();
					if (m_TPDM.getTreatmentChildCount(g,(Treatment)node)>0)
						return false;
				}
				return true;
			}
			else {
				Plan p=m_TPDM.m_SelectedPlan.getFirst();
				for (Treatment pt : p.m_Treatments) {
					if (t.equals(pt.m_TParent)) return false;
				}
				return true;
			}
		}

		if (node instanceof GroupTooth) {
			if (getSurCount((GroupTooth)node)>1) return false;
			return true;
		}
		if (node instanceof Problem) {
			if (getSelCount((Node)node)>1) return false;
			if (getSurCount((Node)node)>1) return false;
		}
		// The listed display types are leaves; plans, options, helpers, phase strings and the root
		// are not.
		return (node instanceof Problem) || (node instanceof Diagnosis) || (node instanceof Prognosis)
		|| (node instanceof Etiology)||(node instanceof PlanSummary)|| (node instanceof OptionDivider)
		|| (node instanceof ChiefConcern)|| (node instanceof MedicalAlert)|| (node instanceof GroupSurface)
		|| (node instanceof Consultation);
	}
	
	  /**
	   * Returns true if node at column is editable. Column 0 is editable for
	   * the tree node types; other columns need a setter method name.
	   * 
	   * @param node
	   * @param column
	   * @return True if the node at column is editable
	   */
	  public boolean isCellEditable(Object node, int column) {
		  if (column==0) {
			  if ((node instanceof Plan)||(node instanceof ProblemHelper)||(node instanceof OptionHelper)||
					  (node instanceof Problem)||(node instanceof GroupTooth)||(node instanceof GroupSurface)||
					  (node instanceof Treatment)||(node instanceof Option)||(node instanceof String))
				  return true;
			  else
				  return false;
		  }
		  // Columns other than 0 are editable only where the inherited setterMethodNames array
		  // holds a name for that column.
		  return setterMethodNames!=null && setterMethodNames[column]!=null;
	  }	
}
