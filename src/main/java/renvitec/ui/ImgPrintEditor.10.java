package renvitec.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;

import renvitec.dicom.DicomPrintDlg;
import renvitec.module.XRayModule;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.types.DcmConstants;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Print layout editor dialog. The page size and margins are kept in millimetres, and the layout
 * can span several pages: m_Layouts holds one list of layout objects per page, and m_Layout is the
 * page currently shown.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {

    private Device m_ClientWS;
    private CLocalSettings m_CLocalSettings;
    private IImagingProxy m_ImagingProxy;
    private IDentalRecordServices m_DentalRecordServices;
    private IRxApplication m_App;
    private XRayModule m_Module;
    private CPatient m_CPatient;
    private CUser m_CUser;

    private AbstractButton m_ButtonCrop;
    private AbstractButton m_ButtonShowAnnotations;
    private AbstractButton m_ButtonShowMeasurements;
    private AbstractButton m_ButtonShowPages;

    protected double m_PageWidth = 297;
    protected double m_PageHeight = 210;
    private int m_PageSize = 2;
    private int m_Orientation = 1;
    protected double m_TopMargin = 10;
    protected double m_BottomMargin = 10;
    protected double m_LeftMargin = 10;
    protected double m_RightMargin = 10;

    protected boolean m_DICOMMode;
    private boolean m_DICOM12Bit = false;

    protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
    private int m_PageNumber;

    LayoutObject m_Selected;

    JPanel m_PagesPanel;
    
    protected EditorPane editorPane;
    protected EditorPane editorPane2;
    protected EditorPane editorPane3;

    ProgressMonitor m_ProgressMonitor;

    BufferedImage m_DICOMPrintBufferedImage;
    CDecodedImage m_DICOMPrintCDImage;

    /**
     * Prints every page in one of three ways: as a DICOM film through DicomPrintDlg, in stripes
     * through a java.awt PrinterJob, or as one full-page bitmap per page through PFDocument. The
     * printing flags on all three editor panes are raised first and lowered again on each normal
     * completion path.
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

        // Drops the cached painted and screen images on every page so the objects are rendered
        // again at print resolution, and so the memory is free before the large print bitmap is
        // allocated.
        for (LinkedList<LayoutObject> layout : m_Layouts) {
            for (LayoutObject o : layout) {
                o.m_PaintedImage = null;
                o.m_ScreenImage = null;
            }
        }

        System.gc();

        // The print DPI comes from settings, with a separate key for DICOM and a default of 300.
        // At 300 dpi, dpmm = 300 / 25.4 ≈ 11.81, so a 297 mm page becomes 3507 pixels wide.
        int default_dpi = RxSettings.getGN(m_DICOMMode ? 504 : 503, 300);
        double dpmm = default_dpi / 25.4;
        System.out.println("ImgPrintEditor:onPrint:DPI:" + default_dpi + ":dpmm:" + dpmm);
        int imagew = (int) (m_PageWidth * dpmm);
        int imageh = (int) (m_PageHeight * dpmm);
        BufferedImage image = null;

        m_ProgressMonitor.setProgress(33);

        editorPane3.m_PrintWidth = imagew;
        editorPane3.m_PrintHeight = imageh;

        if (m_DICOMMode) {
            System.out.println("ImgPrintEditor:onPrint:allocating print image:" + imagew + ":" + imageh);
            try {
                if (m_DICOM12Bit) {
                    // The 12-bit output is held in a 16-bit grey raster, because there is no
                    // 12-bit BufferedImage type.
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

            // If several objects carry an image, the last one in the list supplies the ImageInfo
            // used for the print.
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
            // Pixel size is the page width divided by the pixel width, times 1000. For example,
            // 297 mm / 3507 px ≈ 0.0847 mm per pixel, which is stored as 84.
            int ps = (int) ((m_PageWidth / (double) imagew) * 1000);
            ii.setPixelSize(ps);
            CImage cimage = new CImage(ii, null);
            CDecodedImage cdimage = new CDecodedImage(cimage);
            cdimage.setImage(image);
            m_DICOMPrintCDImage = cdimage;

            DicomPrintDlg dicomPrintDlg;
            dicomPrintDlg = new DicomPrintDlg(m_App.getMainFrame(), this, m_ImagingProxy, m_CPatient, m_CUser, this, printerAE, clientAeTitle);

            m_ProgressMonitor.close();

            // Margins and the printable area are converted from millimetres to print pixels at the
            // same dpmm as the page bitmap.
            int marginLeft = (int) (m_LeftMargin * dpmm);
            int marginTop = (int) (m_TopMargin * dpmm);
            int mimagew = (int) ((m_PageWidth - m_LeftMargin - m_RightMargin) * dpmm);
            int mimageh = (int) ((m_PageHeight - m_TopMargin - m_BottomMargin) * dpmm);

            dicomPrintDlg.setMargins(new int[]{marginLeft, marginTop, mimagew, mimageh});
            dicomPrintDlg.setOrientation(m_Orientation);
            // A page size of 0 means no film size is fixed. The film size whose width and height
            // differ least from the page, in summed absolute millimetres, is picked instead.
            if (m_PageSize == 0) // Find the closest film size
            {
                double minwhd = -1;
                int minm = 0;

                // Orientation 0 takes the page dimensions as they are, and any other value swaps
                // width and height before comparing with the film.
                double pagew = (m_Orientation == 0) ? m_PageWidth : m_PageHeight;
                double pageh = (m_Orientation == 0) ? m_PageHeight : m_PageWidth;
                // Index 0 is skipped, matching the use of page size 0 to mean "pick
                // automatically".
                for (int i = 1; i < DcmConstants.FILM_SIZES.length; i++) {
                    // Film sizes are given in centimetres and multiplied by 10 to compare with the
                    // page in millimetres.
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
                    // A negative minwhd marks that no candidate has been taken yet. On equal
                    // differences the earlier film size is kept.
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
            // A printed-image note goes into the case history only when the dialog returns OK and
            // dental record services are available.
            if ((dicomPrintDlg.getReturnValue() == JOptionPane.OK_OPTION) && (m_DentalRecordServices != null)) {
                m_DentalRecordServices.insertImagePrintedCaseHistoryNote(cdimage.getCImage(), m_CUser);
            }

            // Releases the large print bitmap before returning.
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
            if (RxSettings.getGN(505, 1) > 0) { // Print in stripes
                System.out.println("ImgPrintEditor:onPrint:Printing in stripes...");
                PageFormat jpf = new PageFormat();
                Paper paper = new Paper();

                // Java printing works in points: 72 points per inch / 25.4 ≈ 2.83465 points per
                // millimetre.
                double ppmm = 2.83465;
                // For landscape the paper is given in portrait dimensions (height first), and
                // PageFormat rotates it. The imageable area covers the whole sheet.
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
                        // Printable contract: NO_SUCH_PAGE must be returned for indices beyond the
                        // last layout, or the job does not end. A rendering exception is only
                        // logged and the page still counts as existing.
                        if ((page >= 0) && (page < m_Layouts.size())) {
                            try {
                                Rectangle r = g.getClipBounds();
                                System.out.println("CLIP:" + g.getClipBounds() + ":PAGEH:" + pageFormat.getImageableHeight() + ":PAGEX:" + pageFormat.getImageableX());

                                AffineTransform old = ((Graphics2D) g).getTransform();

                                // The clip rectangle is the band currently being rendered. Its
                                // position divided by its size gives the band index, along x for
                                // landscape and along y for portrait.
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
                                // paintInner renders m_Layout and m_PageNumber, so these are
                                // switched to the page being printed. The page number is restored
                                // right after, and m_Layout is restored once the job finishes.
                                m_Layout = m_Layouts.get(page);
                                int oldpn = m_PageNumber;
                                m_PageNumber = page;

                                // The print pane is sized to the page in points for this path,
                                // unlike the pixel size set for bitmap printing.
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
                // The Pageable set here supplies the page count and format, which comes from
                // m_Layouts.size().
                printJob.setPageable(tp);

                if (printJob.printDialog()) {
                    try {
                        printJob.print();
                        m_ProgressMonitor.close();
                    } catch (Exception PrintException) {
                        PrintException.printStackTrace(System.out);
                    }
                }
                // Returns the editor to the page that was displayed before printing, whether or
                // not the dialog was confirmed.
                m_Layout = m_Layouts.get(m_PageNumber);
                editorPane.m_Printing = false;
                editorPane2.m_Printing = false;
                editorPane3.m_Printing = false;

                editorPane.repaint();
            } else {
                System.out.println("ImgPrintEditor:onPrint:Printing as one image...");

                PFDocument document = new PFDocument();
                for (int pageno = 0; pageno < m_Layouts.size(); pageno++) {
                    try {
                        // A full page bitmap is allocated for every page. If the allocation fails,
                        // the whole print is abandoned.
                        image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_3BYTE_BGR);
                    } catch (Throwable ex) {
                        JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    Graphics g = image.createGraphics();
                    m_Layout = m_Layouts.get(pageno);

                    // The same temporary page switch is used as in striped printing, so paintInner
                    // draws page pageno.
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
                    // The page size in millimetres is divided by 10 for centimetres, then carried
                    // into inch units through points.
                    PFCmUnit pagewcm = new PFCmUnit(m_PageWidth / 10);
                    PFInchUnit pagew = new PFInchUnit();
                    pagew.setPoints(pagewcm.getPoints());
                    PFCmUnit pagehcm = new PFCmUnit(m_PageHeight / 10);
                    PFInchUnit pageh = new PFInchUnit();
                    pageh.setPoints(pagehcm.getPoints());
                    pageFormat.setPageSize(new PFSize(pagew, pageh));

                    // Margins are zero because the bitmap already covers the whole page and the
                    // layout draws its own margins.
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
                    // The image is stretched to exactly the page size, placed at the origin.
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
        // After printing, only the current page's cached images are cleared, so they are rebuilt
        // at screen resolution.
        for (LayoutObject o : m_Layout) {
            o.m_PaintedImage = null;
            o.m_ScreenImage = null;
        }
        image = null;
        System.gc();
    }

    /**
     * Toggles crop mode for the selected object. The object's position refers to the cropped area
     * while not cropping and to the full image while cropping. The crop offset is converted from
     * pixels to millimetres via pixel size times scale: a 100 px offset at 0.1 mm and scale 1
     * moves the object by 10 mm.
     */
    private void onCrop() {
        if (m_ButtonCrop.isSelected() && (m_Selected.m_Image != null)) {
            // When re-entering crop mode on an existing crop, the object is moved back by the crop
            // offset so the full image lines up with where the cropped part was shown.
            if (m_Selected.m_ExistingCrop) {
                m_Selected.m_X -= m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
                m_Selected.m_Y -= m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;

                editorPane.setSelected();
            }

            m_Selected.m_CropMode = true;
            // The first crop starts from the crop rectangle stored on the image.
            if (m_Selected.m_CropRec == null) {
                Rectangle precrop = m_Selected.m_Image.getCropRectangle();

                m_Selected.m_CropRec = new Rectangle2D.Double(precrop.x, precrop.y, precrop.width, precrop.height);
            }
            editorPane.repaint();
        } else if (m_ButtonCrop.isSelected() && (m_Selected.m_Image == null)) {
            m_ButtonCrop.setSelected(false);
            return;
        } else {
            // On leaving crop mode, the object is moved forward by the crop offset so the cropped
            // region stays in place on the page.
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
     * Clearing the cached images forces a repaint with the new annotation and measurement
     * visibility.
     */
    private void onShowAnno() {
        m_Selected.m_ShowMeasurements = m_ButtonShowMeasurements.isSelected();
        m_Selected.m_ShowAnnotations = m_ButtonShowAnnotations.isSelected();
        m_Selected.m_PaintedImage = null;
        m_Selected.m_ScreenImage = null;
        editorPane.repaint();
    }
}
