package solmetra.types;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import ralradex.tools.RxTimeTools;

import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * The CPerson class is a composite of Person (base entity bean for patient, provider and all other person types) and the lists of property (or attributes) and addresses.
 * This class defines the parent of all other person type classes.
 */
public class CPerson implements Serializable
{
  // max string length of an attribute value
  public static final short LEN_StringValue = 260;

  // address types
	public static final int ADDRESS_HOME	= 1;
	public static final int ADDRESS_WORK	= 2;
	public static final int ADDRESS_CLINIC	= 4;

	// attribute types
	public static final int AT_IS_PATIENT			    = 1;
	public static final int AT_IS_PROVIDER			  = 2;
	public static final int AT_IS_USER			      = 3;
	public static final int AT_IS_PHYSICIAN			  = 4;
	public static final int AT_PATIENT_TYPE			  = 5;
	public static final int AT_PATIENT_CLINIC	    = 6;
	public static final int AT_PATIENT_CONTACT_AT	  = 7;
	public static final int AT_PATIENT_CONTACT_TIME	= 8;
	public static final int AT_PATIENT_RECALL_TYPE	= 9;
	public static final int AT_PHONE_HOME			  = 10;
	public static final int AT_PHONE_WORK			  = 11;
	public static final int AT_PHONE_MOBILE		    = 12;
	public static final int AT_PHONE_OTHER			  = 13;
	public static final int AT_FAX_CLINIC			    = 14;
	public static final int AT_EMAIL_HOME			    = 20;
	public static final int AT_EMAIL_WORK			    = 21;
	public static final int AT_EMPLOYER_1			    = 25;
	public static final int AT_EMPLOYER_2			    = 26;
	
  public static final int AT_PATIENT_COVERED_BY_INSURANCE = 30;
  public static final int AT_PATIENT_COMMENTS             = 31;
  public static final int AT_PATIENT_FREE_ACCESS          = 32;
  public static final int AT_PATIENTS_PHYSICIAN           = 33;
  
	public static final int AT_PROVIDER_TYPE		    = 50;
	public static final int AT_PROVIDER_GRADED		  = 51;
	public static final int AT_PROVIDER_MULTI_CHAIRS= 52;
	public static final int AT_PROVIDER_END_DATE		= 53;
	public static final int AT_PROVIDER_MANAGER		  = 54;
	public static final int AT_PROVIDER_PRACTICE		= 55;
	public static final int AT_PROVIDER_LICENSE_TYPE= 56;
	public static final int AT_PROVIDER_STANDING    = 57;
  public static final int AT_PROVIDER_SPECIALITY  = 58;	public static final int AT_PROVIDER_COMMENTS	  = 59;

	public static final int AT_DEVICE_ALERT_LISTENER= 70;
	public static final int AT_DEFAULT_UNIT_SETTING_ID = 71;
	
	public static final int AT_STUDENT_YEAR			= 80;
	public static final int AT_STUDENT_GROUP		= 81;
	
	public static final int AT_PATIENTS_PHYSICIAN_PHONE = 90;
	public static final int AT_PATIENTS_DENTIST         = 91;
	public static final int AT_PATIENTS_DENTIST_PHONE   = 92;
	
	public static final int AT_MOTHER_NAME          = 93;
	public static final int AT_MOTHER_PHONE_HOME    = 94;
	public static final int AT_MOTHER_PHONE_WORK    = 95;
	public static final int AT_MOTHER_PHONE_MOBILE  = 96;
	public static final int AT_OTHER_NAME           = 97;
	public static final int AT_OTHER_PHONE_HOME     = 98;
	public static final int AT_OTHER_PHONE_WORK     = 99;
	public static final int AT_OTHER_PHONE_MOBILE   = 100;
  public static final int AT_ALTERNATE_NAME       = 101;
  public static final int AT_ALTERNATE_RELATIONSHIP = 102;
  public static final int AT_ALTERNATE_PHONE_HOME = 103;
  public static final int AT_ALTERNATE_PHONE_WORK = 104;
  public static final int AT_ALTERNATE_PHONE_MOBILE = 105;
	public static final int AT_PIN                  = 106;
  public static final int AT_LOCK_USER            = 107;
  public static final int AT_WRONG_PWD_COUNT      = 108;
  public static final int AT_PWD_UPDATE_DATE      = 109;
  public static final int AT_CLOUD_USER           = 110;
  public static final int AT_CLOUD_USER_PWD       = 111;
  public static final int AT_CLOUD_USER_PRV_KEY_FIRST        = 112;
  public static final int AT_CLOUD_USER_PRV_KEY_LAST         = 119;
  public static final int AT_CLOUD_USER_PUB_KEY_FIRST        = 121;
  public static final int AT_CLOUD_USER_PUB_KEY_LAST         = 124;
  public static final int AT_CLOUD_USER_USE_OTHER            = 125;
  public static final int AT_CLOUD_USER_OTHER_SUBSCR_USER = 126;
 
	// AT_PROVIDER_TYPE values
	public static final int PROV_TYPE_DOCTOR		  = 1;
	public static final int PROV_TYPE_HYGIENIST		= 2;
	public static final int PROV_TYPE_STUDENT		  = 3;

  // AT_PATIENT_TYPE values
  public static final int PTYPE_TEMPLATE_PATIENT  = 1;
  public static final int PTYPE_VIRTUAL_PATIENT   = 2;
  
	// Person entity reference
	protected Person m_Person;
	protected LinkedList<Address> m_Addresses;
	
	// List of person attributes
	protected LinkedList<PersonAttrib> m_PersonAttributes;

	// m_PersonAttributes hash: provides fast access to a person attribute by its attribute type
	//                          supplies complexity constant for the get operation in place of list's linear complexity
	protected Hashtable<Integer, PersonAttrib> m_PersonAttributeHash;
	 
	// cached display values
	protected String m_DispID = null;
	protected String m_DefaultPhoneNumber = null;
	protected String m_Name = null;
	protected String m_LastName = null;
	protected String m_FirstName = null;
	protected String m_BirthDate = null;
	protected String m_Title = null;
	protected String m_Gender = null;
	protected String m_Age = null;

	 
	protected CPerson() { }
	
	/**
	 * Constructs a CPerson object from a Person object, PersonAttrib list and Address list.
	 *  
	 * @param person The Person object.
	 * @param personAttributes The PersonAttrib list.
	 * @param addresses The Addresses list.
	 */
	public CPerson(Person person, LinkedList<PersonAttrib> personAttributes, LinkedList<Address> addresses)
	{
		// The given lists are kept by reference, not copied, so later changes made through this
		// object are visible to the caller and the reverse.
		m_Person = person;
		m_PersonAttributes = personAttributes;
		m_Addresses = addresses;
		// The hash must be rebuilt after every change of the list reference; lookups go through it
		// whenever it is not null.
		hashAttributes();
	}

	/**
	 * CPerson objects quick copy constructor.
	 * @param cperson The CPerson object to be copied.
	 */
	public CPerson(CPerson cperson)
	{
		// Shallow copy: both objects share the same Person and lists, and only the hash is
		// rebuilt, so an attribute change through one shows in the other.
		m_Person = cperson.m_Person;
		m_PersonAttributes = cperson.m_PersonAttributes;
		m_Addresses = cperson.m_Addresses;
		hashAttributes();
	}

	/**
	 * Constructs a complete copy of this CPerson object.
	 *  
	 * @return The copied CPerson object.
	 */
	@Override
	public CPerson clone()
	{
		// Deep copy: the Person, every attribute and every address are copied, so the clone's
		// dirty state can change independently.
		Person person = new Person(m_Person);

		LinkedList<PersonAttrib> personAttributes = new LinkedList<PersonAttrib>();
		for (PersonAttrib attr : m_PersonAttributes)
		{
			PersonAttrib attr_copy = new PersonAttrib(attr);
			personAttributes.add(attr_copy);
		}

		LinkedList<Address> addresses = new LinkedList<Address>();
		for (Address addr : m_Addresses)
		{
			Address addr_copy = new Address(addr);
			addresses.add(addr_copy);
		}

		CPerson cperson = new CPerson(person, personAttributes, addresses);
		return cperson;
	}
	
	/**
	 * Returns the dirty state of a CPerson object.<br> 
	 * The dirty attribute is a Boolean attribute which is true if this object was loaded from database and is changed.
	 * This attribute is used to save only the changed objects to database. If the object was not stored in database  
	 * this attribute is false by default.  
	 * 
	 * @return True if the object was changed, false otherwise.
	 */
	public boolean isDirty()
	{
		// The Person's own flag comes first; the attribute scan is skipped once something is
		// already dirty.
		boolean bDirty = m_Person.isDirty();
		if (m_PersonAttributes != null)
		{
			if (bDirty == false)
			{
				for (PersonAttrib attrib : m_PersonAttributes)
				{
					if (attrib.isDirty())
					{
						bDirty = true;
						break;
					}
				}
			}
		}

		// Addresses are checked even when attributes were already found dirty; the result only
		// stays true.
		if (m_Addresses != null)
		{
			for (Address address : m_Addresses)
			{
				if (address.isDirty())
				{
					bDirty = true;
					break;
				}
			}
		}

		return bDirty;
	} 

	/**
	 * Compares the person attribute list of the current CPerson object with the one from another CPerson object.
	 * The values compared are those used later for creating or updating those attributes in database.
	 * Matching attributes of the other CPerson object are marked as not-dirty when setClean is true.
	 * 
	 * @param cperson The CPerson reference for compare.
	 * @param setClean Boolean param which allows clearing the dirty state of the matching attributes of the CPerson reference.
	 * @return True if attributes lists are the same from the CPerson reference received as parameter, false otherwise. 
	 */
	public boolean attributesEqual(CPerson cperson, boolean setClean)
	{
	  boolean equal = true;
    // A null list equals only another null list; a null list and an empty list are not equal.
    if (cperson.m_PersonAttributes == null)
    {
      if (m_PersonAttributes == null)
        return true;
      else
        return false;
    }
    else if (m_PersonAttributes == null)
      return false;

    int size1 = m_PersonAttributes.size();
    int size2 = cperson.m_PersonAttributes.size();
    
    // A size difference alone does not end the loop, so matching attributes of the other object
    // can still be cleaned when setClean is true.
    if (size1 != size2)
      equal = false;
    
    for (PersonAttrib attrib1 : m_PersonAttributes)
    {
      // Only types present in this list are looked up, so extra attributes in the other object
      // show up only through the size check.
      PersonAttrib attrib2 = cperson.getAttrib(attrib1.getAttribType());
      if (attrib2 == null)
      {
        equal = false;
        continue;
      }

      if (attrib2.getStatus() != attrib1.getStatus() ||
          attrib2.getIntValue() != attrib1.getIntValue())
      {
        equal = false;
        continue;
      }
      
      String val1 = attrib1.getStringValue();
      String val2 = attrib2.getStringValue();
      // A null string value and an empty one count as equal.
      val1 = val1 == null ? "" : val1;
      val2 = val2 == null ? "" : val2;
      if (!(val1.equals(val2)))
        equal = false;
      else if (setClean)
        attrib2.setClean();
      
    }
    
    return equal;
  }

	/**
	 * Fills the attributes Hashtable with person attributes for fast access.
	 * 
	 * The attributes are identified in the hash by their type.
	 */
	private void hashAttributes()
	{
		// A null list leaves the hash null, so getAttrib and hasAttribValue fall back to scanning
		// the list.
		if (m_PersonAttributes == null)
			m_PersonAttributeHash = null;
		else
		{
			m_PersonAttributeHash = new Hashtable<Integer, PersonAttrib>();
			// With duplicate types the last one in the list wins in the hash, while a list scan
			// finds the first one.
			for (PersonAttrib attrib : m_PersonAttributes)
				m_PersonAttributeHash.put(attrib.getAttribType(), attrib);
		}
	}

	/**
	 * Returns the Person attributes list.
	 * 
	 * @return The PersonAttrib attributes list.
	 */
	public LinkedList<PersonAttrib> getAttributes()
	{
		return m_PersonAttributes;
	}

	/**
	 * Sets the CPerson attributes list.<br>
	 * The attributes list changing is performed by reference.
	 * 
	 * @param attributes The PersonAttrib list reference to be set as CPerson attribute list.
	 */
	public void setAttributes(LinkedList<PersonAttrib> attributes)
	{
		m_PersonAttributes = attributes;
		hashAttributes();
	}

	/**
	 * Tests for this patient's (person's) AT_PATIENT_TYPE value.
	 * @param type The patient's type to be verified.
	 * @return True or false.
	 */
	public boolean isPersonType(int type)
	{
		return hasAttribValue(AT_PATIENT_TYPE, type);
	}

	/**
	 * Returns the CPerson object attribute of the specified type from attributes list.
	 * 
	 * @param attribType The attribute type.
	 * @return The PersonAttrib attribute.
	 */
	public PersonAttrib getAttrib(int attribType)
	{
		// An existing hash is trusted even if the list was changed directly without rebuilding it.
		if (m_PersonAttributeHash != null)
		{
			PersonAttrib pa = m_PersonAttributeHash.get(attribType);
			return pa;
		}
		else
		{
			if (m_PersonAttributes != null)
			{
				for (PersonAttrib attrib : m_PersonAttributes)
				{
					if (attrib.getAttribType() == attribType)
						return attrib;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the string value of a CPerson attribute.
	 * @param attribType The attribute type to be returned.
	 * @return The value or null if the attribute does not exist.
	 */
	public String getAttribString(int attribType)
	{
		PersonAttrib attrib = getAttrib (attribType);
		if (attrib != null)
			return attrib.getStringValue();
		else
			return null;
	}

	/**
	 * Returns the int value of a CPerson attribute.
	 * @param attribType The attribute type to be returned.
	 * @return The Integer value or null if the attribute does not exist.
	 */
	public Integer getAttribInteger(int attribType)
	{
		PersonAttrib attrib = getAttrib(attribType);
		if (attrib != null)
			return new Integer(attrib.getIntValue());
		else
			return null;
	}

	/**
	 * Returns the int value of a CPerson int attribute.
	 * @param attribType The attribute type to be returned.
	 * @return The value or the default parameter value if the attribute does not exist.
	 */
	public int getAttribInt(int attribType, int defaultValue)
	{
		int value = defaultValue;
		PersonAttrib attrib = getAttrib(attribType);
		if (attrib != null)
			value = attrib.getIntValue();
		return value;
	}

	/**
	 * Searches for a person attribute by its <attrib type, value> and indicated if this attribute type was found in the attribute list.
	 * 
	 * @param attribType The attribute type.
	 * @param value The attribute value.
	 * @return True if the attribute was found in attributes list, false otherwise.
	 */
	private boolean hasAttribValue(int attribType, int value)
	{
		boolean b = false;
		if (m_PersonAttributeHash != null)
		{
			PersonAttrib pa = m_PersonAttributeHash.get(attribType);
			if (pa != null)
			{
				if (pa.getIntValue() == value)
					b = true;
			}
			return b;
		}
		else
		{
			if (m_PersonAttributes != null)
			{
				for (PersonAttrib attrib : m_PersonAttributes)
				{
					// The scan does not stop at the first match, so with duplicates any matching
					// entry makes the result true.
					if (attrib.getAttribType() == attribType)
					{
						if (attrib.getIntValue() == value)
							b = true;
					}
				}
			}
		}
		return b;
	}

	/**
	 * Attribute set utility.
	 * Search the attribute list for the attribute of the specified type.
	 * If not found, add a new attribute; otherwise, modify the attribute to the specified value.
	 * 
	 * @param attribType The attribute type.
	 * @param value The int attribute value.
	 */
	public void setAttrib(int attribType, int value)
	{
		PersonAttrib attrib = getAttrib(attribType);
		if (attrib != null)
		{
			// The setter is called only on a real change, so an unchanged value does not touch the
			// attribute.
			if (attrib.getIntValue() != value)
				attrib.setIntValue(value);
		}
		else
		{
			attrib = new PersonAttrib();
			attrib.setAttribType(attribType);
			attrib.setIntValue(value);
			// getPersonID reads m_Person directly, so adding a new attribute needs a Person to be
			// set.
			attrib.setPersonID(getPersonID());
			addAttrib(attrib);
		}
	}

	/**
	 * Attribute set utility.
	 * Search the attribute list for the attribute of the specified type.
	 * If not found, add a new attribute; otherwise, modify the attribute to the specified value.
	 * 
	 * @param attribType The attribute type.
	 * @param value The String attribute value.
	 */
	public void setAttrib(int attribType, String value)
	{
		PersonAttrib attrib = getAttrib(attribType);
		if (attrib != null)
		{
			String sval = attrib.getStringValue();
			// A stored null is always replaced, even with a null value.
			if (sval == null || !sval.equals(value))
				attrib.setStringValue(value);
		}
		else
		{
			attrib = new PersonAttrib();
			attrib.setAttribType(attribType);
			attrib.setStringValue(value);
			attrib.setPersonID(getPersonID());
			addAttrib(attrib);
		}
	}

	/**
	 * Adds a new person attribute to the attribute list.
	 * 
	 * @param attrib The new CPerson attribute.
	 */
	public void addAttrib(PersonAttrib attrib)
	{
		if (m_PersonAttributes == null)
			m_PersonAttributes = new LinkedList<PersonAttrib>();
		// The list and the hash are updated together; adding to the list alone would leave
		// getAttrib unable to find the attribute.
		m_PersonAttributes.add(attrib);

		if (m_PersonAttributeHash == null)
			m_PersonAttributeHash = new Hashtable<Integer, PersonAttrib>();
		m_PersonAttributeHash.put(attrib.getAttribType(), attrib);
	}

	/**
	 * Replaces a CPerson attribute in the attribute list.<br>
	 * If the attribute doesn't exist, it is added to the list.
	 * 
	 * @param newAttrib The new CPerson attribute.
	 */
	public void replaceAttrib(PersonAttrib newAttrib)
	{
		// Every attribute of this type is removed first, so at most one remains after the add.
		removeAttrib(newAttrib.getAttribType());
		addAttrib(newAttrib);
	}

	/**
	 * Sets a new CPerson attribute with a specific type and value.<br>
	 * If the attribute already exists in the list, the existing one is removed and then the new specific attribute is added.
	 * 
	 * @param attribType The type of the attribute to be set.
	 * @param value The new value attribute to be set.
	 */
	public void replaceAttribute(int attribType, String value)
	{
		// replace attribute
		PersonAttrib attrib = new PersonAttrib();
		attrib.setAttribType(attribType);
		// The person ID is set only when positive; otherwise the attribute keeps its default ID.
		int id = getPersonID();
		if (id > 0)
			attrib.setPersonID(id);
		
		// Longer values are cut to LEN_StringValue - 1 characters, for example 300 characters
		// become 259.
		if (value != null && value.length() > LEN_StringValue)
			value = value.substring(0, LEN_StringValue - 1);
		attrib.setStringValue(value);
		replaceAttrib(attrib);
	}

	/**
	 * Removes an attribute from the CPerson attribute list and attributes hashtable.
	 * 
	 * @param attribType The type of the attribute to be deleted.
	 */
	public void removeAttrib(int attribType)
	{
		if (m_PersonAttributes != null)
		{
			// Every entry of the given type is removed from the list, not only the first.
			ListIterator<PersonAttrib> itr = m_PersonAttributes.listIterator();
			while (itr.hasNext())
			{
				PersonAttrib att = itr.next();
				if (att.getAttribType() == attribType)
					itr.remove();
			}
		}

		if (m_PersonAttributeHash != null)
			m_PersonAttributeHash.remove(new Integer(attribType));
	}

	/**
	 * Returns the Person entity object in this CPerson class.
	 * 
	 * @return The Person object.
	 */
	public Person getPerson()
	{
		return m_Person;
	}

	/**
	 * Returns the Addresses attributes list.
	 * 
	 * @return The Addresses attributes list.
	 */
	public LinkedList<Address> getAddresses()
	{
		return m_Addresses;
	}

	/**
	 * Returns the CPerson object address of the specified type from attributes list.
	 * 
	 * @param addressType The address type.
	 * @return The Address attribute.
	 */
	public Address getAddress(int addressType)
	{
		Address address = null;
		if (m_Addresses != null)
		{
			for (Address addr : m_Addresses)
			{
				if (addr.getAddressType() == addressType)
				{
					address = addr;
					break;
				}
			}
		}
		return address;
	}

  /**
   * Calculates the person display ID based on passed parameter.<br>
   * Uses the external ID or the other ID of the person and falls back to the person ID if that is empty.
   * 
   * @param pidUsage The person external ID type to be used: 0 for external ID, 1 for other ID.
   * @return The display ID or an empty string if there is no person. 
   */
  public String getDispID(int pidUsage)
  {
    // The display ID is cached on the first call, so a later call with another pidUsage returns
    // the same cached value until setPerson clears it.
    if (m_DispID == null)
    {
      if (m_Person == null)
        return "";
      
      if (pidUsage == 0)
      {
        m_DispID = m_Person.getExternalID();
      }
      else if (pidUsage == 1)
      {
        m_DispID = m_Person.getOtherID();
      }
      // Any pidUsage other than 0 or 1, or an empty ID, falls back to the numeric person ID.
      if (m_DispID == null || m_DispID.length() == 0)
        m_DispID = Integer.toString(m_Person.getPersonID());
    }

    return m_DispID;
  }

	/**
	 * Gets the display/suggested phone number, depending on condition in the following order:
	 * <ol>
	 * <li>The default contact value, indicated by the AT_PATIENT_CONTACT_AT attribute</li>
	 * <li>The default AT_PHONE_MOBILE attribute</li>
	 * <li>In the absence of 1 and 2, the value of AT_PHONE_HOME</li>
	 * <li>If none of the previous was found in the attributes list, the value of AT_PHONE_WORK</li>
	 * <li>If none of the previous was found in the attributes list, the value of AT_PHONE_OTHER</li>
	 * </ol>
	 * 
	 * The function returns a single space if no phone attribute was found, or an empty string if there is no attribute list.
	 * 
	 * @return String 	The default phone number of this CPerson object.
	 */
	public String getPhoneNumber()
	{
		// When AT_PATIENT_CONTACT_AT is missing, the mobile phone is tried first.
		int contactAt = getAttribInt(AT_PATIENT_CONTACT_AT, AT_PHONE_MOBILE);
		if (m_DefaultPhoneNumber == null)
		{
			// Without an attribute list the result is an empty string and nothing is cached; a
			// single space is returned only when phone attributes are all missing.
			if (m_PersonAttributes == null)
				return "";
			// The contact value is used as an attribute type; its string is tried before the fixed
			// fallback order.
			if (contactAt > 0)
				m_DefaultPhoneNumber = getAttribString(contactAt);
			if (m_DefaultPhoneNumber == null)
				m_DefaultPhoneNumber = getAttribString(AT_PHONE_MOBILE);
			if (m_DefaultPhoneNumber == null)
				m_DefaultPhoneNumber = getAttribString(AT_PHONE_HOME);
			if (m_DefaultPhoneNumber == null)
				m_DefaultPhoneNumber = getAttribString(AT_PHONE_WORK);
			if (m_DefaultPhoneNumber == null)
				m_DefaultPhoneNumber = getAttribString(AT_PHONE_OTHER);
		}
		return m_DefaultPhoneNumber != null ? m_DefaultPhoneNumber : " ";
	}

	/**
	 * Resets the default phone number.<br>
	 * Use this function together with getPhoneNumber() if you want to reset the AT_PATIENT_CONTACT_AT attribute and to refresh the default phone number.
	 */
	public void resetDefaultPhoneNumber()
	{
		m_DefaultPhoneNumber = null;
	}

	/**
	 * Returns the name of this CPerson object. The sequence of the name parts (title, last name, first name, name suffix) depends on the <b>nDisplayOrder</b> value.
	 * @param nDisplayOrder Display order: 0 for lastname first, 1 for firstname first.
	 * @return The name of this CPerson object.
	 */
	public String getName(int nDisplayOrder)
	{
		if (m_Name == null)
		{
			if (m_Person == null)
				return "";
			m_Name = getName(m_Person, nDisplayOrder);
		}
		return m_Name;
	}

	/**
	 * Returns an entity Person object as a name string.<br>
	 * The sequence of the name parts (title, last name, first name, name suffix) depends on the <b>nDisplayOrder</b> value.
	 * 
	 * @param person The Person entity object reference. 
	 * @param nDisplayOrder Display order: 0 for lastname first, 1 for firstname first. 
	 * @return The string representation of the Person object.
	 */
	public static String getName(Person person, int nDisplayOrder)
	{
		if (person == null)
			return "";
		// The result is trimmed, so missing parts leave no leading or trailing space; a null first
		// or last name is appended as the text "null".
		StringBuffer sb = new StringBuffer(100);
		String s = person.getTitle();
		if (s != null && s.length() > 0)
		{
			sb.append(s);
			sb.append(" ");
		}

		if (nDisplayOrder == 0)
		{
			sb.append(person.getLastName());
			sb.append(" ");
		}

		sb.append(person.getFirstName());
		sb.append(" ");

		s = person.getSecondName();
		if (s != null && s.length() > 0)
		{
			sb.append(s);
			sb.append(" ");
		}

		s = person.getThirdName();
		if (s != null && s.length() > 0)
		{
			sb.append(s);
			sb.append(" ");
		}

		if (nDisplayOrder != 0)
		{
			sb.append(person.getLastName());
			sb.append(" ");
		}

		s = person.getNameSuffix();
		if (s != null && s.length() > 0)
			sb.append(s);

		return sb.toString().trim();
	}

	/**
	 * Returns the Person entity's last name member.
	 * @return The Person entity's last name member. 
	 */
	public String getLastName()
	{
		if (m_LastName == null)
		{
			if (m_Person == null)
				return "";
			m_LastName = m_Person.getLastName();
			if (m_LastName == null)
				m_LastName = "";
		}
		return m_LastName;
	}

	/**
	 * Returns the Person entity's first name member.
	 * @return The Person entity's first name member. 
	 */
	public String getFirstName()
	{
		if (m_FirstName == null)
		{
			if (m_Person == null)
				return "";
			// Parts are joined with a space after the first and second only when each is non-null,
			// for example "Anna", null, "Maria" gives "Anna Maria".
			String[] name = { m_Person.getFirstName(), m_Person.getSecondName(), m_Person.getThirdName() };
			for (int n = 0; n < name.length; n++)
			{
				if (name[n] == null)
					name[n] = "";
				else if (n < name.length - 1)
					name[n] = name[n] + " ";
			}
			m_FirstName = name[0] + name[1] + name[2];
		}
		return m_FirstName;
	}

	/**
	 *  Returns the birth date (of the patient) as string.
	 * @return The birth date as string. 
	 */
	public String getBirthDate()
	{
		if (m_BirthDate == null)
		{
			// m_Person is not checked for null here, unlike the other getters; a date of 0 or less
			// gives an empty string.
			int dob = m_Person.getDateOfBirth ();
			if (dob > 0)
				m_BirthDate = RxTimeTools.formatDate(dob);
			else
				m_BirthDate = "";
		}
		return m_BirthDate;
	}
	
	public int getBirthDateAsInt() {
	    return m_Person.getDateOfBirth();
	}
	
	/**
	 * Returns the age (in years) of the patient.
	 * @return The age (in years) of the patient or an empty string if no birth date is set. 
	 */
	public String getAge()
	{
		int age;
		if (m_Age == null)
		{
			int dob = m_Person.getDateOfBirth ();
			if (dob > 0)
			{
				age = RxTimeTools.getAge(dob);
				// A negative age from a birth date in the future is shown as 0.
				if (age < 0) 
					age = 0;
				m_Age = Integer.toString(age);
			}
			else
				m_Age = "";
		}
		return m_Age;
	}
	
	/**
	 * Returns the Person entity's title member.
	 * @return The Person entity's title member. 
	 */
	public String getTitle()
	{
		if (m_Title == null)
		{
			if (m_Person == null)
				return  "";
			m_Title = m_Person.getTitle();
			if (m_Title == null)
				m_Title = "";
		}
		return m_Title;
	}
	
	/**
	 * Returns the Person entity's gender member.
	 * @return The Person entity's gender member. 
	 */
	public String getGender()
	{
		if (m_Gender == null)
		{
			if (m_Person == null)
				return "";
			m_Gender = m_Person.getGender();
			if (m_Gender == null)
				m_Gender = "";
		}
		return m_Gender;
	}

	/**
	 * Sets the member Person entity internally. The display cache is also cleared by this operation.
	 * @param person The Person bean reference. 
	 */
	public void setPerson(Person person)
	{
		// All cached display values depend on m_Person and must be cleared before it is replaced.
		m_DispID = null;
		m_DefaultPhoneNumber = null;
		m_Name = null;
		m_LastName = null;
		m_FirstName = null;
		m_BirthDate = null;
		m_Title = null;
		m_Gender = null;
		m_Age = null;
		m_Person = person;
	}
	
	public void setAddress(Address address) {
	    if (m_Addresses == null) {
	        m_Addresses = new LinkedList<Address>();
	    }
	    int addrType = address.getAddressType();
	    
	    // overwrite address instead of adding second one
	    for (ListIterator<Address> itr = m_Addresses.listIterator(); itr.hasNext(); )
        {
           // Every existing address of the same type is removed, so the list keeps one address per
           // type.
           int oldType = itr.next().getAddressType();
           if (addrType == oldType) {
               itr.remove();
           }
        }
        
	    // add address
        m_Addresses.add(address);
	}

	/**
	 * Sets the private key text for this person.
	 * @param key The private key as string. 
	 */
	public void setPrivateKey(String key) {
	    // A null or empty key leaves the stored key unchanged; it does not clear it.
	    if (key == null) {
	        return;
	    }
	    if (key.isEmpty()) {
	    	return;
	    }
	    
	    int beg = 0;
	    int len = key.length();
	    for (int n = AT_CLOUD_USER_PRV_KEY_FIRST; n <= AT_CLOUD_USER_PRV_KEY_LAST; n++)
	    {
	        // The key is split into chunks of LEN_StringValue characters over types 112 to 119;
	        // for example 600 characters fill 112 and 113 with 260 each and 114 with 80.
	        int end = Math.min(beg + LEN_StringValue, len);
	        // replaceAttribute cuts values longer than LEN_StringValue only, so full 260-character
	        // chunks are kept whole.
	        String s = key.substring(beg, end);
	        replaceAttribute(n, s);
	        beg = end;
	        
	        if (beg >= len) {
	            
	            if (n < AT_CLOUD_USER_PRV_KEY_LAST) {
	                
	                // mark remaining attributes for deletion (status 3)
	                for (int i = n + 1; i <= AT_CLOUD_USER_PRV_KEY_LAST; i++) {
	                    PersonAttrib oldAttrib = getAttrib(i);
	                    if (oldAttrib != null) {
	                        oldAttrib.setStatus(3);
	                        replaceAttrib(oldAttrib);
	                    }
	                }
	            }
	            break;
	        }
        }
	}
	
	/**
	 * Returns the private key from this person entity.
	 * @return The private key as string or null if not found. 
	 */
	public String getPrivateKey() {
        StringBuffer key = null;
        // Chunks are joined in type order; missing types are skipped and a null string value stops
        // the join.
        for (int n = AT_CLOUD_USER_PRV_KEY_FIRST; n <= AT_CLOUD_USER_PRV_KEY_LAST; n++)
        {
            PersonAttrib attr = getAttrib(n);
            if (attr != null && attr.getStatus() != 3) {
                String s = attr.getStringValue();
                if (s == null) {
                    break;
                }
                
                if (key == null) {
                    key = new StringBuffer(LEN_StringValue * 2);
                }
                key.append(s);
            }
        }
        
        if (key != null) {
            return key.toString();
        }
        return null;
    }
	
	/**
	 * Sets the public key text for this person.
	 * @param key The public key as string. 
	 */
	public void setPublicKey(String key) {
	    
	    if (key == null) {
            return;
        }
	    if (key.isEmpty()) {
	    	return;
	    }
        
        int beg = 0;
        int len = key.length();
        // Same chunking as the private key over types 121 to 124, so at most 4 chunks of
        // LEN_StringValue characters are stored.
        for (int n = AT_CLOUD_USER_PUB_KEY_FIRST; n <= AT_CLOUD_USER_PUB_KEY_LAST; n++)
        {
            int end = Math.min(beg + LEN_StringValue, len);
            String s = key.substring(beg, end);
            replaceAttribute(n, s);
            beg = end;
            
            if (beg >= len) {
                
                if (n < AT_CLOUD_USER_PUB_KEY_LAST) {
                    
                    // mark remaining attributes for deletion (status 3)
                    for (int i = n + 1; i <= AT_CLOUD_USER_PUB_KEY_LAST; i++) {
                        PersonAttrib oldAttrib = getAttrib(i);
                        if (oldAttrib != null) {
                            oldAttrib.setStatus(3);
                            replaceAttrib(oldAttrib);
                        }
                    }
                }
                break;
            }
        }
    }
	
	/**
	 * Returns the public key from this person entity.
	 * @return The public key as string or null if not found. 
	 */
	public String getPublicKey() {
        StringBuffer key = null;
        // Chunks are joined in type order; a null string value stops the join.
        for (int n = AT_CLOUD_USER_PUB_KEY_FIRST; n <= AT_CLOUD_USER_PUB_KEY_LAST; n++)
        {
            PersonAttrib attr = getAttrib(n);
            if (attr != null && attr.getStatus() != 3) {
                String s = attr.getStringValue();
                if (s == null) {
                    break;
                }
                
                if (key == null) {
                    key = new StringBuffer(LEN_StringValue * 2);
                }
                key.append(s);
            }
        }
        
        if (key != null) {
            return key.toString();
        }
        return null;
    }

	/**
	 * Returns the cloud subscriber user name for this person entity.
	 * @return The cloud user name as string or null if not found. 
	 */
    public String getCloudUserName() {
        String userName = null;
        PersonAttrib perAtt = getAttrib(AT_CLOUD_USER);
        if (perAtt != null) {
            userName = perAtt.getStringValue();
        }
        return userName;
    }
    
    /**
     * Sets the cloud subscriber user name for this person entity.
     * @param uname The user name as string. 
     */
    public void setCloudUserName(String uname) {
    	
    	// A null or empty name leaves the stored user name unchanged.
    	if (uname == null) {
            return;
        }
	    if (uname.isEmpty()) {
	    	return;
	    }
	    
        setAttrib(AT_CLOUD_USER, uname);
    }
    
    /**
     * Returns the cloud subscriber user password for this person entity.
     * @return The cloud user password as string or null if not found. 
     */
    public String getCloudPassword() {
        String pwd = null;
        PersonAttrib perAtt = getAttrib(AT_CLOUD_USER_PWD);
        if (perAtt != null) {
            pwd = perAtt.getStringValue();
        }
        return pwd;
    }
    
    /**
     * Sets the cloud subscriber user password for this person entity.
     * @param passwd The password as string. 
     */
    public void setCloudPassword(String passwd) {
    	
    	// A null or empty password leaves the stored password unchanged.
    	if (passwd == null) {
            return;
        }
	    if (passwd.isEmpty()) {
	    	return;
	    }
	    
        setAttrib(AT_CLOUD_USER_PWD, passwd);
    }
    
    /**
     * Sets the person ID of the Person entity.
     * @param nID The person ID to be set. 
     */
    public void setPersonID(int nID)
    {
        // Changes only the Person; person IDs already stored in attributes are not updated.
        if (m_Person != null)
        {
            m_Person.setPersonID(nID);
        }
    }
    
    /**
     * Returns the person ID.
     * @return The person ID. 
     */
    public int getPersonID()
    {
    	// Throws when no Person is set; setAttrib and replaceAttribute both call this.
    	return m_Person.getPersonID();
    }

}
