package belsatec.cloud;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;

import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudFileXML;
import ralradex.tools.ICloudProgressCounter;

/** Interface for all methods supporting end-user cloud functions
 */
public interface ICloudServices {

	// handling of logins
	void subscribeConnection();
	void unSubscribeConnection(boolean removeFiles);
	
	/**
	 * Methods here return int status codes whose values are defined only by implementations.
	 */
	int setCurrentUsersPublicKey(String key);
	String getUsersPublicKey(String user);
	HttpResponse getUsersPublicKeyInResponse(String user);
	int setUsersPublicKey(String username, String key, String token);
	int setAuthenticated(String user, String password);
	void closeConnection();
	void closeConnectionIfNotActive();
	@Deprecated
	HttpResponse checkUserAccountWithSeparateConnection(String user, String password);
	boolean authenticated(String user);
    void clearAuthentication();
    
	String getContainerName();
	String getAccountSize();
	
	// Konakart specific
	String getKonakartId(); // for sender
	String getSendersKonakartId(String user);// for other user
	String getUserName();
	
	int setCasePW(String user, String password);
	/**
	 * @param user
	 * @return account information
	 */
	CloudAccountInfo getCloudAccountInformation(String user);
	
	// files
	
	/** Import a case file.
	 * 
	 * @param caseId
	 * @param casePwd
	 * @param fileType
	 */
	int importFileWS(String caseId, String casePwd, int fileType, String title, ICloudProgressCounter counter);

	
	/** Export a case file.
	 *  
	 * @param caseId
	 * @return
	 */
	
	int exportFileWS(String caseId, int fileType, int splitCount, String title, ICloudProgressCounter counter, boolean isEncrypted);
	int deleteFile(String caseId);
	/**
	 * @param is2Dcase Determines if is2Dcase bit needs to be set.
	 * 
	 */
	int createCase(String patientID, String patientLastname, int fileType, String fileTitle, CloudCaseParams params, String user, String password, String email, boolean is2Dcase);

	
    /**
     * The case password comes before the case id here, unlike most methods in this interface,
     * which take caseId first.
     */
    int setDescription(String casePW, String caseId);
    String getDescription(String caseId);
	
	// xml
	int setXMLFile(String caseId, String importFileName);
	InputStream getXMLFileAsStream(String caseId);
	
	/**
	 * title comes before caseId; swapping the two strings still compiles.
	 */
	int setPatientName(String title, String caseId);
	int testConnection();
	
	void addTask(TaskProg task);
	/**
	 * Returns a raw HashMap, so the compiler checks neither key nor value types and callers must
	 * cast.
	 */
	HashMap getProgressMap();
	
	void addCloudChangeListener(CloudChangeListener pl);
    public void removeCloudChangeListener(CloudChangeListener pl); 
    
    int sendEmail(String email, String title, String content, String cc, String bcc);
	
	// sent cases (storedFiles)
	ArrayList<CloudFileXML> getSentCasesToShow();
	ArrayList<String> getEmailList();
	Long getSentCasesTimestamp();
	/**
	 * Takes an index rather than a case id and returns boolean, not a stream.
	 */
	boolean getSentCasesXmlInputStream(int index);
	
	// receiving cases (receivingFiles)
	List<CloudFileXML> getReceivingCasesToShow();
	Long getReceivingCasesTimestamp();
	/**
	 * Takes an index rather than a case id and returns boolean, not a stream.
	 */
	boolean getReceivingCasesXmlInputStream(int index);
	
	String getNewCloudCaseId();
	CloudCaseParams getCloudCaseParams(String caseId);
	
	// Contacts
	List<CloudContact> getContactList();
	List<CloudContact> searchContacts(String patName, String patFirstname, String email_or_remoteID,
										String city, String phone);
	
	/**
	 * @param patLastName
	 * @param patFirstname
	 * @param email
	 * @param phone
	 * @param oldContactId
	 */
	void setOrUpdateContact(String patLastName, String patFirstname, String email,
			String phone, int oldContactId);

}
