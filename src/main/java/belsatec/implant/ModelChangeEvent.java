/*
 * Carries a change notice from the implant model: an id naming the kind of change and an optional
 * on/off flag. The two-argument constructor leaves the flag false. toString maps the id back to
 * the name of the matching constant by reflection, for example id 2 gives "IMPLANT_FOCUS_CHANGED"
 * and an unmatched 9 gives "?9".
 */
package belsatec.implant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.EventObject;

/**
* An event for ImplantModel
*/
@SuppressWarnings("rawtypes")
public class ModelChangeEvent extends EventObject
{
	public static final int IMPLANT_MODEL_CHANGED = 1;
	public static final int IMPLANT_FOCUS_CHANGED = 2;
	public static final int IMPLANT_LIBRARY_CHANGED = 3;
	public static final int MODEL_FOCUS_LOST = 4;
	public static final int ABUTMENT_LIBRARY_CHANGED = 5;

	protected int m_Id;
	protected boolean m_ChangeOn;

	/**
	* Constructors
	*/
	public ModelChangeEvent(Object source, int id)
	{
		super(source);
		m_Id = id;
	}

	public ModelChangeEvent(Object source, int id, boolean changeOn)
	{
		super(source);

		m_Id = id;
		m_ChangeOn = changeOn;
	}

	public int getID() { return m_Id; };
	public boolean getState() { return m_ChangeOn; }

	@Override
	public String toString()
	{
		for (Field f : ModelChangeEvent.class.getDeclaredFields())
		{
			// Only the static id constants can be read without an instance
			if (!Modifier.isStatic(f.getModifiers())) continue;

			f.setAccessible(true);
			Object val = null;
			try
			{
				val = f.get(null);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}

			// The int read by reflection is boxed to an Integer, and Integer.equals accepts the
			// autoboxed m_Id, so the comparison is by value.
			if (val != null && val.equals(m_Id)) return f.getName();
		}

		return "?" + m_Id;
	}
}
