package zendania.rmissl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** A ClientSocketFactory whose sockets are using SSL; it also holds the SSL configuration that the server factory takes. */
public class RMISSLClientSocketFactory implements RMIClientSocketFactory, Serializable {
   private static final long serialVersionUID = 1L;

   /** The key store resource, next to this class on the class path */
   private static final String KEYSTORE = "rmissl.p12";
   private static final String KEYSTORE_TYPE = "PKCS12";
   private static final String PASSPHRASE = "rmissl-loopback";

   /** The SSL socket factory, made on first use on the side that connects */
   private transient SSLSocketFactory sf = null;

   /** Constructs a new RMISSLClientSocketFactory */
   public RMISSLClientSocketFactory() {
   }

   /** Returns the key store that holds the key pair and the certificate of the connection. */
   public KeyStore getKeyStore() throws Exception {
      // A new store is loaded from the resource on every call.
      KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
      InputStream in = RMISSLClientSocketFactory.class.getResourceAsStream(KEYSTORE);
      if (in == null)
         throw new IOException("Key store not found: " + KEYSTORE);
      try {
         ks.load(in, getPassphrase());
      } finally {
         in.close();
      }
      return ks;
   }

   public String getAlgorithm() {
      return "SunX509";
   }

   public char[] getPassphrase() {
      return PASSPHRASE.toCharArray();
   }

   public String getProtocol() {
      return "TLS";
   }

   /** @see java.rmi.server.RMIClientSocketFactory#createSocket(String, int) */
   public Socket createSocket(String host, int port) throws IOException {
      // sf is transient, so after the factory is deserialized on the connecting side it is null
      // and is built here on first use.
      if (this.sf == null) {
         try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(getAlgorithm());
            tmf.init(getKeyStore());
            SSLContext ctx = SSLContext.getInstance(getProtocol());
            // No key managers: this side presents no certificate and only checks the peer's
            // against the store.
            ctx.init(null, tmf.getTrustManagers(), null);
            this.sf = ctx.getSocketFactory();
         } catch (IOException e) {
            throw e;
         } catch (Exception e) {
            // createSocket may throw only IOException, so other setup failures are wrapped in one.
            throw new IOException(e);
         }
      }
      return this.sf.createSocket(host, port);
   }

   /**
    * All instances hash alike and are equal, so RMI treats any two of them as the same factory.
    */
   public int hashCode() {
      return (getClass().hashCode());
   }

   public boolean equals(Object obj) {
      if (obj == this)
         return true;
      if ((obj == null) || (getClass() != obj.getClass()))
         return false;
      return true;
   }
}
