package torrotor.surfacescan;

import com.planmeca.jicp.IFittingReporter;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceParams;

/**
 * Surface scan view of the 3D module. It loads scans into the Java 3D scene, adjusts their
 * display, and provides ROI and trim tools that act on the selected shape.
 */
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter  {
	protected AbstractRenderingPanel m_RendererPanel;
    private int m_Contrast = 0;
    private int m_Brightness = 0;
    private int m_Sharpen = 0;
    /**
     * Records which fitting group, if any, a shape belongs to, so the role can be restored when
     * the shape's scene node is rebuilt.
     */
    public enum FITGroup
{
    NONE,      
    A,          
    B          
};

    /**
     * Holds the last GUI mode that was entered through a tool button. It starts as VIEW.
     */
    protected PMCanvas3D.GUIMode m_LastGUIMode = PMCanvas3D.GUIMode.VIEW;
    
    protected JToggleButton m_ROIButton; 
    protected JToggleButton m_BeforePaintbrush; 
	protected JToggleButton m_AfterPaintbrush; 
	protected JToggleButton m_EraserPaintbrush;
	protected JToggleButton m_TrimPaintbrush;  

	/**
	 * Holds each section's label string followed by that section's buttons, so it mixes String and
	 * AbstractButton entries.
	 */
	protected LinkedList<Object> m_ButtonList = new LinkedList<Object>(); 

	private PMCanvas3D m_Canvas;
	private BranchGroup m_Scene;
	
	private JTree m_OBTree; 
	private Runnable m_OBTreeUpdater; 

CImage m_CurrentScan; 

public void addProFaceImage(CImage cimage) {
    try {
        boolean getPixels = true;
        boolean getThumbnail = false;
        // Reloads the image with pixels and without a thumbnail, because the image passed in may
        // carry only its info. From here on, cimage refers to the reloaded copy.
        cimage = m_Img3DModule.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
        
        SurfaceParams surfaceParams = new SurfaceParams();
        surfaceParams.setImageID(cimage.getImageID());
        surfaceParams.setName(""); 
        
        // Subtypes 110 and 111 may carry a stored position (attributes 301-303) and rotation (304-306)
        if ((cimage.getImageSubType() == 110) ||
                (cimage.getImageSubType() == 111) ){
            
            // Attribute 301 decides whether a stored pose exists. When it is present, 302 to 306
            // are read as the rest of the pose. When it is absent, the params keep their defaults.
            if (cimage.getAttrib(301) != null) {
                surfaceParams.setX(cimage.getDoubleAttrib(301));
                surfaceParams.setY(cimage.getDoubleAttrib(302));
                surfaceParams.setZ(cimage.getDoubleAttrib(303));
                surfaceParams.setRotX(cimage.getDoubleAttrib(304));
                surfaceParams.setRotY(cimage.getDoubleAttrib(305));
                surfaceParams.setRotZ(cimage.getDoubleAttrib(306));
            }
        }
        
        // The surface is linked to the current scan only when one is loaded. Without one, it is
        // added with no reference image.
        if (m_CurrentScan != null) {
            surfaceParams.setRefImageID(m_CurrentScan.getImageID());
            m_CurrentScan.addSurfaceParams(surfaceParams);
        }
        
        // The boolean argument is true only for subtype 111.
        addCImage(cimage, surfaceParams, cimage.getImageSubType() == 111, null); 

    } catch(Exception ex) {
        RxLogWriter.writeLogMsg("SurfaceScanUI:createGeneralButtonPanel() - Failed to add image (id=" + cimage.getImageID() + ") - " + ex.getMessage(), true);
    }

    // The object tree refresh is queued on the Swing event thread, and only when the tree is
    // showing.
    if (m_OBTree != null && m_OBTree.isVisible()) {
        SwingUtilities.invokeLater(m_OBTreeUpdater);
    }
    
}


public void onResetImageOffset() {
    // Nothing happens when there is no selected shape and no single shape to fall back on.
    ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
    if (selectedCS == null) return;
    
    if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
        SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
        Matrix4d resetOffset = sm.getResetOffset();
        Vector3d eulerAngles = new Vector3d();
        // A model without a stored reset offset goes back to the identity, which gives zero
        // position and zero rotation.
        if (resetOffset == null) {
            resetOffset = new Matrix4d();
            resetOffset.setIdentity();
        }
        // Translation comes from the last column (m03, m13, m23) and rotation from the Euler
        // angles. This keeps the stored params in line with the matrix applied below.
        MatrixOp.getEulerAngles(resetOffset, eulerAngles);
        
        if (sm.getSurfaceParams() != null) {
            sm.getSurfaceParams().setX(resetOffset.m03);
            sm.getSurfaceParams().setY(resetOffset.m13);
            sm.getSurfaceParams().setZ(resetOffset.m23);
            sm.getSurfaceParams().setRotX(eulerAngles.x);
            sm.getSurfaceParams().setRotY(eulerAngles.y);
            sm.getSurfaceParams().setRotZ(eulerAngles.z);
        }
        
        selectedCS.setMatrix(resetOffset);
    }
    else {
        Matrix4d identity = new Matrix4d();
        identity.setIdentity();
        selectedCS.setMatrix(identity);
    }
}

protected JPanel createAdjustPanel() {

	JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	adjustPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
	JPanel wpanel = createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
	
	// Contrast and brightness run from -50 to 50 with 0 as neutral. Range limits are set before
	// the value so the stored setting is not clamped against the old range.
	m_WindowSlider.setMaximum(50);
	m_WindowSlider.setMinimum(-50);
	m_WindowSlider.setInverted(false);
	m_WindowSlider.setValue(m_Contrast);
        m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_CONTRAST);
	m_WindowLabel.setFont(VoxelCubeUI.m_SmallFont);
	m_WindowLabel.setText(Integer.toString(m_Contrast));
 
	JPanel lpanel = createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);

	m_LevelSlider.setMaximum(50);
	m_LevelSlider.setMinimum(-50);
	m_LevelSlider.setInverted(false);
	m_LevelSlider.setValue(0);
	m_LevelSlider.setValue(m_Brightness);
        m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_BRIGHTNESS);
	m_LevelLabel.setFont(VoxelCubeUI.m_SmallFont);
	m_LevelLabel.setText(Integer.toString(m_Brightness));
	
	JPanel spanel = createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);
	
	// Softness runs from -30 to 0, so the maximum value means no softening.
	m_SharpenSlider.setMaximum(0);
	m_SharpenSlider.setMinimum(-30);
	m_SharpenSlider.setInverted(false);
	
	m_SharpenSlider.setValue(0);
	m_SharpenSlider.setValue(m_Sharpen);
    m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_PROFACE_SOFTNESS);
	m_SharpenLabel.setFont(VoxelCubeUI.m_SmallFont);
	m_SharpenLabel.setText(Integer.toString(m_Sharpen));

	JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	panel.setAlignmentX(Component.CENTER_ALIGNMENT);

	panel.add (wpanel);
	panel.add(Box.createRigidArea(new Dimension(2, 0))); 

	panel.add(lpanel);
	
	panel.add(Box.createRigidArea(new Dimension(2, 0))); 

	panel.add(spanel);
	
	adjustPanel.add(panel);
	    
	adjustPanel.add(Box.createVerticalStrut(10)); 
  
	return adjustPanel;
}

private JPanel createAdjustButtonPanel() {
    Action action = null;
    boolean isModeButton = true;
    boolean toggleButton = true; 
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    int buttonsPerRow = 4; 

    int buttonPanelType = BoxLayout.Y_AXIS;
    JPanel buttonPanel = PanelFactory.createEmptyPanel(buttonPanelType);

    UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
    buttonPanel.setOpaque(false);

    // The section label goes in ahead of its buttons, matching the layout of m_ButtonList.
    m_ButtonList.add(new String(ResImg3D.L_IMAGE_PROCESSING));
    m_ButtonList.addAll(buttonList);

    return buttonPanel;
}


protected JPanel createROIControlsPanel() {
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    Action action = null;
    boolean isModeButton = false;
    boolean toggleButton = false;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    AbstractButton button;

    // Toggles free-form ROI drawing on the canvas
    action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
	    // The paintbrush toggles are cleared first so that only one ROI tool stays active at a
	    // time.
	    m_TrimPaintbrush.setSelected(false);
	    m_EraserPaintbrush.setSelected(false);
	    m_AfterPaintbrush.setSelected(false);
	    m_BeforePaintbrush.setSelected(false);
            
            // Without a canvas, the click only deselects the other tools.
            if (m_Canvas == null) return; 

            if (m_ROIButton.isSelected() == true) {
                // Entering ROI mode releases the other mode buttons, and the mode is remembered in
                // m_LastGUIMode.
                untoggleModeButtons(m_ROIButton);
                m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
            } else {
            // Turning the tool off throws away the drawn region and returns to plain viewing.
            m_Canvas.clearROI();     
            m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
            }
       }
    };
    
    isModeButton = false;
    toggleButton = true;
    m_ROIButton = (JToggleButton) createButton(action,
            ResImg3D.loadIcon("i_prof_drawroi.png"),
            ResImg3D.loadIcon("i_prof_drawroi_s.png"),
            ResImg3D.loadIcon("i_prof_drawroi_h.png"),
            ResImg3D.TIP_DRAW_ROI, isModeButton, toggleButton);
    buttonList.add(m_ROIButton);
    
     action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            m_TrimPaintbrush.setSelected(false);
	    m_EraserPaintbrush.setSelected(false);
	    m_AfterPaintbrush.setSelected(false);
	    m_BeforePaintbrush.setSelected(false);
            
            if (m_Canvas == null) return; 
            
            // This clears the current region only. The GUI mode stays as it is.
            m_Canvas.clearROI(); 
        }
    };
    
    toggleButton = false;
    button = (JButton) createButton(action,
            ResImg3D.loadIcon("i_prof_trimface.png"),
            ResImg3D.loadIcon("i_prof_trimface_s.png"),
            ResImg3D.loadIcon("i_prof_trimface_h.png"),
            ResImg3D.TIP_CLEAR_ROI, isModeButton, toggleButton);
    buttonList.add(button);
    
    int buttonsPerRow = 4;
    int buttonPanelType = BoxLayout.Y_AXIS;
    JPanel buttonPanel = PanelFactory.createEmptyPanel(buttonPanelType);

    UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
    buttonPanel.setOpaque(false);
    
    m_ButtonList.add(new String(ResImg3D.L_ROI));

    m_ButtonList.addAll(buttonList);
    
    panel.add(buttonPanel);
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    return panel;
}

private void showROIOpsNotSupportedError() {
    JOptionPane.showMessageDialog(m_DialogOwner,
            "This image does not support ROI operations.",
            ResImg3D.MSG_WARNING,
            JOptionPane.INFORMATION_MESSAGE);
}

protected JPanel createTrimControlsPanel() {
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    Action action = null;
    boolean isModeButton = false;
    boolean toggleButton = false;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    AbstractButton button;

    // Toggles the trim paintbrush; painting with it triggers onTrim()
    action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // The other tools are cleared so that the trim brush is the only active tool.
            m_BeforePaintbrush.setSelected(false);
	    m_EraserPaintbrush.setSelected(false);
	    m_AfterPaintbrush.setSelected(false);
	    m_ROIButton.setSelected(false);

            if (m_Canvas == null) return; 
            
            if (m_TrimPaintbrush.isSelected() == true) {
                untoggleModeButtons(m_TrimPaintbrush);
                m_Canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
                m_LastGUIMode = PMCanvas3D.GUIMode.ROI;
                m_Canvas.setROIType(PMCanvas3D.ROIType.TRIM_PAINTBRUSH);
                // Red marks the area the trim brush selects.
                m_Canvas.setSelectionColor(Color.RED);
                
                // The canvas keeps this action and uses it to run onTrim for the painted region.
                Action trimAction = new AbstractAction() {
                    public void actionPerformed(ActionEvent ae) {
                        onTrim();
                    }
                };
                
                m_Canvas.setTrimAction( trimAction );
            }
            else {
                m_Canvas.clearROI();     
                m_Canvas.setGUIMode(PMCanvas3D.GUIMode.VIEW);
                // The ROI type goes back to the general path so the next ROI drawing does not keep
                // using the trim brush.
                m_Canvas.setROIType(PMCanvas3D.ROIType.GENERAL_PATH);
            }
        }
    };
    
    isModeButton = false;
    toggleButton = true;
    m_TrimPaintbrush = (JToggleButton) createButton(action,
            ResImg3D.loadIcon("i_ROI_trim_eraser.png"),
            ResImg3D.loadIcon("i_ROI_trim_eraser_s.png"),
            ResImg3D.loadIcon("i_ROI_trim_eraser_h.png"),
            ResImg3D.TIP_TRIM_PAINTBRUSH, isModeButton, toggleButton);
    buttonList.add(m_TrimPaintbrush);
    
    action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // Applies a trim without the paintbrush, using whatever region is currently selected.
            onTrim();
        }
    };
    
    isModeButton = false;
    toggleButton = false;
    button = createButton(action,
            ResImg3D.loadIcon("i_prof_trimface.png"),
            ResImg3D.loadIcon("i_prof_trimface_s.png"),
            ResImg3D.loadIcon("i_prof_trimface_h.png"),
            ResImg3D.L_TRIM, isModeButton, toggleButton);
    buttonList.add(button);
    
    // Resets the trim of the selected surface, saves the cleared triangle mask and rebuilds its scene node
    action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            ControllableShape3D selectedCS = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
            if (selectedCS == null) return;
            
            SurfaceModel sm = null;
            if (selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
                sm = (SurfaceModel) selectedCS.getUserData();
                
                // The placement is captured before the cut is reset, so the rebuilt node keeps the
                // same local-to-world transform.
                Transform3D tfxLocalInWorld = new Transform3D();
                selectedCS.getTransform(tfxLocalInWorld);
                
                sm.resetCut();
                
                boolean isCutDirty = false;
                if (sm instanceof ProFaceImage) {
                    ProFaceImage profaceImage = (ProFaceImage) sm;
                    isCutDirty = profaceImage.isCutDirty();
                }
                else if (sm instanceof ImportModel) {
                    ImportModel importModel = (ImportModel) sm;
                    isCutDirty = importModel.isCutDirty();
                }
                // The triangle mask is saved only when resetting changed the cut. An unchanged
                // model is not written back.
                if (isCutDirty) {
                    CImage cimage = null;
                    try {
                        boolean getPixels = true;
                        boolean getThumbnail = false;
                
                        ImageInfo ii = new ImageInfo();
                        ii.setImageID(sm.m_ImageID);
                    
                        cimage = m_Img3DModule.m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                        if (cimage != null) {
                            boolean[] disabledTriangleArray = sm.getDisabledTriangleArray();
                            // Packs the per-triangle flags into bytes. A null result means nothing
                            // is saved.
                            byte[] triangleBitArray = ProFaceImageReader.getDisabledTriangleBitArray(disabledTriangleArray);
                            if ( triangleBitArray != null ) {
                                int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
                                // attribute 300 holds the disabled triangle bit array
                                ImageAttrib attrib = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile(userID, cimage, 300, triangleBitArray);
                                if (attrib != null) {
                                    // The returned attribute replaces the cached one, so the image
                                    // sent to updateImage refers to the newly saved file.
                                    cimage.replaceAttribute(attrib);
                                }
                                m_Img3DModule.m_ImagingProxy.updateImage(cimage);
                            }
                        }
                    } catch(Exception ex) {
                        System.out.println("Failed to save disable triangle array");
                    }
                }
                
                String comment = selectedCS.getComment();
                Group bgParent = null; 
                int childIndex = 0; 
                try {
                    // The old node's parent and index are kept so the rebuilt node can be put back
                    // at the same position among its siblings.
                    BranchGroup bg = (BranchGroup) selectedCS.getParent();
                    bgParent = (Group) bg.getParent();
                    childIndex = bgParent.indexOfChild(bg);
                    bgParent.removeChild(bg);
                }
                catch (Exception ex) {}
                
                // Current-shape status and fitting group are read before the user data is cleared,
                // because the new node must take over both roles.
                boolean isCurCS = selectedCS.equals(m_Canvas.getCurrentCS());
                FITGroup fitGrp = FITGroup.NONE;
                if (getM_GroupA() == selectedCS) {
                    fitGrp = FITGroup.A;
                }
                else if (getM_GroupB() == selectedCS) {
                    fitGrp = FITGroup.B;
                }
                
                // Detaches the model from the old shape so that only the rebuilt node refers to
                // it.
                selectedCS.setUserData(null);
                selectedCS = null; 
                
                boolean selected = true;
                // The rebuilt node is created as selected and keeps the old comment and transform.
                BranchGroup bg = getImageBranchGroup(sm, tfxLocalInWorld, null, fitGrp, isCurCS, selected, comment);
                bgParent.insertChild(bg, childIndex);
                
                if (m_OBTree != null && m_OBTree.isVisible()) {
                   SwingUtilities.invokeLater(m_OBTreeUpdater);
                }
                
                // Keep the overlay of the current scan in sync with the reset trim
                if (isCurCS && sm instanceof ProFaceImage) {
                    ProFaceImage pfi = (ProFaceImage) sm;
                    
                    // The overlay mask of the current scan is updated only when overlay 1 belongs
                    // to that scan.
                    Overlay overlay = m_ImageController.getOverlay(1);
                    if (overlay != null && overlay.getPfImageID() == m_CurrentScan.getImageID())
                    {
                        try {
                            boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
                            if ( disabledTriangleArray != null) {
                                // This form of the packing also takes the grid width and height of
                                // the scan. It is skipped when the model has no disabled-triangle
                                // array.
                                byte[] triangleBitArray = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(), pfi.getGridHeight(), disabledTriangleArray);
                                if ( triangleBitArray != null ) {
                                    int userID = m_Img3DModule.m_App.getCurrentUser().getUser().getPersonID();
                                    ImageAttrib attrib = m_Img3DModule.m_ImagingProxy.saveImageSpecificBinaryFile(userID, m_CurrentScan, 300, triangleBitArray);
                                    if (attrib != null) {
                                        m_CurrentScan.replaceAttribute(attrib);
                                    }
                                }
                            }
                        } catch (Exception ex) {}
                        
                        if (m_RendererPanel != null) {
                            // The overlay is removed and added again so that it is redrawn with
                            // the updated mask.
                            m_RendererPanel.deleteOverlay(overlay, false);
                            m_RendererPanel.addOverlay(overlay, true);
                        }
                    }
                }
            }
        }
    };
    
    isModeButton = false;
    toggleButton = false;
    button = createButton(action,
            ResImg3D.loadIcon("i_prof_trimreset.png"),
            ResImg3D.loadIcon("i_prof_trimreset_s.png"),
            ResImg3D.loadIcon("i_prof_trimreset_h.png"),
            ResImg3D.TIP_RESET_TRIM, isModeButton, toggleButton);
    buttonList.add(button);
    
    int buttonsPerRow = 4;
    int buttonPanelType = BoxLayout.Y_AXIS;
    JPanel buttonPanel = PanelFactory.createEmptyPanel(buttonPanelType);

    UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
    buttonPanel.setOpaque(false);
    
    // The section label is added ahead of this section's buttons, matching the other panels.
    m_ButtonList.add(new String(ResImg3D.L_TRIM));
    m_ButtonList.addAll(buttonList);
    
    panel.add(buttonPanel);
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    return panel;
}

}
