/*
 * Bridges one CompactV2 unit socket and any number of text-line clients accepted on a server
 * socket, using five threads that the constructor starts. InputThreadFromCompactV2 reads framed
 * bytes from the unit, unpacks them from 7-bit to 8-bit form and queues them in
 * m_CompactV2inputQueue. InputMsgHandler checks each queued message's checksum, hands it to the
 * message handler and unit, relays it to every client as a BIN text line and dispatches the unit's
 * queued events to its listeners. Client lines are parsed by InputThreadFromClient into
 * m_clientMsgsToCompact, which OutputThreadToCompactV2 sends ahead of the handler's own transmit
 * messages. Every loop checks the shared m_terminate flag, so any thread that sets it makes the
 * others wind down, and closeConnection sets it before closing the sockets.
 */
package garrerex.compactV2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.Msg;
import garrerex.MsgQueue;
import garrerex.GARREREX;

import obmenix.CompactConfigurationSettings;
import obmenix.CompactUserSettings;

/**
 * ServerConnection communicates between a CompactV2 unit connection and client
 * applications. Messages received from clients are forwarded to the unit.
 * Messages received from the unit are dispatched as events to the unit's
 * listeners and relayed to the connected clients. If the unit disconnects,
 * the connection closes.
 */
public class ServerConnectionImpl implements DentalUnitConnection {

    private final static Logger logger = Logger.getLogger(ServerConnectionImpl.class);

    /**
     * Kept so setSettings can reach the handler thread object after construction.
     */
    private InputMsgHandler m_msgHandler = null;

    private Socket m_CompactV2socket;
    /**
     * Shared stop flag read by all five thread loops; once any of them or closeConnection sets it
     * to true, no code here sets it back to false.
     */
    private boolean m_terminate = false;
    private boolean m_closeMsgAdded = false;
    /**
     * Filled by InputThreadFromCompactV2 with unpacked unit messages and drained in batches by
     * InputMsgHandler.
     */
    private MsgQueue m_CompactV2inputQueue = new MsgQueue();
    private String m_unitName = "";
    /**
     * Guarded by this object's monitor, the same lock sendToClients holds, so the accepter's add
     * never overlaps sendToClients' iteration or removal.
     */
    private LinkedList<InputThreadFromClient> m_connectedClients = new LinkedList<InputThreadFromClient>();
    /**
     * Guarded by its own monitor; filled by client threads and addMsgToCompact, drained by the
     * output thread, which gives these messages priority over the handler's transmit messages.
     */
    private LinkedList<Msg> m_clientMsgsToCompact = new LinkedList<Msg>();
    private ServerSocket m_serverSocket = null;
    private CompactV2 m_CompactV2 = null;
    private CompactV2MsgHandler m_CompactV2msgHandler = null; 

    /**
     * socket is the connected unit socket and must be non-null; clientSocket is the listening
     * socket whose accepted connections become clients.
     */
    public ServerConnectionImpl(String unitName, Socket socket, ServerSocket clientSocket) throws IOException {

        if (socket == null) {
            throw new IllegalArgumentException("Cannot create server to unit connection if socket is not created.");
        }

        m_serverSocket = clientSocket;

        // The socket must be stored before the threads are created, because their names call
        // getUnitAddress, which reads this field and returns "?" while it is null.
        m_CompactV2socket = socket;
        m_unitName = unitName;

        logger.debug("Creating new ServerConnectionImpl for CompactV2 connection...");

        m_CompactV2 = new CompactV2();
        m_CompactV2msgHandler = new CompactV2MsgHandler();

        try {
            // With a 3000 ms read timeout, three seconds without any byte from the unit raises
            // SocketTimeoutException in the input thread, which treats it as a lost unit and stops
            // everything.
            m_CompactV2socket.setSoTimeout(3000);
        } catch (SocketException ex) {
            logger.warn("ServerConnectionImpl: setSoTimeout Exception:", ex);
        }

        m_terminate = false;

        InputThreadFromCompactV2 input = new InputThreadFromCompactV2("InputThread from [" + this.getUnitAddress() + "] unit to Server");
        input.start();


        OutputThreadToCompactV2 out = new OutputThreadToCompactV2("OutputThread from Server to [" + this.getUnitAddress() + "] unit");
        out.start();

        // Start input message queue handler thread.
        m_msgHandler = new InputMsgHandler("Message handler [" + this.getUnitAddress() + "]");
        m_msgHandler.start();

        // Accepter thread: each accepted socket gets its own InputThreadFromClient, registered in
        // m_connectedClients before it starts so it can receive broadcasts at once.
        new Thread(null, new Runnable() {

            public void run() {
                try {
                    // The 5000 ms accept timeout makes accept return at least every five seconds
                    // so the loop can notice m_terminate; the timeout exception is only traced.
                    m_serverSocket.setSoTimeout(5000);
                    while (!m_terminate && m_serverSocket != null) {
                        try {
                            Socket client = m_serverSocket.accept();
                            InputThreadFromClient clientThread = new InputThreadFromClient("InputThread from Client to Server: " + client.hashCode(), client);
                            synchronized (ServerConnectionImpl.this) {
                                m_connectedClients.add(clientThread);
                            }
                            clientThread.start();
                        } catch (SocketTimeoutException ex) {
                            logger.trace(ex.getMessage(), ex);
                        }
                    }
                } catch (IOException e) {
                    logger.trace(e.getMessage(), e);
                } finally {
                    logger.debug("Accepter closing");
                }
            }
        }, "Client connection accepter (CompactV2) [" + this.getUnitAddress() + "]").start();
    }

    public String getUnitName() {
        return m_unitName;
    }

    /**
     * Returns the same CompactV2 object for the life of this connection; the handler thread feeds
     * its input, event queue and listeners.
     */
    public DentalUnit getUnit() throws IOException {
        return m_CompactV2;
    }

    /**
     * Reads the unit's byte stream frame by frame: a header byte of form 110XXXXX, then the
     * 7-bit-packed body, which is unpacked and queued for InputMsgHandler.
     */
    private class InputThreadFromCompactV2 extends Thread {

        public InputThreadFromCompactV2(String name) {
            super(name);
        }

        public void run() {
            byte[] receive7BitData = new byte[256];
            InputStream binaryIn = null;
            try {
                binaryIn = m_CompactV2socket.getInputStream();
            } catch (SocketException e1) {
                logger.debug(e1.getMessage(), e1);
            } catch (IOException e) {
                logger.debug(e.getMessage(), e);
            }

            // Tolerance budget: each bad header byte costs 1, each end-of-stream read costs 10,
            // and any valid non-debug message resets it to 256.
            int invalidByteCounter = 256;

            logger.debug("Starting up InputThread");
            while (!m_terminate) {
                try {
                    // Reads just the header byte; only its top three bits decide whether a frame
                    // follows.
                    int readBytes = binaryIn.read(receive7BitData, 0, 1);

                    /* Check the top 3 bits for the binary message header 110XXXXX */
                    if ((receive7BitData[0] & 0xe0) == 192) {

                        /* Get length */
                        int shouldReceive7BitLength = ((receive7BitData[0] & 0x1f) + 1) * 8;
                        logger.trace("Received message length: " + shouldReceive7BitLength);
                        readBytes = 0;
                        // The length above is the header's low five bits plus one, times eight:
                        // header 0xC2 gives (2+1)*8 = 24 bytes, and the largest, low bits 31,
                        // gives 256, exactly the buffer size. One read may return fewer bytes, so
                        // this loops until the full count arrives; end of stream stops it short
                        // and the check below drops the partial frame.
                        while (readBytes < shouldReceive7BitLength) {
                            int partBytes = binaryIn.read(receive7BitData, readBytes, shouldReceive7BitLength - readBytes);
                            if (partBytes == -1) {
                                break;
                            }
                            readBytes += partBytes;
                        }
                        if (readBytes == shouldReceive7BitLength) {
                            byte[] receiveBinaryData = convertMessageFrom7BitTo8Bit(receive7BitData, shouldReceive7BitLength);

                            // Every 8 received bytes carry 7 data bytes, so 24 bytes in give 21
                            // bytes out.
                            int receivedBinaryLength = ((7 * shouldReceive7BitLength) / 8);

                            if (receiveBinaryData[2] != 8) { // filter debug messages from Server
                                logger.trace("Received message from Compact: " + receiveBinaryData[1]);

                                // The Msg carries this 255-byte array with the real length beside
                                // it, so consumers must go by getByteMsgLength, not the array
                                // length.
                                byte[] byteMessage = new byte[255];
                                for (int i = 0; i < receivedBinaryLength; i++) {
                                    if (!(byteMessage.length <= i)) {
                                        byteMessage[i] = receiveBinaryData[i];
                                    }
                                }
                                m_CompactV2inputQueue.addToQueue(new Msg(byteMessage, receivedBinaryLength));
                                invalidByteCounter = 256;
                            } else {
                                logger.trace("Server received message from PC");
                            }
                        }
                    } else {
                        // End of stream weighs ten times a bad byte: from 256, the 26th such read
                        // in a row takes the counter to -4 and stops the thread.
                        if (readBytes == -1) { // CompactV2 closed connection
                            invalidByteCounter -= 10;
                            logger.trace("Could not read input binary message ");
                            logger.trace("Error counter: " + (invalidByteCounter) + " / 256");
                            if (invalidByteCounter <= 0) {
                                logger.warn("Input connection broken, could not recover, closing connections...");
                                m_terminate = true;
                            }
                        } else {
                            // A stray byte costs one unit of the budget; a run of 256 without a
                            // valid message between them ends the connection.
                            if (invalidByteCounter > 0) {
                                invalidByteCounter--;
                                logger.warn("Received binary message with invalid first byte, should be 110XXXXX: " + receive7BitData[0]);
                                logger.warn("Invalid input bytes: " + (invalidByteCounter) + " / 256");
                            } else {
                                logger.warn("Input connection broken, could not recover, closing connections...");
                                m_terminate = true;
                            }
                        }

                    }
                } catch (ArrayIndexOutOfBoundsException e){
                    logger.debug(e.toString());
                    logger.trace(e.toString(), e);
                } catch (SocketTimeoutException e) {
                    logger.debug(e.toString());
                    logger.trace(e.toString(), e);
                    m_terminate = true;
                } catch (SocketException e) {
                    logger.debug(e.toString());
                    logger.trace(e.toString(), e);
                    m_terminate = true;
                } catch (IOException e) {
                    logger.debug(e.toString());
                    logger.trace(e.toString(), e);
                    m_terminate = true;
                } finally {
                    // Runs after every pass, so a socket closed or nulled by closeSocket ends the
                    // loop even when no exception was raised.
                    if (m_CompactV2socket == null) {
                        m_terminate = true;
                    } else {
                        if (m_CompactV2socket.isClosed()) {
                            m_terminate = true;
                        }
                    }
                }
            }
            logger.debug(getName() + " closing");
            m_terminate = true;
            // Whatever ended the loop, the unit object is told the connection is closed.
            m_CompactV2.closeConnection();
        }
    }

    /**
     * Sends one message to the unit about every 100 ms, taking queued client messages first and
     * otherwise the message handler's next transmit message.
     */
    private class OutputThreadToCompactV2 extends Thread {

        /**
         * Number of failed writes in a row allowed before the connection is closed; any successful
         * write restores the full count.
         */
        private final static int ERROR_MAX = 16;
        private PrintWriter m_stringWriter = null;
        private OutputStream m_binaryOut = null;

        public OutputThreadToCompactV2(String name) {
            super(name);
        }

        public void run() {

            try {
                boolean autoFlush = true;
                // Two views on the same output stream: the PrintWriter for text messages and the
                // raw stream for binary ones.
                m_stringWriter = new PrintWriter(m_CompactV2socket.getOutputStream(), true);
                m_binaryOut = m_CompactV2socket.getOutputStream();

                boolean clientMessageUsed = false;

                /* send local time to the unit */
                if (GARREREX.isUnitTimeSyncEnabled()) {
                    // Adds the default zone's offset to UTC so the unit gets local wall-clock
                    // seconds; with a +2 h offset, 7,200,000 ms are added, i.e. 7200 s.
                    long localTimeInSeconds = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
                    transferMsgToCompactV2(new Msg("SYSTEM:TIME " + localTimeInSeconds));
                }
                // init error counter
                int errorCount = ERROR_MAX;

                while (!m_terminate) {

                    Msg msgToCompact = null;
                    try {
                        // This sleep sets the pace: at most one message goes to the unit roughly
                        // every 100 ms.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        logger.debug(e.getMessage(), e);
                    }

                    // When client messages were being sent and the queue has just run dry, an
                    // extra 300 ms wait gives clients time to queue more before the server's own
                    // traffic resumes; the flag is cleared in the else branch below.
                    if (clientMessageUsed && m_clientMsgsToCompact.size() == 0) {

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            logger.debug(e.getMessage(), e);
                        }
                    }

                    if (m_clientMsgsToCompact.size() > 0) {
                        if (clientMessageUsed == false) {

                            clientMessageUsed = true;
                            logger.debug(">>>>>>>>>>>>>>>>>>> Server starts to use client messages >>>>>>>>>>>");
                        }
                        msgToCompact = getClientMessage();
                    } else {
                        if (clientMessageUsed == true) {
                            clientMessageUsed = false;
                            logger.debug("<<<<<<<<<<< Server stops using client messages <<<<<<<<<<<<<<<<<<<<<");
                        }
                        msgToCompact = m_CompactV2msgHandler.getTxMessage();
                    }

                    // Only a binary write that throws counts as a failure, so sixteen failed
                    // binary writes in a row end the loop.
                    if (transferMsgToCompactV2(msgToCompact)) {
                        errorCount = ERROR_MAX;
                    } else {
                        errorCount--;
                        logger.trace("Data write error, errorCount " + errorCount + " / " + ERROR_MAX);
                    }

                    if (errorCount <= 0) {
                        logger.debug("Data write error, closing connection");
                        m_terminate = true;
                    }


                }
            } catch (SocketException ex1) {
                logger.trace(ex1.toString(), ex1);
                logger.debug(ex1.toString() + " ServerConnection, closing socket between server and unit.");
            } catch (IOException ex) {
                logger.debug(ex.toString(), ex);
            } catch (Exception ex) {
                logger.warn(ex.toString(), ex);
            } finally {
                // Runs however the loop ended, including exceptions, so the unit object always
                // learns the connection is gone.
                m_CompactV2.closeConnection();
                if (!m_closeMsgAdded) {
                    m_closeMsgAdded = true;
                }
                logger.debug(getName() + " closing");
                m_terminate = true;
            }

        }

        /**
         * Returns false only when writing a binary message throws; text messages, zero-length
         * binary messages and messages of neither kind return true. PrintWriter reports no I/O
         * errors by exception, so text writes never count as failures.
         */
        private boolean transferMsgToCompactV2(Msg msgToCompactV2) {
            if (msgToCompactV2.isString()) {
                logger.debug("String to CompactV2: " + msgToCompactV2.getStringData());
                m_stringWriter.print(msgToCompactV2.getStringData() + "\n");
                m_stringWriter.flush();
            } else if (msgToCompactV2.isBinary() && msgToCompactV2.getByteMsgLength() > 0) {
                logger.trace("Sending binary msg to Unit, length " + msgToCompactV2.getByteMsgLength() + " message: " + msgToCompactV2.toString());
                // Copies only the first getByteMsgLength bytes, so a longer backing array sends no
                // trailing bytes.
                byte[] msgOut = new byte[msgToCompactV2.getByteMsgLength()];
                byte[] binaryData = msgToCompactV2.getBinaryData();
                for (int i = 0; i < msgToCompactV2.getByteMsgLength(); i++) {
                    msgOut[i] = binaryData[i];
                }
                
                try {
                    m_binaryOut.write(msgOut);
                    m_binaryOut.flush();
                } catch (SocketException e) {
                    logger.trace(e.getMessage(), e);
                    return false;
                } catch (IOException e) {
                    logger.debug(e.getMessage(), e);
                    return false;
                }
            }
            return true;
        }

        /**
         * Takes the oldest client message under the queue lock. If another thread cleared the
         * queue after the caller's size check, it falls back to the handler's transmit message so
         * the caller never gets null from an empty queue.
         */
        private Msg getClientMessage() {
            Msg msgToCompact = null;

            Msg message;
            synchronized (m_clientMsgsToCompact) {
                if (m_clientMsgsToCompact.isEmpty()) {
                    return m_CompactV2msgHandler.getTxMessage();
                }
                message = m_clientMsgsToCompact.removeFirst();
            }
            if (message.isBinary()) {

                int transmitBinaryLength = message.getByteMsgLength();
                logger.trace("Sending client's message " + transmitBinaryLength + "  to Compact instead of server's: " + message.toString());
                // The 255-byte buffer matches the size the handler packs into; the length check in
                // InputThreadFromClient keeps queued binary messages small enough for it.
                byte[] transmitBinaryData = new byte[255];
                byte[] msgBytes = message.getBinaryData();
                for (int i = 0; i < (transmitBinaryLength); i++) {
                    transmitBinaryData[i] = msgBytes[i];
                }
                // Binary client messages are handed to the handler's conversion rather than sent
                // as they are; text messages pass through unchanged.
                msgToCompact = m_CompactV2msgHandler.convertFrom8bitToMsg(transmitBinaryData, transmitBinaryLength);

            } else {
                msgToCompact = message;
            }

            return msgToCompact;
        }
    }

    /**
     * Public way to queue a message for the unit; it shares the queue lock with the client threads
     * and gets the same priority over the handler's messages.
     */
    public void addMsgToCompact(Msg msg) {
        synchronized (m_clientMsgsToCompact) {
            m_clientMsgsToCompact.add(msg);
        }
    }

    /**
     * Returns true at once if both sockets are already closed; otherwise it closes the unit socket
     * and then the client listening socket, and returns true only when a unit socket was present.
     */
    private synchronized boolean closeSocket() throws IOException {
        boolean closed = false;

        if ((m_CompactV2socket != null && m_CompactV2socket.isClosed()) && (m_serverSocket != null && m_serverSocket.isClosed())) {
            return true;
        }
        logger.info("Closing socket.");
        if (m_CompactV2socket != null) {
            m_CompactV2socket.close();
            logger.trace("CompactV2 socket closed without exceptions.");
            // Once this is null, isConnected is false, getUnitAddress returns "?" and getPort
            // returns 0.
            m_CompactV2socket = null;
            closed = true;
        }
        if (m_serverSocket != null) {
            m_serverSocket.close();
            logger.trace("ServerToClient socket closed without exceptions.");
        }
        return closed;
    }

    /**
     * Serves one client socket: reads text lines, queues BIN and UPDATE requests for the unit, and
     * broadcasts acknowledgements or unrecognised lines to every client.
     */
    private class InputThreadFromClient extends Thread {

        private Socket m_client = null;

        public Socket getSocketClient() {
            return m_client;
        }

        public InputThreadFromClient(String name, Socket client) throws SocketException {
            super(name);
            m_client = client;
            // The one-second read timeout makes readLine return regularly, so the loop can notice
            // m_terminate even when the client is silent.
            m_client.setSoTimeout(1000);
        }

        public void run() {
            try {
                try {
                    int debugMsgCounter = 50;
                    BufferedReader m_in = new BufferedReader(new InputStreamReader(m_client.getInputStream()));

                    boolean readError = false;
                    String line = "";
                    while (!m_terminate && !readError) {
                        // line becomes null when the client ends its stream; the next pass then
                        // lands in the else branch and ends the loop.
                        if (m_client != null && (!m_client.isClosed()) && line != null) {
                            try {
                                line = m_in.readLine();
                            } catch (SocketTimeoutException e) {
                                logger.trace("SocketTimeout in " + getName());
                                logger.trace(e.getMessage(), e);
                                continue;
                            }
                            
                            if (line != null && line.equals("")) {
                                logger.debug("Empty message received, continue to read next line");
                                continue;
                            }

                            // Lines without "=" are ignored. The expected form is "from=X BIN 3
                            // [1, 2, 3]": the text between "=" and the first space is taken as the
                            // sender, and everything after that space is kept as the request.
                            if (line != null && line.contains("=")) {

                                logger.debug("Server Received msg from client: " + m_client.getInetAddress().getHostAddress());
                                logger.trace("msg: " + line);
                                String fromAddress = line.substring(line.indexOf("=") + 1, line.indexOf(" "));
                                line = line.substring(line.indexOf(" ") + 1);

                                if (line != null && line.length() > 0) {
                                    if (line.contains("BIN")) {
                                        byte[] inputLine = null;

                                        // Logs at info level only once every 51 binary messages:
                                        // the counter counts down from 50 and logs when it reaches
                                        // zero.
                                        if (debugMsgCounter > 0) {
                                            debugMsgCounter--;
                                        } else {
                                            logger.info("Received binary msg!");
                                            debugMsgCounter = 50;
                                        }


                                        line = line.substring(line.indexOf("BIN"));
                                        int bytesToRead = 0;
                                        // For "BIN 3 [1, 2, 3]" the second token is "3"; a missing
                                        // or non-numeric count leaves bytesToRead at 0 and nothing
                                        // is queued.
                                        String[] splitted = line.split(" ");
                                        if (splitted.length > 1) {
                                            try {
                                                bytesToRead = Integer.parseInt(splitted[1]);
                                            } catch (NumberFormatException nfe) {
                                                logger.trace("Received binary msg with invalid length parameter!: " + line);
                                            }
                                        }
                                        if (bytesToRead > 0) {
                                            inputLine = Msg.formatByteArrayFromBrackets(line);
                                            // At most 31 frames of 7 bytes (217 bytes) fit the 255-byte buffer that
                                            // CompactV2MsgHandler.convertFrom8bitToMsg packs a message into.
                                            if (bytesToRead == inputLine.length && (bytesToRead + 6) / 7 * 8 < CompactV2MsgHandler.MSG_LENGTH_MAX) {
                                                // Reached only when the declared count equals the
                                                // number of bytes parsed from the brackets and the
                                                // packed size, e.g. 14 bytes giving (14+6)/7*8 = 16,
                                                // is under the limit; otherwise the message is
                                                // dropped without notice.
                                                synchronized (m_clientMsgsToCompact) {
                                                    m_clientMsgsToCompact.add(new Msg(inputLine, bytesToRead));
                                                }
                                            }
                                        }
                                        // The acknowledgement goes to every connected client,
                                        // including the sender, whether or not the message was
                                        // queued.
                                        sendToClients(new Msg("from=" + m_client.getInetAddress().getHostAddress() + "message=BIN"));
                                    } else if (line.contains("UPDATE")) {
                                        // "UPDATE name" stores the file name for this unit in
                                        // GARREREX and queues the text command "system:update" for
                                        // the unit; a missing name does nothing.
                                        line = line.substring(line.indexOf("UPDATE"));
                                        String[] splitted = line.split(" ");
                                        if (splitted.length > 1) {
                                            GARREREX.setCompactV2FirmwareFile(getUnitName(), splitted[1]);
                                            synchronized (m_clientMsgsToCompact) {
                                                m_clientMsgsToCompact.add(new Msg("system:update"));
                                            }
                                            m_CompactV2socket.setReuseAddress(true);
                                        }
                                    } else {
                                        // Any other request is broadcast back to every client as
                                        // an unidentified message.
                                        sendToClients(
                                                new Msg(
                                                "from=" + m_client.getInetAddress().getHostAddress()
                                                + " message=" + "Server received unidentified message: " + line));
                                    }
                                }
                            }
                        } else {
                            // Ends the loop once the socket is null or closed, or the previous
                            // read reached end of stream.
                            readError = true;
                        }
                    }
                } catch (SocketException ex1) {
                    logger.trace(ex1.toString(), ex1);
                    logger.debug(ex1.toString() + "Closing socket between server and client. ");
                } catch (IOException ex) {
                    logger.debug(ex.toString(), ex);
                } finally {
                    logger.debug(getName() + " closing");
                    try {
                        // On exit, every client is told a connection closed, this socket is
                        // closed, and the whole pending queue is cleared, including messages other
                        // clients queued. The thread stays in m_connectedClients; sendToClients
                        // skips it because its socket is closed.
                        sendToClients(new Msg("event.internal.conn.closed"));
                        if (m_client != null && m_client.isConnected()) {
                            m_client.close();
                        }

                        synchronized (m_clientMsgsToCompact) {
                            m_clientMsgsToCompact.clear();
                        }
                    } catch (IOException ex1) {
                        logger.debug("Exception closing socket.", ex1);
                    }
                }
            } catch (NullPointerException ex){
                logger.debug(ex.toString(), ex);
            }
        }
    }

    /**
     * Writes msg to every client socket that is still open, holding this object's monitor so the
     * client list cannot change meanwhile.
     */
    public synchronized void sendToClients(Msg msg) {
        OutputStream binaryOut = null;
        PrintWriter stringWriter = null;
        LinkedList<InputThreadFromClient> waitingRemoval = new LinkedList<InputThreadFromClient>();
        for (InputThreadFromClient clientThread : m_connectedClients) {
            Socket client = clientThread.getSocketClient();
            try {
                try {
                    if (client == null || client.isClosed()) {
                    } else {
                        if (msg.isString()) {
                            // A new PrintWriter wraps the socket stream on each call; the explicit
                            // flush pushes the line out before moving to the next client.
                            stringWriter = new PrintWriter(client.getOutputStream(), true);
                            stringWriter.print(msg.getStringData() + "\n");
                            stringWriter.flush();
                        } else if (msg.isBinary()) {
                            binaryOut = client.getOutputStream();
                            // Sends only the message's valid length, not the whole backing array.
                            binaryOut.write(msg.getBinaryData(), 0, msg.getByteMsgLength());
                            logger.debug("Server: " + msg.getBinaryData().length + " : " + msg.toString());
                            binaryOut.flush();
                        }


                    }
                } catch (SocketException e) {
                    logger.debug(e.getMessage(), e);
                    client.close();
                    waitingRemoval.add(clientThread);
                }
            } catch (IOException e) {
                logger.debug(e.getMessage(), e);
                try {
                    if (client != null) {
                        client.close();
                    }
                } catch (IOException ex) {
                    logger.debug(ex.getMessage(), ex);
                }
                waitingRemoval.add(clientThread);
            } catch (Exception e) {
                logger.debug(e);
                try {
                    if (client != null) {
                        client.close();
                    }
                } catch (IOException ex) {
                    logger.debug(ex.getMessage(), ex);
                }
                waitingRemoval.add(clientThread);
            }

        }
        // Removal waits until the iteration ends, since removing from the list inside the for-each
        // loop would throw ConcurrentModificationException.
        while (!waitingRemoval.isEmpty()) {
            m_connectedClients.remove(waitingRemoval.pop());
        }
    }

    /**
     * Sets m_terminate first so every thread loop starts to wind down, then deregisters and closes
     * the sockets.
     */
    public void closeConnection() throws IOException {
        m_terminate = true;

        if (!m_closeMsgAdded) {
            m_closeMsgAdded = true;
        }
        // The unit is deregistered by host and port before closeSocket runs, because closeSocket
        // sets the socket field to null.
        if (m_CompactV2socket != null) {
            InetAddress iaddr = m_CompactV2socket.getInetAddress();
            GARREREX.removeServerSocket(iaddr.getHostAddress(), m_CompactV2socket.getPort());
        } else {
            logger.warn("CompactV2 socket null, cannot remove from GARREREX registry");
        }

        logger.debug("Closing connection and soon socket.");
        closeSocket();
    }

    /**
     *
     * @return true if connection is open, otherwise returns false
     */
    public boolean isConnected() {
        // False once closeSocket has set the socket to null.
        boolean isConnected = false;
        if (m_CompactV2socket != null && m_CompactV2socket.isBound() && m_CompactV2socket.isConnected()) {
            isConnected = true;
        }
        return isConnected;
    }

    /**
     *
     * @return String, including Unit's IP address
     */
    public String getUnitAddress(boolean includePort) {
        // Gives "host" or "host:port" for an open unit socket; a closed socket, a null socket or a
        // null address gives "?".
        StringBuilder addr = new StringBuilder();
        if (m_CompactV2socket != null && (!m_CompactV2socket.isClosed())) {
            InetAddress iaddr = m_CompactV2socket.getInetAddress();
            if (iaddr != null) {
                addr.append(iaddr.getHostAddress());
                if (includePort) {
                    int port = m_CompactV2socket.getPort();
                    addr.append(":" + Integer.toString(port));
                }
                return addr.toString();
            }
        }
        return "?";
    }

    /**
     * Unpacks n bytes of 7-bit data in 8-byte frames: the first seven bytes of each frame supply
     * the top seven bits of seven output bytes, and the eighth byte supplies their lowest bits.
     * The result always has 255 bytes, and only 7*(n/8) of them are meaningful.
     */
    protected byte[] convertMessageFrom7BitTo8Bit(byte[] b, int n) {
        byte[] tempStr = new byte[255];

        // Integer division drops any partial frame: n = 24 gives 3 frames and 21 output bytes.
        int dataPackets = n / 8;

        for (int frameLoop = 0; frameLoop < dataPackets; frameLoop++) {
            for (int byteLoop = 0; byteLoop < 7; byteLoop++) {
                // Moves the 7 data bits into the top of the output byte and leaves bit 0 free.
                tempStr[frameLoop * 7 + byteLoop] = (byte) (b[frameLoop * 8 + byteLoop] << 1);
                // Output byte k of a frame takes bit (6 - k) of the frame's eighth byte, so the
                // first output byte takes bit 6 and the seventh takes bit 0.
                tempStr[frameLoop * 7 + byteLoop] =
                        (byte) (tempStr[frameLoop * 7 + byteLoop] | (b[frameLoop * 8 + 7] >> (6 - byteLoop) & 0x01));
            }
        }
        return tempStr;
    }

    /**
     *
     * @return String, including Unit's IP address and port
     */
    public String getUnitAddress() {
        return this.getUnitAddress(true);
    }

    /**
     * Remote port of the unit socket, or 0 once the socket field is null.
     */
    public int getPort() {
        int port = 0;
        if (m_CompactV2socket != null) {
            port = m_CompactV2socket.getPort();
        }
        return port;
    }

    /**
     * Consumer of m_CompactV2inputQueue: validates each message, updates the handler and unit,
     * relays the message to clients and delivers the unit's queued events to its listeners.
     */
    private class InputMsgHandler extends Thread {

        public InputMsgHandler(String name) {
            super(name);
        }

        /**
         * Runs on the caller's thread, not on this handler thread; it only forwards to the message
         * handler.
         */
        public void setSettings(CompactUserSettings userSettings, CompactConfigurationSettings confSettings) throws RemoteException {
            m_CompactV2msgHandler.sendUserSettingsToUnit(userSettings, confSettings);
        }

        public void run() {
            logger.debug("starting eventdispatchThread");
            boolean ConnectionAlreadyLost = false;

            LinkedList<Msg> messages = new LinkedList<Msg>();

            byte[] receiveBinaryData;
            int receivedBinaryLength;

            try {
                int errorCount = 0;

                while (!m_terminate) {

                    // Takes a whole batch from the queue when the local list is empty and
                    // processes one message per pass otherwise.
                    if (messages.isEmpty()) {
                        messages = m_CompactV2inputQueue.getMsgs();
                    } else {

                        Msg inputMsg = messages.pop();
                        receiveBinaryData = inputMsg.getBinaryData();
                        receivedBinaryLength = inputMsg.getByteMsgLength();

                        // check the message checksum
                        boolean checkSumOk = m_CompactV2msgHandler.checkMessage(receiveBinaryData, receivedBinaryLength);

                        if (checkSumOk) {
                            m_CompactV2msgHandler.handleMessage(receiveBinaryData);
                        } else {
                            logger.warn("Input message checksum error, errorCount=" + errorCount + "/10");
                            // Checksum failures are never reset by later good messages, so the
                            // eleventh failure in total (errorCount > 10) reports the connection
                            // as lost.
                            errorCount++;
                        }

                        if (errorCount > 10) {
                            logger.info("CompactV2 connection lost, too many errors " + ConnectionAlreadyLost);

                            // The flag makes sure connectionLost is reported only once before the
                            // thread returns.
                            if (!ConnectionAlreadyLost) {
                                ConnectionAlreadyLost = true;
                                m_CompactV2.connectionLost();
                                m_terminate = true;
                                return;
                            }
                        }

                        // Only messages that pass the checksum reach the unit, the clients and the
                        // listeners.
                        if (receiveBinaryData != null && checkSumOk) {
                            m_CompactV2.handleInput(receiveBinaryData);
                            byte[] outputLine = new byte[receivedBinaryLength];
                            for (int i = 0; i < receivedBinaryLength; i++) {
                                outputLine[i] = receiveBinaryData[i];
                            }

                            // Builds the text form clients receive, e.g. three bytes 1, 2, 3
                            // become "BIN 3 [1, 2, 3]", the same form InputThreadFromClient
                            // parses.
                            String msgOut = "BIN " + String.valueOf(receivedBinaryLength);
                            msgOut += " " + Arrays.toString(outputLine);
                            try {
                                sendToClients(new Msg(msgOut));
                            } catch (Exception e) {
                                logger.warn(e.toString(), e);
                            }

                            // Drains every event the unit queued while handling this input; each
                            // event goes to the listeners from the last registered to the first.
                            while (!m_CompactV2.m_EventQueue.isEmpty()) {

                                DentalUnitEvent event = m_CompactV2.m_EventQueue.removeFirst();

                                for (int i = m_CompactV2.m_Listeners.size() - 1; i >= 0; i--) {
                                    DentalUnitEventListener el = m_CompactV2.m_Listeners.get(i);
                                    if (el != null) {
                                        el.eventReceived(event);
                                    }
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                m_CompactV2.connectionLost();
                m_terminate = true;
                return;
            } finally {
                logger.debug(getName() + " closing");
                // Runs on every exit path, including the early returns, so the unit object is
                // always told the connection is closed.
                m_CompactV2.closeConnection();
            }
        }
    }

    /**
     * Delegates to the handler thread object, whose method runs on this caller's thread.
     */
    public void setSettings(CompactUserSettings userSettings, CompactConfigurationSettings confSettings) throws RemoteException {
        m_msgHandler.setSettings(userSettings, confSettings);
    }

    /**
     * Key presses are not supported over this connection and always report false.
     */
    public boolean pressKey(int key, int time) {
        return false;
    }

    @Override
    public void releaseKey() {
        //do nothing
    }

    public String getConnectionSource() throws IOException{
        return "compactV2";
    }

    /**
     * Gives the local address of the unit socket, the interface on this machine the unit connected
     * to; it needs the unit socket to be open, because closeSocket sets the field to null.
     */
    @Override
    public String getClientAddress() {
        return m_CompactV2socket.getLocalAddress().getHostAddress();
    }
}
