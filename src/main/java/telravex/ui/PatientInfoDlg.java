/*
 * Shows a patient's birth date, gender and external ID in a two-column table with parameter and
 * value columns. The constructor stores the patient and builds the UI at once, and fillParameters
 * turns the patient into one row per field. OK disposes the dialog.
 */
package telravex.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTableModel;

import renvitec.res.ImagingLabels;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import solmetra.types.CPatient;

public class PatientInfoDlg extends RxDialog{

	RxTableModel  m_tableModel;
	CPatient      m_cpatient;

	public PatientInfoDlg(Frame frameOwner, CPatient patient){
		super(frameOwner, ResBase.T_PATIENT_INFO, true, true);
		m_cpatient = patient;
		createUI();
	}

	private void createUI(){
		Container content = getContentPane();

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		
		// Each inner vector is one table row, in column order: label, then value.
		Vector<Vector<String>> params = fillParameters(m_cpatient);
		Vector<String> colnames = new Vector<String>();
			colnames.add(ResBase.L_PARAMETER);
			colnames.add(ResBase.L_VALUE);
		
		// Overrides editing so that every cell is read-only.
		DefaultTableModel tablemodel = new DefaultTableModel(params, colnames){
			public boolean isCellEditable(int row, int column){
				return false;
			}
		};
		
		JTable table = new JTable(tablemodel);
		
		JScrollPane sp = new JScrollPane();
		sp.setAutoscrolls(true);
		sp.getViewport().add(table);
		
		bottomPanel.add(sp, BorderLayout.CENTER);
		bottomPanel.setPreferredSize( new Dimension(300, 200));
		
		content.add(bottomPanel);
		addOkPanel(content);
		
		// pack sizes the dialog around the 300x200 preferred size of the table panel.
		pack();
		validate();
	}

	private Vector<Vector<String>> fillParameters(CPatient patient){
		
		Vector<Vector<String>> pars = new Vector<Vector<String>>();
		
		// A null patient gives an empty table rather than an exception. The check reads the field
		// while the rows read the parameter; the only call passes the field, so both refer to the
		// same patient.
		if(m_cpatient != null){
			
			//add birthdate
			Vector<String> par = new Vector<String>();
				par.add(ResResource.L_BIRTH_DATE);
				par.add(patient.getBirthDate());
			pars.add(par);
			
			//add gender
			par = new Vector<String>();
				par.add(ResourceLabels.L_Gender);
				par.add(patient.getGender());
			pars.add(par);
			
			//add External ID
			par = new Vector<String>();
				par.add(ImagingLabels.L_ExternalID);
				par.add(patient.getExternalID());
			pars.add(par);
		}
		
		return pars;
	}

	@Override
	protected int getHelpCode(){
		return 0;
	}

	@Override
	protected void onOK(){
		dispose();
	}
}
