/*
 * Runs an undecorated levels dialog that remaps image gray values through a lookup table built
 * from a low cutoff, a high cutoff and a gamma. It shows the input histogram, the transfer curve
 * and the histogram of the displayed result. The main constructor calls init, which fixes the bit
 * depth, computes statistics and the input histogram over the whole image or the ROI, sizes every
 * per-level array to that depth and builds the panels. Dragging markers in HistoPanel changes the
 * shared m_Low, m_High and m_Gamma and calls updateValues, which rebuilds the table, writes
 * m_ProcessedImage, hands it to the view and refreshes m_ResultHisto. With pseudo colors on,
 * GradientPanel edits the shared m_Colors and m_Points and pushes them to the renderer; OK and
 * Cancel restore the original image in the view, notify the listener and dispose.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CImageOp;

/**
 * Automatic and manual contrast enhancement
 * with this dialog.
 */

public class LevelsDlg extends AdjustmentDlg
{
	// data
	protected double[] m_Histo;
	/**
	 * Plotted counts per input level, filled by calculatePlotHisto as square roots, or raw counts
	 * when the linear box is ticked; index 0 is never written there and stays 0.0.
	 */
	protected double[] m_LogHisto;
	protected int[] m_HistoSorted;
	protected int[] m_Histo8 = new int[256];
	/**
	 * Running fraction of the pixels above level 0 at or below each level, so the last entry
	 * reaches 1.0.
	 */
	protected double[] m_Cumulative;
	/**
	 * Levels (from 1 up) holding the largest and smallest count, with those counts in the next
	 * field.
	 */
	protected int maxhisto, minhisto;
	protected double maxhistoval, minhistoval;
	/**
	 * Vertical full scale of the histogram plot: the square root of the largest count, or the
	 * count itself in linear mode.
	 */
	protected double maxlogval;
	
	// lut
	protected byte[] m_NewLUTable8;
	protected short[] m_NewLUTable16;
	/**
	 * Current transfer curve as unsigned output values per input level; it is the identity until
	 * the first updateValues. HistoPanel draws it and GradientPanel.setPoints maps stops through
	 * it.
	 */
	protected int[] m_PlotLUTable;
	// linear lut
	protected int[] m_LinearLUTable;
	/**
	 * 256-bin histogram of the display image, normalised to 0..1 by updateResultHistogram and
	 * drawn over the input histogram.
	 */
	protected float[] m_ResultHisto = new float[256];
	/**
	 * Static result histogram that drawResultHistogram uses instead of m_ResultHisto when m_Is2D
	 * is false.
	 */
	protected static float[] m_ResHisto3d = new float[256];
	// auto
	protected static boolean m_Scale = true;
	/**
	 * Adjustment state shared by the drag handlers, drawAdjustmentLines and updateValues; init
	 * resets m_Low to 0 and m_High to m_MaxGray - 1.
	 */
	protected double m_Low = 0.0;
	protected double m_High = 4095.0;
	protected double m_Gamma = 1.0;
	protected double m_Threshold = 0.0;
	
	/**
	 * Values captured in init when the dialog opens.
	 */
	protected double m_OldGamma;
	protected int m_OldThreshold, m_OldLevel, m_OldWindow, m_OldLow, m_OldHigh;
	
	/**
	 * Static dialog position; while it is negative, init centers the dialog on its owner instead.
	 */
	protected static int m_LocationX = -1;
	protected static int m_LocationY = -1;
	
	/**
	 * Gradient stops: each point's x is a fraction 0..1 of the gradient panel width, and the drag
	 * code keeps them ascending and at least 11 pixels apart.
	 */
	protected Color[] m_Colors;
	protected Point2D[] m_Points;
	
	/**
	 * Deep copies taken by saveOldGradientValues and written back by setOldGradientValuesBack on
	 * cancel.
	 */
	protected Color[] m_OldColors;
	protected Point2D[] m_OldPoints;
	
	// ui stuff:
	protected RxTextField low, high;
	
	protected JTextField gamma;
	protected JTextField lowpct, highpct;
	
	/**
	 * Static, so the showColors flag of the last constructed dialog applies to all; it enables the
	 * gradient row, the fit and reset buttons and the threshold marker.
	 */
	protected static boolean docolors = false;
	/**
	 * Histogram area size in pixels; init sets 256 by 90.
	 */
	public int m_Width = 512;
	public int m_Height = 256;
	
	// cached instance
	public static LevelsDlg instance = null;
	// the last image rendered in the histogram
	protected static int m_LastImageID = -1;

    public int[] m_ColorLookup = new int[256];
	
	protected JButton fitbutton;
	protected JButton resetbutton;
	
	protected JPanel m_ColorPanel;
	
	public GradientPanel gp;
	
	/**
	 * init sets this to true; it picks m_ResultHisto for drawing, denser grid lines, a half-height
	 * gradient row and hides the threshold marker.
	 */
	protected boolean m_Is2D = false;
	
	protected ImageView m_ImageView;
	/**
	 * 8, 12, 16 or 24; init lowers 16 to 12 when the image maximum fits in 12 bits.
	 */
	protected int m_nBitsPerPixel;
	/**
	 * Number of input levels: 2 to the power of the bit depth, or 256 for 24-bit images; it sizes
	 * every array made by AllocateArrays.
	 */
	protected int m_MaxGray;
	protected JPopupMenu m_Popup;
	protected GradientMenuItem[] m_MenuItems;
	/**
	 * Number of preset gradients offered in the popup menu.
	 */
	protected int m_Sets = 0;
	protected final ImageIcon m_GammaIcon = ResImg.loadIcon("icon_gamma.png");
	protected final JLabel m_GammaLabel = new JLabel(m_GammaIcon);
	protected JButton m_GradientButton;
	
	// Icon images
	protected static final ImageIcon m_ExpandDown = ResImg.loadIcon("i_expand_down.png");
	protected static final ImageIcon m_ExpandDownH = ResImg.loadIcon("i_expand_down_h.png");
	protected static final ImageIcon m_CollapseUp = ResImg.loadIcon("i_expand_up.png");
	protected static final ImageIcon m_CollapseUpH = ResImg.loadIcon("i_expand_up_h.png");
	protected static final ImageIcon m_ArrowDown = ResImg.loadIcon("i_arrow_down.png");
	protected static final ImageIcon m_ArrowDownH = ResImg.loadIcon("i_arrow_down_h.png");
	
	protected final JButton m_ExpandButton = new JButton(m_ExpandDown);
	protected JCheckBox m_OverlayChkBox;
	protected JCheckBox m_LinearChkBox;
	protected JPanel m_ExtraPanel;
	protected CAnnotation m_ROI;
	protected Frame m_Owner;

    /**
     * Image the input histogram was counted from: the original or its ROI crop; its pixel count is
     * the denominator in calculatePlotHisto.
     */
    protected BufferedImage m_BufImgHisto;

	/** 
	 * Calculated min and max values
	 */
	protected int m_Min, m_Max;
	
	/**
	 * Calculated standard deviation
	 */
	protected double m_StdDev;
	
	/**
	 * Calculated average
	 */
	protected double m_Average;
	
	/**
	 * Draws m_Colors as a horizontal gradient between the stops in m_Points, lets the user drag a
	 * stop sideways, and opens a color chooser on a double-click over a stop. Each change reaches
	 * the image view through updateColorsToRenderer; setColor is the IColorReceiver entry that
	 * applies a chosen color.
	 */
	public class GradientPanel extends JPanel implements IColorReceiver
	{
		// Point == null if no init-point for dragging
		Point m_DragInit = null;
		// -1: no point is dragged
		int m_Dragging = -1;
		// -1: don't adjust color
		// color to adjust (>= 0)
		int m_ColorAdjust = -1;
		
		/**
		 * Built on the first double-click over a stop and reused afterwards.
		 */
		ColorChooserDlg dlg = null;
		
		/**
		 * Reused by paint for the two ends of each gradient segment.
		 */
		Point2D m_P1 = new Point2D.Double(0.0, 0.0);
		Point2D m_P2 = new Point2D.Double(0.0, 0.0);
		
		/**
		 * Takes the owner frame only to parent the color chooser.
		 */
		public GradientPanel(Frame frame)
		{
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent me)
				{
					// Only a double-click counts; checkPoint picks the stop within 5 pixels, and
					// that stop becomes the color to adjust.
					if (me.getClickCount() > 1)
					{
						checkPoint(me.getPoint());
						
						if (m_DragInit != null)
						{
							m_ColorAdjust = m_Dragging;
							
							// The wait cursor covers only the first creation of the chooser.
							if (dlg == null)
							{
								LevelsDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								
								dlg = new ColorChooserDlg(frame, 
																	   GradientPanel.this, null);
								
								LevelsDlg.this.setCursor(Cursor.getDefaultCursor());
							}
							
							dlg.setColor(m_Colors[m_ColorAdjust]);
							dlg.setVisible(true);
							
							// The chooser's return value is read right after setVisible; only 0
							// with a non-null color replaces the stop's color.
							if (dlg.getReturnValue() == 0)
							{
								Color c = dlg.getColor();
								
								if (c != null)
								{
									m_Colors[m_ColorAdjust] = c;
									
									repaint();
								}
							}
						}
					}
				}
				
				// Runs on every release, so the renderer also gets the stop positions left by a
				// drag.
				public void mouseReleased(MouseEvent me)
				{
		                updateColorsToRenderer();        
				}
			});
			
			addMouseMotionListener(new MouseMotionAdapter()
			{
				public void mouseMoved(MouseEvent me)
				{
					checkPoint(me.getPoint());
					
					if (m_DragInit == null)
					{
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					
					else
					{
						setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					}
				}
				
				public void mouseDragged(MouseEvent me)
				{
					Point p = me.getPoint();
					
					Dimension d = getSize();
					
					// Clamps the new x to the panel, then keeps it at least 11 pixels right of the
					// previous stop and left of the next one. Example: width 200, previous stop at
					// 0.25 (50 px), pointer at 55: 55 <= 60, so newpos becomes 61.
					if (m_Dragging >= 0)
					{
						int newpos = p.x;
						
						if (newpos < 0)
						{
							newpos = 0;
						}
						
						if (newpos >= getWidth())
						{
							newpos = getWidth() - 1;
						}
						
						if ((m_Dragging > 0) && (newpos <= (m_Points[m_Dragging - 1].getX() * getWidth()) + 10))
						{
							newpos = ((int) ((m_Points[m_Dragging - 1].getX() * getWidth()))) + 11;
						}
						
						// This check runs after the left one, so when both neighbours are close
						// the right-hand limit wins.
						if (m_Dragging < m_Points.length - 1)
						{
							if (newpos >= (m_Points[m_Dragging + 1].getX() * getWidth() - 10))
							{
								newpos = ((int) ((m_Points[m_Dragging + 1].getX() * getWidth()))) - 11;
							}
						}
						
						// Stored as a fraction of the width so the stops keep their places if the
						// panel is resized; y is left as it was.
						m_Points[m_Dragging].setLocation((double) newpos / getWidth(), m_Points[m_Dragging].getY());
						
						repaint();
					}
				}
			});
		}
		
		/**
		 * Expects at least four values and m_Points at least as long as points. The values are
		 * sorted; the lowest is dropped and the next three plus the midpoint of the top two become
		 * the stops. Each is clamped to a valid level, mapped through m_PlotLUTable and scaled by
		 * width / m_MaxGray. Example: 40, 100, 400, 900 give 100, 400, 650, 900; with 4096 levels,
		 * an identity curve and width 240, 650 lands at pixel 38.
		 */
		public void setPoints(double[] points)
		{				
			ArrayList<Double> l = new ArrayList<Double>();
			
			for (int i = 0; i < points.length; i++)
			{
				l.add(Double.valueOf(points[i]));
			}
			
			Collections.sort(l);
			
			int[] sortedintpoints = new int[points.length];
			
			for (int i = 0; i < points.length; i++)
			{
				sortedintpoints[i] = l.get(i).intValue();
			}
			
			int[] newintpoints = new int[points.length];
			
			// skip the lowest value
			newintpoints[0] = sortedintpoints[1];
			
			newintpoints[1] = sortedintpoints[2];
			// Midpoint of the second- and third-highest input values, using integer division.
			newintpoints[2] = (sortedintpoints[2] + sortedintpoints[3]) / 2;
			newintpoints[3] = sortedintpoints[3];
			
			for (int i = 0; i < points.length; i++)
			{
				int origpoint = newintpoints[i];
				
				if (origpoint < 0)
				{
					origpoint = 0;
				}
				
				if (origpoint > (m_MaxGray - 1))
				{
					origpoint = m_MaxGray - 1;
				}
				
				// Reads the current transfer curve so the stops line up with levels as they look
				// after the adjustment.
				double newval = m_PlotLUTable[origpoint];
				
				int newpoint = (int) (newval * ((double)getWidth() / m_MaxGray));
				
				if (newpoint < 0)
				{
					newpoint = 0;
				}

				if (newpoint > getWidth() - 1)
				{
					newpoint = getWidth() - 1;
				}
				
				m_Points[i].setLocation((double)newpoint / getWidth(), m_Points[i].getY());
			}
			
			repaint();
		}
		
		public void updateRenderer()
		{
			updateColorsToRenderer();
		}
		
		/**
		 * Does nothing unless a stop has been picked by a double-click; stop 0 also becomes the
		 * panel background, which shows where no gradient is drawn.
		 */
		public void setColor(Color color)
		{
			if (m_ColorAdjust >= 0)
			{
				m_Colors[m_ColorAdjust] = color;
				
				if (m_ColorAdjust == 0)
				{
					setBackground(color);
				}
				
				// getGraphics is null while the panel is not displayable, so the immediate repaint
				// is skipped then.
				if (getGraphics() != null)
				{
					paint(getGraphics());
				}

                updateColorsToRenderer();        
			}
		}
		
		/**
		 * The loop does not break, so when two stops overlap the later one is picked.
		 */
		private void checkPoint(Point p)
		{
			m_DragInit = null;
			m_Dragging = -1;
			
			// check for colors
			
			for (int i = 0; i < m_Points.length; i++)
			{
				if ((p.x > m_Points[i].getX() * getWidth() - 5) && (p.x < (m_Points[i].getX() * getWidth() + 5)))
				{
					m_DragInit = p;
					m_Dragging = i;
				}
			}
		}
		
		/**
		 * Reset colors to default
		 */
        
		public void reset()
		{
			// Replaces both arrays with the library defaults, pushes them to the renderer and
			// repaints.
			m_Colors = PseudoColors.getDefaultPseudoColors();
			m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
			
			setBackground(m_Colors[0]);
			
			if (getGraphics() != null)
			{
				paint(getGraphics());
			}

            updateColorsToRenderer();			
		}
		
		/**
		 * Renders into an off-screen ARGB image first filled with the first color, then fills one
		 * GradientPaint rectangle per pair of neighbouring stops, then draws that image and the
		 * stop markers on top.
		 */
		public void paint(Graphics g)
		{			
			super.paint(g);
			
			Graphics2D g2 = (Graphics2D) g;
			
			int colors = m_Colors.length; 
			
			// A new image of the current size on every paint, so there is no buffer to resize.
			BufferedImage b = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D bg2 = b.createGraphics();
			bg2.setPaint(m_Colors[0]);
			bg2.fillRect(0, 0, getWidth(), getHeight());
			// GradientPaint
			
			for (int i = 0; i < (colors - 1); i++)
			{
				m_P1.setLocation(m_Points[i].getX() * getWidth(), m_Points[i].getY());
				m_P2.setLocation(m_Points[i + 1].getX() * getWidth(), m_Points[i].getY());
				
				GradientPaint gp = new GradientPaint(m_P1, m_Colors[i], m_P2, m_Colors[i + 1]);
				
				int width = (int) m_P2.getX();
				
				// last gradient to the end
				if (i == (colors - 2))
				{
					// The last segment is widened to reach the right edge, so the area past the
					// final stop shows the final color.
					width = getWidth() - (int) m_P1.getX();
				}
				
				// Segments are filled in order, so each one paints over whatever an earlier
				// rectangle covered right of its own start.
				bg2.setPaint(gp);
				bg2.fill(new Rectangle((int) m_P1.getX(), 0, width, getHeight()));
			}
			
			bg2.dispose();
			
			g2.drawImage(b, 0, 0, null);
			
			// color markers
			
			for (int i = 0; i < colors; i++)
			{
				// Each marker is a square half the panel height wide, centered on its stop, filled
				// with the stop's color and outlined black outside and white inside.
				g2.setPaint(m_Colors[i]);
				int width = getHeight() / 2;
				Rectangle r = new Rectangle((int) (m_Points[i].getX() * getWidth()) - width / 2, 1, width, getHeight() - 3);
				g2.fill(r);
				
				g2.setPaint(Color.BLACK);
				g2.draw(r);
				
				r.setBounds(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
				g2.setPaint(Color.WHITE);
				g2.draw(r);
			}
		}
	}
	
	/**
	 * Draws the input histogram into a cached buffer, then on each paint adds the result histogram
	 * and, with controls on, the transfer curve and the low, gamma, high and threshold markers,
	 * which it also lets the user drag. Recomputing the bars only happens when
	 * m_PaintBufferCurrent is false.
	 */
	public class HistoPanel extends JPanel
	{
		/**
		 * Vertical zoom of the bars; each step multiplies or divides it by 1.2.
		 */
		double yscale = 1.0;
		
		/**
		 * Both buffers are created at the panel size on the first full redraw and kept.
		 */
		BufferedImage m_Buffer = null;
		BufferedImage m_PaintBuffer = null;
		double[] m_Histogram;
		double m_MaxVal;
		
		/**
		 * True while m_PaintBuffer holds the current bars; scale changes and updateGraphics clear
		 * it to force a redraw.
		 */
		boolean m_PaintBufferCurrent = false;
		
		/**
		 * Pixel x of each marker, rewritten by drawAdjustmentLines on every paint and hit-tested
		 * by checkPoint.
		 */
		int m_LowLine = 0;
		int m_HighLine = 511;
		int m_GammaLine = 255;
		int m_ThresholdLine = 127;
		
		Point m_DragInit = null;
		int m_Dragging = -1;
		
		boolean m_ShowControls = true;
		
		/**
		 * Keeps a reference to the array passed in, so refilling that same array and calling
		 * updateGraphics shows new data.
		 */
		public HistoPanel(double[] histo, boolean showControls)
		{
			m_Histogram = histo;
			m_ShowControls = showControls;
			
			m_PaintBufferCurrent = false;
			
			setBackground(Color.WHITE);
			
			// The panel has no size yet, so both come out as -1; the first paint sets the real
			// positions.
			m_GammaLine = getWidth() / 2 - 1;
			m_HighLine = getWidth() - 1;
			
			if (showControls)
			{
				addMouseListener(new MouseAdapter()
				{
					public void mousePressed(MouseEvent me)
					{
						checkPoint(me.getPoint());
					}
					
					public void mouseReleased(MouseEvent me)
					{
						checkPoint(me.getPoint());
					}
				});
				
				addMouseMotionListener(new MouseMotionAdapter()
				{
					public void mouseMoved(MouseEvent me)
					{
						checkPoint(me.getPoint());
						
						if (m_DragInit == null)
						{
							setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
						
						else
						{
							setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
						}
					}
					
					public void mouseDragged(MouseEvent me)
					{
						Point p = me.getPoint();
						
						Dimension d = getSize();
						
						// Maps x linearly to a level: with width 256 and 4096 levels, x 64 gives
						// 1024. It is then kept below m_High - 1 and inside 0..m_MaxGray-1.
						if (m_Dragging == 0)
						{
							m_Low = ((m_MaxGray) / d.getWidth()) * p.x;
							
							if (m_Low > (m_High - 1))
							{
								m_Low = m_High - 1;
							}
							
							if (m_Low < 0)
							{
								m_Low = 0;
							}
							
							if (m_Low > m_MaxGray - 1)
							{
								m_Low = m_MaxGray - 1;
							}
							
							repaint();
							
							updateValues();
						}
						
						if (m_Dragging == 1)
						{
							// map the x position to gamma:
							// 10.0 at the left edge, 1.0 in the middle, 0.1 at the right edge
							
							if (p.x < d.getWidth() / 2)
							{
								// Example with width 256: x 64 gives 10 - 9/128 * 64 = 5.5, and x
								// 192 on the right half gives 1 - 0.9/128 * 64 = 0.55.
								m_Gamma = 10.0 - (9.0 / (d.getWidth() / 2) * (p.x));
							}
							
							else
							{
								m_Gamma = 1.0 - (0.9 / (d.getWidth() / 2) * (p.x - d.getWidth() / 2));
							}
							
							// Clamped to 0.1..9.99 because the pointer can leave the panel while
							// dragging.
							if (m_Gamma < 0.1)
							{
								m_Gamma = 0.1;
							}
							
							if (m_Gamma > 9.99)
							{
								m_Gamma = 9.99;
							}
							
							repaint();
							
							updateValues();
						}
						
						if (m_Dragging == 2)
						{
							// Same mapping as the low marker, kept above m_Low + 1 so the range
							// never collapses.
							m_High = (m_MaxGray / d.getWidth()) * p.x;
							
							if (m_High < 0)
							{
								m_High = 0;
							}
							
							if (m_High < (m_Low + 1))
							{
								m_High = m_Low + 1;
							}
							
							if (m_High > m_MaxGray - 1)
							{
								m_High = m_MaxGray - 1;
							}
							
							repaint();
							
							updateValues();
						}
						
						if (m_Dragging == 3)
						{
							// Only reachable when docolors is set, since checkPoint only selects
							// marker 3 then.
							m_Threshold = (m_MaxGray / d.getWidth()) * p.x;
							
							if (m_Threshold < 0)
							{
								m_Threshold = 0;
							}
							
							if (m_Threshold > m_MaxGray - 1)
							{
								m_Threshold = m_MaxGray - 1;
							}
							
							repaint();
							
							updateValues();
						}
					}
				});
			}
		}
		
		/**
		 * Returns the dialog's gradient panel, which is null unless docolors was set in init.
		 */
		public GradientPanel getGradientPanel()
		{
			return gp;
		}
		
		/**
		 * Hit-tests within 5 pixels; the else-if order gives low, then gamma, then high, then
		 * threshold priority when markers overlap.
		 */
		private void checkPoint(Point p)
		{
			m_DragInit = null;
			m_Dragging = -1;
			
			if ((p.x > (m_LowLine-5)) && (p.x < (m_LowLine+5)))
			{
				m_DragInit = p;
				m_Dragging = 0;
			}
			
			else if ((p.x > (m_GammaLine-5)) && (p.x < (m_GammaLine+5)))
			{
				m_DragInit = p;
				m_Dragging = 1;
			}
			
			else if ((p.x > (m_HighLine-5)) && (p.x < (m_HighLine+5)))
			{
				m_DragInit = p;
				m_Dragging = 2;
			}
			
			else if (docolors && (p.x > (m_ThresholdLine-5)) && (p.x < (m_ThresholdLine+5)))
			{
				m_DragInit = p;
				m_Dragging = 3;
			}
		}
		
		/**
		 * Clearing the flag forces paint to redraw the bars at the new scale.
		 */
		public void scaleUp()
		{
			m_PaintBufferCurrent = false;
			yscale *= 1.2;
			repaint();
		}
		
		public void scaleDown()
		{
			m_PaintBufferCurrent = false;
			yscale /= 1.2;
			repaint();
		}
		
		public double getScale()
		{
			return yscale;
		}
		
		
		public void setScale(double scale)
		{
			m_PaintBufferCurrent = false;
			yscale = scale;
			repaint();
		}
		
		
		public void updateGraphics()
		{
			m_PaintBufferCurrent = false;
			repaint();
		}
	
		public BufferedImage getBuffer()
		{
			return m_Buffer;
		}
		
		/**
		 * Marks the given image as current, so paint shows it as it is instead of drawing the
		 * bars.
		 */
		public void setPaintBuffer(BufferedImage paintbuffer)
		{
			m_PaintBuffer = paintbuffer;
			
			m_PaintBufferCurrent = true;
			
			repaint();
		}
		
		/**
		 * Fast path: reuse the cached bars and draw only the overlays; slow path: redraw the grid
		 * and bars into m_Buffer, copy them into m_PaintBuffer, then draw the overlays.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			
			if (m_PaintBufferCurrent)
			{
				g.drawImage(m_PaintBuffer, 0, 0, null);
				drawResultHistogram(g);
				if (m_ShowControls) drawAdjustmentLines(g);
			}
			
			else
			{
				Dimension d = getSize();
				
				if (m_Buffer == null)
				{
					m_Buffer = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
				}
				
				if (m_PaintBuffer == null)
				{
					m_PaintBuffer = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
				}
				
				Graphics2D g2 = m_Buffer.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				
				g2.setColor(Color.WHITE);
				g2.fillRect(0, 0, d.width, d.height);
			
				// draw the background grid - 9 vertical, shading lines
				g2.setColor(Color.LIGHT_GRAY);
				g2.setStroke(new BasicStroke(0.5f));
				
				// Nine vertical lines split the width into tenths.
				double adv = d.getWidth() / 10.0;
				
				double x1 = 0.0;
				double y1 = 0.0;
				double x2 = 0.0;
				double y2 = d.getHeight();
				
				for (int i = 0; i < 9; i++)
				{
					x1 += adv;
					x2 += adv;
					
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
				}
				
				x1 = 0.0;
				y1 = 0.0;
				x2 = d.getWidth();
				y2 = 0.0;
				
				// Starting gap of the horizontal grid lines: 1/50 of the height in 2D mode, else
				// 1/100.
				if (m_Is2D)
				{
					adv = d.getHeight() / 50.0;
				}
				
				else
				{
					adv = d.getHeight() / 100.0;
				}
				// Linear mode draws four evenly spaced lines, the first along the top edge.
				if ((m_LinearChkBox != null) && (m_LinearChkBox.isSelected()))
				{
					int n = 4;
					adv = d.getHeight() / n;
					
					for (int i = 0; i < n; i++)
					{
						g2.draw(new Line2D.Double(x1, (i * adv), x2, (i * adv)));
					}
				}
				
				else
				{
					// Otherwise the gap is squared after each line, so with gaps above 1 pixel the
					// lines spread out fast. Example: height 90 in 2D mode starts at 1.8, drawing
					// lines at 1.8, 5.04 and 15.54; the next would be at 125.7, past the bottom,
					// so the loop stops.
					for (int i = 0; i < 90; i++)
					{
						y1 += adv;
						y2 += adv;
						
						if (y1 > d.getHeight())
						{
							break;
						}
							
						g2.draw(new Line2D.Double(x1, y1, x2, y2));
						
						adv = adv * adv;
					}
				}
				
				// histogram bars
				
				double scale = d.getHeight() / maxlogval;
				
				// The tallest plotted value reaches the full height at scale 1, and yscale zooms
				// from there.
				scale *= yscale;
				
				// Horizontal step per level; with width 256 and 4096 levels it is about 0.0625 px,
				// so many level lines share each pixel column.
				adv = d.getWidth() / (m_MaxGray - 1);
				
				x1 = 0.0;
				y1 = d.getHeight();
				x2 = 0.0;
				y2 = 0;
				
				g2.setColor(Color.BLACK);
				
				// translucent graph curve
				Composite oldcomposite = g2.getComposite();
				
				// Higher bit depths pack many lines into each column, so they are drawn at 0.4
				// opacity; 8-bit images at 0.9.
				float alpha = 0.4f;
				
				if (m_nBitsPerPixel == 8)
				{
					alpha = 0.9f;
				}
				
				int type = AlphaComposite.SRC_OVER;
				AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
				g2.setComposite(composite);
				
				// Level 0 is skipped, so a large count of zero-valued pixels never shows as a bar.
				for (int i = 1; i < m_MaxGray; i++)
				{
					x1 += adv;
					x2 += adv;
					
					y2 = y1 - (m_Histogram[i] * scale);
					
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
				}
				
				g2.setComposite(oldcomposite);
				
				g2.dispose();
				
				// Keeps a finished copy so later paints can use the fast path.
				m_PaintBuffer.getGraphics().drawImage(m_Buffer, 0, 0, null);
				
				g.drawImage(m_PaintBuffer, 0, 0, null);
				
				m_PaintBufferCurrent = true;
				
				drawResultHistogram(g);
				
				if (m_ShowControls) drawAdjustmentLines(g);
			}
		}
		
		/**
		 * Draws the 0..1 result histogram scaled to the full height, as translucent vertical bars
		 * when the overlay box is ticked and as a single line otherwise.
		 */
		private void drawResultHistogram(Graphics g)
		{
			Dimension d = getSize();
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			
			double x1 = 0.0;
			double x2 = 0;
			double y1 = d.getHeight() - 1.0;
			double y2 = 0;
			
			// Values come from the static m_ResHisto3d unless m_Is2D is set, while the bin count
			// always comes from m_ResultHisto.
			float[] resultHisto = m_ResHisto3d;
			
			if (m_Is2D) 
			{
				resultHisto = m_ResultHisto;
			}
			
			if ((m_OverlayChkBox != null) && (m_OverlayChkBox.isSelected()))
			{
				double scale = d.getHeight();
				// 255 gaps over the width, so bin 255 falls on the right edge.
				double adv = d.getWidth() / (m_ResultHisto.length - 1);
				
				x1 = 0.0;
				y1 = d.getHeight();
				x2 = 0.0;
				y2 = 0;
				
				g2.setColor(Color.CYAN.darker());
				g2.setStroke(new BasicStroke(1.0f));
				
				// translucent graph curve
				Composite oldcomposite = g2.getComposite();
				
				float alpha = 0.55f;
				int type = AlphaComposite.SRC_OVER;
				AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
				g2.setComposite(composite);
				
				for (int i = 1; i < m_ResultHisto.length; i++)
				{
					x1 += adv;
					x2 += adv;
					
					y2 = y1 - (resultHisto[i] * scale);
					
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
				}
				
				g2.setComposite(oldcomposite);
			}
			
			else
			{
				g2.setStroke(new BasicStroke(1.0f));
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 
														m_ResultHisto.length);
				
				gp.moveTo(0.0f, (float) (d.getHeight() - ((d.getHeight() * resultHisto[0]))));
				
				// Width / 256 per bin, so the last point of the line ends one step short of the
				// right edge.
				float step = (float) d.getWidth() / (float) m_ResultHisto.length;
				float x = 0.0f;
				
				for (int i = 0; i < m_ResultHisto.length; i++)
				{
					x = (float) i * step;
					
					gp.lineTo(x, (float) 
								(d.getHeight() - 
									((d.getHeight() * resultHisto[i]))));
				}
				 
				g2.setColor(Color.CYAN.darker());
				g2.draw(gp);
			}
		}
		
		/**
		 * Draws the transfer curve in blue, the gamma marker in green and the low and high markers
		 * in red, and records each marker's pixel x for hit-testing.
		 */
		private void drawAdjustmentLines(Graphics g)
		{
			Dimension d = getSize();
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// automatic adjustment
			// lut curve
			
			g2.setStroke(new BasicStroke(0.25f));
			g2.setColor(Color.BLUE);
			
			// Outputs 0..m_MaxGray map onto the full height and inputs onto the full width; each
			// segment joins a level to the one before it and is clipped at the top.
			double steph = d.getHeight() / m_MaxGray;
			double stepw = d.getWidth() / m_MaxGray;
			
			double x1 = 0.0;
			double x2 = 0;
			double y1 = d.getHeight() - 1.0;
			double y2 = 0;
			
			for (int i = 0; i < m_MaxGray; i++)
			{
				x2 = x1;
				y2 = y1;
				
				x1 = stepw * i;
				y1 = (d.getHeight() - 1.0) - (steph * m_PlotLUTable[i]);
				
				if (y1 < 0)
				{
					y1 = 0;
				}
				
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			}
			
			g2.setStroke(new BasicStroke(2.0f));
			g2.setColor(Color.GREEN);
			
			// calculate the position of the gamma line
			
			x1 = 0;
			
			// Inverse of the drag mapping: gamma 1 is the middle, 10 the left edge and 0.1 the
			// right edge. Example with width 257: gamma 5.5 gives 128 - 128/9 * 4.5 = 64.
			if (m_Gamma >= 1.0)
			{
				x1 = ((d.getWidth() - 1) / 2.0) - 
						(((d.getWidth() - 1) / 2.0) / 9.0) * (m_Gamma - 1.0);
			}
			
			else
			{
				x1 = (((d.getWidth() - 1) / 2.0) +
						(((d.getWidth() - 1) / 2.0) / 0.9) * (1.0 - m_Gamma));
			}
			
			y1 = 0;
			x2 = x1;
			y2 = d.getHeight();
			
			g2.draw(new Line2D.Double(x1, y1, x2, y2));
			
			m_GammaLine = (int) x1;
			
			g2.setColor(Color.RED);
			
			// calculate the position of m_Low
			
			x1 = ((d.getWidth() - 1) / (m_MaxGray - 1)) * m_Low;
			
			// The low marker is at (width - 1) / (m_MaxGray - 1) * m_Low; with width 257, 4096
			// levels and low 1024 that is about 64.0.
			x2 = x1;
			
			g2.draw(new Line2D.Double(x1, y1, x2, y2));
			
			// Truncated to whole pixels for checkPoint, which works in integer mouse coordinates.
			m_LowLine = (int) x1;
			
			// calculate the position of m_High
			
			x1 = ((d.getWidth() - 1) / (m_MaxGray - 1)) * m_High;
			
			x2 = x1;
			
			g2.draw(new Line2D.Double(x1, y1, x2, y2));
			
			m_HighLine = (int) x1;
			
			
			// The threshold marker is only drawn with colors on and outside 2D mode.
			if (docolors && !m_Is2D)
			{
				g2.setColor(Color.BLACK);
				
				// threshold line
				x1 = ((d.getWidth() - 1) / (m_MaxGray - 1)) * m_Threshold;
				
				x2 = x1;
				
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
				
				m_ThresholdLine = (int) x1;
			}
		}
	}
	
	/**
	 * Light constructor: passes no listener, assumes 4096 levels and does not call init, so it
	 * builds no panels.
	 */
	public LevelsDlg(Frame owner, String dialogName, Component source)
	{
		super(owner, dialogName, source, (IAdjustListener)null, null, false);

        m_MaxGray = 4096;
        
        AllocateArrays(m_MaxGray);
        
		// A second instance only prints a warning; the static handle is then replaced.
		if (instance != null)
		{
			System.out.println("LevelsDlg:Another dialog instance already opened");
		}
		
		instance = this;
	}

	/**
	 * Constructor
	 * @param adjustListener IAdjustListener
	 * @param image BufferedImage
	 * @param imageView ImageView
	 * @param roi CAnnotation
	 * @param showColors boolean
	 */
	public LevelsDlg(Frame frame,
										Component source, 
											IAdjustListener adjustListener, 
											BufferedImage image, 
											ImageView imageView,
											CAnnotation roi,
											boolean showColors)
	{
	    // Main constructor: stores the image, view and ROI, sets the shared docolors flag, and
	    // builds everything through init.
	    super(frame, "Adjust Levels", source, adjustListener, null, false);
		if (instance != null)
		{
			System.out.println("LevelsDlg:Another dialog instance already opened");
		}

		m_Owner = frame;
		m_OrigImage = image;
		m_ImageView = imageView;
		m_ROI = roi;
		
		docolors = showColors;
		
		init();
	}

	/**
	 * Builds the whole dialog. The order matters: bit depth and statistics come first, then
	 * m_MaxGray and the arrays, then the histogram counts, then calculatePlotHisto, and only then
	 * the panels that read those arrays. It ends by loading the pseudo-color gradient and placing
	 * the dialog.
	 */
	protected void init()
	{
		double zero;
		
		m_Is2D = true;
		m_Width = 256;
		m_Height = 90;
		
		// The depth comes from the view image, not from m_OrigImage.
		m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		
        // The processed image starts as a copy, so it is valid before the first updateValues.
        m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
        
		ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);
		
		// A 16-bit image whose maximum is at most 0xFFF is handled as 12-bit, giving 4096 levels
		// instead of 65536. Example: a maximum of 4000 gives 12 bits; 5000 stays at 16.
		if (m_nBitsPerPixel == 16)
		{
			int[] MinMax = ImageStatistics.getMinMax16(ImageTools.getContiguousArray16(m_OrigImage));
			if (MinMax[1] <= 0xFFF) m_nBitsPerPixel = 12;
		}
		
		if (m_ROI != null)
		{
			// The ROI path of updateValues works through the inherited lookup table and op,
			// created here on first use for this depth.
			if ((m_LookupTable == null) || (m_LookupOp == null))
			{
				m_LookupTable = Lut.createLookupTable(m_nBitsPerPixel);
				m_LookupOp = new LookupOp(m_LookupTable, null);
			}
			
			calculateStatistics(ImageTools.cropImage(m_OrigImage,
			                                         m_ROI.getAnnotation().getX1(),
			                                         m_ROI.getAnnotation().getY1(),
						                             m_ROI.getAnnotation().getX2(),
						                             m_ROI.getAnnotation().getY2(), true));
		}
		
		else
		{
			calculateStatistics(m_OrigImage);
		}
        
        // 24-bit images are reduced to their brightest channel per pixel, so they get 256 levels.
        if (m_nBitsPerPixel != 24)
        {
            m_MaxGray = (int) Math.pow(2.0, m_nBitsPerPixel);
        }
        
        else
        {
            m_MaxGray = (int) Math.pow(2.0, 8d);
        }
        
        // Replaces the arrays sized by any earlier call; this must come before the histogram is
        // counted into m_Histo.
        AllocateArrays(m_MaxGray);
		
		setUndecorated(true);
		
		int width = m_OrigImage.getWidth(); 
		int height = m_OrigImage.getHeight();
		
		m_OldThreshold = (int) m_Threshold;
		
		m_OldGamma = m_Gamma;
		m_Low = 0;
		// m_Gamma keeps its current value while the range opens to the full input scale.
		m_High = m_MaxGray - 1;
		
		m_OldLow = (int) m_Low;
		m_OldHigh = (int) m_High;
		
		final JPanel hg = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// histogram
		hg.setPreferredSize(new Dimension(m_Width + 2, m_Height));
		hg.setBackground(Color.WHITE);
		hg.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		// histogram
		
		int datasize = width * height;
		
        // The crop below, when an ROI is set, replaces this.
        m_BufImgHisto = m_OrigImage;
		
		for (int i = 0; i < m_MaxGray; i++)
		{
			m_Histo[i] = 0.0f;
		}
		
		int x;
		int y;
		int w;
		int h;
		
		// Width and height come from the two corners, so the crop covers x1..x2 by y1..y2.
		if (m_ROI != null)
		{
			x = m_ROI.getAnnotation().getX1();
			y = m_ROI.getAnnotation().getY1();
			w = m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1();
			h = m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1();
			datasize = w * h;
            m_BufImgHisto = ImageTools.cropImage(m_OrigImage,
                                                 x,
                                                 y,
                                                 x+w,
                                                 y+h, true);
			
		}
		
		// One count per pixel at its unsigned value.
		if (m_nBitsPerPixel == 8)
		{
			byte[] data = ImageTools.getContiguousArray8(m_BufImgHisto);
			
			for (int i = 0; i < datasize; i++)
			{
				int d = data[i] & 255;
				
				m_Histo[d]++;
			}
		}
		
		else if ((m_nBitsPerPixel == 12) || (m_nBitsPerPixel == 16))
		{
			// Masking with 65535 reads the short as unsigned; in 12-bit mode every value is at
			// most 0xFFF, which the maximum check above ensures.
			short[] data = ImageTools.getContiguousArray16(m_BufImgHisto);
			
			for (int i = 0; i < datasize; i++)
			{
				int d = data[i] & 65535;
				
				m_Histo[d]++;
			}
		}
		
		else if (m_nBitsPerPixel == 24)
        {   // brightest of the three channels
            // Each pixel is counted at its brightest channel; the loop runs over data.length / 3
            // pixels, not datasize.
            byte[] data = ImageTools.getContiguousArray24(m_BufImgHisto);
            
            for (int i = 0; i < data.length / 3; i++)
            {
                int d = Math.max(Math.max((data[3*i] & 255),
                							  (data[3*i+1] & 255)),
                						(data[3*i+2] & 255)); 
                
                m_Histo[d]++;
            }
		}
		
        // The plot curve and the linear table start as the identity.
        m_PlotLUTable[0] = 0;
        m_LinearLUTable[0] = 0;
        
		for (int i = 1; i < m_MaxGray; i++)
		{
			m_PlotLUTable[i] = i;
			m_LinearLUTable[i] = i;
		}
		
		// Needs m_BufImgHisto and the counts above in place.
		calculatePlotHisto();
        		
		m_ExtraPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		// The panel keeps m_LogHisto itself, so later calculatePlotHisto calls refill the array it
		// draws.
		final HistoPanel histoPanel = new HistoPanel(m_LogHisto, true);
		hg.add(histoPanel);
		JPanel inner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		inner.add(hg);
		
		final JPanel updown = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		final JLabel scalelabel = new JLabel("" + histoPanel.getScale());
		
		// Each of the three buttons changes the panel's vertical zoom and shows the new factor in
		// scalelabel.
		AbstractAction upact = new AbstractAction("\u2191")
		{
			public void actionPerformed(ActionEvent ae)
			{
				histoPanel.scaleUp();
				scalelabel.setText("" + histoPanel.getScale());
			}
		};
		
		AbstractAction onetooneact = new AbstractAction("1:1")
		{
			public void actionPerformed(ActionEvent ae)
			{
				histoPanel.setScale(1.0);
				scalelabel.setText("" + histoPanel.getScale());
			}
		};
		
		AbstractAction downact = new AbstractAction("\u2193")
		{
			public void actionPerformed(ActionEvent ae)
			{
				histoPanel.scaleDown();
				scalelabel.setText("" + histoPanel.getScale());
			}
		};
		
		final JButton upbutton = new JButton(upact);
		upbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
		updown.add(upbutton);
		updown.add(Box.createHorizontalStrut(4));
		
		final JButton onebutton = new JButton(onetooneact);
		onebutton.setAlignmentY(JButton.TOP_ALIGNMENT);
		updown.add(onebutton);
		updown.add(Box.createHorizontalStrut(4));
		
		final JButton downbutton = new JButton(downact);
		downbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
		updown.add(downbutton);
		
		// Labels the input range; the dialog's drag handler also uses its bounds as the grip for
		// moving the undecorated window.
		final JPanel minmaxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		minmaxpanel.add(new JLabel("0"));
		minmaxpanel.add(Box.createHorizontalGlue());
		minmaxpanel.add(new JLabel("Input Values"));
		minmaxpanel.add(Box.createHorizontalGlue());
		minmaxpanel.add(new JLabel(String.valueOf(m_MaxGray - 1)));
		add(minmaxpanel);
		
		m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// The color row sits above the histogram only when colors are shown.
		if (docolors) add(m_ColorPanel);
		add(inner);
		
		JPanel valpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		low = new RxTextField(4, 4);
		low.setMaxLength(6);
		low.setText("0");
		low.setHorizontalAlignment(JTextField.CENTER);
		gamma = new RxTextField(4, 5);
		gamma.setText("1.0");
		gamma.setHorizontalAlignment(JTextField.CENTER);
		high = new RxTextField(4, 4);
		high.setMaxLength(6);
		high.setText(String.valueOf(m_MaxGray - 1));
		high.setHorizontalAlignment(JTextField.CENTER);
		valpanel.add(low);
		valpanel.add(Box.createHorizontalGlue());
		valpanel.add(m_GammaLabel);
		valpanel.add(gamma);
		valpanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null), 0)));
		valpanel.add(Box.createHorizontalGlue());
		valpanel.add(high);
		add(valpanel);
		
		if (docolors)
		{
			// leave out zero for the histo-fit
			
			zero = m_Histo[0];
			// Level 0 is set to 0 only while the fitter is built, then restored, so later code
			// sees the real count.
			m_Histo[0] = 0;
			
			// histo fitter
			final EMFit pvem = new EMFit(m_Histo, histoPanel, m_Width, m_Height, m_MaxGray -1);
			
			m_Histo[0] = zero;
			
			AbstractAction fitaction = new AbstractAction("F")
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Starts the fit run of the fitter built above.
					pvem.StartEM();
				}
			};
			
			gp = new GradientPanel(m_Owner);
			
			gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
			
			m_ColorPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
			
			fitbutton = new JButton(fitaction);
			
			fitbutton.setAlignmentX(JButton.LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
			fitbutton.setToolTipText("Fit Color Range To Data");

			Dimension bd = fitbutton.getPreferredSize();
			
			// The gradient row is as tall as the fit button, halved in 2D mode; its width leaves
			// room for the square dropdown button.
			int nGPheight = bd.height;
			
			// set reduced height for two dim. gradient panel
			
			if (m_Is2D)
			{
				nGPheight /= 2;
			}
			
			gp.setMinimumSize(new Dimension(m_Width - nGPheight, nGPheight));
			gp.setPreferredSize(new Dimension(m_Width - nGPheight, nGPheight));
			gp.setMaximumSize(new Dimension(m_Width - nGPheight, nGPheight));
			
			// Must run after gp is built, because it sets gp's alignment.
			createGradientMenu(nGPheight, nGPheight);
			
			gp.setAlignmentY(JPanel.TOP_ALIGNMENT);
			m_GradientButton.setAlignmentY(JButton.TOP_ALIGNMENT);
	
			m_ColorPanel.add(gp);
			m_ColorPanel.add(m_GradientButton);
			
			AbstractAction resetAction = new AbstractAction("R")
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Restores the default stops and colors and pushes them to the view.
					gp.reset();
					gp.repaint();
				}
			};
	
			resetbutton = new JButton(resetAction);
			resetbutton.setToolTipText("Reset Color Range To Default");
			resetbutton.setAlignmentX(JButton.LEFT_ALIGNMENT);
			resetbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
	
			fitbutton.setAlignmentX(JButton.LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(JButton.TOP_ALIGNMENT);
		}
		
		// begin extra controls
		
		JPanel pctpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		lowpct = new RxTextField(4, 5);
		lowpct.setAlignmentY(JTextField.TOP_ALIGNMENT);
		highpct = new RxTextField(4, 5);
		highpct.setAlignmentY(JTextField.TOP_ALIGNMENT);
		
		lowpct.setText("0.01");
		lowpct.setHorizontalAlignment(JTextField.CENTER);
		highpct.setText("0.01");
		highpct.setHorizontalAlignment(JTextField.CENTER);
		JLabel pct1 = new JLabel("%");
		pct1.setAlignmentY(JTextField.TOP_ALIGNMENT);
		pct1.setVerticalAlignment(JLabel.CENTER);
		
		// make place for the reset button
		
		if (docolors)
		{
			// A gap as wide as the reset button on the left balances the button on the right,
			// keeping the zoom buttons centered.
			pctpanel.add(Box.createRigidArea(new Dimension((int) resetbutton.getPreferredSize().getWidth(), 0)));
		}
		
		pctpanel.add(Box.createHorizontalGlue());
		pctpanel.add(updown);
		pctpanel.add(Box.createHorizontalGlue());
		if (docolors)
		{
			pctpanel.add(resetbutton);
		}
		JLabel pct2 = new JLabel("%");
		pct2.setAlignmentY(JTextField.TOP_ALIGNMENT);
		pct2.setVerticalAlignment(JLabel.CENTER);
		
		add(pctpanel);
		
		JPanel chkboxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_OverlayChkBox = new JCheckBox("Overlay result histogram");
		m_LinearChkBox = new JCheckBox("Linear scale");
		
		// Toggling either box recomputes the plotted histogram, reruns the adjustment so the
		// result histogram is rebuilt on the new scale, and forces a full redraw of the bars.
		AbstractAction chkBoxAct = new AbstractAction()
		{
			public void actionPerformed(ActionEvent ae)
			{
				calculatePlotHisto();
				updateValues();
				histoPanel.updateGraphics();
			}
		};

		m_OverlayChkBox.addActionListener(chkBoxAct);
		m_LinearChkBox.addActionListener(chkBoxAct);
		
		final JLabel minLabelStr = new JLabel(ResBase.L_MIN);
		final JLabel maxLabelStr = new JLabel(ResBase.L_MAX);
		final JLabel avgLabelStr = new JLabel(ResBase.L_AVERAGE);
		final JLabel stddevLabelStr = new JLabel(ResBase.L_STD_DEV);
		
		final JLabel minLabel = new JLabel(String.valueOf(m_Min));
		final JLabel maxLabel = new JLabel(String.valueOf(m_Max));
		// ROUND_UP rounds away from zero, so an average of 12.341 shows as 12.35.
		final JLabel avgLabel = new JLabel(String.valueOf(new BigDecimal(m_Average)
																							 .setScale(2, BigDecimal.ROUND_UP).doubleValue()));
		final JLabel stddevLabel = new JLabel(String.valueOf(new BigDecimal(m_StdDev)
																									   .setScale(2, BigDecimal.ROUND_UP).doubleValue()));
		
		// Two rows of four cells: min label and value, average label and value, then max and std
		// dev.
		GridLayout gl = new GridLayout(2, 4, 10, 5);
		JPanel statPanel = new JPanel(gl);
		statPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		statPanel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		statPanel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		
		statPanel.add(minLabelStr);
		statPanel.add(minLabel);
		statPanel.add(avgLabelStr);
		statPanel.add(avgLabel);
		statPanel.add(maxLabelStr);
		statPanel.add(maxLabel);
		statPanel.add(stddevLabelStr);
		statPanel.add(stddevLabel);
		
		minLabel.setHorizontalAlignment(JLabel.RIGHT);
		maxLabel.setHorizontalAlignment(JLabel.RIGHT);
		avgLabel.setHorizontalAlignment(JLabel.RIGHT);
		stddevLabel.setHorizontalAlignment(JLabel.RIGHT);
		
		chkboxpanel.add(m_OverlayChkBox);
		chkboxpanel.add(Box.createHorizontalGlue());
		chkboxpanel.add(m_LinearChkBox);

		m_ExtraPanel.add(pctpanel);
		m_ExtraPanel.add(chkboxpanel);
		m_ExtraPanel.add(statPanel);
		// Hidden at first; the expand button toggles it and repacks the dialog.
		m_ExtraPanel.setVisible(false);
		add(m_ExtraPanel);
		
		// end extra controls
		
		AbstractAction aa = new AbstractAction()
		{
			// Toggles the extra panel, swaps the expand and collapse icons and repacks so the
			// dialog size follows.
			public void actionPerformed(ActionEvent e)
			{
				// toggle the extra panel and the expand button icon
				
				if (m_ExtraPanel.isVisible())
				{
					m_ExtraPanel.setVisible(false);
					
					m_ExpandButton.setIcon(m_ExpandDown);
					m_ExpandButton.setRolloverIcon(m_ExpandDownH);
					
					m_ExpandButton.setToolTipText("");
					
					pack();
				}
				
				else
				{
					m_ExtraPanel.setVisible(true);
					
					m_ExpandButton.setIcon(m_CollapseUp);
					m_ExpandButton.setRolloverIcon(m_CollapseUpH);
					m_ExpandButton.setToolTipText("");
					
					pack();
				}
			}
		};
			
		m_ExpandButton.addActionListener(aa);
		m_ExpandButton.setIcon(m_ExpandDown);
		m_ExpandButton.setRolloverIcon(m_ExpandDownH);
		m_ExpandButton.setPreferredSize(new Dimension(m_ExpandDownH.getImage().getWidth(null), 
														 m_ExpandDownH.getImage().getHeight(null)));
		
		// move the undecorated dialog by dragging the top panel
		
		addMouseMotionListener(new MouseMotionAdapter()
		{
			// Window location and pointer screen point captured when a drag may start; orig is
			// null when the pointer is off the grip.
			int nLocX = 0;
			int nLocY = 0;

			Point orig = null;
			Point loca = null;
						
			public void mouseMoved(MouseEvent me)
			{
				// check for dragging starting point
				
				if (minmaxpanel.getBounds().contains(me.getPoint()))
				{
					// get point converted to screen point
					
					Point conv = new Point(me.getPoint());
					// Screen coordinates do not shift while the window moves, which keeps the drag
					// offset stable.
					SwingUtilities.convertPointToScreen(conv, me.getComponent());
					
					orig = conv;
					loca = getLocation();
				}
				
				else
				{
					orig = null;
				}
			}
			
			
			public void mouseDragged(MouseEvent me)
			{
				Point conv = new Point(me.getPoint());
				SwingUtilities.convertPointToScreen(conv, me.getComponent());
				
				final Point curp = conv;
	            
	            if (orig != null)
	            {
					SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
	    			            // New location is the start location plus the pointer's screen
	    			            // movement. Example: start (100, 100), grip point (150, 110),
	    			            // pointer now at (170, 105) gives (120, 95).
	    			            nLocX = loca.x - (orig.x - curp.x);
	    			            nLocY = loca.y - (orig.y - curp.y);
	
								setLocation(nLocX, nLocY);
							}
						});
	            }
			}
		});
		
		// The expand button goes first in the inherited OK/Cancel row, and a gap of equal width is
		// added at the end to keep the row balanced.
		JPanel okCancelPanel = addOkCancelPanel();
		okCancelPanel.add(m_ExpandButton, 0);
		okCancelPanel.add(Box.createRigidArea(new Dimension(m_ExpandDown.getImage().getWidth(null), 0)));
		
		pack();
		
		if (docolors)
		{
			// This is the real init, this sets the points and color arrays
			// from pseudo colors which are set externally
			
			m_Points = new Point2D[4];
			m_Colors = new Color[4];
				
			// update colors and points from image
			
			Point2D[] pointArray = (m_ImageView.getCImage()).getPseudoPoints();
			// Uses the stops and colors stored on the image when present, otherwise the library
			// defaults, then snapshots them for Cancel.
			Color[] colorArray = (m_ImageView.getCImage()).getPseudoColors();
			
			if (pointArray == null)
			{
				m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
			}
			
			else
			{
				m_Points = pointArray;
			}
			
			if (colorArray == null)
			{
				m_Colors = PseudoColors.getDefaultPseudoColors();
			}
			
			else
			{
				m_Colors = colorArray;
			}
			
			saveOldGradientValues();
		}
		
        // First open, while the static location is still negative, centers on the owner; otherwise
        // the stored position is used.
        if (m_LocationX < 0)
        {
			UITools.centerOnComponent(m_Owner, this);
		}
        
		else
		{
			setLocation(m_LocationX, m_LocationY);
		}
	}
	
	public void create_GUI()
	{
	}
	
	/**
	 * Builds the square dropdown button and a popup with one preview per preset gradient. Each
	 * preview renders the preset over a left-to-right gray ramp the width of the histogram.
	 * m_Width must be at least 256, because m_Width / 256 is a divisor.
	 */
	protected void createGradientMenu(int buttonWidth, int buttonHeight)
	{
		m_GradientButton = new JButton();
		m_GradientButton.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setMinimumSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setMaximumSize(new Dimension(buttonWidth, buttonHeight));
		
		m_GradientButton.setIcon(m_ArrowDown);
		m_GradientButton.setRolloverIcon(m_ArrowDownH);
		// Opens the popup just below the color row.
		m_GradientButton.addActionListener(
			new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					m_Popup.show(m_ColorPanel, 0, m_ColorPanel.getHeight());
				}
			});
		
		gp.setAlignmentY(JPanel.TOP_ALIGNMENT);
		m_GradientButton.setAlignmentY(JButton.TOP_ALIGNMENT);

		m_Popup = new JPopupMenu();
		
		byte[] imgBuf = new byte[(m_Width * buttonHeight)];
		
		for (int i = 0; i < buttonHeight; i++)
		{
			for (int j = 0; j < m_Width; j++)
			{
				// Gray ramp: each column j gets j / (m_Width / 256); with width 512, column 300
				// gets 150.
				imgBuf[(i * m_Width) + (j)] = (byte)(j / (m_Width / 256));
			}
		}
		
		BufferedImage biGrad = ImageTools.createGrayscaleImage(m_Width, buttonHeight, imgBuf);
		
		m_Sets = PseudoColors.getNumOfDefaultSets();

		BufferedImage[] menuImgs = new BufferedImage[m_Sets];
		m_MenuItems = new GradientMenuItem[m_Sets];
		MenuItemListener mil = new MenuItemListener();
		
		for (int i = 0; i < m_Sets; i++)
		{
			menuImgs[i] = new BufferedImage(m_Width, buttonHeight, BufferedImage.TYPE_INT_ARGB);
			
			// Every preview uses the default stops, matching what MenuItemListener applies.
			PseudoColors.getPseudoImage(biGrad, 
																   menuImgs[i], 
																   PseudoColors.getDefaultPseudoPointsFor2D(), 
																   PseudoColors.getDefaultPseudoColors(i));
			
			m_MenuItems[i] = new GradientMenuItem(menuImgs[i]);
			// Items are sized a little narrower than the histogram and 14 pixels high.
			m_MenuItems[i].setPreferredSize(new Dimension(m_Width-6, 14));
			m_MenuItems[i].addActionListener(mil);
			m_Popup.add(m_MenuItems[i]);
		}
	}
	
	/**
	 * Applies the preset whose menu item was clicked: finds its index by comparing against
	 * m_MenuItems, falls back to 0 if none match, then replaces colors and stops and pushes them
	 * to the view.
	 */
	public class MenuItemListener extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
        	int set = 0;
        	JMenuItem item = (JMenuItem) e.getSource();
        	for (int i = 0; i < m_Sets; i++)
        	{
	        	if (m_MenuItems[i].equals(item))
	        	{
	        		set = i;
	        	}
        	}
        	
            m_Colors = PseudoColors.getDefaultPseudoColors(set);
            m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
            gp.repaint();
            updateColorsToRenderer();
        }
    }

	/**
	 * Menu item that paints its preset preview image at its top-left corner over the normal item
	 * painting.
	 */
	public class GradientMenuItem extends JMenuItem
	{
		private BufferedImage m_Image;
		
		public GradientMenuItem(BufferedImage bi)
		{
			m_Image = bi;
		}
		
		protected final void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			g.drawImage(m_Image, 0, 0, null);
		}
	}

	/**
	 * Calculates the plotted (square root or linear) histogram,
	 * the cumulative histogram and the histogram extremes.
	 */	
	
	protected void calculatePlotHisto()
	{
		// Level 0 is left out of the plot, the extremes and the cumulative curve, so a large
		// background count does not flatten the rest.
		for (int i = 1; i < m_MaxGray; i++)
		{
			double histoval = m_Histo[i];

			if (histoval > 0.0)
			{
				if (m_LinearChkBox != null && m_LinearChkBox.isSelected())
				{
					m_LogHisto[i] = m_Histo[i];
				}
				
				else
				{
					m_LogHisto[i] = Math.sqrt(m_Histo[i]);
				}
			}
			
			else
			{
				m_LogHisto[i] = 0.0;
			}
		}
		
		// Extremes start from level 1; because of the else-if, a level that sets a new minimum is
		// not tested for a new maximum.
		maxhisto = 1;
		minhisto = 1;
		maxhistoval = m_Histo[1];
		minhistoval = m_Histo[1];
		
		int datasize = m_BufImgHisto.getWidth() * m_BufImgHisto.getHeight();
		// The denominator excludes the level-0 pixels. Example: 1000 pixels with 200 at 0 gives
		// 800, so a level with 80 pixels adds 0.1 to the cumulative value.
		double datasized = (datasize - m_Histo[0]);
		double cur = 0.0;
		double ave = 0.0;
		
		for (int i = 1; i < m_MaxGray; i++)
		{
			double histoval = m_Histo[i];
			ave += histoval;

			cur += histoval / datasized;
			m_Cumulative[i] = cur;

			if (histoval < minhistoval)
			{
				minhistoval = histoval;
				minhisto = i;
			}
			
			else if (histoval > maxhistoval)
			{
				maxhistoval = histoval;
				maxhisto = i;
			}
		}
		
		// Must use the same transform as the loop above so the tallest plotted bar fills the
		// height.
		if (m_LinearChkBox != null && m_LinearChkBox.isSelected())
		{
			maxlogval = maxhistoval;
		}
		
		else
		{
			maxlogval = Math.sqrt(maxhistoval);
		}
	}
	
	/**
	 * Replaces every per-level array with a new zeroed one of the given length; anything still
	 * holding an old array keeps it, so this must run before the panels take their references.
	 */
	protected void AllocateArrays(int nMaxGray)
	{
		m_Histo = new double[nMaxGray];
		m_LogHisto = new double[nMaxGray];
		m_HistoSorted = new int[nMaxGray];
		m_Cumulative = new double[nMaxGray];
	    m_NewLUTable8 = new byte[nMaxGray];
	    m_NewLUTable16 = new short[nMaxGray];
	    m_PlotLUTable = new int[nMaxGray];
	    m_LinearLUTable = new int[nMaxGray];
	}
	
	/**
	 * The main adjustment routine
	 * Calculates the pixel values, sets processed image,
	 * updates histogram and triggers repaint
	 */
	public void updateValues()
	{
		// Rebuilds the transfer table from m_Low, m_High and m_Gamma, applies it to the whole
		// image or only the ROI, hands the result to the view and recomputes the result histogram
		// from what the view now displays.
		int nImgSize = m_OrigImage.getWidth() * m_OrigImage.getHeight();
		
		low.setText(Integer.toString((int) m_Low));
		high.setText(Integer.toString((int) m_High));
		
		// Locale.US keeps a dot as the decimal separator, so gamma shows as 0.55.
		String str = String.format(Locale.US, "%.2f", m_Gamma);
		gamma.setText(str);
		
		int sub_x = 0;		// ROI
		int sub_y = 0;		// ROI
		int sub_w = 0;		// ROI
		int sub_h = 0;		// ROI
		
		// ROI rectangle in image pixels; all zeros when there is no ROI.
		if (m_ROI != null)
		{
			sub_x = m_ROI.getAnnotation().getX1();
			sub_y = m_ROI.getAnnotation().getY1();
			sub_w = m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1();
			sub_h = m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1();
		}
		
		if (m_nBitsPerPixel == 8)
		{
			if (m_ROI != null)
			{
				// The table is built inside the inherited lookup table, and lookupPixel runs the
				// identity table through it to copy the curve into m_PlotLUTable.
				Lut.calcLut8(m_LookupTable, true, (int) m_Low, (int) m_High, m_Gamma);
				m_LookupTable.lookupPixel(m_LinearLUTable, m_PlotLUTable);

				// Masking turns signed bytes into 0..255 for drawing.
				for (int i = 0; i < m_PlotLUTable.length; i++)
				{
					m_PlotLUTable[i] = (m_PlotLUTable[i] & 255);
				}

				if (m_ProcessedImage == null)
				{
					m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());
				}
				
				// The ROI is filtered into a new image; the full original is copied into the
				// processed raster first, so everything outside the ROI returns to the original,
				// and then the filtered ROI is pasted at its offset.
				BufferedImage roiImage = m_LookupOp.filter(m_OrigImage.getSubimage(sub_x, sub_y, sub_w, sub_h), null);
				Raster srcRaster = m_OrigImage.getData();
				Raster roiRaster = roiImage.getData();
				WritableRaster dstRaster = m_ProcessedImage.getRaster();
				dstRaster.setRect(0, 0, srcRaster);
				dstRaster.setRect(sub_x, sub_y, roiRaster);
			}
			
			else
			{
				// Without an ROI, each pixel is looked up in the byte table directly, assuming one
				// byte per pixel in row order.
				Lut.calcLut8(m_NewLUTable8, true, (int) m_Low, (int) m_High, m_Gamma);
				
				for (int i = 0; i < m_NewLUTable8.length; i++)
				{
					m_PlotLUTable[i] = (m_NewLUTable8[i] & 255);
				}
				
				byte[] dataO = ImageTools.getContiguousArray8(m_OrigImage);
				byte[] dataP = ImageTools.getContiguousArray8(m_ProcessedImage);
				
				for (int i = 0; i < nImgSize; i++)
				{
					dataP[i] = m_NewLUTable8[dataO[i] & 255];
				}
			}
		}
		
		else if ((m_nBitsPerPixel == 12) || (m_nBitsPerPixel == 16))
		{
			if (m_ROI != null)
			{
				// Same order as the 8-bit ROI path, with outputs limited to m_MaxGray - 1 and
				// masked as unsigned 16-bit values.
				Lut.calcLut16(m_LookupTable, true, (int) m_Low, (int) m_High, m_Gamma, m_MaxGray - 1);
				m_LookupTable.lookupPixel(m_LinearLUTable, m_PlotLUTable);

				for (int i = 0; i < m_PlotLUTable.length; i++)
				{
					m_PlotLUTable[i] = (m_PlotLUTable[i] & 65535);
				}

				if (m_ProcessedImage == null)
				{
					m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());
				}
				
				BufferedImage roiImage = m_LookupOp.filter(m_OrigImage.getSubimage(sub_x, sub_y, sub_w, sub_h), null);
				Raster srcRaster = m_OrigImage.getData();
				Raster roiRaster = roiImage.getData();
				WritableRaster dstRaster = m_ProcessedImage.getRaster();
				dstRaster.setRect(0, 0, srcRaster);
				dstRaster.setRect(sub_x, sub_y, roiRaster);
			}
			
			else
			{
				Lut.calcLut16(m_NewLUTable16, m_MaxGray - 1, true, (int) m_Low, (int) m_High, m_Gamma);
	
				for (int i = 0; i < m_NewLUTable16.length; i++)
				{
					m_PlotLUTable[i] = (m_NewLUTable16[i] & 65535);
				}
				
				short[] dataO = ImageTools.getContiguousArray16(m_OrigImage);
				short[] dataP = ImageTools.getContiguousArray16(m_ProcessedImage);
				
				// Pixel values are masked to unsigned before indexing the table.
				for (int i = 0; i < nImgSize; i++)
				{
					dataP[i] = m_NewLUTable16[dataO[i] & 65535];
				}
			}
		}
		
		else if (m_nBitsPerPixel == 24)
		{
			byte[] dataO = ImageTools.getContiguousArray24(m_OrigImage);
			byte[] dataP = ImageTools.getContiguousArray24(m_ProcessedImage);
			
			// 24-bit images use one 8-bit table for all three channels.
			Lut.calcLut8(m_NewLUTable8, true, (int) m_Low, (int) m_High, m_Gamma);

			for (int i = 0; i < m_NewLUTable8.length; i++)
			{
				m_PlotLUTable[i] = (m_NewLUTable8[i] & 255);
			}
			
			if (m_ROI != null)
			{
				int index = 0;

				for (int i = 0; i < m_OrigImage.getHeight(); i++)
				{
					for (int j = 0; j < m_OrigImage.getWidth(); j++)
					{
						// Three bytes per pixel in row order; with width 100, row 2, column 5
						// starts at byte 615.
						index = ((i * m_OrigImage.getWidth()) + j) * 3;
						
						// Pixels inside the ROI are mapped, and all others are copied unchanged so
						// earlier adjustments outside it are undone.
						if ((i >= sub_y && i < sub_y + sub_h) &&
						    (j >= sub_x && j < sub_x + sub_w))
						{
							dataP[index] = m_NewLUTable8[dataO[index] & 255];
							dataP[index + 1] = m_NewLUTable8[dataO[index + 1] & 255];
							dataP[index + 2] = m_NewLUTable8[dataO[index + 2] & 255];
						}
						
						else
						{
							dataP[index] = dataO[index];
							dataP[index + 1] = dataO[index + 1];
							dataP[index + 2] = dataO[index + 2];
						}
					}
				}
			}
			
			else
			{
				for (int i = 0; i < dataO.length; i++)
				{
					dataP[i] = m_NewLUTable8[dataO[i] & 255];
				}
			}
		}

		// The view must get the new image before the display image is read below.
		m_ImageView.getViewImage().setProcessedImage(m_ProcessedImage);
		
		// With a listener, the view's cached display images are reset and the frame repainted, so
		// getDisplayImage reflects the new processed image.
		if (m_AdjustListener != null)
		{
			m_ImageView.getViewImage().resetDisplayImage();
			m_ImageView.resetDisplayImage();
			m_AdjustListener.repaintFrame();
		}
		
		BufferedImage biDisplay = null;
		
		if (m_ROI != null)
		{
			double zoom = m_ImageView.getZoomFactor();
			
			// The ROI is scaled by the view's zoom and rounded; x1 13 at zoom 1.5 gives 20.
			int x = (int) ((double) m_ROI.getAnnotation().getX1() * zoom + 0.5);
			int y = (int) ((double) m_ROI.getAnnotation().getY1() * zoom + 0.5);
			int w = (int) ((double) (m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1()) * zoom + 0.5);
			int h = (int) ((double) (m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1()) * zoom + 0.5);
			biDisplay = ImageTools.cropImage(m_ImageView.getDisplayImage(),
					                         x,
					                         y,
					                         x+w,
					                         y+h, true);
		}
		
		else
		{
			biDisplay = m_ImageView.getDisplayImage();
		}
		
		int dispDatasize = biDisplay.getWidth() * biDisplay.getHeight();
		// The display image is read as 8 bits per sample, so 256 bins hold every value.
		double[] histo = new double[256];
		
		// Color display pixels are binned by their brightest channel, as in the input histogram.
		if (m_nBitsPerPixel == 24)
		{
			byte[] data = ImageTools.getContiguousArray24(biDisplay);
			
			for (int i = 0; i < data.length / 3; i++)
			{
				int off = Math.max(Math.max((data[3*i] & 255),
                							  (data[3*i+1] & 255)),
                						(data[3*i+2] & 255)); 
				histo[off]++;
			}
		}
		
		else
		{
			byte[] data = ImageTools.getContiguousArray8(biDisplay);
			
			for (int i = 0; i < dispDatasize; i++)
			{
				int off = (data[i] & 255);
				histo[off]++;
			}
		}
		
		updateResultHistogram(histo);
	}
	
	/**
	 * Computes min, max, mean and population standard deviation (dividing by the pixel count) in
	 * two passes; 24-bit pixels use their brightest channel. Example: values 2, 4, 4, 4, 5, 5, 7,
	 * 9 give mean 5 and deviation 2.
	 */
	protected void calculateStatistics(BufferedImage image)
	{
	    int length = 0;
	    int value = 0;
	    int max = 0;
	    // The minimum starts at the top of the 8-bit range; 12- and 16-bit images reset it to
	    // 0xffff below.
	    int min = 0xff;
	    long sum = 0;
	    double s = 0.0;
	    
	    if (m_nBitsPerPixel == 8)
	    {
	    	// gray
	        byte[] data = ImageTools.getContiguousArray8(image);
	        length = data.length;
	        
	        for (int i = 0; i < data.length; i++)
	        {
	            value = data[i] & 0xff;
	            sum += value;
	            if (value > max) max = value;
	            if (value < min) min = value;
	        }
	        
	        m_Min = min;
	        m_Max = max;
	        m_Average = (double)sum / length;
	        
	        for (int i = 0; i < data.length; i++)
	        {
	            value = data[i] & 0xff;
	            s += (value - m_Average) * (value - m_Average);
	        }
	        
	        s /= length;
	        s = Math.sqrt(s);
	    }
	    
	    else if ((m_nBitsPerPixel == 12) || (m_nBitsPerPixel == 16))
	    {
	        min = 0xffff;	// set bit range to 16
	    	short[] data = ImageTools.getContiguousArray16(image);
	    	length = data.length;
	        
	        for (int i = 0; i < length; i++)
	        {
	            value = data[i] & 0xffff;
	            sum += value;
	            if (value > max) max = value;
	            if (value < min) min = value;
	        }
	        
	        m_Min = min;
	        m_Max = max;
	        m_Average = (double)sum / length;
	        
	        for (int i = 0; i < length; i++)
	        {
	            value = data[i] & 0xffff;
	            s += (value - m_Average) * (value - m_Average);
	        }
	        
	        s /= length;
	        s = Math.sqrt(s);
	    }
	    
	    else if (m_nBitsPerPixel == 24)
		{
	        byte[] data = ImageTools.getContiguousArray24(image);
	        
			length = data.length / 3;
	        
	        for (int i = 0; i < length; i++)
	        {
	            value = Math.max(Math.max(data[3*i] & 0xff, data[3*i + 1] & 0xff), data[3*i + 2] & 0xff);
	            sum += value;
	            if (value > max) max = value;
	            if (value < min) min = value;
	        }
	        
	        m_Min = min;
	        m_Max = max;
	        m_Average = (double)sum / length;
	        
	        for (int i = 0; i < length; i++)
	        {
	            value = Math.max(Math.max(data[3*i] & 0xff, data[3*i + 1] & 0xff), data[3*i + 2] & 0xff);
	            s += (value - m_Average) * (value - m_Average);
	        }
	        
	        s /= length;
	        s = Math.sqrt(s);
		}
	    
		// Left at 0.0 for any other bit depth, as are the other fields, which are then not
		// written.
		m_StdDev = s;
	}
	
	/**
	 * Deep-copies stops and colors; the backup arrays are created once, sized by the first call.
	 */
	protected void saveOldGradientValues()
	{
		if (m_OldPoints == null)
		{
			m_OldPoints = new Point2D[m_Points.length];
		}
		
		if (m_OldColors == null)
		{
			m_OldColors = new Color[m_Colors.length];
		}
		
		for (int i = 0; i < m_Points.length; i++)
		{
			m_OldPoints[i] = new Point2D.Double(m_Points[i].getX(), m_Points[i].getY());
		}
		
		for (int i = 0; i < m_Colors.length; i++)
		{
			m_OldColors[i] = new Color(m_Colors[i].getRGB());
		}
	}
	
	/**
	 * Copies the backup element by element into the current arrays, and only when all four arrays
	 * exist.
	 */
	protected void setOldGradientValuesBack()
	{
		if (m_OldPoints != null && m_OldColors != null)
		{
			if (m_Points != null && m_Colors != null)
			{
				for (int i = 0; i < m_Points.length; i ++)
				{
					m_Points[i] = new Point2D.Double(m_OldPoints[i].getX(), m_OldPoints[i].getY());
				}
				
				for (int i = 0; i < m_Colors.length; i++)
				{
					m_Colors[i] = new Color(m_OldColors[i].getRGB());
				}
			}
		}
	}

    /**
     * Gives the image the current stop and color arrays, asks the view to rebuild its screen image
     * and repaints the frame through the listener.
     */
    public void updateColorsToRenderer()
    {
        if (m_ImageView != null && m_ImageView.getCImage() != null)
        {
            m_ImageView.getCImage().setPseudoColors(m_Colors);            
            m_ImageView.getCImage().setPseudoPoints(m_Points);            
            m_ImageView.updateScreenImage();
        }
        
		if (m_AdjustListener != null) m_AdjustListener.repaintFrame();
    }

	public static void updateResultHistogram()
	{
	
	}
	
	/**
	 * Scales the display histogram to 0..1 for drawing, using square roots unless the linear box
	 * is ticked.
	 */
	private void updateResultHistogram(double[] histo) 
	{
		if ((m_LinearChkBox != null) && (m_LinearChkBox.isSelected() == false))
		{
			for (int i = 0; i < 256; i++)
			{
				histo[i] = Math.sqrt(histo[i]);
			}
		}
		
		// The maximum comes from bins 1..255 only, so a large black count does not flatten the
		// rest; bin 0 can then exceed 1 and is clipped.
		double maxval = histo[1];
		double minval = histo[1];
		
		for (int i = 2; i < 256; i++)
		{
			if (histo[i] > maxval)
			{
				maxval = histo[i];
			}
		}
		
		for (int i = 0; i < 256; i++)
		{
			final float v = (((float) histo[i]) / ((float) maxval));
			// Example: a largest square root of 20 and bin 0 with 900 pixels (square root 30)
			// gives 1.5 for bin 0, clipped to 1.0.
			m_ResultHisto[i] = v > 1.0F ? 1.0F : v;
		}
	}
	
	/**
	 * True until the first setVisible call.
	 */
	boolean first = true;
	
	public void setVisible(boolean f)
	{
		// The first call, whether it shows or hides, runs updateValues once so the tables,
		// processed image and result histogram exist before anything is shown.
		if (first)
		{
			first = false;
			updateValues();
		}
		
		super.setVisible(f);
	}

	/**
	 * Puts the original image back in the view and hands the listener an operation carrying the
	 * whole-number low and high values, the gamma and the ROI, then disposes the dialog.
	 */
	public void onOK()
	{
		if (m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			m_ImageView.getViewImage().setProcessedImage(m_OrigImage);
		}
		if (m_AdjustListener != null)
		{
			CImageOp cimageOp = new CImageOp(2, m_ROI);
			cimageOp.setMinVal((int) m_Low);
			cimageOp.setMaxVal((int) m_High);
			cimageOp.setGamma(m_Gamma);
			m_AdjustListener.adjustmentAccepted(cimageOp);
		}
		dispose();
	}

	/**
	 * Restores the saved gradient and pushes it to the view, puts the original image back, tells
	 * the listener the adjustment was rejected and disposes the dialog.
	 */
	public void onCancel()
	{
		setOldGradientValuesBack();
		// Only pushed when a gradient exists, which init ensures only with colors on.
		if (m_Colors != null && m_Points != null) updateColorsToRenderer();
		
		if (m_ImageView != null && m_ImageView.getViewImage() != null)
		{
			m_ImageView.getViewImage().setProcessedImage(m_OrigImage);
		}
		if (m_AdjustListener != null)
		{
			m_AdjustListener.adjustmentRejected();
		}
		dispose();
	}

	public void mouseDragged(int deltaX, int deltaY)
	{
	}
}
