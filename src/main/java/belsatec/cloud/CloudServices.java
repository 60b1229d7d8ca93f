/*
 * Client for a cloud file service reached over HTTP. It authenticates a user, uploads and
 * downloads case files, creates cases, fetches case and contact lists as XML, and relays task
 * progress to listeners. setAuthenticated must run first, because it builds the shared
 * HttpClientTools instance that the request methods call through m_httpClientTool. Request methods
 * bracket their work with subscribeConnection and unSubscribeConnection, which adjust the
 * activeTransactions counter. Received and sent case lists are cached with a server timestamp, so
 * later fetches can ask only for newer data, while a progress map and CloudChangeListener events
 * report transfer progress.
 */
package belsatec.cloud;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.swing.event.EventListenerList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudFileXML;
import ralradex.tools.CloudFilesInventoryXML;
import ralradex.tools.HttpClientTools;
import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

public class CloudServices implements ICloudServices, PropertyChangeListener {

	// Event listeners
	protected EventListenerList m_EventListeners = new EventListenerList();

	/**
	 * The five-argument constructor overwrites host and port, and the port decides the protocol;
	 * the no-argument constructor keeps these defaults.
	 */
	private String m_hostName = "localhost";
	private short m_hostPort = 8080;
	/**
	 * Proxy settings passed to HttpClientTools; setAuthenticated blanks them for its client when
	 * the host is localhost.
	 */
	private String m_proxyAddress = "";
	private short m_proxyPort = 0;
	private String m_rx_version;
	private boolean m_KeyPairConflict = false;
	private String m_Username = "";
	private String m_Password = "";

	/**
	 * Starts as plain HTTP; the five-argument constructor switches it to SecureProtoCol when the
	 * port is 8443 or 443.
	 */
	private String m_HttpProtoCol = "http://";
	public static String SecureProtoCol = "https://";
	public static short nSecurePort = 8443;
	public static String UnSecureProtoCol = "http://";
	public static short nUnSecurePort = 8080;

	// Map for remembering the current status of transferred files.
	private HashMap m_ProgressMap = new HashMap();
	/**
	 * getContainerName returns this value when it is non-empty, but it does not write a fetched
	 * name back, so with the initial empty value every call queries the server.
	 */
	private String m_containerName = "";
	private HttpClientTools m_httpClientTool;
	
	// Semaphore for keeping track of concurrent HTTP connections
	private int activeTransactions = 0;
	/**
	 * Set true only after the /test request in setAuthenticated returns 200; closeConnection
	 * clears it, and authenticated() requires it.
	 */
	private boolean connectionActive;

	/**
	 * Values of the Download_Method header from /inquireDownloadMethod/; importFileWS takes the
	 * temp-URL path only for 2 and treats every other value as 1.
	 */
	static final int DOWNLOAD_METHOD_VIA_SERVICE = 1;
	static final int DOWNLOAD_METHOD_VIA_TEMP_URL = 2;
	/**
	 * Passed unchanged to each HttpClientTools instance this class creates.
	 */
	private String[] m_licenseIdentifiers;

	/**********************************************************************************
	 * 
	 * CloudServices Constructor
	 * 
	 *********************************************************************************/

	public CloudServices() {
		RxLogWriter.writeLogMsg("Initializing Cloud Services...");
	}

	/**
	 * Request methods call this before their request and unSubscribeConnection before returning,
	 * so the counter reflects requests in progress.
	 */
	public void subscribeConnection() {
		activeTransactions++;
	}

	/**
	 * Every call in this class passes false; with true it would also run
	 * closeConnectionIfNotActive, which only writes a console message.
	 */
	public void unSubscribeConnection(boolean closeConnectionIfNotActive) {
		activeTransactions--;
		if (closeConnectionIfNotActive){
			closeConnectionIfNotActive();
		}
	}

	/**********************************************************************************
	 * 
	 * CloudServices Constructor
	 * @param licenseIdentifiers 
	 * 
	 *********************************************************************************/
	public CloudServices(String hostName, int hostPort, String proxyName, int proxyPort, String[] licenseIdentifiers) {
		// Stores the server and proxy settings but opens no connection; m_httpClientTool stays
		// null until setAuthenticated runs.
		RxLogWriter.writeLogMsg("(CloudServices) Using server '" + hostName + ":" + hostPort + "'", true);

		m_hostName = hostName;
		m_hostPort = (short) hostPort;
		m_proxyAddress = proxyName;
		m_proxyPort = (short) proxyPort;

		if (m_hostPort == 8443 || m_hostPort == 443)
			m_HttpProtoCol = SecureProtoCol;

		this.connectionActive = false;
		// The version string is taken once here and sent as a version header on file transfers.
		RomexisVersion rxVers = new RomexisVersion();
		this.m_rx_version = rxVers.toString();
		m_licenseIdentifiers = licenseIdentifiers;
	}

	/**********************************************************************************
	 * 
	 * setAuthenticated
	 * 
	 *********************************************************************************/

	public int setAuthenticated(String username, String password) {
		subscribeConnection();
		// A localhost server is reached directly: only the local copies of the proxy address and
		// port are blanked, and the fields keep their values.
		String proxyAddress = m_proxyAddress;
		int proxyPort = m_proxyPort;
		if (m_hostName.compareToIgnoreCase("localhost") == 0) {
			proxyAddress = "";
			proxyPort = 0;
		}

		// A null or empty username returns 0 instead of an HTTP status, and no new client is
		// built, so any previous m_httpClientTool stays in place.
		if (username == null) {
			RxLogWriter.writeLogMsg("(setAuthenticated) [Logic error] Username = null!");
			return 0;
		}

		if (username.isEmpty()) {
			RxLogWriter.writeLogMsg("(setAuthenticated) [Logic error] Username empty!");
			return 0;
		}

		// Replaces any earlier client; the old instance is not closed at this point.
		m_httpClientTool = new HttpClientTools(m_HttpProtoCol, m_hostName, m_hostPort, proxyAddress, (short) proxyPort, username, password, -1, m_licenseIdentifiers);

		// /test acts as the credential check. Only status 200 stores the credentials and marks the
		// connection active; any other code, e.g. 401, leaves m_Username as it was but still
		// returns that code.
		HttpResponse response = m_httpClientTool.executeGetString("/test");
		int retCode = response.getStatusLine().getStatusCode();
		System.out.println("(setAuthenticated) retCode: " + retCode);

		if (retCode == 200) {

			m_Username = username;
			m_Password = password;
			connectionActive = true;

		}
		this.unSubscribeConnection(false);
		// Forces the counter to zero no matter how earlier calls were balanced.
		this.activeTransactions = 0;
		// Reset case lists due to potential different login account
		m_sentCasesFetchedTimeStamp = 0;
		m_sentCasesToShow = new ArrayList<CloudFileXML>();
		m_emailList = new ArrayList<String>();
		m_receivingCasesToShow=new ArrayList<CloudFileXML>();
		m_receivingCasesFetchedTimeStamp = 0;
		return retCode;
	}

	/**********************************************************************************
	 * 
	 * checkUserAccountWithSeparateConnection
	 * 
	 *********************************************************************************/
	@Deprecated
	public HttpResponse checkUserAccountWithSeparateConnection(String username, String password) {
		// Uses its own client with the given credentials and the stored proxy fields, then closes
		// it before returning, so the shared client and the login state are untouched.
		HttpClientTools httpClientTool = new HttpClientTools(m_HttpProtoCol, m_hostName, m_hostPort, m_proxyAddress, m_proxyPort, username, password, -1,
				m_licenseIdentifiers);
		HttpResponse response = httpClientTool.executeGetString("/getPublicKey/", new BasicHeader("User_Name", username));

		httpClientTool.closeConnection();

		return response;
	}

	/**********************************************************************************
	 * 
	 * authenticated
	 * @param cloudUserName
	 * 
	 *********************************************************************************/

	public boolean authenticated(String cloudUserName) {
		boolean auth = false;
		// True only when the name exactly matches (case-sensitive) the last user whose /test
		// succeeded and the connection has not been closed since.
		if (cloudUserName != null && !cloudUserName.isEmpty() && cloudUserName.equals(m_Username) && this.connectionActive) {
            auth = true;
        }
		return auth;
	}

	/**********************************************************************************
	 * 
	 * clearAuthentication
	 * 
	 *********************************************************************************/

	public void clearAuthentication() {
		// Clears the stored credentials; connectionActive is reset only inside closeConnection,
		// and only if a client exists.
		m_KeyPairConflict = false;
		m_Username = "";
		m_Password = "";
		closeConnection();
	}

	/**********************************************************************************
	 * 
	 * getUserName
	 * 
	 *********************************************************************************/

	public String getUserName() {
		return m_Username;
	}

	/**********************************************************************************
	 * 
	 * importFileWS
	 * 
	 *********************************************************************************/
	public int importFileWS(String email, String filename, int fileNum, String container, ICloudProgressCounter sender) {
		subscribeConnection();
		HttpResponse httpResponse = null;

		// Determine download method and connect according to given method. 
		// 1=service call GetFile to download file.
		// 2=service call GetTempUrl to get temporary url to download a 
		//   zip (with viewer) directly from storage location.
		int downloadMethod = 0;
		int nRet = 0;

		// Asks the server how this file should be fetched; the answer comes in the Download_Method
		// header and, for temp-URL downloads, in Temp_Uri.
		httpResponse = m_httpClientTool.executeGetString("/inquireDownloadMethod/", new BasicHeader("File_Name", filename));
		downloadMethod = m_httpClientTool.getIntHeader(httpResponse, "Download_Method");
		String tempUrl = m_httpClientTool.getHeader(httpResponse, "Temp_Uri");
		System.out.println("'importFileUsingTempUrl' downloadMethod: " +  downloadMethod);
		System.out.println("'importFileUsingTempUrl' tempUrl: " +  tempUrl);

		if (downloadMethod == DOWNLOAD_METHOD_VIA_TEMP_URL){
			nRet = importFileViaTempUrl(email, filename, tempUrl, fileNum, container, sender);
		}
		else{
			// Download method 1 will be used as default.
			nRet = importFileViaService(email, filename, fileNum, container, sender);
		}

		unSubscribeConnection(false);
		return nRet;
	}

	/**********************************************************************************
	 * 
	 * importFileViaService
	 * 
	 *********************************************************************************/
	public int importFileViaService(String email, String filename, int fileNum, String container, ICloudProgressCounter sender) {
		// Rejects names that resolve outside the extract folder, such as '../x', before any
		// request; the 400 return happens before the counter is touched.
		if (!isInExtractFolder(filename)) {
			RxLogWriter.writeLogMsg("Cloud error: file name does not resolve inside the extract folder: " + filename);
			return HttpStatus.SC_BAD_REQUEST;
		}
		subscribeConnection();
		HttpResponse httpResponse = null;

		// Try to retrieve permission for a download activity if all slots are currently occupied.
		long msToWait = 2000;
		boolean permissionToStart = true;
		int MAXIMUM_ATTEMPTS = 50;
		// 60000*60*10 = 36,000,000 ms; the product fits in int before it is widened to long.
		long MAXIMUM_DELAY = 60000*60*10; // 10 hours should be enough, in case of a bug only.
		int attempt = 0;

		// The first pass asks at once; each later pass sleeps for msToWait from the previous
		// reply. A reply other than 200/204 keeps the previous permission value, so a failing
		// first request leaves the initial true and ends the loop. At most 50 requests are made.
		do{
			if (attempt > 0){
				try {
					Thread.sleep(msToWait);
				} catch (InterruptedException e) {
					// An interrupt only cuts the wait short; the loop then asks again immediately.
					RxLogWriter.writeLogMsg("ERROR occurred while 'thread sleep'.");
				}
			}
			httpResponse = m_httpClientTool.executeGetString("/requestDownloadPermission/", new BasicHeader("File_Name", filename));
			if  (httpResponse.getStatusLine().getStatusCode() == 200 ||
					httpResponse.getStatusLine().getStatusCode() == 204 ){
				msToWait = m_httpClientTool.getLongHeader(httpResponse, "Millis_To_Wait");
				permissionToStart = m_httpClientTool.getBooleanHeader(httpResponse, "Permission_To_Start");
				// Cap the delay with a maximum valid value, in case something went wrong.
				if (msToWait > MAXIMUM_DELAY){
					msToWait = MAXIMUM_DELAY;
				}
			}
			else{
				RxLogWriter.writeLogMsg("Cloud error: Status from service requestDownloadPermission was " + httpResponse.getStatusLine().getStatusCode());
			}
			attempt++;
		}while(!permissionToStart && attempt < MAXIMUM_ATTEMPTS);

		int nRet = 0;
		if (permissionToStart){
			// Writes to the extract folder path joined with the file name, resuming through
			// executeResumableGetFile; the method returns that download's HTTP status.
			httpResponse = m_httpClientTool.executeResumableGetFile("/fileStreamDownload/", CloudTools.getExtractFolder() + filename, sender,
					new BasicHeader("Container", container), new BasicHeader("File_Name", filename),
					new BasicHeader("Romexis_Version", m_rx_version));
			nRet = httpResponse.getStatusLine().getStatusCode();
		}
		else{
			// 417 signals that no slot was granted within 50 attempts.
			nRet = 417;
		}
		System.out.println("At filestream download, http status was: " + nRet);
		unSubscribeConnection(false);
		return nRet;
	}

	/**********************************************************************************
	 * 
	 * importFileViaTempUrl
	 * 
	 *********************************************************************************/
	public int importFileViaTempUrl(String email, String filename, String tempUrl, int fileNum, String container, ICloudProgressCounter sender) {
		if (!isInExtractFolder(filename)) {
			RxLogWriter.writeLogMsg("Cloud error: file name does not resolve inside the extract folder: " + filename);
			return HttpStatus.SC_BAD_REQUEST;
		}
		subscribeConnection();
		HttpResponse httpResponse = null;

		// set file status to "downloading from temp uri"
		HttpResponse status1response = m_httpClientTool.executePostCommand("/filedownloadSetStatus/", new BasicHeader("User_Name", this.m_Username),
				new BasicHeader("File_Name", filename), new BasicHeader("File_Number", Integer.toString(fileNum)),
				new BasicHeader("Case_Status", Integer.toString(3)));
		// The status of this first report is only printed; the download goes ahead whatever it
		// was.
		int statusRet = status1response.getStatusLine().getStatusCode();
		System.out.println("At file status change, http status was: " + statusRet);

		// Download the file from temp uri
		httpResponse = m_httpClientTool.executeGetFileFromUrl(tempUrl, CloudTools.getExtractFolder() + filename, sender,
				new BasicHeader("Container", container), new BasicHeader("File_Name", filename),
				new BasicHeader("Romexis_Version", m_rx_version));
		// The method returns this download status, not the status of either report post.
		int nRet = httpResponse.getStatusLine().getStatusCode();
		System.out.println("At filestream download, http status was: " + nRet);

		int fileStatus = 0;

		// 200 and 206 (partial content) count as success and report status 4; any other code
		// reports 10.
		if (nRet == 200 || nRet == 206) {
			fileStatus = 4;
		} else {
			fileStatus = 10;
		}

		// Report the final download status of the file
		HttpResponse status2response = m_httpClientTool.executePostCommand("/filedownloadSetStatus/", new BasicHeader("User_Name", this.m_Username),
				new BasicHeader("File_Name", filename), new BasicHeader("File_Number", Integer.toString(fileNum)),
				new BasicHeader("Case_Status", Integer.toString(fileStatus)));
		statusRet = status2response.getStatusLine().getStatusCode();
		if (statusRet != 200){
			RxLogWriter.writeLogMsg("ERROR: Failed to set cloud file status after temp-url download");
		}
		
		unSubscribeConnection(false);
		return nRet;
	}

	/**********************************************************************************
	 * 
	 * createCase
	 * 
	 *********************************************************************************/
	public int createCase(String filename, String emailAddr, int fileType, String caseId, CloudCaseParams encParams, String casePw, String patientName,
			String description, boolean isReverseCharged) {
		// The description travels as the request body and every other value as a header. encParams
		// must be non-null because its encryption method fills Case_Handling_Number. Returns the
		// server's HTTP status.
		subscribeConnection();
		HttpResponse response = m_httpClientTool.executePostString("/createCase2/", description, 
				new BasicHeader("User_Name", this.m_Username), 
				new BasicHeader("File_Name", filename), 
				new BasicHeader("Receiver_Email", emailAddr),
				new BasicHeader("Case_Handling_Number", Integer.toString(encParams.getEncryptionMethod())),
				new BasicHeader("Case_Type", Integer.toString(fileType)), 
				new BasicHeader("Case_Id", caseId),
				new BasicHeader("File_Pw", casePw),
				new BasicHeader("Reverse_Charged", Boolean.toString(isReverseCharged)),
				new BasicHeader("Patient_Name", patientName));

		int nRet = response.getStatusLine().getStatusCode();
		unSubscribeConnection(false);
		return nRet;
	}

	/**********************************************************************************
	 * 
	 * getContainerName
	 * 
	 *********************************************************************************/
	public String getContainerName() {

		if (m_containerName.length() > 0) {
			return m_containerName;
		}
		else {
			subscribeConnection();

			// Returns the Container header of the reply without checking its status, so a failed
			// request can yield null.
			HttpResponse httpResponse = m_httpClientTool.executeGetString("/getContainerName/", new BasicHeader("User_Name", m_Username));
			String respStr = m_httpClientTool.getHeader(httpResponse, "Container");

			unSubscribeConnection(false);
			return respStr;
		}

	}

	/**********************************************************************************
	 * 
	 * exportFileWS
	 * @param includeViewer 
	 * 
	 *********************************************************************************/
	public int exportFileWS(String filename, int fileType, int fileNum, String container, ICloudProgressCounter sender, boolean includeViewer) {
		// The file length is read here and sent twice: as File_Length on the upload and again in
		// the status report.
		File file = new File(filename);
		long transferredBytes = 0;

		// A missing file returns 204 before any request or counter change.
		if (file == null || !file.exists()) {
			RxLogWriter.writeLogMsg("Can not find file: " + filename);
            return 204;
        }
		
		subscribeConnection();
		String strURL = "";

		//Upload file
		long nFileSize = file.length();
		HttpResponse httpResponse = null;
		
		// Try to retrieve permission for a upload activity if all slots are currently occupied.
		long msToWait = 2000;
		boolean permissionToStart = true;
		int MAXIMUM_ATTEMPTS = 50;
		long MAXIMUM_DELAY = 60000*60*10; // 10 hours should be enough, in case of a bug only.
		int attempt = 0;
		// Same permission loop as importFileViaService, keyed by the bare file name
		// (file.getName()) instead of the full path.
		do{
			if (attempt > 0){
				try {
					Thread.sleep(msToWait);
				} catch (InterruptedException e) {
					RxLogWriter.writeLogMsg("ERROR occurred while 'thread sleep'.");
				}
			}
			httpResponse = m_httpClientTool.executeGetString("/requestUploadPermission/", new BasicHeader("File_Name", file.getName()));
			if  (httpResponse.getStatusLine().getStatusCode() == 200 ||
					httpResponse.getStatusLine().getStatusCode() == 204 ){
				msToWait = m_httpClientTool.getLongHeader(httpResponse, "Millis_To_Wait");
				permissionToStart = m_httpClientTool.getBooleanHeader(httpResponse, "Permission_To_Start");
				// Cap the delay with a maximum valid value, in case something went wrong.
				if (msToWait > MAXIMUM_DELAY){
					msToWait = MAXIMUM_DELAY;
				}
			}
			else{
				RxLogWriter.writeLogMsg("Cloud error: Status from service requestUploadPermission was " + httpResponse.getStatusLine().getStatusCode());
			}
			attempt++;
		}while(!permissionToStart && attempt < MAXIMUM_ATTEMPTS);

		int nRet = 0;
		if (permissionToStart){

			// If we have connection interruption between exports of same case we might be able to continue 
			//  from correct position.
			httpResponse = m_httpClientTool.executeGetString("/getUploadedBytes/",
					new BasicHeader("Container", container),
					new BasicHeader("File_Name", file.getName()));
			// The server reports how many bytes of this file it already holds in the container,
			// and the upload starts from that offset. For example, if 3 MB of a 10 MB file are
			// stored, only the last 7 MB are sent.
			transferredBytes = m_httpClientTool.getLongHeader(httpResponse, "File_Length");

			httpResponse = m_httpClientTool.executePostFileStream("/fileStreamUpload/", filename, transferredBytes, sender,
					new BasicHeader("Container", container),
					new BasicHeader("File_Name", file.getName()),
					new BasicHeader("File_Length", "" + file.length()), 
					new BasicHeader("File_Number", Integer.toString(fileNum)),
					new BasicHeader("Romexis_Version", m_rx_version),
					new BasicHeader("Return_Temp_Uri", Boolean.toString(includeViewer)));

			nRet = httpResponse.getStatusLine().getStatusCode();
			// On any 2xx status the Temp_Uri header is read, the sender is told the transfer
			// finished, and the status report is posted. nRet then holds that post's status, so a
			// completed upload can still return a failure code.
			if (200 <= nRet && nRet < 300) {
				strURL = m_httpClientTool.getHeader(httpResponse, "Temp_Uri");
				sender.cloudTransferDone();

				// Upload succeeded, report the file status together with its cloud url.
				httpResponse = m_httpClientTool.executePostCommand("/fileuploadSetStatus/", 
						new BasicHeader("User_Name", this.m_Username),
						new BasicHeader("Case_Type", Integer.toString(fileType)),
						new BasicHeader("File_Name", file.getName()), 
						new BasicHeader("File_Number", Integer.toString(fileNum)), 
						new BasicHeader("Url_Path", strURL),
						new BasicHeader("File_Length", Long.toString(nFileSize)));
				
			nRet = httpResponse.getStatusLine().getStatusCode();
			}
			else{
				// On failure the upload's own status is returned and no status report is posted.
				RxLogWriter.writeLogMsg("WARN: file upload ended with status: " + nRet);
			}

		}
		else{
			nRet = 417;
		}
		
		unSubscribeConnection(false);
		return nRet;
	}

	/**********************************************************************************
	 * 
	 * closeConnection
	 * 
	 *********************************************************************************/
	public void closeConnection() {
		// Does nothing when setAuthenticated has never built a client; otherwise the counter and
		// the active flag are reset together with the close.
		if (this.m_httpClientTool != null) {
			m_httpClientTool.closeConnection();
			this.activeTransactions = 0;
			this.connectionActive = false;
		}
	}

	/**********************************************************************************
	 * 
	 * closeConnectionIfNotActive
	 * 
	 *********************************************************************************/
	public void closeConnectionIfNotActive() {
		// Writes a console message in both branches; the client is not closed here.
		if (this.activeTransactions <= 0) {
			if (m_httpClientTool != null) {
				System.out.println("ConnectionManager shutdown prevented");
			}
		}
		else
			System.out.println("'closeConnectionIfNotActive', activeTransactions: " + this.activeTransactions);
	}

	/**********************************************************************************
	 * 
	 * getReceivingCasesXmlInputStream
	 * @param dateFrom 
	 * 
	 *********************************************************************************/
	
	private long m_receivingCasesFetchedTimeStamp=-1;
	/*
	 * Storage for received cases.
	 */
	private List<CloudFileXML> m_receivingCasesToShow;
	/**
	 * Returns the cached list object itself; a later successful fetch replaces the field rather
	 * than changing this list.
	 */
	public synchronized List<CloudFileXML> getReceivingCasesToShow() {
		return this.m_receivingCasesToShow;
	}
	/**
	 * Starts at -1 before the first fetch and is returned boxed as Long.
	 */
	public  synchronized Long getReceivingCasesTimestamp() {
		return this.m_receivingCasesFetchedTimeStamp;
	}
	public synchronized boolean getReceivingCasesXmlInputStream(int dateFrom) {
		subscribeConnection();
		// An empty or null cache sends -1, so the server returns the full list; otherwise the
		// stored timestamp asks only for newer cases.
		boolean caseListAvailable = (this.m_receivingCasesToShow != null && !this.m_receivingCasesToShow.isEmpty());
		/* If m_receivingCasesToShow is empty, set timestamp to -1 to retrieve all cases. 
		 * Otherwise send previous timestamp to check for newer cases.
		 */
		m_receivingCasesFetchedTimeStamp = caseListAvailable ? m_receivingCasesFetchedTimeStamp : -1;
		HttpResponse httpResponse =  m_httpClientTool.executeGetFileAsStream("/getReceiverFilesData/", 
				null,
				new BasicHeader("User_Name", this.m_Username),
				new BasicHeader("Case_List_Timestamp", Long.toString(m_receivingCasesFetchedTimeStamp)),
				new BasicHeader("Date_From", Integer.toString(dateFrom)));
		int nRet = httpResponse.getStatusLine().getStatusCode();
		long newestTimestamp = m_httpClientTool.getLongHeader(httpResponse, "Case_List_Timestamp");
		// Only a 200 reply with a timestamp newer than the one sent replaces the cache. Example:
		// sent -1 and reply 0 gives 0 > -1, so the list is parsed, but the stored value stays -1
		// because only positive timestamps are kept. Sent 1500 with reply 1500 leaves the cache
		// untouched.
		if (nRet == 200 &&  newestTimestamp > m_receivingCasesFetchedTimeStamp) {
			m_receivingCasesFetchedTimeStamp = newestTimestamp > 0 ? newestTimestamp : m_receivingCasesFetchedTimeStamp;
			m_receivingCasesToShow = parseCloudCaseListXml(httpResponse, false);
		}
		
		unSubscribeConnection(false);
		// Reports whether a non-empty list is cached, which may be the older list if this fetch
		// failed or brought nothing newer.
		return (this.m_receivingCasesToShow != null && !this.m_receivingCasesToShow.isEmpty() );
	}	
	
	/*
	 * Storage for all receiver email addresses of the sent cases.
	 * Used in case popup which filters case list.
	 */
	private ArrayList<String> m_emailList = new ArrayList<String>();
	/*
	 * Storage class for sent cases.
	 */
	private ArrayList<CloudFileXML> m_sentCasesToShow;
	/**
	 * -1 asks the server for all cases; setAuthenticated resets this to 0, and the fetch then
	 * turns it into -1 while the list is empty.
	 */
	private long m_sentCasesFetchedTimeStamp=-1;

	public synchronized ArrayList<CloudFileXML> getSentCasesToShow() {
		return this.m_sentCasesToShow;
	}
	/**
	 * Addresses accumulate across fetches and are cleared only when setAuthenticated replaces the
	 * list.
	 */
	public synchronized ArrayList<String> getEmailList() {
		return this.m_emailList;
	}
	public  synchronized Long getSentCasesTimestamp() {
		return this.m_sentCasesFetchedTimeStamp;
	}

	/**
	 * Same incremental scheme as getReceivingCasesXmlInputStream, but the parse drops deleted
	 * entries and adds receiver addresses to m_emailList.
	 */
	public synchronized boolean getSentCasesXmlInputStream(int dateFrom) {
		subscribeConnection();
		boolean caseListAvailable = (this.m_sentCasesToShow != null && !this.m_sentCasesToShow.isEmpty());
		/* If m_sentCasesToShow is empty, set timestamp to -1 to retrieve all cases. 
		 * Otherwise send previous timestamp to check for newer cases.
		 */
		m_sentCasesFetchedTimeStamp = caseListAvailable ? m_sentCasesFetchedTimeStamp : -1;

		HttpResponse httpResponse =  m_httpClientTool.executeGetFileAsStream("/getSentFilesData/", 
				null,
				new BasicHeader("User_Name", this.m_Username),
				new BasicHeader("Case_List_Timestamp", Long.toString(m_sentCasesFetchedTimeStamp)),
				new BasicHeader("Date_From", Integer.toString(dateFrom)));
		int nRet = httpResponse.getStatusLine().getStatusCode();
		long newestTimestamp = m_httpClientTool.getLongHeader(httpResponse, "Case_List_Timestamp");
		if (nRet == 200 &&  newestTimestamp > m_sentCasesFetchedTimeStamp) {
			m_sentCasesFetchedTimeStamp = newestTimestamp > 0 ? newestTimestamp : m_sentCasesFetchedTimeStamp;
			m_sentCasesToShow = parseCloudCaseListXml(httpResponse, true);
		}
		
		unSubscribeConnection(false);
		return (this.m_sentCasesToShow != null && !this.m_sentCasesToShow.isEmpty() );
	}

	/**********************************************************************************
	 * Takes HttpResponse and returns CloudFileXML list 
	 * made from input stream XML contents of the response.
	 * @param httpResponse to parse
	 * @param parseDeletedFromList filter deleted files from the list and collect receiver emails.
	 * @return list of CloudFileXML
	 *********************************************************************************/
	private ArrayList<CloudFileXML> parseCloudCaseListXml(HttpResponse httpResponse, boolean parseDeletedFromList) {
		//Parse response
		InputStream inputStream = null;
		try {
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				inputStream = entity.getContent();
			} else {
				RxLogWriter.writeLogMsg("Error reading xml inputStream, entity of http response was null.");
			}
		} catch (IllegalStateException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
		// A null stream is only logged here. Parsing is still attempted, and any exception from it
		// leaves the empty list as the result.
		if (inputStream == null) {
			RxLogWriter.writeLogMsg("(DEBUG)getSentCasesXmlInputStream: InputStream of http response was null.");
		}
		// Convert the XML contents to case list
		ArrayList<CloudFileXML> casesToShow = new ArrayList<CloudFileXML>();
		try {
			Serializer persister = new Persister();
			CloudFilesInventoryXML inventory = new CloudFilesInventoryXML();

			// The false argument turns off strict mode, so XML elements that the class does not
			// map are tolerated.
			inventory = persister.read(CloudFilesInventoryXML.class, inputStream, false);
			List<CloudFileXML> cloudFiles = inventory.getCloudFiles();
			if (parseDeletedFromList){
				ListIterator itr = cloudFiles.listIterator();
				CloudFileXML cfile = null;
				String email = null;
				while (itr.hasNext()) {
					cfile = (CloudFileXML)itr.next();
					// Entries with status 5 or 0 are dropped. Each kept entry's receiver address
					// is added only if the list does not already contain it, so repeated fetches
					// do not duplicate addresses.
					int fileStatus = cfile.getFileStatus();
					// Skip deleted files (status 5 and 0).
					if (fileStatus != 5 &&
						fileStatus != 0){
						// CHECK FOR NEW EMAILS
						casesToShow.add(cfile);
						email = cfile.getReceiverEmail();
						if (!m_emailList.contains(email)) {
							m_emailList.add(email);
						}
					}
				}
			}
			else{
				// The unfiltered list is cast to ArrayList; a list of another runtime type throws
				// ClassCastException, which the catch below turns into the empty result.
				casesToShow = (ArrayList<CloudFileXML>)cloudFiles;
			}

		} catch (Exception ex) {
			System.out.println("Failed to handle xml inputStream or serializer");
			ex.printStackTrace(System.out);
		} finally {
			// The stream is always closed here, so callers receive only the parsed list.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception exfl) {
				RxLogWriter.writeLogMsg("Error closing inputstream.");
				exfl.printStackTrace(System.out);
			}
		}
		return casesToShow;
	}


	@Deprecated
	public int setDescription(String text, String filename) {
		subscribeConnection();
		HttpResponse response = m_httpClientTool.executePostString("/setDescription/", text, new BasicHeader("File_Name", filename));
		int nRet = response.getStatusLine().getStatusCode();
		unSubscribeConnection(false);
		return nRet;
	}

	public String getDescription(String filename) {
		String textCC;
		subscribeConnection();
		HttpResponse response = m_httpClientTool.executeGetString("/getDescription/", new BasicHeader("File_Name", filename));
		// A missing header and descriptions shorter than three characters, such as "ab", both come
		// back as an empty string.
		textCC = m_httpClientTool.getHeader(response, "Description");

		unSubscribeConnection(false);

		if (textCC == null || textCC.length() < 3) {
			textCC = "";
			System.out.println("Could not get text");
		}

		return textCC;
	}

	public int setXMLFile(String caseFilename, String xmlFilePath) {
		subscribeConnection();
		int nRet = 0;
		try {
			// Any exception from the upload is printed, and the method then returns 0 instead of
			// an HTTP status.
			HttpResponse response = m_httpClientTool.executePostXMLFile("/setContentXML/", xmlFilePath, new BasicHeader("File_Name", caseFilename));
			nRet = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		unSubscribeConnection(false);
		return nRet;
	}

	public InputStream getXMLFileAsStream(String caseFilename) {
		subscribeConnection();
		InputStream inputStream = null;
		// A 200 reply hands the open entity stream to the caller, who must read and close it. Any
		// other status, a null entity or a read error returns null. The counter is decremented
		// before the caller reads.
		HttpResponse response = m_httpClientTool.executeGetFileAsStream("/getContentXML/", null, new BasicHeader("File_Name", caseFilename));
		int nRet = response.getStatusLine().getStatusCode();
		if (nRet == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					inputStream = entity.getContent();
				} catch (IllegalStateException e) {
					e.printStackTrace(System.out);
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
			} else {
				RxLogWriter.writeLogMsg("Error reading xml inputStream, entity of http response was null.");
			}
		}
		unSubscribeConnection(false);
		return inputStream;
	}

	@Deprecated
	public int setPatientName(String name, String filename) {
		subscribeConnection();
		HttpResponse response = m_httpClientTool.executePostString("/setPatientName/", name, new BasicHeader("File_Name", filename));

		int nRet = response.getStatusLine().getStatusCode();

		unSubscribeConnection(false);
		return nRet;
	}

	@Deprecated
	public int setCasePW(String pwc, String filename) {
		subscribeConnection();
		HttpResponse response = m_httpClientTool.executePostString("/setCasePW/", pwc, new BasicHeader("File_Name", filename));

		int nRet = response.getStatusLine().getStatusCode();

		unSubscribeConnection(false);
		return nRet;
	}

	public int deleteFile(String caseFileName) {
		subscribeConnection();
		// 404 is only the starting value; the reply status always overwrites it.
		int nRet = 404;

		HttpResponse response = m_httpClientTool.executePostCommand("/filedelete/", new BasicHeader("User_Name", this.m_Username), new BasicHeader("File_Name",
				caseFileName));
		nRet = response.getStatusLine().getStatusCode();

		unSubscribeConnection(false);
		return nRet;
	}

	public int testConnection() {
		subscribeConnection();
		// Same /test call as setAuthenticated, but it reuses the current client and changes no
		// login state.
		HttpResponse response = m_httpClientTool.executeGetString("/test");
		int nRet = response.getStatusLine().getStatusCode();

		unSubscribeConnection(false);
		return nRet;
	}

	@Deprecated
	public String getAccountSize() {
		subscribeConnection();
		HttpResponse httpResponse = m_httpClientTool.executeGetString("/getAccountSizeUsed/", new BasicHeader("User_Name", this.m_Username));
		String respStr = m_httpClientTool.getHeader(httpResponse, "Account_Size_Used");

		unSubscribeConnection(false);
		return respStr;
	}

	public String getKonakartId() {
		subscribeConnection();
		// Returns the header value as received, with no status check, so a failed reply can yield
		// null.
		HttpResponse httpResponse = m_httpClientTool.executeGetString("/getCurrentKKId/", new BasicHeader("User_Name", this.m_Username));
		String respStr = m_httpClientTool.getHeader(httpResponse, "Konakart_Id");

		unSubscribeConnection(false);
		return respStr;
	}

	public String getSendersKonakartId(String caseFileName) {
		subscribeConnection();
		HttpResponse httpResponse = m_httpClientTool.executeGetString("/getSendersKKId/", new BasicHeader("File_Name", caseFileName));
		String respStr = m_httpClientTool.getHeader(httpResponse, "Konakart_Id");

		unSubscribeConnection(false);
		return respStr;
	}

	public int setCurrentUsersPublicKey(String keyString) {
		subscribeConnection();
		HttpResponse response = m_httpClientTool.executePostString("/setPublicKey/", keyString, new BasicHeader("User_Name", this.m_Username));

		int nRet = response.getStatusLine().getStatusCode();

		unSubscribeConnection(false);
		return nRet;
	}

	public int setUsersPublicKey(String keyString, String username, String password) {
		subscribeConnection();
		// The password argument is not sent; the key is posted under the given user name through
		// the shared client.
		HttpResponse response = m_httpClientTool.executePostString("/setPublicKey/", keyString, new BasicHeader("User_Name", username));

		int nRet = response.getStatusLine().getStatusCode();

		unSubscribeConnection(false);
		return nRet;
	}

	public String getUsersPublicKey(String userName) {
		HttpResponse httpResponse = getUsersPublicKeyInResponse(userName);
		// An empty key is turned into null, so callers test a single absent case.
		String respStr = HttpClientTools.getHeader(httpResponse, "Public_Key");
		if (respStr != null && respStr.isEmpty()) {
            respStr = null;
        }
		return respStr;
	}

	public HttpResponse getUsersPublicKeyInResponse(String userName) {
		subscribeConnection();
		// Returns the raw response without checking its status; getUsersPublicKey reads the key
		// header from it.
		HttpResponse httpResponse = m_httpClientTool.executeGetString("/getPublicKey/", new BasicHeader("User_Name", userName));
		unSubscribeConnection(false);
		return httpResponse;

	}

	public int sendEmail(String receiverAddress, String subject, String message, String senderAddress, String fileName) {
		subscribeConnection();
		// Sends email to a specific address
		HttpResponse response = m_httpClientTool.executePostString("/sendCaseIDEmail/", message, 
				new BasicHeader("Receiver_Email", receiverAddress), 
				new BasicHeader("Message_Subject", subject), 
				new BasicHeader("Sender_Email", senderAddress), 
				new BasicHeader("File_Name", fileName));

		// The message goes in the body; subject, sender, receiver and file name go in headers.
		// Returns the HTTP status.
		int nRet = response.getStatusLine().getStatusCode();

		unSubscribeConnection(false);
		return nRet;
	}

	public CloudAccountInfo getCloudAccountInformation(String receiverEmail) {
		subscribeConnection();
		
		CloudAccountInfo cAccInfo = null;
		// A null receiver becomes empty. The empty value is sent as Receiver_Email and makes the
		// result describe the logged-in user instead.
		if (receiverEmail == null) {
            receiverEmail = "";
        }
		HttpResponse response = m_httpClientTool.executeGetString("/getCloudAccountInfo/", 
				new BasicHeader("Receiver_Email", receiverEmail),
				new BasicHeader("User_Name", this.m_Username));

		int nRet = response.getStatusLine().getStatusCode();
		if (nRet == 200) {
			if(!receiverEmail.isEmpty() ) {
				cAccInfo = new CloudAccountInfo(receiverEmail, 0,0,0);
			}else {
				cAccInfo = new CloudAccountInfo(this.m_Username, 0,0,0);
			}
			// Sizes and order status are read as int headers; on a non-200 reply the method
			// returns null.
			cAccInfo.setOrderStatus(m_httpClientTool.getIntHeader(response, "Order_Status"));
			cAccInfo.setMaxSpaceBytes(m_httpClientTool.getIntHeader(response, "Account_Size"));
			cAccInfo.setUsedSpaceBytes(m_httpClientTool.getIntHeader(response, "Account_Size_Used"));
		} else{
			RxLogWriter.writeLogMsg("'getCloudAccountInformation()' was not able to connect to Cloud server. Status " + nRet);
		}

		unSubscribeConnection(false);
		return cAccInfo;
	}
	public String getNewCloudCaseId() {
		subscribeConnection();
		// Returns an empty string, not null, when the server does not answer 200.
		String newCaseId = "";
		HttpResponse response = m_httpClientTool.executeGetString("/getUniqueCaseIdentifier/", 
				new BasicHeader("User_Name", this.m_Username));

		int nRet = response.getStatusLine().getStatusCode();
		if (nRet == 200) {
			newCaseId = m_httpClientTool.getHeader(response,"Case_Id");
		} else{
			RxLogWriter.writeLogMsg("'getNewCloudCaseId()' was not able to connect to Cloud server. Status " + nRet);
		}

		unSubscribeConnection(false);
		return newCaseId;
	}

	public CloudCaseParams getCloudCaseParams(String receiverEmail) {
		subscribeConnection();
		
		// On failure the default-constructed params are returned, so callers see no error beyond
		// the log entry.
		CloudCaseParams encAndZipParams = new CloudCaseParams();
		HttpResponse response = m_httpClientTool.executeGetString("/inquireCaseParamsOnCaseCreation/", 
				new BasicHeader("Receiver_Email", receiverEmail));

		int nRet = response.getStatusLine().getStatusCode();
		if (nRet == 200 ) {
			encAndZipParams.setEncryptionMethod( m_httpClientTool.getIntHeader(response, "Case_Handling_Number"));
		} else{
			RxLogWriter.writeLogMsg("'getCloudCaseParams()' was not able to get enc params from Cloud server. Status " + nRet);
		}

		unSubscribeConnection(false);
		return encAndZipParams;		
	}
	
	
	public List<CloudContact> getContactList(){
		subscribeConnection();
		// Starts as an empty list, so a non-200 reply yields an empty list rather than null.
		List<CloudContact> cloudContacts = new ArrayList<>();
		HttpResponse response = m_httpClientTool.executeGetFileAsStream("/getContactsList/",null);
		int nRet = response.getStatusLine().getStatusCode();
		if (nRet == 200 ) {
			cloudContacts = parseContactsFromXml(response);
		}
		unSubscribeConnection(false);
		return cloudContacts;
	}
	
	public List<CloudContact> searchContacts( String firstName,  String lastName, String sendAddress, String company, String city){
		subscribeConnection();
		List<CloudContact> cloudContacts = new ArrayList<>();
		// Null search criteria are sent as empty header values through validateNotNull.
		HttpResponse response = m_httpClientTool.executeGetFileAsStream("/searchContacts/", null, 
				new BasicHeader("First_Name",validateNotNull(firstName)),
				new BasicHeader("Last_Name",validateNotNull( lastName)),
				new BasicHeader("Contact_Email", validateNotNull(sendAddress)), 
				new BasicHeader("Company",validateNotNull( company)),
				new BasicHeader("City", validateNotNull( city)));
		int nRet = response.getStatusLine().getStatusCode();
		if (nRet == 200 ) {
			cloudContacts = parseContactsFromXml(response);
		}
		unSubscribeConnection(false);
		return cloudContacts;
	}
	
	private List<CloudContact> parseContactsFromXml(HttpResponse response) {
		List<CloudContact> cloudContacts = new ArrayList<>();
		//Parse response
		InputStream inputStream = null;
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				inputStream = entity.getContent();
			} else {
				RxLogWriter.writeLogMsg("Error reading xml inputStream, entity of http response was null.");
			}
		} catch (IllegalStateException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
		// Unlike the case-list parser, a null stream skips parsing entirely and returns the empty
		// list.
		if (inputStream != null) {
			try {
				Serializer persister = new Persister();
				CloudContactContainer contactContainer = new CloudContactContainer();
				contactContainer = persister.read(CloudContactContainer.class, inputStream, false);
				// If the read throws, cloudContacts keeps the empty list created above.
				cloudContacts = contactContainer.getCloudContacts();


			} catch (Exception ex) {
				System.out.println("Failed to handle xml inputStream or serializer");
				ex.printStackTrace(System.out);
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception exfl) {
					RxLogWriter.writeLogMsg("Error closing inputstream.");
					exfl.printStackTrace(System.out);
				}
			}
		} else {
			RxLogWriter.writeLogMsg("(DEBUG)getSentCasesXmlInputStream: InputStream of http response was null.");
		}
		return cloudContacts;
	}
	
	public void setOrUpdateContact( String name, String sendAddress, String company, String city, int status){

		subscribeConnection();
		// The reply is ignored, so callers get no sign of success or failure; the name parameter
		// travels in the User_Name header.
		@SuppressWarnings("unused")
		HttpResponse response = m_httpClientTool.executePostCommand("/setOrUpdateContact/",					
				new BasicHeader("User_Name",validateNotNull( name)),
				new BasicHeader("Contact_Email", validateNotNull(sendAddress)), 
				new BasicHeader("Company",validateNotNull( company)),
				new BasicHeader("City", validateNotNull( city)),
				new BasicHeader("Status", Integer.toString(status)));
		unSubscribeConnection(false);
	}

	private String validateNotNull(String string) {
		// Maps null to an empty string, so every header carries a non-null value.
		return string == null? "" : string;
	}

	private static boolean isInExtractFolder(String filename) {
		// Null or empty names are refused before any file-system check.
		if (filename == null || filename.isEmpty()) {
			return false;
		}
		String base = CloudTools.getExtractFolder();
		if (base == null) {
			base = "";
		}
		try {
			// Appending "x" and taking the parent yields the folder itself. For example, with base
			// "/data/extract/", "/data/extract/x" has the parent "/data/extract".
			File baseDir = new File(base + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
			File target = new File(base + filename).getCanonicalFile();
			// Path.startsWith compares whole name elements, so "/data/extract2/f" does not match
			// "/data/extract". "../f" canonicalises to "/data/f" and fails. A name that resolves
			// to the folder itself, such as ".", is also refused.
			return !target.equals(baseDir) && target.toPath().startsWith(baseDir.toPath());
		} catch (IOException e) {
			// A canonicalisation failure counts as being outside the folder.
			return false;
		}
	}

	/**********************************************************************************
	 * 
	 * Task progress monitoring
	 * 
	 *********************************************************************************/

    public void addTask(TaskProg task) {
        // Subscribes to the task, so its progress changes reach propertyChange; propertyChange
        // unsubscribes once progress reaches 100.
        task.addPropertyChangeListener(this);
    }

    public HashMap getProgressMap() {
        // Keys are file names and values are the last progress below 100; the map itself is
        // returned, not a copy.
        return m_ProgressMap;
    }

    /**
     * Invoked when task's progress property changes.
     * @param evt Event
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Only "progress" events are handled; other property changes are ignored.
        if ("progress" == evt.getPropertyName()) {
        	int progress = (Integer) evt.getNewValue();
        	System.out.println("PROGRESS " + progress);
            TaskProg task = (TaskProg)evt.getSource();
            String filename = task.getFileName();
            String.format("Completed %d%%.\n", progress);

            // At 100 the task is unsubscribed and its entry removed before event type 2 is fired.
            // Any other value updates the map and fires type 1; for example, 40 stores filename to
            // 40 and fires 1.
            if( progress == 100 ) {
                task.removePropertyChangeListener(this);
                this.m_ProgressMap.remove(filename);
                this.fireCloudChangeEvent(2);
            }
            else {
                this.m_ProgressMap.put(filename, (Integer)evt.getNewValue());
                this.fireCloudChangeEvent(1);

            }
        }
    }


    /**********************************************************************************
     * 
     * CloudChangeListener implementation
     * 
     *********************************************************************************/
    public void addCloudChangeListener(CloudChangeListener ccl) {
        boolean flag = false;
        // The listener array interleaves class objects and instances. Scanning all of it with
        // equals finds an existing registration, so the same listener is not added a second time.
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(ccl)) {
                flag = true;
                System.out.println("CloudServices:CloudChangeListener:already a listener:" + ccl.getClass().getName());
                break;
            }
        }
        if (!flag) {
            m_EventListeners.add(CloudChangeListener.class, ccl);
        }
    }

    public void removeCloudChangeListener(CloudChangeListener ccl) {
        // Removing a listener that was never added leaves the list unchanged.
        m_EventListeners.remove(CloudChangeListener.class, ccl);
    }

    protected void fireCloudChangeEvent(int type) {
        try {
            // Walks the class/instance pairs from last to first and calls only the
            // CloudChangeListener entries. Any Throwable from building the event or from a
            // listener is printed and not passed to the caller.
            CloudChangeEvent changeEvent = new CloudChangeEvent(this, type);
            Object[] listeners = m_EventListeners.getListenerList();
            // Each listener occupies two elements - the first is the listener class and the second
            // is the listener instance
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == null) {
                    continue;
                }
                if (listeners[i] == CloudChangeListener.class) {
                    ((CloudChangeListener) listeners[i + 1]).cloudChangeActionPerformed(changeEvent);
                }
            }
        }
        catch(Throwable e) {
            e.printStackTrace(System.out);
        }
    }
}
