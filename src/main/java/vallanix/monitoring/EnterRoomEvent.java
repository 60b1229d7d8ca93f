/*
 * Carries a room, its device list and one of the EVENT_ constants, together with the source
 * object, to the methods of EnterRoomListener.
 */
package vallanix.monitoring;

import java.util.EventObject;
import java.util.LinkedList;

import solmetra.types.CDevice;
import solmetra.typesg.Room;

public class EnterRoomEvent extends EventObject {

	/**
	 * Event for displaying ergonomics monitoring panel.
	 */
	public static final int EVENT_ERGO_MONITORING 	= 1;
	
	/**
	 * Event for displaying device monitoring panel.
	 */
	public static final int EVENT_DEVICE_MONITORING = 2;
	
	/**
	 * Event for displaying ergonomics summary (history).
	 */
	public static final int EVENT_ERGO_SUMMARY		= 3;
	
	private Room m_Room;
	/**
	 * Stored and returned as the same list reference that was passed in.
	 */
	private LinkedList<CDevice> m_Devices;
	/**
	 * The constructor does not check this value against the EVENT_ constants.
	 */
	private int m_EventType;
	
	public EnterRoomEvent(Object source, Room room, 
			LinkedList<CDevice> devices, int eventType) 
	{
		super(source);
		m_Room = room;
		m_Devices = devices;
		m_EventType = eventType;
	}
	
	public Room getRoom() { 
		return m_Room;
	}
	
	public int getEventType() {
		return m_EventType;
	}
	
	public LinkedList<CDevice> getDevices() {
		return m_Devices;
	}
}
