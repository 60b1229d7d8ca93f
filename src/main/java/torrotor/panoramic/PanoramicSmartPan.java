package torrotor.panoramic;

/**
 * Panoramic autofocus ("smart pan"): several parallel panoramic layers of the same size are
 * compared pixel by pixel and the sharpest layer is chosen for each pixel. The sharpness is the
 * gradient energy summed over a small window; the chosen layer index is refined to a fraction by a
 * parabola through its neighbours and smoothed, so the focus surface stays continuous. The output
 * image blends the two layers next to the fractional index.
 */
public class PanoramicSmartPan {

	/** Radius of the sharpness window and of the surface smoothing, in mm. */
	private static final double FOCUS_RADIUS_MM = 1.0;
	private static final double SMOOTH_RADIUS_MM = 2.0;

	private final int m_Layers;
	private final short[][] m_LayerData;
	private int m_Width = 0;
	private int m_Heigth = 0;
	private double m_PixelSize = 0.2;
	private double[] m_LayerValues = null;
	private short[] m_Img = null;

	public PanoramicSmartPan(int nLayers) {
		m_Layers = nLayers;
		m_LayerData = new short[nLayers][];
	}

	/** Layer images are row by row, width times height values, and all of the same size. */
	public void setLayerData(short[] data, int layer, int width, int height) {
		// Width and height come from the latest call.
		m_LayerData[layer] = data;
		m_Width = width;
		m_Heigth = height;
	}

	/** Pixel size in mm; it sets the window sizes. */
	public void setPixelSize(double pixelSize) {
		if (pixelSize > 0)
			m_PixelSize = pixelSize;
	}

	public void findOptimalLayer() {
		// Every layer must be set and hold at least width times height values before this call.
		int n = m_Width * m_Heigth;
		// A 0.2 mm pixel gives a focus radius of 5 and a smoothing radius of 10, so 11 x 11 and 21
		// x 21 windows; the floor of 1 keeps a window when pixels are larger than 2 mm.
		int focusRadius = Math.max(1, (int) Math.round(FOCUS_RADIUS_MM / m_PixelSize));
		int smoothRadius = Math.max(1, (int) Math.round(SMOOTH_RADIUS_MM / m_PixelSize));
		double[][] sharpness = new double[m_Layers][];
		for (int l = 0; l < m_Layers; l++)
			sharpness[l] = boxSum(gradientEnergy(m_LayerData[l]), focusRadius);

		double[] index = new double[n];
		for (int i = 0; i < n; i++) {
			int best = 0;
			for (int l = 1; l < m_Layers; l++)
				if (sharpness[l][i] > sharpness[best][i])
					best = l;
			double frac = best;
			// The parabola needs a layer on each side, so the first and last layers keep whole
			// indices. Ties keep the lower layer because only a strictly larger sharpness replaces
			// best.
			if (best > 0 && best < m_Layers - 1) {
				double a = sharpness[best - 1][i], b = sharpness[best][i], c = sharpness[best + 1][i];
				double den = a - 2 * b + c;
				// Since b is the maximum, den is never positive; den == 0 means flat neighbours
				// and is skipped to avoid dividing by zero. The shift stays within half a layer:
				// a=2, b=4, c=3 gives den=-3 and best + 0.167.
				if (den < 0)
					frac = best + 0.5 * (a - c) / den;
			}
			index[i] = frac;
		}
		// The smoothed surface is a window mean of the index map.
		double[] sums = boxSum(index, smoothRadius);
		// Dividing by the clipped window size keeps borders unbiased: with radius 10, a corner
		// pixel averages 121 values, not 441.
		double[] counts = boxSum(filled(n, 1.0), smoothRadius);
		m_LayerValues = new double[n];
		m_Img = new short[n];
		for (int i = 0; i < n; i++) {
			double v = sums[i] / counts[i];
			// The clamp keeps lower and higher valid layer indices.
			v = Math.max(0, Math.min(m_Layers - 1, v));
			m_LayerValues[i] = v;
			int lower = (int) Math.floor(v);
			// At the top layer, higher equals lower and alpha is 0, so there is no index past the
			// last layer.
			int higher = Math.min(lower + 1, m_Layers - 1);
			double alpha = v - lower;
			// v = 2.25 blends 0.75 of layer 2 with 0.25 of layer 3.
			m_Img[i] = (short) Math.round((1 - alpha) * m_LayerData[lower][i] + alpha * m_LayerData[higher][i]);
		}
	}

	public short[] getImg() {
		return m_Img;
	}

	public int getImgWidth() {
		return m_Width;
	}

	public int getImgHeigth() {
		return m_Heigth;
	}

	/** The fractional layer index of each output pixel, row by row. */
	public double[] getLayerValues() {
		return m_LayerValues;
	}

	/**
	 * Mean of the values in a window of wRows x wCols centred on (row, col); the part of the window
	 * outside the image is left out.
	 */
	public static double getMean(short[] data, int width, int height, int row, int col, int wRows, int wCols) {
		int r0 = Math.max(0, row - wRows / 2), r1 = Math.min(height - 1, row - wRows / 2 + wRows);
		int c0 = Math.max(0, col - wCols / 2), c1 = Math.min(width - 1, col - wCols / 2 + wCols);
		double sum = 0;
		int cnt = 0;
		for (int r = r0; r <= r1; r++)
			for (int c = c0; c <= c1; c++) {
				sum += data[r * width + c];
				cnt++;
			}
		// This gives 0 only when the window lies wholly outside the image.
		return cnt == 0 ? 0 : sum / cnt;
	}

	/**
	 * Copies the (w+1) x (w+1) square centred on (x, y) into out, row by row; entries outside the
	 * image are left untouched.
	 */
	public static void getNeighboursSquare(short[] data, short[] out, int x, int y, int w, int height, int width) {
		// out must hold (w+1) squared entries, indexed j * (w+1) + i.
		int x0 = x - w / 2, y0 = y - w / 2;
		for (int j = 0; j <= w; j++) {
			int r = y0 + j;
			if (r < 0 || r >= height)
				continue;
			for (int i = 0; i <= w; i++) {
				int c = x0 + i;
				if (c >= 0 && c < width)
					out[j * (w + 1) + i] = data[r * width + c];
			}
		}
	}

	private double[] gradientEnergy(short[] data) {
		double[] g = new double[m_Width * m_Heigth];
		for (int r = 0; r < m_Heigth; r++)
			for (int c = 0; c < m_Width; c++) {
				int i = r * m_Width + c;
				// Forward differences, so the last column and the last row get a zero term on that
				// axis.
				double dx = c + 1 < m_Width ? data[i + 1] - data[i] : 0;
				double dy = r + 1 < m_Heigth ? data[i + m_Width] - data[i] : 0;
				g[i] = dx * dx + dy * dy;
			}
		return g;
	}

	private static double[] filled(int n, double v) {
		double[] a = new double[n];
		java.util.Arrays.fill(a, v);
		return a;
	}

	/** Sum over the (2r+1) square around each pixel, clipped at the borders (integral image). */
	private double[] boxSum(double[] v, int r) {
		int w = m_Width, h = m_Heigth;
		// The extra zero row and column let the lookups at x0 = 0 or y0 = 0 work without a test.
		double[] sat = new double[(w + 1) * (h + 1)];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				sat[(y + 1) * (w + 1) + x + 1] = v[y * w + x] + sat[y * (w + 1) + x + 1]
						+ sat[(y + 1) * (w + 1) + x] - sat[y * (w + 1) + x];
		double[] out = new double[w * h];
		for (int y = 0; y < h; y++) {
			// y1 and x1 are exclusive ends in integral-image coordinates.
			int y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
			for (int x = 0; x < w; x++) {
				int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1);
				out[y * w + x] = sat[y1 * (w + 1) + x1] - sat[y0 * (w + 1) + x1]
						- sat[y1 * (w + 1) + x0] + sat[y0 * (w + 1) + x0];
			}
		}
		return out;
	}
}
