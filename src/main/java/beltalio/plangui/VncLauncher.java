/*
 * Keeps one launcher per VM that starts the GUI program and, optionally, a MEP program, and
 * accepts their connections on a local server socket. launch stores the broker and launch data,
 * opens the server socket once, adds a shutdown hook once, gives each LaunchData the ports and a
 * screen position, finds the executables through ResourceLocator and starts them. Each accepted
 * connection goes to the current PlanGuiMsgBroker, which may refuse it. m_GuiProcess is the shared
 * state that marks the app as open: killemAll clears it when the unit reports CONNECTION_LOST, and
 * each ReaderThread logs its process's merged output and clears it when that GUI process exits,
 * after which a new launch is allowed.
 */
package beltalio.plangui;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.Unit;

import beltalio.UIConfiguration;

// Launches the gui (and optional MEP) processes and accepts their connections on a server socket,
// handing each connection to the message broker.
public class VncLauncher { 

    private static final Logger logger = Logger.getLogger(VncLauncher.class);

    /**
     * Port of the local server socket; launch data receives it through initialize.
     */
    public static final int DEFAULT_LISTEN_PORT = 6879;

    /**
     * Appended to the GUI program's command line by launchGuiApp.
     */
    public static int DEFAULT_VNC_PORT = 5900;

    private int m_listenPort = DEFAULT_LISTEN_PORT;

    /**
     * Only passed on through LaunchData.initialize.
     */
    public static final int DEFAULT_CONTROL_PORT = 7000;
    private int m_ctrlPort = DEFAULT_CONTROL_PORT;

    // how much empty space is on top of new gui window:
    private static final int GUI_OFFSET_X  = 87;
    /**
     * Added to the parent frame's screen position: a frame at (100, 50) places the GUI at (187,
     * 181).
     */
    private static final int GUI_OFFSET_Y = 131;

    /**
     * True while the accept thread is expected to run; closeServerSocket clears it.
     */
    private boolean m_socketOpen = false;
    private ServerSocket m_serverSocket = null;

    // parent window closing event listener added:
    private boolean m_windowListenerAdded = false;

    /**
     * Non-null means the app is open; cleared by killemAll or by the ReaderThread when this
     * process exits.
     */
    private Process m_GuiProcess;
    private Process m_mepProcess;
    private PlanGuiMsgBroker m_msgBroker;
 
private LaunchData m_guiLaunchData = null;
 private LaunchData m_mepLaunchData = null;

    // Hook added, so it is possible to exit VM even if gui process is running.
    private boolean m_hookAdded = false;

    /**
     * Created by the first getInstance call, whose frame is kept; frames passed in later calls are
     * ignored.
     */
    private static VncLauncher m_instance = null;

    JFrame m_parentFrame = null;
    JComponent m_parentComp = null;

    private VncLauncher(JFrame parent) {
        m_parentFrame = parent;
    }

    public static VncLauncher getInstance(JFrame parentFrame) {
        if (m_instance == null) {
            m_instance = new VncLauncher(parentFrame);
        }
        return m_instance;
    }

    public boolean launch(File parentFolder, PlanGuiMsgBroker broker, Unit unit, 
        JComponent parentComp, UIConfiguration conf, LaunchData guiLaunchData) {
        // Launches without a MEP program.
        return launch(parentFolder, broker, unit, parentComp, conf, guiLaunchData, null);
    }

    // return true if success, else false
    //
    public boolean launch(File parentFolder, PlanGuiMsgBroker broker, Unit unit, 
        JComponent parentComp, UIConfiguration conf, LaunchData guiLaunchData, LaunchData mepLaunchData) {

        // The folder is only checked here; the executables themselves are found by
        // ResourceLocator.
        if (parentFolder == null || !parentFolder.exists()) {
            logger.error("VncLauncher: could not find parent folder for executables. aborting launch..");
            return false;
        }

        boolean success = false;

        if (isAppOpen()) {
            logger.warn("VncLauncher: launch requested but app already open. ignoring..");
            return false;
        }

        // The accept thread reads m_msgBroker when a connection arrives, so connections after this
        // point go to this broker.
        m_msgBroker = broker;
        m_parentComp = parentComp;
        m_guiLaunchData = guiLaunchData;
        m_mepLaunchData = mepLaunchData;

        try {
            // The server socket stays open between launches and is reused while it is not closed.
            if (m_socketOpen && m_serverSocket != null && !m_serverSocket.isClosed()) {
                logger.debug("Socket already open.");
            }
            else {
                openServerSocket();
                m_socketOpen = true;
            }

            if (!m_hookAdded) {
                addRomexisShutdownHook();
                m_hookAdded = true;
            }

            if (!m_windowListenerAdded) {
                m_windowListenerAdded = addWindowListener();
            }
            addComponentListenerIfNecessery(m_parentComp);

            if (m_GuiProcess != null) {
                return success;
            }

            // Position is {0, 0} when there is no parent frame or its screen location cannot be
            // read.
            m_guiLaunchData.initialize(m_listenPort, m_ctrlPort, getGuiPosition());
            if (m_mepLaunchData != null) {
                m_mepLaunchData.initialize(m_listenPort, m_ctrlPort, getGuiPosition());
            }

            // find gui application:
            File guiExe = ResourceLocator.findExecutable(m_guiLaunchData);
 
File mepExe = null;
            if (m_mepLaunchData != null) {
                mepExe = ResourceLocator.findExecutable(m_mepLaunchData);
            }

            // When the GUI executable is missing nothing is started and false is returned.
            if (guiExe != null) {

                m_GuiProcess = launchGuiApp(guiExe, m_guiLaunchData, "GUI-APP", unit);
                success = (m_GuiProcess != null);

                if (success) {
                    // The MEP program starts only after the GUI process started; if it fails,
                    // launch still returns true.
                    if (m_mepLaunchData != null && mepExe != null) {
                        m_mepProcess = launchGuiApp(mepExe, m_mepLaunchData, "MEP-APP", unit);
                        if (m_mepProcess == null) {
                            logger.error("Failed to start MEP-application, unit communication problem.");
                        }
                    }

                    // Registered on every successful launch; on CONNECTION_LOST it kills the
                    // processes, so isAppOpen turns false.
                    unit.addEventListener(new DentalUnitEventListener() {
                         @Override
                         public void eventReceived(DentalUnitEvent event) {
                            if (event.getType() == DentalUnitEvent.Types.CONNECTION_LOST) {
                                logger.warn("Dental Unit Connection lost, killing running gui-process");
                                killemAll();
                            }
                         }
                    });
                }
            }
            else {
                logger.error("Cannot find executable, cannot launch gui app.");
            }

        } catch (IOException e) {
            logger.warn("Failed to launch new gui process: " + e.getMessage(), e);
            success = false;
        }
        return success;
    }

    /**
     * Only m_GuiProcess is cleared, which is the field isAppOpen and launch check.
     */
    private void killemAll() {
        killProcess(m_GuiProcess);
        if (m_mepProcess != null) {
            killProcess(m_mepProcess);
        }
        m_GuiProcess = null;
    }

    private void openServerSocket() throws IOException {
        logger.info("Opening PlanGui Server Socket to port " + m_listenPort);
        m_serverSocket = new ServerSocket(m_listenPort);
        // Zero makes accept block until a connection arrives or the socket is closed.
        m_serverSocket.setSoTimeout(0);    // never timeout

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    while (true) {
                        // The loop ends only when accept throws, for example after
                        // closeServerSocket closed the socket.
                        Socket sock = m_serverSocket.accept();
                        if (sock != null) {
                            logger.info("Received connection attempt to PlanGui Server Socket");
                            if (m_msgBroker != null) {
                                // communicate returns false when the broker already has a
                                // connected socket; the new socket is then closed.
                                boolean started = m_msgBroker.communicate(sock);
                                if (!started) {
                                    logger.warn("VncLauncher: MsgBroker refused connection, closing socket");
                                    closeSocket(sock);
                                }
                            }
                            else {
                                logger.warn("VncLauncher: Internal error: no message broker, cannot start communication!");
                                closeSocket(sock);
                            }
                        }
                    }
                } catch (IOException e) {
                    logger.warn("VncLauncher: server socket closed? or some other exception.");
                    logger.debug(e.toString(), e);
                }
                finally {
                    // Closes only if the flag is still set, since a close made elsewhere has
                    // already cleared it.
                    if (m_socketOpen) {
                        closeServerSocket();
                    }
                }
            }
        });
        t.start();
    }

    private void closeServerSocket() {
        try {
            if (m_serverSocket != null) {
                logger.info("VncLauncher: Closing Server Socket");
                m_serverSocket.close();
                m_serverSocket = null;
                // Cleared so the next launch opens a new server socket.
                m_socketOpen = false;
            }
        } catch (IOException e) {
            logger.warn("VncLauncher: failed to close server socket: " + e.getMessage(), e);
        }
    }

    private static void closeSocket(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            logger.warn("VncLauncher: failed to close socket: " + e.getMessage());
        }
    }

    public  boolean isAppOpen() {
        if (m_GuiProcess != null) {
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////

    // close gui-process if app shut down.
    private void addRomexisShutdownHook() {
        Runtime rt = Runtime.getRuntime();
        rt.addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Only in this branch is the server socket closed as well.
                if (m_GuiProcess != null) {
                    logger.info("Exiting app, killing running gui-process");
                    killemAll();
                    closeServerSocket();
                    logger.info("Process killed, exiting app..");
                }
                else {
                    logger.info("Exiting app without any running processes..");
                }
            }
        });
    }

    private boolean addWindowListener() {
        boolean added = false;
        return added;
    }

    private void addComponentListenerIfNecessery(JComponent component) {
    }

    private short[] getGuiPosition() {
        short[] xy = new short[2];
        if (m_parentFrame != null) {
            try {
                Point parentP = m_parentFrame.getLocationOnScreen();
                // The sums are cast to short, so coordinates beyond the short range wrap.
                xy[0] = (short) (parentP.x+GUI_OFFSET_X);
                xy[1] = (short) (parentP.y+GUI_OFFSET_Y);
            } 
            catch (Exception e) {
                logger.warn("DESIGN PROBLEM", e);
            }
        }
        return xy;
    }

    // Starts the process; the gui app gets the VNC port as an extra last argument.
    private Process launchGuiApp(File exe, LaunchData launchData, String processName, Unit unit) {

        Process p = null;
 
try {

         String[] cmd = launchData.getLaunchCmd(exe.getAbsolutePath(), unit);

            // Only the GUI program gets the VNC port as a last argument, with a trailing space:
            // {exe, a} becomes {exe, a, "5900 "}.
            if ("GUI-APP".equals(processName)) {
                String[] oldArray = cmd;
                cmd = new String[oldArray.length+1];
                for (int i = 0; i < oldArray.length; i++) {
                    cmd[i] = oldArray[i];
                }
                cmd[cmd.length-1] = String.valueOf(DEFAULT_VNC_PORT)+" ";
            }

            // Built only for the log line; ProcessBuilder gets the array itself.
            String strCmd = "";
            for (String str : cmd) {
                strCmd += str + " ";
            }

            logger.info("Launching gui-process, cmd: " + strCmd);

             ProcessBuilder builder = new ProcessBuilder();
            builder.command(cmd);
            String homeDir = exe.getParent();
            // The program runs with its own folder as working directory.
            builder.directory(new File(homeDir));
            // Error output is merged into standard output, so the one ReaderThread sees both
            // streams.
            builder.redirectErrorStream(true);

            p = builder.start();

            ReaderThread t = new ReaderThread(p, processName);
            t.start();
            
        } catch (IOException e) {
            logger.warn("Failed to launch gui process: ", e);
        }

        return p;
    }

    private static void killProcess(Process p) {
        if (p != null) {
            p.destroy();
        }
    }

////////////////////////////////////

class ReaderThread extends Thread {
    /**
     * The process whose output is logged and whose exit is awaited.
     */
    Process m_process;
    String m_name;
    public ReaderThread(Process p, String name) {
        m_process = p;
        m_name = name;
    }
    @Override
    public void run() {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
            String line;
            // Runs until the process closes its output stream.
            while ((line = reader.readLine())!= null) {
                logger.info(m_name+">> "+line);
            }
            reader.close();

            try {
                m_process.waitFor();
                // Compared by identity, so a GUI process started by a later launch is not cleared
                // when an older process exits.
                if (m_process == m_GuiProcess) {
                    m_GuiProcess = null;
                }
            } catch (InterruptedException e) {
                // When interrupted, m_GuiProcess is left as it is.
                logger.debug(e.toString(), e);
            }

        } catch (IOException e) {
            logger.warn("Exception at read thread for process : "+ m_name+". " + e.getMessage(), e);
        }
        logger.info("Read thread finished for process : "+ m_name);
    }
}


} // end of class VncLauncher
