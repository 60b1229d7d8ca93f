/*
 * Stands in for the application server's IResourceProxy (solmetra.iserver): persons, patients,
 * users, groups and permissions, workstations and the clinic's devices (rooms, groups, diagnostic
 * and ergonomics events, maintenance, unit settings, alerts and triggers), clinics and assignments,
 * kept in the replacement's
 * in-memory store (rxserver.RxStore). One object per session (current user, selected patient and
 * workstation belong to the session). Only the members that the client calls.
 */
package rxserver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;

import garrerex.DentalUnitEvent;

import solmetra.types.CDevice;
import solmetra.types.CErgoSummary;
import solmetra.types.CGroup;
import solmetra.types.CMaintenanceEntry;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CSessionData;
import solmetra.types.CUnitSett;
import solmetra.types.CUser;
import solmetra.types.ErgoEvent;
import solmetra.types.InfoPage;
import solmetra.types.TriggerMessage;
import solmetra.types.TriggerParameters;
import solmetra.typesg.Address;
import solmetra.typesg.Assignment;
import solmetra.typesg.Clinic;
import solmetra.typesg.DevGroupMember;
import solmetra.typesg.Device;
import solmetra.typesg.DeviceAlertCfg;
import solmetra.typesg.DeviceGroup;
import solmetra.typesg.DiagnosticEvent;
import solmetra.typesg.FloorName;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.GroupPermission;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.PromaxConfiguration;
import solmetra.typesg.Room;
import solmetra.typesg.UnitSett;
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
				device.setDeviceType(1);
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

	/** The user, patient and workstation of each open session of the server. */
	public LinkedList<CSessionData> getSessions() {
		LinkedList<CSessionData> result = new LinkedList<CSessionData>();
		synchronized (m_Store) {
			for (Object session : m_Store.map("Session").values()) {
				ResourceService service = (ResourceService) session;
				result.add(new CSessionData(service.m_CurrentUser, service.m_SelectedPatient, service.m_ClientPC));
			}
		}
		return result;
	}

	/* ---- devices, rooms and floor plans ---- */

	public LinkedList<Device> getDevices(Device query) {
		return m_Store.select("Device", query, false);
	}

	public Device updateDevice(Device oldDevice, Device newDevice) {
		return m_Store.update("Device", "getDeviceID", oldDevice, newDevice);
	}

	/** Status 0: the device is no longer in use and leaves the device lists. */
	public Device inactivateDevice(Device device) {
		Device inactive = new Device(device);
		inactive.setStatus(0);
		return m_Store.update("Device", "getDeviceID", device, inactive);
	}

	/**
	 * The devices in use (status 1). Units are learned first as the application server learns them:
	 * the ones that the device server on this machine holds, and the unit that a workstation reaches
	 * directly (local setting 50). A unit is connected while the device server holds it or, reached
	 * directly, while it takes a connection.
	 */
	public LinkedList<CDevice> getCDevices() {
		return getCDevices(null);
	}

	public LinkedList<CDevice> getCDevices(LinkedList<CDevice> ignoredDevices) {
		TreeSet<Integer> ignored = new TreeSet<Integer>();
		if (ignoredDevices != null) {
			for (CDevice device : ignoredDevices)
				ignored.add(device.getDeviceID());
		}
		java.util.HashSet<String> connected = learnUnits();
		LinkedList<CDevice> result = new LinkedList<CDevice>();
		for (Device device : getDevices(null)) {
			if (device.getStatus() == 1 && !ignored.contains(device.getDeviceID()))
				result.add(new CDevice(device, connected.contains(device.getIpAddress()) ? CDevice.STATUS_OK : CDevice.STATUS_NO_CONNECTION));
		}
		return result;
	}

	/**
	 * Stores each unit learned (kind, address, name and firmware version) as a device in use, and
	 * gives the addresses of those that are connected now.
	 */
	private java.util.HashSet<String> learnUnits() {
		java.util.HashSet<String> connected = new java.util.HashSet<String>();
		LinkedList<String[]> units = askDeviceServer();
		LinkedList<String> direct = new LinkedList<String>();
		for (ralradex.typesg.LocalSetting setting : m_Store.<ralradex.typesg.LocalSetting>table("LocalSetting"))
			if (setting.getSKey() == 50 && setting.getStringValue() != null)
				direct.add(setting.getStringValue() + ":" + setting.getIntValue());
		direct.add(ralradex.types.RxSettings.getLocalSettingDefaultS(50) + ":" + garrerex.GARREREX.DEFAULT_IP_PORT); // the setting's defaults
		for (String address : direct) {
			boolean known = false;
			for (String[] unit : units)
				known |= address.equals(unit[1]);
			if (!known && !connected.contains(address)) {
				String[] unit = reachDirectly(address);
				if (unit != null) {
					units.add(unit);
					connected.add(address);
				}
			}
		}
		synchronized (m_Store) {
			for (String[] unit : units) {
				connected.add(unit[1]);
				Device query = new Device();
				query.setIpAddress(unit[1]);
				LinkedList<Device> found = m_Store.select("Device", query, false);
				Device device = found.isEmpty() ? new Device() : new Device(found.getFirst());
				garrerex.Unit.UnitTypes type = garrerex.Unit.UnitTypes.getDentalUnitTypeByCode(Integer.parseInt(unit[0]));
				device.setDeviceType(type.getMainType() == garrerex.Unit.UnitTypes.UnitMainTypes.X_RAY_UNIT ? CDevice.TYPE_XRAY
						: type.getMainType() == garrerex.Unit.UnitTypes.UnitMainTypes.MILL_UNIT ? CDevice.TYPE_MILL : CDevice.TYPE_UNIT);
				device.setDeviceSubType(type.getCode());
				device.setIpAddress(unit[1]);
				if (unit[2] != null && !unit[2].isEmpty() && !unit[2].equals("N/A") && !unit[2].equals("?"))
					device.setFirmwareVer(unit[2]);
				if (found.isEmpty()) {
					device.setDeviceName(unit[3]);
					device.setStatus(1);
					m_Store.insert("Device", "setDeviceID", device);
				} else if (!String.valueOf(device.getFirmwareVer()).equals(String.valueOf(found.getFirst().getFirmwareVer()))
						|| device.getDeviceType() != found.getFirst().getDeviceType()) {
					m_Store.update("Device", "getDeviceID", found.getFirst(), device);
				}
			}
		}
		return connected;
	}

	/**
	 * Asks the device server (garrerex.GARREREX, port 6812 on this machine) for the units that it
	 * holds connected: unit type code, address, firmware version and name of each.
	 */
	private static LinkedList<String[]> askDeviceServer() {
		LinkedList<String[]> units = new LinkedList<String[]>();
		try (java.net.Socket socket = new java.net.Socket()) {
			socket.connect(new java.net.InetSocketAddress("localhost", garrerex.GARREREX.DEFAULT_AUTOCONNECT_IP_PORT), 500);
			socket.setSoTimeout(2000);
			socket.getOutputStream().write((garrerex.GARREREX.CONNECTION_STRING + " source=unitList\n").getBytes());
			java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
			for (String line; (line = in.readLine()) != null && !line.equals("eof");) {
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("unitType=(\\d+) address=(\\S+) version=(\\S*) unitName=(.*)").matcher(line);
				if (m.matches())
					units.add(new String[] { m.group(1), m.group(2), m.group(3), m.group(4) });
			}
		} catch (java.io.IOException e) {
			// no device server on this machine, or it did not answer: it holds no unit
		}
		return units;
	}

	/**
	 * A unit that the workstation reaches directly (a Sovereign at HOST:PORT): once it is known it
	 * counts as connected while it takes a connection; else it is reached as the client reaches it,
	 * for its name and firmware version. Null while nothing answers there.
	 */
	private String[] reachDirectly(String address) {
		String[] hostPort = address.split(":");
		int port = Integer.parseInt(hostPort[1]);
		Device query = new Device();
		query.setIpAddress(address);
		LinkedList<Device> found = m_Store.select("Device", query, false);
		if (!found.isEmpty()) {
			try (java.net.Socket socket = new java.net.Socket()) {
				socket.connect(new java.net.InetSocketAddress(hostPort[0], port), 500);
				return new String[] { String.valueOf(found.getFirst().getDeviceSubType()), address, found.getFirst().getFirmwareVer(), null };
			} catch (java.io.IOException e) {
				return null;
			}
		}
		try {
			garrerex.Unit unit = garrerex.GARREREX.createDentalUnit(garrerex.GARREREX.getConnection(garrerex.Unit.UnitTypes.PLANMECA_SOVEREIGN, hostPort[0], port));
			String[] learned = { String.valueOf(unit.getUnitType().getCode()), address, unit.getFirmwareVersion(), unit.getUnitName() };
			boolean reached = unit.isConnected();
			unit.closeConnection();
			return reached ? learned : null;
		} catch (Exception e) {
			return null;
		}
	}

	public LinkedList<DeviceGroup> selectDeviceGroup(DeviceGroup query) {
		return m_Store.select("DeviceGroup", query, false);
	}

	public DeviceGroup insertDeviceGroup(DeviceGroup group) {
		return m_Store.insert("DeviceGroup", "setGroupID", group);
	}

	public DeviceGroup updateDeviceGroup(DeviceGroup oldGroup, DeviceGroup newGroup) {
		return m_Store.update("DeviceGroup", "getGroupID", oldGroup, newGroup);
	}

	public LinkedList<DevGroupMember> selectDevGroupMemberships(DevGroupMember query) {
		return m_Store.select("DevGroupMember", query, true);
	}

	public int insertDevGroupMembership(DevGroupMember member) {
		return m_Store.insert("DevGroupMember", "setMemberID", member).getMemberID();
	}

	public DevGroupMember updateDevGroupMembership(DevGroupMember oldMember, DevGroupMember newMember) {
		return m_Store.update("DevGroupMember", "getMemberID", oldMember, newMember);
	}

	/** Floor plan images are kept by number; a plan's name is the FloorName of its plan id. */
	public boolean floorPlanImageExists(int number) {
		return m_Store.map("FloorPlan").containsKey(number);
	}

	public byte[] getFloorPlanImage(int number) {
		return m_Store.<byte[]>map("FloorPlan").get(number);
	}

	public String getFloorPlanName(int number) {
		FloorName floor = m_Store.find("FloorName", "getPlanID", number);
		return floor == null ? null : floor.getFloorName();
	}

	/** The hygiene instruction pages of the language and device type. */
	public LinkedList<InfoPage> getInfoPages(String language, int deviceType) {
		LinkedList<InfoPage> pages = m_Store.<LinkedList<InfoPage>>map("InfoPage").get(language + "/" + deviceType);
		return pages == null ? new LinkedList<InfoPage>() : pages;
	}

	/* ---- diagnostic and ergonomics events, maintenance ---- */

	public int insertDiagnosticEvent(DiagnosticEvent event) {
		return m_Store.insert("DiagnosticEvent", "setEventID", event).getEventID();
	}

	public LinkedList<DiagnosticEvent> getDiagnosticEvents(DiagnosticEvent query) {
		return m_Store.select("DiagnosticEvent", query, true);
	}

	/** The matching events dated from the begin date up to the end date (0: open). */
	public LinkedList<DiagnosticEvent> getDiagnosticEvents(DiagnosticEvent query, int beginDate, int endDate) {
		LinkedList<DiagnosticEvent> result = new LinkedList<DiagnosticEvent>();
		for (DiagnosticEvent event : getDiagnosticEvents(query)) {
			if (event.getEventDate() >= beginDate && (endDate == 0 || event.getEventDate() <= endDate))
				result.add(event);
		}
		return result;
	}

	public LinkedList<DiagnosticEvent> getLatestCleaningEvents(DiagnosticEvent query) {
		TreeSet<Integer> codes = new TreeSet<Integer>();
		for (DentalUnitEvent.CleaningEventTypes type : DentalUnitEvent.CleaningEventTypes.values())
			codes.add(type.getCode());
		return latestEvents(query, codes);
	}

	public LinkedList<DiagnosticEvent> getLatestCalibrationEvents(DiagnosticEvent query) {
		TreeSet<Integer> codes = new TreeSet<Integer>();
		for (DentalUnitEvent.CalibrationEventTypes type : DentalUnitEvent.CalibrationEventTypes.values())
			codes.add(type.getCode());
		return latestEvents(query, codes);
	}

	/** The latest matching event of each device and diagnostic code of the codes. */
	private LinkedList<DiagnosticEvent> latestEvents(DiagnosticEvent query, TreeSet<Integer> codes) {
		TreeMap<String, DiagnosticEvent> latest = new TreeMap<String, DiagnosticEvent>();
		for (DiagnosticEvent event : getDiagnosticEvents(query)) {
			if (!codes.contains(event.getDiagnosticCode()))
				continue;
			String key = event.getDeviceID() + "/" + event.getDiagnosticCode();
			DiagnosticEvent old = latest.get(key);
			if (old == null || ((long) event.getEventDate() << 32 | event.getEventTime())
					>= ((long) old.getEventDate() << 32 | old.getEventTime()))
				latest.put(key, event);
		}
		return new LinkedList<DiagnosticEvent>(latest.values());
	}

	/** The events of the type (null: any), provider and patient (0: any) from the begin time to the end time (-1: open). */
	public LinkedList<ErgoEvent> getErgoEvents(String eventType, int provider, int patient, long beginTime, long endTime) {
		LinkedList<ErgoEvent> result = new LinkedList<ErgoEvent>();
		for (ErgoEvent event : m_Store.<ErgoEvent>select("ErgoEvent", null, true)) {
			if ((eventType == null || event.m_EventType.name().equals(eventType))
					&& (provider == 0 || event.m_Provider == provider) && (patient == 0 || event.m_Patient == patient)
					&& event.m_DateTime >= beginTime && (endTime == -1L || event.m_DateTime <= endTime))
				result.add(event);
		}
		return result;
	}

	/** The events of the unit (by its device name) in the time interval. */
	public LinkedList<ErgoEvent> getErgoEvents(int deviceId, long beginTime, long endTime) {
		Device unit = m_Store.find("Device", "getDeviceID", deviceId);
		LinkedList<ErgoEvent> result = new LinkedList<ErgoEvent>();
		for (ErgoEvent event : getErgoEvents(null, 0, 0, beginTime, endTime)) {
			if (unit != null && unit.getDeviceName() != null && unit.getDeviceName().equals(event.m_UnitName))
				result.add(event);
		}
		return result;
	}

	/** The dates (high word of the event time) of the patient's events. */
	public LinkedList<Integer> getErgoEventDates(int patient) {
		TreeSet<Integer> dates = new TreeSet<Integer>();
		for (ErgoEvent event : getErgoEvents(null, 0, patient, 0L, -1L))
			dates.add((int) (event.m_DateTime >> 32));
		return new LinkedList<Integer>(dates);
	}

	/** The providers of the patient's events on the date. */
	public LinkedList<Integer> getErgoEventProviders(int patient, int date) {
		TreeSet<Integer> providers = new TreeSet<Integer>();
		for (ErgoEvent event : getErgoEvents(null, 0, patient, (long) date << 32, ((long) date << 32) | 0xffffffffL))
			providers.add(event.m_Provider);
		return new LinkedList<Integer>(providers);
	}

	/** The device's ergonomics summaries by category. */
	public Hashtable<Integer, CErgoSummary> getCErgoSummary(int deviceId) {
		Hashtable<Integer, CErgoSummary> result = new Hashtable<Integer, CErgoSummary>();
		for (CErgoSummary summary : m_Store.<CErgoSummary>select("ErgoSummary", null, true)) {
			if (summary.getDeviceID() == deviceId)
				result.put(summary.getCategory(), summary);
		}
		return result;
	}

	public LinkedList<CMaintenanceEntry> getCMaintenanceEntries(CMaintenanceEntry query) {
		return m_Store.select("MaintenanceEntry", "getMaintenanceEntry", query.getMaintenanceEntry(), true);
	}

	public CMaintenanceEntry insertMaintenanceEntry(CMaintenanceEntry entry) {
		return m_Store.insert("MaintenanceEntry", "getMaintenanceEntry.setEntryID", entry);
	}

	public CMaintenanceEntry updateMaintenanceEntry(CMaintenanceEntry oldEntry, CMaintenanceEntry newEntry) {
		return m_Store.update("MaintenanceEntry", "getMaintenanceEntry.getEntryID", oldEntry, newEntry);
	}

	/** The latest configuration stored for the device. */
	public PromaxConfiguration getPromaxConfiguration(int deviceId) {
		PromaxConfiguration query = new PromaxConfiguration();
		query.setDeviceID(deviceId);
		LinkedList<PromaxConfiguration> found = m_Store.select("PromaxConfiguration", query, true);
		return found.isEmpty() ? null : found.getLast();
	}

	/* ---- unit settings ---- */

	/** The settings that match, the deleted ones (status 3) left out unless asked for. */
	public LinkedList<CUnitSett> getUnitSettings(UnitSett query) {
		LinkedList<CUnitSett> result = new LinkedList<CUnitSett>();
		for (CUnitSett settings : m_Store.<CUnitSett>select("UnitSett", "getUnitSettings", query, true)) {
			if (settings.getUnitSettings().getStatus() == query.getStatus())
				result.add(settings);
		}
		return result;
	}

	public CUnitSett insertUnitSettings(CUnitSett settings) {
		return m_Store.insert("UnitSett", "getUnitSettings.setSettingID", settings);
	}

	public CUnitSett updateUnitSettings(CUnitSett oldSettings, CUnitSett newSettings) {
		return m_Store.update("UnitSett", "getUnitSettings.getSettingID", oldSettings, newSettings);
	}

	/* ---- alerts and triggers ---- */

	public LinkedList<DeviceAlertCfg> selectDeviceAlertCfgs(DeviceAlertCfg query) {
		return m_Store.select("DeviceAlertCfg", query, true);
	}

	public DeviceAlertCfg insertDeviceAlertCfg(DeviceAlertCfg cfg) {
		return m_Store.insert("DeviceAlertCfg", "setDeviceAlertID", cfg);
	}

	public DeviceAlertCfg updateDeviceAlertCfg(DeviceAlertCfg oldCfg, DeviceAlertCfg newCfg) {
		return m_Store.update("DeviceAlertCfg", "getDeviceAlertID", oldCfg, newCfg);
	}

	/** The persons that match and are device alert listeners: they hold attribute 70 in force (status 1). */
	public LinkedList<CPerson> selectDeviceAlertListeners(Person query) {
		synchronized (m_Store) {
			LinkedList<CPerson> result = new LinkedList<CPerson>();
			for (Person person : selectPerson(query)) {
				PersonAttrib listener = new PersonAttrib();
				listener.setPersonID(person.getPersonID());
				listener.setAttribType(CPerson.AT_DEVICE_ALERT_LISTENER);
				for (PersonAttrib attrib : selectPersonAttrib(listener)) {
					if (attrib.getStatus() == 1) {
						result.add(loadCPerson(person));
						break;
					}
				}
			}
			return result;
		}
	}

	public LinkedList<TriggerParameters> getTriggers() {
		return m_Store.select("Trigger", null, true);
	}

	/** Replaces the stored triggers with the list. */
	public void saveTriggers(LinkedList<TriggerParameters> triggers) {
		synchronized (m_Store) {
			m_Store.table("Trigger").clear();
			m_Store.table("Trigger").addAll(triggers);
		}
	}

	/** One more than the highest trigger id given out or stored. */
	public int getNextFreeTriggerID() {
		synchronized (m_Store) {
			java.util.Map<Object, Integer> last = m_Store.<Integer>map("TriggerID");
			int id = last.containsKey(0) ? last.get(0) + 1 : 1;
			for (TriggerParameters trigger : getTriggers())
				id = Math.max(id, trigger.getID() + 1);
			last.put(0, id);
			return id;
		}
	}

	/** The alert messages of the trigger type. */
	public LinkedList<TriggerMessage> getTriggerMessages(int triggerType) {
		return getTriggerMessage(triggerType, 0);
	}

	/** The alert messages of the trigger type for the device (0: any). */
	public LinkedList<TriggerMessage> getTriggerMessage(int triggerType, int deviceId) {
		LinkedList<TriggerMessage> result = new LinkedList<TriggerMessage>();
		for (TriggerMessage message : m_Store.<TriggerMessage>select("TriggerMessage", null, true)) {
			if (message.m_triggerType == triggerType && (deviceId == 0 || message.m_deviceID == deviceId))
				result.add(message);
		}
		return result;
	}

	public void removeTriggerAlerts(int triggerType, int deviceId) {
		synchronized (m_Store) {
			m_Store.table("TriggerMessage").removeAll(getTriggerMessage(triggerType, deviceId));
		}
	}

	public LinkedList<Room> getRooms(Room query) {
		return m_Store.select("Room", query, false);
	}

	public Room insertRoom(Room room) {
		return m_Store.insert("Room", "setRoomID", room);
	}

	public Room updateRoom(Room oldRoom, Room newRoom) {
		return m_Store.update("Room", "getRoomID", oldRoom, newRoom);
	}

	/* ---- persons and patients ---- */

	public LinkedList<Person> selectPerson(Person query) {
		return m_Store.select(PERSON, query, false);
	}

	public ArrayList<CPatient> selectCPatient(Person query, boolean caseSensitive, String searchText) {
		synchronized (m_Store) {
			ArrayList<CPatient> result = new ArrayList<CPatient>();
			// This stub ignores searchText; only the query and the case flag select the persons.
			for (Person person : m_Store.<Person>select(PERSON, query, caseSensitive)) {
				if (!m_Store.map(PATIENT).containsKey(person.getPersonID()))
					continue;
				CPatient patient = new CPatient(loadCPerson(person));
				PersonAttrib role = patient.getAttrib(1); // the patient role: status 3 deleted, 5 inactive
				if (role == null || role.getStatus() == 1)
					result.add(patient);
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
			CUser cuser = new CUser(person == null ? null : loadCPerson(person), saved, memberships, getPermissions(memberships));
			if (person != null) { // the patients assigned to the user as provider
				Assignment qa = new Assignment();
				qa.setProviderID(person.getPersonID());
				cuser.setAssignments(m_Store.<Assignment>select("Assignment", qa, true));
			}
			return cuser;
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

	/** Without an old attribute (the group has none stored yet) the new one is added. */
	public GroupAttrib updateGroupAttrib(GroupAttrib oldAttrib, GroupAttrib newAttrib) {
		if (oldAttrib == null)
			return m_Store.insert("GroupAttrib", "setAttribID", newAttrib);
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
