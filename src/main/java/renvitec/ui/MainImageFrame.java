/*
 * Hosts the main 2D image viewer: ImageControl views inherited from MultiImageFrame plus a
 * vertical toolbar whose toggle actions push zoom, measurement, drawing and implant modes into
 * every control in m_ImageControls. Each handler ends in delselectButtons, which clears other mode
 * buttons and can fall back to annotation selection; refreshButtonMode replays current modes onto
 * one control by briefly narrowing m_ImageControls. getFrameAsSingleImage composes all views into
 * one bitmap that wsPrint lays out on a page. Other methods send viewed images to DICOM storage or
 * an external program, and prepare a ceph module session by exporting the patient's images and XML
 * files on worker threads.
 */
package renvitec.ui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.implant.ActionStateChangeEvent;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.RomexisHeader;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.STLSplitter;
import belsatec.types.CommandLine;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import renvitec.axceph.AxAction;
import renvitec.axceph.AxCeph;
import renvitec.axceph.AxCephResultXML;
import renvitec.axceph.AxCephRomexisXML;
import renvitec.axceph.AxDocument;
import renvitec.axceph.AxFile;
import renvitec.axceph.AxPatient;
import renvitec.axceph.IntegrationController;
import renvitec.axceph.Romexis;
import renvitec.axceph.RxStatusXML;
import renvitec.dicom.DicomStorageDlg;
import renvitec.module.XRayModule;
import renvitec.tools.AxCephXMLHandler;
import renvitec.tools.ImagePaintTools;
import renvitec.tools.ImgExporter;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.ImageLayout;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * Multi image frame with the 2D imaging toolbar for zooming, measurement, drawing and implant tools.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {
	/**
	 * Vertical toolbar column built by addToGUI from one section panel per button group; it ends
	 * up either in the XRayModule side button panel or on the east side of m_MainPanel, depending
	 * on the overview listener's type.
	 */
	protected final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);
	
	/**
	 * Every toggle created with isModeButton true lands here as well as in its group list.
	 * delselectButtons clears these when another mode starts and refreshButtonMode replays the
	 * selected ones; the show-annotations and show-measurements toggles are left out, so their
	 * state survives mode changes.
	 */
	private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;
	/**
	 * Overview toggle; delselectButtons and refreshButtonMode's first loop skip it, so the
	 * overview can stay on while other modes switch, and deselectOverview is where it is turned
	 * off together with every control's overview mode.
	 */
	private AbstractButton m_OverviewButton;
	private AbstractButton m_PrintCropButton;
	private AbstractButton m_AdjustROIsButton;
	/**
	 * Fallback mode button: delselectButtons clicks it when the button that triggered it was just
	 * switched off, unless a study layout is active or refreshButtonMode is running.
	 */
	private AbstractButton m_SelectAnnotationButton;

	/**
	 * Both implant toggles are created only when either of the implant license checks passes, so
	 * they stay null otherwise; their actions are built in the same guarded block.
	 */
	private JToggleButton m_ImplantDlgButton;
	private JToggleButton m_ImplantPropDlgButton;
	
	/**
	 * Button group lists; addToGUI turns each into one toolbar section, and the implant section is
	 * added only under the license check.
	 */
	private LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();
	private LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
	private LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();
	private LinkedList<AbstractButton> m_MiscButtons = new LinkedList<AbstractButton>();
	
	/**
	 * Toggle buttons for zooming and viewing modes
	 */
	private LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();

	/**
	 * When true, print composites draw each image's crop image instead of its display image;
	 * delselectButtons resets it to false whenever the excluded button is not the print-crop
	 * button.
	 */
	protected boolean m_UsePrintCrop = false;
	/**
	 * True only while refreshButtonMode replays buttons, which keeps delselectButtons from
	 * clicking the select-annotation button in the middle of the replay.
	 */
	private boolean m_RefreshMode = false;
	private MoveListener m_MoveListener;
	
	/**
	 * Set by the line tool's corner menu; the line button's own action reads it at click time and
	 * draws with type 3 when true and type 1 otherwise.
	 */
	private boolean m_PolyLine = false;
	/**
	 * Set by the length tool's corner menu before onMeasureLengthMode runs, because that method
	 * copies it into each control through setPolyMeasure.
	 */
	private boolean m_PolyMeasure = false;
	
	/**
	 * Tracked by the global key dispatcher: set on Alt press, cleared on Alt release, and checked
	 * when P is pressed to start the camera capture.
	 */
	private boolean m_bIsAltPressed = false; 
	
	/**
	 * Shared by all image controls; initControllers creates it only when either license check
	 * passes, so it stays null otherwise and each use in this class sits behind the same check.
	 */
	private ImplantActionController m_ImplantActionControl;
	/**
	 * Created in initControllers and handed to every control built with a title panel;
	 * launchApplication also uses it to attach voxel data to implants.
	 */
	private STLSplitter m_STLSplitter;

	/**
	 * @param p is the parent frame
	 * @param imagingProxy proxy object to access CImage objects on server
	 * @param baseProxy base proxy
	 * @param imgOverviewListener listener notified about opened images
	 * @param app the application
	 */
	public MainImageFrame(Frame p, IImagingProxy imagingProxy, IBaseProxy baseProxy, IImgOverviewListener imgOverviewListener, IRxApplication app) {
		// Field initializers of this class, such as the button lists, run only after super
		// returns, so addToGUI and the listener setup must come after the super call.
		super(p, imagingProxy, baseProxy, imgOverviewListener, app);
		m_ShowTitlePanel = true;
		m_PaintSelection = false;
		// Builds all buttons and the toolbar; it needs m_App from the superclass for the license
		// checks that decide whether the implant section exists.
		addToGUI();
		m_SetBorders = true;
		
		int [] layout= new int[] { 1};
		setImageLayout(new ImageLayout(layout, 2 ), true);

		// The same listener instance is registered for clicks and for motion on the image panel,
		// and getMoveListener exposes it.
		m_MoveListener = new MoveListener();
		m_ImagePanel.addMouseListener(m_MoveListener);
		m_ImagePanel.addMouseMotionListener(m_MoveListener);

	}
	
	/**
	 * One DatabaseController serves both the STL splitter and, when either license check passes,
	 * the implant controller, which then reports its mode changes back to
	 * actionModeChangePerformed.
	 */
	protected void initControllers(){
		DatabaseController dbController = new DatabaseController(m_ParentFrame, m_ImagingProxy, m_BaseProxy);
		m_STLSplitter = new STLSplitter(dbController);

		if((m_App.isModuleOrFeatureLicensed(26)) || (m_App.isModuleOrFeatureLicensed(4))){
			// new implant controller / shared by single image views
			m_App.getLocalSettings();
			// Rendering is enabled only when local setting 9 equals 1 and the application also
			// reports rendering as enabled; either being off passes false to the controller.
			boolean renderingEnabled = CLocalSettings.getIntVal(9) == 1 && m_App.isRenderingEnabled();
			m_ImplantActionControl = new ImplantActionController(m_ParentFrame, dbController, renderingEnabled);

			// register MainImageFrame as listener to the implant controller
			m_ImplantActionControl.addModeChangeListener(this);
		}
	}
	
	public STLSplitter getSTLSplitter(){
		return m_STLSplitter;
	}
	
	/**
	 * Reacts only to event ID 1 from the implant controller; other IDs are ignored. Turning it on
	 * forces annotations and measurements visible on every control, turning it off resets all
	 * controls through setDefaultMode, which also deselects the mode buttons.
	 */
	public void actionModeChangePerformed(ActionStateChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		switch ( id ) {
		case 1:
			if ( on ) {
				// repaint
				m_ShowAnnotations=true;
				setShowAnnotationsMode(true);
				setShowMeasurementsMode(true);
			} else {
				// restore default mode
				setDefaultMode();
			}
			break;
		}

	}
	
	/**
	 * Returns the main panel.
	 * @return JPanel
	 */
	public JPanel getMainPanel() {
		return m_MainPanel;
	}

	/**
	 * Returns the move listener to access the panning coordinates
	 */
	public MoveListener getMoveListener() {
		return m_MoveListener;
	}
	
	/**
	 * Create new image control. Allow Extending classes to choose proper image control class
	 */
	protected ImageControl createImageControl(int row, int col) {
		// Each new control gets the implant controller (when licensed) and the STL splitter only
		// if title panels are shown; its close button appears only when no study layout is active,
		// and m_MaxRow and m_MaxCol grow to the largest row and column created so far.
		ImageControl ctrl = new ImageControl(m_ParentFrame, this, m_SetBorders, m_ShowTitlePanel, row, col);
		if ( m_ShowTitlePanel ) {
			if((m_App.isModuleOrFeatureLicensed(26)) || (m_App.isModuleOrFeatureLicensed(4))) {
				ctrl.setActionController(m_ImplantActionControl);
			}
			ctrl.setSTLSplitter(m_STLSplitter);
		}
		ctrl.setPaintSelection(m_PaintSelection);
		ctrl.showCloseButton(m_CStudy==null);
		ctrl.setPaintImageDate(m_PaintImageDate);
		m_MaxRow=Math.max(m_MaxRow, row);
		m_MaxCol=Math.max(m_MaxCol, col);
		return ctrl;
	}

	/**
	 * Prints the currently viewed images
	 */
	public void wsPrint(Frame parent, CLocalSettings clocalSettings, CPatient cpatient, IDentalRecordServices dentalRecordServices, CUser auser) {
		// The returned list decides whether anything is open; with images, the call goes to the
		// other overload with a null image so that overload composes all viewed images into one
		// printed bitmap.
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> images = getViewedImages(openImages);
		if (images != null && images.isEmpty() == false) {
			CDecodedImage cdimage = null;
			wsPrint(parent, clocalSettings, cdimage, cpatient, dentalRecordServices, auser);
		} else
			JOptionPane.showMessageDialog(getMainPanel(), "Please open the image(s) to be printed", RxText.L_PRINT,
					JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Prints cdimage, or the viewed images combined into one image when cdimage is null, through a print preview.
	 */
	public void wsPrint(Frame parent, CLocalSettings clocalSettings, CDecodedImage cdimage, CPatient cpatient, IDentalRecordServices dentalRecordServices, CUser auser) {
		// Finalization and a collection are requested before the page and the composite bitmap are
		// allocated; the same pair runs again after a downscaled copy replaces the image.
		System.runFinalization();
		System.gc();
		PFDocument document=new PFDocument();
		PFPage page = document.getPrinterPage();
		document.addPage(page);
		PFPageFormat pageFormat=page.getPageFormat();
		
		PFSize ps = pageFormat.getPageSize();
		
		PFUnit psh = ps.getHeight();
		PFUnit psw = ps.getWidth();

		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> images = getViewedImages(openImages);
		int numImageTypes = CDecodedImage.getNumImageTypes(images);
		boolean landscape = false;
		boolean refreshPageFormat = false;

		// Orientation is chosen only for a portrait printer page. A single viewed image of type 1,
		// or any study layout, selects landscape; local setting 74 then overrides both, with 2
		// forcing landscape and 1 forcing portrait.
		if (psh.getUnits() > psw.getUnits()) {
			boolean panOnly = false;
			if (numImageTypes == 1 && images.size() == 1 && images.getFirst().getImageInfo().getImageType() == 1)
				panOnly = true;
			landscape = panOnly;
			if (!landscape && m_CStudy != null)
				landscape = true;
			int orientation = CLocalSettings.getIntVal(74, -1);
			if (orientation == 2)
				landscape = true;
			else if (orientation == 1)
				landscape = false;
			if (landscape) {
				pageFormat.setPageOrientation(1);
				page.setPageFormat(pageFormat);
				// The format is read back from the page after the orientation change so the margin
				// edits below apply to the rotated format.
				pageFormat=page.getPageFormat();
			}
		}
		// Margin settings 72, 73, 70 and 71 are given in centimetres and converted through points
		// into inches; only positive values replace the printer default, for example 2.54 becomes
		// a 1 inch top margin.
		double margin = clocalSettings.getDoubleValue(72, -1);
		PFUnit currentMargin = pageFormat.getTopMargin();
		if (margin > 0) {
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin).getPoints());
			pageFormat.setTopMargin(im);
			refreshPageFormat = true;
		}
		
		margin = clocalSettings.getDoubleValue(73, -1);
		currentMargin = pageFormat.getBottomMargin();
		if (margin > 0) {
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin).getPoints());
			pageFormat.setBottomMargin(im);
			refreshPageFormat = true;
		}
		
		margin = clocalSettings.getDoubleValue(70, -1);
		currentMargin = pageFormat.getLeftMargin();
		if (margin > 0) {
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin).getPoints());
			pageFormat.setLeftMargin(im);
			refreshPageFormat = true;
		}
		
		margin = clocalSettings.getDoubleValue(71, -1);
		currentMargin = pageFormat.getRightMargin();
		if (margin > 0) {
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin).getPoints());
			pageFormat.setRightMargin(im);
			refreshPageFormat = true;
		}
		
		// The page takes the edited format once, only if at least one margin changed.
		if (refreshPageFormat) {
			page.setPageFormat(pageFormat);
		}
		
		PFUnit textHeight;
		int nameDisplayOrder = RxSettings.getGN(51, 0);
		int pidUsage = RxSettings.getGN(52, 0);
		// The header reads name, then ", DoB: " and ", ID: " parts only when those values are
		// non-empty, with name order and ID kind taken from global settings 51 and 52.
		String headerText = cpatient.getName(nameDisplayOrder);
		String birthDate = cpatient.getBirthDate();
		if (birthDate != null && birthDate.length() > 0)
			headerText += ", DoB: " + birthDate;
		
		String personID = cpatient.getDispID(pidUsage);
		if (personID != null && personID.length() > 0)
			headerText += ", ID: " + personID;
		boolean addRomexisLogo = true;
		RomexisHeader.setRomexisHeader(page, " ", addRomexisLogo);
		RomexisHeader.setRomexisFooter(page);

		PFParagraph paragraphName = new PFParagraph();
		paragraphName.setText(headerText);
		page.add(paragraphName);
		textHeight = paragraphName.getTextHeight();
		// The header paragraph spans the full printable width at its own text height; the image
		// area below loses that height.
		paragraphName.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));

		PFSize pageSize=page.getPrintableAreaSize();
		PFUnit pfwidth = pageSize.getWidth();
		PFUnit pfheight = pageSize.getHeight();
		
		pfheight = pfheight.substract(textHeight);

		// Page sizes are normalised to inches: a unit that is already inches is read directly, any
		// other unit is converted through points.
		double pageWidthInches = 0;
		if (pfwidth instanceof PFInchUnit)
			pageWidthInches = pfwidth.getUnits();
		else {
			double points=pfwidth.getPoints();
			PFInchUnit iu=new PFInchUnit();
			iu.setPoints(points);
			pageWidthInches=iu.getUnits();
		}
		
		double pageHeightInches = 0;
		if (pfheight instanceof PFInchUnit)
			pageHeightInches = pfheight.getUnits();
		else {
			double points=pfheight.getPoints();
			PFInchUnit iu=new PFInchUnit();
			iu.setPoints(points);
			pageHeightInches=iu.getUnits();
		}
		
		
		boolean printAll = false;
		boolean fromSameDate = true;
		double magnification = 1.0;
		// Magnification applies only when every viewed image is of type 3: setting 35 (default
		// 100) is read as a percentage when above 40, so 150 gives 1.5, while 30 falls back to
		// 1.0.
		if (numImageTypes == 1 && images.getFirst().getImageInfo().getImageType() == 3) {
			magnification = CLocalSettings.getIntVal(35, 100);
			if (magnification > 40)
				magnification /= 100.0;
			else
				magnification = 1.0;
		}
		// Setting 76 (default 1) enables fit-to-page; any value above 0 lets the code below shrink
		// an oversized image and cap enlargement to the page.
		int fitToPage = CLocalSettings.getIntVal(76, 1);
		
		double pixelSize_mm;
		// With no image given, all views are composed into one bitmap and wrapped as a new
		// CDecodedImage, so the rest of the method treats the composite like a single image.
		if (cdimage == null) {
			Dimension dim = m_ImagePanel.getSize();
			// The composite's horizontal coordinates are stretched by page aspect times panel
			// height over width: an 8 by 10 inch area and a 1000 by 800 panel give 0.8 times 0.8,
			// that is 0.64. A study layout uses the template default instead.
			double aspectRatio = (pageWidthInches/pageHeightInches)*((double)dim.height/dim.width);
			if (m_CStudy != null)
				aspectRatio = CTemplate.getDefaultAspectRatio();
			fromSameDate = areImagesFromSameDate();
			// The largest pixel size among viewed images is used for the whole composite, since
			// getFrameAsSingleImage resamples finer images to it; with more than one image type,
			// -1 turns that resampling off while the largest size still sets print size.
			pixelSize_mm=getMaxPixelSize_mm();
			double maxPixelSize = pixelSize_mm;
			if (numImageTypes > 1)
				maxPixelSize=-1;

			int numHeaderPixels = 0;
			int numFooterPixels = 0;
			int annotationTextHeight = -1;
			// Annotation text height scales inversely with pixel size and magnification: 0.1 mm
			// pixels at magnification 1 give 23 pixels; sizes at or below 0.001 use 16, and
			// anything below 10 is raised to 10.
			if (pixelSize_mm > .001) {	// protect against zero pixel size
				annotationTextHeight = (int)(2.3760000000000003/pixelSize_mm);
				annotationTextHeight = (int)(annotationTextHeight/magnification);
			}
			else
				annotationTextHeight = 16;
			
			if (annotationTextHeight < 10)
				annotationTextHeight = 10;
			boolean addCommentAnnotations = true;
			boolean forceRGB = true;
			BufferedImage viewImage = getFrameAsSingleImage(annotationTextHeight, true, Color.WHITE, aspectRatio, maxPixelSize, numHeaderPixels, numFooterPixels, true, m_UsePrintCrop, null);
			// The composite's CImage is built from a copy of the first viewed image's info, so the
			// document name and the case history note below use that image's ID.
			ImageInfo imageInfo = new ImageInfo(images.getFirst().getImageInfo());
			CImage cimage = new CImage(imageInfo, null);
			cdimage = new CDecodedImage(cimage);
			cdimage.setImage(viewImage);
			printAll = true;
		} else
			pixelSize_mm=cdimage.getCImage().getDefaultPixelSize_mm();

		// Pixel size goes from millimetres to centimetres to inches: 0.1 mm is about 0.0039
		// inches, so a 2000 pixel wide image prints about 7.9 inches wide at 100 percent.
		PFCmUnit cmunit=new PFCmUnit(pixelSize_mm/10.0);
		double points=cmunit.getPoints();
		PFInchUnit iu=new PFInchUnit();
		iu.setPoints(points);
		double pixelSizeInches=iu.getUnits();
		BufferedImage image = cdimage.getImage();
		
		double imageWidthI = image.getWidth()*pixelSizeInches;
		double imageHeightI = image.getHeight()*pixelSizeInches;
		
		// Enlargement is only for type 3 images that already fit the page: with fit-to-page on,
		// magnification is capped at the smaller page-to-image ratio, so 2.0 requested on an image
		// that fits only 1.6 times larger prints at 1.6.
		if (numImageTypes == 1 && images.getFirst().getImageInfo().getImageType() == 3 && magnification > 1 && imageWidthI < pageWidthInches && imageHeightI < pageHeightInches) {
			double minScaleX = pageWidthInches/imageWidthI;
			double minScaleY = pageHeightInches/imageHeightI;
			double minScale = Math.min(minScaleX, minScaleY);
			if (fitToPage > 0)
				magnification = Math.min(minScale, magnification);
			imageWidthI *= magnification;
			imageHeightI *= magnification;
		}
			
		// An image still larger than the page is shrunk when fit-to-page is on: a 10 inch wide
		// image on 7.5 inches gives scale 0.75, the bitmap is resampled and magnification is
		// replaced by 0.75 for the footer.
		double scaleX = pageWidthInches/imageWidthI;
		double scaleY = pageHeightInches/imageHeightI;
		double scale=Math.min(scaleX, scaleY);
		if (scale < 1.0 && fitToPage > 0) {
			imageWidthI *= scale;
			imageHeightI *= scale;
			magnification = scale;
			image=ImageTools.scaleImage(image, scale, 3);
			System.runFinalization();
			System.gc();
		}
		
		PFImage pfimage = new PFImage();
		pfimage.setBufferedImage(image);
		pfimage.setSize(new PFSize(new PFInchUnit(imageWidthI), new PFInchUnit(imageHeightI)));
				
		// The image is centred in the printable area by halving the leftover width and height.
		PFPoint imagePos = new PFPoint(page.getPrintableAreaSize().getWidth().substract(imageWidthI).divide(2.0), page.getPrintableAreaSize().getHeight().substract(imageHeightI).divide(2.0));
		pfimage.setPosition(imagePos);

		page.add(pfimage);
		
		
		// Magnification 0.75 prints "Scale: 75%"; the US locale keeps the digits independent of
		// the user's locale.
		String footerText = "Scale: " + String.format(Locale.US, "%d", (int)(magnification*100)) + "%";

		PFParagraph paragraphFooter = new PFParagraph();
		paragraphFooter.setText(footerText);
		page.add(paragraphFooter);
		textHeight = paragraphFooter.getTextHeight();
		paragraphFooter.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));

		// The footer sits below the image's bottom edge, offset by one footer text height, at the
		// image's left edge.
		PFUnit y = imagePos.getY();

		y = y.add(imageHeightI + textHeight.getUnits());
		PFPoint pos = new PFPoint(imagePos.getX(), y);

		paragraphFooter.setPosition(pos);

		// Setting 75 (default 1) decides whether the system print dialog is shown; the page dialog
		// is always suppressed.
		boolean showSysDlg = CLocalSettings.getIntVal(75, 1) == 1;
		document.setDocumentName("Image " + cdimage.getImageID());
		document.showPageDialog(false);
		document.showPrintDialog(showSysDlg);
				
		int retval = document.printPreview((Frame)SwingUtilities.getRoot(parent));
		
		// A case history note is stored only if the preview was not cancelled and record services
		// were supplied.
		if(retval != JOptionPane.CANCEL_OPTION){		// avoid saving note if cancelled
			if (dentalRecordServices != null) {
				dentalRecordServices.insertImagePrintedCaseHistoryNote(cdimage.getCImage(), auser);
			}
		}
	}
	
	public int getImageCount() {
		if (m_Images != null)
			return (m_Images.size());
		else
			return (0);
	}
	
	private String getFooterString() {
		int numDiffImages = getNumDifferentImages();
		boolean fromSameDate = areImagesFromSameDate();
		String footerText=null;

		if (numDiffImages == 1) {
			footerText = m_Images.getFirst().getCImage().getImageParamString();
		} else if (fromSameDate) {
			footerText = m_Images.getFirst().getCImage().getImageDateTime();
		} else {
			footerText = getMinImageDate() + " - " + getMaxImageDate();
		}
		return footerText;
	}

	/**
	 * Opens the DICOM storage dialog for the viewed images
	 */
	public void dicomStorage(IRxApplication app, CDicomAe storageAE, String clientAeTitle, CPatient cpatient, boolean phone) {
		// The code reads the list passed to getViewedImages; the dialog receives the open images,
		// the study and this frame, and the list is cleared once setVisible returns.
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		
		// The warning's title depends on the phone flag; nothing else changes between the two
		// paths when no image is open.
		if (openImages == null || openImages.isEmpty())
			JOptionPane.showMessageDialog(getMainPanel(), ResImg.E_DICOM_STORAGE_OPEN_IMAGES, phone ? ResImg.L_SEND_TO_IPHONE:ResImg.L_DICOM_STORAGE, JOptionPane.WARNING_MESSAGE);
		else {
			DicomStorageDlg dicomStorageDlg = new DicomStorageDlg(app, m_ImagingProxy, m_ImagePanel, cpatient, m_CUser, storageAE, clientAeTitle, openImages, m_CStudy, phone, this);
			dicomStorageDlg.setVisible(true);
			openImages.clear();
			openImages = null;
		}
	}
	
	/**
	 * Returns the largest default pixel size among viewed images, skipping null entries; with no
	 * images it returns 0, which wsPrint treats as the zero-size case when computing text height.
	 * For 0.1 and 0.07 it returns 0.1.
	 */
	protected double getMaxPixelSize_mm() {
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		double max = 0;
		
		for (CDecodedImage cdimage : openImages) {
			if ( cdimage == null )
				continue;
			double size = cdimage.getCImage().getDefaultPixelSize_mm();
			if (size > max)
				max = size;
		}
		openImages.clear();
		openImages = null;
		return max;
	}

	/**
	 * Compares each viewed image's integer date with the first image's date and stops at the first
	 * difference.
	 */
	private boolean areImagesFromSameDate() {
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		if (openImages == null)
			return false;
		
		CDecodedImage firstImage = openImages.getFirst();

		int firstDate = firstImage.getCImage().getImageInfo().getImageDate();
		boolean fromSameDate = true;

		for (CDecodedImage cdimage : openImages) {
			int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
			if (imageDate != firstDate) {
				fromSameDate = false;
				break;
			}
		}
		openImages.clear();
		openImages = null;
		
		return fromSameDate;
	}

	/**
	 * Scans the viewed images' integer dates for the smallest and returns it formatted by
	 * RxTimeTools.
	 */
	private String getMinImageDate() {
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		if (openImages == null)
			return "";
		
		CDecodedImage firstImage = openImages.getFirst();

		int minDate = firstImage.getCImage().getImageInfo().getImageDate();

		for (CDecodedImage cdimage : openImages) {
			int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
			if (imageDate < minDate) {
				minDate = imageDate;
			}
		}
		openImages.clear();
		openImages = null;
		
		return RxTimeTools.formatDate(minDate);
	}

	/**
	 * Mirror of getMinImageDate, keeping the largest integer date instead.
	 */
	private String getMaxImageDate() {
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		if (openImages == null)
			return "";

		CDecodedImage firstImage = openImages.getFirst();

		int maxDate = firstImage.getCImage().getImageInfo().getImageDate();

		for (CDecodedImage cdimage : openImages) {
			int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
			if (imageDate > maxDate) {
				maxDate = imageDate;
			}
		}
		
		openImages.clear();
		openImages = null;
		
		return RxTimeTools.formatDate(maxDate);
	}
	
	
	/**
	 * Get the number of different images.
	 * @return number of different images. 0 if no images.
	 */
	private int getNumDifferentImages() {
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		
		if (openImages == null || openImages.isEmpty())
			return 0;

		if (openImages.size() == 1)
			return 1;

		// Distinct IDs are packed at the front of an array sized to the list; unused slots stay 0.
		// IDs 5, 5 and 7 fill it as 5, 7, 0.
		int [] imageIds = new int[openImages.size()];
		int nextIndex = 0;
		for (CDecodedImage cdimage : openImages) {
			int id = cdimage.getImageID();
			boolean included = false;
			for (int n=0; n<imageIds.length; n++) {
				if (id == imageIds[n]) {
					included = true;
					break;
				}
			}
			if (!included)
				imageIds[nextIndex++] = id;
		}

		int num = 0;

		// Only positive slots are counted, so the example gives 2; an image ID of 0 or below is
		// never counted.
		for (int n=0; n<imageIds.length; n++) {
			if (imageIds[n] > 0)
				num++;
		}

		return num;
	}

	/**
	 * Launch a non-Romexis application. If the command line contains variables they are formatted by CommandLine.formatCommandLineAsList.
	 * @param launchTarget is the Launch Application object defining command line and path data
	 * @param source is a component to issue error warnings if patient/image data are missing
	 */
	public void launchApplication(LaunchTarget launchTarget, Component source, CPatient cpatient) {
		// Exports the single viewed image with annotations, measurements and implants burned in to
		// the temp folder, then starts the configured program with the exported file name in its
		// arguments; zero or several open images only show a warning.
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		
		if (openImages != null && openImages.isEmpty() == false) {
			CDecodedImage cdimage = null;
			if (openImages.size() > 1) {
				JOptionPane.showMessageDialog(source, ResImg.E_LAUNCH_ONLY_SINGLE, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			cdimage = openImages.getFirst();
			int numImages = 1;
			int nimg = 1;
			boolean askForOverwrite = false;
			boolean writeInfoFile = false;
			boolean burnFooter = false;
			boolean bSendEmail = false;
			CPerson operator = null;
			CImage cimage = cdimage.getCImage();
			
			LinkedList<CImplant> implants = cimage.getImplants();
			
			// A separate ImageView is used for export so forcing annotations and measurements on
			// does not change what the user sees.
			ImageView paintView = new ImageView(cdimage);
			paintView.setShowAnnotationsMode(true);
			paintView.setShowMeasurementsMode(true);
		
			// Implants are rebuilt at the image's calibration scale; deleted ones are skipped, and
			// any implant with an STL source gets its voxel bytes from the shared splitter.
			if(implants.size() > 0){
				Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
				double pixelSize = cimage.getCalibScale();
	
				if(implants != null){
					for(CImplant imp : implants){
						if(imp.isDeleted()){
							continue;
						}
						ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
						// assign 3D voxel data to implant
						String stlSource = imp.getImplant().getSourceFile();
						if(stlSource != null){
							implant.setVoxelBytes(m_STLSplitter.getVoxelBytes(stlSource));
						}
						implantShapes.add(implant);
					}
				}
				paintView.updateImplants(implantShapes);
			}
			
			// The file is named after the image ID and written in the image's own format; a null
			// file name ends the launch without a message.
			String fileName = ImgExporter.exportImage(source, FileTools.getTempDir(), Integer.toString(cimage.getImageID()), cdimage, numImages, nimg, 0,
					askForOverwrite, cdimage.getImageInfo().getImageFormat(), m_ImagingProxy, writeInfoFile, burnFooter, bSendEmail, cpatient, operator, paintView, false);

			openImages.clear();
			openImages = null;
			if ( fileName == null )
				return;
			
			// A name with a space after its first character gets quotes, so "my file.png" is
			// passed as one quoted argument; a name starting with a quote or a space is left as
			// is.
			if ( fileName.indexOf(' ') > 0 && fileName.charAt(0) != '"' )
				fileName = "\"" + fileName + "\"";
			
			// Command line variables are filled from m_CPatient and the exported file name, then
			// the executable path is inserted as the first element, as ProcessBuilder expects.
			LinkedList<String> args = CommandLine.formatCommandLineAsList(launchTarget.getCommandLine(), m_CPatient, fileName, null);

			try {
				args.add(0, launchTarget.getPath());
				ProcessBuilder pb = new ProcessBuilder(args);
				pb.start();
			} catch (Throwable e) {
				String msg = "Failed to launch " + launchTarget.getName() + "\n" + launchTarget.getPath() + "\n" + "Command Line: " + args + "\n" + e;

				RxLogWriter.writeLogMsg(msg, false);
				JOptionPane.showMessageDialog(source, msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(source, ResImg.E_LAUNCH_OPEN_IMAGES, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Default composition: no fixed text height, no comment annotations, no background fill, width
	 * scale 1, no pixel-size resampling, no header or footer, RGB only if some view is RGB,
	 * display images and each view's own annotation settings.
	 */
	public BufferedImage getFrameAsSingleImage() {
		return getFrameAsSingleImage(-1, false, null, 1.0, -1, 0, 0, false, false, null);
	}

	/**
	 * Composes all views into one bitmap in three passes over m_ImageControls. Pass one records
	 * each view's panel-relative rectangle and the smallest view-to-image scale; pass two enlarges
	 * rectangles by its inverse, paints each image and aligns it; pass three draws into the
	 * bitmap. All passes skip the same controls, so index nRect refers to the same view in rects
	 * and images.
	 */
	public BufferedImage getFrameAsSingleImage(int annotationTextHeight, boolean addCommentAnnotations, java.awt.Color backgroundColor, double widthScale, double maxPixelSize, int numHeaderPixels, int numFooterPixels, boolean forceRGB, boolean usePrintCrop, Boolean showAnnotations) {
		// getLocationOnScreen requires the image panel to be showing, so composition works only
		// while the frame is on screen.
		Dimension ipSize = m_ImagePanel.getSize();
		Point ipLoc = m_ImagePanel.getLocationOnScreen();

		
		Rectangle [] rects = new Rectangle[m_ImageControls.size()];
		BufferedImage [] images = new BufferedImage[m_ImageControls.size()];
		double minScale = 1;
		boolean rgb = false;
		
		if (forceRGB)
			rgb = true;
		
		int nRect = 0;
		for (ImageControl ctrl : m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view == null)
				continue;
			CDecodedImage cdimage = null;
			if ((cdimage = view.getViewImage()) == null)
				continue;

			// Positions are taken relative to the image panel: a control at screen x 520 in a
			// panel at x 500 gets x 20, then widthScale stretches x and width only.
			Point pt = new Point(ctrl.getLocationOnScreen());
			
			pt.x -= ipLoc.x;
			pt.y -= ipLoc.y;
			pt.x = (int)(pt.x*widthScale);
			Dimension dim = new Dimension(ctrl.getSize());
			dim.width = (int)(dim.width*widthScale);
			// Each rectangle is inset by 2 pixels on every side, shrinking width and height by 4.
			pt.x += 2;
			pt.y += 2;
			dim.width -= 4;
			dim.height -= 4;
			rects[nRect++] = new Rectangle(pt.x, pt.y, dim.width, dim.height);
			
			boolean readOnly = false;
			BufferedImage image;
			
			if (usePrintCrop)
				image = cdimage.getCropImage(false);
			else
				image = cdimage.getDisplayImage(false);

			double imageWidth = image.getWidth();
	        double imageHeight = image.getHeight();
	        double scale = -1;
	        // With a positive maxPixelSize, finer images are sized as if resampled to it: a 2000
	        // pixel image at 0.05 mm against 0.1 mm counts as 1000 pixels.
	        if (maxPixelSize > 0) {
	        	double pixelSize_mm = cdimage.getCImage().getPixelSize_mm();
	        	if (pixelSize_mm > 0 && pixelSize_mm < maxPixelSize) {
	        		scale = pixelSize_mm/maxPixelSize;
	        		if (scale > .001) {
	        			imageWidth = (int)(imageWidth*scale);
	        			imageHeight = (int)(imageHeight*scale);
	        		}
	        	}
	        }
	        
	        // Each view's fit scale is the smaller of width and height ratios; only values below 1
	        // lower minScale, so minScale never exceeds 1.
	        double scaleX = dim.width/imageWidth;
	        double scaleY = dim.height/imageHeight;
	        scale = Math.min(scaleX, scaleY);
	        
	        if (scale > 0 && scale < minScale)
	        	minScale = scale;

	        if (view.isRGBImage())
	        	rgb = true;
		}
		

		// magn undoes the strongest on-screen shrink: a 400 pixel control showing a 1600 pixel
		// image gives 0.25, so the composite is built four times larger than the panel and that
		// image keeps its resolution.
		double magn = 1.0/minScale;

		// Bounding box of the painted images, tightened as each image is placed.
		int xmin = 4095;
		int ymin = 4095;
		int xmax = 0;
		int ymax = 0;

		nRect = 0;
		for (ImageControl ctrl : m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view == null)
				continue;
			CDecodedImage cdimage = null;
			if ((cdimage = view.getViewImage()) == null)
				continue;

			Rectangle rect = rects[nRect];
			rect.x = (int)(magn*rect.x);
			rect.y = (int)(magn*rect.y);
			rect.width = (int)(magn*rect.width);
			rect.height = (int)(magn*rect.height);
			
			int alignX = view.getAlignmentX();
			int alignY = view.getAlignmentY();
			ImageView paintView = new ImageView(cdimage);
			// A null showAnnotations copies each view's own annotation and measurement modes; a
			// value sets both modes on every image alike.
			if (showAnnotations == null) {
				paintView.setShowAnnotationsMode(view.getShowAnnotationsMode());
				paintView.setShowMeasurementsMode(view.getShowMeasurementsMode());
			} else {
				paintView.setShowAnnotationsMode(showAnnotations);
				paintView.setShowMeasurementsMode(showAnnotations);
			}
			paintView.updateImplants(view.getImplants());

			// The text height is recomputed for each image from its own data, so the
			// annotationTextHeight argument is replaced inside this loop.
			annotationTextHeight = ImagePaintTools.getScaledFontSize(cdimage);
			BufferedImage viewImage = ImagePaintTools.getPaintedImage(cdimage, paintView, maxPixelSize, annotationTextHeight, addCommentAnnotations, usePrintCrop, false, false);
			
			images[nRect] = viewImage;
			nRect++;
			int deltaX = 0;
			int deltaY = 0;
			int w = viewImage.getWidth();
			int h = viewImage.getHeight();
			
			// An image smaller than its rectangle is aligned: alignment 1 keeps it at the left or
			// top, 2 moves it to the right or bottom, any other value centres it, so 100 spare
			// pixels give an offset of 50.
			if (rect.width > w) {
				if (alignX == 1)
					deltaX = 0;
				else if (alignX == 2)
					deltaX = rect.width-w;
				else
					deltaX = (rect.width-w)/2;
			}
			
			if (rect.height > h) {
				if (alignY == 1)
					deltaY = 0;
				else if (alignY == 2)
					deltaY = rect.height-h;
				else
					deltaY = (rect.height-h)/2;
			}
			
			rect.x += deltaX;
			rect.y += deltaY;

			if (rect.x < xmin)
				xmin = rect.x;
			if (rect.y < ymin)
				ymin = rect.y;
			int xright = rect.x + viewImage.getWidth();
			if (xright > xmax)
				xmax = xright;
			int ybottom = rect.y + viewImage.getHeight();
			if (ybottom > ymax)
				ymax = ybottom;
		}
		
		
		// The panel-based size is set and then corrected to the bounding box, so width ends as
		// xmax minus xmin plus 4 and height as ymax minus ymin plus header, footer and 4.
		int width = (int)(ipSize.width*widthScale*magn);
		int height = (int)(ipSize.height*magn);


		int deltaWidth = width - (xmax-xmin);
		int deltaHeight = height - (ymax-ymin);
		width -= deltaWidth;
		height -= deltaHeight;
		width += 4;
		height += (numHeaderPixels + numFooterPixels + 4);

		// An odd height is rounded up to even, so 301 becomes 302.
		if(height % 2 != 0){
			height += 1;
		}
		
		// The bitmap is 8-bit grey unless forceRGB was set or any view holds an RGB image.
		int type = BufferedImage.TYPE_BYTE_GRAY;
		if (rgb)
			type = BufferedImage.TYPE_INT_RGB;
		
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = image.createGraphics();
		if (backgroundColor != null) {
			g.setBackground(backgroundColor);
			g.fillRect(0, 0, width, height);
		}
		
		nRect = 0;
		for (ImageControl ctrl : m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view == null)
				continue;
			if (view.getViewImage() == null)
				continue;

			Rectangle rect = rects[nRect];
			// Rectangles are moved so the bounding box starts at the origin, then pushed down to
			// leave room for the header pixels.
			rect.x -= xmin;
			rect.y -= ymin;
			rect.y += numHeaderPixels;

			BufferedImage viewImage = images[nRect];
			nRect++;
			System.out.println("MainImageFrame:getFrameAsSingleImage:painting:" + ctrl.getImageView().getCImage().getImageID() + ":" + rect.x + ":" + rect.y);
			g.drawImage(viewImage, rect.x, rect.y, null);
		}
		
		g.dispose();
		
		return image;
	}
	
	/**
	 * Builds the view and annotation buttons, then registers a toolbar with sections for zooming,
	 * measurement, drawing and, when licensed, implants, separated by 2 pixel spacers; it also
	 * installs the global key dispatcher.
	 */
	private void addToGUI() {
		createViewButtons();	// Zoom, Pan etc.
		createAnnotationButtons();	// Measurements and annotations.

		m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		// Two buttons per row normally, three in small Y mode; the same count is used for every
		// section.
		int buttonsPerRow = 2;

		if (UITools.isInSmallYMode()) {
			buttonsPerRow = 3;
		}
		
		// register root toolbar for 2D-Modul-Imaging (vertical)

		RomexisToolBar.registerMainToolBar(m_ButtonPanel, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, ResBase.L_TOOLBAR_2DIMAGING_VERTICAL);
		
		// register section 1 (zooming)
		
		JPanel panelZ = PanelFactory.createEmptyPanel(1);		
		panelZ.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		UITools.addButtonsToPanel(panelZ, m_ZoomingButtons, buttonsPerRow);
		
		m_ButtonPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ZoomingButtons, buttonsPerRow, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S1));
		
		// register section 2 (measurement)
		m_ButtonPanel.add(Box.createRigidArea(new Dimension(0, 2)));
		
		
		JPanel panelM = PanelFactory.createEmptyPanel(1);
		panelM.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		UITools.addButtonsToPanel(panelM, m_MeasurementButtons, buttonsPerRow);
		m_ButtonPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G2, m_MeasurementButtons, buttonsPerRow, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S2));

		m_ButtonPanel.add(Box.createRigidArea(new Dimension(0, 2)));

		JPanel panelD = PanelFactory.createEmptyPanel(1);
		panelD.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		// Delete key deletes selected annotations, Alt+P starts the intraoral camera capture
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			// The dispatcher is registered with the global focus manager and never removed;
			// returning true consumes the key, false passes it on to normal handling.
			public boolean dispatchKeyEvent(KeyEvent ke) {
				// The dispatcher is global to the application; Delete is consumed only while this
				// frame's main panel is showing and the key is not aimed at a text component.
				if (ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED && m_MainPanel.isShowing() && !(ke.getComponent() instanceof JTextComponent)) {
					onDeleteSelected(null);
					return true;
				}
				// Alt release is checked before press so the flag tracks the key state across
				// events.
				if (ke.getID() == KeyEvent.KEY_RELEASED && ke.getKeyCode() == KeyEvent.VK_ALT) {
					m_bIsAltPressed = false;
				}
				if (ke.getID() == KeyEvent.KEY_PRESSED && ke.getKeyCode() == KeyEvent.VK_ALT) {
					m_bIsAltPressed = true;
				}
				else if(ke.getID() == KeyEvent.KEY_PRESSED && m_bIsAltPressed == true && ke.getKeyCode() == KeyEvent.VK_P && m_App != null) {
					IRxModule mod = m_App.getCurrentModule();
					if ( mod != null ) {
						if(mod instanceof XRayModule == false)
							return false;
						XRayModule xRayModule = (XRayModule)mod;
						try{
							// A capture starts only when the module reports no camera process
							// running; otherwise a debug line is printed and the key is still
							// consumed.
							if ( !xRayModule.m_IntraCamActive ) {
								xRayModule.onCaptureCam();
								try {
									// After starting the capture a synthetic release of P is sent
									// through Robot; failure to create the Robot only prints a
									// stack trace.
									Robot robot = new Robot();
									robot.keyRelease(KeyEvent.VK_P);
								} catch (AWTException e) {
									e.printStackTrace();
								}
							} 
							else System.out.println("(DEBUG) IntraCam process still running (m_IntraCamActive)!");
						}
						catch(Exception ex) {
							System.out.println("(DEBUG) could not open IntraCam dialog!");
						}
						return true;
					}
				}
				return false;
			}
		});
		
		// register section 3 (drawing)
		UITools.addButtonsToPanel(panelD, m_DrawingButtons, buttonsPerRow);
		m_ButtonPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G3, m_DrawingButtons, buttonsPerRow, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S3));

		// register section 4 (implants)
		if((m_App.isModuleOrFeatureLicensed(26)) || (m_App.isModuleOrFeatureLicensed(4))){
			JPanel panelI = PanelFactory.createEmptyPanel(1);
			panelI.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			
			UITools.addButtonsToPanel(panelI, m_ImplantButtons, buttonsPerRow);
			
			m_ButtonPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G4, m_ImplantButtons, buttonsPerRow, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S4));
		}
		
		m_ButtonPanel.add(Box.createVerticalGlue());
		m_ButtonPanel.setOpaque(false);
		
		// Place the toolbar in the XRayModule side panel if available, otherwise at the east side of the main panel.
		
		if(m_ImgOverviewListener instanceof XRayModule){
			XRayModule m = (XRayModule)m_ImgOverviewListener;
			m.getSideButtonPanel().add(m_ButtonPanel);
		} else {
			m_MainPanel.add(m_ButtonPanel, BorderLayout.EAST);
		}
	}
	
	/**
	 * Creates the zoom and view toggles in display order; all are mode buttons, so selecting one
	 * clears the others through delselectButtons. The overview and ROI toggles are kept in fields
	 * for later checks.
	 */
	private void createViewButtons() {
		Action action = null;

		boolean isModeButton = true;

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onZoomInMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_zoom_in.png"), ResImg.loadIcon("i_zoom_in_s.png"), ResImg.loadIcon("i_zoom_in_h.png"), ResImg.L_ZOOM_IN, m_ZoomingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onZoomOutMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_zoom_out.png"), ResImg.loadIcon("i_zoom_out_s.png"), ResImg.loadIcon("i_zoom_out_h.png"), ResImg.L_ZOOM_OUT, m_ZoomingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onZoomFit();}};
		addToggleButton(action, ResImg.loadIcon("i_zoom_to_fit.png"), ResImg.loadIcon("i_zoom_to_fit_s.png"), ResImg.loadIcon("i_zoom_to_fit_h.png"), ResImg.L_ZOOM_TO_FIT, m_ZoomingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onZoomActual();}};
		addToggleButton(action, ResImg.loadIcon("i_zoom_actual.png"), ResImg.loadIcon("i_zoom_actual_s.png"), ResImg.loadIcon("i_zoom_actual_h.png"), ResImg.L_ZOOM_ACTUAL, m_ZoomingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onZoomUniform();}};
		addToggleButton(action, ResImg.loadIcon("i_zoom_uniform.png"), ResImg.loadIcon("i_zoom_uniform.png"), ResImg.loadIcon("i_zoom_uniform_h.png"), ResImg.L_ZOOM_UNIFORM, m_ZoomingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onMagnifierMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_magnifier.png"), ResImg.loadIcon("i_magnifier_s.png"), ResImg.loadIcon("i_magnifier_h.png"), ResImg.L_MAGNIFIER, m_ZoomingButtons, isModeButton);
		
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onShowOverviewMode(e);}};
		m_OverviewButton = addToggleButton(action, ResImg.loadIcon("i_show_overview.png"), ResImg.loadIcon("i_show_overview_s.png"), ResImg.loadIcon("i_show_overview_h.png"), ResImg.TIP_SHOW_OVERVIEW, m_ZoomingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onFlashlightMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_flashlight.png"), ResImg.loadIcon("i_flashlight_s.png"), ResImg.loadIcon("i_flashlight_h.png"), ResImg.TIP_FLASHLIGHT, m_ZoomingButtons, isModeButton);
		
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onFlashlightSetup(e);}};
		addToggleButton(action, ResImg.loadIcon("i_flashlight_setup.png"), ResImg.loadIcon("i_flashlight_setup_s.png"), ResImg.loadIcon("i_flashlight_setup_h.png"), ResImg.TIP_FLASHLIGHT_SETUP, m_ZoomingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onPanMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_pan.png"), ResImg.loadIcon("i_pan_s.png"), ResImg.loadIcon("i_pan_h.png"), ResImg.L_PAN, m_ZoomingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onAdjustContrastMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_adjust_contrast.png"), ResImg.loadIcon("i_adjust_contrast_s.png"), ResImg.loadIcon("i_adjust_contrast_h.png"), ResImg.TIP_ADJUST_CONTRAST, m_ZoomingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onAdjustROIs(e);}};
		m_AdjustROIsButton = addToggleButton(action, ResImg.loadIcon("icon_roi.png"), ResImg.loadIcon("icon_roi_s.png"), ResImg.loadIcon("icon_roi_h.png"), ResImg.TIP_ADJUST_ROI, m_ZoomingButtons, isModeButton);
	}
	
	/**
	 * Creates measurement and drawing toggles, the two show toggles that are not mode buttons, the
	 * sketch toggle and, when licensed, the two implant dialog toggles. The length and line
	 * buttons get corner menus for choosing between single and polyline variants.
	 */
	private void createAnnotationButtons() {
		Action action = null;
		boolean isModeButton = true;

		
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onCalibrationMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_measure_calib.png"), ResImg.loadIcon("i_measure_calib_s.png"), ResImg.loadIcon("i_measure_calib_h.png"), ResImg.TIP_MEASURE_CALIB, m_MeasurementButtons, isModeButton);
		
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onMeasureAngleMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_measure_angle.png"), ResImg.loadIcon("i_measure_angle_s.png"), ResImg.loadIcon("i_measure_angle_h.png"), ResImg.TIP_MEASURE_ANGLE, m_MeasurementButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onMeasureLengthMode(e);}};
		final AbstractButton dbutton = addToggleButton(action, ResImg.loadIcon("i_measure_length.png"), ResImg.loadIcon("i_measure_length_s.png"), ResImg.loadIcon("i_measure_length_h.png"), ResImg.TIP_MEASURE_LENGTH, m_MeasurementButtons, isModeButton);
		
		// Corner menu for the length tool: a press held longer than 500 ms, or a release inside
		// the button's lower right area, opens a popup with the single and polyline variants.
		final MouseListener ml1 = new MouseAdapter(){
			long down;
			public void mousePressed(MouseEvent me) {
				down = me.getWhen();
			}
			public void mouseReleased(MouseEvent me) {
				// Release beyond 25 pixels on both axes counts as the lower right area, so
				// releasing at (28, 30) on a 32 pixel button opens the menu immediately.
				boolean samePlace = me.getX() > 25 && me.getY() > 25; 
				
				if ((me.getWhen() - down) > 500 || samePlace) {
					JPopupMenu pop = new JPopupMenu();
					JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length.png")));
					it1.addActionListener(new ActionListener() {public void actionPerformed(final ActionEvent ae) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
                                dbutton.setSelected(true);
                                dbutton.setIcon(ResImg.loadIcon("i_measure_length.png"));
                                
                                // The flag must be set before onMeasureLengthMode runs, since that
                                // method copies it into every control.
                                m_PolyMeasure = false;
                                
                                onMeasureLengthMode(new ActionEvent(dbutton, ae.getID(), dbutton.getActionCommand()));
							}
						} );
					}});
					JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline.png")));
					it2.addActionListener(new ActionListener() {public void actionPerformed(final ActionEvent ae) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
                                dbutton.setSelected(true);
                                dbutton.setIcon(ResImg.loadIcon("i_measure_length_polyline.png"));
                                m_PolyMeasure = true;
                                onMeasureLengthMode(new ActionEvent(dbutton, ae.getID(), dbutton.getActionCommand()));
							}
		               	} );
			        }});
					pop.add(it1);
					pop.add(it2);

					// The popup opens at offset 25, 25 from the button that received the mouse
					// event.
					pop.show((Component) me.getSource(), 25, 25);
				}
			}
		};
		// The listener is attached only as a client property on the button; this class never
		// registers it as a mouse listener itself.
		dbutton.putClientProperty("Romexis.cornerMenu", ml1);
		
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onMeasureProfileMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_measure_profile.png"), ResImg.loadIcon("i_measure_profile_s.png"), ResImg.loadIcon("i_measure_profile_h.png"), ResImg.TIP_MEASURE_PROFILE, m_MeasurementButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onShowHistogramMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.loadIcon("i_measure_histogram_h.png"), ResImg.TIP_MEASURE_HISTOGRAM, m_MeasurementButtons, isModeButton);

		// The line button's action reads m_PolyLine at click time, so a variant chosen in the
		// corner menu stays in effect for later clicks on the button.
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDrawMode(e, m_PolyLine ? 3 : 1);}};
		final AbstractButton dl = addToggleButton(action, ResImg.loadIcon("i_draw_line.png"), ResImg.loadIcon("i_draw_line_s.png"), ResImg.loadIcon("i_draw_line_h.png"), ResImg.TIP_DRAW_LINE, m_DrawingButtons, isModeButton);
		
		
		// Corner menu for the line tool, with the same timing and area rules as the length menu;
		// choosing an item also swaps the button's normal, rollover and pressed icons to the
		// chosen variant.
		final MouseListener ml = new MouseAdapter(){
			long down;
			public void mousePressed(MouseEvent me) {
				down = me.getWhen();
			}
			public void mouseReleased(MouseEvent me) {
				boolean samePlace = me.getX() > 25 && me.getY() > 25; 
				
				if ((me.getWhen() - down) > 500 || samePlace) {
					JPopupMenu pop = new JPopupMenu();
					JMenuItem it1 = new JMenuItem(ResImg.TIP_DRAW_LINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_line.png")));
					it1.addActionListener(new ActionListener() {public void actionPerformed(final ActionEvent ae) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								dl.setSelected(true);
                                dl.setIcon(ResImg.loadIcon("i_draw_line.png"));
                                dl.setRolloverIcon(ResImg.loadIcon("i_draw_line_h.png"));
                                dl.setPressedIcon(ResImg.loadIcon("i_draw_line_h.png"));
                                onDrawMode(new ActionEvent(dl, ae.getID(), dl.getActionCommand()), 1);
                                // onDrawMode receives the type explicitly here, so the flag set
                                // afterwards only affects later clicks of the button.
                                m_PolyLine = false;
							}
						} );
					}});
					JMenuItem it2 = new JMenuItem(ResImg.TIP_DRAW_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_polyline.png")));
					it2.addActionListener(new ActionListener() {public void actionPerformed(final ActionEvent ae) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
                                dl.setSelected(true);
                                dl.setIcon(ResImg.loadIcon("i_draw_polyline.png"));
                                dl.setRolloverIcon(ResImg.loadIcon("i_draw_polyline_h.png"));
                                dl.setPressedIcon(ResImg.loadIcon("i_draw_polyline_h.png"));
                                onDrawMode(new ActionEvent(dl, ae.getID(), dl.getActionCommand()), 3);
                                m_PolyLine = true;
							}
		               	} );
			        }});
					pop.add(it1);
					pop.add(it2);

					pop.show((Component) me.getSource(), 25, 25);
				}
			}
		};
		dl.putClientProperty("Romexis.cornerMenu", ml);
		
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDrawMode(e, 31);}};
		addToggleButton(action, ResImg.loadIcon("i_draw_horiz_line.png"), ResImg.loadIcon("i_draw_horiz_line_s.png"), ResImg.loadIcon("i_draw_horiz_line_h.png"), ResImg.TIP_DRAW_HORIZ_LINE, m_DrawingButtons, isModeButton);
	
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDrawMode(e, 41);}};
		addToggleButton(action, ResImg.loadIcon("i_draw_vert_line.png"), ResImg.loadIcon("i_draw_vert_line_s.png"), ResImg.loadIcon("i_draw_vert_line_h.png"), ResImg.TIP_DRAW_VERT_LINE, m_DrawingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDrawMode(e, 2);}};
		addToggleButton(action, ResImg.loadIcon("i_draw_arrow.png"), ResImg.loadIcon("i_draw_arrow_s.png"), ResImg.loadIcon("i_draw_arrow_h.png"), ResImg.TIP_DRAW_ARROW, m_DrawingButtons, isModeButton);
			
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDrawMode(e, 3);}};
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDrawMode(e, 5);}};
		
		addToggleButton(action, ResImg.loadIcon("i_draw_spline.png"), ResImg.loadIcon("i_draw_spline_s.png"), ResImg.loadIcon("i_draw_spline_h.png"), ResImg.TIP_DRAW_SPLINE, m_DrawingButtons, isModeButton);
	
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDrawMode(e, 8);}};
		addToggleButton(action, ResImg.loadIcon("i_draw_rectangle.png"), ResImg.loadIcon("i_draw_rectangle_s.png"), ResImg.loadIcon("i_draw_rectangle_h.png"), ResImg.TIP_DRAW_RECT, m_DrawingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDrawMode(e, 6);}};
		addToggleButton(action, ResImg.loadIcon("i_draw_ellipse.png"), ResImg.loadIcon("i_draw_ellipse_s.png"), ResImg.loadIcon("i_draw_ellipse_h.png"), ResImg.TIP_DRAW_ELLIPSE, m_DrawingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDrawMode(e, 11);}};
		addToggleButton(action, ResImg.loadIcon("i_draw_text.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.TIP_DRAW_TEXT, m_DrawingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onSelectAnnotationMode(e);}};
		m_SelectAnnotationButton = addToggleButton(action, ResImg.loadIcon("i_select_object.png"), ResImg.loadIcon("i_select_object_s.png"), ResImg.loadIcon("i_select_object_h.png"), ResImg.TIP_SELECT_ANNOTATION, m_DrawingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onDeleteSelected(e);}};
		addToggleButton(action, ResImg.loadIcon("i_delete_selected.png"), ResImg.loadIcon("i_delete_selected_s.png"), ResImg.loadIcon("i_delete_selected_h.png"), ResImg.L_DELETE_SELECTED_ANNOTATIONS, m_DrawingButtons, isModeButton);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onShowAnnotationsMode(e);}};
		// The two show toggles are created as non-mode buttons so delselectButtons never clears
		// them; the sketch toggle after them is a mode button again.
		isModeButton = false;
		m_ButtonShowAnnotations = addToggleButton(action, ResImg.loadIcon("i_show_annotations.png"), ResImg.loadIcon("i_show_annotations_s.png"), ResImg.loadIcon("i_show_annotations_h.png"), ResImg.TIP_SHOW_ANNOTATIONS, m_DrawingButtons, isModeButton);
		// Both show toggles start selected, taking their state from m_ShowAnnotations.
		m_ShowAnnotations = true;
		m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);

		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onShowMeasurementsMode(e);}};
		m_ButtonShowMeasurements = addToggleButton(action, ResImg.loadIcon("i_show_measurements.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"), ResImg.TIP_SHOW_MEASUREMENTS, m_MeasurementButtons, isModeButton);
		m_ButtonShowMeasurements.setSelected(m_ShowAnnotations);

		isModeButton = true;
		action = new AbstractAction(){public void actionPerformed (ActionEvent e){onSketchMode(e);}};
		addToggleButton(action, ResImg.loadIcon("i_draw_free_line.png"), ResImg.loadIcon("i_draw_free_line_s.png"), ResImg.loadIcon("i_draw_free_line_h.png"), ResImg.TIP_DRAW_FREE_LINE, m_DrawingButtons, isModeButton);
		
		if((m_App.isModuleOrFeatureLicensed(26)) || (m_App.isModuleOrFeatureLicensed(4))){
			// The library dialog's source button is set before its visibility follows the toggle's
			// state.
			action = new AbstractAction(){public void actionPerformed(ActionEvent e){m_ImplantActionControl.setImplantLibSource(m_ImplantDlgButton); m_ImplantActionControl.setImplantLibDlgVisible(m_ImplantDlgButton.isSelected());}};
			m_ImplantDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"), ResImg.loadIcon("i_implant_library_h.png"), ResImg.L_IMPLANT_LIBRARY, m_ImplantButtons, isModeButton);
			
			// If the controller refuses to show the properties dialog, the toggle is switched back
			// off so it matches the dialog.
			action = new AbstractAction(){public void actionPerformed(ActionEvent e){m_ImplantActionControl.setImplantPropSource(m_ImplantPropDlgButton); if(!m_ImplantActionControl.setImplantPropDlgVisible(m_ImplantPropDlgButton.isSelected())){m_ImplantPropDlgButton.setSelected(false);}}};
			m_ImplantPropDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_properties_dlg.png"), ResImg.loadIcon("i_implant_properties_dlg_s.png"), ResImg.loadIcon("i_implant_properties_dlg_h.png"), ResImg.L_IMPLANT_PROPERTIES, m_ImplantButtons, isModeButton);
		}
	}
	
	/**
	 * Builds one fixed-size toggle bound to the action, adds it to its group list and, for mode
	 * buttons, to m_ViewButtons. The selected icon doubles as pressed and rollover-selected icon,
	 * and as rollover icon when none is given.
	 */
	private JToggleButton addToggleButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, LinkedList<AbstractButton> buttonList, boolean isModeButton) {
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);

		JToggleButton button = new JToggleButton(action);
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);

		button.setPressedIcon(selectedIcon);

		if (rolloverIcon != null) {
			button.setRolloverIcon(rolloverIcon);
		} else {
			button.setRolloverIcon(selectedIcon);
		}
		button.setRolloverSelectedIcon(selectedIcon);

		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		buttonList.add(button);
		
		if (isModeButton) {
			m_ViewButtons.add(button);
		}
		
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// Minimum, preferred and maximum sizes all equal the icon size, so layouts cannot stretch
		// the button.
		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));
		
		button.setOpaque(false);
		return (button);
	}
	
	/**
	 * Mode handlers share one pattern: read the toggle's new state, apply it to every control in
	 * m_ImageControls, which refreshButtonMode may narrow to one control, then call
	 * delselectButtons with the source.
	 */
	private void onZoomInMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setZoomInMode(bSelected);
		}
		delselectButtons(source);
	}

	private void onZoomOutMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setZoomOutMode(bSelected);
		}
		delselectButtons(source);
	}

	/**
	 * Zoom to fit is a one-shot action; passing the overview button to delselectButtons means,
	 * when the overview is off and no study layout is active, the fallback clicks the
	 * select-annotation button.
	 */
	private void onZoomFit() {
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.zoomToFit();
		}
		delselectButtons(m_OverviewButton);
		m_MainPanel.repaint();
	}
	
	/**
	 * Set all scaling factors to the same value
	 */
	public void onZoomUniform() {
		// setUniformScaling runs with five argument values in this fixed order before one repaint.
		setUniformScaling(3);
		setUniformScaling(1);
		setUniformScaling(2);
		setUniformScaling(4);
		setUniformScaling(5);
		m_MainPanel.repaint();
	}

	/**
	 * Same flow as onZoomFit, with each control zooming to actual size.
	 */
	private void onZoomActual() {
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.zoomActual();
		}
		delselectButtons(m_OverviewButton);
		m_MainPanel.repaint();
	}

	private void onMagnifierMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setMagnifierMode(bSelected);
		}
		delselectButtons(source);
	}


	private void onShowOverviewMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setShowOverviewMode(bSelected, source);
		}
		delselectButtons(source);
	}
	
	private void onFlashlightMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setFlashlightMode(bSelected);
		}
		delselectButtons(source);
	}

	private void onFlashlightSetup(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setFlashlightSetupMode(bSelected);
		}
		delselectButtons(source);
	}

	
	private void onPanMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setPanMode(bSelected);
		}
		delselectButtons(source);
	}

	/**
	 * While contrast adjustment is on, image processing operations are disabled on each control
	 * and main frame refresh is off; switching it off re-enables them.
	 */
	private void onAdjustContrastMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		boolean showOkCancelPanel = false;
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setRefreshMainFrame(false);
			ctrl.setAdjustContrastBrightnessMode(bSelected, showOkCancelPanel);
			ctrl.setAllowIPoperations(!bSelected);
		}
		delselectButtons(source);
	}

	private void onAdjustPrintCrop(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		boolean showOkCancelPanel = false;
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setRefreshMainFrame(false);
			ctrl.setAdjustPrintCrop(bSelected, showOkCancelPanel);
			m_UsePrintCrop = bSelected;
		}
		delselectButtons(source);
	}

	/**
	 * ROI adjustment also forces annotations visible once the mode changes.
	 */
	private void onAdjustROIs(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setAdjustROIs(bSelected);
		}
		delselectButtons(source);
		setShowAnnotationsMode(true);
	}

	/**
	 * Calibration and the measurement modes below force annotations and measurements visible, so
	 * the item being drawn can be seen.
	 */
	private void onCalibrationMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setCalibrationMode(bSelected);
		}
		delselectButtons(source);
		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);
	}

		private void onMeasureAngleMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setMeasureAngleMode(bSelected);
		}
		delselectButtons(source);
		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);
	}

	/**
	 * The polyline flag is copied into each control after the mode so the control knows which
	 * length variant to draw.
	 */
	private void onMeasureLengthMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setMeasureLengthMode(bSelected);
			ctrl.setPolyMeasure(m_PolyMeasure);
		}
		delselectButtons(source);
		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);
	}

	/**
	 * Like the histogram mode, profile measurement disables image processing on each control while
	 * it is active.
	 */
	private void onMeasureProfileMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setMeasureProfileMode(bSelected);
			ctrl.setAllowIPoperations(!bSelected);	// no image processing operations while this mode is active
		}
		delselectButtons(source);
		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);
	}

	private void onShowHistogramMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setShowHistogramMode(bSelected);
			ctrl.setAllowIPoperations(!bSelected);	// no image processing operations while this mode is active
		}
		delselectButtons(source);
		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);
	}

	private void onSelectAnnotationMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setAnnotationSelectionMode(bSelected);
		}
		delselectButtons(source);
	}
	
	/**
	 * The show toggle is not in m_ViewButtons, so delselectButtons clears every mode button; when
	 * the toggle was just turned off, its fallback also clicks the select-annotation button
	 * outside study layouts.
	 */
	private void onShowAnnotationsMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		m_ShowAnnotations = source.isSelected();
		setShowAnnotationsMode(m_ShowAnnotations);
		delselectButtons(source);
	}
	
	/**
	 * Keeps field, toggle and every control in step, then repaints the whole frame.
	 */
	private void setShowAnnotationsMode(boolean show) {
		m_ShowAnnotations = show;
		m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setShowAnnotationsMode(m_ShowAnnotations);
		}
		repaintFrame();
	}

	private void onShowMeasurementsMode(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		setShowMeasurementsMode(bSelected);
		delselectButtons(source);
	}

	/**
	 * Sketch strokes use annotation type 53 and are transient: turning the mode off removes them,
	 * and delselectButtons removes that type from every control on any mode change.
	 */
	private void onSketchMode(ActionEvent e) {
		int annotationType;
		if (!(e.getSource() instanceof AbstractButton))
			return;	// only button events are handled
		
		AbstractButton button = (AbstractButton)e.getSource();
		boolean bSelected = button.isSelected();
		annotationType = 53;
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setRefreshMainFrame(true);
			ctrl.setDrawMode(annotationType, bSelected);
			if (!bSelected)
				ctrl.removeAnnosOfType(annotationType);
		}
		repaintFrame();
		
		delselectButtons(button);
		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
	}
	
	/**
	 * Unlike setShowAnnotationsMode, no field stores this state; the toggle itself holds it.
	 */
	private void setShowMeasurementsMode(boolean show) {
		m_ButtonShowMeasurements.setSelected(show);
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setShowMeasurementsMode(show);
		}
		repaintFrame();
	}

	/**
	 * Called by the delete toggle and, with a null event, by the Delete key; the toggle is always
	 * left deselected afterwards.
	 */
	private void onDeleteSelected(ActionEvent e) {
		AbstractButton source = null;
		int opt;
		
		if (e != null)
			source = (AbstractButton)e.getSource();
		if (m_CUser == null) {
			JOptionPane.showMessageDialog(m_ParentFrame, "Internal Error: CUser object missing");
			if (source!=null)
				source.setSelected(false);
			return;
		}
		int selectedCount = 0;
		boolean implantsActivated = false;
		// Only controls that allow annotation deletion add to the count, while any control with
		// active implants forces the confirmation too.
		for (ImageControl ctrl : m_ImageControls) {
			if (ctrl.isOKtoDeleteAnnotations()) {
				selectedCount += ctrl.getSelectedAnnoCount();
			}
			if(ctrl.activeImplants()) {
				implantsActivated = true;
			}	
		}
		// With nothing selected the dialog is skipped, but deleteSelected still runs on every
		// control below.
		if (selectedCount == 0 && implantsActivated == false) {	// nothing selected, no confirmation needed
			if (source!=null)
				source.setSelected(false);
		} else {
			opt = JOptionPane.showConfirmDialog(m_ParentFrame, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
			if (opt != JOptionPane.YES_OPTION) {
				if (source!=null)
					source.setSelected(false);
				return;
			}
		}
			
		// Every control deletes its selection on behalf of the current user.
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.deleteSelected(m_CUser);
		}
		
		m_MainPanel.repaint();
		if (source!=null)
			source.setSelected(false);
	}
	
	/**
	 * Each drawing button passes its own fixed type; every control switches to it and annotations
	 * are forced visible.
	 */
	private void onDrawMode(ActionEvent e, int annotationType) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
		
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setDrawMode(annotationType, bSelected);
		}
		delselectButtons(source);
		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
	}
	
	private void onShowDrawingToolbar(ActionEvent e) {
		AbstractButton source = (AbstractButton)e.getSource();
		boolean bSelected = source.isSelected();
	}

	/**
	 * Common exit of the mode handlers: clears sketch annotations, deselects every mode button but
	 * the excluded one and the overview, resyncs annotation visibility and print crop, then may
	 * fall back to annotation selection.
	 */
	public void delselectButtons(AbstractButton excluded) {
		if (m_ViewButtons==null)	// called before button lists are constructed
			return;
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.removeAnnosOfType(53);
		}

		for (AbstractButton button : m_ViewButtons) {
			if (button != excluded && button != m_OverviewButton) {
				button.setSelected(false);
			}
		}
		
		// Each view's annotation visibility is reset from the show-annotations toggle unless the
		// excluded button is the print-crop button and it is selected.
		if (excluded != m_PrintCropButton || !m_PrintCropButton.isSelected()) {
			for (ImageControl ctrl : m_ImageControls) {
				if (ctrl.getImageView() != null) {
					ctrl.getImageView().setShowAnnotationsMode(m_ButtonShowAnnotations.isSelected());
				}
			}
		}
		// Leaving the print-crop mode turns off print crop use for printing and in every view.
		if (excluded != m_PrintCropButton) {
			m_UsePrintCrop = false;
			for (ImageControl ctrl : m_ImageControls) {
				if (ctrl.getImageView() != null) {
					ctrl.getImageView().setShowPrintCrop(false);
				}
			}
		}
		// The fallback applies only when the triggering button ended deselected, is not the select
		// button itself and no replay is running; clicking the select button reruns its handler,
		// which calls this method with that button as excluded, so the recursion stops there.
		if (excluded != null && !excluded.isSelected() && excluded != m_SelectAnnotationButton && !m_RefreshMode ) {
			if (m_CStudy != null)
				return;	// study layout: do not re-select annotation mode
			
			m_SelectAnnotationButton.requestFocus();
			if (!m_SelectAnnotationButton.isSelected()) {
				m_SelectAnnotationButton.doClick();
			}
		}
	}

	/**
	 * Turns off the overview toggle and tells every control to leave overview mode, passing the
	 * overview button along.
	 */
	public void deselectOverview() {
		for (AbstractButton button : m_ViewButtons) {
			if (button == m_OverviewButton) {
				button.setSelected(false);
			}
		}
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.setShowOverviewMode(false, m_OverviewButton);
		}
	}

	/**
	 * Set all mouse actions to default mode
	 */
	public void setDefaultMode() {
		// Iteration over the controls is retried after a ConcurrentModificationException, sleeping
		// 100 ms each time; the tenth failure ends the loop, so at most ten attempts are made. The
		// button cleanup below runs in every case.
		int c=0;
		for (;;) {
			try {
				for (ImageControl ctrl : m_ImageControls)
					ctrl.setDefaultMode();
				break;
			} catch (ConcurrentModificationException cme) {
				System.out.println("MainImageFrame:setDefaultMode:ConcurrentModificationException:retry:" + c);
				c++;

				try {
					Thread.sleep(100);	// wait some ms
				} catch (Exception e) {
				}
				if (c < 10)
					continue;
			}
			break;
		}
		delselectButtons(m_OverviewButton);
	}

	/**
	 * Re-applies the currently selected mode buttons to the given image control.
	 * @param ctrlToUpdate	imageControl to be updated
	 */
	@Override
	public void refreshButtonMode(ImageControl ctrlToUpdate) {
		// Narrowing m_ImageControls to one control makes each replayed handler touch only that
		// control. Every selected mode button is clicked off, the overview is clicked off and on,
		// then the last selected button is clicked on again, so the control ends in the current
		// modes.
		m_RefreshMode = true;
		// temporary create a list of imageControl and set that as m_ImageControls. This allows to update only ctrlToUpdate
		LinkedList<ImageControl> originalControls = m_ImageControls;
		LinkedList<ImageControl>  updateControlList = new LinkedList<ImageControl>();
		updateControlList.add(ctrlToUpdate);
		m_ImageControls = updateControlList;

		AbstractButton selectedButton = null;
		for (AbstractButton button : m_ViewButtons) {
			if (button.isSelected() && button != m_OverviewButton) {
				selectedButton = button;
				button.doClick();
			}
		}

		if (m_OverviewButton != null && m_OverviewButton.isSelected()) {
			m_OverviewButton.doClick();	// turn off overview
			m_OverviewButton.doClick();	// turn on overview
		}
		
		if (selectedButton != null) {
			selectedButton.doClick();
			selectedButton.requestFocus();
		}
		// The full control list is restored and the flag cleared after the replay; the
		// select-annotation fallback was blocked during it.
		m_ImageControls = originalControls; // restore control list
		m_RefreshMode = false;
	}
	
	public void setStudyLayout(CStudy cstudy) {
		// After the layout change an active select-annotation mode is clicked off;
		// delselectButtons then does not re-select it because m_CStudy is set.
		super.setStudyLayout(cstudy);
		if (m_SelectAnnotationButton != null && m_SelectAnnotationButton.isSelected())
			m_SelectAnnotationButton.doClick();
	}

	/**
	 * 
	 * @param source					Tells the source XRayModule
	 * @param cpatient					Is the active patient
	 * @param clientWsID				Is the client workstation ID
	 * @param overviewPanel				Is the overview panel containing all of the images for the active patient
	 * @param resourceProxy				Is the proxy interface for resources
	 */
	public void launchCephModule(XRayModule source, CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel, IResourceProxy resourceProxy) {
		// Each session gets its own folder under the temp directory, such as
		// rx_ceph_integration/<milliseconds>/, so concurrent or earlier sessions do not share
		// files.
		String INTEGRATION_PATH = "rx_ceph_integration" + File.separator;
		String currDateString = "" + new Date().getTime();
		String integrationTempPath = FileTools.getTempDir() + INTEGRATION_PATH + currDateString + File.separator;
		RxLogWriter.writeLogMsg("Integration temp path: " + integrationTempPath, true);		
		// Controller used by the CephModuleSession.
		
		final IntegrationController processController = new IntegrationController(source, m_ParentFrame, m_ImagingProxy, this, clientWsID, overviewPanel, integrationTempPath, resourceProxy, m_App, cpatient, m_CStudy);
		File tempFolder = new File(integrationTempPath);
		
		// Request the ceph module license.
		
		boolean licenseGranted = m_App.getLicense(29);
		
		if(licenseGranted) {
			JOptionPane cephOption = new JOptionPane(ResImg.MSG_CEPH_MODULE_STARTING, JOptionPane.INFORMATION_MESSAGE);
			JDialog cephDialog = cephOption.createDialog(source, ResImg.L_CEPH_MODULE_STARTING);
			// setVisible on this modal dialog blocks the calling thread until it closes, so the
			// session thread must be started before it.
			cephDialog.setModal(true); // To limit access to Romexis app while Ceph components are loading
			IntegrationController.changeButtonText(cephDialog.getContentPane(), "Ok", "Cancel");
			
			CephModuleSession runSession = new CephModuleSession(source, cpatient, clientWsID, overviewPanel, resourceProxy, integrationTempPath, processController, cephDialog);
			runSession.start();
			
			cephDialog.setVisible(true);
		}
		else {
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_AVAILABLE_CEPH_LICENSES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
		}
	}

	

	/**
	 * Runs session preparation off the calling thread while the modal start dialog is shown:
	 * checks earlier session folders, prepares the new one and either starts the ceph process or
	 * releases the license.
	 */
	private class CephModuleSession extends Thread {
		XRayModule n_source;
		CPatient n_cpatient;
		int n_clientWsID;
		ImgOverviewPanel2 n_overviewPanel;
		IResourceProxy n_resourceProxy;
		String n_integrationTempPath;
		IntegrationController n_processController;
		JDialog n_cephDialog;
		
		public CephModuleSession(XRayModule i_source, CPatient i_cpatient, int i_clientWsID, ImgOverviewPanel2 i_overviewPanel, IResourceProxy i_resourceProxy, String i_integrationTempPath, IntegrationController i_processController, JDialog i_cephDialog){
			n_source = i_source;
			n_cpatient = i_cpatient;
			n_clientWsID = i_clientWsID;
			n_overviewPanel = i_overviewPanel;
			n_resourceProxy = i_resourceProxy;
			n_integrationTempPath = i_integrationTempPath;
			n_processController = i_processController;
			n_cephDialog = i_cephDialog;
		}
		
		
		public void run() {
			File tempFolder;
			tempFolder = new File(n_integrationTempPath);
			// Look for files left in the integration directory by earlier sessions.
			if(tempFolder.getParentFile().exists()) {
				File intPath = tempFolder.getParentFile();
				File[] oldPaths = intPath.listFiles();
				
				System.out.println("Looking for directories from: " + intPath);
				for(File dir : oldPaths) {
					if(dir.isDirectory()) {
						System.out.println("Directory found: " + dir.getName());
						n_processController.lookForEarlierSessionFiles(dir.getAbsolutePath() + File.separator);
					}
				}
			}
			
			// Set up new temp directory
			if(!tempFolder.exists()) tempFolder.mkdirs();
			boolean initSuccessful = initializeIntegrationSession(n_source, n_cpatient, n_clientWsID, n_overviewPanel, n_resourceProxy, n_integrationTempPath, n_processController);
			
			// Abort starting CEPH module if initialization was unsuccessful.
			if(initSuccessful) {
				int userInterruption = 1;
				// If the starting dialog is no longer visible, let the user either abort or continue the launch.
				
				if(n_cephDialog == null || !n_cephDialog.isVisible()) {
					userInterruption = JOptionPane.showConfirmDialog(n_source, ResImg.MSG_CEPH_CONFIRM_ABORT_LAUNCH, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					// showConfirmDialog returns 0 for Yes, which aborts and releases the license,
					// and 1 for No, which continues; the process starts only when the value is 1,
					// which is also the value when no question was asked.
					if(userInterruption == 0) {
						System.out.println(":: Stop Ceph Module startup.");
						m_App.releaseLicense(29);
					}
					else if(userInterruption == 1) {
						System.out.println(":: Continue Ceph Module startup.");
					}
				}
				if(userInterruption == 1) {
					n_processController.startCephModuleProcess(n_cephDialog);
				}
			}
			else {
				// On failed preparation the start dialog is closed, the error logged and the
				// license released.
				if(n_cephDialog != null) {
					n_cephDialog.dispose();
					n_cephDialog = null;
				}
				RxLogWriter.writeLogMsg(ResImg.E_CEPH_MODULE_ERROR_IN_INITIALIZATION, true);
				m_App.releaseLicense(29);
			}
		}
		
	}

	/**
	 * Gathers the patient's images of types 2 and 4, exports them with their attachment files into
	 * the session folder on worker threads, and writes the integration, result and status XML
	 * files. Returns false only when no such images exist.
	 */
	private boolean initializeIntegrationSession(XRayModule source, CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel, IResourceProxy resourceProxy, String integrationTempPath, final IntegrationController processController) {
		final String IMAGE_SUFFIX = "png";
		
		// Get list of all images associated with the current patient.
		
		LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
			
		allImages.addAll(source.getImageContext().getImages(2));
		allImages.addAll(source.getImageContext().getImages(4));
		
		if(allImages == null || allImages.isEmpty()){
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_IMAGES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		// Create fresh AxCephRomexisXML object to modify and output from scratch for every new Ceph session.
		
		AxCephRomexisXML xmlRoot = new AxCephRomexisXML();
		AxCeph xmlAxCeph = new AxCeph();
		Romexis xmlRomexis = new Romexis();
		LinkedList<AxPatient> patientTable = new LinkedList<AxPatient>();
		LinkedList<AxDocument> documentTable = new LinkedList<AxDocument>();
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		
		// Check if the AxAction is set to "open" (if any images are open). Otherwise, set action to "run".
		
		AxAction action;
		String actionString = "run";
		String actionFileName = "";
		
		// The action tells the ceph side what to open from the first viewed image: its analysis
		// file name when both analysis attributes exist, else a superimposition or VTO file named
		// by image ID, else the exported image of a type 2 or 4 image; otherwise it just runs.
		if(openImages != null && !openImages.isEmpty()) {
			CDecodedImage cdim = openImages.getFirst();
			CImage cim = cdim.getCImage();
			
			ImageAttrib analysisAttrib = cim.getAttrib(CImage.AT_AXCEPH_ANALYSIS);
			ImageAttrib superimpositionAttrib = cim.getAttrib(CImage.AT_AXCEPH_SUPERIMPOSITION);
			ImageAttrib vtoAttrib = cim.getAttrib(CImage.AT_AXCEPH_VTO);
			
			// Set filename for analysis (.acx), superimposition (.acxs), or VTO (.acxvto).
			
			if(analysisAttrib != null) {
				ImageAttrib analysisFileNameAttrib = cim.getAttrib(CImage.AT_AXCEPH_ANALYSIS_FILENAME);
				if(analysisFileNameAttrib != null) {
					actionFileName = analysisFileNameAttrib.getStringValue();
					actionString = "open";
				}
			}
			else if(superimpositionAttrib != null) {
				actionFileName = cim.getImageID() + "_" + "superimposition" + "." + "acxs";
				actionString = "open";
			}
			else if(vtoAttrib != null) {
				actionFileName = cim.getImageID() + "_" + "vto" + "." + "acxvto";
				actionString = "open";
			}
			else if(cim.getImageType() == 2 || cim.getImageType() == 4) {
				// This name is built the same way ExportThread names the exported image, so "open"
				// points at a file written in this session.
				actionFileName = getFilenameFromPath(cim.getAttrib(CImage.AT_IMAGE_PATH).getStringValue()) + "." + IMAGE_SUFFIX;
				actionString = "open";
			}
			else {
				actionString = "run";
			}
		}
		else
			actionString = "run";
		
		action = new AxAction(actionString, actionFileName);
		xmlAxCeph.setAction(action);
		RxLogWriter.writeLogMsg("Gathering images of current patient...");
		// Set up available multiprocessors
		int CPUcount = Runtime.getRuntime().availableProcessors();
		System.out.println("Available processors: " + CPUcount);
		Thread[] threads = new Thread[allImages.size()+1];
		
		// Thread 0 downloads the ceph settings, the rest export the images.
		// Limit the number of concurrently running threads depending on the CPU count, leaving CPUs free.
		
		final int CPUlimit = CPUcount > 1?CPUcount-2: CPUcount-1;
		
		// Set the first thread to be ceph settings download from server.
		
		threads[0] = new Thread (new Runnable() {
	        public void run()
	        {
	        	processController.getAnalysisTypesFromServer();
	        }
	    });
		
		for(int n=0;n<allImages.size(); n++) {
			final CDecodedImage cdimage = allImages.get(n);
			
			// Each export thread loads one image at full size, exports its attachment files and,
			// if none exist, the image itself, then adds one AxDocument to the shared xmlAxCeph;
			// document order therefore depends on thread timing.
			class ExportThread extends Thread {
				private Component t_source;
				private CPatient t_cpatient;
				CDecodedImage t_cdimage;
				
				public ExportThread(Component i_source, CPatient i_cpatient, CDecodedImage i_cdimage) {
					t_source = i_source;
					t_cpatient = i_cpatient;
					t_cdimage = i_cdimage; 
				}
				
				public void run() {
					ImageView paintView = new ImageView(t_cdimage);
					paintView.setShowAnnotationsMode(true);
					paintView.setShowMeasurementsMode(true);
					
					boolean getPixels = true;
					boolean getThumbnail = false;
					CPerson t_operator = null;
					AxDocument imageDocument = null;
					
					CImage cimage = t_cdimage.getCImage();
					CImage fullSizedImage = null;
					try {
						// The image in the list may be a thumbnail, so the full-sized image with
						// pixels is fetched; any exception leaves it null, which is logged and
						// adds no document.
						fullSizedImage = m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
					}
					catch(RemoteException e1) {
						e1.printStackTrace(System.out);
					}
					catch(Exception e2) {
						e2.printStackTrace(System.out);
					}
					
					if(fullSizedImage == null)
						RxLogWriter.writeLogMsg("Ceph image with id " + cimage.getImageInfo().getImageID() + " could not be found.", true);
					else {
						// The full image is decoded separately, its contents copied into the
						// listed image and its original bitmap installed, so later exports use
						// full resolution.
						CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage); // Decode the full-sized image and pass it to t_cdimage.
						try {
							boolean resetImageArr = true;
							cdimageFS.decode(resetImageArr);
							cimage.updateContents(fullSizedImage);
							BufferedImage image = cdimageFS.getOrigImage();
							t_cdimage.setImage(image);
							cimage.setIsThumbnail(false);
							t_cdimage.regenerateImage();
						}
						catch(Throwable e) {
							String msg = "Throwing: image id: " + cimage.getImageID() + "\n\n" + e;
							RxLogWriter.writeLogMsg(msg, true);
						}
						String imageFileName = "";
						
						if(cimage != null){
							// Create new AxDocument to insert into document table.
							imageDocument = new AxDocument();
							imageDocument.setId(Integer.toString(cimage.getImageID()));
							
							// Get analysis files in selected images.
							String docType = "image";
							// Analysis, superimposition and VTO files are tried in that order;
							// each found file is added and the document type ends as the last one
							// found, staying "image" when none exist.
							AxFile attachmentFile = exportAttachmentFile(cimage, 800, integrationTempPath, "analysis", "", "acx");
							
							if(attachmentFile != null){
								docType = "analysis";
								imageDocument.addFile(attachmentFile);
								System.out.println("Attachment file exported: analysis");
							}
							
							attachmentFile = exportAttachmentFile(cimage, 801, integrationTempPath, "superimposition", "", "acxs");
							if(attachmentFile != null){
								docType = "superimposition";
								imageDocument.addFile(attachmentFile);
								System.out.println("Attachment file exported: superimposition");
							}
							
							attachmentFile = exportAttachmentFile(cimage, 806, integrationTempPath, "vto", "", "acxvto");
							if(attachmentFile != null){
								docType = "vto";
								imageDocument.addFile(attachmentFile);
								System.out.println("Attachment file exported: vto");
							}
							
							imageDocument.setDocType(docType);
							String imageName = "";
							
							// Only documents without attachments carry the image itself, exported
							// as PNG with annotations and dated by the image date; stage ID, stage
							// date and a positive calibration scale are added when present.
							if(docType.equalsIgnoreCase("image")){
								// No attachment files present: export the image itself as the document file.
								String fileNameWithoutSuffix = getFilenameFromPath(cimage.getAttrib(CImage.AT_IMAGE_PATH).getStringValue());
								imageFileName = ImgExporter.exportImage(t_source, integrationTempPath, fileNameWithoutSuffix, t_cdimage, 1, 1, 0, false, IMAGE_SUFFIX, m_ImagingProxy, false, false, false, t_cpatient, t_operator, paintView, false);
								RxLogWriter.writeLogMsg("Image was saved to: " + imageFileName, true);
								imageName = getFilenameFromPath(imageFileName) + "." + IMAGE_SUFFIX;
								AxFile imageFile = new AxFile(imageName, "image", Integer.toString(cimage.getImageInfo().getImageDate()), imageDocument.getId());
								if(cimage.getAttrib(CImage.AT_AXCEPH_STAGE_ID) != null)
									imageFile.setStageID(cimage.getStringAttrib(CImage.AT_AXCEPH_STAGE_ID));
								if(cimage.getAttrib(CImage.AT_AXCEPH_STAGEDATE) != null)
									imageFile.setStagedate(cimage.getStringAttrib(CImage.AT_AXCEPH_STAGEDATE));
								double calibrationScale = cimage.getCalibScale();
								if(calibrationScale > 0.0){
									imageFile.setCalibration(cimage.getCalibScale() + "");
								}
								imageDocument.addFile(imageFile);
							}
						}
						xmlAxCeph.addDocument(imageDocument);
					} // end else
				}
			}
			
			threads[n+1] = new ExportThread(source, cpatient, cdimage);
		}
		
		// All threads have been created at this point, now iterate through them and launch them
		// while keeping the number of running threads within the CPU limit
		int threadCount;
		// Before each start the launcher polls every 20 ms, counting live threads, until the count
		// is within the limit; every start waits at least one 20 ms pause.
		for(int t=0; t< threads.length; t++) {
			threadCount = 0;
			do {
				try {
					Thread.sleep(20); // Wait 20ms before checking the number of running threads again
				}
				catch (InterruptedException e) {
					e.printStackTrace(System.out);
				}
				threadCount = 0;
				for(int it=0; it< threads.length; it++) {
					if(threads[it] != null && threads[it].isAlive()) threadCount++;
				}
			} while(threadCount > CPUlimit);
			
			threads[t].start();
		}
		
		// Finally, wait all threads to finish before proceeding
		for(int t=0; t< threads.length; t++) {
			try{
				threads[t].join();
			} catch (InterruptedException ex){
				
			}
		}
		
		// release memory
		openImages.clear();
		openImages = null;
		allImages = null;
		
		// Generate patient element.
		int pidUsage = RxSettings.getGN(52, 0);
		String patientId = cpatient.getDispID(pidUsage);		
		AxPatient xmlPatient = new AxPatient(patientId, cpatient.getLastName() + " " + cpatient.getFirstName(), cpatient.getBirthDateAsInt(), cpatient.getGender(), "");
		
		// Transfer contents to xmlRoot to write to XML file.
		xmlRoot.setComID(AxCephRomexisXML.GeneratePassPhrase());
		xmlRoot.setLanguage(RxRes.getLanguage().toLowerCase());
		xmlRoot.setPatient(xmlPatient);
		xmlRoot.setAxCeph(xmlAxCeph);
		xmlRoot.setRomexis(xmlRomexis);
		
		String xmlPath = integrationTempPath + "integration.xml";
		boolean writeSuccessful = false;
		// Write results are only logged; the method returns true whether or not the three files
		// were written.
		writeSuccessful = AxCephXMLHandler.writeXml(xmlPath, xmlRoot);
		RxLogWriter.writeLogMsg("INTEGRATION.XML output successful: " + writeSuccessful, true);
		
		// Initialize empty result and status XML files for the session.
		String resultXmlPath = integrationTempPath + "result.xml";
		AxCephResultXML xmlResult = new AxCephResultXML();
		writeSuccessful = AxCephXMLHandler.writeXml(resultXmlPath, xmlResult);
		RxLogWriter.writeLogMsg("RESULT.XML output successful: " + writeSuccessful, true);
		
		String statusXmlPath = integrationTempPath +  "status.xml";
		RxStatusXML xmlStatus = new RxStatusXML();
		writeSuccessful = AxCephXMLHandler.writeXml(statusXmlPath, xmlStatus);
		RxLogWriter.writeLogMsg("STATUS.XML output successful: " + writeSuccessful, true);
		
		return true;
		
	}
	
	/**
	 * Fetches one attachment's bytes from the server, picks its file name, and when bytes exist
	 * writes them into the session folder and returns an AxFile describing them; with no bytes it
	 * returns null and writes nothing.
	 */
	private AxFile exportAttachmentFile(CImage cimage, int attachmentType, String integrationTempPath, String attribType_str, String additionalIndex, String fileSuffix) {
		AxFile attachmentFile = null;
		byte[] attribFileByteArr = null;
		try{
			attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(cimage, attachmentType);
		}
		catch(RemoteException e) {
			e.printStackTrace(System.out);
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
		}
			
		// Default name is image ID, type text, index and suffix, for example 123_analysis.acx for
		// image 123.
		String fileName = cimage.getImageID() + "_" + attribType_str + additionalIndex + "." + fileSuffix;
		
		if(attachmentType == 800) {
			ImageAttrib filenameAttrib = cimage.getAttrib(CImage.AT_AXCEPH_ANALYSIS_FILENAME);
			fileName = (filenameAttrib != null) ? filenameAttrib.getStringValue() : fileName;
		}
		
		// Types 951 to 999 take their name from an attribute of type 805 whose integer value
		// equals the attachment type, when its string is non-null.
		if(attachmentType >= 951 && attachmentType <= 999) {
			
			LinkedList<ImageAttrib> attributesList = cimage.getAttributes();
			for(ImageAttrib currentAttrib : attributesList) {
				
				if(currentAttrib.getAttribType() == 805) {
					if(currentAttrib.getIntValue() == attachmentType)
						fileName = (currentAttrib.getStringValue() != null) ? currentAttrib.getStringValue() : fileName;
				}
			}
		}
		
		// Types 901 to 949 refer to another image by the ID in the attribute's integer value; that
		// image's original data replaces the bytes and its report file name attribute supplies the
		// file name.
		if(901 <= attachmentType && attachmentType <= 949) {
			
			ImageAttrib reportFileAttrib = cimage.getAttrib(attachmentType);
			if(reportFileAttrib != null) {			
				ImageInfo reportImageInfo = new ImageInfo();
				reportImageInfo.setImageID(reportFileAttrib.getIntValue());
				boolean getPixels = false;
				boolean getThumbnail = false;
				CImage fullSizedImage = null;
				
				try {
					fullSizedImage = m_ImagingProxy.getCImage(reportImageInfo, getPixels, getThumbnail);
				}
				catch(RemoteException e1) {
					e1.printStackTrace(System.out);
				}
				catch(Exception e2) {
					e2.printStackTrace(System.out);
				}
				
				if(fullSizedImage != null) {
					
					try {
						attribFileByteArr = m_App.getImagingProxy().getOrigImageData(fullSizedImage);
					
						ImageAttrib fileNameAttrib = fullSizedImage.getAttrib(CImage.AT_AXCEPH_REPORT_FILENAME);
						fileName = (fileNameAttrib.getStringValue() != null) ? fileNameAttrib.getStringValue() : fileName;
						
					}
					catch (Exception e) {
						e.printStackTrace(System.out);
					}
				}
			}
		}
		
		if(attribFileByteArr != null){
			String attachmentNameAndPath = integrationTempPath + "\\" + fileName;
			// Names come from attribute values, so the final path is checked to resolve inside the
			// session folder; a name that leaves it is logged and no file is written.
			if(!isInsideFolder(integrationTempPath, attachmentNameAndPath)) {
				RxLogWriter.writeLogMsg("Attachment file name outside of integration folder: " + fileName, true);
				return null;
			}
			ImageAttrib attrib = cimage.getAttrib(attachmentType);
			// The file date is the attachment attribute's updated date, or empty when the image
			// has no attribute of that type.
			String attributeDate =  (attrib != null) ? Integer.toString(attrib.getUpdatedDate()) : "";
			attachmentFile = new AxFile(fileName, attribType_str, attributeDate, "");
			if(cimage.getAttrib(CImage.AT_AXCEPH_STAGE_ID) != null)
				attachmentFile.setStageID(cimage.getStringAttrib(CImage.AT_AXCEPH_STAGE_ID));
			if(cimage.getAttrib(CImage.AT_AXCEPH_STAGEDATE) != null)
				attachmentFile.setStagedate(cimage.getStringAttrib(CImage.AT_AXCEPH_STAGEDATE));
			
			// A failed write is only printed; the AxFile is still returned and ends up in the
			// document.
			try {
				FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			}
			catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
		
		return attachmentFile;
	}
	
	/**
	 * Canonicalises both paths and walks the target's parents upward; the file counts as inside
	 * when any ancestor equals the folder. For folder /tmp/s, /tmp/s/a.acx passes while
	 * /tmp/s/../b.acx resolves to /tmp/b.acx and fails; an IOException also yields false.
	 */
	private boolean isInsideFolder(String folder, String filePath) {
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(filePath).getCanonicalFile();
			for(File f = target.getParentFile(); f != null; f = f.getParentFile()) {
				if(f.equals(base))
					return true;
			}
		}
		catch (IOException e) {
			e.printStackTrace(System.out);
		}
		return false;
	}
	
	/**
	 * Keeps the file name part before its first dot, so a path ending in img.v1.png gives img,
	 * while a name starting with a dot gives an empty string.
	 */
	private String getFilenameFromPath(String origFilePath){
		File newFile = new File(origFilePath);
		String origFileName = newFile.getName(); // file name without directory
		String[] nameAndSuffix = origFileName.split("\\."); // name parts separated by dots
		String fileNameWithoutSuffix = (nameAndSuffix.length > 0) ? nameAndSuffix[0] : "";
		
		return fileNameWithoutSuffix;
	}

}
