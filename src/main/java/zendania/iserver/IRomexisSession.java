package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The interface of Romexis backend Session. Session object represents the active database connection.<br>
 * This interface should not be used directly by client application.
 */
@SuppressWarnings({"JavadocReference", "JavaDoc"})
public interface IRomexisSession extends Remote {
	/** Connects the session to the database. */
	void connectDB() throws RemoteException, Exception;
	
	/** Closes the session. Session reference can no longer be used. */
	void closeConnection() throws RemoteException, Exception;
	
	/** Creates proxy according to proxyType. */
	IRomexisProxy getProxy(Class proxyType) throws RemoteException, Exception;
	
	/** Returns the id of the currently licensed software. */
	int getLicensedSoftwareId() throws RemoteException, Exception;
	
	/** Returns true if certain module or feature is licensed in the current software license. */
	boolean isModuleOrFeatureLicensed(int moduleId) throws RemoteException, Exception;
	
	/** Returns the count of days until the expiration date of certain software module or feature. */
	int getModuleOrFeatureExpirationDays(int moduleId) throws RemoteException, Exception;
	
	/** Aquires software license for this client instance. */
	boolean acquireLicense() throws RemoteException, Exception;
	
	/** Releases software license for this client instance. */
	void releaseLicense() throws RemoteException, Exception;
	
	/** Aquires software module for this client instance. */
	boolean acquireModule(int moduleID) throws RemoteException, Exception;
	
	/** Releases software module for this client instance. */
	void releaseModule(int moduleID) throws RemoteException, Exception;
	
	/** Returns the name of organization to which Romexis backend software is licensed. */
	String getLicensedTo() throws RemoteException, Exception;
	
	/** Returns the number of days left until software registration expires. */
	int getRegistrationStatusInDays() throws RemoteException, Exception;
	
	/** Returns the name of the license owner. */
	String getLicenseOwnerName() throws RemoteException, Exception;
	
	/** Returns the license activation key. */
	String getActivationKey() throws RemoteException, Exception;
	
	/** Attempts to activate license automatically. */
	String[] activateLicenseAuto() throws RemoteException, Exception;
	
	/** Attempts to activate license manually with the given response. */
	boolean activateLicenseManual(String response) throws RemoteException, Exception;
	
	/** Returns license activation status. */
	int checkLicenseActivationStatus() throws RemoteException, Exception;
	
	/** Returns internal identifiers for Romexis license identifying this computer. */
	String[] getLicenseIdentifiers() throws RemoteException, Exception;
	
}
