/*
 * Holds the editing state of one condition: whether it is present, whether it raises an alert, and
 * its review period, with the review values it started with kept for restoring. Each setter
 * updates its fields and a MedHistAttr, creating that attribute the first time and passing it to
 * the MedicalHistoryMgr through addMedHistAttr. Later calls edit the same attribute in place.
 * Presence and alert share one type 11 attribute as status bits 4 and 2. Review settings use a
 * type 13 attribute whose int value is the period and whose status is 8 for review always, 0
 * otherwise, or 1 to mark a saved override as removed.
 */
package sytavio.medicalhistory;

import evronia.typesg.MedHistAttr;

class MedItem {
	private boolean m_IsAlert;

	private int					m_CC;

	private boolean				m_HasCondition;

	private int					m_UpdatedDate;

	private int					m_UpdatedTime;

	private MedHistAttr			m_Attr;
	private MedHistAttr			m_ReviewAttr;

	private int					m_ReviewPeriod;

	private int					m_ReviewPeriodInit;

	private boolean				m_ReviewOverride;

	private boolean				m_ReviewOverrideInit;

	private boolean				m_ReviewAlways;

	private boolean				m_ReviewAlwaysInit;

	private MedicalHistoryMgr	m_Mgr;

	/**
	 * True exactly when the constructor received a non-null attribute.
	 */
	private boolean				m_HasNewAttr;

	public boolean hasNewAttr() {
		return m_HasNewAttr;
	}

	public boolean hasCondition() {
		return m_HasCondition;
	}

	public boolean isAlert() {
		return m_IsAlert;
	}

	public int getConditionCode() {
		return m_CC;
	}

	public int getReviewPeriod() {
		return m_ReviewPeriod;
	}

	public boolean isReviewOverride() {
		return m_ReviewOverride;
	}

	public boolean isReviewAlways() {
		return m_ReviewAlways;
	}

	public void setReviewAlways() {
		m_ReviewAlways = true;
		if (m_ReviewAttr != null)
			m_ReviewAttr.setAttrStatus(8);
	}

	public void clearReviewAlways() {
		m_ReviewAlways = false;
		if (m_ReviewAttr != null)
			m_ReviewAttr.setAttrStatus(0);
	}

	public void setReviewPeriod(int r) {

		// Negative periods are clamped to 0; setting a period always turns the override on.
		if (r < 0)
			r = 0;

		// Update item
		m_ReviewPeriod = r;
		m_ReviewOverride = true;

		boolean add = false;

		if (m_ReviewAttr == null) { // add

			m_ReviewAttr = new MedHistAttr();
			m_ReviewAttr.setAttrGroup(m_CC);
			m_ReviewAttr
					.setAttrType(13);
			add = true;

		} else {
			// Status 1 marks the saved override as removed; setting a period then drops that
			// marker and adds a new review attribute holding the new period.
			if (m_ReviewAttr.getAttrStatus() == 1){
				m_Mgr.rmvMedHistAttr(m_CC, 13, 0);
				m_ReviewAttr = new MedHistAttr();
				m_ReviewAttr.setAttrGroup(m_CC);
				m_ReviewAttr
						.setAttrType(13);
				add = true;
			}
		}

		if (m_ReviewAlways)
			m_ReviewAttr
					.setAttrStatus(8);
		else
			m_ReviewAttr.setAttrStatus(0);

		m_ReviewAttr.setIntValue(m_ReviewPeriod);

		// The manager's review rule runs on the updated item before the attribute is added or the
		// change is announced.
		m_Mgr.applyReviewRule(this);

		// A newly created attribute is handed to the manager, while an edited one only triggers a
		// change notice.
		if (add)
			m_Mgr.addMedHistAttr(m_ReviewAttr);
		else
			m_Mgr.fireReviewPeriodChanged();
	}

	public void clearReviewPeriod() {

		// Restore value
		m_ReviewPeriod = m_ReviewPeriodInit;
		m_ReviewOverride = m_ReviewOverrideInit;
		m_ReviewAlways = m_ReviewAlwaysInit;

		// The rule runs on the restored starting values.
		m_Mgr.applyReviewRule(this);

		// Remove attribute or
		if (m_ReviewAttr != null) {
			// A review attribute made in this session is removed from the manager and dropped.
			m_Mgr.rmvMedHistAttr(m_CC, 13, 0);
			m_ReviewAttr = null;
		} else {
			
			// add an attribute marking the saved override as removed
			if (m_ReviewOverrideInit) {
				
				m_ReviewAttr = new MedHistAttr();
				m_ReviewAttr.setAttrGroup(m_CC);
				m_ReviewAttr
						.setAttrType(13);
				m_ReviewAttr
						.setAttrStatus(1);
				m_Mgr.addMedHistAttr(m_ReviewAttr);
				
				m_ReviewOverride = false;
				m_ReviewAlways = false;
				// With the saved override marked as removed, the period falls back to the default
				// of the category item with this condition code.
				m_ReviewPeriod = MedicalHistoryCategory.getMedicalHistoryItem(m_CC).getReviewPeriod();
				m_Mgr.applyReviewRule(this);
			}
		}
	}

	public int getUpdatedDate() {
		return m_UpdatedDate;
	}

	public int getUpdatedTime() {
		return m_UpdatedTime;
	}

	public void setCondition(boolean n) {

		m_HasCondition = n;

		boolean add = false;

		if (m_Attr == null) {
			m_Attr = new MedHistAttr();
			m_Attr.setAttrGroup(m_CC);
			m_Attr.setAttrType(11);
			add = true;
		}
		// Only bit 4 changes and other bits such as the alert bit 2 are kept: status 6 with false
		// gives 6 & ~4 = 2.
		int stat = m_Attr.getAttrStatus();
		int mask = ~4;
		if (m_HasCondition)
			stat |= 4;
		else
			stat &= mask;
		m_Attr.setAttrStatus(stat);

		if (add)
			m_Mgr.addMedHistAttr(m_Attr);
	}

	public void setIsAlert(boolean n) {

		m_IsAlert = n;

		boolean add = false;

		if (m_Attr == null) {
			m_Attr = new MedHistAttr();
			m_Attr.setAttrGroup(m_CC);
			m_Attr.setAttrType(11);
			// A new attribute starts with bit 4 set, so turning on an alert for an item without an
			// attribute also marks the condition present in the attribute, while m_HasCondition
			// stays unchanged.
			m_Attr.setAttrStatus(4);
			add = true;
		}

		int stat = m_Attr.getAttrStatus();
		int mask = ~2;
		if (m_IsAlert)
			stat |= 2;
		else
			stat &= mask;
		m_Attr.setAttrStatus(stat);

		if (add) {
			m_Mgr.addMedHistAttr(m_Attr);
		}
	}

	public MedItem(MedicalHistoryMgr mgr_in, int cc_in,
			boolean has_in, boolean alert_in,
			int date_in, int time_in,
			MedHistAttr attr_in, int review_in, boolean always_in, boolean override_in) {

		m_Mgr = mgr_in;
		m_CC = cc_in;
		m_HasCondition = has_in;
		m_IsAlert = alert_in;
		m_UpdatedDate = date_in;
		m_UpdatedTime = time_in;
		m_Attr = attr_in;
		if (attr_in == null)
			m_HasNewAttr = false;
		else
			m_HasNewAttr = true;
		m_ReviewPeriod = review_in;
		m_ReviewPeriodInit = review_in;
		m_ReviewOverride = override_in;
		m_ReviewOverrideInit = override_in;
		m_ReviewAlways = always_in;
		m_ReviewAlwaysInit = always_in;
		
		// No review attribute exists at the start; setReviewPeriod, or clearReviewPeriod when a
		// saved override exists, creates one when needed.
		m_ReviewAttr = null;
	}

}
