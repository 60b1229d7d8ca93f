package belsatec.tools;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import obrera.types.FeatureCode;
import obrera.types.ViewerLicense;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

/**
 * Class for exporting images or images+viewer to a folder, CD/DVD or ISO image.
 *
 */
public class ExportTools {

	/** Path to JAVA executable at the created ViewerCD; relative path with respect to viewer (CD top-level)
	 * directory. */
	public final static String JAVA_PATH_AT_VIEWER_CD = ".\\jre\\bin\\javaw.exe";	
	public final static String VIEWER_EXPORT_IMAGE_FOLDER = "images";
	private final static String EOL =  System.getProperty("line.separator");

	/**
	 * Static state shared by every caller of this utility class.
	 */
	private static Component m_parent = null;
	
	private final static String IT_PAN  	  = "XP";
	private final static String IT_INTRA	  = "XI";
	private final static String IT_CEPH 	  = "XC";
	private final static String IT_INTRACAM   = "VI";
	private final static String ITID_IMPORTED = "99";
	private final static String ITID_DDSCAN	  = "88";
	private final static String ITID_VISTASCAN= "80";
	private final static String ITID_TWAIN	  = "77";
	private final static String ITID_DICOM	  = "66";
	private final static String ITID_INTEGO	  = "55";
	private final static String ITID_SUBTRACT = "44";
	private final static String ITID_PM		  = "00";
	
	/**
	 * Size limits in megabytes for CD, single-layer DVD, dual-layer DVD and the FAT32 single-file
	 * limit.
	 */
	private static final long MAX_CD_SIZE    = 670L; 
	private static final long MAX_DVD_SIZE   = 4600L;
	private static final long MAX_DL_SIZE    = 8200L; 
	private static final long MAX_FAT32_SIZE = 4100L;


	/**
	 * Only static methods; not meant to be instantiated.
	 */
	private ExportTools(){

	}


	public static void exportWithViewer(Component parent, String exportPath, IRxApplication app, ProgressMonitor mon, 
			int startProg, int stopProg) {
		// Defaults: no autostart, English viewer, and the success message is shown.
		exportWithViewer(parent,exportPath, app, mon, startProg,stopProg,false,"en");
	}
	
	public static void exportWithViewer(Component parent, String exportPath, IRxApplication app, ProgressMonitor mon, 
			int startProg, int stopProg, boolean autoStart, String exportLanguage) {
		exportWithViewer(parent, exportPath, app, mon, startProg, stopProg, autoStart, exportLanguage, true);
	}
		
	
	/**
	 * Prepare viewer files into the specified directory. A message will be shown to the user about
	 * the success of the whole viewer preparation operation.
	 * 
	 * @param parent        Parent component, with respect to which the progress monitor will be positioned.
	 * @param exportPath    Path to the folder where the viewer should be prepared. Can already exist with
	 *     					content too (for example it can already contain patient data).
	 * @param app			Current Romexis application.
	 * @param mon			Progress monitor which is used to notify the user about the current settings
	 *                      and the progress. May be null if not used.
	 * @param startProg		Progress monitor's start progress value.
	 * @param stopProg 		Progress monitor's stop progress value. 
	 * @param autoStart     if true, viewer will automatically start when CD is loaded
	 * @param exportLanguage language written to the viewer launcher config
	 * @param showSuccessMsg if true, a message is shown when the export succeeds
	 */
	public static void exportWithViewer(final Component parent, final String exportPath, final IRxApplication app, final ProgressMonitor mon, 
			final int startProg, final int stopProg, boolean autoStart, String exportLanguage, boolean showSuccessMsg) {
		
		String fExport;	
		// The dialog title depends on the parent's component name. A null name falls back to the
		// plain export title.
		if(parent.getName() != null && parent.getName().equals("3D Imaging")){
			fExport = ResImg.L_3DEXPORT;
		} else {
			fExport = ResImg.L_EXPORT;
		}

		try {
			updateProgMonitor(mon, startProg, ResImg.MSG_CDR_PREPARE_VIEWER);
			
			prepareViewerFilesToFolder(app, exportPath, autoStart, exportLanguage);
			
			updateProgMonitor(mon, stopProg, "");
			
			if(showSuccessMsg){
				final String fmessage = ResImg.MSG_EXPORT_SUCCESSFUL;
				final int fType = JOptionPane.INFORMATION_MESSAGE;

				// Dialogs are queued onto the Swing event thread because this method can run on a
				// worker thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(parent, fmessage, fExport, fType);
					}
				});
			}
			
		}
		catch (final Exception ex) {
			RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
			RxLogWriter.writeAllStackTraces();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + ": " +
							ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);

				}
			});

		} finally {
			try {
				// The monitor is closed only when its maximum equals stopProg, which means this
				// call ran the final stage. A caller using a sub-range keeps its monitor open.
				if(mon != null && mon.getMaximum() == stopProg) {
					// While the previous message may be visible for a short moment still 
					//  on the progress monitor, just wait a second before disposing the monitor.
					try { Thread.sleep(1000); } catch (Exception ec) {}
					mon.close();
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: exception while closing progress monitor", e);
			}
		}	
	}
	
	/**
	 * Check the disc in the burner against the size of the data to be burned and ask the user
	 * to insert a suitable disc if needed.
	 * @return 1 if burning can continue, 3 if cancelled.
	 */
	public static int checkDiskSpace(String tempPath, Component parent, RxBurner burner){
		String message = "";
		int success = 3;
		int messageType = JOptionPane.INFORMATION_MESSAGE;
		int option = -9;
		int optContinue = 0;
		// The size is in decimal megabytes, using 1000*1000. For example, 700,000,000 bytes gives
		// 700, which is above the 670 CD limit and below the 4600 DVD limit.
		long requiredSpace =  FileTools.getFolderSizeInBytes( new File(tempPath))/1000/1000;
		String fExport;
		
		// Disk type codes as used below: 0 means no suitable blank disc was found, 1 is compared
		// against the CD/DVD size window, and 3 means the disc status could not be read.
		int type = burner.checkDisk();
		
		if(parent.getName() != null && parent.getName().equals("3D Imaging")){
			fExport = ResImg.L_3DEXPORT;
		} else {
			fExport = ResImg.L_EXPORT;
		}
		
		//Check size, disc status and content if DVD
		if(requiredSpace > MAX_DVD_SIZE){
			message = ResImg.MSG_CANNOT_FIT_DVD;
			JOptionPane.showMessageDialog(parent, message, fExport, messageType);
		
		//Check size, disc status and content if CD
		}else if(type == 0 && requiredSpace < MAX_CD_SIZE){
			message = ResImg.MSG_INSERT_BLANK_CD;
			Object[] buttons = {"Recheck", "Ignore", "Cancel"};
			option = JOptionPane.showOptionDialog(parent, message, fExport, JOptionPane.YES_NO_CANCEL_OPTION, messageType,
				null, buttons, buttons[0]);
		
		}else if(type == 0 && requiredSpace < MAX_DVD_SIZE){
			message = ResImg.MSG_INSERT_BLANK_DVD;
			Object[] buttons = {"Recheck", "Ignore", "Cancel"};
			option = JOptionPane.showOptionDialog(parent, message, fExport, JOptionPane.YES_NO_CANCEL_OPTION, messageType,
				null, buttons, buttons[0]);
		
		}else if(type == 3){
			message = ResImg.MSG_DISC_STATUS_FAILED;
			option = JOptionPane.showConfirmDialog(parent, message, fExport, JOptionPane.OK_CANCEL_OPTION, messageType);
			
			if(option == JOptionPane.OK_OPTION){
				optContinue = 1;	
			}
		}
		else if (type == 1 && requiredSpace > MAX_CD_SIZE && requiredSpace < MAX_DVD_SIZE){
			message = ResImg.MSG_CHANGE_CD_DVD;
			Object[] buttons = {"Recheck", "Ignore", "Cancel"};
			option = JOptionPane.showOptionDialog(parent, message, fExport, JOptionPane.YES_NO_CANCEL_OPTION, messageType,
				null, buttons, buttons[0]);		
		}
		else {
			success = 1;
		}					
	
		// Button indexes: 0 = recheck, 1 = ignore, 2 = cancel
		if(optContinue == 1 || option == 1){
			success = 1;
		}
		else if(option == 0){
			success = checkDiskSpace(tempPath, parent, burner);
		}
		else if(option == 2){
			success = 3;
		}
		
		return success;
	}
	
	 /**
     * Burn images, from a directory supplied as a parameter, to a disc without preparing
     * the viewer files.
     * 
     * @param parent        Parent component, with respect to which the progress monitor will be positioned.
	 * @param tempPath      Path to the folder whose content is burned.
     * @param app           Current Romexis application.
     * @param mon			Progress monitor which is used to notify the user about the current settings
	 *                      and the progress. May be null if not used.
	 * @param startProg 	Progress monitor's start progress value.
	 * @param stopProg  	Progress monitor's stop progress value. 
     */
    public static void exportImageAndBurn(final Component parent, final String tempPath, final IRxApplication app,
    		final ProgressMonitor mon, final int startProg, final int stopProg, Boolean autoStart) {

    	String fExport;
    	if(parent.getName() != null && parent.getName().equals("3D Imaging")){
    		fExport = ResImg.L_3DEXPORT;
    	} else {
    		fExport = ResImg.L_EXPORT;
    	}
    	
    	try{
    		updateProgMonitor(mon, startProg, ResImg.MSG_CDR_PREPARE_VIEWER);
    		String message = "";
    		int messageType = JOptionPane.INFORMATION_MESSAGE;

    		String dirToBurn = tempPath;      
    		IBaseProxy baseProxy = app.getBaseProxy();
    		RxBurner burner = RxBurner.getInstance(baseProxy);
    		burner.setFolderToBurn(dirToBurn);

    		boolean initOk = burner.init();
    		
    		if(!initOk){
    			message = ResImg.MSG_CDR_BURNING_CD_FAILED;
    			messageType = JOptionPane.ERROR_MESSAGE;
    		}
    		else{
    			int status = checkDiskSpace(tempPath, parent, burner);
    			if(status == 1){

    				// Images are burned without viewer files, so the volume gets its own ID.
    				status = burnFiles(baseProxy, dirToBurn, "RomexisImage", mon, startProg, stopProg, burner);

    				if (status == 1){
    					message = ResImg.MSG_CDR_BURNING_SUCCESS;
    				}
    				else if ((status == 2) || (status == 5)){
    					message = ResImg.MSG_CDR_BURNING_CD_FAILED;
    					messageType = JOptionPane.ERROR_MESSAGE;
    				}
    				else if ((status == 3) || (status == 7)){
    					message = ResImg.MSG_CDR_BURNING_CANCELED;
    					messageType = JOptionPane.ERROR_MESSAGE;
    				}
    				else if(status == 6){
    					message = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
    					messageType = JOptionPane.ERROR_MESSAGE;
    				}           		
    			}
        		else if(status == 3 || status == 7){
        			message = ResImg.MSG_CDR_BURNING_CANCELED;
        			messageType = JOptionPane.ERROR_MESSAGE;
        		}  
    		}  

    		final String fmessage = message;
			final int fType = messageType;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(parent, fmessage, fExport, fType);
				}
			});
			
    	}
    	catch (final Exception ex) {
    		RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
    		RxLogWriter.writeAllStackTraces();

    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + ": " +
    						ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
    			}
    		});

    	} finally {
    		try {
    			if(mon != null && mon.getMaximum() == stopProg) {
    				mon.close();
    			}
    		} catch (Exception e) {
    			RxLogWriter.writeLogMsg("ExportTools: exportWithViewerAndBurn: exception while closing progress monitor", e);
    		}
    	}
    }
	
	 /**
     * Export images, from a directory supplied as a parameter, to the disc with 
     * Romexis viewer apps.
     * 
     * @param parent        Parent component, with respect to which the progress monitor will be positioned.
	 * @param tempPath      Path to the folder where the viewer and images files should be prepared. Can already exist with
	 *     					content too (for example it can already contain patient data).
     * @param app           Current Romexis application.
     * @param mon			Progress monitor which is used to notify the user about the current settings
	 *                      and the progress. May be null if not used.
	 * @param startProg 	Progress monitor's start progress value.
	 * @param stopProg  	Progress monitor's stop progress value. 
     */
    public static void exportWithViewerAndBurn(final Component parent, final String tempPath, final IRxApplication app, 
    		final ProgressMonitor mon, final int startProg, final int stopProg) {
    	// Defaults: the viewer is included, with no autostart, and the language comes from the
    	// client locale.
    	exportWithViewerAndBurn(parent, tempPath, app, mon, startProg, stopProg, 
    			Boolean.valueOf(true), Boolean.valueOf(false), null);
    }
    
    	
    /**
     * Exports images, from a directory supplied as a parameter, to the disc, optionally with 
     * Romexis viewer apps.
     * 
     * @param parent        Parent component, with respect to which the progress monitor will be positioned.
	 * @param tempPath      Path to the folder where the viewer and images files should be prepared. Can already exist with
	 *     					content too (for example it can already contain patient data).
     * @param app           Current Romexis application.
     * @param mon			Progress monitor which is used to notify the user about the current settings
	 *                      and the progress. May be null if not used.
	 * @param startProg 	Progress monitor's start progress value.
	 * @param stopProg  	Progress monitor's stop progress value. 
	 * @param exportWithViewer true if viewer files are exported too
	 * @param autoStart	   option for viewer launcher to start right from the image
	 * @param exportLanguage language used by the viewer
     */
    public static void exportWithViewerAndBurn(final Component parent, final String tempPath, final IRxApplication app, 
    		final ProgressMonitor mon, final int startProg, final int stopProg, 
    		final Boolean exportWithViewer, final Boolean autoStart, final String exportLanguage) {
    	String fExport;
    	if(parent.getName() != null && parent.getName().equals("3D Imaging")){
    		fExport = ResImg.L_3DEXPORT;
    	} else {
    		fExport = ResImg.L_EXPORT;
    	}

    	try{
    		updateProgMonitor(mon, startProg, ResImg.MSG_CDR_PREPARE_VIEWER);
    		
    		if(exportWithViewer){
    			prepareViewerFilesToFolder(app, tempPath, autoStart, exportLanguage);
    		}
    		    		
    		String message = "";
    		int messageType = JOptionPane.INFORMATION_MESSAGE;

    		String dirToBurn = tempPath;      
    		IBaseProxy baseProxy = app.getBaseProxy();
    		RxBurner burner = RxBurner.getInstance(baseProxy);
    		burner.setFolderToBurn(dirToBurn);

    		boolean initOk = burner.init();
    		
    		if(!initOk){
    			message = ResImg.MSG_CDR_BURNING_CD_FAILED;
    			messageType = JOptionPane.ERROR_MESSAGE;
    		}
    		else{
    			int status = checkDiskSpace(tempPath, parent, burner);
    			if(status == 1){

    				status = burnFiles(baseProxy, dirToBurn, "RomexisViewer", mon, startProg, stopProg, burner);

    				if (status == 1){
    					message = ResImg.MSG_CDR_BURNING_SUCCESS;
    				}
    				else if ((status == 2) || (status == 5)){
    					message = ResImg.MSG_CDR_BURNING_CD_FAILED;
    					messageType = JOptionPane.ERROR_MESSAGE;
    				}
    				else if ((status == 3) || (status == 7)){
    					message = ResImg.MSG_CDR_BURNING_CANCELED;
    					messageType = JOptionPane.ERROR_MESSAGE;
    				}
    				else if(status == 6){
    					message = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
    					messageType = JOptionPane.ERROR_MESSAGE;
    				}           		
    			}
        		else if(status == 3 || status == 7){
        			message = ResImg.MSG_CDR_BURNING_CANCELED;
        			messageType = JOptionPane.ERROR_MESSAGE;
        		}  
    		}  

    		final String fmessage = message;
			final int fType = messageType;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(parent, fmessage, fExport, fType);
				}
			});
			
    	}
    	catch (final Exception ex) {
    		RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
    		RxLogWriter.writeAllStackTraces();

    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + ": " +
    						ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
    			}
    		});

    	} finally {
    		try {
    			if(mon != null && mon.getMaximum() == stopProg) {
    				mon.close();
    			}
    		} catch (Exception e) {
    			RxLogWriter.writeLogMsg("ExportTools: exportWithViewerAndBurn: exception while closing progress monitor", e);
    		}
    	}
    }
    
    /**
     * Export images, from a directory supplied as a parameter, to an ISO image with 
     * Romexis viewer apps.
     * 
     * @param parent        Parent component, with respect to which the progress monitor will be positioned.
     * @param targetFileFullName Full target path where image should be created or empty
	 * @param tempPath      Path to the folder where the viewer and images files should be prepared. Can already exist with
	 *     					content too (for example it can already contain patient data).
     * @param app           Current Romexis application.
     * @param mon			Progress monitor which is used to notify the user about the current settings
	 *                      and the progress. May be null if not used.
	 * @param startProg 	Progress monitor's start progress value.
	 * @param stopProg  	Progress monitor's stop progress value. 
     */
    public static void exportWithViewerToISO(Component parent, String targetFileFullName, String tempPath, IRxApplication app, 
    		ProgressMonitor mon, int startProg, int stopProg) {
    	// Defaults: the viewer is included, with no autostart, and the language comes from the
    	// client locale.
    	exportWithViewerToISO(parent, targetFileFullName, tempPath, app,mon, startProg,stopProg, 
    			Boolean.valueOf(true),Boolean.valueOf(false),null);
    }
    
    /**
     * Export images, from a directory supplied as a parameter, to an ISO image, optionally with 
     * Romexis viewer apps.
     * 
     * @param parent        Parent component, with respect to which the progress monitor will be positioned.
     * @param targetFileFullName Full target path where image should be created or empty
	 * @param tempPath      Path to the folder where the viewer and images files should be prepared. Can already exist with
	 *     					content too (for example it can already contain patient data).
     * @param app           Current Romexis application.
     * @param mon			Progress monitor which is used to notify the user about the current settings
	 *                      and the progress. May be null if not used.
	 * @param startProg 	Progress monitor's start progress value.
	 * @param stopProg  	Progress monitor's stop progress value. 
	 * @param exportWithViewer is false only images are exported
     * @param autoStart shall start when CD loaded
     * @param exportLanguage language used by the viewer
     */
    public static void exportWithViewerToISO(final Component parent, final String targetFileFullName, final String tempPath, final IRxApplication app, 
    		final ProgressMonitor mon, final int startProg, final int stopProg, final Boolean exportWithViewer, 
    		final Boolean autoStart, final String exportLanguage)  {   	
    	String fExport;
    	if(parent.getName() != null && parent.getName().equals("3D Imaging")){
    		fExport = ResImg.L_3DEXPORT;
    	} else {
    		fExport = ResImg.L_EXPORT;
    	}    	

    	try{  
    		updateProgMonitor(mon, startProg, ResImg.MSG_CDR_PREPARE_VIEWER);
    		if(exportWithViewer){
    			prepareViewerFilesToFolder(app, tempPath, autoStart, exportLanguage);
    		}

    		String message = "";
    		int messageType = JOptionPane.INFORMATION_MESSAGE;
    		
    		// A cancel during viewer preparation is checked before any ISO work starts.
    		if(checkCancelled(mon)){
    			message = ResImg.MSG_EXPORT_CANCELLED;    		
    			messageType = JOptionPane.INFORMATION_MESSAGE;
    		}
        	else{         	
        		// The size here is in binary megabytes, using 1024*1024. For example,
        		// 4,400,000,000 bytes gives 4196, which exceeds the 4100 FAT32 limit.
        		long bytes = FileTools.getFolderSizeInBytes( new File(tempPath))/1024/1024; // megabytes
        		int option = JOptionPane.OK_OPTION;
        		
        		// Both checks can fire. Above 8200 MB the user is asked twice, and only the second
        		// answer counts.
        		if(bytes > MAX_FAT32_SIZE){
        			message = ResImg.MSG_ISO_LARGER_THAN_FAT + " (" + MAX_FAT32_SIZE + "MB). " + 
        					ResImg.MSG_ISO_CONTINUE;
        			option = JOptionPane.showConfirmDialog(parent, message, fExport, JOptionPane.OK_CANCEL_OPTION, messageType);       							
        		}
        		if(bytes > MAX_DL_SIZE){
        			message = ResImg.MSG_ISO_LARGER_THAN_DVD_DUALLAYER + " (" + MAX_DL_SIZE + "MB). " + 
        					ResImg.MSG_ISO_CONTINUE;
        			option =JOptionPane.showConfirmDialog(parent, message, fExport, JOptionPane.OK_CANCEL_OPTION, messageType);      	
        		}

        		if(option == JOptionPane.OK_OPTION ){  
        			String dirToExp = tempPath;           
    				IBaseProxy baseProxy = app.getBaseProxy();

    				int status =  createISO(targetFileFullName, baseProxy, dirToExp, "RomexisViewer", mon, 
    						startProg, stopProg);

    				// ISO status codes: 4 means success, 5 means init or creation failed, 6 means
    				// writing the image failed, and 7 means cancelled.
    				if (status == 4){
    					message = ResImg.MSG_ISO_CREATION_SUCCESS;
    				}
    				else if (status == 5){
    					message = ResImg.MSG_ISO_CREATION_FAILED;
    					messageType = JOptionPane.ERROR_MESSAGE;
    				}
    				else if(status == 6){
    					message = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
    					messageType = JOptionPane.ERROR_MESSAGE;
    				}
    				else if(status == 7){
    					message = ResImg.MSG_EXPORT_CANCELLED;
    					messageType = JOptionPane.ERROR_MESSAGE;
    				}
        		}
        	} 

    		final String fmessage = message;
			final int fType = messageType;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(parent, fmessage, fExport, fType);
				}
			});
			
    	}
    	catch (final Exception ex) {
    		RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
    		RxLogWriter.writeAllStackTraces();

    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + ": " +
    						ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
    			}
    		});

    	} finally {
    		try {
    			if(mon != null && mon.getMaximum() == stopProg) {
    				mon.close();
    			}
    		} catch (Exception e) {
    			RxLogWriter.writeLogMsg("ExportTools: exportWithViewerToISO: exception while closing progress monitor", e);
    		}
    	}
    }
    
    private static void prepareViewerFilesToFolder(IRxApplication app, String targetPath, Boolean autoStart, 
    		String exportLanguage) throws Exception {  
    	
    	IBaseProxy baseProxy = app.getBaseProxy();
    	//1. Viewer files
    	LinkedList<String> viewerFileNames = downloadViewerFiles(baseProxy, targetPath);		    	
    	//2. Create license file 
    	String licFileName = formatDirPath(targetPath) + "viewer.lic";
    	
    	//Get path from filenames
    	for(String path : viewerFileNames) {
    		if(path.contains("RomexisViewer.jar")){
    			licFileName = path.replace("RomexisViewer.jar", "viewer.lic");
    			break;
    		}
    	}
    	createViewerLicenseFile(licFileName, app);		
    	//3. Modify Viewer executable settings
    	String launcherConfigFile = "config.ini";
    	//Create path to launcher's config file from given export path
    	String configFullName = formatDirPath(targetPath) + "config.ini";

    	//Get path from filenames
    	for(String path : viewerFileNames) {
    		if(path.contains("start.exe")){
    			configFullName = path.replace("start.exe", "config.ini");
    			break;
    		}
    	}
    	// A null language means the current client locale is used.
    	if(exportLanguage == null){
    		exportLanguage = RxRes.getLocale().getLanguage();
    	}

    	modifyLauncherConfig(configFullName, exportLanguage, autoStart);    
    }
    
    /**
     * Modify launcher setting in the config file.
     * @param filename         Full path to the launcher config file. If a file at the specified 
     *                         location is not found, the file will be created with default values.
     * @param language         New language for viewer.
     * @param autoStart        If true, the launcher skips its main screen.
     */
    private static void modifyLauncherConfig(String filename, String language, Boolean autoStart) {
		try {
			File f = new File(filename);
			String LF = "\r\n";

			if (f.exists()) {
				// File found, replace the language and skipMainScreen lines only
				LinkedList<String> content = FileTools.readTextFile(f, true); 
				// The lines are read fully before the FileWriter truncates the same file. Only
				// lines that begin with language or skipMainScreen are replaced. Keys missing from
				// an existing file are not added, and lines end with CRLF.
				FileWriter writer = new FileWriter(filename);

				for (String line : content) {
					if (line.startsWith("language")) {
						writer.write("language=" + language + LF);
					}
					else if (line.startsWith("skipMainScreen")) {
						if (autoStart) {
							writer.write("skipMainScreen=1" + LF);
						} else {
							writer.write("skipMainScreen=0" + LF);
						}
					}
					else {
						writer.write(line + LF);
					}
				}

				writer.flush();
				writer.close();
			}
			else {
				// File not found, recreate it
				FileWriter writer = new FileWriter(filename);

				writer.write("[settings]" + LF);
				writer.write("language=" + language + LF);
				
				if (autoStart) {
					// In a newly created file, the last line has no line terminator.
					writer.write("skipMainScreen=1");
				} else {
					writer.write("skipMainScreen=0");
				}
				writer.flush();
				writer.close();
			}

		} catch (Exception e) {
			// A failure here is only logged, so the export still goes on without updated launcher
			// settings.
			RxLogWriter.writeLogMsg("ExportTools: modifyLauncherLanguage: failed to change language", e);
		}
	}
    
    
    /**
     * Burn the contents of the given folder to a CD.
     * @param baseProxy         Proxy which is used by the burner to get the iso created.
     * @param folderToBurn      Folder whose content will be burned.
     * @param volumeName        Volume id for the burned content.
     * @param progMonitor	    Progress monitor which is used to notify the user about the progress.
     *                          May be null, in which case no progress is shown.
     * @param startProgress     Specified progress monitor's start progress value.
     * @param stopProgress      Specified progress monitor's stop progress value. The progress is divided into substeps
     *                           so that the progress monitor is updated when a new substep is entered. 
     * @param burner            Burner used for the operation.
     * @return    Status code of the operation.
     */
    public static int burnFiles(IBaseProxy baseProxy, String folderToBurn, String volumeName,  
    		final ProgressMonitor progMonitor, final int startProgress,final int stopProgress,
    		RxBurner burner){
    	boolean cancel = false;
    	// Progress is split into fixed steps. For example, with start 0 and stop 90 the steps are
    	// 0, 30, 60, 89 and 90. The last step is reported from the finally block, so the monitor
    	// reaches stopProgress on every exit path.
    	int[] progressSteps = new int[5];

    	// Break the burn process into separate steps during which the progress value is updated.
    	// Initializing step:
    	progressSteps[0] = startProgress;
    	// Update step 1 - iso image creation:
    	progressSteps[1] = startProgress + ((stopProgress - startProgress) / 3);
    	// Update step 2 - burning:
    	progressSteps[2] = startProgress + 2*((stopProgress - startProgress) / 3);
    	// Update step 3 - complete
    	progressSteps[3] = stopProgress - 1;
    	// Update step 4 - complete (part of finally block)
    	progressSteps[4] = stopProgress;
    	// step is advanced by each update. The finally block uses progressSteps[step], so the
    	// array must hold one more entry than there are updates in the try block.
    	int step = 0;
    	
    	try {
    		burner.setVolumeID(volumeName);
    		updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_INITIALIZING_BURNER);
    		
    		// Check for cancellation after updating progress:
    		cancel = checkCancelled(progMonitor); 
    		// Burn status codes used by callers: 1 means success, 2 means burning failed, 3 or 7
    		// means cancelled, 5 means the ISO failed, and 6 means writing the ISO image failed.
    		if(cancel) return 3; 
    		
    		RxLogWriter.writeLogMsg("Burn-operation initialized successfully.");
    		
    		updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_CREATING_ISO_IMAGE);
    		int isoOk = burner.makeIsoImage();
    		
    		// Check for cancellation after updating progress:
    		cancel = checkCancelled(progMonitor); 
    		if(cancel) return 7;
    		
    		if(isoOk == 6) return 6;
    		if(isoOk == 5) return 5;

    		RxLogWriter.writeLogMsg("ISO-image created successfully.");
    		updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_BURNING_CD);
    		
    		// Cancellation is checked only after the burn call returns, so a cancel cannot stop a
    		// burn that is already in progress.
    		boolean burnOk = burner.burnImageToCD(false);
    		
    		// Check for cancellation after updating progress:
    		cancel = checkCancelled(progMonitor); 
    		if(cancel){ 
    			RxLogWriter.writeLogMsg("Burning process cancelled.");
    			 return 3; 
    		}
    		
    		if(!burnOk) return 2;
    		
    		RxLogWriter.writeLogMsg("ISO-image burned successfully.");   		
    		updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_CD_READY);
    	} 
    	catch(Exception e) {
    		RxLogWriter.writeLogMsg("ExportTools.burnFiles: ", e);
    		RxLogWriter.writeAllStackTraces();
    		return 2;  
    	} 
    	finally
    	{    		
    		// The burner is cleaned up on every exit path, including early returns and exceptions.
    		burner.cleanUp();
    		
    		updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_CD_READY);
    	}
    	
    	return 1;
    }

    /**
     * Create an ISO image from the given folder
     *
     * @param targetImageFullPath The target ISO image file to be created.
     * @param baseProxy         Proxy which is used by the burner to get the iso created.
     * @param folderToBurn      Folder whose content will be written to the image.
     * @param volumeName        Volume id for the image content.
     * @param progMonitor	    Progress monitor which is used to notify the user about the progress.
     *                          May be null, in which case no progress is shown.
     * @param startProgress     Specified progress monitor's start progress value.
     * @param stopProgress      Specified progress monitor's stop progress value. The progress is divided into substeps
     *                           so that the progress monitor is updated when a new substep is entered.
     * @return    Status code of the operation.
     */
    public static int createISO(String targetImageFullPath, IBaseProxy baseProxy, String folderToBurn, String volumeName,
    		final ProgressMonitor progMonitor, final int startProgress,final int stopProgress){
    	
    	boolean cancel = false;
    	// Four steps. For example, with start 0 and stop 90 they are 0, 45, 89 and 90, and the
    	// last is reported from the finally block.
    	int[] progressSteps = new int[4];

    	// Break the process into separate steps during which the progress value is updated.
    	// Initializing step:
    	progressSteps[0] = startProgress;
    	// Update step 1 - iso image creation:
    	progressSteps[1] = startProgress + ((stopProgress - startProgress) / 2);
    	// Update step 2 - complete
    	progressSteps[2] = stopProgress - 1;
    	// Update step 3 - complete (part of finally block)
    	progressSteps[3] = stopProgress;
    	int step = 0;
    	
    	RxBurner burner = RxBurner.getInstance(baseProxy);
    	
    	try {
    		burner.setVolumeID(volumeName);
    		updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_INITIALIZING_ISO);
    		
    		burner.setFolderToBurn(folderToBurn);

    		boolean initOk = burner.init();
    		
    		// Check for cancellation after updating progress:
    		cancel = checkCancelled(progMonitor); 
    		// A cancel is checked before the init result, so a cancelled run reports 7 even if
    		// init failed.
    		if(cancel) return 7; 
    		
    		if(!initOk) return 5;

    		RxLogWriter.writeLogMsg("ISO-operation initialized successfully.");

    		updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_CDR_CREATING_ISO_IMAGE);
    		int isoOk = burner.makeIsoImage(targetImageFullPath);
    		
    		// Check for cancellation after updating progress:
    		cancel = checkCancelled(progMonitor); 
    		if(cancel) return 7;
    		
    		if(isoOk == 6) return 6;
    		if(isoOk == 5) return 5;

    		RxLogWriter.writeLogMsg("ISO-image created successfully.");
    		
    		updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_ISO_READY);
    	} 
    	catch(Exception e) {
    		RxLogWriter.writeLogMsg("ExportTools.createISO: ", e);
    		RxLogWriter.writeAllStackTraces();
    		return 5;  
    	} 
    	finally
    	{    		
    		burner.cleanUp();

    		updateProgMonitor(progMonitor, progressSteps[step++], ResImg.MSG_ISO_READY);
    	}
    	
    	return 4; 
    }
    
    /**
     * Updates the given progress monitor's progress and note, if the monitor is used.
     * Can be called safely from outside of the swing event thread, as the update is invoked later
     * inside the event thread.
     * @param noteParam Note to be set on the monitor.
     */
    private static void updateProgMonitor(ProgressMonitor progMonitor, final int progress, final String noteParam) {
    	// With no monitor, nothing is done. Updates are queued so they can be called from worker
    	// threads.
    	if(progMonitor != null) {
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				progMonitor.setProgress(progress);
    				progMonitor.setNote(noteParam);
    			}
    		});
    	}
    }
    
    /**
     * Check if the user has cancelled the given progress monitor.
     * Check is done only if the monitor is used; otherwise false is returned.
     * @return True if monitor is used and it has been cancelled, otherwise false.
     */
    private static boolean checkCancelled(ProgressMonitor progMonitor) {
    	boolean cancel = false;
    	
    	// Without a monitor, a cancel is never reported.
    	if(progMonitor != null) {
    		cancel = progMonitor.isCanceled();
    	}
    	return cancel;
    }
	
	/**
	 * Downloads the viewer files from server to the given target folder, which will be created if 
	 * it does not exist yet. Existing files are overwritten if their name is same.
	 * Zip-files will be unzipped inside the given target folder, and the zip-files themselves will
	 * not be kept.
	 * @param baseProxy   Proxy which is used to communicate with the server.
	 * @param targetFolder  Path to the target folder, where the files are downloaded. The folder
	 *         is created if it does not already exist.
	 * @return	Set of full pathnames for the downloaded and unzipped files.
	 */
	public static LinkedList<String> downloadViewerFiles(IBaseProxy baseProxy, String targetFolder) throws Exception {

		LinkedList<String> fileNames = baseProxy.getViewerFileNames();
		// The names come from the server and are fetched from its viewer folder.
		return downloadFilesFromServerFolder(baseProxy, "viewer/", fileNames, targetFolder);
		
	}
	
	/**
	 * Downloads the given list of sys files from the given server folder, and copies 
	 * them to the given target folder.
	 * The UNZIP prefix is recognized; zip-files which have this prefix will be unzipped, and the zip-file will be 
	 * deleted.
	 * @param serverFolder Name of the server's sys file folder from which the files should
	 *        be downloaded.
	 * @param fileNames List of file names to be downloaded and copied to targetFolder.
	 * @param targetFolder Folder where the files will be copied. Created automatically if does
	 *        not exist.
	 * @return Returns the full paths for the copied and unzipped files. This makes a flat list of all files 
	 *         unzipped from the zip-filelist.      
	 */
	public static LinkedList<String> downloadFilesFromServerFolder(IBaseProxy baseProxy, String serverFolder, 
			LinkedList<String>fileNames, String targetFolder) throws Exception {

		LinkedList<String> fullPaths = new LinkedList<String>();
		byte [] content = null;
		boolean readOnly = false;
		String folder = formatDirPath(targetFolder);		
		String fileName = null;
		String TAG_UNZIP = "UNZIP";

		for(String name : fileNames ) {
			boolean unzip = false;
			// An "UNZIP" prefix is matched case-insensitively and removed, and the rest is
			// trimmed. For example, "UNZIP jre.zip" downloads jre.zip, unpacks it beside itself,
			// and then deletes the zip.
			if(name.toUpperCase().startsWith(TAG_UNZIP)) {
				name = name.substring(TAG_UNZIP.length()).trim();
				unzip = true;
			}

			content = baseProxy.getSysFile(serverFolder, name);

			fileName = folder + name;

			//Create the directory if it doesn't exist yet.
			File rootDir = new File(fileName).getParentFile();
			// Parent directories for names with subpaths are created before writing.
			rootDir.mkdirs();

			FileTools.writeByteArr(fileName, content, readOnly);

			if(unzip) {
				// Unzip the file
				String zipRoot = formatDirPath(rootDir.getAbsolutePath());
				LinkedList<String> unzippedFiles = FileTools.unZipFile(fileName, zipRoot);
				// For a zip, only the paths unpacked from it are returned. The zip's own path is
				// not returned because the zip is deleted.
				if(unzippedFiles != null) {
					fullPaths.addAll(unzippedFiles);
				}
				new File(fileName).delete();
			} else {
				fullPaths.add(fileName);
			}
		}

		// On macOS, every returned file is made readable, writable and executable for all users so
		// the copied viewer can run.
		if(RxTools.isMacOS()) {
			increaseFileRights(fullPaths);
		}
		
		return fullPaths;
	}
	
	/*
	 * Increases rights for the files for the given paths.
	 */
	private static void increaseFileRights(LinkedList<String> fullFilePaths) {
		try {
			for(String path : fullFilePaths) {
				File f = new File(path);
				
				if(f.exists()) {
				f.setExecutable(true, false);
				f.setReadable(true, false);
				f.setWritable(true, false);
				}
			}
 
		} catch(Throwable t) {
			RxLogWriter.writeLogMsg("ExportTools.increaseFileRights: exception; ", t);
			RxLogWriter.writeAllStackTraces();
		}
	}

	
	/*
	 * Append a file separator to the given path, if it does not end with one yet.
	 */
	private static String formatDirPath(String path) {

		String formatted = new String(path);
		// Both kinds of slash count as an existing separator, so Windows-style paths are not given
		// a second one.
		if(!(formatted.endsWith("\\") || formatted.endsWith("/"))) {
			formatted += FileTools.getFileSeparator();
		}
		
		return formatted;
	}

	public static String downloadFile(IBaseProxy baseProxy, String sysFolder, String sourceFile, String targetFile)
			throws Exception {
		boolean readOnly = false;
		byte[] content = baseProxy.getSysFile(sysFolder, sourceFile);
		FileTools.writeByteArr(targetFile, content, readOnly);
		return targetFile;
	}

	/**
	 * Creates a viewer license file to the given filename. The license file is created based on
	 * the licenses the user has in Romexis.
	 * @return true if operation succeeded, otherwise false.
	 */
	public static boolean createViewerLicenseFile(String filename, IRxApplication app) {

		boolean success = false;
		try {
			LinkedList<FeatureCode> allFeats = FeatureCode.values(0);
			LinkedList<FeatureCode> licensedFeats = new LinkedList<FeatureCode>();

			for(FeatureCode feat : allFeats) {
				int code = feat.intValue();

				// Only features that are licensed in the running application go into the viewer
				// license.
				if(app.isModuleOrFeatureLicensed(code)) { 	
					licensedFeats.add(feat);
				}
			}
			
			
			// The cast assumes that createInstance returns a ViewerLicense.
			ViewerLicense lic = (ViewerLicense) ViewerLicense.createInstance(licensedFeats);

			lic.writeToFile(filename);

			success = true;

		} catch(Exception ex) {
			// A failure only returns false; the caller in this class ignores the result.
			RxLogWriter.writeLogMsg("ExportTools: createViewerLicenseFile: filename = " + filename);
			RxLogWriter.writeAllStackTraces();
		}

		return success;
	}



 

	/** 
	 * Get person data for a specified image from the server. 
	 * @param resourceProxy        Resource proxy used to access the data on the server. 
	 * @param info                 ImageInfo object for which the patient data is fetched.
	 * @return patient, or null if info is null or patient not found
	 */
	public static CPatient getCPatientForImage(IResourceProxy resourceProxy, ImageInfo info) {

		CPatient cpatient = null;

		try {
			int patientId = info.getPatientID();
			// IDs below 1 mean no patient is linked, and no server query is made.
			if(patientId < 1) return null;

			Person qPerson = new Person();
			qPerson.setPersonID(patientId);
			ArrayList<CPatient> list = resourceProxy.selectCPatient(qPerson, false, null);

			// Only the first match is used.
			if(list != null && list.size() > 0) {
				cpatient = list.get(0);
			}

		} catch(Exception e) {
			RxLogWriter.writeLogMsg("ExportTools: getCPatientForImage: ", e);
		}

		return cpatient;
	}

	/** 
	 * Get operator (that is, the treating professional), if specified, for a 
	 * specified image from the server.
	 * @param resourceProxy        Resource proxy used to access the data on the server. 
	 * @param info                 ImageInfo object for which the operator data is fetched.
	 * @return Operator, or null if the operator can not be found in the database, or if info is null.
	 */
	public static CPerson getOperatorForImage(IResourceProxy resourceProxy, ImageInfo info) {

		CPerson operator = null;

		try {
			int operatorId = info.getOperatorID();
			// IDs below 1 mean no operator is set.
			if(operatorId < 1) return null;

			Person qOperator = new Person();
			qOperator.setPersonID(operatorId);
			LinkedList<Person> operatorList = resourceProxy.selectPerson(qOperator);

			if(operatorList != null && operatorList.size() > 0) {
				operator = new CPerson(operatorList.getFirst(), null, null);
			}

		} catch(Exception e) {
			RxLogWriter.writeLogMsg("ExportTools: getOperatorForImage: ", e);
		}

		return operator;
	}

	/**
	 * Get an export filename based on the given patient data. The filename is in following format:
	 * LASTNAME_FIRSTNAME_imageID
	 * @param m_CPatient Patient whose name is used in the file name. 
	 * @return Formatted filename for an export, created from one or more of the following:
	 *     patient's lastname and first name, and the image id.
	 *     If all these data are missing or null, the default name is returned.
	 */
	public static String getExportFilenameFromPatientName(CPatient m_CPatient, ImageInfo info,
			String defaultName) {

		String fileName = null;

		if(m_CPatient != null) {
			// If all name parts are null and info is null, the string stays empty and the default
			// name is returned. For example, a patient with last name Smith, first name Ann and
			// image 42 gives SMITH_ANN_42.
			fileName = "";
			if(m_CPatient.getLastName() != null) {
				fileName += m_CPatient.getLastName().toUpperCase().trim();
			}
			if(m_CPatient.getFirstName() != null) {
				fileName += "_" + m_CPatient.getFirstName().toUpperCase().trim();
			}
			if(info != null){
				fileName += "_" + Integer.toString(info.getImageID());
			}
		}

		if(fileName == null || fileName.length() == 0) {
			fileName = defaultName;
		}

		return fileName;
	}

	/**
	 * Write patient, image and operator data to a text file.
	 * @param cpatient     Patient for the image. May be null.
	 * @param filename     Full filename where the data are written.
	 * @param anonymize    If true, the image is anonymized, so that patient data
	 *                     are not written; instead, empty values are stored.
	 */
	public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, 
			final String filename, final boolean anonymize) throws Exception {

		// The ImageInfo is taken from the CImage, and there are no enhanced-CT, alternative path
		// or case data.
		writeImageInfoFile(cimage, cpatient, operator, filename, cimage.getImageInfo(), anonymize, false, null, null);
	}	

	public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, 
			final String filename, final boolean anonymize, LinkedList<String> alternativeImagePathList) throws Exception {

		writeImageInfoFile(cimage, cpatient, operator, filename, cimage.getImageInfo(), anonymize, false, alternativeImagePathList, null);
	}

	public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, String filename, ImageInfo info,
			boolean anonymize) throws Exception {
		writeImageInfoFile(cimage, cpatient, operator, filename,info, anonymize, false, null, null);		
	}
	
	public static void writeImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, String filename, ImageInfo info,
			boolean anonymize, boolean enhancedCT, LinkedList<String> alternativeImagePathList, String caseDescription) throws Exception {
		
		// The file is opened before the null checks and the try block, so it is created even if
		// writing fails later. The finally block always closes it.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8"));

		// Null patient or operator are replaced by empty objects, so the writes below never
		// dereference null.
		if(cpatient == null) {
			cpatient = new CPatient(new Person(), null);
		}
		if(operator == null) {
			operator = new CPerson(new Person(), null, null);
		}

		try {
			bw.write("[PATIENT]" + EOL);
			// When anonymizing, the keys are still written so the file keeps the same layout, but
			// the identifying values are left blank or replaced by a fixed text.
			if(anonymize) { 
				bw.write("PATIENT_ID=" + EOL);	
				bw.write("FIRST_NAME= " + "Patient anonymized" + EOL);
				bw.write("FAMILYNAME= " + "Patient anonymized" + EOL);
			}
			else {
				bw.write("PATIENT_ID=" + info.getPatientID() + EOL);	
				bw.write("FIRST_NAME=" + cpatient.getFirstName() + EOL);
				bw.write("FAMILYNAME=" + cpatient.getLastName() + EOL);
			}
			int birthDate = cpatient.getBirthDateAsInt();
			// BIRTH_DATE is written only when a positive date is known. Otherwise the key is left
			// out.
			if(birthDate > 0) {
				if(anonymize) {
					bw.write("BIRTH_DATE=" + EOL);
				}
				else {
					bw.write("BIRTH_DATE=" + Integer.toString(birthDate) + EOL);
				}
			}
			if(anonymize) {
				bw.write("SEX=" + EOL);	
				bw.write("EXTERNAL_ID=" + EOL);	
			} else {
				bw.write("SEX=" + cpatient.getGender() + EOL);	
				bw.write("EXTERNAL_ID=" + cpatient.getExternalID() + EOL);	
			}
			bw.write(EOL);

			bw.write("[TREATMENT]" + EOL);	
			bw.write("DOCTOR=" + operator.getFirstName() + " " 
					+ operator.getLastName() + EOL);
			bw.write(EOL);

			bw.write("[IMAGE]" + EOL);
			bw.write("IMAGENUMBER=" + info.getImageID() + EOL);
			bw.write("DATE=" + Integer.toString(info.getImageDate()) + EOL);
			// Stored in milliseconds and written in seconds; integer division drops the remainder.
			// For example, 3600500 ms is written as TIME=3600, and reads back as 3600000.
			int nTime = info.getImageTime()/1000;
			bw.write("TIME=" + Integer.toString(nTime) + EOL);
			bw.write("PIXELSIZE=" + info.getPixelSize() + EOL);
			bw.write("BIT_DEPTH=" + info.getBitDepth() + EOL);

			// Calibration scale is taken from cimage:
			double scale = cimage.getCalibScale();
			DecimalFormat scaleFormat = new DecimalFormat("0.000000");
			String calibScale = scaleFormat.format(scale);
			// Some locales format with a decimal comma, so the comma is turned into a dot. For
			// example, 1.5 is written as 1.500000 whatever the locale is.
			calibScale = calibScale.replace(",", "."); // replace comma with a dot, using decimal point needed by the viewer.

			bw.write("CALIBRATED_SCALE=" + calibScale + EOL);

			bw.write("ROTATION_ANGLE=" + info.getRotationAngle() + EOL);
			bw.write("HORZ_MIRROR=" + info.getIsMirrored() + EOL);
			bw.write("IMAGE_TYPE=" + info.getImageType() + EOL);
			bw.write("IMAGE_SUB_TYPE=" + info.getImageSubType() + EOL);
			bw.write("IMAGE_FORMAT=" + info.getImageFormat() + EOL);
			
			// Marks type 5, subtype 1 images as single-frame unless the enhancedCT flag is set.
			if(info.getImageType()==5 && info.getImageSubType()==1 && !enhancedCT) {
				bw.write("IMAGE_IS_SINGLEFRAME=1" + EOL);
			}
			
			/*
			 * Write alternative image paths
			 */
			if(alternativeImagePathList != null) {
				try {
					for(String altPath : alternativeImagePathList) {
						int lastIndex = altPath.lastIndexOf(FileTools.getFileSeparator());
						// The name is taken after the last separator, and names containing ".obj"
						// are not listed as alternatives. If there is no separator, lastIndex is
						// -1 and the whole path is used.
						if(!altPath.substring(lastIndex + 1).contains(".obj")) {
							bw.write("IMAGE_ALTERNATIVE=" + altPath.substring(lastIndex + 1) + EOL);
						}
					}
				} catch(Exception e) {
					RxLogWriter.writeLogMsg("ExportTools: writeImageInfoFile: Failed sorting proFaceFiles: " + e.getMessage());
				}
			}

			// Left offset only in cimage:
			int leftOffset = cimage.getIntAttrib(CImage.AT_LEFT_OFFSET);
			// Only a non-negative offset is written. A negative attribute value leaves the
			// LEFT_OFFSET key out.
			if (leftOffset>=0) {
				bw.write("LEFT_OFFSET="+leftOffset+EOL);
			}
			
			String originalFileName = cimage.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
			// The original file name is written only for pro and stl formats, and only when it is
			// non-empty.
			if(info.getImageFormat().equalsIgnoreCase("pro") ||
					info.getImageFormat().equalsIgnoreCase("stl")) {
				if(originalFileName != null && originalFileName.length() > 0){
					bw.write("ORIGINAL_FILENAME=" + originalFileName + EOL);
				}
			}
			
			// Tooth mask -> teeth present in the image
			bw.write("TOOTH_MASK=" + info.getToothMask() + EOL);			
			
			String comments = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);	
			if(comments == null){
				comments = "";
			}
			bw.write("REMARK=" + comments + EOL);

			// Write image params if any found
			LinkedList<ImageParam> list = cimage.getImageParams();
			if(list != null) {
				Iterator<ImageParam> it = list.iterator();
				while(it.hasNext()) {
					ImageParam iParam = it.next();
					String tagAndValue = createStringFromParam(iParam);
					bw.write(tagAndValue + EOL);
				}
			}

			//Get diagnose from a cimage
			String diagnose = cimage.getDiagnose();
			if(diagnose != null){
				int DIMAXIS_ATTR_MAX_LENGTH=250;
				// Newlines are turned into "~~" so the diagnose text stays on one line of the info
				// file.
				diagnose = diagnose.replace("\n", "~~");
				//determine how many diagnose_n tags is needed
				double dblAttrCount = diagnose.length() / (double)DIMAXIS_ATTR_MAX_LENGTH;
				int attrCount = (int)dblAttrCount;
				if((diagnose.length() - (attrCount*DIMAXIS_ATTR_MAX_LENGTH))>0) {
					attrCount++;
				}		

				// The count is written in the tag name and the text follows on the next line.
				bw.write("DIAGNOSE_" + Integer.toString(attrCount) + EOL + diagnose + EOL);
			}

			bw.write(EOL);

			String findings = cimage.getRadiologicalFindings();
			//separate findings from findings string separated with line separators 
			if(findings != null && findings.length()>0){
				bw.write("[FINDINGS]" + EOL);

				// Findings are split on the platform line separator, and empty pieces are skipped.
				// Only notes that are written advance the index, so FINDING_ numbers run from 0
				// with no gaps.
				String[] singleNotes = findings.split(EOL);
				int index = 0;
				for(String note : singleNotes) {
					if(note.length() > 0) {
						bw.write("FINDING_" + Integer.toString(index) + "=" + note + EOL);
						index++;
					}
				}
				bw.write(EOL);
			}

			if(caseDescription != null && caseDescription.length() > 0) {
				bw.write("[CASE INFO]" + EOL);
				bw.write("CASE_DESCRIPTION=" + caseDescription + EOL);
				bw.write(EOL);
			}

			bw.write(EOL);
			bw.flush();
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			bw.close();
		}
	}



	/*
	 * Read the contents of the file given as parameter into a linked list, where each list entry is
	 * one line of text in the file.
	 * @return null if reading fails.
	 */
	private static LinkedList<String> readInfoFile(String filename) throws Exception {
		LinkedList<String> lines = null;		

		// The file is read as UTF-8 first. If that throws, it is read again with the default
		// reading. If both fail, null is returned, and the callers then iterate that null.
		try {
			lines= FileTools.readTextFile(new File(filename), false, "UTF-8");		
		} catch(Exception e) {
			RxLogWriter.writeLogMsg("ExportTools: readInfoFile: not an UTF-8 file, reading ascii way: " + filename);
			try {
				lines = FileTools.readTextFile(new File(filename), false);		
			} catch(Exception e2) {
				RxLogWriter.writeLogMsg("ExportTools: readInfoFile: failed reading file: " + filename);
			}
		}
		
		return lines;
	}

	/**
	 * Read patient and image data from a given text file and store the information in the given
	 * ImageInfo attributes. For example the data may include the image date, and if a patient object is 
	 * given, also the first and last names for the patient. 
	 * @param filename File containing the data.
	 * @param cimage		Image object in which the data is stored (CImage). May be null.
	 * @param cpatient  Patient in whom the names and birthday are stored. May be null.
	 */
	public static void updateInfoFromFile(String filename, CImage cimage, CPatient cpatient) throws Exception {

		ImageInfo info = null;
		if(cimage != null){
			info = cimage.getImageInfo();
		}
		
		LinkedList<String> lines = readInfoFile(filename);
		
		updateInfoFromFile(lines, info, cpatient);
		
		// Calibration scale, left offset and remark only in cimage:
		if(cimage != null) {
			// The lines are parsed a second time for attributes that exist only on the CImage: 20
			// for scale, 10 for offset, and 2 for remark.
			for(String line : lines) {
				try {
				
				int index = line.indexOf("="); 
				if(index > -1) {
					String key = line.substring(0, index);
					key = key.trim();
					String value = line.substring(index + 1);
					value = value.trim();
	
					if(key.startsWith("CALIBRATED_SCALE")) {
						double scale = Double.parseDouble(value);
						cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, scale);
					} else if(key.startsWith("LEFT_OFFSET")) {
						int offset = Integer.parseInt(value);
						cimage.replaceAttribute(CImage.AT_LEFT_OFFSET, offset);						
					} else if(key.startsWith("REMARK")) {
						cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, value);
					}
				}
				} catch(Exception e) {
					RxLogWriter.writeLogMsg("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + line, e);
				}
			}
		}
	}

	
	/**
	 * Read patient and image data from a given text file and store the information in the given
	 * ImageInfo attributes. For example the data may include the image date, and if a patient object is 
	 * given, also the first and last names for the patient. 
	 * @param filename File containing the data.
	 * @param info		Image object in which the data is stored. May be null, in which case
	 *                  this part of the data file is ignored.
	 * @param cpatient  Patient in whom the names and birthday are stored. May be null.
	 */
	public static void updateInfoFromFile(String filename, ImageInfo info, CPatient cpatient) throws Exception {

		LinkedList<String> lines = readInfoFile(filename);
		updateInfoFromFile(lines, info, cpatient);
	}
	
	/**
	 * Shared parser for the key=value info-file format. Each line is split at its first '=', and
	 * the key and value are trimmed. Keys are matched with startsWith, so a key only has to begin
	 * with the listed word. Patient fields are set only when a patient is given, and image fields
	 * only when an ImageInfo is given. A line that fails to parse is logged and skipped, so one
	 * bad value never stops the rest of the file.
	 */
	private static void updateInfoFromFile(LinkedList<String> lines, ImageInfo info, CPatient cpatient) throws Exception {

		Person person = null;
		if(cpatient != null){
			person = cpatient.getPerson();
		}

		for(String line : lines) {
			try {
			
			int index = line.indexOf("="); 
			if(index > -1) {
				String key = line.substring(0, index);
				key = key.trim();
				String value = line.substring(index + 1);
				value = value.trim();

				if(person != null) {
					
					if(key.startsWith("FIRST_NAME")) {
						person.setFirstName(value);
					} else if(key.startsWith("FAMILYNAME")) {
						person.setLastName(value);
					} else if(key.startsWith("BIRTH_DATE")) {
						int nBirthDay = Integer.parseInt(value);
						person.setDateOfBirth(nBirthDay);
					} else if(key.startsWith("SEX")) {
						person.setGender(value);
					} else if(key.startsWith("EXTERNAL_ID")) {
						person.setExternalID(value);
					}
				}
				
				if(info != null) {
					if(key.startsWith("DATE")) {
						int date = Integer.parseInt(value);
						info.setImageDate(date);
					} else if(key.startsWith("TIME")) {
						int time = Integer.parseInt(value);
						// The file stores seconds and ImageInfo keeps milliseconds. For example,
						// TIME=3600 becomes 3600000. This mirrors the division by 1000 in
						// writeImageInfoFile.
						time *= 1000; // time is read in seconds, needs to be milliseconds
						info.setImageTime(time);
					} else if(key.startsWith("PIXELSIZE")) {
						int nVal = Integer.parseInt(value);
						info.setPixelSize(nVal);
					} else if(key.startsWith("BIT_DEPTH")) {
						int nVal = Integer.parseInt(value);
						info.setBitDepth(nVal);
					} else if(key.startsWith("ROTATION_ANGLE")) {
						int nVal = Integer.parseInt(value);
						info.setRotationAngle(nVal);
					} else if(key.startsWith("HORZ_MIRROR")) {
						int nVal = Integer.parseInt(value);
						info.setIsMirrored(nVal);
					} else if(key.startsWith("HORZ_MIRROR")) {
						int nVal = Integer.parseInt(value);
						info.setIsMirrored(nVal);
					}  else if(key.startsWith("IMAGE_TYPE")) {
						int nVal = Integer.parseInt(value);
						info.setImageType(nVal);
					} else if(key.startsWith("IMAGE_SUB_TYPE")) {
						int nVal = Integer.parseInt(value);
						info.setImageSubType(nVal);
					} else if(key.startsWith("IMAGE_FORMAT")) {
						info.setImageFormat(value);
					} else if(key.startsWith("TOOTH_MASK")) {
						int nVal = Integer.parseInt(value);
						info.setToothMask(nVal);
					} 
				}
			}
			} catch(Exception e) {
				RxLogWriter.writeLogMsg("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + line, e);
			}
		}
	}


	 /**
	  * These tag numbers carry string values and are written as SPARAM_. All other tags are
	  * written as DPARAM_ with a number.
	  */
	 private static boolean isStringParam(int tag) {
		if(tag==110 || tag==111 ||
			  tag==500 || tag==600 
			  || tag==605 || tag==1001 ||
		  tag==1002) return true;
		
		return false;
	 }
	 
	// e.g. SPARAM_0120=2
	private static String createStringFromParam(ImageParam iParam) {

		int paramNo = iParam.getParamNumber();
		boolean isString = isStringParam(paramNo);

		String tag = null;
		if(isString) {
			tag = "SPARAM_";
		} else {
			tag = "DPARAM_";
		}

		String strParamNo = Integer.toString(paramNo);
		// Pads with a single zero only. For example, 120 becomes "0120" and 5 becomes "05".
		// Numbers with four or more digits are left as they are.
		if(strParamNo.length() < 4) {
			strParamNo = "0" + strParamNo;
		}
		tag += strParamNo;

		String value = "";
		if(isString) {
			value = iParam.getStringValue();
			if(value == null){
				value = "";
			}
		}
		else{
			double dVal = iParam.getDoubleValue();
			// Numeric params are written with three decimals and a dot. For example, 2 becomes
			// DPARAM_0120=2.000.
			DecimalFormat format = new DecimalFormat("0.000");
			value = format.format(dVal);
			value = value.replace(",", "."); // replace comma with a dot, using decimal point needed by the viewer.
		}

		return tag + "=" + value;
	}
	
	/**
	 * Find startup files for the viewer, and modify the viewer startup parameters
	 * to be aligned with the current Romexis program settings. 
	 * @param viewerFiles         List of viewer file names (full file names with path). In the file set
	 *                            there should be a viewer start file among the other files.
	 * @param setClientLanguage   If true, the current client settings are used for the text language, 
	 *                            otherwise no settings are modified.                        
	 */
	public static void findViewerStartupFileAndUpdateParameters(LinkedList<String> viewerFiles, boolean setClientLanguage) throws Exception {
		
		if(viewerFiles == null) return;
		
		String startupFilename = "romexisviewer.bat";
		
		for(String filename : viewerFiles) {
			// Names are matched case-insensitively on the batch file name. Every match is updated,
			// not just the first.
			if(filename.toLowerCase().contains(startupFilename)) {
				File file = new File(filename);
				// Now we have the startup file, modify it based on current Romexis settings:
				if(setClientLanguage) {
					String currentLanguage = RxRes.getLocale().getLanguage();
					replaceViewerStartupFileLanguageParameter(file, currentLanguage);
				}
				
			}
		}
		
	}

	public static void replaceViewerStartupFileLanguageParameter(File file, String newLanguage) throws Exception {
		String viewerMainClass = "telravex.ui.RxViewer";
		replaceClientStartupFileLanguageParameter(file, viewerMainClass, newLanguage);
	}
	
	public static void replaceConfigStartupFileLanguageParameter(File file, String newLanguage) throws Exception {
		String mainClass = "RomexisConfig.jar";
		replaceClientStartupFileLanguageParameter(file, mainClass, newLanguage);
	}
	
	private static void replaceClientStartupFileLanguageParameter(File file, String mainClass, String newLanguage) throws Exception {
		
		String LANGUAGE_TAG = "language=";
		
		BufferedReader reader = null;
		BufferedWriter writer = null;
		File tempFile = null;
			
		try {
			String ORIG_FILENAME = file.getCanonicalPath();
			// The temp file sits next to the original, so the rename stays within one directory.
			String tempFileName = ORIG_FILENAME + ".tmp";
			tempFile = new File(tempFileName);

			reader = new BufferedReader(new FileReader(file));
			writer = new BufferedWriter(new FileWriter(tempFile));

			String line = null;
			while((line = reader.readLine()) != null) {

				String newLine = new String(line);
				// Only the launch line is rewritten, meaning the line that mentions both "java"
				// and the main class, compared case-insensitively.
				if(line.toLowerCase().indexOf("java") >= 0 && line.toLowerCase().indexOf(mainClass.toLowerCase()) >= 0) {
					// split line to options
					String[] params = line.split(" ");
					boolean paramFound = false;
					for(int i = 0; i < params.length; i++) {
						if(params[i].toLowerCase().startsWith(LANGUAGE_TAG)) {
							paramFound = true;
							String newParam = null;
							if(newLanguage != null) {
								// Replace old with new
								newParam = LANGUAGE_TAG + newLanguage;
							}
							// A null language sets the token to null, which removes the language
							// parameter from the rebuilt line.
							params[i] = newParam;
						} 
					}
					// When the line is rebuilt from tokens, it ends with a trailing space.
					if(paramFound) {
						newLine = "";
						for(int i = 0; i < params.length; i++) {
							// Build the line by all non-null params
							if(params[i] != null) {
								newLine += params[i] + " ";
							}
						}
					} else if(newLanguage != null) {
						// Language param not found, add it at the end of line.
						newLine += " " + LANGUAGE_TAG + newLanguage;
					}
				}
				writer.write(newLine + EOL);
			}
			// Both streams are closed and set to null before the original file is replaced, so the
			// finally block does not close them again. The original is deleted and then the temp
			// file is renamed into its place. The results of delete and renameTo are not checked.
			writer.close(); writer = null;
			reader.close(); reader = null;
			file.delete();
			tempFile.renameTo(file);
		} catch(Exception e) {
			throw e;
		} finally {
			if(reader != null) reader.close();
			if(writer != null) writer.close();
		}

	}

}
