/*
 * Shows a small borderless dialog with vertical contrast and brightness sliders, each ranging from
 * -50 to 50. Each change rebuilds the inherited lookup table and filters the original image into
 * the processed preview. When a completed ROI and an image view are given, only the ROI rectangle
 * is filtered. Slider moves and mouse drags both end in updateImage, which then asks the listener
 * to repaint. onOK hands the final values to the listener as a CImageOp. The constructor reads
 * m_OkCancelPanel right after the superclass constructor, so create_GUI has to have run by then.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

/**
 * ContrastBrightness dialog.
 */

public final class ContrastBrightnessDlg extends AdjustmentDlg
{
  /** Maximum contrast/brightness value. */
  private static final int MAX_VALUE = 50;
  /** Minimum contrast/brightness value. */
  private static final int MIN_VALUE = -50;
  /** Use Lookup Table (LUT) for contrast & brightness adjustment. */
  private static final boolean USE_LUT = true;
  
  // imaging dialog default values
  /** Current contrast value. */
  private int m_Contrast = 0;  
  /** Current brightness value. */
  private int m_Brightness = 0;
  
  private JSlider m_ContrastSlider;
  private JSlider m_BrightnessSlider;
  private JLabel m_ContrastLabel;
  private JLabel m_BrightnessLabel;
  private JPanel m_OkCancelPanel;
  private CAnnotation m_ROI;
  private ImageView m_ImageView;

  private boolean m_IsGlobalAdjustment = false;

  /**
   * Constructor.
   * @param owner owner frame
   * @param source source component
   * @param showOkCancelPanel Ok and Cancel buttons visible
   * @param adjustListener adjustment listener
   * @param image image for preview
   * @param imageView image view
   * @param roi region of interest(ROI), or null
   */
  public ContrastBrightnessDlg( Frame owner, Component source, boolean showOkCancelPanel,
      IAdjustListener adjustListener, BufferedImage image, ImageView imageView, CAnnotation roi )
  {
    super( owner, "", source, adjustListener, image, USE_LUT);

    // A dialog without OK and Cancel buttons counts as a global adjustment.
    m_IsGlobalAdjustment = !showOkCancelPanel;

    m_ImageView = imageView;
    m_ROI = roi;
    // Hiding the button panel and packing again shrinks the dialog to the sliders only.
    if (!showOkCancelPanel){
      m_OkCancelPanel.setVisible(false);
      pack();
    }
  }
  
  @Override
  protected boolean isGlobalAdjustment() {
    return m_IsGlobalAdjustment;
  }

  @Override
  public void mouseDragged(int deltaX, int deltaY){
    // A horizontal drag changes brightness and a vertical drag changes contrast, one unit per
    // pixel. Both are clamped to [-50, 50]; for example, brightness 45 with deltaX 10 gives 55,
    // which becomes 50.
    int brightness = m_Brightness + deltaX;
    int contrast = m_Contrast + deltaY;

    if ( brightness < MIN_VALUE) {
      brightness = MIN_VALUE;
    }else if ( brightness > MAX_VALUE ) {
      brightness = MAX_VALUE;
    }
    if ( contrast < MIN_VALUE ) {
      contrast = MIN_VALUE;
    }
    else if ( contrast > MAX_VALUE ) {
      contrast = MAX_VALUE;
    }
    // Each setValue that changes a slider fires the change listener, which runs updateImage, so
    // one drag can recompute up to three times. The last, explicit call reads both new slider
    // values.
    if ( contrast != m_Contrast || brightness != m_Brightness ) {
      m_Contrast = contrast;
      m_Brightness = brightness;
      m_ContrastSlider.setValue(contrast);
      m_BrightnessSlider.setValue(brightness);
      updateImage();
    }
  }

  /** Update m_ProcessedImage */
  private void updateImage()
  {
      // The sliders hold the real values; the fields and labels are read back from them.
      m_Contrast = m_ContrastSlider.getValue();
      m_ContrastLabel.setText( Integer.toString(m_Contrast) );
      m_Brightness = m_BrightnessSlider.getValue();
      m_BrightnessLabel.setText( Integer.toString(m_Brightness) );
      Lut.calcContrastLut( m_LookupTable, m_Contrast, m_Brightness, 255 );

      if (USE_LUT){
       // status 1: ROI is completed, adjust only the ROI area
       if(m_ImageView!=null&&m_ROI!=null&&m_ROI.getStatus()==1){
          BufferedImage biROI=null;
          
          // ROI coordinates are scaled by the zoom and rounded by adding 0.5 and truncating; for
          // example, X1 10.3 at zoom 2 gives 20.6 + 0.5, which is 21.
          double zoom=m_ImageView.getZoomFactor();
          int x=(int)(m_ROI.getAnnotation().getX1()*zoom+0.5);
          int y=(int)(m_ROI.getAnnotation().getY1()*zoom+0.5);
          int w=(int)((m_ROI.getAnnotation().getX2()-m_ROI.getAnnotation().getX1())*zoom+0.5);
          int h=(int)((m_ROI.getAnnotation().getY2()-m_ROI.getAnnotation().getY1())*zoom+0.5);
          // The ROI is kept inside the image, as the rounding can push it past the edge.
          x=Math.min(Math.max(x,0),m_OrigImage.getWidth()-1);
          y=Math.min(Math.max(y,0),m_OrigImage.getHeight()-1);
          // The size is cut to what fits from (x, y) and kept at least 1, so getSubimage stays
          // inside the image; for example, width 100, x 95 and w 20 give w 5.
          w=Math.max(Math.min(w,m_OrigImage.getWidth()-x),1);
          h=Math.max(Math.min(h,m_OrigImage.getHeight()-y),1);
          // The processed image is created on first use and reused afterwards.
          if(m_ProcessedImage==null)
            m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
          // Only multi-component images get an explicit destination; otherwise null lets the
          // filter create its own.
          if(m_OrigImage.getColorModel().getNumColorComponents()>1)
            biROI=ImageTools.createCompatibleImage(m_OrigImage,w,h);
          BufferedImage roiImage = m_LookupOp.filter( m_OrigImage.getSubimage(x, y, w, h), biROI );
          // The whole original is copied first, then the filtered ROI is pasted at (x, y), so
          // pixels outside the ROI stay unadjusted.
          Raster srcRaster = m_OrigImage.getData();
          Raster roiRaster=roiImage.getData();
          WritableRaster dstRaster=m_ProcessedImage.getRaster();
          dstRaster.setRect(0, 0, srcRaster);
          dstRaster.setRect(x,y, roiRaster);

      }
       else m_ProcessedImage = m_LookupOp.filter( m_OrigImage, m_ProcessedImage );
      }

      if( m_AdjustListener != null )
          m_AdjustListener.repaintFrame();
  }


  @Override
  protected final void create_GUI()
  {
    Container contentPane = getContentPane();

    m_ContrastSlider = new JSlider( SwingConstants.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast );
    m_ContrastLabel = new JLabel( "-88" );
    final JPanel cpanel = createSliderPanel( "d_contrast.png", m_ContrastSlider, m_ContrastLabel );

    m_BrightnessSlider = new JSlider( SwingConstants.VERTICAL, MIN_VALUE, MAX_VALUE, m_Contrast );
    m_BrightnessLabel = new JLabel( "-88" );
    final JPanel bpanel = createSliderPanel( "d_brightness.png", m_BrightnessSlider, m_BrightnessLabel );

    // add listener to sliders
    SliderChangeListener listener = new SliderChangeListener();
    // Both sliders share one listener, and each update reads both values.
    m_ContrastSlider.addChangeListener( listener );
    m_BrightnessSlider.addChangeListener( listener );

    JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );

    panel.add(cpanel);
    panel.add( Box.createRigidArea( new Dimension(6, 0) ) );
    panel.add(bpanel);
    panel.setAlignmentX(0.5f);
    contentPane.add( panel );

    m_OkCancelPanel = createVerticalOkCancelPanel();
    m_OkCancelPanel.setAlignmentX(0.5f);
    contentPane.add(m_OkCancelPanel);

    setUndecorated( true );

    ((JComponent)contentPane).setBorder( BorderFactory.createLineBorder(Color.BLACK) );
    
    // pack dialog to minimal size
    pack();
  }

  @Override
  public final void onOK()
  {
    // An ROI whose status is not 1 is dropped, so the operation is built with a null ROI. The
    // dialog is disposed even when there is no listener.
    if( m_AdjustListener != null ) {
      if (m_ROI != null && m_ROI.getStatus()!=1)
        m_ROI = null;
      CImageOp cimageOp = new CImageOp( 1, m_ROI);
      cimageOp.setContrast(m_Contrast);
      cimageOp.setBrightness(m_Brightness);
      m_AdjustListener.adjustmentAccepted(cimageOp);
    }
    dispose();
  }
  
  /**
   * Stacks the icon, a slider fixed at 20x100 and a centered value label, which starts at "0", in
   * one column.
   */
  private JPanel createSliderPanel( String iconName, JSlider slider, JLabel label )
  {
    JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );

    ImageIcon icon = ResImg.loadIcon(iconName);
    JLabel ilabel = new JLabel( icon );
    ilabel.setAlignmentX(0.5f);
    panel.add( ilabel );

    // Setting minimum, maximum and preferred sizes alike keeps BoxLayout from stretching the
    // slider.
    slider.setMinimumSize( new Dimension(20, 100) );
    slider.setMaximumSize( new Dimension(20, 100) );
    slider.setPreferredSize( new Dimension(20, 100) );
    slider.setSize( new Dimension(20, 100) );
    slider.setAlignmentX(0.5f);
    panel.add( slider );

    label.setAlignmentX(0.5f);
    label.setHorizontalAlignment( SwingConstants.CENTER );
    label.setText("0");
    panel.add( label );

    return panel;
  }

  private class SliderChangeListener implements ChangeListener 
  {
    public void stateChanged(ChangeEvent e)
    {
      updateImage();
    }
  }
}
