/*
 * Groups one medical-history attribute with the reference attributes added against it later, so
 * callers can read a single current value and a single overstrike state. Each attribute added,
 * starting with the original, also gets a ToolTipData entry holding its date, time and creator.
 * getToolTip sorts these entries by time and renders them as an HTML history table. getStringValue
 * takes the value from the newest value-carrying reference, and isOverStricken flips state once
 * for each overstrike reference. Approval attributes are kept in a separate list, and any entry in
 * it makes the entity count as approved.
 */
package sytavio.medicalhistory;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import sytavio.notes.DentalNotesMgr;

import ralradex.tools.RxTimeTools;

import evronia.typesg.MedHistAttr;

/**
	Class represents one attribute + all it's reference attributes
	to make them look like one entity.
	
*/
public class OverstrickableAttribute {

    private MedHistAttr 					m_origAttr;
    /**
     * Stays null until the first addReferenceAttribute call, so every reader checks for null
     * before iterating.
     */
    private LinkedList<MedHistAttr> 		m_refAttributes;
    /**
     * Holds only attributes of type 14 accepted by addApproval. A single entry is enough to make
     * isApproved return true.
     */
    private LinkedList<MedHistAttr> 		m_approvalAttributes = new LinkedList<MedHistAttr>();
    /**
     * Holds one entry per attribute added, with the original's entry first. getToolTip sorts this
     * list in place, so the insertion order is not kept.
     */
    private LinkedList<ToolTipData> 		m_toolTipList = new LinkedList<ToolTipData>();
    
    /**
     * Type and group are copied from the original at construction, and setOriginalAttribute does
     * not update them.
     */
    private int 							m_attrType = 0;
    private int 							m_attrGroup = 0;
    private int 							m_createdDate = 0;
    private int 							m_createdTime = 0;
    
    /**
     * Creates attribute with its creation date, time and creator
     * @param original
     * @param createdDate
     * @param createdTime
     * @param createdBy
     */
    public OverstrickableAttribute(MedHistAttr original, int createdDate, int createdTime, int createdBy) {
    	
    	
    		// original must not be null because its type and group are read here. The null checks
    		// in the getters only matter after a later setOriginalAttribute(null).
    		m_origAttr = original;
    		m_attrType = original.getAttrType();
    		m_attrGroup = original.getAttrGroup();
    		m_createdDate = createdDate;
    		m_createdTime = createdTime;
    		
    		ToolTipData tt = new ToolTipData(original, createdDate, createdTime, createdBy);
    		m_toolTipList.add(tt);
    }


    
    /**
     * by default now date & time
     * @param original
     */
    public OverstrickableAttribute(MedHistAttr original) {
    		// Uses the current date and time, and passes 0 as the creator for the tooltip entry.
    		this(original, 
    				RxTimeTools.getDateInt(), 
    				RxTimeTools.getTimeInt(), 
    				0);
    }
	
	/**
	 * Record date
	 * @return
	 */
	public int getCreatedDate() {
		return m_createdDate;
	}
	
	/**
	 * Record Time
	 * @return
	 */
	public int getCreatedTime() {
		return m_createdTime;
	}
	
	
	public MedHistAttr getOriginalAttribute() {
		return m_origAttr;
	}
	
	/**
	 * Replaces only the attribute reference. Type, group, created date and time, and the tooltip
	 * entries all keep their constructor values.
	 */
	public void setOriginalAttribute(MedHistAttr originalCC) {
		m_origAttr = originalCC;
	}
	
	
	public int getAttrType() {
		return m_attrType;
	}
	
	public int getAttrGroup() {
	    return m_attrGroup;
	}
	
	/**
	 * The condition code is the original's attribute group, or 0 when there is no original.
	 */
	public int getConditionCode() {
		
		int code = 0;
		if (m_origAttr != null)
			code = m_origAttr.getAttrGroup();
		return code;
	}
	
    public String  getConditionAsString() {
        String name = "";
        // Returns an empty string when no item matches the code, which includes code 0 when there
        // is no original.
        MedicalHistoryItem item = MedicalHistoryCategory.getMedicalHistoryItem(getConditionCode());
        if (item != null)
            name = item.getFullTitle();
        return name;
    }
	
	
	public void addReferenceAttribute(MedHistAttr ref, int createdDate, int createdTime, int createdBy) {
		
		if (m_refAttributes == null)
			m_refAttributes = new LinkedList<MedHistAttr>();
		
		m_refAttributes.add(ref);
		
		// Every reference adds a tooltip entry. After the first row, getToolTip prints only the
		// entries that are overstrikes.
		ToolTipData tt = new ToolTipData(ref, createdDate, createdTime, createdBy);
		m_toolTipList.add(tt);
	}
	
	/**
	 * Stamps the reference with the current date and time.
	 */
	public void addReferenceAttribute(MedHistAttr ref, int updatedBy) {
	    addReferenceAttribute(ref, RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), updatedBy);
	}
	
	public int getOriginalId() {
		
		int id = 0;
		if (m_origAttr != null)
			id = m_origAttr.getAttrID();
		return id;
	}
	
	
	public int getOriginalMhId() {
	
		int id = 0;
		if (m_origAttr != null)
			id = m_origAttr.getMhID();
		return id;
	}

	/**
	 * returns string value of attribute, taking the latest
	 * value overriding reference into account
	 * 
	 * @return
	 */
	public String getStringValue() {
		
		if (m_origAttr == null)
			return "";
		
		// Example: the original has ID 5 and value "A", and the status-0 references are ID 7 "B"
		// and then ID 6 "C". 7 > 5 takes "B", then 6 > 7 fails, so the result is "B". An unsaved
		// reference sets attrId to MAX_VALUE, so no saved reference can replace it afterwards. A
		// later unsaved reference still replaces it, because that branch does no comparison.
		String value = m_origAttr.getStringValue();
		
		int attrId = m_origAttr.getAttrID();
		
		if (m_refAttributes != null && m_refAttributes.size() > 0) {
			
			for (MedHistAttr ref : m_refAttributes) {
			
				// refs with status 0 carry a new value
				
				if (isValueOverrideAttr(ref) == true) {
					
				    // for unsaved records attrId is negative and therefore not compareable
				    if (ref.getAttrID() < 0) {
				        value = ref.getStringValue();
				        attrId = Integer.MAX_VALUE;
				    }
				    // accept value if id bigger than
				    // thats mean this value is n+1 than active
				    else if (ref.getAttrID() > attrId) {
						value = ref.getStringValue();
						attrId = ref.getAttrID();
					}
				}
			}
		}
		// A null value from either the original or a reference is returned as an empty string.
		if (value == null)
			value = "";
		return value;
	}
	
	/**
	 * return tool tip
	 * @return
	 */
	public String getToolTip(DentalNotesMgr mgr) {
		
		String tip = null;
		
		if (m_toolTipList != null && m_toolTipList.size() != 0) {

			// Sorts by date and then by time. Collections.sort is stable, so entries with the same
			// date and time keep their order of addition.
			Collections.sort(m_toolTipList, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {

					ToolTipData tt1 = (ToolTipData) o1;
					ToolTipData tt2 = (ToolTipData) o2;
					
					int res =tt1.m_updatedDate - tt2.m_updatedDate;
					if (res == 0)
						res = tt1.m_updatedTime - tt2.m_updatedTime;

					return res;
				}
			});
			
			// After sorting, the earliest entry becomes the "Created" row, whichever attribute it
			// belongs to.
			boolean first = true;
			boolean overstrikeOn = false;
			
			for (ToolTipData tt : m_toolTipList) {
				
				
				if (first == true) {
					
					// created, date, time by name
					
					tip = "<html><body><table><tr><th><div style=\"text-align:left\">" +
								"Created" +
							"</div><td>" + 
							RxTimeTools.formatDate(tt.m_updatedDate) + 
							"<td>" + 
							RxTimeTools.formatTime(tt.m_updatedTime);
							
					String name = DentalNotesMgr.getName(tt.m_updatedBy);
					
					if (name == null)
						name = "";
					
					tip += "<td>" + name;
					first = false;
				}
				else {
					// overstricken / removed, date, time by name
					
					if (tt.isOverstrike() == true) {
						
						// Each overstrike entry flips the label, so the first reads
						// "Overstricken", the second "Overstrike removed", and so on. This matches
						// the toggling in isOverStricken.
						overstrikeOn = !overstrikeOn;
						
						if (overstrikeOn == true)
							tip += "<tr><th><div style=\"text-align:left\">" +
									"Overstricken" +
								"</div><td>";
						else 
							tip += "<tr><th><div style=\"text-align:left\">" +
							"Overstrike removed" +
							"</div><td>";
						
						
						 
						
						 tip += RxTimeTools.formatDate(tt.m_updatedDate) + 
								"<td>" + 
								RxTimeTools.formatTime(tt.m_updatedTime);
					
						 String name = DentalNotesMgr.getName(tt.m_updatedBy);
						 if (name == null)
							 name = "";
						 tip += "<td>" + name;
						 
						 
						 // reason
						 
						 String reason = tt.getReason();
						 // The reason column is added only when getReason returns a non-null
						 // value.
						 if (reason != null) {
							 tip += "<td>" + reason;
						 }
					}
				}
			}
			// tip stays null when the list is empty, and only a started table gets its closing
			// tags.
			if (tip != null)
				tip += "</table></body></html>";
		}
		return tip;
	}
	
	/**
	 * Checks overstike status of attribute and all references
	 * 
	 * @return
	 */
	public boolean isOverStricken() {
		if (m_origAttr == null)
			return false;
		// Starts from the original's state and flips once per overstriking reference. Example: the
		// original is off and two references are on, giving off, on, off, so the result is false.
		boolean overstriked =
			MedHistTools.isOverstrikeOn(m_origAttr);
		
		if (m_refAttributes != null && m_refAttributes.size() > 0) {
			
			for (MedHistAttr ref : m_refAttributes) {
				
				if (MedHistTools.isOverstrikeOn(ref) == true) {
					overstriked = !overstriked;
				}
			}
		}
		return overstriked;
	}
	
	
	/**
	 * Checks if reference attribute carries a new value
	 * 
	 * @param attr
	 * @return
	 */
	private boolean isValueOverrideAttr(MedHistAttr attr) {
		
		if (attr.getAttrStatus() == 0) {
			return true;
		}
		return false;
	}



    /**
     * Checks if attribute is in state that it can not be edited.
     * @return
     */
    public boolean isApproved() {
        boolean containApprovals = m_approvalAttributes.size() > 0;
        return containApprovals;
    }
	
	public void addApproval(MedHistAttr approval) {
		// Null approvals and approvals of any type other than 14 are ignored without notice.
		if (approval != null
            && approval.getAttrType() == 14) {
            m_approvalAttributes.add(approval);
        }
	}
	
	
	public LinkedList<MedHistAttr> getUnsavedAttributes() {
		
		LinkedList<MedHistAttr> unsaved = new LinkedList<MedHistAttr>();
		
		if (m_origAttr == null)
			return unsaved;
		
		// Collects the original first and then the references, taking each one whose ID is
		// negative. With no original, the result is an empty list.
		if (m_origAttr.getAttrID() < 0)
			unsaved.add(m_origAttr);
		
		if (m_refAttributes != null && m_refAttributes.size() > 0) {
			
			for (MedHistAttr ref : m_refAttributes) {
				
				if (ref.getAttrID() < 0)
					unsaved.add(ref);
			}
		}
		
		
		
		return unsaved;
		
	}
	
}
