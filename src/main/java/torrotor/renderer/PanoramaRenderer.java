/*
 * Drives a RayTracingPanel to ray-trace a stack of short-valued slices into an ARGB BufferedImage
 * of panWidth by sizeZ pixels. Callers set the data with setData and the parameters with
 * setParams, then call render(). render() copies the parameters and preset into the panel's
 * fields, initializes it with the data and physical sizes, builds the grey and color lookup tables
 * and paints into a new image. update() repaints into that same image after parameter changes and
 * works only once render() has set bInitDone, and clear() or deletePanel() drop that state again.
 */
package torrotor.renderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import torrotor.ui.VoxelCube;

import sellemex.tools.ImageDesktop;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

public class PanoramaRenderer {
  /**
   * Slices of voxel values; debugImages() indexes them as m_data[z][y*sizeX + x].
   */
  private short[][] m_data = null;
  private BufferedImage m_image = null;
  private ImageDesktop m_DebugImages;
  private RayTracingPanel m_RayTracingPanel;
  private RendererRendParams m_params;
  /**
   * Set only by render() and reset by clear() and deletePanel(); update() does nothing until it is
   * true.
   */
  private boolean bInitDone = false;

  final private int REND_QUALITY_LOW = 0;
  final private int REND_QUALITY_HIGH = 4;

  /**
   * Built-in presets, indexed by render mode in getPreset().
   */
  private Vector<RendPreset> m_RendPresets;

  public PanoramaRenderer() {
    // The panel is created without inputs and labelled with the class name and creation time; its
    // data and sizes arrive later through init() in render().
    m_RayTracingPanel = new RayTracingPanel(null, null, null, false , null);
    m_RayTracingPanel.setInstanceId("PanoramaRenderer " + System.currentTimeMillis());
    m_params = new RendererRendParams();
    m_RendPresets = new Vector<RendPreset>();
    loadRendPresets();
  }

  public boolean isInitDone() {
    return bInitDone;
  }

  /**
   * Leaves m_RayTracingPanel null, so no method that uses the panel (render, update, createLut,
   * setLut, the reset and parameter setters) may be called on this instance afterwards.
   */
  public void deletePanel() {
    m_RayTracingPanel.clearBuffers();
    m_RayTracingPanel = null;
    bInitDone = false;
  }

  public void setData(short[][] data) {
    m_data = data;
  }

  /**
   * Same grey lookup as the first part of createLut, but built from the given params: the
   * 4096-entry table maps the window brightness ± contrast/2 through gamma, e.g. brightness 2000
   * and contrast 1000 give 1500..2500; m_params is left unchanged.
   */
  public void setLut(RendererRendParams params)  {
    final int max = 4096;
    final double scale = (double) 255 / (double) (max - 1);
    final short[] lookupTable = new short[max];

    final int minval = params.m_preset.brightness - params.m_preset.contrast / 2;
    final int maxval = params.m_preset.brightness + params.m_preset.contrast / 2;

    VoxelCube.calcLut16(lookupTable, max - 1, true, minval, maxval, params.m_preset.gamma);
    m_RayTracingPanel.m_LUT = lookupTable;
  }
  // debug view, shows about 40 of the slices in a window
  public void debugImages() {
    
    // step is max(1, length/40), so 100 slices give step 2 and 50 windows, and 30 slices give step
    // 1.
    m_DebugImages = ImageDesktop.createImageDesktop(m_DebugImages);
    int step = Math.max(1, m_data.length/40);
    int width = m_params.m_sizeX;
    int height = m_params.m_sizeY;
    
    for (int i=0; i<m_data.length; i+=step) {
      if (i<m_data.length && m_data[i] != null) {
        String title = String.format("m_data[%d] (%dx%d)", i, width, height);
        BufferedImage img = ImageTools.createGrayscaleImage3(width, height, m_data[i]);
        if (img != null) m_DebugImages.add(img, title);
      }
    }
    
    // create companion image
    width = m_params.m_sizeX;
    // Reslices the stack: image i takes row i from each of the first sizeZ slices, giving a sizeX
    // by sizeZ section per y; each slice must hold at least sizeY rows of sizeX values.
    height = m_params.m_sizeZ;
    ImageDesktop m_DebugImages2 = ImageDesktop.createImageDesktop(null);
    int step2 = 1;
    short[][] buf = new short[m_params.m_sizeY/step2 + 1][width*height];
    
    for (int i=0; i<m_params.m_sizeY; i+=step2) {
      for (int j=0; j<height; j++) {
        for (int k=0; k<width; k++) {
          short val = m_data[j][i * m_params.m_sizeX + k];
          buf[i/step2][j*width + k] = val;
        }
      }   
    }
    
    for (int i=0; i<buf.length; i++) {
      String title = String.format("buf[%d] (%dx%d)", i, width, height);
      BufferedImage img = ImageTools.createGrayscaleImage3(width, height, buf[i]);
      if (img != null) m_DebugImages2.add(img, title);
    }

  }
  
  /**
   * Copies every preset field; the points and color arrays are cloned so that changes to the
   * copy's arrays do not reach the stored preset.
   */
  public RendPreset clonePreset(RendPreset preset) {
    RendPreset p = new RendPreset();
    p.setBrightness(preset.getBrightness());
    p.setBuiltin(preset.getBuiltin());
    p.setContrast(preset.getContrast());
    p.setGamma(preset.getGamma());
    p.setMode(preset.getMode());
    p.setSmoothing(preset.getSmoothing());
    p.setThreshold(preset.getThreshold());
    p.setTransparency(preset.getTransparency());
    if (preset.getPoints() != null) {
      p.setPoints(preset.getPoints().clone());
    }
    if (preset.getColorArray() != null) {
      p.setColorArray(preset.getColorArray().clone());
    }

    return p;
  }

  /**
   * An index outside 0..size-1, such as -1, yields a fresh default RendPreset instead of throwing.
   */
  public RendPreset getPreset(int rendMode) {
    RendPreset p = new RendPreset();
    if (rendMode > -1 && rendMode < m_RendPresets.size()) {
      p = clonePreset(m_RendPresets.get(rendMode));
    }
    return p;
  }

  /**
   * Forces the next paint to trace again at high quality, without fast rendering or threshold
   * marking.
   */
  public void resetRayTracingPanel() {
    m_RayTracingPanel.m_ThresholdMarked = false;
    m_RayTracingPanel.m_FastRendering = false;
    m_RayTracingPanel.m_NeedToTrace = true;
    m_RayTracingPanel.m_RendQual = REND_QUALITY_HIGH;
  }

  public void setParams(RendererRendParams rp) {
    m_params = rp;
  }

  public void loadRendPresets() {
    m_RendPresets = RendOptions.getBuildInPresets(null, null);
  }

  /**
   * Pushes m_params into the panel's fields before each paint, and m_params.m_preset must be set.
   * Transparency is tripled and clamped to 0..28, so 5 gives 15 and 10 gives 28, and preview
   * overrides both quality and trace count.
   */
  public void setRayTracingPanelParams() {
    m_RayTracingPanel.m_FastRendering = false;
    m_RayTracingPanel.m_NeedToUpdateGeometry = false;
    m_RayTracingPanel.m_NeedToUpdateJava3D = false;
    m_RayTracingPanel.m_NeedToUpdateRulers = false;
    m_RayTracingPanel.m_NeedToTrace = true;
    m_RayTracingPanel.m_ThresholdMarked = false;

    m_RayTracingPanel.m_LightMode = 0;
    m_RayTracingPanel.m_RendQual = REND_QUALITY_HIGH;
    m_RayTracingPanel.m_Threshold2 = 0;
    m_RayTracingPanel.m_RendMode = m_params.m_rendMode - 2;// zählt bei 2 los
    m_RayTracingPanel.m_RendBrightness = m_params.m_preset.brightness;
    m_RayTracingPanel.m_RendContrast = m_params.m_preset.contrast;
    m_RayTracingPanel.m_RendGamma = m_params.m_preset.gamma;
    m_RayTracingPanel.m_Threshold = m_params.m_preset.threshold;
    m_RayTracingPanel.m_Smoothing = m_params.m_preset.smoothing ? 1 : 0;

    final int transparency = m_params.m_preset.transparency * 3;
    // Wert 0...28
    m_RayTracingPanel.m_VoxelTraceCount = transparency < 0 ? 0 : (transparency > 28 ? 28 : transparency);

    if (m_params.m_preview) {
      m_RayTracingPanel.m_RendQual = REND_QUALITY_LOW;
      m_RayTracingPanel.m_VoxelTraceCount = 0;
    }

    m_RayTracingPanel.setLightMode(false);
  }


  // Rendering
  public void render() {
    // Without data or parameters, or without a positive width and height, there is nothing to
    // render, and the method returns with bInitDone unchanged.
    if ((m_data == null) || (m_params == null) || (m_params.m_panWidth < 1) || (m_params.m_sizeZ < 1)) {
      System.out.println("  PanoramaRenderer::render() fail, image size 0");
      return;
    }
    final long timeStart = System.currentTimeMillis();

    setRayTracingPanelParams();
    m_RayTracingPanel.setSize(m_params.m_panWidth, m_params.m_sizeZ);

    // Preview quarters the physical extents passed to init while the voxel counts stay the same,
    // e.g. 800 columns at 0.1 mm span 80 mm normally and 20 mm in preview.
    if (m_params.m_preview)
      m_RayTracingPanel.init(m_data,
                             m_params.m_panWidth, // sizeX
                             m_params.m_sizeY,    // sizeY
                             m_params.m_sizeZ,    // sizeZ
                             m_params.m_panWidth * m_params.m_pixelSize * 0.25,   // panWidth,  Abmessung in mm
                             m_params.m_sizeY * m_params.m_pixelSize * 0.25,
                             m_params.m_sizeZ * m_params.m_pixelSize * 0.25,
                             m_params.m_preset.pointArray,
                             m_params.m_preset.colorArray);
    else
      m_RayTracingPanel.init(m_data,
                             m_params.m_panWidth, // sizeX
                             m_params.m_sizeY,    // sizeY
                             m_params.m_sizeZ,    // sizeZ
                             m_params.m_panWidth * m_params.m_pixelSize,   // panWidth,  Abmessung in mm
                             m_params.m_sizeY * m_params.m_pixelSize,
                             m_params.m_sizeZ * m_params.m_pixelSize,
                             m_params.m_preset.pointArray,
                             m_params.m_preset.colorArray);


    // createLut runs after init and writes the grey and color tables straight into the panel's
    // fields.
    createLut();

    m_RayTracingPanel.m_DoPreview = false;
    m_RayTracingPanel.m_NeedToUpdateJava3D = false;
    m_RayTracingPanel.m_NeedToUpdateGeometry = false;
    m_RayTracingPanel.m_NeedToDrawSurface = false;

    // The panel paints into a new image that getRenderedImage hands out; update() later repaints
    // into this same image.
    m_image = new BufferedImage(m_params.m_panWidth, m_params.m_sizeZ, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = m_image.createGraphics();

    m_RayTracingPanel.paint(g2d);
    g2d.dispose();

    g2d=null;

    bInitDone = true;
  }

  public void update() {
    final long startTime = System.currentTimeMillis();
    if (!bInitDone || (m_data == null) || (m_image == null) || (m_params == null)) {
      System.out.println("PanoramaRenderer::update() failed, no data");
      return;
    }

    // Repeats render()'s setup without init: parameters, LUTs, pseudo-LUT and threshold are pushed
    // to the panel, and a trace is forced before repainting into m_image.
    setRayTracingPanelParams();
    createLut();
    m_RayTracingPanel.updatePseudoLUT(m_params.m_preset.pointArray, m_params.m_preset.colorArray);
    m_RayTracingPanel.updateThreshold(m_params.m_preset.threshold, false);
    m_RayTracingPanel.m_NeedToTrace = true;
    
    final Graphics2D g2d = m_image.createGraphics();
    m_RayTracingPanel.paint(g2d); 
    g2d.dispose();

    final double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
  }

  /**
   * LUT und Pseudo-LUT vorberechnen
   */
  public void createLut() {
    final int max = 4096;
    final double scale = (double) 255 / (double) (max - 1);
    final short[] lookupTable = new short[max];

    final int minval = m_params.m_preset.brightness - m_params.m_preset.contrast / 2;
    final int maxval = m_params.m_preset.brightness + m_params.m_preset.contrast / 2;

    // The lookup table (Kontrast, Helligkeit, etc.)
    VoxelCube.calcLut16(lookupTable, max - 1, true, minval, maxval, m_params.m_preset.gamma);
    m_RayTracingPanel.m_LUT = lookupTable;

    // color lookup table
    final int[] colorLookup = new int[256];
    Lut.calculatePseudoLUT(colorLookup, m_params.m_preset.pointArray, m_params.m_preset.colorArray);

    // m_SliceLUT takes the new array itself, while m_PseudoLUT keeps its own array and gets
    // entries copied in by index, so its length must not exceed 256.
    m_RayTracingPanel.m_SliceLUT = colorLookup;
    for (int i = 0; i < m_RayTracingPanel.m_PseudoLUT.length; i++)
      m_RayTracingPanel.m_PseudoLUT[i] = colorLookup[i];
  }

  public BufferedImage getRenderedImage() {  // return BufferedImage
    // Call only after render(), since m_image is null before that and after clear().
    System.out.format("getRenderedImage() image %dx%d\n", m_image.getWidth(), m_image.getHeight());
    return m_image;
  }


  /**
   * Releases the panel's buffers but keeps the panel, so setData, setParams and render() can start
   * over.
   */
  public void clear() {
    m_RayTracingPanel.clearBuffers();
    bInitDone = false;
    m_data = null;
    m_image = null;
  }
  
  public void updatePreset(RendererRendParams rp) {
    
  }

}
