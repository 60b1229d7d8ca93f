package velrinia.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

/**
 * Connection of the licence manager to the licence cloud service over HTTP: signs in, asks for a
 * licence's unique id and for cloud coupon codes, and registers written licence files.
 */
public class CloudConnector
{
	private final String m_host;
	private final int m_port;
	private final Proxy m_proxy;
	private final String m_authorization;

	public CloudConnector(String host, int port, String proxy, int proxyPort, String user, String password)
	{
		m_host = host;
		m_port = port;
		// A null proxy host means a direct connection; proxyPort is then ignored.
		m_proxy = proxy != null ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy, proxyPort)) : Proxy.NO_PROXY;
		// A null user or password counts as empty, e.g. user "u" with no password encodes "u:".
		// getBytes() uses the platform charset.
		String credentials = (user != null ? user : "") + ":" + (password != null ? password : "");
		m_authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
	}

	/** Signs in to the cloud service; throws if the service can't be reached or refuses. */
	public void connectCloud() throws IOException
	{
		request("login", null);
	}

	/** @return a new unique id for a licence file */
	public String getUniqueID() throws IOException
	{
		return request("uniqueid", null);
	}

	/** Registers a written licence file (its MD5 sum) with the cloud. */
	public void insertToCloud(String orderNumber, String licenseExpiry, String uniqueID, String md5Sum, boolean cloudLicensed) throws IOException
	{
		// cloudLicensed is sent as the literal "true" or "false".
		request("license", "orderNumber=" + encode(orderNumber) + "&expiry=" + encode(licenseExpiry)
				+ "&uniqueId=" + encode(uniqueID) + "&md5=" + encode(md5Sum) + "&cloud=" + cloudLicensed);
	}

	/** @return the coupon code of a pre-paid cloud subscription */
	public String getCouponCode(String licenseID, String orderNumber, String years, String country, String feCode) throws IOException
	{
		return request("coupon", "licenseId=" + encode(licenseID) + "&orderNumber=" + encode(orderNumber)
				+ "&years=" + encode(years) + "&country=" + encode(country) + "&feCode=" + encode(feCode));
	}

	private String request(String path, String form) throws IOException
	{
		// Checked per call, so a connector without a host can be built, but every request on it
		// throws.
		if (m_host == null)
			throw new IOException("No cloud service host given");
		URL url = new URL("http", m_host, m_port, "/" + path);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection(m_proxy);
		// 10 s to connect and 30 s per read, in milliseconds.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Authorization", m_authorization);
		// Without a form the request is a GET. With one it is a POST of the form as UTF-8 bytes.
		if (form != null)
		{
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		int code = conn.getResponseCode();
		// For codes of 400 and up the body is in the error stream, which may be null; then the
		// body is empty.
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		String body = in != null ? read(in) : "";
		// Any code but 200 throws, even another 2xx, with the code and body in the message.
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("Cloud service: " + code + " " + body);
		// Trimmed so that a trailing newline is not part of a returned id or code.
		return body.trim();
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// read gives -1 at end of stream and never 0 for this non-empty buffer, so > 0 ends only
		// at the end.
		while ((n = in.read(b)) > 0)
			buffer.write(b, 0, n);
		in.close();
		return buffer.toString("UTF-8");
	}

	private static String encode(String value) throws IOException
	{
		return URLEncoder.encode(value != null ? value : "", "UTF-8");
	}
}
