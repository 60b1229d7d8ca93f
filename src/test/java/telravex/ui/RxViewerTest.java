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

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startOpensTheDicomFileOfTheSearchFolder() throws Exception {
		ViewerDataTest.writeDicom(new File(tmp.getRoot(), "a.dcm"));
		RxViewer viewer = new RxViewer(new String[] { "-no3d", "searchfolder=" + tmp.getRoot().getPath() });
		Method start = RxViewer.class.getDeclaredMethod("startApplication");
		start.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				start.invoke(viewer);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("Test", viewer.getCurrentPatient().getPerson().getLastName());
		ImageInfo query = new ImageInfo();
		query.setPatientID(viewer.getCurrentPatient().getPersonID());
		assertEquals(1, viewer.getImagingProxy().getImageInfos(query).size());
		viewer.getMainFrame().dispose();
	}
}
