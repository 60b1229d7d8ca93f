/*
 * Summary row for a plan. It passes cost-estimate reads and writes through to the plan and,
 * outside short mode, reports how many distinct groups the plan's options use out of all groups in
 * the shared panel data model.
 */
package sytavio.txplan.datamodel;

import java.util.LinkedList;

import sytavio.txplan.TreatmentPlanPanel;

public class PlanSummary extends Node {
	Plan m_Plan;
	boolean m_IsShort;
	public PlanSummary(Plan plan,boolean isShort) {
		super(plan.getName());
		m_Plan=plan;
		// Building a summary marks the plan as having one.
		m_Plan.m_HasSummary=true;
		m_IsShort=isShort;
		m_Parent=plan;
	}
	
	public boolean canSetPrognosis() {return false;}
	public boolean canSetCostEstimate() {return false;}
	public boolean canSetPhase() {return false;}
	public boolean canSetCompletion() {return false;}
	public boolean canSetCompleted() {return false;}
	
	public void setCostEstimate(String s) {
		m_Plan.setCostEstimate(s);
	}
	public String getCostEstimate() {
		return m_Plan.getCostEstimate(null);
	}
	
	public String toString() {
		// Short mode shows an empty label.
		if (m_IsShort) return "";
		LinkedList<Group> groupsInPlan=new LinkedList<Group>();
		for (Option o : m_Plan.m_Options) {
			// Groups are deduplicated with contains, so several options in one group count once;
			// for example "2/5 Groups considered".
			if (!groupsInPlan.contains(o.m_Group))
				groupsInPlan.add(o.m_Group);
		}
		return ""+groupsInPlan.size()+"/"+TreatmentPlanPanel.m_DataModel.m_Groups.size()+" Groups considered";
	}
}
