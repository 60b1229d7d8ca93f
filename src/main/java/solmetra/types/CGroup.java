/*
 * Pairs a group record with its list of permissions. getPermission scans the list in order and
 * returns the first entry whose code matches, or null when there is no list or no match.
 * updateContents takes the other wrapper's references, so both wrappers then share one list.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.LinkedList;

import solmetra.typesg.Group;
import solmetra.typesg.GroupPermission;

public class CGroup implements Serializable
{
	private Group						m_Group;
	private LinkedList<GroupPermission>	m_Permissions;

	public CGroup(Group group, LinkedList<GroupPermission> permissions)
	{
		m_Group = group;
		m_Permissions = permissions;
	}

	public Group getGroup()
	{
		return m_Group;
	}

	public LinkedList<GroupPermission> getPermissions()
	{
		return m_Permissions;
	}

	public GroupPermission getPermission(int permCode)
	{
		if (m_Permissions != null)
		{
			for (GroupPermission perm : m_Permissions)
			{
				if (perm.getPermissionCode() == permCode)
					return perm;
			}
		}
		return null;
	}

	public void updateContents(CGroup cgroup)
	{
		m_Group = cgroup.m_Group;
		m_Permissions = cgroup.m_Permissions;
	}
}
