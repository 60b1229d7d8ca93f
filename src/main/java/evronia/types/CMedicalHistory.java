package evronia.types;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;

/**
 * Class representing a MedicalHistory object. Combines the MedicalHistory with
 * a list of corresponding MedHistAttributes.
 */
public class CMedicalHistory implements Serializable 
{
	// member variables
	private MedicalHistory m_MedicalHistory;
	/**
	 * All attributes in insertion order. This field is never null after construction or
	 * setAttributes.
	 */
	private LinkedList<MedHistAttr> m_Attributes;
	/**
	 * Index of the same attribute objects keyed by type after removeTypeOffset. It must be rebuilt
	 * or updated whenever m_Attributes changes, or the type queries go stale.
	 */
	private Hashtable<Integer,LinkedList<MedHistAttr>> m_AttributesByType;

	/**
	 * Constructor using a medical history object and a list of attributes.
	 * @param mh : The MedicalHistory to use.
	 * @param attributes : The attributes to use, may be null.
	 */
	public CMedicalHistory(MedicalHistory mh, LinkedList<MedHistAttr> attributes)
	{
		m_MedicalHistory = mh;
		m_Attributes = attributes;
		if(null == m_Attributes) {
			m_Attributes = new LinkedList<>();
		}
		// A passed-in null list is replaced by an empty one before indexing, so
		// sortAttributesByType never sees null.
		m_AttributesByType =  sortAttributesByType(m_Attributes);		
	}
	
	/**
	 * Constructor with no attributes.
	 * @param mh : The MedicalHistory to use.
	 */
	public CMedicalHistory(MedicalHistory mh){
		this(mh, new LinkedList<MedHistAttr>());
	}

	/**
	 * @return The assigned MedicalHistory object.
	 */
	public MedicalHistory getMedicalHistory()
	{
		return m_MedicalHistory;
	}

	/**
	 * @return The assigned list of attributes.
	 */
	public LinkedList<MedHistAttr> getAttributes()
	{
		return m_Attributes;
	}
	
	/**
	 * Replaces the current attributes use.
	 * @param list the new list to use.
	 */
	public void setAttributes(LinkedList<MedHistAttr> list) {
		if(null == list) {
			m_Attributes = new LinkedList<>();
		} else {
			m_Attributes = list;
		}
		// The old index is discarded and rebuilt from the new list.
		m_AttributesByType =  sortAttributesByType(m_Attributes);	
	}
	
	/**
	 * Adds a single attribute to this object.
	 * @param attr : The attribute to add, ignored if null.
	 */
	public void addAttribute(MedHistAttr attr) {
		if(null != attr) {
			// Adds to both the list and the index. Mutating the list returned by getAttributes
			// bypasses the index.
			m_Attributes.add(attr);
			//  also update from type-sorted list
			int attrType = attr.getAttrType();
			attrType = removeTypeOffset(attrType);
			// Hashtable keys are boxed Integers, so a raw type of 53 is filed under key 3.
			LinkedList<MedHistAttr> alreadySorted = m_AttributesByType.get(attrType);
			if(null == alreadySorted) {
				alreadySorted = new LinkedList<>();
			}
			alreadySorted.add(attr);
			m_AttributesByType.put(attrType, alreadySorted);
		}
	}
	
	/**
	 * @return The amount of assigned attributes.
	 */
	public int getAttributeCount(){
		int count = 0;
		if (m_Attributes != null)
		{
			count = m_Attributes.size();
		}
		return count;
	}

	/**
	 * @return The assigned UpdatedDate.
	 */
	public int getUpdatedDate()
	{
		int date = 0;
		if (m_MedicalHistory != null)
		{
			date = m_MedicalHistory.getUpdatedDate();
		}
		return date;
	}

	/**
	 * @return The assigned UpdatedTime.
	 */
	public int getUpdatedTime()
	{
		int time = 0;
		if (m_MedicalHistory != null)
		{
			time = m_MedicalHistory.getUpdatedTime();
		}
		return time;
	}

	/**
	 * @return The assigned MedicalHistoryID.
	 */
	public int getMhId()
	{
		int id = 0;
		if (m_MedicalHistory != null)
		{
			id = m_MedicalHistory.getMhID();
		}
		return id;
	}
	
	/**
	 * @return The assigned UpdatedBy.
	 */
	public int getUpdatedBy() {
		int id = 0;
		if(null != m_MedicalHistory) {
			id = m_MedicalHistory.getUpdatedBy();			
		}
		return id;
	}
	
	/**
	 * Retrieves the attribute of the specific type.
	 * @param attrType: Type of attribute you want to retrieve.
	 * @return First attribute of passed type, < null > if none of that type exists.
	 */
	public MedHistAttr getAttrOfType(int attrType)
	{
		MedHistAttr retAttr = null;
		// Compares the raw type without removing the offset, so asking for 3 does not return an
		// attribute stored with type 53.
		for(MedHistAttr attr : m_Attributes)
		{
			if(attr.getAttrType() == attrType)
			{
				retAttr = attr;
				break;
			}				
		}
		return retAttr;
	}
	
	/**
	 * Initially sorts multiple MedHistAttrs in a list according to their type.
	 * (Types over 50 are mapped back to the lower values.)
	 * @param list : The List to sort
	 * @return a hashtable with type as key, attribute list as value.
	 */
	private Hashtable<Integer,LinkedList<MedHistAttr>> sortAttributesByType(LinkedList<MedHistAttr> list)
	{
		Hashtable<Integer,LinkedList<MedHistAttr>> categories = new Hashtable<Integer,LinkedList<MedHistAttr>>();			
		// A null element in the list throws NullPointerException here.
		for(MedHistAttr attr : list)
		{
			int attrType = attr.getAttrType();
			attrType = removeTypeOffset(attrType);
			
			LinkedList<MedHistAttr> alreadySorted = categories.get(attrType);
			if(null == alreadySorted)
			{													
				alreadySorted = new LinkedList<MedHistAttr>();								
			}
			alreadySorted.add(attr);							
			categories.put(attrType, alreadySorted);						
		}
		
		return categories;
	}
	
	/**
	 * Maps an attribute type above 50 back to its base type (type modulo 50).
	 * @param attrType
	 * @return The base type of the attribute.
	 */
	private int removeTypeOffset(int attrType) {
		// Only values strictly above 50 are reduced. Examples: 51 becomes 1, 63 becomes 13, 100
		// becomes 0, while 50 stays 50.
		attrType = (attrType > 50) ? attrType % 50 : attrType;
		return attrType;
	}
	
	/**
	 * Checks the list of MedHistAttrs for containing elements of a certain type.
	 * @param attrType
	 * @return < true > if elements of the attrType exist!
	 */
	public boolean containAttributesOfType(int attrType)
	{
		// The query is normalised too, so asking for 3 or 53 gives the same answer.
		attrType = removeTypeOffset(attrType);
		
		LinkedList<MedHistAttr> attrList = m_AttributesByType.get(attrType);
		if(null != attrList)
		{
			if(attrList.size() > 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Checks if a questionnaire block has been filled to a certain condition
	 * @param conditionCode
	 * @return true if found AttrGroup specified
	 */
	public boolean containAttributesForCondition(int conditionCode)
	{
		boolean found =  false;
		for(MedHistAttr attr : m_Attributes)
		{
			// Matches on the attribute group, not the type.
			if(attr.getAttrGroup() == conditionCode)
			{
				found = true;
				break;
			}				
		}
		return found;			
	}

	/**
	 * Checks whether any attribute is a condition item attribute
	 * (types 7, 8, 9, 10, 11 or 13 after removing the offset).
	 * @return true if such an attribute exists.
	 */
	public boolean containConditionItemAttributes() {
		boolean found = false;
		for(MedHistAttr a : m_Attributes) {
			int attrType = a.getAttrType();
			// After the offset is removed, a raw type of 57 counts the same as 7.
			attrType = removeTypeOffset(attrType);
			if( attrType == 8
				||
				attrType == 9
				||
				attrType == 10
				||
				attrType == 11
				||
				attrType == 7
				||
				attrType == 13) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Retrieves the attributes of the specific type.
	 * @param attrType: Type of attributes you want to retrieve.
	 * @return All attributes of passed type, < null > if none of that type exists.
	 */
	public LinkedList<MedHistAttr> getAttributesOfType(int attrType)
	{
		attrType = removeTypeOffset(attrType);
		
		// Returns the shared internal list or null, never an empty list. Changes to the returned
		// list alter the index but not m_Attributes.
		return m_AttributesByType.get(attrType);
	}
	
	/**
	 * Gives a list of all attributes that have not been saved to the server yet.
	 * @return the attributes with an ID of 0 or less.
	 */
	public LinkedList<MedHistAttr> getUnsavedAttributes() {
		LinkedList<MedHistAttr> unsaved = new LinkedList<MedHistAttr>();
		// Always false here, because the constructors and setAttributes never leave the list null.
		if(null == m_Attributes) {
			return unsaved;
		}
		for(MedHistAttr a : m_Attributes) {
			// An ID of 0 or below means the attribute has no server-assigned ID yet.
			if(a.getAttrID() <= 0) {
				unsaved.add(a);
			}
		}
		return unsaved;
	}
	
	
	/**
	 * @return <true> when current MedicalHistory has been approved
	 */
	public boolean isApproved()
	{
		// check if an approval attribute (type 14) is present
		boolean ret = containAttributesOfType(14);
		// Because the offset is removed, an attribute of raw type 64 also counts as approval.
		return ret;
	}
}
