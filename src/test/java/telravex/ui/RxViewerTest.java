package telravex.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.typesg.ImageInfo;

import telravex.model.ViewerDataTest;

public class RxViewerTest {

	/** Starts the viewer with the given arguments as its main does, on the event thread. */
	public static RxViewer start(String... args) throws Exception {
		RxViewer viewer = new RxViewer(args);
		Method start = RxViewer.class.getDeclaredMethod("startApplication");
		start.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				start.invoke(viewer);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return viewer;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startOpensTheDicomFileOfTheSearchFolder() throws Exception {
		ViewerDataTest.writeDicom(new File(tmp.getRoot(), "a.dcm"));
		RxViewer viewer = start(new String[] { "-no3d", "searchfolder=" + tmp.getRoot().getPath() });
		assertEquals("Test", viewer.getCurrentPatient().getPerson().getLastName());
		ImageInfo query = new ImageInfo();
		query.setPatientID(viewer.getCurrentPatient().getPersonID());
		assertEquals(1, viewer.getImagingProxy().getImageInfos(query).size());
		viewer.getMainFrame().dispose();
	}
}
