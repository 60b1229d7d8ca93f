package solmetra.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CDevice;
import solmetra.types.CErgoSummary;
import solmetra.types.CGroup;
import solmetra.types.CMaintenanceEntry;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CProvider;
import solmetra.types.CSessionData;
import solmetra.types.CUnitSett;
import solmetra.types.CUser;
import solmetra.types.ErgoEvent;
import solmetra.types.IncorrectUserException;
import solmetra.types.InfoPage;
import solmetra.types.TriggerMessage;
import solmetra.types.TriggerParameters;
import solmetra.typesg.Assignment;
import solmetra.typesg.Clinic;
import solmetra.typesg.DevGroupMember;
import solmetra.typesg.Device;
import solmetra.typesg.DeviceAlertCfg;
import solmetra.typesg.DeviceGroup;
import solmetra.typesg.DeviceProxy;
import solmetra.typesg.DiagnosticEvent;
import solmetra.typesg.FloorName;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.PostalCode;
import solmetra.typesg.PromaxConfiguration;
import solmetra.typesg.Room;
import solmetra.typesg.UnitSett;
import solmetra.typesg.UnitSettings;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;

/**  Interface for solmetra module. */
@SuppressWarnings({"JavaDoc", "ALL"})
public interface IResourceProxy extends IRomexisProxy {

    /* Constants */
    public static final int INFO_DEV_TYPE_COMPACT_OLD = 0;
    // The device type codes run from 0 to 4 and are plain ints, so callers must compare them by
    // value.
    public static final int INFO_DEV_TYPE_COMPACT_TOUCH = 1;
    // SOVEREIGN and SOVEREIGN_CLASSIC are separate codes, 2 and 4, and are not interchangeable.
    public static final int INFO_DEV_TYPE_SOVEREIGN = 2;
    // PROMAX is code 3, which sits alongside the PromaxConfiguration insert and lookup methods.
    public static final int INFO_DEV_TYPE_PROMAX = 3;
    // This is the highest defined device type code.
    public static final int INFO_DEV_TYPE_SOVEREIGN_CLASSIC = 4;

    /**
     * Set the name of client PC.
     *
     * @param name the name of client machine
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    Device setClientName(String name) throws java.rmi.RemoteException, java.lang.Exception;

    /**
     * Gets the device of client PC.
     *
     * @return the device of client machine
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    Device getClientPC() throws RemoteException, Exception;

    /**
     * Sets the current user.
     *
     * @param user the current user
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    void setCurrentUser(CUser user) throws RemoteException, Exception;

    /**
     * Gets the current user.
     *
     * @return the current user in form of CUser
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    CUser getCurrentUser() throws RemoteException, Exception;

    /**
     * Set the patient.
     *
     * @param patient the patient
     * @throws RemoteException the remote exception
     * @throws Exception       the exception
     */
    void setSelectedPatient(CPatient patient) throws RemoteException, Exception;


    /**
     * Get the patient.
     *
     * @return the patient
     * @throws RemoteException the remote exception
     * @throws Exception       the exception
     */
    CPatient getSelectedPatient() throws RemoteException, Exception;

    /**
     * Gets sessions.
     *
     * @return list of sessions
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    LinkedList<CSessionData> getSessions() throws RemoteException, Exception;

    /**
     * Gets device information.
     *
     * @param ignoredDevices -to be ignored
     * @return the devices
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.sql.SQLException
     */
    LinkedList<CDevice> getCDevices(LinkedList<CDevice> ignoredDevices) throws java.rmi.RemoteException, java.sql.SQLException;

    /**
     * Gets device information.
     *
     * @return the devices
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.sql.SQLException
     */
    LinkedList<CDevice> getCDevices() throws java.rmi.RemoteException, java.sql.SQLException;


    /**
     * Gets the CUser matching the given user.
     *
     * @param fill like user.setFirstname("Test")
     * @return the CUser
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    CUser getCUser(User fill) throws RemoteException, Exception;


    /**
     * Gets the user matching the given user.
     *
     * @param fill                    like user.setFirstname("Test")
     * @return the User
     * @throws java.rmi.RemoteException the remote exception
     * @throws IncorrectUserException   the incorrect user exception
     */
    User getUser(User fill) throws RemoteException, Exception, IncorrectUserException;

    /**
     * Select user.
     *
     * @param fill the fill
     * @return the linked list
     * @throws RemoteException the remote exception
     * @throws Exception       the exception
     */
    LinkedList<User> selectUser(User fill) throws RemoteException, Exception;

    /**
     * Gets active person count.
     *
     * @return the active person count
     * @throws RemoteException the remote exception
     * @throws Exception       the exception
     */
    int getActivePersonCount() throws RemoteException, Exception;
	
    /**
     * Selects all CUsers from the database
     *
     * @return the <code>LinkedList</code> containing all users
     * @throws RemoteException the remote exception
     * @throws Exception       the exception
     */
    LinkedList<CUser> selectAllCUsers() throws RemoteException, Exception;


    /**
     * Insert CUser returns same CUser with new ID information.
     *
     * @param user to be inserted
     * @return the CUser object with the new ID
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    CUser insertUser(CUser user) throws RemoteException, Exception;


    /**
     * Update the given CUser -object in the DB with the new information.
     *
     * @param original -> old user with old fields
     * @param updated  -> updated user with new fields, same id as old user
     * @return the updated user
     * @throws RemoteException the remote exception
     * @throws Exception       the exception
     */
    CUser updateUser(CUser original, CUser updated) throws RemoteException, Exception;
	
    /**
     * Insert a <strong>Userevent</strong>.
     *
     * @param userevent the inserted user event
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    void insertUserEvent(UserEvent userevent) throws RemoteException, Exception;
	
    /**
     * Gets user events.
     *
     * @return the user events
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    LinkedList<UserEvent> getUserEvents(UserEvent ignored) throws RemoteException, Exception;


    /**
     * Gets user events.
     *
     * @return the user events
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    LinkedList<UserEvent> getUserEvents(UserEvent ignored, int offset, int limit) throws RemoteException, Exception;
	
	
	/**
     * Gets all groups.
     *
     * @return all the groups in the form of CGroup
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	LinkedList<CGroup> selectCGroups() throws RemoteException, Exception;
	/**
     * Gets groups matching the fill.
     *
     * @param fill the fill (rules)
     * @return the groups in the form of basic Group
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	LinkedList<Group> selectGroup(Group fill) throws java.rmi.RemoteException, java.lang.Exception;
	
	/**
     * Inserts Group from a given CGroup -instance.
     *
     * @return the group with new db id
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	CGroup insertGroup(CGroup insert) throws java.rmi.RemoteException, java.lang.Exception;
	
	/**
     * Modifies a group according to a certain CGroup -definition.
     *
     * @param base is used for the old values
     * @param update -> changed version of the old group with new fields
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	CGroup updateGroup(CGroup base, CGroup update) throws java.rmi.RemoteException, java.lang.Exception;

	
	
	/**
     * Gets all permissions for the given memberships.
     *
     * @param memberships the list of memberships
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	int[] getPermissions(LinkedList<GroupMembership> memberships) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	
	/**
     * Gets <strong>DeviceGroups</strong> matching the fill.
     *
     * @param fill the fill
     * @return the device groups
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	LinkedList<DeviceGroup> selectDeviceGroup(DeviceGroup fill) throws java.rmi.RemoteException, java.lang.Exception;
	/**
	* Insertion of a <strong>DeviceGroup</strong>
	*
	* @param	insert the DeviceGroup to insert
	* @return  	DeviceGroup with new db id
	* @throws java.rmi.RemoteException the remote exception
	* @throws java.lang.Exception the exception
	*/
	DeviceGroup insertDeviceGroup(DeviceGroup insert) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	/**	Update some device group.
	 *	@param base 	-> is used for the old values
	 *	@param update  	-> new data
	 */
	DeviceGroup updateDeviceGroup(DeviceGroup base, DeviceGroup update) throws java.rmi.RemoteException, java.lang.Exception;
	
	/**	Updates a <strong>GroupAttrib</strong>.
     *
     * @param original the original <strong>GroupAttrib</strong> before updating
     * @param updated  the updated <strong>GroupAttrib</strong>
     * @return the updated GroupAttrib
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	GroupAttrib updateGroupAttrib(GroupAttrib original, GroupAttrib updated) throws java.rmi.RemoteException, java.lang.Exception;
	
	/**
     * Gets <strong>GroupAttribs</strong> matching the given one.
     *
     * @param groupAttrib the search criterion
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib groupAttrib) throws java.rmi.RemoteException, java.lang.Exception;
	
	/**
     * Inserts a DevGroupMember.
     *
     * @param insert the inserted DevGroupMember
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	int insertDevGroupMembership(DevGroupMember insert) throws java.rmi.RemoteException, java.lang.Exception;
	
	/**
     * Updates a DevGroupMember.
     *
     * @param original the original DevGroupMember
     * @param updated the updated DevGroupMember
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	DevGroupMember updateDevGroupMembership(DevGroupMember original, DevGroupMember updated) throws java.rmi.RemoteException, java.lang.Exception;
	
	/**
     * Gets DevGroupMembers matching the fill.
     *
     * @param fill the searched DevGroupMembership
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	LinkedList<DevGroupMember> selectDevGroupMemberships(DevGroupMember fill) throws java.rmi.RemoteException, java.lang.Exception;
	
	/**
     * Gets Persons that conform to the criteria in 'fill'.
     *
     * @param fill the fill, find persons with these rules
     * @return the linked list
     * @throws RemoteException the remote exception
     * @throws Exception       the exception
     */
    LinkedList<Person> selectPerson(Person fill) throws RemoteException, Exception;

    /**
     * Gets patient information with provided filters.
     * <p>
     * @param fill the fill
     * @param includeProviders -> include providers
     * @param searchText -> search text
     * @return ArrayList<CPatient>
     * @throws RemoteException the remote exception
     * @throws Exception  the exception
     */
    ArrayList<CPatient> selectCPatient(Person fill, boolean includeProviders, String searchText) throws RemoteException, Exception;

    /**
     * Gets patients for the given assignments.
     *
     * @return the loaded CPatients
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> ignored) throws RemoteException, Exception;
	
	
    /**
     * Selects and returns CPatient -objects from the database.
     *
     * @return the ArrayList<CPatient> containing patients.
     * @throws java.rmi.RemoteException Remote exception
     * @throws Exception Exception that could happen.
     */
    ArrayList<CPatient> getCPatients() throws RemoteException, Exception;
	
	
    /**
     * Gets the deleted patients.
     *
     * @param withDetails -> whether details are included
     * @return list of CPatients
     * @throws RemoteException the remote exception
     * @throws Exception       the exception
     */
    ArrayList<CPatient> getDeletedPatients(boolean withDetails) throws RemoteException, Exception;
	
	
	/**
	 * Returns Firebird database information.
	 *
	 * @return the information
	 * @throws RemoteException the remote exception
	 * @throws Exception       the exception
	 */
	String getFirebirdDBInfo() throws RemoteException, Exception;
	
	
	/**
	 * Returns all postal codes.
	 *
	 * @return LinkedList containing all PostalCodes
	 * @throws RemoteException the remote exception
	 */
	LinkedList<PostalCode> selectPostalCodes() throws RemoteException, Exception;
	
	
    /**
     * Inserts CPerson data to the system.
     * 
     * @param cPerson To be inserted CPerson.
     * 
     * @return the key of the inserted CPerson.
     * 
     * @throws RemoteException Remote exception.
     * @throws Exception Checked exception that could happen.
     */
    int insertCPerson(CPerson cPerson) throws java.rmi.RemoteException, java.lang.Exception;



    /**
     * Updates a <strong>person</strong> with given data from a <strong>CPerson</strong> instance.
     *
     * @param fill the fill
     * @param cg   the cg
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    void updateCPerson(CPerson fill, CPerson cg) throws java.rmi.RemoteException, java.lang.Exception;


    /**
     * Insert new <strong>Patient</strong>.
     *
     * @param pat is sent patient with empty patient id
     * @return the new Patient with new ID
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    CPatient insertCPatient(CPatient pat) throws java.rmi.RemoteException, java.lang.Exception;


    /**
     * Update the existing patient.
     *
     * @param base is base information
     * @param mod  the corresponding modifications
     * @return the modified Patient
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    CPatient updateCPatient(CPatient base, CPatient mod) throws java.rmi.RemoteException, java.lang.Exception;


	/**
     * Updates a Person.
     *
     * @param fill -> the original person
     * @param usedP -> the updated person
     * @throws RemoteException the remote exception
     * @throws Exception       the exception
     */
	void updatePerson(Person fill, Person usedP) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	/**
     * Inserts a <strong>PersonAttrib</strong>.
     *
     * @param insert the inserted <strong>PersonAttrib</strong>
     * @return the inserted <strong>PersonAttrib</strong>
     */
	PersonAttrib insertPersonAttrib(PersonAttrib insert) throws java.rmi.RemoteException, java.lang.Exception;
    
    /**
     * Updates a <strong>PersonAttrib</strong>.
     *
     * @param base the original <strong>PersonAttrib</strong>
     * @param mod the modified <strong>PersonAttrib</strong>
     * @return the updated <strong>PersonAttrib</strong>
     */
	PersonAttrib updatePersonAttrib(PersonAttrib base, PersonAttrib mod) throws java.rmi.RemoteException, java.lang.Exception;
    
    /**
     * Gets <strong>PersonAttribs</strong> matching 'base'.
     *
     * @param base the search criterion for requested <strong>PersonAttribs</strong>
     * @return the matching <strong>PersonAttribs</strong>
     */
	LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib base) throws java.rmi.RemoteException, java.lang.Exception;

	
	/** Gets Persons by external id.
	 *	@return a list of Persons who match the specifications
	 */
	LinkedList<Person> findPersonByExtID(String ext_id, String acquired_from) throws java.rmi.RemoteException, java.lang.Exception;
	
	/** Gets Persons by name and birth date.
	 *	@return a list of Persons who match the specifications
	 */
	LinkedList<Person> findPersonByNameAndBirthDate(Person fill) throws java.rmi.RemoteException, java.lang.Exception;

	
	
	
	/** Checks if a certain person exists in the database.
	 *	@param	p -> model person
	 *	@return 	True if exists
	 */
	boolean personExists(Person p) throws java.rmi.RemoteException, java.lang.Exception;


	
	/**
     * Reactivates the given patient.
     *
     * @param patient_id the id of the given patient
	 * @param actorId the actor id
     * @return the result of the reactivation
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
	boolean reactivatePatient(int patient_id, int actorId) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	/**
     * Inserts an Assignment.
     *
     * @param insert the inserted Assignment
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	Assignment insertAssignment(Assignment insert) throws java.rmi.RemoteException, java.lang.Exception;

	
	/**
     * Updates an Assignment.
     *
     * @param base                the original Assignment
     * @param mod the updated Assignment
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	Assignment updateAssignment(Assignment base, Assignment mod) throws java.rmi.RemoteException, java.lang.Exception;

	
	/**
     * Collects Assignments matching base.
     *
     * @param base with matching assignments
     * @return the list of assignments
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	LinkedList<Assignment> selectAssignments(Assignment base) throws java.rmi.RemoteException, java.lang.Exception;


    /**
     * Deletes the given patient's assignments.
     *
     * @param pid the pid of given patient
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception                the exception
     */
    void deletePatientsAssignments(int pid) throws java.rmi.RemoteException, java.lang.Exception;

	
	
	/** Gets Providers matching "fill".
	 *  
	 *	@param	fill Provider with all the filters.
     *  @param	p_only -> provider filter flag
     * 
	 *	@return LinkedList<CProvider> Providers who match the specifications.
	 */
	LinkedList<CProvider> selectCProviders(Person fill, boolean p_only) throws java.rmi.RemoteException, java.lang.Exception;

    /**
     * Inserts Provider to the system.
     * 
     * @param provider Provider -object to be inserted to the database.
     * 
     * @return Integer id of inserted Provider.
     * 
     * @throws java.rmi.RemoteException RMI related exception.
     * @throws Exception Checked exception
     */
    int insertCProvider(CProvider provider) throws java.rmi.RemoteException, java.lang.Exception;


    /**
     * Updates a provider with given data.
     * @param base            the orig
     * @param cg the cg
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    void updateCProvider(CProvider base, CProvider cg) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	
	/** Gets clinics by name.
	 *	@return list of clinics.
     * @param nameFill the name fill
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<Clinic> selectClinics(String nameFill) throws java.rmi.RemoteException, java.lang.Exception;

	/** Updates a clinic.
     * <p>
     * @param base   the original clinic
     * @param update the updated clinic
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	void updateClinic(Clinic base, Clinic update) throws java.rmi.RemoteException, java.lang.Exception;
	
	/** Inserts a new clinic.
     *
     * @return the id of the inserted Clinic
     * @param insert -> to be inserted to database
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	int insertClinic(Clinic insert) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	

	/** Gets the ergonomics event date keys.
	 *	@return list of date keys.
	 *	@param pid -> provider id.
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<Integer> getErgoEventDates(int pid) throws java.rmi.RemoteException, java.lang.Exception;

	/** Gets the ergonomics event provider keys.
	 *	@return list of provider keys.
	 *	@param dateKey -> date key
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<Integer> getErgoEventProviders(int pid, int dateKey) throws java.rmi.RemoteException, java.lang.Exception;
	
	/** Gets ErgoEvents within the specified interval.
	 * 
	 *	@param begintime -> start timestamp
	 * 	@param endtime -> end timestamp
	 *	@param eventtype -> event type
	 *	@param gdev_id -> global id of device
	 *	@param pid -> provider
	 * 
	 *	@return list of events
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<ErgoEvent> getErgoEvents(String eventtype, int gdev_id, int pid, long begintime, long endtime) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	/** Gets ErgoEvents within the specified interval.
	 *	@return list of events
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<ErgoEvent> getErgoEvents(int pid, long begintime, long endtime) throws java.rmi.RemoteException, java.lang.Exception;

	
	/**	Gets diagnostic events according to the specified fill.
	 *	@param	fill -> decides what type of diagnostic events we want.
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<DiagnosticEvent> getDiagnosticEvents(DiagnosticEvent fill) throws java.rmi.RemoteException, java.lang.Exception;
	/**	Gets diagnostic events according to the specified fill and dates.
	 *	@param	fill -> decides what type of diagnostic events we want.
	 *	@param	begin_date -> date where to start
	 *	@param	end_date   -> last possible date to be included
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<DiagnosticEvent> getDiagnosticEvents(DiagnosticEvent fill, int begin_date, int end_date) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	/** Gets the latest cleaning events matching the given fill.
	 *	@return cleaning events
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<DiagnosticEvent> getLatestCleaningEvents(DiagnosticEvent fill) throws java.rmi.RemoteException, java.lang.Exception;
	
	/** Gets the latest calibration events matching the given fill.
	 *	@return calibration events
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<DiagnosticEvent> getLatestCalibrationEvents(DiagnosticEvent fill) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	
	/** Inserts a new DiagnosticEvent.
	 *	@param	insert the inserted event
     *
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	int insertDiagnosticEvent(DiagnosticEvent insert) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	/** Inserts a new PromaxConfiguration.
	 *	@param	insert the inserted configuration
     *
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	int insertPromaxConfiguration(PromaxConfiguration insert) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	/** Returns a PromaxConfiguration from the database.
	 *	@param	gcc_id is the identifier of the stored configuration.
     *
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	PromaxConfiguration getPromaxConfiguration(int gcc_id) throws java.rmi.RemoteException, java.lang.Exception;
	
	/** Gets CErgoSummaries for the given type.
	 *	
	 *	@param	type -> type of device
	 *	@return the summaries
	 */
	Hashtable<Integer, CErgoSummary> getCErgoSummary(int type) throws java.rmi.RemoteException, java.lang.Exception;

	/** Gets CErgoSummaries.
	 *	@return the summaries
	 */
	Hashtable<Integer, CErgoSummary> getCErgoSummaries() throws java.rmi.RemoteException, java.lang.Exception;
 
	/** Gets the reset summaries.
	 *	@return LinkedList of reset summaries
	 */
	LinkedList<CErgoSummary> getResetSummaries(int type) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	/** Gets unit and user related settings. See UnitSettings.
	 *	@param	base -> search criterion
	 *	@return list of unit and user settings
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	@Deprecated
	LinkedList<UnitSettings> getUnitUserSettings(UnitSettings base) throws java.rmi.RemoteException, java.lang.Exception;
	
	/** Inserts new unit and user related settings to the database.
     *
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	@Deprecated
	int insertUnitUserSettings(UnitSettings insert) throws java.rmi.RemoteException, java.lang.Exception;
	
	/** Update unit and user related settings to the database.
	 *  @param base the original UnitSettings
	 *  @param update the updated UnitSettings
	 *  @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	@Deprecated
	void updateUnitUserSettings(UnitSettings base, UnitSettings update) throws java.rmi.RemoteException, java.lang.Exception;
	

	/**
     * Gets unit settings. See CUnitSett.
     *
     * @param base search criterion
     * @return list of unit settings
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    LinkedList<CUnitSett> getUnitSettings(UnitSett base) throws java.rmi.RemoteException, java.lang.Exception;

    

	/**
     * Gets unit settings for the given user. See CUnitSett.
     *
     * @param user user id
     * @return list of unit settings
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    LinkedList<CUnitSett> getUnitSettingsForUser(int user) throws java.rmi.RemoteException, java.lang.Exception;
    
    
	/**
     * Inserts unit settings. See CUnitSett.
     *
     * @param insert the inserted settings
     * @return the inserted CUnitSett
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    CUnitSett insertUnitSettings(CUnitSett insert) throws java.rmi.RemoteException, java.lang.Exception;
	
    
    
	/**
     * Updates unit settings. See CUnitSett.
     *
     * @param base the original settings
     * @param update the updated settings
     * @return the updated CUnitSett
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    CUnitSett updateUnitSettings(CUnitSett base, CUnitSett update) throws java.rmi.RemoteException, java.lang.Exception;
	


	
	/**
     * Gets the trigger messages for the given user.
     *
     * @param fill the user we are getting messages for
     * @return list of trigger related messages
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    LinkedList<TriggerMessage> getTriggerMessages(int fill) throws java.rmi.RemoteException, java.lang.Exception;

    
	/**
     * Gets specific trigger messages (user + trigger id).
     *
     * @param user the user
     * @param trig the trigger id
     * @return trigger related messages
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    LinkedList<TriggerMessage> getTriggerMessage(int user, int trig) throws java.rmi.RemoteException, java.lang.Exception;

    

	/**
     * Removes alerts that correspond to the given trigger id (and some user).
     *
     * @param trigID        the trig id
     * @param pid the user
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    void removeTriggerAlerts(int trigID, int pid) throws java.rmi.RemoteException, java.lang.Exception;

    
	/** Collects trigger parameters from database.
	 *	@return list of triggerparameters 
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<TriggerParameters> getTriggers() throws java.rmi.RemoteException, java.lang.Exception;

	
	/**
     * Gets the next free trigger id.
     *
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    int getNextFreeTriggerID() throws java.rmi.RemoteException, java.lang.Exception;
    
	/** Saves trigger parameters to database.
	 *	@param triggers list of triggerparameters 
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	void saveTriggers(LinkedList<TriggerParameters> triggers) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	/**
     * Inserts a new maintenance entry.
     *
     * @param insert the inserted
     * @return the inserted entry
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	CMaintenanceEntry insertMaintenanceEntry(CMaintenanceEntry insert) throws java.rmi.RemoteException, java.lang.Exception;


    /**
     * Gets the maintenance entries matching the fill.
     * <p>
     * @param fill the fill
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	LinkedList<CMaintenanceEntry> getCMaintenanceEntries(CMaintenanceEntry fill) throws java.rmi.RemoteException, java.lang.Exception;

	/**
     * Updates the given maintenance entry.
     * <p>
     * @param base   the original entry
     * @param update -> new information updated
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	CMaintenanceEntry updateMaintenanceEntry(CMaintenanceEntry base, CMaintenanceEntry update) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	
	
	/**
	 * Gets devices matching base.
     * <p>
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.sql.SQLException the sql exception
	 */
	LinkedList<Device> getDevices(Device base) throws java.rmi.RemoteException, java.sql.SQLException;
	
	
	/** Updates a device.
     * <p>
     * @param base   -> base device to be changed
     * @param update -> changed version of the device
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	Device updateDevice(Device base, Device update) throws java.rmi.RemoteException, java.lang.Exception;


	
	
    /**
     * Inactivates the given device.
     *
     * @param unit used device
     * @return the inactivated Device
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
    Device inactivateDevice(Device unit) throws java.rmi.RemoteException, java.lang.Exception;


	
	/** Reactivates the given device.
	 *	
	 *	@param	unit is to be reactivated
	 *	@param	only_management -> restore only management alerts
	 *	@return reactivated version of given unit
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	Device reactivateDevice(Device unit, boolean only_management) throws java.rmi.RemoteException, java.lang.Exception;


	/**
     * Deletes the given device from database.
     *
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception
     */
    void deleteDevice(Device del) throws java.rmi.RemoteException,Exception;

	
	/**
     * Inserts new room information to the database.
     *
     * @param fill the fill
     * @return the inserted room
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	Room insertRoom(Room fill) throws java.rmi.RemoteException, java.lang.Exception;
		
	
	
	/**
     * Updates room information.
     *
     * @param base     the original room
     * @param modified information for the room
     * @return the room
     * @throws java.rmi.RemoteException the remote exception
     * @throws Exception
     */
    Room updateRoom(Room base, Room modified) throws java.rmi.RemoteException, Exception;
	

	
	/**
     * Gets rooms matching the search.
     *
     * @param search the search
     * @return query results in form of Rooms
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     */
	LinkedList<Room> getRooms(Room search) throws java.rmi.RemoteException, java.lang.Exception;
	
	

	
	/**
	 * Inserts new DeviceAlertCfg.
     *<p>
	 *@param insert the inserted configuration
     * @return DeviceAlertCfg -> same as inserted but with new id
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	DeviceAlertCfg insertDeviceAlertCfg(DeviceAlertCfg insert) throws java.rmi.RemoteException, java.lang.Exception;

	
	
	/**
     * Updates the given device alert configuration.
     *
     * @param base original configuration
     * @param update edited DeviceAlertCfg
     * @return the updated device alert configuration
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	DeviceAlertCfg updateDeviceAlertCfg(DeviceAlertCfg base, DeviceAlertCfg update) throws java.rmi.RemoteException, java.lang.Exception;

	
	
	/**
     * Collects <strong>DeviceAlertCfgs</strong> that satisfy the given search criterion <strong>fill</strong>.
     * @param fill the fill
     * @return DeviceAlertCfgs
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<DeviceAlertCfg> selectDeviceAlertCfgs(DeviceAlertCfg fill) throws java.rmi.RemoteException, java.lang.Exception;

	
	
	
	
	/**
     * Collects the persons who are set to get device alerts.
     * 
     * @param fill -> search criterion
     * @return list of CPerson
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	LinkedList<CPerson> selectDeviceAlertListeners(Person fill) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	/** Checks if a floor plan image exists.
    *
    * @return true if the image exists
    * @throws java.rmi.RemoteException the remote exception
    * @throws java.lang.Exception      the exception
    */
	boolean floorPlanImageExists(int room_id) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	/** Gets a floor plan image.
    *
    * @return the loaded image (byte array)
    * @throws java.rmi.RemoteException the remote exception
    * @throws java.lang.Exception      the exception
    */
	byte[] getFloorPlanImage(int imageID) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	/** Gets a floor plan name.
	    *
	    * @return the loaded image name (String)
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	    */
	String getFloorPlanName(int imageID) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	
	/**
     * Inserts FloorName to the database and returns the object.
     *<p>
	 *@param insert the inserted FloorName
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	FloorName insertFloorName(FloorName insert) throws java.rmi.RemoteException, java.lang.Exception;
    
    
    /**
     * Updates a FloorName.
     *<p>
     * @param base the original FloorName
	 *@param update -> changed object
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
	 */
	FloorName updateFloorName(FloorName base, FloorName update) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	/**
     * Gets floor names that satisfy the given search criterion <strong>fill</strong>.
     * <p>
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     * @param fill the fill
     */
    LinkedList<FloorName> getFloorNames(FloorName fill) throws java.rmi.RemoteException, java.lang.Exception;
	
	
	/**
     * Gets the info pages for the given clinic and device type.
     * <p>
     * @throws java.rmi.RemoteException the remote exception
     * @throws java.lang.Exception      the exception
     * @param clinicKey the clinic key
     * @param deviceType the device type
     */
    LinkedList<InfoPage> getInfoPages(String clinicKey, int deviceType) throws java.rmi.RemoteException, java.lang.Exception;

    
    /**
     * Inserts new DeviceProxy.
     * 
     * @param insert Insertable DeviceProxy.
     * @return DeviceProxy inserted DeviceProxy.
     */
    DeviceProxy insertDeviceProxy(DeviceProxy insert) throws java.rmi.RemoteException, java.lang.Exception;

    /**
     * Gets list of DeviceProxies.
     * 
     * @param fill searchable DeviceProxy.
     * @return LinkedList<DeviceProxy> of matching proxies.
     */
    LinkedList<DeviceProxy> getDeviceProxies (DeviceProxy fill) throws java.rmi.RemoteException, java.lang.Exception;

    // Follows the same base/update pattern as the other update methods: base holds the stored
    // values and update holds the changed version, and the result is what this proxy returns.
    DeviceProxy updateDeviceProxy (DeviceProxy base, DeviceProxy update) throws java.rmi.RemoteException, java.lang.Exception;
    
}
