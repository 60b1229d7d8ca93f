/*
 * Builds a form with three input rows: a provider ID text field limited to 64 characters, a clinic
 * combo box filled from the given list, and a role combo box with fixed choices. The constructor
 * turns the clinic list into display names for the combo box and keeps the matching clinic IDs in
 * m_clinicCodes.
 */
package vallanix.patient;

import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import vallanix.res.ResourceLabels;

import ralradex.tools.RxTools;

@SuppressWarnings({"serial"})
public class InputPanelProvider extends RxPanel
{
	
	public InputPanelProvider ( LinkedList clinics )
	{		
		super ( 0, null );
		m_clinics = clinics;
		String[] strClinics = null;
		if (clinics != null)
		{
		  // RxTools is given the getter names getClinicName and getClinicID. With a null list,
		  // both arrays stay null and the combo box is built from null.
		  strClinics = RxTools.linkedListToStringArr (clinics, "getClinicName");
		  m_clinicCodes = RxTools.linkedListToIntArr (clinics, "getClinicID");
		}
		
		create_GUI ( strClinics );
	}
	
	
	private void create_GUI ( String[] clinics )
	{
		m_comboClinics = PanelFactory.createComboBox(clinics);
		
	    String[] roles = {"Doctor","Hygienist","Nurse"};	
	    m_comboRoles = PanelFactory.createComboBox(roles);
	    
		
     	// Each label at index i sits beside the field at the same index; index 1 is the clinic
     	// combo box and index 2 the role combo box.
     	m_LabelStrings = new String [4];
     	m_Fields = new JComponent [4];
     	
     	m_LabelStrings[0] = "Provider ID";   
     	RxTextField field = new RxTextField( 20 );
     	field.setMaxLength(64);
     	m_Fields[0] = field;	
     	
     	m_LabelStrings[1] = ResourceLabels.L_ClinicName; 
     	
     	m_LabelStrings[2] = "Role";
     	
     	m_Fields[1] = m_comboClinics;
     	m_Fields[2] = m_comboRoles;
     	
     	PanelFactory.addInputPanel(this, m_LabelStrings, m_Fields, null);     	    		
	}
	
	private JComboBox m_comboMaritalStatus;
	private JComboBox m_comboNationality;
	private JComboBox m_comboLanguage;
	private JComboBox m_comboGender;
	private JComboBox m_comboClinics;	
	private JComboBox m_comboRoles;	
	
	private LinkedList m_clinics;
	private int[] m_clinicCodes;


}
