/*
 * Builds the Swing view of a compact dental unit and keeps it in step with the unit's events.
 * createUI stores the parent frame, builds every component through setConfiguration, then
 * registers a GarrerexListener and asks the unit to post update events, so the listener finds the
 * chair, tray, instrument map and message map already created. The keypad type read from the
 * unit's configuration picks the control panel, its extension and the chair. When a CP3 panel is
 * created it replaces the classic control panel, and most events reach it through
 * routeMessageToCP3. Help, service mode, settings transfer and diagnostic texts share one
 * Integer-keyed map, which updateMessages renders as HTML into the error log; a Swing timer later
 * drops the settings transfer text.
 */
package beltalio;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Timer;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;

import obmenix.GenericCompactUnit;

import beltalio.chair.AbstractChair;
import beltalio.chair.Chair;
import beltalio.chair.Simulation;
import beltalio.controlpanel.AbstractControlPanel;
import beltalio.controlpanel.CP3;
import beltalio.controlpanel.ControlPanelCP2;
import beltalio.controlpanel.ControlPanelExtensionI;
import beltalio.controlpanel.ControlPanelExtensionU;
import beltalio.controlpanel.ControlPanelI;
import beltalio.controlpanel.ControlPanelIP;
import beltalio.controlpanel.ControlPanelU;
import beltalio.instruments.Instrument;
import beltalio.instruments.InstrumentTray;
import beltalio.plangui.CP2EventIndexes;
import beltalio.res.UIResource;

/**
 * User interface of a compact dental unit. Provides the control panel, the chair, the instrument tray
 * and the instrument parameter displays as separate components showing the state of the dental unit.
 */


public class CompactUI extends AbstractDentalUnitUI{
	
	private static final Logger logger = Logger.getLogger(CompactUI.class);
	/**
	 * Time how long help aid text is shown on other aid text.
	 */
	private static final int HELP_VISIBLE_TIME = 7000;
	/**
	 * Key for the constructing string for servicemode. 
	 */
	private static final Integer SERVICEMODE_KEY = new Integer(-1);
	/**
	 * Key for the constructing string for helpmode. 
	 */
	private static final Integer HELP_KEY = new Integer(0);
	/**
	 * Key for the settings transfer strings.
	 */
	private static final Integer SETTINGS_TRANSFER_KEY = new Integer(-2);
	
	/**
	 * Panel where place errors, diagnostic and help messages etc.
	 */
	private JEditorPane m_ErrorHelpMessages;
	
	/**
	 * Chair of the representation of the beltalio
	 */
	private AbstractChair m_Chair;
	
	/**
	 * Front panel UI component
	 */
	private AbstractControlPanel m_ControlPanel;
	
	/**
	 * Extended panel for the control panel.
	 */
	private AbstractControlPanel m_ControlPanelExtension;
	
	/**
	 * Panel for instruments.
	 */
	private InstrumentTray m_InstrumentTray;
	
	/**
	 * CP3 panel for the control panel.
	 */
	private CP3 m_CP3;
	
	/**
	 * Panel implementing the ui ctrlpanel and error log.
	 */
	private JPanel m_panelCtrlPanelExt;
	
	/**
	 * Panel for instruments parameters.
	 */
	private JPanel m_panelInstrParams;
	
	/**
	 *  Panel for error log.
	 */
	private JPanel m_panelErrorLog;
	
	/**
	 * Messages shown in the error log, indexed by an Integer key.
	 * Key 0 is the help text, -1 the service mode text, -2 the settings transfer text and other keys are diagnostic codes.
	 */
	private Map<Integer, String> m_Messages;
	
	/**
	 * Timer that clears the settings transfer text after the help text has been shown.
	 */
	private Timer m_HelpTimer;
	
	/**
	 * Set to true once all dental unit events have been posted after the CP3 message broker connected.
	 */
	private boolean m_GUIShownFirstTime;
	/**
	 * Constructor for ui representation of api subject. Make GUI for the api functionality.
	 * @param unit Api subject.
	 */
	public CompactUI(DentalUnit unit) {
		// Only stores the unit; no component exists until createUI or setConfiguration runs, and
		// the first-time flag starts cleared so a later CP3 broker connection can trigger a full
		// re-post.
		m_GarrerexUnit = unit;
		m_GUIShownFirstTime = false;
	}

	/**
	 * Order matters: m_parentFrame must be set before setConfiguration because the CP3 constructor
	 * receives it, and the listener is added only after the components exist because its handler
	 * dereferences the chair, tray and message map without null checks. postUpdateEvents then asks
	 * the unit to send its current state so the new views start filled.
	 */
	public void createUI(UIConfiguration config,JFrame parentFrame) {
		m_parentFrame = parentFrame;
		setConfiguration(config);
		m_GarrerexUnit.addEventListener(new GarrerexListener());
		m_GarrerexUnit.postUpdateEvents();
	}
	
	/**
	 * Get keypad type of the dental unit connected to this ui. If the dental unit has no configuration,
	 * keypad type 3 is assumed.
	 */
	private int getKeyPadType()
	{		
		// Falls back to 3 when the unit has no configuration map; otherwise the entry under key 3
		// of that map is taken as the keypad type, which createChairAndControlPanel maps to
		// concrete panels.
		int keypadType = 3;
		Map<Integer, Integer> config = m_GarrerexUnit.getConfiguration();
		if(config != null)
			keypadType = config.get( 3 );
		return keypadType;
	}
	
	/**
	 * A null configuration is replaced by a default UIConfiguration so later calls such as
	 * isInSmallMode need no null check. Every call rebuilds all components, so references handed
	 * out earlier by the get...UI methods point to the old instances afterwards.
	 */
	public void setConfiguration(UIConfiguration config) {
		m_UIConfig = config;
		if(m_UIConfig == null)
			m_UIConfig = new UIConfiguration();
			
		updateConfigurationToComponents();
		
	}
	
	private void updateConfigurationToComponents()
	{
		createComponents(getKeyPadType());
		// The extension just built is a new instance, so the rights stored by
		// setControlPanelUserRights are pushed to it again here.
		setControlPanelUserRights(m_userRights);
	}
	

	public JComponent getChairUI() {
		return m_Chair;
	}

	public JComponent getInstrConsoleUI() {
		return m_InstrumentTray;
	}

	public JComponent getInstrParamsUI() {
		return m_panelInstrParams;
	}

	/**
	 * A CP3 panel takes precedence over the classic panel, and launchGui runs on each call of this
	 * getter; with neither panel created the result is null.
	 */
	public JComponent getControlPanelUI() {
		if(m_CP3 != null){
			m_CP3.launchGui();
			return m_CP3;
		}
		else
			return m_ControlPanel;
	}
	/**
	 * Returns the wrapper holding both the extension and the error log, not the extension itself.
	 */
	public JComponent getControlPanelExtensionUI() {
		return m_panelCtrlPanelExt;
	}
	
	/**
	 * Stores the user rights and passes them to the control panel extension.
	 * @param newRights new user rights
	 */
	@Override
	public void setControlPanelUserRights(int newRights)
	{
		// The value is kept even when no extension exists yet, because
		// updateConfigurationToComponents reapplies it after each rebuild.
		m_userRights = newRights;
		if(m_ControlPanelExtension != null)
			m_ControlPanelExtension.setUserRights(newRights);
	}
	
	/**
	 * Must run before createChairAndControlPanel, which adds m_panelErrorLog to the extension
	 * wrapper; it also creates a new message map, so texts shown before a rebuild are dropped.
	 */
	private void createErrorLog()
	{
		m_ErrorHelpMessages = new JEditorPane();

		m_ErrorHelpMessages.setEditable(false);

		m_Messages = new HashMap<Integer, String>();

		// The timer fires HELP_VISIBLE_TIME milliseconds (7 seconds) after a help text is shown
		// and removes only the settings transfer entry before re-rendering; updateMessages stops
		// it whenever it renders a non-empty map.
		m_HelpTimer = new Timer(HELP_VISIBLE_TIME, new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				m_Messages.remove(SETTINGS_TRANSFER_KEY);
				updateMessages();
			}
		});

		JScrollPane scrollPane = new JScrollPane();

		scrollPane.getViewport().add(m_ErrorHelpMessages);

		// Small mode gives a log 120 pixels high, otherwise 300; the width is fixed at 219.
		int panelHeight = m_UIConfig.isInSmallMode()?120:300;
		
		m_panelErrorLog = UITools.createEmptyPanel(1);
		// The same minimum size is set on the editor, the panel, the scroll pane and the viewport,
		// and the viewport also gets it as preferred size, so each layer of the log reports the
		// same dimensions to the layout.
		m_ErrorHelpMessages.setMinimumSize(new Dimension(219, panelHeight));
		m_panelErrorLog.setMinimumSize(new Dimension(219, panelHeight));
		scrollPane.setMinimumSize(new Dimension(219, panelHeight));
		JViewport viewport = scrollPane.getViewport();
		viewport.setPreferredSize(new Dimension(219, panelHeight));
		viewport.setMinimumSize(new Dimension(219, panelHeight));
		m_panelErrorLog.add(scrollPane);

	}
	/**
	 * Create chair and control panel.
	 * @param keypadType keypad type to choose suitable control panel and chair.
	 */
	private void createChairAndControlPanel(int keypadType)
	{
		// Keypad 3 gives ControlPanelI, 1 gives ControlPanelIP, 6 and 7 give a CP3, CP2 or IP
		// panel depending on the unit's reported control panel type, 2 gives the U panel with the
		// U extension, 8 a CP2 panel, 9 always a CP3, and any other value no front panel. Every
		// branch creates an extension and a chair.
		if(keypadType == 3)
		{
			m_ControlPanel = new ControlPanelI();
			m_ControlPanelExtension = new ControlPanelExtensionI();
			m_Chair = new Chair();
		}
		else if(keypadType == 1)
		{
			m_ControlPanel = new ControlPanelIP(keypadType);
			m_ControlPanelExtension = new ControlPanelExtensionI();
			m_Chair = new Chair();	
		}
		else if(keypadType == 6)
		{
			// The CP3 is built only when the unit reports the CP3 control panel type code; the
			// null check below then falls back to a CP2 panel for the CP2 code and to an IP panel
			// for any other code.
			if(m_GarrerexUnit.getControlPanelType() == GenericCompactUnit.CompactControlPanelType.COMPACT_CP3.getCode())
				m_CP3 = new CP3(m_GarrerexUnit, m_UIConfig, m_parentFrame);	
			if(m_CP3 == null)
			{
				if(m_GarrerexUnit.getControlPanelType() == GenericCompactUnit.CompactControlPanelType.COMPACT_CP2.getCode())
					m_ControlPanel = new ControlPanelCP2();
				else
					m_ControlPanel = new ControlPanelIP(keypadType);
			}
			m_ControlPanelExtension = new ControlPanelExtensionI();
			// Types 6 and 7 are the only ones that use the Simulation chair, which also receives
			// the keypad type.
			m_Chair = new Simulation(keypadType);			
		}
		else if(keypadType == 7)
		{
			// Same selection as type 6; only the keypad type passed to ControlPanelIP and
			// Simulation differs.
			if(m_GarrerexUnit.getControlPanelType() == GenericCompactUnit.CompactControlPanelType.COMPACT_CP3.getCode())
				m_CP3 = new CP3(m_GarrerexUnit, m_UIConfig, m_parentFrame);	
			if(m_CP3 == null)
			{
				if(m_GarrerexUnit.getControlPanelType() == GenericCompactUnit.CompactControlPanelType.COMPACT_CP2.getCode())
					m_ControlPanel = new ControlPanelCP2();
				else
					m_ControlPanel = new ControlPanelIP(keypadType);
			}
			m_ControlPanelExtension = new ControlPanelExtensionI();
			m_Chair = new Simulation(keypadType);	
		}
		else if(keypadType == 2)
		{
			m_ControlPanel = new ControlPanelU();
			m_ControlPanelExtension = new ControlPanelExtensionU();
			m_Chair = new Chair();
		}
		else if(keypadType == 8)
		{
			m_ControlPanel = new ControlPanelCP2();
			m_ControlPanelExtension = new ControlPanelExtensionI();
			m_Chair = new Chair();
		}
		else if(keypadType == 9)
		{
			// Type 9 builds the CP3 without checking the unit's control panel type and leaves the
			// classic panel null, so the listener sends events down its CP3 branches.
			m_CP3 = new CP3(m_GarrerexUnit, m_UIConfig, m_parentFrame);	
			m_ControlPanel = null;
			m_ControlPanelExtension = new ControlPanelExtensionI();
			m_Chair = new Chair();
		}
		else
		{
			m_ControlPanel = null;
			m_ControlPanelExtension = new ControlPanelExtensionI();
			m_Chair = new Chair();
		}
		
		// The CP3 receives the unit through its constructor, so only a classic panel needs
		// setUnit.
		if(m_ControlPanel != null)
			m_ControlPanel.setUnit(m_GarrerexUnit);
		
		// The wrapper holds the extension and then the error log; the error log is non-null here
		// because createComponents runs createErrorLog first.
		m_panelCtrlPanelExt = UITools.createEmptyPanel(1);
		if(m_ControlPanelExtension != null)
		{
			m_panelCtrlPanelExt.add(m_ControlPanelExtension);
			m_ControlPanelExtension.setUnit(m_GarrerexUnit);
		}
		if(m_panelErrorLog != null)
			m_panelCtrlPanelExt.add(m_panelErrorLog);
		
		m_panelCtrlPanelExt.setBorder(BorderFactory.createLineBorder(UIConstants.COLOR_IMAGE_BORDER));
		
		// comps pairs the front panel, classic or CP3, with the extension wrapper so makeSameSize
		// can size them together; if neither front panel exists both entries stay null.
		JComponent[] comps =new JComponent[2];
		if(m_ControlPanel != null)
		{
			comps[0] = m_ControlPanel;
			comps[1] = m_panelCtrlPanelExt;
		}
		else if(m_CP3 != null)
		{
			comps[0] = m_CP3;
			comps[1] = m_panelCtrlPanelExt;
		}
			
		UITools.makeSameSize(comps,(short) 1);
	}
	
	/**
	 * Update parameters of the instruments placed on the instrument tray.
	 */
	protected void updateInstrumentParams()
	{
		//Instruments are not yet initialized. Just return.
		if(m_instruments==null){
			return;
		}	
		if(m_GarrerexUnit == null)
			return;
		// Each history entry i is read at parameter index 8 as the code, 9 as the position used to
		// look up the instrument and 24 as the plugged flag; only entries whose instrument exists
		// in m_instruments and whose flag equals 1 get parameterChanged(code, i), so unplugged
		// entries and unknown positions are skipped.
		int histSize = m_GarrerexUnit.getInstrumentHistorySize();
		for(int i = 0; i < histSize; i ++)
		{
			int code = m_GarrerexUnit.getInstrumentParameter(i, 8);			
			int pos = m_GarrerexUnit.getInstrumentParameter(i, 9);
			int plugged = m_GarrerexUnit.getInstrumentParameter(i, 24);
			Instrument instr = m_instruments.get(pos);
			if(instr != null)
			if(plugged == 1)
				instr.parameterChanged(code, i);

		}
	}
	
	/**
	 * Creates the instrument parameter panel, error log, chair, control panel and instrument tray.
	 * @param keypadType keypad type to choose suitable control panel and chair.
	 */
	private void createComponents( int keypadType )
	{
		// Order is required: the error log must exist before createChairAndControlPanel adds it to
		// the extension wrapper.
		m_panelInstrParams = createInstruments();
		createErrorLog();
		createChairAndControlPanel(keypadType);
		m_InstrumentTray = new InstrumentTray();
	}
	
	/**
	 * Create instruments to instrument parameter panel.
	 */
	@Override
	protected JPanel createInstruments()
	{
		// A fresh Hashtable replaces the instrument map on each rebuild, so instruments from an
		// earlier configuration no longer receive parameter or activity updates.
		m_instruments = new Hashtable<>();
		JPanel panelInstrParams = UITools.createEmptyPanel(1);
		boolean addFiller = false;
		// Instruments are added from index m_InstrCount - 1 down to 0, with the filler flag set
		// for every index above 1; for m_InstrCount of 5, indices 4, 3 and 2 get the filler and 1
		// and 0 do not.
		for (int i = m_InstrCount -1; i >= 0; i--)
		{
			addFiller = (i > 1);
			addInstrument(panelInstrParams, i, addFiller);
		}
		panelInstrParams.setBorder(BorderFactory.createEtchedBorder());
		panelInstrParams.setVisible(true);
		return panelInstrParams;
	}	
	
	/**
	 * Update error messages to the panel.
	 */
	private void updateMessages()
	{

		// The content type is switched to HTML once so that later setText calls are parsed as
		// markup rather than shown as tags.
		if(!m_ErrorHelpMessages.getContentType().equals("text/html"))
			m_ErrorHelpMessages.setContentType("text/html");

		// An empty map just clears the pane; in that case the help timer is left as it is.
		if(m_Messages.isEmpty())
		{
			m_ErrorHelpMessages.setText("");
		}
		else
		{
			// Sections come in fixed order: the service mode text in bold red first, then the help
			// text, then the settings transfer text, each closed with a paragraph tag.
			StringBuffer buf = new StringBuffer("<html><FONT FACE=\"Sans Serif\" size = 3>");
			Object value = m_Messages.get(SERVICEMODE_KEY);
			if(value != null) /** First show text for service mode */
			{
				buf.append("<FONT color = #FF0000><b>");
				buf.append(value);
				buf.append("</b></FONT><p>");
			}
			value = m_Messages.get(HELP_KEY);
			if(value != null) /** Secondly show text for help code */
			{
				buf.append("<b>");
				buf.append(value);
				buf.append("</b><p>");
			}
			value = m_Messages.get(SETTINGS_TRANSFER_KEY);
			if(value != null) /** Shows text for settings transfers started, succeeded and failed*/
			{
				buf.append("<b>");
				buf.append(value);
				buf.append("</b><p>");
			}
			/** Diagnostic texts */
			
			Iterator<Map.Entry<Integer, String>> entryIterator = m_Messages.entrySet().iterator();

			Map.Entry<Integer,String> entry;
			Object key;
			// Every remaining entry is a diagnostic text and is appended in HashMap iteration
			// order, which is not sorted by code and may shift as entries come and go; the
			// reserved keys are skipped because they were written above.
			while (entryIterator.hasNext())
			{
				entry = entryIterator.next();
				key = entry.getKey();
				if(key.equals(HELP_KEY) || key.equals(SERVICEMODE_KEY) || key.equals(SETTINGS_TRANSFER_KEY))
					continue;
				value = entry.getValue();
				buf.append(value);
				buf.append("<p>");

			}

			m_ErrorHelpMessages.setText(buf.toString());
			// Any non-empty render stops the help timer, which cancels a pending removal of the
			// settings transfer text; HELP_CODE_CHANGED restarts the timer right after its own
			// render.
			if(m_HelpTimer.isRunning())
				m_HelpTimer.stop();
		}
	}
	
	/**
	 * Handles every dental unit event: first the one-time CP3 refresh, then a dispatch by event
	 * type to the chair, tray, instruments, classic panels, CP3 or the message map.
	 */
	class GarrerexListener implements DentalUnitEventListener
	{
		public void eventReceived(DentalUnitEvent dentalUnitEvent)
		{
			// Until a CP3 reports its message broker connected, this check runs on every event;
			// without a CP3 the flag never becomes true and the block never runs.
			if(!m_GUIShownFirstTime){
				//check if CP3 is connected to the msg broker before any events could be posted
				if(m_CP3 != null && m_CP3.isMsgBrokerConnected()){
					// The flag is set before postUpdateEvents so events delivered during the
					// re-post do not enter this block again.
					m_GUIShownFirstTime = true;
					logger.debug("Msg Broker connected post all possible dentalunit events");
					// if GUI is shown first time post all possible dental unit events, so that the real values of the dental unit is shown on GUI
					m_GarrerexUnit.postUpdateEvents();
					// Send all possible firmware versions separately to get them displayed on GUI
					int[] version = m_GarrerexUnit.getFirmwareVersionPlain();
					// Indices 1 through 6 are sent, so the array needs at least 7 entries; each
					// element is masked to its low 8 bits, so a value of 300 is sent as 44.
					if(version.length > 6){
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.SW_VERSION_1.getCode(), (byte)(version[1] & 0xFF));
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.SW_VERSION_2.getCode(), (byte)(version[2] & 0xFF));
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.SW_VERSION_3.getCode(), (byte)(version[3] & 0xFF));
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.SW_VERSION_4.getCode(), (byte)(version[4] & 0xFF));
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.SW_VERSION_5.getCode(), (byte)(version[5] & 0xFF));
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.SW_VERSION_6.getCode(), (byte)(version[6] & 0xFF));
					}
				}
			}
			DentalUnitEvent.Types type = null;
			type = dentalUnitEvent.getType();
			switch(type)
			{
				case DISPLAY_DATA_CHANGED:
					// The classic panel receives the display data directly; a CP3 instead gets the
					// full snapshot of display data, service mode and indicators with no event
					// index and value.
					if(m_ControlPanel != null)
						m_ControlPanel.setDisplay(m_GarrerexUnit.getDisplayData(), true);
					else if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), null, null);
					break;
				case INDICATORS_CHANGED:
					if(m_ControlPanel != null)
						m_ControlPanel.setIndicators(m_GarrerexUnit.getDisplayIndicators());
					else if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), null, null);
					
					// Indicators also go to the extension, whichever front panel is in use.
					if(m_ControlPanelExtension != null)
						m_ControlPanelExtension.setIndicators(m_GarrerexUnit.getDisplayIndicators());
					
					break;
				case CHAIR_SEAT_HEIGHT:
					m_Chair.setSeatHeight(dentalUnitEvent.getValue());
					break;
				case CHAIR_BACKREST_ANGLE:
					// Backrest and legrest values are divided by 10.0, so an event value of 455
					// becomes an angle of 45.5.
					m_Chair.setBackrestAngle(dentalUnitEvent.getValue()/10.0);		
					break;
				case CHAIR_LEGREST_ANGLE:
					m_Chair.setLegrestAngle(dentalUnitEvent.getValue()/10.0);
					break;
				case CHAIR_HEADREST_POSITION:
					// The event's own value is not used here; both headrest positions are read
					// from the unit.
					m_Chair.setHeadrestPositionJJL(m_GarrerexUnit.getHeadrestJointPosition()); //in Joints
					m_Chair.setHeadrestPosition(m_GarrerexUnit.getHeadrestPosition()); //in headrest connection
					break;
				case ACTIVE_INSTRUMENT_CHANGED:
					int instrpos;
					// A negative event value means no active instrument and becomes position -1;
					// otherwise the value is a history index whose parameter 9 gives the position,
					// the same lookup updateInstrumentParams uses.
					if(dentalUnitEvent.getValue()<0)
						instrpos = -1;
					else
						instrpos = m_GarrerexUnit.getInstrumentParameter(dentalUnitEvent.getValue(), 9);				
					m_InstrumentTray.setActiveInstrument(instrpos);	
					// All instruments get the new position, not only the one at that position.
					Collection<Instrument> instrs = m_instruments.values();
					for(Instrument instr : instrs)
					{
						instr.setActive(instrpos);
					}
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.INSTRUMENT_CODE.getCode(), (byte)(m_GarrerexUnit.getActiveInstrumentCode() & 0xFF));
					break;

				case INST_PARAM_CHANGED:
					updateInstrumentParams();
					break;
				case HELP_CODE_CHANGED:
					String htext = "";
					// A nonzero help code stores and shows its text, then starts the timer after
					// rendering, because the render itself stops the timer.
					if(dentalUnitEvent.getValue() != 0)
					{
						htext = GARREREX.getHelpText(m_GarrerexUnit.getUnitType(), dentalUnitEvent.getValue(), true);
						m_Messages.put(HELP_KEY, htext);
						updateMessages();
						m_HelpTimer.start();
					}
					else
					{
						// When the code returns to 0 while the timer runs, the pane is not
						// re-rendered, so the old help text stays on screen until the timer's
						// action renders the map without it.
						m_Messages.remove(HELP_KEY);
						/** Check if we have messages to shown and also if
						 help message is still shown on timer. */
						if(!m_HelpTimer.isRunning())
							updateMessages();
					}
					break;
				case SERVICE_MODE_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), null, null);
					String smtext = "";
					// A value of -1 ends service mode and removes its text; any other value shows
					// the service mode text, replacing the previous one under the same key.
					if(dentalUnitEvent.getValue() != -1)
					{

						smtext = GARREREX.getServiceModeText(m_GarrerexUnit.getUnitType(), dentalUnitEvent.getValue(), true);

						m_Messages.put(SERVICEMODE_KEY, smtext);

						updateMessages();
					}
					else
					{
						m_Messages.remove(SERVICEMODE_KEY);

						updateMessages();
					}
					break;

				case DIAGNOSTIC_CONDITION_ASSERTED:
					int diagnosticCode = dentalUnitEvent.getValue();
					// Code 0 is not stored, which also keeps a diagnostic from overwriting the
					// help entry under key 0; a repeated code replaces its text instead of adding
					// a second line.
					if(diagnosticCode != 0)
					{
						String text = GARREREX.getDiagnosticText(m_GarrerexUnit.getUnitType(), diagnosticCode, true);

						m_Messages.put(new Integer(diagnosticCode), text);

						updateMessages();
					}
					break;

				case DIAGNOSTIC_CONDITION_NEGATED:
					int negatedCode = dentalUnitEvent.getValue();
					// Removing a code that was never stored leaves the map unchanged, but the pane
					// is re-rendered either way.
					m_Messages.remove(new Integer(negatedCode));
					updateMessages();
					break;
				case INSTRUMENT_POWER_LEVEL:
					// Only the first active instrument in the map's iteration order decides how
					// the value is shown, because the loop body ends in a break; if none is active
					// the tray is not updated, though the CP3 still receives the value.
					Collection<Instrument> curInstruments = m_instruments.values();
					for(Instrument instr : curInstruments)
					{
						if(!instr.isActive())
							continue;
						// Codes 10, 14 and 17 take the time display, 23 the RPM display scaled by
						// 400 (an event value of 5 gives 2000), codes 1 to 4, 21, 22 and 24 the
						// micromotor display, and any other code the plain power level.
						int code = instr.getCode();
						// Instrument codes decide whether the value is a time, rpm, micromotor or plain power level
						if(code == 10 || code == 14 || code == 17)
							m_InstrumentTray.setTime(dentalUnitEvent.getValue());
						else if(code == 23)
							m_InstrumentTray.setRPMLevel(dentalUnitEvent.getValue()*400);
						else if(code == 1 || code == 2 || code == 3 ||
								code == 4 || code == 21 || code == 22 ||
								code == 24 )
							m_InstrumentTray.setMicroMotorPowerLevel(dentalUnitEvent.getValue());
						else
							m_InstrumentTray.setPowerLevel(dentalUnitEvent.getValue());
						break;
					}
					// The CP3 gets the event value masked to its low byte; values from 128 to 255
					// turn negative once cast to byte, so 200 is sent as -56.
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.INSTRUMENT_POWER_LEVEL.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				// This and the other CP3-only cases follow one pattern: with no CP3 the event is
				// dropped, otherwise the current display snapshot is sent with the matching
				// CP2EventIndexes code and the event value cut to one byte.
				case SPRAY_WATER_SETTING_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.SPRAY_WATER_SETTING.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case SPRAY_AIR_SETTING_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.SPRAY_AIR_SETTING.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case CHIP_AIR_SETTING_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.CHIP_AIR_SETTING.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case CHIP_WATER_SETTING_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.CHIP_WATER_SETTING.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case FIBER_LIGHT_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.FIBER_LIGHT_SETTING.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case LIGHT_CURINGTIME_OR_TORQUE_LIMIT_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.LIGHT_CURINGTIME_OR_TORQUE_LIMIT.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case POWER_LIMIT_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.POWER_LIMIT_SETTINGS.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case FUNCTIONS_ON_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.FUNCTIONS_ON.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case DISPLAY_FEATURE_CONTROL_1:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.DISPLAY_FEATURE_CONTROL_1.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case DISPLAY_FEATURE_CONTROL_2:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.DISPLAY_FEATURE_CONTROL_2.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case CURRENT_USER_SETTINGS:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.CURRENT_USER_SETTINGS.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				// Operation light level, suction, syringe and flush status go only to the chair or
				// tray views, never to the CP3.
				case OPLIGHT_LEVEL_CHANGED:
					m_Chair.setOperationLightLevel(dentalUnitEvent.getValue());
					break;
				case OPLIGHT_INSTALLED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.OPLIGHT_INSTALLED.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case SUCTION_CHANGED:
					// Any nonzero suction value counts as on.
					m_Chair.setSuction(dentalUnitEvent.getValue() != 0);
					break;
				case SYRINGE_ACTIVE_CHANGED:
					m_InstrumentTray.setSyringe(dentalUnitEvent.getValue());
					break;
					
				case WC_OPERATION_STATUS_CHANGED:
					m_Chair.setFlushStatus(dentalUnitEvent.getValue());
					break;
				case WC_STATE_FOR_GUI_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.GLOBAL_FLUSH_DESINF_STATE.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case WC_SELECTED_INSTRUMENT_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.FLUSH_SELECTED_INSTRUMENTS.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;

				case SETTINGS_TRANSFER_SUCCESS:
					// All three transfer outcomes share one map slot, so the latest replaces the
					// previous text; the Integer built from the key's value is equal to
					// SETTINGS_TRANSFER_KEY, so it lands in that slot. The only removal of this
					// entry is in the help timer's action.
					m_Messages.put(new Integer(SETTINGS_TRANSFER_KEY.intValue()), "<FONT color = #0000FF>" + UIResource.L_SETTINGS_TRANSFER_SUCCESS);
					updateMessages();
					break;
				case SETTINGS_TRANSFER_STARTED:
					m_Messages.put(new Integer(SETTINGS_TRANSFER_KEY.intValue()), "<FONT color = #5A75BC>" + UIResource.L_SETTINGS_TRANSFER_STARTED);
					updateMessages();
					break;
				case SETTINGS_TRANSFER_FAILED:
					m_Messages.put(new Integer(SETTINGS_TRANSFER_KEY.intValue()), "<FONT color = #FF0000>" + UIResource.L_SETTINGS_TRANSFER_FAILED);
					updateMessages();
					break;
					
				case REMOTE_LOCK:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.REMOTE_LOCK_STATUS.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case PROGRAM_MODE:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.PROGRAM_MODE.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case GUI_LANGUAGE_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.GUI_LANGUAGE.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case BOWL_FLUSH_TIME_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.BOWL_FLUSH_TIME.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case CUP_FILL_TIME_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.CUP_FILL_TIME.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case FLUSH_STATE_CHANGED:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.FLUSH_STATE.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;

				case EGG_TIMER_1:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.EGG_TIMER_1.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case EGG_TIMER_2:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.EGG_TIMER_2.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case EGG_TIMER_3:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.EGG_TIMER_3.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case EGG_TIMER_4:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.EGG_TIMER_4.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case EGG_TIMER_5:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.EGG_TIMER_5.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				case EGG_TIMER_6:
					if(m_CP3 != null)
						m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(), m_GarrerexUnit.getServiceMode(), m_GarrerexUnit.getDisplayIndicators(), CP2EventIndexes.EGG_TIMER_6.getCode(), (byte)(dentalUnitEvent.getValue() & 0xFF));
					break;
				// Event types not listed leave the view unchanged.
				default :
					break;

			}
		}
	}
}
