package telravex.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;

import recopc.RecoPcSim;

/**
 * The viewer as the capture front-end of other imaging software: started with -capdolphin IN OUT, it captures a
 * CBCT volume on the reconstruction PC, saves it and writes the result file, then exits (so it runs as a program
 * of its own here).
 */
public class ViewerCapturerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dolphinCaptureSavesTheVolumeAndWritesTheResultFile() throws Exception {
		RecoPcSim sim = new RecoPcSim(0, tmp.newFolder("recopc"), 1);
		try {
			File in = tmp.newFile("in.txt");
			Files.write(in.toPath(), "Name: Volume^Vera\nID: D-1\nFormat: multiframe\n".getBytes());
			File out = new File(tmp.getRoot(), "out.txt");
			// The viewer runs in a JVM of its own because the capture exits when done. It gets
			// this JVM's java, class path and library path, and the --add-exports flags open the
			// internal sun.awt packages to class-path code.
			ProcessBuilder viewer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "--add-exports", "java.desktop/sun.awt.X11=ALL-UNNAMED",
					"--add-exports", "java.desktop/sun.awt.shell=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
					"-Djava.library.path=" + System.getProperty("java.library.path"), "telravex.ui.RxViewer",
					"rechost=localhost", "recport=" + sim.getPort(), "-capdolphin", in.getPath(), out.getPath());
			// The working directory is the temporary root, which is where captured_vol0.dcm is
			// looked for below. Any exit code but 0 fails here.
			assertEquals(0, viewer.directory(tmp.getRoot()).inheritIO().start().waitFor());
			List<String> result = Files.readAllLines(out.toPath());
			File volume = new File(tmp.getRoot(), "captured_vol0.dcm");
			assertEquals("Result: TRUE", result.get(0));
			// The result file gives the path with backslashes, so the expected path has each "/"
			// turned into "\".
			assertEquals("File: " + volume.getPath().replace("/", "\\"), result.get(2));
			AttributeList dcm = new AttributeList();
			dcm.read(volume);
			assertEquals("D-1", Attribute.getSingleStringValueOrNull(dcm, TagFromName.PatientID));
			assertEquals(48, Attribute.getSingleIntegerValueOrDefault(dcm, TagFromName.NumberOfFrames, 0));
		} finally {
			sim.close();
		}
	}
}
