package lanvalin;

import java.rmi.Remote;
import java.rmi.RemoteException;

import garrerex.UnitConnection;

/**
 * Provides access to the Sovereign Unit that is connected to the proxy.
 */
public interface DentalUnitProxy extends Remote {
	/** Name for GARREREX RMI */
	public static final String GARREREX_PROXY_RMI_NAME = "garrerex-proxy";

	/**
	 * Every method here can throw RemoteException, since calls go over RMI to the proxy registered
	 * under GARREREX_PROXY_RMI_NAME.
	 */
	public UnitConnection getConnection(int connectionId) throws RemoteException;

	/**
	 * Callers can check this before getConnection.
	 */
	public boolean isUnitConnected() throws RemoteException;

	public String getCodeBase() throws RemoteException;

	public String getVersion() throws RemoteException;

	public String getBootloaderVersion() throws RemoteException;

	public int getPort() throws RemoteException;
}
