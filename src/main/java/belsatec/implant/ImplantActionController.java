/*
 * Coordinates implant editing. Library edits go to an ImplantLibrary built on the given
 * DatabaseController. Edits of the implant being manipulated go to an ImplantControl, which
 * rescales and copies values and then notifies its model-change listeners. The start and end of
 * adding an implant or abutment are sent separately, as ActionStateChangeEvents, to the
 * mode-change listeners. Both dialogs are built on first use, and the library dialog always comes
 * first because the properties dialog is constructed with it.
 */
package belsatec.implant;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;

import belsatec.tools.DatabaseController;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

public class ImplantActionController implements IImplantActionController
{
	/**
	 * Holds only ActionStateChangeListener registrations; model-change listeners are kept inside
	 * m_ImplantControl instead.
	 */
	protected EventListenerList m_ModeChangeListeners = new EventListenerList();
	
	/**
	 * Model of the implant library
	 */
	private ImplantLibrary			m_ImplantLibrary;
	
	/**
	 * Database controller
	 */
	private DatabaseController		m_DatabaseController;
	
	/**
	 * Implant library dialog (created lazily on first use)
	 */
	private ImplantLibraryDlg		m_ImplantLibraryDlg;
	
	/**
	 * Dialog for modification of implant-properties (created lazily on first use)
	 */
	private ImplantPropertiesDlg	m_ImplantPropDlg;
	/**
	 * Created once in the constructor; both the library dialog and every listener passed to
	 * addModelChangeListener are registered on it.
	 */
	private ImplantControl			m_ImplantControl;
	
	private boolean					m_RenderingEnabled;
	
	private Frame					m_ParentFrame;
	
	/**
	 * Only the library model and the implant control are created here; neither dialog exists until
	 * a method that needs it is called.
	 */
	public ImplantActionController(Frame parentFrame, DatabaseController controller, boolean renderingEnabled)
	{
		m_DatabaseController = controller;
		m_RenderingEnabled = renderingEnabled;
		m_ParentFrame = parentFrame;
		m_ImplantLibrary = new ImplantLibrary(m_DatabaseController);
		m_ImplantControl = new ImplantControl();
	}
	
	@Override
	public DatabaseController getDatabaseController()
	{
		return m_DatabaseController;
	}
	
	/**
	 * Get the current implantLib-object of the implant library
	 * @return implantLib
	 */
	public CImplantLib getCurrentImplantLib()
	{
		return m_ImplantLibrary.getCurrentImplant();
	}
	
	/**
	 * The library model is stored before ADD_IMPLANT with on = true is fired to the mode-change
	 * listeners.
	 */
	@Override
	public void setImplantAdding(CImplantLib libModel)
	{
		// 1. Store implantLib-object in the implant library
		m_ImplantLibrary.setCurrentImplant(libModel);
		
		// 2. Signal the begin of an implant-addition via the modeChange-listeners.
		setImplantAdding(true);
	}
	
	@Override
	public void setAbutmentAdding(CAbutmentLib libModel)
	{
		m_ImplantLibrary.setCurrentAbutment(libModel);
		setAbutmentAdding(true);
	}
	
	@Override
	public void addAbutment(CAbutmentLib libModel)
	{
		
	}
	
	@Override
	public void addAllImplants(Vector<CImplantLib> implants)
	{
		
	}
	
	@Override
	public void deleteAbutmentOfCurrentImplant()
	{
		
	}
	
	@Override
	public void matchCurrentImplant(CImplantLib libModel)
	{
		// ImplantControl ignores this when no implant is current. If the lengths differ, it moves
		// the apical point along the occlusal-apical line by libLength/currentLength: occlusal
		// (0,0), apical (0,10) and length 10 to 12 give apical (0,12). It then copies the library
		// attributes and fires model change type 1.
		m_ImplantControl.matchCurrentImplant(libModel);
	}
	
	@Override
	public void matchCurrentAbutment(CAbutmentLib libModel)
	{
		
	}
	
	@Override
	public void setDefaultImplant(CImplantLib libModel)
	{
		
	}
	
	@Override
	public void addLibraryImplant(CImplantLib libModel) throws Exception
	{
		m_ImplantLibrary.addImplant(libModel);
	}
	
	@Override
	public void updateLibraryImplant(CImplantLib libModel) throws Exception
	{
		m_ImplantLibrary.updateImplant(libModel);
	}
	
	@Override
	public void deleteLibraryImplant(CImplantLib libModel) throws Exception
	{
		m_ImplantLibrary.deleteImplant(libModel);
	}
	
	@Override
	public void deleteLibraryImplants(String manufac, String prodLn) throws Exception
	{
		m_ImplantLibrary.deleteImplants(manufac, prodLn);
	}
	
	@Override
	public void updateCurrentImplant(Implant impModel)
	{
		// When the lengths are equal, the occlusal and apical points are copied from impModel.
		// When they differ, the old points are kept and only the apical one is rescaled. The
		// attributes are copied afterwards and a type 1 change is fired.
		m_ImplantControl.updateCurrentImplant(impModel);
	}
	
	@Override
	public void updateCurrentAbutment(Abutment abutModel)
	{
		
	}
	
	@Override
	public void axisRotateImplant(double value, boolean intendedOnly)
	{
		
	}
	
	public void setCrowScales(double[] scales)
	{
		
	}
	
	public void setImplantLibSource(JToggleButton source)
	{
		if (m_ImplantLibraryDlg == null)
			initImplantLibraryDlg();
		
		m_ImplantLibraryDlg.setSource(source);
	}
	
	private void initImplantLibraryDlg()
	{
		// 1. Create the dialog and add it to the modelChange-listeners.
		m_ImplantLibraryDlg = new ImplantLibraryDlg(m_ParentFrame, this, false, m_RenderingEnabled, false, true);
		m_ImplantLibrary.addModelChangeListener(m_ImplantLibraryDlg);
		m_ImplantLibrary.resetData();
		// ImplantControl sends a newly added listener a type 2 event at once, so the dialog starts
		// out showing the current implant.
		m_ImplantControl.addModelChangeListener(m_ImplantLibraryDlg);
	}
	
	public void setImplantLibDlgVisible(boolean bVisible)
	{
		if (m_ImplantLibraryDlg == null)
		{
			initImplantLibraryDlg();
		}
		
		m_ImplantLibraryDlg.setVisible(bVisible);
	}
	
	public void setImplantPropSource(JToggleButton source)
	{
		if (m_ImplantPropDlg == null)
			initImplantPropDlg();
		
		m_ImplantPropDlg.setSource(source);
	}
	
	private void initImplantPropDlg()
	{
		// The properties dialog is constructed with the library dialog, so the library dialog must
		// exist first.
		if (m_ImplantLibraryDlg == null)
		{
			initImplantLibraryDlg();
		}
		
		m_ImplantPropDlg = new ImplantPropertiesDlg(m_ParentFrame, this, m_ImplantLibraryDlg, false);
	}
	
	public boolean setImplantPropDlgVisible(boolean bVisible)
	{
		if (m_ImplantPropDlg == null)
			initImplantPropDlg();
		
		// The visibility is applied and true is returned only when setValues() succeeds; otherwise
		// the dialog is left as it is and false is returned.
		if (m_ImplantPropDlg.setValues())
		{
			m_ImplantPropDlg.setVisible(bVisible);
			
			return true;
		}
		
		
		return false;
		
	}
	
	public void setCurrentImplant(CImplant currImplant)
	{
		m_ImplantControl.setCurrentImplant(currImplant);
	}
	
	public void setImplantAdding(boolean on)
	{
		fireModeChangeEvent(ActionStateChangeEvent.ADD_IMPLANT, on);
	}
	
	public void setAbutmentAdding(boolean on)
	{
		fireModeChangeEvent(ActionStateChangeEvent.ADD_ABUTMENT, on);
	}
	
	public void addModelChangeListener(ModelChangeListener ml)
	{
		// ImplantControl ignores a listener that is already registered and immediately sends a new
		// one a type 2 event.
		m_ImplantControl.addModelChangeListener(ml);
	}
	
	public void removeModelChangeListener(ModelChangeListener ml)
	{
		m_ImplantControl.removeModelChangeListener(ml);
	}
	
	public void addModeChangeListener(ActionStateChangeListener mcl)
	{
		// getListenerList returns alternating class and listener entries, so this scan compares
		// mcl against both kinds. A match prints a message and returns without adding.
		Object[] listeners = m_ModeChangeListeners.getListenerList();
		for (Object listener : listeners)
		{
			if (listener.equals(mcl))
			{
				System.out.println("ActionController:addModeChangeListener:already a listener:" +
						mcl.getClass().getName());
				return;
			}
		}
		
		m_ModeChangeListeners.add(ActionStateChangeListener.class, mcl);
	}
	
	
	public void removeModeChangeListener(ActionStateChangeListener mcl)
	{
		m_ModeChangeListeners.remove(ActionStateChangeListener.class, mcl);
	}
	
	
	// Notify all listeners that have registered interest for
	// notification on this event type.
	protected void fireModeChangeEvent(int type, boolean on)
	{
		// Any Throwable from a listener ends the loop, so the remaining listeners miss this event,
		// and it is printed to System.out instead of reaching the caller.
		try
		{
			ActionStateChangeEvent changeEvent = new ActionStateChangeEvent(this, type, on);
			// Guaranteed to return a non-null array
			Object[] listeners = m_ModeChangeListeners.getListenerList();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2)
			{
				// Checking the class entry of each pair means only ActionStateChangeListener
				// registrations are cast and called. Walking from the end notifies the last-added
				// listener first.
				if (listeners[i] == ActionStateChangeListener.class)
				{
					((ActionStateChangeListener) listeners[i + 1]).actionModeChangePerformed(changeEvent);
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace(System.out);
		}
	}
}
