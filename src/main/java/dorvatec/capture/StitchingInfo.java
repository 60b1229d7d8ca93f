/*
 * Holds an id and a type code for one painting's stitching data, and answers which kinds of data
 * that painting includes. The checks compare against the three constants, so an unlisted type
 * makes containsProFace and contains3D true but containsBoth false.
 */
package dorvatec.capture;

import java.io.Serializable;

/** For saving stitching information of separate paintings */
public class StitchingInfo implements Serializable
{
    public static final int ONLY_3D=0;
    public static final int ONLY_PROFACE=1;
    public static final int COMBINED_3D_AND_PROFACE=2;
    
    
    private String m_id = null;
    private int m_type = 0;
    
	/**
	 * The type is stored without checking; the three query methods only compare it with the
	 * constants.
	 */
	public StitchingInfo(String id, int type)
	{
		m_id = id;
		m_type = type;	
	}

	public boolean containsProFace()
    {
        if(m_type != ONLY_3D)
            return true;
        else
            return false;
    }
    
    public boolean contains3D()
    {
        if(m_type != ONLY_PROFACE)
            return true;
        else
            return false;
    }
    
    public boolean containsBoth()
    {
        if(m_type == COMBINED_3D_AND_PROFACE)
            return true;
        else
            return false;       
    }
    
    public String id() {return m_id;}

	
}
