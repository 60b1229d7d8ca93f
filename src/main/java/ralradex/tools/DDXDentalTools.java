/*
 * Sends signed HTTPS GET and POST requests to a web service and stores each answer body in a local
 * file. buildUrl turns the method name and parameters into a URL carrying a signature. execute
 * sends the request with 60-second timeouts and an optional proxy, copies the body to the file and
 * reports progress. Callers get back only a status line: the server's own, a 503 on an
 * IOException, or a 400 when the upload file is missing.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;

/**
 * HTTPS client of the dental lab exchange service (DDXServices). A request goes to
 * https://host + servicePath + method with the given parameters in the query and a
 * ddx_signature parameter: the MD5 (hex) of the method, the parameters sorted by name as
 * "name=value" joined by '&', and the private key. Failures give a synthetic 503 response, as in
 * HttpClientTools, so callers always get a status line.
 */
public class DDXDentalTools {

	private final String m_Host;
	private final String m_AppKey;
	private final String m_PrvKey;
	private final String m_ProxyAddress;
	private final int m_ProxyPort;

	public DDXDentalTools(String host, String appKey, String prvKey, String proxyAddress, int proxyPort) {
		m_Host = host;
		m_AppKey = appKey;
		m_PrvKey = prvKey;
		m_ProxyAddress = proxyAddress;
		m_ProxyPort = proxyPort;
	}

	public String getAppKey() {
		return m_AppKey;
	}

	/** A fresh random value for each request (32 hex digits). */
	public String getNonce() {
		// Sixteen bytes from a new SecureRandom, each written as two lowercase hex digits, give 32
		// characters; %02x prints a negative byte unsigned, so -1 becomes ff.
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** GETs the XML answer of method into fileName. */
	public HttpResponse executeGetXMLFile(String servicePath, Map<String, String> params, String method, String fileName) {
		return executeGetFile(servicePath, params, method, fileName, null);
	}

	/** GETs the answer of method into fileName, telling listener the bytes read. */
	public HttpResponse executeGetFile(String servicePath, Map<String, String> params, String method, String fileName,
			ICloudProgressCounter listener) {
		return execute(new HttpGet(buildUrl(servicePath, params, method)), fileName, listener);
	}

	/** POSTs the file as the body (of mimeType) and writes the answer into responseFileName. */
	public HttpResponse executePostFileExt(String servicePath, Map<String, String> params, String method, String fileNameWithPath,
			String mimeType, String responseFileName, ICloudProgressCounter listener) {
		File file = new File(fileNameWithPath);
		// A missing path or a directory gives the 400 answer at once, without sending anything or
		// calling the listener.
		if (!file.isFile()) {
			return new BasicHttpResponse(HttpVersion.HTTP_1_1, 400, "The uploadable file was not found.");
		}
		HttpPost post = new HttpPost(buildUrl(servicePath, params, method));
		post.setEntity(new FileEntity(file, ContentType.create(mimeType)));
		if (listener != null) {
			// The listener sees 0 before the request and the full file length after it, even when
			// the request failed. execute gets a null listener, so the answer download is not
			// reported.
			listener.transferred(0);
		}
		HttpResponse response = execute(post, responseFileName, null);
		if (listener != null) {
			listener.transferred((int) file.length());
			listener.cloudTransferDone();
		}
		return response;
	}

	private String buildUrl(String servicePath, Map<String, String> params, String method) {
		StringBuilder query = new StringBuilder();
		StringBuilder signed = new StringBuilder(method);
		boolean first = true;
		// Parameters are sorted by name through a TreeMap, so the signature does not depend on the
		// order of the caller's map. A null map or a null key throws NullPointerException here.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			String value = e.getValue() != null ? e.getValue() : "";
			// The signed text uses raw values while the query uses URL-encoded ones. For method m,
			// params {b=2, a=x y} and key K, the signed text is ma=x y&b=2K and the query is
			// a=x+y&b=2&ddx_signature= followed by its MD5. A null value counts as empty.
			signed.append(first ? "" : "&").append(e.getKey()).append('=').append(value);
			query.append(first ? "" : "&").append(encode(e.getKey())).append('=').append(encode(value));
			first = false;
		}
		signed.append(m_PrvKey != null ? m_PrvKey : "");
		// With no parameters first is still true, so the query holds only the signature, without a
		// leading '&'.
		query.append(first ? "" : "&").append("ddx_signature=").append(md5(signed.toString()));
		return "https://" + m_Host + servicePath + method + "?" + query;
	}

	private HttpResponse execute(HttpRequestBase request, String saveFileName, ICloudProgressCounter listener) {
		RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(60000).setSocketTimeout(60000);
		if (m_ProxyAddress != null && m_ProxyAddress.length() > 0 && m_ProxyPort > 0) {
			config.setProxy(new HttpHost(m_ProxyAddress, m_ProxyPort));
		}
		request.setConfig(config.build());
		// HttpClients.createSystem takes its defaults from the system properties. The client is
		// closed on leaving this block, so the body has to be copied to the file inside it.
		try (CloseableHttpClient client = HttpClients.createSystem()) {
			HttpResponse response = client.execute(request);
			// Without a file name the body is left unread. With one, the file is overwritten and
			// the listener gets the running byte total after each read.
			if (response.getEntity() != null && saveFileName != null) {
				try (InputStream in = response.getEntity().getContent(); OutputStream out = new FileOutputStream(saveFileName)) {
					byte[] buf = new byte[8192];
					int n;
					int total = 0;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						total += n;
						if (listener != null) {
							listener.downloaded(total);
						}
					}
				}
			}
			if (listener != null) {
				listener.cloudTransferDone();
			}
			return new BasicHttpResponse(response.getStatusLine());
		} catch (IOException ex) {
			RxLogWriter.writeLogMsg("DDXDentalTools: request failed: " + ex.getMessage());
			// Any IOException, including failure to create the output file after the server has
			// answered, maps to this 503, and cloudTransferDone is not called on this path.
			return new BasicHttpResponse(HttpVersion.HTTP_1_1, 503, "Connection to DDX server failed.");
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception ex) {
			return s;
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
