/*
 * Runs an archive and retrieval round trip against an RxServer started inside the test on a free
 * local port. A patient and one PNG image are inserted; the image's path attribute points at a
 * file in a temporary store folder. LongTimeArchiver then moves that file into a numbered folder
 * under the archive base, and ArchiveRetriever brings the image back. The test thread waits on a
 * latch for the listener's completion call. It then checks the status, that the source file is
 * gone, the archived flag and the info file.
 */
package belsatec.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import belsatec.client.RxConnection;
import ralradex.iserver.IBaseProxy;
import rxserver.RxServer;
import rxserver.RxStore;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import zendania.iserver.IRomexisSession;

/** Long-term archive: an image file moves into a numbered archive folder with its info file, and comes back from it. */
public class LongTimeArchiverTest
{
	/**
	 * Gives each run fresh store and archive folders that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void archivesAnImageFileAndRetrievesIt() throws Exception
	{
		// Binding port 0 takes an unused port from the system; closing the socket frees that
		// number for the server to bind.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "secret", "Ann", "Admin");
		new RxServer(store, port).start();
		IRomexisSession session = new RxConnection("127.0.0.1", String.valueOf(port), "test").getSession();
		IImagingProxy imaging = (IImagingProxy) session.getProxy(IImagingProxy.class);
		IResourceProxy resource = (IResourceProxy) session.getProxy(IResourceProxy.class);

		Person person = new Person();
		person.setFirstName("Ada");
		person.setLastName("Archive");
		CPatient patient = resource.insertCPatient(new CPatient(person, null));
		// The file sits in a store/2026 folder so the archive keeps a folder path for it.
		File imageFile = new File(tmp.newFolder("store", "2026"), "pan.png");
		byte[] bytes = { 1, 2, 3, 4, 5 };
		Files.write(imageFile.toPath(), bytes);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		CImage cimage = new CImage(info, null);
		ImageAttrib path = new ImageAttrib();
		// Attribute type 1 holds the file's path on disk; the later check that this file no longer
		// exists depends on it.
		path.setAttribType(1);
		path.setStringValue(imageFile.getPath());
		LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
		attribs.add(path);
		cimage.setAttributes(attribs);
		// The returned CImage supplies the image id and the info that every later lookup uses.
		final CImage inserted = imaging.insertImage(patient, null, cimage, bytes, 0, false);

		File archiveBase = tmp.newFolder("archive");
		LongTimeArchiver archiver = new LongTimeArchiver(imaging, (IBaseProxy) session.getProxy(IBaseProxy.class),
				resource, 0, archiveBase.getPath());
		LinkedList<CImage> images = new LinkedList<CImage>();
		// The image is read back from the server before archiving, instead of passing the object
		// that insertImage returned.
		images.add(imaging.getCImage(inserted.getImageInfo(), false, false));
		// setImagesToArchive returns a count, which must be 1 for the single image.
		assertEquals(1, archiver.setImagesToArchive(images));
		// One-element arrays let the anonymous listener hand its result to the test thread; -1
		// means no status arrived.
		final int[] status = { -1 };
		final CountDownLatch done = new CountDownLatch(1);
		// The listener is added before startToArchive so the completion call cannot be missed.
		archiver.addArchiverListener(new IArchiverListener() {
			public void archivingComplete(int s) { status[0] = s; done.countDown(); }
			public void archiverEventReceived(ArchiverEvent event) { }
		});
		archiver.startToArchive();
		// await returns false on timeout, so a stalled archive run fails here after twenty
		// seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(LongTimeArchiver.STATUS_SUCCESSED, status[0]);
		assertFalse(imageFile.exists());

		CImage archived = imaging.getCImage(inserted.getImageInfo(), false, false);
		assertTrue(archived.isArchived());
		// Retrieval looks in the numbered folder whose name ArchiveTools builds from the image's
		// archive id attribute.
		CImage back = new ArchiveRetriever(imaging).retrieveImage(patient, archived,
				new File(archiveBase, ArchiveTools.getArchiveName(archived.getIntAttrib(CImage.AT_LTA_ID))), false);
		assertEquals(inserted.getImageID(), back.getImageID());
		// Files.walk searches every subfolder for the info file named after the image id.
		assertTrue(Files.walk(archiveBase.toPath()).anyMatch(
				f -> f.getFileName().toString().equals(ArchiveTools.getImageInfoFileName(inserted.getImageID()))));
	}
}
