package belsatec.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;

/** Export with the offline viewer: the viewer's files come from the server into the folder, with its licence file and start settings. */
public class ExportToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportsTheViewerFilesLicenceAndLauncherSettingsToAFolder() throws Exception {
		ClientSession s = ClientSession.get();
		byte[] jar = { 'P', 'K', 3, 4 };
		s.store.<byte[]>map("ViewerFile").put("RomexisViewer.jar", jar);
		s.store.<byte[]>map("SysFile").put("viewer/RomexisViewer.jar", jar);
		File dir = tmp.getRoot();

		ExportTools.exportWithViewer(new JPanel(), dir.getPath(), s.app, null, 0, 100, true, "de", false);

		assertArrayEquals(jar, Files.readAllBytes(new File(dir, "RomexisViewer.jar").toPath()));
		assertTrue(new File(dir, "viewer.lic").exists());
		assertTrue(new String(Files.readAllBytes(new File(dir, "config.ini").toPath())).contains("language=de"));
	}
}
