package garrerex;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Server-side connection to a unit; each implementation delivers received messages through
 * getMessages and sends through sendMessage.
 */
public abstract class ServerUnitConnection implements UnitConnection
{
	/**
	 * Closes the connection and destroy the connection class. A closed connection must not
	 * be used anymore. A new connection must be created and Unit class must be re-attached.
	 * @throws IOException Class throws IOException, if for some reason the connection closing
	 * fails. Connection is not assumed to be usable after this call, but it must be
	 * destroyed and new connection and Unit object must be created, even with exception.
	 */
	public abstract void closeConnection() throws IOException;
	
	/**
	 * Separate from isConnected so implementations can tell a live worker from an established
	 * link.
	 */
	public abstract boolean isAlive();
	public abstract boolean isConnected();
	
	/**
	 * Return stored messages and remove them from the object.
	 * @return list of commands in form of Msg -objects
	 */
	public abstract LinkedList<Msg> getMessages();

	/**
	 * Sends a message over the connection.
	 * @param msg message to send
	 */
	public abstract void sendMessage(Msg msg);
	
	public abstract String getUnitAddress();
	
	/**
	 * Extended form may carry more detail than the plain address.
	 */
	public abstract String getUnitAddress(boolean extended);
	
	public abstract int getPort();
}
