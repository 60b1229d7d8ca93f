/*
 * Builds the editor for one trigger: name, message, type, unit category, and one of three usage
 * conditions chosen by radio buttons, each with its own numeric fields. setData fills the widgets
 * from a TriggerParameters, and getData builds a new one from them, translating the selected radio
 * button into condition type codes and back. The radio buttons' actions keep only the selected
 * row's fields editable. A panel created with ID -1 is read-only and its combo boxes are emptied.
 */
package vallanix.admin.diagnostics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import solmetra.types.ErgoConstants;
import solmetra.types.TriggerParameters;

/** 
 * Panel represents one trigger.
 * */
public class TrigParamPanel extends JPanel
{
	/**
	 * This sizes the condition arrays. createRadioButtonPanel creates exactly three buttons, so
	 * this value must stay 3.
	 */
	final int CONDITION_COUNT = 3;
	
	// Trigger ID
	int m_iID;
	// Input fields					
	RxTextField m_name;
	JComboBox m_type;
	// Category is a drop down list of the unit categories.
	JComboBox m_category;	
	RxTextField m_message;
	// First column of numbers for each condition
	RxTextField[] m_cond1 = new RxTextField[CONDITION_COUNT];
	// Second column of numbers for each condition
	RxTextField[] m_cond2 = new RxTextField[CONDITION_COUNT];
	// Array of radio buttons
	JRadioButton[] m_rb = new JRadioButton[CONDITION_COUNT];
	
	Vector<CategoryCache> m_vectorCategories;
	

	/**
	 * The ID is stored before createUI runs, because createUI checks it for -1 to build the
	 * read-only variant.
	 */
	public TrigParamPanel(int id)
	{
		m_iID = id;
		createUI();
		validate();
		setVisible(true);
	}
	
	/**
	 * Returns the id of this panel (used to identity the triggers).
	 * */
	protected int getID()
	{
		return m_iID;
	}

	private void createUI()
	{
		setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JPanel bottompanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		bottompanel.setBorder( BorderFactory.createTitledBorder( AdmText.T_ALERT_PARAMS ) );
		
		// Inputfields
		m_name = new RxTextField(20, 0);
		m_name.setMaxLength(50);			
		m_name.addForbiddenChars(UsageAlertPanel.m_badChars);		
		String[] types = { AdmText.L_ALERT_TYPE_USER, AdmText.L_ALERT_TYPE_MAINTENANCE };
		// Overrides the preferred size so the type combo stays at a fixed 120 by 18 pixels.
		m_type = new JComboBox(types) {
			public Dimension getPreferredSize() {
				return new Dimension(120,18);
			}
		};
		m_type.setEditable(false);
		// Copies the category table into CategoryCache entries and sorts them by display name,
		// because the Hashtable gives no defined key order.
		Hashtable<Integer, String> categories = ErgoConstants.getAllUnitCategories();
		LinkedList<CategoryCache> list = new LinkedList<CategoryCache> ();
		Iterator itr = categories.keySet().iterator();
		while(itr.hasNext())
		{
			Integer key = (Integer)itr.next();
			String name = categories.get(key);
			CategoryCache cache = new CategoryCache(key,name);
			list.add(cache);
		}
		Collections.sort(list, new Comparator<CategoryCache>() {
			@Override
			public int compare(CategoryCache c1, CategoryCache c2) {
				return c1.m_name.compareTo(c2.m_name);
			}
		});
				
		m_vectorCategories = new Vector<CategoryCache>(list);
		m_category = new JComboBox(m_vectorCategories) {		
			public Dimension getPreferredSize() {
				// Matches the preferred size of the name field, which is known before layout.
				return m_name.getPreferredSize();
			}
		};		
		m_category.setEditable(false);
		m_category.setRenderer(new CategoryRenderer());
		// Lets the popup list every category without a scroll bar.
		m_category.setMaximumRowCount(m_vectorCategories.size());

		m_message = new RxTextField(40, 0);
		m_message.setMaxLength(200);					
		m_message.addForbiddenChars(UsageAlertPanel.m_badChars);
		
		m_name.setToolTipText(AdmText.TT_ALERT_NAME);
		m_type.setToolTipText(AdmText.TT_ALERT_TYPE);
		m_category.setToolTipText(AdmText.TT_ALERT_CATEGORY);
		m_message.setToolTipText(AdmText.TT_ALERT_MSG);
		JComponent[] components = {m_name, m_message, m_type, m_category};
		String[] labels = {AdmText.L_ALERT_NAME, AdmText.L_ALERT_MSG, AdmText.L_ALERT_TYPE, AdmText.L_ALERT_INSTR};
		
		JPanel panel1 = PanelFactory.createInputPanel(labels,components,null,true);
		bottompanel.add(panel1);
		
		//Radio Buttons for conditions
		JPanel rbPanel = createRadioButtonPanel();				
		bottompanel.add(rbPanel);

		add(bottompanel);
		
		// If it is the default trigger then set all fields uneditable
		if(m_iID == -1)
			initDefaultPanel();
		
	}
	/**
	 * Locks every input for the default trigger. Because both combo boxes are emptied, their
	 * selected item becomes null.
	 */
	private void initDefaultPanel()
	{
		m_name.setEditable(false);
		m_type.setEnabled(false);
		m_type.removeAllItems();
		m_category.setEnabled(false);
		m_category.removeAllItems();
		m_message.setEditable(false);
		for(int i = 0; i < CONDITION_COUNT; i++)
		{
			m_cond1[i].setEditable(false);
			m_cond2[i].setEditable(false);
			m_rb[i].setEnabled(false);
			m_rb[i].setSelected(false);			
		}
	}

	/**
	 * Creates the panel which contains the radiobuttons for the conditions
	 * @return the panel with the radiobuttons and their input fields
	 */
	private JPanel createRadioButtonPanel()
	{			
		//Create one ButtonGroup for the 3 radiobuttons.
		Action action =  createToggleButtonAction(AdmText.L_USED_MORE_THAN, 0);
		// Each button gets its own action carrying its row index, so clicking a button makes only
		// that row's fields editable.
		m_rb[0] = new JRadioButton(action);
		action =  createToggleButtonAction(AdmText.L_SELECTED_MORE_THAN, 1);
		m_rb[1] = new JRadioButton(action);
		action =  createToggleButtonAction(AdmText.L_ACTIVATED_MORE_THAN, 2);
		m_rb[2] = new JRadioButton(action);
		ButtonGroup group = new ButtonGroup();
		group.add(m_rb[0]);
		group.add(m_rb[1]);
		group.add(m_rb[2]);
		// Both fields exist for every row so index-based code can address them uniformly, but row
		// 0 adds only its first field to the layout.
		for(int i = 0; i < CONDITION_COUNT; i++)
		{
			m_cond1[i] = new RxTextField(5, 4);
			m_cond1[i].setMaxLength(8);		
			m_cond2[i] = new RxTextField(5, 4);
			m_cond2[i].setMaxLength(8);
		}
		JPanel rbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel tempPanel = null;
		RxTextField tempField = null;
		for(int i = 0; i < CONDITION_COUNT; i++)
		{
			tempPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			tempPanel.add(m_rb[i]);
			tempField = m_cond1[i];
			tempPanel.add(tempField);		
			// Rows 1 and 2 get a second field between the times-in and seconds labels; row 0 gets
			// only an hour label after its single field.
			if(i != 0)
			{
				tempPanel.add(new JLabel(" " + AdmText.L_TIMES_IN + " "));
				tempField = m_cond2[i];
				tempPanel.add(tempField);
				tempPanel.add(new JLabel(" " + AdmText.L_SECONDS ));
			}
			else
			{
				tempPanel.add(new JLabel(" " + AdmText.L_HOUR ));
			}

			rbPanel.add(tempPanel);		
		}
		
		return rbPanel;
	}
	
	/**
	 * Action for the radio-buttons and the radiobutton itself.<br>
	 *  The disable/enable of the corresponding fields is handled here. 
	 */
	protected Action createToggleButtonAction( String strLabel, int index )
	{
		// The index is copied to a final local so the anonymous action can read it. The event
		// argument is never used, which lets setData call the action with null.
		final int ind = index;
		AbstractAction action = new AbstractAction( strLabel ) 
		{
			public void actionPerformed( ActionEvent e )
			{					
				for(int i = 0; i < CONDITION_COUNT; i++)
				{
					if(i != ind)
					{
						m_cond1[i].setEditable(false);
						m_cond2[i].setEditable(false);
					}
					else
					{
						m_cond1[i].setEditable(true);
						m_cond2[i].setEditable(true);
					}
				}
			}
		};

		return action;
	}

	protected void selectNameText()
	{
		// Selecting the whole name lets the user overwrite it by typing straight away.
		requestFocus();
		m_name.selectAll();
		m_name.requestFocus();
	}

	/**
	 * Set data for the panel. Used by the main panel.
	 */
	protected void setData(TriggerParameters params)
	{
		try
		{
			m_name.setText(params.m_triggerName);
			m_message.setText(params.m_msgText);
			// 101 = user alert, otherwise maintenance alert
			if(params.getType() == 101)
				m_type.setSelectedItem(AdmText.L_ALERT_TYPE_USER);
			else
				m_type.setSelectedItem(AdmText.L_ALERT_TYPE_MAINTENANCE);
			// Picks the category whose code equals m_ergoCategory; if none matches, the combo
			// keeps its previous selection.
			for(CategoryCache cache: m_vectorCategories)
			{
				if(cache.m_type == params.m_ergoCategory)
				{
					m_category.setSelectedItem(cache);
					break;
				}
			}
			// Select the right radiobutton and disable/enable the fields for the condition
			int index = 0;
			// Reverses getData's mapping: types 2 and 5 select row 2, types 1 and 5 select row 1,
			// and anything else, such as 3 with -1, selects row 0.
			if(params.m_conditionType1 == 2 &&
					params.m_conditionType2 == 5)
			{
				index = 2;
			}
			else if(params.m_conditionType1 == 1 &&
					params.m_conditionType2 == 5)
			{
				index = 1;
			}
			else
			{
				index = 0;
			}
			m_rb[index].setSelected(true);
			// Values go into the selected row only, and a value of -1 is shown as the text -1.
			m_cond1[index].setText((new Integer(params.m_conditionValue1)).toString());			
			m_cond2[index].setText((new Integer(params.m_conditionValue2)).toString());			
			// setSelected fires no ActionEvent, so the button's action is invoked directly to make
			// only this row's fields editable.
			m_rb[index].getActionListeners()[0].actionPerformed(null);
				
		}
		catch(Exception e)
		{
			// Any failure, for example a null params, is printed, and widgets already set before
			// the failure keep their new values.
			e.printStackTrace();
		}
	}

	/**
	 * Returns data for this panel from the input fields. Used by the main panel.
	 * */
	protected TriggerParameters getData()
	{
		TriggerParameters params = null;
		try
		{
			String name = m_name.getText();
			String message = m_message.getText();
			String strType = (String)m_type.getSelectedItem();
			int type ;
			// The type is 100 when the selected label equals the maintenance label ignoring case,
			// and 101 otherwise.
			if(strType.equalsIgnoreCase(AdmText.L_ALERT_TYPE_MAINTENANCE))
				type = 100;
			else
				type = 101;
			CategoryCache cache = (CategoryCache)m_category.getSelectedItem();
			int category = cache.m_type;
			int cond1Type = -1;
			int cond2Type = -1;
			int cond1Val = -1;
			int cond2Val = -1;
			int index = 0;
			// If no button is selected, the index stays 0 and the hour condition is used.
			for(int i = 0; i < CONDITION_COUNT; i++)
				if(m_rb[i].isSelected())
				{
					index = i;
					break;
				}
			// Condition types depend on the selected radiobutton
			if(index == 0)
			{
				// The hour row sets only the first condition, so the second type and value stay
				// -1.
				cond1Type = 3;
				String strTemp = m_cond1[index].getText().trim();
				// A blank field leaves the value at -1. Non-numeric text makes parseInt throw, and
				// the catch turns that into a null result.
				if(strTemp.length() > 0)
					cond1Val = Integer.parseInt(strTemp);
			}
			else if(index == 1)
			{
				cond1Type = 1;
				String strTemp = m_cond1[index].getText().trim();
				if(strTemp.length() > 0)
					cond1Val = Integer.parseInt(strTemp);
				cond2Type = 5;
				strTemp = m_cond2[index].getText().trim();
				if(strTemp.length() > 0)
					cond2Val = Integer.parseInt(strTemp);
			}
			else if (index == 2)
			{
				cond1Type = 2;
				String strTemp = m_cond1[index].getText().trim();
				if(strTemp.length() > 0)
					cond1Val = Integer.parseInt(strTemp);
				cond2Type = 5;
				strTemp = m_cond2[index].getText().trim();
				if(strTemp.length() > 0)
					cond2Val = Integer.parseInt(strTemp);
			}
			// The new object carries this panel's ID along with the values read above.
			params = new TriggerParameters(m_iID, type, name, category, cond1Type, cond2Type, cond1Val, cond2Val, message);
	
			
		}
		catch(Exception e)
		{
			// Callers receive null after any exception, so they must check the result.
			e.printStackTrace();
		}
		return params;

	}

}
