/*
 * Default IRxApplication whose queries return null, false or zero, except
 * isModuleOrFeatureLicensed, which returns true. Only the listener list and the service registry
 * actually work. Subclasses override what they support, and they can build placeholder users and
 * patients with the two protected factory methods.
 */
package belsatec.imodule;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JFrame;

import garrerex.IntraCamComm;
import garrerex.Unit;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

import ixdanex.iserver.ISchedulerProxy;

/**
 * General class providing empty method implementation 
 */

public class RxApplicationAdapter implements IRxApplication {

	/**
	 * Created on the first addAppListener call and null until then; this class only adds to it and
	 * sends no notifications itself.
	 */
	protected LinkedList<IRxAppListener> m_listeners;
	
	@Override
	public void addAppListener(IRxAppListener listener)
	{
		if (m_listeners == null)
			m_listeners = new LinkedList<IRxAppListener>();
		// There is no duplicate check, so adding the same listener twice stores it twice.
		m_listeners.add(listener);
	}

	@Override
	public boolean closePatient()
	{
		return false;
	}

	@Override
	public Device getClientWorkstation()
	{
		return null;
	}

	@Override
	public CPatient getCurrentPatient()
	{
		return null;
	}

	@Override
	public CUser getCurrentUser()
	{
		return null;
	}

	@Override
	public IBaseProxy getBaseProxy()
	{
		return null;
	}

	@Override
	public IDentalRecordProxy getDentalRecordProxy()
	{
		return null;
	}

	@Override
	public IDicomProxy getDicomProxy()
	{
		return null;
	}

	@Override
	public IImagingProxy getImagingProxy()
	{
		return null;
	}

	@Override
	public IResourceProxy getResourceProxy()
	{
		return null;
	}

	@Override
	public ISchedulerProxy getSchedulerProxy()
	{
		return null;
	}
	
	@Override
	public IntraCamComm getIntraCamComm()
	{
		return null;
	}
	
	@Override
	public CLocalSettings getLocalSettings()
	{
		return null;
	}
	
	@Override
	public JFrame getMainFrame()
	{
		return null;
	}
	
	@Override
	public Unit getGarreRexUnit()
	{
		return null;
	}
	
	/**
	 * Hashtable rejects null keys and values with a NullPointerException, so registerService needs
	 * a non-null class and provider.
	 */
	final Hashtable<Class, Object> m_ServiceProviders = new Hashtable<Class, Object>();
	
	@Override
	public void registerService(Class cls, Object obj)
	{
		// A second registration under the same class replaces the earlier provider.
		m_ServiceProviders.put(cls, obj);
	}
	
	@Override
	public Object getServiceProvider(Class cls)
	{
		// Returns null for any class that was never registered.
		return m_ServiceProviders.get(cls);
	}
	
	@Override
	public LinkedList<CUser> getUserList(boolean fromServer)
	{
		return null;
	}

	@Override
	public boolean isInClinicCareMode()
	{
		return false;
	}
	
	@Override
	public boolean isInPmBridgeMode()
	{
		return false;
	}
	
	@Override
	public boolean isInSmallXMode()
	{
		return false;
	}
	
	@Override
	public boolean isInSmallYMode()
	{
		return false;
	}

	@Override
	public boolean isModuleOrFeatureLicensed(int nCode)
	{
		// Reports every code as licensed, while getLicense below returns false and
		// getModuleOrFeatureExpirationDays returns 0.
		return true;
	}
	
	@Override
	public int getModuleOrFeatureExpirationDays(int nCode)
	{
		return 0;
	}
	
	@Override
	public boolean isNewRenderingEnabled()
	{
		return false;
	}
	
	@Override
	public boolean isRenderingEnabled()
	{
		return false;
	}

	@Override
	public void loginDone(CUser currentUser)
	{
	}

	@Override
	public void selectClinicCareModule(String cmd, boolean alwaysOpen)
	{
	}
	
	@Override
	public void selectModule(IRxModule module, boolean alwaysOpen)
	{
	}

	@Override
	public boolean setActivePatient(CPatient cAktiverPatient)
	{
		return false;
	}
		
	
	@Override
	public boolean setWorklistEntry(CWorklistEntry entry)
	{
		return false;
	}
		
	/**
	 * Builds a user with empty person data, an empty list for the third argument and a single
	 * permission value of 1.
	 */
	protected CUser createDummyUser()
	{
		CPerson cperson 		= new CPerson(new Person(), new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		User user 				= new User();
		int[] permissions		= { 1 };
		return new CUser(cperson, user, new LinkedList<>(), permissions);
	}
	
	protected CPatient createDummyPatient()
	{
		CPatient cpatient			= null;
		Person per					= new Person();
		// The first and last names are set explicitly to empty strings before the patient is
		// wrapped.
		per.setFirstName("");
		per.setLastName("");		
		CPerson cperson				= new CPerson(per, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		cpatient 					= new CPatient(cperson);		
		return cpatient;
	}
	
	@Override
	public IRxModule getCurrentModule() {
		return null;
	}
	

	@Override
	public boolean getLicense(int nCode)
	{
		return false;
	}

	@Override
	public void releaseLicense(int nCode)
	{
		
	}
	
	@Override
	public String[] getLicenseIdentifiers()
	{
		return null;
	}
	
	
}
