/*
 * Wraps a PlainSelection of tooth surfaces, mucosal areas and extraoral areas, and notifies
 * registered SelectionListener objects after changes. Mutators edit the wrapped selection and then
 * call broadcastChange, which calls every listener in registration order with this object;
 * clear(false), toggleSurface with broadcast false, and clearSite make no such call. Tooth surface
 * changes look up the tooth in the given Mouth so the PlainSelection is told whether it is
 * primary.
 */
package sytavio.ui;

import java.awt.Point;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import sytavio.enums.AreaType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;

public class Selection
{

	public void setSelection(PlainSelection ps)
	{
		// A clone is stored rather than the caller's object, so the caller's instance itself is
		// not shared with this selection.
		m_PlainSelection = (PlainSelection) ps.clone();
		broadcastChange();
	}

	public PlainSelection getPlainSelection()
	{
		// Returns the live wrapped object, so changes made through it reach no listener.
		return m_PlainSelection;
	}

	public boolean isEmpty()
	{
		return m_PlainSelection.isEmpty();
	}

	public void addListener(SelectionListener listener)
	{
		// The new listener is called at once so it can match the current state before any change
		// happens.
		m_Listeners.add(listener);
		listener.selectionChanged(this);
	}

	public void broadcastChange()
	{
		ListIterator i = m_Listeners.listIterator();
		while (i.hasNext())
		{
			SelectionListener listener = (SelectionListener) i.next();
			listener.selectionChanged(this);
		}
	}

	public boolean hasManySurfacesOnCrown(Tooth tooth)
	{
		return m_PlainSelection.hasManySurfacesOnCrown(tooth.toothnumber());
	}

	public int getSurfacesOnTooth(ToothSiteType toot)
	{
		return m_PlainSelection.getSurfacesOnTooth(toot);
	}

	public void clear()
	{
		m_PlainSelection.clear();
		broadcastChange();
	}

	public void clear(boolean broadcast)
	{
		m_PlainSelection.clear();
		if (broadcast)
		{
			broadcastChange();
		}
	}

	/**
	 * Rebuilds the selection: entries for other sites are kept, and for this site only entries
	 * whose areas contain area are kept, with sites matched by intValue. The field then points to
	 * a new object and no broadcast is made, so callers must broadcast if needed, and earlier
	 * getPlainSelection results no longer track this selection.
	 */
	public void clearSite(ToothSiteType tooth, AreaType area)
	{
		PlainSelection cleared = new PlainSelection();
		for (SelectionEntry se : m_PlainSelection)
		{
			if (se.getToothSite().intValue() != tooth.intValue())
			{
				cleared.add(se);
			}
			else
			{
				if (se.getAreas().contains(area))
				{
					cleared.add(se);
				}
			}
		}
		m_PlainSelection = cleared;
	}

	public void clearBridge(boolean pontics)
	{
		m_PlainSelection.clearBridge(pontics);
		broadcastChange();
	}

	public Iterator iterator()
	{
		return m_PlainSelection.iterator();
	}

	public boolean contains(ToothSiteType tooth, AreaType surface)
	{
		return m_PlainSelection.contains(tooth, surface);
	}

	public boolean contains(ToothSiteType tooth)
	{
		return m_PlainSelection.contains(tooth);
	}

	public boolean contains(AreaType surface)
	{
		return m_PlainSelection.contains(surface);
	}

	public boolean contains(MucosalAreaType surface)
	{
		return m_PlainSelection.contains(surface);
	}

	public boolean contains(ExtraoralAreaType surface)
	{
		return m_PlainSelection.contains(surface);
	}

	public void addSurface(Mouth model, ToothSiteType tooth, AreaType surface)
	{
		m_PlainSelection.add(model.getTooth(tooth).isPrimary(), tooth, surface);
		broadcastChange();
	}

	public void addMucosal(Mouth model, MucosalAreaType surface, Point p)
	{
		m_PlainSelection.add(surface, p);
		broadcastChange();
	}

	public void addExtraoral(Mouth model, ExtraoralAreaType surface, Point p)
	{
		m_PlainSelection.add(surface, p);
		broadcastChange();
	}

	public void toggleMucosal(Mouth model, MucosalAreaType surface, Point p)
	{
		if (m_PlainSelection.contains(surface))
		{
			m_PlainSelection.remove(surface);
		}
		else
		{
			m_PlainSelection.add(surface, p);
		}
		broadcastChange();
	}

	public void toggleExtraoral(Mouth model, ExtraoralAreaType surface, Point p)
	{
		if (m_PlainSelection.contains(surface))
		{
			m_PlainSelection.remove(surface);
		}
		else
		{
			m_PlainSelection.add(surface, p);
		}
		broadcastChange();
	}

	public void toggleSurface(Mouth model, ToothSiteType tooth, AreaType surface, boolean broadcast)
	{
		// Whether the surface is already present decides between removal and addition; the primary
		// flag comes from the tooth in model.
		if (m_PlainSelection.contains(tooth, surface))
		{
			m_PlainSelection.remove(model.getTooth(tooth).isPrimary(), tooth, surface);
		}
		else
		{
			m_PlainSelection.add(model.getTooth(tooth).isPrimary(), tooth, surface);
		}
		if (broadcast)
		{
			broadcastChange();
		}
	}

	public void toggleSurface(Mouth model, ToothSiteType tooth, AreaType surface)
	{
		if (m_PlainSelection.contains(tooth, surface))
		{
			m_PlainSelection.remove(model.getTooth(tooth).isPrimary(), tooth, surface);
		}
		else
		{
			m_PlainSelection.add(model.getTooth(tooth).isPrimary(), tooth, surface);
		}
		broadcastChange();
	}

	public String asString(Mouth model)
	{
		return m_PlainSelection.asString();
	}

	public void adjusfForBridge(Mouth m)
	{
		m_PlainSelection.adjusfForBridge(m);
		broadcastChange();
	}

	private PlainSelection m_PlainSelection = new PlainSelection();
	private LinkedList m_Listeners = new LinkedList();

}
