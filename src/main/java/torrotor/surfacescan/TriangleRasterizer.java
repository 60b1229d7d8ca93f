/*
 * Scan-converts integer screen-space triangles into a row-major width×height buffer and writes a
 * triangle index into each covered pixel, which can be limited to an AWT Shape or to a list of
 * painted ellipses. Each rasterizing markTriangle resets the per-row span arrays and clamps the
 * row range to the image. It then calls computeEdgeBuffers, which orders the vertices by y and
 * hands the edges to Bresenham-style walks that lower each row's left bound and raise its right
 * bound. The spans are instance fields, so concurrent calls on one instance would overwrite each
 * other. The third overload only tests the vertices against the roi and writes no pixels.
 */
package torrotor.surfacescan;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.Arrays;
import java.util.LinkedList;

public class TriangleRasterizer {

	/**
	 * These hold the leftmost and rightmost covered column for each row. Each call resets them to
	 * min=width−1 and max=0, so a row that no edge touches yields an empty span whenever the width
	 * is above 1.
	 */
	protected int[] m_XMin;
    protected int[] m_XMax;
    protected int m_YMin;
    protected int m_YMax;

	protected int m_Width;
	protected int m_Height;

	public TriangleRasterizer(int imageWidth, int imageHeight)
	{
		 m_Width = imageWidth;
		 m_Height = imageHeight;
		 m_XMin = new int[imageHeight];
		 m_XMax = new int[imageHeight];
	}

	/**
	 * triangleIndexArray needs at least width×height entries, indexed y*width+x. When
	 * markOnlyVisible is false, the triangle also counts as marked if roi is null or holds all
	 * three vertices, even if no pixel is written.
	 */
	public boolean markTriangle(int[] triangleIndexArray, int triangleIndex, int x0, int y0, int x1, int y1, int x2, int y2, Shape roi, boolean markOnlyVisible)
	{
        boolean marked = false;

		Arrays.fill(m_XMin, m_Width-1);
		Arrays.fill(m_XMax, 0);

		// Clamps the rows to the image: y values of −5, 10 and 700 at height 480 give rows 0..479.
		m_YMin = Math.max(0, Math.min(y0, Math.min(y1, y2)));
		m_YMax = Math.min(m_Height-1, Math.max(y0, Math.max(y1, y2)));

		if(!markOnlyVisible)
		{
	        // No region of interest, or the region of interest contains the whole triangle?
	        if(roi == null)
	        	marked = true;
	        else
	        {	// Does the roi contain this triangle
	        	if(roi != null && roi.contains(x0,y0) && roi.contains(x1,y1) && roi.contains(x2,y2))
					marked = true;
	        }
		}

		if(computeEdgeBuffers(x0, y0, x1, y1, x2, y2))
		{
			for(int y=m_YMin; y<=m_YMax; y++)
				 for(int x=m_XMin[y]; x<=m_XMax[y]; x++)
				 {
					 // Region of interest defined, and this pixel is not inside it
					 if(roi != null && !roi.contains(x,y))
						 continue;

					 // Where triangles overlap, the index written last stays.
					 triangleIndexArray[y*m_Width+x] = triangleIndex;
					 marked = true;
				}
		}

		return marked;
	}

	public boolean markTriangle(int[] triangleIndexArray, int triangleIndex, int x0, int y0, int x1, int y1,
			int x2, int y2, LinkedList<Ellipse2D> pbPoints) {

		boolean marked = false;

		Arrays.fill(m_XMin, m_Width-1);
		Arrays.fill(m_XMax, 0);

		m_YMin = Math.max(0, Math.min(y0, Math.min(y1, y2)));
		m_YMax = Math.min(m_Height-1, Math.max(y0, Math.max(y1, y2)));

		if(computeEdgeBuffers(x0, y0, x1, y1, x2, y2))
		{
			for(int y=m_YMin; y<=m_YMax; y++)
				 for(int x=m_XMin[y]; x<=m_XMax[y]; x++)
				 {
					 // An empty list writes nothing, and the method returns false.
					 if(pbPoints.isEmpty() || !pointInsidePaintedROI(pbPoints, x, y))
						 continue;

					 triangleIndexArray[y*m_Width+x] = triangleIndex;
					 marked = true;
				}
		}

		return marked;
	}

	/**
	 * Linear scan over the ellipses that stops at the first one containing the pixel.
	 */
	private boolean pointInsidePaintedROI(LinkedList<Ellipse2D> pbPoints, int x, int y)
	{
		boolean isInside = false;
		for(Ellipse2D pbp : pbPoints)
		{
			if(pbp.contains(x, y))
			{
				isInside = true;
				break;
			}
		}

		return isInside;
	}

	/**
	 * Writes no pixels; it applies the same all-vertices roi test as the first overload when
	 * markOnlyVisible is false.
	 */
	public boolean markTriangle(int x0, int y0, int x1, int y1, int x2, int y2, Shape roi) {

		boolean marked = false;

		// No roi?
        if(roi == null)
        	marked = true;
        else
        {	// Does the roi contain this triangle
        	if(roi != null && roi.contains(x0,y0) && roi.contains(x1,y1) && roi.contains(x2,y2))
				marked = true;
        }

		return marked;
	}


	/**
     * Update the min x-values at each scanline given an edge from (x0,y0) to (x1,y1).
     */
    private void updateMin( int x0, int y0, int x1, int y1)
    {
        int x = x0;
        int y = y0;

        // Skips edges that lie entirely above row 0 or entirely at or below the last row.
        if ( (y<0 && y1<0) || (y>=m_XMin.length && y1>=m_XMin.length))
           return;

        int sx, sy, dx1, dy1, px, py;
        dx1 = x1-x0;
        dy1 = y1-y0;

        // sx and sy are the step directions, and dx1 and dy1 become absolute lengths.
        if (dx1>0) sx=1; else if (dx1<0) { sx=-1; dx1=-dx1; } else sx=0;
        if (dy1>0) sy=1; else if (dy1<0) { sy=-1; dy1=-dy1; } else sy=0;

        px  = 2*dx1;
        py  = 2*dy1;

        // For a shallow edge, x steps on each pass and y advances when decy ≥ 0. For (0,0)→(5,2),
        // decy starts at −1, and the rows record x 0–1, 2–3 and 4–5, so the minima are 0, 2 and 4.
        if (dy1<=dx1) {
			int decy = py-dx1;
			for ( ; ; x+=sx) {
				// Keeps the smallest x seen on each row, and clamps a negative x to column 0.
				if ( y>=0 && y<m_Height && x<m_XMin[y] ) {
					if (x < 0)
						m_XMin[y] = 0;
					else
						m_XMin[y] = x;
				}
				if (x==x1) {
					break;
				}
				if (decy>=0) {
					decy-=px;
					y+=sy;
				}
				decy+=py;
			}
		}

        else {
			int decx = px-dy1;
			for ( ; ; y+=sy) {
				if ( y>=0 && y<m_Height && x<m_XMin[y] ) {
					if (x < 0)
						m_XMin[y] = 0;
					else
						m_XMin[y] = x;
				}
				if (y==y1) {
					break;
				}
				if (decx>=0) {
					decx-=py;
					x+=sx;
				}
				decx+=px;
			}
		}
    }


    /**
     * Update the max x-values at each scanline given an edge from (x0,y0) to (x1,y1).
     */
    private void updateMax( int x0, int y0, int x1, int y1 )
    {
        int x = x0;
        int y = y0;

        if ( (y<0 && y1<0) || (y>=m_XMax.length && y1>=m_XMax.length))
           return;

        int sx, sy, dx1, dy1, px, py;
        dx1 = x1-x0;
        dy1 = y1-y0;

        if (dx1>0) sx=1; else if (dx1<0) { sx=-1; dx1=-dx1; } else sx=0;
        if (dy1>0) sy=1; else if (dy1<0) { sy=-1; dy1=-dy1; } else sy=0;

        px  = 2*dx1;
        py  = 2*dy1;

        if (dy1<=dx1) {
			int decy = py-dx1;
			for ( ; ; x+=sx) {
				// Keeps the largest x seen on each row, and clamps anything past the right edge to
				// width−1.
				if ( y>=0 && y<m_Height && x>m_XMax[y] ) {
					if (x >= m_Width)
						m_XMax[y] = m_Width-1;
					else
						m_XMax[y] = x;
				}
				if (x==x1) {
					break;
				}
				if (decy>=0) {
					decy-=px;
					y+=sy;
				}
				decy+=py;
			}
		}

        else {
			int decx = px-dy1;
			for ( ; ; y+=sy) {
				if ( y>=0 && y<m_Height && x>m_XMax[y] ) {
					if (x >= m_Width)
						m_XMax[y] = m_Width-1;
					else
						m_XMax[y] = x;
				}
				if (y==y1) {
					break;
				}
				if (decx>=0) {
					decx-=py;
					x+=sx;
				}
				decx+=px;
			}
		}
    }

    private boolean computeEdgeBuffers(int x0, int y0, int x1, int y1, int x2, int y2) {

		// The first six cases cover distinct y values and pass the vertices top, middle, bottom in
		// order of increasing y.
		if ( (y0<y1) && (y1<y2)) {
			// update xmin and xmax with [0,1], [1,2] while clipping
			return updateEdgeBuffer1( x0,y0, x1,y1, x2,y2);
		} else if ( (y0<y2) && (y2<y1)) {
			return updateEdgeBuffer1( x0,y0, x2,y2, x1,y1);
		} else if ( (y1<y0) && (y0<y2)) {
			return updateEdgeBuffer1( x1,y1, x0,y0, x2,y2);
		} else if ( (y1<y2) && (y2<y0)) {
			return updateEdgeBuffer1( x1,y1, x2,y2, x0,y0);
		} else if ( (y2<y0) && (y0<y1)) {
			return updateEdgeBuffer1( x2,y2, x0,y0, x1,y1);
		} else if ( (y2<y1) && (y1<y0)) {
			return updateEdgeBuffer1( x2,y2, x1,y1, x0,y0);
		} else if ( (y0<y1) && (y1==y2) ) {
			return updateEdgeBuffer2( x0,y0, x1,y1, x2,y2);
		} else if ( (y1<y2) && (y2==y0) ) {
			return updateEdgeBuffer2( x1,y1, x2,y2, x0,y0);
		} else if ( (y2<y1) && (y1==y0) ) {
			return updateEdgeBuffer2( x2,y2, x1,y1, x0,y0);
		} else if ( (y0==y1) && (y1<y2) ) {
			return updateEdgeBuffer3( x0,y0, x1,y1, x2,y2);
		} else if ( (y0==y2) && (y2<y1) ) {
			return updateEdgeBuffer3( x0,y0, x2,y2, x1,y1);
		} else if ( (y2==y1) && (y1<y0) ) {
			return updateEdgeBuffer3( x2,y2, x1,y1, x0,y0);
		} else {
			// All three y values are equal, so the triangle is one row spanning the extreme x
			// values: x of 3, 9 and 5 give columns 3..9.
			int minx = Math.min(x0, Math.min(x1, x2));
			int maxx = Math.max(x0, Math.max(x1, x2));
			updateMin( minx, y0, minx, y0 );
			updateMax( maxx, y0, maxx, y0 );
			return true;
		}
	}

	private boolean updateEdgeBuffer1( int x0, int y0, int x1, int y1, int x2, int y2) {

        int dx0 = x1-x0;
        int dy0 = y1-y0;
        int dx1 = x2-x0;
        int dy1 = y2-y0;
        // The sign shows which side of the long top-to-bottom edge the middle vertex lies on. For
        // (0,0), (−5,5), (0,10), det = −50 and the middle lies to the left, so the two short edges
        // set the minima and the long edge sets the maxima. A zero det means the vertices are
        // collinear, and the long edge sets both bounds.
        double det = dx0*dy1-dx1*dy0;

		if ( det < 0.0 ) {
			updateMin( x0, y0, x1, y1 );
			updateMin( x1, y1, x2, y2 );
			updateMax( x0, y0, x2, y2 );
			return true;

		} else if ( det > 0.0) {
			updateMax( x0, y0, x1, y1 );
			updateMax( x1, y1, x2, y2 );
			updateMin( x0, y0, x2, y2 );
			return true;

		} else {
			updateMin( x0, y0, x2, y2 );
			updateMax( x0, y0, x2, y2 );
			return true;
		}

    }

    private boolean updateEdgeBuffer2( int x0, int y0, int x1, int y1, int x2, int y2) {

        // x0,y0 is the apex and the other two share its lower row; the vertex with the smaller x
        // bounds the left side, and equal x reduces the triangle to a single edge.
        if ( x1<x2 ) {
			updateMax( x0, y0, x2, y2 );
			updateMin( x0, y0, x1, y1 );
			return true;

		} else if ( x1!=x2 ) {
			updateMin( x0, y0, x2, y2 );
			updateMax( x0, y0, x1, y1 );
			return true;

		} else {
			updateMin( x0, y0, x2, y2 );
			updateMax( x0, y0, x2, y2 );
			return true;

		}
    }


    private boolean updateEdgeBuffer3( int x0, int y0, int x1, int y1, int x2, int y2) {

        // The first two vertices share the top row and x2,y2 is the apex below; whichever of the
        // pair lies further left supplies the left edge toward the apex.
        if ( x0<x1) {
			updateMax( x1, y1, x2, y2 );
			updateMin( x0, y0, x2, y2 );
			return true;

		} else if ( x0!=x1) {
			updateMin( x1, y1, x2, y2 );
			updateMax( x0, y0, x2, y2 );
			return true;

		} else {
			updateMin( x0, y0, x2, y2 );
			updateMax( x0, y0, x2, y2 );
			return true;

		}
    }

}
