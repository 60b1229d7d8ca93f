/*
 * Shows one image, or a stack of image views stepped through with a vertical scroll bar, in one
 * grid cell of a parent MultiImageFrame, with an optional title panel, title toolbar, image
 * processing toolbar and popup menu. Each interaction mode installs one ImgListener as
 * m_CurrentListener on the image panel through setMode, which usually calls setDefaultMode first
 * to end the previous mode, drop every mouse wheel listener and reset the cursor. Image operations
 * are added as CImageOp objects to the decoded images of the stack and all end in adjustmentDone,
 * which resets display images, repaints, updates undo/redo buttons and lets the parent set its
 * mode again. m_AdjustmentDlg holds the one open adjustment dialog; m_OverviewDlg can point to the
 * same OverviewDlg instance, so most dialog handling skips an OverviewDlg found in
 * m_AdjustmentDlg. Implant changes arrive from an ImplantActionController and are rebuilt into 2D
 * shapes, with voxel data read through the STLSplitter.
 */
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
import java.util.Vector;
import javax.swing.JOptionPane;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImplantLib;
import sellemex.typesg.Implant;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import sellemex.tools.ImageTools;
import sellemex.types.CImageOp;
import sellemex.typesg.Annotation;
import solmetra.types.CUser;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import belsatec.uikit.RxDialog;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.util.Locale;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import ralradex.res.RxText;
import sellemex.typesg.ImageInfo;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.AdjustmentEvent;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Komponenta, ki prikazuje eno od slik.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener
{
    /** base class for mouse listeners on the image, all handlers do nothing by default */
    private abstract class ImgListener implements MouseListener, MouseMotionListener
    {
        /**
         * True when shift or control is held or the right button is involved; any one of the three
         * counts as a multi-selection gesture.
         */
        private boolean multiSelect(MouseEvent e)
        {
            return e.isShiftDown() || e.isControlDown() || SwingUtilities.isRightMouseButton(e);
        }

        /**
         * Every handler is an empty default, so a mode subclass overrides only the events it
         * reacts to; setMode registers the same object both as mouse and as motion listener.
         */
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
        /**
         * Left click passes zoom type 1 (the type zoomInOnce uses), any other button type 2,
         * centred on the click; repaint, overview update and the zoom flag follow only when zoom
         * reports a change.
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (m_ImageView != null)
            {
                int zoomType = SwingUtilities.isLeftMouseButton(e) ? 1 : 2;
                if (m_ImageView.zoom(e.getX(), e.getY(), zoomType))
                {
                    repaintFrame();
                    updateOverview();
                    m_ZoomFactorChanged = true;
                }
            }
        }
    }

    /** zooms out with the left button and in with the other buttons */
    private final class ZoomOutListener extends ImgListener
    {
        /**
         * Mirror of ZoomInListener with the types swapped: left click passes type 2, the type
         * zoomOutOnce uses, and other buttons type 1.
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (m_ImageView != null)
            {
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

        /**
         * A positive rotation, the wheel turned towards the user, gives type 2 and anything else,
         * a rotation of 0 included, gives type 1; the zoom is centred on the mouse position.
         */
        public void mouseWheelMoved(MouseWheelEvent mwe)
        {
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
        /**
         * Each notch moves the stack scroll bar by the wheel rotation; JScrollBar clamps the value
         * to its range and fires the adjustment listener built in updateStackSBLimitsAndValue,
         * which switches the shown view. A disabled bar, as while the processing toolbar is open,
         * leaves the stack unchanged.
         */
        public void mouseWheelMoved(MouseWheelEvent mwe)
        {
            if (m_StackScrollBar != null && m_StackScrollBar.isEnabled())
                m_StackScrollBar.setValue(m_StackScrollBar.getValue() + mwe.getWheelRotation());
        }
    }

    /** tracks the mouse position for the magnifier */
    private final class MagnifierListener extends ImgListener
    {
        /**
         * The magnified square gets a third of the shorter side of the control, recomputed on
         * every entry so it follows resizes; a 600x450 control gives 450 / 3 = 150 pixels.
         */
        @Override
        public void mouseEntered(MouseEvent e)
        {
            int width = getWidth();
            int height = getHeight();
            int size = Math.min(width, height);
            m_SubImgSize = size / 3;
        }

        /**
         * Both coordinates set to -1 stop ImagePanel.paintComponent from drawing the magnifier,
         * which it draws only while both are 0 or more.
         */
        @Override
        public void mouseExited(MouseEvent e)
        {
            if (m_ImageView != null)
            {
                m_X = m_Y = -1;
                repaintFrame(false);
            }
        }

        /**
         * The mouse position is stored for paintComponent, and the redraw passes false so the
         * screen image is not recomputed on every move.
         */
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
        /**
         * A plain left release goes to DrawListener, which fixes the next vertex of the
         * calibration line; a right click or double click reads the drawn length and, when it is
         * positive, asks for the reference length and drops the line. With a length of 0 or less
         * the line stays in progress.
         */
        @Override
        public void mouseReleased(MouseEvent e)
        {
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
                    // addCalibration loops until a number is entered or the prompt is cancelled,
                    // so the drawn line is only reset after that dialog has closed.
                    addCalibration(length);
                    m_ImageView.resetAnnotation();
                    // Clearing the flag lets the next press in DrawListener.mousePressed start a
                    // new calibration line instead of being ignored.
                    m_InAnnotation = false;
                }
            }
        }
    }

	public final static double MIN_WEIGHT = 0.5;
	/**
	 * Taken from the parent in the constructor and handed to the properties dialog; it stays null
	 * when the control has no parent.
	 */
	private IImagingProxy m_ImagingProxy;

	/** the image view */
	protected ImageView m_ImageView;
	/**
	 * One ImageView per image: index 0 is the top image for addImage and removeTopMostImage, and
	 * the stack scroll bar shows index + 1. A plain image keeps just its single view here, and the
	 * list is empty while no image is shown.
	 */
	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
    /** Image is drawn in the image panel. */
    protected ImagePanel m_ImagePanel;
    /** name and date shown on the top of the image */
    protected TitlePanel m_TitlePanel;
    /** previous and next image buttons */
    private JPanel m_PrevNextPanel;
    /** panel and label indicating annotation color and thickness */
    private JPanel m_AnnotationPanel;
    /**
     * Width of the selected annotation, shown as the stored annotation size divided by 100 and
     * written back multiplied by 100; values outside 0.1 to 50 are clamped rather than stored.
     */
    private RxTextField m_AnnotationWidth;
    /**
     * Colour swatch of the selected annotation; a press opens the colour chooser and applies the
     * result to m_AnnotationSelection.
     */
    private JPanel m_AnnotationColor;
    /**
     * The annotation that the colour and width panel edits, set by AnnotationListener and cleared
     * by setDefaultMode and when the selection is dropped.
     */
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

    /**
     * Holds the maximize button, whose icons toggleMaximize swaps between the maximize and restore
     * pictures.
     */
    private JButton m_ButtonMaximize;
    private JButton m_ButtonRestore;
    /**
     * Whether the processing toolbar was open before maximizing, so restoring hides it again only
     * when it was hidden before.
     */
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

    /**
     * When false the constructor creates no toolbars, title panel or popup menu, so those fields
     * stay null; code that touches them checks this flag or the field.
     */
    private boolean m_ShowTitlePanel; // show toolbar witch contains name, date and buttons?
    /**
     * Kept so setImageView can pass the setting on to each view that becomes current.
     */
    private boolean m_PaintSelection;
    /**
     * Kept for the same reason as m_PaintSelection: each newly shown view receives it.
     */
    private boolean m_PaintImageDate;
    /**
     * When true a length measurement keeps taking points until a right or double click; when false
     * DrawListener ends it at its second fixed point.
     */
    private boolean m_PolyMeasure;

	/**
	 * Mouse position for the magnifier and flashlight overlays; both are set to -1 when the mouse
	 * leaves, which suppresses the overlay in paintComponent.
	 */
	private int m_X, m_Y;
	/**
	 * Grid row and column given to the constructor, read back by the parent through getRow and
	 * getCol.
	 */
	private int m_Row, m_Col;
    public MultiImageFrame m_Parent = null;
    /**
     * Owner frame for every dialog this control opens.
     */
    protected Frame m_ParentFrame;

	/**
	 * The single mode listener registered on the image panel, or null; paintComponent compares it
	 * with m_MagnListener and m_FlashListener to decide which overlay to draw.
	 */
	private ImgListener m_CurrentListener;
	/**
	 * Mode listeners are created on first use and then kept, so a DrawListener keeps its
	 * annotation type and a ROIListener its state between mode switches.
	 */
	private ZoomInListener m_ZoomInListener;
	private ZoomOutListener m_ZoomOutListener;
	private PanListener m_PanListener;
	private MagnifierListener m_MagnListener;
	private FlashlightListener m_FlashListener;
	/**
	 * Side length in pixels of the magnifier and flashlight square; 10 until a mode or the
	 * flashlight wheel sets it.
	 */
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
	/**
	 * Wheel listeners are set back to null by removeAllMouseWheelListeners, so a mode setter that
	 * finds the field null creates and registers a new one; a non-null field means that listener
	 * is registered.
	 */
	private ZoomMouseWheelListener m_ZoomMouseWheelListener;
	private FlashMouseWheelListener m_FlashMouseWheelListener;
	private StackMouseWheelListener m_StackMouseWheelListener;
	private OptContrastListener m_OptContrastListener;

	/**
	 * Created in the constructor and shared with FlashlightSetupDlg; filterFlashlight reads it on
	 * every paint, so setup changes show on the next redraw.
	 */
	private FlashlightSettings m_FlashSettings; 

	/**
	 * The whole view image scaled by the zoom factor, built by calculateFlashBuffer;
	 * paintFlashlight cuts the window out of it.
	 */
	private BufferedImage m_FlashBufferBig;
	/**
	 * Reusable window buffers: the cut-out and its filtered copy, reallocated only when the
	 * clipped window size changes.
	 */
	private BufferedImage m_FlashBufSmall;
	private BufferedImage m_FlashBufColor;

    // default unsharp parameters
	protected static final int SHARPEN_FILTER_RADIUS = 3;
	protected static final double SHARPEN_FILTER_AMOUNT = 1.3;
	/**
	 * Current unsharp radius and amount, used by applyUnsharpMaskFilter and the button tooltip;
	 * adjustmentAccepted overwrites them when an operation with code 9 is accepted.
	 */
	private int m_nSharpenFilterRadius = SHARPEN_FILTER_RADIUS;
    private double m_SharpenFilterAmount = SHARPEN_FILTER_AMOUNT;

	/**
	 * Cursors are static and loaded on first use, so all controls share one instance of each.
	 */
	private static Cursor m_ZoomInCursor;
	private static Cursor m_ZoomOutCursor;
	private static Cursor m_MagnifierCursor;
	private static Cursor m_DrawingCursor;
    private final static Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif");
	private static Cursor m_AdjustmentCursor;
	private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
	/**
	 * Set after every zoom, fit or view change.
	 */
	private boolean m_ZoomFactorChanged;
    /**
     * Toolbar actions other than the history and the two toggle buttons run only while this is
     * true; setDefaultMode sets it back to true.
     */
    protected boolean m_AllowIPoperations = true;
    /**
     * True while the parent reapplies its selected mode after an operation; setROIMode,
     * setAnnotationSelectionMode and setAdjustROIs then keep the current selection instead of
     * resetting it.
     */
    protected boolean m_RefreshMainFrame = false;
    // scroll bar for the image stack
    private JScrollBar m_StackScrollBar;
    // sketch color & width
    private static Color m_SketchColor = null;
    private static double m_SketchWidth = -1;
    // stack index
    private int m_StackIndex = -1;

    private ImplantActionController m_ActionController;
    /**
     * Source of implant voxel data; without it update2DImplants builds no shapes.
     */
    private STLSplitter m_STLSplitter;

    /**
     * Kept so deleteSelected can route a delete to the dialog's text while the dialog is visible.
     */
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
        // The fields are filled in an order that matters: the undo controller first, then the
        // toolbars, then the title panel, which picks up m_ToolBar when it is constructed.
        m_ImageView = null;
        // keep reference of parentFrame because we need it to operate dialogs
        m_ParentFrame = parentFrame;
        m_Parent = parent;
        if (parent != null)
        {
            // The imaging proxy exists only through a parent; a control created without one keeps
            // it null.
            m_ImagingProxy = parent.getImagingProxy();
        }
		
		m_Row = row;
		m_Col = col;

		// include title panel?
		m_ShowTitlePanel = showTitlePanel;
		setLayout(new BorderLayout());

        // create undo controller
        m_UndoController = new UndoController();
        // Registers this control with the undo controller; undoDone, redoDone and
        // revertToOriginalDone are this control's side of that link.
        m_UndoController.addListener(this);

        // toolbar panels (IP and normal)
        if (m_ShowTitlePanel)
        {
            // createToolbarPanel must run first: it creates m_Buttons, to which createIpToolbar
            // adds its buttons, and m_ToolBar, which the TitlePanel constructor adds.
            createToolbarPanel();
            createIpToolbar();
            createPopupMenu();
        }

        
        m_ImagePanel = new ImagePanel();		
        // The background colour comes from RxSettings, with the given value as default;
        // setImageView applies the same setting again for each new view.
        m_ImagePanel.setBackground(new Color(RxSettings.getGN(200, -13158596)));		
        if (m_ShowTitlePanel)
        {
            m_TitlePanel = new TitlePanel();
            add(m_TitlePanel, BorderLayout.NORTH);
            // The title panel and all buttons stay hidden and disabled until setImageView shows an
            // image.
            m_TitlePanel.setVisible(false);
            enableButtons(false);
        }
        add(m_ImagePanel, BorderLayout.CENTER);

        // Without a line border an empty border of one pixel on the bottom and right is used
        // instead.
        if (setBorder)
            setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        else
            setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 1));

        // Resizes refit the view and moves keep the dialogs attached to the control, both through
        // ImageCtrlAdapter.
        addComponentListener(new ImageCtrlAdapter());

        // if Main frame is not selected then don't draw the overview dialog
        addHierarchyListener(new HierarchyListener()
        {
            // Runs on any change of the component hierarchy, such as the parent window being
            // hidden or shown, and keeps the overview dialog's visibility in step with whether
            // this control is showing.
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
        // Default flashlight settings, later edited by FlashlightSetupDlg.
        m_FlashSettings = new FlashlightSettings();
	}

    /**
     * This method is fired when action controller state changes (for example mode changes from add to select)
     *
     * @param event event
     */
    public void actionModeChangePerformed(ActionStateChangeEvent event)
    {
        // Only event id 1 with on set is handled: it switches this control into implant adding
        // with the controller's current library implant; every other id and every off event is
        // ignored.
        int id = event.getID();
        boolean on = event.on();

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
        // For event id 1 the current implant is read from the ImplantControl source and updated on
        // this image; updateImplant redraws only when the image reports the update.
        int id = event.getID();
        if (id == 1)
        {
            ImplantControl controller = (ImplantControl)event.getSource();
            CImplant implant = controller.getCurrentImplant();
            updateImplant(implant);

        }
    }

    /**
     * Registers for both mode and model events; cleanUp removes both registrations again. The
     * controller must not be null.
     */
    public void setActionController(ImplantActionController actionController)
    {
        m_ActionController = actionController;
        m_ActionController.addModeChangeListener(this);
        m_ActionController.addModelChangeListener(this);
    }

    /**
     * Needed before implants can be shown: update2DImplants returns without rebuilding shapes
     * while this is null.
     */
    public void setSTLSplitter(STLSplitter splitter)
    {
        m_STLSplitter = splitter;
    }

    /**
	 * Show or hide the image control.
	 */
	public void setVisible(boolean visible)
	{
		// The overview dialog is hidden for both values of visible; the hierarchy listener or
		// setAdjustVisible shows it again when the control is showing.
		super.setVisible(visible);
		if (m_OverviewDlg != null)
			m_OverviewDlg.setVisible(false);
	}

	/**
	 * Set the background color for the image.
	 */
	public void setBackground(Color color)
	{
		// The null check covers calls made while the JPanel superclass is still being constructed,
		// before m_ImagePanel is assigned.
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
		// A null cursor makes the panel use its parent's cursor.
		if (m_ImagePanel != null)
			m_ImagePanel.setCursor(null);
    }

	/**
	 * Show/hide selection border around this image.
	 */
    public void setPaintSelection(boolean paintSelection)
    {
        // Stored as well as applied, so setImageView can give each new view the same setting.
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
        // Stored as well as applied, so setImageView can give each new view the same setting.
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
        // Read by DrawListener.mouseReleased when it decides whether a length measurement ends
        // after two fixed points.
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
		// Shown only with a menu and an image. Callers pass coordinates that include the title
		// panel height, and the menu is shown relative to the image panel, so that height is
		// subtracted; AnnotationListener adds it before calling.
		if (m_PopupMenu != null && m_ImageView != null && m_ImageView.getViewImage() != null)
        {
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
		// Makes imageView current and brings everything in line: parent panel, selection and date
		// flags, background, undo controller images, title colour for read-only images, fit to the
		// panel, buttons and title text. A view without a decoded image keeps the title only for a
		// template and disables the buttons; null clears the undo controller and title. Every path
		// ends by flagging the zoom and repainting.
		m_ImageView = imageView;
		if (m_ImageView != null)
		{
            m_ImageView.setParent(m_ImagePanel);
			m_ImageView.setPaintSelection(m_PaintSelection);
			m_ImageView.setPaintImageDate(m_PaintImageDate);
			// Reset to the default first, so a view of another image type does not keep the
			// previous background.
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
                // Every image that becomes current is fitted to the panel; resized is passed true
                // as its forceReset argument.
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
                // Without a decoded image the view is marked for a new scale calculation.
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
			    // The title text is the image title, plus the comment with slice thickness and
			    // distance for resliced snapshots added by getSnapshotInfo.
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
            // With no view the undo controller gets null, so undo and redo have nothing to act on.
            m_UndoController.setViewImage(null);
            if (m_ShowTitlePanel)
            {
                m_TitlePanel.setImageTitle(null, null, null, false);
                m_TitlePanel.setVisible(false);
            }
            enableButtons(false);
		}
		m_ZoomFactorChanged = true;
		repaintFrame();
	}

    /**
     * Returns extra title text only for images with a reslicer instance UID: ", " plus label,
     * value and millimetre unit, once for thickness and once for distance, each skipped when its
     * attribute is -1. Pattern 00.0 pads to two integer digits and rounds to one decimal, so 1.5
     * becomes 01.5 and 12.34 becomes 12.3; any other image gives "".
     */
    private String getSnapshotInfo(CDecodedImage cdimage)
    {
        CImage cimage = cdimage.getCImage();
        StringBuilder info = new StringBuilder();
        DecimalFormat form = new DecimalFormat("00.0");

        if (cimage != null && cimage.getStringAttrib(CImage.AT_RESLICER_INSTANCE_UID) != null)
        {
            if (cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS) != -1)
            {
                double val = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
                info.append(", ");
                info.append(ResImg.L_SLICE_THICKNESS);
                info.append(" ");
                info.append(form.format(val));
                info.append(ResImg.L_SLICE_UNIT_MM);
            }
            if (cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE) != -1)
            {
                double val = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
                info.append(", ");
                info.append(ResImg.L_SLICE_DISTANCE);
                info.append(" ");
                info.append(form.format(val));
                info.append(ResImg.L_SLICE_UNIT_MM);
            }

            return info.toString();
        }

        return "";
    }


    /**
     * Gives the undo controller the images an undo acts on: every view image of the stack for a
     * smart pan image, otherwise only the shown image; an empty list when the view has no image,
     * and null without a view. editUndo, editRedo and revertToOriginal call it first so the list
     * matches the current stack.
     */
    private void setUndoControllerImages()
    {
        ArrayList<CDecodedImage> cdimages = null;

        if (m_ImageView != null)
        {
            cdimages = new ArrayList<CDecodedImage>();

            CDecodedImage cdimage = m_ImageView.getViewImage();
            if (cdimage != null)
            {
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
        // With two views, index 0 is removed, the scroll bar reset and hidden, and the remaining
        // view shown. With more, index 0 is removed and the new index 0 shown with the bar at
        // position 1, since a value of 0 is clamped to 1. With one view or none the stack is
        // emptied and setImage(null) clears the display and detaches the image.
        if (m_ImageViewStack != null && m_ImageViewStack.size() > 1)
        {
            if (m_ImageViewStack.size() == 2)
            {
                ImageView imageView = m_ImageViewStack.get(0);
                m_ImageViewStack.remove(imageView);
                updateStackSBLimitsAndValue(-1);
                setStackScrollBarVisible(false);
                setImageView(m_ImageViewStack.get(0));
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
            // A new slice goes on top of a non-empty stack as a new view sharing the template of
            // the current top view; it becomes the shown view with the scroll bar at position 1
            // and the implant shapes rebuilt. With no stack yet, setImage replaces instead of
            // stacking.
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
		// A control whose template is void takes no image at all. Setting null detaches the shown
		// image: it is remembered, any open adjustment is cancelled, and only after the view has
		// been cleared is the parent told through detachImage, so the parent finds this control
		// already empty.
		if (this.isVoid())
			return;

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

        // The existing ImageView object is reused and given the new image; only the first call
        // creates one.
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
        // A single image is not a stack, so the scroll bar is reset with m_StackIndex -1 and
        // hidden.
        updateStackSBLimitsAndValue(-1);
        setStackScrollBarVisible(false);
        update2DImplants(-1);


        // now detach removed image (it this exists)
        if (detached != null)
            m_Parent.detachImage(detached, this);
	}


    /**
     * Builds the 2D implant shapes of the current image, with their voxel data, for implant mode
     *
     * @param selectedId id of the implant to show as activated
     */
    private void update2DImplants(int selectedId) {
        // Rebuilds the implant shapes from the image's implant list, skipping deleted implants;
        // each shape is sized for the view image and uses the image's calibration scale as pixel
        // size. The implant whose id equals selectedId is shown activated; callers pass -1 when
        // none is meant.
        if (m_ImageView != null) {
            CImage image = m_ImageView.getCImage();
            if (image != null) {
                // voxel files cannot be loaded at all
                if (m_STLSplitter == null) {
                    // Returning here leaves the view with the implant shapes it already had.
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
                            // The shapes need the image size in pixels, the space in which the
                            // implant coordinates are given.
                            implant.setDataDimensions(m_ImageView.getImageWidth(), m_ImageView.getImageHeight());

                            if (cimp.getImplantId() == selectedId) {
                                implant.setActivated(true);
                            }

                            Implant imp = cimp.getImplant();
                            // Only an implant with a source file gets voxel data; one without is
                            // shown without it.
                            String stlSource = cimp.getImplant().getSourceFile();
                            if (stlSource != null) {
                                try {
                                    implant.setVoxelBytes(m_STLSplitter.getVoxelBytes(stlSource));
                                } catch (Exception e) {
                                    JOptionPane.showMessageDialog(ImageControl.this,
                                            "Geometry corresponding " + imp.getManufacturer() + " implant "
                                                    + imp.getProductLine() + " - " + imp.getModel() + " is missing",
                                            ResImg.L_IMPLANT_LIBRARY, JOptionPane.ERROR_MESSAGE);
                                    // An implant whose geometry cannot be loaded is left out of
                                    // the shapes handed to the image view; the loop goes on with
                                    // the later ones.
                                    continue;
                                }
                            }
                            implantShapes.add(implant);
                        }
                    }
                }
                // The view's whole implant set is replaced, with an empty list when there are no
                // implants.
                m_ImageView.updateImplants(implantShapes);
            }
        }
    }


    /**
     * Adds the implant to the image, rebuilds the shapes and takes the action controller out of
     * adding mode, so one click places one implant. The catch shows a general message for errors
     * update2DImplants does not handle itself.
     */
    public void addImplant(CImplant implant) {
        if (m_ImageView != null) {
            CImage image = m_ImageView.getCImage();
            if (image != null) {
                image.addImplant(implant);

                try {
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


    /**
     * Shapes are rebuilt, with the updated implant activated, only when the image accepts the
     * update; a null implant does nothing.
     */
    public void updateImplant(CImplant implant) {
        if (m_ImageView != null) {
            CImage image = m_ImageView.getCImage();
            if (image != null) {
                if (implant != null && image.updateImplant(implant)) {
                    update2DImplants(implant.getImplantId());
                    m_ImagePanel.repaint();
                }
            }
        }
    }


    /**
     * Views are created from the last image to the first, so list entry i lands at stack index
     * size - 1 - i. The shown index is the stored smart pan position of the first image when it
     * lies in 0 to size - 1, otherwise size / 2; 7 images without a stored position show index 3
     * with the scroll bar at 4.
     */
    public void setImageStack(ArrayList<CDecodedImage> cdimageStack, boolean showAnnotations) {
        if (cdimageStack != null && !isVoid()) {
            int stackSize = cdimageStack.size();

            // either take the stored stack position of the first image
            // or use a central image
            int index = stackSize / 2;
            if (!cdimageStack.isEmpty()) {
                int stackPos = cdimageStack.get(0).getCImage().getIntAttrib(CImage.AT_SMARTPAN_STACK_POSITION);
                if (stackPos >= 0 && stackPos < stackSize) {
                    index = stackPos;
                }
            }

            // create image views for all images in the stack, in reverse order
            m_ImageViewStack.clear();
            for (int i = stackSize - 1; i >= 0; i--) {
                ImageView imageView = new ImageView(cdimageStack.get(i));
                imageView.setShowAnnotationsMode(showAnnotations);
                imageView.setShowMeasurementsMode(showAnnotations);
                m_ImageViewStack.add(imageView);
            }
            setImageView(m_ImageViewStack.get(index));
            updateStackSBLimitsAndValue(index + 1);
            setStackScrollBarVisible(true);

            update2DImplants(-1);
        }

    }


    /**
     * With study images, one view per image is built on the template, given its decoded image when
     * loaded, in list order without reversal. The shown index is 0 unless the first image is a
     * smart pan image; then it is the stored stack position when in range, else the middle. The
     * scroll bar appears only for more than one image. Without study images one empty view on the
     * template is shown.
     */
    public void setCTemplateImage(CTemplateImage ctimage, boolean showAnnotations) {
        if ((ctimage.getCStudyImages() != null) && (ctimage.getCStudyImages().size() > 0)) {
            int imagesPerSlot = ctimage.getCStudyImages().size();
            int index = 0;
            m_ImageViewStack.clear();
            ImageView imageView = null;
            for (int i = 0; i < imagesPerSlot; i++) {
                imageView = new ImageView(ctimage);
                imageView.setShowAnnotationsMode(showAnnotations);
                imageView.setShowMeasurementsMode(showAnnotations);
                if ((ctimage.getCStudyImages() != null)
                        && (ctimage.getCStudyImages().get(i).getCDecodedImage() != null)) {
                    CDecodedImage cdimage = ctimage.getCStudyImages().get(i).getCDecodedImage();
                    imageView.setViewImage(cdimage);
                }
                m_ImageViewStack.add(imageView);
            }
            // define the initial display from the provided stack position
            // for smartpan images
            if (imagesPerSlot > 0) {
                CImage cimage = null;
                CDecodedImage cdimage = null;
                cdimage = ctimage.getCStudyImages().get(0).getCDecodedImage();
                if (cdimage != null) {
                    cimage = cdimage.getCImage();
                    if (cimage != null) {
                        boolean isSmartPanCtrl = cimage.isSmartPanImage();
                        if (isSmartPanCtrl) {
                            index = imagesPerSlot / 2;
                            // read the stored stack position
                            int stackPosition = cimage.getIntAttrib(CImage.AT_SMARTPAN_STACK_POSITION);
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

            if (imagesPerSlot > 1) {
                setStackScrollBarVisible(true);
            }
            update2DImplants(-1);
        } else // no image available, maybe only slot text
        {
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


    /**
     * More than one view counts as a stack; a single image does not.
     */
    public boolean isStackedControl() {
        return m_ImageViewStack != null && m_ImageViewStack.size() > 1;
    }


    public ArrayList<ImageView> getImageViewStack() {
        return m_ImageViewStack;
    }


    /**
     * True for the top view at index 0 and for a control that is not a stack (-1).
     */
    public boolean isShowingTopmostImage() {
        return m_StackIndex <= 0;
    }


    /**
     * Delegates to the view; without a view both weights default to 0.5.
     */
    public double getImageWeightX(LinkedList<CDecodedImage> images) {
        if (m_ImageView != null) {
            return m_ImageView.getImageWeightX(images);
        }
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


    /**
     * With ignoreVoid set, a void template does not count as a template image.
     */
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


    /**
     * False without a view or template; otherwise the template's void flag. setImage and
     * setImageStack take no images while this is true.
     */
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


    /**
     * Read from the template, not the decoded image; 0 without a view or template.
     */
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


    /**
     * Lets the view refit after a size change without forcing a reset, and only when a pixel image
     * is loaded; the zoom flag is set in every case.
     */
    public void resizeContents() {
        if (m_ImageView != null) {
            if ((m_ImageView.getViewImage() != null) && (m_ImageView.getViewImage().getImage() != null)) {
                boolean forceReset = false;
                m_ImageView.resized(forceReset);
            }
        }
        m_ZoomFactorChanged = true;
    }


    public void setImageScale(double scale) {
        if (m_ImageView != null) {
            m_ImageView.setImageScale(scale);
            m_ZoomFactorChanged = true;
        }
    }


    /**
     * Tears the control down: accepts a running adjustment, unregisters from the action
     * controller, removes type 53 annotations from all stack images, closes the overview, history
     * dialog and processing toolbar, and cleans up every stack view. An empty, cleaned-up view is
     * left in place so later calls still find a non-null m_ImageView.
     */
    public void cleanUp() {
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
        m_ImageView = new ImageView((CDecodedImage) null);
        m_ImageView.cleanup();
        m_UndoController.setViewImage(null);
    }


    /**
     * Shows or hides the open dialogs together with the frame; the adjustment dialog is skipped
     * when it is the overview, which the m_OverviewDlg branch handles. Hiding also closes the
     * history dialog.
     */
    public void setAdjustVisible(boolean f) {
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


    /**
     * Keeps the dialogs attached after a move or resize: adjustment dialog at corner 1 (top
     * right), history at corner 0 (top left under the title), overview at corner 3 (bottom left).
     * The overview is hidden while the view is under 100 pixels high; its repaint is queued with
     * invokeLater so it runs after the events now being handled.
     */
    public void frameMoved() {
        if (m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg)) {
            moveAdjustmentDialog(1, m_AdjustmentDlg);
        }
        if (m_ImageOpHistoryDlg != null) {
            moveAdjustmentDialog(0, m_ImageOpHistoryDlg);
        }
        if (m_OverviewDlg != null) {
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
        // Selection state lives in the view; without a view these calls do nothing and isSelected
        // returns false.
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
        // setMode with true first calls setDefaultMode, which unregisters and nulls every wheel
        // listener, so the wheel zoom listener below is always created again and registered
        // afterwards, also when bSet is false.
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
            this.addMouseWheelListener(m_ZoomMouseWheelListener);
        }
    }


    /**
     * Same order as zoom-in mode: set the click listener, then add a fresh wheel zoom listener
     * after setMode has removed the old one.
     */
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


    /**
     * Pan mode has no fixed cursor; PanListener shows the hand cursor only while a drag can
     * scroll, and the wheel zooms.
     */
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


    /**
     * The magnifier listener only tracks the mouse; ImagePanel draws the magnified square when it
     * is current.
     */
    public void setMagnifierMode(boolean bSet) {
        if (m_MagnListener == null) {
            m_MagnListener = new MagnifierListener();
        }
        if (m_MagnifierCursor == null) {
            m_MagnifierCursor = ResImg.getCursor("c_blank.gif"); //$NON-NLS-1$
        }
        setMode(m_MagnListener, m_MagnifierCursor, bSet, true);
    }


    /**
     * The type is set before setMode, and setAnnotationType also clears any half-drawn state.
     * Turning the mode on makes annotations visible, and measurements too for a measurement type;
     * with bSet true these calls do not reset the mode just set.
     */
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


    /**
     * Regions of interest are type 9 annotations; getActiveROI later looks for a selected one. The
     * region in progress is dropped only on a user switch, not while the parent refreshes its
     * mode.
     */
    public void setROIMode(boolean bSet) {
        if (m_ROIListener == null) {
            m_ROIListener = new ROIListener();
        }

        m_ROIListener.setAnnotationType(9);
        if (m_DrawingCursor == null) {
            m_DrawingCursor = ResImg.getCursor("c_draw.gif"); //$NON-NLS-1$
        }
        setMode(m_ROIListener, m_DrawingCursor, bSet, true);
        if (bSet && !m_RefreshMainFrame) {
            m_ROIListener.resetListener();
        }
    }


    /**
     * Always switches the mode on, whatever the event; ImplantAddListener then draws the library
     * implant's outline at the mouse and places it on a click.
     */
    public void setImplantAddingMode(CImplantLib implant) {
        if (m_ImplantAddListener == null) {
            m_ImplantAddListener = new ImplantAddListener();
        }

        m_ImplantAddListener.setImplantType(implant);

        setMode(m_ImplantAddListener, m_DrawingCursor, true, true);
        setShowAnnotationsMode(true);

    }


    /**
     * On: the selection listener plus the stack wheel listener, so the wheel steps through slices
     * while selecting. Off, except during the parent's refresh: annotations are deselected and the
     * colour and width panel hidden.
     */
    public void setAnnotationSelectionMode(boolean bSet) {
        if (m_AnnotationListener == null) {
            m_AnnotationListener = new AnnotationListener();
        }

        setMode(m_AnnotationListener, m_SelectionCursor, bSet, true);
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


    /**
     * Unlike setMode this resets no other mode: it removes the current listener and the contrast
     * listener and, when on, installs the contrast listener as current, so the previous mode
     * receives no more events. bSetMode is only printed, and the toggle button is set to match.
     */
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



	/** Deletes the given annotation type from the images of the stack.
	 * The images themselves are not deleted.
	 * 
	 * @param annotationType the annotation type to remove
	 */
	public void removeAnnosOfType(int annotationType) {
		// Matches are collected first and removed afterwards, because removing from the LinkedList
		// while iterating it with for-each throws ConcurrentModificationException. Views and views
		// without images are skipped.
		if (null == m_ImageViewStack || m_ImageViewStack.isEmpty()) {
			return;
		}
		
		for (ImageView imageView : m_ImageViewStack) {
			if (null == imageView) {
				continue;
			}
			CDecodedImage cdimage = imageView.getViewImage();
			if (cdimage == null) {
				continue;
			}

			LinkedList<CAnnotation> toBeRemoved = new LinkedList<CAnnotation>();
			CImage cimage = cdimage.getCImage();

			LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
			if (cannotations != null) {
				for (CAnnotation cann : cannotations) {
					if (cann.getType() == annotationType) {
						toBeRemoved.add(cann);
					}
				}
				for (CAnnotation cann : toBeRemoved) {
					cannotations.remove(cann);
				}
				toBeRemoved.clear();
			}
		}
	}


	/** Returns the number of active annotations that are selected. */
	public int getSelectedAnnoCount() {

		// Counts only the shown image's annotations that are selected and have status 1;
		// deleteSelectedAnnotations sets status 3 instead.
		int selectedCount = 0;

		if (m_ImageView == null) {
			return selectedCount;
		}

		CDecodedImage cdimage = m_ImageView.getViewImage();
		if (cdimage == null) {
			return selectedCount;
		}

		CImage cimage = cdimage.getCImage();
		LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
		if (cannotations != null) {
			for (CAnnotation cann : cannotations) {
				if (cann.isSelected() && (cann.getStatus() == 1)) {
					++selectedCount;
				}
			}
		}

		return selectedCount;
	}


	/**
	 * Deleting is refused while the dialog in m_AdjustmentDlg is showing; this includes the
	 * overview when it was the last dialog stored there.
	 */
	public boolean isOKtoDeleteAnnotations() {
		if (m_AdjustmentDlg != null && m_AdjustmentDlg.isShowing()) {
			return false;
		}
		return true;
	}


	/**
	 * While the properties dialog is visible a delete goes to its selected text, not to the
	 * annotations.
	 */
	public void deleteSelected(CUser cuser) {
		if (m_PropertiesDlg != null && m_PropertiesDlg.isVisible()) {
			m_PropertiesDlg.deleteSelectedText();
		}
		else {
			deleteSelectedAnnotations(cuser);
		}
	}


	/** Sets the Status and Updated attributes for the selected
	 *  annotations in the current image, but does not delete the annotations.
	 *  Regenerates the display image. */
	public void deleteSelectedAnnotations(CUser cuser) {

		// A soft delete: each selected annotation gets status 3, zeroed update date and time and
		// the user's person id, and its shapes are reset, but stays in the list. cuser must be
		// non-null whenever something is selected.
		if (!isOKtoDeleteAnnotations()) {
			return;
		}

		if (m_ImageView == null) {
			return;
		}

		CDecodedImage cdimage = m_ImageView.getViewImage();
		if (cdimage == null) {
			return;
		}

		ArrayList<Integer> deleted = new ArrayList<Integer>();

		CImage cimage = cdimage.getCImage();
		LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
		if (cannotations != null) {
			for (CAnnotation cann : cannotations) {
				if (cann.isSelected()) {
					Annotation ann = cann.getAnnotation();
					ann.setStatus(3);
					ann.setUpdatedDate(0);
					ann.setUpdatedTime(0);
					ann.setUpdatedBy(cuser.getPersonID());
					cann.resetShapes();
					if (cann.getType() == 9) {
						// Ids of deleted type 9 annotations are collected, since image operations
						// refer to their region by annotation number.
						deleted.add(ann.getAnnotationID());
					}
				}
			}
		}

		// Also remove image operations owned by the deleted annotations
		LinkedList<CImageOp> cimageops = cimage.getImageOps();
		if (cimageops != null) {
			for (Integer id : deleted) {
				// Id 0 is never matched against operations, and operations already at status 3 are
				// left alone.
				if (id != 0) {
					for (CImageOp ciop : cimageops) {
						if (ciop.getStatus() != 3) {
							if (id.intValue() == ciop.getAnnotationNumber()) {
								ciop.setStatus(3);
								ciop.setUpdatedDate(0);
								ciop.setUpdatedTime(0);
								ciop.setUpdatedBy(cuser.getPersonID());
							}
						}
					}
				}
			}
			// The image is regenerated whenever it has an operation list, even when nothing
			// matched, so the display follows the remaining operations.
			cdimage.regenerateImage();
			m_ImageView.resetDisplayImage();
			repaintFrame();
		}

		// The region drawer drops any half-drawn region, which may have been the one just deleted.
		if (m_ROIListener != null) {
			m_ROIListener.resetListener();
		}

		// Activated implants are deleted by the same command; shapes are rebuilt only when the
		// view removed one.
		if (m_ImageView.deleteActivatedImplants()) {
			update2DImplants(-1);
			repaintFrame();
		}
	}


	public boolean activeImplants() {
		if (m_ImageView != null) {
			return m_ImageView.activeImplants();
		}
		return false;
	}


	/**
	 * Applied to every stack view so switching slices keeps the setting; turning it off also ends
	 * the running mode through setDefaultMode.
	 */
	public void setShowAnnotationsMode(boolean bSet) {
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				imageView.setShowAnnotationsMode(bSet);
			}
			if (!bSet) {
				setDefaultMode();
			}
		}
	}


	/**
	 * Same as setShowAnnotationsMode, for measurements: every view, and default mode when turned
	 * off.
	 */
	public void setShowMeasurementsMode(boolean bSet) {
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				imageView.setShowMeasurementsMode(bSet);
			}
			if (!bSet) {
				setDefaultMode();
			}
		}
	}


	/**
	 * Calibration lines are drawn as type 50 annotations; CalibrationListener ends them and asks
	 * for the reference length.
	 */
	public void setCalibrationMode(boolean bSet) {
		if (m_CalibrationListener == null) {
			m_CalibrationListener = new CalibrationListener();
		}
		m_CalibrationListener.setAnnotationType(50);
		if (m_DrawingCursor == null) {
			m_DrawingCursor = ResImg.getCursor("c_draw.gif");
		}
		setMode(m_CalibrationListener, m_DrawingCursor, bSet, true);
	}


	/**
	 * Angle measurements are drawing mode with type 21; DrawListener ends them at the third fixed
	 * point.
	 */
	public void setMeasureAngleMode(boolean bSet) {
		setDrawMode(21, bSet);
	}


	/**
	 * Length mode needs a positive calibration scale; getCalibScale warns when the scale is
	 * negative and the control then falls back to default mode. A scale of exactly 0 also falls
	 * back, without a warning.
	 */
	public void setMeasureLengthMode(boolean bSet) {
		CDecodedImage cdimage = getViewImage();
		if (cdimage != null && getCalibScale(cdimage, true) > 0.0) {
			setDrawMode(20, bSet);
		}
		else {
			setDefaultMode();
		}
	}


	/**
	 * Resets to default mode first, then requires a display image of 8 or 16 bit depth with a
	 * pixel image behind it; otherwise the control stays in default mode. Profile lines are type
	 * 52 and any selection is cleared first.
	 */
	public void setMeasureProfileMode(boolean bSet) {
		if (m_ImageView == null) {
			return;
		}
		setDefaultMode();
		if (!bSet) {
			return;
		}
		BufferedImage image = m_ImageView.getDisplayImage();
		if (image == null ||  m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null) {
			return;
		}
		int depth = ImageTools.getBitDepth(image);
		if (depth != 8 && depth != 16) {
			return;
		}
		m_ImageView.deselectAnnotations();
		if (m_ProfileListener == null) {
			m_ProfileListener = new ProfileListener();
		}
		m_ProfileListener.setAnnotationType(52);
		setMode(m_ProfileListener, ResImg.getCursor("c_adjust.gif"), bSet, true);
	}


	/**
	 * Same preconditions as profile mode. The histogram dialog becomes m_AdjustmentDlg and is
	 * placed at corner 1 without a drag listener; it receives the active region, or null when none
	 * is selected.
	 */
	public void setShowHistogramMode(boolean bSet) {

		if (m_ImageView == null) {
			return;
		}

		setDefaultMode();
		if (!bSet) {
			return;
		}

		BufferedImage image = m_ImageView.getDisplayImage();
		if (image == null ||  m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null) {
			return;
		}

		int depth = ImageTools.getBitDepth(image);
		if (depth != 8 && depth != 16) {
			return;
		}

		Component source = null;
		boolean showPseudos = false;
		m_AdjustmentDlg = new HistogramDlg(
				m_ParentFrame, 
				source, this, 
				m_ImageView.getViewImage().getImage(), 
				m_ImageView, getActiveROI(), 
				showPseudos);
		setAdjustMode(1, false);
	}


	/** Opens or closes the overview dialog for the current image view. */
	public void setShowOverviewMode(boolean bSet, AbstractButton source) {

		// Any earlier overview is closed first, so at most one exists. Passing a source button
		// also ends the other modes. The new dialog is stored in both m_AdjustmentDlg and
		// m_OverviewDlg and placed at corner 3, with AdjustmentListener forwarding drags to it.
		if (m_ImageView == null)
			return;

		if (source != null) {
			setDefaultMode();
		}

		if (m_OverviewDlg != null) {
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}

		if (!bSet) {
			return;
		}

		BufferedImage image = m_ImageView.getDisplayImage();
		if (image == null) {
			return;
		}

		ImageView imageView = m_ImageView;
		m_AdjustmentDlg = new OverviewDlg(m_ParentFrame, m_Parent, source, this, imageView);
		m_OverviewDlg = m_AdjustmentDlg;
		setAdjustMode(3, true);
	}


	/**
	 * The window side is a third of the smaller of the control's width and height less twice the
	 * view offset: 800x600 with offset (100, 50) gives min(600, 500) / 3 = 166; a negative size
	 * becomes 0. The scaled buffer is built once here, at the zoom in effect when the mode starts.
	 */
	public void setFlashlightMode(boolean bSet) {
		setDefaultMode();
		if (!bSet || m_ImageView == null) {
			return;
		}
		if (m_FlashListener == null) {
			m_FlashListener = new FlashlightListener();
		}
		if (m_MagnifierCursor == null) {
			m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
		}

		Point offset = m_ImageView.getOffset();
		int w = getWidth() - 2 * offset.x;
		int h = getHeight() - 2 * offset.y;
		int m = Math.min(w, h);
		m = Math.max(0,m);

		m_SubImgSize = m / 3;
		setMode(m_FlashListener, m_MagnifierCursor, bSet, true);

		// setMode has just removed every wheel listener, so the field is null here and a new
		// flashlight wheel listener is registered.
		if (m_FlashMouseWheelListener == null) {
			m_FlashMouseWheelListener = new FlashMouseWheelListener();
			addMouseWheelListener(m_FlashMouseWheelListener);
		}
		calculateFlashBuffer();
	}


	/**
	 * Same as flashlight mode, plus the setup dialog at corner 1 editing the shared
	 * m_FlashSettings, which filterFlashlight reads on every paint.
	 */
	public void setFlashlightSetupMode(boolean bSet) {
		setDefaultMode();
		if (!bSet || m_ImageView == null) {
			return;
		}
		if (m_FlashListener == null) {
			m_FlashListener = new FlashlightListener();
		}
		if (m_MagnifierCursor == null) {
			m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
		}

		Point offset = m_ImageView.getOffset();
		int w = getWidth() - 2 * offset.x;
		int h = getHeight() - 2 * offset.y;
		int m = Math.min(w, h);
		m = Math.max(0,m);

		m_SubImgSize = m / 3;
		setMode(m_FlashListener, m_MagnifierCursor, bSet, true);
		if (m_FlashMouseWheelListener == null) {
			m_FlashMouseWheelListener = new FlashMouseWheelListener();
			addMouseWheelListener(m_FlashMouseWheelListener);
		}
		BufferedImage image = m_ImageView.getDisplayImage();
		calculateFlashBuffer();
		m_AdjustmentDlg = new FlashlightSetupDlg(m_ParentFrame, null, this, image, m_FlashSettings);
		moveAdjustmentDialog(1, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
	}


	/** 
	 * Scales the view image by the current zoom factor into the flashlight buffer.
	 */
	private boolean calculateFlashBuffer() {
		// Scales the view's pixel image by the zoom factor into m_FlashBufferBig, so buffer pixels
		// line up with screen pixels. Nearest neighbour is used at exactly 1.0 and at 0.2 or less,
		// bilinear otherwise. Sizes round half up: 1000x800 at 0.35 gives 350x280.
		if (m_ImageView == null || m_ImageView.getViewImage() == null) {
			return false;
		}
		BufferedImage bi = m_ImageView.getViewImage().getImage();

		double zoomFactor = m_ImageView.getZoomFactor();
		AffineTransform scale = new AffineTransform();
		scale.setToScale(zoomFactor, zoomFactor);

		int type = AffineTransformOp.TYPE_BILINEAR;
		if (zoomFactor <= 0.2 || zoomFactor == 1.0) {
			type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
		}
		AffineTransformOp atop = new AffineTransformOp(scale, type);

		int width = (int) (bi.getWidth() * zoomFactor + 0.5);
		int height = (int) (bi.getHeight() * zoomFactor + 0.5);

		// The buffer is reused only when type and width match. A type of 0,
		// BufferedImage.TYPE_CUSTOM, is rejected by the BufferedImage constructor, so a compatible
		// image is created instead.
		if (m_FlashBufferBig == null || (m_FlashBufferBig.getType() != bi.getType()) || (m_FlashBufferBig.getWidth() != width)) {
			if (bi.getType() > 0) {
				m_FlashBufferBig = new BufferedImage(width, height, bi.getType());
			}
			else {
				m_FlashBufferBig = ImageTools.createCompatibleImage(bi, width, height);
			}
		}

		m_FlashBufferBig = atop.filter(bi, m_FlashBufferBig);

		return true;
	}


	/** Common references to m_AdjustmentDlg and m_OverviewDlg referring to the same instance. */
	public void close() {
		// Calls onOK on the overview and forgets it; m_AdjustmentDlg may still refer to the same
		// instance.
		if (m_OverviewDlg != null) {
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}
	}


	// Clean up all temporary modes and listeners and reset cursors
	public void setDefaultMode() {

		// An open adjustment dialog other than the overview is accepted when it is a global
		// adjustment and cancelled otherwise, but m_AdjustmentDlg is not cleared here; callers
		// that need it cleared, like adjustmentDone, null it first.
		if (m_AdjustmentDlg != null) {
			if (!(m_AdjustmentDlg instanceof OverviewDlg)) {
				if (m_AdjustmentDlg.isGlobalAdjustment()) {
					m_AdjustmentDlg.onOK();
				}
				else {
					m_AdjustmentDlg.onCancel();
				}
			}
		}

		if (m_OverviewDlg != null) {
			if (m_OverviewDlg.isVisible()) {
				((OverviewDlg)m_OverviewDlg).refreshImage();
				((OverviewDlg)m_OverviewDlg).repaint();
			}
		}

		// The previous mode listener is removed from both listener lists before the field is
		// cleared.
		if (m_CurrentListener != null) {
			m_ImagePanel.removeMouseListener(m_CurrentListener);
			m_ImagePanel.removeMouseMotionListener(m_CurrentListener);
		}

		// All wheel listeners go too; each mode setter adds back the one it needs.
		removeAllMouseWheelListeners();

		m_AllowIPoperations = true;
		m_CurrentListener = null;
		m_ImagePanel.setCursor(null);
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			// Contrast optimisation is a flag on the decoded image, so its click listener is
			// installed again after every reset while the flag is on.
			if (m_ImageView.getViewImage().isOptimizeContrast()) {
				setOptContrastMode(true, false);
			}
		}
		if (m_ImageView != null) {
			// Annotations other than type 9 regions are deselected, so a selected region stays
			// active for the next image operation.
			m_ImageView.deselectAnnotationsWithException(9);
			m_ImageView.resetAnnotation();
			if (m_AnnotationPanel != null) {
				m_AnnotationPanel.setVisible(false); 	
			}
			m_AnnotationSelection = null;
			m_ImageView.removeImplantCursorShape();
			repaint();
		}
	}


	/**
	 * Fields are nulled as well, which tells the mode setters to create and register new
	 * listeners.
	 */
	private void removeAllMouseWheelListeners() {
		if (m_StackMouseWheelListener != null) {
			removeMouseWheelListener(m_StackMouseWheelListener);
			m_StackMouseWheelListener = null;
		}
		if (m_FlashMouseWheelListener != null) {
			removeMouseWheelListener(m_FlashMouseWheelListener);
			m_FlashMouseWheelListener = null;
		}
		if (m_ZoomMouseWheelListener != null) {
			removeMouseWheelListener(m_ZoomMouseWheelListener);
			m_ZoomMouseWheelListener = null;
		}
	}


	/**
	 * Only a visible history dialog is closed and forgotten; a hidden one keeps its reference.
	 */
	private void closeOpHistoryDlg() {
		if (m_ImageOpHistoryDlg != null) {
			if (m_ImageOpHistoryDlg.isVisible()) {
				m_ImageOpHistoryDlg.close();
				m_ImageOpHistoryDlg = null;
			}
		}		
	}


	/**
	 * The parent picks and maximizes the neighbouring control; true asks for the previous one,
	 * false for the next.
	 */
	public void prevStudyImage() {
		m_Parent.maximizePrevNextCtrl(this, true);
	}


	public void nextStudyImage() {
		m_Parent.maximizePrevNextCtrl(this, false);
	}


	/**
	 * Each zoom command ends the current mode, zooms, repaints and flags the zoom, then tells the
	 * parent to return to its default mode too.
	 */
	public void zoomToFit() {
		setDefaultMode();
		if (m_ImageView != null) {
			m_ImageView.zoomToFit();
			repaintFrame();
			m_ZoomFactorChanged = true;
		}
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}


	public void zoomActual() {
		setDefaultMode();
		if (m_ImageView != null) {
			// Zoom type 3 with position (-1, -1); this is the only zoom call that passes no mouse
			// position.
			m_ImageView.zoom(-1, -1, 3);
			repaintFrame();
			updateOverview();
			m_ZoomFactorChanged = true;
		}
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}


	/**
	 * Zooms about the centre of the image panel's bounds in this control's coordinates: bounds (0,
	 * 20, 400, 300) give (200, 170).
	 */
	public void zoomOnce(int zoomType) {
		setDefaultMode();
		if (m_ImageView != null) {
			Rectangle rc = m_ImagePanel.getBounds();
			m_ImageView.zoom(rc.x + rc.width / 2, rc.y + rc.height / 2, zoomType);
			repaintFrame();
			updateOverview();
			m_ZoomFactorChanged = true;
		}
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}


	public void zoomInOnce() {
		// Type 1 is the zoom-in type, the same one ZoomInListener uses for a left click.
		zoomOnce(1);
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}


	public void zoomOutOnce() {
		// Type 2 is the zoom-out type, the same one ZoomOutListener uses for a left click.
		zoomOnce(2);
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}


	// HELPERS ======================================================================================
	private CDecodedImage getViewImage() {
		// Null when there is no view or the view has no image.
		CDecodedImage cdimage = null;
		if (m_ImageView != null) {
			cdimage = m_ImageView.getViewImage();
		}
		return cdimage;
	}


	/**
	 * Prefers the AT_CALIBRATED_SCALE attribute written by addCalibration. Only when that is
	 * negative is the image's own calibration scale used, with a warning when that is negative too
	 * and warnIfNotCalib is set; an attribute of 0 is returned as it is. A negative result means
	 * uncalibrated.
	 */
	private double getCalibScale(CDecodedImage cdimage, boolean warnIfNotCalib) {
		CImage cimage = cdimage.getCImage();
		double scale = cimage.getDoubleAttrib(CImage.AT_CALIBRATED_SCALE);
		if (scale < 0) {
			scale = cimage.getCalibScale();
			if (scale < 0 && warnIfNotCalib) {
				JOptionPane.showMessageDialog(this,
						"Warning: the image has not been calibrated for length measurements.\nMeasurements may be inaccurate.");
			}
		}
		return scale;
	}


	/**
	 * With set false both listener and cursor become null, so the call leaves no mode active.
	 * setDefaultMode runs first when asked, removing the previous listener. The listener is added
	 * to each list only when not already there, so it never receives events twice; a null listener
	 * is ignored by addMouseListener and addMouseMotionListener.
	 */
	private void setMode(ImgListener listener, Cursor cursor, boolean set, boolean setDefaultMode) {
		if (!set) {
			listener = null;
			cursor = null;
		}
		if (setDefaultMode) {
			setDefaultMode();
		}
		m_CurrentListener = listener;

		boolean islistener = false;
		for (MouseListener ml : m_ImagePanel.getMouseListeners()) {
			if (ml == listener) {
				islistener = true;
			}
		}
		if (!islistener) {
			m_ImagePanel.addMouseListener(m_CurrentListener);
		}

		islistener = false;
		for (MouseMotionListener ml : m_ImagePanel.getMouseMotionListeners()) {
			if (ml == listener) {
				islistener = true;
			}
		}
		if (!islistener) {
			m_ImagePanel.addMouseMotionListener(m_CurrentListener);
		}
		m_ImagePanel.setCursor(cursor);
	}


	/**
	 * Places and shows m_AdjustmentDlg, which the caller has just created, then installs
	 * AdjustmentListener so drags reach the dialog. setMode runs without setDefaultMode, which
	 * would accept or cancel the new dialog. With addAdjustListener false the field is nulled and
	 * setMode gets null, leaving no mode listener but the adjust cursor.
	 */
	public void setAdjustMode(int corner, boolean addAdjustListener) {

		moveAdjustmentDialog(corner, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
		if (m_AdjustmentListener == null) {
			m_AdjustmentListener = new AdjustmentListener();
		}
		if (m_AdjustmentCursor == null) {
			m_AdjustmentCursor = ResImg.getCursor("c_adjust.gif");
		}
		boolean set = true;
		boolean setDefaultMode = false;
		if (!addAdjustListener) {
			m_AdjustmentListener = null;
		}
		setMode(m_AdjustmentListener, m_AdjustmentCursor, set, setDefaultMode);
	}


	/**
	 * Only places and shows the dialog; setCephFilterMode has already installed
	 * CephFilterListener, which this must not replace.
	 */
	public void setCephAdjustMode(int corner) {
		moveAdjustmentDialog(corner, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
	}

	
	/**
	 * Levels accept 8, 16 and 24 bit display images and warn about other depths; the dialog is
	 * told whether pseudo colours are on and gets no drag listener.
	 */
	public void setAdjustLevelsMode(boolean bSet)
	{
		if(m_ImageView == null)
		{
			return;
		}
		
		setDefaultMode();
		
		if(!bSet)
		{	
			return;
		}
		
		java.awt.image.BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image == null || m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null)
		{
			return;
		}		
			
		int depth = sellemex.tools.ImageTools.getBitDepth(image);
		
		if(depth != 8 && depth != 16 && depth != 24)
		{
			javax.swing.JOptionPane.showMessageDialog(this, belsatec.res.img.ResImg.E_UNSUPPORTED_BIT_DEPTH + ": " + String.valueOf(depth), belsatec.res.img.ResImg.L_ADJUST_LEVELS, javax.swing.JOptionPane.WARNING_MESSAGE);
			
			return;
		}
                
                boolean bPseudoOn = m_ImageView.getViewImage().isPseudoColored();
		m_AdjustmentDlg = new LevelsDlg(m_ParentFrame, null, this, m_ImageView.getViewImage().getImage(), m_ImageView, getActiveROI(), bPseudoOn);
		
		setAdjustMode(1, false);
	}

        
        /**
         * Opens a new history dialog at corner 0 on each call without ending the current mode; the
         * dialog gets the shown image and the same undo controller.
         */
        protected void setImageOpHistoryMode(boolean bSet)
	{	        
		if(m_ImageView == null)
		{
			return;
		}
		
		if(!bSet)
		{	
			return;
		}
                
                CDecodedImage cdimage = m_ImageView.getViewImage();
		m_ImageOpHistoryDlg = new ImageOpHistoryDlg(m_ParentFrame, cdimage, m_UndoController);
                
                if( m_ImageOpHistoryDlg != null ) {
                        moveAdjustmentDialog(0, m_ImageOpHistoryDlg);
                }
                   
                m_ImageOpHistoryDlg.setVisible( true );
	}

        
	/**
	 * Without the OK/Cancel panel the stack scroll bar is disabled while the dialog is open, so
	 * the shown slice stays fixed; closeAdjustmentDlg and adjustmentDone enable it again when the
	 * processing toolbar is not open.
	 */
	public void setAdjustContrastBrightnessMode(boolean bSet, boolean showOkCancelPanel)
	{
		if(m_ImageView == null)
		{
			return;
		}

		setDefaultMode();
		
		if(!bSet)
		{
			return;
		}
		
		java.awt.image.BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image == null)
		{
			return;
		}
                
                if(!showOkCancelPanel && m_StackScrollBar != null) {
                    m_StackScrollBar.setEnabled(false);
                }
			
		m_AdjustmentDlg = new ContrastBrightnessDlg(m_ParentFrame, null, showOkCancelPanel, this, image, m_ImageView, getActiveROI());
		setAdjustMode(1, true);
	}


	/**
	 * The depth is checked on the display image before setDefaultMode, so a refused image leaves
	 * the current mode running. Only 8 and 16 bit images are taken.
	 */
	public void setAdjustLocalContrast(ActionEvent e)
	{
		if(m_ImageView == null)
		{
			return;
		}
				
		int depth = sellemex.tools.ImageTools.getBitDepth(m_ImageView.getDisplayImage());
					
                if((depth != 8 && depth != 16))
		{
			javax.swing.JOptionPane.showMessageDialog(this, belsatec.res.img.ResImg.MSG_GRAYSCALE_ONLY,
                                        belsatec.res.img.ResImg.L_LOCAL_CONTRAST_FILTER, javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		System.out.println("ImageControl:setAdjustLocalContrast:depth:" + depth);

		setDefaultMode();
		
                java.awt.image.BufferedImage image = m_ImageView.getViewImage().getProcessedImage();
                
                if(image == null)
		{
                    // No processed image yet: use a copy of a 16-bit original, otherwise the display image.
                    depth = sellemex.tools.ImageTools.getBitDepth(m_ImageView.getViewImage().getOrigImage());
                    
                    if( depth == 16) {
                        // The 16 bit original is copied into a new compatible image, and that copy
                        // is stored as the processed image, leaving the original's pixels
                        // untouched.
                        image = sellemex.tools.ImageTools.createCompatibleImage(m_ImageView.getViewImage().getOrigImage());
                        sellemex.tools.ImageTools.copyImageData(m_ImageView.getViewImage().getOrigImage(), image, depth);
                        m_ImageView.getViewImage().setProcessedImage(image);
                    }
                    else {
                        image = m_ImageView.getViewImage().getDisplayImage(false);
                    }
                    
                    if(image == null){
			return;
                    }
                }
                
			
                // The clicked button, the event source, is passed to the dialog.
                m_AdjustmentDlg = new LocalContrastDlg(m_ParentFrame, (java.awt.Component)e.getSource(), this, image, m_ImageView, getActiveROI());
                setAdjustMode(1, true);
                
	}


	/**
	 * Off: default mode and the print crop hidden. On: annotations shown, the crop shown, and
	 * drawing mode with type 51 for the crop rectangle.
	 */
	public void setAdjustPrintCrop(boolean bSet, boolean showOkCancelPanel)
	{
		if(m_ImageView == null)
		{
			return;
		}
		
		if(!bSet)
		{
			setDefaultMode();
			m_ImageView.setShowPrintCrop(false);
			
			return;
		}
				
		setShowAnnotationsMode(true);
		m_ImageView.setShowPrintCrop(true);
		setDrawMode(51, bSet);
	}


	/**
	 * During the parent's refresh the current selection is kept, so a selected region survives it;
	 * on a user switch annotations are deselected first.
	 */
	public void setAdjustROIs(boolean bSet)
	{
		if(m_ImageView == null)
		{
			return;
		}
		
		if(!bSet)
		{
			if(!m_RefreshMainFrame)
			m_ImageView.deselectAnnotations();
			setDefaultMode();
			m_ImageView.setShowPrintCrop(false);
			
			return;
		}
		
		if(!m_RefreshMainFrame)
		m_ImageView.deselectAnnotations();
		setShowAnnotationsMode(true);
		setROIMode(bSet);

	}



	/**
	 * Allowed only for image type 2 and 8 or 16 bit depth. CephFilterListener is installed with
	 * the hand cursor, and the dialog is then shown through setCephAdjustMode, which does not
	 * reset modes, so that listener stays current.
	 */
	public void setCephFilterMode()
	{
		if(m_ImageView == null)
		{
			return;
		}
				
		if(m_ImageView.getImageType() != 2)
		{
			javax.swing.JOptionPane.showMessageDialog(this, "Function is only for cephalometric images",
			belsatec.res.img.ResImg.L_CEPH_FILTER, javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
				
		int depth = sellemex.tools.ImageTools.getBitDepth(m_ImageView.getDisplayImage());
					
		if(depth != 8 && depth != 16)
		{
			javax.swing.JOptionPane.showMessageDialog(this, belsatec.res.img.ResImg.MSG_GRAYSCALE_ONLY,
			belsatec.res.img.ResImg.L_CEPH_FILTER, javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(m_CephFilterListener == null)
		{
			m_CephFilterListener = new CephFilterListener();
		}
		
		setMode(m_CephFilterListener, m_HandCursor, true, true);
		
		m_AdjustmentDlg = new CephFilterDlg(m_ParentFrame, null, this, m_ImageView);
		setCephAdjustMode(1);
	}


	/**
	 * The display image must exist; the clicked button, the event source, is passed to the dialog.
	 */
	public void setAdjustUnsharpMaskMode(ActionEvent e)
	{
		if(m_ImageView == null)
		{
			return;
		}
		
		setDefaultMode();
		
		java.awt.image.BufferedImage image = m_ImageView.getDisplayImage();
		
		if(image == null)
		{
			return;
		}
		
		m_AdjustmentDlg = new UnsharpMaskDlg(m_ParentFrame, (java.awt.Component)e.getSource(), this, image, m_ImageView, getActiveROI());
		setAdjustMode(1, true);
	}


	/**
	 * Positions the dialog at a corner of this control in screen coordinates from its preferred
	 * size: 0 top left under the title, 1 top right, 2 bottom right, 3 bottom left; any other
	 * value gives (0, 0). A control at (100, 50), 600 wide, with a 200 wide dialog, gives (500,
	 * 50) for corner 1.
	 */
	private void moveAdjustmentDialog(int corner, RxDialog dlg)
	{
		if(dlg != null)
		{
			Dimension dadj = dlg.getPreferredSize();
			Point ptScr = null;
			try
			{
				// getLocationOnScreen throws while the control is not showing, and the dialog is
				// then left where it is.
				ptScr = this.getLocationOnScreen();
			}
			catch(Exception ex)
			{
				return;
			}
			Rectangle rc = this.getBounds();
			int rx1 = 0, ry1 = 0;
			int titleHeight = 0;
			
			if(m_TitlePanel != null)
			{
				titleHeight = m_TitlePanel.getHeight();
			}
						
			if(corner == 0)
			{
				rx1 = ptScr.x;
				ry1 = ptScr.y + titleHeight;            
			}
			else if(corner == 1)
			{
				rx1 = ptScr.x + rc.width - dadj.width;
				ry1 = ptScr.y;            
			}
			else if(corner == 2)
			{
				rx1 = ptScr.x + rc.width - dadj.width;
				ry1 = ptScr.y + rc.height - dadj.height;            
			}
			else if(corner == 3)
			{
				rx1 = ptScr.x;
				ry1 = ptScr.y + rc.height - dadj.height;            
			}
			
			dlg.setLocation(rx1, ry1);
		}
	}


	/**
	 * Accepts and forgets the adjustment dialog, but never the overview, which close and cleanUp
	 * handle.
	 */
	private void acceptAdjustment()
	{
		if(m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg))
		{
			m_AdjustmentDlg.onOK();
			m_AdjustmentDlg = null;
		}
	}


	/**
	 * The accepted operation is added to the shown image with true as second argument. For smart
	 * pan images every other smart pan image of the stack gets a clone with false; operation code
	 * 2 first copies the shown image's pseudo colours and points. Code 9 stores its radius and
	 * amount as defaults for the tooltip, e.g. "(3,  1.3)". Both paths end in adjustmentDone.
	 */
	public void adjustmentAccepted(sellemex.types.CImageOp cimageOp)
	{
		if( m_ImageView != null && m_ImageView.getViewImage() != null )
                {
                        CDecodedImage cdimage = m_ImageView.getViewImage();
                        boolean op8bit = true;
                        cdimage.addImageOp( cimageOp, true );
                        if (m_ImageViewStack != null && cdimage != null && cdimage.getCImage() != null && cdimage.getCImage().isSmartPanImage()){
                            for (ImageView imageView : m_ImageViewStack)
                            {
                                CDecodedImage hiddenCDImage = imageView.getViewImage();
                                if( hiddenCDImage != null && hiddenCDImage != cdimage && hiddenCDImage.getCImage().isSmartPanImage()){
                                    if (cimageOp.getOperationCode() == 2) {
					Color[] colors = cdimage.getCImage().getPseudoColors();
					Point2D[] points =cdimage.getCImage().getPseudoPoints();
					if (colors != null && points != null){
						hiddenCDImage.getCImage().setPseudoColors(colors);
						hiddenCDImage.getCImage().setPseudoPoints(points);
					}
                                    }
                                    hiddenCDImage.addImageOp( cimageOp.cloneImageOp(), false );
                                }
                            }
                        }
                        if(cimageOp.getOperationCode() == 9)
			{
				m_nSharpenFilterRadius = (int)cimageOp.getFilterRadius();
				m_SharpenFilterAmount = cimageOp.getFilterAmount();                        
                        
                        String toolTip = belsatec.res.img.ResImg.TIP_PROCESS_UNSHARP_MASK + " (";
                        toolTip += String.valueOf(m_nSharpenFilterRadius);
                        toolTip += ",  " + String.valueOf(m_SharpenFilterAmount) + ")";
                        m_UnsharpButton.setToolTipText(toolTip);
			}
                        adjustmentDone();
                }else{
                    adjustmentDone();
                }
			
	}


	/**
	 * A rejected adjustment still goes through adjustmentDone, so display, buttons and mode are
	 * reset the same way.
	 */
	public void adjustmentRejected()
	{
		adjustmentDone();
	}


	/**
	 * Same accept-or-cancel rule as setDefaultMode, but the dialog is also forgotten. The stack
	 * scroll bar is enabled again only when the processing toolbar is absent or hidden, since
	 * setIpToolBarVisible keeps it disabled while that toolbar is open.
	 */
	public void closeAdjustmentDlg()
	{
		if(m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg))
		{
			if(m_AdjustmentDlg.isGlobalAdjustment())
			{
				m_AdjustmentDlg.onOK();
			}
			else
			{
				m_AdjustmentDlg.onCancel();
			}

			m_AdjustmentDlg = null;
		}
		
                if((m_IpToolBarPanel != null && !m_IpToolBarPanel.isVisible()) ||  m_IpToolBarPanel == null) {
                    if(m_StackScrollBar != null){
                        m_StackScrollBar.setEnabled(true);
                    }
                }
	}


	/**
	 * Common end of every image operation: all stack views and their images reset their display
	 * images, the frame repaints, the dialog is disposed and forgotten, modes reset, history and
	 * undo/redo buttons update, and the parent reapplies its mode. The dialog must be nulled
	 * before setDefaultMode, or that call would accept or cancel it again.
	 */
	private void adjustmentDone()
	{
		if(m_ImageViewStack != null && !m_ImageViewStack.isEmpty())
                {
                    for (ImageView imageView : m_ImageViewStack)
                    {
                        if (imageView.getViewImage() != null)
                                imageView.getViewImage().resetDisplayImage();
                        imageView.resetDisplayImage();
                    }
                }
		
		repaintFrame();
		
		if(m_AdjustmentDlg != null)
		{
			m_AdjustmentDlg.dispose();
		}
		
		m_AdjustmentDlg = null;
		
		setDefaultMode();
                if( m_ImageOpHistoryDlg != null ) {    
                    m_ImageOpHistoryDlg.update();
                }
		updateUndoRedoStatus();
                refreshMainFrameMode();
                
                if((m_IpToolBarPanel != null && !m_IpToolBarPanel.isVisible()) ||  m_IpToolBarPanel == null) {
                    if(m_StackScrollBar != null){
                        m_StackScrollBar.setEnabled(true);
                    }
                }
	}

	
	/**
	 * Returns the first selected type 9 annotation with status 1, the region handed to new
	 * operations and dialogs; null when there is none, or when that first one has a corner outside
	 * the image.
	 */
	private CAnnotation getActiveROI()
	{
		if(m_ImageView != null)
		{
			CDecodedImage cdimage = m_ImageView.getViewImage();
			
			if(cdimage != null)
			{
				CImage cimage = cdimage.getCImage();
				
				java.util.LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
				
				if(cannotations != null)
				{
					for(CAnnotation cann : cannotations)
					{
						if(cann.getType() == 9)
						{
							if(cann.isSelected() && cann.getStatus() == 1)
							{		
                                                                if(cann != null && cann.getAnnotation() != null && !isROIInsideImage(cann.getAnnotation().getX1(), cann.getAnnotation().getY1(), cann.getAnnotation().getX2(), cann.getAnnotation().getY2())) {
                                                                    return null;
                                                                }
                                                                return cann;
							}
						}
					}
				}
			}
		}

		return null;
	}

        
         /**
          * Both corners must lie in 0 to width - 1 and 0 to height - 1 of the view image: for
          * 800x600, (0,0)-(799,599) passes and (0,0)-(800,599) fails. Without an image both limits
          * stay -1, so no region passes.
          */
         private boolean isROIInsideImage(int x1, int y1, int x2, int y2){
             int imgWidth = -1;
             int imgHeight = -1;
             
             if(m_ImageView != null && m_ImageView.getViewImage() != null) {

				imgWidth = m_ImageView.getViewImage().getWidth();
				imgHeight = m_ImageView.getViewImage().getHeight();
			}
             if(x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0)
             {
                 if(x1 < imgWidth && y1 < imgHeight && x2 < imgWidth && y2 < imgHeight) {
                    return true;
                }else
                 return false;
             }else
                 return false;
         }

	
	/**
	 * Adds the op to each view with an image and calls adjustmentDone once per view, so the repaint and reset
	 * happen for every image.
	 */
	public void applyLowpassFilter()
	{	    
	    // Each view gets its own operation with code 6 and true as second argument. The region is
	    // read again for every view; adjustmentDone's setDefaultMode keeps type 9 regions
	    // selected, so the same region is used throughout.
	    if(m_ImageViewStack != null)
	    {		
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView != null && imageView.getViewImage() != null)
                    {
			CDecodedImage cdimage = imageView.getViewImage();
			boolean op8bit = true;
                        CImageOp cimageOp = new CImageOp(6, getActiveROI());
			cdimage.addImageOp(cimageOp, op8bit);
			
			adjustmentDone();
                    }
	        }
            }
	}


	public void applyMedianFilter()
	{
	    // Like applyLowpassFilter, with operation code 8 and false as second argument.
	    if(m_ImageViewStack != null)
	    {        
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView != null && imageView.getViewImage() != null)
                    {
			CDecodedImage cdimage = imageView.getViewImage();
			boolean op8bit = false;
                        CImageOp cimageOp = new CImageOp(8, getActiveROI());
			cdimage.addImageOp(cimageOp, op8bit);
			adjustmentDone();
                    }
	        }
            }
	}


	public void invert()
	{
	    // Like applyLowpassFilter, with operation code 4 and false as second argument.
	    if(m_ImageViewStack != null)
            {
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView != null && imageView.getViewImage() != null)
                    {
			CDecodedImage cdimage = imageView.getViewImage();
			boolean op8bit = false;
                        CImageOp cimageOp = new CImageOp(4, getActiveROI());
			cdimage.addImageOp(cimageOp, op8bit);
			adjustmentDone();
                    }
                }
            }
                
	}


	public void applyUnsharpMaskFilter()
	{    
            // Operation code 9 carries the current radius and amount, defaulting to 3 and 1.3
            // until an unsharp dialog result changes them.
            if(m_ImageViewStack != null)
            {
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView != null && imageView.getViewImage() != null)
                    {
                        CDecodedImage cdimage = imageView.getViewImage();
                        boolean op8bit = true;
                        CImageOp cimageOp = new CImageOp(9, getActiveROI());
                        cimageOp.setFilterRadius(m_nSharpenFilterRadius);
                        cimageOp.setFilterAmount(m_SharpenFilterAmount);
                        cdimage.addImageOp(cimageOp, op8bit);
                        adjustmentDone();
                    }
                }
            }
	}


	/**
	 * Needs a shown image. The flag is set on every stack image so all slices match; turning it
	 * off resets the shown image's display, and the contrast listener follows the flag through
	 * setOptContrastMode.
	 */
	public void optimizeContrast(boolean bOptimizeContrast)
	{
		System.out.println("ImageControl::optimizeContrast() :" + bOptimizeContrast);
		if(m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			System.out.println("optimizeContrast: setting to " + bOptimizeContrast);
			if(m_ImageViewStack != null)
            {                
                for (ImageView imageView : m_ImageViewStack)
                {
                    if(imageView.getViewImage() != null) {
                        imageView.getViewImage().setOptimizeContrast(bOptimizeContrast);
                    }
                }
            }
			
			if(!bOptimizeContrast)
			{
				CDecodedImage img = m_ImageView.getViewImage();
				
				img.resetDisplayImage();
				m_ImageView.resetDisplayImage();				
			}
			
			setOptContrastMode(bOptimizeContrast, true);
			
			repaintFrame(true);
		}
	}

	
	/**
	 * The same reference point goes to every view with an image, so all slices use it when they
	 * are shown.
	 */
	public void optimizeContrastUpdateRefPoint(Point p)
	{
		if(m_ImageViewStack != null && p != null)
		{
			for (ImageView imageView : m_ImageViewStack)
                {
				if(imageView.getViewImage() != null) {
					imageView.setOptimizeContrastLastPoint(p);
				}
			}
		}
		repaintFrame(true);
	}


	/**
	 * Turning pseudo colours on is refused with a warning for RGB images. Otherwise the flag is
	 * set on every stack image so all slices match.
	 */
	public void showPseudocolors(boolean bSelected)
	{
		System.out.println("ImageControll::showPseudoColors() " + bSelected);
		if(bSelected && m_ImageView != null && m_ImageView.isRGBImage())
		{
			javax.swing.JOptionPane.showMessageDialog(this, belsatec.res.img.ResImg.MSG_GRAYSCALE_ONLY,
			belsatec.res.img.ResImg.TIP_PSEUDOCOLORS, javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if(m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			boolean newState = bSelected != m_ImageView.getViewImage().isPseudoColored();
			
			if(m_ImageViewStack != null)
			{
				for (ImageView imageView : m_ImageViewStack)
                    {
					if(imageView.getViewImage() != null) {							imageView.getViewImage().setPseudoColored(bSelected);
					}
				}
			}
		}
		
		repaintFrame(true);
	}

	
    /**
     * After a revert both toggle buttons are switched off, the image is flagged modified and
     * redrawn, and the undo/redo buttons and parent mode are updated; nothing but the mode refresh
     * happens without a shown image.
     */
    public void revertToOriginalDone()
	{
		CDecodedImage cdimage = m_ImageView.getViewImage();
		
		if( cdimage != null )
		{
			m_ButtonOptimizeContrast.setSelected( false );
			m_ButtonPseudoColors.setSelected( false );
		
			cdimage.setModifiedFlag();
			repaintFrame();
			m_ImageView.resetDisplayImage();

			updateUndoRedoStatus();
			repaint();
		}
                
                refreshMainFrameMode();
        }


	/**
	 * The controller's image list is refreshed first, so a revert on a smart pan image covers
	 * every slice of the stack.
	 */
	public void revertToOriginal()
	{
		if(m_ImageView != null)
		{
			m_ImageView.getViewImage();
			setUndoControllerImages();
			m_UndoController.revertToOriginal();
		}
	}


	/**
	 * These popup actions are delegated to the parent with this control; each needs a parent and a
	 * shown image, and assign and move also need a parent frame.
	 */
	private void assignPhoto()
	{
		if(m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null && m_ParentFrame != null)
		{
			m_Parent.assignPhoto(this);
		}
	}


	private void moveImage()
	{
		if(m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null && m_ParentFrame != null)
		{
			m_Parent.moveImage(this);
		}
	}


	private void deleteImage()
	{
		if(m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			m_Parent.deleteImage(this);
		}
	}


	private void inactivateImage()
	{
		if(m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			m_Parent.inactivateImage(this);
		}
	}


	/**
	 * After an undo the view rebuilds its display image, the buttons follow the new undo/redo
	 * state, and the parent reapplies its mode.
	 */
	public void undoDone()
	{
		if(m_ImageView != null)
		{
                   m_ImageView.resetDisplayImage();
                    updateUndoRedoStatus();
                    
                    repaint();
    		}
                
                refreshMainFrameMode();
	}


	/**
	 * After a redo the view rebuilds its display image, the buttons follow the new undo/redo
	 * state, and the parent reapplies its mode.
	 */
	public void redoDone()
	{
		if(m_ImageView != null)
		{
                    
			m_ImageView.resetDisplayImage();
                    
                        updateUndoRedoStatus();
                    
			repaint();
		}
                
                refreshMainFrameMode();
	}

	
    /**
     * The controller's image list is refreshed before undoing, so a smart pan undo covers every
     * slice of the stack.
     */
    public void editUndo()
	{
		if(m_ImageView != null)
		{
			m_ImageView.getViewImage();
			setUndoControllerImages();
			m_UndoController.undo();
		}
	}


	/**
	 * The controller's image list is refreshed before redoing, so a smart pan redo covers every
	 * slice of the stack.
	 */
	public void editRedo()
	{
		if(m_ImageView != null)
		{
			m_ImageView.getViewImage();
			setUndoControllerImages();
			m_UndoController.redo();
		}
	}

	
	/**
	 * Order: processing toolbar hidden (closing its dialog), modes and history dialog closed, then
	 * the parent removes this control with its shown image, and finally the overview is closed.
	 */
	private void closeImage()
	{
		CDecodedImage image = null;
		setIpToolBarVisible( false );
		setDefaultMode();
                closeOpHistoryDlg();
		
		if(m_ImageView != null)
		{
			image = m_ImageView.getViewImage();
		}
                
		m_Parent.removeImageCtrl(this, image);
		close();
	}

		
	/**
	 * Nothing changes when the parent refuses to maximize. Maximizing remembers the processing
	 * toolbar state, shows the previous/next buttons and the toolbar, switches the icons to
	 * restore and refits the image. Restoring switches the icons back and hides the toolbar only
	 * if it was hidden before maximizing.
	 */
	public void toggleMaximize(boolean toggleParent)
	{
		if(m_Parent != null && toggleParent)
		{
			if(!m_Parent.maximizeImageCtrl(this))
			{
				return;
			}
		}
		
		if(!m_Maximized)
		{
			m_IpToolBarVisibleBeforeMax = m_IpToolBarPanel.isVisible();
			m_Maximized = true;
			
			m_PrevNextPanel.setVisible(true);

			
			m_ButtonMaximize.setIcon(belsatec.res.img.ResImg.loadIcon("i_image_restore_16.png"));
			
			m_ButtonMaximize.setRolloverIcon(belsatec.res.img.ResImg.loadIcon("i_image_restore_16_h.png"));
		
			m_ButtonMaximize.setSelectedIcon(belsatec.res.img.ResImg.loadIcon("i_image_restore_16_s.png"));
			
			setIpToolBarVisible(true);
			
			m_ImageView.zoomToFit();
			m_ImageView.resized(true);
		}
		else
		{
			m_Maximized = false;
			m_PrevNextPanel.setVisible(false);			
		
			m_ButtonMaximize.setIcon(belsatec.res.img.ResImg.loadIcon("i_image_maximize_16.png"));
			
			m_ButtonMaximize.setRolloverIcon(belsatec.res.img.ResImg.loadIcon("i_image_maximize_16_h.png"));
		
			m_ButtonMaximize.setSelectedIcon(belsatec.res.img.ResImg.loadIcon("i_image_maximize_16_s.png"));
			
			if(!m_IpToolBarVisibleBeforeMax)
			{
				setIpToolBarVisible(false);
			}
			
			m_IpToolBarVisibleBeforeMax = false;
		}		
	}

 
  
  
  /**
   * The dialog's return value is read right after setVisible; 0 applies the chosen alignment to
   * every stack view, so slices stay aligned when the stack is scrolled.
   */
  private void setAlignments() {
    if(m_ImageView==null || m_ImageView.getViewImage()==null) return;

    int alignX = m_ImageView.getAlignmentX();
    int alignY = m_ImageView.getAlignmentY();

    AlignmentDlg    alDlg = new AlignmentDlg(m_ParentFrame, this, alignX, alignY);
    alDlg.setVisible(true);
    if(alDlg.getReturnValue()==0) {
      alignX = alDlg.getAlignX();
      alignY = alDlg.getAlignY();
      if(m_ImageViewStack!=null) {
        for(ImageView imageView: m_ImageViewStack) {
          if(imageView!=null) {
            imageView.setAlignmentX(alignX);
            imageView.setAlignmentY(alignY);
          }
        }
      }
      repaintFrame();
    }
  }



  private void showProperties() {
    showProperties(-1);
  }


  /**
   * Display the properties dialog and react on any modifications of the
   * decoded image's properties.
   * 
   * Whenever the image type or the orientation (rotation, mirror) is changed,
   * the current display image is reset and the frame is repainted.
   *  
   * @param tab         specified tab in properties dialog 
   */
  protected void showProperties(int tab) {
    // A single view, or a non smart pan image in study mode, edits only the shown image; otherwise
    // every loaded stack image is edited with the shown one selected. Rotation, mirror and type
    // are saved first: when the dialog returns 0 and the image is dirty, a changed rotation or
    // mirror regenerates all edited images, a changed type resets the display, and the parent
    // updates each image.
    CDecodedImage cdimage = null;
    ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
    if(m_ImageViewStack==null || m_ImageViewStack.isEmpty()) {
      return;
    }
    if(m_ImageView==null || m_ImageView.getViewImage()==null) {
      return;
    }
    cdimage = m_ImageView.getViewImage();
    ImageInfo imageInfo = cdimage.getCImage().getImageInfo();
    int rotAngle = imageInfo.getRotationAngle();
    int isMirrored = imageInfo.getIsMirrored();
    int type = imageInfo.getImageType();
    CUser      cuser = (m_Parent!=null)? m_Parent.getUser(): null;
    if(m_ImageViewStack.size()==1 || (m_Parent.isInStudyMode()==true && cdimage.getCImage().isSmartPanImage()==false)) {
      cdimageStack.add(cdimage);
      m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, cuser, cdimage);
    } else {
      for(ImageView imageView: m_ImageViewStack) {
         CDecodedImage cdi = imageView.getViewImage();
         if(cdi!=null) {
           cdimageStack.add(cdi);
         }
      }
      m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, cuser, cdimageStack, cdimageStack.indexOf(cdimage));
    }
    // Tabs above 0 are opened directly; the diagnose button passes 1, the properties button passes
    // -1 for the default tab.
    if(tab>0) m_PropertiesDlg.setActiveTab(tab);
    m_PropertiesDlg.setVisible(true);
    if(m_PropertiesDlg.getReturnValue()==0) {
      boolean repaint = false;
      if(cdimage.getCImage().isDirty() && m_Parent!=null) {
        // regenerate image
        if(imageInfo.getRotationAngle()!=rotAngle || imageInfo.getIsMirrored()!=isMirrored) {
          m_ImageView.resetDisplayImage();
          for(CDecodedImage cdi: cdimageStack) {
            cdi.setModifiedFlag();
            cdi.regenerateImage();
          }
          repaint = true;
        }
        if(type!=cdimage.getImageType()) {
          m_ImageView.resetDisplayImage();
          repaint = true;
        }
        String text = m_ImageView.getImageTitle();
        if(m_ShowTitlePanel) m_TitlePanel.setImageTitle(text, m_ImageView.getImageEval(), m_ImageView.getImageComment(), m_ImageView.isMirrored());
        boolean isClosing = false;
        for(CDecodedImage cdi: cdimageStack) {
          m_Parent.updateImage(cdi, isClosing);
        }
        if(repaint) {
          // Only a regeneration or type change makes the parent recompute its cell weights, since
          // those depend on the image sizes.
          m_Parent.setWeights();
          repaint();
        }
      }
    }
    if(cdimageStack!=null) {
      cdimageStack.clear();
      cdimageStack = null;
    }
  }

  
  /**
   * Only inside the image; a cancelled prompt or empty text adds nothing.
   */
  private void addTextAnnotation(int x, int y) {
    if(m_ImageView.pointInImage(x, y)) {
      String  inputValue = JOptionPane.showInputDialog(this, null, "Text Annotation", JOptionPane.PLAIN_MESSAGE);
      if(inputValue!=null && inputValue.length()>0) {
        m_ImageView.addTextAnnotation(x, y, inputValue);
        repaintFrame();
      }
    }
  }

  
  /**
   * The current text is offered as default; the annotation changes only for a non-empty text that
   * differs from it.
   */
  private void editTextAnnotation(CAnnotation cann) {
    Icon    icon = null;
    Object  selectionValues[] = null;
    String  selection = cann.getText();
    Object obj = JOptionPane.showInputDialog(this, null, "Edit Text Annotation", JOptionPane.PLAIN_MESSAGE,
                                                         icon, selectionValues, selection);
    String inputValue = (obj!=null)? (String)obj: null;
    if(inputValue!=null && inputValue.length()>0 && inputValue.equals(cann.getText())==false) {
      cann.setText(inputValue);
      repaintFrame();
    }
  }

  
  /**
   * Only the y coordinate is passed on; x serves just the inside-the-image check.
   */
  private void addHorizLineAnnotation(int x, int y) {
    if(m_ImageView.pointInImage(x, y)) {
      m_ImageView.addHorizLineAnnotation(y);
      repaintFrame();
    }
  }

  
  /**
   * Only the x coordinate is passed on; y serves just the inside-the-image check.
   */
  private void addVertLineAnnotation(int x, int y) {
    if(m_ImageView.pointInImage(x, y)) {
      m_ImageView.addVertLineAnnotation(x);
      repaintFrame();
    }
  }

  
  /**
   * The prompt shows the pixel length rounded with US formatting, 123.6 as 124. The stored scale
   * is reference length / pixel length: 10 for a 200 pixel line stores 0.05, which getCalibScale
   * then prefers. Invalid input shows an error and asks again; cancelling returns without change.
   */
  private void addCalibration(double length) {
    String  text = ResImg.L_LENGTH_IN_PIXELS + String.format(Locale.US, "%.0f", length) + "\n" + ResImg.L_LENGTH_IN_MM + " ";
    String  inputValue = null;
    CDecodedImage cdimage = null;
    if(m_ImageView!=null && (cdimage=m_ImageView.getViewImage())!=null) {
      CImage  cimage = cdimage.getCImage();
      // ask until a valid reference length is entered or the dialog is cancelled
      while(true) {
        inputValue = JOptionPane.showInputDialog(this, text, ResImg.T_REFERENCE_LENGTH, JOptionPane.PLAIN_MESSAGE);
        if(inputValue!=null) {
          double  refLength = -1.0;
          try {
            refLength = (new Double(inputValue)).doubleValue();
            double scale = refLength / length;
            cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, scale);
            setDefaultMode();
            break;
          } catch(Throwable e) { /*nop*/ }
          JOptionPane.showMessageDialog(this, RxText.E_INVALID_INPUT, ResImg.T_REFERENCE_LENGTH, JOptionPane.ERROR_MESSAGE);
        } else return;
      }
      repaint();
    }
  }

  
  /**
   * m_Buttons holds the zoom, properties, toolbar and maximize buttons and the processing buttons,
   * but not the close and previous/next buttons, which stay enabled.
   */
  private void enableButtons(boolean enable) {
    if(m_Buttons!=null) {
      for(AbstractButton btn: m_Buttons) btn.setEnabled(enable);
    }
  }


  /**
   * Builds the title toolbar: horizontal glue, then the annotation colour and width panel and the
   * previous/next buttons, then the registered title button panel. Both side panels start hidden;
   * AnnotationListener shows the first, toggleMaximize the second.
   */
  protected void createToolbarPanel() {
    m_ToolBar = new JToolBar(JToolBar.HORIZONTAL);
    m_ToolBar.setAlignmentX(JToolBar.LEFT_ALIGNMENT);
    m_ToolBar.setAlignmentY(JToolBar.LEFT_ALIGNMENT);
    m_ToolBar.setLayout(new BoxLayout(m_ToolBar, BoxLayout.X_AXIS));
    m_ToolBar.setBackground(TITLE_BACKGROUND_COLOR);
    boolean bFloatable = false;
    boolean bRollover  = true;
    m_ToolBar.setFloatable(bFloatable);
    m_ToolBar.setRollover(bRollover);
    m_ToolBar.setBorderPainted(false);               // no 3D-Border
    m_Buttons = new LinkedList<AbstractButton>();
    
    boolean   sizeByIcon = true;
    JButton   btn;
    Action action = null;

    // prev button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        prevStudyImage();
      }
    };
    JButton prevbtn = UITools.createButton(action,
                                              ResImg.loadIcon("i_prev_study_image_16.png"),      // normal icon
                                              ResImg.loadIcon("i_prev_study_image_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_prev_study_image_16_s.png"),    // select icon
                                              ResImg.L_PREV_STUDY_IMAGE, true);

    // next button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        nextStudyImage();
      }
    };
    JButton nextbtn = UITools.createButton(action,
                                              ResImg.loadIcon("i_next_study_image_16.png"),      // normal icon
                                              ResImg.loadIcon("i_next_study_image_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_next_study_image_16_s.png"),    // select icon
                                              ResImg.L_NEXT_STUDY_IMAGE, true);
    m_PrevNextPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_PrevNextPanel.setOpaque(false);
    prevbtn.setOpaque(false);
    nextbtn.setOpaque(false);
    m_PrevNextPanel.add(prevbtn);
    m_PrevNextPanel.add(nextbtn);
    m_PrevNextPanel.add(Box.createHorizontalStrut(8));
    
    m_AnnotationPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_AnnotationPanel.setOpaque(false);

    m_AnnotationColor = new JPanel();
    m_AnnotationColor.setSize(new Dimension(18, 18));
    m_AnnotationColor.setBackground(Color.RED);
    Border outer = BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);
    Border inner = BorderFactory.createLineBorder(Color.WHITE, 1);
    m_AnnotationColor.setBorder(BorderFactory.createCompoundBorder(outer, inner));
    
    JLabel colorl = new JLabel (ResBase.L_IMAGE_TOOLBAR_COLOR + ":");
    colorl.setFont(colorl.getFont().deriveFont(colorl.getFont().getSize2D()/1.2f));
    // A press opens the colour chooser starting from red; the colour goes to the swatch and the
    // selected annotation, and a type 53 selection also sets the sketch colour used by new free
    // drawings.
    m_AnnotationColor.addMouseListener(new MouseAdapter() {
      @Override public void mousePressed (MouseEvent me) {
        Color c = new QuickColorChooser(new Dialog(m_ParentFrame), m_AnnotationColor, Color.RED, false).getColor();
        m_AnnotationColor.setBackground(c);
        if(m_AnnotationSelection!=null) {
          m_AnnotationSelection.setColor(c);
          if(m_AnnotationSelection.getType()==53) m_SketchColor = new Color(c.getRGB());   // sketch
        }
        repaintFrame();
      }
    });
    
    m_AnnotationPanel.add(colorl);
    m_AnnotationPanel.add(Box.createHorizontalStrut(2));
    m_AnnotationPanel.add(m_AnnotationColor);

    m_AnnotationPanel.add(Box.createHorizontalStrut(4));

    m_AnnotationWidth  = new RxTextField(4,5);
    m_AnnotationWidth.setDoubleValue(12.0d);
    m_AnnotationWidth.setNumberOfDecimals(1);
    LayoutTools.setComponentSize(m_AnnotationWidth, 40, 18);
    // Only insertions are handled, so deleting digits changes nothing until a number is typed. 2.5
    // is stored as size 250; type 2 annotations rebuild their shapes and a type 53 one sets the
    // sketch width. AnnotationListener's setDoubleValue fires this too, writing the selected
    // annotation's own size back.
    m_AnnotationWidth.getDocument().addDocumentListener(new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent e) {
        if(m_AnnotationSelection!=null) {
          Double val = m_AnnotationWidth.getDoubleValue();
          if(val>=0.1d && val<=50.0d) {
            m_AnnotationSelection.getAnnotation().setAnnotationSize((int)(val.doubleValue()*100.0d));
            if(m_AnnotationSelection.getType()==2) {
              m_AnnotationSelection.resetShapes();
            } else if(m_AnnotationSelection.getType()==53) {
              m_SketchWidth = val;
            }
            repaintFrame();
          } else {
            // clamp out-of-range input later, not while the document is being modified
            if(val<0.1d) SwingUtilities.invokeLater(new Runnable() {
              public void run() { m_AnnotationWidth.setDoubleValue(0.1d); }
            });
            if(val>50.0d) SwingUtilities.invokeLater(new Runnable() {
              public void run() { m_AnnotationWidth.setDoubleValue(50.0d); }
            });
          }
        }
      }

      @Override public void removeUpdate(DocumentEvent e) { }
      @Override public void changedUpdate(DocumentEvent e) { }
    });
    
    JLabel saizul = new JLabel (ResBase.L_IMAGE_TOOLBAR_WIDTH + ":");
    saizul.setFont(saizul.getFont().deriveFont(saizul.getFont().getSize2D()/1.2f));

    m_AnnotationPanel.add(saizul);
    m_AnnotationPanel.add(Box.createHorizontalStrut(2));
    
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    p.setOpaque(false);
    p.add(m_AnnotationWidth);
    m_AnnotationPanel.add(p);
    
    // Adds step buttons that change the width field by 0.1 each.
    IncrementPanel mp = new IncrementPanel(m_AnnotationWidth, 0.1d, true);
    
    m_AnnotationPanel.add(mp);
    
    m_AnnotationPanel.add(Box.createHorizontalStrut(8));
    
    m_ToolBar.add(Box.createHorizontalGlue());
    m_ToolBar.add(m_AnnotationPanel);
    m_ToolBar.add(m_PrevNextPanel);

    // Buttons of the title toolbar panel, in display order; the restore button is not added.
    LinkedList<AbstractButton> tb = new LinkedList<AbstractButton>();

    // actual button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        zoomActual();
      }
    };
    btn = UITools.createButton(action,
                                  ResImg.loadIcon("i_image_onetoone_16.png"),      // normal icon
                                  ResImg.loadIcon("i_image_onetoone_16_h.png"),    // hilite icon
                                  ResImg.loadIcon("i_image_onetoone_16_s.png"),    // select icon
                                  ResImg.L_ZOOM_ACTUAL, true);
    m_Buttons.add(btn);
    tb.add(btn);

    // zoom-to-fit button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        zoomToFit();
      }
    };
    btn = UITools.createButton(action,
                                  ResImg.loadIcon("i_zoom_to_fit_16.png"),      // normal icon
                                  ResImg.loadIcon("i_zoom_to_fit_16_h.png"),    // hilite icon
                                  ResImg.loadIcon("i_zoom_to_fit_16_s.png"),    // select icon
                                  ResImg.L_ZOOM_TO_FIT, true);
    m_Buttons.add(btn);
    tb.add(btn);

    // zoom-in button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        zoomInOnce();
      }
    };
    btn = UITools.createButton(action,
                                  ResImg.loadIcon("i_zoom_in_16.png"),
                                  ResImg.loadIcon("i_zoom_in_16_h.png"),
                                  ResImg.loadIcon("i_zoom_in_16_s.png"),
                                  ResImg.L_ZOOM_IN, true);
    m_Buttons.add(btn);
    tb.add(btn);

    // zoom-out button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        zoomOutOnce();
      }
    };
    btn = UITools.createButton(action,
                                  ResImg.loadIcon("i_zoom_out_16.png"),
                                  ResImg.loadIcon("i_zoom_out_16_h.png"),
                                  ResImg.loadIcon("i_zoom_out_16_s.png"),
                                  ResImg.L_ZOOM_OUT, true);
    m_Buttons.add(btn);
    tb.add(btn);

    // properties button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        showProperties();
      }
    };
    // Opens the properties dialog on its default tab.
    m_ButtonProperties = UITools.createButton(action,
                                              ResImg.loadIcon("i_image_properties_16.png"),      // normal icon
                                              ResImg.loadIcon("i_image_properties_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_image_properties_16_s.png"),    // select icon
                                              ResImg.TIP_IMAGE_PROPERTIES, true);
    m_Buttons.add(m_ButtonProperties);   // remember
    tb.add(m_ButtonProperties);

    // diagnose button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        showProperties(1);
      }
    };

    // Opens the properties dialog on tab 1; after this m_ButtonProperties refers to this button,
    // the one showProperties passes to the dialog.
    m_ButtonProperties = UITools.createButton(action,
                                              ResImg.loadIcon("i_image_diagnose_16.png"),      // normal icon
                                              ResImg.loadIcon("i_image_diagnose_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_image_diagnose_16_s.png"),    // select icon
                                              ResImg.TIP_IMAGE_DIAGNOSE, true);
    m_Buttons.add(m_ButtonProperties);   // remember
    tb.add(m_ButtonProperties);


    // show (hide) imaging toolbar button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        setIpToolBarVisible(!m_IpToolBarPanel.isVisible());
      }
    };
    // Toggles the processing toolbar; setIpToolBarVisible also enables or disables the stack
    // scroll bar.
    m_ButtonShowIpToolBar = UITools.createButton(action,
                                              ResImg.loadIcon("i_show_ip_toolbar_16.png"),
                                              ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
                                              ResImg.loadIcon("i_show_ip_toolbar_16_s.png"),
                                              ResImg.TIP_SHOW_IP_TOOLBAR, true);
    m_Buttons.add(m_ButtonShowIpToolBar);   // remember
    tb.add(m_ButtonShowIpToolBar);

    
    // maximize button (opens panel at full size)
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        toggleMaximize(true);
      }
    };
    m_ButtonMaximize = UITools.createButton(action,
                                              ResImg.loadIcon("i_image_maximize_16.png"),      // normal icon
                                              ResImg.loadIcon("i_image_maximize_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_image_maximize_16_s.png"),    // select icon
                                              ResImg.TIP_IMAGE_MAXIMIZE, true);
    m_Buttons.add(m_ButtonMaximize);   // remember
    tb.add(m_ButtonMaximize);
    m_Maximized = false;

    // restore button (resets from maximized panel)
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        toggleMaximize(true);
      }
    };
    m_ButtonRestore = UITools.createButton(action,
                                              ResImg.loadIcon("i_image_restore_16.png"),      // normal icon
                                              ResImg.loadIcon("i_image_restore_16_h.png"),    // hilite icon
                                              ResImg.loadIcon("i_image_restore_16_s.png"),    // select icon
                                              ResImg.TIP_IMAGE_RESTORE, true);
    // Created hidden and left out of the toolbar; the maximize button swaps to restore icons
    // instead.
    m_ButtonRestore.setVisible(false);
    m_Buttons.add(m_ButtonRestore);    // remember


    // close button
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        closeImage();
      }
    };
    m_ButtonClose = UITools.createButton(action,
                                         ResImg.loadIcon("i_image_close_16.png"),      // normal icon
                                         ResImg.loadIcon("i_image_close_16_h.png"),    // hilite icon
                                         ResImg.loadIcon("i_image_close_16_s.png"),    // select icon
                                         ResImg.TIP_IMAGE_CLOSE, true);
    tb.add(m_ButtonClose);                               // always enabled

    JPanel tp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    tp.setOpaque(false);
    RomexisToolBar.registerMainToolBar(tp, RomexisToolBar.TOOLBAR_2DIMAGING_TITLE, ResBase.L_TOOLBAR_2DIMAGING_TITLE); 
    m_ToolBarPanel = RomexisToolBar.createToolBarPanel("TITLE", tb, -1, RomexisToolBar.TOOLBAR_2DIMAGING_TITLE, 1);
    tp.add(m_ToolBarPanel);
    m_ToolBar.add(tp);
    m_ToolBar.setMargin(new Insets(0, 0, 0, 0));        // no insets
    m_ToolBar.setBorder(null);                          // no border
    // The toolbar is held at 20 pixels high, its width taken from its minimum size once all parts
    // are added.
    Dimension d = m_ToolBar.getMinimumSize();
    m_ToolBar.setMinimumSize(new Dimension(20, 20));
    m_ToolBar.setMaximumSize(new Dimension(d.width, 20));
    m_ToolBar.setPreferredSize(new Dimension(d.width, 20));
    m_AnnotationPanel.setVisible(false);
    m_PrevNextPanel.setVisible(false);
  }

    // ==== members that no piece held ===============================================================

    /** the point of the image panel where the popup menu was opened */
    private Point m_PopupPoint = new Point(-1, -1);

    /** draws the image view, and the magnifier or the flashlight around the mouse */
    protected class ImagePanel extends JPanel
    {
        /**
         * Opaque, so super.paintComponent fills the background before the image is drawn.
         */
        protected ImagePanel()
        {
            super();
            setOpaque(true);
        }

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (m_ImageView == null)
                return;
            // The view draws the image with its annotations; the magnifier or flashlight is then
            // drawn on top while the mouse is over the panel.
            m_ImageView.paintImage((Graphics2D)g, null, true);
            // the magnifier and the flashlight follow the mouse while it is over the image
            if (m_X >= 0 && m_Y >= 0 && m_CurrentListener != null)
            {
                if (m_CurrentListener == m_MagnListener)
                    m_ImageView.paintMagnifiedSubImage(g, m_X, m_Y, m_SubImgSize);
                else if (m_CurrentListener == m_FlashListener)
                    paintFlashlight(g);
            }
        }
    }

    /** image name, date, evaluation and comment above the image, with the title toolbar */
    protected class TitlePanel extends JPanel
    {
        /**
         * One label holds the whole title line; the toolbar sits east of it.
         */
        private final JLabel m_TitleLabel = new JLabel();

        protected TitlePanel()
        {
            super(new BorderLayout());
            setBackground(TITLE_BACKGROUND_COLOR);
            m_TitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            add(m_TitleLabel, BorderLayout.CENTER);
            if (m_ToolBar != null)
                add(m_ToolBar, BorderLayout.EAST);
        }

        /**
         * Joins title, " [eval]", " - comment" and the flip label for a mirrored image: "Pan",
         * "A", "x" gives "Pan [A] - x". The tooltip repeats the text, and is cleared when the text
         * is empty.
         */
        public void setImageTitle(String title, String eval, String comment, boolean mirrored)
        {
            StringBuilder text = new StringBuilder(title != null ? title : "");
            if (eval != null && eval.length() > 0)
                text.append(" [").append(eval).append(']');
            if (comment != null && comment.length() > 0)
                text.append(" - ").append(comment);
            if (mirrored)
                text.append(" (").append(ResBase.L_FLIP_HORIZONTALLY).append(')');
            m_TitleLabel.setText(text.toString());
            m_TitleLabel.setToolTipText(text.length() > 0 ? text.toString() : null);
        }
    }

    /** keeps the view fitted to the control and the dialogs beside it */
    private final class ImageCtrlAdapter extends ComponentAdapter
    {
        /**
         * A resize refits the view, redraws without recomputing the screen image and moves the
         * dialogs along.
         */
        @Override
        public void componentResized(ComponentEvent e)
        {
            resizeContents();
            repaintFrame(false);
            frameMoved();
        }

        @Override
        public void componentMoved(ComponentEvent e)
        {
            frameMoved();
        }
    }

    /** moves the image with the mouse when it is larger than the view */
    private final class PanListener extends ImgListener
    {
        private Point m_LastPoint;

        /**
         * Scrolling starts only when the view allows it; otherwise m_LastPoint stays null and
         * drags are ignored.
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
            m_LastPoint = null;
            if (m_ImageView != null && m_ImageView.startScroll())
            {
                m_LastPoint = e.getPoint();
                m_ImagePanel.setCursor(m_HandCursor);
            }
        }

        /**
         * Scrolls by the movement since the last event, from (100, 100) to (110, 95) by (10, -5),
         * and keeps the overview in step.
         */
        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (m_LastPoint != null && m_ImageView != null)
            {
                m_ImageView.scroll(e.getX() - m_LastPoint.x, e.getY() - m_LastPoint.y);
                m_LastPoint = e.getPoint();
                repaintFrame(false);
                updateOverview();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            m_LastPoint = null;
            m_ImagePanel.setCursor(null);
        }
    }

    /**
     * Draws a new annotation of the set type: two-point shapes by dragging, vertex shapes (polyline,
     * length, angle, calibration) by clicking each point and ending with a double or right click,
     * a free drawing by dragging, and text and horizontal/vertical lines by one click.
     */
    private class DrawListener extends ImgListener
    {
        /**
         * Annotation type of the shapes this listener draws; subclasses set it before their mode
         * is switched on.
         */
        protected int m_AnnotationType;
        /**
         * True from a successful startAnnotation until finish or a reset; protected so subclasses
         * can clear it.
         */
        protected boolean m_InAnnotation;
        /**
         * Press point that started the shape; a release at the same point right after starting
         * keeps the moving vertex.
         */
        private Point m_StartPoint;

        /**
         * A new type also clears the in-progress flag, so a half-drawn shape of the old type is
         * not continued.
         */
        public void setAnnotationType(int annotationType)
        {
            m_AnnotationType = annotationType;
            m_InAnnotation = false;
        }

        private boolean isVertexType()
        {
            return CAnnotation.canHaveVertices(m_AnnotationType);
        }

        /**
         * Left button only. Text and horizontal/vertical lines are placed at once. A press while a
         * shape is in progress is ignored, so vertex shapes collect their points on release;
         * otherwise a new annotation starts at the press point.
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
            if (m_ImageView == null || !SwingUtilities.isLeftMouseButton(e))
                return;
            // a shape is still being drawn unless a mode change has dropped it
            if (m_InAnnotation && m_ImageView.getAnnotation() != null)
                return;
            m_InAnnotation = false;
            int x = e.getX();
            int y = e.getY();
            if (m_AnnotationType == CAnnotation.TYPE_TEXT)
            {
                addTextAnnotation(x, y);
                return;
            }
            if (m_AnnotationType == CAnnotation.TYPE_HORIZ_LINE)
            {
                addHorizLineAnnotation(x, y);
                return;
            }
            if (m_AnnotationType == CAnnotation.TYPE_VERT_LINE)
            {
                addVertLineAnnotation(x, y);
                return;
            }
            if (m_ImageView.startAnnotation(x, y, m_AnnotationType))
            {
                m_InAnnotation = true;
                m_StartPoint = e.getPoint();
                annotationStarted(m_ImageView.getAnnotation());
                // a vertex shape gets a moving vertex that follows the mouse; a free drawing
                // collects the points it is dragged through
                if (isVertexType() || m_AnnotationType == CAnnotation.TYPE_FREE_DRAWING)
                    m_ImageView.addVertex(x, y);
                repaintFrame(false);
            }
        }

        /** called when a new annotation has been started */
        protected void annotationStarted(CAnnotation cann)
        {
            // New free drawings take the last chosen sketch colour and width; a width of 3.0 is
            // stored as size 300.
            if (m_AnnotationType == CAnnotation.TYPE_FREE_DRAWING && cann != null)
            {
                if (m_SketchColor != null)
                    cann.setColor(m_SketchColor);
                if (m_SketchWidth > 0)
                    cann.getAnnotation().setAnnotationSize((int)(m_SketchWidth * 100.0d));
            }
        }

        /**
         * Between clicks the trailing vertex follows the mouse, so the next segment is shown
         * before it is fixed.
         */
        @Override
        public void mouseMoved(MouseEvent e)
        {
            if (m_InAnnotation && isVertexType())
                moveVertex(e);
        }

        /**
         * Vertex shapes move their trailing vertex, free drawings add every point dragged through,
         * and two-point shapes are dragged with shift passed on to the view.
         */
        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (!m_InAnnotation)
                return;
            if (isVertexType())
                moveVertex(e);
            else if (m_AnnotationType == CAnnotation.TYPE_FREE_DRAWING)
            {
                m_ImageView.addVertex(e.getX(), e.getY());
                repaintFrame(false);
            }
            else if (m_ImageView.dragAnnotation(e.getX(), e.getY(), e.isShiftDown()))
                repaintFrame(false);
        }

        /**
         * The trailing vertex is replaced only while the mouse is inside the image, so it stays at
         * the last inside point when the mouse leaves.
         */
        private void moveVertex(MouseEvent e)
        {
            if (m_ImageView.pointInImage(e.getX(), e.getY()))
            {
                m_ImageView.removeLastVertex();
                m_ImageView.addVertex(e.getX(), e.getY());
                repaintFrame(false);
            }
        }

        /**
         * Each plain release fixes the moving vertex by adding a new one; fixed is the count minus
         * one. An angle ends at its third fixed point, a length at its second unless poly measure
         * is on, and a right or double click ends any vertex shape. Calibration lines are never
         * finished here, because CalibrationListener ends them.
         */
        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (!m_InAnnotation || m_ImageView == null)
                return;
            if (m_ImageView.getAnnotation() == null)
            {
                m_InAnnotation = false;
                return;
            }
            int x = e.getX();
            int y = e.getY();
            if (isVertexType())
            {
                boolean done = SwingUtilities.isRightMouseButton(e) || e.getClickCount() == 2;
                if (!done)
                {
                    // the release that started the shape at the same point keeps the moving vertex
                    if (m_StartPoint != null && m_StartPoint.equals(e.getPoint()) && m_ImageView.getVertexCount() <= 2)
                        return;
                    m_StartPoint = null;
                    // fix the moving vertex here and add a new moving one
                    m_ImageView.addVertex(x, y);
                    int fixed = m_ImageView.getVertexCount() - 1;
                    if (m_AnnotationType == CAnnotation.TYPE_MEASURE_ANGLE && fixed >= 3)
                        done = true;
                    else if (m_AnnotationType == CAnnotation.TYPE_MEASURE_LENGTH && !m_PolyMeasure && fixed >= 2)
                        done = true;
                    if (!done)
                    {
                        repaintFrame(false);
                        return;
                    }
                }
                if (m_AnnotationType == CAnnotation.TYPE_CALIB_LENGTH)
                {
                    repaintFrame(false);
                    return;
                }
                // The trailing moving vertex is removed before finishing, so only fixed points
                // stay in the shape.
                m_ImageView.removeLastVertex();
                finish(x, y, e.isShiftDown());
            }
            else
            {
                finish(x, y, e.isShiftDown());
            }
        }

        /**
         * Clears the in-progress state first; an accepted shape goes through annotationFinished, a
         * rejected one is reset.
         */
        private void finish(int x, int y, boolean shiftDown)
        {
            m_InAnnotation = false;
            m_StartPoint = null;
            CAnnotation cann = m_ImageView.getAnnotation();
            if (m_ImageView.finishAnnotation(x, y, shiftDown))
                annotationFinished(cann);
            else
                m_ImageView.resetAnnotation();
            repaintFrame();
        }

        /** called when a new annotation has been added to the image */
        protected void annotationFinished(CAnnotation cann)
        {
        }
    }

    /** draws a region of interest that the image operations then work on */
    private final class ROIListener extends DrawListener
    {
        /**
         * Drops a region in progress, used when the mode is switched on and after deletions.
         */
        public void resetListener()
        {
            m_InAnnotation = false;
            if (m_ImageView != null)
                m_ImageView.resetAnnotation();
        }

        @Override
        protected void annotationStarted(CAnnotation cann)
        {
            // a new region gets its own (negative) id, which its image operations refer to
            if (cann != null)
                cann.getAnnotation().setAnnotationID(m_Parent != null ? m_Parent.getROI_ID() : m_ImageView.getROI_ID());
        }
    }

    /** draws a line and shows the grey value profile along it */
    private final class ProfileListener extends DrawListener
    {
        /**
         * Keeps only the newest profile line, builds the profile from the line's end points and
         * replaces any adjustment dialog with a line profile dialog at corner 1; a null profile
         * opens no dialog.
         */
        @Override
        protected void annotationFinished(CAnnotation cann)
        {
            if (cann == null || m_ImageView == null || m_ImageView.getViewImage() == null)
                return;
            // only one profile line is kept
            LinkedList<CAnnotation> cannotations = m_ImageView.getViewImage().getCImage().getCAnnotations();
            if (cannotations != null)
            {
                LinkedList<CAnnotation> old = new LinkedList<CAnnotation>();
                for (CAnnotation c : cannotations)
                    if (c != cann && c.getType() == CAnnotation.TYPE_PROFILE)
                        old.add(c);
                cannotations.removeAll(old);
            }
            // the dialog plots the first row of the image it gets: the grey values along the line
            BufferedImage profile = ImageTools.getProfileFromImage(m_ImageView.getViewImage().getImage(),
                    cann.getAnnotation().getX1(), cann.getAnnotation().getY1(), cann.getAnnotation().getX2(), cann.getAnnotation().getY2());
            if (profile == null)
                return;
            if (m_AdjustmentDlg != null)
                m_AdjustmentDlg.dispose();
            m_AdjustmentDlg = new LineProfileDlg(m_ParentFrame, null, ImageControl.this,
                    profile, m_ImageView, null, false);
            moveAdjustmentDialog(1, m_AdjustmentDlg);
            m_AdjustmentDlg.setVisible(true);
        }
    }

    /** selects annotations and implants, moves them, edits text annotations */
    private final class AnnotationListener extends ImgListener
    {
        /**
         * Press point of a drag; null when the press selected nothing to move.
         */
        private Point m_LastPoint;
        private CAnnotation m_Moving;
        private boolean m_MovingImplant;

        /**
         * A right button or popup trigger opens the popup. Otherwise an implant under the mouse
         * wins and becomes the controller's current implant. Else, without shift or control, the
         * selection is cleared and the annotation under the mouse selected, filling the colour and
         * width panel; a double click on text opens its editor.
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
            m_LastPoint = null;
            m_Moving = null;
            m_MovingImplant = false;
            if (m_ImageView == null || m_ImageView.getViewImage() == null)
                return;
            if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
            {
                // The title height is added because showPopup subtracts it.
                showPopup(e.getX(), e.getY() + (m_ShowTitlePanel ? m_TitlePanel.getHeight() : 0));
                return;
            }
            // an implant under the mouse is taken first
            CImplant implant = m_ImageView.selectImplant(e.getPoint());
            if (implant != null)
            {
                m_MovingImplant = true;
                m_LastPoint = e.getPoint();
                if (m_ActionController != null)
                    m_ActionController.setCurrentImplant(implant);
                repaintFrame(false);
                return;
            }
            if (!e.isShiftDown() && !e.isControlDown())
                m_ImageView.deselectAnnotations();
            CAnnotation cann = m_ImageView.selectAnnotation(e.getX(), e.getY(), false);
            if (cann != null && cann.isSelected())
            {
                m_AnnotationSelection = cann;
                m_Moving = cann;
                m_LastPoint = e.getPoint();
                if (m_AnnotationPanel != null)
                {
                    m_AnnotationColor.setBackground(cann.getColor());
                    // Stored size 250 is shown as 2.5 in the width field.
                    m_AnnotationWidth.setDoubleValue(cann.getAnnotation().getAnnotationSize() / 100.0d);
                    m_AnnotationPanel.setVisible(true);
                }
                if (e.getClickCount() == 2 && cann.getType() == CAnnotation.TYPE_TEXT)
                    editTextAnnotation(cann);
            }
            else
            {
                m_AnnotationSelection = null;
                if (m_AnnotationPanel != null)
                    m_AnnotationPanel.setVisible(false);
            }
            repaintFrame(false);
        }

        /**
         * Annotations move by the step since the last event; implants go to the mouse point
         * itself.
         */
        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (m_LastPoint == null || m_ImageView == null)
                return;
            if (m_MovingImplant)
            {
                m_ImageView.moveImplant(new Point(e.getPoint()));
                repaintFrame(false);
                return;
            }
            if (m_Moving != null)
            {
                m_ImageView.moveAnnotation(m_Moving, null, m_LastPoint.x, m_LastPoint.y, e.getX(), e.getY());
                m_LastPoint = e.getPoint();
                repaintFrame(false);
            }
        }

        /**
         * After an implant drag that the view reports as edited, updateImplant stores it and
         * rebuilds the shapes with it activated.
         */
        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (m_MovingImplant && m_ImageView != null && m_ImageView.implantEdited())
            {
                CImplant moved = m_ImageView.getImplant();
                if (moved != null)
                    updateImplant(moved);
            }
            m_LastPoint = null;
            m_Moving = null;
            m_MovingImplant = false;
        }
    }

    /** places the implant chosen in the library where the image is clicked */
    private final class ImplantAddListener extends ImgListener
    {
        private CImplantLib m_ImplantLib;

        public void setImplantType(CImplantLib implantLib)
        {
            m_ImplantLib = implantLib;
        }

        /**
         * The library implant's outline follows the mouse until it is placed or the mouse leaves.
         */
        @Override
        public void mouseMoved(MouseEvent e)
        {
            if (m_ImageView != null && m_ImageView.getViewImage() != null && m_ImplantLib != null)
            {
                m_ImageView.setImplantCursorShape(e.getPoint(), m_ImplantLib);
                repaintFrame(false);
            }
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            if (m_ImageView != null)
            {
                m_ImageView.removeImplantCursorShape();
                repaintFrame(false);
            }
        }

        /**
         * Left clicks inside a calibrated image only; a pixel size of 0 or less returns, since the
         * length in pixels divides by it. The id is one below the smallest existing id and at most
         * -1: ids 5 and -3 give -4, no implants give -1. The apical point lies length / pixelSize
         * pixels below the click: 10 at 0.1 gives 100.
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (m_ImageView == null || m_ImageView.getViewImage() == null || m_ImplantLib == null
                    || !SwingUtilities.isLeftMouseButton(e) || !m_ImageView.pointInImage(e.getX(), e.getY()))
                return;
            CImage cimage = m_ImageView.getCImage();
            double pixelSize = cimage.getCalibScale();
            if (pixelSize <= 0.0)
                return;
            Point occlusal = m_ImageView.convertToImagePoint(e.getX(), e.getY());
            Implant imp = new Implant();
            // new implants get temporary negative ids until the server stores them
            int id = -1;
            if (cimage.getImplants() != null)
                for (CImplant c : cimage.getImplants())
                    id = Math.min(id, c.getImplantId() - 1);
            imp.setImplantID(id);
            imp.setImageID(cimage.getImageID());
            imp.setStatus(1);
            imp.setManufacturer(m_ImplantLib.getManufacturer());
            imp.setProductLine(m_ImplantLib.getProductLine());
            imp.setModel(m_ImplantLib.getModel());
            imp.setImplantLength(m_ImplantLib.getLength());
            imp.setCollarLength(m_ImplantLib.getCollarLength());
            imp.setOcclusalDiam(m_ImplantLib.getDisplayDiameter());
            imp.setApicalDiam(m_ImplantLib.getApicalDiameter());
            imp.setDisplayDiam(m_ImplantLib.getDisplayDiameter());
            if (m_ImplantLib.getColor() != null)
                imp.setColor(m_ImplantLib.getColor().getRGB());
            imp.setImplantLibID(m_ImplantLib.getExternalId());
            imp.setSourceFile(m_ImplantLib.getSourceFile());
            // the implant hangs down from the clicked point, its length in image pixels
            imp.setOcclusalX(occlusal.x);
            imp.setOcclusalY(occlusal.y);
            imp.setApicalX(occlusal.x);
            imp.setApicalY(occlusal.y + m_ImplantLib.getLength() / pixelSize);
            m_ImageView.removeImplantCursorShape();
            addImplant(new CImplant(imp));
        }
    }

    /** the flashlight: a processed window follows the mouse */
    private final class FlashlightListener extends ImgListener
    {
        /**
         * Both coordinates set to -1 stop paintComponent from drawing the flashlight window.
         */
        @Override
        public void mouseExited(MouseEvent e)
        {
            m_X = m_Y = -1;
            repaintFrame(false);
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            m_X = e.getX();
            m_Y = e.getY();
            repaintFrame(false);
        }

        /**
         * Dragging moves the window like a plain move, so holding a button does not freeze it.
         */
        @Override
        public void mouseDragged(MouseEvent e)
        {
            mouseMoved(e);
        }
    }

    /** the mouse wheel resizes the flashlight window */
    private final class FlashMouseWheelListener implements MouseWheelListener
    {
        /**
         * Each notch changes the side by 10, smaller when turned towards the user, clamped to 20
         * up to the shorter control side but never under 20: 150 with rotation 2 gives 130.
         */
        public void mouseWheelMoved(MouseWheelEvent mwe)
        {
            int size = m_SubImgSize - 10 * mwe.getWheelRotation();
            m_SubImgSize = Math.max(20, Math.min(size, Math.max(20, Math.min(getWidth(), getHeight()))));
            repaintFrame(false);
        }
    }

    /** dragging changes the contrast and brightness of the open adjustment dialog */
    private final class AdjustmentListener extends ImgListener
    {
        /**
         * Each drag sends the step since the last event to whatever dialog m_AdjustmentDlg holds;
         * nothing happens while it is null.
         */
        private Point m_LastPoint;

        @Override
        public void mousePressed(MouseEvent e)
        {
            m_LastPoint = e.getPoint();
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (m_LastPoint != null && m_AdjustmentDlg != null)
            {
                m_AdjustmentDlg.mouseDragged(e.getX() - m_LastPoint.x, e.getY() - m_LastPoint.y);
                m_LastPoint = e.getPoint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            m_LastPoint = null;
        }
    }

    /** clicking and dragging places the wedge of the ceph filter */
    private final class CephFilterListener extends ImgListener
    {
        /**
         * Drag steps go to the ceph filter dialog stored in m_AdjustmentDlg, the same way as in
         * AdjustmentListener.
         */
        private Point m_LastPoint;

        @Override
        public void mousePressed(MouseEvent e)
        {
            m_LastPoint = e.getPoint();
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (m_LastPoint != null && m_AdjustmentDlg != null)
            {
                m_AdjustmentDlg.mouseDragged(e.getX() - m_LastPoint.x, e.getY() - m_LastPoint.y);
                m_LastPoint = e.getPoint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            m_LastPoint = null;
        }
    }

    /** with contrast optimisation on, a click sets the point the contrast is optimised around */
    private final class OptContrastListener extends ImgListener
    {
        /**
         * Left clicks inside the image only; the new point is given to every stack view.
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (SwingUtilities.isLeftMouseButton(e) && m_ImageView != null && m_ImageView.pointInImage(e.getX(), e.getY()))
                optimizeContrastUpdateRefPoint(e.getPoint());
        }
    }

    /** Repaints the image, with its screen image brought up to date. */
    public void repaintFrame()
    {
        repaintFrame(true);
    }

    /**
     * Repaints the image.
     *
     * @param updateScreenImage true when the pseudo colours or the contrast optimisation of the
     *            screen image have to be recomputed first; false for a mere redraw (magnifier...)
     */
    public void repaintFrame(boolean updateScreenImage)
    {
        // True recomputes the view's screen image first; mouse tracking passes false to skip that
        // on every move. The title panel is redrawn as well.
        if (updateScreenImage && m_ImageView != null)
            m_ImageView.updateScreenImage();
        if (m_ImagePanel != null)
            m_ImagePanel.repaint();
        if (m_TitlePanel != null)
            m_TitlePanel.repaint();
    }

    /** shows the current view position in the overview dialog */
    private void updateOverview()
    {
        // Only a visible overview is refreshed, so panning and zooming cost nothing when it is
        // closed.
        if (m_OverviewDlg != null && m_OverviewDlg.isVisible())
        {
            ((OverviewDlg)m_OverviewDlg).refreshImage();
            m_OverviewDlg.repaint();
        }
    }

    /** draws the flashlight window: the filtered image around the mouse */
    private void paintFlashlight(Graphics g)
    {
        // The window is centred on the mouse in buffer coordinates and clipped to the buffer: size
        // 150, mouse (300, 200), offset (50, 20) give sx 175, sy 105, covering 175 to 325 by 105
        // to 255. It is copied into a reusable RGB buffer, filtered into a second one and drawn
        // back at the same place with a yellow frame.
        if (m_FlashBufferBig == null || m_SubImgSize <= 0)
            return;
        Point offset = m_ImageView.getOffset();
        int size = m_SubImgSize;
        int sx = m_X - offset.x - size / 2;
        int sy = m_Y - offset.y - size / 2;
        int x0 = Math.max(0, sx);
        int y0 = Math.max(0, sy);
        int x1 = Math.min(m_FlashBufferBig.getWidth(), sx + size);
        int y1 = Math.min(m_FlashBufferBig.getHeight(), sy + size);
        if (x1 <= x0 || y1 <= y0)
            return;
        int w = x1 - x0;
        int h = y1 - y0;
        if (m_FlashBufSmall == null || m_FlashBufSmall.getWidth() != w || m_FlashBufSmall.getHeight() != h)
        {
            m_FlashBufSmall = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            m_FlashBufColor = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D gs = m_FlashBufSmall.createGraphics();
        gs.drawImage(m_FlashBufferBig.getSubimage(x0, y0, w, h), 0, 0, null);
        gs.dispose();
        filterFlashlight(m_FlashBufSmall, m_FlashBufColor);
        g.drawImage(m_FlashBufColor, x0 + offset.x, y0 + offset.y, null);
        g.setColor(Color.YELLOW);
        g.drawRect(x0 + offset.x, y0 + offset.y, w - 1, h - 1);
    }

    /** applies the flashlight filter of m_FlashSettings */
    private void filterFlashlight(BufferedImage src, BufferedImage dst)
    {
        // Grey is the mean of red, green and blue. Equalize maps through the scaled cumulative
        // histogram: if half the pixels are 100 or less, 100 becomes 127. Contrast 50 with
        // brightness 10 maps 200 to 72 * 1.5 + 138 = 246. Gamma and invert also fill the table,
        // clamped to 0 to 255; other filters keep grey.
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = src.getRGB(0, 0, w, h, null, 0, w);
        int[] gray = new int[in.length];
        for (int i = 0; i < in.length; i++)
        {
            int p = in[i];
            gray[i] = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
        }
        int[] lut = new int[256];
        int filter = m_FlashSettings.getFilterType();
        if (filter == FlashlightSettings.OP_EQUALIZE)
        {
            int[] hist = new int[256];
            for (int v : gray)
                hist[v]++;
            int cum = 0;
            for (int v = 0; v < 256; v++)
            {
                cum += hist[v];
                lut[v] = (int)(255.0 * cum / gray.length);
            }
        }
        else
        {
            for (int v = 0; v < 256; v++)
            {
                double r;
                if (filter == FlashlightSettings.OP_GAMMA)
                    r = 255.0 * Math.pow(v / 255.0, 1.0 / m_FlashSettings.getGamma());
                else if (filter == FlashlightSettings.OP_C_AND_B)
                    r = (v - 128) * (1.0 + m_FlashSettings.getContrast() / 100.0) + 128 + m_FlashSettings.getBrightness();
                else if (filter == FlashlightSettings.OP_INVERT)
                    r = 255 - v;
                else
                    r = v;
                lut[v] = (int)Math.max(0, Math.min(255, Math.round(r)));
            }
        }
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int i = y * w + x;
                int v;
                // Sharpen is five times the centre minus the four neighbours, emboss is 128 plus
                // lower right minus upper left; border pixels reuse the nearest row or column, and
                // both results are clamped to 0 to 255.
                if (filter == FlashlightSettings.OP_SHARPEN || filter == FlashlightSettings.OP_EMBOSS)
                {
                    int xl = Math.max(0, x - 1), xr = Math.min(w - 1, x + 1);
                    int yu = Math.max(0, y - 1), yd = Math.min(h - 1, y + 1);
                    if (filter == FlashlightSettings.OP_SHARPEN)
                        v = 5 * gray[i] - gray[y * w + xl] - gray[y * w + xr] - gray[yu * w + x] - gray[yd * w + x];
                    else
                        v = 128 + gray[yd * w + xr] - gray[yu * w + xl];
                    v = Math.max(0, Math.min(255, v));
                }
                else
                    v = lut[gray[i]];
                // Output is opaque grey: the same value in red, green and blue with full alpha.
                out[i] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
        }
        dst.setRGB(0, 0, w, h, out, 0, w);
    }

    /**
     * Sets the stack scroll bar for the shown stack position.
     *
     * @param value one-based position of the shown image in the stack; 0 for the top image, -1
     *            for a single image
     */
    private void updateStackSBLimitsAndValue(int value)
    {
        // Created on first use, hidden, in the east panel. Its listener maps value v to index v -
        // 1 and switches views only for an in-range index that differs from m_StackIndex; since
        // m_StackIndex is set before setValues, a programmatic change does not switch the view a
        // second time.
        if (m_StackScrollBar == null)
        {
            m_StackScrollBar = new JScrollBar(JScrollBar.VERTICAL);
            m_StackScrollBar.setVisible(false);
            m_StackScrollBar.addAdjustmentListener(new java.awt.event.AdjustmentListener()
            {
                public void adjustmentValueChanged(AdjustmentEvent ae)
                {
                    int index = ae.getValue() - 1;
                    if (index != m_StackIndex && index >= 0 && m_ImageViewStack != null && index < m_ImageViewStack.size())
                    {
                        m_StackIndex = index;
                        setImageView(m_ImageViewStack.get(index));
                        update2DImplants(-1);
                    }
                }
            });
            getEastPanel().add(m_StackScrollBar, BorderLayout.EAST);
        }
        int size = (m_ImageViewStack != null) ? m_ImageViewStack.size() : 0;
        // A negative value or fewer than two views resets the bar to value 1 in 1 to 2 and the
        // index to -1.
        if (value < 0 || size < 2)
        {
            m_StackIndex = -1;
            m_StackScrollBar.setValues(1, 1, 1, 2);
            return;
        }
        // Value is clamped to 1 to size; with extent 1 and maximum size + 1 every position 1 to
        // size is reachable: 5 views with value 0 give position 1 and index 0.
        int position = Math.max(1, Math.min(value, size));
        m_StackIndex = position - 1;
        m_StackScrollBar.setValues(position, 1, 1, size + 1);
        m_StackScrollBar.setBlockIncrement(1);
    }

    /**
     * Shown only for more than one view, whatever visible says; revalidate lays out the east panel
     * again.
     */
    private void setStackScrollBarVisible(boolean visible)
    {
        if (m_StackScrollBar != null)
        {
            m_StackScrollBar.setVisible(visible && isStackedControl());
            revalidate();
        }
    }

    /** the panel on the right of the image: the image processing toolbar and the stack scroll bar */
    private JPanel getEastPanel()
    {
        // Created on first use and added east, so it exists only once the processing toolbar or
        // stack scroll bar needs it.
        if (m_EastPanel == null)
        {
            m_EastPanel = new JPanel(new BorderLayout());
            m_EastPanel.setOpaque(false);
            add(m_EastPanel, BorderLayout.EAST);
        }
        return m_EastPanel;
    }

    /** creates the vertical image processing toolbar, hidden until it is opened */
    private void createIpToolbar()
    {
        // Every processing button except history and the two toggles checks m_AllowIPoperations
        // when clicked. Buttons are added to m_Buttons, which createToolbarPanel creates first.
        // The toolbar sits in a vertical scroll pane, with its full height kept in
        // m_IpToolBarHeight.
        m_IpToolBar = new JToolBar(JToolBar.VERTICAL);
        m_IpToolBar.setFloatable(false);
        m_IpToolBar.setRollover(true);
        m_IpToolBar.setBorderPainted(false);
        LinkedList<AbstractButton> tb = new LinkedList<AbstractButton>();

        m_ButtonUndo = UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) editUndo(); }
        }, ResImg.loadIcon("i_undo_20.png"), null, null, null, false);
        tb.add(m_ButtonUndo);
        m_ButtonRedo = UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) editRedo(); }
        }, ResImg.loadIcon("i_redo_20.png"), null, null, null, false);
        tb.add(m_ButtonRedo);
        tb.add(UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) revertToOriginal(); }
        }, ResImg.loadIcon("i_revert_20.png"), null, null, ResBase.L_ORIGINAL_IMAGE, false));
        tb.add(UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { setImageOpHistoryMode(true); }
        }, ResImg.loadIcon("i_ch_search_history.png"), null, null, ResImg.T_IMAGE_OPERATIONS, false));
        tb.add(UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) setAdjustLevelsMode(true); }
        }, ResImg.loadIcon("i_adjust_levels_20.png"), null, null, ResImg.L_ADJUST_LEVELS, false));
        tb.add(UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) setAdjustContrastBrightnessMode(true, true); }
        }, ResImg.loadIcon("i_adjust_contrast_20.png"), null, null, ResImg.TIP_ADJUST_CONTRAST, false));
        tb.add(UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) setAdjustLocalContrast(e); }
        }, ResImg.loadIcon("i_local_contrast_20.png"), null, null, ResImg.L_LOCAL_CONTRAST_FILTER, false));
        m_UnsharpButton = UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) setAdjustUnsharpMaskMode(e); }
        }, ResImg.loadIcon("i_process_unsharp_mask_20.png"), null, null,
                ResImg.TIP_PROCESS_UNSHARP_MASK + " (" + m_nSharpenFilterRadius + ",  " + m_SharpenFilterAmount + ")", false);
        tb.add(m_UnsharpButton);
        tb.add(UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) applyLowpassFilter(); }
        }, ResImg.loadIcon("i_process_lowpass_20.png"), null, null, ResImg.TIP_PROCESS_LOWPASS, false));
        tb.add(UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) applyMedianFilter(); }
        }, ResImg.loadIcon("i_process_median_20.png"), null, null, ResImg.TIP_PROCESS_MEDIAN, false));
        tb.add(UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) invert(); }
        }, ResImg.loadIcon("i_process_invert_20.png"), null, null, ResImg.L_INVERT, false));
        tb.add(UITools.createButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { if (m_AllowIPoperations) setCephFilterMode(); }
        }, ResImg.loadIcon("i_process_ceph_20.png"), null, null, ResImg.L_CEPH_FILTER, false));
        m_ButtonPseudoColors = UITools.createToggleButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { showPseudocolors(m_ButtonPseudoColors.isSelected()); }
        }, ResImg.loadIcon("i_pseudocolors_20.png"), null, ResImg.TIP_PSEUDOCOLORS, false);
        tb.add(m_ButtonPseudoColors);
        m_ButtonOptimizeContrast = UITools.createToggleButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { optimizeContrast(m_ButtonOptimizeContrast.isSelected()); }
        }, ResImg.loadIcon("i_process_opt_contrast_16.gif"), null, ResImg.TIP_PROCESS_OPT_CONTRAST, false);
        tb.add(m_ButtonOptimizeContrast);

        for (AbstractButton b : tb)
        {
            m_IpToolBar.add(b);
            m_Buttons.add(b);
        }

        JPanel tp = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        tp.setOpaque(false);
        RomexisToolBar.registerMainToolBar(tp, RomexisToolBar.TOOLBAR_2DIMAGING_PROCESSING, ResBase.L_TOOLBAR_2DIMAGING_PROCESSING);
        tp.add(RomexisToolBar.createToolBarPanel("PROCESSING", tb, 1, RomexisToolBar.TOOLBAR_2DIMAGING_PROCESSING, 1));

        // the toolbar scrolls when the image is lower than the toolbar
        JScrollPane sp = new JScrollPane(tp, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        m_IpToolBarHeight = tp.getPreferredSize().height;
        m_IpToolBarPanel = new JPanel(new BorderLayout());
        m_IpToolBarPanel.setOpaque(false);
        m_IpToolBarPanel.add(sp, BorderLayout.CENTER);
        m_IpToolBarPanel.setPreferredSize(new Dimension(tp.getPreferredSize().width + 2, m_IpToolBarHeight));
        m_IpToolBarPanel.setVisible(false);
        getEastPanel().add(m_IpToolBarPanel, BorderLayout.CENTER);
    }

    /** creates the image popup menu */
    private void createPopupMenu()
    {
        // Before the menu shows, the mouse position is converted to image panel coordinates and
        // kept in m_PopupPoint, so the annotation items act where the menu was opened.
        m_PopupMenu = new JPopupMenu();
        m_PopupMenu.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                Point p = MouseInfo.getPointerInfo().getLocation();
                SwingUtilities.convertPointFromScreen(p, m_ImagePanel);
                m_PopupPoint = p;
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

            public void popupMenuCanceled(PopupMenuEvent e) {}
        });
        m_PopupMenu.add(new AbstractAction(ResImg.L_ADD_FREE_TEXT)
        {
            public void actionPerformed(ActionEvent e) { addTextAnnotation(m_PopupPoint.x, m_PopupPoint.y); }
        });
        m_PopupMenu.add(new AbstractAction(ResImg.TIP_DRAW_HORIZ_LINE)
        {
            public void actionPerformed(ActionEvent e) { addHorizLineAnnotation(m_PopupPoint.x, m_PopupPoint.y); }
        });
        m_PopupMenu.add(new AbstractAction(ResImg.TIP_DRAW_VERT_LINE)
        {
            public void actionPerformed(ActionEvent e) { addVertLineAnnotation(m_PopupPoint.x, m_PopupPoint.y); }
        });
        m_PopupMenu.addSeparator();
        m_PopupMenu.add(new AbstractAction(ResImg.L_ALIGNMENTS)
        {
            public void actionPerformed(ActionEvent e) { setAlignments(); }
        });
        m_PopupMenu.add(new AbstractAction(ResImg.L_ASSIGN_PHOTO)
        {
            public void actionPerformed(ActionEvent e) { assignPhoto(); }
        });
        m_PopupMenu.add(new AbstractAction(ResImg.L_MOVE_IMAGE)
        {
            public void actionPerformed(ActionEvent e) { moveImage(); }
        });
        m_PopupMenu.add(new AbstractAction(RxText.L_INACTIVATE)
        {
            public void actionPerformed(ActionEvent e) { inactivateImage(); }
        });
        m_PopupMenu.add(new AbstractAction(RxText.L_DELETE)
        {
            public void actionPerformed(ActionEvent e) { deleteImage(); }
        });
        m_PopupMenu.addSeparator();
        m_PopupMenu.add(new AbstractAction(ResImg.L_PROPERTIES)
        {
            public void actionPerformed(ActionEvent e) { showProperties(); }
        });
    }

    /** enables the undo and redo buttons by what the shown image can undo and redo */
    private void updateUndoRedoStatus()
    {
        // Buttons are enabled only when the shown image has something to undo or redo; with no
        // image both are disabled.
        CDecodedImage cdimage = (m_ImageView != null) ? m_ImageView.getViewImage() : null;
        if (m_ButtonUndo != null)
            m_ButtonUndo.setEnabled(cdimage != null && cdimage.getLastUndoable() != null);
        if (m_ButtonRedo != null)
            m_ButtonRedo.setEnabled(cdimage != null && cdimage.getLastRedoable() != null);
    }

    /**
     * Lets the main frame set its selected mode again on this control after an image operation;
     * while it does, m_RefreshMainFrame tells the modes that this is a refresh, not a user switch.
     */
    private void refreshMainFrameMode()
    {
        // The previous value is restored in finally, so a nested call or an exception leaves the
        // flag as it was before.
        if (m_Parent == null)
            return;
        boolean refresh = m_RefreshMainFrame;
        m_RefreshMainFrame = true;
        try
        {
            m_Parent.refreshButtonMode(this);
        }
        finally
        {
            m_RefreshMainFrame = refresh;
        }
    }

    /** shows or hides the image processing toolbar; the stack stays put while it is open */
    public void setIpToolBarVisible(boolean visible)
    {
        // Hiding first closes any adjustment dialog; while the toolbar is open the stack scroll
        // bar is disabled, and hiding enables it again.
        if (m_IpToolBarPanel == null)
            return;
        if (!visible)
            closeAdjustmentDlg();
        m_IpToolBarPanel.setVisible(visible);
        if (m_StackScrollBar != null)
            m_StackScrollBar.setEnabled(!visible);
        revalidate();
        repaint();
    }

    /**
     * Set by the parent around its own mode refresh, the same flag refreshMainFrameMode sets
     * during its call.
     */
    public void setRefreshMainFrame(boolean refreshMainFrame)
    {
        m_RefreshMainFrame = refreshMainFrame;
    }

    /** allows or blocks the image processing operations of the toolbar */
    public void setAllowIPoperations(boolean allow)
    {
        m_AllowIPoperations = allow;
    }

}
