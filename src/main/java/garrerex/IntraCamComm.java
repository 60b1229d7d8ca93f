package garrerex;

import gnu.io.CommDriver;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class implements the Camera Comm protocol.
 */
public class IntraCamComm {

	/** The class logger */
	private static final Logger logger = Logger
			.getLogger(IntraCamComm.class);

	/** The magic save message */
	private static char[] SAVE_MESSAGE = { '*', 'A', 'S', '~' };

	/** The magic freeze message */
	private static char[] FREEZE_MESSAGE = { '*', 'A', 'F', 'q' };

	/** The magic activate message */
	private static char[] ACTIVATED_MESSAGE = { '*', 'A', 'T', '\177' };

	/** The magic deactivate message */
	private static char[] DEACTIVATED_MESSAGE = { '*', 'A', 'R', '}' };

	/** The BAUDRATE */
	private final int CAMCOMM_BAUDRATE = 2400;

	/** The reference to the used serial port */
	private SerialPort m_SerialPort;

	/** The buffer for incoming actions */
	private char[] m_InBuffer = new char[4];

	/** The incoming bytes count */
	private int m_InCount = 0;

	/** Every listener of this connection. */
	private LinkedList<DentalUnitEventListener> m_Listeners = new LinkedList<DentalUnitEventListener>();

	/**
	 * The constructor is private; instances come from getInstance(), which first checks that the
	 * RXTX driver is present.
	 */
	private IntraCamComm(CommPortIdentifier port)
			throws PortInUseException, UnsupportedCommOperationException,
			TooManyListenersException {

		// The port is opened with the owner name "IntraCamComm" and waits up to 2000 ms. If
		// another owner keeps it longer, PortInUseException is thrown.
		m_SerialPort = (SerialPort) port.open("IntraCamComm", 2000);
		m_SerialPort.setSerialPortParams(CAMCOMM_BAUDRATE, SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

		// The control lines are set to DTR low and RTS high before any data is expected.
		m_SerialPort.setDTR(false);
		m_SerialPort.setRTS(true);
		m_SerialPort.notifyOnDataAvailable(true);

		// This runs inside the constructor, before any caller can have added a listener. The list
		// is still empty here, so no listener ever receives this event.
		sendEvent(DentalUnitEvent.Types.CONNECTION_ESTABLISHED);
		
		// The callback runs on the serial library's event thread, not on the caller's thread.
		m_SerialPort.addEventListener(new SerialPortEventListener() {
			public void serialEvent(SerialPortEvent e) {
			
				if (e.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
					try {
						InputStream ins = m_SerialPort.getInputStream();

						// Each event drains every byte that is currently available, so one event
						// may carry several messages or only part of one.
						while (ins.available() > 0) {
							int chr = ins.read();

							// a '*' starts a new message
							if (chr == '*')
								m_InCount = 0;
							// Bytes past the fourth are counted but not stored. The count keeps
							// growing, so nothing is matched again until the next '*'. Example:
							// "*AS~x*AF" triggers only the save request after '~'; "*AF" then
							// waits for its last byte.
							if (m_InCount < m_InBuffer.length)
								m_InBuffer[m_InCount] = (char) chr;
							m_InCount++;

							// The check runs only when the count equals 4 exactly, and the count
							// is not reset afterwards. A trailing byte therefore pushes it to 5,
							// and nothing matches until the next '*'.
							if (m_InCount == m_InBuffer.length) {
								// a complete message has arrived, compare it
								// with the known ones
								checkMessage(SAVE_MESSAGE,
										DentalUnitEvent.Types.IMAGE_SAVE_REQUEST);
								// All four patterns are compared against the same buffer. At most
								// one can match, because they differ in their third character.
								checkMessage(FREEZE_MESSAGE,
										DentalUnitEvent.Types.IMAGE_FREEZE_TOGGLE_REQUEST);
								checkMessage(DEACTIVATED_MESSAGE,
										DentalUnitEvent.Types.CAMERA_DEACTIVATED);
								checkMessage(ACTIVATED_MESSAGE,
										DentalUnitEvent.Types.CAMERA_ACTIVATED);
							}
						}
						// The input stream is closed after each batch and fetched again from the
						// port on the next event.
						ins.close();
					} catch (IOException ioe) {
						logger.warn(ioe.toString(), ioe);
						ioe.printStackTrace();
					}
				}
			}
		});
	}
 
	/**
	 * Every event carries a null source, 0 and false. Listeners are called on the calling thread.
	 * Adding or removing a listener from inside eventReceived modifies the LinkedList during
	 * iteration and throws ConcurrentModificationException.
	 */
	private void sendEvent(DentalUnitEvent.Types type) {
		DentalUnitEvent event = new DentalUnitEvent(null, type, 0, false);
		for ( DentalUnitEventListener lsrn : m_Listeners ) {
			lsrn.eventReceived(event);
		}
	}
	
	/**
	 * Closes the streams and the serial port.
	 */
	public void close() {
		if ( m_SerialPort != null ) {
			m_SerialPort.close();
		}
		
		// CONNECTION_LOST is sent before the listeners are cleared so that current listeners still
		// receive it. A second close() sends it to nobody.
		sendEvent(DentalUnitEvent.Types.CONNECTION_LOST);
		
		m_SerialPort = null;
		m_Listeners.clear();
	}

	// * A S ~ - Image Save Request
	// * A F q - Image Freeze Toggle Request
	// * A T \177 - Camera Activated
	// * A R } - Camera Deactivated

	/** Checks the content of the input buffer. */
	private void checkMessage(char[] message, DentalUnitEvent.Types eventType) {
		// Every known message must be exactly 4 characters, the same length as the input buffer.
		if (message.length != m_InBuffer.length) {
			throw new IllegalArgumentException("message.length"
					+ message.length + " " + m_InBuffer.length);
		}
		for (int i = 0; i < m_InBuffer.length; i++) {
			if (message[i] != m_InBuffer[i]) return;
		}
		sendEvent(eventType);
	}

	/** Adds a listener to this connection */
	public void addListener(DentalUnitEventListener lsnr) {
		m_Listeners.add(lsnr);
	}

	/** Removes a listener from this connection */
	public void removeListener(DentalUnitEventListener lsnr) {
		m_Listeners.remove(lsnr);
	}

	/** Creates an instance for the port. */
	public static IntraCamComm getInstance(String port)
			throws NoSuchPortException, PortInUseException, 
			UnsupportedCommOperationException, TooManyListenersException {

		/**
		 * lets test at runtime if rxtx is installed
		 * if so the driver gets instantiated
		 */
		try {
			// The driver is loaded by name, so this class can load without RXTX on the classpath.
			// If the driver is missing or cannot be created, null is returned instead of an
			// exception.
			Class<?> driverClass = Class.forName("gnu.io.RXTXCommDriver");
			CommDriver driver = (CommDriver) driverClass.newInstance();
			driver.initialize();
		} catch (ClassNotFoundException e) {
			logger.debug(e.toString(), e);
			return null;
		} catch (InstantiationException e) {
			logger.debug(e.toString(), e);
			return null;
		} catch (IllegalAccessException e) {
			logger.debug(e.toString(), e);
			return null;
		}
		
		try {
			// Listing the ports forces the native library to load. Missing native or Java parts
			// surface here as Errors, and they are turned into a null return.
			CommPortIdentifier.getPortIdentifiers();
			logger.info("RXTX driver found");
		} catch (UnsatisfiedLinkError e) {
			logger.warn("RXTX(/JavaComm) native library (rxtxSerial.dll) not found(?)", e);
			return null;
		} catch (NoClassDefFoundError e) {
			logger.warn("RXTX(/JavaComm) not installed(?)", e);
			return null;
		}
		// An unknown port name throws NoSuchPortException rather than returning null.
		return new IntraCamComm(CommPortIdentifier.getPortIdentifier(port));
	}

	/** Debug main. */
	public static void main(String[] args) {
		
		PropertyConfigurator.configure("log4j.properties");

		logger.info("IntraCamComm Test");
		try {

			IntraCamComm icam = null;
			if (args.length > 0) {
				String szCommPort = args[0];
				icam = IntraCamComm.getInstance(szCommPort);
			} else {
				// With no argument, COM1 is used.
				icam = IntraCamComm.getInstance("COM1");
			}
			// A null instance means RXTX is unavailable, and the test ends quietly.
			if (icam == null) {
				return;
			}
			
			icam.addListener(new DentalUnitEventListener() {

				public void eventReceived(DentalUnitEvent event) {
					switch (event.getType()) {
					case CAMERA_ACTIVATED:
						logger.info("CAMERA_ACTIVATED");
						break;
					case CAMERA_DEACTIVATED:
						logger.info("CAMERA_DEACTIVATED");
						break;
					case IMAGE_FREEZE_TOGGLE_REQUEST:
						logger.info("IMAGE_FREEZE_TOGGLE_REQUEST");
						break; 
					case IMAGE_SAVE_REQUEST:
						logger.info("IMAGE_SAVE_REQUEST");
						break;
					case CONNECTION_ESTABLISHED:
						logger.info("CONNECTION_ESTABLISHED");
						break;
					case CONNECTION_LOST:
						logger.info("CONNECTION_LOST");
						break;
					default:
						logger.info("SHOULD NEVER HAPPEN " + event.getType());
					}
				}
			});
			
		} catch (NoSuchPortException e) {
			logger.debug(e.toString(), e);
		} catch (PortInUseException e) {
			logger.debug(e.toString(), e);
		} catch (UnsupportedCommOperationException e) {
			logger.debug(e.toString(), e);
		} catch (TooManyListenersException e) {
			logger.debug(e.toString(), e);
		} 
	}
}
