package torrotor.surfacescan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

public class DeviationMapAdjustmentPanel extends RxDialog
{
  /** Preferred width of color map display*/
  private int m_Width = 512;
  
  /** Preferred height of color map display*/
  private int m_Height = 256;
  
  /** Set true if occlusion map is displayed - otherwise before-after map is active*/
  private boolean m_IsOcclusionMap = false;
  
  /** Deviation color map for before-after scan comparison*/
  protected BufferedImage m_DeviationPaletteBeforeAfter;
  
  /** Deviation color map for occlusion param computation*/
  protected BufferedImage m_DeviationPaletteOcclusion;
  
  /** Deviation scale image*/
  protected BufferedImage m_DeviationScaleImage;
  
  private JSlider m_Slider;
  private JPanel m_SliderPanel;
  private JPanel m_ColorMap;
  private JPanel m_DeviationPanel;
  private JLabel m_ValueLabelMax;
  private JLabel m_ValueLabelMin;
  private JLabel m_ValueLabelHalf;
  private JRadioButton m_OcclusionButton;
  private JRadioButton m_BeforeAfterButton;
  
  /** Slider listener*/
  private ChangeListener m_SliderListener;
  
  /** Default spectrum width*/
  private int m_DefaultSpectrumWidth = 5;
  
  /** Background color of this color mapping panel*/
  private Color m_BGColor;
  
  /** Before-after scan surface deviation calculator*/
  private SurfaceDeviationCalculator m_Sdc;
  
  /** Occlusion parameter surface deviation calculator*/
  private SurfaceDeviationCalculatorF m_SdcF; 
  
  /** 3D user interface*/
  private SurfaceScanUI m_UI;
  
  /** Timer*/
  private long m_Timer;
  
  /** Constructor
   * 
   * @param dialogOwner
   */
  public DeviationMapAdjustmentPanel(JFrame dialogOwner,
                                     SurfaceScanUI surfaceScanUI,
                                     SurfaceDeviationCalculator sdc,
                                     SurfaceDeviationCalculatorF sdcF,
                                     PMCanvas3D m_Canvas)
  {
    super(dialogOwner, false, true);
    m_Sdc = sdc;
    m_SdcF = sdcF;
    m_UI = surfaceScanUI;
     
    // Obtain the background color 
    Color white = Color.WHITE;
    Color blue = UITools.DARK_BLUE;
    // Mixes 80% white with 20% dark blue per channel, giving a pale blue tint; each channel stays
    // within 0..255 because both inputs do.
    m_BGColor = new 
                Color((int)((double)white.getRed() * 0.8 + (double)blue.getRed() * 0.2), 
                      (int)((double)white.getGreen() * 0.8 + (double)blue.getGreen() * 0.2), 
                      (int)((double)white.getBlue() * 0.8 + (double)blue.getBlue() * 0.2) );    
    
    // Obtain the color map for before-after scan comparison
    m_DeviationPaletteBeforeAfter = SurfaceDeviationCalculator.getDeviationColorMap();
    // Obtain the color map for occlusion param computation
    m_DeviationPaletteOcclusion = SurfaceDeviationCalculatorF.getDeviationColorMap();
  }
  
  /**
   * Initializes the panel for proper function
   */
  public void init()
  {
    // The mode follows whichever calculator was passed: a non-null occlusion calculator always
    // starts the panel in occlusion mode.
    if( m_SdcF != null )
      m_IsOcclusionMap = true;
    else
      m_IsOcclusionMap = false;
    
    if( m_IsOcclusionMap )
      m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteOcclusion);        
    else
      m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteBeforeAfter);
    
    // The scale image must exist before createGUI, because the slider and color map sizes are
    // taken from its height and width.
    createGUI();        
  }
  
  /***
   * Creates GUI components for this panel
   */
  private void createGUI()
  {
    m_DeviationPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    getContentPane().add(m_DeviationPanel);

    
    //==================  create spectrum width slider ========================
    m_Slider = new JSlider(JSlider.VERTICAL, 
                         1, 25, 
                         m_DefaultSpectrumWidth);
    m_Slider.setOpaque(false);
    // The slider is 10 px shorter than the scale image so its track roughly spans the palette
    // between the black border lines.
    m_Slider.setMinimumSize(new Dimension(30, m_DeviationScaleImage.getHeight() - 10));
    m_Slider.setMaximumSize(new Dimension(30, m_DeviationScaleImage.getHeight() - 10));
    m_Slider.setSize(new Dimension(30, m_DeviationScaleImage.getHeight() - 10));
    m_Slider.setPreferredSize(new Dimension(30, m_DeviationScaleImage.getHeight() - 10));
    m_Slider.setBackground(m_BGColor);
    
    //================== create slider labels panel ==========================    
    JPanel valuePanel = new JPanel();
    valuePanel.setLayout(new BorderLayout());
    valuePanel.setAlignmentX(Component.LEFT_ALIGNMENT );
    
    m_ValueLabelMax = new JLabel(String.valueOf(25.0) + " mm");
    m_ValueLabelMin = new JLabel(String.valueOf(-25.0) + " mm");
    m_ValueLabelHalf= new JLabel("0.0 mm");
    
    valuePanel.add(m_ValueLabelMax, BorderLayout.NORTH);
    valuePanel.add(m_ValueLabelHalf, BorderLayout.CENTER);
    valuePanel.add(m_ValueLabelMin, BorderLayout.SOUTH);
    valuePanel.setBackground(m_BGColor);
    
        
    //=================== create slider listener =============================
    m_SliderListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Exit if there is no source
        if( e.getSource() == null)
          return;
        
        // Only the spectrum slider drives this listener; the value is the maximum deviation in mm,
        // from 1 to 25.
        if( e.getSource() == m_Slider)
        {
          double maxDeviation = m_Slider.getValue();
          
          // Occlusion mode shows a one-sided range, for example 10 gives 10, 5 and 0 mm;
          // before-after mode is symmetric, giving 10, 0 and -10 mm.
          if( m_IsOcclusionMap )
          {
            m_ValueLabelMax.setText(String.valueOf(maxDeviation) + " mm");
            m_ValueLabelHalf.setText(String.valueOf(maxDeviation / 2.0) + " mm");
            m_ValueLabelMin.setText("0 mm");            
          }
          else
          {
            m_ValueLabelMax.setText(String.valueOf(maxDeviation) + " mm");
            m_ValueLabelHalf.setText("0 mm");
            m_ValueLabelMin.setText(String.valueOf(-maxDeviation) + " mm");
          }
                    
          // The occlusion calculator takes priority when both are set, and it is passed the
          // current mode flag; with neither set, only the labels change.
          if( m_SdcF != null)
          {
            // Recalculate color array 
            Color3f[] colors = m_SdcF.getDeviationColorArray(maxDeviation, null, m_IsOcclusionMap);
            // Refresh colors in 3d canvas
            m_UI.updateDeviationColors(colors);
          }
          else if( m_Sdc != null)
          {
            // Recalculate color array 
            Color3f[] colors = m_Sdc.getDeviationColorArray(maxDeviation, null);
            // Refresh colors in 3d canvas
            m_UI.updateDeviationColors(colors);
          }
        }
      }
    };
    m_Slider.addChangeListener(m_SliderListener);
    
    //=================== create color map display ===========================
    m_ColorMap = new JPanel()
    {
      // Paints the current scale image directly, so replacing m_DeviationScaleImage followed by a
      // repaint is enough to switch palettes.
      public void paint(Graphics g)
      {                
        Graphics2D g2d = (Graphics2D) g;
        g2d.drawImage(m_DeviationScaleImage, 0, 0, 
                      m_DeviationScaleImage.getWidth(),
                      m_DeviationScaleImage.getHeight(), null);
      };      
    };
    
    m_ColorMap.setMinimumSize(new Dimension(m_DeviationScaleImage.getWidth(), 
                                        m_DeviationScaleImage.getHeight()));
    m_ColorMap.setMaximumSize(new Dimension(m_DeviationScaleImage.getWidth(), 
                                            m_DeviationScaleImage.getHeight()));
    m_ColorMap.setSize(new Dimension(m_DeviationScaleImage.getWidth(), 
                                     m_DeviationScaleImage.getHeight()));
    m_ColorMap.setPreferredSize(new Dimension(m_DeviationScaleImage.getWidth(), 
                                              m_DeviationScaleImage.getHeight()));
    m_ColorMap.setBackground(m_BGColor);
        
    //=========================== color map panel =============================
    
    JPanel colorBarPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);    
    colorBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT );
    colorBarPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
    colorBarPanel.add(m_Slider);    
    colorBarPanel.add(Box.createHorizontalStrut(5));    
    colorBarPanel.add(m_ColorMap);    
    colorBarPanel.add(Box.createHorizontalStrut(10));
    colorBarPanel.add(valuePanel);
    colorBarPanel.setBackground(m_BGColor);
    
    //===================== create before-after and occlusion button ===========
    m_BeforeAfterButton = new JRadioButton("Before-After Map");
    // Before-after is preselected even when init chose occlusion mode, so the radio buttons can
    // disagree with m_IsOcclusionMap until the user clicks one.
    m_BeforeAfterButton.setSelected(true);
    m_BeforeAfterButton.setBackground(m_BGColor);
    
    m_OcclusionButton = new JRadioButton("Occlusion Map");  
    m_OcclusionButton.setBackground(m_BGColor);

    ActionListener occlusionButtonListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        // Only the newly selected button acts, so one click regenerates the map once rather than
        // twice.
        if( m_OcclusionButton.isSelected() )
        {
          // Set flag to true
          m_IsOcclusionMap = true;
          // Regenerate the color and slider maps
          regenerateColorMap();
        }
      }
    };
    m_OcclusionButton.addActionListener(occlusionButtonListener);
    
    
    ActionListener beforeAfterButtonListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        if( m_BeforeAfterButton.isSelected() )
        {
          // Set flag to false
          m_IsOcclusionMap = false;
          // Regenerate the color and slider maps
          regenerateColorMap();
        }
      }
    };
    m_BeforeAfterButton.addActionListener(beforeAfterButtonListener);
    
    ButtonGroup btnGroup = new ButtonGroup();
    btnGroup.add(m_BeforeAfterButton);
    btnGroup.add(m_OcclusionButton);
    
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT );
    buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT   );
    buttonPanel.add(m_BeforeAfterButton);
    buttonPanel.add(m_OcclusionButton);
    buttonPanel.setBackground(m_BGColor);
    
    
    m_DeviationPanel.add(colorBarPanel);
    m_DeviationPanel.add(buttonPanel);
    m_DeviationPanel.setBackground(m_BGColor);
    m_DeviationPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    
    pack();
    
    // Sets the labels for the default width of 5 mm; the occlusion branch below then overrides
    // them with 5.0, 2.5 and 0.0 mm.
    m_ValueLabelMax.setText(String.valueOf((double)m_DefaultSpectrumWidth) + " mm");
    m_ValueLabelMin.setText(String.valueOf((double)-m_DefaultSpectrumWidth) + " mm");
    m_ValueLabelHalf.setText("0.0 mm");
    
    if( m_IsOcclusionMap )
    {
      m_ValueLabelMax.setText(String.valueOf((double)m_DefaultSpectrumWidth) + " mm");
      m_ValueLabelHalf.setText(String.valueOf(m_DefaultSpectrumWidth / 2.0) + " mm");
      m_ValueLabelMin.setText("0.0 mm");            
    }
    
  }// createGUI
    
  /**
   * Regenerates the color map for current user dialog 
   */
  private void regenerateColorMap()
  {
    // Refresh color map
    if( m_IsOcclusionMap )
      m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteOcclusion);        
    else
      m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteBeforeAfter); 
    
    // Redraw color map
    m_ColorMap.repaint();
    // Regenerate color map slider
    m_SliderListener.stateChanged(new ChangeEvent(m_Slider));
  }
       
  
  /**
   * Creates a deviation scale image from the given color palette
   */  
  private BufferedImage getDeviationScaleImage(BufferedImage deviationPalette) 
  {        
    // Set width and height of color map
    int w = deviationPalette.getWidth() + 5;
    // The extra 5 px of width and 80 px of height add room around the palette; the palette is
    // stretched to fill h minus 2*d vertically.
    int h = deviationPalette.getHeight() + 80;
    
    // Vertical margin of the color palette
    int d = 7;
    
    // Create new BufferedImage
    BufferedImage resImage = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);        
    // Get 2D graphics to draw the color palette
    Graphics2D g2d = (Graphics2D)resImage.getGraphics();    
    
    // Render the color palette to image
    g2d.drawImage(deviationPalette, 0, d, deviationPalette.getWidth(),
                  h - 2 * d, null);
    // Draw border "lines"
    // Use black color
    g2d.setColor(Color.BLACK);
    // Draw border lines
    g2d.drawLine(0, d, deviationPalette.getWidth() + 5, d);
    // Marks the midpoint, which is 0 mm in before-after mode and half the width in occlusion mode.
    g2d.drawLine(0, h / 2, deviationPalette.getWidth() + 5, h / 2);
    g2d.drawLine(0, h - d, deviationPalette.getWidth() + 5, h - d);    
    
    // Dispose graphics context
    g2d.dispose();
    
    return resImage;
  }
  
  /**
   * Returns the default spectrum width
   */
  public int getDefaultSpectrumWidth()
  {
    return m_DefaultSpectrumWidth;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see belsatec.uikit.RxDialog#onOK()
   */
  protected void onOK()
  {
    // Disposing releases the dialog, so it cannot be shown again after OK.
    this.dispose();
  }

  /*
   * (non-Javadoc)
   * 
   * @see belsatec.uikit.RxDialog#getHelpCode()
   */
  protected int getHelpCode()
  {
    return 0;
  }
}
