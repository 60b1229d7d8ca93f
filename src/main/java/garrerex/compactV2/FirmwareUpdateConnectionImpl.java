package garrerex.compactV2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import garrerex.Unit;

import obmenix.CompactConfigurationSettings;
import obmenix.CompactUserSettings;

/**
 * This class handles firmware upgrading with compact v2 devices.
 */
public class FirmwareUpdateConnectionImpl implements DentalUnitConnection
{
  private static final Logger logger = Logger.getLogger( FirmwareUpdateConnectionImpl.class );
  private Socket m_CompactV2socket; // Connection to the Compact
  private String m_unitName = ""; // Name of the attached unit
  public final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;  // 10 seconds read timeout
  private boolean m_terminate = false; // Flag to indicate whether we should end the loop
  private UpgradeUnit m_unit = null; // Class for handling particular tasks with a unit
  private BufferedReader m_reader = null;
  private PrintWriter m_stringWriter = null;
  private OutputStream m_binaryOut = null;
  /**
   * The extra 1 ms lets the strict less-than check accept exactly three minutes.
   */
  private final int MAX_WAIT_TIME = 3 * 60 * 1000 + 1;

  /**
   * Creates firmware upgrade connection and the device and opens the streams to the Compact.
   * @param unitName        Name of the unit that is attached to the Compact
   * @param socket          Socket for compact
   * @param isAutoConnectReply
   * @param updateType      Type of the update
   * @param currentFirmware Current firmware, passed to the upgrade unit
   * @param firmwareFile    Firmware file, passed to the upgrade unit
   * @throws IOException    Problem opening socket streams
   */
  public FirmwareUpdateConnectionImpl(
      String unitName, Socket socket, boolean isAutoConnectReply,
      String updateType, String currentFirmware, String firmwareFile )
      throws IOException
  {
    if ( socket == null )
    {
      throw new IllegalArgumentException(
          "Cannot create firmware connection to unit connection if socket is not created."
      );
    }

    // Initialize variables
    m_terminate = false;
    m_CompactV2socket = socket;
    m_unitName = unitName;
    m_unit = new UpgradeUnit( updateType, currentFirmware, firmwareFile );

    logger.debug( "Creating new FirmwareUpdateConnectionImpl connection to CompactV2..." );

    try
    {
      m_CompactV2socket.setSoTimeout( DEFAULT_SOCKET_TIMEOUT );
    }
    catch ( SocketException ex )
    {
      logger.warn( "FirmwareUpdateConnectionImpl: setSoTimeout Exception:", ex );
    }

    /*  Reader for text messages from the Compact. */
    m_reader = new BufferedReader( new InputStreamReader( m_CompactV2socket.getInputStream() ) );
    /*  Auto flushing text message stream. */
    m_stringWriter = new PrintWriter( m_CompactV2socket.getOutputStream(), true );
    /*  Stream for writing out binary messages.*/
    m_binaryOut = m_CompactV2socket.getOutputStream();

  }

  /**
   * Returns the name of currently attached unit
   *
   * @return unit name
   */
  public String getUnitName()
  {
    return m_unitName;
  }

  /**
   * Returns the unit that this connection belongs to
   */
  public Unit getUnit() throws IOException
  {
    return m_unit;
  }

  /**
   * Closes the connection to the Compact
   *
   * @throws IOException
   */
  public void closeConnection() throws IOException
  {
    if ( m_CompactV2socket != null )
    {
      m_CompactV2socket.close();
    }
  }

//3. MESSAGE RECEIVING

  /**
   * Reads input received from compact, and returns received input in a suitable form.
   *
   * @throws IOException
   * @return Returns the message from the Compact as easily parsable string.
   */
  public String readInput() throws IOException
  {
    try
    {
      String line = m_reader.readLine(); // Read a string from Compact
      // End of stream is reported as an empty line, the same as a timeout, so callers cannot tell
      // them apart.
      if ( line == null )
      {
        return "";
      }
      logger.debug( "From Compact: " + line ); // Display info prompt for found data

      if ( line.contains( "wait=" ) )
      {
        line = doWait( line ); // Ask from doWait() and store the result of waiting to line
      }

      return line;
    } catch ( java.net.SocketTimeoutException e )
    {
      logger.trace( "Socket timeout : none message received in "
          + m_CompactV2socket.getSoTimeout() + " milliseconds" );
      return "";
    }
  }

  /**
   * Sets the firmware update connection impl socket timeout.
   *
   * @param timeOut the read timeout in milliseconds
   * @throws SocketException If something goes wrong on the socket level, an exception is trown.
   */
  public void setSocketTimeout(int timeOut) throws SocketException
  {
    m_CompactV2socket.setSoTimeout( timeOut );
  }

  /**
   * Implementation of the delay description the compact can send us.
   * We read from the socket for a while, then compact send us keep-alive
   * signal to us, if it is still not ready with the upgrade.
   *
   * @param line The keep alive line received from compact
   * @return Next line received from Compact
   * @throws IOException Error reading data from socket
   */
  public String doWait( String line ) throws IOException
  {
    // The short timeout lets the loop check the deadline about every 100 ms; the default timeout
    // is restored before returning.
    m_CompactV2socket.setSoTimeout( 100 ); // Change socket timeout to 100, if nothing is received during 100ms, continue
    long waitTime = parseWaitingTime( line );

    long startTime = System.currentTimeMillis();
    boolean doLoop = true;

    // Starting at Long.MAX_VALUE makes the first timeout always log.
    long lastDebug = Long.MAX_VALUE;
    while ( doLoop )
    {
      if ( System.currentTimeMillis() >= startTime + waitTime )
      {
        doLoop = false; // We specified that we only wait for {waitTime} milliseconds, so break from the loop if {waitTime} milliseconds has passed.
        break;
      }
      try
      {
        line = "";
        // Each reply containing "wait" restarts the deadline with the new time, so a unit that
        // keeps sending wait lines can extend the wait without limit.
        line = m_reader.readLine();
        logger.debug( "From Compact: " + line );
        if ( line == null )
        {
          // End of stream
          line = "";
          doLoop = false;
        }
        else if ( line.contains( "wait" ) )
        {
          // Received a new message with the wait= tag.. Waiting parameters are updated but we remain in the loop.
          startTime = System.currentTimeMillis();
          waitTime = parseWaitingTime( line );
        }
        else
        {
          // Normal message received
          doLoop = false;
        }
      } catch ( java.net.SocketTimeoutException e )
      {
        // We did not receive anything from the Compact, log it and try again
        long timeLeft = ( System.currentTimeMillis() - ( startTime + waitTime ) );
        // Once the deadline passes, the difference turns positive, and abs keeps the logged value
        // as a distance from the deadline.
        timeLeft = Math.abs( timeLeft );
        if ( timeLeft < lastDebug - 1 * 1000 )
        {
          // rate limit : print every second (with approximate rate only)
          logger.trace( "Continuing wait...time left: " + timeLeft );
          lastDebug = timeLeft;
        }
      }
    }

    m_CompactV2socket.setSoTimeout( DEFAULT_SOCKET_TIMEOUT );
    return line;
  }

  /**
   * Method that parses the waiting time from the line received from compact
   * @param line E.g, KeepAliveMessage wait=5000
   * @return Parsed waiting time. E.g., for the above String, 5000
   */
  private int parseWaitingTime( String line )
  {
    String[] params = line.split( " " );

    int waitTime = 0;

    for ( String param : params )
    {
      //find the parameter amount (=waiting time)
      if ( param.startsWith( "wait=" ) )
      {
        try
        {
          waitTime = Integer.parseInt( param.substring( 5 ) ); // The String after the "wait=" tag
          logger.debug( "Waiting " + waitTime + " milliseconds..." );
        } catch ( NumberFormatException e )
        {
          logger.trace( e.getMessage(), e );
          logger.warn( "Could not determine waiting time, " + param );
        }
      }
    }
    // Zero means stop waiting, and any value that is missing, unparsable, negative or 3 minutes or
    // more is also treated as zero, so doWait returns at once.
    if ( waitTime == 0 )
    {
      logger.debug( "Loop stop requested." );
    }
    else if ( waitTime > 0 && waitTime < MAX_WAIT_TIME )
    {
    }
    else
    {
      logger.debug( "Waiting time need to be between 0 and " + MAX_WAIT_TIME + " seconds." );
      waitTime = 0;
    }
    return waitTime;
  }

  /**
   * Sends string message to Compact.
   *
   * @param msg A message string in ASCII mode to be sent to the Compact
   */
  public void sendToCompact( String msg )
  {
    if ( m_stringWriter == null )
    {
      logger.warn( "Could not send message to Compact" );
      return;
    }
    m_stringWriter.println( msg );
    m_stringWriter.flush(); // Actually send the messeage
    logger.debug( "To Compact: " + msg );
  }

  /**
   * Sends binary data to the Compact
   */
  public void sendToCompact( byte[] data ) throws IOException
  {
    if ( m_binaryOut == null )
    {
      logger.warn( "Could not send message to Compact" );
      return;
    }
    m_binaryOut.write( data, 0, data.length );
    m_binaryOut.flush();
  }

  /**
   * Explicitly flush binary data
   */
  public void flushBinaryOut() throws IOException
  {
    if ( m_stringWriter == null )
    {
      logger.warn( "Could not flush Compact binary stream" );
      return;
    }
    m_binaryOut.flush();
  }

  // Check the socket for compact.
  public boolean isConnected()
  {
    return ( m_CompactV2socket != null && m_CompactV2socket.isBound() && m_CompactV2socket
        .isConnected() );
  }

  public String getUnitAddress()
  {
    return getUnitAddress( true );
  }

  public String getUnitAddress( boolean includePort )
  {
    StringBuilder addr = new StringBuilder();
    if ( this.m_CompactV2socket != null && !this.m_CompactV2socket.isClosed() )
    {
      InetAddress iaddr = this.m_CompactV2socket.getInetAddress();
      if ( iaddr != null )
      {
        addr.append( iaddr.getHostAddress() );
        if ( includePort )
        {
          int port = this.m_CompactV2socket.getPort();
          addr.append( ":" + Integer.toString( port ) );
        }

        return addr.toString();
      }
    }

    return "?";
  }

  public int getPort()
  {
    return 0;
  }

  public void setSettings( CompactUserSettings userSettings,
                           CompactConfigurationSettings confSettings ) throws RemoteException
  {
    // Do nothing.
  }

  public boolean pressKey( int key, int time )
  {
    return false;
  }

  public void releaseKey()
  {
    // Do nothing.
  }

  /**
   * An enumeration to hold information about firmware compatibilities
   */
  public enum FirmwareCompatibility
  {
    COMPACT_FLASH,
    CP2_AND_COMPACT_FLASH,
    COMPACT_FL4_AND_CP3,
    NOT_COMPATIBLE
  }

  /**
   * Get the connection source
   *
   * @return Connection source name
   * @throws IOException
   */
  public String getConnectionSource() throws IOException
  {
    return "firmwareupdater";
  }

  /* Used only for testing. */
  public static void main( String args[] )
  {

    // Testing crc32 checksum calculation
    PropertyConfigurator.configure( "log4j.properties" );
    String toBeEncoded = new String( "The quick brown fox jumps over the lazy dog" );
    CRC32 myCRC = new CRC32();
    myCRC.update( toBeEncoded.getBytes() );
    System.out.println( "The CRC-32 value is : " + Long.toHexString( myCRC.getValue() ) + " !" );

    File file = new File( "C:/img/miu_boot.bin" );

    CRC32 crc = new CRC32();

    try
    {
      FileInputStream ins = new FileInputStream( file );

      // Reads a fixed 57084 bytes; a single read may return fewer bytes, and any bytes not read
      // stay zero and still count in the CRC.
      int fileSize = 57084;

      BufferedInputStream input = new BufferedInputStream( ins );
      byte[] buf = new byte[fileSize];
      input.read( buf, 0, fileSize );

      crc.update( buf );
      logger.debug( "REAL CRC, HEX:" + Long.toHexString( crc.getValue() ) + " INT:" +
          Long.toString( crc
              .getValue() ) );

    } catch ( FileNotFoundException e )
    {
      e.printStackTrace();
    } catch ( IOException e )
    {
      e.printStackTrace();
    }

  }


  @Override
  public String getClientAddress() {
    return m_CompactV2socket.getLocalAddress().getHostAddress();
  }
}
