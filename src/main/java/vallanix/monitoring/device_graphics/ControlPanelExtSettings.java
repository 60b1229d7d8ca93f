/*
 * Draws a settings control panel with three buttons that move dental unit user settings between
 * the connected unit and a store reached through an IControlPanelListener. Pressing a button only
 * records which one went down in m_btnDown. The work happens on release in releaseUnitKey, which
 * resets that state before acting. The save button reads the user and configuration settings from
 * the unit and hands both to the listener. The load and delete buttons ask the listener for the
 * stored list and open a popup menu whose items are SendSettingsMenuAction or
 * DeleteSettingsMenuAction objects, each bound to one stored setting. Errors are logged, and
 * message dialogs owned by parentFrame report some outcomes.
 */
package vallanix.monitoring.device_graphics;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

import garrerex.DentalUnitSettings;
import garrerex.GARREREX;
import garrerex.Unit;

import beltalio.UIConstants;
import beltalio.controlpanel.AbstractControlPanel;
import beltalio.controlpanel.ControlPanelButton;
import beltalio.res.ControlPanelRes;

import vallanix.monitoring.images.ImageRes;
import vallanix.res.DiagResource;
import vallanix.res.ResResource;

import ralradex.tools.RxLogWriter;

import solmetra.types.CUnitSett;

@SuppressWarnings("serial")
public class ControlPanelExtSettings extends AbstractControlPanel {

	private static final Logger logger = Logger.getLogger(ControlPanelExtSettings.class);

	/**
	 * Button identifiers passed to ControlPanelButton and compared in pressUnitKey; releasing GET
	 * saves the unit's current settings through the listener, while SET loads a stored setting
	 * into the unit.
	 */
	public static final int CUI_GET_DENTIST_SETTINGS = 1;
	public static final int CUI_SET_DENTIST_SETTINGS = 2;
	public static final int CUI_DELETE_DENTIST_SETTINGS = 3;

    /**
     * Pixel offsets for the 42 by 42 buttons, which all sit on row ROW1 in columns COL1 to COL3;
     * createButtons does not use COL4.
     */
    private static final int ROW1 = 4;
    private static final int COL1 = 6;
    private static final int COL2 = 60;
    private static final int COL3 = 115;
    private static final int COL4 = 168;

	/**
	 * Records which settings button is down between pressUnitKey and releaseUnitKey; NONE means a
	 * release does nothing.
	 */
	private static enum ButtonDown {
		NONE,
		SET_SETTINGS,
		GET_SETTINGS,
		DELETE_SETTINGS
	}

	private ButtonDown m_btnDown = ButtonDown.NONE;
	/**
	 * Popup anchor points inside this panel, computed in createButtons so that menus open over the
	 * centre of the load and delete buttons.
	 */
	private Point m_setSettingsBtnLocation;
	private Point m_deleteSettingsBtnLocation;
	private IControlPanelListener m_ctrlPanelListener;
	private JFrame parentFrame;

	/**
	 * 
	 * @param controlPanelListener
	 *            Handles saving, listing and deleting of user settings
	 * @param parentFrame
	 *            Owner of the message dialogs
	 */
	public ControlPanelExtSettings(IControlPanelListener controlPanelListener, JFrame parentFrame) {
		m_ctrlPanelListener = controlPanelListener;
		this.parentFrame = parentFrame;
		// The panel has no indicators, so its leds are an empty list.
		createLeds();

		setBackground(UIConstants.INSTRUMENT_BACKGROUND);
	}

	@Override
	protected void readImage() {
		m_Image = getImage(ImageRes.class.getResource("control_panel_settings.png"));
	}

	@Override
	protected void createButtons() {
		m_Buttons = new LinkedList<ControlPanelButton>();
		
	    m_Buttons.add(new ControlPanelButton(this, CUI_GET_DENTIST_SETTINGS, COL1, ROW1, 42, 42, ControlPanelRes.SAVE_UNIT_SETTINGS));
	    m_Buttons.add(new ControlPanelButton(this, CUI_SET_DENTIST_SETTINGS, COL2, ROW1, 42, 42, ControlPanelRes.LOAD_UNIT_SETTINGS));
	    m_Buttons.add(new ControlPanelButton(this, CUI_DELETE_DENTIST_SETTINGS, COL3, ROW1, 42, 42, ControlPanelRes.DELETE_UNIT_SETTINGS));
	    
	    // Offset to the button centre: 42-21 gives 21, so the load menu anchor is (60+21, 4+21) =
	    // (81, 25) and the delete anchor is (136, 25).
	    int middle = Math.round(42-21);
	    m_setSettingsBtnLocation = new Point(COL2+middle, ROW1+middle);
	    m_deleteSettingsBtnLocation = new Point(COL3+middle, ROW1+middle);
	}

	@Override
	protected void createLeds() {
		m_Leds = new LinkedList<>();
	}

	@Override
	public void setIndicators(Set<Integer> indicators) {
	}

	@Override
	protected void createLCDDisplay() {
	}

	@Override
	protected void paintDisplay(Graphics g) {
	}

	@Override
	protected void pressUnitKey(int button, int time) {
		// With no unit attached, no button state is recorded; releaseUnitKey makes the same check.
		if (m_GarrerexUnit == null) {
			return;
		}

		// m_CurrentButton comes from the base class; pressing a disabled button leaves m_btnDown
		// unchanged.
		if (m_CurrentButton.isEnabled() == false) {
			return;
		}

		try {
			if (button == CUI_GET_DENTIST_SETTINGS) {
				m_btnDown = ButtonDown.GET_SETTINGS;
			} else if (button == CUI_SET_DENTIST_SETTINGS) {
				m_btnDown = ButtonDown.SET_SETTINGS;
			} else if (button == CUI_DELETE_DENTIST_SETTINGS) {
				m_btnDown = ButtonDown.DELETE_SETTINGS;
			} else {
				// Any other id clears the state, so a stale press cannot trigger an action on
				// release.
				m_btnDown = ButtonDown.NONE;
			}

		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("ControlPanelExtSettings: pressUnitKey: key = " + button, ex);
		}
	}

	/**
	 * Performs the action of the settings button that was pressed.
	 */
	@Override
	protected void releaseUnitKey() {
		if (m_GarrerexUnit == null) {
			return;
		}

		try {
	
        	// Each branch resets m_btnDown first, so its action runs at most once per press, even
        	// if the action throws.
        	if (m_btnDown == ButtonDown.GET_SETTINGS) {
        		m_btnDown = ButtonDown.NONE;
        		
        		if (m_GarrerexUnit != null && m_ctrlPanelListener != null) {
        			DentalUnitSettings settings = m_GarrerexUnit.getUserSettings();
        			DentalUnitSettings confSettings = m_GarrerexUnit.getConfigurationSettings();
	        		// Both settings objects are required; if either is null nothing is saved, and
	        		// a dialog appears only for one unit type while other types just log a
	        		// warning.
	        		if (settings != null && confSettings != null) {
		        		m_ctrlPanelListener.saveUserSettings(settings, confSettings);	            		
	            		
	            	} else {
	            		logger.warn("Couldn't get settings files.");
	            		if (m_GarrerexUnit.getUnitType() == Unit.UnitTypes.PLANMECA_SOVEREIGN ) {
		            		JOptionPane.showMessageDialog(parentFrame,
	                                "Settings couldn't be downloaded from unit " + m_GarrerexUnit.getUnitName(),
	                                "Download error", JOptionPane.ERROR_MESSAGE);
	            		}
	            	}
        		}
        		
        	} else if (m_btnDown == ButtonDown.SET_SETTINGS) {
        		m_btnDown = ButtonDown.NONE;
        		if (m_GarrerexUnit != null && m_ctrlPanelListener != null) {
        			// A null list shows no menu; an empty list shows a menu holding only the
        			// disabled title and the separator.
        			LinkedList<CUnitSett> allSettings = m_ctrlPanelListener.getUserSettings(); 
        			if (allSettings != null) {
                        JPopupMenu settingsMenu = new JPopupMenu();
                        JMenuItem sel = new JMenuItem(DiagResource.L_SELECT_SETTING);
                        sel.setEnabled(false);
                        settingsMenu.add(sel);
                        settingsMenu.addSeparator();

                        // Adds one radio item per stored setting, labelled with its display name;
                        // choosing an item runs SendSettingsMenuAction later, after this method
                        // has returned.
                        for (CUnitSett csetting : allSettings) {
                            @SuppressWarnings("deprecation")
							SendSettingsMenuAction menuaction = new SendSettingsMenuAction(csetting);
                            JRadioButtonMenuItem item = createMenuItem(menuaction, csetting);
                            settingsMenu.add(item);
                        }
                        settingsMenu.show(this, m_setSettingsBtnLocation.x, m_setSettingsBtnLocation.y);
        			}
        		}
        		
	        } else if (m_btnDown == ButtonDown.DELETE_SETTINGS) {
        		m_btnDown = ButtonDown.NONE;
	        	// The delete branch itself needs only the listener, but the method has already
	        	// returned if no unit is attached.
	        	if (m_ctrlPanelListener != null) {
					LinkedList<CUnitSett> allSettings = m_ctrlPanelListener.getUserSettings(); 
					if (allSettings != null) {
	                    JPopupMenu settingsMenu = new JPopupMenu();
	                    JMenuItem sel = new JMenuItem(DiagResource.L_DELETE_SETTING);
	                    sel.setEnabled(false);
	                    settingsMenu.add(sel);
	                    settingsMenu.addSeparator();
	
	                    for (CUnitSett csetting : allSettings) {
	                    	DeleteSettingsMenuAction menuaction = new DeleteSettingsMenuAction(csetting);
	                        JRadioButtonMenuItem item = createMenuItem(menuaction, csetting);                            
	                        settingsMenu.add(item);
	                    }
	                    settingsMenu.show(this, m_deleteSettingsBtnLocation.x, m_deleteSettingsBtnLocation.y);
					}
                }
	        }
		} catch (Exception e) {
			// Failures while reading settings or building menus are only logged at debug level;
			// this handler shows the user no dialog.
			logger.debug("ControlPanelExtSettings: releaseUnitKey: " + e.toString(), e);
		}
	}
	
    /*
     * Helpful function for setting menu items.
     */
    private JRadioButtonMenuItem createMenuItem(Action action, CUnitSett csetting) {

        JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);

        if (csetting.isDefaultSettingForCurUser()) {
            item.setIcon(ResResource.loadIcon("cli_16x16_unit_black.png")); //$NON-NLS-1$
            item.setIconTextGap(-8);
        }

        return item;
    }

	@SuppressWarnings("serial")
	private class SendSettingsMenuAction extends AbstractAction {

		private CUnitSett m_settingsToSend;

		SendSettingsMenuAction(CUnitSett settings) {
			super(settings.getDisplayName());
			m_settingsToSend = settings;
		}

		public void actionPerformed(ActionEvent e) {
			try {
				DentalUnitSettings unitSett = GARREREX.createUserSettings(m_settingsToSend.getData(),
						m_settingsToSend.getUnitType(), m_settingsToSend.getFirmwareVer(), m_settingsToSend.getSettingsFile());
				// A null conversion result or a missing unit skips the upload without any message;
				// the success dialog is shown only for one unit type.
				if (m_GarrerexUnit != null && unitSett != null) {
					m_GarrerexUnit.setUserSettings(unitSett);
					if (m_GarrerexUnit.getUnitType() == Unit.UnitTypes.PLANMECA_SOVEREIGN) {
                		JOptionPane.showMessageDialog(parentFrame,
                                "User settings uploaded succesfully to unit " + m_GarrerexUnit.getUnitName(),
                                "Upload succesful",
                                JOptionPane.PLAIN_MESSAGE);
                	}
				}
			} catch (Exception ex) {
				// Conversion or upload failures are logged, and for that same unit type an error
				// dialog names the unit.
				logger.debug("ControlPanelExtSettings: SendSettingsMenuAction:", ex);
				if (m_GarrerexUnit.getUnitType() == Unit.UnitTypes.PLANMECA_SOVEREIGN) {
            		JOptionPane.showMessageDialog(parentFrame,
                            "User settings couldn't be uploaded to unit " + m_GarrerexUnit.getUnitName(),
                            "Upload error", JOptionPane.ERROR_MESSAGE);
            	}
			}
		}
	}
	
	@SuppressWarnings("serial")
	private class DeleteSettingsMenuAction extends AbstractAction {
        
        private CUnitSett m_settingsToDelete;

        DeleteSettingsMenuAction(CUnitSett settings) {
            super(settings.getDisplayName());
            m_settingsToDelete = settings;
        }

        public void actionPerformed(ActionEvent e) {
			try {
		        if (m_ctrlPanelListener != null && m_settingsToDelete != null) 
		        	m_ctrlPanelListener.deleteUserSetting(m_settingsToDelete);
			} catch (Exception ex) {
				logger.debug("ControlPanelExtSettings: DeleteSettingsMenuAction:", ex);
            	JOptionPane.showMessageDialog(parentFrame,
                        "Settings couldn't be deleted",
                        "Deleting error",
                        JOptionPane.ERROR_MESSAGE);
        	}
			
        }

    }

}
