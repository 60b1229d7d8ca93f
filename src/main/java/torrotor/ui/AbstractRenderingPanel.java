package torrotor.ui;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.Img3DModule;
import torrotor.module.Img3DViewerModule;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ProFaceImage;
import torrotor.viewer.P3DViewer;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.typesg.Overlay;

public abstract class AbstractRenderingPanel extends JPanel implements IPrintablePanel,
																		SliceChangeListener,
																		ActionModeChangeListener,
																		AnnotationChangeListener,
																		ImageChangeListener,
																		ModelChangeListener {
	
	/**
	 * Texture rendering
	 */
	public static final int TEXTURE_RENDERING = 0;

	/**
	 * Raytrace rendering
	 */
	public static final int RAYTRACE_RENDERING = 1;

	/**
	 * True when this rendering panel is maximized
	 */
	protected boolean m_IsMaximized;
	/**
	 * True for the "E" and "S" views
	 */
	protected boolean m_GenerationState = true;
	/**
	 * True means panorama
	 */
	protected boolean m_GenerationStatePan = false;
	/**
	 * True means TMJ projections
	 */
	protected boolean m_GenerationStateTMJ = false;
	/**
	 * If slice has changed this is set to true
	 */
	protected boolean m_SliceGenerationNeeded = true;
	/**
	 * If slice has changed this is set to true
	 */
	protected boolean m_SlicePanGenerationNeeded = true;
	/**
	 * If slice has changed this is set to true
	 */
	protected boolean m_SliceTMJGenerationNeeded = true;
	/**
	 * If model has changed this is set to true
	 */
	protected boolean m_ModelGenerationNeeded = true;
	/**
	 * If annotation has changed this is set to true
	 */
	protected boolean m_AnnoGenerationNeeded = true;
	
	protected Img3DModule m_3DModule;
	
	public boolean getIsMaximized() {
		return m_IsMaximized;
	}

	public abstract CubeRenderer getCubeRenderer();

	public abstract int getRenderingType();
	
	/**
	 * Add maximize button to right corner
	 * @param maximizeAction
	 * @param restoreAction
	 */
	public abstract void addMaximizeButton(Action maximizeAction, Action restoreAction);
	
	/**
	 * Remove maximize button
	 * @param maximizeAction
	 * @param restoreAction
	 */
	public abstract void removeMaximizeButton(Action maximizeAction, Action restoreAction);
	
	/**
	 * Add quickshot button
	 * @param quickshotAction
	 */
	public abstract void addQuickshotButton(Action quickshotAction);
	
	/**
	 * True when quickshot button has been pushed
	 * @param pushed
	 */
	public abstract void onQuickshot(boolean pushed);
	
	/**
	 * True if Q3_1 is pushed
	 */
	public abstract void onShowVBox(boolean pushed);

	/**
	 * True if Q3_2 is pushed
	 */
	public abstract void onShowPerspective(boolean pushed);

	/**
	 * True if Q3_3 is pushed
	 */
	public abstract void onShowMeasurements(boolean pushed);

	/**
	 * True if Il is pushed
	 */
	public abstract void onShowNerves(boolean pushed);

	/**
	 * True if Imp is pushed
	 */
	public abstract void onShowImplants(boolean pushed);

	public abstract boolean getShowOverlayList();

	public abstract void setShowOverlayList(boolean pushed);

	public abstract boolean getShowOverlays();

	public abstract void setShowOverlays(boolean pushed);

	/**
	 * Add new overlay
	 */
	public abstract boolean addOverlay(Overlay overlay, boolean undo);
	
	/**
	 * Update overlay
	 */
	public abstract boolean updateOverlay(Overlay overlay, boolean undo);
	
	/**
	 * Delete overlay
	 */
	public abstract boolean deleteOverlay(Overlay overlay, boolean undo);
	
	/**
	 * Update overlay switches
	 */
	public abstract boolean updateOverlaySwitches(Overlay overlay, boolean undo, boolean overlaysOnly);
	
	/**
	 * Create screenshot for overlay
	 */
	public abstract void onCreateOverlay();

	public abstract void changeView(boolean left, boolean up, boolean front);
	
	/**
	 * Update contrast and brightness
	 * @param contrast
	 * @param brightness
	 */
	public abstract void updateContrastAndBrightness(int contrast, int brightness);
	
	/**
	 * Update softness
	 * @param softness
	 */
	public abstract void updateSoftness(int softness);

	public abstract void updateViewOperations();
	
	public abstract void resetImage();

	public abstract void setIsMaximized(boolean maximized);
	
	public abstract void setCanvasSize(Dimension size);
	
	public abstract void updatePlanes();
	
	public abstract void resetRenderer();
	
	public abstract void setThreshold(int val, boolean compute);
	
	public abstract void updateThreshold(int val, boolean compute);
	
	public abstract int getThreshold();
	
	public abstract void setTransparency(double val, boolean compute);
	
	public abstract double getTransparency();

	public abstract void update();

	public abstract void updateImage();

	public abstract void doUpdate();
	
	public abstract void setLookupTable(short lookupTable[]);

	public abstract void setLookupTable(int lookupTable[]);

	public abstract void setColorLookupTable(int lookupTable[]);

	public abstract boolean getShowVBox();

	public abstract boolean getShowPerspective();

	public abstract boolean getShowMeasurements();

	public abstract boolean getShowX();

	public abstract boolean getShowZ();

	public abstract boolean getShowY();
	
	public abstract boolean getShowSagittal();

	public abstract boolean getShowAxial();

	public abstract boolean getShowPanoramic();

	public abstract boolean getShowCrossSection();

	public abstract boolean getShowTMJAxial();

	public abstract boolean getShowRightPA();

	public abstract boolean getShowLeftPA();

	public abstract boolean getShowRightCross();

	public abstract boolean getShowLeftCross();

	public abstract boolean getShowPseudo();

	public abstract boolean getLightDirection();

	public abstract void setShowX(boolean show);

	public abstract void setShowZ(boolean show);

	public abstract void setShowY(boolean show);
	
	public abstract void setShowSagittal(boolean show);

	public abstract void setShowAxial(boolean show);

	public abstract void setShowPanoramic(boolean show);

	public abstract void setShowCrossSection(boolean show);

	public abstract void setShowTMJAxial(boolean show);

	public abstract void setShowRightPA(boolean show);

	public abstract void setShowLeftPA(boolean show);

	public abstract void setShowRightCross(boolean show);

	public abstract void setShowLeftCross(boolean show);

	public abstract void setShowPseudo(boolean show);

	public abstract void setSmoothing(boolean smoothing);
	
	public abstract boolean getSmoothing();

	public abstract void setLightDirection(boolean FromLeftBelow);

	public abstract int[] getResultHistogram();

	public abstract void setRendOptions();

	public abstract boolean isBusy();

	public abstract void setImage(RawImage rimage, final int rendererFactor, final int txtQuality);

	public abstract void setImageParametersToRenderer();

	public abstract void setMode(int mode);

	public abstract int getMode();
	
	public abstract void setRendBrightness(int rendBrightness);
	
	public abstract int getRendBrightness();
	
	public abstract void setRendContrast(int rendContrast);
	
	public abstract int getRendContrast();

	public abstract void setRendGamma(double rendGamma);
	
	public abstract double getRendGamma();

	/**
	 * Image change events are ignored in the base panel.
	 */
	public void imageChangePerformed(ImageChangeEvent evt) {}
	
	/**
	 * Hold the reference so we can check for it when new one is created
	 */
	protected Runnable m_RendererRunnable = null;

	/**
	 * Hold the reference so we can check for it
	 */
	protected Thread m_RendererRunnableThread = null;
	
	protected int m_TextureQuality = 1;
	
	protected int m_RendererFactor;
	
	/**
	 * Save the current sizes of X, Y, and Z for slider generation
	 */
	protected int m_XSize = 0;
	
	protected int m_YSize = 0;
	
	protected int m_ZSize = 0;
	
	public volatile boolean m_InSetImageToRenderer;												// Set to true when setting image to renderer

	/**
	 * Cropping related variables
	 */
	protected RawImage m_CropRawImage = null;
	protected boolean m_Left = true, m_Up = true, m_Front = true;
	protected double m_PixelSize = 1.0;
	protected int m_CropOriginX = 0, m_CropOriginY = 0, m_CropOriginZ = 0;
	protected int m_CropX = 0, m_CropY = 0, m_CropZ = 0;
	protected int m_CropMinX = -1, m_CropMinY = -1, m_CropMinZ = -1;
	protected int m_CropMaxX = -1, m_CropMaxY = -1, m_CropMaxZ = -1;

	/**
	 * Annotations for markers
	 */
	protected Hashtable<String, Hashtable<CView3d, CAnnotation>> m_Annotations = new Hashtable<String, Hashtable<CView3d,CAnnotation>>();
	
	protected boolean m_ShowOverlays = false;

	public AbstractRenderingPanel(Img3DModule a3DModule) {
		m_3DModule = a3DModule;
	}

	public void setImageToRenderer(RawImage rimage) {
		setImageToRenderer(rimage, true);
	}
	
	/**
	 * New image has been selected to 3D renderer
	 * @param rimage
	 * 		RawImage to set
	 */
	public void setImageToRenderer(RawImage rimage, final boolean resetCrop) {
		// Cleared on every exit path: the early return for a running thread, the worker's normal
		// and failure paths, and a failed thread start. A path that skips the reset leaves callers
		// thinking an image load is still in progress.
		m_InSetImageToRenderer = true;
		Thread previousThread = m_RendererRunnableThread;
		if(previousThread != null && previousThread.isAlive()) {
			System.out.println("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
			m_InSetImageToRenderer = false;
			return;
		}
		final RawImage rawImage = rimage;
		int width = rawImage.getWidth();
		int height = rawImage.getHeight();
		double maxSize = Math.max(width, height);		
        int quality = 1;
		int defpreset = 2;
		// Quality and default preset come from the local settings when the module has them;
		// setting 13 is read as the quality and setting 63 as the preset, defaulting to 2. The
		// preset is applied only when its index exists in the stored list and new rendering is
		// enabled.
		if(m_3DModule != null && m_3DModule.m_CLocalSettings != null) {
			quality = CLocalSettings.getIntVal(13);
			defpreset = CLocalSettings.getIntVal(63, 2);
            RendOptions.m_DefaultPreset = defpreset;
			Vector<RendPreset> presets = RendOptions.readPresets(m_3DModule.m_App);
			if((defpreset < presets.size()) && m_3DModule.m_NewRenderingEnabled) {
                System.out.println("AbstractRenderingPanel:setImageToRenderer:setting preset:" + defpreset);
				RendOptions.setPreset(m_3DModule.m_CurrentUI, this, presets.get(defpreset));
			}
		}
		else if(m_3DModule == null || (m_3DModule instanceof Img3DViewerModule)) { // Running in viewer, get quality from the viewer
			quality = P3DViewer.m_RendQuality;
		}
		// Reset to medium quality if image is bigger than 512
		if((maxSize > 512) && (quality == 2)) {
			System.out.println("High quality not supported for volumes of size over 512 in texture rendering!");
			quality = 1;
		}
		m_TextureQuality = quality;
		// The renderer factor grows with the larger of width and height; the thresholds depend on
		// quality. For example, a 600x400 volume gets factor 3 at medium quality (over 512) and
		// factor 5 at low quality (over 512). At high quality the size limit above means factors 2
		// to 4 are never reached, so it always stays at 1. Quality values other than 0, 1 or 2
		// keep factor 1.
		m_RendererFactor = 1;
		
        // High quality
        if(quality == 2) {
        	m_RendererFactor = 1;
        	if(maxSize > 512) {
        		m_RendererFactor = 2;
        	}
        	if(maxSize > 1024) {
        		m_RendererFactor = 3;
        	}
        	if(maxSize > 1536) {
        		m_RendererFactor = 4;
        	}
        }

        // Medium quality
        if(quality == 1) {
        	m_RendererFactor = 1;
        	if(maxSize > 256) {
        		m_RendererFactor = 2;
        	}
        	if(maxSize > 512) {
        		m_RendererFactor = 3;
        	}
        	if(maxSize > 768) {
        		m_RendererFactor = 4;
        	}
        }

        // Low quality
        if(quality == 0) {
        	m_RendererFactor = 1;
        	if(maxSize > 128) {
        		m_RendererFactor = 2;
        	}
        	if(maxSize > 256) {
        		m_RendererFactor = 3;
        	}
        	if(maxSize > 384) {
        		m_RendererFactor = 4;
        	}
        	if(maxSize > 512) {
        		m_RendererFactor = 5;
        	}
        }

        m_XSize = rawImage.getWidth();
        m_YSize = rawImage.getHeight();
        // The frame count is used as the Z extent. These sizes are saved for slider generation.
        m_ZSize = rawImage.getNumFrames();
		
		setImageParametersToRenderer();		// Set default values
		
		// Only one renderer thread runs at a time. If the previous one is still alive, this call
		// is dropped rather than queued, so the new image is not loaded.
		if(m_RendererRunnableThread != null) {
			try {
				if(m_RendererRunnableThread.isAlive()) {
					System.out.println("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
					m_InSetImageToRenderer = false;
					return;
				}
			}
			catch(Throwable t) {
				// This is OK
			}
			// Wait a little before starting new thread
			try {
				// Runs only when an earlier thread object exists but has finished. It blocks the
				// calling thread for 500 ms before the next load starts.
				Thread.sleep(500);
			}
			catch(InterruptedException iex) {
				// ok
			}
		}
		// Called a second time after the busy check, so the defaults are applied again right
		// before the worker starts.
		setImageParametersToRenderer();
		// The worker sets the image, then clears the crop limits first when resetCrop is true. On
		// success it schedules the slider, image and view updates on the event thread. On any
		// Throwable it reports the error on the event thread and skips those updates. Both paths
		// clear the runnable and thread references so the next call is not rejected as busy.
		m_RendererRunnable = new Runnable () {
			public void run() {
				try {
			 	   setCursor(UITools.WAIT_CURSOR);
		            long timer = System.nanoTime();
		            if(resetCrop) {
						// Sets all crop bounds back to -1 so setImage renders the full volume
						// instead of a stale crop box from the previous image.
						resetCropMinMax();	// Needed for full volume render
		            }
		            setImage(rawImage, m_RendererFactor, m_TextureQuality);
		            // Cleared before updateImage so the update does not see the panel as still
		            // loading.
		            m_InSetImageToRenderer = false;
		     	   updateImage();
		            System.out.println("VoxelCubeUI:setImageToRenderer:thread:end:" + ((System.nanoTime() - timer) / 1000000));
	     	   setCursor(null);
				} catch (Throwable t) {
					setCursor(null);
					t.printStackTrace(System.out);
					m_InSetImageToRenderer = false;
					final Throwable ex = t;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
				     	   String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + ex;
				     	   RxLogWriter.writeLogMsg(msg, false);
				           JOptionPane.showMessageDialog(AbstractRenderingPanel.this, msg, null, JOptionPane.ERROR_MESSAGE);
						}
					});
					m_RendererRunnable = null;
		            m_RendererRunnableThread = null;
					return;
				}
                   // Swing components must be touched on the event dispatch thread, so the slider
                   // and view refresh are posted there rather than run on the renderer thread.
                   SwingUtilities.invokeLater(new Runnable() {
                       public void run() {
                       	// Slider values are updated only when a module is present; the branch
                       	// above allows m_3DModule to be null in the viewer.
                       	if(m_3DModule != null) {
                       		m_3DModule.m_VoxelCubeUI.updateRendSliderValues();
                       	}
						AbstractRenderingPanel.this.updateImage();
						updateViewOperations();
                       }
                   });
                m_RendererRunnable = null;
                m_RendererRunnableThread = null;
			}
		};
		try {
            // The thread name carries a date-time string so renderer threads can be told apart in
            // stack dumps written by writeAllStackTraces.
            m_RendererRunnableThread = new Thread(m_RendererRunnable, "RendererThread " + RxTimeTools.getDateTimeString());
            m_RendererRunnableThread.start();
		}
		catch(Throwable t) {
			t.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to create RendererThread", t);
			RxLogWriter.writeAllStackTraces();
            // If the thread cannot be started, the loading flag is reset here. The crop limits are
            // not reset and the image is not set.
            m_InSetImageToRenderer = false;
		}
	}
	
	/**
	 * -1 in every crop bound means no crop limit is set.
	 */
	private void resetCropMinMax() {
		m_CropMinX = -1;
		m_CropMaxX = -1;
		m_CropMinY = -1;
		m_CropMaxY = -1;
		m_CropMinZ = -1;
		m_CropMaxZ = -1;
	}
	
	public RawImage getCropRawImage() {
		return m_CropRawImage;
	}
	
	/**
	 * Clears the cropped image
	 */
	public void resetCropRawImage() {
		m_CropRawImage = null;
	}

	/**
	 * Only one of the three generation states is true after a recognised key. An unrecognised key
	 * leaves all three unchanged, and a null key throws NullPointerException.
	 */
	public void setGenerationState(String uikey) {
		if(uikey.equals("E") || uikey.equals("S")) {
			m_GenerationState = true;
			m_GenerationStatePan = false;
			m_GenerationStateTMJ = false;
		}
		else if(uikey.equals("P") || uikey.equals("C")) {
			m_GenerationState = false;
			m_GenerationStatePan = true;
			m_GenerationStateTMJ = false;
		}
		else if(uikey.equals("T")) {
			m_GenerationState = false;
			m_GenerationStatePan = false;
			m_GenerationStateTMJ = true;
		}
	}
	
	/**
	 * The base panel returns no snapshot.
	 */
	public ProFaceImage getRenderingSnapshot() {
		return null;
	}
	
	/**
	 * Has no effect in the base panel.
	 */
	public void panTiltZoom(double pan, double tilt, double zoom) {
	}
}
