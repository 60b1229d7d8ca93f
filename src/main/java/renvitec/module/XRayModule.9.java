package renvitec.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import sellemex.iclient.IImagingServices;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import solmetra.types.CPatient;
import pelvanex.TwainWrapper;

/**
 * Imaging module panel that drives TWAIN and ProScanner acquisition and imports the scanned files
 * for the current patient.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    public CLocalSettings m_CLocalSettings;
    protected CPatient m_CPatient;
    /**
     * Static, so one wrapper is shared by every instance of the module and is created at most once
     * per process.
     */
    private static TwainWrapper m_TwainWrapper = null;
    boolean m_ProScanning;
    Process m_PROScannerProcess;
    Thread m_proscannerThread;
    JDialog m_ProScannerDialog;
    boolean m_bProScannerProcess;
    boolean m_bCalledByPmBridge;

    /**
     * Returns true when the shared wrapper exists or was created and initialised now; on failure
     * an error dialog is shown and false is returned.
     */
    private boolean initTwainLib() {
        if (m_TwainWrapper == null) {
            if (!TwainWrapper.isLoaded()) {
                JOptionPane.showMessageDialog(this.m_MainFrame, "Failed to load library PmTwainJ\n", ResImg.T_TWAIN_ERROR, 0);
                return false;
            }
            // If init() throws below, the wrapper stays assigned, so the next call skips both the
            // load check and init() and returns true.
            m_TwainWrapper = new TwainWrapper();
            try {
                m_TwainWrapper.init();
            } catch (Throwable tex) {
                JOptionPane.showMessageDialog(this.m_MainFrame, "Failed to initialize TWAIN\n" + tex.getMessage(), ResImg.T_TWAIN_ERROR, 0);
                return false;
            }
        }
        return true;
    }

    /**
     * Runs ProScannerApp.exe for the current patient on a worker thread while a modal dialog
     * without buttons blocks this thread, then imports the files the scanner reports.
     */
    public void onProScannerAcquire(final boolean bCalledByPmBridge) {
        // The temp path uses backslashes, so it is only meant for Windows.
        final String tempdir = String.valueOf(FileTools.getAppDataFolder()) + "\\Planmeca\\Proscanner\\";
        if (!getProScannerTempFiles(tempdir, true)) {
            return;
        }
        this.m_bCalledByPmBridge = bCalledByPmBridge;
        final boolean autoImport = true;
        this.m_proscannerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    String fileNames = null;
                    int nPersonID = XRayModule.this.m_CPatient.getPersonID();
                    File f = new File(String.valueOf(tempdir) + "_PM_PROSCANNER_FILES_" + nPersonID + ".txt");
                    // Removes a file list left by an earlier run, so an old list is never imported
                    // for this scan.
                    f.delete();
                    String execs = "ProScannerApp.exe -p:" + nPersonID;
                    XRayModule.this.m_PROScannerProcess = Runtime.getRuntime().exec(execs);
                    System.out.println("XRayModule:onProScannerAcquire:starting scanner process");
                    System.out.println(execs);
                    // Stdout and stderr are only read after the process ends; a scanner that fills
                    // a pipe buffer would block here and never exit.
                    XRayModule.this.m_PROScannerProcess.waitFor();
                    System.out.println("XRayModule:onProScannerAcquire:scanner process ended");
                    // available() reports only what can be read without blocking, so output may be
                    // cut short.
                    int blen = XRayModule.this.m_PROScannerProcess.getInputStream().available();
                    if (blen > 0) {
                        byte[] buf = new byte[blen];
                        XRayModule.this.m_PROScannerProcess.getInputStream().read(buf);
                        System.out.write(buf);
                    }
                    int blen2 = XRayModule.this.m_PROScannerProcess.getErrorStream().available();
                    if (blen2 > 0) {
                        byte[] buf2 = new byte[blen2];
                        XRayModule.this.m_PROScannerProcess.getErrorStream().read(buf2);
                        System.out.write(buf2);
                    }
                    // The scanner application writes the list of scanned files into this file
                    String scannedInfoFile = "_PM_PROSCANNER_FILES_" + nPersonID + ".txt";
                    File f2 = new File(String.valueOf(tempdir) + scannedInfoFile);
                    if (f2.exists() && f2.length() > 0) {
                        FileReader fr = new FileReader(f2);
                        BufferedReader br = new BufferedReader(fr);
                        // Only the first line is read; it must hold the whole
                        // "folder;file;file;..." list.
                        fileNames = br.readLine();
                        try {
                            br.close();
                            fr.close();
                        } catch (Exception e) {
                        }
                        f2.delete();
                    } else {
                        System.out.println("XRayModule:onProScannerAcquire:no file list from scanner process");
                    }
                    // Closing the modal dialog lets the waiting thread go past setVisible(true).
                    if (XRayModule.this.m_ProScannerDialog != null && XRayModule.this.m_ProScannerDialog.isShowing()) {
                        XRayModule.this.m_ProScannerDialog.dispose();
                        XRayModule.this.m_ProScannerDialog = null;
                    }
                    // A null list is passed on as well; with autoImport true the import folder
                    // from the settings is used instead.
                    XRayModule.this.fetchProScannerFiles(fileNames, true);
                } catch (Throwable tex) {
                    RxLogWriter.writeLogMsg("ProScanner/Failed to aquire images", tex);
                    tex.printStackTrace(System.out);
                    // This dialog is shown from the worker thread, not the Swing event thread.
                    JOptionPane.showMessageDialog(XRayModule.this.m_MainFrame, String.valueOf(ResImg.E_PROSCANNER_FAILED) + "\n" + tex.getMessage(), ResImg.T_PROSCANNER_ERROR, 0);
                    return;
                } finally {
                    // Runs even after an exception, so the modal dialog is always closed and the
                    // caller is released.
                    if (XRayModule.this.m_ProScannerDialog != null && XRayModule.this.m_ProScannerDialog.isShowing()) {
                        XRayModule.this.m_ProScannerDialog.dispose();
                        XRayModule.this.m_ProScannerDialog = null;
                        XRayModule.this.m_ProScanning = false;
                    }
                }
            }
        });
        // Cursor type 3 is the wait cursor; type 0 below restores the default cursor.
        this.m_MainFrame.setCursor(Cursor.getPredefinedCursor(3));
        boolean showLaunchDialog = true;
        JOptionPane m_ProScannerOption = new JOptionPane(ResImg.MSG_PRO_SCANNING_STARTED, 1);
        this.m_ProScannerDialog = m_ProScannerOption.createDialog(this.m_MainFrame, ResImg.L_PRO_SCANNING_STARTED);
        this.m_ProScannerDialog.setModal(true);
        // With the buttons hidden, the dialog can only be closed by the worker thread or by the
        // window close control.
        hideButtons(this.m_ProScannerDialog.getContentPane());
        // The flags must be set before the thread starts, because the worker's finally block
        // clears m_ProScanning.
        this.m_ProScanning = true;
        this.m_bProScannerProcess = true;
        this.m_proscannerThread.start();
        // Blocks here until the dialog is closed, either by the worker or by the user.
        this.m_ProScannerDialog.setVisible(true);
        // A dead thread with no process means exec() failed before the process was stored, so
        // there is nothing left to wait for or kill.
        if (!this.m_proscannerThread.isAlive() && this.m_PROScannerProcess == null) {
            this.m_MainFrame.setCursor(Cursor.getPredefinedCursor(0));
            this.m_bProScannerProcess = false;
            return;
        }
        // exitValue() throws while the process is still running
        Integer ret = null;
        try {
            ret = Integer.valueOf(this.m_PROScannerProcess.exitValue());
        } catch (Exception e) {
        }
        this.m_MainFrame.setCursor(Cursor.getPredefinedCursor(0));
        // A null exit value means the user closed the dialog while the scanner was still running.
        if (ret == null) {
            System.out.println("XRayModule:onProScannerAcquire:Scanner Process still running");
            int i = JOptionPane.showConfirmDialog(this.m_MainFrame, ResImg.MSG_PROSCANNER_CONFIRM_ABORT, ResImg.MSG_PROSCANNER_STILL_RUNNING, 2, 3);
            // 0 is the OK choice of the OK/Cancel confirm dialog.
            if (i == 0) {
                System.out.println("XRayModule:onProScannerAcquire:Killing scanner process");
                final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_PROSCANNER_TRYING_ABORT, null, 0, 100);
                m_Monitor.setMillisToDecideToPopup(0);
                m_Monitor.setMillisToPopup(0);
                m_Monitor.setProgress(1);
                // run() is called directly, not start(), so this loop runs on the calling thread
                // and blocks it for up to about 10 seconds.
                Thread destroyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int i = 1;
                        Integer ret = null;
                        do {
                            // destroy() is repeated on each pass until the process reports an exit
                            // value.
                            XRayModule.this.m_PROScannerProcess.destroy();
                            ret = null;
                            try {
                                ret = Integer.valueOf(XRayModule.this.m_PROScannerProcess.exitValue());
                                System.out.println("XRayModule:onProScannerAcquire:ProScanner Process exit value:" + ret);
                            } catch (Exception e2) {
                            }
                            // Progress rises by 5 per pass from 1, so the loop gives up after 20
                            // passes of 500 ms even if the process is still alive.
                            i += 5;
                            m_Monitor.setProgress(i);
                            if (ret == null) {
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException e3) {
                                }
                            }
                            if (i >= 100) {
                                break;
                            }
                        } while (ret == null);
                        m_Monitor.close();
                    }
                });
                destroyThread.run();
            }
        }
        // When called through PmBridge the caller waits for the worker to finish importing before
        // returning.
        if (this.m_bCalledByPmBridge) {
            try {
                this.m_proscannerThread.join();
            } catch (InterruptedException e2) {
            }
        }
        this.m_bProScannerProcess = false;
        this.m_ProScanning = false;
    }

    /**
     * fileNames is "folder;file1;file2;..." or a single file path; with null and autoImport, files
     * are taken from the auto import folder in the settings.
     */
    private void fetchProScannerFiles(String fileNames, boolean autoImport) throws Exception {
        boolean showImportDialog = CLocalSettings.getIntVal(86, 1) != 0;
        if (fileNames == null && !autoImport) {
            System.out.println("XRayModule::fetchProScannerFiles:No new files");
            return;
        }
        boolean dicomfullEnabled = this.m_App.isModuleOrFeatureLicensed(8);
        String indir = CLocalSettings.getStringVal(81, "");
        String errordir = CLocalSettings.getStringVal(82, "");
        boolean fromAuto = false;
        if (fileNames == null && autoImport) {
            fromAuto = true;
            System.out.println("XRayModule:fetchProScannerFiles:no filenames from ProScanner, trying auto import from:'" + indir + "'");
            if (indir != null && indir.trim().length() >= 1) {
                try {
                    // Build "folder;file1;file2;..." from the files in the auto import folder
                    File dir = new File(indir);
                    // list() returns null if the folder cannot be read; the loop then throws, is
                    // caught below and fileNames is reset to null.
                    String[] children = dir.list();
                    for (String child : children) {
                        String cn = String.valueOf(dir.getCanonicalPath()) + "/" + child;
                        File childfile = new File(cn);
                        // Subfolders are skipped; only plain files are added to the list.
                        if (childfile.isFile()) {
                            System.out.println("XRayModule:fetchProScannerFiles:auto import:" + cn);
                            if (fileNames == null) {
                                fileNames = String.valueOf(dir.getCanonicalPath()) + ";";
                            }
                            fileNames = String.valueOf(fileNames) + child + ";";
                        }
                    }
                } catch (Exception e) {
                    System.out.println("XRayModule:fetchProScannerFiles:auto import failed");
                    e.printStackTrace(System.out);
                    fileNames = null;
                }
            } else {
                System.out.println("XRayModule:fetchProScannerFiles:bad auto import dir");
            }
        }
        ProgressMonitor m_Monitor = null;
        // The progress monitor exists only when the import dialog is off; every later use checks
        // the same flag.
        if (!showImportDialog) {
            m_Monitor = new ProgressMonitor(this, "Processing Images from ProScanner", "Inserting Images To Database (0/0)         ", 1, 1);
        }
        // Without a ";" the whole string is taken as one file path and imported in the else
        // branch.
        if (fileNames != null && fileNames.contains(";")) {
            StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
            if (!tokenizer.hasMoreTokens()) {
                return;
            }
            // The first token is the folder, the rest are the image file names
            String folder = tokenizer.nextToken();
            // Counted after the folder token was taken, so this is the number of images only.
            int images = tokenizer.countTokens();
            int curimage = 1;
            if (!showImportDialog) {
                m_Monitor.setMaximum(images);
                m_Monitor.setMillisToDecideToPopup(0);
                m_Monitor.setMillisToPopup(0);
                m_Monitor.setProgress(1);
            }
            while (tokenizer.hasMoreTokens()) {
                if (!showImportDialog) {
                    System.out.println("XRayModule:fetchProScannerFiles:image:" + curimage + ":" + images);
                    m_Monitor.setNote("Inserting Images To Database (" + curimage + "/" + images + ")");
                    // Progress runs from 0 up to images-1 against a maximum of images.
                    m_Monitor.setProgress(curimage - 1);
                    curimage++;
                }
                String nameImage = tokenizer.nextToken();
                File file = new File(String.valueOf(folder) + "/" + nameImage);
                if (!file.exists()) {
                    RxLogWriter.writeLogMsg("File from scanner does not exist\n" + file.getCanonicalPath(), false);
                } else {
                    int defaultType = CLocalSettings.getIntVal(87, 2);
                    String scanner = null;
                    double resolution = -1.0d;
                    // The setting read above is always overwritten with 3.
                    defaultType = 3;
                    LinkedList<ImageParam> ImageParams = new LinkedList<>();
                    // An optional "<image>.txt" properties file next to each image gives PN, SIZE,
                    // RFID and RES.
                    File paramFile = new File(String.valueOf(folder) + "/" + nameImage + ".txt");
                    if (paramFile.exists()) {
                        Properties p = new Properties();
                        FileInputStream stream = new FileInputStream(paramFile);
                        p.load(stream);
                        scanner = p.getProperty("PN");
                        String size = p.getProperty("SIZE");
                        String RFID = p.getProperty("RFID");
                        String res = p.getProperty("RES");
                        double scale = 0.0d;
                        // If RES is missing or not a number, resolution stays -1 and scale stays
                        // 0.
                        int nRes = 1;
                        try {
                            // RES 0 means 64 micrometres per pixel, anything else 35
                            nRes = Integer.parseInt(res);
                            if (nRes == 0) {
                                resolution = 64.0d;
                            } else {
                                resolution = 35.0d;
                            }
                            // Converts micrometres to metres, for example 35 becomes 0.000035.
                            scale = resolution * 1.0E-6d;
                        } catch (NumberFormatException e2) {
                        }
                        System.out.println("XRayModule:fetchProScannerFiles:param file:" + defaultType + "/SIZE:" + size + "/RFID:" + RFID + "/devicePN:" + scanner + ":resolution:" + resolution);
                        // Not reached if load() throws, so the stream is only closed on success.
                        stream.close();
                        ImageParam param = new ImageParam();
                        param.setParamNumber(9999);
                        ImageParams.add(param);
                        ImageParam param2 = new ImageParam();
                        int nNumber = 19;
                        param2.setParamNumber(nNumber);
                        param2.setStringValue(RFID);
                        ImageParams.add(param2);
                        ImageParam param3 = new ImageParam();
                        nNumber = 151;
                        param3.setParamNumber(nNumber);
                        param3.setStringValue(scanner);
                        ImageParams.add(param3);
                        ImageParam param4 = new ImageParam();
                        nNumber = 20;
                        param4.setParamNumber(nNumber);
                        param4.setDoubleValue(scale);
                        ImageParams.add(param4);
                    }
                    boolean isDicom = false;
                    boolean result = false;
                    try {
                        result = importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), autoImport, defaultType, scanner, resolution, showImportDialog, true, dicomfullEnabled, ImageParams, null);
                    } catch (Exception ex) {
                        RxLogWriter.writeLogMsg("XRayModule: importImage(): ", ex);
                        result = false;
                    }
                    // Failed auto imports are moved into the error folder, replacing a file of the
                    // same name there.
                    if (fromAuto && !result) {
                        if (errordir == null || errordir.trim().length() < 1) {
                            System.out.println("XRayModule:fetchProScannerFiles:bad auto import dir");
                        } else {
                            try {
                                File error = new File(errordir);
                                String newname = String.valueOf(error.getCanonicalPath()) + File.separatorChar + file.getName();
                                System.out.println("XRayModule:fetchProScannerFile:moving failed import to error dir:" + newname);
                                File newfile = new File(newname);
                                if (newfile.exists()) {
                                    try {
                                        newfile.delete();
                                    } catch (Exception e3) {
                                    }
                                }
                                // The result of renameTo is not checked, so a failed move leaves
                                // the file where it was without a message.
                                file.renameTo(new File(newname));
                            } catch (Exception e4) {
                                System.out.println("XRayModule:fetchProScannerFiles:moving to error dir failed");
                                e4.printStackTrace(System.out);
                            }
                        }
                    } else if (result) {
                        try {
                            file.delete();
                            String strTxtFile = String.valueOf(folder) + "/" + nameImage + ".txt";
                            System.out.println("Text file: " + strTxtFile);
                            file = new File(strTxtFile);
                            if (!file.exists()) {
                                RxLogWriter.writeLogMsg("Text file from scanner in (temp) folder does not exist\n" + file.getCanonicalPath(), false);
                            } else if (!file.delete()) {
                                System.out.println("Could not delete proscanner text file :" + strTxtFile);
                            }
                        } catch (Exception ex2) {
                            System.out.println("XRayModule:fetchProScannerFiles:error deleting ProScanner temp file:" + file.getCanonicalFile());
                            ex2.printStackTrace(System.out);
                        }
                    } else {
                        RxLogWriter.writeLogMsg("XRayModule:fetchProScannerFiles: FAILED to save scanned file.Image not deleted in TEMP folder\n");
                    }
                }
            }
        } else if (fileNames != null) {
            boolean isDicom = false;
            importImage(ResImg.L_IMPORT, new File(fileNames), false, new ImageInfo(), autoImport, -1, null, -1.0d, true, true, dicomfullEnabled, null, null);
        }
        // Listeners and the overview are refreshed even when nothing was imported.
        notifyImageLoadListeners();
        boolean resetImageFrame = false;
        setOverviewImages(false);
        if (!showImportDialog) {
            m_Monitor.close();
        }
    }

    /**
     * Delegates with no second argument.
     */
    public void onTwainAcquire(boolean bCalledByPmBridge) {
        onTwainAcquire(bCalledByPmBridge, null);
    }
}
