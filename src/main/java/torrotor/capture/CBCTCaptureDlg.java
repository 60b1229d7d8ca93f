/*
 * Runs one capture session against a reconstruction connection, m_NORREVIA, shows its progress and
 * stores the results as images through the module. The constructor builds the GUI and registers
 * the dialog as the connection's UI. Depending on the mode, it then starts a capture at once,
 * waits for Start Capture in impression mode, or, for artefact elimination, waits for Apply to
 * queue a job that an ArtefactUpdater thread polls. The connection calls back statusChanged,
 * setScanImage, setImage, error and done. statusChanged hands each status to one reusable
 * StatusThread on the event thread, and the volumeReady status and done() lead to getVolume or
 * saveImageToDB, which build CImage records, insert them and attach surface-scan images and
 * overlays. After the dialog closes, callers read the results with getSavedImage and
 * getSavedImages; onOK also persists the checkbox choices and sends the closing MPPS message,
 * while onCancel cancels the running job.
 */
package torrotor.capture;

import com.sun.j3d.utils.geometry.GeometryInfo;

import elterel.Debug3D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.media.j3d.Shape3D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import dorvatec.capture.StitchingInfo;

import norrevia.P3DParam;
import norrevia.NorreVia;
import norrevia.PmCBCTStatus;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.Img3DModule;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ProFaceImage;
import torrotor.surfacescan.ProFaceImageReader;
import torrotor.surfacescan.ProFaceImageWriter;
import torrotor.surfacescan.ThumbnailCreator;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import valroro.pmdicom.MppsSenderThread;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * This dialog makes the actual CBCT image capture.
 */
public class CBCTCaptureDlg extends RxDialog implements PmCBCTStatus
{

	protected static final int DLG_WIDTH = 600;
	protected static final int DLG_HEIGHT = 800;

	private Frame m_FrameOwner;
	private JTextArea m_StatusArea;
	private int m_TextHeight = 8;
	private JProgressBar m_ProgressBarPct;
	private JProgressBar m_ProgressBarImages;
	private long m_StartTime;
	private JCheckBox m_AutoCloseCB;
	private JCheckBox m_HUCorrectionCB;
	private JCheckBox m_NoiseFilterCB;

	private JLabel m_TimeRemaining;
	// eliminate artefacts
	private JSlider m_ArtefactSlider;
	private JLabel m_ArtefactLabel;
	private JButton m_ArtefactElimButton;
	private AbstractAction m_ArtefactElimAction;
	private boolean m_ArtefactElim;
	private IArtefactCtrl m_ArtefactCtrl;
	/**
	 * Starting value of the artefact slider and its label, inside the slider range of 1000..8191,
	 * or 0..8191 when re-reconstructing.
	 */
	private int m_DefaultArtefactLevel = 3900;
	private String m_DatasetID;

	private JPanel m_PreviewPanel;
	private ImagePanel m_PreviewPanelLeft;
	private ImagePanel m_PreviewPanelRight;
	private JScrollBar m_PreviewScrollBar;
	/**
	 * Frame count cached by StatusThread on the first FramesMovedFromSensor update; zero means the
	 * images progress bar maximum has not yet been set from getNumberOfFrames.
	 */
	private int m_totalFrames = 0;

	private StatusThread m_StatusThread;

	// reconstruction and other communication
	private IImagingProxy m_ImagingProxy;

	private CPatient m_CPatient;
	private CUser m_CUser;
	private int m_ClientWsID;
	private CWorklistEntry m_WorklistEntry;
	private CImage m_SavedImage;
	/**
	 * Every CImage created in this session, volumes and surface-scan images alike, in save order;
	 * getLast() on it picks the volume an overlay should attach to.
	 */
	private LinkedList<CImage> m_SavedImages = new LinkedList<CImage>();
	private String m_FileName;
	private String m_Host;
	private int m_Port;
	private RxDialog m_Dlg;
	private String m_LastMsg = "";
	private NorreVia m_NORREVIA;
	/**
	 * Volume count from the TotalVolumes status, -1 until reported; done() treats -1 like a
	 * single-volume session because its test is <= 1.
	 */
	private int m_totalVolumes = -1;
	/**
	 * Per-volume flags set when volumeReady saves volume index value; getVolume checks index-1 to
	 * decide whether the previous volume already exists, so an overlay can be linked now or
	 * deferred.
	 */
	private boolean m_savedIdx[];
	/**
	 * Index of a surface-scan entry whose overlay waits for the previous volume, -1 when nothing
	 * is pending; getVolume inserts the overlay once the volume at index m_addOverlayLater-1
	 * arrives.
	 */
	private int m_addOverlayLater = -1;
	private int m_currentVolume = -1;
	private int m_savedVolumes = 0;
	/**
	 * Exposure program number from the ExposureProgramNumber status; it drives
	 * isProFacePartOfTheSession, and handleImpression acts only for programs 400 and 410.
	 */
	private int m_exposureProgram = 200;
	/**
	 * Refreshed from the connection on every status callback; getVolume indexes it by the volume
	 * number delivered with volumeReady.
	 */
	private StitchingInfo[] m_stitchingInfos = null;
	private boolean m_oldArtefactRemoval = false;
	/**
	 * Preview frames indexed by frame number, allocated in setScanImage when frame 0 arrives; null
	 * until then, which FrameShow and onPreviewScrolled both check.
	 */
	private byte[][] m_scanImages = null;
	private boolean m_realtimePreview = true;
	private int m_previewWidth;
	private int m_previewHeight;
	private Img3DModule m_Module;
	private FrameShow m_FrameShow;
	/**
	 * Volatile because FrameShow reads it on its own thread, while error() sets it from the
	 * callback thread to end the playback loop.
	 */
	private volatile boolean m_FrameShowStopped = false;

	/**
	 * When true, the constructor starts capturing immediately and the Start Capture button is not
	 * added; impression mode clears it.
	 */
	boolean m_AutoCapture = true;
	/**
	 * Artefact level index 0..3 (none, low, mid, high), read from global setting 186 and updated
	 * by the toggle buttons; levels 1, 2 and 3 map to thresholds 8000, 4000 and 3500.
	 */
	int m_DefaultArtefactSelection = 1;

	boolean m_FramePreview = true;
	boolean m_ProFacePreview = true;
	JToggleButton m_ArtefactLevelNone;
	JToggleButton m_ArtefactLevelLow;
	JToggleButton m_ArtefactLevelMid;
	JToggleButton m_ArtefactLevelHigh;
	protected CLocalSettings m_CLocalSettings;
	protected CDicomAe m_CAe = null;
	protected boolean m_MppsEnabled = false;
	protected CStudy m_CStudy = null;
	protected MppsSenderThread m_MppsSenderThread;
	protected CSeries m_CSeries = null;
	protected PerformedProcedureStep m_PerformedProcedureStep = null;
	private CImage m_savedProFaceCImage = null;
	/**
	 * Impression threshold in use; a negative value makes handleImpression treat the finished run
	 * as a calibration and ask for a material name instead of importing an STL.
	 */
	private double m_ImpressionThreshold = 0.0;
	private boolean m_ImpressionMode = false;
	/**
	 * Stores the session context, builds the GUI, then picks one of three starts. For host "demo"
	 * it loads a local file through doDemoCapture. In capture mode it configures the connection
	 * and, when m_AutoCapture is set, starts capturing. In artefact-elimination mode, which needs
	 * both artefactElim true and a non-null artefactCtrl, it only checks the reconstruction PC
	 * version and waits for Apply. With MPPS enabled it also starts an N-CREATE sender thread.
	 */
	public CBCTCaptureDlg(Frame frameOwner, Component parent,
			Img3DModule module, NorreVia norreVia, IImagingProxy imagingProxy,
			String host, int port, CPatient cpatient, CUser cuser,
			CWorklistEntry worklistEntry, int clientWsID,
			boolean artefactElim, IArtefactCtrl artefactCtrl, String datasetID, boolean bDicomLicensed, boolean impression)
	{
		// The title depends on impression mode here and may be replaced below by one of the two
		// artefact-elimination titles.
		super(frameOwner,impression ? "3D Model Capture" : ResImg3D.L_CAPTURE_CBCT,true, false, true);

		this.m_Transparency = 1.0f;

		m_Dlg = this;
		m_Module = module;

		m_ArtefactElim = artefactElim;
		m_ArtefactCtrl = artefactCtrl;
		m_ImpressionMode = impression;
		// Impression runs wait for the user to pick a material and press Start Capture.
		if (impression) m_AutoCapture = false;
		
		// Artefact elimination needs a controller; without one the flag is forced off and the
		// dialog behaves as a normal capture. reReconstruct() chooses between the
		// re-reconstruction and the artefact-elimination titles.
		if (m_ArtefactElim && (m_ArtefactCtrl != null))
		{
			if (artefactCtrl.reReconstruct())
			{
				setTitle(ResImg3D.MSG_FRAMESET_RECONSTRUCT);
			}
			else
			{
				setTitle(ResImg3D.L_ELIMINATE_ARTIFACTS);
			}
		}
		else
		{
			m_ArtefactElim = false;
		}

		m_Host = host;
		m_Port = port;
		m_DatasetID = datasetID;
		m_FrameOwner = frameOwner;

		m_ImagingProxy = imagingProxy;
		m_CPatient = cpatient;
		m_CUser = cuser;
		m_WorklistEntry = worklistEntry;
		m_ClientWsID = clientWsID;
		// The local settings feed the MPPS sender and the material index that create_GUI reads
		// through m_Module in impression mode, so impression needs a non-null module.
		if (m_Module != null) m_CLocalSettings = m_Module.m_CLocalSettings; 
		
		// Both settings are read before create_GUI, which uses them to preselect an artefact
		// toggle and to hide the frame preview scroll bars.
		m_DefaultArtefactSelection = RxSettings.getGN(186,1);
		m_FramePreview = RxSettings.getGN(187,1) == 1;

		create_GUI();

		if (parent != null)
		{
			setLocationRelativeTo(parent);
		}
		System.runFinalization();

		// The "demo" host runs without a connection; every other host registers this dialog as the
		// connection's UI, so status and image callbacks arrive here.
		if (host.equals("demo") == false)
		{
			m_NORREVIA = norreVia;
			m_NORREVIA.setUI(this);
		}
		else
		{
			m_NORREVIA = null;
		}
		System.gc();

		// Temporary path handed to captureNewImage when a capture starts with no artefact removal.
		m_FileName = FileTools.getTempDir() + "image.rec";

		// OK stays disabled until done(), the demo loader or the artefact poller enables it at the
		// end of the run.
		m_ButtonOK.setEnabled(false);
		
		m_StartTime = System.currentTimeMillis();

		if (!m_ArtefactElim)
		{
			try
			{
				if (m_NORREVIA != null)
				{
					try {
						// Support is queried in its own try, so a failing query leaves
						// m_AINOSupported false and only hides the filter checkbox instead of
						// aborting the start.
						m_AINOSupported = m_NORREVIA.isAINOSuppoted();
					}
					catch(Throwable t)
					{
						t.printStackTrace(System.out);
					}
					if (!m_AINOSupported)
					{
						m_NoiseFilterCB.setVisible(false);
						System.out.println("CBCTCaptureDlg:AINO not supported on this reco");
					}
					
					m_NORREVIA.setRealTimePreview(m_realtimePreview);
					m_NORREVIA.setProFacePreview(m_ProFacePreview);
					
					// With artefact level 1..3 the threshold is sent as thres/32767, for example
					// 4000/32767 ≈ 0.122 at level 2; with level 0 a plain run goes through
					// captureNewImageImpression with artefact removal off.
					if (m_AutoCapture)
					{
						// start immediately
						if (m_DefaultArtefactSelection > 0)
						{
			                double thres = 8000.0;
			                // medium artefact removal selected
			                if (m_DefaultArtefactSelection == 2) thres = 4000.0;
			                // high artefact removal selected
			                if (m_DefaultArtefactSelection == 3) thres = 3500.0;
							if (m_ImpressionMode)
							{
								System.out.println("CBCTCaptureDlg:Starting 3D Impression Scan Capture");
								if (m_AINOSupported) 
								{
									m_NORREVIA.setRecoParameter("aino", "0");
								}
								double impressionThreshold = getImpressionThreshold();
								m_ImpressionThreshold = impressionThreshold; 
								m_NORREVIA.captureNewImageImpression( m_Host, m_Port, true, thres / 32767.0, 1, true, impressionThreshold);
							}
							else
							{
								m_NORREVIA.captureNewImageWithArtefact( m_Host, m_Port, true, thres / 32767.0);
							}
						}
						else
						{
							// A value of -1.0 from getImpressionThreshold means no threshold file
							// was found.
							double impressionThreshold = getImpressionThreshold();
							m_ImpressionThreshold = impressionThreshold; 

							m_NORREVIA.captureNewImageImpression(m_Host, m_Port, false, 0.0, 1, m_ImpressionMode, impressionThreshold);						
						}
					}
					// The out-of-FOV model and the aino parameter are sent after the capture call,
					// mirroring the checkbox states loaded from global settings 1304 and 1305; the
					// checkbox listeners resend them while the boxes stay enabled.
					if (m_HUCorrectionCB.isSelected())
					{
						System.out.println("CBCTCaptureDlg:calling setOutFovModel:1");

						m_NORREVIA.setOutFovModel(1);
					}
					else
					{
						System.out.println("CBCTCaptureDlg:calling setOutFovModel:0");
						m_NORREVIA.setOutFovModel(0);
					}
					if (m_AINOSupported)
					{
						if (m_NoiseFilterCB.isSelected())
						{
							System.out.println("CBCTCaptureDlg:calling setRecoParameter:aino:1");
							m_NORREVIA.setRecoParameter("aino","1");
						}
						else
						{
							System.out.println("CBCTCaptureDlg:calling setRecoParameter:aino:0");
							m_NORREVIA.setRecoParameter("aino","0");
						}
					}
					
					System.gc();
				}
				else
				{
					doDemoCapture();
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace(System.out);
				RxLogWriter.writeLogMsg("Failed to initialize image capture thread", e);
				RxLogWriter.writeAllStackTraces();

			}
		}
		else // artefact removal
		{
			// Artefact elimination needs a connection even for the demo host, since Apply and the
			// job polling go through it.
			if (m_NORREVIA == null)
			{
				m_NORREVIA = new NorreVia(this, host, port);
			}

			// Versions from 1.7 on use the job-queue path (addToArtefactRemovalQueue plus
			// ArtefactUpdater polling); older or unreachable reconstruction PCs fall back to the
			// direct rereconstruction call.
			if (this.checkRecPCversion())
			{
				m_oldArtefactRemoval = false;
			}
			else
			{
				m_oldArtefactRemoval = true;
			}

		}

		m_ButtonOK.requestFocusInWindow();
		m_totalVolumes = -1;
		m_currentVolume = -1;
		m_savedVolumes = 0;
		m_exposureProgram = 200;

		// Re-reconstruction starts without user input: on the event thread, after construction,
		// the levels and slider are disabled, the slider is set to 0 and the Apply action is fired
		// as if its button were pressed, so the job is queued with threshold 0.
		if ((m_ArtefactCtrl != null) && m_ArtefactCtrl.reReconstruct())
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
				    if (m_ArtefactElimAction != null)
				    {
				        m_ArtefactSlider.setValue(0);
				        m_ArtefactLevelNone.setEnabled(false);
				        m_ArtefactLevelLow.setEnabled(false);
				        m_ArtefactLevelMid.setEnabled(false);
				        m_ArtefactLevelHigh.setEnabled(false);
	                    m_ArtefactSlider.setEnabled(false);
	                    m_ArtefactElimAction.actionPerformed(new ActionEvent(m_ArtefactElimButton,123456789,m_ArtefactElimButton.getActionCommand()));
				    }
				}
			});
		}
		
		// MPPS is considered only with a DICOM licence and global setting 192 equal to 1.
		if (bDicomLicensed)
		{
			// DICOM MPPS enabled?
		    m_MppsEnabled = RxSettings.getGN(192,0) == 1;
		}
		if (m_MppsEnabled)
		{
			System.out.println("Sending DICOM MPPS messages");
			
			// Find the MPPS AE title from the database. 
			m_CAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
			m_CAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
			
			// Create the CSeries needed for the MPPS N-CREATE message
			Series series = new Series();
			// A fresh CT series numbered 10 with the current date and time carries the MPPS
			// N-CREATE; saveImageToDB later adds the saved volume to it.
			series.setSeriesNumber(10);
			series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
			int date = RxTimeTools.getDateInt();
			int time = RxTimeTools.getTimeInt();
			series.setSeriesDate(date);
			series.setSeriesTime(time);
			series.setModality("CT");
			m_CSeries = new CSeries(series);

			RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
			

			// Create new PerformedProcedureStep that is used to send
			m_PerformedProcedureStep = new PerformedProcedureStep();
			
			// Send MPPS N-CREATE message
			if (m_MppsSenderThread != null) {
				// Interrupt previous mpps thread
				m_MppsSenderThread.interruptThread();
			}
			// A failure to build or start the sender is only printed and the capture goes on
			// without MPPS; onOK sends N-SET only when the thread reports getCreateOK().
			try
			{
				m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
				m_MppsSenderThread.startThread();
			}
			catch (Exception ex)
			{
				System.out.println("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
			}
		}
	}
	
	/**
	 * Reads a big-endian double from the file "threshold" in the working directory, the format
	 * setImpressionThreshold writes. Returns -1.0 when the file is missing or unreadable, which
	 * callers treat as calibration mode; a file shorter than eight bytes makes getDouble throw and
	 * also yields -1.0.
	 */
	private double getImpressionThreshold()
	{
		String filename = "threshold";
		if (!new File(filename).exists())
		{
			return -1.0;
		}
		try
		{
			FileChannel file = new FileInputStream(filename).getChannel();
			ByteBuffer buf = ByteBuffer.allocate((int) file.size());
			file.read(buf);
			buf.rewind();
			file.close();
			return buf.getDouble();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1.0;
		}
	}
	
	/**
	 * Writes thres as eight big-endian bytes to the same relative file, replacing any earlier
	 * value; errors are printed and ignored.
	 */
	private void setImpressionThreshold(double thres)
	{
		String filename = "threshold";
		try
		{
			FileChannel file = new FileOutputStream(filename).getChannel();
			ByteBuffer buf = ByteBuffer.allocate(8);
			buf.putDouble(thres);
			buf.rewind();
			file.write(buf);
			file.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}		
	}
	/**
	 * Post-processing after an impression run, called from done(). Programs other than 400 and
	 * 410, or a negative getImpressionProgress, leave it without effect. With a negative
	 * m_ImpressionThreshold the run was a calibration, and the threshold measured for the current
	 * image is stored as a new MaterialCalib under a name the user enters. Otherwise the surface
	 * is fetched as STL bytes and imported through the module against m_SavedImage.
	 */
	private void handleImpression()
	{
		if ((m_exposureProgram != 400) && (m_exposureProgram != 410))
		{
			// not in impression mode
			return;
		}
		if (m_NORREVIA.getImpressionProgress() < 0)
		{
			// recon not ready
			return;
		}
    	if (m_ImpressionThreshold < 0.0)
    	{
    		// initial calibration
    		System.out.println("save threshold");
    		double thres = m_NORREVIA.getImpressionThreshold(m_NORREVIA.getImageID());
    		if (thres > 0.0)
    		{
			 // ask the user for a name for the calibrated material
			 String[] vals=null;
			 String inputs = new String("Material Name");
			 // Cancel returns null and an empty name is rejected; in both cases no calibration is
			 // stored.
			 Object input = JOptionPane.showInputDialog(this,"Enter a Name for this Calibrated Material","Save Calibration Information", JOptionPane.QUESTION_MESSAGE, null, vals, inputs);
			 if ((input != null) && (((String)input).length() > 0))
			 {
				 MaterialCalib mc = new MaterialCalib();
				 String name = new String((String)input);
				 // When an image was saved, the name gets a prefix built from parameter 100 with
				 // no decimals and parameter 101 with one, each falling back to a string attribute
				 // when its value is negative; 90.0 and 8.0 with input Resin give 90_8.0_Resin.
				 if (m_SavedImage != null)
				 {
					 String voltages = null;
					 double voltage = m_SavedImage.getDoubleParam(100);
					 if (voltage < 0.0)
					 {
						 voltages = m_SavedImage.getStringAttrib(CImage.AT_VOLTAGE);
					 }
					 else
					 {
						 voltages = String.format(Locale.US,"%.0f",voltage);
					 }
					 String currents = null;
					 double current = m_SavedImage.getDoubleParam(101);
					 if (current < 0.0)
					 {
						 currents = m_SavedImage.getStringAttrib(CImage.AT_CURRENT);
					 }
					 else
					 {
						 currents = String.format(Locale.US,"%.1f",current);
					 }
					 name = voltages + "_" + currents + "_" + name;
				 }
				 mc.m_MaterialName = name;
				 mc.m_MaterialThreshold = thres;
				 // updateCalibs adds the name to the combo box, selects it and saves the whole
				 // list.
				 m_Calibs.add(mc);
				 updateCalibs(m_Calibs);
			 }
    		}
    		else
    		{
    			JOptionPane.showMessageDialog(this,"Please see the capture log for details","Calibration Failed",JOptionPane.ERROR_MESSAGE);
    		}
    	}
    	else
    	{
    		System.out.println("get stl");
    		byte stl[] = m_NORREVIA.getStl(m_NORREVIA.getImageID());
    		try
    		{
    			m_Module.onImportSTLFile(null, stl, m_SavedImage, false, false);
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace(System.out);
    		}
    	}
	}
    /**
     * Returns true when the reconstruction PC reports version 1.7 or later. Only the first two
     * dot-separated numbers count: 1.7.3 and 2.0 pass, 1.6.9 fails, and a string with no dot keeps
     * the defaults 1.0 and fails. On success the four job-list queries are issued and their
     * results discarded. A null version, meaning no connection, is logged and gives false; a
     * non-numeric part makes new Integer throw NumberFormatException to the caller.
     */
    public boolean checkRecPCversion()
    {
	    String recPCVersion = m_NORREVIA.getRecPCVersion(m_Host, m_Port);
        if (recPCVersion == null)
        {
        	RxLogWriter.writeLogMsg("Failed to connect reconstruction PC");
        	return false;
        }
        else
        {
			String[] tokens = recPCVersion.split("[.]");
			int major = 1;
			int minor = 0;
            if (tokens.length >= 2)
            {
                major = new Integer(tokens[ 0 ]);
                minor = new Integer(tokens[ 1 ]);
            }
			if (((major == 1) && (minor >= 7)) || (major > 1))
			{
				m_NORREVIA.getFailedJobs();
				m_NORREVIA.getFinishedJobs();
				m_NORREVIA.getCurrentArtefactRemovalJob();
				m_NORREVIA.getWaitingArtefactRemovalJobList();
			}
			else
			{
				RxLogWriter.writeLogMsg("Please uppgrade Reconstruction Pc Softaware");
				return false;                                   
			}
			return true;
        }
    }
    	    

	public String getFileName()
	{

		return m_FileName;
	}

	

	/**
	 * The most recently created image, which after a session with a surface scan can be the
	 * surface-scan image rather than a volume.
	 */
	public CImage getSavedImage()
	{
		return m_SavedImage;
	}

	/**
	 * The live list is returned; resetSavedImage clears this same list.
	 */
	public LinkedList<CImage> getSavedImages()
	{
		return m_SavedImages;
	}

	public void resetSavedImage()
	{
		m_SavedImage = null;
		m_SavedImages.clear();
	}

	
	
	/**
	 * Closes after a run. The connection is released here except in new-style artefact
	 * elimination. After dispose, an MPPS N-SET is sent if the N-CREATE succeeded. Changed aino
	 * and HU checkbox states are written back to global settings 1305 and 1304 through the base
	 * proxy. In impression mode, the material index is stored in local setting 64 for create_GUI
	 * to preselect next time.
	 */
	protected void onOK()
	{
		if (m_NORREVIA != null && (!m_ArtefactElim || m_oldArtefactRemoval))
		{
			m_NORREVIA.releaseData();
			m_NORREVIA = null;
		}
		
		this.dispose();
		// The N-CREATE thread is interrupted before the N-SET thread replaces it, sent with a null
		// discontinuation code.
		if (m_MppsEnabled && m_MppsSenderThread != null && m_MppsSenderThread.getCreateOK())
		{
			if (m_MppsSenderThread != null)
			{
				// Interrupt previous mpps thread
				m_MppsSenderThread.interruptThread();
			}

			String discontinuationCode = null;
			// Send MPPS N-SET message
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, m_PerformedProcedureStep, m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
			m_MppsSenderThread.startThread();
		
		
		}
		// A setting is written only when its checkbox differs from the stored value, and the value
		// the server returns is pushed into RxSettings, so later reads in this process see it.
		boolean noiseFilter = RxSettings.getGN(1305, 0) == 1;
		boolean noiseSelected = m_NoiseFilterCB.isSelected();
		if (noiseFilter != noiseSelected)
		{
			System.out.println("CBCTCaptureDlg:onOK:updating noise filter setting:"+noiseSelected+":"+noiseFilter);
			GlobalSetting pre = new GlobalSetting();
			pre.setSKey(1305);
			pre.setIntValue(noiseSelected ? 1 : 0);
			if (m_Module.getCUser() != null) pre.setUpdatedBy(m_Module.getCUser().getPersonID());
			try
			{
				GlobalSetting rep = m_Module.m_App.getBaseProxy().replaceGlobalSettingValue(pre);
				RxSettings.replaceGlobalIntSettingValue(rep);				
			}
			catch(Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
		boolean huCor = RxSettings.getGN(1304, 0) == 1;
		boolean huCorSelected = m_HUCorrectionCB.isSelected();
		if (huCor != huCorSelected)
		{
			System.out.println("CBCTCaptureDlg:onOK:updating hu correction setting:"+huCorSelected+":"+huCor);
			GlobalSetting pre = new GlobalSetting();
			pre.setSKey(1304);
			pre.setIntValue(huCorSelected ? 1 : 0);
			if (m_Module.getCUser() != null) pre.setUpdatedBy(m_Module.getCUser().getPersonID());
			try
			{
				GlobalSetting rep = m_Module.m_App.getBaseProxy().replaceGlobalSettingValue(pre);
				RxSettings.replaceGlobalIntSettingValue(rep);				
			}
			catch(Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
		
		if (m_ImpressionMode)
    	{
    		int sel = m_MaterialsCB.getSelectedIndex();
    		if (sel >= 0) 
    		{
    			m_Module.setLocalSettingValue(64, sel);
    		}
    	}
	}

	/**
	 * Let's add a help ID to this dialog
	 */
	protected int getHelpCode()
	{

		return 510;

	}

	/**
	 * Asks for confirmation first; any answer other than Yes leaves the run going. New-style
	 * artefact elimination cancels the queued job by dataset ID, and every other mode cancels the
	 * capture and releases the connection. The artefact controller's lookup table is then rebuilt,
	 * removing the red marking the slider painted.
	 */
	protected void onCancel()
	{
		int ret = JOptionPane.showConfirmDialog(this, RxText.Q_CANCEL,
				RxText.L_CANCEL, JOptionPane.YES_NO_OPTION);
		if (ret != JOptionPane.YES_OPTION) {
			return; // dialog was cancelled
		}

		if (m_NORREVIA != null)
		{
			if (m_ArtefactElim && !m_oldArtefactRemoval)
			{
				m_NORREVIA.cancelArtefactRemoval(m_DatasetID);
			}
			else
			{
				m_NORREVIA.cancel();
				m_NORREVIA.releaseData();
				m_NORREVIA = null;
			}
		}
		if (m_ArtefactCtrl != null)
		{
			m_ArtefactCtrl.refreshLookupTable();
			m_ArtefactCtrl.lookupTableChanged();
		}

		this.dispose();

	}


	/**
	 * Demo substitute for a real capture: a background thread loads a fixed local DICOM file into
	 * m_SavedImage. Then, on the event thread, it enables OK, reports completion and, with auto
	 * close on, calls onOK after a two-second pause. A load failure shows the file name and the
	 * exception instead.
	 */
	private void doDemoCapture()
	{

		String msg = ResImg3D.MSG_CBCT_CAPTURE_CONNECTING + "\n";
		addStatusString(msg);

		Thread thread = new Thread(new Runnable()
		{

			public void run()
			{

				String fileName = "C:/cbctdemodata/i1.dcm";
				try
				{
					DcmImage dcmImage = new DcmImage();
					dcmImage.loadFile(new File(fileName));

					m_SavedImage = dcmImage.getCDImage().getCImage();

					EventQueue.invokeLater(new Runnable()
					{
						public void run()
						{
							m_ButtonOK.setEnabled(true);
							m_ButtonCancel.setEnabled(false);
							m_StatusArea.setBackground(Color.WHITE);

							String msg = ResImg3D.MSG_CBCT_CAPTURE_DATA_DOWNLOADED
									+ "\n";
							m_StatusArea.append(msg);
							msg = "\n" + RxText.L_DONE.toUpperCase() + "\n";
							m_StatusArea.append(msg);

							if (m_AutoCloseCB.isVisible()
									&& m_AutoCloseCB.isSelected())
							{
								try
								{
									Thread.currentThread().sleep(2000);
								}
								catch (Throwable e)
								{

								}
								CBCTCaptureDlg.this.onOK();
							}
						}
					});
				}
				catch (Throwable ex)
				{
					EventQueue.invokeLater(new Runnable()
					{
						public void run()
						{
							showMessageDlg( ResImg3D.MSG_CBCT_CAPTURE_FAILED_LOAD
										+ "\n" + fileName + "\n" + ex, -1);
						}
					});
				}
			}
		});
		// The loader runs one priority step below the calling thread, but never below 1.
		int p = Thread.currentThread().getPriority() - 1;
		thread.setPriority(p > 1 ? p : 1);
		thread.start();
	}

	/**
	 * Builds the layout top to bottom: preview panels (capture only), status area, artefact
	 * elimination panel, material controls (impression), artefact level toggles, option
	 * checkboxes, time label, both progress bars and the button panel with an optional Start
	 * Capture button. It runs before the constructor touches the checkboxes and before the
	 * connection is given this dialog, since both read these components.
	 */
	private void create_GUI()
	{

		JPanel guipanel = new JPanel();
		guipanel.setLayout(new BoxLayout(guipanel, BoxLayout.Y_AXIS));
		guipanel.setOpaque(false);
		guipanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		m_StatusArea = new JTextArea(6, 50);
		m_StatusArea.setEditable(false);
		m_StatusArea.setFocusable(false);
		m_StatusArea.setBackground(new Color(220, 220, 220)); 
		m_StatusArea.setForeground(Color.WHITE);
		m_StatusArea.setOpaque(false);

		// create a scroll pane for the output
		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(m_StatusArea);

		sp.setAlignmentX(Component.LEFT_ALIGNMENT);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);
		sp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		sp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );

		sp.getViewport().setOpaque(true);
		sp.getViewport().setBackground(Color.DARK_GRAY.darker());
		sp.getViewport().setBorder(null);
		sp.setBorder(null);
		sp.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
		
		m_PreviewPanel = new JPanel();
		m_PreviewPanel.setLayout(new BoxLayout(m_PreviewPanel,BoxLayout.X_AXIS));
		m_PreviewPanelLeft = new ImagePanel();
		m_PreviewPanelRight = new ImagePanel();
		m_PreviewPanelRight.setLayout(new BorderLayout());
		m_PreviewPanelLeft.setLayout(new BorderLayout());
		m_PreviewPanel.add(m_PreviewPanelLeft);
		m_PreviewPanel.add(Box.createHorizontalGlue());
		m_PreviewPanel.add(m_PreviewPanelRight);
		m_PreviewPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		
		// Both preview panels start with an all-zero 490x460 8-bit image, so they have a size
		// before the first frame arrives.
		int width = 490;
		int height = 460;
		byte edata[] = new byte[width*height];
		Dimension size = new Dimension(width,height);
		m_PreviewPanelLeft.setSize(size);
		m_PreviewPanelLeft.setPreferredSize(size);
		m_PreviewPanelLeft.setMinimumSize(size);
		m_PreviewPanelLeft.setMaximumSize(size);

		m_PreviewPanelRight.setSize(size);
		m_PreviewPanelRight.setPreferredSize(size);
		m_PreviewPanelRight.setMinimumSize(size);
		m_PreviewPanelRight.setMaximumSize(size);
		
		m_PreviewPanelLeft.setImage(edata,width,height);
		m_PreviewPanelRight.setImage(edata,width,height);
		// The left panel gets a disabled dummy scroll bar of the same size so both previews keep
		// equal heights; only the right bar scrolls through stored frames, via onPreviewScrolled.
		// Both bars are hidden when global setting 187 turns frame preview off.
		if (m_PreviewScrollBar == null)
		{
			JScrollBar dummy = new JScrollBar(JScrollBar.HORIZONTAL);
			dummy.setOrientation(dummy.HORIZONTAL);
			dummy.setEnabled(false);
			m_PreviewScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
			m_PreviewScrollBar.setOrientation(m_PreviewScrollBar.HORIZONTAL);
			m_PreviewScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
			dummy.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
			m_PreviewScrollBar.setMaximumSize(new Dimension(9999, 15));
			m_PreviewScrollBar.setPreferredSize(new Dimension(9999, 15));
			dummy.setMaximumSize(new Dimension(9999, 15));
			dummy.setPreferredSize(new Dimension(9999, 15));
			m_PreviewPanelRight.add(m_PreviewScrollBar,BorderLayout.SOUTH);
			m_PreviewScrollBar.addAdjustmentListener(
				new AdjustmentListener() 
				{
					public void adjustmentValueChanged(final AdjustmentEvent e)
					{
						CBCTCaptureDlg.this.onPreviewScrolled();
					}
				}
			);

			
			m_PreviewPanelLeft.add(dummy,BorderLayout.SOUTH);
			if (!m_FramePreview) {
				m_PreviewScrollBar.setVisible(false);
				dummy.setVisible(false);
			}
		}

		if (!m_ArtefactElim)
		{
			guipanel.add(PanelFactory.createFillerY());
			guipanel.add(m_PreviewPanel);
		}

		guipanel.add(Box.createVerticalStrut(16));

		guipanel.add(sp);

		// Both bars run 0..500; StatusThread and ArtefactUpdater map progress onto this range, and
		// the images bar maximum is later reset to the frame count.
		m_ProgressBarImages = new JProgressBar(0, 0, 500);
		m_ProgressBarImages.setAlignmentX( LEFT_ALIGNMENT );
		m_ProgressBarImages.setAlignmentY( TOP_ALIGNMENT );

		m_ProgressBarPct = new JProgressBar(0, 0, 500);
		m_ProgressBarPct.setAlignmentX( LEFT_ALIGNMENT );
		m_ProgressBarPct.setAlignmentY( TOP_ALIGNMENT );
		Dimension ds = new Dimension( sp.getPreferredSize()  );
		Dimension dp = new Dimension( m_ProgressBarPct.getPreferredSize()  );
		Dimension di = new Dimension( m_ProgressBarImages.getPreferredSize()  );
		if( ds.width  > 0 )
		{
		}
		// In artefact mode the panel is always built, because it creates the Apply action the
		// constructor fires for re-reconstruction, but it is shown only when not
		// re-reconstructing.
		if (m_ArtefactElim)
		{
			JPanel panel = createArtefactElimPanel();
			if (!m_ArtefactCtrl.reReconstruct())
			{
				guipanel.add(PanelFactory.createFillerY());
				guipanel.add(panel);
				guipanel.add(PanelFactory.createFillerY());
			}
		}
		// The HU and aino checkboxes start from global settings 1304 and 1305; their listeners
		// push each change to the connection at once, and onOK writes changed values back.
		m_HUCorrectionCB = new JCheckBox ("HU Correction Enabled");
		final boolean HUCorrection = RxSettings.getGN(1304,0) == 1;
		m_HUCorrectionCB.setSelected(HUCorrection);
		m_HUCorrectionCB.addActionListener(new ActionListener()
		{
   		   public void actionPerformed(ActionEvent ae)
   		   {
   			   if (m_HUCorrectionCB.isSelected())
   			   {
   				System.out.println("CBCTCaptureDlg:calling setOutFovModel:1");

   				   m_NORREVIA.setOutFovModel(1);
   			   }
   			   else
   			   {
   				System.out.println("CBCTCaptureDlg:calling setOutFovModel:0");

   				   m_NORREVIA.setOutFovModel(0);
   			   }
   		   }
            
        });
		
		m_NoiseFilterCB = new JCheckBox("AINO Filter");
		final boolean noiseFilter = RxSettings.getGN(1305,0) == 1;
		m_NoiseFilterCB.setSelected(noiseFilter);
		m_NoiseFilterCB.addActionListener(new ActionListener()
		{
   		   public void actionPerformed(ActionEvent ae)
   		   {
   			   if (m_NoiseFilterCB.isSelected())
   			   {
   				System.out.println("CBCTCaptureDlg:calling setRecoParameter:aino:1");
   				   m_NORREVIA.setRecoParameter("aino", "1");
   			   }
   			   else
   			   {
   				System.out.println("CBCTCaptureDlg:calling setRecoParameter:aino:0");
   				   m_NORREVIA.setRecoParameter("aino","0");
   			   }
   		   }
		});
		
		// Neither option applies to artefact elimination or impression runs, so both are hidden
		// there.
		if ((m_ArtefactElim) || (m_ImpressionMode))
		{
			m_HUCorrectionCB.setVisible(false);
			m_NoiseFilterCB.setVisible(false);
		}
		m_AutoCloseCB = new JCheckBox(ResImg3D.L_CBCT_CAPTURE_AUTO_CLOSE);
		m_AutoCloseCB.setSelected(true);

		guipanel.add(PanelFactory.createFillerY());

        // create the control panel
		JPanel cp = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        
		// Declared early because the material buttons enable and click it; it is added to the
		// button panel only when capture does not start automatically.
		final JButton startc = new JButton("Start Capture");
		if (m_ImpressionMode)
		{
			JLabel impl = new JLabel("Select Material:");
			cp.add(impl);
			// Combo box indexes match list indexes in m_Calibs, so both must change together when
			// materials are added or removed.
			LinkedList<MaterialCalib> calibs = getCalibs();
			String[] strings = new String[calibs.size()];
			int ind = 0;
			for(Iterator<MaterialCalib> iter = calibs.iterator();iter.hasNext();)
			{
				MaterialCalib mc = iter.next();
				strings[ind++] = mc.m_MaterialName; 
			}
			m_MaterialsCB = new JComboBox(strings);
			m_MaterialsCB.setAlignmentY(0.5f);
			// Restores the material chosen last time from local setting 64; an index past the end
			// falls back to 0.
			int selind = m_Module.m_CLocalSettings.getIntVal(64,0);
			if (selind >= m_MaterialsCB.getItemCount()) selind = 0;
			m_MaterialsCB.setSelectedIndex(selind);
			Dimension matsp = new Dimension(188,impl.getPreferredSize().height+6);
			m_MaterialsCB.setPreferredSize(matsp);
			m_MaterialsCB.setMaximumSize(matsp);
			cp.add(Box.createHorizontalStrut(4));
			cp.add(m_MaterialsCB);
			cp.add(Box.createHorizontalStrut(8));
			JPanel mb = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			mb.setAlignmentY(0.5f);
			mb.setOpaque(false);
			final JButton delcalib = new JButton("Remove Material");
			PanelFactory.setDockedLookAndFeel(delcalib);
			PanelFactory.createRoundShadedBorder(delcalib);
			delcalib.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			// Removes the selected material from the combo box and m_Calibs and saves the list;
			// when no materials remain, Start Capture is disabled.
			delcalib.addActionListener(new ActionListener()
			{
		   		   public void actionPerformed(ActionEvent ae)
		   		   {
		   			   int i = JOptionPane.showConfirmDialog(CBCTCaptureDlg.this, "This will remove the calibration information for this material permanently.", "Remove Currently Selected Material '"+m_MaterialsCB.getSelectedItem()+"'?", JOptionPane.YES_NO_OPTION);
		   			   if (i == JOptionPane.YES_OPTION)
		   			   {
		   				   int sel = m_MaterialsCB.getSelectedIndex();
		   				   if (sel >= 0)
		   				   {
		   					   m_MaterialsCB.removeItemAt(sel);
		   					   if (sel < m_Calibs.size()) m_Calibs.remove(sel);
		   					   saveCalibs(m_Calibs);
		   				   }
		   				   if (m_MaterialsCB.getItemCount() < 1) startc.setEnabled(false);
		   			   }
		   		   }
			});

			JButton startcalib = new JButton("Add Material");
			// Adding a material is a calibration run: the threshold is set to -1, so the start
			// action passes -1 and handleImpression later asks for a name, and Start Capture is
			// clicked from code.
			startcalib.addActionListener(new ActionListener()
			{
		   		   public void actionPerformed(ActionEvent ae)
		   		   {
		   			    m_ImpressionThreshold = -1.0;
		   			   startc.setEnabled(true);
		   			   startc.doClick();
		   		   }
			});
			PanelFactory.setDockedLookAndFeel(startcalib);
			PanelFactory.createRoundShadedBorder(startcalib);
			startcalib.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			mb.add(startcalib);
			mb.add(delcalib);
			cp.add(mb);
			cp.add(Box.createHorizontalStrut(12));
			cp.add(Box.createHorizontalGlue());
			LayoutTools.makeSameSize( new JComponent[] { delcalib, startcalib },(short) 1 );
			// The glass pane shows a large semi-transparent notice over the dialog until Start
			// Capture hides it.
			JPanel glass = (JPanel)getGlassPane();
			glass.setVisible(true);
			glass.setLayout(new GridBagLayout());
			m_ImpressionDisclaimer = new JLabel("<html><center>3D Model Capture<br><br>To be used only with<br>ProMax 3D Model Scan Mode!");
			m_ImpressionDisclaimer.setForeground(new Color(255, 255, 255, 128));
			m_ImpressionDisclaimer.setFont(m_ImpressionDisclaimer.getFont().deriveFont(Font.BOLD, 24.0f));
			m_ImpressionDisclaimer.setOpaque(false);
			glass.add(m_ImpressionDisclaimer);
			m_StatusArea.append("3D Model Capture\n\nTo be used only with\nProMax 3D Model Scan Mode!\n\n");
		}
		 
		JLabel arted = new JLabel(ResImg.L_TB_3DH_ARTEFACT_REMOVAL +":");
		m_ArtefactLevelNone = new JToggleButton(RxText.L_NONE);
		m_ArtefactLevelLow = new JToggleButton(RxText.L_LOW);
		m_ArtefactLevelMid = new JToggleButton(RxText.L_MID);
		m_ArtefactLevelHigh = new JToggleButton(RxText.L_HIGH);
		ButtonGroup gr = new ButtonGroup();
		gr.add(m_ArtefactLevelNone);
		gr.add(m_ArtefactLevelLow);
		gr.add(m_ArtefactLevelMid);
		gr.add(m_ArtefactLevelHigh);
		// The toggle preselection applies only to normal capture; in artefact mode no level is
		// selected and None is disabled later.
		if (!m_ArtefactElim)
		{
			switch(m_DefaultArtefactSelection)
			{
			case 0:
				m_ArtefactLevelNone.setSelected( true );
				break;
			case 2:
				m_ArtefactLevelMid.setSelected( true );
				break;
			case 3:
				m_ArtefactLevelHigh.setSelected( true );
				break;
			case 1:
			default:
				m_ArtefactLevelLow.setSelected( true );
				break;
			}
		}
		
		cp.add(arted);
		cp.add(Box.createHorizontalStrut(4));
		cp.add(m_ArtefactLevelNone);
		cp.add(m_ArtefactLevelLow);
		cp.add(m_ArtefactLevelMid);
		cp.add(m_ArtefactLevelHigh);
		
		m_ArtefactLevelNone.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
		m_ArtefactLevelLow.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		m_ArtefactLevelMid.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		m_ArtefactLevelHigh.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
		
		cp.add(Box.createHorizontalStrut(16));

		JPanel opts = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		opts.setOpaque(false);
		JPanel opts_inner = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		opts_inner.setOpaque(false);
		opts_inner.add( m_HUCorrectionCB );
		opts_inner.add( m_NoiseFilterCB );
		opts.add(opts_inner);
		opts.add( m_AutoCloseCB );
		opts.setAlignmentY( CENTER_ALIGNMENT );
		cp.add( opts );
        m_TimeRemaining = new JLabel();
        if (!m_ImpressionMode)
        {
        	cp.add(Box.createHorizontalGlue());
        	cp.add(m_TimeRemaining);
        }
        else
        {
        	opts.add(m_TimeRemaining);
        }
		cp.add(Box.createHorizontalStrut(4));
		
		guipanel.add( cp );
		guipanel.add(PanelFactory.createFillerY());
		guipanel.add(PanelFactory.createFillerY());

		guipanel.add(m_ProgressBarImages);
		
		guipanel.add(PanelFactory.createFillerY());
		guipanel.add(PanelFactory.createFillerY());

		guipanel.add(m_ProgressBarPct);

		guipanel.add(PanelFactory.createFillerY());
		guipanel.add(PanelFactory.createFillerY());

		guipanel.add(Box.createVerticalStrut(8));

		JPanel panel = createOkCancelPanel();
		guipanel.add( panel );
		
		PanelFactory.setDockedLookAndFeel(startc);
		PanelFactory.createRoundShadedBorder(startc);
		startc.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		if (!m_AutoCapture)
		{
			panel.add(startc,0);
		}
		// Locks all options, then starts the run. Levels map to thresholds 8000, 4000 and 3500
		// scaled by 1/32767; None gives 0 in impression mode and a plain captureNewImage into
		// m_FileName otherwise. In impression mode, a non-negative threshold is replaced by the
		// selected material's calibrated value, so a material stored with 762 sends 762.
		startc.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				startc.setEnabled(false);
				m_HUCorrectionCB.setEnabled(false);
				m_NoiseFilterCB.setEnabled(false);
				m_ArtefactLevelNone.setEnabled(false);
				m_ArtefactLevelLow.setEnabled(false);
				m_ArtefactLevelMid.setEnabled(false);
				m_ArtefactLevelHigh.setEnabled(false);
				if (m_ImpressionMode)
				{
					m_ImpressionDisclaimer.setVisible(false);
					double thres = 0.0;
					if (!m_ArtefactLevelNone.isSelected())
					{
						thres = 8000.0;
						if (m_ArtefactLevelMid.isSelected()) thres = 4000.0;
						if (m_ArtefactLevelHigh.isSelected()) thres = 3500.0;
					}
					double impressionThreshold = m_ImpressionThreshold;
					if (m_ImpressionThreshold >= 0.0)
					{
						int sel = m_MaterialsCB.getSelectedIndex();
						if ((sel >= 0) && (sel < m_MaterialsCB.getItemCount()))
						{
							MaterialCalib mc = m_Calibs.get(sel);
							impressionThreshold = mc.m_MaterialThreshold;
							m_ImpressionThreshold = impressionThreshold;
						}
					}
					System.out.println("CBCTCaptureDlg:Starting Impression Capture with threshold:"+impressionThreshold);
					m_NORREVIA.captureNewImageImpression(m_Host, m_Port, true, thres/32767.0,1,true,impressionThreshold);
					
				}
				else
				{
					if (!m_ArtefactLevelNone.isSelected())
					{
						double thres = 8000.0;
						// medium artefact removal selected
						if (m_ArtefactLevelMid.isSelected()) thres = 4000.0;
						// high artefact removal selected
						if (m_ArtefactLevelHigh.isSelected()) thres = 3500.0;
						m_NORREVIA.captureNewImageWithArtefact( m_Host, m_Port, true, thres / 32767.0);
					}
					else
					{
						// no artefact removal selected
						m_NORREVIA.captureNewImage( m_FileName, m_Host, m_Port );
					}
				}
			}
		});
		// Shared listener for the four level toggles. It returns early when the selected level
		// already equals m_DefaultArtefactSelection, so clicking the current level again sends
		// nothing. A real change sends the new threshold to the connection, or turns artefact
		// removal off for None, and copies the raw value onto the slider when one exists, for
		// example 4000 for Mid.
		AbstractAction setAL = new AbstractAction()
		{
			public void actionPerformed(ActionEvent ae)
			{
				boolean change = false;
				if (m_ArtefactLevelNone.isSelected())
				{
					if (m_DefaultArtefactSelection == 0) return;
					m_DefaultArtefactSelection = 0;
					change = true;
				}
				if (m_ArtefactLevelLow.isSelected())
				{
					if (m_DefaultArtefactSelection == 1) return;
					m_DefaultArtefactSelection = 1;
					change = true;
				}
				if (m_ArtefactLevelMid.isSelected())
				{
					if (m_DefaultArtefactSelection == 2) return;
					m_DefaultArtefactSelection = 2;
					change = true;
				}
				if (m_ArtefactLevelHigh.isSelected())
				{
					if (m_DefaultArtefactSelection == 3) return;
					m_DefaultArtefactSelection = 3;
					change = true;
				}
				if (change)
				{
					if (m_DefaultArtefactSelection > 0)
					{
				        double thres = 8000.0;
				        // medium artefact removal selected
				        if (m_DefaultArtefactSelection == 2) thres = 4000.0;
				        // high artefact removal selected
				        if (m_DefaultArtefactSelection == 3) thres = 3500.0;
						m_NORREVIA.setNewArtefactThreshold(true, thres / 32767.0);
						if (m_ArtefactSlider != null)
						{
							m_ArtefactSlider.setValue((int)thres);
						}
					}
					else
					{
						m_NORREVIA.setNewArtefactThreshold(false, 0.0);
					}
				}
			}
		};
		m_ArtefactLevelNone.addActionListener(setAL);
		m_ArtefactLevelLow.addActionListener(setAL);
		m_ArtefactLevelMid.addActionListener(setAL);
		m_ArtefactLevelHigh.addActionListener(setAL);
		


		
		// The OK button reads Done; it is enabled only at the end of a run.
		m_ButtonOK.setText(RxText.L_DONE);
		PanelFactory.setDockedLookAndFeel(guipanel);
		m_ArtefactLevelNone.setForeground(Color.BLACK);
		m_ArtefactLevelLow.setForeground(Color.BLACK);
		m_ArtefactLevelMid.setForeground(Color.BLACK);
		m_ArtefactLevelHigh.setForeground(Color.BLACK);
		
		m_ProgressBarPct.setForeground(LAFConstants.TAB_BLUE);
		m_ProgressBarImages.setForeground(LAFConstants.TAB_BLUE);
		
		m_OutermostPanel.add(guipanel);

		m_StatusThread = new StatusThread();

		// Capture uses the large layout for the previews; artefact mode uses a short window and
		// styles the Apply button like the other plain buttons.
		if (!m_ArtefactElim)
		{
			this.setSize(new Dimension(1024,768));
		}
		else
		{
			this.setSize( new Dimension( 1024, 308 ) );			
			m_ArtefactLevelNone.setEnabled(false);
			PanelFactory.setDockedLookAndFeel(m_ArtefactElimButton);
			PanelFactory.createRoundShadedBorder(m_ArtefactElimButton);
			m_ArtefactElimButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		}

		// Line height used to scroll the status area: the scroll target sits at line count times
		// this height.
		Font font = this.getFont();
		if (font != null)
		{
			FontMetrics fm = this.getFontMetrics(font);
			m_TextHeight = fm.getHeight();
		}

		setLocationRelativeTo( m_FrameOwner );
	}

	private JLabel m_ImpressionDisclaimer;
	private JComboBox m_MaterialsCB;
	private boolean m_AINOSupported = false;
	
	/**
	 * Material calibrations, loaded lazily by getCalibs and shared with the combo box by index.
	 */
	LinkedList<MaterialCalib> m_Calibs = null;
	/**
	 * Returns the cached list when present. Otherwise it decodes impression_calibs.xml from the
	 * server with XMLDecoder; if that file is missing, unreadable or holds an empty list, four
	 * built-in demo materials are used instead. Either way the result is cached in m_Calibs, and a
	 * demo list is not saved until a material is added or removed.
	 */
	public LinkedList<MaterialCalib> getCalibs()
	{
		if (m_Calibs != null) return m_Calibs;
		LinkedList<MaterialCalib> list = new LinkedList<MaterialCalib>();
		ByteArrayInputStream inBStream = null;
		byte[] stream = null;
		try
		{
			stream = m_Module.m_BaseProxy.getSysFile("impression_calibs.xml");	
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
		if (stream != null)
		{
			try
			{
				inBStream = new ByteArrayInputStream(stream);
				XMLDecoder d = new XMLDecoder(new BufferedInputStream(inBStream));
				list = (LinkedList<MaterialCalib>)d.readObject();
				d.close();				
			}
			catch(Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
		if (list.size() > 0)
		{
			System.out.println("CBCTCaptureDlg:getCalibs:read calibs:"+list.size());
			m_Calibs = list;
			return list;
		}
		// no stored calibrations, use the demo materials
		MaterialCalib mc1 = new MaterialCalib();
		mc1.setMaterialName("DEMO_Heraeus Flexitime Monophase");
		mc1.setMaterialThreshold(1008.0);
		MaterialCalib mc2 = new MaterialCalib();
		mc2.setMaterialName("DEMO_Coltene Whaledent Affinis MonoBody");
		mc2.setMaterialThreshold(626.0);
		MaterialCalib mc3 = new MaterialCalib();
		mc3.setMaterialName("DEMO_Danville First Quarter Monophase");
		mc3.setMaterialThreshold(762.0);
		MaterialCalib mc4 = new MaterialCalib();
		mc4.setMaterialName("DEMO_Plaster Cast");
		mc4.setMaterialThreshold(2005.0);

		list.add(mc1);
		list.add(mc2);
		list.add(mc3);
		list.add(mc4);
		m_Calibs = list;
		return list;
	}
	
	/**
	 * Expects the new material at the end of list: its name is added to the combo box and
	 * selected, then the whole list is saved. An empty list makes getLast throw.
	 */
	public void updateCalibs(LinkedList<MaterialCalib> list)
	{
		m_Calibs = list;
		String newmat = new String(list.getLast().m_MaterialName);
		m_MaterialsCB.addItem(newmat);
		m_MaterialsCB.setSelectedItem(newmat);
		saveCalibs(list);
	}

	/**
	 * Serialises the list with XMLEncoder into memory and stores it as the system file that
	 * getCalibs reads; failures are only printed.
	 */
	private void saveCalibs(LinkedList<MaterialCalib> list)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLEncoder e = new XMLEncoder(new BufferedOutputStream(bos));
			e.writeObject(list);
			e.close();
			m_Module.m_BaseProxy.saveSysFile("impression_calibs.xml", bos.toByteArray());
		}
		catch(Exception ee)
		{
			System.out.println("CBCTCaptureDlg:Unable to save calibs:"+ee);
		}
	}

	/**
	 * Builds the threshold slider, its value label and the Apply button. Moving the slider
	 * rebuilds the controller's lookup table and paints every entry above the slider value red,
	 * marking which values lie above the threshold; at 3900, entries 3901 onward turn red.
	 */
	private JPanel createArtefactElimPanel()
	{

		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		panel.add(new JLabel(ResImg3D.L_CBCT_CAPTURE_THRESHOLD));
		m_ArtefactLabel = new JLabel();
		m_ArtefactSlider = new JSlider();

		m_ArtefactSlider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				int val = m_ArtefactSlider.getValue();
				m_ArtefactLabel.setText(Integer.toString(val));
				m_ArtefactCtrl.refreshLookupTable();
				int[] lut = m_ArtefactCtrl.getLookupTable();
				int red = Color.RED.getRGB();
				for (int n = 0; n < lut.length; n++)
				{
					if (n > val)
					{
						lut[n] = red;
					}
				}
				m_ArtefactCtrl.lookupTableChanged();
			}
		});
		// Re-reconstruction allows 0 because the constructor drives the slider to 0; plain
		// artefact elimination starts at 1000, and both share the maximum 8191.
		if(m_ArtefactCtrl.reReconstruct()){
			m_ArtefactSlider.setMinimum(0);
		}else{
			m_ArtefactSlider.setMinimum(1000);
		}
		m_ArtefactSlider.setMaximum(8191);

		m_ArtefactLabel.setText(Integer.toString(m_DefaultArtefactLevel));

		m_ArtefactSlider.setValue(m_DefaultArtefactLevel);
		panel.add( PanelFactory.createFillerX() );
		panel.add(m_ArtefactSlider);
		panel.add( PanelFactory.createFillerX() );
		panel.add(m_ArtefactLabel);
		panel.add( Box.createHorizontalGlue() );

		// Converts the slider value to a fraction of 32767, so 3900 gives about 0.119, and submits
		// it for m_DatasetID. Without a dataset ID it reports an error and cancels. Old
		// reconstruction PCs get a direct rereconstruction call. Newer ones get a queue job, with
		// artefact removal off and an explicit HU flag when re-reconstructing, which an
		// ArtefactUpdater thread then polls. A rejected queue entry re-enables the button and
		// cancels.
		AbstractAction action = new AbstractAction(RxText.L_APPLY)
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean artefact = true;
				double threshold = ((double) m_ArtefactSlider.getValue())/32767.0;
			     RxLogWriter.writeLogMsg("Re-reconstructing image with artefact level "+ threshold + "  " + m_DatasetID, true);
				m_ArtefactElimButton.setEnabled(false);
			      if(m_DatasetID == null){
				    String msg = ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID;
			        showMessageDlg(msg,JOptionPane.ERROR_MESSAGE);
			        CBCTCaptureDlg.this.onCancel();
			        return;
			      }else{
			    	  
					if (m_oldArtefactRemoval)
					{
				        RxLogWriter.writeLogMsg("Old Reconstruction PC SW");
						m_NORREVIA.rereconstruction( m_Host, m_Port, true, threshold, m_DatasetID);
					}
					else
					{
						// huset stays -1 for artefact removal; 1 or 0 carry the controller's HU
						// choice when re-reconstructing.
						int huset = -1;
						boolean artef = true;
						if (m_ArtefactCtrl.reReconstruct())
						{
							//re-reconstruct
							artef = false;							
							if (m_ArtefactCtrl.useHUCorrection())
							{
								huset = 1;
							}
							else
							{
								huset = 0;
							}
						}
						
						int res = m_NORREVIA.addToArtefactRemovalQueue(m_DatasetID, threshold, false, huset, artef);
						if(res < 0){
					        RxLogWriter.writeLogMsg("Failed to add to artefact removal queue: " + m_DatasetID);
						    String msg = ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_DATA;
					        showMessageDlg(msg,JOptionPane.ERROR_MESSAGE);
					        CBCTCaptureDlg.this.m_ArtefactElimButton.setEnabled(true);
				            CBCTCaptureDlg.this.onCancel();
					        return;
					        
					      }else{
					        RxLogWriter.writeLogMsg("added to artefact removal queue: " + m_DatasetID);
					        //start the thread for getting dataset
					        ArtefactUpdater au = new ArtefactUpdater(1);
					      }
					}
					
				}
				
				// The status line tells which of the two job kinds was started, and for
				// re-reconstruction whether HU correction is used.
				if (m_ArtefactCtrl.reReconstruct())
				{
					String msg = ResImg3D.MSG_FRAMESET_RECONSTRUCT
								+ "\n";
					addStatusString(msg);
					if (m_ArtefactCtrl.useHUCorrection())
					{
						addStatusString("Using HU Correction\n");
					}
					else
					{
						addStatusString("HU Correction Disabled\n");						
					}
				}
				else
				{
					String msg = ResImg3D.MSG_CBCT_CAPTURE_LONG_TIME
							+ "\n";
					addStatusString(msg);
				}
			}
		};
		m_ArtefactElimAction = action;
		m_ArtefactElimButton = new JButton( action );

		panel.add( m_ArtefactElimButton );
		return panel;

	}

	/**
	 * Polls the reconstruction PC for the queued job of m_DatasetID on its own thread. Every 300
	 * ms it checks the failed, finished, running and waiting lists, logging ids that belong to
	 * other jobs. A failed or finished match lowers the job count, and a finished match also loads
	 * the result through getVolume(true, 0). When the count reaches zero it enables OK on the
	 * event thread and, with auto close on, calls onOK.
	 */
	private class ArtefactUpdater implements Runnable{

			int m_MyJobCount;

		    private double m_LastValue = -1.0;
		    private long m_TimeStamp = 0;
		    private long m_StartTime = -1;
		    private double stepsum = 0;
		    private int stepsumcount = 0;


		      /**
		       * The thread is started inside the constructor, with the job count assigned before
		       * start(), so callers need not keep a reference.
		       */
		      public ArtefactUpdater(int num) {
			        Thread t = new Thread(this);
			        m_MyJobCount = num;
			        t.start();
			      }

		      /**
		       * Exceptions, interruption included, are logged and the loop goes on; only a
		       * matching failed or finished id lowers the count that ends it.
		       */
		      public void run(){

		          while(m_MyJobCount > 0){
		            try{
		              Thread.sleep(300);

			          //FAILED?
			          String[] failedIDs = m_NORREVIA.getFailedJobs();
			          if(failedIDs != null && failedIDs.length >= 1){
			            for(String id : failedIDs){
					      if(id.compareTo(m_DatasetID) == 0){
				            String failcode = m_NORREVIA.getFailString(id);
				        	error(0,"ID: " + id+ResImg3D.MSG_FAILED_CODE + " " + failcode);
				        	String[] tmp = { id };
				        	m_NORREVIA.removeFinishedJobs(tmp);
				        	m_MyJobCount--;
					      }else{
					        RxLogWriter.writeLogMsg("Not my id: " + id);
					      }
			            }
			          }

			          //SUCCESSFUL?
			          String[] successIDs = m_NORREVIA.getFinishedJobs();
			          if(successIDs != null && successIDs.length >= 1){
			            for(String id : successIDs){
					      if(id.compareTo(m_DatasetID) == 0){
				            RxLogWriter.writeLogMsg("ID: " + id + "Finished. Getting parameters and data...");
				            String[] tmp = { id };
				            m_NORREVIA.removeFinishedJobs(tmp);
				            m_MyJobCount--;
				            CBCTCaptureDlg.this.getVolume(true,0);
					      }else{
					        RxLogWriter.writeLogMsg("Not my id: " + id);
					      }
			            }

			          }

			          //RUNNING?
			          String[] runningIDs = m_NORREVIA.getCurrentArtefactRemovalJob();
			          if(runningIDs != null && runningIDs.length >= 1){
			            for(String id : runningIDs){
					      if(id.compareTo(m_DatasetID) == 0){
					        String[]tmp = { id };
					        double[] progress = m_NORREVIA.getProgressOfArtefactRemovalJob(tmp);
					        if(progress != null && progress.length >= 1){
							  updateProgress(progress[0]);
					        }
					      }else{
					        RxLogWriter.writeLogMsg("Not my id: " + id);
					      }
			            }
			          }

			          //WAIT?
			          String[] waitingIDs = m_NORREVIA.getWaitingArtefactRemovalJobList();
			          if(waitingIDs != null && waitingIDs.length >= 1){
			            for(String id : waitingIDs){
					      if(id.compareTo(m_DatasetID) == 0){
			            	CBCTCaptureDlg.this.addStatusString(ResImg3D.MSG_REQUISTED_DATASET + " " + id + " " + ResImg3D.MSG_STILL_WAITING_TO_GET_EXECUTED);
					      }else{
					        RxLogWriter.writeLogMsg("Not my id: " + id);
					      }
			            }
			          }


		            }catch (InterruptedException e){
		            	RxLogWriter.writeLogMsg("Artefact Removal Interrupted");
		            }catch (Throwable e){
		            	RxLogWriter.writeLogMsg("Artefact Removal Problem " + e);
		            	e.printStackTrace(System.out);
		            }
		          }//while end


		          EventQueue.invokeLater(new Runnable()
		          {
		        	  public void run(){
		        		  m_StatusArea.setBackground(Color.WHITE);
		        		  m_ButtonOK.setEnabled(true);

		        		  if(m_AutoCloseCB.isVisible()
		        				  && m_AutoCloseCB.isSelected()){
		        			  onOK();
		        		  }
		        	  }
		          });
		       }

			    /**
			     * Maps a 0..100 job percentage onto the two 0..500 bars. Up to 95, the images bar
			     * gets value*5*100/95, so 50 gives 263; above 95, the percentage bar gets
			     * (value-95)*100, so 97.5 gives 250. The time estimate treats value*5 as steps
			     * done out of 500 and starts only from the second call, once m_LastValue is set.
			     */
			    public void updateProgress(double value){

		    	  if(value > 95){
		                m_ProgressBarPct.setValue((int)((value-95.0)*100.0));
		    	  }else{
		    		  m_ProgressBarImages.setValue( (int)(  (value*5.0) * (100.0/95.0) ) );
		    	  }

		    	  try{
						if(m_StartTime < 0){
							m_StartTime = System.currentTimeMillis();
						}
						if(m_LastValue >= 0) {
							long timesincestart = System.currentTimeMillis() - m_StartTime;
							long timesincelast = System.currentTimeMillis() - m_TimeStamp;
							// Remaining time is steps left times the average time per step so far:
							// 40 after 60 s gives 200 steps done at 300 ms each and 300 left, so
							// 90 000 ms remain.
							int stepsleft = 500 - (int)(value * 5.0);
							int stepsdone = (int)(value * 5.0);

							double steptime3 = 1.0;
							if(stepsdone > 0){
								steptime3 = ((double) timesincestart) / ((double)stepsdone);
							}

							int timedone = (int) timesincestart;
							int timeleftsum = (int) (stepsleft * steptime3);

							String str = null;
							if ( stepsleft < 3 )
							{
								str = ResImg3D.MSG_TIME_ELAPSET + "  " + CBCTCaptureDlg.formatMedTime(timedone) + "\n"; 
							}
							else
							{
								str = ResImg3D.MSG_TIME_ELAPSET + "  " + CBCTCaptureDlg.formatMedTime(timedone) + "  " + ResImg3D.MSG_REMAINING + "  " + CBCTCaptureDlg.formatMedTime(timeleftsum) + "\n"; 
							}							

							m_LastMsg = str;
							m_TimeRemaining.setText(str);

							int rows = m_StatusArea.getLineCount();
							Rectangle rect = new Rectangle( 1, rows * m_TextHeight, 1, 1 );
							m_StatusArea.scrollRectToVisible( rect);
						}
					}catch (Exception e){
						e.printStackTrace(System.out);
					}

			      if(value != m_LastValue){
			        m_LastValue = value;
			        m_TimeStamp = System.currentTimeMillis();
			      }
			    }
	    }


	/**
	 * Downsamples an 8-bit image of row width ow by averaging each b x b block into one pixel of a
	 * bw x bh result. For b = 2 and ow = 4, output pixel (0,0) is the truncated mean of input
	 * indices 0, 1, 4 and 5. The input must hold at least b*bh rows of ow bytes; bytes are read as
	 * unsigned.
	 */
	public byte[] doBinning(byte[] data, int ow, int bw, int bh, int b)
	{
		int value = 0;
		byte[] binned = new byte[bw * bh];
		for (int i = 0; i < bh; i++)
		{
			for (int j = 0; j < bw; j++)
			{
				value = 0;
				for (int k = 0; k < b; k++)
				{
					for (int l = 0; l < b; l++)
					{
						value += (data[((b * i + k) * ow + (b * j + l))] & 0xff);
					}
				}
				binned[(i * bw + j)] = ((byte) ((value / ((b * b)) & 0xff)));
			}
		}
		return binned;
	}

	/**
	 * Shows a 16-bit image in the left (0) or right (1) preview. Type 1 marks a 2D image, whose
	 * pixels are copied into a TYPE_USHORT_GRAY BufferedImage and stored through save2DImageToDB;
	 * type 0 is only logged.
	 */
	public void setImage(int imageNumber, int width, int height, short[] data,
			int type)
	{
		switch (imageNumber)
		{
			case 0:
			{
				m_PreviewPanelLeft.setImage(data, width, height);
				break;
			}
			case 1:
			{
				m_PreviewPanelRight.setImage(data, width, height);
				break;
			}
		}
		if (type == 1)
		{
			// 2D image: save it to the database
			try
			{
				System.out.println("CBCTCaptureDlg:setImage:type 1");
				// data must hold at least width*height samples, since exactly that many are copied
				// into the raster.
				BufferedImage bimg = new BufferedImage(width,height,BufferedImage.TYPE_USHORT_GRAY);
				WritableRaster raster = bimg.getRaster(); 
				DataBuffer buffer = raster.getDataBuffer(); 
				short[] arr = ((DataBufferUShort)buffer).getData();
				System.arraycopy(data, 0, arr, 0, width*height);
				save2DImageToDB(bimg);
	
			}
			catch(Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
		else if (type == 0)
		{
		    System.out.println("CBCTCaptureDlg:setImage:type 0");
		}
		
	}
	/**
	 * Shows the stored frame at the scroll bar position in the right panel; a position past the
	 * array or a frame not yet received leaves the previous image.
	 */
	public void onPreviewScrolled()
	{
		if (m_scanImages != null)
		{
			int index = m_PreviewScrollBar.getValue();
			if (index < m_scanImages.length)
			{
				if (m_scanImages[index] != null)
				{
					try
					{
						m_PreviewPanelRight.setImage(m_scanImages[index],m_previewWidth,m_previewHeight);						
					}
					catch(Exception ex)
					{
						ex.printStackTrace(System.out);
					}
				}
			}
		}
		repaint();
	}
	/**
	 * Receives preview frames during the scan unless frame preview is off. Frame 0 starts a
	 * session: it allocates one slot per frame the connection reports, records the size and locks
	 * the option controls. Each frame is stored and shown on the left, and it extends the right
	 * scroll bar and moves it to the middle, so frame 301 sets maximum 301 and value 151.
	 */
	public void setScanImage(int imageNumber, int width, int height, byte[] data)
	{
		if (!m_FramePreview) return;
		if (imageNumber == 0)
		{
			// Frames after 0 index into this array, so frame 0 has to arrive first.
			m_scanImages = new byte[m_NORREVIA.getNumberOfFrames()][];
			m_previewWidth = width;
			m_previewHeight = height;
			m_HUCorrectionCB.setEnabled(false);
			m_NoiseFilterCB.setEnabled(false);
			m_ArtefactLevelNone.setEnabled(false);
			m_ArtefactLevelLow.setEnabled(false);
			m_ArtefactLevelMid.setEnabled(false);
			m_ArtefactLevelHigh.setEnabled(false);
		}
		if (imageNumber < m_scanImages.length)
		{
			m_scanImages[imageNumber] = data;
			m_PreviewScrollBar.setMaximum(imageNumber);
			if (imageNumber > 0)
			{
				m_PreviewScrollBar.setValue((int)((double)imageNumber/2.0+0.5));				
			}
		}
		try
		{
            m_PreviewPanelLeft.setImage(data,width,height);
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
		setLocationRelativeTo(m_FrameOwner);
	}
	/**
	 * Routes a packed int colour image to the left (0) or right (1) preview; other numbers are
	 * ignored.
	 */
	public void setColorImage(int imageNumber, int width, int height, int[] data)
	{
		switch (imageNumber)
		{
			case 0:
			{
				m_PreviewPanelLeft.setColorImage(data, width, height);
				break;
			}
			case 1:
			{
				m_PreviewPanelRight.setColorImage(data, width, height);
				break;
			}
		}
	}
	/**
	 * Plays the stored preview frames back and forth on the left panel once reconstruction begins;
	 * statusChanged starts it. It idles in 100 ms steps until the frame array exists, shows the
	 * right panel's frame once, then sweeps forward and backward at 10 ms per frame. It stops when
	 * m_NORREVIA becomes null or m_FrameShowStopped is set, and ignores interruptions during
	 * sleep.
	 */
	public class FrameShow extends Thread
	{
		boolean first = true;
		public void run()
		{
			setPriority(Thread.MAX_PRIORITY);

			while (m_NORREVIA != null && !m_FrameShowStopped)
			{
				try
				{
					if (m_scanImages == null)
					{
						try
						{
							sleep(100);							
						}
						catch(InterruptedException e)
						{
							
						}
						continue;
					}
					if (first)
					{
						first = false;
						onPreviewScrolled();
					}
					for (int i=0; i < m_scanImages.length; i++)
					{
						if (m_scanImages[i] != null)
						{
							m_PreviewPanelLeft.setImage(m_scanImages[i],m_previewWidth,m_previewHeight);
						}
						try
						{
							sleep(10);							
						}
						catch(InterruptedException e)
						{
						}
					}
					for (int i=m_scanImages.length-1; i >= 0; i--)
					{
						if (m_scanImages[i] != null)
						{
							m_PreviewPanelLeft.setImage(m_scanImages[i],m_previewWidth,m_previewHeight);
						}
						try
						{
							sleep(10);							
						}
						catch(InterruptedException e)
						{
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace(System.out);
				}
			}
		}
	}
	/**
	 * Callback for every status from the connection; stitching info is refreshed on each call.
	 * volumeReady saves volume value through getVolume and marks it in m_savedIdx. TotalVolumes,
	 * CurrentVolume and ExposureProgramNumber update session state. A Reconstruction general
	 * status starts one FrameShow when preview is on, and a ReadyPressed status locks the HU and
	 * aino checkboxes. Each status is then handed to the shared StatusThread for display.
	 */
	public void statusChanged(PmCBCTStatus.StatusType statusType, int value)
	{
		m_stitchingInfos = m_NORREVIA.getStitshingInfos();

		if ( statusType == PmCBCTStatus.StatusType.volumeReady )
		{
			m_stitchingInfos = m_NORREVIA.getStitshingInfos();
			getVolume(false, value);
			m_savedVolumes++;
			// If volumeReady comes before TotalVolumes, four slots are used.
			if (m_savedIdx == null) m_savedIdx = new boolean[4];
			m_savedIdx[value] = true;
			
		}
		else if ( statusType == PmCBCTStatus.StatusType.TotalVolumes )
		{
			m_totalVolumes = value;
		    if (m_savedIdx == null) m_savedIdx = new boolean[m_totalVolumes];

		}		
		else if ( statusType == PmCBCTStatus.StatusType.CurrentVolume )
		{
			m_currentVolume = value;
		}		
		else if (statusType == PmCBCTStatus.StatusType.ExposureProgramNumber )
		{
			m_exposureProgram = value;		
			
		}
		else if (statusType == PmCBCTStatus.StatusType.GeneralStatus)
		{
			if (value == PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal())
			{
				if ((m_FrameShow == null) && (m_FramePreview))
				{
					m_FrameShow = new FrameShow();
					m_FrameShow.start();
				}
			}
		}
		else if (statusType == PmCBCTStatus.StatusType.ProMaxStatus)
		{
			if (value == PmCBCTStatus.ProMaxStatusValue.ReadyPressed.ordinal())
			{
				System.out.println("CBCTCaptureDlg:statusChanged:ready pressed, disabling HU Correction CheckBox");
				m_HUCorrectionCB.setEnabled(false);
				m_NoiseFilterCB.setEnabled(false);
			}
		}
		// The same StatusThread object is posted each time, so a run shows the values from the
		// latest setStatus call at the moment it executes.
		if (m_StatusThread != null)
		{
			m_StatusThread.setStatus(statusType, value);
			EventQueue.invokeLater(m_StatusThread);
		}
	}

	/**
	 * Shows the help text in a blocking dialog on the event thread; a call from another thread
	 * waits until the user closes it.
	 */
	public void userActionNeededToProceed(int code, String optionalHelpString)
	{
		final String msg = optionalHelpString;
		if (!EventQueue.isDispatchThread())
		{
			try
			{
				EventQueue.invokeAndWait(new Runnable()
				{
					public void run()
					{
						showMessageDlg(msg,-1);
					}
				});
			}
			catch (Throwable ignored)
			{
				ignored.printStackTrace(System.out);
			}
		}
		else
		{
			showMessageDlg(msg,-1);
		}
	}

	/**
	 * Handles a failed run: logs and shows the message, restores the artefact controller's lookup
	 * table, sets return value 2, stops frame playback and disposes the dialog. Both thread
	 * branches show the dialog straight from the calling thread.
	 */
	public void error(int code, String optionalString)
	{
		final String msg = optionalString;
		RxLogWriter.writeLogMsg("\nFailed to capture CBVT image  ", true);
		RxLogWriter.writeLogMsg(msg, true);

		if (!EventQueue.isDispatchThread())
		{
			showMessageDlg(msg,JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			//modal dialog in this thread
			showMessageDlg(msg,JOptionPane.ERROR_MESSAGE);
		}

		if (m_ArtefactCtrl != null)
		{
			m_ArtefactCtrl.refreshLookupTable();
			m_ArtefactCtrl.lookupTableChanged();
		}
		m_ReturnValue = 2;
		m_FrameShowStopped = true;
		this.dispose();
	}

	/**
	 * End-of-run callback. For a 2D image saved earlier, parameter 107 from the connection
	 * replaces any existing 107 entries on that image and is written with updateImageParam;
	 * m_Saved2DImage is then cleared. Otherwise, when at most one volume was announced and none
	 * came through volumeReady, the run is saved through saveImageToDB, completion is reported and
	 * impression runs go to handleImpression. Other sessions save only when fewer volumes arrived
	 * than were announced. Finally OK is enabled, and auto close calls onOK.
	 */
	public void done()
	{
		if (m_NORREVIA.wasIt2DImage())
		{
			m_NORREVIA.writeLogMessage("CBCTCaptureDlg: 2D image finished");
			if (m_Saved2DImage != null)
			{
				// Only a 2D image with a positive image ID gets its parameter updated in the
				// database.
				if (m_Saved2DImage.getCImage().getImageID() > 0)
				{
					LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
					LinkedList<P3DParam> apiparams = m_NORREVIA.getP3DParams();
				    if (apiparams != null && !apiparams.isEmpty())
				    {
				        for(P3DParam apiparam:apiparams)
				        {
				        	// DAP value
				        	if (apiparam.paramTag == 107)
				        	{
					            ImageParam param = new ImageParam();
					            param.setParamNumber(apiparam.paramTag);
					            if (apiparam.stringValue == null)
					            {
					            	System.out.println("CBCTCaptureDlg:done:got DAP parameter from NORREVIA:"+apiparam.doubleValue);
					                param.setDoubleValue(apiparam.doubleValue);
					            }
					            else
					            {
					                param.setStringValue(apiparam.stringValue);
					            }
					            imageParams.add(param);
				        	}
				        }
				    }
				    if (!imageParams.isEmpty())
			        {
			        	System.out.println("CBCTCaptureDlg:done:adding DAP parameter to previously saved image:"+m_Saved2DImage.getCImage().getImageID()+":"+imageParams.getFirst().getDoubleValue()+":"+imageParams.size());
			            try
			            {
			                LinkedList<ImageParam> parms = m_Saved2DImage.getCImage().getImageParams();
			                LinkedList<ImageParam> daps = new LinkedList<ImageParam>();
			                for (ImageParam existing:parms)
			                {
			                	if (existing.getParamNumber() == 107)
			                	{
			                		daps.add(existing);
			                	}
			                }	
			                if (!daps.isEmpty())
			                {
			                	System.out.println("CBCTCaptureDlg:done:removing old DAP parameters:"+daps.size());
			                	parms.removeAll(daps);
			                	
			                }
			                // Only the first collected parameter is tagged with the image ID and
			                // sent to updateImageParam; the list also goes into the image's
			                // in-memory parameters.
			                imageParams.getFirst().setImageID(m_Saved2DImage.getCImage().getImageID());
			                parms.addAll(imageParams);
			                m_Saved2DImage.getCImage().setImageParams(parms);
							m_ImagingProxy.updateImageParam(imageParams.getFirst());
			            }
			            catch (Exception ex)
			            {
			                ex.printStackTrace(System.out);
			            }
			        }
				}
			}
		}
		if (m_Saved2DImage != null)
		{
			// we just got a 2D DAP value...
			m_Saved2DImage = null;
		}
		else
		{
			if (m_totalVolumes <= 1 && m_savedVolumes <= 0)
			{
				String msg = ResImg3D.MSG_CBCT_CAPTURE_DATA_DOWNLOADED
						+ "\n";
				addStatusString(msg);
				m_NORREVIA.writeLogMessage(msg);
				long time2 = System.currentTimeMillis();
				m_ButtonCancel.setEnabled(false);
				if (!EventQueue.isDispatchThread())
				{
					try
					{
						EventQueue.invokeAndWait(new Runnable()
						{
							public void run()
							{
								m_ButtonCancel.setEnabled(false);
							}
						});
					}
					catch (Throwable ignored)
					{
	
					}
				}
				// In artefact elimination the older reconstruction for the same dataset ID is
				// requested before saving.
				if (m_ArtefactElim) m_NORREVIA.getolderReconstruction(m_Host, m_Port, m_DatasetID);
				saveImageToDB();
				long time3 = System.currentTimeMillis();
				long elapsed_1 = (int) (time2 - m_StartTime);
				long elapsed_2 = (int) (time3 - time2);
				
				msg = "\n" + RxText.L_DONE.toUpperCase() + "\n";
				addStatusString(msg);
				if (m_ImpressionMode)
				{
					handleImpression();
				}
			}
			else
			{
				m_NORREVIA.writeLogMessage("m_exposureProgram = "
						+ m_exposureProgram + "m_totalVolumes = "
						+ m_totalVolumes);
					if (m_savedVolumes < m_totalVolumes)
					{
						saveImageToDB();
					}
			}
		}
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				m_StatusArea.setBackground(Color.WHITE);
				m_ButtonOK.setEnabled(true);

				if (m_AutoCloseCB.isVisible()
						&& m_AutoCloseCB.isSelected())
				{
					CBCTCaptureDlg.this.onOK();
				}
			}
		});
		
		return;
	}
	/**
	 * Decides from the exposure program and announced volume count whether a surface scan ends the
	 * session: programs 200, 210 and 220 to 224 need at least two volumes, 201, 203, 206, 225 and
	 * 226 need three, 202 needs four, and any other program gives false.
	 */
	public boolean isProFacePartOfTheSession(){
		// multi volume programs, the ProFace image is the last image in the session
		switch (m_exposureProgram)
		{
		case 200:
		case 210:
		case 220:
		case 221:
		case 222:
		case 223:
		case 224:
			if ( m_totalVolumes >= 2 )
			{
				return true;
			}
			return false;
		case 201:
		case 203:
		case 206:
		case 225:
		case 226:
			if ( m_totalVolumes >= 3 )
			{
				return true;
			}
			return false;
		case 202:
			if ( m_totalVolumes >= 4 )
			{
				return true;
			}
			return false;
		default:
			return false;
		}
		
	}

	
	/**
	 * Builds and saves one volume: entry index of a stitched session when artefact is false, or
	 * the artefact removal result for m_DatasetID when true. Parameters are copied from the
	 * connection with some tags filtered out. Dimensions come from tags 612 to 614, 501 each when
	 * missing, and voxel size from tag 611, and the image is inserted through the module. For a
	 * stitching entry holding a surface scan, the scan is saved and linked by overlay to the
	 * previous volume, at once or when that volume arrives.
	 */
	private void getVolume( boolean artefact, int index)
	{
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
		if (m_CUser != null) 
		{
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setOperatorID(m_CUser.getPersonID());

		}

		imageInfo.setImageType(5); //volume type
		imageInfo.setImageSubType(1); //ima format - set dicom so far
		imageInfo.setBitDepth(16);
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(1); // acqusired from 3d modality

		boolean ainoUsed = false;

		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		LinkedList<P3DParam> apiparams;
		if (!artefact) apiparams = m_NORREVIA.getParams(m_stitchingInfos[index].id(),true);
		else apiparams = m_NORREVIA.getParams(m_DatasetID,false);
		String recPCVersion = "1.0.0.0";
		int x = 501;
		int y = 501;
		int z = 501;
		boolean cuon = false;
		boolean fullskull = false;
	    if (apiparams != null && !apiparams.isEmpty())
	    {
	        for (P3DParam apiparam:apiparams)
	        {
	        	// Tag 107 is left out in plain artefact elimination, and tag 606 whenever the
	        	// controller re-reconstructs.
	        	if (m_ArtefactElim && (m_ArtefactCtrl.reReconstruct()) == false && apiparam.paramTag == 107) continue;
	        	if (m_ArtefactCtrl != null)
	        	{
		        	if ((m_ArtefactCtrl.reReconstruct()) == true && apiparam.paramTag == 606) continue;
	        	}

	            ImageParam param = new ImageParam();
	            param.setParamNumber(apiparam.paramTag);

	            // Some tags also set local state: 121 gives the version string, 619, 1000 and 636
	            // set flags (636 above zero later sets attribute 613), 611 becomes the pixel size
	            // times 1000 rounded, so 0.2 gives 200, and 612 to 614 give the dimensions. Each
	            // tag that passes the filters is still copied into imageParams.
	            if (apiparam.paramTag == 121) //Reconstruction SW version
	            	recPCVersion = apiparam.stringValue;
	            else if (apiparam.paramTag == 619)
	            {
	            	if (apiparam.doubleValue > 0.0) cuon = true;
	            }
	                
	            else if (apiparam.paramTag == 1000)
	            {
	            	int prog = (int)apiparam.doubleValue;
	            	if (prog == 211) fullskull = true;
	            }
	             
	            else if (apiparam.paramTag == 611) //Actual voxel size
	                imageInfo.setPixelSize((int)((apiparam.doubleValue*1000.0)+0.5));
	            
	            else if (apiparam.paramTag == 612) //Volume size (X)
	            	x = (int)apiparam.doubleValue;
	            
	            else if (apiparam.paramTag == 613) //Volume size (Y)
	            	y = (int)apiparam.doubleValue;
	            
	            else if (apiparam.paramTag == 614) //Volume size (Z)
	            	z = (int)apiparam.doubleValue;
	        	else if (apiparam.paramTag == 636)
	        	{
	        		if (apiparam.doubleValue > 0.0) ainoUsed = true;
	        	}
	            if ( apiparam.stringValue == null )
	            {
	                param.setDoubleValue(apiparam.doubleValue);
	            }
	            else
	            {
	                param.setStringValue(apiparam.stringValue);
	            }
	            imageParams.add(param);
	        }
	    }

		RawImage rawImage = null;
		
	    // Parameter 106 is appended as 100.0 for each volume; save2DImageToDB stores magnification
	    // times 100 under the same number.
	    ImageParam param = new ImageParam();
	    param.setParamNumber(106);
	    param.setDoubleValue(100.0);
	    imageParams.add(param);	    
        // Data comes as a 2D slice array when available, otherwise as one flat array; a stitching
        // entry without 3D data leaves rawImage null and saves no volume.
        if (!artefact)
        {
        	if(m_stitchingInfos[index].contains3D())
        	{
            	short[][] data2D = m_NORREVIA.getData2D(m_stitchingInfos[index].id(),true);
                if (data2D == null) rawImage = new RawImage(x, y, z, m_NORREVIA.getData(m_stitchingInfos[index].id(),true), null);
                else
                {
                    rawImage = new RawImage(x, y, z, data2D, null);
                    data2D = null;
                }
            }
        }
        else
        {
        	short[][] data2D = m_NORREVIA.getData2D(m_DatasetID,false);
            if (data2D == null) rawImage = new RawImage(x, y, z, m_NORREVIA.getData(m_DatasetID,false), null);
            else
            {
                rawImage = new RawImage(x, y, z, data2D, null);
                data2D = null;
            }
        }
		
		String[] tokens = null;
		int major = 1;
		int minor = 0;
		
		if (recPCVersion != null)
		{
		     tokens = recPCVersion.split( "[.]" );
		
		    if ((tokens != null) && (tokens.length >= 2))
		    {
		        major = new Integer( tokens[ 0 ] );
		        minor = new Integer( tokens[ 1 ] );
		    }
		}

		try
		{
		    if (artefact || m_stitchingInfos[index].contains3D())
		    {
				CStudy cstudy = null;
				boolean returnData = false;
				CImage cimage = new CImage(imageInfo, null);
				cimage.setRawImage(rawImage);
				cimage.setImageParams(imageParams);
		
				if (m_CUser != null) cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
				// Volumes of a session that includes a surface scan get the surface-scan overlay
				// type.
				if (isProFacePartOfTheSession())
				{
					cimage.replaceAttribute(CImage.AT_OVERLAY_TYPE, CImage.SURFACE_SCAN_OVERLAY);
				}
		
				if (ainoUsed) cimage.replaceAttribute(613, 1);
				if (m_WorklistEntry != null)
				{
					cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, m_WorklistEntry.getStudyInstanceUID());
					cimage.replaceAttribute(CImage.AT_ACCESSION_NUMBER, m_WorklistEntry.getAccessionNumber());
					cimage.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, m_WorklistEntry.getReferringPhysiciansName());
					cimage.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, m_WorklistEntry.getPerformingPhysiciansName());
					cimage.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, m_WorklistEntry.getRequestingPhysiciansName());
					if ( m_WorklistEntry.getStudyDescription() != null )
					{
						cimage.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, m_WorklistEntry.getStudyDescription());
					}
					if ( m_WorklistEntry.getProviderID() != null )
					{
						cimage.replaceAttribute(CImage.AT_PROVIDER_ID, m_WorklistEntry.getProviderID());
					}
					if ( m_WorklistEntry.getScannerID() != null )
					{
						cimage.replaceAttribute(CImage.AT_SCANNER_ID, m_WorklistEntry.getScannerID());
					}
					if ( m_WorklistEntry.getClinicID() != null )
					{
						cimage.replaceAttribute(CImage.AT_CLINIC_ID, m_WorklistEntry.getClinicID());
					}
				}
		
				//
				// create image into database
				String msg = null;
		
				// Without an imaging proxy the image is not inserted; the unsaved CImage is kept
				// and the status says it will be saved after OK.
				if (m_ImagingProxy != null)
				{
					msg = ResImg3D.MSG_CBCT_CAPTURE_SAVING + "\n";
					addStatusString(msg);
					m_SavedImage = m_Module.insertImage(cimage);
				}
				else
				{
					msg = "\n" + ResImg3D.MSG_CBCT_CAPTURE_SAVE_AFTER_OK
					+ "\n";
					addStatusString(msg);
					m_SavedImage = cimage;
				}
		
				m_SavedImage.setRawImage(rawImage);
				m_SavedImages.add(m_SavedImage);
		
				if (m_ImagingProxy != null)
				{
					msg = ResImg3D.MSG_CBCT_CAPTURE_SAVED + "\n";
					addStatusString(msg);
				}
		
				// Free memory
				rawImage = null;
				cimage = null;
				System.gc();
			}
            // The surface-scan part of a stitching entry is handled after its volume, if any, and
            // releases the connection's data afterwards.
            if (!artefact && m_stitchingInfos[index].containsProFace())
            {
	        	m_NORREVIA.writeLogMessage("call createProFaceImage()");
	
			    boolean saveOverlay = false;
			    int imageIDofCBCT = 0;
			    // An overlay can be made now only when a volume was already saved and the previous
			    // index is marked in m_savedIdx; the target is normally the last saved image.
			    if ((m_SavedImages != null) && (m_SavedImages.size() > 0)
			    	&& (index > 0) && (m_savedIdx[index-1]))
			    {
			    	System.out.println("Save Overlay now");
			    	saveOverlay = true;
			    	imageIDofCBCT = m_SavedImages.getLast().getImageID();			    	
			    	// With more than two stitching entries, the last saved image may not belong to
			    	// the previous entry, so the saved list is searched for the image whose string
			    	// parameter 605 equals that entry's id.
			    	if ( (index > 0) && (m_stitchingInfos.length > 2) && (m_stitchingInfos[index-1].id().compareTo(m_SavedImages.getLast().getStringParam(605)) != 0) )
			    	{
			    		System.out.println("Map overlay to the correct image");
			    		String correctID = m_stitchingInfos[index-1].id();
			            for(Iterator<CImage> iter = m_SavedImages.iterator();iter.hasNext();)
			            {
			            	CImage c = iter.next();
			            	if (c.getStringParam(605).compareTo(correctID) == 0)
			            	{
						    	imageIDofCBCT = c.getImageID();
			            		break;
			            	}
			            }
			    	}
			    }
			    else
			    {
			    	// If the previous volume has not arrived yet, the index is remembered, and the
			    	// overlay is made when that volume is saved.
			    	if ((index > 0) && (m_savedIdx[index-1] == false))
			    	{
				    	System.out.println("Save Overlay later");
				    	m_addOverlayLater = index;
			    	}
			    }
			    
                m_SavedImage = createProFaceImage( saveOverlay, imageIDofCBCT, imageParams, m_stitchingInfos[index].id() );
        		m_SavedImages.add(m_SavedImage);
                m_NORREVIA.releaseData();
            }
            else if (!artefact && m_addOverlayLater >= 0)
            {
            	// Runs when the volume just before the remembered surface-scan index is saved: the
            	// overlay uses the stored surface-scan image and its offset matrix, converted to
            	// Euler angles when present.
            	if (index == (m_addOverlayLater-1))
            	{
			    	System.out.println("Now is Later, Add Overlay");
			    	System.out.println("cbvt idx = "+index+", ProFace idx = "+m_addOverlayLater);		    		
			        m_addOverlayLater = -1;

			        int imageIDofCBCT = m_SavedImages.getLast().getImageID();
			        {
			            int imageIDofProFaceImage = m_savedProFaceCImage.getImageID();
			            Matrix4d offset = null;
			            Vector3d eulerAngles = new Vector3d();
		                byte[] profaceData = m_savedProFaceCImage.getSurfaceScanImage();
		                ProFaceImageReader pfir = new ProFaceImageReader(profaceData);                         
		                ProFaceImage	pfi = pfir.getProFaceImage();
	                    offset = pfi.getOffset();
	                    if (offset != null)
	                    {
		                    MatrixOp.getEulerAngles(offset, eulerAngles);
	                    }
			            Overlay overlay = createDefaultProfaceOverlay( imageIDofCBCT,imageIDofProFaceImage,m_CUser.getPersonID(), offset, eulerAngles);
			            try
			            {
			            m_ImagingProxy.insertOverlay(overlay);
			            }
			            catch(Exception e)
			            {
			            	e.printStackTrace();
			            	RxLogWriter.writeLogMsg("CBCTCaptureDlg:createProFaceImage() - Failed to create ProFace overlay", e);
	                		RxLogWriter.writeAllStackTraces();		                	
			            }
			        }
            	}
            }
		} 
        catch (Throwable e)
        {
			// Any failure while saving shows an error on the event thread and abandons the rest of
			// this volume.
			e.printStackTrace(System.out);
			
			final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;

			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					showMessageDlg(msg,JOptionPane.ERROR_MESSAGE);
				}
			});
			return;
		}

	}
	
	/**
	 * Starts false and becomes true after the first 2D save; process2DImage receives its negation,
	 * so only the first call in this dialog passes true there.
	 */
	private boolean m_First2DImageSaved = false;
	/**
	 * The last 2D image stored by save2DImageToDB; done() adds parameter 107 to it and then sets
	 * this back to null.
	 */
	CDecodedImage m_Saved2DImage = null;
	/**
	 * Stores a 2D image captured during the session. All connection parameters are copied,
	 * parameter 106 is replaced by the connection's magnification times 100, and pixel size comes
	 * from getPixelSize. The 16-bit samples are divided by 16 in place, so 65535 becomes 4095 and
	 * 4096 becomes 256. The image then goes to the module's process2DImage as a one-element list.
	 */
	private void save2DImageToDB(BufferedImage image)
	{
		m_NORREVIA.writeLogMessage("save2DImageToDB");
	
		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		LinkedList<P3DParam> apiparams = m_NORREVIA.getP3DParams();
	    if (apiparams != null && !apiparams.isEmpty())
	    {
	        for (P3DParam apiparam:apiparams)
	        {
	            ImageParam param = new ImageParam();
	            param.setParamNumber(apiparam.paramTag);
	            if (apiparam.stringValue == null)
	            {
	                param.setDoubleValue(apiparam.doubleValue);
	            }
	            else
	            {
	                param.setStringValue(apiparam.stringValue);
	            }
	            imageParams.add(param);
	        }
	    }		
	    ImageInfo imageInfo = null;
	    imageInfo = new ImageInfo();
	    imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
	    if (m_CUser != null)
	    {
		imageInfo.setUpdatedBy(m_CUser.getPersonID());
		imageInfo.setOperatorID(m_CUser.getPersonID());
	    }
	    imageInfo.setImageType(5); //volume type
	    imageInfo.setImageSubType(2);
	    imageInfo.setBitDepth(16);
	    imageInfo.setImageFormat("png");
	    imageInfo.setImageSource(1); // acqusired from 3d modality
	    //Actual pixel size
	    imageInfo.setPixelSize((int)m_NORREVIA.getPixelSize());
	    
	    ImageParam rem = null;
	    for(ImageParam p:imageParams)
	    {
	    	if (p.getParamNumber() == 106)
	    	{
		    	System.out.println("CBCTCaptureDlg:remove magnification:"+p.getDoubleValue());
	    		rem = p;
	    		break;
	    	}
	    }
	    if (rem != null) imageParams.remove(rem);
	    ImageParam param = new ImageParam();
	    param.setParamNumber(106);
	    param.setDoubleValue(m_NORREVIA.getMagnification()*100.0);
	    imageParams.add(param);
    	System.out.println("CBCTCaptureDlg:magnification:"+m_NORREVIA.getMagnification()*100.0);
	    // here we clip the image up to 12 bit
	    if (image.getRaster().getDataBuffer() instanceof DataBufferUShort)
	    {
	    	short[] data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
	    	for (int i=0;i < data.length; i++)
	    	{
	    		int v = data[i] & 0xffff;
	    		v /= 16;
	    		data[i] = (short)(v);
	    	}
	    }

	    CDecodedImage cdimage = new CDecodedImage(imageInfo,null);
	    cdimage.getCImage().setImageParams(imageParams);
	    cdimage.setImage(image,false);
	    
	    LinkedList<CDecodedImage> cdis = new LinkedList<CDecodedImage>();
	    cdis.add(cdimage);
	    m_Module.process2DImage(cdis, true, null, false, false, !m_First2DImageSaved);
	    m_First2DImageSaved = true;
	    m_Saved2DImage = cdimage;
	}
	/**
	 * Saves the result of a whole run from the connection's current data, copying parameters with
	 * the same tag filters as getVolume. Tag 620 equal to 1 means only a surface scan exists,
	 * which is saved and linked to the last saved image if any. Otherwise a volume is built, with
	 * no voxel data in impression mode. It is inserted unless in impression mode or with no proxy,
	 * optionally followed by a surface scan overlaid on it, and added to the MPPS series.
	 */
	private void saveImageToDB()
	{
		ImageInfo imageInfo = null;
		RawImage rawImage = null;
		boolean cuon = false;
		boolean fullskull = false;
		int profaceMode = 0;
		m_NORREVIA.writeLogMessage("saveImageToDB");
	
		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		LinkedList<P3DParam> apiparams = m_NORREVIA.getP3DParams();
	    String recPCVersion = "1.0.0.0";
	    boolean ainoUsed = false;
	
	    if (apiparams != null && !apiparams.isEmpty())
	    {
	        for (P3DParam apiparam:apiparams)
	        {
	            if (m_ArtefactElim && (m_ArtefactCtrl.reReconstruct()) == false && apiparam.paramTag == 107) continue;
	            if (m_ArtefactCtrl != null)
	            {
		        	if ((m_ArtefactCtrl.reReconstruct())  && apiparam.paramTag == 606) continue;
	            }

	            ImageParam param = new ImageParam();
	            param.setParamNumber(apiparam.paramTag);
	            
	            if (apiparam.paramTag == 619)
	            {
	            	if (apiparam.doubleValue > 0.0)
	            	{
						cuon = true;
	            	}
	            }
	                
	            else if (apiparam.paramTag == 1000)
	            {
	            	int prog = (int)apiparam.doubleValue;
	            	if (prog == 211) fullskull = true;
	            	
	            }
	             
	            else if (apiparam.paramTag == 121) //Reconstruction SW version
	                recPCVersion = apiparam.stringValue;
	            
	            else if (apiparam.paramTag == 620) //ProFace Mode
	                profaceMode = (int)apiparam.doubleValue;
	            else if (apiparam.paramTag == 636)
	            {
	        		if (apiparam.doubleValue > 0.0) ainoUsed = true;
	            	
	            }
	            if ( apiparam.stringValue == null )
	            {
	                param.setDoubleValue(apiparam.doubleValue);
	            }
	            else
	            {
	                param.setStringValue(apiparam.stringValue);
	            }
	            imageParams.add(param);
	        }
	    }
		if (profaceMode != 1)
		{ //1 means only proface image, no volume data.
			m_NORREVIA.writeLogMessage("Proface mode = " + profaceMode);
		
			imageInfo = new ImageInfo();
			imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
			if (m_CUser != null)
			{
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
				imageInfo.setOperatorID(m_CUser.getPersonID());
		
			}
		
			imageInfo.setImageType(5); //volume type
			imageInfo.setImageSubType(1); //ima format - set dicom so far
			imageInfo.setBitDepth(16);
			imageInfo.setImageFormat("dcm");
			imageInfo.setImageSource(1); // acqusired from 3d modality
		
		
			//Actual voxel size
			imageInfo.setPixelSize((int)((this.m_NORREVIA.getVoxelSize()*1000.0)+0.5));

		    // Any parameter 106 from the connection is replaced by 100.0.
		    ImageParam rem = null;
		    for(ImageParam p:imageParams)
		    {
		    	if (p.getParamNumber() == 106)
		    	{
		    		rem = p;
		    		break;
		    	}
		    }
		    if (rem != null) imageParams.remove(rem);
		    ImageParam param = new ImageParam();
		    param.setParamNumber(106);
		    param.setDoubleValue(100.0);
		    imageParams.add(param);
		    
			// Impression runs keep no voxel data, so rawImage stays null and the clipping step is
			// skipped.
			if (!m_ImpressionMode)
			{
				short[][] data2D = null;
				data2D = m_NORREVIA.getDataArray2D();
		        if (data2D == null) rawImage = new RawImage(m_NORREVIA.getX(), m_NORREVIA.getY(), m_NORREVIA.getZ(), m_NORREVIA.getDataArray(), null);
		        else
		        {
		            rawImage = new RawImage(m_NORREVIA.getX(), m_NORREVIA.getY(), m_NORREVIA.getZ(), data2D, null);
		            data2D = null;
		        }
			}
			String[] tokens = null;
			int major = 1;
			int minor = 0;
			
			if (recPCVersion != null)
			{
			     tokens = recPCVersion.split( "[.]" );
			
			    if ((tokens != null) && (tokens.length >= 2))
			    {
			        major = new Integer( tokens[ 0 ] );
			        minor = new Integer( tokens[ 1 ] );
			    }
			}
			// here we clip the image up to 12 bit only for old reconstruction
			if ( (major < 2)  && (minor < 4) && (rawImage != null))
			{
				rawImage.clipTo12();
			}
			try
			{
				CStudy cstudy = null;
				boolean returnData = false;
				CImage cimage = new CImage(imageInfo, null);
				cimage.setRawImage(rawImage);
				cimage.setImageParams(imageParams);
				if (m_CUser != null) cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
				if (ainoUsed) cimage.replaceAttribute(613, 1);
				if (m_WorklistEntry != null)
				{
					PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
				}
				PMDcmTools.addWorkstationInfo(cimage);
				//
				// create image into database
				String msg = null;
			
				// Impression runs and runs without a proxy keep the image unsaved in memory, as in
				// getVolume.
				if (!m_ImpressionMode && m_ImagingProxy != null)
				{
					msg = ResImg3D.MSG_CBCT_CAPTURE_SAVING + "\n";
					addStatusString(msg);
					if ( m_NORREVIA.isProFaceUsed() )
					{
						cimage.replaceAttribute(CImage.AT_OVERLAY_TYPE, CImage.SURFACE_SCAN_OVERLAY);
					}
					m_SavedImage = m_Module.insertImage(cimage);
				}
				else
				{
					msg = "\n" + ResImg3D.MSG_CBCT_CAPTURE_SAVE_AFTER_OK
					+ "\n";
					addStatusString(msg);
					m_SavedImage = cimage;
				}
			
			    // The surface scan is linked to m_SavedImage's ID; when the volume was not
			    // inserted, that ID comes from the unsaved image.
			    if ( m_NORREVIA.isProFaceUsed() )
			    {
			    	boolean saveOverlay = true;
			    	createProFaceImage( saveOverlay, m_SavedImage.getImageID(), imageParams, m_DatasetID);
			    }
	            m_SavedImage.setRawImage(rawImage);
	            m_SavedImages.add(m_SavedImage);
			
				if (m_ImagingProxy != null)
				{
					msg = ResImg3D.MSG_CBCT_CAPTURE_SAVED + "\n";
					addStatusString(msg);
				}
			
				m_NORREVIA.releaseData();
				// Free memory
				rawImage = null;
				cimage = null;
				System.gc();
				
				// The saved volume is also added to the series that the MPPS N-SET in onOK
				// reports.
				if (m_MppsEnabled)
				{
					CDecodedImage cdimage = new CDecodedImage(m_SavedImage);
					m_CSeries.addImage(cdimage);
				}
		
			}
			catch (Throwable e)
			{
				System.out.println("CBCTCaptureDlg:saveImageToDB:failed:"+e);
				e.printStackTrace(System.out);
			
				final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;
			
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						showMessageDlg(msg,JOptionPane.ERROR_MESSAGE);
					}
				});
				return;
			}
		}
		else
		{ //Only Proface, no volume data.
		m_NORREVIA.writeLogMessage("Only Proface, call createProFaceImage()");
	
		// The overlay target is the last image saved earlier in this dialog, if there is one.
		boolean saveOverlay = false;
	    int imageIDofCBCT = 0;
	    if (m_SavedImages != null && m_SavedImages.size() > 0)
	    {
	    	saveOverlay = true;
	    	imageIDofCBCT = m_SavedImages.getLast().getImageID();			    	
	    }
	    
	    m_SavedImage = createProFaceImage( saveOverlay, imageIDofCBCT, imageParams, m_DatasetID);
	    m_SavedImages.add(m_SavedImage);
		m_NORREVIA.releaseData();
		}
	}
	
	/**
	 * One ThumbnailCreator is shared by all dialogs and built on first use.
	 */
	static ThumbnailCreator m_TC = null;
	/**
	 * Fetches the surface-scan model for id, renders a new thumbnail from its mesh and re-encodes
	 * the model with it. It then creates an 8-bit pro-format image carrying the grid size, offset
	 * translation and Euler angles as attributes. With a proxy the image is inserted, any
	 * disabled-triangle mask is stored as binary file 300 and the thumbnail is updated; otherwise
	 * it stays in memory. The result is kept in m_savedProFaceCImage and, when requested, linked
	 * to imageIDofCBCT by a default overlay.
	 */
	private CImage createProFaceImage(boolean saveAsOverlay, int imageIDofCBCT, LinkedList<ImageParam> imageParams, String id){
		
		ImageInfo imageInfo = new ImageInfo();	    
		imageInfo.setPatientID(m_CPatient.getPerson().getPersonID());
		if (m_CUser != null) 
		{
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setOperatorID(m_CUser.getPersonID());
		}
		imageInfo.setImageType(8);
	    imageInfo.setImageSubType(100);
	    imageInfo.setBitDepth(8);
	    imageInfo.setImageFormat("pro"); //it's pro format
	    imageInfo.setImageSource(7); //acqusired from the profaceScanner

	    byte[] profaceData = m_NORREVIA.getProFaceModel(id);

	    int imageIDofProFaceImage = -1;
	    Matrix4d offset = null;
	    Vector3d eulerAngles = new Vector3d();

	    try
	    {
			ProFaceImageReader pfir = new ProFaceImageReader(profaceData);
			ProFaceImage	pfi = pfir.getProFaceImage();
			BufferedImage thumbImage = pfi.getThumbnail();
			BufferedImage texImage = pfi.getThumbnail();
			if (m_TC == null) m_TC = new ThumbnailCreator();
			GeometryInfo gi = Debug3D.createMesh(pfi.getMesh(),pfi.getGridWidth(),pfi.getGridHeight(),true);
	        Shape3D shape = Debug3D.createShape(true,Color.BLUE,texImage,gi);
	        thumbImage = m_TC.createThumbnail(null, shape);
	        {
		        // re-encode the image with the new thumbnail
		        profaceData = ProFaceImageWriter.getImageAsByteArrayWithNewThumbImg(pfi,thumbImage);
		        
		        CStudy cstudy = null;
		        boolean returnData = false;
	
		        CImage cimage = new CImage(imageInfo, null);
		        cimage.setSurfaceScanImage( profaceData  );
	
			    // Parameters are copied by number and string value with each double set to 0.0, so
			    // numeric values from the volume are not carried onto the surface-scan image.
			    LinkedList<ImageParam> faceParams = null;
			    if (imageParams != null)
			    {
			    	faceParams = new LinkedList<ImageParam>();
			    	for(ImageParam ip:imageParams)
				    {
				    	ImageParam fp = new ImageParam();
				    	fp.setParamNumber(ip.getParamNumber());
				    	fp.setStringValue(ip.getStringValue());
				    	fp.setDoubleValue(0.0);
				    	faceParams.add(fp);
				    }
			    }
		        cimage.setImageParams(faceParams);
	
			    cimage.replaceAttribute(CImage.AT_WIDTH, pfi.getGridWidth());
			    cimage.replaceAttribute(CImage.AT_HEIGHT, pfi.getGridHeight());
	
			    offset = pfi.getOffset();
			    if (offset != null)
			    {
				    MatrixOp.getEulerAngles(offset, eulerAngles);
				    
			    	cimage.replaceAttribute(CImage.AT_PF_OFFSET_X, offset.m03);
			    	cimage.replaceAttribute(CImage.AT_PF_OFFSET_Y, offset.m13);
			    	cimage.replaceAttribute(CImage.AT_PF_OFFSET_Z, offset.m23);
			    	cimage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_X, eulerAngles.x);
			    	cimage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Y, eulerAngles.y);
			    	cimage.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Z, eulerAngles.z);
			    }
	
	            if (m_CUser != null) cimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
		        if (m_WorklistEntry != null)
			    {
		        	PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
			    }
		        PMDcmTools.addWorkstationInfo(cimage);
		        
		        String msg = null;
		
		        if (m_ImagingProxy != null)
		        {
		          msg = ResImg3D.MSG_PROFACE_CAPTURE_SAVING + "\n";
		          addStatusString(msg);
		          m_savedProFaceCImage = m_Module.insertImage(cimage);
		          
		          // The disabled-triangle flags are packed into a bit array sized by the grid
		          // before saving.
		          boolean[] disabledTriangleArray = pfi.getDisabledTriangleArray();
		          if (disabledTriangleArray != null)
		          {
		        	  byte[] triangleBitArray = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(),pfi.getGridHeight(),disabledTriangleArray);
		          
		        	  if(triangleBitArray != null){
		        		  // save the disabled triangles to the database
		        		  int userID = m_CUser.getPersonID();
		        		  ImageAttrib attrib = m_Module.m_ImagingProxy.saveImageSpecificBinaryFile(userID, m_savedProFaceCImage,300, triangleBitArray);

		        		  // add the attribute to the saved image
		        		  if(attrib!=null){
		        			  m_savedProFaceCImage.replaceAttribute(attrib);
		        		  }
		        	  }
		          }
		          // The record is updated after the attribute change, and the returned copy
		          // replaces the local one before the thumbnail is written.
		          m_savedProFaceCImage = m_Module.m_ImagingProxy.updateImage(m_savedProFaceCImage);
		          if (thumbImage != null)
		          {
		        	  m_Module.updateProFaceThumbnail( m_savedProFaceCImage, thumbImage );
		          }
		        }
		        else
		        {
		          m_savedProFaceCImage = cimage;
		        }
		        imageIDofProFaceImage = m_savedProFaceCImage.getImageID();
		        m_savedProFaceCImage.setSurfaceScanImage(profaceData);
		        if (m_ImagingProxy != null)
		        {
		        	msg = "ProFace image saved\n";
		        	addStatusString(msg);
		        }
		
		        // Free memory
		        profaceData = null;
		        cimage = null;
	        }
	    }
	    catch (Throwable e)
	    {
		  e.printStackTrace(System.out);

		  final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;
		  EventQueue.invokeLater(new Runnable()
		  {
		    public void run()
		    {
		      showMessageDlg(msg,JOptionPane.ERROR_MESSAGE);
		    }
		  });

		  // On failure the previous m_savedProFaceCImage is returned, which may be null or an
		  // image from an earlier call, and no overlay is created.
		  return m_savedProFaceCImage;
	    }

	    if (saveAsOverlay)
	    {
	        Overlay overlay = createDefaultProfaceOverlay( imageIDofCBCT,imageIDofProFaceImage,m_CUser.getPersonID(), offset, eulerAngles);
	        try{
	        m_ImagingProxy.insertOverlay(overlay);
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        	RxLogWriter.writeLogMsg("CBCTCaptureDlg:createProFaceImage() - Failed to create ProFace overlay", e);
                RxLogWriter.writeAllStackTraces();		                	
	        }
	    }
	    return m_savedProFaceCImage;
	    
	}
	
	/**
	 * Builds the overlay record linking a surface-scan image to a volume: fixed flags,
	 * transparency 0.1 and the colour (0,128,255) packed as 0x0080FF = 33023. When offset is
	 * given, it adds the translation column (m03, m13, m23) and the supplied Euler angles. Nothing
	 * is saved here; callers pass the result to insertOverlay.
	 */
	public static Overlay createDefaultProfaceOverlay(int imageIDofCBCT,int imageIDofProFaceImage,int userId, Matrix4d offset, Vector3d eulerAngles)
	{
		Overlay overlay = new Overlay();
	    overlay.setEnabled(3);
	    overlay.setImageID( imageIDofCBCT );
	    overlay.setType(1);
	    overlay.setName("");
	    overlay.setThreshold(0);
	    overlay.setTransparency(0.1);
	    overlay.setTexturePath("");
	    overlay.setGeometryPath("");
	    overlay.setUpdatedBy(userId);
	    overlay.setPfImageID(imageIDofProFaceImage);
	    Color color = new java.awt.Color(0, 128, 255);
		int rgb = (0xff & color.getRed() ) << 16 |
				  (0xff & color.getGreen() ) << 8 |
				  (0xff & color.getBlue() );
		overlay.setColor(rgb);
		if (offset != null)
		{

		    overlay.setX(offset.m03);
		    overlay.setY(offset.m13);
		    overlay.setZ(offset.m23);
		    overlay.setRotX(eulerAngles.x);
		    overlay.setRotY(eulerAngles.y);
		    overlay.setRotZ(eulerAngles.z);
		}
		return overlay;
	}
	/**
	 * Rescales voxel values in place through a 32768-entry table: value*1.3-40, or value*1.5-100
	 * for fullskull, clamped to 0..32767. So 1000 becomes 1260, or 1400 with fullskull, and 20
	 * becomes 0 in both. Input is masked with 0x7fff, so a negative short uses its low 15 bits as
	 * the index.
	 */
	public static void adjustHUValues(short[][] data, boolean fullskull)
	{
		System.out.println("CBCTCaptureDlg:adjustHUValues:CU_FILTER_ON:Adjusting HU values:"+(fullskull ? "1.5" : "1.3"));
		try
		{
			double angle = 1.3;
			double offset = -40.0;
			if (fullskull)
			{
				angle = 1.5;
				offset = -100.0;
			}
			short[] lut = new short[32768];
			for (int i=0;i < lut.length; i++)
			{
				double val = (double)i*angle + offset;
				if (val < 0.0) val = 0.0;
				if (val > 32767.0) val = 32767.0;
				lut[i] = (short)val;
			}
			for (int i=0;i < data.length; i++)
			{
				for (int j=0; j < data[i].length; j++)
				{
					data[i][j] = lut[data[i][j] & 0x7fff];				
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("CBCTCaptureDlg:adjustHUValues:e:"+e);				
			e.printStackTrace(System.out);
		}
	}
	/**
	 * Shows message in a modal dialog owned by this dialog and given its title; the pane is
	 * created with ERROR_MESSAGE whatever messageType holds.
	 */
	private void showMessageDlg(String message, int messageType)
	{
		final JOptionPane pane = new JOptionPane(message,JOptionPane.ERROR_MESSAGE);
		final JDialog dialog = pane.createDialog(m_Dlg,m_Dlg.getTitle());
		dialog.setModal(true);
		dialog.setTitle(m_Dlg.getTitle());
        dialog.setVisible(true);
	}
	/**
	 * Appends a status line on the event thread and scrolls to the bottom, so it can be called
	 * from any thread. Null, empty and repeated messages (equal to m_LastMsg, which StatusThread
	 * also sets) are dropped.
	 */
	private void addStatusString(final String statusMsg){
		if (statusMsg != null && statusMsg.length() != 0)
		{
			if (statusMsg.equals(m_LastMsg))
			{
				return;
			}
			m_LastMsg = statusMsg;
			final String msg = statusMsg;
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					m_StatusArea.append(msg);
					int rows = m_StatusArea.getLineCount();
					Rectangle rect = new Rectangle( 1, rows * m_TextHeight, 1, 1 );
					m_StatusArea.scrollRectToVisible( rect );
				}
			});
		}
	}

	/**
	 * Renders one status update on the event thread. RecProgress updates the percentage bar and
	 * time estimate. FramesMovedFromSensor updates the images bar, whose maximum is set once from
	 * the frame count. Other types become text lines in the status area.
	 */
	private class StatusThread implements Runnable
	{
		private PmCBCTStatus.StatusType m_StatusType;
		private int m_Value;
		private int m_LastValue = -1;
		private long m_TimeStamp = 0;
		private long m_StartTime = -1;
		private double stepsum = 0;
		private int stepsumcount = 0;

		public void setStatus(PmCBCTStatus.StatusType statusType, int value)
		{
			m_StatusType = statusType;
			m_Value = value;
		}
		public void run()
		{
			if (m_NORREVIA == null) return;
			// RecProgress values count as steps out of 500, matching the 0..500 bar: a value of
			// 100 after 20 s gives 200 ms per step and 400 steps left, so 80 000 ms remain. The
			// label changes only from the second update on, once m_LastValue is set.
			if ( m_StatusType == PmCBCTStatus.StatusType.RecProgress )
			{
				// Pending log messages are pulled from the connection on each progress update.
				m_NORREVIA.getLogMessages();

				m_ProgressBarPct.setValue( m_Value );
				m_ProgressBarPct.setString( String.format("%d%%",m_Value) );

				try
				{
					if (m_StartTime < 0)
					{
						m_StartTime = System.currentTimeMillis();
					}
					if (m_LastValue >= 0)
					{

						long timesincestart = System.currentTimeMillis()
								- m_StartTime;
						long timesincelast = System.currentTimeMillis()
								- m_TimeStamp;
						int stepsleft = 500 - m_Value;
						int stepsdone = m_Value;

						double steptime3 = 1.0;
						if (stepsdone > 0)
						{
							steptime3 = ((double) timesincestart)
									/ ((double) stepsdone);
						}

						int timedone = (int) timesincestart;
						int timeleftsum = (int) (stepsleft * steptime3);

						String str = null;
						if ( stepsleft < 3 )
						{
							str = ResImg3D.MSG_TIME_ELAPSET + " " + CBCTCaptureDlg.formatMedTime(timedone) + "\n"; 
						}
						else
						{
							str = ResImg3D.MSG_TIME_ELAPSET + " " + CBCTCaptureDlg.formatMedTime(timedone) + "  " + ResImg3D.MSG_REMAINING + CBCTCaptureDlg.formatMedTime(timeleftsum) + "\n"; 
						}
						
						// Unchanged text returns at once, before m_LastValue and m_TimeStamp are
						// updated.
						if (str.equals(m_LastMsg))
						{
							return;
						}

						m_TimeRemaining.setText(str);
						int rows = m_StatusArea.getLineCount();
						Rectangle rect = new Rectangle( 1, rows * m_TextHeight, 1, 1 );
						m_StatusArea.scrollRectToVisible( rect );
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}

				if (m_Value != m_LastValue)
				{
					m_LastValue = m_Value;
					m_TimeStamp = System.currentTimeMillis();
				}
			}
			else if (m_StatusType == PmCBCTStatus.StatusType.FramesMovedFromSensor)
			{
				if (!m_ArtefactElim)
				{
					// The images bar maximum is taken once, on the first frame update of the
					// session.
					if (m_totalFrames == 0)
					{
						int max = m_NORREVIA.getNumberOfFrames();
						m_ProgressBarImages.setMaximum(max);
						m_totalFrames = max;
					}
					m_ProgressBarImages.setValue(m_Value);
					m_ProgressBarImages.setString( String.format("%d%%",m_Value) );
				}
			}
			else
			{
				String str = null;

				switch (m_StatusType)
				{
					case GeneralStatus:
					{
						// General status values index NorreVia.generalStatusMessages; in artefact
						// mode the Reconstruction status shows the artefact elimination message
						// instead.
						if (!m_ArtefactElim)
						{
							str = NorreVia.generalStatusMessages[m_Value] + "\n";								
						}
						else
						{
				
							if ( m_Value == PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal() )
							{
								str = ResImg3D.MSG_CBCT_CAPTURE_ELIMINATING_ARTEFACTS
										+ ".\n";
							}
							else
							{
								str = NorreVia.generalStatusMessages[m_Value] + "\n";								
							}
						}
						break;
					}
					// The three device status types listed here produce no text.
					case ProMaxStatus:
					case SensorStatus:
					case RecPCStatus:
					{
						break;
					}
					default:
					{
						// Other types show as "type: value" only outside artefact mode, for
						// example FramesGrabbed: 120.
						if (!m_ArtefactElim) str = m_StatusType + ": " + m_Value
								+ "\n";
						break;
					}
				}

				if (str == null || str.length() == 0)
				{
					return;
				}
				if (str.equals(m_LastMsg))
				{
					return;
				}
				// Consecutive FramesGrabbed lines overwrite the previous one in place, so the
				// count updates on a single line instead of adding one line per update.
				if (str.startsWith("FramesGrabbed") && m_LastMsg.startsWith("FramesGrabbed"))
				{
					int pos = m_StatusArea.getText().lastIndexOf(m_LastMsg);
					int len = m_LastMsg.length();
					m_StatusArea.replaceRange(str, pos, pos+len);
				}
				else
				{
					m_StatusArea.append(str);
				}
				m_LastMsg = str;
				int rows = m_StatusArea.getLineCount();
				Rectangle rect = new Rectangle( 1, rows * m_TextHeight, 1, 1 );
				m_StatusArea.scrollRectToVisible( rect );
			}
		}
	}
	/**
	 * Medium time format in the French locale, applied to the shared calendar that formatMedTime
	 * fills.
	 */
	private static DateFormat m_TimeInstance = DateFormat.getTimeInstance( DateFormat.MEDIUM, Locale.FRANCE );
	private static Calendar m_Calendar = Calendar.getInstance();
	/**
	 * Reads time as packed decimal digits hhmmssmmm: 123456789 gives hour 12, minute 34, second 56
	 * and 789 ms, and 1234567 gives 0:12:34 with 567 ms. Hours above 12 are moved to PM before
	 * being set on the shared calendar, whose date fields are left unchanged, and the result is
	 * formatted with the medium French time format.
	 */
	public static String formatMedTime( int time )
	{
		int hour = time / 10000000;
		time -= hour * 10000000;
		int ampm = 0;
		if ( hour > 12 )
		{
			hour -= 12;
			ampm = Calendar.PM;
		}
		int minute = time / 100000;
		time -= minute * 100000;
		int second = time / 1000;
		time -= second * 1000;
		int millisec = time;

		m_Calendar.set( Calendar.HOUR, hour );
		m_Calendar.set( Calendar.AM_PM, ampm );
		m_Calendar.set( Calendar.MINUTE, minute );
		m_Calendar.set( Calendar.SECOND, second );
		m_Calendar.set( Calendar.MILLISECOND, millisec );
		Date d = m_Calendar.getTime();
		return m_TimeInstance.format( d );
	}
}
