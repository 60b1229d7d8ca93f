/*
 * Dialog that edits the query/retrieve settings of a DICOM application entity, built on the base
 * DICOM setup dialog. Three checkbox options and a delete-old-images option are stored as int
 * attributes, 1 for selected and 0 for not, together with a day count. addToGUI builds the
 * controls inside the base input panel, and initFields loads them from the entity. onOK writes
 * them back with getValues before the base dialog sends changed attributes to the server.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

public class DicomQRSetupDlg extends DicomSetupDlg
{
	private JCheckBox m_UseServerAETCheckBox;
	private JCheckBox m_OnlyForCurrentPatientCheckBox;
	private JCheckBox m_AutomaticForPmBridgeCheckBox;
	private JCheckBox m_DeleteOlderCB;
	private RxTextField m_DeleteDaysTF;
	
	public DicomQRSetupDlg(Frame owner, 
			Component source, 
			String title, 
			IImagingProxy imagingProxy,
			CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
		initDlg();
	}

	public DicomQRSetupDlg(JDialog owner, 
			Component source, 
			String title, 
			IImagingProxy imagingProxy,
			CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
		initDlg();
	}

	private void initDlg()
	{
		// The controls must exist before initFields loads values into them.
		addToGUI();
		initFields();
	}
	
	@Override
	protected void onCancel() 
	{
		dispose();
	}

	@Override
	protected void onOK() 
	{
		getValues();
		super.onOK();
	}
	
	private void addToGUI()
	{
		m_UseServerAETCheckBox = new JCheckBox(AdmText.L_USE_ROMEXIS_SERVER_AET);
		m_OnlyForCurrentPatientCheckBox = new JCheckBox(AdmText.L_ALLOW_ONLY_FOR_CURRENT_PATIENT);
		m_AutomaticForPmBridgeCheckBox = new JCheckBox(AdmText.L_AUTOMATIC_FOR_PMBRIDGE_PATIENT);
		
		JPanel imageDeletionPanelX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_DeleteOlderCB = new JCheckBox(AdmText.L_QR_DELETE_RETRIEVED_AFTER);
		m_DeleteDaysTF = new RxTextField(3, 4);
		// Configures the day field for whole numbers from 0 to 999.
		m_DeleteDaysTF.setMinValue(0.0);
		m_DeleteDaysTF.setMaxValue(999.0);
		m_DeleteDaysTF.setNumberOfDecimals(0);
		m_DeleteDaysTF.setHorizontalAlignment(JTextField.RIGHT);
		imageDeletionPanelX.add(m_DeleteOlderCB);
		imageDeletionPanelX.add(Box.createHorizontalGlue());
		imageDeletionPanelX.add(m_DeleteDaysTF);				
		JLabel daysLabel = new JLabel(AdmText.L_SC_DAYS);
		daysLabel.setMinimumSize(new Dimension(40, 0));
		daysLabel.setPreferredSize(new Dimension(40, 0));
		imageDeletionPanelX.add(daysLabel);
		imageDeletionPanelX.add(PanelFactory.createFillerX());
		
		// Keeps the day field enabled only while deletion is selected. initFields sets the same
		// state at load, because setSelected there does not fire this listener.
		m_DeleteOlderCB.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (m_DeleteOlderCB.isSelected()) {
					m_DeleteDaysTF.setEnabled(true);
				}
				else {
					m_DeleteDaysTF.setEnabled(false);
				}
			}
		});
		
		m_InputPanel.add(m_UseServerAETCheckBox);
		m_InputPanel.add(m_OnlyForCurrentPatientCheckBox);
		m_InputPanel.add(m_AutomaticForPmBridgeCheckBox);
		m_InputPanel.add(imageDeletionPanelX);		
		m_InputPanel.add(PanelFactory.createFillerY());
		pack();
	}

	private void initFields()
	{
		int value = m_CAe.getIntAttrib(CDicomAe.ATQR_USE_SERVER_AET);
		// Any stored value other than 1, such as -1 or 2, leaves the box unchecked.
		m_UseServerAETCheckBox.setSelected(value == 1);
		value = m_CAe.getIntAttrib(CDicomAe.ATQR_ONLY_FOR_CURRENT_PATIENT);
		m_OnlyForCurrentPatientCheckBox.setSelected(value == 1);
		value = m_CAe.getIntAttrib(CDicomAe.ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT);
		m_AutomaticForPmBridgeCheckBox.setSelected(value == 1);
		
		value = m_CAe.getIntAttrib(CDicomAe.ATQR_DELETE_OLD); 
		m_DeleteOlderCB.setSelected(value == 1);
		if (!m_DeleteOlderCB.isSelected()) {
			m_DeleteDaysTF.setEnabled(false);
		}
		else {
			m_DeleteDaysTF.setEnabled(true);
		}
		value = m_CAe.getIntAttrib(CDicomAe.ATQR_DELETE_AFTER_NDAYS);		
		// A stored -1 is replaced by the default deletion delay, so the field does not show -1.
		if (value == -1) {
			value = DcmConstants.DEFAULT_STORAGE_CMT_DELETION_DELAY;
		}
		m_DeleteDaysTF.setText(Integer.toString(value));
	}

	private void getValues()
	{
		// Each checkbox state is written on every OK, as 1 or 0, whether or not the user changed
		// it.
		int value = m_UseServerAETCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATQR_USE_SERVER_AET, value);
		value = m_OnlyForCurrentPatientCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATQR_ONLY_FOR_CURRENT_PATIENT, value);
		value = m_AutomaticForPmBridgeCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT, value);

		value = m_DeleteOlderCB.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(CDicomAe.ATQR_DELETE_OLD, value);
		// Empty or non-numeric text, for example "abc", falls back to the default delay instead of
		// blocking OK. The count is saved even when deletion is unchecked.
		value = DcmConstants.DEFAULT_STORAGE_CMT_DELETION_DELAY;
		try {
			value = Integer.parseInt(m_DeleteDaysTF.getText().trim());
		}
		catch (Exception ex) {
			value = DcmConstants.DEFAULT_STORAGE_CMT_DELETION_DELAY;
		}
		m_CAe.replaceAttribute(CDicomAe.ATQR_DELETE_AFTER_NDAYS, value);
	}
	
}
