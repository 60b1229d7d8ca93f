package renvitec.module;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCapturePanDlg;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.DidapiParams;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Study;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;

import pelvanex.TwainSource;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward
{
	protected IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	public CLocalSettings m_CLocalSettings;
	
	///the current patient of this module
	protected CPatient m_CPatient;
	/** The loader that holds the images and studies
	 * @see ImgLoader
	 */
	protected ImgLoader m_ImgContext;
    protected CUser m_CUser;
	/** the current worklist entry
	 */
    public CWorklistEntry m_WorklistEntry;
    
//DIDAPI
	/** the DIDAPI wrapper
	 * @see DidapiWrapper
	 */
	public static DidapiWrapper m_DidapiWrapper = null;
	/** A list of all the toolbar buttons
	 */
	protected final LinkedList <AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
	/** A list of the image input buttons
	 */
	protected final LinkedList <AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	/** the image thumbnail panel
	 * @see ImgOverviewPanel2
	 */
	protected ImgOverviewPanel2 m_OverviewPanel;
	/**The image viewer
	 * @see MainImageFrame
	 */
	protected MainImageFrame m_ImageFrame;
	/**used for sorting in SmartPan
	 */
	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator ();
	/** are we currently capturing with DIDAPI
	 */
	boolean m_DIDAPICapturing;
	/** used as owner of dialogs
	 * @see JOptionPane#showMessageDialog(Component parentComponent, Object message, String title, int messageType) API
	 */
	private Frame m_Owner;

	private void createScannerButton()
	{
		Action action;


		action = action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean bCalledByPmBR = false;
				onProScannerAcquire(bCalledByPmBR);
			}
		};
		AbstractButton button = createButton(action,
				ResImg.loadIcon("icon_twain_psp_scanner.png"),
				ResImg.loadIcon("icon_twain_psp_scanner_s.png"),
				ResImg.loadIcon("icon_twain_psp_scanner_h.png"),
				ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_PROSCANNER);

		// The scanner button is always created, but it is only added to the toolbar lists when
		// local setting 308 is 1.
		if(m_CLocalSettings.getIntVal(308) == 1) {
			m_Buttons.add(button);
			m_InputButtons.add(button);
		}
	}

	private void createTwainButtons()
	{
		Action action = new AbstractAction()
		{

			public void actionPerformed(ActionEvent e)
			{
				//select the TWAIN input source
				onTwainSelectSource();
			}
		};
		AbstractButton button = createButton(action,
				ResImg.loadIcon("icon_twain_source.png"),
				ResImg.loadIcon("icon_twain_source_s.png"),
				ResImg.loadIcon("icon_twain_source_h.png"),
				ResImg.TIP_TWAIN_SOURCE, false, false, ResImg.L_TB_H_TWAIN_SETUP);

		m_Buttons.add(button);
		m_InputButtons.add(button);
		action = new AbstractAction()
		{

			public void actionPerformed(ActionEvent e)
			{
				boolean bCalledByPmBR = false;

				onTwainAcquire(bCalledByPmBR);
			}
		};
		button = createButton(action, ResImg
				.loadIcon("icon_twain.png"), ResImg
				.loadIcon("icon_twain_s.png"), ResImg
				.loadIcon("icon_twain_h.png"), ResImg.TIP_TWAIN, false, false, ResImg.L_TB_H_TWAIN_CAPTURE);

		m_Buttons.add(button);
		m_InputButtons.add(button);

//add a button for each enabled TWAIN source
		HashSet <TwainSource> sources = TwainSource.getTwainSourcesFromDb();
		for(TwainSource ts : sources) {
			// Setting 13 enables a TWAIN source, and a missing value means disabled. Settings 14
			// to 18 give the title, tooltip and icons, with the default TWAIN icons as fallback.
			if(ts.getIntSetting(13, 0) == 0) //missing -> disabled
				continue;
			String toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
			String selectedIcon = ts.getStringSetting(17, "icon_twain_s.png");
			String rolloverIcon = ts.getStringSetting(18, "icon_twain_h.png");

			action = new AbstractAction()
			{

				public void actionPerformed(ActionEvent e)
				{
					boolean bCalledByPmBR = false;
					// The loop variable ts is effectively final, so each button captures its own
					// source.
					onTwainAcquire(bCalledByPmBR, ts);
				}
			};
			button = createButton(action, ResImg.loadIcon(toolbarIcon), ResImg.loadIcon(selectedIcon), ResImg.loadIcon(rolloverIcon), ts.getStringSetting(15,""),
				false, false, ts.getStringSetting(14, ""));

			m_Buttons.add(button);
			m_InputButtons.add(button);
		}
	}

private void onLaunchCephModule()
{
	// Modified images are saved first, so the ceph module gets the current state.
	m_ImageFrame.saveModified();
	m_ImageFrame.launchCephModule(this, m_CPatient, m_ClientWorkstation.getDeviceID(), m_OverviewPanel, m_ResourceProxy);
}
public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, boolean toggleButton, boolean isFirst, String textTitle)
{
	action.putValue(Action.SHORT_DESCRIPTION, toolTip);
	AbstractButton button;
	if(toggleButton)
		button = new JToggleButton(action);
	else
		button = new JButton(action);
	if(icon != null)
		button.setIcon(icon);
	if(selectedIcon != null)
	{
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
	}
	if(rolloverIcon != null)
		button.setRolloverIcon(rolloverIcon);
	button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
	button.setAlignmentX(LEFT_ALIGNMENT);
	// Buttons start disabled; they are enabled elsewhere.
	button.setEnabled(false);
	// The icon is read without a null check, even though it is checked above, so a null icon
	// throws here; the width and height of the image fix the minimum, preferred and maximum size
	// of the button.
	Image image = icon.getImage();
	int w = image.getWidth(null);
	int h = image.getHeight(null);
	button.setMinimumSize(new Dimension(w, h));
	button.setPreferredSize(new Dimension(w, h));
	button.setMaximumSize(new Dimension(w, h));
	if(textTitle != null)
	{
		button.putClientProperty("Romexis.ButtonTitle", textTitle);
	}

	return button;
}
/**given a list of images, add them and the study to m_ImgContext, do a sort and a drawing
 * @param images
 * @param cstudy
 * @param studyView
 * @param layoutType the layout for the image frame
 */
	private void setCapturedImages(AbstractList <CDecodedImage> images, CStudy cstudy, boolean studyView, int layoutType)
	{
		Frame frame = m_MainFrame;

		if(images != null) {
			m_ImgContext.addImages(images);
			if(cstudy != null)
				m_ImgContext.addCStudy(cstudy);
			m_ImgContext.sortData();
			notifyImageLoadListeners();

			boolean resetImageFrame = true;
			setOverviewImages(resetImageFrame);

			// A study layout is used only when a study and studyView are both given; otherwise the
			// frame is reset to layoutType and each non-null image is added in turn.
			if(cstudy != null && studyView)
				setStudyLayout(cstudy);
			else {
				m_ImageFrame.resetLayout(layoutType);
				for(CDecodedImage cdimage : images)
					if(cdimage != null)
						addImageToFrame(cdimage);
			}

			revalidate();
		}
	}

/** capture an image of type imageType
 * @param imageType 2 cephalo, else pano
 * @param cstudy can be null
 * @return the captured image
 */
	private CDecodedImage captureImage(int imageType, CStudy cstudy)
	{
		Frame frame = m_MainFrame;
		CDecodedImage cdimage = null;
		boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);
		String title;
		short deviceType;
		short resolutionMode;
		if(imageType == 2)
		{
			title = ResImg.L_CEPHALOMETRIC_EXP;
			deviceType = 2;
			resolutionMode = (short) RxSettings.getGN(126, 0);
		}
		else
		{
			title = ResImg.L_PANORAMIC_EXP;
			deviceType = 1;
			resolutionMode = (short) RxSettings.getGN(111, 0);
		}

		title += " - " + XRayModule.getPatientNameString(m_CPatient);
//check on user permissions
		CImagingPlan cimagingPlan = getPlanForImageType(imageType, 0);
		// Without permission 74, capturing with no plan is allowed only for a patient whose
		// attribute 5 is 2 and a user with permission 79; everyone else gets a warning and null.
		if(cimagingPlan == null && ! m_CUser.hasPermission(74))
        {
			int patientType = -1;
        	if(m_CPatient != null) 
        		patientType = m_CPatient.getAttribInt(5, -1);
        	if (m_CPatient == null || patientType != 2 || !m_CUser.hasPermission(79))                                      	
            {
        		JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_XRAY, title,
        								JOptionPane.WARNING_MESSAGE);
    			return null;			// when no images need to be returned
        	}
        	else {
        		System.out.println("XRayModule:captureImage:permission for virtual patients");
        	}
	    }
		// A caller-supplied study takes priority over the study that belongs to the plan.
		if(cimagingPlan != null && cstudy == null)
			cstudy = getStudyForImagingPlan(cimagingPlan);

		//if we are reprocessing, skip the capture here
		if(m_CLocalSettings.getIntVal(40) == 1)
			return onDidapiReprocessing(deviceType);
		
		DidapiCapturePanDlg panCaptureDlg = new DidapiCapturePanDlg(frame, title, m_ImagingProxy, m_CPatient, isPatientPregnant(), m_WorklistEntry,
				m_CUser, m_ClientWorkstation.getDeviceID(), 
				cimagingPlan, m_DidapiWrapper, deviceType, resolutionMode, m_CLocalSettings, dicomfullEnabled);
		// The capturing flag is true only while the modal dialog is open, because setVisible
		// blocks until the dialog closes.
		m_DIDAPICapturing = true;
		panCaptureDlg.setVisible(true);
		m_DIDAPICapturing = false;
//save the last captured Image Location to localSettings
		if(panCaptureDlg.getReturnValue() == 0)
		{
			try {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(DidapiCapturePanDlg.m_LastCapture);
				// A failure to store the last capture location is only logged, so the captured
				// images are still loaded.
				DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}

			boolean first = true;
			LinkedList <CDecodedImage> cdimages = panCaptureDlg.getImages();
			if(panCaptureDlg.isSmartPan())
			{
				boolean autoStudy = false; //if we had to create a study from a template
				m_ImgContext.addImages(cdimages);
				if(cstudy != null)
					m_ImgContext.addCStudy(cstudy);
				else
				{
//try to detect the program used for SmartPan and create new study
					ImageParam prog = cdimages.getFirst().getCImage().getImageParam(1000);
					Enumeration progs = DidapiParams.m_SmartPanModes.keys();
					if(prog != null)
					{
						boolean match = false;
						int curprogno = (int) prog.getDoubleValue();
						// This name is only the fallback for logging; a study is created only when
						// the program number matches a SmartPan mode key.
						String progname = "SmartPan + TMJ";
						while(progs.hasMoreElements())
						{
							Integer progno = (Integer) progs.nextElement();
							if(curprogno == progno.intValue())
							{
								match = true;
								progname = DidapiParams.m_SmartPanModes.get(progno);
								break;
							}
						}
						System.out.println("XRayModule:captureImage:auto template:" + match + ":" + progname);
						if(match && progname != null && progname != null)
						{
							ArrayList <CTemplate> ctemplates = null;
							try {
								ctemplates = m_ImagingProxy.selectCTemplates();
							} catch (Throwable ex) {
								ex.printStackTrace(System.out);
								JOptionPane.showMessageDialog(m_Owner, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
							}
							if(ctemplates != null && ! ctemplates.isEmpty()) {
								for(CTemplate ctemp : ctemplates)
								{
									// The template is found by its description matching the mode
									// name exactly; when no template matches, autoStudy stays
									// false and the images are shown as a plain stack.
									if(ctemp.getDescription().equals(progname))
									{
										Study study = new Study();
										study.setTemplateID(ctemp.getTemplateID());
										
										CStudy ncstudy = new CStudy(study, ctemp); 
										insertNewStudy(ncstudy);
										cstudy = ncstudy;
										autoStudy = true;
										break;
									}
								}
							}
						}
					}
				}
				m_ImgContext.sortData();
				notifyImageLoadListeners();
				if(cstudy != null)
				{
					int slices = panCaptureDlg.getSmartPanSlices();
					for(int i = 0; i < slices; i++)
					{
						// The slot index i is the SmartPan slice number, so each slice fills its
						// own template slot; a null slot is skipped and the slice is left out of
						// the study.
						CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, i, null); // depends on imageType
						System.out.println("XRayModule:captureImage:slot:" + i + ":" + (ctimage != null));
						if(ctimage != null)
						{
							// Once adding an image to the study fails, cstudy becomes null, so
							// later slices are still loaded into the context but no longer placed
							// in the study.
							if(!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, i))
								cstudy = null;
						}
					}
				}
				boolean resetImageFrame = true;
				// An auto-created study keeps the image frame as it is, because the frame is then
				// laid out from that study instead of from the sorted SmartPan stack.
				if(autoStudy)
					resetImageFrame = false;
				setOverviewImages(resetImageFrame);

				if(! autoStudy)
				{
					ArrayList <CDecodedImage> cdimageStack = panCaptureDlg.getSmartPanImages();
					Collections.sort(cdimageStack, smartPanComparator);
					m_ImageFrame.addImageToFrame(cdimageStack);
					cdimageStack.clear();
				}
				else
				{
					m_ImageFrame.setStudyLayout(cstudy);
					m_ImageFrame.onZoomUniform();
				}
			}
			else
			{
				for(CDecodedImage cdimageItem : cdimages)
				{
					cdimage = cdimageItem;
					if(cdimage != null)
					{
						m_ImgContext.addImage(cdimage);
						// The study is added to the context once, with the first list entry, even
						// when that entry is null, because first is cleared after every entry.
						if(cstudy != null && first)
							m_ImgContext.addCStudy(cstudy);
						m_ImgContext.sortData();
						notifyImageLoadListeners();

						if(cstudy != null)
						{
							// Every non-SmartPan image asks for slot 0, so each one takes the next
							// free slot for this image type.
							CTemplateImage ctimage = cstudy.getCTemplate().getNextFree(imageType, 0, null);
							if(ctimage != null)
								if(!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, 0))
									cstudy = null;
						}
						boolean resetImageFrame = true;
						setOverviewImages(resetImageFrame);

						m_ImageFrame.addImageToFrame(cdimage);
					}
					first = false;
				}
			}
		}

// in case of a captured image and an existing plan: update the plan
		if(cdimage != null && cimagingPlan != null)
		{
			LinkedList <CDecodedImage> capturedImages = new LinkedList<CDecodedImage>();
			// Only the last non-null image from the capture loop is passed to updatePlan, so with
			// several captured images only that one is recorded against the plan.
			capturedImages.add(cdimage);
			cimagingPlan = updatePlan(capturedImages, cimagingPlan, cstudy);
		}
		return cdimage;
	}

/* let the user reprocess the latest or a chosen DIDAPI exposure, launch DidapiConfig
 * or turn reprocessing off
 */
	private CDecodedImage onDidapiReprocessing(short deviceType)
	{
		CDecodedImage cdimage = null;
		boolean mac = UITools.isMac();
        String[] options = null;
        options = new String[]{ResImg.L_REPROCESS_LATEST, ResImg.L_REPROCESS_CHOOSE, ResImg.L_REPROCESS_CALL_DIDAPI, ResImg.L_REPROCESS_TURN_OFF};      
        int selection = JOptionPane.showOptionDialog(this,ResImg.MSG_REPROCESSING_ON,
        		ResImg.MSG_REPROCESSING_TITLE,
        		JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
        		null,options,options[0]);
        
//get the last image location, either from DIDAPI, the local settings or the last modified file
    	int strId = 2;
        // The string ID follows the device type: 2 gives 4, 3 gives 5, 1 gives 3, and any other
        // type gives 2.
        if(deviceType == 2)
        	strId = 4;
        else if(deviceType == 3)
        	strId = 5;
        else if(deviceType == 1)
        	strId = 3;
        // The arg buffer and the one-element retVal array are out-parameters for the native
        // getString call; retVal[0] holds its status code.
        int []arg = new int[2048];
        short [] retVal = new short[1];          
		String last = XRayModule.m_DidapiWrapper.getString(strId, arg, retVal);
		System.out.println("XRayModule:onDidapiReprocessing:Didapi.getString:" + retVal[0] + ":" + last);
		// When DIDAPI returns no path, the location stored in local setting 43 is used instead.
		if(last == null)
			last = m_CLocalSettings.getStringVal(43);
				
        //set the output path
        int []fmts = DidapiCaptureDlg.getImageFormat(deviceType);
        String repro;
        String sep = System.getProperty("file.separator");
        // fmts[0] chooses the output extension, 1 meaning jpg and any other value tif; fmts[1] is
        // passed to ReprocessImage as the format.
        String ext = (fmts[0] == 1  ? "jpg" : "tif");
        repro = System.getProperty("java.io.tmpdir")
        + "Repro." + ext;
 
              try {
				// Any earlier output file is deleted first, so the exists check further down only
				// sees a file written during this call.
				new File(repro).delete();
			} catch (Exception ex) {
				// ignore
			}


        
        
        if(selection == 0) { //reprocess latest
	        // With no known last image, "reprocess latest" falls through to the file chooser.
	        if(last == null || last.length() < 1)
	        	selection = 1;
	        else {
		        // A missing file, or a path containing LastExp, is replaced by the newest file in
		        // the temp Images directory. A .txt file there is reduced to the same path without
		        // the extension, so "x.raw.txt" becomes "x.raw".
		        if(! new File(last).exists() || last.contains("LastExp")) //try getting the last modified file in the temp Images directory
		        {
		        	File dir = new File(System.getProperty("java.io.tmpdir") + "Images");
		        	if(dir.exists() && dir.isDirectory())
		        	{
		        		long lastmod = 0;
		        		File latest = null;
		        		for(File file : dir.listFiles()) {
		        			if(file.lastModified() > lastmod) {
		        				lastmod = file.lastModified();
		        				latest = file;
		        			}
		        		}
		        		if(latest != null) {
		        			if(latest.getAbsolutePath().endsWith(".txt")) {
		        				int pos = latest.getAbsolutePath().lastIndexOf(".");
		        				if(pos > 0)
		        					last = latest.getAbsolutePath().substring(0, pos);
		        				else
		        					last = null;
		        			}
		        			else
		        				last = latest.getAbsolutePath();
		        		}
		        		else
		        			last = null;
		        	}
		        }
		        if(last == null)
		        	selection = 1;
		        else
		        	XRayModule.m_DidapiWrapper.ReprocessImage(last, repro, (short) fmts[1]);
	        }
        }
        
        if(selection == 1)
        {
        	// Paths containing LastExp are not used as the chooser's start; the temp Images
        	// directory is used instead.
        	if(last == null || last.contains("LastExp"))
        		last = System.getProperty("java.io.tmpdir") + "Images";
        	File lastf = new File(last);
        	String initialPath = lastf.getPath();
			RxFileFilter filter = new RxFileFilter();
			filter.addExtension("jpg");
			filter.addExtension("tif");
			filter.addExtension("png");
			filter.addExtension("bmp");
			filter.setDescription("JPG, TIF, PNG & BMP Images");
			
			File[] files = UITools.openFileChooser(m_MainFrame, filter, lastf,
					null, null, false, true, true, false, true);
        	boolean dirSaved = false;
        	if(files != null)
        	{
        		File file = files[0];
        		if(file != null)
        		{
        			String newsel = file.getAbsolutePath();
	        		System.out.println("XRayModule:captureImage:reprocessed fileChooser:sel:" + newsel);
		        	short ret = XRayModule.m_DidapiWrapper.ReprocessImage(newsel, repro, (short) fmts[1]);
		        	// A return code above 1 is reported as an error, but the chosen path is still
		        	// saved to setting 43 afterwards.
		        	if(ret > 1)
		        		DidapiCaptureDlg.showErrorMsg(this, ResImg.MSG_REPROCESSING_ERROR, null, ret, m_DidapiWrapper);
//Remember the selection
					try {
						LocalSetting setting = new LocalSetting();
						setting.setStringValue(newsel);
						DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 43, m_ClientWorkstation.getDeviceID(), setting);
					} catch (Throwable e) {
						e.printStackTrace(System.out);
					}
	        	}
        	}
        	else
        		System.out.println("XRayModule:captureImage:reprocessed fileChooser cancelled");
        }
            
        
        //import the reprocessed image
        File file = new File(repro);
        if(file.exists()) {
            LinkedList <ImageParam> imageParams = null;
        	
        	// This import runs for every choice, so when the DIDAPI config or turn-off option is
        	// picked, an output file left by DIDAPI is still imported and the method returns right
        	// here.
        	if(importImage(ResImg.L_IMPORT, file, false, new ImageInfo(),
   				 false, -1, null, -1.0, true, false, false, imageParams)) {
       			notifyImageLoadListeners();
               	setOverviewImages(false);
               	// cdimage is never set in this method, so it always returns null; the reprocessed
               	// image is only added through importImage.
               	return cdimage;
        	}
        }
        else
        	System.out.println("XRayModule:captureImage:reprocessed file does not exist:" + repro);

        if(selection == 2)
        {
        	try {
        		if(mac)
        			Runtime.getRuntime().exec("java -Xdock:name=DidapiConfig -jar /Applications/Planmeca/DidapiConfig.app/Contents/Resources/Java/DidapiConfig.jar");
        		else if(RxTools.is64bitWindowsProcess()) {
        	    	Runtime.getRuntime().exec("DidapiConfig.exe");
        		}
        		else
        			Runtime.getRuntime().exec("DidapiConfig.exe");
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(m_Owner, ex.getMessage(),
						ResImg.MSG_REPROCESSING_LAUNCH_ERROR, JOptionPane.ERROR_MESSAGE);
			}
        }
        else if(selection == 3)
		{
			try {
				LocalSetting setting = new LocalSetting();
				setting.setIntValue(0);
				// Writing 0 to setting 40 turns reprocessing off; failures are only logged.
				DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, 40, m_ClientWorkstation.getDeviceID(), setting);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}
		}
       return cdimage;
	}
/** get the display string of the patient name, with the patient ID first if so set
 * @param cpatient
 */
	public static String getPatientNameString(CPatient cpatient)
	{
		int m_PidUsage = RxSettings.getGN(52, 0);
		int m_nNameDisplayOrder = RxSettings.getGN(51, 0);
		String strIdName;
		int showPatientIDAndName = RxSettings.getGN(57, 0);
		if(showPatientIDAndName == 1)
		{
			// The patient ID comes first only when setting 57 is 1. A null patient throws here,
			// because the argument is not checked.
			strIdName = cpatient.getDispID(m_PidUsage) + " " + cpatient.getName(m_nNameDisplayOrder);
		}
		else
		{
			strIdName = cpatient.getName(m_nNameDisplayOrder);
		}
		return strIdName;
	}
}
