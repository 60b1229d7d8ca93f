package obrevex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Utility class for resampling a point cloud
 **/
public class PointCloudMesher {

	private int MAGIC = 100;
	
	private ArrayList<ArrayList<Point3d>> m_UnfilteredMesh;
	private Point3d[] m_Mesh;
	
	private LinkedList m_Clouds = new LinkedList();
	private int[] m_Count;
	private int m_Rows;
	private int m_Columns;

	private double minayx=Double.MAX_VALUE;
	private double maxayx=-Double.MAX_VALUE;
	private double minayz=Double.MAX_VALUE;
	private double maxayz=-Double.MAX_VALUE;
	
	private DistanceComparator m_DistanceComparator = new DistanceComparator();

	private double m_ScaleForMilliMeters;
	
	// Horizontal offset added to the x coordinates before resampling.
	private double m_Offset = 0.0;
	
	private Point3d m_MinPoint = null;
	private Point3d m_MaxPoint = null;
	private Point3d m_COGPoint = new Point3d();
	
	/**
	 * Constructor.
	 *
	 * @param rws the vertical size of the mesh to be created.
	 * @param cls the horizontal size of the mesh to be created.
	 **/
	public PointCloudMesher(int rws,int cls,double scaleForMilliMeters) {
		m_Rows = rws;
		m_Columns = cls;
		m_ScaleForMilliMeters = scaleForMilliMeters;
		m_UnfilteredMesh = new ArrayList();
		for (int i=0;i<m_Rows*m_Columns;i++) {
			m_UnfilteredMesh.add(new ArrayList());
		}	
		m_Mesh = new Point3d[m_Rows*m_Columns];
		m_Count = new int[m_Rows*m_Columns];
	}

	/**
	 * Add a new cloud of points to be meshed.
	 *
	 * @param mesh a cloud of points of a surface.
	 **/
	public void resample(Point3d[] mesh) {
		
		m_Clouds.add(mesh);
	
	}
	
	/**
	 * Determine the angular bounds of the point cloud, assuming the vertical axis is the x-axis
	 * and the depth-axis is the y-axis. <br>
	 * There is an x-offset factor included in the algorithm.
	 *
	 **/
	public void checkSize(Point3d[] mesh) {
	
		for (int i=0;i<mesh.length;i++) {
			Point3d t = mesh[i];
			if (t != null) {
				// The horizontal angle uses the current m_Offset, so any offset change must come
				// before checkSize and resample2 or the bins will not match the bounds.
				double ayx=Math.atan2(t.x+m_Offset,t.y);
				
				double cos=Math.cos(ayx);
				double sin=Math.sin(ayx);
				
				double x = cos*(t.x+m_Offset)- sin*t.y;
				double y = sin*(t.x+m_Offset)+ cos*t.y;
				double z = t.z;
				// Elevation is measured from a point MAGIC units along the depth axis in the
				// rotated frame, not from the origin.
				double ayz=Math.atan2(z,MAGIC-y);
				if (ayx < minayx) {
					minayx = ayx;
					m_MinPoint = t;
				}
				if (ayx > maxayx) {
					maxayx = ayx;
					m_MaxPoint = t;
				}
				minayz = Math.min(minayz,ayz);
				maxayz = Math.max(maxayz,ayz);
			}
		}
	}
	
	public double getMinAngle() {
		return minayx;
	}
	public double getMaxAngle() {
		return maxayx;
	}
	
	/**
	 * Calculate the x-offset of the chin to make sure that the axis of the face
	 * will be inline with the (new) origo.
	 */
	private void calcHorOffsetByEqualizingAngles() {
		
		double minAngle = Math.toDegrees(minayx);
		double maxAngle = Math.toDegrees(maxayx);
		int angleThreshold= 10; 
		if (m_MinPoint!=null && 
			m_MaxPoint!=null && 
			minAngle<-90 && 
			maxAngle>90 &&
			Math.abs(maxAngle+minAngle)>angleThreshold) {
			double a1 = Math.abs(m_MinPoint.y);
			double a2 = Math.abs(m_MaxPoint.y);
			double L = m_MaxPoint.x - m_MinPoint.x;
			// The offset is computed from the depths and the x spread of the two extreme-angle
			// points, and only when the cloud wraps past plus and minus 90 degrees and is lopsided
			// by more than 10 degrees.
			m_Offset = L*a1*a2/(a1*(a1+a2))-m_MaxPoint.x;
			System.out.println("offset = "+m_Offset);
		}
	}
		
	private void calcHorOffsetUsingCOG(Point3d cogPoint) {
		
		double minAngle = Math.toDegrees(minayx);
		double maxAngle = Math.toDegrees(maxayx);
		int angleThreshold=10; 
		if (minAngle<-90 && 
			maxAngle>90 &&
			Math.abs(maxAngle+minAngle)>angleThreshold) {
			
			m_Offset = -cogPoint.x;
			System.out.println("offset = "+m_Offset);
		}	
	}
	
	/**
	 * Add a point cloud to the mesh and resample it. <br>
	 * If there are several pixels in the corresponding bins all of the 
	 * points are added to the corresponding bin to make the output more
	 * smooth later.
	 *
	 **/
	public void resample2(Point3d[] mesh) {	
		for (int i=0;i<mesh.length;i++) {
			Point3d t = mesh[i];
			if (t != null) {
				double ayx=Math.atan2(t.x+m_Offset,t.y);
				double cos=Math.cos(ayx);
				double sin=Math.sin(ayx);
				double x = cos*(t.x+m_Offset)- sin*t.y;
				double y = sin*(t.x+m_Offset)+ cos*t.y;
				double z = t.z;
				double ayz=Math.atan2(z,MAGIC-y);
				// Column and row fractions come from the bounds found by checkSize; a point
				// exactly at the maximum angle gives 1.0 and is dropped by the range test below,
				// and if all angles are equal the division yields NaN, which also fails it.
				double cv = (ayx-minayx)/(maxayx-minayx);
				double rv = (ayz-minayz)/(maxayz-minayz);
				
				if (rv >= 0  && rv < 1 
				    && 
					cv >= 0  && cv < 1) {
					// The index is flipped so the largest angle lands in row 0 and column 0; with
					// 100 rows, rv 0.25 gives row 100-1-25 = 74.
					int irv = m_Rows-1-(int)(m_Rows*rv);
					int icv = m_Columns-1-(int)(m_Columns*cv);
					int idx= irv*m_Columns+icv;
					
					ArrayList list = (ArrayList)m_UnfilteredMesh.get(idx);
					list.add(t);
				}
			}
		}
	}
	
	/**
	 * Smooth the mesh by averaging each point with the original mesh and
	 * with its close neighbours.
	 */
	public Point3d[] resample3(Point3d[] mesh,Point3d[] origMesh) {
		Point3d[] resultMesh = new Point3d[mesh.length];
		for (int r=0;r<m_Rows;r++) {
			for (int c=0;c<m_Columns;c++) {
				int idx = r*m_Columns+c;
				if (mesh[idx] != null) {
					
					resultMesh[idx]=new Point3d(mesh[idx]);
					
					// Only cells with a full row above and below are smoothed; cells in the first
					// and last row are copied unchanged, and a cell in the first or last column
					// has no neighbour on that side, as the row does not wrap to the next row.
					if (idx>=1 && idx<=mesh.length-1 && 
						idx-m_Columns >= 0 && idx+m_Columns <= m_Rows*m_Columns-1) 
					{
						Point3d DP;
						int pointCount=0;
						double len=0;
						double distanceThreshold= 1500/m_ScaleForMilliMeters;
						double squaredDistanceThreshold = distanceThreshold*distanceThreshold;
						
						// resultMesh[idx] starts as a copy of mesh[idx]; adding mesh[idx] and the
						// original point makes three samples, counted by the three increments.
						resultMesh[idx].add(mesh[idx]);
						resultMesh[idx].add(origMesh[idx]);
						pointCount++;
						pointCount++;
						pointCount++;
						
						if (c>0 && mesh[idx-1] != null) {
							DP = new Point3d(mesh[idx-1]);
							len = DP.distanceSquared(mesh[idx]);
							if (Math.abs(len)<squaredDistanceThreshold) {
								resultMesh[idx].add(mesh[idx-1]);
								pointCount++;
							}
						}
						if (c<m_Columns-1 && mesh[idx+1] != null) {
							DP = new Point3d(mesh[idx+1]);
							len = DP.distanceSquared(mesh[idx]);
							if (Math.abs(len)<squaredDistanceThreshold) {
								resultMesh[idx].add(mesh[idx+1]);
								pointCount++;
							}
						}
						if (mesh[idx-m_Columns] != null) {
							DP = new Point3d(mesh[idx-m_Columns]);
							len = DP.distanceSquared(mesh[idx]);
							if (Math.abs(len)<squaredDistanceThreshold) {
								resultMesh[idx].add(mesh[idx-m_Columns]);
								pointCount++;
							}
						}
						if (mesh[idx+m_Columns] != null) {
							DP = new Point3d(mesh[idx+m_Columns]);
							len = DP.distanceSquared(mesh[idx]);
							if (Math.abs(len)<squaredDistanceThreshold) {
								resultMesh[idx].add(mesh[idx+m_Columns]);
								pointCount++;
							}
						}
						
						// Only the copy is changed, so later cells read this neighbour from mesh
						// unsmoothed.
						resultMesh[idx].scale(1.0/pointCount);
					}
				}
			}
		}		
		return resultMesh;
	}
	
	
	/**
	 * Comparator class for sorting points based on their distance from the origo.
	 **/
	private class DistanceComparator implements Comparator
	{
		/**
		 * Point of origo.
		 **/
		public final Point3d m_Origo = new Point3d();
		
		/**
		 * Method implementing the comparison.
		 **/
		public int compare(Object o1, Object o2)  
		{
			double len1,len2;
			
			Point3d p1 = (Point3d)o1;
			Point3d p2 = (Point3d)o2;
			
			len1 = p1.distanceSquared(m_Origo);
			len2 = p2.distanceSquared(m_Origo);
						
			// Distances within 0.000001 count as equal; larger distances sort first, so the list
			// is ordered far to near from the origin.
			if (Math.abs(len1-len2)<0.000001)
				return 0;
			else if (len1 < len2)
				return 1;
			else
				return -1;
		}
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}
	
	/**
	 * Reduce every bin to the sum of its points close to the median point,
	 * storing the number of summed points in m_Count.
	 **/
	public Point3d[] medianFilterMesh(ArrayList<ArrayList<Point3d>> unfilteredMesh) {

		double medianThreshold = 15.0/m_ScaleForMilliMeters;
		double medianThresholdSquared = medianThreshold*medianThreshold;
		
		for (int i=0;i<unfilteredMesh.size();i++) {

			// Bins with more than three points keep the median-distance point plus every point
			// within the median threshold of it; smaller bins keep all their points.
			if (((ArrayList)unfilteredMesh.get(i)).size()>3) {
				Collections.sort(((ArrayList)unfilteredMesh.get(i)),m_DistanceComparator);
				int middleIndex   = ((ArrayList)unfilteredMesh.get(i)).size()/2;
				Point3d middlePoint	= (Point3d)((ArrayList)unfilteredMesh.get(i)).get(middleIndex);
				// m_Mesh holds sums here, not averages; getMesh divides by m_Count afterwards.
				m_Mesh[i] = new Point3d(middlePoint);
				m_Count[i] = 1;
				
				for (int j=0;j<((ArrayList)unfilteredMesh.get(i)).size();j++) {
					if (j!=middleIndex && 
						((Point3d)((ArrayList)unfilteredMesh.get(i)).get(j)).distanceSquared(middlePoint)<medianThresholdSquared) 
					{
						m_Mesh[i].add((Point3d)((ArrayList)unfilteredMesh.get(i)).get(j));
						m_Count[i]++;
					}
				}
			
			} else if (((ArrayList)unfilteredMesh.get(i)).size()>0) {

				// A copy of the first stored point becomes the running sum, so the add calls below
				// leave the points of the unfiltered bin and of the caller's cloud unchanged.
				m_Mesh[i] = new Point3d((Point3d)((ArrayList)unfilteredMesh.get(i)).get(0));
				m_Count[i] = 1;
				Point3d t = new Point3d((Point3d)((ArrayList)unfilteredMesh.get(i)).get(0));
				for (int j=1;j<((ArrayList)unfilteredMesh.get(i)).size();j++) {
					m_Mesh[i].add((Point3d)((ArrayList)unfilteredMesh.get(i)).get(j));
					m_Count[i]++;
				}
			} else {
				m_Mesh[i] = null;
				m_Count[i] = 0;
			}
		}
		return m_Mesh;
	}
	
	
	/**
	 * Interpolate short gaps of the mesh, first along the rows and then along the columns.
	 */
	private void fillGaps() {
		
		boolean[] gapMap = new boolean[m_Mesh.length];
		
		for (int i=0;i<gapMap.length;i++) {
			gapMap[i] = (m_Mesh[i] == null);
		}
		
		for (int r=0;r<m_Rows;r++) {
			int gapStart=-1;
			boolean inGap=true;
			Point3d P=null;
			for (int c=0;c<m_Columns;c++) {
				
				int idx = r*m_Columns+c;
				
				if (gapMap[idx]!=inGap) {
					inGap = !inGap;
					if (inGap) {
						gapStart=c;
					} else {
						if (gapStart>=0) {
							Vector3d D = new Vector3d(m_Mesh[idx]);
							
							Point3d DP = new Point3d(m_Mesh[idx]);
							double len = DP.distanceSquared(P); 
							
							double distanceThreshold=50/m_ScaleForMilliMeters;
							double squaredDistanceThreshold=distanceThreshold*distanceThreshold;
							// Gaps are filled only when the two endpoints are closer than 50 mm
							// and the gap spans at most a tenth of the row; a leading gap is never
							// filled because gapStart stays -1.
							if (Math.abs(len)>squaredDistanceThreshold || 
								c-gapStart > m_Columns/10) 
							{
								P = m_Mesh[idx];
								continue;
							}
							D.sub(P);
							for (int i=gapStart;i<c;i++) {
								Point3d T = new Point3d(D);
								
								// Samples sit at the centres of the gap cells; a gap of 4 cells
								// uses fractions 0.125, 0.375, 0.625 and 0.875.
								T.scale((i-gapStart+0.5)/(c-gapStart));
								T.add(P);
								int idx2 = r*m_Columns+i;
								
								if (m_Mesh[idx2]==null) {
									m_Mesh[idx2] = T;
								} else {
									m_Mesh[idx2].add(T);
									m_Mesh[idx2].scale(0.5);
								}
							}
						}
					}
				}
							
				if (!gapMap[idx]) {
					P = m_Mesh[idx];
				}
			}
		}
	
		// The gap map is rebuilt so the column pass treats cells filled by the row pass as known.
		for (int i=0;i<gapMap.length;i++) {
			gapMap[i] = (m_Mesh[i] == null);
		}
		
		for (int c=0;c<m_Columns;c++) {
			int gapStart=-1;
			boolean inGap=true;
			Point3d P=null;
			for (int r=0;r<m_Rows;r++) {
				
				int idx = r*m_Columns+c;
				
				if (gapMap[idx]!=inGap) {
					inGap = !inGap;
					
					if (inGap) {
						gapStart=r;
					} else {
						if (gapStart>=0) {
							Vector3d D = new Vector3d(m_Mesh[idx]);

							Point3d DP = new Point3d(m_Mesh[idx]);
							double len = DP.distanceSquared(P); 
							
							double distanceThreshold=50/m_ScaleForMilliMeters;
							double squaredDistanceThreshold=distanceThreshold*distanceThreshold;
							if (Math.abs(len)>squaredDistanceThreshold || 
								r-gapStart > m_Rows/10) 
							{
								P = m_Mesh[idx];
								continue;
							}
							D.sub(P);
							for (int i=gapStart;i<r;i++) {
								Point3d T = new Point3d(D);
								
								T.scale((i-gapStart+0.5)/(r-gapStart));
								
								T.add(P);
								
								int idx2 = i*m_Columns+c;
								if (m_Mesh[idx2]==null) {
									m_Mesh[idx2] = T;
								} else {
									m_Mesh[idx2].add(T);
									m_Mesh[idx2].scale(0.5);
								}
							}	
						}
					}
				}			
							
				if (!gapMap[idx]) {
					P = m_Mesh[idx];
				}
			}
		}

	}
	
	/**
	 * Remove points which are too far from the previous point, first along
	 * the columns and then along the rows.
	 */
	private void removeTooLargeTriangles() {
		
		// lastP is reset for each column and each row, so the first point of a line is never
		// compared with the last point of the previous line.
		Point3d lastP=null;
		
		for (int c=0;c<m_Columns;c++) {
			lastP=null;
			for (int r=0;r<m_Rows;r++) {
				
				int idx = r*m_Columns+c;
				
				if (m_Mesh[idx]!=null) {
					if (lastP!=null ){
						Point3d DP = new Point3d(m_Mesh[idx]);
						double len = DP.distanceSquared(lastP); 
						
						double distanceThreshold=20/m_ScaleForMilliMeters;
						// The squared distance is compared with the squared threshold, and after
						// a removal lastP is cleared so the next point is always kept as a new
						// start.
						if (Math.abs(len)>distanceThreshold*distanceThreshold){
							m_Mesh[idx] = null;
							lastP = null;
							continue;
						}
					}
					lastP = new Point3d(m_Mesh[idx]);
				}
			}
		}				
		
		lastP=null;
		
		for (int r=0;r<m_Rows;r++) {
			lastP=null;
			for (int c=0;c<m_Columns;c++) {
				
				int idx = r*m_Columns+c;
				
				if (m_Mesh[idx]!=null) {
					if (lastP!=null ){
						Point3d DP = new Point3d(m_Mesh[idx]);
						double len = DP.distanceSquared(lastP); 
						
						double distanceThreshold=20/m_ScaleForMilliMeters;
						if (Math.abs(len)>distanceThreshold*distanceThreshold){
							m_Mesh[idx] = null;
							lastP = null;
							continue;
						}
					}
					lastP = new Point3d(m_Mesh[idx]);
				}
			}
		}	
	}

	/**
	 * Resample all added point clouds to a grid with the size specified
	 * during construction, filter it and return it.
	 *
	 * @param nFiltrations number of smoothing passes.
	 * @return a matrix with the same number of rows and columns as specified 
	 * during construction with the points resampled.
	 *
	 **/
	public Point3d[] getMesh(int nFiltrations) {
	
		Iterator iter;
		
		iter = m_Clouds.iterator();
		while (iter.hasNext()) {
			checkSize((Point3d[])iter.next());
		}

		iter = m_Clouds.iterator();
		while (iter.hasNext()) {
			resample2((Point3d[])iter.next());			
		}

		// The order matters: bounds from every cloud must be known before any cloud is binned, and
		// the sums must be averaged before distance filtering.
		m_Mesh = medianFilterMesh(m_UnfilteredMesh);
		
		for (int i=0;i<m_Mesh.length;i++) {
			if (m_Count[i]>0) {
				m_Mesh[i].scale((double)1/m_Count[i]);
			}
		}

		removeTooLargeTriangles();
		fillGaps();
		
		// origMesh is the same array as m_Mesh; resample3 returns new points, so the smoothing
		// passes leave the original points unchanged.
		Point3d[] origMesh = m_Mesh;
		for (int i=0;i<nFiltrations;i++) {			
			m_Mesh = resample3(m_Mesh,origMesh);
		}
		
		removeTooLargeTriangles();
		
		return m_Mesh;
	}
	
}
