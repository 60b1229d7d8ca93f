package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.PMCanvas3D.GUIMode;
import torrotor.ui.AbstractUI;

import sellemex.types.CAnnotation;

//<editor-fold defaultstate="collapsed" desc="MAIN CONTROL PANEL">
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, 
        IFittingReporter
{
    //<editor-fold defaultstate="collapsed" desc="VARIABLES">
    protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;
    /**
     * These toggle buttons are mutually exclusive modes. Pressing one calls untoggleModeButtons
     * with it, which releases the others.
     */
    protected JToggleButton m_ShowMeasButton, m_MeasureButton, m_2SurfaceMeasButton, m_SelectMeasButton;
    protected JToggleButton m_ShowGridButton;
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
    private PMCanvas3D m_Canvas;
    private BranchGroup m_Scene;
    DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");
    //</editor-fold>
    
    /** Create main control panel for measurements. */
    protected javax.swing.JPanel createMeasurementControlsPanel()
    {
        final JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.setAlignmentX(0.5f);
        // listeners, icons, + text
        javax.swing.Action action=null;
        boolean isModeButton = true;
        boolean toggleButton = true;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        //<editor-fold defaultstate="collapsed" desc="SHOW MEASUREMENTS">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_ShowMeasButton.isSelected())
                {
                    untoggleModeButtons(m_ShowMeasButton);
                    // The deviation view is recorded before switching, so clearing this button
                    // later returns to SHOW_DEVIATION rather than to plain VIEW.
                    if (m_Canvas.getGUIMode() == GUIMode.SHOW_DEVIATION)
                        m_LastGUIMode = GUIMode.SHOW_DEVIATION;
                    else
                        m_LastGUIMode = GUIMode.SHOW_MEASUREMENTS;
                    m_Canvas.setGUIMode(GUIMode.SHOW_MEASUREMENTS);
                }
                else
                {
                    // Restores the view that was active before this mode was entered. Only
                    // SHOW_DEVIATION is restored, and every other earlier mode ends in VIEW.
                    if ( m_LastGUIMode == GUIMode.SHOW_DEVIATION )
                        m_Canvas.setGUIMode(GUIMode.SHOW_DEVIATION);
                    else
                        m_Canvas.setGUIMode(GUIMode.VIEW);
                }
            } 
        };
        m_ShowMeasButton = (JToggleButton)
                createButton(   
                action,
                ResImg3D.loadIcon("i_prof_measureshow.png"), 
                ResImg3D.loadIcon("i_prof_measureshow_s.png"), 
                ResImg3D.loadIcon("i_prof_measureshow_h.png"),
                ResImg3D.L_SHOW_MEASUREMENTS,     isModeButton, toggleButton);
        buttonList.add(m_ShowMeasButton);
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="MEASUREMENT MODE">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_MeasureButton.isSelected())
                {
                    untoggleModeButtons(m_MeasureButton);
                    // Same rule as the show-measurements button: an active deviation view is
                    // remembered so that unselecting can return to it.
                    if (m_Canvas.getGUIMode() == GUIMode.SHOW_DEVIATION)
                        m_LastGUIMode = GUIMode.SHOW_DEVIATION;
                    else
                        m_LastGUIMode = GUIMode.MEASURE;
                    m_Canvas.setGUIMode(GUIMode.MEASURE);
                }
                else
                {
                    if ( m_LastGUIMode == GUIMode.SHOW_DEVIATION )
                        m_Canvas.setGUIMode(GUIMode.SHOW_DEVIATION);
                    else
                        m_Canvas.setGUIMode(GUIMode.VIEW);
                }
            } 
        };
        m_MeasureButton = (JToggleButton)
                createButton(action, 
                ResImg3D.loadIcon("i_prof_measadd.png"), 
                ResImg3D.loadIcon("i_prof_measadd_s.png"), 
                ResImg3D.loadIcon("i_prof_measadd_h.png"),
                ResImg3D.TIP_POLYLINE_MEASUREMENT,   isModeButton, toggleButton);
        buttonList.add(m_MeasureButton);
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="2 SURFACE MEASUREMENT MODE">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_2SurfaceMeasButton.isSelected())
                {
                    LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();
                    ControllableShape3D.recurseAllControlledShapes(m_Scene, controlledShapes);
                    int visibleCount = 0;
                    for (ControllableShape3D cs : controlledShapes)
                        if (cs.isVisible())
                            visibleCount++;
                    // Only a single shape in the scene is refused outright, because making hidden
                    // shapes visible still could not reach two. With zero shapes, or with two or
                    // more already visible, neither branch runs and the mode is entered directly.
                    if (visibleCount < 2 && controlledShapes.size() == 1)
                    {
                        JOptionPane.showMessageDialog(m_DialogOwner,
                            ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES,
                            ResImg3D.MSG_WARNING,
                            JOptionPane.INFORMATION_MESSAGE);
                        m_2SurfaceMeasButton.setSelected(false);
                        controlledShapes.clear();
                        return;
                    }
                    else if (visibleCount < 2 && controlledShapes.size() >= 2)
                    {
                        if (JOptionPane.showConfirmDialog(SurfaceScanUI.this,
                                ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES + " "+
                                ResImg3D.MSG_DO_YOU_WANT_TO_SET_ALL_IMAGES_VISIBLE,
                                ResImg3D.MSG_WARNING,
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION )
                        {
                            m_2SurfaceMeasButton.setSelected(false);
                            controlledShapes.clear();
                            return;
                        }
                        for (ControllableShape3D cs : controlledShapes)
                        {
                            cs.setVisible(true);
                            Object object = cs.getAttachedObject();
                            if (object != null && object instanceof JPanel)
                            {
                                final JPanel panel = (JPanel) object;
                                // Expects the attached panel to keep its visibility checkbox at
                                // component index 2. A different layout would make this cast fail
                                // with a ClassCastException.
                                final JCheckBox cb = (JCheckBox) panel.getComponent(2);
                                if (cb != null && cb.isSelected() == false)
                                {
                                    // doClick fires the checkbox's own listeners, so anything
                                    // bound to that checkbox updates to match the setVisible(true)
                                    // call above. Calling setSelected alone would not fire them.
                                    cb.doClick();
                                }
                            }       
                        }
                    }
                    untoggleModeButtons(m_2SurfaceMeasButton);
                    m_Canvas.setGUIMode(GUIMode.MEASURE_2SURF);
                    m_LastGUIMode = GUIMode.MEASURE_2SURF;
                }
                else
                {
                    // Leaving two-surface mode restores any shapes the canvas hid for it, then
                    // returns to VIEW. Unlike the other mode buttons, it never falls back to
                    // SHOW_DEVIATION.
                    m_Canvas.resetHiddenCS();
                    m_Canvas.setGUIMode(GUIMode.VIEW);
                }
            } 
        };
        m_2SurfaceMeasButton = (JToggleButton)
                createButton(action,
                ResImg3D.loadIcon("i_prof_measure2face.png"), 
                ResImg3D.loadIcon("i_prof_measure2face_s.png"), 
                ResImg3D.loadIcon("i_prof_measure2face_h.png"),
                ResImg3D.TIP_TWO_SURFACE_MEASUREMENT,   isModeButton, toggleButton);
        buttonList.add(m_2SurfaceMeasButton);
        //</editor-fold>        
        //<editor-fold defaultstate="collapsed" desc="MEASUREMENT SELECTION MODE">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_SelectMeasButton.isSelected())
                {
                    untoggleModeButtons(m_SelectMeasButton);
                    m_Canvas.setGUIMode(GUIMode.SELECT_MEASUREMENT);
                    m_LastGUIMode = GUIMode.SELECT_MEASUREMENT;
                }
                else
                {
                    m_Canvas.setGUIMode(GUIMode.VIEW);
                }
            } 
        };
        m_SelectMeasButton = (JToggleButton)
                createButton(   action,
                ResImg3D.loadIcon("i_prof_measedit.png"), 
                ResImg3D.loadIcon("i_prof_measedit_s.png"), 
                ResImg3D.loadIcon("i_prof_measedit_h.png"),
                ResImg3D.TIP_SELECT_MEASUREMENT,    isModeButton, toggleButton);
        buttonList.add(m_SelectMeasButton);
        //</editor-fold>     
        // GRID <editor-fold defaultstate="collapsed" desc="GRID">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_ShowGridButton.isSelected())
                {
                    // The grid is handled as a mode button, so turning it on releases any
                    // measurement mode toggle. The canvas GUI mode itself is not changed here.
                    untoggleModeButtons(m_ShowGridButton);
                    m_Canvas.setShowProfaceGrid(true);
                }
                else
                {
                    m_Canvas.setShowProfaceGrid(false);
                }
            } 
        };
        m_ShowGridButton = (JToggleButton)
                createButton(   action,
                ResImg3D.loadIcon("i_meas_grid.png"), 
                ResImg3D.loadIcon("i_meas_grid_s.png"), 
                ResImg3D.loadIcon("i_meas_grid_h.png"),
                ResImg3D.TIP_SHOW_GRID_PLANE,    isModeButton, toggleButton);
        buttonList.add(m_ShowGridButton);
//</editor-fold> 
        isModeButton = false;
        toggleButton = false;
        //<editor-fold defaultstate="collapsed" desc="DELETE SELECTED">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
                ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
                if (csList != null)
                {
                    for (ControllableShape3D cs : csList)
                    {
                        if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel)
                        {
                            boolean dirty = false;
                            SurfaceModel sm = (SurfaceModel) cs.getUserData();
                            LinkedList<CAnnotation> measurements = sm.getMeasurements();
                            for (CAnnotation cann : measurements)
                            {
                                if (cann.isSelected())
                                {
                                    // Selected annotations are flagged with status 3 and lose
                                    // their shapes, but they are not removed from the list here.
                                    cann.getAnnotation().setStatus(3);
                                    cann.setShapes(null);
                                    dirty = true;
                                }
                            }
                            // The model is restarted only when something was flagged, so a press
                            // with nothing selected leaves every model untouched.
                            if (dirty)
                                sm.startMeasurement();
                        }
                    }
                    csList.clear();
                    csList = null;
                    m_Canvas.updateView();
                }
                
            } 
        };
        AbstractButton button = (JButton)
                createButton(   action,
                ResImg3D.loadIcon("i_prof_measdel.png"), 
                ResImg3D.loadIcon("i_prof_measdel_s.png"), 
                ResImg3D.loadIcon("i_prof_measdel_h.png"),
                ResImg3D.TIP_DELETE_MEASUREMENT,    isModeButton, toggleButton);
        buttonList.add(button);
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="DELETE ALL">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Closing the dialog returns CLOSED_OPTION rather than NO_OPTION, so in that case
                // the clearing still goes ahead.
                if ( JOptionPane.showConfirmDialog(SurfaceScanUI.this,
                        ResImg3D.L_CLEAR_ALL_MEASUREMENTS+"?", 
                        ResImg3D.L_MEASUREMENTS.toUpperCase(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION )
                {
                    return;
                }
                LinkedList<ControllableShape3D> csList = new LinkedList<ControllableShape3D>();
                ControllableShape3D.recurseAllControlledShapes(m_Scene, csList);
                if (csList != null)
                {
                    for (ControllableShape3D cs : csList)
                    {
                        if (cs != null && cs.getUserData() != null && cs.getUserData() instanceof SurfaceModel)
                        {
                            SurfaceModel sm = (SurfaceModel) cs.getUserData();
                            sm.clearMeasurements();
                        }
                    }
                    csList.clear();
                    csList = null;
                    m_Canvas.updateView();
                }
            } 
        };
        button = (JButton) createButton(action,
                ResImg3D.loadIcon("i_prof_measdelall.png"), 
                ResImg3D.loadIcon("i_prof_measdelall_s.png"), 
                ResImg3D.loadIcon("i_prof_measdelall_h.png"),
                ResImg3D.L_CLEAR_ALL_MEASUREMENTS,      isModeButton, toggleButton);
        buttonList.add(button);
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="AREA CALCULATOR">
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                    ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
                    if (selectedCS == null)
                        return;
                    SurfaceModel sm = null;
                    Point3d[] mesh = null;
                    Point3f[] meshF = null;
                    // Shapes whose user data is not a SurfaceModel are ignored, and no message is
                    // shown for them.
                    if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
                    {
                        sm = (SurfaceModel) selectedCS.getUserData();
                        if (sm.getSupportsROIOperations() == false)
                        {
                            showROIOpsNotSupportedError();
                            return;
                        }
                        // Imported models provide float nodes and the rest provide double mesh
                        // points. Exactly one of mesh and meshF stays null, and the calls below
                        // pick their input from whichever one is set.
                        if (sm instanceof ImportModel)
                            meshF = sm.getNodes();
                        else
                            mesh = sm.getMesh();
                        int[] indices = sm.getIndices();
                        Transform3D tfxLocalInWorld = new Transform3D();
                        selectedCS.getTransform(tfxLocalInWorld);
                        Transform3D tfxWithOffset = new Transform3D(tfxLocalInWorld);
                        // The shape's local offset is applied after its world transform, so the
                        // ROI test sees vertices in the same place where they are drawn.
                        tfxWithOffset.mul(selectedCS.m_TfxOffset);
                        boolean selectOnlyVisible = true;
                        // Only visible triangles inside the ROI count toward the area, so parts of
                        // the surface that are hidden do not add to the total.
                        int[] visibleTriangles = m_Canvas.getTrianglesWithinROI(
                                indices, mesh, meshF, tfxWithOffset, selectOnlyVisible, false);
                        // The calculator works on the model's own arrays rather than copies. The
                        // area is computed immediately, while those arrays still hold the current
                        // mesh.
                        boolean copyData = false;
                        TriangleAreaCalculator tac = null;
                        if (meshF == null)
                            tac = new TriangleAreaCalculator(mesh, visibleTriangles, copyData);
                        else
                            tac = new TriangleAreaCalculator(meshF, visibleTriangles, copyData);
                        double area = tac.calculateArea();
                        JOptionPane.showMessageDialog(m_DialogOwner,
                                "Area within ROI: "+ m_AreaDecFormat.format(area)+" mm"+(char)178, 
                                "Area Measurement", JOptionPane.INFORMATION_MESSAGE);
                        System.out.println("AREA: "+m_AreaDecFormat.format(area)+" mm"+(char)178);
                    }
                } 
        };
        button = createButton(action, 
                ResImg3D.loadIcon("i_prof_drawroi.png"), 
                ResImg3D.loadIcon("i_prof_drawroi_s.png"), 
                ResImg3D.loadIcon("i_prof_drawroi_h.png"),
                ResImg3D.TIP_CALCULATE_AREA,         isModeButton, toggleButton);
        buttonList.add(button);
        //</editor-fold>
        int buttonsPerRow = 4;
        javax.swing.JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
        UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
        buttonPanel.setOpaque(false);
        // The label string goes ahead of the buttons in the shared list, so whoever reads
        // m_ButtonList sees the group heading first.
        m_ButtonList.add(new String(ResImg3D.L_MEAS));
        m_ButtonList.addAll(buttonList);
        panel.add(buttonPanel);
        buttonPanel.setAlignmentX(0.5f);
        return panel;
    }
    
}
