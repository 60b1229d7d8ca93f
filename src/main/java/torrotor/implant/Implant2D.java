package torrotor.implant;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.Model2D;
import torrotor.ui.Vec3;

import ralradex.types.RxProperties;

import sellemex.tools.IVoxelSource;
import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;

/**
 * Implant2D class dealing with the visualization of the implants models
 */

public class Implant2D implements Model2D {

	protected int m_Id;
	protected PointProjection m_CtrlPnt1, m_CtrlPnt2, m_AttachedPnt1, m_AttachedPnt2 ;
	protected Point m_PrevPnt = new Point();
	protected AffineTransform m_ScaledRotateTrans = new AffineTransform(),
		m_NonScaledRotateTrans = new AffineTransform(), m_TranslateTrans = new AffineTransform(),
		m_ScaleTrans = new AffineTransform();
	
	protected int m_Movement;
	
	public static final int UPPER_ROTATE = 1;
	public static final int LOWER_ROTATE = 2;
	protected boolean m_Activated = false;
	protected boolean m_CtrlPntsSet = false;
	protected boolean m_Moved = false;
	protected boolean m_First = true;
	protected boolean m_Visible = false;
	public Color m_Color;
	public int pntCnt = 0;
	protected Vector<PointProjection> m_CtrlPnts = new Vector<PointProjection>();
	protected BufferedImage outputImage;
	protected LinkedList<Point2d> m_Points;
	protected int m_XSize = 0;
	protected int m_YSize = 0;
	protected Point2f m_Translation = new Point2f();
	protected int m_MinDistance = 0;
	protected double m_CurScale = 1.0;
	protected GeneralPath m_GeneralPath;
	protected boolean m_LimitCheck;
	/**
	 * Single-bit masks for bit 0 to bit 7 of a voxel byte, indexed by the low three bits of the
	 * voxel index.
	 */
	static final int[] m_MASK= {0x01, 0x02, 0x04, 0x08,
		0x10, 0x20, 0x40, 0x80};
	protected double[] m_MinB,m_MaxB, m_MinLimY, m_MaxLimY;
	protected byte[] m_ImplantVoxelData;
	protected Matrix4d m_AInIv;
	protected IVoxelSource m_VoxelSource;
	protected double m_VoxelingScale;
	protected ArrayList<Vec3[]> m_SplineVec;
	protected int m_ImpVoxSizeX;
	protected int m_ImpVoxSizeY;
	protected int m_ImpVoxSizeZ;
	protected boolean m_Realistic = false;
	protected int m_SliceType = 0; // PANORAMIC = 1; SECTIONAL = 2;TRANSVERSAL = 3
	protected GeneralPath m_Bounds;
	protected boolean m_HasPoints = false;
	protected boolean m_ShowStick = true;
	protected boolean m_Lock = false;
	protected boolean m_CanScale = false;
	private boolean m_ImplantCheck = false;
	private int m_PanThicknessInVoxels = 2;
	
	/**
	 * Constructor
	 * @param color Implant Color
	 * @param id Implant Id
	 * @param limitCheck Indication for position checking
	 * @param canScale Indication whether the implant can be scaled
	 */
	public Implant2D(Color color, int id, boolean limitCheck, boolean canScale) {
		m_Color = color;
		m_Id = id;
		m_LimitCheck = limitCheck;
		m_CanScale = canScale;
		// The testing flag is read once, at construction.
		m_ImplantCheck = RxProperties.getBoolProperty("implant_testing");
	}
	
	/**
	 * Method for turning off the rotation axis view
	 */
	public void hideStick() {
		m_ShowStick = false;
	}
	
	/**
	 * Method for implant movement locking
	 * @param freeze true is movement should be restricted, false if not
	 */
	public void lockMovement(boolean freeze) {
		m_Lock = freeze;
	}
	
	/**
	 * Method for checking if the implant is currently realistic
	 * @return Is Implant Realistic?
	 */
	public boolean isRealistic() {
		return m_Realistic;
	}
	
	/**
	 * Method for obtaining the current path GeneralPath
	 * @return
	 */
	public GeneralPath getPath() {
		if (m_GeneralPath == null)
			m_GeneralPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		return m_GeneralPath;
	}
	
	/**
	 * Method for setting the base image size
	 * @param xSize Base image dimension x
	 * @param ySize Base image dimension y
	 * @param minY Base startYCt
	 */
	public void setDataDimensions(int xSize, int ySize, int minY) {
		m_XSize = xSize;
		m_YSize = ySize;
	}
	
	/**
	 * method for setting the panoramic implant slice thickness in voxels
	 * @param thicknessInVoxels 
	 */
	public void setPanoramaThickness(int thicknessInVoxels)
	{
		m_PanThicknessInVoxels = thicknessInVoxels;
	}
	
	/**
	 * Set of parameters for realistic implants
	 * @param voxelSource voxel source
	 * @param minB Min treatment area bound point
	 * @param maxB Max treatment area bound point
	 * @param minY Min treatment area magnified height
	 * @param maxY Max treatment area magnified height
	 * @param splineVec Spline points indicator
	 * @param AInIv Transformation from image coordinates to implant voxel coordinates
	 * @param voxelingScale
	 * @param type Slice type: PANORAMIC = 1; SECTIONAL = 2;TRANSVERSAL = 3
	 */
	public void setRealisticParameters(IVoxelSource voxelSource, double[] minB, double[] maxB,
			double[] minY, double[]maxY, ArrayList<Vec3[]> splineVec,
			Matrix4d AInIv, double voxelingScale, int type) {
		m_MinB = minB;
		m_MaxB = maxB;
		m_MinLimY = minY;
		m_MaxLimY = maxY;
		m_SplineVec = splineVec;
		m_VoxelSource = voxelSource;
		m_ImplantVoxelData = m_VoxelSource.getVoxelData();
		m_AInIv = AInIv;
		m_VoxelingScale = voxelingScale;
		m_ImpVoxSizeX = m_VoxelSource.getSizeX();
		m_ImpVoxSizeY = m_VoxelSource.getSizeY();
		m_ImpVoxSizeZ = m_VoxelSource.getSizeZ();
		m_Realistic = true;
		m_SliceType = type;
	}
	
	
	/**
	 * Method for setting the implant color
	 * @param newColor New Implant color
	 */
	@Override
	public void setColor(Color newColor) {
		m_Color = newColor;
	}
	
	/**
	 * Method for obtaining the implant color
	 * @return The Implant color
	 */
	@Override
	public Color getColor() {
		return m_Color;
	}
	
	/**
	 * Method for setting the activation state
	 * @param mode
	 */
	@Override
	public void setActivated(boolean mode) {
		m_Activated = mode;
	}
	
	@Override
	public void setAttached(boolean mode) {
	}
	
	/**
	 * Method for checking if there are Left and Right Control Points
	 */
	@Override
	public boolean ctrlPntsSet() {
		return m_CtrlPntsSet;
	}
	
	
	/**
	 * Method for setting the points for the GeneralPath of the implant
	 * @param pnts Points of the implant
	 */
	public void addPoints(Vector<Point2d> pnts)
	{
		// An empty vector leaves the previous path and flags unchanged. The first point is
		// repeated at the end to close the outline.
		if (pnts.size() > 0) {
			m_Visible = true;
			m_HasPoints = true;
			Point2d first = pnts.get(0);
			m_GeneralPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			m_GeneralPath.moveTo((float)first.x, (float)first.y);
			
			for (Point2d p : pnts) {
				float x = (float)p.x;
				float y = (float)p.y;
				m_GeneralPath.lineTo(x,  y);
			} // for (Point2D p
			m_GeneralPath.lineTo((float)first.x,  (float)first.y);
		} // if (pnts ...
	}
	
	
	public boolean hasPoints() {
		return m_HasPoints;
	}
	
	
	/**
	 * Incoming call for implant drawing on a slice image
	 * @param g2d Graphics 2D
	 * @param width image width
	 * @param height image height
	 * @param print if the image is for printing
	 * @param color if the image should be colored
	 * @param scale relative scale
	 * @param stick if indicator axis should be drawn
	 */
	public void drawOnImage(Graphics2D g2d, int width, int height, boolean print, boolean color, double scale, boolean stick) {
		// This Graphics variant draws only the plane slice types. Sectional and panoramic views
		// need the BufferedImage variant.
		if (m_Realistic && ((m_SliceType == 3 || m_SliceType == 4) ))
			drawRealisticPlaneOnImage(g2d, width, height, print, color, scale, stick);

		// The plain cylinder is drawn for non-realistic implants, and in addition to the realistic
		// view when the implant_testing property is set.
		if (!m_Realistic || m_ImplantCheck)
			drawCylinderOnImage(g2d, print, color, scale, stick);

	}
	
	/**
	 * Incoming call for implant drawing on a slice image
	 * @param image
	 * @param print if the image is for printing
	 * @param color if the image should be colored
	 * @param scale
	 * @param rangeMin
	 * @param rangeMax
	 * @param stick
	 */
	public void drawOnImage(BufferedImage image, boolean print, boolean color, double scale, int rangeMin, int rangeMax, boolean stick) {
		if (image == null) return;
		// Hiding the stick overrides the caller's request.
		if (m_ShowStick == false)
			stick = false;
		if (m_Realistic) {
			if ((m_SliceType == 3 || m_SliceType == 4) ) {
				Graphics2D g2d = image.createGraphics();
				int width = image.getWidth();
				int height = image.getHeight();
				drawRealisticPlaneOnImage(g2d, width, height, print, color, scale, stick);
				g2d.dispose();

			}

			else if (m_SliceType == 2) { // SECTIONAL
				drawRealisticSectionalOnImage(image, print, color, scale, rangeMin, stick);
			} 

			else if (m_SliceType == 1) { // PANORAMIC
				drawRealisticPanoramicOnImage(image, print, color, scale, rangeMin, rangeMax, stick);
			}
		} 

		if (!m_Realistic || m_ImplantCheck) {

			Graphics2D g2d = image.createGraphics();
			drawCylinderOnImage(g2d, print, color, scale, stick);
			g2d.dispose();
		}
	} // drawOnImage()
	
	
	/**
	 * Drawing the base substitution of the implant - cylinder
	 * @param g2d Graphics2D
	 * @param print if the image is for printing
	 * @param color if the image should be colored
	 * @param scale relative scale
	 * @param stick if an indicative axis should be visible
	 */
	public void drawCylinderOnImage(Graphics2D g2d, boolean print, boolean color, double scale, boolean stick) {
		
		m_CurScale = scale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (!color)
				g2d.setColor(Color.WHITE);
			else
				g2d.setColor(m_Color);
			
			// The rotation preview is applied to the graphics context, so it also turns the stick
			// and the handles drawn after it.
			if (m_Moved && (m_Movement != 0)) {
				g2d.transform(m_ScaledRotateTrans);
			}
			
			if (m_GeneralPath != null) {
				
				// The outline is translated in unscaled coordinates first and then scaled to the
				// display.
				Shape shape = m_TranslateTrans.createTransformedShape(m_GeneralPath);
				shape = m_ScaleTrans.createTransformedShape(shape);
				// fill path
				Composite oldcomposite = g2d.getComposite();
				float alpha = 0.2f;
				int type = AlphaComposite.SRC_OVER;
				AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
				g2d.setComposite(composite);
				g2d.fill(shape);
				g2d.setComposite(oldcomposite);
				g2d.setStroke(new BasicStroke(1.0f));
				g2d.draw(shape);
			}
			
			g2d.setStroke(new BasicStroke(1.0f));
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (stick && m_Visible && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				
				// The axis line extends one control-point distance beyond each point, so it is
				// three times the point spacing.
				g2d.drawLine((int) ((m_CtrlPnt1.m_X - dx) * scale + 0.5),
						(int) ((m_CtrlPnt1.m_Y - dy) *scale + 0.5),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_Y + dy) *scale + 0.5));
			}
			
			if (m_Activated && !print) {
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke(2.0f));
				if (m_CtrlPnt1.isVisible()) {
					// The handles are 8-pixel circles centred on the scaled points; +0.5 rounds to
					// the nearest pixel.
					g2d.drawOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4 , 8, 8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
				}
				if (m_CtrlPnt2.isVisible()) {
					g2d.setColor(Color.BLACK);
					g2d.drawOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4 , 8, 8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} // try
		
	} // drawCylinderOnImage()
	
	
	/**
	 * Method implementing the implant drawing on transversal slice
	 * @param g2d Graphics2D
	 * @param width
	 * @param height
	 * @param print
	 * @param color
	 * @param scale
	 * @param stick
	 */
	public void drawRealisticPlaneOnImage(Graphics2D g2d, int width, int height, boolean print, boolean color, double scale, boolean stick) {
		m_CurScale = scale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (!color)
				g2d.setColor(Color.WHITE);
			else
				g2d.setColor(m_Color);
			
			if (m_Moved && (m_Movement != 0)) {
				g2d.transform(m_ScaledRotateTrans);
			}
			
			BufferedImage bi = null;
			int[] impImgBlob= null;
			Composite oldComposite = g2d.getComposite();
			float alpha = 1.0f;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
			g2d.setComposite(composite);
			
			// RGB color for the implant: Alpha=0x50
			int implantColorInt;
			if (color)
				implantColorInt = 0x50000000 | (m_Color.getRGB() & 0xFFFFFF); // 0x50 = alpha value to drawn phantom volume
			else
				implantColorInt = 0x50000000 | (Color.white.getRGB() & 0xFFFFFF); // 0x50 = alpha value to drawn phantom volume
			
			// The scaled treatment bounds are padded by 2 pixels and clipped to the image. Only
			// this region is sampled.
			int startx = Math.max(0, (int)(m_MinB[0] * scale - 2));
			int starty = Math.max(0, (int)(m_MinB[1] * scale) - 2);
			int endx = Math.min(width, (int)(m_MaxB[0] * scale) + 2);
			int endy = Math.min(height, (int)(m_MaxB[1] * scale) + 2);
			int impImgW = endx - startx;
			int impImgH = endy - starty;
			
			// Check that dimension is correct
			if ((impImgW <= 0) || (impImgH <= 0)) return;
			if (bi != null && (bi.getWidth() == impImgW) && (bi.getHeight() == impImgH)) {
				// Clear pixel array (set implant image to transparent in the beginning)
				Arrays.fill(impImgBlob, 0);
			} else {
				bi = new BufferedImage(impImgW, impImgH, BufferedImage.TYPE_INT_ARGB);
				impImgBlob = ImageTools.getArray24(bi);
			}
			int currentByte = 0;
			int remainder = 0;
			int lowBits = 0;
			
			// Position depends on the current zoomfactor
			float impX = 0.f; 
			float impY = 0.f; 
			float impZ = 0.f; 
			
			
			// Dividing by scale turns a screen pixel back into image coordinates before the matrix
			// maps it into implant voxels.
			float scaleFactorInvFloat = (float)(1.0/scale);
			Matrix4f AInIvTimesVoxScale = new Matrix4f(m_AInIv);
			AInIvTimesVoxScale.mul((float)m_VoxelingScale);
			
			// The current actual implant position may be translated to the right place in one pass
			Point3f p = new Point3f();
			int index;
			int x = 0, y = 0, z = 0;
			int impVoxSizeZY = m_ImpVoxSizeZ*m_ImpVoxSizeY;
			
			for (int i=starty; i<endy; i++) { // y axis
				for (int j=startx; j<endx; j++) { // x axis
					p.x = j*scaleFactorInvFloat;
					p.y = i*scaleFactorInvFloat;
					p.z = 0.f;
					
					// First rotation and/or translation, then scaling to undo the voxeling scaling
					impX = AInIvTimesVoxScale.m00 * p.x + AInIvTimesVoxScale.m01 * p.y + AInIvTimesVoxScale.m03;
					impY = AInIvTimesVoxScale.m10 * p.x + AInIvTimesVoxScale.m11 * p.y + AInIvTimesVoxScale.m13;
					impZ = AInIvTimesVoxScale.m20 * p.x + AInIvTimesVoxScale.m21 * p.y + AInIvTimesVoxScale.m23;
					
					x = (int)impX;
					y = (int)impY;
					z = (int)impZ;
					
					// Does transformed point lie inside implant?
					if ((0 <= x) && (x < m_ImpVoxSizeX) && (0 <= y) && (y < m_ImpVoxSizeY) && (0 <= z) && (z < m_ImpVoxSizeZ)) {
						// The voxel bits are laid out with x slowest, then z, then y. Example:
						// with sizeY=10 and sizeZ=8, voxel x=1, z=2, y=3 gives index 80+20+3=103,
						// which is byte 12, bit 7 (mask 0x80).
						index = impVoxSizeZY*x + m_ImpVoxSizeY*z + y;
						// Each byte packs eight voxels. index>>3 selects the byte and the low
						// three bits select the bit inside it, least significant first.
						currentByte = index >> 3;
						lowBits = index&7;
						remainder = (index<0) ? (lowBits==0) ? 0 : lowBits|0xfffffff8 : lowBits;
						if ((m_ImplantVoxelData[currentByte]&0xFF&m_MASK[remainder]) > 0) {
							// Draw some kind of translucent (semi-transparent) image to show parts under the implant image
							impImgBlob[(i-starty)*impImgW+(j-startx)] = implantColorInt;
						}
					}
				}
			}
			
			markBinaryEdge(impImgBlob, bi.getWidth(), bi.getHeight());

			g2d.drawImage(bi, (int)(startx+m_Translation.x*scale), (int)(starty+m_Translation.y*scale), null);
			
			g2d.setComposite(oldComposite);
			g2d.setStroke(new BasicStroke(1.0f));
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (stick && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				
				g2d.drawLine((int) ((m_CtrlPnt1.m_X - dx) * scale + 0.5),
						(int) ((m_CtrlPnt1.m_Y - dy) *scale + 0.5),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_Y + dy) *scale + 0.5));
			}
			
			if (m_Activated && !print) {
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke(2.0f));
				if (m_CtrlPnt1.isVisible()) {
					g2d.drawOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4 , 8, 8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
				}
				if (m_CtrlPnt2.isVisible()) {
					g2d.setColor(Color.BLACK);
					g2d.drawOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4 , 8, 8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} // try
		
	} // drawRealisticPlaneOnImage()
	

	/**
	 * Method implementing the implant drawing on sectional slice
	 * @param image
	 * @param print if the image is for printing
	 * @param color if the image should be colored
	 * @param scale relative scale
	 * @param rangeMin vertical offset of the visible range
	 * @param stick if an indicative axis should be visible
	 */
	public void drawRealisticSectionalOnImage(BufferedImage image, boolean print, boolean color, double scale, int rangeMin, boolean stick) {
		m_CurScale = scale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		
		Graphics2D g2d = (Graphics2D) image.getGraphics();
		int width = image.getWidth();
		int height = image.getHeight();
		
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (!color)
				g2d.setColor(Color.WHITE);
			else
				g2d.setColor(m_Color);
			
			if (m_Moved && (m_Movement != 0)) {
				
				g2d.transform(m_ScaledRotateTrans);
			}
			BufferedImage bi = null;
			int[] impImgBlob= null;
			Composite oldComposite = g2d.getComposite();
			float alpha = 1.0f;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
			g2d.setComposite(composite);
			
			// RGB color for the implant: Alpha=0x50
			int implantColorInt;
			if (color)
				implantColorInt = 0x50000000 | (m_Color.getRGB() & 0xFFFFFF); // 0x50 = alpha value to drawn phantom volume
			else
				implantColorInt = 0x50000000 | (Color.white.getRGB() & 0xFFFFFF); // 0x50 = alpha value to drawn phantom volume
			
			int startx = Math.max(0, (int)(m_MinB[0] * scale - 2));
			int starty = Math.max(0, (int)(m_MinB[1] * scale) - 2);
			int endx = Math.min(width, (int)(m_MaxB[0] * scale) + 2);
			int endy = Math.min(height, (int)(m_MaxB[1] * scale) + 2);
			
			int impImgW = endx - startx;
			int impImgH = endy - starty;
			
			// Check that dimension is correct
			if ((impImgW <= 0) || (impImgH <= 0)) return;
			if (bi != null && (bi.getWidth() == impImgW) && (bi.getHeight() == impImgH)) {
				// Clear pixel array (set implant image in to transparent in the beginning)
				Arrays.fill(impImgBlob, 0);
			} else {
				bi = new BufferedImage(impImgW, impImgH, BufferedImage.TYPE_INT_ARGB);
				impImgBlob = ImageTools.getArray24(bi);
			}
			
			int currentByte = 0;
			int remainder = 0;
			int lowBits = 0;
			
			// Position depends on the current zoomfactor
			float scaleFactorInvFloat = (float)(1.0/scale);
			Matrix4f CInIvTimesVoxScale = new Matrix4f(m_AInIv);
			CInIvTimesVoxScale.mul((float)m_VoxelingScale);
			
			// The current actual implant position may be translated to the right place in one pass
			Point3f p = new Point3f();
			int index;
			int x = 0, y = 0, z = 0;
			int impVoxSizeZY = m_ImpVoxSizeZ*m_ImpVoxSizeY;
			
			
			for (int i=starty; i<endy; i++) { // y axis
				for (int j=startx; j<endx; j++) { // x axis
					p.x = j*scaleFactorInvFloat;
					p.y = i*scaleFactorInvFloat;
					p.z = 0.f;
					
					// If point is definitely outside then no need to continue
					x = (int)(CInIvTimesVoxScale.m00 * p.x + CInIvTimesVoxScale.m01 * p.y + CInIvTimesVoxScale.m03);
					if ((x < 0) || (x >= m_ImpVoxSizeX)) continue; 
					y = (int)(CInIvTimesVoxScale.m10 * p.x + CInIvTimesVoxScale.m11 * p.y + CInIvTimesVoxScale.m13);
					if ((y < 0) || (y >= m_ImpVoxSizeY)) continue; 
					z = (int)(CInIvTimesVoxScale.m20 * p.x + CInIvTimesVoxScale.m21 * p.y + CInIvTimesVoxScale.m23);
					if ((z < 0) || (z >= m_ImpVoxSizeZ)) continue; 
					
					// Does transformed point lie inside implant?
					index = impVoxSizeZY*x + m_ImpVoxSizeY*z + y;
					currentByte = index >> 3;
					lowBits = index&7;
					remainder = (index<0) ? (lowBits==0) ? 0 : lowBits|0xfffffff8 : lowBits;
					if ((m_ImplantVoxelData[currentByte]&0xFF&m_MASK[remainder]) > 0) {
						impImgBlob[(i-starty)*impImgW+(j-startx)] = implantColorInt;
					}
				}
			}

			markBinaryEdge(impImgBlob, bi.getWidth(), bi.getHeight());

			int cMin = (int)(scale*rangeMin);
			// The sectional image is shifted down by the scaled start of the visible range.
			g2d.drawImage(bi, (int)(startx+m_Translation.x*scale), (int)(starty+m_Translation.y*scale)+cMin, null);
			
			g2d.setComposite(oldComposite);
			g2d.setStroke(new BasicStroke(1.0f));
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (stick && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				
				g2d.drawLine((int) ((m_CtrlPnt1.m_X - dx) * scale + 0.5),
						(int) ((m_CtrlPnt1.m_Y - dy) *scale + 0.5),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_Y + dy) *scale + 0.5));
			}
			
			if (m_Activated && !print) {
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke(2.0f));
				if (m_CtrlPnt1.isVisible()) {
					g2d.drawOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4 , 8, 8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
				}
				if (m_CtrlPnt2.isVisible()) {
					g2d.setColor(Color.BLACK);
					g2d.drawOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4 , 8, 8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
				}
			}
			
			g2d.dispose();
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} // try
		
	} // drawRealisticSectionalOnImage()
	
	
	/**
	 * Implant drawing on panoramic slice
	 * @param image
	 * @param print if the image is for printing
	 * @param color if the image should be colored
	 * @param scale relative scale
	 * @param rangeMin vertical offset of the visible range
	 * @param rangeMax upper end of the visible range
	 * @param stick if an indicative axis should be visible
	 */
	public void drawRealisticPanoramicOnImage(BufferedImage image, boolean print, boolean color, double scale, int rangeMin, int rangeMax, boolean stick) {
		
		try
		{
			m_CurScale = scale;
			m_ScaleTrans.setToIdentity();
			m_ScaleTrans.scale(scale, scale);
		
			Graphics2D g2d = (Graphics2D) image.getGraphics();
			int width = image.getWidth();
			int height = image.getHeight();

			// rangeMin is scaled and rounded; only a positive offset moves the first row down.
			int cMin = (int)(scale*rangeMin + 0.5);
			int xstart = 0;
			int ystart = 0;
			int xend = width;
			int yend = height;
			if (cMin > 0) ystart += cMin;
			// Three doubles per output column: a spline point and, in splinePnts2, its horizontal
			// normal.
			double[] splinePnts = new double[3*(xend - xstart)];
			double[] splinePnts2 = new double[3*(xend - xstart)];

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (!color)
				g2d.setColor(Color.WHITE);
			else
				g2d.setColor(m_Color);

			// Unlike the other views, the rotation preview here depends only on the movement type,
			// not on m_Moved.
			if ((m_Movement == UPPER_ROTATE) || (m_Movement == LOWER_ROTATE)) {
				g2d.transform(m_ScaledRotateTrans);
			}

			BufferedImage bi = null;
			int[] impImgBlob= null;
			Composite oldComposite = g2d.getComposite();
			float alpha = 1.0f;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
			g2d.setComposite(composite);

			// RGB color for the implant
			int implantColorInt = 0;
			if (color)
				implantColorInt |= (m_Color.getRGB() & 0xFFFFFF);
			else
				implantColorInt |= (Color.white.getRGB() & 0xFFFFFF);

			double floatPos = 0;
			double px = 0;
			double py = 0;
			double pz = 0;
			
			int index = 0;
			int x = 0, y = 0, z = 0;

			int minX = 0;
			int maxX = 0;
			double scaleMinX = 0;
			double scaleMaxX = 0;
			double posX = 0;
			double posY = 0;
			double posZ = 0;
			Vec3 rotUnitHeight = null;
			Vector3d verticalIncVec = new Vector3d();

			// When the height limits are positive, the rows are narrowed to the scaled treatment
			// height with a 2-pixel margin.
			int tmpMinY = (int)((m_MinLimY[1])*scale)-2;
			int tmpMaxY = (int)((m_MaxLimY[1])*scale)+2;
			if ((m_MinLimY[1] > 0) && (tmpMinY > ystart)) ystart = tmpMinY;
			if ((m_MaxLimY[1] > 0) && (tmpMaxY < yend)) yend = tmpMaxY;
			Vector3d cornerVec = new Vector3d();
			Vector3d verticalVec = new Vector3d();
			Vector3d intersectionVec = new Vector3d();

			int currentByte = 0;
			int remainder = 0;
			int lowBits = 0;
			double scaleFactorInv = 1.0/scale;
			double splineSize = m_SplineVec.size();

			int impStartX = -1; 
			int impEndX = xend; 
			int pos = 0;
			Vector3d zv = new Vector3d(0,0,1);
			
			for (int j=xstart; j<xend; j++) {
				// Get spline vector
				floatPos = j*scaleFactorInv;
				minX = (int)floatPos;
				maxX = minX+1;
				if ((minX < 0) || (minX >= splineSize) || (maxX < 0) || (maxX >= splineSize)) {
					continue;
				}
				Vec3[] pntVec1 = m_SplineVec.get(minX);
				Vec3[] pntVec2 = m_SplineVec.get(maxX);
				scaleMinX = maxX - floatPos;
				scaleMaxX = floatPos - minX;
				posX = pntVec1[0].x*scaleMinX + pntVec2[0].x*scaleMaxX;
				posY = pntVec1[0].y*scaleMinX + pntVec2[0].y*scaleMaxX;
				posZ = pntVec1[0].z*scaleMinX + pntVec2[0].z*scaleMaxX;
				// The vertical direction is taken once, from the first usable spline entry:
				// element 2 minus element 0, normalised, with z negated to match the flipped z
				// below. Divided by scale, it becomes the step per output row.
				if (rotUnitHeight == null) {
					rotUnitHeight = pntVec1[2];
					rotUnitHeight = rotUnitHeight.sub(pntVec1[0]);
					rotUnitHeight = rotUnitHeight.scale(1.0/rotUnitHeight.len());
					rotUnitHeight.z = -rotUnitHeight.z;
					verticalIncVec.x = rotUnitHeight.x*scaleFactorInv;
					verticalIncVec.y = rotUnitHeight.y*scaleFactorInv;
					verticalIncVec.z = rotUnitHeight.z*scaleFactorInv;
				}

				splinePnts[pos++] = posX;
				splinePnts[pos++] = posY;
				// z is mirrored against rangeMax, as rangeMax - z - 1, so depth runs the same way
				// as the rows of the panoramic image.
				splinePnts[pos++] = ((double)rangeMax-posZ-1.0);

				// The horizontal normal is z × tangent, normalised and halved, so each thickness
				// layer steps half a unit across the panorama. The first column has no previous
				// point, so its normal stays zero.
				if (j > xstart) {
					double tanx = splinePnts[pos-3]-splinePnts[pos-6];
					double tany = splinePnts[pos-2]-splinePnts[pos-5];
					double tanz = splinePnts[pos-1]-splinePnts[pos-4];
					Vector3d v = new Vector3d(tanx, tany, tanz);
					v.cross(zv, v);
					v.normalize();
					splinePnts2[pos-3] = v.x/2.0;
					splinePnts2[pos-2] = v.y/2.0;
					splinePnts2[pos-1] = v.z/2.0;
				}

				// Check if spline point belongs to the treatment area
				cornerVec.x = posX;
				cornerVec.y = posY;
				cornerVec.z = ((double)rangeMax-posZ - 1.0);
				verticalVec.x = rotUnitHeight.x;
				verticalVec.y = rotUnitHeight.y;
				verticalVec.z = rotUnitHeight.z;
				// Only columns whose vertical ray hits the treatment box extend the horizontal
				// range of the implant image.
				if (hitBoundingBox(m_MinB, m_MaxB, cornerVec, verticalVec, intersectionVec)) {
					if (impStartX < 0) impStartX = j;
					impEndX = j;
				}
			}
			// The last stored column copies the normal of the column before it.
			splinePnts2[pos-3] = splinePnts2[pos-6];
			splinePnts2[pos-2] = splinePnts2[pos-5];
			splinePnts2[pos-1] = splinePnts2[pos-4];

			// A 20-pixel margin on each side keeps the implant image from being clipped at the box
			// edges.
			impStartX = impStartX - 20;
			impEndX = impEndX + 20;
			impStartX = Math.max(xstart, impStartX); 
			impEndX = Math.min(xend, impEndX);
			int impImgW = impEndX - impStartX;
			int impImgH = yend - ystart;

			if ((impImgW <= 0) || (impImgH <= 0)) return;

			if (bi != null && (bi.getWidth() == impImgW) && (bi.getHeight() == impImgH)) {
				// Clear pixel array (set implant image in to transparent in the beginning)
				Arrays.fill(impImgBlob, 0);
			} else {
				bi = new BufferedImage(impImgW, impImgH, BufferedImage.TYPE_INT_ARGB);
				impImgBlob = ImageTools.getArray24(bi);
			}

			int splineIndex = 0;
			// The offset moves each column's start point down to row ystart, so the first sampled
			// row matches the first image row.
			double startIncX = ystart*verticalIncVec.x;
			double startIncY = ystart*verticalIncVec.y;
			double startIncZ = ystart*verticalIncVec.z;

			int impVoxSizeZY = m_ImpVoxSizeZ*m_ImpVoxSizeY;
			// The thickness is rounded to a half-width. A thickness of 2 gives 1, so three layers
			// (-1..1) are sampled; a thickness of 3 gives 2, so five layers are sampled.
			int halfPanThickness = (int)(m_PanThicknessInVoxels*0.5 + 0.5);
			
			
			int maxi = 0;
			for (int j=impStartX; j<impEndX; j++) { // x axis
				
				splineIndex = (j-xstart)*3;
				double ipx = splinePnts[(splineIndex)]+startIncX;
				double ipy = splinePnts[(splineIndex)+1]+startIncY;
				double ipz = splinePnts[(splineIndex)+2]+startIncZ;
				double vpx = splinePnts2[(splineIndex)];
				double vpy = splinePnts2[(splineIndex)+1];
				double vpz = splinePnts2[(splineIndex)+2];

				// Several voxel layers across the panorama thickness
				for (int kk=-halfPanThickness; kk<=halfPanThickness; kk++) {

					px = ipx + kk*vpx;
					py = ipy + kk*vpy;
					pz = ipz + kk*vpz;
				
					for (int i=ystart; i<yend; i++) { // y axis

						// Here the full 3D matrix is applied without the voxeling scale, unlike in
						// the plane and sectional views.
						x = (int)(m_AInIv.m00 * px + m_AInIv.m01 * py + m_AInIv.m02 * pz + m_AInIv.m03);
						if ((x < 0) || (x >= m_ImpVoxSizeX)) {
							px += verticalIncVec.x;
							py += verticalIncVec.y;
							pz += verticalIncVec.z;
							continue;
						}
						
						y = (int)(m_AInIv.m10 * px + m_AInIv.m11 * py + m_AInIv.m12 * pz + m_AInIv.m13);
						if ((y < 0) || (y >= m_ImpVoxSizeY)){
							px += verticalIncVec.x;
							py += verticalIncVec.y;
							pz += verticalIncVec.z;
							continue;
						}
						
						z = (int)(m_AInIv.m20 * px + m_AInIv.m21 * py + m_AInIv.m22 * pz + m_AInIv.m23);
						if ((z < 0) || (z >= m_ImpVoxSizeZ)) {
							px += verticalIncVec.x;
							py += verticalIncVec.y;
							pz += verticalIncVec.z;
							continue;
						}
							
						// Does transformed point lie inside implant?
						index = impVoxSizeZY*x + m_ImpVoxSizeY*z + y;
						currentByte = index >> 3;
						lowBits = index&7;
						remainder = (index<0) ? (lowBits==0) ? 0 : lowBits|0xfffffff8 : lowBits;
						if ((m_ImplantVoxelData[currentByte]&0xFF&m_MASK[remainder]) > 0) {
							{
								// Pixels hold hit counts across the layers rather than colours
								// until the pass below converts them; maxi tracks the largest
								// count.
								int offset = (i-ystart)*impImgW+(j-impStartX);
								int ov = impImgBlob[offset];
								impImgBlob[offset] = ov+1;
								if (ov+1 > maxi) maxi = ov+1;
							}
						}
						px += verticalIncVec.x;
						py += verticalIncVec.y;
						pz += verticalIncVec.z;
					}
					px += vpx;
					py += vpy;
					pz += vpz;
				}
			} 

			// Count to colour. maxi is raised to at least 16 so that sparse hits stay faint, and
			// hm is half of it. Counts above hm are brightened and drawn at alpha 0xC0: with maxi
			// 16 and a count of 12, (12-8)*2*128/8 = 128 is added to each channel, clamped at 255.
			// Lower counts keep the plain colour with alpha count*255/hm, capped at 192; a count
			// of 4 gives alpha 127.
			if (maxi > 0) {
				if (maxi < 16) maxi = 16;
				int hm = maxi/2;
				int implantColorR = (implantColorInt & 0x00FF0000) >> 16;
				int implantColorG = (implantColorInt & 0x0000FF00) >> 8;
				int implantColorB = (implantColorInt & 0x000000FF) >> 0;
				for (int i = 0; i < impImgBlob.length; i++) {
					int ov = impImgBlob[i];
					if (ov > 0) {
						if (ov > hm) {
							ov = ov - hm;
							ov = ov * 2;
							ov = ov*128/hm;
							int r = implantColorR + ov; if (r > 255) r = 255;
							int g = implantColorG + ov; if (g > 255) g = 255;
							int b = implantColorB + ov; if (b > 255) b = 255;
							impImgBlob[i] = 0xC0000000 | (r << 16) | (g << 8) | b;
						} else {
							ov = ov*255/hm;
							if (ov > 192) { ov = 192;}
							impImgBlob[i] = (ov << 24);
							impImgBlob[i] |= implantColorInt;
						}
					}
				}
			}

			markBinaryEdge(impImgBlob, bi.getWidth(), bi.getHeight());
			
			g2d.drawImage(bi, (int)(impStartX+m_Translation.x*scale), (int)(ystart+m_Translation.y*scale), null);

			g2d.setComposite(oldComposite);
			g2d.setStroke(new BasicStroke(1.0f));
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (stick && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;

				g2d.drawLine((int) ((m_CtrlPnt1.m_X - dx) * scale + 0.5),
						(int) ((m_CtrlPnt1.m_Y - dy) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_X + dx) * scale + 0.5),
						(int) ((m_CtrlPnt2.m_Y + dy) * scale + 0.5));
			}

			if (m_Activated && !print) {
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke(2.0f));
				if (m_CtrlPnt1.isVisible()) {
					g2d.drawOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4 , 8, 8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt1.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt1.m_Y * scale + 0.5) - 4, 8, 8);
				}
				if (m_CtrlPnt2.isVisible()) {
					g2d.setColor(Color.BLACK);
					g2d.drawOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4 , 8, 8);
					g2d.setColor(Color.WHITE);
					g2d.fillOval((int) (m_CtrlPnt2.m_X * scale + 0.5) - 4,
							(int) (m_CtrlPnt2.m_Y * scale + 0.5) - 4, 8, 8);
				}
			}

			g2d.dispose();
			
		} catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	} // drawRealisticPanoramicOnImage()
	
	
	/**
	 * Method for setting the control points
	 * @param ctrlPnts 2D Vector containing the control points
	 */
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
		// A null vector clears every control-point reference. Otherwise the vector must hold at
		// least two entries, and the attached points alias the same objects rather than copies.
		if (ctrlPnts == null) {
			m_CtrlPnts = null;
			m_CtrlPnt1 = null;
			m_CtrlPnt2 = null;
			m_CtrlPntsSet = false;
			m_AttachedPnt1 = null;
			m_AttachedPnt2 = null;
		} else {
			m_CtrlPnts = ctrlPnts;
			m_CtrlPnt1 = ctrlPnts.get(0);
			m_CtrlPnt2 = ctrlPnts.get(1);
			m_CtrlPntsSet = true;
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;
		}
	}
	
	
	/**
	 * Method for setting the control points for a base slice image and drawing the bounds for panoramic slices
	 * @param ctrlPnts
	 * @param implantDiam
	 */
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts, double implantDiam) {
		// Same rules as the single-argument version. For panoramic slices it also rebuilds the
		// outline path as a rectangle of width implantDiam around the axis.
		if (ctrlPnts == null) {
			m_CtrlPnts = null;
			m_CtrlPnt1 = null;
			m_CtrlPnt2 = null;
			m_CtrlPntsSet = false;
			m_AttachedPnt1 = null;
			m_AttachedPnt2= null;
		} else {
			m_CtrlPnts = ctrlPnts;
			m_CtrlPnt1 = ctrlPnts.get(0);
			m_CtrlPnt2 = ctrlPnts.get(1);
			m_CtrlPntsSet = true;
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2= m_CtrlPnt2;

			if (m_SliceType == 1) // PANORAMIC
			{
				double x1 = m_CtrlPnt1.m_X;
				double x2 = m_CtrlPnt2.m_X;
				double y1 = m_CtrlPnt1.m_Y;
				double y2 = m_CtrlPnt2.m_Y;
				double radius = 0.5*implantDiam;

				Vector2d vec = new Vector2d(x2-x1, y2-y1);
				vec.normalize();
				Vector<Point2d> points = new Vector<Point2d>();
				// The perpendicular to the unit axis (vx, vy) is (-vy, vx). The corners go left
				// and right at point 1, then right and left at point 2, so the four points run
				// around the rectangle without crossing. Example: axis (0,0)-(0,10) with diameter
				// 4 gives (-2,0), (2,0), (2,10), (-2,10).
				points.add(new Point2d(x1 - vec.y * radius, y1 + vec.x * radius));
				points.add(new Point2d(x1 + vec.y * radius, y1 - vec.x * radius));
				points.add(new Point2d(x2 + vec.y * radius, y2 - vec.x * radius));
				points.add(new Point2d(x2 - vec.y * radius, y2 + vec.x * radius));
			
			addPoints(points); // Store in GeneralPath
			} // if PANORAMIC
		} // if else
	} // setCtrlPoints(...)
	
	
	/**
	 * Method for movement of the implant
	 * @param currPnt new point of the movement
	 */
	@Override
	public void move(Point currPnt) {

		double diffX = currPnt.getX() - m_PrevPnt.getX();
		double diffY = currPnt.getY() - m_PrevPnt.getY();
		
		// When limit checking is enabled, movement happens only if both control points stay inside
		// the image after the shift.
		if (m_LimitCheck && !movementInLimits(diffX, diffY)) {
			return;
		}
		
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
		
		// Upper rotation pivots on point 2 and turns point 1 towards the cursor. The scaled
		// transform pivots in display coordinates for drawing; the unscaled one is later applied
		// to the point itself.
		if (m_Movement == UPPER_ROTATE) {
			if ((currPnt.x != (int)m_AttachedPnt1.m_X)
					|| (currPnt.y != (int)m_AttachedPnt1.m_Y)) {
				
				m_ScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(currPnt, m_AttachedPnt2, m_AttachedPnt1),
						m_AttachedPnt2.m_X * m_CurScale, m_AttachedPnt2.m_Y * m_CurScale);
				
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(currPnt, m_AttachedPnt2, m_AttachedPnt1),
						m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);
				
				m_Moved = true;
			}
		} else if (m_Movement == LOWER_ROTATE) {
			if ((currPnt.x != (int)m_AttachedPnt2.m_X)
					|| (currPnt.y != (int)m_AttachedPnt2.m_Y)) {
				
				m_ScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(currPnt, m_CtrlPnt1, m_AttachedPnt2),
						m_AttachedPnt1.m_X * m_CurScale, m_AttachedPnt1.m_Y * m_CurScale);
				
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(currPnt, m_CtrlPnt1, m_AttachedPnt2),
						m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);
				
				m_Moved = true;
			}
		} else if (m_Movement == 0) {
			if (!currPnt.equals(m_PrevPnt)) {
				m_TranslateTrans.translate(diffX, diffY);
				m_Translation.x += diffX;
				m_Translation.y += diffY;

				// The attached points are the same objects as the control points, so translation
				// moves the control points directly.
				m_AttachedPnt1.m_X += diffX;
				m_AttachedPnt1.m_Y += diffY;
				m_AttachedPnt2.m_X += diffX;
				m_AttachedPnt2.m_Y += diffY;
			
				m_Moved = true;
			}
		}
		
		// The previous point is updated even when nothing moved, so the next difference is
		// measured from the latest cursor position.
		m_PrevPnt = currPnt;
	}
	
	
	/**
	 * Method for checking the movement against the image limits
	 * @param diffx
	 * @param diffy
	 * @return if the movement is in limits
	 */
	protected boolean movementInLimits(double diffx, double diffy)
	{
		boolean inLimits = true;
		
		if (m_CtrlPntsSet) {
			double newX = m_CtrlPnt1.m_X + diffx;
			double newY = m_CtrlPnt1.m_Y + diffy;
			if (newX <= 0 || newX > m_XSize || newY <= 0 || newY > m_YSize)
				inLimits = false;
			if (inLimits) {
				newX = m_CtrlPnt2.m_X + diffx;
				newY = m_CtrlPnt2.m_Y + diffy;
				if (newX < 0 || newX >= m_XSize || newY < 0 || newY >= m_YSize)
					inLimits = false;
			}
		}
		
		return inLimits;
	}
	
	
	/**
	 * Boolean method for checking for movement
	 * @return movement was or was not
	 */
	@Override
	public boolean moved() {
		return m_Moved;
	}
	
	
	/**
	 * Method for obtaining the current rotation angle
	 * @param currPnt Current Point
	 * @param basePnt Base Point
	 * @param movedPnt Moved Point
	 * @return
	 */
	protected double getAngle(Point currPnt, PointProjection basePnt, PointProjection movedPnt) {
		double angle = 0;
		
		Vector2d prevDirec = new Vector2d(movedPnt.m_X, movedPnt.m_Y),
				currDirec = new Vector2d(currPnt.getX(), currPnt.getY());
		Point2d base = new Point2d(basePnt.m_X, basePnt.m_Y);
		
		prevDirec.sub(base);
		currDirec.sub(base);
		// The sign of the 2D cross product picks the rotation direction, because Vector2d.angle
		// returns an unsigned angle between 0 and π.
		double determ = prevDirec.x * currDirec.y - currDirec.x * prevDirec.y;
		
		if (determ > 0) {
			angle = prevDirec.angle(currDirec);
		} else {
			angle = -1 * prevDirec.angle(currDirec);
		}
		
		return angle;
	}
	
	
	/**
	 * Method for obtaining the current movement type
	 * @return the Movement type
	 */
	@Override
	public int getMovement() {
		return m_Movement;
	}
	
	
	/**
	 * Method for obtaining the current Id
	 * @return
	 */
	@Override
	public int getId() {
		return m_Id;
	}
	
	
	/**
	 * Applies the current movement to the control points and returns the moved point
	 */
	@Override
	public PointProjection getAttachedPoint() {
		// This commits the pending movement. For rotations the point is transformed in place, so
		// every call applies the rotation again.
		if (m_Movement == 0) {
			m_CtrlPnt1 = m_AttachedPnt1;
			m_CtrlPnt2 = m_AttachedPnt2;
			return m_CtrlPnt1;
		} else if (m_Movement == LOWER_ROTATE) {
			m_CtrlPnt2.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt2;
		} else {
			m_CtrlPnt1.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt1;
		}
	}
	
	
	public Point2f getTranslation() {
		return m_Translation;
	}
	
	
	/**
	 * Checks whether the point hits a control point or the implant and selects the movement type
	 * @param pnt
	 * @return
	 */
	@Override
	public boolean contains(Point pnt, double scale, int minY) {
		boolean pntHit = false;
		
		if (m_Lock) return pntHit;
		
		// If the cursor covers both control points, the implant is translated instead of rotated.
		if (m_CtrlPntsSet && m_CtrlPnts.get(0).isVisible() && m_CtrlPnts.get(0).contains(pnt, scale, minY)) {
			pntHit = true;
			if (m_CtrlPnts.get(1).contains(pnt, scale, minY)) {
				m_Movement = 0;
			} else {
				m_Movement = UPPER_ROTATE;
			}
		} else if (m_CtrlPntsSet && m_CtrlPnts.get(1).isVisible() && m_CtrlPnts.get(1).contains(pnt, scale, minY)) {
			pntHit = true;
			if (m_CtrlPnts.get(0).contains(pnt, scale, minY)) {
				m_Movement = 0;
			} else {
				m_Movement = LOWER_ROTATE;
			}

		} else if (m_GeneralPath != null) {
			// The hit test runs in unscaled image coordinates offset by minY. m_MinDistance
			// becomes the distance from the hit to the nearest side of the path bounds.
			double scaX = pnt.getX()/scale;
			double scaY = pnt.getY()/scale;
			if (m_GeneralPath.contains(scaX, scaY+minY)) {
				pntHit = true;
				m_Movement = 0;
				Rectangle2D bounds = m_GeneralPath .getBounds2D();
				m_MinDistance = (int)Math.min(scaX - bounds.getMinX(), bounds.getMaxX() - scaX);
				m_MinDistance = (int)Math.min(scaY - bounds.getMinY(), m_MinDistance);
				m_MinDistance = (int)Math.min(m_MinDistance, bounds.getMaxY() - scaY);
			}
		}
		
		if (pntHit) {
			// The stored point uses the same unscaled, minY-offset coordinates, so the differences
			// in move match the model coordinates.
			m_PrevPnt = new Point((int) ((double)pnt.x / scale), (int) ((double)pnt.y / scale) + minY);
		}
		
		return pntHit;
	}
	
	
	/**
	 * Builds the bounding path around the implant axis
	 */
	protected void defineBounds() {
		if (!m_CtrlPntsSet) return;
		
		// Points are appended at the end and inserted at the front, giving the order c2-left,
		// c1-left, c1-right, c2-right, which traces the quad without self-crossing.
		Vector<Point2f> corners = new Stack<Point2f>();
		double dx = 0;
		double dy = 0;
		double c1x = m_CtrlPnt1.m_X, c2x = m_CtrlPnt2.m_X, c1y = m_CtrlPnt1.m_Y, c2y = m_CtrlPnt2.m_Y;
		double len = m_CtrlPnt1.distance(m_CtrlPnt2);
		
		// offset of 10 pixels on each side of the axis
		dx = (c2x - c1x) / len * 10.0 ;
		dy = (c2y - c1y) / len * 10.0;
		
		Point2f pnt = new Point2f((float)(c1x + dy), (float)(c1y - dx));
		corners.add(pnt);
		
		pnt = new Point2f((float)(c1x - dy), (float)(c1y + dx));
		corners.add(0, pnt);
		
		pnt = new Point2f((float)(c2x + dy), (float)(c2y - dx));
		corners.add(pnt);
		
		pnt = new Point2f((float)(c2x - dy), (float)(c2y + dx));
		corners.add(0, pnt);
		
		m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		pnt = corners.get(0);
		m_Bounds.moveTo(pnt.x, pnt.y);
		for (Point2f p : corners) {
			m_Bounds.lineTo(p.x, p.y);
		} // for (Point2f p:...
		m_Bounds.closePath();
	} // defineBounds()
	
	
	@Override
	public int getMinFrameDistance() {
		return m_MinDistance;
	}
	
	@Override
	public int getType() {
		return 1;
	}
	
	@Override
	public boolean viewType() {
		return false;
	}
	
	
	@Override
	public String getValue() {
		return null;
	}
	
	
	@Override
	public int getAnnotationNumber() {
		return -1;
	}
	
	
	/**
	 * Method for drawing the edge lines for realistic implants
	 * @param imgSrc
	 * @param imgWidth
	 * @param imgHeight
	 */
	protected void markBinaryEdge(int[] imgSrc, int imgWidth, int imgHeight) {
		
		int pos = 0;
		boolean edgePixel = false;
		
		for (int i=0; i<imgHeight; i++) {
			for (int j=0; j<imgWidth; j++) {
				edgePixel = false;
				pos = i*imgWidth+j;
				if ((i<0) || (i>=imgHeight) || (j<0) || (j>=imgWidth) || (imgSrc[pos]==0)) continue;
				
				// A set pixel counts as an edge if any of its eight neighbours is empty.
				// Neighbours outside the image do not count as empty.
				if (i-1 >= 0 && j-1 >= 0 && imgSrc[pos-imgWidth-1] == 0)
					edgePixel = true;
				
				else if (i-1 >= 0 && imgSrc[pos-imgWidth] == 0)
					edgePixel = true;
				
				else if (i-1 >= 0 && j+1 < imgWidth && imgSrc[pos-imgWidth+1] == 0)
					edgePixel = true;
				
				else if (j-1 >= 0 && imgSrc[pos-1] == 0)
					edgePixel = true;
				
				else if (j+1 < imgWidth && imgSrc[pos+1] == 0)
					edgePixel = true;
				
				else if (i+1 < imgHeight && j-1 >= 0 && imgSrc[pos+imgWidth-1] == 0)
					edgePixel = true;
				
				else if (i+1 < imgHeight && imgSrc[pos+imgWidth] == 0)
					edgePixel = true;
				
				else if (i+1 < imgHeight && j+1 < imgWidth && imgSrc[pos+imgWidth+1] == 0)
					edgePixel = true;
				
				if (edgePixel) {
					// Only the alpha byte is forced to 0xFF, so edge pixels keep their colour but
					// become opaque while interior pixels stay translucent. Marked pixels stay
					// non-zero, so marking in place does not change the neighbour tests of later
					// pixels.
					imgSrc[pos] |= 0xFF000000;
				}
			}
		}
	}
	
	double[] origin = new double[3];
	double[] dir = new double[3];
	double[] coord = new double[3];
	int[] quadrant = new int[3];
	double[] maxT = new double[3];
	double[] candidatePlane = new double[3];
	
	/**
	 * Execute a ray tracing from the point 'orig' in the direction 'd'.  If
	 * any point of the parallelpiped, defined by minB (the minimum corner)
	 * and maxB (the maximum corner), is struck by the ray, "TRUE" is returned
	 * and the struck point is set in c.  Otherwise "FALSE" is returned.
	 */
	protected boolean hitBoundingBox(double[] minB, double[] maxB, Vector3d orig, Vector3d d, Vector3d c) {
		// Only the forward half of the ray counts: a box lying behind the origin (negative
		// parameter) is a miss. An origin already inside the box is a hit at the origin itself.
		final int RIGHT = 0, LEFT = 1, MIDDLE = 2;
		
		boolean inside = true;
		int whichPlane;
		
		dir[0] = d.x; dir[1] = d.y; dir[2] = d.z;
		// origin, dir, coord, quadrant, maxT and candidatePlane are instance scratch arrays. Two
		// calls on the same object must therefore not run at the same time.
		origin[0] = orig.x; origin[1] = orig.y; origin[2] = orig.z;
		
		for (int i = 0; i < 3; i++) {
			if (origin[i] < minB[i]) {
				quadrant[i] = LEFT;
				candidatePlane[i] = minB[i];
				inside = false;
			} else if (origin[i] > maxB[i]) {
				quadrant[i] = RIGHT;
				candidatePlane[i] = maxB[i];
				inside = false;
			} else {
				quadrant[i] = MIDDLE;
			}
		}
		
		//set origin as result coordinate
		if (inside) {
			c.x = origin[0];
			c.y = origin[1];
			c.z = origin[2];
			return true;
		}
		
		//Find distances to candidate planes
		for (int i = 0; i < 3; i++) {
			// Axes where the origin is inside the slab, or where the ray runs parallel to it, get
			// -1 so they can never be chosen as the entry plane.
			if ((quadrant[i] != MIDDLE) && (dir[i] != 0.)) {
				maxT[i] = (candidatePlane[i] - origin[i]) / dir[i];
			} else {
				maxT[i] = -1.;
			}
		}
		
		//Get largest parameter for intersecting plane
		whichPlane = 0;
		for (int i = 1; i < 3; i++) {
			if (maxT[whichPlane] < maxT[i]) {
				whichPlane = i;
			}
		}
		
		//Check final candidate actually inside box
		if (maxT[whichPlane] < 0.) {
			return false;
		}
		// The entry point must lie within the box bounds on the other two axes; otherwise the ray
		// passes beside the box.
		for (int i = 0; i < 3; i++) {
			if (whichPlane != i) {
				coord[i] = origin[i] + maxT[whichPlane] * dir[i];
				if (coord[i] < minB[i] || coord[i] > maxB[i]) {
					return false;
				}
			} else {
				coord[i] = candidatePlane[i];
			}
		}
		
		//Copy final ray position to point
		c.x = coord[0];
		c.y = coord[1];
		c.z = coord[2];
		
		return true;				/* ray hits box */
	} // hitBoundingBox(..)
	
	
	/**
	 * Method for checking if the implant is currently activated
	 * @return Boolean value of activation 
	 */
	@Override
	public boolean activated() {
		return m_Activated;
	}
	
	
	/**
	 * Boolean method for checking if the implant can scale
	 * @return Boolean value for possible scaling
 	 */
	@Override
	public boolean canScale() {
		return m_CanScale;
	}
	
	
	public boolean containsAbutment() {
		return false;
	}
	
	
	@Override
	public boolean isROI3D() {
		return false;
	}
	
}
