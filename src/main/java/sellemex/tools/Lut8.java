package sellemex.tools;

import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;

public class Lut8 extends Lut {
	private byte[] m_lut;

	/**
	 * Creates a new instance of the Lut8 class. Initializes the dimensions of
	 * the lookup tables.
	 */
	public Lut8() {
		super();
		m_lut = new byte[256];
	}

	/**
	 * Creates a new lookup table (LUT) based on the specified gray range and
	 * gamma.
	 * 
	 * @return LookupTable A new lookup table which can be used to change the
	 *         gamma characteristics of an image
	 */
	public LookupTable getLut(int nMaxGray, boolean bStretch, int nMinVal,
			int nMaxVal, double dGammaFactor) {
		calcLut(nMaxGray, bStretch, nMinVal, nMaxVal, dGammaFactor);

		return (LookupTable) new ByteLookupTable(0, m_lut);
	}

	/**
	 * Creates a new lookup table (LUT) for inverting pixel values.
	 * 
	 * @return LookupTable A new lookup table which can be used to invert the
	 *         gray values of an image
	 */
	public LookupTable getInvertLut(int nMaxGray) {
		calcInvertLut(nMaxGray);

		return (LookupTable) new ByteLookupTable(0, m_lut);
	}

	protected void calcLut(int nMaxGray, boolean bStretch, int nMinVal,
			int nMaxVal, double dGammaFactor) {

		int i = 0;
		
		// nMaxGray is always forced to 255 here, so the caller's value is ignored and every table
		// spans the full 8-bit range.
		nMaxGray = 255;

		if (nMaxVal > nMaxGray) {
			nMaxVal = nMaxGray;
		}

		// Keeps the input window at least one gray level wide so dTempMax is never zero in the
		// scale division.
		if (nMinVal >= nMaxVal) {
			nMinVal = nMaxVal - 1;
		}

		// A zero or negative gamma would make the exponent below infinite or negative; such values
		// fall back to a linear curve.
		if (dGammaFactor < 0.0001) {
			dGammaFactor = 1.0;
		}

		dGammaFactor = 1.0 / dGammaFactor;

		double dTempMax = (double) nMaxVal - (double) nMinVal;
		double dMin = (double) nMinVal;
		double dMax = dTempMax;

		if (bStretch) {
			dMin = 0.0;
			dMax = (double) nMaxGray;
		}

		// Chosen so the top of the window maps to dMax, e.g. window 100..200 with stretch gives
		// 255 / 100^(1/g) and index 200 yields 255.
		double dScale = dMax / Math.pow(dTempMax, dGammaFactor);

		for (i = 0; i <= nMaxGray; i++) {
			// Below min value - set to 0
			if (i < nMinVal) {
				m_lut[i] = 0;
			} else if (i > nMaxVal) {
				// Above max value - set to max gray level
				m_lut[i] = (byte) nMaxGray;
			} else {
				// Map to new gray values using power function
				double val = (double) (i - nMinVal);
				// Adding 0.5 before the int cast rounds to the nearest gray level.
				val = ((Math.pow(val, dGammaFactor) * dScale) + 0.5);
				val = val + dMin;

				if (val < 0.0) {
					val = 0;
				} else if (val > nMaxGray) {
					val = nMaxGray;
				}
				// Values 128..255 wrap to negative bytes; ByteLookupTable reads them back as
				// unsigned.
				m_lut[i] = (byte) (int) val;
			}
		}
	}

	/**
	 * The nMaxGray argument is not used; the table always inverts 0..255.
	 */
	protected void calcInvertLut(int nMaxGray) {
		for (int i = 0; i <= 0xff; i++) {
			int val = 0xff - i;
			m_lut[i] = (byte) val;
		}
	}
}
