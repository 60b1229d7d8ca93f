/*
 * Stands in for the application server's IDicomProxy (valroro.iserver): the DICOM network work
 * that the server does for the client. Here the verification (C-ECHO, with the pixelmed toolkit)
 * the modality worklist query and the storage of a stored image (with the client's own SCU code,
 * valroro.service) and the storage commitment request (with the toolkit's commitment SCU), against
 * the AE the client names; the calling AE title of the server is global setting 174.
 */
package rxserver;

import java.util.LinkedList;

import com.pixelmed.dicom.UIDGenerator;
import com.pixelmed.network.PMStorageCommitmentSOPClassSCU;
import com.pixelmed.network.VerificationSOPClassSCU;

import ralradex.typesg.GlobalSetting;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;

import solmetra.types.CPatient;

import valroro.service.DcmImage;
import valroro.service.DcmWorklistScu;
import valroro.types.CWorklistEntry;
import valroro.types.IDicomResponseLogger;

public class DicomService {

	private final RxStore m_Store;

	public DicomService(RxStore store) {
		m_Store = store;
	}

	/** The server's own AE title: the string of global setting 174. */
	private String getServerAeTitle() throws Exception {
		for (GlobalSetting setting : new BaseService(m_Store).selectGlobalSettings()) {
			if (setting.getSKey() == 174 && setting.getStringValue() != null)
				return setting.getStringValue();
		}
		throw new Exception("The server's AE title (global setting 174) is not set");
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
