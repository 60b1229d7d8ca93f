/*
 * Turns text messages from a mill connection into dental unit events for registered listeners.
 * initialize stores the connection and starts a MsgHandler thread. That thread polls for messages,
 * parses "event.status.mill" strings into key=value pairs, queues the resulting events and
 * delivers them to listeners on each pass; it also checks liveness every 18 seconds. Job status,
 * name and time persist across messages in fields, so one message's events can depend on earlier
 * ones. The queue and listener list are shared through synchronized methods, and closeConnection
 * ends the loop by setting m_connectionLost.
 */
package valvirex;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.Msg;
import garrerex.Unit;
import garrerex.UnitConnection;
import garrerex.UnitDebugMessage;
import garrerex.exceptions.GARREREXException;

import beltalio.UIFactory;

public class PlanMill40 implements MillUnit {

	private static final long serialVersionUID = -477391268040468476L;

	private static final Logger logger = Logger.getLogger(PlanMill40.class);

	// status variables
	boolean m_connectionEstablished = false;

	// heartbeat
	long m_lastHeartBeatTimestamp = 0;
	// heart beat interval ms
	private static final long HEARTBEAT_CHECK_INTERVAL = 18000;

	/** connection used for communication */
	private PlanMillConnectionImpl m_conn = null;

	/** unit name affected by the user. */
	private String m_unitName = "PlanMill";

	/**
	 * Last reported mill id; a DEVICE_ID_CHANGED event is queued only when an incoming MILL_ID
	 * differs from it.
	 */
	private String m_millID = "";
	// job id of current job
	private String m_jobID = "";
	// mill status
	private String m_jobStatus = "";
	// job name (Crown, Inlay)
	private String m_jobName = "";
	// mill job time
	private int m_jobTime = 0;

	// connection lost flag, used in the read thread to prevent
	// connection lost to get posted several times
	boolean m_connectionLost = false;

	// send all events flags
	boolean m_sendAllEvents = false;

	// dental events queue
	private transient LinkedList<DentalUnitEvent> m_eventQueue = new LinkedList<DentalUnitEvent>();

	/** list of dental event listeners */
	private transient ArrayList<DentalUnitEventListener> m_listeners = new ArrayList<DentalUnitEventListener>();

	/**
	 * A null or empty name keeps the default "PlanMill".
	 */
	public PlanMill40(String unitName) {
		if ((unitName != null) && !unitName.equals("")) {
			m_unitName = unitName;
		}
	}

	@Override
	public void initialize(UnitConnection connection) throws IOException {
		// The connection must be a PlanMillConnectionImpl or the cast throws; isConnected,
		// getUnitAddress and closeConnection all dereference m_conn, so initialize must run before
		// them.
		m_conn = (PlanMillConnectionImpl) connection;

		// by default assume connection is ok (later thread tests it)
		m_connectionLost = false;

		Thread msgHandlerThread = new Thread(null, new MsgHandler(),
				"PlanMill-" + m_lastHeartBeatTimestamp);
		msgHandlerThread.start();
	}

	/**
	 * Runs for the life of one connection: it announces CONNECTION_ESTABLISHED, loops until the
	 * connection is lost, then closes and reports the loss, all on this thread.
	 */
	private class MsgHandler implements Runnable {
		public void run() {
			m_connectionEstablished = true;

			logger.trace("starting eventdispatchThread");

			addDentalUnitEvent(new DentalUnitEvent(PlanMill40.this, DentalUnitEvent.Types.CONNECTION_ESTABLISHED,
					0, false));

			// Starting the timer here puts the first isAlive check 18 seconds after the thread
			// starts.
			m_lastHeartBeatTimestamp = System.currentTimeMillis();			

			// event loop
			while (!m_connectionLost) {
				// Only string messages are handled; other messages in the batch are skipped.
				LinkedList<Msg> events = m_conn.getMessages();
				if (events.size() > 0) {
					for (Msg event : events) {
						if (event.isString()) {
							String strEvent = event.getStringData();
							handleStringMsg(strEvent);
						}
					}
				}

				// post all new events
				postDentalUnitEvents();

				// check the heart beat.
				boolean alive = true;

				long curMs = System.currentTimeMillis();

				// check if more time than the expected heart beat interval from
				// last check has passed.
				if ((curMs - m_lastHeartBeatTimestamp) > HEARTBEAT_CHECK_INTERVAL) {
					alive = m_conn.isAlive();
					if (!alive)
						logger.warn("Heartbeat is lost!");

					m_lastHeartBeatTimestamp = curMs;
				}

				// m_connectionLost can become true during this pass when handleStringMsg sees
				// "event.internal.conn.closed" and calls closeConnection.
				if (m_connectionLost || !alive) {
					logger.warn("Connection lost, exiting");
					break;
				}
			} // end of while

			try {
				// If the loop ended on a failed heartbeat, the flag is still false, so this posts
				// CONNECTION_LOST; if it ended on the flag, nothing is posted again.
				closeConnection();
			} catch (IOException e1) {
				logger.warn("closeConnection failed, already closed? : ", e1);
			}

			// handle connection loss in this thread
			connectionLost();
		}
	}

	/**
	 * Splits at the first colon: "event.status.mill: notification=X JOB_NAME=Crown" gives header
	 * "event.status.mill" and params "notification=X JOB_NAME=Crown". Headers not starting with
	 * "event" are dropped.
	 */
	public void handleStringMsg(String msg) {
		
		logger.debug("String msg received: " + msg);
		
		if (msg == null)
			return;
		
		else if (msg.startsWith("event.internal.conn.closed")) {
			try {
				closeConnection();
			} catch (IOException e) {
				logger.debug(e.getMessage(), e);
			}
			return;
		}

		int firstDelimiter = msg.indexOf(":");
		if (firstDelimiter < 0) {
			logger.warn("INVALID MSGTYPE: no event separator: " + msg);
			return;
		}

		String header = msg.substring(0, firstDelimiter).trim();
		String params = msg.substring(firstDelimiter + 1).trim();

		// handle different message types
		if (header.startsWith("event"))
			handleEventMessage(header, params, msg);

	}

	private void handleEventMessage(String header, String params, String msg) {

		// Prefix match, so longer headers that also contain "complete" or "started" reach the
		// parser, which uses those words for milling milestones.
		if (header.startsWith("event.status.mill")) {
			parseMillingMessage(header, params, msg);
		}
	}

	/**
	 * Collects values first, then queues events in a fixed order: device id, job time, status,
	 * collet, tank service, air pressure, tank water, left tool, right tool and job milestones.
	 * m_jobName is updated last, so operation texts built from the same message still use the
	 * previous job name.
	 */
	private void parseMillingMessage(String header, String params, String string) {

		String status = null;
		String collectState = null;
		String tankServiceState = null;
		String airPressureState = null;
		String tankWaterState = null;
		String leftToolState = null;
		String rightToolState = null;
		String errorMsg = null;
		String totalJobTimeSeconds = null;
		String jobName = null;
		String millId = null;

		// first split separate parameters
		String[] allParams = null;
		// values has only one parameter
		if (!params.contains("=")) {
			return;
		
		} else if (params.substring(params.indexOf("=") + 1).contains("=")) { // several key=value pairs separated by spaces
			allParams = params.split(" ");
		} else { // single key=value pair
			allParams = new String[1];
			allParams[0] = params;
		}

		// parse all parameters
		for (String event : allParams) {
			// Keys are matched by prefix and the first matching branch wins. The value is
			// everything after the first '=', and a repeated key keeps its last value. JOB_ID is
			// written straight to m_jobID without queuing an event.
			if (event.startsWith("notification")) {
				status = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith("MILL_ID")) {
				millId = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith("JOB_ID")) {
				m_jobID = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith("JOB_NAME")) {
				jobName = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith(DentalUnitEvent.Types.COLLET_STATE.getString())) {
				collectState = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith(DentalUnitEvent.Types.TANK_SERVICE_STATE.getString())) {
				tankServiceState = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith(DentalUnitEvent.Types.AIR_PRESSURE_STATE.getString())) {
				airPressureState = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith(DentalUnitEvent.Types.TANK_WATER_STATE.getString())) {
				tankWaterState = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith(DentalUnitEvent.Types.LEFT_TOOL_STATE.getString())) {
				leftToolState = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith(DentalUnitEvent.Types.RIGHT_TOOL_STATE.getString())) {
				rightToolState = event.substring(event.indexOf("=") + 1);
				
			} else if (event.startsWith("ERROR_MSG=")) {
				errorMsg = event.substring(event.indexOf("=") + 1);
			} else if (event.startsWith("TOTAL_JOB_TIME")) {
				totalJobTimeSeconds = event.substring(event.indexOf("=") + 1);
			}
		}

		// generate corresponding dental unit events to event queue

		if (millId != null && !m_millID.equals( millId)) {
			
			addDentalUnitEvent(new DentalUnitEvent(this,
					DentalUnitEvent.Types.DEVICE_ID_CHANGED, 0, millId, false));			
			m_millID = millId;
		}
		
		if (totalJobTimeSeconds != null) {
			// -1 stays when parsing fails, and with zero or negative times it leaves m_jobTime
			// unchanged, but the operation event below is still sent with the older time.
			int jobTime = -1;
			try {
				jobTime = Integer.parseInt(totalJobTimeSeconds);
			} catch (NumberFormatException e) {
				logger.warn(e.getMessage(), e);
			}
			if (jobTime > 0 && jobTime != m_jobTime) {
				m_jobTime = DentalUnitEvent.addSecondsToTime(Calendar.getInstance(), jobTime);
			}

			// send mill operation with the updated job time
			PlanMill40DiagnosticCodes.EventDefine def = PlanMill40DiagnosticCodes.getEventDefine("MILL_STATUS", m_jobStatus);
			if (def != null) {
				String operation = def.getValueText() + ":" + m_jobName;
				addDentalUnitEvent(new DentalUnitEvent(this,
						DentalUnitEvent.Types.DEVICE_OPERATION_CHANGED, m_jobTime, operation , false));
			}
		}

		if (status != null) {
			// Stored even when no define matches, so later job-time messages look up this unknown
			// status and queue nothing.
			m_jobStatus = status;

			// send mill status without content
			PlanMill40DiagnosticCodes.EventDefine def = PlanMill40DiagnosticCodes.getEventDefine("MILL_STATUS",	m_jobStatus);
			// A known status yields two events: its own type with the value index, then
			// DEVICE_OPERATION_CHANGED carrying "valueText:jobName" and m_jobTime.
			if (def != null) {
				addDentalUnitEvent(new DentalUnitEvent(this, def.getType(),	def.getValueIndex(), false));
			}
			
			// send mill status content event
			if (def != null) {
				String operation = def.getValueText() + ":" + m_jobName;
				addDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.DEVICE_OPERATION_CHANGED, m_jobTime, operation, false));
			}
		}
		
		if (collectState != null) {

			// send collet open/close event
			PlanMill40DiagnosticCodes.EventDefine def = PlanMill40DiagnosticCodes.getEventDefine("COLLET_STATE", collectState);
			if (def != null) {
				addDentalUnitEvent(new DentalUnitEvent(this, def.getType(),	def.getValueIndex(), false));
			}			
		}
		
		if (tankServiceState != null) {

			// send tank service event
			PlanMill40DiagnosticCodes.EventDefine def = PlanMill40DiagnosticCodes.getEventDefine("TANK_SERVICE_STATE", tankServiceState);
			if (def != null) {
				addDentalUnitEvent(new DentalUnitEvent(this, def.getType(),	def.getValueIndex(), false));
			}			
		}			
			
		if (airPressureState != null) {

			// send air pressure error
			PlanMill40DiagnosticCodes.EventDefine def = PlanMill40DiagnosticCodes.getEventDefine("AIR_PRESSURE_STATE",	airPressureState);
			if (def != null) {
				addDentalUnitEvent(new DentalUnitEvent(this, def.getType(),	def.getValueIndex(), false));
			}	
		}	
		
		if (tankWaterState != null) {

			// send tank water event
			PlanMill40DiagnosticCodes.EventDefine def = PlanMill40DiagnosticCodes.getEventDefine("TANK_WATER_STATE",	tankWaterState);
			if (def != null) {
				addDentalUnitEvent(new DentalUnitEvent(this, def.getType(),	def.getValueIndex(), false));
			}	
		}			
		if (leftToolState != null) {

			// send tool wear state change event
			PlanMill40DiagnosticCodes.EventDefine def = PlanMill40DiagnosticCodes.getEventDefine("LEFT_TOOL_STATE",	leftToolState);
			if (def != null) {
				addDentalUnitEvent(new DentalUnitEvent(this, def.getType(),	def.getValueIndex(), false));
			}	
		}					
		if (rightToolState != null) {

			// send rght tool change event
			PlanMill40DiagnosticCodes.EventDefine def = PlanMill40DiagnosticCodes.getEventDefine("RIGHT_TOOL_STATE",	rightToolState);
			if (def != null) {
				addDentalUnitEvent(new DentalUnitEvent(this, def.getType(),	def.getValueIndex(), false));
			}	
		}		
		// The name is stored whether or not the header has a milestone word. "complete" is tested
		// before "started", and names are matched by substring in the order Crown, Inlay, Onlay,
		// Veneer, Pontic, so "Crown Inlay" yields a crown event; other names queue nothing.
		if (jobName != null) {
			m_jobName = jobName;
			if( header.contains("complete")){
				DentalUnitEvent event = null;
				if (jobName.contains("Crown")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.CROWN_MILLING_FINISHED.getCode(), false);
				} else if (jobName.contains("Inlay")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.INLAY_MILLING_FINISHED.getCode(), false);
				} else if (jobName.contains("Onlay")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.ONLAY_MILLING_FINISHED.getCode(), false);
				}  else if (jobName.contains("Veneer")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.VENEER_MILLING_FINISHED.getCode(), false);
				}  else if (jobName.contains("Pontic")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.PONTIC_MILLING_FINISHED.getCode(), false);
				}
				if(event != null)
					addDentalUnitEvent(event);
			}
			else if( header.contains("started")) {
				DentalUnitEvent event = null;
				if (jobName.contains("Crown")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.CROWN_MILLING_STARTED.getCode(), false);
				} else if (jobName.contains("Inlay")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.INLAY_MILLING_STARTED.getCode(), false);
				} else if (jobName.contains("Onlay")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.ONLAY_MILLING_STARTED.getCode(), false);
				}  else if (jobName.contains("Veneer")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.VENEER_MILLING_STARTED.getCode(), false);
				}  else if (jobName.contains("Pontic")) {
					event = new DentalUnitEvent(this, DentalUnitEvent.Types.MILLING_EVENT, 
							DentalUnitEvent.MillingEventTypes.PONTIC_MILLING_STARTED.getCode(), false);
				}
				if(event != null)
					addDentalUnitEvent(event);
			}
		}			
	}
	
	
	/**
	 * Synchronized on this unit with postDentalUnitEvents, so events queued by closeConnection
	 * from another thread and by the handler thread share one FIFO queue.
	 */
	protected synchronized void addDentalUnitEvent(DentalUnitEvent event) {
		m_eventQueue.addLast(event);
	}
	
    /**
     * Drains the queue in arrival order, removing each event before delivery. Listeners are called
     * from last to first by index, which lets a listener remove itself during eventReceived
     * without another being skipped.
     */
    private synchronized void postDentalUnitEvents(){
        for (Iterator<DentalUnitEvent> itr = m_eventQueue.iterator(); itr.hasNext();)
        {
            DentalUnitEvent event = itr.next();
            itr.remove();
            ArrayList<DentalUnitEventListener> listeners = m_listeners;
            for(int i=listeners.size()-1; i>=0; i--){
            	DentalUnitEventListener el = listeners.get(i);
                if(el != null){
                	el.eventReceived(event);
                }
            }
        }
    }
	
	
	/** connection is lost, close it */
	private void connectionLost() {
		try {
			closeConnection();
		} catch (IOException e) {
			logger.debug(e.getMessage(), e);
		}
	}	
	
	@Override
	public String getClientVersion() {		
		return null;
	}

	@Override
	public String getBootloaderVersion() {		
		return null;
	}

	@Override
	public Unit.UnitTypes getUnitType() {

		return Unit.UnitTypes.PLANMECA_PLANMILL_40;
	}

	@Override
	public boolean isConnected() {
		return m_conn.isConnected();
	}

	/**
	 * CONNECTION_LOST is queued and delivered synchronously on the calling thread, and only while
	 * the flag is still false. Setting the flag afterwards ends the handler loop at its next
	 * check.
	 */
	@Override
	public void closeConnection() throws IOException {
		
		// notify all listeners that we lost the connection.
		if( !m_connectionLost) {
			addDentalUnitEvent( new DentalUnitEvent( this,
					DentalUnitEvent.Types.CONNECTION_LOST,0, false));
			postDentalUnitEvents();
		}			

		// we have noticed the lost connection
		m_connectionLost = true;

		m_conn.closeConnection();		
	}

	@Override
	public boolean pressKey(int key, int time) {
		// EMPTY
		return false;
	}

	@Override
	public void releaseKey() {
		// EMPTY
	}

	@Override
	public void postUpdateEvents() {
		// Only sets the flag; no events are queued or posted here.
		m_sendAllEvents = true;
	}

	@Override
	public void updateUnitFirmware(File firmwareFile, FirmwareUpdateListener listener)
			throws IOException {
		// EMPTY
	}

	@Override
	public String getFirmwareVersion() {		
		return "N/A";
	}

	@Override
	public boolean isFirmwareCompatible(File software) {
		// EMPTY
		return false;
	}

	@Override
	public synchronized void addEventListener( DentalUnitEventListener listener) {
		// Null and already registered listeners, as judged by equals, are ignored, so each
		// listener receives an event once.
		if( listener != null && !m_listeners.contains( listener)) {
			m_listeners.add( listener);
		}
	}

	@Override
	public synchronized void removeEventListener(
			DentalUnitEventListener listener) {
		if( listener != null)
			m_listeners.remove( listener);
	}

	@Override
	public synchronized void removeAllEventListeners() {
		// Replaces the list instead of clearing it, so a delivery already running on this thread
		// keeps iterating the old list through its local reference.
		m_listeners = new ArrayList<DentalUnitEventListener>();
	}

	@Override
	public boolean setUserSettings( DentalUnitSettings settings)
			throws GARREREXException, RemoteException {
		// EMPTY
		return false;
	}

	@Override
	public boolean setConfigurationSettings( DentalUnitSettings settings)
			throws GARREREXException, RemoteException {
		// EMPTY
		return false;
	}

	@Override
	public boolean setSettings( DentalUnitSettings userSettings,
			DentalUnitSettings configurationSettings) throws GARREREXException,
			RemoteException {
		// EMPTY
		return false;
	}

	@Override
	public String getUnitName() {
		return m_unitName;
	}

	@Override
	public String getUnitAddress(boolean includePort) {
		// Delegates to the connection; the no-argument form below asks for the address with its
		// port.
		return m_conn.getUnitAddress(includePort);
	}

	@Override
	public String getUnitAddress() {
		return getUnitAddress(true);
	}

	/**
	 * No UI factory is provided; getDebugMessage also returns null and the control panel type is
	 * 0.
	 */
	@Override
	public UIFactory getUIFactory() {
		return null;
	}

	@Override
	public UnitDebugMessage getDebugMessage() {
		return null;
	}

	@Override
	public int getControlPanelType() {
		return 0;
	}

}
