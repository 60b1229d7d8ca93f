/*
 * Keeps one process-wide list of units and listeners, so selection changes reach every registered
 * listener. setSelected changes nothing and returns false until setUpdatableUnits has stored a
 * list.
 */
package vallanix.monitoring;

import java.util.LinkedList;

public class UnitSelectionController 
{
	private static LinkedList<IUnitSelectionListener> m_listeners = new LinkedList<>();
	private static LinkedList<UpdatableUnit> m_units;
	
	private UnitSelectionController(){}
	
	public static void setUpdatableUnits(LinkedList<UpdatableUnit> units)
	{
		m_units = units;
	}
	
	public static void addListener(IUnitSelectionListener list)
	{
		m_listeners.add(list);
	}
	
	public static boolean setSelected(UpdatableUnit unit, boolean select, boolean notify)
	{
		boolean changed = false;
		
		if(m_units == null)
			return changed;
		
		// Matches by id rather than identity, so every unit sharing the id is updated. Listeners
		// are told once, and only if at least one flag flipped.
		for(UpdatableUnit u : m_units)
		{
			if(u.getId() == unit.getId())
			{
				if(u.isSelected() != select)
				{
					u.setSelected(select);
					changed = true;
				}
			}
		}
		if(notify && changed)
			notifyListeners();

		return changed;
	}
	
	public static void notifyListeners()
	{
		for(IUnitSelectionListener list : m_listeners)
			list.unitSelectionChanged();
	}
}
