/*
 * Opens an RMI connection to a remote server through an SSL client socket factory, looks up the
 * registered server object and gets a session from it, then serves the ILicense calls through that
 * session. The constructor does all the connecting and throws one Exception with a readable
 * message if any step fails. Apart from getSession, the methods forward to m_Session, catch
 * failures, log or print them and return a fixed fallback (-1, false, "" or null) instead of
 * throwing. The one exception is acquireLicense, which lets LicenseExpiredException through. After
 * close() succeeds the session is null, so later calls end in their fallback value.
 */
package belsatec.client;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import ralradex.tools.RxLogWriter;

import obrera.types.ILicense;
import obrera.types.LicenseExpiredException;

import zendania.iserver.IRomexisServer;
import zendania.iserver.IRomexisSession;
import zendania.rmissl.RMISSLClientSocketFactory;

/**
 * A wrapper for network connection to Romexis server.
 */
public class RxConnection implements ILicense {
	
	// Server interface:
	private IRomexisServer m_Server;
		
	// Session with server:
	private IRomexisSession m_Session;
	
	/**
	 * 
	 * @param serverName  Remote server
	 * @param port         Port number
	 * @param clientName   Client name passed to the server when opening the session
	 * @throws Exception  If the connection could not be established
	 */
	public RxConnection(String serverName, String port, String clientName) throws Exception {
		String errMsg = null;
		try {
			RxLogWriter.writeLogMsg("Server: " + serverName + "  Port: " + port);
			// The port string is parsed here, so a non-numeric port raises NumberFormatException,
			// which only the final Throwable handler catches, using that exception's own message.
			Registry registry = LocateRegistry.getRegistry(
					serverName, Integer.valueOf(port).intValue(),
					new RMISSLClientSocketFactory());
			// The lookup name must match the name the server object is bound under, or
			// NotBoundException produces "Server isn't registered".
			m_Server = (IRomexisServer) registry.lookup("RomexisServer");
			m_Session = m_Server.getSession(clientName);
			// A null session is accepted: the constructor then finishes without a database
			// connection and without an error.
			if (m_Session != null) {
				m_Session.connectDB();
			}
		}
		catch (java.rmi.RemoteException e) {
			// RemoteException extends IOException, so this handler must stay ahead of the
			// IOException one, or its "Network error" message would never be chosen.
			RxLogWriter.writeAllStackTraces();
			errMsg = "Network error\n" + e.getMessage();
		}
		catch (java.io.IOException e) {
			RxLogWriter.writeAllStackTraces();
			errMsg = "I/O Error or invalid configuration parameters\n" + e.getMessage();
		}
		catch (java.rmi.NotBoundException e) {
			RxLogWriter.writeAllStackTraces();
			errMsg = "Server isn't registered\n" + e.getMessage();
		}
		catch (Throwable e) {
			RxLogWriter.writeAllStackTraces();
			errMsg = e.getMessage();
		}

		// Failures are gathered into one message and rethrown as a plain Exception, so callers get
		// the message but not the original exception type.
		if (errMsg != null) {
			throw new Exception(errMsg);
		}
	}
	
	/**
	 * Drops the session reference only when closeConnection succeeds; if it fails, the failure is
	 * logged and the session is kept, so close() can be tried again.
	 */
	public void close() {
		if (m_Session != null) {
			try {
				m_Session.closeConnection();
				m_Session = null;
			}
			catch (Exception e) {
				RxLogWriter.writeLogMsg("Failed to close connection\n" + e);
	}
		}
	}
	
	/**
	 * Returns the live session or null; callers who use it directly get none of the fallback
	 * handling below.
	 */
	public IRomexisSession getSession() {
		return m_Session;
	}

	/**
	 * Returns the identifier code of licensed software.
	 * 
	 * 
	 * @return The Id of licensed software, -1 on failure.
	 */
	public int getLicensedSoftwareId() {
		// Returns -1 on any failure, including a null session, whose NullPointerException falls
		// into the generic catch.
		try {
			return m_Session.getLicensedSoftwareId();
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 
	 * @param moduleCode  Module code
	 * @return true if the module or feature is licensed, false otherwise or on failure.
	 */
	public boolean isModuleOrFeatureLicensed(int moduleCode) {
		// Every failure becomes false, so a false result cannot tell "not licensed" apart from
		// "server unreachable".
		try {
			if (m_Session.isModuleOrFeatureLicensed(moduleCode)) {
				return true;
	}
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Gets number of days the module or feature expires in.
	 * @param moduleId
	 * @return  Number of days module expires in.
	 */
	public int getModuleOrFeatureExpirationDays(int moduleId) {
		try {
			return m_Session.getModuleOrFeatureExpirationDays(moduleId);
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Request license from license server.
	 * @throws LicenseExpiredException
	 */
	public boolean acquireLicense() throws LicenseExpiredException {
		// Catches Throwable so that LicenseExpiredException can be singled out and rethrown, and
		// any other failure yields false. Here RemoteException traces go to standard output.
		try {
			return m_Session.acquireLicense();
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Throwable e) {
			if (e instanceof LicenseExpiredException) {
				throw (LicenseExpiredException) e;
			}
			else
				e.printStackTrace();
		}
		return false;
	}

	public void releaseLicense() {
		try {
			m_Session.releaseLicense();
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean acquireModule(int moduleCode) {
		try {
			return m_Session.acquireModule(moduleCode);
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void releaseModule(int moduleCode) {
		try {
			m_Session.releaseModule(moduleCode);
	}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
	}
		catch (Exception e) {
			e.printStackTrace();
	}
	}

	/**
	 * Returns license's name.
	 */
	public String getLicensedTo() {
		try {
			return m_Session.getLicensedTo();
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
	}
		catch (Exception e) {
			e.printStackTrace();
	}
		return "";
	}

	/**
	 * Returns number of days left of the registration period.
	 * @return Number of days left of the registration period.
	 */
	public int getTrialDaysLeft() {
		try {
			// The value comes from the session's registration status in days, or -1 on failure.
			return m_Session.getRegistrationStatusInDays();
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
	}
		return -1;
	}
	
	public String getLicenseOwnerName() { 
		try {
			return m_Session.getLicenseOwnerName();
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
	}
		return "";
	}
	
	public String getActivationKey() {
		try {
			return m_Session.getActivationKey();
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
	}
		return "";
	}

	/**
	 * Returns the server's string array, or null on any failure, so callers must check for null
	 * before reading it.
	 */
	public String[] autoActivateLicense() {
		try {
			return m_Session.activateLicenseAuto();
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
	}
	return null;
	}

	public boolean activateLicenseManual(String licenseB) {
		try {
			return m_Session.activateLicenseManual(licenseB);
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
	}
		return false; 
	}

	public int checkLicenseActivationStatus() {
		try {
			return m_Session.checkLicenseActivationStatus();
		}
		catch (java.rmi.RemoteException e) {
			e.printStackTrace();
			RxLogWriter.writeLogMsg("Network error\n" + e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
	}
		return -1;
}
}
