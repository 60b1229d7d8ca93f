package belsatec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

/**
 * Fits a mixture of Gaussians to a gray level histogram with the expectation maximisation
 * algorithm ("Fit Color Range To Data" of the levels dialogs). The means of the fitted
 * components become the colour points of the histogram panel's gradient panel, and the fitted
 * curves are drawn over the histogram.
 */
public class EMFit
{
	private static final int COMPONENTS = 4;
	private static final int MAX_ITERATIONS = 200;
	private static final double EPSILON = 1e-6;

	private final double[] m_Histo;
	private final LevelsDlg.HistoPanel m_Panel;
	private final int m_Width;
	private final int m_Height;
	private final int m_MaxGray;

	private double[] m_Means = new double[COMPONENTS];
	private double[] m_Sigmas = new double[COMPONENTS];
	private double[] m_Weights = new double[COMPONENTS];

	/**
	 * @param histo histogram, one count per gray level; it is copied, so callers may change it
	 *            afterwards
	 * @param panel the histogram panel the fit is shown on
	 * @param width width of the histogram panel
	 * @param height height of the histogram panel
	 * @param maxGray the highest gray level
	 */
	public EMFit(double[] histo, LevelsDlg.HistoPanel panel, int width, int height, int maxGray)
	{
		// The histogram is copied, so a caller changing its array during or after the fit does not
		// affect it.
		m_Histo = histo.clone();
		m_Panel = panel;
		m_Width = width;
		m_Height = height;
		m_MaxGray = maxGray;
	}

	/**
	 * Runs the fit and shows its result.
	 */
	public void StartEM()
	{
		if (!fit())
			return;

		if (m_Panel != null)
		{
			LevelsDlg.GradientPanel gp = m_Panel.getGradientPanel();
			if (gp != null)
				gp.setPoints(m_Means.clone());
			drawFit();
		}
	}

	/**
	 * Fits the mixture. Returns false when the histogram holds no counts.
	 */
	private boolean fit()
	{
		// Entries past maxGray are ignored, as is a shorter histogram's missing tail.
		int bins = Math.min(m_Histo.length, m_MaxGray + 1);
		double total = 0.0;
		for (int i = 0; i < bins; i++)
			total += Math.max(0.0, m_Histo[i]);
		if (total <= 0.0)
			return false;

		// start with the means at the quantiles 1/8, 3/8, 5/8 and 7/8 of the data
		double cum = 0.0;
		int k = 0;
		for (int i = 0; i < bins && k < COMPONENTS; i++)
		{
			cum += Math.max(0.0, m_Histo[i]);
			// With 800 counts, the thresholds are 100, 300, 500 and 700. A bin crossing several
			// thresholds sets several means.
			while (k < COMPONENTS && cum >= total * (2 * k + 1) / (2.0 * COMPONENTS))
				m_Means[k++] = i;
		}
		// For means at 20 and 220, every deviation starts at 50. The floor of 1 keeps gauss from
		// dividing by 0 when all the data lies in one bin.
		double spread = Math.max(1.0, (m_Means[COMPONENTS - 1] - m_Means[0]) / COMPONENTS);
		for (k = 0; k < COMPONENTS; k++)
		{
			m_Sigmas[k] = spread;
			m_Weights[k] = 1.0 / COMPONENTS;
		}

		double[] resp = new double[COMPONENTS];
		double lastLogLike = Double.NEGATIVE_INFINITY;
		for (int it = 0; it < MAX_ITERATIONS; it++)
		{
			double[] sumR = new double[COMPONENTS];
			double[] sumRX = new double[COMPONENTS];
			double[] sumRXX = new double[COMPONENTS];
			double logLike = 0.0;

			// expectation: share each bin among the components
			for (int i = 0; i < bins; i++)
			{
				double n = m_Histo[i];
				// Empty bins add nothing to the sums or the likelihood.
				if (n <= 0.0)
					continue;
				double sum = 0.0;
				for (k = 0; k < COMPONENTS; k++)
				{
					resp[k] = m_Weights[k] * gauss(i, m_Means[k], m_Sigmas[k]);
					sum += resp[k];
				}
				// Far from every component the densities underflow to 0; skipping the bin avoids
				// log(0) and division by 0.
				if (sum <= 0.0)
					continue;
				logLike += n * Math.log(sum);
				for (k = 0; k < COMPONENTS; k++)
				{
					double r = n * resp[k] / sum;
					sumR[k] += r;
					sumRX[k] += r * i;
					sumRXX[k] += r * i * (double)i;
				}
			}

			// maximisation: new weights, means and deviations
			for (k = 0; k < COMPONENTS; k++)
			{
				// A component no bin is shared with keeps its previous values.
				if (sumR[k] <= 0.0)
					continue;
				m_Weights[k] = sumR[k] / total;
				m_Means[k] = sumRX[k] / sumR[k];
				double var = sumRXX[k] / sumR[k] - m_Means[k] * m_Means[k];
				// The variance floor of 0.25 keeps every deviation at 0.5 or more, so a component
				// on a single bin keeps a finite peak.
				m_Sigmas[k] = Math.sqrt(Math.max(var, 0.25));
			}

			// The fit stops when the log-likelihood changes by at most a millionth of itself. On
			// the first pass the previous value is minus infinity, so the loop always goes on.
			if (Math.abs(logLike - lastLogLike) <= EPSILON * Math.abs(logLike))
				break;
			lastLogLike = logLike;
		}
		return true;
	}

	private static double gauss(double x, double mean, double sigma)
	{
		double d = (x - mean) / sigma;
		return Math.exp(-0.5 * d * d) / (sigma * Math.sqrt(2.0 * Math.PI));
	}

	/**
	 * Draws the fitted components over the histogram panel's bars.
	 */
	private void drawFit()
	{
		BufferedImage buffer = m_Panel.getBuffer();
		// Without a buffer or a panel size there is nothing to draw on.
		if (buffer == null || m_Width <= 0 || m_Height <= 0)
			return;

		// The bars are copied into a new image, so the panel's buffer is left as it is.
		BufferedImage paint = new BufferedImage(buffer.getWidth(), buffer.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = paint.createGraphics();
		g2.drawImage(buffer, 0, 0, null);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(1.0f));

		// the curves share one scale: the highest value of their sum
		double peak = 0.0;
		double[] sum = new double[m_Width];
		for (int x = 0; x < m_Width; x++)
		{
			// Each pixel column is mapped to a gray level. With 256 columns and maxGray 255,
			// column 128 is level 127.5.
			double level = (double)x * m_MaxGray / m_Width;
			for (int k = 0; k < COMPONENTS; k++)
				sum[x] += m_Weights[k] * gauss(level, m_Means[k], m_Sigmas[k]);
			peak = Math.max(peak, sum[x]);
		}
		// When every value underflows nothing is drawn, but the copied bars are still set.
		if (peak > 0.0)
		{
			Color[] colors = { Color.BLUE, Color.GREEN.darker(), Color.ORANGE, Color.MAGENTA };
			for (int k = 0; k < COMPONENTS; k++)
			{
				GeneralPath path = new GeneralPath();
				for (int x = 0; x < m_Width; x++)
				{
					double level = (double)x * m_MaxGray / m_Width;
					// Each weighted curve is at most the sum, so y stays between the top row and
					// the bottom row (height - 1). The sum's peak reaches the top.
					float y = (float)(m_Height - 1 - (m_Height - 1) * m_Weights[k] * gauss(level, m_Means[k], m_Sigmas[k]) / peak);
					if (x == 0)
						path.moveTo(x, y);
					else
						path.lineTo(x, y);
				}
				g2.setColor(colors[k]);
				g2.draw(path);
			}
		}
		g2.dispose();
		m_Panel.setPaintBuffer(paint);
	}
}
