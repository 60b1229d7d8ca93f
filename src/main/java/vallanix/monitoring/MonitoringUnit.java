/*
 * Keeps seven Swing panels, indexed by the public constants, that show one monitored unit at a
 * time, and refills them whenever setUnit is called. setUnit picks a path by unit subtype: one
 * type is accepted without any display, the mill type gets a PlanMillMonitoring panel in the
 * control panel slot, and every other type with a usable status is connected through GARREREX,
 * whose UI factory supplies the chair, tray, instrument, control panel and extension components.
 * Once connected, unit events pass through the inner listener into ErgoEvents for the ergo graph.
 * Poll results refresh the current user, patient and mill state, and closeConnection or
 * clearPanels stop monitoring and hide every panel.
 */
package vallanix.monitoring;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.InstrumentConsole;
import garrerex.GARREREX;
import garrerex.Unit;

import beltalio.UIConfiguration;
import beltalio.UIFactory;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import vallanix.diagnostics.PollEvent;
import vallanix.diagnostics.PollListener;
import vallanix.monitoring.device_graphics.ControlPanelExtSettings;
import vallanix.monitoring.device_graphics.IControlPanelListener;
import vallanix.res.DiagResource;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.types.CDevice;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.types.ErgoEvent;

/**
 * Class for displaying monitoring data of a unit. The data is received using
 * the GARREREX interface. Data can be shown only if the unit has a valid
 * connection to the GARREREX server.
 */
public class MonitoringUnit implements PollListener
{
	private static final Logger logger = Logger.getLogger(MonitoringUnit.class);
	
	/**
	 * Panel indices into m_Panels and the only values getComponentPanel accepts; they must stay
	 * within 0 to PANEL_COUNT-1.
	 */
	public static final int CONTROL_PANEL 		= 0;
	public static final int CONTROL_PANEL_EXTENSION = 1;
	public static final int CHAIR 				= 2;
	public static final int INSTRUMENT_TRAY 	= 3;
	public static final int INSTRUMENTS 		= 4;
	public static final int SETTINGS_CONTROL_PANEL_EXT = 5;
	public static final int ERGO_GRAPH		 	= 6;
	
	/**
	 * Size of m_Panels; it must be one more than the largest panel index, or the constructor and
	 * getComponentPanel would index past the array.
	 */
	private static final int PANEL_COUNT 	= 7;

	private JPanel [] m_Panels;
	private ErgoGraphPanel m_ErgoGraphPanel;

	/**
	 * Cache from instrument code to the name the unit reported, filled by createErgoEvent only
	 * with non-empty names, so codes without a name are looked up again on every event.
	 */
	private Hashtable<Integer, String> m_InstrNames = new Hashtable<Integer, String>();

	// currently displayed unit
	private CDevice m_Unit;
	/**
	 * Set by setUnit when a connection is made and nulled by closeConnection; its non-null state
	 * is what isConnected reports.
	 */
	private Unit m_GarrerexUnit;
	private UIFactory m_UnitUI;
	private IControlPanelListener m_ctrlPanelListener;
	private CUser m_CUser;
	private CPatient m_CPatient;
	private JFrame m_parentFrame;
	private RoomPanel.HeaderPanel parentPanel;
	
	/**
	 * Present only while a mill-type unit is shown; setUnit stops it before replacing or dropping
	 * it so its one-second timer does not keep running.
	 */
	private PlanMillMonitoring m_millMonitoring = null;;
	
	
	public MonitoringUnit(IControlPanelListener ctrlPanelListener, JFrame parentFrame, RoomPanel.HeaderPanel parentPanel)
	{
		this.parentPanel = parentPanel;
		m_ctrlPanelListener = ctrlPanelListener;
		m_parentFrame = parentFrame;
		
		// All panels are created up front, so getComponentPanel never returns null for a known
		// index; the instruments panel lays out vertically, the rest horizontally, and all start
		// hidden.
		m_Panels = new JPanel[PANEL_COUNT];
		for( int i = 0; i < PANEL_COUNT; ++i )
		{
			if (i == INSTRUMENTS)
				m_Panels[i] = PanelFactory.createEmptyPanel(SwingConstants.VERTICAL);
			else
				m_Panels[i] = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
			m_Panels[i].setAlignmentX(JPanel.LEFT_ALIGNMENT);
			m_Panels[i].setAlignmentY(JPanel.TOP_ALIGNMENT);
		}
		
		m_ErgoGraphPanel = new ErgoGraphPanel();
		// An ergo graph panel exists before any unit is set, so clearErgoGraph and the event
		// listener have a target; createErgoGraph later replaces it.
		m_Panels[ERGO_GRAPH].add(m_ErgoGraphPanel);
		
		setVisible( false );
		
	}

	/**
	 * Get a panel component for display component graphics. Possible components are control
	 * panel, control panel extension, instruments, tray, chair, the setting for the control
	 * panel and the ergo graph.
	 * @param what component
	 * @return the panel or null for an unknown component
	 */
	public JPanel getComponentPanel( int what )
	{
		// The list matches indices 0 to 6 exactly, so any other value, including a negative one,
		// yields null instead of an array index exception.
		if( what != CONTROL_PANEL && what != CONTROL_PANEL_EXTENSION &&
			what != CHAIR && what != INSTRUMENT_TRAY && what != INSTRUMENTS && 
			what != SETTINGS_CONTROL_PANEL_EXT && what != ERGO_GRAPH)
			return null;

		return m_Panels[what];
	}

	/**
	 * Create an empty ergography diagram for displaying unit status. Remove old
	 * diagram history and set new unit model.
	 * @param unitType
	 */
	protected void createErgoGraph(Unit.UnitTypes unitType) 
	{
		// A fresh panel drops all earlier history, and the slot is emptied before the new panel is
		// added so only one graph is shown.
		m_ErgoGraphPanel = new ErgoGraphPanel();
		m_ErgoGraphPanel.setUnitType(unitType);
		m_Panels[ERGO_GRAPH].removeAll();
		m_Panels[ERGO_GRAPH].add(m_ErgoGraphPanel);
		m_Panels[ERGO_GRAPH].setVisible(true);
	}

	/**
	 * Remove the graphs from ergograph display panel.
	 */
	protected void clearErgoGraph() 
	{
		if( m_ErgoGraphPanel != null )
			m_ErgoGraphPanel.clearData( false );
	}

	/**
	 * Get the room ID for the unit if the unit is connected. Otherwise the
	 * return value is -1.
	 * 
	 * @return room ID or -1
	 */
	public int getRoomID() 
	{
		// The room ID is only reported while a GARREREX connection is held, even though m_Unit may
		// already be set.
		if( isConnected() == false )
			return -1;
		return m_Unit.getRoomID();
	}

	/**
	 * Return whether the unit is connected to the server.
	 * @return true if a connection exists and false otherwise
	 */
	public boolean isConnected() 
	{
		return m_GarrerexUnit != null;
	}

	/**
	 * Close the connection. Set the unit to be not visible.
	 */
	public void closeConnection() 
	{
		if( m_GarrerexUnit != null )
		{
			try
			{
				// close connection
				m_GarrerexUnit.closeConnection();
				// Both fields are cleared whether or not closing throws, so isConnected reports
				// false afterwards in either case.
				m_GarrerexUnit = null;
				m_UnitUI = null;
			}
			catch (Exception ex)
			{
				logger.debug("Exception closing socket.", ex);
				
				m_GarrerexUnit = null;
				m_UnitUI = null;
			}
		}
		
		// stop monitoring in the ergo graph panel
		if( m_ErgoGraphPanel != null )
		{
			m_ErgoGraphPanel.stopMonitoring();
		}
		setVisible(false);
	}

	/**
	 * Set the visibility of all panels.
	 * 
	 * @param b
	 */
	private void setVisible( boolean b )
	{
		for( int i = 0; i < m_Panels.length; ++i )
		{
			if( m_Panels[i] != null )
				m_Panels[i].setVisible( b );
		}

	}

	/**
	 * Set the unit to be monitored. The connection is established.
	 * 
	 * @param unit
	 * @return true if the unit is shown, false otherwise
	 */
	public boolean setUnit(CDevice unit )
	{
		boolean bSuccess = false;

		// m_Unit is replaced before any branch, so getRoomID and pollResultChanged see the new
		// unit even when no connection follows.
		m_Unit = unit;
		
		// The subtype code chooses the path; this type is reported as shown without connecting or
		// touching any panel.
		if (Unit.UnitTypes.getDentalUnitTypeByCode(unit.getDeviceSubType()) == Unit.UnitTypes.PLANMECA_PROMAX){
			return true;
		
		} else if (Unit.UnitTypes.getDentalUnitTypeByCode(unit.getDeviceSubType()) == Unit.UnitTypes.PLANMECA_PLANMILL_40){
			
			// An earlier mill panel is stopped so its timer ends, then a new one is built for this
			// unit and the control panel slot is fixed to its size.
			if (m_millMonitoring != null){
				 m_millMonitoring.stop();
				 m_millMonitoring = null;
			}
			m_millMonitoring = new PlanMillMonitoring(unit);
			m_Panels[CONTROL_PANEL].removeAll();
			sameSize(m_millMonitoring, m_Panels[CONTROL_PANEL]);
			m_Panels[CONTROL_PANEL].add(m_millMonitoring);
			m_Panels[CONTROL_PANEL].setVisible( true );
			return true;
		}
		
		// Any other unit type also ends mill monitoring before a GARREREX connection is attempted.
		if (m_millMonitoring != null)
			m_millMonitoring.stop();
		m_millMonitoring = null;
		
		int status = unit.getDeviceStatus();
		// A status of 0 or 1 returns false without connecting, after stopping ergo monitoring; any
		// earlier GARREREX connection is left as it was.
		if (status == 1 ||
			status == 0)
		{
			if( m_ErgoGraphPanel != null )
				m_ErgoGraphPanel.stopMonitoring();
			return false;
		}
			
		String IP=" ";
		int port=6811;
		// The address is split at ':'; for example "host:7000" gives host and port 7000, a value
		// without a colon keeps port 6811, and an empty value leaves the host as a single space. A
		// non-numeric port throws NumberFormatException here, before the try block.
		StringTokenizer st = new StringTokenizer( unit.getIpAddress(), ":" );
		if( st.hasMoreTokens() )
			IP=st.nextToken();
		if( st.hasMoreTokens() )
			port=Integer.valueOf( st.nextToken() );

		try
		{
			logger.debug("Connecting to unit.");
			// From this call on, any exception is shown to the user in an error dialog with the
			// host and port, logged, and turned into a false return.
			m_GarrerexUnit = GARREREX.createDentalUnit(GARREREX.getConnection(Unit.UnitTypes.getDentalUnitTypeByCode(unit.getDeviceSubType()), IP, port, 5));
			m_UnitUI=m_GarrerexUnit.getUIFactory();
			if( m_UnitUI != null )
			{
				UIConfiguration config = m_UnitUI.getConfiguration();
				// The configuration must be adjusted before createUI, which builds the components
				// that updateComponents then places.
				if (UITools.isInSmallYMode()){
					config.setToSmallMode(true);
				}

				// Settings 410 and 411 give a class server host and port; the path is set only
				// when a host exists, and the port defaults to 8081.
				String webServerAddress = RxSettings.getGS(410, null);
				int webServerPort = RxSettings.getGN(411, 8081);
				if (webServerAddress != null){
					config.setClassServerPath(webServerAddress, webServerPort);
				}
				
				m_UnitUI.createUI( config, m_parentFrame );
			}
			
			// Also runs when the UI factory is null, in which case updateComponents leaves every
			// panel as it was.
			updateComponents(m_UnitUI, m_GarrerexUnit.getUnitType());

			if( m_GarrerexUnit.getUnitType().getMainType() == Unit.UnitTypes.UnitMainTypes.DENTAL_UNIT ) 
			{
				// Only dental units get a fresh ergo graph and start monitoring; other unit types
				// keep the previous graph panel.
				createErgoGraph(m_GarrerexUnit.getUnitType());
				m_ErgoGraphPanel.startMonitoring(m_GarrerexUnit.getUnitName(), true);
			}
			
			// The listener is registered before postUpdateEvents is called, so any events that
			// call posts reach it.
			m_GarrerexUnit.addEventListener( new GarrerexListener() );
			m_GarrerexUnit.postUpdateEvents();
			
			// Dental units show all seven panels; other types show only the control panel.
			if( m_GarrerexUnit.getUnitType().getMainType() == Unit.UnitTypes.UnitMainTypes.DENTAL_UNIT ) 
				setVisible(true);
			else
				m_Panels[CONTROL_PANEL].setVisible( true );

			bSuccess=true;
		}
		catch (Exception ex)
		{
			bSuccess=false;
			// On failure m_GarrerexUnit may remain set if createDentalUnit succeeded but a later
			// step threw.
			JOptionPane.showMessageDialog(null, DiagResource.T_MSG_UNABLE_TO_CONNECT+" "+IP+":"+port+"\n"+ex.getMessage(), "Message", JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("RxClientResource MonitoringUnit: Failed to connect to GARREREX\n"+ex, true);
				
		}
			    
		
		return bSuccess;
	}

	/**
	 * Refills five slots from the UI factory, emptying each first so a new unit's components
	 * replace the old ones; a null component leaves its slot empty and is logged. The settings
	 * slot is filled only for two unit types and needs m_GarrerexUnit already set, since it is
	 * cast to DentalUnit.
	 */
	private void updateComponents( UIFactory ui, Unit.UnitTypes unitType )
	{
		if( ui != null )
		{
			m_Panels[CHAIR].removeAll();
			JComponent chair = ui.getChairUI();
			if(chair != null)
			{
				chair.revalidate();
				m_Panels[CHAIR].add( chair );
			}
			else
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  chair ui is null!");
			
			m_Panels[INSTRUMENT_TRAY].removeAll();
			JComponent tray = ui.getInstrConsoleUI();
			if( tray != null )
			{
				tray.revalidate();
				m_Panels[INSTRUMENT_TRAY].add( tray );
			}
			else
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  tray ui is null!");
			
			m_Panels[INSTRUMENTS].removeAll();
			JComponent settings = ui.getInstrParamsUI();
			if( settings != null)
			{
				settings.revalidate();
				m_Panels[INSTRUMENTS].add( settings );
			}
			else
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  instr ui is null!");
			
			m_Panels[CONTROL_PANEL].removeAll();
			JComponent ctrlPanel = ui.getControlPanelUI(); 
			if(ctrlPanel != null)
			{
				ctrlPanel.revalidate();
				// The slot's preferred, minimum and maximum sizes are all set to the component's
				// preferred size, so layout neither stretches nor shrinks it.
				sameSize( ctrlPanel, m_Panels[CONTROL_PANEL] );
				m_Panels[CONTROL_PANEL].add( ctrlPanel );
			}
			else
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  ctrlpanel ui is null!");
			
			m_Panels[CONTROL_PANEL_EXTENSION].removeAll();
			JComponent ctrlPanelExt = ui.getControlPanelExtensionUI();
			if(ctrlPanelExt != null)
			{
				ctrlPanelExt.revalidate();
				sameSize( ctrlPanelExt, m_Panels[CONTROL_PANEL_EXTENSION] );
				m_Panels[CONTROL_PANEL_EXTENSION].add( ctrlPanelExt );
			}
			else
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  ctrlpanelext ui is null!");
			
			m_Panels[SETTINGS_CONTROL_PANEL_EXT].removeAll();
			if (unitType == Unit.UnitTypes.PLANMECA_COMPACT_UNIT ||
			    unitType == Unit.UnitTypes.PLANMECA_SOVEREIGN){
				ControlPanelExtSettings settingsPanel = new ControlPanelExtSettings(m_ctrlPanelListener,
																				    m_parentFrame);
				settingsPanel.setUnit( (DentalUnit)m_GarrerexUnit );
				// Takes the control panel slot's width, already fixed by sameSize above, while
				// keeping the settings panel's own height; its slot is then sized to match.
				sameWidth(m_Panels[CONTROL_PANEL], settingsPanel );
				sameSize(settingsPanel, m_Panels[SETTINGS_CONTROL_PANEL_EXT]);
				m_Panels[SETTINGS_CONTROL_PANEL_EXT].add( settingsPanel );
				
			}
			else
				RxLogWriter.writeLogMsg("MonitoringUnit updateComponents:  settings ui is null!");
		}
	
			
	}
	
	private void sameSize(JComponent source, JComponent target )
	{
		// A new Dimension is built so the target does not hold the same object the source
		// returned.
		final Dimension d = new Dimension(source.getPreferredSize() );
		target.setPreferredSize( d );
		target.setMaximumSize( d );
		target.setMinimumSize( d );
	}

	private void sameWidth(JComponent source, JComponent target )
	{
		// Example: a source preferred at 400x120 and a target preferred at 300x80 fix the target
		// at 400x80.
		final Dimension d = new Dimension(source.getPreferredSize().width, target.getPreferredSize().height );
		target.setPreferredSize( d );
		target.setMaximumSize( d );
		target.setMinimumSize( d );
	}
	
	/**
	 * Unlike closeConnection, this keeps the GARREREX connection and UI factory; it only stops
	 * ergo monitoring and hides the panels.
	 */
	public void clearPanels() 
	{		
		// stop receiving graphics messages from the unit
		if( m_ErgoGraphPanel != null )
			m_ErgoGraphPanel.stopMonitoring();

		setVisible(false);
	}
		
	/**
	 * Every unit event, connection loss included, is converted and added to the current ergo graph
	 * panel; on connection loss the header panel's update thread is then started with true.
	 */
	class GarrerexListener implements DentalUnitEventListener
	{
		@Override
		public void eventReceived( DentalUnitEvent dentalUnitEvent ) 
		{
			DentalUnitEvent.Types type = dentalUnitEvent.getType();
			dentalUnitEvent.getSource().getUnitType();

			ErgoEvent ee = createErgoEvent( dentalUnitEvent );
			
			m_ErgoGraphPanel.addEvent( ee );
			
			if (type == DentalUnitEvent.Types.CONNECTION_LOST){
				parentPanel.startUpdateThread(true);
				return;
			}
		}
	}

	@Override
	public void pollResultChanged(PollEvent event) 
	{
        // Poll kind 3 carries the user as the first list element, kind 5 a list of devices and
        // kind 9 the patient; other kinds are ignored. The stored user and patient are stamped on
        // every later ErgoEvent.
        if( event.getWhat() == 3 ){
            m_CUser = (CUser)event.getList().getFirst();
            updateUserRights(m_CUser);
        }
        else if (event.getWhat() == 5 ){
        	if( m_Unit != null )
        	{
    			LinkedList<CDevice> list = event.getList();
    			// Only the device whose ID matches the current mill panel updates it; without a
    			// mill panel the list is scanned to no effect.
    			for( CDevice dev : list )
    			{
    				if (m_millMonitoring != null &&
    				    dev.getDeviceID() == m_millMonitoring.getDeviceID()){
    					m_millMonitoring.updateMillPanel(dev);
    				}
    			}
        	}
        	logger.debug("Device status changed");
        }
        else if (event.getWhat() == 9 )
        {
        	m_CPatient = (CPatient)event.getList().getFirst();
        }
    }
	
	
	
	/**
	 * Passes 1 to the control panel if any permission entry equals 1, otherwise 0; a null user
	 * gives 0. For example, permissions {4, 1} give 1 and {} gives 0. Without a UI factory nothing
	 * happens.
	 */
	private void updateUserRights(CUser user) {
		if(m_UnitUI == null){
			return;
		}
				
		try{
			boolean hasServiceModeRights = false;
			if(user != null){
				int[] perms = user.getPermissions();
				for(int i=0;i<perms.length; i++){
					if(perms[i] == 1){
						hasServiceModeRights = true;
					}
				}
			}
			
			int rights = 1;
			if(!hasServiceModeRights){
				rights = 0;
			}
			m_UnitUI.setControlPanelUserRights(rights);	
		}
		catch(Exception e){
			RxLogWriter.writeLogMsg("MonitoringUnit: updateUserRights: ",e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the graph event from the unit event's type, value and date and time; for the two
	 * instrument events on a dental unit, the value is replaced by the instrument code and a name
	 * is looked up.
	 */
	private ErgoEvent createErgoEvent( DentalUnitEvent e )
	{
		DentalUnitEvent.Types type = e.getType();
		long timestamp = RxTimeTools.dateTimeToLong( e.getWhenDate(), e.getWhenTime() );
		String unitname = e.getSource().getUnitName();
		int value = e.getValue();
		
		// Try to convert instrument numbers into names
		String instrname = null;
		DentalUnitEvent.Types what = e.getType();
		if( e.getSource() instanceof DentalUnit && 
			( what == DentalUnitEvent.Types.ACTIVE_INSTRUMENT_CHANGED || 
		  	  what == DentalUnitEvent.Types.ACTIVE_INSTR_POS_CHANGED ) )
		{
			DentalUnit dentalUnit = (DentalUnit)e.getSource();

			int position = -1;
			int code = 0;
			// For an instrument change the value selects the instrument, whose parameters 9 and 8
			// become position and code; for a position change the value is the slot, and the code
			// comes from the first console holding that slot, else stays 0.
			if( what == DentalUnitEvent.Types.ACTIVE_INSTRUMENT_CHANGED )
			{
				position = dentalUnit.getInstrumentParameter( value, 9 );
				code = dentalUnit.getInstrumentParameter( value, 8 );
			}
			else if( what == DentalUnitEvent.Types.ACTIVE_INSTR_POS_CHANGED )
			{
				position = value;
				InstrumentConsole [] consoles = dentalUnit.getInstrConsoles();
				if( consoles != null )
				{
					for( InstrumentConsole console : consoles )
					{
						if( console.containSlotId( position ) )
						{
							code = console.getInstrCodeForSlot( position );
							break;
						}
					}
				}					
			}
			
			// A negative code gets no name. Only non-empty names are cached; otherwise a
			// placeholder such as "<noname 12>" is used for code 12.
			if( code >= 0 )
			{
				instrname = m_InstrNames.get( code );
				if( instrname == null )
				{
					instrname=dentalUnit.getInstrumentName( code );
					if( instrname == null || instrname.length() == 0 )
					{
						instrname="<noname "+code+">";
					}
					else
					{
						m_InstrNames.put( code, instrname );
					}
				}
			}
			
			// The event's value becomes the code even when no name was found, for example 0 when
			// no console holds the slot.
			value = code;
		}
		
		// Provider and patient IDs stay 0 until a user or patient has been polled.
		int providerID=0, patientID=0;
		if( m_CUser != null )
			providerID=m_CUser.getPersonID();
		if( m_CPatient != null )
			patientID=m_CPatient.getPersonID();
		
		return new ErgoEvent( type, value, timestamp, unitname, instrname, providerID, patientID );
	}

}
