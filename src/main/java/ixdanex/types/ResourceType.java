/*
 * Maps the room and provider resource kinds to int codes 1 and 2, registering each constant in a
 * static map during construction so valueOf(int) and fromInt convert codes back;
 * CAppointment.getProviders compares against PROVIDER's code.
 */
package ixdanex.types;

import java.util.HashMap;

public enum ResourceType {
	ROOM			(1),
	PROVIDER		(2);
	
	private final int m_Value;
	private static HashMap<Integer, ResourceType> m_Instances;
	
	public static ResourceType valueOf(int i) {
	    // Throws for any code other than 1 or 2.
	    if (!m_Instances.containsKey(i))
	      throw new IllegalArgumentException("BasicResourceType: no instance for int value, " + i);

	    return m_Instances.get(i);
	  }
	
	private ResourceType(int value) {
		m_Value = value;
		register(this);
	}
	
	public int intValue() {
		return m_Value;
	}
	
	public static ResourceType fromInt(int n) {
	    return m_Instances.get(n);
	}
	
	private static void register(ResourceType e)
	{
		if (m_Instances == null)
	      m_Instances = new HashMap<Integer, ResourceType>();

		if (m_Instances.containsKey(e.intValue()))
			throw new IllegalArgumentException("ResourceType: duplicate int value, " + e.intValue());

		m_Instances.put(e.intValue(), e);

	}
}
