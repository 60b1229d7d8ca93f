/*
 * Shows a patient's name in a fixed-size read-only field next to a button that opens a
 * PatientInfoDlg. setPatient updates both the text and the patient the button will show. The
 * dialog is built on each click from the patient current at that moment, so it reflects the latest
 * setPatient call.
 */
package telravex.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.ResBase;

import solmetra.types.CPatient;

public class ViewerPatientPanel extends JPanel{

	private static int MAX_WIDTH  = 300;
	private static int MAX_HEIGHT = 26;
	
	private CPatient   m_patient  = null;
	private JTextField m_textField;
	private JButton    m_showInfoBtn;
	
	/**
	 * Passed to CPatient.getName to choose how the name is formatted.
	 */
	private int m_nNameDisplayOrder;
		
	public ViewerPatientPanel(int nNameDisplayOrder, Frame parent){

		m_nNameDisplayOrder = nNameDisplayOrder;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		m_textField = new JTextField("");
		m_textField.setEditable(false);
		// The same size as minimum, preferred and maximum keeps BoxLayout from stretching the
		// field.
		Dimension dMax = new Dimension(MAX_WIDTH, MAX_HEIGHT);
		m_textField.setMaximumSize(dMax);
		m_textField.setPreferredSize(dMax);
		m_textField.setMinimumSize(dMax);
		add(m_textField);

		Icon infoIcon = ResBase.loadIcon("patient_info16.png");
		m_showInfoBtn = new JButton(infoIcon);
		m_showInfoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PatientInfoDlg dlg = new PatientInfoDlg(parent, m_patient);
				dlg.setVisible(true);
			}
		});
		add(m_showInfoBtn);

		setVisible(true);
	}

	public void setPatient(CPatient patient){
		String strName = "";
		// A null patient clears the text, and the button then opens a dialog with an empty table.
		if (patient != null)
			strName = patient.getName(m_nNameDisplayOrder);
		m_textField.setText(strName);
		m_patient = patient;
	}
}
