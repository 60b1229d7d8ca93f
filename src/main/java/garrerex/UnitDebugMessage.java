/*
 * Holds a type, subtype and raw byte payload and formats them as semicolon-separated text.
 */
package garrerex;

public class UnitDebugMessage
{
	private int m_type;
	private int m_subType;
	private byte[] m_data;
	
	public UnitDebugMessage(int type, int subType, byte[] data)
	{
		m_type = type;
		m_subType = subType;
		m_data = data;
	}
	
	@Override
	public String toString()
    {
        // E.g. type 1, subtype 2 and data {10, 255} give "1;2; 2; 0A;FF;"; with null data the text
        // stops after the subtype.
        String s = m_type + ";" + m_subType + "; ";
        if(m_data != null)
        {
        	s = s + m_data.length + "; ";
        	for (int i=0; i<m_data.length; ++i) {
        		int data = m_data[i] & 0xFF; // unsigned value of the byte
        		String hex = Integer.toHexString(data).toUpperCase();
        		while (hex.length() < 2)
        			hex = "0" + hex;
        		s += hex + ";";
        	}
        }
        return s;
    }
}
