/*
 * A Plan holds options plus its own direct treatment list, along with the plan type and a
 * short-display flag. Its cost range is summed from the direct treatments when there are any,
 * otherwise from the options. add copies an incoming option into this plan, sharing that option's
 * treatment list, and refuses duplicates.
 */
package sytavio.txplan.datamodel;

import java.text.NumberFormat;
import java.util.LinkedList;

public class Plan extends Node
{
	public LinkedList<Option> m_Options = new LinkedList<Option>();
	public LinkedList<Treatment> m_Treatments = new LinkedList<Treatment>();
	
	protected boolean m_HasSummary = false;
	
	// option to show the plan as short 
	public boolean m_IsShort;
	
	public int m_PlanType;
	
	public Plan(String name, boolean isShort, int planType)
	{
		super(name);
		m_IsShort = isShort;
		m_PlanType = planType;
	}
	
	@Override
	public Object clone()
	{
		// Only the options list is rebuilt with clones here. m_Treatments is left as the inherited
		// clone produced it.
		Plan p = (Plan)super.clone();
		p.m_Options = new LinkedList<Option>();
		
		for (Option o : m_Options)
		{
			p.m_Options.add((Option)o.clone());
		}

		p.m_HasSummary = m_HasSummary;
		
		return p;
	}
	
	@Override
	public String getCostEstimate()
	{
		// A plan marked as having a summary shows no cost at this level.
		if (m_HasSummary)
			return "";
		
		return getCostEstimate(null);
	}
	
	public String getCostEstimate(String phase)
	{
		if (m_CostEstimate != null && m_CostEstimate.trim().length() > 0)
			return m_CostEstimate;
		
		int costmin = 0;
		int costmax = 0;
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		if (m_Options.size() < 1 && m_Treatments.size() < 1)
			return "";
		
		if (m_Treatments.size() > 0)
		{
			for (Treatment t : m_Treatments)
			{
				String tphase = t.getPhase();
				
				// if no phase - maybe a parent has one
				if (tphase == null || tphase.trim().length() < 1)
				{
					// A treatment with a blank phase uses getParentPhase over this plan's
					// treatments, so children can be filtered by an ancestor's phase. The filter
					// below is the same as in Option.
					tphase = t.getParentPhase(m_Treatments);
				}
				
				// only treatments in phase phase are summed...
				if (phase != null && (phase == null || tphase == null || phase.equals(tphase) == false) &&
						(phase == null || phase.equals("I") == false || (tphase != null && tphase.trim().length() >= 1 && tphase.equals("I") == false)))
					continue;
				
				if (t.m_CostEstimateMin > 0)
					costmin += t.m_CostEstimateMin;
				
				if (t.m_CostEstimateMax > 0)
					costmax += t.m_CostEstimateMax;
			}
		}
		else
		{
			for (Option t : m_Options)
			{
				// The return value is ignored, because the call is made for the min and max it
				// stores on the option. An option with non-blank cost text returns before storing,
				// so its previously stored bounds are summed.
				t.getCostEstimate(phase);
				if (t.m_CostEstimateMin > 0)
					costmin += t.m_CostEstimateMin;
				
				if (t.m_CostEstimateMax > 0)
					costmax += t.m_CostEstimateMax;
			}
		}

		
		
		m_CostEstimateMin = costmin;
		m_CostEstimateMax = costmax;
		
		// Unlike Option, an empty result here depends only on both sums being zero.
		if (!(costmin > 0 || costmax > 0))
			return "";
		
		nf.setMinimumFractionDigits(0);
		String s = nf.format(m_CostEstimateMin);
		
		if (m_CostEstimateMin != m_CostEstimateMax)
		{
			if (m_CostEstimateMax > 0)
				s += (" - " + nf.format(m_CostEstimateMax));
		}
		
		return s;
	}
	
	public int getOptionCount()
	{
		return m_Options.size();
	}
	
	public Option getOption(int index)
	{
		return m_Options.get(index);
	}
	
	public Option add(Option option)
	{
		// check if we already have this
		for (Option old : m_Options)
		{
			// An option counts as already present when the groups match (both null, or equal) and
			// the names are equal, and add then returns null.
			if ((old.m_Group == null ? option.m_Group == null : old.m_Group.equals(option.m_Group)) && old.m_Name.equals(option.m_Name))
				return null;
		}
		
		// no match, add
		Option o = new Option(option.m_Name, this, option.m_Group, option.m_Treatments);
		o.m_Parent = this;
		
		// still no match
		if (m_Options.contains(o))
			return null;
		
		m_Options.add(o);
		// The ID is copied after appending, so the contains check above runs before the copy has
		// it.
		o.setID(option.getID());
		
		return o;
	}
	
	public boolean remove(Option option)
	{
		if (m_Options.contains(option) == false)
			return false;
		m_Options.remove(option);
		return true;
	}
	
	
	public Treatment getLowTreatment(int index, Treatment father)
	{
		int i = 0;
		
		for (Treatment t : m_Treatments)
		{
			if (t.m_TParent == father)
				i++;
			if (i == index + 1)
				return t;
		}
		
		return null;
	}
}
