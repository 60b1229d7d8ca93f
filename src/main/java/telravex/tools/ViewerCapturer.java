/*
 * Captures a CBVT volume through a capture dialog and exports it as DICOM files plus a JPEG
 * overview, for one of two callers chosen by the settings' source value. captureCBVT dispatches,
 * and both paths call captureImage, which shows the dialog, stitches when more than one image
 * comes back and the 3D service is present, then stamps date, time and extra attributes. saveImage
 * writes the DICOM output and a JPEG of the middle frame. The source-1 path tries to write a
 * three-line result text file in its finally block whatever happened, while the source-0 path only
 * logs failures.
 */
package telravex.tools;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import norrevia.NorreVia;

import torrotor.capture.CBCTCaptureDlg;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class ViewerCapturer
{
	private boolean m_StitchingMode	= false;
	
	// parameters for stitching
	private double m_MinStitchX			= 1000.0;
	private double m_MinStitchY			= 1000.0;
	
	/**
	 * May be null; then stitching is skipped and the last captured image is used instead.
	 */
	private I3DImagingServices m_service3d;
	
	public ViewerCapturer(I3DImagingServices service3d)
	{
		m_service3d = service3d;
		}

	public void captureCBVT(ViewerCaptureSettings settings)
	{
		if (settings == null)
			return;
		
		// Any source value other than 1 or 0 does nothing.
		if (settings.getSource() == 1)
			captureForDolphin(settings);
		else if (settings.getSource() == 0)
			captureForEaglesoft(settings);
		}

	private void captureForDolphin(ViewerCaptureSettings settings)
		{
		String errorMsg = null;
		String imageName = null;
		// Stays null if opening the result file fails, which is why the finally block checks it
		// before closing.
		BufferedWriter bw = null;
		
		try
			{
						// Create blank result-file
			String textfileName = settings.getParam(ViewerCaptureSettings.PARAM_DOL_OUTPUT_TXT_FILE);

			File file = new File(textfileName);
			// FileWriter creates or truncates the result file before capturing, so an earlier
			// result is replaced even when this run fails.
			bw = new BufferedWriter(new FileWriter(file));
			boolean isSimulation = settings.isSimulation();

			if (isSimulation)		// Copy predefined image instead of real capturing
				{
				String targetFilepath = getDefaultFilepath();
				// Copies the demo file to <user.dir>/captured_vol0.dcm; imageName is set only when
				// the copy returned no error.
				errorMsg = simulateDolphin(settings, targetFilepath);
				if (errorMsg == null)
					imageName = targetFilepath;
				}
			else
				{
				CImage cimage = captureImage(settings);
			
				if (cimage == null)
					errorMsg = "Error while capturing CBVT-image";
				else
					{
									// Next retrieve the required file-type from settings, if the argument is missing .. default to single-dicom
					String format = settings.getParam(ViewerCaptureSettings.PARAM_DOL_FORMAT);
					boolean enhancedCT = false;
					// The prefix test ignores case; a null or other format keeps the per-file
					// output mode.
					if (format != null && format.toLowerCase().startsWith("multi"))
						enhancedCT = true;
				
					String filepath = getDefaultFilepath();
					
					CPatient cpatient = settings.getCPatient();
					
					try
						{
						if (!enhancedCT)
							{
							// Example: "/home/u/captured_vol0.dcm" loses its last five characters
							// to become "/home/u/captured_vol"; that directory is emptied of its
							// files or created, and "/vol_" is then appended as the name prefix
							// given to saveImage.
							filepath = filepath.substring(0, filepath.length()-5);		// remove the volume index and the .dcm-extension
							
									// If files exists in output-directory .. remove them
							File checkdir = new File(filepath);
							if (checkdir.exists())
								{
								for (File dfile : checkdir.listFiles())
									{
									dfile.delete();
									}
								}
							if (!checkdir.exists())
								checkdir.mkdir();
								
							filepath = filepath + FileTools.getFileSeparator() + "vol_";
							System.out.println("RxViewer:captureForDolphin:setting output name:" + filepath);
							}

				        System.out.println("RxViewer:captureForDolphin:12-bit check on");
				        // Only values up to 4095 will be supported.
				        RawImage ri = cimage.getRawImage();
				        if (null != ri) {
				            short[][] data = ri.getData16();
				            if (null != data) {
				            	// Clamps in place before saving, so both the DICOM output and the
				            	// JPEG see the clamped data; the 0xFFFF mask reads each short as
				            	// unsigned, so a stored -1 (65535) is also set to 4095.
				            	int i = data.length;
				            	while(--i >= 0) {
					            	int j = data[i].length;
					            	while(--j >= 0) {
						            	int d = data[i][j]&0xFFFF;
						            	if (d > 0xFFF) data[i][j] = 0xFFF;
					            		}					            	
				            		}
				        		}
				        	}

				        // save the images at the end of processing chain
				        LinkedList<String> names = saveImage(cimage, cpatient, filepath, enhancedCT);
				        
				        // In per-file mode the first written name is reported; otherwise the
				        // unchanged default path ending in captured_vol0.dcm is reported.
				        if (enhancedCT == false)
							imageName = names.getFirst();
				        else
				        	imageName = filepath;		// set name of folder
				        System.out.println("RxViewer:captureForDolphin:setting output name:" + imageName);
						}
					catch(Throwable ex)
						{
						// Catching Throwable turns even errors into an error message, so the
						// finally block still reports a failure.
						RxLogWriter.writeLogMsg("RxViewer: captureForDolphin: saveImage: ", ex);
						errorMsg = "Error while saving image to path: " + filepath;
						}
					}
				}
			}
		catch(Exception e)
			{
			// Reached when opening the result file fails or captureImage throws, including when
			// the dialog returned no images.
			errorMsg = "Error while opening outputfile or capturing CBVT-image";
			RxLogWriter.writeLogMsg("RxViewer: captureForDolphin: ", e);
			RxLogWriter.writeAllStackTraces();
			}
		finally
			{
			// The result is written before closing; a failed close is only logged.
			writeDolphinOutpufile(bw, errorMsg, imageName);
			if (bw != null)
				{
				try { bw.close(); }
				catch(Exception e2) { RxLogWriter.writeLogMsg("RxViewer: captureForDolphin: closeFile: ", e2); }
				}
			}
		}

	/**
	 * In case of simulation .. copy demo-file from settings to filepath
	 */
	private String simulateDolphin(ViewerCaptureSettings settings, String filepath)
		{
		// Returns null on success; a missing parameter and a missing file give the same message.
		String errorMsg = null;
		
		String demoPath = settings.getParam(ViewerCaptureSettings.PARAM_SIMULATION_INPUTFILE_FULLPATH);
		if (demoPath != null)
			{
			File in = new File(demoPath);
			if (in.exists())
				{
				File out = new File(filepath);
				try { FileTools.copyFile(in, out); }
				catch(Exception ex) { errorMsg = "Could not copy demo-image: " + ex.getMessage(); }
				}
			else
				errorMsg = "Demo-image not found";
			}
		else
			errorMsg = "Demo-image not found";
		
		return errorMsg;
		}
	
	private String getDefaultFilepath()
		{
		return getDefaultFilepath(0);
		}
	
	/**
	 * Example: index 0 gives "<user.dir>/captured_vol0.dcm"; only index 0 is used in this class.
	 */
	private String getDefaultFilepath(int volumeIndex)
		{
		String curDir = System.getProperty("user.dir");
		String filename = "captured_vol" + Integer.toString(volumeIndex) + ".dcm";
		
		return (curDir + FileTools.getFileSeparator() + filename);
		}
	
	private void captureForEaglesoft(ViewerCaptureSettings settings)
		{
		// Captures only when the mode starts with "acq" in any case; otherwise nothing is captured
		// or written.
		String mode = settings.getParam(ViewerCaptureSettings.PARAM_ES_MODE);
		if (mode == null || !mode.toLowerCase().startsWith("acq"))
			return;

		try
			{
			CImage cimage = captureImage(settings);
			
			if (cimage != null)
				{
				String filepath = settings.getParam(ViewerCaptureSettings.PARAM_ES_OUTPUT_FILE);
				if (filepath == null)
					filepath = getDefaultFilepath();
				
				CPatient cpatient = settings.getCPatient();
				
				// Always saved in enhanced mode; saveImage strips four characters for the JPEG
				// name, so the path should end in a four-character suffix such as ".dcm".
				try { saveImage(cimage, cpatient, filepath, true); }
				catch(Throwable ex)
					{
					RxLogWriter.writeLogMsg("RxViewer: captureForEaglesoft: saveImage: ", ex);
					}
				}
			}
		catch(Exception e)
			{
			RxLogWriter.writeLogMsg("RxViewer: captureForEaglesoft: ", e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
			}
		}	

	/**
	 * Stitches only when there are at least two images and a service; the stitched result is
	 * discarded.
	 */
	public void debugStitching (LinkedList<CImage> images) {
		
			if (images.size() > 1)
			{
				if (m_service3d != null)
				{
					m_service3d.stitchForViewer(images);					
				}												
			}
	}
	
	/**
	 * Do the acqusition, if more than one image is captured .. run the stitch-process
	 */
	private CImage captureImage(ViewerCaptureSettings settings) throws Exception
		{
		CImage retImage = null;

		try
			{
			String recoHost = settings.getParam(ViewerCaptureSettings.PARAM_RECO_PC_IP);
			String strRecoPort = settings.getParam(ViewerCaptureSettings.PARAM_RECO_PC_PORT);
			
			// Defaults to 5000 when the port parameter is missing or not a number, since parseInt
			// throws NumberFormatException for null too.
			int recoPort = 5000;
			try { recoPort = Integer.parseInt(strRecoPort); }
			catch(NumberFormatException nfe) {}
			
			IImagingProxy imagingProxy = null;
			int clientWsID = 0;
			CUser cuser = null;	
			NorreVia api = new NorreVia(null);
			CWorklistEntry wlEntry = null;
			boolean artefactElim = false;
			Component parent = null;			
			
			CPatient cpatient = settings.getCPatient();
			CBCTCaptureDlg captureDlg = new CBCTCaptureDlg(null, parent, null, api, imagingProxy, recoHost, recoPort, cpatient, 
																			cuser, wlEntry, clientWsID, false, null, null, false, false);
					
			String title = settings.getParam(ViewerCaptureSettings.PARAM_ES_WINDOW_TITLE);
			if (title != null)
				captureDlg.setTitle(title);
			
			captureDlg.setLocationRelativeTo(null);
			captureDlg.setVisible(true);

			int ret = captureDlg.getReturnValue();						
			// Any other return value leaves retImage null, which the source-1 caller reports as a
			// capture error and the source-0 caller treats as nothing to save.
			if (ret == 0)
				{
								// Run stitching-process if more than one image is retrieved
				LinkedList<CImage> images = captureDlg.getSavedImages();
										
				// With one image, or no service, the last image is returned; an empty list makes
				// getLast throw, which the catch below rethrows as a generic Exception.
				if (images.size() > 1 && m_service3d != null)
					{										
					System.out.println("Starting stitching.. ");
					prepareImagesForStitching(images);
					retImage = m_service3d.stitchForViewer(images);
					
					boolean success = retImage != null;						
					System.out.println("Stitch complete, success = " + success);					
					}
				else
					retImage = images.getLast();
			
				if (retImage != null)
					{
					ImageInfo info = retImage.getImageInfo();							
					info.setImageDate(RxTimeTools.getDateInt());							
					info.setImageTime(RxTimeTools.getTimeInt());

								// add extra attributes, if supplied by parameters using key attributes of format :
								// 		<attrib>=<value>, .. i.e.:  {MANUFACTURE=CLINIC MAKE, Model=MODEL S4000}
					LinkedList<ImageAttrib> attribs = settings.getImageAttributes();
					if (attribs != null)
						{
						// A string value wins, then a non-zero int, then a non-zero double; an
						// attribute whose values are all null or zero is skipped, so zero cannot
						// be set this way.
						for (ImageAttrib attrib : attribs)
							{
							if (attrib.getStringValue() != null)
								retImage.replaceAttribute(attrib.getAttribType(), attrib.getStringValue());
							else if (attrib.getIntValue() != 0)
								retImage.replaceAttribute(attrib.getAttribType(), attrib.getIntValue());
							else if (attrib.getDoubleValue() != 0.0)
								retImage.replaceAttribute(attrib.getAttribType(), attrib.getDoubleValue());
							}
						}
					}	
				
				// Finalization and garbage collection are requested after every successful dialog
				// return, whether or not an image was produced.
				System.runFinalization();
				System.gc();
				
				}
			}
		catch(Throwable e)
			{
			RxLogWriter.writeLogMsg("RxViewer: captureImage: ", e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
			// Every Throwable is replaced by this generic Exception, so the cause is only found in
			// the log and stdout.
			throw new Exception("Error while capturing CBVT-image");
			}
		
		return retImage;
		}

	private LinkedList<String> saveImage(CImage cimage, CPatient cpatient, String filepath, boolean enhancedCT) throws Exception
		{
		CStudy cstudy = null;
		boolean useProcessedImage = false;
		String clientAeTitle = "ROMEXIS";
		boolean sendAnnotations = false;
		boolean sendLUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;
	
		// *** export basic image to DICOM ***
		RawImage rawImage = cimage.getRawImage();
		// Writes the unprocessed image with a fixed AE title, no study, annotations, LUT or forced
		// classes; the returned names are passed back to the caller.
		LinkedList<String> names =  DcmImage.saveImage(clientAeTitle, cpatient, new CDecodedImage(cimage), 
				useProcessedImage, enhancedCT, cstudy, filepath, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities);
		
		// *** finally write overview image ***
		// setup image to be used for jpg conversion
		int w = rawImage.getWidth();
		int h = rawImage.getHeight();
		BufferedImage image16 = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY); // we want to use 16bit conversion

		// fetch raw data and copy into bufferedImage (we take the projection at i.e. n/2)		
		short[] arr16 = ImageTools.getArray16(image16);
		// Copies the middle frame into the array taken from image16; for example, 300 frames gives
		// frame 150 and a single frame gives frame 0.
		rawImage.getFrame16(rawImage.getNumFrames()/2, arr16);
		
		// set image to CDecodedImage, which will translate the 16 bit image to 8 bit image
		ImageInfo imageInfo = new ImageInfo(); // must be valid object, attributes do not matter		
		CImage tmpCImage = new CImage(imageInfo, null);		
		CDecodedImage cdimage = new CDecodedImage(tmpCImage);
		// The 16-bit image is wrapped in a CDecodedImage only to get its 8-bit display conversion.
		cdimage.setImage(image16);
	
		// finally get 8 bit image
		boolean readOnly = true;
		BufferedImage image8 = cdimage.getDisplayImage(readOnly);	
			
		// save image in a jpeg file
		String overviewName = filepath.substring(0, filepath.length()-4);	// remove the .dcm from the filename
		overviewName = overviewName + ".jpg";
		ImageIO.write(image8, "jpg", new File(overviewName));		
		
		return names;
		}

	// Give each image a distinct ID so the stacks can be combined,
	// and fill in a missing image date and time.
	private void prepareImagesForStitching(LinkedList<CImage> images)
	{
		try
		{
			// IDs start at 100000 and rise by one in list order, so three images get 100000,
			// 100001 and 100002; date and time are set only where they are zero.
			int startId = 100000;
			for (CImage cimage : images)
			{
				ImageInfo info = cimage.getImageInfo();
				info.setImageID(startId++);
				if (info.getImageDate() == 0)
					info.setImageDate(RxTimeTools.getDateInt());
				if (info.getImageTime() == 0)
					info.setImageTime(RxTimeTools.getTimeInt());
			}			
		}
		catch(Exception e)
		{
			// An exception stops the loop, so later images keep their old IDs; it is only logged.
			RxLogWriter.writeLogMsg("RxViewer: prepareImagesForStitching: ", e);
		}					
	}
	
	private void writeDolphinOutpufile(BufferedWriter bw, String errorMsg, String filename)
		{
		try
			{
			String CRLF = "\r\n";
			String result = "";
				
			// A null error message means success: "Result: TRUE" with an empty ErrorMsg line,
			// otherwise "Result: FALSE" with the message.
			if (errorMsg == null)
				{				
				result = "TRUE";
				errorMsg = "";
				}
			else
				result = "FALSE";
								
			bw.write("Result: " + result + CRLF);					
			bw.write("ErrorMsg: " + errorMsg + CRLF);
		
			// A null name is written as an empty File line; for example, "/a/b.dcm" is written as
			// "\a\b.dcm".
			if (filename == null)
				filename = "";
			
						// Convert filename to Windows path separators
			filename = filename.replace("/", "\\");
			bw.write("File: " + filename + CRLF);
			}
		
		catch(Exception e)
			{
			// Write failures, including a null writer, are only logged, so the caller cannot tell
			// the result file is incomplete.
			RxLogWriter.writeLogMsg("RxViewer: writeDolphinOutpufile: ", e);
			}
		}
	}
