/*
 * Pairs a LicUser record with its LicUserPerm entries, which are found by linear scans matched on
 * integer permission code. isDirty reports a change in the user or in any permission, and
 * permissionsEqual compares two users' permission sets regardless of order.
 */
package obrera.types;

import java.io.Serializable;
import java.util.LinkedList;

import obrera.typesg.LicUser;
import obrera.typesg.LicUserPerm;

public class CLicUser implements Serializable 
{
	private LicUser 	m_User;
	private LinkedList<LicUserPerm>	m_Permissions;

	public CLicUser()
	{
		m_User = new LicUser();
		m_Permissions = new LinkedList<LicUserPerm>();
	}

	public CLicUser(LicUser user, LinkedList<LicUserPerm> permissions)
	{
		m_User 			= user;
		m_Permissions 	= permissions;
	}

	/**
	 * Shares the source's LicUser and list objects, so changes made through either instance show
	 * in both; clone makes separate copies.
	 */
	public CLicUser(CLicUser cuser)
	{
		m_User 			= cuser.m_User;
		m_Permissions 	= cuser.m_Permissions;
	}

	/**
	 * Returns a deep clone
	 */
	@Override
	public CLicUser clone()
	{
		LicUser 	user = new LicUser(m_User);
		// A null permission list stays null in the copy rather than becoming empty.
		LinkedList<LicUserPerm>	permissions = (m_Permissions == null) ? null : new LinkedList<LicUserPerm>();

		if(m_Permissions != null)
		for(LicUserPerm permission : m_Permissions)
		{
			LicUserPerm	perm = new LicUserPerm(permission);
			permissions.add(perm);
		}
		return new CLicUser(user, permissions);
	}
	
	public boolean isDirty()
	{
		// Prüfen ob Teilobjekte geändert worden sind
		boolean bDirty = m_User.isDirty();

		// Prüfen ob Teilobjekte geändert worden sind
		if(m_Permissions != null && !bDirty)
		{
			// The list is scanned only when the user record is clean; a null list counts as
			// unchanged.
			for(LicUserPerm l : m_Permissions)
			{
				if(l.isDirty())
				{
					bDirty = true;
					break;
				}
			}
		}
		return bDirty;
	}

	public boolean permissionsEqual(CLicUser cuser, boolean setClean)
	{
		if(cuser.m_Permissions == null)
			if(m_Permissions == null)
				return true;
			else
				return false;

		if(m_Permissions == null)
			return false;

		int size1 = m_Permissions.size(); 
		int size2 = cuser.m_Permissions.size();

		if(size1 != size2)
			return false;

		// Lookup by code makes order irrelevant: {5 status 1, 7 status 0} equals {7 status 0, 5
		// status 1}. With setClean the other user's entries are cleaned as they match, so a later
		// mismatch returns false after earlier ones were already cleaned.
		for(LicUserPerm lup1 : m_Permissions)
		{
			// Prüfen ob die beiden Permissions den gleichen Wert haben
			LicUserPerm lup2 = cuser.getPermission(lup1.getPermissionCode());

			if(lup2 == null)
				return false;
			if(lup2.getStatus() != lup1.getStatus())
				return false;
			if(setClean)
				lup2.setClean();	// Set the other user's permission clean
		}
		return true;
	}
	
	public boolean hasPermission(PermissionCode permissionCode)
	{
		for(LicUserPerm permission : m_Permissions)
		{
			// Only the presence of the code counts; the entry's status is not looked at.
			if(permission.getPermissionCode() == permissionCode.intValue())
				return true;
		}
		return false;
	}

	public LicUser getUser() {
		return m_User;
	}

	public int getUserID() {
		return m_User.getUserID();
	}

	public LinkedList<LicUserPerm> getPermissions()
	{
		return m_Permissions; 
	}

	public void setPermissions(LinkedList<LicUserPerm> permissions)
	{
		m_Permissions = permissions; 
	}

	public LicUserPerm getPermission(int code)
	{
		if(m_Permissions != null)
		{
			for(LicUserPerm tmp : m_Permissions)
			{
				if(tmp.getPermissionCode() == code)
					return tmp;
			}
		}
		return null; 
	}
	
	public void addPermission(LicUserPerm permission)
	{
		if(m_Permissions == null)
			m_Permissions = new LinkedList<LicUserPerm>();
		m_Permissions.add(permission);
	}
}
