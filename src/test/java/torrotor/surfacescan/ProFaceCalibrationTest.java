package torrotor.surfacescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.client.ClientSession;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;
import recopc.RecoPcSim;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import torrotor.module.Img3DModule;
import torrotor.module.Img3DModuleTest;

/**
 * The face-scanner/X-ray overlay calibration in the client: phantom models from the server, a face scan of the
 * phantom open in the surface-scan view and a CBCT volume of it; the fitted offset is written to the X-ray unit.
 */
public class ProFaceCalibrationTest {

	/**
	 * The whole class shares one temporary folder, which holds the simulated reconstruction PC's
	 * files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	/**
	 * Grid nodes per row and per column: 22 x 36 nodes 0.5 mm apart span x -2.5..8 and z -7.5..10.
	 */
	static final int W = 22, H = 36;

	/** The phantom's front (+y) face: a sheet with a bump. */
	static double face(double x, double z) {
		// The bump is 1.5 mm high and centred at x 2.5, z -5.25 on a base at -0.72. At the centre
		// the face is at 0.78.
		return -0.72 + 1.5 * Math.exp(-((x - 2.5) * (x - 2.5) + (z + 5.25) * (z + 5.25)) / 8);
	}

	/** The phantom face on a 0.5 mm grid (x -2.5..8, z -7.5..10), moved, as a .pro scan. */
	static byte[] pro(Function<Point3d, Point3d> move, String serial) {
		Point3d[] mesh = new Point3d[W * H];
		for (int i = 0; i < W * H; i++) {
			// i % W steps along x within a row and i / W steps along z, so node 22 is at x -2.5, z
			// -7.0.
			double x = -2.5 + 0.5 * (i % W), z = -7.5 + 0.5 * (i / W);
			mesh[i] = move.apply(new Point3d(x, face(x, z), z));
		}
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The grid has 21 x 35 cells of two triangles each, 1470 triangles in all. The bit array
		// rounds that up to 184 bytes.
		ProFaceImageWriter.writeToStream(out, image, image, W, H, mesh, null, new byte[((W - 1) * (H - 1) * 2 + 7) / 8], 0, 0, 0,
				0, 0, 0, 0, 0, serial, 0, 0, 0, 0, 0, 0);
		return out.toByteArray();
	}

	@Test
	public void theFittedOverlayOffsetReachesTheXRayUnit() throws Exception {
		ClientSession session = ClientSession.get();
		Img3DModule module = (Img3DModule) session.app.getServiceProvider(I3DImagingServices.class);
		RecoPcSim sim = new RecoPcSim(0, tmp.newFolder("recopc"), 1);
		LocalSetting reco = new LocalSetting();
		reco.setSKey(1);
		reco.setStringValue("localhost");
		reco.setIntValue(sim.getPort());
		CLocalSettings.replaceSetting(reco);
		// Both server models are the unmoved phantom with an empty serial.
		session.app.getBaseProxy().saveSysFile("tools/proface/phantom_proface.pro", pro(p -> p, ""));
		session.app.getBaseProxy().saveSysFile("tools/proface/phantom_cbvt.pro", pro(p -> p, ""));

		// the volume (0.4 mm voxels) holds the phantom moved by (3.31, 1.52, 8.1) mm, its face a linear ramp through the threshold
		int n = 64;
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int i = 0; i < n * n; i++) {
				// y is the depth in mm behind the moved face. The value is 200 at the face, 0 from
				// 1 mm in front of it, and 3000 (the cap) from 14 mm behind it.
				double y = 0.4 * (i / n) - face(0.4 * (i % n) - 3.31, 0.4 * z - 8.1) - 1.52;
				data[z][i] = (short) Math.max(0, Math.min(3000, 200 - 200 * y));
			}
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		// 400 matches the 0.4 mm voxel step used for the volume above.
		info.setPixelSize(400);
		// The server record is made with a one-byte payload. The voxels are set on the returned
		// image just below.
		CImage volume = session.app.getImagingProxy().insertImage(session.app.getCurrentPatient(), null, new CImage(info, null), new byte[1], 0, false);
		volume.setRawImage(new RawImage(n, n, n, data, null));
		// the face scan: in phantom coordinates it is turned half round about z and moved by (-1.09, 0.88, -16.79) mm
		ImageInfo scanInfo = new ImageInfo();
		scanInfo.setImageType(8);
		scanInfo.setImageSubType(100);
		scanInfo.setImageFormat("pro");
		CImage scan = new CImage(scanInfo, null);
		// The serial "PF-1" has to come back as the first field of the saved line.
		scan.setSurfaceScanImage(pro(p -> new Point3d(-p.x - 1.09, -p.y + 0.88, p.z + 16.79), "PF-1"));
		onEdt(() -> {
			session.app.selectModule(module, true);
			module.setCImage(volume, true);
			((JTabbedPane) module.m_SurfaceScanUI.getParent()).setSelectedComponent(module.m_SurfaceScanUI);
			module.m_SurfaceScanUI.setCImage(scan);
		});
		// the calibration starts once the volume is shown
		Img3DModuleTest.waitForRenderer(module);

		// Calibration shows modal boxes, so it is posted to the EDT. This thread stays free to
		// answer them.
		SwingUtilities.invokeLater(() -> module.loadProFaceCalibrationModelsAndAutocalibrate());
		// the fits' messages are closed, the result is saved
		String message = "";
		// The loop polls every 100 ms for at most 1200 turns, 120 s, within the 300 s class
		// timeout.
		for (int i = 0; i < 1200 && !message.startsWith("Calibration values"); i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isDisplayable() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					message = String.valueOf(pane.getMessage());
					if (message.startsWith("Proface"))
						assertTrue(message, message.contains("Xray Scan Fitting: Very Good"));
					// a box shown from the fitting thread can be hidden by its answer before its wait begins: hiding it again
					// ends the wait; a question not yet answered may be on its way to showing
					if (!w.isShowing()) {
						// A box with no options is a plain message, so it is closed. A box whose
						// value is already set has been answered.
						if (pane.getOptions() == null || pane.getValue() != JOptionPane.UNINITIALIZED_VALUE)
							onEdt(() -> w.setVisible(false));
						continue;
					}
					// answered after the box's own reset of its value, which it posts as it shows
					synchronized (w.getTreeLock()) {
					}
					// Fit reports get their first option and plain messages get OK. Any other
					// question is left open.
					if (message.startsWith("Proface") || pane.getOptions() == null)
						onEdt(() -> pane.setValue(pane.getOptions() == null ? (Object) JOptionPane.OK_OPTION : pane.getOptions()[0]));
				}
		}

		// face-scan coordinates in volume coordinates: the half turn, and (-1.09, 0.88, -16.79) + (3.31, 1.52, 8.1)
		String[] saved = Files.readAllLines(new File(tmp.getRoot(), "recopc/proface_calibration.txt").toPath()).get(0).split("[=,]");
		assertEquals("PF-1", saved[0]);
		// The expected values are 2.22 = -1.09 + 3.31, 2.4 = 0.88 + 1.52 and -8.69 = -16.79 + 8.1,
		// then two zero angles.
		double[] expected = { 2.22, 2.4, -8.69, 0, 0 };
		for (int k = 0; k < 5; k++)
			assertEquals(expected[k], Double.parseDouble(saved[k + 1]), k < 3 ? 1 : 0.1);
		// The half turn about z can come out as +π or -π.
		assertEquals(Math.PI, Math.abs(Double.parseDouble(saved[6])), 0.01);
		sim.close();
	}
}
