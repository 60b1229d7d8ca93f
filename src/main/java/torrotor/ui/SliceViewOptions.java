/*
 * Stores slice view settings as a map from integer attribute id to double, with the render mode
 * kept as its ordinal under one fixed id. clone copies the map, so the copy can change
 * independently, and the Double values inside are immutable.
 */
package torrotor.ui;

import java.util.HashMap;

public class SliceViewOptions {
	protected HashMap<Integer, Double> m_viewAttribs = new HashMap<Integer, Double>();

	public SliceViewOptions()
	{}
	
	public SliceViewOptions clone()
	{
		SliceViewOptions opt = new SliceViewOptions();
		opt.m_viewAttribs = (HashMap<Integer, Double>)m_viewAttribs.clone();		
		return opt;		
	}

	// attribute 53 holds the render mode
	public void setRenderMode(RenderMode mode){
		// The ordinal is stored as a double, e.g. ordinal 2 becomes 2.0, and is read back with
		// intValue.
		setViewAttrib(53, (double) mode.ordinal());
	}
	
	public RenderMode getRenderMode(){		
		Double val = getViewAttrib(53);
		if(val!=null){
			int mode = val.intValue();
			return RenderMode.fromIndex(mode);
		}
		// When no mode is stored, the result is REND_NOREND.
		return RenderMode.REND_NOREND;
	}
	
	public void setViewAttrib(int attrib, double val){
		m_viewAttribs.put(new Integer(attrib), val);
	}
	
	public Double getViewAttrib(int attrib){	
		if( m_viewAttribs.containsKey(new Integer(attrib)))
			return m_viewAttribs.get(new Integer(attrib));
		return null;
	}

	public boolean isOn(RenderMode mode)
	{
		RenderMode currentMode = getRenderMode();
		return currentMode == mode;
	}

	public String dump()
	{
		String s = new String();

		s += String.format("rendMode: %s \n", getRenderMode());

		for (Integer attrId : m_viewAttribs.keySet())
		{
			Double val = m_viewAttribs.get(attrId);
			// Entries holding null print as Double.MAX_VALUE.
			s += String.format("viewAttr id:%d val:%f \n", attrId, val!=null?val:Double.MAX_VALUE);
		}

		return s;
	}
	
	public void clear(int attribId)
	{
		// The int is boxed to an Integer, so this removes the entry by key.
		m_viewAttribs.remove(attribId);
	}
	
	public void clear()
	{
		m_viewAttribs.clear();
	}
}
