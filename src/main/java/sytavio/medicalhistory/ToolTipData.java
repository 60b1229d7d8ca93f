package sytavio.medicalhistory;

import evronia.typesg.MedHistAttr;

/**
 * Keeps reference to a history attribute. Used to retrieve info for 
 * tool tips of a tree cell.
 */
class ToolTipData
{
    int m_updatedBy = 0;
    int m_updatedDate = 0;
    int m_updatedTime = 0;
    int m_attrId = 0;
    MedHistAttr m_attr = null;
    
    /**
     * The attribute must not be null, since its id is read here.
     */
    ToolTipData(MedHistAttr attr, int date, int time, int by)
    {
	m_updatedBy = by;
	m_updatedDate = date;
	m_updatedTime = time;
	m_attrId = attr.getAttrID();
	m_attr = attr;
    }
    
    protected boolean isOverstrike()
    {
	// Reads the overstrike state from the attribute each time, so it follows later changes to that
	// attribute.
	return MedHistTools.isOverstrikeOn(m_attr);
    }
    
    protected String getReason()
    {
	return m_attr.getStringValue();
    }
}
