/*
 * Each accepted loopback connection is served on its own thread, which reads whole BER messages,
 * keeps that connection's bind state and answers from the entry map the constructor fills from the
 * LDIF; useKerberos must run before start for GSSAPI binds to be taken.
 */
package adsim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

/**
 * Stand-in for the clinic's Active Directory domain controller, which can't be had here. A small
 * LDAP v3 server on loopback that answers what vallanix.tools.LDAPQuery asks: simple binds by
 * distinguished name or by "user@domain" (userPrincipalName) checked against the stored password,
 * the root entry with defaultNamingContext, and searches (base, one level, subtree) with and, or,
 * not, equality, substring and presence filters. memberOf of a user is worked out from the member
 * values of the groups, as the domain controller does. Given the service principal and its keytab
 * of a Kerberos realm (Debian's krb5-kdc serves one on this machine), it also takes the SASL GSSAPI
 * binds of signed-on users, with the JDK's GSSAPI mechanism; without them such binds are answered
 * "authMethodNotSupported". The directory is read from an LDIF file (dn, attribute: value lines,
 * userPassword for the accounts).
 *
 * Start: java adsim.DirectorySim PORT LDIF_FILE [SERVICE_PRINCIPAL KEYTAB]
 * (client settings 21 = 1, 22 = localhost:PORT, 23 = the DNS domain)
 */
public class DirectorySim {

	private final Map<String, Map<String, List<String>>> m_entries = new LinkedHashMap<String, Map<String, List<String>>>();
	private ServerSocket m_serverSocket;
	private Subject m_service;
	private String m_serviceHost;

	public DirectorySim(File ldif) throws IOException {
		Map<String, List<String>> entry = null;
		for (String line : Files.readAllLines(ldif.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				entry = null;
				continue;
			}
			int c = line.indexOf(':');
			String name = line.substring(0, c).trim();
			String value = line.substring(c + 1).trim();
			if (name.equalsIgnoreCase("dn")) {
				entry = new LinkedHashMap<String, List<String>>();
				m_entries.put(value, entry);
			} else if (entry != null) {
				entry.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
			}
		}
	}

	/** Logs the service principal (ldap/HOST@REALM) in from its keytab, for GSSAPI binds. */
	public void useKerberos(String principal, String keytab) throws LoginException {
		final Map<String, String> options = new HashMap<String, String>();
		options.put("useKeyTab", "true");
		options.put("keyTab", keytab);
		options.put("principal", principal);
		options.put("storeKey", "true");
		options.put("isInitiator", "false");
		options.put("doNotPrompt", "true");
		LoginContext lc = new LoginContext("adsim", new Subject(), null, new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
		lc.login();
		m_service = lc.getSubject();
		m_serviceHost = principal.substring(principal.indexOf('/') + 1, principal.indexOf('@'));
	}

	public void start(int port) throws IOException {
		m_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!m_serverSocket.isClosed()) {
				try {
					Socket s = m_serverSocket.accept();
					new Thread(() -> session(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "adsim");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return m_serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		m_serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: DirectorySim PORT LDIF_FILE");
			return;
		}
		DirectorySim sim = new DirectorySim(new File(args[1]));
		if (args.length >= 4) {
			sim.useKerberos(args[2], args[3]);
		}
		sim.start(Integer.parseInt(args[0]));
		System.out.println("Directory stand-in on localhost:" + sim.getPort());
		Thread.currentThread().join(); // the accept thread is a daemon: serve until the process is stopped
	}

	// ---------------------------------------------------------------- BER

	/** One decoded BER element: tag, content bytes. */
	static class Ber {
		int tag;
		byte[] v;

		Ber(int tag, byte[] v) {
			this.tag = tag;
			this.v = v;
		}

		List<Ber> children() {
			List<Ber> list = new ArrayList<Ber>();
			int[] pos = { 0 };
			while (pos[0] < v.length) {
				list.add(read(v, pos));
			}
			return list;
		}

		String str() {
			return new String(v, StandardCharsets.UTF_8);
		}

		int num() {
			int n = v.length > 0 && v[0] < 0 ? -1 : 0;
			for (byte b : v) {
				n = (n << 8) | (b & 0xFF);
			}
			return n;
		}
	}

	static Ber read(byte[] buf, int[] pos) {
		int tag = buf[pos[0]++] & 0xFF;
		int len = buf[pos[0]++] & 0xFF;
		if (len > 0x7F) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (buf[pos[0]++] & 0xFF);
			}
		}
		byte[] v = new byte[len];
		System.arraycopy(buf, pos[0], v, 0, len);
		pos[0] += len;
		return new Ber(tag, v);
	}

	static byte[] readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		int tag = in.read();
		if (tag < 0) {
			return null;
		}
		m.write(tag);
		int len = in.read();
		m.write(len);
		if (len > 0x7F) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++) {
				int b = in.read();
				m.write(b);
				len = (len << 8) | b;
			}
		}
		byte[] v = in.readNBytes(len);
		m.write(v);
		return m.toByteArray();
	}

	static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			content.writeBytes(p);
		}
		int len = content.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (len < 0x80) {
			out.write(len);
		} else if (len < 0x100) {
			out.write(0x81);
			out.write(len);
		} else if (len < 0x10000) {
			out.write(0x82);
			out.write(len >> 8);
			out.write(len);
		} else {
			out.write(0x83);
			out.write(len >> 16);
			out.write(len >> 8);
			out.write(len);
		}
		out.writeBytes(content.toByteArray());
		return out.toByteArray();
	}

	static byte[] str(int tag, String s) {
		return tlv(tag, s.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] integer(int tag, int n) {
		return n < 0x80 ? tlv(tag, new byte[] { (byte) n }) : tlv(tag, new byte[] { (byte) (n >> 8), (byte) n });
	}

	static byte[] result(int op, int code, String message) {
		return tlv(op, integer(0x0A, code), str(0x04, ""), str(0x04, message));
	}

	// ---------------------------------------------------------------- protocol

	private void session(Socket s) {
		String boundDn = null;
		SaslServer[] sasl = { null };
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			for (byte[] msg = readMessage(in); msg != null; msg = readMessage(in)) {
				List<Ber> parts = read(msg, new int[] { 0 }).children();
				byte[] id = integer(0x02, parts.get(0).num());
				Ber op = parts.get(1);
				if (op.tag == 0x42) { // unbind
					return;
				}
				if (op.tag == 0x60) { // bind
					List<Ber> bind = op.children();
					String name = bind.get(1).str();
					Ber auth = bind.get(2);
					if (auth.tag == 0xA3 && m_service != null && auth.children().get(0).str().equals("GSSAPI")) {
						List<Ber> creds = auth.children();
						final byte[] token = creds.size() > 1 ? creds.get(1).v : new byte[0];
						try {
							byte[] challenge = Subject.doAs(m_service, (PrivilegedExceptionAction<byte[]>) () -> {
								if (sasl[0] == null) {
									sasl[0] = Sasl.createSaslServer("GSSAPI", "ldap", m_serviceHost, null, callbacks -> {
										for (Callback cb : callbacks) {
											if (cb instanceof AuthorizeCallback) {
												AuthorizeCallback ac = (AuthorizeCallback) cb;
												ac.setAuthorized(ac.getAuthenticationID().equals(ac.getAuthorizationID()));
											}
										}
									});
								}
								return sasl[0].evaluateResponse(token);
							});
							boolean done = sasl[0].isComplete();
							byte[] res = result(0x61, done ? 0 : 14, "");
							if (challenge != null) {
								res = tlv(0x61, java.util.Arrays.copyOfRange(res, 2, res.length), tlv(0x87, challenge));
							}
							if (done) {
								// After a GSSAPI bind the bound name is the Kerberos authorization
								// ID itself, not the DN of a directory entry, unlike Active
								// Directory, which maps the principal to its account.
								boundDn = sasl[0].getAuthorizationID();
								sasl[0] = null;
							}
							out.write(tlv(0x30, id, res));
						} catch (Exception e) {
							sasl[0] = null;
							boundDn = null;
							out.write(tlv(0x30, id, result(0x61, 49, "Kerberos authentication failed")));
						}
					} else if (auth.tag != 0x80) {
						out.write(tlv(0x30, id, result(0x61, 7, "Only simple binds are served")));
					} else {
						String dn = bindDn(name, auth.str());
						boundDn = dn;
						out.write(tlv(0x30, id, dn != null ? result(0x61, 0, "") : result(0x61, 49, "Invalid credentials")));
					}
				} else if (op.tag == 0x63) { // search
					List<Ber> req = op.children();
					String base = req.get(0).str();
					if (boundDn == null && !(base.isEmpty() && req.get(1).num() == 0)) {
						out.write(tlv(0x30, id, result(0x65, 1, "A successful bind is needed first")));
						continue;
					}
					// sizeLimit, timeLimit, typesOnly and any request controls are not read here,
					// so every matching entry comes back with its values, where Active Directory
					// honours these limits and its paging control.
					List<String> wanted = new ArrayList<String>();
					for (Ber a : req.get(7).children()) {
						wanted.add(a.str());
					}
					if (base.isEmpty() && req.get(1).num() == 0) {
						out.write(tlv(0x30, id, entry("", rootDse(), wanted)));
					} else {
						for (Map.Entry<String, Map<String, List<String>>> e : m_entries.entrySet()) {
							Map<String, List<String>> attrs = withMemberOf(e.getKey(), e.getValue());
							if (inScope(e.getKey(), base, req.get(1).num()) && matches(req.get(6), attrs)) {
								out.write(tlv(0x30, id, entry(e.getKey(), attrs, wanted)));
							}
						}
					}
					out.write(tlv(0x30, id, result(0x65, m_entries.containsKey(base) || base.isEmpty() || findDn(base) != null ? 0 : 32, "")));
				} else if (op.tag != 0x50) { // anything but abandon
					out.write(tlv(0x30, id, result(0x78, 2, "Not served")));
				}
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	/** The entry's DN when the name (DN or userPrincipalName) and password fit an account. */
	private String bindDn(String name, String password) {
		if (password.isEmpty()) {
			return null;
		}
		for (Map.Entry<String, Map<String, List<String>>> e : m_entries.entrySet()) {
			List<String> upn = e.getValue().get("userPrincipalName");
			boolean named = e.getKey().equalsIgnoreCase(name) || upn != null && upn.get(0).equalsIgnoreCase(name);
			List<String> pw = e.getValue().get("userPassword");
			if (named && pw != null && pw.get(0).equals(password)) {
				return e.getKey();
			}
		}
		return null;
	}

	private String findDn(String dn) {
		for (String key : m_entries.keySet()) {
			if (normalize(key).equals(normalize(dn))) {
				return key;
			}
		}
		return null;
	}

	private Map<String, List<String>> rootDse() {
		String naming = "";
		for (String dn : m_entries.keySet()) {
			if (naming.isEmpty() || dn.length() < naming.length()) {
				naming = dn;
			}
		}
		Map<String, List<String>> attrs = new LinkedHashMap<String, List<String>>();
		// namingContexts holds only the shortest DN here, while Active Directory also lists its
		// configuration and schema partitions.
		attrs.put("defaultNamingContext", List.of(naming));
		attrs.put("namingContexts", List.of(naming));
		attrs.put("supportedLDAPVersion", List.of("3"));
		return attrs;
	}

	private Map<String, List<String>> withMemberOf(String dn, Map<String, List<String>> attrs) {
		List<String> memberOf = new ArrayList<String>();
		for (Map.Entry<String, Map<String, List<String>>> e : m_entries.entrySet()) {
			List<String> members = e.getValue().get("member");
			if (members != null) {
				for (String m : members) {
					if (normalize(m).equals(normalize(dn))) {
						memberOf.add(e.getKey());
					}
				}
			}
		}
		if (memberOf.isEmpty()) {
			return attrs;
		}
		Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>(attrs);
		copy.put("memberOf", memberOf);
		return copy;
	}

	private static String normalize(String dn) {
		return dn.replaceAll("\\s*,\\s*", ",").replaceAll("\\s*=\\s*", "=").toLowerCase();
	}

	private static boolean inScope(String dn, String base, int scope) {
		String d = normalize(dn), b = normalize(base);
		if (scope == 0) {
			return d.equals(b);
		}
		if (!d.endsWith("," + b)) {
			return scope == 2 && d.equals(b);
		}
		return scope == 2 || !d.substring(0, d.length() - b.length() - 1).contains(",");
	}

	private static List<String> values(Map<String, List<String>> attrs, String name) {
		for (Map.Entry<String, List<String>> a : attrs.entrySet()) {
			if (a.getKey().equalsIgnoreCase(name)) {
				return a.getValue();
			}
		}
		return null;
	}

	private static boolean matches(Ber filter, Map<String, List<String>> attrs) {
		switch (filter.tag) {
		case 0xA0:
			for (Ber f : filter.children()) {
				if (!matches(f, attrs)) {
					return false;
				}
			}
			return true;
		case 0xA1:
			for (Ber f : filter.children()) {
				if (matches(f, attrs)) {
					return true;
				}
			}
			return false;
		case 0xA2:
			return !matches(filter.children().get(0), attrs);
		case 0x87:
			return values(attrs, filter.str()) != null;
		case 0xA3:
		case 0xA8: {
			List<Ber> ava = filter.children();
			List<String> vals = values(attrs, ava.get(0).str());
			if (vals != null) {
				for (String v : vals) {
					if (v.equalsIgnoreCase(ava.get(1).str())) {
						return true;
					}
				}
			}
			return false;
		}
		case 0xA4: {
			List<Ber> sub = filter.children();
			List<String> vals = values(attrs, sub.get(0).str());
			if (vals == null) {
				return false;
			}
			StringBuilder regex = new StringBuilder();
			for (Ber part : sub.get(1).children()) {
				String q = java.util.regex.Pattern.quote(part.str().toLowerCase());
				regex.append(part.tag == 0x80 ? "^" + q + ".*" : part.tag == 0x81 ? ".*" + q + ".*" : ".*" + q + "$");
			}
			for (String v : vals) {
				if (v.toLowerCase().matches(regex.toString().replace(".*.*", ".*"))) {
					return true;
				}
			}
			return false;
		}
		// greaterOrEqual, lessOrEqual and extensible-match filters never match in this stub, while
		// a real LDAP server evaluates them.
		default:
			return false;
		}
	}

	private static byte[] entry(String dn, Map<String, List<String>> attrs, List<String> wanted) {
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		boolean all = wanted.isEmpty() || wanted.contains("*");
		for (Map.Entry<String, List<String>> a : attrs.entrySet()) {
			boolean asked = all;
			for (String w : wanted) {
				asked |= w.equalsIgnoreCase(a.getKey());
			}
			if (!asked || a.getKey().equalsIgnoreCase("userPassword")) {
				continue;
			}
			ByteArrayOutputStream vals = new ByteArrayOutputStream();
			for (String v : a.getValue()) {
				vals.writeBytes(str(0x04, v));
			}
			list.writeBytes(tlv(0x30, str(0x04, a.getKey()), tlv(0x31, vals.toByteArray())));
		}
		return tlv(0x64, str(0x04, dn), tlv(0x30, list.toByteArray()));
	}
}
