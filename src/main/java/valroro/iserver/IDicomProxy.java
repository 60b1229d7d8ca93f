/*
 * Declares the remote calls through which the client has the server carry out DICOM network work.
 * This covers query and retrieve, worklist queries, image storage, storage commitment with a
 * separate status lookup, and verification. Five of the calls take an IDicomResponseLogger, such
 * as DicomQRLogger, which the server calls back with progress text and status codes.
 */
package valroro.iserver;

import java.rmi.RemoteException;
import java.util.LinkedList;

import com.pixelmed.dicom.AttributeList;

import valroro.types.CQRData;
import valroro.types.CWorklistEntry;
import valroro.types.IDicomResponseLogger;

import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import zendania.iserver.IRomexisProxy;

/**
 * Remote proxy through which the server does the DICOM network work for the client: query/retrieve,
 * worklist, storage, storage commitment and verification.
 */
public interface IDicomProxy extends IRomexisProxy {
	
	/**
	 * The query keys travel in filter, and the matches come back together as one CQRData.
	 */
	CQRData doPatientRootQuery(AttributeList filter, CDicomAe cae, String callingAeTitle, IDicomResponseLogger log) throws RemoteException, Exception;
	
	/**
	 * Unlike the query, a retrieve also carries the user and the workstation ID alongside the
	 * keys.
	 */
	void doPatientRootRetrieve(CUser cuser, int workstationId, AttributeList filter, CDicomAe cae, String callingAeTitle, IDicomResponseLogger log) throws RemoteException, Exception;
	
	void doStudyRootRetrieve(CUser cuser, int workstationId, AttributeList filter, CDicomAe cae, String callingAeTitle, IDicomResponseLogger log) throws RemoteException, Exception;
	
	/**
	 * Worklist matching uses a template entry plus a start date lower bound.
	 */
	LinkedList<CWorklistEntry> doWorklistQuery(CDicomAe cae, int startDateFrom, CWorklistEntry worklistEntry, IDicomResponseLogger log) throws RemoteException, Exception;
	
	void storeImage(int userId, CPatient cpatient, CDicomAe cae, CImage cimage, boolean enhancedCT, CStudy cstudy, StorageParameters params) throws RemoteException, Exception;
	
	String doStorageCommitment(String hostName, int port, String[] transferSyntaxes, String calledAeTitle, String referencedSOPClassUID,
			String referencedSOPInstanceUID, boolean twoAssociationMode, int neventPort, int debugLevel) throws RemoteException, Exception;
	
	/**
	 * Looks up the result of a storage commitment by its transaction UID.
	 */
	int getCommitmentStatus(String transactionUID, int timeout) throws RemoteException, Exception;
	
	/**
	 * Addresses the peer by host, port and called AE title rather than by a CDicomAe.
	 */
	void doVerification(String hostName, int port, String[] transferSyntaxes, String calledAeTitle, String callingAeTitle,
			int debugLevel, IDicomResponseLogger log) throws RemoteException, Exception;
	
}
