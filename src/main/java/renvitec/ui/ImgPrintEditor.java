/*
 * Opens a modal editor that places patient images and text boxes on printable pages, then prints
 * them, exports them as image files or saves them back as new images. The constructor fills the
 * first page's layout in one of three ways: from the images passed in, by copying the main image
 * frame's arrangement, or by leaving the page empty and showing the overview. It then adds header
 * and footer objects and loads the stored default template. Each page is a list of LayoutObject
 * entries in m_Layouts, and m_Layout points at the current page's list. Printing, exporting,
 * thumbnail and save routines briefly point m_Layout at other pages and render through one of
 * three EditorPane instances. Their m_Printing flags keep those renders from overlapping, and a
 * low-priority background thread rebuilds the current page's thumbnail once edits have paused.
 * Templates are kept as one XML system file that holds a list of documents, each with its pages.
 */
package renvitec.ui;

import java.awt.Frame;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import belsatec.ui.ImageControl;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.CTemplate;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.BufferedImage;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import renvitec.tools.ImagePaintTools;
import sellemex.tools.ImageView;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import ralradex.res.RxText;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import javax.swing.BorderFactory;
import javax.swing.border.Border;
import sytavio.ui.MenuViewItem;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.Iterator;
import java.util.Vector;
import belsatec.printing.RomexisHeader;
import cyrerex.LAFConstants;
import ralradex.types.RxSettings;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImplant;
import java.awt.FontMetrics;
import java.awt.Stroke;
import java.util.Hashtable;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import ralradex.tools.RxTimeTools;
import sellemex.types.CStudyImage;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import belsatec.res.ResBase;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IncrementPanel;
import belsatec.ui.QuickColorChooser;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import java.text.ParseException;
import javax.swing.SwingConstants;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import renvitec.dicom.DicomPrintDlg;
import valroro.types.DcmConstants;
import sellemex.types.CDicomAe;
import sellemex.typesg.ImageInfo;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import javax.swing.ScrollPaneConstants;
import javax.imageio.ImageIO;
import sytavio.radiology.RadiologyController;
import vallanix.tools.LoginDialog;
import sellemex.typesg.Implant;
import javax.swing.BoundedRangeModel;
import belsatec.tools.DbTools;
import belsatec.ui.MultiImageFrame;
import ralradex.typesg.LocalSetting;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import java.util.AbstractList;
import belsatec.archive.ArchiveTools;
import sellemex.types.CStudy;

/**
 * The dialog acts as the overview panel's listener, as the font selector's change listener and as
 * the page source for the DICOM print dialog. All page geometry held in its fields is in
 * millimetres, and EditorPane converts it to pixels only while painting.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage
{
    /**
     * Owner frame. The constructor sizes the dialog to it, and updateSetting uses it as the parent
     * of its error message.
     */
    private Frame m_Owner;
  
    /**
     * Editing fields for the selected object's position, size and border, all in millimetres.
     * setSelected and the drag handlers fill them; posact and m_BorderAction read them back
     * whenever one of them fires.
     */
    private RxTextField m_XField, m_YField, m_WField, m_HField, m_BorderWField, m_BorderHField, m_BorderRField;
    /**
     * Margin fields created in createGUI; updateMargin takes a field like these and writes its
     * value to a local setting.
     */
    private JTextField m_MarginLeftField, m_MarginRightField, m_MarginTopField, m_MarginBottomField;
    private JComboBox m_OrientationCombo;
    private JCheckBox m_ShowSysPrintDlgCB, m_FitToPageCB;
    private Device m_ClientWS;
    /**
     * Local settings. They supply the default client AE title for DICOM printing and the stored
     * values that updateMargin compares against.
     */
    private CLocalSettings m_CLocalSettings;
    /**
     * Server proxy that reads and writes the print_layouts.xml system file and updates local
     * settings.
     */
    private IBaseProxy m_BaseProxy;
    /**
     * Imaging proxy. onSavePrint inserts rendered pages through it, and the DICOM print dialog
     * receives it.
     */
    private IImagingProxy m_ImagingProxy;
    /**
     * When set, a case-history note is written after a confirmed DICOM print.
     */
    private IDentalRecordServices m_DentalRecordServices;


    private boolean m_ScaleEnabled;

    /**
     * Supplies the intraoral image selection that viewSelected adds when it is not in study view.
     */
    private IntraNavigatorState m_IntraNavigatorState;
    private IRxApplication m_App;
    /**
     * Image browser shown below the editor. Its callbacks, imageDblClicked and viewSelected, place
     * images on the current page.
     */
    private ImgOverviewPanel2 m_OverviewPopup;

    /**
     * Patient image context. It feeds the overview, the image lists in viewSelected and the stack
     * DAP search. clear() sets it to null.
     */
    private ImgContext m_ImgContext;
    /**
     * Main viewer frame whose image controls arrangeFrame copies onto the page.
     */
    private MainImageFrame m_MainImageFrame;

	/**
	 * Font chooser. setSelected loads the selected object's font and colours into it, and its
	 * changes come back through fontChanged.
	 */
	private FontSelectorPane ofont;
    /**
     * Module that supplies the DICOM printer AE, the worklist accession number and the 3D implant
     * list, and that receives saved printout images.
     */
    private XRayModule m_Module;
	
	/**
	 * Patient and user. Header fields print patient data, and saved printouts are stored under
	 * this patient and marked as updated by this user.
	 */
	private CPatient m_CPatient;
	private CUser m_CUser;
    
    private AbstractButton m_ButtonShowOverview;	
    private AbstractButton m_ButtonPrintSetup;
    private AbstractButton m_ButtonPrint;	
    private AbstractButton m_ButtonSavePrint;
    private AbstractButton m_ButtonCrop;
    private AbstractButton m_ButtonAddTextBox;
    private AbstractButton m_ButtonAddToothgraphics;
    private AbstractButton m_ButtonAddPage;
    private AbstractButton m_ButtonNextPage;
    private AbstractButton m_ButtonPrevPage;
    private AbstractButton m_ButtonShowAnnotations;
    private AbstractButton m_ButtonShowMeasurements;
    private AbstractButton m_ButtonShowPages;
    private AbstractButton m_ButtonSave;	
    private AbstractButton m_ButtonSelect;	
    private AbstractButton m_ButtonDelete;	
    private AbstractButton m_ButtonZoomIn;
    private AbstractButton m_ButtonZoomOut;	
    private AbstractButton m_ButtonZoomToFit;	
    private AbstractButton m_ButtonClose;	
    private AbstractButton m_ButtonExport;	
    
    /**
     * Page width and height in millimetres. The defaults are A4 landscape; the constructor and
     * onPrintSetup overwrite them.
     */
    protected double m_PageWidth = 297;
    protected double m_PageHeight = 210;
    /**
     * Index into the page-size list, or into the DICOM film-size list in DICOM mode. The value 0
     * means a custom size.
     */
    private int m_PageSize = 2;

    /**
     * An orientation of 1 means landscape: onPrint then uses PageFormat.LANDSCAPE, and
     * onPrintSetup swaps width and height.
     */
    private int m_Orientation = 1;
	
	/**
	 * Millimetres per typographic point (1/72 inch), used to turn font point sizes into page
	 * millimetres. For example, 12 pt becomes 4.23 mm.
	 */
	double m_PointInMM = 0.3527;
    
    /**
     * Page margins in millimetres. The grey guide frame and the header and footer positions are
     * derived from them.
     */
    protected double m_TopMargin     = 10;
    protected double m_BottomMargin  = 10;
    protected double m_LeftMargin    = 10;
    protected double m_RightMargin   = 10;
    
    /**
     * Header and footer band heights in millimetres. 25.4 is one inch, and DICOM mode uses 10.
     */
    protected double m_HeaderHeight   = 25.4;
    protected double m_FooterHeight   = 25.4;
    
    protected boolean m_ShowHeader = true;
    protected boolean m_ShowFooter = true;
    
	private boolean m_EditableHeader = false;
	private boolean m_EditableFooter = false;
	/**
	 * DICOM mode paints pages black, renders to grayscale and sends pages to a film printer
	 * instead of a paper printer.
	 */
	protected boolean m_DICOMMode = false;
	/**
	 * Selects 16-bit grayscale images (TYPE_USHORT_GRAY) in place of 8-bit ones for DICOM renders.
	 */
	private boolean m_DICOM12Bit = false;
    
    /**
     * Whether the text field position setting
     * applies to all text fields or to each text field separately
     */
    boolean m_SelectPosForAll = true;

    /**
     * Stored templates. onSaveLayout writes the whole list, and onShowTemplates lists the entries
     * whose first page matches the current mode.
     */
    LinkedList<ImgPrintEditorDocument> m_Documents = new LinkedList<>();
    /**
     * Page descriptors of the current document. Index i must describe the page whose layout is
     * m_Layouts.get(i); page removal and page adding keep both lists in step.
     */
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<>();
    
    /**
     * All decoded images in memory
     */
    protected final LinkedList<CDecodedImage> m_Images = new LinkedList<>();
    
    /**
     * The layout for a page
     */
    protected LinkedList<LayoutObject> m_Layout = new LinkedList<>();
    
    /**
     * The layout for all pages
     */
    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<>();
    
    /**
     * Page number to print
     */
    private int m_PageNumber;

    /**
     * Document currently being edited. setCurrentDocumentFromStored shares its page list with
     * m_Pages.
     */
    private ImgPrintEditorDocument m_Document;

    private JPanel m_ObjectPanel;

    private JLabel m_ObjectLabel;

	TextPositionSelection m_TextPositionPane;

	JLabel m_TextPositionLabel;

	JLabel m_NotCalibratedLabel;

	JPanel m_InnerProperties;

	/**
	 * Object being edited, or null. Nearly every handler reads it, so any code that clears it must
	 * follow with editorPane.setSelected() to hide the properties panel.
	 */
	LayoutObject m_Selected;

	/**
	 * Editable scale box. Its text is parsed by posact, using Double.parseDouble first and then
	 * the locale DecimalFormat.
	 */
	JComboBox m_ScaleCombo;

	JCheckBox snapToEdges;

	JCheckBox snapToObjects;
	
	JCheckBox scaleWithBox;

	JPanel m_PagesPanel;

	/**
	 * Page thumbnail list. Its image list is kept so that index i shows page i, which is why
	 * updates remove and insert at the page index.
	 */
	ImageList m_PageThumbnails;

	JScrollPane m_PageScroll;

	/**
	 * Screen pane the user edits. The export routine also renders through it, with its printing
	 * flag raised.
	 */
	protected EditorPane editorPane;

	/**
	 * Off-screen pane for small thumbnail renders at 1 dot per millimetre.
	 */
	protected EditorPane editorPane2;

	/**
	 * Off-screen pane for full-resolution output: paper printing, DICOM page images and saved
	 * printouts.
	 */
	protected EditorPane editorPane3;

	/**
	 * Listener on the scale box and the X/Y/W/H fields. It is detached with removeActionListeners
	 * while code writes those fields itself.
	 */
	AbstractAction posact;

	/**
	 * Listener on the border width, height and radius fields, detached and reattached together
	 * with posact.
	 */
	AbstractAction m_BorderAction;

	JSlider m_AlphaSlider;

	JLabel m_AlphaLabel;

	JPanel bgcolor;

	JPanel fgcolor;

	JTable m_ContentTable;

	JCheckBox m_SetForAll;

	JCheckBox m_ShowTextBox;

	/**
	 * Progress dialog shared by print, export and save. Each action creates it before starting its
	 * worker thread, and the worker closes it.
	 */
	ProgressMonitor m_ProgressMonitor;

	JScrollPane m_EditorScroll;

	ContentTablePanel m_ContentPanel;

	/**
	 * Field content codes stored in LayoutObject.m_TextBoxContents. addPar switches on these
	 * values, and each value is also the index of its label in item_strings.
	 */
	final static int FREE_TEXT = 0;
	final static int IMAGE_PARAMETER_DATE = 1; 
	final static int IMAGE_PARAMETER_TIME = 2; 
	final static int IMAGE_PARAMETER_KV = 3; 
	final static int IMAGE_PARAMETER_MA = 4; 
	final static int IMAGE_PARAMETER_S = 5; 
	final static int IMAGE_PARAMETER_DAP = 6; 
	final static int IMAGE_PARAMETER_SCALE = 7; 
	final static int IMAGE_PARAMETER_COMMENT = 8; 
	final static int IMAGE_PARAMETER_EVAL = 9; 
	final static int IMAGE_PARAMETER_DIAGNOSIS = 10; 
	final static int PATIENT_NAME = 11;
	final static int PATIENT_ID = 12;
	final static int PATIENT_DOB = 13;
	final static int HEADER_LOGO_RIGHT = 14;
	final static int HEADER_LOGO_LEFT = 15;
	final static int FOOTER_LOGO = 16;
	final static int HORIZONTAL_RULER = 17;
	final static int PRINT_DATE = 18;
	final static int PRINT_TIME = 19;
	final static int PATIENT_AGE = 20;
	final static int PATIENT_SEX = 21;
	final static int PATIENT_ACCESSION = 22;
	final static int CURRENT_PAGE = 23;
	final static int NUMBER_OF_PAGES = 24;
	final static int IMAGE_TYPE = 25;
	final static int IMAGE_THICKNESS = 26;
	final static int IMAGE_DISTANCE = 27; 
	final static int PATIENT_SSN = 28; 
	
	/**
	 * English labels in content-code order, one per code from 0 to 28.
	 */
	static String english_item_strings[] = {
			"Free Text",
			"Img Date",
			"Img Time",
			"Img Exp kV",
			"Img Exp mA",
			"Img Exp Time",
			"Img Exp DAP",
			"Img Scale(%)",
			"Img Comment",
			"Img Eval",
			"Img Diagnosis",
			"Pat Name",
			"Pat ID",
			"Pat DOB",
			"Logo 1", 
			"Logo 2", 
			"Logo 3", 
			"Ruler",
			"Print Date",
			"Print Time",
			"Pat Age",
			"Pat Sex", 
			"Pat Accession",
			"Cur Page", 
			"No of Pages",
			"Img Type",
			"Slice Thickness",
			"Slice Distance",
			"Pat SSN"
	};
	
	/**
	 * Localised labels indexed by content code. The array must keep the same order and length as
	 * the code constants.
	 */
	static String item_strings[] = {
			ResImg.L_PRINT_EDITOR_LABEL_FREE_TEXT,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_DATE,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_TIME,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_KV,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_MA,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_TIME,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_DAP,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_SCALE,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_COMMENT,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_EVAL, 
			ResImg.L_PRINT_EDITOR_LABEL_IMG_DIAGNOSIS, 
			ResImg.L_PRINT_EDITOR_LABEL_PAT_NAME,
			ResImg.L_PRINT_EDITOR_LABEL_PAT_ID,
			ResImg.L_PRINT_EDITOR_LABEL_PAT_DOB,
			ResImg.L_PRINT_EDITOR_LABEL_LOGO_1, 
			ResImg.L_PRINT_EDITOR_LABEL_LOGO_2, 
			ResImg.L_PRINT_EDITOR_LABEL_LOGO_3, 
			ResImg.L_PRINT_EDITOR_LABEL_RULER,
			ResImg.L_PRINT_EDITOR_LABEL_PRINT_DATE,
			ResImg.L_PRINT_EDITOR_LABEL_PRINT_TIME,
			ResImg.L_PRINT_EDITOR_LABEL_PAT_AGE,
			ResImg.L_PRINT_EDITOR_LABEL_PAT_SEX,
			ResImg.L_PRINT_EDITOR_LABEL_PAT_ACCESSION,
			ResImg.L_PRINT_EDITOR_LABEL_CUR_PAGE,
			ResImg.L_PRINT_EDITOR_LABEL_NO_OF_PAGES,
			ResImg.L_PRINT_EDITOR_LABEL_IMG_TYPE,
			ResImg.L_PRINT_EDITOR_LABEL_SLICE_THICKNESS,
			ResImg.L_PRINT_EDITOR_LABEL_SLICE_DISTANCE,
			ResImg.L_PRINT_EDITOR_LABEL_PAT_SSN
	};
	
	/**
	 * Display order of the item labels, as indices into item_strings
	 */
	static int item_reorder[] = {
			FREE_TEXT,
			IMAGE_PARAMETER_DATE,
			IMAGE_PARAMETER_TIME,
			IMAGE_PARAMETER_KV,
			IMAGE_PARAMETER_MA,
			IMAGE_PARAMETER_S,
			IMAGE_PARAMETER_DAP,
			IMAGE_PARAMETER_SCALE,
			IMAGE_PARAMETER_COMMENT,
			IMAGE_PARAMETER_EVAL,
			IMAGE_PARAMETER_DIAGNOSIS,
			IMAGE_TYPE,
			IMAGE_THICKNESS,
			IMAGE_DISTANCE,
			PATIENT_NAME,
			PATIENT_ID,
			PATIENT_DOB,
			PATIENT_AGE,
			PATIENT_SEX,
			PATIENT_ACCESSION,
			PATIENT_SSN,
			HEADER_LOGO_RIGHT,
			HEADER_LOGO_LEFT,
			FOOTER_LOGO,
			HORIZONTAL_RULER,
			PRINT_DATE,
			PRINT_TIME,
			CURRENT_PAGE,
			NUMBER_OF_PAGES
	};
	
	
	/**
	 * Builds the label list in display order by looking up item_strings through item_reorder. For
	 * example, display slot 11 gets item_strings[25], the image type label. Both arrays hold 29
	 * entries, so every slot is filled.
	 */
	static String[] get_reordered_item_strings() {
		String[] reordered = new String[item_strings.length];
		int c = 0;
		for (int i : item_reorder) {
			reordered[c] = item_strings[i];
			c++;
		}
		return reordered;
	}
	
	/**
	 * Preset scale factors for the scale box and the popup's scale submenu; choosing one sets the
	 * box, which fires posact.
	 */
	String scale_strings[] = {
			"0.5", 
			"1.0", 
			"1.5", 
			"2.0", 
			"2.5", 
			"3.0", 
			"3.5", 
			"4.0", 
			"4.5", 
			"5.0",
	};
	
	/**
	 * The three header and three footer cells. resizeHeaderAndFooter positions them, and
	 * m_HeaderPos or m_FooterPos values 1 to 3 identify them again when a template is loaded.
	 */
	public LayoutObject header1;
	public LayoutObject header2;
	public LayoutObject header3;
	public LayoutObject footer1;
	public LayoutObject footer2;
	public LayoutObject footer3;
    
    /**
     * STL File Splitter object
     */
    private STLSplitter m_STLSplitter;

	/**
	 * Polling thread that watches the current page for edits every two seconds and starts
	 * updateWaiter to re-render that page's thumbnail.
	 */
	Thread thumbUpdater;

	/**
	 * Debounce thread. It waits until no new edit has been seen for a polling cycle, then calls
	 * updateCurrentThumbnail. Set to null when finished or cancelled.
	 */
	Thread updateWaiter;

	/**
	 * Cloned snapshot of m_Layout that checkForLayoutChanges compares against. changePage and the
	 * polling thread refresh it.
	 */
	LinkedList<LayoutObject> lastlist;
    
	@Override
	protected int getHelpCode() 
	{
		return 430;
	}
                
                /**
                 * Builds the editor in a fixed order. It stores the services, picks page defaults
                 * for the mode, creates the overview, calls createGUI, which needs the overview
                 * and m_App, sizes the dialog to its owner and fills the first layout. It then
                 * adds header and footer objects, loads the stored default template, starts the
                 * thumbnail thread and installs a Page Up/Down key hook.
                 */
                public ImgPrintEditor(Frame owner, Component source, Device clientWorkstation, IBaseProxy baseProxy, 
                					IImagingProxy imagingProxy, IDentalRecordServices dentalRecordServices, CLocalSettings clocalSettings,  
                					boolean DICOMmode, IRxApplication app, IntraNavigatorState intrastate, 
                					ImgContext imgcontext, MainImageFrame mainimageframe, XRayModule module, 
                					CPatient cpatient, CUser cuser, final LinkedList<CDecodedImage> cdimages, STLSplitter stlSplitter){
                    super(owner, ResImg.L_PRINT_EDITOR, true, false);
                    
                    m_Owner = owner;
                    m_Module = module;
                    m_ClientWS = clientWorkstation;
                                      
                    m_BaseProxy = baseProxy;
                    m_ImagingProxy = imagingProxy;
                    m_DentalRecordServices = dentalRecordServices;
                    m_CLocalSettings = clocalSettings;
                    m_DICOMMode = DICOMmode;
                    
                    m_App = app;
                    m_IntraNavigatorState = intrastate;
                    m_ImgContext = imgcontext;
                    m_MainImageFrame = mainimageframe;
                    
                    
                    m_CPatient = cpatient;
                    m_CUser = cuser;
                    m_STLSplitter = stlSplitter;
                    // DICOM defaults: a 10 by 14 inch film (254 by 355.6 mm) with 10 mm margins, a
                    // 10 mm header and no footer.
                    if (m_DICOMMode) {
                    		m_PageWidth  = 254; // 10*25.4 10 inches
            	    		  m_PageHeight = 355.6; // 14*25.4
            	    		  m_PageSize = 2;
                    		m_Orientation = 1;
                    	m_TopMargin = m_BottomMargin = m_LeftMargin = m_RightMargin = 10;
                    	m_HeaderHeight = 10;
                    	m_FooterHeight = 10;
                    	
                    	m_ShowFooter = false;
                    	m_ShowHeader = true;
                  } else {
                  	  m_PageWidth  = 297; // A4 DIN landscape
        	    		  m_PageHeight = 210;
        	    		  m_PageSize = 2;
        	    		  m_Orientation = 1;
                  	m_TopMargin = m_BottomMargin = m_LeftMargin = m_RightMargin = 10;
                  m_HeaderHeight = 25.4;
                  m_FooterHeight = 25.4;
                  
                  m_ShowFooter = true;
                  m_ShowHeader = true;
                  }
                    
                    
                   // Overview subclass that keeps the height of m_MinimumSize but asks for a width
                   // of 1000 and allows up to 2000 pixels, so the editor above keeps most of the
                   // height.
                   m_OverviewPopup = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, null, true, true){
                        public Dimension getMaximumSize(){
                            Dimension d = new Dimension(m_MinimumSize);
                            d.width = 2000;
                            return d;
                        }
                        public Dimension getPreferredSize(){
                            Dimension d = new Dimension(m_MinimumSize);
                            d.width = 1000;
                            return d;
                        }
                    };
                    
                    // The overview starts empty and is loaded only when the context reports its
                    // images as loaded.
                    m_OverviewPopup.clearImages();
                    
                    createGUI();
                    
                    Dimension scrd = m_Owner.getSize();
                    Rectangle bounds = new Rectangle(0,0,scrd.width, scrd.height);
                    setSize(scrd);
                    setLocationRelativeTo(owner);
                    setResizable(true);
                    
                    if ((m_ImgContext != null) && (m_ImgContext.imagesLoaded())) {
            	    				m_OverviewPopup.setImages(m_ImgContext, true);
                       
                    }
                    
                    // Explicit image list. Each image becomes an uncropped object, shifted 30 mm
                    // further right and down than the previous one, so the third image starts 60
                    // mm off. checkPosition runs against the objects already placed before each
                    // addition.
                    if ((cdimages != null) && (!cdimages.isEmpty())) {
                    	int inc = 0;
                    	for (CDecodedImage cdi : cdimages) {
                    		LayoutObject lo = new LayoutObject(cdi, this);
                    		lo.m_X+=inc;
                    		lo.m_Y+=inc;
                    		lo.m_CropRec = new Rectangle2D.Double(0,0,cdi.getWidth(),cdi.getHeight());
                    		lo.checkPosition(m_Layout);
                    		m_Layout.add(lo);
                    		inc+=30;
                    	}
                    	m_OverviewPopup.setVisible(false);
                    	m_ButtonShowOverview.setSelected(false);
                    } else if (m_MainImageFrame.getImageList().isEmpty()) {
                    	m_OverviewPopup.setVisible(true);
                    	m_ButtonShowOverview.setSelected(true);
                    } else {
                    	m_OverviewPopup.setVisible(false);
                    	m_ButtonShowOverview.setSelected(false);
                    	
                    	Dimension dim = m_MainImageFrame.m_ImagePanel.getSize();
                    	// Horizontal stretch that maps the viewer's panel aspect onto the content
                    	// area. For example, A4 landscape gives 277 by 159.2 mm, a ratio of 1.74,
                    	// and a 1000 by 800 pixel panel then gives 1.74 times 0.8, about 1.39.
                    	// Only the header and footer heights are subtracted vertically here.
                    	double aspectRatio = ((m_PageWidth-m_LeftMargin-m_RightMargin)/(m_PageHeight-m_FooterHeight-m_HeaderHeight)) * (((double)dim.height)/((double)dim.width));
                    	
                    	
                    	// if in Study mode, take default study aspect ratio
                    	if (m_MainImageFrame.isInStudyMode()) aspectRatio = CTemplate.getDefaultAspectRatio();
                    	
                    	
                    	LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
              			
                           for (CDecodedImage cdimage : m_MainImageFrame.getImageList()) {
                                  if (cdimage != null) {
                                  	images.add(cdimage);
                                  }
                              }

                           
							// When images of several types are mixed, a maxPixelSize of -1 tells
							// arrangeFrame not to bring them to one common pixel size.
							int numImageTypes = CDecodedImage.getNumImageTypes(images);
                    	
                          	double maxPixelSize = m_MainImageFrame.getMaxPixelSize_mm();
		                          	if (numImageTypes > 1) {
		                          		 maxPixelSize = -1;
                           }
                    	
                    	
                    	// If any control is not showing, the viewer has one image maximised. That
                    	// image is added alone through imageDblClicked, and maximized ends up as
                    	// the last showing control.
                    	boolean hidden = false;
                    	ImageControl maximized = null;
                    	for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
                    		if (!ctrl.isShowing()) {
                    			hidden = true;
                    		} else {
                    			maximized = ctrl;
                    		}
                    	}
                    	
                    	if (!hidden) {
				    					arrangeFrame(aspectRatio, maxPixelSize, 0, 0, m_MainImageFrame.m_UsePrintCrop);
                    	} else {
                    		if (maximized != null) imageDblClicked(maximized.getImageView().getViewImage());
                    	}
                    }
                   
                    // Header and footer objects are appended after the images, so they come later
                    // in the list and are painted on top. The log line subtracts those six objects
                    // from the count.
                    resetHeader();
                    resetFooter();
                    resizeHeaderAndFooter();
                    System.out.println("ImgPrintEditor:incoming images:"+(m_Layout.size()-6));
                    
                    // May replace the freshly built page with the stored default template and
                    // redistribute the images into its slots.
                    readLayouts();
                    
                    // While the pages panel is hidden the thread only sleeps. Once it is visible,
                    // each two-second pass compares the page with the snapshot. A change
                    // re-snapshots and raises waitingToUpdateFlag, and a quiet pass clears it,
                    // which releases the waiter to render.
                    thumbUpdater = new Thread(new Runnable(){
                        public void run() {
                            try {
                                
                                while (true){
					                    if (m_PagesPanel.isShowing()==false) {
					                        Thread.sleep(2000);
					                        continue;
					                    }
					                    
					                    // The first visible pass only records the snapshot, so
					                    // opening the panel does not count as an edit.
					                    if (lastlist == null) {
					                    	lastlist = new LinkedList<LayoutObject>();
					                    	for (LayoutObject lo : m_Layout) lastlist.add((LayoutObject) lo.clone());
					                    }
					                    
					                    boolean diff = checkForLayoutChanges();
					                    
					                    if (diff) {
					                    	// Changes made during a drag-and-drop or while another
					                    	// render holds cancelUpdateFlag are folded into the
					                    	// snapshot without starting a thumbnail job.
					                    	if ((editorPane.m_Dropping) || (cancelUpdateFlag)) {
					                    		if (updateWaiter != null) updateWaiter.interrupt();
					                    		updateWaiter = null;
					                    		diff = false;
					                    		lastlist = new LinkedList<LayoutObject>();
						                    	for (LayoutObject lo : m_Layout) lastlist.add((LayoutObject) lo.clone());
					                    	}
					                    	
					                    }
					                    
					                    if (diff) {
					                    	lastlist = new LinkedList<LayoutObject>();
					                    	for (LayoutObject lo : m_Layout) lastlist.add((LayoutObject) lo.clone());
					                    
					                    	// The flag records that this pass saw an edit. The
					                    	// next pass without changes clears it at the else
					                    	// branch below, which lets the waiter proceed.
					                    	waitingToUpdateFlag = true;			                 
						                    if (updateWaiter == null) {
						                    	updateWaiter = new Thread(new Runnable(){
						                    		public void run() {
						                              try {
						            			            		boolean go = false;
						    			                    // The waiter checks every second. It exits as soon
						    			                    // as a cancel is raised and renders only after the
						    			                    // polling thread has cleared the flag.
						    			                    while (!go) {
						    			                    	if (cancelUpdateFlag) {
						    			                    		updateWaiter = null;
					                    									return;
						    			                    	}
						                                if (waitingToUpdateFlag) Thread.sleep(1000);
						                                else go = true;
						                            }
							                          
						                            try {
						                                updateCurrentThumbnail();
						                            } catch (Exception exx) {
						                                exx.printStackTrace(System.out);
						                                // If rendering throws, the screen pane's painting
						                                // flag is reset so it does not stay raised.
						                                if (editorPane.m_Painting) editorPane.m_Painting = false;
						                     			}
						                            
						                            updateWaiter = null;
					                    			} catch (Exception ex) {
					                        		System.out.println("ImgPrintEditor:updateWaiter:interrupted:"+ex);
					                        	}
					                    		}
					                    	});
					                    	updateWaiter.setPriority(Thread.MIN_PRIORITY);
					                    	updateWaiter.start();     
						                    }      
					                    	
						                } else {
						                	waitingToUpdateFlag = false;
						                }
						                Thread.sleep(2000);
                                }
                            } catch (Exception e){
                            	// onOK and onCancel interrupt the thread, which lands here and
                            	// ends the loop.
                            	if (e instanceof InterruptedException) {
                            		System.out.println("ImgPrintEditor:thumbUpdater:interrupted:"+e);
                            	} else {
                            		e.printStackTrace(System.out);
                            	}
                            }
                        }
                    });
                    thumbUpdater.setPriority(Thread.MIN_PRIORITY);
                    thumbUpdater.start();
                    
                    // Global key hook: Page Up and Page Down switch pages and are consumed while
                    // the dialog is visible. The first key press after the dialog is gone
                    // unregisters the hook.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                    	    new KeyEventDispatcher() {
                    	        public boolean dispatchKeyEvent(KeyEvent ke) {
                    	        	
                    	        		if ((ke.getID() == KeyEvent.KEY_PRESSED)) {
                    	        			if (isShowing()) {
                    	        		
	                    	        			if (((ke.getKeyCode() == KeyEvent.VK_PAGE_UP))) {
	                    	        				onPrevPage();
	                    	        				return true;
	                    	        			} else if ((ke.getKeyCode() ==  KeyEvent.VK_PAGE_DOWN)) {
	                    	        				onNextPage();
	                    	        				return true;
	                    	        			}
                    	        			} else {
                    	        				System.out.println("ImgPrintEditor:keyEventDispatcher:removing");
                    	        				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
                    	        			}
                    	            }
                    	        		return false;
                    	        }
                    });
                    
                }
                
                /**
                 * Iterates over a copy of the page because addCustomTextLayoutObject appends to
                 * m_Layout during the loop. Each findings box is centred horizontally on its image
                 * and placed one fifth of the image height down. For example, an image at X 20
                 * with width 100 and a 55.4 mm box gives a box X of 42.3.
                 */
                public void addRadiologicalFindingsToLayout() {
                	try {
	                	LinkedList<LayoutObject> curObjects = new LinkedList<LayoutObject>(m_Layout);
	                	for (LayoutObject origObj : curObjects) {
	                		CDecodedImage cdimage = origObj.m_Image;
	                		if (cdimage != null) {
	                			CImage cimage = cdimage.getCImage();
	                			
	                			String diag = getRadiologicalFindings(cimage);
	                			if ((diag != null) && (diag.trim().length() > 0)) {
	                				LayoutObject textObj = addCustomTextLayoutObject(diag);
	                				
	                				textObj.m_X = origObj.m_X+(origObj.m_Width/2) - (textObj.m_Width/2);
	                				textObj.m_Y = origObj.m_Y+(origObj.m_Height/5);
	                			}
	                		}
	                	}
                	} catch (Exception e) {
                		 RxLogWriter.writeLogMsg("ImgPrintEditor: addRadiologicalFindingsToLayout: exception: ", e);
                                e.printStackTrace();
                	}
                }
                
                /**
                 * Volatile because the UI thread, the polling thread and the waiter thread all
                 * read and write these flags.
                 */
                volatile boolean waitingToUpdateFlag = false;
                /**
                 * Raised by every render routine for its duration. The polling thread and the
                 * waiter back off while it is set.
                 */
                volatile boolean cancelUpdateFlag = false;
                
                /**
                 * Compares by position using LayoutObject.equals, so a reordering counts as a
                 * change. A different size always counts as a change, and with no snapshot yet the
                 * result is false.
                 */
                private boolean checkForLayoutChanges() {
                		int m = m_Layout.size();
                	
                		boolean diff = false;
                    
                    if (lastlist == null) return false;
                    
                    if (m == lastlist.size()) {
                    	for (int i = 0;i < m;i++) {
                    		LayoutObject stored = lastlist.get(i);
                    		LayoutObject current = m_Layout.get(i);
                    		
                    		if (!stored.equals(current)) {
                    			diff = true;
                    			break;
                    		}
                    	}
                    } else diff = true;

                    return diff;
                }
                
                /**
                 * Replaces the three header objects. The old ones are removed first so repeated
                 * calls do not pile up objects. Both branches end with fresh objects appended to
                 * the end of m_Layout.
                 */
                protected void resetHeader() {
                	if (m_DICOMMode) {
                		
                		m_HeaderHeight = 10;
                		
                		if ((header1 != null) && (m_Layout.contains(header1))) m_Layout.remove(header1);
                      if ((header2 != null) && (m_Layout.contains(header2))) m_Layout.remove(header2);
                      if ((header3 != null) && (m_Layout.contains(header3))) m_Layout.remove(header3);
                      
                		header1 = new LayoutObject(null, this);
                		header2 = new LayoutObject(null, this);
                		header3 = new LayoutObject(null, this);
                		
                		m_Layout.add(header1);
                		m_Layout.add(header2);
                		m_Layout.add(header3);			
                		
                		// DICOM header: name, free text, date of birth, free text and ID (codes
                		// 11, 0, 13, 0, 12) in one cell. The custom texts are appended after each
                		// value, so the name is followed by a comma, and a line break follows the
                		// date of birth.
                		header1.m_TextBoxContents = new int[] {11, 0, 13, 0, 12};
                		
                		header1.m_CustomTexts = new String[]{",","","","ID",""};
                		
                		header1.m_TextBoxLineBreaks = new boolean[] {false, false, true, false, false};				
                		// Position 2 has no case in paintInner's placement switch, so the text
                		// starts at the object's top-left corner.
                		header1.m_TextBoxPos = new int[] {2,2,2,2,2};
                		
                		header1.m_Font = header1.m_Font.deriveFont(Font.PLAIN, 10f);
                		
                		header1.m_Background = null;  
                		header1.m_Foreground = Color.WHITE;
                		
                		header1.m_Editable = m_EditableHeader;
                       header2.m_Editable = m_EditableHeader;
                       header3.m_Editable = m_EditableHeader;
                       
                		
                	} else {
		                m_HeaderHeight = 25.4;
		                if ((header1 != null) && (m_Layout.contains(header1))) m_Layout.remove(header1);
		                if ((header2 != null) && (m_Layout.contains(header2))) m_Layout.remove(header2);
		                if ((header3 != null) && (m_Layout.contains(header3))) m_Layout.remove(header3);
		                header1 = new LayoutObject(null, this);
		                header2 = new LayoutObject(null, this);
		                header3 = new LayoutObject(null, this);
		                m_Layout.add(header1);
		                m_Layout.add(header2);
		                m_Layout.add(header3);
		                
		                // Paper header: the left cell shows code 15, which paintInner draws as the
		                // client logo image. This relies on the new object's default content array
		                // having at least one entry.
		                header1.m_TextBoxContents[0] = 15;
		                header1.m_TextBoxPos = new int[]{2};
		                
		                // The middle cell holds a bold 16-point patient block, with DOB and ID
		                // prefixes appended after fields, at position 12, which paintInner centres
		                // on the cell.
		                header2.m_TextBoxContents = new int[] {11, 0, 13, 0, 12};
		                
		                header2.m_CustomTexts = new String[]{"","DOB:","","ID:"," "};
		                
		                header2.m_TextBoxLineBreaks = new boolean[] {true, false, true, false, false};				
		    			header2.m_TextBoxPos = new int[] {12,12,12,12,12};
		    			
		                header2.m_Font = header2.m_Font.deriveFont(Font.BOLD, 16f);
		                
		                header2.m_Background = null; 
		                
		                // The right cell shows code 14, drawn as the second logo image, at
		                // position 4, right-aligned inside the top.
		                header3.m_TextBoxContents[0] = 14;
		                header3.m_TextBoxPos = new int[]{4};
		                
		                header1.m_Editable = m_EditableHeader;
		                header2.m_Editable = m_EditableHeader;
		                header3.m_Editable = m_EditableHeader;
	                
                	}
 		               		
                	// These numbers let setCurrentPageFromStored find the header cells again in a
                	// loaded template.
                	header1.m_HeaderPos = 1;
 		               header2.m_HeaderPos = 2;
 		               header3.m_HeaderPos = 3;
                }
                
                /**
                 * Also rebuilds three footer objects in DICOM mode even though the footer is
                 * hidden, so the footer fields are never null afterwards. Only the paper footer's
                 * first cell gets content, code 16.
                 */
                protected void resetFooter() {
                	if (m_DICOMMode) { 			
            			m_FooterHeight = 10;
            			m_ShowFooter = false;
            			if ((footer1 != null) && (m_Layout.contains(footer1))) m_Layout.remove(footer1);
                   			      if ((footer2 != null) && (m_Layout.contains(footer2))) m_Layout.remove(footer2);
                   			      if ((footer3 != null) && (m_Layout.contains(footer3))) m_Layout.remove(footer3);
                   			      footer1 = new LayoutObject(null, this);
                   			      footer2 = new LayoutObject(null, this);
                   			      footer3 = new LayoutObject(null, this);
                   			      m_Layout.add(footer1);
                   			      m_Layout.add(footer2);
                   			      m_Layout.add(footer3);	
                		} else {
	                		m_FooterHeight = 25.4;
	                		if ((footer1 != null) && (m_Layout.contains(footer1))) m_Layout.remove(footer1);
	                		if ((footer2 != null) && (m_Layout.contains(footer2))) m_Layout.remove(footer2);
	                		if ((footer3 != null) && (m_Layout.contains(footer3))) m_Layout.remove(footer3);
	                		footer1 = new LayoutObject(null, this);
	                		footer2 = new LayoutObject(null, this);
	                		footer3 = new LayoutObject(null, this);
	                		m_Layout.add(footer1);
	                		m_Layout.add(footer2);
	                		m_Layout.add(footer3);
	             
	                		footer1.m_TextBoxContents[0] = 16;
	                			      
	                		footer1.m_Editable = m_EditableFooter;
	                    	footer2.m_Editable = m_EditableFooter;
	                    	footer3.m_Editable = m_EditableFooter;
                		}
                         footer1.m_FooterPos = 1;
	                      footer2.m_FooterPos = 2;
	                      footer3.m_FooterPos = 3;
                }
                
                /**
                 * Divides the content width into three equal cells for both bands. For A4
                 * landscape each cell is 92.33 mm wide, at X 10, 102.33 and 194.67; headers sit at
                 * Y 10 and footers at 210 - 10 - 25.4 = 174.6.
                 */
                private void resizeHeaderAndFooter() {
                	double hw = (m_PageWidth-m_LeftMargin-m_RightMargin)/3;
                    if (header1 != null) {
                    	  	header1.m_X = m_LeftMargin;
                        header1.m_Y = m_TopMargin;
                        header1.m_Width = hw;
                        header1.m_Height = m_HeaderHeight;
                    }
                    if (header2 != null) {
                    	  header2.m_X = m_LeftMargin+hw;
                        header2.m_Y = m_TopMargin;
                        header2.m_Width = hw;
                        header2.m_Height = m_HeaderHeight;
                    }
                    if (header3 != null) {
                    	  header3.m_X = m_LeftMargin+hw+hw;
                        header3.m_Y = m_TopMargin;
                        header3.m_Width = hw;
                        header3.m_Height = m_HeaderHeight;
                    }
                    if (footer1 != null) {
                    	  footer1.m_X = m_LeftMargin;
                        footer1.m_Y = m_PageHeight-m_BottomMargin-m_FooterHeight;
                        footer1.m_Width = hw;
                        footer1.m_Height = m_FooterHeight;
                    }
                    if (footer2 != null) {
                    	  footer2.m_X = m_LeftMargin+hw;
                        footer2.m_Y = m_PageHeight-m_BottomMargin-m_FooterHeight;
                        footer2.m_Width = hw;
                        footer2.m_Height = m_FooterHeight;
                    }
                    if (footer3 != null) {
                    	  footer3.m_X = m_LeftMargin+hw+hw;
                        footer3.m_Y = m_PageHeight-m_BottomMargin-m_FooterHeight;
                        footer3.m_Width = hw;
                        footer3.m_Height = m_FooterHeight;
                    }
                }

	/**
	 * Copies the main viewer's layout onto the page in three passes over the same controls,
	 * skipping the same empty ones, so rects[i] and images[i] stay paired. Pass one measures the
	 * screen rectangles and the smallest fit scale. Pass two magnifies the rectangles and aligns
	 * the rendered images. Pass three converts pixels to page millimetres with one scale and
	 * centres the result in the content area.
	 */
	public void arrangeFrame(double widthScale, double maxPixelSize, int numHeaderPixels, int numFooterPixels, boolean usePrintCrop) {
		Dimension ipSize = m_MainImageFrame.m_ImagePanel.getSize();
		Point ipLoc = m_MainImageFrame.m_ImagePanel.getLocationOnScreen();
		Rectangle[] rects = new Rectangle[m_MainImageFrame.m_ImageControls.size()];
		Rectangle[] images = new Rectangle[m_MainImageFrame.m_ImageControls.size()];
		BufferedImage image;
		double scale;
		double scaleX;
		double scaleY;
		double minScale = 1d;
		double imageWidth;
		double imageHeight;
		double pixelSize_mm;
		int nRect = 0;
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage = null;
			if (view != null && (cdimage = view.getViewImage()) != null) {
				// Control position relative to the image panel. Only x and width are stretched by
				// widthScale; the int fields truncate after each compound multiplication.
				Point pt = new Point(ctrl.getLocationOnScreen());
				pt.x -= ipLoc.x;
				pt.y -= ipLoc.y;
				pt.x *= widthScale;
				Dimension dim = new Dimension(ctrl.getSize());
				dim.width *= widthScale;

				// A 2-pixel inset on every side keeps the control's frame out of the measured
				// area.
				pt.x+=2;
				pt.y+=2;
				dim.width-=4;
				dim.height-=4;

				rects[nRect++] = new Rectangle(pt.x,pt.y,dim.width,dim.height);
				if (usePrintCrop)
					image = cdimage.getCropImage(false);
				else
					image = cdimage.getDisplayImage(false);
				imageWidth = image.getWidth();
				imageHeight = image.getHeight();
				scale = -1d;
				// With a common pixel size, a finer image is shrunk in proportion. For example,
				// 0.05 mm pixels against a 0.1 mm maximum gives scale 0.5, so 2000 pixels are
				// treated as 1000.
				if (maxPixelSize > 0d) {
					pixelSize_mm = cdimage.getCImage().getPixelSize_mm();
					if (pixelSize_mm > 0d && pixelSize_mm < maxPixelSize) {
						scale = pixelSize_mm / maxPixelSize;
						if (scale > 1d / 1000d) {
							imageWidth = (int) (imageWidth * scale);
							imageHeight = (int) (imageHeight * scale);
						}
					}
				}
				scaleX = dim.width / imageWidth;
				scaleY = dim.height / imageHeight;
				scale = Math.min(scaleX, scaleY);
				// minScale starts at 1 and only decreases, so magn is never below 1. For example,
				// a 2000-pixel image in a 400-pixel rectangle gives 0.2, so magn is 5 and
				// rectangles grow to image resolution.
				if (scale > 0d && scale < minScale) minScale = scale;
			}
		}
		double magn = 1d / minScale;
		// Start values of the bounding box around all aligned images, narrowed in the loop below.
		int xmin = 4095;
		int ymin = 4095;
		int xmax = 0;
		int ymax = 0;
		Rectangle rect = null;
		Rectangle viewImageR = null;
		ImageView paintView = null;
		nRect = 0;
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage = null;
			if (view != null && (cdimage = view.getViewImage()) != null) {
				rect = rects[nRect];
				rect.x *= magn;
				rect.y *= magn;
				rect.width *= magn;
				rect.height *= magn;
				
				int alignX = view.getAlignmentX();
				int alignY = view.getAlignmentY();
				
				paintView = new ImageView(cdimage);
				paintView.updateImplants(view.getImplants());

				// Renders the image with the implants shown in the viewer at the common pixel
				// size, cropped when print crop is on. Its pixel size decides the alignment and
				// the bounding box.
				BufferedImage viewImage = ImagePaintTools.getPaintedImage(
						cdimage,
						paintView,
						maxPixelSize,
						12,
						false,
						usePrintCrop,
						!m_DICOMMode,
						false);
				
				int w = viewImage.getWidth();
				int h = viewImage.getHeight();
				viewImageR = new Rectangle(0,0,w,h);
				images[nRect] = viewImageR;
				nRect++;
				int deltaX = 0;
				int deltaY = 0;
				// alignment 1 = left/top, 2 = right/bottom, otherwise centered
				if (rect.width > w) {
					if (alignX == 1) deltaX = 0;
					else if (alignX == 2) deltaX = rect.width - w;
					else deltaX = (rect.width - w)/2;
				}
				if (rect.height > h) {
					if (alignY == 1) deltaY = 0;
					else if (alignY == 2) deltaY = rect.height - h;
					else deltaY = (rect.height - h)/2;
				}
				rect.x += deltaX;
				rect.y += deltaY;
				if (rect.x < xmin) xmin = rect.x;
				if (rect.y < ymin) ymin = rect.y;
				
				int xright = rect.x + viewImage.getWidth();
				if (xright > xmax) xmax = xright;
				
				int ybottom = rect.y + viewImage.getHeight();
				if (ybottom > ymax) ymax = ybottom;
			}
		}
		// After the subtraction below, width and height equal the images' bounding box, plus a
		// 4-pixel margin and any reserved header and footer pixels.
		int width = (int) (ipSize.width * widthScale * magn);
		int height = (int) (ipSize.height * magn);
		int deltaWidth = width - (xmax - xmin);
		int deltaHeight = height - (ymax - ymin);

		width -= deltaWidth;
		height -= deltaHeight;
		width += 4;
		height += numHeaderPixels + numFooterPixels + 4;
		double mmperpixelw = (m_PageWidth - m_LeftMargin - m_RightMargin) / width;
		double mmperpixelh = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight)/ height;

		// One uniform scale fits the bounding box, measured in millimetres at the largest pixel
		// size, into the content area. For example, 3000 by 2000 pixels at 0.1 mm give 300 by 200
		// mm; A4 landscape's 277 by 139.2 mm content gives scales 0.923 and 0.696, so 0.696 is
		// used.
		pixelSize_mm = m_MainImageFrame.getMaxPixelSize_mm();
		scaleX = (m_PageWidth - m_LeftMargin - m_RightMargin)
						/ (width * pixelSize_mm);

		scaleY = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight)
						/ (height * pixelSize_mm);

		scale = Math.min(scaleX, scaleY);

		// Centring offsets. In the example above, the horizontal offset is (277 - 300 * 0.696) /
		// 2, about 34 mm.
		double xoff = (m_PageWidth - m_LeftMargin - m_RightMargin - (width * pixelSize_mm * scale)) / 2d;
		double yoff = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight - (height * pixelSize_mm * scale)) / 2d;
		nRect = 0;
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view == null || view.getViewImage() == null) continue;
			rect = rects[nRect];
			// Rectangle positions become relative to the bounding box's top-left before conversion
			// to millimetres.
			rect.x -= xmin;
			rect.y -= ymin;
			rect.y += numHeaderPixels;
			viewImageR = images[nRect];
			nRect++;
			LayoutObject lo = new LayoutObject(view.getViewImage(), this);
			m_Layout.add(lo);
			
			double pagewidth = width;
			double imagewidth = viewImageR.getWidth() * pixelSize_mm * scale;
			double imageheight = viewImageR.getHeight() * pixelSize_mm * scale;
			Rectangle precrop;
			// With print crop on, the image's own crop rectangle is used and flagged as existing;
			// otherwise the whole rendered image is used.
			if (usePrintCrop) {
				precrop = lo.m_Image.getCropRectangle();			
				lo.m_ExistingCrop = true;
			}
			else precrop = new Rectangle(0,0,viewImageR.width,viewImageR.height);
			lo.m_CropRec = new Rectangle2D.Double(precrop.x, precrop.y, precrop.width, precrop.height);
			
			double actualw = lo.m_PixelSize_mm * lo.m_CropRec.getWidth();
			double actualh = lo.m_PixelSize_mm * lo.m_CropRec.getHeight();
			
			// Page position equals the pixel offset times pixel size and scale, plus the left or
			// top margin (and header), plus the centring offset.
			lo.m_X = (pixelSize_mm * rect.x * scale) + m_LeftMargin + xoff;
			lo.m_Y = (pixelSize_mm * rect.y * scale) + m_TopMargin + m_HeaderHeight + yoff;
			// Chooses the object scale so that the crop, at the object's own pixel size, covers
			// the rendered image's size on paper. The larger of the two ratios is used.
			lo.m_Scale = Math.max(imagewidth / actualw, imageheight / actualh);

			lo.m_Width = lo.m_PixelSize_mm * lo.m_CropRec.getWidth() * lo.m_Scale;
			lo.m_Height = lo.m_PixelSize_mm * lo.m_CropRec.getHeight() * lo.m_Scale;
			lo.m_ShowAnnotations = ctrl.getImageView().getShowAnnotationsMode();
			lo.m_ShowMeasurements = ctrl.getImageView().getShowMeasurementsMode();
		}
	}

	/**
	 * Stops both background threads before clear() drops the fields they use, then disposes the
	 * dialog. onOK below does the same.
	 */
	@Override
	public void onCancel() {
		if (thumbUpdater != null)
			thumbUpdater.interrupt();
		if (updateWaiter != null)
			updateWaiter.interrupt();
		clear();
		dispose();
	}

	@Override
	public void onOK() {
		if (thumbUpdater != null)
			thumbUpdater.interrupt();
		if (updateWaiter != null)
			updateWaiter.interrupt();
		clear();
		dispose();
	}

	/**
	 * Releases decoded pixels and nulls nearly every reference so the dialog's large images can be
	 * collected. No method that touches these fields may run afterwards, which is why the threads
	 * are interrupted before this is called.
	 */
	private void clear() {
		for (CDecodedImage cdi : m_Images) {
			cdi.setImage(null);
		}
		if (m_Selected != null)
		m_Selected.m_Image = null;
		if (m_ContentPanel != null) {
			m_ContentPanel.m_ContentTable = null;
			m_ContentPanel.m_Selected = null;
			m_ContentPanel.m_TableModel = null;
		}
		lastlist = null;
		m_OverviewPopup = null;
		m_ImgContext = null;
		m_MainImageFrame = null;

		m_IntraNavigatorState = null;
		m_DentalRecordServices = null;
		m_Layout = null;
		m_Layouts = null;
		m_Selected = null;
		m_ContentPanel = null;
		m_ContentTable = null;
		m_InnerProperties = null;
		m_ShowTextBox = null;
		m_SetForAll = null;
		m_ProgressMonitor = null;
		m_ObjectPanel = null;
		m_ObjectLabel = null;
		m_TextPositionPane = null;
		m_TextPositionLabel = null;
		m_NotCalibratedLabel = null;
		m_InnerProperties = null;
		m_Selected = null;
		m_ScaleCombo = null;
		 snapToEdges = null;
		 snapToObjects = null;
		 scaleWithBox = null;
		m_PagesPanel = null;
		m_PageThumbnails = null;
		m_PageScroll = null;
		editorPane = null;
		editorPane2 = null;
		editorPane3 = null;
		posact = null;
		m_BorderAction = null;
		m_AlphaSlider = null;
		m_AlphaLabel = null;
		bgcolor = null;
		fgcolor = null;
		m_ContentTable = null;
		m_SetForAll = null;
		m_ShowTextBox = null;
		m_ProgressMonitor = null;
		m_EditorScroll = null;
		m_ContentPanel = null;


		m_Owner = null;

		m_XField = null;
		m_YField = null;
		m_WField = null;
		m_HField = null;
		m_BorderWField = null;
		m_BorderHField = null;
		m_BorderRField = null;
	
		m_ClientWS = null;
		m_CLocalSettings = null;
		m_BaseProxy = null;
		m_ImagingProxy = null;
		m_DentalRecordServices = null;
		m_IntraNavigatorState = null;
		m_App = null;
		m_OverviewPopup = null;
		m_ImgContext = null;
		m_MainImageFrame = null;
		ofont = null;

		m_Module = null;	
		m_CPatient = null;
		m_CUser = null;
		
		m_ButtonShowOverview = null;
		m_ButtonPrintSetup = null;
		m_ButtonPrint = null;
		m_ButtonSavePrint = null;
		m_ButtonCrop = null;
		m_ButtonAddTextBox = null;
		m_ButtonAddToothgraphics = null;
		m_ButtonAddPage = null;
		m_ButtonNextPage = null;
		m_ButtonPrevPage = null;
		m_ButtonShowAnnotations = null;
		m_ButtonShowMeasurements = null;
		m_ButtonShowPages = null;
		m_ButtonSave = null;
		m_ButtonSelect = null;
		m_ButtonDelete = null;
		m_ButtonZoomIn = null;
		m_ButtonZoomOut = null;
		m_ButtonZoomToFit = null;
		m_ButtonClose = null;
		m_ButtonExport = null;

	}

	/**
	 * Small popup that follows a drag over the page thumbnails and names the send or copy target.
	 */
	class HelpPopup extends JPopupMenu {
		String m_Title;
		JLabel m_TitleLabel;

        public HelpPopup(String title) {
            super(title);
            m_Title = title;
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            m_TitleLabel = new JLabel("<html><table><th>" + title);
            m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(11.0f));
            add(m_TitleLabel);
            setOpaque(false);
        }

        public void setText(String text) {
            m_TitleLabel.setText("<html><table><th>" + text);
        }
	}

	/**
	 * Not null while a dragged object hovers over a thumbnail. mouseReleased uses it to decide
	 * whether to complete a drop.
	 */
	HelpPopup m_Pop = null;	


	/**
	 * Paints one page scaled to its own size or to a print size. The screen instance also turns
	 * mouse input into edits of m_Selected. Mouse coordinates are stored relative to the page's
	 * top-left after centring.
	 */
	class EditorPane extends JPanel implements TableModelListener {

		int m_MouseX;
		int m_MouseY;
		int m_DragStartX;
		int m_DragStartY;
		boolean m_Dragging;
		boolean m_Dropping;
		boolean m_CopyDropping;
		int m_DropPage;
		volatile boolean m_Printing;
		volatile boolean m_SmallPrinting;
		int m_PrintWidth;
		int m_PrintHeight;
		double m_DragObjectX;
		double m_DragObjectY;
		double m_DragObjectWidth;
		double m_DragObjectHeight;
		/**
		 * Pixels per millimetre from the latest paint. Mouse handlers divide by it to turn pixel
		 * movement into millimetres.
		 */
		double m_Scale;
		double m_DragScale;
		LayoutObject m_UnderMouse;
		/**
		 * Offset that centres the page in the pane, recomputed on every paint.
		 */
		int m_TranslateX;
		int m_TranslateY;
		int m_Cursor = Cursor.DEFAULT_CURSOR;

		
		/**
		 * Changes the dialog cursor only when the requested type differs from the last one set.
		 */
		private void setCursor(int cursor) {
			if (m_Cursor != cursor) {
				m_Cursor = cursor;
				ImgPrintEditor.this.setCursor(Cursor.getPredefinedCursor(cursor));
			}
		}

		/**
		 * Model for the selected object's content fields. resetContentTable replaces it on each
		 * selection.
		 */
		ContentTableModel m_TableModel;

		boolean m_EditorPaneOpen = false;
		JDialog m_EditorDialog;
		JEditorPane m_EditorPane;
		JTextArea m_EditorArea;

		/**
		 * Object whose text is open in the inline editor. Commit and Escape write back to it even
		 * if the selection changes.
		 */
		LayoutObject m_EditorSelected;


		public void tableChanged(TableModelEvent e) {
			repaint();
		}


        public EditorPane() {
            addMouseListener(new MouseAdapter() {
                public void mouseExited(MouseEvent e) {
                    EditorPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                // A release either completes a drop onto a page thumbnail, shows the object popup,
                // or finishes a drag inside the page.
                public void mouseReleased(MouseEvent e) {
                    m_PagesPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    if (m_Pop != null) {
                        m_Pop.setVisible(false);
                        m_Pop = null;
                        // The drag has moved the object, so its start position is restored first.
                        // It is then cloned to the target page, with the cached screen image
                        // cleared so the clone re-renders, or moved there, and all thumbnails are
                        // rebuilt.
                        if (m_Dropping) {
                            m_Selected.m_X = m_DragObjectX;
                            m_Selected.m_Y = m_DragObjectY;
                            m_Dropping = false;
                            if (m_CopyDropping) {
                                LayoutObject clone = (LayoutObject) m_Selected.clone();
                                clone.m_ScreenImage = null;
                                m_Layouts.get(m_DropPage).add(clone);
                            }
                            else { // move
                                m_Layout.remove(m_Selected);
                                m_Layouts.get(m_DropPage).add(m_Selected);
                            }
                            m_Selected = null;
                            setSelected();
                            repaint();
                            setThumbnails(m_Document);
                        }
                    }
                    if (e.isPopupTrigger()) {
                        if (m_Selected != null) {
                            JPopupMenu pop = new JPopupMenu("Image");
                            AbstractAction remove = new AbstractAction(ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    // Removal asks for confirmation and then drops the object from
                                    // the current page only.
                                    int i = JOptionPane.showConfirmDialog(pop, ResImg.MSG_PRINT_EDITOR_ARE_YOU_SURE, ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                    if(i == JOptionPane.YES_OPTION) {
                                        m_Layout.remove(m_Selected);
                                        m_Selected = null;
                                        editorPane.setSelected();
                                        editorPane.repaint();
                                    }
                                }
                            };
                            JMenuItem removeitem = new JMenuItem(remove);

                            AbstractAction centerx = new AbstractAction(ResImg.MSG_PRINT_EDITOR_CENTER_HORIZONTALLY) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    // Centres across the full page width rather than the content
                                    // area. For example, a 100 mm object on a 297 mm page gets X
                                    // 98.5.
                                    m_Selected.m_X = (m_PageWidth - m_Selected.m_Width)/2.0;
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    m_XField.setText(df.format(m_Selected.m_X));
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem centerxitem = new JMenuItem(centerx);
                            AbstractAction centery = new AbstractAction(ResImg.MSG_PRINT_EDITOR_CENTER_VERTICALLY) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    m_Selected.m_Y = (m_PageHeight - m_Selected.m_Height)/2.0;
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    m_YField.setText(df.format(m_Selected.m_Y));
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem centeryitem = new JMenuItem(centery);

                            // Fits the crop into the content area and then centres it on the full
                            // page. For example, a 2000 by 1000 pixel crop at 0.1 mm against 277
                            // by 139.2 mm gives scales 1.385 and 1.392, so the object becomes 277
                            // by 138.5 mm.
                            AbstractAction scaletofit = new AbstractAction(ResImg.MSG_PRINT_EDITOR_SCALE_TO_FIT) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    double scalex = (m_PageWidth - m_LeftMargin - m_RightMargin)/(m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm);
                                    double scaley = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight)/(m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm);
                                    m_Selected.m_Scale = Math.min(scalex, scaley);
                                    m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
                                    m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
                                    m_Selected.m_X = (m_PageWidth - m_Selected.m_Width)/2.0;
                                    m_Selected.m_Y = (m_PageHeight - m_Selected.m_Height)/2.0;
                                    editorPane.setSelected();
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem scaletofititem = new JMenuItem(scaletofit);


                            JMenu scalesitem = new JMenu(RxText.L_SCALE);
                            for (String scale : ImgPrintEditor.this.scale_strings) {
                                AbstractAction action = new AbstractAction(scale) {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        m_ScaleCombo.setSelectedItem(scale);
                                    }
                                };
                                JMenuItem item = new JMenuItem(action);
                                scalesitem.add(item);
                            }

                            // List order is paint order, so the first entry is drawn first and
                            // appears at the back.
                            AbstractAction sendtoback = new AbstractAction(ResImg.MSG_PRINT_EDITOR_SEND_TO_BACK) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    m_Layout.remove(m_Selected);
                                    m_Layout.addFirst(m_Selected);
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem sendtobackitem = new JMenuItem(sendtoback);
                            AbstractAction sendtofront = new AbstractAction(ResImg.MSG_PRINT_EDITOR_BRING_TO_FRONT) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    m_Layout.remove(m_Selected);
                                    m_Layout.addLast(m_Selected);
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem sendtofrontitem = new JMenuItem(sendtofront);

                            // Three states. With no crop at all, crop mode starts with the whole
                            // image. In crop mode, leaving it shifts X and Y by the crop offset so
                            // the kept part stays in place. With an existing crop outside crop
                            // mode, crop mode is re-entered through onCrop.
                            AbstractAction applycrop = new AbstractAction(ResImg.MSG_PRINT_EDITOR_APPLY_CROP) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    if ((m_Selected.m_CropMode || m_Selected.m_ExistingCrop) == false) {
                                        m_Selected.m_ExistingCrop = false;
                                        m_Selected.m_CropRec.x = 0;
                                        m_Selected.m_CropRec.y = 0;
                                        m_Selected.m_CropRec.width = m_Selected.m_Image.getWidth();
                                        m_Selected.m_CropRec.height = m_Selected.m_Image.getHeight();
                                        m_Selected.m_CropMode = true;
                                        m_ButtonCrop.setSelected(true);
                                    }
                                    else {
                                        if (m_Selected.m_CropMode) {
                                            // Shift in millimetres equals crop pixels times pixel
                                            // size times scale. For example, 100 pixels at 0.1 mm
                                            // and scale 2 move the object 20 mm.
                                            m_Selected.m_X += m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                                            m_Selected.m_Y += m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                                            m_Selected.m_CropMode = false;
                                            m_Selected.m_ExistingCrop = true;
                                            m_ButtonCrop.setSelected(false);
                                            editorPane.setSelected();
                                            editorPane.repaint();
                                        }
                                        else if (m_Selected.m_ExistingCrop) {
                                            m_ButtonCrop.setSelected(true);
                                            onCrop();
                                        }
                                    }
                                }
                            };
                            JMenuItem applycropitem = new JMenuItem(applycrop);
                            AbstractAction resetcrop = new AbstractAction(ResImg.MSG_PRINT_EDITOR_RESET_CROP) {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    // Only an applied crop has moved the origin, so only then is
                                    // the shift undone before the crop is reset to the whole
                                    // image.
                                    if (m_Selected.m_ExistingCrop) {
                                        m_Selected.m_X -= m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                                        m_Selected.m_Y -= m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                                    }
                                    m_Selected.m_CropMode = false;
                                    m_Selected.m_ExistingCrop = false;
                                    m_Selected.m_CropRec.x = 0;
                                    m_Selected.m_CropRec.y = 0;
                                    m_Selected.m_CropRec.width = m_Selected.m_Image.getWidth();
                                    m_Selected.m_CropRec.height = m_Selected.m_Image.getHeight();
                                    m_ButtonCrop.setSelected(false);
                                    editorPane.setSelected();
                                    editorPane.repaint();
                                }
                            };
                            JMenuItem resetcropitem = new JMenuItem(resetcrop);
                            if (m_Selected.m_PureTextBox) {
                                AbstractAction edittext = new AbstractAction(ResImg.MSG_PRINT_EDITOR_EDIT_TEXT) {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        editTextBoxText();
                                    }
                                };
                                JMenuItem edittextitem = new JMenuItem(edittext);
                                pop.add(edittextitem);
                                pop.addSeparator();
                            }

                            // One entry per page, with the index captured per iteration. The
                            // current page's entry is disabled. Moving re-renders the thumbnails
                            // of both the source and the target page.
                            JMenu sendtopage = new JMenu(ResImg.L_PRINT_EDITOR_SEND_TO_PAGE);
                                int no=1;
                                for (ImgPrintEditorPage page : m_Pages) {
                                    String pageno = "" + no;
                                    int index = no-1;
                                    no++;
                                    AbstractAction action = new AbstractAction(pageno) {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                            m_Layout.remove(m_Selected);
                                            m_Layouts.get(index).add(m_Selected);
                                            m_Selected = null;
                                            editorPane.setSelected();
                                            editorPane.repaint();
                                            int pages[] = { m_PageNumber, index};
                                            updateThumbnails(pages);
                                        }
                                    };
                                    JMenuItem item = new JMenuItem(action);
                                    if (index == m_PageNumber)
                                        item.setEnabled(false);
                                    sendtopage.add(item);
                                }

                            JMenu copytopage = new JMenu(ResImg.L_PRINT_EDITOR_COPY_TO_PAGE);
                            no=1;
                            for (ImgPrintEditorPage page : m_Pages) {
                                String pageno = "" + no;
                                int index = no-1;
                                no++;
                                AbstractAction action = new AbstractAction(pageno) {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        LayoutObject clone = (LayoutObject) m_Selected.clone();
                                        clone.m_ScreenImage = null;
                                        m_Layouts.get(index).add(clone);
                                        m_Selected = null;
                                        editorPane.setSelected();
                                        editorPane.repaint();
                                        int pages[] = { index };
                                        updateThumbnails(pages);
                                    }
                                };
                                JMenuItem item = new JMenuItem(action);
                                if (index == m_PageNumber)
                                    item.setEnabled(false);
                                copytopage.add(item);
                            }

                            pop.add(centerxitem);
                            pop.add(centeryitem);
                            pop.add(scalesitem);
                            pop.add(scaletofititem);
                            pop.addSeparator();
                            pop.add(sendtobackitem);
                            pop.add(sendtofrontitem);
                            pop.addSeparator();
                            pop.add(sendtopage);
                            pop.add(copytopage);
                            pop.addSeparator();
                            pop.add(applycropitem);
                            pop.add(resetcropitem);
                            pop.addSeparator();
                            pop.add(removeitem);
                            // Objects without an image disable the scale and crop items, and a
                            // single page disables both page submenus.
                            if (m_Selected.m_Image == null) {
                                scalesitem.setEnabled(false);
                                scaletofititem.setEnabled(false);
                                applycropitem.setEnabled(false);
                                resetcropitem.setEnabled(false);
                            }
                            if (m_Pages.size() < 2) {
                                sendtopage.setEnabled(false);
                                copytopage.setEnabled(false);
                            }

                            pop.show(editorPane, e.getX(), e.getY());
                        }
                    }
                    else if (SwingUtilities.isLeftMouseButton(e) && m_Dragging && m_Selected != null){
                        if (m_Selected.m_CropMode && !m_Selected.m_ExistingCrop) { // Confirm cropping
                            m_Selected.m_ExistingCrop = true;
                        }
                        if (m_Selected.m_Image == null) {
                            m_Selected.m_Width = m_Selected.m_Width * m_Selected.m_Scale;
                            m_Selected.m_Height = m_Selected.m_Height * m_Selected.m_Scale;
                            m_Selected.m_Scale = 1.0;
                        }
                    }
                }

                // Some platforms report the popup trigger on press, so press is routed through the
                // release handler. Clicking outside an open inline editor commits its text. The
                // hit test keeps the last matching object, which is the topmost one, unless the
                // pointer is on a resize handle.
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        mouseReleased(e);
                    }
                    if (m_EditorPaneOpen && e.getSource() != m_EditorDialog) {
                        if (m_EditorSelected != null && m_EditorSelected.m_CustomTexts != null && m_EditorPane != null)
                            m_EditorSelected.m_CustomTexts[0] = m_EditorPane.getText();
                        m_EditorPaneOpen = false;
                        m_EditorDialog.dispose();
                        repaint();
                    }
                    if (SwingUtilities.isLeftMouseButton(e) == false) {
                        return;
                    }
                    m_MouseX = e.getX() - m_TranslateX;
                    m_MouseY = e.getY() - m_TranslateY;
                    if (m_UnderMouse == null || m_UnderMouse.m_CurResizeDir == 0) {
                        m_Selected = null;
                        for (LayoutObject o : m_Layout) {
                            if (o.m_Editable == false)
                                continue;
                            double width = o.m_Width * m_Scale;
                            double heigth = o.m_Height * m_Scale;
                            // In crop mode the whole image counts as the hit area, not only the
                            // crop.
                            if (o.m_CropMode) {
                                width = o.m_PixelSize_mm * o.m_Image.getWidth() * o.m_Scale * m_Scale;
                                heigth = o.m_PixelSize_mm * o.m_Image.getHeight() * o.m_Scale * m_Scale;
                            }
                            double x = o.m_X * m_Scale;
                            double y = o.m_Y * m_Scale;
                            double bh = o.m_BorderHeight * m_Scale;
                            double bw = o.m_BorderWidth * m_Scale;
                            // The border, which extends outside the object, is part of the
                            // clickable area.
                            Rectangle r = new Rectangle((int) (x - bw), (int) (y - bh), (int) (width + 2 * bw), (int) (heigth + 2 * bh));
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_Selected = o;
                            }
                        }
                    }
                    else {
                        m_Selected = m_UnderMouse;
                    }
                    setSelected();
                }

                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e) == false) {
                        return;
                    }
                    if (e.getClickCount() > 1) {
                        if (m_UnderMouse != null && m_Selected != null && m_Selected == m_UnderMouse && m_Selected.m_PureTextBox) {
                            editTextBoxText();
                            return;
                        }
                    }
                    if (m_EditorPaneOpen && e.getSource() != m_EditorDialog) {
                        m_EditorSelected.m_CustomTexts[0] = m_EditorPane.getText();
                        m_EditorPaneOpen = false;
                        m_EditorDialog.dispose();
                        repaint();
                    }
                }
            });

            // A drag that leaves the pane on the left reaches the page thumbnail list. Holding
            // Control means copy, otherwise move, and the hovered thumbnail index becomes the drop
            // page.
            addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e) {
                    if (m_Selected != null && m_Selected.m_CropMode == false && m_Selected.m_CurResizeDir == 0 && m_Dragging && e.getX() < 0) {
                        // set Control cursor
                        if (e.isControlDown() == true) {
                            m_PagesPanel.setCursor(ResImg.getCursor("c_drag_copy.png"));
                        }
                        else {
                            m_PagesPanel.setCursor(ResImg.getCursor("c_drag_move.png"));
                        }
                        Point cp = new Point(e.getPoint());
                        cp = SwingUtilities.convertPoint(EditorPane.this, cp, m_PageThumbnails);
                        int offy = m_PageScroll.getVerticalScrollBar().getValue();
                        Point py = new Point(e.getPoint());
                        // The thumbnail index is taken from the pointer height plus the list's
                        // scroll offset.
                        py.y += offy;
                        int index = m_PageThumbnails.locationToIndex(py);
                        if (index >=0 && m_PageThumbnails.getModel().getSize() > 0) {
                            String text = e.isControlDown() ? ResImg.L_PRINT_EDITOR_COPY_TO_PAGE : ResImg.L_PRINT_EDITOR_SEND_TO_PAGE;
                            text += " " + (index+1);
                            if (m_Pop == null)
                                m_Pop = new HelpPopup(text);
                            else {
                                m_Pop.setText(text);
                            }
                            Rectangle r = m_PageThumbnails.getCellBounds(index, index);
                            if (r.y < offy) {
                                r.y = offy;
                            }
                            m_Pop.show(m_PageThumbnails, r.x + 15, r.y + 3);
                            m_Dropping = true;
                            if (e.isControlDown()) {
                                m_CopyDropping = true;
                            }
                            else {
                                m_CopyDropping = false;
                            }
                            m_DropPage = index;
                            // While the drop target is shown, the object stays at its drag start
                            // position on the current page.
                            m_Selected.m_X = m_DragObjectX;
                            m_Selected.m_Y = m_DragObjectY;
                            repaint();
                            return;
                        }
                        m_Dropping = false;
                        m_CopyDropping = false;
                    }
                    // Moving back into the pane cancels a pending drop and hides the hint popup.
                    if (m_Selected != null && m_Selected.m_CropMode == false && m_Selected.m_CurResizeDir == 0 && m_Dropping && m_Pop != null && e.getX() >= 0) { // dragged back into the editor
                        m_Pop.setVisible(false);
                        m_Pop = null;
                        m_Dropping = false;
                    }

                    m_MouseX = e.getX() - m_TranslateX;
                    m_MouseY = e.getY() - m_TranslateY;
                    if (m_Selected != null) {
                        // The first drag event records the object's start geometry; every later
                        // event applies the total movement since the press to that recorded state.
                        if (m_Dragging == false) {
                            m_DragObjectX = m_Selected.m_X;
                            m_DragObjectY = m_Selected.m_Y;
                            m_DragObjectWidth = m_Selected.m_Width;
                            m_DragObjectHeight = m_Selected.m_Height;
                            m_DragScale = m_Selected.m_Scale;
                            m_Dragging = true;
                        }
                        // Movement is converted from pixels to millimetres and measured as start
                        // minus current, so it is negated when applied.
                        int deltax = m_DragStartX - m_MouseX;
                        int deltay = m_DragStartY - m_MouseY;
                        double deltaxo = deltax/m_Scale;
                        double deltayo = deltay/m_Scale;
                        if (m_Selected.m_CropMode == false) {
                            // Handle codes from mouseMoved: 6 is top-left, 4 bottom-left, 7
                            // top-right and 5 bottom-right. The deltas are flipped so that outward
                            // drags grow the object. Images average the two deltas to keep their
                            // aspect ratio, while text boxes resize freely.
                            if (m_Selected.m_CurResizeDir > 0) {
                                if (m_Selected.m_CurResizeDir == 7)
                                    deltaxo = -deltaxo;
                                if (m_Selected.m_CurResizeDir == 5) {
                                    deltayo = -deltayo;
                                    deltaxo = -deltaxo;
                                }
                                if (m_Selected.m_CurResizeDir == 4) {
                                    deltayo = -deltayo;
                                }
                                if (m_Selected.m_PureTextBox == false) { // Keep aspect ratio
                                    deltaxo = (deltaxo + deltayo) / 2;
                                    deltayo = deltaxo;
                                }
                            }
                            // The position moves even during a resize; the corner logic below then
                            // corrects it. Only a plain move lets checkPosition adjust the result,
                            // and the deltas are re-read so they include that adjustment.
                            m_Selected.m_X = m_DragObjectX - deltaxo;
                            m_Selected.m_Y = m_DragObjectY - deltayo;
                            if (m_Selected.m_CurResizeDir == 0) // moving
                                m_Selected.checkPosition(m_Layout);
                            deltaxo = m_DragObjectX - m_Selected.m_X;
                            deltayo = m_DragObjectY - m_Selected.m_Y;
                        }

                        // Draws a new crop by converting the drag rectangle from screen pixels to
                        // image pixels. For example, at 3 pixels per mm, a 0.1 mm pixel size and
                        // scale 1, a drag from 30 to 90 pixels right of the image edge gives x 100
                        // and width 200. The values are clamped inside the image with a minimum
                        // size of 1.
                        if (m_Selected.m_CropMode && !m_Selected.m_ExistingCrop) { // create crop rectangle
                            double imagex = m_Selected.m_X * m_Scale; // screen origin for image in pixels
                            double imagey = m_Selected.m_Y * m_Scale;
                            int lowerx = m_DragStartX;
                            int higherx = m_MouseX;
                            if (m_MouseX < lowerx) {
                                lowerx = m_MouseX;
                                higherx = m_DragStartX;
                            }
                            int lowery = m_DragStartY;
                            int highery = m_MouseY;
                            if (m_MouseY < lowery) {
                                lowery = m_MouseY;
                                highery = m_DragStartY;
                            }
                            double newx = (lowerx - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                            double newy = (lowery - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                            double newwidth = (higherx - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                            double newheight = (highery - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                            newwidth -= newx;
                            newheight -= newy;
                            if (newx < 0)
                                newx = 0;
                            if (newx > m_Selected.m_Image.getWidth() - 2)
                                newx = m_Selected.m_Image.getWidth() - 2;
                            if (newy < 0)
                                newy = 0;
                            if (newy > m_Selected.m_Image.getHeight() - 2)
                                newy = m_Selected.m_Image.getHeight() - 2;
                            if (newwidth < 1)
                                newwidth = 1;
                            if (newwidth > m_Selected.m_Image.getWidth())
                                newwidth = m_Selected.m_Image.getWidth();
                            if (newwidth + newx > m_Selected.m_Image.getWidth())
                                newwidth = m_Selected.m_Image.getWidth() - newx;
                            if (newheight < 1)
                                newheight = 1;
                            if (newheight > m_Selected.m_Image.getHeight())
                                newheight = m_Selected.m_Image.getHeight();
                            if (newheight + newy > m_Selected.m_Image.getHeight())
                                newheight = m_Selected.m_Image.getHeight() - newy;
                            m_Selected.m_CropRec.x = newx;
                            m_Selected.m_CropRec.y = newy;
                            m_Selected.m_CropRec.width = newwidth;
                            m_Selected.m_CropRec.height = newheight;

                        }
                        // Moves the edges of an existing crop by the dragged corner. Bottom-left
                        // (4) moves the left and bottom edges, bottom-right (5) the right and
                        // bottom, top-left (6) the left and top, and top-right (7) the right and
                        // top. Each value is clamped to the image.
                        if (m_Selected.m_CurResizeDir > 0 && m_Selected.m_CropMode && m_Selected.m_ExistingCrop) { // Resize existing crop
                            double imagex = m_Selected.m_X * m_Scale; // screen origin for image in pixels
                            double imagey = m_Selected.m_Y * m_Scale;
                            double oldx = m_Selected.m_CropRec.x;
                            double oldy = m_Selected.m_CropRec.y;
                            double newx = oldx;
                            double newy = oldy;
                            double newwidth = m_Selected.m_CropRec.width;
                            double newheight = m_Selected.m_CropRec.height;

                            switch (m_Selected.m_CurResizeDir) {
                                case 4:
                                    newx = (m_MouseX - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newx < 0)
                                        newx = 0;
                                    if (newx > m_Selected.m_Image.getWidth() - 2)
                                        newx = m_Selected.m_Image.getWidth() - 2;
                                    newy = (m_MouseY - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newy < 0)
                                        newy = 0;
                                    if (newy > m_Selected.m_Image.getHeight() - 2)
                                        newy = m_Selected.m_Image.getHeight() - 2;
                                    newwidth = m_Selected.m_CropRec.width - (newx - oldx);
                                    if (newwidth < 1)
                                        newwidth = 1;
                                    if (newwidth > m_Selected.m_Image.getWidth())
                                        newwidth = m_Selected.m_Image.getWidth();
                                    newheight = newy - oldy;
                                    if (newheight < 1)
                                        newheight = 1;
                                    if (newheight > m_Selected.m_Image.getHeight())
                                        newheight = m_Selected.m_Image.getHeight();
                                    newy = oldy;
                                break;
                                case 5:
                                    newx = (m_MouseX - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newx < 2)
                                        newx = 2;
                                    if (newx > m_Selected.m_Image.getWidth())
                                        newx = m_Selected.m_Image.getWidth();

                                    newy = (m_MouseY - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newy < 2)
                                        newy = 2;
                                    if (newy > m_Selected.m_Image.getHeight())
                                        newy = m_Selected.m_Image.getHeight();

                                    newwidth = newx - oldx;
                                    if (newwidth < 1)
                                        newwidth = 1;
                                    if (newwidth > m_Selected.m_Image.getWidth())
                                        newwidth = m_Selected.m_Image.getWidth();
                                    newheight = newy - oldy;
                                    if (newheight < 1)
                                        newheight = 1;
                                    if (newheight > m_Selected.m_Image.getHeight())
                                        newheight = m_Selected.m_Image.getHeight();
                                    newx = oldx;
                                    newy = oldy;
                                break;
                                case 6:
                                    newx = (m_MouseX - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newx < 0)
                                        newx = 0;
                                    if (newx > m_Selected.m_Image.getWidth() - 2)
                                        newx = m_Selected.m_Image.getWidth() - 2;
                                    newy = (m_MouseY - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newy < 0)
                                        newy = 0;
                                    if (newy > m_Selected.m_Image.getHeight() - 2)
                                        newy = m_Selected.m_Image.getHeight() - 2;
                                    newwidth = m_Selected.m_CropRec.width - (newx - oldx);
                                    if (newwidth < 1)
                                        newwidth = 1;
                                    if (newwidth > m_Selected.m_Image.getWidth())
                                        newwidth = m_Selected.m_Image.getWidth();
                                    newheight = m_Selected.m_CropRec.height - (newy - oldy);
                                    if (newheight < 1)
                                        newheight = 1;
                                    if (newheight > m_Selected.m_Image.getHeight())
                                        newheight = m_Selected.m_Image.getHeight();
                                break;
                                case 7:
                                    newx = (m_MouseX - imagex)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newx < 2)
                                        newx = 2;
                                    if (newx > m_Selected.m_Image.getWidth())
                                        newx = m_Selected.m_Image.getWidth();

                                    newy = (m_MouseY - imagey)/(m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
                                    if (newy < 2)
                                        newy = 2;
                                    if (newy > m_Selected.m_Image.getHeight())
                                        newy = m_Selected.m_Image.getHeight();

                                    newwidth = newx - oldx;
                                    if (newwidth < 1)
                                        newwidth = 1;
                                    if (newwidth > m_Selected.m_Image.getWidth())
                                        newwidth = m_Selected.m_Image.getWidth();
                                    newheight = m_Selected.m_CropRec.height - (newy - oldy);
                                    if (newheight < 1)
                                        newheight = 1;
                                    if (newheight > m_Selected.m_Image.getHeight())
                                        newheight = m_Selected.m_Image.getHeight();
                                    newx = oldx;
                                break;
                            }
                            m_Selected.m_CropRec.x = newx;
                            m_Selected.m_CropRec.y = newy;
                            m_Selected.m_CropRec.width = newwidth;
                            m_Selected.m_CropRec.height = newheight;
                        }

                        // Resize scale is the mean of the width and height ratios, clamped between
                        // 0.1 and 50. For example, a 200 mm wide object at drag scale 1 that grows
                        // by 20 mm in both directions gets scale 1.1. Each corner case then shifts
                        // X and Y so the opposite corner stays fixed.
                        double scale2 = 0;
                        double scale3 = 0;
                        double origscale = m_Selected.m_Scale;
                        if (m_Selected.m_CurResizeDir > 0 && m_Selected.m_CropMode != true && m_Selected.m_ScaleWithBox) { // resize
                            double width;
                            double height;
                            if (m_Selected.m_CropRec != null) {
                                width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth();
                                height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight();
                            }
                            else {
                                width = m_Selected.m_Width;
                                height = m_Selected.m_Height;
                            }
                            double wb = width * m_DragScale;
                            double hb = height * m_DragScale;
                            scale2 = (deltaxo + wb)/width;
                            scale3 = (deltayo + hb)/height;
                            double scale4 = (scale2 + scale3)/2;
                            if (scale4 < 0.1)
                                scale4 = 0.1;
                            if (scale4 > 50)
                                scale4 = 50;
                            m_Selected.m_Scale = scale4;
                            if (m_Selected.m_PureTextBox == false) {
                                scale2 = scale4;
                                scale3 = scale4;
                            }
                            double xd, xd2, yd, yd2;
                            // Bottom-left handle: the top stays at its start height and X is moved
                            // so the right edge does not move.
                            switch (m_Selected.m_CurResizeDir) {
                                case 4:
                                    yd = m_DragObjectY;
                                    yd2 = m_Selected.m_Y;

                                    m_Selected.m_Y += yd - yd2;
                                    xd = m_DragObjectX + width * m_DragScale;
                                    xd2 = m_Selected.m_X + width * scale2;

                                    m_Selected.m_X += xd - xd2;
                                break;
                                // Bottom-right handle: the top-left corner stays at its start
                                // position.
                                case 5:
                                    yd = m_DragObjectY;
                                    yd2 = m_Selected.m_Y;
                                    m_Selected.m_Y += yd - yd2;
                                    xd = m_DragObjectX;
                                    xd2 = m_Selected.m_X;
                                    m_Selected.m_X += xd - xd2;
                                break;
                                // Top-left handle: both X and Y are moved so the bottom-right
                                // corner stays in place.
                                case 6:
                                    yd = m_DragObjectY + height * m_DragScale;
                                    yd2 = m_Selected.m_Y + height * scale3;
                                    m_Selected.m_Y += yd - yd2;
                                    xd = m_DragObjectX + width * m_DragScale;
                                    xd2 = m_Selected.m_X + width * scale2;
                                    m_Selected.m_X += xd - xd2;
                                break;
                                // Top-right handle: the left edge stays and Y is moved so the
                                // bottom edge stays.
                                case 7: {
                                    yd = m_DragObjectY + height * m_DragScale;
                                    yd2 = m_Selected.m_Y + height * scale3;
                                    m_Selected.m_Y += yd - yd2;
                                    xd = m_DragObjectX;
                                    xd2 = m_Selected.m_X;
                                    m_Selected.m_X += xd - xd2;
                                }
                                break;
                            }
                        } else if (m_Selected.m_CropMode == false) {
                            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        }
                        // Objects that do not scale with their box get their scale back, so only
                        // their position changes.
                        if (m_Selected.m_ScaleWithBox == false)
                            m_Selected.m_Scale = origscale;
                        // Field writes would fire posact, so the listeners are detached until the
                        // fields are updated.
                        removeActionListeners();
                        DecimalFormat df = new DecimalFormat("0.00");
                        m_XField.setText(df.format(m_Selected.m_X));
                        m_YField.setText(df.format(m_Selected.m_Y));
                        // Text boxes resize directly in millimetres with scale 1 and never shrink
                        // below 10 by 10 mm.
                        if (m_Selected.m_CurResizeDir > 0 && m_Selected.m_CropMode == false && m_Selected.m_PureTextBox) { // resize
                            m_Selected.m_Width = m_DragObjectWidth + deltaxo;
                            m_Selected.m_Height = m_DragObjectHeight + deltayo;
                            m_Selected.m_Scale = 1.0;
                            if (m_Selected.m_Width < 10)
                                m_Selected.m_Width = 10;
                            if (m_Selected.m_Height < 10)
                                m_Selected.m_Height = 10;
                        }
                        // Image objects always derive their size from the crop, or from the whole
                        // image, times the scale.
                        if (m_Selected.m_CropRec != null) {
                            m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
                            m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
                        }
                        else if (m_Selected.m_Image != null) {
                            m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
                            m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
                        }

                        m_WField.setText(df.format(m_Selected.m_Width));
                        m_HField.setText(df.format(m_Selected.m_Height));
                        m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                        addActionListeners();
                    }
                    repaint();

                }

                // Every move resets the drag state and finds the object and corner handle under
                // the pointer. Handles are 20-pixel squares around each corner, checked top-left,
                // bottom-left, top-right, bottom-right. The first handle hit ends the search,
                // while a plain body hit keeps the last match. Objects that neither scale with
                // their box nor are in crop mode are skipped.
                public void mouseMoved(MouseEvent e) {
                    m_MouseX = e.getX() - m_TranslateX;
                    m_MouseY = e.getY() - m_TranslateY;
                    m_DragStartX = m_MouseX;
                    m_DragStartY = m_MouseY;
                    m_Dragging = false;
                    m_Dropping = false;
                    m_UnderMouse = null;
                    for (LayoutObject o : m_Layout) {
                        if (o.m_Editable == false)
                            continue;
                        if (o.m_ScaleWithBox == false && o.m_CropMode == false)
                            continue;
                        double width = o.m_Width * m_Scale;
                        double height = o.m_Height * m_Scale;
                        double x = o.m_X * m_Scale;
                        double y = o.m_Y * m_Scale;
                        Rectangle cropr = new Rectangle();
                        // In crop mode the handles sit on the crop rectangle's corners instead of
                        // the object's corners.
                        if (o.m_CropRec != null && o.m_CropMode == true) {
                            cropr.x = (int) (o.m_CropRec.x * o.m_PixelSize_mm * o.m_Scale * m_Scale + x);
                            cropr.y = (int) (o.m_CropRec.y * o.m_PixelSize_mm * o.m_Scale * m_Scale + y);
                            cropr.width = (int) (o.m_CropRec.width * o.m_PixelSize_mm * o.m_Scale * m_Scale);
                            cropr.height = (int) (o.m_CropRec.height * o.m_PixelSize_mm * o.m_Scale * m_Scale);
                        }
                        {
                            Rectangle r = null;
                            r = new Rectangle((int) x, (int) y, (int) width, (int) height);
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                            }
                            o.m_CurResizeDir = 0;
                            if (o.m_CropMode) {
                                r = new Rectangle(cropr.x - 10, cropr.y - 10, 20, 20);
                            } else {
                                r = new Rectangle((int) x - 10, (int) y - 10, 20, 20);
                            }
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                                setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                                m_UnderMouse.m_CurResizeDir = 6;
                                break;
                            }
                            if (o.m_CropMode) {
                                r = new Rectangle(cropr.x - 10, cropr.y + cropr.height - 10, 20, 20);
                            } else {
                                r = new Rectangle((int) x - 10, (int) (y + height - 10), 20, 20);
                            }
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                                setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                                m_UnderMouse.m_CurResizeDir = 4;
                                break;
                            }
                            if (o.m_CropMode) {
                                r = new Rectangle(cropr.x + cropr.width - 10, cropr.y - 10, 20, 20);
                            } else {
                                r = new Rectangle((int) (x + width - 10), (int) (y - 10), 20, 20);
                            }
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                                setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                                m_UnderMouse.m_CurResizeDir = 7;
                                break;
                            }

                            if (o.m_CropMode) {
                                r = new Rectangle(cropr.x + cropr.width - 10, cropr.y + cropr.height - 10, 20, 20);
                            } else {
                                r = new Rectangle((int) (x + width - 10), (int) (y + height - 10), 20, 20);
                            }
                            if (r.contains(m_MouseX, m_MouseY)) {
                                m_UnderMouse = o;
                                setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                                m_UnderMouse.m_CurResizeDir = 5;
                                break;
                            }
                        }
                    }
                    if (m_UnderMouse == null || m_UnderMouse.m_CurResizeDir == 0) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                    repaint();
                }
            });
        }

        /**
         * Opens an undecorated, non-modal text area exactly over the text box, using the corner
         * points saved by the last paint. Its text is committed on focus loss or on a click
         * elsewhere, Escape restores the old text, and the properties panel stays hidden while it
         * is open.
         */
        private void editTextBoxText() {
            final JDialog d = new JDialog(ImgPrintEditor.this, false);
            d.setUndecorated(true);

            final String oldtext = new String(m_Selected.m_CustomTexts[0]);
            final JTextArea jta = new JTextArea(m_Selected.m_CustomTexts[0]);
            jta.setSelectionStart(0);
            jta.setSelectionEnd(m_Selected.m_CustomTexts[0].length());
            jta.setLineWrap(true);
            jta.setWrapStyleWord(true);
            Border inner = BorderFactory.createMatteBorder(0, 3, 0, 3, Color.WHITE);
            Border outer = BorderFactory.createLineBorder(Color.BLACK);
            Border b = BorderFactory.createCompoundBorder(outer, inner);
            jta.setBorder(b);
            int width = m_Selected.m_TopRight.x - m_Selected.m_TopLeft.x;
            int height = m_Selected.m_BottomLeft.y - m_Selected.m_TopRight.y;
            jta.setPreferredSize(new Dimension(width, height));
            jta.setFont(m_Selected.m_DisplayFont);
            d.add(jta);
            d.pack();
            Point p = new Point(m_Selected.m_TopLeft);
            // The saved corners are in page coordinates, so the page offset is added before
            // converting to screen coordinates.
            p.x += m_TranslateX;
            p.y += m_TranslateY;
            SwingUtilities.convertPointToScreen(p, editorPane);
            d.setLocation(p);
            m_EditorPaneOpen = true;
            d.setVisible(true);
            m_EditorDialog = d;
            m_EditorArea = jta;
            m_EditorSelected = m_Selected;
            m_InnerProperties.setVisible(false);
            m_NotCalibratedLabel.setVisible(false);
            m_ObjectLabel.setText("(" + ResImg.L_PRINT_EDITOR_EDIT_FREE_TEXT + ")");
            m_ButtonCrop.setEnabled(false);
            m_ButtonShowAnnotations.setEnabled(false);
            m_ButtonShowMeasurements.setEnabled(false);

            jta.addFocusListener(new FocusListener() {
                public void focusLost(FocusEvent fe) {
                    if (m_EditorPaneOpen) {
                        m_EditorSelected.m_CustomTexts[0] = m_EditorArea.getText();
                        m_Selected = m_EditorSelected;
                        editorPane.setSelected();
                        m_EditorPaneOpen = false;
                        repaint();
                        m_EditorDialog.dispose();
                    }
                }

                public void focusGained(FocusEvent fe) {
                }
            });

            jta.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        m_EditorSelected.m_CustomTexts[0] = oldtext;
                        m_EditorPaneOpen = false;
                        m_EditorDialog.dispose();
                        m_Selected = m_EditorSelected;
                        editorPane.setSelected();
                        repaint();
                    }
                }
            });
        }
        /**
         * Brings the properties panel in line with m_Selected. It recomputes an image object's
         * size, sets the label, content table, text position, checkboxes, opacity, font and
         * fields, and enables the image buttons. With no selection the panel is hidden and the
         * image buttons are disabled.
         */
        public void setSelected() {
            if (m_Selected != null) {
                if (m_Selected.m_Image != null) {
                    if (m_Selected.m_CropRec != null) {
                        m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
                        m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
                    }
                    else {
                        m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
                        m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
                    }
                    m_ObjectLabel.setText(MenuViewItem.formImageRefString(m_Selected.m_Image.getCImage()).toUpperCase());
                }
                else if (m_Selected.m_PureTextBox || m_Selected.m_ImageType == 0) {
                    m_ObjectLabel.setText(ResImg.L_PRINT_EDITOR_TEXTBOX);
                }
                else {
                    m_ObjectLabel.setText(getImageRefText(m_Selected));
                }
                resetContentTable();
                // The set-for-all box is ticked only when every field shares one position. For
                // example, {12, 12, 12} ticks it and {2, 12} clears it.
                boolean allsamepos = true;
                int spos = 0;
                if (m_Selected.m_TextBoxPos != null && m_Selected.m_TextBoxPos.length > 0) {
                    spos = m_Selected.m_TextBoxPos[0];
                }
                for (int i = 1; i < m_Selected.m_TextBoxPos.length; i++) {
                    if (m_Selected.m_TextBoxPos[i] != spos) {
                        allsamepos = false;
                        break;
                    }
                }
                if (allsamepos) {
                    m_SetForAll.setSelected(true);
                    m_SelectPosForAll = true;
                }
                else {
                    m_SetForAll.setSelected(false);
                    m_SelectPosForAll = false;
                }
                m_TextPositionPane.setPosition(spos);
                if (m_ContentTable.getSelectedRow() < 0) {
                    m_ContentTable.getSelectionModel().setSelectionInterval(0, 0);
                }
                snapToEdges.setSelected(m_Selected.m_SnapToEdges);
                snapToObjects.setSelected(m_Selected.m_SnapToObjects);
                scaleWithBox.setSelected(m_Selected.m_ScaleWithBox);
                // Opacity is shown as a percentage, so 0.5 shows as 50 and 50%.
                m_AlphaSlider.setValue((int)(m_Selected.m_TextBoxAlpha * 100));
                m_AlphaLabel.setText(((int)(m_Selected.m_TextBoxAlpha * 100)) + "%");
                m_ShowTextBox.setSelected(m_Selected.m_ShowTextBox);
                if (m_Selected.m_NotCalibrated) {
                    m_NotCalibratedLabel.setVisible(true);

                }
                else {
                    m_NotCalibratedLabel.setVisible(false);
                }
                ofont.setFontAndColors(m_Selected.m_Font, m_Selected.m_Background, m_Selected.m_Foreground);

                DecimalFormat df = new DecimalFormat("0.00");

                m_ButtonShowMeasurements.setSelected(m_Selected.m_ShowMeasurements);
                m_ButtonShowAnnotations.setSelected(m_Selected.m_ShowAnnotations);
                removeActionListeners();
                m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                m_XField.setDoubleValue(m_Selected.m_X);
                m_YField.setDoubleValue(m_Selected.m_Y);
                m_WField.setDoubleValue(m_Selected.m_Width);
                m_HField.setDoubleValue(m_Selected.m_Height);
                m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
                m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
                m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);
                bgcolor.setBackground(m_Selected.m_BorderFill);
                fgcolor.setBackground(m_Selected.m_BorderEdge);
                addActionListeners();
                if (m_Selected.m_Image != null) {
                    m_ButtonCrop.setEnabled(true);
                    m_ButtonShowAnnotations.setEnabled(true);
                    m_ButtonShowMeasurements.setEnabled(true);
                }
                m_InnerProperties.setVisible(true);
                // A plain text box has a single field, so the content table is hidden and
                // positions always apply to all fields.
                if (m_Selected.m_PureTextBox) {
                    m_ContentPanel.setVisible(false);
                    m_SetForAll.setSelected(true);
                    m_SelectPosForAll = true;
                    m_SetForAll.setEnabled(false);
                    m_ShowTextBox.setEnabled(false);
                }
                else {
                    m_ContentPanel.setVisible(true);
                    m_SetForAll.setEnabled(true);
                    m_ShowTextBox.setEnabled(true);
                }
            }
            else {
                m_InnerProperties.setVisible(false);
                m_NotCalibratedLabel.setVisible(false);
                m_ObjectLabel.setText("(" + ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECT + ")");
                m_ButtonCrop.setEnabled(false);
                m_ButtonShowAnnotations.setEnabled(false);
                m_ButtonShowMeasurements.setEnabled(false);
            }
            repaint();
        }

        /**
         * Screen painting is skipped while the editor pane or the full-resolution pane renders
         * off-screen, because those renders point m_Layout at other pages.
         */
        @Override
        public void paint(Graphics g) {
            if (editorPane.m_Printing || editorPane3.m_Printing) return;
            super.paint(g);
            paintInner(g);
        }

        public volatile boolean m_Painting = false;

        /**
         * The image type indexes a label table where 0 and 6 are blank; a snapshot subtype name is
         * added when present. For example, type 3 without a subtype gives the intraoral label
         * followed by the slot suffix.
         */
        public String getImageRefText(LayoutObject o) {
            String[] types = {" ",
            RxText.L_PANORAMIC,
            RxText.L_CEPHALOMETRIC,
            RxText.L_INTRAORAL,
            RxText.L_PHOTO,
            RxText.L_CBCT,
            " "
            };


            String imageRefText = types[o.m_ImageType];
            if (o.m_ImageSubType > 0) {
                imageRefText = imageRefText + " " + snapshotTypeToString(o.m_ImageSubType) + " ";
            }
            return (imageRefText.toUpperCase() + " " + ResImg.L_PRINT_EDITOR_SLOT);
        }


        /**
         * Fits the page to the window, or to the print size when printing. It fills the page,
         * draws guides on screen, paints each visible object in list order with its text blocks,
         * marks the selection and shades the area outside the page.
         */
        public void paintInner(Graphics g) {

			m_Painting = true;

			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			// Full-size output uses bicubic interpolation; the screen and thumbnails use the
			// faster bilinear.
			if (m_Printing && !m_SmallPrinting)
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			else
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			g2.setColor(Color.BLACK);

			g2.getStroke();
			BasicStroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 1f, 2f }, 0.0f);
			g2.setStroke(dashedStroke);
			
			// Pixels per millimetre equals the smaller axis ratio. For example, a 900 by 500 pixel
			// pane and a 297 by 210 mm page give 2.38, a 707 pixel wide page and a horizontal
			// offset of 96.
			double windowWidth = m_Printing ? m_PrintWidth : getWidth();
			double windowHeight = m_Printing ? m_PrintHeight : getHeight();
			double scale = 1;
			double scalex = windowWidth / m_PageWidth; 
			double scaley = windowHeight / m_PageHeight;
			scale = Math.min(scalex, scaley);
			m_Scale = scale;
			final Rectangle page = new Rectangle(0, 0, (int) (m_PageWidth * scale), (int) (m_PageHeight * scale));
			m_TranslateX = (int) ((windowWidth - page.width) / 2);
			m_TranslateY = (int) ((windowHeight - page.height) / 2);

			g2.translate(m_TranslateX, m_TranslateY);
	
			// DICOM pages are black, matching the white default text of DICOM headers.
			if (m_DICOMMode)
				g2.setColor(Color.BLACK);
			else
				g2.setColor(Color.WHITE);				
			
			g2.fillRect(0, 0, page.width, page.height);

			g2.setColor(Color.GRAY);

			// margin frame and header/footer lines are only shown on screen
			if (!m_Printing) {

				g2.drawRect((int) (m_LeftMargin * scale + 0.5), (int) (m_TopMargin * scale + 0.5), 
						(int) ((m_PageWidth - m_LeftMargin - m_RightMargin) * scale + 0.5), (int) ((m_PageHeight - m_TopMargin - m_BottomMargin) * scale + 0.5));

				// line under header if header height is nonzero
                if (m_ShowHeader && m_HeaderHeight > 0) {
    				if (m_DICOMMode)
    					g2.setColor(Color.LIGHT_GRAY);
    				else
    					g2.setColor(Color.DARK_GRAY);					
                    g2.drawLine(0, (int) ((m_HeaderHeight + m_TopMargin) * scale + 0.5), (int) (m_PageWidth * scale + 0.5), (int) ((m_HeaderHeight + m_TopMargin) * scale + 0.5));
                }
                // line above footer if footer height is nonzero
                if (m_ShowFooter && m_FooterHeight > 0) {
    				if (m_DICOMMode)
    					g2.setColor(Color.LIGHT_GRAY);
    				else
    					g2.setColor(Color.DARK_GRAY);					
                    g2.drawLine(0, (int) ((m_PageHeight - m_FooterHeight - m_BottomMargin) * scale + 0.5), (int) (m_PageWidth * scale + 0.5), (int) ((m_PageHeight - m_FooterHeight - m_BottomMargin) * scale + 0.5));
                }
			}
			
	        dashedStroke = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 2f, 1f }, 0.0f);
            g2.setStroke(dashedStroke);
			
            // o is not a copy, so field values will change as other code manipulates the real object
			for (Iterator<LayoutObject> it = m_Layout.iterator(); it.hasNext();) {
				LayoutObject o = it.next();

				if (!o.m_Visible)
					continue;

				double width;
				double height;
				// calculate position and size for object
				if (o.m_Image != null) {
					// display is adapted to a given mmpixel ratio not to the given width and height
					width = o.m_PixelSize_mm * (o.m_Image.getWidth()) * o.m_Scale * scale;
					height = o.m_PixelSize_mm * (o.m_Image.getHeight()) * o.m_Scale * scale;
				} else {
					width = o.m_Width * o.m_Scale * scale;
					height = o.m_Height * o.m_Scale * scale;
				}
				int ix = (int) (o.m_X * scale + 0.5);
				int iy = (int) (o.m_Y * scale + 0.5);
				int iw = (int) (width + 0.5);
				int ih = (int) (height + 0.5);

                // Zero-size objects are logged and skipped, since a zero-size BufferedImage cannot
                // be created for them.
                if (iw <= 0 || ih <= 0) {
                    System.out.println("ImgPrintEditor:EditorPanel:paintInner:invalid image dimensions:w:"+iw+":h:"+ih);
                    continue;
                }

				if (o.m_Image != null) {

                    if (o.m_PaintedImage == null)
                        ;

                    // need this to both repaint scaled image to 
                    // resize visible one on screen
                    if (o.m_ScreenImage == null || o.m_ScreenImage.getWidth(null) != iw || o.m_ScreenImage.getHeight(null) != ih) {
					    // The annotation font size in points is converted to image pixels so
					    // annotations print at a fixed physical size. For example, 12 pt is 4.23
					    // mm, which is 42 pixels at 0.1 mm per pixel and scale 1.
					    int annotationFontSize = RxSettings.getGN(203, 12);
					    if (annotationFontSize < 1)
						    annotationFontSize = 12;
						double requestedFontSizeInMM = annotationFontSize * m_PointInMM;
						double pixelHeightInMM = o.m_PixelSize_mm * o.m_Scale;
						double requestedFontSizeInPixels = requestedFontSizeInMM / pixelHeightInMM;
						
					    if (!m_SmallPrinting || o.m_PaintedImage == null) {
                            ImageView paintView = new ImageView(o.m_Image);
						    paintView.setShowAnnotationsMode(o.m_ShowAnnotations);
						    paintView.setShowMeasurementsMode(o.m_ShowMeasurements);
                            
    						CImage cimage = o.m_Image.getCImage();
                            // Deleted implants are skipped, and an implant with an STL source gets
                            // its voxel data from the splitter.
                            LinkedList<CImplant> implants = cimage.getImplants();
                            if (implants.size() > 0) {
                                Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
                                double pixelSize = cimage.getCalibScale();
                                if (implants != null)
                                    for (CImplant imp : implants) {
                                        if (imp.isDeleted())
                                            continue;
        
                                        ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);

                                        String stlSource = imp.getImplant().getSourceFile();
                                        if (stlSource != null) {
                                            implant.setVoxelBytes(m_STLSplitter.getVoxelBytes(stlSource));
                                        }
                                        
                                        implantShapes.add(implant);
                                    }
                                paintView.updateImplants(implantShapes);
                            }
    						
            			    o.m_PaintedImage = ImagePaintTools.getPaintedImage(o.m_Image, paintView, -1, (int)(requestedFontSizeInPixels+0.5), false, false, !m_DICOMMode, false);
					    }
						/**
						 * Resize image
						 */
					    if (!m_Printing && !m_SmallPrinting) {
		                    o.m_ScreenImage = new BufferedImage(iw, ih, ((BufferedImage) o.m_PaintedImage).getType());
		
		                    Graphics2D sg2 = (Graphics2D) o.m_ScreenImage.getGraphics();
				            
				            if (m_Printing && !m_SmallPrinting)
				            	sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				            else
				            	sg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				            
					        sg2.drawImage(o.m_PaintedImage, 0, 0, iw, ih, null);
					        sg2.dispose();
					    }
					    else
						    o.m_ScreenImage = o.m_PaintedImage;
                    }

				    // Crop rectangle converted to pixels relative to the image's drawn origin.
				    if (o.m_CropRec != null) {// cropped
                        dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 2f, 1f }, 0.0f);
                        g2.setStroke(dashedStroke);
                        
                        double rwidth = o.m_PixelSize_mm * (o.m_CropRec.getWidth()) * o.m_Scale * scale;
                        double rheight = o.m_PixelSize_mm * (o.m_CropRec.getHeight()) * o.m_Scale * scale;
                        double rx = o.m_PixelSize_mm * (o.m_CropRec.getX()) * o.m_Scale * scale;
                        double ry = o.m_PixelSize_mm * (o.m_CropRec.getY()) * o.m_Scale * scale;
                        int rix = (int) (o.m_X * scale + rx + 0.5);
                        int riy = (int) (o.m_Y * scale + ry + 0.5);
                        int riw = (int) (rwidth + 0.5);
                        int rih = (int) (rheight + 0.5);
                        
						// in crop mode the whole image is shown with the area outside the crop rectangle shaded
						if (o.m_CropMode && (!m_Printing || m_SmallPrinting)) {
                            if (m_SmallPrinting)
    			                g.drawImage(o.m_ScreenImage, ix, iy, iw, ih, null);
                            else
    			                g.drawImage(o.m_ScreenImage, ix, iy, null);
					        
					        Composite oldcomposite = g2.getComposite();
					        AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
					        g2.setComposite(composite);
					        g2.setColor(Color.BLACK);
							
				    		if (riy-iy > 0)
			    		    	g2.fillRect(ix,iy,iw,riy-iy);
				    		if ((iy+ih)-(riy+rih) > 0)
				    		    g2.fillRect(ix,riy+rih,iw,(iy+ih)-(riy+rih));
				    		if (rix-ix > 0)
				    		    g2.fillRect(ix,riy,rix-ix,rih);
				    		if ((ix+iw)-(rix+riw) > 0)
				    		    g2.fillRect(rix+riw,riy,(ix+iw)-(rix+riw),rih);
							
					        g2.setComposite(oldcomposite);
							
					        g.setColor(Color.BLUE.brighter());
					        g.drawRect(rix, riy, riw, rih);
							
					        g.setColor(Color.GRAY);
					        g.fillRect(rix -2, riy -2, 5, 5);
					        g.fillRect(rix +riw -3, riy -2, 5, 5);
					        g.fillRect(rix +riw-3, riy +rih-3, 5, 5);
					        g.fillRect(rix -2, riy +rih-3, 5, 5);
						} else {
						    iw = riw;
						    ih = rih;
						    
							drawBorder(g, o, ix, iy, iw, ih);
			                
			    		    if (o.m_ScreenImage != null) {
						        if (!m_Printing && !m_SmallPrinting)
							        g.drawImage(o.m_ScreenImage, ix, iy, ix + riw, iy + rih, (int) (rx), (int) (ry), (int) (rx) + riw, (int) (ry) + rih,  null);
						        else {
							        double ss = o.m_Image.getWidth() / width;
							        g.drawImage(o.m_ScreenImage, ix, iy, ix + riw, iy + rih, (int) (rx * ss), (int) (ry * ss), (int) ((rx + riw) * ss), (int) ((ry + rih) * ss), null);
						        }
			    		    }
						}
					} else {
						drawBorder(g, o, ix, iy, iw, ih);
		                if (o.m_ScreenImage != null) {
	                        if (!m_Printing && !m_SmallPrinting)
		                        g.drawImage(o.m_ScreenImage, ix, iy, null);
	                        else
	                            g.drawImage(o.m_ScreenImage, ix, iy, iw, ih, null);
		                }
					}
					 
                } else if (!o.m_PureTextBox && o.m_ImageType != 0 && !m_Printing) {
                    drawBorder(g, o, ix, iy, iw, ih);

                    String imageRefText = getImageRefText(o);
                    if (m_DICOMMode)
                        g.setColor(Color.WHITE);
                    else
                        g.setColor(Color.BLACK);

                    g.setFont(new Font("SansSerif", Font.BOLD, 16));
                    int tw = ((Graphics2D) g).getFontMetrics().stringWidth(imageRefText);
                    int th = g.getFontMetrics().getHeight();
                    g.drawString(imageRefText, ix + iw / 2 - tw / 2, iy + ih / 2 - th / 2);
                    
                    dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 1f, 2f }, 0.0f);
                    g2.setStroke(dashedStroke);
                    
                    g2.drawRect(ix, iy, iw, ih);

                } else {
					drawBorder(g, o, ix, iy, iw, ih);
				}
				
				double MMPerPixel = m_PageHeight / page.height;
                // Text is drawn only when the object has fields and its text box is switched on.
                if (o.m_TextBoxContents != null && o.m_TextBoxContents.length > 0 && o.m_ShowTextBox) {
					
					Composite oldcomposite = g2.getComposite();
					
					if (o.m_TextBoxAlpha < 1.) {
					    AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)o.m_TextBoxAlpha);
					    g2.setComposite(composite);
					}
					
					// Font points become page millimetres and then pixels. For example, 10 pt is
					// 3.527 mm, about 8.4 pixels at 2.38 pixels per mm.
					int fontsize = o.m_Font.getSize();
					if (fontsize < 1)
					    fontsize = 6;
					double requestedFontSizeInMM = fontsize * m_PointInMM;
					double requestedFontSizeInPixels = requestedFontSizeInMM * m_Scale;
					o.m_DisplayFont = o.m_Font.deriveFont((float)requestedFontSizeInPixels);
					g.setFont(o.m_DisplayFont);
					int fh = g.getFontMetrics().getHeight();
					
					// Each of the 13 positions collects the fields assigned to it and draws them
					// as a separate block. The position numbers match the rectangles of
					// TextPositionSelection.
					pos:
					for (int boxpos = 0; boxpos < 13; boxpos++) {
						int textheight = fh+2;
						// get single paragraphs to see what we have
						LinkedList<String> lines = new LinkedList<String>();
						int pars = o.m_TextBoxContents.length;
						int lc = 0;
						String curline = "";
						// directly use the text in the layoutobject
						int rulerpos = -1;
						int parsincluded = 0;

						int imageheight = 0;
						int imagewidth = 0;
						int imagepos = -1; // don't display it
						Image image = null;

						for (int i=0; i < pars; i++) {
							if (o.m_TextBoxPos[i] == boxpos) {
								parsincluded++;

								// Codes 15, 14 and 16 draw logo images instead of text. The line
								// count at that moment becomes the line where the image is placed.
								if (o.m_TextBoxContents[i] == 15) {
									image = RomexisHeader.getClientLogo();
									if (image != null) {	
										imageheight = image.getHeight(null);
										imagewidth = image.getWidth(null);
										imagepos = lc;
									}
								}
								if (o.m_TextBoxContents[i] == 14) {
									image = RomexisHeader.getRomexisLogo();
									if (image != null) {	
										imageheight = image.getHeight(null);
										imagewidth = image.getWidth(null);
										imagepos = lc;
									}
								}
								
								if (o.m_TextBoxContents[i] == 16) {
									image = RomexisHeader.getFooter();
									if (image != null) {	
										imageheight = image.getHeight(null);
										imagewidth = image.getWidth(null);
										imagepos = lc;
									}
								}
								
								// the diagnosis may have internal line breaks
								if (o.m_TextBoxContents[i] == 10) {
									String diag = addPar("", o.m_TextBoxContents[i], o);
									if (diag.trim().length() > 0) {
										String[] diaglines = diag.split("\n");
										curline += diaglines[0];
										lines.add(curline);
										curline = "";
										lc++;
										for (int ii=1; ii < diaglines.length - 1; ii++) {
											lines.add(diaglines[ii]);
											lc++;
										}
										if (diaglines.length > 1)
											curline = diaglines[diaglines.length-1];
										
										if (o.m_CustomTexts[i] != null)
											curline += o.m_CustomTexts[i];
											
										curline += " ";
									}
								} else {
									// Other codes append their value. Custom text is added only if
									// something was appended or the field is free text. A plain
									// text box splits its text on newlines and word-wraps each
									// part to the box width minus 10 pixels.
									int oldlen = curline.length();
									curline = addPar(curline, o.m_TextBoxContents[i], o);
									if (oldlen != curline.length() || o.m_TextBoxContents[i] == 0) {
										if (o.m_PureTextBox) {
											if (o.m_CustomTexts[i].trim().length() > 0) {
												String[] diaglines = o.m_CustomTexts[i].split("\n");
												for (String dl : diaglines) {
													String[] wrapped = lineWrap(dl, g, iw - 10, true);
													for (String w:wrapped) {
														curline += w;
														lines.add(curline);
														curline = "";
														lc++;
													}
												}
											}
										} else {
											if (o.m_CustomTexts[i] != null)
												curline += o.m_CustomTexts[i];
										}
										curline += " ";
									} 
								}
								// remember ruler, 
								if (o.m_TextBoxContents[i] == 17)
									rulerpos = lc;
									
								// A requested line break is applied after every field except the
								// last, whose text is added once after the loop.
								if (o.m_TextBoxLineBreaks[i] && i < pars - 1) {
									lines.add(curline);
									curline = "";
									lc++;
								}
							}
						}
						
						// A position with no fields is skipped, and so is one with only blank text
						// and no logo; a logo-only block gets no text height.
						if (parsincluded == 0)
							continue pos;
						
						lines.add(curline);

						boolean hassomething = false;
						for (String line : lines) {
							if (line.trim().length() > 0) {
								hassomething = true;
								break;
							}
						}
						
						if (!hassomething && image == null)
							continue pos;
						
						if (!hassomething)
							textheight = 0;
						
						// The logo is shrunk to fit the object while keeping its aspect ratio. For
						// example, 400 by 100 in an object of 200 by 80 divides by 2 and becomes
						// 200 by 50.
						if (image != null) {
							// scale the image to fit the object while keeping its aspect ratio
							double iscaleh = imageheight / (double)ih;
							double iscalew = imagewidth / (double)iw;
							double iscale = Math.max(iscaleh, iscalew);
							imagewidth = (int) (imagewidth / iscale);
							imageheight = (int) (imageheight / iscale);
						}

						curline = "";

						// The height covers the counted line breaks plus the initial line; plain
						// text boxes use tighter line spacing than field blocks.
						if (o.m_PureTextBox)
							textheight += lc * fh + imageheight;
						else
							textheight += lc * (fh + 2) + imageheight;
						
						// get textbox width
						int textwidth = 10;
						if (imagewidth > 0)
							textwidth = imagewidth;
						
						for (String line : lines) {
							int tw = (int) g.getFontMetrics().getStringBounds(line, g).getWidth() + 4;
							if (tw > textwidth)
								textwidth = tw;
						}

						// Positions relative to the object: 0 left outside at the top, 1 above on
						// the left, 2 inside top-left, 3 right outside at the top, 4 inside
						// top-right, 5 above on the right, 6 right outside at the bottom, 7 below
						// on the right, 8 inside bottom-right, 9 left outside at the bottom, 10
						// inside bottom-left, 11 below on the left, 12 centred.
						int tbx = ix;
						int tby = iy;
						switch(boxpos) {
						case 0:
							tbx = ix - textwidth;		
							break;
						case 1:
							tby = iy - textheight;		
							break;
						case 3:
							tbx = ix + iw;		
							break;
						case 4:
							tbx = ix + iw - textwidth;		
							break;
						case 5:
							tbx = ix + iw - textwidth;		
							tby = iy - textheight;		
							break;
						case 6:
							tbx = ix + iw;		
							tby = iy + ih - textheight;		
							break;
						case 7:
							tbx = ix + iw - textwidth;		
							tby = iy + ih;		
							break;
						case 8:
							tbx = ix + iw - textwidth;		
							tby = iy + ih - textheight;		
							break;
						case 9:
							tbx = ix - textwidth;		
							tby = iy + ih - textheight;		
							break;
						case 10:
							tby = iy + ih - textheight;		
							break;
						case 11:
							tby = iy + ih;		
							break;
						case 12:
							tbx = ix + iw / 2 - textwidth/2;		
							tby = iy + ih / 2 - textheight/2;		
							break;
						}
						if (hassomething && o.m_Background != null) {
							g.setColor(o.m_Background);
							g.fillRect(tbx, tby, textwidth, textheight);
						}
						
						if (o.m_Foreground != null)
							g.setColor(o.m_Foreground);
						
						int fontbaseline = g.getFontMetrics().getLeading() + g.getFontMetrics().getAscent();
						int cury = tby + fontbaseline;
						int curlc = 0;
						for (String line : lines) {
							if (line.trim().length() > 0) {
								
								// Tab stops lie every 3.5 maximum character advances, and each
								// cell jumps to the next stop past its width. For example, with
								// 35-pixel stops a 50-pixel cell advances 70 pixels.
								if (line.indexOf("\t") >= 0) {
							
									// tab stop width
									double rw = g.getFontMetrics().getMaxAdvance()*3.5;
									
									String[] tabbed = line.split("\t");
									int posn = tbx+4;
									for (String tab : tabbed) {
										
									    int tabw = 0;
										// see whether we have a color specification at the end of the sentence
										if (tab.indexOf("\u2588") >= 0) {
											String[] ctab = tab.split("\u2588");
											if (ctab != null && ctab.length > 0)
												g.drawString(ctab[0],posn,cury);
											
											if (ctab != null && ctab.length > 1) {
												int tw = g.getFontMetrics().stringWidth(ctab[0]);
												Color oldcolor = g.getColor();
												int color = 0;
												try {
												    String number = new String(ctab[1].substring(0, ctab[1].length()-1));
												    long colorl = Long.parseLong(number,16);
												    color = (int)colorl;
												} catch (NumberFormatException ex) {
													ex.printStackTrace(System.out);
												}
												String cs = Integer.toHexString(color);
												g.setColor(new Color(color));
												g.drawString("\u2588", posn + tw, cury);
												tw += g.getFontMetrics().stringWidth("\u2588 ");
												g.setColor(oldcolor);
												String lastp = new String(ctab[1].substring(cs.length()+1,ctab[1].length()));
												g.drawString(lastp,posn+tw,cury);
												tabw = tw+g.getFontMetrics().stringWidth(lastp);
											}
										} else {
											g.drawString(tab,posn,cury);
										    tabw = g.getFontMetrics().stringWidth(tab);
										}
										
										int tabd = (int)((double)tabw/rw) + 1;
										
										posn = (int)(posn+rw*tabd);
									}
								} else
									g.drawString(line,tbx+4,cury);
							}
							
							// The ruler runs across the object under its line, with end marks and
							// ticks every 10 mm of image at its true size, so the tick spacing is
							// 10 times the object scale times pixels per mm. Full-size prints use
							// a 4-pixel stroke.
							if (curlc == rulerpos) {
								if (m_Printing && !m_SmallPrinting)
									g2.setStroke(new BasicStroke(4));
								else
									g2.setStroke(new BasicStroke(1));
								int rulery = cury + 4;
								g2.drawLine(ix,rulery,ix+iw-1,rulery);
								// end marks of the ruler
								g2.drawLine(ix,rulery, ix, rulery-(fh/4));
								g2.drawLine(ix+iw-1,rulery, ix+iw-1, rulery-(fh/4));
								
								// scale measurements
								// x times 10 mm-lines
								// get pixelscale image to screen
								double cmw = 10;
								if (o.m_Image != null) {
									double imagew = o.m_PixelSize_mm * (o.m_Image.getWidth());
									double imagesw = o.m_PixelSize_mm * o.m_Scale * scale * o.m_Image.getWidth();
									double xx = imagesw/imagew;
									cmw = xx*10;
								}
								int ticks = iw/(int)(cmw+0.5);
								int cc = 0;
								int tickxpos = 0;
								do {
									if (tickxpos > 0)
										g2.drawLine(ix+tickxpos,rulery-1, ix+tickxpos, rulery-(fh/8)-1);
									
									cc++;
									tickxpos = (int)(cc*cmw+0.5);
								} while (tickxpos < iw-1);
							}
							
							// A logo is drawn with its top on the line's top and moves the next
							// line down by its height instead of by the line height.
							if (curlc == imagepos && image != null) {
								g2.drawImage(image,tbx,cury-fontbaseline,imagewidth,imageheight,null);
								cury += imageheight;
							} else {
								if (o.m_PureTextBox)
									cury += fh;
								else
								    cury += fh+2;
							}
							
							curlc++;
						}
					}
					
					g2.setComposite(oldcomposite);
						
				}
				
                // The selection outline also stores the object's on-screen corners for the inline
                // text editor; corner handles are left out in crop mode.
                if (o == m_Selected && !m_Printing) {
	                g2.setStroke(new BasicStroke(3));
					o.m_TopLeft = new Point(ix, iy);
					o.m_TopRight = new Point(ix + iw - 1, iy);
					o.m_BottomLeft = new Point(ix, iy + ih - 1);
					o.m_BottomRight = new Point(ix + iw - 1, iy + ih - 1);
					g.setColor(LAFConstants.BACKGROUND);
					
					g.drawRoundRect(ix, iy, iw - 1, ih - 1, 6, 6);
					if (!o.m_CropMode) {
						g.setColor(Color.GRAY);
						g.fillRect(ix -2, iy -2, 5, 5);
				        g.fillRect((ix +iw -3), iy -2, 5, 5);
				        g.fillRect((ix +iw -3), (iy +ih -3), 5, 5);
				        g.fillRect(ix -2, (iy +ih -3), 5, 5);
					}
				}
			}
			
			// shade areas outside
			if (!m_Printing) {
				g2.translate(-m_TranslateX, -m_TranslateY);
				g2.setColor(Color.GRAY);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				
				// ABOVE
				if (m_TranslateY > 0) {
					g2.fillRect(0, 0, (int)windowWidth, m_TranslateY);
					// BELOW
					g2.fillRect(0, m_TranslateY + page.height, (int)windowWidth, m_TranslateY);
				}
				// LEFT
				if (m_TranslateX > 0) {
					g2.fillRect(0, 0, m_TranslateX, (int)windowHeight);
					// RIGHT
					g2.fillRect(m_TranslateX + page.width, 0, m_TranslateX, (int)windowHeight);
				}
			}

            m_Painting = false;
		}
        
        /**
         * The border extends the box by the border width and height on each side. The fill is
         * drawn first, then a 0.75 mm edge stroke. For example, at 3 pixels per mm the stroke is
         * 2.25 pixels and the inset rounds to 0.
         */
        private void drawBorder (Graphics g, LayoutObject o, int ix, int iy, int iw, int ih) {
            if (o.m_BorderWidth<=0 && o.m_BorderHeight<=0)
                return;

            int bw = (int) ((o.m_BorderWidth*m_Scale) + 0.5);
            int bh = (int) ((o.m_BorderHeight*m_Scale) + 0.5);
            int br = (int) ((o.m_BorderRadius*m_Scale) + 0.5);

            if (o.m_BorderFill!=null) {
                g.setColor(o.m_BorderFill);
                g.fillRoundRect(ix-bw, iy-bh, bw*2+iw, bh*2+ih, br, br);
            }
            
            if (o.m_BorderEdge!=null) {
                double sw = 0.75*m_Scale;
                if (m_Printing)
                    ((Graphics2D)g).setStroke(new BasicStroke((float)sw));
                else 
                    ((Graphics2D)g).setStroke(new BasicStroke((float)sw));
                
                int bew = (int) ((sw/2d) - 2d + 0.5);
                
                if (bew<0)
                    bew=0;
                g.setColor(o.m_BorderEdge);
                g.drawRoundRect(ix-bw+bew, iy-bh+bew, bw*2+iw-2*bew, bh*2+ih-2*bew, br, br);
            }
        }
	}
        
    /**
     * Returns the string unchanged if it fits. Otherwise it grows a substring character by
     * character and, when the substring reaches the width, breaks at the first whitespace of the
     * last blank run in word mode, or at the current character. The rest is added as the final
     * line.
     */
    private String[] lineWrap (String dl, Graphics g, int iw, boolean word) {
        FontMetrics fm = g.getFontMetrics();
        int tw = fm.stringWidth(dl);
        
        if (tw>=iw) {
            char[] chars = dl.toCharArray();
            int ii=0;
            LinkedList<String> lines = new LinkedList<String>();
            int whitepoint=-1;
            int startpoint=0;
            do {
                if (ii>0) {
                    tw = fm.stringWidth(dl.substring(startpoint, ii));
                    if (tw>=iw) {
                        if (whitepoint>0 && word) {
                            lines.add(dl.substring(startpoint, whitepoint).trim());
                            startpoint = whitepoint+1;
                            whitepoint = -1;
                        } else {
                            lines.add(dl.substring(startpoint, ii));
                            
                            startpoint = ii;
                        }
                    }
                }
                if (Character.isWhitespace(chars[ii])) {
                    if (ii<1)
                        whitepoint=ii;
                    else if (!Character.isWhitespace(chars[ii-1]))
                        whitepoint=ii;
                }
                ii++;
            } while (ii<chars.length);

            if (startpoint<chars.length)
                lines.add(dl.substring(startpoint, chars.length));
            
            return lines.toArray(new String[0]);
        } else
            return new String[] { dl };
    }

    /**
     * Replaces the content table model with one built on the selected object's field arrays and
     * keeps the previously selected row, so switching objects does not lose the row. The editor
     * pane repaints on every table change.
     */
    private void resetContentTable () {
        int oldsel = m_ContentPanel.m_ContentTable.getSelectedRow();
                
        editorPane.m_TableModel = new ContentTableModel(m_Selected.m_TextBoxContents, m_Selected.m_TextBoxLineBreaks, m_Selected.m_CustomTexts);
        m_ContentPanel.setModel(editorPane.m_TableModel);
        editorPane.m_TableModel.addTableModelListener(editorPane);
        
        if (oldsel>=0)
            m_ContentPanel.m_ContentTable.getSelectionModel().setSelectionInterval(oldsel, oldsel);
        
        m_ContentPanel.setSelected(m_Selected);
    }
        
    /**
     * Appends the display value for one content code, or returns the line unchanged when the data
     * is missing. Images with 2 to 5 frames take their voltage, current and time from the 11xx
     * tags, and negative values fall back to parsing string attributes. Parse failures are
     * ignored.
     */
    private String addPar (String curline, int partype, LayoutObject o) {
        CImage ci;
        CDecodedImage cdimage = o.m_Image; 
        if (cdimage!=null)
            ci = cdimage.getCImage();
        else
            ci = null;

        Double voltage=0d;
        Double current=0d;
        Double expTime=0d;
        Double dap=0d;
        
        if (ci!=null) {
            int m_NumFrames = (int) ci.getDoubleParam(1003);
            short tagVoltage, tagCurrent, tagExpTime;
        
            // images with a few frames keep their exposure values in separate tags
            if (m_NumFrames>1 && m_NumFrames<=5) {
                tagVoltage= 1100;
                tagCurrent= 1101;
                tagExpTime= 1102;
            } else {
                tagVoltage= 100;
                tagCurrent= 101;
                tagExpTime= 102;
            }
        
            voltage = new Double(ci.getDoubleParam(tagVoltage));
            current = new Double(ci.getDoubleParam(tagCurrent));
            expTime = new Double(ci.getDoubleParam(tagExpTime));
            dap = new Double(ci.getDoubleParam(107));

            try {
                if (voltage<0) voltage = new Double(Double.parseDouble(ci.getStringAttrib(CImage.AT_VOLTAGE)));
            } catch (Exception ex) {}
            try {
                if (current<0) current = new Double(Double.parseDouble(ci.getStringAttrib(CImage.AT_CURRENT)));
            } catch (Exception ex) {}
            try {
                if (expTime<0) expTime = new Double(Double.parseDouble(ci.getStringAttrib(CImage.AT_EXP_TIME)));
            } catch (Exception ex) {}
            try {
                if (dap<0) dap = new Double(Double.parseDouble(ci.getStringAttrib(CImage.AT_DAP)));
            } catch (Exception ex) {}
        }

        // Values are shown with one decimal, and exposure times below 1 with three. For example,
        // 0.016 stays 0.016 and 12.5 stays 12.5.
        DecimalFormat df = new DecimalFormat("0.0");                
        DecimalFormat edf = new DecimalFormat("0.000"); 
        
        switch (partype) {
            case 1:
                if (cdimage!=null)
                    curline+=RxTimeTools.formatDate(cdimage.getCImage().getImageInfo().getImageDate());
                break;
            case 2:
                if (cdimage!=null)
                    curline+=RxTimeTools.formatTime(cdimage.getCImage().getImageInfo().getImageTime());
                break;
            case 3:
                if (voltage<=0) return curline;
                curline+=(df.format(voltage)); break;
            case 4:
                if (current<=0) return curline;
                curline+=(df.format(current)); break;
            case 5:
                if (expTime<=0) return curline;
                if (expTime<1) {
                    curline+=(edf.format(expTime));
                } else
                    curline+=(df.format(expTime));
                break;
            // A missing DAP is looked up across the image's stack or study; if that also finds
            // nothing, no value is written.
            case 6:
                if (dap<=0 && cdimage!=null) {
                    dap = getStackDAP(cdimage);
                    if (dap>0)
                        curline+=(df.format(dap));
                    return curline;
                }
                
                curline+=(df.format(dap));

                break;
            // The scale is printed as a whole percentage, so 1.5 becomes 150.
            case 7:
                if (cdimage!=null)
                    curline+=(int)((o.m_Scale*100));
                break;
            case 8:
                if (cdimage!=null) {
                    String comments = cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
                    
                    if (comments!=null && comments.length()>0)
                        curline+=(comments);
                }
                break;
            case 9:
                if (cdimage!=null) {
                    String eval = cdimage.getEvaluationText();
                    
                    if (eval!=null && eval.length()>0)
                        curline+=(eval);
                }
                break;
            case 10:
                if (cdimage!=null) {
                    String diag = cdimage.getCImage().getDiagnose();

                    if (diag!=null && diag.length()>0)
                        curline+=(diag);

                }
                break;
            case 11:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getName(RxSettings.getGN(51, 0)));
                else
                    return curline;
                break;
            case 12:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getDispID(RxSettings.getGN(52, 0)));
                else
                    return curline;
                break;
            case 13:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getBirthDate());
                else
                    return curline;
                break;
            // The ruler field shows the crop width in millimetres. For example, 2000 pixels at 0.1
            // mm give 200.0.
            case 17:
                if (o.m_CropRec!=null)
                    curline+=(df.format(o.m_CropRec.width*o.m_PixelSize_mm));
                 
                break;
            case 18:
                curline+=(RxTimeTools.formatDate(RxTimeTools.getDateInt()));
                break;
            case 19:
                curline+=(RxTimeTools.formatTime(RxTimeTools.getTimeInt()));
                break;
            case 20:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getAge());
                else
                    return curline;
                break;
            case 21:
                if (m_CPatient!=null) {
                    if (m_CPatient.getPerson().getGender()!=null)
                        curline+=(UITools.getTextForCode(m_CPatient.getPerson().getGender(), ResResource.GENDER_CODES , ResResource.GENDER_STRINGS));
                } else
                    return curline;
                break;
            // A worklist accession number wins; otherwise the image's accession attribute is used
            // when present.
            case 22:
                if (m_Module.m_WorklistEntry!=null)
                    curline+=(m_Module.m_WorklistEntry.getAccessionNumber());
                else if (cdimage!=null) {// try getting accession number from image
                    String acc = cdimage.getCImage().getStringAttrib(CImage.AT_ACCESSION_NUMBER);
                    if (acc!=null)
                        return curline+acc;
                } else
                    return curline;
                
                break;
            // Page numbers are shown counting from 1, while m_PageNumber counts from 0.
            case 23:
                curline+=(m_PageNumber+1);
                break;
            case 24:
                curline+=(m_Pages.size());
                break;
            // Without a snapshot type, the image type indexes the type label table; otherwise the
            // snapshot name is used.
            case 25:
                if (cdimage!=null) {
                    int st = cdimage.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE);

                    if (st<1) {
                        String[] types = {" ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };

                        curline+=(types[cdimage.getCImage().getImageInfo().getImageType()]);
                    } else
                        curline+=(snapshotTypeToString(st));
                    
                }
                break;
            case 26:
                if (cdimage!=null) {
                    double t = cdimage.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
                    if (t>0)
                        curline+=(df.format(t));
                }
                break;
            case 27:
                if (cdimage!=null) {
                    double t = cdimage.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
                    if (t>0)
                        curline+=(df.format(t));
                }
                break;
            case 28:
                if (m_CPatient!=null)
                    curline+=(m_CPatient.getAttribString(CPerson.AT_PIN));
                else
                    return curline;
                break;
        }
        
        return curline;
    }

    /**
     * DAP results by image ID, including zero results, so each image's stack is searched only
     * once.
     */
    private Hashtable<Integer, Double> m_StackDAPCache = new Hashtable<Integer, Double>();
    
    /**
     * Only images of type 1 are searched. It first takes the first positive DAP, from the
     * parameter or from the string attribute, of any type-1 image sharing the stack UID. It then
     * tries the type-1 images of the same study. The result is cached either way.
     */
    private double getStackDAP(CDecodedImage cdimage) {
        Double dap = m_StackDAPCache.get(cdimage.getImageID());
        
        if (dap==null) {
            dap = new Double (0);
            
            if (cdimage.getImageType()==1) {
                // DAP could be in any of stack panoramic images
                String stackUID = cdimage.getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
                
                System.out.println("Finding DAP for STACK:"+stackUID);
                
                if (stackUID!=null) {
                    for (CDecodedImage tim : m_ImgContext.getImages()) {                
                        if (tim.getImageType()==1) {
                            String tstackUID = tim.getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
                            
                            if (stackUID.equals(tstackUID)) {
                                dap = new Double (tim.getCImage().getDoubleParam(107));
                                if (dap>0) break;
                                try {
                                    String daps = tim.getCImage().getStringAttrib(CImage.AT_DAP);
                                    if (daps!=null) dap = Double.parseDouble(daps);
                                } catch (NumberFormatException ex) {}
                                if (dap>0) break;                            
                            }
                        }
                    }
                }
                
                if (dap<=0 && cdimage.getIsInStudy()) {
                    CStudyImage cs =  cdimage.getCStudy();
                    for (CDecodedImage tim : m_ImgContext.getImages()) {                
                        if (tim.getImageType()==1) {
                            CStudyImage tcs = tim.getCStudy();
                            
                            if (tcs!=null && tcs.getStudyImage().getStudyID()==cs.getStudyImage().getStudyID()){
                                dap = new Double (tim.getCImage().getDoubleParam(107));
                                if (dap>0) break;
                                try {
                                    String daps = tim.getCImage().getStringAttrib(CImage.AT_DAP);
                                    if (daps!=null) dap = Double.parseDouble(daps);
                                } catch (NumberFormatException ex) {}
                                if (dap>0) break;
                            }
                        }
                    }
                }
            }
            m_StackDAPCache.put(cdimage.getImageID(), dap);
            return dap;
        } else
            return dap;

    }
      
    /**
     * Maps snapshot type codes 1 to 13 to their labels; any other code gives an empty string.
     */
    public static String snapshotTypeToString (int st) {
        String curline="";   
        
        switch (st) {
            case 1: curline+= RxText.L_SNAPSHOT_EXPLORER_CORONAL; break;
            case 2: curline+=RxText.L_SNAPSHOT_EXPLORER_SAGITTAL; break;
            case 3: curline+=RxText.L_SNAPSHOT_EXPLORER_AXIAL; break;
            case 4: curline+=RxText.L_SNAPSHOT_PANORAMIC_SAGITTAL; break;
            case 5: curline+=RxText.L_SNAPSHOT_PANORAMIC_AXIAL; break;
            case 6: curline+=RxText.L_SNAPSHOT_PANORAMIC_PANORAMIC; break;
            case 7: curline+=RxText.L_SNAPSHOT_IMPLANT_AXIAL; break;
            case 8: curline+=RxText.L_SNAPSHOT_IMPLANT_PANORAMIC; break;
            case 9: curline+=RxText.L_SNAPSHOT_IMPLANT_SECTIONAL; break;
            case 10: curline+=RxText.L_SNAPSHOT_TMJ_AXIAL; break;
            case 11: curline+=RxText.L_SNAPSHOT_TMJ_RIGHT_SECTIONAL; break;
            case 12: curline+=RxText.L_SNAPSHOT_TMJ_LEFT_SECTIONAL; break;
            case 13: curline+=RxText.L_SNAPSHOT_RENDERING; break;
        }
                
        return curline;
    }    
    
    /**
     * A 134 by 98 pixel picker with 13 squares around a miniature of the selected image. Square i
     * selects text position i in paintInner's placement switch. A click applies the position to
     * all fields or only to the selected table row.
     */
    class TextPositionSelection extends JPanel {
        int m_Position;
        
        Rectangle[] m_PosRecs = {
        new Rectangle (0,21,26,20),
        new Rectangle (27,0,26,20),
        new Rectangle (27,21,26,20),
        new Rectangle (108,21,26,20),
        
        new Rectangle (81,21,26,20),
        
        new Rectangle (81,0,26,20),
        new Rectangle (108,57,26,20),

        new Rectangle (81,78,26,20),
        new Rectangle (81,57,26,20),
        new Rectangle (0,57,26,20),
        new Rectangle (27,57,26,20),
        new Rectangle (27,78,26,20),
        new Rectangle (54,39,26,20)
        };

        public TextPositionSelection() {
            setBackground(new Color(RxSettings.getGN(200, -13158596)));
            addMouseListener(new MouseAdapter () {
                @Override
                public void mousePressed(MouseEvent me) {
                    for (int i=0; i<m_PosRecs.length; i++)
                        if (m_PosRecs[i].contains(me.getPoint())) {
                            m_Position = i;
                            repaint();
                            break;
                        }

                    if (m_Selected!=null) {
                        if (m_SelectPosForAll) {
                            for (int i=0; i< m_Selected.m_TextBoxPos.length; i++)
                                m_Selected.m_TextBoxPos[i] = m_Position;
                        } else {
                            int selpos = m_ContentTable.getSelectedRow();
                            if (selpos>=0)
                                m_Selected.m_TextBoxPos[selpos] = m_Position;
                        }
                        editorPane.repaint();
                    }                        
                }
            });
        }
        
        public void setPosition (int pos) {
            m_Position = pos;
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension (134,98);
        }
        
        @Override
        public Dimension getMaximumSize() {
            return new Dimension (134,98);
        }
        
        @Override
        public Dimension getMinimumSize() {
            return new Dimension (134,98);
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            Graphics2D g2 = (Graphics2D) g;
            
            g.setColor(Color.GRAY);
            g.fillRect(26, 20, 81, 57);
            
            g.setColor(Color.WHITE);
            g.drawRect(26, 20, 81, 57);
            
            Composite oldcomposite = g2.getComposite();
            AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
            
            g2.setComposite(composite);

            // Painting reads m_Selected without a check. This panel sits inside the properties
            // panel, which setSelected hides whenever nothing is selected.
            if (m_Selected.m_ScreenImage!=null) {
                g2.drawImage(m_Selected.m_ScreenImage, 27, 21, 107, 77, 0,0,m_Selected.m_ScreenImage.getWidth(null),m_Selected.m_ScreenImage.getHeight(null),null);
            } else {
                g.setColor(Color.DARK_GRAY);
                g.fillRect(27, 21, 79, 55);
            }
            
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
            
            for (int i=0; i<m_PosRecs.length; i++)
                drawPosRect (g2, m_PosRecs[i], m_Position==i);
            
            g2.setComposite(oldcomposite);
        }
        
        private void drawPosRect (Graphics2D g, Rectangle rec, boolean selected) {
            if (selected)
                g.setColor(Color.LIGHT_GRAY);
            else
                g.setColor(Color.GRAY);

            g.fillRect(rec.x, rec.y, rec.width-1, rec.height-1);

            if (selected)
                g.setColor(LAFConstants.BACKGROUND);                
            else
                g.setColor(Color.LIGHT_GRAY);

            if (selected) {
                Stroke st = g.getStroke();
                g.setStroke(new BasicStroke(3));
                g.drawRect(rec.x+1, rec.y+1, rec.width-3, rec.height-3);

                g.setColor(Color.BLACK);
                g.setStroke(new BasicStroke(1));
                g.drawRect(rec.x, rec.y, rec.width-1, rec.height-1);
                
                g.setStroke(st);
            }
        }
    }

    /**
     * Called by the font selector; the new font and colours apply to the selected object's text.
     */
    public void fontChanged(Font font,Color background,Color foreground) {
        if (m_Selected!=null)
        {
            m_Selected.m_Font=font;
            m_Selected.m_Background=background;
            m_Selected.m_Foreground=foreground;
            editorPane.repaint();
        }
    }
    
    /**
     * Target image and wrapper for DICOM page renders. getPrintImage reuses both for every page.
     */
    BufferedImage m_DICOMPrintBufferedImage;
    CDecodedImage m_DICOMPrintCDImage;

    /**
     * The two add-page menu items share one action, which tells them apart by event source.
     */
    JMenuItem m_AddEmptyPage,m_AddCopyPage;
	
		
	/**
	 * Builds the toolbar, the properties panel and the centre area with the pages list, the
	 * scrolling editor and the overview. addActions must run before addActionListeners, because
	 * the listeners registered are posact and m_BorderAction.
	 */
	private void createGUI()
		{
		Container contentPane = getContentPane();
		JPanel toolbar = new GradientJPanel(new Color(222,228,241), false, false);
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));

		toolbar.setAlignmentX(0.0f);
		toolbar.setAlignmentY(0.0f);

		AbstractAction action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowOverview(e);
			}
		};
		m_ButtonShowOverview = XRayModule.createButton(action, ResImg.loadIcon("icon_navigator.png"), ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"), ResImg.L_OVERVIEW, true, false, ResImg.L_TB_PE_BROWSER);
		m_ButtonShowOverview.setSelected(true);

		action = new AbstractAction(){ public void actionPerformed(ActionEvent e) { ImgPrintEditor.this.onPrintSetup(); }};
		m_ButtonPrintSetup = XRayModule.createButton(
			action, ResImg.loadIcon("icon_print_setup.png"), ResImg.loadIcon("icon_print_setup_s.png"), ResImg.loadIcon("icon_print_setup_h.png"), 
			ResImg.L_PAGE_SETUP, false, false, ResImg.L_TB_PE_PAGE_SETUP);

		// The print button creates the progress monitor on the UI thread and runs rendering and
		// printing on a worker. The current thumbnail is refreshed first, before onPrint raises
		// the printing flags that would make thumbnail renders return null.
		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				try
					{
					// The monitor's label key is replaced in UIManager while the monitor is
					// created and restored after the worker starts.
					String old = UIManager.getString("ProgressMonitor.progressText");
					UIManager.put("ProgressMonitor.progressText", ResImg.MSG_PRINT_EDITOR_PRINTING);
					m_ProgressMonitor = new ProgressMonitor(ImgPrintEditor.this, null, ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE+"     ", 0, 100);

					m_ProgressMonitor.setMillisToDecideToPopup(0);
					m_ProgressMonitor.setMillisToPopup(0);
					m_ProgressMonitor.setProgress(1);

					Thread printThread = new Thread(new Runnable(){public void run(){

						updateCurrentThumbnail();
						ImgPrintEditor.this.onPrint();

						m_ProgressMonitor.close();
						}});
					
					printThread.start();
					UIManager.put("ProgressMonitor.progressText", old);
					}
				catch (Throwable ex)
					{
					ex.printStackTrace(System.out);
					m_ProgressMonitor.close();
					}
				}
		};
		m_ButtonPrint = XRayModule.createButton(
			action, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), ResImg.loadIcon("icon_print_h.png"), 
			RxText.L_PRINT, false, false, ResImg.L_TB_PE_PRINT);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onCrop();
			}
		};
		m_ButtonCrop = XRayModule.createButton(action, ResImg.loadIcon("icon_print_crop.png"), ResImg.loadIcon("icon_print_crop_s.png"), ResImg.loadIcon("icon_print_crop_h.png"), ResImg.TIP_ADJUST_PRINT_CROP, true, false, ResImg.L_TB_PE_ADJUST_CROP);		
		m_ButtonCrop.setEnabled(false);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowAnno();
			}
		};
		// The annotation and measurement buttons both call onShowAnno, which reads the state of
		// both buttons.
		m_ButtonShowAnnotations = XRayModule.createButton(action, ResImg.loadIcon("i_show_annotations.png"), ResImg.loadIcon("i_show_annotations_s.png"), ResImg.loadIcon("i_show_annotations_h.png"), ResImg.TIP_SHOW_ANNOTATIONS, true, false, ResImg.L_TB_PE_SHOW_ANNOTATIONS);		
		m_ButtonShowAnnotations.setEnabled(false);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowAnno();
			}
		};
		m_ButtonShowMeasurements = XRayModule.createButton(action, ResImg.loadIcon("i_show_measurements.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"), ResImg.TIP_SHOW_MEASUREMENTS, true, false, null);		
		m_ButtonShowMeasurements.setEnabled(false);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowPages();
			}
		};
		m_ButtonShowPages = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_show_pages.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"), ResImg.TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS, true, false, ResImg.L_PRINT_EDITOR_PAGE_THUMBNAILS);		
		m_ButtonShowPages.setEnabled(true);
		
		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				JPopupMenu p = new JPopupMenu();
				
				// Default templates are stored as "Default" or "Default DICOM" by mode, which
				// readLayouts looks for at startup.
				AbstractAction saveDefault = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE)
					{
					public void actionPerformed(ActionEvent e)
						{
						if (m_DICOMMode)
							ImgPrintEditor.this.onSaveLayout("Default DICOM",true);
						else ImgPrintEditor.this.onSaveLayout("Default",true);
						}
					};
				// Named templates suggest the current date as the name. An empty or cancelled
				// input saves nothing.
				AbstractAction saveNamed = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE)
					{
					public void actionPerformed(ActionEvent e)
						{
						String[] vals = null;
						String inputs = new String(RxTimeTools.getDateString());
						
						Object input = JOptionPane.showInputDialog(ImgPrintEditor.this, ResImg.L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE, ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE, JOptionPane.QUESTION_MESSAGE, null, vals, inputs);				
						if (input != null && ((String)input).length()>0)
							ImgPrintEditor.this.onSaveLayout((String)input,true);
						
						}
					};
				
				JMenuItem i = new JMenuItem(saveDefault);
				JMenuItem n = new JMenuItem(saveNamed);
				p.add(i);
				p.addSeparator();
				p.add(n);
				if (e.getSource() instanceof Component)
					p.show((Component) e.getSource(),16, 16);
				}
		};
		m_ButtonSave = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), ResImg.loadIcon("i_print_editor_save_h.png"), ResImg.TIP_PRINT_EDITOR_SAVE, false, false, ResImg.L_TB_PE_SAVE_TEMPLATE);
		m_ButtonSave.setEnabled(true);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowTemplates(false, (Component) e.getSource());
			}
		};
		m_ButtonSelect = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_select.png"), ResImg.loadIcon("i_print_editor_select_s.png"), ResImg.loadIcon("i_print_editor_select_h.png"), ResImg.TIP_PRINT_EDITOR_SELECT, false, false, ResImg.L_TB_PE_SELECT_TEMPLATE);
		m_ButtonSelect.setEnabled(true);
		
		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onShowTemplates(true, (Component) e.getSource());
			}
		};
		m_ButtonDelete = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_delete.png"), ResImg.loadIcon("i_print_editor_delete_s.png"), ResImg.loadIcon("i_print_editor_delete_h.png"), ResImg.TIP_PRINT_EDITOR_DELETE, false, false, ResImg.L_TB_PE_DELETE_TEMPLATE);
		m_ButtonDelete.setEnabled(true);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onZoomIn(e);
			}
		};
		m_ButtonZoomIn = XRayModule.createButton(action, ResImg.loadIcon("i_zoom_in.png"), ResImg.loadIcon("i_zoom_in_s.png"), ResImg.loadIcon("i_zoom_in_h.png"), ResImg.L_ZOOM_IN, false, false, ResImg.L_TB_PE_ZOOM_IN);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onZoomOut(e);
			}
		};
		m_ButtonZoomOut = XRayModule.createButton(action, ResImg.loadIcon("i_zoom_out.png"), ResImg.loadIcon("i_zoom_out_s.png"), ResImg.loadIcon("i_zoom_out_h.png"), ResImg.L_ZOOM_OUT, false, false, ResImg.L_TB_PE_ZOOM_OUT);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onZoomToFit(e);
			}
		};
		m_ButtonZoomToFit = XRayModule.createButton(action, ResImg.loadIcon("i_zoom_to_fit.png"), ResImg.loadIcon("i_zoom_to_fit_s.png"), ResImg.loadIcon("i_zoom_to_fit_h.png"), ResImg.L_ZOOM_TO_FIT, false, false, ResImg.L_TB_PE_ZOOM_FIT);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onAddTextBox((Component) e.getSource());
			}
		};
		m_ButtonAddTextBox = XRayModule.createButton(action, ResImg.loadIcon("i_draw_text.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX, false, false, ResImg.L_TB_PE_ADD_TEXT_BOX);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onAddToothgraphics((Component)e.getSource());
			}
		};
		m_ButtonAddToothgraphics = XRayModule.createButton(action, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), ResImg.loadIcon("i_dentalreco2_h.png"), ResImg.L_ADD_MOUTH_GRAPHICS, false, false, ResImg.L_ODONTOGRAM);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onAddNewPage((Component) e.getSource());
			}
		};
		m_ButtonAddPage = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_add_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_PRINT_EDITOR_ADD_NEW_PAGE, false, false, ResImg.L_PRINT_EDITOR_ADD_NEW_PAGE);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onNextPage();
			}
		};
		m_ButtonNextPage = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_next_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_PRINT_EDITOR_NEXT_PAGE, false, false, ResImg.L_PRINT_EDITOR_NEXT_PAGE);

		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onPrevPage();
			}
		};
		m_ButtonPrevPage = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_prev_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_PRINT_EDITOR_PREV_PAGE, false, false, ResImg.L_PRINT_EDITOR_PREV_PAGE);

		action = new AbstractAction()
			{
			public void actionPerformed(ActionEvent e)
				{
				try
					{
					String old = UIManager.getString("ProgressMonitor.progressText");
					UIManager.put("ProgressMonitor.progressText", ResImg.MSG_PRINT_EDITOR_EXPORTING);
					m_ProgressMonitor = new ProgressMonitor(ImgPrintEditor.this, null, ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE+"     ", 0, 100);
					Thread printThread = new Thread(new Runnable(){public void run(){
						ImgPrintEditor.this.onExport();
						m_ProgressMonitor.close();
						}});
					
					
					printThread.start();
					UIManager.put("ProgressMonitor.progressText", old);
					}
				catch (Throwable ex)
					{
					ex.printStackTrace(System.out);
					m_ProgressMonitor.close();
					}
				}
			};

		m_ButtonExport = XRayModule.createButton(
				action, ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"), ResImg.loadIcon("icon_export_h.png"), ResImg.T_EXPORT_IMAGES, false, false,
				ResImg.L_TB_PE_EXPORT);
										
		action = new AbstractAction()		{
			public void actionPerformed(ActionEvent e)		{
				ImgPrintEditor.this.onSavePrint(e);
			}
		};
		m_ButtonSavePrint = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_save_print.png"), ResImg.loadIcon("i_print_editor_save_print_s.png"), ResImg.loadIcon("i_print_editor_save_print_h.png"), ResImg.TIP_PRINT_EDITOR_SAVE_PRINT, false, false, ResImg.L_PRINT_EDITOR_SAVE_PRINT);

		// Closing goes through onOK, which stops the threads and releases the dialog's data.
		m_ButtonClose = new JButton(ResImg.L_PRINT_EDITOR_CLOSE);
		m_ButtonClose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
				{
				ImgPrintEditor.this.onOK();
				}});
		m_ButtonClose.setAlignmentX(0.0f);
		m_ButtonClose.setAlignmentY(0.0f);

		RomexisToolBar.registerMainToolBar(toolbar, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, ResBase.L_TOOLBAR_PRINTEDITOR_HORIZONTAL);
		//::: first pane :://
		LinkedList<AbstractButton> buts = new LinkedList<AbstractButton>();
			
		buts.add(m_ButtonPrint);
		buts.add(m_ButtonPrintSetup);			
		buts.add(m_ButtonExport);
		buts.add(m_ButtonSavePrint);										
	
		m_ButtonPrint.setEnabled(true);
		m_ButtonPrintSetup.setEnabled(true);
		m_ButtonExport.setEnabled(true);
		m_ButtonSavePrint.setEnabled(true);
		
		// The width of this first toolbar group later sets the width of the pages panel.
		JPanel ftb = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G1, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S1);
		toolbar.add(ftb);
		//::: toolbar spacer
		toolbar.add(Box.createHorizontalStrut(4));

		//::: second pane :://
		buts = new LinkedList<AbstractButton>();

		buts.add(m_ButtonShowOverview);
		buts.add(m_ButtonAddTextBox);
		// The tooth graphics button is offered only when the application reports feature 25 as
		// licensed.
		boolean radiologyLicensed = m_App.isModuleOrFeatureLicensed(25);
		if(radiologyLicensed){
			buts.add(m_ButtonAddToothgraphics);
			m_ButtonAddToothgraphics.setEnabled(true);
		}
		buts.add(m_ButtonAddPage);
		
		m_ButtonShowOverview.setEnabled(true);
		m_ButtonAddTextBox.setEnabled(true);
		m_ButtonAddPage.setEnabled(true);
		
		toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G2, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S2));

	//::: toolbar spacer
		toolbar.add(Box.createHorizontalStrut(4));

	//::: page navigation pane :://
		buts = new LinkedList<AbstractButton>();
			
		buts.add(m_ButtonPrevPage);
		buts.add(m_ButtonNextPage);
		m_ButtonPrevPage.setEnabled(true);
		m_ButtonNextPage.setEnabled(true);

		// The page counter title starts at 1/1; changePage and onAddNewPage rewrite it.
		toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_PRINT_EDITOR_PAGE + " 1/1", buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6));
		//::: toolbar spacer
		toolbar.add(Box.createHorizontalStrut(4));
			
	//::: third pane :://
		buts = new LinkedList<AbstractButton>();

		buts.add(m_ButtonShowPages);
		buts.add(m_ButtonCrop);
		buts.add(m_ButtonShowAnnotations);

		m_ButtonShowPages.setSelected(true);

		toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G3, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S3));
	
	//::: toolbar spacer
		toolbar.add(Box.createHorizontalStrut(4));
	
	//::: fourth pane :://
			buts = new LinkedList<AbstractButton>();

			buts.add(m_ButtonSave);
			buts.add(m_ButtonSelect);
			buts.add(m_ButtonDelete);
			
			toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G4, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S4));

	//::: toolbar spacer
			toolbar.add(Box.createHorizontalStrut(4));
	//::: fifth pane :://
			buts = new LinkedList<AbstractButton>();

			buts.add(m_ButtonZoomIn);
			buts.add(m_ButtonZoomOut);
			buts.add(m_ButtonZoomToFit);

			m_ButtonZoomIn.setEnabled(true);
			m_ButtonZoomOut.setEnabled(true);
			m_ButtonZoomToFit.setEnabled(true);
						
			toolbar.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G5, buts, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S5));

	//::: toolbar spacer
	toolbar.add(Box.createHorizontalGlue());

		toolbar.add(m_ButtonClose);

		
		toolbar.setBackground(LAFConstants.BACKGROUND);
		
		m_XField = new RxTextField(3,5);
		m_YField = new RxTextField(3,5);
		m_WField = new RxTextField(3,5);
		m_HField = new RxTextField(3,5);
		m_BorderWField = new RxTextField(3,5);
		m_BorderHField = new RxTextField(3,5);
		m_BorderRField = new RxTextField(3,5);
		
		// Limits each numeric field to 8 characters.
		m_XField.setMaxLength(8);
		m_YField.setMaxLength(8);
		m_WField.setMaxLength(8);
		m_HField.setMaxLength(8);
		m_BorderWField.setMaxLength(8);
		m_BorderHField.setMaxLength(8);
		m_BorderRField.setMaxLength(8);
		
		//:::: panel that appears when an object is selected :::::
		m_ObjectPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ObjectPanel.setAlignmentX(0.5f);
		{// ### OBJECT PROPERTIES
			JPanel oi0 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			oi0.setAlignmentX(0.5f);
			oi0.setOpaque(false);
			// ##### Position and size panel
			JPanel oi1 = new JPanel();
			oi1.setAlignmentX(0.5f);
			oi1.setAlignmentY(0.0f);
			oi1.setLayout(new GridLayout(2,2,0,2));
			oi1.setOpaque(false);
			//
			JPanel oi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); oi11.setAlignmentX(1.f); oi11.setOpaque(false); oi11.add(Box.createHorizontalGlue());oi11.add(new JLabel("X: ")); oi11.add(m_XField);  oi11.add(new IncrementPanel(m_XField, 1.0));
			JPanel oi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); oi12.setAlignmentX(1.f);oi12.setOpaque(false); oi12.add(Box.createHorizontalGlue());oi12.add(new JLabel("Y: ")); oi12.add(m_YField);  oi12.add(new IncrementPanel(m_YField, 1.0));
			JPanel oi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); oi13.setAlignmentX(1.f);oi13.setOpaque(false); oi13.add(Box.createHorizontalGlue());oi13.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT +": ")); oi13.add(m_WField);  oi13.add(new IncrementPanel(m_WField, 1.0));
			JPanel oi14 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); oi14.setAlignmentX(1.f);oi14.setOpaque(false);oi14.add(Box.createHorizontalGlue());oi14.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": ")); oi14.add(m_HField);  oi14.add(new IncrementPanel(m_HField, 1.0));
			oi1.add(oi11); oi1.add(oi12); oi1.add(oi13); oi1.add(oi14);
			Dimension whxyd = new Dimension(oi13.getPreferredSize().width*2,m_XField.getPreferredSize().height*2+3);
			oi1.setPreferredSize(whxyd);
			oi1.setMaximumSize(whxyd);
			// ##### Scale
			{
			JPanel oi2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				oi2.setAlignmentX(0.5f);oi2.setOpaque(false);oi2.add(new JLabel(RxText.L_SCALE + ": "));
			
			m_ScaleCombo = new JComboBox(scale_strings);
			m_ScaleCombo.setMaximumRowCount(scale_strings.length);
	
			addActions();
			addActionListeners();
			Dimension cd = m_ScaleCombo.getMinimumSize();
			cd.width*=2;
			m_ScaleCombo.setPreferredSize(cd);
			m_ScaleCombo.setMaximumSize(cd);
			// The box is editable, so typed scales reach posact as free text.
			m_ScaleCombo.setEditable(true);
			oi2.add(m_ScaleCombo);
			oi0.add(oi2);		
			}
			JPanel oi3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);oi3.setAlignmentX(0.5f);oi3.setOpaque(false);
			// The snap and scale-with-box checkboxes write straight to the selected object;
			// setSelected reloads them on each selection.
			snapToEdges = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_AREA_EDGES);
			snapToEdges.setSelected(true);
			snapToEdges.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent ae)
					{
					if (m_Selected != null)
						{
						if (snapToEdges.isSelected())
							m_Selected.m_SnapToEdges = (true);
						else m_Selected.m_SnapToEdges = (false);
						}
					}});
	        snapToObjects = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES);
	        snapToObjects.addActionListener(new ActionListener(){
	        	public void actionPerformed(ActionEvent ae){
           			if(m_Selected != null){
		            	if(snapToObjects.isSelected()){
		            		m_Selected.m_SnapToObjects = true;
		            	}else{
		            		m_Selected.m_SnapToObjects = false;
		            	}
	           		}
	        	}
	        });
	        snapToObjects.setSelected(true);
	        scaleWithBox = new JCheckBox(ResImg.L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT);
	        scaleWithBox.addActionListener(new ActionListener(){
		        public void actionPerformed(ActionEvent ae){
		        	if(m_Selected != null){
		            	if(scaleWithBox.isSelected()){
		            		m_Selected.m_ScaleWithBox = true;
		            	}else{
		            		m_Selected.m_ScaleWithBox = false;
		            	}
		           	}
		        }
		    });
		    scaleWithBox.setSelected(true);
			oi3.add(snapToEdges);
	        oi3.add(snapToObjects);
	        oi3.add(scaleWithBox);
			

			oi0.add(Box.createVerticalStrut(8));
			JLabel posSizeLabel = new JLabel(ResImg.L_PRINT_EDITOR_POSITION_AND_SIZE);
			posSizeLabel.setAlignmentX(0.5f);			posSizeLabel.setAlignmentY(0.0f);			posSizeLabel.setHorizontalAlignment(SwingUtilities.CENTER);
			oi0.add(posSizeLabel);			
			oi0.add(Box.createVerticalStrut(4));
			oi0.add(oi1);
			
			// ##### BORDER
			oi0.add(Box.createVerticalStrut(8));
			JLabel borderLabel = new JLabel(ResImg.L_PRINT_EDITOR_IMAGE_BORDER);
			borderLabel.setAlignmentX(0.5f);			borderLabel.setAlignmentY(0.0f);			borderLabel.setHorizontalAlignment(SwingUtilities.CENTER);
			JPanel bi0 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			bi0.setAlignmentX(0.5f);
			bi0.setOpaque(false);
			bgcolor = new JPanel();
			bgcolor.setSize(new Dimension(40, 40));
			
			bgcolor.setBackground(Color.BLACK);			
			bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));			
			bi0.add(new JLabel(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT+" "));
			bi0.add(bgcolor);
			// The colour choosers read and write the selected object without a check; they are
			// only reachable while the properties panel, shown only with a selection, is visible.
			bgcolor.addMouseListener(new MouseAdapter()
				{
				public void mousePressed(MouseEvent me)
					{
					Color c = new QuickColorChooser(ImgPrintEditor.this, bgcolor, m_Selected.m_BorderFill, true).getColor();
					m_Selected.m_BorderFill = c;
					bgcolor.setBackground(c);
					editorPane.repaint();
					
					}
				});
			bi0.add(Box.createHorizontalStrut(4));
			fgcolor = new JPanel();
			fgcolor.setSize(new Dimension(40, 40));
			
			fgcolor.setBackground(Color.GRAY);
			fgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));			
			bi0.add(new JLabel(ResImg.L_PRINT_EDITOR_FOREGROUND_SHORT + " "));
			bi0.add(fgcolor);
			fgcolor.addMouseListener(new MouseAdapter()
				{
				public void mousePressed(MouseEvent me)
					{
					Color c = new QuickColorChooser(ImgPrintEditor.this, fgcolor, m_Selected.m_BorderEdge, true).getColor();
					m_Selected.m_BorderEdge = c;
					fgcolor.setBackground(c);
					editorPane.repaint();
					}
				});

			JPanel boi1 = new JPanel();
			boi1.setAlignmentX(0.5f);
			boi1.setAlignmentY(0.0f);
			boi1.setLayout(new GridLayout(2,2,0,2));
			boi1.setOpaque(false);
			//
			JPanel boi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); boi11.setAlignmentX(1.f); boi11.setOpaque(false); boi11.add(Box.createHorizontalGlue());boi11.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": ")); boi11.add(m_BorderWField);  boi11.add(new IncrementPanel(m_BorderWField, 1.0));
			JPanel boi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); boi12.setAlignmentX(1.f); boi12.setOpaque(false); boi12.add(Box.createHorizontalGlue());boi12.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": ")); boi12.add(m_BorderHField);  boi12.add(new IncrementPanel(m_BorderHField, 1.0));
			JPanel boi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); boi13.setAlignmentX(1.f); boi13.setOpaque(false); boi13.add(Box.createHorizontalGlue());
			boi13.add(bi0);
			JPanel boi14 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); boi14.setAlignmentX(1.f);boi14.setOpaque(false); boi14.add(Box.createHorizontalGlue());boi14.add(new JLabel(ResImg.L_PRINT_EDITOR_RADIUS_SHORT + ": ")); boi14.add(m_BorderRField);  boi14.add(new IncrementPanel(m_BorderRField, 1.0));
			boi1.add(boi11); boi1.add(boi12); boi1.add(boi13); boi1.add(boi14);
			boi1.setPreferredSize(whxyd);
			boi1.setMaximumSize(whxyd);
			Dimension borderLabelD = new Dimension(whxyd);
			borderLabelD.height = borderLabel.getPreferredSize().height;
			borderLabel.setMinimumSize(borderLabelD);
			borderLabel.setPreferredSize(borderLabelD);
			borderLabel.setMaximumSize(borderLabelD);
			
			oi0.add(borderLabel);
			oi0.add(Box.createVerticalStrut(4));
			oi0.add(boi1);
			oi0.add(Box.createVerticalStrut(4));
			oi0.add(oi3);

			
			m_ObjectPanel.add(Box.createHorizontalStrut(16));
			m_ObjectPanel.add(oi0);
			m_ObjectPanel.add(Box.createHorizontalStrut(32));
			m_ObjectPanel.setOpaque(false);
		}{// ### PAGE PROPERTIES

		
		m_MarginLeftField = new RxTextField(4,5);
		m_MarginRightField = new RxTextField(4,5);
		m_MarginTopField = new RxTextField(4,5);
		m_MarginBottomField = new RxTextField(4,5);
		String[] orientations = new String[] { "PORTRAIT", "LANDSCAPE" };
		m_OrientationCombo = new JComboBox(orientations);
		}
		
		
		add(toolbar);


		Dimension d = m_ObjectPanel.getPreferredSize();
		
		
		{// ### MIDDLE PANEL ####
		JPanel middlePane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel propertiesPane = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);{

		JPanel rightPageProperties = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);{
		m_ObjectLabel = new JLabel(ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECTED);
		m_ObjectLabel.setVisible(true);
		JPanel tposPane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tposPane.setAlignmentX(0.5f);
		tposPane.setOpaque(false);
		m_TextPositionPane = new TextPositionSelection();
		m_TextPositionPane.setAlignmentX(0.5f);m_TextPositionPane.setAlignmentY(0.0f);		
		tposPane.add(Box.createHorizontalGlue()); tposPane.add(m_TextPositionPane); tposPane.add(Box.createHorizontalGlue());
 		propertiesPane.add(getLabelPanel(m_ObjectLabel));
 		propertiesPane.add(Box.createVerticalStrut(4));
 		m_InnerProperties = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);m_InnerProperties.setAlignmentX(0.5f); m_InnerProperties.setOpaque(false);
 		m_NotCalibratedLabel = new JLabel(ResImg.MSG_PRINT_EDITOR_NOT_CALIBRATED); m_NotCalibratedLabel.setFont(m_NotCalibratedLabel.getFont().deriveFont(Font.BOLD)); m_NotCalibratedLabel.setForeground(Color.WHITE); m_NotCalibratedLabel.setVisible(false);m_NotCalibratedLabel.setAlignmentX(0.5f);m_NotCalibratedLabel.setAlignmentY(0.0f);    		 		
		JLabel ol = new JLabel(RxText.L_SCALE);ol.setAlignmentX(0.5f);ol.setAlignmentY(0.0f);
    	m_InnerProperties.add(m_NotCalibratedLabel);		
 		m_InnerProperties.add(m_ObjectPanel);
 		m_InnerProperties.add(Box.createVerticalStrut(4));

 		m_TextPositionLabel = new JLabel(ResImg.L_PRINT_EDITOR_RELATIVE_POSITION);m_TextPositionLabel.setAlignmentX(0.5f);m_TextPositionLabel.setAlignmentY(0.0f);    		

    	JLabel tbl = new JLabel(ResImg.L_PRINT_EDITOR_TEXT_BOX);
    	m_InnerProperties.add(getLabelPanel(tbl));
		m_InnerProperties.add(Box.createVerticalStrut(4));
		
		
 		// Turns the selected object's text box on or off.
 		action = new AbstractAction(ResImg.L_PRINT_EDITOR_SHOW_TEXT_BOX)
			{
			public void actionPerformed(ActionEvent e)
				{
				m_Selected.m_ShowTextBox = m_ShowTextBox.isSelected();
				editorPane.repaint();
				}};
 		m_ShowTextBox = new JCheckBox(action);
 		m_ShowTextBox.setAlignmentX(0.5f);
 		m_ShowTextBox.setAlignmentY(0.0f);
 		m_ShowTextBox.setSelected(true);
 		m_InnerProperties.add(m_ShowTextBox);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		 		
 		m_InnerProperties.add(m_TextPositionLabel);
 		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(tposPane);m_InnerProperties.add(Box.createVerticalStrut(4));
 		// Chooses whether a position click applies to every field or only to the selected row.
 		action = new AbstractAction(ResImg.L_PRINT_EDITOR_SET_FOR_ALL_FIELDS)
			{
			public void actionPerformed(ActionEvent e)
				{
				m_SelectPosForAll = m_SetForAll.isSelected();
				}};
 		m_SetForAll = new JCheckBox(action);
 		m_SetForAll.setAlignmentX(0.5f);
 		m_SetForAll.setAlignmentY(0.0f);
 		m_SetForAll.setSelected(true);
 		m_InnerProperties.add(m_SetForAll);
		
		m_InnerProperties.add(Box.createVerticalStrut(4));
		JLabel tl = new JLabel(ResImg.L_PRINT_EDITOR_FONT);tl.setAlignmentX(0.5f);tl.setAlignmentY(0.0f);
		JPanel fontChoosePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The font selector reports changes back to this dialog through fontChanged.
		ofont = new FontSelectorPane(this, null, null, null);
        ofont.registerChangeListener(this);
        fontChoosePanel.setAlignmentX(0.5f);
        fontChoosePanel.add(ofont);
        fontChoosePanel.setBackground(LAFConstants.BACKGROUND);
    	fontChoosePanel.setOpaque(false);
		m_InnerProperties.add(tl  );
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(fontChoosePanel);
		m_InnerProperties.add(Box.createVerticalStrut(8));
		
		JLabel al = new JLabel(ResImg.L_PRINT_EDITOR_OPACITY);   al.setAlignmentX(0.5f);al.setAlignmentY(0.0f);

		// text box opacity slider
		JPanel transparencyPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		transparencyPanel.setOpaque(false);
		transparencyPanel.setAlignmentX(0.5f);
		// The slider runs from 0 to 100 and sets the text box opacity as slider value divided by
		// 100.
		m_AlphaSlider = new JSlider(JSlider.HORIZONTAL,0, 100, 50);			
		m_AlphaSlider.setOpaque(false);
		m_AlphaLabel = new JLabel("100%");
		transparencyPanel.add(m_AlphaSlider);
		transparencyPanel.add(Box.createHorizontalStrut(4));
		transparencyPanel.add(m_AlphaLabel);
		Dimension ald = new Dimension(m_AlphaLabel.getPreferredSize());
		m_AlphaLabel.setMinimumSize(ald);
		m_AlphaLabel.setPreferredSize(ald);
		m_AlphaLabel.setMaximumSize(ald);
		Dimension trd = new Dimension(9999, m_AlphaSlider.getPreferredSize().height);
		
		m_AlphaSlider.setPreferredSize(trd);
		m_AlphaSlider.setMaximumSize(trd);
		
		transparencyPanel.setPreferredSize(trd);
		transparencyPanel.setMaximumSize(trd);
		transparencyPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
		
		
		
		m_AlphaSlider.addChangeListener(new ChangeListener(){
			
			public void stateChanged(ChangeEvent e){
				int val = m_AlphaSlider.getValue();
				m_AlphaLabel.setText(val + "%");
				if(m_Selected != null){
					m_Selected.m_TextBoxAlpha = val/100.0;
					editorPane.repaint();
				}
			}
		});
		
		
		m_InnerProperties.add(al);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(transparencyPanel);
		m_InnerProperties.add(Box.createVerticalStrut(8));

		JLabel cl = new JLabel(ResImg.L_PRINT_EDITOR_CONTENTS); cl.setAlignmentX(0.5f); cl.setAlignmentY(0.0f);
		m_ContentPanel = new ContentTablePanel();
		m_ContentPanel.setAlignmentX(0.5f);
		m_ContentPanel.setOpaque(false);
		m_ContentPanel.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
		m_ContentTable = m_ContentPanel.getTable();		
			// Selecting a content row shows that field's position in the picker.
			m_ContentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
				{
				public void valueChanged(ListSelectionEvent e)
					{
					int row = m_ContentTable.getSelectedRow();
					if (row >= 0 && row < m_Selected.m_TextBoxPos.length)
						m_TextPositionPane.setPosition(m_Selected.m_TextBoxPos[row]);
					}});
		
		m_InnerProperties.add(cl);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(m_ContentPanel);
		m_InnerProperties.add(Box.createVerticalGlue());		
				
 		propertiesPane.add(m_InnerProperties);				
 		
 		m_InnerProperties.setVisible(false);

		}

			propertiesPane.setBackground(LAFConstants.BACKGROUND);
			propertiesPane.setMinimumSize(d);
			propertiesPane.setPreferredSize(new Dimension(d.width,9999));
			propertiesPane.setMaximumSize(new Dimension(d.width,9999));
			propertiesPane.add(Box.createVerticalGlue());
			Border inner = new RoundedBorder(10,2.0f,new Color( 90,117,188 ));
			Border outer = BorderFactory.createEmptyBorder(0,5,0,5);
			propertiesPane.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		}
		// One pane for the screen, one for thumbnails and one for full-resolution renders, so
		// off-screen rendering never changes the screen pane's size and offset fields.
		editorPane = new EditorPane();
		editorPane2 = new EditorPane();
		editorPane3 = new EditorPane();
		
		editorPane.setLayout(new BoxLayout(editorPane,BoxLayout.X_AXIS));
		editorPane.setAlignmentX(0.0f);
		editorPane.setAlignmentY(0.0f);
		editorPane.setBackground(Color.WHITE);		
		editorPane.setPreferredSize(new Dimension(500,200));
		editorPane.setMaximumSize(new Dimension(9999,9999));		
		editorPane.add(new JLabel(" "));
		editorPane.add(Box.createHorizontalGlue());

		JPanel right = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_EditorScroll = new JScrollPane(editorPane);
		right.add(m_EditorScroll);
		
		right.add(m_OverviewPopup);
		
		m_EditorScroll.getHorizontalScrollBar().setUnitIncrement(10);  
		m_EditorScroll.getHorizontalScrollBar().setBlockIncrement(100);
		m_EditorScroll.getVerticalScrollBar().setUnitIncrement(10);  
		m_EditorScroll.getVerticalScrollBar().setBlockIncrement(100);  
				
	
		// The pages panel is at least 200 pixels wide and follows the first toolbar group's width.
		m_PagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		int pw = ftb.getPreferredSize().width+4;
		if (pw < 200)
			pw = 200;
		m_PagesPanel.setMinimumSize(new Dimension(pw, 400));
		m_PagesPanel.setPreferredSize(new Dimension(pw,400));
		m_PagesPanel.setMaximumSize(new Dimension(pw,9999));
		m_PagesPanel.setOpaque(false);
		
		Border innerp = new RoundedBorder(10,2.0f,new Color( 90,117,188 ));
		Border outerp = BorderFactory.createEmptyBorder(0,2,0,5);
		m_PagesPanel.setBorder(BorderFactory.createCompoundBorder(outerp, innerp));
		m_PagesPanel.setOpaque(false);
		JPanel innerpages = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerpages.setOpaque(false);
		m_PagesPanel.add(innerpages);
		innerpages.add(getLabelPanel(new JLabel(ResImg.L_PRINT_EDITOR_PAGES)));

		m_PageThumbnails = new ImageList();
		m_PageThumbnails.setBackground(Color.DARK_GRAY);		
		ToolTipManager.sharedInstance().registerComponent(m_PageThumbnails);
		m_PageScroll = new JScrollPane(m_PageThumbnails);
		m_PagesPanel.addComponentListener(
				new ComponentAdapter()
				{
				@Override
				public void componentShown(ComponentEvent ce)
					{
					// Cell size depends on the panel's final width, so it is set after layout,
					// both when the panel is shown and once at startup.
					SwingUtilities.invokeLater(new Runnable(){public void run()
						{
						m_PageThumbnails.setCellSize(m_PagesPanel.getWidth()-50, 100);
						m_PagesPanel.invalidate();
						m_PagesPanel.validate();
						m_PagesPanel.revalidate();
						}});
					}
				});
		SwingUtilities.invokeLater(new Runnable(){public void run()
			{
			m_PageThumbnails.setCellSize(m_PagesPanel.getWidth()-50, 100);
			m_PagesPanel.invalidate();
			m_PagesPanel.validate();
			m_PagesPanel.revalidate();
			}});
		// A popup offers page removal when more than one page exists; a single click switches to
		// the clicked thumbnail's page.
		class ImageListMouseAdapter extends MouseAdapter
			{
			private ImageList m_List;
			public ImageListMouseAdapter(ImageList list)
				{
				m_List = list;
				}
			public void mousePressed(MouseEvent e)
				{
				if (e.isPopupTrigger())
					mouseReleased(e);
				}
			public void mouseReleased(MouseEvent e)
				{
				if (e.isPopupTrigger())
					{
					final int index = m_List.locationToIndex(e.getPoint());
					if (index >= 0 && m_List.getModel().getSize() > 1)
						{
						JPopupMenu del = new JPopupMenu();
						JMenuItem delmi = new JMenuItem(new AbstractAction(ResImg.L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT)
							{
							public void actionPerformed(ActionEvent ae)
								{
								int i = JOptionPane.showConfirmDialog(m_List, ResImg.MSG_PRINT_EDITOR_REMOVE_PAGE, ResImg.L_PRINT_EDITOR_REMOVE_PAGE + " " + (index+1), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (i != JOptionPane.YES_OPTION)
									return;
								// Page descriptor and layout are removed at the same index to keep
								// both lists in step. If the current page was removed, the editor
								// moves to the previous page, or stays at page 0.
								m_Pages.remove(index);
								m_Layouts.remove(index);
								if (index == m_PageNumber)
									{
									if (m_PageNumber == 0)
										changePage(0);
									else changePage(m_PageNumber-1);
									}
								setThumbnails(m_Document);
								}
							});
						del.add(delmi);
						del.show(m_List, e.getX(), e.getY());
						}
					e.consume();
					return;
					}
				if (e.getClickCount() < 2)
					{
					Object image = m_List.getSelectedImage();
					m_List.clearSelection();
					if (image != null && image instanceof CDecodedImage)
						{
						((CDecodedImage)image).setSelected(true);
						int index = m_List.getCDImages().indexOf(image);
						System.out.println("ImgPrintEditor:Image List Mouse Listener:changing page:"+index);
						changePage(index);
						}
					m_List.repaint();
					}
				}
			}
		m_PageThumbnails.addMouseListener(new ImageListMouseAdapter(m_PageThumbnails));
		m_PageScroll.setBorder(null);
		m_PageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		innerpages.add(m_PageScroll);
		
		
		middlePane.add(m_PagesPanel);
		middlePane.add(right);

		middlePane.add(propertiesPane);
		middlePane.setPreferredSize(new Dimension(9999,9999));
		middlePane.setMaximumSize(new Dimension(9999,9999));
		middlePane.setOpaque(false);
		add(middlePane);
		}
		contentPane.setBackground(LAFConstants.BACKGROUND);
		pack();

		}



	/**
	 * Stays on the last page, but still calls changePage so the current page is refreshed.
	 */
	private void onNextPage() {
		int pageno = m_PageNumber;
		if (pageno < m_Pages.size() - 1) pageno++;
		changePage(pageno);
	}

	private void onPrevPage() {
		int pageno = m_PageNumber;
		if (pageno > 0) pageno--;
		changePage(pageno);
	}

	/**
	 * A pending thumbnail for the page being left is rendered first, while m_Layout still points
	 * at it. Then the layout is switched, re-snapshotted for change detection and deselected, and
	 * the title and thumbnail highlight are updated.
	 */
	private void changePage(int pageno) {
		if (waitingToUpdateFlag || checkForLayoutChanges()) {
			try {
				updateWaiter.interrupt();
			} catch (Exception ex) {

			}
			waitingToUpdateFlag = false;
			updateWaiter = null;
			updateCurrentThumbnail();
		}
		m_PageNumber = pageno;
		m_Layout = m_Layouts.get(m_PageNumber);
		lastlist = new LinkedList<LayoutObject>();
		for (LayoutObject lo : m_Layout)
			lastlist.add((LayoutObject) lo.clone());
		m_Selected = null;
		editorPane.setSelected();
		editorPane.repaint();
		RomexisToolBar.setSubToolBarTitle(
				RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6,
				ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());
		m_PageThumbnails.clearSelection();
		((CDecodedImage) m_PageThumbnails.getCDImages().get(m_PageNumber)).setSelected(true);
		m_PagesPanel.invalidate();
		m_PagesPanel.revalidate();
		m_PagesPanel.validate();
		m_PagesPanel.repaint();
		m_PageThumbnails.repaint();
		scrollCurrentPageToView();
	}

	/**
	 * Deferred so the list has its new layout. The list scrolls only when the page's thumbnail is
	 * outside the visible area.
	 */
	private void scrollCurrentPageToView()
	{
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						Rectangle pageBounds = m_PageThumbnails.getCellBounds(m_PageNumber, m_PageNumber);
						if (m_PageScroll.getVerticalScrollBar() != null) {
							Rectangle vr = m_PageScroll.getViewport().getViewRect();
							if (!vr.contains(pageBounds))
								m_PageScroll.getVerticalScrollBar().setValue(pageBounds.y);
						}
					}
				}
		);
	}

	/**
	 * Used in pairs around code that writes the fields itself, so those writes do not fire the
	 * edit actions.
	 */
	private void removeActionListeners() {
		m_ScaleCombo.removeActionListener(posact);
		m_XField.removeActionListener(posact);
		m_YField.removeActionListener(posact);
		m_WField.removeActionListener(posact);
		m_HField.removeActionListener(posact);
		m_BorderRField.removeActionListener(m_BorderAction);
		m_BorderWField.removeActionListener(m_BorderAction);
		m_BorderHField.removeActionListener(m_BorderAction);
	}

	private void addActionListeners() {
		m_ScaleCombo.addActionListener(posact);
		m_XField.addActionListener(posact);
		m_YField.addActionListener(posact);
		m_WField.addActionListener(posact);
		m_HField.addActionListener(posact);
		m_BorderRField.addActionListener(m_BorderAction);
		m_BorderWField.addActionListener(m_BorderAction);
		m_BorderHField.addActionListener(m_BorderAction);
	}

	/**
	 * posact reads all fields. If the width differs from the current width at two decimals, the
	 * width alone sets the scale, clamped between 0.1 and 50, and the height follows. The height
	 * is checked the same way. Otherwise scale, X and Y are applied. For example, typing 150 mm
	 * for a 2000-pixel crop at 0.1 mm gives scale 0.75.
	 */
	private void addActions() {
		posact = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (m_Selected != null) {
					Double scale = null;
					Double x = null;
					Double y = null;
					Double w = null;
					Double h = null;
					DecimalFormat df = new DecimalFormat("0.00");
					try {
						// Plain parsing handles a dot decimal separator; DecimalFormat handles the
						// locale's separator, such as a comma.
						scale = Double.parseDouble(m_ScaleCombo.getSelectedItem().toString());
					} catch (NumberFormatException ex) {
						try {
							scale = df.parse(m_ScaleCombo.getSelectedItem().toString()).doubleValue();
						} catch (Exception exx) {

						}
					}
					x = m_XField.getDoubleValue();
					y = m_YField.getDoubleValue();
					w = m_WField.getDoubleValue();
					h = m_HField.getDoubleValue();
					if (scale != null || x != null || y != null) {
						if (w != null) {
							// a changed width (compared at display precision) rescales the object
							double curw = m_Selected.m_Width;
							String rw = df.format(curw);
							Double rcurw = null;
							try {
								rcurw = df.parse(rw).doubleValue();
							} catch (ParseException ex1) {

							}
							if (rcurw != null && w.doubleValue() != rcurw.doubleValue()) {
								// Objects without a crop, such as text boxes, take the width
								// directly at scale 1.
								if (m_Selected.m_CropRec == null) {
									m_Selected.m_Scale = 1.0;
									m_Selected.m_Width = w;
								}
								else {
									double scale2 = w / (m_Selected.m_CropRec.getWidth()
											* m_Selected.m_PixelSize_mm);
									if (scale2 < 0.1)
										scale2 = 0.1;
									if (scale2 > 50.0)
										scale2 = 50.0;
									m_Selected.m_Scale = scale2;
									m_Selected.m_Width = scale2
											* m_Selected.m_CropRec.getWidth()
											* m_Selected.m_PixelSize_mm;
									m_Selected.m_Height = scale2
											* m_Selected.m_CropRec.getHeight()
											* m_Selected.m_PixelSize_mm;
								}
								removeActionListeners();
								m_WField.setText(df.format(m_Selected.m_Width));
								m_HField.setText(df.format(m_Selected.m_Height));
								m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
								addActionListeners();
								editorPane.repaint();
								return;
							}
							double curh = m_Selected.m_Height;
							String rh = df.format(curh);
							Double rcurh = null;
							try {
								rcurh = df.parse(rh).doubleValue();
							} catch (ParseException ex1) {

							}
							if (h != null && rcurh != null && h.doubleValue() != rcurh.doubleValue()) {
								if (m_Selected.m_CropRec == null) {
									m_Selected.m_Scale = 1.0;
									m_Selected.m_Height = h;
								}
								else {
									double scale2 = h / (m_Selected.m_CropRec.getHeight()
											* m_Selected.m_PixelSize_mm);
									if (scale2 < 0.1)
										scale2 = 0.1;
									if (scale2 > 50.0)
										scale2 = 50.0;
									m_Selected.m_Scale = scale2;
									m_Selected.m_Width = scale2
											* m_Selected.m_CropRec.getWidth()
											* m_Selected.m_PixelSize_mm;
									m_Selected.m_Height = scale2
											* m_Selected.m_CropRec.getHeight()
											* m_Selected.m_PixelSize_mm;
								}
								removeActionListeners();
								m_WField.setDoubleValue(m_Selected.m_Width);
								m_HField.setDoubleValue(m_Selected.m_Height);
								m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
								addActionListeners();
								editorPane.repaint();
								return;
							}
						}
						if (scale != null)
							m_Selected.m_Scale = scale;
						if (x != null)
							m_Selected.m_X = x;
						if (y != null)
							m_Selected.m_Y = y;
						// Image sizes always follow from crop times scale; objects without a crop
						// have their scale reset to 1.
						if (m_Selected.m_CropRec != null) {
							m_Selected.m_Width = m_Selected.m_Scale
									* m_Selected.m_CropRec.getWidth()
									* m_Selected.m_PixelSize_mm;
							m_Selected.m_Height = m_Selected.m_Scale
									* m_Selected.m_CropRec.getHeight()
									* m_Selected.m_PixelSize_mm;
						}
						else
							m_Selected.m_Scale = 1.0;
						m_Selected.checkPosition(m_Layout);
						removeActionListeners();
						m_XField.setDoubleValue(m_Selected.m_X);
						m_YField.setDoubleValue(m_Selected.m_Y);
						m_WField.setDoubleValue(m_Selected.m_Width);
						m_HField.setDoubleValue(m_Selected.m_Height);
						m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
						addActionListeners();
						editorPane.repaint();
					}
				}
			}
		};
		// Negative border values are ignored; the fields are then rewritten with the values
		// actually stored.
		m_BorderAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (m_Selected != null) {
					Double r = m_BorderRField.getDoubleValue();
					Double w = m_BorderWField.getDoubleValue();
					Double h = m_BorderHField.getDoubleValue();
					if (r != null || w != null || h != null) {
						if (r != null && r >= 0)
							m_Selected.m_BorderRadius = r;
						if (w != null && w >= 0)
							m_Selected.m_BorderWidth = w;
						if (h != null && h >= 0)
							m_Selected.m_BorderHeight = h;
						removeActionListeners();
						m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);
						m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
						m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
						addActionListeners();
						editorPane.repaint();
					}
				}
			}
		};
	}

	/**
	 * Wraps a label in a full-width blue band with white bold text, used as a section heading.
	 */
	public static JPanel getLabelPanel(JLabel tools) {
		JPanel p = PanelFactory.createEmptyPanel(0);
		p.setAlignmentX(0.5f);
		Color dbc = new Color(90, 117, 188);
		tools.setHorizontalTextPosition(SwingConstants.CENTER);
		tools.setBackground(dbc);
		p.setBackground(dbc);
		tools.setForeground(Color.WHITE);
		tools.setFont(tools.getFont().deriveFont(Font.BOLD));
		p.add(Box.createHorizontalGlue());
		p.add(tools);
		p.add(Box.createHorizontalGlue());
		p.setPreferredSize(new Dimension(100, p.getPreferredSize().height));
		return p;
	}


	/**
	 * Called by the DICOM print dialog for each page. It renders the page into the shared buffer
	 * through the full-resolution pane and restores the current page. The same wrapper is returned
	 * every time, so the caller must use it before requesting the next page.
	 */
	public CDecodedImage getPrintImage(int pageno) {
		System.out.println("ImgPrintEditor:getPrintImage:getting image for page:" + (pageno + 1));
		Graphics g = m_DICOMPrintBufferedImage.createGraphics();
		m_Layout = m_Layouts.get(pageno);
		int oldpn = m_PageNumber;
		m_PageNumber = pageno;
		editorPane3.m_Printing = true;
		editorPane3.paintInner(g);
		editorPane3.m_Printing = false;
		g.dispose();
		m_PageNumber = oldpn;
		m_Layout = m_Layouts.get(m_PageNumber);
		return m_DICOMPrintCDImage;
	}

	public int getNumberOfPages() {
		return m_Layouts.size();
	}

    /**
     * Runs on the print worker thread. All three printing flags are raised so screen paints and
     * thumbnail renders stand down, and cached images are dropped to free memory. The resolution
     * comes from a DPI setting, 300 by default; at 300 DPI an A4 landscape page is 3507 by 2480
     * pixels.
     */
    private void onPrint() {
        CDicomAe printerAE = null;
        if (m_DICOMMode) {
            printerAE = m_Module.getPrinterAE(this);
            if ((printerAE == null) || (printerAE.getAe() == null)) {
                JOptionPane.showMessageDialog(this, ResImg.MSG_NO_PRINTER_AE_DEFINED, ResImg.ERR_NO_PRINTER_AE_DEFINED, JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        editorPane.m_Printing = true;
        editorPane2.m_Printing = true;
        editorPane3.m_Printing = true;

        for (LinkedList<LayoutObject> layout : m_Layouts) {
            for (LayoutObject o : layout) {
                o.m_PaintedImage = null;
                o.m_ScreenImage = null;
            }
        }

        System.gc();

        int default_dpi = RxSettings.getGN(m_DICOMMode ? 504 : 503, 300);
        double dpmm = default_dpi / 25.4;
        System.out.println("ImgPrintEditor:onPrint:DPI:" + default_dpi + ":dpmm:" + dpmm);
        int imagew = (int) (m_PageWidth * dpmm);
        int imageh = (int) (m_PageHeight * dpmm);
        BufferedImage image = null;

        m_ProgressMonitor.setProgress(33);

        editorPane3.m_PrintWidth = imagew;
        editorPane3.m_PrintHeight = imageh;

        // DICOM printing renders into a grayscale buffer. It needs at least one placed image,
        // whose image info (the last one found) is copied for the film image.
        if (m_DICOMMode) {
            System.out.println("ImgPrintEditor:onPrint:allocating print image:" + imagew + ":" + imageh);
            try {
                if (m_DICOM12Bit) {
                    image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_USHORT_GRAY);
                } else {
                    image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_BYTE_GRAY);
                }
            } catch (Throwable ex) {
                JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
                return;
            }
            m_DICOMPrintBufferedImage = image;

            String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWS.getDeviceID());
            ImageInfo imageInfo = null;

            for (LayoutObject o : m_Layout) {
                if (o.m_Image != null) {
                    imageInfo = o.m_Image.getImageInfo();
                }
            }
            if (imageInfo == null) {
                JOptionPane.showMessageDialog(this, ResImg.MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT, ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
                return;
            }
            ImageInfo ii = new ImageInfo(imageInfo);
            // The film pixel size is stored in microns. For example, 254 mm across 3000 pixels
            // gives 84.
            int ps = (int) ((m_PageWidth / (double) imagew) * 1000);
            ii.setPixelSize(ps);
            CImage cimage = new CImage(ii, null);
            CDecodedImage cdimage = new CDecodedImage(cimage);
            cdimage.setImage(image);
            m_DICOMPrintCDImage = cdimage;

            DicomPrintDlg dicomPrintDlg;
            dicomPrintDlg = new DicomPrintDlg(m_App.getMainFrame(), this, m_ImagingProxy, m_CPatient, m_CUser, this, printerAE, clientAeTitle);

            m_ProgressMonitor.close();

            int marginLeft = (int) (m_LeftMargin * dpmm);
            int marginTop = (int) (m_TopMargin * dpmm);
            int mimagew = (int) ((m_PageWidth - m_LeftMargin - m_RightMargin) * dpmm);
            int mimageh = (int) ((m_PageHeight - m_TopMargin - m_BottomMargin) * dpmm);

            dicomPrintDlg.setMargins(new int[]{marginLeft, marginTop, mimagew, mimageh});
            dicomPrintDlg.setOrientation(m_Orientation);
            // A custom page size picks the film size with the smallest summed width and height
            // difference in the page's orientation, starting at list index 1.
            if (m_PageSize == 0) // Find the closest film size
            {
                double minwhd = -1;
                int minm = 0;

                double pagew = (m_Orientation == 0) ? m_PageWidth : m_PageHeight;
                double pageh = (m_Orientation == 0) ? m_PageHeight : m_PageWidth;
                for (int i = 1; i < DcmConstants.FILM_SIZES.length; i++) {
                    double filmw = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[i]) * 10;
                    double filmh = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[i]) * 10;
                    double wd = filmw - pagew;
                    if (wd < 0) {
                        wd = -wd;
                    }
                    double hd = filmh - pageh;
                    if (hd < 0) {
                        hd = -hd;
                    }
                    if ((minwhd < 0) || ((wd + hd) < minwhd)) {
                        minm = i;
                        minwhd = wd + hd;
                    }
                }
                System.out.println("ImgPrintEditor:onPrint:matching page size:" + pagew + "*" + pageh + " to film size:" + DcmConstants.FILM_SIZES[minm]);
                dicomPrintDlg.setFilmBoxSize(minm);
            } else {
                dicomPrintDlg.setFilmBoxSize(m_PageSize);
            }
            dicomPrintDlg.setVisible(true);
            if ((dicomPrintDlg.getReturnValue() == JOptionPane.OK_OPTION) && (m_DentalRecordServices != null)) {
                m_DentalRecordServices.insertImagePrintedCaseHistoryNote(cdimage.getCImage(), m_CUser);
            }

            // The DICOM path returns here, so the cache cleanup at the end of the method runs only
            // for paper printing.
            m_DICOMPrintBufferedImage = null;
            m_DICOMPrintCDImage = null;
            image = null;
            System.gc();

            editorPane.m_Printing = false;
            editorPane2.m_Printing = false;
            editorPane3.m_Printing = false;

            editorPane.repaint();
            return;
        } else {
            // Striped printing uses the Java print API, which calls print() per page. Paper sizes
            // are in points, 2.83465 per millimetre, and landscape paper is given with the
            // dimensions swapped.
            if (RxSettings.getGN(505, 1) > 0) { // Print in stripes
                System.out.println("ImgPrintEditor:onPrint:Printing in stripes...");
                PageFormat jpf = new PageFormat();
                Paper paper = new Paper();

                double ppmm = 2.83465;
                if (m_Orientation == 1) {
                    jpf.setOrientation(PageFormat.LANDSCAPE);
                    paper.setSize(m_PageHeight * ppmm, m_PageWidth * ppmm);
                    paper.setImageableArea(0, 0, m_PageHeight * ppmm, m_PageWidth * ppmm);
                } else {
                    jpf.setOrientation(PageFormat.PORTRAIT);
                    paper.setSize(m_PageWidth * ppmm, m_PageHeight * ppmm);
                    paper.setImageableArea(0, 0, m_PageWidth * ppmm, m_PageHeight * ppmm);
                }
                jpf.setPaper(paper);
                PrinterJob printJob = PrinterJob.getPrinterJob();
                printJob.setJobName("Dental Imaging Printout");

                PageFormat def = printJob.defaultPage();
                System.out.println("DEFAULT:" + def.getWidth() + ":MY:" + jpf.getWidth() + ":DEF:" + def.getImageableWidth() + ":MY:" + jpf.getImageableWidth());

                class TempPrintable implements Printable, Pageable {

                    PageFormat m_PageFormat;

                    public TempPrintable(PageFormat pageFormat) {
                        m_PageFormat = pageFormat;
                    }

                    @Override
                    public Printable getPrintable(int pageIndex) {
                        return this;
                    }

                    @Override
                    public int getNumberOfPages() {
                        return m_Layouts.size();
                    }

                    @Override
                    public PageFormat getPageFormat(int pageIndex) {
                        return m_PageFormat;
                    }

                    @Override
                    public int print(Graphics g, PageFormat pageFormat, int page) {
                        if ((page >= 0) && (page < m_Layouts.size())) {
                            try {
                                Rectangle r = g.getClipBounds();
                                System.out.println("CLIP:" + g.getClipBounds() + ":PAGEH:" + pageFormat.getImageableHeight() + ":PAGEX:" + pageFormat.getImageableX());

                                AffineTransform old = ((Graphics2D) g).getTransform();

                                // The strip index comes from the clip bounds. In landscape, a clip
                                // with a non-zero y moves the drawing by that y before the page is
                                // painted.
                                int strip = r.x / r.width;
                                int maxstrip = (int) (pageFormat.getWidth() / r.width);

                                if (pageFormat.getOrientation() == PageFormat.PORTRAIT) {
                                    strip = r.y / r.height;
                                    maxstrip = (int) (pageFormat.getHeight() / r.height);
                                } else {
                                    if (r.y != 0) {
                                        if ((r.x - r.width) < 0) {
                                            ((Graphics2D) g).translate(-r.y, r.y);
                                        } else {
                                            ((Graphics2D) g).translate(r.y, r.y);
                                        }
                                    }
                                }
                                m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + " " + (page + 1));
                                // Each callback points m_Layout at the requested page. The current
                                // page's layout is restored once the whole job has ended.
                                m_Layout = m_Layouts.get(page);
                                int oldpn = m_PageNumber;
                                m_PageNumber = page;

                                editorPane3.m_PrintHeight = (int) pageFormat.getHeight();
                                editorPane3.m_PrintWidth = (int) pageFormat.getWidth();
                                editorPane3.m_Printing = true;
                                editorPane3.m_SmallPrinting = false;
                                editorPane3.paintInner(g);

                                m_PageNumber = oldpn;

                                ((Graphics2D) g).setTransform(old);
                            } catch (Exception e) {
                                e.printStackTrace(System.out);
                            }
                            return Printable.PAGE_EXISTS;
                        } else {
                            return NO_SUCH_PAGE;
                        }
                    }
                }

                TempPrintable tp = new TempPrintable(jpf);
                printJob.setPrintable(tp, jpf);
                printJob.setPageable(tp);

                if (printJob.printDialog()) {
                    try {
                        printJob.print();
                        m_ProgressMonitor.close();
                    } catch (Exception PrintException) {
                        PrintException.printStackTrace(System.out);
                    }
                }
                m_Layout = m_Layouts.get(m_PageNumber);
                editorPane.m_Printing = false;
                editorPane2.m_Printing = false;
                editorPane3.m_Printing = false;

                editorPane.repaint();
            } else {
                // The alternative path renders each page to a full-page RGB image and prints them
                // as a document with zero margins, with the page size converted from centimetres
                // to points.
                System.out.println("ImgPrintEditor:onPrint:Printing as one image...");

                PFDocument document = new PFDocument();
                for (int pageno = 0; pageno < m_Layouts.size(); pageno++) {
                    try {
                        image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_3BYTE_BGR);
                    } catch (Throwable ex) {
                        JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    Graphics g = image.createGraphics();
                    m_Layout = m_Layouts.get(pageno);

                    int oldpn = m_PageNumber;
                    m_PageNumber = pageno;
                    editorPane3.m_PrintWidth = imagew;
                    editorPane3.m_PrintHeight = imageh;
                    editorPane3.m_Printing = true;
                    editorPane3.m_SmallPrinting = false;
                    editorPane3.paintInner(g);
                    g.dispose();
                    m_PageNumber = oldpn;

                    PFPage page = new PFPage();
                    document.addPage(page);

                    PFPageFormat pageFormat = page.getPageFormat();

                    if (m_Orientation == 1) {
                        pageFormat.setPageOrientation(1);
                    } else {
                        pageFormat.setPageOrientation(0);
                    }
                    PFCmUnit pagewcm = new PFCmUnit(m_PageWidth / 10);
                    PFInchUnit pagew = new PFInchUnit();
                    pagew.setPoints(pagewcm.getPoints());
                    PFCmUnit pagehcm = new PFCmUnit(m_PageHeight / 10);
                    PFInchUnit pageh = new PFInchUnit();
                    pageh.setPoints(pagehcm.getPoints());
                    pageFormat.setPageSize(new PFSize(pagew, pageh));

                    pageFormat.setBottomMargin(new PFInchUnit(0));
                    pageFormat.setTopMargin(new PFInchUnit(0));
                    pageFormat.setLeftMargin(new PFInchUnit(0));
                    pageFormat.setRightMargin(new PFInchUnit(0));
                    page.setPageFormat(pageFormat);
                    pageFormat = page.getPageFormat();
                    PFSize ps = pageFormat.getPageSize();
                    ps.getHeight();
                    ps.getWidth();

                    m_ProgressMonitor.setProgress(66);
                    m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_SENDING_TO_PRINTER);

                    PFImage pfimage = new PFImage();
                    pfimage.setBufferedImage(image);
                    pfimage.setSize(new PFSize(pagew, pageh));
                    PFPoint imagePos = new PFPoint(new PFInchUnit(0), new PFInchUnit(0));
                    pfimage.setPosition(imagePos);
                    page.add(pfimage);
                }

                document.setDocumentName("Dental Imaging Printout");
                document.showPageDialog(false);
                document.showPrintDialog(true);

                System.out.println("ImgPrintEditor:onPrint:printing...");

                document.print();
                document = null;

                m_Layout = m_Layouts.get(m_PageNumber);

                editorPane.m_Printing = false;
                editorPane2.m_Printing = false;
                editorPane3.m_Printing = false;

                editorPane.repaint();
            }
        }
        for (LayoutObject o : m_Layout) {
            o.m_PaintedImage = null;
            o.m_ScreenImage = null;
        }
        image = null;
        System.gc();
    }

    /**
     * Turning crop on moves an existing crop's object back to the whole image's origin and starts
     * from the image's own crop rectangle when none exists. It is refused for objects without an
     * image. Turning it off shifts the object to the crop corner, which is where paintInner draws
     * a cropped image.
     */
    private void onCrop() {
        if (m_ButtonCrop.isSelected() && (m_Selected.m_Image != null)) {
            if (m_Selected.m_ExistingCrop) {
                m_Selected.m_X -= m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                m_Selected.m_Y -= m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;

                editorPane.setSelected();
            }

            m_Selected.m_CropMode = true;
            if (m_Selected.m_CropRec == null) {
                Rectangle precrop = m_Selected.m_Image.getCropRectangle();

                m_Selected.m_CropRec = new Rectangle2D.Double(precrop.x, precrop.y, precrop.width, precrop.height);
            }
            editorPane.repaint();
        } else if (m_ButtonCrop.isSelected() && (m_Selected.m_Image == null)) {
            m_ButtonCrop.setSelected(false);
            return;
        } else {
            if (m_Selected.m_CropMode) {
                m_Selected.m_X += m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                m_Selected.m_Y += m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;

                editorPane.setSelected();
            }

            m_Selected.m_CropMode = false;
            editorPane.repaint();
        }
    }

    private void onShowPages() {
        m_PagesPanel.setVisible(m_ButtonShowPages.isSelected());
    }

    /**
     * Both display flags are read from the buttons, and the cached renders are dropped so the next
     * paint regenerates them.
     */
    private void onShowAnno() {
        m_Selected.m_ShowMeasurements = m_ButtonShowMeasurements.isSelected();
        m_Selected.m_ShowAnnotations = m_ButtonShowAnnotations.isSelected();
        m_Selected.m_PaintedImage = null;
        m_Selected.m_ScreenImage = null;
        editorPane.repaint();
    }

    /**
     * Lists templates whose first page matches the current mode. Choosing one loads it or, after
     * confirmation, deletes it; onSaveLayout(null, false) then only rewrites the stored file.
     */
    private void onShowTemplates(final boolean delete, Component source) {
        final JPopupMenu pop = new JPopupMenu();
        if (delete) {
            JMenuItem i = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_DELETE);
            i.setEnabled(false);
            pop.add(i);
        } else {
            JMenuItem i = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_SELECT);
            i.setEnabled(false);
            pop.add(i);
        }
        pop.addSeparator();
        for (Iterator it = m_Documents.iterator(); it.hasNext();) {
            final ImgPrintEditorDocument doc = (ImgPrintEditorDocument) it.next();
            if ((m_DICOMMode && !doc.m_Pages.getFirst().m_DICOMMode) ||
                    (!m_DICOMMode && doc.m_Pages.getFirst().m_DICOMMode)) continue;
            AbstractAction getSelected = new AbstractAction(
                    doc.getName()) {
                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    // Templates are matched by menu text, so names must be unique; onSaveLayout
                    // replaces a template with the same name.
                    JMenuItem it = (JMenuItem) ae.getSource();
                    for (Iterator it2 = m_Documents.iterator(); it2.hasNext();) {
                        ImgPrintEditorDocument doc = (ImgPrintEditorDocument) it2.next();
                        if (it.getText().equals(doc.getName())) {
                            if (!delete) {
                                setCurrentDocumentFromStored(doc);
                                repaint();
                            } else {
                                int i = JOptionPane.showConfirmDialog(pop, null, ResImg.MSG_PRINT_EDITOR_TEMPLATE_DELETE + " " + doc.getName() + " ?", JOptionPane.YES_NO_OPTION);
                                if (i == JOptionPane.NO_OPTION) return;
                                m_Documents.remove(doc);
                                onSaveLayout(null, false);
                            }
                            break;
                        }
                    }
                }
            };
            JMenuItem i = new JMenuItem(getSelected);
            pop.add(i);
        }
        pop.show(source, 16, 16);
    }

    /**
     * Collects every image placed on any page, then rebuilds each page from the template and fills
     * its slots from that pool. Images left without a slot are put back on the first page using
     * their previous objects, so their geometry is kept.
     */
    private void setCurrentDocumentFromStored(ImgPrintEditorDocument doc) {
        LinkedList<CDecodedImage> images = new LinkedList();
        Hashtable<Integer, LayoutObject> lobs = new Hashtable<Integer, LayoutObject>();

        for (Iterator it = m_Layouts.iterator(); it.hasNext();) {
            LinkedList<LayoutObject> layout = (LinkedList<LayoutObject>) it.next();
            for (Iterator it2 = layout.iterator(); it2.hasNext();) {
                LayoutObject o = (LayoutObject) it2.next();
                if (o.m_Image != null) {
                    images.add(o.m_Image);
                    lobs.put(new Integer(o.m_Image.getImageID()), o);
                }
            }
        }

        System.out.println("ImgPrintEditor:setCurrentDocumentFromStored:" + doc.getName() + ":images:" + images.size());

        m_Document = doc;

        m_Pages = doc.m_Pages;

        m_PageNumber = 0;
        m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
        for (Iterator it2 = doc.m_Pages.iterator(); it2.hasNext();) {
            ImgPrintEditorPage page = (ImgPrintEditorPage) it2.next();
            setCurrentPageFromStored(page, images);
            m_Layouts.add(m_Layout);
        }

        m_PageNumber = 0;
        m_Layout = m_Layouts.get(m_PageNumber);

        System.out.println("ImgPrintEditor:images unassigned:" + images.size());

        // put any unassigned images in the printout
        if (!images.isEmpty()) {
            for (Iterator it = images.iterator(); it.hasNext();) {
                CDecodedImage image = (CDecodedImage) it.next();
                // A leftover image is put back only if its old object still holds that same image.
                LayoutObject o = lobs.get(new Integer(image.getImageID()));
                if ((o != null) && (o.m_Image != null) && (o.m_Image == image)) {
                    System.out.println("no slot for image:" + image.getImageID());
                    m_Layout.add(o);
                    o.checkPosition(m_Layout);
                }
            }
        }

        setThumbnails(doc);
        RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());

    }

    /**
     * Page geometry lives in single fields, so loading several pages leaves the values of the last
     * page. Slots take the first image matching type and subtype, or else type only. A used image
     * leaves the pool, so each image fills one slot at most.
     */
    private void setCurrentPageFromStored(ImgPrintEditorPage p, LinkedList<CDecodedImage> images) {
        m_BottomMargin = p.getBottomMargin();
        m_FooterHeight = p.getFooterHeight();
        m_HeaderHeight = p.getHeaderHeight();
        m_LeftMargin = p.getLeftMargin();
        m_Orientation = p.getOrientation();
        m_PageHeight = p.getPageHeight();
        m_PageSize = p.getPageSize();
        m_PageWidth = p.getPageWidth();
        m_RightMargin = p.getRightMargin();
        m_ShowFooter = p.getShowFooter();
        m_ShowHeader = p.getShowHeader();
        m_TopMargin = p.getTopMargin();

        m_Layout = new LinkedList<LayoutObject>();
        for (Iterator it = p.getLayout().iterator(); it.hasNext();) {
            ImgPrintEditorLayout l = (ImgPrintEditorLayout) it.next();
            LayoutObject o = new LayoutObject(null, this);
            o.setFromSaveObject(l);
            o.m_Scale = 1d;
            CDecodedImage remove = null;
            if (images != null) {
                CDecodedImage mimage = null;

                // check for subtype match
                boolean subtypematch = false;
                for (Iterator it2 = images.iterator(); it2.hasNext();) {
                    CDecodedImage image = (CDecodedImage) it2.next();
                    if (o.m_ImageType == image.getImageType() && o.m_ImageSubType > 0 && o.m_ImageSubType == image.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE)) {
                        subtypematch = true;
                        mimage = image;
                        break;
                    }
                }
                if (!subtypematch) {
                    // first type match will do
                    for (Iterator it2 = images.iterator(); it2.hasNext();) {
                        CDecodedImage image = (CDecodedImage) it2.next();
                        if (o.m_ImageType == image.getImageType()) {
                            mimage = image;
                            break;
                        }
                    }
                }
                if (mimage != null) {
                    remove = mimage;
                    o.m_Image = mimage;
                    o.m_PixelSize_mm = mimage.getCImage().getCalibScale();
                    o.m_CropRec = new Rectangle2D.Double(0, 0, mimage.getWidth(), mimage.getHeight());

                    // Calculate actual on-paper size taking into account pixel size calibration
                    if (o.m_ScaleWithBox) {
                        // Images are fitted inside the slot. For example, a 100 by 80 mm slot and
                        // a 2000 by 1000 pixel image at 0.1 mm give min(0.5, 0.8), so scale 0.5.
                        double imagew_in_mm = mimage.getWidth() * o.m_PixelSize_mm;
                        double imageh_in_mm = mimage.getHeight() * o.m_PixelSize_mm;

                        double scale1 = o.m_Width / imagew_in_mm;
                        double scale2 = o.m_Height / imageh_in_mm;

                        // Select smallest zoom so that the image fits into box
                        o.m_Scale = Math.min(scale1, scale2);
                    } else o.m_Scale = 1d;

                }
            }
            // A slot left without an image keeps no crop rectangle.
            if (remove != null)
                images.remove(remove);
            else o.m_CropRec = null;
            m_Layout.add(o);
            // The header and footer fields are pointed at the loaded objects so page setup moves
            // those objects.
            if (o.m_HeaderPos == 1) header1 = o;
            if (o.m_HeaderPos == 2) header2 = o;
            if (o.m_HeaderPos == 3) header3 = o;
            if (o.m_FooterPos == 1) footer1 = o;
            if (o.m_FooterPos == 2) footer2 = o;
            if (o.m_FooterPos == 3) footer3 = o;
        }
    }

    /**
     * Converts the current page into a storable page record: its objects plus all page geometry
     * fields.
     */
    private ImgPrintEditorPage getCurrentPageObject() {

        // layout
        LinkedList<ImgPrintEditorLayout> layoutObjects = new LinkedList<ImgPrintEditorLayout>();

        for (Iterator it = m_Layout.iterator(); it.hasNext();) {
            LayoutObject o = (LayoutObject) it.next();
            layoutObjects.add(o.getSaveObject());
        }

        ImgPrintEditorPage p = new ImgPrintEditorPage();
        p.setBottomMargin(m_BottomMargin);
        p.setDICOMMode(m_DICOMMode);
        p.setFooterHeight(m_FooterHeight);
        p.setHeaderHeight(m_HeaderHeight);

        p.setLayout(layoutObjects);
        p.setLeftMargin(m_LeftMargin);
        p.setOrientation(m_Orientation);
        p.setPageHeight(m_PageHeight);
        p.setPageSize(m_PageSize);
        p.setPageWidth(m_PageWidth);
        p.setRightMargin(m_RightMargin);
        p.setShowFooter(m_ShowFooter);
        p.setShowHeader(m_ShowHeader);
        p.setTopMargin(m_TopMargin);
        p.setPageNumber(m_PageNumber);
        return p;
    }

    /**
     * Serialises every page by pointing m_Layout at each one, replaces m_Pages with the new
     * records and creates the document if there is none. m_Layouts must hold at least as many
     * layouts as m_Pages has pages, or one when that list is empty.
     */
    private ImgPrintEditorDocument getCurrentDocumentObject() {
        LinkedList<ImgPrintEditorPage> newPages = new LinkedList<ImgPrintEditorPage>();
        int pages = 1;
        if (m_Pages != null && !m_Pages.isEmpty()) pages = m_Pages.size();
        int oldpn = m_PageNumber;
        m_PageNumber = 0;
        while (m_PageNumber < pages) {
            m_Layout = m_Layouts.get(m_PageNumber);
            ImgPrintEditorPage p = getCurrentPageObject();
            newPages.add(p);
            m_PageNumber++;
        }
        m_Pages = newPages;
        if (m_Document == null) m_Document = new ImgPrintEditorDocument();
        m_Document.setPages(m_Pages);
        m_PageNumber = oldpn;
        m_Layout = m_Layouts.get(m_PageNumber);
        return m_Document;
    }

    /**
     * With addcurrent, a template of the same name is replaced after confirmation. m_Document is
     * set to null so the snapshot goes into a new document object rather than renaming the one
     * being edited. The whole template list is then written as XML to a temporary file and saved
     * as a system file.
     */
    private void onSaveLayout(String name, boolean addcurrent) {
        if (addcurrent) {
            ImgPrintEditorDocument remove = null;
            for (Iterator it = m_Documents.iterator(); it.hasNext();) {
                ImgPrintEditorDocument doc = (ImgPrintEditorDocument) it.next();
                if (doc.getName().equals(name)) {
                    int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_REPLACE_TEMPLATE, name + " " + ResImg.MSG_PRINT_EDITOR_TEMPLATE_EXISTS, JOptionPane.YES_NO_OPTION);
                    if (i == JOptionPane.NO_OPTION) return;
                    remove = doc;
                    break;
                }
            }
            if (remove != null) m_Documents.remove(remove);


            ImgPrintEditorDocument curdoc = this.m_Document;
            m_Document = null;
            ImgPrintEditorDocument doc = getCurrentDocumentObject();
            doc.setName(name);
            m_Documents.add(doc);

            m_Document = curdoc;
        }
        // Open output stream
        File xmlFile = null;
        FileOutputStream xmlStream = null;
        try {
            xmlFile = File.createTempFile("print_layouts", "xml");
            xmlStream = new FileOutputStream(xmlFile);
            // Create XML Encoder with temp file
            XMLEncoder e = null;
            e = new XMLEncoder(new BufferedOutputStream(xmlStream));
            // Write to XML file
            e.writeObject(m_Documents);
            // Close encoder and output stream
            e.close();
        } catch (
                IOException ioe) {
            System.err.println("Things not going as planned.");
            ioe.printStackTrace();
        } finally {
            try {
                if (xmlStream != null) xmlStream.close();
            } catch (IOException ioe) {
            }
        }
        try {
            final byte[] filebytes = ImgPrintEditor.getBytesFromFile(xmlFile);
            xmlFile.delete();
            m_BaseProxy.saveSysFile("print_layouts.xml", filebytes);
        } catch (Exception ee) {
            System.out.println("ImgPrintEditor:Unable to save layouts:" + ee);
        }
    }

    /**
     * Loads the stored templates; a missing or unreadable file just gives an empty list. The older
     * format, a plain list of pages, becomes one single-page document per page. The mode's default
     * template is then loaded, or the current layout is wrapped as the document.
     */
    private void readLayouts() {
        LinkedList<ImgPrintEditorDocument> docs = new LinkedList();
        LinkedList<ImgPrintEditorPage> pages = new LinkedList<ImgPrintEditorPage>();                                                                                           LinkedList list = new LinkedList();
        ObjectInputStream objStream = null;
        ByteArrayInputStream inBStream = null;
        byte[] stream = null;
        try {
            stream = m_BaseProxy.getSysFile("print_layouts.xml");
        } catch (Exception ex) {
        }

        if (stream != null) {
            try {
                inBStream = new ByteArrayInputStream(stream);
                XMLDecoder d = new XMLDecoder(new BufferedInputStream(inBStream));
                list = (LinkedList) d.readObject();
                // Close the serialization stream
                d.close();
            } catch (Exception ex) {
            }
        }
        boolean set = false;
        // Makes sure the current layout is registered as page 0 before any template handling.
        if (m_Layouts == null || m_Layouts.isEmpty()) {
            m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
            m_Layouts.add(m_Layout);
        }
        if (!list.isEmpty()) {

            // check if old format, if so, convert to new format

            if (list.getFirst() instanceof ImgPrintEditorPage) {
                docs = new LinkedList<ImgPrintEditorDocument>();
                pages = list;
                for (Iterator it = pages.iterator(); it.hasNext();) {
                    ImgPrintEditorPage page = (ImgPrintEditorPage) it.next();
                    System.out.println("ImgPrintEditor:readLayouts:old format xml conversion:" + page.getName());
                    ImgPrintEditorDocument nd = new ImgPrintEditorDocument();
                    nd.setName(page.getName());
                    LinkedList<ImgPrintEditorPage> pl = new LinkedList<ImgPrintEditorPage>();
                    pl.add(page);
                    nd.setPages(pl);
                    docs.add(nd);
                }
                this.m_Documents = docs;
            } else if (list.getFirst() instanceof ImgPrintEditorDocument) {
                m_Documents = list;
            }
            for (Iterator it = m_Documents.iterator(); it.hasNext();) {
                ImgPrintEditorDocument doc = (ImgPrintEditorDocument) it.next();

                if (!m_DICOMMode) {
                    if (doc.getName().equals("Default")) {
                        setCurrentDocumentFromStored(doc);
                        set = true;
                        break;
                    }
                } else {
                    if (doc.getName().equals("Default DICOM")) {
                        setCurrentDocumentFromStored(doc);
                        set = true;
                        break;
                    }

                }
            }
        }
        if (!set) {
            // use current definition
            m_PageNumber = 0;
            setCurrentDocumentFromStored(getCurrentDocumentObject());
        }
        repaint();
    }


    /**
     * Re-renders the listed pages while the cancel flag keeps the background thread away. A null
     * render means another render is active, and the update is abandoned.
     */
    private void updateThumbnails(int[] pages) {
        cancelUpdateFlag = true;
        ArrayList cdis = m_PageThumbnails.getCDImages();
        LinkedList<LayoutObject> curlayout = m_Layout;
        for (int page : pages) {
            m_Layout = m_Layouts.get(page);
            CDecodedImage cdi = onSavePrint(null, true, page + 1);
            if (cdi == null) {
                cancelUpdateFlag = false;
                return; // print generation was cancelled
            }

            if (page == m_PageNumber) cdi.setSelected(true);
            cdis.remove(page);
            cdis.add(page, cdi);
        }
        m_PageThumbnails.setImages(cdis, true);
        m_PageThumbnails.repaint();
        m_Layout = curlayout;
        checkThumbnailSizes();
        cancelUpdateFlag = false;
    }

    /**
     * Renders one thumbnail per page in page order and highlights the current one.
     */
    private void setThumbnails(ImgPrintEditorDocument doc) {
        cancelUpdateFlag = true;
        ArrayList<CDecodedImage> cdis = new ArrayList<CDecodedImage>();
        int pageno = 1;
        LinkedList<LayoutObject> curlayout = m_Layout;
        for (Iterator it = m_Layouts.iterator(); it.hasNext();) {
            LinkedList<LayoutObject> layout = (LinkedList<LayoutObject>) it.next();
            m_Layout = layout;
            CDecodedImage cdi = onSavePrint(null, true, pageno);
            if (cdi == null) {
                cancelUpdateFlag = false;
                return; // print generation was cancelled
            }
            if ((pageno - 1) == m_PageNumber) cdi.setSelected(true);
            cdis.add(cdi);
            pageno++;
        }
        m_PageThumbnails.setImages(cdis, true);
        m_PageThumbnails.repaint();
        m_Layout = curlayout;
        checkThumbnailSizes();
        cancelUpdateFlag = false;
    }

    /**
     * The scroll bar is shown only when the thumbnails outgrow the viewport. For example,
     * 100-pixel cells take 120 pixels each, so 4 pages need 560 and a 500-pixel viewport always
     * scrolls. Hiding and showing the panel forces a relayout.
     */
    private void checkThumbnailSizes() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Dimension ts = m_PageThumbnails.getCellSize();
                Dimension es = m_PageScroll.getViewport().getExtentSize();
                int th = ts.height + 20;
                if (((th) * m_Pages.size()) + 80 > es.height) {
                    m_PageScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                } else {
                    m_PageScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                }

                if (m_PageScroll.getVerticalScrollBar() != null)
                    m_PageScroll.getVerticalScrollBar().setBlockIncrement(ts.height);
                System.out.println("THUMBSIZES:" + ts + ":esh:" + es.height + ":thp:" + ((th) * m_Pages.size() + 80));
                m_PagesPanel.setVisible(false);
                m_PagesPanel.setVisible(true);
            }
        });
    }

    /**
     * Replaces only the current page's thumbnail at its index.
     */
    private void updateCurrentThumbnail() {
        cancelUpdateFlag = true;
        CDecodedImage cdi = onSavePrint(null, true, m_PageNumber + 1);
        if (cdi == null) {
            cancelUpdateFlag = false;
            return; // print generation was cancelled
        }
        m_PageThumbnails.clearSelection();
        cdi.setSelected(true);
        ArrayList cdis = m_PageThumbnails.getCDImages();
        cdis.remove(m_PageNumber);
        cdis.add(m_PageNumber, cdi);
        m_PageThumbnails.setImages(cdis, false);
        m_PageThumbnails.repaint();
        cancelUpdateFlag = false;
    }

    // Returns the contents of the file in a byte array.

    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            // File is too large
            return null;
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked for, so reading continues until the array is full
        // or the stream ends.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "
                    + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Runs on the export worker. It needs a user and a patient, and a user without permission 73
     * must obtain approval from another user who has it. Setting 7 equal to 1 drops the password
     * requirement, and a positive setting 12 asks for a card swipe.
     */
    private void onExport() {

        //The user or patient is null check.
        if ((m_CUser == null) || (m_CPatient == null)) {
            System.out.println("ImgPrintEditor:onExport:user:"+m_CUser+":Patient:"+m_CPatient);
            return;
        }

        //Ensure that the user has ok to export.
        CUser au = null;

        if (m_CUser.hasPermission(73)) {
            //Use the current active user.
            au = m_CUser;
        }
        else {
            //Ask for approval from another user.
            boolean pwdRequired = true;
            if (RxSettings.getGN(7, -1) == 1) {
                pwdRequired = false;
            }

            final boolean swipeRequired = (RxSettings.getGN(12, 0) > 0);
            
            LoginDialog approveDlg = new LoginDialog(m_App.getMainFrame(),
                    m_App.getResourceProxy(), true,
                    pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, swipeRequired);

            CUser cuser = approveDlg.getApproval(this);

            if ((cuser != null) &&
                (cuser.hasPermission(73))){
                au = cuser;
            }
            else {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT,
                        ResImg.L_EXPORT,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        System.out.println("ImgPrintEditor:onExport:user:"+m_CUser+":Patient:"+m_CPatient);

        //Create a dialog to ask for folder name and such.
        ExportDlg exportDlg = new ExportDlg(m_Module.getApp().getMainFrame(),
                m_ButtonExport, m_CPatient, m_Module.m_CLocalSettings);

        //Wait for the dialog to finish.
        exportDlg.setVisible(true);

        if (exportDlg.getReturnValue() != 0) {
            return;
        }

        String folder = exportDlg.getFolder();
        String fileName = exportDlg.getFileName();

        //Check if same file exists in disk, if it does, prompt for overwrite.
        String path = folder + File.separator + fileName + "." + exportDlg.getFormat();
        File file = new File(path);
        if (file.exists()) {
            int opt = JOptionPane.showConfirmDialog(m_ButtonExport,
                    RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path, ResImg.L_EXPORT,
                    JOptionPane.YES_NO_OPTION);

            if (opt != JOptionPane.YES_OPTION){
                return;
            }
        }

        //OK, from this point onwards, it takes some time.
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);

        try {
            exportDlg.updateSettings(m_BaseProxy, m_ClientWS.getDeviceID());
        }
        catch (Exception ex1) {
            //If failed, not a really big problem, but let's do some stack tracing
            ex1.printStackTrace(System.out);
        }
        
        //Start exporting, first paint the image.
        double dpmm = 11.8; //300 DPI image
        if (exportDlg.getExportType() == 3) {
            dpmm = 4.72; //120 DPI image.
        }

        int imagew = (int)(m_PageWidth * dpmm);
        int imageh = (int)(m_PageHeight * dpmm);

        System.out.println("ImgPrintEditor:onExport:allocating export image:"+imagew+":"+imageh);

        // The export renders through the screen pane with its printing flag raised, so that pane's
        // screen paint is skipped meanwhile.
        editorPane.m_Printing = true;

        BufferedImage image = null;

        //Clear painted images to save some memory
        for (LayoutObject o : m_Layout) {
            o.m_PaintedImage = null;
            o.m_ScreenImage = null;
        }

        try {
            if (m_DICOMMode && m_DICOM12Bit) {
                image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_USHORT_GRAY);
            }
            else {
                image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_INT_RGB);
            }
        } catch (Throwable ex) {
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.OK_OPTION);
            return;
        }

        m_ProgressMonitor.setProgress(33);
        
        editorPane.m_PrintWidth = imagew;
        editorPane.m_PrintHeight = imageh;
        Graphics g = image.createGraphics();

        editorPane.paintInner(g);
        editorPane.m_Printing = false;

        m_ProgressMonitor.setProgress(66);
        m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_WRITING_TO_FILE);

        try {
            System.out.println("ImgPrintEditor:onExport:writing:"+path+":"+exportDlg.getFormat());

            ImageIO.write(image, exportDlg.getFormat(), new File(path));
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            //Exception, inform user!
            String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_ButtonExport, msg, ResImg.L_EXPORT, JOptionPane.OK_OPTION);
        }

        // The export note is recorded against the first image held in m_Images.
        if ((m_Module.m_DentalRecordServices != null) && (!m_Images.isEmpty())) {
            m_Module.m_DentalRecordServices.insertImageExportedCaseHistoryNote(
                    m_Images.getFirst().getCImage(), au);
        }

    }

    /**
     * Shows a popup menu with options:
     * Add empty page
     * Add copy of the current page
     * @param source component the popup menu is shown on
     */
    private void onAddNewPage(Component source) {

        // Both menu items run this action. The current page is snapshotted and reloaded without
        // images, so a copied page keeps the layout with empty slots. An empty page keeps only the
        // header and footer objects. The new page's thumbnail is retried every 100 ms, up to 100
        // times, while other renders are busy.
        AbstractAction addpage = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                //Initiate a page saving process
                updateCurrentThumbnail();
                cancelUpdateFlag = true;

                ImgPrintEditorPage p = getCurrentPageObject();

                p.setPageNumber(m_Pages.size());
                m_Pages.add(p);
                m_Document.m_Pages = m_Pages;

                //Save variables to local variable storage
                setCurrentPageFromStored(p, null);

                //Based on the selected action, fix the copied stuff.
                if (ae.getSource().equals(m_AddEmptyPage)) {
                    //Keep only header and footer objects.
                    LinkedList<LayoutObject> remove = new LinkedList<>();
                    for (LayoutObject o : m_Layout) {
                        if ((o.m_HeaderPos <= 0) &&
                            (o.m_FooterPos <= 0)) {
                            remove.add(o);
                        }
                    }
                    m_Layout.removeAll(remove);
                }

                //Add to layout list for export -functionality.
                m_Layouts.add(m_Layout);
                m_PageNumber = m_Pages.size() - 1;

                //Create a new saveCDecodedImage and add to thumbnails.
                m_PageThumbnails.clearSelection();

                CDecodedImage cdi = null;
                //Retry until the thumbnail of the new page has been generated.
                int c=0;
                do {
                        cdi = onSavePrint(null, true, (m_PageNumber+1));
                        if (cdi == null){
                            try {
                                Thread.sleep(100);
                            }
                            catch (Exception e) {
                                //Do nothing.
                            }
                        }
                        c++;
                        }
                while (cdi == null && c < 100);

                if (cdi == null){
                    System.out.println("ImgPrintEditor:onAddNewPage:unable to generate thumbnail for new page");
                    cancelUpdateFlag = false;
                    return;
                }

                cdi.setSelected(true);
                ArrayList cdis = m_PageThumbnails.getCDImages();
                cdis.add(cdi);
                m_PageThumbnails.setImages(cdis);

                repaint();

                RomexisToolBar.setSubToolBarTitle(
                        RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL,
                        RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6,
                        ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());

                checkThumbnailSizes();
                scrollCurrentPageToView();
                cancelUpdateFlag = false;
            }
        };

        JPopupMenu sel = new JPopupMenu();
        m_AddEmptyPage = new JMenuItem(addpage);
        m_AddEmptyPage.setText(ResImg.L_PRINT_EDITOR_ADD_EMPTY_PAGE);
        m_AddCopyPage = new JMenuItem(addpage);
        m_AddCopyPage.setText(ResImg.L_PRINT_EDITOR_ADD_COPY_PAGE);
        sel.add(m_AddEmptyPage);
        sel.add(m_AddCopyPage);
        sel.show(source, 16, 16);
    }

    /**
     * Adds the dental chart image from the radiology controller at scale 2 with an uncropped crop
     * rectangle.
     */
    private void onAddToothgraphics(Component source) {
        try {
            RadiologyController radCtrl = RadiologyController.getInstance();
            if (radCtrl != null) {
                CDecodedImage mouth = radCtrl.getMouthAsImage();
                if (mouth != null) {
                    LayoutObject lo = new LayoutObject(mouth, this);
                    lo.m_CropRec = new Rectangle2D.Double(0, 0, mouth.getWidth(), mouth.getHeight());
                    lo.m_Scale = 2;
                    lo.checkPosition(m_Layout);
                    m_Layout.add(lo);
                }
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ImgPrintEditor: onAddToothgraphics: ", e);
            e.printStackTrace();
        }

    }

    /**
     * Shows a popup menu:
     * Add free text
     * Add implant list
     * Add diagnosis
     * Add radiological findings (if licensed)
     */
    private void onAddTextBox(Component source) {

        // Free text starts with a prompt to double-click, which opens the inline editor.
        AbstractAction addfreetext = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                addCustomTextLayoutObject(ResImg.MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT);
            }
        };

        // The implant list is tab-separated, with a colour swatch marker per implant that
        // paintInner turns into a coloured block. Only implants with status 1 are listed.
        AbstractAction addimplantlist = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_IMPLANT_LIST) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                m_Selected.m_Image.getCImage();

                LinkedList<Implant> implants = m_Module.m_3DImagingServices.getCurrentImplants();

                String text = ResImg.MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE;

                DecimalFormat df = new DecimalFormat("0.0");

                if (implants != null
                        && !implants.isEmpty()) {
                    text = ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_NAME
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT
                            + "\t" + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER
                            + "\n";
                    for (Implant implant : implants) {
                        if (implant.getStatus() != 1) {
                            continue;
                        }

                        text += implant.getName() + "\t" + "\u2588" + Integer.toHexString(implant.getColor()) + " \t"
                                + df.format(implant.getImplantLength()) + "\t"
                                + df.format(implant.getApicalDiam()) + "\t"
                                + (implant.getModel() == null ? "-" : implant.getModel()) + "\t"
                                + (implant.getProductLine() == null ? "-" : implant.getProductLine()) + "\t"
                                + (implant.getManufacturer() == null ? "-" : implant.getManufacturer())
                                + "\n";
                    }
                }
                addCustomTextLayoutObject(text);
            }
        };

        AbstractAction adddiagnosis = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_DIAGNOSIS) {

            @Override
            public void actionPerformed(ActionEvent ae) {

                CImage cimg = m_Selected.m_Image.getCImage();
                String diag = cimg.getDiagnose();
                if ((diag == null) || (diag.trim().length() < 1)) {
                    diag = ResImg.MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE;
                }
                addCustomTextLayoutObject(diag);
            }
        };

        AbstractAction addfindings = new AbstractAction("Add Radiological Findings to Layout") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                String diag = getRadiologicalFindings(m_Selected.m_Image.getCImage());
                if ((diag == null) || (diag.trim().length() < 1)) {
                    diag = "No Radiological Findings";
                }
                addCustomTextLayoutObject(diag);
            }
        };

        JPopupMenu sel = new JPopupMenu();
        JMenuItem it1 = new JMenuItem(addfreetext);
        JMenuItem it2 = new JMenuItem(addimplantlist);
        JMenuItem it3 = new JMenuItem(adddiagnosis);
        JMenuItem it4 = new JMenuItem(addfindings);
        // The image-based entries need a selected object with an image, and the findings entry is
        // only added when feature 25 is licensed.
        if (m_Selected != null
                && m_Selected.m_Image != null) {
            it2.setEnabled(true);
            it3.setEnabled(true);
            it4.setEnabled(true);
        } else {
            it2.setEnabled(false);
            it3.setEnabled(false);
            it4.setEnabled(false);
        }
        sel.add(it1);
        sel.add(it2);
        sel.add(it3);
        if (m_App.isModuleOrFeatureLicensed(25)) {
            sel.add(it4);
        }

        sel.show(source, 16, 16);

    }

    /**
     * Asks the radiology controller to write its findings into the image, then prefixes them with
     * the image's reference title. Returns null without a controller or without findings.
     */
    private String getRadiologicalFindings(CImage cimg) {
        String diag = null;
        RadiologyController ctrl = RadiologyController.getInstance();
        if (ctrl != null) {
            ctrl.updateFindingsToCImage(cimg, true);
            diag = cimg.getRadiologicalFindings();
            String title = MenuViewItem.formImageRefString(cimg).toUpperCase();
            if (diag != null) {
                diag = title + "\n" + diag;
            }
        }
        return diag;
    }

    /**
     * Creates a text box one fifth of the content area in size, centred on the page, with a single
     * field at position 2, and selects it. For example, A4 landscape gives 55.4 by 38 mm at X
     * 120.8, Y 86. Text is white in DICOM mode and black otherwise.
     */
    private LayoutObject addCustomTextLayoutObject(String text) {
        if (text == null) {
            return null;
        }
        //The layout object has no image; it is used as a pure text box.

        LayoutObject o = new LayoutObject(null, this);
        o.m_Width = (m_PageWidth - m_LeftMargin - m_RightMargin) / 5d;
        o.m_Height = (m_PageHeight - m_TopMargin - m_BottomMargin) / 5d;

        o.m_X = (m_PageWidth / 2d) - (o.m_Width / 2);
        o.m_Y = (m_PageHeight / 2d) - (o.m_Height / 2);

        o.m_TextBoxPos = new int[]{2};
        o.m_CustomTexts = new String[]{text};

        o.m_PureTextBox = true;

        if (m_DICOMMode) {
            o.m_Background = null;
            o.m_Foreground = Color.WHITE;
        } else {
            o.m_Background = null;
            o.m_Foreground = Color.BLACK;
        }
        m_Layout.add(o);

        m_Selected = o;
        editorPane.setSelected();
        return o;
    }


	/**
	 * Opens the page setup dialog with the current values and clones of the header and footer
	 * objects. On OK, sizes are taken from the film list in DICOM mode or from the paper table,
	 * given portrait and swapped for landscape, so A4 becomes 297 by 210. Every object on every
	 * page is then re-checked and the thumbnails rebuilt. On cancel the header and footer objects
	 * are replaced by their clones.
	 */
	private void onPrintSetup(){
		ImgPageSetupDlg setupDlg = new ImgPageSetupDlg(m_App.getMainFrame(), this, m_ClientWS, m_BaseProxy, m_CLocalSettings, m_DICOMMode);

		setupDlg.m_HeaderHeight = m_HeaderHeight;
		setupDlg.m_FooterHeight = m_FooterHeight;
		setupDlg.m_MarginTop = m_TopMargin;
		setupDlg.m_MarginBottom = m_BottomMargin;
		setupDlg.m_MarginLeft = m_LeftMargin;
		setupDlg.m_MarginRight = m_RightMargin;
		setupDlg.m_PageSize = m_PageSize;
		setupDlg.m_Orientation = m_Orientation;
		setupDlg.m_ShowFooter = m_ShowFooter;
		setupDlg.m_ShowHeader = m_ShowHeader;
		setupDlg.m_EditableFooter = m_EditableFooter;
		setupDlg.m_EditableHeader = m_EditableHeader;
		setupDlg.m_CustomHeight = m_PageHeight;
		setupDlg.m_CustomWidth = m_PageWidth;

		LayoutObject bheader1 = header1 == null ? null : (LayoutObject)header1.clone();
		LayoutObject bheader2 = header2 == null ? null : (LayoutObject)header2.clone();
		LayoutObject bheader3 = header3 == null ? null : (LayoutObject)header3.clone();
		LayoutObject bfooter1 = footer1 == null ? null : (LayoutObject)footer1.clone();
		LayoutObject bfooter2 = footer2 == null ? null : (LayoutObject)footer2.clone();
		LayoutObject bfooter3 = footer3 == null ? null : (LayoutObject)footer3.clone();

		setupDlg.showDialog();
		if (setupDlg.getReturnValue() == 0){
			m_HeaderHeight = setupDlg.m_HeaderHeight;
			m_FooterHeight = setupDlg.m_FooterHeight;
			m_PageSize = setupDlg.m_PageSize;
			if (m_DICOMMode) {
				if (setupDlg.m_PageSize == 0) {
					m_PageWidth = setupDlg.m_CustomWidth;
					m_PageHeight = setupDlg.m_CustomHeight;
				} else {
					m_PageWidth = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[setupDlg.m_PageSize])*10.0;
					m_PageHeight = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[setupDlg.m_PageSize])*10.0;
				}
			} else {
				switch (setupDlg.m_PageSize) {
				case 0:
					m_PageWidth  = setupDlg.m_CustomWidth;
					m_PageHeight = setupDlg.m_CustomHeight;
					break;
				case 1:  // A3 (297 x 420)
					m_PageWidth  = 297.0;
					m_PageHeight = 420.0;
					break;
				case 2:  // A4 (210 x 297)
					m_PageWidth  = 210.0;
					m_PageHeight = 297.0;
					break;
				case 3:  // A5 (148 x 210)
					m_PageWidth  = 148.0;
					m_PageHeight = 210.0;
					break;
				case 4:  // 257 x 364
					m_PageWidth  = 257.0;
					m_PageHeight = 364.0;
					break;
				case 5:  // 8.5x14  ( 215.9 x 355.6 )
					m_PageWidth  = 215.9;
					m_PageHeight = 355.6;
					break;
				case 6:  // 8.5x11  ( 215.9 x 279.4 )
					m_PageWidth  = 215.9;
					m_PageHeight = 279.4;
					break;
				case 7:  // 7.25x10.5 ( 184.1 x 266.7 )
					m_PageWidth  = 184.1;
					m_PageHeight = 266.7;
					break;
				}
			}
			m_Orientation = setupDlg.m_Orientation;
			if (setupDlg.m_Orientation == 1){
				double w = m_PageHeight;
				m_PageHeight = m_PageWidth;
				m_PageWidth = w;
			}
			m_ShowFooter = setupDlg.m_ShowFooter;
			m_ShowHeader = setupDlg.m_ShowHeader;
			m_EditableHeader = setupDlg.m_EditableHeader;
			m_EditableFooter = setupDlg.m_EditableFooter;
			m_TopMargin = setupDlg.m_MarginTop;
			m_BottomMargin = setupDlg.m_MarginBottom;
			m_LeftMargin = setupDlg.m_MarginLeft;
			m_RightMargin = setupDlg.m_MarginRight;
			m_FooterHeight = setupDlg.m_FooterHeight;
			m_HeaderHeight = setupDlg.m_HeaderHeight;

			// Bands are limited to the page height.
			if (m_FooterHeight > m_PageHeight) m_FooterHeight = m_PageHeight;
			if (m_HeaderHeight > m_PageHeight) m_HeaderHeight = m_PageHeight;

		    resizeHeaderAndFooter();
		    for(LinkedList<LayoutObject> layout : m_Layouts) {
			    for (LayoutObject  o : layout){
			    	o.checkPosition(m_Layout);
			    }
		    }
		    setThumbnails(m_Document);
		} else {
			// reset headers and footers
			if (header1 != null){
				m_Layout.remove(header1);
				header1 = bheader1;
				m_Layout.add(header1);
			}
			if (header2 != null){
				m_Layout.remove(header2);
				header2 = bheader2;
				m_Layout.add(header2);
			}
			if (header3 != null){
				m_Layout.remove(header3);
				header3 = bheader3;
				m_Layout.add(header3);
			}
			if (footer1 != null){
				m_Layout.remove(footer1);
				footer1 = bfooter1;
				m_Layout.add(footer1);
			}
			if (footer2 != null){
				m_Layout.remove(footer2);
				footer2 = bfooter2;
				m_Layout.add(footer2);
			}
			if (footer3 != null){
				m_Layout.remove(footer3);
				footer3 = bfooter3;
				m_Layout.add(footer3);
			}
		}
		editorPane.repaint();
	}

	/**
	 * After confirmation, a worker saves each page at full resolution as a new image. Progress
	 * advances by 99 divided by the page count, 33 for three pages, and cancelling stops between
	 * pages.
	 */
	private void onSavePrint(final ActionEvent e) {
		int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_SAVE_PRINTOUT, ResImg.L_PRINT_EDITOR_SAVE_PRINTOUT, JOptionPane.YES_NO_OPTION);
		if (i == JOptionPane.NO_OPTION) return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_ProgressMonitor = new ProgressMonitor(this, null, ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);	
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		final int step = 99/m_Layouts.size() ;
		Thread saveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				LinkedList<LayoutObject> current = m_Layout;
				int pn = 1;
				int pageno = m_PageNumber;
				int progress = 1;
				for (LinkedList<LayoutObject> layout : m_Layouts){
					m_Layout = layout;
					m_PageNumber = pn - 1;
					m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + " " + pn + "/" + m_Layouts.size());
					m_ProgressMonitor.setProgress(progress);
					progress += step;
					onSavePrint(e, false, pn);
					pn++;
					if (m_ProgressMonitor.isCanceled()) {
						break;
					}
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				m_Layout = current;
				m_PageNumber = pageno;
				m_ProgressMonitor.close();
				repaint();
			}
		});
		saveThread.start();
	}

	/**
	 * Returns null at once while any pane is rendering, which is how competing renders back off.
	 * Small renders at 1 dot per mm are returned as page previews; full renders at 11.8 are saved
	 * as new patient images and give null.
	 */
	private CDecodedImage onSavePrint(final ActionEvent e, final boolean small, int pageno) {
		// if printing this page from another thread
		if ((editorPane.m_Printing) || editorPane2.m_Printing || editorPane3.m_Printing) {
			System.out.println("ImgPrintEditor:onSavePrint:panel printing exiting");
			return null;
		}

		for (LayoutObject o : m_Layout){
			if (!small){
				o.m_PaintedImage = null;
				o.m_ScreenImage = null;
			}
		}
		System.gc();
		double dpmm = small ? 1.0 : 11.8;
		int imagew = (int)(m_PageWidth*dpmm);
		int imageh = (int)(m_PageHeight*dpmm);
		// Large pages drop to 7.86 dots per mm. For example, A3 landscape is 420 mm, which at 11.8
		// gives 4956 pixels and at 7.86 gives 3301.
		if (imagew>4000 || imageh>4000) {
			dpmm = 7.86;
			imagew = (int)(m_PageWidth*dpmm);
			imageh = (int)(m_PageHeight*dpmm);
		}
		BufferedImage image = null;
		try {
			if (m_DICOMMode) {
				if (m_DICOM12Bit) {
					image = new BufferedImage(imagew, imageh,  BufferedImage.TYPE_USHORT_GRAY);
				} else {
					image = new BufferedImage(imagew, imageh,  BufferedImage.TYPE_BYTE_GRAY);
				}
			} else {
				image = new BufferedImage(imagew, imageh,  BufferedImage.TYPE_3BYTE_BGR);
			}
		} catch (Throwable ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		Graphics g = image.createGraphics();
		if (small) {
			editorPane2.m_PrintWidth = imagew;
			editorPane2.m_PrintHeight = imageh;
			editorPane2.m_SmallPrinting = true;
			editorPane2.m_Printing = true;
			editorPane2.paintInner(g);
			editorPane2.m_Printing = false;
			editorPane2.m_SmallPrinting = false;
		} else {
			editorPane3.m_PrintWidth = imagew;
			editorPane3.m_PrintHeight = imageh;
			editorPane3.m_Printing = true;
			editorPane3.paintInner(g);
			editorPane3.m_Printing = false;
			editorPane3.m_SmallPrinting = false;
		}
		ImageInfo imageInfo = new ImageInfo();
		CImage cimage = new CImage(imageInfo, null);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		cdimage.setImage(image);
		byte[] arrImage = null;
		try {
    		// set image parameters
    		imageInfo.setImageFormat("png");
    		imageInfo.setPatientID(m_CPatient.getPersonID());
    		imageInfo.setUpdatedBy (m_CUser.getPersonID());
    		imageInfo.setUpdatedDate(0);
    		imageInfo.setUpdatedTime(0);
    		imageInfo.setImageID(0); // image id not set yet
    		imageInfo.setImageType(4);
    		// Pixel size in microns with rounding: 1/11.8 mm gives 85, and 1 dot per mm gives
    		// 1000.
    		imageInfo.setPixelSize((int)((1.0/dpmm)*1000.0 + 0.5));  // convert mm to microns
            BufferedImage oImage = cdimage.getOrigImage();
            arrImage = ImageTools.getImageAsByteArr(oImage, "png");
            int bitDepth = ImageTools.getBitDepth(oImage);
            imageInfo.setBitDepth(bitDepth);
            imageInfo.setImageSize(arrImage.length);
            cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, DicomTools.generateImageInstanceUID(cimage));  
            // small renders are returned as page previews, full ones are saved
            if (small) {
            	// Previews carry the page number in the date field and its negative as the ID,
            	// keeping them apart from stored images.
            	cdimage.getImageInfo().setImageDate(pageno);
            	cdimage.getImageInfo().setImageID(-pageno);
            	return cdimage;
            } else {
            	boolean returnData = false;
            	CImage savedImage = m_ImagingProxy.insertImage(m_CPatient, null, cimage,  arrImage, m_Module.getApp().getClientWorkstation().getDeviceID(), returnData);
            	// update cimage in cdimage 
            	cdimage.getCImage().updateContents(savedImage);  // cimage includes invalid image info at this point
            	MultiImageFrame.updateThumbnail(cdimage, m_ImagingProxy, editorPane);
        		// add new image to patient documents
    			cdimage.resetDisplayImage();
    			cdimage.getCImage().resetImageData();  // frees memory and stores the thumbNail
    			cdimage.getCImage().setIsThumbnail(true); // if this is in memory, next time we read it is thumbnail size
    			m_Module.addImage(cdimage);
    			System.gc();
				return null;
            }
    	} catch (final Throwable exx) {
    		exx.printStackTrace(System.out);
    		String msg = exx.toString();
    		RxLogWriter.writeLogMsg(msg, true);
    		JOptionPane.showMessageDialog(this, msg, ResImg.E_PRINT_EDITOR_SAVE_PRINTOUT, JOptionPane.ERROR_MESSAGE);
			return null;
    	}
	}

	/**
	 * Scales the display image down to the maximum thumbnail size and never scales up. For
	 * example, a 200-pixel limit turns a 2000 by 1000 image into 200 by 100.
	 */
	private static boolean updateThumbnail(CDecodedImage cdimage) {
		// scale the display image down to thumbnail size
		CImage cimage = cdimage.getCImage();
	    boolean readOnly = false;
	    BufferedImage image = cdimage.getDisplayImage(readOnly);
	    if (image == null){
	        return true;
	    }
	    double maxSize = cimage.getMaxThumbnailSize();
	    double scaleX = maxSize / (double)image.getWidth();
	    double scaleY = maxSize / (double)image.getHeight();
	    double scale  = Math.min(scaleX, scaleY);
	    if (scale > 1.0) {
	        return true; // do not scale up
	    }
	    BufferedImage thumbnailImage = ImageTools.scaleImage(image, scale, 2);
	    cdimage.setImageThumbnail(thumbnailImage);
	    return true;
	}

	private void onShowOverview(ActionEvent e){
		AbstractButton source = (AbstractButton) e.getSource();
		m_OverviewPopup.setVisible(source.isSelected());
	    this.getContentPane().invalidate();
	    this.getContentPane().validate();
	    this.repaint();
	}

	/**
	 * Grows the editor by 10 percent up to 4000 pixels wide and scales the scroll positions by the
	 * same factor. The pages panel size is pinned so the relayout does not resize it.
	 */
	private void onZoomIn(ActionEvent e){
		Dimension pagessize = m_PagesPanel.getSize();

		Dimension oldsize = editorPane.getSize();
		Dimension d = new Dimension((int)(oldsize.getWidth() * 1.1), (int)(oldsize.getHeight() * 1.1));
		if (d.width > 4000) return;
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);

		BoundedRangeModel model = m_EditorScroll.getVerticalScrollBar().getModel();
		int min = model.getMinimum();
		int max = model.getMaximum();
		int val = model.getValue();
		int ext = model.getExtent();
		m_EditorScroll.getVerticalScrollBar().setValue((int)(val * 1.1));

		model = m_EditorScroll.getHorizontalScrollBar().getModel();
		min = model.getMinimum();
		max = model.getMaximum();
		val = model.getValue();
		ext = model.getExtent();
		m_EditorScroll.getHorizontalScrollBar().setValue((int)(val * 1.1));

		m_PagesPanel.setMinimumSize(pagessize);
		m_PagesPanel.setPreferredSize(pagessize);
		m_PagesPanel.setMaximumSize(pagessize);
	}

	/**
	 * Shrinks by 10 percent, with the same scroll and pages-panel handling as zooming in.
	 */
	private void onZoomOut(ActionEvent e){
		Dimension pagessize = m_PagesPanel.getSize();

		Dimension oldsize = editorPane.getSize();
		Dimension d = new Dimension((int)(oldsize.getWidth() * 0.9), (int)(oldsize.getHeight() * 0.9));
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);

		BoundedRangeModel model = m_EditorScroll.getVerticalScrollBar().getModel();
		int min = model.getMinimum();
		int max = model.getMaximum();
		int val = model.getValue();
		int ext = model.getExtent();
		m_EditorScroll.getVerticalScrollBar().setValue((int)(val * 0.9));

		model = m_EditorScroll.getHorizontalScrollBar().getModel();
		min = model.getMinimum();
		max = model.getMaximum();
		val = model.getValue();
		ext = model.getExtent();
		m_EditorScroll.getHorizontalScrollBar().setValue((int)(val * 0.9));

		m_PagesPanel.setMinimumSize(pagessize);
		m_PagesPanel.setPreferredSize(pagessize);
		m_PagesPanel.setMaximumSize(pagessize);
	}

	/**
	 * Sizes the editor to the scroll viewport minus both scroll bars.
	 */
	private void onZoomToFit(ActionEvent e){
		Dimension pagessize = m_PagesPanel.getSize();

		Dimension d = m_EditorScroll.getSize();
		d.width -= m_EditorScroll.getVerticalScrollBar().getWidth();
		d.height -= m_EditorScroll.getHorizontalScrollBar().getHeight();
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);

		m_PagesPanel.setMinimumSize(pagessize);
		m_PagesPanel.setPreferredSize(pagessize);
		m_PagesPanel.setMaximumSize(pagessize);
	}

    /**
     * Writes the margin setting only when it differs from the stored value. An empty field clears
     * a positive stored value by writing an empty setting. Non-numeric text makes Double.valueOf
     * throw.
     */
    private void updateMargin(JTextField field, int key) {
		String smargin = field.getText();
		if ((smargin != null) && (smargin.length() > 0)) {
			double margin1 = Double.valueOf(smargin);
			double margin2 = m_CLocalSettings.getDoubleValue(key, -1.0);
			if (margin1 != margin2) {
				LocalSetting setting = new LocalSetting();
				setting.setDoubleValue(margin1);
				updateSetting(key, setting);
			}
		} else {
			double margin2 = m_CLocalSettings.getDoubleValue(key, -1.0);
			if (margin2 > 0) {
				LocalSetting setting = new LocalSetting();
				updateSetting(key, setting);
			}
		}
	}

    private void updateSetting(int key, LocalSetting newSetting) {
		try {
			DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, key, m_ClientWS.getDeviceID(), newSetting);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(m_Owner, e.getMessage(), "Local Settings", JOptionPane.ERROR_MESSAGE);
		}
    }

	@Override
	public void selectionChanged() {
		m_OverviewPopup.selectionChanged();
	}
   
   
   /**
    * Each selected image gets full-size pixels and a new uncropped object, then loses its
    * selection. The last one added becomes m_Selected.
    */
   private void viewSelected(AbstractList<CDecodedImage> images) 
   {
      if (images != null) {
         for (CDecodedImage cdimage : images) {
            if (cdimage.isSelected()) {
               getFullSizedImage(cdimage);
               
               LayoutObject o = new LayoutObject(cdimage, this);
               m_Layout.add(o);
               m_Selected = o;
               m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());

               cdimage.setSelected(false);
            }
         }
      }
   }
   
   /**
    * Collects images of types 1, 2, 4, 7 and 5, plus type 3 for a study view or the intraoral
    * navigator's selection otherwise. Only selected, non-archived images are placed. If any were
    * archived, a message is shown later on the UI thread.
    */
   public void viewSelected(boolean studyView) {
      if (m_ImgContext == null || !m_ImgContext.imagesLoaded()) {
         return;
      }
      setCursor(UITools.WAIT_CURSOR);

      boolean showArchiveMsg = false;

      try {
         LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();

         allImages.addAll(m_ImgContext.getImages(1));
         allImages.addAll(m_ImgContext.getImages(2));
         allImages.addAll(m_ImgContext.getImages(4));
         allImages.addAll(m_ImgContext.getImages(7));
         allImages.addAll(m_ImgContext.getImages(5));

         if (studyView) {
            allImages.addAll(m_ImgContext.getImages(3));
         }
         else {
            allImages.addAll(m_IntraNavigatorState.getImageSelection());
         }
         
         allImages = keepOnlySelected(allImages);
         
         LinkedList<CDecodedImage> validImages;
         validImages = ArchiveTools.removeArchivedImages(allImages);
         if (validImages.size() != allImages.size()) {
            showArchiveMsg = true;
         }
         viewSelected(validImages);

         if (m_OverviewPopup != null) {
            m_OverviewPopup.clearSelection();
         }

      } catch (Throwable ex) {
         ex.printStackTrace();
      }

      // Update previews
      editorPane.repaint();
      repaint();

      final boolean showMsg = showArchiveMsg;
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            editorPane.setSelected();
            if (showMsg) {
               JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA,
                     JOptionPane.OK_OPTION);
            }
         }
      });
      setCursor(UITools.DEFAULT_CURSOR);
   }
   
   private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images) {
      if (images == null) {
         return null;
      }

      LinkedList<CDecodedImage> selected = new LinkedList<CDecodedImage>();
      for (CDecodedImage cdimage : images) {
         if (cdimage.isSelected()) {
            selected.add(cdimage);
         }
      }
      return selected;
   }
   
   /**
    * Loads the study into the main viewer, offers to clear the current page and then copies the
    * viewer's arrangement exactly as the constructor does.
    */
   public void viewStudy(CStudy cstudy) {
      setCursor(UITools.WAIT_CURSOR);
      m_Module.viewStudy(cstudy);
      setCursor(UITools.DEFAULT_CURSOR);
      if (m_MainImageFrame.getImageList().isEmpty() ) return;
      String [] options = { RxText.L_CLEAR, ResImg.L_PRINT_EDITOR_KEEP };
      if (m_Layout.size() > 0) {
         int i = JOptionPane.showOptionDialog(this, ResImg.MSG_PRINT_EDITOR_KEEP, ResImg.L_VIEW_STUDY, 
                                              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
       		  null, options, options[0]);
         if (i == 0) {
            m_Layout.clear();
            m_Selected = null;
            editorPane.setSelected();
         }
         
      }
      m_OverviewPopup.setVisible(false);
      m_ButtonShowOverview.setSelected(false);
      
      Dimension dim = m_MainImageFrame.m_ImagePanel.getSize();
      double aspectRatio = (m_PageWidth - m_LeftMargin - m_RightMargin) / (m_PageHeight - m_FooterHeight - m_HeaderHeight) * ((double) dim.height / (double) dim.width);
      if (m_MainImageFrame.isInStudyMode()) {
         aspectRatio = CTemplate.getDefaultAspectRatio();
      }

      int numImageTypes = CDecodedImage.getNumImageTypes(m_MainImageFrame.getImageList());
      
      double maxPixelSize = m_MainImageFrame.getMaxPixelSize_mm();
      if (numImageTypes > 1)
         maxPixelSize = -1;
      
      arrangeFrame(aspectRatio, maxPixelSize, 0, 0, m_MainImageFrame.m_UsePrintCrop);
   }
   
   public boolean deleteStudy(CStudy cstudy) {
      return false;
   }

   public void imageRightClicked(Object image, int x, int y) {
   }
   
   /**
    * A stack asks whether to place every layer, which recurses per layer, or one layer: the middle
    * one when the first layer reports isSmartPanImage, the top one otherwise. Archived images are
    * refused. An image already on the page needs confirmation, and an empty slot of matching
    * subtype, then of matching type, is filled before a new object is created.
    */
   public void imageDblClicked(Object image) {
      CDecodedImage cdimage = null;
      if (image instanceof CDecodedImage) {
         cdimage = (CDecodedImage) image;
      }
      else if (image instanceof ArrayList<?>) {
         @SuppressWarnings("unchecked")
         ArrayList<CDecodedImage> cdimageStack = (ArrayList<CDecodedImage>) image;
         // Using the top layer, we get information about the image stack type
         if (cdimageStack.isEmpty()) {
            return;
         }
         Object [] options = new Object[2];
         boolean isSmartPan = false;

         cdimage = cdimageStack.get(0);
         if (cdimage == null) {
            return;
         }
         if (cdimage.getCImage().isSmartPanImage()) {
            cdimage = cdimageStack.get(cdimageStack.size() / 2);
            
            options[0] = ResBase.T_WHOLE_STACK;
            options[1] = ResBase.T_MIDDLE_LAYER;
         }
         else {
            options[0] = ResBase.T_WHOLE_STACK;
            options[1] = ResBase.T_TOP_LAYER;
         }
         if (JOptionPane.showOptionDialog(this, ResBase.T_HOW_TO_OPEN_STACK, ResBase.T_IMAGE_OPEN, 
                                          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
                                          null, options, options[1]) == 0) {
            for (CDecodedImage cdi : cdimageStack) {
               if (cdi != null) {
                  imageDblClicked(cdi);
               }
            }
            return;
         }
      }
      boolean isArchived = cdimage.getCImage().isArchived();
      if (isArchived) {
         JOptionPane.showMessageDialog(this, ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA, 
                                       JOptionPane.OK_OPTION);
         return;
      }

      //a) If the image is already in the layout, ask whether to add it again.
      //b) Check for an empty slot for this image type.
      //c) If we don't find such a slot, try whether there is any empty slot of this image type.
      //d) If this fails, create a new layout object.
      boolean found = false;
      LayoutObject slot = null;
      for (LayoutObject o : m_Layout) {
         if (o.m_Image != null && o.m_Image.getImageID() == cdimage.getImageID()) {
            found = true;
            break;
         }
      }
      
      for (LayoutObject o : m_Layout) {
         // find a slot fitting of the image type and sub-type
         if (o.m_Image == null &&
             o.m_ImageType == cdimage.getImageType() && o.m_ImageSubType > 0 &&
             o.m_ImageSubType == cdimage.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE)) {
            slot = o;
            break;
         }
      }
      if (slot == null) {
         for (LayoutObject o : m_Layout) {
            if (o.m_Image == null &&
                o.m_ImageType == cdimage.getImageType()) {
               slot = o;
               break;
            }
         }
      }
      if (found) {
         int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_ADD_AGAIN, ResImg.MSG_PRINT_EDITOR_IMAGE_EXISTS, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
         if (i == 1) { // no
            return;
         }
      }

      // retrieve the fullsized image if necessary
      getFullSizedImage(cdimage);
      
      if (slot != null) {
         slot.m_Image = cdimage;
         slot.m_PixelSize_mm = cdimage.getCImage().getCalibScale();
         slot.m_NotCalibrated = cdimage.getCImage().isCalibrated();
         double imagew_in_mm = (double) cdimage.getWidth() * slot.m_PixelSize_mm;
         double imageh_in_mm = (double) cdimage.getHeight() * slot.m_PixelSize_mm;
         double scale1 = slot.m_Width /  imagew_in_mm;
         double scale2 = slot.m_Height / imageh_in_mm;
         // The image is fitted inside the slot's box using the smaller of the width and height
         // ratios.
         slot.m_Scale = Math.min(scale1, scale2);
         m_Selected = slot;
         m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
      }
      else {
         LayoutObject o = new LayoutObject(cdimage, this);
         m_Layout.add(o);
         m_Selected = o;
         m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, cdimage.getWidth(), cdimage.getHeight());
      }
      editorPane.setSelected();

      editorPane.repaint();
      repaint();
      
   }

   /**
    * A thumbnail-only image is replaced in place by the full image: it is fetched, decoded, its
    * contents copied, its pixels set and its display regenerated. Each failing step is logged,
    * shown to the user and gives false; images that are already full-size or archived give true
    * without change.
    */
   public boolean getFullSizedImage(CDecodedImage cdimage) {
      // If the image is a thumbnail, we need to retrieve the full-sized image
      if (cdimage.getCImage().isThumbnail() && !cdimage.getCImage().isArchived()) {
         CImage cimage = cdimage.getCImage();
         boolean getPixels = true;
         boolean getThumbnail = false;
         CImage fullSizedImage = null;
         try {
            fullSizedImage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), true, false);
         }
         catch (Throwable e) {
            String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimage.getImageID() + "\n\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.OK_OPTION);
            return false;
         }
         CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
         try {
            boolean resetImageArr = true;
            cdimageFS.decode(resetImageArr);
         } catch (Throwable e) {
            String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + "\n\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.OK_OPTION);
            return false;
         }
         // exchange the contents of the thumbnail with the full-sized image
         cimage.updateContents(fullSizedImage);
         // take the pixels of the decoded full-sized image
         BufferedImage image = cdimageFS.getOrigImage();
         cdimage.setImage(image);
         cimage.setIsThumbnail(false);
         try {
            cdimage.regenerateImage();
         } catch (Throwable e) {
            String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + "\n\n" + e;
            RxLogWriter.writeLogMsg(msg, true);
            JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.OK_OPTION);
            return false;
         }
         m_OverviewPopup.m_Resize = true;
         m_OverviewPopup.repaint();
         
      }
      
      return true;
   }
   
   public boolean getSelectedAsFullSized() {
      return false;
   }

   public void setOverviewImages(boolean resetImageFrame) {
      
   }

/**
 * Overview callbacks that this dialog does not act on return false or do nothing.
 */
public boolean deleteImage(Component source, CDecodedImage cdimage) {
	return false;
}

public boolean inactivateImage(Component source, CDecodedImage cdimage) {
	return false;
}

public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
	return false;
}

public boolean moveImage(Component source, CDecodedImage cdimage) {
	return false;
}

public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
	return false;
}

public void showOverview(boolean show) {
	
}

@Override
public void exportImages(AbstractList<CDecodedImage> cdimages) {
	
}
public void refreshImageList(boolean flushOldImageList) {
	
}

/**
 * Returns null once clear() has run.
 */
public ImgContext getImageContext(){
	return m_ImgContext;
}

public IRxApplication getApp(){
	return m_App;
}
}
