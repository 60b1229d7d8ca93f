/*
 * Drives the TMJ view of a viewer opened once for the class on PanoramicUITest's arch volume. It
 * reaches the private controller and panels by reflection and runs each UI step through onEdt. One
 * test crops the height through the data range dialog and checks the PA section's height. The
 * other drags a length measure down a PA section and checks the annotation stored with the image.
 */
package torrotor.tmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.event.MouseEvent;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.uikit.RxDialog;
import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;
import torrotor.module.Img3DModule;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.PanoramicUITest;

/** The TMJ view of the 3D module in the viewer, on the arch volume of PanoramicUITest. */
public class TMJUITest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * As a class rule, the 150-second limit covers the whole class, including opening the volume.
	 */
	@ClassRule
	public static Timeout timeout = Timeout.seconds(150);

	static Img3DModule module;

	@BeforeClass
	public static void open() throws Exception {
		// Both tests share this one module and its volume, so annotations stored by one test stay
		// there for the other.
		module = PanoramicUITest.openArchVolume(tmp.getRoot(), "T");
	}

	@AfterClass
	public static void close() {
		PanoramicUITest.close();
	}

	/** After a PA line is drawn, the data range dialog crops the volume's height: the PA section follows it. */
	@Test
	public void theDataRangeDialogCropsTheSections() throws Exception {
		TMJActionController controller = (TMJActionController) field(module.m_TMJUI, TMJUI.class, "m_Controller");
		SectionalScrollPanel pa = (SectionalScrollPanel) field(module.m_TMJUI, TMJUI.class, "m_PanelSSPAR");
		onEdt(() -> controller.setNewPA(14, 30, 22, 30, "R"));
		// Before any crop, the PA section is 64 rows high.
		assertEquals(64, pa.getFullSizeImage().getHeight());

		// onCubeDividerDialog is private, so it is found by reflection and made accessible.
		// Checked exceptions from invoke are rethrown unchecked inside the step.
		Method open = TMJUI.class.getDeclaredMethod("onCubeDividerDialog", ActionEvent.class);
		open.setAccessible(true);
		onEdt(() -> {
			try {
				open.invoke(module.m_TMJUI, new ActionEvent(new JToggleButton(), 0, ""));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The dialog is looked up by its class among the shown windows, after the step that opens
		// it has returned.
		CubeDividerDlg shown = belsatec.client.ClientSession.shownWindow(CubeDividerDlg.class);
		onEdt(() -> {
			try {
				((JSlider) field(shown, CubeDividerDlg.class, "m_UpperSlider")).setValue(10);
				((JSlider) field(shown, CubeDividerDlg.class, "m_LowerSlider")).setValue(14);
				((AbstractButton) field(shown, RxDialog.class, "m_ButtonOK")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// With the upper slider at 10 and the lower slider at 14, the range is 10 to 49, and 49
		// matches 64 - 1 - 14. The section then shrinks to 39 rows, which is 49 - 10.
		assertEquals(10, controller.getDataRangeMin());
		assertEquals(49, controller.getDataRangeMax());
		assertEquals(39, pa.getFullSizeImage().getHeight());
	}

	/** In the length mode a drag down a PA section measures along it: the length is stored with the image, its ends 20 slices apart. */
	@Test
	public void aLengthMeasuredOnASectionIsStored() throws Exception {
		TMJActionController controller = (TMJActionController) field(module.m_TMJUI, TMJUI.class, "m_Controller");
		SectionalScrollPanel pa = (SectionalScrollPanel) field(module.m_TMJUI, TMJUI.class, "m_PanelSSPAR");
		onEdt(() -> controller.setNewPA(14, 30, 22, 30, "R"));
		SectionalTMJPanel panel = (SectionalTMJPanel) pa.getVisiblePanels()[0];
		java.util.function.Supplier<java.util.List<CAnnotation>> lengths = () -> java.util.Optional.ofNullable(module.m_VoxelCube.getCImage().getCAnnotations())
				.orElse(new java.util.LinkedList<>()).stream().filter(a -> a.getAnnotation().getAnnotationType() == 20).collect(java.util.stream.Collectors.toList());
		// The count before the drag is kept because the shared volume may already hold lengths.
		int before = lengths.get().size();

		onEdt(() -> module.m_TMJUI.onMeasureMode(true, 2));
		double scale = panel.getScale();
		// Image column 5 becomes a panel pixel by multiplying by the scale and adding the panel's
		// offset. Rows 5 and 25 are converted the same way, and the extra 0.2 keeps the truncated
		// pixel inside the intended row.
		int x = (Integer) field(panel, SectionalTMJPanel.class, "m_Xoffset") + (int) (5 * scale);
		int y = (Integer) field(panel, SectionalTMJPanel.class, "m_Yoffset");
		int[][] events = { { MouseEvent.MOUSE_PRESSED, 5 }, { MouseEvent.MOUSE_DRAGGED, 25 }, { MouseEvent.MOUSE_RELEASED, 25 } };
		for (int[] e : events)
			onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, e[0], 0, MouseEvent.BUTTON1_DOWN_MASK, x, y + (int) ((e[1] + 0.2) * scale), 1, false, MouseEvent.BUTTON1)));
		onEdt(() -> module.m_TMJUI.onMeasureMode(false, 2));

		assertEquals(before + 1, lengths.get().size());
		java.util.List<AnnotationVertex> ends = lengths.get().get(before).getVertices();
		// The ends' Z values, divided by 1000, must differ by 20 within 1, which matches the drag
		// from row 5 to row 25.
		assertEquals(20, Math.abs(ends.get(1).getZ() - ends.get(0).getZ()) / 1000.0, 1);
	}
}
