/*
 * Holds a String key and a String value in public, mutable fields.
 */
package belsatec.types;

public class KeyValuePairSS 
{
    public String m_Key;
    public String m_Value;
    
    public KeyValuePairSS(String key, String value)
    {
        m_Key   = key;
        m_Value = value;
    }

}
