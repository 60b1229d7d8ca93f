package belsatec.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * An image archived under an archive folder keeps the last three folders of its database path,
 * and retrieval looks for it at that same place.
 */
public class ArchiveToolsTest {

	@Test
	public void retrievalFindsTheArchivedPlace() throws Exception {
		// Backslashes become slashes and a trailing slash is added, so the expected path is base
		// plus folder name on any platform.
		String base = Files.createTempDirectory("archive").toString().replace('\\', '/') + "/";
		// Only the last three folders, 2020/05/17, carry over into the archive.
		String dbPath = "C:\\images\\db\\2020\\05\\17\\img_42.dcm";

		String archive = ArchiveTools.createArchiveFolder(base, 7);
		assertEquals(base + "ARCHIVE_7", archive);
		String sub = ArchiveTools.createArchiveSubFolders(archive, dbPath);
		assertEquals(archive + "/2020/05/17", sub);
		assertTrue(new File(sub).isDirectory());

		assertEquals(sub + "/img_42.dcm", ArchiveTools.createFilenameForRetrieval(archive, dbPath));
	}
}
