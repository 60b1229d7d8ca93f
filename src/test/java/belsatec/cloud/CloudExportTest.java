package belsatec.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.ImageToDicom;

import belsatec.client.ClientSession;
import belsatec.ddx.DDXSenderTest;
import belsatec.res.ResBase;
import belsatec.ui.CloudSenderDlg;
import belsatec.uikit.RxTextField;
import cloudsim.CloudServiceSim;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.FileTools;
import ralradex.tools.KeysGenerator;
import renvitec.module.XRayModule;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;
import vallanix.patient.CloudManagementTabPanel;
import vallanix.patient.PatientSelectionDlg;

/** Cloud cases from the client: the 2D module's Cloud Export sends the open image, the patient module's cloud tab lists what the user received and imports it into a patient. */
public class CloudExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServiceSim sim;
	private ClientSession session;
	private ICloudServices cloud;

	@Before
	public void signUp() throws Exception {
		sim = new CloudServiceSim(20000 + new java.util.Random().nextInt(12000), tmp.newFolder("cloud"));
		sim.addAccount("dentist@clinic.test", "pw1");
		sim.addAccount("lab@lab.test", "pw2");
		sim.start();
		session = ClientSession.get();
		DDXSenderTest.seedSettings(session, "900", "localhost", "901", "" + sim.getPort());
		cloud = (ICloudServices) session.app.getServiceProvider(ICloudServices.class);
		KeysGenerator keys = new KeysGenerator();
		keys.createKeys();
		for (String[] account : new String[][] { { "lab@lab.test", "pw2" }, { "dentist@clinic.test", "pw1" } }) {
			assertEquals(200, cloud.setAuthenticated(account[0], account[1]));
			assertEquals(200, cloud.setUsersPublicKey(keys.getPublicKey(), account[0], account[1]));
		}
		cloud.closeConnection(); // the export signs in with the user's stored account
		CPerson user = session.app.getCurrentUser().getCPerson();
		user.setCloudUserName("dentist@clinic.test");
		user.setCloudPassword(CloudTools.encryptCloudUserPassword("pw1"));
		user.setPublicKey(keys.getPublicKey());
		user.setPrivateKey(keys.getPrivateKey());
	}

	/** Whether a yes/no question shows (a message box of the export may still show beside it). */
	private static boolean questionShowing() {
		for (Window w : Window.getWindows()) {
			JOptionPane pane = w.isShowing() ? ClientSession.find(w, JOptionPane.class) : null;
			if (pane != null && pane.getOptionType() == JOptionPane.YES_NO_OPTION)
				return true;
		}
		return false;
	}

	@After
	public void stop() {
		for (Window w : Window.getWindows())
			if (!ClientSession.findAll(w, JOptionPane.class).isEmpty())
				w.dispose();
		sim.stop();
	}

	/** Sends the image imported from a DICOM file, or else from a PNG file, to the receiver. */
	private void export(String receiver, boolean dicom) throws Exception {
		XRayModule m = XRayModule.m_Instance;
		File png = tmp.newFile("pan.png"), dcm = new File(tmp.getRoot(), "intra.dcm");
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		new ImageToDicom(png.getPath(), dcm.getPath(), "Ek^Eva", "P-7", "1", "1", "1");
		ImageInfo query = new ImageInfo();
		query.setPatientID(session.app.getCurrentPatient().getPersonID());
		SwingUtilities.invokeAndWait(() -> {
			session.app.selectModule(m, true);
			m.loadServices();
			m.importImage(dicom ? "dcm" : "png", dicom ? dcm : png, dicom, null, true, 3, null, 0, false, false, false, null);
			try {
				m.addImageToView(session.app.getImagingProxy().getImageInfos(query).getLast().getImageID(), true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			m.onCloudExport();
		});
		CloudSenderDlg sender = ClientSession.shownWindow(CloudSenderDlg.class);
		// the dialog's own thread reads the image sizes into its table: once it has begun, wait for its end
		javax.swing.JTable images = ClientSession.findAll(sender.getContentPane(), javax.swing.JTable.class).getFirst();
		for (int i = 0; i < 300 && images.getRowCount() == 0; i++)
			Thread.sleep(100);
		ClientSession.joinThreadsIn(CloudSenderDlg.class.getName() + "$");
		SwingUtilities.invokeAndWait(() -> {
			ClientSession.findAll(sender.getContentPane(), RxTextField.class).stream().filter(f -> f.isEditable()).findFirst().get().setText(receiver);
			ClientSession.click(sender.getContentPane(), ResBase.L_SEND);
		});
		File container = new File(sim.getDataDir(), "container1");
		String[] stored = null; // until the sender deletes its zip, after the upload
		for (int i = 0; i < 100 && (stored == null || stored.length == 0 || new File(FileTools.getTempDir() + "CloudCaseTemp", stored[0]).exists()); i++, Thread.sleep(100))
			stored = container.list();
		// the box that tells of the upload is answered here, so that it can't show in the next test
		ClientSession.joinThreadsIn(CloudSenderDlg.class.getName() + "$");
	}

	/** The UID attribute of the patient's last image. */
	private String uid(int patientId) throws Exception {
		ImageInfo query = new ImageInfo();
		query.setPatientID(patientId);
		ImageAttrib attrib = new ImageAttrib();
		attrib.setImageID(session.app.getImagingProxy().getImageInfos(query).getLast().getImageID());
		attrib.setAttribType(3);
		return session.app.getImagingProxy().selectImageAttrib(attrib).getFirst().getStringValue();
	}

	@Test
	public void openImageIsSentAsACase() throws Exception {
		export("lab@lab.test", false); // an image without a DICOM file's instance UID
		assertTrue(cloud.getSentCasesXmlInputStream(0));
		assertEquals("lab@lab.test", cloud.getSentCasesToShow().get(0).getReceiverEmail());
		assertEquals(1, new File(sim.getDataDir(), "container1").list().length);
	}

	/** Imports the cases sent to the user into the tab and waits for the first to be listed. */
	private static JTable receivedCases(CloudManagementTabPanel tab) throws Exception {
		assertTrue(tab.onCloudImport());
		JTable cases = ClientSession.findAll(tab, JTable.class).getFirst();
		for (int i = 0; i < 300 && cases.getRowCount() == 0; i++)
			Thread.sleep(100);
		return cases;
	}

	@Test(timeout = 120000)
	public void receivedCaseIsListedAndImportedIntoAPatient() throws Exception {
		export("dentist@clinic.test", true);
		cloud.closeConnection();
		CloudManagementTabPanel tab = new CloudManagementTabPanel(session.app, session.app.getResourceProxy(), session.app.getImagingProxy(), null);
		JTable cases = receivedCases(tab);
		assertEquals("Ek Eva", cases.getValueAt(0, 0).toString().trim()); // the name decrypted with the user's private key

		// downloaded as the tab's download does and imported into another patient: the image comes with its attributes
		TableModel row = cases.getModel();
		String zip = (String) row.getValueAt(0, 9), sender = (String) row.getValueAt(0, 2);
		assertEquals(200, cloud.importFileWS(sender, zip, 0, (String) row.getValueAt(0, 11), new TaskProg()));
		Person person = new Person();
		person.setFirstName("Ola");
		person.setLastName("Berg");
		CPatient patient = session.app.getResourceProxy().insertCPatient(new CPatient(person, null));
		Timer no = new Timer(100, e -> { // declines to open the case
			for (Window w : Window.getWindows())
				if (w.isShowing() && !ClientSession.findAll(w, JOptionPane.class).isEmpty())
					ClientSession.find(w, JOptionPane.class).setValue(JOptionPane.NO_OPTION);
		});
		no.start();
		SwingUtilities.invokeAndWait(() -> tab.processCloudDownload(patient.getPerson(), zip, Integer.parseInt((String) row.getValueAt(0, 10)),
				(String) row.getValueAt(0, 12), sender, new CloudCaseParams(Integer.parseInt((String) row.getValueAt(0, 13)))));
		no.stop();
		assertEquals(uid(session.app.getCurrentPatient().getPersonID()), uid(patient.getPersonID()));
	}

	/** The tab reads the case content xml that the export wrote; one that names a class outside the case content is refused. */
	@Test(timeout = 120000)
	public void caseXmlNamingAnotherClassIsRefused() throws Exception {
		export("dentist@clinic.test", true);
		cloud.closeConnection();
		CloudManagementTabPanel tab = new CloudManagementTabPanel(session.app, session.app.getResourceProxy(), session.app.getImagingProxy(), null);
		JTable cases = receivedCases(tab);
		TableModel row = cases.getModel();
		String zip = (String) row.getValueAt(0, 9), pwd = (String) row.getValueAt(0, 12);
		CloudCaseParams params = new CloudCaseParams(Integer.parseInt((String) row.getValueAt(0, 13)));
		assertNotNull(tab.getCaseContentXML(zip, pwd, params));
		File xml = tmp.newFile("case.xml");
		Files.write(xml.toPath(), "<java><object class=\"javax.swing.JButton\"/></java>".getBytes(StandardCharsets.UTF_8));
		assertTrue(CloudTools.encryptFile(xml.getPath(), xml.getPath() + ".crypt", pwd, params));
		assertEquals(200, cloud.setXMLFile(zip, xml.getPath() + ".crypt"));
		assertNull(tab.getCaseContentXML(zip, pwd, params));
	}

	/** Download and then Open in the cloud tab: the case comes in as a new patient, whom the modules take on the event thread. */
	@Test(timeout = 120000)
	public void downloadedCaseIsOpenedInANewPatient() throws Exception {
		export("dentist@clinic.test", true);
		cloud.closeConnection();
		CPatient before = session.app.getCurrentPatient();
		CloudManagementTabPanel tab = new CloudManagementTabPanel(session.app, session.app.getResourceProxy(), session.app.getImagingProxy(), null);
		JTable cases = receivedCases(tab);
		JTree findings = ClientSession.find(session.record().m_StatusTextPane, JTree.class);
		LinkedList<Boolean> onEventThread = new LinkedList<Boolean>();
		PropertyChangeListener shown = e -> onEventThread.add(SwingUtilities.isEventDispatchThread());
		findings.addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, shown);
		SwingUtilities.invokeLater(() -> {
			cases.setRowSelectionInterval(0, 0);
			cases.dispatchEvent(new MouseEvent(cases, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			ClientSession.click(tab, ResBase.L_DOWNLOAD);
		});
		PatientSelectionDlg choose = ClientSession.shownWindow(PatientSelectionDlg.class);
		try {
			SwingUtilities.invokeAndWait(() -> ClientSession.click(choose, ResBase.L_NEW_PATIENT));
			for (int i = 0; i < 600 && !questionShowing(); i++)
				Thread.sleep(50); // the download thread asks to open the case
			ClientSession.joinThreadsIn(CloudManagementTabPanel.class.getName() + "$"); // answers yes to opening the case
		} finally {
			findings.removePropertyChangeListener(JTree.TREE_MODEL_PROPERTY, shown);
		}
		CPatient opened = session.app.getCurrentPatient();
		SwingUtilities.invokeAndWait(() -> session.app.setActivePatient(before));
		assertTrue(opened.getPersonID() != before.getPersonID());
		assertEquals(uid(before.getPersonID()), uid(opened.getPersonID()));
		assertTrue(onEventThread.toString(), !onEventThread.isEmpty() && !onEventThread.contains(false));
	}
}
