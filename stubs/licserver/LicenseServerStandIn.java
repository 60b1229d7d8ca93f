package licserver;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.iserver.ILicenseServer;

/**
 * Stand-in for the licence server and the licence cloud service that the licence manager
 * (velrinia.ui.LicenseApp) talks to; neither can be had here. It serves ILicenseServer over RMI on
 * this machine under the name the licence manager looks up, and the cloud's HTTP paths. Every
 * request is refused: each licence-proxy and LEAN call throws a RemoteException, every cloud
 * request gets 403. It issues nothing and lets no licence check pass.
 */
public class LicenseServerStandIn implements ILicenseServer
{
	public static final String BIND_NAME = "RomexisLicenseServer";
	public static final String REFUSAL = "Licence server refuses the request: not licensed";

	private final ILicenseProxy m_licenseProxy;
	private final ILeanProxy m_leanProxy;

	public LicenseServerStandIn() throws RemoteException
	{
		m_licenseProxy = (ILicenseProxy)UnicastRemoteObject.exportObject(refusing(ILicenseProxy.class), 0);
		m_leanProxy = (ILeanProxy)UnicastRemoteObject.exportObject(refusing(ILeanProxy.class), 0);
	}

	private static java.rmi.Remote refusing(Class<? extends java.rmi.Remote> type)
	{
		return (java.rmi.Remote)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				if (method.getDeclaringClass() == Object.class)
					return method.invoke(this, args);
				System.out.println("refused: " + method.getName());
				throw new RemoteException(REFUSAL);
			}
		});
	}

	public ILicenseProxy getLicenseProxy() throws RemoteException
	{
		return m_licenseProxy;
	}

	public ILeanProxy getLeanProxy() throws RemoteException
	{
		return m_leanProxy;
	}

	/** Starts the RMI registry with the server on rmiPort and the refusing cloud on cloudPort. */
	public static Registry start(int rmiPort, int cloudPort) throws IOException
	{
		Registry registry = LocateRegistry.createRegistry(rmiPort);
		LicenseServerStandIn server = new LicenseServerStandIn();
		registry.rebind(BIND_NAME, UnicastRemoteObject.exportObject(server, 0));
		HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", cloudPort), 0);
		cloud.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				System.out.println("refused: cloud " + exchange.getRequestURI());
				byte[] body = REFUSAL.getBytes("UTF-8");
				exchange.sendResponseHeaders(403, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		cloud.start();
		return registry;
	}

	/** Arguments: [rmiPort (8082)] [cloudPort (8083)] */
	public static void main(String[] args) throws Exception
	{
		int rmiPort = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
		int cloudPort = args.length > 1 ? Integer.parseInt(args[1]) : 8083;
		start(rmiPort, cloudPort);
		System.out.println("Licence server stand-in on RMI port " + rmiPort + ", cloud port " + cloudPort + " (refuses every request)");
		Thread.sleep(Long.MAX_VALUE);
	}
}
