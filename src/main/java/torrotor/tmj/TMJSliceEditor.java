package torrotor.tmj;

import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.SliceController;
import torrotor.res.ResImg3D;

import ralradex.tools.StrTools;

/**
 * Editor panel for changing width, distance and thickness of 
 * tmj section rendering parameters.
 * Has three sliders: section distance, section width and slice thickness.
 * 
 * @see TMJActionController
 */
public class TMJSliceEditor
    implements SliceChangeListener {

  /**
   * Jsliders of panel
   */
  private JSlider m_SecDistanceSlider;
  private JSlider m_ThicknessSlider;
  private JLabel m_ThicknessValueLb;
  private JSlider m_SecWidthSlider;
  private JLabel m_SecDistanceValueLb;
  private JLabel m_SecWidthValueLb;
  /**
   * Listeners of sliders
   */
  private ChangeListener m_SecDistanceSliderListener;
  private ChangeListener m_ThicknessSliderListener;
  private ChangeListener m_WidthSliderListener;
  /**
   * Tells whether the section is computed for the first time.
   */
  private boolean m_InitialSectionState = true;
  /**
   * Pixel size received from the slice controller.
   */
  private double m_PixelSize = 0.16;
  /**
   * Format of presented values
   */
  private DecimalFormat m_ValueFormat;
  /**
   * Base panel of this editor
   */
  private final JPanel m_BasePanel = PanelFactory
      .createEmptyPanel(BoxLayout.Y_AXIS);
  /**
   * Action controller of TMJ-panels.
   * this is used to handle user input
   */
  private TMJActionController m_Controller;

  private String m_ModuleKey;
  
  private int m_Thickness;
  private double m_CurrentWidth;
  private double m_CurrentThickness;
  private double m_CurrentDistance;
  private int widthMin ;
  private int widthMax = 701;

  /**
   * Constructor
   * @param actionController is the controller which sends sliceChangeEvents
   */
  public TMJSliceEditor(TMJActionController actionController, String moduleKey) {

    m_Controller = actionController;
    if (m_Controller != null) {
      m_Controller.addSliceChangeListener(this);
    }
    
    m_ModuleKey = moduleKey;
    m_ValueFormat = new DecimalFormat("00.0");
    createPanel();
  } // constructor


  /**
   * this method handles slice change events from tmjcontroller. It responds to
   * the state changes of sections and keeps the sliders in sync with the
   * controller.
   * @param event is slicechangeevent which messages of the current position of
   * section.
   */
  public void sliceChangePerformed(SliceChangeEvent event) {

    int id = event.getID();
    // Events 33, 34 and 35 all refresh the three section values together; event 18 only updates
    // the pixel size, and event 12 only updates the thickness.
    if (id == 33 || id == 34 || id == 35) {
      //Section change: distance, width and thickness are all refreshed
      SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
      double value = sc.getSectionDistance(m_ModuleKey);
      // m_CurrentDistance holds ten times the controller distance, so 0.1 * m_CurrentDistance is
      // compared with the raw value; the slider is only rewritten when the distance really
      // changed.
      if(value != 0.1*m_CurrentDistance){
        m_CurrentDistance = 10. * value;
        updateDistanceSlider( sc.getSectionDistance(m_ModuleKey) );
      }
      // Width is converted from pixels to slider units: pixel count times pixel size gives mm,
      // times 10 gives tenths of a mm. Example: 100 px at 0.16 mm gives 160, shown as 16.0.
      value = sc.getExactSectionWidth(m_ModuleKey) * m_PixelSize*10.;
      if( value != m_CurrentWidth){
        m_CurrentWidth  = value;
        updateWidthSlider( value );
      }
      value = sc.getSectionThickness(m_ModuleKey);
      // m_CurrentThickness is kept in slider units (tenths of a mm), so it is scaled back by 0.1
      // before comparing with the controller thickness in mm.
      if(value != 0.1*m_CurrentThickness){
        m_CurrentThickness  = 10. * value;
        updateThicknessSlider( value );
      }
    }else if (id == 18) {
         //This changes the pixel size which needs be updated. PixelSize is
        //Also used to update slider minimum values.
     SliceControllerTMJ sc = (SliceControllerTMJ) event.getSource();
     m_PixelSize = sc.getPixelSize();
     // Width minimum in slider units is pixel size times 100 rounded, e.g. 0.16 gives 16, i.e. 1.6
     // mm, which is ten pixels wide. It only takes effect on the next updateWidthSlider call.
     widthMin=(int)(m_PixelSize*100.+0.5);
    }
    else if (id == 12) {
      SliceController sc = (SliceController) event.getSource();
      updateThicknessSlider( sc.getThickness(m_ModuleKey) );
    }

  }// sliceChangePerformed

  /**
   * Updates the distance slider
   * @param value Distance value
   */
  private void updateDistanceSlider(double value) {
    // The listener is detached while the slider is set programmatically; otherwise setValue would
    // fire stateChanged and send the same distance back to the controller.
    m_SecDistanceSlider.removeChangeListener(m_SecDistanceSliderListener);
    // Minimum is one pixel in tenths of a mm, e.g. 0.16 gives (int)(1.6 + 0.5) = 2, i.e. 0.2 mm. A
    // value below it is clamped by the slider.
    m_SecDistanceSlider.setMinimum( (int) (m_PixelSize * 10 + 0.5));
    m_SecDistanceSlider.setValue( (int) (value * 10 + 0.5));
    m_SecDistanceSlider.setExtent(1);
    m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(
        value)));
    m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
  }// updateDistanceSlider

  /**
   * Updates the thickness slider
   * @param value Thickness value
   */
  private void updateThicknessSlider(double value) {
    
    // Thickness in tenths of a mm, rounded half up, e.g. 0.94 mm gives 9. If the rounded value
    // equals the last one, nothing is updated, so repeated events cost nothing.
    int thickness = (int)(value * 10 + 0.5);
    if(m_Thickness!=thickness){
      m_Thickness = thickness;
      m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);
      int minimum =(int)(m_PixelSize*10+0.5);        
      m_ThicknessSlider.setMinimum(minimum);
      // A thickness under one pixel is shown at the minimum on the slider. The label below still
      // shows the unclamped value.
      if(thickness<minimum){
        m_ThicknessSlider.setValue(minimum);
      }else{
        m_ThicknessSlider.setValue(thickness);
      }
      m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(
          value)));
      m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
    }
  }// updateThicknessSlider
  
  /**
   * Updates the width slider
   * @param value Value of slider
   */
  private void updateWidthSlider(double value) {
    m_SecWidthSlider.removeChangeListener(m_WidthSliderListener);
    m_SecWidthSlider.setMinimum(widthMin);
    // Here value is already in tenths of a mm, so it is only rounded. The label divides it by ten
    // for display.
    m_SecWidthSlider.setValue( (int) (value+0.5));
    m_SecWidthSlider.setExtent(1);
    m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(.1*
        value)));
    
    m_SecWidthSlider.addChangeListener(m_WidthSliderListener);
  }// updateWidthSlider


  /**
   * Sets the initial section state.
   * @param s true if the section is computed for the first time.
   */
  public void setInitialSectionState(boolean s) {
    m_InitialSectionState = s;
  }// setInitialSectionState


  /**
   * Creates and initializes the editors layout
   */
  private void createPanel() {

    //DISTANCE Slider
    JPanel distPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    distPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    distPanel.setOpaque(false);
    //There is now a dummy text to ensure the right layout and slider position
    //these will be independently updated
    m_SecDistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.
        format(m_PixelSize)));
    //slider values are ten times the values shown in the gui
    m_SecDistanceSlider = new JSlider(JSlider.VERTICAL, 1, 121, 50);
    ImageIcon distIcon = ResImg3D.loadIcon("i_edit_sec_dist.png");
    
    JLabel distIconlabel = new JLabel(distIcon);
    distIconlabel.setAlignmentX(0.5f);
    if (UITools.isInSmallYMode()) {
      LayoutTools.setComponentSize(m_SecDistanceSlider, 20, 45);
    }else {
      LayoutTools.setComponentSize(m_SecDistanceSlider, 20, 90);
    }
    //provide alignment of components
    m_SecDistanceSlider.setAlignmentX(0.5f);
    m_SecDistanceSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_SecDistanceValueLb.setAlignmentX(0.5f);
    m_SecDistanceValueLb.setHorizontalAlignment(JLabel.CENTER);
    distPanel.add(m_SecDistanceValueLb);
    JLabel distanceMmLabel = new JLabel("mm");
    distanceMmLabel.setFont(distanceMmLabel.getFont().deriveFont(8f));
    distanceMmLabel.setAlignmentX(0.5f);
    distPanel.add(distanceMmLabel);
    distPanel.add(m_SecDistanceSlider);
    distPanel.add(distIconlabel);
    //listener which run actions for section distance
    m_SecDistanceSliderListener = new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        double distance = 0.1*m_SecDistanceSlider.getValue();
        m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(
            distance)));
        if(m_Controller!=null){
          // While dragging, the controller gets intermediate values flagged as adjusting. On
          // release the same distance is also sent a second time, explicitly as final.
          m_Controller.adjustSectionDistance( distance, 
              m_SecDistanceSlider.getValueIsAdjusting(), m_ModuleKey );
          if(!m_SecDistanceSlider.getValueIsAdjusting()){
            m_Controller.adjustSectionDistance( distance, false, m_ModuleKey );
          }
        }
      }//statechanged
    };//slider

    m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
    //mouse wheel listener which sets value from mouse wheel
    m_SecDistanceSlider.addMouseWheelListener(new MouseWheelListener() {

      public void mouseWheelMoved(MouseWheelEvent mwe) {
        // Each wheel notch moves by one slider unit, 0.1 mm. Scrolling down lowers the value.
        // setValue below also fires the change listener, which reports the value again.
        int value =  m_SecDistanceSlider.getValue();
        if(mwe.getWheelRotation()>0){
           value -= 1;
        }else if(mwe.getWheelRotation()<0){
           value += 1;
        }
        value = Math.max(m_SecDistanceSlider.getMinimum(), Math.min(
            m_SecDistanceSlider.getMaximum() - m_SecDistanceSlider.getExtent(), value));
        double distance = 0.1*value;
        m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(
            distance)));
        m_SecDistanceSlider.setValue(value);
        if(m_Controller!=null){
          m_Controller.adjustSectionDistance( distance, false, m_ModuleKey );
        }
        
      }
    });
    
    
    //THICKNESS SLIDER
    JPanel thickPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    thickPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    
    m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(
        m_PixelSize * 40.)));
    // Thickness range 1 to 50 covers 0.1 to 5.0 mm. The label instead starts at four pixels, 0.64
    // mm with the default pixel size.
    m_ThicknessSlider = new JSlider(JSlider.VERTICAL, 1, 50, 9 );
    ImageIcon thicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
    JLabel thickIconlabel = new JLabel(thicknessIcon);
    thickIconlabel.setAlignmentX(0.5f);
    if (UITools.isInSmallYMode()) {
      LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
    }else {
      LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);
    }
    //provide alignment of components
    m_ThicknessSlider.setAlignmentX(0.5f);
    m_ThicknessSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_ThicknessValueLb.setAlignmentX(0.5f);
    m_ThicknessValueLb.setHorizontalAlignment(JLabel.CENTER);
    thickPanel.add(m_ThicknessValueLb);
    JLabel thicknessMmLabel = new JLabel("mm");
    // All three unit labels use the font derived from the distance label, so they get the same 8pt
    // size.
    thicknessMmLabel.setFont(distanceMmLabel.getFont().deriveFont(8f));
    thicknessMmLabel.setAlignmentX(0.5f);
    thickPanel.add(thicknessMmLabel);
    thickPanel.add(m_ThicknessSlider);
    thickPanel.add(thickIconlabel);
    //listener which run actions for slice thickness
    m_ThicknessSliderListener = new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        
        // Like the distance and width listeners, this one and the wheel handler below only call
        // the controller when one is set.
        m_CurrentThickness  = m_ThicknessSlider.getValue();
        m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(
            .1*m_CurrentThickness)));
        if(m_Controller!=null){
          m_Controller.adjustThickness( .1*m_CurrentThickness, 
              m_ThicknessSlider.getValueIsAdjusting(), m_ModuleKey );
        }
        
      }
    };
    m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
    m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent mwe) {
        int value = m_ThicknessSlider.getValue();
        if(mwe.getWheelRotation()>0){
           value -= 1;
        }else if(mwe.getWheelRotation()<0){
           value += 1;
        }
        value = Math.max(m_ThicknessSlider.getMinimum(), Math.min(
            m_ThicknessSlider.getMaximum() - m_ThicknessSlider.getExtent(), value));
        m_CurrentThickness  = value;
        m_ThicknessSlider.setValue(value);
        m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(
            .1*m_CurrentThickness)));
        m_ThicknessSlider.setValue(value);
        if(m_Controller!=null){
          m_Controller.adjustThickness( .1*m_CurrentThickness,false,m_ModuleKey);
        }
      }
    });


    //Section WIDTH slider
    JPanel widthPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    widthPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    //There is now a dummy text to ensure the right layout and slider position
    //these will be independently updated
    m_SecWidthValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(
        16)));
    // Range 1 to 701 covers 0.1 to 70.1 mm; 160 matches the 16.0 mm placeholder label. widthMax
    // also bounds the wheel steps.
    m_SecWidthSlider = new JSlider(JSlider.VERTICAL, 1, widthMax, 160);
    ImageIcon widthIcon = ResImg3D.loadIcon("i_edit_sec_width.png");
    
    JLabel widthIconlabel = new JLabel(widthIcon);
    widthIconlabel.setAlignmentX(0.5f);
    if (UITools.isInSmallYMode()) {
      LayoutTools.setComponentSize(m_SecWidthSlider, 20, 45);
    }else {
      LayoutTools.setComponentSize(m_SecWidthSlider, 20, 90);
    }
    //provide alignment of components
    m_SecWidthSlider.setAlignmentX(0.5f);
    m_SecWidthSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_SecWidthValueLb.setAlignmentX(0.5f);
    m_SecWidthValueLb.setHorizontalAlignment(JLabel.CENTER);
    widthPanel.add(m_SecWidthValueLb);
    JLabel widthMmLabel = new JLabel("mm");
    widthMmLabel.setFont(distanceMmLabel.getFont().deriveFont(8f));
    widthMmLabel.setAlignmentX(0.5f);
    widthPanel.add(widthMmLabel);
    widthPanel.add(m_SecWidthSlider);
    widthPanel.add(widthIconlabel);
    //listener which run actions for section width
    m_WidthSliderListener = new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        //slider values are ten times the values shown in the gui
        double width = .1*m_SecWidthSlider.getValue();
        m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(
            width)));
        if(m_Controller!=null){
          m_Controller.showAllSlices(m_ModuleKey,true);
                    
          // m_CurrentWidth follows the slider in tenths of a mm, so the next wheel step starts
          // from the dragged position.
          m_CurrentWidth  = m_SecWidthSlider.getValue();     
          // The controller takes width in pixels: mm divided by pixel size, e.g. 16.0 / 0.16 = 100
          // px.
          m_Controller.adjustSectionWidth(width/m_PixelSize, m_SecWidthSlider.getValueIsAdjusting(), m_ModuleKey );
          if(!m_SecWidthSlider.getValueIsAdjusting()){
            m_Controller.showAllSlices(m_ModuleKey,true);
          }
        }
      }//statechanged
    };//slider

    m_SecWidthSlider.addChangeListener(m_WidthSliderListener);
    m_SecWidthSlider.addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent mwe) {
        double diff = 0.;
        if(mwe.getWheelRotation()>0){
           diff -= 1;
        }else if(mwe.getWheelRotation()<0){
           diff += 1;
        }
        // The wheel steps from m_CurrentWidth rather than from the slider value. A step that would
        // leave [widthMin, widthMax] is dropped without changing any state.
        int value = ( int ) ( m_CurrentWidth + diff+0.5 );
        if(value < widthMin || value > widthMax) return;
        
        m_CurrentWidth  += diff;
        double width = m_CurrentWidth*.1;
        m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(
            width)));
        // setValue fires the width change listener before the explicit call below, so the
        // controller may receive this width twice.
        m_SecWidthSlider.setValue(value);
        if(m_Controller!=null){
          m_Controller.showAllSlices(m_ModuleKey,true);
          m_Controller.adjustSectionWidth(width/m_PixelSize,false,m_ModuleKey);
        }
      }
    });
    
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    panel.setBackground( new Color(151, 168, 203 ));
    panel.add(distPanel);
    panel.add(widthPanel);
    panel.add(thickPanel);
    m_BasePanel.add(panel);

    m_BasePanel.setBackground( new Color(151, 168, 203 ));
    m_BasePanel.setAlignmentX( 0.5f );
  }//createPanel


  /**
   * Gives reference to this panel (which is actual editpanel)
   * @return reference to panel
   */
  public JPanel getPanel() {

    return m_BasePanel;
  }


}
