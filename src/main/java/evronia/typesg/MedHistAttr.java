package evronia.typesg;

import java.io.Serializable;

// Class MedHistAttr
//////////////////////////////////////////////////////////////////////////////////////////////

public class MedHistAttr implements Serializable
{
	/***
     * Default constructor
     */
	public MedHistAttr()
	{
	}

	/***
	 * Copy constructor
	 * @param srcMedHistAttr Source to copy from
	 */
	public MedHistAttr(MedHistAttr srcMedHistAttr)
	{
		// As in the other typesg types, the dirty flag is not copied, so a new copy reports
		// isDirty() false.
		this.m_nAttrID = srcMedHistAttr.m_nAttrID;
		this.m_nMhID = srcMedHistAttr.m_nMhID;
		this.m_nAttrType = srcMedHistAttr.m_nAttrType;
		this.m_nAttrGroup = srcMedHistAttr.m_nAttrGroup;
		this.m_nAttrStatus = srcMedHistAttr.m_nAttrStatus;
		this.m_nAttrReference = srcMedHistAttr.m_nAttrReference;
		this.m_nIntValue = srcMedHistAttr.m_nIntValue;
		// The double is copied bit for bit, so a NaN or a negative zero in the source stays as it
		// is in the copy.
		this.m_dDoubleValue = srcMedHistAttr.m_dDoubleValue;
		// A null StringValue stays null in the copy. A non-null one is copied into a new String
		// instance with the same characters.
		if (srcMedHistAttr.m_strStringValue != null) this.m_strStringValue = new String(srcMedHistAttr.m_strStringValue);
	}

	/***
	 * Compares this MedHistAttr object with the MedHistAttr given in the parameter.
	 * @param  srcMedHistAttr MedHistAttr object to compare with.
	 * @return true if equal, otherwise false.
	 */
	public boolean isEqual(MedHistAttr srcMedHistAttr)
	{
		// The argument must not be null, or the first comparison throws NullPointerException. The
		// fields are compared in IDX order and the method stops at the first difference; the dirty
		// flag is ignored.
		if (srcMedHistAttr.m_nAttrID != this.m_nAttrID) return false;
		if (srcMedHistAttr.m_nMhID != this.m_nMhID) return false;
		if (srcMedHistAttr.m_nAttrType != this.m_nAttrType) return false;
		if (srcMedHistAttr.m_nAttrGroup != this.m_nAttrGroup) return false;
		if (srcMedHistAttr.m_nAttrStatus != this.m_nAttrStatus) return false;
		if (srcMedHistAttr.m_nAttrReference != this.m_nAttrReference) return false;
		if (srcMedHistAttr.m_nIntValue != this.m_nIntValue) return false;
		// This uses primitive double comparison. NaN is never equal to itself, so an object whose
		// DoubleValue is NaN is unequal even to its own copy. Because 0.0 == -0.0 is true, those
		// two values compare as equal.
		if (srcMedHistAttr.m_dDoubleValue != this.m_dDoubleValue) return false;
		// A null and a non-null StringValue compare as unequal, and two nulls compare as equal.
		// Non-null values are compared case-sensitively with String.equals.
		if ( (srcMedHistAttr.m_strStringValue != null) && (this.m_strStringValue == null) ) return false;
		if ( (srcMedHistAttr.m_strStringValue == null) && (this.m_strStringValue != null) ) return false;
		if (srcMedHistAttr.m_strStringValue != null && !srcMedHistAttr.m_strStringValue.equals(this.m_strStringValue)) return false;
		return true;
	}

    /***
     * Returns TRUE if any data in this object was modifed since last setClean() call, otherwise - false.
     */
    public boolean isDirty()
    {
        // This flag is true once any setter has run since construction or the last setClean(),
        // even if the value did not change.
        return m_bIsDirty;
    }

    /***
     * Resets modification flag, so that isDirty() would return FALSE.
     */
    public void setClean()
    {
        // Only the caller clears the flag. No setter and no copy operation clears it.
        m_bIsDirty = false;
    }

    /*** 
	Property "AttrID".
	PK. ID of one attribute. */
	public int getAttrID()
	{
		return m_nAttrID;
	}

	/***
	 * Sets property "AttrID".
	 * PK. ID of one attribute. 
	 * @param nAttrID int 
	 */
	public void setAttrID(int nAttrID)
	{
		// Every type shares the same int and Integer setter pair. The int overload sets the flag
		// first and cannot fail.
		m_bIsDirty = true;
		m_nAttrID = nAttrID;
	}

    /***
     * Sets property "AttrID".
     * PK. ID of one attribute. 
     * @param nAttrID Integer
     */
	public void setAttrID(Integer nAttrID)
	{
		// A null Integer throws NullPointerException on unboxing before the field or the flag
		// changes. The object is therefore left exactly as it was.
		m_nAttrID = nAttrID;
        m_bIsDirty = true;
	}

    /*** 
	Property "MhID".
	Mh table refference ID. (or ID from another table withi different meaning */
	public int getMhID()
	{
		return m_nMhID;
	}

	/***
	 * Sets property "MhID".
	 * Mh table refference ID. (or ID from another table withi different meaning 
	 * @param nMhID int 
	 */
	public void setMhID(int nMhID)
	{
		m_bIsDirty = true;
		m_nMhID = nMhID;
	}

    /***
     * Sets property "MhID".
     * Mh table refference ID. (or ID from another table withi different meaning 
     * @param nMhID Integer
     */
	public void setMhID(Integer nMhID)
	{
		m_nMhID = nMhID;
        m_bIsDirty = true;
	}

    /*** 
	Property "AttrType".
	one of the following types based on datatype:</para><para>- integer</para><para>- double		</para><para>- string (is in the SEPARATE table).</para><para>Only one actual value is stored in one attribute record. E.g. if change attribute Type from string to integer, - attribute maps to different value record (intValue). Thus there is need to cleanup ( fill with NULL) all but one values in the record.</para><para> */ 
	public int getAttrType()
	{
		return m_nAttrType;
	}

	/***
	 * Sets property "AttrType".
	 * one of the following types based on datatype:</para><para>- integer</para><para>- double		</para><para>- string (is in the SEPARATE table).</para><para>Only one actual value is stored in one attribute record. E.g. if change attribute Type from string to integer, - attribute maps to different value record (intValue). Thus there is need to cleanup ( fill with NULL) all but one values in the record.</para><para>
	 * @param nAttrType int 
	 */
	public void setAttrType(int nAttrType)
	{
		// Changing AttrType here does not clear IntValue, DoubleValue or StringValue. All three
		// keep whatever they held before, so clearing unused values is the caller's job.
		m_bIsDirty = true;
		m_nAttrType = nAttrType;
	}

    /***
     * Sets property "AttrType".
     * one of the following types based on datatype:</para><para>- integer</para><para>- double		</para><para>- string (is in the SEPARATE table).</para><para>Only one actual value is stored in one attribute record. E.g. if change attribute Type from string to integer, - attribute maps to different value record (intValue). Thus there is need to cleanup ( fill with NULL) all but one values in the record.</para><para>
     * @param nAttrType Integer
     */
	public void setAttrType(Integer nAttrType)
	{
		m_nAttrType = nAttrType;
        m_bIsDirty = true;
	}

    /*** 
	Property "AttrGroup".
	Used for attributes representing the checkbox/radio button arrays. Group ID is unique and time generated like 200906181927 - YYYYMMDDHHmm. Is verified to be unique at time of generation. If checkboxes group is empty, - this fscgroup is not used anywhere and may be considered as 'deleted'. This unique group ID allows to modify checkbox without loosing the values/history. Essentially each checkbox reflects attribute here.. since it has attributeValue.. (stringValue may be used to reflect attribute group documentation, ...but not necessary). And group allows to diff. different checkboxes from different groups.. Basically it is almost the same as separate table with groups or implementing subtables in code.. only more compact.. */
	public int getAttrGroup()
	{
		return m_nAttrGroup;
	}

	/***
	 * Sets property "AttrGroup".
	 * Used for attributes representing the checkbox/radio button arrays. Group ID is unique and time generated like 200906181927 - YYYYMMDDHHmm. Is verified to be unique at time of generation. If checkboxes group is empty, - this fscgroup is not used anywhere and may be considered as 'deleted'. This unique group ID allows to modify checkbox without loosing the values/history. Essentially each checkbox reflects attribute here.. since it has attributeValue.. (stringValue may be used to reflect attribute group documentation, ...but not necessary). And group allows to diff. different checkboxes from different groups.. Basically it is almost the same as separate table with groups or implementing subtables in code.. only more compact.. 
	 * @param nAttrGroup int 
	 */
	public void setAttrGroup(int nAttrGroup)
	{
		// The setter stores any int; nothing here checks the group number's format or its
		// uniqueness.
		m_bIsDirty = true;
		m_nAttrGroup = nAttrGroup;
	}

    /***
     * Sets property "AttrGroup".
     * Used for attributes representing the checkbox/radio button arrays. Group ID is unique and time generated like 200906181927 - YYYYMMDDHHmm. Is verified to be unique at time of generation. If checkboxes group is empty, - this fscgroup is not used anywhere and may be considered as 'deleted'. This unique group ID allows to modify checkbox without loosing the values/history. Essentially each checkbox reflects attribute here.. since it has attributeValue.. (stringValue may be used to reflect attribute group documentation, ...but not necessary). And group allows to diff. different checkboxes from different groups.. Basically it is almost the same as separate table with groups or implementing subtables in code.. only more compact.. 
     * @param nAttrGroup Integer
     */
	public void setAttrGroup(Integer nAttrGroup)
	{
		m_nAttrGroup = nAttrGroup;
        m_bIsDirty = true;
	}

    /*** 
	Property "AttrStatus".
	Normal, Invalid - (for recovery, e.g.) */
	public int getAttrStatus()
	{
		return m_nAttrStatus;
	}

	/***
	 * Sets property "AttrStatus".
	 * Normal, Invalid - (for recovery, e.g.) 
	 * @param nAttrStatus int 
	 */
	public void setAttrStatus(int nAttrStatus)
	{
		m_bIsDirty = true;
		m_nAttrStatus = nAttrStatus;
	}

    /***
     * Sets property "AttrStatus".
     * Normal, Invalid - (for recovery, e.g.) 
     * @param nAttrStatus Integer
     */
	public void setAttrStatus(Integer nAttrStatus)
	{
		m_nAttrStatus = nAttrStatus;
        m_bIsDirty = true;
	}

    /*** 
	Property "AttrReference".
	in additon to attrGroup. - forms group of checkboxes ([1..X]) this may be used to reference individual checkbox from that group that is checked.. It may be any number from some counter indicating subgroup under attrGroup .. According to the need </para><para>In case of checkboxes those values are matched to checkox ID value (!!!).. e.g. for checkboxes numbers: 1, 4, 5 - attributeReference=4 refers to checkox No 4 .. </para><para>Now in case 12 checkboxes array another meaning of this field could be uesd.. to give short syntactical references ( like fsIdentifier?).. and thus this attributeRererence is even better... More details in FormDesigner helpfile</para><para>Also attribute def.List se what "radio" version means (same, but accounted separately in "totals")</para></summary> */
	public int getAttrReference()
	{
		return m_nAttrReference;
	}

	/***
	 * Sets property "AttrReference".
	 * in additon to attrGroup. - forms group of checkboxes ([1..X]) this may be used to reference individual checkbox from that group that is checked.. It may be any number from some counter indicating subgroup under attrGroup .. According to the need </para><para>In case of checkboxes those values are matched to checkox ID value (!!!).. e.g. for checkboxes numbers: 1, 4, 5 - attributeReference=4 refers to checkox No 4 .. </para><para>Now in case 12 checkboxes array another meaning of this field could be uesd.. to give short syntactical references ( like fsIdentifier?).. and thus this attributeRererence is even better... More details in FormDesigner helpfile</para><para>Also attribute def.List se what "radio" version means (same, but accounted separately in "totals")</para></summary> 
	 * @param nAttrReference int 
	 */
	public void setAttrReference(int nAttrReference)
	{
		m_bIsDirty = true;
		m_nAttrReference = nAttrReference;
	}

    /***
     * Sets property "AttrReference".
     * in additon to attrGroup. - forms group of checkboxes ([1..X]) this may be used to reference individual checkbox from that group that is checked.. It may be any number from some counter indicating subgroup under attrGroup .. According to the need </para><para>In case of checkboxes those values are matched to checkox ID value (!!!).. e.g. for checkboxes numbers: 1, 4, 5 - attributeReference=4 refers to checkox No 4 .. </para><para>Now in case 12 checkboxes array another meaning of this field could be uesd.. to give short syntactical references ( like fsIdentifier?).. and thus this attributeRererence is even better... More details in FormDesigner helpfile</para><para>Also attribute def.List se what "radio" version means (same, but accounted separately in "totals")</para></summary> 
     * @param nAttrReference Integer
     */
	public void setAttrReference(Integer nAttrReference)
	{
		m_nAttrReference = nAttrReference;
        m_bIsDirty = true;
	}

    /*** 
	Property "IntValue".
	Agreed values</para><para>Not Exist => NULL,       -1, 0</para><para>On  => 1,             0</para><para>Off => 0,             1</para><para>Invalid => 255, */
	public int getIntValue()
	{
		return m_nIntValue;
	}

	/***
	 * Sets property "IntValue".
	 * Agreed values</para><para>Not Exist => NULL,       -1, 0</para><para>On  => 1,             0</para><para>Off => 0,             1</para><para>Invalid => 255, 
	 * @param nIntValue int 
	 */
	public void setIntValue(int nIntValue)
	{
		// The setter stores any int, including -1 and 255, and does not map them to other values.
		// An int field cannot hold null, so the default of 0 also stands for "not set".
		m_bIsDirty = true;
		m_nIntValue = nIntValue;
	}

    /***
     * Sets property "IntValue".
     * Agreed values</para><para>Not Exist => NULL,       -1, 0</para><para>On  => 1,             0</para><para>Off => 0,             1</para><para>Invalid => 255, 
     * @param nIntValue Integer
     */
	public void setIntValue(Integer nIntValue)
	{
		m_nIntValue = nIntValue;
        m_bIsDirty = true;
	}

    /*** 
	Property "DoubleValue".
	For future. datatypes </para><para>- currency </para><para>- timestamp</para><para>- datestamp</para><para>-time ( means time interval besides other functionality is expressed in here)</para><para>... so far just 'double' , but maybe better to say - variant.</para><para>Also agree on good enough string format for time (for the beginning. regular string. maybe DateTime. however actually string seems to fit all. just need to put '-' ot ':' to delimit anth agree on the order , e.g. Y-M-D)</para></summary> */
	public double getDoubleValue()
	{
		return m_dDoubleValue;
	}

	/***
	 * Sets property "DoubleValue".
	 * For future. datatypes </para><para>- currency </para><para>- timestamp</para><para>- datestamp</para><para>-time ( means time interval besides other functionality is expressed in here)</para><para>... so far just 'double' , but maybe better to say - variant.</para><para>Also agree on good enough string format for time (for the beginning. regular string. maybe DateTime. however actually string seems to fit all. just need to put '-' ot ':' to delimit anth agree on the order , e.g. Y-M-D)</para></summary> 
	 * @param dDoubleValue double 
	 */
	public void setDoubleValue(double dDoubleValue)
	{
		// DoubleValue has only a primitive setter. Unlike the int fields, there is no
		// Integer-style overload, so no boxed null can reach it.
		m_bIsDirty = true;
		m_dDoubleValue = dDoubleValue;
	}

    /*** 
	Property "StringValue".
	Used either as string-list item value of string-value (string-list implies clinical data trasfer via mailboxes etc. It will require normal string-list). or for comment in case of checkbox implementation.</para><para> for timestamp - agree on string format yyyy-mm-dd-ss-mm-MMMMMM, where M means microseconds (if needed).... in any case string format can always be converted to binary, since it is easy to retrieve numeric values from the string (everywhere they are delimited by "-')... e.g. recordID strnig is also string with known format ddmmyyyyhhnnss00000000). fanques² (FD jklp0p£9). Datestamp can be string. just - need to agree on some fixed order (e.g. yyyy-mm-dd and formatting the string for display</para></summary> */
	public String getStringValue()
	{
		return m_strStringValue;
	}

	/***
	 * Sets property "StringValue".
	 * Used either as string-list item value of string-value (string-list implies clinical data trasfer via mailboxes etc. It will require normal string-list). or for comment in case of checkbox implementation.</para><para> for timestamp - agree on string format yyyy-mm-dd-ss-mm-MMMMMM, where M means microseconds (if needed).... in any case string format can always be converted to binary, since it is easy to retrieve numeric values from the string (everywhere they are delimited by "-')... e.g. recordID strnig is also string with known format ddmmyyyyhhnnss00000000). fanques² (FD jklp0p£9). Datestamp can be string. just - need to agree on some fixed order (e.g. yyyy-mm-dd and formatting the string for display</para></summary> 
	 * @param strStringValue String 
	 */
	public void setStringValue(String strStringValue)
	{
		// The string is stored as given, without a check against LEN_StringValue (1000). Null is
		// accepted.
		m_bIsDirty = true;
		m_strStringValue = strStringValue;
	}

	// Table fields
	/* PK. ID of one attribute. */
	protected int m_nAttrID;
	/* Mh table refference ID. (or ID from another table withi different meaning */
	protected int m_nMhID;
	/* one of the following types based on datatype:</para><para>- integer</para><para>- double		</para><para>- string (is in the SEPARATE table).</para><para>Only one actual value is stored in one attribute record. E.g. if change attribute Type from string to integer, - attribute maps to different value record (intValue). Thus there is need to cleanup ( fill with NULL) all but one values in the record.</para><para> */ 
	protected int m_nAttrType;
	/* Used for attributes representing the checkbox/radio button arrays. Group ID is unique and time generated like 200906181927 - YYYYMMDDHHmm. Is verified to be unique at time of generation. If checkboxes group is empty, - this fscgroup is not used anywhere and may be considered as 'deleted'. This unique group ID allows to modify checkbox without loosing the values/history. Essentially each checkbox reflects attribute here.. since it has attributeValue.. (stringValue may be used to reflect attribute group documentation, ...but not necessary). And group allows to diff. different checkboxes from different groups.. Basically it is almost the same as separate table with groups or implementing subtables in code.. only more compact.. */
	protected int m_nAttrGroup;
	/* Normal, Invalid - (for recovery, e.g.) */
	protected int m_nAttrStatus;
	/* in additon to attrGroup. - forms group of checkboxes ([1..X]) this may be used to reference individual checkbox from that group that is checked.. It may be any number from some counter indicating subgroup under attrGroup .. According to the need </para><para>In case of checkboxes those values are matched to checkox ID value (!!!).. e.g. for checkboxes numbers: 1, 4, 5 - attributeReference=4 refers to checkox No 4 .. </para><para>Now in case 12 checkboxes array another meaning of this field could be uesd.. to give short syntactical references ( like fsIdentifier?).. and thus this attributeRererence is even better... More details in FormDesigner helpfile</para><para>Also attribute def.List se what "radio" version means (same, but accounted separately in "totals")</para></summary> */
	protected int m_nAttrReference;
	/* Agreed values</para><para>Not Exist => NULL,       -1, 0</para><para>On  => 1,             0</para><para>Off => 0,             1</para><para>Invalid => 255, */
	protected int m_nIntValue;
	/* For future. datatypes </para><para>- currency </para><para>- timestamp</para><para>- datestamp</para><para>-time ( means time interval besides other functionality is expressed in here)</para><para>... so far just 'double' , but maybe better to say - variant.</para><para>Also agree on good enough string format for time (for the beginning. regular string. maybe DateTime. however actually string seems to fit all. just need to put '-' ot ':' to delimit anth agree on the order , e.g. Y-M-D)</para></summary> */
	protected double m_dDoubleValue;
	/* Used either as string-list item value of string-value (string-list implies clinical data trasfer via mailboxes etc. It will require normal string-list). or for comment in case of checkbox implementation.</para><para> for timestamp - agree on string format yyyy-mm-dd-ss-mm-MMMMMM, where M means microseconds (if needed).... in any case string format can always be converted to binary, since it is easy to retrieve numeric values from the string (everywhere they are delimited by "-')... e.g. recordID strnig is also string with known format ddmmyyyyhhnnss00000000). fanques² (FD jklp0p£9). Datestamp can be string. just - need to agree on some fixed order (e.g. yyyy-mm-dd and formatting the string for display</para></summary> */
	protected String m_strStringValue;

	// Database field lengths
	public final static short LEN_StringValue = 1000;

	/**
	 * These are the zero-based field positions. They match the declaration, copy and comparison
	 * order. NUM_FIELDS is the count of these constants, 9.
	 */
	public final static short IDX_AttrID = 0;
	public final static short IDX_MhID = 1;
	public final static short IDX_AttrType = 2;
	public final static short IDX_AttrGroup = 3;
	public final static short IDX_AttrStatus = 4;
	public final static short IDX_AttrReference = 5;
	public final static short IDX_IntValue = 6;
	public final static short IDX_DoubleValue = 7;
	public final static short IDX_StringValue = 8;

	public final static short NUM_FIELDS = 9;

    /* Flag stating whether any data in this object was modifed since last setClean() call. */
    private boolean m_bIsDirty = false;

}
