package belsatec.implant;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point2d;

import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * Holds the implant being edited and tells ModelChangeListeners about changes: 1 means the implant
 * was changed, 2 means a new implant was loaded.
 */
public class ImplantControl implements IImplantStateNotifier
{
	protected EventListenerList m_ModelChangeListeners = new EventListenerList();
	
	private CImplant m_CurrentImplant;
	
	/**
	 * Return a reference to the implant currently manipulated
	 * @return CImplant
	 */
	public CImplant getCurrentImplant()
	{
		return m_CurrentImplant;
	}
	
	public Abutment getCurrentAbutment()
	{
		return null;
	}
	
	public int getImplantType()
	{
		// Always 1 here.
		int type = 1;
		
		return type;
	}
	
	/**
	 * Set the current implant
	 * This method is responsible for notifying the {@link ModelChangeListener}, that a new implant is loaded
	 */
	public void setCurrentImplant(CImplant currImp)
	{
		this.m_CurrentImplant = currImp;
		
		// Sent even when the new implant is null.
		fireModelChangeEvent(2);
	}
	
	/**
	 * Match the current implant with the library implantModel, so that e.g. the library-ID is identical and relevant implant-values are adjusted.
	 * This method is responsible for notifying the {@link ModelChangeListener}, that an implant was changed.
	 * @param libModel : implant from library
	 */
	public void matchCurrentImplant(CImplantLib libModel)
	{
		// Does nothing, and fires nothing, when no implant is selected.
		if (this.m_CurrentImplant != null)
		{
			Implant currImp = m_CurrentImplant.getImplant();
			
			double currLen	= currImp.getImplantLength();
			double libLen	= libModel.getLength();
			
			if (currLen != libLen)
			{
				// Take care of the changing implant length by correcting the apical position of the m_CurrentImplant
				Point2d occlu = new Point2d(currImp.getOcclusalX(), currImp.getOcclusalY());
				Point2d api = new Point2d(currImp.getApicalX(), currImp.getApicalY());
				Point2d newApi = new Point2d();
				// Scales the axis from the fixed occlusal point. Example: occlusal (0,0), apical
				// (0,10), length 10 changed to 12 gives apical (0,12). A current length of 0
				// divides by zero.
				newApi.interpolate(occlu, api, libLen/currLen);
				currImp.setApicalX(newApi.x);
				currImp.setApicalY(newApi.y);
			}
			
			// Match implant attributes (ID, manufacturer, productLine etc.)
			// Don't change the occlusal, apical position and the rotation angle of current implant
			currImp.setManufacturer(libModel.getManufacturer());
			currImp.setProductLine(libModel.getProductLine());
			currImp.setModel(libModel.getModel());
			currImp.setImplantLength(libModel.getLength());
			currImp.setCollarLength(libModel.getCollarLength());
			// The occlusal diameter is copied from the library display diameter, not from a
			// separate occlusal value.
			currImp.setOcclusalDiam(libModel.getDisplayDiameter());
			currImp.setApicalDiam(libModel.getApicalDiameter());
			currImp.setDisplayDiam(libModel.getDisplayDiameter());
			// getColor must not be null, or this throws before the library ID and source file are
			// copied.
			currImp.setColor(libModel.getColor().getRGB());
			currImp.setImplantLibID(libModel.getExternalId());
			currImp.setSourceFile(libModel.getSourceFile());
			
			// Notify the listeners that the implant was changed
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Overwrite the current implant with the values of the given implant (operation for optimization status)
	 * Calculate the appropriate apical position, taking the rotation into account
	 * @param currImp : implant whose values are applied to the current implant
	 */
	public void updateCurrentImplant(Implant currImp)
	{
		if (this.m_CurrentImplant != null)
		{
			Implant oldImp = m_CurrentImplant.getImplant();
			
			double currLen	= oldImp.getImplantLength();
			double newLen	= currImp.getImplantLength();
			
			// With an unchanged length the positions are copied from the given implant; with a
			// changed length only the old apical point is rescaled and the given positions are
			// ignored.
			if (currLen != newLen)
			{
				// Take care of the changing implant length by correcting the apical position of the m_CurrentImplant
				Point2d occlu = new Point2d(oldImp.getOcclusalX(), oldImp.getOcclusalY());
				Point2d api = new Point2d(oldImp.getApicalX(), oldImp.getApicalY());
				Point2d newApi = new Point2d();
				newApi.interpolate(occlu, api, newLen/currLen);
				oldImp.setApicalX(newApi.x);
				oldImp.setApicalY(newApi.y);
			}
			else
			{
				oldImp.setOcclusalX(currImp.getOcclusalX());
				oldImp.setOcclusalY(currImp.getOcclusalY());
				oldImp.setApicalX(currImp.getApicalX());
				oldImp.setApicalY(currImp.getApicalY());
			}
			
			oldImp.setManufacturer(currImp.getManufacturer());
			oldImp.setProductLine(currImp.getProductLine());
			oldImp.setModel(currImp.getModel());
			// Unlike matchCurrentImplant, this copies the name and keeps the library ID.
			oldImp.setName(currImp.getName());
			oldImp.setImplantLength(currImp.getImplantLength());
			oldImp.setCollarLength(currImp.getCollarLength());
			oldImp.setOcclusalDiam(currImp.getOcclusalDiam());
			oldImp.setApicalDiam(currImp.getApicalDiam());
			oldImp.setDisplayDiam(currImp.getDisplayDiam());
			oldImp.setColor(currImp.getColor());
			oldImp.setSourceFile(currImp.getSourceFile());
			
			// Notify the listeners that the implant was changed
			fireModelChangeEvent(1);
		}
	}
	
	
	public void addModelChangeListener(ModelChangeListener mcl)
	{
		Object[] listeners = m_ModelChangeListeners.getListenerList();
		for (Object listener : listeners)
		{
			if (listener.equals(mcl))
			{
				System.out.println("ActionController:addModeChangeListener:already a listener:" +
						mcl.getClass().getName());
				return;
			}
		}
		
		m_ModelChangeListeners.add(ModelChangeListener.class, mcl);
		
		// New listeners get an immediate type 2 event so they can show the current implant at
		// once.
		ModelChangeEvent changeEvent = new ModelChangeEvent(this, 2);
		mcl.modelChangePerformed(changeEvent);
	}
	
	/**
	 * Removes under the ActionStateChangeListener key, so it only removes entries added under that
	 * key, never a ModelChangeListener.
	 */
	public void removeModelChangeListener(ActionStateChangeListener mcl)
	{
		m_ModelChangeListeners.remove(ActionStateChangeListener.class, mcl);
	}
	
	public void removeModelChangeListener(ModelChangeListener mcl)
	{
		m_ModelChangeListeners.remove(ModelChangeListener.class, mcl);
	}
	
	
	// Notify all listeners that have registered interest for
	// notification on this event type.
	protected void fireModelChangeEvent(int type)
	{
		try
		{
			ModelChangeEvent changeEvent = new ModelChangeEvent(this, type);
			// Guaranteed to return a non-null array
			Object[] listeners = m_ModelChangeListeners.getListenerList();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2)
			{
				if (listeners[i] == ModelChangeListener.class)
				{
					((ModelChangeListener) listeners[i + 1]).modelChangePerformed(changeEvent);
				}
			}
		}
		catch (Throwable e)
		{
			// Errors thrown by listeners are printed and swallowed, so callers never see them.
			e.printStackTrace(System.out);
		}
	}
}
