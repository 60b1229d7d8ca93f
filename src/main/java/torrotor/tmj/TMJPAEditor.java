/*
 * Builds a small Swing button panel for drawing the right PA, drawing the left PA and locking the
 * two sides together, and forwards each button press to TMJActionController. Incoming mode change
 * events keep the buttons and the two drawing flags in step with modes switched elsewhere:
 * selecting one side's drawing mode clears the other side, and the default edit, cube edit and
 * measuring modes clear both. m_Activated marks that the panel has been used, and conclude()
 * relies on it to switch off an active drawing mode once. Slice change events with ID 18 update
 * the stored pixel size.
 */
package torrotor.tmj;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;

import ralradex.types.RxProperties;

public class TMJPAEditor implements SliceChangeListener,ActionModeChangeListener {

	Border border = BorderFactory.createLineBorder(Color.WHITE, 1);
	/**
	 * The panel title depends on the medical property: the curved reformat label when it is true,
	 * the panoramic label otherwise.
	 */
	Border m_Border = new TitledBorder(border, (RxProperties.getBoolProperty(	RxProperties.KEY_B_IS_MEDICAL).booleanValue() ? ResImg3D.L_CURVED_REFORMAT : ResImg3D.L_PANORAMIC));
	
	private JToggleButton m_RightDrawButton,
	                      m_LeftDrawButton,
	                      m_LockButton;
					
	private ChangeListener m_ThicknessSliderListener;
	private boolean m_InitialContourState = false; 
	/**
	 * Default until a slice change event with ID 18 reports the slice controller's pixel size.
	 */
	private double m_PixelSize = 0.16;
	/**
	 * Formats with at least two integer digits and one decimal, e.g. 3.14 becomes "03.1".
	 */
	private DecimalFormat m_ValueFormat;
	TMJActionController m_Controller;
	/**
	 * Filled by createButton for each button made with isModeButton true, which all three buttons
	 * in this panel are.
	 */
	private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();

	private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);
	
	private boolean m_RightDrawingMode = false;
	private boolean m_LeftDrawingMode = false;
	private boolean m_EditMode = false;
	/**
	 * Set when the panel is fetched or a draw button is selected; conclude() acts only while it is
	 * set and clears it.
	 */
	private boolean m_Activated = false;
	
	public TMJPAEditor(TMJActionController controller) {
		m_Controller = controller;
		m_Controller.addSliceChangeListener(this);
		m_ValueFormat = new DecimalFormat("00.0");
		createPanel();
	}
	
	public void actionModeChangePerformed(ActionModeChangeEvent e) {
		int mode = e.getID();
		boolean on = e.on();
		// ID 49 is the left PA drawing mode fired by setPADrawingMode: the left button follows the
		// event's state and the right one is cleared, and 50 does the mirror image.
		if (mode == 49) {
			m_RightDrawButton.setSelected(false);
			m_RightDrawingMode = false;
			m_LeftDrawButton.setSelected(on);
			m_LeftDrawingMode = on;
		}
		else if (mode == 50) {
			m_LeftDrawButton.setSelected(false);
			m_LeftDrawingMode = false;
			m_RightDrawButton.setSelected(on);
			m_RightDrawingMode = on;
		}
		else if (mode == 32) {
			m_RightDrawButton.setSelected(false);
			m_RightDrawingMode = false;
			m_LeftDrawButton.setSelected(false);
			m_LeftDrawingMode = false;
		}
		else if (mode == 27) { 
			m_RightDrawButton.setSelected(false);
			m_RightDrawingMode = false;
			m_LeftDrawButton.setSelected(false);
			m_LeftDrawingMode = false;
			conclude();
		}
		else if (mode == 24 ||	mode == 23) { 
			m_RightDrawButton.setSelected(false);
			m_RightDrawingMode = false;
			m_LeftDrawButton.setSelected(false);
			m_LeftDrawingMode = false;
		}
		else if (mode == 51) { 
			// Mirrors the lock state set through setTMJLockMode onto the lock button.
			m_LockButton.setSelected(on);
		}
	}
	
	public void sliceChangePerformed(SliceChangeEvent e) {
		int id = e.getID();
		// Only ID 18 is handled; its source is cast to SliceControllerTMJ, so a different source
		// type would throw ClassCastException.
		if (id == 18) {
			SliceControllerTMJ ms = (SliceControllerTMJ)e.getSource();
			m_PixelSize = ms.getPixelSize();
		}
	}
	
	private void createPanel() {
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton)e.getSource();
				// Selecting turns on right PA drawing and marks the panel active; deselecting
				// turns it off without touching m_Activated.
				if (button.isSelected()) {
					m_Activated = true;
					m_Controller.setPADrawingMode(true,true);
					m_RightDrawingMode = true;
				}
				else {
					m_Controller.setPADrawingMode(false,true);
					m_RightDrawingMode = false;
				}
			}
		};
		m_RightDrawButton = (JToggleButton)createButton(action,
										ResImg3D.loadIcon("i_draw_tmj-r.png"), 
										ResImg3D.loadIcon("i_draw_tmj-r_s.png"),
										ResImg3D.loadIcon("i_draw_tmj-r_h.png"),
										ResImg3D.L_DRAW_RIGHT_PA,
										isModeButton,
										toggleButton);
		buttonList.add(m_RightDrawButton);

		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton)e.getSource();
				if (button.isSelected()) {
					m_Activated = true; 
					m_Controller.setPADrawingMode(true,false);
					m_LeftDrawingMode = true;
				}
				else {
					m_Controller.setPADrawingMode(false,false);
					m_LeftDrawingMode = false;
				}
			}
		};
		m_LeftDrawButton = (JToggleButton)createButton(action,
										 ResImg3D.loadIcon("i_draw_tmj-l.png"),
										 ResImg3D.loadIcon("i_draw_tmj-l_s.png"),
										 ResImg3D.loadIcon("i_draw_tmj-l_h.png"),
										 ResImg3D.L_DRAW_LEFT_PA,
										 isModeButton,
										 toggleButton);
		buttonList.add(m_LeftDrawButton);

		
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton)e.getSource();
				// The button has already toggled by the time the action runs, so its new selection
				// is the lock state requested.
				m_Controller.setTMJLockMode(button.isSelected());
			}
		};
		m_LockButton = (JToggleButton)createButton(action, 
										   ResImg3D.loadIcon("i_lock.png"), 
										   ResImg3D.loadIcon("i_lock_s.png"),
										   ResImg3D.loadIcon("i_lock_h.png"),
										   ResImg3D.L_SYNCHRONISE,
										   isModeButton,
										   toggleButton); 
		// Starts selected; setSelected fires no ActionEvent, so the controller's lock mode is not
		// set by this line.
		m_LockButton.setSelected(true);
		buttonList.add(m_LockButton);
		
		int buttonsPerRow = 4;
		JPanel buttons = PanelFactory.createEmptyPanel(1);
		UITools.addButtonsToPanel(buttons,buttonList,buttonsPerRow);
		buttons.setAlignmentX(Component.CENTER_ALIGNMENT);
		
	    UITools.addButtonsToPanel(m_ButtonPanel, buttonList, buttonsPerRow);
	    m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	    m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	}

	public JPanel getPanel() {
		// Fetching the panel counts as activation, so a later conclude() will switch off whichever
		// drawing mode is active.
		m_Activated = true;
		return m_ButtonPanel;
	}

	public boolean getLockMode() {
		// Read from the button, which actionModeChangePerformed keeps in step with lock mode
		// events.
		return m_LockButton.isSelected();
	}
	
	public void conclude() {
		// Right drawing is checked first, so at most one side is switched off per call; the
		// controller is told before the flag is cleared.
		if (m_Activated) {
			m_Activated = false;
			if (m_RightDrawingMode) {
				m_Controller.setPADrawingMode(false,true);
				m_RightDrawingMode = false;
			}
			else if (m_LeftDrawingMode) {
				m_Controller.setPADrawingMode(false,false);
				m_LeftDrawingMode = false;
			}
		}
	}
	
	private void deselectButtons(AbstractButton notThisButton) {
		for (AbstractButton xButton : m_ModeButtons) {
			if (xButton != notThisButton) {
				xButton.setSelected(false);
			}
		}
	}
	
	/**
	 * Helper method for creating buttons. 
	 */
	private AbstractButton createButton(Action action, 
								 ImageIcon icon, 
								 ImageIcon selectedIcon, 
								 ImageIcon rolloverIcon,
								 String toolTip,
								 boolean isModeButton,
								 boolean toggleButton) {
		// The tooltip is stored on the Action, from which the button takes its tool tip text.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		 
		AbstractButton button = null;
		if (toggleButton) button = new JToggleButton(action);
		else              button = new JButton(action);
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		// The pressed icon reuses the selected icon, and the rollover icon is shown whether or not
		// the button is selected.
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(rolloverIcon);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);	
		if (isModeButton) m_ModeButtons.add(button);
	    Image image = icon.getImage();   
	    int w = image.getWidth(null);
	    int h = image.getHeight(null);
	    // Minimum, preferred and maximum sizes are all pinned to the icon image's size, so layouts
	    // cannot stretch or shrink the button.
	    button.setMinimumSize(new Dimension(w,h));
	    button.setPreferredSize(new Dimension(w,h));
	    button.setMaximumSize(new Dimension(w,h));
		return button;
	}
}
