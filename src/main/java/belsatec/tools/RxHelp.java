package belsatec.tools;

import java.awt.Cursor;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;
import ralradex.types.Manual;

/**
 * Static-only entry point for the help system. initialize must run before launchHelp, otherwise
 * m_manual stays null and every launch only shows a configuration error message.
 */
public class RxHelp 
{
  // Help codes used by the GUI, mapped to document ids by the manual
  public static final int UNDEFINED = 0;               // For undefined dialogs 

  public static final int DLG_DICOM_AE_SELECTION = 10; // Dicom AE selection dialog
  public static final int DLG_DICOM_AE_EDIT = 11;      // Dicom AE edit dialog
   
  public static final int DLG_COLOR_CHOOSER = 20;        // Color Chooser
  public static final int DLG_QUICK_COLOR_CHOOSER = 21;  // Quick Color Chooser 
  
  public static final int DLG_IMPORT_DICOMDIR = 30;        // Import dicomdir dialog
  public static final int DLG_EXPORT_DICOMDIR = 31;        // Export dicomdir dialog
  public static final int DLG_EXPORT = 32;                 // Export dialog
  
  public static final int DLG_PRINT_SETUP = 40;       // Print setup dialog
  
  public static final int PATIENTS_MODULE = 100;                  // Patient module  
  public static final int PATIENTS_DLG_PATIENT_ID_CONFLICT = 101; // Patient ID conflict dialog
  public static final int PATIENTS_DLG_PATIENT_NAME_CONFLICT = 102; // Patient name conflict dialog
  public static final int PATIENTS_DLG_PATIENT_SELECTION = 103;   // Patient select dialog
  public static final int PATIENTS_ALL_PATS_TABLE = 110;          // All patients table
  public static final int PATIENTS_DLG_ACCESS_REASON = 111;       // Access reason dialog   
  public static final int PATIENTS_DLG_VIEW_ASSIGNMENTS = 112;    // View assignments dialog
  public static final int PATIENTS_DLG_ASSIGN = 113;              // Assign dialog
  public static final int PATIENTS_DICOM_WL = 120;                // Dicom worklist
  public static final int PATIENTS_DICOM_Q_R = 130;               // Dicom query retrieve
  public static final int PATIENTS_DLG_DICOM_Q_R_STUDY = 131;     // Dicom query retrieve study dialog
  public static final int PATIENTS_FIND_BY_IMAGE = 140;           // Find by image
  
  public static final int FILES_MODULE = 200;                            // Files module 
  public static final int FILES_DEMOGRAPHICS_GENERAL = 210;    // General demographics
  public static final int FILES_DEMOGRAPHICS_ADDITIONAL = 211; // Additional demographics
  
  
  public static final int DR_MODULE = 300;                      // DR module
  public static final int DR_IMAGING_MODULE = 301;              // DR imaging module
  public static final int DR_MDH = 310;                         // DR MDH
  public static final int DR_CLINICAL_RECORD = 320;             // DR clinical record
  
  public static final int IMG_2D_MODULE = 400;                  // Imaging 2D module
  public static final int IMG_2D_DLG_EDIT_TEMPLATE = 410;       // Template edit dialog
  public static final int IMG_2D_DLG_IMG_PROPERTIES = 411;      // Image properties 
  public static final int IMG_2D_DLG_TWAIN_PROPERTIES = 412;    // Twain properties 
  public static final int IMG_2D_DLG_CAPTURE = 420;             // Capture dialog 
  public static final int IMG_2D_DLG_CAPTURE_INTRA = 421;       // Intra capture dialog
  public static final int IMG_2D_DLG_CAPTURE_PSP = 422;         // PSP capture dialog
  public static final int IMG_2D_PRINT_EDITOR = 430;            // Print editor
  public static final int IMG_2D_DLG_PRINT_EDITOR_PAGE_SETUP = 431; // Print editor page setup
  public static final int IMG_2D_PRINT_DICOM = 432;              // Dicom printing
  public static final int IMG_3D_MODULE = 500;                   // 3D Imaging module
  public static final int IMG_3D_DLG_CBCT_CAPTURE = 510;         // CBCT capture dialog
  public static final int IMG_3D_DLG_STITCH = 511;               // Stitch dialog 
  public static final int IMG_3D_DLG_IMG_PROPERTIES = 520;       // Image properties dialog
  public static final int IMG_3D_DLG_EXPORT = 521;               // Image export dialog
  public static final int IMG_3D_DLG_PROMODEL = 522;             // ProModel dialog
  public static final int IMG_3D_TAB_VOLUMES = 530;              // Volumes tab
  public static final int IMG_3D_TAB_EXPLORER = 540;             // Explorer tab
  public static final int IMG_3D_TAB_PAN = 550;                  // Panoramic view
  public static final int IMG_3D_TAB_CROSS_SECTION = 560;        // Cross sections view
  public static final int IMG_3D_TAB_IMPLANT = 570;              // Implant planner tab
  public static final int IMG_3D_DLG_IMPLANT_LIB = 571;          // Implant library
  public static final int IMG_3D_DLG_IMPLANT_LIST = 572;         // List of added implants
  public static final int IMG_3D_DLG_IMPLANT_PROPERTIES = 573;   // Implant properties 
  public static final int IMG_3D_TAB_TMJ = 580;                  // TMJ view
  public static final int IMG_3D_TAB_SURFACE_SCAN = 590;         // Surface scan tab
  
  public static final int CLINIC_MODULE = 600;                   // Clinic module
  public static final int CLINIC_OVERVIEW = 610;                 // Clinic overview
  public static final int CLINIC_DLG_FIND = 611;                 // Find clinic dialog
  public static final int CLINIC_DLG_GROUPS = 612;               // Clinic groups dialog
  public static final int CLINIC_MONITORING = 620;               // Monitoring tab  
  public static final int CLINIC_LOG = 630;                      // Clinic log tab
  public static final int CLINIC_SUMMARY = 640;                  // Clinic summary
  public static final int CLINIC_DLG_EVENT_LOG = 641;            // Event log dialog 
  public static final int CLINIC_INFO = 650;                     // Clinic info tab
  
  public static final int REPORT_MODULE = 700;                   // Report module
  public static final int REPORT_GENERATION = 710;               // Report generation 
  public static final int REPORT_DLG_EDIT_REPORTS = 711;         // Report edit dialog
  public static final int REPORT_DLG_EXPORT_TABLE = 712;         // Report table export dialog
  public static final int REPORT_IMAGE_VIEW = 720;               // Report image view
  public static final int REPORT_ERGO_VIEW = 730;                // Report ergo view
  
  public static final int LOGIN_MODULE = 800;                   // Login dialog
    
  public static final int ADMIN_MODULE = 900;                    // Admin module
  public static final int ADMIN_RESOURCE_GROUPS = 910;           // Resource groups
  public static final int ADMIN_DLG_EDIT_GROUP = 911;            // Resource group edit dialog
  public static final int ADMIN_RESOURCE_USERS = 912;            // Resource users
  public static final int ADMIN_DLG_EDIT_USER = 913;             // User edit dialog
  public static final int ADMIN_DEVICE_ALERTS = 920;             // Device alerts
  public static final int ADMIN_DLG_CONFIG_DEVICE_ALERTS = 921;  // Config device alerts dialog
  public static final int ADMIN_USER_ALERTS = 922;               // User alerts
  public static final int ADMIN_DR_MATERIALS = 930;              // DR Materials 
  public static final int ADMIN_DR_DLG_EDIT_MATERIALS = 931;     // DR Materials edit dialog 
  public static final int ADMIN_IMG_TEMPLATES = 940;              // Image templates
  public static final int ADMIN_IMG_DICOM = 941;                 // Image dicom settings
  public static final int ADMIN_LOCAL_SETTINGS = 950;            // Local settings
  public static final int ADMIN_DLG_LAUNCH_TARGET = 951;         // Launch target dialog
    
  public static final int DLG_CHANGE_PASSWORD = 990;             // Change password dialog 
  
  // For scheduler
  public static final int SCHED_MODULE = 1000;
  
  private static final String DOC_DOWNLOAD_PATH = FileTools.getTempDir();
  
  private static IBaseProxy m_baseProxy = null;
  private static JFrame m_parent = null;
  private static String m_appPath;
  private static String m_appArgs;
  private static String m_docPath;
  private static Manual m_manual = null;
  private static boolean m_launching = false;
  private static boolean m_helpEnabled = false;
  private static Process m_process = null;
  
  private RxHelp()
  {
  } 
  
  /**
   * Loads the manual for the current UI language and turns help on only when the server returned
   * one. Any exception is logged and leaves help disabled, so this never throws.
   */
  public static boolean initialize(IBaseProxy baseProxy, JFrame parent)
  {
    m_baseProxy = baseProxy;
    m_parent = parent;
    
    try
    { 
      m_manual = m_baseProxy.getManual(RxRes.getLanguage());   
      if( m_manual != null )
      {
        m_appPath = m_manual.getAppPath();
        m_appArgs = m_manual.getAppArgs();
      }
    }
    catch(Exception ex)
    {
      RxLogWriter.writeLogMsg("RxHelp: initialize: " + ex);        
    }
    
    // Reset first so a repeated initialize that fails disables help again instead of keeping an
    // earlier state.
    m_helpEnabled = false;
    if( m_manual != null )   
      m_helpEnabled = true;   
    
    // Dialogs take the help flag from here, so this must follow the manual lookup.
    RxDialog.setHelpEnabled(m_helpEnabled);
    
    return m_helpEnabled;    
  }
  
  public static boolean isEnabled()
  {
    return m_helpEnabled;
  }
   
  /**
   * True only when a manual is loaded and it maps this GUI code to a document id; a null id means
   * not configured.
   */
  public static boolean isHelpCodeConfigured(int guiId)
  {
    boolean configured = false;
    if( m_manual != null )
    { 
      String code = m_manual.getDocId(guiId);
      if( code != null )
        configured = true;
    }
    return configured;
  }
  
  /**
   * A null path counts as not found, which lets callers pass m_appPath or m_docPath before they
   * are set.
   */
  private static boolean isFileFound(String path)
  {
    boolean found = false;
    if( path != null )
    {
      File file = new File(path);
      found = file.exists();
    }
    return found;
  }
  
  /**
   * Runs on the launcher thread, not the event thread, because it may fetch files from the server.
   * Returns false only when an exception escapes; a failed optional external-file listing does not
   * count as failure.
   */
  private static boolean downloadMissingFiles()
  {
    boolean success = false;
    try 
    {      
      // First find the main document
      // First check from default client path
      boolean docMissing = true;
      String serverPath = m_manual.getServerBasePath();
      String docFileName = m_manual.getDocFilename();      
      String docPath = serverPath + docFileName;
      
      // Look for the document under the server base path first, then in the temp folder, and
      // download it only if neither has it.
      File doc = RxTools.findClientFile(docPath);
      if( doc == null )
      {
        docPath = DOC_DOWNLOAD_PATH + docFileName;
        doc = RxTools.findClientFile(docPath);
      }
      if( doc != null )
      {
        m_docPath = doc.getAbsolutePath();        
        docMissing = false;
      }
        
      if( docMissing )
      {
        // The download target is the temp folder, so the next launch finds the file in the second
        // lookup and skips the download.
        String targetDoc = DOC_DOWNLOAD_PATH + docFileName;   
        m_docPath = ExportTools.downloadFile(m_baseProxy,serverPath, docFileName, targetDoc);
        RxLogWriter.writeLogMsg("Manual document downloaded succesfully from server: " + m_docPath);
      }
      
      // Check external files
      LinkedList<String> externalFiles = null;
      // The external file list is optional. A failure here is logged and the main document is
      // still used.
      try 
      {  
        externalFiles = m_baseProxy.getManualFileNames();   
      }
      catch(Exception ex1)
      {
        RxLogWriter.writeLogMsg("RxHelp: No external files found in server");        
      }
      
      if( externalFiles != null )
      {
        LinkedList<String> filesToDownload = new LinkedList<String>();
        for( String extFile: externalFiles )
        {
          // Only files missing from the temp folder are fetched, so files that are already there
          // are never downloaded again.
          if( !isFileFound(DOC_DOWNLOAD_PATH + extFile) )
          {
            System.out.println("Downloading external file: " + extFile); 
            filesToDownload.add(extFile);
          }  
        }        
        if( filesToDownload.size() > 0 )
        {
          ExportTools.downloadFilesFromServerFolder(m_baseProxy, "tools/manuals/", filesToDownload, DOC_DOWNLOAD_PATH);
          RxLogWriter.writeLogMsg("External manual-files downloaded succesfully from server");
        }
      }
      
      // Check alternative exe-path
      if( !isFileFound(m_appPath) )
      {
        // When the configured reader path does not exist, a relative path is tried under the temp
        // folder. If neither exists, m_appPath stays unchanged and the launch reports that the
        // reader is not configured.
        String downloadPath = DOC_DOWNLOAD_PATH + m_appPath;
        
        // Use the copy in the download folder if it exists
        if( isFileFound(downloadPath) )
          m_appPath = downloadPath;
      }     
      success = true;
    }
    catch(Exception ex)
    {
      RxLogWriter.writeLogMsg("RxHelp : downloadMissingFiles: ", ex);        
    }
    return success;  
  }
  
  /**
   * Returns at once and does the work on a new thread. m_launching drops repeated clicks until
   * that thread finishes, and the finally block always clears it, even on an early return.
   */
  public static synchronized void launchHelp(final int helpCode)
  {
    if( m_manual == null )
    {
      showMessage("Error in manual configuration");
      return;
    } 
    if( m_launching )
    {
      System.out.println("Help already launching...");
      return;
    }
    m_launching = true;
    
    Thread t = new Thread(new Runnable()
    {
      public void run()
      {       
        try
        {
          boolean success = downloadMissingFiles();
          if( !success )
          {
            showMessage("Failed to download necessery files from server");
            return;
          }
            
          // Check the reader before the document because downloadMissingFiles may have just
          // switched m_appPath to the temp copy.
          if( !isFileFound(m_appPath) )
          {
            showMessage("Manual Reader not configured");
            return;
          }
          if( !isFileFound(m_docPath) )
          {
            showMessage("Failed to find document: " + m_docPath);
            return;
          }
          showHelp(helpCode); 
        }
        catch(Exception ex)
        {
          RxLogWriter.writeLogMsg("RxHelp: launchHelp(): helpcode:" + helpCode, ex);        
        }
        finally 
        {
          m_launching = false;
        }
      }
    });
    t.start();
  }
  
  /**
   * Dialogs are posted to the Swing event thread because this is also called from the launcher
   * thread.
   */
  private static void showMessage(final String msg)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(RxHelp.m_parent, msg, "Romexis Manual", JOptionPane.INFORMATION_MESSAGE);
      }
    });
  }
  
  /**
   * The cursor change is posted to the event thread. It needs m_parent set by initialize.
   */
  private static void changeCursor(final int cursor)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        m_parent.setCursor(Cursor.getPredefinedCursor(cursor));
      }
    });
  }
  
  /**
   * Starts the external reader for this help code and first kills any reader started earlier, so
   * only one help process is kept.
   */
  private synchronized static void showHelp(int helpCode)
  {    
    try 
    {     
      String docId = m_manual.getDocId(helpCode);  
      if( docId == null )
      {
        showMessage("Help code not configured");
      }
      else 
      {      
        if( m_process != null )
          m_process.destroy();        
        
        int argCount = 0;
        String []appArgs = new String[0];
        
        if( m_appArgs != null )
        {
          // Arguments are split on single spaces, so an argument cannot contain a space. For
          // example, "-a -b=" gives two arguments and the command becomes path, -a, -b=<docId>,
          // document.
          appArgs = m_appArgs.split(" ");
          argCount = appArgs.length;
        }
        
        // Command: reader path, reader arguments, document path
        String []startCmd = new String[argCount+2];
        int index = 0;
        
        startCmd[index++] = m_appPath;
        
        for( int i = 0; i < argCount; i++ )
        {
          String arg = appArgs[i];
          if( i == argCount-1 ) // Document id is appended to the last argument
          {          
            arg += docId;          
          }
          startCmd[index++] = arg;
        }
        startCmd[index++] = m_docPath;       
      
        ProcessBuilder launcher = new ProcessBuilder();
        launcher.command(startCmd);
        // Failures to start are logged, and the previous process has already been destroyed by
        // then.
        m_process = launcher.start();
      }
    }
    catch(Exception ex)
    {
      RxLogWriter.writeLogMsg("RxHelp: showHelp(): ", ex);        
    }
  }
}
