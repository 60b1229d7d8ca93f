/*
 * Stands in for the application server's IResourceProxy (solmetra.iserver): persons, patients,
 * users, groups and permissions, workstations, clinics and assignments, kept in the replacement's
 * in-memory store (rxserver.RxStore). One object per session (current user, selected patient and
 * workstation belong to the session). Only the members that the client calls.
 */
package rxserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Assignment;
import solmetra.typesg.Clinic;
import solmetra.typesg.Device;
import solmetra.typesg.DeviceGroup;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.GroupPermission;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.Room;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;

public class ResourceService {

	static final String PERSON = "Person";
	static final String ATTRIB = "PersonAttrib";
	static final String ADDRESS = "Address";
	static final String PATIENT = "Patient";
	static final String USER = "User";
	static final String GROUP = "Group";
	static final String PERMISSION = "GroupPermission";
	static final String MEMBERSHIP = "GroupMembership";

	private final RxStore m_Store;
	private CUser m_CurrentUser;
	private CPatient m_SelectedPatient;
	private Device m_ClientPC;

	public ResourceService(RxStore store) {
		m_Store = store;
	}

	/* ---- session ---- */

	/** Registers the workstation under its name (once) and keeps it as this session's client PC. */
	public Device setClientName(String name) {
		synchronized (m_Store) {
			Device query = new Device();
			query.setDeviceName(name);
			LinkedList<Device> found = m_Store.select("Device", query, false);
			if (found.isEmpty()) {
				Device device = new Device();
				device.setDeviceName(name);
				m_ClientPC = m_Store.insert("Device", "setDeviceID", device);
			} else {
				m_ClientPC = found.getFirst();
			}
			return m_ClientPC;
		}
	}

	public Device getClientPC() {
		return m_ClientPC;
	}

	public void setCurrentUser(CUser user) {
		m_CurrentUser = user;
	}

	public void setSelectedPatient(CPatient patient) {
		m_SelectedPatient = patient;
	}

	public LinkedList<Device> getDevices(Device query) {
		return m_Store.select("Device", query, false);
	}

	public Device updateDevice(Device oldDevice, Device newDevice) {
		newDevice.setDeviceID(oldDevice.getDeviceID());
		return m_Store.replace("Device", "getDeviceID", newDevice);
	}

	public LinkedList<DeviceGroup> selectDeviceGroup(DeviceGroup query) {
		return m_Store.select("DeviceGroup", query, false);
	}

	public LinkedList<Room> getRooms(Room query) {
		return m_Store.select("Room", query, false);
	}

	public Room insertRoom(Room room) {
		return m_Store.insert("Room", "setRoomID", room);
	}

	public Room updateRoom(Room oldRoom, Room newRoom) {
		newRoom.setRoomID(oldRoom.getRoomID());
		return m_Store.replace("Room", "getRoomID", newRoom);
	}

	/* ---- persons and patients ---- */

	public LinkedList<Person> selectPerson(Person query) {
		return m_Store.select(PERSON, query, false);
	}

	public ArrayList<CPatient> selectCPatient(Person query, boolean caseSensitive, String searchText) {
		synchronized (m_Store) {
			ArrayList<CPatient> result = new ArrayList<CPatient>();
			for (Person person : m_Store.<Person>select(PERSON, query, caseSensitive)) {
				if (m_Store.map(PATIENT).containsKey(person.getPersonID()))
					result.add(new CPatient(loadCPerson(person)));
			}
			return result;
		}
	}

	public ArrayList<CPatient> getCPatients() {
		return selectCPatient(null, false, null);
	}

	public CPatient insertCPatient(CPatient patient) {
		synchronized (m_Store) {
			storeCPerson(patient, true);
			m_Store.map(PATIENT).put(patient.getPersonID(), Boolean.TRUE);
			return patient;
		}
	}

	public CPatient updateCPatient(CPatient oldPatient, CPatient newPatient) {
		updateCPerson(oldPatient, newPatient);
		return newPatient;
	}

	public void updateCPerson(CPerson oldPerson, CPerson newPerson) {
		synchronized (m_Store) {
			newPerson.setPersonID(oldPerson.getPersonID());
			storeCPerson(newPerson, false);
		}
	}

	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib query) {
		return m_Store.select(ATTRIB, query, true);
	}

	public PersonAttrib insertPersonAttrib(PersonAttrib attrib) {
		return m_Store.insert(ATTRIB, "setAttribID", attrib);
	}

	public PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib, PersonAttrib newAttrib) {
		newAttrib.setAttribID(oldAttrib.getAttribID());
		return m_Store.replace(ATTRIB, "getAttribID", newAttrib);
	}

	/** Stores the person with its attributes and addresses, under a new id when asked. */
	private void storeCPerson(CPerson cperson, boolean newId) {
		Person person = cperson.getPerson();
		if (newId)
			m_Store.insert(PERSON, "setPersonID", person);
		else
			m_Store.replace(PERSON, "getPersonID", person);
		int personId = person.getPersonID();
		m_Store.delete(ATTRIB, "getPersonID", personId);
		if (cperson.getAttributes() != null) {
			for (PersonAttrib attrib : cperson.getAttributes()) {
				attrib.setPersonID(personId);
				m_Store.replace(ATTRIB, "getAttribID", attrib);
			}
		}
		m_Store.delete(ADDRESS, "getParentID", personId);
		if (cperson.getAddresses() != null) {
			for (Address address : cperson.getAddresses()) {
				address.setParentID(personId);
				m_Store.replace(ADDRESS, "getAddressID", address);
			}
		}
	}

	private CPerson loadCPerson(Person person) {
		PersonAttrib qa = new PersonAttrib();
		qa.setPersonID(person.getPersonID());
		Address qd = new Address();
		qd.setParentID(person.getPersonID());
		return new CPerson(person, m_Store.<PersonAttrib>select(ATTRIB, qa, true),
				m_Store.<Address>select(ADDRESS, qd, true));
	}

	/* ---- users, groups, permissions ---- */

	/** The user that matches the query; an unknown user is an error. */
	public User getUser(User query) throws Exception {
		LinkedList<User> users = selectUser(query);
		if (users.isEmpty())
			throw new Exception("Unknown user " + query.getUsername());
		return users.getFirst();
	}

	public LinkedList<User> selectUser(User query) {
		return m_Store.select(USER, query, true);
	}

	public CUser getCUser(User user) throws Exception {
		synchronized (m_Store) {
			User saved = m_Store.find(USER, "getUserID", user.getUserID());
			if (saved == null)
				throw new Exception("Unknown user " + user.getUsername());
			Person person = m_Store.find(PERSON, "getPersonID", saved.getPersonID());
			GroupMembership qm = new GroupMembership();
			qm.setUserID(saved.getUserID());
			LinkedList<GroupMembership> memberships = m_Store.select(MEMBERSHIP, qm, true);
			return new CUser(person == null ? null : loadCPerson(person), saved, memberships, getPermissions(memberships));
		}
	}

	public CUser insertUser(CUser cuser) throws Exception {
		synchronized (m_Store) {
			storeCPerson(cuser.getCPerson(), true);
			User user = cuser.getUser();
			user.setPersonID(cuser.getCPerson().getPersonID());
			m_Store.insert(USER, "setUserID", user);
			storeMemberships(user.getUserID(), cuser.getGroupMemberships());
			return getCUser(user);
		}
	}

	public CUser updateUser(CUser oldUser, CUser newUser) throws Exception {
		synchronized (m_Store) {
			User user = newUser.getUser();
			user.setUserID(oldUser.getUser().getUserID());
			if (newUser.getCPerson() != null) {
				if (oldUser.getCPerson() != null)
					newUser.getCPerson().setPersonID(oldUser.getCPerson().getPersonID());
				storeCPerson(newUser.getCPerson(), newUser.getCPerson().getPersonID() == 0);
				user.setPersonID(newUser.getCPerson().getPersonID());
			}
			m_Store.replace(USER, "getUserID", user);
			if (newUser.getGroupMemberships() != null)
				storeMemberships(user.getUserID(), newUser.getGroupMemberships());
			return getCUser(user);
		}
	}

	private void storeMemberships(int userId, LinkedList<GroupMembership> memberships) {
		m_Store.delete(MEMBERSHIP, "getUserID", userId);
		if (memberships != null) {
			for (GroupMembership membership : memberships) {
				membership.setUserID(userId);
				m_Store.replace(MEMBERSHIP, "getMembershipID", membership);
			}
		}
	}

	public void insertUserEvent(UserEvent event) {
		m_Store.insert("UserEvent", "setEventID", event);
	}

	/** The permission codes of the active groups of the memberships. */
	public int[] getPermissions(LinkedList<GroupMembership> memberships) {
		synchronized (m_Store) {
			TreeSet<Integer> codes = new TreeSet<Integer>();
			if (memberships != null) {
				for (GroupMembership membership : memberships) {
					if (membership.getStatus() != 1)
						continue;
					GroupPermission query = new GroupPermission();
					query.setGroupID(membership.getGroupID());
					for (GroupPermission permission : m_Store.<GroupPermission>select(PERMISSION, query, true))
						codes.add(permission.getPermissionCode());
				}
			}
			int[] result = new int[codes.size()];
			int n = 0;
			for (Integer code : codes)
				result[n++] = code;
			return result;
		}
	}

	public LinkedList<Group> selectGroup(Group query) {
		return m_Store.select(GROUP, query, false);
	}

	public LinkedList<CGroup> selectCGroups() {
		synchronized (m_Store) {
			LinkedList<CGroup> result = new LinkedList<CGroup>();
			for (Group group : m_Store.<Group>table(GROUP)) {
				GroupPermission query = new GroupPermission();
				query.setGroupID(group.getGroupID());
				result.add(new CGroup(group, m_Store.<GroupPermission>select(PERMISSION, query, true)));
			}
			return result;
		}
	}

	/** Stores the group with its permissions under a new id. */
	public CGroup insertGroup(CGroup cgroup) {
		synchronized (m_Store) {
			m_Store.insert(GROUP, "setGroupID", cgroup.getGroup());
			storePermissions(cgroup);
			return cgroup;
		}
	}

	public CGroup updateGroup(CGroup oldGroup, CGroup newGroup) {
		synchronized (m_Store) {
			newGroup.getGroup().setGroupID(oldGroup.getGroup().getGroupID());
			m_Store.replace(GROUP, "getGroupID", newGroup.getGroup());
			storePermissions(newGroup);
			return newGroup;
		}
	}

	private void storePermissions(CGroup cgroup) {
		int groupId = cgroup.getGroup().getGroupID();
		m_Store.delete(PERMISSION, "getGroupID", groupId);
		if (cgroup.getPermissions() != null) {
			for (GroupPermission permission : cgroup.getPermissions()) {
				permission.setGroupID(groupId);
				m_Store.replace(PERMISSION, "getPermissionID", permission);
			}
		}
	}

	public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib query) {
		return m_Store.select("GroupAttrib", query, true);
	}

	public GroupAttrib updateGroupAttrib(GroupAttrib oldAttrib, GroupAttrib newAttrib) {
		newAttrib.setAttribID(oldAttrib.getAttribID());
		return m_Store.replace("GroupAttrib", "getAttribID", newAttrib);
	}

	/* ---- clinics and assignments ---- */

	public LinkedList<Clinic> selectClinics(String nameFill) {
		Clinic query = new Clinic();
		query.setClinicName(nameFill);
		return m_Store.select("Clinic", query, false);
	}

	public int insertClinic(Clinic clinic) {
		return m_Store.insert("Clinic", "setClinicID", clinic).getClinicID();
	}

	public void updateClinic(Clinic oldClinic, Clinic newClinic) {
		newClinic.setClinicID(oldClinic.getClinicID());
		m_Store.replace("Clinic", "getClinicID", newClinic);
	}

	public LinkedList<Assignment> selectAssignments(Assignment query) {
		return m_Store.select("Assignment", query, true);
	}

	public Assignment insertAssignment(Assignment assignment) {
		return m_Store.insert("Assignment", "setAssignmentID", assignment);
	}

	public Assignment updateAssignment(Assignment oldAssignment, Assignment newAssignment) {
		newAssignment.setAssignmentID(oldAssignment.getAssignmentID());
		return m_Store.replace("Assignment", "getAssignmentID", newAssignment);
	}

	/** The patients of the assignments. */
	public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments) {
		synchronized (m_Store) {
			LinkedList<CPatient> result = new LinkedList<CPatient>();
			for (Assignment assignment : assignments) {
				Person person = m_Store.find(PERSON, "getPersonID", assignment.getPatientID());
				if (person != null && m_Store.map(PATIENT).containsKey(person.getPersonID()))
					result.add(new CPatient(loadCPerson(person)));
			}
			return result;
		}
	}

	public void deletePatientsAssignments(int patientId) {
		synchronized (m_Store) {
			Iterator<Assignment> it = m_Store.<Assignment>table("Assignment").iterator();
			while (it.hasNext()) {
				if (it.next().getPatientID() == patientId)
					it.remove();
			}
		}
	}

	/** No database file: the server keeps its data in memory. */
	public String getFirebirdDBInfo() {
		return null;
	}
}
