/*
 * Groups the problems shown under one row, either from a single option's group or from the groups
 * of all of a plan's options. getChildCount and getChild walk the options in the same order, so
 * indexes line up.
 */
package sytavio.txplan.datamodel;

public class ProblemHelper {
	private Option m_Option;
	private Plan m_Plan;
	
	public ProblemHelper(Option option) {
		m_Option=option;
		m_Plan=null;
	}
	public ProblemHelper(Plan plan) {
		m_Option=null;
		m_Plan=plan;
	}

	/**
	 * Equality compares the wrapped option or plan by identity, so helpers created fresh on each
	 * tree query match earlier ones.
	 */
	public boolean equals(Object x) {
		if (!(x instanceof ProblemHelper)) return false;
		ProblemHelper xh=(ProblemHelper)x;
		if (m_Option==null)
			return xh.m_Plan==m_Plan;
		else
			return xh.m_Option==m_Option;
	}
	
	public String toString() {
		return "Problems("+getChildCount()+
			(getChildCount()==1?" item)":" items)");
	}
	
	public int getChildCount() {
		if (m_Option!=null) {
			return m_Option.getGroup().getProblemCount();
		}
		else {
			int i=0;
			for (Option o : m_Plan.m_Options) {
				i+=o.getGroup().getProblemCount();
			}
			return i;
		}
	}
	
	public Object getChild(int i) {
		Node n=null;
		try {
		if (m_Option!=null) {
			return m_Option.getGroup().getProblem(i);
		}
		else {
			// Flattens problems across options; with groups holding 2 and 3 problems, i=3 falls in
			// the second option at k=1.
			int c=0;
			for (Option o : m_Plan.m_Options) {
				if ((c+o.getGroup().getProblemCount())>i) {
					int k=i-c;
					n=(Node)o.getGroup().getProblem(k);
					return n;
				}
				c+=o.getGroup().getProblemCount();
			}
		}
		}
		catch (Exception e) {
			// Any exception is printed, and the method returns n, which can still be null.
			e.printStackTrace(System.out);
		}
		return n;
	}
	
	public boolean canSetCostEstimate() {return false;}
}
