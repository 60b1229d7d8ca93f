package zendania.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The interface of Romexis backend Server. <br>
 * No methods of this interface should be used directly by client application.
 */
@SuppressWarnings("JavaDoc")
public interface IRomexisServer extends Remote {
	/** Default server name. */
	String RX_SERVER_NAME = "RomexisServer";
	/** Default server TCP port. */
	int DEFAULT_RMI_PORT = 1099;
	
	/** Creates a new Romexis backend session. */
	IRomexisSession getSession(String token) throws RemoteException;
	
}
