/*
 * Extends CPerson with a visit-access reason code, a primary provider, an optional list of
 * secondary providers and an image list of any type. getNumAssignments and isAssignedTo both look
 * at the primary provider and then the secondary ones, matching providers by person ID. toString
 * gives the last name followed by the first name.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.LinkedList;

import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class CPatient extends CPerson implements Serializable
{
	/**
	 * Recall channel codes 0 to 4; no method in this class refers to them.
	 */
	public static final int			RECALL_EMAIL		= 0;
	public static final int			RECALL_SMS			= 1;
	public static final int			RECALL_MAIL			= 2;
	public static final int			RECALL_PHONE		= 3;
	public static final int			RECALL_NONE			= 4;

	/**
	 * Access reason codes; setAccessReason stores any int without checking it against them.
	 */
	public static final int			ACCESS_NEW_PATIENT_EXAM				= 1;
	public static final int			ACCESS_URGENT_CONDITION				= 2;
	public static final int			ACCESS_RECALL_EXAM					= 3;
	public static final int			ACCESS_TREATMENT_RE_EVALUATION		= 4;
	public static final int			ACCESS_TREATMENT_IN_PROGRESS		= 5;
	public static final int			ACCESS_NO_VISIT						= 20;	// No patient visit going on
	public static final int			ACCESS_OFFICE_WORK					= 30;	// Patient data management (images, modifications, etc...)

	private int						m_AccessReason;
	private CPerson					m_Provider;
	private LinkedList<CPerson>		m_SecondaryProviders;

	private Object                  m_ImageList;

	@SuppressWarnings("unused")
	private CPatient()
	{}

	public CPatient(Person person, Address homeAddress)
	{
		m_Person = person;
	}

	public CPatient(Person person, LinkedList<PersonAttrib> personAttributes, LinkedList<Address> addresses)
	{
		super(person, personAttributes, addresses);
	}

	public CPatient(CPerson cperson)
	{
		super(cperson);
	}

	public void setImageList(Object list)
	{
		m_ImageList = list;
	}

	public Object getImageList()
	{
		return m_ImageList;
	}

	public void setAccessReason(int reason)
	{
		m_AccessReason = reason;
	}

	public int getAccessReason()
	{
		return m_AccessReason;
	}

	public void setProvider(CPerson cperson)
	{
		m_Provider = cperson;
	}

	public CPerson getProvider()
	{
		return m_Provider;
	}

	public String getProviderName(int displayOrder)
	{
		if (m_Provider != null)
		{
			return m_Provider.getName(displayOrder);
		}
		return "";
	}

	/**
	 * For example, a primary provider plus two secondary providers gives 3; duplicates are not
	 * removed, so a provider listed twice counts twice.
	 */
	public int getNumAssignments()
	{
		int num = 0;
		num += (m_Provider != null ? 1 : 0);
		if (m_SecondaryProviders != null)
			num += m_SecondaryProviders.size();
		return num;
	}

	/**
	 * Checks the primary provider first and searches the secondary list only when that fails,
	 * stopping at the first matching ID.
	 */
	public boolean isAssignedTo(int providerID)
	{
		boolean isAssigned = false;
		if (m_Provider != null)
		{
			if (m_Provider.getPersonID() == providerID)
				isAssigned = true;
		}

		if (!isAssigned)
		{
			if (m_SecondaryProviders != null)
			{
				for (CPerson provider : m_SecondaryProviders)
				{
					if (provider.getPersonID() == providerID)
					{
						isAssigned = true;
						break;
					}
				}
			}
		}
		return isAssigned;
	}

	public void addSecondaryProvider(CPerson cperson)
	{
		if (m_SecondaryProviders == null)
		{
			m_SecondaryProviders = new LinkedList<CPerson>();
		}

		// The same provider can be added more than once.
		m_SecondaryProviders.add(cperson);
	}

	public LinkedList<CPerson> getSecondaryProviders()
	{
		// Returns null if no secondary provider has been added.
		return m_SecondaryProviders;
	}


	public String getExternalID()
	{
		return m_Person.getExternalID();
	}

	@Override
	public String toString()
	{
		// If either name getter returns null, StringBuffer writes the text null in its place.
		String lastName = getLastName();
		String firstName = getFirstName();
		StringBuffer strbuf = new StringBuffer();

		strbuf.append(lastName);
		strbuf.append(" ");
		strbuf.append(firstName);

		return strbuf.toString();
	}
}
