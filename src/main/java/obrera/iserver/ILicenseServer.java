package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The interface of the licence server: hands out the licence and the lean proxies.
 */
public interface ILicenseServer extends Remote {
	
	ILeanProxy getLeanProxy() throws Exception, RemoteException;
	
	/**
	 * Unlike getLeanProxy, this declares only RemoteException, so callers need not catch Exception
	 * here.
	 */
	ILicenseProxy getLicenseProxy() throws RemoteException;
	
}
