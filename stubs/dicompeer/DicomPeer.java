package dicompeer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.AttributeTagAttribute;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.display.SourceImage;
import com.pixelmed.network.AReleaseException;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PMReceivedDataHandler;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.PresentationContextSelectionPolicy;
import com.pixelmed.network.PresentationDataValue;

/**
 * Stand-in for a DICOM film printer and a modality performed procedure step (MPPS) manager, which no
 * Debian package answers as the client asks: one small peer on loopback, on the build's DICOM toolkit.
 * As a printer (Basic Grayscale Print Management) it answers the printer N-GET with the attributes
 * asked, N-CREATE of a film session and of a film box (with the film box's image boxes), N-SET of an
 * image box, N-ACTION print (each set image box of the session's film boxes is written to
 * DIR/IMAGEBOXUID.png) and N-DELETE of the session. As an MPPS manager it takes N-CREATE and N-SET
 * and keeps each procedure step as DIR/INSTANCEUID.dcm. It also answers C-ECHO.
 *
 * java -cp ... dicompeer.DicomPeer PORT DIR [AE_TITLE]
 */
public class DicomPeer {

	static final String VERIFICATION = "1.2.840.10008.1.1";
	static final String PRINT_META = "1.2.840.10008.5.1.1.9";
	static final String PRINT_JOB = "1.2.840.10008.5.1.1.14";
	static final String FILM_SESSION = "1.2.840.10008.5.1.1.1";
	static final String FILM_BOX = "1.2.840.10008.5.1.1.2";
	static final String IMAGE_BOX = "1.2.840.10008.5.1.1.4";
	static final String PRINTER = "1.2.840.10008.5.1.1.16";
	static final String MPPS = "1.2.840.10008.3.1.2.3.3";
	static final AttributeTag IMAGE_BOX_SEQUENCE = new AttributeTag(0x2020, 0x0110);
	static final AttributeTag REFERENCED_FILM_SESSION = new AttributeTag(0x2010, 0x0500);
	static final AttributeTag REFERENCED_IMAGE_BOXES = new AttributeTag(0x2010, 0x0510);
	static final AttributeTag ATTRIBUTE_IDENTIFIER_LIST = new AttributeTag(0x0000, 0x1005);

	private final File m_Dir;
	private final String m_AeTitle;
	private final ServerSocket m_Socket;
	/** film session UID to its film box UIDs; film box UID to its image box UIDs; image box UID to its image sequence item */
	private final Map<String, List<String>> m_Sessions = new HashMap<String, List<String>>();
	private final Map<String, List<String>> m_FilmBoxes = new HashMap<String, List<String>>();
	private final Map<String, AttributeList> m_ImageBoxes = new HashMap<String, AttributeList>();
	private final Map<String, AttributeList> m_Steps = new HashMap<String, AttributeList>();

	public DicomPeer(int port, File dir, String aeTitle) throws Exception {
		m_Dir = dir;
		m_AeTitle = aeTitle;
		dir.mkdirs();
		m_Socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return m_Socket.getLocalPort();
	}

	/** Takes associations on its own thread until close. */
	public void start() {
		Thread accept = new Thread(() -> {
			while (!m_Socket.isClosed()) {
				try {
					Socket socket = m_Socket.accept();
					new Thread(() -> serve(socket)).start();
				} catch (Exception e) {
					// closed
				}
			}
		}, "DicomPeer");
		accept.start();
	}

	public void close() throws Exception {
		m_Socket.close();
	}

	/** Accepts the print, MPPS and verification contexts, in implicit VR little endian where offered. */
	private static final PresentationContextSelectionPolicy POLICY = new PresentationContextSelectionPolicy() {
		public LinkedList applyPresentationContextSelectionPolicy(LinkedList contexts, int associationNumber, int debugLevel) {
			return applyPresentationContextSelectionPolicy(contexts, associationNumber);
		}

		public LinkedList applyPresentationContextSelectionPolicy(LinkedList contexts, int associationNumber) {
			for (Object o : contexts) {
				PresentationContext pc = (PresentationContext) o;
				String as = pc.getAbstractSyntaxUID();
				boolean known = as.equals(VERIFICATION) || as.equals(PRINT_META) || as.equals(PRINT_JOB) || as.equals(MPPS);
				List ts = pc.getTransferSyntaxUIDs();
				String chosen = ts.contains(TransferSyntax.ImplicitVRLittleEndian) ? TransferSyntax.ImplicitVRLittleEndian : (String) ts.get(0);
				pc.newTransferSyntaxUIDs();
				pc.addTransferSyntaxUID(chosen);
				pc.setResultReason((byte) (known ? 0 : 3));
			}
			return contexts;
		}
	};

	/** Collects one message: its command and, where the command announces one, its data set. */
	private static class MessageHandler extends PMReceivedDataHandler {
		byte pcid;
		byte[] command = new byte[0], data = new byte[0];
		AttributeList commandList, dataList;

		MessageHandler() {
			super(0);
		}

		public void sendPDataIndication(PDataPDU pdu, Association a) throws com.pixelmed.network.DicomNetworkException, com.pixelmed.dicom.DicomException, java.io.IOException {
			for (Object o : pdu.getPDVList()) {
				PresentationDataValue pdv = (PresentationDataValue) o;
				pcid = pdv.getPresentationContextID();
				if (pdv.isCommand()) {
					command = concat(command, pdv.getValue());
					if (pdv.isLastFragment()) {
						commandList = read(command, TransferSyntax.ImplicitVRLittleEndian);
						done = Attribute.getSingleIntegerValueOrDefault(commandList, TagFromName.CommandDataSetType, 0x0101) == 0x0101;
					}
				} else {
					data = concat(data, pdv.getValue());
					if (pdv.isLastFragment()) {
						dataList = read(data, a.getTransferSyntaxForPresentationContextID(pcid));
						done = true;
					}
				}
			}
		}

		void reset() {
			command = new byte[0];
			data = new byte[0];
			commandList = dataList = null;
			done = false;
		}
	}

	private void serve(Socket socket) {
		try {
			Association association = AssociationFactory.createNewAssociation(socket, m_AeTitle, POLICY);
			MessageHandler handler = new MessageHandler();
			association.setReceivedDataHandler(handler);
			try {
				while (true) {
					handler.reset();
					association.waitForPDataPDUsUntilHandlerReportsDone();
					answer(association, handler.pcid, handler.commandList, handler.dataList);
				}
			} catch (AReleaseException e) {
				// the requester released the association
			}
		} catch (Exception e) {
			System.err.println("DicomPeer: " + e);
		}
	}

	private synchronized void answer(Association association, byte pcid, AttributeList command, AttributeList data) throws Exception {
		int field = Attribute.getSingleIntegerValueOrDefault(command, TagFromName.CommandField, 0);
		String sopClass = Attribute.getSingleStringValueOrNull(command, field == 0x0140 || field == 0x0030 ? TagFromName.AffectedSOPClassUID : TagFromName.RequestedSOPClassUID);
		String uid = Attribute.getSingleStringValueOrNull(command, field == 0x0140 ? TagFromName.AffectedSOPInstanceUID : TagFromName.RequestedSOPInstanceUID);
		AttributeList reply = null;
		int status = 0;
		if (field == 0x0110 && PRINTER.equals(sopClass)) { // N-GET of the printer
			reply = printerAttributes(command);
		} else if (field == 0x0140) { // N-CREATE
			if (uid == null)
				uid = "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
			if (FILM_SESSION.equals(sopClass)) {
				m_Sessions.put(uid, new LinkedList<String>());
			} else if (FILM_BOX.equals(sopClass)) {
				reply = createFilmBox(uid, data);
				status = reply == null ? 0x0106 : 0;
			} else if (MPPS.equals(sopClass)) {
				m_Steps.put(uid, data);
				save(uid, data);
			}
		} else if (field == 0x0120) { // N-SET
			if (IMAGE_BOX.equals(sopClass) && m_ImageBoxes.containsKey(uid)) {
				SequenceAttribute images = (SequenceAttribute) data.get(IMAGE_BOX_SEQUENCE);
				m_ImageBoxes.put(uid, images == null ? null : images.getItem(0).getAttributeList());
			} else if (MPPS.equals(sopClass) && m_Steps.containsKey(uid)) {
				// The change is merged whatever the step's status, even after COMPLETED or
				// DISCONTINUED. An MPPS manager under the DICOM standard refuses further N-SET
				// once a step has reached either status.
				m_Steps.get(uid).putAll(data);
				save(uid, m_Steps.get(uid));
			} else {
				status = 0x0112; // no such instance
			}
		} else if (field == 0x0130 && m_Sessions.containsKey(uid)) { // N-ACTION print of a film session
			for (String filmBox : m_Sessions.get(uid))
				for (String imageBox : m_FilmBoxes.get(filmBox))
					if (m_ImageBoxes.get(imageBox) != null) {
						BufferedImage image = new SourceImage(m_ImageBoxes.get(imageBox)).getBufferedImage();
						File part = new File(m_Dir, imageBox + ".part");
						ImageIO.write(image, "png", part);
						part.renameTo(new File(m_Dir, imageBox + ".png"));
					}
		} else if (field == 0x0150 && m_Sessions.containsKey(uid)) { // N-DELETE of a film session
			for (String filmBox : m_Sessions.remove(uid))
				for (String imageBox : m_FilmBoxes.remove(filmBox))
					m_ImageBoxes.remove(imageBox);
		} else if (field != 0x0030) {
			status = field == 0x0130 || field == 0x0150 ? 0x0112 : 0x0211; // no such instance, unrecognized operation
		}

		AttributeList rsp = new AttributeList();
		put(rsp, TagFromName.AffectedSOPClassUID, sopClass);
		put(rsp, TagFromName.CommandField, Integer.toString(field | 0x8000));
		put(rsp, TagFromName.MessageIDBeingRespondedTo, Attribute.getSingleStringValueOrNull(command, TagFromName.MessageID));
		put(rsp, TagFromName.CommandDataSetType, reply == null ? "257" : "0");
		put(rsp, TagFromName.Status, Integer.toString(status));
		if (uid != null)
			put(rsp, TagFromName.AffectedSOPInstanceUID, uid);
		association.send(pcid, commandBytes(rsp), null);
		// the data set goes in P-DATA of its own, as the client waits for the command and the data one after the other
		if (reply != null) {
			java.io.OutputStream out = association.getAssociationOutputStream(pcid);
			out.write(write(reply, association.getTransferSyntaxForPresentationContextID(pcid)));
			out.close();
		}
	}

	/** The printer's attributes that the N-GET names, or all of them where it names none. */
	private static AttributeList printerAttributes(AttributeList command) throws Exception {
		AttributeList all = new AttributeList();
		put(all, new AttributeTag(0x2110, 0x0010), "NORMAL"); // printer status
		put(all, new AttributeTag(0x2110, 0x0020), "NORMAL"); // printer status info
		put(all, new AttributeTag(0x2110, 0x0030), "DicomPeer"); // printer name
		put(all, TagFromName.Manufacturer, "Stand-in");
		put(all, TagFromName.ManufacturerModelName, "DicomPeer");
		put(all, TagFromName.DeviceSerialNumber, "1");
		put(all, TagFromName.SoftwareVersions, "1");
		put(all, TagFromName.DateOfLastCalibration, new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
		put(all, TagFromName.TimeOfLastCalibration, "000000");
		Attribute asked = command.get(ATTRIBUTE_IDENTIFIER_LIST);
		if (asked == null || asked.getVM() == 0)
			return all;
		AttributeList reply = new AttributeList();
		for (AttributeTag tag : ((AttributeTagAttribute) asked).getAttributeTagValues())
			if (all.get(tag) != null)
				reply.put(all.get(tag));
		return reply;
	}

	/** A film box of the columns x rows of its display format, with its image boxes; null without its session. */
	private AttributeList createFilmBox(String uid, AttributeList data) throws Exception {
		SequenceAttribute sessionRef = (SequenceAttribute) data.get(REFERENCED_FILM_SESSION);
		String session = sessionRef == null ? null
				: Attribute.getSingleStringValueOrNull(sessionRef.getItem(0).getAttributeList(), TagFromName.ReferencedSOPInstanceUID);
		if (!m_Sessions.containsKey(session))
			return null;
		String[] format = Attribute.getSingleStringValueOrDefault(data, new AttributeTag(0x2010, 0x0010), "STANDARD\\1,1").split("\\\\");
		String[] size = format.length > 1 ? format[1].split(",") : new String[] { "1", "1" };
		int count = Integer.parseInt(size[0].trim()) * Integer.parseInt(size[size.length - 1].trim());
		List<String> boxes = new LinkedList<String>();
		SequenceAttribute refs = new SequenceAttribute(REFERENCED_IMAGE_BOXES);
		for (int i = 1; i <= count; i++) {
			String box = uid + "." + i;
			boxes.add(box);
			m_ImageBoxes.put(box, null);
			AttributeList item = new AttributeList();
			put(item, TagFromName.ReferencedSOPClassUID, IMAGE_BOX);
			put(item, TagFromName.ReferencedSOPInstanceUID, box);
			refs.addItem(item);
		}
		m_FilmBoxes.put(uid, boxes);
		m_Sessions.get(session).add(uid);
		AttributeList reply = new AttributeList();
		reply.putAll(data);
		reply.put(refs);
		return reply;
	}

	private void save(String uid, AttributeList step) throws Exception {
		AttributeList file = new AttributeList();
		file.putAll(step);
		put(file, TagFromName.SOPClassUID, MPPS);
		put(file, TagFromName.SOPInstanceUID, uid);
		FileMetaInformation.addFileMetaInformation(file, TransferSyntax.ExplicitVRLittleEndian, m_AeTitle);
		File part = new File(m_Dir, uid + ".part");
		file.write(part, TransferSyntax.ExplicitVRLittleEndian, true, true);
		part.renameTo(new File(m_Dir, uid + ".dcm"));
	}

	private static void put(AttributeList list, AttributeTag tag, String value) throws Exception {
		Attribute a = com.pixelmed.dicom.AttributeFactory.newAttribute(tag);
		a.addValue(value);
		list.put(a);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static AttributeList read(byte[] bytes, String ts) throws java.io.IOException, com.pixelmed.dicom.DicomException {
		AttributeList list = new AttributeList();
		list.read(new DicomInputStream(new ByteArrayInputStream(bytes), ts, false));
		return list;
	}

	private static byte[] write(AttributeList list, String ts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		list.write(new DicomOutputStream(out, null, ts));
		return out.toByteArray();
	}

	/** A command in implicit VR little endian, led by its group length. */
	private static byte[] commandBytes(AttributeList list) throws Exception {
		byte[] body = write(list, TransferSyntax.ImplicitVRLittleEndian);
		byte[] head = { 0, 0, 0, 0, 4, 0, 0, 0, (byte) body.length, (byte) (body.length >> 8), (byte) (body.length >> 16), (byte) (body.length >> 24) };
		return concat(head, body);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: DicomPeer PORT DIR [AE_TITLE]");
			return;
		}
		DicomPeer peer = new DicomPeer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "DICOMPEER");
		peer.start();
		System.out.println("DicomPeer listening on " + peer.getPort());
	}
}
