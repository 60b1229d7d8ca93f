package valvirex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.Msg;
import garrerex.MsgQueue;
import garrerex.ServerUnitConnection;
import garrerex.Unit;

/**
 * Class implements connection to PlanMill milling unit.
 * Handles communication with PlanMill milling unit by using threads and Msg queue.
 * 
 */
public class PlanMillConnectionImpl extends ServerUnitConnection {
    //Logger
    private static final Logger logger = Logger.getLogger(PlanMillConnectionImpl.class);

    //Communication socket for unit
    private Socket m_socket = null;

    //Queue for messages received from unit
    private MsgQueue m_inputQueue = null;
    
    //Queue for messages sent to unit
    private MsgQueue m_sendQueue = null;

    //Is socket to be terminated
    private volatile boolean m_terminate = false;
    
    //Heartbeat flag
    private boolean m_heartBeatFlag = false;

    //PlanMill unit
    private PlanMill40 m_unit = null;

    /**
     * Public constructor. Starts threads to listen for incoming messages and handle outgoing messages.
     * 
     * @param s the socket to the unit
     * @param unitName name of the unit connection
     * @param isAutoConnectReply is reply for autoconnect-messae
     */
    public PlanMillConnectionImpl(Socket s, String unitName, boolean isAutoConnectReply)
    {
        m_socket = s;
        m_inputQueue = new MsgQueue();
        m_sendQueue = new MsgQueue();
        
        if(m_socket != null)
        {           
            try{
                // A timeout of 0 makes reads block until data arrives or the socket closes, so the
                // input thread never wakes up just to time out.
                m_socket.setSoTimeout(0);
            }catch(SocketException ex){
                // The exception is logged and both threads still start.
                logger.warn("PromaxConnection: setSoTimeout Exception:", ex);
            }
            m_terminate = false;
            m_heartBeatFlag = false;
            
            //Listen input from unit
            Thread t = new InputThread("PlanMillConnInput" + s.hashCode());    
            t.start();
            
            //Handle output to unit
            Thread out = new OutputThread("PlanMillConnOutput" + s.hashCode());
            out.start();
            
            //Have the unit class handle connection
            m_unit = new PlanMill40(unitName);
        }
    }
    
    /**
     * Thread to handle input messages from unit
     * 
     */
    private class InputThread extends Thread{
        //Public constructor
        public InputThread(String name){
            super(name);
        }

        @Override
        public void run(){
            try{
                // One buffered stream serves both the text lines and the BIN payloads.
                DataInputStream r = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
                // The header line and its payload must come from the same buffered stream. The
                // BufferedInputStream may already hold payload bytes read past the header, and a
                // second stream on the socket would miss them.
                InputStream binaryIn = r;
                while(!m_terminate){
                    String line = r.readLine();
                    if(line == null){
                        //End of stream, the unit closed the connection
                        break;
                    }
                    if(line.length() > 0){
                        Msg msg = null;
                        if(line.startsWith("BIN")){
                            logger.info("Received binary msg!");
                            //Binary message header has the length as second token
                            //Example:
                            //BIN 92211
                            int bytesToRead = 0;
                            String[] splitted = line.split(" ");
                            if(splitted.length > 1){
                                try{
                                    // Without a valid positive length no Msg is produced, and any
                                    // payload bytes that follow are then read as text lines.
                                    bytesToRead = Integer.parseInt(splitted[1]);
                                }catch(NumberFormatException nfe){
                                    logger.trace("Received binary msg with invalid length parameter!: " + line );
                                }
                            }
                            if(bytesToRead > 0){
                                int readBytes = 0;
                                ByteArrayOutputStream received = new ByteArrayOutputStream();
                                byte[] chunk = new byte[8192];
                                // Read bytes from the stream as they arrive

                                while(readBytes < bytesToRead){
                                    // The loop never reads past the declared length, so the next
                                    // header stays in the stream. For BIN 92211 it reads eleven
                                    // 8192-byte chunks (90112 bytes) and then 2099 bytes.
                                    int n = binaryIn.read(chunk, 0, Math.min(chunk.length, bytesToRead - readBytes));
                                    if(n < 0){
                                        break;
                                    }
                                    received.write(chunk, 0, n);
                                    readBytes += n;
                                }
                                // If the stream ended early, the shorter data is still delivered
                                // as a message.
                                byte[] data = received.toByteArray();
                                if(readBytes != bytesToRead){
                                    logger.trace("Read bytecount is different than in header! header = " + bytesToRead + ", received = " + readBytes);
                                }
                                msg = new Msg(data);
                            }
                        }else{
                            msg = new Msg(line);
                        }
                        handleMsg(msg);
                    }
                }
                // Closing the socket's input stream also closes the socket.
                binaryIn.close();
            }catch(IOException ex){
                logger.debug(ex.toString(), ex);
            }finally{
                try{
                    closeSocket();
                }catch(IOException ex1){
                    logger.debug("Exception closing socket.", ex1);
                }
                // Setting the flag also ends the output loop. The output thread's finally block
                // then queues MSG_CONN_CLOSED, so the reader learns that the unit dropped the
                // connection.
                m_terminate = true;
            }
        }
    }
    /**
     * Handle incoming messages
     * 
     * @param msg message to handle
     */
    private void handleMsg(Msg msg){
        if(msg == null)
            return;

        // Any message marks the connection alive, but heartbeats are not queued for the reader.
        if(msg.isHeartBeat()){
            m_heartBeatFlag = true;
        }else{
            //Something other received than keep alive msg, mark connection alive
            m_heartBeatFlag = true;
            m_inputQueue.addToQueue(msg);
        }
    }
    
    /**
     * Thread class to handle outgoing messages to unit
     * 
     */
    private class OutputThread extends Thread{

        private PrintWriter m_writer = null;
        
        //Public constructor
        public OutputThread(String name){
            super(name);
        }
        
        @Override
        public void run(){
            try{
                boolean autoFlush = false;
                // Text goes through this PrintWriter and binary data goes straight to the socket
                // stream. Without autoFlush the writer buffers text.
                m_writer = new PrintWriter(m_socket.getOutputStream(), autoFlush);
                
                OutputStream binaryOut = m_socket.getOutputStream();
                while(!m_terminate){
                    LinkedList<Msg> msgs = m_sendQueue.getMsgs();
                    if(msgs.size() > 0){
                        for(Msg msg : msgs){
                            if(msg.isString()){
                                m_writer.print(msg.getStringData() + "\n");
                            }else if(msg.isBinary()){
                                binaryOut.write(msg.getBinaryData());
                            }
                            // Both streams are flushed after every message. Otherwise buffered
                            // text could reach the unit after binary data queued later.
                            m_writer.flush();
                            binaryOut.flush();
                        }
                    }
                }
            }catch(IOException ex){
                logger.debug(ex.toString(), ex);
            }finally{
                try{
                    closeSocket();
                }catch(IOException ex1){
                    logger.debug("Exception closing socket.", ex1);
                }
                //Put connect closed msg to input queue, because connection is lost
                m_inputQueue.addToQueue(Msg.MSG_CONN_CLOSED);
                m_terminate = true;
            }
                
        }
    }
    
    /**
     * Close the communication socket. To be used when socket reading or writing fails
     * 
     * @return true, if the socket was closed by this call, otherwise false.
     * @throws IOException 
     */
    synchronized private boolean closeSocket() throws IOException{
        // Both threads and closeConnection may call this. Synchronizing plus nulling m_socket
        // means only the first call closes, and later calls return false.
        boolean closed = false;
        logger.debug("Closing socket.");
        if(m_socket != null){
            m_socket.close();
            m_socket = null;
            closed = true;
        }
        return closed;
    }

    /**
     * Get the PlanMill unit from the connection
     * 
     * @return PlanMill unit
     */
    public Unit getUnit() throws IOException
    {
        return m_unit;
    }
    

    /**
     * @return tag of the connection source
     */
    public String getConnectionSource() throws IOException
    {
        return "planmill";
    }
    
    
    /**
     * Close the connection
     */
    @Override
    public void closeConnection() throws IOException
    {
        closeSocket();
    }
    
    
    /**
     * Returns true if keepAlive signal has been received after last check
     */
    @Override
    public boolean isAlive(){
        // This read-and-reset means true covers only messages received since the previous call.
        // Two checks in a row without new traffic give false.
        boolean alive = m_heartBeatFlag;
        //Set flag false, because we've checked it.
        m_heartBeatFlag = false;
        return alive;
    }
    
    /**
     * Checks if the connection is still open.
     * 
     * @return true if connection is still open
     */
    @Override
    public boolean isConnected(){
        boolean isConnected = false;
        // After closeSocket has set m_socket to null this reports false. getUnitAddress likewise
        // returns "?" and getPort returns 0.
        if(m_socket != null){
            if(m_socket.isBound() && m_socket.isConnected()){
                isConnected = true;
            }
        }
        return isConnected;
    }
    
    /**
     * Get messages from the unit's input queue
     */
    @Override
    public LinkedList<Msg> getMessages(){
        return m_inputQueue.getMsgs();
    }
    
    /**
     * Send message to unit
     * 
     * @param msg message to queue for sending
     */
    @Override
    public void sendMessage(Msg msg){
        m_sendQueue.addToQueue(msg);
    }
    
    /**
     * Get unit address
     * 
     * @param includePort if true, append port to return string
     * @return String with "IP:port" or "IP", or "?" if not known.
     */
    @Override
    public String getUnitAddress(boolean includePort){
        StringBuilder addr = new StringBuilder();
        if(m_socket != null){
            InetAddress iaddr = m_socket.getInetAddress();
            if(iaddr != null){
                addr.append(iaddr.getHostAddress());
                if(includePort){
                    int port = m_socket.getPort();
                    addr.append(":" + Integer.toString(port));
                }
                return addr.toString();
            }
        }
        return "?";
    }

    /**
     * @return unit address with port
     */
    @Override
    public String getUnitAddress(){
        return getUnitAddress(true);
    }
    
    /**
     * @return connection's port
     */
    @Override
    public int getPort(){
        int port = 0;
        if(m_socket != null){
            port = m_socket.getPort();
        }
        return port;
    }

}
