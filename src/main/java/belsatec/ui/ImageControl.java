package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import belsatec.implant.ActionStateChangeEvent;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.implant.ImplantControl;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.types.FlashlightSettings;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CTemplateImage;

/**
 * Komponenta, ki prikazuje eno od slik.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener
{
    /** base class for mouse listeners on the image, all handlers do nothing by default */
    private abstract class ImgListener implements MouseListener, MouseMotionListener
    {
        private boolean multiSelect(MouseEvent e)
        {
            // Shift, Ctrl or a right click are all treated as adding to the selection.
            return e.isShiftDown() || e.isControlDown() || SwingUtilities.isRightMouseButton(e);
        }

        public void mousePressed(MouseEvent e) {}

        public void mouseReleased(MouseEvent e) {}

        public void mouseClicked(MouseEvent e) {}

        public void mouseEntered(MouseEvent e) {}

        public void mouseExited(MouseEvent e) {}

        public void mouseDragged(MouseEvent e) {}

        public void mouseMoved(MouseEvent e) {}
    }

    /** zooms in with the left button and out with the other buttons */
    private final class ZoomInListener extends ImgListener
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (m_ImageView != null)
            {
                // Zoom type 1 zooms in and 2 zooms out; the left button zooms in here and any
                // other button zooms out.
                int zoomType = SwingUtilities.isLeftMouseButton(e) ? 1 : 2;
                if (m_ImageView.zoom(e.getX(), e.getY(), zoomType))
                {
                    repaintFrame();
                    updateOverview();
                    // The overview is updated and the zoom flag set only when zoom() reports a
                    // change, so clicks at the zoom limit cause no repaint.
                    m_ZoomFactorChanged = true;
                }
            }
        }
    }

    /** zooms out with the left button and in with the other buttons */
    private final class ZoomOutListener extends ImgListener
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (m_ImageView != null)
            {
                // The mapping is the reverse of ZoomInListener: the left button zooms out.
                int zoomType = SwingUtilities.isLeftMouseButton(e) ? 2 : 1;
                if (m_ImageView.zoom(e.getX(), e.getY(), zoomType))
                {
                    repaintFrame();
                    updateOverview();
                    m_ZoomFactorChanged = true;
                }
            }
        }
    }

    /** zooms the image with the mouse wheel */
    protected final class ZoomMouseWheelListener implements MouseWheelListener
    {
        public ZoomMouseWheelListener() {}

        public void mouseWheelMoved(MouseWheelEvent mwe)
        {
            // Rotating the wheel away from the user (a positive rotation) zooms out, and toward
            // the user zooms in.
            int zoomType = mwe.getWheelRotation() > 0 ? 2 : 1;
            if (m_ImageView != null && m_ImageView.zoom(mwe.getX(), mwe.getY(), zoomType))
            {
                repaintFrame();
                updateOverview();
                m_ZoomFactorChanged = true;
            }
        }
    }

    /** scrolls through the image stack with the mouse wheel */
    private final class StackMouseWheelListener implements MouseWheelListener
    {
        public void mouseWheelMoved(MouseWheelEvent mwe)
        {
            // Each wheel notch moves one slice; the scroll bar's setValue keeps the value within
            // its limits.
            if (m_StackScrollBar != null && m_StackScrollBar.isEnabled())
                m_StackScrollBar.setValue(m_StackScrollBar.getValue() + mwe.getWheelRotation());
        }
    }

    /** tracks the mouse position for the magnifier */
    private final class MagnifierListener extends ImgListener
    {
        @Override
        public void mouseEntered(MouseEvent e)
        {
            int width = getWidth();
            int height = getHeight();
            int size = Math.min(width, height);
            // The magnifier area is a third of the control's shorter side, for example 200 for a
            // 600×800 control; it is recomputed on each entry, so resizing takes effect on the
            // next entry.
            m_SubImgSize = size / 3;
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            if (m_ImageView != null)
            {
                // -1 marks the mouse as outside, so the magnifier is not drawn.
                m_X = m_Y = -1;
                repaintFrame(false);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            if (m_ImageView != null)
            {
                m_X = e.getX();
                m_Y = e.getY();
                repaintFrame(false);
            }
        }
    }

    /** draws the calibration line, a right click or double click finishes it */
    private final class CalibrationListener extends DrawListener
    {
        @Override
        public void mouseReleased(MouseEvent e)
        {
            // A normal left release adds a point; a right click or a double click ends the line
            // and stores it as a calibration only when its length is positive.
            if (!SwingUtilities.isRightMouseButton(e) && e.getClickCount() != 2)
            {
                super.mouseReleased(e);
                repaint();
            }
            else
            {
                double length = m_ImageView.getCalibrationLenght();
                if (length > 0.0)
                {
                    addCalibration(length);
                    m_ImageView.resetAnnotation();
                    m_InAnnotation = false;
                }
            }
        }
    }

	public final static double MIN_WEIGHT = 0.5;
	private IImagingProxy m_ImagingProxy;

	/** the image view */
	protected ImageView m_ImageView;
	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
    /** Image is drawn in the image panel. */
    protected ImagePanel m_ImagePanel;
    /** name and date shown on the top of the image */
    protected TitlePanel m_TitlePanel;
    /** previous and next image buttons */
    private JPanel m_PrevNextPanel;
    /** panel and label indicating annotation color and thickness */
    private JPanel m_AnnotationPanel;
    private RxTextField m_AnnotationWidth;
    private JPanel m_AnnotationColor;
    private CAnnotation m_AnnotationSelection; // selected annotation
    /** toolbar panel, includes the toolbar and the toolbar for xray and stl image*/
    private JPanel m_ToolBarPanel;
    /** toolbar with buttons */
    private JToolBar m_ToolBar;
    /** toolbar with buttons for xray and stl image*/
    private JToolBar m_IpToolBar;
    /** xray toolbar pane - for image view scrollability */
    private JPanel m_IpToolBarPanel;
    /** panel that is located on the east of the main panel but on the west of all panels */
    private JPanel m_EastPanel;
    /** popup menu */
    protected JPopupMenu m_PopupMenu;
    /**
     * height of xray and stl toolbar component when maximized, even with scroolbar it will
     * be only as tall as with disabled scrollbar
     */
    private int m_IpToolBarHeight;

    private JButton m_ButtonMaximize;
    private JButton m_ButtonRestore;
    private boolean m_IpToolBarVisibleBeforeMax;
    private boolean m_Maximized;

    /** undo and redo buttons */
    protected JButton m_ButtonUndo;
    /** undo and redo buttons */
    protected JButton m_ButtonRedo;
    /** opens xray toolbar */
    private JButton m_ButtonShowIpToolBar;
    /** close button */
    private JButton m_ButtonClose;
    /** opens image properties dialog */
    protected JButton m_ButtonProperties;
    // direct access to unsharp button for applying default value
    protected JButton m_UnsharpButton;
    /** toggle button for pseudo colors */
    protected JToggleButton m_ButtonPseudoColors;
    /** toggle button for optimize contrast */
    protected JToggleButton m_ButtonOptimizeContrast;
    /** buttons on the toolbar */
    private LinkedList<AbstractButton> m_Buttons;
    /**
     * a reference to dialog that allows to easy adjusting of image properties
     * (brightness, contrast, gamma and smoothing)
     */
    private AdjustmentDlg m_AdjustmentDlg;
    /** overview display for large dicom images */
    private AdjustmentDlg m_OverviewDlg;
    /** a reference to dialog that shows image processing history */
    protected ImageOpHistoryDlg m_ImageOpHistoryDlg;

    private boolean m_ShowTitlePanel; // show toolbar witch contains name, date and buttons?
    private boolean m_PaintSelection;
    private boolean m_PaintImageDate;
    private boolean m_PolyMeasure;

	private int m_X, m_Y;
	private int m_Row, m_Col;
    public MultiImageFrame m_Parent = null;
    protected Frame m_ParentFrame;

	private ImgListener m_CurrentListener;
	private ZoomInListener m_ZoomInListener;
	private ZoomOutListener m_ZoomOutListener;
	private PanListener m_PanListener;
	private MagnifierListener m_MagnListener;
	private FlashlightListener m_FlashListener;
	private int m_SubImgSize = 10;
	private DrawListener m_DrawListener;
	private ROIListener m_ROIListener;
    private ImplantAddListener m_ImplantAddListener;
	private CalibrationListener m_CalibrationListener;
	private AnnotationListener m_AnnotationListener;
	private AdjustmentListener m_AdjustmentListener;
	private CephFilterListener m_CephFilterListener;
	private ProfileListener m_ProfileListener;
	private UndoController m_UndoController;
	private ZoomMouseWheelListener m_ZoomMouseWheelListener;
	private FlashMouseWheelListener m_FlashMouseWheelListener;
	private StackMouseWheelListener m_StackMouseWheelListener;
	private OptContrastListener m_OptContrastListener;

	private FlashlightSettings m_FlashSettings; 

	private BufferedImage m_FlashBufferBig;
	private BufferedImage m_FlashBufSmall;
	private BufferedImage m_FlashBufColor;

    // default unsharp parameters
	protected static final int SHARPEN_FILTER_RADIUS = 3;
	protected static final double SHARPEN_FILTER_AMOUNT = 1.3;
	private int m_nSharpenFilterRadius = SHARPEN_FILTER_RADIUS;
    private double m_SharpenFilterAmount = SHARPEN_FILTER_AMOUNT;

	private static Cursor m_ZoomInCursor;
	private static Cursor m_ZoomOutCursor;
	private static Cursor m_MagnifierCursor;
	private static Cursor m_DrawingCursor;
    private final static Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif");
	private static Cursor m_AdjustmentCursor;
	private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
	private boolean m_ZoomFactorChanged;
    protected boolean m_AllowIPoperations = true;
    protected boolean m_RefreshMainFrame = false;
    // scroll bar for the image stack
    private JScrollBar m_StackScrollBar;
    // sketch color & width
    private static Color m_SketchColor = null;
    private static double m_SketchWidth = -1;
    // stack index
    private int m_StackIndex = -1;

    private ImplantActionController m_ActionController;
    private STLSplitter m_STLSplitter;

    private ImgPropertiesDlg m_PropertiesDlg;

    private static final Color BORDER_COLOR = new Color(95, 117, 169);
    private static final Color TITLE_BACKGROUND_COLOR = UITools.DEFAULT_BACKGROUND_COLOR;
    private static final Color TITLE_READONLY_BACKGROUND_COLOR = Color.LIGHT_GRAY;

    
	/**
	 * Create a new component to show a single image.
	 * 
	 * @param parentFrame
	 *            The parent (used for dialogs, etc.)
	 * @param parent
	 *            A reference to parent form (MultiImageFrame) - used with size change
	 * @param setBorder
	 *            Should we draw a line border?
	 * @param showTitlePanel
	 *            Should we show the title of the image and buttons (rotate, flip, text)?
	 */
	public ImageControl(Frame parentFrame, MultiImageFrame parent, boolean setBorder, boolean showTitlePanel, int row, int col)
	{
        m_ImageView = null;
        // keep reference of parentFrame because we need it to operate dialogs
        m_ParentFrame = parentFrame;
        m_Parent = parent;
        if (parent != null)
        {
            m_ImagingProxy = parent.getImagingProxy();
        }
		
		m_Row = row;
		m_Col = col;

		// include title panel?
		m_ShowTitlePanel = showTitlePanel;
		setLayout(new BorderLayout());

        // create undo controller
        m_UndoController = new UndoController();
        // The undo controller is created before setImageView can run, because setImageView and
        // setUndoControllerImages call it with no null check.
        m_UndoController.addListener(this);

        // toolbar panels (IP and normal)
        if (m_ShowTitlePanel)
        {
            // The toolbars and popup exist only when the title panel is shown; the code that uses
            // them checks m_ShowTitlePanel, or m_PopupMenu for null, first.
            createToolbarPanel();
            createIpToolbar();
            createPopupMenu();
        }

        
        m_ImagePanel = new ImagePanel();		
        m_ImagePanel.setBackground(new Color(RxSettings.getGN(200, -13158596)));		
        if (m_ShowTitlePanel)
        {
            m_TitlePanel = new TitlePanel();
            add(m_TitlePanel, BorderLayout.NORTH);
            // The title starts hidden and the buttons disabled until an image is set.
            m_TitlePanel.setVisible(false);
            enableButtons(false);
        }
        add(m_ImagePanel, BorderLayout.CENTER);

        if (setBorder)
            setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        else
            setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 1));

        addComponentListener(new ImageCtrlAdapter());

        // if Main frame is not selected then don't draw the overview dialog
        addHierarchyListener(new HierarchyListener()
        {
            // The overview is a separate window, so it does not follow this panel's visibility by
            // itself and has to be hidden and shown by hand.
            public void hierarchyChanged(HierarchyEvent he)
            {
                // if this component is not visible then also hide overview
                if (!ImageControl.this.isShowing())
                {
                    if (m_OverviewDlg != null && m_OverviewDlg.isShowing())
                        m_OverviewDlg.setVisible(false);
                }
                else // when selected, show overview again
                {
                    if (m_OverviewDlg != null && !m_OverviewDlg.isShowing())
                        m_OverviewDlg.setVisible(true);
                }
            }
        });
        m_FlashSettings = new FlashlightSettings();
	}

    /**
     * This method is fired when action controller state changes (for example mode changes from add to select)
     *
     * @param event event
     */
    public void actionModeChangePerformed(ActionStateChangeEvent event)
    {
        int id = event.getID();
        boolean on = event.on();

        // Only event id 1 with the mode switched on starts implant adding; the source must be an
        // ImplantActionController or the cast fails.
        if (id == 1)
        {
            if (on)
            {
                ImplantActionController controller = (ImplantActionController)event.getSource();
                setImplantAddingMode(controller.getCurrentImplantLib());
            }
        }
    }

    /**
     * This method is fired after implants in model change
     *
     * @param event event
     */
    public void modelChangePerformed(ModelChangeEvent event)
    {
        int id = event.getID();
        // Only id 1 updates the implant, and the event source must be an ImplantControl.
        if (id == 1)
        {
            ImplantControl controller = (ImplantControl)event.getSource();
            CImplant implant = controller.getCurrentImplant();
            updateImplant(implant);

        }
    }

    public void setActionController(ImplantActionController actionController)
    {
        m_ActionController = actionController;
        // The same controller is registered for both kinds of events; calling this twice registers
        // this control twice.
        m_ActionController.addModeChangeListener(this);
        m_ActionController.addModelChangeListener(this);
    }

    public void setSTLSplitter(STLSplitter splitter)
    {
        m_STLSplitter = splitter;
    }

    /**
	 * Show or hide the image control.
	 */
	public void setVisible(boolean visible)
	{
		// The overview dialog is always hidden here, even when the control becomes visible; the
		// hierarchy listener shows it again once the control is actually showing.
		super.setVisible(visible);
		if (m_OverviewDlg != null)
			m_OverviewDlg.setVisible(false);
	}

	/**
	 * Set the background color for the image.
	 */
	public void setBackground(Color color)
	{
		super.setBackground(color);
		if (m_ImagePanel != null)
			m_ImagePanel.setBackground(color);
	}

	/**
	 * Get the panel on which the image is drawn.
	 */
	public JPanel getImagePanel()
	{
		return m_ImagePanel;
	}
	
	/**
	 * Reset the cursor using a null cursor.
	 */
	public void resetCursor()
	{
		if (m_ImagePanel != null)
			m_ImagePanel.setCursor(null);
    }

	/**
	 * Show/hide selection border around this image.
	 */
    public void setPaintSelection(boolean paintSelection)
    {
        m_PaintSelection = paintSelection;
        if (m_ImageView != null)
            m_ImageView.setPaintSelection(paintSelection);
    }

    /**
     * Show or hide the close button.
     */
    public void showCloseButton(boolean show)
    {
        if (m_ButtonClose != null)
            m_ButtonClose.setVisible(show);
    }

	/**
	 * Turn on/off painting image date.
	 */
    public void setPaintImageDate(boolean paintImageDate)
    {
        m_PaintImageDate = paintImageDate;
        if (m_ImageView != null)
            m_ImageView.setPaintImageDate(paintImageDate);
    }

    /**
     * Turn on/off option for multiple lines measurements.
     *
     * @param polyMeasure should be true to allow drawing of multiple lines, false otherwise
     */
    public void setPolyMeasure(boolean polyMeasure)
    {
        m_PolyMeasure = polyMeasure;
    }

    /**
	 * Show the popup menu.
     * <p/>
	 * @param x -
	 *            x
	 * @param y -
	 *            y
	 */
	public void showPopup(int x, int y)
	{
		if (m_PopupMenu != null && m_ImageView != null && m_ImageView.getViewImage() != null)
        {
            // The popup is shown relative to the image panel, which sits below the title panel, so
            // the y offset is shifted by the title height.
            if (m_ShowTitlePanel)
			    y -= m_TitlePanel.getHeight();
			m_PopupMenu.show(m_ImagePanel, x, y);
		}
	}

	/**
	 * Set the image view and update the panels and buttons for it.
	 */
	private void setImageView(ImageView imageView)
	{
		// The per-control settings for selection border and date painting are pushed into each
		// newly set view, because views are swapped in and out of the stack and do not keep these
		// settings themselves.
		m_ImageView = imageView;
		if (m_ImageView != null)
		{
            m_ImageView.setParent(m_ImagePanel);
			m_ImageView.setPaintSelection(m_PaintSelection);
			m_ImageView.setPaintImageDate(m_PaintImageDate);
			// The background is reset first so that the calibration colour (image type 4) does not
			// carry over to the next image shown.
			m_ImagePanel.setBackground(new Color(RxSettings.getGN(200, -13158596)));
            setUndoControllerImages();
            CDecodedImage cdimage = null;
            if ((cdimage = m_ImageView.getViewImage()) != null)
			{
				// change background if this is a calibrating image
                if (cdimage.getImageType() == 4)
                    m_ImagePanel.setBackground(new Color(RxSettings.getGN(201, -13158596)));

                if (cdimage.getCImage().isReadOnly())
				{
                    if (m_ShowTitlePanel)
                    {
                        m_TitlePanel.setBackground(TITLE_READONLY_BACKGROUND_COLOR);
                        // The toolbar shares the title colour so that read-only images are marked
                        // across the whole top bar.
                        m_ToolBar.setBackground(TITLE_READONLY_BACKGROUND_COLOR);
                    }
				}
				else
				{
                    if (m_ShowTitlePanel)
                    {
                        m_TitlePanel.setBackground(TITLE_BACKGROUND_COLOR);
                        m_ToolBar.setBackground(TITLE_BACKGROUND_COLOR);
                    }
				}
                // Zoom-to-fit is applied on every view change, so the zoom level of the previous
                // image is not kept.
                m_ImageView.zoomToFit();
                m_ImageView.resized(true);
                if (m_ShowTitlePanel)
                {
				    m_TitlePanel.setVisible(true);
                    enableButtons(true);
                    updateUndoRedoStatus();
                }
			}
			else
			{
                m_ImageView.setForceScaleRecalculation();
                // don't hide title panel if this is a template
                if (m_ImageView.getCTemplateImage() == null)
                {
                    if (m_ShowTitlePanel)
                        m_TitlePanel.setVisible(false);
                }
                else
                {
                    if (m_ShowTitlePanel)
                    m_TitlePanel.setVisible(true);
                }
                enableButtons(false);
            }

            if (m_ShowTitlePanel)
            {
			    String text = m_ImageView.getImageTitle();
                // custom user comments for image
                StringBuilder comments = new StringBuilder(m_ImageView.getImageComment() != null ? m_ImageView.getImageComment() : "");

                // get slice distance and thickness if we have a slice
                if (cdimage != null)
                    comments.append(getSnapshotInfo(cdimage));

			    m_TitlePanel.setImageTitle(text, m_ImageView.getImageEval(), comments.toString(), m_ImageView.isMirrored());
            }
		}
		else
		{
            m_UndoController.setViewImage(null);
            if (m_ShowTitlePanel)
            {
                m_TitlePanel.setImageTitle(null, null, null, false);
                m_TitlePanel.setVisible(false);
            }
            enableButtons(false);
		}
		// The zoom factor is marked as changed whatever branch was taken, so the zoom display is
		// refreshed even when the view is cleared.
		m_ZoomFactorChanged = true;
		repaintFrame();
	}

    private String getSnapshotInfo(CDecodedImage cdimage)
    {
        CImage cimage = cdimage.getCImage();
        StringBuilder info = new StringBuilder();
        DecimalFormat form = new DecimalFormat("00.0");

        // Slice info is added only when attribute 194 is present; each of thickness (191) and
        // distance (192) is skipped when it holds -1. With pattern "00.0", a thickness of 0.5
        // formats as "00.5" and 12.25 as "12.2", so values always show at least two integer
        // digits.
        if (cimage != null && cimage.getStringAttrib(194) != null)
        {
            if (cimage.getDoubleAttrib(191) != -1)
            {
                double val = cimage.getDoubleAttrib(191);
                info.append(", ");
                info.append(ResImg.L_SLICE_THICKNESS);
                info.append(" ");
                info.append(form.format(val));
                info.append(ResImg.L_SLICE_UNIT_MM);
            }
            if (cimage.getDoubleAttrib(192) != -1)
            {
                double val = cimage.getDoubleAttrib(192);
                info.append(", ");
                info.append(ResImg.L_SLICE_DISTANCE);
                info.append(" ");
                info.append(form.format(val));
                info.append(ResImg.L_SLICE_UNIT_MM);
            }

            return info.toString();
        }

        // Non-slice images get an empty suffix, so the title comment is just the user comment.
        return "";
    }


    private void setUndoControllerImages()
    {
        // With no view this stays null and the controller receives null; with a view but no image
        // it receives an empty list.
        ArrayList<CDecodedImage> cdimages = null;

        if (m_ImageView != null)
        {
            cdimages = new ArrayList<CDecodedImage>();

            CDecodedImage cdimage = m_ImageView.getViewImage();
            if (cdimage != null)
            {
                // Smart pan images are undone as a whole stack: every slice's image is registered
                // with the undo controller, not just the visible one; otherwise only the current
                // image is.
                if (cdimage.getCImage().isSmartPanImage())
                {
                    if (m_ImageViewStack != null)
                    {
                        for (ImageView imageView : m_ImageViewStack)
                        {
                            cdimages.add(imageView.getViewImage());
                        }
                    }
                }
                else
                {
                    cdimages.add(cdimage);
                }
            }
        }
        
        m_UndoController.setViewImage(cdimages);
    }

    /**
     * Removes top most image and sets next image from the stack to current image
     *
     * @param showAnnotations true - if measures/annotations should be shown
     */
    public void removeTopMostImage(boolean showAnnotations)
    {
        // With two or more views the top one (index 0) is removed and the next becomes current;
        // with one or none the control falls back to setImage(null), which clears the view and
        // detaches its image.
        if (m_ImageViewStack != null && m_ImageViewStack.size() > 1)
        {
            // Going from two views to one leaves a single image, so the scroll bar is reset to -1
            // and hidden, as it is for a plain image.
            if (m_ImageViewStack.size() == 2)
            {
                // Removing by object rather than by index gives the same result here, because the
                // top view is at index 0.
                ImageView imageView = m_ImageViewStack.get(0);
                m_ImageViewStack.remove(imageView);
                updateStackSBLimitsAndValue(-1);
                setStackScrollBarVisible(false);
                setImageView(m_ImageViewStack.get(0));
                // The newly current view may have been laid out at another panel size while it sat
                // lower in the stack, so its scale is recalculated.
                m_ImageView.setForceScaleRecalculation();
            }
            else
            {
                m_ImageViewStack.remove(0);
                updateStackSBLimitsAndValue(0);
                setStackScrollBarVisible(true);
                setImageView(m_ImageViewStack.get(0));
                m_ImageView.setForceScaleRecalculation();
            }
        }
        else
        {
            if (m_ImageViewStack != null && m_ImageViewStack.size() == 1)
            {
                m_ImageViewStack.remove(0);
            }
            setImage(null, showAnnotations);
        }
    }

    /**
     * Adds new slice (image) to the stack of images and sets it as active image.
     * <p/>If <b>there are no images in stack yet</b>
     * this method will call {@link #setImage} method.
     *
     *
     * @param cdimage new image slice to be added to to stack
     * @param showAnnotations true - if measures/annotations should be shown
     */
    public void addImage(CDecodedImage cdimage, boolean showAnnotations)
    {
        // check if there are images in the stack
        if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty())
        {
            // New slices reuse the template of the bottom-most existing view so every slice in the
            // stack shares the same layout; the new view goes on top at index 0, which is the
            // current-image position the other stack methods rely on.
            CTemplateImage ctimage = m_ImageViewStack.get(0).getCTemplateImage();
            ImageView imageView = new ImageView(ctimage);
            imageView.setViewImage(cdimage);

            imageView.setShowAnnotationsMode(showAnnotations);
            imageView.setShowMeasurementsMode(showAnnotations);
            m_ImageViewStack.add(0, imageView);
            setImageView(imageView);
            m_ImageView.setForceScaleRecalculation();
            updateStackSBLimitsAndValue(0);
            setStackScrollBarVisible(true);
            // -1 is passed so implants are refreshed for the new top slice.
            update2DImplants(-1);
        }
        else
        {
            setImage(cdimage, showAnnotations);
        }
    }

    /**
	 * Set the image for this ImageControl.
	 * 
	 * @param cdimage
	 *            the image to set
	 */
	public void setImage(CDecodedImage cdimage, boolean showAnnotations)
	{
		// A void control ignores every image change, including clearing, so nothing is detached or
		// cancelled for it.
		if (this.isVoid())
			return;

        // The outgoing image is captured before the view is cleared, because after
        // setViewImage(null) it can no longer be read; the parent is told about it only at the
        // very end, once this control no longer shows it.
        CDecodedImage detached = null;
		if (cdimage == null)
		{
			if (m_ImageView != null && m_ImageView.getViewImage() != null)
            {
                System.out.println("ImageControl:setImage:detaching image:" + m_ImageView.getViewImage().getImageID());
                detached = m_ImageView.getViewImage();
            }

			// if we're adjusting image, cancel adjustment
			if (m_AdjustmentDlg != null)
				m_AdjustmentDlg.onCancel();
		}

        // The stack is rebuilt from scratch: every earlier slice is dropped, and the current view
        // is reused rather than replaced, so listeners and dialogs bound to it keep working.
        m_ImageViewStack.clear();
		if (m_ImageView != null)
            m_ImageView.setViewImage(cdimage);
		else
            m_ImageView = new ImageView(cdimage);
        // set this view to all controls and listeners
        setImageView(m_ImageView);
        // keep the view on the stack only when it shows an image
        if (cdimage != null)
            m_ImageViewStack.add(m_ImageView);

        m_ImageView.setShowAnnotationsMode(showAnnotations);
        m_ImageView.setShowMeasurementsMode(showAnnotations);
        // A single image has no slice position, so -1 is passed and the stack scroll bar is
        // hidden.
        updateStackSBLimitsAndValue(-1);
        setStackScrollBarVisible(false);
        update2DImplants(-1);


        // now detach removed image (it this exists)
        if (detached != null)
            m_Parent.detachImage(detached, this);
	}

}
