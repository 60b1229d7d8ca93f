package torrotor.panoramic.tools;

import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class CalculationTools3D
{

	public CalculationTools3D()
	{
	}
	
	/**
	 * Checks whether the two vectors are parallel to each other or not. 
	 * @param vec1 The first vector
	 * @param vec2 The second vector
	 * @return boolean true if the vectors are parallel with tolerance
	 */
	public static boolean parallel( Vector3d vec1, Vector3d vec2 )
	{
		Vector3d cross = new Vector3d();
		
		cross.cross( vec1, vec2 );
		
		boolean parallel = true;
		
		double abs = Math.abs(cross.x);
		if ( abs > 0.005 )
			parallel = false;

		abs = Math.abs(cross.y);
		if ( parallel && abs > 0.005 )
			parallel = false;

		abs = Math.abs(cross.z);
		if ( parallel && abs > 0.005 )
			parallel = false;
		
		return parallel;
	}
	
	
	/**
	 * Scans a grid on the plane around the box centre and keeps, per row, the points whose
	 * normalized ellipsoid value lies just inside the inscribed ellipsoid surface (0.95 to 1.001);
	 * left points are prepended and right points appended so the list traces the outline in order.
	 */
	public static Vector< Point2d > intersectionOfPlaneAndEllipsoid(Matrix4d planeInBox, Point3d[] cubePnts)
	{
		if (cubePnts == null || cubePnts.length != 8)
		return null;
		
	    // The band is asymmetric so grid points slightly outside the surface are still accepted at
	    // 0.5 step spacing.
	    final double sBound = 0.95;
	    final double eBound = 1.001;
	    final double step = 0.5;
		
		Vector<Point2d> points = new Vector<Point2d> ();

		// Axis sizes come from cubePnts 0-1, 0-3 and 0-5, and the box is assumed to span 0..size
		// on each axis in its own coordinates.
		double sizeX = cubePnts[0].distance(cubePnts[1]);
		double sizeY = cubePnts[0].distance(cubePnts[3]);
		double sizeZ = cubePnts[0].distance(cubePnts[5]);
		
		//ha, hb, hc are halfs of side lengts
		double ha = sizeX*0.5;
		double hb = sizeY*0.5;
		double hc = sizeZ*0.5;
		
		double maxDim = Math.max(ha, hb);
		maxDim = Math.max(maxDim, hc);
		// sqrt(2) widens the scan so a tilted plane still covers the box; e.g. half sizes 10, 20,
		// 30 give a range of about +/-42.4.
		maxDim *= Math.sqrt(2);
		
		double a =  Math.pow(ha,2);
		double b =  Math.pow(hb,2);
		double c =  Math.pow(hc,2);
		
		double Q, R, S;
		
		Matrix4d boxInPlane = new Matrix4d( planeInBox );
		// Used only to put the box centre into plane coordinates so the grid is centred on it.
		boxInPlane.invert();
		Point3d center = new Point3d( ha, hb, hc );
		boxInPlane.transform( center );
		
		double px = center.x;
		double py = center.y;
		
		Point2d bestLeft = null;
		Point2d bestRight = null;
		double leftVal = 0;
		double rightVal = 0;
		boolean leftFound = false;
		boolean rightFound = false;
		boolean lookForRight = false;
		double minVal;
		
		for( double i=(-maxDim); i<maxDim; i+=step )
		{	
			leftFound = false;
			rightFound = false;
			lookForRight = false;
			leftVal = 0;
			rightVal = 0;
			minVal = 1000.0;
			
			for( double j=(-maxDim); j<maxDim; j+=step )
			{
				// plane point (px+j, py+i) transformed into box coordinates
				Q = planeInBox.m00*(px+j) + planeInBox.m01*(py+i) + planeInBox.m03;
				R = planeInBox.m10*(px+j) + planeInBox.m11*(py+i) + planeInBox.m13;
				S = planeInBox.m20*(px+j) + planeInBox.m21*(py+i) + planeInBox.m23;
				if (Q >= 0 && Q <sizeX && R >= 0 && R <sizeY && S >= 0 && S <sizeZ)
				{
					double val = Math.pow(Q - ha, 2)/a + Math.pow(R - hb, 2)/b + Math.pow(S - hc, 2)/c;
				
					// Once values start rising again the scan has passed the row's minimum, so
					// later hits count as the right edge.
					if ( val < minVal )
						minVal = val;
					else
						lookForRight = true;
					
					if (val>sBound && val<eBound)
					{
						if (lookForRight)
						{
							if ( rightVal < val )
							{
								rightVal = val;
								bestRight = new Point2d(px+j, py+i);
								rightFound = true;
							}
						}
						else
						{
							if ( leftVal < val )
							{
								leftVal = val;
								bestLeft = new Point2d(px+j, py+i);
								leftFound = true;
							}
						}
					
						
					}
				}
				
			}
			if (leftFound)
				points.add(0, new Point2d(bestLeft) );
			if (rightFound)
				points.add( new Point2d(bestRight) );
		}	
		
		return points;
	}
	
	
	
	
	/**
	 * Calculates the intersection points of any plane and cube that is oriented 3D. WARNING: all points must be in the 
	 * right order and if you have the opportunity it would be better if the plane and the cube are parallel to any axis.
	 * @param pntInPlane A point in the plane
	 * @param normalOfPlane The normal vector of the plane
	 * @param cubePnts must be of length 8 otherwise it doesn't work. This 8 points correspondend to a cube. The cube must have this form:<BR>
	 * point0 = H1 up left <BR>
	 * point1 = H1 up right <BR>
	 * point2 = H1 down left <BR>
	 * point3 = H1 down right <BR>
	 * point4 = H2 up left  <BR>
	 * point5 = H2 up right  <BR>
	 * point6 = H2 down left <BR>
	 * point7 = H2 down right
	 * @return Vector of Point3d containing the 3D intersection points, or null if there are none.
	 */
	public static Vector<Point3d> intersectionOfPlaneAndCube( Point3d pntInPlane, Vector3d normalOfPlane, Point3d[] cubePnts )
	{
		if ( cubePnts == null || cubePnts.length!=8 )
			return null;
		
		Point3d[][] triangleArray = new Point3d[12][3];
		
		// Twelve triangles, two per cube face, using the corner order described above.
		for (int i = 0; i < 12; i++)
		{
			if (i == 0)
			{
				Point3d[] tri = { cubePnts[0], cubePnts[1], cubePnts[2] };
				triangleArray[i] = tri;
			}
			else if (i == 1)
			{
				Point3d[] tri = { cubePnts[0], cubePnts[3], cubePnts[2] };
				triangleArray[i] = tri;
			}
			else if (i == 2)
			{
				Point3d[] tri = { cubePnts[5], cubePnts[0], cubePnts[1] };
				triangleArray[i] = tri;
			}
			else if (i == 3)
			{
				Point3d[] tri = { cubePnts[1], cubePnts[2], cubePnts[7] };
				triangleArray[i] = tri;
			}
			else if (i == 4)
			{
				Point3d[] tri = { cubePnts[0], cubePnts[3], cubePnts[6] };
				triangleArray[i] = tri;
			}
			else if (i == 5)
			{
				Point3d[] tri = { cubePnts[2], cubePnts[3], cubePnts[6] };
				triangleArray[i] = tri;
			}
			else if (i == 6)
			{
				Point3d[] tri = { cubePnts[1], cubePnts[4], cubePnts[5] };
				triangleArray[i] = tri;
			}
			else if (i == 7)
			{
				Point3d[] tri = { cubePnts[0], cubePnts[5], cubePnts[6] };
				triangleArray[i] = tri;
			}
			else if (i == 8)
			{
				Point3d[] tri = { cubePnts[2], cubePnts[7], cubePnts[6] };
				triangleArray[i] = tri;
			}
			else if (i == 9)
			{
				Point3d[] tri = { cubePnts[1], cubePnts[4], cubePnts[7] };
				triangleArray[i] = tri;
			}
			else if (i == 10)
			{
				Point3d[] tri = { cubePnts[5], cubePnts[4], cubePnts[7] };
				triangleArray[i] = tri;
			}
			else if (i == 11)
			{
				Point3d[] tri = { cubePnts[5], cubePnts[6], cubePnts[7] };
				triangleArray[i] = tri;
			}
		}
		
		
		Vector<Point3d> intersectionPoints = new Vector<Point3d>();
		
		
		Vector<Point3d[]> result = new Vector<Point3d[]>();
		
		for ( int i=0; i<triangleArray.length; i++ )
		{
			Point3d P1 = triangleArray[i][0];
			Point3d P2 = triangleArray[i][1];
			Point3d P3 = triangleArray[i][2];

			Point3d U1 = null;
			Point3d U2 = null;
			
			// Signed distances of the triangle corners from the plane; a sign change between two
			// corners means that edge crosses the plane.
			double d1 = (P1.x-pntInPlane.x)*normalOfPlane.x + (P1.y-pntInPlane.y)*normalOfPlane.y + (P1.z-pntInPlane.z)*normalOfPlane.z;
			double d2 = (P2.x-pntInPlane.x)*normalOfPlane.x + (P2.y-pntInPlane.y)*normalOfPlane.y + (P2.z-pntInPlane.z)*normalOfPlane.z;
			double d3 = (P3.x-pntInPlane.x)*normalOfPlane.x + (P3.y-pntInPlane.y)*normalOfPlane.y + (P3.z-pntInPlane.z)*normalOfPlane.z;
			
			// A corner exactly on the plane counts as non-negative, so touching triangles may or
			// may not produce a segment.
			boolean s1 = d1<0;
			boolean s2 = d2<0;
			boolean s3 = d3<0;

			int segment1 = -1;
			int segment2 = -1;
			
			if ( s2!=s1 )
			{
				U1 = new Point3d(); 
				// Linear interpolation to the zero of the distance, e.g. d1=-1, d2=3 gives a point
				// one quarter of the way from P1 to P2.
				U1.x = (d2 * P1.x - d1 * P2.x)/(d2 - d1);
				U1.y = (d2 * P1.y - d1 * P2.y)/(d2 - d1);  
				U1.z = (d2 * P1.z - d1 * P2.z)/(d2 - d1);
				
				segment1 = 12;
				if ( s1!=s3 )
				{
					U2 = new Point3d(); 
					U2.x = (d1 * P3.x - d3 * P1.x)/(d1 - d3);
					U2.y = (d1 * P3.y - d3 * P1.y)/(d1 - d3);
					U2.z = (d1 * P3.z - d3 * P1.z)/(d1 - d3);
					
					segment2 = 13;
				}
				else
				{
					U2 = new Point3d(); 
					U2.x = (d2 * P3.x - d3 * P2.x)/(d2 - d3);
					U2.y = (d2 * P3.y - d3 * P2.y)/(d2 - d3);
					U2.z = (d2 * P3.z - d3 * P2.z)/(d2 - d3);

					segment2 = 23;
				}
			}
			else
			{
				if ( s3!=s1 )
				{
					U1 = new Point3d(); 
					U1.x = (d3 * P1.x - d1 * P3.x)/(d3 - d1);
					U1.y = (d3 * P1.y - d1 * P3.y)/(d3 - d1);
					U1.z = (d3 * P1.z - d1 * P3.z)/(d3 - d1);
					
					segment1 = 13;
					
					U2 = new Point3d(); 
					U2.x = (d2 * P3.x - d3 * P2.x)/(d2 - d3);
					U2.y = (d2 * P3.y - d3 * P2.y)/(d2 - d3);
					U2.z = (d2 * P3.z - d3 * P2.z)/(d2 - d3); 

					segment2 = 23;
				}
			}
			
			Point3d nextU1 = null;
			Point3d nextU2 = null;

			if ( segment1 == 12 )
				nextU1 = U1;
			
			if ( segment2 == 23 )
				nextU2 = U2;
			
			if ( segment1 == 13 )
				nextU1 = U1;

			if ( segment2 == 13 )
				nextU2 = U2;
			
			int nullCnt = 0;
			if ( nextU1 == null )
				nullCnt++;

			if ( nextU2 == null )
				nullCnt++;
			
			
			if ( nullCnt==0 )
			{
				Point3d[] arr = { nextU1,nextU2 };
				result.add( arr );
			}
		}
		
		if ( result.isEmpty() )
		return null;
		
		Point3d[] arr = null;

		
		
		// sort result 
		boolean[] doneArray = new boolean[result.size()];

		Point3d U1 = null;
		Point3d U2 = null;
		Point3d nextPnt = null;

		// Chains segments by exact point equality, so shared edges must yield bit-identical points
		// from neighbouring triangles.
		for( int i=0; i<result.size(); i++ )
		{
			int foundCnt = 0;
	
			arr = result.get( i );

			if ( i==0 )
			{
				U1 = arr[0];
				U2 = arr[1];

				intersectionPoints.add( U1 );
				nextPnt = U2;
				doneArray[0] = true;
			}
			// Re-enables the first segment so the chain can close back onto its starting point.
			if ( i==1 )
				doneArray[0] = false;
			
			boolean found = false;
			
			for( int j=0; j<result.size(); j++ )
			{
				if ( !doneArray[j] )
				{
					arr = result.get( j );
					foundCnt = 0;
					
					U1 = arr[0];
					U2 = arr[1];
				
					if ( U1.equals( nextPnt ) )
					{
						intersectionPoints.add( U1 );
						nextPnt = U2;						
						found = true;
						doneArray[j] = true;
						break;
					}
					else if ( U2.equals( nextPnt ) )
					{
						intersectionPoints.add( U2 );
						nextPnt = U1;						
						found = true;

						doneArray[j] = true;
						break;
					}
				}				
			}
			
			if ( !found )
			{
				System.out.println("Not found  "+nextPnt+" i "+i+" result size "+result.size() );
			}
		}
		
		if ( intersectionPoints.isEmpty() )
			return null;
		
		return intersectionPoints;
	}
	

	
	
	/**
	 * Calculates the clockwise angle of 2 2D vectors
	 * @param vec1 The first vector
	 * @param vec2 The second vector
	 * @return double clockwise angle
	 */
	public static double clockwiseAngle(Vector2d vec1, Vector2d vec2 )
	{
		//a1 is the clockwise angle between the y-Axis and 1st vector.
		double a1 = Math.atan2( vec1.x , vec1.y ) + Math.PI;
		//a2 is the clockwise angle between the y-Axis and 2nd vector.
		double a2 = Math.atan2( vec2.x , vec2.y ) + Math.PI;
		double angle = a2 - a1;
		if ( angle < 0 )
			angle += 2 * Math.PI;
		return angle;
	} 
	
}
