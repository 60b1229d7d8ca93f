/*
 * Hosts the 3D volume view in a Swing panel and passes user and controller changes to a
 * CubeRenderer, mostly by writing named attributes on its context and asking it to refresh. Slice
 * events are turned into plane corners and axes, taken from the explorer or panoramic
 * CubeOrientation, and stored in shape attributes. While the generation state for the matching
 * view is off, a needed flag is set instead, and a later slice event with id 38 rebuilds the
 * planes. Annotation events follow the same pattern with their own flag. Cropping and surface
 * overlays share the inherited crop fields, m_CropRawImage and m_CImageBinned, and each crop
 * rebuilds the overlays from the ImageController.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.media.j3d.Canvas3D;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.res.ResImg3D;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.typesg.Overlay;

public final class RendererPanel extends AbstractRenderingPanel implements IPrintablePanel, SliceChangeListener,
        ActionModeChangeListener, AnnotationChangeListener, ModelChangeListener {
    /**
     * Source of the overlay list. Each query passes m_ExpOrientation, and setShowOverlays and
     * doCrop skip overlay loading when it is null.
     */
    private ImageController m_Controller;

    /**
     * The cube renderer
     */
    private CubeRenderer m_CubeRenderer;

    /**
     * The Panel that contains the canvas
     */
    public JPanel m_CanvasPanel;

    /**
     * The 3D canvas
     */
    private Canvas3D m_Canvas3D;

    /**
     * Volume whose data, pixel size, sizes and window/level/gamma values feed the renderer,
     * overlay extraction, the plane attributes and getImage16.
     */
    private VoxelCube m_VoxelCube;
    /**
     * Orientation of the explorer view, used by updatePlane for the X, Y and Z planes, for overlay
     * queries, for the rotated crop image and for region updates.
     */
    private CubeOrientation m_ExpOrientation;
    /**
     * Orientation used to place the panoramic axial, sagittal and TMJ axial planes.
     */
    private CubeOrientation m_PanOrientation;

    /**
     * Only one of the two buttons is visible at a time; setIsMaximized switches between them.
     */
    private JButton m_ButtonMaximize;
    private JButton m_ButtonRestore;

    /**
     * Snapshot button; its action is attached through addQuickshotButton.
     */
    private JButton m_ButtonQuickshot;

    /**
     * Right-hand bar. Child 0 is the button panel added in init, and child 1 is the progress bar
     * panel that createProgressBar replaces.
     */
    private JPanel m_BarPanel;

    /**
     * Static, so all RendererPanel instances share this reference, and each createProgressBar call
     * from any instance replaces it with a new bar.
     */
    public static JProgressBar m_Progress;

    /**
     * Mirrors the renderer context's m_HQ flag. setHQMode compares against it, so repeated calls
     * with the same value do nothing.
     */
    private boolean m_HighQ = false;

    /**
     * Binned volume built by the first overlay of a batch that needs binning and handed to the
     * later addOverlay calls of that batch; it is cleared when the batch ends.
     */
    private CImage m_CImageBinned;

    /**
     * Constructor
     */
    public RendererPanel(Img3DModule img3DModule, ImageController controller, CubeRenderer cubeRenderer,
            VoxelCube cube, CubeOrientation expOrient, CubeOrientation panOrient) {
        // Stores the collaborators and then builds the Swing layout. The renderer canvas is not
        // attached here; it is added on the first setCanvasSize call.
        super(img3DModule);

        m_3DModule = img3DModule;
        m_Controller = controller;
        m_VoxelCube = cube;
        m_ExpOrientation = expOrient;
        m_PanOrientation = panOrient;
        m_CubeRenderer = cubeRenderer;

        init();
    }

    /**
     * Returns the same renderer as getRenderer.
     */
    public CubeRenderer getCubeRenderer() {
        return m_CubeRenderer;
    }

    /**
     * Initialize the Panel
     */
    private void init() {

        // Builds a BorderLayout with the canvas panel in the centre and the vertical button and
        // progress bar on the east side. The canvas panel stays empty until setCanvasSize adds the
        // Canvas3D.
        setLayout(new BorderLayout());
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_CanvasPanel = new JPanel(new BorderLayout());
        m_CanvasPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_BarPanel = PanelFactory.createEmptyPanel(FlowLayout.CENTER);
        m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // Each button gets normal, highlighted and selected icons; the quickshot button reuses one
        // icon for all three states.
        m_ButtonMaximize = UITools.createButton(null, ResImg.loadIcon("i_image_maximize_black_16.png"),
                ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg.loadIcon("i_image_maximize_black_16_s.png"),
                ResImg.TIP_IMAGE_MAXIMIZE, true);
        m_ButtonRestore = UITools.createButton(null, ResImg.loadIcon("i_image_restore_black_16.png"),
                ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg.loadIcon("i_image_restore_black_16_s.png"),
                ResImg.TIP_IMAGE_RESTORE, true);

        m_ButtonQuickshot = UITools.createButton(null, ResImg.loadIcon("i_snapshot_16.png"),
                ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"), ResImg3D.TIP_QUICKSHOT,
                true);

        m_ButtonQuickshot.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // The three buttons sit in their own panel, so together they form the bar's first child.
        JPanel panel = PanelFactory.createEmptyPanel(FlowLayout.CENTER);
        panel.add(m_ButtonRestore);
        panel.add(m_ButtonMaximize);
        panel.add(m_ButtonQuickshot);
        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ButtonRestore.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ButtonMaximize.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // Inserted at index 0 before the progress bar is created, which is what lets
        // createProgressBar treat index 1 as the old bar.
        m_BarPanel.add(panel, 0);

        createProgressBar();

        // Overrides the default colour set above, so the area around the canvas is black.
        m_CanvasPanel.setBackground(Color.BLACK);
        add(m_CanvasPanel, BorderLayout.CENTER);
        add(m_BarPanel, BorderLayout.EAST);
    }

    private void createProgressBar() {
        // When called from init, the bar panel holds only the button panel, so nothing is removed
        // even if another instance already set the static m_Progress. On later calls, such as from
        // resetImage, the old bar panel at index 1 is dropped before the new one is added.
        if (m_Progress != null && m_BarPanel.getComponentCount() > 1) {
            m_BarPanel.remove(1);
        }
        // Create progress bar panel
        JPanel t = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        // Vertical bar over 0..100, with a preferred width of 15 pixels.
        m_Progress = new JProgressBar(SwingConstants.VERTICAL, 0, 100);
        m_Progress.setBackground(UITools.DARK_BLUE);
        m_Progress.setForeground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_Progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_Progress.setBorderPainted(false);
        m_Progress.setPreferredSize(new Dimension(15, 9999));
        t.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        t.add(Box.createHorizontalStrut(1));
        t.add(m_Progress);
        m_BarPanel.add(t);
    }

    /** Reset renderer */
    public void resetRenderer() {
        // Resets the axis renderer and redraws through doUpdate; setHQMode calls this before it
        // sends the image again.
        m_CubeRenderer.resetAxisRenderer();
        m_CubeRenderer.doUpdate();
    }

    /**
     * Shows or hides the volume boundaries
     * 
     * @param show
     */
    public void onShowVBox(boolean show) {
        // Each onShow* toggle writes its attribute on the renderer and then calls update, so the
        // change is drawn without a separate refresh call.
        m_CubeRenderer.voiBoxAttr.set(show);
        m_CubeRenderer.update();
    }

    /**
     * Turns the perspective projection on or off
     * 
     * @param show
     */
    public void onShowPerspective(boolean show) {
        m_CubeRenderer.perspectiveAttr.set(show);
        m_CubeRenderer.update();
    }

    /**
     * Action on showing measurements
     * 
     * @param show
     */
    public void onShowMeasurements(boolean show) {
        m_CubeRenderer.measurementAttr.set(show);
        m_CubeRenderer.update();
    }

    /**
     * Action on toggling the showNerves
     * 
     * @param show
     */
    public void onShowNerves(boolean show) {
        m_CubeRenderer.nerveAttr.set(show);
        m_CubeRenderer.update();
    }

    /**
     * Action on toggling the showImplants
     * 
     * @param show
     */
    public void onShowImplants(boolean show) {
        m_CubeRenderer.implantAttr.set(show);
        m_CubeRenderer.update();
    }

    /**
     * Action for quickshot button in renderer image panel
     * 
     * @param on
     */
    public void onQuickshot(boolean on) {
        // Delegates to the renderer; the button itself is wired through addQuickshotButton.
        m_CubeRenderer.onQuickshot(on);
    }

    public boolean getShowOverlayList() {
        return m_CubeRenderer.showOverlayListAttr.getValue();
    }

    public void setShowOverlayList(boolean show) {
        // Only writes the attribute; unlike the onShow* methods, it does not request a renderer
        // update.
        m_CubeRenderer.showOverlayListAttr.set(show);
    }

    public boolean getShowOverlays() {
        return m_CubeRenderer.showOverlaysAttr.getValue();
    }

    public void setShowOverlays(boolean show) {

        // The attribute and the inherited m_ShowOverlays flag are both set first, because
        // addOverlay returns false at once while m_ShowOverlays is false.
        m_CubeRenderer.showOverlaysAttr.set(show);

        m_ShowOverlays = show;

        if (show) {
            // Overlays already in the renderer are matched by overlay ID and skipped, so turning
            // overlays on twice does not build duplicate surfaces.
            ArrayList<Overlay> renderedOverlays = m_CubeRenderer.getRenderedOverlays();
            if (m_Controller != null) {
                boolean alreadyAdded = false;

                LinkedList<Overlay> overlays = m_Controller.getOverlays(m_ExpOrientation);

                if (overlays != null) {
                    if (overlays.size() != 0) {
                        for (int i = 0; i < overlays.size(); i++) {
                            alreadyAdded = false;

                            for (int j = 0; j < renderedOverlays.size(); j++) {
                                if (overlays.get(i).getOverlayID() == renderedOverlays.get(j).getOverlayID()) {
                                    alreadyAdded = true;
                                }
                            }
                            if (!alreadyAdded) {
                                // Passes the shared m_CImageBinned. It is null for the first
                                // overlay, addOverlay fills it when binning is needed, and the
                                // later overlays reuse that binned volume instead of binning
                                // again.
                                addOverlay(overlays.get(i), m_CImageBinned, false);
                            }
                        }
                    }
                    m_CImageBinned = null; // reset this for next usage
                }
            }
            // Turning overlays on re-applies the per-overlay switches in the renderer. The off
            // branch only calls setOverlaysVisible(false) and makes no controller call.
            m_CubeRenderer.updateOverlaySwitches();
        } else {
            m_CubeRenderer.setOverlaysVisible(false);
        }
    }

    /**
     * Single-overlay entry point. No binned image is passed in, and m_CImageBinned is cleared
     * afterwards, so a binned volume built for this one overlay is not reused by a later,
     * unrelated call.
     */
    @Override
    public boolean addOverlay(Overlay overlay, boolean repaint) {
        boolean retValue = addOverlay(overlay, null, repaint);
        m_CImageBinned = null; // reset this for next usage
        return retValue;
    }

    /**
     * Returns false when the overlay is null or overlays are hidden, and also when binning or
     * surface extraction fails. Type 0 overlays get a surface extracted from the voxel data, type
     * 1 only triggers an update, and any other type returns true without rendering. Once the
     * module's wait cursor is set, each return path restores the default cursor.
     */
    public boolean addOverlay(Overlay overlay, CImage cimageBinned, boolean repaint) {
        if (overlay != null && m_ShowOverlays) {
            if (m_3DModule != null)
                m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            if (overlay.getType() == 0) {
                CImage cimageToUse = null;

                // initialize checks for binning
                int origW = m_VoxelCube.getCImage().getRawImage().getWidth();
                int origH = m_VoxelCube.getCImage().getRawImage().getHeight();
                int origD = m_VoxelCube.getCImage().getRawImage().getNumFrames();
                int voxelCount = origW * origH * origD;
                // Volumes with more voxels than this are reduced with getScaledInstance(2, 2, ...)
                // before extraction. For example, 400 × 400 × 300 = 48,000,000 voxels exceeds it,
                // while 256 × 256 × 200 = 13,107,200 does not.
                int binningLimit = 15813251;

                // A binned volume supplied by the caller skips all of this; otherwise the working
                // volume is built here.
                if (cimageBinned == null) {
                    try {
                        if (voxelCount > binningLimit) {
                            // data needs to be binned
                            if (m_CropRawImage != null)
                                cimageToUse = m_VoxelCube.getScaledInstance(2, 2, m_ExpOrientation); // already rotated
                            else {
                                // need to rotate the data for binning
                                CubeOrientation co = new CubeOrientation(m_VoxelCube);
                                // Only the centre of the explorer orientation is copied into the
                                // new orientation before scaling.
                                co.setTranslation(m_ExpOrientation.getCenter());
                                cimageToUse = m_VoxelCube.getScaledInstance(2, 2, co); // need rotation
                            }

                            // Stored so that the following overlays of the same batch reuse this
                            // binned volume.
                            m_CImageBinned = cimageToUse;
                        } else {
                            // no binning needed
                            if (m_CropRawImage != null)
                                cimageToUse = m_VoxelCube.getRotatedInstance(m_ExpOrientation);
                            else
                                cimageToUse = m_VoxelCube.getCImage();
                        }

                        // Finalization and garbage collection are requested once the working
                        // volume has been produced, before the surface extraction below allocates
                        // more memory.
                        System.runFinalization();
                        System.gc();

                        // Clears this panel's own cursor; the module's wait cursor stays until the
                        // method returns.
                        setCursor(null);

                        // A missing image or missing raw data is reported as a binning failure and
                        // ends the call with false.
                        if (cimageToUse == null || cimageToUse.getRawImage() == null) {
                            JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_BINNING_FAILED, ResImg3D.L_OVERLAY,
                                    JOptionPane.ERROR_MESSAGE);

                            if (m_3DModule != null)
                                m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            return false;
                        }

                    } catch (Throwable e) {
                        // Throwable is caught so that an OutOfMemoryError during binning gets its
                        // own dialog; every other failure is only logged and printed before the
                        // method returns false.
                        if (e instanceof OutOfMemoryError) {
                            JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_OUT_OF_MEMORY, ResImg3D.L_OVERLAY,
                                    JOptionPane.ERROR_MESSAGE);
                        }

                        RxLogWriter.writeLogMsg("RendererPanel:addOverlay() - binning - ", e);

                        e.printStackTrace();

                        if (m_3DModule != null)
                            m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                        return false;
                    }
                } else {
                    cimageToUse = cimageBinned;
                }

                // The working volume's pixel size is divided by 1000 and passed as the same
                // spacing for x, y and z.
                short[][] volumeData = cimageToUse.getRawImage().getData16();
                float pixelSize = cimageToUse.getImageInfo().getPixelSize() / 1000.0f;

                // Clipping planes
                if (m_CropMinX == -1 || m_CropMaxX == -1 || m_CropMinY == -1 || m_CropMaxY == -1 || m_CropMinZ == -1
                        || m_CropMaxZ == -1) {
                    // If any crop bound is still at the -1 value set by resetImage, the whole
                    // original volume becomes the crop region.
                    m_CropMinX = 0;
                    m_CropMinY = 0;
                    m_CropMinZ = 0;
                    m_CropMaxX = origW;
                    m_CropMaxY = origH;
                    m_CropMaxZ = origD;
                }

                // Crop bounds are in original voxels, so they are divided by 2 when the data was
                // binned and then clamped to the extracted volume.
                int divider = (voxelCount > binningLimit) ? 2 : 1;
                int width = cimageToUse.getRawImage().getWidth();
                int height = cimageToUse.getRawImage().getHeight();
                int numFrames = cimageToUse.getRawImage().getNumFrames();

                try {
                    // The z range is mirrored against the frame count. For example, a depth of 400
                    // binned to 200 frames with crop 0..400 gives z from max(200 - 200 - 1, 0) = 0
                    // to min(200 - 0 - 1, 200) = 199.
                    m_CubeRenderer.addSurfaceOverlay(overlay, volumeData, (short) overlay.getThreshold(), width,
                            height, numFrames,
                            Math.max(m_CropMinX / divider, 0),
                            Math.min(m_CropMaxX / divider, width),
                            Math.max(m_CropMinY / divider, 0),
                            Math.min(m_CropMaxY / divider, height),
                            Math.max(numFrames - m_CropMaxZ / divider - 1, 0),
                            Math.min(numFrames - m_CropMinZ / divider - 1, numFrames),
                            pixelSize, pixelSize, pixelSize);
                } catch (Throwable e) {
                    // Same handling as a binning failure, with a separate log tag so the two
                    // stages can be told apart in the log.
                    if (e instanceof OutOfMemoryError) {
                        JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_OUT_OF_MEMORY, ResImg3D.L_OVERLAY,
                                JOptionPane.ERROR_MESSAGE);
                    }

                    RxLogWriter.writeLogMsg("RendererPanel:addOverlay() - mc - ", e);

                    e.printStackTrace();

                    if (m_3DModule != null)
                        m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                    return false;
                }
                // The surface has been added, so the renderer is refreshed to show it.
                m_CubeRenderer.update();
            } else if (overlay.getType() == 1) {
                // Type 1 overlays need no volume data here; only a redraw is requested.
                m_CubeRenderer.update();
            }
            if (m_3DModule != null)
                m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else
            return false;
        return true;
    }

    @Override
    public boolean updateOverlay(Overlay overlay, boolean repaint) {
        // Both updateOverlay and deleteOverlay report true, even when there is no renderer to act
        // on.
        if (m_CubeRenderer != null) {
            m_CubeRenderer.updateOverlay(overlay);
        }

        return true;
    }

    @Override
    public boolean deleteOverlay(Overlay overlay, boolean repaint) {
        if (m_CubeRenderer != null) {
            m_CubeRenderer.deleteOverlay(overlay);
        }

        return true;
    }

    @Override
    public void onCreateOverlay() {
        // Creates one soft-tissue surface overlay at a fixed threshold of 650. It does so only if
        // the controller list for the explorer orientation holds no type 0 overlay with that exact
        // threshold.
        int softTissueThreshold = 650;

        boolean softTissueAdded = false;

        LinkedList<Overlay> overlays = m_Controller.getOverlays(m_ExpOrientation);

        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).getType() == 0
                    && overlays.get(i).getThreshold() == softTissueThreshold)
                softTissueAdded = true;
        }

        overlays.clear();
        overlays = null;

        // A duplicate only produces an information dialog; nothing is added to the controller or
        // the renderer.
        if (softTissueAdded) {
            JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_ALREADY_EXISTS, ResImg3D.L_OVERLAY,
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        } else {
            boolean repaint = true;

            // The new overlay is set to half transparency, enabled, and given empty geometry and
            // texture paths.
            Overlay overlay = new Overlay();
            overlay.setName(ResImg3D.L_SOFT_TISSUE);
            overlay.setThreshold(softTissueThreshold);
            overlay.setColor(0x2180A4);
            overlay.setTransparency(0.5);
            overlay.setEnabled(1);
            overlay.setGeometryPath("");
            overlay.setTexturePath("");

            try {
                // The overlay returned by the controller replaces the local one. If the call
                // throws, the locally built overlay is used as it is.
                overlay = m_Controller.addOverlay(overlay);
            } catch (Exception ex) {
            }

            // The renderer gets the surface only while overlays are shown. Otherwise, if the
            // controller stored the overlay, the next setShowOverlays(true) call adds it because
            // its ID is not yet rendered.
            if (m_ShowOverlays) {
                addOverlay(overlay, repaint);
            }
        }
    }

    /**
     * Sets up the canvas for the renderer
     * 
     * @param d
     */
    public void setCanvasSize(Dimension d) {
        // The renderer's Canvas3D is fetched and added to the canvas panel only on the first call;
        // later calls only resize it. If adding fails, the error is printed and the canvas
        // reference is still kept, so no second add is attempted.
        if (m_Canvas3D == null) {
            m_Canvas3D = m_CubeRenderer.canvas;
            try {
                m_CanvasPanel.add(m_Canvas3D, BorderLayout.CENTER);
            } catch (Exception e) {
                System.out.println("RendererPanel:setCanvasSize:error adding canvas3D:" + e);
            }
        }
        // Works on a copy, so the caller's Dimension is unchanged. The canvas is made 20 pixels
        // narrower and 2 pixels shorter than the given size; for example, 800 × 600 becomes 780 ×
        // 598.
        Dimension d2 = new Dimension(d);
        d2.width -= 20;
        d2.height -= 2;
        m_Canvas3D.setSize(d2);
        // Minimum, maximum and preferred size all get the same value, so layout managers that
        // honour them keep the canvas at that size.
        m_Canvas3D.setMinimumSize(d2);
        m_Canvas3D.setMaximumSize(d2);
        m_Canvas3D.setPreferredSize(d2);
    }

    /**
     * @return CubeRenderer
     */
    public CubeRenderer getRenderer() {
        return m_CubeRenderer;
    }

    /* Get result histogram */
    public int[] getResultHistogram() {
        // Returns the static array held by Volume itself rather than a copy, so every caller sees
        // the same array.
        return Volume.m_RenderedHistogram;
    }

    /**
     * Registers the two actions and starts in the not-maximized state, which shows the maximize
     * button and hides the restore button.
     */
    public void addMaximizeButton(Action actionMaximize, Action actionRestore) {
        m_ButtonMaximize.addActionListener(actionMaximize);
        m_ButtonRestore.addActionListener(actionRestore);
        setIsMaximized(false);
    }

    public void removeMaximizeButton(Action actionMaximize, Action actionRestore) {
        // Removes the listeners registered by addMaximizeButton; the same Action instances must be
        // passed for the removal to match.
        if (!(m_ButtonRestore == null) && !(m_ButtonMaximize == null)) {
            m_ButtonMaximize.removeActionListener(actionMaximize);
            m_ButtonRestore.removeActionListener(actionRestore);
        }
    }

    /**
     * @param actionQuickshot
     */
    public void addQuickshotButton(Action actionQuickshot) {
        if (m_ButtonQuickshot != null)
            m_ButtonQuickshot.addActionListener(actionQuickshot);
    }

    @Override
    public void setIsMaximized(boolean b) {
        // When maximized, only the restore button is shown; otherwise only the maximize button is
        // shown. The image is refreshed in both cases.
        m_IsMaximized = b;
        if (!(m_ButtonRestore == null) && !(m_ButtonMaximize == null)) {
            m_ButtonRestore.setVisible(m_IsMaximized);
            m_ButtonMaximize.setVisible(!m_IsMaximized);
        }
        updateImage();
    }

    public void setRendOptions() {

    }

    public void setImage(RawImage rawImage, int rendererFactor, int textureQuality) {
        // A null image returns at once without touching the renderer. Any error from the renderer
        // is printed to standard output and not rethrown, so the caller gets no signal of failure.
        if (rawImage == null) {
            return;
        }
        try {
            m_CubeRenderer.setRawImage(rawImage, rendererFactor, textureQuality, m_VoxelCube.getPixelSizeMM());
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }

    /** Remove the loaded CImage */
    public void resetImage() {
        // All crop bounds go back to -1, which addOverlay reads as no crop, and the renderer
        // context gets the same values.
        m_CropMinX = -1;
        m_CropMaxX = -1;
        m_CropMinY = -1;
        m_CropMaxY = -1;
        m_CropMinZ = -1;
        m_CropMaxZ = -1;

        m_CubeRenderer.getContext().setCrop(-1, -1, -1, -1, -1, -1);
        // With no cropped raw image, setHQMode and addOverlay fall back to the full volume.
        m_CropRawImage = null;

        // A fresh progress bar replaces the old one before the renderer resets its image.
        createProgressBar();

        m_CubeRenderer.resetImage();
    }

    /**
     * Change current view of the rendered image
     * 
     * @param left
     *            - left view
     * @param front
     *            - front view
     * @param up
     *            - up view
     */
    public void changeView(boolean left, boolean front, boolean up) {
        // Packs the three flags into a bit mask: left is 1, front is 2 and up is 4. For example,
        // left and up set with front clear gives 1 | 4 = 5.
        int viewKey = 0;
        if (left) {
            viewKey |= 1;
        }
        if (front) {
            viewKey |= 2;
        }
        if (up) {
            viewKey |= 4;
        }
        m_CubeRenderer.changeView(viewKey);
    }

    public void updateViewOperations() {
        m_CubeRenderer.updateViewOperations();
    }

    /**
     * Both overloads hand the table to the renderer context; they differ only in element type.
     */
    public void setLookupTable(int[] lookupTable) {
        m_CubeRenderer.getContext().setLookupTable(lookupTable);
    }

    public void setLookupTable(short[] lookupTable) {
        m_CubeRenderer.getContext().setLookupTable(lookupTable);
    }

    public void setColorLookupTable(int[] lookupTable) {
        m_CubeRenderer.getContext().setColorLookupTable(lookupTable);
    }

    public void updatePlanes() {
        m_CubeRenderer.updateExplorerPlanes();
    }

    /**
     * update, updateImage and doUpdate each forward to the renderer method of the same name.
     */
    public void update() {
        m_CubeRenderer.update();
    }

    public void updateImage() {
        m_CubeRenderer.updateImage();
    }

    public void doUpdate() {
        m_CubeRenderer.doUpdate();
    }

    private void setPlane(Object dir, Vec3 uc, Vec3 uh, Vec3 uw) {
        // Converts a voxel-space corner into the renderer's unit range. The corner is divided by
        // the size for the plane's direction (m_XSize, m_YSize or m_ZSize), then z becomes 1 - z.
        // For example, corner (50, 50, 30) with m_ZSize 100 becomes (0.5, 0.5, 0.3) and then (0.5,
        // 0.5, 0.7). The axis vectors are passed unscaled, and an unknown direction sets nothing.
        Vec3 ucs = new Vec3(uc);
        if (dir == CubeOrientation.DIR_X) {
            ucs = ucs.scale(1.0 / m_XSize);
            ucs.z = 1.0 - ucs.z;
            ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("X Values"))
                    .set(ucs, uh, uw);
        } else if (dir == CubeOrientation.DIR_Y) {
            ucs = ucs.scale(1.0 / m_YSize);
            ucs.z = 1.0 - ucs.z;
            ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Y Values"))
                    .set(ucs, uh, uw);
        } else if (dir == CubeOrientation.DIR_Z) {
            ucs = ucs.scale(1.0 / m_ZSize);
            ucs.z = 1.0 - ucs.z;
            ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Z Values"))
                    .set(ucs, uh, uw);
        }
    }

    /**
     * Places the axial plane from the panoramic orientation. The height axis is negated, and the
     * corner starts at the centre minus half the width, height and depth along their axes. It then
     * moves slice steps along the depth axis and is normalised by m_ZSize with z flipped, as in
     * setPlane.
     */
    private void updateAxialPlane(int slice) {
        Object dir = CubeOrientation.DIR_Z;
        Vec3 uw = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation
                .getWidthDir(dir)));
        Vec3 uh = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation
                .getHeightDir(dir)));
        uh = uh.scale(-1d);
        Vec3 ud = new Vec3(m_PanOrientation.getBaseVec(dir));

        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
        int d = m_PanOrientation.getSize(dir);

        Vec3 uc = new Vec3(m_PanOrientation.getCenter());
        uc = uc.add(uw.scale(w * -0.5D)).add(uh.scale(h * -0.5D))
                .add(ud.scale(d * -0.5D));
        uc = uc.add(ud.scale(slice));

        uc = uc.scale(1.0 / m_ZSize);
        uc.z = 1.0 - uc.z;

        PlanarShapeAttr attr = ((PlanarShapeAttr) m_CubeRenderer.getContext()
                .getAttr("Axial Values"));
        attr.set(uc, uh, uw);
        attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), m_VoxelCube.getSizeX());
    }

    /**
     * Same construction as updateAxialPlane for the X direction, except that the height axis keeps
     * its sign and the corner is normalised by m_XSize.
     */
    private void updateSagittalPlane(int slice) {
        Object dir = CubeOrientation.DIR_X;
        Vec3 uw = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation
                .getWidthDir(dir)));
        Vec3 uh = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation
                .getHeightDir(dir)));
        Vec3 ud = new Vec3(m_PanOrientation.getBaseVec(dir));

        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
        int d = m_PanOrientation.getSize(dir);

        Vec3 uc = new Vec3(m_PanOrientation.getCenter());
        uc = uc.add(uw.scale(w * -0.5D)).add(uh.scale(h * -0.5D))
                .add(ud.scale(d * -0.5D));
        uc = uc.add(ud.scale(slice));
        uc = uc.scale(1.0 / m_XSize);
        uc.z = 1.0 - uc.z;

        PlanarShapeAttr attr = ((PlanarShapeAttr) m_CubeRenderer.getContext()
                .getAttr("Sagittal Values"));
        attr.set(uc, uh, uw);
        attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), m_VoxelCube.getSizeX());
    }

    /**
     * Called only for ids 18 and 27. It sends the given control points directly, without the
     * autofocus branch of the public overload.
     */
    private void updatePanoramicPlane(ArrayList<Vec3[]> ctrlPnts, int min,
            int max) {
        System.out.println("RenderPanel - updatePanoramicPlane");
        ((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values"))
                .set(ctrlPnts, min, max, m_VoxelCube.getSizeZ());
    }

    private void updateCrossSectionPlane(ArrayList<Vec3[]> sections,
            double width, double current, int min, int max) {
        // The section index is rounded half up, so 3.5 selects 4 and 3.49 selects 3. An index at
        // or beyond the list size leaves the attribute unchanged.
        int curr = (int) (current + 0.5);
        if (curr < sections.size()) {
            Vec3[] pntVec = sections.get(curr);
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Cross Sec Values"))
                    .set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    /**
     * Same construction as updateAxialPlane, also based on the panoramic orientation, written to
     * the TMJ axial attribute.
     */
    private void updateTMJAxialPlane(int slice) {
        Object dir = CubeOrientation.DIR_Z;
        Vec3 uw = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation
                .getWidthDir(dir)));
        Vec3 uh = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation
                .getHeightDir(dir)));
        uh = uh.scale(-1.0);
        Vec3 ud = new Vec3(m_PanOrientation.getBaseVec(dir));

        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));
        int d = m_PanOrientation.getSize(dir);

        Vec3 uc = new Vec3(m_PanOrientation.getCenter());
        uc = uc.add(uw.scale(w * -0.5D)).add(uh.scale(h * -0.5D))
                .add(ud.scale(d * -0.5D));
        uc = uc.add(ud.scale(slice));

        uc = uc.scale(1.0 / m_ZSize);
        uc.z = 1.0 - uc.z;

        PlanarShapeAttr attr = ((PlanarShapeAttr) m_CubeRenderer.getContext()
                .getAttr("Axial TMJ Values"));
        attr.set(uc, uh, uw);
        attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), m_VoxelCube.getSizeX());
    }

    private void updateRightPAPlane(ArrayList<Vec3[]> sections, double width,
            int current, int min, int max) {
        // When sections exist, the entry at current is used, so current must be a valid index.
        // When there are none, three zero vectors are sent, so the attribute is still set, to
        // all-zero points.
        if (sections.size() > 0) {
            Vec3[] pntVec = sections.get(current);

            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right PA Values"))
                    .set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        } else {
            Vec3[] pntVec = new Vec3[3];
            pntVec[0] = new Vec3();
            pntVec[1] = new Vec3();
            pntVec[2] = new Vec3();

            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right PA Values"))
                    .set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    private void updateLeftPAPlane(ArrayList<Vec3[]> sections, double width,
            int current, int min, int max) {
        // Same rule as updateRightPAPlane, applied to the left PA attribute.
        if (sections.size() > 0) {
            Vec3[] pntVec = sections.get(current);

            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left PA Values"))
                    .set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        } else {
            Vec3[] pntVec = new Vec3[3];
            pntVec[0] = new Vec3();
            pntVec[1] = new Vec3();
            pntVec[2] = new Vec3();

            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left PA Values"))
                    .set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    private void updateRightCrossPlane(ArrayList<Vec3[]> sections, double width,
            int current, int min, int max) {
        // Same rule as updateRightPAPlane, applied to the right cross attribute.
        if (sections.size() > 0) {
            Vec3[] pntVec = sections.get(current);

            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right Cross Values"))
                    .set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        } else {
            Vec3[] pntVec = new Vec3[3];
            pntVec[0] = new Vec3();
            pntVec[1] = new Vec3();
            pntVec[2] = new Vec3();

            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right Cross Values"))
                    .set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    private void updateLeftCrossPlane(ArrayList<Vec3[]> sections, double width,
            int current, int min, int max) {
        // Same rule as updateRightPAPlane, applied to the left cross attribute.
        if (sections.size() > 0) {
            Vec3[] pntVec = sections.get(current);

            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left Cross Values"))
                    .set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        } else {
            Vec3[] pntVec = new Vec3[3];
            pntVec[0] = new Vec3();
            pntVec[1] = new Vec3();
            pntVec[2] = new Vec3();

            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left Cross Values"))
                    .set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    /**
     * Turns the rendered 24-bit canvas image into a 12-bit grayscale image by passing the gray
     * level through an inverted window/level/gamma table. Returns null when there is no canvas
     * image. On an exception, the stack trace is printed and b is returned as it stands, which is
     * null if the failure came before the image was created.
     */
    public BufferedImage getImage16(boolean wysiwyg) {
        BufferedImage b = null;
        try {
            BufferedImage bi = getImage(wysiwyg);
            if (bi == null) {
                return bi;
            }
            int w = bi.getWidth();

            b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);
            short[] des = ImageTools.getArray16(b.getRaster().getDataBuffer());
            int[] src = ImageTools.getArray24(bi);

            double gamma = m_VoxelCube.getGammaValue();
            int ow = m_VoxelCube.getWindowValue();
            int ol = m_VoxelCube.getLevelValue();
            // Window bounds around the level, clamped to 1..4095. For example, level 2000 with
            // window 1000 gives 1500..2500, and level 500 with window 2000 gives -500, clamped to
            // 1, up to 1500.
            int olow = ol - (ow / 2), ohigh = ol + (ow / 2);
            if (olow < 1) {
                olow = 1;
            }

            if (ohigh > 4095) {
                ohigh = 4095;
            }

            short[] oldlut = new short[4096];
            short[] lut = new short[4096];

            // oldlut is filled by Lut.calcLut16 using 4095 as the top value together with the
            // clamped bounds and the gamma.
            Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);

            // invert the lookup table: for each output value find the closest input position
            for (int i = 0; i < 4096; ++i) {
                // For each output value i, the j whose oldlut[j] is nearest to i wins. An exact
                // match ends the search early, and on ties the smallest j is kept because only a
                // strictly smaller distance replaces it. This takes up to 4096 × 4096 comparisons.
                int dist = 99999;
                int oldlutpos = 0;
                for (int j = 0; j < 4096; ++j) {
                    int cdist = oldlut[j] - i;
                    if (cdist < 0) {
                        cdist = -cdist;
                    }

                    if (cdist == 0) {
                        oldlutpos = j;
                        break;
                    } else {
                        if (cdist < dist) {
                            oldlutpos = j;
                            dist = cdist;
                        }
                    }
                }
                lut[i] = (short) oldlutpos;
            }

            // Each pixel's R, G and B bytes are averaged to 0..255 and multiplied by 16 to index
            // the inverted table, reaching at most 255 × 16 = 4080. For example, 0x804020 gives
            // (0x20 + 0x40 + 0x80) / 3 = 224 / 3 = 74, which reads lut[1184].
            for (int y = bi.getHeight(); --y >= 0;) {
                int xys = y * w;
                for (int x = w; --x >= 0;) {
                    int s = src[xys + x];
                    int d =
                            ((s & 0x000000ff) + ((s & 0x0000ff00) >> 8) + ((s & 0x00ff0000) >> 16)) / 3;
                    des[xys + x] = lut[d * 16];
                }
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        return b;
    }

    public BufferedImage getImage(boolean wysiwyg) {
        // Returns the renderer's current canvas image whatever the wysiwyg value.
        return m_CubeRenderer.getCanvasImage();
    }

    public void paintScale(Graphics2D g, double scale, int margin, boolean print) {

    }

    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color,
            boolean[] hideList) {

    }

    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
            double mmUnit, boolean print) {
    }

    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
            double mmUnit, boolean print) {
    }

    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {

    }

    public void paintOrientationLabels(Graphics2D g2, int width, int height, int postion, int xDim, int yDim) {
    }

    /**
     * This view supplies no orientation info, so callers get null.
     */
    public Object[] getOrientationInfo() {
        return null;
    }

    /**
     * Deferred rebuild of the explorer planes, called for id 38. The X width sign follows m_Left,
     * the Y width follows m_Front, the Z width follows m_Front and the Z height follows m_Up; +1
     * keeps an axis and -1 reverses it. The view is then re-applied and the needed flag is
     * cleared.
     */
    private void generate(Object source) {
        SliceController sc = (SliceController) source;
        updatePlane(sc.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X, m_Left
                ? 1
                : -1, 1);
        updatePlane(sc.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y, m_Front
                ? 1
                : -1, 1);
        updatePlane(sc.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z, m_Front
                ? 1
                : -1, m_Up
                        ? 1
                        : -1);
        m_CubeRenderer.updateExplorerPlanes();
        changeView(m_Left, m_Front, m_Up);
        m_SliceGenerationNeeded = false;
    }

    /**
     * Deferred rebuild of the panoramic planes. The pixel size is read first because the
     * cross-section width is divided by it; for example, a section width of 2.0 at pixel size 0.25
     * gives 8.0.
     */
    private void generatePan(Object source) {
        SliceControllerPan sc = (SliceControllerPan) source;
        m_PixelSize = sc.getPixelSize();
        updateAxialPlane(sc.getCurrentAxial());
        updateSagittalPlane(sc.getCurrentSagittal());
        updatePanoramicPlane(source);
        updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth()
                / m_PixelSize, sc.getCurrentSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        m_SlicePanGenerationNeeded = false;
    }

    /**
     * Deferred rebuild of all five TMJ planes from the TMJ controller, followed by a single TMJ
     * refresh, after which the needed flag is cleared.
     */
    private void generateTMJ(Object source) {
        SliceControllerTMJ sc = (SliceControllerTMJ) source;
        updateTMJAxialPlane(sc.getCurrentAxial());
        updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(),
                sc.getCurrentRightPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(), sc
                .getCurrentLeftPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(),
                sc.getCurrentRightSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(), sc
                .getCurrentLeftSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        m_CubeRenderer.updateTMJPlanes();
        m_SliceTMJGenerationNeeded = false;
    }

    /**
     * Sources that are not SliceControllerPan are ignored. Without autofocus, the current 2D
     * spline is sent together with the volume's z size. With autofocus, the renderer switches to
     * its 3D panorama mode and receives the autofocus curve with 1 / pixel size in mm; for
     * example, 0.25 gives 4.
     */
    public void updatePanoramicPlane(Object source) {
        if (source instanceof SliceControllerPan) {
            SliceControllerPan sc = (SliceControllerPan) source;
            int min = sc.getDataRangeMin();
            int max = sc.getDataRangeMax();

            if (sc.getPanoramicAutofocus() == false) {
                m_CubeRenderer.setPanorama3dMode(false);

                System.out.println("RenderPanel - updatePanoramicPlane");

                ((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values"))
                        .set(sc.getRendRotatedVec3Spline(sc.getCurrentVec3Spline()), min,
                                max, m_VoxelCube.getSizeZ());
            } else {
                m_CubeRenderer.setPanorama3dMode(true);

                ((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values"))
                        .setPlane3D(sc.getRendRotatedVec3Spline3D(sc
                                .getPanoramicAutofocusCurve()), min, max, 1D / m_VoxelCube
                                .getPixelSizeMM());
            }
        }
    }

    /**
     * Dispatches on the event id. Each branch either updates the affected planes at once, when the
     * generation state for that view (explorer, panoramic or TMJ) is on, or sets that view's
     * needed flag. For ids 19, 22, 18 and 27, the branch is picked by testing the source against
     * SliceControllerPan, then SliceControllerTMJ, then SliceController.
     */
    public void sliceChangePerformed(SliceChangeEvent event) {
        int id = event.getID();

        // Id 38 runs generate, generatePan or generateTMJ for each view that is both on and
        // flagged; several can run for one event.
        if (id == 38) {
            if (m_GenerationState && m_SliceGenerationNeeded) {
                generate(event.getSource());
            }
            if (m_GenerationStatePan && m_SlicePanGenerationNeeded) {
                generatePan(event.getSource());
            }
            if (m_GenerationStateTMJ && m_SliceTMJGenerationNeeded) {
                generateTMJ(event.getSource());
            }
        } else if ((id == 22) || (id == 19)) {
            // Ids 22 and 19 refresh every plane of the source's view. The Pan branch reads the
            // pixel size after updatePanoramicPlane but before the cross section, which divides
            // the width by it.
            if (event.getSource() instanceof SliceControllerPan) {
                if (m_GenerationStatePan) {
                    SliceControllerPan sc =
                            (SliceControllerPan) event.getSource();
                    updateAxialPlane(sc.getCurrentAxial());
                    updateSagittalPlane(sc.getCurrentSagittal());
                    updatePanoramicPlane(sc);
                    m_PixelSize = sc.getPixelSize();
                    updateCrossSectionPlane(sc.getRendRotatedSections(), sc
                            .getSectionWidth()
                            / m_PixelSize, sc.getCurrentSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                } else {
                    m_SlicePanGenerationNeeded = true;
                }
            } else if (event.getSource() instanceof SliceControllerTMJ) {
                if (m_GenerationStateTMJ) {
                    SliceControllerTMJ sc =
                            (SliceControllerTMJ) event.getSource();
                    updateTMJAxialPlane(sc.getCurrentAxial());
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
                            .getRightPASectionWidth(), sc
                            .getCurrentRightPASection(), sc.getDataRangeMin(), sc
                            .getDataRangeMax());
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
                            .getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
                            .getRightSectionWidth(), sc.getCurrentRightSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
                            .getLeftSectionWidth(), sc.getCurrentLeftSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            } else if (event.getSource() instanceof SliceController) {
                if (m_GenerationState) {
                    SliceController sc = (SliceController) event.getSource();
                    updatePlane(sc.getSlice(CubeOrientation.DIR_X),
                            CubeOrientation.DIR_X, m_Left
                                    ? 1
                                    : -1, 1);
                    updatePlane(sc.getSlice(CubeOrientation.DIR_Y),
                            CubeOrientation.DIR_Y, m_Front
                                    ? 1
                                    : -1, 1);
                    updatePlane(sc.getSlice(CubeOrientation.DIR_Z),
                            CubeOrientation.DIR_Z, m_Front
                                    ? 1
                                    : -1, m_Up
                                            ? 1
                                            : -1);
                    m_CubeRenderer.updateExplorerPlanes();
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == 23) {
            // Ids 23, 24 and 25 each move one explorer plane (X, Y and Z respectively) and refresh
            // the explorer planes.
            if (m_GenerationState) {
                SliceController sc = (SliceController) event.getSource();
                updatePlane(sc.getSlice(CubeOrientation.DIR_X),
                        CubeOrientation.DIR_X, m_Left
                                ? 1
                                : -1, 1);
                m_CubeRenderer.updateExplorerPlanes();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 24) {
            if (m_GenerationState) {
                SliceController sc = (SliceController) event.getSource();
                updatePlane(sc.getSlice(CubeOrientation.DIR_Y),
                        CubeOrientation.DIR_Y, m_Front
                                ? 1
                                : -1, 1);
                m_CubeRenderer.updateExplorerPlanes();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 25) {
            if (m_GenerationState) {
                SliceController sc = (SliceController) event.getSource();
                updatePlane(sc.getSlice(CubeOrientation.DIR_Z),
                        CubeOrientation.DIR_Z, m_Front
                                ? 1
                                : -1, m_Up
                                        ? 1
                                        : -1);
                m_CubeRenderer.updateExplorerPlanes();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (id == 2) {
            // Ids 2 and 3 move only the panoramic axial or sagittal plane, respectively.
            if (m_GenerationStatePan) {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();
                updateAxialPlane(sc.getCurrentAxial());
                m_CubeRenderer.updatePanoramicPlanes();
            } else {
                m_SlicePanGenerationNeeded = true;
            }
        } else if (id == 3) {
            if (m_GenerationStatePan) {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();
                updateSagittalPlane(sc.getCurrentSagittal());
                m_CubeRenderer.updatePanoramicPlanes();
            } else {
                m_SlicePanGenerationNeeded = true;
            }
        } else if ((id == 1) || (id == 4)) {
            // Ids 1 and 4 update only the cross-section plane, after reading the current pixel
            // size.
            if (m_GenerationStatePan) {
                SliceControllerPan sc = (SliceControllerPan) event.getSource();
                m_PixelSize = sc.getPixelSize();
                updateCrossSectionPlane(sc.getRendRotatedSections(), sc
                        .getSectionWidth()
                        / m_PixelSize, sc.getCurrentSection(), sc.getDataRangeMin(), sc
                        .getDataRangeMax());
                m_CubeRenderer.updatePanoramicPlanes();
            } else {
                m_SlicePanGenerationNeeded = true;
            }
        } else if ((id == 0) || (id == 5)) {
            System.out.println("RenderPanel - SliceChangeEvent PANORAMIC_CHANGE");
            // Ids 0 and 5 refresh the axial, panoramic and cross-section planes, but not the
            // sagittal one.
            if (m_GenerationStatePan) {
                SliceControllerPan sc =
                        (SliceControllerPan) event.getSource();
                m_PixelSize = sc.getPixelSize();
                updateAxialPlane(sc.getCurrentAxial());
                updatePanoramicPlane(sc);
                updateCrossSectionPlane(sc.getRendRotatedSections(), sc
                        .getSectionWidth()
                        / m_PixelSize, sc.getCurrentSection(), sc
                        .getDataRangeMin(), sc.getDataRangeMax());
                m_CubeRenderer.updatePanoramicPlanes();
            } else {
                m_SlicePanGenerationNeeded = true;
            }
        } else if (id == 17) {
            // Id 17 handles panoramic and TMJ sources only; a plain SliceController source causes
            // no change.
            if (event.getSource() instanceof SliceControllerPan) {
                if (m_GenerationStatePan) {
                    SliceControllerPan sc =
                            (SliceControllerPan) event.getSource();
                    m_PixelSize = sc.getPixelSize();
                    updateAxialPlane(sc.getCurrentAxial());
                    updatePanoramicPlane(sc);
                    updateCrossSectionPlane(sc.getRendRotatedSections(), sc
                            .getSectionWidth()
                            / m_PixelSize, sc.getCurrentSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updatePanoramicPlanes();
                } else {
                    m_SlicePanGenerationNeeded = true;
                }
            } else if (event.getSource() instanceof SliceControllerTMJ) {
                if (m_GenerationStateTMJ) {
                    SliceControllerTMJ sc =
                            (SliceControllerTMJ) event.getSource();
                    updateTMJAxialPlane(sc.getCurrentAxial());
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
                            .getRightPASectionWidth(), sc
                            .getCurrentRightPASection(), sc.getDataRangeMin(), sc
                            .getDataRangeMax());
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
                            .getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
                            .getRightSectionWidth(), sc.getCurrentRightSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
                            .getLeftSectionWidth(), sc.getCurrentLeftSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            }
        } else if (id == 20) {
            // Id 20 clears the view. setImage returns at once for a null image, so the effect
            // comes from resetImage and the reset to the left/front/up view.
            setImage((RawImage) null, 1, 0);
            resetImage();
            changeView(true, true, true);
        } else if (id == 26) {
            // Id 26 acts only when the event reports a finished crop and the crop values differ
            // from the stored ones. The view is then reset to left/front/up and the crop is
            // applied at once; with the explorer off, only the needed flag is set.
            SliceController sc = (SliceController) event.getSource();
            boolean cropCompleted = event.getChangeState();

            if (cropCompleted) {
                if (setCropValues((int) sc.getCropOriginX(), (int) sc.getCropOriginY(),
                        (int) sc.getCropOriginZ(), (int) sc.getCropX(), (int) sc.getCropY(),
                        (int) sc.getCropZ())) {
                    m_Left = true;
                    m_Up = true;
                    m_Front = true;
                    if (m_GenerationState) {
                        changeView(m_Left, m_Front, m_Up);
                        doCrop();
                    } else {
                        m_SliceGenerationNeeded = true;
                    }
                }
            }
        } else if ((id == 18) || (id == 27)) {
            // Ids 18 and 27 rebuild every plane of the source's view. For a plain SliceController,
            // the view is also reset to left/front/up, and the crop is re-applied when its values
            // changed.
            if (event.getSource() instanceof SliceControllerPan) {
                if (m_GenerationStatePan) {
                    SliceControllerPan sc =
                            (SliceControllerPan) event.getSource();
                    m_PixelSize = sc.getPixelSize();
                    updateAxialPlane(sc.getCurrentAxial());
                    updateSagittalPlane(sc.getCurrentSagittal());
                    updatePanoramicPlane(sc.getRendRotatedVec3Spline(sc
                            .getCurrentVec3Spline()), sc.getDataRangeMin(), sc
                            .getDataRangeMax());
                    updateCrossSectionPlane(sc.getRendRotatedSections(), sc
                            .getSectionWidth()
                            / m_PixelSize, sc.getCurrentSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updatePanoramicPlanes();
                } else {
                    m_SlicePanGenerationNeeded = true;
                }
            } else if (event.getSource() instanceof SliceControllerTMJ) {
                if (m_GenerationStateTMJ) {
                    SliceControllerTMJ sc =
                            (SliceControllerTMJ) event.getSource();
                    updateTMJAxialPlane(sc.getCurrentAxial());
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
                            .getRightPASectionWidth(), sc
                            .getCurrentRightPASection(), sc.getDataRangeMin(), sc
                            .getDataRangeMax());
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
                            .getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
                            .getRightSectionWidth(), sc.getCurrentRightSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
                            .getLeftSectionWidth(), sc.getCurrentLeftSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            } else if (event.getSource() instanceof SliceController) {
                SliceController sc = (SliceController) event.getSource();

                if (m_GenerationState) {
                    m_PixelSize = sc.getPixelSize();
                    updatePlane(sc.getSlice(CubeOrientation.DIR_X),
                            CubeOrientation.DIR_X, m_Left
                                    ? 1
                                    : -1, 1);
                    updatePlane(sc.getSlice(CubeOrientation.DIR_Y),
                            CubeOrientation.DIR_Y, m_Front
                                    ? 1
                                    : -1, 1);
                    updatePlane(sc.getSlice(CubeOrientation.DIR_Z),
                            CubeOrientation.DIR_Z, m_Front
                                    ? 1
                                    : -1, m_Up
                                            ? 1
                                            : -1);
                    m_CubeRenderer.updateExplorerPlanes();
                    m_Left = true;
                    m_Up = true;
                    m_Front = true;
                    changeView(m_Left, m_Front, m_Up);

                    if (setCropValues((int) sc.getCropOriginX(), (int) sc.getCropOriginY(),
                            (int) sc.getCropOriginZ(), (int) sc.getCropX(), (int) sc.getCropY(),
                            (int) sc.getCropZ()))
                        doCrop();
                } else {
                    // With the explorer off, the crop values are stored without cropping. A later
                    // id 26 event carrying the same values then finds nothing changed.
                    m_Left = true;
                    m_Up = true;
                    m_Front = true;
                    changeView(m_Left, m_Front, m_Up);
                    setCropValues((int) sc.getCropOriginX(), (int) sc.getCropOriginY(),
                            (int) sc.getCropOriginZ(), (int) sc.getCropX(), (int) sc.getCropY(),
                            (int) sc.getCropZ());
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (id == 28) {
            // ignored
        } else if (id == 33) {
            // side key selects the right ("R") or left ("L") side, null means both
            String sideKey = event.getKey();
            SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
            if (sideKey == null || sideKey.equals("R")) {
                if (m_GenerationStateTMJ) {
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
                            .getRightPASectionWidth(), sc.getCurrentRightPASection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
                            .getRightSectionWidth(), sc.getCurrentRightSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    // With both sides selected (a null key), the right block skips the refresh and
                    // the left block performs it, so one updateTMJPlanes call covers both sides.
                    if (sideKey != null) {
                        m_CubeRenderer.updateTMJPlanes();
                    }
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            }
            if (sideKey == null || sideKey.equals("L")) {
                if (m_GenerationStateTMJ) {
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
                            .getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
                            .getLeftSectionWidth(), sc.getCurrentLeftSection(), sc
                            .getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                } else {
                    m_SliceTMJGenerationNeeded = true;
                }
            }
        } else if (id == 30) {
            // Id 30 moves only the TMJ axial plane; id 31 updates all four PA and cross planes
            // together.
            if (m_GenerationStateTMJ) {
                SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
                updateTMJAxialPlane(sc.getCurrentAxial());
                m_CubeRenderer.updateTMJPlanes();
            } else {
                m_SliceTMJGenerationNeeded = true;
            }
        } else if (id == 31) {
            if (m_GenerationStateTMJ) {
                SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
                updateRightPAPlane(sc.getRendRotatedRightPASections(), sc
                        .getRightPASectionWidth(), sc.getCurrentRightPASection(), sc
                        .getDataRangeMin(), sc.getDataRangeMax());
                updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc
                        .getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc
                        .getDataRangeMin(), sc.getDataRangeMax());
                updateRightCrossPlane(sc.getRendRotatedRightSections(), sc
                        .getRightSectionWidth(), sc.getCurrentRightSection(), sc
                        .getDataRangeMin(), sc.getDataRangeMax());
                updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc
                        .getLeftSectionWidth(), sc.getCurrentLeftSection(), sc
                        .getDataRangeMin(), sc.getDataRangeMax());
                m_CubeRenderer.updateTMJPlanes();
            } else {
                m_SliceTMJGenerationNeeded = true;
            }
        }
    }

    /**
     * Ids 28, 29 and 30 set the left, up and front flags from the event's on state and re-apply
     * the view; other ids are ignored. The flags also set the axis signs used by later updatePlane
     * calls.
     */
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();
        if (id == 28) {
            m_Left = on;
            changeView(m_Left, m_Front, m_Up);
        } else if (id == 29) {
            m_Up = on;
            changeView(m_Left, m_Front, m_Up);
        } else if (id == 30) {
            m_Front = on;
            changeView(m_Left, m_Front, m_Up);
        }
    }

    /**
     * Annotation tables are cached per UI key in m_Annotations. The renderer is asked to rebuild
     * only when a key is new or its table is not equal to the cached one, so repeated events with
     * unchanged annotations skip the renderer.
     */
    public void annotationChangePerformed(AnnotationChangeEvent event) {
        AnnotationController ac = (AnnotationController) event.getSource();
        int id = event.getID();

        // Id 9 runs only after an earlier event was deferred, and it clears the flag afterwards
        // even when nothing changed.
        if (id == 9) {
            if (m_AnnoGenerationNeeded) {
                Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
                String uiKey = ac.getUIKey();
                if (!m_Annotations.containsKey(uiKey)) {
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                } else {
                    if (!(m_Annotations.get(uiKey).equals(annos))) {
                        m_Annotations.put(uiKey, annos);
                        m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    }
                }
                m_AnnoGenerationNeeded = false;
            }
        } else if ((id == 5)
                || (id == 1)
                || (id == 2)) {

            // Any one of the three views being on is enough to apply the annotations at once.
            if (m_GenerationState || m_GenerationStatePan
                    || m_GenerationStateTMJ) {
                Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
                String uiKey = ac.getUIKey();
                if (!m_Annotations.containsKey(uiKey)) {
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                } else {
                    if (!(m_Annotations.get(uiKey).equals(annos))) {
                        m_Annotations.put(uiKey, annos);
                        m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    }
                }
            } else {
                m_AnnoGenerationNeeded = true;
            }
        } else if (id == 13) {
            // Id 13 sends all regions with the cube sizes and the explorer rotation, but only
            // while the explorer view is on; otherwise the shared annotation flag is set.
            if (m_GenerationState) {
                m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize,
                        m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ(), m_ExpOrientation
                                .getRotationMatrix());
            } else {
                m_AnnoGenerationNeeded = true;
            }
        }
    }

    public void modelChangePerformed(ModelChangeEvent event) {

    }

    public void setMode(int mode) {
        // Mode 1 turns pseudo on, and every other value turns it off. getMode maps back to 1 or 0,
        // so a mode of 2 reads back as 0.
        if (mode == 1)
            ((ToggleAttr) m_CubeRenderer.getContext()
                    .getAttr("Pseudo")).set(true);
        else
            ((ToggleAttr) m_CubeRenderer.getContext()
                    .getAttr("Pseudo")).set(false);
    }

    public int getMode() {
        boolean pseudo =
            ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Pseudo"))
                .getValue();
        if (!pseudo)
            return 0;
        else
            return 1;
    }

    public double getTransparency() {
        return ((DoubleAttr) m_CubeRenderer.getContext().getAttr(
                "Transparency")).getValue();
    }

    /**
     * isAdjusting is ignored, and the value is written on every call. updateThreshold and
     * setThreshold below write the same attribute in the same way.
     */
    public void setTransparency(double t, boolean isAdjusting) {
        ((DoubleAttr) m_CubeRenderer.getContext().getAttr(
                "Transparency")).set(t);
    }

    public int getThreshold() {
        return ((IntAttr) m_CubeRenderer.getContext().getAttr(
                "Threshold")).getValue();
    }

    public void updateThreshold(int t, boolean isAdjusting) {
        ((IntAttr) m_CubeRenderer.getContext().getAttr(
                "Threshold")).set(t);
    }

    public void setThreshold(int t, boolean isAdjusting) {
        ((IntAttr) m_CubeRenderer.getContext().getAttr(
                "Threshold")).set(t);
    }

    /**
     * The X, Y and Z toggles are read back by getShowX, getShowY and getShowZ. The other plane
     * toggles below have getters that return false whatever was set.
     */
    public void setShowX(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("X")).set(show);
    }

    public void setShowZ(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Z")).set(show);
    }

    public void setShowY(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Y")).set(show);
    }

    public void setShowSagittal(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Sagittal")).set(show);
    }

    public void setShowAxial(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Axial")).set(show);
    }

    public void setShowPanoramic(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Panoramic")).set(show);
    }

    public void setShowCrossSection(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Cross Sec")).set(show);
    }

    public void setShowTMJAxial(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Axial TMJ")).set(show);
    }

    public void setShowRightPA(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Right PA")).set(show);
    }

    public void setShowLeftPA(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Left PA")).set(show);
    }

    public void setShowRightCross(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Right Cross")).set(show);
    }

    public void setShowLeftCross(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Left Cross")).set(show);
    }

    public boolean getShowX() {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("X")).getValue();
    }

    public boolean getShowZ() {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Z")).getValue();
    }

    public boolean getShowY() {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Y")).getValue();
    }

    /**
     * Returns false regardless of setShowSagittal; the same holds for each of the other
     * non-explorer plane getters below.
     */
    public boolean getShowSagittal() {
        return false;
    }

    public boolean getShowAxial() {
        return false;
    }

    public boolean getShowPanoramic() {
        return false;
    }

    public boolean getShowCrossSection() {
        return false;
    }

    public boolean getShowTMJAxial() {
        return false;
    }

    public boolean getShowRightPA() {
        return false;
    }

    public boolean getShowLeftPA() {
        return false;
    }

    public boolean getShowRightCross() {
        return false;
    }

    public boolean getShowLeftCross() {
        return false;
    }

    public boolean getShowVBox() {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr(
                "Volume boundaries")).getValue();
    }

    public boolean getShowPerspective() {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr(
                "Perspective")).getValue();
    }

    public boolean getShowMeasurements() {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr(
                "Measurement")).getValue();
    }

    /**
     * Writes the same attribute as setMode, taking a boolean directly.
     */
    public void setShowPseudo(boolean show) {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Pseudo")).set(show);
    }

    public boolean getShowPseudo() {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Pseudo"))
                .getValue();
    }

    /**
     * Smoothing and light direction have no effect in this panel, and their getters return false.
     */
    public void setSmoothing(boolean on) {

    }

    public boolean getSmoothing() {
        return false;
    }

    public void setLightDirection(boolean rotate) {

    }

    public boolean getLightDirection() {
        return false;
    }

    public void setHQMode(boolean show) {
        // Only a change of value does anything. The context flag is updated, the axis renderer is
        // reset, and the image is sent again: the cropped, possibly rotated raw image when one
        // exists, otherwise the full volume.
        if (show != m_HighQ) {
            m_HighQ = show;
            m_CubeRenderer.getContext().m_HQ = m_HighQ;

            resetRenderer();
            if (m_CropRawImage != null) {
                setImageToRenderer(m_CropRawImage);
            } else {
                setImageToRenderer(m_VoxelCube.getCImage().getRawImage());
            }
        }
    }

    /**
     * Builds one explorer plane. wdir and hdir (+1 or -1) flip the width and height axes. The
     * corner is the orientation centre for that direction minus half the extent along each axis,
     * then moved slice steps along the depth axis and handed to setPlane. For example, with width
     * along x, height along y, depth along z, centre (100, 100, 50), sizes 200 × 200 × 100, slice
     * 30 and wdir +1, the corner is (0, 0, 30); with wdir -1 its x part becomes 200.
     */
    private void updatePlane(int slice, Object dir, int wdir, int hdir) {
        Vec3 uw = new Vec3(m_ExpOrientation.getBaseVec(m_ExpOrientation
                .getWidthDir(dir)));
        uw = uw.scale(wdir);
        Vec3 uh = new Vec3(m_ExpOrientation.getBaseVec(m_ExpOrientation
                .getHeightDir(dir)));
        uh = uh.scale(hdir);
        Vec3 ud = new Vec3(m_ExpOrientation.getBaseVec(dir));

        int w = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
        int h = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
        int d = m_ExpOrientation.getSize(dir);

        Vec3 uc = new Vec3(m_ExpOrientation.getCenter(dir));
        uc = uc.add(uw.scale(w * -0.5D)).add(uh.scale(h * -0.5D)).add(
                ud.scale(d * -0.5D));
        uc = uc.add(ud.scale(slice));
        setPlane(dir, uc, uh, uw);
    }

    /**
     * Set Crop parameters
     * 
     * @param cox
     *            - Origin x
     * @param coy
     *            - Origin y
     * @param coz
     *            - Origin z
     * @param cx
     *            - Width
     * @param cy
     *            - Height
     * @param cz
     *            - Number of frames
     * @return - true if any value is changed
     */
    private boolean setCropValues(int cox, int coy, int coz, int cx, int cy, int cz) {
        // Every differing value is stored, not just the first one found, so after the call the
        // stored crop always matches the arguments.
        boolean changed = false;

        if (m_CropOriginX != cox) {
            changed = true;
            m_CropOriginX = cox;
        }

        if (m_CropOriginY != coy) {
            changed = true;
            m_CropOriginY = coy;
        }

        if (m_CropOriginZ != coz) {
            changed = true;
            m_CropOriginZ = coz;
        }

        if (m_CropX != cx) {
            changed = true;
            m_CropX = cx;
        }

        if (m_CropY != cy) {
            changed = true;
            m_CropY = cy;
        }

        if (m_CropZ != cz) {
            changed = true;
            m_CropZ = cz;
        }

        return changed;
    }

    /**
     * Applies the stored crop. The limits are normalised and sent to the renderer context, the
     * image is chosen by orientation and sent to the renderer, and then all overlays are removed
     * and rebuilt from the controller against the new image.
     */
    public void doCrop() {
        if (m_CubeRenderer == null)
            return;

        calculateCropLimits();

        System.out.println("RendererPanel:doCrop:minX:" + m_CropMinX + ":maxX:" + m_CropMaxX + ":minY:" + m_CropMinY
                + ":maxY:" + m_CropMaxY + ":minZ:" + m_CropMinZ + ":maxZ:" + m_CropMaxZ);

        m_CubeRenderer.getContext().setCrop(m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ);

        // The three explorer base vectors decide whether the crop can use the cube directly or
        // needs a rotated copy.
        Vec3 baseX = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X));
        Vec3 baseY = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y));
        Vec3 baseZ = new Vec3(m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z));

        System.out.println("RendererPanel:doCrop:baseX:" + baseX + ":baseY:" + baseY + ":baseZ:" + baseZ);

        CImage cimage = null;

        // x => 1, 0, 0
        // y => 0, 1, 0
        // z => 0, 0, 1
        // if any of the base vectors differs from this, a rotated instance is needed
        if (baseX.x == 1.0 && baseX.y == 0.0 && baseX.z == 0.0 &&
                baseY.x == 0.0 && baseY.y == 1.0 && baseY.z == 0.0 &&
                baseZ.x == 0.0 && baseZ.y == 0.0 && baseZ.z == 1.0) {
            // The comparison uses exact doubles, so a base vector of (0.9999999, 0, 0) already
            // takes the rotated path.
            System.out.println("RendererPanel:doCrop:no rotated instance needed");
            // create simple crop and do not store the rawimage
            cimage = m_VoxelCube.getCImage();
            m_CropRawImage = null;
        } else {
            // need rotated image (no binning here)
            cimage = m_VoxelCube.getRotatedInstance(m_ExpOrientation);
            // Kept so that addOverlay and setHQMode use this rotated image instead of the
            // unrotated cube.
            m_CropRawImage = cimage.getRawImage();
        }

        setImageToRenderer(cimage.getRawImage(), false);

        if (m_CubeRenderer != null) {
            // The old surfaces were extracted with the previous crop bounds, so all of them are
            // removed; they are rebuilt below only while overlays are shown.
            m_CubeRenderer.removeOverlays();
        }
        if (m_ShowOverlays) {
            if (m_Controller != null) {
                LinkedList<Overlay> overlays = m_Controller.getOverlays(m_ExpOrientation);

                // Batch add sharing m_CImageBinned, as in setShowOverlays; a null list adds
                // nothing.
                for (int i = 0; overlays != null && i < overlays.size(); i++) {
                    addOverlay(overlays.get(i), m_CImageBinned, false);
                }

                m_CImageBinned = null; // reset this for next usage
            }
            m_CubeRenderer.updateOverlaySwitches();
        }
    }

    /**
     * Turns an origin plus a signed extent into a min and max per axis. For example, origin 100
     * with extent -40 gives min 60, extent 40 and max 100, while origin 100 with extent 40 gives
     * 100..140. The stored m_CropX, m_CropY and m_CropZ are overwritten with the positive extents.
     */
    private void calculateCropLimits() {
        // X
        m_CropMinX = m_CropOriginX;

        if (m_CropX < 0) {
            m_CropMinX += (m_CropX);
            m_CropX = -m_CropX;
        }

        m_CropMaxX = m_CropMinX + m_CropX;

        // Y
        m_CropMinY = m_CropOriginY;

        if (m_CropY < 0) {
            m_CropMinY += (m_CropY);
            m_CropY = -m_CropY;
        }

        m_CropMaxY = m_CropMinY + m_CropY;

        // Z
        m_CropMinZ = m_CropOriginZ;

        if (m_CropZ < 0) {
            m_CropMinZ += (m_CropZ);
            m_CropZ = -m_CropZ;
        }

        m_CropMaxZ = m_CropMinZ + m_CropZ;
    }

    /**
     * True while the inherited setImageToRenderer is running.
     */
    public boolean isBusy() {
        return m_InSetImageToRenderer;
    }

    /**
     * Forwards the inherited sizes, renderer factor and texture quality together with the cube's
     * pixel size.
     */
    public void setImageParametersToRenderer() {
        m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality,
                m_VoxelCube.getPixelSizeMM());
    }

    /**
     * Fixed module key for this view.
     */
    public String getModuleKey() {
        return "R";
    }

    /* Get rendering type */
    public int getRenderingType() {
        // This view reports fixed values for rendering type, distance, thickness, full range,
        // position and focus, and a scale of 1.
        return 0;
    }

    /* Get distance */
    public double getDistance() {
        return 0.0;
    }

    /* Get thickness */
    public double getThickness() {
        return 0.0;
    }

    public double getFullRangeInMM() {
        return 0.0;
    }

    public void setFullRangePrintPosition(int position) {
    }

    public double getPositionInMM() {
        return 0.0;
    }

    public double getFocusInMM() {
        return 0.0;
    }

    public double getScale() {
        return 1.0;
    }

    // Brightness, contrast and gamma of the 3D view, kept here: the texture renderer has no ray
    // tracer to hold them.
    private int m_RendBrightness;
    private int m_RendContrast;
    private double m_RendGamma = 1.0;

    /**
     * The setters only store the value; nothing else in this class reads these fields, and
     * updateContrastAndBrightness below does not touch them.
     */
    public void setRendBrightness(int val) {
        m_RendBrightness = val;
    }

    public int getRendBrightness() {
        return m_RendBrightness;
    }

    public void setRendContrast(int val) {
        m_RendContrast = val;
    }

    public int getRendContrast() {
        return m_RendContrast;
    }

    public void setRendGamma(double val) {
        m_RendGamma = val;
    }

    public double getRendGamma() {
        return m_RendGamma;
    }

    @Override
    public void updateContrastAndBrightness(int contrast, int brightness) {
    }

    @Override
    public void updateSoftness(int softness) {
    }

    /**
     * Reports false and changes nothing. Instead, the renderer's own updateOverlaySwitches is
     * called from setShowOverlays and doCrop.
     */
    @Override
    public boolean updateOverlaySwitches(Overlay overlay, boolean value, boolean repaint) {
        return false;
    }
}
