/*
 * Launches external GUI and optional MEP processes for a dental unit and keeps them tied to a
 * parent Swing frame. launch opens a loopback server socket whose accept thread hands each
 * incoming connection to the PlanGuiMsgBroker. It registers a shutdown hook and the window
 * listeners once, starts the processes from LaunchData command lines, then polls in a background
 * thread until a control socket to the GUI connects. Frame moves, resizes, iconify and visibility
 * changes become 8-byte control commands carrying the frame position plus a fixed offset.
 * m_GuiProcess acts as the shared "app open" flag, cleared by killemAll or by ReaderThread when
 * the process exits.
 */
package beltalio.plangui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.Unit;

import beltalio.UIConfiguration;

public class GuiLauncher {
	private static final Logger logger = Logger.getLogger(GuiLauncher.class);
	
	public static final int  DEFAULT_LISTEN_PORT = 6879;
	private int m_listenPort = DEFAULT_LISTEN_PORT;

	public static final int  DEFAULT_CONTROL_PORT = 7000;
	private int	m_ctrlPort = DEFAULT_CONTROL_PORT;
	
	/**
	 * Added to the parent frame's screen position; a frame at (100, 50) places the GUI at (187,
	 * 181).
	 */
	private static final int GUI_OFFSET_X = 87;
	private static final int GUI_OFFSET_Y = 131;
	
	/**
	 * Written as the first short of each control message built by LaunchData.getControlCmd.
	 */
	private static final short CMD_MINIMIZE = 2;
	private static final short CMD_RESTORE = 3;
	private static final short CMD_MOVE = 4;
	
	//
	// FIELDS
	//
	private boolean	m_socketOpen = false;
	private ServerSocket m_serverSocket = null;
	private boolean			m_windowListenerAdded = false;
	private PlanGuiComponentListener	m_compListener = null;
	private Socket		m_controlSocket = null;
	private Process		m_GuiProcess;
	private Process		m_mepProcess;
	private PlanGuiMsgBroker m_msgBroker;
	private LaunchData	m_guiLaunchData = null;
	private LaunchData	m_mepLaunchData = null;
	
	private boolean	m_hookAdded = false;
	
	private static GuiLauncher m_instance = null;
	
	JFrame	m_parentFrame = null;
	JComponent	m_parentComp = null;
	
	//
	//METHODS
	//
	private GuiLauncher(JFrame parent)
	{
		m_parentFrame = parent;
	}
	
	/**
	 * Only the first call creates the instance, so the frame passed on later calls is ignored.
	 */
	public static GuiLauncher getInstance(JFrame parentFrame)
	{
		if(m_instance == null)
		{
			m_instance = new GuiLauncher(parentFrame);
		}
		return m_instance;
	}
	
	/**
	 * Overload without a MEP process; the MEP launch data stays null, so only the GUI app is
	 * started.
	 */
	public boolean launch(File parentFolder, PlanGuiMsgBroker broker, Unit unit,
							JComponent parentComp, UIConfiguration conf, LaunchData guiLaunchData)
	{
		return launch(parentFolder, broker, unit, parentComp, conf, guiLaunchData, null);
	}

	/**
	 * Returns true only when the GUI process started; a MEP start failure is only logged. Returns
	 * false when the folder is missing, an app is already open, the GUI executable is not found,
	 * or an IOException occurs.
	 */
	public boolean launch(File parentFolder, PlanGuiMsgBroker broker, Unit unit,
					JComponent parentComp, UIConfiguration conf, LaunchData guiLaunchData, LaunchData mepLaunchData )
	{
		if(parentFolder == null || !parentFolder.exists())
		{
			logger.error("GuiLauncher: could not find parent folder for executables. aborting launch..");
			return false;
		}
		
		boolean success = false;
		if(isAppOpen())
		{
			logger.warn("GuiLauncher: launch requested but app already open. ignoring..");
			return false;
		}
		
		m_msgBroker = broker;
		m_parentComp = parentComp;
		m_guiLaunchData = guiLaunchData;
		m_mepLaunchData = mepLaunchData;
		
		try
		{
			// The server socket is reused across launches and reopened only after the accept
			// thread has closed it.
			if(m_socketOpen && m_serverSocket != null && !m_serverSocket.isClosed())
			{
				logger.debug("Socket already open.");
			}
			else
			{
				openServerSocket();
				m_socketOpen = true;
			}
			// The shutdown hook and the frame listeners are registered once per instance, so
			// repeated launches don't stack duplicates.
			if(!m_hookAdded)
			{
				addRomexisShutdownHook();
				m_hookAdded = true;
			}
			if(!m_windowListenerAdded)
			{
				m_windowListenerAdded = addWindowListener();
			}
			// Checked on every launch because the parent component can differ from call to call.
			addComponentListenerIfNecessery(m_parentComp);
			
			if(m_GuiProcess != null)
			{
				return success;
			}

			// Ports and position must be set before findExecutable and getLaunchCmd, since the
			// command lines read m_listenPort, m_ctrlPort and m_xy.
			m_guiLaunchData.initialize(m_listenPort, m_ctrlPort, getGuiPosition());
			if( m_mepLaunchData != null )
			{
				m_mepLaunchData.initialize(m_listenPort, m_ctrlPort, getGuiPosition());
			}
			
			File guiExe = ResourceLocator.findExecutable(m_guiLaunchData);
			File mepExe = null;
			if( m_mepLaunchData != null )
			{
				mepExe = ResourceLocator.findExecutable(m_mepLaunchData);
			}
			
			if(guiExe == null)
			{
				logger.error("Cannot find executable, cannot launch gui app.");
				return false;
			}
			
			m_GuiProcess = launchGuiApp( guiExe, m_guiLaunchData, "GUI-APP", unit);
			success = (m_GuiProcess != null);
			if(success)
			{
				if( m_mepLaunchData != null && mepExe != null )
				{
					m_mepProcess = launchGuiApp( mepExe, m_mepLaunchData, "MEP-APP", unit);
					if( m_mepProcess == null )
					{
						logger.error( "Failed to start MEP-application, unit communication problem.");
					}
				}
					
				// A new listener is added on each successful launch; losing the unit connection
				// destroys both processes and closes the control socket.
				unit.addEventListener(new DentalUnitEventListener() {
					public void eventReceived(DentalUnitEvent event) {
						if((event.getType() == DentalUnitEvent.Types.CONNECTION_LOST))
						{
							logger.warn("Dental Unit Connection lost, killing running gui-process");
							killemAll();
						}
					}
				});

				// Opened only after the GUI process exists, because the poll loop stops as soon as
				// isAppOpen is false.
				openControlSocket( m_ctrlPort );
			}

		} catch (IOException e) {
			logger.warn("Failed to launch new gui process: " + e.getMessage(), e);
		}
		return success;
	}
	
	/**
	 * Clears m_GuiProcess so isAppOpen turns false. The server socket stays open for the next
	 * launch, and the frame listeners stay registered; only the parent component's listeners are
	 * removed.
	 */
	private void killemAll()
	{
		killProcess(m_GuiProcess);
		if( m_mepProcess != null )
		{
			killProcess(m_mepProcess);
		}
		closeSocket(m_controlSocket);
		m_GuiProcess = null;
		if(m_parentComp != null && m_compListener != null)
		{
			m_parentComp.removeComponentListener(m_compListener);
			m_parentComp.removeHierarchyListener(m_compListener);
		}
	}
	
	/**
	 * Binds to loopback only; a backlog of 0 selects the default, and a timeout of 0 makes accept
	 * block until a connection arrives or the socket closes.
	 */
	private void openServerSocket() throws IOException {
		//start listening to incoming connection
		logger.info("Opening PlanGui Server Socket to port " + m_listenPort);
		m_serverSocket = new ServerSocket(m_listenPort, 0, InetAddress.getByName("127.0.0.1"));
		m_serverSocket.setSoTimeout(0);
		
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try {
					// Ends only when accept throws, as happens once the socket is closed; finally
					// then resets m_socketOpen so the next launch reopens the socket.
					while(true)
					{
						Socket sock = m_serverSocket.accept();
						if(sock != null)
						{
							logger.info("Received connection attempt to PlanGui Server Socket");
							//start communication
							if(m_msgBroker != null)
							{
								// On true the broker keeps the socket; on false it is closed here.
								boolean started = m_msgBroker.communicate(sock); 
								if(!started)
								{
									logger.warn("GuiLauncher: MsgBroker refused connection, closing socket");
									closeSocket(sock);
								}
							} 
							else
							{
								logger.warn("GuiLauncher: Internal error: no message broker, cannot start communication!");
								closeSocket(sock);
							}
						}
					}
				} catch (IOException e) {
					logger.warn("GuiLauncher: server socket closed? or some other exception.");
					logger.debug(e.toString(), e);
				}
				finally
				{
					if(m_socketOpen)
					{
						closeServerSocket();
					}
				}
			}
		});
		t.start();
	}
	
	private void closeServerSocket()
	{
		try {
			if(m_serverSocket != null)
			{
				logger.info("GuiLauncher: Closing Server Socket");
				m_serverSocket.close();
				m_serverSocket = null;
				m_socketOpen = false;
			}
		} catch (IOException e) {
			logger.warn("GuiLauncher: failed to close server socket: " + e.getMessage(), e);
		}
	}
	
	/**
	 * A close error is logged without a stack trace and swallowed.
	 */
	private static void closeSocket(Socket socket)
	{
		try {
			if(socket != null)
			{
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			logger.warn("GuiLauncher: failed to close socket: " + e.getMessage());
		}
	}
	
	/**
	 * Can turn false at any time from ReaderThread once the GUI process exits.
	 */
	public boolean isAppOpen()
	{
		return (m_GuiProcess != null);
	}
	
	/**
	 * At JVM exit, kills the processes and closes the server socket, but only while a GUI process
	 * is still held.
	 */
	private void addRomexisShutdownHook()
	{
		Runtime rt = Runtime.getRuntime();
		rt.addShutdownHook( new Thread() {
	        @Override public void run() {
	            if(m_GuiProcess != null ) {
	            	logger.info( "Exiting app, killing running gui-process" );
	                killemAll();
	                closeServerSocket();
	                logger.info( "Process killed, exiting app.." );
	            }
	            else
	            {
	            	logger.info( "Exiting app without any running processes.." );
	            }
	        }
	    } );
	}


	/**
	 * Returns false without a parent frame, leaving m_windowListenerAdded false so the next launch
	 * tries again.
	 */
	private boolean addWindowListener()
	{
		boolean added = false;
		if(m_parentFrame != null)
		{
			if(m_compListener == null)
			{
				m_compListener = new PlanGuiComponentListener();
			}
			// Listener for window move events
			m_parentFrame.addComponentListener(m_compListener);
			//listener for minimize and restore events
			WindowAdapter windowListener = new WindowAdapter(){
				@Override
				public void windowIconified(WindowEvent e) {
					short xy[] = getGuiPosition();
					sendControlCmd(CMD_MINIMIZE,  xy[0], xy[1]);
				}
				@Override
				public void windowDeiconified(WindowEvent e) {
					short xy[] = getGuiPosition();
					sendControlCmd(CMD_RESTORE, xy[0], xy[1]);
				}
			};
			m_parentFrame.addWindowListener(windowListener);
			added = true;
		}
		return added;
	}
	
	//Listener for window move events
	class PlanGuiComponentListener implements 
		ComponentListener, HierarchyListener
	{
		//implement interface: ComponentListener
		public void componentHidden(ComponentEvent ce) {
		}
		public void componentShown(ComponentEvent ce) {
		}
		/**
		 * Moves and resizes both resend CMD_MOVE, so the GUI follows the frame's top-left corner.
		 */
		public void componentMoved(ComponentEvent ce) {
			short xy[] = getGuiPosition();
			sendControlCmd(CMD_MOVE , xy[0], xy[1]);
		}
		public void componentResized(ComponentEvent ce) {
			short xy[] = getGuiPosition();
			sendControlCmd(CMD_MOVE , xy[0], xy[1]);
		}
		//implement interface: HierarchyListener
		@Override public void hierarchyChanged(HierarchyEvent e) {
			// A parent component that stops showing minimizes the GUI; one that starts showing
			// restores it.
			Object o = e.getSource();
			if(o instanceof Component)
			{
				short xy[] = getGuiPosition();
				if(((Component)o).isShowing())
				{
					sendControlCmd(CMD_RESTORE , xy[0], xy[1]);
				}
				else
				{
					sendControlCmd(CMD_MINIMIZE , xy[0], xy[1]);	
				}
			}
		}
	}
	/**
	 * Compares existing hierarchy listeners with equals, so the shared listener is added to a
	 * component at most once across launches.
	 */
	private void addComponentListenerIfNecessery(JComponent component)
	{
		if(m_compListener == null)
		{
			m_compListener = new PlanGuiComponentListener();
		}		
		if(component != null)
		{
			boolean has = false;
			HierarchyListener listeners[] = component.getHierarchyListeners();
			if(listeners != null)
			{
				for(HierarchyListener list : listeners)
				{
					if(list.equals(m_compListener))
					{
						has =  true;
						break;
					}
				}
			}
			if(!has)
			{
				logger.info("GuiLauncher: adding hierarchyListener");
				component.addHierarchyListener(m_compListener);
			}
		}
	}
	
	/**
	 * Does nothing until the poll thread has stored a connected control socket, so window events
	 * that arrive earlier are dropped.
	 */
	private synchronized void sendControlCmd( short cmd, short x, short y )
	{
		if( m_controlSocket != null && m_guiLaunchData != null  )
		{
			try {
				byte arr[] = LaunchData.getControlCmd(cmd, x, y);
		        OutputStream out = m_controlSocket.getOutputStream();
		        out.write(arr);
		        out.flush();
			}
			catch (IOException e) {
				logger.warn("Failed to send control cmd " ,e);
			}
		}
	}
	
	/**
	 * Returns (0, 0) when there is no frame or when getLocationOnScreen throws because the frame
	 * is not on screen. The short cast wraps large values: x 32700 plus 87 gives 32787, stored as
	 * -32749.
	 */
	private short[] getGuiPosition()
	{
		short xy[] = new short[2];
		if (m_parentFrame != null) {
			try {
				Point parentP = m_parentFrame.getLocationOnScreen();
				xy[0] = (short) (parentP.x + GUI_OFFSET_X);
				xy[1] = (short) (parentP.y + GUI_OFFSET_Y);
			} catch (Exception e) {
				logger.warn("DESIGN PROBLEM", e);
			}
		}
		return xy;
	}
	
	// Open a control socket for controlling the GUI
	private void openControlSocket( final int port ) {
		
		// Retries every 500 ms, because the GUI opens its control port some time after it starts;
		// the loop gives up once the GUI process is gone.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				// poll until connected or until the gui process is gone
				while( isAppOpen() )
				{
					logger.info("Trying to open control socket to port " + port );
					Socket socket = null;
					try {
						socket = new Socket("127.0.0.1", port );
					}
					catch (IOException e) {
						logger.debug(e.toString(), e );
					}
					
					if( socket != null && socket.isConnected() )
					{
						// connection made
						m_controlSocket = socket;
						logger.info("Control socket connected to port " + port  + ". exiting poll loop." );
						break;
					}
					else
					{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							logger.debug(e.toString(), e );
						}
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Runs the executable with its own folder as the working directory and returns null on
	 * IOException.
	 */
	private Process launchGuiApp( File exe, LaunchData launchData, String processName, Unit unit )
	{
	    Process p = null;
	    try {
	       	String[] cmd = launchData.getLaunchCmd(exe.getAbsolutePath(), unit);
	       	String strCmd = "";
	       	for(String str : cmd )
	       	{
	       		strCmd += str + " ";
	       	}
			logger.info("Launching gui-process, cmd: " + strCmd);
			
			ProcessBuilder builder = new ProcessBuilder();
			builder.command(cmd);
			
			String homeDir = exe.getParent();
			builder.directory(new File(homeDir));
			// Merges stderr into stdout, so one ReaderThread drains all the output and a full pipe
			// can't stall the child process.
			builder.redirectErrorStream(true);
			p = builder.start();
		    ReaderThread t = new ReaderThread( p, processName );
		    t.start();

		} catch (IOException e) {
			logger.warn("Failed to launch gui process: ",e );
		}
		return p;
	}
	
	private static void killProcess( Process p )
    {
        if (p != null) {
            p.destroy();
        }
    }

	// Logger thread 
	class ReaderThread extends Thread {
		Process m_process;
		String m_name;

	    public ReaderThread(Process p, String name )
	    {
	        m_process = p;
	        m_name = name;
	    }

	    /**
	     * Logs each output line prefixed with the process name until end of stream, then waits for
	     * the process to exit.
	     */
	    public void run()
	    {
	        BufferedReader reader = null;
	        try {
	            reader = new BufferedReader(new InputStreamReader( m_process.getInputStream() ));
	            String line;
	            while ((line = reader.readLine()) != null) 
	            {
	            	logger.info(m_name + ">> " + line); 
	            }
	            reader.close();
	            try {
	                m_process.waitFor();
	                // The identity check means a thread for an older or MEP process never clears a
	                // newer GUI process.
	                if (m_process == m_GuiProcess) {
	                	m_GuiProcess = null;
	                }
	            } catch (InterruptedException e) {
	            	logger.debug(e.toString(),e );
	            }
	        } catch (IOException e) {
	        	logger.warn("Exception at read thread for process : "+m_name +". " + e.getMessage(), e );
	        }
	        logger.info("Read thread finished for process : "+m_name );
	    }
	}
}
