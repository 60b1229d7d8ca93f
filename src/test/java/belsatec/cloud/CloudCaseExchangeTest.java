/*
 * Runs a full cloud case round trip against a `CloudServiceSim` on a local port, with a dentist
 * account as sender and a lab account as receiver. `startCloud` points `java.io.tmpdir` at a fresh
 * folder, starts the service with both accounts and creates both key pairs, and `stopCloud` undoes
 * this. Each test first calls `sendCase`, which publishes the receiver's key, creates and uploads
 * the case, and leaves `zipFilename` and `casePwd` set for the checks that follow.
 */
package belsatec.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cloudsim.CloudServiceSim;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudFileXML;
import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.KeysGenerator;

/** Cloud case exchange (send, list, download, decrypt, delete) against the cloud stand-in. */
public class CloudCaseExchangeTest {

	/**
	 * Each test gets fresh folders, removed afterwards, so cloud data and case folders never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CloudServiceSim sim;
	/**
	 * These bytes must come back unchanged after zipping, encryption, upload, download and
	 * extraction.
	 */
	private final byte[] image = "grey pixels of an intraoral image".getBytes(StandardCharsets.UTF_8);
	/**
	 * The sender's private key goes into the case password; the receiver's public key encrypts
	 * that password for the receiver.
	 */
	private final KeysGenerator senderKeys = new KeysGenerator();
	private final KeysGenerator receiverKeys = new KeysGenerator();
	private String zipFilename, casePwd, tempDir;

	/**
	 * Ignores progress and never asks to cancel, so each transfer runs to its end.
	 */
	private static final ICloudProgressCounter COUNTER = new ICloudProgressCounter() {
		public void transferred(int num) { }
		public void downloaded(int num) { }
		public void cloudTransferDone() { }
		public boolean hasCancelRequest() { return false; }
	};

	@Before
	public void startCloud() throws Exception {
		// The case folders and the extracted files go to the temp folder (FileTools.getTempDir).
		tempDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.newFolder("temp").getPath());
		// CloudServices keeps the port in a short, so the stand-in gets one below 32768.
		int port = 20000 + new java.util.Random().nextInt(12000);
		sim = new CloudServiceSim(port, tmp.newFolder("cloud"));
		sim.addAccount("dentist@clinic.test", "pw1");
		sim.addAccount("lab@lab.test", "pw2");
		sim.start();
		senderKeys.createKeys();
		receiverKeys.createKeys();
	}

	@After
	public void stopCloud() {
		sim.stop();
		System.setProperty("java.io.tmpdir", tempDir);
	}

	private CloudServices login(String user, String password) {
		CloudServices cs = new CloudServices("localhost", sim.getPort(), "", 0, new String[] { "1", "2", "3" });
		assertEquals(200, cs.setAuthenticated(user, password));
		return cs;
	}

	/** What CloudSenderDlg.compileCaseAndSend and XRayModule.processCloudUpload do for a 2D case. */
	private CloudServices sendCase() throws Exception {
		CloudServices receiver = login("lab@lab.test", "pw2");
		// The receiver must publish its public key before the sender fetches it.
		assertEquals(200, receiver.setUsersPublicKey(receiverKeys.getPublicKey(), "lab@lab.test", "pw2"));
		CloudServices cs = login("dentist@clinic.test", "pw1");
		String pubKeyReceiver = cs.getUsersPublicKey("lab@lab.test");
		assertEquals(receiverKeys.getPublicKey(), pubKeyReceiver);
		String caseId = cs.getNewCloudCaseId();
		CloudCaseParams encParams = cs.getCloudCaseParams("lab@lab.test");
		// Only the file name part is kept, and it becomes the case's name on the service.
		String zipFilePath = CloudTools.createZipFilePathName(caseId + "_20261212_101010");
		zipFilename = new File(zipFilePath).getName();
		// This password encrypts the patient name, note, XML and zip; it is sent only in encrypted
		// form.
		casePwd = CloudTools.createUniqueCasePassword(senderKeys.getPrivateKey(), zipFilename, encParams.getEncryptionMethod());
		int fileType = CloudTools.createFileType(true, false, false, true);
		assertEquals(200, cs.createCase(zipFilename, "lab@lab.test", fileType, caseId, encParams,
				CloudTools.encryptPassword(casePwd, pubKeyReceiver), CloudTools.encryptString("Doe John", casePwd, encParams),
				CloudTools.encryptString("check tooth 36", casePwd, encParams), false));

		// `createZipFile` packs this `caseId/images` folder under the zip assembly folder.
		File images = new File(CloudTools.getZipAssemblyFolder() + caseId + File.separator + "images");
		images.mkdirs();
		Files.write(new File(images, "img1.dcm").toPath(), image);
		String xml = CloudTools.createXMLPathName(zipFilename, false);
		Files.write(new File(xml).toPath(), "<case>img1.dcm</case>".getBytes(StandardCharsets.UTF_8));
		// The case XML is encrypted and uploaded on its own, apart from the zip; the receiving
		// test reads it back through `getXMLFileAsStream`.
		assertTrue(CloudTools.encryptFile(xml, xml + ".crypt", casePwd, encParams));
		assertEquals(200, cs.setXMLFile(zipFilename, xml + ".crypt"));
		assertTrue(CloudTools.createZipFile(caseId, zipFilePath, false, false, casePwd, true, encParams));
		assertEquals(200, cs.exportFileWS(zipFilePath, fileType, 0, cs.getContainerName(), COUNTER, false));
		return cs;
	}

	@Test
	public void sentCaseIsStoredAndListedAsUploaded() throws Exception {
		CloudServices cs = sendCase();
		// The uploaded zip is stored under `container1` in the service's data folder.
		assertTrue(new File(sim.getDataDir(), "container1" + File.separator + zipFilename).isFile());
		assertTrue(cs.getSentCasesXmlInputStream(0));
		CloudFileXML sent = cs.getSentCasesToShow().get(0);
		assertEquals(zipFilename, sent.getFileName());
		assertEquals(2, sent.getFileStatus());
		assertEquals("lab@lab.test", cs.getEmailList().get(0));
	}

	@Test
	public void receivedCaseIsDownloadedDecryptedAndDeleted() throws Exception {
		sendCase();
		CloudServices receiver = login("lab@lab.test", "pw2");
		assertTrue(receiver.getReceivingCasesXmlInputStream(0));
		CloudFileXML file = receiver.getReceivingCasesToShow().get(0);
		// Only the receiver's private key recovers the password that `createCase` sent encrypted
		// with its public key.
		String pwd = CloudTools.decryptPassword(file.getFilePW(), receiverKeys.getPrivateKey());
		assertEquals(casePwd, pwd);
		CloudCaseParams params = new CloudCaseParams(file.getEncMethod());
		assertEquals("Doe John", CloudTools.decryptString(file.getPatientName(), pwd, params));

		// The zip must be downloaded before `extractZipFile` can open it by name.
		assertEquals(200, receiver.importFileWS(file.getSenderEmail(), file.getFileName(), 0, file.getContainerName(), COUNTER));
		assertTrue(CloudTools.extractZipFile(file.getFileName(), pwd, params));
		assertArrayEquals(image, Files.readAllBytes(new File(CloudTools.getExtractFolder() + "img1.dcm").toPath()));
		try (InputStream in = receiver.getXMLFileAsStream(file.getFileName())) {
			assertEquals("<case>img1.dcm</case>", new String(CloudTools.decryptFile(in, pwd, params), StandardCharsets.UTF_8));
		}

		assertEquals(200, receiver.deleteFile(file.getFileName()));
		// Deleting the case removes the stored zip from the service's folder.
		assertFalse(new File(sim.getDataDir(), "container1" + File.separator + zipFilename).exists());
	}
}
