/*
 * Writes calibration entries through one CalibrationMetadata and reads them with a second instance
 * from the same file. The assertions can only pass if each add or set reaches the file, not just
 * memory. A second test feeds a file cut off mid-element and checks that an add leaves it byte for
 * byte as it was.
 */
package dorvatec.calibration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sensor calibration metadata: entries added to the file are read back from it by a new reader. */
public class CalibrationMetadataTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addedCalibrationFilesAreReadBack() throws Exception
	{
		String file = new File(tmp.getRoot(), CalibrationMetadata.DEFAULT_METADATA_FILENAME).getPath();
		CalibrationMetadata meta = new CalibrationMetadata();
		// The file does not exist yet, so read has to cope with a missing file and still allow
		// later adds.
		meta.read(file);
		meta.addBadMap("S-17", 2, "bad_2.raw", 640, 480, 1, "/cal");
		// The quotes in the name and the null path test how such values are written and read back.
		meta.addFlatField("S-17", 1, "flat \"1\".raw", 1280, 960, 0, null);
		meta.setSensorType("S-17", 3);

		CalibrationMetadata again = new CalibrationMetadata();
		again.read(file);
		// Exactly one sensor is expected, shown through the set's toString.
		assertEquals("[S-17]", again.getAllSensors().toString());
		SensorMetadata sensor = again.getMetadataForSensor("S-17");
		assertEquals(3, sensor.getSensorType());
		// The bad map is looked up with the same 2 and 1 that were passed to addBadMap.
		assertEquals("bad_2.raw", sensor.getBadMapFileName(2, 1));
		assertEquals(640, sensor.getBadMapWidth(2, 1));
		assertEquals(480, sensor.getBadMapHeight(2, 1));
		assertEquals(1, sensor.getFlatInfos().size());
		assertEquals("flat \"1\".raw", sensor.getFlatInfos().getFirst().m_filename);
		assertEquals(960, sensor.getFlatInfos().getFirst().m_height);
	}

	@Test
	public void fileCutShortIsNotRewrittenByAnAdd() throws Exception
	{
		File file = new File(tmp.getRoot(), CalibrationMetadata.DEFAULT_METADATA_FILENAME);
		// The text stops inside a bin_1 attribute list, with no closing tags.
		String text = "<allsensors xml-version=\"1.0\">\n<sensor serial=\"S-1\">\n</sensor>\n"
				+ "<sensor serial=\"S-2\">\n\t<badmaps>\n\t\t<bin_1 filename=\"b.raw\" width=\"4\"";
		Files.write(file.toPath(), text.getBytes());
		CalibrationMetadata meta = new CalibrationMetadata();
		meta.read(file.getPath());
		meta.addBadMap("S-1", 2, "bad_2.raw", 640, 480, 1, "/cal");
		assertEquals(text, new String(Files.readAllBytes(file.toPath())));
	}
}
