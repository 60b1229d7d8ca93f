/*
 * Wraps an Apache HttpClient bound to one server base path, built from protocol, host, port and a
 * fixed application path, and offers GET and POST helpers for strings, commands and files. The
 * constructor stores the settings and calls openConnection, which builds a pooled client with
 * credentials, proxy, timeouts, retry handler and keep-alive rule, then sets connectionActive. The
 * public request methods add caller headers, then addCommonHeaders, and send through
 * tryAndExecuteHttpCall, which can reopen the connection and repeat on selected failure codes
 * before it gives up with a synthesized 503. Failures come back as synthesized BasicHttpResponse
 * objects, not exceptions. Most helpers drain the response body before returning, so callers read
 * status and headers, which the header helpers then parse.
 */
package ralradex.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;

/**
 * HttpClientTools is a class for basic Http requests.
 */
public class HttpClientTools {
	/**
	 * Replaced by openConnection on each reconnect, so a caller must not keep its own reference to
	 * the client across reconnects.
	 */
	private DefaultHttpClient m_httpclient = null;
	/**
	 * Used only to scope the credentials; request URLs come from m_serviceStr instead.
	 */
	private HttpHost m_targetHost = null;
	private String m_hostName;
	private int m_hostPort;
	private String m_userName;
	private String m_passWord;
	/**
	 * Fills in no fields; the request methods depend on the client, service string and context
	 * that the other constructor sets up.
	 */
	public HttpClientTools() {
		
	}
	
	/**
	 * Status-like codes kept as statics; E_HTTPCLIENT_STREAM is the status of the response that
	 * the deprecated file download returns when writing fails.
	 */
	public static int E_HTTPCLIENT_OK = 200;
	public static int E_HTTPCLIENT_EXCEPTION = -1;
	public static int E_HTTPCLIENT_RESPONSE = -2;
	public static int E_HTTPCLIENT_STREAM = -99;
	private int m_retCode = E_HTTPCLIENT_OK;
	/**
	 * Highest attempt index that tryAndExecuteHttpCall allows, so attempts 0 to 3 give up to four
	 * executions of one request.
	 */
	private static final int HTTP_REQUEST_ATTEMPTS = 3;
	/**
	 * Pause in milliseconds before retries from the third attempt on.
	 */
	private static final int HTTP_REQUEST_RETRY_DELAY = 1000;
	private static final String SERVER_APP_INSTANCE = "/rmxcloud/app";

	
	
	/**
	 * Shared by every execute call, so the auth state that the client records is read back from
	 * here after a 401 or 407.
	 */
	private BasicHttpContext m_localContext;
	private String m_HttpProtoCol = "http://";
	/**
	 * Base for every service URL, with the protocol prefix, host, colon, port and the application
	 * path; service names are appended directly, so they need a leading slash.
	 */
	private String m_serviceStr;

	/**
	 * A proxy is set only when this is non-null and m_nProxyPort is positive.
	 */
	private String m_strProxyServer;
	private int m_nProxyPort = 0;

	private static final int REQUEST_RETRIES_DEFAULT = 5;
	/**
	 * Handed to the library retry handler for I/O level retries, separate from the status-code
	 * loop in tryAndExecuteHttpCall.
	 */
	private int m_requestRetries = REQUEST_RETRIES_DEFAULT;

	private String m_rx_version;
	private String m_rx_version_number;
	/**
	 * Lower-cased os.name, or "unknown" when the property is missing or empty; sent on each
	 * request by addCommonHeaders.
	 */
	private String m_rx_running_os = "unknown";
	
	/**
	 * Positions 0, 1 and 2 become the license id, unique license id and order number headers;
	 * missing or empty entries are skipped.
	 */
	String[] m_licenseIdentifiers;
	
	/**
	 * Class constructor, creates standard connection instance.
	 */
	public HttpClientTools(String httpProtoCol, String strHostName, int nPort, String strProxyServer, 
			int nProxyPort, String userName, String passWord, int requestRetries, String[] licenseIdentifiers) {
		// Stores the settings and derives the service base, for example port 8443 gives a base
		// ending in ":8443/rmxcloud/app", then opens the connection last, because openConnection
		// reads every field set here.
		RxLogWriter.writeLogMsg("HttpClientTools using application instance: " + SERVER_APP_INSTANCE, true);
		m_HttpProtoCol = httpProtoCol;
		m_hostName = strHostName;
		m_hostPort = nPort;
		m_userName = userName;
		m_passWord = passWord;
		m_serviceStr = m_HttpProtoCol + m_hostName + ":" + m_hostPort + SERVER_APP_INSTANCE;
		m_strProxyServer = strProxyServer;
		m_nProxyPort = nProxyPort;
		// Create local HTTP context
		m_localContext = new BasicHttpContext();
		m_httpclient = new DefaultHttpClient();
		// Version text and the "major.minor" number are computed once here and reused on every
		// request header.
		RomexisVersion version = new RomexisVersion();
		m_rx_version = version.toString();
		m_rx_version_number = version.getMajor() + "." + version.getMinor();
		String osName = System.getProperty("os.name");
		if( osName != null && !osName.isEmpty() )
			m_rx_running_os = osName.toLowerCase();
		
		// If requestRetries is given a negative number then use default number of retries instead
		if( requestRetries >= 0 )
			m_requestRetries = requestRetries;
		
		// The array is stored as given, so later changes by the caller show up in outgoing
		// headers.
		m_licenseIdentifiers = licenseIdentifiers;
		openConnection();
	}
	
	/**
	 * True only after openConnection finishes its credential and parameter setup; cleared by
	 * closeConnection, by a failed probe and by an exception during setup.
	 */
	private boolean connectionActive = false;
	
	/**
	 * Synchronized so that two threads cannot rebuild the client at the same time;
	 * tryAndExecuteHttpCall calls it before the first attempt and again on the second attempt or
	 * after a connection error.
	 */
	public synchronized void openConnection() {
		// Checking is current connection active by testing simple Get call
		int nRet = 404;
		// The probe goes through the non-retrying path, since the retrying path calls back into
		// openConnection; any exception there becomes a 503 and forces a rebuild.
		if( connectionActive ) {
			HttpResponse response = executeGetString("/test", true, new Header[0]);
			nRet = response.getStatusLine().getStatusCode();
		}
		
		// Only a 200 from the probe keeps the current client; the starting value 404 makes an
		// inactive connection always rebuild.
		if( nRet == 200 ) {
			System.out.println("**Connection already open, no need to reestablish.");
		}
		else {
			System.out.println("**Connection was not open, status code: " + nRet + ". Reestablishing connection...");	
			connectionActive = false;
			// The scheme registry is taken from the current client, so an https scheme registered
			// for the dev environment carries over into each new pool.
			ClientConnectionManager mgr = m_httpclient.getConnectionManager();
			SchemeRegistry schemeRegistry = mgr.getSchemeRegistry();
			
			// Only when the dev-environment property is true does https on port 443 use the
			// SSLContext-based socket factory.
			boolean devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
			if( devEnv ) {
				schemeRegistry = getSchemeRegistryForTrustAllCerts(schemeRegistry);
			}		
			
			PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
			
			// Increase max total connection to 50
			connectionManager.setMaxTotal(50);
			// Increase default max connection per route to 20
			connectionManager.setDefaultMaxPerRoute(20);
			
			m_httpclient = new DefaultHttpClient(connectionManager);
			
			List authPrefs = new ArrayList(2);
			authPrefs.add(AuthPolicy.DIGEST);
			authPrefs.add(AuthPolicy.BASIC);
			m_httpclient.getParams().setParameter(AuthPolicy.DIGEST,
					authPrefs);
			
	        // Only ports 443 and 8443 mark the target host as https; for example port 8080 gives
	        // http.
	        boolean bUseSSL = false;
			if (m_hostPort == 8443 || m_hostPort == 443) {
	        	bUseSSL = true;
	    	}
	    	if (bUseSSL) {
	    		m_targetHost = new HttpHost(m_hostName, m_hostPort, "https");
	    	} else {
	    		m_targetHost = new HttpHost(m_hostName, m_hostPort, "http");
	    	}
	        
			// Set proxy if necessary (a http proxy server that is)
			if ((m_strProxyServer != null) && (m_nProxyPort > 0)) {
				HttpHost proxy = new HttpHost(m_strProxyServer, m_nProxyPort);
				m_httpclient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			} 	
			int nPort = m_targetHost.getPort();
			String hostName = m_targetHost.getHostName();
			// Credentials apply to this host and port only, so a request that goes to another host
			// gets no credentials from this setup.
			AuthScope authScope = new AuthScope(hostName, nPort);
			
			try {
				m_httpclient.getCredentialsProvider().setCredentials(
						authScope,
						new UsernamePasswordCredentials(m_userName, m_passWord));
				// 60*1000 gives 60000 ms, used both as the socket read timeout and as the wait for
				// a free pooled connection.
				m_httpclient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, new Integer(60*1000));
				m_httpclient.getParams().setParameter(
						"http.connection-manager.timeout", new Long(60*1000));
				m_httpclient.getParams().setParameter(
						AuthPNames.CREDENTIAL_CHARSET, "UTF-8");
				
				// Set request retry handler
				m_httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(m_requestRetries, true));
				
				// Set keep alive strategy
				m_httpclient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
					@Override
			        public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
			            // A server keep-alive header value takes precedence; -1 means none was
			            // given, which becomes 5000 ms.
			            long keepAlive = super.getKeepAliveDuration(response, context);
			            if (keepAlive == -1) {
			                // Keep connections alive 5 seconds if a keep-alive value
			                // has not be explicitly set by the server
			                keepAlive = 5000;
			            }
			            return keepAlive;
			        }
			    });
				
				// Reached only when no exception was thrown above, so the flag does not mark a
				// half-configured client as active.
				connectionActive = true;
			}
			catch(Exception ex) {
				// The flag stays false, so the next call to tryAndExecuteHttpCall tries to open
				// the connection again.
				System.out.println("(HttpClient:Constructor()) Exception when setting credentials");
			}
		}
	}
	
	/**
	 * Registers https on port 443 in the given registry and returns that same registry object.
	 */
	private SchemeRegistry getSchemeRegistryForTrustAllCerts(SchemeRegistry schemeRegistry) {
		// Create an SSLContext that uses the platform's default trust managers.
		SSLContext sslContext = null;
		try {
			// On failure the context stays null and the default socket factory is chosen below.
			sslContext = SSLContext.getInstance("SSL");
		} catch(NoSuchAlgorithmException noAlgorithmEx) {
		    RxLogWriter.writeLogMsg("Warn ex1: " + noAlgorithmEx.getMessage());
		}
		
		try {
		    // Null key and trust manager arguments make the context use the platform defaults.
		    if( sslContext != null )
		    	sslContext.init(null, null, new SecureRandom());
		} catch(KeyManagementException keyEx) {
		    RxLogWriter.writeLogMsg("Warn ex2: " + keyEx.getMessage());
		}
		// Use that SSLContext in our HttpClient.
		SSLSocketFactory ssf = sslContext != null
				? new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER)
				: SSLSocketFactory.getSocketFactory();
	    // Registering the scheme name "https" again replaces any earlier https entry in this
	    // registry.
	    schemeRegistry.register(new Scheme("https", 443, ssf));
	    return schemeRegistry;
	}
	
	public synchronized void closeConnection() {
		// Shuts down the whole pool; because the flag is cleared, the next retrying request
		// rebuilds the client through openConnection.
		m_httpclient.getConnectionManager().shutdown();
		connectionActive = false;
	}
	
	/**
	 * Uses executeGetString(String serviceName, boolean nonRecursiveExecute, Header... requestHeaders) with nonRecursiveExecute=false.
	 * The request goes through the tryAndExecuteHttpCall() function where there is mechanism to retry connections if one fails.
	 */
	public HttpResponse executeGetString(String serviceName, Header... requestHeaders) {
		// Uses the retrying path; the probe in openConnection uses the private overload with the
		// flag set to true.
		return executeGetString(serviceName, false, requestHeaders);
	}
	
	private HttpResponse executeGetString(String serviceName, boolean nonRecursiveExecute, Header... requestHeaders) {		
		// Service name is appended directly to the base, so "/test" lands under the application
		// path.
		HttpGet httpGet = new HttpGet(m_serviceStr + serviceName);
		
		// Caller headers go first, and the common headers are appended after them on the same
		// request object.
		for(Header header : requestHeaders) {
			httpGet.addHeader(header);
		}
		
		httpGet = (HttpGet) addCommonHeaders(httpGet);		
		
		
		HttpResponse response = null;		
		try {		
			// Skipping tryAndExecuteHttpCall here avoids recursion, since that method calls
			// openConnection, which calls back here.
			if( nonRecursiveExecute )
				response = m_httpclient.execute(httpGet, m_localContext);
			else
				response = tryAndExecuteHttpCall(httpGet);
		}
		catch(NoRouteToHostException nrthe) {
			// Every catch here gives the same synthesized 503; they differ only in the printed
			// message.
			System.out.println("Response failed (nrthe). Proxy or Cloud server address or port wrong? " + nrthe.getMessage());			
			if( response == null )
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, "Connection to cloud server failed.");
		}
		catch(UnknownHostException uhe) {
			System.out.println("Response failed (uhe). Proxy or Cloud server address or port wrong? " + uhe.getMessage());			
			if( response == null )
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, "Connection to cloud server failed.");
		}
		catch(HttpHostConnectException hhce) {
			System.out.println("Response failed (hhce). Proxy or Cloud server address or port wrong? " + hhce.getMessage());			
			if( response == null )
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, "Connection to cloud server failed.");
		}
		catch(Exception ex) {
			System.out.println("Response failed. Proxy or Cloud server address or port wrong? ");
			ex.printStackTrace(System.out);			
			if( response == null )
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, "Connection to cloud server failed.");
		}			
		finally {
			// The body is drained before return, so the caller gets status and headers only, and
			// the pooled connection is released.
			if( response != null ) {
				HttpEntity entity = response.getEntity();
				try {
					if( entity != null )
						EntityUtils.consume(entity);
				}
				catch(IOException ioe) {
					ioe.printStackTrace(System.out);
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Downloads a file from the given service into the given file.
	 */
	public HttpResponse executeResumableGetFile(String serviceName, String saveFileName, ICloudProgressCounter listener, Header... requestHeaders) {
		// Builds the full URL from the base and delegates; a 206 answer counts as success in
		// executeGetFile.
		String serviceString = m_serviceStr + serviceName;
		System.out.println("'executeResumableGetFile', serviceString: "
                + serviceString);
		HttpGet httpGet = new HttpGet(serviceString);
		HttpResponse response = executeGetFile(httpGet, saveFileName, listener, requestHeaders);
		return response;
	}	
	
	/**
	 * Method downloads a file using given url.
	 */
	public HttpResponse executeGetFileFromUrl(String url, String saveFileName, ICloudProgressCounter listener, Header... requestHeaders) {
		// Create the Request
		System.out.println("'executeGetFileFromUrl', url: " + url);
		// The URL is used as given, without the service base, but the common headers are still
		// added.
		HttpGet httpGet = new HttpGet(url);
		HttpResponse response = executeGetFile(httpGet, saveFileName, listener, requestHeaders);
		
		return response;
	}
	
	/**
	 * Receives file that was requested from server in input stream and writes it
	 * to given file location in file system. 
	 * 
	 * @param httpGet http get request that has url where to get the file.
	 * @param saveFileName name of the filesystem file where data stream will be written to.
	 * @param listener listener notified of download progress.
	 * @param requestHeaders request headers set for the get request.
	 * @return returns success http response message status code if successful otherwise
	 * creates http response message with failed reason in message body.
	 */
	public HttpResponse executeGetFile(HttpGet httpGet, String saveFileName, ICloudProgressCounter listener, Header... requestHeaders) {
		// The returned response carries the real or the rewritten status; nRetCode only feeds the
		// response built for the auth case.
		int nRetCode = E_HTTPCLIENT_OK;

		for(Header header : requestHeaders) {
			httpGet.addHeader(header);
		}
		
		// The cast works because addCommonHeaders returns the same object it was given.
		httpGet = (HttpGet)addCommonHeaders(httpGet);
		// Execute the request
		HttpResponse response = null;
		HttpEntity entity = null;
		try {
			// Failures that tryAndExecuteHttpCall lets through become a 503 with no entity, which
			// skips the file writing below.
			response = tryAndExecuteHttpCall(httpGet);
		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if( response == null )
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, "Connection to cloud server failed.");			
		}
		// Read the status code and authentication state from the response
		int sc = response.getStatusLine().getStatusCode();
		AuthState authState = null;
		// 200 and 206 map to 200, 401 and 407 fetch the target or proxy auth state from
		// m_localContext, and other codes pass through; for example a 404 leaves authState null,
		// so its body is still written to the file.
		if (sc != HttpStatus.SC_OK && sc != HttpStatus.SC_PARTIAL_CONTENT) {
			if (sc == HttpStatus.SC_UNAUTHORIZED) {
				authState = (AuthState) m_localContext
						.getAttribute(ClientContext.TARGET_AUTH_STATE);
				System.out.println("UNAUTHORIZED");
				nRetCode = 401;
			}
			if (sc == 407) {
				authState = (AuthState) m_localContext
						.getAttribute(ClientContext.PROXY_AUTH_STATE);
				System.out.println("PROXY AUTHENTICATION REQUIRED");
				nRetCode = 407;
			}
			else
				nRetCode = sc;
		} else {
			nRetCode = 200;
		}

		// If the response does not enclose an entity, there is no need
		// to worry about connection release
		if (authState != null) {
			// When an auth state exists, the body is drained to free the connection, and a new
			// response with 401 or 407 is returned without the original headers.
			entity = response.getEntity();

			try {
				EntityUtils.consume(entity);
			} catch (IOException ioEx) {
			}

			return new BasicHttpResponse(
					httpGet.getProtocolVersion(),
					nRetCode,
					"Connection to cloud server failed.");
		}

		FileOutputStream outStream = null;

		// Any body that reaches here is written to saveFileName whatever its status; opening the
		// FileOutputStream truncates an existing file.
		entity = response.getEntity();
		if (entity != null) {
			InputStream inStream = null;
			int nReadBytes = 0;
			File farps = new File(saveFileName);
			try {
				System.out.println("entity, getContentType(): " + entity.getContentType());
				entity.getContentLength();
				inStream = entity.getContent();
				// 2048-byte buffer; each read may return fewer bytes, and the running total is
				// what the listener sees.
				byte[] tmp = new byte[2048];
				outStream = new FileOutputStream(farps);
				int bytesRead = 0;
				int nCount = 0;
				while ((bytesRead = inStream.read(tmp)) > -1) {
					nReadBytes += bytesRead;
					nCount++;		
					// The listener fires on every third read with the cumulative count; with full
					// 2048-byte reads that is at 6144, 12288 and so on.
					if (listener != null && nCount % 3 == 0) {
						listener.downloaded(nReadBytes);
					}
					outStream.write(tmp, 0, bytesRead);				
				}
				outStream.flush();
				
				// An empty body, or a response with no entity other than a 503, is reported to the
				// caller as 204.
				if (nReadBytes == 0) {
					response.setStatusCode(204);
				} else {
					System.out.println("Total bytes read: " + nReadBytes);
				}
				System.out.println("Done reading bytes");

			} catch (Exception ex) {
				// On any read or write failure the response becomes a 503 with this message; the
				// partly written file is not removed here.
				System.out
						.println("File or InputStream or FileOutputStream error");
				ex.printStackTrace(System.out);
				response = new BasicHttpResponse(httpGet.getProtocolVersion(),
						HttpStatus.SC_SERVICE_UNAVAILABLE,
						"File or InputStream or FileOutputStream error");
			} finally {
				// Both streams are closed whether or not the copy succeeded, and a failure to
				// close is only printed.
				try {
					if (inStream != null) {
						inStream.close();
					}
					if (outStream != null) {
						outStream.close();
					}
				} catch (Exception exfl) {
					exfl.printStackTrace(System.out);
				}
			}
		}
		else if (sc != HttpStatus.SC_SERVICE_UNAVAILABLE) {
			// With no entity, any status but 503 becomes 204; a synthesized 503 from a failed
			// connection has no entity and keeps its 503.
			response.setStatusCode(204);
		}
		return response;
	}
	
	/**
	 * Requests a file from server and returns the response with its entity unread,
	 * so the caller can read the file data stream itself.
	 * 
	 * @param serviceName service path where get request is sent to.
	 * @param listener progress listener, not used here.
	 * @param requestHeaders request headers set for the get request.
	 * @return returns the server response if successful otherwise
	 * creates http response message with failed reason in message body.
	 */
	public HttpResponse executeGetFileAsStream(String serviceName, ICloudProgressCounter listener, Header... requestHeaders) {
		// The entity is left unread on success, so the caller must consume or close it, or the
		// pooled connection stays in use.
		int nRetCode = E_HTTPCLIENT_OK;		
		
		String serviceString = m_serviceStr + serviceName;
		System.out.println("'executeResumableGetFile', serviceString: " + serviceString);
		
		// Builds the URL from the base, adds caller and then common headers, and sends through the
		// retrying path, like the other GET helpers.
		HttpGet httpGet = new HttpGet(serviceString);
		
		for(Header header : requestHeaders) {
			httpGet.addHeader(header);
		}
		
		httpGet = (HttpGet)addCommonHeaders(httpGet);
		
		// Execute the request
		HttpResponse response = null;
		try {
			response = tryAndExecuteHttpCall(httpGet);
		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if( response == null )
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), 503, "Connection to cloud server failed.");			
		}
		// Read the status code and authentication state from the response
		int sc = response.getStatusLine().getStatusCode();
		AuthState authState = null;
		// Same status mapping as executeGetFile: 200 and 206 are success, and 401 or 407 look up
		// the stored auth state.
		if (sc != HttpStatus.SC_OK && sc != HttpStatus.SC_PARTIAL_CONTENT) {
			if (sc == HttpStatus.SC_UNAUTHORIZED) {
				authState = (AuthState) m_localContext
						.getAttribute(ClientContext.TARGET_AUTH_STATE);
				System.out.println("UNAUTHORIZED");
				nRetCode = 401;
			}
			if (sc == 407) {
				authState = (AuthState) m_localContext
						.getAttribute(ClientContext.PROXY_AUTH_STATE);
				System.out.println("PROXY AUTHENTICATION REQUIRED");
				nRetCode = 407;
			}
			else
				nRetCode = sc;
		} else {
			nRetCode = 200;
		}

		HttpEntity entity = null;
		// If the response does not enclose an entity, there is no need
		// to worry about connection release
		if (authState != null) {
			entity = response.getEntity();

			try {
				EntityUtils.consume(entity);
			} catch (IOException ioEx) {
			}

			return new BasicHttpResponse(
					httpGet.getProtocolVersion(),
					nRetCode,
					"Connection to cloud server failed.");
		}
		
		// The original response is returned with its entity, including error bodies such as a 404
		// page.
		return response;
	}

	/**
	 * executePostString() function should be used for very small sized messages.
	 */
	public HttpResponse executePostString(String serviceName, String strSend, Header... requestHeaders) {
		// Sends the string as the request body through the retrying path; the reply body is
		// drained before return.
		HttpResponse response = null;

		HttpPost httppost = new HttpPost(m_serviceStr + serviceName);
		
		for(Header header : requestHeaders) {
			httppost.addHeader(header);
		}
		
		httppost = (HttpPost)addCommonHeaders(httppost);

		try {
			// If the entity cannot be built, nothing is sent and a 204 is returned to the caller.
			httppost.setEntity(new StringEntity(strSend));
		} catch(Exception ex) {
			System.out.println("Could not set String entity");
			return new BasicHttpResponse(httppost.getProtocolVersion(), 204, "Could not set String entity.");
		}

		try {			
			response = tryAndExecuteHttpCall(httppost);					
		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if (response == null)
				response = new BasicHttpResponse(httppost.getProtocolVersion(), 503, "Connection to cloud server failed.");
		} finally {
			// Draining in finally frees the pooled connection, so only status and headers reach
			// the caller.
			if( response != null ) {
				HttpEntity entity = response.getEntity();
				try {
					if( entity != null )
						EntityUtils.consume(entity);
				}
				catch(IOException ioe) {
					ioe.printStackTrace(System.out);
				}
			}
		}
		
		return response;
	}
	
	
	/**
	 * Posts a command to server.
	 * @return httpresponse sent back by the server
	 */
	public HttpResponse executePostCommand(String serviceName, Header... requestHeaders) {
		// Sends a POST with headers only and no body; the result is handled like
		// executePostString.
		HttpResponse response = null;

		HttpPost httppost = new HttpPost(m_serviceStr + serviceName);
		
		for(Header header : requestHeaders) {
			httppost.addHeader(header);
		}
		
		httppost = (HttpPost)addCommonHeaders(httppost);

		try {			
			response = tryAndExecuteHttpCall(httppost);					
		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if (response == null)
				response = new BasicHttpResponse(httppost.getProtocolVersion(), 503, "Connection to cloud server failed.");
		} finally {
			if( response != null ) {
				HttpEntity entity = response.getEntity();
				try {
					if( entity != null )
						EntityUtils.consume(entity);
				}
				catch(IOException ioe) {
					ioe.printStackTrace(System.out);
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Posts the given file to server as a file entity.
	 */
	public HttpResponse executePostXMLFile(String serviceName, String fileName, Header... requestHeaders) {	
		HttpPost httppost = new HttpPost(m_serviceStr + serviceName);
		
		for(Header header : requestHeaders) {
			httppost.addHeader(header);
		}
		
		httppost = (HttpPost)addCommonHeaders(httppost);

		// A missing file gives a 422 response without any request being sent.
		File file = new File(fileName);
		if (file != null && file.exists()) {
			// Content type is sent exactly as this string.
			FileEntity entity = new FileEntity(file, "binary/octed-stream");

			httppost.setEntity(entity);

			HttpResponse response = null;
			try {				
				response = tryAndExecuteHttpCall(httppost);								
			} catch (Exception ex) {
				System.out.println("Response failed. Is the 'Cloud server'on and running?");
				ex.printStackTrace(System.out);
				if (response == null)
					response = new BasicHttpResponse(httppost.getProtocolVersion(), 503, "Connection to cloud server failed.");
			} finally {
				// The reply body is drained here before the response is returned, so only status
				// and headers are left.
				if( response != null ) {
					HttpEntity responseEntity = response.getEntity();
					try {
						if( entity != null )
							EntityUtils.consume(responseEntity);
					}
					catch(IOException ioe) {
						ioe.printStackTrace(System.out);
					}
				}
			}
			
			return response;
		} else {
			System.out.println("Can not find file: " + fileName);
		}
		
		// Reached only from the missing-file branch above.
		return new BasicHttpResponse(httppost.getProtocolVersion(), 422, "Can not find file: " + fileName);
	}
	
	
	/**
	 * Sets the given file data stream to given http post request entity using custom entity that will calculate md5 hash from the file.
	 * @return returns success http response message status code if successful otherwise
	 * creates http response message with failed reason in message body.
	 */
	public HttpResponse executePostFileStream(String serviceName, String fileName, long bytesOffset, ICloudProgressCounter listener, Header... requestHeaders) {
		// Uploads from bytesOffset onward, with a checksum header and progress reports during the
		// upload.
		HttpResponse response = null;
		
		int nRetCode = 200;

		String serviceString = m_serviceStr + serviceName;
		System.out.println("'executePostFileStream', serviceString: "
				+ serviceString);

		HttpPost httppost = new HttpPost(serviceString);

		File file = new File(fileName);		
		// Headers and entity are prepared only when the file exists; otherwise a 400 is returned
		// and nothing is sent.
		if (file != null && file.exists()) {
			// The true flag opens the file stream now, so it stays open until writeTo closes it.
			InputStreamEntityWithProgressBar entity = new InputStreamEntityWithProgressBar(
					file, bytesOffset, "binary/octed-stream", listener, true);

			for(Header header : requestHeaders) {
				httppost.addHeader(header);
			}
			
			httppost = (HttpPost)addCommonHeaders(httppost);
			// The checksum is computed from the file and added after the common headers, before
			// the entity is attached; a failed computation sends an empty value.
			httppost.addHeader(HEADER_CHECKSUM,
					entity.getMd5Hash());

			httppost.setEntity(entity);
			
			try {
				System.out.println("HttpClientTools.executePostFileStream(), executing http post!");				
				response = tryAndExecuteHttpCall(httppost);
			} catch (Exception ex) {
				System.out.println("Response failed. Is the 'Cloud server'on and running?");
				ex.printStackTrace(System.out);
				if( response == null )
					response = new BasicHttpResponse(httppost.getProtocolVersion(), 503, "Connection to cloud server failed.");			
			} finally {
				if( response != null ) {
					// The reply body is drained in finally so the pooled connection is released
					// before return.
					HttpEntity responseEntity = response.getEntity();
					try {
						if( entity != null )
							EntityUtils.consume(responseEntity);
					}
					catch(IOException ioe) {
						ioe.printStackTrace(System.out);
					}
				}
			}

			return response;
		} else {
			System.out.println("Can not find file: " + fileName);
		}

		// The status differs from executePostXMLFile, which returns 422 for the same case.
		return new BasicHttpResponse(httppost.getProtocolVersion(), 400, "The uploadable file was not found.");
	}
	
	// -------- Deprecated methods start -----------
	
	/**
	 * This method is left here for reference if needed. Use GetFile() method with better implementation also.
	 */
	@Deprecated
	public HttpResponse executeGetXMLFile(String serviceName, String saveFileName, Header... requestHeaders) {
		// Older form of executeGetFile, without progress reports and with only 200 treated as
		// success.
		HttpGet httpget = new HttpGet(m_serviceStr + serviceName);

		for(Header header : requestHeaders) {
			httpget.addHeader(header);
		}
		
		httpget = (HttpGet)addCommonHeaders(httpget);
		HttpResponse response = null;
		try {
			response = tryAndExecuteHttpCall(httpget);
		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			// Unlike the newer methods, an exception ends the call at once with a 503 response.
			return new BasicHttpResponse(httpget.getProtocolVersion(), 503, "Connection to cloud failed"); 
		}

		// Read the status code and authentication state from the response
		int sc = response.getStatusLine().getStatusCode();
		AuthState authState = null;
		int nRetCode = E_HTTPCLIENT_OK;
		// A 206 is not treated as success here, so it passes through as its own code.
		if (sc != HttpStatus.SC_OK) {
			if (sc == HttpStatus.SC_UNAUTHORIZED) {
				authState = (AuthState) m_localContext
						.getAttribute(ClientContext.TARGET_AUTH_STATE);
				System.out.println("UNAUTHORIZED");
				nRetCode = 401;
			}
			if (sc == 407) {
				authState = (AuthState) m_localContext
						.getAttribute(ClientContext.PROXY_AUTH_STATE);
				System.out.println("PROXY AUTHENTICATION REQUIRED");
				nRetCode = 407;
			}
			else
				nRetCode = sc;
		} else {
			nRetCode = 200;
		}

		HttpEntity entity = null;
		// If the response does not enclose an entity, there is no need
		// to worry about connection release
		if (authState != null) {
			entity = response.getEntity();

			try {
				EntityUtils.consume(entity);
			} catch (IOException ioEx) {
			}

			return new BasicHttpResponse(
					httpget.getProtocolVersion(),
					nRetCode,
					"Response entity was not available due to authentication state problem.");
		}

		FileOutputStream flostr = null;

		entity = response.getEntity();
		if (entity != null) {
			InputStream instream = null;
			int nReadBytes = 0;
			File farps = new File(saveFileName);
			try {				
				instream = entity.getContent();
				entity.getContentLength();
				byte[] tmp = new byte[2048];
				flostr = new FileOutputStream(farps);
				int l = 0;
				int nCount = 0;
				while ((l = instream.read(tmp)) != -1) {
					nReadBytes += l;
					nCount++;
					flostr.write(tmp, 0, l);
				}
				flostr.flush();
				flostr.close();
				instream.close();
				// An empty body is reported as 204; otherwise the original status is kept.
				if (nReadBytes == 0)
					response.setStatusCode(204);
			} catch (Exception ex) {
				System.out
						.println("File or InputStream or FileOutputStream error");
				try {
					if (flostr != null)
						flostr.close();
					if (instream != null)
						instream.close();
				} catch (Exception exfl) {
					exfl.printStackTrace(System.out);
				}
				// A copy failure yields a response whose status is E_HTTPCLIENT_STREAM, which is
				// -99.
				return new BasicHttpResponse(httpget.getProtocolVersion(), 
						E_HTTPCLIENT_STREAM,
						"File or InputStream or FileOutputStream error");
			}
		} else {
			response.setStatusCode(204);
		}
		return response;
	}
	
	// -------- Deprecated methods end -----------
	
	
	/**
	 * Executes the given request, retrying on timeouts, gateway errors and connection errors.
	 */
	private HttpResponse tryAndExecuteHttpCall(HttpRequestBase httpRequest) throws ClientProtocolException, IOException {
		// Returns the first response whose status is not in the retry set; other failures end in a
		// synthesized 503 instead of an exception.
		HttpResponse response = null;		
		
		int attempt = 0;
		int responseStatus = -1; 
		final int LOCAL_CONNECTION_MISHANDLING = 9990;
		
		// Check is connection open at all
		if( !connectionActive )
			openConnection();
		
		// Attempt 0 sends at once, attempt 1 calls openConnection first, and attempts 2 and 3
		// sleep 1000 ms unless the last result was a connection error, which reopens instead.
		do{			
			try {
				// Reopen the connection on the second attempt or after a connection error, otherwise wait before retrying
				if( attempt != 1 && responseStatus != LOCAL_CONNECTION_MISHANDLING ) {
					if( attempt > 1 ) {		
						try {
							System.out.println("Http request " + httpRequest.getURI() + " failed (responseStatus:" + responseStatus + "), trying again. Attempt " + attempt);
							Thread.sleep(HTTP_REQUEST_RETRY_DELAY);
						} catch (InterruptedException e) {
							e.printStackTrace(System.out);
						}
					}
				}
				else {
					openConnection();
				}
				
		        response = m_httpclient.execute(httpRequest, m_localContext);
		        	        
		        responseStatus = response.getStatusLine().getStatusCode();
		        
		        // A status outside this list returns at once; for example a 200, 401 or 403 goes
		        // straight back to the caller.
		        if( responseStatus != HttpStatus.SC_REQUEST_TIMEOUT &&
		        		responseStatus != HttpStatus.SC_INTERNAL_SERVER_ERROR &&
		        		responseStatus != HttpStatus.SC_BAD_GATEWAY &&
		        		responseStatus != HttpStatus.SC_SERVICE_UNAVAILABLE &&
		        		responseStatus != HttpStatus.SC_NOT_FOUND &&
		        		responseStatus != LOCAL_CONNECTION_MISHANDLING &&
		        		responseStatus != HttpStatus.SC_GATEWAY_TIMEOUT ) {
		        	return response;
		        }
		        
		        // Release the failed response before the next attempt
		        if( response != null && response.getEntity() != null )
		        	EntityUtils.consume(response.getEntity());
			}
			catch(IllegalStateException ise) {
				RxLogWriter.writeLogMsg("Connection ERROR, connection was shut down or it was not opened properly, retrying...");
				// Marks a local connection failure with the sentinel 9990 so the next attempt
				// reopens the connection.
				responseStatus = LOCAL_CONNECTION_MISHANDLING;
			}
			catch(Exception e) {
	            RxLogWriter.writeLogMsg("Connection ERROR -> retry connecting to cloud. Error message: " + e.getMessage());
	            responseStatus = LOCAL_CONNECTION_MISHANDLING;
			}
						
			// The loop repeats only for 408, 502, 503, 404, 504 and the sentinel while attempt is
			// at most 3; a 500 is not in this list, so it ends the loop and the 503 below is
			// returned.
			attempt++;
		}while((responseStatus == HttpStatus.SC_REQUEST_TIMEOUT || 
				responseStatus == HttpStatus.SC_BAD_GATEWAY  || 
				responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE ||
				responseStatus == HttpStatus.SC_NOT_FOUND ||
				responseStatus == LOCAL_CONNECTION_MISHANDLING ||
				responseStatus == HttpStatus.SC_GATEWAY_TIMEOUT) && attempt <= HTTP_REQUEST_ATTEMPTS);
		
		// Returns server connection error
		return new BasicHttpResponse(httpRequest.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE, "Connection to cloud server failed.");
	}
	
	/**
	 * Request entity that streams a file from an offset and reports upload progress to the
	 * listener.
	 */
	private class InputStreamEntityWithProgressBar extends AbstractHttpEntity implements Cloneable {
		protected final File file;
		private final ICloudProgressCounter listener;
		private final long bytesOffset;
		private int transferredBytes;
		private InputStream inStream = null;

		/**
		 * Initializes instance variables. 
		 * 
		 * @param file file to open input stream from.
		 * @param bytesOffset offset from were to start file transfer
		 * @param contentType http content type sent with the file.
		 * @param listener progress counter used for updating upload progress.
		 * @param initStream open the file input stream immediately.
		 */
		public InputStreamEntityWithProgressBar(final File file,
				long bytesOffset, final String contentType,
				final ICloudProgressCounter listener, boolean initStream) {
			super();
			// Rejects a null or missing file before any field is set, so the object never holds a
			// missing file.
			if (file == null || !file.exists()) {
				throw new IllegalArgumentException("File must exist.");
			}

			this.file = file;
			// An open failure is only printed; inStream stays null, and getContent or writeTo
			// opens the file later.
			if (initStream) {
				try {
					inStream = new BufferedInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace(System.out);
				}
			}
			
			this.bytesOffset = bytesOffset;
			this.listener = listener;
			this.transferredBytes = 0;
			setContentType(contentType);
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isRepeatable() {
			// Reported as repeatable because writeTo can reopen the file after it closes the
			// stream.
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		public long getContentLength() {
			// A negative offset counts as 0; for example a 10000-byte file with offset 4000 gives
			// 6000.
			return this.file.length() - Math.max(bytesOffset, 0);
		}

		/**
		 * {@inheritDoc}
		 */
		public InputStream getContent() throws IOException {
			// Returns the stream opened in the constructor when one exists, otherwise a new stream
			// that the caller must close.
			if( inStream != null )
				return inStream;
			else
				return new BufferedInputStream(new FileInputStream(this.file));
		}

		/**
		 * Returns file's md5 hash.
		 */
		public String getMd5Hash() {
			// Returns an empty string when the checksum cannot be computed.
			String md5Hash = "";
			try {
				md5Hash = FileTools.getMD5Checksum(file);
			} catch(Exception e ) {
				e.printStackTrace(System.out);
			}
			
			return md5Hash;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void writeTo(final OutputStream outstream) throws IOException {
			// Each call sends the file from bytesOffset to the end and then closes the given
			// output stream.
			if (outstream == null) {
				throw new IllegalArgumentException(
						"Output stream may not be null");
			}
			// A stream is reopened here when an earlier writeTo has closed and cleared it.
			if( inStream == null )
				inStream = new BufferedInputStream(new FileInputStream(this.file));
			System.out.println("Initialized stream for file: " + this.file);
			try {
				byte[] tmp = new byte[4096];
				long skipped = 0;
				// skip may move fewer bytes than asked; the actual count is only printed.
				if( bytesOffset > 0 )
					skipped = inStream.skip(bytesOffset);
				// On a repeated write the counter is reset, and the listener is told 0 first.
				if (transferredBytes > 0) {
					transferredBytes = 0;
					listener.transferred(transferredBytes);
				}
				System.out
						.println("'InputStreamEntityWithProgressBar', bytesOffset: "
								+ bytesOffset + ", actual skipped: " + skipped);
				int l = 0;
				while ((l = inStream.read(tmp)) != -1) {
					outstream.write(tmp, 0, l);
					transferredBytes += l;
					// Progress is reported only when the total is an exact multiple of 327680, for
					// example after 80 reads of 4096 bytes; the listener is called here without a
					// null check.
					if (transferredBytes % 327680 == 0) {
						listener.transferred(transferredBytes);
						System.out.println("Transferred partion of file: "
									+ transferredBytes);
					}
				}
				System.out
						.println("InputStreamEntityWithProgressBar: Flushing output stream, transferredBytes: "
								+ transferredBytes);
				outstream.flush();				
			} finally {
				// Both streams are closed and inStream cleared, so a later writeTo starts again
				// from a freshly opened file.
				System.out.println("InputStreamEntityWithProgressBar: Closing streams");
				outstream.close();
				inStream.close();
				this.inStream = null;
				System.out.println("InputStreamEntityWithProgressBar: Input and output streams closed.");
			}
		}

		/**
		 * File entity is not streaming.
		 */
		public boolean isStreaming() {
			// Reports non-streaming, so the library treats the content as fully written by
			// writeTo.
			return false;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

	}
	
	/**
	 * parseBoolean does not throw; it gives true only for "true" in any letter case, and false for
	 * a missing header.
	 */
	public synchronized boolean getBooleanHeader(HttpResponse request, String searchName) {
		boolean booleanHeader = false;		
		String stringHeader = getHeader(request, searchName);
		
		try {
			booleanHeader = Boolean.parseBoolean(stringHeader);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace(System.out);
			booleanHeader = false;
		}		
		
		return booleanHeader;
	}
	
	
	
	public synchronized int getIntHeader(HttpResponse request, String searchName) {
		int intHeader = 0;
		
		String stringHeader = getHeader(request, searchName);
		
		try {
			// A missing header gives 0; "42" gives 42, and "abc" prints a stack trace and gives 0.
			intHeader = stringHeader != "" ? Integer.parseInt(stringHeader) : 0;
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace(System.out);
			intHeader = 0;
		}
		
		return intHeader;
	}
	
	public synchronized long getLongHeader(HttpResponse request, String searchName) {
		long longHeader = 0L;
		
		String stringHeader = getHeader(request, searchName);
		
		try {
			// Same rules as getIntHeader but with long values, so numbers beyond the int range
			// parse.
			longHeader = stringHeader != "" ? Long.parseLong(stringHeader) : 0L;
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace(System.out);
			longHeader = 0L;
		}
		
		return longHeader;
	}
	
	
	/**
	 * Matches names ignoring case; when a name repeats, the last value wins, and a missing header
	 * gives an empty string.
	 */
	public static synchronized String getHeader(HttpResponse request, String searchName) {
		String headerValue = "";
		
		Header[] headers = request.getAllHeaders();		
		for(Header header : headers) {
			String headerName = header.getName();
			if( headerName.equalsIgnoreCase(searchName)) {
				headerValue = header.getValue();
			}
		}
		
		return headerValue;
	}

	
	/**
	 * Modifies and returns the same request, which lets callers cast the result back to HttpGet or
	 * HttpPost.
	 */
	public synchronized HttpRequestBase addCommonHeaders(HttpRequestBase method) {
		method.addHeader(HEADER_RX_VERSION, m_rx_version);
		method.addHeader(HEADER_RX_VERSION_NUMBER, m_rx_version_number);
		method.addHeader(HEADER_RX_OS, m_rx_running_os);
		if( m_licenseIdentifiers != null ) {
			// Each identifier is added only when its index exists and its value is non-null and
			// non-empty.
			if( m_licenseIdentifiers.length > 0 && m_licenseIdentifiers[0] != null && !m_licenseIdentifiers[0].isEmpty() )
				method.addHeader(HEADER_LICENSE_ID, m_licenseIdentifiers[0]);
			if( m_licenseIdentifiers.length > 1 && m_licenseIdentifiers[1] != null && !m_licenseIdentifiers[1].isEmpty() )
				method.addHeader(HEADER_UNIQUE_LICENSE_ID, m_licenseIdentifiers[1]);
			if( m_licenseIdentifiers.length > 2 && m_licenseIdentifiers[2] != null && !m_licenseIdentifiers[2].isEmpty() )
				method.addHeader(HEADER_ORDER_NUMBER, m_licenseIdentifiers[2]);
		}
		
		return method;
	}
	
	/**
	 * Names of headers that needs to be sent to server, constants.
	 */
	public static final String HEADER_CONTAINER = "Container";
	/**
	 * Header names used by the callers of this class; addCommonHeaders and executePostFileStream
	 * send some of them on their own.
	 */
	public static final String HEADER_FILENAME = "File_Name";
	public static final String HEADER_FILE_LENGTH = "File_Length";
	public static final String HEADER_ENABLE_CDN = "Enable_Cdn_Uri";
	public static final String HEADER_CDN_URI = "Cdn_Uri";
	public static final String HEADER_USER_NAME = "User_Name";
	public static final String HEADER_ACCOUNT_SIZE_USED = "Account_Size_Used";
	public static final String HEADER_KONAKART_ID = "Konakart_Id";
	public static final String HEADER_PARAM_NUMBER = "Param_Number";
	public static final String HEADER_PARAM_VALUE = "Param_Value";
	public static final String HEADER_RESPONSE_STRING = "Response_String";
	public static final String HEADER_CASE_TYPE = "Case_Type";
	public static final String HEADER_FILE_NUMBER = "File_Number";
	public static final String HEADER_URL_PATH = "Url_Path";
	public static final String HEADER_RECEIVER_EMAIL = "Receiver_Email";
	public static final String HEADER_CASE_ID = "Case_Id";
	public static final String HEADER_STARTING_BYTE = "Starting_Byte";
	public static final String HEADER_USER_PRODUCT = "User_Product";
	public static final String HEADER_MESSAGE_BODY = "Message_Body";
	public static final String HEADER_MESSAGE_SUBJECT = "Message_Subject";
	public static final String HEADER_SENDER_EMAIL = "Sender_Email";
	public static final String HEADER_DESCRIPTION = "Description";
	public static final String HEADER_FILE_PW = "File_Pw";
	public static final String HEADER_PATIENT_NAME = "Patient_Name";
	public static final String HEADER_PUBLIC_KEY = "Public_Key";		
	public static final String HEADER_AUTH_UUID = "Auth_Uuid";
	/**
	 * executePostFileStream sends the file checksum under this name.
	 */
	public static final String HEADER_CHECKSUM = "Checksum";
	/**
	 * Sent on every request by addCommonHeaders with the full version text.
	 */
	public static final String HEADER_RX_VERSION = "Romexis_Version";
	public static final String HEADER_RETURN_TEMP_URI = "Return_Temp_Uri";
	public static final String HEADER_TEMP_URI = "Temp_Uri";
	public static final String HEADER_DATE_FROM = "Date_From";
	public static final String HEADER_ORDER_STATUS = "Order_Status";
	public static final String HEADER_ACCOUNT_SIZE = "Account_Size";
	public static final String HEADER_CASE_STATUS = "Case_Status";
	public static final String HEADER_MILLISS_TO_WAIT = "Millis_To_Wait";
	public static final String HEADER_PERMISSION_TO_START = "Permission_To_Start";
	public static final String HEADER_DOWNLOAD_METHOD = "Download_Method";
	/**
	 * Sent on every request with the "major.minor" version number.
	 */
	public static final String HEADER_RX_VERSION_NUMBER = "Romexis_Version_Number";
	public static final String HEADER_ENCRYPTION_LEVEL = "Case_Handling_Number";
	public static final String HEADER_IS_MOBILE_CLIENT = "Is_Mobile_Client";
	public static final String HEADER_CONN_TEST_RESULT = "Conn_Test_Result";
	/**
	 * Filled from index 1 of m_licenseIdentifiers when present.
	 */
	public static final String HEADER_UNIQUE_LICENSE_ID = "Unique_License_Id";
	/**
	 * Filled from index 2 of m_licenseIdentifiers when present.
	 */
	public static final String HEADER_ORDER_NUMBER = "Order_Number";
	public static final String HEADER_EXPIRE_DATE = "Expire_Date";
	public static final String HEADER_SYSTEM_INFO_CHECKSUM = "System_Info_Checksum";
	public static final String HEADER_REG_SUCCESSFUL_BOOL = "Reg_Successful_Pool";
	public static final String HEADER_REG_FAIL_ERROR_CODE = "Reg_Fail_Error_Code";
	public static final String HEADER_CASE_LIST_TIMESTAMP = "Case_List_Timestamp";		
	public static final String HEADER_USER_ID = "User_Id";
	public static final String HEADER_CONTACT_EMAIL = "Contact_Email";
	public static final String HEADER_COMPANY = "Company";
	public static final String HEADER_CITY = "City";
	public static final String HEADER_FIRST_NAME = "First_Name";
	public static final String HEADER_LAST_NAME = "Last_Name";
	public static final String HEADER_STATUS = "Status";	
	public static final String HEADER_ACCEPT_REVERSED = "Accept_Reversed";
	public static final String HEADER_SHOW_IN_SEARCHES = "Show_In_Searches";
	public static final String HEADER_REVERSE_CHARGED = "Reverse_Charged";
	public static final String HEADER_PROMOTION_ID = "Promotion_Id";
	public static final String HEADER_ORDER_YEARS = "Order_Years";
	public static final String HEADER_COUNTRY = "Country";
	public static final String HEADER_COUPON_CODE = "Coupon_Code";
	public static final String HEADER_FECODE = "Fecode";
	/**
	 * Sent on every request with the lower-cased OS name or "unknown".
	 */
	public static final String HEADER_RX_OS = "Romexis_Run_Os";		
	public static final String HEADER_PUBLIC_KEY_EXIST = "Pub_Key_Exist";
	public static final String HEADER_CLIENT_TYPE = "Client_Type";
	public static final String HEADER_CLIENT_VER = "Client_Ver";
	/**
	 * Filled from index 0 of m_licenseIdentifiers when present.
	 */
	public static final String HEADER_LICENSE_ID = "License_Id";
	public static final String HEADER_LIC_LIMITED_EXPORT = "License_Limited_Export";	
}
