/*
 * Drives the shared client session's dental record to check what a note links to. A toolkit-wide
 * window listener, installed before the record is shown, answers the material input box with the
 * first list entry and the lot LOT-42, and copies the first three text fields of the material info
 * box into s_MaterialShown for the material test to compare. The image test inserts a PNG, records
 * one Radiographic item with that image selected and one with none, reopens the record and follows
 * the notes' links. The ergonomics test adds unit events to the session's store and polls the
 * graph's painted pixels until they grow.
 */
package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import belsatec.client.ClientSession;

import evronia.typesg.Material;

import garrerex.DentalUnitEvent;

import ralradex.tools.RxTimeTools;

import renvitec.module.DRImagingModule;

import sellemex.iclient.IDRImagingServices;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;

import solmetra.types.CPatient;
import solmetra.types.ErgoEvent;

import sytavio.enums.AreaType;
import sytavio.enums.MaterialGroupType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.ADentalNote;

import vallanix.monitoring.GraphPanel;

/**
 * What a note links to: the image selected in the record's image list and the X-ray prescription a menu item makes;
 * the material and lot picked while recording, shown again from the note; the dental unit's events of the patient's
 * visit in the ergonomics graph.
 */
public class RecordLinksTest {

	/**
	 * Filled only by the MaterialInfoDialog branch of the listener, in the order the dialog's text
	 * fields are found; it stays all null until that box opens.
	 */
	static final String[] s_MaterialShown = new String[3];

	/** Picks the first material with its lot in the record's input box; reads the material info box and closes it. */
	@BeforeClass
	public static void answerTheBoxes() throws Exception {
		// The listener is never removed, so for the rest of the run it answers every such box,
		// whichever test opens it.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				// WINDOW_OPENED comes once the box is shown; it is handled on the event thread,
				// which modal dialogs keep pumping while they block their caller.
				if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof InputDialog) {
					InputDialog dialog = (InputDialog) e.getSource();
					ClientSession.find(dialog.getContentPane(), JList.class).setSelectedIndex(0);
					ClientSession.find(dialog.getContentPane(), JTextField.class).setText("LOT-42");
					dialog.getRootPane().getDefaultButton().doClick();
				} else if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof MaterialInfoDialog) {
					MaterialInfoDialog dialog = (MaterialInfoDialog) e.getSource();
					LinkedList<JTextField> fields = ClientSession.findAll(dialog.getContentPane(), JTextField.class);
					// Only the first three fields are read; the material test expects product
					// name, brand and lot in that order.
					for (int i = 0; i < 3; i++) {
						s_MaterialShown[i] = fields.get(i).getText();
					}
					dialog.onOK();
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		// The record is shown after the listener is in place, so no box opened from then on goes
		// unanswered.
		OdontogramMenusTest.showRecord();
	}

	/** The list of the patient's images beside the record. */
	static JTable imageList(ClientSession session) {
		// The first JTable inside the imaging service's overview component is taken as the image
		// list.
		return ClientSession.find((Container) ((IDRImagingServices) session.app.getServiceProvider(IDRImagingServices.class)).getOverview(),
				JTable.class);
	}

	/** Clicks the item of the examination button's menu, with the images selected in the record's image list. */
	static void record(final ClientSession session, final String button, final int item, final int... rows) throws Exception {
		// The selection is made in its own event-thread step that has finished before the menu is
		// clicked; clearing it first keeps rows of an earlier call from carrying over, and with no
		// rows the item is recorded with nothing selected.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTable images = imageList(session);
				images.clearSelection();
				for (int row : rows) {
					images.addRowSelectionInterval(row, row);
				}
			}
		});
		OdontogramMenusTest.record(session.record(), AreaType.TOOTH, button, new int[] {item});
	}

	@Test(timeout = 120000)
	public void findingLinksTheSelectedImageAndAPrescriptionIsPlanned() throws Exception {
		final ClientSession session = ClientSession.get();
		final CPatient patient = session.app.getCurrentPatient();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 x 4 grey PNG gives the imaging service real image bytes to store.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageType(3);
		info.setImageFormat("png");
		CImage image = session.app.getImagingProxy().insertImage(patient, null, new CImage(info, png.toByteArray()),
				png.toByteArray(), session.app.getClientWorkstation().getDeviceID(), false);
		// Setting the list to null before reopening lets the list be read again, so the inserted
		// image can show up.
		patient.setImageList(null);
		OdontogramMenusTest.reopen(session);
		// This wait has no bound of its own; only the test's 120 s timeout ends it if the image
		// never appears.
		while (imageList(session).getRowCount() < 1) {
			Thread.sleep(100);
		}
		// Item 2 is recorded with row 0 selected and item 1 with none; after reopening, note 62 is
		// expected to hold the image's ID and note 61 the imaging plan's ID.
		record(session, "Radiographic", 2, 0);
		record(session, "Radiographic", 1);
		OdontogramMenusTest.reopen(session);
		// Bounded to 100 polls of 100 ms, about 10 s, and carries on even if the list is still
		// empty.
		for (int i = 0; i < 100 && imageList(session).getRowCount() < 1; i++) {
			Thread.sleep(100);
		}

		final ADentalNote finding = OdontogramMenusTest.selectNote(session.record(), 62).m_Note;
		assertEquals(image.getImageID(), finding.getImageID());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				CaseHistoryPanel.triggerHyperLink(finding, 0); // the note's link selects its image
			}
		});
		// The cast expects that following the link made the imaging module the current one.
		assertEquals(image.getImageID(),
				((DRImagingModule) session.app.getCurrentModule()).getImageContext().getImageSelection().getFirst().getImageID());
		ADentalNote prescription = OdontogramMenusTest.selectNote(session.record(), 61).m_Note;
		ImagingPlan query = new ImagingPlan();
		query.setPatientID(patient.getPersonID());
		// The first plan found for the patient is taken as the one the prescription made.
		CImagingPlan plan = session.app.getImagingProxy().selectCImagingPlans(query, true).getFirst();
		assertEquals(plan.getPlan().getPlanID(), prescription.getImagePlanID());
		assertEquals(2, plan.getPlanImages().size());
		assertEquals(3, plan.getPlanImages().getFirst().getImageType());
	}

	@Test(timeout = 120000)
	public void pickedMaterialAndLotAreStoredAndShown() throws Exception {
		final ClientSession session = ClientSession.get();
		// The inserted material gives the input box an entry; the listener picks index 0, which
		// the final assertion expects to be this one.
		Material composite = new Material();
		composite.setMaterialType(MaterialGroupType.FILLING.intValue());
		composite.setBrand("Brand A");
		composite.setProductName("Fill One");
		session.app.getDentalRecordProxy().insertMaterial(composite);
		// The input box opens while item 0 of Restorations is recorded on the occlusal crown of
		// tooth 16 and is answered by the listener.
		OdontogramMenusTest.record(session.record(), AreaType.CROWN_OCCLUSAL, "Restorations", new int[] {0}, ToothSiteType.TOOTH_16);
		OdontogramMenusTest.reopen(session);

		final ADentalNote note = OdontogramMenusTest.selectNote(session.record(), 60).m_Note;
		assertEquals("LOT-42", note.getMaterialLot());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The note's first link opens the material info box, whose fields the listener
				// copies before closing it with OK.
				CaseHistoryPanel.triggerHyperLink(note, 0);
			}
		});
		assertEquals("Fill One|Brand A|LOT-42", String.join("|", s_MaterialShown));
	}

	/** Events of the unit, stored on the server as the unit reports them, show in the graph while it is open. */
	@Test(timeout = 120000)
	public void unitEventsOfTheVisitAreGraphed() throws Exception {
		final ClientSession session = ClientSession.get();
		final DentalRecord record = session.record();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Selecting the ergonomics tab puts the graph on screen; colouredPixels paints its
				// panels at whatever size they then have.
				record.getBottomPanel().setSelectedIndex(record.getBottomPanel().indexOfTab(sytavio.res.ResDR.TAB_ERGO));
			}
		});
		final GraphPanel graph = ClientSession.find(record.getErgoPanel(), GraphPanel.class);
		int before = colouredPixels(graph);
		// Both events carry the current user and patient and today's date, so they belong to the
		// open visit.
		int provider = session.app.getCurrentUser().getPersonID();
		int patient = session.app.getCurrentPatient().getPersonID();
		int date = RxTimeTools.getDateInt();
		int time = RxTimeTools.getTimeInt();
		// Events go straight into the store's ErgoEvent table, where the graph's polling finds
		// them as if the unit had sent them.
		LinkedList<ErgoEvent> events = session.store.<ErgoEvent>table("ErgoEvent");
		// Math.max keeps the time from going below 0 early in the day, so the events stay on
		// today's date.
		events.add(new ErgoEvent(DentalUnitEvent.Types.CHAIR_SEAT_HEIGHT, 80, RxTimeTools.dateTimeToLong(date, Math.max(time - 200000, 0)), "Unit 1", null, provider, patient));
		events.add(new ErgoEvent(DentalUnitEvent.Types.OPLIGHT_LEVEL_CHANGED, 90, RxTimeTools.dateTimeToLong(date, Math.max(time - 100000, 0)), "Unit 1", null, provider, patient));
		// the graph asks the server for new events every second
		for (int i = 0; i < 300 && colouredPixels(graph) <= before + 1000; i++)
			Thread.sleep(100);
		// Up to 300 polls of 100 ms, about 30 s, are allowed; the margin of 1000 coloured pixels
		// has to come from the new events' curves and bars.
		assertTrue(colouredPixels(graph) > before + 1000);
	}

	/** The coloured pixels of the graph's curves and bars. */
	static int colouredPixels(final GraphPanel graph) throws Exception {
		// A one-element array lets the runnable hand its count back to this thread.
		final int[] coloured = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (JPanel panel : ClientSession.findAll(graph, JPanel.class)) {
					// Only the nested panels whose class name ends in $Graph are painted and
					// counted.
					if (panel.getClass().getName().endsWith("$Graph")) {
						BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
						panel.paint(img.getGraphics());
						for (int y = 0; y < img.getHeight(); y++) {
							for (int x = 0; x < img.getWidth(); x++) {
								Color c = new Color(img.getRGB(x, y));
								// A pixel counts when its strongest and weakest channels differ by
								// more than 100: (200, 50, 50) gives 150 and counts, while greys,
								// black and white give 0 and never count.
								coloured[0] += Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue()))
										- Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue())) > 100 ? 1 : 0;
							}
						}
					}
				}
			}
		});
		return coloured[0];
	}
}
