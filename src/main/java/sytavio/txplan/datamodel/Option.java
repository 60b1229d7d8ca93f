/*
 * Option summarises a list of treatments for display. It turns them into a cost range, a prognosis
 * range and a phase range, unless a value has been set on the node itself, which is then returned
 * as is. Treatments form a tree: top-level entries have m_FatherID 0, and children point up
 * through m_TParent. add copies the incoming treatment and links the copy to its parent before
 * appending it. getCostEstimate(phase) also stores the summed minimum and maximum in
 * m_CostEstimateMin/Max, and Plan reads those fields after calling it.
 */
package sytavio.txplan.datamodel;

import java.text.NumberFormat;
import java.util.LinkedList;

import ralradex.tools.StrTools;

public class Option extends Node
{
	protected Group m_Group;
		
	/**
	 * The four-argument constructor stores the caller's list reference rather than a copy, so that
	 * Option and the caller then share one list.
	 */
	public LinkedList<Treatment> m_Treatments = new LinkedList<Treatment>();
	

	@Override
	public Object clone()
	{
		// A fresh list of cloned treatments replaces the inherited reference, so adding to or
		// removing from the clone's list leaves this option's list untouched.
		Option p = (Option)super.clone();

		// deep clone the treatments
		p.m_Treatments = new LinkedList<Treatment>();
		
		for (Treatment t : m_Treatments)
		{
				p.m_Treatments.add((Treatment)t.clone());		
		}

		return p;
	}
		
	@Override
	public void setCostEstimate(String e)
	{
		// no-op for option display level
	}

	/**
	 * Together with the empty setCostEstimate, this keeps an option's cost always derived from its
	 * treatments unless m_CostEstimate was filled in directly.
	 */
	@Override
	public boolean canSetCostEstimate()
	{
		return false;
	}
	
	@Override
	public String getCostEstimate()
	{
		return getCostEstimate(null);
	}
	
	public String getCostEstimate(String phase)
	{
		if (m_CostEstimate != null && m_CostEstimate.trim().length() > 0)
			return m_CostEstimate;
		
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		int costmin = 0, costmax = 0;
		boolean allnonset = true;
		
		// A null phase includes every treatment. Otherwise a treatment counts if its phase equals
		// the requested one, or if the requested phase is "I" and the treatment's phase is null or
		// blank. For example, asking for "II" skips a treatment with no phase.
		for (Treatment t : m_Treatments)
		{
			// only treatments in phase phase are summed...
			if (phase != null &&
					(phase == null || t.getPhase() == null || phase.equals(t.getPhase()) == false) &&
					(phase == null || phase.equals("I") == false || (t.getPhase() != null && t.getPhase().trim().length() >= 1 && t.getPhase().equals("I") == false)))
				continue;
			
			// Only positive values are added, so a treatment with an unset or negative bound
			// contributes nothing to that end of the range.
			if (t.m_CostEstimateMin > 0)
				costmin += t.m_CostEstimateMin;
			
			if (t.m_CostEstimateMax > 0)
				costmax += t.m_CostEstimateMax;
			
			// If none of the counted treatments has non-blank cost text, the method returns "",
			// even though the summed min and max have already been stored.
			if (t.m_CostEstimate != null && t.m_CostEstimate.trim().length() > 0)
				allnonset = false;
		}
		
		m_CostEstimateMin = costmin;
		m_CostEstimateMax = costmax;
		
		if (allnonset == true || (costmin >= 0 || costmax >= 0) == false)
			return "";
		
		nf.setMinimumFractionDigits(0);
		// Example in a dollar locale: treatments 100–200 and 50–50 give costmin 150 and costmax
		// 250, so the result is "$150 - $250". Equal bounds give just "$150".
		String s = nf.format(m_CostEstimateMin);
		
		if (m_CostEstimateMin != m_CostEstimateMax)
		{
			if (m_CostEstimateMax > 0)
				s += (" - " + nf.format(m_CostEstimateMax));
		}
		
		return s;
	}
	
	
	@Override
	public String getPrognosis()
	{
		return getPrognosis(null);
	}

	/**
	 * get the range of prognosis for this option (for display)
	 */
	public String getPrognosis(String phase)
	{
		// Unlike the cost check, any non-null m_Prognosis wins here, even a blank one.
		if (m_Prognosis != null)
			return m_Prognosis;
		if (m_Treatments.size() < 1)
			return "";
		
		int progsmin = 0;
		int progsmax = 0;
		int c = 0;
		
		for (Treatment t : m_Treatments)
		{
			// This filter is stricter than the cost filter: when a phase is given, treatments
			// without a phase are skipped.
			if (phase != null && phase.equals(t.getPhase()) == false)
				continue;
			
			// Prognoses are compared as the integers from prognosisToInt, and values below 1 are
			// ignored. Two treatments mapping to 2 and 4 yield intToPrognosis(2) + " - " +
			// intToPrognosis(4).
			c = prognosisToInt(t.getPrognosis());
			
			if (c < 1)
				continue;
			
			if (progsmin == 0 || c < progsmin)
				progsmin = c;
			
			if (c > progsmax)
				progsmax = c;
		}
		
		if (progsmin == 0 && progsmax == 0)
			return "";
		
		String s = "";

		if (progsmin > 0)
			s += intToPrognosis(progsmin);
	
		if (progsmin != progsmax)
		{
			if (progsmax < 2)
				return s;
			
			if (progsmin > 0)
				s += " - ";
			
		    s += intToPrognosis(progsmax);
		}
		
		return s;
	}
	
	@Override
	public String getPhase()
	{
        if (m_Phase != null)
                return m_Phase;
        if (m_Treatments.size() < 1)
                return "";

        // Both bounds start from the first treatment's phase. If that maps to 0, no later value
        // (always at least 1) is lower, so the minimum stays 0 and the result is only the highest
        // phase label.
        int progsmin = phaseToInt(m_Treatments.getFirst().getPhase());
        int progsmax = phaseToInt(m_Treatments.getFirst().getPhase());
        int c = 0;

        for (Treatment t : m_Treatments)
        {
              c = phaseToInt(t.getPhase());

              if (c < 1)
                      continue;

              if (c < progsmin)
                      progsmin = c;

              if (c > progsmax)
                      progsmax = c;
        }

        if (progsmin == 0 && progsmax == 0)
                return "";

        String s = "";
        if (progsmin > 0)
                s += intToPhase(progsmin, TreatmentPlanDataModel.m_PlanType);

        if (progsmin != progsmax)
        {
                if (progsmax < 2)
                        return s;

                if (progsmin > 0)
                        s += " - ";

                s += intToPhase(progsmax, TreatmentPlanDataModel.m_PlanType);
        }

        return s;
}

	public Group getGroup()
	{
		return m_Group;
	}
	
	public int getTreatmentCount()
	{
		return m_Treatments.size();
	}
	
	public int getHighTreatmentCount()
	{
		int i = 0;
		for (Treatment t : m_Treatments)
		{
			if (t.m_FatherID == 0)
				i++;
		}
		return i;
	}
	
	public int getLowTreatmentCount(int fatherid)
	{
		int i = 0;
		for (Treatment t : m_Treatments)
		{
			if (t.m_FatherID == fatherid)
				i++;
		}
		return i;
	}
	
	/**
	 * This returns the treatment at the given position among top-level entries (m_FatherID 0),
	 * counting from zero. It returns null when there are not that many.
	 */
	public Treatment getHighTreatment(int index)
	{
		int i = 0;
		
		for (Treatment t : m_Treatments)
		{
			if (t.m_FatherID == 0)
				i++;
			if (i == index + 1)
				return t;
		}
		
		return null;
	}
	
	/**
	 * Children are matched here by the m_TParent reference, whereas getLowTreatmentCount matches
	 * by m_FatherID, so the two agree only when both links are set consistently.
	 */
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
	

	public Treatment getTreatment(int index)
	{
		// An index outside 0..size-1 makes LinkedList.get throw IndexOutOfBoundsException.
		return m_Treatments.get(index);
	}
	
	public Option(String name)
	{
		super(name);
	}

	public Option(String name, Node parent)
	{
		super(name, parent);
	}
	
	public Option(String name, Node parent, Group group, LinkedList<Treatment> t)
	{
		super(name, parent);
		m_Group = group;
		m_Treatments = t;
	}
	
	public void setGroup(Group group)
	{
		m_Group = group;
	}
	
	public Option()
	{		
	}
	
	/**
	 * A new Treatment is appended rather than the argument itself, so callers must use the
	 * returned object. Its m_Parent is set to this option.
	 */
	public Treatment add(Treatment treatment, Treatment parent)
	{
		Treatment t = new Treatment(treatment.m_Name, treatment.m_Selection, treatment.m_MenuID, treatment.m_FatherID);
		
		t.setNoteText(treatment.getNoteText());
		t.setConsultText(treatment.getConsultText());
		
		t.m_Parent = this;
		
		if (treatment.m_OrigName != null)
			t.m_OrigName = new String(treatment.m_OrigName);
		
		t.m_InputDoubleValue = treatment.m_InputDoubleValue;
		t.m_InputStringValue = treatment.m_InputStringValue;
		t.m_InputType = treatment.m_InputType;
		
		t.m_MaterialID = treatment.m_MaterialID;
		t.m_MaterialLot = treatment.m_MaterialLot;
	
		t.m_CreatedDate = treatment.m_CreatedDate;
		t.m_CreatedTime = treatment.m_CreatedTime;
		t.m_CreatedBy = treatment.m_CreatedBy;
		
		// For a source with no parent link, the given parent is used when its menu ID equals the
		// father ID. Otherwise the list is scanned, and because the loop does not stop, the last
		// treatment with a matching menu ID becomes the parent.
		if (treatment.m_TParent == null)
		{
			if (parent != null && parent.m_MenuID == t.m_FatherID)
				t.m_TParent = parent;
			
			if (t.m_FatherID != 0 && t.m_TParent == null)
			{
				for (Treatment f : m_Treatments)
				{
					if (f != null && f.m_MenuID == t.m_FatherID)
						t.m_TParent = f;
				}
			}
		}
		else
		{
			t.m_TParent = treatment.m_TParent;
			
			Treatment tp = t.m_TParent;

			// if the current treatment's name contains an [r] tag, strip the tags
			// from every parent treatment that contains one as well
			if (t.m_OrigName.indexOf("[r]") >= 0)
			{
				while (tp != null)
				{
					if (tp.m_OrigName.indexOf("[r]") >= 0)
                    {
					    tp.m_OrigName = StrTools.stripTags(tp.m_OrigName);    
                    }
					
					tp = tp.m_TParent;
				}
			}
		}
	
		boolean found = false;

		for (Treatment et : m_Treatments)
		{		
			if (et.m_MenuID == treatment.m_MenuID && et.m_FatherID == treatment.m_FatherID)
			{
				found = true;
				break;
			}
		}
		
		// new treatments will only be in plan/initial phase
		if (t.m_TParent == null)
			t.setPhase(Node.intToPhase(0, TreatmentPlanDataModel.m_PlanType));
		
		// Top-level treatments were just set to phase 0 of the current plan type, and children
		// keep the phase copied in the constructor.
		m_Treatments.add(t);
		
		return t;		
	}
	

	public boolean remove(Treatment treatment)
	{
		if (m_Treatments.contains(treatment) == false)
			return false;
		m_Treatments.remove(treatment);
		// Detaching clears the back-reference only after a successful removal. An absent treatment
		// returns false and is not modified.
		treatment.m_Parent = null;
		return true;
	}
}
