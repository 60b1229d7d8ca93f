package sytavio.txplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.printing.PFPrintPreview;

import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;

import sytavio.enums.AreaType;
import sytavio.enums.PlanStepType;
import sytavio.enums.ToothSiteType;
import sytavio.medicalhistory.MedHistManager;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Option;
import sytavio.ui.DentalRecord;
import sytavio.ui.OdontogramMenusTest;

/**
 * Treatment planning (licence 14, refused to the client, so the record made no plan panel). Begins past that check
 * (and the history check that the panel needs, licence 13) with the panel the record makes there: a plan is started,
 * a composite filling on 26 is planned in an option of a problem group, saved, read back when the patient is opened
 * again, and printed to the preview.
 */
public class TreatmentPlanTest {

	@Test(timeout = 180000)
	public void planIsStoredReadBackAndPrinted() throws Exception {
		OdontogramMenusTest.showRecord();
		final ClientSession session = ClientSession.get();
		final DentalRecord record = session.record();
		assertNull(record.getTreatmentPlanPanel2());
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				JOptionPane pane = ClientSession.find((Container) e.getSource(), JOptionPane.class);
				if (e.getID() == WindowEvent.WINDOW_OPENED && pane != null) {
					pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : Integer.valueOf(JOptionPane.OK_OPTION));
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		final CPatient patient = session.app.getCurrentPatient();
		final TreatmentPlanPanel[] panel = new TreatmentPlanPanel[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					MedHistManager history = new MedHistManager(record, false);
					history.connectViaProxy(record.getDentalRecordProxy(), record.getResourceProxy());
					history.createMedicalHistoryPanel(enabled -> { });
					history.setupMedicalConditions(record.getClinicalContent().getMedHistList());
					history.setUser(record.getCUser());
					// the record's history manager, made past licence 13 (the plan panel is left empty without one)
					Field field = DentalRecord.class.getDeclaredField("m_MedicalHistory");
					field.setAccessible(true);
					field.set(record, history);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				panel[0] = new TreatmentPlanPanel(record);
				record.getDentalNotesMgr().addDentalNoteListener(panel[0]);
				JFrame frame = new JFrame("Planning");
				frame.add(panel[0]);
				frame.setSize(1000, 600);
				frame.setVisible(true);
				panel[0].setPatient(patient);
				ClientSession.click(panel[0], "Start New Plan");
			}
		});
		final JTabbedPane steps = ClientSession.find(panel[0], JTabbedPane.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				steps.setSelectedIndex(2);
				ClientSession.click(panel[0], "Add New Problem Group");
				steps.setSelectedIndex(3);
				ClientSession.click(panel[0], "Add New Option");
				PlainSelection tooth = new PlainSelection();
				tooth.add(false, ToothSiteType.TOOTH_26, AreaType.CROWN_OCCLUSAL);
				panel[0].updateTreatmentOption(null, 0, 60, tooth, false); // as a procedure menu of the plan tab does
				steps.setSelectedIndex(4);
				ClientSession.click(panel[0], "Add New Plan");
				Option option = panel[0].getDataModel().m_Groups.getFirst().m_Options.getFirst();
				panel[0].m_OptionsTree.setSelectionPath(new TreePath(((BaseTreeModel) panel[0].m_OptionsTree.getModel()).getPathTo(option)).pathByAddingChild(option));
				ClientSession.click(panel[0], "Add Option To Plan");
				ClientSession.click(panel[0], "Select As Current Plan");
				steps.setSelectedIndex(0);
				panel[0].setPatient(null); // the patient opened again, as the record hands it to its listeners
				panel[0].setPatient(patient);
				record.getDentalNotesMgr().replayNotes(panel[0]); // the notes of the patient, then the plan's replay
			}
		});
		SwingUtilities.invokeAndWait(() -> { });
		boolean planned = false;
		for (PlanStepUnit step : panel[0].m_PlanSteps) {
			planned |= step.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION && step.m_MenuId == 60
					&& step.m_Selection.asString().equals("26 O");
		}
		assertTrue(planned);
		assertEquals("26 O", panel[0].getDataModel().getCurrentPlan().m_Options.getFirst().m_Treatments.getFirst().getSelection().asString());

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClientSession.click(panel[0], "Print");
			}
		});
		ClientSession.shownWindow(PFPrintPreview.class).dispose();
	}

	/** Two long free texts written for one treatment are each read back with their own continuation. */
	@Test
	public void longFreeTextsOfOneTreatmentReadBackWhole() {
		LinkedList<PlanStepUnit> written = new LinkedList<PlanStepUnit>();
		for (String c : new String[] {"a", "b"}) {
			PlanStepUnit step = new PlanStepUnit();
			step.m_StepType = PlanStepType.ADD_INPUT_FREE_TEXT1;
			step.m_NodeId = 7;
			step.m_InputStringValue = c.repeat(300);
			written.add(step);
		}
		PlanStepUnit u = new PlanStepUnit();
		LinkedList<String> read = new LinkedList<String>();
		for (PlanStepUnit step : u.fromAttrs(u.toAttrs(written, new TreatmentPlan()))) {
			if (step.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1) {
				read.add(step.m_InputStringValue);
			}
		}
		assertEquals(Arrays.asList("a".repeat(300), "b".repeat(300)), read);
	}
}
