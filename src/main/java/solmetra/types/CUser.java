package solmetra.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import solmetra.typesg.Assignment;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/**
 * Holds the various aspects of a User and Person.
 * 
 * A CUser is composed of a User, a CPerson, a list of GroupMemberships and a list of permissions.
 * It may also hold a list of Assignments. The CUser also includes convenience functions for accessing
 * elements of its sub objects.
 */
public class CUser implements Serializable
{
	/**
	 * PERMISSION CODES
	 */

	public static final int PERM_ALL = 1 ;

	/**
	 * Permission codes are compared with hasPermission; PERM_ALL grants every code.
	 */
	public static final int PERM_MANAGE_GLOBAL_SETTINGS = 20 ;
	public static final int PERM_MANAGE_USERS = 21 ;
	public static final int PERM_MANAGE_TOOLBARS = 22 ;
	public static final int PERM_MANAGE_MATERIALS = 30;
	public static final int PERM_VIEW_CLINIC_STATUS = 40 ;
	public static final int PERM_CONFIGURE_CLINIC = 41 ;
        public static final int PERM_VIEW_OWN_DEVICE = 140;
        public static final int PERM_VIEW_ALL_DEVICES = 141;
        public static final int PERM_VIEW_DIAGNOSTIC_LOG = 142;
        public static final int PERM_VIEW_DEVICE_SUMMARY = 143;
        public static final int PERM_EDIT_SERVICE_HISTORY = 144;
	public static final int PERM_VIEW_REPORTS = 45 ;
	public static final int PERM_CONFIGURE_REPORTS = 46 ;
	public static final int PERM_ASSIGN_PATIENTS = 50 ;
	public static final int PERM_MANAGE_TEMPLATE_PATIENTS = 51 ;
	public static final int PERM_VIEW_PATIENTS = 52 ;
	public static final int PERM_UPDATE_PATIENTS = 53 ;
	public static final int PERM_VIEW_ALL_PATIENTS = 54 ;
	public static final int PERM_UPDATE_ALL_PATIENTS = 55 ;
	public static final int PERM_PRINT_DEMOGRAPHCIS = 56 ;
	public static final int PERM_ADD_PATIENTS = 57 ;
	public static final int PERM_INACTIVATE_PATIENTS = 58 ;
	public static final int PERM_MANAGE_CLINICAL_CONTENT = 60 ;
	public static final int PERM_VIEW_CLINICAL_INFO = 61 ;
	public static final int PERM_UPDATE_CLINICAL_INFO = 62 ;
	public static final int PERM_PRINT_CLINICAL_INFO = 63 ;
	public static final int PERM_MANAGE_TEMPLATES = 70 ;
	public static final int PERM_CAPTURE_XRAY = 71 ;
	public static final int PERM_IMPORT_IMAGE = 72 ;
	public static final int PERM_EXPORT_IMAGE = 73 ;
	public static final int PERM_CAPTURE_XRAY_WITHOUT_APPROVAL = 74 ;
	public static final int PERM_DELETE_IMAGE = 75 ;
	public static final int PERM_MOVE_IMAGE = 76 ;
	public static final int PERM_INACTIVATE_IMAGE = 77 ;
	public static final int PERM_DELETE_STUDY = 78;
	public static final int PERM_CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL = 79;
	public static final int PERM_CAPTURE_TWAIN = 80;
	public static final int PERM_VIEW_APP_BOOK = 90;
	public static final int PERM_APPROVE_CLINICAL_INFO = 100 ;
        public static final int PERM_VIEW_WORKLIST = 150;
	public static final int PERM_VIEW_FIND_BY_IMAGE = 151;
	public static final int PERM_VIEW_QR = 152;

	public static final int PERM_ACCESS_PATIENTS = 160;
    public static final int PERM_ACCESS_FILES = 161;
    public static final int PERM_ACCESS_BOOK = 162;
    public static final int PERM_ACCESS_RECORD = 163;
    public static final int PERM_ACCESS_2D_IMAGING = 164;
    public static final int PERM_ACCESS_3D_IMAGING = 165;
    public static final int PERM_ACCESS_CLINIC = 166;
    public static final int PERM_ACCESS_REPORT = 167;
    public static final int PERM_ACCESS_ADMIN = 168;

    public static final int PERM_BYPASS_MDH_REVIEW = 170;
    public static final int PERM_RECORD_WITHOUT_TXPLAN = 171;
    public static final int PERM_BYPASS_IMG_INTERPR_LOCKDOWN = 172;
    
	/**
	 * ID's for common entities in the database
	 */
	public static final int UID_ADMINISTRATOR = 1 ;
	public static final int UID_DEFAULT_USER = 2 ;
	public static final int GID_ADMINISTRATOR = 1 ;
	
	/**
	 * Event codes
	 */

	public static final int EVENT_LOGIN = 1 ;
	public static final int EVENT_LOGOUT = 2 ;
	public static final int EVENT_PASSWORD_CHANGED = 3 ;
	public static final int EVENT_PATIENT_SELECTED = 4 ;
	public static final int EVENT_CLINICAL_INFO_PRINTED = 5 ;
    public static final int EVENT_USER_LOCKED = 6 ;

	/**
	 * Constructor for CUser object.
	 */
	private CUser()
	{
		super() ;
	}

	/**
	 * Convenience method that gets the associated CPerson's full name for the User.
	 * @return The CPerson's full descriptive name.
	 */
	public String getName()
	{
		// Throws NullPointerException when there is no CPerson, unlike getPersonID.
		return m_CPerson.getName(1) ;
	}

        public String getFirstName() {
            return m_CPerson.getPerson().getFirstName();
        }
        
        public String getLastName() {
            return m_CPerson.getPerson().getLastName();            
        }
        
        public String getTitle() {
            return m_CPerson.getTitle();
        }
             
	/**
	 * Convenience method that gets the associated CPerson's ID.
	 * @return The CPerson's ID, or -1 if there is no CPerson
	 */
	public int getPersonID()
	{
		int nID = -1 ;

		if ( m_CPerson != null )
		{
			nID = m_CPerson.getPerson().getPersonID() ;
		}

		return nID ;
	}
	/*
	 * Functions to retrieve and set the User's underlying sub objects.
	 */

	/**
	 * Whatever the user can do
	 * @return List of permissions
	 */
	public int[] getPermissions()
	{
		return m_Permissions ;
	}
	
	/**
	 * Retrieves the list of group memberships the user has
	 * @return List of group memberships
	 */
	public LinkedList<GroupMembership> getGroupMemberships()
	{
		return m_GroupMemberships ;
	}

	/**
	 * Sets the underlying User object.
	 * @param userInstance The object to set as the base User object.
	 */
	public void setUser( User userInstance )
	{
		m_User = userInstance ;
	}

	/**
	 * Sets the List of GroupMemberships for the User.
	 * Also clears all permissions for the User.
	 * @param groupmemberships The set of new GroupMemberships which to set.
	 */
	public void setGroupMemberships( LinkedList<GroupMembership> groupmemberships )
	{
		m_GroupMemberships = groupmemberships ;
		m_Permissions = null ;
	}

	/**
	 * Sets the collective permissions of the User.
	 * @param permissions The set of permissions to assign to the User.
	 */
	public void setPermissions( int[] permissions )
	{
		m_Permissions = permissions ;
	}

	/**
	 * Sets the List of Assignments of this User.
	 * @param assignments The set of new Assignments to assign to the User.
	 */
	public void setAssignments( LinkedList<Assignment> assignments )
	{
		m_Assignments = assignments ;
	}

	/**
	 * Adds an Assignment to the User object. Creates a new Assignment list if one does not exist yet.
	 * @param assignment The new Assignment which to add to the User.
	 */
	public void addAssignment( Assignment assignment )
	{
		if ( m_Assignments == null )
		{
			m_Assignments = new LinkedList<Assignment>() ;
		}

		m_Assignments.add(assignment) ;
	}

	/**
	 * Retrieves the list of Assignments of this User.
	 * @return The list of Assignments, or null if the user has none.
	 */
	public LinkedList<Assignment> getAssignments()
	{
		return m_Assignments ;
	}
	
	/**
	 * Takes over the user, permissions, group memberships and person of another CUser instance. The objects are shared, not copied.
	 * @param cuser The CUser whose contents to take.
	 */
	public void updateContents( CUser cuser )
	{
        // Throws NullPointerException if either instance has no CPerson. Assignments and the
        // cached group names are not taken over.
        System.out.println("lib resourcs:types:CUser old CUser " + m_CPerson.getCloudUserName()
                + " new CUser " + cuser.m_CPerson.getCloudUserName());

		m_User = cuser.m_User ;
		m_Permissions = cuser.m_Permissions ;
		m_GroupMemberships = cuser.m_GroupMemberships ;
		m_CPerson = cuser.m_CPerson ;
	}

	/*
	 * Convenience utility functions.
	 */

	/**
	 * Determines whether or not a User is a Provider.
	 * @return Whether or not ths User is a Provider.
	 */
	public boolean isProvider()
	{
		boolean bProvider = false ;

		if (m_CPerson != null)
		{
			// Attribute type 2 on the person holds the provider flag; any non-zero value means
			// provider.
			PersonAttrib attrib = m_CPerson.getAttrib( CPerson.AT_IS_PROVIDER );

			if ( attrib != null && attrib.getIntValue() != 0 )
			{
				bProvider = true ;
			}
		}

		return bProvider ;
	}

	/**
	 * Determines whether the User is assigned to a certain patient.
	 * @param patient_id The unique ID of the patient which to check for the association.
	 * @param bPrimaryOnly Whether only primary assignments count.
	 * @return Whether or not the User is assigned to the patient.
	 */
	public boolean isAssignedTo( int patient_id, boolean bPrimaryOnly )
	{
		boolean bAssigned = false ;

		if ( m_Assignments != null )
		{
			Iterator<Assignment> it = m_Assignments.iterator() ;

			while ( it.hasNext() )
			{
				Assignment assignment = it.next() ;

				if ( assignment.getPatientID() == patient_id )
				{
					// Without bPrimaryOnly, any assignment to the patient counts; with it, only
					// those whose primary flag is non-zero.
					if ( !bPrimaryOnly || assignment.getIsPrimary() != 0 )
					{
						bAssigned = true ;
						break ;
					}
				}
			}
		}

		return bAssigned ;
	}

	/**
	 * Removes all of the User's assignments for a given patient.
	 * @param patient_id
	 */
	public void removeAssignments( int patient_id )
	{
		Assignment assignment ;
		ListIterator<Assignment> itr ;

		if ( m_Assignments != null )
		{
			// Removal goes through the iterator, which avoids ConcurrentModificationException
			// while iterating.
			itr = m_Assignments.listIterator() ;

			while ( itr.hasNext() )
			{
				assignment = itr.next() ;

				if ( assignment.getPatientID() == patient_id )
				{
					itr.remove() ;
				}
			}
		}
	}

	/**
	 * Checks whether or not the User is a member of a given Group.
	 * @param group
	 * @return Whether or not the User is a member of the parameter Group.
	 */
	public boolean isMember( int group )
	{
		boolean member = false ;
		GroupMembership membership ;

		if ( m_GroupMemberships != null )
		{
			Iterator<GroupMembership> it = m_GroupMemberships.iterator() ;

			while ( it.hasNext() )
			{
				membership = it.next() ;

				// Membership status is not checked here, unlike in getGroupNames.
				if ( membership.getGroupID() == group )
				{
					member = true ;

					break ;
				}
			}
		}

		return member ;
	}

	/**
	 * Convenience function to obtain the GroupMembership that links the User to a parameter group.
	 * @param group The group which is queried for information on the linked Membership
	 * @return The GroupMembership object, or null if not
	 */
	public GroupMembership getMembership( int group )
	{
		GroupMembership membership ;

		if ( m_GroupMemberships != null )
		{
			Iterator<GroupMembership> it = m_GroupMemberships.iterator() ;

			while ( it.hasNext() )
			{
				membership = it.next() ;

				if ( membership.getGroupID() == group ) {
					return membership;
				}
			}
		}

		return null;
	}

	/**
	 * Convenience method that returns whether the User has a requested permission.
	 * It does this by querying the existing list for the parameter permission.
	 * @param nPermCode The internal permission code.
	 * @return Whether or not the User has the effective permission.
	 */
	public boolean hasPermission( int nPermCode )
	{
		boolean ret = false ;

		if ( m_Permissions != null )
		{
			for ( int n = 0, nLen = m_Permissions.length ; !ret && n < nLen ; n ++ )
			{
				// A PERM_ALL entry grants every code. A null permission array grants nothing.
				if ( m_Permissions[n] == nPermCode || m_Permissions[n] == PERM_ALL )
				{
					ret = true ;
				}
			}
		}

		return ret ;
	}

	public void resetGroupNames() {
		m_GroupNames = null;
	}

	/**
	 * Builds a comma-separated list of names for active memberships (status 1) and caches it. The
	 * cache is not refreshed when memberships or cgroups change, so callers must call
	 * resetGroupNames. An empty result is not cached, so the next call rebuilds it.
	 */
	public String getGroupNames(LinkedList<CGroup> cgroups) {

		if(m_GroupMemberships == null) {
			return "";
		}

	 	if(m_GroupNames == null) {
			StringBuffer names = new StringBuffer(200);
        
			for(GroupMembership membership : m_GroupMemberships)
			{
				if ( membership.getStatus() != 1 ) {
                    continue;
                }
            
				int id = membership.getGroupID();
            
				for(CGroup cgroup : cgroups)
				{
					Group group = cgroup.getGroup() ;

					if(group.getGroupID() == id) {
						if(names.length() > 0) 
							names.append(", ");
						names.append(group.getGroupName());
					}
				}
			}

			if(names.length() == 0)
				return "";

			m_GroupNames = names.toString(); //cache it
		}

		return m_GroupNames;
	}

	/**
	 * Returns only the cached value, so it is empty until the list version has built it.
	 */
	public String getGroupNames() {	
		if(m_GroupNames == null) {
			return "";
		}
		else
			return m_GroupNames;
	}

	/**
	 * User object.
	 */
	private User m_User ;

	/**
	 * Person object.
	 */
	private CPerson m_CPerson ;

	/**
	 * List of group memberships to which this User belongs.
	 */
	private LinkedList<GroupMembership> m_GroupMemberships ;

	/**
	 * Cached list of group names
	 */
	private String m_GroupNames ;

        /**
         * User lock flag
         */
        private boolean m_bLockUser = false;

	/**
	 * User lock counter
	 */
	private int m_nUserLockCounter;

	/**
	 * Patient assignments of the User.
	 */
	private LinkedList<Assignment> m_Assignments ;

	/**
	 * List of the set of permissions to which a User has been assigned.
	 */
	private int[] m_Permissions ;

	/**
	 * Constructor for CUser object.
	 */
	public CUser( CPerson cperson, User user, LinkedList<GroupMembership> groupmemberships, int[] permissions )
	{
		super() ;

		m_CPerson = cperson ;
		m_User = user ;
		m_GroupMemberships = groupmemberships ;
		m_Permissions = permissions ;
	}

	/**
	 * Fetches the underlying CPerson instance of this CUser.
	 */
	public CPerson getCPerson()
	{
		return m_CPerson ;
	}

	public User getUser()
	{
		return m_User ;
	}
}
