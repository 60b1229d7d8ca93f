/*
 * Pairs an int type with a name; toString returns only the name.
 */
package vallanix.admin.diagnostics;

class CategoryCache
{
	int m_type;
	String m_name;
	
	CategoryCache(int type, String name)
	{
		m_type = type;
		m_name = name;
	}
	
	public String toString() { return m_name; }
}
