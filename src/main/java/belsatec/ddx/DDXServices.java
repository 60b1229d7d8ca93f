package belsatec.ddx;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.http.HttpResponse;

import ralradex.tools.DDXDentalTools;
import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

/**
 * Builds signed requests to the DDX service and opens browser pages for it. Each call creates its
 * own DDXDentalTools and returns the HTTP status code.
 */
public class DDXServices implements IDDXServices, PropertyChangeListener {
	
	public static int EXPORT_STOPPED	= 0;
	public static int EXPORT_CANCELLED	= 1;
	public static int EXPORT_STARTED	= 2;
	
	protected EventListenerList m_EventListeners = new EventListenerList();

	private String	m_hostName			= "www.ddxdental.com";
	private String	m_proxyAddress		= "";
	/**
	 * Narrowed to short when stored, so ports above 32767 wrap negative. For example, 40000
	 * becomes -25536.
	 */
	private short	m_proxyPort			= 0;
	private String	m_appKey;
	private String	m_prvKey;
	
	private String m_fullPathExportName = "";
	private int m_nStatus = EXPORT_STOPPED;

	public DDXServices(
		String hostName, 
		String appKey, 
		String prvKey, 
		String proxyName, 
		int proxyPort) 
	{
		// Only the host and proxy are logged; the keys are not.
		RxLogWriter.writeLogMsg(
			"DDX using server " + hostName +"; ProxyName: "+proxyName+"; Proxy Port: "+proxyPort, true
		);
		
		m_hostName = hostName;
		m_proxyAddress = proxyName;
		m_proxyPort = (short)proxyPort;
		m_appKey = appKey;
		m_prvKey = prvKey;
	}
	
	/**
	 * Method for using the JFC Desktop class to launch the users default web
	 * browser, specifying some URL string. Used for viewing files via URLs
	 * provided by DDXDental.
	 * 
	 * @param filePath
	 * @return success - True if opened a web browser, false otherwise. Note:
	 *         this does not mean the page opened successfully, just that an
	 *         instance of a browser was opened.
	 */
	public boolean openFileWithWB(String filePath) {
		// DesktopWrapper.browse catches exceptions itself, so this returns false only when an
		// Error escapes.
		boolean success = false;
		try {
			DesktopWrapper dw = new DesktopWrapper();
			dw.browse(filePath);
			success = true;
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			success = false;
		}
		return success;
	}
	
	
	/**
	 * New web case. Opens the users web browser to set up a new case for DDXSolutions.
	 * 
	 * @param caseToken
	 *            - Registered DDXSolutions user's token.
	 * @param data
	 *            - Map of the information to send to DDXSolutions; case
	 *            information.
	 * @return True if web page opened, false for failure. Note: does not ensure
	 *         success of the URL call or API call, just that browser was
	 *         opened.
	 */
	public boolean setCaseNewWB(String caseToken, Map<String, String> data){
		/* Build the variables using the map of request keys and values, and the
		 * case token.
		 */
		String request = "";
		// Each value is URL-encoded as UTF-8; keys are not encoded. The token goes last and
		// unencoded. For example, {a:"x y"} with token T gives "a=x+y&token=T".
		List<String> reqKeys = new ArrayList<String>(data.keySet());
		for (String key : reqKeys) {
			String value = data.get(key);
			String valueEnc = value;
			try {
				valueEnc = URLEncoder.encode(value,"UTF-8");
			} catch (UnsupportedEncodingException ex) {
				// UTF-8 is always supported; keep the raw value
			}
			request += key + "="+valueEnc+"&";
        }
		request += "token=" + caseToken;
		
		String servicePath	= "/practice_portal/";
		String method		= "case_new";
		String urlString	= "https://"+m_hostName+servicePath+method+"?"+request;
		
		boolean success = false;
        try {
			DesktopWrapper dw = new DesktopWrapper();
			dw.browse(urlString);
			success = true;
		} 
        catch (Throwable t) {
			t.printStackTrace(System.out);
			success = false;
		}
        return success;
	}
	
	/**
	 * Translates case token into a case ID, practice ID, and lab ID.
	 * 
	 * @param token
	 *            - The case token to validate and get values of.
	 * @param fileNameXML
	 *            - The file to write the XML response to.
	 * 
	 * @return status_code - A status or error code value returned from DDXCloud
	 *         as HTTP header. Code 200 if validated and all values
	 *         returned, otherwise an error code.
	 */
	public int getCaseTokenTranslate(String token, String fileNameXML) {
		// The same signing parameters are built in every service call. The timestamp and nonce are
		// fresh on each request.
		DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath	= "/service/practice_portal/";
		String method		= "case_token_translate";

		Map<String, String> m = new HashMap<String, String>();
		m.put("ddx_app_key",ddxTool.getAppKey());
		m.put("ddx_signature_method","MD5");
		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put("ddx_timestamp",nowAsString);
		String nonce = ddxTool.getNonce();
		m.put("ddx_nonce",nonce);
		m.put("ddx_version","1.0");
		m.put("format","XML");
		m.put("token",token);
		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);
		
		// The status line is read directly, so this method relies on executeGetXMLFile returning a
		// response.
		return response.getStatusLine().getStatusCode();
	}
	
	/**
	 * Download a file for a case specified by the case ID and filename.
	 * 
	 * @param labID
	 * 			- The lab ID for the lab who owns the case.
	 * @param caseID
	 *            - The case ID.
	 * @param practiceID
	 * 			- Id of the practice that is the originator for the case.
	 * @param fileNameImport
	 *            - The source filename (i.e. the file name on DDXCloud).
	 * @param fileNameOut
	 *            - The filename/path to write to locally.
	 * @param listener
	 * 			 - The listener to track progress for the method.
	 * @return status_code - A status or error code value returned from DDXCloud
	 *         as HTTP header. Code 200 if validated and all values
	 *         returned, otherwise an error code.
	 */
	public int getFileGet(String labID, String caseID, String practiceID, String fileNameImport, String fileNameOut, ICloudProgressCounter listener) {
		// lab-specific host: lab ID replaces the leading "www" of the host name
		String hostName = labID + m_hostName.substring(3);
		
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath	= "/service/cases/";
		String method		= "case_file_get";

		Map<String, String> m = new HashMap<String, String>();
		m.put("ddx_app_key",ddxTool.getAppKey());
		m.put("ddx_signature_method","MD5");
		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put("ddx_timestamp",nowAsString);
		String nonce = ddxTool.getNonce();
		m.put("ddx_nonce",nonce);
		m.put("ddx_version","1.0");
		m.put("id",caseID);
		m.put("practice_id", practiceID);
		m.put("src",fileNameImport);
		m.put("var","full_inline");
		HttpResponse response = ddxTool.executeGetFile(servicePath, m, method, fileNameOut, listener);

		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Gets case details for the given case of a particular lab.
	 * 
	 * @param labID
	 * 			- The lab ID to get the case details XML from.
	 * @param caseID
	 *            - the case ID to get the details XML  for.
	 * @param practiceID
	 * 			  - The practice ID to get the case details XML from.
	 * @param fileNameXML
	 * @return statusCode - A status or error code value returned from DDXCloud
	 *         as HTTP header. Code 200 if validated and all values
	 *         returned, otherwise an error code.
	 */
	public int getCaseGet(String labID, String caseID, String practiceID, String fileNameXML) {
		String hostName = labID + m_hostName.substring(3);
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath	= "/service/cases/";
		String method		= "case_get";

		Map<String, String> m = new HashMap<String, String>();
		m.put("ddx_app_key",ddxTool.getAppKey());
		m.put("ddx_signature_method","MD5");
		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put("ddx_timestamp",nowAsString);
		String nonce = ddxTool.getNonce();
		m.put("ddx_nonce",nonce);
		m.put("ddx_version","1.0");
		m.put("format","XML");
		m.put("id",caseID);
		m.put("practice_id", practiceID);
		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);

		return response.getStatusLine().getStatusCode();
	}
	
	/**
	 * Replace a file for a case specified by the case ID, path and file name including extension.
	 * @param labID
	 * 			- The lab ID for the lab who owns the case.
	 * @param caseID
	 *            - The case ID.
	 * @param practiceID
	 * 			- Id of the practice that is the originator for the case.
	 * @param fileNameWithPath
	 *            - The filename/path of the file to upload including path.
	 * @param responseFileName
	 *            - The destination filename (i.e. the file name to write to on
	 *            DDXCloud).
	 * @param sender
	 * 			 - The listener to track progress for the method.
	 * @return status_code - A status or error code value returned from DDXCloud
	 *         as HTTP header. Code 200 if validated and all values
	 *         returned, otherwise an error code.
	 */
	public int setCaseFileReplaceExt(String labID, String caseID, String practiceID, String fileNameWithPath, String mimeType, String responseFileName, ICloudProgressCounter sender) {
		// Same lab-host rule as getFileGet.
		String hostName = labID + m_hostName.substring(3);
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath	= "/service/cases/";
		String method		= "case_file_replace";

		Map<String, String> m = new HashMap<String, String>();
		m.put("ddx_app_key",ddxTool.getAppKey());
		m.put("ddx_signature_method","MD5");
		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put("ddx_timestamp",nowAsString);
		String nonce = ddxTool.getNonce();
		m.put("ddx_nonce",nonce);
		m.put("ddx_version","1.0");
		m.put("format","XML");
		m.put("id",caseID);
		m.put("practice_id", practiceID);
		// Uploads the local file under responseFileName and reports progress to sender.
		HttpResponse response = ddxTool.executePostFileExt(servicePath, m, method, fileNameWithPath, mimeType, responseFileName, sender);

		return response.getStatusLine().getStatusCode();
	}

	public void addTask(TaskProgDDX task) {
		 task.addPropertyChangeListener(this);
	}
	
	/**
	 * Invoked when task's progress property changes.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// The property name is compared by reference, not with equals.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			System.out.println("PROGRESS "+progress);
			TaskProgDDX task = (TaskProgDDX) evt.getSource();
			String message = String.format("Completed %d%%.\n", progress);
			System.out.println("(DEBUG) (DDXServices) propertyChange: "+message);
			
			// At 100 the service detaches itself, so the finished task holds no reference back to
			// it.
			if (progress == 100) {
				task.removePropertyChangeListener(this);
			}
		}
	}
	
	/**
	 * Asks for the account list as XML and writes it to fileName. setAccounts in Cases relies on
	 * this list to resolve lab names.
	 */
	public int getAccounts(String fileName) {
		DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath	= "/service/practice_portal/";
		String method		= "accounts_get";

		Map<String, String> m = new HashMap<String, String>();
		m.put("ddx_app_key",ddxTool.getAppKey());
		m.put("ddx_signature_method","MD5");
		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put("ddx_timestamp",nowAsString);
		String nonce = ddxTool.getNonce();
		m.put("ddx_nonce",nonce);
		m.put("ddx_version","1.0");
		m.put("format","XML");
		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileName);
		
		return response.getStatusLine().getStatusCode();
	}
	
	/*******************************************************************
	 * DDX event methods *
	 * **********************************/
	public void addDDXChangeListener(DDXChangeListener ccl) {
		// Same duplicate check as in Cases: it scans class and listener pairs with equals.
		Object[] listeners = m_EventListeners.getListenerList();

		// look if this client is already listening to changes
		for (Object o : listeners) {
			if ( o.equals(ccl) ) {
				System.out.println("DDXServices:DDXChangeListener:already a listener:" + ccl.getClass().getName());
				return;
			}
		}
		
		// add the listener
		m_EventListeners.add(DDXChangeListener.class, ccl);
	}
	public void removeDDXChangeListener(DDXChangeListener ccl) {
		m_EventListeners.remove(DDXChangeListener.class, ccl);
	}
	
	public String getExportFolderName() {
		return DDXTools.getDDXExportFolder();
	}
	
	public boolean setExportFileName(String path) {
		m_fullPathExportName = path;
		return true;
	}
	
	public String getExportFileName() {
		return m_fullPathExportName;
	}
	
	public void setExportStatusFlag(int nStatus) {
		m_nStatus = nStatus;
	}
	
	public int getExportStatusFlag() {
		return m_nStatus;
	}
	
	/**
	 * Inner class for wrapping the JFC Desktop class.
	 *
	 */
	public class DesktopWrapper {
		
		public DesktopWrapper() throws Error {
		}

		/**
		 * Exceptions from URL parsing or Desktop are caught and logged here and are not rethrown
		 * to the caller.
		 */
		public void browse(String URLStr) {
			try {
				URL myUrl = new URL(URLStr);
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(myUrl.toURI());
			} catch (Exception e) {
				e.printStackTrace();
				RxLogWriter.writeLogMsg("DesktopWrapper:browse() - Failed to open browser: " + e.getMessage());
			}
		}
	}
}
