/*
 * Shows the target printer and two choices, film size and orientation, and on OK prints the pages
 * of an IPrintImage one after another. Callers may set margins, orientation and film size through
 * the setters before showing the dialog; onOK reads the combos only at that point. Each page may
 * first be cut to the margins in getPrintArea, then goes to its own DcmPrint call. The first
 * failing page ends the loop, and the dialog then reports cancel.
 */
package renvitec.dicom;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.ui.IPrintImage;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import valroro.service.DcmPrint;
import valroro.types.DcmConstants;

/**
 * Prints the pages of a print layout on a DICOM film printer: the film size and orientation are
 * chosen here, and each page that the layout gives is cut to the printable area and printed as
 * one film (DcmPrint: film session, film box, image box, print, delete).
 */
public class DicomPrintDlg extends RxDialog {

    private IPrintImage m_PrintImage;
    private CDicomAe m_PrinterAE;
    private String m_ClientAeTitle;
    private int[] m_Margins;
    private JComboBox m_FilmSizeCombo;
    private JComboBox m_OrientationCombo;

    public DicomPrintDlg(JFrame owner, Component parent, IImagingProxy iProxy, CPatient patient, CUser user,
            IPrintImage printImage, CDicomAe printerAE, String clientAeTitle) {
        super(owner, ResImg.L_DICOM_PRINT, true, true);
        m_PrintImage = printImage;
        m_PrinterAE = printerAE;
        m_ClientAeTitle = clientAeTitle;

        m_FilmSizeCombo = new JComboBox(DcmConstants.getFilmSizes());
        m_OrientationCombo = new JComboBox(new String[] { ResImg.L_PRINT_PAGE_SETUP_PORTRAIT, ResImg.L_PRINT_PAGE_SETUP_LANDSCAPE });
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JLabel(printerAE.getAe().getAeTitle() + " (" + printerAE.getAe().getHostName() + ":"
                + printerAE.getAe().getPortNumber() + ")"));
        panel.add(PanelFactory.createFillerY());
        PanelFactory.addInputPanel(panel, new String[] { ResImg.L_PRINT_PAGE_SETUP_PAGE_SIZE, ResImg.L_PRINT_PAGE_SETUP_ORIENTATION },
                new JComponent[] { m_FilmSizeCombo, m_OrientationCombo }, null, true, null, true);
        getContentPane().add(panel);
        addOkCancelPanel();
        pack();
        setLocationRelativeTo(parent);
    }

    /** The printable area of a page in print pixels: left, top, width, height. */
    public void setMargins(int[] margins) {
        // The array is kept as given and read only when OK is pressed; it needs at least four
        // elements, in the order left, top, width, height.
        m_Margins = margins;
    }

    /** 0 portrait, otherwise landscape. */
    public void setOrientation(int orientation) {
        // Any value other than 0, negative ones too, selects landscape.
        m_OrientationCombo.setSelectedIndex(orientation == 0 ? 0 : 1);
    }

    /** An index of DcmConstants.FILM_SIZES. */
    public void setFilmBoxSize(int filmSize) {
        // Passed straight to the combo: -1 clears the selection, and any other value outside the
        // list makes JComboBox throw IllegalArgumentException.
        m_FilmSizeCombo.setSelectedIndex(filmSize);
    }

    protected int getHelpCode() {
        return 0;
    }

    protected void onOK() {
        String orientation = m_OrientationCombo.getSelectedIndex() == 0 ? "PORTRAIT" : "LANDSCAPE";
        // Index 0, or no selection at all, leaves the AE's film size attribute as it is. Any other
        // choice overwrites it on the AE object the caller passed in, so it stays changed on that
        // object after the dialog closes.
        if (m_FilmSizeCombo.getSelectedIndex() > 0) {
            m_PrinterAE.replaceAttribute(CDicomAe.ATP_FILM_SIZE_ID, (String) m_FilmSizeCombo.getSelectedItem());
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // The catch sits outside the loop, so an exception on one page leaves the pages after
            // it unprinted. With zero pages nothing is sent and the dialog closes as if OK
            // succeeded.
            for (int page = 0; page < m_PrintImage.getNumberOfPages(); page++) {
                new DcmPrint().printImage(getPrintArea(m_PrintImage.getPrintImage(page)), orientation, 1.0, m_PrinterAE, m_ClientAeTitle);
            }
        } catch (Throwable e) {
            // IDCANCEL tells the caller that printing failed, even when earlier pages were already
            // printed.
            m_ReturnValue = IDCANCEL;
            setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(this, ResImg.E_PRINT_EDITOR_PRINT_FAILED + "\n" + e.getMessage(),
                    ResImg.L_DICOM_PRINT, JOptionPane.ERROR_MESSAGE);
        }
        setCursor(Cursor.getDefaultCursor());
        dispose();
    }

    /** The page cut to the printable area, with the page's image information. */
    private CDecodedImage getPrintArea(CDecodedImage page) {
        if (m_Margins == null) {
            return page;
        }
        BufferedImage image = page.getImage();
        // Each value is clamped into the image so getSubimage cannot throw. For a 1000x800 page,
        // margins {50, 40, 900, 720} pass unchanged; margins {1200, 0, 500, 500} give x 999 and
        // width 1, so the result is at least one pixel.
        int x = Math.max(0, Math.min(m_Margins[0], image.getWidth() - 1));
        int y = Math.max(0, Math.min(m_Margins[1], image.getHeight() - 1));
        int w = Math.max(1, Math.min(m_Margins[2], image.getWidth() - x));
        int h = Math.max(1, Math.min(m_Margins[3], image.getHeight() - y));
        // The cut page carries the original page's image info; getSubimage shares its pixels with
        // the page rather than copying them.
        CDecodedImage area = new CDecodedImage(new CImage(page.getCImage().getImageInfo(), null));
        area.setImage(image.getSubimage(x, y, w, h));
        return area;
    }
}
