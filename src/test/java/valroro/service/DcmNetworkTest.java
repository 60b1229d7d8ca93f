package valroro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.PMVerificationSOPClassSCU;

import belsatec.client.RxConnection;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import ralradex.iserver.IBaseProxy;
import ralradex.typesg.GlobalSetting;
import rxserver.RxServer;
import rxserver.RxStore;
import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImageInfo;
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

    private Process peer;

    @After
    public void stopPeer() {
        if (peer != null) {
            peer.destroy();
        }
    }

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
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String[] args = java.util.Arrays.copyOf(command, command.length + 1);
        args[command.length] = Integer.toString(port);
        peer = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(tmp.newFile("peer.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException(command[0] + " did not start");
    }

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
        final int[] status = { -1 };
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
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(rec))) {
            for (int i = 0; i < 4 * 4 * 2; i++)
                out.writeShort(1000 + i);
        }
        File dcm = new File(tmp.getRoot(), "vol.dcm");
        DcmImage.main(new String[] { rec.getPath(), dcm.getPath(), "4", "4", "2", "200" });
        DcmImage volume = new DcmImage();
        volume.loadFile(dcm);

        new DcmImage().storeImage(null, 7, volume.getPatient(), ae("STORESCP", port), "CLIENT", volume.getCDImage(), true, null, null);

        // a node without enhanced CT (AE attribute 1) gets the volume as one CT image per slice
        File[] received = in.listFiles();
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

    @Test
    public void worklistQueryGivesThePatient() throws Throwable {
        Assume.assumeTrue(installed("dump2dcm"));
        File root = tmp.newFolder("wl");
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
            w.println("(fffe,e000) na (Item with undefined length #=7)");
            w.println("(0008,0060) CS [PX]");
            w.println("(0040,0001) AE [CLIENT]");
            w.println("(0040,0002) DA [20260101]");
            w.println("(0040,0003) TM [100000]");
            w.println("(0040,0006) PN [Dr^Who]");
            w.println("(0040,0007) LO [Pano step]");
            w.println("(0040,0009) SH [SPS1]");
            w.println("(fffe,e00d) na (ItemDelimitationItem)");
            w.println("(fffe,e0dd) na (SequenceDelimitationItem)");
        }
        assertEquals(0, new ProcessBuilder("dump2dcm", dump.getPath(), new File(aeDir, "one.wl").getPath()).start().waitFor());
        int port = startPeer("wlmscpfs", "-dfp", root.getPath());

        LinkedList<CWorklistEntry> entries = new DcmWorklistScu().makeWorklistQuery(ae("WLMSCP", port), "CLIENT", 0, new CWorklistEntry());

        assertNotNull(entries);
        assertEquals(1, entries.size());
        CWorklistEntry entry = entries.getFirst();
        assertEquals("Worklist", entry.getPerson().getLastName());
        assertEquals("WL123", entry.getPerson().getExternalID());
        assertEquals("PX", entry.getModality());
        assertEquals("ACC001", entry.getAccessionNumber());
        assertEquals(20260101, entry.getStartDate());
    }
    @Test
    public void patientFoundAndRetrievedThroughTheServer() throws Exception {
        Assume.assumeTrue(installed("dcmqridx"));
        File rec = tmp.newFile("vol.rec");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(rec))) {
            for (int i = 0; i < 4 * 4 * 2; i++)
                out.writeShort(1000 + i);
        }
        File dcm = new File(tmp.getRoot(), "vol.dcm");
        DcmImage.main(new String[] { rec.getPath(), dcm.getPath(), "4", "4", "2", "200" });
        File db = tmp.newFolder("db");
        assertEquals(0, new ProcessBuilder("dcmqridx", db.getPath(), dcm.getPath()).start().waitFor());
        int serverPort, movePort;
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            serverPort = a.getLocalPort();
            movePort = b.getLocalPort();
        }
        File config = tmp.newFile("dcmqrscp.cfg");
        try (PrintWriter w = new PrintWriter(config)) {
            w.println("NetworkTCPPort = 0\nMaxPDUSize = 16384\nMaxAssociations = 4");
            w.println("HostTable BEGIN\nserver = (SERVERAE, localhost, " + movePort + ")\nHostTable END");
            w.println("VendorTable BEGIN\nVendorTable END");
            w.println("AETable BEGIN\nQRSCP " + db.getPath() + " RW (10, 64mb) ANY\nAETable END");
        }
        int port = startPeer("dcmqrscp", "-c", config.getPath());

        RxServer server = new RxServer(new RxStore(), serverPort);
        server.start();
        RxConnection connection = new RxConnection("127.0.0.1", String.valueOf(serverPort), "ws");
        try {
            IBaseProxy base = (IBaseProxy) connection.getSession().getProxy(IBaseProxy.class);
            GlobalSetting aeTitle = new GlobalSetting();
            aeTitle.setSKey(174);
            aeTitle.setStringValue("SERVERAE");
            base.insertGlobalSettingValue(aeTitle);
            GlobalSetting retrievePort = new GlobalSetting();
            retrievePort.setSKey(179);
            retrievePort.setIntValue(movePort);
            base.insertGlobalSettingValue(retrievePort);
            // the filter crosses RMI to the server, which queries and moves from the PACS
            IDicomProxy dicom = (IDicomProxy) connection.getSession().getProxy(IDicomProxy.class);
            AttributeList filter = new AttributeList();
            filter.put(new CodeStringAttribute(TagFromName.QueryRetrieveLevel));
            filter.get(TagFromName.QueryRetrieveLevel).addValue("PATIENT");
            filter.put(new PersonNameAttribute(TagFromName.PatientName));
            filter.get(TagFromName.PatientName).addValue("Test*");
            filter.put(new LongStringAttribute(TagFromName.PatientID));
            CQRData found = dicom.doPatientRootQuery(filter, ae("QRSCP", port), "SERVERAE", null);
            assertEquals(1, found.getQREntryList().size());
            assertEquals("1", found.getQREntryList().get(0).getCPatient().getExternalID());
            assertEquals(1, found.getQRStudyEntryMap().get("1").size());

            filter.remove(TagFromName.PatientName);
            filter.get(TagFromName.PatientID).addValue("1");
            dicom.doPatientRootRetrieve(null, 1, filter, ae("QRSCP", port), "SERVERAE", null);
            IImagingProxy images = (IImagingProxy) connection.getSession().getProxy(IImagingProxy.class);
            assertEquals(1, images.getImageInfos(new ImageInfo()).size());
        } finally {
            connection.close();
            server.stop();
        }
    }
}
