package torrotor.surfacescan;

import com.harium.storage.kdtree.KDTree;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Computes a signed deviation from each point of mesh A to the nearest triangle of grid mesh B,
 * and maps those deviations to colors through a shared 256-entry lookup table.
 */
public class SurfaceDeviationCalculator {
	
	//kd-tree of mesh B, using X,Y,Z coordinates as key
	//and index of point in mesh array as object.
	//The nearest point in the kd-Tree for a point p of mesh A
	//is probably not the closest point. But we calculate an outline
	//of points in B around the nearest point and give that outline several
	//tests to find the closest point.
	KDTree<Integer> m_KDTreeA;
	KDTree<Integer> m_KDTreeB;
	
	//the two meshes. A point to triangle distance is calculated from
	//each point of A to a triangle of B. 
	Point3d[] m_A;
	Point3d[] m_B;
	
	int m_DimX_B = 0;
	int m_DimY_B = 0;
	int m_DimX_A = 0;
	int m_DimY_A = 0;
	
	//in calculateDistanceArray() and findClosestPoint(), which is
	//called for every point in the A-mesh, we need lots of small 
	//variables. If we always create them at the start of the routine 
	//and destroy them at the end, we will be getting new/garbage()
	//at the same speed as the CPU processes instructions.
	//So keep the variables as instance members.
	private int m_IndexOfClosestInB[] = null;
	private double m_DistanceArray[] = null;
	
	//the deviation colors
	static Color3f[] m_PseudoLUT = null;
	
	Vector3d m_Diff = null;
	Vector3d m_Edge0 = null;
	Vector3d m_Edge1 = null;
	Vector3d m_CrossVec = null;
	Vector3d m_V0Vec = null;
	Vector3d m_PointVec = null;
	
	Vector3f m_Normals[] = null;
	
	static{
		m_PseudoLUT = new Color3f[256];	
		Color[] colors = {
			new Color(0.35f,0,0),
			new Color(1,0,0),
			new Color(1,1,0.4f),
			new Color(0,1,0),
			new Color(0.2f,1,1),
			new Color(0,0,1),
			new Color(0,0,0.35f)
		};
		//These points must be ordered by x-coord.
		Point2D[] points = {
			new Point2D.Double(0, 10),
			new Point2D.Double(0.1666, 10),
			new Point2D.Double(0.3333, 10),
			new Point2D.Double(0.5, 10),
			new Point2D.Double(0.6666, 10),
			new Point2D.Double(0.8333, 10),
			new Point2D.Double(1, 10)
		};
		calculatePseudoLUT(m_PseudoLUT, points, colors);
	}
	
	
	/********
	SurfaceDeviationCalculator
	 @param normals for mesh a
	 @param a
	 @param b
	 @param DimX_B dimension of surface b
	 @param DimY_B
	********/
	public SurfaceDeviationCalculator( Vector3f[] normals, 
									   Point3d[]  a, 
									   Point3d[]  b, 
									   int    DimX_B,
									   int    DimY_B,
									   int    DimX_A,
									   int    DimY_A){
		m_Normals = normals;
		m_A = a;
		m_B = b;
		m_DimX_B = DimX_B;
		m_DimY_B = DimY_B;
		m_DimX_A = DimX_A;
		m_DimY_A = DimY_A;
		
		// Both arrays are indexed like m_A, so entry i always belongs to point m_A[i].
		m_IndexOfClosestInB = new int[m_A.length];
		m_DistanceArray = new double[m_A.length];
		
		m_Diff = new Vector3d();
		m_Edge0 = new Vector3d();
		m_Edge1 = new Vector3d();
		m_CrossVec = new Vector3d();
		m_V0Vec = new Vector3d();
		m_PointVec = new Vector3d();
		
		//Build KDTree from all points of mesh B
		//An outline around the closest point of m_KDTreeB is
	 	//always included in the list of closest points used to 
	 	//calculate the distance from a point to a triangle of
	 	//mesh B.
		createKDTree(m_B, "B");
		
		//find the minimum distance to mesh B for each point in m_A
		//and write the result in m_DistanceArray
		calculateDistanceArray();
		
		//Build KDTree from all points of mesh A
		createKDTree(m_A, "A");
	}
	
	
	/**
	 * After this call the instance holds no meshes or scratch vectors, so every other instance
	 * method will fail on it.
	 */
	public void cleanUp(){
		//release the big data-objects
		m_KDTreeA = null;
		m_KDTreeB = null;
		m_A = null;
		m_B = null;
		m_DistanceArray = null;
		m_IndexOfClosestInB = null;
		m_Diff = null;
		m_Edge0 = null;
		m_Edge1 = null;
		m_CrossVec = null;
		m_V0Vec = null;
		m_PointVec = null;
		m_Normals = null;
	}
	
	
	
	
	
	/**
	 * Builds the table by painting horizontal gradients into a 256x1 image and reading back its
	 * pixels. points[i].x in [0,1] is scaled by 256, e.g. 0.1666 gives column 42. Returns false on
	 * null input; points must hold at least as many entries as colors.
	 */
	static public boolean calculatePseudoLUT(Color3f[] lut, Point2D[] points, Color[] colors){
		if(points == null || colors == null)
			return false;
			
		if(lut == null)
			lut = new Color3f[256];
	
		BufferedImage b = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB );
		Graphics2D bg2 = b.createGraphics(); 
		
		//fill the image with the first color
		bg2.setPaint(colors[0]);
		bg2.fillRect(0,0,256,1);
		
		//Fill it rainbow like.
		Point2D p1 = new Point2D.Double(0,0);
		Point2D p2 = new Point2D.Double(0,0);
		// Each rectangle starts at the current stop and may run past the next one, but the next
		// segment is painted afterwards and overwrites that overlap, so the painting order
		// matters.
		for(int i=0; i<colors.length-1;i++){
		
			if(points[i] == null || colors[i] == null)
				return false;
		
		
			p1.setLocation(points[i].getX()*256.0, 0);
			p2.setLocation(points[i+1].getX()*256.0, 0);
			GradientPaint gp = new GradientPaint(p1, colors[i], p2, colors[i+1]);
			int width = (int)p2.getX();
			// The last segment is stretched to column 255 so no pixel keeps the background color
			// from truncated stop positions.
			if(i == colors.length-2) //last one
				width = 256-(int)p1.getX();
			bg2.setPaint(gp); 
			bg2.fill(new Rectangle((int)p1.getX(),0,width,1)); 		
		}
		
		for(int i=0; i<256; i++){
			Color rgb = new Color(b.getRGB(i,0));
			lut[i] = new Color3f(rgb);
		}

		bg2.dispose();
		return true;
	}
	
	
	
	
	/**
	 * Draws a 16x128 color bar using every second table entry, so row 0 shows the color of
	 * +spectrumWidth and the bottom row the color near -spectrumWidth.
	 */
	public static BufferedImage getDeviationColorMap(){
		int w=16;
		int h=128;
		BufferedImage image = new BufferedImage(w,h,BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2d = (Graphics2D)image.getGraphics();
		float[] colorArray = new float[]{0,0,0};
		
		for(int i=0; i<128; i++){
			m_PseudoLUT[2*i].get(colorArray);
			Color c = new Color(colorArray[0], colorArray[1], colorArray[2]); 
			g2d.setColor(c);
			g2d.drawLine(0,i,image.getWidth(),i);
		}
		
		return image;
	}
	
	/**********
	 Maps the deviation values of the points of mesh a to a color.
	 Use getDeviationColorMap to get out a color-bar showing 
	 the deviation values to the colors.
	 This routine returns the colors of the points of mesh A.
	 Texture-coordinates of mesh A should be equal to m_A.length
	 @param spectrumWidth This deviation-value is mapped to the topmost color.
	 						   -spectrumWidth(+-) is mapped to the lowest color.
	 						   The center color transports equal shares of 
	 						   +x / -x.
	 @return the colors of the points of m_A
	**********/
	public Color3f[] getDeviationColorArray(double spectrumWidth, Color3f[] resultColors){
		// The loop runs over resultColors.length, so a passed-in array must not be longer than
		// m_A; existing Color3f entries are overwritten in place.
		if(resultColors == null)
			resultColors = new Color3f[m_A.length];
	
		for(int i=0; i<resultColors.length; i++){
			if(resultColors[i] == null)
				resultColors[i] = new Color3f();
		
			// Points without a deviation (no point in A, or no neighbour found in B) are shown
			// black.
			if(Double.isNaN(m_DistanceArray[i]))
				resultColors[i].set(Color.BLACK);
			else{
				double dist = m_DistanceArray[i];
				if(dist < -spectrumWidth)
					dist = -spectrumWidth;
				else if(dist > spectrumWidth)
					dist = spectrumWidth;
			
				//+x => 0
				//0  => 127.5 => 127
				//-x => 255;		
				double dpos =  -dist/spectrumWidth * (255.0/2.0);
				dpos += 127.5;
		
				int pos = (int)dpos;
				if(pos < 0) pos = 0;
				else if(pos > 255) pos = 255;
	
				resultColors[i].set(m_PseudoLUT[pos]);	
			}
		}
		
		return resultColors;
	}
	
	
	
	
	/****
	//calculate the distance from all points in m_A to the closest triangle in m_B.
	//Write the signed distance into m_DistanceArray.
	//Indices of points and distances correspond to each other.
	****/
	public void calculateDistanceArray(){
		
		if(m_KDTreeB == null)
			return;
		
		//For performance reasons, some variables are initialized always
		//outside the loop.
		int x = 0;  
		int y = 0;
		int closestTriangle=0;
		double minSquaredDistance = Double.MAX_VALUE;
		int minV0 = 0;
		int minV1 = 0;
		int minV2 = 0;
		double minDistSquared[] = { 0 };	
		
		//for each point in A
		for(int i=0; i< m_A.length; i++){
			minSquaredDistance = Double.MAX_VALUE;
			
			if(m_A[i] == null){ //skip if point is not set
				m_DistanceArray[i] = Double.NaN;
				continue;
			}
			else{
				closestTriangle = -1;
				
				//m_IndexOfClosestInB[i] <= the closest point in B
				findClosestPoint(i, minDistSquared);
				// findClosestPoint() leaves -1 when the tree lookup failed.
				if(m_IndexOfClosestInB[i] < 0 ){
					m_DistanceArray[i] = Double.NaN;
					continue;
				}
				
				x = m_IndexOfClosestInB[i]%m_DimX_B;
				y = m_IndexOfClosestInB[i]/m_DimX_B;
				
				//Calculate the distance to each triangle around the closest point.
				//This table shows around which points of mesh B we are calculating triangles.
				//If m_A[i] is out of this area, a closer point than m_IndexOfClosestInB[i]
				//is expected, but probably not a much closer point. So in the worst case
				//a too big deviation value is given.
				//
				// [x-1,y-1]   [x,y-1]   [x+1,y-1]
				//       
				//       |  0  .  5 |  
				// [x-1,y] -  1  . m_IndexOfClosestInB[i] - 4   [x+1,y]
				//       |  2  .  3 |  
				//       
				// [x-1,y+1]   [x,y+1]   [x+1,y+1]
				//
				
				//Determine the array-endpoint-indices of the 6 triangles around
				//the (closest) point m_IndexOfClosestInB[i].
				//triangle 0
				if(x > 0 && y > 0){
					int v0 = m_IndexOfClosestInB[i];
					int v1 = m_IndexOfClosestInB[i]-m_DimX_B;
					int v2 = m_IndexOfClosestInB[i]-1;
					// Grid points of B may be null (holes); a triangle touching a hole is skipped.
					if( m_B[v0] != null &&
						m_B[v1] != null &&
						m_B[v2] != null){
						double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2], m_A[i]);
						
						if(distSquared < minSquaredDistance){
							minSquaredDistance = distSquared;
							closestTriangle = 1;
							minV0 = v0;
						 	minV1 = v1;
						 	minV2 = v2;
						}
					}
				}
				
				//triangle 1
				if(x > 0 && y < m_DimY_B-1){
					int v0 = m_IndexOfClosestInB[i];
					int v1 = m_IndexOfClosestInB[i]-1;
					int v2 = m_IndexOfClosestInB[i]+m_DimX_B-1;
					if( m_B[v0] != null && 
						m_B[v1] != null && 
						m_B[v2] != null){
						double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2], m_A[i]);
						
						if(distSquared < minSquaredDistance){
							minSquaredDistance = distSquared;
							closestTriangle = 2;
							minV0 = v0;
						 	minV1 = v1;
						 	minV2 = v2;
						}
					}
				}
				
				//triangle 2
				if(x > 0 && y < m_DimY_B-1){
					int v0 = m_IndexOfClosestInB[i];
					int v1 = m_IndexOfClosestInB[i]+m_DimX_B-1;
					int v2 = m_IndexOfClosestInB[i]+m_DimX_B;
					if( m_B[v0] != null && 
						m_B[v1] != null && 
						m_B[v2] != null){
						double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2], m_A[i]);
						
						if(distSquared < minSquaredDistance){
							minSquaredDistance = distSquared;
							closestTriangle = 3;
							minV0 = v0;
						 	minV1 = v1;
						 	minV2 = v2;
						}
					}
				}
				
				//triangle 3
				if(x < m_DimX_B-1 && y < m_DimY_B-1){
					int v0 = m_IndexOfClosestInB[i];
					int v1 = m_IndexOfClosestInB[i]+m_DimX_B;
					int v2 = m_IndexOfClosestInB[i]+1;
					if( m_B[v0] != null && 
						m_B[v1] != null && 
						m_B[v2] != null){
						double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2], m_A[i]);
						
						if(distSquared < minSquaredDistance){
							minSquaredDistance = distSquared;
							closestTriangle = 4;
							minV0 = v0;
						 	minV1 = v1;
						 	minV2 = v2;
						}
					}
				}
				
				//triangle 4
				if(x < m_DimX_B-1 && y > 0){
					int v0 = m_IndexOfClosestInB[i];
					int v1 = m_IndexOfClosestInB[i]+1;
					int v2 = m_IndexOfClosestInB[i]-m_DimX_B+1;
					if( m_B[v0] != null && 
						m_B[v1] != null && 
						m_B[v2] != null){
						double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2], m_A[i]);
						
						if(distSquared < minSquaredDistance){
							minSquaredDistance = distSquared;
							closestTriangle = 5;
							minV0 = v0;
						 	minV1 = v1;
						 	minV2 = v2;
						}
					}
				}
				
				//triangle 5
				if(x < m_DimX_B-1 && y > 0){
					int v0 = m_IndexOfClosestInB[i];
					int v1 = m_IndexOfClosestInB[i]-m_DimX_B+1;
					int v2 = m_IndexOfClosestInB[i]-m_DimX_B;
					if( m_B[v0] != null && 
						m_B[v1] != null && 
						m_B[v2] != null){
						double distSquared = getSquaredPntDistFromTriangle(m_B[v0], m_B[v1], m_B[v2], m_A[i]);
						
						if(distSquared < minSquaredDistance){
							minSquaredDistance = distSquared;
							closestTriangle = 6;
							minV0 = v0;
						 	minV1 = v1;
						 	minV2 = v2;
						}
					}
				}
				
				// The sign is +1 when the triangle centroid lies on the side of A's plane that
				// m_Normals[i] points to, -1 on the other side, and 0 if it lies exactly in the
				// plane, which makes the stored deviation 0.
				if(closestTriangle > 0){
					//the sign is taken from the side of the plane through m_A[i]
					//(normal of mesh A) on which the center of the triangle lies
					Vector3f V0Vec = new Vector3f(m_A[i]);
					// d makes the plane equation n·p + d equal zero at m_A[i].
					double d = -m_Normals[i].dot(V0Vec);
					
					Vector3f pointVec = new Vector3f((float)(m_B[minV0].x + m_B[minV1].x + m_B[minV2].x), 
											   		 (float)(m_B[minV0].y + m_B[minV1].y + m_B[minV2].y), 
											         (float)(m_B[minV0].z + m_B[minV1].z + m_B[minV2].z));
					// The sum of the three corners divided by 3 is the triangle centroid.
					pointVec.scale(1.0f/3.0f);
					int direction = (int)Math.signum(m_Normals[i].dot(pointVec)+d);
					
					m_DistanceArray[i] = direction * Math.sqrt(minSquaredDistance);
				}
				else{
					m_DistanceArray[i] = Double.NaN;
					System.out.println("SurfaceDeviationCalculator:calculateDistanceArray() - Could not find triangle.");
				}
			}
		}
	}
	
	
	
	
	/**
	 * Any name other than the literal "B" builds tree A. The stored object is the array index, so
	 * a lookup leads back into the same mesh array.
	 */
	protected void createKDTree(Point3d[] mesh, String meshName){
		KDTree<Integer>  kDTree = null;
		
		if(meshName == "B"){
			m_KDTreeB = null;
	
			// Build KDTree from all points of mesh B
			m_KDTreeB = new KDTree<Integer>(3);
			kDTree = m_KDTreeB;
		}
		else{
			m_KDTreeA = null;
			
			// Build KDTree from all points of mesh A
			m_KDTreeA = new KDTree<Integer>(3);
			kDTree = m_KDTreeA;
		}
		
		for(int i=0; i < mesh.length; i++){
			if(mesh[i] != null){
				double key[] = {mesh[i].x, mesh[i].y, mesh[i].z};
				// Insert failures are ignored; such a point is simply absent from the tree and can
				// never be reported as nearest.
				try{ kDTree.insert(key, new Integer(i)); }
				catch(Exception e){
				}
			}
		}
	}
	
	
	
	
	/**
	 * Returns the deviation stored for the A point nearest to hitPoint, or NaN when tree A has no
	 * answer or that point has no deviation.
	 */
	public double findClosestDistance(Point3d hitPoint){
		double distance = Double.NaN;
		
		double key[] = new double[3];
		int closestPoint=-1;
		try{
			key[0] = hitPoint.x;
		    key[1] = hitPoint.y;
			key[2] = hitPoint.z;
			
			//find the closest point in kd-tree
			closestPoint = m_KDTreeA.nearest(key).intValue();
			if(m_A[closestPoint] != null)
				distance = m_DistanceArray[closestPoint];
		}
		catch(Exception kse){
			System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured" );	
		}
		
		return distance;
	}
	
	
	
	
	/**
	 * Writes the nearest B index into m_IndexOfClosestInB[i] and its squared distance into
	 * minDistSquared[0]. On any exception the index stays -1, which the caller treats as "no
	 * neighbour".
	 */
	private void findClosestPoint(int i, double[] minDistSquared){
		double key[] = new double[3];
		int closestPoint = -1;
		try{
			key[0] = m_A[i].x;
		    key[1] = m_A[i].y;
			key[2] = m_A[i].z;
			
			//find the closest point in kd-tree of mesh B
			closestPoint = m_KDTreeB.nearest(key).intValue();
			if(m_B[closestPoint] != null &&
			   minDistSquared != null && minDistSquared.length > 0)
				minDistSquared[0] = m_A[i].distanceSquared(m_B[closestPoint]);
			else
				minDistSquared[0] = Double.NaN;
		}
		catch(Exception kse){
			System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured" );	
		}
		m_IndexOfClosestInB[i] = closestPoint;
	}
	
	
	
	
	/**********
	Gets the squared distance from a given point to the closest point on a triangle
	**********/
	public double getSquaredPntDistFromTriangle(
								Point3d V0,
								Point3d V1,
								Point3d V2,
								Point3d point){
									
		Vector3d diff = m_Diff;
		diff.sub(V0, point);
		
		Vector3d edge0 = m_Edge0;
		edge0.sub(V1, V0);
		
		Vector3d edge1 = m_Edge1;
		edge1.sub(V2, V0);
		
		double a00 = edge0.lengthSquared();
	   	double a01 = edge0.dot(edge1);
	   	double a11 = edge1.lengthSquared();
	   	double b0 = diff.dot(edge0);
	   	double b1 = diff.dot(edge1);
	   	double c = diff.lengthSquared();
	   	// Taking the absolute value keeps det non-negative for nearly degenerate triangles where
	   	// rounding could make it slightly negative.
	   	double det = Math.abs(a00*a11 - a01*a01);
	   	double s = a01*b1 - a11*b0;
	   	double t = a01*b0 - a00*b1;
	    double sqrDistance;
	    double tmp0, tmp1, numer, denom;
	
	    // s+t <= det is the scaled form of s+t <= 1, since s and t have not yet been divided by
	    // det.
	    if (s + t <= det)
        {
            if (s < 0)
            {
                if (t < 0)  // region 4
                {
                    if (b0 < 0)
                    {
                        t = 0;
                        if (-b0 >= a00)
                        {
                            s = 1;
                            sqrDistance = a00 + 2*b0 + c;
                        }
                        else
                        {
                            s = -b0/a00;
                            sqrDistance = b0*s + c;
                        }
                    }
                    else
                    {
                        s = 0;
                        if (b1 >= 0)
                        {
                            t = 0;
                            sqrDistance = c;
                        }
                        else if (-b1 >= a11)
                        {
                            t = 1;
                            sqrDistance = a11 + 2*b1 + c;
                        }
                        else
                        {
                            t = -b1/a11;
                            sqrDistance = b1*t + c;
                        }
                    }
                }
                else  // region 3
                {
                    s = 0;
                    if (b1 >= 0)
                    {
                        t = 0;
                        sqrDistance = c;
                    }
                    else if (-b1 >= a11)
                    {
                        t = 1;
                        sqrDistance = a11 + 2*b1 + c;
                    }
                    else
                    {
                        t = -b1/a11;
                        sqrDistance = b1*t + c;
                    }
                }
            }
            else if (t < 0)  // region 5
            {
                t = 0;
                if (b0 >= 0)
                {
                    s = 0;
                    sqrDistance = c;
                }
                else if (-b0 >= a00)
                {
                    s = 1;
                    sqrDistance = a00 + 2*b0 + c;
                }
                else
                {
                    s = -b0/a00;
                    sqrDistance = b0*s + c;
                }
            }
            else  // region 0
            {
                // The point is inside the triangle, a very common case.  The
                // barycentric coordinates are computed, but the distance is
                // not explicitly calculated.
                double invDet = 1/det;
                s *= invDet;
                t *= invDet;
                sqrDistance = s*(a00*s + a01*t + 2*b0) +
                    t*(a01*s + a11*t + 2*b1) + c;
            }
        }
        else
        {
            if (s < 0)  // region 2
            {
                tmp0 = a01 + b0;
                tmp1 = a11 + b1;
                if (tmp1 > tmp0)
                {
                    numer = tmp1 - tmp0;
                    denom = a00 - 2*a01 + a11;
                    if (numer >= denom)
                    {
                        s = 1;
                        t = 0;
                        sqrDistance = a00 + 2*b0 + c;
                    }
                    else
                    {
                        s = numer/denom;
                        t = 1 - s;
                        sqrDistance =
                            s*(a00*s + a01*t + 2*b0) +
                            t*(a01*s + a11*t + 2*b1) + c;
                    }
                }
                else  // cmin == 1
                {
                    s = 0;
                    if (tmp1 <= 0)
                    {
                        t = 1;
                        sqrDistance = a11 + 2*b1 + c;
                    }
                    else if (b1 >= 0)
                    {
                        t = 0;
                        sqrDistance = c;
                    }
                    else
                    {
                        t = -b1/a11;
                        sqrDistance = b1*t + c;
                    }
                }
            }
            else if (t < 0)  // region 6
            {
                tmp0 = a01 + b1;
                tmp1 = a00 + b0;
                if (tmp1 > tmp0)
                {
                    numer = tmp1 - tmp0;
                    denom = a00 - 2*a01 + a11;
                    if (numer >= denom)
                    {
                        t = 1;
                        s = 0;
                        sqrDistance = a11 + 2*b1 + c;
                    }
                    else
                    {
                        t = numer/denom;
                        s = 1 - t;
                        sqrDistance =
                            s*(a00*s + a01*t + 2*b0) +
                            t*(a01*s + a11*t + 2*b1) + c;
                    }
                }
                else  // cmin == 2
                {
                    t = 0;
                    if (tmp1 <= 0)
                    {
                        s = 1;
                        sqrDistance = a00 + 2*b0 + c;
                    }
                    else if (b0 >= 0)
                    {
                        s = 0;
                        sqrDistance = c;
                    }
                    else
                    {
                        s = -b0/a00;
                        sqrDistance = b0*s + c;
                    }
                }
            }
            else  // region 1
            {
                numer = a11 + b1 - a01 - b0;
                if (numer <= 0)
                {
                    s = 0;
                    t = 1;
                    sqrDistance = a11 + 2*b1 + c;
                }
                else
                {
                    denom = a00 - 2*a01 + a11;
                    if (numer >= denom)
                    {
                        s = 1;
                        t = 0;
                        sqrDistance = a00 + 2*b0 + c;
                    }
                    else
                    {
                        s = numer/denom;
                        t = 1 - s;
                        sqrDistance =
                            s*(a00*s + a01*t + 2*b0) +
                            t*(a01*s + a11*t + 2*b1) + c;
                    }
                }
            }
        }
		
		// The expanded quadratic can come out slightly negative by rounding when the point lies on
		// the triangle; clamping keeps the later Math.sqrt defined.
		if (sqrDistance < 0){ sqrDistance = 0;	}
	
		return sqrDistance;
	}
}
