/*
 * Runs one session with an external analysis program started as a child process, and brings its
 * results back into the imaging database. getAnalysisTypesFromServer downloads analysis type files
 * into a local folder. startCephModuleProcess then launches the executable with the path of
 * integration.xml. While it runs, StatusUpdateThread keeps status.xml fresh and
 * HoldForCephModuleAndReadXml polls result.xml and the process exit. When polling ends, changed
 * analysis type files are offered back to the server. The documents listed in integration.xml are
 * imported by parallel worker threads behind a modal progress dialog, and the temporary folder is
 * deleted. lookForEarlierSessionFiles follows the same import path for a folder left behind by an
 * earlier session.
 */
package renvitec.axceph;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.types.CommandLine;

import renvitec.module.XRayModule;
import renvitec.tools.AxCephXMLHandler;
import renvitec.tools.ImgImporter;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;

/**
 * Tämä controllerin tarkoitus on hoitaa XR kuvien lisäksi löytyvä lisätoiminnallisuus
 * koskien esim. Ceph Module Integrationia ym.
 *
 */
public class IntegrationController implements IPatientSelection {

    /**
     * Remote interface for every image read, insert, update and attribute write done by the import
     * worker threads; several threads call it at the same time.
     */
    private IImagingProxy m_ImagingProxy;
    /**
     * Receives decoded images of the session patient after import and supplies the user passed to
     * saveImageSpecificBinaryFile.
     */
    private MainImageFrame m_ImageFrame;
    
    /**
     * Source component
     */
    protected XRayModule m_Source;
    
    /**
     * Process that will embody Ceph Module's features
     */
    private Process m_axCephProcess;
    
    /** Client Workstation ID in database */
    private int m_clientWsID;
    
    /** Overview panel of the images */
    private ImgOverviewPanel2 m_overviewPanel;
    
    /**
     * Path where the local integration.xml should exist
     */
    private String m_IntegrationTempPath = "";
    
    /**
     * Used for fetching analysistype file(s)
     */
    private IRxApplication m_App;
    
    /**
     * Supplies the full patient list for matching a leftover session to a patient, and backs the
     * patient selection dialog.
     */
    private IResourceProxy m_resourceProxy;
    
    /**
     * Patient to receive Ceph Module results
     */
    private CPatient m_cPatient;
    
    /**
     * Study to receive Ceph Module results
     */
    private CStudy m_cStudy;
	
	/** 
     * Parent's frame
     */
    Frame m_frame;
    
    /**
     * Replaced by createProgressDialog for each import, then hidden and set to null by
     * handleIntegrationFiles at its end, so one controller can run only one import at a time.
     */
    private JDialog progressDialog;

	/**
	 * Range 0 to 100; worker threads of the current import advance it while the modal dialog shows
	 * it.
	 */
	private JProgressBar progressBar;
	
	/**
	 * Running progress value that all worker threads of an import add their progressStep/3
	 * increments to before pushing it to progressBar.
	 */
	private int progressState = 0;
	
	/**
	 * Relative to the working directory; the backslashes are turned into the platform separator,
	 * so on a system using '/' the path becomes "./CephModule/AxCeph.exe".
	 */
	private final String CEPH_MODULE_LAUNCH_PATH = ".\\CephModule\\AxCeph.exe".replace('\\', File.separatorChar);
	/**
	 * Ends with a separator, so file names are appended to it directly to form local paths.
	 */
	private final String CEPH_MODULE_ANALYSIS_TYPES_PATH = ".\\CephModule\\AnalysisTypes\\".replace('\\', File.separatorChar);
	/**
	 * Only files with this suffix are listed when local analysis type files are compared with the
	 * server.
	 */
	private final String CEPH_MODULE_ANALYSIS_TYPE_SUFFIX = ".acxT";
	/**
	 * Inserted before the suffix to name copies that keep declined local edits; any name
	 * containing it is skipped during sync, so these copies are never offered for upload.
	 */
	private final String CEPH_MODULE_ANALYSIS_TYPE_LOCAL_EXTENSION = "_local";
	
	/**
	 * Leaves every field unset; all instance methods here read the injected fields, so they need
	 * the full constructor.
	 */
	public IntegrationController() {
    }
	
	/**
	 * Stores the collaborators and the session patient and study that every later step reads;
	 * nothing is contacted or started here.
	 */
	public IntegrationController(Component i_Source, 
                    Frame parentFrame,
                    IImagingProxy i_Imaging_Proxy,
                    MainImageFrame i_ImageFrame, 
                    int i_clientWsID,
                    ImgOverviewPanel2 i_overviewPanel,
                    String i_IntegrationTempPath,
                    IResourceProxy i_resourceProxy,
                    IRxApplication i_app,
                    CPatient i_cPatient,
                    CStudy i_cStudy)
    {
            // The source component must be an XRayModule, or the cast throws ClassCastException;
            // later code calls refreshImageListInCurrentThread on it and uses it as dialog parent.
            m_Source = (XRayModule) i_Source;
            m_frame = parentFrame;
            m_ImagingProxy = i_Imaging_Proxy;
            m_ImageFrame = i_ImageFrame;
            m_clientWsID = i_clientWsID;
            m_overviewPanel = i_overviewPanel;
            m_IntegrationTempPath = i_IntegrationTempPath;
            m_resourceProxy = i_resourceProxy;
            m_App = i_app;
            m_cPatient = i_cPatient;
            m_cStudy = i_cStudy;
    }
	
	/**
	 * Loads the analysis type files from the server to the local analysis types folder,
	 * unless the local copy already has the same checksum.
	 */
	public void getAnalysisTypesFromServer(){
		// Starts as an empty array so that a failed listing makes the loop below do nothing
		// instead of failing.
		File[] analysisTypeFiles = new File[] {};
		try {
			analysisTypeFiles = m_App.getBaseProxy().getAnalysisTypes();
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
		// Creating the folder first lets writeByteArr store files under it even on a first run.
		File analysisTypesFolder = new File(CEPH_MODULE_ANALYSIS_TYPES_PATH);
		if(!analysisTypesFolder.exists()){
			analysisTypesFolder.mkdirs();
		}
		
		// Compare this list and transfer files
		for(File file : analysisTypeFiles){
			
			// Localfile calculate hash if exists already
			String filepath = CEPH_MODULE_ANALYSIS_TYPES_PATH + file.getName();
			// The local path is the folder plus the server's file name, so each server file maps
			// to exactly one local file.
			File localFile = new File(filepath);
			// Stays empty when there is no local file or hashing fails; the exists check below
			// keeps that case from being taken as up to date.
			String localHash = "";
			try {
				if(localFile.exists()){
					localHash = FileTools.getMD5Checksum(localFile);
				}
			} catch (IOException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			
			// Server file calculate hash
			String serverHash = "";
			// Stays empty if the remote call fails; a non-empty local hash then differs from it,
			// so the file is downloaded again.
			try {
				serverHash = m_App.getBaseProxy().getAnalysisTypeFileMD5(file.getName());
			} catch (RemoteException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			
			// Skips the download only when a local copy exists and its MD5 equals the server's; a
			// missing file or any mismatch leads to a fresh transfer.
			if(localFile.exists() && localHash.equals(serverHash)){
				System.out.println("Local file was up to date, no need to load from server: " + file.getName());
				continue; // Next File!
			}
			// Remains null if the transfer fails, which leaves any existing local file untouched.
			byte[] analysisTypeFile = null;
			try {
				System.out.println("Transfer analysisTypeFile: " + file.getName());
				analysisTypeFile = m_App.getBaseProxy().getAnalysisTypeFile(file.getName());
			} catch (RemoteException e1) {
				e1.printStackTrace(System.out);
			} catch (Exception e1) {
				e1.printStackTrace(System.out);
			}
			
			// Only a successful transfer is written, so a failed download never empties a local
			// file.
			if(analysisTypeFile != null){
				try{
					System.out.println("Saving analysisTypeFile: " + file.getName());
					// Writes the server bytes to the same path the hash was taken from, so the
					// next call finds matching checksums and skips the file.
					FileTools.writeByteArr(filepath, analysisTypeFile, false);
				}catch (IOException e){
					e.printStackTrace(System.out);
				}
			}
		}
	}
	
	/**
	 * Synchronizes local Analysis Type files to server.
	 * Synchronization happens when local analysis type file is not the same as the one on the server.
	 */
	private void syncChangedLocalAnalysisTypeFilesToServer(){
		// Called by the poller after the external program has ended, so edits made there to
		// analysis type files are checked once per session.
		System.out.println("Listing local .acxT files...");
		File analysisTypesFolder = new File(CEPH_MODULE_ANALYSIS_TYPES_PATH);
		if(!analysisTypesFolder.exists()){
			analysisTypesFolder.mkdirs();
		}
		
		// Lists only files ending in the analysis type suffix; other files in the folder are
		// ignored.
		FilenameFilter byFileSuffix = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.endsWith(CEPH_MODULE_ANALYSIS_TYPE_SUFFIX);
		    }
		};
		
		// The listing is taken once, so copies renamed below are not seen again in this call.
		File[] fileArray = analysisTypesFolder.listFiles(byFileSuffix);
		LinkedList<String> changedFilesList = new LinkedList<String>();
		LinkedList<String> unChangedFilesList = new LinkedList<String>();
		
		// Process fileArray
		for(File file : fileArray){
			System.out.println("Local file: " + file.getName());
			// A plain substring test: "Steiner_local.acxT" is skipped, and so is any other name
			// that contains the marker anywhere.
			if(file.getName().contains(CEPH_MODULE_ANALYSIS_TYPE_LOCAL_EXTENSION)){
				continue;
			}
			
			// If reading or hashing fails, localHash stays empty and the file is treated as
			// changed, because a real server hash cannot equal it.
			byte[] analysisTypeFile_local = new byte[0] ; 
			String localHash = "";
			try {
				analysisTypeFile_local = FileTools.readAsBytes(file);
				localHash = FileTools.getMD5Checksum(analysisTypeFile_local);
			} catch (IOException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			
			String serverHash = "";
			try {
				serverHash = m_App.getBaseProxy().getAnalysisTypeFileMD5(file.getName());
			} catch (RemoteException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			
			// Equal MD5 values mean the file was not edited locally; any difference, including a
			// failed server lookup, puts the file in the changed list.
			if(localHash.equals(serverHash)){
				unChangedFilesList.add(file.getAbsolutePath());
			}else{
				RxLogWriter.writeLogMsg("Checksums do not match, the file " + file.getName() + " has changed", true);
				changedFilesList.add(file.getAbsolutePath()); // Changed
			}
		}
		
		if(!changedFilesList.isEmpty()){
			// Set once before the loop; without permission it stays NO_OPTION for every file, so
			// each changed file becomes a local copy without any prompt.
			int action = JOptionPane.NO_OPTION; // Without permission the changes are kept only as a local copy
			for(String fileName : changedFilesList){
				File localFile = new File(fileName);
				// With the permission, the user is asked separately for each changed file, and the
				// answer decides between uploading it and keeping a local copy.
				if(m_App.getCurrentUser().hasPermission(1))
					action = JOptionPane.showConfirmDialog(m_Source, 
							ResImg.MSG_CEPH_NEW_ANALYSIS_TYPES_FIRST_PART + " \"" + localFile.getName() + "\" " + ResImg.MSG_CEPH_NEW_ANALYSIS_TYPES_REMAINDER, 
							ResImg.L_CEPH_NEW_ANALYSIS_TYPES, 
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
				
				// If confirmed
				if(action == JOptionPane.YES_OPTION){
					byte[] bytes = null;
					try {
						bytes = FileTools.readAsBytes(localFile);
					} catch (IOException e) {
						e.printStackTrace(System.out);
					}
					if(bytes != null){
						try {
							m_App.getBaseProxy().saveAnalysisTypeFile(localFile.getName(), bytes);
						} catch (RemoteException e) {
							e.printStackTrace(System.out);
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
					}
				}
				// Otherwise keep the changes as a local copy
				else{
					// The copy name takes the text before the first dot: "Steiner.acxT" becomes
					// "Steiner_local.acxT", and "a.b.acxT" becomes "a_local.acxT".
					String origFileName = localFile.getName();
					String[] nameWithoutSuffix = origFileName.split("\\.");
					File localFileCopy = new File(
							CEPH_MODULE_ANALYSIS_TYPES_PATH 
							+ nameWithoutSuffix[0]
							+ CEPH_MODULE_ANALYSIS_TYPE_LOCAL_EXTENSION 
							+ CEPH_MODULE_ANALYSIS_TYPE_SUFFIX);
					try {
						// Copying and then deleting the original keeps the edits under the marked
						// name; with the original gone, the next getAnalysisTypesFromServer
						// downloads the server version again under the original name.
						FileTools.copyFile(localFile, localFileCopy);
						FileTools.deleteAllFiles(localFile);
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
				}
			}
		}
	}
	
	
	/**
	 * Launches the Ceph Module process with the patient and the path of integration.xml
	 * and waits for it to finish.
	 * @param startingDialog dialog that is disposed once the process has been launched
	 */
	public void startCephModuleProcess(JDialog startingDialog){
		
		// The temp path must end with a separator, because the file name is appended to it
		// directly.
		String xmlPath = m_IntegrationTempPath + "integration.xml";
		String additionalCommand = xmlPath;
		if(additionalCommand == null) return;
		// Quotes the path when it contains a space after the first character and is not already
		// quoted; for example, a path with a space in a folder name is wrapped in double quotes.
		if(additionalCommand.indexOf(' ') > 0 && additionalCommand.charAt(0) != '"'){
			additionalCommand = "\"" + additionalCommand + "\"";
		}
		
		// The formatted text, built from the session patient and the XML path, is placed inside
		// one more pair of quotes in the executable's command line below.
		String cmdLine = CommandLine.formatCommandLine("%O", m_cPatient, additionalCommand);
		try {
                    // The command is the relative executable path, a space and the quoted
                    // formatted line; the executable is found relative to the working directory.
                    String execCmd = CEPH_MODULE_LAUNCH_PATH + 
                            " \"" + cmdLine + "\"";
                    RxLogWriter.writeLogMsg("Launching: " + execCmd); 
                    m_axCephProcess = Runtime.getRuntime().exec(execCmd);
		}
		catch(Throwable e) {
			String msg = "Failed to launch "+CEPH_MODULE_LAUNCH_PATH + "\nCommand Line: " + cmdLine + "\n" + e;
                        RxLogWriter.writeLogMsg(msg, false);
			JOptionPane.showMessageDialog(m_Source, msg, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The status writer starts only after exec has succeeded, so m_axCephProcess is set before
		// the thread first calls exitValue on it.
		Thread statusThread = new StatusUpdateThread();
		
		statusThread.start();
		// The starting dialog is closed only after the launch, so the user sees it until the
		// process exists.
		startingDialog.dispose();
		startingDialog = null;
		// Blocks the calling thread until the modal waiting dialog is closed.
		waitForCephModule();
	}
	
	/**
	 * Shows the modal "Ceph Module running" dialog while a poller thread waits for the result.
	 */
	private void waitForCephModule(){
		// Builds the modal waiting dialog; the poller thread, not this method, decides what
		// happens once the dialog closes.
		JOptionPane cephOption = new JOptionPane(ResImg.MSG_CEPH_MODULE_LAUNCHED, JOptionPane.INFORMATION_MESSAGE);
		
		JDialog cephDialog = cephOption.createDialog(m_Source, ResImg.L_CEPH_MODULE_RUNNING);
		cephDialog.setModal(true);
		// Renames the option pane's only button to "Cancel"; pressing it just closes the dialog,
		// and the poller then asks whether to abort.
		changeButtonText(cephDialog.getContentPane(), "Ok", "Cancel");
		
		// The poller must start before setVisible, because setVisible on a modal dialog blocks
		// until the dialog is closed; the poller notices that by isVisible turning false.
		HoldForCephModuleAndReadXml pollerThread = new HoldForCephModuleAndReadXml(cephDialog);
		pollerThread.start();
		// When the poller chooses to keep waiting, it calls this method again from its own thread,
		// which shows a fresh dialog and starts a new poller.
		cephDialog.setVisible(true);
	}
	
	/**
	 * Walks the component tree depth first and relabels every JButton whose text matches oldText,
	 * ignoring case.
	 */
	public static void changeButtonText(Container container,String oldText, String newText) {
	    for (Component com : container.getComponents()) {
	        if (com instanceof JButton && ((JButton)com).getText().equalsIgnoreCase(oldText)) {
	            ((JButton)com).setText(newText);
	        }
	        // JButton is itself a Container, so buttons are searched for nested components too;
	        // nothing stops after the first match.
	        if (com instanceof Container)
	            changeButtonText((Container)com,oldText, newText);
	    }
	}
	
	/**
	 * Thread that keeps status.xml up to date while the Ceph Module process is running.
	 *
	 */
	private class StatusUpdateThread extends Thread {
		
		/**
		 * Started by startCephModuleProcess right after the launch; it ends once exitValue
		 * returns, that is, once the process has exited.
		 */
		public StatusUpdateThread(){
		} 
		
		@Override
		public void run() {
			Integer axCephExitValue = null;
			// Checks once per second; the first check comes a second after the launch.
			do {
	            try {
	                Thread.sleep(1000);                     // 1 second.
	            } catch(InterruptedException ex) {
	                ex.printStackTrace();
	            }
	            axCephExitValue = null;
	            try {
	            	// Process.exitValue throws IllegalThreadStateException while the process is
	            	// still running, so a null value after this call means it has not ended.
	            	axCephExitValue = m_axCephProcess.exitValue();
	            }catch (IllegalThreadStateException stateE) {
					// This is ok for execution
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
	            
	            // Status upkeep happens only while the process runs; once the exit value is known,
	            // the loop ends without touching status.xml.
	            if(axCephExitValue == null){ // ceph running
	            	String statusXmlPath = m_IntegrationTempPath + "status.xml";
	            	RxStatusXML statusXml = AxCephXMLHandler.readStatusXml(m_IntegrationTempPath + "status.xml");
	            	// getStatusValue is compared with the current time in milliseconds, so it
	            	// holds a timestamp; for example, a value written 5000 ms ago is older than
	            	// the 3000 ms limit and is rewritten.
	            	if(statusXml != null){
	            		long nowTime = (new Date()).getTime();
	            		long pastTime = nowTime - statusXml.getStatusValue();
	            		// Keeps the file refreshed only when stale, so a live session's status age
	            		// is reset every few seconds; lookForEarlierSessionFiles treats an age
	            		// under 10000 ms as a session still in use.
	            		if(pastTime > 3000){ // Refresh a status that is older than 3 seconds
	            			statusXml = new RxStatusXML();
	            			AxCephXMLHandler.writeXml(statusXmlPath, statusXml);
	            		}
	            	}else{
	            		// A missing or unreadable status.xml is replaced by a newly constructed
	            		// RxStatusXML at once.
	            		statusXml = new RxStatusXML();
            			AxCephXMLHandler.writeXml(statusXmlPath, statusXml);
	            	}
	            }
	        } while(axCephExitValue == null);
		}
	}

	/**
	 * Thread that polls result.xml until the Ceph Module has reported a result,
	 * then imports the files returned by the Ceph Module.
	 *
	 */
	private class HoldForCephModuleAndReadXml extends Thread {
		
		/**
		 * The waiting dialog this poller watches; closing it is taken as a request to abort, and
		 * it is set to null when the user chooses to keep waiting.
		 */
		JDialog n_CephDialog = null;
		
		public HoldForCephModuleAndReadXml(JDialog i_CephDialog){
			this.n_CephDialog = i_CephDialog;
		} 
		
		@Override
		public void run() {
			System.out.println("Poller thread started...");
			startPolling();
		}
		
		private void startPolling(){
			// Codes used below: 1 keeps polling, 0 is success, 402 means the process ended without
			// a result, 403 means the user aborted, and 404 means result.xml read as null; any
			// code other than 1 ends the loop.
			int resultStatus = 1; // Not yet responded
			AxCephResultXML resultXml = null;
			do{
				try{
					Thread.sleep(1000); // 1 second.
				} catch( InterruptedException ex){
					ex.printStackTrace();
				}
				// Each second result.xml is read, then the process state is checked, then
				// result.xml is read again.
				resultXml = AxCephXMLHandler.readResultXml(m_IntegrationTempPath + "result.xml");
				if(resultXml != null)
					resultStatus = resultXml.getResultStatus();
				else
					resultStatus = 404;
				
				// Assumed running until exitValue returns a value; a process that has ended turns
				// a pending status 1 into 402 below.
				boolean axCephRunning = true;
				Integer axCephExitValue = null;
	            try {
	            	axCephExitValue = m_axCephProcess.exitValue();
	            }catch (IllegalThreadStateException stateE) {
					// This is ok for execution
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
	            if(axCephExitValue != null){
	            	System.out.println("AxCeph exit value was: " + (axCephExitValue == null ? "null" : ("" + axCephExitValue)));
	            	axCephRunning = false; // Ceph not running
	            }
	          
				// The second read comes after the exit check, so a result written just before the
				// process exited is still picked up instead of being reported as 402.
				resultXml = AxCephXMLHandler.readResultXml(m_IntegrationTempPath + "result.xml");
				if(resultXml != null)
					resultStatus = resultXml.getResultStatus();
				else
					resultStatus = 404;
				
				// If the waiting dialog was closed, ask whether to abort the Ceph Module
				if(n_CephDialog == null || !n_CephDialog.isVisible()){
					int action = JOptionPane.showConfirmDialog(m_Source, 
							"<html>" + ResImg.MSG_CEPH_MODULE_CONFIRM_ABORT1 + "<br />" + ResImg.MSG_CEPH_MODULE_CONFIRM_ABORT2 + "</html>", 
							ResImg.L_CEPH_MODULE_RUNNING, 
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					
					// Yes kills the process and sets 403, which ends the loop and goes on to the
					// error message and import below.
					if(action == JOptionPane.YES_OPTION){
						System.out.println(":: Stop polling.");
						m_axCephProcess.destroy();
						resultStatus = 403; // User aborted ceph
					}
					else if(action == JOptionPane.NO_OPTION){
						// No shows a new waiting dialog with its own poller and ends this one at
						// once; the new poller then does the license release, sync and import, so
						// they run only once.
						System.out.println(":: Continue polling.");
						n_CephDialog = null;
						waitForCephModule();
						return;
					}
				}
				
				// Closing the confirm box instead of answering leaves the dialog hidden, so the
				// question comes back on the next pass.
				if(resultStatus == 1 && !axCephRunning)
					resultStatus = 402; // Ceph program ended
				
			}while(resultStatus == 1);
			
			// Reached after every way out of the loop: a result, a process exit, a user abort or
			// an unreadable result.xml. The license is released before any file handling, and
			// analysis type sync then runs on this thread and may show its own dialogs.
			m_App.releaseLicense(29);
			
			// Find out if some analysistype file has changed
			syncChangedLocalAnalysisTypeFilesToServer();
			
			// The dialog is still showing only if the process ended on its own, so it is closed
			// here.
			if(n_CephDialog != null && n_CephDialog.isShowing()){
				n_CephDialog.dispose();
				n_CephDialog = null;
			}
			String resultMessage = "";
			if(resultXml != null){
				resultMessage = resultXml.getResultMessage();
				System.out.println("Error status code: " + resultXml.getResultStatus());
			}
			// Any code other than 0 is reported. The message comes from result.xml, or is empty
			// when result.xml could not be read; 402 and 403 use fixed texts instead.
			if(resultStatus != 0){
				String errorMessage = resultMessage;
				// For example, if the process exits without writing a result, the status becomes
				// 402 and the user sees the fixed "process ended" text instead of an empty
				// message.
				if(resultStatus == 402){
					errorMessage = ResImg.E_CEPH_PROCESS_ENDED;
				}
				if(resultStatus == 403){ // User aborted ceph
					errorMessage = ResImg.E_CEPH_PROCESS_ENDED_BY_USER;
				}
                                RxLogWriter.writeLogMsg("Ceph Module Error: " + errorMessage, true);
				JOptionPane.showMessageDialog(m_Source, 
					errorMessage, 
					ResImg.L_CEPH_MODULE_ERROR, 
					JOptionPane.WARNING_MESSAGE);
				
				// Only codes 100 and 101 stop here; every other error still goes on to read
				// integration.xml, so files already returned can be imported.
				if(resultStatus == 100 || resultStatus == 101){
					return;
				}
			}
			
			System.out.println("Beginning to read integration xml from Ceph Module...");
			// Read integration xml
			AxCephRomexisXML integrationXml = null;
			// integration.xml, the file passed on the command line, is read back to see what the
			// external program returned.
			integrationXml = AxCephXMLHandler.readAxCephRomexisXml(m_IntegrationTempPath + "integration.xml");
			
			boolean resetImageFrame = false;
			boolean hideToolbar = true;
			// If integration.xml cannot be read, the image list is refreshed and a warning is
			// shown; the temp folder is not deleted.
			if(integrationXml == null){
				m_Source.refreshImageListInCurrentThread(resetImageFrame, hideToolbar);
				
				JOptionPane.showMessageDialog(m_Source, 
					ResImg.E_CEPH_FILES_NOT_RESCUED, 
					ResImg.L_CEPH_MODULE_STARTING, 
					JOptionPane.WARNING_MESSAGE);
				return;
			}
			Romexis romexisXml = integrationXml.getRomexis();
			// Copied into a new list that is never reassigned, so the anonymous Runnable below can
			// capture it.
			LinkedList<AxDocument> romexisXmlDocuments = new LinkedList<AxDocument>(romexisXml.getDocuments()); 
			
			// Check status of the message
			if(romexisXmlDocuments.size() < 1){
				// An empty document list means there is nothing to import, so only the refresh is
				// done and the temp folder is deleted.
				m_Source.refreshImageListInCurrentThread(resetImageFrame, hideToolbar);
				
				resultMessage = "No changed files were returned to Romexis.";
                                RxLogWriter.writeLogMsg(resultMessage, true);
				destroyIntegrationTempPath(m_IntegrationTempPath);
				return;
			}
			
			// The worker is not started here; createProgressDialog starts it when the dialog
			// window opens.
			Thread fileHandlingThread = new Thread(new Runnable() {
	            public void run() {
	            	handleIntegrationFiles(m_cPatient, m_cStudy, romexisXmlDocuments, m_IntegrationTempPath);
	            }
			});
			// setVisible on the modal dialog blocks until handleIntegrationFiles hides it at its
			// end; join then waits for that worker thread to finish.
			createProgressDialog(fileHandlingThread);
			progressDialog.setVisible(true);
			try {
				// The dialog is hidden before the worker's last line runs, so join is what
				// guarantees the import, including the folder deletion, has finished.
				fileHandlingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
			}
		}
	}
        
    /**
     * Look for possible payload files of an earlier session in the given integration path
     * and offer to import them to Romexis.
     */
    public void lookForEarlierSessionFiles(String oldIntegrationPath){

        // Read integration xml
        File oldIntegrationFile = new File(oldIntegrationPath + "integration.xml");
        // The folder is taken as belonging to a finished or broken session only if integration.xml
        // exists in it; otherwise the whole folder is deleted at the end.
        System.out.println("integration xml path: " + oldIntegrationFile);

        // If integration.xml was found
        if(oldIntegrationFile.exists()){
            System.out.println("Old INTEGRATION_XML WAS found");
            // Check status of the old session
            RxStatusXML statusXml = AxCephXMLHandler.readStatusXml(oldIntegrationPath + "status.xml");
            // A missing status.xml does not block recovery; only a readable one is checked for
            // age.
            if(statusXml != null){
                long nowTime = (new Date()).getTime();
                long pastTime = nowTime - statusXml.getStatusValue();
                // A status written less than 10 seconds ago may come from a session that is still
                // running, so the folder is left untouched.
                if(pastTime < 10000){ // Session may still be in progress
                    RxLogWriter.writeLogMsg("Session that was found may still be in progress.", true);
                    return;
                }else{
                    RxLogWriter.writeLogMsg("Session files that were found are likely not in use anymore. Files may be imported to Romexis.", true);
                }
            }

            // Stays NO_OPTION when integration.xml cannot be parsed, because the user is asked
            // only when it reads; an unreadable file therefore leads to deleting the folder.
            int action = JOptionPane.NO_OPTION;

            AxCephRomexisXML integrationXml = null;
            integrationXml = AxCephXMLHandler.readAxCephRomexisXml(oldIntegrationFile.getAbsolutePath());

            // Placeholders shown to the user when the XML has no patient or its fields are null;
            // real values are trimmed before use.
            String oldPatientExternalId = "unknown";
            String oldPatientName = "unknown";
            if(integrationXml != null){
                if(integrationXml.getPatient() != null){
                    oldPatientExternalId = (integrationXml.getPatient().getPIDOutside() != null ? (integrationXml.getPatient().getPIDOutside().trim()) : "unknown");
                    oldPatientName = (integrationXml.getPatient().getNameOfPatient() != null ? (integrationXml.getPatient().getNameOfPatient().trim()) : "unknown");
                }

                // Externalid and name of patient
                String messageHtml = "<html>"
                        + ResImg.MSG_CEPH_RESCUE_FILES
                        + "<br /> "
                        + ResImg.L_NAME + ": '" + oldPatientName + "', "
                        + "ID: '" + oldPatientExternalId
                        + "'</html>";
                action = JOptionPane.showConfirmDialog(
                                m_Source,
                                        messageHtml,
                                        ResImg.L_CEPH_TRACING_FILES_FOUND,
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE);
            }

            if(action == JOptionPane.YES_OPTION){
                System.out.println("Beginning to read old integration xml from integration path: " + oldIntegrationFile.getAbsolutePath());

                if(integrationXml == null){
                    JOptionPane.showMessageDialog(m_Source,
                            ResImg.E_CEPH_FILES_NOT_RESCUED,
                            ResImg.L_CEPH_MODULE_STARTING,
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }

                ArrayList<CPatient> allCPatients = new ArrayList<CPatient>();
                try {
                    allCPatients = m_resourceProxy.getCPatients();
                } catch (RemoteException e) {
                    e.printStackTrace(System.out);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }

                CPatient oldCPatient = null; // Patient in Romexis where the files from session will be imported
                int externalIdMatchedPatients = 0;
                // Only a field that trims to empty gives -1: for example, an id of spaces makes
                // oldPatientExternalId "", which forces manual patient selection.
                if(oldPatientExternalId == null || oldPatientExternalId.isEmpty() || oldPatientName == null || oldPatientName.isEmpty()){
                    externalIdMatchedPatients = -1;
                }else{
                    // A patient matches only when both the trimmed external id and "LastName
                    // FirstName" equal the XML values, ignoring case; the last match is kept and
                    // every match is counted.
                    for (CPatient cpatient : allCPatients) {
                        String testPatientNameString = (cpatient.getLastName() + " " + cpatient.getFirstName()).trim();
                        if (cpatient.getExternalID().trim().equalsIgnoreCase(oldPatientExternalId) && testPatientNameString.equalsIgnoreCase(oldPatientName)) {
                            oldCPatient = cpatient;
                            externalIdMatchedPatients++;
                        }
                    }
                }

                // Multiple or none matching patients:
                if(externalIdMatchedPatients != 1){
                    // Force user to choose patient if no patient or if multiple patients were found
                    String selectPatientHtmlMsg = "<html>"
                            + "From next dialog, please select the patient for whom you want to import the found case files. They seem to belong to:"
                            + "<br /> "
                            + ResImg.L_NAME + ": '" + oldPatientName + "', "
                            + "ID: '" + oldPatientExternalId
                            + "'</html>";
                    // Reached when the count is 0, more than 1, or -1 for empty fields; the user
                    // is told whose files they seem to be and must then pick a patient.
                    JOptionPane.showMessageDialog(m_Source,
                            selectPatientHtmlMsg,
                            ResImg.L_CEPH_TRACING_FILES_FOUND,
                            JOptionPane.WARNING_MESSAGE);

                    // This controller is passed as the selection listener, but
                    // processPatientSelection is empty; the choice is read from the dialog's
                    // getters after setVisible returns.
                    PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_frame, m_resourceProxy, this);
                    patientSelectionDlg.setSelectionMode(0);
                    patientSelectionDlg.setVisible(true);
                    // A return value of 0 means a selection was made; any other value clears
                    // oldCPatient, so nothing is imported.
                    if (patientSelectionDlg.getReturnValue() == 0) {
                        CPatient cpatient = patientSelectionDlg.getSelectedPatient();
                        // A null selection leaves oldCPatient as the matching loop set it, which
                        // is the last of several matches, or null if none matched.
                        if (cpatient != null) {
                            oldCPatient = cpatient;
                        }
                    }else{
                        // Any other return value clears a patient found by the matching loop, so
                        // nothing is imported.
                        oldCPatient = null;
                        System.out.println("No patient selected for Ceph Module import");
                    }
                }

                // Without a patient the folder is kept, and its files remain for a later recovery
                // attempt.
                if(oldCPatient == null){
                    RxLogWriter.writeLogMsg("Patient in xml was not found. No files are brought to Romexis.");
                }else{
                    final CPatient oldCPatientFinal = oldCPatient;

                    Romexis romexisXml = integrationXml.getRomexis();
                    // The XML's own list is used directly; the final local lets the Runnable
                    // capture it.
                    final LinkedList<AxDocument> oldRomexisXmlDocuments = romexisXml.getDocuments();
                    // An empty document list deletes the folder, as in the normal session flow.
                    if(oldRomexisXmlDocuments.size() < 1){
                        String resultMessage = "No changed files were returned to Romexis.";
                        RxLogWriter.writeLogMsg(resultMessage, true);
                        destroyIntegrationTempPath(oldIntegrationPath);
                        return;
                    }

                    RxLogWriter.writeLogMsg("Importing Ceph Module content to patient with ext id: " + oldCPatientFinal.getExternalID());

                    Thread fileHandlingThread = new Thread(new Runnable() {
                        public void run() {
                                // No study is passed, so recovered documents are imported without
                                // one.
                                handleIntegrationFiles(oldCPatientFinal, null, oldRomexisXmlDocuments, oldIntegrationPath);
                        }
                    });
                    // Same pattern as the normal flow: the worker starts when the modal dialog
                    // opens, and join waits for it after the dialog is hidden.
                    createProgressDialog(fileHandlingThread);
                    progressDialog.setVisible(true);
                    try {
                            fileHandlingThread.join();
                    } catch (InterruptedException e) {
                            e.printStackTrace(System.out);
                    }
                }
            }else{
                // Reached when the user declines or integration.xml could not be parsed; the
                // folder and its files are deleted.
                destroyIntegrationTempPath(oldIntegrationPath);
            }

        }else{
            System.out.println("Old INTEGRATION_XML was NOT found");
            // Without integration.xml there is nothing to recover, so the folder is deleted.
            destroyIntegrationTempPath(oldIntegrationPath);
        }
    }
    
    /**
     * Shows the same patient-selection warning as lookForEarlierSessionFiles, with fixed literal
     * values and no controller or server needed.
     */
    public static void main(String [] args){
            String selectPatientHtmlMsg = "<html>"
                    + "From next dialog, please select the patient for whom you want to import the found case files. They seem to belong to:"
                    + "<br /> "
                    + ResImg.L_NAME + ": '" + "Potilaan Nimi" + "', "
                    + "ID: '" + "PatientExternalId"
                    + "'</html>";
            JOptionPane.showMessageDialog(null,
                    selectPatientHtmlMsg,
                    ResImg.L_CEPH_TRACING_FILES_FOUND,
                    JOptionPane.WARNING_MESSAGE);
    }

	/**
	 * Every cleanup in this class goes through this call, which removes the whole integration
	 * folder with its result, status and payload files.
	 */
	private void destroyIntegrationTempPath(String integrationPath) {
		FileTools.deleteAllFiles(new File(integrationPath));
	}
	
	/**
	 * Builds the same layout as createProgressDialog, but the dialog is not modal, is disposed on
	 * close, starts no worker, and is sized only after it is shown.
	 */
	public static void main_(String [] arg){
		final JDialog progressDialog = new JDialog();
		
		progressDialog.setTitle("Planmeca Romexis");
		progressDialog.setIconImage(ResBase.loadIcon("romexis_icon_s.png").getImage());
		JProgressBar progressBar = new JProgressBar(0, 100);
		
		progressBar.setPreferredSize(new java.awt.Dimension(260,20));
		progressBar.setMinimumSize(new java.awt.Dimension(260,20));
		progressBar.setMaximumSize(new java.awt.Dimension(260,20));

		JPanel horizontalPanel = new JPanel();
		horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.Y_AXIS));
		horizontalPanel.add(Box.createVerticalStrut(20));
		horizontalPanel.add(new JLabel(ResImg.L_CEPH_MODULE));
		horizontalPanel.add(Box.createVerticalStrut(2));
		horizontalPanel.add(new JLabel(ResImg.MSG_PROCESSING_CEPH_FILES));
		
		JPanel horizontalPanel2 = new JPanel();
		horizontalPanel2.setLayout(new BoxLayout(horizontalPanel2, BoxLayout.Y_AXIS));
		horizontalPanel2.add(Box.createVerticalStrut(9));
		horizontalPanel2.add(progressBar);
		progressDialog.add(BorderLayout.CENTER,horizontalPanel2);
		
		JPanel horizontalPanel3 = new JPanel();
		horizontalPanel3.setLayout(new BoxLayout(horizontalPanel3, BoxLayout.Y_AXIS));
		
		JPanel verticalPanel = new JPanel();
		verticalPanel.setLayout(new BoxLayout(verticalPanel, BoxLayout.X_AXIS));
		verticalPanel.add(Box.createVerticalStrut(20));
		verticalPanel.add(horizontalPanel);
		progressDialog.add(BorderLayout.NORTH,verticalPanel);
		progressDialog.setDefaultCloseOperation(progressDialog.DISPOSE_ON_CLOSE);
		progressDialog.setVisible(true);
		// The size is set after setVisible, so the window may first appear at its default size.
		progressDialog.setSize(new java.awt.Dimension(400,170));
		
	}
	
	/**
	 * The dialog is modal and DO_NOTHING_ON_CLOSE, so the user cannot dismiss it; only
	 * handleIntegrationFiles hides it when it has finished. The worker starts only once the dialog
	 * is open, so it cannot hide the dialog before it is shown.
	 */
	private void createProgressDialog(final Thread worker){
		// A new dialog is built for each import and replaces the field, which
		// handleIntegrationFiles later hides and clears.
		progressDialog = new JDialog();
		
		progressDialog.setTitle("Planmeca Romexis");
		progressDialog.setIconImage(ResBase.loadIcon("romexis_icon_s.png").getImage());
		// The bar field is replaced as well, so worker threads of this import update the bar shown
		// in this dialog.
		progressBar = new JProgressBar(0, 100);
		
		progressBar.setPreferredSize(new java.awt.Dimension(260,20));
		progressBar.setMinimumSize(new java.awt.Dimension(260,20));
		progressBar.setMaximumSize(new java.awt.Dimension(260,20));

		JPanel horizontalPanel = new JPanel();
		horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.Y_AXIS));
		horizontalPanel.add(Box.createVerticalStrut(20));
		horizontalPanel.add(new JLabel(ResImg.L_CEPH_MODULE));
		horizontalPanel.add(Box.createVerticalStrut(2));
		horizontalPanel.add(new JLabel(ResImg.MSG_PROCESSING_CEPH_FILES));
		
		JPanel horizontalPanel2 = new JPanel();
		horizontalPanel2.setLayout(new BoxLayout(horizontalPanel2, BoxLayout.Y_AXIS));
		horizontalPanel2.add(Box.createVerticalStrut(9));
		horizontalPanel2.add(progressBar);
		progressDialog.add(BorderLayout.CENTER,horizontalPanel2);
		
		JPanel horizontalPanel3 = new JPanel();
		horizontalPanel3.setLayout(new BoxLayout(horizontalPanel3, BoxLayout.Y_AXIS));
		
		JPanel verticalPanel = new JPanel();
		verticalPanel.setLayout(new BoxLayout(verticalPanel, BoxLayout.X_AXIS));
		verticalPanel.add(Box.createVerticalStrut(20));
		verticalPanel.add(horizontalPanel);
		progressDialog.add(BorderLayout.NORTH,verticalPanel);
		progressDialog.setDefaultCloseOperation(progressDialog.DO_NOTHING_ON_CLOSE );
		progressDialog.setSize(new java.awt.Dimension(400,170));
		progressDialog.setPreferredSize(new java.awt.Dimension(400, 170));
		progressDialog.setLocationRelativeTo(m_Source);
		progressDialog.setModal(true);
		// Starting the worker from windowOpened ties its start to the first showing of the dialog;
		// the event fires once per window, so the worker is started only once.
		progressDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// worker.start is called on the event dispatch thread while the caller's
				// setVisible call is still blocked.
				worker.start();
			}
		});
	}

	/**
	 * Imports the returned documents for a patient and study. Each document gets its own worker
	 * thread; their number is limited by core count. Each worker first stores or updates the
	 * document's image in parallel, then waits so attribute storage runs in document order. The
	 * method then refreshes the view, hides the progress dialog and deletes the integration
	 * folder. It runs on the worker started by the progress dialog.
	 */
	private void handleIntegrationFiles(CPatient cpatient, CStudy cStudy, LinkedList<AxDocument> romexisXmlDocuments, String integrationPath) {
		// order list of documents to image,analysis,superimposition,vto
		LinkedList<AxDocument> imageDocs = new LinkedList<AxDocument>();
		// Documents are grouped by type; types other than the four below are dropped and never
		// imported.
		LinkedList<AxDocument> analysisDocs = new LinkedList<AxDocument>();
		LinkedList<AxDocument> superimpositionDocs = new LinkedList<AxDocument>();
		LinkedList<AxDocument> vtoDocs = new LinkedList<AxDocument>();
		// Type names are compared ignoring case, and the original order is kept within each group.
		for (AxDocument document : romexisXmlDocuments) {
			
			if(document.getDocType().equalsIgnoreCase("image")){
	            imageDocs.add(document);
			}
			else if(document.getDocType().equalsIgnoreCase("analysis")){
				analysisDocs.add(document);
			}
			else if(document.getDocType().equalsIgnoreCase("superimposition")){
				superimpositionDocs.add(document);
			}
			else if(document.getDocType().equalsIgnoreCase("vto")){
				vtoDocs.add(document);
			}
		}
		// Putting analysis before superimposition matters: superimposition threads wait for all
		// earlier threads and then resolve "ax" references through axCephIdMap, which new analysis
		// documents fill.
		romexisXmlDocuments = new LinkedList<AxDocument>();
		romexisXmlDocuments.addAll(imageDocs);
		romexisXmlDocuments.addAll(analysisDocs);
		romexisXmlDocuments.addAll(superimpositionDocs);
		romexisXmlDocuments.addAll(vtoDocs);
	
		/* Assosiates Ceph Module id to Romexis id, Ceph Module Id is always String starting with ax.*/
		HashMap<String,Integer> axCephIdMap = new HashMap<String,Integer>();
		
		// Number of documents after grouping; both callers return before this when their list is
		// empty.
		final int fullProgress = romexisXmlDocuments.size();
		// Each document adds progressStep/3 three times inside its thread and once more when
		// joined; for 4 documents the step is 20, each share is 6, and the total is 4 × 24 = 96
		// before the bar is set to 99.
		final int progressStep = (100 / (fullProgress+1));
		
		// The core count sets how many import threads may run at once.
		int CPUcount = Runtime.getRuntime().availableProcessors();
		System.out.println("Available processors: " + CPUcount);
		// Import threads
		Thread [] threads = new Thread [romexisXmlDocuments.size()];
		// With 8 cores the limit is 6; with 2 cores or 1 it is 0, which makes the waiting loop
		// below run the threads one at a time.
		final int CPUlimit = (CPUcount > 1 ? CPUcount-2 : CPUcount-1); 
		for (int t = 0; t < romexisXmlDocuments.size(); t++) {
			
			int threadCount;
			// A new thread starts only when at most CPUlimit threads are alive; for example, with
			// limit 6 up to 7 run together, and with limit 0 each waits for the previous one to
			// finish.
			do{
				try {
	                // The pause grows with the index: document 5 waits 100 ms before each count,
	                // and document 0 does not wait at all.
	                Thread.sleep(20*t);
	            } catch(InterruptedException ex) {
	                ex.printStackTrace(System.out);
	            }
	            // Slots of threads not yet created are null and are skipped by the count.
	            threadCount = 0;
	            for(int it = 0; it < threads.length; it++){
	        		if(threads[it] != null && threads[it].isAlive())
	        			threadCount++;
	            }
			}while(threadCount > CPUlimit);
            
            // Final copies let the anonymous Runnable capture the loop index and its document.
            final int t_number = t;
			final AxDocument document = romexisXmlDocuments.get(t);
				
			threads[t] = new Thread(new Runnable() {
	            public void run() {
	            	int numberOfThisThread = t_number;
	            	System.out.println("Thread started: " + t_number);
	            	
	            	System.out.println("::Document type: " + document.getDocType());
	            	CImage previewCImage = null;
					CDecodedImage previewCdImage = null;
					
					String documentType = document.getDocType();
					
					ImageInfo imInfo = new ImageInfo();
					
					// The document id tells a new document from an existing one: a "ax"-prefixed
					// or empty id gives -1 (new), and a numeric id such as "345" names an existing
					// image.
					String documentId_str = document.getId();
					int documentId = -1;
					// An id that is neither "ax"-prefixed nor numeric fails to parse, keeps -1 and
					// is treated as new.
					if(documentId_str == "" || documentId_str.startsWith("ax")){
						documentId = -1;
					}else{
						try{
							documentId = Integer.parseInt(documentId_str);
						}catch (NumberFormatException nfe){
							nfe.printStackTrace(System.out);
						}
					}
					
					LinkedList<AxFile> romexisXmlFiles = document.getFiles();
					// Without a file list the thread does nothing else; previewCImage stays null,
					// so the superimposition step after this block is skipped too.
					if(romexisXmlFiles != null){
						AxFile previewImage = null;
						
						// Only the first file of type "preview" is imported as the document's
						// image.
						LinkedList<AxFile> previewImages = document.getFilesByFileType("preview");
						if(previewImages != null && previewImages.size() > 0){
							previewImage = previewImages.get(0);
						}
						
						// Any id of 0 or below counts as new, so an id that fails to parse leads
						// to an insert rather than an update.
						boolean isNewDocument = (documentId > 0 ? false : true);
						System.out.println((isNewDocument?"Document is new.":"Document existed."));
						
						// Preview orig image bmp and insert if does not exist. 
						// Create image thumb, insert if does not exist or replace if exist.
						CImage thumbnailCImage = null;
		            	
		            	// Max at 1/3
		            	progressState += progressStep/3;
				        // First of the three in-thread progress steps, taken before any server
				        // call.
				        progressBar.setValue(progressState);
		            	// Without a preview file the existing image is only loaded by id, so the
		            	// attribute stage below can still run for it.
		            	if(previewImage == null){ // Document contains no preview image file to be imported. Only update attributes of existing file.
		            		System.out.println("No image file element was introduced in current document element. Attributes of an existing image will be updated...");
		            		
		            		// For a new document with no preview, this uses id -1.
		            		imInfo.setImageID(documentId);
		    				try {
		    					previewCImage = m_ImagingProxy.getCImage(imInfo, true, false);
		    				} catch (RemoteException e) {
		    					e.printStackTrace(System.out);
		    				} catch (Exception e) {
		    					e.printStackTrace(System.out);
		    				}
		            	}
		            	else if(isNewDocument){
		            		// The new-document branch inserts a new image built from the preview
		            		// file.
		            		System.out.println("INFO: Importing new image and it's attributes.");
		            		try {
		            			CImage originalCImage = null; 
		            			ImageInfo origImageInfo = null;
		            			// Only analysis documents look up an original image; its info and
		            			// params feed pixel size, date, time, source and operator below.
		            			if(document.getDocType().equalsIgnoreCase("analysis")){
			            			LinkedList<AxFile> originalImageFiles = document.getFilesByFileType("image");	// supposedly originals there
			            			if(originalImageFiles != null && originalImageFiles.size() > 0){
			            				origImageInfo = new ImageInfo();
			            				// The first "image" file's refID must be a numeric image
			            				// id; if parsing fails, the exception skips this whole
			            				// branch and previewCImage stays null, so the thread ends
			            				// at the check below.
			            				origImageInfo.setImageID(Integer.parseInt(originalImageFiles.get(0).getRefID()));
				            			originalCImage = m_ImagingProxy.getCImage(origImageInfo, true, false);
				            			origImageInfo = originalCImage.getImageInfo();
			            			}
		            			}
		            			
		            			// Read new cimage
		            			ImgImporter imgImporter = new ImgImporter();
		            			String filepath = integrationPath + previewImage.getFileName();
		            			
		            			// The importer returns the main image first and, when available, a
		            			// thumbnail second.
		            			LinkedList<CImage> previewCImageList = imgImporter.read2dEMFImageAndThumbnail(new File(filepath), true);
		            			if(previewCImageList != null && !previewCImageList.isEmpty()){
		            				previewCImage = previewCImageList.get(0);
		            			}
		            			// A return inside run ends only this worker; later threads still
		            			// join it and go on.
		            			if(previewCImage == null)
		            				return;
		            			
		            			// Without a separate thumbnail, a copy of the preview image is
		            			// used as its thumbnail.
		            			if(previewCImageList != null && previewCImageList.size() > 1 && previewCImageList.get(1) != null){
		            				thumbnailCImage = previewCImageList.get(1);
		            			}else{
		            				thumbnailCImage = new CImage(previewCImage);
		            			}
		            			
		            			// Decode the image
		            			previewCdImage = new CDecodedImage(previewCImage);
		    					// Decoding is done here only to read the bit depth for the image
		    					// info; a decode failure is printed and the import goes on.
		    					try {
		    						previewCdImage.decode(false, false);
		    					} catch (Exception e) {
		    						e.printStackTrace(System.out);
		    					}
		    					
		    					// An image without a byte array is inserted with an empty array
		    					// and a size of 0.
		    					byte [] tempArrayImage = new byte[0];
		    					if(previewCImage.getArrImage() != null){
		    						tempArrayImage = previewCImage.getArrImage();
		    					}
		    						
		    					ImageInfo previewImageInfo;
			        			// Get default image info and override values. Attributes will be saved separately
			        			previewImageInfo = previewCImage.getImageInfo();
		            			
			    				// The info is taken from the image itself, so these setters change
			    				// the info that setImageInfo stores back below.
			    				previewImageInfo.setPatientID(cpatient.getPersonID());
			    				
			    				// The pixel size from the file is cast to int; when an original
			    				// was found, its pixel size replaces this value.
			    				previewImageInfo.setPixelSize((int)(previewCImage.getPixelSize_mm()));
			    				previewImageInfo.setBitDepth(previewCdImage.getBitsPerPixel());
			    				
			    				previewImageInfo.setImageSubType(120); // NonDICOM image
			    				previewImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
			    				previewImageInfo.setUpdatedDate(0);
			    				previewImageInfo.setUpdatedTime(0);
			    				previewImageInfo.setImageType(2);
			    				previewImageInfo.setImageSize(tempArrayImage.length);
			    				// Date and time are copied from the original as well.
			    				if(origImageInfo != null){	// originaali löytyi... pikselikoko säilyy
			    					previewImageInfo.setPixelSize(origImageInfo.getPixelSize());
			    					// imagedate imagetime säilyy
			    					previewImageInfo.setImageDate(origImageInfo.getImageDate());
			    					previewImageInfo.setImageTime(origImageInfo.getImageTime());
			    				}
			    				if(originalCImage != null){
			    					// Magnification percentage of the original
			    					final ImageParam magnificationParam = originalCImage.getImageParam(106);
			    					// When present, the parameter is re-keyed to the preview's
			    					// current id and becomes its only image parameter.
			    					if(magnificationParam != null){
			    						magnificationParam.setImageID(previewCImage.getImageID());
				    					LinkedList<ImageParam> params = new LinkedList<ImageParam>();
				    					params.add(magnificationParam);
				    					previewCImage.setImageParams(params);
			    					}
				    				
				    				// Source and operator come from the original, and the operator
				    				// is also written as an attribute so both places agree.
				    				previewImageInfo.setImageSource(originalCImage.getImageInfo().getImageSource());
				    				previewImageInfo.setOperatorID(originalCImage.getImageInfo().getOperatorID());
				    				// Importing originals imageinfo. 
				    				previewCImage.replaceAttribute(CImage.AT_OPERATOR_ID, originalCImage.getImageInfo().getOperatorID());
				    				
			    				}
			    				// The image is inserted right after the analysis reference
			    				// attribute below; the returned image replaces previewCImage, so
			    				// every later step uses the id of the stored image.
			    				previewCImage.setImageInfo(previewImageInfo);

			    				if (document.getDocType().equalsIgnoreCase("analysis") && originalCImage != null) {
			    					int attribType = 803; // Reference to the original image
			    					ImageAttrib referenceAttrib = new ImageAttrib();
			    					referenceAttrib.setImageID(previewCImage.getImageID());
			    					referenceAttrib.setAttribType(attribType);
			    					referenceAttrib.setIntValue(originalCImage.getImageID());
			    					previewCImage.replaceAttribute(referenceAttrib);
			    				}
			    				// InsertImage
								previewCImage = m_ImagingProxy.insertImage(cpatient, cStudy, previewCImage, tempArrayImage, m_clientWsID, true, null);
			    				
								// Insert new Thumbnail
								thumbnailCImage.setImageInfo(previewCImage.getImageInfo());
								// The thumbnail takes the inserted image's info, so it belongs to
								// the new image; its bytes are decoded by ImageIO into the
								// BufferedImage that TransferImage wraps.
								ByteArrayInputStream imStream = new ByteArrayInputStream(thumbnailCImage.getArrImage());
								BufferedImage thumbnailBimage = ImageIO.read(imStream);
								TransferImage thumbnailTransferImage = new TransferImage(thumbnailBimage);
				    			thumbnailCImage.setImageArr(thumbnailCImage.getArrImage());
		    			        thumbnailCImage.setTransferImage(thumbnailTransferImage);
		    			        
			    				// The stored thumbnail's path attribute is copied onto the
			    				// preview, keeping the local object in step with the server.
			    				thumbnailCImage = m_ImagingProxy.replaceThumbnail(thumbnailCImage);
			    				previewCImage.replaceAttribute(new ImageAttrib(thumbnailCImage.getAttrib(CImage.AT_THUMBNAIL_PATH)));
			    				
			    				// Only new analysis documents with an original are mapped, from
			    				// their document id such as "ax3" to the new numeric image id that
			    				// superimposition references resolve through.
			    				if (document.getDocType().equalsIgnoreCase("analysis") && originalCImage != null) {
			    					axCephIdMap.put(document.getId(), previewCImage.getImageID());
			    				}
			    				
			    				System.out.println("imported image id: " + previewCImage.getImageID());
		            		} catch (RemoteException e) {
		    					e.printStackTrace(System.out);
		    				} catch (Exception e) {
		    					e.printStackTrace(System.out);
		    				}
		            	}
		            	else{ // !isNewDocument - Document existed
		            		// An existing image is updated in place: its pixels and thumbnail are
		            		// replaced, and its info is marked as updated.
		            		System.out.println("INFO: Updating existing image and it's attributes.");
		            		imInfo.setImageID(documentId);
		    				try {
		    					previewCImage = m_ImagingProxy.getCImage(imInfo, true, false);
		    				} catch (RemoteException e) {
		    					e.printStackTrace(System.out);
		    				} catch (Exception e) {
		    					e.printStackTrace(System.out);
		    				}
		    				
		    				// An id that no longer loads ends the thread before any file is read.
		    				if(previewCImage == null)
		    					return;
		    				
		            		// Read new cimage
		            		try {
		            			ImgImporter imgImporter = new ImgImporter();
		            			
		            			String filepath = integrationPath + previewImage.getFileName();
		            			System.out.println("Importing image from: " + filepath);
		            			
		            			CImage newPreviewCImage = null;
		            			// If the file yields no image, nothing is changed here, but the
		            			// attribute stage still runs for the existing image.
		            			LinkedList<CImage> previewCImageList = imgImporter.read2dEMFImageAndThumbnail(new File(filepath), true);
		            			if(previewCImageList != null && !previewCImageList.isEmpty()){
		            				newPreviewCImage = previewCImageList.get(0);
		            				// Without a separate thumbnail, the main image's own bytes are
		            				// sent as the thumbnail.
		            				if(previewCImageList.size() > 1 && previewCImageList.get(1) != null){
		            					thumbnailCImage = previewCImageList.get(1);
		            				}else{
		            					thumbnailCImage = previewCImageList.get(0);
		            				}
		            				
		            				// Update image, delete old arr and thumb, replace update with new ones
		            				ImageInfo updImageInfo = previewCImage.getImageInfo();
		            				// The copy is taken before the setters change the image's info
		            				// object, so updateImageInfo receives both the old and the new
		            				// version.
		            				ImageInfo oldImageInfo = new ImageInfo(updImageInfo);
			        				updImageInfo.setImageSubType(120); // NonDICOM image
			        				updImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
			        				updImageInfo.setUpdatedDate(0);
			        				updImageInfo.setUpdatedTime(0);

				    				// Pixels and thumbnail are replaced first; the info update
				    				// then runs on the stored image, and its result is set on the
				    				// returned image.
				    				previewCImage = m_ImagingProxy.updateExistingImage(previewCImage, newPreviewCImage.getArrImage(), thumbnailCImage.getArrImage());
				    				updImageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo, updImageInfo);
				    				previewCImage.setImageInfo(updImageInfo);
		            				System.out.println("imported image id: " + previewCImage.getImageID());
		            			}
		            		} catch (RemoteException e) {
		    					e.printStackTrace(System.out);
		    				} catch (Exception e) {
		    					e.printStackTrace(System.out);
		    				}
		            	}

	    				// Any branch that produced no image ends the thread here, before
	    				// attributes, display and superimposition references.
	    				if(previewCImage == null)
	    					return;
	    				
	    				// Attributes are stored one document at a time, in the order of the threads
	    				System.out.println("Waiting for previous threads to finish... Current thread nr: " + numberOfThisThread);
		            	// Joining every lower-numbered thread, each of which joined its own
		            	// predecessors, makes the attribute stage run strictly in document order;
		            	// lower slots are always filled, because they were started before this
		            	// thread was created.
		            	for(int it = 0; it < numberOfThisThread; it++){
		    				try {
		    					threads[it].join();
		    				} catch (InterruptedException ex) {
		    					ex.printStackTrace(System.out);
		    				}
		            	}
		            	
		            	try{
		    				Thread.sleep(numberOfThisThread*50); // This way the thread that started next should a bit later continue
		                } catch(InterruptedException ex) {
		                    ex.printStackTrace(System.out);
		                }
		            	
		            	// Mid point 2/3
		            	progressState += progressStep/3;
				        progressBar.setValue(progressState);
		            	
		            	// Import files as attributes/documents
		            	for(AxFile file : romexisXmlFiles){
	
		            		// -1 means the file is not stored as an attachment; the branches below
		            		// set a type to store it under.
		            		int attribType = -1;
		            		try {
		            			// For image documents the image file adds only stage attributes.
		            			if(file.getFileType().equalsIgnoreCase("image") && document.getDocType().equalsIgnoreCase("image")){
		                   			updateStageAttribs(previewCImage, file);
		                   			// Clearing the image means the attachment check below, the
		                   			// display step and the superimposition step all skip it for
		                   			// the rest of this document.
		                   			previewCImage = null;
		            			}
		                   		else if(file.getFileType().equalsIgnoreCase("analysis") && document.getDocType().equalsIgnoreCase("analysis")){
		                   			// Besides the attachment stored below, the file name is kept
		                   			// in its own attribute.
		                   			attribType = 800; // Analysis xml
		                   			
		                   			// Set filename to imageattrib
		                   			String analysisFilename = file.getFileName();
	                				ImageAttrib filenameAttrib = new ImageAttrib();
	                				filenameAttrib.setImageID(previewCImage.getImageID());
	                				filenameAttrib.setAttribType(802);
	                				filenameAttrib.setStringValue(analysisFilename);
	                				
	            		    		ImageAttrib oldAttrib = previewCImage.getAttrib(CImage.AT_AXCEPH_ANALYSIS_FILENAME);
	            		    		// The name attribute is written only when missing or
	            		    		// different, ignoring case, which saves a server call on
	            		    		// unchanged analyses.
	            		    		if(oldAttrib == null || !filenameAttrib.getStringValue().equalsIgnoreCase(oldAttrib.getStringValue())){
	            		    			filenameAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, filenameAttrib);
	            		    			previewCImage.replaceAttribute(filenameAttrib);
	            		    		}
	            		    		
	                   				updateStageAttribs(previewCImage, file); 
	            		    		
	            		    		// Continue processing analysis file...
		                   		}
		                   		else if(file.getFileType().equalsIgnoreCase("exportreport")){
		                   			
		                   			// The suffix is compared case-sensitively, so "EMF" does not
		                   			// match here.
		                   			if(file.getFileTypeSuffix().equals("emf")){
		                   				ImageAttrib emf_count_attrib = previewCImage.getAttrib(CImage.AT_AXCEPH_REPORT_EMF_COUNT); // EMF report count
		                   				int emf_report_count = 0;
		                   				
		                   				if(emf_count_attrib != null){
		                   					emf_report_count = emf_count_attrib.getIntValue();
		                   				}
		                   				
		                   				// The next free slot is 951 plus the stored count: a count
		                   				// of 0 gives 951, and a count of 47 gives 998.
		                   				attribType = 951 + emf_report_count;
		                   				
		                   				// Slots stop below 999, so at most 48 EMF reports fit; a
		                   				// count of 48 gives 999, which is refused and resets the
		                   				// type to -1.
		                   				if(attribType < 999){
		                   					emf_report_count += 1;
		                   					
		                   					ImageAttrib new_emf_count_attrib = new ImageAttrib();
		                   					new_emf_count_attrib.setImageID(previewCImage.getImageID());
		                   					new_emf_count_attrib.setAttribType(950);
		                   					new_emf_count_attrib.setIntValue(emf_report_count);
		                   					
		                   					if(emf_count_attrib != null){
		                   						new_emf_count_attrib.setAttribID(emf_count_attrib.getAttribID()); // Id must be set, so updating works with value
		                   					}
		                   					
		                   					// The counter is written after each accepted report,
		                   					// so the next file of this image gets the next slot.
		                   					if((emf_count_attrib == null) || (new_emf_count_attrib.getIntValue() != emf_count_attrib.getIntValue())){
		                   						
		                   						new_emf_count_attrib = m_ImagingProxy.updateImageAttrib(emf_count_attrib, new_emf_count_attrib);
		                				        previewCImage.replaceAttribute(new_emf_count_attrib);
		                				        
		                				        RxLogWriter.writeLogMsg("AT_AXCEPH_REPORT_EMF_COUNT Updated: " + emf_report_count, true);
		                					}
		                   				}else{
		                   					JOptionPane.showMessageDialog(m_Source, 
		                     						"No more EMF report files can be saved for current patient.", 
		                     						ResImg.L_CEPH_MODULE_ERROR, 
		                     						JOptionPane.WARNING_MESSAGE);
		                   					attribType = -1;
		                   				}
		                   				
		                   				// The filename attribute is written after both branches,
		                   				// so it is stored even when the slot was refused, with an
		                   				// int value of -1.
		                   				String reportFilename = file.getFileName();
		                   				ImageAttrib filenameAttrib = new ImageAttrib();
		                   				filenameAttrib.setImageID(previewCImage.getImageID());
		                   				filenameAttrib.setAttribType(805); // Original report filename
		                   				filenameAttrib.setIntValue(attribType);
		                   				filenameAttrib.setStringValue(reportFilename);
		                				
		                				m_ImagingProxy.updateImageAttrib(null, filenameAttrib);
		                				
		                   			}
		                   			else if(file.getFileTypeSuffix().equals("pdf")){
		                   				ImageAttrib pdf_count_attrib = previewCImage.getAttrib(CImage.AT_AXCEPH_REPORT_PDF_COUNT); // PDF report count
		                   				int pdf_report_count = 0;
		                   				
		                   				if(pdf_count_attrib != null){
		                   					pdf_report_count = pdf_count_attrib.getIntValue();
		                   				}
		                   				
		                   				// PDF slots start at 901; a count of 0 gives 901.
		                   				attribType = 901 + pdf_report_count;
		                   				
		                   				// Below 949 allows counts 0 to 47, that is, slots 901 to
		                   				// 948 and up to 48 PDF reports.
		                   				if(attribType < 949){
		                   					pdf_report_count += 1;
		                   					ImageAttrib new_pdf_count_attrib = new ImageAttrib();
		                   					new_pdf_count_attrib.setImageID(previewCImage.getImageID());
		                   					new_pdf_count_attrib.setAttribType(900);
		                   					new_pdf_count_attrib.setIntValue(pdf_report_count);
		                   					
		                   					if(pdf_count_attrib != null){
		                   						new_pdf_count_attrib.setAttribID(pdf_count_attrib.getAttribID()); // Id must be set, so updating works with value
		                   					}
		                   					
		                   					if((pdf_count_attrib == null) || (new_pdf_count_attrib.getIntValue() != pdf_count_attrib.getIntValue())){
		                   						new_pdf_count_attrib = m_ImagingProxy.updateImageAttrib(pdf_count_attrib, new_pdf_count_attrib);
		                				        previewCImage.replaceAttribute(new_pdf_count_attrib);
		                				        
		                				        RxLogWriter.writeLogMsg("AT_AXCEPH_REPORT_PDF_COUNT Updated: " + pdf_report_count, true);
		                					}
		                   				}else{
		                   					JOptionPane.showMessageDialog(m_Source, 
		                     						"No more PDF report files can be saved for current patient.", 
		                     						ResImg.L_CEPH_MODULE_ERROR, 
		                     						JOptionPane.WARNING_MESSAGE);
		                   					attribType = -1;
		                   				}
		                   			}
		                   			else if(file.getFileTypeSuffix().equals("png")){
		                   				// A PNG report becomes a separate image linked to its
		                   				// parent by id; attribType stays -1, so no attachment
		                   				// attribute is added for it.
		                   				byte [] exportReportFileArr = FileTools.readAsBytes(new File(integrationPath + file.getFileName()));
		                   				
		                   				if(exportReportFileArr != null){
		                   					ImageInfo attImageInfo = new ImageInfo();
		                   					attImageInfo.setPatientID(cpatient.getPersonID());
		                   					attImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
		                   					attImageInfo.setUpdatedDate(0);
		                   					attImageInfo.setUpdatedTime(0);
		                   					attImageInfo.setImageType(4);
		                   					attImageInfo.setImageSubType(120); // NonDICOM image
		                   					attImageInfo.setImageSize(exportReportFileArr.length);
		                   					String suffix = "png";
		                   					attImageInfo.setImageFormat("png");
		                   					attImageInfo.setOperatorID(m_App.getCurrentUser().getPersonID());
		                   					CImage attCimage = new CImage(attImageInfo, exportReportFileArr);
		                   					
		                   					// Fill Ceph Module specific attribs
		                   					attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, suffix);
		                   					attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, integrationPath + file.getFileName()); // references real file
		                   					attCimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, previewCImage.getImageID());
		                   					attCimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_App.getCurrentUser().getPersonID());
		                   					
		                   					// Inserted with the session's patient and study and
		                   					// linked only through the parent-id attribute set
		                   					// above.
		                   					attCimage = m_ImagingProxy.insertImage(cpatient, cStudy, attCimage, exportReportFileArr, m_clientWsID, false, null);
		                   					RxLogWriter.writeLogMsg("png exportreport imported");
		                   				}else{
		                   					RxLogWriter.writeLogMsg("FAILED to import png exportreport");
		                   				}
		                   			}
		                   		}
		                   		else if(file.getFileType().equalsIgnoreCase("superimposition")){
		                   			attribType = 801; // Superimposition xml
		                   			updateStageAttribs(previewCImage, file); 
		                   		}
		                   		else if(file.getFileType().equalsIgnoreCase("vto")){
		                   			attribType = 806; // VTO xml
		                   			updateStageAttribs(previewCImage, file); 
		                   		}
		                   		else if(file.getFileType().equalsIgnoreCase("vtoprediction")){
		                   			// VTO prediction files get no stage attributes, unlike the
		                   			// other XML attachments.
		                   			attribType = 807; // PNG		
		                   		}
		                   		else if(file.getFileType().equalsIgnoreCase("analysis") && document.getDocType().equalsIgnoreCase("superimposition")){
		                   			// Analysis files of a superimposition are not stored
		                   			attribType = -1;
		                   		}
		                   		else if(file.getFileType().equalsIgnoreCase("analysis") && document.getDocType().equalsIgnoreCase("vto")){
		                   			// Analysis files of a vto are not stored
		                   			attribType = -1;
		                   		}
		            			else if(file.getFileType().equalsIgnoreCase("image") || file.getFileType().equalsIgnoreCase("preview")){
		            				// Was handled in the beginning.
		            			}
		            			else{
		            				RxLogWriter.writeLogMsg("Unexpected element type detected in xml: " + file.getFileType(), true);
		            			}
		            			
		            			// The attachment is stored only for a chosen type and an image
		            			// that is still set.
		            			if(attribType != -1 && previewCImage != null){
		    	            		ImageAttrib attachmentAttrib = null;
		    	            		
		    	            		// The whole file is read into memory and stored as one
		    	            		// attachment.
		    	            		byte[] attributeFileArr = FileTools.readAsBytes(new File(integrationPath + file.getFileName()));
		    	            		
		    	            		System.out.println("attributeFileArr '" + file.getFileName() + "' of type '" + file.getFileType() + "' was of length: " + attributeFileArr.length);
		    	            		
		    	            		
		    	            		// Reports are stored as separate documents
		    	            		if(901 <= attribType && attribType <= 999){
		    	            			// Slots 901 to 999 are reports: 901 to 948 are PDF and
		    	            			// anything higher is EMF, so slot 951 is stored as EMF.
		    	            			String reportFormat = "pdf";
		    	            			if(attribType < 949){ // Pdf until 948
		    	            				reportFormat = "pdf";
		    	            			}else{
		    	            				reportFormat = "emf";
		    	            			}
		    	            			
		    	            			// Each report becomes its own image record, and the
		    	            			// preview keeps a pointer to it through the slot attribute
		    	            			// built below.
		    	            			ImageInfo attImageInfo = new ImageInfo();
		    	        				attImageInfo.setPatientID(cpatient.getPersonID());
		    	        				attImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
		    	        				attImageInfo.setUpdatedDate(0);
		    	        				attImageInfo.setUpdatedTime(0);
		    	        				attImageInfo.setImageType(9);
		    	        				attImageInfo.setImageSize(attributeFileArr.length);
		    	        				attImageInfo.setImageFormat(reportFormat);
		    	        				attImageInfo.setOperatorID(m_App.getCurrentUser().getPersonID());
		    	        				CImage attCimage = new CImage(attImageInfo, attributeFileArr);
		    	        				
		    	        				// Fill Ceph Module specific attribs
		    	        				attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, reportFormat);
		    	        				attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, integrationPath + file.getFileName()); // references real file
		    	        				attCimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, previewCImage.getImageID());
		    	        				attCimage.replaceAttribute(CImage.AT_AXCEPH_REPORT_FILENAME, file.getFileName());
		    	        				attCimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_App.getCurrentUser().getPersonID());
		    	        				
		    	        				// The returned image's id is needed for the attachment
		    	        				// attribute, so the insert must come before it.
		    	        				attCimage = m_ImagingProxy.insertImage(cpatient, cStudy, attCimage, attributeFileArr, m_clientWsID, false, null);
			        					
		    	        				// Create attachment attrib to preview
		    	                		attachmentAttrib = new ImageAttrib();
		    	                		// The slot attribute holds only an int value, the report's
		    	                		// image id; its string value stays unset.
		    	                		attachmentAttrib.setAttribType(attribType);
		    	                		attachmentAttrib.setImageID(previewCImage.getImageID());
		    	                		attachmentAttrib.setIntValue(attCimage.getImageID());
		    	            		}
		    	            		else if(attribType == 807){	// VTO prediction image
		    	            			
		    	            			ImageInfo attImageInfo = new ImageInfo();
		    	        				attImageInfo.setPatientID(cpatient.getPersonID());
		    	        				attImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
		    	        				attImageInfo.setUpdatedDate(0);
		    	        				attImageInfo.setUpdatedTime(0);
		    	        				attImageInfo.setImageType(4);
		    	        				attImageInfo.setImageSubType(120); // NonDICOM image
		    	        				attImageInfo.setImageSize(attributeFileArr.length);
		    	        				
		    	        				// The original type is the text after the last dot:
		    	        				// "pred.jpeg" gives "jpeg", and a name without a dot gives
		    	        				// the whole name.
		    	        				String [] parts = new String(file.getFileName()).split("\\.");
		    	        				String suffix="png";
		    	        				if(parts != null && parts.length > 0)
		    	        					suffix = parts[parts.length-1];
		    	        				
		    	        				System.out.println("Suffix for vto preview: " + suffix);
		    	        				
		    	        				// The stored format is always "png", whatever suffix was
		    	        				// recorded above.
		    	        				attImageInfo.setImageFormat("png");	
		    	        				attImageInfo.setOperatorID(m_App.getCurrentUser().getPersonID());
		    	        				CImage attCimage = new CImage(attImageInfo, attributeFileArr);
		    	        				
		    	        				// Fill Ceph Module specific attribs
		    	        				attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, suffix);
		    	        				attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, integrationPath + file.getFileName()); // references real file
		    	        				attCimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, previewCImage.getImageID());
		    	        				attCimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_App.getCurrentUser().getPersonID());
			        					
		    	        				attCimage = m_ImagingProxy.insertImage(cpatient, cStudy, attCimage, attributeFileArr, m_clientWsID, false, null);
		    	        				
		    	        				// Create attachment attrib to preview
		    	                		attachmentAttrib = new ImageAttrib();
		    	                		attachmentAttrib.setAttribType(attribType);
		    	                		attachmentAttrib.setImageID(previewCImage.getImageID());
		    	                		attachmentAttrib.setIntValue(attCimage.getImageID());
		    	            		}
		    	            		else{ // Original function for other files
		    	            			// The remaining types (analysis, superimposition and VTO
		    	            			// XML) are saved as binary files of the image under the
		    	            			// current frame user.
		    	            			attachmentAttrib = m_ImagingProxy.saveImageSpecificBinaryFile(m_ImageFrame.getUser().getPersonID(), previewCImage, attribType, attributeFileArr);
		    	            		}
		    	            		
		    	            		// The existing attribute of the same type decides between
		    	            		// creating and updating.
		    	            		ImageAttrib oldAttrib = (previewCImage != null ? previewCImage.getAttrib(attribType) : null);
		    	            		if(attachmentAttrib != null){
		    	            			// With no existing attribute of this type, a new one is
		    	            			// created.
		    	            			if(oldAttrib == null){
		    	            				attachmentAttrib = m_ImagingProxy.updateImageAttrib(null, attachmentAttrib);
		    	            				previewCImage.replaceAttribute(attachmentAttrib);
		    	            				RxLogWriter.writeLogMsg("New binaryAttribute created", true);
		    	            			}
		    	            			else if(previewCImage != null && (attachmentAttrib.getStringValue() != null && !attachmentAttrib.getStringValue().equals(oldAttrib.getStringValue()))){
		    	            				// An existing attribute is replaced only when the new
		    	            				// string value is set and differs; report slot
		    	            				// attributes carry no string value, so an existing
		    	            				// slot is not rewritten.
		    	            				attachmentAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, attachmentAttrib);
		    	            				previewCImage.replaceAttribute(attachmentAttrib);
		    	            				RxLogWriter.writeLogMsg("Old binaryAttribute updated", true);
		    	            			}
		    	            		}
			                	}
							} catch (IOException ioe) {
								ioe.printStackTrace(System.out);
							} catch (Exception e) {
								e.printStackTrace(System.out);
							}
		            	}
		            	
		            	// 3/3
		            	progressState += progressStep/3;
				        // Third in-thread progress step, taken after all files of the document.
				        progressBar.setValue(progressState);
				        
				        
				        // Only imports for the patient of the current session are shown; recovered
				        // files imported for another patient are stored but not displayed.
				        if(previewCImage != null && cpatient.getPersonID() == m_cPatient.getPersonID()){
		    		        // Show the new or updated image in the frame
				        	previewCdImage = new CDecodedImage(previewCImage);
	    					try {
	    						previewCdImage.decode(false, false);
	    					} catch (Exception e) {
	    						e.printStackTrace(System.out);
	    					}
	    					
		    		        // A new image is added; an updated one is first removed and then added
		    		        // again, so the frame shows the new pixels.
		    		        if(isNewDocument){
		    		        	System.out.println("::New image to view");
		    		        	m_ImageFrame.addImageToFrame(previewCdImage);
		    		        }
		    		        else{
		    		        	System.out.println("::Updated image to view");
		    		        	m_ImageFrame.removeImageCtrls(previewCdImage);
		    		        	m_ImageFrame.addImageToFrame(previewCdImage);
		    		        }
	    		        	System.out.println("New image in frame; width: " + previewCdImage.getWidth() + ", height: " + previewCdImage.getHeight());
	    		        	System.out.println("New image ID " + previewCdImage.getImageID());
			    		} // Only shown if the imported patient is the current patient in Romexis
	                	else{
	    		    		RxLogWriter.writeLogMsg("Imported patient id (" + cpatient.getPersonID() + ") was not same as current patient id (" + m_cPatient.getPersonID() + "). Image not added to frame.");	                		
	                	}
		    	        
	    	        }
	            	// Runs after the join above, so analysis documents of earlier threads have
	            	// already filled axCephIdMap.
	            	if (document.getDocType().equalsIgnoreCase("superimposition") && previewCImage != null) {
	    				try { // Fetch image id of analysisfile in case
	    					// Prepare list of all the images referenced here
    						LinkedList<AxFile> analysisRefFiles = document.getFilesByFileType("analysis");
	    					// The reference list is kept in one attribute of this type.
	    					int referenceAttribType = 804; // Superimposition analysis references
	    					String newIdStr = "";
	    					// Append all analysis image refids
	    					ImageAttrib referenceAttrib = new ImageAttrib();
	                		referenceAttrib.setImageID(previewCImage.getImageID());
	                		referenceAttrib.setAttribType(referenceAttribType);
	                		
	                		ImageAttrib oldAttrib = (previewCImage != null) ? previewCImage.getAttrib(referenceAttribType) : null;
	                		// Reusing the old attribute id makes the update change that attribute
	                		// rather than create another one.
	                		if(oldAttrib != null){ // Keep the same attribute id if possible
	                			referenceAttrib.setAttribID(oldAttrib.getAttribID());
	                		}
	                		
	                		String idString = "";
	                		// Builds a "|"-terminated list: for refs "ax2" and "57" with ax2
	                		// mapped to 812, the result is "812|57|".
	                		for(AxFile file : analysisRefFiles){
		    					// An "ax" reference with no map entry turns into the text "null"
		    					// in the list.
		    					if (file.getRefID().startsWith("ax")){ // Ceph Module reference id
		    						newIdStr = "" + axCephIdMap.get(file.getRefID());
		    					}
		    					else{
		    						newIdStr = file.getRefID();
		    					}
		    					
		    					idString += (newIdStr + "|");
	                		}
	                		
	                		String oldIdString = "";
	                		if(oldAttrib != null)
	                			oldIdString = oldAttrib.getStringValue();
	                		
	    					// Written only when the list is non-empty and differs from the stored
	    					// one, ignoring case.
	    					if(!idString.equals("") && !idString.equalsIgnoreCase(oldIdString)){
	    						referenceAttrib.setStringValue(idString);
		                		referenceAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, referenceAttrib);
		                        previewCImage.replaceAttribute(referenceAttrib);
	    					}
	    				} catch (RemoteException e) {
	    					e.printStackTrace(System.out);
	    				} catch (Exception e) {
	    					e.printStackTrace(System.out);
	    				}
	    			}
	            }
	        });
			System.out.println("Thread starting: " + t);
			threads[t].start();
		}
			
		// Cleanup Threads
        for(int t = 0; t < threads.length; t++){
			// Threads are joined in index order; each finished thread adds one more
			// progressStep/3.
			try {
				threads[t].join();
				
				// This fourth share per document brings the bar close to full before it is set to
				// 99.
				progressState += progressStep/3;
		        progressBar.setValue(progressState);
			} catch (InterruptedException ex) {
				ex.printStackTrace(System.out);
			}
        }
        
        boolean resetImageFrame = false;
        boolean hideToolbar = true;
        // Set to 99 because the integer shares never reach 100; for example, 4 documents end at
        // 96.
        progressBar.setValue(99);
        
        // Check if import patient matches the Current patient in Romexis. If so -> Refresh.
		if(cpatient.getPersonID() == m_cPatient.getPersonID()){
	        // The image list is reloaded only for the session patient, matching the display rule
	        // in the worker threads.
	        RxLogWriter.writeLogMsg("Refreshing images after other integration processes...");
	        m_Source.refreshImageListInCurrentThread(resetImageFrame, hideToolbar);
		}else{
    		RxLogWriter.writeLogMsg("Imported patient id (" + cpatient.getPersonID() + ") was not same as current patient id (" + m_cPatient.getPersonID() + "). Image list will not be refreshed.");	                		
        }
        
        // cleanup
        System.out.println("Integration process ending...");
		// Hiding the modal dialog returns control to the caller's blocked setVisible call, which
		// then joins this thread.
		progressDialog.setVisible(false);
		progressDialog = null;
		
		// The whole integration folder is deleted only after all threads have finished reading
		// their files from it.
		destroyIntegrationTempPath(integrationPath);
	}

	/**
	 * Stores the stage id and the stage date of the file as attributes of the image.
	 */
	private void updateStageAttribs(CImage previewCImage, AxFile file) {
		// Writes stage attributes 1110 (stage id) and 1111 (stage date); each is created when
		// missing, replaced when its string differs, and skipped when the file's value is null or
		// empty.
		if(previewCImage == null || file == null)
			return;
		
		// StageId
		if(file.getStageID() != null && !file.getStageID().isEmpty()){
			try {
			
				// Each attribute has its own try block, so a failure on the stage id still lets
				// the stage date be written.
				ImageAttrib stageAttrib = new ImageAttrib();
				stageAttrib.setImageID(previewCImage.getImageID());
				stageAttrib.setAttribType(1110);
				stageAttrib.setStringValue(file.getStageID());
				
	    		// The existing value is read from the local image; the replaceAttribute calls
	    		// below keep it current for later files of the same document.
	    		ImageAttrib oldAttrib = (previewCImage != null ? previewCImage.getAttrib(CImage.AT_AXCEPH_STAGE_ID) : null);
	    		
	    		if(stageAttrib != null){
	    			// A missing attribute is created with a null old value; an existing one is
	    			// updated only when the text changed.
	    			if(oldAttrib == null){
	    				stageAttrib = m_ImagingProxy.updateImageAttrib(null, stageAttrib);
	    				previewCImage.replaceAttribute(stageAttrib);
	    				RxLogWriter.writeLogMsg("New stageAttrib (stageID) created", true);
	    			}else if(previewCImage != null && !stageAttrib.getStringValue().equals(oldAttrib.getStringValue())){
	    				stageAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, stageAttrib);
	    				previewCImage.replaceAttribute(stageAttrib);
	    				RxLogWriter.writeLogMsg("Old stageAttrib (stageID) updated", true);
	    			}
	    		}
			} catch (RemoteException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// Stagedate
		if(file.getStagedate() != null && !file.getStagedate().isEmpty()){
			try {
			
				// Same create-or-update rule as the stage id, applied to the stage date.
				ImageAttrib stageAttrib = new ImageAttrib();
				stageAttrib.setImageID(previewCImage.getImageID());
				stageAttrib.setAttribType(1111);
				stageAttrib.setStringValue(file.getStagedate());
				
	    		ImageAttrib oldAttrib = (previewCImage != null ? previewCImage.getAttrib(CImage.AT_AXCEPH_STAGEDATE) : null);
	    		
	    		if(stageAttrib != null){
	    			if(oldAttrib == null){
	    				stageAttrib = m_ImagingProxy.updateImageAttrib(null, stageAttrib);
	    				previewCImage.replaceAttribute(stageAttrib);
	    				RxLogWriter.writeLogMsg("New stageAttrib (stagedate) created", true);
	    			}else if(previewCImage != null && !stageAttrib.getStringValue().equals(oldAttrib.getStringValue())){
	    				stageAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, stageAttrib);
	    				previewCImage.replaceAttribute(stageAttrib);
	    				RxLogWriter.writeLogMsg("Old stageAttrib (stagedate) updated", true);
	    			}
	    		}
			} catch (RemoteException e) {
				e.printStackTrace(System.out);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * The selection dialog's result is read through its getters in lookForEarlierSessionFiles, so
	 * this callback does nothing.
	 */
	@Override
	public void processPatientSelection(LinkedList<CPatient> patients) {
	}

}
