/*
 * Keeps one SliceViewOptions per integer id, plus a shared default entry under COMMON_ID that the
 * constructor creates. Reads go through getPanoramicImageOptions, which creates a missing id's
 * entry from a copy of the common options and returns a copy, so changes must go through the set
 * methods. Setters either target one id, creating its entry if needed, or apply to all stored
 * entries.
 */
package torrotor.ui;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class SliceViewOptionsGroup
{
	/**
	 * The common entry shares the id space, so a caller id of Integer.MAX_VALUE reads and writes
	 * the common options.
	 */
	public static final Integer COMMON_ID = Integer.MAX_VALUE;
	protected HashMap<Integer, SliceViewOptions> m_ViewOpts;

	public SliceViewOptionsGroup()
	{
		this.m_ViewOpts = new HashMap<Integer, SliceViewOptions>();
		m_ViewOpts.put(COMMON_ID, new SliceViewOptions());
	}
	
	public void clearSliceImageOptions()
	{
		for (Integer key: m_ViewOpts.keySet() )
		{
			m_ViewOpts.get(key).clear();
		}
		// Removes the common entry too; afterwards getPanoramicImageOptions falls back to fresh
		// default options.
		m_ViewOpts.clear();
	}	
	
	public void clearSliceImageOptions(int pos, int attribId)
	{
		SliceViewOptions opts = m_ViewOpts.get(pos);
		if (opts != null)
			opts.clear(attribId);
		
		// When pos is absent nothing is stored under pos.
		if (opts != null)
			m_ViewOpts.put(pos, opts);
	}		
	
	public boolean getPanoramicAutofocus(int id)
	{
		return getPanoramicImageOptions(id).isOn(RenderMode.REND_AUTOFOCUS);
	}
	
	public void setPanoramicAutofocus(int id, boolean on)		
	{
		
		// Passing false stores REND_NOREND, which replaces whatever mode was set, not just
		// autofocus.
		setPanoramicImageOptions(id, on ? RenderMode.REND_AUTOFOCUS : RenderMode.REND_NOREND);
	}
	
	public boolean getPanoramicAutofocus()
	{
		
		return getPanoramicImageOptions(COMMON_ID).isOn(RenderMode.REND_AUTOFOCUS);
	}
	
	public void setPanoramicAutofocus(boolean on)		
	{
		
		setPanoramicImageOptions(COMMON_ID, on ? RenderMode.REND_AUTOFOCUS : RenderMode.REND_NOREND);
	}	
		
	public void setPanoramicImageOptions(RenderMode mode)
	{
		// Only ids already stored change; ids created later copy the common entry, which this loop
		// also updates.
		Collection<SliceViewOptions> values = m_ViewOpts.values();
		for(SliceViewOptions opts: values )
		{
			opts.setRenderMode(mode);
		}
	}
	
	public void setPanoramicImageOptions(int id, RenderMode mode)
	{
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		if (opts == null)
			opts = new SliceViewOptions();
		opts.setRenderMode(mode);
		m_ViewOpts.put(Id, opts);
	}
	
	public void setPanoramicImageOptions(int id, SliceViewOptions opts)
	{
		Integer Id = new Integer(id);
		m_ViewOpts.put(Id, opts);
	}

	public void setPanoramicImageOptions(int id, int attribId, double value)
	{
		Integer Id = new Integer(id);
		SliceViewOptions opts = m_ViewOpts.get(Id);
		if (opts == null)
			opts = new SliceViewOptions();
		opts.setViewAttrib(attribId, value);
		m_ViewOpts.put(Id, opts);
	}
	
	/**
	 * Writes the attribute into every stored entry, then makes sure the common entry exists and
	 * holds it, so ids created later inherit it.
	 */
	public void setPanoramicImageOptions(int attribId, double value)
	{
		
		Set<Integer> keys = m_ViewOpts.keySet();
		for(Integer id : keys) 
		{
			SliceViewOptions opts = m_ViewOpts.get(id);
			if (opts != null)
				opts.setViewAttrib(attribId, value);
			m_ViewOpts.put(id, opts);
		}
		
		SliceViewOptions opts = m_ViewOpts.get(COMMON_ID);
		if (opts == null)
			opts = new SliceViewOptions();
		opts.setViewAttrib(attribId, value);
		m_ViewOpts.put(COMMON_ID, opts);
	}
	
	public SliceViewOptions getPanoramicImageOptions(int id)
	{
		SliceViewOptions opts = m_ViewOpts.get(new Integer(id));
		if (opts == null)
		{
			// unknown ids start from a copy of the common options
			SliceViewOptions def = m_ViewOpts.get(COMMON_ID);
			opts = def == null ?  new SliceViewOptions() : def.clone();

			m_ViewOpts.put(new Integer(id), opts);
		}
		// Returns a copy, so editing the result does not change the stored options.
		return opts.clone();
	}
	
	public boolean isOn(int id, RenderMode mode)
	{
		return getPanoramicImageOptions(id).isOn(mode);
	}
	
	public SliceViewOptions getPanoramicImageOptions()
	{
		return getPanoramicImageOptions(COMMON_ID);
	}
}
