package sytavio.medicalhistory;

import java.util.Comparator;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;

public class MedHistTools{
	
	private MedHistTools(){
	}

	 /**
     * check flag of an attribute
     * @param attr The attribute
     * @return true if the attribute has overstrike 
     */
    public static boolean isOverstrikeOn(MedHistAttr attr) {
        // Status is a bit set: 1 overstrike, 2 alert, 4 condition, 8 review always, 16 remove, 32
        // review override.
        return isStatusFlagOn(attr.getAttrStatus(), 1);
    }
    
    public static boolean isRemoveAttribute(MedHistAttr attr){
        return isStatusFlagOn(attr.getAttrStatus(), 16);
    }
    
    public static boolean isConditionOn(MedHistAttr attr) {
        return isStatusFlagOn(attr.getAttrStatus(), 4);
    }
    
    public static boolean isAlertOn(MedHistAttr attr) {
        return isStatusFlagOn(attr.getAttrStatus(), 2);
    }
    
    public static boolean isReviewAlwaysOn(MedHistAttr attr) {
        return isStatusFlagOn(attr.getAttrStatus(), 8);
    }
    
    public static boolean isReviewOverrideOn(MedHistAttr attr) {
    	// Check attr status flag (normal case)
    	boolean overStrike = isStatusFlagOn(attr.getAttrStatus(), 32);
    	if (!overStrike) {
    		// Zero status with a positive value also counts as override
    		if (attr.getAttrStatus() == 0 && attr.getIntValue() > 0) {
    			overStrike = true;
    		}
    	}
        return overStrike;
    }
    
    /**
     * flagId must be a single positive bit; a set bit gives a positive result.
     */
    private static boolean isStatusFlagOn(int status, int flagId) {
        boolean retVal = false;
        int flag = status & flagId;
        if (flag > 0){
            retVal = true;
        }
        
        return retVal;
    }
    
    /**
     * Just an util method to update the status with a given flag
     * @param attr Attribute for update
     * @param statusFlag Status flag to be added to attribute
     */
    public static void updateAttrStatus(MedHistAttr attr, int statusFlag){
        int oldFlag = attr.getAttrStatus();
        // Only adds bits; it never clears a flag already set.
        int newStatus = oldFlag | statusFlag;
        attr.setAttrStatus(newStatus);
    }    
    
    public static int daysToWeeks(int days){
        double dWeeks = days/7.;
        // Rounds half up, e.g. 10 days gives 1.43 and thus 1 week, 11 days gives 1.57 and thus 2.
        int weeks = (int)(dWeeks+0.5);
        return weeks;
    }
    
    public static int daysToMonths(int days){
        // Uses 30.42 days per month, e.g. 45 days gives 1.48 and thus 1 month.
        double dMonths = days/30.42;
        int months = (int)(dMonths + 0.5);
        return months;
    }
    
    
    public static int weeksToDays(int weeks){
        return 7 * weeks;
    }
    
    public static int monthsToDays(int months){
        double dDays = months*30.42;
        // Round trip is not exact, e.g. 1 month gives 30 days, and 30 days gives back 1 month.
        int days = (int)(dDays + 0.5);
        return days;
    }
    
    /** Unsaved attributes and histories get unique negative ids */
    private static int m_AttrId = -1;
    private static int m_HistoryId = -1;
    
    
    private static int getNextAttrId() {
        // Counts down from -1, so unsaved ids never clash with positive saved ids; the counters
        // are shared and not synchronised.
        return m_AttrId--;
    }
    
    private static int getNextHistoryId() {
        return m_HistoryId--;
    }
    
    /**
     * Create new medical history attribute that is not saved yet.
     * @param attrType Type of the new attribute.
     * @return Created MedHistAttr object.
     */
    public static MedHistAttr newAttribute(int attrType) {
        MedHistAttr newAttr = new MedHistAttr();
        newAttr.setAttrID(MedHistTools.getNextAttrId());
        newAttr.setAttrType(attrType);
        return newAttr;               
    }
    
    /**
     * Create new unsaved attribute with a condition associated to it.
     * @param attrType Type of the new attribute.
     * @param conditionCode Condition code set as the attribute group.
     * @return Created MedHistAttr object.
     */
    public static MedHistAttr newAttribute(int attrType, int conditionCode) {
        MedHistAttr newAttr = MedHistTools.newAttribute(attrType);
        newAttr.setAttrGroup(conditionCode);
        return newAttr;               
    }
    
    public static MedHistAttr newRefAttribute(int attrType, int refId) {
        MedHistAttr refAttr = MedHistTools.newAttribute(attrType);
        refAttr.setAttrReference(refId);
        return refAttr;               
    }
    
    public static MedHistAttr newRefAttribute(int attrType, int refId, int condCode) {
        MedHistAttr refAttr = MedHistTools.newRefAttribute(attrType, refId);
        refAttr.setAttrGroup(condCode);
        return refAttr;
    }

    public static MedHistAttr newRefAttribute(int attrType, int refId, int condCode, int status) {
    	MedHistAttr refAttr = MedHistTools.newRefAttribute(attrType, refId, condCode);
    	refAttr.setAttrStatus(status);
        return refAttr;
    }
    
    private static MedicalHistory newMedicalHistory(boolean isPregnant) {
        MedicalHistory mh = new MedicalHistory();
        // Unique IDs
        mh.setMhID(MedHistTools.getNextHistoryId());
        if (isPregnant) {
            mh.setIsPregnant(1);
        }
        // Fill date and time here
        mh.setUpdatedDate(RxTimeTools.getDateInt());
        mh.setUpdatedTime(RxTimeTools.getTimeInt());
        
        return mh;        
    }
    
    public static CMedicalHistory newCMedicalHistory(
            OverstrickableAttribute osAttr, boolean isPregnant) {
        
        MedicalHistory mh = MedHistTools.newMedicalHistory(isPregnant);
        LinkedList<MedHistAttr> attrs = osAttr.getUnsavedAttributes();
        
        return new CMedicalHistory(mh,attrs);
    }
    
    /**
     * Create CMedicalHistory containing the given single attribute.
     * @param attrToSave Attribute added to the history.
     * @param isPregnant
     * @return Created CMedicalHistory object.
     */
    public static CMedicalHistory newCMedicalHistory(
            MedHistAttr attrToSave, boolean isPregnant) {
        
        MedicalHistory mh = MedHistTools.newMedicalHistory(isPregnant);
        CMedicalHistory cmedHist = new CMedicalHistory(mh);
        cmedHist.addAttribute(attrToSave);
        return cmedHist;
    }
    
    public static CMedicalHistory newCMedicalHistory(
            LinkedList<MedHistAttr> attrList, boolean isPregnant) {
        
        MedicalHistory mh = MedHistTools.newMedicalHistory(isPregnant);
        
        return new CMedicalHistory(mh,attrList);
    }

    public static ReviewPeriod newReviewPeriod(int conditionCode, int defaultPeriod){
        return new ReviewPeriod(conditionCode, defaultPeriod);
    }
    
    /** From medical history id (high 4 bytes) and attribute type offset, construct medication group id */
    public static long createMedicationSummaryId(int origMhId, int attrTypeWithOffset) {
        
        // The type is the remainder by 50 and the offset the multiple of 50 below it, e.g. 137
        // gives type 37 and offset 100.
        int actualType = attrTypeWithOffset % 50;
        int actualOffset = attrTypeWithOffset - actualType;
    
        // Form group id
        long longMhId = origMhId;
        // History id goes in the high 32 bits and offset in the low bits, e.g. id 2 with offset
        // 100 gives 8589934692; a negative id gives a negative result.
        longMhId = longMhId << 32;
        long medGroupId = longMhId + actualOffset;
    
        return medGroupId;
    }
    
    /** A dummy medication */
    public static long createNullMedicationSummaryId() {
        // Uses up an unsaved history id so each dummy id is distinct.
        int mhId = getNextHistoryId();
        return MedHistTools.createMedicationSummaryId(mhId, 0);
    }
    
    /** Get offset (without type) from actual med attribute id. */
    public static int getOffsetFromAttrId(int attrTypeWithOffset) {
        int actualType = attrTypeWithOffset % 50;
        int actualOffset = attrTypeWithOffset - actualType;
        return actualOffset;
    }
    
    public static LinkedList<Integer> getAllContainedConditions(CMedicalHistory cmh) {
        LinkedList<Integer> codeList = new LinkedList<Integer>();
        // Returns codes in registered item order, one per matching item.
        for (MedicalHistoryItem item: MedicalHistoryCategory.getItems()) {
            int code = item.getConditionCode();
            if (cmh.containAttributesForCondition(code)) {
                codeList.add(code);
            }
        }
        return codeList;
    }
    
    public static LinkedList<Integer> getAllContainedAttrCategories(CMedicalHistory cmh) {
        LinkedList<Integer> categList = new LinkedList<Integer>();
        
        // Get attributes from the history
        LinkedList<MedHistAttr> attrs = cmh.getAttributes();
        for(MedHistAttr attr: attrs) {
            int category = MedicalHistoryCategory.getAttributeCategory(attr); 
            // Approvals are left out
            if (category != MedicalHistoryCategory.ATTR_CATEG_APPROVAL) {
                // Each category is listed once, in order of first appearance.
                if (!categList.contains(category)) {
                    categList.add(category);
                }
            }
        }
        
        return categList;
    }
    
    public static Comparator getCMedicalHistoryComparator() {
        return new CMedicalHistoryComparator();
    }
    
    public static Comparator getMedHistAttrComparator(boolean olderFirst) {
    	return new MedHistAttrComparator(olderFirst);
    }
    
    public static Comparator getMedicationComparator() {
        return new MedicationComparator();
    }
    
    public static Comparator getOverstrickableAttrComparator() {
        return new OverstrickableAttrComparator();
    }
    
}
