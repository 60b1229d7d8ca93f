/*
 * Builds SSL listening sockets for RMI, taking the key store, key manager algorithm, passphrase
 * and protocol from a RMISSLClientSocketFactory. The constructor builds the SSL context once, and
 * createServerSocket then opens each socket from it.
 */
package zendania.rmissl;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/** A ServerSocketFactory whose sockets are using SSL. */
public class RMISSLServerSocketFactory implements RMIServerSocketFactory {
   /** The SSL socket factory */
   private SSLServerSocketFactory ssf = null;
    
   /** Constructs a new SSLServerSocketFactory */
   public RMISSLServerSocketFactory() throws Exception  {
      try {
         RMISSLClientSocketFactory rcsf = new RMISSLClientSocketFactory();
         KeyStore ks = rcsf.getKeyStore();
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(rcsf.getAlgorithm());
         kmf.init(ks, rcsf.getPassphrase());
         SSLContext ctx = SSLContext.getInstance(rcsf.getProtocol());
         // Null trust managers and a null random source make the context use the platform
         // defaults.
         ctx.init(kmf.getKeyManagers(), null, null);
         this.ssf = ctx.getServerSocketFactory();
      } catch (Exception e) {
         e.printStackTrace();
         // Rethrowing makes a failed setup abort construction, so ssf is not left null.
         throw e;
      }
   }
    
   /** @see java.rmi.server.RMIServerSocketFactory#createServerSocket(int) */
   public ServerSocket createServerSocket(int port) throws IOException 
   {
	  // Up to 500 pending connections can queue before new ones are refused.
	  int backlog = 500;
      return this.ssf.createServerSocket(port, backlog);
   }
    
   public int hashCode() {
      return (getClass().hashCode());
   }
    
   /**
    * Any two instances of exactly this class are equal, which matches hashCode using only the
    * class.
    */
   public boolean equals(Object obj) {
      if (obj == this)
         return true;
      if ((obj == null) || (getClass() != obj.getClass()))  
         return false;
      return true;
   }
}
