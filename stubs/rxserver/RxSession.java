/*
 * Stands in for the application server's session (zendania.iserver session interface): the
 * database connection of one client and the proxies it hands out through getProxy(Class). Every
 * licence question is refused: nothing is licensed, no seat or module is given, no activation.
 */
package rxserver;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import evronia.iserver.IDentalRecordProxy;
import ixdanex.iserver.ISchedulerProxy;
import ralradex.iserver.IBaseProxy;
import sellemex.iserver.IImagingProxy;
import solmetra.iserver.IResourceProxy;
import valroro.iserver.IDicomProxy;
import zendania.iserver.IRomexisProxy;
import zendania.iserver.IRomexisSession;

public class RxSession implements IRomexisSession {

	private final RxStore m_Store;
	private final int m_Port;
	private final RMIClientSocketFactory m_Csf;
	private final RMIServerSocketFactory m_Ssf;
	private final Map<Class<?>, IRomexisProxy> m_Proxies = new HashMap<Class<?>, IRomexisProxy>();
	private boolean m_Connected = false;

	public RxSession(RxStore store, int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) {
		m_Store = store;
		m_Port = port;
		m_Csf = csf;
		m_Ssf = ssf;
	}

	/**
	 * Only marks the session as connected, which getProxy requires; no database is opened, since
	 * every session shares the in-memory RxStore.
	 */
	public synchronized void connectDB() {
		m_Connected = true;
	}

	/** Ends the session: its proxies and the session itself are no longer served. */
	public synchronized void closeConnection() throws RemoteException {
		m_Connected = false;
		for (IRomexisProxy proxy : m_Proxies.values())
			unexport(proxy);
		m_Proxies.clear();
		m_Store.map("Session").remove(this);
		unexport(this);
	}

	private static void unexport(java.rmi.Remote object) {
		try {
			UnicastRemoteObject.unexportObject(object, true);
		} catch (NoSuchObjectException e) {
			// not exported any more
		}
	}

	/** The proxy of the type, made and exported once per session. */
	@SuppressWarnings("rawtypes")
	public synchronized IRomexisProxy getProxy(Class proxyType) throws Exception {
		if (!m_Connected)
			throw new Exception("The session is not connected to the database");
		IRomexisProxy proxy = m_Proxies.get(proxyType);
		if (proxy == null) {
			Object service;
			if (proxyType == IBaseProxy.class)
				service = new BaseService(m_Store);
			else if (proxyType == IResourceProxy.class) {
				service = new ResourceService(m_Store);
				m_Store.map("Session").put(this, service);
			}
			else if (proxyType == IImagingProxy.class)
				service = new ImagingService(m_Store);
			else if (proxyType == IDentalRecordProxy.class)
				service = new DentalRecordService(m_Store);
			else if (proxyType == IDicomProxy.class)
				service = new DicomService(m_Store);
			else if (proxyType == ISchedulerProxy.class)
				service = new Object();
			else
				throw new Exception("Unknown proxy type " + proxyType);
			@SuppressWarnings("unchecked")
			IRomexisProxy made = (proxyType == IDicomProxy.class) ? DicomProxyClient.caller(service)
					: ProxyDispatcher.create((Class<? extends IRomexisProxy>) proxyType, service);
			UnicastRemoteObject.exportObject(made, m_Port, m_Csf, m_Ssf);
			m_Proxies.put(proxyType, made);
			proxy = made;
		}
		// the DICOM proxy goes to the client by value over the exported caller (see DicomProxyClient)
		return (proxyType == IDicomProxy.class) ? DicomProxyClient.create((DicomProxyClient.Caller) proxy) : proxy;
	}

	/* ---- licence: every question is refused ---- */

	public int getLicensedSoftwareId() {
		return 0;
	}

	public boolean isModuleOrFeatureLicensed(int moduleId) {
		return false;
	}

	public int getModuleOrFeatureExpirationDays(int moduleId) {
		return 0;
	}

	public boolean acquireLicense() {
		return false;
	}

	public void releaseLicense() {
	}

	public boolean acquireModule(int moduleID) {
		return false;
	}

	public void releaseModule(int moduleID) {
	}

	public String getLicensedTo() {
		return "";
	}

	public int getRegistrationStatusInDays() {
		return 0;
	}

	public String getLicenseOwnerName() {
		return "";
	}

	public String getActivationKey() {
		return "";
	}

	public String[] activateLicenseAuto() {
		return new String[0];
	}

	public boolean activateLicenseManual(String response) {
		return false;
	}

	public int checkLicenseActivationStatus() {
		return 0;
	}

	public String[] getLicenseIdentifiers() {
		return new String[0];
	}
}
