/*
 * Runs a standalone image viewer. main sets platform properties and prepares 3D rendering, then on
 * the Swing event thread builds an RxViewer from the command-line arguments and calls
 * startApplication. The constructor turns the arguments into capture settings, auto-import lists
 * and start-up paths, and wires three local proxy adapters around one shared ViewerData.
 * startApplication builds the frame, a 2D and a 3D module switched by a CardLayout, the toolbar
 * and the menu, then either runs a capture and exits or loads start-up images. The file, DICOMDIR,
 * 2D and dialog imports call nextPatient on ViewerData and push the resulting patient to the
 * modules through setPatient, and modules call back through the IRxApplication methods for
 * proxies, services, licenses and module switching.
 */
package telravex.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import garrerex.IntraCamComm;
import garrerex.Unit;

import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.imodule.IRxViewer;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RenderInit;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import renvitec.module.XRayModule;
import renvitec.module.XRayViewerModule;
import renvitec.ui.DicomDirDlg;

import torrotor.module.Img3DModule;
import torrotor.module.Img3DViewerModule;

import telravex.dicom.DcmFileInfo;
import telravex.dicom.DicomImportDlg;
import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;
import telravex.proxy.ImagingProxyAdapter;
import telravex.proxy.ResourceProxyAdapter;
import telravex.tools.ViewerCaptureSettings;
import telravex.tools.ViewerCapturer;
import telravex.tools.ViewerImporter;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

import obrera.types.ILicense;
import obrera.types.ViewerLicense;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

import ixdanex.iserver.ISchedulerProxy;

/**
 * Serves both as the host that modules call back into and as the owner of the viewer frame.
 * Several interface methods below are fixed stubs that return null, false, 0 or empty values, so a
 * module asking for an unsupported proxy or feature gets one of those.
 */
public class RxViewer implements IRxApplication, IRxViewer
{
    /**
     * Inputs to the start-up memory check in loadStartupImages, where the heap needed in bytes is
     * estimated as voxels times K plus A. The _WIN pair is used unless UITools.isMac(). For
     * 100,000,000 voxels the estimate is 725,000,000 bytes with this pair and 620,000,000 with the
     * MAC pair.
     */
    private final double MIN_MEM_EST_K_WIN = 5.5;
    private final int MIN_MEM_EST_A_WIN = 175000000;
    private final double MIN_MEM_EST_K_MAC = 5.2;
    private final int MIN_MEM_EST_A_MAC = 100000000;
    
    
    private JFrame m_MainFrame;
	private CardLayout m_cardLayout;
	private JPanel m_MainPanel;
	private JPanel m_ModulePanel;
	private JPanel m_toolbarPanel;
    private ViewerPatientPanel m_ActivePatientPanel;
	private JMenuBar m_menuBar;
	private JPanel m_contentPane;
	private IRxModule m_CurrentModule; 
	/**
	 * Service objects keyed by their interface Class, filled through registerService and read with
	 * getServiceProvider. Because this is a Hashtable, a null key or provider throws
	 * NullPointerException.
	 */
	private final Hashtable m_ServiceProviders = new Hashtable();
    
	
	// Here we use the viewer service proxy adapters
	private IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	private IBaseProxy m_BaseProxy;
	/**
	 * One store shared by all three proxy adapters. The import paths call nextPatient on it before
	 * importing and read getLastImportedPatient afterwards.
	 */
	private ViewerData m_ViewerData;
	
	
	
	private CUser m_CUser;
    private CPatient m_CPatient;
    private ILicense m_License;
    
    /**
     * Insertion order sets the order in which modules are initialized, given the user and patient,
     * and asked canClose: "xray" first, then "img3d", as added in createModulePanels. Each key is
     * also the CardLayout card name and the button action command.
     */
    private LinkedHashMap<String,IRxModule> m_ModuleTable = new LinkedHashMap<String,IRxModule>();
    /**
     * Filled by createModuleButton. createRxToolBar lays the buttons out in this order, and
     * findButton maps an action command back to its button.
     */
    private final LinkedList<JToggleButton> m_ButtonTable = new LinkedList<JToggleButton>();
    private final LinkedList<JLabel> m_LabelTable = new LinkedList<JLabel>();

    public static final String APP_NAME = "Dental Imaging Client";
    private static final String LOG_FILE = "RomexisViewer.log";
    
    /**
     * Set in startApplication when the screen is narrower than 1280 or shorter than 1024. Modules
     * read them through isInSmallXMode and isInSmallYMode.
     */
    private boolean m_inSmallXMode = false;
    private boolean m_inSmallYMode = false;
    private boolean m_PatientSelected;
    /**
     * Static so that main can set it when RenderInit fails, before any RxViewer exists. The
     * constructor only ever sets it to true, so once set it stays set.
     */
    private static boolean m_No3D = false;
    /**
     * Forced to true at the start of the constructor, so isNewRenderingEnabled returns true
     * whether or not -new3d is passed.
     */
    private boolean m_New3D = false;
    
    
    /**
     * Non-null only when capture arguments were given and their settings file was read without
     * error. Its presence puts startApplication into capture mode: an iconified frame,
     * captureAndExit, then process exit.
     */
    private ViewerCaptureSettings m_capSettings = null;
    /**
     * Created by the altimages* or altimagepath* arguments, or when the start-up images folder
     * holds zip files. Null means there is nothing to auto-import.
     */
    private ViewerImporter m_autoImporter = null;
    private ImageLoadSettings m_imgLoadSettings = new ImageLoadSettings();
    
    private ProgressMonitor m_ProgressMonitor;
    private JOptionPane m_LoadingMessage;
    private JDialog m_LoadingDialog;
    
    /**
     * True only when the JVM is started with -Ddebug=true. Any other value, or no value, leaves it
     * false.
     */
    private static boolean DEBUG_MODE = "true".equals(System.getProperty("debug"));
    
    public static boolean isDebug() {
    	return DEBUG_MODE;
    }
        
    
    
    // Helper class for image loading
    class ImageLoadSettings {
        /**
         * Holds the start-up paths from the command line and the last .dcm folder and DICOMDIR
         * used. The File menu dialogs then reopen where the previous import left off.
         */
        File initialDicomDirFile;
        File initialDcmFolder;
        /**
         * An existing file given as a plain argument. loadStartupImages opens it when there are no
         * auto-import images.
         */
        File InFile;
        /**
         * The value of searchfolder=. When it names an existing path, getBaseDir returns it
         * instead of the default parent-folder locations.
         */
        String initialSearchFolder;
        
        public ImageLoadSettings(){
            initialDicomDirFile = null;
            initialDcmFolder = null;
            InFile = null;
            initialSearchFolder = null;
        }
    }
    
    
    
    
    /**
     * Only parses arguments and prepares data; no window is built here. Options are matched in
     * lower case, but values are cut from the original argument, so their case is kept. An
     * argument that matches no option is treated as an input file if it exists.
     */
    public RxViewer(String[] args)
    {
        RxProperties.setProperty( RxProperties.KEY_B_IS_VIEWER, new Boolean(true));  
        // The log name is set and the file opened before the loop, so every argument below is
        // logged.
        RxTools.setLogFileName(LOG_FILE);
        openLogFile();
        String language = null;
        String altresourcepath = null;
        m_New3D = true;
        
        boolean startDolphinCapture = false;
        boolean startEaglesoftCapture = false;
        String inputFileName = null;
        String outputFileName = null;
        String recoPcIp = null;
        String recoPcPort = null;

        
        RxLogWriter.writeLogMsg("App Argument count : " + args.length);

        for( int n = 0; n < args.length; n++ )
        {
            RxLogWriter.writeLogMsg( args[n] );
            String argAsLowerCase = args[n].toLowerCase();
            
            if( argAsLowerCase.equals( "-no3d" ) )
            {
                m_No3D = true;
            }
            else if( argAsLowerCase.equals( "-new3d" ) )
            {
                m_New3D = true;
            }
            else if(argAsLowerCase.startsWith( "language=" ) || argAsLowerCase.startsWith( "language:" ))
            {
                // Both prefixes are nine characters long, so language=fi yields fi.
                language = args[n].substring( 9 );
            }
            else if(argAsLowerCase.startsWith( "altresourcepath=" ))
            {
                altresourcepath = args[n].substring( 16 );
            }
            else if( argAsLowerCase.startsWith( "ini=" ) )
            {
                inputFileName = args[n].substring( 4 );
                if( inputFileName.length() > 0 )
                {
                    // Enable Eaglesoft capturing
                    startEaglesoftCapture = true;
                }
            }
            else if( argAsLowerCase.equals( "-capdolphin" ) )
            {
                // Needs two more arguments after the flag: with -capdolphin at index 2 of 5
                // arguments, indexes 3 and 4 hold the input and output paths. The loop index is
                // not advanced past them, so later iterations visit those two arguments again.
                if( args.length > n+2 )
                    {
                    // Now read input parameters and start capturing
                    inputFileName = args[n+1];
                    // A leading dash is stripped, so -in.txt becomes in.txt; the usage message
                    // logged below shows the paths written with a dash.
                    if (inputFileName.startsWith("-")) inputFileName = inputFileName.substring(1);
                    
                    outputFileName = args[n+2];
                    if (outputFileName.startsWith("-")) outputFileName = outputFileName.substring(1);
                    
                    startDolphinCapture = true;
                    }
                else
                {
                    RxLogWriter.writeLogMsg( "Dolphin-capture requires following input-parameters:   rechost=IP recport=PORT -capDolphin -INPUTFILEPATH(.txt) -OUTPUTFILEPATH(.txt)" );
                }
            }
            else if( argAsLowerCase.startsWith( "rechost=" ) ) // Reco-PC-IP address
            {
                // rechost= and recport= are both eight characters long, so the value starts at
                // index 8.
                recoPcIp = args[n].substring( 8 );
            }
            else if( argAsLowerCase.startsWith( "recport=" ) ) // Reco-PC-port
            {
                recoPcPort = args[n].substring( 8 );
            }
            else if( argAsLowerCase.startsWith( "searchfolder=" ) )
            {
                m_imgLoadSettings.initialSearchFolder = args[n].substring( 13 );
            }
            else if (argAsLowerCase.startsWith( "-demo" )) //$NON-NLS-1$
            {
                RxProperties.setProperty( RxProperties.KEY_B_IS_VIEWER_DEMO_MODE, Boolean.TRUE );
            }
            else if (argAsLowerCase.startsWith( "altimages*" )) //$NON-NLS-1$
            {
                // The altimages* prefix is ten characters long and altimagepath* is thirteen. Each
                // branch creates a new ViewerImporter, which replaces any importer made by an
                // earlier argument.
                String imagePaths = args[n].substring( 10 );
                m_autoImporter = new ViewerImporter(this);
                m_autoImporter.parseAutoImportImages(imagePaths);
            }
            else if (argAsLowerCase.startsWith( "altimagepath*" )) //$NON-NLS-1$
            {
                String imageFile = args[n].substring( 13 );
                m_autoImporter = new ViewerImporter(this);
                m_autoImporter.parseAutoImportFile(imageFile);
            }
            else
            {
                // Any other argument is tried as a path. A path that does not exist is skipped
                // apart from the log line above, and a later existing path replaces an earlier
                // one.
                File inFile = new File( args[n] );
                if( inFile.exists() )
                {
                    RxLogWriter.writeLogMsg("InFile:" + args[n]);
                    m_imgLoadSettings.InFile = inFile;
                }
            }
        }

        
        // The locale and the alternative resource path are applied after the whole loop, so where
        // they appear among the arguments does not matter.
        if( language != null )
        {
            RxRes.setLocale(language, ""); //$NON-NLS-1$
        }
        
        if( altresourcepath != null )
        {
            RxRes.setAltPath(altresourcepath);
        }
        

        //Exception catcher
        RxTools.setDefaultUncatchedExpHandler( true );
        // Installs the handler for the current thread as well as the default handler.
        RxTools.setUncatchedExpHandler( Thread.currentThread(), true );

        RxDialog.setDialogTitleToViewer();
        
        
        
        // Read capture parameters
        if (startDolphinCapture)
        {
            // The -capdolphin mode takes precedence over ini= when both are given, and the first
            // argument to read differs between the two modes. Any failure sets m_capSettings back
            // to null, so startApplication then starts normally instead of capturing.
            try
            {
                // Now read input parameters and start capturing
                m_capSettings = new ViewerCaptureSettings();
                m_capSettings.read( 1, inputFileName );
                m_capSettings.updateParam( ViewerCaptureSettings.PARAM_DOL_OUTPUT_TXT_FILE, outputFileName);
                // In this mode a missing rechost= or recport= defaults to localhost and port 5000.
                // The ini= mode below keeps whatever its settings file holds unless the arguments
                // override it.
                if (recoPcIp == null) recoPcIp = "localhost";
                if (recoPcPort == null) recoPcPort = Integer.toString( 5000 );
                m_capSettings.updateParam( ViewerCaptureSettings.PARAM_RECO_PC_IP, recoPcIp );
                m_capSettings.updateParam( ViewerCaptureSettings.PARAM_RECO_PC_PORT, recoPcPort );
            }
            catch (Exception e)
            {
                RxLogWriter.writeLogMsg("Failed to read Dolphin capture-parameters: ", e);
                m_capSettings = null;
            }
        }
        else if (startEaglesoftCapture)
        {
            try
            {
                // Now read input parameters and start capturing
                m_capSettings = new ViewerCaptureSettings();
                m_capSettings.read( 0, inputFileName );
                if (recoPcIp != null) m_capSettings.updateParam( ViewerCaptureSettings.PARAM_RECO_PC_IP, recoPcIp );
                if (recoPcPort != null) m_capSettings.updateParam( ViewerCaptureSettings.PARAM_RECO_PC_PORT, recoPcPort );
            }
            catch (Exception e)
            {
                RxLogWriter.writeLogMsg("Failed to read Eaglesoft capture-parameters: ", e);
                m_capSettings = null;
            }
        }

        
        // Dolphin capture with simulation volume
        if (m_capSettings != null)
        {
            // Switches the settings to simulation mode when the working directory holds
            // db_image_vol0.dcm.
            searchForSimulationVolumes(m_capSettings);
            
        }        
        
        // Looks in the images folder one level up, or in searchfolder=, and imports each zip file
        // found directly in it, creating the importer if no argument did. This happens before
        // ViewerData and the proxies below are created.
        File imageFile = getBaseDir(true);
        File imageDir = null;
        if (imageFile != null && imageFile.isDirectory()) {
            imageDir = imageFile;
            
            LinkedList<String> zipFiles = FileTools.findFileNamesFromFolder(imageDir, ".zip", false);
            
            if (zipFiles != null && zipFiles.size() > 0) {
                if (m_autoImporter == null) {
                    m_autoImporter = new ViewerImporter(this);
                }
                m_autoImporter.importZipFilesFromFolder(imageDir.getPath());
            }
            
        }
        
        // All three adapters receive this same ViewerData, so data imported through one is visible
        // to the others and to loadStartupImages.
        m_ViewerData = new ViewerData();
        m_BaseProxy = new BaseProxyAdapter(m_ViewerData);
        
        m_ImagingProxy = new ImagingProxyAdapter(m_ViewerData);
        m_ResourceProxy = new ResourceProxyAdapter(m_ViewerData);
        
    }

	
		
	/**
	 * Runs on the event thread, called from main. Order matters here: modules must exist before
	 * their buttons, because createModuleButton looks modules up; buttons before the toolbar that
	 * lays them out; the menu before createPanels adds it; and initModules before setUser and the
	 * first setSelectedModule.
	 */
	private void startApplication() throws Exception
	{
		RxLogWriter.writeLogMsg("Initialization 40%!");

        // The look and feel is set before any Swing component is created, because a component
        // takes its UI delegate when it is constructed.
        UITools.setRomexisLookAndFeel();

        
        // Update inputmap for cut-copy-paste for mac
        if( UITools.isMac() )
        {
            // On macOS, Command-C, V and X are bound to copy, paste and cut in the text-field
            // focus input map that UIManager holds.
            System.out.println("RxViewer:startApplication:setting mac inputmap");
            InputMap im 
                = (InputMap)UIManager.get("TextField.focusInputMap");
            
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.META_DOWN_MASK),
                   "copy-to-clipboard");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 
                                          InputEvent.META_DOWN_MASK),
                   "paste-from-clipboard");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, 
                                          InputEvent.META_DOWN_MASK),
                   "cut-to-clipboard");
        }
        
        
        readLicense();
        
		
		// A 1024×768 screen turns on both small modes; 1280×1024 turns on neither. Both flags are
		// set before createModulePanels builds the modules.
		Dimension scrd = UITools.getScreenSize(m_MainFrame);
		RxLogWriter.writeLogMsg("Initialization 50%!");

		if (scrd.width < 1280 )
		{
			UITools.setSmallXMode(true);
			m_inSmallXMode = true;
		}

		if (scrd.height < 1024 ) 
		{
			UITools.setSmallYMode(true);
			m_inSmallYMode = true;				
		}
		
		
		if(UITools.isMac())
		{
			// Replaces global setting 206 with 1, on macOS only.
			RxSettings.replaceGN(206, 1);
		}
		
		
		m_MainFrame = new JFrame(APP_NAME + " " + new RomexisVersion());
		
        
		if (UITools.isMac())
		{
		    // Allow full screen mode
	        Window window = m_MainFrame;
			
			try
	        {
	            // Looked up through reflection so the code compiles and runs where this macOS-only
	            // class is absent. Any failure only prints a trace, and the window is left without
	            // full-screen support.
	            Class fullScreenUtils = Class.forName("com.apple.eawt.FullScreenUtilities");
	            
	            Class[] params = new Class[]{Window.class, boolean.class};
	            Method method = fullScreenUtils.getMethod("setWindowCanFullScreen", params);
	            method.invoke(fullScreenUtils, window, true);
	        }
	        catch( Exception e )
	        {
	            e.printStackTrace( System.out );
	        }
		}
		
		
        m_MainFrame.addWindowListener( new RxWAdapter() );
		
        m_MainFrame.setIconImage( ResBase.loadIcon("romexis_icon.png").getImage());
		 
		RxLogWriter.writeLogMsg("Initialization 70%!");

		m_contentPane = (JPanel)m_MainFrame.getContentPane();
        
		m_contentPane.setLayout( new BoxLayout( m_contentPane, BoxLayout.X_AXIS ));
        
		createModulePanels();
		createButtons();
		createMenu();
		createPanels();
		createRxToolBar();
		
		RxLogWriter.writeLogMsg("Initialization 90%!");

		initModules();
        
        RomexisToolBar m_RomexisToolBar = new RomexisToolBar(this,null);        

		// Must come after initModules, because setUser passes the user to each module in
		// m_ModuleTable.
		setUser(createUser());
		
		m_RomexisToolBar.setUser(m_CUser);
		
		// force=true bypasses the button-enabled check, so the 2D module is shown first even if
		// its button starts disabled.
		setSelectedModule("xray", true);

		
		// 1280×1024 is the un-maximized size. After pack, the frame is iconified in capture mode
		// and maximized otherwise.
		Dimension size = new Dimension( 1280, 1024 );
        
		m_MainFrame.setPreferredSize( size );
		m_MainFrame.setSize( size);
		
		boolean startCapture = (m_capSettings != null);
		
		m_MainFrame.pack();
		
		if (startCapture)
		    m_MainFrame.setExtendedState( JFrame.ICONIFIED );
		else
		    m_MainFrame.setExtendedState( JFrame.MAXIMIZED_BOTH );
        
		
		
		// Main window resize listener
        m_MainFrame.addComponentListener(new ComponentListener(){
            
            
            // Keeps the module panel sized to the frame minus the border measured in
            // componentShown. With a 1280×1024 frame and a 1200×980 panel the offsets are 80 and
            // 44, so resizing the frame to 1600×1200 gives the panel 1520×1156. The size is
            // applied now and again from a later task on the event queue.
            public void componentResized(ComponentEvent e ){
                
                System.out.println("RxViewer:ComponentAdapter:componentResized:"+m_MainFrame.getSize());
                
                // Zero means the offsets have not been measured yet; only the X offset is tested.
                if(m_XOffset != 0) {
                    final Dimension d = m_MainFrame.getSize();
                    d.width -= m_XOffset;
                    d.height -= m_YOffset;
                    m_ModulePanel.setSize(d);
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            m_ModulePanel.setPreferredSize(d);                            
                            m_ModulePanel.setSize(d);
                            m_ModulePanel.invalidate();
                            m_ModulePanel.revalidate();
                            m_ModulePanel.validate();
                        }});
                } 
                m_cardLayout.layoutContainer(m_ModulePanel);
            }
            
            public void componentMoved(ComponentEvent e ){
            }
            
            public void componentHidden(ComponentEvent e ){
            }
            

            
            public void componentShown(ComponentEvent e ){
                System.out.println("RxViewer:ComponentAdapter:componentShown:"+m_MainFrame.getSize()+":"+m_ModulePanel.getSize());
                // The offsets are measured on the first show. If the measured X offset is itself
                // 0, they are measured again on each later show.
                if(m_XOffset == 0) {
                    m_XOffset = m_MainFrame.getSize().width - m_ModulePanel.getSize().width;
                    m_YOffset = m_MainFrame.getSize().height - m_ModulePanel.getSize().height;
                }
            }
        }
        );
        
		m_MainFrame.setVisible(true);
        
        // Place viewer to the top when opening
        m_MainFrame.setAlwaysOnTop(true);
        // Turning always-on-top on and then off again brings the window in front of other
        // applications once without keeping it pinned there.
        m_MainFrame.toFront();
        m_MainFrame.setAlwaysOnTop(false);
        
        

		RxLogWriter.writeLogMsg("GUI Initialized!");

        
        // In capture mode, the patient from the capture settings is copied into a new patient
        // record; otherwise a blank one is made. Either way, createPatient inserts the record
        // through the resource proxy.
        CPatient patient = null;
        if (m_capSettings != null) {
            patient = m_capSettings.getCPatient();
        }
        
        
        if (patient != null) {
            patient = createPatient(patient);
        }
        else {
            patient = createPatient(null);
        }

        
        
        
        
        // Capture runs synchronously here and ends in System.exit, so no start-up images are
        // loaded.
        if (startCapture)
        {
            m_CPatient = patient;
            setPatient(patient);
            
            captureAndExit(m_capSettings);
        }
        else if (m_autoImporter != null && (m_autoImporter.hasAutoimportImages() || m_autoImporter.hasAutoImportViewerFiles()))
        {
            
            // The dialog is non-modal, so setVisible returns and the load is queued with
            // invokeLater. The finally block hides the dialog even if loading throws, and
            // loadStartupImages also hides it before its out-of-memory exit.
            m_LoadingMessage = new JOptionPane(ResImg.L_PLEASE_WAIT,JOptionPane.INFORMATION_MESSAGE);
            m_LoadingDialog = m_LoadingMessage.createDialog(m_MainFrame,ResImg.L_LOADING_IMAGES);
            m_LoadingDialog.setModal(false);
            m_LoadingDialog.setVisible(true);
            
            
            SwingUtilities.invokeLater( new Runnable() {
                public void run(){
                    try {
                        loadStartupImages();
                    } finally {
                        m_LoadingDialog.setVisible(false);
                    }
                }
            });
            
        }
        else
        {
            loadStartupImages();
        }
        
        
	}
    
    
    /**
     * Width and height difference between the frame and the module panel, measured in
     * componentShown and used by componentResized; 0 means not measured yet.
     */
    private int m_XOffset = 0;
    private int m_YOffset = 0;

    
    /**
     * Picks one source of images, in this order: auto-import images, the InFile argument, then
     * auto-import viewer files plus a folder search, with the DICOMDIR import dialog as the last
     * resort. Each successful source sets m_CPatient and passes it to setPatient. Afterwards, the
     * importer's list of open types decides which image is shown first.
     */
    private void loadStartupImages()
	{
	    
	    // Try to open initial images
	    
	    // Check if enough memory exists for the largest autoimported volume
	    if (m_imgLoadSettings.InFile != null || (m_autoImporter != null && (m_autoImporter.hasAutoimportImages() || m_autoImporter.hasAutoImportViewerFiles())))
	    {
	        
	        // Only the importer's largest volume counts, so with just an InFile the estimate is A
	        // alone: 175,000,000 bytes off macOS. With a 512 MiB heap (536,870,912 bytes) and a
	        // 100,000,000-voxel volume, the estimate of 725,000,000 exceeds the heap, so the
	        // viewer shows the error and exits.
	        long largestVolume = (m_autoImporter != null) ? m_autoImporter.getLargestAutoimportVolumeSize() : 0;
	        long maxMemAllocation = Runtime.getRuntime().maxMemory();
	        
	        double minMemEstK = MIN_MEM_EST_K_WIN;
	        int minMemEstA = MIN_MEM_EST_A_WIN;
	        if (UITools.isMac()) {
	            minMemEstK = MIN_MEM_EST_K_MAC;
	            minMemEstA = MIN_MEM_EST_A_MAC;
	        }
	        
	        long minMemEst = (long)(largestVolume * minMemEstK) + minMemEstA;
	        
	        RxLogWriter.writeLogMsg("Largest autoimported volume (voxels): " + largestVolume);
	        RxLogWriter.writeLogMsg("Current heap size: " + maxMemAllocation);
	        RxLogWriter.writeLogMsg("Estimated minimum memory requirement: " + minMemEst);
	        if (maxMemAllocation < minMemEst)
	        {
	            if (m_LoadingDialog != null)
	            {
	                m_LoadingDialog.setVisible(false);
	            }
	            JOptionPane.showMessageDialog(m_MainFrame,
	                    ResViewer.E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME,
	                    RxText.E_ERROR,
	                    JOptionPane.ERROR_MESSAGE);
	            exitViewer();
	        }
	        
	    }
	    
	    
	    
	    
        // Auto-import images take priority over InFile. The DICOMDIR they opened is remembered for
        // the File menu.
        if (m_autoImporter != null && m_autoImporter.hasAutoimportImages())
        {
            m_autoImporter.autoImport(this, m_ViewerData);

            m_imgLoadSettings.initialDicomDirFile = m_autoImporter.getOpenedDicomDir();
            m_CPatient = m_autoImporter.getPatientToSet();
            setPatient(m_CPatient);
            
            
            openProperViewAfterImport();
        }
        else if( m_imgLoadSettings.InFile != null )
        {
            RxLogWriter.writeLogMsg("Trying to open input-file: " + m_imgLoadSettings.InFile.getAbsolutePath());
            openDcmFile(m_imgLoadSettings.InFile);
        }
        else
        {
            // Viewer files are imported here, and the folder search below still runs. The success
            // flag reflects only the folder search, so a run with only viewer files can still end
            // in the import dialog.
            if (m_autoImporter != null && m_autoImporter.hasAutoImportViewerFiles())
            {
                m_autoImporter.autoImport(this, m_ViewerData);

                m_imgLoadSettings.initialDicomDirFile = m_autoImporter.getOpenedDicomDir();
                m_CPatient = m_autoImporter.getPatientToSet();
                setPatient(m_CPatient);
                
                
                openProperViewAfterImport();
            }

            
            // Search order: .dcm files in the images folder above (or in searchfolder=), then a
            // DICOMDIR in the folder above, then 2D files in the images folder above, then the
            // same three in the current directory. Each step runs only while no earlier one has
            // succeeded.
            boolean success = false;
            
            // Try to open 'images'-dir from folder above
            File baseDir = getBaseDir(true);
            success = tryToOpenDcmFiles(baseDir);

            
            // Try to open 'DICOMDIR'-dir from folder above
            if( !success )
            {
                baseDir = getBaseDir(false);
                success = tryToOpenDicomDirFiles(baseDir);
            }

            
            // Try to open 2d-files from same folder as the 'images'-folder
            if( !success )
            {
                baseDir = getBaseDir(true);
                success = tryToOpen2dFiles(baseDir);
            }
            
            // Try to open 'images'-dir from current folder
            baseDir = new File(".");
            
            if( !success )
            {
                success = tryToOpenDcmFiles(baseDir);
            }
            
            // Try to open 'DICOMDIR'-dir from current folder
            if( !success )
            {
                success = tryToOpenDicomDirFiles(baseDir);
            }
            
            
            // Try to open 2d-files from current folder
            if( !success )
            {
                success = tryToOpen2dFiles(baseDir);
            }

            
            if ( m_CPatient == null )
            {       
                m_CPatient = createPatient(null);
                setPatient(m_CPatient);
            }
            
            
            // When every step fails, the DICOMDIR dialog opens with no file preloaded.
            if( success )
            {
                openProperViewAfterImport();
            }
            else
            {
                // Launch import dialog window if there was no succesfull opens
                importDicomDir(null);
            }
        }

        
        
        
        // The importer's list of requested open types picks the image to display. With one entry:
        // 2d or 2d_dicom adds the first image of the XRay module; combined opens the first CT
        // image with type 5 and source 6; dicomdir views the image only when exactly one exists;
        // any other type views the current 3D image. With several entries, the type-5, source-6
        // image opens only when exactly one entry is 3D or combined.
        LinkedList<String> imageOpenTypeList = null;
        if (m_autoImporter != null)
        {
            imageOpenTypeList = m_autoImporter.getOpenTypeList();
        }

        if (imageOpenTypeList != null)
        {
            
            if (imageOpenTypeList.size() == 1)
            {

                if (imageOpenTypeList.getFirst().toLowerCase().compareTo("2d") == 0 ||
                        imageOpenTypeList.getFirst().toLowerCase().compareTo("2d_dicom") == 0)
                {

                    ImgContext imgCtxt = ((XRayModule)m_CurrentModule).getImageContext();
                    if (imgCtxt != null && imgCtxt.getImages() != null)
                    {
                        ArrayList<CDecodedImage> listedImages = imgCtxt.getImages();
                        ((XRayModule)m_CurrentModule).addImageToView(listedImages.get(0).getImageID(), false);                                                
                    }                                            
                    
                }
                else if (imageOpenTypeList.getFirst().compareTo("combined") == 0 && m_CurrentModule.getName() == "3D Imaging")
                {
                    LinkedList<ImageInfo> iList = ((Img3DModule)m_CurrentModule).m_CTImages;
                    for (int i=0; i<iList.size(); i++)
                    {
                        if (iList.get(i).getImageType() == 5 && iList.get(i).getImageSource() == 6)
                        {
                            ((Img3DModule)m_CurrentModule).m_ComboImageList.setSelectedIndex(i);
                            ((Img3DModule)m_CurrentModule).onViewImage();
                            break;
                        }
                    }                        
                    
                }
                else if (imageOpenTypeList.getFirst().toLowerCase().compareTo("dicomdir") == 0)
                {
                    if (m_CurrentModule.getName() == "3D Imaging")
                    {
                        if (((Img3DModule)m_CurrentModule).m_CTImages.size() == 1)
                        {
                            ((Img3DModule)m_CurrentModule).onViewImage();                        
                        }
                    }
                    else if (m_CurrentModule.getName() == "2D Imaging")
                    {

                        ArrayList<CDecodedImage> listedImages = null;
                        ImgContext imgCtxt = ((XRayModule)m_CurrentModule).getImageContext();
                        if (imgCtxt != null)
                        {
                            listedImages = imgCtxt.getImages();                        
                        }

                        if (listedImages != null && listedImages.size() == 1)
                        {
                            ((XRayModule)m_CurrentModule).addImageToView(listedImages.get(0).getImageID(), false);
                        }

                    }
                    
                    
                }
                else
                {
                    if (m_CurrentModule.getName() == "3D Imaging")
                    {
                        ((Img3DModule)m_CurrentModule).onViewImage();
                    }
                }
                

                
            }
            else
            {
                
                int count3D = 0;
                for (int i=0; i<imageOpenTypeList.size(); i++)
                {
                    // Only the exact-case strings 3D and combined count here, unlike the
                    // lower-cased single-entry checks. For the list [2d, 3D, combined], count3D is
                    // 2 and nothing is opened.
                    if (imageOpenTypeList.get(i).compareTo("3D") == 0 || imageOpenTypeList.get(i).compareTo("combined") == 0)
                    {
                        count3D++;
                    }
                }
                
                if (count3D == 1)
                {
                    LinkedList<ImageInfo> iList = ((Img3DModule)m_CurrentModule).m_CTImages;
                    for (int i=0; i<iList.size(); i++)
                    {
                        if (iList.get(i).getImageType() == 5 && iList.get(i).getImageSource() == 6)
                        {
                            ((Img3DModule)m_CurrentModule).m_ComboImageList.setSelectedIndex(i);
                            ((Img3DModule)m_CurrentModule).onViewImage();
                            break;
                        }
                    }                        

                    
                }
                
            }
            
        }
        
        
        if (m_CPatient == null)
        {
            RxLogWriter.writeLogMsg("RxViewer Internal error, images are loaded but patient is null.");
        }
	}
    
    
    
    
    /**
     * Returns the searchfolder= path whenever it exists, whatever searchDcms is. Otherwise, with /
     * as the separator, it tries ./../images when searchDcms is true and ./../ when false, and
     * returns null if that path does not exist.
     */
    private File getBaseDir(boolean searchDcms)
    {
        File baseDir = null;
        
        // Try to open from requested search-folder
        if( m_imgLoadSettings.initialSearchFolder != null )
        {
            File initFolder = new File(m_imgLoadSettings.initialSearchFolder);
            if( initFolder.exists() )
            {
                baseDir = initFolder;   // Change base directory
            }
            else
            {
                RxLogWriter.writeLogMsg( "Requested input folder doesn't exists: " + m_imgLoadSettings.initialSearchFolder );
            }
        }
        
        if( baseDir == null )
        {
            // Search always image-folder which is one level above from the current-folder
            String dir = "." + FileTools.getFileSeparator() + ".." + FileTools.getFileSeparator(); 
            if( searchDcms )
            {
                dir = "." + FileTools.getFileSeparator() + ".." + FileTools.getFileSeparator() + "images";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            File fDir = new File( dir );
            if( fDir.exists() )
            {
                baseDir = fDir; // Change base directory
            }
        }
       return baseDir; 
    }


    
    /**
     * Searches the folder recursively for .dcm files. A single file is opened directly; several
     * open the import dialog on the folder. Returns true whenever any were found, even if the
     * dialog is then cancelled, and that stops the later search steps.
     */
    private boolean tryToOpenDcmFiles(File baseDir)
    {
        boolean dcmsFound = false;
        if (baseDir != null) 
        {
            RxLogWriter.writeLogMsg("Searching dcm-files from folder: " + baseDir.getAbsolutePath());
            
            LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(baseDir, ".dcm", true);  //$NON-NLS-1$
            if( dcmFiles != null && dcmFiles.size() > 0 )
            {
                RxLogWriter.writeLogMsg("Found " + dcmFiles.size() + " .dcm file(s)");
                dcmsFound = true;
                
                m_imgLoadSettings.initialDcmFolder = baseDir;
                
                if( dcmFiles.size() == 1 )
                {
                    // If there was only one dcm-file read the file directly to the memory
                    File dcm = dcmFiles.getFirst();
                    RxLogWriter.writeLogMsg("Opening file " + dcm.getAbsolutePath() );
                    openDcmFile(dcm);
                }
                else
                {
                    // Launch import dialog when dcm-files were found
                    importDcmFiles(baseDir);
                }
            }            
        }
        return dcmsFound;
    }
    
    
    
    private boolean tryToOpenDicomDirFiles(File baseDir)
    {
        boolean opened = false;
        if (baseDir != null) 
        {
            RxLogWriter.writeLogMsg("Searching dicomdir-files from folder: " + baseDir.getAbsolutePath() );
            File dicomDirFile = findDicomDirFile(baseDir);
            // Stored even when null, so the File menu's DICOMDIR dialog then opens without a
            // preloaded file.
            m_imgLoadSettings.initialDicomDirFile = dicomDirFile;

            if( dicomDirFile != null )
            {
                RxLogWriter.writeLogMsg("Found DICOMDIR file " + dicomDirFile.getAbsolutePath());
                // Open DICOMDIR file when it exists
                ArrayList<File> dicomdirs = new ArrayList<File>();
                dicomdirs.add(dicomDirFile);
                
                // Advances ViewerData to the next patient before importing, then reads back the
                // patient that the import produced.
                m_ViewerData.nextPatient();
                ViewerImporter importer = new ViewerImporter(this);
                importer.autoImportDicomDirs(dicomdirs, this, m_ViewerData);
                m_CPatient = m_ViewerData.getLastImportedPatient();
                setPatient(m_CPatient);

                opened = true;
            }
        }
        return opened;
    }


    
    private boolean tryToOpen2dFiles(File baseDir)
    {
        boolean found = false;
        
        if( baseDir != null )
        {
            RxLogWriter.writeLogMsg("Searching 2d-files from folder: " + baseDir.getAbsolutePath() );
            
            
            // Matches only on how the name ends, ignoring case: x.bmp and x.TIF are accepted, but
            // x.tiff and x.jpeg are not. listFiles returns null when baseDir cannot be listed as a
            // directory.
            File[] fileArr = baseDir.listFiles( new FileFilter() {
                public boolean accept( File pathname ) {
                    String nameLC = pathname.getName().toLowerCase();
                    return nameLC.endsWith("bmp") || nameLC.endsWith("jpg") || nameLC.endsWith("png") || nameLC.endsWith("tif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
            }
            );
            LinkedList<File> files = new LinkedList<File>();
            for( int i = 0; i < fileArr.length; i++ )
            {
                files.add(fileArr[i]);
            }
            
            if( files != null && files.size() > 0 )
            {
                RxLogWriter.writeLogMsg("Found " + files.size() + " 2d file(s)");

                m_ViewerData.nextPatient();
                
                ViewerImporter importer = new ViewerImporter(this);
                int count = importer.autoImport2dFiles( files );
                
                if( count > 0 )
                {
                    // Images for several patients are shown under one demo patient; otherwise the
                    // last imported patient is used.
                    boolean multiple = importer.wasMultiplePatientsImported(m_ViewerData);
                    if( multiple )
                    {
                        m_CPatient = importer.createDemoPatient();
                    }
                    else
                    {
                        m_CPatient = m_ViewerData.getLastImportedPatient();
                    }
                    setPatient(m_CPatient);

                    found = true;
                }
            }
        }
        
        return found;
    }


    
    /**
     * Collects 2D images from baseDir and from each directory directly inside it, not deeper.
     * baseDir's own files come first, then each subfolder's files in listFiles order.
     */
    private LinkedList<File> find2DImagesFromDirAndFirstLevelSubFolders(File baseDir)
    {
        
        LinkedList<File> imageList = new LinkedList<File>();
        
        File[] subDirs = baseDir.listFiles( new FileFilter() {
            public boolean accept( File pathname ) {
                return pathname.isDirectory();
            }
        }
        );
        
        File[] imagesInDir = list2DImagesInGivenDir( baseDir );
        
        imageList.addAll( Arrays.asList( imagesInDir ) );
        
        for( File dir : subDirs )
        {
            imagesInDir = list2DImagesInGivenDir( dir );
            
            imageList.addAll( Arrays.asList( imagesInDir ) );
        }
        
        
        return imageList;
    }


    
    /**
     * Uses the same suffix test as tryToOpen2dFiles. Returns null if imageDir cannot be listed.
     */
    private File[] list2DImagesInGivenDir( File imageDir )
    {
        
        return imageDir.listFiles( new FileFilter() {                
            public boolean accept( File pathname ) {
                String nameLC = pathname.getName().toLowerCase();
                return nameLC.endsWith("bmp") || nameLC.endsWith("jpg") || nameLC.endsWith("png") || nameLC.endsWith("tif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
        );
    }


    
    /**
     * Returns the first entry named DICOMDIR in any letter case, in the order File.list gives,
     * which is not guaranteed. Returns null when baseDir cannot be listed or has no such entry.
     */
    private File findDicomDirFile( File baseDir )
    {
        // Search DICOMDIR-file without regards of the letter case
        String[] files = baseDir.list();
        
        if( files == null )
        {
            return null;
        }
        for( int i = 0; i < files.length; i++ )
        {
            String name = files[i];
            System.out.println("found file: " + name);
            if( name.equalsIgnoreCase("dicomdir") ) //$NON-NLS-1$
            {                
                return new File( baseDir.getAbsolutePath() + File.separator + name );
            }
        }
        return null;
    }
    

    
    /**
     * Imports one DICOM file synchronously, then switches to whichever module, 2D or 3D, suits
     * what was imported.
     */
    private void openDcmFile(File file)
    {
        m_ViewerData.nextPatient();
        ViewerImporter importer = new ViewerImporter(this);
        importer.importDcmFile(file, m_ViewerData);
        m_CPatient = m_ViewerData.getLastImportedPatient();
        setPatient(m_CPatient);

        openProperViewAfterImport();
    }
    
    

    
    /**
     * Opens the DICOM import dialog, on a given folder if one is passed, and reads the result
     * right after setVisible. On OK, the dialog's 3D file paths go into ViewerData and the
     * selected file's patient becomes current; if no file was selected, only the folder is
     * remembered. Cancel calls rollBackNextPatient to undo the earlier nextPatient.
     */
    private void importDcmFiles( File basePath )
    {
        m_ViewerData.nextPatient();
        DicomImportDlg dlg = new DicomImportDlg( m_MainFrame, m_ResourceProxy, m_ImagingProxy );
        
        if( basePath != null )
        {
            dlg.setDcmFolderForViewer( basePath );
        }
        dlg.setVisible( true );

        if( dlg.getReturnValue() == JOptionPane.OK_OPTION )
        {
            DcmFileInfo dcmInfo = dlg.getSelectedDcmFileInfo();
            if( dcmInfo != null )
            {
                m_ViewerData.update3dFilePaths( dlg.getImported3dFilePaths() );
                
                
                m_CPatient = createPatient( dcmInfo.getCPatient() );
                setPatient( m_CPatient );
            }
            m_imgLoadSettings.initialDcmFolder = dlg.getSelectedFolder();
        }
        else
        {
            m_ViewerData.rollBackNextPatient();
        }
        dlg = null;
    }
    
    
    
    /**
     * When a file is given, its canonical path is preloaded; if that throws IOException, the
     * dialog still opens without it. On OK, the last opened DICOMDIR is remembered only if it
     * still exists, and a new patient record is built from the last imported patient. Cancel
     * undoes nextPatient.
     */
    private void importDicomDir( File fileToOpen )
    {
        m_ViewerData.nextPatient();
        String clientAeTitle = APP_NAME;
        DicomDirDlg ddid =
            new DicomDirDlg( true, m_MainFrame, m_CUser, m_CPatient,
                m_ImagingProxy, m_ResourceProxy, clientAeTitle, true );

        if( fileToOpen != null )
        {
            try
            {
                String name = fileToOpen.getCanonicalPath();
                ddid.setFileAndStartLoading( name );
            }
            catch( IOException e )
            {
                RxLogWriter.writeAllStackTraces();
                e.printStackTrace();
            }
        }
        ddid.setVisible( true );
        
        if( ddid.getReturnValue() == JOptionPane.OK_OPTION )
        {
            m_ViewerData.update3dFilePaths( ddid.getImported3dFilePaths() );

            
            String lastFileName = ddid.getLastOpenedFilename();
            if( lastFileName != null )
            {
                File lastFile = new File( lastFileName );
                if( lastFile.exists() )
                {
                    m_imgLoadSettings.initialDicomDirFile = lastFile;
                }
            }
            
            
            CPatient lastImportPatient = m_ViewerData.getLastImportedPatient();
            m_CPatient = createPatient(lastImportPatient);
            setPatient( m_CPatient );
        }
        else
        {
            m_ViewerData.rollBackNextPatient();
        }
    }


    
    /**
     * The scan stops at the first image of type 5 with subtype 1, or of type 8, and the img3d
     * module opens. Otherwise the xray module opens, and the browser mode is set to 4 when all
     * images share one type: three images of type 2 give types [2]. An empty image list opens xray
     * without changing the mode. Any exception, for example no IImagingServices provider
     * registered, is printed and the current view is kept.
     */
    private void openProperViewAfterImport()
    {
        try
        {
            boolean has3d = false;
            boolean hasProFace = false;
            ImageInfo ii = null;
            LinkedList<Integer>types = new LinkedList<Integer>();
            for( Iterator it = m_ViewerData.getImageInfos().iterator(); it.hasNext(); )
            {
                ii = (ImageInfo)it.next();
                if( ii.getImageType() == 5 && ii.getImageSubType() == 1 )
                {
                    has3d = true;
                    break;
                }
                else if( ii.getImageType() == 8 )
                {
                    hasProFace = true;
                    break;
                }
                // types collects each distinct image type seen before any break; a duplicate type
                // is not added twice.
                Integer type = new Integer(ii.getImageType());
                if( !types.contains(type) )
                {
                    types.add(type);
                }
            }
            
            if( !has3d && !hasProFace )
            {
                System.out.println("opening 2d module");

                setSelectedModule( "xray", true );

                // Only one image type imported: switch the browser mode
                if( types.size() == 1 )
                {
                    IImagingServices is = (IImagingServices)getServiceProvider( IImagingServices.class);
                    is.setBrowserMode( 4 );
                }
            }
            else
            {
                System.out.println("Has 3d or proface data, opening 3d module");
                setSelectedModule( "img3d", true );
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace( System.out );
        }
    }
    
    
	/**
	 * Reads viewer.lic from the working directory. m_License stays null if the file is missing or
	 * cannot be read. Returns true only for a loaded license whose software id is 2.
	 */
	private boolean readLicense()
	{
		File licenseRaw = new File( "viewer.lic" ); //$NON-NLS-1$
		if( licenseRaw.exists() )
		{
			// Read the license
			try
			{
				m_License = ViewerLicense.readFromFile( "viewer.lic" ); //$NON-NLS-1$
			}
			catch( Exception e )
			{
			    RxLogWriter.writeLogMsg( "RxViewer: readLicense: " , e );
			    RxLogWriter.writeAllStackTraces();				
			}
		}
		else
		{
			//viewer.lic doesn't exist
		    RxLogWriter.writeLogMsg( "Can't find license file: viewer.lic" );
		}

		boolean licenseOk = false;
		if( m_License != null )
		{
		    if (m_License.getLicensedSoftwareId() == 2)
		    {
		        licenseOk = true;	            
		    }
		}
		
		return licenseOk;
	}
    
	
	/**
	 * Catches Throwable, so a log file that cannot be opened is only reported on stdout and
	 * start-up continues.
	 */
	private void openLogFile() {
		String path = RxTools.getLogFilePath();
        path += LOG_FILE;
        try
        {
            RxLogWriter.openLogFile( path );
        }
        catch( Throwable e )
        {
            System.out.println( "Failed to open log file\n" + path + "\n" + e );
        }
	}
    
	
	/**
	 * Builds a local user with a blank person, empty lists and a permission array holding only 1;
	 * nothing is looked up.
	 */
	private CUser createUser()
	{
		CPerson cperson = new CPerson( new Person(), new LinkedList<PersonAttrib>(), new LinkedList<Address>() );
		User user = new User();
		int[] permissions = {1};
		return new CUser( cperson, user, new LinkedList<>(), permissions );
	}
    
	/**
	 * Closing the window ends the process at once through exitViewer, without asking modules
	 * canClose.
	 */
	private class RxWAdapter extends WindowAdapter
	{
        @Override
        public void windowClosing( WindowEvent e )
		{
            exitViewer();
		}
	}

	/**
	 * Called on window close, from File > Exit, after a failed memory check and at the end of
	 * capture.
	 */
	public void exitViewer()
	{
		System.exit( 0 );
	}

	/**
	 * Runs in two passes: each module gets initModule and loadServices before any module runs
	 * createUI. A module that fails is logged and skipped in that pass, and the loop continues
	 * with the rest; the first pass catches Exception and the second catches Throwable.
	 */
	private void initModules()
	{	
		Collection c = m_ModuleTable.values();
		Iterator it = c.iterator();
		while( it.hasNext() )
		{
			IRxModule module = (IRxModule)it.next();
			try
			{
				module.initModule( this );
				module.loadServices();
			}
			catch( Exception e ) 
			{
				e.printStackTrace();
                RxLogWriter.writeLogMsg( "Init modules failed. ", e );
                for (StackTraceElement element : e.getStackTrace() ) {
                    System.out.println(element.toString());
                }
                    
			}
		}
        
		it = c.iterator();
		while( it.hasNext() )
        {
			IRxModule module = (IRxModule)it.next();
			try
            {
				module.createUI();
			}
			catch( Throwable ex )
            {
				ex.printStackTrace();
				RxLogWriter.writeLogMsg( "Init modules failed at createUI. ", ex );
                for (StackTraceElement element : ex.getStackTrace() ) {
                    System.out.println(element.toString());
                }
                    
			}
		}
	}

	
	/**
	 * Gives the user to the resource proxy first, then to each module. A failure at any step is
	 * logged, and the remaining steps still run.
	 */
	private void setUser( CUser cuser )
	{
		m_CUser = cuser;
		
		try
        {
			m_ResourceProxy.setCurrentUser( m_CUser );
		}
		catch( Exception e )
        {
			RxLogWriter.writeLogMsg( "SetUser failed at m_ResourceProxy.setCurrentUser()", e); //$NON-NLS-1$
		}
		
		Collection c = m_ModuleTable.values();
		Iterator it = c.iterator();
		while( it.hasNext() )
		{
			IRxModule module = (IRxModule)it.next();
			try 
			{
				module.setUser( m_CUser );
			}
			catch( Throwable ex )
			{
				ex.printStackTrace();
				RxLogWriter.writeLogMsg( "SetUser failed! ", ex );
			}				
		}
	}

	/**
	 * Creates the patient panel that the menu bar shows, then each module, adding its panel as a
	 * card named by its key. The key must match the button's action command for setSelectedModule
	 * to find both.
	 */
	private void createModulePanels()
	{
		m_ActivePatientPanel = new ViewerPatientPanel( 0, getMainFrame() );
		m_cardLayout = new CardLayout();
		m_ModulePanel = new JPanel( m_cardLayout );

        IRxModule module;
		
		module = new XRayViewerModule( this );
        m_ModuleTable.put( "xray", module );
        m_ModulePanel.add( module.getMainPanel(), "xray" );
		
        module = new Img3DViewerModule( this );
        m_ModuleTable.put( "img3d", module );
        m_ModulePanel.add( module.getMainPanel(), "img3d" );
    }
	
    private void createButtons()
	{
		// createModuleButton sets the action command to the module key, and setSelectedModule
		// looks that key up. force=false keeps the enabled check and still asks the current module
		// canClose.
		Action action2d = new AbstractAction( null, ResApp.loadIcon( "tb_xray.png" ) )
		{
            public void actionPerformed( ActionEvent e )
			{
				boolean force = false;
				setSelectedModule( e.getActionCommand(), force );
			}
		};
		createModuleButton( action2d, "xray", 
			ResApp.TIP_XRAY, "tb_xray.png", "tb_xray_s.png", "tb_xray_d.png", ResApp.T_XRAY ); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$

        Action action3d = new AbstractAction( null, ResApp.loadIcon( "tb_img3d.png" ) )
        {
            public void actionPerformed( ActionEvent e )
            {
            	boolean force = false;
                setSelectedModule( e.getActionCommand(), force );
            }
        };
        createModuleButton( action3d, "img3d", 
            ResApp.TIP_IMG3D, "tb_img3d.png", "tb_img3d_s.png", "tb_img3d_d.png", ResApp.T_IMG3D ); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	}
	
	/**
	 * Returns null and adds nothing when no module is registered under cmdKey. The button is sized
	 * to its normal icon, shows the selected icon on rollover, and stores the title as a client
	 * property that createRxToolBar renders as a label beneath it.
	 */
	JToggleButton createModuleButton( Action action, String cmdKey, String toolTip,
        String iconKey, String selectedIconKey, String disabledIconKey, String title )
	{
		IRxModule module = m_ModuleTable.get( cmdKey );
		if (module == null)
			return null;
		
		action.putValue( Action.ACTION_COMMAND_KEY, cmdKey );
		action.putValue( Action.SHORT_DESCRIPTION, toolTip );
		JToggleButton button = new JToggleButton( action );
		button.setHorizontalTextPosition( AbstractButton.CENTER );
		button.setVerticalTextPosition( AbstractButton.BOTTOM );
        button.setAlignmentX( 0.5f );
        Icon icon = ResApp.loadIcon( iconKey );
        int w = icon.getIconWidth();		
        int h = icon.getIconHeight();
        button.setIcon( icon );
        LayoutTools.setComponentSize( button, w, h );
        button.setSelectedIcon( ResApp.loadIcon( selectedIconKey ) );
        
        if (disabledIconKey != null)
		{
			ImageIcon d = ResApp.loadIcon( disabledIconKey );
			if (d != null)
				button.setDisabledIcon(d);
		}
        
        button.setRolloverIcon( ResApp.loadIcon( selectedIconKey ) );
        button.setRolloverSelectedIcon( ResApp.loadIcon( selectedIconKey ) );
        button.putClientProperty( "CYREREX_PLAIN_BUTTON", "TRUE" ); //$NON-NLS-1$ //$NON-NLS-2$
        button.setForeground( LAFConstants.NAVIGATO_BUTTON_FONT_COLOR );
        button.setRolloverEnabled( true );
        m_ButtonTable.add( button );
        button.putClientProperty( "Romexis.ButtonTitle", title );
		return button;
	}

    
	/**
	 * Deselects every toolbar button, then selects the one for cmd; an unknown cmd leaves them all
	 * deselected.
	 */
	private void setSelectedTbButton( String cmd )
    {
        for( JToggleButton button : m_ButtonTable )
        {
        	button.setSelected( false );
        }
        
        setButtonSelected( cmd, true );
    }

    
    private void setButtonSelected( String key, boolean selected )
    {
    	JToggleButton button;
    	if( (button = findButton( key )) != null )
    	{
    		button.setSelected( selected );
    	}
    }

    
    /**
     * Linear search by action command; returns null when nothing matches.
     */
    private JToggleButton findButton( String key )
    {
		for( JToggleButton button : m_ButtonTable )
        {
			if( button.getActionCommand().equals( key ))
			{
				return button;
			}
        }
		return null;
	}
    
    
	/**
	 * Stacks the menu bar and the module panel vertically with glue below, and places that column
	 * to the right of the toolbar column in m_MainPanel. createMenu and createModulePanels must
	 * have run first.
	 */
	private void createPanels()
	{
		m_toolbarPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );

		//align second row to screen top and left side of window
		JPanel vertPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );

		if( m_menuBar != null )
		{
			vertPanel.add( m_menuBar );
		}
		
        m_ModulePanel.setAlignmentX( 0.0f );
        vertPanel.add( m_ModulePanel );
		vertPanel.add( Box.createVerticalGlue() );
        
		m_MainPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		m_MainPanel.add( m_toolbarPanel );
		m_MainPanel.add( vertPanel );
		m_MainPanel.setAlignmentY( JPanel.TOP_ALIGNMENT );

		// The content pane uses a BoxLayout, so the BorderLayout.CENTER constraint has no effect.
		m_contentPane.add( m_MainPanel, BorderLayout.CENTER );
	}
    
    
	/**
	 * Lays out the logo, then for each button in m_ButtonTable the button, a 55×14 title label
	 * when the button has a title, and an 8-pixel gap. The glue at the end pushes everything to
	 * the top.
	 */
	private void createRxToolBar()
	{
		JToolBar toolBar = new JToolBar( SwingConstants.VERTICAL );		
        
		ImageIcon topLeftIcon = null;
		topLeftIcon = ResApp.loadIcon( "i_rome.gif" );
		JLabel logo = new JLabel( topLeftIcon );
		logo.setFocusable( false );
		logo.setHorizontalTextPosition( AbstractButton.CENTER );
		logo.setVerticalTextPosition( AbstractButton.BOTTOM );
		logo.setAlignmentX( 0.5f );
		logo.putClientProperty( "CYREREX_PLAIN_BUTTON", "TRUE" );
		toolBar.add( logo );
		
        toolBar.setBackground( LAFConstants.BACKGROUND );
        toolBar.setLayout( new BoxLayout( toolBar, BoxLayout.Y_AXIS ));
		
		toolBar.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
		boolean bFloatable = false;
		boolean bRollover = true;
		toolBar.setFloatable( bFloatable );
		toolBar.setRollover( bRollover );
		
		for( JToggleButton button : m_ButtonTable )
		{
            JPanel tp = new JPanel( new BorderLayout() );
            tp.setBackground( LAFConstants.BACKGROUND );
            
            toolBar.add( button );
            String title = (String)button.getClientProperty("Romexis.ButtonTitle");
            JLabel t = new JLabel(title, JLabel.CENTER);
            m_LabelTable.add( t );
            if( title != null)
            {
                String ht = "<html><font color=white><center><b><small>" + title + "</html>";
                t.setForeground( Color.white );
                t.setFont( new Font( RomexisLookAndFeel.getFontName(), Font.BOLD, 11 ) );
                tp.add( t, BorderLayout.CENTER );
                Dimension d = t.getSize();
                d.width = 55;
                d.height = 14;
                tp.setMinimumSize( d );
                tp.setMaximumSize( d );
                tp.setPreferredSize( d );
                toolBar.add( tp );
            }
			toolBar.add( Box.createVerticalStrut( 8 ) );            
		}
		toolBar.add( Box.createVerticalGlue() );
        toolBar.add( Box.createVerticalStrut( 8 ) );
		m_toolbarPanel.add( toolBar );
	}

	/**
	 * The File menu's two import items reopen at the last remembered .dcm folder and DICOMDIR. The
	 * bar takes its height from the patient panel's maximum height, and a maximum width of 10000
	 * lets the BoxLayout stretch it; the glue pushes the patient panel to the right end.
	 */
	void createMenu()
	{
		JMenu menu;
		
		m_menuBar = new JMenuBar();
		
		m_menuBar.setBackground( LAFConstants.BACKGROUND );
		m_menuBar.setForeground( LAFConstants.NAVIGATO_BUTTON_FONT_COLOR );		
		
		m_menuBar.setAlignmentX( 0 );
		
		menu = newJMenu( "  " + ResApp.L_FILE_MENU + "  " ); //$NON-NLS-1$ $NON-NLS-2$

		AbstractAction importDcmAction = new AbstractAction( ResViewer.L_OPEN_DCM_FILE)
        {
            public void actionPerformed( ActionEvent e )
            {
                importDcmFiles( m_imgLoadSettings.initialDcmFolder );
            }
        };
        JMenuItem importDcmMenu = new JMenuItem( importDcmAction );
        menu.add( importDcmMenu );
        
        AbstractAction importDicomDirAction = new AbstractAction( ResViewer.L_OPEN_DICOM_DIR)
        {
            public void actionPerformed( ActionEvent e )
            {
                importDicomDir( m_imgLoadSettings.initialDicomDirFile );
            }
        };
        JMenuItem importDicomDirMenu = new JMenuItem(importDicomDirAction);
        menu.add( importDicomDirMenu );
                
		menu.addSeparator();
        
		AbstractAction exitAction = new AbstractAction( ResApp.L_EXIT_MENU, ResImg.loadIcon( "i_image_close_16.png" ))
		{
            public void actionPerformed( ActionEvent e )
			{
				exitViewer();
			}
		};
		JMenuItem exitmenu = new JMenuItem( exitAction );
		menu.add( exitmenu );
		
		m_menuBar.add( menu );
        
		int h = m_ActivePatientPanel.getMaximumSize().height;
		int w = m_menuBar.getPreferredSize().width;
		m_menuBar.setMinimumSize( new Dimension( w, h ) );
		m_menuBar.setPreferredSize( new Dimension( w, h ) );
		m_menuBar.setMaximumSize( new Dimension( 10000, h ) );
        
		m_menuBar.add( Box.createHorizontalGlue() );
		m_menuBar.add( m_ActivePatientPanel );
	}
    
	
	private JMenu newJMenu( String title )
	{
		JMenu menu = new JMenu( title );
		menu.setBackground( LAFConstants.BACKGROUND );
		menu.setForeground( LAFConstants.NAVIGATO_BUTTON_FONT_COLOR );
		return menu;
	}
    
	
	/**
	 * Needs both a button and a module under strCmd; otherwise it returns false and changes
	 * nothing. force skips only the enabled check. A current module whose canClose returns false
	 * blocks the switch, even to itself, and the clicked button is unselected unless it belongs to
	 * the current module. On success the card, the module, the toolbar and m_CurrentModule are
	 * updated, in that order.
	 */
	public boolean setSelectedModule( String strCmd, boolean force )
	{
		String strModuleCmd = strCmd;
		JToggleButton button = findButton( strCmd );
		IRxModule module = m_ModuleTable.get( strModuleCmd );
			
		if( button != null && module != null )
		{
			if( force || button.isEnabled() )
			{
				if( m_CurrentModule != null && !m_CurrentModule.canClose() )
				{
					JOptionPane.showMessageDialog( m_MainFrame, ResApp.MSG_MODULE_BUSY, ResApp.T_CANT_CHANGE_MODULE, JOptionPane.WARNING_MESSAGE );
					if( m_CurrentModule != module) 
						button.setSelected( false );
					return false;
				}
				m_cardLayout.show( m_ModulePanel, strModuleCmd );
				module.setSelected();
				
				setSelectedTbButton(strCmd);
				
				m_CurrentModule = module;
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns the name of the first module, in table order, whose canClose returns false, or null
	 * when all agree. A module whose canClose throws is logged and counted as agreeing.
	 */
	public String canChangePatient()
	{
		boolean bCanChange = true;
		Collection c = m_ModuleTable.values();
		Iterator it = c.iterator();
		while( bCanChange && it.hasNext() )
		{
			IRxModule module = (IRxModule)it.next();
			try 
			{
				bCanChange = module.canClose();
				if( !bCanChange )
				{
					return module.getName();
				}
			}
			catch( Throwable e )
			{
				e.printStackTrace();
				RxLogWriter.writeLogMsg( "RomexisApp: canChangePatient(): Exception ", e); //$NON-NLS-1$
			}				
		}
		return null;
	}
	
	

	/**
	 * If a module refuses, neither the proxy nor the modules change and m_PatientSelected becomes
	 * false, but the 2D overview is still shown for any non-null patient. The return value tells
	 * whether the change happened.
	 */
	public boolean setPatient( CPatient cpatient )
	{
		boolean bCanChange = (canChangePatient() == null);
        
		if( bCanChange)
		{
			try 
			{
				// A proxy failure is only printed; the modules are still switched.
				m_ResourceProxy.setSelectedPatient( cpatient );
			}
			catch( Throwable e )
			{
				e.printStackTrace();
			}
			
			changePatient( cpatient );
		}
		m_PatientSelected = bCanChange && cpatient != null;
		if( cpatient != null )
		{
		    try
            {
		        XRayModule xray = (XRayModule)m_ModuleTable.get( "xray" );
		        if( xray != null )
		        {
		            xray.showOverview( true );
		        }
		        
            }
            catch( Throwable e )
            {
                RxLogWriter.writeLogMsg( "Failed to add user event [patient selected]\n" + e, false );
            }
		}
		return bCanChange;
	}
	
	
	
	/**
	 * A module that fails gets its own error dialog and its stack trace logged, and the loop
	 * continues with the next module.
	 */
	private void changePatient( CPatient cpatient )
	{
		m_CPatient = cpatient;
		m_ActivePatientPanel.setPatient( cpatient );
		
		Collection c = m_ModuleTable.values();
		Iterator it = c.iterator();
		while( it.hasNext() )
		{
			IRxModule module = (IRxModule)it.next();
			try 
			{
				module.setPatient( cpatient );
			}
			catch( Throwable ex )
			{
				String name = module.getName();				
								
				JOptionPane.showMessageDialog( m_MainFrame, ex, name, JOptionPane.ERROR_MESSAGE );

				RxLogWriter.writeLogMsg( ex.toString(), true );							
				StackTraceElement[] ste = ex.getStackTrace();
				for( StackTraceElement st : ste )
				{
					RxLogWriter.writeLogMsg( st.toString(), false );
				}
			}
		}
	}
	
    
	/**
	 * Looks only at the top level of the working directory for db_image_vol0.dcm, in any case. The
	 * first match marks the settings as a simulation and records the file's full path.
	 */
	private void searchForSimulationVolumes(ViewerCaptureSettings settings)
	{
	    String curDir = System.getProperty("user.dir");
	    if (curDir != null)
	    {
	        File folder = new File(curDir);
	        
	        LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(folder, ".dcm", false);
	        
	        for (File dcm : dcmFiles)
	        {
	            if (dcm.getName().equalsIgnoreCase("db_image_vol0.dcm"))
	            {
	                settings.setIsSimulation(true);
	                String fullPath = dcm.getAbsolutePath();
	                settings.updateParam(ViewerCaptureSettings.PARAM_SIMULATION_INPUTFILE_FULLPATH, fullPath);
	                break;
	            }
	        }
	    }
	}
	
	/**
	 * The 3D module is selected without force, so a disabled 3D button skips the switch but
	 * capture still runs. The process exits afterwards in every case, including when settings is
	 * null.
	 */
	private void captureAndExit(ViewerCaptureSettings settings)
	{		
	    if (settings != null)
	    {
            RxLogWriter.writeLogMsg("Starting CBVT-capture!");

            
            // Set active the 3d-imaging-module
            setSelectedModule( "img3d", false );

            I3DImagingServices i3d = (I3DImagingServices)getServiceProvider( I3DImagingServices.class );
            ViewerCapturer capturer = new ViewerCapturer( i3d );
	   
            capturer.captureCBVT( settings );
	    }
	    
        exitViewer();	    
	}

	
	/**
	 * Loads a DICOM file into a CImage. When the decoded image has neither a raw image nor a byte
	 * array, the whole file is attached as bytes. Any exception is printed and null is returned.
	 */
	private CImage readCBVTDemoImage(File file)
	{
		CImage retImage = null;
		try
		{
			boolean onlyHeader = false;
            
			DcmImage dcmImage = new DcmImage(false);
			dcmImage.loadFile(file);
            
			CDecodedImage cdimage = dcmImage.getCDImage();
            
			CImage cimage = cdimage.getCImage();
			
			RawImage rawImage = cimage.getRawImage();
			
			if(rawImage == null && cimage.getArrImage() == null )
			{
				// Fall back to the raw file contents
				byte[] arrImage = FileTools.readAsBytes(file);
				cimage.setImageArr(arrImage);
			}
			retImage = cimage;
		}
		catch (Exception e) 
		{
		    e.printStackTrace();
		}
		
		return retImage;
	}

		
	
	
    /**
     * Both reopen the import dialogs at the last remembered DICOMDIR or .dcm folder, as the File
     * menu items do.
     */
    public void showOpenDicomDirDialog()
    {
        importDicomDir(m_imgLoadSettings.initialDicomDirFile);
    }
    
    
    
    public void showOpenDcmDialog()
    {
        importDcmFiles(m_imgLoadSettings.initialDcmFolder);
    }

    
    
	/**
	 * Copies only the name, external ID, birth date and gender from pat, or uses empty names when
	 * pat is null, then inserts the new record through the resource proxy. The record the proxy
	 * returns is used, and null is returned if creation or insert throws.
	 */
	public CPatient createPatient(CPatient pat)
	{
	    CPatient cpatient = null;
	    Person per = new Person();
	    
	    if (pat == null)
	    {
	        per.setFirstName("");
	        per.setLastName("");	        
	    }
	    else
	    {
	        per.setFirstName(pat.getFirstName());
	        per.setLastName(pat.getLastName());
	        per.setExternalID(pat.getExternalID());
	        per.setDateOfBirth(pat.getBirthDateAsInt());
	        per.setGender(pat.getGender());
	    }
	    
	    try
	    {
	        CPerson cperson = new CPerson(
	                per,
	                new LinkedList<PersonAttrib>(),
	                new LinkedList<Address>());
	        cpatient = new CPatient( cperson );
	        cpatient = m_ResourceProxy.insertCPatient(cpatient);	        
	    }
	    catch( Exception e )
	    {
	        RxLogWriter.writeLogMsg( "RxViewer: createPatient:", e);
	        RxLogWriter.writeAllStackTraces();
	    }
	    
	    return cpatient;
	}
	

    /**
     * Fills gaps in the image info before saving: the patient id only when 0, the updater and
     * operator attribute from the current user, the operator id when below 1, today's date and the
     * current time when 0, and source 3 when 0. Returns the stored image's id, or -1 if saving
     * throws.
     */
    public int insertImage( CImage cimage, CPatient cpatient )
    {
        cimage.resetShapes();
        
        ImageInfo imageInfo = cimage.getImageInfo();

        if (cpatient != null && imageInfo.getPatientID() == 0)
        {
            imageInfo.setPatientID(cpatient.getPerson().getPersonID());            
        }
        
        
        if( m_CUser != null )
        {
            imageInfo.setUpdatedBy( m_CUser.getPersonID() );
            cimage.replaceAttribute( CImage.AT_OPERATOR_ID, m_CUser.getPersonID() );            

            // Take current user if no operator info available       
            if( imageInfo.getOperatorID() < 1 )
            {                
                imageInfo.setOperatorID( m_CUser.getPersonID() );
            }
            
        }

        int nType = cimage.getImageType();
        imageInfo.setImageType( nType );
       
        if( imageInfo.getImageDate() == 0 ) imageInfo.setImageDate( RxTimeTools.getDateInt() );
        if( imageInfo.getImageTime() == 0 ) imageInfo.setImageTime( RxTimeTools.getTimeInt() );
        
        if( imageInfo.getImageSource() == 0 )
        {
            imageInfo.setImageSource( 3 );
        }

        int imageId = -1;
        try
        {
	        CStudy cstudy = null;
	        boolean returnData = false;
	        // getClientWorkstation falls back to a new Device when the proxy throws, so wsId is
	        // then that object's default id.
	        Device ws = this.getClientWorkstation();
	        int wsId = ws.getDeviceID();
	        
	        byte [] arrImage = cimage.getArrImage();
	        CImage savedImage = m_ImagingProxy.insertImage( cpatient, cstudy, cimage, arrImage, wsId, returnData );
	        
	        imageId = savedImage.getImageID();
        }
        catch( Exception ex )
        {
        	RxLogWriter.writeLogMsg( "RxViewer: insertImage: ", ex );
        	RxLogWriter.writeStackTrace(ex);
        }

        return imageId;
    }   
    

	/**
	 * These interface methods have fixed answers in the viewer: login does nothing, closePatient
	 * and setWorklistEntry return false, and the user list is empty.
	 */
	public void loginDone( CUser cuser )
	{
	}

	public boolean closePatient()
	{		
		return false;
	}

	/**
	 * Unlike setPatient, this assigns m_CPatient even when a module refuses, and it tells neither
	 * the modules nor the patient panel.
	 */
	public boolean setActivePatient( CPatient cpatient )
	{
		m_CPatient = cpatient;
		boolean bCanChange = (canChangePatient() == null);       
		if( bCanChange )
		{
			try 
			{
				m_ResourceProxy.setSelectedPatient( cpatient );
			}
			catch( Throwable e )
			{
				e.printStackTrace();
			}			
		}
		return bCanChange;
	}

	public boolean setWorklistEntry( CWorklistEntry worklistEntry )
	{
		return false;
	}

	public LinkedList<CUser> getUserList( boolean getFromServer )
	{
		return new LinkedList<CUser>();
	}

	public CUser getCurrentUser()
	{
		return m_CUser;
	}


	public CPatient getCurrentPatient()
	{
		return m_CPatient;
	}

	
	public IBaseProxy getBaseProxy()
	{
        return m_BaseProxy;		
	}
    
	public IImagingProxy getImagingProxy()
	{		
		return m_ImagingProxy;
	}

	/**
	 * The viewer has no dental record, DICOM or scheduler proxy, so these getters return null.
	 */
	public IDentalRecordProxy getDentalRecordProxy()
	{
		return null;
	}

	public IDicomProxy getDicomProxy()
	{
		return null;
	}


	public IResourceProxy getResourceProxy()
	{
		return m_ResourceProxy;	
	}


	public ISchedulerProxy getSchedulerProxy()
	{
		return null;

	}

    
	/**
	 * Returns a new, empty settings object on each call.
	 */
	public CLocalSettings getLocalSettings()
    {
        LinkedList<LocalSetting> settings = new LinkedList<LocalSetting>();
        
        return new CLocalSettings(settings);
    }

	
    
	/**
	 * Never throws: a proxy failure yields a new Device.
	 */
	public Device getClientWorkstation()
	{
	    try
        {
	        return m_ResourceProxy.getClientPC();
        }
        catch( Exception e )
        {
            return new Device();
        }
	    
	}
    

	public Unit getGarreRexUnit()
	{
		return null;  
	}
	
	public IntraCamComm getIntraCamComm()
	{
		return null;  
	}

	/**
	 * A later registration for the same Class replaces the earlier provider.
	 */
	public void registerService(Class cls, Object provider)
	{
		m_ServiceProviders.put(cls, provider);
	}

	public Object getServiceProvider( Class cls )
	{
		return m_ServiceProviders.get( cls );
	}
    
	public void addAppListener( IRxAppListener listener )
	{		
	}

	/**
	 * Finds the module's key by identity; if the same instance were stored under two keys, the
	 * last one wins. A module that is not in the table is ignored.
	 */
	public void selectModule( IRxModule module, boolean force )
	{
        Set keySet = m_ModuleTable.keySet();
		Iterator it = keySet.iterator();
		Object ob = null;
        String key = null;
        while( it.hasNext() )
		{
			ob = it.next();
			
			if( module == m_ModuleTable.get( ob ) )
			{
				key = (String)ob;					
			}
		}
        
        if( key != null )
		{
			setSelectedModule( key, force );
		}
	}

	public void selectClinicCareModule( String strCmd, boolean force )
	{		
	}

	
	public int getModuleOrFeatureExpirationDays(int featureCode)
	{		
		return 0;
	}

	
	/**
	 * Feature 1 is always licensed. With a license loaded, feature 21 unlocks every code;
	 * otherwise each code is checked on its own. Without a license, every other code is refused.
	 */
	public boolean isModuleOrFeatureLicensed( int featureCode )
	{
	    boolean isLicensed = false;
	    
	    if (featureCode == 1) 
		{
	        isLicensed = true;
		} 
		else if (m_License != null) 
		{

		    if (m_License.isModuleOrFeatureLicensed(21))
		    {
		        isLicensed = true;
		    }
		    else
		    {
		        isLicensed = m_License.isModuleOrFeatureLicensed(featureCode); 
		    }
		}
		
		return isLicensed;
	}

    
	public boolean isInSmallXMode()
	{
		return m_inSmallXMode;
	}

	public boolean isInSmallYMode()
	{
		return m_inSmallYMode;
	}

	
	public boolean isInClinicCareMode(){
		return false;
	}

	
	public boolean isInPmBridgeMode(){
		return false;
	}

	
	public JFrame getMainFrame(){
		return m_MainFrame;
	}

	
	public boolean isRenderingEnabled(){
		return !m_No3D;
	}

    
    public boolean isNewRenderingEnabled()
    {
        return m_New3D;
    }
    
    
	/**
	 * Platform properties are set before the frame or any other window is created. 3D rendering is
	 * initialized on the main thread unless an argument starts with -no3d or -version.
	 * Construction and startApplication then run on the event thread, where any Throwable is
	 * logged.
	 */
	public static void main( String[] args )
	{
        
        String os = System.getProperty("os.name");
        if( os != null && os.toLowerCase().indexOf( "mac" ) >= 0 )
        {
            System.setProperty( "apple.laf.useScreenMenuBar", "true" ); //$NON-NLS-1$ //$NON-NLS-2$
            System.setProperty( "apple.awt.textantialiasing", "on" );
            System.setProperty( "apple.awt.fileDialogForDirectories", "true" ); //$NON-NLS-1$ //$NON-NLS-2$
            UITools.setIsMac( true );
        }
        
        else
        {
            System.setProperty("sun.java2d.ddoffscreen", "false");
            System.setProperty("sun.java2d.noddraw", "true");
            System.setProperty("swing.aatext", "true");
            System.setProperty("awt.useSystemAAFontSettings","lcd");
            
            System.setProperty("sun.awt.noerasebackground","true");
            
            
            JPopupMenu.setDefaultLightWeightPopupEnabled( false );
        }
        
        
        boolean initRendering = true;
        int monitorno = 0;
        for( String arg : args )
        {
            if( arg.toLowerCase().startsWith( "-no3d" ) )
            {
                initRendering = false;
            }
            else
            if( arg.toLowerCase().startsWith( "-version" ) )
            {
                initRendering = false;
            }
            else if (arg.toLowerCase().startsWith( "monitor="))
            {
                // monitor= is one-based: monitor=2 stores 1, and monitor=1 or monitor=0 both store
                // 0. A non-number is ignored and the property is left unset, so RenderInit gets
                // monitor 0.
                try
                {
                    monitorno = Integer.parseInt( arg.substring( 8 ) );
                    --monitorno;
                    if (monitorno < 0)
                        monitorno = 0;
                    RxProperties.setProperty( RxProperties.KEY_N_MONITOR, new Integer( monitorno ) );
                }
                catch( NumberFormatException ex )
                {
                }
            }
        }
        
        if( initRendering )
        {
            RenderInit ri = new RenderInit();
            boolean result = ri.init( monitorno );
            // A failed rendering init sets m_No3D before the viewer exists, so isRenderingEnabled
            // returns false.
            if( !result )
            {
                m_No3D = true;
            }
        }

        
        // Only a first argument of exactly -version prints the version and skips the window;
        // -version anywhere else only turns off rendering init.
        if( args.length > 0 && args[0].equals("-version") )
        {
            RomexisVersion version = new RomexisVersion();
            
            System.out.println("Client Version: " + version.toString());
        }
        else
        {
            RxLogWriter.writeLogMsg("Initialization 40%!");

            
            final String[] arguments = args;
            
            SwingUtilities.invokeLater( new Runnable(){
                public void run() {
                    try
                    {
                        RxViewer rxViewer = new RxViewer(arguments);
                        rxViewer.startApplication();
                    }
                    catch( Throwable e )
                    {
                        RxLogWriter.writeLogMsg( "RxViewer: main(): ", e );
                        RxLogWriter.writeAllStackTraces();
                        e.printStackTrace();
                    }
                }
            } );            
        }
	}
	
	

    public IRxModule getCurrentModule()
    {
        return this.m_CurrentModule;
    }

    
    
    /**
     * Both need readLicense to have loaded a license; m_License is null otherwise.
     */
    public boolean getLicense( int code )
    {
        return m_License.acquireModule(code);
    }
    
    

    public void releaseLicense( int code )
    {
        m_License.releaseModule(code);
    }
    
    
    public String[] getLicenseIdentifiers() {
    	return null;
    }

}
