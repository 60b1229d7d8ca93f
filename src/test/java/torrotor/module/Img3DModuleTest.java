package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.uikit.RxDialog;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import telravex.ui.RxViewer;
import torrotor.panoramic.ScrollPanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.Export3DDlg;
import torrotor.ui.ExportSTLDlg;
import torrotor.ui.VoxelCubeUI;
import valroro.service.DcmImage;

/** The 3D jobs of the module as the standalone viewer runs them on a small CBCT volume. */
public class Img3DModuleTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(120);

	static RxViewer viewer;
	static Img3DModule module;

	/** A 32-voxel CBCT cube (a dense ball in soft tissue) written as one enhanced CT file. */
	static File writeVolume(File file) throws Exception {
		int n = 32;
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++) {
				double dx = i % n - n / 2, dy = i / n - n / 2, dz = z - n / 2;
				data[z][i] = (short) (Math.sqrt(dx * dx + dy * dy + dz * dz) < 10 ? 2500 : 200);
			}
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(n, n, n, data, null));
		Person person = new Person();
		person.setLastName("Volume");
		DcmImage.saveImage("TEST", new CPatient(person, null), new CDecodedImage(cimage), true, true, null,
				file.getPath(), null, false, false, 1, true, null, null);
		return file;
	}

	@BeforeClass
	public static void openVolumeInViewer() throws Exception {
		File folder = tmp.newFolder("images");
		writeVolume(new File(folder, "volume.dcm"));
		viewer = new RxViewer(new String[] { "-no3d", "searchfolder=" + folder.getPath() });
		Method start = RxViewer.class.getDeclaredMethod("startApplication");
		start.setAccessible(true);
		onEdt(() -> {
			try {
				start.invoke(viewer);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		module = (Img3DModule) viewer.getServiceProvider(I3DImagingServices.class);
		for (int i = 0; i < 200 && module.m_CTImages.isEmpty(); i++)
			Thread.sleep(50);
		onEdt(() -> module.m_ButtonViewImage.doClick());
	}

	@AfterClass
	public static void close() {
		viewer.getMainFrame().dispose();
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Runs the given job on the EDT and handles the first window of the given type it opens. */
	static <T extends Window> void answer(Runnable job, Class<T> type, Consumer<T> handler) throws Exception {
		SwingUtilities.invokeLater(job);
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) {
					onEdt(() -> handler.accept(type.cast(w)));
					onEdt(() -> { });
					return;
				}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Closes each message box still open, answering input boxes with the given text. */
	static void answerOptionPanes(String input) throws Exception {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					onEdt(() -> {
						pane.setInputValue(input);
						pane.setValue(JOptionPane.OK_OPTION);
					});
					return;
				}
		}
	}

	static JPopupMenu popup(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JPopupMenu && child.isShowing())
				return (JPopupMenu) child;
			if (child instanceof Container && popup((Container) child) != null)
				return popup((Container) child);
		}
		return null;
	}

	@Test
	public void theVolumeShowsInTheThreeSlicePanels() throws Exception {
		assertNotNull(module.m_VoxelCube.getCImage());
		assertEquals(32, module.m_VoxelCube.getSizeX());
		for (String panel : new String[] { "m_PanelX", "m_PanelY", "m_PanelZ" }) {
			ScrollPanel scroll = (ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, panel);
			BufferedImage slice = (BufferedImage) field(scroll.getVisiblePanels()[0], AbstractSlicePanel.class, "m_Image");
			// the ball's centre is brighter than the soft tissue in the corner
			assertTrue((slice.getRGB(slice.getWidth() / 2, slice.getHeight() / 2) & 0xff) > (slice.getRGB(1, 1) & 0xff));
		}
	}

	@Test
	public void theWindowSliderSetsTheWindowOfTheCube() throws Exception {
		JSlider slider = (JSlider) field(module.m_VoxelCubeUI, AbstractUI.class, "m_WindowSlider");
		onEdt(() -> slider.setValue(100));
		assertEquals(1600, module.m_VoxelCube.getWindowValue());
	}

	@Test
	public void exportWritesTheVolumeAsOneDicomFile() throws Exception {
		File folder = tmp.newFolder("export");
		answer(() -> module.onExport(false), Export3DDlg.class, dlg -> {
			try {
				((JTextField) field(dlg, Export3DDlg.class, "m_FolderField")).setText(folder.getPath());
				((JTextField) field(dlg, Export3DDlg.class, "m_NameField")).setText("ct");
				((AbstractButton) field(dlg, RxDialog.class, "m_ButtonOK")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		answerOptionPanes(null);
		DcmImage read = new DcmImage(true);
		read.loadFile(new File(folder, "ct.dcm"));
		assertTrue(read.getCDImage().getCImage().is3dVolume());
	}

	@Test
	public void stlExportWritesTheBallSurface() throws Exception {
		File folder = tmp.newFolder("stl");
		answer(() -> module.exportSTL(), ExportSTLDlg.class, dlg -> {
			try {
				((JTextField) field(dlg, ExportSTLDlg.class, "m_FolderField")).setText(folder.getPath());
				((JTextField) field(dlg, ExportSTLDlg.class, "m_NameField")).setText("ball");
				dlg.onOK();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// binary STL: 80 byte header, triangle count, 50 bytes a triangle
		assertTrue(new File(folder, "ball.stl").length() > 84 + 50 * 100);
	}

	@Test
	public void aNamedViewIsSavedListedAndDeleted() throws Exception {
		SwingUtilities.invokeLater(() -> module.onSaveView());
		answerOptionPanes("front");
		onEdt(() -> module.onSelectView(module.m_ButtonSelect3DView));
		JPopupMenu menu = popup(viewer.getMainFrame().getLayeredPane());
		assertEquals("front", ((AbstractButton) menu.getComponent(0)).getText());
		onEdt(() -> menu.setVisible(false));
		onEdt(() -> module.onDeleteView(module.m_ButtonDelete3DView));
		JPopupMenu deleteMenu = popup(viewer.getMainFrame().getLayeredPane());
		onEdt(() -> ((AbstractButton) deleteMenu.getComponent(0)).doClick());
		assertFalse(module.m_ImageController.getViews(module.m_VoxelCube, true).stream()
				.anyMatch(v -> v.getViewName().startsWith("front")));
	}
}
