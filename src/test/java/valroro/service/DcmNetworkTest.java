/*
 * Runs DcmImage, DcmWorklistScu, the server's DICOM proxy and client dialogs against external
 * DICOM peers started per test. These are dcmtk's storescp, wlmscpfs and dcmqrscp, Orthanc, and an
 * in-process DicomPeer for MPPS. A test whose tool is not on the path is skipped through Assume
 * rather than failed. Started processes are kept in peer and orthanc and destroyed after each test
 * by the @After methods, and freePort's shared set keeps a port from being handed out twice in a
 * run. Tests that drive the client use the shared session from ClientSession.get() and reach
 * private fields through reflection.
 */
package valroro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.PMVerificationSOPClassSCU;

import belsatec.client.ClientSession;
import belsatec.client.RxApplication;
import belsatec.client.RxConnection;
import solmetra.iclient.IPatientModule;
import com.pixelmed.dicom.SequenceAttribute;
import dicompeer.DicomPeer;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import ralradex.res.RxText;
import renvitec.module.XRayModule;
import renvitec.module.XRayModuleTest;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxDialog;
import renvitec.dicom.DicomStorageDlg;
import sellemex.iclient.I3DImagingServices;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.module.Img3DModule;
import torrotor.panoramic.PanoramicUITest;
import torrotor.panoramic.ViewSaveDlg;
import solmetra.types.CPatient;
import vallanix.patient.WorklistPanel;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import ralradex.iserver.IBaseProxy;
import ralradex.typesg.GlobalSetting;
import rxserver.RxServer;
import rxserver.RxStore;
import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImageInfo;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import solmetra.typesg.Person;
import valroro.iserver.IDicomProxy;
import valroro.types.CQRData;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import valroro.types.CWorklistEntry;
import valroro.types.IDicomResponseLogger;

/** The DICOM network jobs against dcmtk peers on loopback, each started by its test. */
public class DcmNetworkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The dcmtk process of the running test, set by startPeer and destroyed by stopPeer.
     */
    private Process peer;

    @After
    public void stopPeer() {
        if (peer != null) {
            peer.destroy();
        }
    }

    /**
     * True when an executable file of that name is in any PATH directory; used to skip tests whose
     * tool is absent.
     */
    private static boolean installed(String tool) {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, tool).canExecute()) {
                return true;
            }
        }
        return false;
    }

    /** Starts the dcmtk tool with the arguments and a free loopback port as the last one; returns the port. */
    private int startPeer(String... command) throws Exception {
        Assume.assumeTrue(command[0] + " is not installed", installed(command[0]));
        int port = freePort();
        // Copies the command with one more slot and puts the port there, where these dcmtk tools
        // take their listening port.
        String[] args = java.util.Arrays.copyOf(command, command.length + 1);
        args[command.length] = Integer.toString(port);
        // Output and errors go to peer.log in the temporary folder; newFile refuses an existing
        // name, so startPeer can run once per test.
        peer = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(tmp.newFile("peer.log")).start();
        // Polls with a plain TCP connect up to 100 times, 50 ms apart (about five seconds), and
        // returns as soon as the peer accepts.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException(command[0] + " did not start");
    }

    /**
     * A node at localhost with only title and port set; callers add further AE attributes through
     * replaceAttribute.
     */
    private static CDicomAe ae(String aeTitle, int port) {
        DicomAe ae = new DicomAe();
        ae.setAeTitle(aeTitle);
        ae.setHostName("localhost");
        ae.setPortNumber(port);
        return new CDicomAe(ae, null);
    }

    @Test
    public void echoIsAnsweredBySuccess() throws Exception {
        int port = startPeer("storescp", "-aet", "STORESCP", "-od", tmp.newFolder("in").getPath());
        // Starts at -1 so that a missing status report fails the assertion; 0 is DICOM success.
        final int[] status = { -1 };
        // The status is read right after the constructor, so the echo and its report must happen
        // within it.
        new PMVerificationSOPClassSCU("localhost", port, null, "STORESCP", "CLIENT", 0, new IDicomResponseLogger() {
            public void setLogText(String text) {
            }
            public void reportStatus(int s) {
                status[0] = s;
            }
        });
        assertEquals(0, status[0]);
    }

    @Test
    public void storedImageArrivesAtTheNode() throws Exception {
        File in = tmp.newFolder("in");
        int port = startPeer("storescp", "-aet", "STORESCP", "-od", in.getPath());
        File rec = tmp.newFile("vol.rec");
        // 32 voxels make a 4 by 4 by 2 volume with values 1000 to 1031.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(rec))) {
            for (int i = 0; i < 4 * 4 * 2; i++)
                out.writeShort(1000 + i);
        }
        File dcm = new File(tmp.getRoot(), "vol.dcm");
        // Only the dimensions and 200 follow the paths; main accepts the call without the further
        // arguments.
        DcmImage.main(new String[] { rec.getPath(), dcm.getPath(), "4", "4", "2", "200" });
        DcmImage volume = new DcmImage();
        volume.loadFile(dcm);

        // Stores the loaded volume to the storescp node, calling as CLIENT.
        new DcmImage().storeImage(null, 7, volume.getPatient(), ae("STORESCP", port), "CLIENT", volume.getCDImage(), true, null, null);

        // a node without enhanced CT (AE attribute 1) gets the volume as one CT image per slice
        File[] received = in.listFiles();
        // Two slices, each of 4 by 4, so 16 pixels.
        assertEquals(2, received.length);
        AttributeList list = new AttributeList();
        list.read(received[0].getPath());
        assertEquals("1.2.840.10008.5.1.4.1.1.2", Attribute.getSingleStringValueOrNull(list, TagFromName.SOPClassUID));
        assertEquals("Test Volume^Sample^^^", Attribute.getSingleStringValueOrNull(list, TagFromName.PatientName));
        assertEquals(16, list.get(TagFromName.PixelData).getShortValues().length);
        // the image is marked as sent to the node
        assertEquals("STORESCP", volume.getCDImage().getCImage().getAttrib(102).getStringValue());
        assertEquals(2, volume.getCDImage().getCImage().getAttrib(102).getIntValue());
    }

    /** A worklist folder for wlmscpfs (AE WLMSCP) with one step scheduled on the date (yyyyMMdd) for the station, made with dump2dcm. */
    private File worklist(String date, String station) throws Exception {
        // Skips the test when dump2dcm is absent.
        Assume.assumeTrue(installed("dump2dcm"));
        File root = tmp.newFolder("wl");
        // wlmscpfs reads worklists from a subfolder named after its AE title, which must hold a
        // lockfile, and serves the .wl files there.
        File aeDir = new File(root, "WLMSCP");
        aeDir.mkdir();
        new File(aeDir, "lockfile").createNewFile();
        File dump = tmp.newFile("wl.dump");
        try (PrintWriter w = new PrintWriter(dump)) {
            w.println("(0008,0050) SH [ACC001]");
            w.println("(0010,0010) PN [Worklist^Patient]");
            w.println("(0010,0020) LO [WL123]");
            w.println("(0010,0030) DA [19800101]");
            w.println("(0010,0040) CS [F]");
            w.println("(0020,000d) UI [1.2.3.4.5.6]");
            w.println("(0032,1060) LO [Panoramic]");
            w.println("(0040,1001) SH [RP1]");
            w.println("(0040,0100) SQ (Sequence with undefined length #=1)");
            // The item count, 7, matches the seven attributes listed before its delimiter.
            w.println("(fffe,e000) na (Item with undefined length #=7)");
            w.println("(0008,0060) CS [PX]");
            w.println("(0040,0001) AE [" + station + "]");
            w.println("(0040,0002) DA [" + date + "]");
            w.println("(0040,0003) TM [100000]");
            w.println("(0040,0006) PN [Dr^Who]");
            w.println("(0040,0007) LO [Pano step]");
            w.println("(0040,0009) SH [SPS1]");
            w.println("(fffe,e00d) na (ItemDelimitationItem)");
            w.println("(fffe,e0dd) na (SequenceDelimitationItem)");
        }
        // dump2dcm turns the text dump into the binary file one.wl; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder("dump2dcm", dump.getPath(), new File(aeDir, "one.wl").getPath()).start().waitFor());
        return root;
    }

    @Test
    public void worklistQueryGivesThePatient() throws Throwable {
        int port = startPeer("wlmscpfs", "-dfp", worklist("20260101", "CLIENT").getPath());

        // An empty CWorklistEntry is passed as the filter, and the one step in the folder comes
        // back.
        LinkedList<CWorklistEntry> entries = new DcmWorklistScu().makeWorklistQuery(ae("WLMSCP", port), "CLIENT", 0, new CWorklistEntry());

        assertNotNull(entries);
        assertEquals(1, entries.size());
        CWorklistEntry entry = entries.getFirst();
        assertEquals("Worklist", entry.getPerson().getLastName());
        assertEquals("WL123", entry.getPerson().getExternalID());
        assertEquals("PX", entry.getModality());
        assertEquals("ACC001", entry.getAccessionNumber());
        // The start date comes back as its yyyyMMdd number.
        assertEquals(20260101, entry.getStartDate());
    }
    @Test
    public void patientFoundAndRetrievedThroughTheServer() throws Exception {
        // Skipped when dcmqridx is absent; startPeer checks dcmqrscp.
        Assume.assumeTrue(installed("dcmqridx"));
        File rec = tmp.newFile("vol.rec");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(rec))) {
            for (int i = 0; i < 4 * 4 * 2; i++)
                out.writeShort(1000 + i);
        }
        File dcm = new File(tmp.getRoot(), "vol.dcm");
        DcmImage.main(new String[] { rec.getPath(), dcm.getPath(), "4", "4", "2", "200" });
        File db = tmp.newFolder("db");
        // dcmqridx indexes vol.dcm into the db folder that dcmqrscp serves as QRSCP.
        assertEquals(0, new ProcessBuilder("dcmqridx", db.getPath(), dcm.getPath()).start().waitFor());
        int serverPort, movePort;
        // Two ports are taken from the system and released at once: serverPort for the in-process
        // RxServer, and movePort where the server receives what dcmqrscp moves.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            serverPort = a.getLocalPort();
            movePort = b.getLocalPort();
        }
        File config = tmp.newFile("dcmqrscp.cfg");
        try (PrintWriter w = new PrintWriter(config)) {
            // NetworkTCPPort 0 gives way to the port that startPeer appends to the command line.
            w.println("NetworkTCPPort = 0\nMaxPDUSize = 16384\nMaxAssociations = 4");
            // the server's receiving AE title (setting 189), not its calling one (174)
            w.println("HostTable BEGIN\nserver = (SERVERSCP, localhost, " + movePort + ")\nHostTable END");
            w.println("VendorTable BEGIN\nVendorTable END");
            // QRSCP serves the db folder read-write to any calling AE.
            w.println("AETable BEGIN\nQRSCP " + db.getPath() + " RW (10, 64mb) ANY\nAETable END");
        }
        int port = startPeer("dcmqrscp", "-c", config.getPath());

        // A server on serverPort with an empty store, reached over an RxConnection.
        RxServer server = new RxServer(new RxStore(), serverPort);
        server.start();
        RxConnection connection = new RxConnection("127.0.0.1", String.valueOf(serverPort), "ws");
        try {
            IBaseProxy base = (IBaseProxy) connection.getSession().getProxy(IBaseProxy.class);
            GlobalSetting aeTitle = new GlobalSetting();
            aeTitle.setSKey(174);
            aeTitle.setStringValue("SERVERAE");
            base.insertGlobalSettingValue(aeTitle);
            GlobalSetting scpAeTitle = new GlobalSetting();
            scpAeTitle.setSKey(189);
            scpAeTitle.setStringValue("SERVERSCP");
            base.insertGlobalSettingValue(scpAeTitle);
            GlobalSetting retrievePort = new GlobalSetting();
            retrievePort.setSKey(179);
            // Setting 179 is given movePort, the port that the HostTable entry for SERVERSCP
            // names.
            retrievePort.setIntValue(movePort);
            base.insertGlobalSettingValue(retrievePort);
            // the filter crosses RMI to the server, which queries and moves from the PACS
            IDicomProxy dicom = (IDicomProxy) connection.getSession().getProxy(IDicomProxy.class);
            AttributeList filter = new AttributeList();
            // A patient-level query by name with PatientID present but empty, so the ID comes
            // back.
            filter.put(new CodeStringAttribute(TagFromName.QueryRetrieveLevel));
            filter.get(TagFromName.QueryRetrieveLevel).addValue("PATIENT");
            filter.put(new PersonNameAttribute(TagFromName.PatientName));
            filter.get(TagFromName.PatientName).addValue("Test*");
            filter.put(new LongStringAttribute(TagFromName.PatientID));
            CQRData found = dicom.doPatientRootQuery(filter, ae("QRSCP", port), "SERVERAE", null);
            assertEquals(1, found.getQREntryList().size());
            assertEquals("1", found.getQREntryList().get(0).getCPatient().getExternalID());
            // The study map is keyed by patient ID and holds the one study of the indexed file.
            assertEquals(1, found.getQRStudyEntryMap().get("1").size());

            // The retrieve reuses the filter but matches by ID 1 instead of by name.
            filter.remove(TagFromName.PatientName);
            filter.get(TagFromName.PatientID).addValue("1");
            dicom.doPatientRootRetrieve(null, 1, filter, ae("QRSCP", port), "SERVERAE", null);
            IImagingProxy images = (IImagingProxy) connection.getSession().getProxy(IImagingProxy.class);
            // After the move, the server's store holds exactly one image, the one received.
            assertEquals(1, images.getImageInfos(new ImageInfo()).size());
        } finally {
            // Closed in finally, so a failed assertion still frees the server's port.
            connection.close();
            server.stop();
        }
    }

    /** The procedure step that the MPPS peer keeps in the folder, once it has the status. */
    private static AttributeList step(File folder, String status) throws Exception {
        // Loops until a file with the status appears, with no limit of its own; the test's timeout
        // ends it.
        while (true) {
            for (File f : folder.listFiles((d, n) -> n.endsWith(".dcm"))) {
                AttributeList list = new AttributeList();
                list.read(f.getPath());
                // Comparing (0040,0252) with the wanted status lets IN PROGRESS and COMPLETED pick
                // different states of the same step.
                if (status.equals(Attribute.getSingleStringValueOrNull(list, new AttributeTag(0x0040, 0x0252))))
                    return list;
            }
            Thread.sleep(100);
        }
    }

    /** Waits for the client's MPPS sending threads to end. */
    private static void mppsSent() throws InterruptedException {
        // Joins each live thread named MPPS Sender; threads started after this loop are not waited
        // for.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("MPPS Sender"))
                t.join();
    }

    /**
     * A patient taken from the worklist (the patients module's worklist panel, behind licence 8) opens in the client with the
     * entry in the 2D module, and an image taken for it is reported to the MPPS peer: the step starts in progress and is
     * completed with the image's series.
     */
    @Test(timeout = 120000)
    public void worklistPatientOpensAndItsExposureIsReportedByMpps() throws Throwable {
        RxApplication app = ClientSession.get().app;
        // scheduled today for this station, as the panel asks by default
        String station = app.getLocalSettings().getDefaultClientAeTitle(app.getClientWorkstation().getDeviceID());
        // Today's date in the worklist's format, so the panel's default query matches the step.
        int port = startPeer("wlmscpfs", "-dfp", worklist(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()), station).getPath());
        File steps = tmp.newFolder("mpps");
        // Port 0 lets DicomPeer take any free port, read back through getPort; the steps it
        // receives land as .dcm files in steps.
        DicomPeer mpps = new DicomPeer(0, steps, "MPPSSCP");
        mpps.start();
        XRayModule m = XRayModuleTest.module();
        // The current patient is kept and restored in finally, since selecting the worklist
        // patient changes it for later tests.
        CPatient before = app.getCurrentPatient();
        try {
            // Setting 191 is given the AE ID of a node for the MPPS peer.
            XRayModuleTest.setting(m, 191, XRayModuleTest.node(m, "MPPSSCP", mpps.getPort()).getAeID());
            XRayModuleTest.setting(m, 192, 1);
            // The worklist panel is reached through the patients module's private m_PatientPanel,
            // then that panel's m_WorklistPanel.
            WorklistPanel worklist = (WorklistPanel) field(field(app.getServiceProvider(IPatientModule.class), "m_PatientPanel"), "m_WorklistPanel");
            CDicomAe wlm = XRayModuleTest.node(m, "WLMSCP", port);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // as the node chooser sets them
                    set(worklist, "m_CDicomAe", wlm);
                    ((JTextField) field(worklist, "m_CallingAeField")).setText(station);
                    // Find queries the node; row 0 is the single scheduled step.
                    ClientSession.click(worklist, RxText.L_FIND);
                    ((JTable) field(worklist, "m_WorklistTable")).setRowSelectionInterval(0, 0);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            // invokeLater rather than invokeAndWait, because Select shows a modal confirmation
            // that would keep the test thread waiting on the event thread.
            SwingUtilities.invokeLater(() -> ClientSession.click(worklist, RxText.L_SELECT));
            // the patient is confirmed
            JOptionPane confirm = null;
            // Polls every 50 ms for a showing dialog that holds an option pane; the test timeout
            // bounds the loop.
            while (confirm == null) {
                Thread.sleep(50);
                JDialog shown = ClientSession.showingWindow(JDialog.class);
                confirm = shown == null ? null : ClientSession.find(shown, JOptionPane.class);
            }
            JOptionPane yes = confirm;
            SwingUtilities.invokeAndWait(() -> yes.setValue(JOptionPane.YES_OPTION));
            // An empty task given to invokeAndWait runs only after the events queued by the
            // answer, so the patient change is done before the checks.
            SwingUtilities.invokeAndWait(() -> { });
            // the patient is open in the client and in the 2D module, which keeps the entry
            assertEquals("Worklist", app.getCurrentPatient().getPerson().getLastName());
            // The 2D module holds the same CPatient object as the client, not an equal one.
            assertSame(app.getCurrentPatient(), field(m, "m_CPatient"));
            assertEquals("ACC001", m.m_WorklistEntry.getAccessionNumber());

            File png = XRayModuleTest.png(tmp.getRoot(), "exposure.png");
            // invokeLater because importImage shows ImageParamDlg modally; the started step is
            // reported while that dialog is still open.
            SwingUtilities.invokeLater(() -> m.importImage("png", png, false, null, true, 1, null, 0, true, false, true, null));
            ImageParamDlg dialog = ClientSession.shownWindow(ImageParamDlg.class);
            AttributeList started = step(steps, "IN PROGRESS");
            // Trailing carets of the empty name components are stripped before comparing.
            assertEquals("Worklist^Patient", Attribute.getSingleStringValueOrNull(started, TagFromName.PatientName).replaceAll("\\^+$", ""));
            // (0040,0270) holds the scheduled step the report refers to, carrying the worklist's
            // accession number.
            AttributeList scheduled = ((SequenceAttribute) started.get(new AttributeTag(0x0040, 0x0270))).getItem(0).getAttributeList();
            assertEquals("ACC001", Attribute.getSingleStringValueOrNull(scheduled, TagFromName.AccessionNumber));
            // Waits for the sender of the started step before OK leads to the completing report.
            mppsSent();
            SwingUtilities.invokeAndWait(() -> ClientSession.click(dialog, "OK"));
            AttributeList completed = step(steps, "COMPLETED");
            // Started and completed reports carry the same step ID, and only one file is left, so
            // the completion updated the step instead of adding another.
            assertEquals(Attribute.getSingleStringValueOrNull(started, TagFromName.PerformedProcedureStepID),
                    Attribute.getSingleStringValueOrNull(completed, TagFromName.PerformedProcedureStepID));
            SequenceAttribute series = (SequenceAttribute) completed.get(new AttributeTag(0x0040, 0x0340));
            // One series: that of the imported image.
            assertEquals(1, series.getNumberOfItems());
            assertEquals(1, steps.list((d, n) -> n.endsWith(".dcm")).length);
        } finally {
            mpps.close();
            // Runs even when an assertion fails, so later tests see the patient that was current
            // before.
            SwingUtilities.invokeAndWait(() -> app.setActivePatient(before));
        }
    }

    /**
     * Reads a field declared by the runtime class itself; a field of a superclass throws
     * NoSuchFieldException, which is why PanoramicUITest.field is given the declaring class.
     */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Writes a private field in the same way, and likewise only fields of the runtime class.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * The Orthanc process of the running test, destroyed by stopOrthanc.
     */
    private Process orthanc;

    @After
    public void stopOrthanc() {
        if (orthanc != null) {
            orthanc.destroy();
        }
    }

    /** Ports handed out in this run: a port that is free but not yet taken by its user is not handed out again. */
    private static final Set<Integer> givenPorts = new HashSet<Integer>();

    /**
     * Binding to port 0 lets the system pick a free port, which is closed again before it is
     * returned; a port already handed out in this run is skipped and another asked for.
     */
    private static int freePort() throws IOException {
        while (true) {
            try (ServerSocket s = new ServerSocket(0)) {
                if (givenPorts.add(s.getLocalPort()))
                    return s.getLocalPort();
            }
        }
    }

    /**
     * Starts Debian's orthanc on loopback with its own folder, ports and configuration, the AE title ORTHANC and the
     * modality that gets its storage commitment reports; returns its node, set for commitment with the report on an
     * association of its own to the given port.
     */
    private CDicomAe startOrthanc(String modalityAe, int reportPort) throws Exception {
        // Skips the test when no Orthanc executable is on the path.
        Assume.assumeTrue("orthanc is not installed", installed("Orthanc"));
        File dir = tmp.newFolder("orthanc");
        // Two distinct ports, one for DICOM and one for HTTP.
        int port = freePort(), http = freePort();
        File config = new File(dir, "orthanc.json");
        try (PrintWriter w = new PrintWriter(config)) {
            // Storage and index both go into the test's own folder, which goes away with the
            // temporary folder.
            w.println("{ \"Name\": \"test\", \"StorageDirectory\": \"" + dir + "\", \"IndexDirectory\": \"" + dir + "\",");
            // HTTP is loopback only, with no authentication and no plugins.
            w.println("  \"HttpPort\": " + http + ", \"RemoteAccessAllowed\": false, \"AuthenticationEnabled\": false, \"Plugins\": [],");
            w.println("  \"DicomAet\": \"ORTHANC\", \"DicomPort\": " + port + ",");
            w.println("  \"DicomModalities\": { \"modality\": [ \"" + modalityAe + "\", \"127.0.0.1\", " + reportPort + " ] } }");
        }
        orthanc = new ProcessBuilder("Orthanc", config.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        // Polls with up to 201 connects, 50 ms apart (roughly ten seconds); after the last one
        // fails, its error is thrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", port)) {
                break;
            } catch (IOException e) {
                if (i == 200)
                    throw e;
                Thread.sleep(50);
            }
        }
        CDicomAe cae = ae("ORTHANC", port);
        cae.replaceAttribute(5, 1);    // the report comes on an association of its own
        // Attribute 6 is the port the report is sent to, the same reportPort Orthanc was
        // configured with.
        cae.replaceAttribute(6, reportPort);
        cae.replaceAttribute(7, 30);    // seconds to wait for it
        return cae;
    }

    /** A 2D image of the patient, as the 2D module holds it. */
    private static CDecodedImage image(int imageId) {
        // The grey level rises by 4 per column, up to 252 at x 63, which fits in a byte.
        BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++)
                bi.getRaster().setSample(x, y, 0, x * 4);
        ImageInfo info = new ImageInfo();
        info.setImageID(imageId);
        // Patient ID 3 matches the person ID of patient().
        info.setPatientID(3);
        info.setImageType(1);
        info.setPixelSize(100);
        CDecodedImage cdimage = new CDecodedImage(new CImage(info, null));
        cdimage.setImage(bi);
        return cdimage;
    }

    private static CPatient patient() {
        Person person = new Person();
        person.setPersonID(3);
        person.setExternalID("C-1");
        person.setFirstName("Carl");
        person.setLastName("Commit");
        return new CPatient(person, null);
    }

    /** A sent image is committed by orthanc, asked by the client itself; an image never sent is not. */
    @Test(timeout = 120000)
    public void sentImageIsCommittedByOrthanc() throws Exception {
        CDicomAe node = startOrthanc("CLIENT", freePort());
        CDecodedImage sent = image(5);
        DcmImage dcm = new DcmImage();
        // Only image 5 is stored on the node before commitment is asked.
        dcm.storeImage(null, 7, patient(), node, "CLIENT", sent, false, null, null);

        // Commitment returns 1 and records on the image attribute 103 with value 1 and the node's
        // title.
        assertEquals(1, dcm.doStorageCommitment(null, 7, node, "CLIENT", sent, false));
        assertEquals(1, sent.getCImage().getAttrib(103).getIntValue());
        assertEquals("ORTHANC", sent.getCImage().getAttrib(103).getStringValue());
        // Image 6 was never stored on the node, so commitment must come back with a status of 2 or
        // above.
        int notSent = dcm.doStorageCommitment(null, 7, node, "CLIENT", image(6), false);
        assertTrue("status " + notSent, notSent >= 2);
    }

    /** A CBCT volume sent whole (an enhanced CT object, the node's attribute 1) is committed by orthanc as it was sent. */
    @Test(timeout = 120000)
    public void sentVolumeIsCommittedByOrthanc() throws Exception {
        CDicomAe node = startOrthanc("CLIENT", freePort());
        // Attribute 1 makes the volume go whole as one enhanced CT object rather than one per
        // slice, so Orthanc must commit that single object.
        node.replaceAttribute(1, 1);
        CDecodedImage volume = image(8);
        volume.getCImage().getImageInfo().setImageType(5);
        volume.getCImage().getImageInfo().setImageSubType(1);
        // 12 frames of 16 by 16, with every voxel 1000.
        short[][] voxels = new short[12][16 * 16];
        for (short[] frame : voxels)
            java.util.Arrays.fill(frame, (short) 1000);
        volume.getCImage().setRawImage(new RawImage(16, 16, 12, voxels, null));
        DcmImage dcm = new DcmImage();
        dcm.storeImage(null, 7, patient(), node, "CLIENT", volume, true, null, null);

        assertEquals(1, dcm.doStorageCommitment(null, 7, node, "CLIENT", volume, false));
    }

    /**
     * The 3D module's DICOM storage (the job of its button, behind licence 8) sends the views of the open volume that the
     * user picks, three slice views here, to the storage node (setting 170), each as an instance of its own, and has them
     * committed by the node.
     */
    @Test(timeout = 180000)
    public void theViewsOfTheOpenVolumeAreStoredAndCommitted() throws Exception {
        RxApplication app = ClientSession.get().app;
        // Orthanc must know the client's own calling AE title as its modality in order to send the
        // report back.
        String clientAe = app.getLocalSettings().getDefaultClientAeTitle(app.getClientWorkstation().getDeviceID());
        CDicomAe node = startOrthanc(clientAe, freePort());
        node.replaceAttribute(4, 1);    // storage commitment
        // Setting 170 is given the AE ID the node receives when inserted.
        XRayModuleTest.setting(XRayModule.m_Instance, 170, app.getImagingProxy().insertDicomAe(node).getAeID());
        Img3DModule module = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
        ImageInfo info = new ImageInfo();
        info.setImageType(5);
        info.setImageSubType(1);
        info.setPixelSize(300);
        // insertImage stores the volume for the current patient with one byte of data; the voxels
        // the module shows are set on the returned CImage just after.
        CImage volume = app.getImagingProxy().insertImage(app.getCurrentPatient(), null, new CImage(info, null), new byte[1], 0, false);
        short[][] voxels = new short[32][32 * 32];
        // Only slice 16 carries values, rising by 100 per column from 0 to 3100.
        for (int i = 0; i < 32 * 32; i++)
            voxels[16][i] = (short) (i % 32 * 100);
        volume.setRawImage(new RawImage(32, 32, 32, voxels, null));
        SwingUtilities.invokeAndWait(() -> {
            // Makes the 3D module current and opens the volume in it.
            app.selectModule(module, true);
            module.setCImage(volume, true);
        });

        // invokeLater because onSave2D shows ViewSaveDlg modally.
        SwingUtilities.invokeLater(() -> module.m_CurrentUI.onSave2D(module.getImagingServices(), false, false, true));
        ViewSaveDlg views = ClientSession.shownWindow(ViewSaveDlg.class);
        SwingUtilities.invokeAndWait(() -> {
            try {
                // the axial views beside the two picked by default
                ((java.util.List<javax.swing.JCheckBox>) field(views, "m_GroupCBs")).get(2).setSelected(true);
                ((javax.swing.AbstractButton) PanoramicUITest.field(views, RxDialog.class, "m_ButtonOK")).doClick();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        DicomStorage3DDlg storage = ClientSession.shownWindow(DicomStorage3DDlg.class);
        // The list is taken from the dialog before OK, so its views can be checked after the
        // dialog closes.
        LinkedList<CDecodedImage> sent = (LinkedList<CDecodedImage>) PanoramicUITest.field(storage, DicomStorageDlg.class, "m_Images");
        // invokeLater leaves the test thread free to poll while the dialog sends and commits.
        SwingUtilities.invokeLater(() -> {
            try {
                ((javax.swing.AbstractButton) PanoramicUITest.field(storage, RxDialog.class, "m_ButtonOK")).doClick();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // the dialog closes once the views are sent and committed
        for (int i = 0; i < 600 && storage.isDisplayable(); i++)
            Thread.sleep(100);

        // Three views, each with a distinct string attribute 3 and each recorded with attribute
        // 103 of 1.
        assertEquals(3, sent.size());
        assertEquals(3, sent.stream().map(v -> v.getCImage().getStringAttrib(3)).distinct().count());
        for (CDecodedImage view : sent)
            assertEquals(1, view.getCImage().getAttrib(103).getIntValue());
    }

    /**
     * Commitments asked of a node without commitment (storescp) leave neither their association nor the report port open,
     * so the next, to orthanc, succeeds. (An association left open keeps storescp from the next for a minute.)
     */
    @Test(timeout = 45000)
    public void commitmentAfterANodeWithoutCommitmentSucceeds() throws Exception {
        // One report port is shared by both nodes, so a port left open by the failed attempts
        // would block Orthanc's report.
        int reportPort = freePort();
        CDicomAe node = startOrthanc("CLIENT", reportPort);
        CDecodedImage sent = image(5);
        DcmImage dcm = new DcmImage();
        dcm.storeImage(null, 7, patient(), node, "CLIENT", sent, false, null, null);
        // storescp serves as a node without commitment, so commitment asked of it is refused.
        CDicomAe storescp = ae("STORESCP", startPeer("storescp", "-aet", "STORESCP", "-od", tmp.newFolder("in").getPath()));
        storescp.replaceAttribute(5, 1);
        storescp.replaceAttribute(6, reportPort);

        // asked as the storage dialog asks, once for each image sent
        for (int i = 0; i < 2; i++) {
            // A status of 2 or above is a refusal, as for an image never stored.
            int refused = dcm.doStorageCommitment(null, 7, storescp, "CLIENT", sent, false);
            assertTrue("status " + refused, refused >= 2);
        }
        // Must succeed on the same report port right after the two refusals.
        assertEquals(1, dcm.doStorageCommitment(null, 7, node, "CLIENT", sent, false));
    }

    /** The same through the server replacement (AE attribute 9): the server asks orthanc under its own AE title. */
    @Test(timeout = 120000)
    public void sentImageIsCommittedByOrthancThroughTheServer() throws Exception {
        // Orthanc sends its report to SERVERAE, so the server's calling title, setting 174 below,
        // must match it.
        CDicomAe node = startOrthanc("SERVERAE", freePort());
        node.replaceAttribute(9, 1);
        CDecodedImage sent = image(5);
        DcmImage dcm = new DcmImage();
        dcm.storeImage(null, 7, patient(), node, "CLIENT", sent, false, null, null);
        // freePort is used for the server too, so it cannot clash with Orthanc's ports.
        int serverPort = freePort();
        RxServer server = new RxServer(new RxStore(), serverPort);
        server.start();
        RxConnection connection = new RxConnection("127.0.0.1", String.valueOf(serverPort), "ws");
        try {
            GlobalSetting aeTitle = new GlobalSetting();
            aeTitle.setSKey(174);
            aeTitle.setStringValue("SERVERAE");
            ((IBaseProxy) connection.getSession().getProxy(IBaseProxy.class)).insertGlobalSettingValue(aeTitle);
            IDicomProxy dicom = (IDicomProxy) connection.getSession().getProxy(IDicomProxy.class);

            // Passing the server's DICOM proxy as the first argument routes the commitment through
            // the server.
            assertEquals(1, dcm.doStorageCommitment(dicom, 7, node, "CLIENT", sent, false));
            assertEquals(1, sent.getCImage().getAttrib(103).getIntValue());
        } finally {
            connection.close();
            server.stop();
        }
    }
}
