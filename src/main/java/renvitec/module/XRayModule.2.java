package renvitec.module;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import sytavio.ui.DentalRecord;
import renvitec.capture.DidapiTools;
import renvitec.types.IImgLoaderListener;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;

/**
 * XRay activation panel. 
 * Includes the overview of images and the frame for images.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward
{
	protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation; 
    protected IRxApplication m_App;  
    protected Frame m_MainFrame; 
    public CLocalSettings m_CLocalSettings;
    private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<>();

    protected CPatient m_CPatient;
    protected ImgLoader m_ImgContext;
    protected CUser m_CUser; 
    public static DidapiWrapper m_DidapiWrapper = null;
	protected JPanel m_ToolBarPanel;

	private JDialog m_OverviewDialog;
	private ImgOverviewPanel m_OverviewPopup;	
	protected ImgOverviewPanel2 m_OverviewPanel;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	protected MainImageFrame m_ImageFrame;

	public IDentalRecordServices m_DentalRecordServices;

	/**
	 * Show a separate popup Panel 
	 */
	public void overviewPopup()
	{
		Rectangle mainr = m_MainFrame.getBounds();
		
		// The popup is built only once. While m_OverviewPopup is set, the existing dialog is
		// re-laid out and shown again. The close action and windowClosed clear the field, so the
		// next call builds a fresh dialog.
		if(m_OverviewPopup != null)
		{				
			// The dialog keeps the main frame's x and width and is docked to its bottom edge. Its
			// height is the panel's minimum height. Example: a frame of height 1000 and a minimum
			// height of 180 give y = 820 and height = 180, relative to the frame's y of 0.
			int h = (int)m_OverviewPopup.getMinimumSize().height;
			int o = mainr.height - h; 
			mainr.height = h;
			mainr.y = o; 
			m_OverviewDialog.setBounds(mainr);
			m_OverviewDialog.setVisible(true); 
			return;
		}
		

		// The dialog is modeless (false), so the main frame stays usable while the overview is
		// shown.
		m_OverviewDialog = new JDialog(this.m_MainFrame, "Planmeca Romexis",  false);
		JDialog.setDefaultLookAndFeelDecorated(false);	
		
		Container c = m_OverviewDialog.getContentPane();	
		c.setLayout(new BoxLayout(c, javax.swing.BoxLayout.X_AXIS));
		c.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	
		m_OverviewPopup = new ImgOverviewPanel(m_App, m_IntraNavigatorState, this, true, false);
		
		m_OverviewDialog.add(m_OverviewPopup);
		
		int h = (int)m_OverviewPopup.getMinimumSize().height;
		int o = mainr.height - h; 
		mainr.height = h;
		mainr.y = o; 
		

		AbstractAction closePopup = new AbstractAction("Close")
	{
		public void actionPerformed(ActionEvent e)
		{
			m_OverviewDialog.setVisible(false);
			m_OverviewPopup =  null; 
		}
	};
	
	
	m_OverviewDialog.addWindowListener(new WindowListener()
	{
		/**
		 * event, for windows deactivated (lost focus).
		 */
		public void windowDeactivated(WindowEvent e) {}

		/**
		 * event, for windows activated (received focus).
		 */
		public void windowActivated(WindowEvent e) {}

		/**
		 * event, for windows deiconified (un-minimized).
		 */
		public void windowDeiconified(WindowEvent e) {} 

		/**
		 * event, for windows iconified (minimized).
		 */
		public void windowIconified(WindowEvent e) {}

		/**
		 * event, for windows closing.
		 */
		public void windowClosing(WindowEvent e) {}

		/**
		 * event, for windows opened.
		 */
		public void windowOpened(WindowEvent e) {}

		/**
		 * event, for windows closed.
		 */
		public void windowClosed(WindowEvent e) 
		{
			// Clearing the field here makes the next overviewPopup() create a new dialog instead
			// of reusing one that has been disposed.
			m_OverviewPopup =  null; 
		} 
	});

	// pack() runs before setBounds so the dialog ends up with the docked size computed above
	// rather than the packed size.
	m_OverviewDialog.pack();
	m_OverviewDialog.setBounds(mainr);

	
	//  if images are already there 
	if(m_ImgContext != null && m_ImgContext.imagesLoaded())
		m_OverviewPopup.setImages(m_ImgContext, true);
	
	m_OverviewDialog.setAlwaysOnTop(true); 
	m_OverviewDialog.setVisible(true);	
	}
 
    /**
	 * Notifies the registered image load listeners with the current image context.
	 */
	private void notifyImageLoadListeners()
	{
		notifyImageLoadListeners(m_ImgContext); 
	}
	
	private void notifyImageLoadListeners(ImgContext context)
	{
		// Listeners are iterated over a copy, so a listener may register or remove listeners from
		// inside imagesLoaded without breaking the loop.
		LinkedList<IImageLoadListener> notifyList =
			new LinkedList<IImageLoadListener>(m_ImgLoadListeners);
		
		for(IImageLoadListener listener: notifyList)
		{
			listener.imagesLoaded(context); 
		}
	}
	
	/**
     * Checks if Didapi is available.
     */
    public boolean isDidapiAvailable()
    {
    	// Capture counts as enabled only when local setting 34 equals 1, the module is not an
    	// XRayViewerModule, and a DidapiWrapper exists. Failing any one of these returns false.
    	boolean captureEnabled =  CLocalSettings.getIntVal(34) == 1;

    	if(this instanceof XRayViewerModule) {
    		captureEnabled = false;
    	}
    	
    	if(m_DidapiWrapper == null) {
    		captureEnabled = false; 
    	}
    	
        return captureEnabled;
    }	
    
    public int applyImageReprocessing(String rawfilename, String processedfilename, short format)
    {
    	// A return value of 1 is treated as success. Any other code is logged and passed back to
    	// the caller unchanged. m_DidapiWrapper must be non-null here; check isDidapiAvailable()
    	// first.
    	int ret = m_DidapiWrapper.ReprocessImage(rawfilename, processedfilename, format); 
    	if (ret != 1)  {
    		RxLogWriter.writeLogMsg("Image reprocessing for file "+rawfilename + " failed with errorcode: " + ret);
    	}
    
    	return ret;
    }
    
    public LinkedList<ImageParam> getParamsFromDidapi()
    {
    	return DidapiTools.getParamsFromDidapi(m_DidapiWrapper); 
    }
    
    // *** ImagingServices implementation ***
	/**
	 * Register listener to be notified of image loads.
	 * @param listener listener to be added
	 */
	public void registerImageLoadListener(IImageLoadListener listener)
	{
		m_ImgLoadListeners.add(listener);
	} 
	
	/**
	 * Remove listener from image load listeners.
	 * @param listener listener to be removed from list
	 */
	public void removeImageLoadListener(IImageLoadListener listener)
	{
		m_ImgLoadListeners.remove(listener);
	}
	
	/**
     * Refresh images from server.
     */    
    public void refreshImageListAndChangeModule()
    {    	
    	refreshImageList(false); 
    	
    	boolean force = true;
		m_App.selectModule(this, force); 
    }    
     
    /**
     * Refresh image list. 
     * 
     * @param flushOldImageList: to void caching of images and use db directly
     */
    public void refreshImageList(boolean flushOldImageList)
    {
    	boolean refresh = true;                                  
    	// The layout is reset before the loader starts, so the frame is cleared while the new list
    	// loads.
    	m_ImageFrame.resetLayout(2);
    	
    	// Clearing the patient's cached image list forces the loader to read from the database
    	// instead of reusing earlier results.
    	if(flushOldImageList && m_CPatient != null) {
    		m_CPatient.setImageList(null); 
    	}
    	startImageLoader(refresh);

    }
    
    /**
     * Refresh images in current Thread
     * 
     * @param resetImageFrame: false when the frame should stay as is 
     */
    public void refreshImageListInCurrentThread(final boolean resetImageFrame, final boolean hideToolbar)
    { 
    	boolean refresh = true; 
     	if(hideToolbar)
     	{
     		m_ToolBarPanel.setVisible(false);
     	}
     	
        boolean bRefresh = true;
    
        
        // Without a patient there is nothing to load. The toolbar may already be hidden at this
        // point and stays hidden.
        if(m_CPatient == null) {
        	return;
        }
        
        // The cached list is always dropped here, so an in-thread refresh always reads fresh data.
        m_CPatient.setImageList(null);
        ImageLoaderSimpleClass loader =
        		new ImageLoaderSimpleClass(m_CPatient, true, resetImageFrame);
        loader.refreshImages();
    }    
 
    /**
	 * Loads the images of a patient from the database in the current thread
	 * and sets them to the module.
	 */
	private class ImageLoaderSimpleClass implements IImgLoaderListener 
	{
		private ImgLoader m_ImgLoader;	
		private boolean m_Refresh;
		private boolean m_ResetImageFrame; 
		
		public ImageLoaderSimpleClass(CPatient cpatient, boolean refresh, boolean resetImageFrame)
		{
			m_ImgLoader = new ImgLoader(cpatient);
			m_ImgLoader.initLoading(); 
			m_Refresh = refresh;
			m_ResetImageFrame = resetImageFrame; 
		}
		
		public void setNumImages(int nImg) {}
		
		public void setNumImagesLoaded(int nLoaded) {} 
		
		public void refreshImages()
		{
			// The patient ID is captured before loading. If the current patient changes during the
			// load, the results are not applied to this module.
			int nPatientID = m_ImgLoader.getPatientID();
			        
		      try
		      {
		        m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
		      }
		      catch(Throwable ex)
		      {
		    	if (m_CPatient != null && nPatientID == m_CPatient.getPersonID()) { 
		          	// After a failure the partially loaded context is still adopted for the same
		          	// patient, so the module keeps whatever did load.
		          	m_ImgContext = m_ImgLoader;  // regardless of error
		        } 
		    	Frame frame = m_MainFrame;
			    ex.printStackTrace(System.out);
			    // The toolbar is shown again on every exit path (error, patient changed, success),
			    // undoing the hide from refreshImageListInCurrentThread.
			    m_ToolBarPanel.setVisible(true);
			    JOptionPane.showMessageDialog(frame,
			                                ResImg.E_GET_IMAGE_FROM_SERVER+"\n"+ex.getMessage(),
							RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			    return;                                
		      }
		   
		      if(m_CPatient != null && nPatientID == m_CPatient.getPersonID())
		      {
		        // Evaluations and the overview are set before listeners are notified, so listeners
		        // see a fully populated module.
		        m_ImgContext = m_ImgLoader; 
		        setImageEvaluations();	        
		        setOverviewImages(m_ResetImageFrame);
		        m_ToolBarPanel.setVisible(true);
		        notifyImageLoadListeners(m_ImgLoader);
		      }
		      else
		      {
		    	  m_ToolBarPanel.setVisible(true);
		      }
		}
		 
	}
	
    /**
     * Get full sized image  
     */
    public boolean getFullSizedImage(CDecodedImage cdimage)
    {
    	CImage cimage = cdimage.getCImage();
    	
    	// Only non-archived thumbnails need the full-size image. Anything else already counts as
    	// available and returns true.
    	if(!cimage.isThumbnail() || cimage.isArchived())
    		return true;
    	
    	// save thumbnail image for fallback
        cdimage.setImageThumbnail(cdimage.getDisplayImage(true));

        { // case full sized image
        
	        boolean getPixels = true;
	        boolean getThumbnail = false; 
	        
	        CImage fullSizedImage = null; 
	      try
	      {
	    	  // getpixels = true, getthumbnail = false
	        fullSizedImage = m_ImagingProxy.getCImage(cimage.getImageInfo(),getPixels,getThumbnail); 
	      }  
	      catch(Throwable e)
	      {
	        String msg = ResImg.E_GET_IMAGE_FROM_SERVER+" image id: "+
					cimage.getImageID()+"\n\n"+e;
	        RxLogWriter.writeLogMsg(msg, true); // log to file
	        JOptionPane.showMessageDialog(m_MainFrame,msg,RxText.T_ERR_DB,
				      JOptionPane.ERROR_MESSAGE);
	        return false; 
	      }
	      
	      // The full-size image is decoded in a separate CDecodedImage. cimage is updated only
	      // after decoding succeeds, so a decode error leaves the original thumbnail state as it
	      // was.
	      CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage); 
	    
	    try
	    {
	    	boolean resetImageArr = true; 
	    	cdimageFS.decode(resetImageArr);
	    }
	    catch(Throwable e)
	    {
	      String msg = ResImg.E_DECODE_IMAGE+" image id: "+cimage.getImageID()+"\n\n"+e;
	      RxLogWriter.writeLogMsg(msg, true); // log to file 
	      JOptionPane.showMessageDialog(m_MainFrame,msg,RxText.T_ERR_DB,
					    JOptionPane.ERROR_MESSAGE);
	      return false; 
	    }

	    // The step order matters: contents are copied, the pixels are set, the thumbnail flag is
	    // cleared, and only then is regenerateImage called on the updated data.
	    cimage.updateContents(fullSizedImage); // copy the full sized contents into cimage

	    BufferedImage image = cdimageFS.getOrigImage();
	    
	    cdimage.setImage(image);
	    cimage.setIsThumbnail(false);               

	    try
	    {
	    	System.out.println("XRayModule:getFullSizedImage:calling regenerateImage()");
	    	cdimage.regenerateImage();
	    }
	    catch(Throwable e)
	    {
	      String msg = ResImg.E_REGENERATE_IMAGE+" image id: "+
				  cdimage.getImageID()+"\n\n"+e;
	      RxLogWriter.writeLogMsg(msg, true); // log to file
	      JOptionPane.showMessageDialog(m_MainFrame,msg,RxText.T_ERR_DB,
					    JOptionPane.ERROR_MESSAGE);
	      return false;                         
	    } 

	    // m_Resize makes the overview recompute its thumbnails on the next paint, now that the
	    // image is full size.
	    m_OverviewPanel.m_Resize = true;
    	m_OverviewPanel.repaint(); 
    	
    	// repaint the overview in dental record
        if(m_DentalRecordServices != null)
        {
        	DentalRecord dr = (DentalRecord)m_DentalRecordServices.getDentalRecord();

        	if(dr != null)
            {
        		// The dental record's overview can be either panel type. Both are flagged for
        		// resize and repainted.
        		Object ov = dr.getDRImaginServices().getOverview();
                if(ov instanceof ImgOverviewPanel) 
                {
                	ImgOverviewPanel droverview = (ImgOverviewPanel) ov;
                
                	if(droverview != null) {
                		droverview.m_Resize = true; 
                		droverview.repaint();
                	}
                }
                
                if(ov instanceof ImgOverviewPanel2) 
                {
                	ImgOverviewPanel2 droverview = (ImgOverviewPanel2) ov;
                
                	if(droverview  != null) {
                		droverview.m_Resize = true;
                		droverview.repaint();
                	}
                }
            }
        }
    	
        } // case full sized image
    	
	    return true;
    }
    
    public void addImageToView(int imageId, boolean closeOthers)
    {
    	// A context is created on demand for the current patient. It starts empty, so findImage
    	// may still return null and then nothing is opened.
    	if(m_ImgContext == null && m_CPatient != null) {
    		m_ImgContext = new ImgLoader(m_CPatient);
    	}
    
    	if(m_ImgContext != null) {
    		CDecodedImage existingImage = m_ImgContext.findImage(imageId);
    		
    		if(existingImage != null) {
    			if(closeOthers) {
    				m_ImageFrame.closeAll();
    			}
    			
    			// Archived images are not opened directly. Retrieval is requested instead, with
    			// selection after it completes.
    			if(existingImage.isArchived()) {
    		        boolean selectAfterRetrieve = true; 
    				askForImageRetrieval(existingImage, selectAfterRetrieve);
    			}
    			else {
    				addImageToFrame(existingImage);
    				selectionChanged();
    			}
    		}
    	}
    }
    
    public void addImageToView(String smartpanUID, boolean closeOthers)
    {
    	if(m_ImgContext == null && m_CPatient != null) {
    		m_ImgContext = new ImgLoader(m_CPatient);
    	}
    
    	if(m_ImgContext != null) {
    		ArrayList<CDecodedImage> stack = m_ImgContext.findSmartpanStack(smartpanUID);
    		
    		// If no stack matches the UID, only a console message is written and the view is left
    		// unchanged.
    		if(stack != null) {
    			if(closeOthers) {
    				m_ImageFrame.closeAll();
    			}
    	
    			addImageToFrame(stack);
    			selectionChanged();
    		}
    		else {
    			System.out.println("Could not find stack for uid : " + smartpanUID); 
    		}
    	}
    }

	public boolean isImageOpen(CDecodedImage cdimage) {
		return m_ImageFrame.isImageOpen(cdimage, null);
	}
    
    /**
     * Sets module on and sets given image as Selected 
     */
    public void setSelectedWithImage(CDecodedImage cdimage)
    {
    	setSelectedWithImage(cdimage, true); 
    }
    
    public void setSelectedWithImage(CDecodedImage cdimage, boolean changemodule)
    {
    	if(m_ImgContext == null && m_CPatient != null) {
    		m_ImgContext = new ImgLoader(m_CPatient);
    	}
    
    	CImage cimage = cdimage.getCImage();
    	
    	if(cimage.isArchived())
    	{
       		boolean selectIn2dModule = true; 
    		boolean startedRetrieving = askForImageRetrieval(cdimage, selectIn2dModule);
       		// If retrieval of an archived image did not start, the module is not switched.
       		// selectionChanged still runs.
       		if(!startedRetrieving) {
       			changemodule = false; 
       		}
    	}
    	else if(m_ImgContext != null) 
    	{
    		CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID()); 
    		if(existingImage == null) {
    			// Images unknown to the context are added and re-sorted, and the overview is
    			// rebuilt so that it lists them.
    			m_ImgContext.addImage(cdimage);
    			
    			m_ImgContext.sortData();  
    			setOverviewImages(true); 
    		}
    	    m_ImageFrame.closeAll();
    		addImageToFrame(cdimage); 
    	}

    	if(changemodule) {
    		boolean force = true; 
    		m_App.selectModule(this, force);
    	}
    	    
    	selectionChanged(); 
    }
    
    /**
     * set browser mode for handling hidden images
     */
    public void setBrowserMode(final int mode)
    {
    	m_OverviewPanel.setBrowserMode(mode);
    }

    /**
     * Sets module on and sets given images as Selected 
     */
    public void setSelectedWithCDImages(LinkedList<CDecodedImage> cdimages)
    {
    	// A null list only switches to this module. An empty list closes all images and then
    	// switches.
    	if (null == cdimages) {
    		// if no images selected, open current module 
    		boolean force = true; 
    		m_App.selectModule(this, force);
    		return;
    	}
    	else {
    		// Archived images are dropped before anything opens, so they are never placed in the
    		// frame from here.
    		cdimages = ArchiveTools.removeArchivedImages(cdimages);
    	}
   
    	m_ImageFrame.closeAll();
    	for(CDecodedImage cdimage : cdimages) {
    		
    		if(m_ImgContext == null && m_CPatient != null) {
    			m_ImgContext = new ImgLoader(m_CPatient);
    		}
    	
    		if(m_ImgContext != null) 
    		{
    			CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID()); 
    			if(existingImage == null) {
    				m_ImgContext.addImage(cdimage);
    			
    				m_ImgContext.sortData();  
    				setOverviewImages(false);
    			}
    	   
    			addImageToFrame(cdimage); 
    		}
    	}
    	 
    	boolean force = true; 
    	m_App.selectModule(this, force);
    	selectionChanged();
    }
    
    /**
     * Sets module on and sets given image stack as Selected
     */
    public void setSelectedWithCDImageStack(LinkedList<CDecodedImage> cdimages)
    {
    	ReslicerSliceComparator comp = new ReslicerSliceComparator();
    	
    	boolean force = true;
    	if(null == cdimages) {
    		// if no images selected, open current module
    		m_App.selectModule(this, force);
    		return; 
    	}
    	else {
    		cdimages = ArchiveTools.removeArchivedImages(cdimages);
    	}
    	
    	
    	// sort by slice number 
    	Collections.sort(cdimages, comp);
    	
    	ArrayList<CDecodedImage> sortedImages = new ArrayList<CDecodedImage>(cdimages);
    	
   		m_ImageFrame.closeAll();

   		// This method, unlike the others, does not create m_ImgContext on demand, so it must
   		// already be set.
   		m_ImgContext.addImages(sortedImages); 
		
		setOverviewImages(false);  
		
   		addImageToFrame(sortedImages); 
    	 
    	m_App.selectModule(this, force);
    	selectionChanged();
    	
    }
    
    /**
     * Adds images to view without changing current module   
     */
    public void insertCDImages(LinkedList<CDecodedImage> cdimages, boolean closePrevious)
    {
    	// Unlike the other setters, this method neither accepts a null list nor switches module.
    	cdimages = ArchiveTools.removeArchivedImages(cdimages);
   
    	if(closePrevious) {
    		m_ImageFrame.closeAll();
    	}

    	for(CDecodedImage cdimage : cdimages)
    	{
    		if(m_ImgContext == null && m_CPatient != null) {
    			m_ImgContext = new ImgLoader(m_CPatient);
    		}
    	
    		if(m_ImgContext != null) 
    		{
    			CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID()); 
    			if(existingImage == null) {
    				m_ImgContext.addImage(cdimage);
    			
    				m_ImgContext.sortData();  
    				setOverviewImages(false);
    			}
    			addImageToFrame(cdimage); 
    		}
    	}
    }
    
    /**
     * Prints given images  
     */
    public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean dicom)
    {
    	// The print dialog is deferred to the Swing event thread and opened there with the
    	// module's current state.
    	SwingUtilities.invokeLater(new Runnable()
    	{
    		public void run()
    		{
    			ImgPrintEditor setupDlg =
    					new ImgPrintEditor(m_MainFrame,m_ImageFrame.getMainPanel(),
    	    			m_ClientWorkstation,
    	    			m_BaseProxy,
    			        m_ImagingProxy,
    			        m_DentalRecordServices,
    			        m_CLocalSettings,
    			        dicom, m_App, m_IntraNavigatorState,
    			        m_ImgContext,m_ImageFrame,XRayModule.this,m_CPatient, m_CUser, cdimages, 
    			        m_ImageFrame.getSTLSplitter());
    			setupDlg.setVisible(true);
    			setupDlg = null; 
    		}
    	});
    }
    
    /**
     * Sets module on and sets given images as selected 
     */
    public void setSelectedWithImages(final LinkedList<ImageInfo> images)
    {
    	
    	// With no context yet, opening is deferred to an image load listener that runs once images
    	// are loaded. The listener is never removed, so it runs again on every later load.
    	if(m_ImgContext == null) {
    		m_ImgContext = new ImgLoader(m_CPatient); 
    		registerImageLoadListener(new IImageLoadListener()
    		{
    			public void imagesLoaded(ImgContext ctx)
    			{
    				m_ImageFrame.closeAll();
    				 
    				boolean containsStacks = false; 
    				ArrayList<CDecodedImage> imagesToOpen = new ArrayList<CDecodedImage>();

    				for(ImageInfo ii : images)
    				{
    					CDecodedImage existingImage = ctx.findImage(ii.getImageID());
    					if (null == existingImage) {
    						System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + ii.getImageID());
    					}
			    	else {
			    		if(!existingImage.getCImage().isArchived()) {
			    			// If any non-archived image is a SmartPan or reslice stack image, the
			    			// user is asked whether to group the images into stacks. Answering No
			    			// opens every image on its own.
			    			if(!containsStacks && (existingImage.getCImage().isSmartPanImage()
			    					|| existingImage.getCImage().isResliceStackImage())) {
			    				containsStacks = true;
			    			}
			    			
			    			imagesToOpen.add(existingImage);
			    		}
	    			}
    			}
    			
					if(containsStacks) {
						int ret = JOptionPane.showConfirmDialog(null,
				                ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_OPTION);

						if(ret == JOptionPane.NO_OPTION) {
							containsStacks = false; 
						}
					}
					
					if(containsStacks) {
						ArrayList<Object> stackedImagesToOpen = new ArrayList<Object>(); 
						
						// The result mixes single CDecodedImage entries with ArrayList stacks, and
						// each kind is opened through its matching addImageToFrame overload.
						ImgOverviewPanel2.stackSmartPanAndReslicerImages(imagesToOpen, stackedImagesToOpen);
						 
						for(Object obj : stackedImagesToOpen) {
							if(obj instanceof CDecodedImage) {
								CDecodedImage cdimage = (CDecodedImage)obj; 
								addImageToFrame(cdimage); 
							}
							else if(obj instanceof Collection<?>) {
								ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)obj;
								
								addImageToFrame(imageStack);
							}
						}
					}
					else {
						for(CDecodedImage cdim : imagesToOpen) {
							addImageToFrame(cdim);
						}
					}
    			}
    	});
    }
    else {
    	ArrayList<CDecodedImage> imagesToOpen = new ArrayList<CDecodedImage>();
    	
    	boolean containsStacks = false; 
		
    	for(ImageInfo ii : images) {
    		CDecodedImage existingImage = m_ImgContext.findImage(ii.getImageID());
    		// IDs not found in the context are skipped with a console message. Archived images are
    		// skipped silently.
    		if (null == existingImage) {
    			System.out.println("XRayModule:setSelectedWithImages:CDecodedImage not found:" + ii.getImageID());
    		}
    		else {
	    		if(!existingImage.getCImage().isArchived()) {
	    			if(!containsStacks && (existingImage.getCImage().isSmartPanImage()
	    					|| existingImage.getCImage().isResliceStackImage())) {
	    				containsStacks = true;
	    			}
	    			
	    			imagesToOpen.add(existingImage);
	    		}
    		}
    	}
    	
    	if(containsStacks) {
    		int ret = JOptionPane.showConfirmDialog(this,
    				ResBase.T_OPEN_AS_A_STACK, ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_OPTION);

    		if(ret == JOptionPane.NO_OPTION) {
    			containsStacks = false; 
    		}
    	}
    	
    	
    	if(containsStacks) {
			ArrayList<Object> stackedImagesToOpen = new ArrayList<Object>(); 
			
			ImgOverviewPanel2.stackSmartPanAndReslicerImages(imagesToOpen, stackedImagesToOpen);
		   
			for(Object obj : stackedImagesToOpen) {
				if(obj instanceof CDecodedImage) {
					CDecodedImage cdimage = (CDecodedImage)obj; 
					addImageToFrame(cdimage); 
				}
				else if(obj instanceof Collection<?>) {
					ArrayList<CDecodedImage> imageStack = (ArrayList<CDecodedImage>)obj;
					
					addImageToFrame(imageStack);
				}
			}
    	}
    	else {
			for(CDecodedImage cdim : imagesToOpen) {
				addImageToFrame(cdim);
			}
    	}
    	
    	
    	}
    	
    	// The module is selected even when the listener path defers the actual opening of images.
    	boolean force = true; 
    	m_App.selectModule(this, force);

    	selectionChanged(); 
    }
	
	
	public void closeAllImages() {

		m_ImageFrame.closeAll();
	}
	
}
