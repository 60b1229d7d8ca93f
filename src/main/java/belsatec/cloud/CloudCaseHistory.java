/*
 * Builds and refreshes a Swing panel that lists sent cloud cases: a table of case rows above a
 * read-only text area that shows the notes of the clicked row. createCaseHistoryPanel must run
 * first, because it creates the table, table panel and text area that the other methods use.
 * setSentCases turns CloudFileXML records into CCloudCase rows, decrypting the patient name and
 * notes with a per-case password. updateProgress later rewrites the status of rows whose file name
 * is a key in the shared progress map. Both refreshes detach the click listener while the table
 * data is replaced and reattach it afterwards.
 */
package belsatec.cloud;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import ralradex.tools.CloudFileXML;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.types.CCloudCase;

public class CloudCaseHistory {

	JPanel m_TablePanel = null;
	JPanel m_ImagesPanel = null;
	RxTable m_HistoryTable = null;
	JTextArea m_HistoryDetailTextArea;
	private ArrayList<CCloudCase> m_caseList = new ArrayList<CCloudCase>();
	MouseListener m_TableListener;
	
	private Dimension m_TextAreaSize = new Dimension(100, 50);
	private Dimension m_TableSize = new Dimension(100, 80);

	/**
	 * Maps a file name to an Integer upload percentage. setProgressMap stores the caller's map
	 * itself, so entries the caller adds later are seen here.
	 */
	private HashMap m_ProgressMap = new HashMap();
	/**
	 * True while setSentCases rebuilds the rows; updateProgress does nothing while it is set.
	 */
	private boolean m_TableUpdateOn = false;

	public CloudCaseHistory(Dimension tableSize, Dimension textAreaSize) {
		m_TableSize = tableSize;
		m_TextAreaSize = textAreaSize;
	}

	public String getFileName() {

		String filename = null;
		// Column 9 holds the case file name; null is returned when no row is selected.
		int selectedRow = m_HistoryTable.getSelectedRow();
		if (selectedRow > -1) {
			RxTableModel model = m_HistoryTable.getTableModel();
			filename = (String) model.getValueAt(selectedRow, 9);
		}
		return filename;
	}

	public void setDeletingState() {

		int selectedRow = m_HistoryTable.getSelectedRow();
		if (selectedRow > -1) {
			RxTableModel model = m_HistoryTable.getTableModel();
			// Column 1 holds the status text, and the notes area is emptied along with it.
			model.setValueAt(ResBase.L_DELETE_IN_PROGRESS, selectedRow, 1);
			model.fireTableDataChanged();
			m_HistoryTable.setModel(model);
			m_HistoryTable.onTableChanged();
			m_HistoryTable.validate();
			m_TablePanel.validate();
			m_HistoryDetailTextArea.setText("");
		}
	}

	public JPanel createCaseHistoryPanel(Dimension textAreaSize) {
		JPanel basePanel = PanelFactory.createEmptyPanel(1);

		m_TablePanel = PanelFactory.createEmptyPanel(1);
		m_TablePanel.setCursor(null);

		// Array of data to create the table with:
		String[][] columnHeaders = { { ResImg.L_CloudCasePatientName, "1" },
				{ ResImg.L_CloudCaseStatus, "1" },
				{ ResImg.L_CloudCaseReceiverEmail, "1" },
				{ ResImg.L_CloudCaseCreateDate, "1" },
				{ ResImg.L_CloudCaseCreateTime, "1" },
				{ ResImg.L_CloudCaseDownloadDate, "1" },
				{ ResImg.L_CloudCaseDownloadTime, "1" },
				{ ResImg.L_CloudCaseFileSize, "1" },
				{ ResImg.L_CloudCaseNotes, "1" },
				{ ResImg.L_CloudCaseName, "0" },
				{ ResImg.L_CloudCasePW, "0" }, { "EncMethod", "0" } };

		// Each header entry is a label and a flag, both passed to TableModelCloudCase. Their order
		// fixes the column indexes read elsewhere: 1 is status, 8 is notes and 9 is file name.
		TableModelCloudCase tableModel = new TableModelCloudCase(columnHeaders,
				null);
		m_HistoryTable = new RxTable(tableModel);
		m_HistoryTable.setCursor(null);
		m_HistoryTable.setPreferredScrollableViewportSize(m_TableSize);
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_HistoryTable.getBackground());
		sp.getViewport().add(m_HistoryTable);
		sp.setPreferredSize(m_TableSize);
		sp.setCursor(null);

		m_TablePanel.add(sp);
		
		m_TableListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int selectedRow = m_HistoryTable.getSelectedRow();
				if (selectedRow < 0)
					return;

				RxTableModel model = m_HistoryTable
						.getTableModel();

				// Column 8 holds the decrypted case description.
				String desc = (String) model.getValueAt(selectedRow, 8);
				m_HistoryDetailTextArea.setText(desc);

			}
		};

		m_HistoryTable.addMouseListener(m_TableListener);

		// ********** Assemble panel

		basePanel.add(m_TablePanel);
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);

		JPanel notesPanel = PanelFactory
				.createEmptyPanel(1);
		JScrollPane scrPanel = new JScrollPane();
		m_HistoryDetailTextArea = new JTextArea(10, 50);
		// A given size fixes the scroll pane's minimum, maximum and current size, but its
		// preferred size is then overwritten below with the constructor's text area size.
		if (textAreaSize != null) {
			scrPanel.setPreferredSize(textAreaSize);
			scrPanel.setMinimumSize(textAreaSize);
			scrPanel.setMaximumSize(textAreaSize);
			scrPanel.setSize(textAreaSize);
		}

		m_HistoryDetailTextArea.setEditable(false);
		scrPanel.getViewport().add(m_HistoryDetailTextArea);
		scrPanel.setPreferredSize(m_TextAreaSize);
		notesPanel.add(scrPanel);

		basePanel.add(PanelFactory.createSeparatorY());
		basePanel.add(notesPanel);

		return basePanel;
	}

	/**
	 * Server timestamp of the list now shown; -1 until a positive timestamp arrives.
	 */
	private Long m_caseListTimestamp = -1L;

	public void setSentCases(ArrayList<CloudFileXML> filesToShow,
			String privateKey, long newCaseListTimestamp) {
		m_TableUpdateOn = true;
		
		m_HistoryTable.removeMouseListener(m_TableListener);
		
		// The list is rebuilt when the timestamp differs or nothing is cached, with the Long field
		// unboxed for the comparison. A timestamp of zero or less never replaces the stored one.
		// For example, stored 100 and new 0 rebuild the list but keep 100, so the next call with 0
		// rebuilds again.
		if (newCaseListTimestamp != m_caseListTimestamp
				|| m_caseList == null || m_caseList.isEmpty()) {
			m_caseListTimestamp = newCaseListTimestamp > 0 ? newCaseListTimestamp : m_caseListTimestamp;
			CCloudCase cCase = null;
			m_caseList = new ArrayList<CCloudCase>();
			String filename = null;
			for (CloudFileXML file : filesToShow) {
				try {
					cCase = new CCloudCase();
					filename = file.getFileName();
					int encMethod = file.getEncMethod();
					// The per-case password comes from the private key, file name and encryption
					// method, and it decrypts both the name and the description.
					String casePwd = CloudTools.createUniqueCasePassword(
							privateKey, filename, encMethod);

					String patientName = file.getPatientName();
					String decryptedName = "";
					if (patientName != null) {
						decryptedName = CloudTools.decryptString(patientName,
								casePwd, encMethod);
						if (decryptedName == null) {
							decryptedName = "***";
						}
					}
					String description = file.getCaseDescription();
					String decryptedDesc = "";
					if (description != null) {
						decryptedDesc = CloudTools.decryptString(description,
								casePwd, encMethod);
						if (decryptedDesc == null) {
							decryptedDesc = "***";
						}
					}
					// If either field fails to decrypt, both are shown as "***". A null field
					// stays an empty string and does not trigger this.
					if (decryptedName.equals("***")
							|| decryptedDesc.equals("***")) {
						decryptedName = decryptedDesc = "***";
					}
					cCase.setPatientName(decryptedName);
					cCase.setEmail(file.getReceiverEmail());

					int dateElem = file.getCreateDate();
					int timeElem = file.getCreateTime();
					String valDate = "";
					String valTime = "";
					// Date and time are formatted only when both are positive; otherwise empty
					// strings are shown, while the raw values are still stored.
					if (dateElem > 0 && timeElem > 0) {
						String[] val = RxTimeTools
								.formatDateAndTimeToLocalTimezone(dateElem,
										timeElem, "CST");
						valDate = val[0];
						valTime = val[1];
					}
					cCase.setCreateDate(valDate, dateElem);
					cCase.setCreateTime(valTime, timeElem);

					dateElem = file.getDownloadDate();
					timeElem = file.getDownloadTime();
					valDate = "";
					valTime = "";
					if (dateElem > 0 && timeElem > 0) {
						String[] val = RxTimeTools
								.formatDateAndTimeToLocalTimezone(dateElem,
										timeElem, "CST");
						valDate = val[0];
						valTime = val[1];
					}
					cCase.setDownloadDate(valDate, dateElem);
					cCase.setDownloadTime(valTime, timeElem);
					// The size string is parsed as a double and truncated, so "1536.9" becomes
					// 1536. A non-numeric string throws, and the catch below skips the case.
					int fileSize = (int) Double.valueOf(file.getFileSize())
							.doubleValue();
					int fileStatus = file.getFileStatus();
					cCase.setFileSize(fileSize);

					// Status codes are 2 uploaded, 1 transfer, 3 downloading, 4 downloaded and 6
					// deleting. Below 1 means created, or uploading with a percentage from the
					// progress map. Any other code leaves the status unset.
					if (fileStatus == 2) {
						cCase.setFileStatus(ResBase.L_UPLOADED);
					} else if (fileStatus < 1) {
						Integer progress = (Integer) m_ProgressMap
								.get(filename);
						if (progress != null) {
							cCase.setFileStatus(String
									.format(ResBase.L_UPLOADED+" %d%%.\n", progress.intValue()));
						} else {
							cCase.setFileStatus(ResBase.L_CASE_CREATED);
						}
					} else if (fileStatus == 1) {
						cCase.setFileStatus(ResBase.L_TRANSFER_IN_PROGRESS);
					} else if (fileStatus == 4) {
						cCase.setFileStatus(ResBase.L_DOWNLOADED);
					} else if (fileStatus == 3) {
						cCase.setFileStatus(ResBase.L_DOWNLOAD_IN_PROGRESS);
					} else if (fileStatus == 6) {
						cCase.setFileStatus(ResBase.L_DELETE_IN_PROGRESS);
					}
					cCase.setCaseDescription(decryptedDesc);
					cCase.setFileName(filename);
					cCase.setFilePW("None");
					// Added last, so a case whose processing throws is left out of the list
					// entirely.
					m_caseList.add(cCase);

				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Exception " + e.getClass()
							+ " occurred while reading case info.");
				}
			}
		}
		if (m_caseList.isEmpty())
			System.out.println("(DEBUG) case list empty!!!");
		
		m_HistoryTable.setTableData(m_caseList);
		m_HistoryTable.onTableChanged();
		
		m_HistoryTable.addMouseListener(m_TableListener);
		m_TableUpdateOn = false;
	}
	
	public void clearTable() {
		m_HistoryTable.setTableData(null);
	}

	public void setProgressMap(HashMap progressMap) {
		m_ProgressMap = progressMap;
	}

	/**
	 * Runs only while the table panel is visible and no rebuild is under way. For example, a map
	 * entry "case1" → 40 turns the matching row's status into the uploaded label followed by
	 * "40%".
	 */
	public void updateProgress() {

		if (m_TablePanel.isVisible() && !m_TableUpdateOn) {
			Iterator iterator = m_ProgressMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();

				for (CCloudCase cc : m_caseList) {
					if (key.equals(cc.getFileName())) {
						Integer progress = (Integer) m_ProgressMap.get(key);
						cc.setFileStatus(String.format(ResBase.L_UPLOADED + " %d%%\n",
								progress.intValue()));
					}
				}
			}
			m_HistoryTable.removeMouseListener(m_TableListener);
			m_HistoryTable.setTableData(m_caseList);
			m_HistoryTable.onTableChanged();
			m_HistoryTable.addMouseListener(m_TableListener);
		}
	}
}
