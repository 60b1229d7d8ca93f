/*
 * Exports patient images to files, either as DICOM through exportDicomImages and
 * exportDicomImageForViewer or in other image formats through exportImages and exportAllImages.
 * Each dialog-driven entry point shows an ExportDlg and reads its choices. It then writes each
 * image through exportDicomImage or exportImage, inserts a case history note for each image
 * written, and stores the dialog settings through updateExportSettings. Packaging into an ISO
 * file, a CD or a folder with a viewer, and sending by email, run on new threads after the files
 * are written. The two static fields hold the progress monitor and the last overwrite answer of
 * the export-all run, so that run shares state with askOverWriteForExportAllImages.
 */
package renvitec.tools;

import com.pixelmed.dicom.DicomException;

import didapiconfigj.datamodel.CEmail;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.STLSplitter;
import belsatec.uikit.RxOptionPane;

import sytavio.radiology.RadiologyController;

import renvitec.ui.ExportDlg;
import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.tools.IpFile;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class ImgExporter
{
	/**
	 * Suffix of the text info file written beside an image; index or image ID parts are inserted
	 * before it, for example scan_2.txt.
	 */
	public static final String INFO_FILE_SUFFIX				= ".txt";

	private ImgExporter() {}	// static methods only

	/**
	 * Exports the images viewed in the frame as DICOM files into the folder chosen in the dialog,
	 * or into a temporary staging folder when an ISO file or CD is chosen. Each image goes through
	 * exportDicomImage with the dialog's options. Viewer, ISO and CD packaging then runs on a
	 * separate thread, so this method can return while that work is still running.
	 */
	public static void exportDicomImages(Component source, CPatient m_CPatient, CLocalSettings m_CLocalSettings, CUser m_CUser, IRxApplication app, MainImageFrame mainImgFrame) 
	{
		// With no image open there is nothing to export, so a warning is shown and neither the
		// dialog nor the settings update happens.
		if ( mainImgFrame.getImageCount() == 0 ) {
			JOptionPane.showMessageDialog(source, ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_2DEXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
    	JFrame frameOwner 			= app.getMainFrame();
		IResourceProxy resourceProxy = app.getResourceProxy();
		IBaseProxy baseProxy = app.getBaseProxy();
		IImagingProxy imgProxy = app.getImagingProxy();
		IDentalRecordServices dentalRecordServices = (IDentalRecordServices) app.getServiceProvider(IDentalRecordServices.class);
		Device clientWorkstation = app.getClientWorkstation();
		
    	// openImages is handed to getViewedImages and cleared at the end of the method; only the
    	// returned list is exported.
    	LinkedList 		openImages 	= new LinkedList();
		LinkedList<CDecodedImage> images = mainImgFrame.getViewedImages(openImages);
		
		final ExportDlg exportDlg = new ExportDlg(frameOwner, source, m_CPatient, m_CLocalSettings, images.size(), true);
		
    	exportDlg.setVisible(true);

		// Any return value other than 0 ends the export here, yet the dialog's settings are still
		// stored.
		if (exportDlg.getReturnValue() != 0) {
			updateExportSettings(source, clientWorkstation, exportDlg, baseProxy);
			return;
		}
		
		boolean exportToISO = exportDlg.isExportToISOSelected();
		boolean writeToCD = exportDlg.isBurnToCDSelected();
		final boolean exportWithViewer = exportDlg.isExportWithViewerSelected();
		final boolean autoLaunchViewer = exportDlg.isAutoLaunchSelected();
		final String exportLanguage = exportDlg.getSelectedLanguage();
		
		String baseFolder;
		File fViewerFolder;
		String imgFolder;
		
		// ISO and CD exports are staged in a viewer folder under the temporary directory, which is
		// emptied first so files of an earlier run are not packaged again; the dialog folder is
		// then only the ISO destination.
		if ((exportToISO) || (writeToCD)) {
			baseFolder 	= FileTools.getTempDir() + "viewer";
			fViewerFolder = new File(baseFolder);
			if (fViewerFolder.exists())
				FileTools.deleteAllFiles(fViewerFolder);
		} else {
			baseFolder 	= exportDlg.getFolder();
			fViewerFolder = new File(baseFolder);
		}
		
		// With a viewer the images go to an images subfolder, leaving the base folder for the
		// viewer files.
		if (exportWithViewer)
			imgFolder = baseFolder + FileTools.getFileSeparator() + "images";
		else
			imgFolder = baseFolder;

		fViewerFolder = new File(imgFolder);
		fViewerFolder.mkdirs();
		
		String		fileName 			= exportDlg.getFileName();
		int			exportType 			= exportDlg.getExportType();
		boolean		askForOverwrite 	= true;
		boolean 	useProcImage		= false;
		boolean		anonymizeDICOMFile	= exportDlg.isAnonymizeDICOMSelected();
		// ISO and CD exports always get info files, whatever the dialog's info file option says.
		boolean 	writeInfoFile		= exportDlg.isWriteInfoFileSelected() || exportToISO || writeToCD;
		boolean     regenerateDICOMHeaders = exportDlg.isRegenerateDICOMHeadersSelected();

		// Export type 0 exports the processed image, which exportDicomImage also draws with
		// annotations; other types pass false, so an image already stored as DICOM can be copied
		// from the server unchanged when headers are not regenerated.
		if (exportType == 0)
			useProcImage = true;
		
		CPerson operator;
		int n = 1;
		int numImages = images.size();
		ProgressMonitor progressMonitor = null;
		
		// Each image is worth 10 progress units and a viewer adds 50 more; for 3 images with a
		// viewer the maximum is 80 and the loop leaves progress at 30.
		int STEP_SIZE = 10;
		int progressMax = (STEP_SIZE*numImages);
		
		// A single image without viewer gets no monitor, so progressMonitor stays null; the loop's
		// update checks for that, and the null monitor is passed on as is to the ISO and CD
		// export.
		if ((numImages > 1) || (exportWithViewer))
		{
			if (exportWithViewer)
				progressMax = progressMax + 50;
			
			// The monitor is owned by the dialog and set to pop up at once instead of after
			// Swing's default delays.
			progressMonitor	=	new ProgressMonitor(exportDlg, ResImg.T_EXPORT_IMAGES, ResImg.T_PLEASE_WAIT, 0, progressMax);
																		
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setMillisToPopup(0);
			progressMonitor.setProgress(0);
		}
		
		// Images are numbered from 1 in list order; n names the files and drives the progress
		// value.
		for (CDecodedImage cdimage:images)
		{
			ImageInfo info = cdimage.getImageInfo();
			
			operator	=	ExportTools.getOperatorForImage(resourceProxy, info);

			// A case history note is inserted only when the file was written and the dental record
			// service exists; a failed image is passed over here, its error already shown or
			// logged by exportDicomImage.
			if (ImgExporter.exportDicomImage(
					source, cdimage, imgFolder, fileName, useProcImage, 
					numImages, n, regenerateDICOMHeaders, anonymizeDICOMFile, writeInfoFile, m_CPatient, operator, m_CLocalSettings, 
					clientWorkstation, imgProxy)
					)
			{
				if (dentalRecordServices != null) {
					dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), m_CUser);
				}
			} 
			
			if (progressMonitor != null)
				progressMonitor.setProgress((STEP_SIZE)*n);
			n++;
		}
		
		// After all files are written, the staging folder is packed into an ISO file in the dialog
		// folder, or burned to CD, on a new thread.
		if ((exportToISO) || (writeToCD)) {
			final String suffix = ".iso";
			
			// The dialog file name doubles as the ISO file name, so scan becomes scan.iso while
			// scan.ISO is kept as it is.
			if (!fileName.toLowerCase().endsWith(suffix))
				fileName = fileName + suffix;
	
			final String destFolder = exportDlg.getFolder();
			final File fDest = new File(destFolder);
			fDest.mkdirs();
			
			final String isoFilename = destFolder + FileTools.getFileSeparator() + fileName;
			final String fFolder = baseFolder;
			final ProgressMonitor fMonitor 	= progressMonitor;
			// Packaging progress continues from n, which is numImages + 1 after the loop, up to
			// progressMax; with 3 images and a viewer that is 4 to 80.
			final int startCount 	= n;
			final int stopCount 	= progressMax;
			
			Thread t = new Thread(new Runnable() {
		        public void run() {
		        
					if (exportToISO) {
						ExportTools.exportWithViewerToISO(source, isoFilename, fFolder, app, fMonitor, startCount, stopCount, exportWithViewer, 
								autoLaunchViewer, exportLanguage);
					} else if (writeToCD) {
						ExportTools.exportWithViewerAndBurn(source, fFolder, app, fMonitor, startCount, stopCount, exportWithViewer, 
								autoLaunchViewer, exportLanguage);
					}
		        }
		    });
		    t.start();
		} 
		else if (exportWithViewer) 
		{    
			// Without ISO or CD, the viewer files are added to the base folder on a new thread,
			// again with progress from n to progressMax.
			final String fFolder = baseFolder;
			final ProgressMonitor fMonitor 	= progressMonitor;
			final int startCount 	= n;
			final int stopCount 	= progressMax;
			
			Thread t = new Thread(new Runnable() {
		        public void run() {
		        
		        	ExportTools.exportWithViewer(source, fFolder, app, fMonitor, startCount, stopCount, autoLaunchViewer, exportLanguage );
		        }
		    });
		    t.start();
		}

		openImages.clear();
		openImages = null;
		
		// The settings are stored while a packaging thread may still be running.
		updateExportSettings(source, clientWorkstation, exportDlg, baseProxy);
	}	// exportDicomImages

	/**
	 * Exports one image as DICOM into the given folder and file name with fixed options: processed
	 * image drawn with annotations, regenerated headers, no anonymization and no info file. On
	 * success it inserts a case history note, as the dialog path does.
	 */
	public static void exportDicomImageForViewer(Component source, CPatient m_CPatient, CLocalSettings m_CLocalSettings, CUser m_CUser, IRxApplication app, CDecodedImage cdimage, String imgFolder, String fileName) 
	{
		IResourceProxy resourceProxy = app.getResourceProxy();
		IImagingProxy imgProxy = app.getImagingProxy();
		IDentalRecordServices dentalRecordServices = (IDentalRecordServices) app.getServiceProvider(IDentalRecordServices.class);
		Device clientWorkstation = app.getClientWorkstation();
		boolean		useProcImage		= true;
		boolean		anonymizeDICOMFile	= false;
		boolean writeInfoFile = false;
		boolean regenerateDICOMHeaders = true;
		
		int n = 1;
		// With numImages at 1, exportDicomImage adds no index to the file name.
		int numImages = 1;
		
		ImageInfo info = cdimage.getImageInfo();
		
		CPerson operator	=	ExportTools.getOperatorForImage(resourceProxy, info);

		if (ImgExporter.exportDicomImage(
				source, cdimage, imgFolder, fileName, useProcImage, 
				numImages, n, regenerateDICOMHeaders, anonymizeDICOMFile, writeInfoFile, m_CPatient, operator, m_CLocalSettings, 
				clientWorkstation, imgProxy)
				)
		{
			if (dentalRecordServices != null) {
				dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), m_CUser);
			}
		} 
	}	// exportDicomImageForViewer
	
	/**
	 * Writes one image as a DICOM file and returns whether it succeeded, showing or logging errors
	 * itself. Processed images are rendered with annotations by DcmImage.saveImage. An unprocessed
	 * image that is already DICOM and needs no new headers is copied byte for byte from the
	 * server, and anything else is converted by saveImage too. The info file, if asked for, is
	 * written only after a successful image write.
	 */
	private static boolean exportDicomImage(Component source, CDecodedImage cdimage, String folder, String name, boolean useProcessedImage, 
			int numImages, int index, 
			boolean regenerateDICOMHeaders, boolean anonymizeDICOMFile, boolean writeInfoFile, CPatient cpatient, CPerson operator, 
			CLocalSettings clocalSettings, Device clientWorkstation, IImagingProxy m_ImagingProxy)
	{
		String format 				= "DCM";
		String suffix 				= "." + format;
		String infoSuffix 			= ImgExporter.INFO_FILE_SUFFIX;
		boolean askForOverwrite 	= true;
		boolean drawAnnotations		= false;
		
		File file = null;
		
		// Several images get an index before the extension: name scan with index 2 gives
		// scan_2.DCM and scan_2.txt; a single image whose name already ends in .dcm, in any letter
		// case, keeps its name unchanged.
		if (numImages > 1)
		{
			suffix 		= "_" + index + suffix;
			infoSuffix 	= "_" + index + infoSuffix;
		}
		else if (name.toLowerCase().endsWith(suffix))
			suffix = "";
		
		String path 		= folder + FileTools.getFileSeparator() + name + suffix;
		String infofilePath = folder + FileTools.getFileSeparator() + name + infoSuffix;
		
		// askForOverwrite is set to true just above, so an existing file brings up a yes/no prompt
		// and any answer but yes skips this image with false.
		if (askForOverwrite)
		{
			file = new File(path);
			if (file.exists())
			{
				int opt = JOptionPane.showConfirmDialog(source, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path, ResImg.L_2DEXPORT, JOptionPane.YES_NO_OPTION);
				if (opt != JOptionPane.YES_OPTION)
					return false;
			}
		}

		if (useProcessedImage) {
			drawAnnotations	=	true;
		} else if ((cdimage != null) && (cdimage.getCImage() != null) && (cdimage.getCImage().getImageInfo() != null) && (cdimage.getCImage().getImageInfo().getImageFormat() != null)
				&& (cdimage.getCImage().getImageInfo().getImageFormat().equalsIgnoreCase("DCM")) && (regenerateDICOMHeaders == false)) {
			// the original DICOM file is copied from the server as it is
			CImage cimage = new CImage (cdimage.getCImage().getImageInfo(), null);
			// The request object carries the image's info and attributes but no pixel data;
			// getOrigImageData answers with the stored file bytes that are written below
			// unchanged.
			cimage.setAttributes(cdimage.getCImage().getAttributes());

			byte[] arrImage;
			try {
				arrImage	=	m_ImagingProxy.getOrigImageData(cimage);
			} catch (Throwable e) {
				// Any failure fetching the bytes, errors included, is logged and shown, and the
				// image counts as not exported.
				String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
				RxLogWriter.writeLogMsg(msg, false);
				JOptionPane.showMessageDialog(source, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			try {
				
				FileTools.writeByteArr(path, arrImage, false);

			} catch (Throwable e) {
				
				String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(source, msg,	ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if (writeInfoFile)
				ImgExporter.writeInfoFile(cdimage, format, cpatient, operator, infofilePath, anonymizeDICOMFile);
			
			return true;
		}

		try
		{
			// The AE title used for the generated DICOM comes from the local settings for this
			// workstation's device ID.
			String clientAeTitle	=	clocalSettings.getDefaultClientAeTitle(clientWorkstation.getDeviceID());
			CStudy		study				=	null;
			
			boolean				sendVOI_LUT = false;
			String[]			forcedSOPClasses	= null;
			String[]			forcedModalities 	= null;
			
			// Only the processed flag, drawAnnotations and anonymizeDICOMFile vary between calls;
			// the study is null and no forced SOP classes or modalities are given.
			DcmImage.saveImage(clientAeTitle, cpatient, cdimage, useProcessedImage, false, 
				study, path, null, drawAnnotations,	anonymizeDICOMFile, 1, sendVOI_LUT, forcedSOPClasses, forcedModalities);
			
		} catch (DicomException de) {
			// DICOM, I/O and any other exceptions are logged with a stack trace, but unlike the
			// copy path no message box is shown.
			RxLogWriter.writeLogMsg("ImgExporter:exportDicomImage - ", de);
			RxLogWriter.writeStackTrace(de);
			return false;
		} catch (IOException ioe) {
			RxLogWriter.writeLogMsg("ImgExporter:exportDicomImage - ", ioe);
			RxLogWriter.writeStackTrace(ioe);
			return false;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ImgExporter:exportDicomImage - ", e);
			RxLogWriter.writeStackTrace(e);
			return false;
		}
		
		if (writeInfoFile)
			ImgExporter.writeInfoFile(cdimage, format, cpatient, operator, infofilePath, anonymizeDICOMFile);

		return true;
	}	// exportDicomImage
	
	/**
	 * Shorter form with no enhanced CT flag, no alternative image paths and no extra text.
	 */
	public static void writeInfoFile(
			CDecodedImage cdimage, 
			String 	format, 
			CPatient cpatient, 
			CPerson operator, 
			String infofilePath, 
			boolean anonymize) {
		
		writeInfoFile(cdimage, format,cpatient, operator, infofilePath, anonymize, false, null, null);
	}

	/**
	 * Same as the six-argument form but appends additionalInfoToAdd.
	 */
	public static void writeInfoFile(
			CDecodedImage cdimage, 
			String 	format, 
			CPatient cpatient, 
			CPerson operator, 
			String infofilePath, 
			boolean anonymize, 
			String additionalInfoToAdd) {
		
		writeInfoFile(cdimage, format,cpatient, operator, infofilePath, anonymize, false, null, additionalInfoToAdd);
	}
	
	/**
	 * Writes the info text file for an image, recording the given format in it. The radiology
	 * controller, when one exists, first stores its current findings into the CImage so the file
	 * reflects them. Every failure is logged and swallowed, so a missing info file does not fail
	 * the image export.
	 */
	public static void writeInfoFile(
			CDecodedImage cdimage, 
			String 	format, 
			CPatient cpatient, 
			CPerson operator, 
			String infofilePath, 
			boolean anonymize, 
			boolean enhancedCT, 
			LinkedList<String> alternativeImagePathList,
			String additionalInfoToAdd) 
	{	
		try {
			
			CImage cimage			= cdimage.getCImage();
			// The format is set on a new ImageInfo built from the image's info rather than on the
			// image's own info object.
			ImageInfo infoToWrite 	= new ImageInfo(cimage.getImageInfo());
			infoToWrite.setImageFormat(format);

			// store the current findings into the CImage before writing
			RadiologyController ctrl = RadiologyController.getInstance();
			if (ctrl != null) {
				ctrl.updateFindingsToCImage(cimage, false);
			}
		
			ExportTools.writeImageInfoFile(cimage, cpatient, operator, infofilePath, infoToWrite, anonymize, enhancedCT, alternativeImagePathList, additionalInfoToAdd);

		} catch (Throwable e) {
			RxLogWriter.writeLogMsg("ImgExporter: writeInfoFile: Error writing infoFile: ", e);
		}
	}	// writeInfoFile

	/**
	 * Exports the given images with no email and no frame, so no frame composite and no implant
	 * overlays are used.
	 */
	public static void exportImages(Component source, CLocalSettings m_CLocalSettings, CUser m_CUser, CPatient m_CPatient, IRxApplication app, LinkedList<CDecodedImage> images)
	{
		exportImages(source, m_CLocalSettings, m_CUser, m_CPatient, app, false, null, images, null);
	}
	
	/**
	 * Exports the frame's viewed images, optionally by email; stlSplitter supplies voxel data for
	 * implants that have an STL source file.
	 */
	public static void exportImages(Component source, CLocalSettings m_CLocalSettings, CUser m_CUser, CPatient m_CPatient, IRxApplication app, boolean bSendEmail, MainImageFrame mainImgFrame, STLSplitter stlSplitter)
	{
		exportImages(source, m_CLocalSettings, m_CUser, m_CPatient, app, bSendEmail,  mainImgFrame, null, stlSplitter);
	}
	
	/**
	 * Common body of both exportImages forms. It picks the images from the frame or the given
	 * list, shows the dialog and writes each image through exportImage into the chosen folder, or
	 * the temporary directory when mailing. The written paths are collected, then mailed, or ISO,
	 * CD or viewer packaging is started on a new thread. Once the dialog has been shown, the
	 * settings are stored on both the cancel and the normal path.
	 */
	private static void exportImages(Component source, CLocalSettings m_CLocalSettings, CUser m_CUser, CPatient m_CPatient, IRxApplication app, boolean bSendEmail, MainImageFrame mainImgFrame, LinkedList<CDecodedImage> alternativeImages, STLSplitter stlSplitter)
	{
		IImagingProxy m_ImagingProxy = app.getImagingProxy();
		JFrame m_MainFrame			= app.getMainFrame();
		IDentalRecordServices dentalRecordServices = (IDentalRecordServices) app.getServiceProvider(IDentalRecordServices.class);
		Device clientWorkstation = app.getClientWorkstation();
		
		CEmail sendMail = null;
		// Email needs the native mail object; if creating it throws anything, an error is shown
		// and the export ends before any dialog appears.
		if (bSendEmail) {
			try {
				sendMail = new CEmail();
			} catch (Throwable t) {
				String msg = "Failed to load PmMail.dll/PmMail_64.dll";
				RxLogWriter.writeLogMsg(msg, false);
				String title = "Email";
				int fmessageType = JOptionPane.ERROR_MESSAGE;
				JOptionPane.showMessageDialog(m_MainFrame, msg, title, fmessageType);
				return;
			}
		}
		
		// The frame's viewed images take precedence over alternativeImages; a null result becomes
		// an empty list so the size calls below work.
		LinkedList<CDecodedImage> imagesToExport = null;
		LinkedList 		openImages 	= new LinkedList();
		if (mainImgFrame != null) {
			imagesToExport = mainImgFrame.getViewedImages(openImages);
		} else {
			imagesToExport = alternativeImages;
		}
		if (imagesToExport == null) {
			imagesToExport = new LinkedList<CDecodedImage>();
		}
		
		// Email exports get the email form of the dialog; otherwise the third argument tells the
		// dialog whether no frame was given.
		final ExportDlg exportDlg = bSendEmail?
				new ExportDlg(m_MainFrame, source, m_CPatient, m_CLocalSettings, bSendEmail, imagesToExport.size()) :
					new ExportDlg(m_MainFrame, source, mainImgFrame == null, imagesToExport.size(), m_CPatient, m_CLocalSettings);	
		exportDlg.setVisible(true);
		IResourceProxy resourceProxy = app.getResourceProxy();
		IBaseProxy baseProxy = app.getBaseProxy();
		
		if (exportDlg.getReturnValue()!= 0) {
			
			updateExportSettings(source, clientWorkstation, exportDlg, baseProxy);
			return;
		}
		
		final boolean 	exportToISO 	= exportDlg.isExportToISOSelected();
		final boolean 	writeToCD 	= exportDlg.isBurnToCDSelected();
		final boolean 	exportISOorCD = exportToISO || writeToCD;
		final boolean 	exportWithViewer = exportDlg.isExportWithViewerSelected();
		final boolean 	autoLaunchViewer = exportDlg.isAutoLaunchSelected();
		final String 	exportLanguage = exportDlg.getSelectedLanguage();
		
		String baseFolder;
		// As in exportDicomImages, ISO and CD output is staged in the cleared temporary viewer
		// folder.
		if (exportISOorCD) {
			baseFolder = FileTools.getTempDir() + "viewer";
			File fViewerFolder = new File(baseFolder);
			if (fViewerFolder.exists())
				FileTools.deleteAllFiles(fViewerFolder);
		} else {
			baseFolder 	= exportDlg.getFolder();
		}
	
		String imgFolder;
		if (exportWithViewer)
			imgFolder = baseFolder + FileTools.getFileSeparator() + "images";
		else
			imgFolder = baseFolder;
		
		File fViewerFolder = new File(imgFolder);
		fViewerFolder.mkdirs();
		
		String		fileName 		= exportDlg.getFileName();
		// A viewer export always includes info files.
		boolean		writeInfoFile 	= exportDlg.isWriteInfoFileSelected()   || exportWithViewer;
		boolean		burnFooter		= exportDlg.isBurnFooterSelected();
		
		int			exportType 		= exportDlg.getExportType();
		boolean		askForOverwrite 	= true;
	
		// Export type 2 with a frame replaces the whole list with one composite image of the
		// frame, so only one file is written.
		if ((exportType == 2) && (mainImgFrame != null))
		{
			// prepare image to be passed as parameter
			BufferedImage viewImage		=	mainImgFrame.getFrameAsSingleImage();
			
			// prepare image info
			int				patientId	=	0;
			int				imagetype	=	4;
			int				imageSubtype	=	0;
			int				type = 0;
			
			// The composite takes the type and subtype of the image at index 0 when every later
			// image shares that type; at the first differing type it uses type 4 and subtype 0 and
			// stops. For types 2, 2 and 5 the result is 4 and 0, and the patient ID is that of the
			// third image, the last one looked at.
			if ((imagesToExport != null) && (imagesToExport.size() > 0)) {
				CDecodedImage cdi;
				for (int i=0; i < imagesToExport.size(); i++) {
					cdi = imagesToExport.get(i);
					if (cdi != null) {
						ImageInfo info 	=	cdi.getImageInfo();
						patientId 		=	info.getPatientID();
						if (i == 0) {
							type = info.getImageType();
							imagetype	=	type;
							imageSubtype = info.getImageSubType();
						} else if (type != info.getImageType()) {
							imagetype		=	4;
							imageSubtype	=	0;
							break;
						}
					}
				}
			}
			ImageInfo		imageInfo	= new ImageInfo();
			imageInfo.setPatientID(patientId);
			imageInfo.setImageType(imagetype);
			imageInfo.setImageSubType(imageSubtype);
			if (m_CUser != null) {
				imageInfo.setOperatorID(m_CUser.getPersonID());
			}
			// Format spellings starting with jpe, such as JPEG, are stored as jpg.
			String format = exportDlg.getFormat();
			if (format.toLowerCase().startsWith("jpe")) {
				format = "jpg";
			}
			imageInfo.setImageFormat(format);
			// The composite is dated with the current date and time; its operator is the current
			// user when one is given.
			imageInfo.setImageDate(RxTimeTools.getDateInt());
			imageInfo.setImageTime(RxTimeTools.getTimeInt());

			// prepare CImage
			CImage			cimage	= new CImage(imageInfo, null);
			
			// prepare CDecodedImage
			CDecodedImage	cdimage	= new CDecodedImage(cimage);
			
			cdimage.setImage(viewImage);
			
			imagesToExport = new LinkedList<CDecodedImage>();
			imagesToExport.add(cdimage);
		} 
		
		CPerson operator;
		int nimg = 1;
		int numImages = imagesToExport.size();
		String infoSuffix 			= ImgExporter.INFO_FILE_SUFFIX;
		String[] strFileNames;
		int numFiles;
		// The path array has room for one entry per image, or two when info files are written;
		// numFiles is how many entries the mail thread later reads and deletes.
		if (writeInfoFile) {
			numFiles = numImages*2; // image + infofile
			strFileNames = new String[numImages*2];
		} else {
			numFiles = numImages;
			strFileNames = new String[numImages];
		}
		int nEmailImag = 0;
		
		for (final CDecodedImage cdimage:imagesToExport)
		{
			// Each image keeps its own format unless export type 0 applies the dialog format.
			String format = cdimage.getImageInfo().getImageFormat();
			if (exportType == 0) {
				format 	= exportDlg.getFormat();
	
				if (format.toLowerCase().startsWith("jpe"))
					format = "jpg";
			}
	
			ImageInfo info = cdimage.getImageInfo();
			// Patient and operator are looked up per image, and the current patient is used when
			// no patient is found.
			CPatient cpatient = ExportTools.getCPatientForImage(resourceProxy, info);
			operator = ExportTools.getOperatorForImage(resourceProxy, info);
			if (cpatient == null) {
				cpatient = m_CPatient;
			}
			// Mail attachments go to the system temporary directory, named patientID_imageID such
			// as 12_345, or by a patient-based name when RxSettings.getGN(56, 0) is above zero;
			// this replaces the dialog file name from here on.
			if (sendMail != null)
			{
				String strTmpDir = System.getProperty("java.io.tmpdir");
				imgFolder = new File(strTmpDir).getPath();
				fileName = Integer.toString(info.getPatientID()) + "_" + Integer.toString(info.getImageID());
				if (m_CPatient != null && RxSettings.getGN(56, 0) > 0) {
					fileName = ExportTools.getExportFilenameFromPatientName(m_CPatient, info, fileName);
				}
			}
			
			// implants
			CImage cimage = cdimage.getCImage();
			LinkedList<CImplant> implants = cimage.getImplants();
			
			// exportImage uses this view to paint annotations and measurements when it renders the
			// image for export types other than 1 and 2.
			ImageView paintView = new ImageView(cdimage);
			paintView.setShowAnnotationsMode(true);
			paintView.setShowMeasurementsMode(true);
			
			// Implant overlays are added only for frame exports; deleted implants are left out and
			// each shape is scaled by the image's calibration scale.
			if (mainImgFrame != null) {
				if ((implants != null) && (implants.size() > 0)) {
					Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
					double pixelSize = cimage.getCalibScale();
	
					if (implants != null) {
						ImplantShape2D implant;
						for (final CImplant imp:implants) {
							if (!imp.isDeleted()) {
								implant = new ImplantShape2D(imp, pixelSize);
								String stlSource = imp.getImplant().getSourceFile();
								if (stlSource != null) {
									// Implants with an STL source take their voxel bytes from
									// stlSplitter, which frame exports with such implants must
									// therefore pass.
									implant.setVoxelBytes(stlSplitter.getVoxelBytes(stlSource));
								}
								implantShapes.add(implant);
							}
						}
					}

					paintView.updateImplants(implantShapes);
				}
			}
			
			// nimg is incremented after being passed, so after the call it is one above this
			// image's index; overwrite prompts are on and colour is not forced.
			String path = exportImage(source, imgFolder, fileName, cdimage, numImages, nimg++,
					exportType, true, format, m_ImagingProxy, writeInfoFile, burnFooter, bSendEmail, cpatient, operator, paintView, false);
			if (path != null) 
			{
				if (dentalRecordServices != null) {
					dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), m_CUser);
				}
				if (sendMail != null)
				{
					// Mail paths are packed by the count of written images: image k goes to slot
					// 2k with its info file at 2k+1, or to slot k without info files; the info
					// name has no index because exportImage adds none when mailing.
					if (writeInfoFile) {
						strFileNames[nEmailImag*2] = path;
						String infofilePath = imgFolder + FileTools.getFileSeparator() + fileName + infoSuffix;
						strFileNames[(nEmailImag*2) + 1] = infofilePath;							
					} 
					else strFileNames[nEmailImag] = path;
					nEmailImag++;
				} 
				else
				{
					// Outside mail, slots follow the image number: after the call for image 1 nimg
					// is 2, so its path goes to slot 0, or to slots 0 and 1 with the info file
					// named name_1.txt. Index errors are caught and only printed.
					if (writeInfoFile) {
						try {
							strFileNames[(nimg-2)*2] = path;
							String infofilePath = imgFolder + FileTools.getFileSeparator() + fileName + "_" + Integer.toString(nimg-1) +infoSuffix;
							strFileNames[((nimg-2)*2)+1] = infofilePath;
						} catch (Exception ex) {
							System.out.println("ExportImages: Out of index!");
						}
					} else {
						try {
							strFileNames[nimg-2] = path;
						} catch (Exception ex) {
							System.out.println("ExportImages: Out of index!");
						}
					}
				}
			}
		}
		
		// Mailing runs on its own thread with the collected paths and count.
		if (sendMail != null) {
			final CEmail 	sendMailTemp	=	sendMail;
			final int numFilesTemp = numFiles;
			Thread mailThread = new Thread(new Runnable() {
				public void run() {
					onSendEmailThread(source, sendMailTemp, strFileNames, numFilesTemp);
				}
			});
			mailThread.start();
		} else {
			// Write to folder, ISO-file or CD?
			if (exportISOorCD) {
				final String suffix = ".iso";
				
				if (!fileName.toLowerCase().endsWith(suffix))
					fileName = fileName + suffix;
	
				final String destFolder = exportDlg.getFolder();
				final File fDest = new File(destFolder);
				fDest.mkdirs();
				
				final String isoFilename = destFolder + FileTools.getFileSeparator() + fileName;
				final String fFolder = baseFolder;
				
				// Progress here uses a fixed 0 to 100 scale started at 1, since the image files
				// are already written.
				final ProgressMonitor progressMonitor = new ProgressMonitor(exportDlg, ResImg.L_2DEXPORT, ResImg.T_PLEASE_WAIT, 0, 100);
				progressMonitor.setMillisToDecideToPopup(0);
				progressMonitor.setMillisToPopup(0);
				progressMonitor.setProgress(1);
				
				Thread t = new Thread(new Runnable() {
			        public void run() {
			        	if (exportToISO) {
			        		ExportTools.exportWithViewerToISO(source, isoFilename, fFolder, app, progressMonitor, 1, 100, exportWithViewer, autoLaunchViewer, exportLanguage);
			        	} else if (writeToCD) {
			        		ExportTools.exportWithViewerAndBurn(source, fFolder, app, progressMonitor, 1, 100, exportWithViewer, autoLaunchViewer, exportLanguage);
			        	}
			        }
			    });
			    t.start();
			} else 
			{
				if (exportWithViewer) 
				{
				    final String fFolder = baseFolder;
					final ProgressMonitor progressMonitor = new ProgressMonitor(exportDlg, ResImg.L_2DEXPORT, ResImg.T_PLEASE_WAIT, 0, 100);
					
					progressMonitor.setMillisToDecideToPopup(0);
					progressMonitor.setMillisToPopup(0);
					progressMonitor.setProgress(1);
					
					Thread t = new Thread(new Runnable() {
				        public void run() {
				        
				        	// Viewer packaging reports progress from 20 to 100.
				        	ExportTools.exportWithViewer(source, fFolder, app, progressMonitor, 20, 100, autoLaunchViewer, exportLanguage );
				        }
				    });
				    t.start();
				} 
			}
		}

		// The settings are stored after any packaging or mail thread has been started.
		openImages.clear();
		openImages = null;
		updateExportSettings(source, clientWorkstation, exportDlg, baseProxy);
	}	// exportImages
	
	/**
	 * Stores the dialog's settings through the base proxy under this workstation's device ID; any
	 * failure is logged and shown rather than thrown.
	 */
	private static void updateExportSettings(Component source, Device clientWorkstation, ExportDlg exportDlg, IBaseProxy baseProxy) {
		try {
			exportDlg.updateSettings(baseProxy, clientWorkstation.getDeviceID());
		} catch (Throwable e) {
			String msg = e.getMessage();
			RxLogWriter.writeLogMsg(msg, true);
			JOptionPane.showMessageDialog(source, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Sends the collected files as one mail through the CEmail library and reports a non-zero
	 * result in a message box. It runs on the mail thread started by exportImages.
	 */
	private static void onSendEmailThread(Component source, CEmail sendMail, String strFileNames[], int numFiles)
	{
			if (sendMail == null) {
				return;
			}		
			
			try
			{
			    // If the library cannot be initialised nothing is sent and only a console line is
			    // printed; the files are still deleted below.
			    if (!CEmail.InitLib()) {
			    	System.out.println("Cannot init mail lib");
			    } else { 

				    int nRes = CEmail.SendMmail("Exported Image from Romexis", strFileNames);     
				    // A result of 0 means success; other codes are mapped to a message text below.
				    if (nRes != 0) // 0 = Ok 
				    {
				    	System.out.println(ResImg.E_MAIL_SEND +" ERRN=" + Integer.toString(nRes));
				    	String strMessage = ResImg.E_MAIL_SEND + "\n";
				    	switch (nRes)
				    	{
				    	case 1: strMessage += ResImg.E_MAIL_USER_ABORT; break;
				    	case 2: strMessage += ResImg.E_MAIL_FAILURE; break;
				    	case 3: strMessage += ResImg.E_MAIL_LOGIN_FAILURE; break;
				    	case 4: strMessage += ResImg.E_MAIL_DISK_FULL; break;
				    	case 5: strMessage += ResImg.E_MAIL_INSUFFICIENT_MEMORY; break;
				    	case 6: strMessage += ResImg.E_MAIL_ACCESS_DENIED; break;
				    	case 9: strMessage += ResImg.E_MAIL_TOO_MANY_FILES; break;
				    	case 10: strMessage += ResImg.E_MAIL_TOO_MANY_RECIPIENTS; break;
				    	case 11: strMessage += ResImg.E_MAIL_ATTACHMENT_NOT_FOUND; break;
				    	case 12: strMessage += ResImg.E_MAIL_ATTACHMENT_OPEN_FAILURE; break;
				    	case 14: strMessage += ResImg.E_MAIL_UNKNOWN_RECIPIENT; break;
				    	case 15: strMessage += ResImg.E_MAIL_BAD_RECIPTYPE; break;
				    	case 16: strMessage += ResImg.E_MAIL_NO_MESSAGES; break;
				    	case 17: strMessage += ResImg.E_MAIL_INVALID_MESSAGE; break;
				    	case 18: strMessage += ResImg.E_MAIL_TEXT_TOO_LARGE; break;
				    	case 19: strMessage += ResImg.E_MAIL_INVALID_SESSION; break;    
				    	case 22: strMessage += ResImg.E_MAIL_MESSAGE_IN_USE; break;
				    	case 23: strMessage += ResImg.E_MAIL_NETWORK_FAILURE; break;  
				    	case 25: strMessage += ResImg.E_MAIL_INVALID_RECIPS; break;
				    	case 26: strMessage += ResImg.E_MAIL_NOT_SUPPORTED; break;
				    	// Unlisted codes show the number and then the generic text, for example 7
				    	// : followed by E_MAIL_DEFAULT.
				    	default: 
				    		strMessage += Integer.toString(nRes);
				    		strMessage += " : ";
				    		strMessage += ResImg.E_MAIL_DEFAULT; 
				    		break;
				    	} 
				    	System.out.println(strMessage);
				    	 
				    	RxLogWriter.writeLogMsg(strMessage, true);
				    	
				    	JOptionPane.showMessageDialog(source, strMessage, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
				    }
			    }
			    
			    // remove the temporary attachment files
			    for(int i=0;i<numFiles; i++) {
			    	// Each attachment, image and info file alike, is deleted after the attempt
			    	// whatever its outcome, as these files sit in the temporary directory only for
			    	// the mail.
			    	File f = new File(strFileNames[i]);
			    	if(f.exists())
			    		f.delete();}
			}
			catch (Throwable e) {
				// Any failure, deletion included, is only printed.
				e.printStackTrace(System.out);
			}
	}
	
	/**
	 * Progress monitor of the export-all run, created by createProgressMonitor before its thread
	 * starts, then updated and closed by that thread.
	 */
	private static ProgressMonitor m_ProgressMonitor	=	null;
	/**
	 * Answer of the last overwrite prompt in the export-all run; onExportAllImagesThread clears it
	 * to -1 before each image and askOverWriteForExportAllImages sets it.
	 */
	private static int m_exportAllOverwriteAnswer;
   
	/**
	 * Exports every given image into a per-patient subfolder of the chosen folder on a background
	 * thread, with file names made unique by image ID. The folder must pass the permission check
	 * before the thread starts; a progress monitor counts the images and a final message reports
	 * how many were written.
	 */
	public static void exportAllImages(final Component source,
			final CLocalSettings m_CLocalSettings,
			final CUser user,
			final CPatient patient,
			final IRxApplication app, 
			LinkedList<CDecodedImage> images) 
    {	
		Device clientWorkstation = app.getClientWorkstation();
		IBaseProxy baseProxy = app.getBaseProxy();
		JFrame mainFrame = app.getMainFrame();
		// use an empty list when no images are given
		if (images == null) {
			images = new LinkedList<CDecodedImage>();
		}
		final LinkedList<CDecodedImage> imagesToExport = images;
		final ExportDlg exportDlg = new ExportDlg(mainFrame, source, true, images.size(), patient, m_CLocalSettings, true);	
		exportDlg.setVisible(true);
		
		// Cancelling returns at once, without storing the dialog settings.
		if (exportDlg.getReturnValue() != 0)
			return;
		
		// The per-patient folder is created here if missing, before checkFolderPermissions tests
		// it.
		final String 	imgFolder 			= getExportAllFolderName(exportDlg.getFolder(), patient);
		final String 	exportDlgFormat 	= getExportFormat(exportDlg);
		final String 	fileName 			= exportDlg.getFileName();
		final boolean 	writeInfoFile 		= exportDlg.isWriteInfoFileSelected();
		final boolean 	burnFooter			= exportDlg.isBurnFooterSelected();
		final int 		exportType 			= exportDlg.getExportType();
		
		// The check starts with zero attempts and may prompt again and again until it gives up
		// after ten retries.
		if (checkFolderPermissions(source, imgFolder, 0) == false) {
			return;
		}
		// The monitor's maximum is the image count, matching the thread's setProgress(n).
		createProgressMonitor(mainFrame, images.size());
		
		Thread t = new Thread(new Runnable() {
	        public void run() {
	        	onExportAllImagesThread(source, app, patient, user, imagesToExport, imgFolder, 
	        			fileName, exportDlgFormat, writeInfoFile, burnFooter, exportType);
	        	// The thread closes the shared monitor itself once the loop ends.
	        	m_ProgressMonitor.close();
	        }
	    });
	    t.start();
	    
	    // Settings are stored right after the thread starts, not when it finishes.
	    updateExportSettings(source, clientWorkstation, exportDlg, baseProxy);
    }
	
	/**
	 * Background loop of exportAllImages. Each image is written by exportImage with export-all
	 * naming and no email, with its own patient looked up and the given patient as fallback. The
	 * overwrite answer decides whether later files are prompted for. Progress and note are updated
	 * after each counted image, and the final count is shown on the event thread.
	 */
	private static void onExportAllImagesThread(
			final Component source, 
			final IRxApplication app, 
			final CPatient patient,
			final CUser user, 
			final LinkedList<CDecodedImage> images,
			final String folder, 
			final String fileName, 
			final String exportFormat,
			final boolean writeInfoFile, 
			final boolean burnFooter, 
			final int exportType) {

		int n = 0;
		String msg;
		int exportedImagesCount = 0;
		boolean 		askForOverwrite = true;
		String path = null;
		int numImages = images.size();
		

		IDentalRecordServices dentalRecordServices = (IDentalRecordServices)app.getServiceProvider(IDentalRecordServices.class);
		IImagingProxy	imagingProxy = app.getImagingProxy();
		IResourceProxy resourceProxy = app.getResourceProxy();

		// The label lets overwrite answer 3 leave the whole loop from inside the switch.
		imageLoop:
		for (Iterator<CDecodedImage> it = images.iterator(); it.hasNext();) {
			final CDecodedImage cdimage = it.next();
			
			ImageInfo info 	=	cdimage.getImageInfo();
			String format 	= 	info.getImageFormat();
			CPatient 	cpatient 	= ExportTools.getCPatientForImage(resourceProxy, info);
			CPerson 	operator 	= ExportTools.getOperatorForImage(resourceProxy, info);
			ImageView paintView = new ImageView(cdimage);
			paintView.setShowAnnotationsMode(true);
			paintView.setShowMeasurementsMode(true);
			
			// n counts images attempted, starting at 1, and is both the index passed to
			// exportImage and the progress value.
			n++;
			if (exportType == 0)
				format = exportFormat;
			
			if (cpatient == null)
				cpatient = patient;

			m_exportAllOverwriteAnswer = -1;
			// exportAllImages is passed as true, so the file name uses the image ID rather than n.
			path = exportImage(source, folder, fileName, cdimage, numImages, n,
					exportType, askForOverwrite, format, imagingProxy, writeInfoFile, burnFooter,false, true, cpatient, operator, paintView, false);
			
			// exportImage sets the answer only when it showed the overwrite prompt. Otherwise the
			// answer stays cleared, and after "1" prompts stay off for the rest of the loop. Answer 2
			// skips counting and progress for this image, and 3 stops the whole export.
			switch (m_exportAllOverwriteAnswer) {
				case 1: askForOverwrite = false;
					break;
				case 2: continue;
				case 3: break imageLoop;
				default:
					break;
			}
			
			if (path != null) {
				exportedImagesCount++;
			}

			if (path != null && dentalRecordServices != null) {
				
				dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), user);
			}
			
			// With 4 images, the note after the second reads the export text followed by 2/4.
			m_ProgressMonitor.setProgress(n);
			m_ProgressMonitor.setNote(ResImg.T_EXPORT_IMAGES + " " + n + "/" + numImages);
		}
		msg = exportedImagesCount + " " + ResImg.L_NUM_IMAGES_EXPORTED;
		final String exportReadyMsg = msg;
		
		// The cursor reset and the result message run on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
        		source.setCursor(null);
                JOptionPane.showMessageDialog(source, exportReadyMsg);
            }
        });
	}

	/**
	 * Recursive function for checking folder permissions
	 * @param parent
	 * @param imgFolder
	 * @param i number of attempts made so far
	 * @return true if the folder is writable
	 */
	private static boolean checkFolderPermissions(Component parent, String imgFolder, int i) {
		File folder = new File(imgFolder);
		if (folder == null)
			return false;
		
		// Each Try Again answer adds one to i, so after ten of them the export failure message
		// ends the checks with false; a writable folder returns true at once.
		if (i >= 10) {
			String msg = ResImg.MSG_EXPORT_FAILED;
			JOptionPane.showMessageDialog(parent, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (folder.canWrite() == false && i < 10){
			String msg = imgFolder + " " + ResImg.L_EXPORT_PERMISSION_DENIED; 
			
			String[] buttons = { ResImg.L_TRY_AGAIN, ResImg.L_CANCEL};
			
			int answer = JOptionPane.showOptionDialog(parent, msg, ResImg.L_2DEXPORT, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[0]);
			
			// Try Again is the first button, index 0, which equals OK_OPTION; Cancel or closing
			// the dialog returns false.
			if (answer == JOptionPane.OK_OPTION) {
				i++;
				return checkFolderPermissions(parent, imgFolder, i);
			} else 
				return false;
		} else {
			return true;
		}	
	}

	/**
	 * Returns the dialog format with any spelling starting with jpe turned into jpg, so JPEG
	 * becomes jpg.
	 */
	private static String getExportFormat(final ExportDlg exportDlg) {
		String format;
		if (exportDlg.getFormat().toLowerCase().startsWith("jpe"))
			format = "jpg";
		else
			format = exportDlg.getFormat();
		return format;
	}

	/**
	 * Creates the shared monitor from 0 to max with note 1/max and progress 1, set to appear at
	 * once.
	 */
	private static void createProgressMonitor(JFrame mainFrame, int max) {
		String note =  ResImg.T_EXPORT_IMAGES + " " + 1 + "/" + max;
		m_ProgressMonitor =	new ProgressMonitor(mainFrame, null, note, 0, max);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
	}

	/**
	 * Builds the base folder plus the patient's display ID, in the form given by
	 * RxSettings.getGN(52, 0), and creates that folder if it does not exist.
	 */
	private static String getExportAllFolderName(String baseFolder, CPatient patient) {
		int 	pidUsage 		=	RxSettings.getGN(52, 0);
		String folder = 
				baseFolder + FileTools.getFileSeparator() +	patient.getDispID(pidUsage);
		File defaultExportFolder = new File (folder);
		if (!defaultExportFolder.exists()) {
			defaultExportFolder.mkdirs();
		}
		return folder;
	}

	/**
	 * Shows the three-button overwrite prompt, stores the answer for the export-all loop and
	 * allows overwriting for answers 0 and 1; the loop then turns later prompts off after answer
	 * 1.
	 */
	private static boolean askOverWriteForExportAllImages(Component source, String path) {
		int opt = RxOptionPane.showOptionDialog(source, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path, 
				ResImg.L_EXPORT, 3);
		
		boolean overWriteImage = false;
		if ((opt == 0) || (opt == 1))
			overWriteImage = true; 
		
		m_exportAllOverwriteAnswer = opt;
		return overWriteImage;
	}
	
	/**
	 * Form without export-all naming.
	 */
	public static String exportImage(Component source, String folder, String name, CDecodedImage cdimage, int numImages, int nimg,
									int exportType, boolean askForOverwrite, String reqsuffix, IImagingProxy m_ImagingProxy,
									boolean writeInfoFile, boolean burnInfoFooter, boolean bSendByEmail, CPatient cpatient,
									CPerson operator, ImageView paintView, boolean bForceColor) {

		return exportImage(source, folder, name, cdimage, numImages, nimg, exportType, askForOverwrite, reqsuffix, 
							m_ImagingProxy, writeInfoFile, burnInfoFooter, bSendByEmail, false, cpatient, operator, paintView, bForceColor);
	}

	/**
	 * Writes one image to folder/name and returns the path, or null when an overwrite is declined
	 * or reading or writing fails. Export type 1 writes the original bytes. Other types render the
	 * display image, painted with paintView except for type 2, with an optional info footer and a
	 * DPI taken from the calibration. An info file follows a successful write when asked for.
	 */
	public static String exportImage(Component source, String folder, String name, CDecodedImage cdimage, int numImages, int nimg,
									int exportType, boolean askForOverwrite, String reqsuffix, IImagingProxy m_ImagingProxy,
									boolean writeInfoFile, boolean burnInfoFooter, boolean bSendByEmail, boolean exportAllImages, CPatient cpatient,
									CPerson operator, ImageView paintView, boolean bForceColor) {

		ImageInfo info = cdimage.getImageInfo();
	
		String infoSuffix 			= ImgExporter.INFO_FILE_SUFFIX;
		
		String fmt;
		
		// Type 1 keeps the image's own format and the others use the requested one; a DICOM
		// request under type 0 becomes tif.
		if (exportType == 1) {
			fmt = info.getImageFormat();
		} else {
			fmt = reqsuffix;
		}
		
		if ((exportType == 0) && (fmt.equalsIgnoreCase("DCM")))
			fmt = "tif";
		
		// When running as the viewer, originals are written as png.
		if ((RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) && (exportType == 1))
			fmt = "png";
		
		String suffix = "." + fmt;
	
		// Naming: export-all uses the image ID, so ID 57 with png gives name_57.png and
		// name_57_png.txt; several images use the index, name_2.png and name_2.txt; mail and
		// single images add nothing and drop the extension when the name already ends with it.
		if ((exportAllImages) && (!bSendByEmail))
		{
			suffix 		= "_" + cdimage.getImageID() + suffix;
			infoSuffix 	= "_" + cdimage.getImageID() + "_" + fmt + infoSuffix;
		}
		else if (numImages > 1 && !bSendByEmail)
		{
			suffix 		= "_" + nimg + suffix;
			infoSuffix 	= "_" + nimg + infoSuffix;
		}
		else if (name.toLowerCase().endsWith(suffix))
			suffix = "";
		
		String path = folder + FileTools.getFileSeparator() + name + suffix;
		String infofilePath = folder + FileTools.getFileSeparator() + name + infoSuffix;

		if (askForOverwrite)
		{
			File file = new File(path);
			if (file.exists())
			{
				// Export-all uses the three-button prompt so its answer can steer later images;
				// other callers get a yes/no prompt where any answer but yes returns null.
				if (exportAllImages == true) {
					boolean overWriteImage = askOverWriteForExportAllImages(source, path);
					if (overWriteImage == false)
						return null;
				} else {
					int opt = JOptionPane.showConfirmDialog(source, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path, ResImg.L_2DEXPORT, JOptionPane.YES_NO_OPTION);
					if (opt != JOptionPane.YES_OPTION)
						return null;
				}
			}
		}

		// Info files written here are not anonymized.
		boolean anonymize = false;

		if (exportType == 1)
		{
			// A CImage with the info and attributes but no pixel data identifies the image for
			// getOrigImageData.
			CImage cimage = new CImage(info, null);
			cimage.setAttributes(cdimage.getCImage().getAttributes());
			byte[] arrImage;
			
			try {
				// The viewer encodes the original image in memory as PNG instead of fetching bytes
				// from the server.
				if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
					System.out.println("ImgExporter:exportImage:viewer original, forcing png format");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
			         
			        ImageIO.write(cdimage.getOrigImage(), "png", bos);
			        arrImage = bos.toByteArray();
			        bos.close();
				} else {
					arrImage	=	m_ImagingProxy.getOrigImageData(cimage);
				}
			} catch (Throwable e) {
				// Failures to get the data are logged and shown, and null is returned.
				String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
				RxLogWriter.writeLogMsg(msg, false);
				JOptionPane.showMessageDialog(source, msg, ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
				return null;
			}
			
			try {
				
				FileTools.writeByteArr(path, arrImage, false);
	
			} catch (Throwable e) {
				
				String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(source, msg,	ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		else
		{
			@SuppressWarnings("unused")
			boolean readOnly 	= true;
			
			// Starts from the display image; for types other than 2 it is replaced by the painted
			// rendering with annotations and measurements, in colour when bForceColor is set.
			BufferedImage bimage = cdimage.getDisplayImage(true);
			
			if (exportType != 2) {
				
				if (bForceColor) {
					bimage = ImagePaintTools.getPaintedImageColor(cdimage, paintView);			
				} else {
					bimage = ImagePaintTools.getPaintedImage(cdimage, paintView);
				}
			}
			
			// If no image came back, the thumbnail and then the plain image are tried; only when
			// all three are null is the export abandoned.
			if (bimage == null) {
				System.out.println("ImgExporter:exportImage:getDisplayImage returned null");
				System.out.println("ImgExporter:exportImage:image has thumbnail:" + cdimage.getCImage().hasThumbnail() + ":is thumbnail:" + cdimage.getCImage().isThumbnail());
				bimage = cdimage.getImageThumbnail();
				if (bimage == null) {
					System.out.println("ImgExporter:exportImage:getImageThumbnail returned null");
					bimage = cdimage.getImage();
					if (bimage == null) {
						System.out.println("ImgExporter:exportImage:getImage returned null");
						return null;
					}
				}
			}
			
			// The footer is added after painting, so annotations do not cover it.
			if (burnInfoFooter && bimage != null) {
				bimage = burnInfoToImageFooter(bimage, cdimage.getCImage(), cpatient, operator);
			}
			
			try {
				int nDPIvalue = 0;
				
				// DPI is 25.4 divided by the calibration scale when the scale is positive, so 0.1
				// gives 254; otherwise 0 is passed.
				double	dCaliScale	=	cdimage.getCImage().getCalibScale();
				if (dCaliScale > 0.0) {
					nDPIvalue = (int)(dCaliScale>0.0?25.4/dCaliScale:0.0);
				}
				// Uncompressed output is requested; a false result means no writer for fmt and is
				// turned into an exception so it is reported like other write failures.
				if (!writeBufferedImageToFile(bimage, fmt, path, true, nDPIvalue))
					throw new IOException("no image writer for format " + fmt);
				
			} catch (Throwable e) {
				
				String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(source, msg,	ResImg.L_2DEXPORT, JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
	
		// The info file is written only after the image succeeded, since every failure above
		// returned null; its own errors are only logged.
		if (writeInfoFile)
		{
			CImage cimage 			= cdimage.getCImage();
			ImageInfo origImageInfo	= cimage.getImageInfo();
			
			try {
				
				ImageInfo infoToWrite;

				if (exportType == 1) {
					// the original data was written as is, so the original info applies
					infoToWrite = origImageInfo;
				} else {
					infoToWrite 	= new ImageInfo(origImageInfo);
					infoToWrite.setImageFormat(fmt);
				}
				
				// store the current findings into the CImage before writing
				RadiologyController ctrl = RadiologyController.getInstance();
				if (ctrl != null) {
					ctrl.updateFindingsToCImage(cimage, false);
				}
				
				ExportTools.writeImageInfoFile(cimage, cpatient, operator, infofilePath, infoToWrite, anonymize);
	
			} catch (Throwable e) {
				RxLogWriter.writeLogMsg("ImgExporter: exportImage: Error writing infoFile: ", e);
			}
		}

		return path;
	}
	
	/**
	 * Compressed form of the writer below.
	 */
	private static boolean writeBufferedImageToFile(	BufferedImage image, 
												String format, 
												String path, 
												int DPIvalue) throws Exception
	{
		return writeBufferedImageToFile(image, format, path, false, DPIvalue);
	}

	/**
	 * Writes image to path in the given format and returns whether a writer was found.
	 * Uncompressed jpg or jpeg, and tif, go through IpFile and report true. All other formats use
	 * ImageIO, which returns false when no writer exists; the available format names and writers
	 * are then printed.
	 */
	public static boolean writeBufferedImageToFile(	BufferedImage image, 
			String format, 
			String path, 
			boolean uncompressed,
			int nDPIvalue) throws Exception {
		
		// uncompressed JPEG is written with IpFile
		if (uncompressed && 
			(	format.trim().toLowerCase().equals("jpeg") ||
				format.trim().toLowerCase().equals("jpg")
			)) {
			
			// This JPEG case passes 1 where the tif case passes 0, both with 1.0f, false and the
			// DPI value.
			IpFile.writeImage(image, path, 
					1, 1.0f, false, nDPIvalue);
			return true;
		}
		
		boolean res = false;
		// tif uses IpFile whether or not uncompressed is set.
		if (format.trim().toLowerCase().equals("tif")) {
			IpFile.writeImage(image, path, 
					0, 1.0f, false, nDPIvalue);
			res = true;
		} else {
			// The format is trimmed for ImageIO, but its letter case is kept.
			res = ImageIO.write(image, format.trim(), new File(path));
			if (!res) {
				System.out.println("ImgExporter:exportImage:failed:unable to find writer for format:" + format);
				System.out.print("ImgExporter:exportImage:available formats:");
				for (String writer : ImageIO.getWriterFormatNames()) {
					System.out.print(writer + ",");
				}
				System.out.println(".");
				// The writers listed here are looked up with the untrimmed format name.
				Iterator i = ImageIO.getImageWritersByFormatName(format);
				ImageWriter iw;
				while (i.hasNext()) {
					iw = (ImageWriter) i.next();
					System.out.println("ImgExporter:exportImage:available writers:" + iw.getClass().getName());
				}
			}
		}
		
		return res;
	}

	/**
	 * Returns a new image with the original at the top and a footer below holding three white text
	 * lines: patient display ID and name, the image parameter string, and the operator name. The
	 * footer height and the needed width are measured first with the original's graphics.
	 * Everything is then drawn on the new image, and origImage is only read.
	 */
	public static BufferedImage burnInfoToImageFooter(	BufferedImage origImage, 
			CImage cimage, 
			CPatient cpatient,
			CPerson operator) {

		final int LINE_SEPARATION = 10;
		final int TEXT_X_OFFSET = 20;
		final int FONTSIZE = 32;
		String line1, line2, line3;
		String operatorName = "";
		String patientId;

		// Name order and patient ID form come from RxSettings; a missing operator leaves the third
		// line empty.
		int nameDispOrder 	= RxSettings.getGN(51, 0);
		if (operator != null)
			operatorName = operator.getName(nameDispOrder);
		int pidUsage			= RxSettings.getGN(52, 0);
		// cpatient must not be null, since its ID and name are read directly.
		patientId = cpatient.getDispID(pidUsage);

		line1 = patientId + " : " + cpatient.getName(nameDispOrder);
		line2 = cimage.getImageParamString();
		line3 = operatorName;

		String [] lines = new String [] {line1, line2, line3};

		Font footerFont = new Font("ffont", Font.PLAIN, FONTSIZE);
		Graphics g = origImage.getGraphics();
		FontMetrics fm = g.getFontMetrics(footerFont);

		int defLineHeight = fm.getHeight();

		// The footer starts at 10 pixels and each line adds its height plus 10; with a line height
		// of 38 that is 10 + 3 × 48 = 154 pixels.
		int footerHeight = LINE_SEPARATION;
		int lineWidth, maxWidth = -1;
		Rectangle2D r2d;
		for (int i = 0; i < lines.length; i++) {
			r2d = fm.getStringBounds(lines[i], g);
			footerHeight += defLineHeight + LINE_SEPARATION;
			lineWidth = (int) r2d.getWidth();
			if (lineWidth > maxWidth) {
				maxWidth = lineWidth;
			}
		}

		// The widest line plus 20 pixels on each side sets the minimum width, so a 600-pixel line
		// needs 640.
		maxWidth += 2 * TEXT_X_OFFSET;
		g.dispose();
		
		// create a new BufferedImage to fit orig image + space for footer
		int origWidth = origImage.getWidth();
		int origHeight = origImage.getHeight();
		// A BufferedImage cannot be created with TYPE_CUSTOM, so such images get an integer RGB
		// type instead.
		int origType = origImage.getType();
		if (origType == BufferedImage.TYPE_CUSTOM)
			origType = BufferedImage.TYPE_INT_RGB;

		// check if we need to reshape...text is too long
		int newWidth = origWidth;
		// The image is widened only when the text is wider than it; otherwise the original width
		// is kept.
		if (newWidth < maxWidth) {
			newWidth = maxWidth;
		}
		int newHeight = origHeight + footerHeight;

		BufferedImage newImage = new BufferedImage(newWidth, newHeight, origType);
		Graphics2D g2d = newImage.createGraphics();

		// draw a background for the entire image
		g2d.setColor(Color.BLACK);
		// The CLEAR composite sets every pixel of the new image to zero, giving a black background
		// for RGB types and a transparent one for types with alpha.
		Composite c = AlphaComposite.getInstance(AlphaComposite.CLEAR,0.0f); 
		g2d.setComposite(c);

		g2d.fill(new Rectangle2D.Float(0, 0, newWidth-1, newHeight-1));

		// Draw on the new image
		// Add the original image at  0,  0
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setColor(Color.WHITE);
		// SRC replaces pixels, so the original is copied exactly and the text is drawn in white.
		c = AlphaComposite.getInstance(AlphaComposite.SRC,1.0f); 
		g2d.setComposite(c);
		g2d.drawImage(origImage, 0, 0, null);
		g2d.setFont(footerFont);
		FontMetrics fontMet = g2d.getFontMetrics();
		int ascent = fontMet.getAscent();
		for (int i = 0; i < lines.length; i++) {
			// Baselines start 10 pixels below the original plus the ascent and step by line height
			// plus 10; with height 500, ascent 30 and line height 38 the lines sit at 540, 588 and
			// 636.
			int posY = origHeight + LINE_SEPARATION + ascent + i * (defLineHeight + LINE_SEPARATION);
			g2d.drawString(lines[i], TEXT_X_OFFSET, posY);	
		}
		
		return newImage;
	}



}
