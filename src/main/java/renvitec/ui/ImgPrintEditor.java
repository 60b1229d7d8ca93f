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
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Dialog for laying out images, text items and logos on print pages, and for printing or saving
 * the result.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage
{
    private Frame m_Owner;
  
    private RxTextField m_XField, m_YField, m_WField, m_HField, m_BorderWField, m_BorderHField, m_BorderRField;
    private JTextField m_MarginLeftField, m_MarginRightField, m_MarginTopField, m_MarginBottomField;
    private JComboBox m_OrientationCombo;
    private JCheckBox m_ShowSysPrintDlgCB, m_FitToPageCB;
    private Device m_ClientWS;
    private CLocalSettings m_CLocalSettings;
    private IBaseProxy m_BaseProxy;
    private IImagingProxy m_ImagingProxy;
    private IDentalRecordServices m_DentalRecordServices;


    private boolean m_ScaleEnabled;

    private IntraNavigatorState m_IntraNavigatorState;
    private IRxApplication m_App;
    private ImgOverviewPanel2 m_OverviewPopup;

    private ImgContext m_ImgContext;
    private MainImageFrame m_MainImageFrame;

	private FontSelectorPane ofont;
    private XRayModule m_Module;
	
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
     * Page size is held in millimetres, matching the 25.4 mm header and footer heights; the
     * defaults make the page wider (297) than tall (210).
     */
    protected double m_PageWidth = 297;
    protected double m_PageHeight = 210;
    private int m_PageSize = 2;

    private int m_Orientation = 1;
	
	/**
	 * Millimetres per typographic point (1/72 inch = 25.4 / 72 ≈ 0.3528 mm), used to turn point
	 * sizes into page units, e.g. 12 pt * 0.3527 ≈ 4.23 mm.
	 */
	double m_PointInMM = 0.3527;
    
    /**
     * Margins use the same millimetre units as the page size.
     */
    protected double m_TopMargin     = 10;
    protected double m_BottomMargin  = 10;
    protected double m_LeftMargin    = 10;
    protected double m_RightMargin   = 10;
    
    /**
     * 25.4 mm is one inch.
     */
    protected double m_HeaderHeight   = 25.4;
    protected double m_FooterHeight   = 25.4;
    
    protected boolean m_ShowHeader = true;
    protected boolean m_ShowFooter = true;
    
	private boolean m_EditableHeader = false;
	private boolean m_EditableFooter = false;

	protected boolean m_DICOMMode;
	private boolean m_DICOM12Bit = false;
    
    /**
     * Whether the text field position setting
     * applies to all text fields or to each text field separately
     */
    boolean m_SelectPosForAll = true;

    /**
     * The pages of the document being edited, in page order.
     */
    LinkedList<ImgPrintEditorDocument> m_Documents = new LinkedList<>();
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

    private ImgPrintEditorDocument m_Document;

    private JPanel m_ObjectPanel;

    private JLabel m_ObjectLabel;

	TextPositionSelection m_TextPositionPane;

	JLabel m_TextPositionLabel;

	JLabel m_NotCalibratedLabel;

	JPanel m_InnerProperties;

	LayoutObject m_Selected;

	JComboBox m_ScaleCombo;

	JCheckBox snapToEdges;

	JCheckBox snapToObjects;
	
	JCheckBox scaleWithBox;

	JPanel m_PagesPanel;

	ImageList m_PageThumbnails;

	JScrollPane m_PageScroll;

	protected EditorPane editorPane;

	protected EditorPane editorPane2;

	protected EditorPane editorPane3;

	AbstractAction posact;

	AbstractAction m_BorderAction;

	JSlider m_AlphaSlider;

	JLabel m_AlphaLabel;

	JPanel bgcolor;

	JPanel fgcolor;

	JTable m_ContentTable;

	JCheckBox m_SetForAll;

	JCheckBox m_ShowTextBox;

	ProgressMonitor m_ProgressMonitor;

	JScrollPane m_EditorScroll;

	ContentTablePanel m_ContentPanel;

	/**
	 * Item type codes. Each value is used directly as an index into english_item_strings and
	 * item_strings, so the codes must stay contiguous from 0 and match the position of their label
	 * in both arrays. A new item needs a new code, an entry at that index in both arrays, and one
	 * entry in item_reorder.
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
	 * Fixed English labels, indexed by the item type codes above; the order must match
	 * item_strings entry for entry.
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
	 * Localized labels, indexed by the item type codes above. Length and order must stay parallel
	 * to english_item_strings.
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
	 * Returns the labels in display order, so display position c holds
	 * item_strings[item_reorder[c]]; to map a display position back to a type code, use
	 * item_reorder[c]. item_reorder must list every code exactly once: a shorter list leaves
	 * trailing null labels, and a longer one throws ArrayIndexOutOfBoundsException.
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
	 * Scale choices offered in the scale combo, from 0.5 to 5.0 in steps of 0.5, kept as strings
	 * for display.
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
	 * The three header and three footer layout objects, kept apart from the page layouts so that
	 * they can be reached directly.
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

	Thread thumbUpdater;

	Thread updateWaiter;

	LinkedList<LayoutObject> lastlist;
    
	/**
	 * Fixed help topic code for this dialog.
	 */
	@Override
	protected int getHelpCode() 
	{
		return 430;
	}

}
