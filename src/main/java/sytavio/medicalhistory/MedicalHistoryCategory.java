package sytavio.medicalhistory;

import java.util.LinkedList;

import evronia.typesg.MedHistAttr;

/**
 * MedicalHistoryCategory extends MedicalHistoryNode so that categories and
 * items may form a tree.
 */
public class MedicalHistoryCategory extends MedicalHistoryNode {
    
    /** Attribute does not belong to any category */
    public final static int ATTR_CATEG_UNKNOWN              = 0;
    /** Chief concern belongs to this category */
    public final static int ATTR_CATEG_CHIEF_CONCERN        = 1;
    /** Vital sign belongs to this category */
    public final static int ATTR_CATEG_VITAL_SIGN           = 2;
    /** Pregnancy belongs to this category */
    public final static int ATTR_CATEG_PREGNANT             = 3;
    /** Contact info belongs to this category */
    public final static int ATTR_CATEG_CONTACT              = 4;
    /** Condition items belong to this category */
    public final static int ATTR_CATEG_CONDITION_ITEM       = 5;
    /** Approvals belong to this category */
    public final static int ATTR_CATEG_APPROVAL             = 6;

    /**
     * Static and shared by all categories, so every add from any category or addItem appends here,
     * duplicates included.
     */
    private static LinkedList<MedicalHistoryItem> m_Items = new LinkedList<MedicalHistoryItem>();

    public MedicalHistoryCategory(String title) {

        super(title);
    }

    public void add(MedicalHistoryItem node) {

        super.add(node);
        m_Items.add(node);
    }

    public static void addItem(MedicalHistoryItem node) {
        m_Items.add(node);
    }

    public static LinkedList<MedicalHistoryItem> getItems() {
        return m_Items;
    }
    
    /**
     * Returns the first item with the code, or null when none matches.
     */
    public static MedicalHistoryItem getMedicalHistoryItem(int cc) {
        for(MedicalHistoryItem mhi: m_Items) {
            if (mhi.getConditionCode() == cc) {
                return mhi;
            }
        }
        return null;
    }
    
    
    /**
     * Determine category of the given attribute
     * @param attr Attribute whose category is asked
     * @return Category of the attribute given
     */
    public static int getAttributeCategory(MedHistAttr attr) {
        
        int category = ATTR_CATEG_UNKNOWN;
        
        int type = attr.getAttrType();
        
        // Approvals, always first
        if (attr.getAttrType() == 14) {
            category = ATTR_CATEG_APPROVAL;
        }
        // Conditional items, not approval but with condition code
        else if (attr.getAttrGroup() > 0) {
            category = ATTR_CATEG_CONDITION_ITEM;
        }        
        // Chief concern (no condition code)
        else if (type == 7) {
            category = ATTR_CATEG_CHIEF_CONCERN;
        }
        // Vital signs
        else if (type == 1 ||
                 type == 2 ||
                 type == 4 ||
                 type == 5 ||
                 type == 3) {
            category = ATTR_CATEG_VITAL_SIGN;
        }
        // Pregnant
        else if (type == 12) {
            category = ATTR_CATEG_PREGNANT;
        }
        else if (type == 6) {
            category = ATTR_CATEG_CONTACT;
        }
        
        return category;
    }
    
}
