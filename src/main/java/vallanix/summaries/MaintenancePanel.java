/*
 * Shows and edits the maintenance history of one device. A history table lists the maintenance
 * entries. Selecting a row copies that entry into the input fields through setData. New and Edit
 * unlock the inputs by switching guiState, and Save builds a CMaintenanceEntry from the fields,
 * then inserts or updates it on a background thread through the MaintenancePoll. When the save
 * succeeds, the result is posted back to the Swing event thread, which refreshes m_EntryList and
 * the history table. Every button is disabled unless the current user holds permission 144. init
 * must be called before Save or Add Event, because both use the polls it stores.
 */
package vallanix.summaries;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import garrerex.DentalUnitEvent;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;

import vallanix.diagnostics.DiagnosticItem;
import vallanix.diagnostics.TableModelDiagnostics;
import vallanix.monitoring.MonitoringPoll;
import vallanix.res.DiagResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.LoginDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.types.CMaintenanceEntry;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.DiagnosticEvent;
import solmetra.typesg.ErgoSummary;
import solmetra.typesg.ReplacementPart;

public class MaintenancePanel
	extends RxPanel
{
	// constants for GUI state
	enum buttonStates {
		/**
		 * setButtonStates receives one of these constants, picked by setGUIState from the GUI
		 * state and from whether a history row is selected.
		 */
		NEW_ENABLED,
		NEW_EDIT_ENABLED,
		ALL_ENABLED,
		SAVE_CANCEL_CHBOXES_ENABLED,
		SAVE_CANCEL_ENABLED,
		NOTHING_ENABLED
	}
	
	/**
	 * Tracks what the inputs are doing: CLEARED means no device is loaded, DEVICE_SELECTED means
	 * read-only browsing, and NEW_PRESSED and EDIT_PRESSED mean the form is editable. on_Save
	 * reads this state to decide between insert and update.
	 */
	enum guiState {
		CLEARED,
		DEVICE_SELECTED,
		NEW_PRESSED,
		EDIT_PRESSED
	}
	
	
	/**
	 * Used as the fixed width of the whole panel, the history table and the comment area.
	 */
	protected static final int	PANEL_WIDTH            = 760;
	private static final int	HISTORY_TABLE_HEIGHT   = 200;
	private static final int	TABLE_HEIGHTS          = 150;
	private static final int	COMMENT_HEIGHT         = 120;
	
	/**
	 * Type code 2, rendered as HTML text, is the default entry reason. clearData and
	 * createInputPanel select it in the type combo. It is a field initialiser, so it is ready
	 * before the constructor calls createUI.
	 */
	private final String STR_COMBO_DEFAULT = getEntryTypeString(2);
	
	/**
	 * Holds the repair-length choices. An item's index times 0.5 is its length in hours, so
	 * on_Save and setData convert through the index and never parse the text.
	 */
	private final Vector<String> 	m_repairLengthPresets = new Vector<String>();
	
	
	// reference to main gui
	private IMaintenance		m_ergoPanel;
	
	private Frame				m_ParentFrame;
	private MaintenancePoll		m_maintenancePoll;
	private MonitoringPoll		m_monPoll;
	
	// reference to the current user
	private CUser				m_curUser;
	
	// diagnostic event dialog
	private DiagnEventDlg		m_eventDlg;
	
	private JPanel m_HistoryPanel;
	private JPanel m_InputPanel;
	private JPanel m_CommentPanel;
	private JPanel m_ResetPanel;
	private JPanel m_ButtonPanel;
	private JPanel m_BottomButtonPanel;
	
	private JScrollPane m_spHistory;
	private JScrollPane m_spError;
	private JScrollPane m_spParts;
	
	private RxTable m_HistoryTable;
	private RxTable m_ErrorTable;
	private RxTable m_PartTable;
	
	private TableModelDiagnostics               m_ErrorModel;
	private TableModelMaintenance				m_HistoryModel;
	private TableModelReplacementPart			m_PartModel;
	/**
	 * Backs the history table. setItems may replace it with the caller's list, and the save and
	 * update callbacks then add to and remove from that same list object.
	 */
	private LinkedList<CMaintenanceEntry>		m_EntryList = new LinkedList<CMaintenanceEntry>();	
	
	private RxTextField m_UserName;
	private RxTextField m_Date;
	private JComboBox	m_RepairLengthCombo;
	private JComboBox   m_TypeCombo;
	private RxTextArea m_Comments;
	
	/**
	 * Holds the entry last loaded by setData, or null after clearData. on_Edit saves a new entry
	 * built from it, and on_AddEvent uses its ID to offer events already attached to it.
	 */
	private CMaintenanceEntry	m_CurCEntry = null;	
	
	private JCheckBox m_cbAll;
	private JCheckBox m_cbOpLight;
	private JCheckBox m_cbUnit;
	
	private JButton m_EditButton;
	private JButton m_NewButton;
	
	private JButton m_SaveButton;
	private JButton m_CancelButton;
	
	private JButton	m_AddEventsButton;
	private JButton m_RemoveEventsButton;
	
	private JButton	m_AddPartsButton;
	private JButton	m_RemovePartsButton;
	
	private Device      m_device = null;
	/**
	 * Device ID written into new entries and new parts; it is 0 when no device is set.
	 */
	private int			m_deviceID = 0;
	
	// indicates current GUI state
	guiState			m_guiState = guiState.CLEARED;
	
	
	/**
	 * constructor
	 * @param parentFrame
	 */
	public MaintenancePanel(IMaintenance ergopanel, Frame parentFrame)
	{
		// createUI runs last, so every widget field is non-null by the time the constructor
		// returns.
		super(BoxLayout.Y_AXIS, null);
		m_ergoPanel = ergopanel;
		m_ParentFrame = parentFrame;
		createUI();
	}
	
	/**
	 * Must be called before Save or Add Event. Those paths use both polls and do not check them
	 * for null.
	 */
	protected void init(MaintenancePoll maintPoll, MonitoringPoll monPoll)
	{
		m_maintenancePoll 	= maintPoll;
		m_monPoll			= monPoll;
	}
	
	/**
	 * Keeps m_deviceID in step with m_device; a null device gives ID 0.
	 */
	public void setDevice(Device dev)
	{
		m_device = dev;
		if (dev!=null)
			m_deviceID = dev.getDeviceID();
		else
			m_deviceID = 0;
	}
	
	public void setUser(CUser user)
	{
		// remember user reference here
		m_curUser = user;
		enableByPermissions();	
	}
	
	/**
	 * Re-applies the current GUI state so the button enabling in setButtonStates picks up the new
	 * user's rights. A user without rights who is part way through a new or edited entry has the
	 * edit cancelled instead.
	 */
	private void enableByPermissions()
	{
		boolean hasRights = false;
		
		if(m_curUser!=null)
		{
			// A null user counts as having no rights.
			hasRights = m_curUser.hasPermission(144);
		}
	
		if(hasRights)
		{
			setGUIState(m_guiState);
		}
		else
		{
			// Browsing states need no rollback, so only the button states are refreshed; an
			// editing state is abandoned through on_Cancel.
			if(	m_guiState == guiState.CLEARED 			|| 
				m_guiState == guiState.DEVICE_SELECTED	)
			{
				setGUIState(m_guiState);
			}
			else
				on_Cancel();
		}
	}
	
	private void createUI()
	{
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		m_HistoryPanel  	= createHistoryPanel();
		m_InputPanel    	= createInputPanel();
		m_CommentPanel  	= createCommentPanel();
		m_ResetPanel		= createResetPanel();
		m_ButtonPanel       = createButtonPanel();
		m_BottomButtonPanel = createBottomPanel();
		
		add(m_HistoryPanel);
		add(Box.createVerticalStrut(10));
		add(m_ButtonPanel);
		add(Box.createVerticalStrut(10));
		add(m_InputPanel);
		add(Box.createVerticalStrut(10));
		add(m_CommentPanel);
		add(Box.createVerticalStrut(10));
		add(m_ResetPanel);
		add(Box.createVerticalStrut(10));
		add(m_BottomButtonPanel);
		
		
		// The preferred height is read after all child panels are added, so it reflects their
		// combined height, while the width is fixed.
		Dimension d = new Dimension(PANEL_WIDTH, getPreferredSize().height);
		setPreferredSize(d);
		setMaximumSize(d);
		
		// start with all inputs disabled
		setGUIState(guiState.CLEARED);
		setVisible(true);
		validate();
	}
	
	
	private JPanel createHistoryPanel()
	{
		JPanel retPanel = new JPanel(new BorderLayout());
		retPanel.setAlignmentX(LEFT_ALIGNMENT);
		Dimension d = new Dimension(PANEL_WIDTH,HISTORY_TABLE_HEIGHT);
				
		String[] columnHeaders = new String[]
		{
			ResourceLabels.L_EntryID,
			ResourceLabels.L_EventDate,
			DiagResource.L_ENTRY_REASON,
			ResourceLabels.L_Username,	
			ResourceLabels.L_Comments
		};

		m_HistoryModel   = new TableModelMaintenance(columnHeaders, null);
		m_HistoryTable   = new RxTable(m_HistoryModel);
				
		m_spHistory = new JScrollPane();
		m_spHistory.setAutoscrolls(true);
		m_spHistory.getViewport().add(m_HistoryTable);
		m_spHistory.setAlignmentX(LEFT_ALIGNMENT);
		m_spHistory.setPreferredSize(d);
		m_spHistory.setMaximumSize(d);
		m_spHistory.setMinimumSize(d);
				
		// Row selection drives the form. A selected row is loaded and the panel returns to
		// read-only browsing, and a cleared selection empties the form while keeping the current
		// state. Adjusting events are skipped so each selection loads only once.
		m_HistoryTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting()) 
					{
						try
						{							
							int row = m_HistoryTable.getSelectedRow();							
							// Selection is also changed in code, by clearSelection in on_New,
							// on_Cancel and selectFromTable(0), and by setRowSelectionInterval
							// after a save, so this listener runs on those paths as well.
							if (row!=-1)
							{
								CMaintenanceEntry item = m_HistoryModel.getItemAt(row);
								setData(item);
								setGUIState(guiState.DEVICE_SELECTED);							
							}
							else
							{
								clearData();
								// Re-applying m_guiState keeps New or Edit mode in place when
								// on_New clears the selection, and refreshes the Edit button,
								// which needs a selected row.
								setGUIState(m_guiState);
							}
						}
						catch (Exception exc)
						{
							RxLogWriter.writeLogMsg("MaintenancePanel: HistoryTable valueChanged(): ");
							RxLogWriter.writeStackTrace(exc);
							exc.printStackTrace();
						}
					}
				}
		});
				
		retPanel.add(m_spHistory, BorderLayout.CENTER);
		
		return retPanel;
	}
	
	
	private JPanel createInputPanel()
	{
		JPanel retPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		m_UserName = new RxTextField(14,0);
		m_UserName.setMaxLength(128);
		m_UserName.setText("");
		
		m_TypeCombo = new JComboBox<String>();
		// The combo holds the HTML display strings. on_Save turns the selected string back into a
		// type code with getEntryTypeFromString, so the combo items must match getEntryTypeString
		// exactly.
		LinkedList<String> allTypes = getAllTypeStrings();		
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (String str : allTypes)
		{
			model.addElement(str);
		}
		m_TypeCombo.setModel(model);
		m_TypeCombo.setSelectedItem(STR_COMBO_DEFAULT);
		m_TypeCombo.setPreferredSize(new Dimension(
			m_UserName.getPreferredSize().width, 
			m_TypeCombo.getPreferredSize().height));
		
		String[] columnHeaders = new String[]
		    {
				ResourceLabels.L_EventDate,
				DiagResource.L_DIAGNOSTIC_CODE
		    };

		    m_ErrorModel = new TableModelDiagnostics(columnHeaders, null);

		    m_ErrorTable = new RxTable(m_ErrorModel);
		    m_ErrorTable.setRowSelectionAllowed(true);
		    // Multiple selection lets on_RemoveEvent detach several events at once.
		    m_ErrorTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		    
		    m_spError = new JScrollPane();
		    m_spError.setAutoscrolls(true);
		    m_spError.getViewport().add(m_ErrorTable);
		    Dimension errorDim = new Dimension(m_UserName.getPreferredSize().width,TABLE_HEIGHTS);
		    m_spError.setPreferredSize(errorDim);
		    m_spError.setMaximumSize(errorDim);
		    m_spError.setMinimumSize(errorDim);
		    
		    JPanel  eventButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		    
		    Action addAction = new AbstractAction(DiagResource.L_BTN_ADD) {
		    	public void actionPerformed( ActionEvent event ) {
		    		on_AddEvent();
		    	}
		    };
		    Action removeAction = new AbstractAction(DiagResource.L_BTN_REMOVE) {
		    	public void actionPerformed( ActionEvent event ) {
		    		on_RemoveEvent();
		    	}
		    };
		    m_AddEventsButton = new JButton(addAction);
		    m_RemoveEventsButton = new JButton(removeAction);
		    m_AddEventsButton.setToolTipText(DiagResource.L_TT_ATTACH_EVENTS);
		    m_RemoveEventsButton.setToolTipText(DiagResource.L_TT_REMOVE_EVENTS);
		    eventButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
		    eventButtonPanel.add(m_AddEventsButton);
		    eventButtonPanel.add(Box.createHorizontalStrut(5));
		    eventButtonPanel.add(m_RemoveEventsButton);
		   
		    // make buttons same size
		    JComponent[] btns = { m_AddEventsButton, m_RemoveEventsButton };
		    LayoutTools.makeSameSize(btns, (short) 4);
		    
		    JComponent[] comps = { m_UserName, m_TypeCombo, m_spError, eventButtonPanel };
		    String[] labels = { 
		    			ResourceLabels.L_Username, 
		    			DiagResource.L_ENTRY_REASON,
		    			DiagResource.L_ERROR_CODES,
		    			""
		    		  };
		    JPanel leftPanel = PanelFactory.createInputPanel( labels, comps, null, false );
		    
	
		m_Date = new RxTextField(14,0);
		m_Date.setMaxLength(20);
		m_Date.setText("");
		
		boolean bEvenHour 	= true;
		int 	hourCount 	= 0;
		// Builds 25 half-hour steps. For example, i=0 gives "0 h 00 min", i=1 gives "0 h 30 min"
		// and raises hourCount to 1, and i=24 gives "12 h 00 min". Because index k always means
		// k*0.5 hours, on_Save and setData rely on that order.
		for (int i = 0; i <= 24; i++)
		{
			String time = Integer.toString(hourCount) + " h ";
			if (!bEvenHour)
			{
				time += "30 min";;
				hourCount++;
			}
			else
				time += "00 min";
			m_repairLengthPresets.add(time);
			bEvenHour = !bEvenHour;
		}
		// Index 25 is the overflow choice. on_Save stores it as 12.5 hours, and setData selects it
		// for any stored length of 12.5 hours or more.
		m_repairLengthPresets.add("> 12 h");
		
		m_RepairLengthCombo = new JComboBox<String>(m_repairLengthPresets);
		m_RepairLengthCombo.setEditable(false);
		m_RepairLengthCombo.setPreferredSize(new Dimension(
			m_Date.getPreferredSize().width, 
			m_RepairLengthCombo.getPreferredSize().height));
		// Shows all 26 choices without a scrollbar.
		m_RepairLengthCombo.setMaximumRowCount(m_repairLengthPresets.size());
		
		JPanel repairPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		repairPanel.add(m_RepairLengthCombo);
		repairPanel.add(PanelFactory.createFillerX());
		repairPanel.add(PanelFactory.createFillerX());

		String[] colHeaders = new String[]
		{
			ResourceLabels.L_PartNumber,
			ResourceLabels.L_PartName,
			DiagResource.L_QTY
		};

		m_PartModel = new TableModelReplacementPart(colHeaders,null);
		m_PartTable = new RxTable(m_PartModel);
		
		// run table editor stopper
		TableEditorStopper.ensureEditingStopWhenTableLosesFocus(m_PartTable);

		m_spParts = new JScrollPane();
		m_spParts.setAutoscrolls(true);
		m_spParts.getViewport().add(m_PartTable);
		Dimension partDim = new Dimension(m_PartTable.getPreferredSize().width,TABLE_HEIGHTS);
	    m_spParts.setPreferredSize(partDim);
	    m_spParts.setMaximumSize(partDim);
	    m_spParts.setMinimumSize(partDim);

		JPanel  partButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		Action addAction2 = new AbstractAction(DiagResource.L_BTN_ADD) {
			public void actionPerformed( ActionEvent event ) {
				on_AddPart();
			}
		};
		Action removeAction2 = new AbstractAction(DiagResource.L_BTN_REMOVE) {
			public void actionPerformed( ActionEvent event ) {
				on_RemovePart();
			}
		};
		m_AddPartsButton = new JButton(addAction2);
		m_RemovePartsButton = new JButton(removeAction2);
		m_AddPartsButton.setToolTipText(DiagResource.L_TT_ATTACH_PARTS);
		m_RemovePartsButton.setToolTipText(DiagResource.L_TT_REMOVE_PARTS);
		partButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
		partButtonPanel.add(m_AddPartsButton);
		partButtonPanel.add(Box.createHorizontalStrut(5));
		partButtonPanel.add(m_RemovePartsButton);
		  
		// make buttons same size
		JComponent[] btns2 = { m_AddPartsButton, m_RemovePartsButton };
		LayoutTools.makeSameSize(btns2, (short) 4);
		    
		JComponent[] comp = { m_Date, repairPanel, m_spParts, partButtonPanel };
		String[] fieldNames = { 
				DiagResource.L_ENTRY_DATE, 
				DiagResource.L_ELAPSED_TIME,
				DiagResource.L_SPARE_PARTS,
				""
			  };
			JPanel rightPanel = PanelFactory.createInputPanel( fieldNames, comp, null, false );
		
		// make both panels same size
		JComponent[] panels = { rightPanel, leftPanel };
		LayoutTools.makeSameSize(panels, (short) 2);

		retPanel.setAlignmentX(LEFT_ALIGNMENT);
		retPanel.add(leftPanel);
		retPanel.add(Box.createHorizontalGlue());
		retPanel.add(rightPanel);
		
		return retPanel;
	}
	
	
	private JPanel createResetPanel()
	{
		JPanel retPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				
		JPanel gridPanel = new JPanel();
	    gridPanel.setLayout(new GridLayout(1,3));
	    
	    Action selectAllAction = new AbstractAction(DiagResource.L_ALL) {
	        public void actionPerformed( ActionEvent event ) {
	        	// The "All" check box copies its state to the other two, and on_Save reads it
	        	// first.
	        	if (m_cbAll.isSelected())
	        	{
	        		m_cbOpLight.setSelected(true);
	        		m_cbUnit.setSelected(true);
	        	}
	        	else
	        	{
	        		m_cbOpLight.setSelected(false);
	        		m_cbUnit.setSelected(false);
	        	}
	        }
	    };
		
	    JLabel label = new JLabel(DiagResource.L_RESET_VALUES);
	    m_cbAll = new JCheckBox(selectAllAction);
	    m_cbOpLight = new JCheckBox(DiagResource.L_OP_LIGHT);
	    m_cbUnit = new JCheckBox(DiagResource.L_DENTAL_UNIT);
	    m_cbAll.setToolTipText(DiagResource.L_TT_RESET_ALL);
	    m_cbOpLight.setToolTipText(DiagResource.L_TT_RESET_OPLIGHT);
	    m_cbUnit.setToolTipText(DiagResource.L_TT_RESET_UNIT);
	    
	    gridPanel.add(m_cbAll);
	    gridPanel.add(m_cbUnit);
	    gridPanel.add(m_cbOpLight);
	    
	    retPanel.add(label);
	    retPanel.add(Box.createHorizontalStrut(40));
	    retPanel.add(gridPanel);
	    
		return retPanel;
	}
	
	
	private JPanel createCommentPanel()
	{		
		JPanel retPanel = new JPanel(new BorderLayout());
		
		Dimension d = new Dimension(PANEL_WIDTH,COMMENT_HEIGHT);
		retPanel.setPreferredSize(d);
		
		Border emptyBorder = BorderFactory.createEmptyBorder();
		retPanel.setBorder(BorderFactory.createTitledBorder(emptyBorder,ResourceLabels.L_Comments));
		
		m_Comments = new RxTextArea(0);
		m_Comments.setMaxLength(2000);
		m_Comments.setLineWrap(true);
		
		// put it into a scroll panel
		JScrollPane sp = new JScrollPane();
        sp.setAutoscrolls(true);
        sp.getViewport().setBackground(m_Comments.getBackground());
        sp.getViewport().add(m_Comments);
        
        retPanel.add(sp, BorderLayout.CENTER);		
		  	
		return retPanel;
	}
	
	private JPanel createButtonPanel()
	{					
		Action editAction = new AbstractAction(DiagResource.L_EDIT) {
			public void actionPerformed( ActionEvent event ) {
				on_Edit();
			}
		};
		Action newAction = new AbstractAction(DiagResource.L_NEW_ENTRY) {
			public void actionPerformed( ActionEvent event ) {
				on_New();
			}
		};
		m_EditButton = new JButton(editAction);
		m_EditButton.setToolTipText(DiagResource.L_TT_EDIT_ENTRY);
		m_NewButton = new JButton(newAction);
		m_NewButton.setToolTipText(DiagResource.L_TT_NEW_ENTRY);
		JComponent[] comps = { m_NewButton, m_EditButton };
		
		Dimension buttonDim = new Dimension(100,m_NewButton.getHeight());
		m_NewButton.setPreferredSize(buttonDim);
		m_NewButton.setMinimumSize(buttonDim);
		m_NewButton.setSize(buttonDim);
		
		LayoutTools.makeSameSize( comps, (short) 4 );
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.add(m_NewButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(m_EditButton);
		
		return panel;
	}
	
	private JPanel createBottomPanel()
	{					
		Action saveAction = new AbstractAction(DiagResource.L_SAVE) {
			public void actionPerformed( ActionEvent event ) {
				on_Save();
			}
		};
		Action cancelAction = new AbstractAction(DiagResource.L_CANCEL) {
			public void actionPerformed( ActionEvent event ) {
				on_Cancel();
			}
		};
		m_CancelButton = new JButton(cancelAction);
		m_CancelButton.setToolTipText(DiagResource.L_TT_CANCEL);
		m_SaveButton = new JButton(saveAction);
		m_SaveButton.setToolTipText(DiagResource.L_TT_SAVE);		
		JComponent[] comps = { m_SaveButton, m_CancelButton };
		
		Dimension buttonDim = new Dimension(100,m_SaveButton.getHeight());
		m_SaveButton.setPreferredSize(buttonDim);
		m_SaveButton.setMinimumSize(buttonDim);
		m_SaveButton.setSize(buttonDim);
		
		LayoutTools.makeSameSize( comps, (short) 4 );
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.add(m_SaveButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(m_CancelButton);
		
		return panel;
	}
	
	
	/**
	 * Work is deferred to the event thread. Clearing the selection first fires the history
	 * listener, which clears the form, before the state switches to NEW_PRESSED. The user name is
	 * pre-filled with the current user, and the field stays read-only.
	 */
	private void on_New()
	{
		SwingUtilities.invokeLater(new Runnable() {
			  public void run() {
				  try
				  {
					  m_HistoryTable.clearSelection();
					  clearData();
					  if (m_curUser!=null)
					  {
						  m_UserName.setText(m_curUser.getName());
						  
					  }
					  setGUIState(guiState.NEW_PRESSED);
				  }
				  catch (Exception e)
				  {
					RxLogWriter.writeLogMsg("MaintenancePanel: on_New(): ");
					RxLogWriter.writeStackTrace(e);
					e.printStackTrace();				  
				  }
			  }
		});
	}
	
	/**
	 * Edit needs a selected row, because m_CurCEntry, filled by the selection listener, becomes
	 * the base of the update. The user name shows the current user as the editor, not the entry's
	 * original author.
	 */
	private void on_Edit()
	{
		int row = m_HistoryTable.getSelectedRow();
		if (row>-1)
		{
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						if (m_curUser!=null)
						{
						  m_UserName.setText(m_curUser.getName());
						} 
						else
							m_UserName.setText("");

						setGUIState(guiState.EDIT_PRESSED);
					}
					catch (Exception e)
					{
						RxLogWriter.writeLogMsg("MaintenancePanel: on_Edit(): ");
						RxLogWriter.writeStackTrace(e);
						e.printStackTrace();				  
					}
				}
			});
		}
		else
		{
			JOptionPane.showMessageDialog(m_ParentFrame, DiagResource.L_MSG_SELECT_ENTRY_TO_EDIT);
		}			
	}
	
	/**
	 * Clears the selection and the form. The state change sits in finally, so the panel returns to
	 * read-only browsing even if clearing throws.
	 */
	private void on_Cancel()
	{
		SwingUtilities.invokeLater(new Runnable() {
			  public void run() {
				  try
				  {
					  m_HistoryTable.clearSelection();
					  clearData();
				  }
				  catch (Exception e)
				  {
					RxLogWriter.writeLogMsg("MaintenancePanel: on_Cancel(): ");
					RxLogWriter.writeStackTrace(e);
					e.printStackTrace();				  
				  }
				  finally
				  {
					  setGUIState(guiState.DEVICE_SELECTED);
				  }
			  }
		});
	}		
	
	
	/**
	 * Builds the candidate list for the event dialog from the poll's diagnostic events and appends
	 * the user's choice to the error table. For example, with current entry 7, an event with entry
	 * ID 0 or 7 that is not already listed is offered, and one with entry ID 5 is not. The dialog
	 * is created once and reused on later calls.
	 */
	private void on_AddEvent()
	{
		try
		{
			if (m_eventDlg == null)
		    {
		      m_eventDlg = new DiagnEventDlg(m_ParentFrame, DiagResource.L_EVENT_DLG_HEADER);
		    }
			LinkedList<DiagnosticEvent> eventList = m_maintenancePoll.getDiagnosticEvents();
			LinkedList<DiagnosticItem> curList = (LinkedList<DiagnosticItem>)m_ErrorModel.getData();
			LinkedList<DiagnosticItem> itemList = new LinkedList<DiagnosticItem>();
			
			for (DiagnosticEvent ev : eventList)
			{
				if (ev.getEventType()==DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED)
				{
					// skip negated diagnostic conditions
					continue;
				}
				boolean bAdd           = false;
				int     entryID        = ev.getEntryID();
				int		curEntryID     = 0;
				
				// With no current entry, which is the case for a new entry, curEntryID stays 0 and
				// only unattached events are offered.
				if (m_CurCEntry!=null)
				{
					curEntryID = m_CurCEntry.getEntryID();
				}
				// step 1: only events that are unattached or attached to the current entry
				if (entryID==0 || entryID == curEntryID)
				{					
					int  eventID = ev.getEventID();
					
					// step 2: skip events already listed in the table
					boolean bAlready = false;
					for (DiagnosticItem it : curList)
					{
						if ((it.getDiagnosticEvent()).getEventID()==eventID)
						{
							bAlready = true;
							break;
						}
					}
					if (!bAlready)
					{
						bAdd = true;
					}
				}
				else
				{
					bAdd = false;
				}
				// step 3: if it should be added, create diagnostic item and add
				if (bAdd)
				{
					DiagnosticItem item = new DiagnosticItem(ev,m_device,"");
					itemList.add(item);
				}
			}		    
			// The dialog's return value is read once setVisible returns. Only 0 accepts the
			// selection; any other value leaves the table unchanged.
			m_eventDlg.setDiagnosticItems(itemList);		    
			LoginDialog.centerOnComponent(this, m_eventDlg);
			m_eventDlg.setVisible(true);
			
			// process return value
			if (m_eventDlg.getReturnValue() == 0)
			{
				// The selected items are appended to the table's existing list, not put in its
				// place, so events already attached stay in the table.
				LinkedList<DiagnosticItem> list = (LinkedList<DiagnosticItem>)m_ErrorModel.getData();
				list.addAll(m_eventDlg.getSelectedDiagnosticItems());
				m_ErrorModel.setData(list);
				m_ErrorModel.fireTableDataChanged();
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("MaintenancePanel: on_AddEvent(): ");
			RxLogWriter.writeStackTrace(e);
			e.printStackTrace();				  
		}
	}	

	/**
	 * Collects the selected items before removing any of them. Removing by row index one at a time
	 * would shift the indices of later rows after the first removal.
	 */
	private void on_RemoveEvent()
	{
		try
		{
			LinkedList<DiagnosticItem> itemList = (LinkedList<DiagnosticItem>)m_ErrorModel.getData();
			int[] rows = m_ErrorTable.getSelectedRows();
			int removeCount = rows.length;
			if (removeCount>0)
			{
				LinkedList<DiagnosticItem> removeList = new LinkedList<DiagnosticItem>();
				for (int i = 0;i < removeCount; i++)
				{					
					DiagnosticItem item = m_ErrorModel.getItemAt(rows[i]);
					removeList.add(item);
				}
				ListIterator itrRemove = removeList.listIterator();
				while (itrRemove.hasNext())
				{
					DiagnosticItem item = (DiagnosticItem)itrRemove.next();
					// Removes by object from the model's own list, so the model sees the change
					// once the table is refreshed below.
					itemList.remove(item);
				}
				m_ErrorModel.fireTableDataChanged();
				itrRemove = null;
				removeList = null;
			}
			itemList = null;
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("MaintenancePanel: on_RemoveEvent(): ");
			RxLogWriter.writeStackTrace(e);
			e.printStackTrace();				  
		}
	}
	
	/**
	 * Adds a blank part row with quantity 1 for the current device. Name, number and serial are
	 * left unset until edited, and on_Save replaces any null among them with an empty string.
	 */
	private void on_AddPart()
	{
		try
		{
			ReplacementPart part = new ReplacementPart();
			part.setDeviceID(m_deviceID);
			part.setQuantity(1);
			m_PartModel.addRow(part);
			m_PartModel.fireTableDataChanged();
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("MaintenancePanel: on_AddPart(): ");
			RxLogWriter.writeStackTrace(e);
			e.printStackTrace();				  
		}
	}	

	/**
	 * Removes only the single lead selected row, even when more rows are selected.
	 */
	private void on_RemovePart()
	{
		try
		{
			int iRow = m_PartTable.getSelectedRow();
			if (iRow>-1)
			{
				ReplacementPart part = m_PartModel.getItemAt(iRow);
				m_PartModel.removeRow(part);
				m_PartModel.fireTableRowsDeleted(iRow, iRow);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("MaintenancePanel: on_RemovePart(): ");
			RxLogWriter.writeStackTrace(e);
			e.printStackTrace();				  
		}
	}
	
	/**
	 * Reads the form into a new CMaintenanceEntry and hands it to a background thread. Any other
	 * state than NEW_PRESSED or EDIT_PRESSED returns without saving. A failure while reading the
	 * form, such as a null type selection reaching getEntryTypeFromString, is caught here and
	 * shows the save-failed message.
	 */
	private synchronized void on_Save()
	{
		try
		{
			String	type = (String) m_TypeCombo.getSelectedItem();
			int		iType = MaintenancePanel.getEntryTypeFromString(type);
			String	comments = m_Comments.getText();
			
			int    userID   = 0;
			String userName = "";
			// With no user set, the entry is saved with user ID 0 and an empty name.
			if (m_curUser!=null)
			{
				userID   = m_curUser.getPersonID();
				userName = m_curUser.getName();				
			}
			
			CMaintenanceEntry newEntry = null;
			CMaintenanceEntry oldEntry = null;
			
			if (m_guiState==guiState.NEW_PRESSED)
				newEntry = new CMaintenanceEntry(m_deviceID);
			else if (m_guiState==guiState.EDIT_PRESSED)
			{
				// The update keeps the unchanged entry alongside a new one constructed from it, so
				// updateEntry receives both the old and the edited version.
				oldEntry = m_CurCEntry;
				newEntry = new CMaintenanceEntry(m_CurCEntry);				
			}
			
			if (newEntry == null)
				return;
			
			newEntry.getMaintenanceEntry().setComments(comments);
			newEntry.getMaintenanceEntry().setEntryType(iType);
			newEntry.getMaintenanceEntry().setUpdatedBy(userID);
			newEntry.setUserName(userName);
			newEntry.getMaintenanceEntry().setDeviceID(m_deviceID);
			
			double usedTime      = 0.0;
			// The repair length comes from the index, not the text. For example, index 3 gives 1.5
			// hours, index 25 ("> 12 h") gives 12.5, and no selection gives 0.
			int    index         = m_RepairLengthCombo.getSelectedIndex();
			
			if (index < 0)
			{
				usedTime = 0.0;
			}	
			else
			{
				usedTime = ((double)index * 0.5);
			}
			newEntry.getMaintenanceEntry().setUsedTime(usedTime);
			
			LinkedList<DiagnosticEvent> eventList = new LinkedList<DiagnosticEvent>();
			int iCount = m_ErrorModel.getRowCount();
			for (int i = 0; i < iCount ;i++)
			{
				DiagnosticItem item = m_ErrorModel.getItemAt(i);
				DiagnosticEvent event = item.getDiagnosticEvent(); 
				eventList.add(event);
			}
			newEntry.setDiagnosticEventList(eventList);
			
			LinkedList<ReplacementPart> partList = new LinkedList<ReplacementPart>();
			iCount =  m_PartModel.getRowCount();
			for (int i = 0; i < iCount; i++)
			{
				ReplacementPart part = m_PartModel.getItemAt(i);
				// Missing text fields on parts, as left by on_AddPart, are set to empty strings
				// before the list is stored.
				if (part.getPartName()==null) 
					part.setPartName("");
				if (part.getPartNumber()==null)
					part.setPartNumber("");
				if (part.getSerialNumbers()==null)
					part.setSerialNumbers("");
				partList.add(part);
			}
			newEntry.setChangedParts(partList);
			
			// Reset flags apply only to new entries; an update sends none.
			if (m_guiState==guiState.NEW_PRESSED)
			{
				int resetStatus = 0;
				
				// Reset codes: 1 means all, 4 means op light and unit, 2 means op light only, 3
				// means unit only, 0 means none. "All" is checked first, so it wins even if the
				// user cleared one of the other two boxes afterwards. checkResets uses the same
				// codes when reading them back.
				if (m_cbAll.isSelected())
					resetStatus = 1;
				else if (m_cbOpLight.isSelected() && m_cbUnit.isSelected())
					resetStatus = 4;
				else if (m_cbOpLight.isSelected())
					resetStatus = 2;
				else if (m_cbUnit.isSelected())
					resetStatus = 3;
					
				startSaveThread(newEntry, resetStatus);
			}
			else if (m_guiState==guiState.EDIT_PRESSED)
			{
				startUpdateThread(oldEntry,newEntry);
			}
		}
		catch (Exception exc)
		{
			showErrorMsgAndUpdateGUI();
			RxLogWriter.writeLogMsg("MaintenancePanel: on_Save(): Failed to save entry to the database.");
			RxLogWriter.writeStackTrace(exc);
			exc.printStackTrace();
		}
	}
	
	
	
	/**
	 * Inserts a new maintenance entry into the database in a background thread.
	 */
	private void startSaveThread(final CMaintenanceEntry newEntry, final int resetStatus)
	{
		// Runs the insert off the event thread. The host GUI is disabled for the duration and
		// re-enabled in finally whatever the outcome.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					m_ergoPanel.setGuiDisabled();
					final CMaintenanceEntry savedEntry = m_maintenancePoll.insertEntry(newEntry,resetStatus);
					if (savedEntry != null)
					{
						try
                        {
						  // Clears category-100 trigger alerts for the device. A failure here is
						  // only logged, so it does not turn a stored entry into a save error.
						  m_monPoll.removeTriggerAlerts(100, savedEntry.getDeviceID());
                        }
                        catch(Exception ex)
                        {
                          RxLogWriter.writeLogMsg("FloorPlan: exception while resetting usage alert.",ex);
                        }

						// Model and selection changes go back to the event thread, because this
						// code runs on the worker thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run()
							{
								try
								{
									m_EntryList.add(savedEntry);
									m_HistoryModel.setData(m_EntryList);
									m_HistoryModel.fireTableDataChanged();
									// Selecting the new row fires the history listener, which
									// loads the saved entry into the form.
									selectFromTable(savedEntry.getEntryID());
								}
								catch (Exception e)
								{
									RxLogWriter.writeLogMsg("MaintenancePanel: on_Save(): startSaveThread: invokeLater: ");
									showErrorMsgAndUpdateGUI();
								}
								finally
								{
									setGUIState(guiState.DEVICE_SELECTED);
								}
							}
						});
					}
				}
				catch (Exception e)
				{
					RxLogWriter.writeLogMsg("MaintenancePanel: on_Save(): startSaveThread");
					RxLogWriter.writeStackTrace(e);
					e.printStackTrace();
					showErrorMsgAndUpdateGUI();
				}
				finally
				{
					m_ergoPanel.setGuiEnabled();
				}
			}
		});
		t.start();
	}
	
	
	/**
	 * Updates an existing maintenance entry in the database in a background thread.
	 */
	private void startUpdateThread(final CMaintenanceEntry oldEntry, final CMaintenanceEntry newEntry)
	{
		// Same pattern as startSaveThread, but replaces the list element that has the saved
		// entry's ID instead of appending.
		Runnable updateRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					m_ergoPanel.setGuiDisabled();
					final CMaintenanceEntry savedEntry = m_maintenancePoll.updateEntry(oldEntry,newEntry);
					if (savedEntry != null)
					{
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run()
							{
								try
								{
									int newID = savedEntry.getEntryID();
									// Only the first element with the saved ID is removed, and the
									// saved entry is then appended at the end of the list.
									ListIterator listItr = m_EntryList.listIterator();
									while (listItr.hasNext())
									{
										CMaintenanceEntry entry = (CMaintenanceEntry)listItr.next();
										int id = entry.getEntryID();
										if (id == newID)
										{
											listItr.remove();
											break;
										}
									}
									m_EntryList.add(savedEntry);
									m_HistoryModel.setData(m_EntryList);
									m_HistoryModel.fireTableDataChanged();
									selectFromTable(newID);
								}
								catch (Exception e)
								{
									RxLogWriter.writeLogMsg("MaintenancePanel: on_Save(): startUpdateThread: invokeLater: ");
									RxLogWriter.writeStackTrace(e);
									e.printStackTrace();
									showErrorMsgAndUpdateGUI();								}
								finally
								{
									setGUIState(guiState.DEVICE_SELECTED);
								}
							}
						});
					}
				}
				catch (Exception e)
				{
					RxLogWriter.writeLogMsg("MaintenancePanel: on_Save(): startUpdateThread");
					RxLogWriter.writeStackTrace(e);
					e.printStackTrace();
					showErrorMsgAndUpdateGUI();
				}
				finally
				{
					m_ergoPanel.setGuiEnabled();
				}
			}
		};
		Thread t = new Thread(updateRunnable);
		t.start();
	}
	
	/**
	 * Runs on the event thread, so the worker threads can call it. It re-enables the host GUI,
	 * picks a state based on whether a device is loaded, and then clears the selection and the
	 * form. As a result, a failed save drops the user's unsaved input.
	 */
	private void showErrorMsgAndUpdateGUI()
	{
		SwingUtilities.invokeLater(new Runnable() {
			  public void run() 
			  {
				JOptionPane.showMessageDialog(
					m_ParentFrame,
					DiagResource.E_MSG_SAVE_FAILED,
					RxText.E_ERROR,
					JOptionPane.ERROR_MESSAGE);  				
				m_ergoPanel.setGuiEnabled();
				if (m_device != null)
					setGUIState(guiState.DEVICE_SELECTED);
				else
					setGUIState(guiState.CLEARED);
				// An ID of 0 makes selectFromTable clear the selection, and the history listener
				// then clears the form too.
				selectFromTable(0);
				clearData();
			  }
		});
	}
	
	/**
	 * Converts DB format to UI text.
	 */
	public static String getEntryTypeString(int etype)
	{
		// Maps a stored type code to its HTML display text. The colour prefix is part of the
		// string, so getEntryTypeFromString must build exactly the same text. Any code other than
		// 1 to 5 gives an empty string.
		String retString = null;
		
		if (etype == 2)
			retString = "<html><font color=\"green\">" + DiagResource.L_SERVICE_VISIT;
		else if (etype == 1)
			retString = "<html><font color=\"green\">" + DiagResource.L_SCHEDULED_SERVICE_VISIT;
		else if (etype == 5)
			retString = "<html><font color=\"blue\">" + DiagResource.L_REMOTE_USER_GUIDANCE;
		else if (etype == 3)
			retString = "<html><font color=\"green\">" + DiagResource.L_USER_GUIDANCE_VISIT;
		else if (etype == 4)
			retString = "<html><font color=\"blue\">" + DiagResource.L_REMOTE_SERVICE;
		// others are ignored
		
		if (retString == null) retString = new String("");
				
		return retString;		
	}
	
	/**
	 * Reverses getEntryTypeString by exact string comparison, and unknown text gives 0. A null
	 * argument throws, because compareTo is called on it.
	 */
	private static int getEntryTypeFromString(String strType)
	{
		@SuppressWarnings("unused")
		String retString = null;
		int retVal = 0;
		
		if (strType.compareTo("<html><font color=\"green\">" + DiagResource.L_SERVICE_VISIT) == 0)
			retVal = 2;
		else if (strType.compareTo("<html><font color=\"green\">" + DiagResource.L_SCHEDULED_SERVICE_VISIT) == 0)
			retVal = 1;
		else if (strType.compareTo("<html><font color=\"blue\">" + DiagResource.L_REMOTE_USER_GUIDANCE) == 0)
			retVal = 5;
		else if (strType.compareTo("<html><font color=\"green\">" + DiagResource.L_USER_GUIDANCE_VISIT) == 0)
			retVal = 3;
		else if (strType.compareTo("<html><font color=\"blue\">" + DiagResource.L_REMOTE_SERVICE) == 0)
			retVal = 4;
		// others are ignored
		
		return retVal;
	}
	
	/**
	 * Sets the order of the type combo: codes 5, 4, 1, 2, 3.
	 */
	public static LinkedList<String> getAllTypeStrings()
	{
		LinkedList<String> retList = new LinkedList<String>(); 
		retList.add(getEntryTypeString(5));
		retList.add(getEntryTypeString(4));
		retList.add(getEntryTypeString(1));
		retList.add(getEntryTypeString(2));
		retList.add(getEntryTypeString(3));
		
		return retList;
	}
		
	/**
	 * Turns the reset summaries stored with an entry into the same reset codes that on_Save sends.
	 * Category 100 marks the unit and 300 marks the op light. For example, categories {100, 300}
	 * give 4, {300} gives 2, and any other category gives 1 at once. A null or empty list gives 0.
	 */
	private int checkResets(LinkedList<ErgoSummary> resets)
	{
		int retVal = 0;
		
		if ((resets!=null) && resets.size() > 0)
		{
			boolean bOpLight = false;
			boolean bUnit    = false;
			boolean bAll     = false;
			int category;
			
			for (ErgoSummary sum : resets)
			{
				category = sum.getCategoryID();
				if ((category!=100) &&
					(category!=300))
				{
					bAll = true;
					break;
				}
				else
				{
					if (category==100)
						bUnit = true;
					else if (category==300)
						bOpLight = true;
				}	
			}
			
			if (bAll) 
			{
				retVal = 1;
				return retVal;
			}
			
			if (bOpLight && bUnit) 
			{
				retVal = 4;
				return retVal;
			}
			
			if (bUnit) 
			{
				retVal = 3;
				return retVal;
			}
			
			if (bOpLight)
			{
				retVal = 2;
			}
		}
		
		return retVal;
	}
	
	
	protected void setGuiEnabled()
	{
	}
	
	/**
	 * Posted to the event thread; it locks all inputs and buttons by switching to CLEARED.
	 */
	protected void setGuiDisabled()
	{
		SwingUtilities.invokeLater(new Runnable() {
			  public void run() 
			  {
				  setGUIState(guiState.CLEARED);
			  }
		});
	}
	
	/**
	 * Selects an item in the history table with specified maintenance entry ID.
	 * @param id
	 */
	private void selectFromTable(int id)
	{
		// Looks up the row by entry ID, not by index, because an update re-appends the saved entry
		// at the end of the list. Selecting a row fires the history listener. An ID of 0 or less
		// clears the selection, and an ID that is not found changes nothing.
		if (id > 0)
		{
		
			int iRow = 0;
			while (iRow < m_HistoryModel.getRowCount())
			{
				CMaintenanceEntry item = m_HistoryModel.getItemAt(iRow);
				if (item.getEntryID()==id)
				{
					m_HistoryTable.setRowSelectionInterval(iRow, iRow);
					break;
				}
				iRow++;
			}
		}
		else
			m_HistoryTable.clearSelection();
	}
	
	/**
	 * Empties every input, gives both tables fresh empty lists, and drops m_CurCEntry. After it
	 * runs, Edit and Add Event no longer refer to any earlier entry.
	 */
	private void clearData()
	{
		  m_UserName.setText("");
		  m_Date.setText("");
		  m_RepairLengthCombo.setSelectedIndex(0);
		  m_TypeCombo.setSelectedItem(STR_COMBO_DEFAULT);
		  m_Comments.setText("");
		  m_cbAll.setSelected(false);
		  m_cbOpLight.setSelected(false);
		  m_cbUnit.setSelected(false);
		  m_ErrorModel.setData(new LinkedList<DiagnosticItem>());
		  m_ErrorModel.fireTableDataChanged();
		  m_PartModel.setData(new LinkedList<ReplacementPart>());
		  m_PartModel.fireTableDataChanged();
		  
		  m_CurCEntry = null;
	}
	
	/**
	 * Loads an entry into the form and makes it m_CurCEntry. A null or missing field leaves the
	 * widget's previous text in place, while the tables and the check boxes are always replaced.
	 */
	protected void setData(CMaintenanceEntry item)
	{
		if (item!=null)
		{
		  String name = item.getUserName();
		  if (name!=null)
		  {
		    m_UserName.setText(name);
		  } 
		  
		  String date = item.getDateTime();
		  if (date != null)
		  {
			m_Date.setText(date);
		  }
		  
		  // Maps stored hours to the nearest half-hour index. For example, 1.3 moves through
		  // indices 0 to 3, because the differences 1.3, 0.8 and 0.3 are all at least 0.25 and
		  // stop at -0.2, so it selects "1 h 30 min". For 1.2 the loop stops at index 2, giving "1
		  // h 00 min". A value of 12.5 or more selects "> 12 h".
		  double origRepLength = item.getUsedTime();
		  int    maxIndex      = m_repairLengthPresets.size() - 1;
		  double maxRepLength  = (double)maxIndex * 0.5;
		  double difference;
		  // if the repair length is longer than the highest value, select the highest
		  // value automatically
		  if (origRepLength >= maxRepLength)
		  {
			  m_RepairLengthCombo.setSelectedIndex(maxIndex);
		  }
		  // else, check the delta to the given repair length and the value in the
		  // resource array
		  else
		  {
			  int    loopIndex    = 0;
			  double loopRepLength= 0.0;
			  
			  difference = origRepLength - loopRepLength;
			  // An exact quarter-hour rounds up. For example, 0.25 moves to index 1, 0.5 hours.
			  // Negative lengths stay at index 0.
			  while ((difference >= 0.25) && (loopIndex < maxIndex))
			  {
				  loopIndex++;
				  loopRepLength = loopIndex * 0.5;
				  difference = origRepLength - loopRepLength;
			  }
			  
			  m_RepairLengthCombo.setSelectedIndex(loopIndex);
		  }	
			  
		  
		  String comments = item.getComments();
		  if (comments!=null)
		  {
		    m_Comments.setText(comments);
		  }
		  
		  int iType= item.getEntryType();
		  String type = getEntryTypeString(iType);
		  if (type != null)
		  {
			  // An unknown type code yields an empty string. JComboBox ignores setSelectedItem for
			  // an item that is not in its list when the combo is not editable, so the previous
			  // reason stays selected.
			  m_TypeCombo.setSelectedItem(type);
		  }
		  
		  LinkedList<ErgoSummary> resets = item.getResetSummaries();
		  
		  // Check boxes mirror the stored reset code: 1 ticks all three boxes, 0 ticks none, and
		  // the other codes tick only the matching boxes and leave "All" clear.
		  int resetStatus = this.checkResets(resets);
		  
		  if (resetStatus == 1)
		  {
			  m_cbAll.setSelected(true);
			  m_cbOpLight.setSelected(true);
			  m_cbUnit.setSelected(true);
		  }
		  else if (resetStatus == 0)
		  {
			  m_cbAll.setSelected(false);
			  m_cbOpLight.setSelected(false);
			  m_cbUnit.setSelected(false);
		  }  
		  else
		  {
			  m_cbAll.setSelected(false);
			  if (resetStatus == 4)
			  {
				  m_cbOpLight.setSelected(true);
				  m_cbUnit.setSelected(true);
			  }
			  else if (resetStatus == 2)
			  {
				  m_cbOpLight.setSelected(true);
				  m_cbUnit.setSelected(false);
			  }
			  else if (resetStatus == 3)
			  {
				  m_cbOpLight.setSelected(false);
				  m_cbUnit.setSelected(true);
			  }
		  }  
	
		  LinkedList<DiagnosticEvent> eventList = item.getDiagnosticEvents();
		  if (eventList != null)
		  {
			LinkedList<DiagnosticItem> itemList = new LinkedList<DiagnosticItem>();
			for (DiagnosticEvent ev : eventList)
			{
				// Events of a stored entry are wrapped with a newly constructed Device, not with
				// m_device.
				itemList.add(new DiagnosticItem(ev, new Device(), ""));
			}
			m_ErrorModel.setData(itemList);
		    m_ErrorModel.fireTableDataChanged();
		  }
		  else
		  {
			m_ErrorModel.setData(new LinkedList<DiagnosticItem>());
			m_ErrorModel.fireTableDataChanged();
		  }
		  
		  LinkedList<ReplacementPart> partList = item.getReplacementParts();
		  // The part table gets its own new list of newly constructed ReplacementPart objects, so
		  // adding or removing rows does not change the entry's list.
		  LinkedList<ReplacementPart> partListCopy = new LinkedList<ReplacementPart>();
		  for (ReplacementPart part : partList)
		  {
			  ReplacementPart copy = new ReplacementPart(part);
			  partListCopy.add(copy);
		  }
		  m_PartModel.setData(partListCopy);
		  m_PartModel.fireTableDataChanged();
		  m_CurCEntry = item;
		}
	}
		
	/**
	 * Replaces the history for a device on the event thread. A null list clears everything and
	 * switches to CLEARED, while a non-null list is adopted as m_EntryList itself and switches to
	 * DEVICE_SELECTED. setDevice runs after the state change.
	 */
	public void setItems(final Device device, final LinkedList<CMaintenanceEntry> entry_List)
    {
		final LinkedList<CMaintenanceEntry> entryList = entry_List;
		final Device dev = device;
		
		SwingUtilities.invokeLater(new Runnable() {
			  public void run()
			  {
				  try
				  {
					  if (entryList==null)
					  {
						  m_EntryList.clear();
						  m_HistoryModel.setData(m_EntryList);
						  m_HistoryModel.fireTableDataChanged();
						  clearData();
						  setGUIState(guiState.CLEARED);
					  }
					  else
					  {
						  m_EntryList = entryList;
						  m_HistoryModel.setData(m_EntryList);
						  m_HistoryModel.fireTableDataChanged();						  
						  setGUIState(guiState.DEVICE_SELECTED);																								  
					  }
					  setDevice(dev);
				  }
				  catch (Exception e)
				  {
					RxLogWriter.writeLogMsg("MaintenancePanel: setItems(): ");
					RxLogWriter.writeStackTrace(e);
					e.printStackTrace();				  
				  }
			  }
		});
    }
		
	
	
	/**
	 * Applies editability and background colours for a state, then the matching button set. The
	 * user name and date are never editable. The history table is disabled while editing, so the
	 * selection listener cannot reload the form during an edit. m_guiState is updated only after
	 * every call succeeds, so a failure keeps the old state.
	 */
	private void setGUIState(guiState state)
	{
		try
		{
			if (state == guiState.CLEARED)
			{				
				m_UserName.setEditable(false);
				m_Date.setEditable(false);
				m_RepairLengthCombo.setEnabled(false);
				m_Comments.setEditable(false);
				m_TypeCombo.setEnabled(false);
				m_ErrorTable.setEnabled(false);
				m_PartTable.setEnabled(false);
				m_HistoryTable.setEnabled(false);
				
				// Read-only tables take the panel's background and editable ones turn white. Each
				// viewport is set after its table, so it can copy the table's colour.
				m_ErrorTable.setBackground(this.getBackground());
				m_PartTable.setBackground(this.getBackground());
				m_HistoryTable.setBackground(Color.WHITE);
				m_Comments.setBackground(this.getBackground());
				m_spError.getViewport().setBackground(this.getBackground());
				m_spParts.getViewport().setBackground(this.getBackground());
				m_spHistory.getViewport().setBackground(m_HistoryTable.getBackground());				
				
				setButtonStates(buttonStates.NOTHING_ENABLED);
			}
			else if (state == guiState.DEVICE_SELECTED)
			{				
				m_UserName.setEditable(false);
				m_Date.setEditable(false);
				m_RepairLengthCombo.setEnabled(false);
				m_Comments.setEditable(false);
				m_TypeCombo.setEnabled(false);
				m_ErrorTable.setEnabled(false);
				m_PartTable.setEnabled(false);
				m_HistoryTable.setEnabled(true);
				
				m_ErrorTable.setBackground(this.getBackground());
				m_PartTable.setBackground(this.getBackground());
				m_HistoryTable.setBackground(Color.WHITE);
				m_Comments.setBackground(this.getBackground());
				m_spError.getViewport().setBackground(this.getBackground());
				m_spParts.getViewport().setBackground(this.getBackground());
				m_spHistory.getViewport().setBackground(m_HistoryTable.getBackground());				
				
				// Edit is offered only when a history row is selected.
				if (m_HistoryTable.getSelectedRow() > -1) 
					setButtonStates(buttonStates.NEW_EDIT_ENABLED);
				else
					setButtonStates(buttonStates.NEW_ENABLED);
			}
			else if ((state == guiState.EDIT_PRESSED) || (state == guiState.NEW_PRESSED))
			{				
				m_UserName.setEditable(false);
				m_Date.setEditable(false);
				m_RepairLengthCombo.setEnabled(true);
				m_Comments.setEditable(true);
				m_TypeCombo.setEnabled(true);
				m_ErrorTable.setEnabled(true);
				m_PartTable.setEnabled(true);
				m_HistoryTable.setEnabled(false);
				
				m_ErrorTable.setBackground(Color.WHITE);
				m_PartTable.setBackground(Color.WHITE);
				m_HistoryTable.setBackground(this.getBackground());
				m_Comments.setBackground(Color.WHITE);
				m_spError.getViewport().setBackground(m_ErrorTable.getBackground());
				m_spParts.getViewport().setBackground(m_PartTable.getBackground());
				m_spHistory.getViewport().setBackground(this.getBackground());
                if (state == guiState.EDIT_PRESSED)
				  setButtonStates(buttonStates.SAVE_CANCEL_ENABLED);
                else if (state==guiState.NEW_PRESSED)
                  setButtonStates(buttonStates.SAVE_CANCEL_CHBOXES_ENABLED);
			}
			
			m_guiState = state;
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("MaintenancePanel: setGUIState(): ");
			RxLogWriter.writeStackTrace(e);
			e.printStackTrace();				  
		}
	}
	
	/**
	 * Enables buttons and reset check boxes for a button state. New, Edit, Save and Cancel each
	 * toggle independently of the others. The reset check boxes are enabled only for a new entry,
	 * since updates never send reset flags.
	 */
	private void setButtonStates(buttonStates states)
	{	
		boolean hasRights = false;
		
		if(m_curUser!=null)
		{
			hasRights = m_curUser.hasPermission(144);
		}
	
		// Without permission 144, or for NOTHING_ENABLED, every button and check box is disabled
		// whatever state was requested.
		if(hasRights && (states!=buttonStates.NOTHING_ENABLED))
		{
			if (states==buttonStates.SAVE_CANCEL_CHBOXES_ENABLED)
			{
				m_CancelButton.setEnabled(true);
				m_SaveButton.setEnabled(true);
				m_EditButton.setEnabled(false);
				m_NewButton.setEnabled(false);
				m_AddEventsButton.setEnabled(true);
				m_RemoveEventsButton.setEnabled(true);
				m_AddPartsButton.setEnabled(true);
				m_RemovePartsButton.setEnabled(true);
				m_cbAll.setEnabled(true);
				m_cbOpLight.setEnabled(true);
				m_cbUnit.setEnabled(true);					
			}
			else if (states==buttonStates.SAVE_CANCEL_ENABLED)
			{
				m_CancelButton.setEnabled(true);
				m_SaveButton.setEnabled(true);
				m_EditButton.setEnabled(false);
				m_NewButton.setEnabled(false);
				m_AddEventsButton.setEnabled(true);
				m_RemoveEventsButton.setEnabled(true);
				m_AddPartsButton.setEnabled(true);
				m_RemovePartsButton.setEnabled(true);
				m_cbAll.setEnabled(false);
				m_cbOpLight.setEnabled(false);
				m_cbUnit.setEnabled(false);					
			}
			else if (states == buttonStates.NEW_ENABLED)
			{
				m_CancelButton.setEnabled(false);
				m_SaveButton.setEnabled(false);
				m_EditButton.setEnabled(false);
				m_NewButton.setEnabled(true);
				m_AddEventsButton.setEnabled(false);
				m_RemoveEventsButton.setEnabled(false);
				m_AddPartsButton.setEnabled(false);
				m_RemovePartsButton.setEnabled(false);
				m_cbAll.setEnabled(false);
				m_cbOpLight.setEnabled(false);
				m_cbUnit.setEnabled(false);					
			}
			else if (states == buttonStates.NEW_EDIT_ENABLED)
			{		
				m_CancelButton.setEnabled(false);
				m_SaveButton.setEnabled(false);
				m_EditButton.setEnabled(true);
				m_NewButton.setEnabled(true);
				m_AddEventsButton.setEnabled(false);
				m_RemoveEventsButton.setEnabled(false);
				m_AddPartsButton.setEnabled(false);
				m_RemovePartsButton.setEnabled(false);
				m_cbAll.setEnabled(false);
				m_cbOpLight.setEnabled(false);
				m_cbUnit.setEnabled(false);					
			}
			else if (states == buttonStates.ALL_ENABLED)
			{		
				m_CancelButton.setEnabled(true);
				m_SaveButton.setEnabled(true);
				m_EditButton.setEnabled(true);
				m_NewButton.setEnabled(true);
				m_AddEventsButton.setEnabled(true);
				m_RemoveEventsButton.setEnabled(true);
				m_AddPartsButton.setEnabled(true);
				m_RemovePartsButton.setEnabled(true);
				m_cbAll.setEnabled(true);
				m_cbOpLight.setEnabled(true);
				m_cbUnit.setEnabled(true);					
			}
		}
		else
		{		
			m_CancelButton.setEnabled(false);
			m_SaveButton.setEnabled(false);
			m_EditButton.setEnabled(false);
			m_NewButton.setEnabled(false);
			m_AddEventsButton.setEnabled(false);
			m_RemoveEventsButton.setEnabled(false);
			m_AddPartsButton.setEnabled(false);
			m_RemovePartsButton.setEnabled(false);
			m_cbAll.setEnabled(false);
			m_cbOpLight.setEnabled(false);
			m_cbUnit.setEnabled(false);					
		}
	}
}
