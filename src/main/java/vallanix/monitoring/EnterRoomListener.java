package vallanix.monitoring;

import java.util.EventListener;

/**
 * Receives notice before and after a room is entered.
 */
public interface EnterRoomListener extends EventListener {

	/**
	 * Called when a room has been entered.
	 * 
	 * @param evt the room event
	 */
	public void enteredRoom(EnterRoomEvent evt);
	
	/**
	 * Called before a room is entered.
	 * 
	 * @param evt the room event
	 */
	public void roomEntryComing(EnterRoomEvent evt);
}
