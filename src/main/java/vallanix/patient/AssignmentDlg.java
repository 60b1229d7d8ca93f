/*
 * The constructor builds the widgets in create_GUI and then fills the table through fillProviders,
 * which reads the group combo and the table, so that order is required. m_Providers is handed to
 * the table model as its row list, so a row index from the table is an index into m_Providers. OK
 * checks that a row is selected; in normal mode it calls saveAssignment and closes only if saving
 * succeeds, while in virtual mode it closes at once and leaves the work to the caller. getResult
 * maps the stored return value to a JOptionPane code.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.iadmin.AdmTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;

/**
 * Picks the provider(s) of a patient, optionally narrowed to the members of one group, and the
 * end date of the assignment. In normal mode OK stores the assignment of the one selected provider
 * as primary or secondary; in virtual mode several providers may be picked together with the ID
 * seed of the virtual patients, and the caller creates them.
 */
public class AssignmentDlg extends RxDialog {

	public RxTable m_ProviderTable;
	/** Providers shown in the table, in table row order. */
	public List<CPerson> m_Providers = new LinkedList<CPerson>();
	public RxTextField m_GroupSeed;
	public JCheckBox m_IncludeProvider;
	public DateComboBox m_ComboEndDate;

	private final IResourceProxy m_ResourceProxy;
	private final CPatient m_CPatient;
	private final boolean m_IsPrimary;
	private final LinkedList<CUser> m_CUsers;
	private final CUser m_CUser;
	private final boolean m_VirtualMode;
	private LinkedList<CGroup> m_Groups;
	private JComboBox m_GroupCombo;

	public AssignmentDlg(Frame frameParent, Component source, IResourceProxy resourceProxy, CPatient cpatient,
			boolean isPrimary, LinkedList<CUser> cusers, CUser cuser, String title, boolean virtualMode) {
		super(frameParent, title, true, true);
		m_ResourceProxy = resourceProxy;
		m_CPatient = cpatient;
		m_IsPrimary = isPrimary;
		// A null user list becomes empty, so filtering and lookups just find nothing.
		m_CUsers = cusers != null ? cusers : new LinkedList<CUser>();
		m_CUser = cuser;
		m_VirtualMode = virtualMode;
		// Any close other than a successful OK leaves this value, so getResult reports
		// CANCEL_OPTION.
		m_ReturnValue = IDCANCEL;

		create_GUI();
		fillProviders();
		pack();
		setLocationRelativeTo(frameParent != null ? frameParent : source);
	}

	/**
	 * @return JOptionPane.OK_OPTION when the dialog was closed with OK
	 */
	public int getResult() {
		return m_ReturnValue == IDOK ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION;
	}

	private void create_GUI() {
		m_Groups = AdmTools.getCGroups(this, m_ResourceProxy);
		// One slot more than the groups for the "any" entry at index 0; 3 groups give 4 names,
		// name n being group n-1. With no groups the combo holds only "any".
		String[] groupNames = new String[(m_Groups != null ? m_Groups.size() : 0) + 1];
		groupNames[0] = RxText.L_ANY;
		for (int n = 1; n < groupNames.length; n++) {
			groupNames[n] = m_Groups.get(n - 1).getGroup().getGroupName();
		}
		m_GroupCombo = new JComboBox(groupNames);
		m_GroupCombo.setEditable(false);
		// Each change of group refills the provider table.
		m_GroupCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fillProviders();
			}
		});

		m_ComboEndDate = new DateComboBox(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR),
				2100, true);
		m_ComboEndDate.setDateInt(0);

		m_GroupSeed = new RxTextField(16);
		m_GroupSeed.setMaxLength(Assignment.LEN_ExternalID - 3);
		m_IncludeProvider = new JCheckBox(ResResource.L_INCLUDE_PROVIDER_NAME);

		JComponent[] fields;
		String[] labels;
		if (m_VirtualMode) {
			fields = new JComponent[] { m_GroupCombo, m_ComboEndDate, m_GroupSeed, m_IncludeProvider };
			labels = new String[] { ResResource.L_ASSIGNMENT_PROVIDERS_BY_GROUP, ResResource.L_ASSIGNMENT_EXPIRY_DATE,
					ResResource.L_SEED_FOR_VIRTUAL_PATIENT, "" };
		}
		else {
			fields = new JComponent[] { m_GroupCombo, m_ComboEndDate };
			labels = new String[] { ResResource.L_ASSIGNMENT_PROVIDERS_BY_GROUP, ResResource.L_ASSIGNMENT_EXPIRY_DATE };
		}
		JPanel inputPanel = PanelFactory.createInputPanel(labels, fields, null);

		String[] columnHeaders = { ResourceLabels.L_PersonID, ResourceLabels.L_Title, ResourceLabels.L_LastName,
				ResourceLabels.L_FirstName, ResResource.L_PHONE_NUMBER };
		// The model gets the same list object, so fillProviders' changes appear after
		// onTableChanged; the cast holds because the field starts as a LinkedList.
		TableModelPerson model = new TableModelPerson(columnHeaders, (LinkedList<CPerson>) m_Providers);
		m_ProviderTable = new RxTable(model);
		// Normal mode stores one assignment, so only one row can be picked; virtual mode allows
		// several.
		m_ProviderTable.setSelectionMode(m_VirtualMode ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(m_ProviderTable);
		scrollPane.getViewport().setBackground(m_ProviderTable.getBackground());

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(inputPanel);
		panel.add(PanelFactory.createFillerY());
		panel.add(scrollPane);
		getContentPane().add(panel);
		model.setColumnWidths(scrollPane.getPreferredSize().width);
		addOkCancelPanel();
	}

	/**
	 * Lists the providers, or only those in the group chosen in the combo.
	 */
	private void fillProviders() {
		int idx = m_GroupCombo.getSelectedIndex();
		// Index 0 ("any") and -1 (nothing selected) give group ID 0, meaning no group filter;
		// index 2 maps to m_Groups entry 1.
		int groupID = idx > 0 ? m_Groups.get(idx - 1).getGroup().getGroupID() : 0;
		m_Providers.clear();
		for (CUser cuser : m_CUsers) {
			if (cuser.isProvider() && (groupID == 0 || cuser.isMember(groupID))) {
				m_Providers.add(cuser.getCPerson());
			}
		}
		// Old row indices would point at other persons after the refill, so the selection is
		// dropped.
		m_ProviderTable.clearSelection();
		m_ProviderTable.onTableChanged();
	}

	/**
	 * Returns null when no cached user has this person ID; callers then skip the cache update.
	 */
	private CUser getCUser(int personID) {
		for (CUser cuser : m_CUsers) {
			if (cuser.getPersonID() == personID) {
				return cuser;
			}
		}
		return null;
	}

	@Override
	protected void onOK() {
		int[] rows = m_ProviderTable.getSelectedRows();
		if (rows == null || rows.length == 0) {
			JOptionPane.showMessageDialog(this, ResResource.MSG_SELECT_PROVIDER, getTitle(),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Only rows[0] is used because normal mode allows a single selection; a failed save keeps
		// the dialog open.
		if (!m_VirtualMode && !saveAssignment(m_Providers.get(rows[0]))) {
			return;
		}
		m_ReturnValue = IDOK;
		dispose();
	}

	/**
	 * Stores the assignment of the patient to the provider. A primary assignment takes the place
	 * of the patient's current primary one.
	 */
	private boolean saveAssignment(CPerson provider) {
		int patientID = m_CPatient.getPersonID();
		// A provider already assigned to this patient is refused before any database call.
		if (m_CPatient.isAssignedTo(provider.getPersonID())) {
			JOptionPane.showMessageDialog(this, ResResource.E_ALREADY_ASSIGNED, getTitle(), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		Assignment primary = null;
		if (m_IsPrimary) {
			Assignment query = new Assignment();
			query.setPatientID(patientID);
			try {
				LinkedList<Assignment> assignments = m_ResourceProxy.selectAssignments(query);
				if (assignments != null) {
					for (Assignment assignment : assignments) {
						// If several assignments are marked primary, the last one in the list
						// wins.
						if (assignment.getIsPrimary() != 0) {
							primary = assignment;
						}
					}
				}
			}
			catch (Exception e) {
				// A failed lookup aborts, since going on would insert a second primary instead of
				// replacing the current one.
				RxLogWriter.writeLogMsg(ResResource.E_FIND_ASSIGNMENT, e);
				JOptionPane.showMessageDialog(this, ResResource.E_FIND_ASSIGNMENT + "\n" + e.getMessage(), RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Copying the old primary keeps the fields not set below; the copy goes to
		// updateAssignment together with the original.
		Assignment assignment = primary != null ? new Assignment(primary) : new Assignment();
		assignment.setPatientID(patientID);
		assignment.setProviderID(provider.getPersonID());
		assignment.setEndDate(m_ComboEndDate.getDateInt());
		assignment.setUpdatedBy(m_CUser.getPersonID());
		assignment.setIsPrimary(m_IsPrimary ? 1 : 0);
		Assignment saved;
		try {
			if (primary != null) {
				saved = m_ResourceProxy.updateAssignment(primary, assignment);
			}
			else {
				// Only a new assignment gets today as start date; an updated one keeps the copied
				// start date.
				assignment.setStartDate(RxTimeTools.getDateInt());
				saved = m_ResourceProxy.insertAssignment(assignment);
			}
		}
		catch (Exception e) {
			String msg = primary != null ? ResResource.E_UPDATE_ASSIGNMENT : ResResource.E_CREATE_ASSIGNMENT;
			RxLogWriter.writeLogMsg(msg, e);
			JOptionPane.showMessageDialog(this, msg + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// keep the cached users and the patient row in step with the database
		if (primary != null) {
			// The old primary provider's cached assignments for this patient are dropped so the
			// cache matches the replaced row.
			CUser oldProvider = getCUser(primary.getProviderID());
			if (oldProvider != null) {
				oldProvider.removeAssignments(patientID);
			}
		}
		CUser newProvider = getCUser(provider.getPersonID());
		if (newProvider != null) {
			// Falls back to the local object when the proxy returns no saved assignment.
			newProvider.addAssignment(saved != null ? saved : assignment);
		}
		// The patient's own provider fields follow the kind of assignment just stored.
		if (m_IsPrimary) {
			m_CPatient.setProvider(provider);
		}
		else {
			m_CPatient.addSecondaryProvider(provider);
		}
		return true;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
