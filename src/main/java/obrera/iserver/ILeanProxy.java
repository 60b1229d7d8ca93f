package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Remote proxy of the licence server for the dealer and feature codes of an order.
 */
public interface ILeanProxy extends Remote {
	
	/**
	 * Both calls declare Exception, so callers must handle any checked exception.
	 */
	ArrayList getDealer(String key) throws Exception, RemoteException;
	
	Hashtable getFECodes(String key) throws Exception, RemoteException;
	
}
