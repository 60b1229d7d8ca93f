package renvitec.ui;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.RxDialog;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage{

	private Frame								m_Owner;
	private Device 								m_ClientWS;
	private CLocalSettings 						m_CLocalSettings;
	private IBaseProxy 							m_BaseProxy;
	private IImagingProxy 						m_ImagingProxy;
	private IRxApplication 						m_App;
	private ImgOverviewPanel2 					m_OverviewPopup;
	private XRayModule 							m_Module;
	private CPatient							m_CPatient;
	private CUser								m_CUser;

	// page size and margins are all in mm
	protected double							m_PageWidth = 297;
	protected double							m_PageHeight = 210;
	private int									m_PageSize = 2;
	private int									m_Orientation = 1;
	protected double							m_TopMargin = 10;
	protected double							m_BottomMargin = 10;
	protected double							m_LeftMargin = 10;
	protected double							m_RightMargin = 10;
	// header and footer are all in mm
	protected double							m_HeaderHeight = 25.4;
	protected double							m_FooterHeight = 25.4;
	protected boolean							m_ShowHeader = true;
	protected boolean							m_ShowFooter = true;
	private boolean								m_EditableHeader = false;
	private boolean								m_EditableFooter = false;
	protected boolean							m_DICOMMode;
    private boolean								m_DICOM12Bit = false;

	protected LinkedList<LayoutObject> 			m_Layout = new LinkedList<LayoutObject>();
	protected LinkedList<LinkedList<LayoutObject>> 	m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
	private int									m_PageNumber;
	private ImgPrintEditorDocument				m_Document;
	JPanel 										m_PagesPanel;

	protected EditorPane 						editorPane;
	protected EditorPane 						editorPane2;
	protected EditorPane 						editorPane3;

	ProgressMonitor								m_ProgressMonitor;

	JScrollPane									m_EditorScroll;

	public LayoutObject header1;
	public LayoutObject header2;
	public LayoutObject header3;
	public LayoutObject footer1;
	public LayoutObject footer2;
	public LayoutObject footer3;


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

		// Clones of the header and footer objects are kept so that, if the setup dialog is
		// cancelled, any edits made inside the dialog can be discarded.
		LayoutObject bheader1 = header1 == null ? null : (LayoutObject)header1.clone();
		LayoutObject bheader2 = header2 == null ? null : (LayoutObject)header2.clone();
		LayoutObject bheader3 = header3 == null ? null : (LayoutObject)header3.clone();
		LayoutObject bfooter1 = footer1 == null ? null : (LayoutObject)footer1.clone();
		LayoutObject bfooter2 = footer2 == null ? null : (LayoutObject)footer2.clone();
		LayoutObject bfooter3 = footer3 == null ? null : (LayoutObject)footer3.clone();

		setupDlg.showDialog();
		// A return value of 0 means the dialog was accepted.
		if (setupDlg.getReturnValue() == 0){
			m_HeaderHeight = setupDlg.m_HeaderHeight;
			m_FooterHeight = setupDlg.m_FooterHeight;
			m_PageSize = setupDlg.m_PageSize;
			// DICOM page sizes come from the film size table, which is given in cm and converted
			// to mm here; index 0 means a custom size. Paper sizes are stored as portrait width x
			// height.
			if (m_DICOMMode) {
				if (setupDlg.m_PageSize == 0) {
					m_PageWidth = setupDlg.m_CustomWidth;
					m_PageHeight = setupDlg.m_CustomHeight;
				} else {
					m_PageWidth = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[setupDlg.m_PageSize])*10.0;
					m_PageHeight = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[setupDlg.m_PageSize])*10.0;
				}
			} else {
				// An unknown paper index leaves the previous page size unchanged.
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
			// Orientation 1 swaps width and height, turning portrait sizes into landscape.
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

			// Header and footer heights are limited to the page height, but their sum and the
			// margins are not checked.
			if (m_FooterHeight > m_PageHeight) m_FooterHeight = m_PageHeight;
			if (m_HeaderHeight > m_PageHeight) m_HeaderHeight = m_PageHeight;

		    resizeHeaderAndFooter();
		    // Objects on every page are checked against the new page geometry, but always against
		    // the current page's layout, m_Layout.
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

	private void onSavePrint(final ActionEvent e) {
		int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_SAVE_PRINTOUT, ResImg.L_PRINT_EDITOR_SAVE_PRINTOUT, JOptionPane.YES_NO_OPTION);
		if (i == JOptionPane.NO_OPTION) return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_ProgressMonitor = new ProgressMonitor(this, null, ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);	
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		// Integer division spreads 99 progress points over the pages; for example, 3 pages gives a
		// step of 33. Having no pages divides by zero here, before the thread starts.
		final int step = 99/m_Layouts.size() ;
		Thread saveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop swaps m_Layout and m_PageNumber to each page in turn, because the
				// single-page render reads them. Both are restored after the loop, even when the
				// user cancels, so the editor returns to the page it was showing.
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
					// Each page is rendered at full resolution, saved to the server and added to
					// the patient's images. Cancel is only checked after a page has finished.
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

	private CDecodedImage onSavePrint(final ActionEvent e, final boolean small, int pageno) {
		// if printing this page from another thread
		if ((editorPane.m_Printing) || editorPane2.m_Printing || editorPane3.m_Printing) {
			System.out.println("ImgPrintEditor:onSavePrint:panel printing exiting");
			return null;
		}

		// Full renders clear each object's cached painted and screen images first, so they are
		// drawn again at print resolution. Small renders keep the caches.
		for (LayoutObject o : m_Layout){
			if (!small){
				o.m_PaintedImage = null;
				o.m_ScreenImage = null;
			}
		}
		System.gc();
		// Full renders use 11.8 dots per mm (about 300 dpi); small previews use 1 dot per mm. For
		// example, A4 portrait at 210 x 297 mm gives 2478 x 3504 pixels at full size, or 210 x 297
		// for a preview.
		double dpmm = small ? 1.0 : 11.8;
		int imagew = (int)(m_PageWidth*dpmm);
		int imageh = (int)(m_PageHeight*dpmm);
		// A side over 4000 pixels drops the resolution to 7.86 dots per mm (about 200 dpi). For
		// example, A3 at 297 x 420 mm would be 3504 x 4956 at 11.8, so it becomes 2334 x 3301
		// instead. Very large custom or film sizes can still exceed 4000 after this, because there
		// is no second check.
		if (imagew>4000 || imageh>4000) {
			dpmm = 7.86;
			imagew = (int)(m_PageWidth*dpmm);
			imageh = (int)(m_PageHeight*dpmm);
		}
		BufferedImage image = null;
		try {
			// DICOM output is greyscale, 16-bit when m_DICOM12Bit is set and 8-bit otherwise;
			// normal prints are 24-bit colour. Allocation failures, such as running out of memory
			// on a large page, are shown to the user and the method returns null.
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
    		// The pixel size is stored in microns and rounded to the nearest whole number. For
    		// example, 11.8 dots per mm gives 1000/11.8 = 84.7, stored as 85; 1.0 gives 1000.
    		imageInfo.setPixelSize((int)((1.0/dpmm)*1000.0 + 0.5));  // convert mm to microns
            BufferedImage oImage = cdimage.getOrigImage();
            arrImage = ImageTools.getImageAsByteArr(oImage, "png");
            int bitDepth = ImageTools.getBitDepth(oImage);
            imageInfo.setBitDepth(bitDepth);
            imageInfo.setImageSize(arrImage.length);
            cimage.replaceAttribute(3, DicomTools.generateImageInstanceUID(cimage));  
            // small renders are returned as page previews, full ones are saved
            if (small) {
            	// Preview pages are marked by the page number in the image date and by a negative
            	// image id of -pageno. This keeps them apart from saved images, whose ids come
            	// from the server.
            	cdimage.getImageInfo().setImageDate(pageno);
            	cdimage.getImageInfo().setImageID(-pageno);
            	return cdimage;
            } else {
            	// A full render returns null after saving; only small renders return an image.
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
	 * This returns true on every path. It does not scale up images that are already smaller than
	 * the maximum thumbnail size.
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
	    // Scaling by the smaller of the two ratios keeps the aspect ratio and fits the longer
	    // side. For example, a 2000 x 1000 image with a maximum of 200 is scaled by 0.1 to 200 x
	    // 100.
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

	private void onZoomIn(ActionEvent e){
		// The pages panel's current size is pinned after zooming, so resizing the editor pane does
		// not change the width of the page list.
		Dimension pagessize = m_PagesPanel.getSize();

		Dimension oldsize = editorPane.getSize();
		Dimension d = new Dimension((int)(oldsize.getWidth() * 1.1), (int)(oldsize.getHeight() * 1.1));
		// Zooming in stops once the width would pass 4000 pixels. Zooming out has no lower limit.
		if (d.width > 4000) return;
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);

		BoundedRangeModel model = m_EditorScroll.getVerticalScrollBar().getModel();
		int min = model.getMinimum();
		int max = model.getMaximum();
		int val = model.getValue();
		int ext = model.getExtent();
		// The scroll positions are scaled by the same factor, so the view stays near the same part
		// of the page.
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

    private void updateMargin(JTextField field, int key) {
		String smargin = field.getText();
		if ((smargin != null) && (smargin.length() > 0)) {
			// Text that is not a number makes Double.valueOf throw NumberFormatException, which is
			// not caught here.
			double margin1 = Double.valueOf(smargin);
			double margin2 = m_CLocalSettings.getDoubleValue(key, -1.0);
			if (margin1 != margin2) {
				LocalSetting setting = new LocalSetting();
				setting.setDoubleValue(margin1);
				updateSetting(key, setting);
			}
		} else {
			// An empty field clears the setting only when a positive value is stored; -1 stands
			// for "no setting".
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
}
