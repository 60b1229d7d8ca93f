/*
 * Builds the four-button toolbar for nerve plan mode (draw, delete, properties, list) and owns the
 * nerve properties and list dialogs those buttons open. The draw toggle switches nerve drawing on
 * the controller. The delete button stops drawing, deletes the current nerve and pops back up. The
 * properties and list toggles show or hide their dialogs to match their own state. Action mode
 * events keep the draw toggle's look in step with the controller. getPanel marks the editor
 * active, and conclude then stops drawing and deselects every mode button.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.res.ResImg3D;

/** NerveEditor manages the controls of nerve plan mode.
 */

public class NerveEditor implements ActionModeChangeListener
{
    PlanActionController m_Controller;
    /**
     * Every button made with isModeButton set is collected here so deselectButtons can clear them
     * all.
     */
    private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();
    NerveListDlg m_NerveListDlg;
    public NervePropertiesDlg m_NervePropDlg;
    Frame m_DialogOwner;
    
    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);
    
    /**
     * Set by getPanel and cleared by conclude. conclude does nothing unless the panel was handed
     * out since the last call.
     */
    private boolean m_Activated = false;
    
    private JToggleButton m_DrawButton;
    private JToggleButton m_PropDlgButton;
  
    public NerveEditor(Frame dialogOwner, PlanActionController controller)
    {
		m_Controller	= controller;
		m_DialogOwner	= dialogOwner;
	
		createPanel();	
	}
  
    
    /**
     * Id 1 mirrors the event's on flag on the draw toggle, and ids 32 and 27 clear it. setSelected
     * does not fire the button's action, so the controller is not called back.
     */
    public void actionModeChangePerformed( ActionModeChangeEvent event)
    {
		int id = event.getID();
		boolean on = event.on();
		
		if (id == 1)
		{
		    m_DrawButton.setSelected( on );
		}
		else if (id == 32)
		{
		    m_DrawButton.setSelected( false );
		}
		else if (id == 27)
		{
		    m_DrawButton.setSelected( false );
		}
	}
    

    private void createPanel()
    {
		Action action = null;
		// All four buttons pass both flags as true, so each is a JToggleButton and is listed as a
		// mode button. The casts below depend on this.
		boolean isModeButton = true;
		boolean toggleButton = true;
	
		LinkedList<AbstractButton>  buttonList = new LinkedList<AbstractButton>();
	   
		action = new AbstractAction()
		{
		    public void actionPerformed( ActionEvent e )
		    {
				JToggleButton button = (JToggleButton)e.getSource();
				
				if (button.isSelected() == false)
				{
				    m_Controller.setNerveDrawing(false);
				}		    
				else
				    m_Controller.setNerveDrawing(true);
		    }
		};	
		m_DrawButton = 
			(JToggleButton)createButton(action,
					    ResImg3D.loadIcon("i_draw_nerve.png"),
					    ResImg3D.loadIcon("i_draw_nerve_s.png"),
					    ResImg3D.loadIcon("i_draw_nerve_h.png"),
					    ResImg3D.L_DRAW_NERVE,
					    isModeButton,
					    toggleButton);
		buttonList.add(m_DrawButton);
	
		//////////////////////////////////////////////////////////////////////////
		// delete button
		action = new AbstractAction()
		{
		    public void actionPerformed( ActionEvent e )
		    {
				// Used as a one-shot button: if drawing is active it is stopped first, then the
				// current nerve is deleted and the toggle is released.
				JToggleButton button = (JToggleButton)e.getSource();
				if (button.isSelected())
				{
				    if (m_DrawButton.isSelected())
				    {
						m_DrawButton.setSelected(false);
						m_Controller.setNerveDrawing(false);
				    }
				    
				    m_Controller.deleteCurrentNerve();
	    
				    button.setSelected(false);
				}
		    }
		};
		
		AbstractButton button = createButton(action,
							 ResImg3D.loadIcon("i_delete_nerve.png"),
							 ResImg3D.loadIcon("i_delete_nerve_s.png"),
							 ResImg3D.loadIcon("i_delete_nerve_h.png"),
							 ResImg3D.L_DELETE_NERVE,
							 isModeButton,
							 toggleButton);
		buttonList.add(button);
		
		
		///////////////////////////////////////////////////////////////
		
		
		action = new AbstractAction()
		{
		    public void actionPerformed( ActionEvent e )
		    {
				// The field is reassigned to the event source, which is the same button created
				// below.
				m_PropDlgButton = (JToggleButton)e.getSource();
				
				m_NervePropDlg.setValues();
				m_NervePropDlg.setVisible(m_PropDlgButton.isSelected());
		    }
		};
		m_PropDlgButton = (JToggleButton)createButton(action,
							      ResImg3D.loadIcon("i_nerve_properties_dlg.png"),
							      ResImg3D.loadIcon("i_nerve_properties_dlg_s.png"),
							      ResImg3D.loadIcon("i_nerve_properties_dlg_h.png"),
							      ResImg.L_PROPERTIES,
							      isModeButton,
							      toggleButton);
		buttonList.add(m_PropDlgButton);
	
		// The dialog is built after its toggle so it receives that toggle as its source.
		m_NervePropDlg = new NervePropertiesDlg(m_DialogOwner, m_PropDlgButton, m_Controller);
	
	
		// list
		action = new AbstractAction()
		{
		    public void actionPerformed( ActionEvent e )
		    {
				JToggleButton button = (JToggleButton)e.getSource();
				
				m_NerveListDlg.setValues();
				m_NerveListDlg.setVisible(button.isSelected());
		    }
		};
		button = createButton(action,
					  ResImg3D.loadIcon("i_nerve_list.png"),
					  ResImg3D.loadIcon("i_nerve_list_s.png"),
					  ResImg3D.loadIcon("i_nerve_list_h.png"),
					  ResImg3D.L_NERVE_LIST,
					  isModeButton,
					  toggleButton);
		buttonList.add(button);
	
	
		// The list dialog likewise gets the list toggle as its source.
		m_NerveListDlg = new NerveListDlg(m_DialogOwner, (JToggleButton)button, m_Controller);
	
	   
		// Four buttons at four per row place all controls on one row.
		int buttonsPerRow = 4;
		
		UITools.addButtonsToPanel(m_ButtonPanel, buttonList, buttonsPerRow);
		m_ButtonPanel.setBackground(new Color(151, 168, 203));
	
		m_ButtonPanel.setAlignmentX(0.5f);
    }
   
    public void openPropertiesDlg()
    {
    	// Selecting the toggle in code does not fire its action, so the dialog is filled and shown
    	// directly.
    	m_PropDlgButton.setSelected(true);
    	
    	m_NervePropDlg.setValues();
		m_NervePropDlg.setVisible(true);
    }
    
    public JPanel getPanel()
    {	
	m_Activated = true;
	return m_ButtonPanel;
    }
    
    public void conclude()
    {
	if (!m_Activated)
	    return;
	m_Activated = false;
	
	// drawer
	if (m_DrawButton.isSelected())
	{
	    m_Controller.setNerveDrawing(false);
	    m_DrawButton.setSelected(false);
	}
	
	deselectButtons();
    }
    
    private void deselectButtons()
    {
	for (AbstractButton button: m_ModeButtons)
	{
	    button.setSelected(false);
	}
    }
    
    
    /**
     * Makes a toggle or plain button from the action, with the tooltip carried as the action's
     * short description. The selected icon also serves as the pressed and rollover-selected icon.
     * The button's minimum, preferred and maximum sizes are all fixed to the normal icon's pixel
     * size.
     */
    private AbstractButton createButton(Action action,				     
				    ImageIcon icon,
				    ImageIcon selectedIcon,
				    ImageIcon rolloverIcon,
				    String toolTip,
				    boolean isModeButton,
				    boolean toggleButton)
    {
	action.putValue(Action.SHORT_DESCRIPTION, toolTip);
    	AbstractButton button = null;
    	if (toggleButton)
	    button = new JToggleButton(action);
    	else
	    button = new JButton(action);
	
	button.setIcon(icon);
	button.setSelectedIcon(selectedIcon);
	button.setPressedIcon(selectedIcon);
	button.setRolloverIcon(rolloverIcon);
	button.setRolloverSelectedIcon(selectedIcon);
	button.putClientProperty("CYREREX_PLAIN_BUTTON",  true);    
	
	if (isModeButton)
	    m_ModeButtons.add(button);
	
	Image image = icon.getImage();
	int w = image.getWidth(null);
	int h = image.getHeight(null);
	
	button.setMinimumSize( new Dimension( w, h ));
	button.setPreferredSize( new Dimension( w, h ));
	button.setMaximumSize( new Dimension( w, h ));	
	
	return button;
    }
}

// END OF FILE
