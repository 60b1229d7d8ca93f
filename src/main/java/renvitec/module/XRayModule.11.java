package renvitec.module;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.util.AbstractList;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.types.ImgLoader;
import renvitec.ui.MainImageFrame;
import renvitec.ui.PartitionDialog;
import renvitec.ui.StudySelectionDlg;
import renvitec.ui.TwainSettingsDlg;
import vallanix.tools.LoginDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

import pelvanex.TwainSource;

/**
 * X-Ray Module of Romexis Client
 */
public class XRayModule extends RxPanel implements IRxImagingModule,
		IImagingServices, IImgOverviewListener, ICloudSteward {

	/********************************************************************************/
	/* Variables */
	/********************************************************************************/

	protected IImagingProxy m_ImagingProxy;

	private IResourceProxy m_ResourceProxy;

	private IBaseProxy m_BaseProxy;

	private Device m_ClientWorkstation;

	protected IRxApplication m_App;

	/** Main application window for client */
	protected Frame m_MainFrame;

	/** Local settings for client */
	public CLocalSettings m_CLocalSettings;

	protected CPatient m_CPatient;

	/** context of search */
	protected ImgLoader m_ImgContext;

	protected CUser m_CUser;

	protected MainImageFrame m_ImageFrame;

	private Frame m_Owner;

	private Device m_ClientWS;

	/**
	 * Checks the storage for previously scanned ProScanner images, if any that
	 * belong to current patient warns about them and if not it asks for
	 * confirmation to continue TWAIN scanning
	 *
	 * @param td folder of the temporary files
	 * @param autoImport
	 * @return true if TWAIN scanning may continue
	 */
	public boolean getProScannerTempFiles(String td, boolean autoImport) {
		// Built as "folder;name1;name2;" so it matches the list format that fetchTWAINFiles splits
		// on ';'. For example, folder C:/t and two files give "C:/t;a.tif;b.tif;".
		String fileNames = null;
		File folder = new File(td);
		String strBegin = "_pm_proscanner_";
		LinkedList<Integer> llOtherIDs = new LinkedList<Integer>();

		// Files are picked by name prefix only. Sidecar ".txt" parameter files share the prefix
		// and are skipped in the loop below.
		LinkedList<File> tempFiles = FileTools
				.findFilesBeginFromFolder(folder, strBegin);
		if (tempFiles != null && tempFiles.size() > 0) {
			boolean bCurPat = false;
			boolean bCurPatFound = false;
			int nID = m_CPatient.getPersonID();

			// From here strBegin carries the current patient's ID. Names containing it count as
			// this patient's images, and every other image counts as another patient's.
			strBegin += Integer.toString(nID);
			int nFilesOther = 0;
			int nFilesCur = 0;
			for (int i = 0; i < tempFiles.size(); i++) {
				bCurPat = false;
				File file = tempFiles.get(i);
				String strName = file.getName();
				if (!strName.endsWith(".txt")) {
					if (strName.contains(strBegin)) {
						bCurPatFound = true;
						nFilesCur++;
						bCurPat = true;
						// The folder is written only before the first name, so it stays the first
						// token of the list.
						if (nFilesCur == 1) {
							fileNames = td + ";" + strName;
						} else {
							fileNames += strName;
						}
						fileNames += ";";
					} else {
						nFilesOther++;
						String strTemp = "";
						// The text between index 10 and the next '_' is read as another patient's
						// ID. Names where it does not decode as a number are counted in
						// nFilesOther but add no ID.
						int nFound = strName.indexOf("_", 10);
						if (nFound > 0) {
							strTemp = strName.substring(10, nFound);
							try {
								int nIDOther = Integer.decode(strTemp);
								Integer iE = new Integer(nIDOther);
								llOtherIDs.add(iE);
							} catch (NumberFormatException ex) {
							}
						}
					}
				}
			}
			String strMessage = new String();
			int iOption = 0;
			// Images for the current patient take precedence. They are imported now, and the
			// method returns false even if the import succeeds, so TWAIN acquisition has to be
			// started again.
			if (bCurPatFound && nFilesCur > 0) {
				Object[] options = {RxText.L_OK};
				try {
					strMessage = String
							.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING1,
									nFilesCur);
				} catch (IllegalFormatException ex) {
					strMessage = "Previously scanned image(s) that have not been imported to Romexis found for this patient."
							+ "\nImages are imported now. After that please start TWAIN scanning again!";
				}
				iOption = JOptionPane.showOptionDialog(null, strMessage,
						ResImg.L_TB_H_PROSCANNER, JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options, options[0]);
				System.out
						.println("XRayModule:onProScannerAcquire: Import unsaved PROSCANNER images");
				// fetchProScannerFiles starts the import instead of continuing with TWAIN acquire
				// return false stops the process for now
				try {
					// Any failure during the import is reported to the user and logged, but it
					// does not change the false result.
					fetchProScannerFiles(fileNames, autoImport);
				} catch (Throwable e) {

					RxLogWriter.writeLogMsg("ProScanner/Failed to aquire images",
							e);
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_MainFrame,
							ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(),
							ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				}
				return false;
			} else if (nFilesOther > 0) {
				Object[] options = {RxText.L_OK, RxText.L_CANCEL};
				AbstractList<CPatient> m_PatientList;
				m_PatientList = null;
				boolean caseSensitive = false;
				Person person = new Person();
				int lenOtherIDs = llOtherIDs.size();
				String strOtherExtIDs = "";
				int nPrevIDO = -1;
				for (int i = 0; i < lenOtherIDs; i++) {
					Integer intID = llOtherIDs.get(i);
					int nIDO = intID.intValue();
					// Only consecutive repeats of an ID are skipped, so the same patient is looked
					// up once per run of equal IDs in the list order.
					if (nIDO != nPrevIDO) {
						nPrevIDO = nIDO;
						person.setPersonID(nIDO);
						try {
							m_PatientList = m_ResourceProxy.selectCPatient(
									person,
									caseSensitive, null);
						} catch (Exception exx) {
							System.out
									.println("Could not initialize patientlist\r\n");
							// If the patient lookup fails, scanning is allowed to continue without
							// showing the warning.
							return true;
						}
						int nPat = m_PatientList.size();
						CPatient cpatient = null;
						String strID = "";
						// Chooses which patient identifier getDispID shows in the warning text.
						int PidUsage = RxSettings.getGN(52, 0);
						if (nPat >= 0 && m_PatientList != null) {
							for (int j = 0; j < nPat; j++) {
								cpatient = m_PatientList.get(j);
								strID = cpatient.getDispID(PidUsage);
								strOtherExtIDs += "\"" + strID + "\" ";
							}
						}
					}
				}
				// The localized format takes the file count and the quoted ID list. If the
				// resource string does not fit these arguments, a fixed English text is used
				// instead.
				try {
					strMessage = String
							.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING2,
									nFilesOther, strOtherExtIDs);
				} catch (IllegalFormatException ex) {
					strMessage = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)"
							+ "\nYou may continue with this patient!";
				}
				// When no other patient's ID could be parsed, no dialog is shown and the method
				// falls through to return true.
				if (lenOtherIDs > 0) {
					JOptionPane optionPane = new JOptionPane();
					iOption = optionPane.showOptionDialog(null, strMessage,
							ResImg.L_TB_H_PROSCANNER, JOptionPane.DEFAULT_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options,
							options[0]);
					// The options are OK then CANCEL, so index 1 is CANCEL. Closing the dialog
					// gives -1, which continues scanning.
					if (iOption == 1) {
						// CANCEL
						return false; // should stop since no images were
										// imported
					} else {
						return true; // continue
					}
				}
			}
		}
		return true;
	}

	/**
	 * Hides all JButtons from JComponent and it's child comp
	 * 
	 * @param container
	 */
	private void hideButtons(Container container) {
		// Recurses into every Container, and JButton is one too, so buttons nested anywhere under
		// the container are hidden.
		int c = container.getComponentCount();
		for (int i = 0; i < c; i++) {
			Component com = container.getComponent(i);
			if (com instanceof JButton) {
				com.setVisible(false);
			}
			if (com instanceof Container) {
				hideButtons((Container) com);
			}
		}
	}

	/**
	 * Imports files from TWAIN and prompts user if necessary
	 * 
	 * @param fileNames
	 * @param autoImport
	 * @throws Exception
	 */
	private void fetchTWAINFiles(final String fileNames,
			final boolean autoImport) throws Exception {
		fetchTWAINFiles(fileNames, autoImport, null);
	}

	/**
	 * Imports files from TWAIN using the settings of the given TWAIN source
	 * and prompts user if necessary
	 *
	 * @param fileNames
	 * @param autoImport
	 * @param ts
	 * @throws Exception
	 */
	private void fetchTWAINFiles(String fileNames,
			final boolean autoImport, TwainSource ts) throws Exception {
		// A per-source setting, when a source is given, overrides the local setting. Both default
		// to 1, which means the import dialog is shown.
		final boolean showImportDialog;
		if (ts == null) {
			showImportDialog = CLocalSettings.getIntVal(86, 1) != 0;
		} else {
			showImportDialog = ts
					.getIntSetting(
							7,
							CLocalSettings.getIntVal(86, 1))
					.intValue() != 0;
		}
		// Without file names and without auto import there is nothing to do. Listeners and
		// overview images are not refreshed in that case.
		if (fileNames == null && !autoImport) {
			System.out.println("XRayModule:fetchTWAINFiles:No new files");
		} else { // not (fileNames == null...
			final boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
			String indir = CLocalSettings.getStringVal(81, "");
			String errordir = CLocalSettings.getStringVal(82, "");
			if (ts != null) {
				indir = ts.getStringSetting(2, indir);
				errordir = ts.getStringSetting(3, errordir);
			}
			boolean fromAuto = false;
			// Auto import collects every regular file directly in indir into the same
			// "folder;name;" list that TWAIN would deliver.
			if (fileNames == null && autoImport) {
				fromAuto = true;
				System.out
						.println("XRayModule:fetchTWAINFiles:no filenames from TWAIN, trying auto import from:'"
								+ indir + "'");
				if (indir != null && indir.trim().length() >= 1) {
					try {
						File dir = new File(indir);
						// list() returns null when indir is not a readable directory. The loop
						// then throws, and the catch clears fileNames so nothing is imported.
						String[] children = dir.list();
						for (String child : children) {
							String cn = dir.getCanonicalPath() + "/" + child;
							File childfile = new File(cn);
							if (!childfile.isFile()) {
								continue;
							}
							System.out
									.println("XRayModule:fetchTWAINFiles:auto import:"
											+ cn);
							if (fileNames == null) {
								fileNames = dir.getCanonicalPath() + ";";
							}
							fileNames += child + ";";
						}
					} catch (Exception e) {
						System.out
								.println("XRayModule:fetchTWAINFiles:auto import failed");
						e.printStackTrace(System.out);
						fileNames = null;
					}
				} else {
					System.out
							.println("XRayModule:fetchTWAINFiles:bad auto import dir");
				}
			}
			ProgressMonitor m_Monitor = null;
			// The monitor exists only when the import dialog is off. Every use below is guarded by
			// !showImportDialog for that reason.
			m_Monitor = showImportDialog
					? null
					: new ProgressMonitor(this, "Processing Images from TWAIN",
							"Inserting Images To Database (0/0)         ", 1, 1);
			// A string without ';' is not a list and is handled as a single file path in the else
			// branch.
			if (fileNames != null && fileNames.contains(";")) {
				StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
				if (!tokenizer.hasMoreTokens()) {
					return;
				}
				String folder = tokenizer.nextToken();
				// Counted after the folder token has been taken, so this is the number of image
				// names only.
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
						System.out.println("XRayModule:fetchTWAINFiles:image:"
								+ curimage + ":" + images);
						m_Monitor.setNote("Inserting Images To Database ("
								+ curimage + "/" + images + ")");
						// Progress is set to the number of images finished so far. For 3 images
						// the notes read 1/3, 2/3, 3/3 while progress goes 0, 1, 2.
						m_Monitor.setProgress(curimage - 1);
						curimage++;
					}
					String name = tokenizer.nextToken();
					File file = new File(folder + "/" + name);
					if (!file.exists()) {
						RxLogWriter.writeLogMsg(
								"File from scanner does not exist\n"
										+ file.getCanonicalPath(), false);
						continue;
					}
					int defaultType = CLocalSettings.getIntVal(87, 2);
					if (ts != null) {
						defaultType = ts
								.getIntSetting(
										8,
										defaultType)
								.intValue();
					}
					// The configured type is shifted by one. A recognized Imagetype in the
					// parameter file replaces it with an absolute value: 1 gives 3, 16 gives 1, 32
					// gives 2, and any other value keeps the shifted default.
					defaultType++;
					String scanner = null;
					double resolution = -1;
					// The optional "<name>.txt" sidecar supplies Device, Resolution and Imagetype.
					// A missing or unparsable Resolution leaves it at -1.
					File paramFile = new File(folder + "/" + name + ".txt");
					if (paramFile.exists()) {
						Properties p = new Properties();
						FileInputStream stream = new FileInputStream(paramFile);
						p.load(stream);
						scanner = p.getProperty("Device");
						String res = p.getProperty("Resolution");
						try {
							resolution = Double.parseDouble(res);
						} catch (NumberFormatException ex1) {
						}
						String types = p.getProperty("Imagetype");
						int type = 0;
						try {
							type = Integer.parseInt(types);
						} catch (NumberFormatException ex1) {
						}
						switch (type) {
						case 1:
							defaultType = 3;
							break;
						case 16:
							defaultType = 1;
							break;
						case 32:
							defaultType = 2;
							break;
						}
						System.out
								.println("XRayModule:fetchTWAINFiles:param file:type:"
										+ defaultType
										+ "/"
										+ type
										+ ":device:"
										+ scanner
										+ ":resolution:"
										+ resolution);
						stream.close();
					}
					boolean isDicom = false;
					boolean result = false;
					try {
						// Any exception from importImage is logged and counted as a failed import,
						// so the remaining files are still processed.
						result = importImage(ResImg.L_IMPORT, file, false,
								new ImageInfo(), autoImport, defaultType,
								scanner, resolution, showImportDialog, true, dicomfullEnabled,
								null, ts);
					} catch (Exception e) {
						RxLogWriter
								.writeLogMsg("XRayModule:fetchTWAINFiles: ", e);
						result = false;
					}
					// In auto import, a failed file is moved to errordir and replaces any existing
					// file of the same name. Its sidecar stays in place.
					if (fromAuto && !result) {
						if (errordir != null && errordir.trim().length() >= 1) {
							try {
								File error = new File(errordir);
								String newname = error.getCanonicalPath()
										+ File.separatorChar + file.getName();
								System.out
										.println("XRayModule:fetchTWAINFiles:moving failed import to error dir:"
												+ newname);
								File newfile = new File(newname);
								if (newfile.exists()) {
									try {
										newfile.delete();
									} catch (Exception e) {
									}
								}
								file.renameTo(new File(newname));
							} catch (Exception e) {
								System.out
										.println("XRayModule:fetchTWAINFiles:moving to error dir failed");
								e.printStackTrace(System.out);
							}
						} else {
							System.out
									.println("XRayModule:fetchTWAINFiles:bad auto import dir");
						}
						continue;
					}
					// After a successful import, both the image and its ".txt" sidecar are deleted
					// so the next scan does not find them again.
					if (result) {
						try {
							file.delete();
							String strTxtFile = folder + "/" + name + ".txt";
							System.out.println("Text file: " + strTxtFile);
							file = new File(strTxtFile);
							if (!file.exists()) {
								RxLogWriter.writeLogMsg(
										"XRayModule:fetchTWAINFiles:Text file from scanner in temp folder does not exist\n"
												+ file.getCanonicalPath(),
										false);
								continue;
							}
							if (!file.delete()) {
								System.out
										.println("XRayModule:fetchTWAINFiles:Could not delete TWAIN text file :"
												+ strTxtFile);
							}
						} catch (Exception ex) {
							System.out
									.println("XRayModule:fetchTWAINFiles:error deleting TWAIN file:"
											+ file.getCanonicalFile());
							ex.printStackTrace(System.out);
							continue;
						}
					} else {
						// temp file is left in the temp folder
						RxLogWriter
								.writeLogMsg("XRayModule:fetchTWAINFiles: FAILED to save scanned file.Image not deleted in TEMP folder\n");
					}
				}
			} else {
				if (fileNames != null) {
					boolean isDicom = false;
					// A single path is imported with the import dialog always shown and with no
					// type, device or resolution hints.
					importImage(ResImg.L_IMPORT, new File(fileNames), false,
							new ImageInfo(), autoImport, -1, null, -1,
							true, true, dicomfullEnabled, null, ts);
				}
			}
			// Listeners and overview images are refreshed once after all files have been
			// processed, whatever the individual results were.
			notifyImageLoadListeners();
			boolean resetImageFrame = false;
			setOverviewImages(resetImageFrame);
			if (!showImportDialog) {
				m_Monitor.close();
			}
		}// end not (fileNames == null...
	}
	/**
	 * Show TWAIN Settings Dialog
	 * 
	 * @param owner
	 * @param source
	 * @param clientWorkstation
	 * @param baseProxy
	 * @param localSettings
	 */
	public void setSettings(Frame owner, Component source, Device clientWorkstation, IBaseProxy baseProxy,
			CLocalSettings localSettings) {
		// Stores the owner and workstation before the modal dialog opens.
		m_Owner = owner;
		m_ClientWS = clientWorkstation;
		TwainSettingsDlg ts = new TwainSettingsDlg(m_MainFrame, owner, source,
				m_BaseProxy, m_CLocalSettings, m_ClientWS);
		ts.setVisible(true);
	}

	/**
	 * Check authentication and show the TWAIN settings
	 */
	private void onTwainSelectSource() {
		// Without an approving user the settings dialog is not opened.
		CUser au = authorizedForTWAIN();
		if (au == null) {
			return;
		}
		try {
			setSettings(m_MainFrame, m_ImageFrame.getMainPanel(), m_ClientWorkstation,
					m_BaseProxy, m_CLocalSettings);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(),
					ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Select study template and create a new study for the current patient
	 */
	private void onNewStudy() {

		Frame frame = m_MainFrame;

		boolean siteSelectionEnabled = false;
		StudySelectionDlg studySelectionDlg = new StudySelectionDlg(m_MainFrame, ResImg.L_SELECT_TEMPLATE,false,false);
		boolean getStudies = false;
		boolean getTemplates = true;

		// Filled with templates only. If filling fails, no dialog is shown.
		if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)== false)
		{
			return;
		}
		
		studySelectionDlg.setVisible(true);
		// A return value of 0 means a template was chosen, and any other value cancels.
		if (studySelectionDlg.getReturnValue() !=0)
		{
			return;
		}
		CStudy cstudy = studySelectionDlg.getSelectedStudy();
		insertNewStudy(cstudy);
	}

	private void onPartitionImage(){

		LinkedList<CDecodedImage>  imagesToExport = m_ImageFrame.getViewedImages(new LinkedList<CDecodedImage>());

		int imageCnt = imagesToExport.size();

		// Partitioning works on exactly one viewed image. Zero or several images only produce a
		// warning.
		if(imageCnt != 1){
			JOptionPane.showMessageDialog(m_ImageFrame.getMainPanel(),
						ResImg.E_PARTITION_OPEN_ONLY_ONE_IMAGE,
						ResImg.L_PARTITION_IMAGE, JOptionPane.WARNING_MESSAGE);
				return;
		}

		Frame frame = m_MainFrame;

		boolean siteSelectionEnabled = false;
		StudySelectionDlg studySelectionDlg = new StudySelectionDlg(m_MainFrame, ResImg.L_SELECT_TEMPLATE,false,false);
		boolean getStudies = false;
		boolean getTemplates = true;

		if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)== false)
		{
			return;
		}

		CStudy cstudy = null;
		
		// a configured template is used directly without asking
		int val = m_App.getLocalSettings().getIntVal(900, 0);
		// A positive value selects the template with that ID without asking the user. If no
		// template has that ID, the selection dialog is shown as usual.
		if(val>0) {
			for (CStudy study : studySelectionDlg.getStudies()) {
				if(study.getCTemplate().getTemplateID() == val) {
					cstudy = study;
					break;
				}
			}
		}

		if(cstudy==null) {
			studySelectionDlg.setVisible(true);
		}

		if(cstudy==null && studySelectionDlg.getReturnValue() !=0)
		{
			return;
		}
		
		if(cstudy==null) {
			cstudy = studySelectionDlg.getSelectedStudy();
		}


		PartitionDialog pd = new PartitionDialog(frame,cstudy,imagesToExport.getFirst(),studySelectionDlg,
				m_CPatient,m_CUser,m_ImagingProxy, m_ClientWorkstation.getDeviceID(),m_App);

		pd.setVisible(true);

		// Saved images are passed on only when the dialog returns 0.
		if(pd.getReturnValue()==0){
			setCapturedImages(pd.getSavedImages(), pd.getStudy(), true,-1);
		}

	}

	/**
	 * Insert selected study to database and pass it to the ImgFrame
	 * 
	 * @param cstudy
	 */
	private void insertNewStudy(CStudy cstudy) {
		Study study = cstudy.getStudy();
		try {
			// The UID, patient, user and timestamp are set before insertion, so the stored study
			// belongs to the current patient.
			study.setStudyInstanceUID(DicomTools.generateUID(m_CPatient
					.getPersonID()));
			study.setPatientID(m_CPatient.getPersonID());
			study.setUpdatedBy(m_CUser.getPersonID());
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			study.setStudyDate(dateTime.m_Date);
			study.setStudyTime(dateTime.m_Time);
			// The study returned by the server replaces the template's study in cstudy.
			study = m_ImagingProxy.insertStudy(study);
			cstudy.setStudy(study);
		} catch (Throwable e) {
			e.printStackTrace();
			String msg = "Failed to save study\n" + e;
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg(msg, true);
			// On failure the image frame is left unchanged.
			return;
		}
		AbstractList<CDecodedImage> emptyList = new LinkedList<CDecodedImage>();
		boolean studyView = true;
		int layoutType = -1;
		// The new study starts with no images and then gets the template's layout.
		setCapturedImages(emptyList, cstudy, true,-1);
		m_ImageFrame.setStudyLayout(cstudy);
	}

	/**
	 * Ask for approval for printing
	 * 
	 * @return the approving user, or null
	 */
	protected CUser authorizedForPrinting() {
		// A user who lacks the permission needs approval from another user, and that approver must
		// hold the same permission. A password is required unless the global setting equals
		// exactly 1.
		if (!m_CUser.hasPermission(63)) {
			boolean pwdRequired = true;
			if (RxSettings.getGN(7,-1)==1) {
				pwdRequired = false;
			}
			boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
			LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(),
					true, pwdRequired, ResImg.L_APPROVAL_FOR_PRINTING,
					RxText.T_ERR_APPROVAL, true, swipeRequired);
			CUser cuser = approveDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(63)) {
				JOptionPane.showMessageDialog(this,
						ResImg.M_NO_APPROVAL_FOR_PRINTING, ResImg.L_IMPORT,
						JOptionPane.WARNING_MESSAGE);
				return null;
			}
			return cuser;
		} else {
			return m_CUser;
		}
	}

	/**
	 * Ask for approval for TWAIN settings
	 * 
	 * @return the approving user, or null
	 */
	protected CUser authorizedForTWAIN() {
		// Uses the same approval scheme as printing, but with its own permission and messages.
		if (!m_CUser.hasPermission(80)) {
			boolean pwdRequired = true;
			if (RxSettings.getGN(7,-1)==1) {
				pwdRequired = false;
			}
			boolean swipeRequired = RxSettings.getGN(12, 0) > 0;
			LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(),
					true, pwdRequired, ResImg.L_APPROVAL_FOR_TWAIN,
					RxText.T_ERR_APPROVAL, true, swipeRequired);
			CUser cuser = approveDlg.getApproval(this);
			if (cuser == null || !cuser.hasPermission(80)) {
				JOptionPane.showMessageDialog(this,
						ResImg.M_NO_APPROVAL_FOR_TWAIN, ResImg.L_TWAIN_SETTINGS,
						JOptionPane.WARNING_MESSAGE);
				return null;
			}
			return cuser;
		} else {
			return m_CUser;
		}
	}
}
