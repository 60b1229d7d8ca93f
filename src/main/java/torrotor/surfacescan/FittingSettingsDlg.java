/*
 * Collects fitting settings: an overlap slider in percent (50 to 100, default 95), a
 * maximum-iterations slider (50 to 999, default 500) and a faster-matching checkbox. The
 * constructor builds every control, so the getters and setters can be used as soon as the dialog
 * exists. One shared change listener copies each slider's value into the label beside it. The
 * getters read the controls directly, with overlap turned into a fraction. OK only hides the
 * dialog, so callers can read the settings afterwards or show it again.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class FittingSettingsDlg
  extends
    RxDialog
{
  /**
   * Holds whole percent; getOverlap divides by 100 for callers.
   */
  JSlider                m_OverlapSlider;
  JLabel                 m_OverlapValueLb;
  JSlider                m_IterationsSlider;
  JLabel                 m_IterationsValueLb;
  JCheckBox              m_UseEverySecondPntChxBox;
  /**
   * Shared by both sliders and tells them apart by event source, so one instance updates whichever
   * label belongs to the slider that moved.
   */
  ChangeListener         m_SliderListener;

  public FittingSettingsDlg(Frame frameParent)
  {
    super(frameParent, ResImg3D.L_FIT_SETTINGS, true, true);
    createGUI();
  }

  protected void createGUI()
  {
    Container contentPane = getContentPane();

    JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    // create overlap param slider and label
    int minOverlap = 50;
    int maxOverlap = 100;
    int defaultOverlap = 95;
    // The label below starts with the integer text "95". The listener writes a double, so after
    // the first move it shows a value such as "96.0".
    m_OverlapSlider = new JSlider(JSlider.HORIZONTAL, minOverlap, maxOverlap, defaultOverlap);
    m_OverlapValueLb = new JLabel(String.valueOf(defaultOverlap));
    optionPanel.add(createSliderPanel(ResImg3D.L_REQUIRED_OVERLAP_BETWEEN_OBJECTS, "%", m_OverlapSlider, m_OverlapValueLb));
    optionPanel.add(PanelFactory.createFillerY());

    // create iterations param slider and label
    int minIterations = 50;
    int maxIterations = 999;
    int defaultIterations = 500;
    m_IterationsSlider = new JSlider(JSlider.HORIZONTAL, minIterations, maxIterations, defaultIterations);
    m_IterationsValueLb = new JLabel(String.valueOf(defaultIterations));
    // The empty unit makes createSliderPanel add no unit label for iterations.
    optionPanel.add(createSliderPanel(ResImg3D.L_MAXIMUM_ITERATIONS, "", m_IterationsSlider, m_IterationsValueLb));
    optionPanel.add(PanelFactory.createFillerY());
    
    // create slider listener
    m_SliderListener = new ChangeListener()
      {
        public void stateChanged(ChangeEvent e)
        {
          if (e.getSource() != null && e.getSource() == m_OverlapSlider)
          {
            double overlap = m_OverlapSlider.getValue();
            m_OverlapValueLb.setText(String.valueOf(overlap));
          }
          else if (e.getSource() != null && e.getSource() == m_IterationsSlider)
          {
            int iterations = m_IterationsSlider.getValue();
            m_IterationsValueLb.setText(String.valueOf(iterations));
          }
        }
      };
    // Registered after both labels exist, since the listener writes to them.
    m_OverlapSlider.addChangeListener(m_SliderListener);
    m_IterationsSlider.addChangeListener(m_SliderListener);
    
    m_UseEverySecondPntChxBox = new JCheckBox(ResImg3D.L_USE_FASTER_MATCHING);
    m_UseEverySecondPntChxBox.setSelected(false);
    optionPanel.add(PanelFactory.createFillerY());
    optionPanel.add(m_UseEverySecondPntChxBox);

    contentPane.add(optionPanel);

    // This first pack gives the content pane a real width, which the title-width check below
    // compares against.
    addOkCancelPanel();
    pack();
    
    // Widen the dialog if the title would not fit
    String title = getTitle();
    Graphics g = contentPane.getGraphics();
    FontMetrics fm = g.getFontMetrics();
    Rectangle2D r2d = fm.getStringBounds(title, g);
    // 90 pixels of slack cover the title bar's decorations; for example, a 200 px title gives 290,
    // which widens any content pane narrower than that.
    int w = (int)r2d.getWidth() + 90;    
    int width = contentPane.getWidth();
    
    if(w > width)
    {
      setResizable(true);
      Dimension d = contentPane.getMinimumSize();
      // Keeps the minimum height and fixes all four size hints to the new width, so the final pack
      // cannot shrink the pane back.
      contentPane.setMinimumSize(new Dimension(w, d.height));
      contentPane.setMaximumSize(new Dimension(w, d.height));
      contentPane.setPreferredSize(new Dimension(w, d.height));
      contentPane.setSize(new Dimension(w, d.height));
      setResizable(false);
    }

    // Settings take effect as the controls change, so only a single close button is left.
    m_ButtonCancel.setVisible(false);
    m_ButtonOK.setText(ResImg.L_CLOSE);   
    
    // Packs again so a widened preferred size takes effect; a null argument centers the dialog on
    // the screen.
    pack();
    setLocationRelativeTo(null);    
  }

  /**
   * Creates slider panel
   * 
   * @param sliderName
   *          name of slider
   * @param unit
   *          unit shown after the value, may be empty
   * @param slider
   *          slider
   * @param label
   *          slider value display window
   * @return panel with sliders
   */

  private JPanel createSliderPanel(String sliderName, String unit, JSlider slider, JLabel label)
  {
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    label.setAlignmentX(Component.LEFT_ALIGNMENT);
    slider.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel valuePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    valuePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    valuePanel.add(new JLabel(sliderName));
    valuePanel.add(Box.createHorizontalGlue());
    valuePanel.add(label);
    // Both null and empty units skip the extra label.
    if (unit != null && !unit.equals(""))
      valuePanel.add(new JLabel(" " + unit));

    panel.add(valuePanel);
    panel.add(slider);

    return panel;
  }

  /***
   * returns overlap parameter
   * 
   * @return overlap parameter
   */
  public double getOverlap()
  {
    // Example: a slider at 95 returns 0.95.
    return (double) (m_OverlapSlider.getValue()) / 100.0;
  }

  /***
   * Modifies dialog box to represent given overlap parameter
   * 
   * @param value
   *          overlap parameter in percent
   */
  public void setOverlap(int value)
  {
    // JSlider's default model clamps values outside 50 to 100. A real change fires the listener,
    // so the label follows changes made in code too.
    m_OverlapSlider.setValue(value);
  }

  /**
   * Returns number of maximum iterations
   */
  public int getMaxIterations()
  {
    return m_IterationsSlider.getValue();
  }

  /**
   * Sets the number of maximum iterations
   * 
   * @param value
   *          number of maximum iterations
   */
  public void setMaxIterations(int value)
  {
    // Clamped to 50 to 999 the same way, and the label is updated by the listener.
    m_IterationsSlider.setValue(value);
  }
  
  /***
   * Returns TRUE if every second point should be used for matching
   */
  public boolean getUseEverySecondPnt()
  {
    return m_UseEverySecondPntChxBox.isSelected();
    
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see belsatec.uikit.RxDialog#onOK()
   */
  public void onOK()
  {
    // Hides instead of disposing, so the slider and checkbox values stay readable.
    setVisible(false);
  }

  protected int getHelpCode()
  {
    return 0;
  }
}
