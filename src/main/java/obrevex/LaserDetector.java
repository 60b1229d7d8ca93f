package obrevex;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import tallelio.MAT;

public class LaserDetector {
	
	/**
	 * Apply median filter with radius 'r' to the green channel of image
	 * 'srcimage' and return the result as a new image of the same size.
	 * 
	 * @param srcimage
	 * @param r
	 */
	public static BufferedImage medianFilterImage(BufferedImage srcimage, int r) {
		// Window buffer of (2r+1)^2 samples; r = 1 gives 9.
		int[] 	f = new int[(2*r+1)*(2*r+1)];
		int		w = srcimage.getWidth();
		int		h = srcimage.getHeight();
		
		BufferedImage dstimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		// The cast requires an int-packed raster such as TYPE_INT_RGB.
		int[] src = ((DataBufferInt) srcimage.getRaster().getDataBuffer()).getData();
		int[] dst = ((DataBufferInt) dstimage.getRaster().getDataBuffer()).getData(); 
		
		// Index of the median in the sorted window; r = 1 gives 1*3 + 1 = 4.
		int c = (2*r+1) * r + r;
		int fs = (2*r+1) * (2*r+1);
		
		// A border r pixels wide is never written and stays black.
		for (int x = r; x < w-r; x++) {
			for (int y = r; y < h-r; y++) {
				int k = 0;
				for (int i = -r; i <= r; i++) {
					for (int j = -r; j <= r; j++) {
						// Only the green channel is sampled.
						f[k++] = (src[x + i + (y + j)*w] >> 8) & 255;
					}
				}
				
				k = 0;
				// Exchange sort that steps back after each swap, so the window is fully sorted
				// when the loop ends.
				do {
					if (f[k] > f[k+1]) {
						int t = f[k];
						f[k] = f[k+1];
						f[k+1] = t;
						if (k > 0) k--;
					}
					else {
						k++;
					}
				} while (k+1 < fs);		
				
				
				int j = x + y * w;
				int fc = f[c];
				// Only pixels whose window median is nonzero keep their source green; all others
				// stay 0.
				if (f[c] != 0) {
					dst[j] = src[j] & (255<<8);
				}
			}
		}
		return dstimage;
	}
	
	static double minV, maxV, minH, maxH;
	
	/**
	 * Returns the intensity-weighted mean row of the strongest green run in column x that is no
	 * wider than maxLaserWidth, or -1 if none qualifies. A run still open when the loop ends is
	 * not evaluated.
	 */
	static double findMassCenter(int x, BufferedImage srcimage, int startPos, int endPos, int maxLaserWidth) {

		int[] src = ((DataBufferInt) srcimage.getRaster().getDataBuffer()).getData(); 
		int h = srcimage.getHeight();
		int w = srcimage.getWidth();
		
		double cog = -1;				// center of gravity
		
		int ps = 0;						// pixel sumation
		
		int s = 0;
		int n = 0;
		
		int maxps = 0;
		int maxy = 0;
		int maxn = 0;
		
		for (int y = startPos; y < Math.min(h, endPos); y++) {

			int pv = (src[x + y*w] >> 8) & 255;
			
			if (pv == 0) {				// End of laser?
				if (s > 0) {			// Was laser?
					if (n <= maxLaserWidth && ps > maxps) {
						maxps = ps;		// Save max laser value candidate
						cog = ((double)s) / ps;
						maxy = y-1;
						maxn = n;
					}
					s = 0;
					n = 0;
					ps = 0;
				}
			}
			else {
				s += y * pv;
				ps += pv;
				n++;
			}
		}

		// Remove previously founded laser pixels from image
		for (int i = 0; i < maxn; i++) {
			// The chosen run is overwritten in the source image. Its gray value has nonzero green,
			// so a later call still sees those pixels.
			src[x + (maxy-i) * w] = 0x404040;
		}

		return cog;
	}

	/**
	 * Marks the detected laser center points of 'XY' in image 'dstimage'.
	 * 
	 * 
	 * @param XY
	 * @param dstimage
	 */
	public static void markLaserCenter(MAT XY, BufferedImage dstimage) {
		
		int[] dst = ((DataBufferInt) dstimage.getRaster().getDataBuffer()).getData(); 
		int w = dstimage.getWidth();
		int h = dstimage.getHeight();
		
		int n = MAT.columns(XY);
		for (int i = 0; i < n; i++) {
			// Adding 0.5 before truncation rounds non-negative coordinates to the nearest pixel.
			int x = (int) (XY.gets(1, i+1) + 0.5);
			int y = (int) (XY.gets(2, i+1) + 0.5);
			// A negative third row marks a point that was not found, so it is not drawn.
			if (XY.gets(3, i+1) >= 0) {
				int j = x + y * w;
				int old = dst[j];
				// Pixels with any channel already at 255 are left unchanged; marks use 254.
				if ((old & (255<<16)) != (255<<16) && (old & (255<<8)) != (255<<8) && (old & 255) != 255)
					dst[j] = 254<<16 | 254<<8 | 254;
			}
		}
	}
	
	private static int clamp2byte(double x) {
		return x < 0 ? 0 : x > 255 ? 255 : (int)(x);
	}
	
	public static BufferedImage segmentImage(BufferedImage srcimage, int colorThreshold, int brightnessThreshold) {

		int w = srcimage.getWidth();
		int h = srcimage.getHeight();
		int[] src = null;

		BufferedImage dstimage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		if (srcimage.getType() != BufferedImage.TYPE_INT_RGB) {
			BufferedImage apu = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			apu.getGraphics().drawImage(srcimage, 0, 0, null);
			src = ((DataBufferInt) apu.getRaster().getDataBuffer()).getData();

		}
		else src = ((DataBufferInt) srcimage.getRaster().getDataBuffer()).getData();
		
		int[] dst = ((DataBufferInt) dstimage.getRaster().getDataBuffer()).getData(); 

		int l = 0;
		int sr, sg, sb;
		int dr, dg, db;

		int size = w*h;
		int i = 0;
		for (int j = 0; j < size; j++) {
			int pv = src[i++];
			int pr = (pv >> 16) & 255;
			int pg = (pv >> 8) & 255;
			int pb = (pv >> 0) & 255;

			l = Math.max(pr, Math.max(pg, pb));
			if (l < 1) l = 1;
			// Scales the pixel so its largest channel becomes 255. For example, (100,200,50)
			// becomes (127,255,63).
			sr = pr * 255 / l;
			sg = pg * 255 / l;
			sb = pb * 255 / l;
			
			if (sr > 255)System.out.println("sr "+ sr);
			if (sg > 255)System.out.println("sg "+ sg);
			if (sb > 255)System.out.println("sb "+ sb);

			dr = 0 - sr;
			dg = 255 - sg;
			db = 0 - sb;

			// Distance from pure green, (0,255,0), after scaling.
			int d = (int) (Math.sqrt(dr * dr  + dg * dg + db * db));

			pv = 0;
			// Red 64 flags brightness and blue 64 flags green hue. A pixel that passes both tests
			// and is clearly green gets its brightness in the green channel instead.
			if (l > brightnessThreshold) pv += 64 << 16;
			if (d < colorThreshold) pv += 64;
			
			if (l > brightnessThreshold && d < colorThreshold && sg > sb * 0.8 && sg > sr * 0.9) pv = l << 8;	
				
			dst[j] = pv;
		}

		return dstimage;
	}
	
	
	
	static void thresholdImage(int cth, int bth, byte[] src, byte[] dst, int w, int h) {

		int size = w*h;
		int j;
		for (int i = 0; i < size; i++) {
			j = i*3;
			// Source bytes are in B,G,R order, three per pixel.
			int pr = src[j+2] & 255;
			int pg = src[j+1] & 255;
			int pb = src[j+0] & 255;

			int l = Math.max(pr, Math.max(pg, pb));
			if (l < 1) l = 1;
			int sr = pr * 255 / l;
			int sg = pg * 255 / l;
			int sb = pb * 255 / l;
			if (sr > 255)System.out.println("sr "+ sr);
			if (sg > 255)System.out.println("sg "+ sg);
			if (sb > 255)System.out.println("sb "+ sb);
			
			int dr = 0 + sr;
			int dg = 255 - sg;
			int db = 0 + sb;

			int d = (int) (Math.sqrt(dr * dr  + dg * dg + db * db));

			dst[j+2] = 0;
			dst[j+1] = 0;
			dst[j+0] = 0;
  
			if (l > bth) dst[j+1] = (byte)(64-1);
			if (d < cth) dst[j+0] = (byte)(64-1);
			if (l > bth && d < cth) dst[j+2] = (byte)l;
		}		
	}
	

	/**
	 * Negative Y values mark gaps, which are filled by linear interpolation toward the next valid
	 * value.
	 */
	public static void fillGaps(double[] Y) {
		int gap = Integer.MAX_VALUE;
		int l = Y.length;
		for (int i = 0; i < l; i++) {
			
			if (Y[i] < 0) {
				if (gap < 0) {			// Start of gap?
					gap = i;			// Remember start of gap
				}
			}
			else {
				if (gap > 0) {			// Were we in gap ?	
					for (int j = gap; j <= i; j++) {
						Y[j] = (Y[i] - Y[gap-1]) * (j + 1 - gap) / (i - gap + 1) + Y[gap-1];
					}
					gap = -1;
				}
			}
		}
	}
	
	/**
	 * Five-point moving average. The first and last 2 values are left as they are, and any window
	 * containing a negative value is skipped.
	 */
	public static void smoothLine(double[] Y) {
		int r = 2;
		int i, j;
		int fs = 2 * r + 1;
		
		int l = Y.length;
		double[] T = new double[l];
		
		System.arraycopy(Y, 0, T, 0, l);
		l -= r;

		i = r;
		while (i < l) {
			double v = 0, s = 0;
			for (j = -r; j <= r; j++) {
				v = T[i + j];
				if (v < 0) break;
				else s += v;
			}
			// only windows without negative values are averaged
			if (v >= 0) 
				Y[i] = s / fs;
			i++;
		}
	}

	
	/**
	 * Seven-point sliding filter over a copy, so results do not feed back into later windows. The
	 * first and last 3 values are left unchanged.
	 */
	public static void filterLine(double[] Y) {
		int i, j;
		
		int l = Y.length;
		double[] T = new double[l];
		
		System.arraycopy(Y, 0, T, 0, l);

		int r = 3;
		int c = r;

		int fs = 2 * r + 1;
		double[] f = new double[fs];

		l -= r;
		
		for (i = r; i < l; i++) {
			int k = 0;
			for (j = -r; j <= r; j++) {
				f[k++] = T[i + j];
			}

			k = 0;
			do {
				if (f[k] > f[k + 1]) {
					double t = f[k];
					f[k] = f[k + 1];
					f[k + 1] = t;
					if (k > 0)
						k--;
				} else {
					k++;
				}
			} while (k + 1 < fs);

			Y[i] = f[c];
		}
	}

	/**
	 * Finds the laser center line of image 'image' by computing for each
	 * column the center of gravity of the laser pixels between rows
	 * 'startPos' and 'endPos'. Laser segments wider than 'maxLaserWidth'
	 * are ignored. The resulting Y values are median filtered.
	 * 
	 * @param image			BufferedImage instance to search
	 * @param startPos		first row searched
	 * @param endPos		row where the search ends (exclusive)
	 * @param maxLaserWidth	largest accepted laser width in pixels
	 * 
	 * @return matrix with rows X, Y and found flag F
	 */
	public static MAT findLaserCenter(BufferedImage image, int startPos, int endPos, int maxLaserWidth) {
		int width = image.getWidth();	
		int height = image.getHeight();

		double[] Y = new double[width];	// Laser center line Y values
		double[] X = new double[width];	// Laser center line X values
		double[] F = new double[width];	// Laser center line false/true index

		// range of detected laser points, updated in the loop below
		minV = Double.MAX_VALUE;
		maxV = -Double.MAX_VALUE;
		minH = Double.MAX_VALUE;
		maxH = -Double.MAX_VALUE;
		
		// create line
		for (int x = 0; x < width; x++) {
			double cog = findMassCenter(x, image, startPos, endPos, maxLaserWidth);
			X[x] = x;
			Y[x] = cog; 
			// A column is counted as found only when cog > 0; -1 marks a column with no laser.
			F[x] = (cog > 0) ? 1 : 0; 
			if (cog > 0) {
				minV = Math.min(minV, x);
				maxV = Math.max(maxV, x);
				minH = Math.min(minH, cog);
				maxH = Math.max(maxH, cog);
			}
		}
		filterLine(Y);

		return MAT.MAT(MAT.MAT(X), MAT.$, MAT.MAT(Y), MAT.$, MAT.MAT(F));
	}


	public static BufferedImage segmentate(BufferedImage image) {
		return null;
	}
	
}
