/*
 * Finds edges in the source image with the Canny method, set up by the setters and run by process.
 * The image is reduced to luminance, blurred with a separable Gaussian, and differentiated by
 * central differences. Non-maxima along each gradient direction are dropped, and edges are grown
 * from strong maxima into connected weak ones. The gradients are kept for the caller, and the
 * result is an opaque white-on-black image.
 */
package torrotor.capture;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Canny edge detection of an image: the luminance is smoothed with a Gaussian, its gradient is
 * taken, thinned to the local maxima along the gradient direction, and the maxima are followed
 * from the high threshold down to the low one. The edges image is white on black (TYPE_INT_ARGB).
 */
public class CannyEdgeDetector
{
	/**
	 * The Gaussian width is fixed at 2 pixels; only the number of taps can be set.
	 */
	private static final float GAUSSIAN_SIGMA = 2f;

	/**
	 * Both thresholds are gradient magnitudes in luminance units (0 to 255) per pixel.
	 */
	private float m_LowThreshold = 2.5f;
	private float m_HighThreshold = 7.5f;
	/**
	 * Taps per side, center included: a width of 16 gives a 31-tap filter. A width of 0 or less is
	 * treated as 1, which leaves the image unsmoothed.
	 */
	private int m_GaussianKernelWidth = 16;
	private BufferedImage m_SourceImage;
	private BufferedImage m_EdgesImage;
	private float[] m_XGradient;
	private float[] m_YGradient;

	public void setLowThreshold(float threshold)
	{
		m_LowThreshold = threshold;
	}

	public void setHighThreshold(float threshold)
	{
		m_HighThreshold = threshold;
	}

	public void setGaussianKernelWidth(int width)
	{
		m_GaussianKernelWidth = width;
	}

	public void setSourceImage(BufferedImage image)
	{
		m_SourceImage = image;
	}

	public BufferedImage getEdgesImage()
	{
		return m_EdgesImage;
	}

	public float[] getXGradient()
	{
		return m_XGradient;
	}

	public float[] getYGradient()
	{
		return m_YGradient;
	}

	/**
	 * Needs a source image to be set first; each call replaces the edges image and both gradient
	 * arrays.
	 */
	public void process()
	{
		int w = m_SourceImage.getWidth();
		int h = m_SourceImage.getHeight();
		float[] lum = new float[w * h];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int rgb = m_SourceImage.getRGB(x, y);
				lum[y * w + x] = 0.299f * ((rgb >> 16) & 0xff) + 0.587f * ((rgb >> 8) & 0xff) + 0.114f * (rgb & 0xff);
			}
		}
		// Gaussian smoothing, one direction after the other
		int r = Math.max(1, m_GaussianKernelWidth);
		float[] kernel = new float[r];
		for (int i = 0; i < r; i++)
		{
			// For example, kernel[0] is 1, kernel[2] is exp(-4/8) ≈ 0.61 and kernel[6] ≈ 0.011.
			kernel[i] = (float) Math.exp(-i * i / (2.0 * GAUSSIAN_SIGMA * GAUSSIAN_SIGMA));
		}
		float[] tmp = new float[w * h];
		float[] smooth = new float[w * h];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				float sum = 0, wsum = 0;
				for (int i = -r + 1; i < r; i++)
				{
					// Samples past the border repeat the edge pixel, and dividing by wsum keeps a
					// flat area at its own value.
					int xx = Math.min(w - 1, Math.max(0, x + i));
					sum += kernel[Math.abs(i)] * lum[y * w + xx];
					wsum += kernel[Math.abs(i)];
				}
				tmp[y * w + x] = sum / wsum;
			}
		}
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				float sum = 0, wsum = 0;
				for (int i = -r + 1; i < r; i++)
				{
					int yy = Math.min(h - 1, Math.max(0, y + i));
					sum += kernel[Math.abs(i)] * tmp[yy * w + x];
					wsum += kernel[Math.abs(i)];
				}
				smooth[y * w + x] = sum / wsum;
			}
		}
		// gradient and its magnitude
		m_XGradient = new float[w * h];
		m_YGradient = new float[w * h];
		float[] mag = new float[w * h];
		// Border rows and columns are skipped so that i±1 and i±w stay inside the image; their
		// gradient and magnitude stay 0.
		for (int y = 1; y < h - 1; y++)
		{
			for (int x = 1; x < w - 1; x++)
			{
				int i = y * w + x;
				// The central difference is halved, so neighbours of 10 and 30 give 10.
				m_XGradient[i] = (smooth[i + 1] - smooth[i - 1]) / 2f;
				m_YGradient[i] = (smooth[i + w] - smooth[i - w]) / 2f;
				mag[i] = (float) Math.hypot(m_XGradient[i], m_YGradient[i]);
			}
		}
		// local maxima along the gradient direction
		float[] maxima = new float[w * h];
		for (int y = 1; y < h - 1; y++)
		{
			for (int x = 1; x < w - 1; x++)
			{
				int i = y * w + x;
				double angle = Math.toDegrees(Math.atan2(m_YGradient[i], m_XGradient[i]));
				// The direction is folded onto 0 to 180 degrees, since opposite gradients lie
				// along the same line.
				if (angle < 0) angle += 180;
				int step;
				// The step selects the neighbour pair across the edge. Because y grows downward,
				// 45° (gx equal to gy) compares i−w−1 with i+w+1.
				if (angle < 22.5 || angle >= 157.5) step = 1;
				else if (angle < 67.5) step = w + 1;
				else if (angle < 112.5) step = w;
				else step = w - 1;
				if (mag[i] >= mag[i - step] && mag[i] >= mag[i + step]) maxima[i] = mag[i];
			}
		}
		// hysteresis: follow from the strong maxima through the weak ones
		int[] pixels = new int[w * h];
		// Opaque black marks a pixel that is not yet an edge, so this array also serves as the
		// visited set.
		java.util.Arrays.fill(pixels, 0xff000000);
		int[] stack = new int[w * h];
		for (int i = 0; i < w * h; i++)
		{
			// Only strong maxima start a trace, and a pixel already reached by an earlier trace is
			// skipped.
			if (maxima[i] < m_HighThreshold || pixels[i] != 0xff000000) continue;
			int top = 0;
			stack[top++] = i;
			// Each pixel is marked before it is pushed, so it is pushed at most once and a stack
			// of w*h entries is enough.
			pixels[i] = 0xffffffff;
			while (top > 0)
			{
				int p = stack[--top];
				int px = p % w, py = p / w;
				for (int dy = -1; dy <= 1; dy++)
				{
					for (int dx = -1; dx <= 1; dx++)
					{
						int nx = px + dx, ny = py + dy;
						if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
						int n = ny * w + nx;
						// A weak maximum becomes an edge only through a chain of 8-connected
						// neighbours leading back to a strong one.
						if (pixels[n] == 0xff000000 && maxima[n] >= m_LowThreshold)
						{
							pixels[n] = 0xffffffff;
							stack[top++] = n;
						}
					}
				}
			}
		}
		m_EdgesImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// A TYPE_INT_ARGB raster stores one int per pixel, row by row, the same layout as pixels,
		// so a direct copy fills the image.
		System.arraycopy(pixels, 0, ((DataBufferInt) m_EdgesImage.getRaster().getDataBuffer()).getData(), 0, pixels.length);
	}
}
