/*
 * Provides a modal dialog that searches patients by ID or by name, lists the matches in a table
 * and returns the chosen patient, or passes the chosen patients to a callback. The constructors
 * call init, which builds the GUI, sizes the dialog to the parent's width and makes the table
 * single-selection. Enter in the text field or the Find button runs onFind. onFind queries the
 * resource proxy, retries once with a trailing wildcard, filters locally when a Firebird database
 * is reported, and loads the table. OK or a double-click runs onOK, which maps the selected rows
 * back to m_PatientList, stores the result and disposes the dialog.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.res.ResBase;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Selection lookups index m_PatientList by table row number, so the list given to the table must
 * always be the one held in m_PatientList.
 */
public class PatientSelectionDlg extends RxDialog {
	/**
	 * Background of the criteria field: gray while searching by ID, light blue while searching by
	 * name (see selectionTypeChanged).
	 */
	private static final Color LIGHT_BLUE = new Color(242, 242, 255);
	private static final Color LIGHT_GRAY = new Color(245, 245, 245);

	// components
	private RxTextField m_NameOrIDField;
	/**
	 * Its selected index, IDX_ID or IDX_NAME, decides whether onFind treats the typed text as an
	 * ID or as a name.
	 */
	private JComboBox m_SelectionCombo;
	private DateComboBox m_DateOfBirthCombo;

	// fields
	private static final int IDX_ID = 0;
	/**
	 * Indexes into m_SelectionCombo; they must follow the order of labelStrings in create_GUI,
	 * which lists the ID label first.
	 */
	private static final int IDX_NAME = 1;

	/**
	 * Holds the last search result or the list given to setTableData; it is null until one of them
	 * runs, and getSelectedPatient then reports that nothing is selected.
	 */
	private AbstractList<CPatient> m_PatientList;
	private LinkedList<CUser> m_CUsers;
	private CUser m_CUser;
	/**
	 * Set by onOK; in multiple-selection mode it is the first selected row, or null when no row
	 * was selected.
	 */
	private CPatient m_SelectedPatient;

	// GUI controls
	private JPanel m_TablePanel;
	private RxTable m_PatientTable;

	// references
	private IResourceProxy m_ResourceProxy;
	/**
	 * Set only by the first constructor; when non-null, onOK hands the selected patients to it on
	 * a new thread.
	 */
	private IPatientSelection m_PatientSelection = null;
	private boolean m_StrictSelection = false;

	// constructors
	public PatientSelectionDlg(Frame frameParent, IResourceProxy resourceProxy, IPatientSelection patientSelection) {
		super(frameParent, ResResource.L_SELECT_PATIENT, true, true);
		init(frameParent, resourceProxy);
		m_PatientSelection = patientSelection;
	}

	public PatientSelectionDlg(Frame frameParent, IResourceProxy resourceProxy, boolean strictSelection) {
		super(frameParent, ResResource.L_SELECT_PATIENT, true, true);
		// This must be set before init, because create_GUI reads it to decide whether to show the
		// search row and whether to relabel Cancel.
		m_StrictSelection = strictSelection;
		if (m_StrictSelection) {
			// 一病患已存在同姓名。 将与所选患者联合使用，或作为新患者添加
			setHelpText(ResBase.L_PATIENT_WITH_SAME_NAME_ALREADY_EXISTS
					+ ". "
					+ ResBase.L_UNITE_WITH_SELECTED_PATIENT_OR_ADD_AS_NEW_PATIENT);
		}
		init(frameParent, resourceProxy);
	}

	/**
	 * Packs to the natural height first, then keeps that height while taking the parent frame's
	 * width.
	 */
	private void init(Frame frameParent, IResourceProxy resourceProxy) {
		m_ResourceProxy = resourceProxy;
		create_GUI();
		pack();
		m_NameOrIDField.requestFocusInWindow();
		int width = frameParent.getWidth();
		int height = this.getHeight();
		resizeDlg(frameParent, width, height);
		// Single selection is the default; a caller that later allows more rows switches onOK to
		// its multiple-selection branch.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public void setSelectionMode(int mode) {
		// Before create_GUI has run the table does not exist, so the call is ignored.
		if (m_PatientTable != null) {
			ListSelectionModel tableselectionmodel = m_PatientTable
					.getSelectionModel();
			tableselectionmodel.setSelectionMode(mode);
		}
	}

	public CPatient getSelectedPatient() {
		return m_SelectedPatient;
	}

	// Methods
	@Override
	protected int getHelpCode() {
		return 103;
	}

	@Override
	protected void onOK() {
		// get selected patient
		CPatient cpatient = getSelectedPatient(m_ButtonOK);
		// No row selected: getSelectedPatient has already shown a message, and the dialog stays
		// open so the user can choose.
		if (cpatient == null)
			return;

		m_SelectedPatient = cpatient;
		if (m_PatientSelection != null) {

			// In single selection mode the one selected patient goes to m_PatientSelection on a
			// separate thread, as the list does in multiple selection mode.
			if (ListSelectionModel.SINGLE_SELECTION == m_PatientTable
					.getSelectionModel().getSelectionMode()) {
				final LinkedList<CPatient> selected = new LinkedList<CPatient>();
				selected.add(cpatient);
				// The callback runs off the Swing event thread, and dispose below does not wait
				// for it to finish.
				new Thread(() -> m_PatientSelection.processPatientSelection(selected)).start();
			} else {
				// Collects every selected row in the order getSelectedRows returns; the first one
				// becomes the dialog's result.
				final LinkedList<CPatient> selected = getMultipleSelectedPatient(m_ButtonOK);
				if (!selected.isEmpty()) {
					m_SelectedPatient = selected.getFirst();
					//设置选择的病人列表及当前选择病人
					Thread patientProcessThread = new Thread(
							"PatientSelection_ProcessPatientSelectionThread "
									+ RxTimeTools.getDateTimeString()) {
						public void run() {
							m_PatientSelection
									.processPatientSelection(selected);
							System.out.println("patientProcessThread run() done");
						}
					};
					patientProcessThread.start();

				} else {
					m_SelectedPatient = null;
				}

			}

		}
		// Reached only after a patient was found, so closing with OK always leaves
		// m_SelectedPatient set in single-selection mode.
		dispose();
	}

	// private methods
	// create all the GUI components
	private void create_GUI() {
		// create fields
		// criteria field label
		String[] labelStrings = {
				ResResource.L_FIND_BY + " " + ResourceLabels.L_PersonID,
				ResResource.L_FIND_BY + " " + ResResource.L_NAME,
		};

		// criteria text field
		m_NameOrIDField = new RxTextField(32);
		m_NameOrIDField.setMaxLength(64);

		// listener to find with Enter
		Action actionFind = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onFind();
			}
		};
		m_NameOrIDField.addActionListener(actionFind);

		RxTextField[] RxTextFields = { m_NameOrIDField };
		m_Fields = RxTextFields;

		// field combo
		m_SelectionCombo = new JComboBox(labelStrings);
		m_SelectionCombo.setEditable(false);
		// Capping the maximum at the preferred size stops the X-axis BoxLayout from stretching the
		// combo across the row.
		m_SelectionCombo.setMaximumSize(m_SelectionCombo.getPreferredSize());
		m_SelectionCombo.setAlignmentX(LEFT_ALIGNMENT);
		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				selectionTypeChanged();
			}
		};
		m_SelectionCombo.addActionListener(action);
		// A JComboBox fires its action event on selection, so setting the index after the listener
		// is attached runs selectionTypeChanged and gives the field its ID-mode color from the
		// start.
		m_SelectionCombo.setSelectedIndex(IDX_ID);

		// combo panel
		JPanel inputPanel = PanelFactory
				.createEmptyPanel(BoxLayout.X_AXIS);
		inputPanel.add(m_SelectionCombo);
		// spacer
		inputPanel.add(PanelFactory.createFillerX());
		inputPanel.add(m_NameOrIDField);

		inputPanel.add(PanelFactory.createFillerX());
		// date combo (dates 1900-now)
		m_DateOfBirthCombo = new DateComboBox(1900,
				Calendar.getInstance().get(Calendar.YEAR), true);
		m_DateOfBirthCombo.setMaximumSize(m_DateOfBirthCombo
				.getPreferredSize());

		// add buttons
		JButton[] buttons = createButtons();

		for (int n = 0; n < buttons.length; n++) {
			inputPanel.add(PanelFactory.createFillerX());
			// A filler goes before each button to space it from the previous component.
			inputPanel.add(buttons[n]);
			if (n == 3) {
				inputPanel.add(Box.createHorizontalGlue());

			}
		}
		inputPanel.setCursor(null);

		// In strict mode the search row is left out, so the table can only show the candidates
		// supplied through setTableData.
		if (!m_StrictSelection)
			getContentPane().add(inputPanel);

		// user table
		m_TablePanel = PanelFactory
				.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null); // 设置光标为null
		String[] columnHeaders = { ResourceLabels.L_PersonID,
				ResourceLabels.L_LastName, ResourceLabels.L_FirstName,
				ResourceLabels.L_DateOfBirth, ResResource.L_AGE,
				ResourceLabels.L_Gender, ResResource.L_PHONE_NUMBER,
				ResResource.L_PROVIDER, ResResource.L_TYPE,ResResource.L_ASSIGNMENTS };
		// TableModelPatient receives the header labels and no data; rows arrive later through
		// setTableData.
		TableModelPatient tableModel = new TableModelPatient(
				columnHeaders, null);
		m_PatientTable = new RxTable(tableModel);
		m_PatientTable.setCursor(null); // 光标为null
		// add the table as a panel
		JScrollPane scrollPane = new JScrollPane();
		 //add the table to the scroll pane
		 scrollPane.getViewport().setBackground(m_PatientTable.getBackground());
		 scrollPane.getViewport().add(m_PatientTable);
		 scrollPane.setCursor(null); // 光标为null

		m_TablePanel.add(scrollPane);

		// 设置颜色
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		this.setBackground(LAFConstants.TAB_BLUE);

		// listener to select & exit with double-click
		MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click behaves exactly like OK, including the message shown when no row
				// is selected.
				if (e.getClickCount() == 2) {
					onOK();
				}
			}
		};
		m_PatientTable.addMouseListener(mouseListener);

		// put everything together
		getContentPane().add(PanelFactory.createFillerY());
		getContentPane().add(m_TablePanel);
		// Widths are taken after the table panel is added, so its preferred width already includes
		// the scroll pane.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		// add OK/Cancel buttons
		addOkCancelPanel();

		// change Cancel button to New Patient
		if (m_StrictSelection) {
			// 新病人
			m_ButtonCancel.setText(ResBase.L_NEW_PATIENT);
			// don't allow exit with X
			super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		}
	}

	private void selectionTypeChanged() {
		// Any index other than the two known ones leaves the field's color unchanged.
		int index = m_SelectionCombo.getSelectedIndex();
		if (index == IDX_ID) {
			m_NameOrIDField.setBackground(LIGHT_GRAY);
		} else if (index == IDX_NAME) {
			m_NameOrIDField.setBackground(LIGHT_BLUE);
		}
	}

	// Create buttons panel
	private JButton[] createButtons() {
		// listener to find with any button
		Action actionFind = new AbstractAction(RxText.L_FIND) {
			public void actionPerformed(ActionEvent e) {
				onFind();
			}
		};

		Action actionClear = new AbstractAction(RxText.L_CLEAR) {
			public void actionPerformed(ActionEvent e) {
				onClear();
			}
		};

		// buttons
		JButton buttonFind = new JButton(actionFind);
		JButton buttonClear = new JButton(actionClear);

		JButton[] buttons = { buttonFind, buttonClear };
		return buttons;
	}

	// helpers
	// get the selected patient for sure
	private CPatient getSelectedPatient(Component source) {
		int nIndex = m_PatientTable.getSelectedRow();
		if (nIndex >= 0 && m_PatientList != null) {
			CPatient cpatient = m_PatientList.get(nIndex);
			if (cpatient != null)
				return cpatient;
		}
		// in other cases, display error and return null
		JOptionPane.showMessageDialog(source,
				ResResource.MSG_PLEASE_SELECT_PATIENT, null,
				JOptionPane.CLOSED_OPTION);
		return null;
	}

	/**
	 * Never returns null: when m_PatientList is null it shows the message and returns an empty
	 * list.
	 */
	private LinkedList<CPatient> getMultipleSelectedPatient(Component source) {
		LinkedList<CPatient> patients = new LinkedList<CPatient>();

		if (m_PatientTable.getSelectedRowCount() >= 0 && m_PatientList != null) {

			int[] selectedIndexes = m_PatientTable.getSelectedRows();
			for (int i = 0; i < selectedIndexes.length; i++) {
				CPatient cpatient = m_PatientList.get(selectedIndexes[i]);
				patients.add(cpatient);
			}
			return patients;
		}

		JOptionPane.showMessageDialog(source,
				ResResource.MSG_PLEASE_SELECT_PATIENT, null,
				JOptionPane.CLOSED_OPTION);
		return patients;
	}

	// clear table and fields
	protected void onClear() {
		if (m_PatientTable != null)
			m_PatientTable.resetTable();
		clearFields();
	}

	// find
	protected void onFind() {
		boolean found = false;
		String title = ResResource.L_FIND_PATIENTS;
		boolean warnForSelectAll = (RxSettings.getGN(54, 0) == 1);

        String criteria = m_NameOrIDField.getText();
		// Only a null text is rejected; an empty string still searches, and in name mode it drops
		// the last-name filter and matches broadly.
		if (criteria == null) {
			// 请指定搜索条件
            String msg = ResResource.L_PLEASE_SPECIFY_CRITERIA;
            JOptionPane.showMessageDialog(this, msg, title,
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
		int index = m_SelectionCombo.getSelectedIndex();
		// new Person to apply some criteria on.
		Person person = new Person();
		// show busy cursor
		setCursor(UITools.WAIT_CURSOR);
		// The old rows are cleared before the query, so stale results do not stay visible while it
		// runs.
		m_PatientTable.setTableData(null);
		this.repaint(0);
		// 把*视为与sql搜索条件的%等效
		criteria = criteria.replaceAll("[*]", "%");
		// add the criterion
		if (index == IDX_ID) {
			person = PatientSelectionPanel.getPersonWithID(person, criteria);
		} else {
			person = PatientSelectionPanel.getPersonWithName(person, criteria);
			// 搜索字段为空时不按姓过滤
			if (criteria.length() == 0)
				person.setLastName(null);
		}
		try {
			// search is case sensitive only for IDs
			boolean caseSensitive = (index == IDX_ID);
			
			// get patients, check if Firebird
			String szDBPathName = null;
			boolean isFirebird = false;
			try {
				// Any exception from this probe is treated the same as a null result, which means
				// the database is not Firebird.
				szDBPathName = m_ResourceProxy.getFirebirdDBInfo();
			} catch (Exception e) {
				;
			}
			if (szDBPathName != null) {
				isFirebird = true;
			}

			// A server-side query is used only when a criteria object exists and the database is
			// not Firebird; otherwise every patient is fetched and the Firebird branch below
			// filters them in memory.
			if ((person != null) && (!isFirebird)) { // Use discrete query
				m_PatientList = m_ResourceProxy.selectCPatient(person,	caseSensitive, null);
			} else { // get all patients and search in list
				m_PatientList = m_ResourceProxy.getCPatients();
			}

			// If no result found, try with a '%%' added at the end of the last
			// name (wildcard)
			if (m_PatientList == null || m_PatientList.isEmpty()) {
				String strLastName = person.getLastName();
				if (strLastName != null && strLastName.length() > 0) {
					strLastName += "%%";
					person.setLastName(strLastName);

					m_PatientList = m_ResourceProxy.selectCPatient(person,
							caseSensitive, null);
				}
			}

			if (m_PatientList != null && !m_PatientList.isEmpty()) {
				if (m_PatientTable != null) {
					// **********************************************************************************
					// Apply match filtering on partial names / IDs when a
					// Firebird DB is used.
					// **********************************************************************************
					String strPatternLast = person.getLastName();
					String strPatternFirst = person.getFirstName();
					String strPatternID = PatientSelectionPanel.getIDText(person);

					// Name mode on Firebird: a patient is kept only if every non-null pattern
					// (last and first) is found somewhere in the matching name. The outer
					// condition guarantees at least one pattern, so bFound is true for each
					// patient that reaches the end of the loop.
					if (isFirebird
							&& (strPatternLast != null || strPatternFirst != null)
							&& index != IDX_ID) {
						String strRegExpLast = null;
						Pattern patternLast = null;

						String strRegExpFirst = null;
						Pattern patternFirst = null;

						if (strPatternLast != null) {
							// Doubled single quotes in the criterion are collapsed to one before
							// the regular expression is built.
							strRegExpLast = StrTools.makeRegExp(strPatternLast.replace("''", "'"));
							// UNICODE_CASE extends case-insensitive matching to non-ASCII letters.
							patternLast = Pattern.compile(strRegExpLast,
									Pattern.CASE_INSENSITIVE
											| Pattern.UNICODE_CASE);
						}
						
						if (strPatternFirst != null) {
							strRegExpFirst = StrTools
									.makeRegExp(strPatternFirst.replace("''", "'"));
							patternFirst = Pattern.compile(strRegExpFirst,
									Pattern.CASE_INSENSITIVE
											| Pattern.UNICODE_CASE);
						}

						AbstractList<CPatient> newPatList = new LinkedList<CPatient>();
						boolean bFound = false;

						for (CPatient cpatient : m_PatientList) {
							Person test = cpatient.getPerson();
							if (patternLast != null) {
								bFound = false;
								Matcher matcherLast = patternLast.matcher(test
										.getLastName());
								if (matcherLast.find()) {
									bFound = true;
								} else {
									continue;
								}
							}
							if (patternFirst != null) {
								bFound = false;
								Matcher matcherFirst = patternFirst
										.matcher(test.getFirstName());
								if (matcherFirst.find()) {
									bFound = true;
								} else {
									continue;
								}
							}
							
							if (bFound) {
								newPatList.add(cpatient);
							}
						}
						// Replace the original list with the filtered list
						m_PatientList = newPatList;
						
					} else if (isFirebird && strPatternID != null && index == IDX_ID) {
						String strRegExpID = null;
						Pattern patternID = null;
						strRegExpID = StrTools.makeRegExp(strPatternID);
						patternID = Pattern.compile(strRegExpID, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

						AbstractList<CPatient> newPatList = new LinkedList<CPatient>();
						boolean bFound = false;

						for (CPatient cpatient : m_PatientList) {
							Person test = cpatient.getPerson();
							if (patternID != null) {
								bFound = false;
								String testID = PatientSelectionPanel.getIDText(test);
								Matcher matcherLast = patternID.matcher(testID != null ? testID : "");
								if (matcherLast.find()) {
									bFound = true;
								} else {
									continue;
								}
							}
							
							if (bFound) {
								newPatList.add(cpatient);
							}
						}
						// Replace the original list with the filtered list
						m_PatientList = newPatList;
					}

					// **********************************************************
					m_PatientTable.setTableData(m_PatientList);
					found = true;
				}
			}
		} catch (Exception ex) {
			// hide busy cursor
			setCursor(null);
			// Any failure in the search or in the local filtering ends onFind here, after the
			// cursor has been reset and the error shown.
			String strTitle = RxText.T_ERR_DB;
			ex.printStackTrace();
			JOptionPane
					.showMessageDialog(
							this,
							"Failed to find patients\n\n"
									+ ex.getMessage(), strTitle,
							JOptionPane.ERROR_MESSAGE);
			return;
		}
		// 未找到病人时提示
		if (!found) {
			// Shown only when the server returned nothing, even after the wildcard retry.
			JOptionPane.showMessageDialog(this,
					ResResource.MSG_NO_PATIENTS_FOUND, title,
					JOptionPane.WARNING_MESSAGE);
		}
		// hide busy cursor
		setCursor(null);
		// repaint the dialog as point change does not seem to do so
		this.getContentPane().repaint();

	}

	/**
	 * Wraps each Person in a CPatient with no second argument, then replaces both m_PatientList
	 * and the table rows. This is needed in strict mode, where the search row is not shown; a null
	 * list is ignored.
	 */
	public void setTableData(LinkedList<Person> personList) {
		if (personList != null) {

			LinkedList<CPatient> pat = new LinkedList<CPatient>();
			for (Person p : personList) {

				pat.add(new CPatient(p, null));

			}
			m_PatientList = pat;

			m_PatientTable.setTableData(pat);
			setCursor(null);
			// repaint the dialog as point change does not seem to do so
			this.getContentPane().repaint();
		}
	}

}
