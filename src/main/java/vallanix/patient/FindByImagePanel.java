/*
 * Provides a Swing panel that searches patients by image properties and makes the chosen patient
 * the application's active patient. The user picks an image type with radio buttons, enters
 * comment text and an exposure date range, and presses Find. onFindPatients sends these values to
 * the imaging proxy, attaches providers, filters by the current user's permission and fills the
 * table. m_PatientList holds the last result and is indexed by the table's selected row, so the
 * table must show it in the same order. Select or a double-click runs onSelect, which works out an
 * access reason, optionally confirms it in a dialog, then sets the active patient and notifies the
 * files service.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class FindByImagePanel extends RxPanel
{

	private static final Color LIGHT_BLUE = new Color(242,242,255);
	private static final Color LIGHT_GRAY = new Color(245, 245, 245);

	/**
	 * m_ButtonFind also anchors the access reason dialog opened in onSelect, and m_ButtonSelect
	 * anchors the prompt shown when no patient is selected.
	 */
	private JButton				m_ButtonFind;
	private JButton 			m_ButtonFindAssigned;
	private JButton				m_ButtonSelect;
	private DateComboBox		m_DateFromCombo;
	private DateComboBox		m_DateToCombo;
	private RxTextField			m_CommentsField;
	private JRadioButton[]		m_RBImageTypes;
	/**
	 * Holds the code of the last radio button clicked, from 0 to 5; it starts at 0 like the first
	 * button and is sent unchanged as the search's image type.
	 */
	private int					m_ImageType;

	/**
	 * Last search result after provider assignment and any ownership filter; null after a clear,
	 * in which case selecting shows a prompt instead of a patient.
	 */
	private AbstractList<CPatient>	m_PatientList;
	private LinkedList<CUser>		m_CUsers;
	/**
	 * Must be set through setUser before a search that returns rows, because onFindPatients reads
	 * its permission 54 to decide whether unowned patients are removed.
	 */
	private CUser					m_CUser;

	private JPanel			m_TablePanel;
	private RxTable			m_PatientTable;
	
	private IFiles			m_FilesService;
	private IResourceProxy	m_ResourceProxy;
	private IImagingProxy	m_ImagingProxy;
	private IRxApplication	m_App;


	public FindByImagePanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy,
			IFiles filesService)
	{
		super(BoxLayout.Y_AXIS, null);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		m_App = app;
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy = imagingProxy;
		m_FilesService = filesService;
		// create_GUI assigns every component the handlers use, so it has to finish before
		// revalidate lays the panel out.
		create_GUI();
		revalidate();
	}


	@Override
	public void setInitialFocus()
	{
		// Focus goes to the panel first and is then moved to the comments field, so typing starts
		// in the comments box.
		requestFocusInWindow();
		m_CommentsField.requestFocusInWindow();
	}


	/**
	 * Storing the user and then clearing the list, table and input fields ensures no rows found
	 * under another user stay visible.
	 */
	public void setUser(CUser cuser)
	{
		m_CUser = cuser;
		onClear();
		repaint();
	}


	public void setVisible(boolean b) // overridden
	{
		super.setVisible(b);
		if(b)
			m_CUsers = null;
	}


	/**
	 * Lays the panel out top to bottom: an input row holding the image types, the comments over
	 * the date range, and the buttons; a filler; then the scrolling patient table.
	 */
	private void create_GUI()
	{
		JPanel inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		inputPanel.setBackground(LAFConstants.TAB_BLUE);

		JPanel imageTypePanel = createImageTypePanel();
		inputPanel.add(imageTypePanel);
		inputPanel.add(PanelFactory.createFillerX());

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel commentsPanel = createCommentsPanel();
		JPanel datePanel = createDateRangePanel();
		panel.add(commentsPanel);
		panel.add(Box.createRigidArea(new Dimension(0, 4)));
		panel.add(datePanel);

		inputPanel.add(panel);
		inputPanel.add(PanelFactory.createFillerX());
		inputPanel.add(PanelFactory.createFillerX());
		JPanel buttonPanel = createButtonPanel();
		buttonPanel.setBackground(LAFConstants.TAB_BLUE);
		inputPanel.add(buttonPanel);

		add(inputPanel);
		add(PanelFactory.createFillerY());

		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null); // restore default

		String[] columnHeaders = {
			ResourceLabels.L_PersonID, ResourceLabels.L_LastName, ResourceLabels.L_FirstName,
			ResourceLabels.L_DateOfBirth, ResResource.L_AGE, ResourceLabels.L_Gender, ResResource.L_PHONE_NUMBER,
			ResResource.L_PROVIDER, ResResource.L_TYPE, ResResource.L_ASSIGNMENTS
		};

		TableModelPatient tableModel = new TableModelPatient(columnHeaders, null);
		m_PatientTable = new RxTable(tableModel);
		m_PatientTable.setCursor(null); // restore default

		JScrollPane sp = new JScrollPane();
		// The viewport takes the table's background so the empty area below the last row matches
		// the rows.
		sp.getViewport().setBackground(m_PatientTable.getBackground());
		sp.getViewport().add(m_PatientTable);
		sp.setCursor(null); // restore default
		m_TablePanel.add(sp);

		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		setBackground(LAFConstants.TAB_BLUE);

		// Allow the user to select a row by double clicking:
		MouseListener mouseListener = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Only a double click selects; single clicks just change the row selection.
				if(e.getClickCount() == 2)
					onSelect();
			}
		};

		m_PatientTable.addMouseListener(mouseListener);

		add(PanelFactory.createFillerY());
		add(m_TablePanel);
		// Column widths are derived from the table panel's preferred width, so this runs only
		// after the scroll pane has been added to it.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);

		setBorder(BorderFactory.createEmptyBorder(4,1,1,1));
	}


	private JPanel createDateRangePanel()
	{
		// Both combos offer years from 1900 to the current year plus a blank entry, and both start
		// at today's date, so an unchanged search has the same day as both bounds.
		int currentYear = RxTimeTools.getCurrentYear();
		m_DateFromCombo = new DateComboBox(1900, currentYear, true); // with blank entry
		m_DateToCombo = new DateComboBox(1900, currentYear, true); // with blank entry

		String[] labels = { ResResource.L_FROM, ResResource.L_TO };
		JComponent[] fields = { m_DateFromCombo, m_DateToCombo };
		JPanel panel = PanelFactory.createInputPanel(labels, fields, null);

		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		m_DateFromCombo.setDateInt(dateTime.m_Date);
		m_DateToCombo.setDateInt(dateTime.m_Date);

		panel.setBorder(BorderFactory.createTitledBorder(ResResource.L_EXPOSURE_DATE));
		return panel;
	}


	private JPanel createImageTypePanel()
	{
		String[] labels = { RxText.L_ANY, RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC,
				 RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };

		// Each button's action command carries its type code as text and the handler parses it
		// back, so clicking the third button sets m_ImageType to 2. labels and types must keep the
		// same length and order.
		int[] types = { 0, 1, 2, 3, 4, 5 };

		m_RBImageTypes = new JRadioButton[types.length];

		for(int i=0; i<types.length; i++)
		{
			Action action = new AbstractAction(labels[i])
			{
				public void actionPerformed(ActionEvent e)
				{
					String strCmd = e.getActionCommand();
					m_ImageType = Integer.parseInt(strCmd);
					repaint();
				}
			};

			action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(types[i]));
			m_RBImageTypes[i] = new JRadioButton(action);
		}

		return PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, m_RBImageTypes);
	}


	private JPanel createCommentsPanel()
	{
		m_CommentsField = new RxTextField(50);
		// The field shows about 50 columns but accepts up to 260 characters.
		m_CommentsField.setMaxLength(260);
		JPanel commentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		commentsPanel.add(m_CommentsField);

		commentsPanel.setBorder(BorderFactory.createTitledBorder(ResourceLabels.L_Comments));
		return commentsPanel;
	}


	public JPanel createButtonPanel()
	{
		Action action = new AbstractAction(RxText.L_FIND)
		{
			public void actionPerformed(ActionEvent e)
			{
				onFindPatients();
			}
		};

		m_ButtonFind = new JButton(action);

		action = new AbstractAction(RxText.L_SELECT)
		{
			public void actionPerformed(ActionEvent e)
			{
				onSelect();
			}
		};

		m_ButtonSelect = new JButton(action);

		action = new AbstractAction(RxText.L_CLEAR)
		{
			public void actionPerformed(ActionEvent e)
			{
				onClear();
			}
		};

		JButton buttonClear = new JButton(action);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(m_ButtonFind);
		panel.add(m_ButtonSelect);
		panel.add(buttonClear);

		JComponent[] buttons = { m_ButtonFind, m_ButtonSelect, buttonClear };
		// The three buttons are given one common size so they line up in their vertical column.
		LayoutTools.makeSameSize(buttons, (short) 1);

		panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0));
		return panel;
	}


	/**
	 * A positive access reason already on the patient is kept; otherwise the reason is 1 when the
	 * person's updated date is 0 or today, and 5 for any earlier date. For example, a patient with
	 * reason 0 last updated on an earlier day gets 5.
	 */
	protected void onSelect()
	{
		CPatient cpatient = getSelectedPatient(m_ButtonSelect);
		if(cpatient == null)
			return;

		int accessReason = 0;
		int updated = cpatient.getPerson().getUpdatedDate();
		RxDateTime dateTime = RxTimeTools.getRxDateTime();

		if(cpatient.getAccessReason() > 0)
			accessReason = cpatient.getAccessReason();
		else if(updated == 0 || updated == dateTime.m_Date)
			accessReason = 1;
		else
			accessReason = 5;

		// Check whether the "Access Reason" dialog is needed:

		boolean reasonNeeded = (RxSettings.getGN(53, 0) == 1);

		// When setting 53 is 1 the dialog opens preset with the computed reason and its choice
		// replaces it; cancelling returns before the active patient changes.
		if(reasonNeeded)
		{
			AccessReasonDlg reasonDlg = new AccessReasonDlg(m_App.getMainFrame(), m_ButtonFind, accessReason);
			reasonDlg.setVisible(true);
			if(reasonDlg.getReturnValue() != JOptionPane.OK_OPTION)
				return;

			cpatient.setAccessReason(reasonDlg.getReason());
		}
		else
			cpatient.setAccessReason(accessReason);

		// The reason is stored on the patient before it becomes active, and the files service is
		// told only after the switch.
		m_App.setActivePatient(cpatient);
		m_FilesService.patientSelected();
	}


	/**
	 * The selected row index is used directly as an index into m_PatientList, so this relies on
	 * the table rows staying in list order. With no selection, no list or a null entry it shows a
	 * prompt anchored at source and returns null.
	 */
	private CPatient getSelectedPatient(Component source)
	{
		int nIndex = m_PatientTable.getSelectedRow();

		if(nIndex >= 0 && m_PatientList != null)
		{
			CPatient cpatient = m_PatientList.get(nIndex);
			if(cpatient != null)
				return cpatient;
		}

		JOptionPane.showMessageDialog(source, ResResource.MSG_PLEASE_SELECT_PATIENT, null, JOptionPane.PLAIN_MESSAGE);
		return null;
	}


	protected void onClear()
	{
		// Dropping m_PatientList along with the rows keeps getSelectedPatient from returning a
		// patient that is no longer shown.
		if(m_PatientTable != null)
		{
			m_PatientList = null;
			m_PatientTable.resetTable();
		}

		clearFields();
		revalidate();
	}


	protected void onFindPatients()
	{
		String comments = m_CommentsField.getText();
		int dateFrom = m_DateFromCombo.getDateInt();
		int dateTo = m_DateToCombo.getDateInt();

		try
		{
			// The search result replaces m_PatientList even when it is null or empty. The table is
			// filled when there are results and cleared otherwise, so no old rows stay showing.
			m_PatientList = m_ImagingProxy.findPatientsByImageProperties(m_ImageType, dateFrom, dateTo, comments);

			if(m_PatientList != null && !m_PatientList.isEmpty() && m_PatientTable != null)
			{
				// Providers are matched against the application's user list without fetching it
				// from the server again.
				boolean getFromServer = false;
				ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(getFromServer));
				// The table is filled from m_PatientList after this filter, so row indexes and
				// list indexes keep matching for getSelectedPatient.
				if(!m_CUser.hasPermission(54))
					ResTools.removeNotOwned(m_CUser, m_PatientList);
				m_PatientTable.setTableData(m_PatientList);
			}
			else if(m_PatientTable != null)
				m_PatientTable.resetTable();
		}
		catch(Throwable e)
		{
			// Any Throwable from the search or from the steps after it is logged and then shown
			// with its message in an error dialog instead of being propagated.
			RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, e);
			String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
			JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}



}
