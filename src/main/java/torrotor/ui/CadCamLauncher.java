/*
 * Launches an external CAD/CAM application as a child process for the current patient and, after
 * it exits, stores the case folder it wrote in the imaging database. An entry point sets
 * m_runningMode. prepareProcessParams then finds the configured launch target and builds the
 * command line: patient folder name, data path, encrypted license code, startup mode and window
 * rectangle. It also runs the clean-and-rescue pass over leftover case folders. runProcess starts
 * the process on a worker thread behind a modal wait dialog. When the process ends, importContents
 * finds the scan folder, stores it as a zipped case image with its STL, PLY, PTS and summary
 * files, and writes caseinfo.txt so later runs can tell saved folders from unsaved ones. Instance
 * fields carry paths, scan id and original STL checksums between these steps, so the calls must
 * run in this order on one instance.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;

import belsatec.cloud.CloudTools;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.module.ImgCadCamModule;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.TxtEncrypter;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class CadCamLauncher 
{
	/**
	 * Modal wait dialog shown while the external process runs. The waiter thread in runProcess
	 * polls this field from another thread and starts the process only once the dialog is visible.
	 * importContents hides it when the saving dialog takes over.
	 */
	JDialog wait;
	/**
	 * Wait dialog for opening a saved case. onOpenRestoration hides it before launching and again
	 * in its finally block.
	 */
	JDialog m_waitOpening;
	/**
	 * Saving dialog created by the thread that importCadcamContents starts. importContents hides
	 * it once the case has been stored or judged unchanged.
	 */
	JDialog waitImport;
	/**
	 * Set by prepareProcessParams to the first launch target whose name equals L_TARGET_NAME.
	 * While it is null no process builder is made and the user is told the application is not
	 * configured.
	 */
	private LaunchTarget m_LaunchTarget;
	ImgCadCamModule m_CadCamModule;
	Img3DModule m_Module;
	IBaseProxy 		m_baseProxy;
	final static String L_TARGET_NAME = "PRESET_PLANCAD";
	IImagingProxy m_ImagingProxy;
	
	/**
	 * Name of the scan folder under the patient's restorations folder. Opening a saved case sets
	 * it from the case attribute or the zip name. For new sessions getCurrentPatientPathAndScanId
	 * fills it after the process exits. It also names the upload zip and the import-in-progress
	 * entry.
	 */
	String m_ScanId;
	/**
	 * Patient whose name and id are passed to the process, who owns the imported case, and who is
	 * written into caseinfo.txt.
	 */
	CPatient m_cpatient;
	CImage m_caseCimage;
	
	/**
	 * Child process handle, written by the waiter thread and read by the output-draining thread
	 * that the waiter starts.
	 */
	Process process = null;
	/**
	 * Patients root plus the current person id, so a root ending in "patients" and id 42 give
	 * ".../patients/42". It is set and created in prepareProcessParams and passed as the data
	 * path.
	 */
	String m_patientIdPath;
	String m_patientName;   // patient folder name, may differ from the base name if the CAD/CAM application created another folder
	String m_basePatientName;  // uppercase base name of the patient
	
	/**
	 * Cleared by prepareProcessParams when there is no license code or no launch target.
	 * runProcess then only releases the licenses and clears the running flag instead of starting
	 * anything.
	 */
	boolean ableTolaunch = true;
	
	final static String RESTORATIONS = "restorations";
	final static String PINFOPATH = "pinfopath";
	final static String STL_FOLDER = "stl";
	final static String STL_SUFFIX = "stl";
	final static String PLY_SUFFIX = "ply";
	final static String PTS_SUFFIX = "pts";
	final static String SUMMARY_FILE = "summary.xml";
	final static String CADCAM_TEMP = "CadCamTemp";
	/**
	 * Relative locations of the fixed model files inside a scan folder. Each starts with the
	 * platform separator so it can be appended straight to a scan folder path.
	 */
	final static String BITE_STL_PATH = FileTools.getFileSeparator() + "bite" + FileTools.getFileSeparator() + "model.stl";
	final static String BITE_SELECTION_STL_PATH = FileTools.getFileSeparator() + "bite_selection" + FileTools.getFileSeparator() + "model.stl";
	final static String BUCCAL_STL_PATH = FileTools.getFileSeparator() + "buccal" + FileTools.getFileSeparator() + "model.stl";
	final static String OPPOSING_STL_PATH = FileTools.getFileSeparator() + "opposing" + FileTools.getFileSeparator() + "model.stl";
	final static String PREOP_STL_PATH = FileTools.getFileSeparator() + "preop" + FileTools.getFileSeparator() + "model.stl";
	final static String PREP_STL_PATH = FileTools.getFileSeparator() + "prep" + FileTools.getFileSeparator() + "model.stl";
	final static String INVENTORY_TXT_PATH = FileTools.getFileSeparator() + "inventory.txt";
	
	/**
	 * Checksums of the fixed model files, taken when a saved case is opened. getMd5ForFile leaves
	 * an empty string for a missing file.
	 */
	String bite_stl_md5 = "";
	String bite_selection_stl_md5 = "";
	String buccal_stl_md5 = "";
	String opposing_stl_md5 = "";
	String preop_stl_md5 = "";
	String prep_stl_md5 = "";
	
	/**
	 * Holds one of the RUN_MODE values once an entry point has run. It picks the startup mode
	 * argument, decides whether anything is imported after exit, and decides how a changed case is
	 * detected.
	 */
	int m_runningMode = 0;
	static final int RUN_MODE_NEW = 1;
	static final int RUN_MODE_NEW_FROM_LIST = 2;
	static final int RUN_MODE_NEW_FROM_FILE = 3;
	static final int RUN_MODE_EXISTING = 4;
	static final int RUN_MODE_SETTINGS = 5;
	
	/**
	 * Original STL images of the opened case, keyed by lower-case file name such as "prep.stl".
	 * Only onOpenRestoration builds it, so it is null for new sessions and importSTLdir then
	 * treats every STL as new.
	 */
	HashMap<String, ExistingStlFile> m_origStlFiles;
	
	/**
	 * Together with the scan flag below, chooses the license code in prepareProcessParams; with
	 * neither flag set, only the settings mode can launch.
	 */
	boolean m_designLicensed = false;
	boolean m_scanLicensed = false;
	
	//variables for the case model imports
	private String m_modelPrepSTL;
	/**
	 * With the prep path above, these are the model files handed to onRunCadCam. After a new
	 * session started with an -originals=true token, importContents imports them into the case as
	 * Prep (type 6) and Opposing (type 4).
	 */
	private String m_modelOpposingSTL;
	
	/**
	 * Set when the command line carries -originals=true. It also stops the upload thread from
	 * re-importing STLs that appear after the upload.
	 */
	boolean m_importOrigPrepAndOpposing = false;
	/**
	 * Wall-clock time taken just before an opened case is launched. Files outside pinfopath
	 * modified later make importContents treat the case as changed.
	 */
	long 	m_timeOfCaseOpening = 0;
	
	/**
	 * Line prefixes of caseinfo.txt. Each value is the text after the last '|', so "scan_id|1234"
	 * yields "1234".
	 */
	static final String INFO_TIMESTAMP 			= "timestamp|";
	static final String INFO_CASE_OPEN_TIME 	= "caseopen_time|";
	static final String INFO_SCAN_ID 			= "scan_id|";
	static final String INFO_CASE_IMAGE_ID 		= "case_image_id|";
	static final String INFO_FIRSTNAME 			= "first_name|";
	static final String INFO_LASTNAME 			= "last_name|";
	static final String INFO_PATIENT_ID 		= "patient_id|";
	
	/**
	 * Set by a -removescans=true token. CleanAndRescue then marks the current patient's other
	 * saved scans as deletable.
	 */
	boolean m_removeOtherScans = false;

	private static int PID_USAGE = 2;
	
	/**
	 * Snapshot, taken just before launch, mapping every patient-name folder under m_patientIdPath
	 * to its scan folders. getCurrentPatientPathAndScanId compares against it to find what the
	 * process created.
	 */
	private HashMap<File, LinkedList<File>> m_initialFolderData;
	
	/**
	 * Keeps the collaborators and license flags. The imaging proxy is fetched from the module's
	 * application once here and reused for case image lookups during rescue.
	 */
	public CadCamLauncher(ImgCadCamModule CadCamModule, Img3DModule Module, IBaseProxy baseProxy, CPatient cpatient,boolean designLicensed, boolean scanLicensed )
	{
		m_CadCamModule = CadCamModule;
		m_Module = Module;
		m_baseProxy = baseProxy;
		m_cpatient = cpatient;
		m_ImagingProxy = m_Module.m_App.getImagingProxy();
		m_designLicensed = designLicensed;
		m_scanLicensed = scanLicensed;
	}
	
	public void onRunCadCam()
	{
		onRunCadCam(null, null);
	}
	
	/**
	 * Starts a new case. The two model paths reach the command line only if both name existing
	 * files, and they are kept for the optional import of originals after exit.
	 */
	public void onRunCadCam(String prepSTL, String opposingSTL)
	{
		m_runningMode = RUN_MODE_NEW;
		m_modelPrepSTL = prepSTL;
		m_modelOpposingSTL = opposingSTL;
		ProcessBuilder pb = prepareProcessParams(prepSTL, opposingSTL);
		runProcess(pb);
	}

	/**
	 * Starts a new case with the import startup mode instead of "new"; no model files are passed.
	 */
	public void onRunCadCamImport3M()
	{
		m_runningMode = RUN_MODE_NEW;
		ProcessBuilder pb = prepareProcessParams(null, null , true);
		runProcess(pb);
	}

	/**
	 * Opens the application's settings. Without any license flag the full license code is still
	 * used, and nothing is imported after the process ends.
	 */
	public void onRunSettings() 
	{
		m_runningMode = RUN_MODE_SETTINGS;
		ProcessBuilder pb = prepareProcessParams(null, null);
		runProcess(pb);
	}
	
	/**
	 * Opens a saved case. It maps the case's STL images by name and derives the scan id. It reuses
	 * the local scan folder if its caseinfo timestamp is not older than the server's; otherwise it
	 * downloads and unzips the case zip. It then records checksums and the opening time and
	 * launches. A case without an original attachment name is left alone. Other failures release
	 * the licenses and clear the running flag.
	 */
	public void onOpenRestoration(final CImage caseCImage, final ArrayList<CImage> stlCimages)
	{
		m_origStlFiles = new HashMap<String, CadCamLauncher.ExistingStlFile>();
		m_runningMode = RUN_MODE_EXISTING;

		m_caseCimage = caseCImage;
		setOriginalStlImages(stlCimages);
		
		RxLogWriter.writeLogMsg("Opening existing restoration...");
		
		// Stays 0 when the case has no timestamp attribute, and a server value of 0 forces a fresh
		// download below.
		long serverTimestamp = 0;
		
		ImageAttrib timestampAttrib = caseCImage.getAttrib(CImage.AT_CADCAM_CASE_TIMESTAMP);
		if(timestampAttrib != null)
		{
			serverTimestamp = Long.parseLong(timestampAttrib.getStringValue());
		}
		
		ImageAttrib zipNameAttrib = caseCImage.getAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
		if(zipNameAttrib != null)
		{
			// wait dialog for opening the case
	        new Thread()
	        {
	          public void run()
	          {
					ToolTipManager.sharedInstance().setEnabled(false);
					JOptionPane notd = new JOptionPane(ResImg3D.L_PLEASE_WAIT + "...", JOptionPane.INFORMATION_MESSAGE);
					m_waitOpening = notd.createDialog(m_Module,ResImg3D.MSG_OPENING_CADCAM_CASE + "...");
					m_waitOpening.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					removeDialogButtons(notd);
					m_waitOpening.setModal(true);
					m_waitOpening.setVisible(true);
					ToolTipManager.sharedInstance().setEnabled(true);
	          }
	        };

			// Only the file name of the stored zip name is kept, so "cases/1234.zip" becomes
			// "1234.zip". It names the temporary zip and may supply the scan id.
			String zipFileName = zipNameAttrib.getStringValue();
			if (zipFileName.contains("/")||zipFileName.contains("\\"))
			{
				try
				{
					File zipFile = new File(zipFileName.replace("/",FileTools.getFileSeparator()).replace("\\",FileTools.getFileSeparator()));
					zipFileName = zipFile.getName();
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
				}
				
			}
			
			ImageAttrib scanIdAttrib = caseCImage.getAttrib(CImage.AT_CADCAM_SCAN_ID);
			if(scanIdAttrib != null && scanIdAttrib.getStringValue() != null)
			{
				m_ScanId = scanIdAttrib.getStringValue();
			}
			else
			{
				// Without a scan id attribute, the zip name minus its extension is used:
				// "1234.zip" gives "1234", and a name with no dot gives "-".
				int dot = zipFileName.lastIndexOf('.');
				m_ScanId = (dot >= 0) ? zipFileName.substring(0, dot) : "-";
			}
			
			RxLogWriter.writeLogMsg("Existing scan_id: " + m_ScanId);
			
			// A case whose upload thread is still registered for this scan id is not opened, since
			// its local folder is still being zipped and re-checked.
			if(m_CadCamModule.isImportInProcess(m_ScanId))
			{
				JOptionPane.showMessageDialog(m_Module,ResImg3D.MSG_CADCAM_IMPORT_UNFINISHED,ResApp.T_CADCAM,JOptionPane.INFORMATION_MESSAGE);
				m_CadCamModule.releaseLicenses();
				m_CadCamModule.setCadcamProcessRunning(false);
				return;
			}
			
			// Must run before the paths below are built, because it sets m_patientIdPath and
			// m_patientName and creates the patient id folder. If it returns before naming the
			// patient, m_patientName stays null and only a log line follows.
			ProcessBuilder pb = prepareProcessParams(null, null);
			
			String zipFullPath = null;

			File scanDir = null;
			try
			{
				if(m_patientName != null)
				{
					// Defaults to downloading; only a local scan folder with a readable
					// caseinfo.txt can switch to reusing it.
					boolean fetchFromServer = true;
					
					String patRestorationsPath = m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator();
					String scanPath = patRestorationsPath + m_ScanId;
					scanDir = new File(scanPath);
					if(scanDir != null && scanDir.isDirectory())
					{
						String caseinfoPath = scanPath + FileTools.getFileSeparator() + "pinfopath" + FileTools.getFileSeparator() + "caseinfo.txt";
						File caseinfo = new File(caseinfoPath);
						
						if(caseinfo != null && caseinfo.isFile())
						{
							LinkedList<String> caseInfoLines = new LinkedList<String>();
							try
							{
								caseInfoLines = FileTools.readTextFile(caseinfo, false);
							}
							catch(Exception e1)
							{
								System.out.println("Failed to read caseinfo txt file: " + e1.getMessage());
							}

							if(caseInfoLines != null && caseInfoLines.size() > 0)
							{
								long localTimestamp = 0;
								for(String line:caseInfoLines)
								{
									if(line.contains(INFO_TIMESTAMP))
									{
										String[] parts = line.split("\\|");
										try
										{
											if(parts.length > 0)
											{
												localTimestamp = Long.parseLong(parts[parts.length -1]);
											}
										}
										catch(Exception e)
										{
											System.out.println("failed to parse timestamp: " + e.getMessage());
										}
										break;
									}
								}
								// Server 5000 with local 5000 reuses the folder, and server 5000
								// with local 4000 downloads. A server value of 0 always downloads.
								// A caseinfo without a timestamp line leaves local at 0, so it
								// downloads whenever the server value is positive.
								fetchFromServer = (serverTimestamp == 0 || localTimestamp < serverTimestamp);
								
								// The stale scan folder is removed first so the unzipped case does
								// not mix with old files.
								if(fetchFromServer)
								{
									//delete existing folder:
									if(!FileTools.deleteAllFiles(scanDir))
			        				{
										System.out.println("FAILED to delete Cad Cam case folder contents at " + scanDir.getAbsolutePath());
			        				}
			        				
			        				if(scanDir.exists() && !scanDir.delete())
			        				{
			        					System.out.println("FAILED to delete Cad Cam case folder at " + scanDir.getAbsolutePath());
			        				}
								}
							}
						}
					}
					
					if(fetchFromServer)
					{
						RxLogWriter.writeLogMsg("Get and unzip the case zip from server");
						
						boolean dataOpenSuccessful = false;
						byte[] data = null;
						try
						{
							data = m_Module.m_App.getImagingProxy().getOrigImageData(caseCImage);
						}
						catch(Exception ex)
						{
							ex.printStackTrace(System.out);
						}

						// The zip goes to the temp directory and is unzipped into the restorations
						// folder, which is created if missing. The finally block deletes the zip.
						zipFullPath = FileTools.getTempDir() + zipFileName;
						if(data != null && data.length > 0)
						{
							try
							{
								FileTools.writeByteArr(zipFullPath, data, false);
								dataOpenSuccessful = true;
								
								File unzipPathFile = new File(patRestorationsPath);
								if(!unzipPathFile.exists())
								{
									unzipPathFile.mkdirs();
								}
								FileTools.unZipFile(zipFullPath, patRestorationsPath);
							}
							catch (IOException e1)
							{
								e1.printStackTrace(System.out);
							}
							catch(Exception e1)
							{
								e1.printStackTrace(System.out);
							}
						}
						else
						{
							RxLogWriter.writeLogMsg("PlanCAD data was empty!");
						}

						// Success here means the zip bytes were written; a failure while unzipping
						// is only printed. An empty or missing download aborts the open with a
						// message.
						if(!dataOpenSuccessful)
						{
							JOptionPane.showMessageDialog(m_Module,ResImg3D.MSG_FAILED_TO_OPEN_CASE,ResApp.T_CADCAM,JOptionPane.ERROR_MESSAGE);
							m_CadCamModule.releaseLicenses();
							m_CadCamModule.setCadcamProcessRunning(false);
							RxLogWriter.writeLogMsg("Failed to open scan " + m_ScanId);
							return;
						}
					}
					else
					{
						RxLogWriter.writeLogMsg("Using the case files in local path, no need for fetching zip from server");
					}
					
					// In existing mode this only checks that the patient and scan folders exist;
					// it changes neither m_ScanId nor m_patientName.
					getCurrentPatientPathAndScanId();
					
					String fpathpar = scanPath;
					String bite_filename = fpathpar+BITE_STL_PATH;
					String bite_selection_filename = fpathpar+BITE_SELECTION_STL_PATH;
					String buccal_filename = fpathpar+BUCCAL_STL_PATH;
					String opposing_filename = fpathpar+OPPOSING_STL_PATH;
					String preop_filename = fpathpar+PREOP_STL_PATH;
					String prep_filename = fpathpar+PREP_STL_PATH;
					
					// Baseline checksums of the fixed model files of the scan; missing files give
					// empty strings.
					bite_stl_md5 			= getMd5ForFile(bite_filename);
					bite_selection_stl_md5 	= getMd5ForFile(bite_selection_filename);
					buccal_stl_md5 			= getMd5ForFile(buccal_filename);
					opposing_stl_md5 		= getMd5ForFile(opposing_filename);
					preop_stl_md5 			= getMd5ForFile(preop_filename);
					prep_stl_md5 			= getMd5ForFile(prep_filename);
					
					File stlFolder = new File(fpathpar + FileTools.getFileSeparator() + STL_FOLDER);
					// Each map entry that matches an STL file of the scan's stl folder by
					// lower-case name gets that file's local path and current checksum, which
					// importStl later compares.
					if(stlFolder.isDirectory())
					{
						List<File> stlFiles = FileTools.findFilesFromFolder(stlFolder, STL_SUFFIX);
						for(File stlFile : stlFiles)
						{
							ExistingStlFile extStlFile = m_origStlFiles.get(stlFile.getName().toLowerCase());
							
							RxLogWriter.writeLogMsg("ExistingStlFile entry found, updating file path and checksum");
							if(extStlFile == null)
							{
								extStlFile = new ExistingStlFile();									
							}
							
							extStlFile.setStlFilePath(stlFile.getAbsolutePath());
							String md5 = getMd5ForFile(stlFile);
							extStlFile.setOrigStlMd5(md5);
						}
					}

					// The case's stored pinfo.txt is copied up into the patient folder.
					// importCadcamContents later copies the patient-level file back into
					// pinfopath.
					String pinfoPathSrc = fpathpar + FileTools.getFileSeparator() + PINFOPATH + FileTools.getFileSeparator() + "pinfo.txt";
					File pinfoTxtSrc = new File(pinfoPathSrc);
					String pinfoPathTrgt = m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator() + "pinfo.txt";
					File pinfoTxtTrgt = new File(pinfoPathTrgt);

					if(pinfoTxtSrc != null && pinfoTxtSrc.isFile())
					{
						try
						{
							FileTools.copyFile(pinfoTxtSrc, pinfoTxtTrgt);
						}
						catch(Exception e)
						{
							e.printStackTrace(System.out);
						}
					}
					// Writes the opening time into caseinfo.txt; the -1 server timestamp tells
					// updateCaseInfoFile to keep the stored one. While this open time is present,
					// CleanAndRescue treats files modified after it as unsaved work.
					m_timeOfCaseOpening = new Date().getTime();
					updateCaseInfoFile(fpathpar, m_ScanId, caseCImage.getImageID(), -1, m_timeOfCaseOpening, m_cpatient);
					
					if(m_waitOpening != null && m_waitOpening.isVisible())
					{
						m_waitOpening.setVisible(false);  // Dialog is ended here
					}
					// Starts the wait dialog and waiter threads and returns at once. The import
					// happens on the waiter thread after the process exits.
					runProcess(pb);
				}
				else
				{
					RxLogWriter.writeLogMsg("FAILED to open existing CAD/CAM case, patient_name not valid");
				}
			}
			catch(Exception e)
			{
				RxLogWriter.writeLogMsg("FAILED to open existing CAD/CAM case or run the process: " + e.getMessage());
				e.printStackTrace(System.out);
				m_CadCamModule.releaseLicenses();
				m_CadCamModule.setCadcamProcessRunning(false);
			}
			finally
			{
				// Runs on every path, so the open dialog is hidden and the temporary zip removed
				// even after an early return or an exception.
				if(m_waitOpening != null && m_waitOpening.isVisible())
				{
					m_waitOpening.setVisible(false);  // make sure the dialog is closed
				}
				
				if(zipFullPath != null)
				{
					File zipFile = new File(zipFullPath);
					if(zipFile.isFile() && !zipFile.delete())
					{
						System.out.println("Failed to delete temporary zip file " + zipFullPath);
					}
				}
			}
		}
	}
	
	/**
	 * Requires m_origStlFiles to be created by the caller. Each STL image is keyed by the
	 * lower-case base name of its original file name, so "models/Prep.stl" becomes "prep.stl".
	 * Images with no name are skipped, and a later duplicate name replaces the earlier entry.
	 */
	private void setOriginalStlImages(final ArrayList<CImage> stlCimages)
	{
		for(CImage cimage : stlCimages)
		{
			String stlName = cimage.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
			if(stlName != null && (stlName.contains("/") || stlName.contains("\\")))
			{
				try
				{
					File stlFile = new File(stlName);
					stlName = (stlFile.getName() != null) ? stlFile.getName() : stlName;
				}
				catch(Exception e)
				{
					RxLogWriter.writeLogMsg("FAILED to parse original stl name for '" + stlName + "' : " + e.getMessage());
				}
			}
			
			if(stlName != null && !stlName.isEmpty())
			{
				String expectedStlName = stlName.toLowerCase();
				ExistingStlFile extStlFile = new ExistingStlFile(cimage, stlName);
				m_origStlFiles.put(expectedStlName, extStlFile);				
			}
		}
	}
	
	private String getMd5ForFile(String filePath)
	{
		File file = new File(filePath);
		return getMd5ForFile(file);
	}
	
	/**
	 * Returns the file's checksum, or an empty string when the file is missing or checksumming
	 * fails. Callers compare these strings, so a missing file never matches the stored checksum of
	 * a real file.
	 */
	private static String getMd5ForFile(File file)
	{
		String fileMD5 = "";
		
		try
		{
			if(file != null && file.isFile())
			{
				fileMD5 = FileTools.getMD5Checksum(file);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}

		return fileMD5;
	}

	/**
	 * Normal launches; only the import variant passes true.
	 */
	private ProcessBuilder prepareProcessParams(String prepSTL, String opposingSTL)
	{
		return prepareProcessParams(prepSTL, opposingSTL, false);
	}

	/**
	 * Builds the child process command and does the pre-launch housekeeping. It finds the launch
	 * target, picks and encrypts the license code, and passes the configured tokens through. It
	 * derives the patient folder name and data path, then adds mode, case, model, window and
	 * tooth-numbering arguments. Finally it maximizes the main frame and runs CleanAndRescue. It
	 * returns null when no license code applies, clearing ableTolaunch, and also when no launch
	 * target is configured.
	 */
	private ProcessBuilder prepareProcessParams(String prepSTL, String opposingSTL, boolean import3mTtLaunch) 
	{
		ProcessBuilder pb = null;
        
        LinkedList<String> args = new LinkedList<String>();

		//find the PlanCAD launch target
		LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_Module.m_App.getBaseProxy(), 0);
		
		// The first target with the wanted name is used. A target found by an earlier call stays
		// in the field even if none matches now.
		for(LaunchTarget t : targets) 
		{
			if (L_TARGET_NAME.equals(t.getName())) 
			{
				m_LaunchTarget = t;
				break;
			}
		}
		
		if(m_LaunchTarget != null) 
		{
			String fileName = null;
	        LinkedList<String> altFiles = null;
			
					String PASS_PHRASE = "<16-BYTE-AESKEY>";
					
					Calendar today = Calendar.getInstance();

					// Day and month are padded to two digits below, so day 5 and month 3 become
					// "0503". The four-digit year and the license code follow, and that string is
					// what gets encrypted.
					String currentDayOfMonth = "" + today.get(Calendar.DAY_OF_MONTH);
					String currentMonth = "" + (today.get(Calendar.MONTH)+1);  // January is 0
					String currentYear = "" + today.get(Calendar.YEAR);

					//license string depends on the licensed features
					String licenseString = "";
					// Both flags give the full code, and design or scan alone give their own
					// codes. With neither flag, the full code is used only in settings mode;
					// otherwise the code stays empty and the launch is refused.
					if(m_designLicensed)
					{
						if(m_scanLicensed)
						{
							licenseString = "ROMESCDE";
						}
						else
						{
							licenseString = "ROMEDSGN";
						}
					}
					else if(m_scanLicensed)
					{
						licenseString = "ROMESCAN";
					}
					else if(m_runningMode == RUN_MODE_SETTINGS)
					{
						//settings mode uses the full license
						licenseString = "ROMESCDE";
					}

					// An empty code clears ableTolaunch and returns null; runProcess then releases
					// the licenses.
					if(licenseString.isEmpty() || licenseString.length() < 2)
					{
						RxLogWriter.writeLogMsg("CAD/CAM module was not licensed (or all licenses in use)");
						ableTolaunch = false;
						return null;
					}
					
					String currDateDateString = "";
					
					currDateDateString += (currentDayOfMonth.length() < 2)?"0"+currentDayOfMonth:currentDayOfMonth;
					currDateDateString += (currentMonth.length() < 2)?"0"+currentMonth:currentMonth;
					
					currDateDateString += currentYear;
					
					currDateDateString += licenseString;
					
					String encryptedPw = "";
					
					try
					{
						// The date-and-code string is encrypted with TxtEncrypter's AES helper
						// using the bytes of PASS_PHRASE. A failure is printed, and encryptedPw
						// stays as initialized.
						encryptedPw = TxtEncrypter.encryptUsingAES(PASS_PHRASE.getBytes("UTF-8"), currDateDateString.getBytes("UTF-8"));
					} 
					catch (UnsupportedEncodingException e2)
					{
						e2.printStackTrace(System.out);
					}
					catch(Exception e)
					{
						e.printStackTrace(System.out);
					}
					
					String cmdLine = m_LaunchTarget.getCommandLine();
					
					String path = m_LaunchTarget.getPath();
					
					// Surrounding quotes are stripped so the path works with File. The
					// executable's parent folder becomes the process working directory.
					if(path.startsWith("\""))
					{
						path = path.substring(1, path.length());
					}
					if(path.endsWith("\""))
					{
						path = path.substring(0, path.length()-1);
					}
					
					File exef = new File(path);
					File directory = null; 
					directory = exef.getParentFile();
					
					 // The executable path is the first argument; accepted tokens from the
					 // target's command line follow it.
					 args.add(path);
					 
					 RxLogWriter.writeLogMsg("Launching!!: " + cmdLine);
					 
					Scanner sc = new Scanner(cmdLine);
			        // Each token is either a double-quoted run, returned with its quotes, or a run
			        // of non-space characters, so -a "b c" d yields -a, "b c" and d. findInLine
			        // stops at the first line end.
			        Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
					
			        String token;
		            boolean waspath = false;
			        
			        
			        String patientsPath = FileTools.getTempDir() + CADCAM_TEMP + FileTools.getFileSeparator() + "patients";	
			        
			        boolean useRect = true;
			        
			        
			        while((token = sc.findInLine(pattern)) != null) 
			        {
		        		// Tokens are matched by lower-case substring. -pdpath=... replaces the
		        		// patients root with the text between the first and second '='.
		        		// -patientname, -rect=full, -originals=true and -removescans=true only log
		        		// or set flags, and %O is dropped. None of these reaches the child; every
		        		// other token is passed through unchanged.
		        		if(token.toLowerCase().contains("-pdpath"))
		        		{
		        			String[] tokenParts = token.split("=");
		        			if(tokenParts != null && tokenParts.length > 1)
		        			{
		        				patientsPath = tokenParts[1];
		        			}
		        		}
		        		else if(token.toLowerCase().contains("-patientname"))
		        		{
		        			System.out.println("Setting \"-patientname\" in command line params NOT supported");
		        		}
		        		else if(token.toLowerCase().contains("-rect=full"))
		        		{
		        			System.out.println("Setting \"-rect=full\" detected -> disabling -rect settings from process commands");
		        			useRect = false;
		        		}
						else if (token.toLowerCase().contains("-originals=true"))
						{
							System.out.println("-originals: Importing original prep and opposing in case of '3D Model Import' case");
							m_importOrigPrepAndOpposing = true;
						}
						else if(token.toLowerCase().contains("-removescans=true"))
						{
							System.out.println("-m_removeOtherScans: Remove scans");
							m_removeOtherScans = true;
						}
						else if(!token.toUpperCase().equals("%O"))
						{
							args.add(token);
						}
					}
			        
			        //m_basePatientName without extra paths
			        if(m_cpatient.getLastName() != null)
			        {
			        	// Builds "LAST FIRST" in upper case, so last "Smith" and first "Ann" give
			        	// "SMITH ANN". A missing first name leaves a trailing space that later
			        	// trimming removes.
			        	m_basePatientName = m_cpatient.getLastName().toUpperCase().trim() + " " ;
			        }
			        if(m_cpatient.getFirstName() != null)
			        {
			        	m_basePatientName += m_cpatient.getFirstName().toUpperCase().trim() ;
			        }		
			        
			        // A blank name becomes "name_not_found" before the character cleanup.
			        if(m_basePatientName.trim().length() < 1)
			        {
			        	m_basePatientName = "name_not_found";
			        }
			        
			        //ä ö å ü  Ä Ö Å Ü
			        m_basePatientName = m_basePatientName.replace("\u00e4", "a").replace("\u00f6", "o").replace("\u00e5", "a").replace("\u00fc", "u")
			        									.replace("\u00c4", "A").replace("\u00d6", "O").replace("\u00c5", "A").replace("\u00dc", "U");
			        
			        // The listed accented vowels are first mapped to plain letters, then every
			        // remaining non-ASCII character is dropped, so "MÄKI" becomes "MAKI". The
			        // default-charset round trip that follows leaves pure ASCII unchanged.
			        m_basePatientName = m_basePatientName.replaceAll("[^\\x00-\\x7F]", "");
			        m_basePatientName = new String(m_basePatientName.getBytes()).trim();
			        
			        //all non-essential characters are removed
			        m_basePatientName = validateAllowedChars(m_basePatientName);
			        
			        // The folder name starts equal to the base name. After exit,
			        // getCurrentPatientPathAndScanId may switch it to another folder the process
			        // created for the same patient.
			        m_patientName = m_basePatientName;
			        
			        // Sent in the quoted form "-patientname='SMITH ANN'", like the other added
			        // options.
			        args.add("\"-patientname='" + m_patientName + "'\"");
			        
			        
			        
			        if(patientsPath == null || patientsPath.length() < 1)
			        {			        	
			        	JOptionPane.showMessageDialog(m_Module, 
										"Edit PRESET_PLANCAD settings in Local Settings - External Applications"
										, "Set -datapath Parameter In Scan Command"
										, JOptionPane.ERROR_MESSAGE);
			        	return null;
			        }
			        
			        if(patientsPath.startsWith("\""))
					{
			        	patientsPath = patientsPath.substring(1, patientsPath.length());
					}
			        if(patientsPath.endsWith("\""))
					{
			        	patientsPath = patientsPath.substring(0, patientsPath.length()-1);
					}
			        
			        // The current patient's person id names the per-patient folder. A separator is
			        // inserted only when the root lacks a trailing one.
			        String dispId = Integer.toString(m_Module.m_App.getCurrentPatient().getPersonID());
			        
			        m_patientIdPath = patientsPath + (patientsPath.endsWith(FileTools.getFileSeparator())?"":FileTools.getFileSeparator()) + dispId;
                    
                    // Created up front so both the process and the folder snapshot find it.
                    File newCasePath = new File(m_patientIdPath);
                    if(!newCasePath.exists())
                    	newCasePath.mkdirs();
			        
			        args.add("\""+"-datapath='" + m_patientIdPath+"'"+"\"");
							
							args.add("\""+"-license='"+encryptedPw+"'"+"\"");
							
							
							String startupMode = "";
							
							// Existing cases start with "open", settings with "settings", and
							// every other mode with "new"; the import flag overrides all of them.
							switch(m_runningMode)
							{
							case RUN_MODE_EXISTING:
								startupMode = "open";
								break;
							case RUN_MODE_SETTINGS:
								startupMode = "settings";
								break;
							default:
								startupMode = "new";
								break;
							}

							if (import3mTtLaunch)
							{
								startupMode = "import_3m";
							}
							
							args.add("\""+"-startupmode='"+startupMode+"'"+"\"");	
							
							args.add("\""+"-mode='planmeca'"+"\"");			

							// Set only when a saved case is being opened or an earlier session on
							// this launcher left it; it is then passed as the case timestamp
							// option.
							if(m_ScanId != null && !m_ScanId.isEmpty())
							{
								args.add("\""+"-casetimestamp='"+m_ScanId+"'"+"\"");			
							}
							
							// Model paths are passed only when both are non-empty and both files
							// exist; otherwise neither is sent.
							if(prepSTL != null && !prepSTL.isEmpty() && opposingSTL != null && !opposingSTL.isEmpty() && 
									new File(opposingSTL).isFile() && new File(prepSTL).isFile())
							{
								args.add("\""+"-prepSTL='"+prepSTL+"'"+"\"");
								args.add("\""+"-opposingSTL='"+opposingSTL+"'"+"\"");
							}
						
						 int yDiff = 57;
						 // The main frame is maximized before launch; the child window rectangle
						 // below is derived from the screen size.
						 m_Module.m_App.getMainFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
						
						 if(useRect)
						 {
							 // The rectangle starts at x 0, y 57 with the screen width and the
							 // screen height minus 57, raised to at least 1920 by 1000. A
							 // 1920x1080 screen gives "-rect='0,57,1920,1023'", and a 1366x768
							 // screen gives "-rect='0,57,1920,1000'".
							 Dimension scrd = UITools.getScreenSize(m_Module.m_App.getMainFrame());
							 
							 int windowX = 0;
							 int windowY = 0;
							 
							 int finalY = windowY + yDiff; 
							 
							 int width = (int)scrd.getWidth();
							 int height = (int)scrd.getHeight();  
							 
							 int finalHeight = height - yDiff;
							 
							 //CHECK FOR TOO SMALL SIZES
							 finalHeight = (finalHeight < 1000)?1000:finalHeight;
							 width = (width < 1920)?1920:width;
							 
							 String rectString = "\""+"-rect='"+ windowX +","+finalY+","+width+","+finalHeight+"'\"";
							 
							 RxLogWriter.writeLogMsg("Using rect setting: '" + rectString + "'");
							 
							 args.add(rectString);			
						 }
						
						
							//toothnumbersystem
							int defaultToothNumbering = RxSettings.getGN(100, 0);
							
							// Setting 100 equal to 1 selects "ada" numbering and any other value
							// "fdi". The same setting governs tooth-number conversion in case and
							// STL names.
							String toothNumberSystem = (defaultToothNumbering == 1)?"ada":"fdi";
			        	 	args.add("\""+"-toothnumbersystem='" + toothNumberSystem +"'"+"\"");
			        	 	
			        	 	// The command port is passed only when the module reports a positive
			        	 	// one.
			        	 	if(m_CadCamModule.getPlanScanCmdPort() > 0)
			        	 	{
			        	 		
			        	 		args.add("\""+"-cmdport='" + m_CadCamModule.getPlanScanCmdPort() +"'"+"\"");
			        	 	}
							
			        	 	RxLogWriter.writeLogMsg("new process builder:"+ directory);
							pb = new ProcessBuilder(args);
							
							ableTolaunch = true;
							
						
						File log = new File("log");

			        	// Merging stderr into stdout lets the single reader thread in runProcess
			        	// drain all output, so the child cannot block on a full pipe.
			        	pb.redirectErrorStream(true);

			        	// The child runs with the executable's folder as its working directory.
			        	pb.directory(directory);

						//rescuable case folder found -> modal dialogs are displayed asking for user actions for each rescuable folder
						
						CleanAndRescue cleanAndRescue = new CleanAndRescue(patientsPath, m_ScanId, dispId);
						// Runs synchronously before launch over every patient's local case
						// folders, skipping the scan being opened. Rescue dialogs appear now, one
						// per folder, and old folders are deleted on a background thread.
						cleanAndRescue.fillCleanAndRescueLists();
				
						ArrayList<UnsavedCaseObj> rescuableCaseFolders = cleanAndRescue.getRescuableCases();
						
						rescueUnsavedCaseFolders(rescuableCaseFolders);

						ArrayList<File> deletableCaseFolders = cleanAndRescue.getDeletableCases();
						
						removeUnusedCasefoldersFromLocal(deletableCaseFolders);
		}
		else 
		{
			ableTolaunch = false;
			JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
		}
		
		return pb;
		
	}

	/**
	 * Maps each patient-name folder under baseCasePath to the scan folders in its restorations
	 * folder at this moment. A patient folder without restorations maps to an empty list, and a
	 * missing base folder leaves the map empty.
	 */
	private void listInitialFolderContents(String baseCasePath, String patientName)
	{
		m_initialFolderData = new HashMap<File, LinkedList<File>>();

		File baseCaseDir = new File(baseCasePath);
		if(baseCaseDir != null && baseCaseDir.isDirectory())
		{
			File[] patiendDirs = baseCaseDir.listFiles();
			for(File patientDir : patiendDirs)
			{
				if(patientDir.isDirectory())
				{
					File patientRestorations = new File(patientDir.getAbsolutePath() + FileTools.getFileSeparator() + RESTORATIONS + FileTools.getFileSeparator());
					LinkedList<File> caseTimestampDirs = new LinkedList<File>();

					if(patientRestorations != null && patientRestorations.isDirectory())
					{
						File[] subDirs = patientRestorations.listFiles();
						for(File subDir : subDirs)
						{
							if(subDir.isDirectory())
							{
								caseTimestampDirs.add(subDir);
							}
						}
					}
					
					m_initialFolderData.put(patientDir, caseTimestampDirs);
				}
			}
		}
	}
	
	/**
	 * Offers to save leftover case folders found by CleanAndRescue. A folder without case metadata
	 * can be imported only when its patient id folder equals the current person id. A folder with
	 * metadata loads its original case image and looks the patient up by person id, then external
	 * id, then other id. It is imported only when the current patient matches. Each import adds
	 * the case to the list, rewrites caseinfo.txt without an open time and deletes the zip.
	 */
	private void rescueUnsavedCaseFolders(ArrayList<UnsavedCaseObj> rescuableCaseFolders)
	{
		if(rescuableCaseFolders != null && rescuableCaseFolders.size() > 0)
		{
			RxLogWriter.writeLogMsg("Possibly unsaved case folders found: " + rescuableCaseFolders.size());
			
			// Rescue zips are written under a separate "importing" folder of the temp case area.
			String zipFolderStr = FileTools.getTempDir() + FileTools.getFileSeparator() + CADCAM_TEMP + FileTools.getFileSeparator() + "importing";
			File zipFolder = new File(zipFolderStr);
			if(!zipFolder.isDirectory())
			{
				zipFolder.mkdirs();
			}
			
			CPatient currentPatient = m_Module.m_App.getCurrentPatient();
			
			String dispId_current = Integer.toString(currentPatient.getPersonID());
			
			int runningMode = RUN_MODE_NEW;
			
			for(UnsavedCaseObj scanFolderObj : rescuableCaseFolders)
			{
				CImage caseCImage = null;
				boolean importDone = false;
				LinkedList<CImage> importedSTLs = new LinkedList<CImage>();
				
				File scanIdDir = scanFolderObj.getScanIdPath();
				
				//parent folders are resolved from the scan folder upwards, each of them can be null
				File restorations = scanIdDir.getParentFile();
				File patientNameDir = null;
				File baseCaseDir = null;
				
				if(restorations != null)
				{
					patientNameDir = restorations.getParentFile();
				}
				
				if(patientNameDir != null)
				{
					baseCaseDir = patientNameDir.getParentFile();
				}			
				
				String fpathpar = scanIdDir.getAbsolutePath();
				
				String patientIdDirName  	= (baseCaseDir != null)? baseCaseDir.getName():"";
				String basePath 			= (baseCaseDir != null)? baseCaseDir.getAbsolutePath():null;
				
				String patientName 		= (patientNameDir != null)? patientNameDir.getName():null;
				String scanId 			= (scanIdDir != null && scanIdDir.isDirectory())? scanIdDir.getName():"";
				String zipFileStr 		= zipFolderStr + FileTools.getFileSeparator() + scanIdDir.getName() + ".zip";
				// Fetched per folder; it is 0 when the server cannot be reached.
				long serverTimestamp    = getServerTime();
				
				if(scanFolderObj.isNewCase)
				{
					// Compared as text with the current person id, so folder "42" matches person
					// 42 only.
					if(patientIdDirName.equalsIgnoreCase(dispId_current))
					{
						String htmlMessage = "<html>"
								+ "A new unsaved CAD/CAM case folder was found: " + scanIdDir.getAbsolutePath() + "<br />"
								+ ((patientNameDir != null)? "Patient name: " + patientNameDir.getName() + ". ":"")
								+ ((baseCaseDir != null)? "Patient id: " + baseCaseDir.getName() + ". ":"")
								+ "<br /><br />"
								+ "Select Yes to import the case to current patient.<br />"
								+ "To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case."
								+ "</html>";
						
						if(askForImport(htmlMessage))
						{
							// Passes no original STLs, so every STL is imported as new. With
							// importFileBytes true, the folder is zipped and uploaded in this
							// thread.
							caseCImage = importCadcamContents(m_Module, caseCImage, currentPatient, importedSTLs,
									fpathpar, null, basePath, patientName, scanId, zipFileStr, runningMode, null, serverTimestamp, true); 
							
							importDone = true;
						}
						else
						{
							RxLogWriter.writeLogMsg("User skipped import of unsaved cad/cam case");
						}
					}
					else
					{
						String htmlMessage = "<html>"
								+ "An unsaved CAD/CAM case folder was found: " + scanIdDir.getAbsolutePath() + "<br />"
								+ ((patientNameDir != null)? "Patient name: " + patientNameDir.getName() + ". ":"")
								+ ((baseCaseDir != null)? "Patient id: " + baseCaseDir.getName() + ". ":"")
								+ "<br /><br />"
								+ "The patient of the case seems to be different than the current patient and the case cannot be imported at the moment.<br />"
								+ "If you want to save the case in Romexis you must either open PlanCAD on specified patient or import the case folder manually via File > Import > Import CAD/CAM Case."
								+ "</html>";
						
						JOptionPane.showMessageDialog(m_Module, htmlMessage, "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
					}
				}
				else
				{
					runningMode = RUN_MODE_EXISTING;
					
					// Loads the saved case named in caseinfo.txt. On failure caseCImage stays
					// null, and the import below creates a new case instead.
					ImageInfo getImageInfo = new ImageInfo();
					getImageInfo.setImageID(scanFolderObj.getOrigImageId());
					
					try 
					{
						caseCImage = m_ImagingProxy.getCImage(getImageInfo, false, false);
					}
					catch (RemoteException e1)
					{
						e1.printStackTrace(System.out);
					} 
					catch (Exception e1)
					{
						e1.printStackTrace(System.out);
					}
					
					Person dbPerson = new Person();
					ArrayList<CPatient> patSearchResult = new ArrayList<CPatient>();
					
					try
					{
						dbPerson.setFirstName(scanFolderObj.getPatientFirstName());
						dbPerson.setLastName(scanFolderObj.getPatientLastName());
						
						// A non-numeric id makes parseInt throw. The result list then stays empty,
						// so the external and other id searches below still run.
						dbPerson.setPersonID(Integer.parseInt(scanFolderObj.getPatientPersonId()));
						
						patSearchResult = m_Module.m_App.getResourceProxy().selectCPatient(dbPerson, false, null);
					}
					catch (RemoteException e)
					{
						e.printStackTrace(System.out);
					} 
					catch (Exception e)
					{
						RxLogWriter.writeLogMsg("(rescueUnsavedCaseFolders) Failed to parse patient id from scan folder path data '" + scanFolderObj.getPatientPersonId() + "': " +  e.getMessage());
					}
					
					try
					{
						// Falls back to matching the stored id as external id, then as other id,
						// each time with the person id cleared.
						if(patSearchResult.isEmpty())
						{
							dbPerson.setPersonID(0);
							dbPerson.setExternalID(scanFolderObj.getPatientPersonId());
							patSearchResult = m_Module.m_App.getResourceProxy().selectCPatient(dbPerson, false, null);
							
							if(!patSearchResult.isEmpty())
							{
								RxLogWriter.writeLogMsg("(rescueUnsavedCaseFolders) Patient search results found with ext id '" + scanFolderObj.getPatientPersonId() + "'");	
							}
						}
						
						if(patSearchResult.isEmpty())
						{
							dbPerson.setExternalID("");
							dbPerson.setOtherID(scanFolderObj.getPatientPersonId());
							patSearchResult = m_Module.m_App.getResourceProxy().selectCPatient(dbPerson, false, null);
							
							if(!patSearchResult.isEmpty())
							{
								RxLogWriter.writeLogMsg("(rescueUnsavedCaseFolders) Patient search results found with other id '" + scanFolderObj.getPatientPersonId() + "'");	
							}
						}
					}
					catch(RemoteException e)
					{
						e.printStackTrace(System.out);
					}
					catch(Exception e)
					{
						e.printStackTrace(System.out);
					}
					
					CPatient oldCPatient = null;
					
					// With zero or several matches, the user may save only to the current patient,
					// and only if that patient is among the matches. With no matches the
					// different-patient message is shown.
					if(patSearchResult.size() != 1)
					{
							boolean currentPatientInList = false;
							for(CPatient pat : patSearchResult)
							{
								if(isSamePatient(currentPatient, pat))
								{
									currentPatientInList = true;
									break;
								}
							}
							
							if(currentPatientInList)
							{
								String htmlMessage = "<html>"
										+ "An unsaved CAD/CAM case folder was found: " + scanIdDir.getAbsolutePath() + "<br />"
										+ ((patientNameDir != null)? "Patient name: " + patientNameDir.getName() + ". ":"")
										+ ((baseCaseDir != null)? "Patient id: " + baseCaseDir.getName() + ". ":"")
										+ "<br /><br />"
										+ "Multible patients were found with these criteria.<br />"
										+ "Select Ok to save the case of current patient.<br />"
										+ "To save the case to another patient select No and re-open the case with the other patient.<br />"
										+ "You can import the case folder manually via File > Import > Import CAD/CAM Case."
										+ "</html>";
								
								if(askForImport(htmlMessage))
								{
									CImage importCImage = caseCImage;
									// Marks every original STL of the case for replacement, so the
									// rescued STLs replace them instead of being added beside
									// them.
									HashMap<String, ExistingStlFile> origStlFiles = getOrigStlsOfCase(importCImage, fpathpar);
									caseCImage = importCadcamContents(m_Module, importCImage, currentPatient, importedSTLs,
											fpathpar, null, basePath, patientName, scanIdDir.getName(), zipFileStr, runningMode, origStlFiles, serverTimestamp, true); 

									importDone = true;
								}
								else
								{
									RxLogWriter.writeLogMsg("User skipped import of unsaved cad/cam case");
								}
							}
							else
							{
								String htmlMessage = "<html>"
										+ "An unsaved CAD/CAM case folder was found: " + scanIdDir.getAbsolutePath() + "<br />"
										+ ((patientNameDir != null)? "Patient name: " + patientNameDir.getName() + ". ":"")
										+ ((baseCaseDir != null)? "Patient id: " + baseCaseDir.getName() + ". ":"")
										+ "<br /><br />"
										+ "The patient of the case seems to be different than the current patient and the case cannot be imported at the moment.<br />"
										+ "If you want to save the case in Romexis you must either open PlanCAD on specified patient or import the case folder manually via File > Import > Import CAD/CAM Case."
										+ "</html>";
								
								JOptionPane.showMessageDialog(m_Module, htmlMessage, "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
							}
					}
					else
					{
						// A single match is imported only when it is the current patient.
						CPatient patToImport = patSearchResult.get(0);

							if(isSamePatient(currentPatient, patToImport))
							{
								String htmlMessage = "<html>"
										+ "A modified but unsaved CAD/CAM case folder was found: " + scanIdDir.getAbsolutePath() + "<br />"
										+ ((patientNameDir != null)? "Patient name: " + patientNameDir.getName() + ". ":"")
										+ ((baseCaseDir != null)? "Patient id: " + baseCaseDir.getName() + ". ":"")
										+ "<br /><br />"
										+ "Select Yes to save the case of current patient.<br />"
										+ "To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case."
										+ "</html>";
								
								if(askForImport(htmlMessage))
								{
									CImage importCImage = caseCImage;
									HashMap<String, ExistingStlFile> origStlFiles = getOrigStlsOfCase(importCImage, fpathpar);
									caseCImage = importCadcamContents(m_Module, importCImage, currentPatient, importedSTLs,
											fpathpar, null, basePath, patientName, scanIdDir.getName(), zipFileStr, runningMode, origStlFiles, serverTimestamp, true); 

									importDone = true;
								}
								else
								{
									RxLogWriter.writeLogMsg("User skipped import of unsaved cad/cam case");
								}
							}
							else
							{
								String htmlMessage = "<html>"
										+ "A modified but unsaved CAD/CAM case folder was found: " + scanIdDir.getAbsolutePath() + "<br />"
										+ ((patientNameDir != null)? "Patient name: " + patientNameDir.getName() + ". ":"")
										+ ((baseCaseDir != null)? "Patient id: " + baseCaseDir.getName() + ". ":"")
										+ "<br /><br />"
										+ "The patient of the case seems to be different than the current patient and the case cannot be imported at the moment.<br />"
										+ "If you want to save the case in Romexis you must either open PlanCAD on specified patient or import the case folder manually via File > Import > Import CAD/CAM Case."
										+ "</html>";
								
								JOptionPane.showMessageDialog(m_Module, htmlMessage, "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
							}
					}
				}
				
				if(importDone)
				{
					if(caseCImage != null)
					{
						m_CadCamModule.addToCaseList(caseCImage, importedSTLs);
						// A server timestamp with an open time of 0 leaves out the caseopen_time
						// line, so CleanAndRescue no longer treats this folder as unsaved.
						updateCaseInfoFile(fpathpar, scanIdDir.getName(), caseCImage.getImageID(), serverTimestamp, 0, currentPatient);
						
						//remove extra patient name folders from the temp case folder
						if(runningMode == RUN_MODE_NEW)
						{
							// In new mode the scan is copied under this session's base patient
							// folder name, and a newer duplicate patient folder may be removed.
							removeExtraPatientDirs(basePath, patientName, m_basePatientName, runningMode, scanId, true);
						}
					}
					
					//delete the saved case zip
					File zipFileToDelete = (zipFileStr != null)? new File(zipFileStr):null;
					if(zipFileToDelete != null && zipFileToDelete.isFile() && !zipFileToDelete.delete())
					{
						RxLogWriter.writeLogMsg("FAILED to delete CAD/CAM temp case zip: " + zipFileToDelete.getAbsolutePath());
					}
					
					//show notification
					JOptionPane.showMessageDialog(m_Module,"CAD/CAM case folder was imported","CAD/CAM",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	/**
	 * Collects the STL images whose parent attribute points at the given case, by querying image
	 * infos of type 8, subtype 0 and loading each. It runs only when the scan has an stl folder.
	 * Names are reduced and lower-cased as in setOriginalStlImages. Any failure, including a null
	 * case image, returns the entries gathered so far.
	 */
	private HashMap<String, ExistingStlFile> getOrigStlsOfCase(CImage importCImage, String fpathpar)
	{
		HashMap<String, ExistingStlFile> origStls = new HashMap<String, ExistingStlFile>();
		
		try
		{
			File stlFolder = new File(fpathpar + FileTools.getFileSeparator() + STL_FOLDER);
			if(stlFolder.isDirectory())
			{
				FileTools.findFilesFromFolder(stlFolder, STL_SUFFIX);
				ImageInfo stlImageInfo = new ImageInfo();
				stlImageInfo.setImageType(8);
				stlImageInfo.setImageSubType(0);
				
				LinkedList<ImageInfo> stlImageInfos = m_Module.m_App.getImagingProxy().getImageInfos(stlImageInfo);
				CImage stlIm = null;
				for(ImageInfo stlImInfo : stlImageInfos)
				{
					stlIm = m_Module.m_App.getImagingProxy().getCImage(stlImInfo, false, false);
					if(stlIm != null)
					{
						ImageAttrib parentAttrib = stlIm.getAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
						if(parentAttrib != null)
						{
							int parentImageId = parentAttrib.getIntValue();
							
							if(parentImageId == importCImage.getImageID())
							{
								//add to orig stls
								String stlName = stlIm.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
								if(stlName != null && (stlName.contains("/") || stlName.contains("\\")))
								{
									try
									{
										File stlFile = new File(stlName);
										stlName = (stlFile.getName() != null) ? stlFile.getName() : stlName;
									}
									catch(Exception e)
									{
										RxLogWriter.writeLogMsg("FAILED to parse original stl name for '" + stlName + "' : " + e.getMessage());
									}
								}
								
								if(stlName != null && !stlName.isEmpty())
								{
									String expectedStlName = stlName.toLowerCase();
									ExistingStlFile extStlFile = new ExistingStlFile(stlIm, stlName);
									//placeholder md5 never matches, so the STL gets re-imported
									extStlFile.setOrigStlMd5("update");
									
									origStls.put(expectedStlName, extStlFile);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("Failed to determine original STLs of case: " + e.getMessage());
		}

		return origStls;
	}
	
	/**
	 * Only an explicit Yes returns true; No or closing the dialog returns false.
	 */
	private boolean askForImport(String message)
	{
		int opt = JOptionPane.showConfirmDialog(m_Module, message, ResApp.T_CADCAM, JOptionPane.YES_NO_OPTION);
		
		if(opt == JOptionPane.YES_OPTION)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only for the same person id and equal last and first names, compared case-sensitively.
	 * A missing name on either side gives false.
	 */
	private boolean isSamePatient(CPatient pat1, CPatient pat2)
	{
		String dispId_pat1 = Integer.toString(pat1.getPersonID());
		String dispId_pat2 = Integer.toString(pat2.getPersonID());
		
		if(dispId_pat1 != null && dispId_pat2 != null && dispId_pat1.equalsIgnoreCase(dispId_pat2) && 
		   pat1.getLastName() != null && pat2.getLastName() != null)
		{
			boolean isSame = pat1.getLastName().equals(pat2.getLastName());
			
			if(isSame && pat1.getFirstName() != null && pat2.getFirstName() != null)
			{
				return pat1.getFirstName().equals(pat2.getFirstName());
			}
		}
		
		return false;
	}
	
	/**
	 * Removes the listed punctuation, collapses whitespace runs to one space and trims, so
	 * "O'NEIL, ANN (JR.)" becomes "ONEIL ANN JR". A result that ends up empty becomes "noname".
	 */
	public static String validateAllowedChars(String nameStr)
	{
		//remove characters that are not allowed in the patient folder name
		nameStr = nameStr.replaceAll("[/\\*\\[\\]\\\\'\u00b4'\u2018<>|?\":(),.;]","");
		
		//replacing all spaces with one space for reducing use of unnessary double spaces
		nameStr = nameStr.replaceAll("\\s+", " ");
		
        nameStr=nameStr.trim();
        
        if(nameStr.isEmpty())
        {
        	nameStr = "noname";
        }
	  
        return nameStr;
	}
	
	

	/**
	 * Hides every button in the component tree so the wait dialogs cannot be dismissed. Combined
	 * with DO_NOTHING_ON_CLOSE, they close only when code hides them.
	 */
	private void removeDialogButtons(JComponent component)
	{
		  for(Component comp : component.getComponents())
		  {
		    if( comp instanceof JButton )
		    {
		      comp.setVisible( false );
		    }else if( ((JComponent)comp).getComponentCount() > 0)
		    {
		    	removeDialogButtons( (JComponent)comp );
		    }
		  }
	}
    
	
	/**
	 * Starts the prepared process. With a null builder or a cleared launch flag it only releases
	 * the licenses and clears the running flag. Otherwise it snapshots the patient folders and
	 * shows a modal wait dialog on its own thread. A waiter thread then starts the process, drains
	 * its output and waits for exit. After exit it releases the licenses, imports the results
	 * unless in settings mode, reports launch failures, clears the running flag and hides the
	 * dialog.
	 */
	private void runProcess(final ProcessBuilder pb)
	{
		if(pb == null)
		{
			RxLogWriter.writeLogMsg("ProcessBuilder was null, not able to launch CAD/CAM process...");

			m_CadCamModule.releaseLicenses();
			m_CadCamModule.setCadcamProcessRunning(false);
			return;
		}
		
		// The folder snapshot is taken before the process starts, so folders created during the
		// session can be told apart afterwards.
		if(ableTolaunch)
		{
			//listing existing files of current folder data
			listInitialFolderContents(m_patientIdPath, m_patientName);
			
			//make the no alert type screen for cad cam start
	        Thread modalThread = new Thread()
	        {
	          public void run()
	          {
					ToolTipManager.sharedInstance().setEnabled(false);
					JOptionPane notd = new JOptionPane(ResImg3D.L_PLEASE_WAIT + "...", JOptionPane.INFORMATION_MESSAGE);
					wait = notd.createDialog(m_Module,ResImg3D.MSG_CADCAM_IN_PROGRESS);
					wait.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					removeDialogButtons(notd);
					wait.setModal(true);
					wait.setVisible(true);
					ToolTipManager.sharedInstance().setEnabled(true);
	          }
	        };
	        // setVisible on a modal dialog blocks until the dialog is hidden, so the dialog gets
	        // its own thread and this method returns at once.
	        modalThread.start();
	        
			Thread scanner_waiter = new Thread(new Runnable()
			{
			    public void run()
			    {
			        
			        try
			        {
						//wait until the dialog is visible
						boolean goOn = false;
						
						// Polls every 200 ms until the wait dialog is visible, so the process and
						// the later import run only with the dialog up.
						do
						{
							if(wait != null && wait.isVisible())
							{
								goOn = true;
							}
							else
							{
								try
								{
									System.out.println("Waiting for dlg");
									Thread.sleep(200);
								}
								catch(InterruptedException e)
								{
									e.printStackTrace(System.out);
								}
							}
						}while(!goOn);
								
						boolean launchSuccessful = false;
						
						boolean appConfiguredForLaunch = true;
						
						Runtime rt = Runtime.getRuntime();
						long launchTime = new Date().getTime();

						try
						{
							process = pb.start();
							launchSuccessful = true;
							
							// The child's merged output is read to the end and discarded so it
							// never fills the pipe and stalls the child.
							Thread inputReadThread = new Thread() 
							{
							    public void run() 
							    {
							        try
									{
							        	String line;
										BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
										
										while ((line = input.readLine()) != null)
									    {
											//catch the stream here, if you want to read something from it
									    }
									    input.close();
									}
									catch (Exception ex)
									{
										ex.printStackTrace(System.out);
									}
							    }
							};
							inputReadThread.start();
							
						}
						catch(Exception ex)
						{
							ex.printStackTrace(System.out);
							// A start failure marks the application as not configured, which
							// selects the configuration message below.
							appConfiguredForLaunch = false;
						}
						
						System.out.println("WAITING:"+process);
					    int ret = 0;
						try
						{
							ret = process.waitFor();
							long finishTime = new Date().getTime();
							long timeDiff = finishTime - launchTime;
							// Exit code 3 within 1.5 s counts as a failed launch. Exit 3 after 800
							// ms skips the import and asks the user to check the installation,
							// while exit 3 after 2000 ms is handled as a normal session.
							if(ret == 3 && timeDiff < 1500)
							{
								launchSuccessful = false;
							}
						}
						catch (InterruptedException e)
						{
							e.printStackTrace(System.out);
						}
						catch(Exception e)
						{
							e.printStackTrace(System.out);
						}
					    RxLogWriter.writeLogMsg("RETURN CODE:"+ret);
					    
					    // Licenses are released as soon as the process ends, before the possibly
					    // long import.
					    m_CadCamModule.releaseLicenses();
					    
					    // Settings sessions produce nothing to import.
					    if(launchSuccessful && (m_runningMode != RUN_MODE_SETTINGS))
					    {
					    	importContents();
					    }
					    
					    if(!launchSuccessful)
					    {
						    if(!appConfiguredForLaunch)
						    {
						    	JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
						    }
						    else
						    {
						    	JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_CHECK_PLANCAD_INSTALLATION, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
						    }
					    }
					    
					    m_CadCamModule.setCadcamProcessRunning(false);
						if(wait != null && wait.isVisible())
						{
							wait.setVisible(false);
						}
						
					}
					catch(Exception e)
					{
						e.printStackTrace(System.out);
					}

			    }
			});
			scanner_waiter.start();
		}
		else
		{
			m_CadCamModule.releaseLicenses();
			m_CadCamModule.setCadcamProcessRunning(false);
		}
	}

	/**
	 * Runs on the waiter thread after the process exits. It finds the scan folder, deletes a
	 * folder holding too few entries, and decides whether the case changed. If so, it stores the
	 * case and its STLs under a saving dialog, uploading the zip on a separate thread that it
	 * joins. Otherwise it marks an opened case as closed, tidies duplicate patient folders and
	 * reports that nothing was saved. Temporary exported STLs are deleted at the end either way.
	 */
	private void importContents()
	{
	        // Created here but started inside importCadcamContents, so the saving dialog appears
	        // only when there is something to store; it also hides the running dialog.
	        Thread modalImportDlgThread = new Thread()
	        {
	          public void run()
	          {
				    //make the no alert type screen for saving the contents
					ToolTipManager.sharedInstance().setEnabled(false);
					JOptionPane notd = new JOptionPane(ResImg3D.MSG_SAVING_CONTENTS + "...", JOptionPane.INFORMATION_MESSAGE);
					waitImport = notd.createDialog(m_Module,ResApp.T_CADCAM);
					
					if(wait != null)
					{
						wait.setVisible(false);
					}
					
					removeDialogButtons(notd);
					waitImport.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					waitImport.setModal(true);
					waitImport.setVisible(true);
					ToolTipManager.sharedInstance().setEnabled(true);
	          }
	        };
	        
	        
	       
	        // For new sessions this locates the folder the process created and may change
	        // m_patientName and m_ScanId. For an opened case it only checks that the folders
	        // exist.
	        boolean importDirsFound = getCurrentPatientPathAndScanId();
			
			File caseIdPath=null;
			String fpathpar = null;
			
			if(importDirsFound)
			{
				fpathpar = m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator() + m_ScanId;  
				RxLogWriter.writeLogMsg("Process finished, looking files from " + fpathpar);
				caseIdPath = new File(fpathpar);
			}
			else
			{
				RxLogWriter.writeLogMsg("Import not possible, pat_name:" + m_patientName + " id:" + m_ScanId);
				if(m_runningMode == RUN_MODE_EXISTING)
				{
					JOptionPane.showMessageDialog(m_Module, "Patient data folder OR scan timestamp folder was missing, nothing to import.", ResImg.L_LAUNCH_APP, JOptionPane.ERROR_MESSAGE);
				}
			}
			
			boolean caseContentChanged = false;

			if(caseIdPath != null)
			{
				if(caseIdPath.exists() && caseIdPath.isDirectory())
				{
					// A folder with fewer than three entries is never imported. It is deleted when
					// it holds a pinfopath folder or fewer than two entries, so {pinfopath, stl}
					// is deleted while {stl, inventory.txt} is kept but left unimported.
					if(caseIdPath.listFiles().length < 3)
					{
						String pinfoPathTrgt = fpathpar + FileTools.getFileSeparator() + PINFOPATH;
						File pinfoPathFilDir = new File(pinfoPathTrgt);
						
						if(pinfoPathFilDir.isDirectory() || caseIdPath.listFiles().length < 2)
						{
							RxLogWriter.writeLogMsg("Case path '" + caseIdPath + "' did not contain importable files. Deleting folder from temp.");
							if(!FileTools.deleteAllFiles(caseIdPath))
							{
								RxLogWriter.writeLogMsg("FAILED to delete case folder contents at " + caseIdPath.getAbsolutePath());
							}
							
							if(caseIdPath.exists() && !caseIdPath.delete())
							{
								RxLogWriter.writeLogMsg("FAILED to delete case folder at " + caseIdPath.getAbsolutePath());
							}
						}
					}
					else
					{
						// New sessions with three or more entries always count as changed. An
						// opened case counts as changed only when some file outside pinfopath is
						// newer than the opening time, and a listing failure also counts as
						// changed.
						if(m_runningMode != RUN_MODE_EXISTING)
						{
							caseContentChanged = true;
						}
						else
						{
							//case changed if any file outside pinfopath was modified after the case was opened
				        	try
				        	{
				        		LinkedList<File> filesOfCase = FileTools.findFilesFromFolder(caseIdPath, true);
				        		if(filesOfCase != null && filesOfCase.size() > 0)
				        		{
				        			for(File fileInCase : filesOfCase)
				        			{
				        				if(fileInCase.isFile() && !fileInCase.getAbsolutePath().toLowerCase().contains(PINFOPATH))
				        				{
				        					if(fileInCase.lastModified() > m_timeOfCaseOpening)
				        					{
				        						System.out.println("File changed during cad/cam session: " + fileInCase.getAbsolutePath());
				        						caseContentChanged = true;
				        						break;
				        					}
				        				}
				        			}
				        		}
				        	}
				        	catch(Exception e)
				        	{
				        		caseContentChanged = true;
				        		RxLogWriter.writeLogMsg("FAILED to get count of Case content files in id path");
				        	}
						}
					}
				}
			}
			RxLogWriter.writeLogMsg("Case content in id path found for saving: " + caseContentChanged);
			if(caseContentChanged)
			{
				RxLogWriter.writeLogMsg("New or updated cad/cam content found, updating case files to db.");
				
				String zipFolderStr = FileTools.getTempDir() + FileTools.getFileSeparator() + CADCAM_TEMP;
				File zipFolder = new File(zipFolderStr);
				if(!zipFolder.isDirectory())
				{
					zipFolder.mkdirs();
				}
				
				// The upload zip lives in the temp case area and is named after the scan id, for
				// example "1234.zip".
				String zipFileStr = zipFolderStr + FileTools.getFileSeparator() + m_ScanId + ".zip";
				
				LinkedList<CImage> importedSTLs = new LinkedList<CImage>();
				
				m_Module.m_STLImports = new LinkedList<CImage>();
				
				long serverTimestamp = getServerTime();
			
				// With false, the case record is created or updated without zip bytes, and
				// importCaseFileInThread zips and uploads the folder in the background while the
				// saving dialog stays up.
				boolean importFileBytesInMainThread = false;
				CImage caseCimage = importCadcamContents(m_Module, m_caseCimage, m_cpatient, importedSTLs,
						fpathpar, modalImportDlgThread, m_patientIdPath, m_patientName, m_ScanId, zipFileStr,
						m_runningMode, m_origStlFiles, serverTimestamp, importFileBytesInMainThread);
				
				Thread caseFileImportThread = null;
			
				// A null case means the database step failed, so no upload thread is started.
				if(caseCimage != null && !importFileBytesInMainThread)
				{
					int amountSTLsFound = (importedSTLs != null)? importedSTLs.size():0;
					caseFileImportThread = importCaseFileInThread(caseCimage, fpathpar, zipFileStr, serverTimestamp, amountSTLsFound);
				}
				// Original model files are added only for new sessions launched with
				// -originals=true and both model paths set. Each is imported only if its file
				// still exists.
				if (m_importOrigPrepAndOpposing && m_runningMode == RUN_MODE_NEW && m_modelPrepSTL != null && m_modelOpposingSTL != null)
				{
					File prepModel = new File(m_modelPrepSTL);
					File opposingModel = new File(m_modelOpposingSTL);
					if(prepModel.isFile())
					{								
						CImage importedSTL = importStl(m_Module, caseCimage, null, null, prepModel, "Prep", 6, m_ScanId, m_runningMode);
						if(importedSTL != null)
						{
							importedSTLs.add(importedSTL);
						}
					}
					
					if(opposingModel.isFile())
					{
						CImage importedSTL = importStl(m_Module, caseCimage, null, null, opposingModel, "Opposing", 4, m_ScanId, m_runningMode);
						if(importedSTL != null)
						{
							importedSTLs.add(importedSTL);
						}
					}
				}
				
				m_CadCamModule.addToCaseList(caseCimage, importedSTLs);
				
				m_Module.m_STLImports.clear();
				    
				// Joining keeps the saving dialog up until the upload and the STL re-check finish;
				// the re-check may sleep up to four seconds.
				if(!importFileBytesInMainThread && caseFileImportThread != null)
				{
					try
					{
						caseFileImportThread.join();  //wait for the case file import before closing the dialog
					}
					catch(InterruptedException e)
					{
						e.printStackTrace(System.out);
					}
				}
			}
			else
			{
				RxLogWriter.writeLogMsg("CAD/CAM:no session files to import");
				// For an unchanged opened case, caseinfo.txt is rewritten keeping the stored
				// server timestamp and dropping the open time, so CleanAndRescue treats it as
				// saved.
				if(m_runningMode == RUN_MODE_EXISTING && m_caseCimage != null)
				{
					updateCaseInfoFile(fpathpar, m_ScanId, m_caseCimage.getImageID(), -1, 0, m_cpatient);
				}
				// Called with moveScanDir false, so a duplicate patient folder of a new session
				// may be removed without copying its scan.
				removeExtraPatientDirs(m_patientIdPath, m_patientName, m_basePatientName, m_runningMode, m_ScanId, false);
				JOptionPane.showMessageDialog(m_Module,ResImg3D.MSG_NOTHING_SAVED,ResApp.T_CADCAM,JOptionPane.INFORMATION_MESSAGE);
			}		
			if(waitImport != null)
			{
				waitImport.setVisible(false);
			}
			
			m_CadCamModule.deleteTempExportedSTLs();
		}

	/**
	 * Uploads the zipped scan folder as the bytes of the given case, working on a copy of the case
	 * image. It registers the scan id as importing, which blocks reopening and rescue, then zips
	 * and uploads the folder and refreshes caseinfo.txt. If no STLs were imported and setting 1500
	 * is below 1, it looks again for STLs that appeared meanwhile, imports them and re-uploads the
	 * zip. It then ends the registration, tidies duplicate patient folders and deletes the zip.
	 * The thread is started before this method returns.
	 */
	private Thread importCaseFileInThread(final CImage caseCimage, final String fpathpar, final String zipFileStr, final long serverTimestamp, final int amountSTLsFound) 
	{	
		final CImage imporCImage = new CImage(caseCimage);
		Thread caseFileImportThread = new Thread(new Runnable()
		{
		    public void run()
		    {
		    	RxLogWriter.writeLogMsg("Case file import (thread)...");
		    	
		    	m_CadCamModule.addImportProcess(m_ScanId);
    	
		    	long importStartTime = new Date().getTime();
		    	zipDirectoryInFile(fpathpar, zipFileStr);
				
				byte[] caseFileBytes = null;
				try 
				{
					caseFileBytes = FileTools.readAsBytes(zipFileStr);
					RxLogWriter.writeLogMsg("CAD/CAM case zip bytes: " + caseFileBytes.length);
				} 
				catch (Exception e) 
				{
					RxLogWriter.writeLogMsg("CAD/CAM case zip import FAILED: " + e.getMessage());
					e.printStackTrace(System.out);
				}
				
				try
				{
					ImageInfo importImageInfo = imporCImage.getImageInfo();
					// The image size is the zip length, or 0 when the zip could not be read.
					importImageInfo.setImageSize((caseFileBytes != null) ? caseFileBytes.length:0);
					
					CImage importedCimage = m_Module.m_ImagingProxy.updateExistingImage(imporCImage, caseFileBytes, null);
					
					if(importedCimage != null)
					{
						m_Module.m_ImagingProxy.updateImage(importedCimage);
						// Written after a successful upload with an open time of 0, which drops
						// the caseopen_time line and marks the folder as saved.
						updateCaseInfoFile(fpathpar, m_ScanId, imporCImage.getImageID(), serverTimestamp, 0, m_cpatient);
						
						try
						{
							//re-check the STL folder for STLs that appeared later
							int skipExtraStlCheck = (RxSettings.getGN(1500, 0));
							
							if(skipExtraStlCheck < 1 && amountSTLsFound < 1)
							{
								//make sure we wait at least the check delay after import start time
								long importFinishingTime = new Date().getTime();
								
								long importDuration = importFinishingTime - importStartTime;
								
								long stl_check_delay = 4000;
								
								// In new mode the re-check waits until at least 4000 ms after the
								// upload started: an upload of 1500 ms leads to a 2500 ms sleep,
								// and one of 5000 ms leads to none. Opened cases are re-checked at
								// once.
								if(m_runningMode == RUN_MODE_NEW && importDuration < stl_check_delay)
								{
									long remainingSleep = stl_check_delay - importDuration;
									System.out.println("Sleep for " + remainingSleep);
									Thread.sleep(remainingSleep);
								}
								
								File stlFolder = new File(fpathpar + FileTools.getFileSeparator() + STL_FOLDER);
								List<File> stlFiles = new LinkedList<File>();
								if(stlFolder.isDirectory())
								{
									stlFiles = FileTools.findFilesFromFolder(stlFolder, STL_SUFFIX);
								}
								
								if(stlFiles.size() > 0)
								{
									RxLogWriter.writeLogMsg("Re-check STL dir...");
									if(!m_importOrigPrepAndOpposing)
									{
										LinkedList<CImage> importedSTLs = new LinkedList<CImage>();
										// Uses the original STL map, so in new mode every STL
										// found is imported as new. Only newly added images come
										// back in the list, and a non-empty list triggers the
										// re-zip and re-upload.
										importSTLdir(m_Module, imporCImage, importedSTLs, fpathpar, m_ScanId, m_runningMode, m_origStlFiles);
										
										if(importedSTLs != null && importedSTLs.size() > 0)
										{
											RxLogWriter.writeLogMsg("New STLs have appeared in STL folder during delay time. Restart STL import...");
											
											//repack the case zip
											RxLogWriter.writeLogMsg("RE-pack the case zip...");
											zipDirectoryInFile(fpathpar, zipFileStr);
											
											caseFileBytes = null;
											try 
											{
												caseFileBytes = FileTools.readAsBytes(zipFileStr);
												RxLogWriter.writeLogMsg("CAD/CAM case zip bytes: " + caseFileBytes.length);
											} 
											catch (Exception e)
											{
												RxLogWriter.writeLogMsg("CAD/CAM case zip import FAILED: " + e.getMessage());
												e.printStackTrace(System.out);
											}
											
											importImageInfo = imporCImage.getImageInfo();
											importImageInfo.setImageSize((caseFileBytes != null) ? caseFileBytes.length:0);
											
											RxLogWriter.writeLogMsg("RE-importing the case file zip to server");			
											importedCimage = m_Module.m_ImagingProxy.updateExistingImage(imporCImage, caseFileBytes, null);
											
											if(importedCimage != null)
											{
												m_Module.m_ImagingProxy.updateImage(importedCimage);
												updateCaseInfoFile(fpathpar, m_ScanId, imporCImage.getImageID(), serverTimestamp, 0, m_cpatient);
												
												RxLogWriter.writeLogMsg("RE-importing done.");
											}
											
											m_CadCamModule.addToCaseList(imporCImage, importedSTLs);
											
											m_Module.m_STLImports.clear();
										}
									}
									else
									{
										RxLogWriter.writeLogMsg("Restarting STL import cancelled due to IMPORT STL launch type...");
									}
								}
								else
								{
									RxLogWriter.writeLogMsg("No STLs found from: " + stlFolder.getAbsolutePath());
								}
							}
						}
						catch(Exception ex)
						{
							RxLogWriter.writeLogMsg("Error occurred during STL folder re-check... " + ex.getMessage());
						}
						
						// Ends the import registration so the scan can be opened or rescued again.
						m_CadCamModule.endImportProcess(m_ScanId);
						RxLogWriter.writeLogMsg("Case file import thread finished!");
						
						//remove extra patient name folders from the temp case folder
						removeExtraPatientDirs(m_patientIdPath, m_patientName, m_basePatientName, m_runningMode,  m_ScanId, true);
					}
					
					//delete the saved case zip
					File zipFileToDelete = (zipFileStr != null)? new File(zipFileStr):null;
					if(zipFileToDelete != null && zipFileToDelete.isFile() && !zipFileToDelete.delete())
					{
						RxLogWriter.writeLogMsg("FAILED to delete CAD/CAM temp case zip: " + zipFileToDelete.getAbsolutePath());
					}
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
					m_CadCamModule.endImportProcess(m_ScanId);
				}
		    }
		});
		
		caseFileImportThread.start();
		return caseFileImportThread;
	}

	/**
	 * Returns the server clock in milliseconds, or 0 when the call fails. A 0 passed to
	 * updateCaseInfoFile keeps the timestamp already stored there.
	 */
	private long getServerTime()
	{
		long serverTimestamp = 0;
		try
		{
			serverTimestamp = m_baseProxy.getServerTime().m_Millis;
		}
		catch(RemoteException re)
		{
			RxLogWriter.writeLogMsg("Failed to get server time: " + re.getMessage());
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("Failed to get server time: " + e.getMessage());
		}
		
		return serverTimestamp;
	}
	
	/**
	 * Stores a scan folder as a case. It starts the optional saving-dialog thread, then copies the
	 * patient-level pinfo.txt into the scan's pinfopath. Next it writes caseinfo.txt with the
	 * server timestamp and reads the case name from inventory.txt. It zips the folder when
	 * importFileBytes is set, inserts or updates the case image and imports the stl folder. It
	 * returns the stored case, or null when the database step failed.
	 */
	public static CImage importCadcamContents(Img3DModule m_Module, CImage caseCimage, CPatient m_cpatient,
			LinkedList<CImage> importedSTLs, String fpathpar, Thread modalImportDlgThread, String baseCasePath, 
			String patientName, String scanId,String zipFileStr, int runningMode, HashMap<String, ExistingStlFile> origStlFiles, 
			long serverTimestamp, boolean importFileBytes)
	{
		String inventory_filename = fpathpar+INVENTORY_TXT_PATH;
		File inventory_file = new File(inventory_filename);

		//the import process has begun, the no alert type dialog is now on the screen
		if(modalImportDlgThread != null)
		{
			modalImportDlgThread.start();
		}
		
		File pinfoTxtSrc = null;
		
		if(baseCasePath != null && patientName != null)
		{
			String pinfoPathSrc = baseCasePath + FileTools.getFileSeparator() + patientName + FileTools.getFileSeparator() + "pinfo.txt";
			pinfoTxtSrc = new File(pinfoPathSrc);
		}
		
		String pinfoPathTrgt = fpathpar + FileTools.getFileSeparator() + "pinfopath" + FileTools.getFileSeparator() + "pinfo.txt";
		File pinfoTxtTrgt = new File(pinfoPathTrgt);

		File pinfoSavePath = new File(pinfoTxtTrgt.getParent());
		if(!pinfoSavePath.isDirectory())
		{
			pinfoSavePath.mkdirs();
		}
		
		if(pinfoTxtSrc != null && pinfoTxtSrc.isFile())
		{
			try
			{
				FileTools.copyFile(pinfoTxtSrc, pinfoTxtTrgt);
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		
		//update caseinfo first time with the timestamp only
		int caseImageId = (caseCimage != null)? caseCimage.getImageID():0;
		// The -1 open time keeps any stored caseopen_time. Until a later rewrite with 0, the
		// folder therefore still looks open to CleanAndRescue and changed files stay rescuable.
		updateCaseInfoFile(fpathpar, scanId, caseImageId, serverTimestamp, -1, m_cpatient);
	
		String caseName = parseCaseName(inventory_file, scanId);
		
		//make sure zip is created
		if(importFileBytes)
		{
			// Without importFileBytes no zip is made here; the upload thread makes it later.
			zipDirectoryInFile(fpathpar, zipFileStr);
		}
		
		caseCimage = importOrUpdateCase(m_Module, caseCimage, m_cpatient, zipFileStr, fpathpar, caseName, serverTimestamp, scanId, importFileBytes);
		
		importSTLdir(m_Module, caseCimage, importedSTLs, fpathpar, scanId, runningMode, origStlFiles);

		return caseCimage;
	}

	/**
	 * Imports the stl folder of a scan. Each .stl is looked up in the original map by lower-case
	 * name and either replaces its original or is imported as new, typed by its base name. Newly
	 * imported ones are added to importedSTLs. Any imported or replaced STL gets its same-named
	 * .ply stored as attribute 1121. Each .pts file is then stored on the case image itself. A
	 * failure on one file is logged and the loop continues.
	 */
	static void importSTLdir(Img3DModule m_Module, CImage caseCimage, LinkedList<CImage> importedSTLs, String fpathpar,
			String scanId, int runningMode, HashMap<String, ExistingStlFile> origStlFiles)
	{
		File stlFolder = new File(fpathpar + FileTools.getFileSeparator() + STL_FOLDER);
    	RxLogWriter.writeLogMsg("Looking for STLs in " + stlFolder);
    	File stlFile;
    	
		if(stlFolder.isDirectory())
		{
			List<File> stlFiles = FileTools.findFilesFromFolder(stlFolder, STL_SUFFIX);
			List<File> plyFiles = FileTools.findFilesFromFolder(stlFolder, PLY_SUFFIX);
			List<File> ptsFiles = FileTools.findFilesFromFolder(stlFolder, PTS_SUFFIX);
			
			// IMPORT STL -->
	        if(stlFiles != null && !stlFiles.isEmpty())
	        {
	        	for(File stlFi: stlFiles)
		    	{
		        	stlFile = stlFi;
	        		RxLogWriter.writeLogMsg("Found CAD/CAM STL: " + stlFile.getAbsolutePath());
	        		
	        		try
	        		{
	            		String stlFileName = stlFile.getName();
	        			
	            		boolean newStl = false;
	            		CImage importedSTL = null;
	            		ExistingStlFile extStlFile = null;
	            		
	            		if(origStlFiles != null && !origStlFiles.isEmpty())
	            		{
	            			extStlFile = origStlFiles.get(stlFileName.toLowerCase());
	            		}
	            		
	        			int stlType = getFiletypeByName(stlFileName);
            			        				
            			if(extStlFile != null)
            			{
            				//replaced with the new one if the orig md5 does not match
            				{
    							RxLogWriter.writeLogMsg("ExistingStlFile entry found, import and replace original");
    							
    							// For an opened case importStl returns null when the file's
    							// checksum equals the stored one, so an unchanged STL keeps its
    							// existing image and map entry.
    							importedSTL = importStl(m_Module, caseCimage, extStlFile.getOrigStlCimage(), extStlFile.getOrigStlMd5(),
    									stlFile, stlFileName, stlType, scanId, runningMode);
    							
    							if(importedSTL != null)
    							{
    								extStlFile.setOrigStlCimage(importedSTL);
    								extStlFile.setOrigStlMd5(getMd5ForFile(stlFile));
    								origStlFiles.put(stlFileName.toLowerCase(), extStlFile);
    								
        							RxLogWriter.writeLogMsg("Updated existing CAD/CAM STL in origStlFiles list.");
    							}
            				}
            			}
            			else
            			{
    							RxLogWriter.writeLogMsg("ExistingStlFile entry NOT found, import new STL");
    							
    							importedSTL = importStl(m_Module, caseCimage, null, null, stlFile, stlFileName, stlType, scanId, runningMode);
    							newStl = true;
            			}
            			
            			RxLogWriter.writeLogMsg("Successfully handled CAD/CAM STL: " + stlFileName);
            			
            			if(importedSTL != null)
            			{
            				if(newStl)
            				{
            					importedSTLs.add(importedSTL);
            					RxLogWriter.writeLogMsg("Added new CAD/CAM STL to list.");
            				}
            				
            				// Only STLs imported or replaced in this run get their .ply stored.
            				boolean plyFileImported = importPlyForSTLIfFound(m_Module, importedSTL, stlFileName, plyFiles);
            				if(plyFileImported)
            				{
            					RxLogWriter.writeLogMsg(".ply file found and saved for " + stlFileName);
            				}
            				else
            				{
            					RxLogWriter.writeLogMsg(".ply file was not found for " + stlFileName);
            				}
            			}
	        		}
	        		catch(Exception e)
	        		{		        			
	        			RxLogWriter.writeLogMsg("FAILED to import CAD/CAM STL '" + stlFile.getAbsolutePath() + "' : " + e.getMessage());
	        			e.printStackTrace(System.out);
	        		}
		    	}
	        }
	        else
	        {
	        	RxLogWriter.writeLogMsg("No .stl files found from dir " + stlFolder);
	        }

	        if(ptsFiles != null && !ptsFiles.isEmpty())
	        {
	        	for(File ptsFi: ptsFiles)
		    	{
		        	File ptsFile = ptsFi;
	        		RxLogWriter.writeLogMsg("Found CAD/CAM .PTS file: " + ptsFile.getAbsolutePath());
	        		
	        		try
	        		{
	        			String ptsFileName = ptsFile.getName();
	        			
	        			// The case's attribute 1200 holds how many .pts files are stored; file i
	        			// keeps its bytes at 1201+i and its name at 1251+i. With a count of 2 and
	        			// names "a.pts" and "b.pts", "b.pts" reuses index 1 (bytes at 1202) and is
	        			// saved only if its checksum differs. "c.pts" takes index 2, writing bytes
	        			// at 1203, the name at 1253 and a count of 3.
	        			int ptsRangeIndex = 0;
	        			ImageAttrib ptsRangeAttrib = caseCimage.getAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);
	        			if(ptsRangeAttrib != null)
	        			{
	        				ptsRangeIndex = ptsRangeAttrib.getIntValue();
	        			}
	        			//iterating the range of possible pts attributes
	        			boolean newPtsFile = true;
	        			for(int i = 0; i < ptsRangeIndex; i++)
	        			{
	        				int attribRangeIndex = 1251 + i;
	        				String ptsNameAtIndex = caseCimage.getStringAttrib(attribRangeIndex);
	        				if(ptsNameAtIndex != null && ptsNameAtIndex.equalsIgnoreCase(ptsFileName))
	        				{
	        					newPtsFile = false;
	        					ptsRangeIndex = i;
	        				}
	        			}
	        			int actualRangeIndex = 1201 + ptsRangeIndex;
	        			int actualNameIndex = 1251 + ptsRangeIndex;
	        			
	        			// Byte slots end at 1250, so at most 50 .pts files fit; beyond that the
	        			// save is skipped with an error log.
	        			if(actualRangeIndex <= 1250)
	        			{
	        				boolean needsUpdateOrSave = true;
	        				//check if file is up to date:
	        				if(!newPtsFile)
	        				{
	        					needsUpdateOrSave = !isFileUptodate(m_Module, caseCimage, ptsFile, actualRangeIndex);
	        				}
	        				
	        				if(needsUpdateOrSave)
	        				{
	        					RxLogWriter.writeLogMsg("Saving new or updated pts file to db " + ptsFile);
	        					
	        					try
	        					{
	        						saveOrUpdateBinaryAttributeForCimage(m_Module, caseCimage, ptsFile, actualRangeIndex);
	        						
	        						if(newPtsFile)
	        						{
	        							//store the name as well
	            						ImageAttrib newNameAttrib = new ImageAttrib();
	            						newNameAttrib.setImageID(caseCimage.getImageID());
	            						newNameAttrib.setAttribType(actualNameIndex);
	            						newNameAttrib.setStringValue(ptsFileName);
	            						
	            						newNameAttrib = m_Module.m_ImagingProxy.updateImageAttrib(null, newNameAttrib);
	            						caseCimage.replaceAttribute(newNameAttrib);
	        						}
	        					}
	        					catch(Exception e)
	        					{
	        						RxLogWriter.writeLogMsg("Failed to save .pts for cad/cam case file: " + e.getMessage());
	        					}
	        				}
	        			}
	        			else
	        			{
	        				RxLogWriter.writeLogMsg("ERROR: Failed to save CAD/CAM case specific .PTS file. Attrib range full.");
	        			}
	        			
	        			// The count attribute is written through the existing count attribute's id
	        			// when there is one.
	        			if(newPtsFile)
	        			{
	        				ptsRangeIndex++;
	            			ImageAttrib newRangeAttrib = new ImageAttrib();
	            			if(ptsRangeAttrib != null)
	            			{
	            				newRangeAttrib.setAttribID(ptsRangeAttrib.getAttribID());
	            			}
	            			
            				newRangeAttrib.setImageID(caseCimage.getImageID());
            				newRangeAttrib.setAttribType(1200);
            				newRangeAttrib.setIntValue(ptsRangeIndex);
            				
            				newRangeAttrib = m_Module.m_ImagingProxy.updateImageAttrib(ptsRangeAttrib, newRangeAttrib);
            				caseCimage.replaceAttribute(newRangeAttrib);
	        			}
	        			
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace(System.out);
	        		}
		    	}
	        }
		}
		else
		{
			RxLogWriter.writeLogMsg("STL directory not readable " + stlFolder);
		}
	}

	/**
	 * True only when stored bytes exist and their checksum equals the file's, ignoring case.
	 * Missing bytes or any error give false, which makes the caller save the file again.
	 */
	private static boolean isFileUptodate(Img3DModule m_Module, CImage caseCimage, File ptsFile, int actualRangeIndex)
	{
		boolean isFileUptodate = false;
		byte[] attribFileByteArr = null;
		try
		{
			attribFileByteArr = m_Module.m_ImagingProxy.getImageSpecificBinaryFile(caseCimage, actualRangeIndex);
			
			//analyse md5 of arr if present
			if(attribFileByteArr != null)
			{
				if(FileTools.getMD5Checksum(attribFileByteArr).equalsIgnoreCase(FileTools.getMD5Checksum(ptsFile)))
				{
					isFileUptodate = true;
				}
			}
		}
		catch(RemoteException e)
		{
			e.printStackTrace(System.out);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
		return isFileUptodate;
	}

	/**
	 * Matches .ply files to the STL by base name, ignoring case, so "Prep.stl" pairs with
	 * "prep.ply". Every match is saved, and the result reflects the last one.
	 */
	private static boolean importPlyForSTLIfFound(Img3DModule m_Module, CImage importedSTL, String stlFileName, List<File> plyFiles) 
	{
		boolean plyFoundAndSaved = false;
		String stlNameBase = getFilenameBase(stlFileName);
		
		for(File plyFile : plyFiles)
		{
			String plyNameBase = getFilenameBase(plyFile.getName());
			if(plyNameBase.equalsIgnoreCase(stlNameBase))
			{
				plyFoundAndSaved = saveOrUpdateBinaryAttributeForCimage(m_Module, importedSTL, plyFile, 1121) != null;
			}
		}
		
		return plyFoundAndSaved;
	}

	/**
	 * Reads the file and saves its bytes as a binary attribute of the given type on a copy of the
	 * parent image. It then writes the attribute through any existing one of that type and
	 * replaces it in the parent's local attributes. An empty or unreadable file or a failed save
	 * returns null.
	 */
	private static ImageAttrib saveOrUpdateBinaryAttributeForCimage(Img3DModule m_Module, CImage parentCimage, File file, int attributeType)
	{
		ImageAttrib attachmentAttrib = null;
		
		byte[] attributeFileArr = null;
		try
		{
			attributeFileArr = FileTools.readAsBytes(file);
		} 
		catch (IOException e1)
		{
			e1.printStackTrace(System.out);
		}

		if(attributeFileArr != null && attributeFileArr.length > 0)
		{
			try
			{
				CImage parentCimageCopy = new CImage(parentCimage.getImageInfo(), parentCimage.getImageParams(), parentCimage.getAttributes());
				//store attribute
				attachmentAttrib = m_Module.m_ImagingProxy.saveImageSpecificBinaryFile(m_Module.m_App.getCurrentUser().getPersonID(), parentCimageCopy, attributeType ,attributeFileArr);

				ImageAttrib oldAttrib = (parentCimage != null)? parentCimage.getAttrib(attributeType) : null;
				
				//update attribute add to cImage
				if(parentCimage != null && attachmentAttrib != null)
				{
					attachmentAttrib = m_Module.m_ImagingProxy.updateImageAttrib(oldAttrib, attachmentAttrib);
					parentCimage.replaceAttribute(attachmentAttrib);
					
					if(oldAttrib == null)
					{
						RxLogWriter.writeLogMsg("New binaryAttribute created", true);
					}
					else
					{
						RxLogWriter.writeLogMsg("Old binaryAttribute updated", true);
					}
				}
			}
			catch(RemoteException e)
			{
				e.printStackTrace(System.out);
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		
		return attachmentAttrib;
	}

	/**
	 * Drops the text after the last dot: "case.v2.stl" gives "case.v2", and a name without a dot
	 * is unchanged. Null or empty input is returned as is.
	 */
	public static String getFilenameBase(String fileName) 
	{
		String fileNameBase = fileName;
		
		if(fileName != null && !fileName.isEmpty()) 
		{
			int dotIndex = fileName.lastIndexOf('.');
			
			fileNameBase = (dotIndex >= 0) ? fileName.substring(0, dotIndex) : fileName;
		}
		
		return fileNameBase;
	}


	//removes the newest duplicate patient name folder (name ending with ')') of a new case;
	//the scan dir of the case can be copied under the base patient folder before it is deleted
	private static void removeExtraPatientDirs(String baseCasePath, String currentPatientName,String basePatientName, int runningMode, String scanId, boolean moveScanDir)
	{
		// Acts only for new sessions. Among the folders beside the current patient folder whose
		// names contain, or are contained in, the current name, it picks the most recently
		// modified. That folder is handled only if its name contains the current name and ends
		// with ')'. Take current "SMITH ANN (1)" beside "SMITH ANN", with "(1)" the newest. Scan
		// 1234 is copied to "SMITH ANN/restorations/1234" if absent and then deleted, and "SMITH
		// ANN (1)" is removed when that was its only scan.
		try
		{
			String currentPatientPath = baseCasePath + FileTools.getFileSeparator() + currentPatientName;
			File patDir = new File(currentPatientPath);
			String basePatientPath = baseCasePath + FileTools.getFileSeparator() + basePatientName;
			
			if(runningMode == RUN_MODE_NEW && 
			   patDir.isDirectory() &&
			   patDir.getParentFile().isDirectory())
			{
				File[] patDirs = patDir.getParentFile().listFiles();
	
				if(patDirs.length > 1)
				{
					ArrayList<File> patDirsDefined = new ArrayList<File>();
					
					//collect all dirs whose name matches the current patient name
					for(File dir : patDirs)
					{
						if(dir.isDirectory() && (currentPatientName.contains(dir.getName()) || dir.getName().contains(currentPatientName)))
						{
							patDirsDefined.add(dir);
						}
					}
					
					if(patDirsDefined.size() > 1)
					{
						File newestDir = patDirsDefined.get(0);
						//find the newest one
						for(File dir : patDirsDefined)
						{
							if(dir.lastModified() > newestDir.lastModified())
							{
								newestDir = dir;
							}
						}
						
						String patDirName = newestDir.getName().trim();
						
						if(patDirName.contains(currentPatientName) && patDirName.endsWith(")"))
						{
							boolean patDirEmpty = false;
							
							String scansPath = newestDir.getAbsolutePath() + FileTools.getFileSeparator() + RESTORATIONS + FileTools.getFileSeparator();
							File scansDir = new File(scansPath);
							if(scansDir.isDirectory())
							{
								File[] scanDirs = scansDir.listFiles();
								if(scanDirs.length > 0)
								{
									for(File scanDir : scanDirs)
									{
										{
											//applying possibly latest scan of case to the base patient path
											if(scanDir.getName().equalsIgnoreCase(scanId))
											{
												// The duplicate patient folder is removed only when
												// this scan was its sole entry or its restorations
												// folder is empty.
												if(scanDirs.length == 1)
												{
													patDirEmpty = true;
												}
												
												if(moveScanDir)
												{
													//move scanDir to baseCasePath/basePatientName/restorations/scanId
													try
													{
														String scanUnderMainPatient =  basePatientPath + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator() + scanId;
														File targetScanDir = new File(scanUnderMainPatient);
														
														//an existing target is kept
														if(!targetScanDir.exists())
														{
															FileTools.copyDirectory(scanDir, targetScanDir);
															RxLogWriter.writeLogMsg("Scan dir '" + scanId + "' moved to: " + targetScanDir);
														}
														else
														{
															RxLogWriter.writeLogMsg("Scan dir '" + scanId + "' was NOT moved because the target existed: " + targetScanDir);
														}
													}
													catch(Exception e)
													{
														e.printStackTrace(System.out);
													}
												}
												
												emptyAndDeleteDir(scanDir);
											}
										}
									}
								}
								else
								{
									patDirEmpty = true;
								}
							}
							
							if(patDirEmpty)
							{
								emptyAndDeleteDir(newestDir);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("removeExtraPatientDirs exp: " + e.getMessage());
		}
	}

	/**
	 * Empties and deletes the folder; failures are only printed, and a null or non-directory
	 * argument is ignored.
	 */
	private static void emptyAndDeleteDir(File newestDir)
	{
		if(newestDir != null && newestDir.isDirectory())
		{
			if(!FileTools.deleteAllFiles(newestDir))
			{
				System.out.println("Failed to empty dir: " + newestDir.getAbsolutePath());
			}
			
			if(!newestDir.delete())
			{
				System.out.println("Failed to delete dir: " + newestDir.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Zips the folder tree at fpathpar into zipFileStr without encryption and returns the helper's
	 * result.
	 */
	public static boolean zipDirectoryInFile(String fpathpar, String zipFileStr)
	{
		File zippablePath = new File(fpathpar);
		return CloudTools.createUncryptedZip(zipFileStr, zippablePath);
	}
	
	/**
	 * Returns the file's lines, or an empty list when reading fails.
	 */
	public static LinkedList<String> readLinesFromFile(File file)
	{
		LinkedList<String> lines = new LinkedList<String>();
		try
		{
			lines = FileTools.readTextFile(file, false);
		}
		catch(Exception e1)
		{
			RxLogWriter.writeLogMsg("Failed to read caseinfo txt file: " + e1.getMessage());
		}
		
		return lines;
	}
	
	/**
	 * Returns the text after the last '|' of the last line containing the key, or an empty string
	 * when no line matches. With key "timestamp|", the line "timestamp|1234" gives "1234".
	 */
	public static String readValueFromLines(LinkedList<String> lines, String key)
	{
		String value = "";
		
		if(lines != null && lines.size() > 0 && key != null && key.length() > 0)
		{
			for(String line : lines)
			{
				if(line.contains(key))
				{
					String[] parts = line.split("\\|");
					try
					{
						if(parts.length > 0)
						{
							value = parts[parts.length - 1];
						}
					}
					catch(Exception e)
					{
						System.out.println("failed to parse file: " + e.getMessage());
					}
				}
			}
		}
		
		return value;
	}

	/**
	 * Rewrites pinfopath/caseinfo.txt in a scan folder with the server timestamp, the optional
	 * case open time, scan id, case image id, and the patient's names and person id. A
	 * serverTimestamp below 1 keeps the stored value. A caseOpenTimestamp below 0 keeps the stored
	 * open time, 0 drops the line, and a positive value is written. The old file is deleted first,
	 * and if that fails nothing is written.
	 */
	private static void updateCaseInfoFile(String fpathpar, String scanId, int caseImageId, long serverTimestamp, long caseOpenTimestamp, CPatient cpatient) 
	{
		//store a file indicating the updatetimestamp of server, also indicating scanid, image id and patient name + id
		File caseinfoTxt = null;
		String caseinfoTxtPath = fpathpar + FileTools.getFileSeparator() + PINFOPATH + FileTools.getFileSeparator() + "caseinfo.txt";
		File caseInfoTxt = new File(caseinfoTxtPath);
		File pinfoSavePath = new File(caseInfoTxt.getParent());
		if(!pinfoSavePath.isDirectory())
		{
			pinfoSavePath.mkdirs();
		}
		
		boolean canWriteCaseInfo = false;
		
		//reuse values in old timestamps
		if(caseInfoTxt != null && caseInfoTxt.isFile())
		{
			// Passing -1 when the file holds "timestamp|5000" writes 5000 again; with no stored
			// value, the -1 itself is written.
			if(serverTimestamp < 1)
			{
				LinkedList<String> lines = readLinesFromFile(caseInfoTxt);
				String timestampStr = readValueFromLines(lines, INFO_TIMESTAMP);
				
				if(timestampStr != null && !timestampStr.isEmpty())
				{
					try
					{
						serverTimestamp = Long.parseLong(timestampStr);
					}
					catch(Exception e)
					{
						System.out.println("parse error: " + e.getMessage());
					}
				}
			}
			if(caseOpenTimestamp < 0)
			{
				// When the stored open time is missing or unreadable, the value becomes 1. The
				// line is then still written, and CleanAndRescue treats any file modified since
				// then as unsaved.
				caseOpenTimestamp = 1;
				LinkedList<String> lines = readLinesFromFile(caseInfoTxt);
				String caseopenStr = readValueFromLines(lines, INFO_CASE_OPEN_TIME);
				if(caseopenStr != null && !caseopenStr.isEmpty())
				{
					try
					{
						caseOpenTimestamp = Long.parseLong(caseopenStr);
					}
					catch(Exception e)
					{
						System.out.println("parse error: " + e.getMessage());
					}
				}
			}
			try
			{
				if(caseInfoTxt.delete())
				{
					canWriteCaseInfo = true;
				}
				else
				{
					RxLogWriter.writeLogMsg("FAILED to delete case info file, cannot replace old info");
				}
			}
			catch(Exception e)
			{
				RxLogWriter.writeLogMsg("FAILED to delete case info file, cannot replace old info: " + e.getMessage());
			}
		}
		else
		{
			canWriteCaseInfo = true;
			// A new file given -1 gets an open time of 1 for the same reason.
			if(caseOpenTimestamp < 0)
			{
				caseOpenTimestamp = 1;
			}
		}
		
		if(canWriteCaseInfo)
		{
			BufferedWriter writer = null;

			try
			{
			    // Each entry is written as its key followed by the value on its own line, using
			    // FileWriter's default charset.
			    writer = new BufferedWriter(new FileWriter(caseInfoTxt));
			    
			    writer.write(INFO_TIMESTAMP + serverTimestamp);
			    writer.newLine();

			    if(caseOpenTimestamp > 0)
			    {
				    writer.write(INFO_CASE_OPEN_TIME + caseOpenTimestamp);
				    writer.newLine();
			    }
			    
			    writer.write(INFO_SCAN_ID + scanId);
			    writer.newLine();
			    
			    writer.write(INFO_CASE_IMAGE_ID + caseImageId);
			    writer.newLine();
			    
			    if(cpatient != null)
			    {
			    	if(cpatient.getFirstName() != null)
			    	{
			    		writer.write(INFO_FIRSTNAME + cpatient.getFirstName());
					    writer.newLine();
			    	}
			    	if(cpatient.getLastName() != null)
			    	{
			    		writer.write(INFO_LASTNAME + cpatient.getLastName());
					    writer.newLine();
			    	}
				    
				    String dispId = Integer.toString(cpatient.getPersonID());
	                if(dispId != null)
	                {
	                	writer.write(INFO_PATIENT_ID + dispId);
					    writer.newLine();
	                }
			    }
			}
			catch(IOException e)
			{
				RxLogWriter.writeLogMsg("FAILED to write in caseInfoTxt: " + e.getMessage());
			}
			finally
			{
			    if(writer != null)
			    {
			    	try
			    	{
			    		writer.flush();
						writer.close();
					}
			    	catch(IOException e)
			    	{
						RxLogWriter.writeLogMsg("FAILED to finalize caseInfoTxt: " + e.getMessage());
					}
			    }
			}
		}
	}
	
	/**
	 * Maps the base name, ignoring case, to a model type: prep 6, opposing 4, preop or pre-op 5,
	 * buccal 3, bite or bite_trimmed 1, anything else 0. So "Bite_Trimmed.stl" gives 1.
	 */
	private static int getFiletypeByName(String fileName)
	{
		String plainName = "Stlfile";
		
		if(fileName != null && !fileName.isEmpty()) 
		{
			int dot = fileName.lastIndexOf('.');
			
			plainName = (dot >= 0) ? fileName.substring(0, dot) : fileName;
		}
		
		plainName = plainName.toLowerCase();
		
		if(plainName.equals("prep"))
		{
			return 6;
		}
		else if(plainName.equals("opposing"))
		{
			return 4;
		}
		else if(plainName.equals("preop") || plainName.equals("pre-op"))
		{
			return 5;
		}
		else if(plainName.equals("buccal"))
		{
			return 3;
		}
		else if(plainName.equals("bite"))
		{
			return 1;
		}
		//bite_trimmed = bite
		else if(plainName.equals("bite_trimmed"))
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Imports one STL file under the case; files that are missing or 10 bytes or smaller are
	 * skipped. The comment text is the base name, with tooth numbers converted unless ADA
	 * numbering is set, and with the first letter capitalized. For an opened case with a known
	 * original, the import happens only when the checksum differs. The new image gets its type
	 * attribute, and the original is then deleted. Returns the new image or null.
	 */
	private static CImage importStl(Img3DModule m_Module, CImage caseImage, CImage origStlCImage, String origStlMd5, File stlFile, String stlName, int stlType, String scanId, int runningMode)
	{
		CImage importedSTL = null;
		
		try
		{
			if(stlFile.exists() && stlFile.length() > 10)
			{
				String stlComment = "Stlfile";
	    		if(stlName != null && !stlName.isEmpty()) 
    			{
    				int dot = stlName.lastIndexOf('.');
    				
    				stlComment = (dot >= 0) ? stlName.substring(0, dot) : stlName;
    			}
				
				//replace the ADA numbers with FDI numbers unless ADA numbering is in use
				int defaultToothNumbering = RxSettings.getGN(100, 0);
				stlComment = (defaultToothNumbering == 1)? stlComment : replaceAdaNumbersWithFdi(stlComment);
				
				//capitalize first letter
				stlComment = firstLetterToCapital(stlComment);
				
				// New sessions and STLs without an original always import. An original whose
				// stored checksum is the "update" marker never matches, so it is always replaced.
				if(runningMode != RUN_MODE_EXISTING || origStlCImage == null || (origStlCImage != null && !getMd5ForFile(stlFile).equalsIgnoreCase(origStlMd5)))
				{
					RxLogWriter.writeLogMsg("Importing, STL comment: " + stlComment);
					importedSTL = m_Module.importSTLFile(stlFile, null, null, null, stlComment, scanId, caseImage.getImageID(), false);
					
					if(importedSTL != null)
					{
						setStlTypeAttrib(m_Module, importedSTL, stlType);
						//DELETE ORIGINAL STL WHILE IMPORTING
						if(runningMode == RUN_MODE_EXISTING && origStlCImage != null)
						{
							deleteOriginalStl(m_Module, origStlCImage);
						}
					}
				}
			}
			else
			{
				RxLogWriter.writeLogMsg("FAILED to import requested stl '" + stlName + "' : " + "file was NOT found.");
			}
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("FAILED to import requested stl '" + stlName + "' : " + e.getMessage());
			e.printStackTrace(System.out);
		}
		
		return importedSTL;
	}

	/**
	 * Upper-cases the first character of strings longer than one character; "a" and null come back
	 * unchanged.
	 */
	private static String firstLetterToCapital(String input)
	{
		if(input != null && input.length() > 1)
		{
			return input.substring(0, 1).toUpperCase() + input.substring(1);
		}
		
		return input;
	}

	/**
	 * Reads the case name from inventory.txt. The first line containing "tracking_name" gives the
	 * text after its first ']', trimmed and with one leading '-' removed. So "[tracking_name] -
	 * Crown 14" gives "Crown 14" before tooth-number conversion. A missing file, no such line, a
	 * line without ']' or an empty result falls back to the scan id.
	 */
	private static String parseCaseName(File inventory_file, String scanId)
	{
		String caseNameBase="";
		String caseName = scanId;
		
		//parse case name
		BufferedReader input = null;
	    if(!inventory_file.isFile()) 
	    	return caseName;
		
	    try 
	    {
	      FileInputStream inStream = new FileInputStream(inventory_file);
	      
	      input = new BufferedReader(new InputStreamReader(inStream));
	      
	      String line;
	      while((line = input.readLine()) != null) 
	      { 
	        if(line.contains("tracking_name"))
	        {
	        	if(line.indexOf("]")>0)
	        		caseNameBase = line.substring(line.indexOf("]")+1, line.length());
	        	caseNameBase = caseNameBase.trim();
	        	if(caseNameBase.length()>1 && caseNameBase.startsWith("-"))
	        		caseNameBase=caseNameBase.substring(1, caseNameBase.length()).trim();
	        	break;
	        }
	      }    
	      
	      caseName = caseNameBase;
	      
	      int defaultToothNumbering = RxSettings.getGN(100, 0);
	      caseName = (defaultToothNumbering == 1)? caseName : replaceAdaNumbersWithFdi(caseName);
	    } 
	    catch (Exception e) 
	    {
	      e.printStackTrace(System.out);
	    } 
	    finally 
	    {
	      try 
	      {
	        if(input != null) 
	        	input.close();
	      } 
	      catch(IOException e) 
	      {
	        e.printStackTrace(System.out);
	      }
	    }
	    
	    if(caseName == null || caseName.isEmpty())
	    {
	    	caseName = scanId;
	    }
	    
	    System.out.println("caseName: " + caseName);
	    
	    return caseName;
	}
	
	public static void main__(String[] test)
	{
		String result = replaceAdaNumbersWithFdi("koke1lu32, ja fd 12 case");
		
		System.out.println("result: " + result);
	}

	/**
	 * Replaces every digit run by the entry of ICadCamServices.TOOTH_ADA2FDI at that number. It
	 * works from the last run backwards, slicing the text at each number, so "Crown 3" becomes
	 * "Crown " followed by entry 3. Any exception, such as a number past the end of the table,
	 * returns the input unchanged.
	 */
	private static String replaceAdaNumbersWithFdi(String original)
	{
		String result = new String(original);
		String token;
		
		try
		{
			Scanner sc = new Scanner(original);
	        Pattern pattern = Pattern.compile("\\d+");
			
	        ArrayList<String> tokens = new ArrayList<String>();
	        
	        while((token = sc.findInLine(pattern)) != null) 
	        {
	        	tokens.add(token);
	        }

	        String remainingResult = original;
        	int prevIndex = tokens.size() - 1;
	        
	        String[] nameParts = new String[tokens.size()];
	        
	        //split the text from the end at each number and convert the number
	        for(int i = tokens.size() - 1; i >= 0; i--)
	        {
	        	String numStr = tokens.get(i);
	        	
	        	String part = remainingResult.substring(remainingResult.lastIndexOf(numStr), remainingResult.length());
	        	
	        	remainingResult.lastIndexOf(numStr);
	        	remainingResult = remainingResult.substring(0, remainingResult.lastIndexOf(numStr));
	        	
	        	String newPart = part.replace(numStr, ICadCamServices.TOOTH_ADA2FDI[Integer.parseInt(numStr)]);
	        	nameParts[i] = newPart;
	        }
	        
	        result = remainingResult;
	        
	        for(String namePart : nameParts)
	        {
	        	result += namePart;
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
		
		return result;
	}
	
	/**
	 * Locates the scan folder after the process exits. For an opened case it only reports whether
	 * the patient and scan folders exist. Otherwise it takes the first scan folder of the current
	 * patient folder that is missing from the pre-launch snapshot. Failing that, it switches
	 * m_patientName to the newest folder under m_patientIdPath whose name starts with the base
	 * name, unless that folder was in the snapshot, and takes the first scan folder there. "First"
	 * follows the file system's listing order.
	 */
	private boolean getCurrentPatientPathAndScanId() 
	{
		//parse the patient base path
        
        String originalPatientPath = m_patientIdPath + FileTools.getFileSeparator() + m_patientName;
        File originalPatientDir = new File(originalPatientPath);
        
        if(m_runningMode == RUN_MODE_EXISTING)
        {
        	String originalScanPath = originalPatientPath + FileTools.getFileSeparator() + RESTORATIONS + FileTools.getFileSeparator() + m_ScanId;
        	File originalScanDir = new File(originalScanPath);
        	
        	if(originalPatientDir != null && originalPatientDir.isDirectory())
        	{
        		if(originalScanDir != null && originalScanDir.isDirectory())
        		{
        			return true;
        		}
        	}
        	
        	return false;
        }
        
    	if(originalPatientDir.isDirectory())
    	{
            LinkedList<File> origScanDirsOfPatient = null;
            if(m_initialFolderData != null && !m_initialFolderData.isEmpty())
            {
            	origScanDirsOfPatient = m_initialFolderData.get(originalPatientDir);
            }
            
            String restorationsPath = originalPatientPath + FileTools.getFileSeparator() + RESTORATIONS;
            File restorationsDir = new File(restorationsPath);
            
            if(restorationsDir.isDirectory())
            {
            	File[] scanDirs = restorationsDir.listFiles();
            	for(File scanDir : scanDirs)
            	{
            		if(scanDir.isDirectory())
            		{
            			boolean isExistingScanDir = false;
            			
            			if(origScanDirsOfPatient != null)
                		{
	            			for(File origScanDir : origScanDirsOfPatient)
	            			{
	            				if(scanDir.equals(origScanDir))
	            				{
	            					isExistingScanDir = true;
	            				}
	            			}
                		}
            			
            			if(!isExistingScanDir)
            			{
            				m_ScanId = scanDir.getName();
            				System.out.println("New case dir found: " + m_patientName + " : " + m_ScanId);
            				return true;
            			}
            		}
            	}
            }
    	}
    	
    	// Reached when the current patient folder has no new scan, for example when the process
    	// made a second folder such as "SMITH ANN (1)".
    	File casePath = new File (m_patientIdPath);
        if(casePath.isDirectory())
        {
        	File[] patientDirs = casePath.listFiles();
        	
        	if(patientDirs.length != 1)
        	{
        		System.out.println("Detected " + patientDirs.length + " files/dirs in CAD/CAM case temp path: " + m_patientIdPath);
        	}
        	
        	if(m_basePatientName != null)
        	{
        		File latestUserDir = null;
            	for(File patientDir : patientDirs)
            	{
            		if(patientDir.isDirectory() && patientDir.getName().toLowerCase().startsWith(m_basePatientName.toLowerCase()))
            		{
            			if(latestUserDir == null)
            			{
            				latestUserDir = patientDir;
            			}
            			else if(patientDir.lastModified() > latestUserDir.lastModified())
            			{
            				latestUserDir = patientDir;
            			}
            		}
            	}
            	
            	if(latestUserDir != null && latestUserDir.isDirectory())
            	{
            		//is the modified dir one of the initial dirs which was listed before the cad cam process started, if not then it is probably yet another NEW patient dir where the scan files are placed
        			if(m_initialFolderData.containsKey(latestUserDir))
        			{
        				// A newest matching folder that existed before launch means the process
        				// created no new patient folder, so there is nothing to import.
        				RxLogWriter.writeLogMsg("New patient CAD/CAM dir NOT found");
        				return false;
        			}
            		
            		m_patientName = latestUserDir.getName();
            		System.out.println("Possible (new) patient CAD/CAM dir found: " + m_patientName);
            	}
        	}
        }
        
        
        // Uses the switched folder when one was found, otherwise the original one. The first scan
        // folder listed becomes m_ScanId even if it existed before launch.
        File patientRestorations = new File(m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator() + 
        		RESTORATIONS + FileTools.getFileSeparator());
        if(patientRestorations.isDirectory())
        {
        	File[] scanDirs = patientRestorations.listFiles();
        	
        	if(scanDirs.length != 1)
        	{
        		RxLogWriter.writeLogMsg("Detected " + scanDirs.length + " entrys in CAD/CAM pat restorations path: " + patientRestorations);
        	}
        	
        	for(File scanDir : scanDirs)
        	{
        		if(scanDir.isDirectory())
        		{
        			m_ScanId = scanDir.getName();
        			RxLogWriter.writeLogMsg("CAD/CAM scan '" + m_ScanId + "' dir found: " + scanDir.getAbsolutePath());
        			return true;
        		}
        	}
        }
        
		return false;
	}

	/**
	 * Deletes the replaced STL image and refreshes the module's image list even when the delete
	 * fails.
	 */
	private static void deleteOriginalStl(Img3DModule m_Module, CImage cimage)
	{
		try
		{
			m_Module.m_ImagingProxy.deleteImage(cimage);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
		finally
		{
			if(m_Module != null) m_Module.updateImageList(false);
		}
	}

	/**
	 * Stores the model type code as attribute 1100 on the imported STL; a failure is only printed,
	 * leaving the STL without a type.
	 */
	private static void setStlTypeAttrib(Img3DModule m_Module, CImage importedSTL, int stlType)
	{
		ImageAttrib stlTypeAttrib = new ImageAttrib();
		stlTypeAttrib.setImageID(importedSTL.getImageID());
		stlTypeAttrib.setAttribType(1100);
		stlTypeAttrib.setIntValue(stlType);
		
		try
		{
			m_Module.m_App.getImagingProxy().updateImageAttrib(null, stlTypeAttrib);
		}
		catch(RemoteException e)
		{
			e.printStackTrace(System.out);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Creates or updates the case image record. The info comes from the existing case when there
	 * is one. It gets the patient, updater, operator, type 9 subtype 130, the zip extension as
	 * format and the zip length as size, plus name, scan id and timestamp attributes. A case
	 * without prior info is inserted. An existing one is updated, with its bytes replaced only
	 * when zip bytes were read. After that, summary.xml from the stl folder is stored as a linked
	 * attachment image. Returns null when the database step failed.
	 */
	private static CImage importOrUpdateCase(Img3DModule m_Module, CImage caseCimage, CPatient m_cpatient, String zipFilename, String fpathpar, String caseName, long serverTimestamp, String scanId, boolean importFileBytes)
	{
		byte[] caseFileBytes = new byte[0];
		try 
		{
			if(importFileBytes)
			{
				caseFileBytes = FileTools.readAsBytes(zipFilename);
				RxLogWriter.writeLogMsg("CAD/CAM case zip bytes: " + caseFileBytes.length);
			}
		} 
		catch (Exception e) 
		{
			RxLogWriter.writeLogMsg("CAD/CAM case zip import FAILED: " + e.getMessage());
			e.printStackTrace(System.out);
		}
		
		CImage oldCaseCImage = null;
		
		ImageInfo caseImageInfo = new ImageInfo();
		
		ImageInfo oldImageInfo = null;
		
		try
		{
			if(caseCimage != null)
			{
				oldImageInfo = new ImageInfo(caseCimage.getImageInfo());
				caseImageInfo = new ImageInfo(caseCimage.getImageInfo());
			}
			else
			{
				caseImageInfo = new ImageInfo();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
		
		caseImageInfo.setPatientID(m_cpatient.getPersonID());
		caseImageInfo.setUpdatedBy(m_Module.getCUser().getPersonID());
		caseImageInfo.setUpdatedDate(0);
		caseImageInfo.setUpdatedTime(0);
		caseImageInfo.setImageType(9);
		caseImageInfo.setImageSubType(130);
		
		int dot = zipFilename.lastIndexOf('.');
		// The format is the zip name's extension: "1234.zip" gives "zip", and a name without a dot
		// gives "-".
		String extension = (dot >= 0) ? zipFilename.substring(dot + 1) : "-";
		caseImageInfo.setImageFormat(extension);
		caseImageInfo.setImageSize((caseFileBytes != null)?caseFileBytes.length:0);
		
		caseImageInfo.setOperatorID(m_Module.m_App.getCurrentUser().getPersonID());
		
		if(caseCimage == null)
		{
			caseCimage = new CImage(caseImageInfo, caseFileBytes);
		}
		else
		{
			caseCimage.setImageInfo(caseImageInfo);
			caseCimage.setImageArr(caseFileBytes);
		}
		
        //Set image format
        caseCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, extension);
		
        //Set image source file name (zip name)
        caseCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, new File(zipFilename).getName());

        //Set image operator
        caseCimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_Module.m_App.getCurrentUser().getPersonID());
        
        caseCimage.replaceAttribute(CImage.AT_CADCAM_CASENAME, caseName);
        caseCimage.replaceAttribute(CImage.AT_CADCAM_SCAN_ID, scanId);
        caseCimage.replaceAttribute(CImage.AT_CADCAM_CASE_TIMESTAMP, Long.toString(serverTimestamp));
			
		//insert the file bytes:
		boolean caseInDb = false;
		
		try
		{
			if(oldImageInfo == null)
			{
				RxLogWriter.writeLogMsg("Image case is new, importing...");
				caseCimage = m_Module.m_ImagingProxy.insertImage(m_cpatient, null, caseCimage, caseFileBytes, m_Module.m_App.getClientWorkstation().getDeviceID(), false);
				caseInDb = true;
				RxLogWriter.writeLogMsg("Imported image id: " + caseCimage.getImageID());
			}
			else
			{
				RxLogWriter.writeLogMsg("Image case is existing, updating...");
				//image data is replaced only when zip bytes were read
				if(caseFileBytes != null && caseFileBytes.length > 0)
				{
					caseCimage = m_Module.m_ImagingProxy.updateExistingImage(caseCimage, caseFileBytes, null);
				}
				caseCimage = m_Module.m_ImagingProxy.updateImage(caseCimage);

				caseInDb = true;
				
				RxLogWriter.writeLogMsg("Updated image id: " + caseCimage.getImageID());
			}
		}
		catch(RemoteException re)
		{
			re.printStackTrace(System.out);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
		
		if(caseInDb && caseCimage != null)
		{
			//import the summary xml file to the db as an attachment
			String summaryFilename = fpathpar + FileTools.getFileSeparator() + STL_FOLDER + FileTools.getFileSeparator() + SUMMARY_FILE;
			
			// The summary is read only if it exists; an empty or unreadable file skips the
			// attachment step.
			File summaryFile = new File(summaryFilename);
			byte[] xmlFileBytes = null;
			try 
			{
				if(summaryFile.isFile())
				{
					xmlFileBytes = FileTools.readAsBytes(summaryFile);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace(System.out);
			}
			
			//try to update existing xml if possible
			if(xmlFileBytes != null && xmlFileBytes.length > 0)
			{
				try
				{
					//get the current xml file:
					ImageAttrib oldAttrib = (caseCimage != null)? caseCimage.getAttrib(CImage.AT_CADCAM_SUMMARY_FILE) : null;
					
					//use the new data for update or insertion:
					CImage attCimage = null;
					// The attachment image is updated when the case's summary attribute points to
					// an image that still loads; otherwise a new attachment image is inserted.
					boolean oldAttCimageFound = false;
					ImageInfo attImageInfo = new ImageInfo();
					attImageInfo.setPatientID(m_cpatient.getPersonID());
					attImageInfo.setImageType(9);
					
					if(oldAttrib != null)
					{
						attImageInfo.setImageID(oldAttrib.getIntValue());
						
						attCimage = m_Module.m_ImagingProxy.getCImage(attImageInfo, false, false);
						if(attCimage != null)
						{
							oldAttCimageFound = true;
						}
					}
					
					// The attachment's image date and time come from the summary file's
					// modification time.
					long filedate = summaryFile.lastModified();
					
					Calendar ca = Calendar.getInstance();
					ca.setTimeInMillis(filedate);
					
					int dateint = RxTimeTools.getDateInt(ca); 
					int timeint = RxTimeTools.getTimeInt(ca); 
					
					attImageInfo.setImageDate(dateint);
					attImageInfo.setImageTime(timeint);
					
					attImageInfo.setUpdatedDate(0);
					attImageInfo.setUpdatedTime(0);
					
					attImageInfo.setImageSize((xmlFileBytes != null)?xmlFileBytes.length:0);
					dot = summaryFilename.lastIndexOf('.');
					extension = (dot >= 0) ? summaryFilename.substring(dot + 1) : "-";
					attImageInfo.setImageFormat(extension);
					
					attImageInfo.setOperatorID(m_Module.m_App.getCurrentUser().getPersonID());
					
					if(attCimage == null)
					{
						attCimage = new CImage(attImageInfo, xmlFileBytes);
					}
					
			        //Set image desctiption
			        attCimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, "Restoration Plans");
			 
			        //Set image format
			        attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, extension);
					           
			        //Set image source file name
			        attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, summaryFile.getName());
			        
			        //Set parent image id
			        attCimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, caseCimage.getImageID());

			        //Set image operator
			        attCimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_Module.m_App.getCurrentUser().getPersonID());
			        
			        if(!oldAttCimageFound)
			        {
			        	attCimage = m_Module.m_ImagingProxy.insertImage(m_cpatient, null, attCimage, xmlFileBytes, m_Module.m_App.getClientWorkstation().getDeviceID(), false);	
			        }
			        else
			        {
			        	attCimage = m_Module.m_ImagingProxy.updateExistingImage(attCimage, xmlFileBytes, null);
						attCimage = m_Module.m_ImagingProxy.updateImage(attCimage);
			        }
			 
			        //Store attachment reference attribute
			        ImageAttrib attachmentAttrib = new ImageAttrib();
			        // Attribute 1102 on the case stores the attachment's image id, reusing the old
			        // attribute's id when one existed. The 2D image list is refreshed afterwards
			        // so the attachment shows up.
			        attachmentAttrib.setAttribType(1102);
			        attachmentAttrib.setImageID(caseCimage.getImageID());
					attachmentAttrib.setIntValue(attCimage.getImageID());
					
					if(attachmentAttrib != null)
					{
						if(oldAttrib == null && caseCimage != null)
						{
							attachmentAttrib = m_Module.m_ImagingProxy.updateImageAttrib(null, attachmentAttrib);
							caseCimage.replaceAttribute(attachmentAttrib);
							RxLogWriter.writeLogMsg("New attachmentAttribute created", true);
						}
						else if(caseCimage != null)
						{
							if(oldAttrib != null)
							{
								attachmentAttrib.setAttribID(oldAttrib.getAttribID());	
							}
							
							attachmentAttrib = m_Module.m_ImagingProxy.updateImageAttrib(oldAttrib, attachmentAttrib);
							caseCimage.replaceAttribute(attachmentAttrib);
							RxLogWriter.writeLogMsg("Old attachmentAttribute updated", true);
						}
						
						//refresh the 2D image list
						try
						{
							IImagingServices imagingServices = (IImagingServices) m_Module.m_App.getServiceProvider(IImagingServices.class);
							imagingServices.refreshImageList(true);
						}
						catch(Exception e)
						{
							RxLogWriter.writeLogMsg("Exception on refreshing (2d) image list after attachment import: " + e.getMessage());
						}
					}
				}
				catch(RemoteException re)
				{
					re.printStackTrace(System.out);
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
		}
		else
		{
			RxLogWriter.writeLogMsg("CAD/CAM Case import to db not successful... Skipping the attributes.");
			caseCimage = null;
		}
		
		return caseCimage;
	}
	
	/**
	 * Deletes each listed folder on a background thread so the launch is not delayed; failures are
	 * only logged.
	 */
	private void removeUnusedCasefoldersFromLocal(final ArrayList<File> deletables)
	{
		Thread cleanerThread = new Thread(new Runnable()
		{
		    public void run()
		    {
				for(File pathToDelete : deletables)
				{
					RxLogWriter.writeLogMsg("Found a case folder older than one month. Deleting " + pathToDelete.getAbsolutePath());
				    if(!FileTools.deleteAllFiles(pathToDelete))
					{
				    	RxLogWriter.writeLogMsg("FAILED to delete cad/cam case folder contents at " + pathToDelete.getAbsolutePath());
					}
					
					if(pathToDelete.exists() && !pathToDelete.delete())
					{
						RxLogWriter.writeLogMsg("FAILED to delete cad/cam case folder at " + pathToDelete.getAbsolutePath());
					}
				}
				
				RxLogWriter.writeLogMsg("Case path cleaner thread finished");
		    }
		});
		
		cleanerThread.start();
	}
	
	/**
	 * Sorts the local case folders under patientsPath, laid out as <id>/<patient
	 * name>/restorations/<scan>, into folders to delete and folders to offer for rescue. Scans
	 * whose upload is still registered are skipped. Older saved cases of other patients become
	 * deletable. Folders whose files changed after the case was opened, or that have content but
	 * no caseinfo.txt, become rescuable.
	 */
	class CleanAndRescue
	{
        String patientsPath = "";
        String skipScanId = "";
        ArrayList<File> deletableTempCases;
        ArrayList<UnsavedCaseObj> rescuableTempCases;
        String dispId_current = "";
		
		/**
		 * skipScanId is the scan being opened, which is never listed as deletable; dispId_current
		 * keeps the current patient's folders out of the age-based deletion.
		 */
		public CleanAndRescue(String patientsPath, String skipScanId, String dispId_current)
		{
			this.patientsPath = patientsPath;
			this.skipScanId = skipScanId;
			this.dispId_current = dispId_current;
			this.deletableTempCases = new ArrayList<File>();
			this.rescuableTempCases = new ArrayList<UnsavedCaseObj>();
		}
		
		public ArrayList<File> getDeletableCases()
		{
			return deletableTempCases;
		}

		public ArrayList<UnsavedCaseObj> getRescuableCases()
		{
			return rescuableTempCases;
		}
		
		/**
		 * Does the same work as fillCleanAndRescueLists, which prepareProcessParams calls
		 * directly.
		 */
		public void run()
		{
			fillCleanAndRescueLists();
		}
		
		public void fillCleanAndRescueLists()
		{
	        // The cutoff is one calendar month before now.
	        Calendar monthAgo = Calendar.getInstance();
			long millisNow = monthAgo.getTimeInMillis();
			
			monthAgo.add(Calendar.MONTH, -1);
			long millisOneMonthAgo = monthAgo.getTimeInMillis();
			
			System.out.println("millisNow:" +millisNow + ";millisOneMonthAgo:" +millisOneMonthAgo);
			
			//check case folders of all patients
			File[] patientIdPaths = (new File(patientsPath)).listFiles();
			for (File patientIdPath : patientIdPaths)
			{
				if (patientIdPath.isDirectory())
				{
					File[] patientDuplicates = patientIdPath.listFiles();
					for (File patient : patientDuplicates)
					{
						if (patient.isDirectory())
						{
							File[] patientContents = patient.listFiles();
							for (File restorations : patientContents)
							{	// check for restorations
								// Only a folder named restorations, in any letter case, is
								// scanned; other entries of the patient folder are ignored.
								if (restorations.isDirectory() && restorations.getName().equalsIgnoreCase(RESTORATIONS))
								{
									File[] scanIdPaths = restorations.listFiles();
									
								    scanLoop:
									for (File scanIdPath : scanIdPaths)
									{
										// Scans registered as importing are skipped, since their
										// folder is still being zipped and re-checked.
										if (scanIdPath.isDirectory() && !m_CadCamModule.isImportInProcess(scanIdPath.getName()))
										{
											String caseinfoTxtPath = scanIdPath.getAbsolutePath() + FileTools.getFileSeparator() + "pinfopath" + FileTools.getFileSeparator() + "caseinfo.txt";
											File caseinfo = new File(caseinfoTxtPath);
											
											// Defaults to now, so a caseinfo without a timestamp
											// line never counts as expired.
											long caseTimestamp = millisNow;
											long caseOpenTimestamp = 0;
											int caseImageId = 0;
											
											String firstName = "";
											String lastName  = "";
											String patientId = "";
											
											// A "skipcleanandrescue|true" line excludes the folder
											// from both the expiry check and the change check.
											boolean skipCrashAndExpiryTest = false;
											
											if(caseinfo != null && caseinfo.isFile())
											{
												//parsing caseinfo.txt
												LinkedList<String> caseInfoLines = new LinkedList<String>();
												try
												{
													caseInfoLines = FileTools.readTextFile(caseinfo, false);
												}
												catch(Exception e1)
												{
													System.out.println("Failed to read caseinfo txt file: " + e1.getMessage());
												}
												
												if(caseInfoLines != null && caseInfoLines.size() > 0)
												{
													for(String line : caseInfoLines)
													{
														try
														{
															if(line.contains(INFO_TIMESTAMP))
															{
																String[] parts = line.split("\\|");
																if(parts.length > 0)
																{
																	caseTimestamp = Long.parseLong(parts[parts.length -1]);
																}
															}
															
															if(line.contains(INFO_CASE_OPEN_TIME))
															{
																String[] parts = line.split("\\|");
																if(parts.length > 0)
																{
																	caseOpenTimestamp = Long.parseLong(parts[parts.length -1]);
																}
															}
															
															if(line.contains(INFO_CASE_IMAGE_ID))
															{
																String[] parts = line.split("\\|");
																if(parts.length > 0)
																{
																	caseImageId = Integer.parseInt(parts[parts.length -1]);
																}
															}
															if(line.contains("skipcleanandrescue|"))
															{
																String[] parts = line.split("\\|");
																if(parts.length > 0)
																{
																	skipCrashAndExpiryTest = Boolean.parseBoolean(parts[parts.length -1]);
																}
															}
														
															if(line.contains(INFO_FIRSTNAME))
															{
																String[] parts = line.split("\\|");
																if(parts.length > 0)
																{
																	firstName = parts[parts.length -1];
																}
															}
															
															if(line.contains(INFO_LASTNAME))
															{
																String[] parts = line.split("\\|");
																if(parts.length > 0)
																{
																	lastName = parts[parts.length -1];
																}
															}
															
															if(line.contains(INFO_PATIENT_ID))
															{
																String[] parts = line.split("\\|");
																if(parts.length > 0)
																{
																	patientId = parts[parts.length -1];
																}
															}
														}
														catch(Exception e)
														{
															System.out.println("failed to parse param: " + e.getMessage());
														}
													}
												}
											}
											else if(scanIdPath.listFiles().length > 2)
											{
												//folder with content but without caseinfo is treated as a new unsaved case
												UnsavedCaseObj unsavedCO = new UnsavedCaseObj(scanIdPath, true);

												// A folder with more than two entries and no
												// caseinfo.txt is offered as a new unsaved case.
												rescuableTempCases.add(unsavedCO);
											}
											
											//if timestamp was found, and timestamp is before (less than) 1 month. DELETABLE.
											//if caseopen time was found, AND files are modified after casetime --> rescuable. stop checking other files and go to next scan path.
											if(skipCrashAndExpiryTest)
											{
												System.out.println("Skipping CleanAndRescue for scan path " + scanIdPath);
											}
											else
											{
												// The saved branch covers an open time of 0 or less
												// with a non-zero timestamp. Otherwise, meaning an
												// open time above 0 or both values 0, the folder's
												// files are checked. One non-pinfopath file newer
												// than the open time makes it rescuable, with
												// metadata unless both values are 0. A caseinfo
												// holding only "timestamp|0" thus gives a rescuable
												// new case as soon as any file exists.
												if(caseOpenTimestamp <= 0 && (caseTimestamp != 0 || caseOpenTimestamp != 0))
												{
													//deletable if caseTimestamp < millisOneMonthAgo
													if(0 < caseTimestamp && caseTimestamp < millisOneMonthAgo)
													{
														//only cases of other patients
														if(!patientIdPath.getName().equalsIgnoreCase(dispId_current) && !scanIdPath.getName().equalsIgnoreCase(skipScanId))
														{
															// Expired means a positive timestamp older than the
															// cutoff. Only other patients' folders qualify, and
															// never the scan being opened.
															deletableTempCases.add(scanIdPath);
														}
													}
													else if(m_removeOtherScans) 
													{
														//remove the other scans of the current patient
														try
														{
															// With -removescans=true, unexpired saved scans of
															// the current patient other than the one being
															// opened are deleted too.
															if(patientIdPath.getName().equalsIgnoreCase(dispId_current))
															{
																if(!scanIdPath.getName().equalsIgnoreCase(skipScanId))
																{
																	deletableTempCases.add(scanIdPath);
																}
															}
														}
														catch(Exception e)
														{
															System.out.println("Error processing removable scans of current patient: " + e.getMessage());
														}
													}
												}
												else
												{
										        	LinkedList<File> filesOfCase = FileTools.findFilesFromFolder(scanIdPath, true);
										        	if(filesOfCase != null && filesOfCase.size() > 0)
										        	{
										        		for(File fileInCase : filesOfCase)
										        		{
										        			if(fileInCase.isFile() && !fileInCase.getAbsolutePath().toLowerCase().contains(PINFOPATH))
										        			{
											        			if(fileInCase.lastModified() > caseOpenTimestamp)
											        			{
											        				System.out.println("File changed after opening cad/cam case: " + fileInCase.getAbsolutePath());
											        				
											        				// The first changed file is enough; one rescue entry
											        				// is made per scan folder and the remaining files
											        				// are not checked.
											        				UnsavedCaseObj unsavedCO = null;
											        				if((caseTimestamp != 0 || caseOpenTimestamp != 0))
											        				{
												        				//rescuable with metadata
												        				unsavedCO = new UnsavedCaseObj(scanIdPath, firstName, lastName, patientId, caseImageId);
											        				}
											        				else
											        				{
												        				unsavedCO = new UnsavedCaseObj(scanIdPath, true);
											        				}
											        				
											        				if(unsavedCO != null)
											        				{
												        				rescuableTempCases.add(unsavedCO);
											        				}
											        				
											        				continue scanLoop;
										        				}
										        			}
										        		}
										        	}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			long millisAfter = (new java.util.Date()).getTime();
			System.out.println("time passed (sec): " + ((double)millisAfter - millisNow) / 1000);
			
			System.out.println("CleanAndRescue thread finished");
		}
	}

	/**
	 * One leftover case folder to offer for rescue. It is either a new case with only its path, or
	 * a case with the patient names, person id text and case image id read from caseinfo.txt.
	 */
	class UnsavedCaseObj
	{
		/**
		 * Metadata form; the strings are trimmed, so none may be null, and the case counts as an
		 * existing one.
		 */
		public UnsavedCaseObj(File scanIdPath, String patientFirstName, String patientLastName, String patientPersonId, int origImageId)
		{
			super();
			this.scanIdPath = scanIdPath;
			this.patientFirstName = patientFirstName.trim();
			this.patientLastName = patientLastName.trim();
			this.patientPersonId = patientPersonId.trim();
			this.origImageId = origImageId;
			isNewCase = false;
		}
		
		/**
		 * Path-only form for folders without usable metadata; the name and id fields stay null.
		 */
		public UnsavedCaseObj(File scanIdPath, boolean isNewCase)
		{
			super();
			this.scanIdPath = scanIdPath;
			this.isNewCase = isNewCase;
		}

		File scanIdPath;
		String patientFirstName;
		String patientLastName;
		String patientPersonId;
		int origImageId;
		boolean isNewCase;
		public File getScanIdPath()
		{
			return scanIdPath;
		}
		public void setScanIdPath(File scanIdPath)
		{
			this.scanIdPath = scanIdPath;
		}
		public String getPatientFirstName()
		{
			return patientFirstName;
		}
		public void setPatientFirstName(String patientFirstName)
		{
			this.patientFirstName = patientFirstName.trim();
		}
		public String getPatientLastName()
		{
			return patientLastName;
		}
		public void setPatientLastName(String patientLastName)
		{
			this.patientLastName = patientLastName.trim();
		}
		public String getPatientPersonId()
		{
			return patientPersonId;
		}
		public void setPatientPersonId(String patientPersonId)
		{
			this.patientPersonId = patientPersonId.trim();
		}
		public int getOrigImageId()
		{
			return origImageId;
		}
		public void setOrigImageId(int origImageId)
		{
			this.origImageId = origImageId;
		}
	}
	
	/**
	 * One original STL of a case: its image, the checksum it is compared with (or the "update"
	 * marker that forces replacement), its local path and its file name.
	 */
	class ExistingStlFile
	{
		public ExistingStlFile()
		{
			
		}
		public ExistingStlFile(CImage origStlCimage, String origStlMd5, String stlFilePath)
		{
			super();
			this.origStlCimage = origStlCimage;
			this.origStlMd5 = origStlMd5;
			this.stlFilePath = stlFilePath;
		}

		public ExistingStlFile(CImage cimage, String stlFileName)
		{
			this.origStlCimage = cimage;
			this.stlFileName = stlFileName;
		}


		CImage 	origStlCimage;
		String origStlMd5;
		String stlFilePath;
		String stlFileName;
		
		public CImage getOrigStlCimage()
		{
			return origStlCimage;
		}
		public void setOrigStlCimage(CImage origStlCimage)
		{
			this.origStlCimage = origStlCimage;
		}
		public String getOrigStlMd5()
		{
			return origStlMd5;
		}
		public void setOrigStlMd5(String origStlMd5)
		{
			this.origStlMd5 = origStlMd5;
		}
		public String getStlFilePath()
		{
			return stlFilePath;
		}
		public void setStlFilePath(String stlFilePath)
		{
			this.stlFilePath = stlFilePath;
		}
		public String getStlFileName()
		{
			return stlFileName;
		}
		public void setStlFileName(String stlFileName)
		{
			this.stlFileName = stlFileName;
		}
	}
}
