/*
 * Shows a patient's assignments in a table that cannot be edited. The given list feeds a
 * TableModelCAssignment with seven column headers, the table sits in a scroll pane, and OK only
 * closes the dialog.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CAssignment;
import solmetra.types.CPatient;

/**
 * Shows the providers a patient is assigned to, with the end date and primary flag of each
 * assignment.
 */
public class AssignmentViewDlg extends RxDialog {

	public AssignmentViewDlg(Frame frameParent, Component source, IResourceProxy resourceProxy, CPatient cpatient,
			ArrayList<CAssignment> cassignments) {
		// The title joins the assignments label with the patient's name, formatted by a stored
		// setting.
		super(frameParent, ResResource.L_ASSIGNMENTS_FOR_PATIENT + " " + cpatient.getName(RxSettings.getGN(51, 0)),
				true, true);

		String[] columnHeaders = { ResourceLabels.L_PersonID, ResourceLabels.L_Title, ResourceLabels.L_LastName,
				ResourceLabels.L_FirstName, ResResource.L_PHONE_NUMBER, ResourceLabels.L_EndDate,
				ResourceLabels.L_IsPrimary };
		TableModelCAssignment model = new TableModelCAssignment(columnHeaders, cassignments);
		RxTable table = new RxTable(model);
		JScrollPane scrollPane = new JScrollPane(table);
		// Paints the empty viewport area below the last row in the table's colour.
		scrollPane.getViewport().setBackground(table.getBackground());
		getContentPane().add(scrollPane);
		// Column widths are shared out from the scroll pane's preferred width, so the table must
		// already be inside the pane.
		model.setColumnWidths(scrollPane.getPreferredSize().width);
		addOkPanel(getContentPane());
		pack();
		// With no parent frame, the dialog is placed relative to the source component instead.
		setLocationRelativeTo(frameParent != null ? frameParent : source);
	}

	@Override
	protected void onOK() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
