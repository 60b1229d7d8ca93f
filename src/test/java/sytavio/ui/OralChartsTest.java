package sytavio.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.client.ClientSession;

import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.PlainSelection;
import sytavio.res.ResDR;

/**
 * The mucosal and the occlusal (extraoral) charts are licensed (15, 16) and the server refuses both, so each test adds
 * its chart to the record as the licensed record does, clicks an area, records a finding on it from the menu, and
 * finds the note on the area, also after reopening, and on the chart under the click.
 */
public class OralChartsTest {

	@BeforeClass
	public static void showRecord() throws Exception {
		// Reuses the odontogram tests' setup so the record is shown.
		OdontogramMenusTest.showRecord();
	}

	/** Shows the chart as the record's tab and note listener, clicks it and records the Soft tissue item; returns the note's selection. */
	static PlainSelection chart(final ClientSession session, final JPanel chart, final String tab, final int x, final int y,
			final int menuID) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DentalRecord record = session.record();
				// A new tab is added on every call, one per test.
				record.m_StatusViewTabs.addTab(tab, chart);
				record.m_StatusViewTabs.setSelectedComponent(chart);
				// The chart must implement DentalNoteListener; as a listener it learns of the new
				// note and draws it.
				record.getDentalNotesMgr().addDentalNoteListener((DentalNoteListener) chart);
				// Cleared so that the click alone makes the selection.
				record.getModel().getSelection().clear();
				// Only a press is sent, as on the odontogram.
				chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
				for (AbstractButton b : ClientSession.findAll(record.getMainPanel(), AbstractButton.class)) {
					if (b.getText() != null && b.getText().contains(">Soft tissue<")) {
						b.doClick();
					}
				}
				ProgressMenuView menu = ClientSession.find(record.getMainPanel(), ProgressMenuView.class);
				for (Object item : menu.getTreeTopItem().getChildren()) {
					// The item is found by its menu ID, not by its position as in
					// OdontogramMenusTest.menu.
					if (((MenuViewItem) item).getMenuItem().getID() == menuID) {
						((MenuViewItem) item).itemClicked(menu, -1, -1);
					}
				}
				record.getMenuPanel().getCloseButton().doClick();
			}
		});
		// selectNote returns null when no note carries the menu ID.
		return OdontogramMenusTest.selectNote(session.record(), menuID).m_Note.getSelection();
	}

	/** The chart's tool tip at the point, which lists the findings drawn there. */
	static String tipAt(JPanel chart, int x, int y) {
		// A move to the point comes first, so the chart's tool tip refers to that point before it
		// is read.
		chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
		return chart.getToolTipText();
	}

	/** A click or a pointer move on either chart below its picture selects and names no area. */
	@Test(timeout = 120000)
	public void pointerBelowTheChartPicturesPicksNoArea() throws Exception {
		final ClientSession session = ClientSession.get();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DentalRecord record = session.record();
				record.getModel().getSelection().clear();
				for (JPanel chart : new JPanel[] {new MucosalGraphicsPanel(record, null, record.getModel()),
						new ExtraoralGraphicsPanel(record, null, record.getModel())}) {
					// Point (10, 310) lies below the picture of both charts.
					chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 310, 1, false));
					assertTrue(record.getModel().getSelection().getPlainSelection().isEmpty());
					// A null tip means no area is named there.
					assertNull(tipAt(chart, 10, 310));
				}
			}
		});
	}

	@Test(timeout = 120000)
	public void mucosalFindingIsStoredAndCharted() throws Exception {
		ClientSession session = ClientSession.get();
		MucosalGraphicsPanel chart = new MucosalGraphicsPanel(session.record(), null, session.record().getModel());
		// (165, 112) falls on the hard palate; 71 is the menu ID of the finding recorded there.
		assertTrue(chart(session, chart, ResDR.TAB_MUCOSAL_CHART, 165, 112, 71).contains(MucosalAreaType.HARD_PALATE));
		OdontogramMenusTest.reopen(session);

		assertTrue(OdontogramMenusTest.selectNote(session.record(), 71).m_Note.getSelection().contains(MucosalAreaType.HARD_PALATE));
		// The chart still listens after the reopen, so its tip lists the replayed finding.
		assertTrue(tipAt(chart, 165, 112).contains("Aphthous ulcer"));
	}

	@Test(timeout = 120000)
	public void extraoralFindingIsStoredAndCharted() throws Exception {
		ClientSession session = ClientSession.get();
		ExtraoralGraphicsPanel chart = new ExtraoralGraphicsPanel(session.record(), null, session.record().getModel());
		// (256, 175) falls on the right parotid gland; 72 is the menu ID of the finding recorded
		// there.
		assertTrue(chart(session, chart, ResDR.TAB_OCCLUSAL_CHART, 256, 175, 72).contains(ExtraoralAreaType.PAROTID_GLAND_R));
		OdontogramMenusTest.reopen(session);

		assertTrue(OdontogramMenusTest.selectNote(session.record(), 72).m_Note.getSelection().contains(ExtraoralAreaType.PAROTID_GLAND_R));
		assertTrue(tipAt(chart, 256, 175).contains("Swelling"));
	}
}
