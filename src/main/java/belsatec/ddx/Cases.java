/*
 * Builds two Swing tables, one listing cases and one listing a case's files, and records the row
 * the user clicks so that listeners can read it through getters and the table map. Call
 * createCasesPanel before setCases, and createCaseInfoPanel before setCaseFiles, because the set
 * methods fill tables that the panel methods create. Call setAccounts before setCases, or the lab
 * column stays empty. A click on a case maps the lab name back to an ID through the same account
 * list, then fires a DDXChangeEvent.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

public class Cases {
	/**
	 * Holds the DDXChangeListener registrations that fireDDXChangeEvent notifies.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();
	
	/**
	 * Each of these lists is replaced by a new list on every call to setCases, setAccounts or
	 * setCaseFiles.
	 */
	private ArrayList<CCase> m_caseList = new ArrayList<CCase>();
	/**
	 * Used in both directions: ID to name by getAccountName, and name to ID by getAccountID.
	 */
	private ArrayList<CAccount> m_accountList = new ArrayList<CAccount>();
	private ArrayList<CCaseFile> m_caseFileList = new ArrayList<CCaseFile>();

	JPanel m_TablePanel = null;
	JPanel m_TableInfoPanel = null;

	RxTable m_CaseTable = null;
	RxTable m_CaseFilesTable = null;
	MouseListener m_TableListener;
	MouseListener m_TableFileListener;

	private Dimension m_TextAreaSize = new Dimension(100, 80);
	private Dimension m_TableSize = new Dimension(100, 80);

	/**
	 * Selection state is empty until the first click and is overwritten by each later click on the
	 * case table.
	 */
	private String m_caseID = "";
	private String m_labID = "";
	private String m_practiceID = "";
	private String m_patientName = "";
	private String m_patientID = "";
	private String m_caseStatus = "";
	private String m_updateDate = "";
	private String m_cancelDate = "";

	/**
	 * Filled by clicks on the case-file table.
	 */
	private String m_caseFileName = "";
	private String m_caseFileOriginator = "";
	/**
	 * Keys are caseID, labID, patientID, practiceID, patientName, updDate and cancelDate; the
	 * status is kept only in m_caseStatus.
	 */
	Map<String, String> m_tableMap = new HashMap<String, String>();
	  
	public Cases(Dimension tableSize, Dimension textAreaSize) {
		m_TableSize = tableSize;
		m_TextAreaSize = textAreaSize;
	}

	public String getCaseID() {
		return m_caseID;
	}

	public String getCaseStatus() {
		return m_caseStatus;
	}

	public String getPatientID() {
		return m_patientID;
	}
	
	public String getPatientName() {
		return m_patientName;
	}
	
	public String getLabID() {
		return m_labID;
	}
	
	public String getPracticeID() {
		return m_practiceID;
	}
	
	public String getUpdateDate() {
		return m_updateDate;
	}
	
	public String getCancelDate() {
		return m_cancelDate;
	}
	
	public String getCaseFileOriginator() {
		return m_caseFileOriginator;
	}

	public String getCaseFileName() {
		return m_caseFileName;
	}

	/**
	 * Returns the live map, so a caller holding it sees the values from later clicks.
	 */
	public Map<String, String> getTableMap(){
		return m_tableMap;
	}

	/**
	 * Only the visual selection is cleared; the stored case fields and map keep their last values.
	 */
	public void DeselectCaseSelection() {
	    if (m_CaseTable != null)
	    	m_CaseTable.clearSelection();
	}
	
	public JPanel createCasesPanel() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);

		// The click listener reads cells by position (0 ID, 1 status, 2 lab, 4 update, 5 cancel, 7
		// patient, 8 practice, 9 name), so reordering these headers changes what gets stored.
		String[][] columnHeaders = {
				{ ResImg.L_DDXCaseId, "1" }, 
				{ ResImg.L_DDXCaseStatus, "1" },
				{ ResImg.L_DDXCaseLabId, "1" },
				{ ResImg.L_DDXCaseAddDate, "1" },
				{ ResImg.L_DDXCaseUpdateDate, "1" },
				{ ResImg.L_DDXCaseCancelledDate, "1" },
				{ ResImg.L_DDXCaseCancelledBy, "1" },
				{ ResImg.L_DDXCasePatientExternalId, "1" },
				{ ResImg.L_DDXCasePracticeId, "1" },
				{ ResImg.L_DDXCasePatientName, "1" } };
		TableModelDDXCase tableModel = new TableModelDDXCase(columnHeaders, null);
		m_CaseTable = new RxTable(tableModel);
		m_CaseTable.setCursor(null);
		m_CaseTable.setPreferredScrollableViewportSize(m_TableSize);
		JScrollPane sp = new JScrollPane(); 
		sp.getViewport().setBackground(m_CaseTable.getBackground());
		sp.getViewport().add(m_CaseTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);
		m_TablePanel.add(sp);

		// Select case list
		m_TableListener = new MouseAdapter() {
			// Copies the clicked row into the selection fields and the map, then fires
			// CASE_SELECTED, so listeners that call the getters see the new row.
			public void mouseClicked(MouseEvent e) {
				int selectedRow = m_CaseTable.getSelectedRow();
				RxTableModel model = m_CaseTable.getTableModel();

				m_caseID = (String) model.getValueAt(selectedRow, 0);
				m_caseStatus = (String) model.getValueAt(selectedRow, 1);
				// The lab column shows an account name, because setCases swapped the ID for the
				// name; getAccountID reverses that.
				String labName = (String) model.getValueAt(selectedRow, 2);
				m_labID = getAccountID(labName);
				m_patientID = (String) model.getValueAt(selectedRow, 7);
				m_practiceID = (String) model.getValueAt(selectedRow, 8);  
				m_patientName = (String) model.getValueAt(selectedRow, 9);
				m_updateDate = (String) model.getValueAt(selectedRow, 4);
				m_cancelDate = (String) model.getValueAt(selectedRow, 5);
				
				m_tableMap.put("caseID", m_caseID);
				m_tableMap.put("labID", m_labID);
				m_tableMap.put("patientID", m_patientID);
				m_tableMap.put("practiceID", m_practiceID);
				m_tableMap.put("patientName", m_patientName);
				m_tableMap.put("updDate", m_updateDate);
				m_tableMap.put("cancelDate", m_cancelDate);

				fireDDXChangeEvent(DDXChangeEvent.CASE_SELECTED);
			}
		};

		// Add a mouse listener to the Table to trigger a table event.
		m_CaseTable.addMouseListener(m_TableListener);

		basePanel.add(m_TablePanel);
		// Runs after the scroll pane is added, so the panel's preferred width reflects the table
		// size.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		return basePanel;
	}
	
	public JPanel createCaseInfoPanel() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TableInfoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TableInfoPanel.setCursor(null);

		// The file listener reads column 0 as the file name and column 3 as the originator.
		String[][] columnHeaders = {
				{"Image Name", "1" }, 
				{"Created", "1" },
				{"Mime Type", "1" },
				{"Originator", "1" }, 
				{"Originator Name", "1" } };
		TableModelDDXCaseFile tableFilesModel = new TableModelDDXCaseFile(columnHeaders, null);
		m_CaseFilesTable = new RxTable(tableFilesModel);
		m_CaseFilesTable.setCursor(null);
		m_CaseFilesTable.setPreferredScrollableViewportSize(m_TableSize);
		
		// Select case files
		m_TableFileListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int selectedRow = m_CaseFilesTable.getSelectedRow();
				RxTableModel model = m_CaseFilesTable.getTableModel();
				
				m_caseFileName = (String) model.getValueAt(selectedRow, 0);
				m_caseFileOriginator = (String) model.getValueAt(selectedRow, 3);
				
				fireDDXChangeEvent(DDXChangeEvent.IMAGE_SELECTED);
			}
		};
		
		// Add a mouse listener to the Table to trigger a table event.
		m_CaseFilesTable.addMouseListener(m_TableFileListener);

		JScrollPane sp = new JScrollPane(); 
		sp.getViewport().setBackground(m_CaseFilesTable.getBackground());
		sp.getViewport().add(m_CaseFilesTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);
		m_TableInfoPanel.add(sp);

		basePanel.add(m_TableInfoPanel);
		
		return basePanel;
	}

	/*******************************************************************
	 * DDX event methods *
	 * **********************************/
	public void addDDXChangeListener(DDXChangeListener ccl) {
		// getListenerList alternates class and listener entries, so this scan compares ccl against
		// both kinds; a match returns without adding a duplicate.
		Object[] listeners = m_EventListeners.getListenerList();

		// look if this client is already listening to changes
		for (Object o : listeners) {
			if ( o.equals(ccl) ) {
				System.out.println("Accounts:DDXChangeListener:already a listener:" + ccl.getClass().getName());
				return;
			}
		}
		
		// add the listener
		m_EventListeners.add(DDXChangeListener.class, ccl);
	}
	public void removeCloudChangeListener(DDXChangeListener ccl) {
		m_EventListeners.remove(DDXChangeListener.class, ccl);
	}
	protected void fireDDXChangeEvent(int type) {
		try {
			DDXChangeEvent che=new DDXChangeEvent(this, type);

			Object[] listeners = m_EventListeners.getListenerList();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i]==DDXChangeListener.class)
				((DDXChangeListener)listeners[i+1]).ddxChangeActionPerformed(che);
			}
		}
		catch (Throwable e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Replaces the account list but does not redraw the case table, whose lab names were resolved
	 * when setCases last ran.
	 */
	public void setAccounts(ArrayList<AccountXML> accountsHidden) {

		CAccount cAccount = null;
		m_accountList = new ArrayList<CAccount>();

		for (AccountXML accountXML : accountsHidden) {
			cAccount = new CAccount();
			cAccount.setName(accountXML.getName());
			cAccount.setId(accountXML.getId());
			
			m_accountList.add(cAccount);
		}
		
	}
	
	/**
	 * Returns the name of the first account whose ID contains labID as a substring (for example,
	 * "12" matches an ID of "123"), or an empty string if none matches.
	 */
	private String getAccountName(String labID) {
		
		String labName = "";

		for (CAccount account: m_accountList) {
			if (account.getId().contains(labID)) {
				labName = account.getName();
				break;
			}
		}
		
		return labName;
	}

	private String getAccountID(String accountName) {
		
		String labName = "";

		for (CAccount account: m_accountList) {
			// The isEmpty check matters because contains("") is true for every name, which would
			// make an empty lab name match the first account.
			if (!accountName.isEmpty() && account.getName().contains(accountName)) {
				labName = account.getId();
				break;
			}
		}
		
		return labName;
	}
	
	public void setCases(ArrayList<CaseXML> casesToShow) {

		// Detaching the listener and reattaching it after the refill leaves exactly one
		// registration, the one made in createCasesPanel.
		m_CaseTable.removeMouseListener(m_TableListener);
		
		CCase cCase = null;
		m_caseList = new ArrayList<CCase>();

		for (CaseXML caseXML : casesToShow) {
			cCase = new CCase();
			cCase.setCase_id(caseXML.getCase_id());
			cCase.setStatus(caseXML.getStatus());
			// The lab ID is stored as the account name for display, so the accounts must already
			// be set.
			String labName = getAccountName(caseXML.getLab_id());
			cCase.setLab_id(labName);
			cCase.setAdd_date(caseXML.getAdd_date());
			cCase.setUpdate_date(caseXML.getUpdate_date());
			cCase.setCancelled_date(caseXML.getCancelled_date());
			cCase.setCancelled_by(caseXML.getCancelled_by());
			cCase.setPatient_external_id(caseXML.getPatient_external_id());
			cCase.setPractice_id(caseXML.getPractice_id());
			cCase.setPatient_name(caseXML.getPatient_name());
			
			m_caseList.add(cCase);
		}
		
		// The new data is handed to the table first, and onTableChanged then refreshes the view.
		m_CaseTable.setTableData(m_caseList);
		m_CaseTable.onTableChanged();
		m_CaseTable.addMouseListener(m_TableListener);
	}
	
	public void setCaseFiles(ArrayList<CaseFileXML> caseFiles) {
		
		CCaseFile cCase = null;
		m_caseFileList = new ArrayList<CCaseFile>();

		// A null list leaves m_caseFileList empty, so the file table is cleared.
		if (caseFiles != null) {
		for (CaseFileXML file : caseFiles) {
			cCase = new CCaseFile();
			cCase.setImage_name(file.getImage_name());
			cCase.setImage_created(file.getImage_created());
			cCase.setImage_mime(file.getImage_mime());
			cCase.setImage_originator(file.getImage_originator());
			cCase.setImage_originator_name(file.getImage_originator_name());
			
			m_caseFileList.add(cCase);
		}
		}
		
		m_CaseFilesTable.setTableData(m_caseFileList);
		m_CaseFilesTable.onTableChanged();
	}
	
}
