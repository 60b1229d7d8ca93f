package garrerex;

import static garrerex.Unit.UnitTypes.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.security.Permission;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import garrerex.compactV2.ClientConnectionImpl;
import garrerex.compactV2.DentalUnitConnection;
import garrerex.compactV2.FirmwareUpdateConnectionImpl;
import garrerex.compactV2.ServerConnectionImpl;
import garrerex.exceptions.ParameterException;
import garrerex.exceptions.WrongUnitTypeException;

import welsavel.ClassicDiagnosticCodes;
import welsavel.SovereignClassicConnectionImpl;

import obmenix.CompactDiagnosticCodes;
import obmenix.CompactSettingsFactory;

import valvirex.PlanMill40DiagnosticCodes;
import valvirex.PlanMillConnectionImpl;
import valvirex.PlanMillDiagnosticCodes;

import lanvalin.DentalUnitProxy;

import fenririo.SovereignConnectionImpl;
import fenririo.SovereignDiagnosticCodes;
import fenririo.SovereignSettingsFactory;

import beltalio.plangui.VncLauncher;

import cytanex.PromaxConnectionImpl;
import cytanex.PromaxDiagnosticCodes;

/**
 * <h2><b>GARREREX</b></h2>
 * <p/>
 * Static class supporting creation of and listening to incoming connections. These connections are e.g. sockets
 * created on components using GARREREX, which must be started first.
 * <p/>
 * Note: one single JVM can handle only one GARREREX. Therefore only one app can be running at a time and
 * mutliple instances of one application is not supported. One JVM can handle multiple dental units though.
 * <p/>
 * Use <code>setDiagnosticPort</code> to set the diagnostic port to something else than its default value.
 * <br>Use <code>setServerIp</code> to set the diagnostic server IP address to something else than its default value.
 * <br>Use <code>setWebServerAddress</code> to set the firmware update web server
 * address to something else than its default value.
 * <p/>
 * <ol>
 * <li><b>getDiagnosticText()</b> returns user displayable error message string.</li>
 * <li><b>getFlushStatusText()</b> returns user displayable flush message string.</li>
 * <li><b>getHelpText()</b> returns user displayable help message string.</li>
 * <li><b>getServiceModeText()</b> returns user displayable service mode message string.</li>
 * <li><b>getDiagnosticCode()</b> returns user displayable diagnostic code string.</li>
 * <li><b>acceptConnection()</b> blocks at this call until a connection is established to a client component.</li>
 * </ol>
 *
 * @see #createDentalUnit
 * @see #createUserSettings
 * @see #createConfigurationSettings
 */
@SuppressWarnings("deprecation")
public final class GARREREX
{
	private static final Logger logger = Logger.getLogger(GARREREX.class);

	// diagnostic port of the server that client connections are made to
	private static int m_diagnosticPort = 6812;
	private static String m_serverIpAddress = "localhost";
	private static String m_webServerIpAddress = "localhost";
	private static int m_webServerPort = 8081;
	/**
	 * getConnection uses this port number to choose the CompactV2 route.
	 */
	private static int m_CompactV2ConnectionPort = 10002;

	public static final int DEFAULT_IP_PORT = 6811;
	public static final int DEFAULT_PROMAX_PORT = 7811;
	public static final int DEFAULT_AUTOCONNECT_IP_PORT = 6812;
	public static final String CONNECTION_STRING = "conn.establish";

	/**
	 * The value is the server port reserved for the connection's clients, or 0 for a firmware
	 * update connection.
	 */
	private static ConcurrentHashMap<DentalUnitConnection, Integer> m_registeredCompactV2Connections = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<SovereignClassicConnectionImpl, Integer> m_registeredSovereignClassicConnections = new ConcurrentHashMap<>();
	private static HashMap<Integer, ServerSocket> m_ServerSockets = new HashMap<>();

	/**
	 * This is the range from which client-facing server ports are reserved. The default is 6000 to
	 * 6799.
	 */
	private static int m_clientPortRangeStart = 6000;
	private static int m_clientPortRangeStop = 6799;

	/**
	 * Maps a unit name to a firmware file name relative to the storage path.
	 */
	private static HashMap<String, String> m_CompactV2UpdateFile = new HashMap<>();
	/**
	 * This is prefixed verbatim to update file names, so it needs a trailing separator.
	 */
	private static String m_FirmwareStoragePath = "";

	private static boolean m_sendTimeToUnit = true;

    public static void setCompactV2FirmwareFile(String unitName, String filename) {
        m_CompactV2UpdateFile.put(unitName, filename);
    }

    public static void setSendTimeToUnit(boolean sendTimeToUnit) {
        m_sendTimeToUnit = sendTimeToUnit;
        logger.debug("Unit time sync set: " + m_sendTimeToUnit);
    }
    public static boolean isUnitTimeSyncEnabled()
    {
        return m_sendTimeToUnit;
    }

	/**
	 * Removes registrations for unitIp:port from both maps, and also any entry whose address is
	 * "?". Entries with a null address are kept. Iterator.remove is allowed while iterating a
	 * ConcurrentHashMap.
	 */
	public static synchronized void removeServerSocket(String unitIp, int port){
		String unitAddress = getUnitAddressFormatted(unitIp, port);
            if(m_registeredCompactV2Connections.size() > 0) {
                Iterator<Map.Entry<DentalUnitConnection, Integer>> it = m_registeredCompactV2Connections.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<DentalUnitConnection, Integer> pair = it.next();
                    String unitConn = pair.getKey().getUnitAddress();
                    if (unitConn != null && unitConn.equals(unitAddress)) {
                        logger.debug("Remove server socket " + unitAddress + " from GARREREX list.");
                        it.remove();
                    }
                    else if(unitConn != null) {
                        if(unitConn.equals("?")) {
                            logger.warn("Remove server socket " + unitAddress + " from GARREREX list.");
                            it.remove();
                        }
                    }
                }
            }
        if(m_registeredSovereignClassicConnections.size()>0) {
            Iterator<Map.Entry<SovereignClassicConnectionImpl, Integer>> it = m_registeredSovereignClassicConnections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<SovereignClassicConnectionImpl, Integer> pair = it.next();
                String unitConn = pair.getKey().getUnitAddress();
                if (unitConn != null && unitConn.equals(unitAddress)) {
                    logger.debug("Remove server socket " + unitAddress + " from GARREREX list.");
                    it.remove();
                }
                else if (unitConn != null) {
                    if (unitConn.equals("?")) {
                        logger.warn("Remove server socket " + unitAddress + " from GARREREX list.");
                        it.remove();
                    }
                }
            }
        }
	}

    /**
     * Sets port range for server sockets. Connection requests coming from clients are listened by a main socket
     * which is used for all incoming client requests. When connection request is received, a new socket for that
     * particular client connection is created.
     * @param rangeStart
     * @param rangeStop
     */
    public static void setClientToServerPortRange(int rangeStart, int rangeStop){
        // The rule applies only when both bounds are positive. For example, 6000 to 6040 is
        // rejected, while 0 to 10 is accepted.
        if(rangeStart > 0 && rangeStop > 0 && rangeStop-rangeStart < 50)
            throw new IllegalArgumentException("At least 50 available ports is expected.");

        m_clientPortRangeStart = rangeStart;
        m_clientPortRangeStop = rangeStop;
        logger.info("New clients ports range set between, " + m_clientPortRangeStart + " and " + m_clientPortRangeStop);
    }

	public static synchronized int findAvailableServerPort()
    {
        // The stop value is excluded here, although available() accepts it. With the default range
        // this checks 6000 to 6798. Ports already held by a registered connection are skipped
        // without probing.
        for (int serverPortCounter = m_clientPortRangeStart; serverPortCounter < m_clientPortRangeStop; serverPortCounter++) {
			if(!m_registeredCompactV2Connections.containsValue(serverPortCounter)
                    && !m_registeredSovereignClassicConnections.containsValue(serverPortCounter)) {
                if(available(serverPortCounter)){
                    return serverPortCounter;
                }
            }
        }
        // -1 means every port in the range is taken or registered.
        return -1;
    }

	public static void setDiagnosticPort(int port)
    {
        logger.debug("DiagnosticPort: " + port);
        m_diagnosticPort = port;
    }

	public static void setServerIp(String ipAddress)
    {
        logger.debug("ServerIp: " + ipAddress);
        m_serverIpAddress = ipAddress;
    }

	public static void setWebServerAddress(String ipAddress, int port)
    {
        logger.debug("Web server: " + ipAddress + ":" + port);
        m_webServerIpAddress = ipAddress;
        m_webServerPort = port;
    }

	public static String getWebServerIp(){
		return m_webServerIpAddress;
	}

	public static int getWebServerPort(){
		return m_webServerPort;
	}

	public static void setFirmwareStoragePath(String path){
        logger.debug("Firmware storage path: " + path);
		m_FirmwareStoragePath = path;
	}

	public static void setVNCPort(int port){
        logger.debug("VNC server port: " + port);
        // This writes a static field of VncLauncher, so the port applies to the whole JVM.
        VncLauncher.DEFAULT_VNC_PORT = port;
    }

    /**
     * A port counts as free only if both a TCP and a UDP socket can bind to it. Both probes are
     * closed in the finally block even on success, so the caller must bind the port again, and
     * another process may take it in between.
     */
    private static boolean available(int port) {
        if (port < m_clientPortRangeStart || port > m_clientPortRangeStop) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }

        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    /* should not be thrown */
                }
            }
        }

        return false;
    }

    public static String getVersion(){
		return "4.3.1.0.R";
	}

	static String getUnitAddressFormatted(String ipAddress, int port){
		return ipAddress + ":" + port;
	}

	public static void installSecurityManager()
	{
		// An existing security manager is kept.
		if (System.getSecurityManager() == null)
			System.setSecurityManager(createSecurityManager());
	}

	public static SecurityManager createSecurityManager()
	{
		// Both overrides return without throwing, so permission and delete checks are never
		// refused.
		return new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkDelete(String file) {
			}
		};
	}

	/**
	 * Creates/returns dental unit instance based on given connection.
	 *
	 * @param connection Connection instance to handle communication to dental unit
	 * @return Dental unit instance which implements GARREREX
	 */
	static public Unit createDentalUnit(UnitConnection connection) throws IOException
	{
		// The connection supplies the unit, which must be initialized with that connection before
		// use.
		Unit unit = connection.getUnit();
		unit.initialize(connection);
		return unit;
	}

	/**
	 * Creates user settings based on given binary data.
	 * <p/>
	 * Both user and configuration and user settings are implemented by this interface. User settings are normally defined by default,
	 * while configuration settings define the configuration of the chair.
	 *
	 * @param settings    Binary data describing settings
	 * @param unitType    Dental unit type
	 * @param firmwareVer Firmware version
	 * @return Set of user settings
	 */
	static public DentalUnitSettings createUserSettings(byte[] settings, Unit.UnitTypes unitType, String firmwareVer, byte[] settingsFile) throws ParameterException
	{
		// Types other than Compact, Compact UBC and Sovereign return null. Only Sovereign has the
		// raw settings file attached.
		DentalUnitSettings sett = null;
		if ((unitType == PLANMECA_COMPACT_UNIT) || (unitType == PLANMECA_COMPACT_UNIT_UBC))
		{
			CompactSettingsFactory factory = new CompactSettingsFactory();
			sett = factory.createUserSettings(settings, unitType, firmwareVer);
		}
		else if (unitType == PLANMECA_SOVEREIGN)
		{
			SovereignSettingsFactory factory = new SovereignSettingsFactory();
			sett = factory.createUserSettings(settings, unitType, firmwareVer);
			sett.setSettingsFile(settingsFile);
		}
		return sett;
	}

	/**
	 * Creates configuration settings based on given binary data.
	 * <p/>
	 * Both user and configuration and user settings are implemented by this interface. User settings are normally defined by default,
	 * while configuration settings define the configuration of the chair.
	 *
	 * @param settings    Binary data describing settings
	 * @param unitType    Dental unit type
	 * @param firmwareVer Firmware version
	 * @return Set of configuration settings
	 */
	static public DentalUnitSettings createConfigurationSettings(byte[] settings, Unit.UnitTypes unitType, String firmwareVer, byte[] settingsFile) throws ParameterException
	{
		DentalUnitSettings sett = null;
		if ((unitType == PLANMECA_COMPACT_UNIT) || (unitType == PLANMECA_COMPACT_UNIT_UBC))
		{
			CompactSettingsFactory factory = new CompactSettingsFactory();
			sett = factory.createConfigurationSettings(settings, unitType, firmwareVer);
		}
		else if (unitType == PLANMECA_SOVEREIGN)
		{
			SovereignSettingsFactory factory = new SovereignSettingsFactory();
			sett = factory.createConfigurationSettings(settings, unitType, firmwareVer);
			sett.setSettingsFile(settingsFile);
		}
		return sett;
	}

	/**
	 * Translates code received from dental unit into user readable text string (English)
	 * according to given unit type.
	 *
	 * @param utype   Dental unit type
	 * @param errCode Diagnostic code as defined by dental unit
	 * @return User readable text string
	 */
	static public String getDiagnosticText(Unit.UnitTypes utype, int errCode)
	{
		return getDiagnosticText(utype, errCode, false);
	}

	/**
	 * Translates code received from dental unit into user readable text string (English)
	 * according to given unit type. If requested, html markers can be added to the translated string.
	 *
	 * @param utype   Dental unit type
	 * @param errCode Diagnostic code as defined by dental unit
	 * @param html    If true, html tags are added to translation
	 * @return User readable text string; contains html markers if requested
	 */
	static public String getDiagnosticText(Unit.UnitTypes utype, int errCode, boolean html)
	{
		String t = null;
		if (utype == PLANMECA_SOVEREIGN)
		{
			t = SovereignDiagnosticCodes.getDiagnosticText(errCode);
		}
		else if (utype == PLANMECA_SOVEREIGN_CLASSIC)
		{
			t = ClassicDiagnosticCodes.getDiagnosticText(errCode);
		}
		else if (utype == PLANMECA_PROMAX)
		{
			t = PromaxDiagnosticCodes.getDiagnosticText(errCode);
		}
		else if (utype == PLANMECA_PLANMILL_40)
		{
			t = PlanMill40DiagnosticCodes.getDiagnosticErrorText(errCode);
		}
		else
		{
			// Every type not listed above, including Compact UBC, uses the Compact table.
			t = CompactDiagnosticCodes.getDiagnosticText(errCode);
		}
		// A code missing from the table gives a placeholder text, so the result is never null.
		if (null == t)
		{
			t = "Missing diagnostic text for code " + errCode;
		}
		return t;
	}

	/**
	 * Translates code received from dental unit into user readable text string (English)
	 * according to given unit type.
	 *
	 * @param utype   Dental unit type
	 * @param type    Type
	 * @param code 	  Diagnostic code for the particular unit
	 * @return User readable text string
	 */
	static public String getDiagnosticText(Unit.UnitTypes utype, DentalUnitEvent.Types type, int code){
		// Only PlanMill 40 has texts by event type. Every other unit type gets the placeholder.
		String t = null;
		if (utype == PLANMECA_PLANMILL_40)
			t = PlanMill40DiagnosticCodes.getDiagnosticText(type, code);

		if (t == null)
		{
			t = "Missing diagnostic text for code " + code;
		}
		return t;
	}

	/**
	 * Translates flush status code received from dental unit into user readable text string
	 * (English) according to given unit type.
	 *
	 * @param utype Dental unit type
	 * @param code  Flush status code as defined by dental unit
	 * @return User readable text string
	 */
	static public String getFlushStatusText(Unit.UnitTypes utype, int code)
	{
		String t = null;
		if (utype == PLANMECA_SOVEREIGN)
		{
			t = "Missing diagnostic text for Sovereign";
		}
		else if (utype == PLANMECA_SOVEREIGN_CLASSIC)
		{
			t = "Missing diagnostic text for Sovereign Classic";
		}
		else
		{
			// Every type except the two Sovereign variants uses the Compact flush table.
			t = PlanmecaCompactUnitDiagnosticCodes.getFlushStatusText(code);
		}
		if (null == t)
		{
			t = "Missing diagnostic text for code " + code;
		}
		return t;
	}

	/**
	 * Translates code received from dental unit into user displayable diagnostic code string
	 * according to given unit type.
	 *
	 * @param utype   Dental unit type
	 * @param errCode Diagnostic code as defined by dental unit
	 * @return User displayable diagnostic code string
	 */
	static public String getDiagnosticCode(Unit.UnitTypes utype, int errCode)
	{
		String t = null;
		if (utype == PLANMECA_SOVEREIGN)
		{
			// Sovereign codes are shown as group-code with the code padded to three digits. For
			// example, 12034 is shown as "12-034".
			int group = errCode / 1000;
			int code = errCode % 1000;
			NumberFormat nf = NumberFormat.getInstance(); // get instance
			nf.setMinimumIntegerDigits(3);
			nf.setMaximumIntegerDigits(3);
			t = Integer.toString(group) + "-" + nf.format(code);
		}
		else if (utype == PLANMECA_PROMAX)
		{
			t = Integer.toString(errCode);
		}
		else if (utype == PLANMECA_SOVEREIGN_CLASSIC)
		{
			t = Integer.toString(errCode);
		}
		else
		{
			// Compact codes above 4096 are shown as hundredths after subtracting 4096, for example
			// 4321 gives "2.25". Other codes are shown as tenths, for example 123 gives "12.3" and
			// 4096 gives "409.6". Locale.US keeps the decimal point as a dot.
			if (errCode > 4096)
			{
				t = String.format(Locale.US, "%1.2f", ((double) (errCode - 4096)) / 100.0);
			}
			else
			{
				t = String.format(Locale.US, "%1.1f", ((double) errCode) / 10.0);
			}
		}
		return t;
	}

	/**
	 * Translates code received from dental unit into user displayable help code string
	 * according to given unit type.
	 *
	 * @param utype    Dental unit type
	 * @param helpCode Diagnostic code as defined by dental unit
	 * @return User displayable diagnostic code string
	 */
	static public String getHelpText(Unit.UnitTypes utype, int helpCode)
	{
		return getHelpText(utype, helpCode, false);
	}

	/**
	 * Translates code received from dental unit into user readable help text string (English)
	 * according to the given unit type. If requested, html markers can be added to the translated string.
	 *
	 * @param utype    Dental unit type
	 * @param helpCode Help code as defined by dental unit
	 * @param html     If true, html tags are added to translation
	 * @return User readable help text string; contains html markers if requested
	 */
	static public String getHelpText(Unit.UnitTypes utype, int helpCode, boolean html)
	{
		String t = null;
		if (utype == PLANMECA_SOVEREIGN)
		{
			t = "Missing help text for Sovereign";
		}
		else if (utype == PLANMECA_SOVEREIGN_CLASSIC)
		{
			t = ClassicDiagnosticCodes.getHelpText(helpCode);
		}
		else if (utype == PLANMECA_PLANMILL_40)
		{
			t = PlanMillDiagnosticCodes.getHelpText(helpCode);
		}
		else if (utype == PLANMECA_PROMAX)
		{
			t = "Missing help text for code " + helpCode;
		}
		else
		{
			t = CompactDiagnosticCodes.getHelpText(helpCode);
		}
		if (null == t)
		{
			t = "Missing help text for code " + helpCode;
		}
		return t;
	}


	/**
	 * Translates code received from dental unit into user readable service mode string (English)
	 * according to given unit type.
	 *
	 * @param utype    Dental unit type
	 * @param servMode Service mode code as defined by dental unit
	 * @return User readable service mode string
	 */
	static public String getServiceModeText(Unit.UnitTypes utype, int servMode)
	{
		return getServiceModeText(utype, servMode, false);
	}

	/**
	 * Translates code received from dental unit into user readable service mode string (English)
	 * according to given unit type. If requested, html markers can be added to the translated string.
	 *
	 * @param utype    Dental unit type
	 * @param servMode Service mode code as defined by dental unit
	 * @param html     If true, html tags are added to translation
	 * @return User readable service mode string; contains html markers if requested
	 */
	static public String getServiceModeText(Unit.UnitTypes utype, int servMode, boolean html)
	{
		String t = null;
		if (utype == PLANMECA_SOVEREIGN)
		{
			t = "Missing service mode text for Sovereign";
		}
		else
		{
			// Every type except Sovereign, Sovereign Classic included, uses the Compact service
			// mode table.
			t = PlanmecaCompactUnitDiagnosticCodes.getServiceModeText(servMode, html);
		}
		if (null == t)
		{
			t = "Missing description for service mode  " + servMode;
		}
		return t;
	}

    @Deprecated
    public static UnitConnection getConnection(String host, int port) throws IOException{
        return getConnection(host, port, 0);
    }

    /**
     * Creates /returns an interface for communications to the dental unit
     *
     * @param host
     *            IP address of the dental unit
     * @param port
     *            TCP Port of the dental unit
     * @param refId
     *            Reference device ID of the unit connection (needed in CompactV1 connection,
     *            otherwise use 0)
     * @return
     * @throws IOException
     */
    @Deprecated
    public static UnitConnection getConnection(String host, int port, int refId) throws IOException
    {
        UnitConnection conn = null;
		// The port number alone selects the protocol. The CompactV2 port goes through the device
		// server. Any other port tries RMI first, then Sovereign, then Promax, and fails only when
		// both server-unit attempts fail.
		if (m_CompactV2ConnectionPort == port){
			conn = createClientConnection(host, port, PLANMECA_COMPACT_UNIT);
		}
		else {
            logger.debug("Client tries to connect CompactV1 or Sovereign...");
            if (conn == null) {
                try {
                    conn = getCompactConnection(host, port, refId);
                } catch (Exception e) {
                    logger.debug(e.toString(), e);
                }
            }
			if (conn == null) {
				try {
					conn = getServerUnitConnection(host, port, false, PLANMECA_SOVEREIGN);
				} catch (IOException e) {
					try {
						logger.debug(e, e);
						conn = getServerUnitConnection(host, port, false, PLANMECA_PROMAX);
					} catch (IOException e1) {
						logger.debug(e1, e1);
						throw new IOException("Couldn't connect to either Sovereign or Promax server unit.");
					}
				}
			}
        }
        return conn;
    }

	/**
	 * The client announces itself to the device server as "conn.establish source=romexisClient
	 * host=H port=P unitType=C". It waits up to 5 s for one reply line, then opens a second socket
	 * to the server port in that reply. The result is null unless the reply has a non-zero
	 * serverPort and the same unit type.
	 */
	private static UnitConnection createClientConnection(String host, int port, Unit.UnitTypes unitType) throws IOException{
        /*
         * Connect to the server, which replies with the server port of the unit connection
         * if it knows the unit in the given host and port.
         */
        UnitConnection conn = null;
		try {
			logger.debug("Client tries to connect to Server in IP: " + m_serverIpAddress + ", unit address: " +  getUnitAddressFormatted(host, port));
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(m_serverIpAddress, m_diagnosticPort), 2000);
			// if socket cannot be connected, no connection is returned
			if (socket.isConnected()) {
                    PrintWriter stringWriter = new PrintWriter(socket.getOutputStream(), true);
                    stringWriter.print(CONNECTION_STRING + " source=romexisClient host=" + host + " port=" + port + " unitType=" + unitType.getCode() + "\n");
                    stringWriter.flush();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					socket.setSoTimeout(5000);
					String msg = in.readLine();
					// The announce socket is closed before the reply is parsed. Only the port it
					// reports is used from here on.
					socket.close();
					if (msg != null) {
						String [] splitted = msg.split(" ");
						String serverSocketPort = null;
						int serverPort = 0;
						String clientId = null, unitName = null;
					int unitTypeCode = -1;
						for (String param : splitted) {
							if (param.startsWith("clientId=")) {
								// Each substring offset equals the length of its key, for example
								// 9 for "clientId=" and 11 for "serverPort=". A non-numeric
								// unitType or serverPort throws NumberFormatException.
								clientId = param.substring(9);
							}
							else if (param.startsWith("unitName=")) {
								unitName = param.substring(9);
							}
						else if (param.startsWith("unitType=")){
							unitTypeCode = Integer.parseInt(param.substring(9));
						}
							else if (param.startsWith("serverPort=")) {
								serverSocketPort = param.substring(11);
								if (serverSocketPort != null)
									serverPort = Integer.parseInt(serverSocketPort);									
							}
						}
					Unit.UnitTypes dentalUnitTypes = Unit.UnitTypes.getDentalUnitTypeByCode(unitTypeCode);	
					if (serverPort != 0 && dentalUnitTypes == unitType) {
						if (unitType == PLANMECA_SOVEREIGN_CLASSIC) {
							conn = getClassicClientConnection(m_serverIpAddress, serverPort, host, port, clientId, false);
							} else if (unitType == PLANMECA_COMPACT_UNIT) {
							conn = getCompactV2ClientConnection(m_serverIpAddress, serverPort, host, port, clientId, unitName,
									false);
						}
						}
				}
			}
		} catch (NotBoundException e) {
            logger.debug("Exception caught in getConnection.");
			logger.debug(e.toString(), e);
        }

        return conn;
    }
	/**
	 * Creates /returns an interface for communications to the dental unit
	 *
	 * @param unitType
	 * 		   Type of dental unit (enum can be used <code>Unit.UnitTypes</code>
	 * @param host
	 *            IP address of the dental unit
	 * @param port
	 *            TCP Port of the dental unit
	 * @return
	 * @throws WrongUnitTypeException
	 *         IOException
	 *         NotBoundException
	 */

	public static UnitConnection getConnection(Unit.UnitTypes unitType, String host, int port) throws WrongUnitTypeException, IOException, NotBoundException{
		if (unitType == PLANMECA_COMPACT_UNIT || unitType == PLANMECA_COMPACT_UNIT_UBC){
			throw new WrongUnitTypeException("Cannot create CompactV1 connection without reference id");
		}
		return getConnection(unitType, host, port, -1);
		
	}
	
    /**
     * Creates /returns an interface for communications to the dental unit
     *
	 * @param unitType
	 * 		   Type of dental unit (enum can be used <code>Unit.UnitTypes</code>
     * @param host
     *            IP address of the dental unit
     * @param port
     *            TCP Port of the dental unit
     * @param refId
     *            Reference device ID of the unit connection (needed in CompactV1 connection,
     *            otherwise use 0)
     * @return
     * @throws WrongUnitTypeException 
     * 		   IOException
     * 		   NotBoundException
     */
	public static UnitConnection getConnection(Unit.UnitTypes unitType, String host, int port, int refId) throws WrongUnitTypeException, IOException, NotBoundException{
		if (unitType == PLANMECA_COMPACT_UNIT || unitType == PLANMECA_COMPACT_UNIT_UBC){
			// A Compact type on the CompactV2 port ignores refId. Otherwise a negative refId is
			// rejected, which is how the three-argument overload refuses Compact types.
			if (m_CompactV2ConnectionPort == port){
				return createClientConnection(host, port, PLANMECA_COMPACT_UNIT);
			}
			if (refId < 0){
				throw new WrongUnitTypeException("Cannot create CompactV1 connection without valid reference id : " + refId);
			}
			return getCompactConnection(host, port, refId);
		}
		else if (unitType == PLANMECA_SOVEREIGN){
			return getServerUnitConnection(host, port, false, unitType);
		}
		else if (unitType == PLANMECA_SOVEREIGN_CLASSIC){
			return createClientConnection(host, port, unitType);
		}
		else if (unitType == PLANMECA_PROMAX){
			throw new WrongUnitTypeException("Unit Type not supported");
		}
		throw new WrongUnitTypeException("Unit Type not supported");
	}


    private static UnitConnection getCompactConnection(String host, int port, int refId) throws
            MalformedURLException, RemoteException, NotBoundException {
        // The RMI name has the form "//host:port/garrerex-proxy". The remote proxy returns the
        // connection for the given reference id.
        String rminame = "//" + host + ":" + port + "/" + "garrerex-proxy";
        DentalUnitProxy proxy= (DentalUnitProxy) Naming.lookup(rminame);
        return proxy.getConnection(refId);
    }

	private static ServerUnitConnection getServerUnitConnection(String host, int port, boolean isAutoConnectReply, Unit.UnitTypes unitType) throws IOException {
		return getServerUnitConnection(host, port, null, isAutoConnectReply, unitType);
	}

	private static ServerUnitConnection getServerUnitConnection(String host, int port, String unitName, boolean isAutoConnectReply, Unit.UnitTypes unitType) throws IOException {
		logger.debug("Getting server unit connection to host " + host + " and port " + port);
		if(unitType == PLANMECA_SOVEREIGN_CLASSIC) {
            SovereignClassicConnectionImpl unitConn = null;
            String unitAddress = getUnitAddressFormatted(host, port);
            Iterator<Map.Entry<SovereignClassicConnectionImpl, Integer>> iter = m_registeredSovereignClassicConnections.entrySet().iterator();
            while ( iter.hasNext() ) {
                SovereignClassicConnectionImpl unitEntry = iter.next().getKey();
                if (unitEntry != null && unitEntry.getUnitAddress().equals(unitAddress)) {
                    unitConn = unitEntry;
                }
            }

            // If a connection to this address is already registered, it is replaced only when its
            // unit has disconnected. While its unit is missing or still connected, the new attempt
            // returns null.
            if(unitConn != null) {
                // If the connection is still connected, reject new connection.
                if(unitConn.getUnit() == null || unitConn.getUnit().isConnected()) {
                    logger.debug("Initialization of previous connection was NOT finished for " + unitName);
                    return null;
                }
                logger.warn("Sovereign Classic " + unitAddress + " was already registered, closing previous connection.");
                unitConn.getUnit().closeConnection();
            }

			Socket unitSocket = createBindedSocket(host, port);
			// The port reserved from the client range is recorded with the connection.
			// findAvailableServerPort then skips it, and client lookups can report it.
			int serverToClientPort = findAvailableServerPort();
			ServerSocket serverToClientSocket = new ServerSocket(serverToClientPort);
            unitConn = new SovereignClassicConnectionImpl(unitSocket, serverToClientSocket, isAutoConnectReply );

            if (unitConn != null)
                m_registeredSovereignClassicConnections.put(unitConn, serverToClientPort);

            return unitConn;
        }
        else if (unitType == PLANMECA_PROMAX) {
            return new PromaxConnectionImpl(createBindedSocket(host, port), isAutoConnectReply);
        }
        else if (unitType == PLANMECA_PLANMILL_40) {
            return new PlanMillConnectionImpl(createBindedSocket(host, port), unitName, isAutoConnectReply);
        }
        // Sovereign uses a single 2 s connect attempt without local binding or retries. Any other
        // type reaches this point and returns null.
        final int TIMEOUT = 2000;
        ServerUnitConnection conn = null;
        Socket socket = new Socket();
        socket.connect( new InetSocketAddress(host, port), TIMEOUT );
        if (unitType == PLANMECA_SOVEREIGN){
            conn = new SovereignConnectionImpl(socket, isAutoConnectReply);
		}
        return conn;
	}

	private static UnitConnection getCompactV2ServerConnection(String host, int port, String unitName) throws
			MalformedURLException, RemoteException, NotBoundException, IOException {
		if (isPreviousConnectionStillRunning(host, port, unitName)){
			return null;
		}

		logger.info("Creating CompactV2 connection to host " + host + " and port " + port  + " and name " + unitName);

		try {
			// A 100 ms pause comes before connecting to the unit.
			Thread.sleep(100);
		}
        catch (InterruptedException e) {
			logger.debug(e.getMessage(),e);
		}


        Socket socket = createBindedSocket(host, port);
        if (!socket.isConnected()){
            return null;}

        int serverToClientPort = findAvailableServerPort();
        ServerSocket serverToClientSocket = new ServerSocket(serverToClientPort);
        logger.debug("New CompactV2 server socket created for client connections, port number: " + serverToClientPort);
        DentalUnitConnection unitConn = new ServerConnectionImpl(unitName, socket, serverToClientSocket);

        if (unitConn != null) {
            // The value is the client-facing server port, which is looked up when a client asks
            // for this unit.
            m_registeredCompactV2Connections.put(unitConn, serverToClientPort);
        }

        return unitConn;

    }

	/**
	 * This has a side effect: a registered connection for the same address whose unit has
	 * disconnected is closed here. The method returns true only while that unit is still
	 * connected.
	 */
	private static boolean isPreviousConnectionStillRunning(String host, int port, String unitName) throws IOException {
		DentalUnitConnection unitConn = null;
		String unitAddress =  getUnitAddressFormatted(host, port);
        Iterator<Map.Entry<DentalUnitConnection, Integer>> iter = m_registeredCompactV2Connections.entrySet().iterator();
        while ( iter.hasNext() ) {
            DentalUnitConnection unitEntry = iter.next().getKey();
            if (unitEntry!= null && unitEntry.getUnitAddress().equals(unitAddress)) {
				unitConn = unitEntry;
            }
        }

		if(unitConn != null) {
			// If the connection is still connected, reject new connection.
				if (unitConn.getUnit().isConnected()) {
				logger.debug("Initialization of previous connection was NOT finished for " + unitName);
				return true;
			}
				logger.warn("CompactV2 " + unitAddress + " was already registered, closing previous connection.");
				unitConn.getUnit().closeConnection();
			}
		return false;
	}

	/**
	 * Connects to the unit with up to 5 attempts, each with a 2 s connect timeout and followed by
	 * a 1 s pause. The worst case is therefore about 15 s before the IOException. Errors that are
	 * neither SocketException nor SocketTimeoutException, such as an unknown host, propagate at
	 * once without a retry.
	 */
	private static Socket createBindedSocket(String host, int port) throws IOException {
		final int TIMEOUT = 2000;
		Socket socket = null;
        int MAX_RETRY_COUNT = 5;
        for (int loopCount = 1; loopCount <= MAX_RETRY_COUNT; loopCount++ ) {
            if(socket != null && socket.isConnected()) {
                break;
            }
        try {
            socket = new Socket();
            // When a non-local server address is configured, the local end is bound to it with an
            // ephemeral port (0). Outgoing unit traffic then leaves from that interface.
            if(!m_serverIpAddress.equals("localhost") && !m_serverIpAddress.equals("127.0.0.1")) {
                socket.bind(new InetSocketAddress(m_serverIpAddress, 0));
            }
            socket.connect( new InetSocketAddress(host, port), TIMEOUT );
            socket.setReuseAddress(true);
            return socket;

        } catch (SocketException e) {
            logger.debug("Could not connect " + host + ":" + port + " retry " + loopCount + "/" + MAX_RETRY_COUNT);
        }catch (SocketTimeoutException e){
				logger.debug("Could not connect " + host + ":" + port + " retry " + loopCount + "/" + MAX_RETRY_COUNT);
        }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.debug(e.getMessage(), e);
            }
        }
		// After the last failed attempt the socket is closed and an exception is thrown. The
		// method therefore returns only a connected socket.
		if (socket != null && !socket.isConnected()) {
			socket.close();
			throw new IOException("Could not connect " + host + ":" + port);
		}
		return socket;
	}

	private static UnitConnection createCompactV2FirmwareUpdateConnection(String host, int port, String unitName, String updateType, String updateFile, String firmwareVersion, boolean isAutoConnectReply)
					throws MalformedURLException, RemoteException, NotBoundException, IOException {
		if(updateFile == null){
			return null;
		}
		if (isPreviousConnectionStillRunning(host, port, unitName)){
			return null;
		}
		
		logger.debug("Creating CompactV2 FirmwareUpdate connection to host " + host + " and port " + port  + " and name " + unitName);

		logger.debug("100 ms sleep before connecting from FirmwareUpdater to CompactV2...");
		try {
			Thread.sleep(100);
		}
        catch (InterruptedException e) {
			logger.debug(e.getMessage(),e);
		}

		Socket socket = createBindedSocket(host, port);

		String unitAddress = null;
		if (host != null && port != 0)
			unitAddress = getUnitAddressFormatted(host, port);

		FirmwareUpdateConnectionImpl conn = new FirmwareUpdateConnectionImpl(unitName, socket, isAutoConnectReply, updateType, firmwareVersion, updateFile);
		// Firmware update connections are registered with port 0, which means they hold no client
		// port. 0 is never reported to clients and is outside the default port range.
		if (conn != null)
			m_registeredCompactV2Connections.put(conn, 0);

		return conn;
	}


	private static UnitConnection getCompactV2ClientConnection(String serverHost, int serverPort, String unitHost, int unitPort, String clientId, String unitName, boolean isAutoConnectReply)
			throws MalformedURLException, RemoteException, NotBoundException, IOException {
		logger.info("Creating CompactV2 connection from client " + clientId + " to server " + serverHost + ":" + serverPort  + " and unit " + unitHost + ":" + unitPort);
		final int TIMEOUT = 2000;
		Socket socket = new Socket();
		socket.connect( new InetSocketAddress(serverHost, serverPort), TIMEOUT );
		return new ClientConnectionImpl(socket, unitHost, unitPort, unitName, clientId, isAutoConnectReply);
	}
	private static UnitConnection getClassicClientConnection(String serverHost, int serverPort, String unitHost, int unitPort, String clientId, boolean isAutoConnectReply)
			throws MalformedURLException, RemoteException, NotBoundException, IOException {
		logger.info("Creating Classic Client connection from client " + clientId + " to server " + serverHost + ":" + serverPort  + " and unit " + unitHost + ":" + unitPort);
		Socket socket = new Socket();
		socket.connect( new InetSocketAddress(serverHost, serverPort), 2000 );
		return new welsavel.ClientConnectionImpl(socket, unitHost, unitPort, isAutoConnectReply);
	}

    /**
     * Waits for an incoming connection on the given port. The server socket of each port is created
     * once and reused by later calls.
     *
     * @param port Auto connect port
     * @param timeout Timeout in milliseconds for waiting connections (0 to disable timeout)
     * @return Accepted socket, or null if the timeout expired
     * @throws IOException
     */
	public static Socket acceptConnection(int port, int timeout) throws IOException, NotBoundException
    {
        Socket socket = null;
		try{
			// Each port's listening socket is created on first use and kept for later calls. It is
			// never closed here.
			ServerSocket serverSock = m_ServerSockets.get(port);
			if (serverSock == null){
				serverSock = new ServerSocket(port);
				m_ServerSockets.put(port, serverSock);
			}
			// A timeout of 0 waits indefinitely. A timeout that expires returns null instead of
			// throwing.
			serverSock.setSoTimeout(timeout);
			socket = serverSock.accept();
			return socket;
		}
        catch (SocketTimeoutException te) {
		}

		return null;
	}
	
	public static String getConnectionMsg(Socket socket) throws IOException{
		// The announcement must arrive within 2 s. Null means the peer closed the stream before
		// sending a line.
		socket.setSoTimeout(2000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		String msg = in.readLine();
		logger.info("Server received message: " + msg);
		return msg;
	}
	
	public static boolean isConnectionMsg(String msg){
		String[] params = msg.split(" ");
		// indexOf > 0 is true only when the string occurs after position 0. A match at position 0
		// is handled by startsWith.
		if (params[0].indexOf(GARREREX.CONNECTION_STRING) > 0){
			params[0] = GARREREX.CONNECTION_STRING;
		}
        if(params[0].startsWith(CONNECTION_STRING))
		{
			return true;
        }

		logger.warn("GARREREX:acceptConnection: Connection attempt with invalid connection string: " + msg);
		return false;
	}
	
	public static String getPortFromMsg(String msg){
		String port = null;
		if(msg.contains("port=")){
			// Takes the text after the first "port=" up to the next space, or to the end of the
			// message. For example, "conn.establish host=a port=6811 name=x" gives "6811". Null is
			// returned when no "port=" is present.
			port = msg.substring(msg.indexOf("port=") + 5);
			if (port.contains(" ")){
				port = port.substring(0, port.indexOf(" "));
			}
		}
		return port;
	}

	public static UnitConnection createUnitConnection(Socket socket, String msg) throws IOException, NotBoundException {
        UnitConnection conn = null;
        try {
			if (msg == null) {
            	logger.warn("GARREREX:acceptConnection: Connection attempt without connection string. Cannot create connection.");
        		socket.close();
        		return conn;
        	}
			String[] params = msg.split(" ");
			// The connection string may have other characters in front of it in the first token,
			// for example "xxconn.establish". The token is then replaced so the prefix check below
			// passes.
			if (params[0].indexOf(GARREREX.CONNECTION_STRING) > 0){
				params[0] = GARREREX.CONNECTION_STRING;
        	}
			if (!params[0].startsWith(CONNECTION_STRING)) {
				logger.warn("GARREREX:acceptConnection: Connection attempt with invalid connection string: " + msg);
        		socket.close();
        		return conn;
        	}

            String unithost = null;
            String unitport = null;
            String source = null;
            String refId = null;
            String protocol = null;
            String unitName = null;
            String updateFile = null;
            String updateType = null;
						String firmwareVersion = null;
						int unitType = -1;

			// Tokens are key=value pairs split on single spaces. Unknown keys are ignored, and a
			// repeated key overrides the earlier one.
			for (String param : params) {
                if (param.startsWith("source=")) {
                    source = param.substring(7);
                } else if (param.startsWith("host=")) {
                    unithost = param.substring(5);
                } else if (param.startsWith("port=")) {
                    unitport = param.substring(5);
                } else if (param.startsWith("refid=")) {
                    refId = param.substring(6);
                } else if (param.startsWith("name=")) {
                    unitName = param.substring(5);
                } else if (param.startsWith("protocol=")) {
                    protocol = param.substring(9);
                } else if (param.startsWith("update=")) {
                    updateType = param.substring(7);
                } else if (param.startsWith("version=")) {
                    firmwareVersion = param.substring(8);
                } else if (param.startsWith("updateFile=")) {
                    updateFile = param.substring(11);
								} else if (param.startsWith("unitType=")) {
									unitType = Integer.parseInt(param.substring(9));
								}
							}

			String unitAddress = null;
			if (unithost != null && unitport != null) {
				unitAddress = getUnitAddressFormatted(unithost, Integer.parseInt(unitport));
			}

			// For each unit source the announcing socket only carries the message. It is closed,
			// and the device server then connects back to the unit at host:port.
			if (source != null) {
				if (source.equals("dentalunitproxy")) {
					socket.close();
                    socket = null;
					// If no port is given, dentalunitproxy, sovereign, classic and CompactV2
					// default to DEFAULT_IP_PORT, while promax and planmill default to
					// DEFAULT_PROMAX_PORT.
					int proxyPort = DEFAULT_IP_PORT;
					if (unitport != null)
						proxyPort = Integer.parseInt(unitport);
					// A missing or non-numeric refid makes Integer.parseInt throw
					// NumberFormatException, which is not caught in this method.
					conn = getCompactConnection(unithost, proxyPort, Integer.parseInt(refId));
				} else if (source.equals("sovereign")) {
					socket.close();
                    socket = null;
					int sovPort = DEFAULT_IP_PORT;
					if (unitport != null)
						sovPort = Integer.parseInt(unitport);
					conn = getServerUnitConnection(unithost, sovPort, true, PLANMECA_SOVEREIGN);
				} else if (source.equals("classic")) {
					socket.close();
                    socket = null;
					int sovPort = DEFAULT_IP_PORT;
					if (unitport != null)
					sovPort = Integer.parseInt(unitport);
					conn = getServerUnitConnection(unithost, sovPort, true, PLANMECA_SOVEREIGN_CLASSIC);
				} else if (source.equals("promax")) {
					logger.debug("connection attempt from promax.");
					socket.close();
                    int promaxPort = DEFAULT_PROMAX_PORT;
					if (unitport != null)
						promaxPort = Integer.parseInt(unitport);
                    conn = getServerUnitConnection(unithost, promaxPort, true, PLANMECA_PROMAX);
                } else if (source.equals("planmill")) {
					logger.debug("connection attempt from planmill.");
					socket.close();
                    int millPort = DEFAULT_PROMAX_PORT;
					if (unitport != null)
						millPort = Integer.parseInt(unitport);
            conn = getServerUnitConnection(unithost, millPort, unitName, true, PLANMECA_PLANMILL_40);
                } else if (source.equalsIgnoreCase("CompactV2")) {
					socket.close();
                    socket = null;
					// CompactV2 needs both host:port and name. Without them no connection is made,
					// and the socket is already closed.
					if (unitAddress != null && unitName != null) {
                        int compactPort = DEFAULT_IP_PORT;
                        if (unitport != null)
                            compactPort = Integer.parseInt(unitport);
							if (updateType != null) {
								boolean fileFromMessage = updateFile != null;
								// A file named in the message wins over the one registered for
								// this unit name. In either case it is prefixed verbatim with the
								// storage path, for example "/fw/" + "a.mot" gives "/fw/a.mot".
								if (updateFile == null && m_CompactV2UpdateFile.containsKey(unitName))
									updateFile = m_CompactV2UpdateFile.get(unitName);
								if (updateFile != null)
									updateFile = m_FirmwareStoragePath + updateFile;
								// Only a file named in the message must lie inside the storage
								// directory. A file taken from the setCompactV2FirmwareFile map is
								// used without this check. A rejected file gives a warning and no
								// connection.
								if (fileFromMessage && !isInFirmwareStorage(updateFile))
									logger.warn("GARREREX:acceptConnection: update file is outside firmware storage path: " + updateFile);
								else
									conn = createCompactV2FirmwareUpdateConnection(unithost, compactPort, unitName, updateType, updateFile, firmwareVersion, true);
							} else
								conn = getCompactV2ServerConnection(unithost, compactPort, unitName);
						}

					} else if (source.equals("romexisClient")) {
						if (unitAddress != null) {
							int serverPort = 0;
							String name = null;
						int unitTypeCode = -1;

						// A client looks up an existing server-side connection by unit address and
						// type code. If several entries share the address, the last one iterated
						// wins.
						if (unitType == PLANMECA_SOVEREIGN_CLASSIC.getCode()){
                            for (Map.Entry<SovereignClassicConnectionImpl, Integer> entry : m_registeredSovereignClassicConnections.entrySet()){
								Unit unit = entry.getKey().getUnit();
								if (unit != null && unit.getUnitAddress().equals(unitAddress)){
									serverPort = entry.getValue();
									name = unit.getUnitName();
									unitTypeCode = PLANMECA_SOVEREIGN_CLASSIC.getCode();
								}
							}
						}
						else if (unitType == PLANMECA_COMPACT_UNIT.getCode()){
							for (Map.Entry<DentalUnitConnection, Integer> entry : m_registeredCompactV2Connections.entrySet()){
								Unit unit = entry.getKey().getUnit();
								if (unit != null && unit.getUnitAddress().equals(unitAddress)){
									serverPort = entry.getValue();
									name = unit.getUnitName();
									unitTypeCode = PLANMECA_COMPACT_UNIT.getCode();
								}
							}
						}

						// No reply is sent when no matching connection is registered or when its
						// port is 0. In that case the client reads null and creates no connection.
						if (serverPort != 0 && name != null) {
								PrintWriter stringWriter = new PrintWriter(socket.getOutputStream(), true);
								// The reply format must match the parser in
								// createClientConnection. The clientId sent is the server port,
								// and the double space only produces an empty token, which the
								// parser ignores.
								stringWriter.print("serverPort=" + serverPort + " unitName=" + name + " " + " clientId=" + serverPort + " unitType=" + unitTypeCode + "\n");
								stringWriter.flush();
							}
						}
						// A client request never yields a connection here. The client itself
						// connects to the reported server port.
						socket.close();
                        socket = null;
                        conn = null;
					} else
						socket.close();
			} else
				socket.close();
        } catch (SocketTimeoutException te) {
			// A read timeout is not an error for the caller. The socket is closed and null is
			// returned.
			logger.warn("GARREREX:acceptConnection: reading connection parameters timed out, cannot establish connection. ");
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    logger.debug(ex.toString(), ex);
                }
                socket = null;
            }
            return null;
        } catch (NotBoundException e) {
			// NotBoundException from the RMI lookup is logged and rethrown, so the accept loop
			// reports it.
			logger.warn("GARREREX:acceptConnection: exception while establishing connection. ", e);
            throw e;
        }
        return conn;
    }

	/**
	 * The check resolves both paths canonically, so ".." steps and symbolic links cannot lead out
	 * of the storage directory. For example, with storage "/fw/", the path "/fw/../etc/x" becomes
	 * "/etc/x" and is rejected.
	 */
	private static boolean isInFirmwareStorage(String path) throws IOException {
		String storage = m_FirmwareStoragePath;
		// The base directory is the storage path up to and including its last '/' or platform
		// separator. Any file-name part after that separator is not part of the base.
		int sep = Math.max(storage.lastIndexOf('/'), storage.lastIndexOf(File.separatorChar));
		String basePath = new File(storage.substring(0, sep + 1)).getAbsoluteFile().getCanonicalPath();
		// A trailing separator is added so that a base of "/fw" cannot match a sibling such as
		// "/fwx/a.mot".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return new File(path).getAbsoluteFile().getCanonicalPath().startsWith(basePath);
	}

	public static void main(String args[]){
		PropertyConfigurator.configure("log4j.properties");
		boolean updateFirmware = false;
		String swFileName = "CompactUnit.mot";
		for (int i=0 ; i<args.length ; i++)
		{
			String arg = args[i];
			if (arg.toLowerCase().equals("-updatefirmware")) {
				updateFirmware = true;
				if (i+1<args.length)
					swFileName = args[i+1];
			} else if (arg.toLowerCase().equals("-firmwarestorage") && i+1<args.length) {
				// A separator is appended because the storage path is used as a verbatim prefix of
				// file names.
				setFirmwareStoragePath(args[i+1] + File.separator);
			}
		}
		
		if (updateFirmware)	{
			logger.info("Update begins");
			try {
				// Update mode reaches the unit through the RMI proxy on localhost at
				// DEFAULT_IP_PORT with reference id 0.
				UnitConnection connection = getConnection(PLANMECA_COMPACT_UNIT, "localhost", DEFAULT_IP_PORT, 0);
				Unit unit = createDentalUnit(connection);
				
				if (unit == null) 
					return;
				logger.info("Starting sw update from file: " + swFileName);
				File firmwareFile = new File(swFileName);
				unit.updateUnitFirmware(firmwareFile, new FirmwareUpdateListener() {
					int oldAt = 0;
					String oldMessage = "";

					@Override
					public boolean updateProgressed(int at, int max, String message, boolean busy, boolean ok) {
						// A progress line is logged only when the message or the position changes.
						// The percentage has one decimal, for example at 1 of 3 gives 33.3.
						if (!message.equals(oldMessage) || at != oldAt)
							logger.trace(message + " : " + (int) (at * 100.0 / max * 10.0) / 10.0 + " %");
						oldMessage = message;
						oldAt = at;
						return true;
					}

					@Override
					public int getProgressValue() {
						return oldAt;
					}
				});
				
			} catch (IOException ex) {
				logger.debug(ex.toString(), ex);
			} catch (WrongUnitTypeException e) {
				e.printStackTrace();
			} catch (NotBoundException e) {
				e.printStackTrace();
			}
		}
		else {
			// Device server: units and clients announce themselves on the diagnostic port.
			logger.info("Device server listening on port " + m_diagnosticPort);
			while (true) {
				try {
					// With timeout 0 this blocks until a peer connects, so the socket is never
					// null here.
					Socket socket = acceptConnection(m_diagnosticPort, 0);
					String msg;
					try {
						msg = getConnectionMsg(socket);
					} catch (IOException ex) {
						socket.close();
						throw ex;
					}
					// A unit-list request is answered on this thread and yields no unit
					// connection.
					if (msg != null && msg.contains(" source=unitList")) {
						listUnits(socket);
						continue;
					}
					final UnitConnection connection = createUnitConnection(socket, msg);
					if (connection != null) {
						// Unit initialization runs on its own thread so that a slow handshake does
						// not hold up the accept loop. A unit is added to the served list only
						// after it initializes successfully.
						new Thread(new Runnable() {
							public void run() {
								try {
									Unit unit = createDentalUnit(connection);
									m_ServedUnits.add(unit);
									logger.info("Unit connected: " + unit.getUnitName() + " " + unit.getUnitAddress());
								} catch (IOException ex) {
									logger.warn(ex.toString(), ex);
								}
							}
						}, "Unit initializer").start();
					}
				} catch (BindException ex) {
					// A port already in use ends the device server. Every other failure is logged
					// and the loop accepts the next connection.
					logger.error("Device server cannot listen on port " + m_diagnosticPort + ": " + ex.getMessage());
					return;
				} catch (IOException | NotBoundException | RuntimeException ex) {
					logger.warn(ex.toString(), ex);
				}
			}
		}
	}

	/** The units that the device server has taken, latest last. */
	private static final java.util.List<Unit> m_ServedUnits = new java.util.concurrent.CopyOnWriteArrayList<Unit>();

	/**
	 * Answers the application server's request "conn.establish source=unitList": one line a unit the
	 * device server holds connected, "unitType=CODE address=HOST:PORT version=FIRMWARE unitName=NAME",
	 * then "eof". A unit taken for a firmware update is left out.
	 */
	private static void listUnits(Socket socket) throws IOException {
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		// The list is copy-on-write, so removing disconnected units inside this loop is allowed,
		// and the loop continues over its snapshot.
		for (Unit unit : m_ServedUnits) {
			if (!unit.isConnected())
				m_ServedUnits.remove(unit);
			else if (!(unit instanceof garrerex.compactV2.UpgradeUnit))
				out.print("unitType=" + unit.getUnitType().getCode() + " address=" + unit.getUnitAddress() + " version="
						+ unit.getFirmwareVersion() + " unitName=" + unit.getUnitName() + "\n");
		}
		// "eof" ends the reply even when no unit is listed.
		out.print("eof\n");
		out.flush();
		socket.close();
	}

	/**
	 * Returns Unit type name as String.
	 * @param type
	 * @return Unit name e.g. "Sovereign"
	 */
	public static String getUnitTypeName(int type){
		Unit.UnitTypes unitType = Unit.UnitTypes.getDentalUnitTypeByCode(type);
		return getUnitTypeName(unitType);
	}

	/**
	 * Returns Unit type name as String.
	 * @param unitType
	 * @return Unit name e.g. "Sovereign"
	 */
	public static String getUnitTypeName(Unit.UnitTypes unitType){
		// Any type not listed, including null, is named "Unknown Unit Type".
		if ((unitType == PLANMECA_COMPACT_UNIT) || (unitType == PLANMECA_COMPACT_UNIT_UBC) )
			return "Compact i";
        else if (unitType == PLANMECA_SOVEREIGN_CLASSIC)
            return "Sovereign Classic";
		else if (unitType == PLANMECA_SOVEREIGN)
			return "Sovereign";
		else if (unitType == PLANMECA_PROMAX)
			return "ProMax";
		else if (unitType == PLANMECA_PLANMILL_40)
			return "PlanMill 40";
		else
			return "Unknown Unit Type";
	}
}
