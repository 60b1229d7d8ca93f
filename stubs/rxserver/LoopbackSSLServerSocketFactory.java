/*
 * Part of the application server replacement (rxserver.RxServer): the server half of the SSL
 * sockets, set up like zendania.rmissl.RMISSLServerSocketFactory from the key store, algorithm,
 * passphrase and protocol of zendania.rmissl.RMISSLClientSocketFactory, but listening on the
 * loopback address only.
 */
package rxserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import zendania.rmissl.RMISSLClientSocketFactory;

public class LoopbackSSLServerSocketFactory implements RMIServerSocketFactory {

	private final SSLServerSocketFactory m_Factory;

	public LoopbackSSLServerSocketFactory() throws Exception {
		RMISSLClientSocketFactory config = new RMISSLClientSocketFactory();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(config.getAlgorithm());
		kmf.init(config.getKeyStore(), config.getPassphrase());
		SSLContext ctx = SSLContext.getInstance(config.getProtocol());
		ctx.init(kmf.getKeyManagers(), null, null);
		m_Factory = ctx.getServerSocketFactory();
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		return m_Factory.createServerSocket(port, 500, InetAddress.getLoopbackAddress());
	}

	public int hashCode() {
		return getClass().hashCode();
	}

	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass();
	}
}
