package sytavio.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

import sytavio.enums.NoteTypeType;

import evronia.iclient.IDentalRecordServices;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/** Searching the case history: the typed text selects the note that holds it. */
public class CaseHistorySearchTest {

	@Test
	public void typedTextSelectsTheMatchingNote() throws Exception {
		final ClientSession session = ClientSession.get();
		ImageInfo info = new ImageInfo();
		info.setImageID(41);
		((IDentalRecordServices) session.app.getServiceProvider(IDentalRecordServices.class))
				.insertImagePrintedCaseHistoryNote(new CImage(info, null), null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ClientSession.click(session.app.getMainFrame().getContentPane(), "Record");
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				CaseHistoryPanel history = session.record().getCaseHistoryPanel();
				for (AbstractButton button : ClientSession.findAll(history.getPanel(), AbstractButton.class)) {
					if ("Search Case History Notes".equals(button.getToolTipText())) {
						button.doClick();
					}
				}
				for (Window window : session.app.getMainFrame().getOwnedWindows()) {
					if (window instanceof CaseHistorySearch) {
						ClientSession.findAll(((JDialog) window).getContentPane(), JTextField.class).getFirst().setText("printed");
						window.dispose();
					}
				}
				JTree tree = ClientSession.findAll(history.getPanel(), JTree.class).getFirst();
				assertEquals(NoteTypeType.IMAGE_PRINTED, ((CaseHistoryTreeNode) tree.getSelectionPath().getLastPathComponent()).m_Note.getNoteType());
			}
		});
	}
}
