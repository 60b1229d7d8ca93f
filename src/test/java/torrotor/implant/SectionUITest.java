package torrotor.implant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.click;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JScrollBar;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import sellemex.types.CView3d;
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.ControlledImplant3D;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

/** The implant planning view of the 3D module in the viewer, on the arch volume of PanoramicUITest. */
public class SectionUITest {

	/**
	 * The arch volume is opened once for the whole class, so implants and nerves from earlier
	 * tests stay in the plan; each test counts or collects IDs before it acts.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(150);

	static Img3DModule module;

	@BeforeClass
	public static void open() throws Exception {
		module = PanoramicUITest.openArchVolume(tmp.getRoot(), "C");
	}

	@AfterClass
	public static void close() {
		PanoramicUITest.close();
	}

	static PlanActionController controller() throws Exception {
		// Read by reflection, so renaming the private field breaks these tests only when they run.
		return (PlanActionController) field(module.m_SectionUI, SectionUI.class, "m_Controller");
	}

	static AbstractSlicePanel axial() throws Exception {
		return (AbstractSlicePanel) ((AxialScrollPanelPlan) field(module.m_SectionUI, SectionUI.class, "m_PanelAS")).getVisiblePanels()[0];
	}

	/** The add button and a click on the axial slice place an implant there, kept in the image. */
	@Test
	public void anImplantIsPlacedWhereClicked() throws Exception {
		PlanController plan = controller().getPlanController();
		Object editor = field(module.m_SectionUI, SectionUI.class, "m_ImplantEditor");
		AbstractButton add = (AbstractButton) field(editor, ImplantEditor.class, "m_AddingButton");
		int before = plan.getImplants().size();
		// A set of the IDs already there, so the new implant is the one whose ID is not in it.
		java.util.Set<Integer> ids = new java.util.HashSet<Integer>(plan.getImplants().keySet()); // ids are random

		onEdt(() -> add.doClick());
		click(axial(), 30, 22);

		assertEquals(before + 1, plan.getImplants().size());
		ImplantModel implant = plan.getImplants().values().stream().filter(m -> !ids.contains(m.getId())).findFirst().get();
		Point3d top = implant.getCtrlPoints().getFirst();
		// The top control point must land within 1.5 of the clicked slice position.
		assertEquals(30, top.x, 1.5);
		assertEquals(22, top.y, 1.5);
		// The plan and the image's implant list must both grow, so placing writes through to the
		// image.
		assertEquals(before + 1, module.m_VoxelCube.getCImage().getImplants().size());

	}

	/** With the nerve drawing button each click on the axial slice adds a canal point; a right click ends it and keeps it in the image. */
	@Test
	public void aNerveCanalIsDrawnPointByPoint() throws Exception {
		PlanController plan = controller().getPlanController();
		AbstractButton draw = (AbstractButton) field(field(module.m_SectionUI, SectionUI.class, "m_NerveEditor"), NerveEditor.class, "m_DrawButton");
		int before = plan.getNerves().size();

		onEdt(() -> draw.doClick());
		int[][] points = { { 14, 40 }, { 20, 30 }, { 32, 26 } };
		for (int[] p : points)
			click(axial(), p[0], p[1]);
		AbstractSlicePanel axial = axial();
		// A press with button 3 ends the canal; it adds no point of its own, as the count stays at
		// 3.
		onEdt(() -> axial.handleMousePress(new UserActionAdapter(new MouseEvent(axial, MouseEvent.MOUSE_PRESSED, 0,
				MouseEvent.BUTTON3_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON3))));

		assertEquals(before + 1, plan.getNerves().size());
		// The newest nerve is taken as the one with the highest ID, which holds only while other
		// tests remove the nerves they add.
		SplineModel nerve = plan.getNerves().values().stream().max((a, b) -> a.getId() - b.getId()).get();
		assertEquals(3, nerve.getCtrlPointCnt());
		assertEquals(20, nerve.getCtrlPoints().get(1).x, 1.5);
		assertTrue(module.m_VoxelCube.getCImage().getCAnnotations().stream().anyMatch(a -> a.getAnnotation().getAnnotationType() == 13));
	}

	/** A view saved with the panoramic auto levels on brings them back when it is shown again. */
	@Test
	public void aSavedViewRestoresThePanoramicAutoAdjust() throws Exception {
		SectionUI ui = module.m_SectionUI;
		PlanActionController controller = controller();
		// Auto adjust is on when the view is captured and off before it is restored, so the
		// assertion can only pass if the restore turns it back on.
		onEdt(() -> controller.setPanoramicAutoAdjust(true));
		CView3d view = ui.getOrientation().getView(ui);
		view.setViewType(1);
		view.setViewAttributes(ui.getViewAttributes(view.getViewID(), false));
		onEdt(() -> controller.setPanoramicAutoAdjust(false));

		onEdt(() -> ui.setView(view, true, true));

		assertTrue(controller.getPanoramicAutoAdjust());
	}

	/** A view saved in full-arc mode brings the mode back, with the cross-section scroll bar counting section steps. */
	@Test
	public void aSavedViewRestoresTheFullArcScrollBar() throws Exception {
		SectionUI ui = module.m_SectionUI;
		SectionalScrollPanelPlan sections = (SectionalScrollPanelPlan) field(ui, SectionUI.class, "m_PanelSS");
		AbstractButton fullArc = (AbstractButton) field(sections, SectionalScrollPanelPlan.class, "m_FullArcButton");
		JScrollBar bar = (JScrollBar) field(sections, SectionalScrollPanelPlan.class, "m_ScrollBar");
		// Full-arc mode must be on when the view is captured, whatever an earlier test left.
		if (!fullArc.isSelected())
			onEdt(() -> fullArc.doClick());
		int steps = bar.getMaximum();
		CView3d view = ui.getOrientation().getView(ui);
		view.setViewType(1);
		view.setViewAttributes(ui.getViewAttributes(view.getViewID(), false));
		onEdt(() -> fullArc.doClick());
		// Guards the test: the maximum must change between the modes, or the restore would prove
		// nothing.
		assertTrue(bar.getMaximum() > steps);

		onEdt(() -> ui.setView(view, true, true));

		assertTrue(fullArc.isSelected());
		assertEquals(steps, bar.getMaximum());
		// Full-arc mode is turned off again for the tests that follow.
		onEdt(() -> fullArc.doClick());
	}

	/** An implant clicked on the axial slice is selected; the delete button removes it from the plan and the image. */
	@Test
	public void aPlacedImplantIsSelectedAndDeleted() throws Exception {
		PlanController plan = controller().getPlanController();
		Object editor = field(module.m_SectionUI, SectionUI.class, "m_ImplantEditor");
		AbstractButton add = (AbstractButton) field(editor, ImplantEditor.class, "m_AddingButton");
		// Deselecting first makes the click always turn adding on, whatever state an earlier test
		// left.
		onEdt(() -> add.setSelected(false));
		onEdt(() -> add.doClick());
		click(axial(), 36, 23);
		// Counted after placing, so the deletion must bring the count one below this.
		int before = plan.getImplants().size();

		// A second click on the spot just placed selects the implant there.
		click(axial(), 36, 23);
		assertTrue(plan.implantActivated());
		// The delete button is taken as the second entry of the editor's button list, so
		// reordering that list breaks this test.
		AbstractButton delete = (AbstractButton) ((java.util.List<?>) field(editor, ImplantEditor.class, "m_ButtonList")).get(1);
		onEdt(() -> delete.doClick());

		assertEquals(before - 1, plan.getImplants().size());
		assertEquals(before - 1, module.m_VoxelCube.getCImage().getImplants().size());
	}

	/** The bone density dialog of a selected implant in the arch finds pure bone in the ring around it and less farther out. */
	@Test
	public void boneDensityAroundAnImplant() throws Exception {
		Object editor = field(module.m_SectionUI, SectionUI.class, "m_ImplantEditor");
		int id = placeImplant(49, 34);
		PlanActionController controller = controller();
		onEdt(() -> controller.activateObject(id));

		AbstractButton hu = (AbstractButton) field(editor, ImplantEditor.class, "m_HUDlgButton");
		onEdt(() -> hu.doClick());
		HUDlg dlg = (HUDlg) field(editor, ImplantEditor.class, "m_HUDlg");
		assertTrue(dlg.isVisible());
		// The label may use a comma as its decimal separator, depending on the locale.
		double in = Double.parseDouble(((javax.swing.JLabel) field(dlg, HUDlg.class, "m_MeanInValLabel")).getText().replace(',', '.'));
		double out = Double.parseDouble(((javax.swing.JLabel) field(dlg, HUDlg.class, "m_MeanOutValLabel")).getText().replace(',', '.'));
		// the ring just around the implant lies wholly in the 6-voxel-wide arch; the outer one reaches soft tissue
		assertEquals(2800, in, 1);
		assertTrue(out < in - 500);
		// Clicked again to leave the dialog as it was.
		onEdt(() -> hu.doClick());
	}

	/** An implant placed on the axial slice is picked with a press on it in the 3D view, which selects it. */
	@Test
	public void anImplantIsPickedInThe3DView() throws Exception {
		int id = placeImplant(14, 36);
		RayTracingPanel panel = module.getRayTracingPanel();
		Vector<ControlledShape3D> shapes = ((CubeRenderer) field(panel, RayTracingPanel.class, "m_CubeRenderer")).getControlledShapes();
		ControlledShape3D[] implant = new ControlledShape3D[1];
		// Polls for up to 200 × 50 ms = 10 s on the event thread, where the shape list is filled.
		// The cast makes every controlled shape in the list an implant.
		for (int i = 0; i < 200 && implant[0] == null; i++) { // the 3D view takes the implant on the event thread
			onEdt(() -> shapes.stream().filter(s -> ((ControlledImplant3D) s).getImplantID() == id).forEach(s -> implant[0] = s));
			Thread.sleep(implant[0] == null ? 50 : 0);
		}

		onEdt(() -> {
			// The midpoint between the bottom and top control points, projected to panel pixels,
			// is where the press lands.
			Point3d middle = new Point3d(implant[0].getBottomControlPoint());
			middle.interpolate(implant[0].getTopControlPoint(), 0.5);
			Point2d at = implant[0].get3DTo2DPoint(middle, new Point2d());
			for (int event : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				panel.dispatchEvent(new MouseEvent(panel, event, 0, MouseEvent.BUTTON1_DOWN_MASK, (int) at.x, (int) at.y, 1, false, MouseEvent.BUTTON1));
		});

		assertTrue(implant[0].isSelected());
		assertEquals(id, controller().getPlanController().getCurrentImplantModel().getId());
	}

	/** With a nerve selected after an implant, deleting the current implant deletes nothing: the implant stays in the plan and the image. */
	@Test
	public void aNerveSelectedAfterAnImplantLeavesNoImplantToDelete() throws Exception {
		int id = placeImplant(40, 30);
		PlanController plan = controller().getPlanController();
		// The nerve is drawn at the height of the implant's top point.
		double z = plan.getImplants().get(id).getCtrlPoints().getFirst().z;
		onEdt(() -> {
			plan.setNerveDrawing(true);
			plan.addNervePoint(new Point3d(10, 40, z));
			plan.addNervePoint(new Point3d(20, 44, z));
			plan.setNerveDrawing(false);
		});
		int nerveId = plan.getNerves().keySet().stream().max(Integer::compare).get();
		int before = module.m_VoxelCube.getCImage().getImplants().size();

		onEdt(() -> plan.activateObject(id));
		// The nerve activated last must leave no current implant, so the deletion that follows
		// removes nothing.
		onEdt(() -> plan.activateObject(nerveId));
		onEdt(() -> plan.deleteCurrentImplant());
		// Left with nothing selected for later tests.
		onEdt(() -> plan.deActivateObject());

		assertTrue(plan.getImplants().containsKey(id));
		assertEquals(before, module.m_VoxelCube.getCImage().getImplants().size());
		// the nerve goes again, as the canal test takes the nerve of the highest (random) id for its own
		onEdt(() -> { plan.activateObject(nerveId); plan.deleteCurrentNerve(); });
	}

	/** An implant selected and then deselected leaves nothing to edit: the panoramic control points are none. */
	@Test
	public void aDeselectedImplantGivesNoControlPoints() throws Exception {
		int id = placeImplant(44, 30);
		PlanController plan = controller().getPlanController();
		onEdt(() -> plan.activateObject(id));
		onEdt(() -> plan.deActivateObject());

		// Nothing selected must give null, not an empty projection.
		assertNull(plan.getCtrlProjection(new ArrayList<Vec3[]>()));
	}

	/** An implant whose axis points straight against +z is turned half round, its own axis then pointing along -z. */
	@Test
	public void anImplantPointingAgainstZIsTurnedOver() throws Exception {
		// The module's orientation and a new one built from the same cube must both give the
		// result.
		CubeOrientation[] orientations = { (CubeOrientation) field(module, Img3DModule.class, "m_Orientation"),
				new CubeOrientation(module.m_VoxelCube) };
		for (CubeOrientation orientation : orientations) {
			// The two points differ only in z, by 10.
			Matrix4d tfx = orientation.getImplantInWorldTfx(new Point3d(30, 22, 40), new Point3d(30, 22, 30), 0, new double[] { 1, 1, 1 });
			Vector3d axis = new Vector3d(0, 1, 0); // the implant's own axis, which the stand-up turn puts on +z
			tfx.transform(axis);
			assertEquals(-1, axis.z, 1e-6);
		}
	}

	/** Places an implant with the editor's add button and a click on the axial slice; gives its ID. */
	private int placeImplant(int x, int y) throws Exception {
		Object editor = field(module.m_SectionUI, SectionUI.class, "m_ImplantEditor");
		AbstractButton add = (AbstractButton) field(editor, ImplantEditor.class, "m_AddingButton");
		// Deselecting first makes the click always turn adding on.
		onEdt(() -> add.setSelected(false));
		onEdt(() -> add.doClick());
		click(axial(), x, y);
		// Matched by the exact clicked x. Each test places at a different x (30, 36, 49, 14, 40,
		// 44), so the match is the implant just placed.
		return controller().getPlanController().getImplants().values().stream().filter(m -> m.getCtrlPoints().getFirst().x == x).findFirst().get().getId();
	}
}
