/*
 * Scan-converts triangles into a grayscale image and into a parallel per-pixel index array. For
 * each triangle, drawTriangle resets two per-row bound arrays. computeEdgeBuffers then orders the
 * vertices by y and decides which edges bound each row on the left and which on the right, and
 * updateMin and updateMax walk those edges with Bresenham steps to narrow the bounds. Rows between
 * the clamped top and bottom are filled from their left bound to their right bound. The image
 * keeps every triangle drawn and can be written out as a PNG; a static helper averages three-byte
 * pixels into gray.
 */
package torrotor.surfacescan;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class TriangleRasterizerDebug {
	/**
	 * Leftmost filled column of each image row for the triangle being drawn, with one entry per
	 * row; every drawTriangle call resets it.
	 */
	protected int[] m_XMin;
	/**
	 * Rightmost filled column of each row; it stays at least 0 because updateMax only ever raises
	 * it.
	 */
	protected int[] m_XMax;
	protected int m_YMin;
	protected int m_YMax;
	protected int m_Width;
	protected int m_Height;
	/**
	 * Grayscale target that keeps the shades written by all earlier drawTriangle calls; nothing
	 * here clears it.
	 */
	BufferedImage dst;

	
	public TriangleRasterizerDebug(int imageWidth, int imageHeight) {
		m_Width = imageWidth;
		m_Height = imageHeight;
		m_XMin = new int[imageHeight];
		m_XMax = new int[imageHeight];
		dst = new BufferedImage(m_Width,m_Height,BufferedImage.TYPE_BYTE_GRAY);
	}
	
	/**
	 * Reads the source as raw bytes, so its raster must be byte-backed with three bytes per pixel,
	 * or the cast fails. Each group of three bytes is averaged with truncating integer division,
	 * so the channel order does not matter: for example 255, 255 and 254 give 764 / 3 = 254.
	 */
	public static BufferedImage convertToGray(BufferedImage src) {
        byte[] srcp = ( (DataBufferByte) src.getRaster().getDataBuffer()).getData();
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
        byte[] dstp = ( (DataBufferByte) dst.getRaster().getDataBuffer()).getData();
        int n = srcp.length;
        int j = 0;

        for (int i = 0; i < n; ) {
            int r = srcp[i++] & 0xFF;
            int g = srcp[i++] & 0xFF;
            int b = srcp[i++] & 0xFF;
            int avg = (r + g + b) / 3;

            dstp[j++] = (byte) avg;
        }

        return dst;
    }
	
	/**
	 * Writes the accumulated image as a PNG to a fixed file path; a failure is only printed, so
	 * the caller never sees an error.
	 */
	public void drawTriangleImage() {
		
		try {
		    ImageIO.write(dst, "png", new File("C:\\triangles.png"));
		} catch (Exception e) {
		    e.printStackTrace();
		}
		

		
	}
	
	/**
	 * Fills one triangle into both the image and triangleIndexArray, which must hold at least
	 * width times height entries in row-major order. Vertices may lie outside the image: rows are
	 * clamped here, and columns are clamped inside the edge walks.
	 */
	public void drawTriangle(byte shade, int [] triangleIndexArray, int triangleIndex,
			int x0, int y0, int x1, int y1, int x2, int y2) {
		byte[] dstp = ( (DataBufferByte) dst.getRaster().getDataBuffer()).getData();
		boolean marked = false;
		
		// Every row starts with an empty span (left bound width-1, right bound 0), so a row that
		// no edge reaches fills nothing. The left bound can only fall from width-1 and the right
		// bound only rise from 0, so both stay inside the image without clamping on the other
		// side.
		Arrays.fill(m_XMin, m_Width-1);
		Arrays.fill(m_XMax, 0);

		// Compute top-most or bottom-most point among triangle vertices.
		m_YMin = Math.max(0, Math.min(y0, Math.min(y1, y2)));
		// If the whole triangle lies above or below the image, m_YMin ends up greater than m_YMax
		// and the fill loop does not run.
		m_YMax = Math.min(m_Height - 1, Math.max(y0, Math.max(y1, y2)));

		if (computeEdgeBuffers(x0, y0, x1, y1, x2, y2)) {
			for (int y = m_YMin; y <= m_YMax; ++y) {
				for (int x = m_XMin[y];  x <= m_XMax[y]; ++x) {
					// The index y*m_Width+x matches the one-byte-per-pixel row layout of the gray
					// raster, so both buffers receive the same pixel.
					triangleIndexArray[y*m_Width+ x] = triangleIndex;
					dstp[y*m_Width+x] = shade;
				}
			}
		}
	}
	
	/**
	 * Walks the segment from (x0,y0) to (x1,y1) with Bresenham steps and lowers m_XMin on each row
	 * it visits. x values left of the image clamp to 0. The walk returns at once if both rows
	 * lie on the same side outside the image.
	 */
	private void updateMin(int x0, int y0, int x1, int y1) {
		int x = x0;
        int y = y0;

        if ((y < 0 && y1 < 0) || (y >= m_XMin.length && y1 >= m_XMin.length)) {
            return;
        }

        int dx = x1 - x0;
        int dy = y1 - y0;
        int sx, sy, ax, ay, decx, decy;

        if (dx > 0) {
            sx = 1;
        }
        else if (dx < 0) {
            dx = -dx;
            sx = -1;
        }
        else {
            sx = 0;
        }

        if (dy > 0) {
            sy = 1;
        }
        else if (dy < 0) {
            dy = -dy;
            sy = -1;
        }
        else {
            sy = 0;
        }

        ax = 2 * dx;
        ay = 2 * dy;

        // In the x-major case x moves by one on each step, and y moves when the decision term is
        // non-negative. Tracing (0,0) to (4,2): ax=8, ay=4 and decy starts at 0, so the points
        // visited are (0,0), (1,1), (2,1), (3,2), (4,2), one or more per row.
        if (dy <= dx) {
            decy = ay - dx;

            while (true) {
                // Rows outside the image are stepped through without writing, so the walk keeps
                // its true position when it enters the image.
                if ((0 <= y) && (y < m_Height) && (x < m_XMin[y])) {
                    if (x < 0) {
                        m_XMin[y] = 0;
                    }
                    else {
                        m_XMin[y] = x;
                    }
                }

                // The end point is recorded before the walk stops, and a zero-length segment
                // writes its single point once.
                if (x == x1) {
                	return;
                }

                if (decy >= 0) {
                    decy -= ax;
                    y += sy;
                }

                x += sx;
                decy += ay;
            }
        }
        else {
            // The y-major case is the same walk with x and y swapped: one step per row, so every
            // row between the endpoints gets a bound.
            decx = ax - dy;

            while (true) {
                if ((0 <= y) && (y < m_Height) && (x < m_XMin[y])) {
                    if (x < 0) {
                        m_XMin[y] = 0;
                    }
                    else {
                        m_XMin[y] = x;
                    }
                }

                if (y == y1) {
                    break;
                }

                if (decx >= 0) {
                    decx -= ay;
                    x += sx;
                }

                y += sy;
                decx += ax;
            }
        }
	}
	
	/**
	 * Same Bresenham walk as updateMin, but it raises m_XMax on each visited row and clamps
	 * columns at or beyond the image width to width-1.
	 */
	private void updateMax(int x0, int y0, int x1, int y1) {
		int x = x0;
        int y = y0;

        if ((y < 0 && y1 < 0) || (y >= m_XMax.length && y1 >= m_XMax.length)) {
            return;
        }

        int dx = x1 - x0;
        int dy = y1 - y0;
        int sx, sy, ax, ay, decx, decy;

        if (dx > 0) {
            sx = 1;
        }
        else if (dx < 0) {
            dx = -dx;
            sx = -1;
        }
        else {
            sx = 0;
        }

        if (dy > 0) {
            sy = 1;
        }
        else if (dy < 0) {
            dy = -dy;
            sy = -1;
        }
        else {
            sy = 0;
        }

        ax = 2 * dx;
        ay = 2 * dy;

        if (dy <= dx) {
            decy = ay - dx;

            while (true) {
                if ((0 <= y) && (y < m_Height) && (x > m_XMax[y])) {
                    if (x >= m_Width) {
                        m_XMax[y] = m_Width - 1;
                    }
                    else {
                        m_XMax[y] = x;
                    }
                }

                if (x == x1) {
                	return;
                }

                if (decy >= 0) {
                    decy -= ax;
                    y += sy;
                }

                x += sx;
                decy += ay;
            }
        }
        else {
            decx = ax - dy;

            while (true) {
                if ((0 <= y) && (y < m_Height) && (x > m_XMax[y])) {
                    if (x >= m_Width) {
                        m_XMax[y] = m_Width - 1;
                    }
                    else {
                        m_XMax[y] = x;
                    }
                }

                if (y == y1) {
                    break;
                }

                if (decx >= 0) {
                    decx -= ay;
                    x += sx;
                }

                y += sy;
                decx += ax;
            }
        }
	}
	
	/**
	 * Orders the vertices by y and dispatches. Three distinct rows go to updateEdgeBuffer1 in
	 * ascending order. Two vertices sharing the larger y go to updateEdgeBuffer2 with the lone
	 * vertex first; two sharing the smaller y go to updateEdgeBuffer3 with the lone vertex last.
	 * Every path returns true.
	 */
	private boolean computeEdgeBuffers(int x0, int y0, int x1, int y1, int x2, int y2) {
		// Sort the y coordinates.
        if ((y0 < y1) && (y1 < y2)) {
        	return updateEdgeBuffer1(x0, y0, x1, y1, x2, y2);
        }
        if ((y0 < y2) && (y2 < y1)) {
        	return updateEdgeBuffer1(x0, y0, x2, y2, x1, y1);
        }
        if ((y1 < y0) && (y0 < y2)) {
        	return updateEdgeBuffer1(x1, y1, x0, y0, x2, y2);
        }
        if ((y1 < y2) && (y2 < y0)) {
        	return updateEdgeBuffer1(x1, y1, x2, y2, x0, y0);
        }
        if ((y2 < y0) && (y0 < y1)) {
        	return updateEdgeBuffer1(x2, y2, x0, y0, x1, y1);
        }
        if ((y2 < y1) && (y1 < y0)) {
        	return updateEdgeBuffer1(x2, y2, x1, y1, x0, y0);
        }

        // Triangles with one horizontal edge.
        if ((y0 < y1) && (y1 == y2)) {
        	return updateEdgeBuffer2(x0, y0, x1, y1, x2, y2);
        }
        if ((y1 < y2) && (y2 == y0)) {
        	return updateEdgeBuffer2(x1, y1, x2, y2, x0, y0);
        }
        if ((y2 < y1) && (y1 == y0)) {
        	return updateEdgeBuffer2(x2, y2, x1, y1, x0, y0);
        }
        if ((y0 == y1) && (y1 < y2)) {
        	return updateEdgeBuffer3(x0, y0, x1, y1, x2, y2);
        }
        if ((y0 == y2) && (y2 < y1)) {
        	return updateEdgeBuffer3(x0, y0, x2, y2, x1, y1);
        }
        if ((y2 == y1) && (y1 < y0)) {
        	return updateEdgeBuffer3(x2, y2, x1, y1, x0, y0);
        }

        // Degenerated triangle with 3 points on a horizontal line.
        int minx = Math.min(x0, Math.min(x1,x2));
        int maxx = Math.max(x0, Math.max(x1, x2));
        updateMin(minx, y0, minx, y0);
        updateMax(maxx, y0, maxx, y0);
		
		return true;
	}
	
	/**
	 * Expects y0 < y1 < y2. The sign of the cross product of (v1 - v0) and (v2 - v0) tells which
	 * side of the long edge v0-v2 the middle vertex lies on; the two short edges bound that side
	 * and the long edge bounds the other.
	 */
	private boolean updateEdgeBuffer1(int x0, int y0, int x1, int y1, int x2, int y2) {
		int dx0, dy0, dx1, dy1;
        double det;

        dx0 = x1 - x0;
        dy0 = y1 - y0;
        dx1 = x2 - x0;
        dy1 = y2 - y0;

        det = dx0 * dy1 - dx1 * dy0;
        // A negative sign means the middle vertex is left of the long edge. For v0=(0,0),
        // v1=(-5,5), v2=(0,10): dx0=-5, dy0=5, dx1=0, dy1=10, det=-50, so the short edges set the
        // left bounds.
        if (det < 0.0) {
            updateMin(x0, y0, x1, y1);
            updateMin(x1, y1, x2, y2);
            updateMax(x0, y0, x2, y2);
            return true;
        }
        else if (det > 0.0)  {
            updateMax(x0, y0, x1, y1);
            updateMax(x1, y1, x2, y2);
            updateMin(x0, y0, x2, y2);
            return true;
        }
        else {
            // Degenerated triangle with 3 points on a line
            updateMin(x0, y0, x2, y2);
            updateMax(x0, y0, x2, y2);
            return true;
        }
	}
	
	/**
	 * Expects y0 < y1 == y2: v0 is the single top vertex and v1-v2 the bottom row. The edge to
	 * whichever of v1 and v2 has the larger x bounds the right side, and the other edge bounds the
	 * left.
	 */
	private boolean updateEdgeBuffer2(int x0, int y0, int x1, int y1, int x2, int y2) {
		if (x1 < x2) {
            updateMax(x0, y0, x2, y2);
            updateMin(x0, y0, x1, y1);
            return true;
        }
        else if (x1 != x2) {
            updateMin(x0, y0, x2, y2);
            updateMax(x0, y0, x1, y1);
            return true;
        }
        else {
            // Degenerated triangle with two equal points, i.e. a line
            updateMin(x0, y0, x2, y2);
            updateMax(x0, y0, x2, y2);
            return true;
        }
	}
	
	/**
	 * Expects y0 == y1 < y2: v0 and v1 share the top row and v2 is the single bottom vertex. The
	 * edge from whichever top vertex has the larger x down to v2 bounds the right side.
	 */
	private boolean updateEdgeBuffer3(int x0, int y0, int x1, int y1, int x2, int y2) {
		if (x0 < x1) {
            updateMax(x1, y1, x2, y2);
            updateMin(x0, y0, x2, y2);
            return true;
        }
        else if (x0 != x1) {
            updateMin(x1, y1, x2, y2);
            updateMax(x0, y0, x2, y2);
            return true;
        }
        else {
            // Degenerated triangle with two equal points, i.e. a line
            updateMin(x0, y0, x2, y2);
            updateMax(x0, y0, x2, y2);
            return true;
        }
	}
}
