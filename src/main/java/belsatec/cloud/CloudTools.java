package belsatec.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudEncryptAndZip;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.TxtEncrypter;
import ralradex.tools.zip4jWrapper;

public class CloudTools {
	private static final String passwE ="CLOUD_USER_PASSWORD_KEY_PLACEHOLDER";
	public static final String UNREADABLE_STRING = "***";
	
	/** Assemble files into package
	 * 
	 * @param caseId
	 * @param zipFilePath
	 * @param includeViewer
	 * @param sendAsViewerImage
	 * @param password
	 * @param is2DCase
	 * @param encParams
	 * @return
	 */
	public static boolean createZipFile(String caseId, String zipFilePath, boolean includeViewer, boolean sendAsViewerImage, String password, boolean is2DCase, CloudCaseParams encParams) {
		
		// The same encMethod >= 3 threshold selects the library in extractZipFile and the
		// encrypt/decrypt methods. A package must be read with the encParams it was written with.
		int encMethod = encParams.getEncryptionMethod();
		if (encMethod >= 3)
			return createZipFile_chilkatLib(caseId, zipFilePath, includeViewer, sendAsViewerImage, password, is2DCase);
		else
			return createZipFile_lingala (caseId, zipFilePath, includeViewer, sendAsViewerImage, password, is2DCase);
	}
	
	/**
	 * Assemble files into package (using lingala zip-library)
	 * 
	 * @param caseId
	 * @param zipFilePath
	 * @param includeViewer
	 * @param sendAsViewerImage
	 * @param password
	 * @param is2DCase
	 * @return
	 */
	private static boolean createZipFile_lingala (String caseId, String zipFilePath, boolean includeViewer, boolean sendAsViewerImage, String password, boolean is2DCase) {
		boolean bResult = true;
		String folder = CloudTools.getZipAssemblyFolder() + caseId;

		zip4jWrapper zipWrap = null;
		try {
			boolean deleteFile = true;
			zipWrap = new zip4jWrapper(zipFilePath, deleteFile); // remove zip file (overwriting) if it exists
			// A null password produces an unencrypted zip.
			if (password != null) {
				zipWrap.enableEncryption(true);
				zipWrap.setEncryptionMethod(99);
				zipWrap.setEncryptionAESKeyStregth(3);
				zipWrap.setEncryptionPassword(password);
			}
		} catch (Exception exxZip) {
			return false;
		}
		
		if (includeViewer) {// all files
			if (!zipWrap.addFolder(folder)) {
				System.out.println("Failed to add folder " + folder + " to zip file");
				return false;
			}
		} else {// images only

			// add every file of images folder

			File imagesFolder = new File(folder + FileTools.getFileSeparator() + "images");
			// Target for the rename below. It makes the zip hold a folder named after the case.
			// renameTo fails if that folder already exists, and the method then returns false.
			File caseFolder = new File(folder + FileTools.getFileSeparator() + caseId);
						
			// create zip file
			File[] files = imagesFolder.listFiles();
			// listFiles returns null if the images folder is missing or unreadable. That is the
			// only failure path here. An empty folder still yields a zip holding just the XML
			// file.
			if (files != null) {
				int progPart = 100 / (files.length +1);
				if (zipWrap != null) {
					if (sendAsViewerImage) {
						boolean success = imagesFolder.renameTo(caseFolder);
						if (!success)
							return false;
						if (!zipWrap.addFolder(caseFolder.getPath())) {
							System.out.println("Failed to add folder " + caseFolder.getPath() + " to zip file");
							return false;
						}
					} else {// separate files
						// Per-file failures are only logged. The package is still built, and the
						// method still returns true.
						for (int i = 0; i < files.length; i++) {
							File f = files[i];
							try {
								if (!zipWrap.addFile(f)) {
									RxLogWriter.writeLogMsg("Failed to add image " + f.getName() + " to case file!", true);
								}
							} catch (Exception exp) {
								RxLogWriter.writeLogMsg("Exception occurred while adding image " + f.getName() + " to case file");
							}
						}

						// create xml-file in zip packet
						File zipFile = new File(zipFilePath);
						// The XML file must already be staged in the assembly folder under the
						// zip's name with ".xml". Example: "abc.zip" -> "abc.xml".
						File xmlFile = new File(createXMLPathName(zipFile.getName(), false));
						if (!zipWrap.addFile(xmlFile)) {
							// todo error handling?
						}
					}
				}
				// remove source files
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (!f.delete())
						RxLogWriter.writeLogMsg("Could not remove content file", true);
				}
			} else {
				RxLogWriter.writeLogMsg("FAILURE: Case file not created.", true);
				RxLogWriter.writeLogMsg("because no files for the package!", true);
				bResult = false;
			}
		}
		return bResult;
	}
	
	/**
	 * Assemble files into package (using chilkat zip-library)
	 * 
	 * @param caseId
	 * @param zipFilePath
	 * @param includeViewer
	 * @param sendAsViewerImage
	 * @param casePwd
	 * @param is2DCase
	 * @return
	 */
	private static boolean createZipFile_chilkatLib(String caseId, String zipFilePath, boolean includeViewer, boolean sendAsViewerImage, String casePwd, boolean is2DCase) {
		boolean success = true;
		String folder = CloudTools.getZipAssemblyFolder() + caseId;

		final CloudEncryptAndZip cloudZip = new CloudEncryptAndZip();
		
		if (includeViewer) {// all files
			if (!cloudZip.zipFolderAtOnce(folder, zipFilePath, casePwd)) {
				System.out.println("Failed to add folder " + folder + " to zip file");
				success = false; 
			}
		} else {
			File imagesFolder = new File(folder + FileTools.getFileSeparator() + "images");
			File caseFolder = new File(folder + FileTools.getFileSeparator() + caseId);
			// create zip file
			File[] files = imagesFolder.listFiles();
			if (files != null) {
				int progPart = 100 / (files.length +1);
				if (sendAsViewerImage) {
					boolean doRename = imagesFolder.renameTo(caseFolder);
					if (!doRename) {
						return false;
					}
					if (!cloudZip.zipFolderAtOnce(caseFolder.getPath(), zipFilePath, casePwd)) {
						System.out.println("Failed to add folder " + caseFolder.getPath() + " to zip file");
						return false;
					}
				} else {// separate files
					// Files are added between initZipPacket and finalizeZipPacket. The XML must be
					// added before finalizeZipPacket.
					cloudZip.initZipPacket(zipFilePath, casePwd);
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						try {
							if (!cloudZip.addFileToZip(f.getPath())) {
								RxLogWriter.writeLogMsg("Failed to add image " + f.getName() + " to case file!", true);
							}
						} catch (Exception exp) {
							RxLogWriter.writeLogMsg("Exception occurred while adding image " + f.getName() + " to case file");
						}
					}

					// create xml-file in zip packet
					File zipFile = new File(zipFilePath);
					File xmlFile = new File(createXMLPathName(zipFile.getName(), false));
					if (!cloudZip.addFileToZip(xmlFile.getPath())) {
						// todo error handling?
					}
					cloudZip.finalizeZipPacket();
				}
				// remove source files
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (!f.delete())
						RxLogWriter.writeLogMsg("Could not remove content file", true);
				}
			} else {
				RxLogWriter.writeLogMsg("FAILURE: Case file not created.", true);
				RxLogWriter.writeLogMsg("because no files for the package!", true);
				success = false;
			}
		}
		return success;
	}
	
	
	/**
	 * Zip method for uncrypted zip
	 * @param zipFilePath
	 * @param caseFolder
	 * @return
	 */
	public static boolean createUncryptedZip(String zipFilePath, File caseFolder) {
		boolean success = false;
		zip4jWrapper zipWrap = null;
		try {
			boolean deleteFile = true;
			zipWrap = new zip4jWrapper(zipFilePath, deleteFile); // remove zip file (overwriting) if it exists
			// An exception from the constructor returns false before any folder is added.
			zipWrap.enableEncryption(false);
			zipWrap.setEncryptionMethod(-1);
			success = true;
		} catch (Exception exxZip) {
			return false;
		}
		
		if (!zipWrap.addFolder(caseFolder.getPath())) {
			System.out.println("Failed to add folder " + caseFolder.getPath() + " to zip file");
			success = false; 
		}
			
		return success;
	}
	
	
	/**
	 * Extraction of zip package. Selects zip library (chilkat for encMethod >= 3, otherwise lingala).
	 * 
	 * @param zipFileName
	 * @param casePwd
	 * @param encParams
	 * @return
	 */
	public static boolean extractZipFile(String zipFileName, String casePwd, CloudCaseParams encParams) {
		int encMethod = encParams.getEncryptionMethod();
		if (encMethod >= 3)
			return extractEncryptedZipFile_chilkatLib(zipFileName, casePwd);
		else
			return extractZipFile_lingala(zipFileName, casePwd);
	}
	
	
	/**
	 * Zip extraction method using lingala library
	 * 
	 * @param zipFileName
	 * @param casePwd
	 * @return
	 */
	@SuppressWarnings("static-access")
	private static boolean extractZipFile_lingala(String zipFileName, String casePwd)
	{
		boolean success = false;
		
		String strExtractFolder = getExtractFolder();		
		final File cloudCaseF = new File(strExtractFolder + zipFileName);
		
		if (!cloudCaseF.exists()) {
			return success;
		}
		
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(cloudCaseF.getAbsolutePath());
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(casePwd);
			}
			RxLogWriter.writeLogMsg("Cloud: Extracting zip file (method L) " + cloudCaseF.getAbsolutePath());
			// Every entry is checked before extractAll, so nothing is written if any entry
			// resolves outside the extract folder.
			for (Object header : zipFile.getFileHeaders()) {
				String entryName = ((FileHeader) header).getFileName();
				if (!isInsideFolder(strExtractFolder, entryName)) {
					throw new IOException("Zip entry outside of extract folder: " + entryName);
				}
			}
			zipFile.extractAll(strExtractFolder);
			success = true;
			
			// The zip file is deleted only after a successful extraction, so a failed one can be
			// retried.
			if (success) {
				RxLogWriter.writeLogMsg("Cloud: Deleting zip file.");
				cloudCaseF.delete();
			}
		} catch (Exception z) {
			z.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Cloud: Extracting failed: " + z.getMessage());
		}
		
		return success;
	}
	
	
	/**
	 * Canonical paths resolve ".." and symlinks, so an entry like "../x" resolves outside the base
	 * and is rejected. The base gets a trailing separator so that a sibling such as "/tmp2/x" is
	 * not accepted for base "/tmp".
	 */
	private static boolean isInsideFolder(String folder, String entryName) throws IOException {
		String basePath = new File(folder).getCanonicalPath();
		// folder and entryName are joined without a separator, in the same way getExtractFolder()
		// + zipFileName is built elsewhere in this class.
		String entryPath = new File(folder + entryName).getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return entryPath.equals(basePath) || entryPath.startsWith(basePrefix);
	}
	
	
	/**
	 * Zip extraction method using chilkat library
	 * 
	 * @param zipFileName
	 * @param casePwd
	 * @return
	 */
	private static boolean extractEncryptedZipFile_chilkatLib(String zipFileName, String casePwd) {
		boolean success = false;
		
		String strExtractFolder = getExtractFolder();		
		File cloudCaseF = new File(strExtractFolder + zipFileName);
		if (!cloudCaseF.exists())
			return success;
		
		try {
			final CloudEncryptAndZip cloudZip = new CloudEncryptAndZip();
			RxLogWriter.writeLogMsg("Cloud: Extracting zip file (method C) " + cloudCaseF.getAbsolutePath());
			success = cloudZip.extractZip(cloudCaseF.getPath(), strExtractFolder, casePwd);
			if (!success) {
				RxLogWriter.writeLogMsg("ERROR: Cloud Zip file extraction failed");
			} else {
				RxLogWriter.writeLogMsg("Cloud: Deleting zip file.");
				cloudCaseF.delete();
			}
		} catch (Exception z) {
			z.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("ERROR: Cloud Zip file extraction failed: " + z.getMessage());
		}
		
		return success;
	}
	
	
	/** Creates a unique password for each file.
	 * 
	 * @return
	 */
	public static String createUniqueCasePassword(String prvKeyOfSender, String filename, int encMethod) {
        
		String prvKeyPart = "";
		// The key part is used only for keys longer than 106 chars; otherwise the seed is just the
		// first 32 chars of filename.
		if (prvKeyOfSender.length() > 106)
			prvKeyPart = prvKeyOfSender.substring(75, 106); // 31 chars
		// Precondition: filename must have at least 32 chars. This line is outside the try, so a
		// shorter name throws StringIndexOutOfBoundsException to the caller.
		String caseIdPart =filename.substring(0, 32); // 32 chars
		String pwseed = prvKeyPart + caseIdPart;
		String pwd = null;
		
		try {
			String caseIdSaltPart = "";
			// Salt is taken from the tail, skipping the last 4 chars. For a 44-char name this is
			// substring(32, 40).
			if (filename.length() > 12) {
				int endIndex = filename.length();
				caseIdSaltPart =filename.substring(endIndex-12, endIndex-4); // 8 chars
			}
			TxtEncrypter encrypter = null;
			// The salt is passed only on the encMethod >= 3 branch, so a package's password can
			// only be rebuilt with the same encMethod.
			if (encMethod >= 3)
				encrypter = new TxtEncrypter(20, null, caseIdSaltPart);// salt usage only for chilkat
			else
				encrypter = new TxtEncrypter(20, null, null);
			if (encrypter != null) {
				pwd = encrypter.encrypt(pwseed);
				// Truncated to 63 chars, the limit encryptPassword enforces. If the result is
				// shorter, substring throws, the catch prints it, and the untruncated value is
				// returned.
				pwd = pwd.substring(0, 63);// max. length of password is 63 chars
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		
		return pwd;
	}
	
	
	
	/**determines if password is encrypted
	 * 
	 * @param fileType
	 * @return
	 */
	public static boolean casePasswordCrypted(int fileType) {
		// Only createFileType's +1000 increment marks an encrypted password. Exactly 1000 counts
		// as not encrypted.
		if (fileType > 1000)
			return true;
		else
			return false;
	}


	/** encrypts password for case package. Only 63 chars supported!
	 * 
	 * @param casePwd
	 * @param pubKeyOfReceiver
	 * @return
	 */
	public static String encryptPassword(String casePwd, String pubKeyOfReceiver) {
		String cyphertext = "";
				
        // 63 chars is the maximum. Longer input returns an empty string, not null, and callers
        // must check for that.
        if (casePwd.length() > 63) {
        	System.out.println("String length too long!");
        	return cyphertext;
        }
        try {
			byte[] pubKeyByte = TxtEncrypter.hexToByte(pubKeyOfReceiver);
	        TxtEncrypter encrypter = new TxtEncrypter(null, pubKeyByte); // second parameter makes encryption method to be asymmertric
	        cyphertext = encrypter.encrypt(casePwd);
		} catch (Exception ex) {
				ex.printStackTrace();
		}
        
        return cyphertext;
	}


	/** This method is in use for all methods (Chilkat or Lingala).
	 * 
	 * @param casePwdC
	 * @param prvKeyOfUser
	 * @return
	 */
	public static String decryptPassword (String casePwdC, String prvKeyOfUser) {

		String decyphertext = "";
		TxtEncrypter encrypter;
		try {
			byte[] prvKeyByte = TxtEncrypter.hexToByte(prvKeyOfUser);
			encrypter = new TxtEncrypter(prvKeyByte, null);
		    decyphertext = encrypter.decrypt(casePwdC);
		} catch (NullPointerException npe) {
			RxLogWriter.writeLogMsg("NullPointerException, possibly caused by unsupported encryption method or missing private key.");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returns an empty string when the key is missing or decryption fails.
		return decyphertext;
	}

	
	/** This method is in use for user data and XML-file. Method depending on encryption.
	 * 
	 * @param string
	 * @param casePwd
	 * @param encParams
	 * @return
	 */
	public static String encryptString (String string, String casePwd, CloudCaseParams encParams) {
		int encMethod = encParams.getEncryptionMethod();
		String encryptedStr = "";
		if (encMethod >= 3) {
			final CloudEncryptAndZip cryptAndZip = new CloudEncryptAndZip();
			encryptedStr = cryptAndZip.encryptString(string, casePwd);
		} else {
			TxtEncrypter encrypter = new TxtEncrypter(casePwd);
			encryptedStr = encrypter.encrypt(string);
		}
		return encryptedStr;
	}
	

	/** This method is in use for user data and XML-file. Method depending on encryption.
	 * 
	 * @param cryptedStr
	 * @param casePwd
	 * @param encParams
	 * @return
	 */
	public static String decryptString (String cryptedStr, String casePwd, CloudCaseParams encParams) {
		int encMethod = encParams.getEncryptionMethod();
		return decryptString (cryptedStr, casePwd, encMethod);
	}


	/** This method is in use for user data and XML-file. Method depending on encryption.
	 * 
	 * @param cryptedStr
	 * @param casePwd
	 * @param encMethod
	 * @return
	 */
	public static String decryptString (String cryptedStr, String casePwd, int encMethod) {
		String decryptedStr = "";
		if (encMethod >= 3) {
			new CloudEncryptAndZip();
			decryptedStr = CloudEncryptAndZip.decryptString(cryptedStr, casePwd);
		} else {
			TxtEncrypter encrypter = new TxtEncrypter(casePwd);
			decryptedStr = encrypter.decrypt(cryptedStr);
		}
		return decryptedStr;
	}
	
	
	/**
	 * encrypt a file
	 * 
	 * @param sourcePath
	 * @param resultPath
	 * @param casePwd
	 * @param encParams
	 * @return
	 */
	public static boolean encryptFile (String sourcePath, String resultPath, String casePwd, CloudCaseParams encParams) {
		
		int encMethod = encParams.getEncryptionMethod();
		boolean success = false;
		try {
			if (encMethod >= 3) {
				final CloudEncryptAndZip cryptAndZip = new CloudEncryptAndZip();
				cryptAndZip.encryptFile(new FileInputStream(sourcePath), new FileOutputStream(resultPath), casePwd);
			} else {
				TxtEncrypter encrypter = new TxtEncrypter(casePwd);
				encrypter.encrypt(new FileInputStream(sourcePath), new FileOutputStream(resultPath));
			}
			final File crypted = new File(resultPath);
			// The encrypt calls return nothing checked here. Success is judged only by a non-empty
			// result file.
			if ((crypted.exists()) && (crypted.length() > 0)) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return success;
	}
	
	
	/**
	 * decrypt a file
	 *  
	 * @param inputStream
	 * @param casePwd
	 * @param encParams
	 * @return
	 */
	public static byte[] decryptFile (InputStream inputStream, String casePwd, CloudCaseParams encParams) {
		int encMethod = encParams.getEncryptionMethod();
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		try {
			if (encMethod >= 3) {
				final CloudEncryptAndZip cryptAndZip = new CloudEncryptAndZip();
				cryptAndZip.decryptFile(inputStream, byteOut, casePwd);
			} else {
				TxtEncrypter encrypter = new TxtEncrypter(casePwd);
				encrypter.decrypt(inputStream, byteOut);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		// On an exception, returns whatever bytes were written so far, possibly an empty array.
		return byteOut.toByteArray();
	}
	

	/** Determines if fileType is a 3D package
	 * 
	 * @param fileType
	 * @return
	 */
	public static boolean cloudPackage3D(int fileType) {
		// 3D Cases: 300...399, 1300...1399
		if (((fileType >= 300) && (fileType < 400)) ||
				((fileType >= 1300) && (fileType < 1400)) )
			return true;
		else
			return false;
	}
	
	
	/**
	 * Determines if fileType is a viewer package
	 * @param fileType
	 * @return
	 */
	public static boolean	viewerPackage (int fileType) {
		boolean viewerPackage;
		// Types 400 and above (400/500 with viewer, 600/700 without) count as viewer packages.
		// Example: 1600 -> 600 -> true.
		if (fileType > 1000)
			viewerPackage = (fileType - 1000 >= 400);
		else
			viewerPackage = (fileType >= 400);
		return viewerPackage;
	}
	
	
	/**
	 * Extracts split count from fileType
	 * @param fileType
	 * @return split count
	 */
	public static int splitCount(int fileType) {
		if (fileType > 1000) {
			fileType = fileType - 1000; // remove encryption increment
		}
		// the hundreds contain the export type, the remainder the split count
		int cnt = fileType - ((fileType / 100) * 100);

		return cnt;
	}

	/** Mapping of local export types to cloud file types
	 * 
	 * @param package2D
	 * @param sendViewerPackageIncludeRxViewer
	 * @param sendViewerPackageWithoutRxViewer
	 * @param encryptPassword
	 * @return
	 */
	public static int createFileType(boolean package2D, boolean sendViewerPackageIncludeRxViewer, boolean sendViewerPackageWithoutRxViewer, boolean encryptPassword) {
		// mapping of cloud file type (images type) to local export types
		int type; 
		// The +1000 is read back by casePasswordCrypted, viewerPackage and splitCount. Example: an
		// encrypted 3D export without viewer gives 1300.
		int cryptIncrement;
		if (encryptPassword)
			cryptIncrement = 1000;
		else
			cryptIncrement = 0;

		if (!sendViewerPackageIncludeRxViewer) {// export or send without viewer
			if (sendViewerPackageWithoutRxViewer) {
				if (package2D)
					type = cryptIncrement + 600;
				else
					type = cryptIncrement + 700;
			} else {// DICOM image export
				if (package2D)
					type = cryptIncrement + 200;
				else
					type = cryptIncrement + 300;
			}
		} else {// package or export with viewer
			if (package2D)
				type = cryptIncrement + 400; 
			else
				type = cryptIncrement + 500; 
		}

		return type;
	}

	/**
	 * Decrypts a stored cloud user password
	 * @param password
	 * @return
	 */
	public static String decryptCloudUserPassword(String password) {

		String decrypted = null;
		if (password != null) {
			// Must use the same arguments as encryptCloudUserPassword, or stored passwords can no
			// longer be read.
			TxtEncrypter enc = new TxtEncrypter(20, passwE, null);
			decrypted = enc.decrypt(password);
		}
		return decrypted;
	}

	/** Encrypts a cloud user password for storage
	 * 
	 * @param password
	 * @return
	 */
	public static String encryptCloudUserPassword(String password) {
		String encrypted = null;
		if (password != null) {
			// Counterpart of decryptCloudUserPassword. A null password gives null.
			TxtEncrypter enc = new TxtEncrypter(20, passwE, null);
			encrypted = enc.encrypt(password);
		}
		return encrypted;
	}
	
	
	/** Build path from file-name
	 * 
	 * @param caseZipFileName
	 * @param extract
	 * @return
	 */
	public static String createXMLPathName(String caseZipFileName, boolean extract) {
		String folder = null;
		if (extract) {
			folder = getExtractFolder();
		} else {
			folder = CloudTools.getZipAssemblyFolder();
		}
		// replace changes every ".zip" in the name, not only the extension.
		return folder + caseZipFileName.replace(".zip", ".xml");
	}

	
	/** Deprecated: Build path from file-name
	 * 
	 * @param caseZipFileName
	 * @param extract
	 * @return
	 */
	@Deprecated
	public static String createCryptedXMLPathName(String caseZipFileName, boolean extract) {
		String folder = null;
		if (extract) {
			folder = getExtractFolder();
		} else {
			folder = CloudTools.getZipAssemblyFolder();
		}
		return folder + caseZipFileName.replace(".zip", ".xml.crypt");
	}
	

	/**
	 * Build path and name for zip-file
	 * @param name
	 * @return zipFilePath
	 */
	public static String createZipFilePathName(String name) {
		String zipFilePath = null;
		File caseFolder = new File(FileTools.getTempDir() + "CloudCaseTemp");
		if (!caseFolder.exists()) {
			// If the subfolder cannot be created, the zip goes directly into the temp dir.
			if (!caseFolder.mkdirs()) {
				System.out.println("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
				caseFolder = new File(FileTools.getTempDir());
			}
		}
		zipFilePath = caseFolder.getAbsolutePath() + FileTools.getFileSeparator() + name + ".zip";
		
		return zipFilePath;
	}
	
	
	/** get path for files staged during process of extracting a package
	 * @return
	 */
	public static String getExtractFolder() {
		// Extract and assembly folders are the same temp dir. The XML paths built with extract
		// true or false therefore point to the same file.
		return FileTools.getTempDir(); 
	}

	/** get path for files staged during process of assembling a package
	 * @return
	 */
	public static String getZipAssemblyFolder() {
		return FileTools.getTempDir();
	}

}
