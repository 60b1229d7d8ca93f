package torrotor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torrotor.module.Img3DModuleTest.answer;
import static torrotor.module.Img3DModuleTest.waitUntil;
import static torrotor.panoramic.PanoramicUITest.field;
import static torrotor.panoramic.PanoramicUITest.onEdt;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import belsatec.client.ClientSession;
import belsatec.res.ResBase;
import renvitec.ui.RadiologyPanel;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import solmetra.types.CPatient;
import torrotor.panoramic.PanoramicCurve;
import torrotor.ui.Img3DPropertiesDlg;
import valroro.service.DcmImage;

/** The 3D and CAD/CAM modules in the client, on the server replacement, for the open patient. */
public class Img3DClientTest {

	// the client's start sets up Java3D, whose choice of a graphics configuration can hang
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Covers the whole class, including the client's start.
	 */
	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	static ClientSession session;
	static CPatient patient;
	static Img3DModule module;

	@BeforeClass
	public static void logIn() throws Exception {
		session = ClientSession.get();
		// Every image stored here belongs to the patient already open in the client session.
		patient = session.app.getCurrentPatient();
		module = (Img3DModule) session.app.getServiceProvider(I3DImagingServices.class);
	}

	/** Stores an image of the patient on the server with one attribute. */
	static CImage insert(int type, int subType, int attribute, String value) throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(type);
		info.setImageSubType(subType);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		cimage.replaceAttribute(attribute, value);
		// One byte is sent as the image data. The server's returned image, not the local one, is
		// passed on.
		return session.app.getImagingProxy().insertImage(patient, null, cimage, new byte[1], 0, false);
	}

	static CImage stored(CImage image) throws Exception {
		// Read back from the server, so assertions see what was stored rather than the object held
		// in memory.
		return session.app.getImagingProxy().getCImage(image.getImageInfo(), false, false);
	}

	/** A volume open in the module, with a small cube of its own as pixels. */
	static CImage open(CImage volume) throws Exception {
		// Eight frames of 8 × 8 = 64 voxels each, all zero: the number of frames is the depth, and
		// each frame holds width × height values.
		volume.setRawImage(new RawImage(8, 8, 8, new short[8][64], null));
		onEdt(() -> module.setCImage(volume, false));
		return volume;
	}

	/** A volume stored as the 2D module's DICOM import stores its file. */
	static CImage importVolume() throws Exception {
		File file = Img3DModuleTest.writeVolume(tmp.newFile());
		DcmImage dcm = new DcmImage();
		dcm.loadFile(file);
		// The file's bytes are stored with the decoded image, as the import does.
		return session.app.getImagingProxy().insertImage(patient, null, dcm.getCDImage().getCImage(),
				Files.readAllBytes(file.toPath()), 0, false);
	}

	/** Opens the volume as a user does: picked in the module's list and viewed. */
	static void view(CImage volume) throws Exception {
		// The list is refreshed first so it holds the volume just stored; otherwise the get()
		// below throws.
		onEdt(() -> module.updateImageList(false));
		int index = module.m_CTImages.indexOf(module.m_CTImages.stream()
				.filter(i -> i.getImageID() == volume.getImageID()).findFirst().get());
		onEdt(() -> module.m_ComboImageList.setSelectedIndex(index));
		// Queued without waiting. waitUntil gives up after 30 s without failing, so a volume that
		// never opens shows up as a failed assertion afterwards.
		SwingUtilities.invokeLater(() -> module.m_ButtonViewImage.doClick());
		waitUntil(() -> module.m_VoxelCube.getCImage() != null
				&& module.m_VoxelCube.getCImage().getImageID() == volume.getImageID());
		Img3DModuleTest.waitForRenderer(module);
	}

	/**
	 * A volume stored on the server, as the 2D module's DICOM import stores its file and as the CBCT
	 * capture stores its voxels, opens from the module's list with its voxels in the cube.
	 */
	@Test
	public void aVolumeStoredOnTheServerOpensFromTheList() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(300);
		CImage captured = new CImage(info, null);
		captured.setRawImage(new RawImage(32, 32, 32, Img3DModuleTest.ball(32), null));
		// No byte data is sent; the voxels go only as the raw image.
		captured = session.app.getImagingProxy().insertImage(patient, null, captured, null, 0, false);
		for (CImage volume : new CImage[] { importVolume(), captured }) {
			view(volume);
			// Frame 16, index 16 × 32 + 16, is the centre voxel (16, 16, 16) at distance 0, so it
			// holds the ball's 2500.
			assertEquals(2500, module.m_VoxelCube.getCImage().getRawImage().getData16()[16][16 * 32 + 16]);
			assertTrue(module.m_ButtonMeasureLength.isEnabled());
			// Closed so the next volume opens into an empty module.
			onEdt(() -> module.setCImage(null, false));
		}
	}

	/** A view saved by name on a stored volume is listed again when the volume is next opened. */
	@Test
	public void aSavedViewComesBackWithTheVolume() throws Exception {
		CImage volume = importVolume();
		view(volume);
		SwingUtilities.invokeLater(() -> module.m_ButtonSave3DView.doClick());
		// The save button asks for a name in an input box, answered here.
		Img3DModuleTest.answerOptionPanes("Front");
		waitUntil(() -> !module.m_ImageController.getViews(module.m_VoxelCube, true).isEmpty());
		onEdt(() -> module.setCImage(null, false));
		view(volume);
		assertEquals("Front:E", module.m_ImageController.getViews(module.m_VoxelCube, true).getFirst().getViewName());
		onEdt(() -> module.setCImage(null, false));
	}

	/** The volume list shows the patient's volume; a comment typed in its properties reaches the server when it is closed. */
	@Test
	public void theListedVolumesPropertiesAreStored() throws Exception {
		// Attribute 2 starts empty; it is where the typed comment is read back below.
		CImage volume = open(insert(5, 1, 2, ""));
		onEdt(() -> module.updateImageList(false));
		// The volume just stored is expected last in the list.
		assertEquals(volume.getImageID(), module.m_CTImages.getLast().getImageID());
		assertEquals(module.m_CTImages.size(), module.m_VolumePreview.m_VolumeTable.getRowCount());

		answer(() -> module.m_ButtonProperties.doClick(), Img3DPropertiesDlg.class, dlg -> {
			try {
				((JTextField) field(dlg, Img3DPropertiesDlg.class, "m_CommentsField")).setText("checked");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			ClientSession.findAll(dlg.getContentPane(), AbstractButton.class).stream()
					.filter(b -> ResBase.L_OK.equals(b.getText())).reduce((a, b) -> b).get().doClick();
		});
		// The properties reach the server only once the volume is closed, so closing comes before
		// reading back.
		onEdt(() -> module.setCImage(null, false));
		assertEquals("checked", stored(volume).getStringAttrib(2));
	}

	/** Exposure values typed in the properties of a volume with a measured voltage but no current reach the server. */
	@Test
	public void typedExposureValuesOfAVolumeWithoutACurrentAreStored() throws Exception {
		CImage volume = insert(5, 1, 2, "");
		ImageParam voltage = new ImageParam();
		voltage.setParamNumber(100);
		voltage.setDoubleValue(90);
		LinkedList<ImageParam> params = new LinkedList<ImageParam>();
		params.add(voltage);
		// Param 100 is the only exposure value, so the volume has no current.
		volume.setImageParams(params);
		open(volume);
		answer(() -> module.m_ButtonProperties.doClick(), Img3DPropertiesDlg.class, dlg -> {
			try {
				((JTextField) field(dlg, Img3DPropertiesDlg.class, "m_CurrentField")).setText("8");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			ClientSession.findAll(dlg.getContentPane(), AbstractButton.class).stream()
					.filter(b -> ResBase.L_OK.equals(b.getText())).reduce((a, b) -> b).get().doClick();
		});
		onEdt(() -> module.setCImage(null, false));
		assertEquals("8", stored(volume).getStringAttrib(12));
	}

	/** A curve drawn on the volume is stored with it when it is closed; an imported STL becomes a scan of the patient. */
	@Test
	public void theCurveAndTheImportedSTLAreStored() throws Exception {
		CImage volume = open(insert(5, 1, 2, "arch"));
		LinkedList<PanoramicCurve> curves = new LinkedList<PanoramicCurve>();
		curves.add(new PanoramicCurve("arch", true, 0.3));
		onEdt(() -> module.m_ImageController.setPanoramicCurves(curves));
		onEdt(() -> module.setCImage(null, false));
		// The curve is stored only on close, so attribute 300 is read back afterwards.
		assertNotNull(stored(volume).getAttrib(300));

		File stl = tmp.newFile("jaw.stl");
		// 84 zero bytes form a binary STL with an 80-byte header and a triangle count of 0: a file
		// without triangles.
		Files.write(stl.toPath(), new byte[84]);
		ImageInfo scans = new ImageInfo();
		scans.setPatientID(patient.getPersonID());
		scans.setImageType(8);
		int before = session.app.getImagingProxy().getImageInfos(scans).size();
		onEdt(() -> module.onImportSTLFile(stl, null, volume, true, true));
		assertEquals(before + 1, session.app.getImagingProxy().getImageInfos(scans).size());
	}

	/** The CAD/CAM case browser lists the patient's case with its scan under it. */
	@Test
	public void theCaseBrowserListsTheCaseWithItsScan() throws Exception {
		CImage crown = insert(9, 130, 1101, "Crown 16");
		CImage scan = insert(8, 111, 2, "Upper jaw");
		// Attribute 625 holds the crown's ID, which puts the scan under that case in the browser.
		scan.replaceAttribute(625, crown.getImageID());
		session.app.getImagingProxy().updateImage(scan);
		ImgCadCamModule cadcam = (ImgCadCamModule) session.app.getServiceProvider(ICadCamServices.class);
		onEdt(() -> cadcam.setPatient(patient));
		// The tree fills asynchronously; the newest case is taken as the last child.
		waitUntil(() -> cadcam.m_root.getChildCount() > 0 && cadcam.m_root.getLastChild().getChildCount() > 0);
		assertEquals("Crown 16", cadcam.m_root.getLastChild().toString());
		assertEquals("Upper jaw", cadcam.m_root.getLastChild().getChildAt(0).toString());
	}

	/** The findings dialog opens from the module's button; the open volume's findings can be edited, a closed one's not. */
	@Test
	public void theFindingsOfTheOpenVolumeCanBeEdited() throws Exception {
		onEdt(() -> module.m_ButtonRadiology.doClick());
		AbstractButton freeText = (AbstractButton) field(module.m_RadiologyDlg.getPanel(), RadiologyPanel.class,
				"m_addFreeText");
		CImage volume = insert(5, 1, 2, "findings");
		volume.setRawImage(new RawImage(32, 32, 32, Img3DModuleTest.ball(32), null));
		onEdt(() -> module.setCImage(volume, true));
		assertTrue(module.m_RadiologyDlg.isShowing() && freeText.isEnabled());
		onEdt(() -> module.setCImage(null, false));
		assertFalse(freeText.isEnabled());
		// Clicked again to leave the dialog as it was.
		onEdt(() -> module.m_ButtonRadiology.doClick());
	}
}
