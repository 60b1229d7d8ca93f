/*
 * Presents a firmware update view with a list of unit versions, a list of firmware files and an
 * update button, and starts the update of the selected units. Selecting version rows selects every
 * updatable unit with that version through UnitSelectionController. Selection changes made
 * elsewhere are mirrored back into the version list while the list's own listener is detached, so
 * the two never feed each other. setUpdatableUnits must be called before any selection or update,
 * because the unit list is read unguarded. Pressing update runs updateStarter on a new thread; it
 * checks that the selected units are of one kind, pushes the file to the GARREREX web server for
 * newer compact units, and starts each unit, after which the parent's second tab may blink.
 */
package vallanix.monitoring;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import garrerex.FirmwareUpdateListener;
import garrerex.GARREREX;
import garrerex.Unit;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import vallanix.monitoring.firmware_update.ActiveUpdatePanel;
import vallanix.monitoring.firmware_update.UnitNode;
import vallanix.res.DiagResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

/**
 * Implements IUnitSelectionListener so that selection changes made in other views reach
 * unitSelectionChanged; the constructor registers it with UnitSelectionController.
 */
public class SoftwareUpdatePanel extends RxPanel implements IUnitSelectionListener
{
	private JButton               m_AllButton;
	private JButton               m_ClearButton;
	private JButton               m_UpdateButton;
	private JButton               m_FileButton;
	private JList                 m_VersionList;
	private JList                 m_FileList;
	/**
	 * Units offered for update, assigned by setUpdatableUnits and null until then; every loop over
	 * it in this class assumes it has been set.
	 */
	private LinkedList<UpdatableUnit> m_UpdatableUnits;
	private Frame                 m_Frame;
	private MonitoringPoll        m_DB;
	private ActiveUpdatePanel     m_activeUpdatePanel;
	/**
	 * Tabbed pane that holds this view; its tab at index 1 is the one recolored by blink.
	 */
	private JTabbedPane           m_Parent;
	/**
	 * Created once and then reused, so the remove and add helpers detach and reattach the same
	 * instance.
	 */
	private ListSelectionListener m_VerSelectionListener = null;

	/**
	 * Registers with UnitSelectionController before building the UI; createUI is where the version
	 * list listener is attached.
	 */
	public SoftwareUpdatePanel(Frame frame, MonitoringPoll db, JTabbedPane parent, ActiveUpdatePanel activeUpdatePanel){
		super(BoxLayout.X_AXIS, null);
		m_Frame = frame;
		m_DB = db;
		m_Parent = parent;
		m_activeUpdatePanel = activeUpdatePanel;
		UnitSelectionController.addListener(this);
		createUI();
	}

	private void createUI(){
		m_UpdateButton = new JButton(RxText.L_UPDATE);
		m_UpdateButton.setToolTipText(DiagResource.L_UPDATE_SELECTED_UNITS);
		m_UpdateButton.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		m_UpdateButton.addActionListener(new ActionListener(){
			public void actionPerformed(final ActionEvent e){
				onUpdate();
			}
		});

		m_FileButton = new JButton(DiagResource.L_FIND_FILES);
		m_FileButton.addActionListener(new ActionListener(){
			public void actionPerformed(final ActionEvent e){
				onFindFile();
			}
		});
		
		m_AllButton = new JButton(DiagResource.L_ALL);
		m_AllButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				onAll();
			}
		});

		m_ClearButton = new JButton(DiagResource.L_CLEAR);
		m_ClearButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				onClear();
			}
		});

		JComponent[] components = new JComponent[]{m_AllButton, m_ClearButton};
		LayoutTools.makeSameSize(components, (short) 4);

		// Version panel

		DefaultListModel listModel = new DefaultListModel();

		m_VersionList = new JList(listModel);
		m_VersionList.setCellRenderer(new VersionListRenderer());
		m_VersionList.setVisibleRowCount(5);
		// Attached here for the lifetime of the list; unitSelectionChanged detaches it temporarily
		// while it sets the selection itself.
		addVerSelectionListener();

		JScrollPane versionScroll = new JScrollPane(m_VersionList);

		JLabel versionLabel = new JLabel(DiagResource.L_SELECT_DENTAL_UNITS);

		JPanel versionHeaderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		versionHeaderPanel.add(versionLabel);
		versionHeaderPanel.add(Box.createHorizontalGlue());
		versionHeaderPanel.add(m_AllButton);
		versionHeaderPanel.add(m_ClearButton);

		versionHeaderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		versionScroll.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel versionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		versionPanel.add(versionHeaderPanel);
		versionPanel.add(PanelFactory.createFillerY());
		versionPanel.add(versionScroll);

		// File panel

		DefaultListModel fileModel = new DefaultListModel();
		m_FileList = new JList(fileModel);
		m_FileList.setCellRenderer(new FileListRenderer());
		m_FileList.setVisibleRowCount(5);
		// Single selection because updateStarter works with exactly one selected file path.
		m_FileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane fileScroll = new JScrollPane(m_FileList);

		JPanel fileHeaderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel fileLabel = new JLabel(DiagResource.L_SELECT_FIRMWARE);
		fileLabel.setHorizontalAlignment(SwingConstants.LEFT);
		fileHeaderPanel.add(fileLabel);
		fileHeaderPanel.add(Box.createHorizontalGlue());
		fileHeaderPanel.add(m_FileButton);

		fileHeaderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		fileScroll.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel filePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		filePanel.add(fileHeaderPanel);
		filePanel.add(PanelFactory.createFillerY());
		filePanel.add(fileScroll);

		// Update button panel

		versionPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		filePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_UpdateButton.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// Create panels

		this.add(PanelFactory.createFillerX());
		this.add(PanelFactory.createFillerX());
		this.add(versionPanel);
		this.add(PanelFactory.createFillerX());
		this.add(PanelFactory.createFillerX());
		this.add(PanelFactory.createFillerX());
		this.add(PanelFactory.createFillerX());
		this.add(filePanel);
		this.add(PanelFactory.createFillerX());
		this.add(PanelFactory.createFillerX());
		this.add(PanelFactory.createFillerX());
		this.add(PanelFactory.createFillerX());
		this.add(m_UpdateButton);
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes the caller makes to it
	 * are seen by every loop in this class.
	 */
	public void setUpdatableUnits(LinkedList<UpdatableUnit> units){
		m_UpdatableUnits = units;
	}
	
	private void addVerSelectionListener(){
		// Built only on the first call; later calls reattach the same instance.
		if(m_VerSelectionListener == null){
			m_VerSelectionListener = new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent ev){
					// Ignores the intermediate events of a drag or shift-click, so unit selection
					// is recomputed once, after the selection settles.
					if(!ev.getValueIsAdjusting())
						onVersionSelectionChanged();
				}
			};
		}
		m_VersionList.addListSelectionListener(m_VerSelectionListener);
	}

	/**
	 * Detaching stops programmatic selection changes from reaching onVersionSelectionChanged,
	 * which would reselect units by version and notify listeners again.
	 */
	private void removeVerSelectionListener(){
		if(m_VerSelectionListener != null){
			m_VersionList.removeListSelectionListener(m_VerSelectionListener);
			m_VersionList.getSelectionModel().removeListSelectionListener(m_VerSelectionListener);
		}
	}
	
	/**
	 * IUnitSelectionListener interface. Update the version selection list
	 * based on selection event from elsewhere. 
	 */
	@Override
	public void unitSelectionChanged(){
		// Without this, setSelectedIndices below would fire onVersionSelectionChanged and
		// overwrite the unit selection that triggered this call.
		this.removeVerSelectionListener();
		try{
			Vector<Integer> versions = new Vector<Integer>();
			ListModel model = m_VersionList.getModel();
			// Go through all available versions
			for(int i=0; i<model.getSize(); i++){
				// Each model element is a VersionLabel whose text is the version string, as added
				// by setVersions.
				VersionLabel label = (VersionLabel)model.getElementAt(i);
				if(label != null){
					String version = label.getText();
					// Is there a selected unit with this version number
					boolean selected = false;
					// A row counts as selected when at least one selected unit carries exactly
					// that version string; for example two units at 6.1, one selected and one not,
					// still select the 6.1 row.
					for(UpdatableUnit unit : m_UpdatableUnits){
						if( unit.m_Version != null
								&& unit.m_Version.equals(version)
								&& unit.isSelected()){
							selected = true;
							break;
						}
					}
					if(selected){
						versions.add(Integer.valueOf(i));
					}
				}
			}
			// Copies the collected row indices into the int array JList expects; an empty array
			// leaves no version row selected.
			int[] selection = new int[versions.size()];
			for(int i=0; i<selection.length; i++){
				selection[i] = versions.get(i);
			}
			m_VersionList.setSelectedIndices(selection);
		}catch(Exception e){
			RxLogWriter.writeLogMsg("SoftwareUpdatePanel: unitSelectionChanged: ", e);
		}
		this.addVerSelectionListener();
	}
	
	/**
	 * Update the selection status of the dental units based on the
	 * selections of the version list
	 */
	private void onVersionSelectionChanged(){
		// Unit selection is rebuilt from scratch: each unit ends up selected exactly when its
		// version string equals the text of a selected row.
		LinkedList<String> versions = new LinkedList<String>();
		Object[] selected = m_VersionList.getSelectedValues();
		for(int i=0; i<selected.length; i++){
			String version = ((VersionLabel)selected[i]).getText();
			versions.add(version);
		}
		boolean changed = false;
		for(UpdatableUnit unit : m_UpdatableUnits){
			boolean isSelected = versions.contains(unit.m_Version);
			// Results are ORed so that a single notification follows the loop, and only when
			// setSelected reported a change for at least one unit.
			changed |= UnitSelectionController.setSelected(unit, isSelected, false);
		}
		if(changed){
			UnitSelectionController.notifyListeners();
		}
	}

	protected void onAll(){
		// Selects rows 0 through size-1; the resulting selection event drives
		// onVersionSelectionChanged, which then selects every unit that has a listed version.
		m_VersionList.setSelectionInterval(0, m_VersionList.getModel().getSize()-1);
	}

	protected void onClear(){
		// Fires a selection event, so onVersionSelectionChanged deselects every unit.
		m_VersionList.clearSelection();
	}

	protected void onFindFile(){
		// The system look and feel is set only while the chooser is open and the application's own
		// one is restored right after, leaving the rest of the UI unchanged.
		UITools.setSystemLookAndFeel();
		final JFileChooser chooser = new JFileChooser();
		String[] ext = new String[] { "bin", "img", "tar"};
		FileFilterImpl filter = new FileFilterImpl(ext,  "Dental Unit Firmware files");
		chooser.setFileFilter(filter);
		// Browsing starts in the parent of the working directory.
		chooser.setCurrentDirectory(new java.io.File(".."));
		int returnVal = chooser.showOpenDialog(getRootPane());
		UITools.setRomexisLookAndFeel();

		if(returnVal == JFileChooser.APPROVE_OPTION) {
			DefaultListModel model = (DefaultListModel)m_FileList.getModel();
			// The chosen path goes to the top and is selected, making it the file updateStarter
			// uses; choosing the same file again adds a second entry.
			model.add(0, chooser.getSelectedFile().getAbsolutePath());
			m_FileList.setSelectedIndex(0);
		}
	}

	/**
	 * Set updatable versions
	 * @param versions List of version strings
	 */
	public void setVersions(LinkedList<String> versions){
		DefaultListModel model = (DefaultListModel)m_VersionList.getModel();
		// Clearing the model also drops the current version selection.
		model.clear();
		for(int i=0; i<versions.size(); i++){
			// Row i gets the colored unit icons for index i, a plain one and a selected one, so
			// colors follow list position rather than the version value.
			model.addElement(new VersionLabel(versions.get(i), IconFactory.getColoredUnitIcon(i, false), IconFactory.getColoredUnitIcon(i, true), SwingConstants.RIGHT));
		}
	}	

	protected void onUpdate(){
		// Stays disabled until the worker thread has finished the checks, the upload and any modal
		// dialog, so a second update cannot start meanwhile.
		m_UpdateButton.setEnabled(false);
		// Run the update off the event thread; blink the tab if units are being updated
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// True only when units were started without the modal progress dialog; only then
				// does the tab blink.
				boolean startBlink = updateStarter();
				if(startBlink) {
					// Every 500 ms the tab alternates between the colors saved when the timer was
					// created and orange, starting with the saved colors; once this view is not
					// visible the tab is restored and the timer stops itself.
					final Timer blinkerTimer = new Timer(500, new ActionListener() {
						boolean x = false;
						final Color defaultBackColor = m_Parent.getBackgroundAt(1);
						final Color defaultForeColor = m_Parent.getForegroundAt(1);
						
						public void actionPerformed(ActionEvent evt) {
							blink(x, defaultBackColor, defaultForeColor);
							x = !x;
							if(!isVisible()) {
								blink(false, defaultBackColor, defaultForeColor);
								((Timer)evt.getSource()).stop();
							}	
				        }
					});
					blinkerTimer.start();
				}
				// Re-enabled after updateStarter returns, whether or not any unit was started.
				m_UpdateButton.setEnabled(true);
			}
		});
		thread.start();
		
	}
	
	/**
	 * x true paints the tab at index 1 orange, false restores the saved colors; the repaint makes
	 * the change show at once.
	 */
	private void blink(boolean x, Color defaultBackColor, Color defaultForeColor)
	{
		if(x) {
			m_Parent.setForegroundAt(1, Color.orange);
			m_Parent.setBackgroundAt(1, Color.orange);
		} else {
			m_Parent.setForegroundAt(1, defaultForeColor);
			m_Parent.setBackgroundAt(1, defaultBackColor);
		}
		m_Parent.repaint();
	}
	
	/**
	 * Returns true only when units were started and no progress dialog was shown; every warning
	 * path and the path that shows the modal dialog return false.
	 */
	private boolean updateStarter(){
		// Get software package

		if(m_FileList.getSelectedValue() == null){
			return false;
		}

		// Entries are absolute paths from the file chooser or the lines the server sent in
		// findAvailableFirmwareUpdates.
		File firmwareFile = new File((String)m_FileList.getSelectedValue());

		// Check unit type
		boolean isCompactV1 = false;
		boolean isCompactV2 = false;
		boolean isClassic   = false;
		boolean unknownUnit = false;

		for(UpdatableUnit u : m_UpdatableUnits){
			if(u!=null && u.isSelected() && u.m_Version != null){
				String ver = u.m_Version;
				// The major version is the first character only. For example, "7.2" gives 7 and
				// "10.1" gives 1. A version that is empty or starts with a non-digit gives -1.
				int majorDigit = ver.isEmpty() ? -1 : Character.digit(ver.charAt(0), 10);
				if(majorDigit >= 7 && u.getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT)
					isCompactV2 = true;
				else if( u.getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT
						||
						u.getUnitType() == Unit.UnitTypes.PLANMECA_COMPACT_UNIT_UBC)
					isCompactV1 = true;
				else if(u.getUnitType() == Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC)
					isClassic = true;
				else
					unknownUnit = true;
			}
		}

		// Only one kind of unit is allowed per update: any two of V1, V2 and classic, or any of
		// them together with an unknown unit, gives the same warning. Selected units that are all
		// unknown pass these checks.
		if( (isCompactV1 && isCompactV2)
				||
				(isCompactV1 && isClassic)
				||
				(isCompactV2 && isClassic))
		{
			JOptionPane.showMessageDialog(m_Frame, DiagResource.L_TWO_DIFFERENT_UNIT_TYPES, DiagResource.L_FIRMWARE_UPGRADE_ERROR, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		else if((isCompactV1 && unknownUnit)||  (isCompactV2 && unknownUnit) || (isClassic && unknownUnit))
		{
			JOptionPane.showMessageDialog(m_Frame, DiagResource.L_TWO_DIFFERENT_UNIT_TYPES, DiagResource.L_FIRMWARE_UPGRADE_ERROR, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		else if( !isCompactV1 && !unknownUnit && !isCompactV2&& !isClassic)
		{
			// No flag set means no selected unit had a version.
			JOptionPane.showMessageDialog(m_Frame, DiagResource.L_NONE_UPDATABLE_UNITS_DETECTED, DiagResource.L_FIRMWARE_UPGRADE_ERROR, JOptionPane.WARNING_MESSAGE);
			return false;
		}

		{ // Create modal dialog and upgrade threads
			
			// Modal progress dialog whose closing is handled by the window listener below instead
			// of the default close action.
			final JDialog dialog = new JDialog(m_Frame, "PlanLink " +  GARREREX.getVersion() + " Dental Unit Firmware Update", true);
			dialog.setResizable(false);
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new WindowAdapter(){
				@Override
				public void windowClosing(WindowEvent e){
					// Closes at once when no unit is updating; otherwise asks for confirmation,
					// and on OK cancels each updating unit before closing. Choosing cancel keeps
					// the dialog open.
					boolean canClose = true;
					for(UpdatableUnit unit : m_UpdatableUnits){
						if(unit.isUpdating()){
							canClose = false;
						}
					}
					if(canClose){
						dialog.setVisible(false);
						dialog.dispose();
					}else{
						int answer = JOptionPane.showConfirmDialog(dialog,
										DiagResource.MSG_CLOSE_UPDATE_DLG,
										RxText.T_CONFIRMATION,
										JOptionPane.OK_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE);
						if(answer == JOptionPane.OK_OPTION){
							for(UpdatableUnit unit : m_UpdatableUnits){
								if(unit.isUpdating()){
									unit.cancel();
								}
							}
							dialog.setVisible(false);
							dialog.dispose();
						}
					}
				}
			});
			
			// Create content panel
			final JPanel contentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

			// Called for each unit when its transfer ends: a successful unit is deselected, so a
			// repeated update skips it, and the device is refreshed in the poll in both cases.
			final IFirmwareTransferListener listener = new IFirmwareTransferListener(){
				@Override
				public void firmwareTransferred(UpdatableUnit unit, boolean success){
					if(success){
						UnitSelectionController.setSelected(unit, false, true);
					}
					m_DB.forceUpdateDevice(unit.getId());

				}
			};
			
			// For V2 units, the file is first pushed to the GARREREX web server. No unit is updated
			// if that push fails.
			if(isCompactV2){
				// Create listener for firmware report messages
				FirmwareUpdateListener updateListener = new FirmwareUpdateListener(){
					// Logs each report message; uploadFileIntoServer ignores the return value.
					public boolean updateProgressed(int at, int max, String message, boolean busy, boolean ok)
					{
						RxLogWriter.writeLogMsg(message);
						return false;
					}
					public int getProgressValue()
					{
						return 0;
					}
				};

				if( !uploadFileIntoServer(firmwareFile, updateListener) ){
					JOptionPane.showMessageDialog(m_Frame, "File Loading Error", DiagResource.L_FIRMWARE_UPGRADE_ERROR, JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
			
			// Update dental units with the file
			int dialogUpdateCount = 0;
			// Set once any selected unit accepts the file; units that reject it are skipped.
			boolean fileAccepted = false;

			for(UpdatableUnit unit : m_UpdatableUnits){
				if(unit.isSelected() && unit.acceptFile(firmwareFile)){
					fileAccepted = true;
					// Since one of the three flags is set unless every selected unit is unknown,
					// units go to the active update panel in that case and only all-unknown
					// selections use the dialog.
					if(isCompactV2 || isClassic || isCompactV1){
						// Each started unit gets a node in the active update panel, keyed by its
						// name with empty text and 0 progress, and the node shows the unit's own
						// progress bar.
						UnitNode node = m_activeUpdatePanel.updateUpgradeStatus(unit.getName(), "", 0);
						node.setBar(unit.getProgressBar());
						unit.update(firmwareFile, listener);
					} else {
						// Add the unit progress panel to the dialog content panel
						contentPanel.add(unit.getProgressPanel());
						unit.update(firmwareFile, listener);
						dialogUpdateCount++;
					}
					
				}
			}

			// No accepted file gives a warning; dialog units make this thread block on the modal
			// dialog and then return false; otherwise the dialog, never shown, is disposed and
			// true starts the blinking.
			if(!fileAccepted){
				JOptionPane.showMessageDialog(m_Frame, DiagResource.L_FILE_IS_NOT_ACCEPTED, DiagResource.L_FIRMWARE_UPGRADE_ERROR, JOptionPane.WARNING_MESSAGE);
				return false;
			}else if(dialogUpdateCount > 0){

				// Add the content panel to the dialog
				JScrollPane scroll = new JScrollPane(contentPanel);
				scroll.setBorder(BorderFactory.createEmptyBorder());
				dialog.getContentPane().add(scroll);
				//Display the window.
				dialog.pack();
				dialog.setLocation(300, 300);

				// Modal; blocks until the dialog is closed
				dialog.setVisible(true);
				
			} else{
				dialog.setVisible(false);
				dialog.dispose();
				return true;
			}
		} 
		return false;
	}

	/**
	 * Returns true when tryPushFile succeeds; socket and other errors are caught here, reported
	 * through the listener as text and give false.
	 */
	private boolean uploadFileIntoServer(File firmwareFile, FirmwareUpdateListener listener){

		boolean fileUploadSuccess = false;

		try
		{			
			if(firmwareFile.exists() == false) {
				fileUploadSuccess = true;
				listener.updateProgressed(0, 100, "Firmware file does not exist, cannot update the unit", true, false);
			} else {			
				// The server address and port come from GARREREX. The connect read timeout is 5
				// seconds until tryPushFile raises it.
				int port   = GARREREX.getWebServerPort();
				String ip  = GARREREX.getWebServerIp();
				final Socket socket = new Socket(ip, port);		
				socket.setSoTimeout(5000);
				
				listener.updateProgressed(60, 100, "Starting upload to the server", true, false);
				
				fileUploadSuccess = tryPushFile(firmwareFile, socket);
				socket.close();
	
				if(!fileUploadSuccess) {
					System.out.println("Upload failed");
					listener.updateProgressed(0, 100, "File upload failed, cannot update the unit!", false, false);				
				}
			}
		}
		catch(SocketException e)		
		{
			System.out.println(e.getMessage());
			e.printStackTrace();			
			listener.updateProgressed(0, 100, "Connection to server failed, cannot update the unit",  false, false);			
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();			
			listener.updateProgressed(0, 100, "File upload failed, cannot update the unit!", false, false);				
		}
		return fileUploadSuccess;
	}

	/**
	 * Sends one request line with the file name and size, then waits for a reply. A reply
	 * containing ready=fileExist ends with true and sends no data; otherwise the file is streamed
	 * in chunks and the final status line decides the result, with download=success giving true.
	 */
	private boolean tryPushFile(File file, Socket socket) throws IOException, Exception
	{
		if(file.exists()) {
			final String REQUEST_PREFIX = "GET /garrerex.firmwareupload ";
			PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			writer.println(REQUEST_PREFIX + " file=" + file.getName() + " fileSize=" + file.length());			
			// Raised after the request is sent, so each server reply may take up to 15 seconds
			// instead of the 5 used at connect time.
			socket.setSoTimeout(15000);
			
			String line = reader.readLine();
			System.out.println("Server response: " + line);
			
			if(line.contains("ready=fileExist")) {
				
				return true;
			} else {

				FileInputStream src = new FileInputStream(file);

				System.out.println("Trying to push file: " + file.getName());

				int counter = 0;
				int BUF_SIZE = 128*1024;
				byte[] data = null;
				// For a file stream available() gives the bytes left, so the last chunk is sized
				// to the remainder: a 307200-byte file goes out as 131072, 131072 and 45056 bytes.
				while (src.available() > 0) {
					if(src.available()<BUF_SIZE) {
						BUF_SIZE = src.available();  // last packet
						data = new byte[BUF_SIZE];
					}
					else
						data = new byte[BUF_SIZE];

					src.read(data, 0, BUF_SIZE);

					out.write(data, 0, data.length);
					out.flush();
					
					line = "";
					// One reply line is read after each chunk, which keeps the exchange in step
					// with the server.
					line = reader.readLine();
				}
	
				// Further lines are read and printed until the final status containing download=
				// arrives.
				while(!line.contains("download=")) {
					line = "";
					line = reader.readLine();
					System.out.println("Server response: " + line);
				}
	
				src.close();

				if(line.contains("download=success"))
					return true;
				else
					return false;
			}
		}
		else {
			System.out.println("Push failed");
			return false;
		}	
	}
	
	/**
	 * Update list of available firmware packages
	 */
	public void findAvailableFirmwareUpdates() throws IOException
	{
		// Asks the server for its file list and reads one name per line until a line equal to eof
		// or the end of the stream, skipping blank lines. With the 5 second read timeout, a server
		// that stays silent makes readLine throw a SocketTimeoutException out of this method.
		final String REQUEST_PREFIX = "GET /garrerex.firmwareupload.filelist ";
		int port   = GARREREX.getWebServerPort();
		String ip  = GARREREX.getWebServerIp();
		Socket socket = new Socket(ip, port);		
		socket.setSoTimeout(5000);

		PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		writer.println(REQUEST_PREFIX);

		String line = "";
		LinkedList<String> files = new LinkedList<String>(); 
		while((line = reader.readLine()) != null && !line.equals("eof")){
			if(line != null && !line.equals("")){
				files.add(line);
			}
		}
		socket.close();
		
		// Names not yet listed are inserted at the top, so each name appears once; for a list
		// holding a and server names b then c, the result is c, b, a.
		DefaultListModel model = (DefaultListModel)m_FileList.getModel();
		for(String file : files){
			boolean alreadyExist = false;
			Enumeration<?> existing = model.elements();
			while(existing.hasMoreElements()){
				String element = (String)existing.nextElement();
				if(element.equals(file)){
					alreadyExist = true;
				}
			}
			if(alreadyExist == false){
				model.add(0, file);
			}
		}		
	}
	
	/**
	 * List element that carries a version string as its text plus two icons; VersionListRenderer
	 * shows the second one while the row is selected.
	 */
	class VersionLabel extends JLabel
	{
		protected ImageIcon m_SelectedIcon;
		
		public VersionLabel(String text, ImageIcon icon, ImageIcon selectedIcon, int alignment){
			super(text, icon, alignment);
			m_SelectedIcon = selectedIcon;
		}
		public Icon getSelectedIcon(){
			return m_SelectedIcon;
		}
		
	}

	/**
	 * Custom list cell renderer to show the unit icons
	 */
	class VersionListRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
	{
		VersionListRenderer()
		{
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}
		
		/**
		 * Starts from the default rendering for colors and borders, then copies text and icon from
		 * the element; VersionLabel rows switch to their selected icon while selected, and plain
		 * strings only set the text.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(value instanceof VersionLabel){
				label.setText(((JLabel)value).getText());
				if(isSelected) {
					label.setIcon(((VersionLabel) value).getSelectedIcon());
				} else {
					label.setIcon(((JLabel)value).getIcon());
				}
			}else if(value instanceof JLabel){
				label.setText(((JLabel)value).getText());
				label.setIcon(((JLabel)value).getIcon());
			}else if(value instanceof String){
				label.setText((String)value);
			}
			return label;
		}		
	}

	/**
	 * Custom list cell renderer to show file names
	 */
	class FileListRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
	{
		FileListRenderer()
		{
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// File values show only their name; the path strings this list normally holds are
			// shown in full.
			if(value instanceof File) {
				label.setText(((File)value).getName());
			}
			else if(value instanceof String) {
				label.setText((String)value);
			}
			return label;
		}		
	}
}
