package belsatec.ui;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.Implant;

@SuppressWarnings("serial")
public class ImageControl extends JPanel
        implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

    protected ImageView m_ImageView;

    // list of image views, if this image control was constructed with an image stack
    private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();

    protected ImagePanel m_ImagePanel;

    private JPanel m_AnnotationPanel;

    private CAnnotation m_AnnotationSelection;

    protected JToggleButton m_ButtonOptimizeContrast;

    private AdjustmentDlg m_AdjustmentDlg;

    private AdjustmentDlg m_OverviewDlg;

    protected ImageOpHistoryDlg m_ImageOpHistoryDlg;

    // grid position of this image control
    private int m_Row;
    private int m_Col;

    private ImgListener m_CurrentListener;

    private ZoomInListener m_ZoomInListener;

    private ZoomOutListener m_ZoomOutListener;

    private PanListener m_PanListener;

    private MagnifierListener m_MagnListener;

    private DrawListener m_DrawListener;

    private ROIListener m_ROIListener;

    private ImplantAddListener m_ImplantAddListener;

    private AnnotationListener m_AnnotationListener;

    private UndoController m_UndoController;

    private ZoomMouseWheelListener m_ZoomMouseWheelListener;

    private StackMouseWheelListener m_StackMouseWheelListener;

    private OptContrastListener m_OptContrastListener;

    private static Cursor m_ZoomInCursor;

    private static Cursor m_ZoomOutCursor;

    private static Cursor m_MagnifierCursor;

    private static Cursor m_DrawingCursor;

    private final static Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif"); //$NON-NLS-1$

    private boolean m_ZoomFactorChanged;

    protected boolean m_RefreshMainFrame = false;

    // index of the currently displayed image in the image stack:
    // 0 .. stackSize-1
    private int m_StackIndex = -1;

    private ImplantActionController m_ActionController;

    private STLSplitter m_STLSplitter;

    /// Zoom Tools ///

    private final class ZoomInListener extends ImgListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (m_ImageView != null) {
                // The left button zooms in and any other button zooms out; the zoom-out tool swaps
                // the two types.
                int zoomType = SwingUtilities.isLeftMouseButton(e) ? 1 : 2;
                if (m_ImageView.zoom(e.getX(), e.getY(), zoomType)) {
                    repaintFrame();
                    updateOverview();
                    // This flag is set only when the zoom actually changed the view.
                    m_ZoomFactorChanged = true;
                }
            }
        }
    }

    private final class ZoomOutListener extends ImgListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (m_ImageView != null) {
                int zoomType = SwingUtilities.isLeftMouseButton(e) ? 2 : 1;
                if (m_ImageView.zoom(e.getX(), e.getY(), zoomType)) {
                    repaintFrame();
                    updateOverview();
                    m_ZoomFactorChanged = true;
                }
            }
        }
    }

    protected final class ZoomMouseWheelListener implements MouseWheelListener {

        public ZoomMouseWheelListener() {
        }

        public void mouseWheelMoved(MouseWheelEvent mwe) {
            // Wheel rotation away from the user (positive) zooms out, toward the user zooms in.
            int zoomType = (mwe.getWheelRotation() > 0) ? 2 : 1;
            if (m_ImageView != null && m_ImageView.zoom(mwe.getX(), mwe.getY(), zoomType)) {
                repaintFrame();
                updateOverview();
                m_ZoomFactorChanged = true;
            }
        }
    }

    private final class StackMouseWheelListener implements MouseWheelListener {
        public void mouseWheelMoved(MouseWheelEvent mwe) {
            if (m_StackScrollBar != null && m_StackScrollBar.isEnabled()) {
                // Each wheel notch moves one image through the stack; the scroll bar clamps the
                // value to its own range.
                m_StackScrollBar.setValue(m_StackScrollBar.getValue() + mwe.getWheelRotation());
            }
        }
    }

    private final class MagnifierListener extends ImgListener {
        @Override
        public void mouseEntered(MouseEvent e) {
            int w = getWidth();
            int h = getHeight();
            int m = Math.min(w, h);
            // The magnified sub image is a third of the shorter side, e.g. 600x450 gives 150.
            m_SubImgSize = m / 3;
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (m_ImageView != null) {
                // Setting both coordinates to -1 hides the magnifier once the mouse has left.
                m_X = m_Y = -1;
                repaintFrame(false);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (m_ImageView != null) {
                m_X = e.getX();
                m_Y = e.getY();
                repaintFrame(false);
            }
        }
    }

    /**
     * Builds the 2D implant shapes of the current image, with their voxel data, for implant mode
     *
     * @param selectedId id of the implant to show as activated
     */
    private void update2DImplants(int selectedId) {
        if (m_ImageView != null) {
            CImage image = m_ImageView.getCImage();
            if (image != null) {
                // voxel files cannot be loaded at all
                if (m_STLSplitter == null) {
                    return;
                }

                LinkedList<CImplant> implants = image.getImplants();
                Vector<ImplantShape2D> implantShapes = new Vector<>();

                ImplantShape2D implant;
                double pixelSize = image.getCalibScale();

                if (implants != null) {
                    for (CImplant cimp : implants) {
                        if (!cimp.isDeleted()) {
                            implant = new ImplantShape2D(cimp, pixelSize);
                            implant.setDataDimensions(m_ImageView.getImageWidth(), m_ImageView.getImageHeight());

                            // Passing -1 activates no implant, as long as no implant uses that id.
                            if (cimp.getImplantId() == selectedId) {
                                implant.setActivated(true);
                            }

                            Implant imp = cimp.getImplant();
                            // Only implants with a source file get voxel bytes; the others are
                            // still added to the shapes without them.
                            String stlSource = cimp.getImplant().getSourceFile();
                            if (stlSource != null) {
                                try {
                                    implant.setVoxelBytes(m_STLSplitter.getVoxelBytes(stlSource));
                                } catch (Exception e) {
                                    JOptionPane.showMessageDialog(ImageControl.this,
                                            "Geometry corresponding " + imp.getManufacturer() + " implant "
                                                    + imp.getProductLine() + " - " + imp.getModel() + " is missing",
                                            ResImg.L_IMPLANT_LIBRARY, JOptionPane.ERROR_MESSAGE);
                                    // After the first implant whose geometry cannot be loaded, the
                                    // loop stops, so that implant and every later one are left out
                                    // of the shapes handed to the image view.
                                    break;
                                }
                            }
                            implantShapes.add(implant);
                        }
                    }
                }
                m_ImageView.updateImplants(implantShapes);
            }
        }
    }

    public void addImplant(CImplant implant) {
        if (m_ImageView != null) {
            CImage image = m_ImageView.getCImage();
            if (image != null) {
                image.addImplant(implant);

                try {
                    // Errors raised while rebuilding the shapes are reported here, but the implant
                    // stays in the image and adding mode is still ended below.
                    update2DImplants(-1);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(ImageControl.this, "Geometry corresponding this implant is missing",
                            ResImg.L_IMPLANT_LIBRARY, JOptionPane.ERROR_MESSAGE);
                }

                // Implant was added, now just go back to Standard mode
                if (m_ActionController != null) {
                    m_ActionController.setImplantAdding(false);
                }
                // Repaint to show the new implant
                m_ImagePanel.repaint();
            }
        }
    }

    public void updateImplant(CImplant implant) {
        if (m_ImageView != null) {
            CImage image = m_ImageView.getCImage();
            if (image != null) {
                // The 2D shapes are rebuilt and repainted only when the image accepted the update,
                // with the updated implant shown as activated.
                if (implant != null && image.updateImplant(implant)) {
                    update2DImplants(implant.getImplantId());
                    m_ImagePanel.repaint();
                }
            }
        }
    }

    public void setImageStack(ArrayList<CDecodedImage> cdimageStack, boolean showAnnotations) {
        // An empty stack list passes this check, but then m_ImageViewStack.get(index) with index 0
        // on an empty list throws, so callers must pass at least one image.
        if (cdimageStack != null && !isVoid()) {
            int stackSize = cdimageStack.size();

            // either take the stored stack position of the first image
            // or use a central image
            int index = stackSize / 2;
            if (!cdimageStack.isEmpty()) {
                // Attribute 172 of the first image holds the stored stack position; values outside
                // 0..stackSize-1 are ignored and the central image is kept, e.g. 7 images start at
                // index 3.
                int stackPos = cdimageStack.get(0).getCImage().getIntAttrib(172);
                if (stackPos >= 0 && stackPos < stackSize) {
                    index = stackPos;
                }
            }

            // create image views for all images in the stack, in reverse order
            m_ImageViewStack.clear();
            // The stack is stored in reverse, so list position i holds source image stackSize-1-i;
            // the start index is applied to this reversed list, so a stored position of 0 in a
            // stack of 10 shows source image 9.
            for (int i = stackSize - 1; i >= 0; i--) {
                ImageView imageView = new ImageView(cdimageStack.get(i));
                imageView.setShowAnnotationsMode(showAnnotations);
                imageView.setShowMeasurementsMode(showAnnotations);
                m_ImageViewStack.add(imageView);
            }
            setImageView(m_ImageViewStack.get(index));
            // The scroll bar value is one-based, so index 0 is shown as value 1.
            updateStackSBLimitsAndValue(index + 1);
            setStackScrollBarVisible(true);

            update2DImplants(-1);
        }

    }

    public void setCTemplateImage(CTemplateImage ctimage, boolean showAnnotations) {
        if ((ctimage.getCStudyImages() != null) && (ctimage.getCStudyImages().size() > 0)) {
            // One image view is made per study image in the slot; all share the template and show
            // the decoded image when there is one.
            int imagesPerSlot = ctimage.getCStudyImages().size();
            int index = 0;
            m_ImageViewStack.clear();
            ImageView imageView = null;
            for (int i = 0; i < imagesPerSlot; i++) {
                imageView = new ImageView(ctimage);
                imageView.setShowAnnotationsMode(showAnnotations);
                imageView.setShowMeasurementsMode(showAnnotations);
                if ((ctimage.getCStudyImages() != null)
                        && (((CStudyImage) ctimage.getCStudyImages().get(i)).getCDecodedImage() != null)) {
                    CDecodedImage cdimage = ((CStudyImage) ctimage.getCStudyImages().get(i)).getCDecodedImage();
                    imageView.setViewImage(cdimage);
                }
                m_ImageViewStack.add(imageView);
            }
            // define the initial display from the provided stack position
            // for smartpan images
            if (imagesPerSlot > 0) {
                CImage cimage = null;
                CDecodedImage cdimage = null;
                cdimage = ((CStudyImage) ctimage.getCStudyImages().get(0)).getCDecodedImage();
                if (cdimage != null) {
                    cimage = cdimage.getCImage();
                    if (cimage != null) {
                        boolean isSmartPanCtrl = cimage.isSmartPanImage();
                        if (isSmartPanCtrl) {
                            // Only smartpan images start from the middle or from the stored
                            // position; other templates always start at the first image.
                            index = imagesPerSlot / 2;
                            // read the stored stack position
                            int stackPosition = cimage.getIntAttrib(172);
                            System.out.println("ImageControl:setCTemplateImage:setting stored stack position:"
                                    + stackPosition);
                            if (stackPosition >= 0 && stackPosition < imagesPerSlot) {
                                index = stackPosition;
                            }
                        }
                    }
                }
            }
            // show the selected image
            setImageView(m_ImageViewStack.get(index));
            updateStackSBLimitsAndValue(index + 1); // anzeigen und update des internen index des scrollbars

            // The stack scroll bar is shown only when there is more than one image to step
            // through.
            if (imagesPerSlot > 1) {
                setStackScrollBarVisible(true);
            }
            update2DImplants(-1);
        } else // no image available, maybe only slot text
        {
            // With no study images a view is still created for the template, so slot text can be
            // drawn.
            setImageView(new ImageView(ctimage));
            if (m_ImageView != null) {
                m_ImageView.setShowAnnotationsMode(showAnnotations);
                m_ImageView.setShowMeasurementsMode(showAnnotations);
                update2DImplants(-1);
            }
        }
    }

    // grid position of this image control
    public int getRow() {
        return m_Row;
    }

    public int getCol() {
        return m_Col;
    }

    public ImageView getImageView() {
        return m_ImageView;
    }

    public boolean isStackedControl() {
        // A single image is not treated as a stack.
        return m_ImageViewStack != null && m_ImageViewStack.size() > 1;
    }

    public ArrayList<ImageView> getImageViewStack() {
        return m_ImageViewStack;
    }

    public boolean isShowingTopmostImage() {
        // -1 (no stack set yet) also counts as the topmost image.
        return m_StackIndex <= 0;
    }

    public double getImageWeightX(LinkedList<CDecodedImage> images) {
        if (m_ImageView != null) {
            return m_ImageView.getImageWeightX(images);
        }
        // Without a view the weight is the centre, 0.5.
        return 0.5;
    }

    public double getImageWeightY(LinkedList<CDecodedImage> images) {
        if (m_ImageView != null) {
            return m_ImageView.getImageWeightY(images);
        }
        return 0.5;
    }

    public boolean hasImage() {
        return (m_ImageView != null && m_ImageView.getViewImage() != null);
    }

    public boolean hasTemplateImage(boolean ignoreVoid) {
        boolean ret = false;
        if (m_ImageView != null) {
            CTemplateImage ctimage = m_ImageView.getCTemplateImage();
            if (ctimage != null && (!ignoreVoid || !ctimage.isVoid())) {
                ret = true;
            }
        }
        return ret;
    }

    public boolean isVoid() {
        boolean ret = false;
        if (m_ImageView != null) {
            CTemplateImage ctimage = m_ImageView.getCTemplateImage();
            if (ctimage != null) {
                ret = ctimage.isVoid();
            }
        }
        return ret;
    }

    public int getImageType() {
        int type = 0;
        if (m_ImageView != null) {
            CTemplateImage ctimage = m_ImageView.getCTemplateImage();
            if (ctimage != null) {
                type = ctimage.getImageType();
            }
        }
        return type;
    }

    public void resizeContents() {
        if (m_ImageView != null) {
            if ((m_ImageView.getViewImage() != null) && (m_ImageView.getViewImage().getImage() != null)) {
                boolean forceReset = false;
                m_ImageView.resized(forceReset);
            }
        }
        // The flag is set even when there is no image to resize.
        m_ZoomFactorChanged = true;
    }

    public void setImageScale(double scale) {
        if (m_ImageView != null) {
            m_ImageView.setImageScale(scale);
            m_ZoomFactorChanged = true;
        }
    }

    public void cleanUp() {
        // Pending adjustments are accepted first, before listeners are removed and dialogs closed.
        acceptAdjustment();
        if (m_ActionController != null) {
            m_ActionController.removeModeChangeListener(this);
            m_ActionController.removeModelChangeListener(this);
        }
        removeAnnosOfType(53);
        if (m_OverviewDlg != null) {
            m_OverviewDlg.onOK();
            m_OverviewDlg = null;
        }
        closeOpHistoryDlg();
        setIpToolBarVisible(false);
        // clean up the image views of the image stack, if any
        if (m_ImageViewStack != null) {
            for (ImageView imageView : m_ImageViewStack) {
                if (imageView != null) {
                    imageView.cleanup();
                }
            }
        }
        // An empty view replaces the old one so later calls find a non-null m_ImageView with no
        // image.
        m_ImageView = new ImageView((CDecodedImage) null);
        m_ImageView.cleanup();
        m_UndoController.setViewImage(null);
    }

    public void setAdjustVisible(boolean f) {
        // An overview dialog kept in the adjustment slot is skipped here, as it is handled
        // separately.
        if (m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg)) {
            m_AdjustmentDlg.setVisible(f);
        }
        if (m_OverviewDlg != null) {
            m_OverviewDlg.setVisible(f);
        }
        if (!f && m_ImageOpHistoryDlg != null) {
            closeOpHistoryDlg();
        }
    }

    public void frameMoved() {
        if (m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg)) {
            moveAdjustmentDialog(1, m_AdjustmentDlg);
        }
        if (m_ImageOpHistoryDlg != null) {
            moveAdjustmentDialog(0, m_ImageOpHistoryDlg);
        }
        if (m_OverviewDlg != null) {
            // The overview is hidden while the view is under 100 pixels high and shown again once
            // it grows.
            if (m_ImageView.getViewSize().height < 100) {
                if (m_OverviewDlg.isVisible()) {
                    m_OverviewDlg.setVisible(false);
                }
            } else {
                if (!m_OverviewDlg.isVisible()) {
                    m_OverviewDlg.setVisible(true);
                }
            }

            moveAdjustmentDialog(3, m_OverviewDlg);
            // The repaint is deferred until the pending moves have been handled; the null check
            // covers cleanUp running first.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (m_OverviewDlg != null) {
                        m_OverviewDlg.repaint();
                    }
                }
            });
        }
    }

    /// ImageControl Methoden ///

    public void toggleSelection() {
        if (m_ImageView != null) {
            m_ImageView.toggleSelection();
        }
    }

    public boolean isSelected() {
        if (m_ImageView != null) {
            return m_ImageView.isSelected();
        }
        return false;
    }

    public void setSelected(boolean selected) {
        if (m_ImageView != null) {
            m_ImageView.setSelected(selected);
        }
    }

    /// Interaktionen ///

    public void setZoomInMode(boolean bSet) {
        if (m_ZoomInListener == null) {
            m_ZoomInListener = new ZoomInListener();
        }
        if (m_ZoomInCursor == null) {
            m_ZoomInCursor = ResImg.getCursor("c_zoom_in.gif"); //$NON-NLS-1$
        }
        setMode(m_ZoomInListener, m_ZoomInCursor, bSet, true);
        // register mouse wheel listener
        if (m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
            // The wheel listener is created and registered once and stays registered for later
            // modes.
            this.addMouseWheelListener(m_ZoomMouseWheelListener);
        }
    }

    public void setZoomOutMode(boolean bSet) {
        if (m_ZoomOutListener == null) {
            m_ZoomOutListener = new ZoomOutListener();
        }
        if (m_ZoomOutCursor == null) {
            m_ZoomOutCursor = ResImg.getCursor("c_zoom_out.gif"); //$NON-NLS-1$
        }
        setMode(m_ZoomOutListener, m_ZoomOutCursor, bSet, true);
        // register mouse wheel listener
        if (m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
            this.addMouseWheelListener(m_ZoomMouseWheelListener);
        }
    }

    public void setPanMode(boolean bSet) {
        if (m_PanListener == null) {
            m_PanListener = new PanListener();
        }
        setMode(m_PanListener, null, bSet, true);
        if (m_ZoomMouseWheelListener == null) { // Add zoom by mouse wheel, when mode is selected
            m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
            this.addMouseWheelListener(m_ZoomMouseWheelListener);
        }
    }

    public void setMagnifierMode(boolean bSet) {
        if (m_MagnListener == null) {
            m_MagnListener = new MagnifierListener();
        }
        if (m_MagnifierCursor == null) {
            m_MagnifierCursor = ResImg.getCursor("c_blank.gif"); //$NON-NLS-1$
        }
        setMode(m_MagnListener, m_MagnifierCursor, bSet, true);
    }

    public void setDrawMode(int annotationType, boolean bSet) {
        if (m_DrawListener == null) {
            m_DrawListener = new DrawListener();
        }

        m_DrawListener.setAnnotationType(annotationType);
        if (m_DrawingCursor == null) {
            m_DrawingCursor = ResImg.getCursor("c_draw.gif"); //$NON-NLS-1$
        }
        setMode(m_DrawListener, m_DrawingCursor, bSet, true);
        if (bSet) {
            setShowAnnotationsMode(true);
            if (CAnnotation.isMeasurement(annotationType)) {
                setShowMeasurementsMode(true);
            }
        }
    }

    public void setROIMode(boolean bSet) {
        if (m_ROIListener == null) {
            m_ROIListener = new ROIListener();
        }

        // ROI drawing always uses annotation type 9.
        m_ROIListener.setAnnotationType(9);
        if (m_DrawingCursor == null) {
            m_DrawingCursor = ResImg.getCursor("c_draw.gif"); //$NON-NLS-1$
        }
        setMode(m_ROIListener, m_DrawingCursor, bSet, true);
        // The listener is reset only on a user switch, not while the main frame is being
        // refreshed.
        if (bSet && !m_RefreshMainFrame) {
            m_ROIListener.resetListener();
        }
    }

    public void setImplantAddingMode(CImplantLib implant) {
        if (m_ImplantAddListener == null) {
            m_ImplantAddListener = new ImplantAddListener();
        }

        m_ImplantAddListener.setImplantType(implant);

        // This mode is always switched on; m_DrawingCursor may still be null here if no draw or
        // ROI mode has been used yet.
        setMode(m_ImplantAddListener, m_DrawingCursor, true, true);
        setShowAnnotationsMode(true);

    }

    public void setAnnotationSelectionMode(boolean bSet) {
        if (m_AnnotationListener == null) {
            m_AnnotationListener = new AnnotationListener();
        }

        setMode(m_AnnotationListener, m_SelectionCursor, bSet, true);
        // Selections are cleared only on a real switch away from this mode, not during a main
        // frame refresh.
        if (!bSet && !m_RefreshMainFrame && m_ImageView != null) {
            m_ImageView.deselectAnnotations();
            m_AnnotationPanel.setVisible(false);
            m_AnnotationSelection = null;
        }
        // register mouse wheel listener
        if (bSet && m_StackMouseWheelListener == null) {
            m_StackMouseWheelListener = new StackMouseWheelListener();
            this.addMouseWheelListener(m_StackMouseWheelListener);
        }
    }

    public void setOptContrastMode(boolean bSet, boolean bSetMode) {
        System.out.println("setOptContrastMode bSet:" + bSet + "  bSetMode: " + bSetMode);
        // Alte Listener entfernen
        m_ImagePanel.removeMouseListener(m_CurrentListener);
        m_ImagePanel.removeMouseMotionListener(m_CurrentListener);
        m_ImagePanel.removeMouseListener(m_OptContrastListener);
        m_ImagePanel.removeMouseMotionListener(m_OptContrastListener);

        if (m_OptContrastListener == null) {
            m_OptContrastListener = new OptContrastListener();
        }

        // Listener hinzufuegen / entfernen
        if (bSet) {
            m_ButtonOptimizeContrast.setSelected(true);
            m_ImagePanel.addMouseListener(m_OptContrastListener);
            m_ImagePanel.addMouseMotionListener(m_OptContrastListener);
            m_CurrentListener = m_OptContrastListener;
        } else {
            m_ButtonOptimizeContrast.setSelected(false);
            m_CurrentListener = null;
        }
    }
}
