/*
 * Starts a storescp peer on a free port and opens the DICOM node list on the event thread. It then
 * works the dialogs by clicking labelled buttons and typing into the text fields of the edit
 * dialog, and finally compares the selected node with the row the imaging server returns. The test
 * is skipped when storescp is not on PATH, and the peer is stopped after each run.
 */
package belsatec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.client.RxApplication;
import belsatec.res.ResBase;
import belsatec.uikit.RxTextField;
import ralradex.res.RxText;
import sellemex.types.CDicomAe;

/** The DICOM node list as the DICOM settings open it: a node added there is stored and answers the client's echo. */
public class DicomNodeListTest {

	/**
	 * The storescp process; stopPeer destroys it even when the test fails.
	 */
	private Process m_Peer;

	@After
	public void stopPeer() {
		if (m_Peer != null)
			m_Peer.destroy();
	}

	/** Waits for a showing window of the type and runs the action on it on the event thread. */
	private static <T extends Window> void onWindow(Class<T> type, java.util.function.Consumer<T> action) throws Exception {
		// This loop has no limit of its own; the test's 120 s timeout bounds it.
		T shown;
		while ((shown = ClientSession.showingWindow(type)) == null)
			Thread.sleep(50);
		T window = shown;
		// invokeLater returns at once, so the caller can move on to wait for the next window while
		// the action runs on the event thread.
		SwingUtilities.invokeLater(() -> action.accept(window));
	}

	/** Waits for a showing message and returns its text after closing it. */
	private static String message() throws Exception {
		// Scans every window until a showing one holds a JOptionPane; setting its value to OK
		// closes it.
		while (true) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w.isShowing() ? ClientSession.find(w, JOptionPane.class) : null;
				if (pane != null) {
					SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(50);
		}
	}

	@Test(timeout = 120000)
	public void addedNodeIsStoredAndAnswersEcho() throws Exception {
		boolean installed = false;
		for (String dir : System.getenv("PATH").split(File.pathSeparator))
			installed |= new File(dir, "storescp").canExecute();
		assumeTrue("storescp is not installed", installed);
		int port;
		// Port 0 lets the system pick a free port, which is released before storescp binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		m_Peer = new ProcessBuilder("storescp", "-aet", "PEER", String.valueOf(port)).start();
		// Waits up to 100 × 50 ms for storescp to accept a connection; the loop ends after that
		// even if it never does.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}

		RxApplication app = ClientSession.get().app;
		// The one-element array lets the lambda on the event thread hand the dialog back to the
		// test thread.
		final DicomAeSelectionDlg[] list = new DicomAeSelectionDlg[1];
		SwingUtilities.invokeLater(() -> {
			list[0] = new DicomAeSelectionDlg(null, null, "Nodes", app.getImagingProxy(), app.getDicomProxy(),
					null, null, app.getLocalSettings(), app.getClientWorkstation());
			list[0].setVisible(true);
		});
		onWindow(DicomAeSelectionDlg.class, d -> ClientSession.click(d, RxText.L_ADD));
		onWindow(DicomEditAeDlg.class, d -> {
			// The fields are taken in component order: AE title, host, port.
			java.util.LinkedList<RxTextField> fields = ClientSession.findAll(d, RxTextField.class);
			fields.get(0).setText("PEER");
			fields.get(1).setText("localhost");
			fields.get(2).setText(String.valueOf(port));
			ClientSession.click(d, ResBase.L_VERIFICATION_THROUGH_CLIENT);
		});
		// The client's echo to the peer must report success before the node is saved.
		assertEquals(ResBase.L_VERIFICATION_SUCCESSFUL, message());
		onWindow(DicomEditAeDlg.class, d -> ClientSession.click(d, RxText.L_OK));
		// Waits for the edit dialog to close before pressing OK on the list, so the new node is in
		// the list when it is chosen.
		while (ClientSession.showingWindow(DicomEditAeDlg.class) != null)
			Thread.sleep(50);
		onWindow(DicomAeSelectionDlg.class, d -> ClientSession.click(d, RxText.L_OK));
		while (list[0].isShowing())
			Thread.sleep(50);

		CDicomAe chosen = list[0].getSelectedAe();
		assertEquals("PEER", chosen.getAe().getAeTitle());
		CDicomAe stored = null;
		// Looks up the stored node by the chosen node's id and checks the port that was typed.
		for (CDicomAe cae : app.getImagingProxy().selectDicomAes())
			if (cae.getAeID() == chosen.getAeID())
				stored = cae;
		assertEquals(port, stored.getAe().getPortNumber());
	}
}
