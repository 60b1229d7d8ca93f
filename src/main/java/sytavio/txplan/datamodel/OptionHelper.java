/*
 * OptionHelper presents the top-level treatments (m_FatherID 0) of either an Option or a Plan as a
 * child count and indexed children. It also provides a label built from that count. Exactly one of
 * m_Option and m_Plan is set by the constructors, and each method branches on m_Option.
 */
package sytavio.txplan.datamodel;

public class OptionHelper
{
	private Option m_Option;
	
	private Option m_TOption;
	private Plan m_Plan;
			
	@Override
	public boolean equals(Object x)
	{
		if (x instanceof OptionHelper == false)
			return false;
		
		OptionHelper xh = (OptionHelper)x;
		
		// Helpers built on plans are equal when they wrap the same Plan object, and helpers built
		// on options when they wrap the same Option.
		if (m_Option == null)
			return xh.m_Plan == this.m_Plan;
		
		return xh.m_Option == this.m_Option;
	}
	
	public OptionHelper(Option option)
	{
		m_Option = option;
		m_Plan = null;
	} 
	
	public OptionHelper(Plan plan)
	{
		m_Plan = plan;
		m_Option = null;
	}

	
	@Override
	public String toString()
	{
		// Produces "Treatments(1 item)" for one child and, for example, "Treatments(3 items)" for
		// three.
		return "Treatments(" + getChildCount() + (getChildCount() == 1 ? " item)" : " items)");
	}
	
	public int getChildCount()
	{
		if (m_Option != null)
			return m_Option.getHighTreatmentCount();
		
		int i = 0;
		
		for (Treatment t : m_Plan.m_Treatments)
			if (t.m_FatherID == 0)
				i++;
		
		return i;
	}
	
	public Object getChild(int i)
	{
		if (m_Option != null)
			return m_Option.getHighTreatment(i);
		
		int j = 0;

		for (Treatment t : m_Plan.m_Treatments)
		{
			if (t.m_FatherID == 0)
			{
				if (j == i)
					return t;
				j++;
			}
		}

		// This is reached when i is at least the number of top-level plan treatments, in which
		// case null is returned.
		System.out.println("OptionHelper:child count error");
		
		return null;
	}
	
	public Option getOption()
	{
		if (m_Option != null)
			return m_Option;

		return m_TOption;
		}
}
