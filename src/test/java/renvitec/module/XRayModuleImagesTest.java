/*
 * Exercises XRayModule image actions against the live client session. The modal Swing dialogs
 * these actions open are answered by javax.swing.Timer callbacks that search the showing windows.
 * Each test imports its own PNG through importPng and runs the action on the event thread with
 * invokeAndWait. It then checks the patient's image list through the imaging proxy. Each Timer is
 * stopped in finally, since a started Timer goes on firing.
 */
package renvitec.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.TagFromName;

import belsatec.client.ClientSession;
import belsatec.res.img.ResImg;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.SendToiPhoneDlg;
import sellemex.iclient.IDRImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import sytavio.enums.NoteTypeType;
import sytavio.notes.ADentalNote;
import vallanix.patient.PatientSelectionDlg;

/**
 * The 2D module in the full client: what the overview's right-click does to an image (delete, inactivate,
 * move, retrieve from the archive), DICOMDIR media, sending to a phone and the record's compare view.
 */
public class XRayModuleImagesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Answers every shown message box with Yes (an input box with "Retake") and keeps its message. */
	static Timer answerYes(LinkedList<String> messages) {
		// Fires every 200 ms on the event thread, which keeps running while a modal box waits.
		// Each tick answers every JOptionPane in any showing window and records the pane's message
		// once per tick that finds it.
		Timer yes = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (JOptionPane pane : ClientSession.findAll(w, JOptionPane.class)) {
						messages.add(String.valueOf(pane.getMessage()));
						// An input box is first given the value Retake, so it is answered with
						// text as well as with Yes.
						if (pane.getWantsInput())
							pane.setInputValue("Retake");
						pane.setValue(JOptionPane.YES_OPTION);
					}
		});
		yes.start();
		return yes;
	}

	/**
	 * Imports the PNG with the given type and returns the ID of the last image in the patient's
	 * list, which is taken to be the one just imported.
	 */
	static int importPng(XRayModule m, File dir, String name, int type) throws Exception {
		File png = XRayModuleTest.png(dir, name);
		// invokeAndWait returns only after importImage has returned on the event thread, so the
		// query below runs after it.
		SwingUtilities.invokeAndWait(() -> m.importImage("png", png, false, null, true, type, null, 0, false, false, false, null));
		ImageInfo query = new ImageInfo();
		query.setPatientID(m.m_CPatient.getPersonID());
		return m.m_ImagingProxy.getImageInfos(query).getLast().getImageID();
	}

	@Test(timeout = 60000)
	public void deletesAnOpenImageAndClosesItsFrame() throws Exception {
		XRayModule m = XRayModuleTest.module();
		LinkedList<String> messages = new LinkedList<String>();
		Timer yes = answerYes(messages);
		try {
			int id = importPng(m, tmp.getRoot(), "gone.png", 4);
			SwingUtilities.invokeAndWait(() -> {
				m.addImageToView(id, true);
				// The image is opened in view before it is deleted, so the delete must also drop
				// it from the open images; findImage must then give null.
				assertTrue(m.deleteImage(m, m.m_ImgContext.findImage(id)));
				m.closeAllImages();
			});
			assertEquals(null, m.m_ImgContext.findImage(id));
			ImageInfo query = new ImageInfo();
			query.setPatientID(m.m_CPatient.getPersonID());
			for (ImageInfo info : m.m_ImagingProxy.getImageInfos(query))
				assertTrue(info.getImageID() != id);
			// Exactly one message box must have been seen: the confirmation that answerYes
			// accepted.
			assertEquals(messages.toString(), 1, messages.size());
		} finally {
			yes.stop();
		}
	}

	@Test(timeout = 60000)
	public void inactivatesAndMovesImagesToAnotherPatient() throws Exception {
		XRayModule m = XRayModuleTest.module();
		Person person = new Person();
		person.setExternalID("P-8");
		person.setFirstName("Ola");
		person.setLastName("Lind");
		// The second patient has the external ID P-8, which the selection timer types into the
		// search field.
		CPatient other = m.m_App.getResourceProxy().insertCPatient(new CPatient(person, null));
		LinkedList<String> messages = new LinkedList<String>();
		Timer yes = answerYes(messages);
		// Every 300 ms, in any showing PatientSelectionDlg, this searches for P-8, selects the
		// first result row and presses OK.
		Timer choose = new Timer(300, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof PatientSelectionDlg && w.isShowing()) {
					ClientSession.find((PatientSelectionDlg) w, JTextField.class).setText("P-8");
					// postActionEvent notifies the text field's action listeners, as pressing
					// Enter would, before a row is selected.
					ClientSession.find((PatientSelectionDlg) w, JTextField.class).postActionEvent();
					ClientSession.find((PatientSelectionDlg) w, JTable.class).setRowSelectionInterval(0, 0);
					ClientSession.click((PatientSelectionDlg) w, "OK");
				}
		});
		choose.start();
		try {
			int inactive = importPng(m, tmp.getRoot(), "old.png", 4);
			int moved = importPng(m, tmp.getRoot(), "wrong.png", 4);
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(m.inactivateImage(m, m.m_ImgContext.findImage(inactive)));
				CDecodedImage cdimage = m.m_ImgContext.findImage(moved);
				assertTrue(m.moveImage(m, new ArrayList<CDecodedImage>(Arrays.asList(cdimage))));
			});
			ImageInfo query = new ImageInfo();
			query.setPatientID(m.m_CPatient.getPersonID());
			for (ImageInfo info : m.m_ImagingProxy.getImageInfos(query))
				assertTrue(info.getImageID() != inactive && info.getImageID() != moved);
			// With status 5 set, the query must return the inactivated image first, although the
			// default query above did not list it.
			query.setStatus(5);
			assertEquals(inactive, m.m_ImagingProxy.getImageInfos(query).getFirst().getImageID());
			query = new ImageInfo();
			query.setPatientID(other.getPersonID());
			assertEquals(moved, m.m_ImagingProxy.getImageInfos(query).getFirst().getImageID());
			assertEquals(null, m.m_ImgContext.findImage(moved));
		} finally {
			yes.stop();
			choose.stop();
		}
	}

	/** Also: the export's thread notes each exported image in the record's case history, which the record shows on the event thread. */
	@Test(timeout = 120000)
	public void exportsTheImagesAsADicomDirAndImportsThemBack() throws Exception {
		XRayModule m = XRayModuleTest.module();
		int pan = importPng(m, tmp.getRoot(), "pan.png", 1);
		ImageInfo query = new ImageInfo();
		query.setPatientID(m.m_CPatient.getPersonID());
		int before = m.m_ImagingProxy.getImageInfos(query).size();
		File dicomdir = new File(tmp.newFolder("media"), "DICOMDIR");
		JTree findings = ClientSession.find(ClientSession.get().record().m_StatusTextPane, JTree.class);
		LinkedList<Boolean> onEventThread = new LinkedList<Boolean>();
		// Records, for each replacement of the findings tree's model, whether it happened on the
		// event dispatch thread.
		PropertyChangeListener shown = e -> onEventThread.add(SwingUtilities.isEventDispatchThread());
		findings.addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, shown);
		LinkedList<String> messages = new LinkedList<String>();
		Timer yes = answerYes(messages);
		LinkedList<Window> started = new LinkedList<Window>();
		long exported;
		// On a DicomDirDlg seen for the first time, the timer loads the DICOMDIR path. When an
		// already started dialog is still showing, it ticks the allow-duplicates box without
		// clearing the others and presses OK; a null in started limits this to once.
		Timer start = new Timer(300, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof DicomDirDlg && w.isShowing() && !started.contains(w)) {
					started.add(w);
					((DicomDirDlg) w).setFileAndStartLoading(dicomdir.getPath());
				} else if (w instanceof DicomDirDlg && w.isShowing() && !started.contains(null)) {
					started.add(null);
					for (JCheckBox box : ClientSession.findAll(w, JCheckBox.class))
						box.setSelected(box.isSelected() || ResImg.L_DICOMDIR_ALLOW_DUPLICATES.equals(box.getText()));
					((DicomDirDlg) w).onButtonOkPress();
				}
		});
		start.start();
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (AbstractButton b : m.m_Buttons)
					if (ResImg.TIP_EXPORT_DICOMDIR.equals(b.getToolTipText()))
						b.doClick();
			});
			assertTrue(messages.toString(), dicomdir.length() > 0);
			// Counts the regular files under the media folder and subtracts one for the DICOMDIR
			// itself, giving the number of exported files.
			exported = Files.walk(dicomdir.getParentFile().toPath()).filter(Files::isRegularFile).count() - 1;
			// each image's file ID is a list of components (IMAGES\PX0) naming an exported file
			AttributeList list = new AttributeList();
			list.read(dicomdir.getPath());
			int ids = 0;
			// Directory records without ReferencedFileID, such as the patient, study and series
			// levels, are skipped. Each remaining record must name an existing file through
			// exactly two path components.
			for (Iterator<SequenceItem> records = ((SequenceAttribute) list.get(TagFromName.DirectoryRecordSequence)).iterator(); records.hasNext();) {
				Attribute id = records.next().getAttributeList().get(TagFromName.ReferencedFileID);
				if (id == null)
					continue;
				ids++;
				assertTrue(id.toString(), id.getVM() == 2 && new File(dicomdir.getParentFile(), String.join(File.separator, id.getStringValues())).isFile());
			}
			assertEquals(exported, ids);
			boolean noted = false;
			for (ADentalNote note : ClientSession.get().record().getDentalNotesMgr().getNotes())
				noted |= note.getNoteType() == NoteTypeType.IMAGE_EXPORTED && note.getImageID() == pan;
			assertTrue(noted);
			// The list must be non-empty and hold no false, so the tree model was replaced at
			// least once, and every time on the event thread.
			assertTrue(onEventThread.toString(), !onEventThread.isEmpty() && !onEventThread.contains(false));
			// Clearing started lets the timer treat the import's DicomDirDlg as new, so it loads
			// the same DICOMDIR and then presses OK with duplicates allowed.
			started.clear();
			SwingUtilities.invokeAndWait(m::onImportDicomDirImages);
		} finally {
			start.stop();
			yes.stop();
			findings.removePropertyChangeListener(JTree.TREE_MODEL_PROPERTY, shown);
		}
		assertTrue(exported > 0);
		// The import must add one image per exported file, so the patient's count grows from
		// before to before plus exported.
		assertEquals(messages.toString(), before + exported, m.m_ImagingProxy.getImageInfos(query).size());
	}

	/**
	 * Reads one line, one byte per char, up to the newline and without it.
	 */
	static String line(DataInputStream in) throws Exception {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read())
			line.append((char) c);
		return line.toString();
	}

	/** The phone app listens on the fixed port 8083 of the address the user types. */
	@Test(timeout = 60000)
	public void sendsTheOpenImageToThePhone() throws Exception {
		XRayModule m = XRayModuleTest.module();
		// The socket is bound to loopback port 8083 before the send, so the module's connection
		// can wait in the backlog until accept below.
		try (ServerSocket phone = new ServerSocket(8083, 5, InetAddress.getLoopbackAddress())) {
			int id = importPng(m, tmp.getRoot(), "phone.png", 4);
			Timer send = new Timer(300, e -> {
				for (Window w : Window.getWindows())
					if (w instanceof SendToiPhoneDlg && w.isShowing()) {
						ClientSession.find((SendToiPhoneDlg) w, JTextField.class).setText("127.0.0.1");
						ClientSession.click((SendToiPhoneDlg) w, "OK");
					}
			});
			send.start();
			try {
				SwingUtilities.invokeAndWait(() -> XRayModuleStudiesTest.call(m, "onSendToiPhone"));
			} finally {
				send.stop();
			}
			try (Socket s = phone.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Reads the stream in order. First comes a header line FULLIMAGE;patient ID;image
				// ID, then a line ending with the patient's name. Next is a thumbnail line whose
				// last field is a byte count, followed by that many bytes. Last is a line whose
				// third field is the PNG's byte count, followed by the PNG.
				assertEquals("FULLIMAGE;" + m.m_CPatient.getPersonID() + ";" + id, line(in));
				assertTrue(line(in).endsWith(";Ek Eva"));
				String[] thumb = line(in).split(";");
				in.readFully(new byte[Integer.parseInt(thumb[thumb.length - 1])]);
				String[] full = line(in).split(";");
				byte[] png = new byte[Integer.parseInt(full[2])];
				in.readFully(png);
				assertEquals(120, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
			}
		}
	}

	@Test(timeout = 60000)
	public void retrievesAnArchivedImageFromTheArchiveFolder() throws Exception {
		XRayModule m = XRayModuleTest.module();
		int id = importPng(m, tmp.getRoot(), "archived.png", 4);
		// The folder LTA_7 matches the AT_LTA_ID of 7 set below. It holds the file under a/b/c,
		// just as the path in attribute 1 ends in a/b/c/img.png.
		File archive = tmp.newFolder("LTA_7");
		File file = XRayModuleTest.png(tmp.newFolder("LTA_7", "a", "b", "c"), "img.png");
		CImage cimage = m.m_ImgContext.findImage(id).getCImage();
		cimage.replaceAttribute(1, "C:/db/a/b/c/img.png");
		cimage.replaceAttribute(CImage.AT_LTA_STATUS, CImage.LTA_CURRENTLY_ARCHIVED);
		cimage.replaceAttribute(CImage.AT_LTA_ID, 7);
		SwingUtilities.invokeAndWait(m::closeAllImages); // saves the archive marks
		LinkedList<String> messages = new LinkedList<String>();
		Timer yes = answerYes(messages);
		// Every 300 ms, selects the LTA_7 folder in any showing file chooser and approves it.
		Timer folder = new Timer(300, e -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (JFileChooser chooser : ClientSession.findAll(w, JFileChooser.class)) {
						chooser.setSelectedFile(archive);
						chooser.approveSelection();
					}
		});
		folder.start();
		try {
			SwingUtilities.invokeAndWait(() -> assertTrue(m.askForImageRetrieval(m.m_ImgContext.findImage(id))));
		} finally {
			yes.stop();
			folder.stop();
		}
		ImageInfo info = new ImageInfo();
		info.setImageID(id);
		CImage retrieved = m.m_ImagingProxy.getCImage(info, true, false);
		// Retrieval is checked by size: the retrieved bytes must have the length of the archived
		// file, and the image must no longer be marked archived.
		assertEquals(messages.toString(), file.length(), retrieved.getArrImage().length);
		assertTrue(!retrieved.isArchived());
	}

	/** The dental record's imaging shows the image chosen in the record in its compare view. */
	@Test(timeout = 60000)
	public void comparesTheImageSelectedInTheDentalRecord() throws Exception {
		XRayModule m = XRayModuleTest.module();
		int id = importPng(m, tmp.getRoot(), "compare.png", 1);
		IDRImagingServices record = (IDRImagingServices) m.m_App.getServiceProvider(IDRImagingServices.class);
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(record.setImageSelected(id));
			assertTrue(record.isImageOpen(m.m_ImgContext.findImage(id)));
		});
	}

	/** Images asked for before the list is loaded open with the load, and not again with a later load. */
	@Test(timeout = 60000)
	public void opensImagesAskedForBeforeTheLoadOnlyOnce() throws Exception {
		XRayModule m = XRayModuleTest.module();
		int id = importPng(m, tmp.getRoot(), "asked.png", 4);
		SwingUtilities.invokeAndWait(() -> {
			LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>(Arrays.asList(m.m_ImgContext.findImage(id).getImageInfo()));
			// With m_ImgContext null, the module is as if no list had been loaded, so the images
			// passed to setSelectedWithImages must open with the next refresh.
			m.m_ImgContext = null;
			m.setSelectedWithImages(infos);
			m.refreshImageListInCurrentThread(false, false);
			assertEquals(1, m.m_ImageFrame.getImageList().size());
			m.closeAllImages();
			// The second refresh, after closeAllImages, must open nothing, so the queued request
			// is used up by the first load.
			m.refreshImageListInCurrentThread(false, false);
			assertEquals(0, m.m_ImageFrame.getImageList().size());
		});
	}
}
