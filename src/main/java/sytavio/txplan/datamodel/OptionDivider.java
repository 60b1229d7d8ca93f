/*
 * A Node that marks a group boundary in a list of options. All five can-set checks return false,
 * so the divider exposes no editable prognosis, cost, phase or completion. toString returns a long
 * run of spaces to make its displayed row wide.
 */
package sytavio.txplan.datamodel;

public class OptionDivider extends Node
{
	Group m_Group;

	public OptionDivider(Group group)
	{
		m_Group = group;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof OptionDivider == false)
			return false;
		OptionDivider n = (OptionDivider)o;
		// Equality is the identity of the group, so a new divider built for a group is found by
		// contains or indexOf in a list.
		if (n.m_Group == this.m_Group)
			return true;
		return false;
	}
	
	@Override
	public String toString()
	{
		// this makes it big
		return "                                                                                                                                                                     ";
	}
	
	@Override
	public boolean canSetPrognosis()
	{
		return false;
	}
	
	@Override
	public boolean canSetCostEstimate()
	{
		return false;
	}
	
	@Override
	public boolean canSetPhase()
	{
		return false;
	}
    	
	@Override
	public boolean canSetCompletion()
	{
		return false;
	}
    	
	@Override
	public boolean canSetCompleted()
	{
		return false;
	}
    	
}
