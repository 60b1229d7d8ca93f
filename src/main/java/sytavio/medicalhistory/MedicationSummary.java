/*
 * Groups up to three overstrikable attributes of one medication entry (type, actual brand and
 * dose) under a condition code and a group id that serves as the entry id. Overstruck state and
 * the tooltip come from whichever attribute was created first. The entry counts as approved if any
 * one attribute is approved. The condition name is looked up through MedicalHistoryCategory by
 * code.
 */
package sytavio.medicalhistory;

import sytavio.notes.DentalNotesMgr;

public class MedicationSummary 
{

	private OverstrickableAttribute	m_typeAttr;
	private OverstrickableAttribute	m_actualAttr;
	private OverstrickableAttribute	m_doseAttr;
	private int 					m_ConditionCode;
	/**
	 * Supplied by the constructor and returned by getEntryId; MedicationComparator sorts negative
	 * values after non-negative ones.
	 */
	private long					m_pseudoId = 0;

	public MedicationSummary(int conditionCode, long summaryGroupId)
	{
		m_ConditionCode = conditionCode;
		m_pseudoId = summaryGroupId;
	}
  	
  	public int getConditionCode()
  	{
  		return m_ConditionCode;
  	}
  	
  	/**
  	 * Only the oldest attribute decides this; with no attributes the result is false.
  	 */
  	public boolean isOverStricken()
  	{
  		boolean overstricked = false;

  		OverstrickableAttribute oldest = getOldestAttr();
  		if( oldest != null )
  		{
  			overstricked = oldest.isOverStricken();
  		}
  	
  		return overstricked;
  	}
  	
  	public boolean isApproved()
  	{
  		if( m_typeAttr != null && m_typeAttr.isApproved() )
  		{
  			return true;
  		}
  		if( m_actualAttr != null && m_actualAttr.isApproved() )
  		{
  			return true;
  		}
  		if( m_doseAttr != null && m_doseAttr.isApproved() )
  		{
  			return true;
  		}
  		return false;
  	}
  	
  	public long getEntryId()
  	{
  		return m_pseudoId;
  	}
  	
  	public boolean isEmpty() {
  		if (m_typeAttr == null && m_actualAttr == null && m_doseAttr == null)
  			return true;
  		else
  			return false;
  	}
  	
  	public void setTypeAttr(OverstrickableAttribute attr) {
  		m_typeAttr = attr;
  	}
  	
  	public void setDoseAttr(OverstrickableAttribute attr) {
  		m_doseAttr = attr;
  	}
  	
  	public void setActualAttr(OverstrickableAttribute attr) {
  		m_actualAttr = attr;
  	}
  	
  	public OverstrickableAttribute getTypeAttr()
  	{
  		return m_typeAttr;
  	}
  	public OverstrickableAttribute getDoseAttr()
  	{
  		return m_doseAttr;		
  	}
  	public OverstrickableAttribute getActualAttr()
  	{
  		return m_actualAttr;
  	}
  	
  	public String getConditionAsString()
  	{
  		String name = "";
	  	// An unknown condition code gives an empty name.
	  	MedicalHistoryItem item = MedicalHistoryCategory.getMedicalHistoryItem(m_ConditionCode);
	  	if (item != null) {
	  	   	name = item.getFullTitle();
	  	}
	  	return name;
  	}
  	
  	public String getTypeAsString() {
  		String type = "";
  		if (m_typeAttr != null) {
  			type = m_typeAttr.getStringValue();
  		}
  		return type;
  	}
  	
  	public String getDoseAsString() {
  		String dose = "";
  		if (m_doseAttr != null) {
  			dose = m_doseAttr.getStringValue();
  		}
  		return dose;
  	}
  	
  	public String getBrandAsString() {
  		String brand = "";
  		if (m_actualAttr != null) {
  			brand = m_actualAttr.getStringValue();
  		}
  		return brand;
  	}
  	
  	public String getToolTip(DentalNotesMgr mgr) {
  		OverstrickableAttribute oldest = getOldestAttr();
  		String tip  = null;
  		if (oldest != null) {
  			tip = oldest.getToolTip(mgr);
  		}
  		return tip;
  	}
  	
  	/**
  	 * Null only when all three attributes are null.
  	 */
  	public OverstrickableAttribute getOldestAttr() {
  		OverstrickableAttribute oldest = null;
  		OverstrickableAttribute temp = getOlder(m_typeAttr, m_actualAttr);
  		oldest = getOlder(temp, m_doseAttr);
  	
  		return oldest;
  	}
  	
  	/**
  	 * Ties on both date and time go to attr2. With three identical timestamps, type against actual
  	 * yields actual, and actual against dose yields dose.
  	 */
  	private OverstrickableAttribute getOlder(OverstrickableAttribute attr1, OverstrickableAttribute attr2) {
  		OverstrickableAttribute older = null;
  		// if attr1 or attr2 is null then return the other one 
  		if(attr1 == null && attr2 != null) {
  			older = attr2;
  		} else if (attr1 != null && attr2 == null) {
  			older = attr1;
  		} else if (attr1 != null && attr2 != null) {
  			// if attr1 and attr2 are not null then compare their datetime
  			int firstDate = attr1.getCreatedDate();
  			int firstTime = attr1.getCreatedTime();
  			int secDate = attr2.getCreatedDate();
  			int secTime = attr2.getCreatedTime();
  			// attr1 was created on an earlier date, so it is older.
  			if (firstDate < secDate) {
  				older = attr1;
  			} 
  			// Same date, but attr1 was created at an earlier time, so it is older.
  			else if (firstDate == secDate && firstTime < secTime) {
  				older = attr1;
  			} else {
  				older = attr2;
  			}
  		}
  		return older;
  	}
}
