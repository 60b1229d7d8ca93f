/*
 * Holds one measurement record as seven fields: a record ID, a patient ID, an update date, time
 * and user, a type code and a double value. Every setter writes its field and raises a dirty flag
 * that stays up until setClean is called, so a caller can tell whether anything changed since it
 * last cleared the flag. The copy constructor and isEqual both walk the same seven fields, and
 * neither one reads or writes the dirty flag.
 */
package evronia.typesg;

import java.io.Serializable;

public class MedMeasurement implements Serializable
{

  public MedMeasurement()
  {
    }

  /**
   * Copies the seven data fields only; m_bIsDirty keeps its default false, so a copy of a dirty
   * object starts out clean.
   */
  public MedMeasurement(MedMeasurement it)
  {
    this.m_nMmID = it.m_nMmID;
    this.m_nPatientID = it.m_nPatientID;
    this.m_nUpdatedDate = it.m_nUpdatedDate;
    this.m_nUpdatedTime = it.m_nUpdatedTime;
    this.m_nUpdatedBy = it.m_nUpdatedBy;
    this.m_nMeasurementType = it.m_nMeasurementType;
    this.m_dMeasurementValue = it.m_dMeasurementValue;
    }

  /**
   * Returns false at the first field that differs and true only when all seven match; the dirty
   * flag plays no part. A null argument throws NullPointerException. The double is compared with
   * !=, so a NaN value never equals itself, while 0.0 and -0.0 count as equal.
   */
  public boolean isEqual(MedMeasurement it)
  {
    if (it.m_nMmID != m_nMmID)
    	return false;
    if (it.m_nPatientID != m_nPatientID)
    	return false;
    if (it.m_nUpdatedDate != m_nUpdatedDate)
    	return false;
    if (it.m_nUpdatedTime != m_nUpdatedTime)
    	return false;
    if (it.m_nUpdatedBy != m_nUpdatedBy)
    	return false;
    if (it.m_nMeasurementType != m_nMeasurementType)
    	return false;
    if (it.m_dMeasurementValue != m_dMeasurementValue)
    	return false;
		return true;
    }

	public boolean isDirty() {return m_bIsDirty;}
	public void setClean()  {m_bIsDirty = false;}

  public int getMmID()
  {
  	return m_nMmID;
  }
  public void setMmID(int i)
  {
  	m_nMmID = i;
	m_bIsDirty = true;
  }
  /**
   * Auto-unboxing a null Integer throws NullPointerException before the field or the dirty flag
   * changes; every Integer overload in this class behaves the same way.
   */
  public void setMmID(Integer i)
  {
  	m_nMmID = i;
	m_bIsDirty = true;
  }
  public int getPatientID()
  {
  	return m_nPatientID;
  }
  public void setPatientID(int i)
  {
  	m_nPatientID = i;
	m_bIsDirty = true;
  }
  public void setPatientID(Integer i)
  {
  	m_nPatientID = i;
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
  public int getMeasurementType()
  {
  	return m_nMeasurementType;
  }
  public void setMeasurementType(int i)
  {
  	m_nMeasurementType = i;
	m_bIsDirty = true;
  }
  public void setMeasurementType(Integer i)
  {
  	m_nMeasurementType = i;
	m_bIsDirty = true;
  }
  public double getMeasurementValue()
  {
  	return m_dMeasurementValue;
  }
  public void setMeasurementValue(double val)
  {
  	m_dMeasurementValue = val;
	m_bIsDirty = true;
  }

  private boolean m_bIsDirty = false;


  protected int m_nMmID;
  protected int m_nPatientID;
  protected int m_nUpdatedDate;
  protected int m_nUpdatedTime;
  protected int m_nUpdatedBy;
  protected int m_nMeasurementType;
  protected double m_dMeasurementValue;

  /**
   * These are zero-based positions of the seven data fields in declaration order. NUM_FIELDS, 7,
   * is their count, one past the last index.
   */
  public final static short IDX_MmID = 0;
  public final static short IDX_PatientID = 1;
  public final static short IDX_UpdatedDate = 2;
  public final static short IDX_UpdatedTime = 3;
  public final static short IDX_UpdatedBy = 4;
  public final static short IDX_MeasurementType = 5;
  public final static short IDX_MeasurementValue = 6;
  public final static short NUM_FIELDS			 = 7;


};
