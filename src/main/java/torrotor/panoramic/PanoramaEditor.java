/*
 * Builds and runs the toolbar for drawing, editing, deleting, choosing, autofitting and
 * autofocusing panoramic curves, turning button clicks into calls on a PanActionController. Draw
 * and edit are mutually exclusive modes: each button's action switches the other off on the
 * controller, clears the other mode buttons and updates the m_DrawingMode and m_EditMode flags.
 * Slice and action-mode events coming back from the controller keep the button states, the curve
 * list and the popup menu in line with the controller. getPanel marks the editor as active, and
 * conclude later switches off any mode still on and clears the mode buttons.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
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
import torrotor.ui.AbstractUI;
import torrotor.ui.RenderMode;
import torrotor.ui.SliceViewOptions;

import ralradex.types.RxProperties;

public class PanoramaEditor implements SliceChangeListener, ActionModeChangeListener {
    Border border = BorderFactory.createLineBorder(Color.WHITE, 1);
    /**
     * Titled white one-pixel border whose caption is chosen by the medical flag in RxProperties.
     */
    Border m_Border = new TitledBorder(
            border,
            RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REFORMAT : ResImg3D.L_PANORAMIC);
    private JToggleButton m_DrawButton;
    private JToggleButton m_EditButton;
    private JButton m_PanoramicAutofitButton;
    private JToggleButton m_PanoramicAutofocusButton;
    private ChangeListener m_ThicknessSliderListener;
    private boolean m_InitialContourState = false;
    private double m_PixelSize = 0.160d;
    private DecimalFormat m_ValueFormat;
    PanActionController m_Controller;
    /**
     * Buttons created with isModeButton true; deselectButtons clears only these, so the autofocus
     * toggle keeps its state.
     */
    private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();

    private LinkedList<AbstractButton> m_ButtonList = new LinkedList<AbstractButton>();
    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    /**
     * Starts as the controller's list and is replaced by the list carried on later slice events;
     * updateMenuItems builds its menu from it.
     */
    private LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<PanoramicCurve>();
    private JPopupMenu m_PanCurveList;
    private ActionListener m_MenuListener;
    private boolean m_DrawingMode = false;
    private boolean m_EditMode = false;
    /**
     * Set by getPanel or by switching draw or edit on; conclude does nothing unless it is set.
     */
    private boolean m_Activated = false;
    private AbstractUI m_parent = null;
    private String m_ModuleKey = new String();

    /**
     * Takes the curve list from the controller and subscribes to its slice events before
     * createPanel builds the buttons.
     */
    public PanoramaEditor(AbstractUI parent, PanActionController controller, String moduleKey) {
        m_parent = parent;
        m_Controller = controller;
        m_PanoramicCurves = m_Controller.getPanoramicCurves();
        m_Controller.addSliceChangeListener(this);
        m_ValueFormat = new DecimalFormat("00.0");
        m_ModuleKey = moduleKey;

        createPanel();        
    }

    /**
     * ID 6 mirrors the draw mode onto its button and flag, ID 7 does the same for edit mode, and
     * IDs 32 or 27 clear both; the controller is not called back, so these updates send no further
     * mode changes.
     */
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();

        if (id == 6) {
            m_DrawButton.setSelected(on);
            m_DrawingMode = on;
        } else if (id == 7) {
            m_EditButton.setSelected(on);
            m_EditMode = on;
        } else if (id == 32 || id == 27) {
            m_DrawButton.setSelected(false);
            m_DrawingMode = false;
            m_EditButton.setSelected(false);
            m_EditMode = false;
        }
    }

    public void sliceChangePerformed(SliceChangeEvent event) {
        int id = event.getID();

        // IDs 5 and 18 rebuild the curve menu from the controller that sent the event, ID 20
        // empties the local curve list, and ID 40 reloads the autofocus state from the slice view
        // options.
        if (id == 5 || id == 18) {
            SliceControllerPan sc = (SliceControllerPan) event.getSource();
            int index = sc.getCurrentPanoramicCurveIndex();

            // A negative index means no current curve, so the pixel size, curve list and menu are
            // left as they were.
            if (index < 0) {
                return;
            }

            m_PixelSize = sc.getPixelSize();
            m_PanoramicCurves = sc.getPanoramicCurves();
            updateMenuItems(index);
            m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus());
        } else if (id == 20) {
            m_PanoramicCurves = new LinkedList<PanoramicCurve>();
            m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus());
        } else if(id == 40){
            // A UI key starting with "P" reads options under "PP" and any other non-null key under
            // "CP"; a null key leaves the autofocus button unchanged.
            String moduleKey = m_parent.getUIKey();
            if(moduleKey != null) {
                moduleKey = moduleKey.startsWith("P") ? "PP" : "CP";
                SliceViewOptions opts = m_Controller.getSliceImageOptions(0, moduleKey);
                m_PanoramicAutofocusButton.setSelected(opts.isOn(RenderMode.REND_AUTOFOCUS));
            }
        }
    }

    /**
     * Rebuilds the popup with one radio item per curve, each labelled with the curve id, so the
     * menu listener can pass the label to setCurrentPanoramic; a selected index outside 0..size-1,
     * such as -1, leaves every item unselected.
     */
    public void updateMenuItems(int selected) {
        m_PanCurveList.removeAll();
        ButtonGroup group = new ButtonGroup();

        for (int i = 0; i < m_PanoramicCurves.size(); i++) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(m_PanoramicCurves.get(i).getId());

            group.add(item);

            if (i == selected) {
                item.setSelected(true);
            }

            m_PanCurveList.add(item);
            item.addActionListener(m_MenuListener);
        }
    }

    /**
     * The index must name an item built by the last updateMenuItems call, since the cast and
     * lookup go straight to the popup's components.
     */
    public void setItemSelected(int selected) {
        JRadioButtonMenuItem item = (JRadioButtonMenuItem)m_PanCurveList.getComponent(selected);
        item.setSelected(true);
    }


    /**
     * Each button gets its own anonymous action; all are added in order to buttonList, which
     * becomes m_ButtonList at the end.
     */
    private void createPanel() {
        Action action = null;
        boolean isModeButton = true;
        boolean toggleButton = true;

        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        // *** PANORAMIC
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();

                // Selecting draw while edit is on first turns edit off on the controller and
                // clears the other mode buttons, so both modes are never on together.
                if (button.isSelected()) {
                    if (m_EditMode) {
                        m_Controller.setPanoramicEditMode(false);
                        deselectButtons(button);
                        m_EditMode = false;
                    }

                    m_Activated = true;
                    m_Controller.setPanoramicDrawingMode(true);
                    m_DrawingMode = true;
                } else {
                    m_Controller.setPanoramicDrawingMode(false);
                    m_DrawingMode = false;
                }

            }
        };


        m_DrawButton = (JToggleButton) createButton(action,
                ResImg3D.loadIcon("i_draw_pan_curve.png"),
                ResImg3D.loadIcon("i_draw_pan_curve_s.png"),
                ResImg3D.loadIcon("i_draw_pan_curve_h.png"),
                RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_DRAW_CURVE : ResImg3D.L_DRAW_PANORAMIC, isModeButton, toggleButton);
        buttonList.add(m_DrawButton);

        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();

                // The delete toggle acts only on the press that selects it and then unselects
                // itself, so it behaves like a push button while keeping the toggle look.
                if (button.isSelected()) {
                    m_Controller.deleteCurrentPanoramic();
                    button.setSelected(false);
                }
            }
        };
        AbstractButton button = createButton(action, ResImg3D.loadIcon("i_delete_pan_curve.png"),
                ResImg3D.loadIcon("i_delete_pan_curve_s.png"),
                ResImg3D.loadIcon("i_delete_pan_curve_h.png"),
                RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_DELETE_CURRENT_CURVE : ResImg3D.L_DELETE_CURRENT_PANORAMIC, isModeButton, toggleButton);
        buttonList.add(button);

        // Marks the button with a client property that other code may read; its handling is not in
        // this class.
        button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);

        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();

                if (button.isSelected()) {
                    // Mirror of the draw action: turning edit on first turns off drawing and
                    // clears the other mode buttons.
                    if (m_DrawingMode) {
                        m_Controller.setPanoramicDrawingMode(false);
                        deselectButtons(button);
                        m_DrawingMode = false;
                    }

                    m_Activated = true;
                    m_Controller.setPanoramicEditMode(true);
                    m_EditMode = true;
                }else {
                    m_Controller.setPanoramicEditMode(false);
                    m_EditMode = false;
                }
            }
        };

        m_EditButton = (JToggleButton) createButton(action,
                ResImg3D.loadIcon("i_edit_pan_curve.png"),
                ResImg3D.loadIcon("i_edit_pan_curve_s.png"),
                ResImg3D.loadIcon("i_edit_pan_curve_h.png"),
                RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_EDIT_CURVE : ResImg3D.L_EDIT_PANORAMIC, isModeButton, toggleButton);
        buttonList.add(m_EditButton);

        m_PanCurveList = new JPopupMenu();

        m_MenuListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JMenuItem menuItem = (JMenuItem) e.getSource();

                // Picking a curve ends whichever of edit or draw mode is on before switching the
                // current curve; the else-if assumes only one is on at a time.
                if (m_EditMode) {
                    m_Controller.setPanoramicEditMode(false);
                    m_EditMode = false;
                } else if (m_DrawingMode) {
                    m_Controller.setPanoramicDrawingMode(false);
                    m_DrawingMode = false;
                }

                m_Controller.setCurrentPanoramic(menuItem.getText());
            }
        };
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();

                // Opens the curve menu just below the button and unselects it, so the list button
                // never stays pressed.
                m_PanCurveList.show(button, 0, button.getHeight());
                button.setSelected(false);
            }
        };
        button = createButton(action,
                ResImg3D.loadIcon("i_pan_curve_list.png"),
                ResImg3D.loadIcon("i_pan_curve_list_s.png"),
                ResImg3D.loadIcon("i_pan_curve_list_h.png"),
                RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_SELECT_CURVE : ResImg3D.L_SELECT_PANORAMIC, isModeButton, toggleButton);
        buttonList.add(button);

        button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);

        // *** AUTOFIT PANORAMIC
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Resets the orientation view before asking the controller to autofit with this
                // editor's module key.
                m_Controller.resetOrientationView();
                m_Controller.setPanoramicAutofitMode(true, m_ModuleKey);
            }
        };

        // A plain JButton, so the cast holds only because toggleButton is false here.
        m_PanoramicAutofitButton = (JButton) createButton(action,ResImg3D.loadIcon("i_autofit_pan_curve.png"),
                ResImg3D.loadIcon("i_autofit_pan_curve_s.png"),
                ResImg3D.loadIcon("i_autofit_pan_curve_h.png"),
                "Panoramic Autofit", isModeButton, false);
        buttonList.add(m_PanoramicAutofitButton);

        // *** AUTOFOCUS PANORAMIC
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton)e.getSource();
                // Passes the toggle's new state straight to the controller; slice events 5, 18, 20
                // and 40 set it back from the controller's state.
                m_Controller.setPanoramicAutofocusMode(button.isSelected());
            }
        };

        // Made with isModeButton false so that switching draw or edit mode does not clear
        // autofocus.
        m_PanoramicAutofocusButton = (JToggleButton) createButton(action,ResImg3D.loadIcon("i_autofocus_pan_curve.png"),
                ResImg3D.loadIcon("i_autofocus_pan_curve_s.png"),
                ResImg3D.loadIcon("i_autofocus_pan_curve_h.png"),
                "Panoramic Autofocus", false, true);
        buttonList.add(m_PanoramicAutofocusButton);


        // SET PANEL SETUP
        int buttonsPerRow = 4;

        //
        // Button-Panels
        //

        JPanel buttons = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // Lays out the six buttons, four per row, inside an inner vertical panel.
        UITools.addButtonsToPanel(buttons, buttonList, buttonsPerRow );

        buttons.setOpaque(false);
        buttons.setAlignmentX(Component.CENTER_ALIGNMENT);

        // A two-pixel strut keeps the buttons off the panel's top edge.
        m_ButtonPanel.add(Box.createVerticalStrut(2));
        m_ButtonPanel.add(buttons);

        m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        m_ButtonList = buttonList;
    }

    /**
     * Returns a fresh Object-typed list, so callers can change it without touching m_ButtonList.
     */
    public LinkedList<Object> getButtonList(){
        LinkedList<Object> list = new LinkedList<Object>();

        list.addAll(m_ButtonList);

        return list;
    }

    /**
     * Handing out the panel counts as activation, so a later conclude resets any mode left on.
     */
    public JPanel getPanel() {
        m_Activated = true;
        return m_ButtonPanel;
    }

    /**
     * Turns off each mode still on in the controller, then clears every mode button; the flags are
     * reset so a second call does nothing.
     */
    public void conclude() {
        if (m_Activated) {
            m_Activated = false;

            if (m_EditMode) {
                m_Controller.setPanoramicEditMode(false);
                m_EditMode = false;
            }

            if (m_DrawingMode) {
                m_Controller.setPanoramicDrawingMode(false);
                m_DrawingMode = false;
            }

            deselectButtons(null);
        }

    }

    /**
     * A null excluded clears all mode buttons; otherwise the clicked button keeps its selection.
     */
    private void deselectButtons(AbstractButton excluded) {
        for (AbstractButton button : m_ModeButtons) {
            if (button != excluded) {
               button.setSelected(false);
            }
        }
    }

    private AbstractButton createButton(
            Action action,
            ImageIcon icon,
            ImageIcon selectedIcon, ImageIcon rolloverIcon,
            String toolTip,
            boolean isModeButton, boolean toggleButton) {
        // The tooltip comes from the action's short description rather than being set on the
        // button.
        action.putValue(Action.SHORT_DESCRIPTION, toolTip);

        AbstractButton button = null;

        if (toggleButton) {
            button = new JToggleButton(action);
        } else {
            button = new JButton(action);
        }

        button.setIcon(icon);
        button.setSelectedIcon(selectedIcon);
        // The selected icon also serves as the pressed icon, and the rollover icon serves both
        // states, so each button needs only three images.
        button.setPressedIcon(selectedIcon);
        button.setRolloverIcon(rolloverIcon);
        button.setRolloverSelectedIcon(rolloverIcon);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);

        // Only mode buttons are tracked for deselectButtons; the list is filled in creation order.
        if (isModeButton) {
            m_ModeButtons.add(button);
        }

        // Minimum, preferred and maximum sizes all equal the icon's pixel size, so the layout can
        // neither stretch nor shrink the button.
        Image image = icon.getImage();

        int w = image.getWidth(null);
        int h = image.getHeight(null);

        button.setMinimumSize(new Dimension(w, h));
        button.setPreferredSize(new Dimension(w, h));
        button.setMaximumSize(new Dimension(w, h));

        button.setOpaque(false);

        return button;
    }
}
