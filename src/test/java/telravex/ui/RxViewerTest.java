package telravex.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;
import renvitec.module.XRayModule;
import renvitec.module.XRayModuleTest;
import sellemex.typesg.ImageInfo;

import telravex.dicom.DicomImportDlg;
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

	/** The greyscale DICOM files of other tools (8 and 16 bits, made by dcmtk) are in the viewer's browser and shown scaled. */
	@Test(timeout = 120000)
	public void showsTheDicomFilesOfOtherTools() throws Exception {
		XRayModuleTest.dicomFilesOfOtherTools(tmp.getRoot());
		// the user picks both files in the viewer's import dialog
		Timer pick = new Timer(300, e -> {
			DicomImportDlg dlg = ClientSession.showingWindow(DicomImportDlg.class);
			JTable table = dlg == null ? null : ClientSession.find(dlg, JTable.class);
			if (table != null && table.getRowCount() == 2) {
				table.selectAll();
				dlg.onOK();
			}
		});
		pick.start();
		RxViewer viewer;
		try {
			viewer = start(new String[] { "-no3d", "searchfolder=" + tmp.getRoot().getPath() });
		} finally {
			pick.stop();
		}
		ImageInfo query = new ImageInfo();
		query.setPatientID(viewer.getCurrentPatient().getPersonID());
		LinkedList<ImageInfo> images = viewer.getImagingProxy().getImageInfos(query);
		assertEquals(2, images.size());
		// the viewer loads the patient's images on a thread of its own (started by the event thread), which hands the list to the event thread
		SwingUtilities.invokeAndWait(() -> { });
		for (Thread loader : Thread.getAllStackTraces().keySet())
			if (loader.getName().startsWith("ImageLoaderThread"))
				loader.join();
		SwingUtilities.invokeAndWait(() -> { });
		XRayModuleTest.showsEachInTheBrowserAndScaled(XRayModule.m_Instance, images);
		viewer.getMainFrame().dispose();
	}

	/** A file of the import dialog that is gone when the user presses OK is told with an error box. */
	@Test(timeout = 120000)
	public void aFileThatCannotBeImportedIsTold() throws Exception {
		File gone = XRayModuleTest.dicomFilesOfOtherTools(tmp.getRoot())[1];
		Timer pick = new Timer(300, e -> {
			DicomImportDlg dlg = ClientSession.showingWindow(DicomImportDlg.class);
			JTable table = dlg == null ? null : ClientSession.find(dlg, JTable.class);
			if (table != null && table.getRowCount() == 2 && gone.delete()) {
				table.selectAll();
				dlg.onOK();
			}
		});
		RxViewer[] viewer = new RxViewer[1];
		Thread job = new Thread(() -> {
			try {
				viewer[0] = start(new String[] { "-no3d", "searchfolder=" + tmp.getRoot().getPath() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		pick.start();
		job.start();
		try {
			assertEquals(JOptionPane.ERROR_MESSAGE, ClientSession.answerBoxesUntilEnd(job));
		} finally {
			pick.stop();
		}
		viewer[0].getMainFrame().dispose();
	}
}
