/*
 * Runs a standalone 3D image viewer: it reads command-line switches, builds a maximized frame
 * around an Img3DViewerModule, and, when an ini= file is given, either runs a CBCT capture dialog
 * or loads a DICOM volume. The constructor sets flags, and readConfig fills the image path, the
 * reconstruction host, the patient and the image attributes. captureImage and the background
 * loader then read those fields, so readConfig must run first. readConfig also needs the frame to
 * exist, since it parents its dialogs on it and may retitle it. Public methods open a DICOM file
 * or DICOMDIR chosen by the user, or show an image handed in.
 */
package torrotor.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDirectory;

import norrevia.NorreVia;

import belsatec.uikit.RenderInit;
import belsatec.uikit.UITools;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.module.Img3DViewerModule;
import torrotor.res.ResImg3D;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import belsatec.imodule.IRxViewer;
import belsatec.imodule.RxApplicationAdapter;
import obrera.tools.LicenseFile;
import obrera.types.CLicense;
import obrera.types.ILicense;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

public class P3DViewer implements IRxViewer {

    private JFrame m_MainFrame;

    private Img3DViewerModule m_Module;

    private NorreVia m_NORREVIA;

    /**
     * Set by readConfig when the config Mode starts with "Acq"; it selects capture instead of
     * loading m_ImagePath.
     */
    private boolean m_Capture;

    /**
     * True when 3D rendering is off, either from a -no3d switch or because the render engine
     * failed to start; the module adapter reports its negation.
     */
    private boolean m_No3D;

    private boolean m_New3D;

    private String m_ConfigFileName;

    /**
     * Taken from an img= argument; nothing in this class reads it afterwards.
     */
    private String m_FirstImage;

    /**
     * Serves both as the DICOM file loaded at startup and as the target for a captured image; it
     * also seeds the file choosers' start directory.
     */
    private String m_ImagePath;

    private String m_RecHostName;

    /**
     * Kept at 5000 when the config gives no RecPort or one that does not parse.
     */
    private int m_RecPort = 5000;

    private String m_WindowTitle;

    private Person m_Person;

    /**
     * Attributes copied from the config's UIDs and series number, applied to a captured image
     * before it is saved.
     */
    private LinkedList<ImageAttrib> m_ImageAttribs;

    private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * Stays null when no usable license was read; startup continues either way.
     */
    public static ILicense m_License;

    /**
     * Rendering quality 0, 1 or 2 for low, normal or high; it is static, so it is set before any
     * module exists and is not tied to one instance.
     */
    public static int m_RendQuality = 1;


    /**
     * Constructor.
     *
     * @param args command line arguments
     */
    public P3DViewer(String[] args) {

        if (args != null) {

            for (int n = 0; n < args.length; n++) {

                // Prefix checks are case-sensitive; "ini=C:\cfg.ini" yields "C:\cfg.ini" after the
                // four-character prefix is dropped.
                if (args[n].startsWith("ini=")) {
                    m_ConfigFileName = args[n].substring(4);
                } else if (args[n].startsWith("img=")) {
                    m_FirstImage = args[n].substring(4);
                }
                // The match is case-insensitive and may fall anywhere in the argument, so "x-NO3D"
                // also turns 3D off.
                if (args[n].toLowerCase().indexOf("-no3d") >= 0) {
                    m_No3D = true;
                }
                // Because quality= sits in the else branch, an argument that contains -new3d is
                // never checked for a quality setting.
                if (args[n].toLowerCase().indexOf("-new3d") >= 0) {
                    m_New3D = true;
                }
                else if (args[n].startsWith("quality=")) {
                    // Only the start of the value counts, ignoring case: "quality=HighRes" gives
                    // 2, and an unknown value leaves the current setting, 1 by default.
                    if (args[n].substring(8).toLowerCase().startsWith("low")) {
                        m_RendQuality  = 0;
                    }
                    if (args[n].substring(8).toLowerCase().startsWith("normal")) {
                        m_RendQuality  = 1;
                    }
                    if (args[n].substring(8).toLowerCase().startsWith("high")) {
                        m_RendQuality  = 2;
                    }
                }
            }
        }
    }

    /**
     * Create view programmatically.
     *
     * @throws Exception
     */
    private void createAndShowGUI() throws Exception {

        UITools.setRomexisLookAndFeel();

        // The small modes are independent: a 1366x768 screen is wide enough, so only small Y mode
        // is switched on.
        Dimension scrd = UITools.getScreenSize(m_MainFrame);
        if (scrd.width < 1280) {
            UITools.setSmallXMode(true);
        }
        if (scrd.height < 1024) {
            UITools.setSmallYMode(true);
        }

        /***************************READ LICENSE**************************************/
        File licenseRaw = new File("pm3dviewer.lic");
        String emsg = "";
        // A missing file or a failed read only records a message; the viewer starts either way.
        if(licenseRaw.exists()){
            LicenseFile licenseFile = new LicenseFile(licenseRaw);
            try {
                m_License = licenseFile.read();
            } catch (Exception e) {
                emsg =  e.getLocalizedMessage();
            }
        }
        else{
            emsg =  "File does not exist (" + (new File(".")).getCanonicalPath() +"\\PM3DViewer.lic).";
        }
        // A license with an ID of zero or less counts as absent, so later checks only need to test
        // m_License for null.
        if(m_License == null || ((CLicense) m_License).getLicense().getLicenseID() <= 0){
            System.out.println("Unable To Obtain License to Start Planmeca Viewer.\n" + emsg);
            m_License = null;
        }

        // The frame must exist before readConfig, captureImage or readDicomImage run, since their
        // dialogs use it as parent and title source.
        m_MainFrame = new JFrame("Planmeca 3D Viewer " + new RomexisVersion());

        m_MainFrame.addWindowListener(new RxWAdapter());

        m_MainFrame.setIconImage(ResImg3D.loadIcon("romexis_icon_s.png").getImage());

        Container contentPane = m_MainFrame.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.X_AXIS));

        // The shared 3D canvases are made once, as the viewer start does; without a working 3D
        // engine the viewer runs without 3D.
        if (!m_No3D && !new RenderInit().init(0)) {
            m_No3D = true;
        }

        m_Module = new Img3DViewerModule(this);
        m_Module.initModule(new RxApplicationAdapter() {
            public JFrame getMainFrame() {
                return m_MainFrame;
            }
            public boolean isRenderingEnabled() {
                return !m_No3D;
            }
            public boolean isNewRenderingEnabled() {
                return m_New3D;
            }
            // Every licensing query gets false, so the module sees no extra licensed features.
            public boolean isModuleOrFeatureLicensed(int nCode) {
                return false;
            }
        });
        // The module's panels place themselves on the screen of the main frame, so it shows first.
        m_MainFrame.setVisible(true);
        m_Module.createUI();
        contentPane.add(m_Module);

        // Starts the module with no image, an empty view until a file is loaded or captured.
        m_Module.setCImage(null, false);

        //Display the window.
        m_MainFrame.pack();

        m_MainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);

        // Queued after pack and maximize, so it runs only after the current event finishes; it
        // shows the frame again and resets the empty image once the maximized size is in effect.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_MainFrame.setVisible(true);
                m_Module.setCImage(null, false);
            }
        });

        m_MainFrame.setVisible(true);

        // Without an ini= argument the viewer stays empty and waits for the user to open a file;
        // the boolean from readConfig is not checked.
        if (m_ConfigFileName != null) {
            readConfig();
            if (m_Capture) {
                // The capture log goes to the temp directory; a failure to open it is only
                // printed, and capture goes on.
                String path = FileTools.getTempDir();
                path += "PM3DViewer.log";
                try {
                    RxLogWriter.openLogFile(path);
                } catch (Throwable e) {
                    System.out.println("Failed to open log file\n" + path + "\n" + e);
                }
                captureImage();
            }
            else if (m_ImagePath != null) {
                m_Module.m_ImageController.resetCursor();
                m_MainFrame.getContentPane().setCursor(WAIT_CURSOR);

                // Reading runs on a separate thread so the event thread stays free. The decoded
                // image is passed back through invokeLater, and the cursor is restored in finally
                // whether or not the read succeeded.
                System.gc();
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            final CImage cimage = readDicomImage(m_ImagePath);
                            if (cimage != null) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        m_Module.setCImage(cimage, false);
                                    }
                                });
                            }
                        }
                        catch (Throwable e) {
                            System.out.println("Failed to read image " + m_ImagePath);
                        }
                        finally {
                            m_MainFrame.getContentPane().setCursor(DEFAULT_CURSOR);
                        }
                    }
                };

                // One step below the current thread's priority, but never under MIN_PRIORITY: a
                // priority of 6 gives 5, and 1 stays 1.
                thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
                thread.start();
            }
        }
    }

    /**
     * Read the configuration file.
     *
     * @return
     */
    private boolean readConfig() {

        try {

             File file = new File(m_ConfigFileName);
             if (!file.exists()) {
                 JOptionPane.showMessageDialog(
                     m_MainFrame,
                     ResImg3D.MSG_CONFIG_FILE_NOT_FOUND + " " + m_ConfigFileName,
                     m_MainFrame.getTitle(),
                     JOptionPane.WARNING_MESSAGE);
                 return false;
             }

             FileInputStream fis = new FileInputStream(file);
             ResourceBundle bundle = new PropertyResourceBundle(fis);

             // OutputImageFileName takes precedence; InputImageFileName is used only when the
             // output key is absent.
             m_ImagePath = getRes(bundle, "OutputImageFileName");
             if (m_ImagePath == null) {
                 m_ImagePath = getRes(bundle, "InputImageFileName");
             }

             m_WindowTitle = getRes(bundle, "WindowTitle");
             if (m_WindowTitle != null)
                 m_MainFrame.setTitle(m_WindowTitle + "  " + new RomexisVersion());

             m_RecHostName = getRes(bundle, "RecHostName");
             String port = getRes(bundle, "RecPort");
             // A value that does not parse is reported on the console and leaves m_RecPort at its
             // earlier value.
             if (port != null && port.length() > 0) {
                 try {
                     m_RecPort = Integer.parseInt(port);
                 }
                 catch (Throwable e) {
                     System.out.println("Invalid value for rec port " + port);
                 }
             }

             m_Person = new Person();
             m_Person.setExternalID(getRes(bundle, "PatientID"));
             m_Person.setLastName(getRes(bundle, "PatientsLastName"));
             m_Person.setFirstName(getRes(bundle, "PatientsFirstName"));
             m_Person.setSecondName(getRes(bundle, "PatientsMiddleInitial"));

             String birthDate = getRes(bundle, "BirthDate");
             // The date is stored as one integer, so "19800101" becomes 19800101; a non-numeric
             // value leaves the birth date unset.
             if (birthDate != null && birthDate.length() > 0) {
                 try {
                     m_Person.setDateOfBirth(Integer.valueOf(birthDate));
                 }
                 catch (Throwable e) {
                     System.out.println("invalid date of birth format " + birthDate);
                 }
             }

             m_Person.setGender(getRes(bundle, "Sex"));

             // A throwaway CImage is used only to build the attribute list; absent keys add
             // nothing.
             ImageInfo imageInfo = new ImageInfo();
             CImage cimage = new CImage(imageInfo, null);
             String imageInstanceUID = getRes(bundle, "ImageInstanceUID");
             if (imageInstanceUID != null)
                 cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, imageInstanceUID);

             String studyInstanceUID = getRes(bundle, "StudyInstanceUID");
             if (studyInstanceUID != null)
                 cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyInstanceUID);

             String seriesInstanceUID = getRes(bundle, "SeriesInstanceUID");
             if (seriesInstanceUID != null)
                 cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);

             String seriesNumber = getRes(bundle, "SeriesNumber");
             if (seriesNumber != null)
                 cimage.replaceAttribute(CImage.AT_SERIES_NUMBER, seriesNumber);

             m_ImageAttribs = cimage.getAttributes();

             String mode = getRes(bundle, "Mode");
             // Any value starting with "Acq", such as "Acquisition", selects capture; the check is
             // case-sensitive.
             if (mode != null && mode.startsWith("Acq")) {
                 m_Capture = true;
             }

        }
        catch (Throwable e) {
             // Any failure, including a malformed properties file, ends here, and the fields set
             // before it keep their values.
             JOptionPane.showMessageDialog(
                 m_MainFrame,
                 ResImg3D.MSG_FAILED_PROCESS_CONFIG_FILE + " " + m_ConfigFileName  + "\n" + e,
                 m_MainFrame.getTitle(),
                 JOptionPane.WARNING_MESSAGE);
             return false;
         }

         return true;
    }

    /**
     * Capture cbct image.
     */
    private void captureImage() {

        // Capture cannot contact the reconstruction host without a name, so it warns and returns
        // with the viewer empty.
        if (m_RecHostName == null) {
            showMessageDlg(ResImg3D.MSG_REC_PC_HOSTNAME_NOT_AVAILABLE, JOptionPane.WARNING_MESSAGE);
            return;
        }

        IImagingProxy imagingProxy = null;

        int clientWsID = 0;
        CUser cuser = null;
        // The patient comes only from the config values; there is no user, worklist entry, imaging
        // proxy or parent component.
        CPatient cpatient = new CPatient(m_Person, null);
        m_NORREVIA = new NorreVia(null);
        CWorklistEntry wlEntry = null;
        boolean artefactElim = false;
        Component parent = null;

        CBCTCaptureDlg captureDlg =
            new CBCTCaptureDlg(
                 m_MainFrame,
                 parent,
                 null,
                 m_NORREVIA,
                 imagingProxy,
                 m_RecHostName,
                 m_RecPort,
                 cpatient,
                 cuser,
                 wlEntry,
                 clientWsID,
                 artefactElim,
                 null,
                 null,
                 false,
                 false
                 );

        if (m_WindowTitle != null)
            captureDlg.setTitle(m_WindowTitle);

        captureDlg.setVisible(true);

        // A non-zero return value ends the whole process with status 0, so nothing is saved; only
        // zero goes on to fetch the saved image.
        int ret = captureDlg.getReturnValue();

        if (ret != 0) {
            System.exit(0);
        }

        CImage cimage = captureDlg.getSavedImage();

        if (cimage != null) {
            /* replace properties like series and image instance UID */
            if (m_ImageAttribs != null) {
                // Each attribute is written by the first kind that holds a value: a non-null
                // string, then a non-zero int, then a non-zero double. An attribute with all three
                // empty or zero is skipped.
                for (ImageAttrib attrib : m_ImageAttribs) {
                    if (attrib.getStringValue() != null)
                        cimage.replaceAttribute(attrib.getAttribType(), attrib.getStringValue());
                    else if (attrib.getIntValue() != 0)
                        cimage.replaceAttribute(attrib.getAttribType(), attrib.getIntValue());
                    else if (attrib.getDoubleValue() != 0)
                        cimage.replaceAttribute(attrib.getAttribType(), attrib.getDoubleValue());
                 }
            }

            boolean enhancedCT = true;
            CStudy cstudy = null;

            System.runFinalization();
            System.gc();

            /* keep the raw image across setCImage */
            RawImage rawImage = cimage.getRawImage();

            m_Module.setCImage(cimage, false);

            /* set back raw image */
            cimage.setRawImage(rawImage);

            m_Module.m_ImageController.resetCursor();
            m_MainFrame.getContentPane().setCursor(WAIT_CURSOR);

            // The DICOM file is written from the unprocessed image, as an enhanced CT object
            // without a study, annotations or LUT.
            boolean useProcessedImage = false;

            try {
                String clientAeTitle = "ROMEXIS";
                boolean sendAnnotations = false;
                boolean sendLUT = false;
                String[] forcedSOPClasses = null;
                String[] forcedModalities = null;

                DcmImage.saveImage(
                    clientAeTitle,
                    cpatient,
                    new CDecodedImage(cimage),
                    useProcessedImage,
                    enhancedCT,
                    cstudy,
                    m_ImagePath,
                    null,
                    sendAnnotations,
                    sendLUT,
                    forcedSOPClasses,
                    forcedModalities);

                /* save image as jpeg */

                int w = rawImage.getWidth();
                // The preview is the middle slice: with 401 frames, 401 / 2 gives frame 200,
                // copied into a 16-bit grey buffer of the raw image's width and height.
                int h = rawImage.getHeight();
                BufferedImage image16 = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
                short arr16[] = ImageTools.getArray16(image16);

                rawImage.getFrame16(rawImage.getNumFrames() / 2, arr16);

                ImageInfo imageInfo = new ImageInfo();
                CImage tmpCImage = new CImage(imageInfo, null);
                // The slice is wrapped in an empty CDecodedImage only to get its 8-bit display
                // conversion for JPEG output.
                CDecodedImage cdimage = new CDecodedImage(tmpCImage);
                cdimage.setImage(image16);
                boolean readOnly = true;
                BufferedImage image8 = cdimage.getDisplayImage(readOnly);
                // The last four characters are replaced, so "scan.dcm" becomes "scan.jpg"; a path
                // shorter than four characters throws and is reported as a save failure.
                String overviewName = m_ImagePath.substring(0, m_ImagePath.length() - 4);
                overviewName += ".jpg";

                ImageIO.write(image8, "jpg", new File(overviewName));
            }
            catch (Throwable e) {
                // A failure in either the DICOM save or the JPEG write shows this one error; a
                // JPEG failure leaves the DICOM file already written.
                JOptionPane.showMessageDialog(
                    m_MainFrame,
                    ResImg3D.MSG_FAILED_TO_SAVE_DICOM + "\n" + m_ImagePath + "\n\n" + e,
                    m_MainFrame.getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            }
            finally {
                m_MainFrame.getContentPane().setCursor(DEFAULT_CURSOR);
            }
        }
    }

    /**
     * @param bundle
     * @param key
     *
     * @return
     */
    private String getRes(ResourceBundle bundle, String key) {
        // A missing key throws inside getString; it is logged and null is returned, which every
        // caller treats as absent.
        String s = null;
        try {
            s = bundle.getString(key);
        }
        catch (Throwable e) {
            System.out.println("Value not found for config key " + key);
        }
        return s;
    }

    /**
     * @param fileName
     */
    private CImage readDicomImage(String fileName) {

        DcmImage dicomImage = new DcmImage();

         try {
             dicomImage.loadFile(new File(fileName));
             CDecodedImage cdimage = dicomImage.getCDImage();
             // A file without raw volume data is not a 3D image for this viewer, so it is rejected
             // with a warning and null.
             cdimage.getCImage().resetImageArr();
             RawImage rawImage = cdimage.getCImage().getRawImage();
             if (rawImage == null) {
                 JOptionPane.showMessageDialog(
                     m_MainFrame,
                     ResImg3D.MSG_INCORRECT_FILE_FOR_3DDICOM,
                     m_MainFrame.getTitle(),
                     JOptionPane.WARNING_MESSAGE);
                 return null;
             }
         }
         catch (Throwable e) {
             // Every load failure is printed, shown in a dialog and turned into null, so callers
             // only need a null check.
             e.printStackTrace();
             JOptionPane.showMessageDialog(
                 m_MainFrame,
                 ResImg3D.MSG_FAILED_READ_DICOM  + "\n" + e.getMessage(),
                 m_MainFrame.getTitle(),
                 JOptionPane.ERROR_MESSAGE);
             return null;
         }
         return dicomImage.getCDImage().getCImage();
    }

    /**
     * Opens a DICOM file chosen by the user (the module's open button).
     */
    public void showOpenDcmDialog() {
        // With m_ImagePath still null the chooser opens in the user's default directory.
        JFileChooser chooser = new JFileChooser(m_ImagePath);
        if (chooser.showOpenDialog(m_MainFrame) == JFileChooser.APPROVE_OPTION) {
            openImage(chooser.getSelectedFile().getPath());
        }
    }

    /**
     * Opens the first image that a DICOMDIR chosen by the user refers to.
     */
    public void showOpenDicomDirDialog() {
        JFileChooser chooser = new JFileChooser(m_ImagePath);
        if (chooser.showOpenDialog(m_MainFrame) == JFileChooser.APPROVE_OPTION) {
            try {
                File dicomDir = chooser.getSelectedFile();
                AttributeList list = new AttributeList();
                list.read(dicomDir.getPath());
                // Referenced file names are resolved against the DICOMDIR's own folder; only the
                // first is opened, and an empty list does nothing.
                Vector<String> files = new DicomDirectory(list).findAllContainedReferencedFileNames(dicomDir.getParent());
                if (files.size() > 0) {
                    openImage(files.get(0));
                }
            }
            catch (Throwable e) {
                showMessageDlg(ResImg3D.MSG_FAILED_READ_DICOM + "\n" + e.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Loads on the calling thread and keeps the current image when the read fails.
     */
    private void openImage(String fileName) {
        CImage cimage = readDicomImage(fileName);
        if (cimage != null) {
            m_Module.setCImage(cimage, false);
        }
    }

    /**
     * The viewer keeps no database: an image handed in is only shown.
     */
    public int insertImage(CImage cimage, CPatient cpatient) {
        m_Module.setCImage(cimage, false);
        // The patient argument is not used; the result is the ID already held in the image's info.
        return cimage.getImageInfo().getImageID();
    }

    public CPatient createPatient(CPatient pat) {
        // Returns the same patient object, since there is nothing to create.
        return pat;
    }

    /**
     * Show message dialog.
     *
     * @param message
     * @param messageType
     */
    private void showMessageDlg(String message, int messageType) {
        // The dialog is modal and titled with the frame title, so the caller waits until it is
        // closed.
        JOptionPane jop = new JOptionPane(message, JOptionPane.ERROR_MESSAGE);
        JDialog dialog = jop.createDialog(m_MainFrame, m_MainFrame.getTitle());
        dialog.setModal(true);
        dialog.setTitle(m_MainFrame.getTitle());
        dialog.setVisible(true);
    }

    /**
     * Application entry point.
     *
     * @param args
     */
    public static void main(final String[] args) {

        // The properties are set before any Swing component exists, so the rendering and font
        // settings apply to every component.
        System.setProperty("sun.java2d.ddoffscreen", "false");
        System.setProperty("swing.aatext","true");

        System.setProperty("awt.useSystemAAFontSettings", "lcd");

        System.setProperty("sun.awt.noerasebackground", "true");

        // Heavyweight popups can appear above heavyweight components such as native 3D canvases,
        // which lightweight popups would be hidden behind.
        javax.swing.JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        final String[] ar = args;

        // Only the first argument is checked for -version and -ogltest; each runs alone and
        // returns without building the viewer.
        if (args.length > 0 && args[0].equals("-version")) {
            RomexisVersion version = new RomexisVersion();
            System.out.println("Client Version: " + version.toString());
        }
        else if (args.length > 0 && args[0].equals("-ogltest")) {
            OpenGLTest oglt = new OpenGLTest();
            oglt.StartOGLTest();
        }
        else {

            // The viewer is built on the event thread; any startup failure is printed to standard
            // output and no window may appear.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {

                  try {
                      P3DViewer p3dviewer = new P3DViewer(ar);
                      p3dviewer.createAndShowGUI();
                  }
                  catch (Throwable e) {
                      e.printStackTrace(System.out);
                  }
              }
      });
        }
    }

    /**
     * WindowListener
     */
    class RxWAdapter extends WindowAdapter {

       @Override
       public void windowClosing(WindowEvent e) {
           // Closing the window ends the process, so no module cleanup runs on this path.
           System.exit(0);
       }
    }
}
