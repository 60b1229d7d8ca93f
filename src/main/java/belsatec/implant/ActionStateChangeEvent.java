/*
 * Event that tells ActionStateChangeListener callbacks which implant action (one of the three
 * constants) was switched on or off.
 */
package belsatec.implant;

import java.util.EventObject;

public class ActionStateChangeEvent extends EventObject
{
	public static final int ADD_IMPLANT 	= 1;
	public static final int DELETE_IMPLANT 	= 2;
	public static final int ADD_ABUTMENT 	= 3;
	
	protected int m_Id;
	/**
	 * Holds the flag that ImplantActionController passes in setImplantAdding and
	 * setAbutmentAdding.
	 */
	protected boolean m_On;
	protected boolean m_Mode;
	
	public ActionStateChangeEvent(Object source, int id, boolean on)
	{
		super(source);
		m_Id = id;
		m_On = on;
	}
	
	public int getID()
	{
		return m_Id;
	}
	
	public boolean on()
	{
		return m_On;
	}
	
	public boolean mode()
	{
		return m_Mode;
	}
}
