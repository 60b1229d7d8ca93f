/*
 * Holds one plan attribute record: IDs for the attribute, a history entry and a plan, a status, an
 * update user, date and time, an attribute type code, and three value fields of int, double and
 * String type. Every setter writes its field and raises a dirty flag that only setClean clears.
 * The copy constructor and isEqual cover all eleven data fields and skip the dirty flag. Status is
 * the only field given a non-zero default.
 */
package evronia.typesg;

import java.io.Serializable;

public class PlanAttr implements Serializable
{

  public PlanAttr()
  {
    }

  /**
   * Copies all eleven data fields, status included, but leaves m_bIsDirty false. A null string
   * value stays null; otherwise a new String with the same characters is made.
   */
  public PlanAttr(PlanAttr it)
  {
    this.m_nAttrID = it.m_nAttrID;
    this.m_nHistoryID = it.m_nHistoryID;
    this.m_nStatus = it.m_nStatus;
    this.m_nUpdatedBy = it.m_nUpdatedBy;
    this.m_nUpdatedDate = it.m_nUpdatedDate;
    this.m_nUpdatedTime = it.m_nUpdatedTime;
    this.m_nPlanID = it.m_nPlanID;
    this.m_nAttrType = it.m_nAttrType;
    this.m_nIntValue = it.m_nIntValue;
    this.m_dDoubleValue = it.m_dDoubleValue;
    if (it.m_strStringValue != null)
    	this.m_strStringValue = new String(it.m_strStringValue);
    }

  /**
   * Stops at the first differing field and throws NullPointerException on a null argument. The
   * double is compared with !=, so NaN never matches and 0.0 equals -0.0. The string matches when
   * both sides are null or both are equal, and fails when only one side is null.
   */
  public boolean isEqual(PlanAttr it)
  {
    if (it.m_nAttrID != m_nAttrID)
    	return false;
    if (it.m_nHistoryID != m_nHistoryID)
    	return false;
    if (it.m_nStatus != m_nStatus)
    	return false;
    if (it.m_nUpdatedBy != m_nUpdatedBy)
    	return false;
    if (it.m_nUpdatedDate != m_nUpdatedDate)
    	return false;
    if (it.m_nUpdatedTime != m_nUpdatedTime)
    	return false;
    if (it.m_nPlanID != m_nPlanID)
    	return false;
    if (it.m_nAttrType != m_nAttrType)
    	return false;
    if (it.m_nIntValue != m_nIntValue)
    	return false;
    if (it.m_dDoubleValue != m_dDoubleValue)
    	return false;
    // Catches the case where only one side is null. Without it, a null argument value against a
    // non-null field here would skip the equals call below and return true.
    if (	(it.m_strStringValue != null && this.m_strStringValue == null) 
			|| (it.m_strStringValue == null && this.m_strStringValue != null))
    	return false;
    if (it.m_strStringValue != null )
	    if(!it.m_strStringValue.equals(m_strStringValue))
    		return false;
		return true;
    }

	public boolean isDirty() {return m_bIsDirty;}
	public void setClean()  {m_bIsDirty = false;}

  public int getAttrID()
  {
  	return m_nAttrID;
  }
  public void setAttrID(int i)
  {
  	m_nAttrID = i;
	m_bIsDirty = true;
  }
  public void setAttrID(Integer i)
  {
  	m_nAttrID = i;
	m_bIsDirty = true;
  }
  public int getHistoryID()
  {
  	return m_nHistoryID;
  }
  public void setHistoryID(int i)
  {
  	m_nHistoryID = i;
	m_bIsDirty = true;
  }
  public void setHistoryID(Integer i)
  {
  	m_nHistoryID = i;
	m_bIsDirty = true;
  }
  public int getStatus()
  {
  	return m_nStatus;
  }
  public void setStatus(int i)
  {
  	m_nStatus = i;
	m_bIsDirty = true;
  }
  public void setStatus(Integer i)
  {
  	m_nStatus = i;
	m_bIsDirty = true;
  }
  public int getUpdatedBy()
  {
  	return m_nUpdatedBy;
  }
  public void setUpdatedBy(int i)
  {
  	m_nUpdatedBy = i;
	m_bIsDirty = true;
  }
  public void setUpdatedBy(Integer i)
  {
  	m_nUpdatedBy = i;
	m_bIsDirty = true;
  }
  public int getUpdatedDate()
  {
  	return m_nUpdatedDate;
  }
  public void setUpdatedDate(int i)
  {
  	m_nUpdatedDate = i;
	m_bIsDirty = true;
  }
  public void setUpdatedDate(Integer i)
  {
  	m_nUpdatedDate = i;
	m_bIsDirty = true;
  }
  public int getUpdatedTime()
  {
  	return m_nUpdatedTime;
  }
  public void setUpdatedTime(int i)
  {
  	m_nUpdatedTime = i;
	m_bIsDirty = true;
  }
  public void setUpdatedTime(Integer i)
  {
  	m_nUpdatedTime = i;
	m_bIsDirty = true;
  }
  public int getPlanID()
  {
  	return m_nPlanID;
  }
  public void setPlanID(int i)
  {
  	m_nPlanID = i;
	m_bIsDirty = true;
  }
  public void setPlanID(Integer i)
  {
  	m_nPlanID = i;
	m_bIsDirty = true;
  }
  public int getAttrType()
  {
  	return m_nAttrType;
  }
  public void setAttrType(int i)
  {
  	m_nAttrType = i;
	m_bIsDirty = true;
  }
  public void setAttrType(Integer i)
  {
  	m_nAttrType = i;
	m_bIsDirty = true;
  }
  public int getIntValue()
  {
  	return m_nIntValue;
  }
  public void setIntValue(int i)
  {
  	m_nIntValue = i;
	m_bIsDirty = true;
  }
  public void setIntValue(Integer i)
  {
  	m_nIntValue = i;
	m_bIsDirty = true;
  }
  public double getDoubleValue()
  {
  	return m_dDoubleValue;
  }
  public void setDoubleValue(double val)
  {
  	m_dDoubleValue = val;
	m_bIsDirty = true;
  }
    public String getStringValue ()
    {
    	return m_strStringValue;
    }
    /**
     * Stores the reference as given, null included; nothing in this class checks its length
     * against LEN_StringValue.
     */
    public void setStringValue (String str)
    {
    	m_strStringValue = str;
    	m_bIsDirty = true;
   }

  private boolean m_bIsDirty = false;


  protected int m_nAttrID;
  protected int m_nHistoryID;
  /**
   * Starts at 1 rather than 0, so an object built with the default constructor already has status
   * 1 until setStatus or the copy constructor replaces it.
   */
  protected int m_nStatus = 1;
  protected int m_nUpdatedBy;
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  protected int m_nPlanID;
  protected int m_nAttrType;
  protected int m_nIntValue;
  protected double m_dDoubleValue;
  protected String m_strStringValue;
  
  public final static short LEN_StringValue	= 260;

  /**
   * These are zero-based positions of the eleven fields in declaration order. Here UpdatedBy sits
   * at 3, ahead of the date and time, unlike in MedMeasurement and MedicalHistory, so the same
   * field name maps to a different index in each class.
   */
  public final static short IDX_AttrID = 0;
  public final static short IDX_HistoryID = 1;
  public final static short IDX_Status = 2;
  public final static short IDX_UpdatedBy = 3;
  public final static short IDX_UpdatedDate = 4;
  public final static short IDX_UpdatedTime = 5;
  public final static short IDX_PlanID = 6;
  public final static short IDX_AttrType = 7;
  public final static short IDX_IntValue = 8;
  public final static short IDX_DoubleValue = 9;
  public final static short IDX_StringValue = 10;
  public final static short NUM_FIELDS			 = 11;


};
