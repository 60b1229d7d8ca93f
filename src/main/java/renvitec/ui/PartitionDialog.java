/*
 * Shows an image with a draggable three-point curve and a grid of boxes laid out from the study's
 * template. On OK it cuts each box out of the image as its own PNG image and stores it under a
 * newly inserted study. Every drag, slider change, checkbox toggle and template selection calls
 * recalculateBoxes, which first rebuilds the sampled curve in calcSmileLine and then lays out
 * m_Boxes and the parallel m_Templates list. The panel's paintComponent draws the boxes tilted by
 * the local curve direction and writes those tilts into m_BoxRot, which onOK later uses to turn
 * each crop upright. Saved defaults are read once after construction and written by the defaults
 * button under integer setting keys.
 */
package renvitec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector2d;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxSimpleImagePanel;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ImageLayout;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

@SuppressWarnings("serial")
public class PartitionDialog extends RxDialog
{
	/**
	 * Curve y value sampled at t = k * m_SmileStep for index k, with index 0 holding the start
	 * point; recalculateBoxes reads it to shift boxes vertically.
	 */
	double[] m_SmileY;
	/**
	 * Direction of each curve segment in radians, signed so that a segment heading down the image
	 * is positive; entry k covers the segment ending at t = (k + 1) * m_SmileStep. The painter
	 * averages a window of these to tilt each box.
	 */
	double[] m_SmileAngles;
	double m_SmileStep;
	/**
	 * Polyline through the samples, drawn in image coordinates by the panel.
	 */
	GeneralPath m_SmilePath;

	
	/**
	 * Fits a quadratic P(t) = a2*t^2 + a1*t + a0 that starts at m_StartPoint, ends at m_EndPoint
	 * and passes through m_ControlPoint itself, then samples it into m_SmilePath, m_SmileY and
	 * m_SmileAngles. While the panel has no display image it returns without touching those
	 * fields, so they keep their previous values, which are null before the first success.
	 */
	private void calcSmileLine()
	{
		int w = m_Image.getWidth(); 
		int h = m_Image.getHeight();
		
		BufferedImage dispi = m_ImagePanel.getDisplayImage();
		if (dispi == null)
			return;
		
		int dw = dispi.getWidth(); 
		int dh = dispi.getHeight();
		
		double zoomscale = (double) dw / (double) w;
		
		Point2D.Double p0 = new Point2D.Double(m_StartPoint.x, m_StartPoint.y); 
		Point2D.Double p2 = new Point2D.Double(m_EndPoint.x, m_EndPoint.y); 
		Point2D.Double p1 = new Point2D.Double(m_ControlPoint.x, m_ControlPoint.y); 
		
		Point2D.Double a0 = new Point2D.Double(p0.x, p0.y);
		// Parameter at which the curve meets the control point, taken from the control point's
		// share of the x span; with start x 10, control x 1000 and end x 1990 this gives t1 = 990
		// / 1980 = 0.5.
		double t1 = (p1.x - p0.x) / (p2.x - p0.x);		
		// Solves P(t1) = p1 given P(0) = p0 and P(1) = p2. Because t1 was taken from the x values,
		// a2.x works out to zero and x grows linearly from p0.x to p2.x, which is what lets later
		// code turn a box's x into a sample index by simple proportion.
		Point2D.Double a2 = new Point2D.Double(( p1.x - p0.x - t1*(p2.x - p0.x) )/ (t1*(t1 - 1)), 
				( p1.y - p0.y - t1*(p2.y - p0.y) )/ (t1*(t1 - 1)) );		
		// Makes P(1) equal p2, since a2 + a1 + a0 must equal p2.
		Point2D.Double a1 = new Point2D.Double(p2.x - p0.x - a2.x, p2.y - p0.y -a2.y);		
		
		m_SmileStep = 0.01;
		// A step of 0.01 gives 100 slots.
		m_SmileAngles = new double[(int) (1 / m_SmileStep)]; 
		m_SmileY = new double[m_SmileAngles.length];
		
		m_SmilePath = new GeneralPath();
		m_SmilePath.moveTo(p0.x, p0.y);
		
		double x,y;
		double prevx = p0.x;
		double prevy = p0.y;
		int i = 0;
		int jj = 1;
		// Angles are measured against the +x axis.
		Vector2d vec,ref = new Vector2d(1,0);
		double dx,dy;
		m_SmileY[0] = p0.y;
		// Samples from t = 0.01 while below 1.0; i indexes segments from 0 and jj indexes points
		// from 1, so slot 0 of m_SmileY keeps the start point.
		for( double t = m_SmileStep; t < 1.0; t += m_SmileStep, i++, jj++ )
		{
			x = a2.x * t*t + a1.x * t + a0.x;
			y = a2.y * t*t + a1.y * t + a0.y;
			m_SmileY[jj] = y;
			m_SmilePath.lineTo(x,y);
			
			dx = x - prevx;
			dy = y - prevy;
			vec = new Vector2d(dx,dy);
			// Vector2d.angle gives an unsigned angle between 0 and pi, so the sign is restored
			// from dy on the next line.
			m_SmileAngles[i] = vec.angle(ref);
			if( dy < 0 )
				m_SmileAngles[i] = -m_SmileAngles[i];

			prevx = x;
			prevy = y;
		}
		// Closes the polyline at the exact end point, since the loop stops short of t = 1.
		m_SmilePath.lineTo(p2.x,p2.y);
	}
	
	
	/**
	 * Image panel that overlays the boxes, the sampled curve and the three handle squares on the
	 * displayed image; the mouse listeners added in the constructor read and write its drag
	 * fields.
	 */
	class SmileIntraOffsetPanel extends RxSimpleImagePanel 
	{
		/**
		 * Mouse position in panel pixels at the last press, -1 when no button is held.
		 */
		public int lastx = -1;
		public int lasty = -1;
		/**
		 * Copy of the grabbed point's position at press time; null means no point is being
		 * dragged, which makes mouseDragged ignore the motion.
		 */
		public Point2D.Double m_OldControlPoint;
		/**
		 * Which point is grabbed: 1 control, 2 start, 3 end, -1 none.
		 */
		public int dragpoint = -1;
		
		public SmileIntraOffsetPanel()
		{
			super(false, false);
		}
		
		/**
		 * Painting reads the dialog's points and box lists and, when the curve exists, stores each
		 * box's computed tilt into m_BoxRot, so the rotations onOK uses are the ones from the most
		 * recent paint.
		 */
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			try
			{
				int w = getImage().getWidth(); 
				int h = getImage().getHeight();
				
				BufferedImage dispi = m_ImagePanel.getDisplayImage();
				int dw = dispi.getWidth(); 
				int dh = dispi.getHeight();
				
				// Display pixels per image pixel; a 2000-wide image shown 1000 wide gives 0.5.
				double zoomscale = (double) dw / (double) w;
				
				Point2D.Double p0 = new Point2D.Double(m_StartPoint.x, m_StartPoint.y); 
				Point2D.Double p2 = new Point2D.Double(m_EndPoint.x, m_EndPoint.y); 
				Point2D.Double p1 = new Point2D.Double(m_ControlPoint.x, m_ControlPoint.y); 
				
				// Draw the boxes along the arc
				Graphics2D g2 = (Graphics2D) g;
				g2.setColor(Color.RED);
				AffineTransform forg = g2.getTransform();
				// Offset then scale map image coordinates to panel coordinates, so boxes and
				// points, which are kept in image pixels, can be drawn directly.
				g2.translate(m_Offset.x, m_Offset.y);
				g2.scale(zoomscale, zoomscale);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// Dividing by the scale keeps the outline about one screen pixel wide at any zoom.
				g2.setStroke(new BasicStroke( (float) (1 / zoomscale)));
				int cc=0;
				// Transform restored after each box's rotation.
				AffineTransform fold = g2.getTransform();
			
				int red = 255;
				int green = 0;
				int blue = 0;
				
				// m_SmileAngles stays null until calcSmileLine has run with a display image, so no
				// boxes are drawn before that.
				if( m_Boxes != null && m_SmileAngles != null )
					for( Rectangle2D.Double box: m_Boxes )
					{
						g2.setColor(new Color(red,green,blue));
						
						Rectangle2D.Double r = new Rectangle2D.Double(box.x, box.y, box.width, box.height);
						
						double boxcenterx = box.x + box.width / 2;
						double boxcentery = box.y + box.height / 2;
												
						// Position on arc
						double posont = (boxcenterx - p0.x) / (p2.x - p0.x);
						// Fraction of the way along the curve for the box centre, using the linear
						// x of the fitted curve, clamped so the index below stays inside the
						// array.
						if( posont < 0 )
							posont = 0;
						if( posont >= 1)
							posont = 1-m_SmileStep;

						// Clamped to 20..length-21 (20..79 for 100 samples) so the 41-sample
						// window j-20..j+20 never leaves the array; a box at the middle gives
						// index 50 and averages entries 30 to 70, smoothing the tilt.
						int anglepos = (int)(posont / m_SmileStep);
						if( anglepos < 20 )
							anglepos = 20;
						if( anglepos >= m_SmileAngles.length - 21 )
							anglepos = m_SmileAngles.length - 21;

						// Calculate mean angle
						double ave = 0;
						double avec = 0;
						for( int j = anglepos - 20; j <= anglepos + 20; j++ )
						{
							ave += m_SmileAngles[j];
							avec++;
						}
						
						// avec is always 41, so this is the plain mean of the window.
						double angle = ave / avec;
						
						// Rotate box
						g2.translate(boxcenterx, boxcentery);
						// Rotating about the box centre tilts the outline in place; in y-down
						// coordinates a positive angle turns it clockwise on screen.
						g2.rotate(angle);
						// cc counts boxes in list order, so this overwrites the matching entry
						// that recalculateBoxes created in m_BoxRot.
						m_BoxRot.set(cc,angle);
						g2.translate(-boxcenterx, -boxcentery);
						g2.draw(r);
						g2.setTransform(fold);
						
						cc++;
						
						// Shifts the colour from red toward white box by box; the caps stop blue
						// at 250 and green at 255, so Color never gets a value above 255.
						if( blue < 246 )
							blue +=10;
						if( green < 251 )
							green +=5;
					}
				
				// Rebuilds the image-to-panel transform from the original one, dropping any
				// per-box rotation.
				g2.setTransform(forg);
				g2.translate(m_Offset.x, m_Offset.y);
				g2.scale(zoomscale, zoomscale);
				
				// Draw curve
				g2.setColor(Color.CYAN);
				g2.setStroke(new BasicStroke( (float) (2 / zoomscale)));
				QuadCurve2D.Double curve = new QuadCurve2D.Double();
				
				Point2D.Double control2 = new Point2D.Double(w/3*2, h/2.0 + 200);
				curve.setCurve(p0, control2, p2);

				// m_SmilePath is null until calcSmileLine has succeeded.
				if( m_SmilePath != null )
					g2.draw(m_SmilePath);
				
				// Draw control points
				int recsize = (int) (5 / zoomscale);
				// Handle squares extend recsize = 5 / zoomscale image pixels each way, about ten
				// screen pixels across.
				Rectangle2D.Double ctrlrec1 = new Rectangle2D.Double(p1.x - recsize, p1.y - recsize, recsize * 2, recsize * 2);
				Rectangle2D.Double ctrlrec2 = new Rectangle2D.Double(p0.x - recsize, p0.y - recsize, recsize * 2, recsize * 2);
				Rectangle2D.Double ctrlrec3 = new Rectangle2D.Double(p2.x - recsize, p2.y - recsize, recsize * 2, recsize * 2);
				// Each handle is drawn first in black with a 2-pixel stroke and then in red with a
				// 1-pixel stroke on top, giving a red square with a dark edge.
				g2.setColor(Color.BLACK);
				g2.draw(ctrlrec1);
				g2.draw(ctrlrec2);
				g2.draw(ctrlrec3);
				g2.setColor(Color.RED);
				g2.setStroke(new BasicStroke( (float) (1 / zoomscale)));
				g2.draw(ctrlrec1);
				g2.draw(ctrlrec2);
				g2.draw(ctrlrec3);
				
			}
			catch( Throwable ex )
			{
				// Any failure while painting, such as a missing image, is printed and the rest of
				// the overlay is skipped instead of escaping the paint call.
				ex.printStackTrace(System.out);
			}
		}
		
	}

	/**
	 * Template image for each box, in the same order as m_Boxes; onOK pairs them by index.
	 */
	LinkedList<CTemplateImage> m_Templates;
	/**
	 * Crop rectangles in image pixels, unrotated; rotation is held separately in m_BoxRot.
	 */
	LinkedList<Rectangle2D.Double> m_Boxes;
	/**
	 * Rotation in radians per box, in the same order as m_Boxes; filled with random numbers by
	 * recalculateBoxes and overwritten with curve tilts by paintComponent.
	 */
	LinkedList<Double> m_BoxRot;
	/**
	 * Fraction of the image width, and below of the height, that the whole box grid spans; the
	 * sliders set it as percent / 100.
	 */
	double m_XBoxScale = 0.8;
	double m_YBoxScale = 0.8;
	/**
	 * Fraction of a box's step that neighbouring boxes share; negative values leave gaps.
	 */
	double m_XOverlap = 0.20;
	double m_YOverlap = 0.20;
	/**
	 * When set, boxes are moved to follow the curve and the control point.
	 */
	boolean m_SmileLink;
	
	SmileIntraOffsetPanel m_ImagePanel;
	
	CDecodedImage m_Image;
	CStudy m_Study;
	
	/**
	 * Curve points in image pixels; mouse drags and loaded defaults keep them inside the image
	 * through checkRange.
	 */
	Point2D.Double m_StartPoint;
	Point2D.Double m_EndPoint;
	Point2D.Double m_ControlPoint;
	CPatient m_CPatient;
	CUser m_CUser;
	IImagingProxy m_ImagingProxy;
	IRxApplication m_App;
	int m_ClientWsID;
	/**
	 * Images created by onOK, null until it runs.
	 */
	LinkedList<CDecodedImage> m_SavedImages;  
	
	/**
	 * Keeps the context needed by onOK, builds the panel and controls, then defers loading
	 * defaults and the first layout to the event queue.
	 */
	public PartitionDialog(Frame owner, CStudy study, CDecodedImage image, final StudySelectionDlg studySelectionDlg, CPatient patient, CUser user, IImagingProxy imagingProxy, int clientWsID, IRxApplication app) 
	{
		super(owner, ResImg.L_PARTITION_IMAGE, true, true);
		m_Image = image;
		m_Study = study;
		m_CPatient = patient;
		m_CUser = user;
		m_ImagingProxy = imagingProxy;
		m_ClientWsID = clientWsID;
		m_App = app;

		int w = image.getWidth();
		int h = image.getHeight();

		// Starts with a downward-bowing curve; for a 2000 x 1000 image the start is (10, 400), the
		// end (1990, 400) and the control (1000, 600).
		m_StartPoint = new Point2D.Double(10, h/2.0 - 100);
		m_EndPoint = new Point2D.Double(w-10, h/2.0 - 100);
		m_ControlPoint = new Point2D.Double(w/2, h/2.0 + 100);
		
		JPanel imgPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ImagePanel = new SmileIntraOffsetPanel();
		
		m_ImagePanel.addMouseListener( new MouseAdapter() 
		{
			// Converts the press to image pixels and grabs whichever handle lies within about ten
			// screen pixels; the three checks run in order, so when handles overlap the end point
			// wins over the start and the start over the control point.
			public void mousePressed(MouseEvent me)
			{
				m_ImagePanel.lastx = me.getX();
				m_ImagePanel.lasty = me.getY();
				
				int x = me.getX();
				int y = me.getY();
				
				int w = image.getWidth();
				
				BufferedImage dispi = m_ImagePanel.getDisplayImage();
				int dw = dispi.getWidth(); 
				double zoomscale = (double) dw / (double) w;
				// Subtracts the image offset, divides by the scale and adds 0.5 to round; at scale
				// 0.5 and offset 20, a press at panel x 520 maps to image x 1000.
				x = (int) ((x - m_ImagePanel.getOffset().x) / zoomscale + 0.5);
				y = (int) ((y - m_ImagePanel.getOffset().y) / zoomscale + 0.5);

				int dx, dy;
				int rec;
				
				dx = (int) m_ControlPoint.x - x;
				dy = (int) m_ControlPoint.y - y;
				rec = (int) (10 / zoomscale);
				if( dx > -rec && dx < rec && dy > -rec && dy < rec )
				{
					m_ImagePanel.dragpoint = 1;
					m_ImagePanel.m_OldControlPoint = new Point2D.Double(m_ControlPoint.x,m_ControlPoint.y) ;
				}

				dx = (int) m_StartPoint.x - x;
				dy = (int) m_StartPoint.y - y;
				if( dx > -rec && dx < rec && dy > -rec && dy < rec )
				{
					m_ImagePanel.dragpoint = 2;
					m_ImagePanel.m_OldControlPoint = new Point2D.Double(m_StartPoint.x, m_StartPoint.y);
				}
					
				dx = (int) m_EndPoint.x - x;
				dy = (int) m_EndPoint.y - y;
				if( dx > -rec && dx < rec && dy > -rec && dy < rec )
				{
					m_ImagePanel.dragpoint = 3;
					m_ImagePanel.m_OldControlPoint = new Point2D.Double(m_EndPoint.x, m_EndPoint.y);
				}
					
			}
		
			// Clearing the saved point ends the drag, so motion without a fresh press on a handle
			// changes nothing.
			public void mouseReleased(MouseEvent e) 
        	{
				m_ImagePanel.lastx = -1;
				m_ImagePanel.lasty = -1;
				m_ImagePanel.dragpoint = -1;
				m_ImagePanel.m_OldControlPoint = null;
        	}
		});
		m_ImagePanel.addMouseMotionListener(new MouseMotionAdapter() 
		{
			// Moves the grabbed point by the mouse travel since the press, converted to image
			// pixels; working from the press position rather than the previous event keeps
			// rounding from piling up.
			public void mouseDragged(MouseEvent me) 
			{
				if (!SwingUtilities.isLeftMouseButton(me))
					return;
				
				if( m_ImagePanel.m_OldControlPoint == null )
					return;

				int x = me.getX();
				int y = me.getY();
				
				int w = image.getWidth();
				int h = image.getHeight();
				
				BufferedImage dispi = m_ImagePanel.getDisplayImage();
				int dw = dispi.getWidth(); 
				int dh = dispi.getHeight();
				
				double zoomscale = (double) dw / (double) w;
				
				// lastx minus x is the travel reversed, so it is subtracted below; a 50-pixel drag
				// to the right at scale 0.5 moves the point 100 image pixels right.
				double deltax = (double)(m_ImagePanel.lastx - x) / zoomscale;
				double deltay = (double)(m_ImagePanel.lasty - y) / zoomscale;
				
				if( m_ImagePanel.dragpoint == 1 )
				{
					m_ControlPoint.x = m_ImagePanel.m_OldControlPoint.x - deltax;
					m_ControlPoint.y = m_ImagePanel.m_OldControlPoint.y - deltay;
					checkRange(w, h, m_ControlPoint);
				}

				if( m_ImagePanel.dragpoint == 2 )
				{
					m_StartPoint.x = m_ImagePanel.m_OldControlPoint.x - deltax;
					m_StartPoint.y = m_ImagePanel.m_OldControlPoint.y - deltay;
					checkRange(w, h, m_StartPoint);
				}
					
				if( m_ImagePanel.dragpoint == 3 )
				{
					m_EndPoint.x = m_ImagePanel.m_OldControlPoint.x - deltax;
					m_EndPoint.y = m_ImagePanel.m_OldControlPoint.y - deltay;
					checkRange(w, h, m_EndPoint);
				}
					
				// The curve and boxes depend on the points, so they are rebuilt before repainting.
				recalculateBoxes();
				m_ImagePanel.repaint();
			}
		});
		
		m_ImagePanel.setImage(image);
		
		imgPanel.add(Box.createHorizontalGlue());
		imgPanel.add(m_ImagePanel);
		imgPanel.add(Box.createHorizontalGlue());
		
		// Panel size follows the owner window: 1000 x 500 for owners wider than 1024 pixels,
		// otherwise 760 x 380.
		int ownerw = owner.getWidth();
		if (ownerw > 1024)
			LayoutTools.setComponentSize(m_ImagePanel, 1000, 500);
		else
			LayoutTools.setComponentSize(m_ImagePanel, 760, 380);

		JPanel controlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel selectPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton selectStudy = new JButton(ResImg.L_SELECT_TEMPLATE);
		final JLabel selectLabel = new JLabel("No Template selection");
		
		selectStudy.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent ae) 
			{
				// A return value of 0 is treated as a confirmed choice; the chosen study replaces
				// m_Study, whose template drives the box layout and the study that onOK inserts.
				studySelectionDlg.setVisible(true);
				if( studySelectionDlg.getReturnValue() == 0 )
				{
					m_Study = studySelectionDlg.getSelectedStudy();
					selectLabel.setText(m_Study.getCTemplate().getDescription());

					recalculateBoxes();
					repaint();
				}
			}
		});
		
		selectPanel.add(selectStudy);
		selectPanel.add(Box.createHorizontalStrut(8));
		selectPanel.add(selectLabel);
		selectPanel.setMinimumSize(selectPanel.getPreferredSize());
		selectPanel.setSize(selectPanel.getPreferredSize());
		selectPanel.setMaximumSize(new Dimension((int)selectPanel
				.getPreferredSize().getWidth(), 9999));

		JPanel zoomPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		final JCheckBox zoomLink = new JCheckBox(ResImg.L_PARTITION_LINK);
		zoomLink.setSelected(false);
		zoomLink.setAlignmentX(Component.LEFT_ALIGNMENT);
		zoomPanel.add(zoomLink);
		
		final JLabel zoomLabelX = new JLabel( ResImg.L_PARTITION_HZOOM + ": " + (int)(m_XBoxScale*100) + "%");
		final JLabel zoomLabelY = new JLabel( ResImg.L_PARTITION_VZOOM + ": " + (int)(m_XBoxScale*100) + "%");
		zoomLabelX.setAlignmentX(Component.LEFT_ALIGNMENT);
		zoomLabelY.setAlignmentX(Component.LEFT_ALIGNMENT);	

		zoomPanel.add(zoomLabelX);		

		// Percent values from 1 to 120, starting at 80 to match the 0.8 scale fields.
		final JSlider zoomSliderX = new JSlider(JSlider.HORIZONTAL, 1, 120, 80);
		final JSlider zoomSliderY = new JSlider(JSlider.HORIZONTAL, 1, 120, 80);
		
		zoomSliderX.setAlignmentX(Component.LEFT_ALIGNMENT);
		zoomSliderY.setAlignmentX(Component.LEFT_ALIGNMENT);

		zoomSliderX.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent ce) 
			{
				// With the link box ticked, the Y slider is set to the same value; its own
				// listener then echoes the value back, and since the X slider already holds it, no
				// further change event follows.
				int v= zoomSliderX.getValue();
				zoomLabelX.setText( ResImg.L_PARTITION_HZOOM + ": " + v + "%");
				m_XBoxScale = v / 100.0;
				
				if( zoomLink.isSelected() ) 
				{
					zoomLabelY.setText( ResImg.L_PARTITION_VZOOM + ": " + v + "%");
					m_YBoxScale = v / 100.0;
					zoomSliderY.setValue(v);
				}
				
				recalculateBoxes();
				repaint();
			}
		});

		zoomPanel.add(zoomSliderX);		
		
		zoomPanel.add(zoomLabelY);		

		zoomSliderY.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent ce) 
			{
				// Mirrors the X listener with the axes swapped.
				int v= zoomSliderY.getValue();
				zoomLabelY.setText( ResImg.L_PARTITION_VZOOM + ": " + v + "%");
				m_YBoxScale = v / 100.0;
				
				if( zoomLink.isSelected() ) 
				{
					zoomLabelX.setText( ResImg.L_PARTITION_HZOOM + ": " + v + "%");
					m_XBoxScale = v / 100.0;
					zoomSliderX.setValue(v);
				}
				
				recalculateBoxes();
				repaint();
			}
		});

		zoomPanel.add(zoomSliderY);		
		zoomPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PARTITION_ZOOM));
		
		JPanel overlapPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		final JCheckBox overlapLink = new JCheckBox(ResImg.L_PARTITION_LINK);
		overlapLink.setSelected(false);
		overlapLink.setAlignmentX(Component.LEFT_ALIGNMENT);
		overlapPanel.add(overlapLink);
		
		final JLabel overlabXLabel = new JLabel( ResImg.L_PARTITION_HOVERLAP + ": " + (int)(m_XOverlap*100) + "%");
		final JLabel overlabYLabel = new JLabel( ResImg.L_PARTITION_VOVERLAP + ": " + (int)(m_YOverlap*100) + "%");
		overlabXLabel.setAlignmentX(Component.LEFT_ALIGNMENT);	
		overlabYLabel.setAlignmentX(Component.LEFT_ALIGNMENT);	

		overlapPanel.add(overlabXLabel);		

		// Overlap percent from -50 to 50; negative values pull boxes apart.
		final JSlider overlapXSlider = new JSlider(JSlider.HORIZONTAL, -50, 50, 10);
		final JSlider overlapYSlider = new JSlider(JSlider.HORIZONTAL, -50, 50, 10);
		
		overlapXSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		overlapYSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

		overlapXSlider.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent ce) 
			{
				// Uses the same linking scheme as the zoom sliders.
				int v= overlapXSlider.getValue();
				overlabXLabel.setText(ResImg.L_PARTITION_HOVERLAP + ": " + v + "%");
				m_XOverlap = v / 100.0;
				
				if( overlapLink.isSelected() ) 
				{
					overlabYLabel.setText(ResImg.L_PARTITION_VOVERLAP + ": " + v + "%");
					m_YOverlap = v / 100.0;
					overlapYSlider.setValue(v);
				}
				
				recalculateBoxes();
				repaint();
			}
		});

		overlapPanel.add(overlapXSlider);		
		overlapPanel.add(overlabYLabel);		

		overlapYSlider.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent ce) 
			{
				int v= overlapYSlider.getValue();
				overlabYLabel.setText(ResImg.L_PARTITION_VOVERLAP +  ": " + v + "%");
				m_YOverlap = v / 100.0;
				
				if( overlapLink.isSelected() ) 
				{
					overlabXLabel.setText(ResImg.L_PARTITION_HOVERLAP +  ": " + v + "%");
					m_XOverlap = v / 100.0;
					overlapXSlider.setValue(v);
				}
				
				recalculateBoxes();
				repaint();
			}
		});

		overlapPanel.add(overlapYSlider);		
		overlapPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PARTITION_OVERLAP));
		
		JPanel smilePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		final JCheckBox smileLink = new JCheckBox( ResImg.L_PARTITION_MOVE_TEMPLATE);
		smileLink.setAlignmentX(Component.LEFT_ALIGNMENT);	
		smilePanel.add(smileLink);		
		smileLink.setSelected(true);
		m_SmileLink = true;
		
		smileLink.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent ae) 
			{
				// Toggling curve following rebuilds the boxes so they move onto or off the curve.
				m_SmileLink = smileLink.isSelected();
				recalculateBoxes();
				repaint();
			}
		});
		
		JButton setAsDefault = new JButton( ResImg.L_PARTITION_SET_DEFAULTS);
		setAsDefault.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent ae) 
			{
				// Stores the current template ID, follow flag, slider values and points under
				// setting keys 900 to 906; each write is separate, so one failing does not stop
				// the rest.
				LocalSetting ls = new LocalSetting(); 
				ls.setIntValue(m_Study.getCTemplate().getTemplateID());
				updateSetting(900,ls);

				ls = new LocalSetting(); 
				ls.setIntValue(smileLink.isSelected()?1:0);
				updateSetting(901,ls);

				ls = new LocalSetting(); 
				ls.setIntValue(zoomSliderX.getValue());
				updateSetting(902,ls);

				ls = new LocalSetting(); 
				ls.setIntValue(zoomSliderY.getValue());
				updateSetting(903,ls);

				ls = new LocalSetting(); 
				ls.setIntValue(overlapXSlider.getValue());
				updateSetting(904,ls);

				ls = new LocalSetting(); 
				ls.setIntValue(overlapYSlider.getValue());
				updateSetting(905,ls);

				ls = new LocalSetting(); 
				// Points are saved as six truncated integers separated by semicolons in start,
				// control, end order, such as 10;400;1000;600;1990;400, the same order the loader
				// below reads them in.
				String pts = (int)m_StartPoint.x + ";" + (int)m_StartPoint.y + ";" +
							 (int)m_ControlPoint.x + ";" + (int)m_ControlPoint.y + ";" +
							 (int)m_EndPoint.x + ";" + (int)m_EndPoint.y;
				ls.setStringValue(pts);
				updateSetting(906,ls);
			}
		});
		
		controlPanel.add(selectPanel);
		controlPanel.add(Box.createVerticalStrut(8));
		controlPanel.add(smilePanel);
		controlPanel.add(Box.createVerticalStrut(8));
		controlPanel.add(zoomPanel);
		controlPanel.add(Box.createVerticalStrut(8));
		controlPanel.add(overlapPanel);
		controlPanel.add(Box.createVerticalGlue());
		controlPanel.add(setAsDefault);
		
		Dimension sizec = controlPanel.getPreferredSize();
		controlPanel.setMaximumSize(new Dimension(sizec.width, 9999));
		controlPanel.setMinimumSize(sizec);
		controlPanel.setSize(sizec);
		
		Container contentPane = getContentPane();
		imgPanel.add(Box.createHorizontalStrut(8));
		imgPanel.add(controlPanel);
		
		contentPane.add(imgPanel);
		setHelpText(ResImg.MSG_PARTITION_IMAGE);
		
		// Shows the template of the study passed in, before any selection.
		selectLabel.setText(study.getCTemplate().getDescription());
		
		addOkCancelPanel();
		pack();
		if (owner != null)
			setLocationRelativeTo(owner);
		
		// Runs after the current event finishes. Setting each slider fires its listener, which
		// updates the matching scale or overlap field and rebuilds the boxes, so saved values take
		// effect through the same path as user input.
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				recalculateBoxes();
				repaint();
				
				m_App.getLocalSettings();
				// The follow flag defaults to on when no setting is stored.
				int val = CLocalSettings.getIntVal(901, 1);
				if( val == 1 )
				{	
					smileLink.setSelected(true);
					m_SmileLink = true;
				}
				else
				{	
					smileLink.setSelected(false);
					m_SmileLink = false;
				}

				m_App.getLocalSettings();
				// Missing settings fall back to 80 % zoom and 20 % overlap.
				val = CLocalSettings.getIntVal(902, 80);
				zoomSliderX.setValue(val);

				m_App.getLocalSettings();
				val = CLocalSettings.getIntVal(903, 80);
				zoomSliderY.setValue(val);

				m_App.getLocalSettings();
				val = CLocalSettings.getIntVal(904, 20);
				overlapXSlider.setValue(val);

				m_App.getLocalSettings();
				val = CLocalSettings.getIntVal(905, 20);
				overlapYSlider.setValue(val);

				m_App.getLocalSettings();
				String pts = CLocalSettings.getStringVal(906);
				
				// Only a string with exactly six fields is applied. On success the points are
				// clamped to this image, which matters when they were saved for a larger one; a
				// parse error is caught and leaves in place the fields read before it.
				if( pts != null && pts.length() > 0 )
				{
					String[] pt = pts.split(";");
					if( pt.length == 6 ) 
					{
						try
						{
							m_StartPoint.x = (double)Integer.parseInt(pt[0]);
							m_StartPoint.y = (double)Integer.parseInt(pt[1]);
							m_ControlPoint.x = (double)Integer.parseInt(pt[2]);
							m_ControlPoint.y = (double)Integer.parseInt(pt[3]);
							m_EndPoint.x = (double)Integer.parseInt(pt[4]);
							m_EndPoint.y = (double)Integer.parseInt(pt[5]);
							checkRange(w, h, m_StartPoint);
							checkRange(w, h, m_ControlPoint);
							checkRange(w, h, m_EndPoint);
						}
						catch( Exception ex )
						{
							ex.printStackTrace(System.out);
						}
					}
				}
				
				// The slider listeners ran before the points were loaded, so the boxes are rebuilt
				// once more with the new points.
				SwingUtilities.invokeLater(new Runnable() 
				{
					public void run() 
					{
						recalculateBoxes();
						repaint();
					}
				});
			}
		});
	}
	
	/**
	 * Clamps a point into the image: x to 0..w-1 and y to 0..h-1; with w = 2000, x = -5 becomes 0
	 * and x = 2000 becomes 1999.
	 */
	private void checkRange(int w, int h, Point2D.Double p)
	{
		if( p.x < 0)
			p.x= 0;
		
		if( p.x >= w )
			p.x = w-1;
			
		if( p.y < 0)
			p.y = 0;
			
		if( p.y >= h )
			p.y = h-1;

	}
	
	/**
	 * Writes one setting for this workstation's device ID; failures are only printed.
	 */
	private void updateSetting(int key, LocalSetting newSetting)
	{
		try
		{
			DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), key,  m_App.getClientWorkstation().getDeviceID(), newSetting);
		}
		catch( Throwable e )
		{
			e.printStackTrace(System.out);
		}		
	}
	
	/**
	 * Rebuilds the curve, then lays out one box per non-void template image. For layout type 1
	 * each entry of the layout array is a horizontal band stacked top to bottom and filled left to
	 * right; otherwise each entry is a vertical band placed left to right and filled top to
	 * bottom. Boxes are spaced so the grid is centred in the image, and with m_SmileLink set they
	 * are then shifted to follow the curve.
	 */
	private void recalculateBoxes()
	{
		calcSmileLine();
		
		double width = m_Image.getWidth();
		double height = m_Image.getHeight();
		
		m_Boxes = new LinkedList<Rectangle2D.Double>();
		m_BoxRot = new LinkedList<Double>();
		m_Templates = new LinkedList<CTemplateImage>();
		
		ImageLayout m_ViewLayout = ImageLayout.fromTemplate(m_Study.getCTemplate());
		LinkedList<CTemplateImage> ctemplateImages = m_Study.getCTemplate().getCTemplateImages();
		int[] layout = m_ViewLayout.getLayout();
		int type = m_ViewLayout.getLayoutType();
		int rows,cols;
		
		double x = 0,y = 0,xstep = 0,ystep = 0;
		double xoverlap = 0, yoverlap = 0;
		double xjump, yjump;
		
		// Margin that centres a grid spanning scale times the image size; an image 2000 wide at
		// 0.8 gives 200 on each side.
		xjump = (width - width * m_XBoxScale) / 2.0; 
		yjump = (height - height * m_YBoxScale) / 2.0;
		
		if( type == 1)
		{
			ystep = height / layout.length;
			ystep *= m_YBoxScale;
			yoverlap = ystep * m_YOverlap;
		}
		else
		{
			xstep = width / layout.length;
			xstep *= m_XBoxScale;
			xoverlap = xstep * m_XOverlap;
		}
	
		if( type == 1 )
		{
			// Overlap shrinks the grid's span by (count - 1) * overlap, so half of that is added
			// to the start to keep the grid centred.
			y = yoverlap / 2 * (layout.length - 1);
			y += yjump;
		}
		else
		{
			x = xoverlap / 2 * (layout.length - 1);
			x += xjump;
		}
		
		for( int n = 0; n < layout.length; n++ )
		{
			if( type == 1 )
			{
				
				// layout[n] counts the template images in band n; those whose 1-based Y equals n +
				// 1 and that are marked void are taken off, so void slots get no box.
				rows = layout[n];
				int voids = 0;
				for( CTemplateImage cti: ctemplateImages )
				{
					if( cti.getTemplateImage().getY()-1 == n )
					{
						if( cti.getTemplateImage().getIsVoid() != 0 )
						{
							voids++;
						}							
					}
				}
				
				rows -= voids;
				// With width 2000, scale 0.8, four boxes and 20 % overlap, the step is 400 and the
				// overlap 80; the first box starts at 200 + 120 = 320 and the last ends at 1680,
				// leaving 320 on each side.
				xstep = width / rows;
				xstep *= m_XBoxScale;

				xoverlap = xstep * m_XOverlap;
				x = xoverlap / 2 * (rows - 1);
				x += xjump;

				for( int i = 0; i < rows; i++ )
				{
					m_Boxes.add(new Rectangle2D.Double(x,y,xstep,ystep) );
					// This entry keeps m_BoxRot the same length and order as m_Boxes;
					// paintComponent overwrites it with the curve tilt.
					m_BoxRot.add(new Double((new Random(System.nanoTime())).nextDouble()));
					
					x += xstep - xoverlap;
					
					// Picks the i-th non-void template image of this band in list order, so
					// m_Templates lines up with m_Boxes.
					int ii = 0;
					for( CTemplateImage cti: ctemplateImages )
					{
						if( cti.getTemplateImage().getY()-1 == n )
						{
							if( cti.getTemplateImage().getIsVoid() != 0 )
								continue;
							
							if( ii == i )
							{
								m_Templates.add(cti);
								break;
							}
							ii++;
						}
					}
				}

				// The next band starts one band height minus the shared overlap further down.
				y += ystep - yoverlap;
			}
			else
			{
				// The column case mirrors the row case with x and y swapped, matching template
				// images by their 1-based X.
				cols = layout[n];
				int voids = 0;
				for( CTemplateImage cti: ctemplateImages )
				{
					if( cti.getTemplateImage().getX()-1 == n )
					{
						if( cti.getTemplateImage().getIsVoid() != 0 )
						{
							voids++;
						}							
					}
				}
				
				cols -= voids;
				ystep = height / cols;
				ystep *= m_YBoxScale;
				yoverlap = ystep * m_YOverlap;
				
				y = yoverlap / 2 * (cols - 1);
				y += yjump;
				
				for( int i = 0; i < cols; i++ )
				{
					m_Boxes.add(new Rectangle2D.Double(x,y,xstep,ystep) );
					m_BoxRot.add(new Double((new Random(System.nanoTime())).nextDouble()));
					
					y += ystep - yoverlap;
					
					int ii = 0;
					for( CTemplateImage cti: ctemplateImages )
					{
						if( cti.getTemplateImage().getX()-1 == n )
						{
							if( cti.getTemplateImage().getIsVoid() != 0 )
								continue;
							
							if( ii == i )
							{
								m_Templates.add(cti);
								break;
							}
							ii++;
						}
					}
				}
				x += xstep - xoverlap;
			}
		}
		
		// Follow mode moves each box so that the curve height at its centre sits where the image
		// centre was, and shifts the whole grid sideways by the control point's distance from the
		// image centre. With the curve at y 600 in a 1000-high image a box moves 100 down, and a
		// control x of 1200 in a 2000-wide image moves every box 200 right.
		if( m_SmileLink && m_SmileY != null )
		{
			for( Rectangle2D.Double rec: m_Boxes )
			{
				double boxcenterx = rec.x + rec.width / 2;
				// Uses the same linear x-to-sample mapping as painting, clamped to 0..1-step so
				// the index stays below the array length.
				double posont = (boxcenterx - m_StartPoint.x) / (m_EndPoint.x - m_StartPoint.x);
				if( posont < 0 )
					posont = 0;
				if( posont >= 1)
					posont = 1-m_SmileStep;

				int anglepos = (int)(posont / m_SmileStep);
				
				double centerd = height / 2.0 - m_SmileY[anglepos];
				rec.y -= centerd;

				centerd = width / 2.0 - m_ControlPoint.x;
				rec.x -= centerd;
			}
		}
	}

	
	
	
	/**
	 * Null until onOK has created the images.
	 */
	public LinkedList<CDecodedImage> getSavedImages()
	{
		return m_SavedImages;
	}
	
	public CStudy getStudy()
	{
		return m_Study;
	}
	
	/**
	 * Inserts a new study for the patient, crops each box from the image, saves every crop as a
	 * PNG image linked to the new study and its template image, and closes the dialog. A failed
	 * study insert shows an error and closes without saving images; a failure during the crops
	 * stops at that box and keeps the images saved before it.
	 */
	public void onOK() 
	{
		m_ReturnValue = 0;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		Study study = m_Study.getStudy();
		try
		{
    		// The study gets a fresh UID and the current date and time; the object returned by
    		// insertStudy replaces the one in m_Study, and its study ID is used for the links
    		// below.
    		study.setStudyInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
    		study.setPatientID(m_CPatient.getPersonID());
    		study.setUpdatedBy(m_CUser.getPersonID());
    		
    		RxDateTime dateTime = RxTimeTools.getRxDateTime();
    		study.setStudyDate(dateTime.m_Date);
    		study.setStudyTime(dateTime.m_Time);
    		study = m_ImagingProxy.insertStudy(study);
    		
    		m_Study.setStudy(study);
		}
    	catch (Throwable e)
    	{
    		e.printStackTrace(System.out);
    		String msg = "Failed to save study\n" + e;
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg(msg, true);
	  		dispose();
	  		return;
    	}		
		
		try
		{
			double width = m_Image.getWidth();
			double height = m_Image.getHeight();
			// The three arrays are indexed together, relying on the lists sharing order and length
			// as built by recalculateBoxes and paintComponent.
			Rectangle2D.Double[] boxes = m_Boxes.toArray(new Rectangle2D.Double[0]);
			CTemplateImage[] templates = m_Templates.toArray(new CTemplateImage[0]);
			Double[] rots = m_BoxRot.toArray(new Double[0]);
			m_SavedImages = new LinkedList<CDecodedImage>();
			
			BufferedImage image = m_Image.getImage();
			BufferedImage timage;
			boolean is16 = false;
			// 16-bit sources are copied with every sample multiplied by 16, so 4095 becomes 65520,
			// and their crops are made as 8-bit gray images; every crop is recorded with bit depth
			// 8.
			if( ImageTools.getBitDepth(image) == 16 )
			{
				timage = new BufferedImage((int)width, (int)height, BufferedImage.TYPE_USHORT_GRAY);
				short[] sdata = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();
				short[] ddata = ((DataBufferUShort)(timage.getRaster().getDataBuffer())).getData();
				
				for( int i = 0; i < sdata.length; i++)
					ddata[i] = (short) (sdata[i] * 16);
				
				is16 = true;
				image = timage;
			}
			
			
			for( int i = 0; i < boxes.length; i++ )
			{
				Rectangle2D.Double box = boxes[i]; 
				BufferedImage sub; 
							
				if( is16)
					sub = new BufferedImage((int)box.width, (int)box.height, BufferedImage.TYPE_BYTE_GRAY);
				else
					sub = ImageTools.createCompatibleImage(image, (int)box.width, (int)box.height);
				Graphics2D g2 = sub.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
				// Rotating about the box centre by minus the painted tilt, then shifting by the
				// box origin, brings the tilted region upright into the crop's frame.
				g2.translate(box.width / 2.0, box.height / 2.0);
				g2.rotate(-rots[i]);
				g2.translate(-box.width / 2.0, -box.height / 2.0);
				g2.translate(-box.x, -box.y);
				g2.drawImage(image, 0, 0, null);
				g2.dispose();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Each crop is stored as PNG bytes, which serve as both the image data and the
				// size recorded in its metadata.
				ImageIO.write(sub, "png", bos);
				byte[] arrImage = bos.toByteArray();
				bos.close();
					
				// Metadata starts as a copy of the source's, with ID 0 and with the type and tooth
				// mask taken from the box's template image.
				ImageInfo info = new ImageInfo(m_Image.getImageInfo());
				info.setImageSize(arrImage.length);
				info.setImageID(0);
				info.setImageFormat("png");
				info.setImageType(templates[i].getImageType());
				info.setToothMask(templates[i].getToothMask());
				info.setBitDepth(8);
				info.setPatientID(m_CPatient.getPersonID());
				info.setUpdatedBy(m_CUser.getPersonID());
				info.setUpdatedDate(0);
				info.setUpdatedTime(0);

				LinkedList<ImageAttrib> attribs = m_Image.getCImage().cloneAttributes();
				LinkedList<ImageAttrib> remove = new LinkedList<ImageAttrib>();
				// Attributes are copied with their image ID cleared, and those with the listed
				// type codes are left out of the crop.
				for( ImageAttrib attr: attribs )
				{
					attr.setImageID(0);
					if( attr.getAttribType() == 3 || attr.getAttribType() == 16 
							|| attr.getAttribType() == 6 || attr.getAttribType() == 14 
							|| attr.getAttribType() == 102 || attr.getAttribType() == 103
							|| attr.getAttribType() == 1 || attr.getAttribType() == 101
							|| attr.getAttribType() == 171)
						remove.add(attr);
				}
				attribs.removeAll(remove);
				LinkedList<ImageParam> params = m_Image.getCImage().getImageParams();
				
				CImage cimage = new CImage(info, params, attribs, null, arrImage, null, null, null);
				// insertImage returns the stored image, whose ID is then used for the study link.
				cimage = m_ImagingProxy.insertImage(m_CPatient, m_Study, cimage, arrImage, m_ClientWsID, true);				
				info.setImageID(cimage.getImageID());
				
				CDecodedImage savedImage = new CDecodedImage(cimage);
				boolean resetArr = true;
				// Decodes the stored bytes and flags the image as modified before refreshing its
				// thumbnail.
				savedImage.decode(true);
				savedImage.regenerateImage();
				savedImage.setModifiedFlag();
				MainImageFrame.updateThumbnail(savedImage, m_ImagingProxy, null);
				
				// Links the image to the new study and the box's template image, then attaches
				// that link to the template image.
				StudyImage studyImage = new StudyImage();
				studyImage.setStudyID(study.getStudyID());
				studyImage.setTemplateImageID(templates[i].getTemplateImageID());
				studyImage.setImageID(savedImage.getImageID());
				studyImage.setUpdatedBy(m_CUser.getPersonID());
				studyImage = m_ImagingProxy.insertStudyImage(studyImage);

				CStudyImage cstudyImage = new CStudyImage(studyImage);
				cstudyImage.setCDecodedImage(savedImage);
				
				templates[i].addCStudyImage(cstudyImage);
				m_SavedImages.add(savedImage);
			}
		}
		catch( Throwable ex )
		{
			ex.printStackTrace(System.out);
			String msg = "Failed to save images\n" + ex;
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg(msg, true);
		}
		
		// Disposal happens on every path that reaches here, including after an image save error.
		dispose();
	}

	public int getHelpCode() 
	{
		return 0;
	}

}
