package beltalio.plangui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

// in main app, responsible for collecting messages from gui app and forwarding them to main app.
// Also responsible for routing messages between main app and gui app.
// this class is responsible of:
//  1) routing messages to clients (GUI, MEP)
//  2) collecting messages from clients + routing them to unit
//
public class PlanGuiMsgBroker implements IPlanGuiPipe {

    private static final Logger logger = Logger.getLogger(PlanGuiMsgBroker.class);

    // socket from  PlanGUI:
    Socket m_socket;

    // pipe to PMUUnit
    IPlanGuiPipe m_pipe;

    // output to socket:
    OutputStream m_out = null;

    // Create with a pipe where messages are routed (typically to dental unit).
    public PlanGuiMsgBroker(IPlanGuiPipe pipe) {
        m_pipe = pipe;
    }

    // start communication with external program (i.e. PlanGui)
    // bytes received from external program are routed forward to m_pipe.
    public boolean communicate(Socket socket) {
        // Only one client is served at a time. A refused socket is reported with false so the
        // caller can close it; the slot frees once closeConnections() clears m_socket.
        if (m_socket != null && m_socket.isConnected()) {
            logger.info("PlanGuiMsgBroker: ignoring communicate-request because already has one active connection.");
            return false;
        }

        try {
            m_socket = socket;
            m_out = m_socket.getOutputStream();
            final InputStream in = m_socket.getInputStream();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    logger.info("PlanGui-Broker >> Start reading bytes from PlanGui app");
                    byte[] buffer = new byte[1024];
                    try {
                        int readBytes = 0;
                        while (true) {
                            // Bytes are forwarded in whatever chunks read() returns, up to 1024 at
                            // a time. No message framing is applied, so one client message may
                            // arrive split or merged.
                            readBytes = in.read(buffer);
                            if (readBytes < 0) {
                                logger.info("PlanGui-Broker >> No more bytes to read, exiting read loop");
                                break;
                            }

                            logger.info("read bytes: " + readBytes);
                            if (m_pipe != null) {
                                // Copy out of the shared buffer, because the next read overwrites
                                // it while the pipe may still hold the array.
                                byte[] msg = new byte[readBytes];
                                System.arraycopy(buffer, 0, msg, 0, readBytes);
                                logger.info("PlanGui-Broker >> Event from gui app, routing message forward, bytes: " + msg.length);
                                m_pipe.routeMessage(msg, 0, msg.length);
                            } 
                        }

                    } catch (IOException e) {
                        logger.warn("PlanGui-Broker >> exception in read thread, exiting loop");
                        logger.trace(e.getMessage(), e);
                    }
                    finally {
                        // Runs on end of stream and on error alike, clearing m_socket so the next
                        // communicate() call is accepted.
                        closeConnections();
                    }
                }
            });

            t.start();

        } catch (IOException e) {
            logger.debug(e.toString(), e);
            closeConnections();
        }

        return true;
    }

    @Override
    public void routeMessage(byte[] message) {
        routeMessage(message, 0, message.length);
    }

    private void closeConnections() {
        if (m_socket != null) {
            try {
                m_socket.close();
            } catch (IOException e) {
                logger.warn("PlanGui-Broker >> Exception while closing socket: " + e.getMessage(), e);
            }
            m_socket = null;
            // With m_out cleared, routeMessage logs and drops outgoing messages instead of writing
            // to a closed stream.
            m_out = null;
        }
    }
    public boolean isSocketConnected() {
        // isConnected() stays true after close(), so isClosed() must be checked as well.
        if (m_socket != null && m_socket.isConnected() && !m_socket.isClosed()) {
            return true;
        }
        return false;
    }

    @Override
    public void routeMessage(byte[] message, int offset, int length) {
        logger.debug("routeMessage in PlanGuiMsgBroker");
        try {
            if (m_out != null) {
                // Flush per message so it reaches the client at once. A write failure drops the
                // whole connection.
                m_out.write(message, offset, length);
                m_out.flush();
            }
            else {
                logger.debug("We have no output stream.");
            }

        } catch (IOException e) {
            logger.warn("PlanGui-Broker >> Failed to route message to dental unit: " + e.getMessage(), e);
            closeConnections();
        }
    }
}
