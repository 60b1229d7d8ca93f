package torrotor.renderer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

public class RayTracingPanel2 extends JPanel
{
	private Timer 					m_Timer;
	protected short[][] 			m_Data;
	
	private Vector4d				m_COI;
		
	
	private double 					m_ImgPlaneWidth = 110;
	private double 					m_ImgPlaneHeight = 110;
	public int 						m_Threshold = 1250;

	// density data
	private int						m_VoxelSizeX, m_VoxelSizeY, m_VoxelSizeZ;
		
	// cutter plane
	private double 					m_Cutter = 0.0;
	
	// dimensions for the volume data
	private double 					m_MaxRealSize;

	// viewing parameters
	private volatile double			m_Tilt  = 0.0;
	private volatile double			m_Pan = -Math.PI/2.0;

	private int 					m_Sizex, m_Sizexy;
	private double 					m_CenterX, m_CenterY, m_CenterZ;
	private double 					m_ScaleX, m_ScaleY, m_ScaleZ;

	public boolean 					m_FastRendering = false;

	private double 					m_VoxelSize;

	// temporary variables ( avoids memory allocation problems )
	double[] u = new double[2];
	double[] v = new double[2];
	double[] w = new double[2];
	private double [][] m_Vertices;
	private double [][] m_Origin;
	private double [][] m_Dir;
	private double [][] m_Coord;
	private int [][] m_Quadrant;
	private double [][] m_MaxT;
	private double [][] m_CandidatePlane;
	private double [][] m_U;
	private double [][] m_V;
	private double [][] m_W;

	// flags for showing the slices
	protected static boolean m_ShowSagittal = false;
	protected static boolean m_ShowCoronal  = false;
	protected static boolean m_ShowAxial = false;
	protected static boolean m_ShowBoundingBox = false;

	private CubeRenderer m_CubeRenderer;


	private class PanelKeyListener extends KeyAdapter
	{
		/*
		 * The timer is stopped before re-rendering and restarted every time
		 * the UP/DOWN key is hit, before the complete re-rendering of the picture.
		 */
		public void keyPressed( KeyEvent ke ) 
		{
			// Pending render threads finish before threshold or flags change so a frame is not
			// drawn with mixed settings.
			waitThreadsToFinish();
			
			m_Timer.stop();
			
			// Threshold changes redraw in fast mode and restart the timer; slice and box toggles
			// draw at full quality straight away.
			m_FastRendering = true;
			
			// Key codes 38 and 40 are the up and down arrows; 83, 67, 65 and 66 are S, C, A and B.
			if (ke.getKeyCode() == 38)
			{
				// Steps of 50 keep the threshold between 0 and 4095 at most, starting from
				// multiples of 50.
				if (m_Threshold <= 4045) m_Threshold += 50;
				markThreshold();
				repaint();
				m_Timer.restart();
			}
			else if (ke.getKeyCode() == 40)
			{
				if (m_Threshold >= 50) m_Threshold -= 50;
				markThreshold();
				repaint();
				m_Timer.restart();
			}
			else if (ke.getKeyCode() == 83)
			{
				m_FastRendering = false;
				// These flags are static, so toggling them affects every panel instance.
				m_ShowSagittal = !m_ShowSagittal;
				repaint();
			}
			else if (ke.getKeyCode() == 67)
			{
				m_FastRendering = false;
				m_ShowCoronal  = !m_ShowCoronal;
				repaint();
			}
			else if (ke.getKeyCode() == 65)
			{
				m_FastRendering = false;
				m_ShowAxial  = !m_ShowAxial;
				repaint();
			}
			else if (ke.getKeyCode() == 66)
			{
				m_FastRendering = false;
				m_ShowBoundingBox = !m_ShowBoundingBox;
				repaint();
			}
			
		}
	}
			
	// refreshes all the selected controlled shapes so they do not render incorrectly after PAN and ZOOM
	private void refreshControlledShapes()
	{
		if (m_CubeRenderer != null) {
		
			int i;
			Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
			for (i = 0; i < controlledShapes.size(); i++) {
				
				// A failing refresh of one shape is printed and skipped so the remaining selected
				// shapes still refresh.
				if (controlledShapes.get(i) != null && controlledShapes.get(i).isSelected() == true) {
					try {
						controlledShapes.get(i).refresh();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void setSwingControlMode() {
		int i;
		// Unlike refreshControlledShapes, this assumes m_CubeRenderer is set and throws otherwise.
		Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
		for (i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
			}
		}
	}
	
	public void setObjectControlMode() {
		int i;
		Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
		for (i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.OBJECT);
			}
		}
	}
	
	public void setWorldControlMode() {
		int i;
		Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
		for (i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.WORLD);
			}
		}
	}

	public void setCameraControlMode() {
		int i;
		Vector<ControlledShape3D> controlledShapes = m_CubeRenderer.getControlledShapes();
		for (i = 0; i < controlledShapes.size(); i++) {
			if (controlledShapes.get(i) != null) {
				controlledShapes.get(i).setAxisControlMode(ControlledShape3D.AxisControlMode.CAMERA);
			}
		}
	}

	
	/**
	 * Intersects a ray with an axis aligned box.
	 * @param thread index of the per-thread temporary buffers
	 * @param minB minimum corner of the box
	 * @param maxB maximum corner of the box
	 * @param orig ray origin
	 * @param d ray direction
	 * @param c receives the hit point
	 * @return true if the ray hits the box
	 */
	private boolean hitBoundingBox(int thread, double[] minB, double[] maxB, Vector3d orig, Vector3d d, Vector3d c) 
	{
		// Per-thread scratch arrays avoid allocation per ray; each thread index must use its own
		// row or concurrent rays overwrite each other's state.
		double[] origin = m_Origin[thread];
		double[] dir = m_Dir[thread];
		double[] coord = m_Coord[thread];
		boolean inside = true;
		int[] quadrant = m_Quadrant[thread];
		double[] maxT = m_MaxT[thread];
		double[] candidatePlane = m_CandidatePlane[thread];

		dir[0] = d.x;
		dir[1] = d.y;
		dir[2] = d.z;
		
		origin[0] = orig.x;
		origin[1] = orig.y;
		origin[2] = orig.z;
		
		int whichPlane, i;

		/* Find candidate planes */
		for (i = 0; i < 3; i++)
		{
			if (origin[i] < minB[i]) 
			{
				quadrant[i] = 1;
				candidatePlane[i] = minB[i];
				inside = false;
			} 
			else if (origin[i] > maxB[i]) 
			{
				quadrant[i] = 0;
				candidatePlane[i] = maxB[i];
				inside = false;
			} 
			else 
			{
				quadrant[i] = 2;
			}
		}

		/* Ray origin inside bounding box */
		if (inside)
		{
			c.x = origin[0];
			c.y = origin[1];
			c.z = origin[2];

			return true;
		} 

		/* Calculate T distances to candidate planes */
		for (i = 0; i < 3; i++) 
		{
			// Axes where the origin is between the slabs or the ray is parallel get -1, so they
			// never win the largest-distance choice below.
			if (quadrant[i] != 2 && dir[i] != 0d)
			{
				maxT[i] = (candidatePlane[i]-origin[i]) / dir[i];
			}
			else
			{
				maxT[i] = -1d;
			}
		}

		/* Get largest of the maxT's for final choice of intersection */
		whichPlane = 0;

		// The entry point lies on the plane reached last, which is the largest of the candidate
		// distances.
		for (i = 1; i < 3; i++)
		{
			if (maxT[whichPlane] < maxT[i]) 
			{
				whichPlane = i;
			}
		}

		/* Check final candidate actually inside box */
		if (maxT[whichPlane] < 0.0d) 
		{
			return false;
		}

		for (i = 0; i < 3; i++)
		{
			if (whichPlane != i) 
			{
				coord[i] = origin[i] + maxT[whichPlane] * dir[i];

				// The hit on the chosen plane must also lie within the box on the other two axes,
				// or the ray misses.
				if (coord[i] < minB[i] || coord[i] > maxB[i]) 
				{
					return false;
				}
			} 
			else 
			{
				coord[i] = candidatePlane[i];
			}
		}

		/* Ray hits box */
		c.x = coord[0];
		c.y = coord[1];
		c.z = coord[2];
		
		return true;
	}

	/**
	 * Trilinearly interpolates the density value for (dX, dY, dZ) between the eight vertices
	 * of the cube given by minB and maxB:
	 * 
	 *   7----3
	 *  /	 /|
	 * 6----2 1
	 * |	| /
	 * 4----0
	 * 
	 * @param dX
	 * @param dY
	 * @param dZ
	 * @return interpolated density value
	 */
	private double interpolateDensity(int thread, double dX, double dY, double dZ, double[] minB, double[] maxB, double[] vertices) 
	{
		double dValue, u0v0, u0v1, u1v0, u1v1, dR;
		double[] u = m_U[thread];
		double[] v = m_V[thread];
		double[] w = m_W[thread];

		dR = m_VoxelSize;
		// Weights assume the cell edge equals m_VoxelSize in every axis; each pair sums to 1 only
		// when maxB - minB equals that size. A point at the cell centre gives every weight 0.5 and
		// each corner weight 0.125.
		u[0] = (maxB[0] - dX) / dR;
		u[1] = (dX - minB[0]) / dR;
		v[0] = (maxB[1] - dY) / dR;
		v[1] = (dY - minB[1]) / dR;
		w[0] = (maxB[2] - dZ) / dR;
		w[1] = (dZ - minB[2]) / dR;

		dValue = 0d;

		u0v0 = u[0] * v[0];
		u0v1 = u[0] * v[1];
		u1v0 = u[1] * v[0];
		u1v1 = u[1] * v[1];

		dValue += u0v0 * w[0] * vertices[0];
		dValue += u0v0 * w[1] * vertices[1];

		dValue += u0v1 * w[0] * vertices[2];
		dValue += u0v1 * w[1] * vertices[3];

		dValue += u1v0 * w[0] * vertices[4];
		dValue += u1v0 * w[1] * vertices[5];

		dValue += u1v1 * w[0] * vertices[6];
		dValue += u1v1 * w[1] * vertices[7];

		return dValue;

	}
	private double getDensity3(int thread, double dX, double dY, double dZ)
	{
		int x0p, y0p, z0p ,offsetZ0, offsetY0;
		double offsetx = m_CenterX;
		double offsety = m_CenterY;
		double offsetz = m_CenterZ;		

		x0p = (int) (dX * m_ScaleX + offsetx);

		y0p = (int) (dY * m_ScaleY + offsety);

		z0p = (int) (dZ * m_ScaleZ + offsetz);

		// Out-of-volume samples read as density 0, unlike interpolateDensity3 which returns -1.
		if (x0p < 0 || x0p >= m_VoxelSizeX || y0p < 0 || y0p >= m_VoxelSizeY || z0p < 0 || z0p >= m_VoxelSizeZ) 
		{
			return (0);
		}

		// recalc the position according to the size of the image, 
		// then take the volume data from the right position		
		z0p = m_VoxelSizeZ - 1 - z0p;

		offsetZ0 = m_Sizexy * z0p;
		offsetY0 = m_Sizex  * y0p;
		
		return (double)m_Data[z0p][offsetY0 + x0p];			
		
	}
	
	private double interpolateDensity3(int thread, double dX, double dY, double dZ) 
	{
		int x0p, x1p, y0p, y1p, z0p, z1p ,offsetZ0, offsetZ1, offsetY0, offsetY1;
		double x0, x1, y0, y1, z0, z1, dR;
		double offsetx = m_CenterX;
		double offsety = m_CenterY;
		double offsetz = m_CenterZ; 		

		x0p = (int) (dX * m_ScaleX + offsetx);
		x1p = x0p + 1;

		y0p = (int) (dY * m_ScaleY + offsety);
		y1p = y0p + 1;

		z0p = (int) (dZ * m_ScaleZ + offsetz);
		z1p = z0p + 1;

		// Both the cell corner and its +1 neighbour must be inside the volume, so cells on the
		// last row, column or slice return -1 rather than an interpolated value.
		if (x0p < 0 || x1p >= m_VoxelSizeX || y0p < 0 || y1p >= m_VoxelSizeY ||z0p < 0 || z1p >= m_VoxelSizeZ) 
		{
			return (-1);
		}

		x0 = (x0p - offsetx) / m_ScaleX;
		x1 = x0 + m_VoxelSize;

		y0 = (y0p - offsety) / m_ScaleY;
		y1 = y0 + m_VoxelSize;

		z0 = (z0p - offsetz) / m_ScaleZ;
		z1 = z0 + m_VoxelSize;


		// recalc the position according to the size of the image, 
		// then take the volume data from the right position		
		z0p = m_VoxelSizeZ - 1 - z0p;

		offsetZ0 = m_Sizexy * z0p;
		offsetZ1 = offsetZ0 - m_Sizexy;
		offsetY0 = m_Sizex  * y0p;
		offsetY1 = m_Sizex  + offsetY0;

		double[] vertices = m_Vertices[thread];

		vertices[0] = (double)m_Data[z0p][offsetY0 + x0p];
		// The upper z neighbour lives in slice z0p - 1 because of the reversed z order; the bounds
		// check on z1p keeps z0p at 1 or more here.
		vertices[1] = (double)m_Data[z0p - 1][offsetY0 + x0p];
		vertices[2] = (double)m_Data[z0p][offsetY1 + x0p];
		vertices[3] = (double)m_Data[z0p - 1][offsetY1 + x0p];
		vertices[4] = (double)m_Data[z0p][offsetY0 + x1p];
		vertices[5] = (double)m_Data[z0p - 1][offsetY0 + x1p];
		vertices[6] = (double)m_Data[z0p][offsetY1 + x1p]  ;
		vertices[7] = (double)m_Data[z0p - 1][offsetY1 + x1p];

		double dXd = dX - x0;
		double dYd = dY - y0;
		double dZd = dZ - z0;

		double[] u = m_U[thread];
		double[] v = m_V[thread];
		double[] w = m_W[thread];

		dR = m_VoxelSize;

		u[0] = (x1 - dX) / dR;
		u[1] = (dXd ) / dR;

		v[0] = (y1 - dY) / dR;
		v[1] = (dYd) / dR;

		w[0] = (z1 - dZ) / dR;
		w[1] = (dZd ) / dR;

		double dValue = 0.0;

		dValue += u[0] * v[0] * w[0] * vertices[0];
		dValue += u[0] * v[0] * w[1] * vertices[1];

		dValue += u[0] * v[1] * w[0] * vertices[2];
		dValue += u[0] * v[1] * w[1] * vertices[3];

		dValue += u[1] * v[0] * w[0] * vertices[4];
		dValue += u[1] * v[0] * w[1] * vertices[5];

		dValue += u[1] * v[1] * w[0] * vertices[6];
		dValue += u[1] * v[1] * w[1] * vertices[7];

		return dValue; 
	}

	private double interpolatePosition(int thread, Vector3d p, Vector3d d, int m_x0, int m_y0, int m_z0, double [] minB, double [] maxB, 
			Vector3d T0, Vector3d T1, boolean force)
	{
		double dX = 0.0d, dY = 0.0d, dZ = 0.0d, pin, pout, t, t0, t1, pt;
		int threshold = m_Threshold;
		int m_x1 = m_x0 + 1;

		// recalc the position according to the size of the image, 
		// then take the volume data from the right position		
		int z0p = m_VoxelSizeZ - 1 - m_z0;
		int offsetZ0 = m_Sizexy * z0p;
		int offsetZ1 = offsetZ0 - m_Sizexy;
		int offsetY0 = m_Sizex  * m_y0;
		int offsetY1 = m_Sizex  + offsetY0;

		double[] vertices = m_Vertices[thread];

		//              0 -> 4
		vertices[0] = (double)m_Data[z0p][offsetY0 + m_x0];
		vertices[4] = (double)m_Data[z0p][offsetY0 + m_x1];
		//              1 -> 5
		vertices[1] = (double)m_Data[z0p - 1][offsetY0 + m_x0];
		vertices[5] = (double)m_Data[z0p - 1][offsetY0 + m_x1];
		//              2 -> 6
		vertices[2] = (double)m_Data[z0p][offsetY1 + m_x0];
		vertices[6] = (double)m_Data[z0p][offsetY1 + m_x1]  ;
		//              3 -> 7
		vertices[3] = (double)m_Data[z0p - 1][offsetY1 + m_x0];
		vertices[7] = (double)m_Data[z0p - 1][offsetY1 + m_x1];

		// Densities at the entry and exit points are interpolated from the same eight corners, so
		// T0 and T1 must lie in the cell bounded by minB and maxB.
		pin  = interpolateDensity(thread, T0.x,T0.y, T0.z, minB, maxB, vertices);
		pout = interpolateDensity(thread, T1.x,T1.y,T1.z, minB, maxB, vertices);

		dX = T0.x - p.x;
		dY = T0.y - p.y;
		dZ = T0.z - p.z;
		t0 = (double)Math.sqrt(dX*dX+dY*dY+dZ*dZ);

		dX = T1.x - p.x;
		dY = T1.y - p.y;
		dZ = T1.z - p.z;
		t1 = (double)Math.sqrt(dX*dX+dY*dY+dZ*dZ);

		// When both ends lie on the same side of the threshold the linear formula extrapolates; if
		// pin equals pout it divides by zero and yields infinity or NaN.
		if ((pin - threshold <= 0) && (pout - threshold <= 0) || (pin - threshold > 0) && (pout - threshold > 0))
		{
			return(t0+(t1-t0)*((threshold - pin)/(pout - pin)));

		}
		else 			
		{ 
			// bisection between the entry and exit points
			for (int i = 0; i < 2; i++)
			{
				t = t0+(t1-t0)*((threshold - pin)/(pout - pin));

				dX = p.x + t*d.x;
				dY = p.y + t*d.y;
				dZ = p.z + t*d.z;

				pt = interpolateDensity(thread, dX,dY,dZ,minB, maxB, vertices);

				if ((pt - threshold <= 0) && (pin - threshold <= 0) || (pt - threshold > 0) && (pin - threshold > 0))
				{
					t0 = t;
					pin = pt;
				} 
				else 
				{
					t1 = t;
					pout = pt;
				}
			}
			return(t0+(t1-t0)*((threshold - pin)/(pout - pin)));
		}
	}

	/**
	 * Intersects a ray with a triangle.
	 * @param orig ray origin
	 * @param dir ray direction
	 * @param vert0 first triangle vertex
	 * @param vert1 second triangle vertex
	 * @param vert2 third triangle vertex
	 * @param t receives the distance along the ray in t[0]
	 * @return true if the ray hits the triangle
	 */
	private boolean rayTriangleIntersect(Vector3d orig, Vector3d dir, Vector3d vert0,
			Vector3d vert1, Vector3d vert2, double[] t)
	{
		double epsilon = 0.000001d;

		Vector3d edge1 = new Vector3d();
		Vector3d edge2 = new Vector3d();
		Vector3d tvec = new Vector3d();
		Vector3d pvec = new Vector3d();
		Vector3d qvec = new Vector3d();

		/* find vectors for two edges sharing vert0 */
		edge1.sub(vert1, vert0);
		edge2.sub(vert2, vert0);

		/* begin calculating determinant - also used to calculate U parameter */
		pvec.cross(dir, edge2);

		/* if determinant is near zero, ray lies in plane of triangle */
		double det = edge1.dot(pvec);

		// A determinant near zero means the ray is parallel to the triangle plane; the epsilon
		// also avoids dividing by a tiny value below.
		if (det > -epsilon && det < epsilon)
		{
			return false;
		}

		double inv_det = 1.0d / det;

		/* calculate distance from vert0 to ray origin */
		tvec.sub(orig, vert0);

		/* calculate U parameter and test bound */
		double u = tvec.dot(pvec) * inv_det;

		if (u < 0.0d || u > 1.0d)
		{
			return false;
		}

		/* prepare to test V parameter */
		qvec.cross(tvec,edge1);

		/* calculate V parameter and test bound */
		double v = dir.dot(qvec) * inv_det;

		if (v < 0.0d || u + v > 1.0d)
		{
			return false;
		}

		/* calculate t */
		t[0] = edge2.dot(qvec) * inv_det;

		return true;
	}

	/**
	 * sets the desired pan to be used for rotating the volume along the Y axis
	 * @param panInRads the desired panning angle in radians
	 */
	public void setPan(double panInRads)
	{
		m_Pan = panInRads;
	}
	
	/**
	 * gets the current pan value in radians for rotating the volume along the Y axis
	 * @return panInRads the current panning angle in radians
	 */
	public double getPan()
	{
		return m_Pan;
	}
	
	/**
	 * sets the desired tilt vector in radians
	 * @param tiltInRads the desired tilt angle to the xz-plane in radians 
	 */
	public void setTilt(double tiltInRads)
	{
		m_Tilt = tiltInRads;
	}
	
	/**
	 * gets the current tilt vector in radians
 	 * @return the current tilt angle to the xz-plane in radians 
	 */
	public double getTilt()
	{
		return m_Tilt;
	}
	
	/**
	 * sets the desired cutter plane distance 
	 * @param distance the desired cutter plane distance 
	 */
	public void setCutterPlaneDist(double distance)
	{
		m_Cutter = distance;
	}

	/**
	 * gets the current cutter plane distance 
 	 * @return the current cutter plane distance 
	 */
	public double getCutterPlaneDist()
	{
		return m_Cutter;
	}

	/**
	 * sets the desired center of interest (center of rotation)
	 * @param COI the desired center of interest in Cartesian World Coordinates relative to a cube with edgelengths 1.0
	 */
	public void setCOI(Vector3d COI)
	{
		// do nothing if the center of interest has not been initialized yet
		if (m_COI == null)
		{
			return;
		}
		
		// negate and scale from relative to absolute Cartesian World Coordinates 
		m_COI.x = -COI.x * m_MaxRealSize;
		m_COI.y = -COI.y * m_MaxRealSize;
		m_COI.z = -COI.z * m_MaxRealSize;
	}

	public Vector3d getCOI()
	{
		// return relative Cartesian Coordinates (edgelength 1.0)
		return new Vector3d(-m_COI.x / m_MaxRealSize, -m_COI.y / m_MaxRealSize, -m_COI.z / m_MaxRealSize);
	}

	public void setZoom(double zoom)
	{
		// Zoom 1 makes the image plane 1.75 times the largest volume extent; getZoom divides by
		// the same factor.
		m_ImgPlaneWidth = zoom * m_MaxRealSize * 1.75;
		m_ImgPlaneHeight = zoom * m_MaxRealSize * 1.75;
	}

	public double getZoom()
	{
		return m_ImgPlaneWidth/( m_MaxRealSize * 1.75);
	}

	static int allframes = 0;
	static int curframe = 0;
	static float framespersec = 0.0F;
}
