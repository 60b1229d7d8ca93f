/*
 * Lets the user pick diagnostic events from a table that is filtered by a date range and an
 * event-type filter. The caller passes the full event list to setDiagnosticItems. Each change to
 * the from/until date combos or the filter combo reruns updateDiagnosticItems, which rebuilds the
 * table model from that list. OK copies the selected rows into m_selectedItems and sets return
 * value 0, while Cancel empties that list and sets 2. The caller then reads the result through
 * getSelectedDiagnosticItems.
 */
package vallanix.summaries;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import garrerex.DentalUnitEvent;

import belsatec.uikit.DateChangedEvent;
import belsatec.uikit.DateChangedListener;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import vallanix.diagnostics.DiagnosticItem;
import vallanix.diagnostics.ErrorFilters;
import vallanix.diagnostics.TableModelDiagnostics;
import vallanix.res.DiagResource;
import vallanix.res.ResourceLabels;

import ralradex.tools.RxLogWriter;

import solmetra.typesg.DiagnosticEvent;

public class DiagnEventDlg extends RxDialog implements DateChangedListener, ActionListener{

	/////////////////////////////////////////
	// constants
	/////////////////////////////////////////

	private final static int MIN_YEAR = 2005;
	/**
	 * Not final and static, so createUI overwrites it with the current year, and every instance
	 * shares that value.
	 */
	private static int MAX_YEAR = 2006;
	
	/////////////////////////////////////////
	// ui components
	/////////////////////////////////////////	
	
	private JPanel 					m_FilterPanel;
	private JPanel 					m_TablePanel;
	private JPanel    				m_BottomPanel;
	private JPanel  				m_ContentPane;
	private RxTable 				m_DiagnosticsTable;
	private TableModelDiagnostics 	m_model;
	
	private JLabel m_FromLabel;
	private JLabel m_UntilLabel;
	private JLabel m_ErrorLabel;
	
	private DateComboBox m_FromCombo;
	private DateComboBox m_UntilCombo;
	private JComboBox 	 m_ErrorFilterCombo;

	private JButton m_SelectAll;
	private JButton m_SelectNone;

	/** all diagnostic events in a uniform format */
	private LinkedList<DiagnosticItem> m_DiagnosticItems = new LinkedList<DiagnosticItem>();
	
	/** the selected diagnostic events */
	private LinkedList<DiagnosticItem> m_selectedItems = new LinkedList<DiagnosticItem>();

	/** table with filter names and error codes, used in the error filter comboBox */
	private Hashtable<String, LinkedList<Integer>> m_filterTable = ErrorFilters.getAllErrorFilters();
	
	////////////////////////////////////////
	// constructors
	/////////////////////////////////////////
	
	/**
	 * default constructor
	 * @param frameOwner
	 * @param title
	 */
	public DiagnEventDlg(Frame frameOwner, String title) {
		super(frameOwner, title, true, true);
		// Must run after the super constructor, because it takes the content pane and adds the
		// OK/Cancel panel to it.
		createUI();
	}
	
	/////////////////////////////////////////
	// public methods
	/////////////////////////////////////////	
	
	@Override
	public void onOK() {
		try{
			m_selectedItems.clear();			
			// Each selected row index is turned into an item through the model; if an exception
			// occurs, the dialog still closes with return value 0 and a partly filled list.
			int[] rows = m_DiagnosticsTable.getSelectedRows();
			for (int i=0;i<rows.length;i++){
				DiagnosticItem item = m_model.getItemAt(rows[i]);
				m_selectedItems.add(item);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// 0 means OK to callers, as opposed to 2 set by onCancel.
		m_ReturnValue = 0;
		setVisible(false);
	}

	@Override
	protected void onCancel() {
		m_selectedItems.clear();
		m_ReturnValue = 2;
		setVisible(false);
	}

	@Override
	protected int getHelpCode(){
		return 641;
	}
		
	/**
	 * inits the ui components and updates the dialog
	 */
	public void createUI(){

		/////////////////////////////////////////
		// init components
		/////////////////////////////////////////
		
		m_ContentPane = (JPanel)getContentPane();
		m_BottomPanel = PanelFactory.createEmptyPanel(1);
		Calendar today = Calendar.getInstance();
		// Set before setYearRange below, so both date combos offer the years from 2005 through the
		// current year.
		MAX_YEAR = today.get(Calendar.YEAR);
		
		m_TablePanel = PanelFactory.createEmptyPanel(1);
		final String[] columnHeaders = new String[]{
			ResourceLabels.L_EventDate,
			ResourceLabels.L_EventType,
			DiagResource.L_DIAGNOSTIC_CODE,
			DiagResource.L_DIAGNOSTIC_TEXT,
		};

		// Starts without data; rows appear only once setDiagnosticItems or a filter change calls
		// updateDiagnosticItems.
		m_model = new TableModelDiagnostics(columnHeaders, null);
		m_DiagnosticsTable = new RxTable(m_model);
		m_DiagnosticsTable.setRowSelectionAllowed(true);
		m_DiagnosticsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		JScrollPane sp = new JScrollPane();
		sp.setAutoscrolls(true);                           
		sp.getViewport().setBackground(m_DiagnosticsTable.getBackground());
		sp.getViewport().add(m_DiagnosticsTable);
		m_TablePanel.add(sp);
		
		// Caps the filter row at 60 px high so the container's layout cannot stretch it
		// vertically.
		m_FilterPanel = new JPanel(){
			public Dimension getMaximumSize(){
				return new Dimension(1000, 60);
			}
		};
		
		String[] filterNames = ErrorFilters.getErrorFilterNames();
				
		m_FromLabel = new JLabel(DiagResource.L_FROM_DATE);
		m_UntilLabel = new JLabel(DiagResource.L_UNTIL_DATE);
		m_ErrorLabel = new JLabel(DiagResource.L_EVENT_TYPE);

		m_ErrorFilterCombo = new JComboBox(filterNames); 
		m_ErrorFilterCombo.setEditable(false);
		m_ErrorFilterCombo.setPreferredSize(new Dimension(200, m_ErrorFilterCombo.getPreferredSize().height));
		// Shows every filter name in the popup without a scrollbar.
		m_ErrorFilterCombo.setMaximumRowCount(filterNames.length);
		
		m_FromCombo = new DateComboBox(false);	// no time information
		m_UntilCombo = new DateComboBox(false);	// no time information
		
		m_FromCombo.setYearRange(MIN_YEAR, MAX_YEAR);
		m_UntilCombo.setYearRange(MIN_YEAR, MAX_YEAR);
		// Both combos start at today, so at first only events dated today pass the date check.
		// These calls happen before the date listeners are registered below, so they do not
		// trigger a table update.
		m_FromCombo.setDate(Calendar.getInstance());
		m_UntilCombo.setDate(Calendar.getInstance());
		
		m_SelectAll = new JButton(DiagResource.L_SELECT_ALL);
		m_SelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSelectAll();
			}
		});

		m_SelectNone = new JButton(DiagResource.L_SELECT_NONE);
		m_SelectNone.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSelectNone();
			}
		});
		
		/////////////////////////////////////////
		// layout components
		/////////////////////////////////////////
		
		m_FromCombo.setMaximumSize(m_FromCombo.getPreferredSize());
		m_UntilCombo.setMaximumSize(m_UntilCombo.getPreferredSize());
		m_ErrorFilterCombo.setMaximumSize(m_ErrorFilterCombo.getPreferredSize());

		JComponent[] btns = {m_SelectAll,m_SelectNone};
		LayoutTools.makeSameSize(btns,(short)4);

		/////////////////////////////////////////
		// add listeners
		/////////////////////////////////////////

		m_FromCombo.addDateChangedListener(this);
		m_UntilCombo.addDateChangedListener(this);

		// The dialog's own actionPerformed handles this combo, so any filter choice refilters the
		// table.
		m_ErrorFilterCombo.addActionListener(this);
		
		/////////////////////////////////////////
		// put it together
		/////////////////////////////////////////
			
		m_FromLabel.setAlignmentY(CENTER_ALIGNMENT);
		m_UntilLabel.setAlignmentY(CENTER_ALIGNMENT);
		m_ErrorLabel.setAlignmentY(CENTER_ALIGNMENT);
		
		m_FromCombo.setAlignmentY(CENTER_ALIGNMENT);
		m_UntilCombo.setAlignmentY(CENTER_ALIGNMENT);
		m_ErrorFilterCombo.setAlignmentY(CENTER_ALIGNMENT);
		
		m_SelectAll.setAlignmentY(CENTER_ALIGNMENT);
		m_SelectNone.setAlignmentY(CENTER_ALIGNMENT);
		
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(m_ErrorLabel);
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(m_ErrorFilterCombo);
		m_FilterPanel.add(PanelFactory.createFillerX());
		
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(m_FromLabel);
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(m_FromCombo);
		m_FilterPanel.add(PanelFactory.createFillerX());
		
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(m_UntilLabel);
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(m_UntilCombo);
		m_FilterPanel.add(PanelFactory.createFillerX());
		
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(m_SelectAll); 	
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(m_SelectNone);
		m_FilterPanel.add(PanelFactory.createFillerX());
		m_FilterPanel.add(PanelFactory.createFillerX());
		
		m_FilterPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_TablePanel.setAlignmentX(LEFT_ALIGNMENT);
		
		//add some elements
		m_BottomPanel.add(m_FilterPanel);
		m_BottomPanel.add(m_TablePanel);
		
		m_BottomPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		m_ContentPane.add(m_FilterPanel);
		m_ContentPane.add(m_TablePanel);
		
		addOkCancelPanel(m_ContentPane);
		
		//all components need to be initialized before the size is calculated
		pack();
	}
	
	/**
	 * select all entries in the table
	 */
	private void onSelectAll(){
		try{
			int rowCount = m_model.getRowCount();  
			// An empty table is skipped so that no interval ending at -1 is requested.
			if(rowCount > 0){
				m_DiagnosticsTable.setRowSelectionInterval(0, rowCount - 1);
			}			
		}catch(Exception e){
			RxLogWriter.writeLogMsg("DiagnEventDlg: OnSelectAll(): ");
			RxLogWriter.writeStackTrace(e);
		}
	}

	/**
	 * deselect all entries in the table
	 */
	private void onSelectNone(){
		try{
			int rowCount = m_model.getRowCount();  
			// Same empty-table guard as in onSelectAll.
			if(rowCount > 0){
				m_DiagnosticsTable.removeRowSelectionInterval(0, rowCount - 1);
			}			
		}catch(Exception e){
			RxLogWriter.writeLogMsg("DiagnEventDlg: onSelectNone(): ", e);
			RxLogWriter.writeStackTrace(e);
		}		
	}
	
	/**
	 * comboboxes for time filter changed
	 */
	public void dateChanged(DateChangedEvent event) {	
		//update table
		updateDiagnosticItems();
	}

	/**
	 * event filter combobox changed
	 */
	public void actionPerformed(ActionEvent e) {
		updateDiagnosticItems();
	}

	/**
	 * sets the list of diagnostic items and updates the table
	 * @param list
	 */
	public void setDiagnosticItems(LinkedList<DiagnosticItem> list){
		// Keeps the caller's list rather than a copy and filters it at once. A null list makes the
		// loop in updateDiagnosticItems throw, which is caught and logged, and the table is left
		// unchanged.
		m_DiagnosticItems = list;
		updateDiagnosticItems();
	}
	
	@Override
	public void setVisible(boolean visible){
		try{
			if(visible){
				// Resets the event-type filter to its all entry each time the dialog is shown.
				// JComboBox fires an action event on setSelectedItem, so this also refilters the
				// table through actionPerformed.
				m_ErrorFilterCombo.setSelectedItem(ErrorFilters.STR_ERROR_ALL);
			}			
		}catch(Exception ignore){

		}
		super.setVisible(visible);		
	}
	
	/**
	 * returns all selected items
	 * @return
	 */
	public LinkedList<DiagnosticItem> getSelectedDiagnosticItems() {	
		return m_selectedItems;
	}

	/////////////////////////////////////////
	// private methods
	/////////////////////////////////////////	
	
	/**
	 * helper function, tests, if the event e occurs in the errors list 
	 * @param errors
	 * @return
	 */
	private boolean eventFilter(LinkedList<Integer> errors, DiagnosticEvent e){
		// Linear search of the codes; a null list leaves the result false, so the event is
		// dropped. For example, errors [10, 20] with diagnostic code 20 gives true.
		boolean result = false;
		if(errors != null){
			for(int err : errors){
				if(e.getDiagnosticCode() == err){
					result = true; break;
				}
			}
		}
		return result;
	}
	
	/**
	 * updates the tablemodel according to the selection in the filter list
	 */
	private void updateDiagnosticItems(){
		try{
			//get all selected filters and update the table data
			LinkedList<DiagnosticItem> toTableList = new LinkedList<DiagnosticItem>();
			// Dates are compared as plain ints from the combos and from the events, with both
			// bounds inclusive, so equal from and until dates keep only that one day.
			int iFrom   = m_FromCombo.getDateInt();
			int iUntil  = m_UntilCombo.getDateInt();
			
			//get specific types of events from filter
			String strFilter = (String)m_ErrorFilterCombo.getSelectedItem();
			LinkedList<Integer> errors = m_filterTable.get(strFilter);
			// An unknown filter name becomes an empty code list. Condition events are then all
			// rejected, but the help filter still works because it compares the name and ignores
			// the codes.
			if(errors == null){
				errors = new LinkedList<Integer>();
				System.out.println("DiagnosticsEventDlg: updateDiagnosticItems(): failed to get filter");
			}
			
			//test all events
			for(DiagnosticItem item : m_DiagnosticItems){
				// Items start as accepted, and each later check can only reject them; none of them
				// re-accepts an item.
				boolean bAdd  = true; // default: add all
				
				/////////////////////////////////////////
				// get filter information before update
				/////////////////////////////////////////
				
				//don't show event DentalUnitEvent.WC_OPERATION_STATUS_CHANGED in the table (missleading)
				DiagnosticEvent event = item.getDiagnosticEvent();
				
				//check, if event is in time interval
				int iDate = event.getEventDate();
				// An event is dropped when it lies outside the inclusive from..until range; only
				// events inside it reach the type checks.
				if(iDate<iFrom || iDate>iUntil){
					bAdd = false;
				}

				
				if(bAdd){
					DentalUnitEvent.Types iType = event.getEventType();
					// The checks run in order. Status-changed events are always hidden. The help
					// filter keeps only HELP_CODE_CHANGED. Any other filter keeps only asserted or
					// negated condition events whose code is in its list, and every remaining type
					// is dropped. For example, with a filter whose codes are [5], an asserted
					// event with code 5 is shown and a negated one with code 7 is not.
					if(iType == DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED){
						bAdd = false;
					}else if(strFilter.equals(ErrorFilters.STR_HELP_EVENTS)){
						if(event.getEventType() != DentalUnitEvent.Types.HELP_CODE_CHANGED){
							bAdd = false;
						}
					}else if( (event.getEventType() == DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED) ||
							  (event.getEventType() == DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED)    ){
						// Delegates to eventFilter, which compares the event's diagnostic code
						// against the codes of the selected filter.
						if(!eventFilter(errors, event)){
							bAdd = false;
						}
					}else{ // all other events
						bAdd = false;
					}					
				}

				if(bAdd){
					toTableList.add(item);
				}
			}
			// The model is replaced before the change is fired, so the table repaints from the new
			// list. If an exception occurs earlier, the table keeps its previous rows.
			m_model.setData(toTableList);
			m_model.fireTableDataChanged();			
		}catch(Exception e){
			RxLogWriter.writeLogMsg("DiagnEventDlg: updateDiagnosticItems(): ");
			RxLogWriter.writeStackTrace(e);
			e.printStackTrace();
		}
	}
}
