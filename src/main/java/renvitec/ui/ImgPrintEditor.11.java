package renvitec.ui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import sellemex.types.CDecodedImage;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
    private IBaseProxy m_BaseProxy;
    // logical size
    protected double m_PageWidth = 297; // A4, size in mm
    protected double m_PageHeight = 210; // A4, size in mm
    private int m_PageSize = 2;
    private int m_Orientation = 1; // 1 landscape, 0 portrait
    protected double m_TopMargin = 10.0; // mm
    protected double  m_BottomMargin = 10.0;
    protected double m_LeftMargin = 10.0; // mm
    protected double m_RightMargin = 10.0; // mm
    protected double m_HeaderHeight = 25.4; // mm
    protected double m_FooterHeight = 25.4; // mm
    protected boolean m_ShowHeader = true;
    protected boolean m_ShowFooter = true;
    protected boolean m_DICOMMode = false;
    LinkedList<ImgPrintEditorDocument> m_Documents = new LinkedList<ImgPrintEditorDocument>();
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();
    protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
    private int m_PageNumber;
    private ImgPrintEditorDocument m_Document;
    JPanel m_PagesPanel;
    ImageList m_PageThumbnails;
    JScrollPane m_PageScroll;

    // initial default header/footers
    public LayoutObject header1;
    public LayoutObject header2;
    public LayoutObject header3;
    public LayoutObject footer1;
    public LayoutObject footer2;
    public LayoutObject footer3;

    // threading
    volatile boolean cancelUpdateFlag = false;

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
                LayoutObject o = (LayoutObject) lobs.get(new Integer(image.getImageID()));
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
                    if (o.m_ImageType == image.getImageType() && o.m_ImageSubType > 0 && o.m_ImageSubType == image.getCImage().getIntAttrib(190)) {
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
                        double imagew_in_mm = mimage.getWidth() * o.m_PixelSize_mm;
                        double imageh_in_mm = mimage.getHeight() * o.m_PixelSize_mm;

                        double scale1 = (double) o.m_Width / (double) imagew_in_mm;
                        double scale2 = (double) o.m_Height / (double) imageh_in_mm;

                        // Select smallest zoom so that the image fits into box
                        o.m_Scale = Math.min(scale1, scale2);
                    } else o.m_Scale = 1d;

                }
            }
            if (remove != null)
                images.remove(remove);
            else o.m_CropRec = null;
            m_Layout.add(o);
            if (o.m_HeaderPos == 1) header1 = o;
            if (o.m_HeaderPos == 2) header2 = o;
            if (o.m_HeaderPos == 3) header3 = o;
            if (o.m_FooterPos == 1) footer1 = o;
            if (o.m_FooterPos == 2) footer2 = o;
            if (o.m_FooterPos == 3) footer3 = o;
        }
    }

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
        if (m_Layouts == null || m_Layouts.isEmpty()) {
            m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
            m_Layouts.add(m_Layout);
        }
        if (!list.isEmpty()) {

            // check if old format, if so, convert to new format

            if (list.getFirst() instanceof ImgPrintEditorPage) {
                docs = new LinkedList<ImgPrintEditorDocument>();
                pages = (LinkedList) list;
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

}
