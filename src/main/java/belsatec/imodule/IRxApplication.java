/*
 * Contract that lets a loaded module reach its host application. It covers session state such as
 * the current user, patient and worklist entry, proxies for the data services, local settings and
 * devices, and a class-keyed service registry. It also covers module selection, license queries
 * and display-mode flags. Listeners added with addAppListener receive the IRxAppListener
 * callbacks.
 */
package belsatec.imodule;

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
import solmetra.types.CUser;
import solmetra.typesg.Device;

import ixdanex.iserver.ISchedulerProxy;

public interface IRxApplication {
	
	// General methods
	void loginDone(CUser currentUser);
	boolean setActivePatient(CPatient cAktiverPatient);
	boolean closePatient();
	boolean setWorklistEntry(CWorklistEntry entry);
	LinkedList<CUser> getUserList(boolean updateFromServer);
	CUser getCurrentUser();
	CPatient getCurrentPatient();
	
	// Db proxies
	IBaseProxy getBaseProxy();
	IImagingProxy getImagingProxy();
	IDentalRecordProxy getDentalRecordProxy();
	IResourceProxy getResourceProxy();
	ISchedulerProxy getSchedulerProxy();
	IDicomProxy getDicomProxy();
	
	// Access for modules (dlls) to the application
	CLocalSettings getLocalSettings();
	Device getClientWorkstation();
	@Deprecated
	Unit getGarreRexUnit();
	IntraCamComm getIntraCamComm();
	/**
	 * A provider is found again only through the same Class object it was registered under.
	 */
	void registerService(Class cls, Object Service);
	Object getServiceProvider(Class cls);
	
	// Functions common to all modules
	void selectModule(IRxModule module, boolean alwaysOpen);
	void selectClinicCareModule(String strCmd, boolean isShown);
	boolean isModuleOrFeatureLicensed(int nCode);
	int getModuleOrFeatureExpirationDays(int nCode);
	boolean isInSmallXMode();
	boolean isInSmallYMode();
	boolean isInClinicCareMode(); // Light client of Romexis mainframe.
	boolean isInPmBridgeMode();
	JFrame getMainFrame();
	boolean isRenderingEnabled();
	boolean isNewRenderingEnabled();
	
	// access the application
	void addAppListener(IRxAppListener listener);
	
	IRxModule getCurrentModule();
	
	/**
	 * getLicense and releaseLicense take the same kind of numeric code as
	 * isModuleOrFeatureLicensed.
	 */
	boolean getLicense(int nCode);
	void releaseLicense(int nCode);
	String[] getLicenseIdentifiers();
}
