/*
 * Models a dental unit that talks over a ServerUnitConnection in text lines made of a header, a
 * colon and space-separated key=value tokens. initialize stores the connection, resets all state
 * and starts a MsgHandler thread, then polls for up to about 15 s until that thread reports that
 * the configuration phase ended. The thread first runs establishConnection until rep.config.eof
 * arrives. It then loops: it dispatches each message by header prefix into chair, light, console,
 * fault and help state, compares that state with its *Old copies to queue DentalUnitEvents, copies
 * current into old, and delivers the queue to listeners. The listener list, the event queue and
 * the firmware handshake share this object's monitor.
 */
package fenririo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.InstrumentConsole;
import garrerex.InstrumentDefinitions;
import garrerex.Msg;
import garrerex.MsgFactory;
import garrerex.ParameterInfo;
import garrerex.ParameterName;
import garrerex.ServerUnitConnection;
import garrerex.Unit;
import garrerex.UnitConnection;
import garrerex.UnitDebugMessage;
import garrerex.exceptions.GARREREXException;

import beltalio.SovereignUI;
import beltalio.UIFactory;

/**
 * Model of a Sovereign dental unit. The unit speaks text lines "header: key=value ..." over the
 * connection (SovereignConnectionImpl); this class parses them into chair, light, instrument,
 * fault and help state and turns the changes into DentalUnitEvents.
 */
public class Sovereign implements DentalUnit
{
	private static final Logger logger = Logger.getLogger(Sovereign.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Passed to establishConnection by MsgHandler; initialize's own wait of 150 polls of 100 ms
	 * also comes to 15 s.
	 */
	private static final long CONN_ESTABLISHED_TIMEOUT = 15000;
	/**
	 * Minimum gap in ms between two isAlive checks; between checks heartBeatAliveCheck reports the
	 * connection as alive without asking.
	 */
	protected static final long HEARTBEAT_CHECK_INTERVAL = 10000;

	protected transient ServerUnitConnection m_conn;
	protected long m_lastHeartBeatTimestamp = 0;
	/**
	 * Set by parseConfigMsg on rep.config.eof and ends the loop in establishConnection;
	 * initVariables leaves it as it is.
	 */
	protected boolean m_configDataReceived = false;
	/**
	 * When true, the next checkChangesAndCreateEvents pass reports every value, not only changes,
	 * and then clears the flag; it is set once the connection is established and by
	 * postUpdateEvents.
	 */
	protected transient boolean m_sendAllEvents = false;
	protected String m_unitName = null;
	protected int m_protocolVersion = 0;

	/**
	 * Each current state has an *Old twin holding the values from the end of the previous handler
	 * pass; differences between the two become events.
	 */
	protected transient ChairState m_chair;
	protected transient ChairState m_chairOld;
	protected transient GeneralState m_general;
	protected transient GeneralState m_generalOld;
	/**
	 * Fault codes and help codes use the same ErrorState bookkeeping but feed different event
	 * types.
	 */
	protected transient ErrorState m_errors;
	protected transient ErrorState m_helpCodes;

	/**
	 * Latest value per parameter code as written by the parsers (19 light, 21 lift, 22 backrest,
	 * 53 swivel, 54 bowl) and by updateGeneralParamIfNecessery; initVariables passes it to both
	 * instrument consoles.
	 */
	protected Hashtable<Integer, Integer> m_UnitParamValues = new Hashtable<Integer, Integer>();
	/**
	 * Passed with m_UnitParamValues to both consoles in initVariables; neither table is recreated
	 * there, so values survive a reinitialization.
	 */
	protected Hashtable<Integer, Hashtable<Integer, Integer>> m_InstrParametersPerSlot = new Hashtable<Integer, Hashtable<Integer, Integer>>();
	protected LinkedHashMap<Integer, ParameterInfo> m_GeneralParamInfos = new LinkedHashMap<Integer, ParameterInfo>();
	protected LinkedHashMap<Integer, ParameterInfo> m_InstrParamInfos = new LinkedHashMap<Integer, ParameterInfo>();
	/**
	 * Recreated by initVariables; getConfiguration exposes only its Integer values.
	 */
	protected Hashtable<Integer, Object> m_Configuration = new Hashtable<Integer, Object>();

	protected transient FirmwareUpdateListener firmwareUpdateListener;
	/**
	 * Written by parseFirmwareUploadReply on the handler thread and read by uploadFirmwareFile
	 * after its wait.
	 */
	protected boolean continueWithFirmwareUpload = false;

	private transient InstrConsoleState m_instrConsole;
	private transient InstrConsoleState m_instrConsoleOld;
	private transient InstrConsoleState m_instrConsoleNurse;
	private transient InstrConsoleState m_instrConsoleNurseOld;
	/**
	 * Set only when an assistant console is announced; decides whether getInstrConsoles returns
	 * one console or two.
	 */
	private transient boolean m_hasNurseConsole = false;

	/**
	 * Written by the MsgHandler thread after establishConnection returns and polled by initialize.
	 */
	private transient boolean m_connectionEstablished = false;
	/**
	 * True while the last maintenance status was started or continue.
	 */
	private transient boolean m_flushActive = false;
	private int m_defaultLockState = LOCK_NONE;
	private String m_firmwareVersion = null;
	private transient ArrayList<DentalUnitEventListener> m_listeners = new ArrayList<DentalUnitEventListener>();
	/**
	 * Filled by addDentalUnitEvent and drained by postDentalUnitEvents, both synchronized, so
	 * parsing and delivery see one consistent queue.
	 */
	private transient LinkedList<DentalUnitEvent> m_eventQueue = new LinkedList<DentalUnitEvent>();

	public Sovereign()
	{
		logger.debug("Initialize Sovereign");
	}

	public Unit.UnitTypes getUnitType()
	{
		return Unit.UnitTypes.PLANMECA_SOVEREIGN;
	}

	public void initialize(UnitConnection connection)
	{
		// A connection that is not a ServerUnitConnection fails here with ClassCastException
		// before any state is touched.
		m_conn = (ServerUnitConnection)connection;
		// State is reset before the handler thread starts, so the thread never sees objects left
		// from an earlier connection.
		initVariables();
		m_connectionEstablished = false;
		m_lastHeartBeatTimestamp = System.currentTimeMillis();

		Thread msgHandlerThread = new Thread(null, new MsgHandler(), "Sovereign-" + m_lastHeartBeatTimestamp);
		msgHandlerThread.start();

		// 150 polls of 100 ms give the 15 s limit; an interrupted sleep skips the decrement, so
		// that poll does not count.
		int counter = 150; //max 15 sec
		while(!m_connectionEstablished)
		{
			try
			{
				Thread.sleep(100);
				if (--counter < 0)
					break;
			}
			catch (InterruptedException e)
			{
				logger.debug(e);
			}
		}
		// On timeout the connection is closed and CONNECTION_LOST is queued and posted; the
		// handler thread runs the same close and connectionLost on its own failure path.
		if (!m_connectionEstablished)
		{
			try
			{
				closeConnection();
			}
			catch (IOException ex)
			{
				logger.warn("closeConnection failed, already closed? : ", ex);
			}
			connectionLost();
		}
	}

	protected void initVariables()
	{
		// Every state object is replaced; the current consoles get the shared parameter tables,
		// the Old copies are built without them.
		m_chair = new ChairState();
		m_chairOld = new ChairState();
		m_instrConsole = new InstrConsoleState(1, m_UnitParamValues, m_InstrParametersPerSlot);
		m_instrConsoleOld = new InstrConsoleState(1);
		m_instrConsoleNurse = new InstrConsoleState(2, m_UnitParamValues, m_InstrParametersPerSlot);
		m_instrConsoleNurseOld = new InstrConsoleState(2);
		m_general = new GeneralState();
		m_generalOld = new GeneralState();
		m_errors = new ErrorState();
		m_helpCodes = new ErrorState();
		m_Configuration = new Hashtable<Integer, Object>();
		// The info maps are recreated, so light and chair limits from an earlier configuration are
		// gone until new rep.config messages register them again.
		m_InstrParamInfos = new LinkedHashMap<Integer, ParameterInfo>();
		m_GeneralParamInfos = new LinkedHashMap<Integer, ParameterInfo>();
		initConfigurationParams();
	}

	/**
	 * Registers the general parameters that every Sovereign reports: light and chair limits are
	 * replaced by the unit's rep.config messages, the language list is fixed.
	 */
	protected void initConfigurationParams()
	{
		// Registered under code 57, the same code updateGeneralParamIfNecessery turns into
		// GUI_LANGUAGE_CHANGED.
		putGeneralParamInfo(new ParameterInfo(57, false, "Language", new String[] {
				"english", "german", "french", "spanish", "italian", "finnish", "swedish", "danish",
				"norwegian", "dutch", "portuguese", "russian", "polish", "japanese", "chinese" }));
	}

	protected void putGeneralParamInfo(ParameterInfo info)
	{
		// A null info is ignored; a second info with the same code replaces the first while
		// keeping its position in the LinkedHashMap.
		if (info != null)
			m_GeneralParamInfos.put(info.getParameterName(), info);
	}

	/**
	 * Stores a general parameter value; a changed value is reported as an update of that parameter.
	 */
	protected void updateGeneralParamIfNecessery(int parameterCode, Integer value)
	{
		// A null value, or one equal to the stored value, changes nothing: storing 3 and then 3
		// again queues at most one event. Only code 57 queues an event, with its all flag taken
		// from m_sendAllEvents at that moment; other codes are stored without one.
		Integer old = m_UnitParamValues.get(parameterCode);
		if (value == null || value.equals(old))
			return;
		m_UnitParamValues.put(parameterCode, value);
		if (parameterCode == 57)
			addDentalUnitEvent(newEvent(DentalUnitEvent.Types.GUI_LANGUAGE_CHANGED, value, m_sendAllEvents));
	}

	public boolean isValidParameter(int parameterCode)
	{
		// A code counts as valid if either the general or the instrument info map holds it.
		return m_GeneralParamInfos.containsKey(parameterCode) || m_InstrParamInfos.containsKey(parameterCode);
	}

	protected boolean heartBeatAliveCheck()
	{
		boolean alive = true;
		long curMs = System.currentTimeMillis();
		// With the last stamp at 0 and now at 10 001 ms, isAlive is asked and the stamp moves to
		// now even when the answer is false.
		if (curMs - m_lastHeartBeatTimestamp > HEARTBEAT_CHECK_INTERVAL)
		{
			alive = m_conn.isAlive();
			if (!alive)
				logger.warn("Heartbeat is lost!");
			m_lastHeartBeatTimestamp = curMs;
		}
		return alive;
	}

	/**
	 * Handles messages until the unit has sent its whole configuration (rep.config.eof).
	 */
	protected boolean establishConnection(long timeout)
	{
		logger.debug("Establishing connection");
		boolean success = true;
		try
		{
			long startTime = System.currentTimeMillis();
			// The loop ends on rep.config.eof, on a closed-connection message, on timeout, or
			// through the catch on any exception.
			while (!m_configDataReceived && success)
			{
				LinkedList<Msg> events = m_conn.getMessages();
				for (Msg event : events)
				{
					if (event.isString())
					{
						String strEvent = event.getStringData();
						if (strEvent.equals("event.internal.conn.closed"))
						{
							logger.warn("msg 'connection lost' while establishing connection");
							success = false;
							// The break leaves only the for loop, so the rest of this batch is not
							// handled; the false success then ends the while loop.
							break;
						}
						handleStringMsg(strEvent);
					}
				}
				// The timeout is checked only after a whole batch is handled, and the loop sleeps
				// only when a batch was empty, so a busy connection is read without pauses.
				if (System.currentTimeMillis() - startTime > timeout)
				{
					logger.warn("Timeout while establishing connection");
					success = false;
				}
				else if (events.isEmpty())
				{
					Thread.sleep(20);
				}
			}
		}
		catch (Exception ex)
		{
			logger.warn("Sovereign: establishConnection: ", ex);
			success = false;
		}
		if (success)
		{
			logger.debug("Connection established.");
			// The first pass of the message loop then reports the full state; the
			// CONNECTION_ESTABLISHED event waits in the queue until that loop posts it.
			m_sendAllEvents = true;
			addDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CONNECTION_ESTABLISHED, 0, false));
		}
		return success;
	}

	public void closeConnection() throws IOException
	{
		if (m_conn != null)
			m_conn.closeConnection();
	}

	protected synchronized void connectionLost()
	{
		// The event is posted before the listeners are dropped, so they still receive it; with no
		// listeners, postDentalUnitEvents returns early and the event stays queued.
		addDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CONNECTION_LOST, 0, false));
		postDentalUnitEvents();
		removeAllEventListeners();
	}

	/**
	 * A message is "header: params"; headers event.* and rep.* are dispatched.
	 */
	protected void handleStringMsg(String msg)
	{
		if (msg == null)
			return;
		// For "event.status.chair: source=chairlift val=120" the header is "event.status.chair"
		// and params "source=chairlift val=120"; with no colon the whole trimmed line is the
		// header and params is empty.
		int firstDelimiter = msg.indexOf(":");
		String header = (firstDelimiter < 0 ? msg : msg.substring(0, firstDelimiter)).trim();
		String params = firstDelimiter < 0 ? "" : msg.substring(firstDelimiter + 1).trim();
		logger.trace(msg);
		if (header.startsWith("event."))
			handleEventMessage(msg, header, params);
		else if (header.startsWith("rep."))
			handleReplyMessage(msg, header, params);
		else
			logger.warn("handleMsg: Unknown message type! msg: " + msg);
	}

	protected void handleEventMessage(String msg, String header, String params)
	{
		// Prefixes are tested in order and the first match wins.
		if (header.startsWith("event.fault."))
			parseErrorMsg(header, params);
		else if (header.startsWith("event.help."))
			parseHelpMsg(header, params);
		else if (header.startsWith("event.status.chair"))
			parseChairMsg(header, params);
		else if (header.startsWith("event.status.instr"))
			parseInstrumentMsg(header, params);
		else if (header.startsWith("event.status.light"))
			parseLightMsg(header, params);
		else if (header.startsWith("event.status.maint"))
			parseAndHandleMaintenanceMessage(params);
		else if (header.startsWith("event.status.firmware.uploaded"))
			parseAndHandleFirmwareUploadEvent(params);
		else if (header.startsWith("event.status.console"))
		{
			// A console event carries the same type, slots, min and max values as the console part
			// of rep.config.unit.
			KeyValuePair[] p = parseParams(params);
			handleConsoleInitMsg(value(p, "type"), value(p, "slots"), value(p, "min"), value(p, "max"));
		}
		else
			logger.warn("handleMsg: Unknown event type! msg: " + msg);
	}

	protected void handleReplyMessage(String msg, String header, String params)
	{
		// rep.config.eof is not caught by the eof branch below; it reaches parseConfigMsg through
		// the rep.config. prefix, which is where the configuration phase ends.
		if (header.startsWith("rep.status.chair"))
			parseChairMsg(header, params);
		else if (header.startsWith("rep.status.light"))
			parseLightMsg(header, params);
		else if (header.startsWith("rep.status.eof") || header.startsWith("rep.setting.eof"))
		{
			//nothing to do
		}
		else if (header.startsWith("rep.config."))
			parseConfigMsg(header, params);
		else if (header.startsWith("rep.setting.instr"))
			parseInstrSettingMsg(header, params);
		else if (header.startsWith("rep.setting.transfer."))
			parseSettingsTransferMsg(header, params);
		else if (header.startsWith("rep.firmware.upload"))
			parseFirmwareUploadReply(header, params);
		else
			logger.warn("handleMsg: Unknown reply! msg: " + msg);
	}

	protected KeyValuePair parseStringParam(String param)
	{
		KeyValuePair pair = null;
		// "val=12" gives key val and value 12; "a=b=c" keeps only b; "val=" and tokens without "="
		// give null, because split drops trailing empty strings.
		String[] keyValue = param.split("=");
		if (keyValue.length >= 2)
		{
			pair = new KeyValuePair();
			pair.key = keyValue[0];
			pair.strValue = keyValue[1];
		}
		return pair;
	}

	private KeyValuePair[] parseParams(String params)
	{
		// Splitting on a single space turns double spaces, and empty params, into null entries,
		// which value skips.
		String[] parTable = params.split(" ");
		KeyValuePair[] pairs = new KeyValuePair[parTable.length];
		for (int i = 0; i < parTable.length; i++)
			pairs[i] = parseStringParam(parTable[i]);
		return pairs;
	}

	private static String value(KeyValuePair[] pairs, String key)
	{
		// The first pair with the key wins; a missing key gives null.
		for (KeyValuePair pair : pairs)
			if (pair != null && pair.key.equals(key))
				return pair.strValue;
		return null;
	}

	/** Format: rep.config.unit: info=protocol version=2.1 -> 2 */
	protected int parseProtocolVersion(String version)
	{
		if (version == null)
			return 0;
		int end = 0;
		// Only the leading digits count: "2.1" gives 2, "v2" gives 0; a digit run too long for an
		// int makes parseInt throw NumberFormatException.
		while (end < version.length() && Character.isDigit(version.charAt(end)))
			end++;
		return end == 0 ? 0 : Integer.parseInt(version.substring(0, end));
	}

	public void parseErrorMsg(String header, String params)
	{
		Integer code = parseCode(params);
		if (code == null)
			return;
		// "event.fault.on: code=12" asserts 12 and "event.fault.off: code=12" negates it.
		if (header.endsWith("on"))
			m_errors.assertErr(code);
		else if (header.endsWith("off"))
			m_errors.negateErr(code);
		else
			logger.warn("Sovereign: invalid fault msg header: '" + header + "'");
	}

	public void parseHelpMsg(String header, String params)
	{
		Integer code = parseCode(params);
		if (code == null)
			return;
		if (header.endsWith("on"))
			m_helpCodes.assertErr(code);
		else if (header.endsWith("off"))
			m_helpCodes.negateErr(code);
		else
			logger.warn("Sovereign: invalid help msg header: '" + header + "'");
	}

	private Integer parseCode(String params)
	{
		String code = value(parseParams(params), "code");
		try
		{
			// A missing code makes trim throw NullPointerException, caught here like a
			// NumberFormatException; both, and negative numbers, end in null.
			int nCode = Integer.parseInt(code.trim());
			if (nCode >= 0)
				return nCode;
		}
		catch (RuntimeException ex)
		{
			logger.debug(ex);
		}
		logger.warn("Error in code format: " + params);
		return null;
	}

	/** Format: event.status.maint: type=shortFlush status=started */
	protected void parseAndHandleMaintenanceMessage(String params)
	{
		KeyValuePair[] p = parseParams(params);
		String status = value(p, "status");
		if (status == null)
		{
			logger.warn("Params did not contain maintenance status: " + params);
			return;
		}
		// Any other status, such as stopped, clears the flag.
		m_flushActive = status.equals(SovereignMsg.MaintenanceStates.STARTED.getMessage())
				|| status.equals(SovereignMsg.MaintenanceStates.CONTINUE.getMessage());
	}

	/** Format: event.status.light: intensity=%d */
	protected void parseLightMsg(String header, String params)
	{
		String intensity = value(parseParams(params), "intensity");
		if (intensity == null)
		{
			logger.warn("Error in LightMsg format: " + params);
			return;
		}
		// An unparsable intensity throws out of the parser; during the message loop that ends the
		// handler thread and the connection.
		m_general.operatingLight = Integer.parseInt(intensity.trim());
		// Stored directly, without updateGeneralParamIfNecessery; the light event comes from the
		// comparison in checkChangesAndCreateEvents.
		m_UnitParamValues.put(19, m_general.operatingLight);
	}

	/** Format: event.status.chair: source={chairlift|backrestangle|chairswivel|bowlhome} val=%d */
	protected void parseChairMsg(String header, String params)
	{
		KeyValuePair[] p = parseParams(params);
		String source = value(p, "source");
		String val = value(p, "val");
		if (source == null || val == null)
		{
			logger.warn("Error in ChairMsg format, no source or value params: " + params);
			return;
		}
		// The value is parsed before the source is checked, so an unknown source with a bad number
		// still throws, while one with a valid number is ignored.
		int nValue = Integer.parseInt(val);
		if (source.equals("backrestangle"))
		{
			m_chair.backrestAngle = nValue;
			m_UnitParamValues.put(22, nValue);
		}
		else if (source.equals("chairlift"))
		{
			m_chair.chairLift = nValue;
			m_UnitParamValues.put(21, nValue);
		}
		else if (source.equals("chairswivel"))
		{
			m_chair.chairSwivel = nValue;
			m_UnitParamValues.put(53, nValue);
		}
		else if (source.equals("bowlhome"))
		{
			m_chair.bowlAngle = nValue;
			m_UnitParamValues.put(54, nValue);
		}
	}

	/**
	 * Format: rep.config.unit.name: NAME, rep.config.unit: info=... version=...,
	 * rep.config.chair/light: [source=] min= max= units=, rep.config.eof
	 */
	protected void parseConfigMsg(String header, String params)
	{
		if (header.equals("rep.config.eof"))
		{
			// This flag is what lets establishConnection return success.
			m_configDataReceived = true;
			return;
		}
		if (header.equals("rep.config.unit.name"))
		{
			m_unitName = params.trim();
			return;
		}
		KeyValuePair[] p = parseParams(params);
		String min = value(p, "min"), max = value(p, "max"), units = value(p, "units");
		if (header.equals("rep.config.light") && min != null && max != null)
		{
			putGeneralParamInfo(new ParameterInfo(19, false, "Operating Light Intensity", Integer.parseInt(min), Integer.parseInt(max), units));
		}
		else if (header.equals("rep.config.chair") && min != null && max != null)
		{
			String source = value(p, "source");
			// Uses the same source-to-code mapping as parseChairMsg; an unknown source gives -1
			// and registers nothing.
			int code = "chairlift".equals(source) ? 21 : "backrestangle".equals(source) ? 22
					: "chairswivel".equals(source) ? 53 : "bowlhome".equals(source) ? 54 : -1;
			if (code > 0)
				putGeneralParamInfo(new ParameterInfo(code, false, source, Integer.parseInt(min), Integer.parseInt(max), units));
		}
		else if (header.equals("rep.config.unit"))
		{
			String info = value(p, "info");
			String version = value(p, "version");
			if ("protocol".equals(info))
				m_protocolVersion = parseProtocolVersion(version);
			else if ("mainboard".equals(info) && version != null)
				m_firmwareVersion = version;
			else if ("console".equals(info))
			{
				String type = value(p, "type");
				String slots = value(p, "slots");
				// One console line can both size a console (slots present) and place an instrument
				// (slot and id present).
				if (slots != null)
					handleConsoleInitMsg(type, slots, min, max);
				String slot = value(p, "slot");
				String id = value(p, "id");
				// Any type other than assistant, including none, selects the dentist console.
				InstrConsoleState console = "assistant".equals(type) ? m_instrConsoleNurse : m_instrConsole;
				if (slot != null && id != null && console != null)
					console.instrChanged(Integer.parseInt(slot), mapInstrIdToGarrerexId(Integer.parseInt(id)));
			}
		}
		else
		{
			logger.warn("Unknown ConfigMsg: " + header);
		}
	}

	protected void handleConsoleInitMsg(String type, String slots, String min, String max)
	{
		try
		{
			// Integer.parseInt(null) also throws NumberFormatException, so missing slots, min or
			// max are caught below.
			int nSlots = Integer.parseInt(slots);
			int nMin = Integer.parseInt(min);
			int nMax = Integer.parseInt(max);
			if ("dentist".equals(type))
			{
				m_instrConsole.initialize(nSlots, nMin, nMax);
				// The Old copy gets the same slot count and range so the two stay comparable in
				// compareAndCreateEvents.
				m_instrConsoleOld.initialize(nSlots, nMin, nMax);
			}
			else if ("assistant".equals(type))
			{
				m_instrConsoleNurse.initialize(nSlots, nMin, nMax);
				m_instrConsoleNurseOld.initialize(nSlots, nMin, nMax);
				m_hasNurseConsole = true;
			}
			else
				logger.warn("Sovereign: handleConsoleInitMsg: Unknown console type: " + type);
		}
		catch (NumberFormatException e)
		{
			logger.warn("Sovereign: handleConsoleInitMsg: failed because of invalid parameters");
		}
	}

	/** The Sovereign sends garrerex instrument codes; unknown codes stay as they are. */
	protected int mapInstrIdToGarrerexId(int instrumentId)
	{
		return instrumentId;
	}

	/** Format: event.status.instr: console= slot= info={open|close|insert|remove|run|pause|save} [id=] [val=] */
	protected void parseInstrumentMsg(String header, String params)
	{
		KeyValuePair[] p = parseParams(params);
		String console = value(p, "console"), info = value(p, "info"), slot = value(p, "slot");
		String id = value(p, "id"), val = value(p, "val");
		if (info == null || slot == null)
		{
			logger.warn("Error in InstrMsg format, no info or slot params: " + params);
			return;
		}
		// A console value other than assistant, or none, selects the dentist console.
		InstrConsoleState currentConsole = "assistant".equals(console) ? m_instrConsoleNurse : m_instrConsole;
		int nSlot = Integer.parseInt(slot);
		// Without an id the instrument code is 0, the same value remove uses for an empty slot.
		int nId = id != null ? mapInstrIdToGarrerexId(Integer.parseInt(id)) : 0;
		// run without val and unknown info values match no branch and are ignored.
		if (info.equals("run") && val != null)
			currentConsole.setInstrPower(nSlot, Integer.parseInt(val));
		else if (info.equals("open"))
			currentConsole.instrumentActivated(nSlot, nId);
		else if (info.equals("close"))
			currentConsole.instrumentInactivated(nSlot, nId);
		else if (info.equals("insert") && id != null)
			currentConsole.instrChanged(nSlot, nId);
		else if (info.equals("remove"))
			currentConsole.instrChanged(nSlot, 0);
		else if (info.equals("pause"))
			currentConsole.requestFreeze(nSlot);
		else if (info.equals("save"))
			currentConsole.requestSave(nSlot);
		else if (info.equals("setting"))
			parseInstrSettingMsg(header, params);
	}

	/** Format: rep.setting.instr: [console=] slot= sid= val= [sval=] [units=] */
	protected void parseInstrSettingMsg(String header, String params)
	{
		KeyValuePair[] p = parseParams(params);
		String slot = value(p, "slot"), sid = value(p, "sid"), val = value(p, "val");
		if (slot == null || sid == null)
		{
			logger.warn("Error in InstrSettMsg format, setting id or slot missing: " + params);
			return;
		}
		// An assistant setting goes to the main console unless an assistant console has been
		// announced.
		InstrumentConsole[] consoles = getInstrConsoles();
		InstrumentConsole console = consoles[0];
		if ("assistant".equals(value(p, "console")) && consoles.length > 1)
			console = consoles[1];
		((InstrConsoleState)console).instrSettingChanged(Integer.parseInt(slot), Integer.parseInt(sid),
				val != null ? Integer.parseInt(val) : -1, value(p, "sval"), value(p, "units"));
	}

	/** Format: rep.setting.transfer.{started|success|failed} */
	protected void parseSettingsTransferMsg(String header, String params)
	{
		DentalUnitEvent.Types type = null;
		// Besides started, success and failed, the suffixes ok and error are also accepted.
		if (header.endsWith("started"))
			type = DentalUnitEvent.Types.SETTINGS_TRANSFER_STARTED;
		else if (header.endsWith("success") || header.endsWith("ok"))
			type = DentalUnitEvent.Types.SETTINGS_TRANSFER_SUCCESS;
		else if (header.endsWith("failed") || header.endsWith("error"))
			type = DentalUnitEvent.Types.SETTINGS_TRANSFER_FAILED;
		if (type != null)
			addDentalUnitEvent(newEvent(type, 0, false));
		else
			logger.warn("Unknown settings transfer reply: " + header);
	}

	/** Format: event.status.firmware.uploaded: progress=%d status={ok|error} */
	protected void parseAndHandleFirmwareUploadEvent(String params)
	{
		KeyValuePair[] p = parseParams(params);
		String progress = value(p, "progress");
		String status = value(p, "status");
		// Progress is reported out of 100; any status other than error, including none, is
		// reported as success, and without progress nothing is reported.
		if (firmwareUpdateListener != null && progress != null)
		{
			firmwareUpdateListener.updateProgressed(Integer.parseInt(progress), 100,
					"Firmware File Upload In Progress", !"error".equals(status), false);
		}
	}

	/** Format: rep.firmware.upload: status={ok|error} */
	protected synchronized void parseFirmwareUploadReply(String header, String params)
	{
		// Synchronized because notifyAll needs the monitor; it runs on the handler thread and
		// wakes uploadFirmwareFile.
		continueWithFirmwareUpload = "ok".equals(value(parseParams(params), "status"));
		notifyAll();
	}

	/**
	 * Asks the unit whether it takes a firmware upload and waits 3 s for its reply.
	 */
	protected synchronized boolean uploadFirmwareFile(File fileToUpload) throws GARREREXException
	{
		// Reset before the request, so an ok from an earlier handshake cannot be read as this
		// reply.
		continueWithFirmwareUpload = false;
		m_conn.sendMessage(MsgFactory.getMessage("req.firmware.upload"));
		try
		{
			// wait releases the monitor so the handler thread can enter parseFirmwareUploadReply;
			// an early wake-up changes nothing, since only the flag decides.
			wait(3000);
		}
		catch (InterruptedException e)
		{
			logger.debug(e);
		}
		if (!continueWithFirmwareUpload)
			throw new GARREREXException("Unit didn't respond to firmware upload request or upload is not possible.");
		// The file itself is not read here; the result only says whether one was given.
		return fileToUpload != null;
	}

	protected void checkChangesAndCreateEvents()
	{
		// The flag is read and cleared first, so each postUpdateEvents request produces exactly
		// one full pass.
		boolean all = m_sendAllEvents;
		m_sendAllEvents = false;

		// In a full pass all currently asserted codes are reported with all=true; otherwise only
		// those asserted since the last pass.
		LinkedList<Integer> helps = all ? m_helpCodes.getAllAsserted() : m_helpCodes.getNewAsserted();
		for (Integer code : helps)
			addDentalUnitEvent(newEvent(DentalUnitEvent.Types.HELP_CODE_CHANGED, code, all));
		LinkedList<Integer> errs = all ? m_errors.getAllAsserted() : m_errors.getNewAsserted();
		for (Integer code : errs)
			addDentalUnitEvent(newEvent(DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED, code, all));
		// Negations are always reported as changes, with all=false.
		for (Integer code : m_errors.getNewNegated())
			addDentalUnitEvent(newEvent(DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED, code, false));

		// The light event carries the intensity; swivel and cuspidor events carry 0, so listeners
		// must read the value through getParameter.
		if (all || m_general.operatingLight != m_generalOld.operatingLight)
			addDentalUnitEvent(newEvent(DentalUnitEvent.Types.OPLIGHT_LEVEL_CHANGED, m_general.operatingLight, all));
		if (all || m_chair.backrestAngle != m_chairOld.backrestAngle)
			addDentalUnitEvent(newEvent(DentalUnitEvent.Types.CHAIR_BACKREST_ANGLE, m_chair.backrestAngle, all));
		if (all || m_chair.chairLift != m_chairOld.chairLift)
			addDentalUnitEvent(newEvent(DentalUnitEvent.Types.CHAIR_SEAT_HEIGHT, m_chair.chairLift, all));
		if (all || m_chair.chairSwivel != m_chairOld.chairSwivel)
			addDentalUnitEvent(newEvent(DentalUnitEvent.Types.SWIVELS_CHANGED, 0, all));
		if (all || m_chair.bowlAngle != m_chairOld.bowlAngle)
			addDentalUnitEvent(newEvent(DentalUnitEvent.Types.CUSPIDOR_STATE_CHANGED, 0, all));

		// Either console may return null, which is skipped.
		LinkedList<DentalUnitEvent> events = m_instrConsole.compareAndCreateEvents(this, m_instrConsoleOld, all);
		if (events != null)
			for (DentalUnitEvent e : events)
				addDentalUnitEvent(e);
		events = m_instrConsoleNurse.compareAndCreateEvents(this, m_instrConsoleNurseOld, all);
		if (events != null)
			for (DentalUnitEvent e : events)
				addDentalUnitEvent(e);
	}

	protected DentalUnitEvent newEvent(DentalUnitEvent.Types eventType, int eventValue, boolean all)
	{
		return new DentalUnitEvent(this, eventType, eventValue, all);
	}

	protected synchronized void addDentalUnitEvent(DentalUnitEvent event)
	{
		m_eventQueue.addLast(event);
	}

	protected synchronized void postDentalUnitEvents()
	{
		// With no listeners the queue is left as it is, so events pile up until a listener
		// registers and a later post runs.
		if (m_listeners.size() == 0)
			return;
		Iterator<DentalUnitEvent> itr = m_eventQueue.iterator();
		while (itr.hasNext())
		{
			DentalUnitEvent event = itr.next();
			// Each event is removed before delivery; if a listener throws, that event is gone and
			// the rest stay queued.
			itr.remove();
			ArrayList<DentalUnitEventListener> listeners = m_listeners;
			// Listeners run in reverse order of registration, while this object's monitor is held.
			for (int i = listeners.size() - 1; i >= 0; i--)
			{
				DentalUnitEventListener el = listeners.get(i);
				if (el != null)
					el.eventReceived(event);
			}
		}
	}

	private class MsgHandler implements Runnable
	{
		public void run()
		{
			m_connectionEstablished = establishConnection(CONN_ESTABLISHED_TIMEOUT);
			if (!m_connectionEstablished)
			{
				logger.warn("MsgHandler: connection establishment failed! aborting.");
				try { closeConnection(); } catch (IOException ex) { logger.warn("closeConnection problem: ", ex); }
				connectionLost();
				return;
			}
			// The heartbeat interval is counted from the end of the configuration phase, not from
			// initialize.
			m_lastHeartBeatTimestamp = System.currentTimeMillis();
			try
			{
				while (true)
				{
					boolean connectionLost = false;
					LinkedList<Msg> events = m_conn.getMessages();
					for (Msg event : events)
					{
						if (event.isString())
						{
							String strEvent = event.getStringData();
							// The closed message is noted but the rest of the batch is still
							// handled, compared and posted before the loop exits.
							if (strEvent.equals("event.internal.conn.closed"))
								connectionLost = true;
							else
								handleStringMsg(strEvent);
						}
					}
					// Compare, then copy current into old, then post: copying first would hide
					// every change, and the next batch must see the copies.
					checkChangesAndCreateEvents();
					m_chairOld.copyValues(m_chair);
					m_instrConsoleOld.copyValues(m_instrConsole);
					m_instrConsoleNurseOld.copyValues(m_instrConsoleNurse);
					m_generalOld.copyValues(m_general);
					postDentalUnitEvents();
					if (connectionLost || !heartBeatAliveCheck())
					{
						logger.warn("Connection lost, exiting");
						break;
					}
					if (events.isEmpty())
						Thread.sleep(20);
				}
			}
			catch (Exception e)
			{
				// Any exception, for example a NumberFormatException from a parser, ends the loop
				// here and falls through to close and report the lost connection.
				logger.warn(e.getMessage(), e);
			}
			try { closeConnection(); } catch (IOException ex) { logger.warn("closeConnection failed, already closed? : ", ex); }
			connectionLost();
		}
	}

	/** Unit info */

	public String getUnitName()
	{
		return m_unitName != null ? m_unitName : "Sovereign";
	}

	public int getProtocol()
	{
		return m_protocolVersion;
	}

	public String getUnitAddress(boolean includePort)
	{
		return m_conn.getUnitAddress(includePort);
	}

	public String getUnitAddress()
	{
		return getUnitAddress(true);
	}

	public String getFirmwareVersion()
	{
		return m_firmwareVersion != null ? m_firmwareVersion : "?";
	}

	public int[] getFirmwareVersionPlain()
	{
		// "1.4b-12" splits into 1, 4 and 12; empty parts, such as before a leading letter, are
		// skipped, and a version without digits, like the default "?", gives an empty array.
		String[] parts = getFirmwareVersion().split("\\D+");
		ArrayList<Integer> numbers = new ArrayList<Integer>();
		for (String part : parts)
			if (part.length() > 0)
				numbers.add(Integer.parseInt(part));
		int[] plain = new int[numbers.size()];
		for (int i = 0; i < plain.length; i++)
			plain[i] = numbers.get(i);
		return plain;
	}

	public String getClientVersion()
	{
		return null;
	}

	public String getBootloaderVersion()
	{
		return null;
	}

	public String getProxyVersion()
	{
		return null;
	}

	public boolean isConnected()
	{
		return m_conn != null && m_conn.isConnected();
	}

	public void postUpdateEvents()
	{
		// The handler thread picks this up on its next pass.
		m_sendAllEvents = true;
	}

	public synchronized void addEventListener(DentalUnitEventListener listener)
	{
		// Null and duplicate listeners are ignored.
		if (listener != null && !m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	public synchronized void removeEventListener(DentalUnitEventListener listener)
	{
		if (listener != null)
			m_listeners.remove(listener);
	}

	public synchronized void removeAllEventListeners()
	{
		// A new list replaces the old one instead of clearing it.
		m_listeners = new ArrayList<DentalUnitEventListener>();
	}

	/** The Sovereign keypad is not driven remotely. */
	public boolean pressKey(int key, int time)
	{
		return false;
	}

	public void releaseKey()
	{
	}

	public synchronized void updateUnitFirmware(File firmwareFile, FirmwareUpdateListener listener) throws IOException
	{
		// Kept after the call so later firmware progress events from the unit still reach this
		// listener.
		this.firmwareUpdateListener = listener;
		boolean ok;
		try
		{
			// A GARREREXException is logged and turned into a failed progress report, so the
			// caller only learns the result through the listener.
			ok = uploadFirmwareFile(firmwareFile);
		}
		catch (GARREREXException e)
		{
			logger.debug(e.getMessage(), e);
			ok = false;
		}
		if (listener != null)
			listener.updateProgressed(ok ? 5 : 0, 100, ok ? "Firmware File Uploaded" : "Firmware File Upload Failed", ok, false);
	}

	public boolean isFirmwareCompatible(File firmwareFile)
	{
		return false;
	}

	public UIFactory getUIFactory()
	{
		return new SovereignUI(this);
	}

	public UnitDebugMessage getDebugMessage()
	{
		return null;
	}

	public int getControlPanelType()
	{
		return 0;
	}

	/** DentalUnit state */

	public int[] getHeadrestPosition()
	{
		return null;
	}

	public int[] getHeadrestJointPosition()
	{
		return null;
	}

	public int[] getMotorLightPosition()
	{
		return null;
	}

	public int[] getMotorLightJointPosition()
	{
		return null;
	}

	public byte[] getDisplayData()
	{
		return null;
	}

	public Set<Integer> getDisplayIndicators()
	{
		return new HashSet<Integer>();
	}

	public int getServiceMode()
	{
		return 0;
	}

	public int getActiveInstrumentCode()
	{
		InstrumentConsole console = getMainInstrConsole();
		int slot = console.getActiveInstrumentSlot();
		// 0 when no slot is active.
		return slot == InstrConsoleState.INSTR_POS_NONE ? 0 : console.getInstrCodeForSlot(slot);
	}

	public void lockUnit()
	{
		logger.warn("Remote lock is not supported by " + getUnitName());
	}

	public void releaseUnitLock()
	{
		logger.warn("Remote lock is not supported by " + getUnitName());
	}

	public int getDefaultLockState()
	{
		return m_defaultLockState;
	}

	public void setDefaultLockState(int lockState)
	{
		m_defaultLockState = lockState;
	}

	public Map<Integer, Integer> getConfiguration()
	{
		// Only Integer values are copied; entries of other types are left out of the returned map.
		Map<Integer, Integer> config = new HashMap<Integer, Integer>();
		for (Map.Entry<Integer, Object> entry : m_Configuration.entrySet())
			if (entry.getValue() instanceof Integer)
				config.put(entry.getKey(), (Integer)entry.getValue());
		return config;
	}

	public int getParameter(int parameterCode)
	{
		Integer value = m_UnitParamValues.get(parameterCode);
		// -1 when the unit has never reported this code.
		return value != null ? value.intValue() : -1;
	}

	public void setParameter(int parameterCode, int value)
	{
		logger.warn("Setting parameter " + parameterCode + " is not supported by " + getUnitName());
	}

	@Deprecated
	public int getInstrumentHistorySize()
	{
		return 0;
	}

	@Deprecated
	public int getInstrumentHistoryByPos(int position)
	{
		return 0;
	}

	public InstrumentConsole[] getInstrConsoles()
	{
		// A new array on every call, with one console or, once an assistant console is announced,
		// two.
		if (m_hasNurseConsole)
			return new InstrumentConsole[] { m_instrConsole, m_instrConsoleNurse };
		return new InstrumentConsole[] { m_instrConsole };
	}

	public InstrumentConsole getMainInstrConsole()
	{
		return getInstrConsoles()[0];
	}

	@Deprecated
	public int getInstrumentParameter(int instrument, int parameterCode)
	{
		return getMainInstrConsole().getInstrParameterForSlot(instrument, parameterCode);
	}

	@Deprecated
	public void setInstrumentParameter(int instrument, ParameterName parameter, int value)
	{
		getMainInstrConsole().setInstrParameterForSlot(instrument, parameter, value);
	}

	public Map<Integer, ParameterInfo> getParameterList()
	{
		// The live map is returned; initVariables replaces it, so a reference kept across a
		// reinitialization goes stale.
		return m_GeneralParamInfos;
	}

	public Map<Integer, ParameterInfo> getInstrumentParameterList(int instrument)
	{
		return m_InstrParamInfos;
	}

	public ParameterInfo getParameterInfo(int parameterCode)
	{
		ParameterInfo info = m_GeneralParamInfos.get(parameterCode);
		// General parameter infos take precedence over instrument infos with the same code.
		return info != null ? info : m_InstrParamInfos.get(parameterCode);
	}

	public String getInstrumentName(int instrument)
	{
		return InstrumentDefinitions.getName(instrument);
	}

	public DentalUnitSettings getUserSettings()
	{
		return null;
	}

	public boolean setUserSettings(DentalUnitSettings userSettings) throws GARREREXException
	{
		// Both settings setters forward to setSettings, which always refuses.
		return setSettings(userSettings, null);
	}

	public DentalUnitSettings getConfigurationSettings()
	{
		return null;
	}

	public boolean setConfigurationSettings(DentalUnitSettings configurationSettings) throws GARREREXException
	{
		return setSettings(null, configurationSettings);
	}

	/** The Sovereign does not take settings over this connection. */
	public boolean setSettings(DentalUnitSettings userSettings, DentalUnitSettings configurationSettings) throws GARREREXException
	{
		logger.warn("Settings upload not supported for unit " + getUnitName());
		return false;
	}

	public DentalUnitSettings getCalibrationSettings()
	{
		return null;
	}

	public void setCalibrationSettings(DentalUnitSettings calibrationSettings)
	{
		throw new UnsupportedOperationException();
	}

	public boolean isFlushActive()
	{
		return m_flushActive;
	}

	/** A Sovereign runs its flushes itself; none is started remotely. */
	public boolean isUnitReadyForAutoFlush()
	{
		return false;
	}

	public void initializeInternalValues()
	{
		// Resets the same state as initialize but leaves the connection and the handler thread
		// running.
		initVariables();
	}

	public boolean isInstrumentActive()
	{
		return getMainInstrConsole().getActiveInstrumentSlot() != InstrConsoleState.INSTR_POS_NONE;
	}

	/** Helper types */

	protected class KeyValuePair
	{
		public String key;
		public String strValue;
		public int nValue;
	}

	public static class ChairState
	{
		public int chairLift = 0;
		public int backrestAngle = 0;
		public int legrestAngle = 0;
		public int chairSwivel = 0;
		public int bowlAngle = 0;

		/**
		 * Copies every field, so after a handler pass the Old state equals the current one.
		 */
		public void copyValues(ChairState state)
		{
			chairLift = state.chairLift;
			backrestAngle = state.backrestAngle;
			legrestAngle = state.legrestAngle;
			chairSwivel = state.chairSwivel;
			bowlAngle = state.bowlAngle;
		}
	}

	public static class GeneralState
	{
		public int operatingLight = 0;

		public void copyValues(GeneralState state)
		{
			operatingLight = state.operatingLight;
		}
	}

	/**
	 * Currently asserted codes plus the codes asserted and negated since the last pass.
	 */
	public static class ErrorState
	{
		/**
		 * Can hold a code twice: asserting 5, asserting 5 and negating 5 leaves this list empty,
		 * the new-asserted list [5, 5] and the new-negated list [5].
		 */
		private LinkedList<Integer> m_allCurAsserted = new LinkedList<Integer>();
		private LinkedList<Integer> m_assertedNew = new LinkedList<Integer>();
		private LinkedList<Integer> m_negatedNew = new LinkedList<Integer>();

		public void assertErr(Integer code)
		{
			if (code != null)
			{
				m_assertedNew.add(code);
				m_allCurAsserted.add(code);
			}
		}

		public void negateErr(Integer code)
		{
			if (code != null)
			{
				m_negatedNew.add(code);
				ListIterator<Integer> itr = m_allCurAsserted.listIterator();
				// Removes every occurrence of the code, not only the first.
				while (itr.hasNext())
					if (code.equals(itr.next()))
						itr.remove();
			}
		}

		public LinkedList<Integer> getNewAsserted()
		{
			// A snapshot is returned and the list cleared, so each assertion is reported by one
			// pass only.
			LinkedList<Integer> list = new LinkedList<Integer>(m_assertedNew);
			m_assertedNew.clear();
			return list;
		}

		public LinkedList<Integer> getNewNegated()
		{
			LinkedList<Integer> list = new LinkedList<Integer>(m_negatedNew);
			m_negatedNew.clear();
			return list;
		}

		public LinkedList<Integer> getAllAsserted()
		{
			// A copy that leaves the current set unchanged, so full passes can repeat it.
			return new LinkedList<Integer>(m_allCurAsserted);
		}
	}
}
