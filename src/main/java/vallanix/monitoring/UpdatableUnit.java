/*
 * Represents one dental unit at an IP and port, and sends firmware and settings to it through a
 * library connection held in m_GarrerexUnit. Each operation reuses that connection while it
 * reports connected and otherwise opens a new one, so a connection left open by acceptFile is
 * reused by update. Firmware progress arrives through updateProgressed, which applies changes on
 * the Swing event thread and, at the end, closes the connection and informs the firmware listener.
 * Settings outcomes arrive through eventReceived, which records them in the status field and
 * informs the settings listener once.
 */
package vallanix.monitoring;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.GARREREX;
import garrerex.Unit;

import belsatec.uikit.PanelFactory;

import vallanix.res.DiagResource;

import ralradex.tools.RxLogWriter;

import solmetra.types.CUnitSett;

public class UpdatableUnit  implements FirmwareUpdateListener, DentalUnitEventListener{
	
	private final static Logger logger = Logger.getLogger(UpdatableUnit.class);
	
	protected int m_RoomID = 0;
	private int m_UnitID;
	protected String m_Version;
	protected String m_Name;
	/**
	 * The two shorter public constructors keep this default and leave m_IP null.
	 */
	protected int m_Port = 6811;
	protected String m_IP;
	private int m_ColorIndex;
	protected DentalUnit m_GarrerexUnit;
	private Unit.UnitTypes m_dentalUnitType = Unit.UnitTypes.UNIT_TYPE_NOT_AVAILABLE;
	protected IFirmwareTransferListener m_firmwareTransferListener;
	private boolean m_isSelected = false;
	
	/**
	 * The two negative values are local states, while failure and success take the library's event
	 * codes, so the status can be compared with those codes.
	 */
	public static final int SETTING_TRANSFER_NOT_ACTIVE = -2;
	public static final int SETTING_TRANSFER_STARTED = -1;
	public static final int SETTING_TRANSFER_FAILED = DentalUnitEvent.Types.SETTINGS_TRANSFER_FAILED.getCode();
	public static final int SETTING_TRANSFER_SUCCESS = DentalUnitEvent.Types.SETTINGS_TRANSFER_SUCCESS.getCode();
	
	protected ISettingsTransferListener m_settingsTransferListener;
	private int m_settingTransferStatus = SETTING_TRANSFER_NOT_ACTIVE;
	
	private JPanel m_ProgressPanel;
	private JProgressBar m_ProgressBar;
	private boolean m_bUpdate = false;
	private boolean m_bCancel = false;
	
	private static final int REFID_COMPACTV1 = 6;
	
	/**
	 * Leaves m_IP null and m_Port at its default. Only the eight-argument constructor also sets
	 * the unit type, which otherwise stays UNIT_TYPE_NOT_AVAILABLE.
	 */
	public UpdatableUnit(int unitID, String name, String version, int colorIndex) {
		super();
        this.setUnitID(unitID);
        this.m_Name = name;
        this.m_Version = version;
        this.setColorIndex(colorIndex);
	}
	
	public UpdatableUnit(int unitID, String name, String version, int colorIndex, boolean isSelected) {
		super();
		this.setUnitID(unitID);
	    this.m_Name = name;
	    this.m_Version = version;
	    this.setColorIndex(colorIndex);
	    this.m_isSelected = isSelected;
	}
	
	private UpdatableUnit(int unitID, String name, String IP, int port, String version, int colorIndex, boolean isSelected) {
		super();
		this.setUnitID(unitID);
        this.m_Name = name;
        this.m_IP = IP;
        this.m_Port = port;
        this.m_Version = version;
        this.setColorIndex(colorIndex);
        this.m_isSelected = isSelected;
	}
	
	/**
	 * The only public constructor that sets address, port and unit type, all of which go into each
	 * connection request.
	 */
	public UpdatableUnit(int unitID, String name, String IP, int port,
			String version, int colorIndex, boolean isSelected, Unit.UnitTypes unitType) {
		this(unitID, name, IP, port, version, colorIndex, isSelected);
		this.m_dentalUnitType = unitType;
	}
	
	public Unit getDentalUnit()
	{
		return this.m_GarrerexUnit;
	}
	
	public String getName()
	{
		return m_Name;
	}
	
	public int getId()
	{
		return getUnitID();
	}
	
	public int getSettingsTransferStatus()
	{
		return m_settingTransferStatus;
	}
	
	public void setSettingsTransferStatus(int status)
	{
		m_settingTransferStatus = status;
	}
	
	public void setSelected(boolean selected)
	{
		m_isSelected = selected;
	}
	
	public boolean isSelected()
	{
		return m_isSelected;
	}
	
	/**
	 * Returns true only when a unit could be connected and reports the file compatible, and the
	 * connection is then left open for update to reuse. On an incompatible file it shows a message
	 * naming the address, port and unit name, closes the connection and returns false. Any
	 * exception is logged at debug level and also yields false.
	 */
	public boolean acceptFile(File firmware)
	{
		boolean accept = false;
		
		try {
			if (m_GarrerexUnit == null || m_GarrerexUnit.isConnected() == false)
			{
				m_GarrerexUnit = (DentalUnit) GARREREX.createDentalUnit(GARREREX.getConnection(m_dentalUnitType, m_IP,
					m_Port, REFID_COMPACTV1));
			}
			
			if (m_GarrerexUnit != null)
			{
				accept = m_GarrerexUnit.isFirmwareCompatible(firmware);
	        }
	        
			if(accept)
				return true;
			
	        JOptionPane.showMessageDialog(null, DiagResource.E_MSG_FIRMWARE_FILE + " " + m_IP + ":" + m_Port + "  " + m_GarrerexUnit.getUnitName());
	        m_GarrerexUnit.closeConnection();
	        
		} catch (Exception ex) {
			logger.debug(ex.toString(), ex);
		}
		
		return false;
	}
	
	/**
	 * Created once and shared by every progress panel. All three size limits are pinned so the bar
	 * stays 420x20 in box layouts.
	 */
	public JProgressBar getProgressBar()
	{
		if (m_ProgressBar == null)
    	{
	    	m_ProgressBar = new JProgressBar();
	    	m_ProgressBar.setPreferredSize(new Dimension(420, 20));
	    	m_ProgressBar.setMinimumSize(new Dimension(420, 20));
	    	m_ProgressBar.setMaximumSize(new Dimension(420, 20));
	    	m_ProgressBar.setForeground(Constants.ROMEXIS_BLUE_DARK);
	    	
	    	m_ProgressBar.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
    	}                	
    	
    	return m_ProgressBar;
	}
	
    /**
     * The listener is stored before connecting, so a failure handled in the catch block still
     * reaches it through updateProgressed. Once the transfer starts, the library calls
     * updateProgressed on this object as it runs.
     */
    public void update(File firmwareFile, IFirmwareTransferListener listener) 
	{
    	m_firmwareTransferListener = listener;
    	
		try 
		{
			if (m_GarrerexUnit == null || m_GarrerexUnit.isConnected() == false)
			{
				m_GarrerexUnit = (DentalUnit) GARREREX.createDentalUnit(GARREREX.getConnection(m_dentalUnitType, m_IP,
					m_Port, REFID_COMPACTV1));
			}
			
			if (m_GarrerexUnit != null)
			{
				m_bCancel = false;
	    		m_bUpdate = true;
	    		
				m_GarrerexUnit.updateUnitFirmware(firmwareFile, this);
	        }
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("UpdatableUnit: update: failed to update dental unit firmware: ", ex);
			ex.printStackTrace();
			
			// Reports the failure as a finished, unsuccessful step (value 0 of max 1), which ends
			// the update and turns the bar red.
			updateProgressed(0, 1, "Update Failed: " + ex.getMessage(), false, false);
		}

	}
    
    
    public boolean isUpdating()
    {
    	return m_bUpdate;
    }

    /**
     * Only raises a flag. The running transfer learns of it from the value returned by its next
     * updateProgressed call.
     */
    public void cancel()
    {
    	if (isUpdating())
    		m_bCancel = true;
    }
	
	/**
	 * Builds a new panel on every call but adds the one shared progress bar. A Swing component has
	 * only one parent, so the bar moves to the newest panel.
	 */
	public JPanel getProgressPanel()
    {
        JLabel unitName = new JLabel(m_Name + ":");
        
        unitName.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        
        JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        namePanel.add(unitName);
        namePanel.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        
        m_ProgressPanel = new JPanel();
        m_ProgressPanel.setLayout(new BoxLayout(m_ProgressPanel, BoxLayout.X_AXIS));
        m_ProgressPanel.add(namePanel);
        m_ProgressPanel.add(Box.createHorizontalStrut(8));
        m_ProgressPanel.add(Box.createHorizontalGlue());
        m_ProgressPanel.add(getProgressBar());
        m_ProgressPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        
        return m_ProgressPanel;
    }
	
	/**
	 * Returns the inverse of the cancel flag at once, before the queued runnable has run. A value
	 * or max of -1 leaves that bar property unchanged, and continues false marks the end of the
	 * transfer.
	 */
	public boolean updateProgressed(final int value, final int max, final String string, final boolean continues, final boolean result) 
    {
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run() 
			{
				if (max != -1)
					m_ProgressBar.setMaximum(max);
				if (value != -1)
                    m_ProgressBar.setValue(value);
                m_ProgressBar.setStringPainted(true);
				
                if (continues)
				{
					// This branch reads m_GarrerexUnit, which this same runnable sets to null when a
					// transfer ends, so a progress report queued after the end would meet null
					// here.
					if( m_GarrerexUnit.getUnitType() == Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC)
					{//Change progressprint to decimal percent values (absolute) for Sovereign classic. No Hex.
						m_ProgressBar.setString(string + " : " + Integer.toString(value) + "%");
						
					}
					else if(m_GarrerexUnit.getUnitType() == Unit.UnitTypes.PLANMECA_SOVEREIGN )
					{
						// Divides as floats before scaling, e.g. value 50 of max 200 gives 0.25 *
						// 100 = 25, shown as "25 %".
						int progressPercentage = (int)(new Float(value) / new Float(max) * 100); 
						m_ProgressBar.setString(string + " " + String.format("%d %%", progressPercentage));
					}					
					else
					{	
						// Other unit types show the raw value as six hex digits, e.g. 4096 becomes
						// 0x001000.
						m_ProgressBar.setString(string + " " + String.format("0x%06X", value));
					}
				}
                else 
				{
                    // isUpdating turns false here on the event thread, not when the final report
                    // was queued.
                    m_bUpdate = false;
                    
                    try {
						m_GarrerexUnit.closeConnection();
						// Cleared only if closing succeeds. Otherwise the exception is printed and
						// the old object stays until a later connection check finds it
						// disconnected.
						m_GarrerexUnit = null;
					} catch (Exception ex) {
						System.out.println(ex);
					}
                    
                    m_ProgressBar.setString(string);
                    if (result)
                    	m_ProgressBar.setBackground(Color.green);
                    else
                    	m_ProgressBar.setBackground(Color.red);
                    
                    if (m_firmwareTransferListener != null)
                    {
                    	m_firmwareTransferListener.firmwareTransferred(UpdatableUnit.this, result);
                    }
                }
			}});
		return !m_bCancel;
    }
 
	public int getProgressValue()
	{
		return m_ProgressBar.getValue();
	}	
	
	/**
	 * Connects if needed, registers for unit events and marks the transfer started before sending,
	 * so events raised during setSettings are already handled. A null settings argument is passed
	 * on as null. The return value is the library's answer to the send, while the final outcome
	 * arrives later through eventReceived. Connection failures propagate as exceptions.
	 */
	public boolean updateSettings(CUnitSett userSettings,
			CUnitSett configSettings, ISettingsTransferListener listener) throws Exception
	{
        if (m_GarrerexUnit == null || m_GarrerexUnit.isConnected() == false)
        {
			m_GarrerexUnit = (DentalUnit) GARREREX.createDentalUnit(GARREREX.getConnection(m_dentalUnitType, m_IP,
					m_Port, REFID_COMPACTV1));
		}
        
        m_GarrerexUnit.addEventListener(this);
        
        m_settingsTransferListener = listener;
        m_settingTransferStatus = SETTING_TRANSFER_STARTED;
        
        DentalUnitSettings uSett = null;
        if (userSettings != null)
        {
        	uSett = GARREREX.createUserSettings(userSettings.getData(), userSettings.getUnitType(), 
        			userSettings.getFirmwareVer(), userSettings.getSettingsFile());
        }

        DentalUnitSettings cfgSett = null;
        if (configSettings != null)
        {
        	cfgSett = GARREREX.createConfigurationSettings(configSettings.getData(), configSettings.getUnitType(), 
        			configSettings.getFirmwareVer(), configSettings.getSettingsFile());
        }
        
        return m_GarrerexUnit.setSettings(uSett, cfgSett);
	}
	
	/**
	 * Ignores events unless a settings transfer is in progress, so nothing changes once an outcome
	 * is recorded. Failure and success close the connection. A lost connection counts as failure
	 * but is not closed, and any other event type leaves the status as started.
	 */
	@Override
	public void eventReceived(DentalUnitEvent dentalUnitEvent) 
	{
		if (m_settingTransferStatus != SETTING_TRANSFER_STARTED)
			return;
		
		boolean closeConnection = false;
    	boolean finished = false;
    	boolean success = false;
	
		DentalUnitEvent.Types type = dentalUnitEvent.getType();
		if (type == DentalUnitEvent.Types.SETTINGS_TRANSFER_FAILED) 
		{
			finished = true;
			success = false;
			closeConnection = true;
		}
		else if (type == DentalUnitEvent.Types.SETTINGS_TRANSFER_SUCCESS) 
		{
			finished = true;
			success = true;
			closeConnection = true;
		}
		else if (type == DentalUnitEvent.Types.CONNECTION_LOST) 
		{
			finished = true;
			success = false;
			closeConnection = false;
		}
		
		if (finished)
		{
			if (success)
				m_settingTransferStatus = SETTING_TRANSFER_SUCCESS;
			else
				m_settingTransferStatus = SETTING_TRANSFER_FAILED;
			
			if (m_settingsTransferListener != null)
			{
				m_settingsTransferListener.settingsTransferred(this, success);
				// make sure that the listener is called only once
				// even if connection lost event will be catched twice,
				// for example
				m_settingsTransferListener = null;
			}
		}
		
		if (closeConnection)
		{
			try {
				m_GarrerexUnit.closeConnection();
				m_GarrerexUnit = null;
				
			} catch (Exception e) {
				// If closing throws, m_GarrerexUnit keeps the old object and only a log line is
				// written.
				RxLogWriter.writeLogMsg(
						"UpdatebleUnit: updateSettings: Failed to close connection to unit: " + m_Name);
			}	
		}
	}

	public int getColorIndex() {
		return m_ColorIndex;
	}

	public void setColorIndex(int m_ColorIndex) {
		this.m_ColorIndex = m_ColorIndex;
	}

	public int getUnitID() {
		return m_UnitID;
	}

	public void setUnitID(int m_UnitID) {
		this.m_UnitID = m_UnitID;
	}
	
	/**
	 * Returns the type given at construction, not a type reported by the connected unit.
	 */
	public Unit.UnitTypes getUnitType()
	{
		return m_dentalUnitType;
	}
}
