package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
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

import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.VoxelCube;

import ralradex.types.RxProperties;

/**
 * Keeps the implant toolbar buttons and the implant dialogs in step with the implant modes of the
 * PlanActionController. It listens for mode changes so the toggle buttons follow mode switches
 * made elsewhere. Adding and drawing are never both on; whichever is started turns the other off.
 */
public class ImplantEditor implements ActionModeChangeListener {

    PlanActionController m_Controller;
    /**
     * Buttons that deselectButtons treats as mutually exclusive. In this class it holds every
     * button created.
     */
    private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>(); // all mode buttons
    /**
     * The order of adding defines the order in the panel and in getButtonList.
     */
    private LinkedList<AbstractButton> m_ButtonList; // buttons shown in the button panel
    private ImplantListDlg m_ImplantListDlg;
    private ImplantLibraryDlg m_ImplantLibDlg;
    private ImplantPropertiesDlg m_ImplantPropDlg;
    private HUDlg m_HUDlg;
    Frame m_DialogOwner;// the implant dialogs are opened as children of it
    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);

    private boolean m_AddingMode = false;
    private boolean m_DrawingMode = false;

    // buttons
    private JToggleButton m_AddingButton, m_DrawButton, m_PropDlgButton, m_LibDlgButton, m_ListDlgButton, m_HUDlgButton, m_CrownDlgButton;

    private boolean m_Activated = false;

    private VoxelCube m_VoxelCube;
    private AbstractUI m_Container;
    private boolean m_RenderingEnabled;
    private boolean m_IsViewer = false;
    

    /**
     * Instantiate the ImplantEditor and its dialogs
     * 
     * @param dialogOwner - used to place implant dialogs on top of the main window
     * @param cube - the voxel cube passed to the HU dialog
     * @param controller - the controller that performs the implant actions
     * @param container - the UI passed to the HU dialog
     * @param renderingEnabled - passed to the library dialog
     */
    public ImplantEditor(Frame dialogOwner, VoxelCube cube, PlanActionController controller, AbstractUI container, boolean renderingEnabled) {
        m_Controller = controller;
        // Registered before the buttons exist. A mode event that arrived before createPanel
        // finishes would meet null button fields.
        m_Controller.addModeChangeListener(this);
        m_DialogOwner = dialogOwner;
        m_VoxelCube = cube;
        m_Container = container;
        m_RenderingEnabled = renderingEnabled;
        // Read once at construction; it decides whether the crown button exists and how the
        // library dialog is created.
        m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
        createPanel();
    }

    /**
     * Create the implant buttons with their actions, the implant dialogs and
     * the button panel
     */
    private void createPanel() {
        // Every button in this panel is created as a mode button and as a toggle button.
        Action action = null;
        boolean isModeButton = true;
        boolean toggleButton = true;
        m_ButtonList = new LinkedList<AbstractButton>();
        // button that activates ImplantAddingMode in PlanActionController
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast relies on createButton having built a JToggleButton, as toggleButton is
                // true for every button here.
                JToggleButton button = (JToggleButton) e.getSource();
                if (button.isSelected()) {
                    if (m_DrawingMode) {// deselect DrawImplantButton & set drawing = false, since we can only be in
                                        // 1 implantMode at a time
                        m_Controller.setImplantDrawing(false);
                        // Every button is created as a mode button, so this clears the selection
                        // of all the other buttons, including the dialog buttons. Only the
                        // selection state changes: setSelected fires no action, so open dialogs
                        // are not hidden by it.
                        deselectButtons(button);
                        m_DrawingMode = false;// set drawing to false
                    }
                    m_Activated = true;
                    m_Controller.setImplantAdding(true);
                    m_AddingMode = true;
                } else {
                    m_Controller.setImplantAdding(false);
                    m_AddingMode = false;
                }
            }
        };
        // button that invokes setImplantAdding
        m_AddingButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_add_implant.png"), ResImg3D.loadIcon("i_add_implant_s.png"),
                                                      ResImg3D.loadIcon("i_add_implant_h.png"), ResImg3D.L_ADD_IMLANT, isModeButton, toggleButton);
        m_ButtonList.add(m_AddingButton);

        // button that deletes the current active implant
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                if (button.isSelected()) {
                    m_Controller.deleteCurrentImplant();
                    // Delete acts once per press: the button is deselected right away, so it never
                    // stays selected.
                    button.setSelected(false);
                }
            }
        };
        AbstractButton button = createButton(action, ResImg3D.loadIcon("i_delete_implant.png"), ResImg3D.loadIcon("i_delete_implant_s.png"),
                                             ResImg3D.loadIcon("i_delete_implant_h.png"), ResImg3D.L_DELETE_IMPLANT, isModeButton, toggleButton);
        m_ButtonList.add(button);

        // button that activates ImplantDrawingMode in PlanActionController
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                if (button.isSelected()) {
                    if (m_AddingMode) {// deselect AddImplantButton & set adding = false, cause we can only be
                                        // in 1 implantMode at a time
                        m_Controller.setImplantAdding(false);
                        deselectButtons(button);
                        m_AddingMode = false;// set adding to false
                    }
                    m_Activated = true;
                    m_Controller.setImplantDrawing(true);
                    m_DrawingMode = true;
                } else {
                    m_Controller.setImplantDrawing(false);
                    m_DrawingMode = false;
                }
            }
        };
        // button that invokes setImplantDrawing
        m_DrawButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_draw_implant.png"), ResImg3D.loadIcon("i_draw_implant_s.png"),
                                                    ResImg3D.loadIcon("i_draw_implant_h.png"), ResImg3D.L_DRAW_IMPLANT, isModeButton, toggleButton);
        m_ButtonList.add(m_DrawButton);

        // button that opens the implant list Dialog
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // setVisible follows the button's own selection, so the same button both opens and
                // closes the list. setValues is called on every toggle, including when hiding.
                m_ImplantListDlg.setVisible(m_ListDlgButton.isSelected());
                m_ImplantListDlg.setValues();
            }
        };
        // button that opens the implant list dialog
        m_ListDlgButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_implant_list.png"), ResImg3D.loadIcon("i_implant_list_s.png"),
                                                       ResImg3D.loadIcon("i_implant_list_h.png"), ResImg3D.L_LIST_OF_IMPLANTS, isModeButton, toggleButton);
        m_ButtonList.add(m_ListDlgButton);

        // button that opens the properties dialog for the selected implant
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                // If setValues returns false, the dialog is not shown and the button is deselected
                // again. In that case the button never stays selected without a visible dialog.
                if (m_ImplantPropDlg.setValues()) {// only highlight button if we actually have values to set
                    m_ImplantPropDlg.setSource(m_PropDlgButton);
                    m_ImplantPropDlg.setVisible(m_PropDlgButton.isSelected());
                } else {
                    m_PropDlgButton.setSelected(false);
                }
            }
        };
        // button that opens the properties dialog for the selected implant
        m_PropDlgButton = (JToggleButton) createButton(action, ResImg.loadIcon("i_implant_properties_dlg.png"),
                                                       ResImg.loadIcon("i_implant_properties_dlg_s.png"), ResImg.loadIcon("i_implant_properties_dlg_h.png"),
                                                       ResImg.L_PROPERTIES, isModeButton, toggleButton);
        m_ButtonList.add(m_PropDlgButton);

        // button that opens the library dialog
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The library and crown views share one ImplantLibraryDlg. If the dialog is
                // already visible, a click only switches to the library tab and takes over as
                // source; it does not hide the dialog.
                if (!m_ImplantLibDlg.isVisible()) {
                    m_ImplantLibDlg.setSource(m_LibDlgButton);
                    m_ImplantLibDlg.openLibraryTab();
                    m_ImplantLibDlg.setVisible(m_LibDlgButton.isSelected());
                } else {
                    // m_CrownDlgButton exists only when not in viewer mode, so it is touched only
                    // then.
                    if (!m_IsViewer) {
                        m_CrownDlgButton.setSelected(false);
                    }
                    m_ImplantLibDlg.setSource(m_LibDlgButton);
                    m_ImplantLibDlg.openLibraryTab();
                }
            }
        };
        // button that opens the Library dialog
        m_LibDlgButton = (JToggleButton) createButton(action, ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"),
                                                      ResImg.loadIcon("i_implant_library_h.png"), ResImg.L_IMPLANT_LIBRARY, isModeButton, toggleButton);
        m_ButtonList.add(m_LibDlgButton);

        // button that opens the HU dialog for the selected implant
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openHUDlg();
            }
        };
        // button that opens the Hu dialog for the selected implant
        m_HUDlgButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_implant_analyze.png"), ResImg3D.loadIcon("i_implant_analyze_s.png"),
                                                     ResImg3D.loadIcon("i_implant_analyze_h.png"), ResImg3D.L_IMPLANT_VERIFICATION, isModeButton, toggleButton);
        m_ButtonList.add(m_HUDlgButton);

        // In viewer mode there is no crown button. The library dialog is also created with the
        // flag !m_IsViewer.
        if (!m_IsViewer) {
            // button that opens the crown dialog
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!m_ImplantLibDlg.isVisible()) {
                        m_ImplantLibDlg.setSource(m_CrownDlgButton);
                        m_ImplantLibDlg.openCrownTab();
                        m_ImplantLibDlg.setVisible(m_CrownDlgButton.isSelected());
                        m_ImplantLibDlg.openCrownTab();
                    } else {
                        // Switching the shared dialog to the crown tab hands it from the library
                        // button to this one, so the library button is deselected.
                        m_LibDlgButton.setSelected(false);
                        m_ImplantLibDlg.openCrownTab();
                        m_ImplantLibDlg.setSource(m_CrownDlgButton);
                    }
                }
            };
            // button that opens the crown dialog
            m_CrownDlgButton = (JToggleButton) createButton(action, ResImg.loadIcon("i_crown_dlg.png"), ResImg.loadIcon("i_crown_dlg_s.png"),
                                                            ResImg.loadIcon("i_crown_dlg_h.png"), ResImg.L_CROWN_LIBRARY, isModeButton, toggleButton);
            m_ButtonList.add(m_CrownDlgButton);
        }

        // prepare implant dialogs
        m_ImplantLibDlg = new ImplantLibraryDlg(m_DialogOwner, m_Controller, true, m_RenderingEnabled, !m_IsViewer, false);// considering user rights, create library dialog
        m_Controller.addLibraryChangeListener(m_ImplantLibDlg);
        m_Controller.addModelChangeListener(m_ImplantLibDlg);
        m_ImplantPropDlg = new ImplantPropertiesDlg(m_DialogOwner, m_Controller, m_ImplantLibDlg, true);
        // The dialogs are built after the buttons because the list dialog is given
        // m_ListDlgButton. The button actions only dereference the dialog fields when clicked, by
        // which time these are set.
        m_ImplantListDlg = new ImplantListDlg(m_DialogOwner, m_ListDlgButton, m_Controller, m_ImplantPropDlg);
        m_HUDlg = new HUDlg(m_DialogOwner, m_VoxelCube, m_Container, m_Controller);

        // add all buttons to the button panel
        int buttonsPerRow = 4;
        UITools.addButtonsToPanel(m_ButtonPanel, m_ButtonList, buttonsPerRow);
        m_ButtonPanel.setBackground(new Color(151, 168, 203));
        m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    }

    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();
        // Event id 3 reports the adding mode and id 4 the drawing mode, each with its on/off flag.
        // Id 32 or 27 clears both. Only the local flags and button states are updated, and the
        // controller is not called back. setSelected on a JToggleButton does not fire its action,
        // so this cannot loop back into setImplantAdding or setImplantDrawing.
        if (id == 3) {
            m_AddingMode = on;
            m_AddingButton.setSelected(on);
        } else if (id == 4) {
            m_DrawingMode = on;
            m_DrawButton.setSelected(on);
        } else if (id == 32 || id == 27) {
            m_AddingMode = false;
            m_AddingButton.setSelected(false);
            m_DrawingMode = false;
            m_DrawButton.setSelected(false);
        }
    }

    /**
     * Opens the properties Dialog
     */
    public void openPropertiesDlg() {
        // Unlike the button action, this shows the dialog and keeps the button selected even when
        // setValues returns false.
        m_PropDlgButton.setSelected(true);
        // the result of setValues is not checked here
        m_ImplantPropDlg.setValues();
        m_ImplantPropDlg.setSource(m_PropDlgButton);
        m_ImplantPropDlg.setVisible(true);
    }

    /**
     * Opens the library Dialog
     */
    public void openLibraryDlg() {
        m_LibDlgButton.setSelected(true);
        m_ImplantLibDlg.setSource(m_LibDlgButton);
        m_ImplantLibDlg.setVisible(true);
    }

    /**
     * Opens the HUDlg
     */
    public void openHUDlg() {
        // The HU dialog is opened only when setValues returns true; otherwise the button is
        // deselected again.
        if (m_HUDlg.setValues()) {
            m_HUDlg.setSource(m_HUDlgButton);
            m_HUDlg.setVisible(m_HUDlgButton.isSelected());
        } else {
            m_HUDlgButton.setSelected(false);
        }
    }
    
    public void openDropDown() {
        
    }

    /**
     * Return the panel to be displayed in the editor panel.
     * 
     * @return the button panel
     */
    public JPanel getPanel() {
        // Handing out the panel marks the editor active, so a later conclude resets the modes and
        // buttons.
        m_Activated = true;
        return m_ButtonPanel;
    }

    public LinkedList<AbstractButton> getButtonList() {
        return m_ButtonList;
    }

    public void conclude() {
        // Resetting happens only after getPanel or a mode button has set m_Activated, and the flag
        // is cleared first, so a second call does nothing.
        if (m_Activated) {
            m_Activated = false;
            // Both the adding and the drawing mode are switched off in the controller here.
            if (m_AddingMode) {
                m_Controller.setImplantAdding(false);
                m_AddingButton.setSelected(false);
            }
            if (m_DrawingMode) {
                m_Controller.setImplantDrawing(false);
                m_DrawingMode = false;
                m_DrawButton.setSelected(false);
            }
            // A null exclusion matches no button, so every mode button is deselected.
            deselectButtons(null);
        }
    }

    private void deselectButtons(AbstractButton excluded) {
        for (AbstractButton button : m_ModeButtons) {
            if (button != excluded) {
                button.setSelected(false);
            }
        }
    }

    /**
     * Generates a button from given action, short description, and icons, and
     * adds it to the list of mode buttons if requested, so it can be pressed
     * exclusively within that list
     * 
     * @param action - action to be registered for the button
     * @param icon - regular icon
     * @param selectedIcon - selected icon
     * @param rolloverIcon - highlighted/hover icon
     * @param toolTip - short description for the button
     * @param isModeButton - true if the button should be an ActionModeButton
     * @param toggleButton - true for a JToggleButton, false for a JButton
     * @return the resulting button
     */
    private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, boolean isModeButton,
                                        boolean toggleButton) {
        // The tooltip comes from the action's SHORT_DESCRIPTION, which the button picks up from
        // the action.
        action.putValue(Action.SHORT_DESCRIPTION, toolTip);
        AbstractButton button = null;
        if (toggleButton) {
            button = new JToggleButton(action);
        } else {
            button = new JButton(action);
        }
        button.setIcon(icon);
        button.setSelectedIcon(selectedIcon);
        // The pressed and rollover-selected states reuse the selected icon, so only the unselected
        // hover state has its own icon.
        button.setPressedIcon(selectedIcon);
        button.setRolloverIcon(rolloverIcon);
        button.setRolloverSelectedIcon(selectedIcon);
        // This client property is set on every button created here and marks the button for the
        // application look-and-feel.
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        if (isModeButton) {
            m_ModeButtons.add(button);
        }
        // Each button is fixed to the size of its regular icon. Image.getWidth(null) and
        // getHeight(null) return -1 while the image is not yet loaded.
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        button.setMinimumSize(new Dimension(w, h));
        button.setPreferredSize(new Dimension(w, h));
        button.setMaximumSize(new Dimension(w, h));
        return button;
    }
}
