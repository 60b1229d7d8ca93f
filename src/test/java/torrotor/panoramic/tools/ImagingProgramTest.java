package torrotor.panoramic.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The acquisition programs of the panoramic tools. */
public class ImagingProgramTest {

	/** A MID jaw volume of diameter index 2 and a MAX skull volume of index 3 take gain 1.5 and offset -100 from their own HU tables. */
	@Test
	public void largeMidAndMaxVolumesGetTheirHUTables() {
		ImagingProgram mid = new ImagingProgram(ImagingProgram.PROGRAM_3DMID_JAW);
		mid.setDoseAndImageMode(0, 0, 2);
		assertEquals(1400, mid.getHULut15()[1000]);
		ImagingProgram max = new ImagingProgram(ImagingProgram.PROGRAM_3DMAX_SKULL);
		max.setDoseAndImageMode(0, 0, 3);
		assertEquals(1400, max.getHULut15()[1000]);
	}
}
