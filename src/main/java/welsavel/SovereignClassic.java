/*
 * Connects one dental unit that speaks a text protocol of space-separated key=value messages to
 * the shared unit model. A background MsgHandler thread pulls messages from the
 * ServerUnitConnection. handleEventMessage and handleReplyMessage route each message by header
 * prefix to a parser. The parsers either update live state objects (chair, general, three
 * instrument consoles, error and help code sets) or queue DentalUnitEvents directly. After each
 * batch, checkChangesAndCreateEvents compares the live states with their Old snapshots and queues
 * events for the differences, and the handler then copies live into Old. Firmware work runs on its
 * own thread: uploadFirmwareFile waits on this unit's monitor until a reply parser calls
 * notifyAll, copies the file by SCP and requests the update with a CRC32, after which progress
 * arrives as update events.
 */
package welsavel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.CRC32;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.InstrumentConsole;
import garrerex.Msg;
import garrerex.MsgFactory;
import garrerex.ParameterInfo;
import garrerex.ServerUnitConnection;
import garrerex.Unit;
import garrerex.UnitConnection;
import garrerex.exceptions.GARREREXException;

import fenririo.InstrConsoleState;
import fenririo.Sovereign;
import fenririo.SovereignMsg;

import beltalio.SovereignClassicUI;
import beltalio.UIFactory;

public class SovereignClassic extends Sovereign
{
	
	private static final Logger logger = Logger.getLogger(SovereignClassic.class);
	
	private static final long serialVersionUID = -1630567429412429327L;
	/**
	 * Key of the main board entry in the version maps. getFirmwareVersion reports its current
	 * version, and firmware update events for info=unit append its new and old versions.
	 */
	private static final String MAINBOARD = "dusp";
	/**
	 * active help codes
	 */
	protected transient ErrorState m_helps;

	/**
	 * Set by the MsgHandler thread when establishConnection returns. initialize polls it from the
	 * calling thread to decide whether setup worked within the time allowed.
	 */
	private boolean m_connectionEstablished = false;
	/**
	 * Timeout in milliseconds that MsgHandler passes to establishConnection; the polling loop in
	 * initialize allows about the same 15 s.
	 */
	private static final long CONN_ESTABLISHED_TIMEOUT = 15000;
	/**
	 * Minimum gap in milliseconds between two real liveness queries in heartBeatAliveCheck; calls
	 * made sooner report alive without asking the connection.
	 */
	protected static final long HEARTBEAT_CHECK_INTERVAL = 10000;
	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes; isFirmwareCompatible accepts files up to and
	 * including this length.
	 */
	private static final long MAX_FIRMWARE_FILESIZE = 200 * 1024 * 1024; //Maximum file size is 200 MB

	
	
	/**
	 * consoles
	 */
	protected transient InstrConsoleStateClassic m_instrConsole;
	/**
	 * Snapshot of the dentist console from the previous handler pass. checkChangesAndCreateEvents
	 * diffs the live console against it, and MsgHandler then copies the live values in. Each Old
	 * console is built without the shared parameter maps.
	 */
	protected transient InstrConsoleStateClassic m_instrConsoleOld;
	/**
	 * Assistant console, built with index 2 in initVariables; its snapshot follows on the next
	 * line.
	 */
	protected transient InstrConsoleStateClassic m_instrConsoleNurse;
	protected transient InstrConsoleStateClassic m_instrConsoleNurseOld;
	/**
	 * Virtual console, built with index 3; it is listed by getInstrConsoles only after an init or
	 * config message for it arrives.
	 */
	protected transient InstrConsoleStateClassic m_instrConsoleVirtual;
	protected transient InstrConsoleStateClassic m_instrConsoleVirtualOld;
	/**
	 * Set only by a console init message or a console config reply of type virtual;
	 * getInstrConsoles includes the virtual console only then.
	 */
	private transient boolean m_hasVirtualConsole = false;
	/**
	 * Set only by a console init message or a console config reply of type assistant;
	 * getInstrConsoles includes the assistant console only then.
	 */
	private transient boolean m_hasNurseConsole = false;
	
	
	/**
	 * Last reported progress per device name, taken from info= in firmware update events. It is
	 * kept across events, so a later message without progress= still reuses the last value for
	 * that device.
	 */
	private HashMap<String, Integer> m_subDeviceProgress = new HashMap<String, Integer>();
	/**
	 * Last status text per device name from firmware update events; it is the start of the text
	 * carried by each progress event.
	 */
	private HashMap<String, String> m_subDeviceStatusText = new HashMap<String, String>();
	/**
	 * Target versions per device name, filled from newversion= in config replies and in firmware
	 * update events.
	 */
	private HashMap<String, String> m_newVersionText = new HashMap<String, String>();
	/**
	 * Installed versions per device name, filled from config replies and event.config messages.
	 * The MAINBOARD entry feeds getFirmwareVersion.
	 */
	private HashMap<String, String> m_currentVersionText = new HashMap<String, String>();
	/**
	 * Copy of m_currentVersionText taken at the first firmware update event while this map is
	 * empty. Update events report its entries as oldversion=.
	 */
	private HashMap<String, String> m_oldVersionText = new HashMap<String, String>();
	/**
	 * Two-level lookup from a reported maintenance state, then type, to the cleaning event code.
	 * It is filled once in the static block below and shared by all instances.
	 */
	private static Map<SovereignMsg.MaintenanceStates, Map<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes>> maintenanceStateAndTypeToEventTypeMapping = new HashMap<SovereignMsg.MaintenanceStates, Map<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes>>();
	/**
	 * Last state recorded per maintenance type for this instance; parseAndHandleMaintenanceMessage
	 * uses it to drop repeated state reports.
	 */
	private transient Map<SovereignMsg.MaintenanceTypes,  SovereignMsg.MaintenanceStates> maintenanceTypeToStateMapping;
	static {
		// Each state gets its own type map. Short and long flush share one cancelled code. Only
		// suction cleaning and waterline cleaning have a CONTINUE entry, so a CONTINUE for any
		// other type finds no code and is dropped with a warning.
		Map<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes> startedStateEvents = new HashMap<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes>();
		Map<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes> failedStateEvents = new HashMap<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes>();
		Map<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes> finishedStateEvents = new HashMap<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes>();
		Map<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes> cancelledStateEvents = new HashMap<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes>();
		Map<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes> continueStateEvents = new HashMap<SovereignMsg.MaintenanceTypes, DentalUnitEvent.CleaningEventTypes>();
		startedStateEvents.put(SovereignMsg.MaintenanceTypes.SHORT_FLUSH, DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_STARTED);
		startedStateEvents.put(SovereignMsg.MaintenanceTypes.LONG_FLUSH, DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_STARTED);
		startedStateEvents.put(SovereignMsg.MaintenanceTypes.SUCTION_CLEANING, DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_STARTED);
		startedStateEvents.put(SovereignMsg.MaintenanceTypes.WATERLINE_CLEANING, DentalUnitEvent.CleaningEventTypes.WATERLINE_CLEANING_STARTED);
		startedStateEvents.put(SovereignMsg.MaintenanceTypes.EXTENSIVE_FLUSHING, DentalUnitEvent.CleaningEventTypes.EXTENSIVE_FLUSH_STARTED);

		failedStateEvents.put(SovereignMsg.MaintenanceTypes.SHORT_FLUSH, DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FAILED);
		failedStateEvents.put(SovereignMsg.MaintenanceTypes.LONG_FLUSH, DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FAILED);
		failedStateEvents.put(SovereignMsg.MaintenanceTypes.SUCTION_CLEANING, DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FAILED);
		failedStateEvents.put(SovereignMsg.MaintenanceTypes.WATERLINE_CLEANING, DentalUnitEvent.CleaningEventTypes.WATERLINE_CLEANING_FAILED);
		failedStateEvents.put(SovereignMsg.MaintenanceTypes.EXTENSIVE_FLUSHING, DentalUnitEvent.CleaningEventTypes.EXTENSIVE_FLUSH_FAILED);

		finishedStateEvents.put(SovereignMsg.MaintenanceTypes.SHORT_FLUSH, DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED);
		finishedStateEvents.put(SovereignMsg.MaintenanceTypes.LONG_FLUSH, DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FINISHED);
		finishedStateEvents.put(SovereignMsg.MaintenanceTypes.SUCTION_CLEANING, DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED);
		finishedStateEvents.put(SovereignMsg.MaintenanceTypes.WATERLINE_CLEANING, DentalUnitEvent.CleaningEventTypes.WATERLINE_CLEANING_FINISHED);
		finishedStateEvents.put(SovereignMsg.MaintenanceTypes.EXTENSIVE_FLUSHING, DentalUnitEvent.CleaningEventTypes.EXTENSIVE_FLUSH_FINISHED);

		cancelledStateEvents.put(SovereignMsg.MaintenanceTypes.SHORT_FLUSH, DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_CANCELLED);
		cancelledStateEvents.put(SovereignMsg.MaintenanceTypes.LONG_FLUSH, DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_CANCELLED);
		cancelledStateEvents.put(SovereignMsg.MaintenanceTypes.SUCTION_CLEANING, DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_CANCELLED);
		cancelledStateEvents.put(SovereignMsg.MaintenanceTypes.WATERLINE_CLEANING, DentalUnitEvent.CleaningEventTypes.WATERLINE_CLEANING_CANCELLED);
		cancelledStateEvents.put(SovereignMsg.MaintenanceTypes.EXTENSIVE_FLUSHING, DentalUnitEvent.CleaningEventTypes.EXTENSIVE_FLUSH_CANCELLED);
		
		continueStateEvents.put(SovereignMsg.MaintenanceTypes.SUCTION_CLEANING, DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_CONTINUE);
		continueStateEvents.put(SovereignMsg.MaintenanceTypes.WATERLINE_CLEANING, DentalUnitEvent.CleaningEventTypes.WATERLINE_CLEANING_CONTINUE);

		maintenanceStateAndTypeToEventTypeMapping.put(SovereignMsg.MaintenanceStates.STARTED, startedStateEvents);
		maintenanceStateAndTypeToEventTypeMapping.put(SovereignMsg.MaintenanceStates.FAILED, failedStateEvents);
		maintenanceStateAndTypeToEventTypeMapping.put(SovereignMsg.MaintenanceStates.FINISHED, finishedStateEvents);
		maintenanceStateAndTypeToEventTypeMapping.put(SovereignMsg.MaintenanceStates.CANCELLED, cancelledStateEvents);
		maintenanceStateAndTypeToEventTypeMapping.put(SovereignMsg.MaintenanceStates.CONTINUE, continueStateEvents);
	}

	/**
	 * Constructor
	 */
	public SovereignClassic()
	{
		super();
		logger.debug("Initialize Sovereign CLASSIC");
		m_helps = new ErrorState();
		// Every type starts as FINISHED. The first STARTED report for any type therefore differs
		// from the stored state and always produces an event.
		maintenanceTypeToStateMapping = new HashMap<SovereignMsg.MaintenanceTypes, SovereignMsg.MaintenanceStates>();
		for(SovereignMsg.MaintenanceTypes maintenanceType  : SovereignMsg.MaintenanceTypes.values()) {
			maintenanceTypeToStateMapping.put(maintenanceType, SovereignMsg.MaintenanceStates.FINISHED);
		}
	}

	
	/**
	 * @return Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC
	 */
	@Override
	public Unit.UnitTypes getUnitType()
	{
		return Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC;
	}
	
    /**
     * Initialization, Open a connection -> init classes -> start handling msgs
     * 
     * If any of the phases fail, the connection is closed and the connectionlost method called by this method.
     */
    @Override
    public void initialize(UnitConnection connection)
    {
    	// The cast requires a ServerUnitConnection; any other UnitConnection makes it throw
    	// ClassCastException before anything is set up.
    	m_conn = (ServerUnitConnection)connection;
    	// The state objects must exist before the handler thread starts, because the thread's
    	// first pass reads and copies all of them.
    	initVariables();
    	
    	// Reset so that the wait loop below ends only on this run's result.
    	m_connectionEstablished = false;
    	// Starts the heartbeat clock now; the same timestamp also makes the handler thread's name.
    	m_lastHeartBeatTimestamp = System.currentTimeMillis();
    	
    	//init complete, start receiving msgs
    	Thread msgHandlerThread = new Thread(null, new MsgHandler(), "Sovereign-"+m_lastHeartBeatTimestamp);
    	msgHandlerThread.start();
   	
    	//wait for the initialization to complete.
    	int counter = 150; //max 15 sec
    	// Polls every 100 ms, and the counter allows 150 sleeps, about 15 s. An interrupted sleep
    	// skips the decrement for that round, so interrupts stretch the wait.
    	long startTime = System.nanoTime();
    	while(!m_connectionEstablished)
    	{
    		try
    		{
    			Thread.sleep(100); //100 ms wait before trying again
    			if (--counter < 0)
    			{
    				break;
    			}
    		}
    		catch (InterruptedException e)
    		{
    			logger.debug(e);
    		}
    	}
    	// On timeout this thread closes the connection itself and reports connectionLost; a close
    	// that fails is only logged.
    	if (!m_connectionEstablished)
    	{
    		try
			{
				closeConnection();
			}
			catch (IOException ex1)
			{
				logger.warn("closeConnection failed, already closed? : ", ex1);
			}
    		connectionLost();
    	}
    	// The nanoTime difference divided by 1,000,000 gives whole milliseconds for the log line.
    	long elapsed = (System.nanoTime()-startTime)/1000000;
    	logger.debug("Sovereign initialization ended in "+elapsed+" ms. Connection established: "+m_connectionEstablished);
    }
    
	/**
	 * Check that heartbeat for the connection is alive
	 * @return true or false
	 */
	@Override
	protected boolean heartBeatAliveCheck() {
		boolean alive = true;
		long curMs = System.currentTimeMillis();
		// Between real queries the method reports alive. Example: last timestamp 1,000 ms and now
		// 11,500 ms; 10,500 is more than 10,000, so m_conn.isAlive is asked and the timestamp
		// moves to 11,500. Calls during the next 10 s then return true without a query.
		if(curMs - m_lastHeartBeatTimestamp > HEARTBEAT_CHECK_INTERVAL) {
			alive = m_conn.isAlive();
			if (!alive) {
				logger.warn("Heartbeat is lost!");	
			}
			m_lastHeartBeatTimestamp = curMs;
		}
		return alive;
	}

    
    /**
     * Handle fault msg.
     * Format: event.fault.xxxxx.{on/off} code=%d (details)
     * @param header
     * @param params
     */
	@Override
	public void parseErrorMsg(String header, String params)
	{
		// Params are space-separated key=value tokens. String.split drops trailing empty strings,
		// so zero tokens only come from a params string made of spaces alone; an empty string
		// still gives one token.
		String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in ErrorMsg format: "+params);
			return;
		}
		
		String code = null;
		// If code= appears more than once, the last one wins; tokens for which parseStringParam
		// returns null are skipped.
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				//find error code
				if (pair.key.equals("code"))
				{
					code = pair.strValue; 
				}
			}
		}
		
		if(code == null || code.length() == 0)
		{
			logger.warn("Could not find error code from params: "+params);
			return;
		}
		
		//parse code to number
		int nCode = -1;
		// A non-numeric code leaves nCode at -1 and is rejected by the next check, as is any
		// negative number. Example: code=17 asserts or negates 17, while code=x or code=-3 is
		// logged and dropped.
		try {
			nCode = Integer.parseInt(code.trim());
		}
		catch(NumberFormatException ex) {
			logger.debug(ex);
		}
		if(nCode < 0)
		{
			logger.warn("Error in ErrorCode format: "+params);
			return;
		}
		
		//find on or off, and assert or negate
		if (header.endsWith("on"))
			
		{
			// Only the header suffix decides: event.fault.x.on asserts and event.fault.x.off
			// negates. The code is recorded in m_errors, and events for it follow later from
			// checkChangesAndCreateEvents.
			logger.debug("Error asserted: "+nCode);
			m_errors.assertErr(nCode);
		}
		else if (header.endsWith("off"))
			
		{
			logger.debug("Error negated: "+nCode);
			m_errors.negateErr(nCode);
		}
		else
		{
			logger.warn("Sovereign: handleErrorMsg: invalid error msg header: '" + header + "'");
		}
	}
	
    /**
     * Handle help msg.
     * Format: event.help.xxxxx.{on/off} code=%d (details)
     * @param header
     * @param params
     */
	@Override
	public void parseHelpMsg(String header, String params)
	{
		// Parses the same way as parseErrorMsg, but the codes go to m_helps. Newly asserted help
		// codes become HELP_CODE_CHANGED events in checkChangesAndCreateEvents, and negated help
		// codes produce no event there.
		String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in HelpMsg format: "+params);
			return;
		}
		
		String code = null;
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				//find help code
				if (pair.key.equals("code"))
				{
					code = pair.strValue; 
				}
			}
		}
		
		if(code == null || code.length() == 0)
		{
			logger.warn("Could not find help code from params: "+params);
			return;
		}
		
		//parse code to number
		int nCode = -1;
		try {
			nCode = Integer.parseInt(code.trim());
		}
		catch(NumberFormatException ex) {
			logger.debug(ex);
		}
		if(nCode < 0)
		{
			logger.warn("Error in HelpCode format: "+params);
			return;
		}
		
		//find on or off, and assert or negate
		if (header.endsWith("on"))
		{
			m_helps.assertErr(nCode);
		}
		else if (header.endsWith("off"))
		{
			m_helps.negateErr(nCode);
		}
		else
		{
			logger.warn("SovereignClassic: handlehelpMsg: invalid help msg header: '" + header + "'");
		}
	}
	
	/**
     * Handle maintenance msg.
     * @param params
     */	
	@Override
	protected void parseAndHandleMaintenanceMessage(String params) {
		logger.debug("Received maintenance message: "+params);
		String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in MaintMsg format: "+params);
			return;
		}
		// type= selects the maintenance type and status= the new state. Both are matched exactly
		// against the getMessage text of the enum constants.
		String maintenanceTypeString = ""; 
		String stateString = "";
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				//find maintenance type
				if (pair.key.equals("type"))
				{
					maintenanceTypeString = pair.strValue; 
				}
				else if (pair.key.equals("status"))
				{
					stateString = pair.strValue;
				}
			}
		}
		if (maintenanceTypeString != "" && stateString != "") {
			// Unknown status text ends handling without touching the stored state.
			SovereignMsg.MaintenanceStates newState = null;
			if (stateString.equals(SovereignMsg.MaintenanceStates.STARTED.getMessage())) {
				newState = SovereignMsg.MaintenanceStates.STARTED;
			}
			else if (stateString.equals(SovereignMsg.MaintenanceStates.FAILED.getMessage())) {
				newState = SovereignMsg.MaintenanceStates.FAILED;
			}
			else if (stateString.equals(SovereignMsg.MaintenanceStates.FINISHED.getMessage())) {
				newState = SovereignMsg.MaintenanceStates.FINISHED;
			}
			else if (stateString.equals(SovereignMsg.MaintenanceStates.CONTINUE.getMessage())) {
				newState = SovereignMsg.MaintenanceStates.CONTINUE;
			}
			else if (stateString.equals(SovereignMsg.MaintenanceStates.CANCELLED.getMessage())) {
				newState = SovereignMsg.MaintenanceStates.CANCELLED;
			}
			else {
				logger.warn("Unknown new maintenance state : " + stateString);
				return;
			}

			SovereignMsg.MaintenanceTypes foundMaintenanceType = null;
			for (SovereignMsg.MaintenanceTypes maintenanceType : SovereignMsg.MaintenanceTypes.values()) {
				if (maintenanceType.getMessage().equals(maintenanceTypeString)) {
					foundMaintenanceType = maintenanceType;
					break;
				}
			}
			if (foundMaintenanceType == null) {
				logger.warn("Uknown new maintenance type : " + maintenanceTypeString);
			}
			// A state equal to the stored one is a repeat and is dropped, except FINISHED, which
			// always passes. Example: SHORT_FLUSH reported STARTED twice gives one STARTED event,
			// while two FINISHED reports give two events.
			SovereignMsg.MaintenanceStates currentState = maintenanceTypeToStateMapping.get(foundMaintenanceType);
			if (currentState == newState && newState != SovereignMsg.MaintenanceStates.FINISHED) {
				//Don't add same event twice.
				return;
			}
			// The event code depends on both state and type. A pair missing from the static table,
			// such as CONTINUE with SHORT_FLUSH, yields null, and nothing is queued or stored.
			DentalUnitEvent.CleaningEventTypes cleaningEventType = maintenanceStateAndTypeToEventTypeMapping.get(newState).get(foundMaintenanceType);
			if (cleaningEventType == null) {
				logger.warn("Unknown maintenance type and/or state");
				return;
			}
			DentalUnitEvent event = newEvent(DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED, cleaningEventType.getCode(), m_sendAllEvents);
			addDentalUnitEvent(event);
			// Stored only after the event is queued, so a dropped report leaves the previous state
			// in place for the next duplicate check.
			maintenanceTypeToStateMapping.put(foundMaintenanceType,  newState);
		}
		else {
			logger.warn(
					"Params did not contain maintenance type: " + maintenanceTypeString + " or status: " + stateString);
		}
	}


	
	private void parseSuctionSystemMsg(String header, String params)
	{
	
		logger.debug("Received Suction message: "+params);
		String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in SuctionMsg format: "+params);
			return;
		}
		
		String typeString = ""; 
		String stateString = "";
		String svalueString = "";
		int nValue = -1;
		// val= is read as an integer; nValue stays -1 when the key is absent, and the selective
		// branch rejects that value.
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				//find suction type
				if (pair.key.equals("type"))
				{
					typeString = pair.strValue; 
				}
				else if (pair.key.equals("status"))
				{
					stateString = pair.strValue; 
				}
				else if (pair.key.equals("sval"))
				{
					svalueString = pair.strValue;
				}
				else if (pair.key.equals("val"))
				{
					nValue = Integer.parseInt(pair.strValue);
				}
			}
		}
		// Type names compare ignoring case, but status and sval compare exactly. For selective
		// suction, status=ok with val>=0 sends that value as SUCTION_CHANGED, and status=error
		// sends 0.
		if(typeString.equalsIgnoreCase("selective") )
		{
			if (stateString.equals("ok") )
			{
				if ( nValue >= 0)
				{
					DentalUnitEvent e = newEvent(DentalUnitEvent.Types.SUCTION_CHANGED,nValue,m_sendAllEvents);
					addDentalUnitEvent(e);
				}
				else
				{
					logger.warn("Unknown suction selective value : "+nValue);
				}
			}
			else if (stateString.equals("error") )
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.SUCTION_CHANGED,0,m_sendAllEvents);
				addDentalUnitEvent(e);
				logger.warn("Suction selective error ");
			}
			else
			{
				logger.warn("Unknown suction selective status : "+stateString);
			}
			
		}
		else if (typeString.equalsIgnoreCase("orotoltank") )
		{
			// Orotol tank: status=ok maps sval full, half-full, low or error to its own event
			// code, and status=error alone gives the tank error code. Events are queued at once,
			// so each recognized message produces one even when the level has not changed.
			if (stateString.equals("ok") )
			{
				//1. parse the value from svalue -> full /half-full / low / error
				if (svalueString.equals("full")){
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.SUCTION_SYSTEM_EVENT,DentalUnitEvent.SuctionSystemEventTypes.OROTOL_TANK_OK_FULL.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);
				}
				else if (svalueString.equals("half-full")){				
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.SUCTION_SYSTEM_EVENT,DentalUnitEvent.SuctionSystemEventTypes.OROTOL_TANK_OK_HALF_FULL.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);					
				}
				else if (svalueString.equals("low")){				
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.SUCTION_SYSTEM_EVENT,DentalUnitEvent.SuctionSystemEventTypes.OROTOL_TANK_OK_LOW.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);							
				}
				else if (svalueString.equals("error")){				
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.SUCTION_SYSTEM_EVENT,DentalUnitEvent.SuctionSystemEventTypes.OROTOL_TANK_OK_ERROR.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);							
				}
				else
				{
					logger.warn("Unknown suction tank svalue : "+ svalueString);
				}		
				
			}
			else if (stateString.equals("error"))
			{
				DentalUnitEvent event=newEvent(DentalUnitEvent.Types.SUCTION_SYSTEM_EVENT,DentalUnitEvent.SuctionSystemEventTypes.OROTOL_TANK_ERROR.getCode(),m_sendAllEvents);
				addDentalUnitEvent(event);						
			}
			else
			{
				logger.warn("Unknown suction tank status : "+ stateString);
			}	
			
		}
		else
		{
			logger.warn("Unknown new suction type : "+ typeString);
		}
		
	}

	private void parseWaterSystemMsg(String header, String params)
	{
		logger.debug("Received Water system message: "+params);
		String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in WaterMsg format: "+params);
			return;
		}
		
		// Follows the same scheme as the tank branch of parseSuctionSystemMsg, for the two tanks
		// watertank and plancleartank. Each tank has four sval levels under status=ok and one code
		// for status=error. Events are queued directly, not through state diffing.
		String typeString = ""; 
		String stateString = "";
		String svalueString = "";
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				//find water system type
				if (pair.key.equals("type"))
				{
					typeString = pair.strValue; 
				}
				else if (pair.key.equals("status"))
				{
					stateString = pair.strValue; 
				}
				else if (pair.key.equals("sval"))
				{
					svalueString = pair.strValue;
				}
			}
		}
		
		if (typeString.equalsIgnoreCase("watertank"))
		{
			if (stateString.equals("ok"))
			{
				//1. parse the value from svalue -> full /half-full / low / error
				if (svalueString.equals("full")){
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT, DentalUnitEvent.WaterSystemEventTypes.WATER_TANK_OK_FULL.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);
				}
				else if (svalueString.equals("half-full")){				
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT,DentalUnitEvent.WaterSystemEventTypes.WATER_TANK_OK_HALF_FULL.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);					
				}

				else if (svalueString.equals("low")){				
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT,DentalUnitEvent.WaterSystemEventTypes.WATER_TANK_OK_LOW.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);							
				}
				else if (svalueString.equals("error")){				
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT,DentalUnitEvent.WaterSystemEventTypes.WATER_TANK_OK_ERROR.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);							
				}
				else
				{
					logger.warn("Unknown water tank svalue : "+ svalueString);
				}		
			}
			else if (stateString.equals("error"))
			{
				DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT,DentalUnitEvent.WaterSystemEventTypes.WATER_TANK_ERROR.getCode(),m_sendAllEvents);
				addDentalUnitEvent(event);						
			}
			else
			{
				logger.warn("Unknown water tank status : "+ stateString);
			}	

		}
		else if (typeString.equalsIgnoreCase("plancleartank"))
		{
			if (stateString.equals("ok"))
			{
				//1. parse the value from svalue -> full /half-full / low / error
				if (svalueString.equals("full")){
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT,DentalUnitEvent.WaterSystemEventTypes.PLANCLEAR_TANK_OK_FULL.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);
				}
				else if (svalueString.equals("half-full")){				
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT,DentalUnitEvent.WaterSystemEventTypes.PLANCLEAR_TANK_OK_HALF_FULL.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);					
				}

				else if (svalueString.equals("low")){				
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT,DentalUnitEvent.WaterSystemEventTypes.PLANCLEAR_TANK_OK_LOW.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);							
				}
				else if (svalueString.equals("error")){				
					DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT,DentalUnitEvent.WaterSystemEventTypes.PLANCLEAR_TANK_OK_ERROR.getCode(),m_sendAllEvents);
					addDentalUnitEvent(event);							
				}
				else
				{
					logger.warn("Unknown planclear tank svalue : "+ svalueString);
				}		
			}
			else if (stateString.equals("error"))
			{
				DentalUnitEvent event=newEvent(DentalUnitEvent.Types.WATER_SYSTEM_EVENT,DentalUnitEvent.WaterSystemEventTypes.PLANCLEAR_TANK_ERROR.getCode(),m_sendAllEvents);
				addDentalUnitEvent(event);						
			}
			else
			{
				logger.warn("Unknown planclear tank status : "+ stateString);
			}	

		}
		
		else
		{
			logger.warn("Unknown watersystem type : "+ typeString);
		}
	}

	
	
	/**
     * Handle event msg.
     * @param msg
     * @param header
     * @param params
     */
	@Override
	protected void handleEventMessage(String msg, String header, String params) 
	{
		// The first matching prefix wins, and the prefixes do not overlap. Fault, help and chair
		// messages update state that the diff pass later turns into events. Suction, water and
		// maintenance messages queue their events directly.
		if (header.startsWith("event.fault."))
		{
			parseErrorMsg(header, params);
		}
		else if (header.startsWith("event.help."))
		{
			parseHelpMsg(header, params);
		}
		else if (header.startsWith("event.status.chair"))
		{
			parseChairMsg(header, params);
		}
		else if (header.startsWith("event.status.suction"))
		{
			parseSuctionSystemMsg(header, params);
		}
		else if (header.startsWith("event.status.water"))
		{
			parseWaterSystemMsg(header, params);
		}
		else if (header.startsWith("event.status.instr"))
		{
			parseInstrumentMsg(header, params);
		}
		else if (header.startsWith("event.status.light"))
		{
			parseLightMsg(header, params);
		}		
		else if (header.startsWith("event.status.maint"))
		{
			parseAndHandleMaintenanceMessage(params);
		}
		else if (header.startsWith("event.status.firmware.uploaded"))
		{
			parseAndHandleFirmwareUploadEvent(params);
		}
		else if (header.startsWith("event.status.firmware.update"))
		{
			parseAndHandleFirmwareUpdateEvent(params);
		}		
		else if (header.startsWith("event.config."))
		{
			parseAndHandleEventConfigEvent(header, params);
		}
		else
		{
			logger.warn("handleMsg: Unknown event type! msg: " + msg);
		}
		
	}
	
	/**
	 * The console type names dentist, assistant and virtual map to 1, 2 and 3, the same indexes
	 * the consoles were built with in initVariables. The live console and its Old snapshot get the
	 * same slots and range, so the next comparison starts from matching layouts. Numbers are
	 * parsed before the type is checked, so a bad number is logged as invalid parameters even when
	 * the type is unknown too.
	 */
	@Override
	protected void handleConsoleInitMsg(String type, String slots, String min, String max)
	{
		int nType = -1;
		int nSlots = -1;
		int nMin = -1;
		int nMax = -1;
		try
		{
			if (type.equals("dentist"))
			{
				nType = 1;
			}
			else if (type.equals("assistant"))
			{
				nType = 2;
			}
			else if (type.equals("virtual"))
			{
				nType = 3;
			}
			
			nSlots = Integer.parseInt(slots);
			nMin = Integer.parseInt(min);
			nMax = Integer.parseInt(max);
			
			if (nType == 1)
			{
				m_instrConsole.initialize(nSlots, nMin, nMax);
				m_instrConsoleOld.initialize(nSlots, nMin, nMax);
			}
			else if (nType == 2)
			{
				m_instrConsoleNurse.initialize(nSlots, nMin, nMax);
				m_instrConsoleNurseOld.initialize(nSlots, nMin, nMax);
				// From now on getInstrConsoles includes the assistant console.
				m_hasNurseConsole = true;
			}
			else if (nType == 3)
			{
				m_instrConsoleVirtual.initialize(nSlots, nMin, nMax);
				m_instrConsoleVirtualOld.initialize(nSlots, nMin, nMax);
				m_hasVirtualConsole = true;
			}
			else
			{
				logger.warn("Sovereign: handleConsoleInitMsg: Unknown console type: " + type);
			}
			
		}
		catch (NumberFormatException e)
		{
			logger.warn("Sovereign: handleConsoleInitMsg: failed because of invalid parameters");
		}
	}
	
	
	/**
	 * Map an instrument id sent by the unit to a garrerex instrument id, returns 99 if id unknown
	 * @param instrumentId unit instrument code
	 * @return DentalUnitEvent instrument code
	 */
	@Override
	protected int mapInstrIdToGarrerexId(int instrumentId)
	{
		// Unit instrument codes are translated to garrerex codes. Several unit codes share a target:
		// 7 and 30 both give 106, 8 and 31 both give 107, and 32 and 34 both give 123. Codes not
		// listed give 99.
		switch(instrumentId)
		{
	        // Code 0 stays 0. Codes 12, 16, 20 and 36 go to the small targets 1, 16, 23 and 17,
	        // and the other listed codes go to 100 and above. Codes 29, 33, 35 and any unlisted
	        // code fall to the default.
	        case  0: return 0;
	        case  1: return 100;
	        case  2: return 101;
	        case  3: return 102;
	        case  4: return 103;
	        case  5: return 104;
	        case  6: return 105;
	        case  7: return 106;
	        case  8: return 107;
	        case  9: return 108;
	        case 10: return 109;
	        case 11: return 110;
	        case 12: return 1;
	        case 13: return 111;
	        case 14: return 112;
	        case 15: return 113;
	        case 16: return 16;
	        case 17: return 114;
	        case 18: return 115;
	        case 19: return 116;
	        case 20: return 23;
	        case 21: return 117;
	        case 22: return 118;
	        case 23: return 119;
	        case 24: return 120;
	        case 25: return 121;
	        case 26: return 122;
	        case 27: return 125;
	        case 28: return 131;
	        case 30: return 106;
	        case 31: return 107;
	        case 32: return 123;
	        case 34: return 123;
	        case 36: return 17;
	        case 38: return 126;
	        case 42: return 127;
	        case 44: return 130;
	        default:
                return 99;
		}
	}

    /**
     * Builds fresh live and Old state for every part the handler tracks. Live consoles receive the
     * shared m_UnitParamValues and m_InstrParametersPerSlot maps, while Old snapshots get only the
     * console index. initConfigurationParams is called after the two ParameterInfo maps are
     * replaced with empty ones.
     */
    protected void initVariables()
    {
		m_chair = new ChairState();
		m_chairOld = new ChairState();
		m_instrConsole = new InstrConsoleStateClassic(1, m_UnitParamValues, m_InstrParametersPerSlot);
		m_instrConsoleOld = new InstrConsoleStateClassic(1);
		m_instrConsoleNurse = new InstrConsoleStateClassic(2, m_UnitParamValues, m_InstrParametersPerSlot);
		m_instrConsoleNurseOld = new InstrConsoleStateClassic(2);
		m_instrConsoleVirtual = new InstrConsoleStateClassic(3, m_UnitParamValues, m_InstrParametersPerSlot);
		m_instrConsoleVirtualOld = new InstrConsoleStateClassic(3);
		m_general = new GeneralState();
		m_generalOld = new GeneralState();
		m_errors = new ErrorState();
		m_Configuration = new Hashtable<Integer, Object>();
		
		//init config info values
		m_InstrParamInfos = new LinkedHashMap<Integer, ParameterInfo>();
		m_GeneralParamInfos = new LinkedHashMap<Integer, ParameterInfo>();
		
		initConfigurationParams();
	}
    
    /**
     * Returns a new UI object bound to this unit on each call.
     */
    @Override
    public UIFactory getUIFactory() {
		return new SovereignClassicUI(this);
	}

    
    /**
     * Shares this unit's monitor with uploadFirmwareFile, which holds it from sending the request
     * until wait releases it, so a quick reply cannot arrive before the waiter is ready. status=ok
     * sets the flag that lets the upload go on, and any other status clears it. notifyAll wakes
     * the waiting upload in both cases.
     */
    @Override
    protected synchronized void parseFirmwareUploadReply(String header, String params) 
    {
		String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in Firmware upload reply format: "+params);
			return;
		}
		logger.debug("Romexis received firmware upload reply from Sovereign Classic.");
		String status = null;
		
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				// Find the status -> ok / error / no-confirmation
				if (pair.key.equals("status"))
				{
					status = pair.strValue; 
				}
			}
		}
		if(status.equals("ok"))
		{
			continueWithFirmwareUpload = true;
			logger.debug("Upload is ok.");
			// On an accepted upload, the versions saved in m_oldVersionText are copied back over
			// the matching entries of the current versions.
			m_currentVersionText.putAll(m_oldVersionText);
		}
		else
		{
			continueWithFirmwareUpload = false;
		}
		notifyAll();
    }
    
	/**
	 * Routes replies by header prefix. The two eof markers are accepted and ignored, so they never
	 * reach the unknown-reply warning.
	 */
	@Override
	protected void handleReplyMessage(String msg, String header, String params)
	{
		if (header.startsWith("rep.status.chair"))
		{
			parseChairMsg(header, params);
		}
		else if (header.startsWith("rep.status.eof"))
		{
			//nothing to do
		}
		else if (header.startsWith("rep.config."))
		{
			parseConfigMsg(header, params);
		}
		else if (header.startsWith("rep.setting.instr"))
		{
			parseInstrSettingMsg(header, params);
		}
		else if (header.startsWith("rep.setting.eof"))
		{
			//nothing to do
		}
		else if (header.startsWith("rep.setting.transfer."))
		{
			parseSettingsTransferMsg(header, params);
		}
		else if (header.startsWith("rep.firmware.upload")) 
		{
			parseFirmwareUploadReply(header, params);
		}
		else if (header.startsWith("rep.firmware.update")) 
		{
			parseFirmwareUpdateReply(header, params);
		}
		else {
			logger.warn("handleMsg: Unknown reply event! msg: " + msg);
		}
	}
    
    /**
     * Handle config msg.
     * Format: rep.config.xxxxx params
     * @param header
     * @param params
     */
	@Override
	protected void parseConfigMsg(String header, String params)
	{
		if (header.equals("rep.config.eof"))
		{
			// Marks the end of the configuration dump.
			m_configDataReceived = true;
		}
		else if (header.equals("rep.config.unit.name"))
		{
			// The unit name is the whole params text with surrounding spaces removed; spaces
			// inside the name are kept.
			m_unitName = params.trim();
		}
		else if (header.equals("rep.config.unit") || header.equals("rep.config.chair") || header.equals("rep.config.light"))
		{
			String[] parTable = params.split(" ");
			if(parTable.length == 0)
			{
				logger.warn("Error in ConfigMsg format: "+params);
				return;
			}
			
			String what = null;
			String version = null;
			String newVersion = null;
			String type = null;
			String slot = null;
			String min = null;
			String max = null;
			String id = null;
			String language = null;
			String instrumentIdOrigin = null;
			String source = null;
			String units = null;			
						
			// All recognized keys are collected first, and the branch taken afterwards decides
			// which ones are used. slots= and slot= fill the same variable.
			for(String param : parTable)
			{
				KeyValuePair pair = parseStringParam(param);
				if(pair != null)
				{
					if (pair.key.equals("info"))
					{
						what = pair.strValue;
					}
					else if (pair.key.equals("version"))
					{
						version = pair.strValue;
					}
					else if (pair.key.equals("newversion"))
					{
						newVersion = pair.strValue;						
					}
					else if (pair.key.equals("type"))
					{
						type = pair.strValue;
					}
					else if (pair.key.equals("slots") || pair.key.equals("slot"))
					{
						slot = pair.strValue;
					}
					else if (pair.key.equals("min"))
					{
						min = pair.strValue;
					}
					else if (pair.key.equals("max"))
					{
						max = pair.strValue;
					}				
					else if (pair.key.equals("id"))
					{
						id = pair.strValue;
					}
					else if (pair.key.equals("language"))
					{
						language = pair.strValue;
					}
					else if (pair.key.equals("instrOrigin"))
					{
						instrumentIdOrigin = pair.strValue;
					}
					else if (pair.key.equals("source"))
					{
						source = pair.strValue;
					}
					else if (pair.key.equals("units"))
					{
						units = pair.strValue;
					}
				}
			}
			// For chair config, source selects the general parameter id (21 lift, 22 backrest, 53
			// swivel, 54 bowl), which is registered with the reported min, max and units. An
			// unlisted source registers nothing.
			if ( header.equals("rep.config.chair") ) {
				if(units == null || min == null|| max == null)
				{
					logger.warn("Chair config error : min="+min+" max="+max+" units="+units);
					return;
				}

				int valMin = Integer.parseInt(min);
				int valMax = Integer.parseInt(max);
				if(source.equals("chairlift"))
				{
					putGeneralParamInfo
						(new ParameterInfo(21,false,"Chair lift",valMin,valMax,units));
				}
				else if(source.equals("backrestangle"))
				{
					putGeneralParamInfo
						(new ParameterInfo(22,false,"Backrest Angle",valMin,valMax,units));
				}
				else if(source.equals("chairswivel"))
				{
				  
					putGeneralParamInfo
						(new ParameterInfo(53,false,"Backrest Angle",valMin,valMax,units));
				}
				else if(source.equals("bowlhome"))
				{
				  
					putGeneralParamInfo
						(new ParameterInfo(54,false,"Bowl Angle",valMin,valMax,units));
				}
			}
			else if ( header.equals("rep.config.light") ) {
				if(units == null || min == null|| max == null){
					logger.warn("Chair config error : min="+min+" max="+max+" units="+units);
					return;
				}

				int valMin = Integer.parseInt(min);
				int valMax = Integer.parseInt(max);
				// Light config always registers parameter 19 with the reported range and units.
				putGeneralParamInfo(new ParameterInfo(19,false,"Operating Light Intensity",valMin,valMax, units));
				
				
			}
			else if (what != null)
			{
				// Any other config reply needs info=. protocol is parsed into m_protocolVersion,
				// and any other info name stores its version under that name. A reply with
				// info=dusp therefore sets what getFirmwareVersion returns.
				if(version != null){
					if (what.equals("protocol"))
					{
						m_protocolVersion = parseProtocolVersion(version);
						logger.info("Protocol version: "+version);
					}
					else
					{
						m_currentVersionText.put(what, version);
					}
				}
				if(newVersion != null){
					m_newVersionText.put(what, newVersion);
				}
				// Picks the console and its snapshot by type=; an unknown type stops handling with
				// a warning.
				if(what.equals("console"))
				{
					InstrConsoleStateClassic currentConsole = null;
					InstrConsoleStateClassic currentConsoleOld = null;
					
					if (type.equals("dentist"))
					{
						currentConsole = m_instrConsole;
						currentConsoleOld = m_instrConsoleOld;
					}
					else if (type.equals("assistant"))
					{
						currentConsole = m_instrConsoleNurse;
						currentConsoleOld = m_instrConsoleNurseOld;
					}
					else if (type.equals("virtual"))
					{
						currentConsole =  m_instrConsoleVirtual;
						currentConsoleOld = m_instrConsoleVirtualOld;
					}
						
					if (currentConsole == null)
					{
						logger.warn("Invalid instr msg, no valid console param!");
						return;
					}
					
					// Both the console and its snapshot get the same slots and range, and the
					// presence flags follow, just as in handleConsoleInitMsg.
					if (min != null && max != null && slot != null)
					{
						int nSlots = Integer.parseInt(slot);
						int nMin = Integer.parseInt(min);
						int nMax = Integer.parseInt(max);
						
						currentConsole.initialize(nSlots, nMin, nMax);
						currentConsoleOld.initialize(nSlots, nMin, nMax);
						
						if (type.equals("assistant"))
						{
							m_hasNurseConsole = true;
						}
						else if (type.equals("virtual"))
						{
							m_hasVirtualConsole = true;
						}
					}
					
					// An instrument is placed only when both id= and slot= are present, and the
					// console's slot offset is added to the unit's slot number.
					if (id != null && slot != null)
					{
						int nId = Integer.parseInt(id);
						// IDs are unit codes unless instrOrigin=romexis marks them as already in
						// garrerex numbering, in which case they are not remapped.
						if(instrumentIdOrigin == null || !instrumentIdOrigin.equals("romexis")) //If the unit is originating the specified instrument ID
							nId = mapInstrIdToGarrerexId(nId);
						int nSlot = Integer.parseInt(slot)+currentConsole.getSlotOffset();
						currentConsole.instrChanged(nSlot, nId);
					}
				}
				else if(what.equals("language")) {
					if(language != null){
						ParameterInfo parameterInfo = getParameterInfo(57);
						String[] allowedLanguages = parameterInfo.getValueNames();
						boolean languageFound = false;
						for(String allowedLanguage : allowedLanguages) {
							if(language.equals(allowedLanguage)) {
								//new language is valid language.
								Integer languageId = Languages.getLanguageIdByName(language);
								if(languageId != null) {
									updateGeneralParamIfNecessery(57, languageId);
									languageFound = true;
								}
								else {
									updateGeneralParamIfNecessery(57, Languages.UNKNOWN.getId());
									logger.warn("Error in ConfigMsg language format. Language was allowed but the id unknown: "+params);
								}
								break;
							}
						}
						if(!languageFound) {
							updateGeneralParamIfNecessery(57, Languages.UNKNOWN.getId());
							logger.warn("Error in ConfigMsg language format or illegal language: "+params);
						}
					}
					else {
						logger.warn("Error in ConfigMsg language format: "+params);
					}
				}
			}
			else
			{
				logger.warn("Error in ConfigMsg format: "+params);
			}
		}
		else
		{
			logger.warn("Unknown ConfigMsg: " + header);
		}
	}
	
	
    @Override
    public String getFirmwareVersion() {
    	// Prefers the main board version from config replies; until one arrives, the superclass
    	// answer is used.
    	if(m_currentVersionText.containsKey(MAINBOARD)) {
    		return m_currentVersionText.get(MAINBOARD);    		
    	}
    	return super.getFirmwareVersion();
    }
    
    /**
     * Uses the same status handling as parseFirmwareUploadReply for the update request, without
     * touching the version maps. It sets the shared flag and wakes any thread waiting on this
     * unit.
     */
    private synchronized void parseFirmwareUpdateReply(String header, String params)
    {
		String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in Firmware update reply format: "+params);
			return;
		}
		logger.debug("Romexis received firmware update reply from Sovereign Classic.");
		String status = null;
		
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				// Find the status -> ok / error
				if (pair.key.equals("status"))
				{
					status = pair.strValue; 
				}
			}
		}
		if(status.equals("ok"))
		{
			continueWithFirmwareUpload = true;
			logger.debug("Update is ok.");
		}
		else
		{
			continueWithFirmwareUpload = false;			
		}
		notifyAll();
    }
    
    /**
     * Stores the version reported for device info= in m_currentVersionText; a message lacking
     * either info or version changes nothing.
     */
    private void parseAndHandleEventConfigEvent(String header, String params) {
    	String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in Event config format: "+params);
			return;
		}
		String info = null;
		String version = null;
		String status = null;
		
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				// Find the status -> ok / error
				if (pair.key.equals("status"))
				{
					status = pair.strValue; 
				}
				else if (pair.key.equals("version"))
				{
					version = pair.strValue; 
				}
				else if (pair.key.equals("info"))
				{
					info = pair.strValue; 
				}
			}
		}
		if(info != null && version != null) {
			m_currentVersionText.put(info, version);
		}
    }
    
    private synchronized void parseAndHandleFirmwareUpdateEvent(String params) {
    	String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in Firmware update format: "+params);
			return;
		}
		// The first update event, while the old map is empty, freezes the current versions as the
		// old ones. Later changes to the current map then do not alter what oldversion= reports.
		if(m_oldVersionText.isEmpty()) {
			//First update event, copy old version information
			m_oldVersionText.putAll(m_currentVersionText);
		}
		Integer progressValue = null;
		String status = null;
		String info = null;
		String newVersion = null;
		String oldVersion = null;
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				if (pair.key.equals("progress"))
				{
					progressValue = Integer.parseInt(pair.strValue); 
				}
				else if (pair.key.equals("status"))
				{
					status = pair.strValue; 
				}
				else if (pair.key.equals("newversion"))
				{
					newVersion = pair.strValue; 
				}
				else if (pair.key.equals("oldversion"))
				{
					oldVersion = pair.strValue; 
				}
				else if (pair.key.equals("info"))
				{
					info = pair.strValue; 
				}
			}
		}
		DentalUnitEvent event = null;
		if(info != null) {
			if(newVersion != null) {
				m_newVersionText.put(info, newVersion);
			}
			if(status != null) {
				m_subDeviceStatusText.put(info, status);
			}
			if(progressValue != null) {
				m_subDeviceProgress.put(info, progressValue);
			}
			// Progress and status are remembered per device, so a message carrying only status=
			// still uses the device's last progress. With no progress ever seen for the device,
			// nothing is sent.
			if(m_subDeviceProgress.containsKey(info)) {
				progressValue = m_subDeviceProgress.get(info);
			}
			if(progressValue == null) {
				return;
			}
			if(m_subDeviceStatusText.containsKey(info)) {
				status = m_subDeviceStatusText.get(info);
			}
			else {
				status = "";
			}
			DentalUnitEvent.Types type = DentalUnitEvent.Types.FIRMWARE_UPGRADE_IN_PROGRESS;
			// For the main unit, progress 100 means success and status error means failure;
			// anything else stays in progress. The text becomes the status followed by the main
			// board's new and old versions. Example: status ok, new version B and old version A
			// give "ok newversion=B oldversion=A".
			if(info.equals("unit")) {
				if(progressValue != null && progressValue.intValue() == 100) {
					type = DentalUnitEvent.Types.FIRMWARE_UPGRADE_SUCCESS;
				}
				else {
					if(status.equals("error")) {
						type = DentalUnitEvent.Types.FIRMWARE_UPGRADE_FAILED;
					}
				}
				if(m_newVersionText.containsKey(MAINBOARD)) {
					status += " " + "newversion" + "=" + m_newVersionText.get(MAINBOARD);
				}
				if(m_oldVersionText.containsKey(MAINBOARD)) {
					status += " " + "oldversion" + "=" + m_oldVersionText.get(MAINBOARD);
				}
				event = new DentalUnitEvent(this, type, progressValue.intValue(), status, m_sendAllEvents);
			}
			else {
				if(m_newVersionText.containsKey(info)) {
					status += " " + "newversion" + "=" + m_newVersionText.get(info);
				}
				if(m_oldVersionText.containsKey(info)) {
					status += " " + "oldversion" + "=" + m_oldVersionText.get(info);
				}
				event = new DentalUnitEvent(this, DentalUnitEvent.Types.FIRMWARE_UPGRADE_STATUS_SUB_DEVICE, progressValue.intValue(), info, status, m_sendAllEvents);
			}
		}
		else {
			logger.info("Error in firmware update event : Unknown info (device)");
		}
		if(event != null) {
			addDentalUnitEvent(event);
		}
    }
    
    /**
     * Returns at once. The upload runs on a new thread that reports 1 of 100 before starting and 5
     * of 100 afterwards; later progress comes from update events. The worker's run is synchronized
     * on the anonymous Runnable, not on this unit; the unit's monitor is taken inside
     * uploadFirmwareFile.
     */
    @Override
	public synchronized void updateUnitFirmware(final File firmwareFile, final FirmwareUpdateListener listener) throws IOException {
    	this.firmwareUpdateListener = listener;
		
    	Thread updateThread = new Thread(null, new Runnable() {
    		public synchronized void run() {
    			try {
    				firmwareUpdateListener.updateProgressed(1, 100, "Firmware File Upload In Progress", true, false);
    				boolean succesful = false;
    				try {
    					succesful = uploadFirmwareFile(firmwareFile);
    				} catch (GARREREXException e) {
    					logger.debug("Failed sending firmware file.", e);
    					succesful = false;
    				}
    				if (succesful) {
    					firmwareUpdateListener.updateProgressed(5, 100, "Firmware File Uploaded", true, false);
    				} else {
    					firmwareUpdateListener.updateProgressed(5, 100, "Firmware File Upload Failed", false, false);
    					// After a failed upload the listener field is cleared.
    					firmwareUpdateListener = null;
    				}
    			} catch(Exception e) {
    				logger.debug(e.getMessage(),e);
    				firmwareUpdateListener.updateProgressed(5, 100, "Firmware Update Failed", false, false);
    			}
    		}
    	}, "Sovereign Classic firmware upload thread");
    	updateThread.start();
    }
    
    @Override
    protected synchronized boolean uploadFirmwareFile(File fileToUpload) throws GARREREXException {
    	Msg msg = MsgFactory.getMessage("req.firmware.upload");
		// Cleared before sending so that only a reply to this request can set it.
		continueWithFirmwareUpload=false;
		m_conn.sendMessage(msg);			
		// wait releases this unit's monitor so the handler thread can run
		// parseFirmwareUploadReply. It returns after notifyAll or after 3000 ms, and either way
		// only the flag decides whether to go on.
		try {
			//Wait maximum of 3 seconds for the reply.
			wait(3000);
		} catch (InterruptedException e) {
			logger.debug("The upload firmware request was answered.");
		}
		if(!continueWithFirmwareUpload)
		{
			//Unit did not answer or upload is not possible.
			logger.debug("Unit didn't respond to firmware upload request or upload is not possible.");
			throw new GARREREXException("Unit didn't respond to firmware upload request or upload is not possible.");
		}
		// Reset again so the next reply starts from false.
		continueWithFirmwareUpload = false;
		
		// A null file fails only after the unit has granted the upload.
		if(fileToUpload == null)
		{
			return false;
		}
		
		boolean fileUploadOK = false;
		ScpTo overScp = new ScpTo();
		logger.debug("SCP send started");
		// Copies the file by SCP to /tmp on the unit under the same file name, using a fixed user
		// name and the unit address from the connection.
		fileUploadOK = overScp.sendOverSCP("romexis", m_conn.getUnitAddress(false), fileToUpload.getAbsolutePath(), "/tmp/" + fileToUpload.getName()  );			
		if (!fileUploadOK)
		{
			return false;
		}
    	// The checksum covers the whole local file. Full 256-byte blocks are added at once and any
    	// shorter read byte by byte, which gives the same CRC32 as adding the file in one piece.
    	// Example: a 600-byte file is read as 256, 256 and 88 bytes, and the last 88 bytes are
    	// added one at a time.
    	CRC32 crc = new CRC32();
    	InputStream input = null;
    	try 
    	{
    		final int BYTE_BLOCK_SIZE = 256;
    		logger.debug("CRC calculation started");
    		input = new FileInputStream(fileToUpload);
    		int length = -1;
    		byte[] bytes = new byte[BYTE_BLOCK_SIZE];
    		while((length = input.read(bytes,0,bytes.length)) != -1){
    			if (length < bytes.length){
    				for (int index = 0; index < length; index++)
    					crc.update(bytes[index]);
    			}
    			else {
    				crc.update(bytes);
    			}
    		}
    		logger.debug("CRC calculation ready : " + crc.getValue() + " : used byte block size: " + BYTE_BLOCK_SIZE);
    	} catch (IOException e) {
    		logger.debug(e.getMessage(),e);
		} finally {
			// The stream is closed in finally whether or not reading failed; a failing close is
			// only logged.
			if(input != null) {
				try {
					input.close();
				} catch(IOException e) {
					logger.debug(e.getMessage(),e);
				}
			}
		}
    	// The update request names the remote path and crc32= followed by the decimal value of
    	// CRC32.getValue. Returning true only means the request was sent; the outcome arrives as
    	// update events.
    	msg = MsgFactory.getMessage("req.firmware.update: file=/tmp/" + fileToUpload.getName() + " " + "crc32"+"="+crc.getValue());
    	m_conn.sendMessage(msg);
    	return true;
    }
    
    @Override
	protected void parseInstrumentMsg(String header, String params) {
		String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in InstrMsg format: "+params);
			return;
		}
		
		String info = null;
		String slot = null;
		String instrId = null;
		String settId = null;
		String value = null;
		String strValue = null;
		String units = null;
		String console = null;
		
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				if (pair.key.equals("info"))
				{
					info = pair.strValue;
				}
				else if (pair.key.equals("slot"))
				{
					slot = pair.strValue;
				}
				else if (pair.key.equals("id"))
				{
					instrId = pair.strValue;
				}
				else if (pair.key.equals("val"))
				{
					value = pair.strValue;
				}
				else if (pair.key.equals("sval"))
				{
					strValue = pair.strValue;
				}
				else if (pair.key.equals("sid"))
				{
					settId = pair.strValue;
				}
				else if (pair.key.equals("units"))
				{
					units = pair.strValue;
				}
				else if (pair.key.equals("console"))
				{
					console = pair.strValue;
				}
			}
		}
		
		// console=, info= and slot= are required. The slot is shifted by the chosen console's
		// offset before use.
		if (console == null || info == null || slot == null)
		{
			logger.warn("Error in InstrMsg format, no console, info or slot params: "+params);
			return;
		}
		
		InstrConsoleStateClassic currentConsole = null;
		
		if (console != null)
		{
			if (console.equals("dentist"))
			{					
				currentConsole = m_instrConsole;				
			}
			else if (console.equals("assistant"))
			{
				currentConsole = m_instrConsoleNurse;
			}
			else if (console.equals("virtual"))
			{
				currentConsole = m_instrConsoleVirtual;
			}
		}
		if (currentConsole == null)
		{
			logger.warn("Invalid instr msg, no valid console param!");
			return;
		}
		
		int nSlot = Integer.parseInt(slot)+currentConsole.getSlotOffset();
		// run sits in its own if: it sets instrument power from val=, and control then also passes
		// through the chain below, where no other info value matches.
		if (info.equals("run"))
		{
			if (value != null)
			{
				int nPower = Integer.parseInt(value);
				currentConsole.setInstrPower(nSlot, nPower);
			}
			else
			{
				logger.warn("Invalid instr msg, no val param!");
			}
		}
		// open and close map the unit's instrument id through mapInstrIdToGarrerexId before
		// activating or deactivating that instrument. insert does the same to place an instrument,
		// and remove puts id 0 in the slot.
		if (info.equals("open"))
		{					
			int nId = Integer.parseInt(instrId);
			nId = mapInstrIdToGarrerexId(nId);
			currentConsole.instrumentActivated(nSlot,nId);
		}
		else if (info.equals("close"))
		{
			int nId = Integer.parseInt(instrId);
			nId = mapInstrIdToGarrerexId(nId);
			currentConsole.instrumentInactivated(nSlot,nId);
		}
		else if (info.equals("insert"))
		{
			if (instrId != null)
			{
				int nId = Integer.parseInt(instrId);
				nId = mapInstrIdToGarrerexId(nId);
				currentConsole.instrChanged(nSlot,nId);
			}
			else
			{
				logger.warn("Invalid insert msg, no id param!");
			}
		}
		else if (info.equals("remove"))
		{
			currentConsole.instrChanged(nSlot,0);
		}
		
		else if (info.equals("pause")) {
			// pause, save, scan, createModel, statusUp and statusDown each forward a request for
			// the slot to the console.
			currentConsole.requestFreeze(nSlot);					
		}		

		else if (info.equals("save")) {
			currentConsole.requestSave(nSlot);					
		}

		else if (info.equals("scan")) {
			currentConsole.requestScan(nSlot);					
		}

		else if (info.equals("createModel")) {
			currentConsole.requestCreateModel(nSlot);					
		}

		else if (info.equals("statusUp")) {
			currentConsole.requestStatusUp(nSlot);					
		}

		else if (info.equals("statusDown")) {
			currentConsole.requestStatusDown(nSlot);					
		}
		
		else if (info.equals("setting")) 
		{
			// Settings keep the raw strings; parseInstrSettingMsg parses them.
			parseInstrSettingMsg(currentConsole, slot, instrId, settId, value, strValue, units);		
		}
		
	}
	
	/**
	 * A setting is passed on only when sid= is present and not negative. A missing val= is passed
	 * as -1, and the string value and units go through unchanged. Both the instrument id and the
	 * slot must be present.
	 */
	private void parseInstrSettingMsg(InstrConsoleState currentConsole,String slot, String instrId, String settId, String intValue, String strValue, String units)
	{
		if (instrId == null || slot == null)
		{
			logger.warn("Error in InstrSettMsg format, instr id or slot id missing");
		}
		else
		{
			int nSlot = Integer.parseInt(slot);
			int nValue = -1;
			int nSettId = -1;
			if (settId!=null)
			{
				nSettId = Integer.parseInt(settId);
			}
			if (intValue != null)
			{
				nValue = Integer.parseInt(intValue);
			}
			if (nSettId >= 0)
			{						
				currentConsole.instrSettingChanged(nSlot,nSettId,nValue,strValue,units);
			}
		}
	}
	
	/**
	 * Is given file suitable firmware file
	 * @param firmwareFile Firmware file to check
	 * @return True if the file is suitable
	 */
	@Override
	public boolean isFirmwareCompatible(File firmwareFile){
		// The name test ignores case and checks only the ending, so both .IMG and .tar pass. The
		// length limit is MAX_FIRMWARE_FILESIZE inclusive, and a missing path or a directory
		// fails.
		if(firmwareFile != null && firmwareFile.isFile()) {
			if(firmwareFile.getName().toLowerCase().endsWith("img") || firmwareFile.getName().toLowerCase().endsWith("tar")) {
				if(firmwareFile.length() <= MAX_FIRMWARE_FILESIZE) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public DentalUnitSettings getUserSettings() {
		return null;
	}

	@Override
	public boolean setUserSettings(DentalUnitSettings settings) throws GARREREXException 
	
	{
		// Routes to setSettings, which for this unit shows a warning dialog and returns false.
		return setSettings(settings,null);
		
	}

	@Override
	public DentalUnitSettings getConfigurationSettings() {
		return null;
	}

	@Override
	public boolean setConfigurationSettings(DentalUnitSettings settings) throws GARREREXException {
		return setSettings(null,settings);
	}

	@Override
	public synchronized boolean setSettings(
				DentalUnitSettings userSettings,
				DentalUnitSettings configurationSettings)
				throws GARREREXException 
	{
		// Blocks the calling thread on a modal warning dialog with no parent window, then reports
		// that nothing was uploaded.
		JOptionPane.showMessageDialog(null, "Settings upload not supported for unit " + getUnitName(), "Warning", JOptionPane.WARNING_MESSAGE);
		return false; //Not supported currently!
	}
	
	@Override
	public DentalUnitSettings getCalibrationSettings() {
		return null;
	}
	
	@Override
	public void setCalibrationSettings(DentalUnitSettings calibrationSettings) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public InstrumentConsole[] getInstrConsoles()
	{
		InstrumentConsole[] consoles = null;
		// The dentist console always comes first, followed by the assistant and then the virtual
		// console when their init messages have arrived; the array length is 1 to 3.
		if (m_hasNurseConsole && m_hasVirtualConsole)
		{
			consoles = new InstrumentConsole[3];
			consoles[0] = m_instrConsole;
			consoles[1] = m_instrConsoleNurse;
			consoles[2] = m_instrConsoleVirtual;
		} 
		else if (m_hasNurseConsole)
		{
			consoles = new InstrumentConsole[2];
			consoles[0] = m_instrConsole;
			consoles[1] = m_instrConsoleNurse;
		}
		else if (m_hasVirtualConsole)
		{
			consoles = new InstrumentConsole[2];
			consoles[0] = m_instrConsole;
			consoles[1] = m_instrConsoleVirtual;
		}
		else
		{
			consoles = new InstrumentConsole[1];
			consoles[0] = m_instrConsole;
		}
		
		return consoles;
	}
	
	
	public InstrConsoleStateClassic getDentistConsole()
	{
		return m_instrConsole;
	}
	public InstrConsoleStateClassic getAssistantConsole()
	{
		return m_instrConsoleNurse;
	}
	public InstrConsoleStateClassic getVirtualConsole()
	{
		return m_instrConsoleVirtual;
	}
	
    /**
     * Handle chair msg.
     * header -> event.status.chair / rep.status.chair
     * params -> source={backrestangle | chairswivel | chairlift | bowlhome} val=%d
     * @param header
     * @param params
     */
	@Override
	protected void parseChairMsg(String header, String params)
	{
		String[] parTable = params.split(" ");
		if(parTable.length == 0)
		{
			logger.warn("Error in ChairMsg format: "+params);
			return;
		}
		
		String source = null;
		String value = null;
		
		for(String param : parTable)
		{
			KeyValuePair pair = parseStringParam(param);
			if(pair != null)
			{
				//find chair source
				if (pair.key.equals("source"))
				{
					source = pair.strValue;
				}
				//find message value
				else if (pair.key.equals("val"))
				{
					value = pair.strValue;
				}
			}
		}
		
		//check source and value
		if(source == null || value == null)
		{
			logger.warn("Error in ChairMsg format, no source or value params: "+params);
			return;
		}
		
		// Each source writes only when its value has changed, each under its own parameter id: 22
		// backrest, 53 swivel, 21 lift, 54 bowl.
		int nValue = Integer.parseInt(value);
		//assert all values from msg
		if(source.equals("backrestangle"))
		{
			if (nValue != m_chair.backrestAngle)
			{
				m_chair.backrestAngle = nValue;
				m_UnitParamValues.put(22,m_chair.backrestAngle);
				//set legrest angle
				m_chair.legrestAngle = calcLegrestAngle(nValue);
				// Whenever the backrest changes, the legrest angle is derived from it and stored
				// as parameter 25.
				m_UnitParamValues.put(25,m_chair.legrestAngle);
			}
		}
		else if(source.equals("chairswivel"))
		{
			if (nValue != m_chair.chairSwivel)
			{
			    m_chair.chairSwivel = nValue;
			    m_UnitParamValues.put(53,m_chair.chairSwivel);
			}
		}
		else if(source.equals("chairlift"))
		{
			if (nValue != m_chair.chairLift)
			{
				m_chair.chairLift = nValue;
				m_UnitParamValues.put(21,m_chair.chairLift);
			}
		}
		else if(source.equals("bowlhome"))
		{
			if (nValue != m_chair.bowlAngle)
			{
				// Parameter 54 receives 180 for a reported 0 and 0 for any other reported value.
				if (nValue == 0)
				{
					m_chair.bowlAngle = 180;
				}
				else
				{
					m_chair.bowlAngle = 0;
				}
				m_UnitParamValues.put(54,m_chair.bowlAngle);
			}
			m_chair.bowlAngle = nValue;
		}
	}

	/**
	 * Calculate legrest angle from backrestangle 
	 * @return legrest angle
	 */
	protected static int calcLegrestAngle(int backrestAngle) 
	{
		// The result is -backrestAngle - 50. Example: backrest 200 gives -250, and backrest -40
		// gives -10. Inputs below -60 or above 800 are replaced first and end up as -3650 and
		// 3550.
		int aLegrest = 0;
		
		if (backrestAngle < -60)
		{
			logger.warn("Backrest angle too deep?! : "+backrestAngle);
			backrestAngle = 3600;
		}
		
		if (backrestAngle > 800)
		{
			logger.warn("Backrest angle too small?! : "+backrestAngle);
			backrestAngle = -3600;
		}
		
		if (backrestAngle < 0) {
				int factor = -1;
				aLegrest = (-1) * backrestAngle - 50;
		}
		else {
				int factor = -1;
				aLegrest = (-1) * backrestAngle - 50;
		}

		return aLegrest;
	}
	
	/**
	 * Create DentalUnitEvents from new values
	 */
	@Override
	protected void checkChangesAndCreateEvents()
	{
		// m_sendAllEvents is consumed here. When set, every current value is sent once and the
		// flag is cleared, so later passes send only differences.
		boolean all = m_sendAllEvents;
		m_sendAllEvents = false;
		
		//help msgs
		if (m_helps != null)
		{
			// Help codes use the same new-or-all choice as errors, but negated help codes produce
			// no event.
			LinkedList<Integer> errMsgs = null;
			if (all)
				errMsgs = m_helps.getAllAsserted();
			else
				errMsgs = m_helps.getNewAsserted();
			
			for (Integer errCode : errMsgs)
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.HELP_CODE_CHANGED, errCode, all);
				addDentalUnitEvent(e);
			}
		}
		
		//error msgs
		if (m_errors != null)
		{
			LinkedList<Integer> errMsgs = null;
			if (all)
				errMsgs = m_errors.getAllAsserted();
			else
				errMsgs = m_errors.getNewAsserted();
					
			for (Integer errCode : errMsgs)
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED, errCode, all);
				addDentalUnitEvent(e);
			}
			
			// Negations are always reported from the newly negated set, with the send-all marker
			// false, even on a send-all pass.
			LinkedList<Integer> negatedMsgs = m_errors.getNewNegated();
			
			for (Integer negCode : negatedMsgs)
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED, negCode, false);
				addDentalUnitEvent(e);
			}
		}
		
		if (m_general != null && m_generalOld != null)
		{
			// Light level is compared with the snapshot and sent with its value.
			if (all || (m_general.operatingLight != m_generalOld.operatingLight))
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.OPLIGHT_LEVEL_CHANGED, m_general.operatingLight, all);
				addDentalUnitEvent(e);
			}
		}
		
		// Each chair value is compared with the snapshot taken at the end of the previous handler
		// pass. Swivel and bowl changes send events with value 0, while backrest, lift and legrest
		// carry their values.
		if (m_chair != null && m_chairOld != null)
		{
			if (all || (m_chair.backrestAngle != m_chairOld.backrestAngle))
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CHAIR_BACKREST_ANGLE, m_chair.backrestAngle, all);
				addDentalUnitEvent(e);
			}
			if (all || (m_chair.chairLift != m_chairOld.chairLift))
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CHAIR_SEAT_HEIGHT, m_chair.chairLift, all);
				addDentalUnitEvent(e);
			}
			// TODO: These should be separated.
			boolean swivelsChanged = (m_chair.chairSwivel != m_chairOld.chairSwivel);
			if (all || swivelsChanged)
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.SWIVELS_CHANGED, 0, all);
				addDentalUnitEvent(e);
			}
			if (all || (m_chair.bowlAngle != m_chairOld.bowlAngle))
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CUSPIDOR_STATE_CHANGED, 0, all);
				addDentalUnitEvent(e);
			}
			
			if (all || (m_chair.legrestAngle != m_chairOld.legrestAngle))
			{
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CHAIR_LEGREST_ANGLE, m_chair.legrestAngle, all);
				addDentalUnitEvent(e);
			}
		}
		
		// Each console builds its own event list against its snapshot; a null list is skipped.
		if (m_instrConsole != null && m_instrConsoleOld != null)
		{
			LinkedList<DentalUnitEvent> events = m_instrConsole.compareAndCreateEvents(this, m_instrConsoleOld, all);
			if (events != null)
				for (DentalUnitEvent e : events)
					addDentalUnitEvent(e);
		}
		
		if (m_instrConsoleNurse != null && m_instrConsoleNurseOld != null)
		{
			LinkedList<DentalUnitEvent> events = m_instrConsoleNurse.compareAndCreateEvents(this, m_instrConsoleNurseOld, all);
			if (events != null)
			{
				for (DentalUnitEvent e : events)
					addDentalUnitEvent(e);
			}
		}
		
		if (m_instrConsoleVirtual != null && m_instrConsoleVirtualOld != null)
		{
			LinkedList<DentalUnitEvent> events = m_instrConsoleVirtual.compareAndCreateEvents(this, m_instrConsoleVirtualOld, all);
			if (events != null)
				for (DentalUnitEvent e : events)
					addDentalUnitEvent(e);
		}
		
	}
    
	public int getParamValue(int parameterName)
	{
		// -1 means no value is stored for that parameter. parseChairMsg writes to this map, and it
		// is also handed to the live consoles.
		if (m_UnitParamValues.containsKey(parameterName))
		{
			Integer val = m_UnitParamValues.get(parameterName);
			return val.intValue();
		}
		return -1;
	}
	
    @Override
    protected DentalUnitEvent newEvent(DentalUnitEvent.Types eventType, int eventValue, boolean all)
    {
    	// Every event built here names this unit as its source.
    	return new DentalUnitEvent(this, eventType, eventValue, all);
    }
    
    private class MsgHandler implements Runnable
    {    
    	public void run()
    	{
    		// Runs connection setup on this thread; initialize watches the result through
    		// m_connectionEstablished.
    		m_connectionEstablished = establishConnection( CONN_ESTABLISHED_TIMEOUT);
    		if (!m_connectionEstablished)
    		{
    			logger.warn("MsgHandler: connection establishment failed! aborting.");
    			try {closeConnection(); }catch (IOException ex1) {logger.warn("closeConnection problem: ",ex1);}
    			connectionLost();
    			return;
    		}
    	
	    	logger.trace("starting eventdispatchThread");
	    		
	    	// The heartbeat clock restarts after setup, so time spent connecting does not count
	    	// against the first liveness check.
	    	m_lastHeartBeatTimestamp = System.currentTimeMillis();
    	
	    	//enter the message handling loop
    		
	    	try
	    	{
	    		boolean connectionLost;
	    		while(true)
	    		{	    		
	    		    connectionLost = false;
		    		// Each pass takes whatever messages the connection has gathered. Only string
		    		// messages are handled, and the internal closed marker ends the loop after the
		    		// rest of this pass has run.
		    		LinkedList<Msg> events = m_conn.getMessages();
		    		
		    		if (events.size() > 0)
		    		{
			    		for (Msg event : events)
			    		{
			    			if (event.isString())
			    			{
			    				String strEvent = event.getStringData();
			    				if (strEvent.equals("event.internal.conn.closed"))
			    				{
			    					logger.trace("msg connection lost");
			    					connectionLost = true;
			    				}
			    				else
			    				{
			    					handleStringMsg(strEvent);
			    				}
			    			}
			    		}
		    		}
			    	
			    	// Order matters here: diff first, then copy live into Old, so the next pass
			    	// reports only changes made after this point.
			    	checkChangesAndCreateEvents();
		    		
			    	//copy old values
			    	m_chairOld.copyValues(m_chair);
			    	m_instrConsoleOld.copyValues(m_instrConsole);
			    	m_instrConsoleNurseOld.copyValues(m_instrConsoleNurse);
			    	m_instrConsoleVirtualOld.copyValues(m_instrConsoleVirtual);			    	
			    	m_generalOld.copyValues(m_general);
			    	
	    			//should post any remaining events (if any).
				    //This is needed because some operations which send msgs to the unit
			    	//can cause events to be dispatched without any new event msgs received.
			    	postDentalUnitEvents();
	    			
					// The loop ends when the closed marker arrived or the rate-limited liveness
					// check fails.
					boolean alive = heartBeatAliveCheck();
	    			
					if (connectionLost  || !alive)
					{
						logger.warn("Connection lost, exiting");
						 break;
					}
	    		}
	    	}
	    	catch(Exception e) {
	    		// Any exception thrown while handling messages ends the loop the same way as a
	    		// lost connection.
	    		logger.warn("Not handled exception : close connection ");
    			logger.warn(e.getMessage(), e);
    		}
	    	
			// On every exit from the loop, the connection is closed and connectionLost is
			// reported.
			try {closeConnection(); } catch (IOException ex1) {logger.warn("closeConnection failed, already closed? : ",ex1);}
			connectionLost();
    	}
    }
}
