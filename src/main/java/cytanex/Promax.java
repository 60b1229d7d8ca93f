/*
 * Drives one connected imaging unit. initialize starts a background handler thread and waits for
 * it to finish a handshake; after that the thread keeps reading text messages from the connection
 * and turns them into state and queued DentalUnitEvent objects. Each text message is split at its
 * first colon into a header and parameters, then routed by header prefix to config, error or
 * imaging parsing. Config messages fill the name, type, version and sensor fields that the getters
 * read. Error messages update an ErrorState, whose new and current codes become diagnostic events
 * on each loop pass. Queued events are delivered under the object lock to registered listeners,
 * and any loss of connection ends with a CONNECTION_LOST event after which all listeners are
 * dropped.
 */
package cytanex;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.Msg;
import garrerex.ServerUnitConnection;
import garrerex.Unit;
import garrerex.UnitConnection;
import garrerex.UnitDebugMessage;
import garrerex.exceptions.GARREREXException;

import beltalio.UIFactory;

/**
 * pmu design:
 * jokainen yksikko on oma threadinsa (tai sitten voidaan laittaa aina helo)
 * 
 * pmu API: yksikko arraylist
 * aina kun luodaan yksikko, lisätään arraylistaan
 * 
 * yksikköolion pitäisi saada otsikkotiedot -> asetukset:
 * tila, nimi, tyyppi...
 * ja sitten sen pitäisi pystyä juoksuaikaisesti tietoa
 * 
 *
 */
public class Promax implements XrayUnit {
	private static final Logger logger = Logger.getLogger(Promax.class);
	/**
	 * Set only by initialize, which casts the given UnitConnection to this server-side type;
	 * getUnitAddress reads it without a null check, so initialize must run first.
	 */
	private transient ServerUnitConnection m_conn;
	/**
	 * Time of the last heartbeat check; it is reset in initialize, when the loop starts and after
	 * each check, not when messages arrive.
	 */
	private long m_lastHeartBeatTimestamp = 0;
	/**
	 * Minimum gap between isAlive calls in the message loop: 10 * 1000 = 10 000 ms.
	 */
	private static final long HEARTBEAT_CHECK_INTERVAL = 10*1000; //10s TODO? config
	/**
	 * Handshake time limit passed to establishConnection, 20 000 ms; initialize waits about as
	 * long on its own counter.
	 */
	private static final long CONN_ESTABLISHED_TIMEOUT = 20*1000; //20s msec 
	/**
	 * Set only when the config end marker arrives; the handshake loop runs until this becomes true
	 * or time runs out.
	 */
	private boolean m_configDataReceived = false; 
	/**
	 * Written by the handler thread after the handshake and polled by initialize to decide whether
	 * to give up.
	 */
	private boolean m_connectionEstablished = false;
	/**
	 * Guarded by this object's lock, and replaced with an empty list once the connection is lost.
	 */
	private transient ArrayList<DentalUnitEventListener> m_listeners = new ArrayList<DentalUnitEventListener>();
	/**
	 * Filled by parsing and drained by postXrayUnitEvents, both under the object lock; events stay
	 * here until at least one listener exists.
	 */
	private transient LinkedList<DentalUnitEvent> m_eventQueue = new LinkedList<DentalUnitEvent>();
	/**
	 * Null until a unit name config message arrives; getUnitName then falls back to a default
	 * text.
	 */
	private String m_xrayUnitName = null;
	/**
	 * -1 until a unit type config message arrives; only values 1 to 7 have display text in
	 * getPromaxType.
	 */
	private int m_xrayUnitType = -1;
	private transient Versions m_versions;
	private transient Sensors m_sensors;
	/**
	 * Set by postUpdateEvents and read and reset by the next loop pass, which then reports every
	 * currently asserted error, not just new ones.
	 */
	private transient boolean m_sendAllEvents = false;

	/**
	 * Created in initialize; parseErrorMsg writes to it and checkChangesAndCreateEvents reads it,
	 * both on the handler thread.
	 */
	private transient ErrorState m_errors;
	
	
	/**
	 * initialization connects to instrument and starts receiving messages etc.
	 * @param connection -> if serializable this means just some details for establishing a working connection (ip etc)
	 *            if not serializable, could be connection to some instrument itself (tcpConnection/serialportConnection/usbsocket whatever)
	 */
	public void initialize(UnitConnection connection) {
		//do async
		logger.info("Initializing new Promax object.");
		// Any other UnitConnection type fails this cast with ClassCastException. The helper
		// objects are created before the thread starts because message parsing writes into them at
		// once.
		m_conn = (ServerUnitConnection)connection;
		m_versions = new Versions();
		m_sensors = new Sensors();
		m_errors = new ErrorState();
		m_connectionEstablished = false; //just in case it was restored from protected object store
		// The same millisecond value also becomes the suffix of the handler thread's name.
		m_lastHeartBeatTimestamp = System.currentTimeMillis();
		Thread msgHandlerThread = new Thread(null, new MsgHandler(), "Promax-"+m_lastHeartBeatTimestamp);
		msgHandlerThread.start();

		// Each pass sleeps 100 ms and the loop breaks once the counter drops below zero, so there
		// are at most 201 sleeps, about 20.1 s; an interrupted sleep does not count down, so
		// interrupts stretch the wait.
		int counter=200; //200*100ms = 20s
		long startTime = System.nanoTime();
			while(!m_connectionEstablished) {
				try	{
					Thread.sleep(100);
					counter--;
					if(counter < 0)
						break;
				}
				catch(InterruptedException e) {
					logger.debug(e);
				}
			}
		// On timeout the connection is closed here and CONNECTION_LOST is posted, while the
		// handler thread may still be inside its own handshake wait.
		if(!m_connectionEstablished) {
			try {closeConnection();}
			catch(IOException ex) {
				logger.warn("closeConnection failed, already closed? : ", ex);
			}
			connectionLost();
		}
		//else we'll wait for a xrayunit update event
		long elapsed = (System.nanoTime()-startTime) / 1000000; //nano-> ms
		logger.debug("Promax initialization ended in " + elapsed + " ms. Connection established: " + m_connectionEstablished);
	}
	
	/**
	 * Body of the handler thread: runs the handshake, then loops reading messages, turning them
	 * into events and delivering them until the connection closes or the heartbeat check fails.
	 */
	private class MsgHandler implements Runnable {
		public void run() {
			// Blocks this thread for up to CONN_ESTABLISHED_TIMEOUT; the result is the flag
			// initialize polls.
			m_connectionEstablished = establishConnection(CONN_ESTABLISHED_TIMEOUT);
			if(!m_connectionEstablished) {
				logger.warn("MsgHandler: connection establishment failed! aborting.");
				try {closeConnection();}
				catch(IOException ex) {logger.warn("closeConnection problem: ",ex);}
				connectionLost();
				return;
			}
			
			logger.trace("starting eventdispatchThread");
			// Restarting the clock here makes the first isAlive check come about 10 s after the
			// handshake rather than after initialize.
			m_lastHeartBeatTimestamp = System.currentTimeMillis();
			while(true) {
				boolean connectionLost = false;
				// Only text messages are parsed in this loop; binary ones are passed over.
				LinkedList<Msg> events = m_conn.getMessages();
				if(events.size() > 0) {
					for(Msg event: events) {
						if(event.isString()) {
							//TODO optimize data acquisition, now we parse each 
							//message separately and create event
							String strEvent = event.getStringData();
							// The connection layer reports closure as this in-band text message;
							// the rest of the batch is still parsed before the loop exits.
							if(strEvent.equals("event.internal.conn.closed")) {
								logger.trace("msg connection lost");
								connectionLost = true;
							}
							else {
								handleStringMsg(strEvent);
							}
						}
					}
				}
				//now all successfully handled messages are parsed to events
				//TODO remove unnecessary, duplicate events (which have identical values)
				//now let's check what has changed and create events
				checkChangesAndCreateEvents();
				postXrayUnitEvents();
				long curMs = System.currentTimeMillis();
				boolean alive = true;
				// Example: with the clock at 0, the first pass after 10 000 ms calls isAlive; the
				// clock is reset whatever the answer, so a live unit is asked again 10 s later.
				if(curMs - m_lastHeartBeatTimestamp > HEARTBEAT_CHECK_INTERVAL) {
					alive = m_conn.isAlive();
					if(!alive) {
						logger.warn("Heartbeat is lost!");
					}
					m_lastHeartBeatTimestamp = curMs;
				}
				// Close first, then report, so listeners receiving CONNECTION_LOST see a closed
				// connection; connectionLost also drops every listener.
				if(connectionLost || !alive) {
					logger.warn("Connection lost, exiting");
					//connection lost
					//try closing connection (if still open)
					try {closeConnection();}
					catch(IOException ex) {
						logger.warn("closeConnection failed, already closed? : ", ex);
					}
					connectionLost();//add CONNECTION_LOST event to eventqueue
					break; //exit loop
				}
			}
		}
	}
	
	/**
	 * Reads and parses messages until the config end marker sets m_configDataReceived or timeout
	 * ms pass; it queues CONNECTION_ESTABLISHED and returns true only on success. Any exception,
	 * such as NumberFormatException from a malformed config or error message, makes it return
	 * false.
	 */
	private boolean establishConnection(long timeout) {
		logger.debug("Establishing connection");
		boolean success = true;
		try {
			long startTime = System.currentTimeMillis();
			long curTime;
			// The timeout is checked only after each batch, so the wait can exceed timeout by the
			// time one getMessages call takes.
			while(!handshakeDataReceived()) { 
				LinkedList<Msg> events = m_conn.getMessages();
				if(events.size() > 0) {
					for(Msg event: events) {
						if(event.isString()) {
							String strEvent = event.getStringData();
							if(strEvent.equals("event.internal.conn.closed")) {
								logger.warn("msg 'connection lost' while establishing connection");
								success = false;
								// This break only leaves the current batch; success stays false,
								// so the method returns false once the loop ends by handshake or
								// timeout.
								break;
							}
							else {
								handleStringMsg(strEvent);
							}
						}
						else if(event.isBinary()) {
							logger.warn("Promax: received binary message! TODO! " + event.toString());
						}
					}
				}
				curTime = System.currentTimeMillis();
				if(curTime-startTime > timeout) {
					logger.warn("Timeout while establishing connection");
					success = false;
					break;
				}
			}
		}
		catch(Exception ex) {
			logger.warn("Promax: establishConnection: ", ex);
			success = false;
		}
		if(success) {
			logger.debug("Connection established.");
			// Only queued here; delivery happens at the next postXrayUnitEvents call that finds a
			// listener.
			addXrayUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CONNECTION_ESTABLISHED, 0, false));
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Does nothing before initialize has set the connection; failures from the connection surface
	 * as IOException.
	 */
	public void closeConnection() throws IOException {
		if(m_conn != null)
			m_conn.closeConnection();
	}
	
	/**
	 * Queues CONNECTION_LOST, delivers the whole queue, then replaces the listener list, so
	 * current listeners get this as their last event; with no listener the event stays queued.
	 */
	private synchronized void connectionLost() {
		addXrayUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CONNECTION_LOST, 0, false));
		postXrayUnitEvents();
		removeAllEventListeners();
	}
	
	/**
	 * running trough all String messages received!<br>
	 * ----------------------------------------------
	 * rep.config.unit.name,type,versions,
	 * .pro funchec state, .flaw? no need for that stuff
	 * TODO: rep.config.tomo.diag, ve, ...
	 * 
	 * this string message handler depends on promax software telnet server 
	 * message set & implementation!
	 * @param msg
	 */
	private void handleStringMsg(String msg) {
		// Splits at the first colon only, so parameters may themselves contain colons. Example:
		// 'event.error.on: 12' gives header 'event.error.on' and params '12', which go to
		// parseErrorMsg. A message with no colon is logged and dropped.
		if(msg == null)
			return;
		int firstDelimiter = msg.indexOf(":");
		if(firstDelimiter < 0) {
			logger.warn("INVALID MSGTYPE: no event separator: " + msg);
			return;
		}
		String header = msg.substring(0, firstDelimiter).trim();
		String params = msg.substring(firstDelimiter+1).trim();

		logger.trace(msg);
		
		// These are prefix tests, so any header starting with event.error goes to error parsing,
		// where the suffix decides on or off.
		if(header.startsWith("event.error")) {
			parseErrorMsg(header, params);
		}
		else if(header.startsWith("rep.config.")) {
			parseConfigMsg(header, params);			
		}
		else if(header.startsWith("event.imaging")) {
			parseImagingMsg(header, params);
		}
		else {
			logger.warn("handleMsg: Unknown event type! msg: " + msg);
		}
	}
	
	/**
	 * checks whether handshake data is received. Just checks a boolean var.
	 */
	private boolean handshakeDataReceived() {
		return m_configDataReceived; //parsed from config messages (rep.config)
	}

	/**
	 * Appends to the tail so events are delivered in the order they were queued.
	 */
	protected synchronized void addXrayUnitEvent(DentalUnitEvent event) {
		m_eventQueue.addLast(event);
	}
	
	//here we could actually add filtering and minor runtime-optimizations
	private synchronized void postXrayUnitEvents() {
		// Delivers queued events oldest first, removing each before it is handed out. With no
		// listeners it returns at once and keeps the queue, so events wait for a later call. It
		// runs under the object lock, so listener add and remove calls from other threads wait
		// until delivery ends.
		Iterator<DentalUnitEvent> itr = m_eventQueue.iterator();
		if(m_listeners.size() == 0) {
			logger.debug("Posting xray unit events but we have no listeners!!!");
			return;
		}
		while(itr.hasNext()) {
			DentalUnitEvent event = itr.next();
			itr.remove();
			ArrayList<DentalUnitEventListener> listeners = m_listeners;
			// Listeners are called from the last registered to the first; null entries are
			// skipped.
			for(int i=listeners.size()-1;i >= 0;i--) {
				DentalUnitEventListener el = listeners.get(i);
				if(el != null) {
					el.eventReceived(event);
				}
			}
		}
	}
	
	/**
	 * Handles one config header; unknown headers are only logged. The end marker completes the
	 * handshake, so a unit that never sends it fails establishConnection by timeout.
	 */
	private void parseConfigMsg(String header, String params) {
		logger.debug("Parsing config message. header: " + header + ", params: " + params);
		if(header.equals("rep.config.eof")) { //config messages eof -> we have all config msgs received
			logger.debug("Received config eof.");
			m_configDataReceived = true;
		}
		else if(header.equals("rep.config.unit.name")) {
			m_xrayUnitName = params.trim();
			logger.debug("Xray unit name set to " + m_xrayUnitName);
		}
		else if(header.equals("rep.config.unit.type")) {
			// A non-numeric value throws NumberFormatException, which establishConnection treats
			// as a failed handshake.
			m_xrayUnitType = Integer.parseInt(params);
			logger.debug("Xray unit type set to " + m_xrayUnitType);
		}
		else if(header.equals("rep.config.unit.versions")) { //parse versions
			//promax=V1.26 gui=AP2.03
			String[] parTable = params.split(" ");
			if(parTable.length == 0) {
				logger.warn("Error in ConfigMsg format: " + params);
				return;
			}
			String promaxVer = null;
			String guiVer = null;
			for(String param : parTable) {
				KeyValuePair pair = parseStringParam(param);
				if(pair != null) {
					if(pair.key.equals("promax")) {
						promaxVer = pair.strValue;
						if(promaxVer != null) {
							m_versions.promax = promaxVer;
							logger.debug("promax software version set to: " + promaxVer);
						}
					}
					else if(pair.key.equals("gui")) {
						guiVer = pair.strValue;
						if(guiVer != null) {
							m_versions.gui = guiVer;
							logger.debug("gui software version set to: " + guiVer);
						}
					}
				}
			}
		}
		else if(header.equals("rep.config.unit.sensors")) {
			// Each token starting with a sensor name keeps the text after the name plus one
			// separator character and parses it as an int: substring(5) for the four-letter names,
			// substring(4) for the three-letter one. Example: a six-character cbct token ending in
			// 2 sets cbctSensor to 2. Sensors not listed keep -1.
			String[] parTable = params.split(" ");
			if(parTable.length == 0) {
				logger.warn("Error in ConfigMsg format: " + params);
				return;
			}
			int cbctSensor = -1;
			int cephSensor = -1;
			int panSensor = -1;
			String sensor = null;
			for(String param : parTable) {
				if(param.startsWith("cbct")) {
					sensor = param.substring(5);
					cbctSensor = Integer.parseInt(sensor);
					m_sensors.cbctSensor = cbctSensor;
					logger.debug("promax cbct sensor set to: " + cbctSensor);
				}
				else if(param.startsWith("ceph")) {
					sensor = param.substring(5);
					cephSensor = Integer.parseInt(sensor);
					m_sensors.cephSensor = cephSensor;
					logger.debug("promax ceph sensor set to: " + cephSensor);
				}
				else if(param.startsWith("pan")) {
					sensor = param.substring(4);
					panSensor = Integer.parseInt(sensor);
					m_sensors.panSensor = panSensor;
					logger.debug("promax pan sensor set to: " + panSensor);
				}
			}
			
		}
		else {
			logger.warn("Unknown ConfigMsg: " + header);
		}
	}
	
	/**
	 * Turns ErrorState changes into queued events once per loop pass. Normally each new asserted
	 * code becomes one DIAGNOSTIC_CONDITION_ASSERTED event with all=false; after postUpdateEvents
	 * every currently asserted code is sent with all=true instead. New negated codes always become
	 * DIAGNOSTIC_CONDITION_NEGATED events with all=false.
	 */
	private void checkChangesAndCreateEvents() {
		boolean all = m_sendAllEvents;
		// Reset before use so one request gives exactly one full report.
		m_sendAllEvents = false;
		//assert flawsets & those which must be negated:

		if(m_errors != null) {
			LinkedList<Integer> errMsgs = null;
			// In this branch the new-asserted list is left as is, so codes asserted since the last
			// pass are also sent as new on the following pass.
			if(all) {
				//all currently asserted errors
				errMsgs = m_errors.getAllAsserted();
			}
			else {
				errMsgs = m_errors.getNewAsserted();
				m_errors.clearAsserted();
			}
			for(Integer errCode : errMsgs) {
				logger.debug("new error event created for promax, code: " + errCode);
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED, errCode, all);
				addDentalUnitEvent(e);
			}
			//now negated
			LinkedList<Integer> negatedMsgs = m_errors.getNewNegated();
			for(Integer negCode : negatedMsgs) {
				DentalUnitEvent e = newEvent(DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED, negCode, false);
				addDentalUnitEvent(e);
			}
		}
	}
	
	/**
	 * Parses error msg & updates flags of current active errors.
	 * @param header
	 * @param params
	 */
	private void parseErrorMsg(String header, String params) {
		// params must be a whole number or parseInt throws NumberFormatException; negative codes
		// are logged and ignored. Example: header 'event.error.off' with params '12' removes every
		// current entry 12 and records 12 as newly negated.
		logger.debug("Header: " + header + "\tParameters: " + params);
		int nCode = -1;
		nCode = Integer.parseInt(params.trim());
		if(nCode < 0) {
			logger.warn("Error in ErrorCode format: " + params);
			return;
		}
		//if error on
		if(header.endsWith("event.error.on")) {
			m_errors.assertErr(nCode);
		}
		//if negates current error:
		else if(header.endsWith("event.error.off")) {
			m_errors.negateErr(nCode);
		}
		else { //record unknown event
			logger.warn("Promax: handleErrorMsg: invalid error msg header: '" + header + "'");
		}
	}

	/**
	 * Maps the image type text, compared ignoring case, either to a fixed event code or to a
	 * calibration code from DentalUnitEvent; any other text gives 1111. One XRAY_IMAGING_DONE
	 * event with all=true is queued per message.
	 */
	private void parseImagingMsg(String header, String params) {
		logger.debug("Parsing imaging event msg, Header: " + header + "\tParameters: " + params);
		//param contains the type of image, mapped to an imaging event code
		int code = 0;

		if(params.equalsIgnoreCase("tooth")) {
			code = 1002;
		}
		else if(params.equalsIgnoreCase("teeth")) {
			code = 1003;
			
		}
		else if(params.equalsIgnoreCase("jaw")) {
			code = 1004;
		}
		else if(params.equalsIgnoreCase("face")) {
			code = 1005;
		}
		else if(params.equalsIgnoreCase("skull")) {
			code = 1006;
		}
		else if(params.equalsIgnoreCase("double scan")) {
			code = 1007;
			
		}
		else if(params.equalsIgnoreCase("triple scan")) {
			code = 1008;			
		}
		else if(params.equalsIgnoreCase("impression")) {
			code = 1010;
		}
		else if(params.equalsIgnoreCase("plaster cast")) {
			code = 1011;
			
		}
		else if(params.equalsIgnoreCase("proface")) {
			code = 1020;
		}
		else if(params.equalsIgnoreCase("nose")) {
			code = 1030;
		}
		else if(params.equalsIgnoreCase("sinus")) {
			code = 1031;		
		}
		else if(params.equalsIgnoreCase("middle ear")) {
			code = 1032;
			
		}
		else if(params.equalsIgnoreCase("temporal bone")) {
			code = 1033;
		}
		else if(params.equalsIgnoreCase("vertebrae")) {
			code = 1034;
		}
		else if(params.equalsIgnoreCase("airways")) {
			code = 1035;
		}
		else if(params.equalsIgnoreCase("sinus_2d")) {
			code = 1040;
			
		}
		else if(params.equalsIgnoreCase("panoramic")) {
			code = 1041;
			
		}
		else if(params.equalsIgnoreCase("tmj")) {
			code = 1042;
			
		}
		else if(params.equalsIgnoreCase("tomography")) {
			code = 1043;
		}
		else if(params.equalsIgnoreCase("cross-sections")) {
			code = 1044;
		}
		else if(params.equalsIgnoreCase("ceph")) {
			code = 1050;
		}
		else if(params.equalsIgnoreCase("proceph")) {
			code = 1051;
		}
		else if(params.equalsIgnoreCase("3D beam check")) {
			code = DentalUnitEvent.CalibrationEventTypes.BEAM_CHECK_3D.getCode();
		}
		else if(params.equalsIgnoreCase("3D flat field")) {
			code = DentalUnitEvent.CalibrationEventTypes.FLAT_FIELD_3D.getCode();
		}
		else if(params.equalsIgnoreCase("3D geometry")) {
			code = DentalUnitEvent.CalibrationEventTypes.GEOMETRY_3D.getCode();
		}
		else if(params.equalsIgnoreCase("3D qa")) {
			code = DentalUnitEvent.CalibrationEventTypes.QA_3D.getCode();
		}
		else if(params.equalsIgnoreCase("panoramic beam check")) {
			code = DentalUnitEvent.CalibrationEventTypes.PANORAMIC_BEAM_CHECK.getCode();
		}
		else if(params.equalsIgnoreCase("panoramic flat field")) {
			code = DentalUnitEvent.CalibrationEventTypes.PANORAMIC_FLAT_FIELD.getCode();
		}
		else if(params.equalsIgnoreCase("ceph beam check")) {
			code = DentalUnitEvent.CalibrationEventTypes.CEPH_BEAM_CHECK.getCode();
		}
		else if(params.equalsIgnoreCase("ceph flat field")) {
			code = DentalUnitEvent.CalibrationEventTypes.CEPH_FLAT_FIELD.getCode();
		}
		else if(params.equalsIgnoreCase("proface calibration")) {
			code = DentalUnitEvent.CalibrationEventTypes.PROFACE.getCode();
		}
		else {//unknown type
			code = 1111;
		}
		// Only queued; the message loop delivers it on the same pass.
		DentalUnitEvent e = newEvent(DentalUnitEvent.Types.XRAY_IMAGING_DONE, code, true);
		addDentalUnitEvent(e);
	}
	
	//parses the key-value data-fields
	private KeyValuePair parseStringParam(String param) {
		// Splits on '='; fewer than two parts returns null and extra parts are dropped, so 'a=b=c'
		// gives key 'a' and value 'b'.
		KeyValuePair pair = null;
		String[] keyValue = param.split("=");
		if(keyValue.length >= 2) {
			pair = new KeyValuePair();
			pair.key = keyValue[0];
			pair.strValue = keyValue[1];
		}
		return pair;
	}
	
	/**
	 * Holder for one parsed token; parseStringParam fills only key and strValue.
	 */
	class KeyValuePair {
		public String key;
		public String strValue;
		public int nValue;
	}
	
	/**
	 * Version strings from the versions config message; each stays null until its key arrives.
	 */
	class Versions implements Serializable {
		public String promax;
		public String gui;
	}
	
	/**
	 * Sensor numbers from the sensors config message; -1 means not reported.
	 */
	class Sensors implements Serializable {
		public int cbctSensor = -1;
		public int cephSensor = -1;
		public int panSensor = -1;
	}
	
	
	/** DentalUnit method implementations **/

	public int getActiveInstrumentCode() {
		// Returns a fixed 0, not a value read from the unit.
		return 0;
	}
	
	/**
	 * m_sensors exists only after initialize; reading before that throws NullPointerException.
	 */
	public int getCbctSensor() {
		return m_sensors.cbctSensor;
	}
	
	public int getCephSensor() {
		return m_sensors.cephSensor;
	}
	
	/**
	 * UnitInfo info
	 *
	 */
	public String getUnitName() {
		// Falls back to a fixed text until a name config message has been parsed.
		String name = "Unknown xray device";
		if(m_xrayUnitName != null) {
			name = m_xrayUnitName;
		}
		return name;
	}

	/**
	 * Delegates to the connection, so initialize must have run first.
	 */
	public String getUnitAddress(boolean includePort) {
		return m_conn.getUnitAddress(includePort);
	}

	public String getUnitAddress() {
		return getUnitAddress(true);
	}
	
	/**
	 * Prefers the unit software version, then the GUI version, then '?' when neither was reported.
	 */
	public String getFirmwareVersion() {
		if(m_versions.promax != null) {
			return m_versions.promax;
		}
		if(m_versions.gui != null) {
			return m_versions.gui;
		}

		return "?";
	}
	
	/**
	 * Fixed value, whatever type number the unit reported.
	 */
	public Unit.UnitTypes getUnitType() {
		return Unit.UnitTypes.PLANMECA_PROMAX;
	}
	

	
	/**
	 * Only sets a flag; the handler thread reads it on its next pass and queues every currently
	 * asserted error with all=true.
	 */
	public void postUpdateEvents() {
		m_sendAllEvents  = true;
	}
	
	/**
	 * eventlisteners
	 */
	public synchronized void addEventListener(DentalUnitEventListener listener) {
		// Null and already registered listeners are ignored, so each listener is called once per
		// event.
		if(listener != null && !m_listeners.contains(listener))
			m_listeners.add(listener);
	}
	
	public synchronized void removeEventListener(DentalUnitEventListener listener) {
		if(listener != null)
			m_listeners.remove(listener);
	}
	
	/**
	 * Swaps in a new empty list; connectionLost calls this after delivering its final event.
	 */
	public synchronized void removeAllEventListeners() {
		m_listeners = new ArrayList<DentalUnitEventListener>();
	}
	
	/**
	 * error-codes etc get asserted by promax when turned on,
	 * set & negated when turned off/negated.
	 * 
	 * Now as the handling is done when negated,
	 * we need to keep a list of not-so-persistent error conditions currently set
	 * so that we can tell them to UI when it wants 'all' updateevents
	 *
	 */
	class ErrorState {
		/**
		 * Codes currently on, in assertion order; a code asserted twice appears twice until it is
		 * negated.
		 */
		private LinkedList<Integer> m_allCurAsserted = new LinkedList<Integer>();
		/**
		 * Codes asserted since the last getNewAsserted call.
		 */
		private LinkedList<Integer> m_assertedNew = new LinkedList<Integer>();
		/**
		 * Codes negated since the last getNewNegated call.
		 */
		private LinkedList<Integer> m_negatedNew = new LinkedList<Integer>();

		/**
		 * Adds the code to both lists with no duplicate check.
		 */
		public void assertErr(Integer code) {
			if(code != null) {
				m_assertedNew.add(code);
				m_allCurAsserted.add(code);
			} 
		}

		/**
		 * Records the negation and removes every matching entry from the current list. Example:
		 * with current codes [5, 7, 5], negating 5 leaves [7] and adds 5 to the new-negated list.
		 */
		public void negateErr(Integer code) {
			if(code != null) {
				m_negatedNew.add(code);
				//also remove possible similar asserted event from curAsserted
				ListIterator<Integer> itr = m_allCurAsserted.listIterator();
				while(itr.hasNext()) {
					Integer curError = itr.next();
					if(code.equals(curError)) {
						itr.remove();
					}
				}
			}
		}
		
		/**
		 * Returns a copy and empties the source, so each code is reported as new only once.
		 */
		public LinkedList<Integer> getNewAsserted() {
			LinkedList<Integer> list = new LinkedList<Integer>(m_assertedNew);
			m_assertedNew.clear();
			return list;
		}
		
		public LinkedList<Integer> getNewNegated() {
			LinkedList<Integer> list = new LinkedList<Integer>(m_negatedNew);
			m_negatedNew.clear();
			return list;
		}
		
		/**
		 * Copy of the current codes; nothing is cleared.
		 */
		public LinkedList<Integer> getAllAsserted() {
			return new LinkedList<Integer>(m_allCurAsserted);
		}

		/**
		 * clear all currently asserted 
		 */
		public void clearAllAsserted() {
			m_allCurAsserted.clear();
		}
		
		/**
		 * clear new created events 
		 */
		public void clearAsserted() {
			m_assertedNew.clear();
		}
	}
	
	/**
	 * The event source is always this unit.
	 */
	protected DentalUnitEvent newEvent(DentalUnitEvent.Types eventType, int eventValue, boolean all) {
		return new DentalUnitEvent(this, eventType, eventValue, all);
	}
	

	/**
	 * Same queue and same lock as addXrayUnitEvent.
	 */
	protected synchronized void addDentalUnitEvent(DentalUnitEvent event) {
		m_eventQueue.addLast(event);
	}
	
	public String getPromaxProGuiSwVersion() {
		return m_versions.gui;
	}
	
	public String getPromaxSensors()
	{
		// Joins the three sensor numbers with ';' in cbct, ceph, pan order, for example 2;1;-1
		// when pan was not reported; the static getPromaxSensors reads this format back.
		String sensors = "";
		//for db: &, $, ;, ., (,), :, @, ?, /, <, >, space 
		sensors = m_sensors.cbctSensor+";"+m_sensors.cephSensor+";"+m_sensors.panSensor;
		return sensors;
	}
	
	/**
	 * Returns the empty string for -1 or any value outside 1 to 7.
	 */
	public String getPromaxType() {
		String type = "";
		//if m_xrayUnitType is 1 return "3D Classic"
		//if m_xrayUnitType is 2 return "3D s"
		//if m_xrayUnitType is 3 return "3D Mid"
		//if m_xrayUnitType is 4 return "3D Max"
		//if m_xrayUnitType is 5 return "2D S2"
		//if m_xrayUnitType is 6 return "2D S3"		
		//if m_xrayUnitType is 7 return "3D Plus"
		if(m_xrayUnitType == 1)
			type = "3D Classic";
		else if (m_xrayUnitType ==2)
			type = "3D s";
		else if (m_xrayUnitType ==3)
			type = "3D Mid";
		else if (m_xrayUnitType ==4)
			type = "3D Max";
		else if (m_xrayUnitType ==5)
			type = "2D S2";
		else if (m_xrayUnitType ==6)
			type = "2D S3";
		else if (m_xrayUnitType ==7)
			type = "3D Plus";
		return type;
	}

	public int getPromaxTypeInt() {
		return m_xrayUnitType;
	}
	
	/**
	 * Reads the string built by getPromaxSensors(): field 0 is the cbct number, field 1 ceph,
	 * field 2 pan, each mapped to display text and any unlisted number to 'Unknown'. Example:
	 * '2;1;-1' gives 3Ds, Scanning and Unknown. The input needs at least three numeric fields, or
	 * indexing and parseInt throw.
	 */
	public static String[] getPromaxSensors(String dbString)
	{
		String[] sensors = new String[3];
		String[] split = dbString.split(";");
		//0;1;1 -> "V1","Scanning","Available"
		int cbct = Integer.parseInt(split[0]);
		if(cbct == 0)
			sensors[0] = "V1";
		else if (cbct == 1)
			sensors[0] = "V2";
		else if (cbct == 2)
			sensors[0] = "3Ds";
		else if (cbct == 3)
			sensors[0] = "V2 ProFace";
		else if (cbct == 4)
			sensors[0] = "3Ds ProFace";
		else if (cbct == 5)
			sensors[0] = "3DMax";
		else if (cbct == 6)
			sensors[0] = "3DMax ProFace";
		else if (cbct == 7)
			sensors[0] = "V3";
		else if (cbct == 8)
			sensors[0] = "V3 ProFace";
		else
			sensors[0] = "Unknown";
		
		int ceph = Integer.parseInt(split[1]);
		if(ceph == 0)
			sensors[1] = "Unavailable";
		else if (ceph == 1)
			sensors[1] = "Scanning";
		else if (ceph == 2)
			sensors[1] = "ProCeph";
		else
			sensors[1] = "Unknown";	
		
		int pan = Integer.parseInt(split[2]);
		if(pan == 0)
			sensors[2] = "Unavailable";
		else if (pan == 1)
			sensors[2] = "Available";
		else
			sensors[2] = "Unknown";	
		
		return sensors;
	}
	
	/**
	 * Same table as the instance getPromaxType, applied to a stored type number; unlisted values
	 * give the empty string.
	 */
	public static String getPromaxType(int dbValue)
	{
		String type = "";
		if(dbValue == 1)
			type = "3D Classic";
		else if (dbValue ==2)
			type = "3D s";
		else if (dbValue ==3)
			type = "3D Mid";
		else if (dbValue ==4)
			type = "3D Max";
		else if (dbValue ==5)
			type = "2D S2";
		else if (dbValue ==6)
			type = "2D S3";
		else if (dbValue ==7)
			type = "3D Plus";
		return type;
	}

	/**
	 * The operations from here down are not served by this unit: each returns a fixed null, false
	 * or 0, or does nothing.
	 */
	public String getClientVersion() {
		return null;
	}

	public String getBootloaderVersion() {
		return null;
	}

	/**
	 * False before initialize; otherwise it reports the connection's own state.
	 */
	public boolean isConnected() {
		if(m_conn != null) {
			return m_conn.isConnected();
		}
		return false;
	}

	public boolean pressKey(int key, int time) {
		return false;
	}

	public void releaseKey() {
	}

	public void updateUnitFirmware(File firmwareFile, FirmwareUpdateListener listener) throws IOException {
	}

	public boolean isFirmwareCompatible(File software) {
		return false;
	}

	public UIFactory getUIFactory() {
		return null;
	}

	public UnitDebugMessage getDebugMessage() {
		return null;
	}

	public boolean setUserSettings(DentalUnitSettings settings) throws GARREREXException, RemoteException {
		return false;
	}
	
	public boolean setConfigurationSettings(DentalUnitSettings settings) throws GARREREXException, RemoteException {
		return false;
	}

	public boolean setSettings(DentalUnitSettings userSettings, DentalUnitSettings configurationSettings)
			throws GARREREXException, RemoteException {
		return false;
	}

	public int getControlPanelType() {
		return 0;
	}

}
