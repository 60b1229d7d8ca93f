package renvitec.ui;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.XRayModule;
import renvitec.tools.ImagePaintTools;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
	
	private Frame m_Owner;
	
	private RxTextField m_XField;
	private RxTextField m_YField;
	private RxTextField m_WField;
	private RxTextField m_HField;
	private RxTextField m_BorderWField;
	private RxTextField m_BorderHField;
	private RxTextField m_BorderRField;
	
	private Device m_ClientWS;
	private CLocalSettings m_CLocalSettings;
	private IBaseProxy m_BaseProxy;
	private IImagingProxy m_ImagingProxy;
	private IDentalRecordServices m_DentalRecordServices;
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
	
	protected double m_PageWidth = 297d;
	
	protected double m_PageHeight = 210d;
	
	protected double m_TopMargin = 10d;

	protected double m_BottomMargin = 10d;

	protected double m_LeftMargin = 10d;

	protected double m_RightMargin = 10d;
	
	protected double m_HeaderHeight = 25.4d;
	
	protected double m_FooterHeight = 25.4d;
	
	protected boolean m_DICOMMode;

	protected final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
	
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();

	protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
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
	
	Thread thumbUpdater;
	Thread updateWaiter;
	LinkedList<LayoutObject> lastlist;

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
				Point pt = new Point(ctrl.getLocationOnScreen());
				pt.x -= ipLoc.x;
				pt.y -= ipLoc.y;
				// Only the horizontal axis is stretched by widthScale; vertical positions and
				// heights are kept as on screen.
				pt.x *= widthScale;
				Dimension dim = new Dimension(ctrl.getSize());
				dim.width *= widthScale;

				// Shrink each control by 2 pixels on every side so the layout boxes exclude the
				// control's own frame.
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
				if (maxPixelSize > 0d) {
					pixelSize_mm = cdimage.getCImage().getPixelSize_mm();
					// Only images finer than maxPixelSize are resampled: e.g. 0.05 mm pixels with
					// a 0.1 mm limit give scale 0.5, halving both dimensions. A limit of 0 or
					// less, or an unknown pixel size, leaves the image at native size.
					if (pixelSize_mm > 0d && pixelSize_mm < maxPixelSize) {
						scale = pixelSize_mm / maxPixelSize;
						// Ratios of 1/1000 or below are treated as bogus and leave the size
						// untouched, so a tiny pixel size cannot collapse the image to zero width.
						if (scale > 1d / 1000d) {
							imageWidth = (int) (imageWidth * scale);
							imageHeight = (int) (imageHeight * scale);
						}
					}
				}
				// Fit scale of the (possibly resampled) image into its control; the smaller axis
				// wins so the whole image fits. Zero-sized controls give 0 here and are ignored by
				// the minScale test below.
				scaleX = dim.width / imageWidth;
				scaleY = dim.height / imageHeight;
				scale = Math.min(scaleX, scaleY);
				if (scale > 0d && scale < minScale) minScale = scale;
			}
		}
		// Magnification that turns the smallest fit scale into 1:1, e.g. minScale 0.25 gives magn
		// 4, so screen rectangles are blown up until the most shrunk image is laid out at its full
		// painted pixel size. If no image was smaller than its control, minScale stays 1 and
		// nothing is enlarged.
		double magn = 1d / minScale;
		// Bounding box of all placed images in magnified pixels; the 4095 start assumes no image
		// origin lies beyond that.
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
		int width = (int) (ipSize.width * widthScale * magn);
		int height = (int) (ipSize.height * magn);
		// Width and height are replaced by the bounding box of the images, so empty space around
		// them in the frame is dropped. With no images xmax-xmin is negative and the result is not
		// meaningful.
		int deltaWidth = width - (xmax - xmin);
		int deltaHeight = height - (ymax - ymin);

		width -= deltaWidth;
		height -= deltaHeight;
		width += 4;
		// Room for the header and footer pixel bands plus the same 4 pixel frame; the header
		// offset is added to each rect.y below.
		height += numHeaderPixels + numFooterPixels + 4;
		// Unused alternative: millimetres per layout pixel.
		double mmperpixelw = (m_PageWidth - m_LeftMargin - m_RightMargin) / width;
		double mmperpixelh = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight)/ height;

		pixelSize_mm = m_MainImageFrame.getMaxPixelSize_mm();
		// Page millimetres per image millimetre on each axis; the smaller one is used so the whole
		// arrangement fits the printable area inside the margins, header and footer.
		scaleX = (m_PageWidth - m_LeftMargin - m_RightMargin)
						/ (width * pixelSize_mm);

		scaleY = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight)
						/ (height * pixelSize_mm);

		scale = Math.min(scaleX, scaleY);

		// Leftover printable space split evenly so the arrangement is centred on the page.
		double xoff = (m_PageWidth - m_LeftMargin - m_RightMargin - (width * pixelSize_mm * scale)) / 2d;
		double yoff = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight - (height * pixelSize_mm * scale)) / 2d;
		nRect = 0;
		// Must skip exactly the same controls as the earlier loops so rects[nRect] and
		// images[nRect] stay matched to this control.
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view == null || view.getViewImage() == null) continue;
			rect = rects[nRect];
			// Move into bounding-box coordinates so the leftmost and topmost images start at the
			// page margin.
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
			// With print crop, the layout object keeps the image's own crop rectangle and is
			// flagged as already cropped; otherwise the whole painted image is the crop.
			if (usePrintCrop) {
				precrop = lo.m_Image.getCropRectangle();			
				lo.m_ExistingCrop = true;
			}
			else precrop = new Rectangle(0,0,viewImageR.width,viewImageR.height);
			lo.m_CropRec = new Rectangle2D.Double(precrop.x, precrop.y, precrop.width, precrop.height);
			
			double actualw = lo.m_PixelSize_mm * lo.m_CropRec.getWidth();
			double actualh = lo.m_PixelSize_mm * lo.m_CropRec.getHeight();
			
			lo.m_X = (pixelSize_mm * rect.x * scale) + m_LeftMargin + xoff;
			lo.m_Y = (pixelSize_mm * rect.y * scale) + m_TopMargin + m_HeaderHeight + yoff;
			// Layout scale chosen so the cropped image in real millimetres covers the computed
			// page size; the larger ratio makes the box fill both dimensions, possibly exceeding
			// one.
			lo.m_Scale = Math.max(imagewidth / actualw, imageheight / actualh);

			lo.m_Width = lo.m_PixelSize_mm * lo.m_CropRec.getWidth() * lo.m_Scale;
			lo.m_Height = lo.m_PixelSize_mm * lo.m_CropRec.getHeight() * lo.m_Scale;
			lo.m_ShowAnnotations = ctrl.getImageView().getShowAnnotationsMode();
			lo.m_ShowMeasurements = ctrl.getImageView().getShowMeasurementsMode();
		}
	}

	@Override
	public void onCancel() {
		// Background thumbnail and update threads are interrupted before fields are cleared, so
		// they stop before touching nulled references.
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
	 * Drops image data and every reference held by the dialog so a closed editor keeps no decoded
	 * images or services alive. Afterwards the editor cannot be used again; m_Layout and m_Layouts
	 * become null.
	 */
	private void clear() {
		for (CDecodedImage cdi : m_Images) {
			// Releases the pixel data of every image opened in this editor.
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
	 * Popup whose label text is shown as an HTML table heading.
	 */
	class HelpPopup extends JPopupMenu {
		String m_Title;
		JLabel m_TitleLabel;
		public HelpPopup(String title) {
			super(title);
			m_Title = title;
			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
			m_TitleLabel = new JLabel("<html><table><th>"+title);
			m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(11f));
			add(m_TitleLabel);

			setOpaque(false);
		}

		public void setText(String text) {
			m_TitleLabel.setText("<html><table><th>"+text);
		}
	}

	HelpPopup m_Pop = null;	


	/**
	 * Page canvas handling mouse dragging, dropping and printing; any table model change forces a
	 * repaint.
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
		/**
		 * Written from the printing code and read during painting on other threads, hence
		 * volatile.
		 */
		volatile boolean m_Printing;
		volatile boolean m_SmallPrinting;
		int m_PrintWidth;
		int m_PrintHeight;
		double m_DragObjectX;
		double m_DragObjectY;
		double m_DragObjectWidth;
		double m_DragObjectHeight;
		double m_Scale;
		double m_DragScale;
		LayoutObject m_UnderMouse;
		int m_TranslateX;
		int m_TranslateY;
		int m_Cursor = Cursor.DEFAULT_CURSOR;

		
		/**
		 * Calls setCursor on the dialog only when the cursor type changes, so repeated mouse moves
		 * do not reset the same cursor.
		 */
		private void setCursor(int cursor) {
			if (m_Cursor != cursor) {
				m_Cursor = cursor;
				ImgPrintEditor.this.setCursor(Cursor.getPredefinedCursor(cursor));
			}
		}

		ContentTableModel m_TableModel;

		boolean m_EditorPaneOpen = false;
		JDialog m_EditorDialog;
		JEditorPane m_EditorPane;
		JTextArea m_EditorArea;

		LayoutObject m_EditorSelected;


		public void tableChanged(TableModelEvent e) {
			repaint();
		}
	}

}
