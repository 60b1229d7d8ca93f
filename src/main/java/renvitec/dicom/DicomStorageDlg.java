/*
 * Shows the target storage AE with a progress bar, and on OK stores each image in turn through
 * DcmImage.storeImage. Before each call it keeps a copy of the image attribute the step may
 * change, so saveAttrib can hand both the old and the new value to updateImageAttrib. Only images
 * that stored without an exception go on to storage commitment. Failures of storing and of
 * synchronous commitment are gathered into one error message. In threaded mode the commitment runs
 * after the dialog is disposed, and its failure text is not shown.
 */
package renvitec.dicom;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageAttrib;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import valroro.service.DcmImage;

/**
 * Sends images to a DICOM storage node: each image is stored (C-STORE from here, or through the
 * server when the node is set so), and when the node asks for storage commitment (AE attribute 4)
 * the commitment is requested for it, in the background when the node is set to the threaded mode
 * (AE attribute 26). The sent mark (image attribute 102) and the commitment result (103) are
 * saved with the image.
 */
public class DicomStorageDlg extends RxDialog {

    protected IRxApplication m_App;
    protected IImagingProxy m_ImagingProxy;
    protected CPatient m_CPatient;
    protected CUser m_CUser;
    protected CDicomAe m_StorageAE;
    protected String m_ClientAeTitle;
    protected LinkedList<CDecodedImage> m_Images;
    protected CStudy m_CStudy;
    protected MultiImageFrame m_ImageFrame;
    private JProgressBar m_Progress;

    public DicomStorageDlg(IRxApplication app, IImagingProxy iProxy, Component parent, CPatient patient, CUser user,
            CDicomAe storageAE, String clientAeTitle, LinkedList<CDecodedImage> images, CStudy study, boolean phone,
            MultiImageFrame imageFrame) {
        super(app.getMainFrame(), phone ? ResImg.L_SEND_TO_IPHONE : ResImg.L_DICOM_STORAGE, true, true);
        m_App = app;
        m_ImagingProxy = iProxy;
        m_CPatient = patient;
        m_CUser = user;
        m_StorageAE = storageAE;
        m_ClientAeTitle = clientAeTitle;
        // The list is copied, so the loop and the progress maximum do not depend on later changes
        // to the caller's list.
        m_Images = new LinkedList<CDecodedImage>(images);
        m_CStudy = study;
        m_ImageFrame = imageFrame;

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JLabel(storageAE.getAe().getAeTitle() + " (" + storageAE.getAe().getHostName() + ":"
                + storageAE.getAe().getPortNumber() + ")"));
        panel.add(PanelFactory.createFillerY());
        m_Progress = new JProgressBar(0, m_Images.size());
        m_Progress.setStringPainted(true);
        m_Progress.setString(ResBase.L_STORAGE_STATUS + ": 0 / " + m_Images.size());
        m_Progress.setPreferredSize(new Dimension(320, m_Progress.getPreferredSize().height));
        panel.add(m_Progress);
        getContentPane().add(panel);
        addOkCancelPanel();
        pack();
        setLocationRelativeTo(parent);
    }

    protected int getHelpCode() {
        return 0;
    }

    protected void onOK() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        DcmImage dcmImage = new DcmImage();
        StringBuilder failures = new StringBuilder();
        LinkedList<CDecodedImage> stored = new LinkedList<CDecodedImage>();
        int n = 0;
        for (CDecodedImage cdimage : m_Images) {
            // The snapshot is taken before storing, so updateImageAttrib receives the value as it
            // was together with the value storing left on the image.
            ImageAttrib before = copyAttrib(cdimage.getCImage(), 102);
            try {
                dcmImage.storeImage(m_App.getDicomProxy(), m_CUser.getPersonID(), m_CPatient, m_StorageAE, m_ClientAeTitle,
                        cdimage, true, m_CStudy, null);
                saveAttrib(cdimage.getCImage(), before, 102);
                stored.add(cdimage);
            } catch (Exception e) {
                // One failing image does not stop the others; each failure adds a line with the
                // image ID and the exception message.
                failures.append(cdimage.getImageID()).append(": ").append(e.getMessage()).append('\n');
            }
            m_Progress.setValue(++n);
            m_Progress.setString(ResBase.L_STORAGE_STATUS + ": " + n + " / " + m_Images.size());
            // Painted at once so the count advances visibly while this method is still running.
            m_Progress.paintImmediately(m_Progress.getVisibleRect());
        }
        // Commitment is asked for only when the AE has it enabled (value 1) and at least one image
        // was stored.
        if (m_StorageAE.getIntAttrib(CDicomAe.ATS_SC_ENABLED) == 1 && !stored.isEmpty()) {
            if (m_StorageAE.getIntAttrib(CDicomAe.ATS_SC_THREADED_MODE) == 1) {
                // A final reference is needed for the anonymous Runnable. The daemon thread does
                // not keep the JVM alive, and the string that commit returns is discarded there.
                final LinkedList<CDecodedImage> toCommit = stored;
                Thread committer = new Thread(new Runnable() {
                    public void run() {
                        commit(toCommit);
                    }
                }, "DicomStorageDlg commitment");
                committer.setDaemon(true);
                committer.start();
            } else {
                // Synchronous commitment failures join the storing failures, so a single dialog
                // reports both.
                failures.append(commit(stored));
            }
        }
        setCursor(Cursor.getDefaultCursor());
        if (failures.length() > 0) {
            // Any failure line, including one from commitment, makes the dialog return IDCANCEL,
            // even though other images were sent.
            m_ReturnValue = IDCANCEL;
            JOptionPane.showMessageDialog(this, failures.toString(), ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
        }
        dispose();
    }

    /** Requests storage commitment for the images; returns the failures, one line each. */
    private String commit(LinkedList<CDecodedImage> images) {
        StringBuilder failures = new StringBuilder();
        DcmImage dcmImage = new DcmImage();
        for (CDecodedImage cdimage : images) {
            ImageAttrib before = copyAttrib(cdimage.getCImage(), 103);
            // The attribute is saved whatever the status, since it records the commitment result
            // itself. Only a status other than 1 adds a failure line.
            int status = dcmImage.doStorageCommitment(m_App.getDicomProxy(), m_CUser.getPersonID(), m_StorageAE,
                    m_ClientAeTitle, cdimage, false);
            saveAttrib(cdimage.getCImage(), before, 103);
            if (status != 1) {
                failures.append(ResBase.L_COMMITMENT).append(' ').append(cdimage.getImageID()).append(": ")
                        .append(getCommitmentStatusText(status)).append('\n');
            }
        }
        return failures.toString();
    }

    /** The text of a storage commitment result: 1 success, otherwise the failure reason of PS3.4 J.3.3. */
    public static String getCommitmentStatusText(int status) {
        // For example, 0x0112 gives the no-such-object-instance text, and any value not listed,
        // such as 0, gives the unknown-failure text.
        switch (status) {
            case 1: return ResBase.T_SC_SUCCESS;
            case 0x0110: return ResBase.T_SC_PROCESSING_FAILURE;
            case 0x0112: return ResBase.T_SC_NO_SUCH_OBJECT_INSTANCE;
            case 0x0213: return ResBase.T_SC_RESOURCE_LIMITATION;
            case 0x0122: return ResBase.T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
            case 0x0119: return ResBase.T_SC_CLASS_INSTANCE_CONFLICT;
            case 0x0131: return ResBase.T_SC_DUPLICATE_TRANSACTION_UID;
            default: return ResBase.T_SC_UNKNOWN_FAILURE;
        }
    }

    /**
     * Returns null when the image has no attribute of that type; otherwise a new ImageAttrib built
     * from it, so the snapshot is not the image's own attribute object.
     */
    private static ImageAttrib copyAttrib(CImage cimage, int type) {
        ImageAttrib a = cimage.getAttrib(type);
        return a != null ? new ImageAttrib(a) : null;
    }

    /** Saves the image attribute that storing set, for an image kept in the database. */
    private void saveAttrib(CImage cimage, ImageAttrib before, int type) {
        ImageAttrib now = cimage.getAttrib(type);
        // Nothing is saved without a proxy, when the step left no attribute, or when the image ID
        // is not positive; before may still be null when an attribute now exists.
        if (m_ImagingProxy == null || now == null || cimage.getImageID() <= 0) {
            return;
        }
        try {
            ImageAttrib saved = m_ImagingProxy.updateImageAttrib(before, new ImageAttrib(now));
            if (saved != null) {
                // The attribute returned by the server replaces the one on the image. A failed
                // save is only printed and does not count as a failure of the dialog.
                cimage.replaceAttribute(saved);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
