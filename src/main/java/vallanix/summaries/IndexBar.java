package vallanix.summaries;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

import vallanix.monitoring.Constants;
import vallanix.res.DiagResource;

/**
 * A custom panel, which displays the percent of time a value reached a 
 * threshold value
 *
 */
class IndexBar extends JPanel{
  
  /////////////////////////////////////////
  // constants
  /////////////////////////////////////////

  /** size for all bars */
  protected final static Dimension BAR_SIZE = new Dimension(40,18);
  
  /////////////////////////////////////////
  // variables
  /////////////////////////////////////////  
  
  /** max value (== offset to the right side)*/
  private double m_maxValue = 1.0;
  /** flag, to prevent a wrong size calculation if no maxValue is set by the application (division by zero)*/
  private boolean m_bMaxValInitialized = false;
  
  /** the value that automatically is scaled to completely fill the panel on reaching maxValue */
  private double m_value = 0.0;
      
  /** the bars (cylinders) background color. */
  private final Color COLOR_BAR_BG = new Color(246, 247, 251);
  
  /** the bars (cylinders) background is gradiented, if this is true */
  private final boolean IS_GRADIENT = false;
  
  /////////////////////////////////////////
  // public methods
  /////////////////////////////////////////    

  IndexBar(){    
    setMaximumSize(BAR_SIZE);
    setMinimumSize(BAR_SIZE);
    setPreferredSize(BAR_SIZE);    
    setBackground(COLOR_BAR_BG);
  }
  
  /**
   * Set the value (the bar is filled only, if maxValue is already set, otherwise call setMaxValue())
   * @param value
   */
  public void setValue(double value){
    // Paints and tooltips still work before a max is set, because m_maxValue starts at 1.0.
    m_value = value;
    setToolTip();
    repaint();
  }
  
  /**
   * sets the max value, if it is positive, and repaints the bar
   * @param maxVal
   */
  public void setMaxValue(double maxVal){
    // Zero or negative limits are ignored, keeping the previous limit and preventing division by
    // zero in paint.
    if(maxVal>0.0){
      m_maxValue = maxVal;
      m_bMaxValInitialized = true;
      setToolTip();
    }
    repaint();
  }

  /**
   * sets a tootltiptext, which explains the meaning of the bars
   * eg.: "100 hours until limit of 500 hours reached"
   * eg.: "200 hours over limit of 500 hours"
   */
  private void setToolTip(){
    String tooltip = null;
    
    // Hours are rounded: with limit 500 and value 399.6, the tooltip reads 100 hours from limit.
    if(m_value < m_maxValue){
      double diff = (m_maxValue - m_value);
      tooltip = (Math.round(diff) + " " + DiagResource.TT_HOURS_FROM_LIMIT);      
    }else{
      double diff = (m_value - m_maxValue);
      tooltip = (Math.round(diff) + " " + DiagResource.TT_HOURS_OVER_LIMIT);
    }
    
    setToolTipText(tooltip);
  }

  /**
   * paint the border and the filled part of the bar
   */
  public void paintComponent(Graphics g){
    super.paintComponent(g);

    //border color 
    g.setColor(Constants.ROMEXIS_BLUE_MEDIUM);
    g.drawRect(0, 0, BAR_SIZE.width -1, BAR_SIZE.height -1);
    
    //draw the active part
    double fillPercent = m_value/m_maxValue;
    
    // With values above the limit the fill width exceeds the bar width; e.g. 120% gives 48 px in a
    // 40 px bar.
    int fillWidth = (int)Math.round((fillPercent) * BAR_SIZE.width);
    
    // Nothing is filled until a positive limit has been set.
    if(m_bMaxValInitialized){                                
      //fill rectangle and border, red from 80% on
      if(fillPercent >= 0.8){
        g.setColor(Color.RED);
      }else{
        g.setColor(Color.GREEN);
      }
      if(m_value > 0.0){
        g.fill3DRect(1, 1, fillWidth-1, BAR_SIZE.height-2, true);
      }
    }
  }
}
