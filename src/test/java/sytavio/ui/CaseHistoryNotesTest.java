package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.printing.PFPrintPreview;

import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;

import sytavio.enums.ApprovalStatus;
import sytavio.enums.AreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.MenuRoot;
import sytavio.notes.ADentalNote;

import vallanix.tools.LoginDialog;

/**
 * The case history's own work on its notes: approving and removing the approval, striking through and deleting,
 * attaching a file, printing. The boxes these raise are answered as a user would: the approver's log-in, the file
 * to attach, the first choice of a question.
 */
public class CaseHistoryNotesTest {

	static File s_Attachment;

	@BeforeClass
	public static void answerTheBoxes() throws Exception {
		s_Attachment = File.createTempFile("referral", ".txt");
		s_Attachment.deleteOnExit();
		Files.write(s_Attachment.toPath(), "Referral letter".getBytes("UTF-8"));
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				if (e.getID() != WindowEvent.WINDOW_OPENED) {
					return;
				}
				JOptionPane pane = ClientSession.find((Container) e.getSource(), JOptionPane.class);
				if (e.getSource() instanceof LoginDialog) {
					LoginDialog dialog = (LoginDialog) e.getSource();
					ClientSession.findAll(dialog.getContentPane(), JTextField.class).getFirst().setText("admin");
					ClientSession.find(dialog.getContentPane(), JPasswordField.class).setText("secret");
					dialog.onOK();
				} else if (e.getSource() instanceof InputDialog) {
					InputDialog dialog = (InputDialog) e.getSource();
					for (JTextField field : ClientSession.findAll(dialog.getContentPane(), JTextField.class)) {
						field.setText(s_Attachment.getPath());
						field.postActionEvent();
					}
					dialog.getRootPane().getDefaultButton().doClick();
				} else if (pane != null) {
					pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : Integer.valueOf(JOptionPane.YES_OPTION));
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		OdontogramMenusTest.showRecord();
	}

	/** Presses the case history's tool button whose tool tip begins with the text. */
	static void pressTool(ClientSession session, String tip) {
		for (AbstractButton b : ClientSession.findAll(session.record().getCaseHistoryPanel().getPanel(), AbstractButton.class)) {
			if (String.valueOf(b.getToolTipText()).startsWith(tip)) {
				b.doClick();
			}
		}
	}

	static int storedStatus(ClientSession session, ADentalNote note) throws Exception {
		int status = -1;
		for (DentalNote stored : session.app.getDentalRecordProxy().selectDentalNotes(session.app.getCurrentPatient().getPersonID())) {
			if (stored.getNoteID() == note.getNoteID()) {
				status = stored.getApprovalStatus();
			}
		}
		return status;
	}

	@Test(timeout = 120000)
	public void diagnosisIsApprovedAndUnapproved() throws Exception {
		final ClientSession session = ClientSession.get();
		OdontogramMenusTest.record(session.record(), AreaType.ROOT_BUCCAL, "Diagnoses", new int[] {0}, ToothSiteType.TOOTH_43);
		final ADentalNote[] selected = new ADentalNote[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				selected[0] = OdontogramMenusTest.selectNote(session.record(), 7).m_Note;
				assertEquals(ApprovalStatus.REQUIRES_APPROVAL, selected[0].getApprovalState());
				pressTool(session, "<html>Approve Selected");
			}
		});
		ADentalNote note = selected[0];
		assertEquals(ApprovalStatus.APPROVED, note.getApprovalState());
		assertEquals(session.app.getCurrentUser().getPersonID(), note.getApprovedBy());
		assertEquals(ApprovalStatus.APPROVED.intValue(), storedStatus(session, note));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				OdontogramMenusTest.selectNote(session.record(), 7);
				ClientSession.click(session.record().getCaseHistoryPanel().getPopupMenu(), "Remove Approval");
			}
		});
		assertEquals(ApprovalStatus.REQUIRES_APPROVAL.intValue(), storedStatus(session, note));
	}

	@Test(timeout = 120000)
	public void findingIsStruckThroughAndAnotherDeleted() throws Exception {
		final ClientSession session = ClientSession.get();
		final int patientID = session.app.getCurrentPatient().getPersonID();
		OdontogramMenusTest.record(session.record(), AreaType.CROWN_OCCLUSAL, "Findings", new int[] {0}, ToothSiteType.TOOTH_37);
		int stored = session.app.getDentalRecordProxy().selectDentalNotes(patientID).size();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				OdontogramMenusTest.selectNote(session.record(), 2);
				ClientSession.click(session.record().getCaseHistoryPanel().getPopupMenu(), "Strikethrough");
			}
		});
		assertEquals(stored + 1, session.app.getDentalRecordProxy().selectDentalNotes(patientID).size());

		OdontogramMenusTest.record(session.record(), AreaType.TOOTH, "Findings", new int[] {1}, ToothSiteType.TOOTH_38);
		final ADentalNote[] missing = new ADentalNote[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				missing[0] = OdontogramMenusTest.selectNote(session.record(), 3).m_Note;
				pressTool(session, "<html>Delete Selected");
			}
		});
		assertTrue(!session.record().getDentalNotesMgr().getDentalNotes().contains(missing[0]));
		OdontogramMenusTest.reopen(session);
		assertNull(OdontogramMenusTest.selectNote(session.record(), 3));
		assertTrue(OdontogramMenusTest.selectNote(session.record(), 2).m_Note.getNoLongerApplies());
	}

	static int storedAttrs(ClientSession session, ADentalNote note) throws Exception {
		int count = 0;
		for (DentalNoteAttr attr : session.app.getDentalRecordProxy().selectDentalNoteAttrs(session.app.getCurrentPatient().getPersonID())) {
			count += attr.getNoteID() == note.getNoteID() ? 1 : 0;
		}
		return count;
	}

	/** Highlighting a note stored in this session adds its alert attribute, not a second copy of the others. */
	@Test(timeout = 120000)
	public void highlightedNoteGainsOnlyTheAlert() throws Exception {
		final ClientSession session = ClientSession.get();
		OdontogramMenusTest.record(session.record(), AreaType.CROWN_OCCLUSAL, "Findings", new int[] {0}, ToothSiteType.TOOTH_35);
		ADentalNote note = null;
		for (ADentalNote n : session.record().getDentalNotesMgr().getDentalNotes()) {
			note = n.getSelection().contains(ToothSiteType.TOOTH_35) ? n : note;
		}
		final ADentalNote finding = note;
		int stored = storedAttrs(session, finding);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				finding.setIsAlert(true); // as the case history's Highlight does
				session.record().getDentalNotesMgr().updateDatabase();
			}
		});
		assertEquals(stored + 1, storedAttrs(session, finding));
	}

	/** The chosen file is stored on the imaging server and noted in the case history. */
	@Test(timeout = 120000)
	public void attachedFileIsStoredAndNoted() throws Exception {
		final ClientSession session = ClientSession.get();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pressTool(session, "Add New Attachment to Case History");
			}
		});

		CaseHistoryTreeNode node = OdontogramMenusTest.selectNote(session.record(), MenuRoot.ATTACHMENT_MENU_ID);
		assertEquals(NoteTypeType.ATTACHMENT, node.m_Note.getNoteType());
		assertTrue(node.m_Note.getImageID() > 0);
	}

	/** The print button lays out the patient, the odontogram and the notes in the print preview. */
	@Test(timeout = 120000)
	public void printPreviewShowsThePage() throws Exception {
		final ClientSession session = ClientSession.get();
		OdontogramMenusTest.record(session.record(), AreaType.CROWN_OCCLUSAL, "Findings", new int[] {0}, ToothSiteType.TOOTH_36);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pressTool(session, "Print Odontogram and Current View of Case History Notes");
			}
		});
		PFPrintPreview preview = null;
		while (preview == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof PFPrintPreview && w.isShowing()) {
					preview = (PFPrintPreview) w;
				}
			}
		}
		final PFPrintPreview shown = preview;
		final int[] dark = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (JPanel panel : ClientSession.findAll(shown, JPanel.class)) {
					if (panel.getClass().getName().endsWith("$PagePanel")) {
						BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
						panel.paint(img.getGraphics());
						for (int y = 0; y < img.getHeight() / 2; y++) {
							for (int x = 0; x < img.getWidth(); x++) {
								dark[0] += (img.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
							}
						}
					}
				}
				ClientSession.click(shown, "Close");
			}
		});
		assertTrue(dark[0] > 100);
	}
}
