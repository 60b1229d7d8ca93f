/*
 * Drives the module's studies workflow end to end: a stored two-slot template yields an imaging
 * plan, a new study gets a comment, and an imported image is partitioned into the study's slots.
 * The steps run on the event thread through invokeAndWait. Swing Timers started beforehand answer
 * the modal dialogs that open, since invokeAndWait would otherwise never return. The timers are
 * stopped in finally so they cannot click dialogs of later tests. The final assertions read back
 * through the imaging proxy what those dialogs committed.
 */
package renvitec.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.lang.reflect.Method;
import java.util.LinkedList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renvitec.ui.PartitionDialog;
import renvitec.ui.StudySelectionDlg;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImageLayout;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.Study;
import sellemex.typesg.Template;
import sellemex.typesg.TemplateImage;

/**
 * Studies in the 2D module of the full client, behind the template licence check (feature 20) that
 * guards their buttons: imaging plans from a template, a new study and its comment, an image partitioned
 * into the slots.
 */
public class XRayModuleStudiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A stored template of two intraoral slots side by side. */
	static CTemplate template(XRayModule m) throws Exception {
		Template template = new Template();
		template.setDescription("Bitewings");
		template.setLayoutType(ImageLayout.COLUMN_LAYOUT);
		LinkedList<CTemplateImage> slots = new LinkedList<CTemplateImage>();
		// Each slot gets x equal to its exposure order, so the loop yields slot (1,1) exposed
		// first and slot (2,1) exposed second.
		for (int x = 1; x <= 2; x++) {
			TemplateImage slot = new TemplateImage();
			slot.setImageType(3);
			slot.setX(x);
			slot.setY(1);
			slot.setExposureOrder(x);
			slots.add(new CTemplateImage(slot));
		}
		// The inserted copy is returned because the test later compares its template ID with the
		// one the stored plan refers to.
		return m.m_ImagingProxy.insertCTemplate(new CTemplate(template, slots));
	}

	/** Calls a private handler of a button that the licence leaves out. */
	static void call(Object target, String name) {
		try {
			// getDeclaredMethod searches only the runtime class itself and is given no parameter
			// types, so the handler must be a no-argument method declared directly on that class.
			Method method = target.getClass().getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(target);
		} catch (Exception e) {
			// Rethrowing as an unchecked AssertionError lets this run inside Runnable lambdas and
			// makes a failing handler fail the test.
			throw new AssertionError(e);
		}
	}

	@Test(timeout = 90000)
	public void plansAndCommentsStudiesFromATemplateAndPartitionsAnImageIntoItsSlots() throws Exception {
		XRayModule m = XRayModuleTest.module();
		CTemplate template = template(m);
		Study query = new Study();
		query.setPatientID(m.m_CPatient.getPersonID());
		Timer ok = XRayModuleTest.confirm(StudySelectionDlg.class);
		// the dialog lays out its boxes on the event queue after it shows: OK on the next tick
		LinkedList<Window> shown = new LinkedList<Window>();
		// A PartitionDialog first seen showing is only recorded; onOK is called on a later tick.
		// shown is never cleared, so a dialog that keeps showing gets onOK on every tick after
		// that.
		Timer partition = new Timer(300, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof PartitionDialog && w.isShowing() && !shown.contains(w))
					shown.add(w);
				else if (w instanceof PartitionDialog && w.isShowing())
					((PartitionDialog) w).onOK();
		});
		partition.start();
		try {
			SwingUtilities.invokeAndWait(() -> {
				CImagingPlan cplan = m.requestTemplate(m.m_MainFrame, null);
				assertEquals(2, cplan.getPlanImages().size());
				// The patient ID is set before insertion so that the patient query below finds the
				// plan.
				cplan.getPlan().setPatientID(m.m_CPatient.getPersonID());
				m.insertImagingPlan(m.m_MainFrame, cplan);
			});
			ImagingPlan planQuery = new ImagingPlan();
			planQuery.setPatientID(m.m_CPatient.getPersonID());
			LinkedList<CImagingPlan> plans = m.selectImagingPlans(m.m_MainFrame, planQuery);
			assertEquals(template.getTemplateID(), plans.getFirst().getPlan().getTemplateID());

			SwingUtilities.invokeAndWait(() -> call(m, "onNewStudy"));
			assertEquals(1, m.m_ImagingProxy.selectCStudies(query).size());
			LinkedList<String> comments = new LinkedList<String>();
			Timer comment = XRayModuleImagesTest.answerYes(comments);
			SwingUtilities.invokeAndWait(() -> {
				m.refreshImageListInCurrentThread(true, false);
				call(m.m_OverviewPanel, "onSetStudyComment");
			});
			// Stopped right away so that it answers nothing during the partition step.
			comment.stop();
			assertEquals("Retake", m.m_ImagingProxy.selectCStudies(query).get(0).getStudy().getStudyComment());

			// With every image closed, the imported image is the only one in view when
			// onPartitionImage runs.
			SwingUtilities.invokeAndWait(m::closeAllImages);
			int id = XRayModuleImagesTest.importPng(m, tmp.getRoot(), "fmx.png", 4);
			SwingUtilities.invokeAndWait(() -> {
				m.addImageToView(id, true);
				call(m, "onPartitionImage");
			});
		} finally {
			ok.stop();
			partition.stop();
		}
		LinkedList<CStudy> studies = new LinkedList<CStudy>(m.m_ImagingProxy.selectCStudies(query));
		// The count rises from one after onNewStudy to two once the partition has run.
		assertEquals(2, studies.size());
		ImageInfo images = new ImageInfo();
		images.setPatientID(m.m_CPatient.getPersonID());
		images.setImageType(3);
		assertEquals(2, m.m_ImagingProxy.getImageInfos(images).size());
		int filled = 0;
		// The last study's slots are summed, and a null image list counts as zero. Two images can
		// fill the two slots one each, or one slot with both.
		for (CTemplateImage slot : studies.getLast().getCTemplate().getCTemplateImages())
			filled += slot.getCStudyImages() == null ? 0 : slot.getCStudyImages().size();
		assertEquals(2, filled);
	}
}
