/*
 * Edits the worklist settings of one DICOM application entity in a setup dialog that extends the
 * shared DICOM setup dialog. Construction builds three controls and then loads them from the
 * entity's attributes: a communicate-through-server checkbox, a hide-ID-conflict checkbox and a
 * default modality combo. OK copies the control values back into the same entity object before
 * passing control to the base class. Cancel only disposes the dialog, so the entity is left
 * untouched.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

public class DicomWorklistSetupDlg extends DicomSetupDlg
{
	private JCheckBox 					m_ViaServerCheckBox;
	private JCheckBox 					m_HideIdConflictDlgCheckBox;
	private JComboBox					m_ModalityCombo;
	
	
	public DicomWorklistSetupDlg(Frame owner, Component source,
								 String title, IImagingProxy imagingProxy,
								 CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
		initDlg();
	}

	public DicomWorklistSetupDlg(JDialog owner, Component source,
				 String title, IImagingProxy imagingProxy,
				 CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);

		initDlg();
	}
	
	
	/**
	 * The controls must exist before initFields reads the attributes into them, so this order is
	 * required.
	 */
	private void initDlg()
	{
		addToGUI();
		initFields();
	}

	//###############################################################################
	//	 Overridden Methods (DicomSetupDlg)
	//###############################################################################

	@Override
	protected void onCancel()
	{
		// Closes without calling getValues, so no attribute of the entity is changed.
		dispose();
	}

	@Override
	protected void onOK()
	{
		// The attributes are written into the entity first so that the base class OK handling sees
		// the edited values.
		getValues();

		super.onOK();
	}


	//###############################################################################
	//	 Private Methods
	//	   GUI Components
	//###############################################################################

	private void addToGUI()
	{
		m_ViaServerCheckBox 	 	= new JCheckBox(AdmText.L_COMMUNICATE_THROUGH_SERVER);
		m_HideIdConflictDlgCheckBox = new JCheckBox(AdmText.L_HIDE_PATIENT_ID_CONFLICT_DLG);

		String[] modalities 		= DcmConstants.QUERY_MODALITIES;
		m_ModalityCombo 			= new JComboBox(modalities);
		// Fixing the maximum and minimum to the preferred size keeps the X-axis box layout from
		// stretching or squeezing the combo.
		m_ModalityCombo.setMaximumSize( m_ModalityCombo.getPreferredSize());
		m_ModalityCombo.setMinimumSize( m_ModalityCombo.getPreferredSize());
		
		JPanel generalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		generalPanel.setBorder(BorderFactory.createTitledBorder("General"));
		
		// The server checkbox sits directly in the inherited input panel, above the titled General
		// group and not inside it.
		m_InputPanel.add(m_ViaServerCheckBox);
		m_InputPanel.add(PanelFactory.createFillerY());
		m_InputPanel.add(PanelFactory.createFillerY());
		generalPanel.add(m_HideIdConflictDlgCheckBox);
		
		JPanel modalityPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		modalityPanel.add(new JLabel(AdmText.L_DEFAULT_MODALITY));
		modalityPanel.add(PanelFactory.createFillerX());
		modalityPanel.add(m_ModalityCombo);
		generalPanel.add(modalityPanel);
		
		m_InputPanel.add(generalPanel);
		
		m_InputPanel.add(PanelFactory.createFillerY());
		
		pack();
	}


	//###############################################################################
	//	 Private Methods
	//	   Initialization Methods
	//###############################################################################

	private void initFields()
	{
		// attribute 302: default modality
		String defaultModality = m_CAe.getStringAttrib(CDicomAe.ATW_DEFAULT_MODALITY);
		// A stored modality is looked up among the query modalities. Without one, the first entry
		// is chosen, and any exception from that, such as the one an empty modality list raises,
		// is ignored, leaving no selection.
		if (defaultModality != null && m_ModalityCombo != null)
		{
			UITools.setComboBoxSelection(m_ModalityCombo, DcmConstants.QUERY_MODALITIES,defaultModality);
		}
		else
		{
			try
			{
				m_ModalityCombo.setSelectedIndex(0);
			}
			catch ( Exception x )
			{
			}
		}
		// attribute 300: communicate through server
		int			value 				= m_CAe.getIntAttrib(CDicomAe.ATW_VIA_SERVER);
		// Only the value 1 checks the box; 0 or any other stored number leaves it cleared.
		m_ViaServerCheckBox.setSelected( value == 1 );
		
		// attribute 301: hide patient id conflict dialog
		value 							= m_CAe.getIntAttrib(CDicomAe.ATW_HIDE_ID_CONFLICT_DLG);
		m_HideIdConflictDlgCheckBox.setSelected( value == 1 );
	}


	//###############################################################################
	//	 Private Methods
	//	   Value Settings
	//###############################################################################

	private void getValues()
	{
		String defaultModality = (String) m_ModalityCombo.getSelectedItem();
		// With no selection, the stored default modality is left as it was rather than being
		// cleared.
		if (defaultModality != null) 
		{
			m_CAe.replaceAttribute( CDicomAe.ATW_DEFAULT_MODALITY, defaultModality);
		}
		
		// Checkboxes are stored as 1 or 0, the values that initFields reads back.
		int					value		= m_ViaServerCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute( CDicomAe.ATW_VIA_SERVER, value );
		
		value							= m_HideIdConflictDlgCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute( CDicomAe.ATW_HIDE_ID_CONFLICT_DLG, value );
	}

}
