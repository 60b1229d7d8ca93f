package belsatec.ddx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.simpleframework.xml.core.Persister;

import belsatec.client.ClientSession;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.DDXSenderDlg;
import labsim.LabServiceSim;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import solmetra.iclient.IPatientModule;
import vallanix.module.PatientModule;

/** Lab case from the 2D module: PatientModule registers the lab service from settings 950-954, the sender dialog makes a case and the image goes to it. */
public class DDXSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static void seedSettings(ClientSession session, String... keyValues) throws Exception {
		for (int i = 0; i < keyValues.length; i += 2) {
			GlobalSetting gs = new GlobalSetting();
			gs.setSKey(Integer.parseInt(keyValues[i]));
			gs.setStringValue(keyValues[i + 1]);
			session.app.getBaseProxy().replaceGlobalSettingValue(gs);
		}
		RxSettings.setGlobalSettings(session.app.getBaseProxy().selectGlobalSettings());
		((PatientModule) session.app.getServiceProvider(IPatientModule.class)).initModule(session.app);
	}

	@Test
	public void imageIsSentToANewCase() throws Exception {
		LabServiceSim sim = new LabServiceSim(20000 + new java.util.Random().nextInt(12000), tmp.newFolder("lab"), "app-key-1", "private-key-1");
		sim.addLab("lab1");
		sim.start();
		System.setProperty("javax.net.ssl.trustStore", sim.getTrustStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", LabServiceSim.STORE_PASSWORD);
		ClientSession session = ClientSession.get();
		seedSettings(session, "950", "www." + LabServiceSim.DOMAIN, "951", "app-key-1", "952", "private-key-1", "953", "localhost", "954", "" + sim.getPort());
		assertTrue(session.app.getServiceProvider(IDDXServices.class) instanceof DDXServices);
		session.app.getCurrentPatient().getPerson().setGender("F");

		File jpg = tmp.newFile("img.jpg");
		Files.write(jpg.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		DDXSenderDlg[] dlg = new DDXSenderDlg[1];
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new DDXSenderDlg(session.app, null, "DDX", false);
			dlg[0].setFileNames(new String[] { jpg.getPath() });
			ClientSession.click(dlg[0].getContentPane(), ResBase.L_DDX_NEW_CASE_BUT);
		});
		// The user's browser fills the case page that the dialog opened with the token it keeps (in the file it named).
		String tokenFile = (String) torrotor.panoramic.PanoramicUITest.field(dlg[0], DDXSenderDlg.class, "m_tokenBackupFile");
		String token = new String(Files.readAllBytes(new File(tokenFile).toPath())).trim();
		try (CloseableHttpClient browser = HttpClients.createSystem()) {
			HttpGet get = new HttpGet("https://www." + LabServiceSim.DOMAIN + "/practice_portal/case_new?external_id=P-7&token=" + token);
			get.setConfig(RequestConfig.custom().setProxy(new HttpHost("localhost", sim.getPort())).build());
			browser.execute(get).close();
		}
		// The new case's info is read in and the image goes to it at once.
		SwingUtilities.invokeAndWait(() -> ClientSession.click(dlg[0].getContentPane(), "Get New Case Info"));
		for (int i = 0; i < 150 && jpg.exists(); i++)
			Thread.sleep(100);
		sim.stop();
		File[] cases = new File(sim.getDataDir(), "cases").listFiles();
		assertTrue(new File(cases[0], "file1.jpg").isFile());
		// A send answered as done deletes the exported image.
		assertFalse(jpg.exists());
	}

	@Test
	public void casesSortByACancelDateThatAnOpenCaseLacks() throws Exception {
		ClientSession.get(); // loads the column titles
		TableModelDDXCase model = new TableModelDDXCase(new String[][] { { ResImg.L_DDXCaseId, "1" }, { ResImg.L_DDXCaseCancelledDate, "1" } }, null);
		CCase open = new CCase(), cancelled = new CCase();
		open.setCase_id("C1");
		cancelled.setCase_id("C2");
		cancelled.setCancelled_date("2026-01-02");
		model.setSortCol(1);
		model.setData(new java.util.ArrayList<CCase>(java.util.Arrays.asList(cancelled, open)));
		assertEquals("C1", model.getValueAt(0, 0));
	}

	/** A case of a lab that is not among the accounts shows no lab name: clicking it must not pick the first account's lab. */
	@Test
	public void caseOfAnUnlistedLabGivesNoLabId() throws Exception {
		ClientSession.get(); // loads the column titles
		Persister xml = new Persister();
		Cases cases = new Cases(new java.awt.Dimension(400, 200), new java.awt.Dimension(400, 100));
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JTable table = ClientSession.find(cases.createCasesPanel(), javax.swing.JTable.class);
			try {
				cases.setAccounts(new java.util.ArrayList<AccountXML>(java.util.Arrays.asList(xml.read(AccountXML.class, "<account><id>lab1</id><role>lab</role><name>Lab One</name><country>SE</country></account>"))));
				cases.setCases(new java.util.ArrayList<CaseXML>(java.util.Arrays.asList(xml.read(CaseXML.class, "<case><lab_id>lab9</lab_id><case_id>C1</case_id>"
						+ "<practice_id>p1</practice_id><add_date>2026-01-02</add_date><patient_external_id>P-7</patient_external_id></case>"))));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			table.setRowSelectionInterval(0, 0);
			table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		});
		assertEquals("", cases.getLabID());
	}

	/** Clicking an account gives its subdomain, which the dialog puts in front of the service's host name; the account id is not it. */
	@Test
	public void clickedAccountGivesItsSubdomain() throws Exception {
		ClientSession.get(); // loads the column titles
		Accounts accounts = new Accounts(new java.awt.Dimension(400, 200), new java.awt.Dimension(400, 100));
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JTable table = ClientSession.find(accounts.createAccountsPanel(), javax.swing.JTable.class);
			try {
				accounts.setAccounts(new java.util.ArrayList<AccountXML>(java.util.Arrays.asList(new Persister().read(AccountXML.class,
						"<account><id>17</id><role>lab</role><subdomain>labone</subdomain><name>Lab One</name><country>SE</country></account>"))));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			table.setRowSelectionInterval(0, 0);
			table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		});
		assertEquals("labone", accounts.getSelectedSubDomain());
	}
}
