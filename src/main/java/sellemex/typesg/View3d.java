/*
 * Holds one stored view record as a flat set of integer, double and string fields, each behind a
 * getter and a setter, plus a private dirty flag. Every setter writes its field and then marks the
 * record dirty. Only setClean and the two constructors leave the flag false, so a caller can load
 * values, call setClean, and later ask isDirty whether anything has been assigned since. The copy
 * constructor duplicates all stored fields and isEqual compares all of them one by one; neither
 * looks at the dirty flag. The IDX_ constants give each stored field a fixed position, and
 * NUM_FIELDS gives their count.
 */
package sellemex.typesg;

import java.io.Serializable;

public class View3d implements Serializable {
    
    /**
     * Set to true by every setter, even when the new value equals the old one, and reset only by
     * setClean or at construction. It is not part of isEqual, but as a non-transient field it is
     * written and read by Java serialization along with the data.
     */
    private boolean m_bIsDirty;
    protected int m_nViewID;
    protected int m_nHistoryID;
    protected int m_nImageID;
    protected int m_nStatus;
    protected int m_nUpdatedBy;
    protected int m_nUpdatedDate;
    protected int m_nUpdatedTime;
    protected String m_strViewName;
    protected int m_nViewType;
    protected int m_nViewWindow;
    protected int m_nViewLevel;
    protected double m_dCenterX;
    protected double m_dCenterY;
    protected double m_dCenterZ;
    protected double m_dBaseXX;
    protected double m_dBaseXY;
    protected double m_dBaseXZ;
    protected double m_dBaseYX;
    protected double m_dBaseYY;
    protected double m_dBaseYZ;
    protected double m_dBaseZX;
    protected double m_dBaseZY;
    protected double m_dBaseZZ;
    protected int m_nSliceX;
    protected int m_nSliceY;
    protected int m_nSliceZ;
    protected double m_dViewGamma;
    protected int m_nParentID;
    
    /**
     * Length bound for the view name; setViewName stores the string as given and does no check
     * against this value.
     */
    public static final short LEN_ViewName = 200;
    
    /**
     * One position per stored field, in declaration order, from 0 for m_nViewID to 27 for
     * m_nParentID, so NUM_FIELDS equals 28, the number of stored fields not counting the dirty
     * flag.
     */
    public static final short IDX_ViewID       = 0;
    public static final short IDX_HistoryID    = 1;
    public static final short IDX_ImageID      = 2;
    public static final short IDX_Status       = 3;
    public static final short IDX_UpdatedBy    = 4;
    public static final short IDX_UpdatedDate  = 5;
    public static final short IDX_UpdatedTime  = 6;
    public static final short IDX_ViewName     = 7;
    public static final short IDX_ViewType     = 8;
    public static final short IDX_ViewWindow   = 9;
    public static final short IDX_ViewLevel    = 10;
    public static final short IDX_CenterX      = 11;
    public static final short IDX_CenterY      = 12;
    public static final short IDX_CenterZ      = 13;
    public static final short IDX_BaseXX       = 14;
    public static final short IDX_BaseXY       = 15;
    public static final short IDX_BaseXZ       = 16;
    public static final short IDX_BaseYX       = 17;
    public static final short IDX_BaseYY       = 18;
    public static final short IDX_BaseYZ       = 19;
    public static final short IDX_BaseZX       = 20;
    public static final short IDX_BaseZY       = 21;
    public static final short IDX_BaseZZ       = 22;
    public static final short IDX_SliceX       = 23;
    public static final short IDX_SliceY       = 24;
    public static final short IDX_SliceZ       = 25;
    public static final short IDX_ViewGamma    = 26;
    public static final short IDX_ParentID     = 27;
    public static final short NUM_FIELDS       = 28;

    /**
     * Creates an empty record: every number is 0, the view name is null and the status starts at
     * 1. The dirty flag is clear, so only values written afterwards through the setters mark it
     * dirty.
     */
    public View3d()
    {
        m_bIsDirty     = false;
        m_nStatus      = 1;
    }
    
    /**
     * Copies every stored field from source, giving the name its own String object when it is set
     * and leaving it null otherwise. The copy starts clean even if source was dirty, and a null
     * source throws NullPointerException on the first field read.
     */
    public View3d(View3d source)
    {
        m_bIsDirty     = false;
        m_nViewID      = source.m_nViewID;
        m_nHistoryID   = source.m_nHistoryID;
        m_nImageID     = source.m_nImageID;
        m_nStatus      = source.m_nStatus;
        m_nUpdatedBy   = source.m_nUpdatedBy;
        m_nUpdatedDate = source.m_nUpdatedDate;
        m_nUpdatedTime = source.m_nUpdatedTime;
        if(source.m_strViewName != null)
            m_strViewName = new String(source.m_strViewName);        
        m_nViewType    = source.m_nViewType;
        m_nViewWindow  = source.m_nViewWindow;
        m_nViewLevel   = source.m_nViewLevel;
        m_dCenterX     = source.m_dCenterX;
        m_dCenterY     = source.m_dCenterY;
        m_dCenterZ     = source.m_dCenterZ;
        m_dBaseXX      = source.m_dBaseXX;
        m_dBaseXY      = source.m_dBaseXY;
        m_dBaseXZ      = source.m_dBaseXZ;
        m_dBaseYX      = source.m_dBaseYX;
        m_dBaseYY      = source.m_dBaseYY;
        m_dBaseYZ      = source.m_dBaseYZ;
        m_dBaseZX      = source.m_dBaseZX;
        m_dBaseZY      = source.m_dBaseZY;
        m_dBaseZZ      = source.m_dBaseZZ;
        m_nSliceX      = source.m_nSliceX;
        m_nSliceY      = source.m_nSliceY;
        m_nSliceZ      = source.m_nSliceZ;
        m_dViewGamma   = source.m_dViewGamma;
        m_nParentID    = source.m_nParentID;
    }
    
    /**
     * Returns true only when every stored field matches, checking them in declaration order and
     * returning false at the first difference. The dirty flag is ignored, so a dirty record and
     * its clean copy compare equal, and a null source throws NullPointerException. Doubles are
     * compared with !=, so 0.0 and -0.0 count as equal, while a NaN field never matches, not even
     * in the record's own copy.
     */
    public boolean isEqual(View3d source)
    {
        if(source.m_nViewID             != m_nViewID)
            return false;
        if(source.m_nHistoryID          != m_nHistoryID)
            return false;
        if(source.m_nImageID            != m_nImageID)
            return false;
        if(source.m_nStatus             != m_nStatus)
            return false;
        if(source.m_nUpdatedBy          != m_nUpdatedBy)
            return false;
        if(source.m_nUpdatedDate        != m_nUpdatedDate)
            return false;
        if(source.m_nUpdatedTime        != m_nUpdatedTime)
            return false;
        // Unequal when exactly one name is null. Without this check, a null source name paired
        // with a set local name would skip the comparison below and count as equal.
        if((source.m_strViewName != null) && (m_strViewName == null) ||
            (source.m_strViewName == null) && (m_strViewName != null))
            return false;
        // Case-sensitive String.equals, reached with both names set or both null; two null names
        // fall through as equal.
        if((source.m_strViewName != null) && (source.m_strViewName.equals(m_strViewName) == false))
            return false;
        if(source.m_nViewType           != m_nViewType)
            return false;
        if(source.m_nViewWindow         != m_nViewWindow)
            return false;
        if(source.m_nViewLevel          != m_nViewLevel)
            return false;
        // Exact comparison with no tolerance, so centres of 1.0 and 1.0000000001 count as
        // different.
        if(source.m_dCenterX            != m_dCenterX)
            return false;
        if(source.m_dCenterY            != m_dCenterY)
            return false;
        if(source.m_dCenterZ            != m_dCenterZ)
            return false;
        if(source.m_dBaseXX             != m_dBaseXX)
            return false;
        if(source.m_dBaseXY             != m_dBaseXY)
            return false;
        if(source.m_dBaseXZ             != m_dBaseXZ)
            return false;
        if(source.m_dBaseYX             != m_dBaseYX)
            return false;
        if(source.m_dBaseYY             != m_dBaseYY)
            return false;
        if(source.m_dBaseYZ             != m_dBaseYZ)
            return false;
        if(source.m_dBaseZX             != m_dBaseZX)
            return false;
        if(source.m_dBaseZY             != m_dBaseZY)
            return false;
        if(source.m_dBaseZZ             != m_dBaseZZ)
            return false;
        if(source.m_nSliceX             != m_nSliceX)
            return false;
        if(source.m_nSliceY             != m_nSliceY)
            return false;
        if(source.m_nSliceZ             != m_nSliceZ)
            return false;
        if(source.m_dViewGamma          != m_dViewGamma)
            return false;
        if(source.m_nParentID           != m_nParentID)
            return false;
        
        return true;
    }
    
    public boolean isDirty()
    {
        return m_bIsDirty;
    }
    
    /**
     * Clears only the flag and keeps all field values, so isDirty returns false until the next
     * setter call.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    }
    
    public int getViewID()
    {
        return m_nViewID;
    }
    
    public void setViewID(int nValue)
    {
        m_nViewID = nValue;
        m_bIsDirty = true;
    }
    
    /**
     * The value is unboxed first, so a null argument throws NullPointerException before either the
     * field or the dirty flag changes. The same holds for every other Integer setter in this
     * class.
     */
    public void setViewID(Integer nValue)
    {
        m_nViewID = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getHistoryID()
    {
        return m_nHistoryID;
    }
    
    public void setHistoryID(int nValue)
    {
        m_nHistoryID = nValue;
        m_bIsDirty = true;
    }
    
    public void setHistoryID(Integer nValue)
    {
        m_nHistoryID = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getImageID()
    {
        return m_nImageID;
    }
    
    public void setImageID(int nValue)
    {
        m_nImageID = nValue;
        m_bIsDirty = true;
    }
    
    public void setImageID(Integer nValue)
    {
        m_nImageID = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getStatus()
    {
        return m_nStatus;
    }
    
    public void setStatus(int nValue)
    {
        m_nStatus = nValue;
        m_bIsDirty = true;
    }
    
    public void setStatus(Integer nValue)
    {
        m_nStatus = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }
    
    public void setUpdatedBy(int nValue)
    {
        m_nUpdatedBy = nValue;
        m_bIsDirty = true;
    }
    
    public void setUpdatedBy(Integer nValue)
    {
        m_nUpdatedBy = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }
    
    public void setUpdatedDate(int nValue)
    {
        m_nUpdatedDate = nValue;
        m_bIsDirty = true;
    }
    
    public void setUpdatedDate(Integer nValue)
    {
        m_nUpdatedDate = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }
    
    public void setUpdatedTime(int nValue)
    {
        m_nUpdatedTime = nValue;
        m_bIsDirty = true;
    }
    
    public void setUpdatedTime(Integer nValue)
    {
        m_nUpdatedTime = nValue.intValue();
        m_bIsDirty = true;
    }
    
    /**
     * Returns the stored reference itself, which is null until a name is set or copied in.
     */
    public String getViewName()
    {
        return m_strViewName;
    }
    
    /**
     * Accepts null and stores the reference as given, without trimming or length checks.
     */
    public void setViewName(String strValue)
    {
        m_strViewName = strValue;
        m_bIsDirty = true;
    }
    
    public int getViewType()
    {
        return m_nViewType;
    }
    
    public void setViewType(int nValue)
    {
        m_nViewType = nValue;
        m_bIsDirty = true;
    }
    
    public void setViewType(Integer nValue)
    {
        m_nViewType = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getViewWindow()
    {
        return m_nViewWindow;
    }
    
    public void setViewWindow(int nValue)
    {
        m_nViewWindow = nValue;
        m_bIsDirty = true;
    }
    
    public void setViewWindow(Integer nValue)
    {
        m_nViewWindow = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getViewLevel()
    {
        return m_nViewLevel;
    }
    
    public void setViewLevel(int nValue)
    {
        m_nViewLevel = nValue;
        m_bIsDirty = true;
    }
    
    public void setViewLevel(Integer nValue)
    {
        m_nViewLevel = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public double getCenterX()
    {
        return m_dCenterX;
    }
    
    /**
     * The coordinate fields have only a double setter; a boxed Double argument is unboxed at the
     * call, so a null one throws NullPointerException there.
     */
    public void setCenterX(double dValue)
    {
        m_dCenterX = dValue;
        m_bIsDirty = true;
    }
    
    public double getCenterY()
    {
        return m_dCenterY;
    }
    
    public void setCenterY(double dValue)
    {
        m_dCenterY = dValue;
        m_bIsDirty = true;
    }
    
    public double getCenterZ()
    {
        return m_dCenterZ;
    }
    
    public void setCenterZ(double dValue)
    {
        m_dCenterZ = dValue;
        m_bIsDirty = true;
    }
    
    public double getBaseXX()
    {
        return m_dBaseXX;
    }
    
    /**
     * The nine base components are independent fields: each setter changes only its own component,
     * with no normalization or check against the other eight.
     */
    public void setBaseXX(double dValue)
    {
        m_dBaseXX = dValue;
        m_bIsDirty = true;
    }
    
    public double getBaseXY()
    {
        return m_dBaseXY;
    }
    
    public void setBaseXY(double dValue)
    {
        m_dBaseXY = dValue;
        m_bIsDirty = true;
    }
    
    public double getBaseXZ()
    {
        return m_dBaseXZ;
    }
    
    public void setBaseXZ(double dValue)
    {
        m_dBaseXZ = dValue;
        m_bIsDirty = true;
    }
    
    public double getBaseYX()
    {
        return m_dBaseYX;
    }
    
    public void setBaseYX(double dValue)
    {
        m_dBaseYX = dValue;
        m_bIsDirty = true;
    }
    
    public double getBaseYY()
    {
        return m_dBaseYY;
    }
    
    public void setBaseYY(double dValue)
    {
        m_dBaseYY = dValue;
        m_bIsDirty = true;
    }
    
    public double getBaseYZ()
    {
        return m_dBaseYZ;
    }
    
    public void setBaseYZ(double dValue)
    {
        m_dBaseYZ = dValue;
        m_bIsDirty = true;
    }
    
    public double getBaseZX()
    {
        return m_dBaseZX;
    }
    
    public void setBaseZX(double dValue)
    {
        m_dBaseZX = dValue;
        m_bIsDirty = true;
    }
    
    public double getBaseZY()
    {
        return m_dBaseZY;
    }
    
    public void setBaseZY(double dValue)
    {
        m_dBaseZY = dValue;
        m_bIsDirty = true;
    }
    
    public double getBaseZZ()
    {
        return m_dBaseZZ;
    }
    
    public void setBaseZZ(double dValue)
    {
        m_dBaseZZ = dValue;
        m_bIsDirty = true;
    }
    
    public int getSliceX()
    {
        return m_nSliceX;
    }
    
    public void setSliceX(int nValue)
    {
        m_nSliceX = nValue;
        m_bIsDirty = true;
    }
    
    public void setSliceX(Integer nValue)
    {
        m_nSliceX = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getSliceY()
    {
        return m_nSliceY;
    }
    
    public void setSliceY(int nValue)
    {
        m_nSliceY = nValue;
        m_bIsDirty = true;
    }
    
    public void setSliceY(Integer nValue)
    {
        m_nSliceY = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public int getSliceZ()
    {
        return m_nSliceZ;
    }
    
    public void setSliceZ(int nValue)
    {
        m_nSliceZ = nValue;
        m_bIsDirty = true;
    }
    
    public void setSliceZ(Integer nValue)
    {
        m_nSliceZ = nValue.intValue();
        m_bIsDirty = true;
    }
    
    public double getViewGamma()
    {
        return m_dViewGamma;
    }
    
    /**
     * Stores the gamma as given. No range is enforced here, so zero, negative or NaN values are
     * kept unchanged.
     */
    public void setViewGamma(double dValue)
    {
        m_dViewGamma = dValue;
        m_bIsDirty = true;
    }
    
    public int getParentID()
    {
        return m_nParentID;
    }
    
    /**
     * Stores the parent identifier without checking it against m_nViewID or any other record.
     */
    public void setParentID(int nValue)
    {
        m_nParentID = nValue;
        m_bIsDirty = true;
    }
    
    public void setParentID(Integer nValue)
    {
        m_nParentID = nValue.intValue();
        m_bIsDirty = true;
    }
    
}
