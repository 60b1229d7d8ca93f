package sytavio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.client.ClientSession;

import solmetra.types.CPatient;

import sytavio.enums.AreaType;
import sytavio.enums.CariesType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.notes.PlainSelection;

/**
 * Charting on the odontogram through the examination tab's menus: the selection, the findings recorded on it,
 * stored on the server and replayed into the chart and the case history; bridges and dentures; perio charting;
 * the status overview.
 */
public class OdontogramMenusTest {

	/** Selects the teeth, presses the examination button and clicks the menu items with the given indices. */
	static void record(final DentalRecord record, final AreaType area, final String button, final int[] items,
			final ToothSiteType... teeth) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Mouth mouth = record.getModel();
				// The selection is cleared first, because toggling an already selected surface
				// would remove it.
				mouth.getSelection().clear();
				for (ToothSiteType tooth : teeth) {
					mouth.getSelection().toggleSurface(mouth, tooth, area);
				}
			}
		});
		// The menu runs in its own event-thread call, after the selection above is in place.
		menu(record, button, items);
	}

	/** Clears the selection and clicks the odontogram at the points (x, y pairs), as the user picks teeth and surfaces. */
	static void click(final DentalRecord record, final int... points) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Each press adds to the selection, so the selection is cleared first to leave
				// only the given points.
				record.getModel().getSelection().clear();
				ToothGraphicsPanel chart = ClientSession.find(record.getMainPanel(), ToothGraphicsPanel.class);
				for (int i = 0; i < points.length; i += 2) {
					// The coordinates depend on the chart's layout. Only a press is sent, with no
					// release or click.
					chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_PRESSED, 0, 0, points[i], points[i + 1], 1, false));
				}
			}
		});
	}

	/** Presses the examination button and clicks the menu items with the given indices on the current selection. */
	static void menu(final DentalRecord record, final String button, final int[] items) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (AbstractButton b : ClientSession.findAll(record.getMainPanel(), AbstractButton.class)) {
					// Button labels are HTML, so matching the name between '>' and '<' avoids a
					// longer label that merely contains it.
					if (b.getText() != null && b.getText().contains(">" + button + "<")) {
						b.doClick();
					}
				}
				ProgressMenuView menu = ClientSession.find(record.getMainPanel(), ProgressMenuView.class);
				for (int item : items) {
					((MenuViewItem) menu.getTreeTopItem().getChildren().get(item)).itemClicked(menu, -1, -1);
				}
				record.getMenuPanel().getCloseButton().doClick();
			}
		});
	}

	/** Selects, in the case history tree, the last note recorded through the menu item; returns its node. */
	static CaseHistoryTreeNode selectNote(DentalRecord record, int menuID) {
		JTree tree = ClientSession.findAll(record.getCaseHistoryPanel().getPanel(), JTree.class).getFirst();
		CaseHistoryTreeNode found = null;
		// The loop keeps the last match in depth-first order, not the first.
		Enumeration<?> nodes = ((CaseHistoryTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			CaseHistoryTreeNode node = (CaseHistoryTreeNode) nodes.nextElement();
			if (node.m_Note != null && node.m_Note.getDentalMenuItem() != null && node.m_Note.getDentalMenuItem().getID() == menuID) {
				found = node;
			}
		}
		// Returns null when no note matches; the callers dereference the result directly.
		if (found != null) {
			tree.setSelectionPath(new TreePath(found.getPath()));
		}
		return found;
	}

	/** Opens the patient again, so that the record replays the notes stored on the server. */
	static void reopen(final ClientSession session) throws Exception {
		final CPatient patient = session.app.getCurrentPatient();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Setting null first means the same patient is opened again rather than set to
				// itself.
				session.app.setActivePatient(null);
				session.app.setActivePatient(patient);
			}
		});
	}

	/** Shows the record module. */
	@BeforeClass
	public static void showRecord() throws Exception {
		final ClientSession session = ClientSession.get();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// This runs once per class; every test, and those of OralChartsTest, rely on the
				// record being shown.
				ClientSession.click(session.app.getMainFrame().getContentPane(), "Record");
			}
		});
	}

	@Test(timeout = 120000)
	public void cariesOnASurfaceIsStoredAndReplayed() throws Exception {
		final ClientSession session = ClientSession.get();
		click(session.record(), 497, 150); // the middle of tooth 26's crown
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The first text field shows the selection as tooth and surface.
				assertEquals("26 O", ClientSession.findAll(session.record().getMainPanel(), JTextField.class).getFirst().getText());
			}
		});
		menu(session.record(), "Findings", new int[] {0});
		reopen(session);

		Mouth mouth = session.record().getModel();
		assertEquals(CariesType.CARIES, mouth.getTooth(ToothSiteType.TOOTH_26).getCaries(AreaType.CROWN_OCCLUSAL));
		// The note's selection is read after the reopen, so it comes from the stored note.
		assertEquals("26 O", selectNote(session.record(), 2).m_Note.getSelection().asString());
	}

	@Test(timeout = 120000)
	public void bridgeOverAMissingToothAndPartialDenture() throws Exception {
		ClientSession session = ClientSession.get();
		// Tooth 35 first gets Findings item 1, so that the bridge over 34 to 36 spans it.
		record(session.record(), AreaType.TOOTH, "Findings", new int[] {1}, ToothSiteType.TOOTH_35);
		click(session.record(), 403, 201, 435, 201, 473, 201); // the crowns of 34, 35 and 36
		// Items 0 and 1 are clicked in that order on the three selected teeth.
		menu(session.record(), "Bridge", new int[] {0, 1});
		record(session.record(), AreaType.TOOTH, "Dentures", new int[] {1}, ToothSiteType.TOOTH_45);
		reopen(session);

		Mouth mouth = session.record().getModel();
		assertTrue(mouth.getTooth(ToothSiteType.TOOTH_34).isAbutment());
		assertTrue(mouth.getTooth(ToothSiteType.TOOTH_35).isPontic());
		assertTrue(mouth.getTooth(ToothSiteType.TOOTH_36).isAbutment());
		assertTrue(mouth.getTooth(ToothSiteType.TOOTH_45).isDenture());
	}

	/** Every button of the examination tab is wholly inside the record's menu panel, where the user can press it. */
	@Test(timeout = 120000)
	public void everyExaminationButtonIsOnScreen() throws Exception {
		final ClientSession session = ClientSession.get();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				int shown = 0;
				for (String name : new String[] {"Findings", "Diagnoses", "Bridge", "Dentures", "Perio", "Radiographic",
						"Restorations", "Soft tissue"}) {
					for (AbstractButton b : ClientSession.findAll(session.record().getMainPanel(), AbstractButton.class)) {
						if (b.getText() != null && b.getText().contains(">" + name + "<")) {
							assertTrue(name, b.isShowing());
							// A visible rectangle smaller than the button means part of it is
							// clipped.
							assertEquals(name, b.getSize(), b.getVisibleRect().getSize());
							shown++;
						}
					}
				}
				// Each name must match exactly once; a missing or duplicated button changes the
				// count.
				assertEquals(8, shown);
			}
		});
	}

	static int[] measurementsAt17(ClientSession session) {
		Perio perio = session.record().getModel().getTooth(ToothSiteType.TOOTH_17).getPerio();
		// Indexed by each kind's intValue; the loop follows next() until null.
		int[] values = new int[PerioKindType.size];
		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next()) {
			values[kind.intValue()] = perio.getMeasurement(kind, PerioLocType.PERIO_DB);
		}
		return values;
	}

	/** The tooth picked on the odontogram's perio band takes the value entered on the perio pads. */
	@Test(timeout = 120000)
	public void perioValueIsStoredAndCharted() throws Exception {
		final ClientSession session = ClientSession.get();
		final int patientID = session.app.getCurrentPatient().getPersonID();
		// The count is taken before the test, so plus one afterwards means exactly one new note.
		int stored = session.app.getDentalRecordProxy().selectDentalNotes(patientID).size();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DentalRecord record = session.record();
				record.getModel().getSelection().clear();
				ClientSession.click(record.getMainPanel(), "<html><small><center>Perio</center></small></html>");
				ClientSession.click(record.getMainPanel(), "Start registration");
				ToothGraphicsPanel chart = ClientSession.find(record.getMainPanel(), ToothGraphicsPanel.class);
				chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_PRESSED, 0, 0, 63, 33, 1, false)); // tooth 17's perio band
				ClientSession.click(record.getMenuPanel().getPerioButtonsPanel(), "5");
				record.getMenuPanel().getCloseButton().doClick();
			}
		});
		// Read before the reopen and compared after it, so the values must match those replayed
		// from the server.
		int[] entered = measurementsAt17(session);
		reopen(session);

		assertEquals(stored + 1, session.app.getDentalRecordProxy().selectDentalNotes(patientID).size());
		assertArrayEquals(entered, measurementsAt17(session));
		// Perio pad 5 lands as the recession at the distobuccal site.
		assertEquals(5, entered[PerioKindType.RECESSION.intValue()]);
	}

	/** Restricted to a tooth range, a click past the end of the selected run adds the teeth up to it and keeps the run. */
	@Test(timeout = 120000)
	public void toothRangeClickPastTheRunAddsTeeth() throws Exception {
		final ClientSession session = ClientSession.get();
		final DentalMenuItem range = new DentalMenuItem(true);
		range.setTarget(TargetType.TOOTH_RANGE);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				session.record().setSelectionRestrictionItem(range);
			}
		});
		try {
			click(session.record(), 403, 201, 435, 201, 473, 201); // the crowns of 34, 35 and 36
			PlainSelection selection = session.record().getModel().getSelection().getPlainSelection();
			for (ToothSiteType tooth : new ToothSiteType[] {ToothSiteType.TOOTH_34, ToothSiteType.TOOTH_35, ToothSiteType.TOOTH_36}) {
				assertTrue(tooth.asString(), selection.contains(tooth, AreaType.TOOTH));
			}
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					session.record().setSelectionRestrictionItem(null);
					session.record().getModel().getSelection().clear();
				}
			});
		}
	}

	/** A finding recorded as status text is listed among the non-graphical findings, also after reopening. */
	@Test(timeout = 120000)
	public void statusTextFindingIsListed() throws Exception {
		ClientSession session = ClientSession.get();
		// With no teeth given, the selection is only cleared, so the item is recorded on an empty
		// selection.
		record(session.record(), AreaType.TOOTH, "Findings", new int[] {3});
		reopen(session);

		JTree findings = ClientSession.find(session.record().m_StatusTextPane, JTree.class);
		boolean listed = false;
		Enumeration<?> nodes = ((DefaultMutableTreeNode) findings.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			// Matched against each node's text.
			listed |= String.valueOf(nodes.nextElement()).contains("Bruxism");
		}
		assertTrue(listed);
	}
}
