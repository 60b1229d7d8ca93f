package vallanix.summaries;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 *  A custom component that displays histogram data
 *
 */
public class ErgoHistogramPanel extends JPanel{
  /** dimension of the panel */
  Dimension m_PanelDimension = new Dimension(400, 300);

  /////////////////////////////////////////
  // graphics properties
  /////////////////////////////////////////

  /** offsets of the white area to the panel (in px) */
              final int OFFSET_TOP   = 20;
  /** offsets of the white area to the panel (in px) */
              final int OFFSET_BOTTOM = 30;
  /** offsets of the white area to the panel (in px) */
              final int OFFSET_LEFT  = 40;
  /** offsets of the white area to the panel (in px) */
              final int OFFSET_RIGHT = 50; // additional place for % symbol

  /** the offset of the first bar to the left edge of the area (in px) */
              final int OFFSET_BAR_X = 15;

  /** the width of a bar (in px)*/
              final int BARWIDTH 	= 25;

  /** the width of the area (in px)*/
              final int AREAWIDTH 	= 305;

  /** the height of the area (in px)*/
              final int AREAHEIGHT  = m_PanelDimension.height - OFFSET_TOP - OFFSET_BOTTOM;

  /** the number of horizontal lines, drawn over the bars */
              final int LINECOUNT = 5;

  /** the number of bars (equals the size of m_Data) */
              final int BARCOUNT = 10;                

  /** the data of the bars */
              double[] m_Data = new double[BARCOUNT];

  /** internal use, stores the positions of the horizontal lines to draw the text beside them*/
              int[] m_linePositions = new int[LINECOUNT]; 


  /** width of a bar of the histogram */
  private int m_BarWidth = 25; //default                  
  /** number of bars of the histogram */
  private int m_BarCount = 10; //default

  /////////////////////////////////////////
  // Constructor / Init
  /////////////////////////////////////////

  /**
   * Default constructor
   */
  public ErgoHistogramPanel(){
    // Fixed 400x300 panel: preferred, minimum and maximum size are all the same, since drawing
    // uses fixed pixel offsets.
    setLayout(new BoxLayout(this,BoxLayout.X_AXIS));  
    setPreferredSize(m_PanelDimension);
    setMaximumSize(m_PanelDimension);
    setMinimumSize(m_PanelDimension);
    setBackground(Color.WHITE);

    setVisible(true);
  }

  /////////////////////////////////////////
  // public methods
  /////////////////////////////////////////

  public void paintComponent(Graphics g){
    super.paintComponent(g);    
    try{
      drawBG(g);
      drawData(g);
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /////////////////////////////////////////
  // private methods
  /////////////////////////////////////////

  /**
   * draws the background: white area with border + axis + labels
   * @param g
   */
  private void drawBG(Graphics g){
    Dimension d = getSize();

    //////////////////////////////////////
    // 1) draw background
    //////////////////////////////////////

    g.setColor(Color.WHITE);
    g.fillRect(0,0,d.width,d.height); // background filled with white
    g.setColor(new Color(246, 247, 251));   // some lucky color
    // Plot area is 305x250 px at (40,20): height 300 - 20 - 30.
    g.fillRect(OFFSET_LEFT,OFFSET_TOP,AREAWIDTH,AREAHEIGHT);    
    
    g.setColor(Color.BLACK);
    g.drawRect(OFFSET_LEFT,OFFSET_TOP,AREAWIDTH,AREAHEIGHT);

    //add the horizontal lines            
    int linePos = 0;
    // Splits the area into LINECOUNT + 1 = 6 bands, so 5 lines fall at about 42, 83, 125, 167 and
    // 208 px above the bottom edge.
    double separation = (AREAHEIGHT * 1.0) / (LINECOUNT + 1);
    // calculate line position and draw LINECOUNT lines

    g.setColor(Color.LIGHT_GRAY);
    for(int i = 0;i<LINECOUNT;i++){
      // Line positions are saved for drawData, which puts value labels beside them; drawBG must
      // run first.
      linePos = d.height - OFFSET_BOTTOM - (int)Math.round(((i+1) * separation));
      m_linePositions[i] = linePos;
      //draw 
      g.drawLine(OFFSET_LEFT+1, linePos, OFFSET_LEFT+AREAWIDTH-1, linePos);
    }
    
    //Graphics2d is needed for smart labeling
    Graphics2D g2d = (Graphics2D)g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setColor(Color.BLACK);
    int x, y;
    y = d.height -15;
    //draw the labels
    for(int i = 0;i<=m_Data.length;i++){
      x = OFFSET_LEFT + OFFSET_BAR_X + (i * m_BarWidth);
      // The label step comes from BARCOUNT, not m_BarCount, so it stays 10 even after setBarCount.
      String value = Integer.toString(i * BARCOUNT);
      //find the string width
      int strW = g2d.getFontMetrics().stringWidth(value);
      //center the string; draw: 010|080|100
      g2d.drawString(value, x - (strW/2), y);   
    }
    //draw % symbol
    x = OFFSET_LEFT + OFFSET_BAR_X + (11 * m_BarWidth);
    g2d.drawString("%", x, y);   
  }

  /**
   * draws the labeled values + data
   * @param g
   */
  private void drawData(Graphics g){
    //find the highest value
    Dimension d = getSize();
    double dMaxVal = 0.0;
    for(int i=0;i<m_Data.length;i++){
      if(m_Data[i]>dMaxVal){
        dMaxVal = m_Data[i];
      }
    }

    // With all values near zero or negative only the empty grid is drawn, which also keeps
    // findSpacingFactor's -1 from being used.
    if(dMaxVal < 0.001){
      return;
    }
    
 
    //1) precalculate some values
    double factor = findSpacingFactor(dMaxVal);
    //find # of pixels for one block on the axis
    double pixPerValue = (AREAHEIGHT / (6 * factor));

    //2) draw the bars
    int barHeight = 0;
    for(int i=0;i<m_Data.length;i++){
      barHeight = (int)Math.round(m_Data[i] * pixPerValue);
      
      g.setColor(Color.RED);
      
      //draw the errorbars
      g.fillRect(
          OFFSET_LEFT + OFFSET_BAR_X + (i * m_BarWidth), 
          d.height - OFFSET_BOTTOM - barHeight,
          m_BarWidth, 
          barHeight
      );
      
      //draw outline
      g.setColor(Color.BLACK); 
      g.drawRect(
          OFFSET_LEFT + OFFSET_BAR_X + (i * m_BarWidth), 
          d.height - OFFSET_BOTTOM - barHeight,
          m_BarWidth, 
          barHeight
      );
      
    }

    
    //3) draw values
    
    //use different formatter. depend on range
    NumberFormat formatter = null;
    // Decimal places follow the step size: no decimals from 10 up, one from 1 up, two below 1.
    if(factor>=10){
      formatter = new DecimalFormat("0");
    }else if(factor>=1){
      formatter = new DecimalFormat("0.0");
    }else{
      formatter = new DecimalFormat("0.00");
    }
    
    Graphics2D g2d = (Graphics2D)g;
//  Graphics2d is needed for smart labeling
    g2d.setColor(Color.BLACK);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    int strH = g2d.getFontMetrics().getHeight();      
    strH = (int)Math.round((strH / 2.0));

    int strW = 0;
    for(int i = 0;i<LINECOUNT;i++){
      double value = (i + 1) * factor;
            
      String strValue = formatter.format(value);      
      //get the size of the string
      strW = g2d.getFontMetrics().stringWidth(strValue);
      //draw the lables on the left side of the lines. "-3" improves readability
      g2d.drawString(strValue, OFFSET_LEFT - strW -3, m_linePositions[i] + strH);      
    }
    //draw the 'h' label on the left side
    int strW2 = g2d.getFontMetrics().stringWidth("h");
    // Uses the last line label's width to center the "h" unit roughly over the label column.
    g2d.drawString("h", OFFSET_LEFT - (strW + strW2) / 2 - 3, OFFSET_TOP + strH);
  }
  
  /**
   * Calculate the spacing of the lines and the labels on the left side of the histogram
   * @param dMaxVal the largest value
   * @return
   */
  private double findSpacingFactor(double dMaxVal){
    // return -1 if dMaxval is too small
    if(dMaxVal<0.0001){
      return -1;
    }

    boolean bDivide;
    //divide and increase counter if value is bigger than one
    if(dMaxVal>=1){
      bDivide = true;
    }else{
      bDivide = false;
    }
    double tempVal = dMaxVal;
    int iCounter=0;
    // Normalizes to [1,10) and counts powers of ten; e.g. 37 becomes 3.7 with iCounter 1.
    while(tempVal>=10.0 || tempVal<1.0){
      if(bDivide){
        tempVal /= 10.0;
        iCounter++;
      }else{
        tempVal *= 10.0;
        iCounter--;
      }
    }

    //divide by 5 because we have 5 horizontal lines.
    //additional dividing/multiplying rounds to one decimal place
    tempVal = tempVal / 5;
    tempVal = tempVal * 10;
    tempVal = Math.round(tempVal);
    // 3.7 / 5 = 0.74, kept as 0.7 after rounding, then scaled to 7, so lines read 7, 14, 21, 28,
    // 35.
    tempVal = tempVal / 10;

    tempVal *= Math.pow(10.0,iCounter);

    return tempVal;
  }

  /////////////////////////////////////////
  // public methods
  /////////////////////////////////////////

  /**
   * sets the width of the bar in the histogram
   * @param width
   */
  protected void setBarWidth(int width){    
    // Only positions change; the plot area stays at AREAWIDTH, so wide bars or many bars can go
    // past the right edge.
    m_BarWidth = width;
  }

  /**
   * sets the number of bar in the histogram
   * @param count
   */
  protected void setBarCount(int count){    
    if (count != m_BarCount){
      // A new count drops all current data; setData must then get an array of exactly this length.
      m_Data = new double[count];
      m_BarCount = count;
    }
  }

  /**
   * sets the the data of the Histogram
   * attention redraw is done automatically
   */
  public void setData(double[] newData) throws Exception{    
    // The length must equal the bar count, which is 10 unless setBarCount changed it.
    if(newData.length != m_Data.length){
      throw (new Exception("Input array has wrong size"));
    }

    for(int i=0;i<m_Data.length;i++){
      m_Data[i] = newData[i];
    }
    repaint();
  }
}
