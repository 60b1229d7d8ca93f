/*
 * Stands in for the application server's IDicomProxy (valroro.iserver): the DICOM network work
 * that the server does for the client. Here the verification (C-ECHO, with the pixelmed toolkit),
 * the patient root query (C-FIND of the patients, then of each patient's studies, with the toolkit),
 * the patient and study root retrieves (C-MOVE to the server's own storage SCP, AE title setting
 * 189 on port setting 179, the received objects kept as images of their patients),
 * the modality worklist query and the storage of a stored image (with the client's own SCU code,
 * valroro.service) and the storage commitment request (with the toolkit's commitment SCU), against
 * the AE the client names; the calling AE title of the server is global setting 174.
 */
package rxserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.StoredFilePathStrategy;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.UIDGenerator;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.network.FindSOPClassSCU;
import com.pixelmed.network.IdentifierHandler;
import com.pixelmed.network.MoveSOPClassSCU;
import com.pixelmed.network.ReceivedObjectHandler;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;
import com.pixelmed.network.PMStorageCommitmentSOPClassSCU;
import com.pixelmed.network.VerificationSOPClassSCU;

import ralradex.typesg.GlobalSetting;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

import valroro.pmdicom.StorageMsgIn;

import valroro.service.DcmImage;
import valroro.service.DcmWorklistScu;
import valroro.types.CQRData;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;
import valroro.types.CWorklistEntry;
import valroro.types.IDicomResponseLogger;

public class DicomService {

	private final RxStore m_Store;

	public DicomService(RxStore store) {
		m_Store = store;
	}

	/** The server's own AE title: the string of global setting 174. */
	private String getServerAeTitle() throws Exception {
		return getServerAeTitle(174);
	}

	/** The server's AE title of the setting: 174 when it calls, 189 when it receives. */
	private String getServerAeTitle(int key) throws Exception {
		for (GlobalSetting setting : new BaseService(m_Store).selectGlobalSettings()) {
			if (setting.getSKey() == key && setting.getStringValue() != null)
				return setting.getStringValue();
		}
		throw new Exception("The server's AE title (global setting " + key + ") is not set");
	}

	/** Queries the worklist SCP of the AE; the log, when given, gets the outcome. */
	public LinkedList<CWorklistEntry> doWorklistQuery(CDicomAe cae, int startDateFrom, CWorklistEntry worklistEntry,
			IDicomResponseLogger log) throws Exception {
		try {
			LinkedList<CWorklistEntry> entries = new DcmWorklistScu().makeWorklistQuery(cae, getServerAeTitle(),
					startDateFrom, worklistEntry);
			if (log != null)
				log.reportStatus(0);
			return entries;
		} catch (Throwable e) {
			if (log != null)
				log.setLogText(String.valueOf(e.getMessage()));
			throw (e instanceof Exception) ? (Exception) e : new Exception(e);
		}
	}

	/**
	 * Finds the patients that match the filter on the AE (patient root C-FIND), then the studies of
	 * each, keyed by patient ID; a patient whose images are kept here (by its external ID) shows
	 * them as available. The log, when given, gets the outcome.
	 */
	public CQRData doPatientRootQuery(AttributeList filter, CDicomAe cae, String callingAeTitle,
			IDicomResponseLogger log) throws Exception {
		try {
			ArrayList<CQREntry> entries = new ArrayList<CQREntry>();
			HashMap<String, ArrayList<CQRStudyEntry>> studies = new HashMap<String, ArrayList<CQRStudyEntry>>();
			for (AttributeList patient : find(cae, callingAeTitle, filter)) {
				CQREntry entry = new CQREntry();
				entry.setCPatient(StorageMsgIn.patientFromAttribList(patient));
				entry.setImageStatus(hasImages(entry.getCPatient().getExternalID()));
				entries.add(entry);
				String patientId = Attribute.getSingleStringValueOrEmptyString(patient, TagFromName.PatientID);
				AttributeList studyFilter = new AttributeList();
				put(studyFilter, new CodeStringAttribute(TagFromName.QueryRetrieveLevel), "STUDY");
				put(studyFilter, new LongStringAttribute(TagFromName.PatientID), patientId);
				put(studyFilter, new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID), "");
				put(studyFilter, new DateAttribute(TagFromName.StudyDate), "");
				put(studyFilter, new TimeAttribute(TagFromName.StudyTime), "");
				put(studyFilter, new ShortStringAttribute(TagFromName.AccessionNumber), "");
				ArrayList<CQRStudyEntry> list = new ArrayList<CQRStudyEntry>();
				for (AttributeList study : find(cae, callingAeTitle, studyFilter))
					list.add(new CQRStudyEntry(StorageMsgIn.getDateForImage(study), StorageMsgIn.getTimeForImage(study),
							Attribute.getSingleStringValueOrEmptyString(study, TagFromName.AccessionNumber),
							Attribute.getSingleStringValueOrEmptyString(study, TagFromName.StudyInstanceUID)));
				studies.put(patientId, list);
			}
			if (log != null)
				log.reportStatus(0);
			return new CQRData(entries, studies);
		} catch (Exception e) {
			if (log != null)
				log.setLogText(String.valueOf(e.getMessage()));
			throw e;
		}
	}

	private static void put(AttributeList list, Attribute attribute, String value) throws Exception {
		attribute.addValue(value);
		list.put(attribute.getTag(), attribute);
	}

	/** The answers of a patient root C-FIND on the AE. */
	private static ArrayList<AttributeList> find(CDicomAe cae, String callingAeTitle, AttributeList filter)
			throws Exception {
		final ArrayList<AttributeList> found = new ArrayList<AttributeList>();
		new FindSOPClassSCU(cae.getAe().getHostName(), cae.getAe().getPortNumber(), cae.getAe().getAeTitle(),
				callingAeTitle, SOPClass.PatientRootQueryRetrieveInformationModelFind, filter, new IdentifierHandler() {
					public void doSomethingWithIdentifier(AttributeList identifier) {
						found.add(identifier);
					}
				});
		return found;
	}

	public void doPatientRootRetrieve(CUser user, int clientWsId, AttributeList filter, CDicomAe cae,
			String callingAeTitle, IDicomResponseLogger log) throws Exception {
		retrieve(SOPClass.PatientRootQueryRetrieveInformationModelMove, clientWsId, filter, cae, callingAeTitle, log);
	}

	public void doStudyRootRetrieve(CUser user, int clientWsId, AttributeList filter, CDicomAe cae,
			String callingAeTitle, IDicomResponseLogger log) throws Exception {
		retrieve(SOPClass.StudyRootQueryRetrieveInformationModelMove, clientWsId, filter, cae, callingAeTitle, log);
	}

	/**
	 * Moves what the filter names from the AE to the server's receiving AE (setting 189), received by a
	 * storage SCP on the server's query/retrieve port (setting 179, else 104) while the move lasts;
	 * each object received is kept as an image of its patient (found by its ID, else added).
	 */
	private void retrieve(String sopClass, int clientWsId, AttributeList filter, CDicomAe cae, String callingAeTitle,
			IDicomResponseLogger log) throws Exception {
		try {
			String serverAeTitle = getServerAeTitle(189);
			int port = 104;
			for (GlobalSetting setting : new BaseService(m_Store).selectGlobalSettings()) {
				if (setting.getSKey() == 179 && setting.getIntValue() > 0)
					port = setting.getIntValue();
			}
			java.io.File folder = java.nio.file.Files.createTempDirectory("rxretrieve").toFile();
			final LinkedList<String> received = new LinkedList<String>();
			StorageSOPClassSCPDispatcher receiver = new StorageSOPClassSCPDispatcher(port, serverAeTitle, folder,
					StoredFilePathStrategy.BYSOPINSTANCEUIDINSINGLEFOLDER, new ReceivedObjectHandler() {
						public void sendReceivedObjectIndication(String fileName, String transferSyntax, String caller) {
							synchronized (received) {
								received.add(fileName);
							}
						}
					});
			new Thread(receiver).start();
			try {
				new MoveSOPClassSCU(cae.getAe().getHostName(), cae.getAe().getPortNumber(), cae.getAe().getAeTitle(),
						callingAeTitle, serverAeTitle, sopClass, filter);
			} finally {
				receiver.shutdown();
			}
			synchronized (received) {
				for (String fileName : received)
					keepReceived(new java.io.File(fileName), clientWsId);
			}
			if (log != null)
				log.reportStatus(0);
		} catch (Exception e) {
			if (log != null)
				log.setLogText(String.valueOf(e.getMessage()));
			throw e;
		}
	}

	/** Keeps the received DICOM file, with its bytes, as an image of its patient. */
	private void keepReceived(java.io.File file, int clientWsId) throws Exception {
		DcmImage dcm = new DcmImage();
		dcm.loadFile(file);
		ResourceService persons = new ResourceService(m_Store);
		CPatient patient = dcm.getPatient();
		Person query = new Person();
		query.setExternalID(patient.getExternalID());
		ArrayList<CPatient> found = patient.getExternalID() == null ? new ArrayList<CPatient>()
				: persons.selectCPatient(query, true, null);
		patient = found.isEmpty() ? persons.insertCPatient(patient) : found.get(0);
		new ImagingService(m_Store).insertImage(patient, null, dcm.getCDImage().getCImage(),
				java.nio.file.Files.readAllBytes(file.toPath()), clientWsId, false);
		file.delete();
	}

	/** Whether a patient with the external ID has images kept here. */
	private boolean hasImages(String externalId) {
		if (externalId == null || externalId.isEmpty())
			return false;
		Person query = new Person();
		query.setExternalID(externalId);
		for (Person person : new ResourceService(m_Store).selectPerson(query)) {
			ImageInfo images = new ImageInfo();
			images.setPatientID(person.getPersonID());
			if (!new ImagingService(m_Store).getImageInfos(images).isEmpty())
				return true;
		}
		return false;
	}

	/**
	 * Sends the stored image (its original bytes) to the AE; the AE's title is then kept on the
	 * stored image as attribute 102, as the client does when it sends the image itself.
	 */
	public void storeImage(int userId, CPatient cpatient, CDicomAe cae, CImage cimage, boolean enhancedCT,
			CStudy cstudy, StorageParameters params) throws Exception {
		ImagingService images = new ImagingService(m_Store);
		CImage stored = RxStore.copy(images.getCImage(cimage.getImageInfo(), true, false));
		CDecodedImage cdimage = new CDecodedImage(stored);
		cdimage.decode();
		new DcmImage().storeImage(null, userId, cpatient, cae, getServerAeTitle(), cdimage, enhancedCT, cstudy, params);
		images.updateImageAttrib(null, stored.getAttrib(102));
	}

	/** Requests the commitment of a stored instance; the answer names the request for getCommitmentStatus. */
	public String doStorageCommitment(String hostName, int port, String[] transferSyntaxes, String calledAeTitle,
			String referencedSOPClassUID, String referencedSOPInstanceUID, boolean twoAssociationMode, int neventPort,
			int debugLevel) throws Exception {
		PMStorageCommitmentSOPClassSCU scu = new PMStorageCommitmentSOPClassSCU(hostName, port, transferSyntaxes,
				calledAeTitle, getServerAeTitle(), referencedSOPClassUID, referencedSOPInstanceUID, twoAssociationMode,
				neventPort, debugLevel);
		String transactionUID = new UIDGenerator().getAnotherNewUID();
		synchronized (m_Store) {
			m_Store.<PMStorageCommitmentSOPClassSCU>map("Commitment").put(transactionUID, scu);
		}
		return transactionUID;
	}

	/** Waits up to timeout seconds for the peer's answer: 1 committed, 2 or more failed, -1 none. */
	public int getCommitmentStatus(String transactionUID, int timeout) throws Exception {
		PMStorageCommitmentSOPClassSCU scu;
		synchronized (m_Store) {
			scu = m_Store.<PMStorageCommitmentSOPClassSCU>map("Commitment").remove(transactionUID);
		}
		if (scu == null)
			throw new Exception("No storage commitment " + transactionUID);
		return scu.getCommitmentStatus(timeout);
	}

	/** Sends a C-ECHO to the AE; reports status 0 to the logger on success, else rethrows. */
	public void doVerification(String hostName, int port, String[] transferSyntaxes, String calledAeTitle,
			String callingAeTitle, int debugLevel, IDicomResponseLogger log) throws Exception {
		try {
			new VerificationSOPClassSCU(hostName, port, calledAeTitle, callingAeTitle, false, debugLevel);
		} catch (Exception e) {
			if (log != null)
				log.setLogText(e.getMessage());
			throw e;
		}
		if (log != null)
			log.reportStatus(0);
	}
}
