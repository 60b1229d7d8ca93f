package belsatec.archive;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;

import belsatec.tools.ExportTools;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.typesg.GlobalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

public class LongTimeArchiver {
	/**
	 * Status codes
	 */
	public static final int STATUS_SUCCESSED = 0;
	public static final int STATUS_FAILED = 1;
	public static final int STATUS_CANCELED = 2;

	private final static String CR_LF = "\r\n";

	private static String SEPARATOR = "/"; // OK on Windows also

	private IImagingProxy m_imagingProxy;
	private IBaseProxy m_baseProxy;
	private IResourceProxy m_resourceProxy;

	private LinkedList<CImage> m_cimageList = new LinkedList<CImage>();
	private LinkedList<CImage> m_excludedList = new LinkedList<CImage>();
	private LinkedList<CImage> m_tooBigList = new LinkedList<CImage>();
	private LinkedList<CImage> m_alreadyArchivedList = new LinkedList<CImage>();

	private LinkedList<Archive> m_archiveList = new LinkedList<Archive>();

	private long m_sizeLimit = 0;

	private String m_basePath = "."+SEPARATOR;	

	private boolean m_cancel = false;

	private LinkedList<IArchiverListener> m_listeners = new LinkedList<IArchiverListener>();

	private static int m_archiveID = 0; // Increases always when a archive is created

	/**
	 * Cached patients for creating the image info files
	 */
	private Hashtable<Integer, CPatient> m_patientCache = new Hashtable<Integer, CPatient>();

	/**
	 * Cached operators for creating the image info files
	 */
	private Hashtable<Integer, CPerson> m_operatorCache = new Hashtable<Integer, CPerson>();		

	/**
	 * Create new archiver
	 * @param imagingProxy
	 * @param baseProxy
	 * @param resourceProxy
	 * @param sizeLimitInBytes Size limitation for one archive. If set to 0, no limitation is applied.
	 * @param basePath
	 */
	public LongTimeArchiver(IImagingProxy imagingProxy, IBaseProxy baseProxy, IResourceProxy resourceProxy,
			long sizeLimitInBytes, String basePath) {
		m_imagingProxy = imagingProxy;
		m_baseProxy = baseProxy;
		m_resourceProxy = resourceProxy;

		if (basePath != null) {
			// Backslashes are converted so that every path built here uses "/", which java.io.File
			// also accepts on Windows.
			basePath = basePath.replace('\\', '/');
			m_basePath = basePath;
			if (!m_basePath.endsWith(SEPARATOR))
				m_basePath = m_basePath + SEPARATOR; // Can use / also on Windows
		}

		m_sizeLimit = sizeLimitInBytes;

		init();
	}

	/**
	 * Add archiver listener to the listener list
	 * @param listener
	 */
	public void addArchiverListener(IArchiverListener listener) {
		if (listener != null)
			m_listeners.add(listener);
	}

	public int getTooBigImageCount() {
		int count = 0;
		if (m_tooBigList != null)
			count = m_tooBigList.size();
		return count;
	}	

	public int getExcludedImageCount() {
		int count = 0;
		if (m_excludedList != null)
			count = m_excludedList.size();
		return count;
	}

	public int getValidImageCount() {
		int count = 0;
		if (m_cimageList != null) {
			// Already archived images were removed from m_cimageList in setImagesToArchive(), so
			// they are not subtracted here. The count is only correct once createArchiveList() has
			// filled the excluded and too-big lists.
			count = m_cimageList.size()-getTooBigImageCount()-getExcludedImageCount();
		}
		return count;
	}

	/**
	 * Initialize by reading archive ID from the global settings
	 */
	private void init() {
		try {
			LinkedList<GlobalSetting> gSettings = m_baseProxy.selectGlobalSettings();
			if (gSettings == null)
				return;
			
			for (GlobalSetting gs : gSettings) {
				// Global setting 190 holds the last archive ID that was used. If it is absent,
				// numbering continues from whatever value the static field already has.
				if (gs.getSKey() == 190) { // Archive ID setting
					m_archiveID = gs.getIntValue();
					break;
				}
			}

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LongTimeArchiver: init: ", e);
		}
	}

	/**
	 * Stores the archive ID to the global settings and clears the lists
	 */
	private void cleanup() {

		try {
			GlobalSetting gs = new GlobalSetting();
			gs.setSKey(190); // Archive ID setting
			gs.setIntValue(m_archiveID);
			m_baseProxy.replaceGlobalSettingValue(gs);

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LongTimeArchiver: cleanup: ", e);
		}

		m_cimageList.clear();
		m_archiveList.clear();
	}

	/**
	 * Sets images to be archived. Does NOT create archives nor
	 * start to archive. To archive, call startToArchive()
	 * 
	 * @param imageList List of CImage objects
	 * @return number of images not yet archived
	 */
	public int setImagesToArchive(LinkedList<CImage> imageList) {

		int imageCount = 0;

		if (imageList == null)
			return imageCount;

		// Images with attribute 130 = 1 go into m_alreadyArchivedList and are left out of the
		// working list. The returned count therefore does not include them.
		m_cimageList = removeAlreadyArchived(imageList);

		// Sort according to patientID
		Collections.sort(m_cimageList, new Comparator<CImage>() {
			// Orders by patient ID, then image ID, so one patient's images sit next to each other
			// and fall into the same or consecutive archives. Subtraction is used as the
			// comparison, so IDs far enough apart to overflow int would order wrongly.
			public int compare(CImage im1, CImage im2) {
				int result = im1.getImageInfo().getPatientID() - im2.getImageInfo().getPatientID();
				if (result == 0) {
					result = im1.getImageID() - im2.getImageID();
				}
				return result;
			}
		});

		// Clears any plan made for an earlier image list, so that archive() or createArchives()
		// recompute it for this list.
		m_archiveList.clear(); // Not created yet
		imageCount = m_cimageList.size();

		return imageCount;
	}

	/**
	 * Removes images from the given list if they have 'image already archived' attributes.
	 * @param origList
	 * @return
	 */
	private LinkedList<CImage> removeAlreadyArchived(LinkedList<CImage> origList) {

		LinkedList<CImage> sortedList = new LinkedList<CImage>();

		m_alreadyArchivedList.clear();

		for (CImage cimage : origList) {
			LinkedList<ImageAttrib> attribs = cimage.getAttributes();
			if (isImageAlreadyArchived(attribs))
				m_alreadyArchivedList.add(cimage);
			else
				sortedList.add(cimage);
		}

		return sortedList;

	}

	/**
	 * Tests if an image is alrady archived or not
	 * @param attribs
	 * @return
	 */
	private boolean isImageAlreadyArchived(LinkedList<ImageAttrib> attribs) {

		boolean result = false;

		try {

			for (ImageAttrib att : attribs) {
				// Only the value 1 counts as archived. Any other value of attribute 130, or a
				// missing attribute, leaves the image to be archived.
				if (att.getAttribType() == 130) { // Is image archived attribute
					int isArchived = att.getIntValue();
					if (isArchived == 1) {
						result = true;
						break;
					}
				}
			}

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LongTimeArchiver: isImageAlreadyArchived: ", e);
		}

		return result;
	}

	/**
	 * Cancels current archiving process. Actually sets the cahcel flag
	 */
	public void cancel() {
		m_cancel = true;
	}

	/**
	 * Starts to archive in a separate thread
	 */
	public void startToArchive() {
		// The flag is reset on each start. cancel() is polled between archives and between images,
		// so the image currently being processed is always finished first.
		m_cancel = false;

		Thread archiveThread = new Thread("LTArchiveThread") {
			@Override
			public void run() {
				archive();
			}
		};

		archiveThread.start();
	}

	private void archive() {

		boolean result = false;

		try {

			// Archives are built here only when createArchives() was not called first. An empty
			// list also counts as not built, so a run with nothing to archive recomputes the list
			// and sends event 1 again.
			if (m_archiveList == null || m_archiveList.size() == 0) {
				// Archives are not yet created. Create them now.
				m_archiveList = createArchiveList(true); // Sends event implicitly
			}

			if (m_cancel)
				return;

			for (Archive archive : m_archiveList) {

				if (m_cancel)
					return;

				// The ID is incremented before use and kept in a static field shared by all
				// archivers, so every archive gets a new number. cleanup() writes it back to
				// global setting 190, and init() reads it from there on the next run.
				m_archiveID++;
				archive.setID(m_archiveID);

				// Create the folder for the archive
				String archivePath = ArchiveTools.createArchiveFolder(m_basePath, archive.getID());
				// Event -1 means a folder could not be created. The return still goes through
				// finally, so listeners also get archivingComplete with STATUS_FAILED.
				if (archivePath == null) {
					ArchiverEvent event = new ArchiverEvent(-1);
					sendArchiverEvent(event);
					return;
				}

				// Start from first image for every archive
				while (archive.hasNext()) {

					if (m_cancel)
						return;

					CImage cimage = archive.nextCImage();

					File origFile = archive.getFile(cimage);
					ImageInfo info = cimage.getImageInfo();

					// Create sub folders that follow the original path
					String targetFolder = null;
					try {
						String filePath = origFile.getCanonicalPath();
						targetFolder = ArchiveTools.createArchiveSubFolders(archivePath, filePath);
					} catch (Exception e) {
						RxLogWriter.writeAllStackTraces();
						ArchiverEvent event = new ArchiverEvent(-1);
						sendArchiverEvent(event);
						return;
					}

					String origFilename = origFile.getName();
					String targetName = null;

					try {
						// Copy the image file to above created folder
						// Keep the original file name
						targetName = targetFolder + SEPARATOR + origFilename;
						File target = new File(targetName);
						copyFile(origFile, target);

						// Create the image info txt file to the folder
						CPatient cpatient = getCPatient(info.getPatientID());
						CPerson operator = getOperator(info.getOperatorID());
						// If the info file cannot be written, the error is only logged inside
						// createImageInfoFile(). Archiving of the image carries on without it.
						createImageInfoFile(cimage, cpatient, operator, targetFolder);

					} catch (Exception e) {
						RxLogWriter.writeAllStackTraces();
						ArchiverEvent event = new ArchiverEvent(-2);
						sendArchiverEvent(event);
						return;
					}

					// Delete the original file after successfully copying it
					boolean deleteOk = origFile.delete();
					if (!deleteOk) {
						ArchiverEvent event = new ArchiverEvent(-3);
						sendArchiverEvent(event);
						return;
					}

					// Update archive ID and folder to DB
					boolean updateOk = updateImageAttributes(cimage, archive.getID(), archivePath);
					
					if (!updateOk) {
						ArchiverEvent event = new ArchiverEvent(-4);
						sendArchiverEvent(event);
						return;
					}					

					// Archiving for this image complete
					ArchiverEvent event = new ArchiverEvent(3);
					sendArchiverEvent(event);

				} // For every image

				createArchiveInfoFile(archive, archivePath);

				ArchiverEvent event = new ArchiverEvent(2);
				event.setValidImageCount(archive.getImageCount());
				event.setArchiveID(archive.getID());
				sendArchiverEvent(event);

			} // For every archive

			result = true;

		} catch (Exception e) {
			RxLogWriter.writeAllStackTraces();
			result = false;

		}  finally {
			// Runs on every exit, including cancel and early returns, so the archive ID is always
			// saved. Because the ID is saved even after a failure, numbers used by failed archives
			// are not reused.
			cleanup();

			int status = LongTimeArchiver.STATUS_FAILED;
			// Cancel takes priority over the result, so a run cancelled after its last archive
			// still reports STATUS_CANCELED.
			if (m_cancel)
				status = LongTimeArchiver.STATUS_CANCELED;
			else if (result)
				status = LongTimeArchiver.STATUS_SUCCESSED;
			sendCompletedEvent(status);
		}
	}

	private void sendCompletedEvent(int status) {
		for (IArchiverListener list : m_listeners) {
			list.archivingComplete(status);
		}
	}

	private void sendArchiverEvent(ArchiverEvent e) {
		for (IArchiverListener list : m_listeners) {
			list.archiverEventReceived(e);
		}		
	}

	/**
	 * Retrieve and cache the operator (CPerson) objects
	 * 
	 * @param personId
	 * @return
	 */
	private CPerson getOperator(int personId) {

		CPerson cperson = m_operatorCache.get(personId);

		if (cperson == null) {

			try {

				// Read Person.Selection
				Person qOperator = new Person();
				qOperator.setPersonID(personId);

				LinkedList<Person> operatorList = m_resourceProxy.selectPerson(qOperator);

				if (operatorList != null && operatorList.size() > 0) {
					// Only successful lookups are cached. A missing patient or operator is queried
					// again for each of its images and is passed on as null.
					cperson = new CPerson(operatorList.getFirst(), null, null);

					// Create cached object
					m_operatorCache.put(cperson.getPersonID(), cperson);
				}

			} catch (Exception e) {
				RxLogWriter.writeLogMsg("LongTimeArchiver: getOperator: ", e);
			}

		}

		return cperson;
	}

	/**
	 * Retrieve and cache the patient (CPatient) objects
	 * 
	 * @param personId
	 * @return
	 */
	private CPatient getCPatient(int personId) {

		CPatient cpatient = m_patientCache.get(personId);

		if (cpatient == null) {

			try {

				Person qPerson = new Person();
				qPerson.setPersonID(personId);

				ArrayList<CPatient> list = m_resourceProxy.selectCPatient(qPerson, false, null);

				if (list != null && list.size() > 0) {
					cpatient = list.get(0);

					// Create cached object
					m_patientCache.put(cpatient.getPersonID(), cpatient);
				}

			} catch (Exception e) {
				RxLogWriter.writeLogMsg("LongTimeArchiver: getCPatient: ", e);
			}
		}

		return cpatient;
	}

	/**
	 * Makes actual file copying
	 * 
	 * @param in orginal file
	 * @param out target file
	 * @throws Exception
	 */
	private void copyFile(File in, File out) throws Exception {
		FileInputStream fis = new FileInputStream(in);
		FileOutputStream fos = new FileOutputStream(out);
		byte[] buf = new byte[1024];
		int i = 0;
		// Copies in 1 KB chunks until end of stream. The streams are closed only when the copy
		// completes without error.
		while ((i = fis.read(buf)) != -1) {
			fos.write(buf, 0, i);
		}
		fis.close();
		fos.close();
	}

	/**
	 * Creates image info text file that has the same information as an image
	 * info image copy of an image
	 * 
	 * @param cimage
	 *            CImage object of the image file
	 * @param cpatient
	 *            CPatient object of the image file
	 * @param operator
	 *            Operator object of the image file
	 * @param targetFolder
	 *            Path of the target folder
	 */
	private void createImageInfoFile(CImage cimage, CPatient cpatient, CPerson operator, String targetFolder) {
		try {
			String fileName = targetFolder + SEPARATOR + ArchiveTools.getImageInfoFileName(cimage.getImageID());
			ExportTools.writeImageInfoFile(cimage, cpatient, operator, fileName, false); // False --> not for ImageInfo image
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LongTimeArchiver: createImageInfoFile: ", e);
		}
	}

	/**
	 * Creates archive info file to archive folder
	 * 
	 * @param archive
	 * @param archivePath
	 */
	private void createArchiveInfoFile(Archive archive, String archivePath) {
		try {

			int id = archive.getID();
			String fileName = archivePath + SEPARATOR + ArchiveTools.getArchiveName(id) + ".txt";
			FileWriter fw = new FileWriter(fileName, false);
			BufferedWriter bw = new BufferedWriter(fw);

			bw.write("ARCHIVE_ID= " + id + CR_LF);
			long dateTime = RxTimeTools.getDateTime();
			String strDatTime = RxTimeTools.formatDateTime(dateTime, " ");
			bw.write("CREATION_DATE= " + strDatTime + CR_LF);
			bw.write("IMAGE_COUNT= " + archive.getImageCount() + CR_LF);
			bw.write(CR_LF);
			bw.flush();

			bw.close();

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LongTimeArchiver: createImageInfoFile: ", e);
		}
	}

	/**
	 * Updates image attributes to the server. Called when an image is archived
	 * successfully
	 * 
	 * @param cimage
	 * @param archiveID
	 * @param path
	 *            Archive folder path
	 * @return true is update was ok
	 */
	private boolean updateImageAttributes(CImage cimage, int archiveID, String path) {

		boolean result = false;

		try {
			cimage.replaceAttribute(CImage.AT_LTA_STATUS, CImage.LTA_CURRENTLY_ARCHIVED); // Is image archived
			cimage.replaceAttribute(CImage.AT_LTA_ID, archiveID); // Archive ID
			cimage.replaceAttribute(CImage.AT_LTA_PATH, path); // Archive folder path
			// Clears the pixel data before the update so that updateImage() sends only the
			// attributes and not the image data.
			cimage.resetImageData(); // Not updating image data to DB
			m_imagingProxy.updateImage(cimage);
			result = true;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LongTimeArchiver: updateImageAttributes: ", e);
			RxLogWriter.writeAllStackTraces();
		}

		return result;
	}

	/**
	 * Creates archive collections. Makes just calculation of archives, no real
	 * archiving is made.
	 * 
	 * @return return number of created archives
	 */
	public int createArchives() {

		m_archiveList = createArchiveList(false); // No event is sent

		return m_archiveList.size();
	}

	/**
	 * Creates archive collections. Makes just calculation of archives, no real
	 * archiving is made.
	 * 
	 * @param sendEvent If true, sends an event with the archive and image
	 * 			counts after the archives are created.
	 * @return list of created archives
	 */
	private LinkedList<Archive> createArchiveList(boolean sendEvent) {

		LinkedList<Archive> archiveList = new LinkedList<Archive>();

		// These IDs only number archives while they are being planned. archive() replaces them
		// with the persistent m_archiveID before any folders are created.
		int tempID = 0;

		try {

			m_excludedList.clear();
			m_tooBigList.clear();

			Archive curArchive = null;

			// Size limitation is taken into account 
			// > Need to know the exact size when adding a file to an archive 
			boolean checkFileSizes = m_sizeLimit > 0;

			for (CImage cimage : m_cimageList) {

				LinkedList<ImageAttrib> attribs = cimage.getAttributes();
				String path = ArchiveTools.getImagePath(attribs);
				if (path == null) {
					System.out.println("Image has no path, excluding it. id: " + cimage.getImageID());
					m_excludedList.add(cimage);
					continue; // Not valid
				}

				File file = new File(path);
				if (!file.exists()) {
					System.out.println("Image not found, excluding it. Image path: " + path);
					m_excludedList.add(cimage);
					continue; // Not valid
				}

				long fileSize = file.length();

				// With a limit of 0, sizes are never compared and every valid image goes into a
				// single archive.
				if (checkFileSizes) {
					// Check the case when a big image
					// does not fit into a media (CD, DVD,...)
					if (fileSize > m_sizeLimit) {
						m_tooBigList.add(cimage);
						System.out.println("Image too big to fit into archive: " + path + "  size: " + fileSize);
						continue; // Image can obviously not be archived					
					}
				}

				if (curArchive == null) {
					curArchive = new Archive(tempID++);
				}

				if (checkFileSizes) {
					// Greedy first fit in sorted order. For example, with a 700 MB limit, an
					// archive holding 650 MB and a 100 MB file gives 750 MB, so the current
					// archive is closed and the file starts a new one. Earlier archives are never
					// reopened for smaller files.
					long sizeToBe = curArchive.getArchiveSizeInBytes() + fileSize;

					if (sizeToBe > m_sizeLimit) {
						// Too big to be added to current archive.
						archiveList.add(curArchive);
						// Create a new, empty archive
						curArchive = new Archive(tempID++);
					}
				}

				// Add the cimage and the File object
				curArchive.add(cimage, file);
			}

			// No archive is added when every image was excluded or too big, so the returned list
			// can be empty.
			if (curArchive != null) {
				archiveList.add(curArchive);
			}

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("LongTimeArchiver: createArchives: ", e);
			RxLogWriter.writeAllStackTraces();
		}

		if (sendEvent) {
			ArchiverEvent ev = new ArchiverEvent(1);

			ev.setArchiveCount(archiveList.size());
			ev.setExcludedImageCount(m_excludedList.size());
			ev.setTooBigImageCount(m_tooBigList.size());
			// Same formula as getValidImageCount(), sent to listeners before any copying starts.
			ev.setValidImageCount(m_cimageList.size() - m_tooBigList.size() - m_excludedList.size());
			sendArchiverEvent(ev);
		}

		return archiveList;
	}

}
