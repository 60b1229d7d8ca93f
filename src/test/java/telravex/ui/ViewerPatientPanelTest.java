/*
 * Starts the viewer on one written image and waits for the auto-import to make the patient with
 * external ID X-7 current. It then clicks the patient bar's button and reads the table in the info
 * dialog: birth date, gender and external ID in column 1, with the ID not editable.
 */
package telravex.ui;

import static org.junit.Assert.assertEquals;


import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;

import ralradex.tools.RxTimeTools;

import telravex.tools.ViewerImporterTest;

/** The patient bar's info button shows the auto-imported patient's birth date, gender and external ID. */
public class ViewerPatientPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void infoButtonShowsTheReadOnlyPatientInfo() throws Exception {
		RxViewer viewer = RxViewerTest.start("-no3d", "altimages*" + ViewerImporterTest.writeImage(tmp.getRoot(), "a").getPath());
		// Polls every 100 ms, at most 200 times (about 20 s); the test goes on either way and
		// fails at the asserts if the patient never arrives.
		for (int i = 0; i < 200 && (viewer.getCurrentPatient() == null || !"X-7".equals(viewer.getCurrentPatient().getExternalID())); i++)
			Thread.sleep(100);
		ViewerPatientPanel bar = ClientSession.find(viewer.getMainFrame().getRootPane(), ViewerPatientPanel.class);
		// The click is queued rather than awaited, so the test thread is free to pick up the
		// dialog it opens.
		SwingUtilities.invokeLater(() -> ClientSession.find(bar, JButton.class).doClick());
		PatientInfoDlg dlg = ClientSession.shownWindow(PatientInfoDlg.class);
		TableModel rows = ClientSession.find(dlg.getContentPane(), JTable.class).getModel();
		assertEquals(RxTimeTools.formatDate(19800102), rows.getValueAt(0, 1));
		assertEquals("F", rows.getValueAt(1, 1));
		assertEquals("X-7", rows.getValueAt(2, 1));
		assertEquals(false, rows.isCellEditable(2, 1));
		dlg.dispose();
		viewer.getMainFrame().dispose();
	}
}
