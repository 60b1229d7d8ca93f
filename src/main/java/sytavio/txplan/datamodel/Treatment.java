/*
 * Treatment node that holds a tooth selection, menu and father ids, a link to a parent treatment
 * forming a hierarchy, and approval and creation data. Approval locks the cost, phase and
 * prognosis cells, and only approved top-level treatments can be marked completed. A sub-treatment
 * reports the phase of its top ancestor instead of its own.
 */
package sytavio.txplan.datamodel;

import java.util.LinkedList;

import sytavio.enums.NumericInputType;
import sytavio.menueditor.ButtonDesc;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.PlainSelection;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxTimeTools;

public class Treatment extends Node {
	public ButtonDesc m_ButtonDesc;
	public ProgressMenuView m_PMV;
	/**
	 * Null for a top-level treatment; the tree models use it to find sub-treatments.
	 */
	public Treatment m_TParent;
	public Treatment m_OldTParent;
	PlainSelection m_Selection;
	public int m_MenuID;
	public int m_FatherID;
	public int m_OldID;
	public int m_Level;
	public boolean m_Schedulable;
	public boolean m_Approved;
	public int m_ApprovedBy;
	public int m_ApprovedDate;
	public int m_ApprovedTime;
	public String m_Approvals;
	public int m_CreatedBy;
	public int m_CreatedDate;
	public int m_CreatedTime;
	public int m_MaterialID;
	public String m_MaterialLot;
	public NumericInputType m_InputType;
	public double m_InputDoubleValue;
	public String m_InputStringValue;
	public String m_PrettyPrint;
	
	public Treatment(String name,PlainSelection s,int menuID,int fatherID,boolean schedulable) {
		super(name);
		m_Selection=s;
		m_MenuID=menuID;
		m_FatherID=fatherID;
		m_Schedulable=schedulable;
	}
	public Treatment(String name,PlainSelection s,int menuID,int fatherID) {
		this(name,s,menuID,fatherID,false);
	}
	
	public Object clone() {
		Treatment t=(Treatment)super.clone();
		// The selection is cloned so that changing the copy's selection does not affect this
		// treatment.
		t.m_Selection=(PlainSelection)m_Selection.clone();
		t.m_MenuID=m_MenuID;
		t.m_FatherID=m_FatherID;
		return t;
	}
	
	public	void	addApproval(int by,int date,int time) {
		m_Approved=true;
		m_ApprovedDate=date;
		m_ApprovedTime=time;
		m_ApprovedBy=by;
		// Each approval appends a "date time name" entry, comma-separated, to m_Approvals; two
		// approvals give "A, B". The m_Approved* fields hold only the latest approval.
		String approval=RxTimeTools.formatDate(date)+" "+RxTimeTools.formatTime(time)+" "+DentalNotesMgr.getName(by);
		if ((m_Approvals!=null)&&m_Approvals.length()>0)
			m_Approvals=m_Approvals+", "+approval;
		else
			m_Approvals=approval;
	}
	
	public PlainSelection getSelection() {return m_Selection;}
	public void	setSelection(PlainSelection sel) {m_Selection=sel;}
	
	public int getMenuID() {return m_MenuID;}

	public int getFatherID() {return m_FatherID;}
	
	public boolean canSetCostEstimate() {
		if (m_Approved) return false;
		return true;
	}
	
	public boolean canSetCompleted() {
			// Completion can be set only on approved top-level treatments.
			if ((m_TParent==null)&&m_Approved) return true;
			return false;
	}
	
	public boolean canSetCompletion() {
		return false;
	}
	public boolean canSetPhase() {
		if (m_Approved) return false;
		return m_TParent==null;
	}
	public boolean canSetPrognosis() {
		if (m_Approved) return false;
		return m_TParent==null;
	}
	
	public String getPhase() {
		// Sub-treatments report their top ancestor's phase and ignore their own m_Phase.
		if (m_TParent!=null) {
			return getParentPhase(m_TParent);
		}
		else {
			return m_Phase;
		}
	}
	
	  /**
	   * Walks to the top ancestor and returns its m_Phase.
	   */
	  public String getParentPhase(Treatment parent) {
		  if (parent.m_TParent!=null) {
			  return getParentPhase(parent.m_TParent);
		  }
		  else
		  return parent.m_Phase;
	  }
	  
	  public String getParentPhase(LinkedList <Treatment> t) {
		  // Returns this treatment's own phase when it is not blank. Otherwise it looks up the
		  // direct parent in the given list, one level only, and returns that parent's phase.
		  if ((m_Phase!=null)&&(m_Phase.trim().length()>0)) {
			  return m_Phase;
		  }
		  Treatment p=TreatmentPlanDataModel.getTreatmentParent(this, t);
		  return p.m_Phase;
	  }
}
