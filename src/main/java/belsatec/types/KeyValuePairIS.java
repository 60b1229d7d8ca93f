/*
 * Holds an int key and a String value in public, mutable fields.
 */
package belsatec.types;

public class KeyValuePairIS 
{
	public int m_Key;
	public String m_Value;
	
	public KeyValuePairIS(int key, String value)
	{
		m_Key   = key;
		m_Value = value;
	}

}
