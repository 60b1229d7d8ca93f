package obrevex;

/**
 * Demosaicing of raw Bayer images (blue at (0,0), green at (1,0) and (0,1), red at (1,1)) with the
 * adaptive homogeneity-directed (AHD) method: the image is interpolated once horizontally and once
 * vertically, and each pixel takes the direction whose neighbourhood is more homogeneous in CIELab.
 */
public class RawImageSource
{
	private static final int BLUE = 0, GREEN = 1, RED = 2;

	/**
	 * @param w image width
	 * @param h image height
	 * @param raw raw values, row by row, one unsigned byte per pixel
	 * @return one {r, g, b} triple per pixel, row by row
	 */
	public short[][] ahd_demosaic(int w, int h, byte[] raw)
	{
		float[] v = new float[w * h];
		// raw must hold at least w * h bytes. & 0xff reads each byte as 0..255.
		for (int i = 0; i < v.length; i++)
			v[i] = raw[i] & 0xff;
		return demosaic(w, h, v);
	}

	/**
	 * @param w image width
	 * @param h image height
	 * @param raw raw values, raw[y][x]
	 * @return one {r, g, b} triple per pixel, row by row
	 */
	public short[][] ahd_demosaic(int w, int h, short[][] raw)
	{
		float[] v = new float[w * h];
		// & 0xffff reads each short as unsigned, 0..65535.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				v[y * w + x] = raw[y][x] & 0xffff;
		return demosaic(w, h, v);
	}

	private static int color(int x, int y)
	{
		// Only parity matters, so a mirrored or negative position keeps its Bayer colour: (0,0) is
		// blue, (1,0) green and (1,1) red.
		if (((x ^ y) & 1) == 1)
			return GREEN;
		return (x & 1) == 0 ? BLUE : RED;
	}

	private short[][] demosaic(int w, int h, float[] raw)
	{
		// [direction][channel][pixel], direction 0 horizontal, 1 vertical
		float[][][] rgb = new float[2][3][w * h];
		for (int d = 0; d < 2; d++)
		{
			float[] g = rgb[d][GREEN];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					int i = y * w + x;
					if (color(x, y) == GREEN)
						g[i] = raw[i];
					else
					{
						int dx = d == 0 ? 1 : 0, dy = d == 0 ? 0 : 1;
						float a = at(raw, w, h, x - dx, y - dy), b = at(raw, w, h, x + dx, y + dy);
						// The estimate is the neighbour average plus a quarter of the same-colour
						// second difference. Example: a = 100, b = 120, raw 80 and outer pixels 40
						// and 40 give 110 + (160 − 80) / 4 = 130.
						float est = (a + b) / 2 + (2 * raw[i] - at(raw, w, h, x - 2 * dx, y - 2 * dy) - at(raw, w, h, x + 2 * dx, y + 2 * dy)) / 4;
						// The estimate is clamped into [min(a, b), max(a, b)] so the correction
						// can't overshoot; the 130 above becomes 120.
						g[i] = Math.max(Math.min(a, b), Math.min(Math.max(a, b), est));
					}
				}
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					int i = y * w + x;
					int c = color(x, y);
					for (int ch : new int[] { RED, BLUE })
					{
						if (c == ch)
							rgb[d][ch][i] = raw[i];
						else if (c == GREEN)
						{
							// the two same-row or same-column neighbours hold this channel
							boolean horizontal = color(x + 1, y) == ch || color(x - 1, y) == ch;
							int dx = horizontal ? 1 : 0, dy = horizontal ? 0 : 1;
							// Differences to green vary more smoothly than the channels
							// themselves, so interpolating the differences keeps edges sharper.
							rgb[d][ch][i] = g[i] + (diff(raw, g, w, h, x - dx, y - dy) + diff(raw, g, w, h, x + dx, y + dy)) / 2;
						}
						else
						{
							// the opposite colour: four diagonal neighbours
							rgb[d][ch][i] = g[i] + (diff(raw, g, w, h, x - 1, y - 1) + diff(raw, g, w, h, x + 1, y - 1)
									+ diff(raw, g, w, h, x - 1, y + 1) + diff(raw, g, w, h, x + 1, y + 1)) / 4;
						}
					}
				}
		}

		float[][][] lab = new float[2][][];
		for (int d = 0; d < 2; d++)
			lab[d] = toLab(rgb[d], w * h);

		// homogeneity: neighbours whose colour stays within the local tolerances
		int[][] homo = new int[2][w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int i = y * w + x;
				int[] nb = { idx(w, h, x - 1, y), idx(w, h, x + 1, y), idx(w, h, x, y - 1), idx(w, h, x, y + 1) };
				float[][] ldiff = new float[2][4], abdiff = new float[2][4];
				for (int d = 0; d < 2; d++)
					for (int k = 0; k < 4; k++)
					{
						ldiff[d][k] = Math.abs(lab[d][0][i] - lab[d][0][nb[k]]);
						float da = lab[d][1][i] - lab[d][1][nb[k]], db = lab[d][2][i] - lab[d][2][nb[k]];
						abdiff[d][k] = da * da + db * db;
					}
				// The tolerance is the smaller of two values: the horizontal result's worst
				// left/right step and the vertical result's worst up/down step.
				float leps = Math.min(Math.max(ldiff[0][0], ldiff[0][1]), Math.max(ldiff[1][2], ldiff[1][3]));
				float abeps = Math.min(Math.max(abdiff[0][0], abdiff[0][1]), Math.max(abdiff[1][2], abdiff[1][3]));
				for (int d = 0; d < 2; d++)
					for (int k = 0; k < 4; k++)
						if (ldiff[d][k] <= leps && abdiff[d][k] <= abeps)
							homo[d][i]++;
			}

		short[][] out = new short[w * h][3];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int i = y * w + x;
				int[] sum = new int[2];
				// Sums over the 3x3 window, mirrored at the borders. The larger sum picks the
				// direction, and a tie averages both.
				for (int yy = y - 1; yy <= y + 1; yy++)
					for (int xx = x - 1; xx <= x + 1; xx++)
						for (int d = 0; d < 2; d++)
							sum[d] += homo[d][idx(w, h, xx, yy)];
				for (int ch = 0; ch < 3; ch++)
				{
					float value;
					if (sum[0] > sum[1])
						value = rgb[0][ch][i];
					else if (sum[1] > sum[0])
						value = rgb[1][ch][i];
					else
						value = (rgb[0][ch][i] + rgb[1][ch][i]) / 2;
					// 2 − ch turns the BLUE, GREEN, RED planes into {r, g, b}. Results clamp to
					// 0..32767, so 16-bit input above that saturates.
					out[i][2 - ch] = (short)Math.max(0, Math.min(Short.MAX_VALUE, Math.round(value)));
				}
			}
		return out;
	}

	/** raw value minus interpolated green at a (mirrored) position */
	private static float diff(float[] raw, float[] g, int w, int h, int x, int y)
	{
		int i = idx(w, h, x, y);
		return raw[i] - g[i];
	}

	private static float at(float[] raw, int w, int h, int x, int y)
	{
		return raw[idx(w, h, x, y)];
	}

	/** index of (x, y), mirrored by two pixels at the borders so that the Bayer colour is kept */
	private static int idx(int w, int h, int x, int y)
	{
		// Steps of two keep the Bayer parity. w and h must be at least 2 for the result to land
		// inside the image.
		while (x < 0)
			x += 2;
		while (x >= w)
			x -= 2;
		while (y < 0)
			y += 2;
		while (y >= h)
			y -= 2;
		return y * w + x;
	}

	/** CIELab (D65) of linear RGB planes scaled to 0..255 */
	private static float[][] toLab(float[][] rgb, int n)
	{
		float[][] lab = new float[3][n];
		for (int i = 0; i < n; i++)
		{
			double r = rgb[RED][i] / 255.0, g = rgb[GREEN][i] / 255.0, b = rgb[BLUE][i] / 255.0;
			// X and Z are divided by the D65 white point, so RGB (255, 255, 255) gives X = Y = Z =
			// 1, L = 100 and a = b = 0.
			double X = (0.412453 * r + 0.357580 * g + 0.180423 * b) / 0.950456;
			double Y = 0.212671 * r + 0.715160 * g + 0.072169 * b;
			double Z = (0.019334 * r + 0.119193 * g + 0.950227 * b) / 1.088754;
			double fx = f(X), fy = f(Y), fz = f(Z);
			lab[0][i] = (float)(116 * fy - 16);
			lab[1][i] = (float)(500 * (fx - fy));
			lab[2][i] = (float)(200 * (fy - fz));
		}
		return lab;
	}

	private static double f(double t)
	{
		// Cube root above 0.008856 and linear below; the two pieces meet at the threshold.
		return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116;
	}
}
