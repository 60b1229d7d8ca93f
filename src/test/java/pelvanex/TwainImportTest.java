package pelvanex;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TWAIN import as the 2D module runs it: the TWAIN loader program acquires through TwainWrapper
 * from the scanner (the native library's stand-in) and lists the acquired file for the module.
 */
public class TwainImportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loaderListsTheAcquiredImage() throws Exception
	{
		String dir = tmp.getRoot().getPath() + File.separator;
		ProcessBuilder loader = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Djava.io.tmpdir=" + dir, "renvitec.ui.twainloader.TwainLoader", "waitforclose=false", "patid=7");
		loader.environment().put("TMPDIR", tmp.getRoot().getPath());
		assertEquals(0, loader.inheritIO().start().waitFor());
		String acquired = new String(Files.readAllBytes(new File(dir + "twainfiles.txt").toPath())).trim();
		BufferedImage image = ImageIO.read(new File(acquired));
		assertEquals(256, image.getWidth());
		assertEquals(256, image.getHeight());
		assertEquals(tmp.getRoot().getPath(), new File(acquired).getParent());
	}
}
