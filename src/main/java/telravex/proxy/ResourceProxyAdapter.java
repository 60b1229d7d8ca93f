/*
 * Implements the IResourceProxy interface by answering calls from a ViewerData instance held in
 * memory, plus one lazily built workstation Device. Calls about the current user, the selected
 * patient, person lookup and patient insertion are passed on to the shared ViewerData, and a few
 * queries answer with a fixed value, an empty list or null. Most other operations print a trace
 * line when RxViewer debug mode is on and then throw UnsupportedOperationException. Apart from the
 * workstation Device the adapter keeps no state of its own, so call order matters only through
 * what ViewerData stores between calls.
 */
package telravex.proxy;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import solmetra.iserver.IResourceProxy;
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

/**
 * Holds a reference to the ViewerData passed in rather than its own copy of the data. Anything
 * written through setCurrentUser, setSelectedPatient or insertCPatient goes into that shared
 * object, and other holders of the same ViewerData work on the same state.
 */
public class ResourceProxyAdapter implements IResourceProxy {

    /**
     * Target of every forwarding call in the class. It is assigned once in the constructor and
     * never reassigned afterwards, although it is not declared final.
     */
    private ViewerData m_ViewerData;
    /**
     * Null until the first getClientPC call, then holds the Device built there for the rest of the
     * adapter's life. No method other than getClientPC reads or writes it.
     */
    private Device m_workstation = null;
    
    /**
     * The argument is stored without a null check. A null ViewerData is accepted here and fails
     * only later, with a NullPointerException, when a forwarding method such as getCurrentUser is
     * first called.
     */
    public ResourceProxyAdapter(ViewerData viewerData) {

        m_ViewerData = viewerData;
    }

    /**
     * Returns true without touching m_ViewerData and without printing a trace. A liveness check
     * therefore passes no matter what state the viewer data is in.
     */
    @Override
    public boolean isAlive() throws RemoteException {
        return true;
    }

    @Override
    public Device setClientName(String clientName) throws RemoteException, Exception {
        // Most methods open with this guard. The trace goes to standard output only while
        // RxViewer.isDebug() returns true, and it is printed before any other work, so the log
        // records the call even when the next statement throws.
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: setClientName");
        }
        
        // The client name is neither stored nor compared with m_workstation.
        // UnsupportedOperationException is unchecked, so a caller that catches only
        // RemoteException does not catch it, while a catch of Exception does.
        throw new UnsupportedOperationException();
    }    

    /**
     * Returns the adapter's single workstation Device and builds it on first use. setClientName
     * does not go through this path, so the Device returned here is the only one the adapter ever
     * hands out.
     */
    @Override
    public Device getClientPC() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getClientPC");
        }
        
        // Lazy creation. The first call builds the Device and sets its type; later calls skip this
        // block and return the same object. Any field a caller changes on the returned Device is
        // therefore seen by every later caller.
        if (m_workstation == null) {
            m_workstation = new Device();
            // Only the device type is set, to 1. Every other Device field keeps the value the
            // Device constructor gives it.
            m_workstation.setDeviceType(1);
        }
		return m_workstation;
    }

    @Override
    public void setCurrentUser(CUser cuser) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: setCurrentUser");
        }
        
        // Passes the same CUser reference on without a check of its own. Whether null is accepted,
        // and whether a copy is kept, is decided by ViewerData.setCurrentUser.
        m_ViewerData.setCurrentUser(cuser);
    }

    @Override
    public CUser getCurrentUser() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCurrentUser");
        }
        
        // The result comes straight from ViewerData. Before any setCurrentUser call, it is
        // whatever ViewerData starts with.
        return m_ViewerData.getCurrentUser();
    }

    /**
     * Together with getSelectedPatient this forms a pass-through pair. The adapter adds no
     * caching, so a value set here is read back only through ViewerData.
     */
    @Override
    public void setSelectedPatient(CPatient cpatient) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: setSelectedPatient");
        }
        
        // No validation happens here; null handling is left to ViewerData.setSelectedPatient.
        m_ViewerData.setSelectedPatient(cpatient);
    }

    @Override
    public CPatient getSelectedPatient() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getSelectedPatient");
        }
        
        // Returns whatever patient ViewerData currently holds, including one set by other code
        // that shares the same ViewerData.
        return m_ViewerData.getSelectedPatient();
    }

    /**
     * Ignores the data held in ViewerData and gives the same answer on every call.
     */
    @Override
    public int getActivePersonCount() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getActivePersonCount");
        }
        
        // A constant 1, independent of how many persons ViewerData holds or how many selectPerson
        // would return.
        return 1;
    }

    @Override
    public LinkedList<CSessionData> getSessions() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getSessions");
        }
        
        // No session list is built, not even an empty one. A caller gets the unchecked exception
        // instead of a LinkedList.
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<CDevice> getCDevices(LinkedList<CDevice> list) throws RemoteException, SQLException {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCDevices");
        }
        
        throw new UnsupportedOperationException();
    }

    /**
     * The query User is not examined, and nothing is converted into a CUser before the throw.
     */
    @Override
    public CUser getCUser(User quser) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCUser");
        }
        
        throw new UnsupportedOperationException();
    }

    /**
     * IncorrectUserException is declared, but nothing here raises it. The only exception that
     * leaves this method is UnsupportedOperationException.
     */
    @Override
    public User getUser(User quser) throws RemoteException, Exception, IncorrectUserException {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getUser");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * The query User is ignored. getCurrentUser is the sole user lookup that returns data here.
     */
    @Override
    public LinkedList<User> selectUser(User quser) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectUser");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<CUser> selectAllCUsers() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectAllCUsers");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * No record is created before the throw, so a failed insertUser leaves the current user in
     * ViewerData unchanged.
     */
    @Override
    public CUser insertUser(CUser cuser) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertUser");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Neither the old nor the new CUser is compared or stored. setCurrentUser is the call that
     * changes the current user through this adapter.
     */
    @Override
    public CUser updateUser(CUser cuser_old, CUser cuser_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateUser");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * The event is not recorded anywhere; the call only traces and throws.
     */
    @Override
    public void insertUserEvent(UserEvent userEvent) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertUserEvent");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Prints the same trace text as the three-argument overload below.
     */
    @Override
    public LinkedList<UserEvent> getUserEvents(UserEvent userEvent) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getUserEvents ");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<UserEvent> getUserEvents(UserEvent userEvent, int lowDate, int highDate) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getUserEvents ");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * No group list is produced, not even an empty one.
     */
    @Override
    public LinkedList<CGroup> selectCGroups() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCGroups");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<Group> selectGroup(Group qgroup) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectGroup");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<DeviceGroup> selectDeviceGroup(DeviceGroup qgroup) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectDeviceGroup");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Group writes are not forwarded to ViewerData, so no group state exists anywhere behind this
     * adapter.
     */
    @Override
    public CGroup insertGroup(CGroup group) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertGroup");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public CGroup updateGroup(CGroup cgroup_old, CGroup cgroup_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateGroup");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * No permission array is built, not even an empty one. A caller that expects permissions
     * receives the exception in place of an array.
     */
    @Override
    public int[] getPermissions(LinkedList<GroupMembership> groupMemberships) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getPermissions");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * The int result is never produced; the exception leaves before any membership ID could exist.
     */
    @Override
    public int insertDevGroupMembership(DevGroupMember group) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertDevGroupMembership");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public DevGroupMember updateDevGroupMembership(DevGroupMember group_old, DevGroupMember group_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateDevGroupMembership");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * The query is not used; device group membership is not represented in the adapter or in the
     * calls it forwards.
     */
    @Override
    public LinkedList<DevGroupMember> selectDevGroupMemberships(DevGroupMember query) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectDevGroupMemberships");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public DeviceGroup insertDeviceGroup(DeviceGroup group) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertDeviceGroup");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public DeviceGroup updateDeviceGroup(DeviceGroup oldGroup, DeviceGroup newGroup) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateDeviceGroup");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * One of the few queries that does real work. The query Person goes straight to
     * ViewerData.selectPerson and its list comes back as is, so matching rules and the
     * empty-result case are those of ViewerData.
     */
    @Override
    public LinkedList<Person> selectPerson(Person qperson) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectPerson");
        }
        
        return m_ViewerData.selectPerson(qperson);
    }

    @Override
    public ArrayList<CPatient> selectCPatient(Person qperson, boolean caseSensitive, String strPhoneNumber) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectCPatient");
        }
        
        // A new empty ArrayList on each call. Callers may add to it without affecting what later
        // calls return.
        return new ArrayList<CPatient>();
    }

    /**
     * The assignments list is not read. With an empty or null list the outcome is the same
     * exception.
     */
    @Override
    public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectAssignedPatients");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Does not reflect patients stored in ViewerData, however many insertCPatient has added.
     */
    @Override
    public ArrayList<CPatient> getCPatients() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCPatients");
        }

        // A fresh empty list per call, so the result is never shared between callers.
        return new ArrayList<CPatient>();
    }

    /**
     * The inactivated flag makes no difference; both values end in the same exception.
     */
    @Override
    public ArrayList<CPatient> getDeletedPatients(boolean inactivated) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getDeletedPatients");
        }

        throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<PostalCode> selectPostalCodes() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectPostalCodes");
        }

        throw new UnsupportedOperationException();        
    }

    /**
     * No person ID is allocated, so no int result is returned.
     */
    @Override
    public int insertCPerson(CPerson cperson) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertCPerson");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public void updateCPerson(CPerson cperson_old, CPerson cperson_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateCPerson");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Forwards the patient to ViewerData.insertCPatient and returns its result unchanged. Whether
     * the returned object is the argument or a new one depends on ViewerData.
     */
    @Override
    public CPatient insertCPatient(CPatient cpatient) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertCPatient");
        }

        return m_ViewerData.insertCPatient(cpatient);
    }

    /**
     * Updates are not forwarded, unlike insertCPatient. A patient added through this adapter
     * cannot be changed through it afterwards.
     */
    @Override
    public CPatient updateCPatient(CPatient cpatient_old, CPatient cpatient_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateCPatient");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Person updates go nowhere; selectPerson will keep returning whatever ViewerData already
     * holds.
     */
    @Override
    public void updatePerson(Person person_old, Person person_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updatePerson");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Person attributes are not stored, so the matching select and update methods have nothing to
     * work on either.
     */
    @Override
    public PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertPersonAttrib");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib, PersonAttrib newAttrib) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updatePersonAttrib");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib attrib) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectPersonAttrib");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Neither ID string is examined; null or empty values reach the same exception.
     */
    @Override
    public LinkedList<Person> findPersonByExtID(String externalID, String otherID) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: findPersonByExtID");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Name and birth-date matching is not done here; selectPerson, which forwards to ViewerData,
     * is the lookup that returns data.
     */
    @Override
    public LinkedList<Person> findPersonByNameAndBirthDate(Person person) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: findPersonByNameAndBirthDate");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * No boolean is returned for any input, including a Person that selectPerson would find.
     */
    @Override
    public boolean personExists(Person person) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: personExists");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Neither ID is checked or used. The call always ends in the exception, so it never reports
     * true or false.
     */
    @Override
    public boolean reactivatePatient(int patientPersonID, int userPersonID) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: reactivatePatient");
		}
    	
        throw new UnsupportedOperationException();        
    }

    /**
     * Assignment writes are not kept, and selectAssignments below has no stored data to read.
     */
    @Override
    public Assignment insertAssignment(Assignment assignment) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: insertAssignment");
		}
    	
        throw new UnsupportedOperationException();        
    }

    @Override
    public Assignment updateAssignment(Assignment old_assignment, Assignment new_assignment) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: updateAssignment");
		}
    	
		throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<Assignment> selectAssignments(Assignment assignment) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: selectAssignments");
		}
    	
		throw new UnsupportedOperationException();        
    }

    /**
     * A void method that deletes nothing. The exception is the only signal a caller receives.
     */
    @Override
    public void deletePatientsAssignments(int personID) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: deletePatientsAssignments");
		}
    	
    	throw new UnsupportedOperationException();    	
    }

    /**
     * bGetContactInfo is ignored along with the query Person.
     */
    @Override
    public LinkedList<CProvider> selectCProviders(Person qperson, boolean bGetContactInfo) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: selectCProviders");
		}
    	
        throw new UnsupportedOperationException();                
    }

    /**
     * No provider ID is created, so no int comes back.
     */
    @Override
    public int insertCProvider(CProvider cprovider) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: insertCProvider");
		}
    	
		throw new UnsupportedOperationException();
    }

    @Override
    public void updateCProvider(CProvider cprovider_old, CProvider cprovider_new) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: updateCProvider");
		}
    	
		throw new UnsupportedOperationException();
    }

    /**
     * The name filter is unused; a null or empty strName changes nothing.
     */
    @Override
    public LinkedList<Clinic> selectClinics(String strName) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: selectClinics");
		}
    	
		throw new UnsupportedOperationException();        
    }

    @Override
    public void updateClinic(Clinic clinicOld, Clinic clinicNew) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: updateClinic");
		}
    	
		throw new UnsupportedOperationException();
    }

    /**
     * No clinic ID is allocated before the throw.
     */
    @Override
    public int insertClinic(Clinic clinic) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: insertClinic");
		}
    	
		throw new UnsupportedOperationException();
    }

    /**
     * The patient number is not checked against ViewerData.
     */
    @Override
    public LinkedList<Integer> getErgoEventDates(int patient) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: getErgoEventDates");
		}
    	
       throw new UnsupportedOperationException();    	
    }

    /**
     * patient and reqdate are ignored; no provider list is produced.
     */
    @Override
    public LinkedList<Integer> getErgoEventProviders(int patient, int reqdate) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getErgoEventProviders");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Prints the same trace text as the three-argument overload below, and none of the five
     * filters is applied.
     */
    @Override
    public LinkedList<ErgoEvent> getErgoEvents(String unit, int provider, int patient, long lowtime, long hightime) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getErgoEvents");
        }
        
        throw new UnsupportedOperationException();
    }

    /**
     * unitID and the time range are ignored. The log line matches the five-argument overload.
     */
    @Override
    public LinkedList<ErgoEvent> getErgoEvents(int unitID, long lowtime, long hightime) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getErgoEvents");
        }
        
        throw new UnsupportedOperationException();
    }

    /**
     * Shares its trace text with the date-range overload that follows.
     */
    @Override
    public LinkedList<DiagnosticEvent> getDiagnosticEvents(DiagnosticEvent event) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getDiagnosticEvents");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * dateFrom and dateUntil are not range-checked; even an inverted range gives the same
     * exception.
     */
    @Override
    public LinkedList<DiagnosticEvent> getDiagnosticEvents(DiagnosticEvent event, int dateFrom, int dateUntil) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getDiagnosticEvents");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<DiagnosticEvent> getLatestCleaningEvents(DiagnosticEvent event) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getLatestCleaningEvents");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * No event ID is allocated, and nothing is logged beyond the debug trace.
     */
    @Override
    public int insertDiagnosticEvent(DiagnosticEvent event) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertDiagnosticEvent");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * UnitID is ignored and no Hashtable is created.
     */
    @Override
    public Hashtable<Integer, CErgoSummary> getCErgoSummary(int UnitID) throws RemoteException, Exception {
       if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCErgoSummary");
        }
        
        throw new UnsupportedOperationException();	
    }

    @Override
    public Hashtable<Integer, CErgoSummary> getCErgoSummaries() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCErgoSummaries");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * No summaries are reset or read for the given unit.
     */
    @Override
    public LinkedList<CErgoSummary> getResetSummaries(int UnitID) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getResetSummaries");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<UnitSettings> getUnitUserSettings(UnitSettings settings) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getUnitUserSettings");
        }
        
        throw new UnsupportedOperationException();
    }

    /**
     * The int result is never produced; settings are not kept anywhere.
     */
    @Override
    public int insertUnitUserSettings(UnitSettings settings) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertUnitUserSettings");
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public void updateUnitUserSettings(UnitSettings oldSettings, UnitSettings newSettings) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateUnitUserSettings");
        }
        
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<CUnitSett> getUnitSettings(UnitSett settings) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getUnitSettings");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * personId is not looked up in ViewerData.
     */
    @Override
    public LinkedList<CUnitSett> getUnitSettingsForUser(int personId) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getUnitSettingsForUser");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public CUnitSett insertUnitSettings(CUnitSett settings) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertUnitSettings");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Neither settings object is compared or stored.
     */
    @Override
    public CUnitSett updateUnitSettings(CUnitSett oldSettings, CUnitSett newSettings) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateUnitSettings");
        }
        
        throw new UnsupportedOperationException();        
    }

    @Override
    public LinkedList<TriggerMessage> getTriggerMessages(int iType) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getTriggerMessages");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Despite the singular name, the declared result is a list. No list is built, whatever iType
     * and deviceID hold.
     */
    @Override
    public LinkedList<TriggerMessage> getTriggerMessage(int iType, int deviceID) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getTriggerMessage");
        }
        
        throw new UnsupportedOperationException();        
    }

    /**
     * Nothing is removed; alerts exist neither in the adapter nor in ViewerData as used here.
     */
    @Override
    public void removeTriggerAlerts(int iType, int deviceID) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: removeTriggerAlerts");
        }
        
        throw new UnsupportedOperationException();            
    }

    @Override
    public LinkedList<TriggerParameters> getTriggers() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getTriggers");
        }
        
        throw new UnsupportedOperationException();            
    }

    /**
     * No ID is counted or reserved, so repeated calls never advance a counter.
     */
    @Override
    public int getNextFreeTriggerID() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getNextFreeTriggerID");
        }
        
        throw new UnsupportedOperationException();            
    }

    /**
     * The triggers list is not read; an empty or null list reaches the same exception.
     */
    @Override
    public void saveTriggers(LinkedList<TriggerParameters> triggers) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: saveTriggers");
        }
        
        throw new UnsupportedOperationException();            
    }

    /**
     * Maintenance entries are neither created nor stored.
     */
    @Override
    public CMaintenanceEntry insertMaintenanceEntry(CMaintenanceEntry centry) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertMaintenanceEntry");
        }
        
        throw new UnsupportedOperationException();
    }

    @Override
    public LinkedList<CMaintenanceEntry> getCMaintenanceEntries(CMaintenanceEntry entry) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getCMaintenanceEntries");
        }
        
        throw new UnsupportedOperationException();           
    }

    @Override
    public CMaintenanceEntry updateMaintenanceEntry(CMaintenanceEntry oldEntry, CMaintenanceEntry newEntry) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateMaintenanceEntry");
        }
        
        throw new UnsupportedOperationException();           
    }

    /**
     * The query Device is not compared with m_workstation. Even the workstation Device from
     * getClientPC cannot be found through this method.
     */
    @Override
    public LinkedList<Device> getDevices(Device device) throws RemoteException, SQLException {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getDevices");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    /**
     * Neither Device is changed. Edits to the workstation must be made directly on the object
     * getClientPC returns.
     */
    @Override
    public Device updateDevice(Device device_old, Device device_new) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateDevice");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    @Override
    public Device inactivateDevice(Device dev) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: inactivateDevice");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    /**
     * replaceExisting is ignored, and the passed Device, including the workstation, is left as it
     * was.
     */
    @Override
    public Device reactivateDevice(Device dev, boolean replaceExisting) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: reactivateDevice");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    /**
     * The Device is not removed. A later getClientPC call still returns the same workstation
     * object.
     */
    @Override
    public void deleteDevice(Device dev) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: deleteDevice");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    @Override
    public Room insertRoom(Room room) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertRoom");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    @Override
    public Room updateRoom(Room old_room, Room new_room) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateRoom");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    /**
     * The query Room is not used; no room list exists behind this adapter.
     */
    @Override
    public LinkedList<Room> getRooms(Room room) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getRooms");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    @Override
    public DeviceAlertCfg insertDeviceAlertCfg(DeviceAlertCfg deviceAlertCfg) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertDeviceAlertCfg");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    @Override
    public DeviceAlertCfg updateDeviceAlertCfg(DeviceAlertCfg deviceAlertCfgOld, DeviceAlertCfg deviceAlertCfgNew) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateDeviceAlertCfg");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    /**
     * The query is not applied; no alert configurations are stored.
     */
    @Override
    public LinkedList<DeviceAlertCfg> selectDeviceAlertCfgs(DeviceAlertCfg deviceAlertCfg) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectDeviceAlertCfgs");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    /**
     * Alert listeners are not selected from ViewerData's persons, even though selectPerson can
     * reach them.
     */
    @Override
    public LinkedList<CPerson> selectDeviceAlertListeners(Person qperson) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: selectDeviceAlertListeners");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    /**
     * nImage is not range-checked, and no boolean is ever returned.
     */
    @Override
    public boolean floorPlanImageExists(int nImage) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: floorPlanImageExists");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    @Override
    public String getFirebirdDBInfo() throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getFirebirdBDinfo");
        }
        
        throw new UnsupportedOperationException();           
    }
    
    /**
     * No image bytes are ever returned, and nImage is not used.
     */
    @Override
    public byte[] getFloorPlanImage(int nImage) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getFloorPlanImage");
        }
        
        throw new UnsupportedOperationException();
    }
    
    /**
     * No name is looked up for any image number, whether negative, zero or positive.
     */
    @Override
    public String getFloorPlanName(int nImage) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getFloorPlanName");
        }
        
        throw new UnsupportedOperationException();
    }
	
    @Override
	public FloorName insertFloorName(FloorName floorName) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertFloorName");
        }
        
        throw new UnsupportedOperationException();
	}
    
    /**
     * Neither FloorName is compared or kept.
     */
    @Override
	public FloorName updateFloorName(FloorName old_name, FloorName new_name) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateFloorName");
        }
        
        throw new UnsupportedOperationException();
	}
    
    @Override
    public LinkedList<FloorName> getFloorNames(FloorName floorName) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getFloorNames");
        }
        
        throw new UnsupportedOperationException();        
    }
    
    /**
     * language and devType are ignored; a null language leads to the same exception.
     */
    @Override
    public LinkedList<InfoPage> getInfoPages(String language, int devType) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getInfoPages");
        }
        
        throw new UnsupportedOperationException();  
    }
    
    /**
     * The query DeviceProxy is not applied.
     */
    @Override
    public LinkedList<DeviceProxy> getDeviceProxies(DeviceProxy query) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: getDeviceProxies");
        }
        
        throw new UnsupportedOperationException();  
    }


    @Override
    public DeviceProxy insertDeviceProxy(DeviceProxy proxy) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: insertDeviceProxy");
        }
        
        throw new UnsupportedOperationException();         
    }
    
    /**
     * Neither proxy object is stored or changed.
     */
    @Override
    public DeviceProxy updateDeviceProxy(DeviceProxy oldProxy, DeviceProxy newProxy) throws RemoteException, Exception {
        if (RxViewer.isDebug()) {
            System.out.println("------ResourceProxyAdapter: updateDeviceProxy");
        }
        
        throw new UnsupportedOperationException();   
    }    
    
    /**
     * Returns null with no trace and no exception. Unlike its neighbours, a call here completes
     * quietly and gives the caller no updated attribute.
     */
    @Override
    public GroupAttrib updateGroupAttrib(GroupAttrib oldAttrib, GroupAttrib newAttrib) throws Exception, RemoteException {
        return null;
    }

    /**
     * Returns null rather than an empty list, and prints no trace. Callers must check for null
     * before iterating the result.
     */
    @Override
    public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib selAttrib) throws Exception, RemoteException {
        return null;
    }

	/**
	 * The event filter is unused; no calibration events are read.
	 */
	@Override
	public LinkedList<DiagnosticEvent> getLatestCalibrationEvents(
			DiagnosticEvent event) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: getLatestCalibrationEvents");
		}
        
        throw new UnsupportedOperationException();  
	}
    
	/**
	 * No configuration ID is allocated for the passed conf.
	 */
	@Override
	public int insertPromaxConfiguration(PromaxConfiguration conf)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: insertPromaxConfiguration");
		}
        
        throw new UnsupportedOperationException(); 
	}
	
	/**
	 * id is not looked up, and no configuration is returned for any value.
	 */
	@Override
	public PromaxConfiguration getPromaxConfiguration(int id)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: getPromaxConfigurations");
		}
        
        throw new UnsupportedOperationException(); 
	}
	
    /**
     * The no-argument overload of getCDevices. It prints the same trace text as the list overload,
     * so the debug log does not show which of the two was called.
     */
    @Override
    public LinkedList<CDevice> getCDevices() throws RemoteException, SQLException {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: getCDevices");
		}
        
        throw new UnsupportedOperationException();
    }   
}
