package renvitec.module;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.Unit;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.cam.IRMIEventListener;
import renvitec.types.IImgLoaderListener;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import solmetra.types.CPatient;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {

    protected IImagingProxy m_ImagingProxy;
    protected Frame m_MainFrame;
    private Unit m_GarreRexUnit;
    protected CPatient m_CPatient;
    protected ImgLoader m_ImgContext;
    protected JPanel m_ToolBarPanel;
    protected JPanel m_UpperPanel;
    protected ImgOverviewPanel2 m_OverviewPanel;
    protected MainImageFrame m_ImageFrame;
    public IDentalRecordServices m_DentalRecordServices;

    IRMIEventListener m_RMIEventListener = null;
    public volatile boolean  m_IntraCamActive = false;
    volatile boolean  m_IntraCamLaunching = false;

    /**
     * Full-size images are fetched one by one, and the whole stack is added to the frame even if
     * some fetches fail.
     */
    private void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {
        boolean ok = true;
        for (CDecodedImage cdimage : cdimageStack) {
            if (!getFullSizedImage(cdimage)) {
                ok = false;
            }
        }
        m_ImageFrame.addImageToFrame(cdimageStack);
    }

    private void setImageEvaluations(ArrayList<CDecodedImage> images) {
        if (images != null && m_DentalRecordServices != null) {
            for (CDecodedImage cdimage : images) {
                String text = m_DentalRecordServices.getImageEvaluationAbbreviation(cdimage.getImageID(),
                        m_ImgContext.getCStudies());
                cdimage.setEvaluationText(text);
            }
        }
    }

    /**
     * Evaluation texts are fetched for image groups 1, 3, 7, 2 and 4 only; setImageEvaluations
     * skips a null group or a missing dental record service.
     */
    private void setImageEvaluations() {
        setImageEvaluations(m_ImgContext.getImages(1));
        setImageEvaluations(m_ImgContext.getImages(3));
        setImageEvaluations(m_ImgContext.getImages(7));
        setImageEvaluations(m_ImgContext.getImages(2));
        setImageEvaluations(m_ImgContext.getImages(4));
    }

    /**
     * Forwards dental unit events through RMI when a listener is registered,
     * otherwise handles camera activation and connection loss locally.
     */
    class GarreRexListener implements DentalUnitEventListener {
        public void eventReceived(DentalUnitEvent dentalUnitEvent) {
            // When an RMI listener is registered every event is forwarded and returns here, so
            // camera launch and connection-loss handling below run only without one.
            if (m_RMIEventListener != null) {
                try {
                    System.out.println("XRayModule:GarreRexListener:Sending DentalUnitEvent through RMI:"
                            + dentalUnitEvent.getType());
                    m_RMIEventListener.eventReceived(dentalUnitEvent.getSource(),
                            dentalUnitEvent.getType().getCode(), dentalUnitEvent.getValue(),
                            dentalUnitEvent.isUpdateEvent());
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
                return;
            }
            DentalUnitEvent.Types type = dentalUnitEvent.getType();
            switch (type) {
                case CAMERA_ACTIVATED:
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (m_CPatient != null) {
                                // Guards against starting a second capture while one is launching
                                // or active; both flags are volatile because they are also written
                                // off the event thread.
                                if (m_IntraCamActive || m_IntraCamLaunching) {
                                    System.out.println("XRayModule:GarreRexListener: intra cam already launching or currently active");
                                    return;
                                }
                                onCaptureCam();
                            }
                        }
                    });
                    break;
                case CONNECTION_LOST:
                    {
                        // On connection loss the listener detaches itself and the unit reference
                        // is cleared, so no further events from that unit reach this module.
                        if (m_GarreRexUnit != null) {
                            m_GarreRexUnit.removeEventListener(this);
                        }
                        m_GarreRexUnit = null;
                        RxLogWriter.writeLogMsg("Connection to dental unit lost", true);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    protected class ModuleAdapter extends ComponentAdapter {

        @Override
        public void componentResized(ComponentEvent e) {
            if (m_ImageFrame != null) {
            }
            // calculate new bounds
            int ho = m_OverviewPanel.getMinimumSize().height;
            Dimension size = getSize();
            Dimension lower = new Dimension(size.width, ho);
            Dimension upper = new Dimension(size.width, size.height - ho);
            m_UpperPanel.setBounds(0, 0, upper.width, upper.height);
            m_OverviewPanel.setBounds(0, upper.height, lower.width, lower.height);
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            System.out.println("XRayModule / Component Moved");
        }
    }

    private void startImageLoader(final boolean refresh) {
        // The toolbar stays hidden while loading and is shown again on every exit path of the
        // loader thread, success, failure or patient mismatch.
        m_ToolBarPanel.setVisible(false);
        // local variables required for the immediately executed Runnable class
        final boolean bRefresh = refresh;
        // The patient is captured now so that a later change of m_CPatient does not alter which
        // patient this load is for; with no patient nothing is loaded and the toolbar stays
        // hidden.
        final CPatient patientToLoad = m_CPatient; 
        if (patientToLoad == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageLoaderThread loaderThread = new ImageLoaderThread(patientToLoad, bRefresh);
                    loaderThread.start();
                } catch (Throwable e) {
                    RxLogWriter.writeLogMsg("Failed to create image loader thread", e);
                    RxLogWriter.writeAllStackTraces();
                }
            }
        });
    }

    /**
	 * Start the imageloader in another thread to avoid blocking the GUI
     */
    private class ImageLoaderThread extends Thread implements IImgLoaderListener {
		private ImgLoader m_ImgLoader;
        private ProgressMonitor m_ProgressMonitor;
        private boolean m_Refresh;

        ImageLoaderThread(CPatient cpatient, boolean refresh) {
            super("ImageLoaderThread " + RxTimeTools.getDateTimeString() );
            m_ImgLoader = new ImgLoader( cpatient );
            // Loading is initialised in the constructor, which runs on the event thread before the
            // loader thread starts.
            m_ImgLoader.initLoading();
            m_Refresh = refresh;
            setPriority(NORM_PRIORITY);
        }

        /**
         * @param nImg 
         */
        @Override
        public void setNumImages(int nImg) {
            // No progress monitor is made for zero images, so setNumImagesLoaded then only
            // refreshes the overview previews.
            if (nImg > 0) {
                m_ProgressMonitor = new ProgressMonitor( getMainPanel(), ResImg.L_LOADING_IMAGES, ResImg.L_PLEASE_WAIT, 0, nImg );
            }
        }

        /**
         * @param nLoaded 
         */
        @Override
        public void setNumImagesLoaded(int nLoaded) {
            if (m_ProgressMonitor != null) {
                m_ProgressMonitor.setProgress( nLoaded );
            }
            m_OverviewPanel.previewImages(m_ImgLoader);
        }

        @Override
        public void run() {
            int nPatientID = m_ImgLoader.getPatientID();
            try {
                m_ImgLoader.loadImages( m_ImagingProxy, this, m_Refresh );
            } catch (Throwable ex) {
                // On failure the partly loaded context is still adopted for the current patient,
                // so later calls see this loader rather than the previous patient's images.
                if( (m_CPatient != null) && (nPatientID == m_CPatient.getPersonID()) ) {
                    m_ImgContext = m_ImgLoader;
                }
                final Frame frame = m_MainFrame;
                ex.printStackTrace(System.out);
                m_ToolBarPanel.setVisible(true);
                JOptionPane.showMessageDialog(frame, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                return;
            } 
            // Results are adopted only if the same patient is still selected; otherwise only the
            // toolbar is restored and the loaded images are dropped.
            if( (m_CPatient != null) && (nPatientID == m_CPatient.getPersonID()) ) {
                m_ImgContext = m_ImgLoader;
                setImageEvaluations();
                // Overview and toolbar updates run on the event dispatch thread; evaluations above
                // are fetched on the loader thread so the remote calls do not block the GUI.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
						boolean resetImageFrame = true;
                        setOverviewImages(true);
                        m_ToolBarPanel.setVisible(true);
                        notifyImageLoadListeners(m_ImgLoader);
                    }
                });
            } else {
                m_ToolBarPanel.setVisible(true);
            }
        }
    }

}
