package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The base interface of every proxy that a backend session hands out through getProxy(Class).
 */
public interface IRomexisProxy extends Remote {
	/** Returns true while the proxy and its session are usable. */
	boolean isAlive() throws RemoteException;
	
}
