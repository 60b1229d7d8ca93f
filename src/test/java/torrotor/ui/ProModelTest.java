package torrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.LinkedList;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.ClientSession;
import ftpsim.FtpSim;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import sellemex.iclient.I3DImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import telravex.ui.RxViewer;
import telravex.ui.RxViewerTest;
import torrotor.module.Img3DModule;
import valroro.service.DcmImage;

/** The 3D-print model order: the volume and the order form go to the vendor's FTP server. */
public class ProModelTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static GlobalSetting setting(int key, String value) {
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(key);
		gs.setStringValue(value);
		return gs;
	}

	static RxViewer viewer;
	static Img3DModule module;

	/** A made-up volume, opened in the viewer's 3D module once for the class. */
	@BeforeClass
	public static void openVolume() throws Exception {
		File folder = tmp.newFolder();
		int n = 16;
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageSubType(1);
		info.setPixelSize(300);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(n, n, n, new short[n][n * n], null));
		Person person = new Person();
		person.setLastName("Volume");
		DcmImage.saveImage("TEST", new CPatient(person, null), new CDecodedImage(cimage), true, true, null,
				new File(folder, "volume.dcm").getPath(), null, false, false, 1, true, null, null);
		viewer = RxViewerTest.start(new String[] { "-no3d", "searchfolder=" + folder.getPath() });
		module = (Img3DModule) viewer.getServiceProvider(I3DImagingServices.class);
		// once the viewer has listed it, the volume is opened in the module
		for (int i = 0; i < 200 && (module.m_CTImages == null || module.m_CTImages.isEmpty()); i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> module.setCImage(cimage, true));
	}

	@AfterClass
	public static void closeViewer() {
		viewer.getMainFrame().dispose();
	}

	/** Sends the order of the volume to an FTP peer with the given password; the folder of its uploads. */
	static File order(String password) throws Exception {
		File uploads = tmp.newFolder();
		FtpSim ftp = new FtpSim(uploads, "lab", password);
		ftp.start(0);
		LinkedList<GlobalSetting> settings = new LinkedList<GlobalSetting>();
		settings.add(setting(960, "localhost:" + ftp.getPort()));
		settings.add(setting(961, "lab"));
		settings.add(setting(962, password));
		RxSettings.setGlobalSettings(settings);
		File order = tmp.newFile();
		ProModel[] dlg = new ProModel[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = new ProModel(module, module.m_ImageController));

		Thread send = new Thread(() -> dlg[0].send(order.getPath(), 0));
		send.start();
		// the send ends with a modal box (sent or failed): answer that one, not the progress monitor's
		assertEquals(JOptionPane.INFORMATION_MESSAGE, ClientSession.answerBoxesUntilEnd(send));
		ftp.stop();
		return uploads;
	}

	@Test
	public void theOrderIsUploadedAsOneZip() throws Exception {
		File uploads = order("secret");
		String[] names = uploads.list();
		assertEquals(1, names.length);
		assertTrue(names[0].endsWith(".zip"));
		try (ZipFile zip = new ZipFile(new File(uploads, names[0]))) {
			assertEquals(2, zip.size());
		}
	}

	/** A password with an @ and a # logs in, and a name with a space is kept in the upload's name. */
	@Test
	public void aPasswordWithUrlCharactersLogsIn() throws Exception {
		SwingUtilities.invokeAndWait(() -> ProModel.m_LastName.setText("Berg Lund"));
		String[] names = order("lab@2024#").list();
		assertEquals(1, names.length);
		assertTrue(names[0], names[0].contains("_Berg Lund_"));
	}
}
