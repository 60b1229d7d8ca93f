/*
 * Holds one implant record of thirty fields in three groups. The first is integer identifiers and
 * update stamps. The second is descriptive strings. The third is double-valued lengths, diameters,
 * occlusal and apical X/Y/Z coordinates, display diameter, rotation and per-axis scale. Every
 * setter raises a private dirty flag, which setClean lowers. The copy constructor and isEqual both
 * go field by field in declaration order, and neither touches the flag. The IDX_ constants give
 * each field a position in that same order.
 */
package sellemex.typesg;

import java.io.Serializable;

public class Implant implements Serializable
{
    /**
     * False on construction, including for copies, and set true by every setter regardless of
     * whether the value changed; isEqual does not consult it.
     */
    private boolean m_bIsDirty=false;
	protected int m_nImplantID;
	protected int m_nImageID;
	protected int m_nImplantLibID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1 while the other numeric fields start at 0 or 0.0 and strings start null.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strManufacturer;
	protected String m_strProductLine;
	protected String m_strModel;
	protected String m_strName;
	protected int m_nColor;
	protected double m_dImplantLength;
	protected double m_dCollarLength;
	protected double m_dOcclusalDiam;
	protected double m_dApicalDiam;
	protected double m_dOcclusalX;
	protected double m_dOcclusalY;
	protected double m_dOcclusalZ;
	protected double m_dApicalX;
	protected double m_dApicalY;
	protected double m_dApicalZ;
	protected String m_strImplantText;
	protected String m_strSourceFile;
	protected double m_dDisplayDiam;
	protected double m_dRotation;
	protected double m_dScaleX;
	protected double m_dScaleY;
	protected double m_dScaleZ;
    /**
     * Length limits for the six string fields, 100 for the first four and 200 for text and source
     * file; the setters store strings without checking them against these values.
     */
    public static final short LEN_Manufacturer = 100;
    public static final short LEN_ProductLine = 100;
    public static final short LEN_Model = 100;
    public static final short LEN_Name = 100;
    public static final short LEN_ImplantText = 200;
    public static final short LEN_SourceFile = 200;
    /**
     * Indexes 0 through 29 follow the declaration order of the data fields, e.g. IDX_Manufacturer
     * is 8 because it is the ninth field declared.
     */
    public static final short IDX_ImplantID = 0;
    public static final short IDX_ImageID = 1;
    public static final short IDX_ImplantLibID = 2;
    public static final short IDX_HistoryID = 3;
    public static final short IDX_Status = 4;
    public static final short IDX_UpdatedBy = 5;
    public static final short IDX_UpdatedDate = 6;
    public static final short IDX_UpdatedTime = 7;
    public static final short IDX_Manufacturer = 8;
    public static final short IDX_ProductLine = 9;
    public static final short IDX_Model = 10;
    public static final short IDX_Name = 11;
    public static final short IDX_Color = 12;
    public static final short IDX_ImplantLength = 13;
    public static final short IDX_CollarLength = 14;
    public static final short IDX_OcclusalDiam = 15;
    public static final short IDX_ApicalDiam = 16;
    public static final short IDX_OcclusalX = 17;
    public static final short IDX_OcclusalY = 18;
    public static final short IDX_OcclusalZ = 19;
    public static final short IDX_ApicalX = 20;
    public static final short IDX_ApicalY = 21;
    public static final short IDX_ApicalZ = 22;
    public static final short IDX_ImplantText = 23;
    public static final short IDX_SourceFile = 24;
    public static final short IDX_DisplayDiam = 25;
    public static final short IDX_Rotation = 26;
    public static final short IDX_ScaleX = 27;
    public static final short IDX_ScaleY = 28;
    public static final short IDX_ScaleZ = 29;
    /**
     * Number of indexed fields, equal to the highest index (29) plus one.
     */
    public static final short NUM_FIELDS = 30;
    public Implant() {}
    /**
     * Copies all thirty data fields; numeric fields are assigned directly and each string is
     * duplicated only when non-null. The copy starts with the dirty flag false whatever the
     * source's flag was. A null othObj throws NullPointerException.
     */
    public Implant(Implant othObj)
    {
        m_nImplantID = othObj.m_nImplantID;
        m_nImageID = othObj.m_nImageID;
        m_nImplantLibID = othObj.m_nImplantLibID;
        m_nHistoryID = othObj.m_nHistoryID;
        m_nStatus = othObj.m_nStatus;
        m_nUpdatedBy = othObj.m_nUpdatedBy;
        m_nUpdatedDate = othObj.m_nUpdatedDate;
        m_nUpdatedTime = othObj.m_nUpdatedTime;
        // The null test keeps new String from receiving null, which would throw; a null source
        // string simply leaves this field null.
        if (othObj.m_strManufacturer != null)
            m_strManufacturer = new String(othObj.m_strManufacturer);
        if (othObj.m_strProductLine != null)
            m_strProductLine = new String(othObj.m_strProductLine);
        if (othObj.m_strModel != null)
            m_strModel = new String(othObj.m_strModel);
        if (othObj.m_strName != null)
            m_strName = new String(othObj.m_strName);
        m_nColor = othObj.m_nColor;
        m_dImplantLength = othObj.m_dImplantLength;
        m_dCollarLength = othObj.m_dCollarLength;
        m_dOcclusalDiam = othObj.m_dOcclusalDiam;
        m_dApicalDiam = othObj.m_dApicalDiam;
        m_dOcclusalX = othObj.m_dOcclusalX;
        m_dOcclusalY = othObj.m_dOcclusalY;
        m_dOcclusalZ = othObj.m_dOcclusalZ;
        m_dApicalX = othObj.m_dApicalX;
        m_dApicalY = othObj.m_dApicalY;
        m_dApicalZ = othObj.m_dApicalZ;
        if (othObj.m_strImplantText != null)
            m_strImplantText = new String(othObj.m_strImplantText);
        if (othObj.m_strSourceFile != null)
            m_strSourceFile = new String(othObj.m_strSourceFile);
        m_dDisplayDiam = othObj.m_dDisplayDiam;
        m_dRotation = othObj.m_dRotation;
        m_dScaleX = othObj.m_dScaleX;
        m_dScaleY = othObj.m_dScaleY;
        m_dScaleZ = othObj.m_dScaleZ;
    }
    /**
     * Returns false at the first field that differs, in declaration order, and true only when all
     * thirty match; the dirty flag is not part of the comparison. A null othObj throws
     * NullPointerException.
     */
    public boolean isEqual(Implant othObj)
    {
        if (othObj.m_nImplantID != m_nImplantID)
            return false;
        if (othObj.m_nImageID != m_nImageID)
            return false;
        if (othObj.m_nImplantLibID != m_nImplantLibID)
            return false;
        if (othObj.m_nHistoryID != m_nHistoryID)
            return false;
        if (othObj.m_nStatus != m_nStatus)
            return false;
        if (othObj.m_nUpdatedBy != m_nUpdatedBy)
            return false;
        if (othObj.m_nUpdatedDate != m_nUpdatedDate)
            return false;
        if (othObj.m_nUpdatedTime != m_nUpdatedTime)
            return false;
        // Rejects the case where exactly one side is null, so the equals test on the next line
        // only runs when both strings are non-null.
        if (othObj.m_strManufacturer != null && m_strManufacturer == null || (othObj.m_strManufacturer == null && m_strManufacturer != null))
            return false;
        // Both null passes both tests and counts as equal; both non-null falls through to
        // String.equals, so "X" vs "x" returns false. Each of the other string fields below uses
        // this same pair of tests.
        if (othObj.m_strManufacturer != null && !othObj.m_strManufacturer.equals(m_strManufacturer))
            return false;
        if (othObj.m_strProductLine != null && m_strProductLine == null || (othObj.m_strProductLine == null && m_strProductLine != null))
            return false;
        if (othObj.m_strProductLine != null && !othObj.m_strProductLine.equals(m_strProductLine))
            return false;
        if (othObj.m_strModel != null && m_strModel == null || (othObj.m_strModel == null && m_strModel != null))
            return false;
        if (othObj.m_strModel != null && !othObj.m_strModel.equals(m_strModel))
            return false;
        if (othObj.m_strName != null && m_strName == null || (othObj.m_strName == null && m_strName != null))
            return false;
        if (othObj.m_strName != null && !othObj.m_strName.equals(m_strName))
            return false;
        if (othObj.m_nColor != m_nColor)
            return false;
        // Doubles are compared with !=, so 0.0 and -0.0 count as equal while a NaN in any double
        // field makes the result false, even when an implant is compared with its own copy.
        if (othObj.m_dImplantLength != m_dImplantLength)
            return false;
        if (othObj.m_dCollarLength != m_dCollarLength)
            return false;
        if (othObj.m_dOcclusalDiam != m_dOcclusalDiam)
            return false;
        if (othObj.m_dApicalDiam != m_dApicalDiam)
            return false;
        if (othObj.m_dOcclusalX != m_dOcclusalX)
            return false;
        if (othObj.m_dOcclusalY != m_dOcclusalY)
            return false;
        if (othObj.m_dOcclusalZ != m_dOcclusalZ)
            return false;
        if (othObj.m_dApicalX != m_dApicalX)
            return false;
        if (othObj.m_dApicalY != m_dApicalY)
            return false;
        if (othObj.m_dApicalZ != m_dApicalZ)
            return false;
        if (othObj.m_strImplantText != null && m_strImplantText == null || (othObj.m_strImplantText == null && m_strImplantText != null))
            return false;
        if (othObj.m_strImplantText != null && !othObj.m_strImplantText.equals(m_strImplantText))
            return false;
        if (othObj.m_strSourceFile != null && m_strSourceFile == null || (othObj.m_strSourceFile == null && m_strSourceFile != null))
            return false;
        if (othObj.m_strSourceFile != null && !othObj.m_strSourceFile.equals(m_strSourceFile))
            return false;
        if (othObj.m_dDisplayDiam != m_dDisplayDiam)
            return false;
        if (othObj.m_dRotation != m_dRotation)
            return false;
        if (othObj.m_dScaleX != m_dScaleX)
            return false;
        if (othObj.m_dScaleY != m_dScaleY)
            return false;
        if (othObj.m_dScaleZ != m_dScaleZ)
            return false;
        return true;
    }
    /**
     * True once any setter has run since construction or the last setClean.
     */
    public boolean isDirty()
    {
        return m_bIsDirty;
    }
    /**
     * Resets the flag without touching any data field; callers invoke it themselves after handling
     * the changes.
     */
    public void setClean()
    {
        m_bIsDirty=false;
    }
    public int getImplantID()
    {
        return m_nImplantID;
    }
    /**
     * Int fields each have an int setter and an Integer setter, and both store the value and mark
     * the object dirty.
     */
    public void setImplantID(int nVal)
    {
        m_nImplantID = nVal;
        m_bIsDirty=true;
    }
    /**
     * Auto-unboxing happens before the assignment, so passing null throws NullPointerException and
     * neither the field nor the dirty flag changes.
     */
    public void setImplantID(Integer nVal)
    {
        m_nImplantID = nVal;
        m_bIsDirty=true;
    }
    public int getImageID()
    {
        return m_nImageID;
    }
    public void setImageID(int nVal)
    {
        m_nImageID = nVal;
        m_bIsDirty=true;
    }
    public void setImageID(Integer nVal)
    {
        m_nImageID = nVal;
        m_bIsDirty=true;
    }
    public int getImplantLibID()
    {
        return m_nImplantLibID;
    }
    public void setImplantLibID(int nVal)
    {
        m_nImplantLibID = nVal;
        m_bIsDirty=true;
    }
    public void setImplantLibID(Integer nVal)
    {
        m_nImplantLibID = nVal;
        m_bIsDirty=true;
    }
    public int getHistoryID()
    {
        return m_nHistoryID;
    }
    public void setHistoryID(int nVal)
    {
        m_nHistoryID = nVal;
        m_bIsDirty=true;
    }
    public void setHistoryID(Integer nVal)
    {
        m_nHistoryID = nVal;
        m_bIsDirty=true;
    }
    public int getStatus()
    {
        return m_nStatus;
    }
    public void setStatus(int nVal)
    {
        m_nStatus = nVal;
        m_bIsDirty=true;
    }
    public void setStatus(Integer nVal)
    {
        m_nStatus = nVal;
        m_bIsDirty=true;
    }
    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }
    public void setUpdatedBy(int nVal)
    {
        m_nUpdatedBy = nVal;
        m_bIsDirty=true;
    }
    public void setUpdatedBy(Integer nVal)
    {
        m_nUpdatedBy = nVal;
        m_bIsDirty=true;
    }
    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }
    public void setUpdatedDate(int nVal)
    {
        m_nUpdatedDate = nVal;
        m_bIsDirty=true;
    }
    public void setUpdatedDate(Integer nVal)
    {
        m_nUpdatedDate = nVal;
        m_bIsDirty=true;
    }
    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }
    public void setUpdatedTime(int nVal)
    {
        m_nUpdatedTime = nVal;
        m_bIsDirty=true;
    }
    public void setUpdatedTime(Integer nVal)
    {
        m_nUpdatedTime = nVal;
        m_bIsDirty=true;
    }
    public String getManufacturer()
    {
        return m_strManufacturer;
    }
    public void setManufacturer(String strVal)
    {
        m_strManufacturer = strVal;
        m_bIsDirty=true;
    }
    public String getProductLine()
    {
        return m_strProductLine;
    }
    public void setProductLine(String strVal)
    {
        m_strProductLine = strVal;
        m_bIsDirty=true;
    }
    public String getModel()
    {
        return m_strModel;
    }
    public void setModel(String strVal)
    {
        m_strModel = strVal;
        m_bIsDirty=true;
    }
    public String getName()
    {
        return m_strName;
    }
    public void setName(String strVal)
    {
        m_strName = strVal;
        m_bIsDirty=true;
    }
    public int getColor()
    {
        return m_nColor;
    }
    public void setColor(int nVal)
    {
        m_nColor = nVal;
        m_bIsDirty=true;
    }
    /**
     * Same unboxing rule as the other Integer setters: a null argument throws before anything is
     * stored.
     */
    public void setColor(Integer nVal)
    {
        m_nColor = nVal;
        m_bIsDirty=true;
    }
    public double getImplantLength()
    {
        return m_dImplantLength;
    }
    /**
     * The double fields have only a primitive double setter, with no boxed overload, so a Double
     * argument is unboxed at the call site.
     */
    public void setImplantLength(double dVal)
    {
        m_dImplantLength = dVal;
        m_bIsDirty=true;
    }
    public double getCollarLength()
    {
        return m_dCollarLength;
    }
    public void setCollarLength(double dVal)
    {
        m_dCollarLength = dVal;
        m_bIsDirty=true;
    }
    public double getOcclusalDiam()
    {
        return m_dOcclusalDiam;
    }
    public void setOcclusalDiam(double dVal)
    {
        m_dOcclusalDiam = dVal;
        m_bIsDirty=true;
    }
    public double getApicalDiam()
    {
        return m_dApicalDiam;
    }
    public void setApicalDiam(double dVal)
    {
        m_dApicalDiam = dVal;
        m_bIsDirty=true;
    }
    public double getOcclusalX()
    {
        return m_dOcclusalX;
    }
    public void setOcclusalX(double dVal)
    {
        m_dOcclusalX = dVal;
        m_bIsDirty=true;
    }
    public double getOcclusalY()
    {
        return m_dOcclusalY;
    }
    public void setOcclusalY(double dVal)
    {
        m_dOcclusalY = dVal;
        m_bIsDirty=true;
    }
    public double getOcclusalZ()
    {
        return m_dOcclusalZ;
    }
    public void setOcclusalZ(double dVal)
    {
        m_dOcclusalZ = dVal;
        m_bIsDirty=true;
    }
    public double getApicalX()
    {
        return m_dApicalX;
    }
    public void setApicalX(double dVal)
    {
        m_dApicalX = dVal;
        m_bIsDirty=true;
    }
    public double getApicalY()
    {
        return m_dApicalY;
    }
    public void setApicalY(double dVal)
    {
        m_dApicalY = dVal;
        m_bIsDirty=true;
    }
    public double getApicalZ()
    {
        return m_dApicalZ;
    }
    public void setApicalZ(double dVal)
    {
        m_dApicalZ = dVal;
        m_bIsDirty=true;
    }
    public String getImplantText()
    {
        return m_strImplantText;
    }
    /**
     * Stores the reference unchanged, so null or a string past LEN_ImplantText is accepted, and
     * marks the object dirty.
     */
    public void setImplantText(String strVal)
    {
        m_strImplantText = strVal;
        m_bIsDirty=true;
    }
    public String getSourceFile()
    {
        return m_strSourceFile;
    }
    /**
     * Accepts any string, including null or one past LEN_SourceFile, and marks the object dirty.
     */
    public void setSourceFile(String strVal)
    {
        m_strSourceFile = strVal;
        m_bIsDirty=true;
    }
    public double getDisplayDiam()
    {
        return m_dDisplayDiam;
    }
    public void setDisplayDiam(double dVal)
    {
        m_dDisplayDiam = dVal;
        m_bIsDirty=true;
    }
    public double getRotation()
    {
        return m_dRotation;
    }
    public void setRotation(double dVal)
    {
        m_dRotation = dVal;
        m_bIsDirty=true;
    }
    public double getScaleX()
    {
        return m_dScaleX;
    }
    public void setScaleX(double dVal)
    {
        m_dScaleX = dVal;
        m_bIsDirty=true;
    }
    public double getScaleY()
    {
        return m_dScaleY;
    }
    public void setScaleY(double dVal)
    {
        m_dScaleY = dVal;
        m_bIsDirty=true;
    }
    public double getScaleZ()
    {
        return m_dScaleZ;
    }
    /**
     * Last of the three per-axis scale setters; like every setter in the class, it marks the
     * object dirty.
     */
    public void setScaleZ(double dVal)
    {
        m_dScaleZ = dVal;
        m_bIsDirty=true;
    }
}
