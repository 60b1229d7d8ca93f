/*
 * Holds one vertex of an annotation as five ints: its own identifier, the owning annotation's
 * identifier, and X, Y, Z values. Each setter raises a dirty flag and setClean lowers it. The copy
 * constructor and isEqual both walk the same five fields, and the IDX_ constants number those
 * fields from 0 to NUM_FIELDS minus one in declaration order.
 */
package sellemex.typesg;

import java.io.Serializable;

public class AnnotationVertex implements Serializable  {


	
	public AnnotationVertex() {
	
		
	} // end constructor
	
	
	/**
	 * Copies the five values but not the dirty flag, so the new object starts clean even when the
	 * source is dirty.
	 */
	public AnnotationVertex(AnnotationVertex dataObj) {
	
        m_nVertexID = dataObj.m_nVertexID;
        m_nAnnotationID = dataObj.m_nAnnotationID;
        m_nX = dataObj.m_nX;
        m_nY = dataObj.m_nY;
        m_nZ = dataObj.m_nZ;
		
	} // end constructor
	

	/**
	 * Compares the five ints in turn and returns false at the first difference. The dirty flag
	 * plays no part, and a null argument throws NullPointerException.
	 */
	public boolean isEqual(AnnotationVertex dataObj) {
	
		if (dataObj.m_nVertexID != m_nVertexID) return false;
		if (dataObj.m_nAnnotationID != m_nAnnotationID) return false;
		if (dataObj.m_nX != m_nX) return false;
		if (dataObj.m_nY != m_nY) return false;
		if (dataObj.m_nZ != m_nZ) return false;
		return true;
		
	} // end isEqual

    
    /**
     * Not transient, so the flag's value travels with the object when it is serialized.
     */
    private boolean m_bIsDirty = false;
    public boolean isDirty() { return m_bIsDirty; }
    public void setClean() { m_bIsDirty = false; }
    
        
    
	protected int m_nVertexID;
	protected int m_nAnnotationID;
	protected int m_nX;
	protected int m_nY;
	protected int m_nZ;
	
	
	

	public int getVertexID() { return m_nVertexID; }
	public void setVertexID(int objVal) { m_nVertexID = objVal; m_bIsDirty = true; }
	/**
	 * The Integer overloads unbox their argument, so a null Integer throws NullPointerException
	 * before the field or the flag changes.
	 */
	public void setVertexID(Integer objVal) { m_nVertexID = objVal.intValue(); m_bIsDirty = true; }
	
	public int getAnnotationID() { return m_nAnnotationID; }
	public void setAnnotationID(int objVal) { m_nAnnotationID = objVal; m_bIsDirty = true; }
	public void setAnnotationID(Integer objVal) { m_nAnnotationID = objVal.intValue(); m_bIsDirty = true; }
	
	public int getX() { return m_nX; }
	public void setX(int objVal) { m_nX = objVal; m_bIsDirty = true; }
	public void setX(Integer objVal) { m_nX = objVal.intValue(); m_bIsDirty = true; }
	
	public int getY() { return m_nY; }
	public void setY(int objVal) { m_nY = objVal; m_bIsDirty = true; }
	public void setY(Integer objVal) { m_nY = objVal.intValue(); m_bIsDirty = true; }
	
	public int getZ() { return m_nZ; }
	public void setZ(int objVal) { m_nZ = objVal; m_bIsDirty = true; }
	public void setZ(Integer objVal) { m_nZ = objVal.intValue(); m_bIsDirty = true; }
	
	
	public final static short IDX_VertexID = 0;
	public final static short IDX_AnnotationID = 1;
	public final static short IDX_X = 2;
	public final static short IDX_Y = 3;
	public final static short IDX_Z = 4;

    /**
     * Equals the count of IDX_ constants above, so adding a field also means adding an index and
     * raising this value.
     */
    public final static short NUM_FIELDS = 5;

    




} // end class
