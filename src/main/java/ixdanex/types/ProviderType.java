/*
 * Maps provider kinds to fixed int codes; each constant registers itself in a static map as it is
 * constructed, so valueOf(int) throws on an unknown code while fromInt returns null.
 */
package ixdanex.types;

import java.util.HashMap;

public enum ProviderType {
	ANY_TYPE		(0),
	DOCTOR			(1),
	HYGIENIST		(2),
	STUDENT			(3),
	OTHER			(4);
	
	private final int m_Value;
	/**
	 * Created lazily in register because constants are built before static initializers run; an
	 * initializer here would replace the filled map.
	 */
	private static HashMap<Integer, ProviderType> m_Instances;
	
	public static ProviderType valueOf(int i) {
	    if (!m_Instances.containsKey(i))
	      throw new IllegalArgumentException("BasicResourceType: no instance for int value, " + i);

	    return m_Instances.get(i);
	  }
	
	private ProviderType(int value) {
		m_Value = value;
		register(this);
	}
	
	public int intValue() {
		return m_Value;
	}
	
	public static ProviderType fromInt(int n) {
	    return m_Instances.get(n);
	}
	
	private static void register(ProviderType e)
	{
		if (m_Instances == null)
	      m_Instances = new HashMap<Integer, ProviderType>();

		if (m_Instances.containsKey(e.intValue()))
			throw new IllegalArgumentException("ProviderType: duplicate int value, " + e.intValue());

		m_Instances.put(e.intValue(), e);

	}
}
