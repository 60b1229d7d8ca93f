package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Container;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

import evronia.iclient.IDentalRecordServices;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import sytavio.enums.ActionType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;

/** Browsing the case history: a patient opened again shows the notes stored in the record. */
public class CaseHistoryPanelTest {

	@Test
	public void reopenedPatientShowsStoredNotes() throws Exception {
		final ClientSession session = ClientSession.get();
		ImageInfo info = new ImageInfo();
		info.setImageID(41);
		((IDentalRecordServices) session.app.getServiceProvider(IDentalRecordServices.class))
				.insertImagePrintedCaseHistoryNote(new CImage(info, null), null);
		final CPatient patient = session.app.getCurrentPatient();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				session.app.setActivePatient(null);
				session.app.setActivePatient(patient);
			}
		});

		JTree tree = ClientSession.findAll(session.record().getCaseHistoryPanel().getPanel(), JTree.class).getFirst();
		CaseHistoryTreeNode found = null;
		Enumeration<?> nodes = ((CaseHistoryTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			CaseHistoryTreeNode node = (CaseHistoryTreeNode) nodes.nextElement();
			if (node.m_Note != null && node.m_Note.getNoteType() == NoteTypeType.IMAGE_PRINTED) {
				found = node;
			}
		}
		assertNotNull(found);
		assertEquals(41, found.m_Note.getImageID());
	}

	/** A row whose text is unchanged is wrapped again when the viewport narrows while the scroll pane keeps its size, as when its scroll bar first shows. */
	@Test
	public void unchangedRowIsWrappedAgainAtANarrowerViewport() throws Exception {
		final ClientSession session = ClientSession.get();
		final int[] widths = new int[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTree tree = ClientSession.findAll(session.record().getCaseHistoryPanel().getPanel(), JTree.class).getFirst();
				CaseHistoryTreeNode leaf = (CaseHistoryTreeNode) ((CaseHistoryTreeNode) tree.getModel().getRoot()).getFirstLeaf();
				JViewport viewport = session.record().getCaseHistoryPanel().getScrollPanel().getViewport();
				Dimension size = viewport.getSize();
				for (int i = 0; i < 2; i++) {
					viewport.setSize(600 - 100 * i, 400);
					Container row = (Container) tree.getCellRenderer().getTreeCellRendererComponent(tree, leaf, false, false, true, 0, false);
					widths[i] = row.getComponent(1).getWidth();
				}
				viewport.setSize(size);
			}
		});
		assertEquals(widths[0] - 100, widths[1]);
	}

	/** A node whose insert order lies more than 256 past the renderer's editor cache, as in a long history, is still rendered. */
	@Test
	public void nodeFarPastTheEditorCacheIsRendered() throws Exception {
		final ClientSession session = ClientSession.get();
		final Container[] row = new Container[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTree tree = ClientSession.findAll(session.record().getCaseHistoryPanel().getPanel(), JTree.class).getFirst();
				CaseHistoryTreeNode node = new CaseHistoryTreeNode(null, null, null, 0, false);
				node.m_InsertOrder = 5000;
				row[0] = (Container) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, true, 0, false);
			}
		});
		assertNotNull(row[0]);
	}

	/** A canal leaf whose note holds no input text, as a note stored without one reads back, is rendered. */
	@Test
	public void canalNoteWithoutInputIsRendered() throws Exception {
		final ClientSession session = ClientSession.get();
		final Container[] row = new Container[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTree tree = ClientSession.findAll(session.record().getCaseHistoryPanel().getPanel(), JTree.class).getFirst();
				ADentalNote note = ADentalNote.createNote(session.record(), NoteTypeType.NONE, ActionType.NONE, new PlainSelection(), new MenuPath());
				note.setNumericInput(NumericInputType.CANAL, 0);
				row[0] = (Container) tree.getCellRenderer().getTreeCellRendererComponent(tree, new CaseHistoryTreeNode(null, note, null, 0, true), false, false, true, 0, false);
			}
		});
		assertNotNull(row[0]);
	}
}
