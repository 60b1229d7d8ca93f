package sellemex.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OtsuThresholdTest {

	/** A sample above 4095 is counted in the top bin, so two samples 100 and 5000 split at bin 6. */
	@Test
	public void sampleAbove12BitsFallsInTheTopBin() {
		short[] data = {100, 5000};
		assertEquals(96, OtsuThreshold.calcOtsuTreshold(data));
		assertEquals(96, OtsuThreshold.calcOtsuTreshold2(data));
	}
}
