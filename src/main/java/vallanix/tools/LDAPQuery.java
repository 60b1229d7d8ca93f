package vallanix.tools;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

/**
 * Active Directory queries over LDAP (JNDI). The signed-on user is authenticated with the Kerberos
 * ticket of the workstation log-on, and the directory context is opened in that user's name; a user
 * that is not signed on is checked with a simple bind of name and password.
 */
public class LDAPQuery {

	/** Relative names ("CN=name") of the groups read by getOUUnits. */
	public LinkedList<String> m_ListGroup = new LinkedList<String>();
	/** Organizational unit of each group in m_ListGroup, at the same index. */
	public LinkedList<String> m_ListGroupQuery = new LinkedList<String>();

	private final String m_Host;
	private final String m_Principal;
	private Subject m_Subject;
	private DirContext m_Context;

	/**
	 * @param host AD domain controller (setting 22)
	 * @param principal the user the queries are about, "user@domain"
	 */
	public LDAPQuery(String host, String principal) {
		m_Host = host;
		m_Principal = principal;
	}

	private static String getUrl(String host) {
		return host.startsWith("ldap://") || host.startsWith("ldaps://") ? host : "ldap://" + host;
	}

	/**
	 * Authenticates the signed-on user from the Kerberos ticket cache of the log-on session.
	 */
	public boolean AuthSignedOnUserForLDAP(String ssoUser) {
		final Map<String, String> options = new HashMap<String, String>();
		// Uses the ticket from the log-on session. No callback handler is given, so doNotPrompt
		// makes the login fail instead of asking for a password.
		options.put("useTicketCache", "true");
		options.put("doNotPrompt", "true");
		options.put("principal", ssoUser);
		Configuration config = new Configuration() {
			// The same entry is returned for any application name, so "LDAPQuery" needs no JAAS
			// configuration file.
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(
						"com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};
		try {
			LoginContext lc = new LoginContext("LDAPQuery", new Subject(), null, config);
			lc.login();
			// The subject holds the Kerberos credentials. Without a successful call here,
			// CreateContext returns false.
			m_Subject = lc.getSubject();
			return true;
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("LDAPQuery: AuthSignedOnUserForLDAP: " + ssoUser + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Opens the directory context on the host as the authenticated signed-on user.
	 */
	public boolean CreateContext() {
		if (m_Subject == null) {
			return false;
		}
		final Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, getUrl(m_Host));
		// GSSAPI binds with the Kerberos ticket of m_Subject, so no password is sent.
		env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
		// Referrals to other servers are followed instead of raising ReferralException.
		env.put(Context.REFERRAL, "follow");
		try {
			// The context is created inside doAs so that GSSAPI finds the Kerberos credentials in
			// m_Subject.
			m_Context = Subject.doAs(m_Subject, new PrivilegedExceptionAction<DirContext>() {
				public DirContext run() throws NamingException {
					return new InitialDirContext(env);
				}
			});
			return true;
		}
		catch (Exception e) {
			RxLogWriter.writeLogMsg("LDAPQuery: CreateContext: " + m_Host + ": " + e.getMessage());
			return false;
		}
	}

	public void CloseContext() {
		if (m_Context != null) {
			try {
				m_Context.close();
			}
			catch (NamingException e) {
				RxLogWriter.writeLogMsg("LDAPQuery: CloseContext: " + e.getMessage());
			}
			// Afterwards memberOfGroups returns null, getOUUnits returns 2, and
			// findAccountByAccountName throws.
			m_Context = null;
		}
	}

	private String getDefaultNamingContext() throws NamingException {
		// The empty name is the root DSE, whose defaultNamingContext is the domain's base DN, e.g.
		// "DC=clinic,DC=local". A missing attribute gives "".
		Attributes attrs = m_Context.getAttributes("", new String[] { "defaultNamingContext" });
		Attribute attr = attrs.get("defaultNamingContext");
		return attr != null ? attr.get().toString() : "";
	}

	private static String getCN(String dn) {
		try {
			// getRdns lists from the rightmost RDN. For "CN=Nurses,OU=Staff,DC=clinic,DC=local"
			// this gives "Nurses". A DN without a CN, or one that fails to parse, is returned
			// unchanged.
			for (Rdn rdn : new LdapName(dn).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					return rdn.getValue().toString();
				}
			}
		}
		catch (NamingException e) {
			RxLogWriter.writeLogMsg("LDAPQuery: invalid DN: " + dn);
		}
		return dn;
	}

	/**
	 * Returns the names of the groups the user is a direct member of, or null on a directory
	 * error.
	 *
	 * @param user account name (sAMAccountName)
	 * @param baseDN search base, e.g. "DC=clinic,DC=local"
	 */
	public LinkedList<String> memberOfGroups(String user, String baseDN) {
		if (m_Context == null) {
			return null;
		}
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { "memberOf" });
			// The {0} argument is escaped by JNDI as a filter value and not read as filter syntax.
			NamingEnumeration<SearchResult> results = m_Context.search(baseDN,
					"(&(objectClass=user)(sAMAccountName={0}))", new Object[] { user }, controls);
			LinkedList<String> groups = new LinkedList<String>();
			// Only the first match is read. No match gives an empty list, because null is kept for
			// errors. memberOf lists direct groups only and leaves out the primary group.
			if (results.hasMore()) {
				Attribute memberOf = results.next().getAttributes().get("memberOf");
				if (memberOf != null) {
					NamingEnumeration<?> values = memberOf.getAll();
					while (values.hasMore()) {
						groups.add(getCN(values.next().toString()));
					}
				}
			}
			results.close();
			return groups;
		}
		catch (NamingException e) {
			RxLogWriter.writeLogMsg("LDAPQuery: memberOfGroups: " + user + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Finds the user object of the given account name in the domain, or null if there is none.
	 */
	public SearchResult findAccountByAccountName(String accountName) throws NamingException {
		if (m_Context == null) {
			throw new NamingException("No LDAP context");
		}
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<SearchResult> results = m_Context.search(getDefaultNamingContext(),
				"(&(objectClass=user)(sAMAccountName={0}))", new Object[] { accountName }, controls);
		// Only the first match is returned.
		SearchResult result = results.hasMore() ? results.next() : null;
		results.close();
		return result;
	}

	private static String getValue(Attributes attrs, String name) throws NamingException {
		Attribute attr = attrs.get(name);
		// A missing attribute gives "", so all four keys are always present.
		return attr != null && attr.get() != null ? attr.get().toString() : "";
	}

	/**
	 * Returns "FIRSTNAME=..;LASTNAME=..;INITIALS=..;TITLE=.." of a user found by
	 * findAccountByAccountName.
	 */
	public String getUserAttributes(SearchResult result) throws NamingException {
		if (result == null) {
			throw new NamingException("Account not found: " + m_Principal);
		}
		Attributes attrs = result.getAttributes();
		return "FIRSTNAME=" + getValue(attrs, "givenName") + ";LASTNAME=" + getValue(attrs, "sn")
				+ ";INITIALS=" + getValue(attrs, "initials") + ";TITLE=" + getValue(attrs, "title");
	}

	/**
	 * Reads the groups of every organizational unit of the domain into m_ListGroup and their unit
	 * into m_ListGroupQuery.
	 *
	 * @return 0 when groups were read, 1 when the domain has no organizational units, 2 on a
	 * directory error
	 */
	public int getOUUnits() {
		// Cleared first, so results never mix with an earlier call. After a directory error (2),
		// the lists may hold the groups read up to that point.
		m_ListGroup.clear();
		m_ListGroupQuery.clear();
		if (m_Context == null) {
			return 2;
		}
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { "ou" });
			NamingEnumeration<SearchResult> units = m_Context.search(getDefaultNamingContext(),
					"(objectClass=organizationalUnit)", controls);
			LinkedList<String> unitDNs = new LinkedList<String>();
			while (units.hasMore()) {
				// The full DN is needed as the base of the group search. All units are collected,
				// and the enumeration is closed before the group searches start.
				unitDNs.add(units.next().getNameInNamespace());
			}
			units.close();
			if (unitDNs.isEmpty()) {
				return 1;
			}
			SearchControls groupControls = new SearchControls();
			// Only groups directly inside the unit are read. Nested units are found by the subtree
			// search themselves, so each group is listed once under its own unit.
			groupControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			groupControls.setReturningAttributes(new String[] { "cn" });
			for (String unitDN : unitDNs) {
				NamingEnumeration<SearchResult> groups = m_Context.search(unitDN, "(objectClass=group)", groupControls);
				while (groups.hasMore()) {
					// Added in pairs to keep the two lists aligned by index.
					m_ListGroup.add("CN=" + getValue(groups.next().getAttributes(), "cn"));
					m_ListGroupQuery.add(unitDN);
				}
				groups.close();
			}
			return 0;
		}
		catch (NamingException e) {
			RxLogWriter.writeLogMsg("LDAPQuery: getOUUnits: " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Checks a user name and password against the domain (settings 22 host, 23 DNS domain) with a
	 * simple bind.
	 */
	public static boolean AuthNonSignedOnUser(String userName, String password) {
		// An LDAP simple bind with an empty password is an unauthenticated bind that the server
		// accepts for any name, so it proves nothing.
		if (password == null || password.length() == 0) {
			return false;
		}
		String host = RxSettings.getGS(22, "");
		String dnsDomain = RxSettings.getGS(23, "");
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, getUrl(host));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dnsDomain.length() > 0 ? userName + "@" + dnsDomain : userName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			// A successful bind is the whole check, and the context is closed at once.
			new InitialDirContext(env).close();
			return true;
		}
		catch (NamingException e) {
			RxLogWriter.writeLogMsg("LDAPQuery: AuthNonSignedOnUser: " + userName + ": " + e.getMessage());
			return false;
		}
	}
}
