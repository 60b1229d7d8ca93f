/*
 * Shows the live monitoring view for one selected room: a header row with device status icons, a
 * room chooser and user and patient names, the unit panels supplied by MonitoringUnit, and photo
 * cards for the user and patient. The layout is built lazily on the first setVisible(true) or room
 * entry, so init must supply the MonitoringPoll before that. Choosing a room, a permission change
 * or a poll event starts one background UpdateData thread. That thread collects the room's
 * devices, reconnects MonitoringUnit when needed and fills the header and cards. The panel also
 * saves, lists and deletes a user's unit settings through the same poll.
 */
package vallanix.monitoring;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import garrerex.DentalUnitSettings;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.diagnostics.DeviceListRenderer;
import vallanix.diagnostics.PollEvent;
import vallanix.diagnostics.PollListener;
import vallanix.module.DiagnosticsModule;
import vallanix.monitoring.device_graphics.IControlPanelListener;
import vallanix.res.DiagResource;
import vallanix.res.ResResource;
import vallanix.tools.RoomComparator;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.types.CDevice;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CSessionData;
import solmetra.types.CUnitSett;
import solmetra.types.CUser;
import solmetra.typesg.Room;
import solmetra.typesg.UnitSett;

/**
 * Listens for room-entry events so that a room entered elsewhere is also selected in this panel's
 * combo.
 */
public class RoomPanel extends RxPanel implements EnterRoomListener, IControlPanelListener {
	/**
	 * This first combo entry is a String, so every instanceof Room check below treats it as "no
	 * room selected".
	 */
	private final String	NONE_STRING = "<" + DiagResource.L_SELECT_ROOM + ">";
	private static final Logger		logger = Logger.getLogger(RoomPanel.class);
	private MonitoringPoll			m_monPoll;
	private Room					m_CurrentRoom;
	/**
	 * Devices of the selected room. They are refilled by the update thread and read by the
	 * header's status code, which copies the list before looping over it.
	 */
	private LinkedList<CDevice>		m_CurrentDevices;
	private CUser					m_CUser;
	private MonitoringUnit			m_MonitoringUnit;
	private HeaderPanel				m_Header;
	private StudentCard				m_StudentCard;
	private StudentCard				m_PatientCard;
	private boolean 				m_bEntered = false;
	/**
	 * Set when a type 2 room entry is announced and cleared once the entry arrives; while it is
	 * set, lazyInit does not start its own update thread.
	 */
	private boolean 				m_aboutToEnter = false;
	protected JComboBox				m_RoomCombo;
	private boolean					m_inClinicCareMode;
	/**
	 * Only one UpdateData thread may run at a time; startUpdateThread sets this flag and the
	 * thread's finally block clears it.
	 */
	private boolean					m_connecting = false;
	private JFrame					m_parent;
	
	/** Create the panel */
	public RoomPanel(JFrame parent) {
		// Children are stacked vertically: fillers, the header, then the unit row.
		super(BoxLayout.Y_AXIS, null);
		m_parent = parent;

		addComponentListener(new ComponentAdapter() {
		  public void componentShown(ComponentEvent e) {
			  // reset combo to none if the unit is no longer connected
			  if (m_bEntered && !m_MonitoringUnit.isConnected())
				  m_RoomCombo.setSelectedItem(NONE_STRING);
			  if (m_bEntered)
				  m_bEntered = false;
		  }
		});
		
		// Read once here; the header uses it to leave out the patient label and field.
		m_inClinicCareMode = DiagnosticsModule.isInClinicCareMode();
	}
	
	/**
	 * Component panels are taken from MonitoringUnit by index: 0, 5 and 1 go into the control
	 * column, 3 and 4 into the instrument column, 2 into the image row and 6 into the graph area.
	 * The header and m_CurrentDevices are created here, so nothing may use them before lazyInit
	 * has run.
	 */
	private void createUI() {
		JPanel unitPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		m_Header = new HeaderPanel(m_inClinicCareMode);
		m_MonitoringUnit = new MonitoringUnit(this, m_parent, m_Header);
		m_StudentCard = new StudentCard();
		m_PatientCard = new StudentCard();
		m_CurrentDevices = new LinkedList<CDevice>();

		JPanel controlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		controlPanel.add(PanelFactory.createFillerY());
		controlPanel.add(m_MonitoringUnit.getComponentPanel(0));
		controlPanel.add(PanelFactory.createFillerY());
		controlPanel.add(PanelFactory.createFillerY());
		controlPanel.add(m_MonitoringUnit.getComponentPanel(5));
		controlPanel.add(PanelFactory.createFillerY());
		controlPanel.add(PanelFactory.createFillerY());
		controlPanel.add(m_MonitoringUnit.getComponentPanel(1));
		
		JPanel instrumentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		instrumentPanel.add(PanelFactory.createFillerY());
		instrumentPanel.add(m_MonitoringUnit.getComponentPanel(3));
		instrumentPanel.add(PanelFactory.createFillerY());
		instrumentPanel.add(PanelFactory.createFillerY());
		instrumentPanel.add(m_MonitoringUnit.getComponentPanel(4));
		instrumentPanel.add(PanelFactory.createFillerY());
		instrumentPanel.add(PanelFactory.createFillerY());

		JPanel imagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel graphPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		imagePanel.add(m_MonitoringUnit.getComponentPanel(2));
		for (int i=0; i< 4; i++) {
			imagePanel.add(PanelFactory.createFillerX());
		}

		// In small X mode the photo cards are still created and updated by the update thread, but
		// they are never added to the layout.
		if (!UITools.isInSmallXMode()) {
		    JPanel cardPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		    cardPanel.add(m_StudentCard);
		    cardPanel.add(Box.createVerticalStrut(6));
		    cardPanel.add(m_PatientCard);
	        imagePanel.add(cardPanel);
		}
		graphPanel.add(m_MonitoringUnit.getComponentPanel(6));

		// Giving the graph the same preferred and maximum size stops BoxLayout from stretching it
		// past 680 by 500.
		Dimension d = new Dimension(680, 500);
		graphPanel.setPreferredSize(d);
		graphPanel.setMaximumSize(d);
		
		JPanel usagePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		usagePanel.add(PanelFactory.createFillerY());
		usagePanel.add(imagePanel);
		for (int i=0; i< 4; i++)
			usagePanel.add(PanelFactory.createFillerY());
		usagePanel.add(graphPanel);
		for (int i=0; i< 4; i++)
			usagePanel.add(PanelFactory.createFillerY());
		
		unitPanel.add(PanelFactory.createFillerX());
		unitPanel.add(controlPanel);
		for (int i=0; i< 4; i++)
			unitPanel.add(PanelFactory.createFillerX());
		unitPanel.add(instrumentPanel);
		for (int i=0; i< 4; i++)
			unitPanel.add(PanelFactory.createFillerX());
		unitPanel.add(usagePanel);
		for (int i=0; i< 4; i++)
			unitPanel.add(PanelFactory.createFillerX());

		m_Header.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());
		add(m_Header);
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());
		add(unitPanel);
		
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}

	/** Set the poll source of the panel */
	public void init(MonitoringPoll DB) {
		m_monPoll = DB;
	}

	/**
	 * Started guards against running twice, and done is set only at the end of lazyInit, so
	 * setVisible and enteredRoom keep calling lazyInit until it has finished.
	 */
	private boolean m_LazyInitDone = false;
	private boolean m_LazyInitStarted = false;

	@Override
	public void setVisible(boolean flag) {
		if (flag && !m_LazyInitDone)
			lazyInit();
		super.setVisible(flag);
	}
	
	/**
	 * The order matters here. The UI must exist before the user and room list are read, and the
	 * room list must be filled before enableByPermissions tries to select the client's own room.
	 * Poll listeners are added last so that no event reaches the header before it is built.
	 */
	public void lazyInit() {
		if (m_LazyInitStarted) {
			System.out.println("RoomPanel:lazyInit already started");
			return;
		}
		m_LazyInitStarted = true;
		System.out.println("RoomPanel:lazyInit");
		createUI();
		
		if(m_monPoll != null)
			m_CUser = m_monPoll.getUser();
		m_Header.updateRoomList();
		// Passing true asks for the client's own room to be selected when the permissions allow
		// it.
		boolean roomChanged = m_Header.enableByPermissions(m_CUser, true);
		if(!m_aboutToEnter && roomChanged)
			m_Header.startUpdateThread(roomChanged);

		m_monPoll.addPollListener(m_Header);
		m_monPoll.addPollListener(m_MonitoringUnit);
		
		m_LazyInitDone = true;
	}

	/**
	 * Copies firmware version, unit type and setting type into a new UnitSett, wraps it, then
	 * attaches the raw settings data and the settings file.
	 */
	private CUnitSett createCUnitSett(DentalUnitSettings garrerexSett) {
		UnitSett sett = new UnitSett();
		sett.setFirmwareVer(garrerexSett.getFirmwareVersion());
		sett.setUnitType(garrerexSett.getUnitType());
		sett.setSettingType(garrerexSett.getSettingsType());
		
		CUnitSett cSett = new CUnitSett(sett);
		cSett.setData(garrerexSett.getSettings());
		cSett.setSettingsFile(garrerexSett.getSettingsFile());
		return cSett;
	}
	/**
	 * Both settings objects get the same owner and the display name typed in the dialog, and are
	 * stored in one insertUnitSettings call. Any exception is shown in an error dialog and logged
	 * instead of being thrown.
	 */
	public void saveUserSettings(DentalUnitSettings userSettings, DentalUnitSettings configSettings) {
		try {
			CUser user = m_monPoll.getUser();
			if(user == null) {
	            JOptionPane.showMessageDialog(this,
	            		DiagResource.E_MSG_FAILED_IDENTIFY_USER,
	            		DiagResource.E_GET_SETTINGS_FAILED,
	            		JOptionPane.ERROR_MESSAGE);
	            return;
			}
				
			SaveSettingsDlg dlg = new SaveSettingsDlg(m_parent);
			dlg.setVisible(true);
			// Only onOK sets the return value to 0; any other value means the dialog was closed
			// without confirming, and nothing is stored.
			if (dlg.getReturnValue() != 0)
				return;
			
			String settingName = dlg.getSettingName();

			CUnitSett cUserSett = createCUnitSett(userSettings);
			cUserSett.setOwner(user.getPersonID());
			cUserSett.setDisplayName(settingName);

			CUnitSett cConfigSett = createCUnitSett(configSettings);
			cConfigSett.setOwner(user.getPersonID());
			cConfigSett.setDisplayName(settingName);

			boolean saveAsDefault = dlg.saveAsDefault();

			m_monPoll.insertUnitSettings(cUserSett, cConfigSett, saveAsDefault);
			dlg.dispose();

		} catch (Exception e) {
            JOptionPane.showMessageDialog(this,
            		e.getMessage(),
            		DiagResource.E_MSG_SAVE_SETTINGS_FAILED,
            		JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("RoomPanel: getUnitUserSettingsPressed(): Exception");
			RxLogWriter.writeStackTrace(e);
		}
	}

	/**
	 * Unlike save and get, failures here are not caught and reach the caller.
	 */
	public void deleteUserSetting(CUnitSett settings) throws Exception {
		m_monPoll.deleteUnitSettings(settings);
	}
	
	/**
	 * Returns null when no user is known or an exception was already reported to the user;
	 * otherwise it returns the poll's list with global settings left out. Each entry is flagged as
	 * default when its id equals the person's default-setting attribute. The fallback of -1
	 * matches nothing unless a setting really has id -1.
	 */
	public LinkedList<CUnitSett> getUserSettings() {
		LinkedList<CUnitSett> userSettings = null;

		try {
			CUser user = m_monPoll.getUser();

			if(user == null) {
	            JOptionPane.showMessageDialog(this,
	            		DiagResource.E_MSG_FAILED_IDENTIFY_USER,
	            		DiagResource.E_SET_SETTINGS_FAILED,
	            		JOptionPane.ERROR_MESSAGE);
	            return null;
			}
			
			int personID = user.getPersonID();
			boolean includeGlobals = false;
			userSettings = m_monPoll.getUserSettings(personID,includeGlobals);
			// person attribute holding the id of the default unit setting
			int defaultSettingId = user.getCPerson().getAttribInt(CPerson.AT_DEFAULT_UNIT_SETTING_ID, -1);

			if (userSettings != null) {
				for (CUnitSett setting : userSettings) {
					boolean isDefault = setting.getSettingId() == defaultSettingId;
					setting.setAsDefaultSettingForCurUser(isDefault);
				}
			}
		} catch (Exception e) {
            JOptionPane.showMessageDialog(this,
            		e.getMessage(),
            		DiagResource.E_SET_SETTINGS_FAILED,
            		JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("RoomPanel: getUserSettings(): Exception");
			RxLogWriter.writeStackTrace(e);
		}

		return userSettings;
	}

	/**
	 * Asks for a setting name and a "send at login" choice; saveUserSettings reads both right
	 * after setVisible(true) returns.
	 */
	class SaveSettingsDlg extends RxDialog {
		JCheckBox			m_saveAsDefault;
		/**
		 * The field is 40 columns wide and holds at most 99 characters.
		 */
		RxTextField			m_name = new RxTextField(40);
		
		public SaveSettingsDlg(JFrame parent) {
			super(parent, DiagResource.L_SAVE_SETTING_AS, true, true);
			m_name.setMaxLength(99);
			
			m_saveAsDefault = new JCheckBox(DiagResource.L_SEND_SETTINGS_AT_LOGIN);
			m_saveAsDefault.setSelected(false);
			
			JPanel panel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			panel1.add(m_name);
			panel1.add(Box.createVerticalStrut(10));
			panel1.add(m_saveAsDefault);
			panel1.setPreferredSize(new Dimension(250, 65));
			
			Container content = getContentPane();
			content.add(panel1);
			addOkCancelPanel(content);
			
			validate();
			pack();
		}

		public String getSettingName() {
			return m_name.getText();
		}
		public boolean saveAsDefault() {
			return m_saveAsDefault.isSelected();
		}
		protected int getHelpCode() {
			return 0;
		}
		/**
		 * A return value of 0 is the only one that saveUserSettings accepts as a confirmation.
		 */
		protected void onOK() {
			m_ReturnValue = 0;
			setVisible(false);

		}
	}
	
	/**
	 * With null selection values showInputDialog shows a free-text field that starts empty; a
	 * cancelled dialog gives null, which is passed back to the caller as is.
	 */
	private String showSettingNameQueryDlg() {
		String vals[] = null;
        String inputs = new String();

              Object input =  
              JOptionPane.showInputDialog(this, 
      				"",
      				DiagResource.L_SAVE_SETTING_AS,
      				JOptionPane.QUESTION_MESSAGE,
      				null,
      				vals,
      				inputs);
              String settingName = null;
              if( input != null ) {
              settingName = (String )input ;
              }
              return settingName;
	}
	
	/**
	 * Selects the first combo room whose id equals the device's room id, which fires the combo
	 * listener and so starts an update. If that room is already selected, the selection is left
	 * unchanged.
	 */
	public void setDevice(CDevice device)
	{ 
		int i = m_RoomCombo.getItemCount();
		for (int j = 0; j < i; j++)
		 {
			 if (m_RoomCombo.getItemAt(j) instanceof Room) // the "none" entry is a String, not a Room
			 {
				 Room r = ((Room)m_RoomCombo.getItemAt(j));
				 if (device.getRoomID() == r.getRoomID())
				 {
					 if (m_RoomCombo.getSelectedIndex() != j)
					 {
						 m_RoomCombo.setSelectedIndex(j);
						 return;
						 
					 }
				 }
			 }
		 }
	}
	
	public void setWaitCursor(boolean b) { 
		if (b)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		else
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * This may be the first call on the panel, so the UI is built first. Setting the model's
	 * selection goes through the combo's action listener, which starts the update for the entered
	 * room.
	 */
	@Override
	public void enteredRoom(EnterRoomEvent e) {
		if(!m_LazyInitDone)
			lazyInit();
		try {
			m_RoomCombo.getModel().setSelectedItem(e.getRoom());
		    m_aboutToEnter = false;
		} catch (Exception ex) {
		    RxLogWriter.writeLogMsg("RoomPanel: enteredRoom(): ", ex);
		}
	}

	@Override
	public void roomEntryComing(EnterRoomEvent e) {
		if(e.getEventType() == 2)
			m_aboutToEnter = true;
	}
	
	/**
	 * The card is cleared unless both a person and a photo are given.
	 */
	private synchronized void updateStudentCard(StudentCard card, CPerson person, BufferedImage image) {
		if(card == null)
			return;
		if(image == null || person == null)
			card.clear();
		else
			card.setPhoto(person, image);
	}
	
	/**
	 * Builds the header row and also handles poll events: it rebuilds the room list, refreshes
	 * device icons and starts update threads.
	 */
	class HeaderPanel extends JPanel implements PollListener {
		public JLabel			m_RoomLabel;
		public JLabel			m_StatusLabel;
		public JLabel			m_UserLabel;
		public JLabel			m_PatientLabel;
		public JTextField		m_UserField;
		public JTextField		m_PatientField;
		public JPanel			m_StatusPanel;

		private boolean			m_inClinicCareMode = false;
		
		public HeaderPanel(boolean clinicCareMode) {
			m_inClinicCareMode = clinicCareMode;
			createUI();
		}
		
		private void createUI() {
		    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		    m_RoomLabel = new JLabel(DiagResource.L_ROOM);
		    m_StatusLabel = new JLabel(DiagResource.L_STATUS);
		    m_UserLabel = new JLabel(DiagResource.L_USER);
		    m_PatientLabel = new JLabel(DiagResource.L_PATIENT);
		    // One width is used for the combo, status panel and both text fields: 180 in small X
		    // mode, otherwise 200.
		    int xw = UITools.isInSmallXMode() ? 180 : 200;

		    // Fixing preferred, minimum and maximum size stops BoxLayout from resizing the user
		    // field.
		    m_UserField = new JTextField(xw)
		    {
		        @Override public Dimension getPreferredSize() {
		          return new Dimension(xw, 20);
		        }
		        @Override public Dimension getMaximumSize() { 
			          return getPreferredSize();
		        }
		        @Override public Dimension getMinimumSize() { 
			          return getPreferredSize();
		        }
		    };
		    m_UserField.setEditable(false);

		    m_StatusPanel = new JPanel() {
			        @Override public Dimension getPreferredSize() {
			          return new Dimension(xw, 22);
			        }
		    };
		    m_StatusPanel.setLayout(new BoxLayout(m_StatusPanel, BoxLayout.X_AXIS));
		    
		    m_PatientField = new JTextField(xw)
		    {
		        @Override public Dimension getPreferredSize() {
			          return new Dimension(xw, 20);
			        }
		    };
		    m_PatientField.setEditable(false);
		    m_RoomCombo = new JComboBox() {
			        @Override public Dimension getPreferredSize() {
			          return new Dimension(xw, 20);
			        }
		    };
		    m_RoomCombo.setEditable(false);
		    m_RoomCombo.setSelectedIndex(-1);
		    m_RoomCombo.setMaximumRowCount(50);
		    m_RoomCombo.setRenderer(new DeviceListRenderer());
		    // Any selection change starts a reconnecting update. When the selection is the "none"
		    // entry, the header is cleared at once instead of waiting for the thread.
		    m_RoomCombo.addActionListener(new ActionListener() {
		    	int m_LastRoomID = -1;
		    	
	            public void actionPerformed(ActionEvent e) {
	                Room curRoom = null;
	                if (m_RoomCombo.getSelectedItem() instanceof Room)
	                	curRoom = (Room)m_RoomCombo.getSelectedItem();
	                else
	                	clearHeaderFields();
	                
	                if (curRoom != null) {
	                	m_LastRoomID = curRoom.getRoomID();
	                } else {
	                	m_LastRoomID = -1;
	                }
	                startUpdateThread(true);
	            }
	        });
		    m_RoomCombo.setAlignmentY(Component.CENTER_ALIGNMENT);;

		    // Gives the four header widgets one common size so the row stays aligned.
		    JComponent[] com = new JComponent[] { m_RoomCombo, m_StatusPanel, m_UserField, m_PatientField };
		    LayoutTools.makeSameSize(com, (short) 1);

		    m_RoomLabel.setAlignmentY(Component.CENTER_ALIGNMENT);;
		    m_UserLabel.setAlignmentY(Component.CENTER_ALIGNMENT);;
		    m_RoomCombo.setAlignmentY(Component.CENTER_ALIGNMENT);;
		    m_UserField.setAlignmentY(Component.CENTER_ALIGNMENT);;
		    m_StatusLabel.setAlignmentY(Component.CENTER_ALIGNMENT);;
		    m_PatientLabel.setAlignmentY(Component.CENTER_ALIGNMENT);;
		    m_StatusPanel.setAlignmentY(Component.CENTER_ALIGNMENT);;
		    m_PatientField.setAlignmentY(Component.CENTER_ALIGNMENT);;
		    
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(m_StatusLabel);
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(m_StatusPanel);
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());

		    add(m_RoomLabel);
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(m_RoomCombo);
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(m_UserLabel);
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(PanelFactory.createFillerX());
		    add(m_UserField);
		    
		    // In clinic care mode the patient label and field are left out of the row.
		    if (!m_inClinicCareMode) {
			    add(PanelFactory.createFillerX());
			    add(PanelFactory.createFillerX());
			    add(PanelFactory.createFillerX());
			    add(m_PatientLabel);
			    add(PanelFactory.createFillerX());
			    add(PanelFactory.createFillerX());
			    add(PanelFactory.createFillerX());
			    add(m_PatientField);
			    add(PanelFactory.createFillerX());
			    add(PanelFactory.createFillerX());
			    add(PanelFactory.createFillerX());
		    }
		}
		  
		/**
		 * The device list is emptied as well, so the status panel then shows no icons.
		 */
		private void clearHeaderFields() {
			m_UserField.setText("");
			m_PatientField.setText("");
			m_CurrentDevices.clear();
			updateStatusPanel();

		}

		/**
		 * A request made while an update is running is logged and dropped, not queued. The thread
		 * runs one priority step below the caller and never below the minimum: a caller at 5 gives
		 * 4, a caller at 1 gives 0, which is raised to 1.
		 */
		public synchronized void startUpdateThread(boolean ConnectAgain) {
			if (m_connecting) {
				RxLogWriter.writeLogMsg("RoomPanel: connection attempt already pending, ignoring second attempt..");
				return;
			}
			m_connecting = true;
			java.lang.Thread t = new UpdateData(ConnectAgain, "RoomPanel Thread");
			int p = Thread.currentThread().getPriority() - 1;
			t.setPriority(p > Thread.MIN_PRIORITY ? p : Thread.MIN_PRIORITY);
			t.start();
		}

		class UpdateData extends java.lang.Thread {
			boolean 				m_ConnectAgain;
			public UpdateData(boolean ConnectAgain, String name) {
				super(name);
				m_ConnectAgain = ConnectAgain;
			}
			/**
			 * The finally block restores the cursor and clears m_connecting even after an
			 * exception; without it, every later update request would be ignored.
			 */
			public void run() {
				try {
					setWaitCursor(true);
					updateData();
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("RoomPanel: UpdateData: run(): exception " + e.getMessage());
				} finally {
					setWaitCursor(false);
					m_connecting = false;
				}
			}
			
			/**
			 * Reads the combo selection, then either tears the unit down or rebuilds the device
			 * list, header names, status icons and photo cards for that room.
			 */
			private synchronized void updateData() {
				int roomID = m_MonitoringUnit.getRoomID();
				if (m_RoomCombo.getSelectedItem() instanceof Room)
					m_CurrentRoom = (Room)m_RoomCombo.getSelectedItem();
				else
					m_CurrentRoom = null;

				// With no room selected, the unit connection is closed and its panels emptied.
				if (m_CurrentRoom == null) {
					m_MonitoringUnit.closeConnection();
					m_MonitoringUnit.clearPanels();
					return;
				}

				if (m_ConnectAgain)
					m_MonitoringUnit.closeConnection();

				roomID = m_CurrentRoom.getRoomID();
				
				// Empties m_CurrentDevices before refilling it, so devices of the previous room do
				// not stay in the list.
				clearHeaderFields();

				CUser cuser = null;
				CPatient cpatient = null;
				BufferedImage userPhoto = null;
				BufferedImage patientPhoto = null;
				boolean bUpdatePhotos = false;
				
				for (CDevice device : m_monPoll.getCDevices()) {
					if(device.getRoomID() == roomID) {
						m_CurrentDevices.add(device);
						
						// For device types 2, 3 and 4, status 0 or 1 turns photos off. Any other
						// status either reconnects the unit, which decides whether photos are
						// shown, or simply turns photos on. A later matching device overwrites the
						// choice of an earlier one.
						if(device.getDeviceType() == 2 || device.getDeviceType() == 3 || device.getDeviceType() == 4) {
							int status = device.getDeviceStatus();
							if(status == 1 || status == 0)
								bUpdatePhotos = false;
							else {
								// A session is going on.
								if (m_ConnectAgain) {
									// Reconnect.
									bUpdatePhotos = m_MonitoringUnit.setUnit(device);
								} else
									bUpdatePhotos = true;
							}
						}

						// Only a type 1 device's session supplies the user and patient; their
						// names go into the header at once and their photos are fetched here.
						if(device.getDeviceType() == 1) {
							CSessionData session = m_monPoll.getSession(device, true);
							if(session != null) {
								if(session.m_CUser != null) {
									cuser = session.m_CUser;
									setUser(cuser);
									userPhoto = m_monPoll.getUserPhoto(cuser.getPersonID());
								}
									
								if(session.m_CPatient != null) {
									cpatient = session.m_CPatient;
									setPatient(cpatient);
									patientPhoto = m_monPoll.getUserPhoto(cpatient.getPersonID());
								}
							}
						}
					}
				}

				updateStatusPanel();
				
				// A card shows a photo only when photos are on and both the person and the photo
				// were found; otherwise it is cleared.
				if(bUpdatePhotos) {
					String text;
					if(cuser != null && userPhoto != null) {
						CPerson person = cuser.getCPerson();
						m_StudentCard.setPhoto(userPhoto);
						text = ResResource.L_USER + ": " + person.getName(RxSettings.getGN(51, 0));
						m_StudentCard.setText(text);
					} else
						m_StudentCard.clear();
					
					if(cpatient != null && patientPhoto != null) {
						m_PatientCard.setPhoto(patientPhoto);
						text = ResResource.L_PATIENT + ": " + cpatient.getName(RxSettings.getGN(51, 0));
						m_PatientCard.setText(text);
					} else
						m_PatientCard.clear();
				} else {
					m_StudentCard.clear();
					m_PatientCard.clear();
				}
			}
		}

		/**
		 * Rebuilds the icon row from scratch on each call: one label per device, showing its name
		 * and an icon for its type and status.
		 */
		private void updateStatusPanel() {
		    IconFactory.IconType iconType = DiagnosticsModule.showModernIcons() ? IconFactory.IconType.SMALL_MODERN_LIGHT : IconFactory.IconType.SMALL_ICON;
			m_StatusPanel.removeAll();
			
			LinkedList<CDevice> listToLoop = new LinkedList<CDevice>(m_CurrentDevices); //To prevent a ConcurrentModificationException
			
			for (CDevice device : listToLoop) {
				if(device == null)
					continue;
				JLabel status = new JLabel(device.getDeviceName(), IconFactory.createDeviceIcon(device.getDeviceType(), device.getDeviceStatus(), iconType), JLabel.LEFT);
				status.setAlignmentX(Component.LEFT_ALIGNMENT);
				m_StatusPanel.add(status);
				m_StatusPanel.add(PanelFactory.createFillerX());
			}
			m_StatusPanel.revalidate();
			m_StatusPanel.repaint();
		}
		
		/**
		 * For each current device whose id is in the new list with a different status, the status
		 * is copied and the icons are redrawn. Status 0 and 1 count as not connected and any other
		 * value as connected; only a move across that line reconnects. For example, 0 to 1 just
		 * redraws, while 1 to 3 also starts a reconnecting update.
		 */
		private void updateDeviceStatus(LinkedList<CDevice> deviceList) {
			LinkedList<CDevice> listToLoop = new LinkedList<CDevice>(m_CurrentDevices); //To prevent a ConcurrentModificationException
			for (CDevice curDev : listToLoop) {
				// Find the changed status of each current device and update it.
				for (CDevice newDev : deviceList) {
					if(curDev.getDeviceID()==newDev.getDeviceID()) {
						int oldStatus = curDev.getDeviceStatus();
						int newStatus = newDev.getDeviceStatus();
						if(oldStatus != newStatus) {
							curDev.cloneStatus(newDev);
							updateStatusPanel();

							// Reconnect only when the status moves between connected and not connected.
							boolean oldStatusConnected = false;
							boolean newStatusConnected = false;
							
							if(oldStatus == 1 || oldStatus == 0)
								oldStatusConnected = false;
							else
								oldStatusConnected = true;
							
							if(newStatus == 1 || newStatus == 0)
								newStatusConnected = false;
							else
								newStatusConnected = true;
							
							if(oldStatusConnected != newStatusConnected)
								startUpdateThread(true);
							
							// After a changed match has been handled, the search for this device
							// stops; matches with an unchanged status let the search go on.
							break;
						}
					}
				}
			}
		}

		/**
		 * The name format comes from the same RxSettings value that is used for the photo card
		 * texts.
		 */
		public void setUser(CUser user)
		{
			String name = user.getCPerson().getName(RxSettings.getGN(51, 0));
			m_UserField.setText(name);
		}

		public void setPatient(CPatient patient)
		{
			String name = patient.getName(RxSettings.getGN(51, 0));
			m_PatientField.setText(name);
		}

		/**
		 * A null room list leaves the current model and its selection untouched. Otherwise the
		 * poll's list is sorted in place, and a new model is built with the "none" entry first.
		 */
		public void updateRoomList() {
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			LinkedList<Room> rooms = m_monPoll.getRooms();
			if(rooms == null) {
				return;
			}

			Collections.sort(rooms, new RoomComparator());

			model.addElement(NONE_STRING);
			for (Room room : rooms) {
				model.addElement(room);
			}
			m_RoomCombo.setModel(model);
		}

		/**
		 * Code 2 starts a reconnecting update and code 9 an update without reconnect. For a user
		 * change, the permissions are applied again without forcing the own room, and the
		 * reconnect happens only if that changed the selected room.
		 */
		public void pollResultChanged(PollEvent event) {
			if (event.getWhat() == 2) {
				startUpdateThread(true);
			}
			else if (event.getWhat() == 5) {
				// Device status changed
				LinkedList<CDevice> newList = event.getList();
				updateDeviceStatus(newList); //Update current status of devices
			}
			else if (event.getWhat() == 4) {
				// Room list changed
				updateRoomList();
			}
			else if (event.getWhat() == 3) {
				// User changed
				LinkedList list = event.getList();
				CUser newCUser = (CUser)list.getFirst();
				
				// The ergonomics graph is cleared only when the person id changes, or when one of
				// the two users is null and the other is not.
				if(hasUserChanged(newCUser))
					m_MonitoringUnit.clearErgoGraph();
				
				m_CUser = newCUser;
				boolean roomChanged = enableByPermissions(m_CUser, false);
				startUpdateThread(roomChanged);
			}
			else if (event.getWhat() == 9) {
				startUpdateThread(false);
			}
		}

		/**
		 * Both null counts as unchanged, and both present are compared by person id. Exactly one
		 * null counts as a change.
		 */
		private boolean hasUserChanged(CUser newUser) {
			if(newUser == null && m_CUser == null)
				return false;
			if(newUser != null && m_CUser != null)
				return newUser.getPersonID() != m_CUser.getPersonID();
				
			return true;
		}
		
		/**
		 * Combo listeners are removed while the selection is set here, so this method never starts
		 * an update itself; the caller decides from the returned flag. Permission 141 enables the
		 * combo and keeps the caller's choice. With only 140 the combo is disabled and the own
		 * room is forced. With neither, "none" is selected. The own room is the client's room, or
		 * "none" if that is null.
		 */
		protected boolean enableByPermissions(CUser user, boolean changeRoomToOwn) {
			boolean roomChanged = false;
			boolean allAllowed = user != null ? user.hasPermission(141) : false;
			boolean ownAllowed = user != null ? user.hasPermission(140) : false;
			
			ActionListener[] allListeners = m_RoomCombo.getActionListeners(); 
			if (allListeners != null)
				for (ActionListener listener : allListeners) {
					m_RoomCombo.removeActionListener(listener);
				}
			
			if(allAllowed)
				m_RoomCombo.setEnabled(true);
			else if(ownAllowed) {
				m_RoomCombo.setEnabled(false);
				changeRoomToOwn = true;
			} else {
				m_RoomCombo.setEnabled(false);
				changeRoomToOwn = false;
				m_RoomCombo.setSelectedItem(NONE_STRING);
				roomChanged = true;
			}
			if (changeRoomToOwn) {
				Room thisRoom = m_monPoll.getClientInstancesRoom();
				if(thisRoom != null)
					m_RoomCombo.setSelectedItem(thisRoom);
				else
					m_RoomCombo.setSelectedItem(NONE_STRING);
				roomChanged = true;
			}
			// The same listeners are added back in their original order once the selection has
			// been set.
			if (allListeners != null)
				for (ActionListener listener : allListeners) {
					m_RoomCombo.addActionListener(listener);
				}

			return roomChanged;
		}
	}
}
