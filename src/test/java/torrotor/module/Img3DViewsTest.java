package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static torrotor.module.Img3DModuleTest.answer;
import static torrotor.module.Img3DModuleTest.brightest;
import static torrotor.module.Img3DModuleTest.waitUntil;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RenderInit;
import ralradex.iserver.IBaseProxy;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.View3d;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import telravex.ui.RxViewer;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.DigitalCast;
import torrotor.ui.VoxelCubeUI;
import valroro.service.DcmImage;

/**
 * Rendering presets, reorientation and the digital cast in the viewer's 3D module with Java3D on, on a
 * made-up impression scan: a block of impression material in air holding a box-shaped hollow (the print
 * of a tooth) and, off the centre, a dense ball. The tests run in name order: the cast rewrites the volume.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Img3DViewsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	static final int N = 64;
	static RxViewer viewer;
	static Img3DModule module;

	static short voxel(int x, int y, int z) {
		if ((x - 46) * (x - 46) + (y - 32) * (y - 32) + (z - 46) * (z - 46) < 25)
			return 2500;
		boolean hollow = x >= 26 && x < 38 && y >= 28 && y < 36 && z >= 24 && z < 37;
		return (short) (!hollow && x >= 4 && x < 60 && y >= 4 && y < 60 && z >= 4 && z < 60 ? 1000 : 0);
	}

	@BeforeClass
	public static void openImpressionWith3D() throws Exception {
		short[][] data = new short[N][N * N];
		for (int z = 0; z < N; z++)
			for (int i = 0; i < N * N; i++)
				data[z][i] = voxel(i % N, i / N, z);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(N, N, N, data, null));
		Person person = new Person();
		person.setLastName("Impression");
		File folder = tmp.newFolder("images");
		DcmImage.saveImage("TEST", new CPatient(person, null), new CDecodedImage(cimage), true, true, null,
				new File(folder, "impression.dcm").getPath(), null, false, false, 1, true, null, null);
		assertTrue(new RenderInit().init(0));
		viewer = Img3DModuleTest.viewVolume("searchfolder=" + folder.getPath());
		module = (Img3DModule) viewer.getServiceProvider(I3DImagingServices.class);
	}

	@AfterClass
	public static void close() {
		viewer.getMainFrame().dispose();
	}

	static BufferedImage view() throws Exception {
		return (BufferedImage) field(module.getRayTracingPanel(), RayTracingPanel.class, "m_BufImgDbl");
	}

	static int centre() throws Exception {
		BufferedImage view = view();
		return view.getRGB(view.getWidth() / 2, view.getHeight() / 2) & 0xff;
	}

	/**
	 * The default preset shows only the dense ball; the MIP preset picked in the renderer's options sets
	 * its mode and low threshold, and the impression block in front of the hollow fills the view's centre.
	 */
	@Test
	public void aPresetPickedInTheRenderersOptionsSetsModeAndThreshold() throws Exception {
		waitUntil(() -> view() != null && brightest(view()) > 0);
		assertEquals(0, centre());
		JButton tools = (JButton) field(module.m_RendererPanel, RendererPanelRT.class, "m_ButtonTools");
		RendOptions[] options = new RendOptions[1];
		answer(() -> tools.doClick(), RendOptions.class, dlg -> options[0] = dlg);
		JList<?> presets = (JList<?>) field(options[0], RendOptions.class, "presetList");
		onEdt(() -> presets.setSelectedIndex(0));
		waitUntil(() -> centre() > 0);
		assertEquals(0, module.getRayTracingPanel().m_RendMode);
		assertTrue(centre() > 200);
	}

	/** The digital cast turns the print of the tooth into a solid model and drops the impression material. */
	@Test
	public void digitalCastTurnsTheHollowIntoAModel() throws Exception {
		answer(() -> module.onDigitalCast(), DigitalCast.class, Img3DModuleTest::pressOK);
		short[][] data = module.m_VoxelCube.getData();
		assertEquals(4095 - 2000, data[30][32 * N + 32]);
		assertEquals(0, data[30][32 * N + 16]);
	}

	static int[] sagittal() throws Exception {
		ScrollPanel scroll = (ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_PanelX");
		BufferedImage slice = (BufferedImage) field(scroll.getVisiblePanels()[0], AbstractSlicePanel.class, "m_Image");
		return slice.getRGB(0, 0, slice.getWidth(), slice.getHeight(), null, 0, slice.getWidth());
	}

	/**
	 * A right-drag through 45 degrees on the axial slice with the move/rotate tool turns the volume: the
	 * sagittal slice follows it, and the turn is kept in the view stored with the image.
	 */
	@Test
	public void reorientingTurnsTheSlicesAndIsStoredWithTheImage() throws Exception {
		ScrollPanel scroll = (ScrollPanel) field(module.m_VoxelCubeUI, VoxelCubeUI.class, "m_PanelZ");
		Component axial = (Component) scroll.getVisiblePanels()[0];
		int x = axial.getWidth() / 2, y = axial.getHeight() / 2;
		int[] before = sagittal();
		onEdt(() -> {
			for (int[] e : new int[][] { { MouseEvent.MOUSE_PRESSED, x + 100, y }, { MouseEvent.MOUSE_DRAGGED, x + 90, y + 40 },
					{ MouseEvent.MOUSE_DRAGGED, x + 70, y + 70 }, { MouseEvent.MOUSE_RELEASED, x + 70, y + 70 } })
				axial.dispatchEvent(new MouseEvent(axial, e[0], 0, InputEvent.BUTTON3_DOWN_MASK, e[1], e[2], 1, false, MouseEvent.BUTTON3));
		});
		assertFalse(Arrays.equals(before, sagittal()));
		onEdt(() -> module.storeCurrentCImage());
		View3d stored = module.m_VoxelCube.getCImage().get3DViews().stream().filter(v -> v.getViewType() == 2)
				.findFirst().get().getView3d();
		assertEquals(Math.sqrt(0.5), stored.getBaseXX(), 0.01);
	}

	static String values(RendPreset rp) {
		return rp.getName() + rp.valuesToString() + rp.getGamma() + rp.getSmoothing() + Arrays.toString(rp.getPoints()) + Arrays.toString(rp.getColorArray());
	}

	/** Presets written as the renderer's options write them read back the same; a presets file naming a class outside them is refused. */
	@Test
	public void savedPresetsReadBackAndAFileNamingAnotherClassIsRefused() throws Exception {
		Vector<RendPreset> written = RendOptions.getBuildInPresets(null, null);
		written.get(7).setPoints(new double[] { 0, 0.5, 1 });
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		XMLEncoder e = new XMLEncoder(xml);
		e.writeObject(written);
		e.close();
		byte[][] file = { xml.toByteArray() };
		IBaseProxy server = (IBaseProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IBaseProxy.class },
				(p, m, a) -> m.getName().equals("getSysFile") && a[0].equals("rend_presets/rend_presets.xml") ? file[0] : null);
		IRxApplication app = (IRxApplication) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRxApplication.class },
				(p, m, a) -> m.getName().equals("getBaseProxy") ? server : null);
		Vector<RendPreset> read = RendOptions.readPresets(app);
		assertEquals(written.size(), read.size());
		for (int i = 0; i < written.size(); i++)
			assertEquals(values(written.get(i)), values(read.get(i)));
		file[0] = "<java><object class=\"java.util.Vector\"><void method=\"add\"><object class=\"javax.swing.JButton\"/></void></object></java>".getBytes();
		assertTrue(RendOptions.readPresets(app).isEmpty());
	}
}
