package garrerex.compactV2;

import java.io.IOException;
import java.rmi.RemoteException;

import garrerex.UnitConnection;

import obmenix.CompactConfigurationSettings;
import obmenix.CompactUserSettings;

/**
 * Connection to a dental unit.
 */
public interface DentalUnitConnection extends UnitConnection
{
  void closeConnection() throws IOException;             // Close device connection.
  /**
   * Implemented elsewhere.
   * @return false if it is known that the connection is broken
   * (e.g. failed to write data)
   */
  boolean isConnected();
  /**
   * Implemented elsewhere.
   * @return Device IP address or "?" if IP address is unknown
   */
  String getUnitAddress();
  /**
   * Implemented elsewhere.
   * @param includePort If true, adds the port number to the address.
   * @return Device IP address or "?" if IP address is unknown
   */
  String getUnitAddress(boolean includePort);
  /**
   * Implemented elsewhere.
   * @return The listening port number.
   */
  int getPort();
  /**
   * Implemented elsewhere.
   * @return The module (unit) name that is attached with this connection
   */
  String getUnitName();
  /**
   * Implemented elsewhere.
   * Passes the {@link obmenix.CompactUserSettings} and
   * {@link obmenix.CompactConfigurationSettings} to the unit.
   * @param userSettings
   * @param confSettings
   * @throws RemoteException
   */
  void setSettings(
    CompactUserSettings userSettings,
    CompactConfigurationSettings confSettings) throws RemoteException;
  /**
   * Implemented elsewhere.
   * Sends a command to simulate a key press on the compact unit.
   *
   * @param key   the key code of the action
   * @param time  key down time
   * @return true if key event was successfully sent.
   */
  boolean pressKey(int key, int time);
  /**
   * Releases key or cancels a key event. The same peer must cancel its own command.
   */
  void releaseKey();
  /**
   * @return The local (this machine's) IP address of the connection
   */
  String getClientAddress();
}
