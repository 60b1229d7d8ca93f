/*
 * Shows two read-only contact tables: search results from the cloud service and the user's own
 * contacts, with buttons that move search rows into the contact list or mark contacts removed.
 * Enter in any search field, or the Search button, reads the trimmed field texts and queries
 * ICloudServices on a new thread; setContactSearchList then rebuilds the search table on the event
 * thread. Add and Remove change the shared m_contactList and pass it to
 * CloudSenderDlg.setContactList, while this panel's contact table is rebuilt only when
 * setContactList is called on it. Add and Remove both look up the selected row in the row arrays
 * that were last pushed to the table models.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import belsatec.cloud.CloudContact;
import belsatec.cloud.ICloudServices;
import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

public class CloudContactsPanel extends RxPanel {

	/**
	 * Column order here must match the cData indexes 0 to 4 built in setContactList and
	 * setContactSearchList; the last column holds "X" when the contact accepts reverse charges and
	 * is empty otherwise.
	 */
	private String[]						m_ContactHeaders 					= new String[] { RxText.L_NAME,
																					RxText.L_EMAIL,
																					RxText.L_COMPANY,
																					RxText.L_CITY,
																					ResBase.L_ACCEPTS_REVERSE_CHARGES };
	private ICloudServices					m_CloudServices;
	private CloudSenderDlg					m_cloudSenderDlg;
	/**
	 * The search table always uses the 775x148 size; the contact table uses it too, except in
	 * limited mode, where it takes the taller 775x500 size below.
	 */
	private Dimension						m_ImagesSize 						= new Dimension(775, 148);
	private Dimension						m_ImagesSize2 						= new Dimension(775, 500);
	private ContactTableModel				m_contactTableModel;
	private ContactTableModel				m_searchTableModel;
	private RxTable							m_ContactTable;
	private RxTable							m_SearchTable;
	private JPanel							m_contactPanel;
	private JPanel							m_searchPanel;
	private HintTextField					m_firstNameField;
	private HintTextField					m_lastNameField;
	private HintTextField					m_emailField;
	private HintTextField					m_companyField;
	private HintTextField					m_cityField;
	private List<CloudContact>				m_contactList;
	private List<CloudContact>				m_contactSearchList;
	/**
	 * Each array holds exactly the rows last given to its table model, so a selected table row
	 * index is also an index into it; onAddContact and onRemoveContact rely on this.
	 */
	String[][]								m_searchDataRows;
	String[][]								m_contactDataRows;
	/**
	 * When true, createGUI leaves out the whole search panel and the Remove button, so only the
	 * contact table is shown.
	 */
	boolean									m_limitedReceivers 					= false;

	public CloudContactsPanel(int nAxis, String strTitle, ICloudServices cloudServices, CloudSenderDlg cloudSenderDlg, boolean limitedReceivers) {
		super(nAxis, strTitle);
		m_CloudServices = cloudServices;
		this.m_cloudSenderDlg = cloudSenderDlg;
		this.m_limitedReceivers = limitedReceivers;
		createGUI();
	}

	public List<CloudContact> getContactList() {
		return m_contactList;
	}

	/**
	 * Keeps the given list itself, not a copy, so later add and remove edits act on the caller's
	 * list; contacts with status 3 stay in the list but get no table row.
	 */
	public void setContactList(List<CloudContact> contactList) {
		m_contactList = contactList;
		m_contactDataRows = new String[contactList.size()][5];
		int i = 0;
		for (CloudContact contact : contactList) {
			// status 3 marks a removed contact
			if (contact.getStatus() == 3) {
				continue; 
			}
			String[] cData = new String[5];
			cData[0] = contact.getAltName();
			cData[1] = contact.getAltEmail();
			cData[2] = contact.getAltCompany();
			cData[3] = contact.getAltCity();
			cData[4] = contact.isAcceptReversed() ? "X" : "";
			m_contactDataRows[i] = cData;
			i++;
		}
		// Trims the unused slots left by skipped contacts; for example 5 contacts with 2 of them
		// removed give 3 rows, so the array indexes line up with table rows.
		m_contactDataRows = Arrays.copyOf(m_contactDataRows, i);
		m_contactTableModel.setDataVector(m_contactDataRows, m_ContactHeaders);
		m_contactPanel.validate();
	}

	/**
	 * Called from the search thread, so the model rebuild is posted to the Swing event thread;
	 * m_searchDataRows is also replaced there, so onAddContact, which runs on that thread, never
	 * sees rows that differ from the table.
	 */
	public void setContactSearchList(final List<CloudContact> contactList) {
		this.m_contactSearchList = contactList;
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				m_searchDataRows = new String[contactList.size()][5];
				int i = 0;
				for (CloudContact contact : contactList) {
					String[] cData = new String[5];
					cData[0] = contact.getAltName();
					cData[1] = contact.getAltEmail();
					cData[2] = contact.getAltCompany();
					cData[3] = contact.getAltCity();
					cData[4] = contact.isAcceptReversed() ? "X" : "";
					m_searchDataRows[i] = cData;
					i++;
				}
				m_searchTableModel.setDataVector(m_searchDataRows, m_ContactHeaders);
				m_searchPanel.validate();
				
			}
		});
	}

	/**
	 * Builds the search section and the contacts section in a vertical panel; m_limitedReceivers
	 * decides whether the search section and the Remove button are added.
	 */
	private void createGUI() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.add(PanelFactory.createFillerY(10));
		m_searchPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_searchPanel.setBorder(new TitledBorder(ResBase.L_SEARCH_CONTACTS));
		JPanel searchPanelHor = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		searchPanelHor.setAlignmentX(1f);
		JPanel searchPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel searchPanelRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// One listener is shared by all five fields and the Search button, so pressing Enter in
		// any field runs the same search.
		ActionListener searchAction = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onSearchContacts();
			}
		};
		m_firstNameField = new HintTextField(25, 0, RxText.L_FIRST_NAME);
		m_firstNameField.setMaxLength(256);
		m_firstNameField.addActionListener(searchAction);
		searchPanelLeft.add(m_firstNameField);
		m_lastNameField = new HintTextField(25, 0, RxText.L_LAST_NAME);
		m_lastNameField.setMaxLength(256);
		m_lastNameField.addActionListener(searchAction);
		searchPanelLeft.add(m_lastNameField);
		m_emailField = new HintTextField(25, 0, RxText.L_EMAIL);
		m_emailField.setMaxLength(256);
		m_emailField.addActionListener(searchAction);
		searchPanelLeft.add(m_emailField);
		m_companyField = new HintTextField(25, 0, RxText.L_COMPANY);
		m_companyField.setMaxLength(256);
		m_companyField.addActionListener(searchAction);
		searchPanelLeft.add(m_companyField);
		m_cityField = new HintTextField(25, 0, RxText.L_CITY);
		m_cityField.setMaxLength(256);
		m_cityField.addActionListener(searchAction);
		searchPanelLeft.add(m_cityField);
		
		JButton searchButton = new JButton(RxText.L_SEARCH);
		searchButton.addActionListener(searchAction);
		searchButton.setAlignmentY(1f);
		searchButton.requestFocusInWindow();
		// The strut pushes the Search button down in the right-hand column, so it sits beside the
		// lower search fields.
		searchPanelRight.add(Box.createVerticalStrut(95));
		searchPanelRight.add(searchButton);
		
		searchPanelHor.add(searchPanelLeft);
		searchPanelHor.add(searchPanelRight);
		m_searchPanel.add(searchPanelHor);
		m_searchPanel.add(PanelFactory.createFillerY(10));
		JScrollPane searchScrollPane = createSearchTable();
		m_searchPanel.add(searchScrollPane);
		JPanel addButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton addButton = new JButton(ResBase.L_ADD_TO_CONTACTS);
		addButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onAddContact(e);
			}
		});
		addButtonPanel.add(Box.createHorizontalGlue());
		addButtonPanel.add(addButton);
		m_searchPanel.add(addButtonPanel);

		if (!m_limitedReceivers) {
			basePanel.add(m_searchPanel);
			basePanel.add(PanelFactory.createFillerY(14));
		}
		m_contactPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_contactPanel.setBorder(new TitledBorder(ResBase.L_MY_CONTACTS));
		JScrollPane contactScrollPane = createContactTable();
		m_contactPanel.add(contactScrollPane);
		JPanel removeButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton removeButton = new JButton(ResBase.L_REMOVE_CONTACT);
		removeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onRemoveContact();
			}
		});
		removeButtonPanel.add(Box.createHorizontalGlue());
		removeButtonPanel.add(removeButton);

		if (!m_limitedReceivers) {
			m_contactPanel.add(removeButtonPanel);
		}
		basePanel.add(m_contactPanel);
		add(basePanel);
		setVisible(true);
		validate();
	}

	/**
	 * Reads the field texts on the event thread before the worker starts; HintTextField returns an
	 * empty string while its hint is showing, so an untouched field is sent as "" and not as the
	 * hint text.
	 */
	private void onSearchContacts() {
		
		String sFirstName = m_firstNameField.getText().trim();
		String sLastName = m_lastNameField.getText().trim();
		String sEmail = m_emailField.getText().trim();
		String sCompany = m_companyField.getText().trim();
		String sCity = m_cityField.getText().trim();
		
		// Every search starts its own thread, so the slow service call does not block the UI; its
		// result reaches the table only through setContactSearchList.
		Thread searchThread = new Thread() {
			@Override
			public void run() {
				final List<CloudContact> contactSearch = m_CloudServices.searchContacts(sFirstName, sLastName, sEmail, sCompany, sCity);
				setContactSearchList(contactSearch);
			}
		};
		searchThread.start();
	}

	/**
	 * Does nothing without a selection. An existing contact with the same email, compared ignoring
	 * case, is not duplicated: a removed one has its status set to 1, and any other match is left
	 * as it is.
	 */
	private void onAddContact(ActionEvent e) {

		int selectedRow = m_SearchTable.getSelectedRow();
		if (selectedRow < 0) {
			return;
		}
		String name = m_searchDataRows[selectedRow][0];
		String email = m_searchDataRows[selectedRow][1];
		String company = m_searchDataRows[selectedRow][2];
		String city = m_searchDataRows[selectedRow][3];
		String acceptReversedStr = m_searchDataRows[selectedRow][4];
		// The flag is rebuilt from the "X" marker written into the search rows.
		boolean acceptReversed = acceptReversedStr.equalsIgnoreCase("X");
		boolean contactAlreadyInList = false;

		for (CloudContact contact : m_contactList) {
			if (contact.getAltEmail() != null && contact.getAltEmail().equalsIgnoreCase(email)) {
				// a previously removed contact is restored
				if (contact.getStatus() == 3) {
					contact.setStatus(1);
				}
				contactAlreadyInList = true;
				break;
			}
		}
		if (!contactAlreadyInList) {
			// A new contact is built only from the five table strings, so it carries nothing else
			// from the search result.
			CloudContact newContact = new CloudContact(name, email, company, city, acceptReversed);
			m_contactList.add(newContact);
		}
		// The updated list is handed to the dialog; this panel's own table is not rebuilt here.
		m_cloudSenderDlg.setContactList(m_contactList);
	}

	/**
	 * Marks the first contact whose email matches the selected row, ignoring case, with status 3
	 * and sets it dirty instead of deleting it, so the contact stays in the list; contacts with a
	 * null email are never matched.
	 */
	private void onRemoveContact() {

		int selectedRow = m_ContactTable.getSelectedRow();
		if (selectedRow < 0) {
			return;
		}
		String selectedEmail = m_contactDataRows[selectedRow][1];
		Iterator<CloudContact> contactIterator = m_contactList.iterator();
		while (contactIterator.hasNext()) {
			CloudContact contact = contactIterator.next();
			if (contact.getAltEmail() != null && contact.getAltEmail().equalsIgnoreCase(selectedEmail)) {
				contact.setStatus(3);
				contact.setDirty(true);
				break;
			}
		}
		m_cloudSenderDlg.setContactList(m_contactList);
	}

	private JScrollPane createSearchTable() {
		// Zero rows, so the model starts empty with the five header columns.
		String[][] data = new String[0][4];
		m_searchTableModel = new ContactTableModel(data, m_ContactHeaders);
		m_SearchTable = new RxTable(m_searchTableModel);
		m_SearchTable.setCursor(null);
		m_SearchTable.setPreferredScrollableViewportSize(m_ImagesSize);

		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_SearchTable.getBackground());
		sp.getViewport().add(m_SearchTable);
		sp.setPreferredSize(m_ImagesSize);
		sp.setMinimumSize(m_ImagesSize);
		sp.setMaximumSize(m_ImagesSize);
		sp.setSize(m_ImagesSize);
		sp.setCursor(null);

		// The click listener only prints to standard output; selection handling is done by the Add
		// button.
		MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				System.out.println("Search Contact selected ");
				
			}
		};
		m_SearchTable.addMouseListener(mouseListener);
		return sp;
	}

	private JScrollPane createContactTable() {
		String[][] data = new String[0][4];
		m_contactTableModel = new ContactTableModel(data, m_ContactHeaders);
		m_ContactTable = new RxTable(m_contactTableModel);
		m_ContactTable.setCursor(null);
		m_ContactTable.setPreferredScrollableViewportSize(m_ImagesSize);
		
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_ContactTable.getBackground());
		sp.getViewport().add(m_ContactTable);
		// Limited mode uses the taller size because the contact table is the only table shown.
		if (m_limitedReceivers) {
			sp.setPreferredSize(m_ImagesSize2);
			sp.setMinimumSize(m_ImagesSize2);
			sp.setMaximumSize(m_ImagesSize2);
			sp.setSize(m_ImagesSize2);
		} else {
			sp.setPreferredSize(m_ImagesSize);
			sp.setMinimumSize(m_ImagesSize);
			sp.setMaximumSize(m_ImagesSize);
			sp.setSize(m_ImagesSize);
		}
		sp.setCursor(null);
		
		MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				System.out.println("Contact selected ");
			}
		};
		m_ContactTable.addMouseListener(mouseListener);
		return sp;
	}
	
	/**
	 * Text field that shows its hint in gray while empty and unfocused; getText hides the hint, so
	 * callers see "" instead of the hint text.
	 */
	class HintTextField extends RxTextField implements FocusListener
	{
	    private final String hint;
	    private boolean showingHint;
	    private Color defaultColor;
	 
	    public HintTextField(int cols, int nFormat, final String hint) 
	    {
	    	super(cols, nFormat);
	        this.hint = hint;
	        this.showingHint = true;
	        this.defaultColor = super.getForeground();
	        // Called directly with a null event to put the hint in place before the listener is
	        // added; showingHint is already true, so getText returns "" and the hint gets set.
	        focusLost(null);
	        super.addFocusListener(this);
	    }
	 
	    @Override
	    public void focusGained(final FocusEvent e) 
	    {
	        // The emptiness test goes through the overridden getText, which is "" while the hint
	        // shows, so gaining focus clears the hint and restores the normal color.
	        if(this.getText().isEmpty()) {
	            super.setText("");
	            super.setForeground(defaultColor);
	            showingHint = false;
	        }
	    }
	    @Override
	    public void focusLost(final FocusEvent e) 
	    {
	        if(this.getText().isEmpty()) {
	            super.setText(hint);
	            super.setForeground(Color.GRAY);
	            showingHint = true;
	        }
	    }
	 
	    /**
	     * While the hint is displayed the real field text is the hint itself, so "" is returned
	     * instead.
	     */
	    @Override
	    public String getText() 
	    {
	        return showingHint ? "" : super.getText();
	    }
	}	
	/**
	 * Every cell reports non-editable, so table contents change only through setDataVector.
	 */
	class ContactTableModel extends DefaultTableModel {
		public ContactTableModel(String[][] data, String[] m_ContactHeaders) {
			super(data, m_ContactHeaders);
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

	};
}
