package belsatec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarFile;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;

import rxserver.RxServer;

/** Export with the offline viewer: the viewer's files come from the server into the folder, with its licence file and start settings. */
public class ExportToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportsTheViewerFilesLicenceAndLauncherSettingsToAFolder() throws Exception {
		ClientSession s = ClientSession.get();
		RxServer.addViewerFiles(s.store, System.getProperty("java.class.path")); // as the server's start serves them
		File dir = tmp.getRoot();

		// The language "de" ends up as language=de in config.ini.
		ExportTools.exportWithViewer(new JPanel(), dir.getPath(), s.app, null, 0, 100, true, "de", false);

		// the exported jar starts the viewer, which loads from the folder alone with the libraries it needs
		String main;
		File viewer = new File(dir, "viewer/RomexisViewer.jar");
		try (JarFile jar = new JarFile(viewer)) {
			main = jar.getManifest().getMainAttributes().getValue("Main-Class");
		}
		assertEquals("telravex.ui.RxViewer", main);
		// With the platform loader as parent, the test class path is hidden. The main class and
		// the DICOM library must therefore load from the exported jar itself.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { viewer.toURI().toURL() }, ClassLoader.getPlatformClassLoader())) {
			// false: the class is found without running its static initialisers.
			assertEquals(loader, Class.forName(main, false, loader).getClassLoader());
			assertEquals(loader, loader.loadClass("com.pixelmed.dicom.DicomDirectory").getClassLoader());
		}
		assertTrue(new File(dir, "viewer/viewer.lic").exists()); // where the viewer reads it
		assertTrue(new String(Files.readAllBytes(new File(dir, "config.ini").toPath())).contains("language=de"));
	}
}
