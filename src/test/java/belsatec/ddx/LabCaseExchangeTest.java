/*
 * Exercises the lab case service through `LabServiceSim`, which `startLabService` starts on a port
 * below 32768 with one lab. It also installs the service's trust store through the `javax.net.ssl`
 * system properties so HTTPS calls reach it, and `stopLabService` stops it and clears those
 * properties. One test clicks the 2D module's lab-case toolbar button and checks that the open
 * image lands as a JPEG in the export folder. The other calls `DDXServices` directly: it lists
 * accounts, creates a case as a browser would, translates the browser's token into that case, then
 * uploads an image and fetches it back byte for byte.
 */
package belsatec.ddx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.InputSource;

import belsatec.client.ClientSession;
import belsatec.res.img.ResImg;
import labsim.LabServiceSim;
import renvitec.module.XRayModule;
import renvitec.module.XRayModuleTest;

/** Lab cases: accounts, a case made in the browser, its token, an uploaded image fetched back. */
public class LabCaseExchangeTest {

	/**
	 * Fresh folders per test keep each run's lab data and files apart.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LabServiceSim sim;

	@Before
	public void startLabService() throws Exception {
		// DDXServices keeps the proxy port in a short, so the stand-in gets one below 32768.
		sim = new LabServiceSim(20000 + new java.util.Random().nextInt(12000), tmp.newFolder("lab"), "app-key-1", "private-key-1");
		// This lab id is the one the account list and the token translation later return.
		sim.addLab("lab1");
		sim.start();
		// These properties hold for the whole JVM, so teardown clears them.
		System.setProperty("javax.net.ssl.trustStore", sim.getTrustStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", LabServiceSim.STORE_PASSWORD);
	}

	@After
	public void stopLabService() throws Exception {
		sim.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/**
	 * The 2D module's lab-case button (workstation setting 406 = 1, read when the module's toolbar is made):
	 * the open image is written into the export folder for the sender dialog, the first time too.
	 */
	@Test(timeout = 120000)
	public void moduleExportsTheOpenImageForTheCase() throws Exception {
		// Set before the module is made, because its toolbar reads setting 406 only at creation.
		ClientSession.workstationSettings = new int[] { 406, 1 };
		XRayModule m = XRayModuleTest.module();
		// Writes global settings 950 to 954 and reinitialises `PatientModule`, so the lab service
		// targets this simulator.
		DDXSenderTest.seedSettings(ClientSession.get(), "950", "www." + LabServiceSim.DOMAIN, "951", "app-key-1", "952", "private-key-1",
				"953", "localhost", "954", "" + sim.getPort());
		File png = tmp.newFile("lab.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		String home = System.getProperty("user.home");
		// The export folder is resolved after `user.home` points into the temp folder, so the
		// export writes there; `finally` restores the old value.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File folder = new File(DDXTools.getDDXExportFolder());
		LinkedList<String> messages = new LinkedList<String>();
		// Every 200 ms this records and confirms any shown option pane. Confirming keeps a modal
		// box from blocking the event thread, and any recorded message fails the test.
		Timer answer = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (JOptionPane pane : ClientSession.findAll(w, JOptionPane.class)) {
						messages.add(String.valueOf(pane.getMessage()));
						pane.setValue(JOptionPane.OK_OPTION);
					}
		});
		answer.start();
		try {
			SwingUtilities.invokeAndWait(() -> {
				// Importing and clicking run on the event thread; the button is found by its
				// `TIP_EXPORT_DDX` tooltip.
				m.importImage("png", png, false, null, true, 4, null, 0, false, false, false, null);
				for (AbstractButton b : ClientSession.findAll(m, AbstractButton.class))
					if (ResImg.TIP_EXPORT_DDX.equals(b.getToolTipText()))
						b.doClick();
			});
			// The export ends by handing the file names to the dialog, which lists them in the folder, or with a message.
			while (messages.isEmpty() && (folder.list() == null || !Arrays.toString(folder.list()).contains("Case_images_")))
				Thread.sleep(200);
		} finally {
			// The timer stops before `user.home` is restored, so no box is answered after the test
			// ends.
			answer.stop();
			System.setProperty("user.home", home);
		}
		assertEquals(messages.toString(), 0, messages.size());
		// A PNG was imported, yet the exported file is expected as a JPEG.
		assertTrue(Arrays.toString(folder.list()), Arrays.toString(folder.list()).contains(".jpg"));
	}

	@Test
	public void caseIsCreatedTranslatedAndItsImageStoredAndFetched() throws Exception {
		DDXServices ddx = new DDXServices("www." + LabServiceSim.DOMAIN, "app-key-1", "private-key-1", "localhost", sim.getPort());
		String accounts = tmp.newFile("accounts.xml").getPath();
		assertEquals(200, ddx.getAccounts(accounts));
		List<AccountXML> list = new Persister().read(AccountsInfoXML.class, new File(accounts)).getAccountList();
		// The lab added in setup is the second entry of the account list.
		assertEquals("lab1", list.get(1).getId());

		// The user's browser fills the case_new page that setCaseNewWB opens.
		String token = UUID.randomUUID().toString();
		// The token is a random UUID, so each run asks for a case nobody else holds.
		String page = "https://www." + LabServiceSim.DOMAIN + "/practice_portal/case_new?external_id=P7&last_name="
				+ URLEncoder.encode("Doe", "UTF-8") + "&token=" + token;
		try (CloseableHttpClient browser = HttpClients.createSystem()) {
			HttpGet get = new HttpGet(page);
			get.setConfig(RequestConfig.custom().setProxy(new HttpHost("localhost", sim.getPort())).build());
			assertEquals(200, browser.execute(get).getStatusLine().getStatusCode());
		}
		String newCase = tmp.newFile("NewCase.xml").getPath();
		// The token is translated into the new case's XML; its id, lab id and practice id are then
		// read with XPath.
		assertEquals(200, ddx.getCaseTokenTranslate(token, newCase));
		String caseId = DDXTools.evaluateFirstValue("//response/id", new InputSource(newCase));
		assertEquals("lab1", DDXTools.evaluateFirstValue("//response/lab_id", new InputSource(newCase)));
		String practiceId = DDXTools.evaluateFirstValue("//response/practice_id", new InputSource(newCase));

		File jpeg = tmp.newFile("img.jpg");
		Files.write(jpeg.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		assertEquals(200, ddx.setCaseFileReplaceExt("lab1", caseId, practiceId, jpeg.getPath(), "image/jpeg", tmp.newFile("r.xml").getPath(), null));

		String caseXml = tmp.newFile("case.xml").getPath();
		assertEquals(200, ddx.getCaseGet("lab1", caseId, practiceId, caseXml));
		// The case's file list comes from the fetched case XML; its first entry names the uploaded
		// image.
		List<CaseFileXML> files = DDXTools.getFilesOfCase(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(caseXml)));
		String fetched = new File(tmp.getRoot(), "fetched.jpg").getPath();
		assertEquals(200, ddx.getFileGet("lab1", caseId, practiceId, files.get(0).getImage_name(), fetched, null));
		assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(new File(fetched).toPath()));
		// The simulator stores each case file under `cases/<caseId>/` in its data folder.
		assertTrue(new File(sim.getDataDir(), "cases/" + caseId + "/" + files.get(0).getImage_name()).isFile());
	}
}
