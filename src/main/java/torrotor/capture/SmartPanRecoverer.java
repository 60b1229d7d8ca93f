/*
 * Fetches the panoramic image files of one frameset from the configured reco host, reprocesses
 * them through the didapi services and inserts them as images of a patient. startRecovery checks
 * the configuration, opens a progress monitor and runs recover on a new thread. recover lists the
 * files and builds a temp folder. It fetches and converts the metadata once, then for each sorted
 * image file fetches it, places the metadata copy beside it, reprocesses it, builds an image, tags
 * it and saves it. m_params, m_curLayer and m_SmartPanUID are reset per run and carried from image
 * to image, so the images of one run share a UID and get consecutive layer numbers. Cancel is
 * checked between steps, monitor updates go through invokeLater, and the temp folder is deleted
 * when recover ends.
 */
package torrotor.capture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;

import belsatec.res.img.ResImg;

import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiTools;

import torrotor.res.ResImg3D;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;

/**
 * Recovers smartpan images from reco host
 *
 */
public class SmartPanRecoverer
{
    /**
     * Collaborators and the reco host address come from the constructor. An empty host or a
     * negative port makes startRecovery refuse to run.
     */
    NorreVia m_NORREVIA;
    IImagingServices m_didapiServices;
    IImagingProxy m_ImagingProxy;
    JComponent m_parent;
    String m_host;
    int m_port;
    
    /**
     * Temp folder of the current run, ending in a separator so file names are appended directly.
     * recover deletes it when it finishes.
     */
    private String m_basePath;
    /**
     * Volatile because the calling thread reads it while the worker thread writes it.
     */
    private volatile boolean m_recoveryInProgress = false;
    private int m_wsId;
    
    /**
     * Per-run state, reset in startRecovery and advanced by addParameters for each image.
     */
    private LinkedList<ImageParam> m_params = null;
    private int m_curLayer = 0;
    private String m_SmartPanUID = null;

    
    /**
     * Constructor
     * @param norreVia
     * @param didapi
     * @param imagingProxy
     * @param parent
     * @param host
     * @param port
     * @param workStationId
     */
    public SmartPanRecoverer(NorreVia norreVia, IImagingServices didapi, IImagingProxy imagingProxy, JComponent parent, String host, int port, int workStationId)
    {
        m_NORREVIA = norreVia;
        m_didapiServices = didapi;
        m_ImagingProxy = imagingProxy;
        m_host = host;
        m_port = port;
        m_parent = parent;
        m_wsId = workStationId;
    }

    
    /**
     * Created anew for each run in startRecovery. It is closed by recover's cleanup or by
     * showErrMessage.
     */
    private ProgressMonitor m_progMon;
    
    // progress monitor values
    private static final int MIN_PROGRESS = 0;
    private static final int MAX_PROGRESS = 100;

    /**
     * The progress scale runs 0–100: 1 at start, 10 once the file list and metadata are ready,
     * then up to 90 more split evenly among the images.
     */
    private static final int STARTED = 1;
    private static final int INIT_DONE = 10;
    private static final int IMAGES_MAX_PROGRESS = 90;
    
    /**
     * Last progress value sent. It is written on the worker thread and is the base for the next
     * increment.
     */
    private int m_curProgress = 0;
    
    
    /**
     * Main entry point
     */
    public void startRecovery(final String frameSetId, final int operatorId, final CPatient patient, final boolean isPregnant)
    {
        // This flag is set before the worker thread starts, so a second call is refused here.
        if (m_recoveryInProgress)
        {
            JOptionPane.showMessageDialog(m_parent, ResImg3D.MSG_RECOVERY_ALREADY_IN_PROGRESS, null, JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        
        // A port of 0 passes this check; only a negative port is rejected.
        if ( (m_host == null) || (m_host.length() == 0) || (m_port < 0))
        {
            JOptionPane.showMessageDialog(m_parent, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Checked up front because reprocessing and the image parameters both come from the didapi
        // services.
        boolean didapiOk = false;
        if (m_didapiServices != null)
        {
            didapiOk = m_didapiServices.isDidapiAvailable();
        }
        
        if (!didapiOk)
        {
            JOptionPane.showMessageDialog(m_parent, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE); // ERROR
            return;
        }


        m_recoveryInProgress = true;

        // Zero delays make the monitor appear at once instead of after ProgressMonitor's default
        // waiting time.
        m_progMon = new ProgressMonitor(m_parent, "", ResImg3D.MSG_SMARTPAN_RECOVERY_IN_PROGRESS, MIN_PROGRESS, MAX_PROGRESS);
        m_progMon.setMillisToDecideToPopup(0);
        m_progMon.setMillisToPopup(0);
        m_progMon.setProgress(STARTED);
        
        RxLogWriter.writeLogMsg("SmartPanRecoverer: starting smartpan recovery for frameset: " + frameSetId);

        
        // Cleared so that layer numbers, the UID and cached parameters from an earlier run cannot
        // carry into this one.
        m_params = null;
        m_curLayer = 0;
        m_SmartPanUID = null;

        
        // recover runs off the calling thread and reports its own failures through showErrMessage.
        // The thread therefore only refreshes the image list on success, and logs any exception
        // that escapes.
        Thread t  = new Thread( new Runnable()
        {
            public void run()
            {
                try
                {
                    m_recoveryInProgress = true;
                    
                    boolean success = recover(frameSetId, operatorId, patient, isPregnant);
                    
                    m_recoveryInProgress = false;
                    
                    if (success)
                    {
                        m_didapiServices.refreshImageListAndChangeModule();
                    }
                }
                catch (Exception e)
                {
                    RxLogWriter.writeLogMsg("SmartPanRecoverer: exception in recovery thread!: ", e);
                }
            }
            
        });
        t.start();
    }

    
    /**
     * Returns false when no monitor exists.
     */
    private boolean isCanceled()
    {
        boolean canceled = false;
        if (m_progMon != null)
        {
            canceled = m_progMon.isCanceled();
        }
        return canceled;
    }
    
    
    /**
     * Queued with invokeLater because the worker thread calls it. The monitor is closed before the
     * error dialog is shown.
     */
    private void showErrMessage(final String msg)
    {
        // run in event dispatch thread
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                if (m_progMon != null)
                {
                    m_progMon.close();
                }
                
                String title = ResImg3D.T_RECOVERY_FAILED;
                JOptionPane.showMessageDialog(m_parent, msg, title, JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    
    /**
     * Update prog mon value and recovery progress variable
     * @param progress
     */
    private void updateProgMon(final int progress)
    {
        // m_curProgress is set at once on the calling thread so the next increment builds on it.
        // The monitor update itself is queued to the event thread.
        m_curProgress = progress;
        
        // run in event dispatch thread
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                if (m_progMon != null)
                {
                    m_progMon.setProgress(progress);
                }
            }
        });
    }
    

    /**
     * Do recovery
     * @param id
     * @param operatorId
     * @param patient
     * @param isPregnant
     */
    public boolean recover(String id, int operatorId, CPatient patient, boolean isPregnant)
    {
        // Each failure shows a message and returns false. The finally block closes the monitor and
        // deletes the temp folder on every path, including success, by which time each image's
        // bytes have been passed to insertImage.
        boolean success = false;
        
        try
        {
            // A null or empty list from the host counts as "no images".
            String[] files = m_NORREVIA.getFileListForFrameSet(m_host, m_port, id);
            if ( (files == null) || (files.length ==0) )
            {
                showErrMessage(ResImg3D.MSG_NO_IMAGES_FOR_FRAMESET);
                return false;
            }

            if (isCanceled())
            {
                showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
                return false;
            }
            
            
         // init target folder
            m_basePath = initTargetFolder(id);

            // The metadata is fetched and converted once per run and then copied next to every
            // image file.
            File metadata = getMetadata(m_basePath, id);
            if (metadata == null)
            {
                showErrMessage(ResImg3D.MSG_COULDNT_GET_IMG_PARAMS);
                return false;
            }
            
            
            if (isCanceled())
            {
                showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
                return false;
            }

            
            // separate images from list of files
            ArrayList<String> imgFiles = m_NORREVIA.parseSmartPanImagesFromFileList(files);
            if (imgFiles.size() == 0)
            {
                showErrMessage(ResImg3D.MSG_NO_IMAGES_FOR_FRAMESET);
                return false;
            }
 
            // sortImagesByLayer always returns 1, so layer numbers start at 1.
            updateProgMon(INIT_DONE);
            
            // sort images by file name
            m_curLayer = sortImagesByLayer(imgFiles);
            
            
            // get image format from didapi
            short deviceType = 1;
            // Queries device type 1. A format[0] of 1 selects jpg and anything else tif, and
            // format[1] is passed to reprocessing as a short.
            int[] imgFormat = DidapiCaptureDlg.getImageFormat(deviceType);
            String suffix = (imgFormat[0] == 1) ? "jpg" : "tif";

            
            int index = 0;
            // Integer division: 4 images give 22 each, reaching 98. More than 90 images give 0 per
            // image, so the bar stays at 10.
            int progressPerImage = IMAGES_MAX_PROGRESS / imgFiles.size();

            
            for (String img : imgFiles)
            {
                if (isCanceled())
                {
                    showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
                    return false;
                }

                
                // File names from the host are appended to the base path. A name that resolves
                // outside it, such as "../x.raw", is rejected before anything is fetched.
                // isInsideFolder can throw IOException, which the outer catch handles.
                String rawTargetPath = m_basePath + img;
                if (!isInsideFolder(m_basePath, rawTargetPath))
                {
                    RxLogWriter.writeLogMsg("SmartPanRecoverer: image file name outside target folder: " + img);
                    showErrMessage(ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC);
                    return false;
                }
                boolean suc = m_NORREVIA.fetchSmartPanFile(m_host, m_port, img, id, rawTargetPath);
                if (!suc)
                {
                    showErrMessage(ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC);
                    return false;
                }
                
                if (isCanceled())
                {
                    showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
                    return false;
                }
                
                // copy img metadata
                File metadataCopy = new File(rawTargetPath + ".txt");
                // There is one copy per image, named after the raw file plus ".txt", for example
                // pan1.raw.txt.
                FileTools.copyFile(metadata, metadataCopy);
                
                // reprocess
                String processedImgPath = m_basePath + "processed" + index + "." + suffix;
                // Processed files are numbered from 0 in sorted order, giving processed0.tif,
                // processed1.tif and so on.
                index++;
                
            
                int result = m_didapiServices.applyImageReprocessing(rawTargetPath, processedImgPath, (short)imgFormat[1]);
                if (result != 1) // DIDAPI_SUCCESS 
                {
                    // The message includes the didapi result code.
                    showErrMessage(ResImg3D.MSG_FAILED_TO_REPROCESS_IMG + "\n\n" + ResImg.L_DIDAPI_CODE + ":" + result);
                    return false;
                }


                if (isCanceled())
                {
                    showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
                    return false;
                }

                
                // -- add image --
                CImage image = createCImage(processedImgPath, suffix, patient, operatorId);
                // If createCImage returned null, the image is skipped without an error message and
                // progress still advances.
                if (image != null)
                {
                   addParameters(image, operatorId, isPregnant);
                   addProcessing(image);
                    
                   // saveCImage throws on failure, which ends the loop through the outer catch.
                   saveCImage(image, patient);
                }
                
                // update progress
                updateProgMon(m_curProgress + progressPerImage);
            }
            
            
            success = true;
        }
        catch (Exception ex)
        {
            // This catches the IOException from isInsideFolder and the RuntimeException from
            // saveCImage. It returns false without showing a further message; saveCImage has
            // already queued its own.
            RxLogWriter.writeLogMsg("Img3DModule: failed to refetch Smartpan images", ex);
        }
        finally
        {
            // cleanup
            if (m_progMon != null)
            {
                m_progMon.close();
            }
            
            if (m_basePath != null)
            {
                // Removes the fetched raw files, the metadata copies and the processed files.
                FileTools.deleteAllFiles(new File(m_basePath));
            }
        }

        return success;
    }
    
    
    /**
     * Sort images by file name
     * @param imgFiles
     * @return first layer number
     */
    private int sortImagesByLayer(ArrayList<String> imgFiles)
    {
        // Plain String.compareTo order, so "pan10" sorts before "pan2".
        Collections.sort(imgFiles, new Comparator<String>()
        {
            public int compare(String str1, String str2)
            {
                return str1.compareTo(str2); 
            }
        });

        // running number starting from # 1
        return 1;
    }
    

    /**
     * Inserts the image with no study and returnData false. The image returned by insertImage
     * replaces img, and the caller ignores it. Errors are logged and shown, then rethrown
     * unchecked so that recover stops.
     */
    private CImage saveCImage(CImage img, CPatient patient)
    {
        try
        {
            CStudy study = null;
            boolean returnData = false;

            img = m_ImagingProxy.insertImage(patient, study, img, img.getArrImage(), m_wsId, returnData);
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("SmartPanRecoverer: saveCImage: ", e);
            showErrMessage(ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e);
            throw new RuntimeException(e);
        }
        return img;
    }


    /**
     * Any exception, such as a null patient or an unreadable processed file, is logged and makes
     * the method return null.
     */
    private CImage createCImage(String processedImgPath, String suffix, CPatient patient, int operatorId)
    {
        CImage img = null;
        
        try
        {
            ImageInfo info = new ImageInfo();
            info.setImageFormat(suffix);
            info.setPatientID(patient.getPersonID());
            info.setOperatorID(operatorId);
            info.setUpdatedBy(operatorId);
            info.setImageSource(1);

            
            info.setImageType(1); // long image

            info.setPixelSize(127);

            // Setting 110 supplies the bit depth, defaulting to 16 when unset. Pixel size 127
            // matches the nPixelSizeH/V lines that RecoveryTools writes into the metadata.
            short bitDepth = (short) RxSettings.getGN(110, 16);
            info.setBitDepth(bitDepth);

            byte[] data = FileTools.readAsBytes(processedImgPath);
            img = new CImage(info, data);            
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("SmartPanRecoverer: createCImage: ", e);
        }
        
        return img;
    }


    private void addParameters(CImage img, int operatorId, boolean isPregnant)
    {
        if (isPregnant)
        {
            img.replaceAttribute(CImage.AT_IS_PATIENT_PREGNANT, 1);
        }
        
        img.replaceAttribute(CImage.AT_OPERATOR_ID, operatorId);


        // add layer number to image info 
        img.replaceAttribute(170, m_curLayer);
        // With the start value of 1, successive images get layers 1, 2, 3 and so on. The UID below
        // is generated only once per run and shared by all its images.
        m_curLayer++;
        
        
        if (m_SmartPanUID == null)
        {
            m_SmartPanUID = DicomTools.generateUID(1);
        }
        
        img.replaceAttribute(171, m_SmartPanUID);

        
        // params
        if (m_params == null)
        {
            // The first image of a run gets the full list from didapi, including param 107. Every
            // later image gets the cached list, which leaves out 107.
            LinkedList<ImageParam> allParams = m_didapiServices.getParamsFromDidapi();
            img.setImageParams(allParams);
            
            // store params for the following images, leaving out param 107
            m_params = new LinkedList<ImageParam>();
            for (ImageParam par : allParams)
            {
                if (par.getParamNumber() != 107)
                {
                    m_params.add(par);
                }
            }

        }
        else
        {
            img.setImageParams(m_params);
        }        
    }



    /**
     * recover calls this after addParameters, so the image already carries its parameters when the
     * bitewing check runs. The check chooses between the two sets of preprocessing operations.
     */
    private void addProcessing(CImage img)
    {
        ImageInfo imageInfo = img.getImageInfo();
        boolean isBitewing = DidapiTools.isBitewingProgram(img);
            
        if (isBitewing)
        {
            imageInfo.setImageSubType(20);
            ImageTools.addPreprocessOp(img, 155, 156, 157, 158, 159);
        }
        else
        {
            ImageTools.addPreprocessOp(img, 116, 117, 118, 119, 120);
        }
    }
    
    
    
    /**
     * Returns true if path resolves to a location below the given folder
     */
    private static boolean isInsideFolder(String folderPath, String path) throws IOException
    {
        // Canonical paths resolve ".." and links. The separator is added so a base of "/tmp/ab"
        // does not accept "/tmp/abc/x".
        String base = new File(folderPath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
    
    
    /**
     * Create and return base target path
     * @param id
     * @return
     */
    private String initTargetFolder(String id)
    {
        // Deletes anything left from an earlier run with the same id, then recreates the folder.
        // The returned path ends with a separator.
        String tempPath = FileTools.getTempDir() + id + File.separator;
        
        File folder = new File(tempPath);
        
        // clear temp folder
        FileTools.deleteAllFiles(folder);
        
        folder.mkdirs();
        return tempPath;
    }
    
    
    /**
     * Returns metadata file in didapi format, null on error
     * @param targetPath
     * @return
     */
    private File getMetadata(String targetPath, String id)
    {        
        // The returned file is the shifted .txt copy; the unshifted didapiMetadata file stays
        // beside it. A failed fetch or conversion, or any exception, gives null, and the failures
        // are logged.
        File retMetadata = null;

        // Fetch metadata
        String recoMetadataPath = targetPath + "metadata";
        
        try
        {
            // The host's file named "metadata" is stored as targetPath + "metadata".
            boolean success = m_NORREVIA.fetchSmartPanFile(m_host, m_port, "metadata", id, recoMetadataPath);
            if (success)
            {
                // Convert metadata to DIDAPI format
                String didapiDataPath = targetPath + "didapiMetadata";
                success = RecoveryTools.convertMetadataFileToDidapiFormat(recoMetadataPath, didapiDataPath);
                if (success)
                {                
                    //encrypt metadata file (didapi requirement)
                    String cryptedPath = didapiDataPath + ".txt";                
                    File cryptedMetadata = new File(cryptedPath);
                    FileTools.copyFile(new File(didapiDataPath), cryptedMetadata);
                    
                    RecoveryTools.encryptMetadataFile(cryptedPath);
                    retMetadata = cryptedMetadata;
                }
                else
                {
                    RxLogWriter.writeLogMsg("SmartPanRecoverer: could not convert metadata to didapi format");
                }
            }
        }
        catch (Exception ex)
        {
            RxLogWriter.writeLogMsg("SmartPanRecoverer: getMetadata for id: " + id, ex);
        }

        return retMetadata;
    }
}
