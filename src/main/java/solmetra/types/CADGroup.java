/*
 * Wraps an ADGroup record together with an optional LDAP group name and organizational unit name
 * so both can be serialized together. The two names are set only through AddLDAPnames and stay
 * null until then. The wrapped group comes from the constructor or from updateContents.
 */
package solmetra.types;

import java.io.Serializable;

import solmetra.typesg.ADGroup;

public class CADGroup implements Serializable {
	
	public static final int			AT_GROUP_KEY_FIRST                  = 1;
	public static final int			AT_GROUP_KEY_LAST                   = 5;

	private ADGroup					m_ADGroup;
	
	 // LDAP group name and organizational unit
	String                          m_strADName;           
	String                          m_strOUName;
	

	public CADGroup(ADGroup ADGroup) {
		m_ADGroup = ADGroup;
	}
	
	public CADGroup() {
		m_strADName = null;
		m_strOUName = null;
		m_ADGroup = null;
	}



	public ADGroup getGroup() {
		return m_ADGroup;
	}
	
	// LDAP group name and Organizational unit
	public void AddLDAPnames(String strLDAPName, String strOUName)
	{
		m_strADName = strLDAPName;
		m_strOUName = strOUName;
	}
	
	public String GetLDAPADName()
	{
		return m_strADName;
	}
	
	public String GetLDAPOUName()
	{
		return m_strOUName;
	}

	/**
	 * Replaces only the wrapped group; the LDAP names already set on this object stay as they
	 * were.
	 */
	public void updateContents(CADGroup Group) {
		m_ADGroup = Group.m_ADGroup;
	}
}
