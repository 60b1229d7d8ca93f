/*
 * Models a two-ended line annotation on an image slice. The first placed point becomes the middle;
 * each later point sets one end, and the other end is mirrored through the middle, with the full
 * length clamped into a voxel range. Once the ends exist, the annotation is done, and a Label2D
 * tied to both ends supplies the length that drawOnImage scales by pixel size and prints beside
 * the line. The bounding limits grow from placed points or are recomputed by defineBounds. The
 * direction-aware contains and move flip the point against the data size before delegating to
 * their single-point forms, which here report false and do nothing.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import torrotor.panoramic.Label2D;

import sellemex.tools.PointProjection;

public class PA2D {
    /**
     * Middle handle, created by setMiddlePoint; replacePnt treats null here as meaning no point
     * has been placed yet.
     */
    PointProjection m_MiddlePnt;
    Point m_Middle;
    /**
     * End handles, kept point-symmetric about the middle by replacePnt; drawOnImage and
     * defineBounds dereference them, so both need a second placed point first.
     */
    PointProjection m_Pnt1;
    PointProjection m_Pnt2;
    /**
     * Created together with the end handles; its value and position drive the printed text in
     * drawOnImage.
     */
    Label2D m_Label;
    
    // Label2D
    protected Vector<Label2D> m_Labels = new Vector<Label2D>();
    protected int           m_Movement;

    public final static int POINT_TRANSLATION = 1;
    public final static int VALUE_TRANSLATION = 2;
    
    public final static String RIGHT = "R";
    public final static String LEFT = "L";
    
    // Graphical properties
    public Stroke           m_Stroke;
    public Color            m_Color;
    public Color            m_EditColor;

    protected boolean       m_Activated = false;
    protected boolean       m_Attached = false;
    protected boolean       m_CtrlPntsSet = false;
    protected boolean       m_Moved = false;
    protected boolean       m_TextMoved = false;

    /**
     * Compared with the label's index in drawOnImage to pick the highlight colour for moved text.
     */
    protected int m_AttachedIndex;
    
    Graphics2D              m_G2d;
    BufferedImage           outputImage;

    /**
     * Bounding box in image pixels, grown point by point in updateLimits or rebuilt from the three
     * handles in defineBounds.
     */
    protected int m_MinX;
    protected int m_MaxX;
    protected int m_MinY;
    protected int m_MaxY;
    
    protected Point m_PrevPnt = new Point();
    
    private Area m_Bounds = new Area();
    
    /**
     * Data width and height, used to mirror coordinates when a direction is negative and as the
     * edge in movementInLimits.
     */
    protected int           m_XSize = 0;
    protected int           m_YSize = 0;

    protected boolean       m_LimitCheck = false;
    
    /**
     * Two decimal places, but drawOnImage rounds the value to a whole number first, so the printed
     * decimals are always zero.
     */
    protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
    protected double        m_PixelSize = 1.0;

    protected boolean       m_Done = false;

    protected String  m_Value;
    protected int  m_Slice;
    protected String  m_Side;
    
    protected int  m_AnnotationNumber;
    protected boolean  m_Stored = false;
    
    protected boolean       m_UpdateValue = true;
    /**
     * While true, the next updateLimits call seeds all four limits from its point instead of
     * extending them.
     */
    protected boolean       m_First = true;

    protected Color         m_PntColor = Color.WHITE;
    protected Color         m_TextColor = Color.WHITE;
    protected Color         m_AttachedColor = Color.RED;
    protected int           m_MinDistance = 0;

	/**
	 * Bounds on the full line length (twice the middle-to-cursor distance) that replacePnt
	 * enforces, in voxels.
	 */
	private double m_MinValueInVoxels;

	private double m_MaxValueInVoxels;
    
    public PA2D(double pixelSize, String side, double minValueInVoxels, double maxValueInVoxels)
    {
        m_Stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
        m_Color = Color.GREEN;
        m_EditColor = Color.GREEN;
        m_LimitCheck = true;
        m_PixelSize = pixelSize;
        m_Side = side;
        m_MinValueInVoxels = minValueInVoxels;
        m_MaxValueInVoxels = maxValueInVoxels;
    }
    
    public void setEditColor(Color color)
    {
        m_EditColor = color;
    }

    public void setTextColor(Color textColor)
    {
        m_TextColor = textColor;
    }

    
    public void setDataDimensions(int xSize, int ySize)
    {
        m_XSize = xSize;
        m_YSize = ySize;
    }

    public void setColor(Color newColor)
    {
        m_Color = newColor;
    }
    
    public void setSlice(int slice)
    {
        m_Slice = slice;
    }
    
    public int getSlice()
    {
        return m_Slice;
    }
    
    public String getPASide()
    {
    	return m_Side;
    }
    
    public void setAnnotationNumber(int annoNumber)
    {
        m_AnnotationNumber = annoNumber;
        // Assigning a number is what marks the annotation as stored; there is no separate setter
        // for the flag.
        m_Stored = true;
    }
    
    public int getAnnotationNumber()
    {
        return m_AnnotationNumber;
    }
    
    public boolean stored()
    {
        return m_Stored;
    }
    
    public void setStroke(Stroke stroke)
    {
        m_Stroke = stroke;
    }
    
    public int getId()
    {
        return 0;
    }
    
    public void setMiddlePoint(Point pnt)
    {
        m_Middle = pnt;

        m_MiddlePnt = new PointProjection(0, 4, PointProjection.CIRCLE, 10);
        int x = pnt.x;
        int y = pnt.y;
        m_MiddlePnt.set(x, y);
        m_MiddlePnt.setVisible(true);

        // Clearing the flag before updateLimits means this point is compared against the existing
        // limits rather than reseeding them.
        m_First = false;
        updateLimits(x, y);
    }
    
    public Point getMiddlePoint()
    {
        return m_Middle;
    }
    
    /**
     * Seeds the box on the first call, then widens whichever side the point lies beyond; the
     * else-if is sound because a point below the minimum cannot also exceed the maximum.
     */
    protected void updateLimits(int x, int y)
    {
        if (m_First)
        {
            m_MaxX = x;
            m_MinX = x;
            m_MaxY = y;
            m_MinY = y;
            m_First = false;
        }

        if(x < m_MinX)
            m_MinX = x;
        else if (x > m_MaxX)
            m_MaxX = x;

        if(y < m_MinY)
            m_MinY = y;
        else if (y > m_MaxY)
            m_MaxY = y;
    }

    public boolean done()
    {
        return m_Done;
    }
    
    public Point3d getCtrlPnt1()
    {
        return new Point3d(m_Pnt1.m_X, m_Pnt1.m_Y, m_Pnt1.m_Z);
    }

    public Point3d getCtrlPnt2()
    {
        return new Point3d(m_Pnt2.m_X, m_Pnt2.m_Y, m_Pnt2.m_Z);
    }

    public Vector<Point3d> getLabelPositions()
    {
        Vector<Point3d> labelPos = new Vector<Point3d>();

        for(Label2D l : m_Labels)
            labelPos.add(l.getPositionPnt());

        return labelPos;
    }
    
    /**
     * Rounds each extreme half up, so a minimum x of 12.5 across the three handles gives m_MinX
     * 13.
     */
    protected void defineBounds()
    {
        double min = Math.min(m_Pnt1.m_X, m_Pnt2.m_X);
        min = Math.min(min, m_MiddlePnt.m_X);
        m_MinX = (int)(min + 0.5);
        min = Math.min(m_Pnt1.m_Y, m_Pnt2.m_Y);
        min = Math.min(min, m_MiddlePnt.m_Y);
        m_MinY = (int)(min + 0.5);

        double max = Math.max(m_Pnt1.m_X, m_Pnt2.m_X);
        max = Math.max(max, m_MiddlePnt.m_X);
        m_MaxX = (int)(max + 0.5);
        max = Math.max(m_Pnt1.m_Y, m_Pnt2.m_Y);
        max = Math.max(max, m_MiddlePnt.m_Y);
        m_MaxY = (int)(max + 0.5);
    }

	/**
	 * Places the middle on the first call; afterwards it builds the end handles and label once and
	 * marks the annotation done. Each later call puts one end at the cursor direction and the
	 * other opposite it.
	 */
	public void replacePnt(Point pnt)
	{
		if (m_MiddlePnt == null)
		{
			setMiddlePoint(pnt);
		} else
		{
			// Doubled because the ends mirror each other, so this is the full line length; zero
			// would make the clamp ratios divide by zero, hence the early return.
			double dist = 2.0 * m_Middle.distance(pnt);
            if (dist == 0)
            {
                return;
            }
			int x = pnt.x;
			int y = pnt.y;
			if (m_Pnt1 == null)
			{
				m_Pnt1 = new PointProjection(1, 4, PointProjection.CIRCLE, 10);
				m_Pnt1.setVisible(true);

				m_Pnt2 = new PointProjection(2, 4, PointProjection.CIRCLE, 10);
				m_Pnt2.setVisible(true);

				m_Label = new Label2D(Label2D.LENGTH, 0, "PA" + m_Side);
				m_Label.setLast(false);
                
				m_Done = true;
			}
			double dx = x - m_MiddlePnt.m_X;
			double dy = y - m_MiddlePnt.m_Y;

			// Check if line length is within shape specific limits
			if (dist > m_MaxValueInVoxels)
			{
				double ratio = m_MaxValueInVoxels / dist;
				dx *= ratio;
				dy *=ratio;
			} else if (dist < m_MinValueInVoxels)
			{
				double ratio = m_MinValueInVoxels / dist;
				dx *= ratio;
				dy *=ratio;
			}
			m_Pnt1.set(m_MiddlePnt.m_X + dx, m_MiddlePnt.m_Y + dy);
			m_Pnt2.set(m_MiddlePnt.m_X - dx, m_MiddlePnt.m_Y - dy);

			m_Label.setPoint1(m_Pnt1);
			m_Label.setPoint2(m_Pnt2);
			// The limits follow the raw cursor, not the clamped end positions.
			updateLimits(x, y);
		}
	}

    public void setActivated(boolean mode)
    {
        m_Activated = mode;
    }

    public void setAttached(boolean mode)
    {
        m_Attached = mode;
    }
    
    public boolean ctrlPntsSet()
    {
        return m_CtrlPntsSet;
    }

    public boolean moved()
    {
        return (m_Moved || m_TextMoved);
    }

    public int getMovement()
    {
        return m_Movement;
    }

	public Point2f getTranslation() { return null; }
	
    public PointProjection getAttachedPoint() { return null;}

    /**
     * A negative direction flips the axis, so with m_XSize 512 and wDir -1, x 100 is tested as
     * 412.
     */
    public boolean contains(Point pnt, int wDir, int hDir)
    {
        Point p  = new Point(pnt.x, pnt.y);

        if (wDir < 0)
            p.x = m_XSize - pnt.x;
        
        if (hDir < 0)
            p.y = m_YSize - pnt.y;

        return contains(p);
    }

    public boolean contains(Point pnt)
    {
        return false;
    }
    
    public int getMinFrameDistance()
    {
        return m_MinDistance;
    }

    public void move(Point currPnt, int wDir, int hDir)
    {
        Point p = new Point(currPnt.x, currPnt.y);

        if (wDir < 0)
            p.x = m_XSize - currPnt.x;
        
        if (hDir < 0)
            p.y = m_YSize - currPnt.y;

        move(p);
    }

    public void move(Point currPnt)
    {
    }
    
    /**
     * Point mode requires the position inside [0, size). Otherwise x and y are an offset for the
     * whole shape, tested against the box shrunk by 30 px per side.
     */
    protected boolean movementInLimits(double x, double y, boolean point)
    {
        boolean inLimits = true;

        if(point)
        {
            if (x < 0 || x >= m_XSize)
                inLimits = false;

            if(y < 0 || y >= m_YSize)
                inLimits = false;

        } else
        {
        
            int minX = m_MinX + 30;
            int minY = m_MinY + 30;
            int maxX = m_MaxX - 30;
            int maxY = m_MaxY - 30;

            // Rejected only when both shrunk edges pass the same border. With limits 100..200 the
            // inner span is 130..170, and an offset of -180 gives -50..-10, all off the left.
            if (((minX + x < 0) && (maxX + x < 0)) ||
                ((minX + x >= m_XSize) && (maxX + x >= m_XSize)) ||
                ((minY + y < 0) && (maxY + y < 0)) ||
                ((minY + y >= m_YSize) && (maxY + y >= m_YSize)))
                inLimits = false;
        }

        return inLimits;
    }

    public void drawOnImage(Graphics2D m_G2d, boolean print, double scale, boolean color)
    {
        drawOnImage(m_G2d, 1, 1, print, scale, color);
    }
    
    /**
     * These overloads create their own Graphics2D from the image and dispose it after drawing.
     */
    public void drawOnImage(BufferedImage image, boolean print, double scale, boolean color)
    {
        Graphics2D m_G2d = image.createGraphics();
        drawOnImage(m_G2d, 1, 1, print, scale, color);
        m_G2d.dispose();
    }

    public void drawOnImage(BufferedImage image, int wDir, int hDir, boolean print, double scale, boolean color)
    {
        Graphics2D m_G2d = image.createGraphics();
        drawOnImage(m_G2d, wDir, hDir, print, scale, color);
        m_G2d.dispose();
    }

    /**
     * Needs the end handles and label to exist; if they are null, the exception is caught and
     * printed, and the font change is not undone.
     */
    public void drawOnImage(Graphics2D m_G2d, int wDir, int hDir, boolean print, double scale, boolean color)
    {
        // Printing ignores the requested scale and draws at native pixel coordinates.
        if (print)
            scale = 1;

        try
        {

            m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

            m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            Font f = m_G2d.getFont();
            m_G2d.setFont(f.deriveFont(Font.BOLD));

            m_G2d.setStroke(m_Stroke);

            // Colour off forces white; an unfinished or activated annotation uses the edit colour.
            if (!color)
                m_G2d.setColor(Color.WHITE);

            else if (!m_Done || m_Activated)
                m_G2d.setColor(m_EditColor);
            else
                m_G2d.setColor(m_Color);

            int x1 = (int)(m_Pnt1.m_X * scale + 0.5);
            int x2 = (int)(m_Pnt2.m_X * scale + 0.5);

            int y1 = (int)(m_Pnt1.m_Y * scale + 0.5);
            int y2 = (int)(m_Pnt2.m_Y * scale + 0.5);
            
            double dist = 0;
            
            m_G2d.drawLine(x1, y1, x2, y2);
            
            // Small 3-pixel dots mark both ends and the integer midpoint of the drawn line.
            m_G2d.fillOval(x1 - 1, y1 - 1, 3, 3);
            m_G2d.fillOval(x1 + (x2 - x1)/2 - 1, y1 + (y2 - y1)/2 -1, 3, 3);
            m_G2d.fillOval(x2 - 1, y2 - 1, 3, 3);

            // Converts the label's length to physical units and rounds to a whole number: a value
            // of 12.6 with pixel size 0.5 gives 6.3, then 6, printed as 6.00.
            dist = (int)(m_Label.getValue() * m_PixelSize + 0.5);

            String printValue = m_ValueFormat.format(dist);

            int posx = (int)(m_Label.m_X * scale + 0.5);
            int posy = (int)(m_Label.m_Y * scale + 0.5);

            // A black copy one pixel down and right acts as a shadow so the text stays readable on
            // bright image areas.
            m_G2d.setColor(Color.BLACK);
            m_G2d.drawString(printValue, posx + 1, posy + 1);

            m_G2d.setColor((m_TextMoved  && (m_Label.getIndex() == m_AttachedIndex)) ? m_AttachedColor : m_TextColor);
            m_G2d.drawString(printValue, posx, posy);
            
            m_G2d.setFont(f);
            
        }catch(Exception e)
        {
        	e.printStackTrace(System.out);
        }
    }

    /**
     * Truncates coordinates to three decimals (3.14159 becomes 3.141, toward zero for negatives);
     * for a side ending in P, x is instead rounded to the nearest integer. The length is returned
     * in physical units.
     */
    private double distance(PointProjection p1, PointProjection p2)
    {
        double p1x;
        double p2x;
        double p1y;
        double p2y;

        if (!m_Side.endsWith("P"))
        {
        	p1x = (int)(p1.m_X * 1000.0) / 1000.0;
        	p2x = (int)(p2.m_X * 1000.0) / 1000.0;

        	p1y = (int)(p1.m_Y * 1000.0) / 1000.0;
        	p2y = (int)(p2.m_Y * 1000.0) / 1000.0;

        } else
        {
        	p1x = (int)(p1.m_X + 0.5);
        	p2x = (int)(p2.m_X + 0.5);

        	p1y = (int)(p1.m_Y * 1000.0) / 1000.0;
        	p2y = (int)(p2.m_Y * 1000.0) / 1000.0;
        }

        double dx = p2x - p1x;
        double dy = p2y - p1y;
        double dist = Math.sqrt(dx * dx + dy * dy);
        
        return (dist * m_PixelSize);
    }
    
    public int getType() { return 3; }

    public String getValue()
    {
    	return m_Value;
    }
    
    public void setValue(String value)
    {
    	m_Value = value;
    }
    
}
