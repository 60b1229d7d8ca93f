/*
 * Wraps a zip4j ZipFile together with one shared ZipParameters object, so that compression and
 * encryption settings made through the setters apply to every later add or create call. The
 * constructor opens or creates the archive and fills in default parameters. If that fails, both
 * fields stay null, and every method then returns false, or null for the name listing. Library
 * exceptions are caught and reported on the console rather than thrown. Each extraction method
 * first resolves entry names against the target folder through isWithinFolder and refuses entries
 * that would land outside it.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.unzip.UnzipUtil;

public class zip4jWrapper {

  /**
   * Stays null when the constructor was given a null name; this field and m_zipParams are the only
   * state shared by all methods.
   */
  String           m_strZipFileName = null;
  /**
   * Null when construction failed, which makes every archive operation return false or null.
   */
  ZipFile          m_zipFile        = null;
  /**
   * Null in the same cases as m_zipFile, so setters called after a failed construction report
   * false and change nothing.
   */
  ZipParameters    m_zipParams      = null;
  private final int BUFF_SIZE        = 4096;

  /**
   * When deleteFile is true, an existing file at the path is removed before the ZipFile is
   * created, so adds start from an empty archive. Either early return leaves m_zipParams unset.
   */
  public zip4jWrapper(String zipFileNameWithPath, boolean deleteFile) {
    if (zipFileNameWithPath == null) {
      System.out.println("Empty ZIP file name");
      return;
    }

    File file = new File(zipFileNameWithPath);
    if (file.exists() && deleteFile) {
      file.delete();
    }

    try {
      m_zipFile = new ZipFile(zipFileNameWithPath);
    } catch (Exception ex) {
      System.out.println("ZIP file already exists");
      return;
    }

    m_zipParams = new ZipParameters();
    // deflate compression, normal level
    m_zipParams.setCompressionMethod(8);
    m_zipParams.setCompressionLevel(5);
  }

  /**
   * Returns false only when construction failed; otherwise the method is stored for all following
   * add and create calls.
   */
  public boolean setCompressionMethod(int nMethod) {
    if (m_zipParams == null) {
      return false;
    }

    m_zipParams.setCompressionMethod(nMethod);

    return true;
  }

  public boolean setCompressionLevel(int nLevel) {
    if (m_zipParams == null) {
      return false;
    }

    m_zipParams.setCompressionLevel(nLevel);
    return true;
  }

  public boolean enableEncryption(boolean bEncrypt) {
    if (m_zipParams == null) {
      return false;
    }

    m_zipParams.setEncryptFiles(bEncrypt);
    return true;
  }

  /**
   * For method 99 the key strength is set before the method itself; a later
   * setEncryptionAESKeyStregth call replaces that strength.
   */
  public boolean setEncryptionMethod(int nMethod) {
    if (m_zipParams == null) {
      return false;
    }

    // AES encryption needs a key strength
    if (nMethod == 99) {
      m_zipParams.setAesKeyStrength(3);
    }

    m_zipParams.setEncryptionMethod(nMethod);
    return true;
  }

  public boolean setEncryptionPassword(String strPassword) {
    if (m_zipParams == null) {
      return false;
    }

    m_zipParams.setPassword(strPassword);
    return true;
  }

  public boolean setEncryptionAESKeyStregth(int nStrength) {
    if (m_zipParams == null) {
      return false;
    }

    m_zipParams.setAesKeyStrength(nStrength);
    return true;
  }

  /**
   * The list is passed unchanged to zip4j with the current shared parameters; any library
   * exception becomes a false result.
   */
  public boolean addFiles(ArrayList arrFileNameList) {
    if (m_zipFile == null) {
      return false;
    }

    if (m_zipParams == null) {
      return false;
    }

    try {
      m_zipFile.addFiles(arrFileNameList, m_zipParams);
    } catch (Exception ex) {
      System.out.println("Failed to add files (addFiles) in Zip file");
      return false;
    }

    return true;
  }

  public boolean addFile(File file) {
    if (m_zipFile == null) {
      return false;
    }

    if (m_zipParams == null) {
      return false;
    }

    try {
      m_zipFile.addFile(file, m_zipParams);
    } catch (Exception ex) {
      System.out.println("Failed to add file (addFile) in Zip file");
      return false;
    }

    return true;
  }

  public boolean addFolder(String strFolder) {
    if (m_zipFile == null) {
      return false;
    }

    if (m_zipParams == null) {
      return false;
    }

    try {
      m_zipFile.addFolder(strFolder, m_zipParams);
    } catch (Exception ex) {
      System.out.println("Failed to add folder  into Zip file");
      return false;
    }

    return true;
  }

  /**
   * The entry inside the archive is named strFileName rather than taken from a file on disk.
   */
  public boolean addStream(String strFileName, InputStream is) {
    if (m_zipFile == null) {
      return false;
    }

    if (m_zipParams == null) {
      return false;
    }

    // These settings are cleared from the shared parameters afterwards, so later addFile or
    // addFiles calls do not see this entry name and the external-stream flag.
    m_zipParams.setFileNameInZip(strFileName);
    m_zipParams.setSourceExternalStream(true);

    try {
      m_zipFile.addStream(is, m_zipParams);
    } catch (Exception ex) {
      System.out.println("Failed to add stream  into Zip file");
      return false;
    } finally {
      m_zipParams.setFileNameInZip(null);
      m_zipParams.setSourceExternalStream(false);
    }

    return true;
  }

  /**
   * Creates a new split archive from the list; true tells zip4j to split, and lSize is handed on
   * as the split length.
   */
  public boolean createSplitZipFile(ArrayList arrFileNameList, long lSize) {
    if (m_zipFile == null) {
      return false;
    }

    if (m_zipParams == null) {
      return false;
    }

    try {
      m_zipFile.createZipFile(arrFileNameList, m_zipParams, true, lSize);
    } catch (Exception ex) {
      System.out.println("Failed to create split zip file ");
      return false;
    }

    return true;
  }

  public boolean createSplitZipFileFromFolder(String strFolder, long lSize) {
    if (m_zipFile == null) {
      return false;
    }

    if (m_zipParams == null) {
      return false;
    }

    try {
      m_zipFile.createZipFileFromFolder(strFolder, m_zipParams, true, lSize);
    } catch (Exception ex) {
      System.out.println("Failed to create split zip file from folder ");
      return false;
    }

    return true;
  }

  /**
   * False is returned both for an unencrypted archive and for a missing or unreadable one, so
   * callers cannot tell those apart.
   */
  public boolean isEncrypted() {
    boolean bRet = false;

    if (m_zipFile == null) {
      return false;
    }

    try {
      bRet = m_zipFile.isEncrypted();
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      System.out.println("Failed to check if encrypted.");
      return false;
    }

    return bRet;
  }

  public boolean isSplitArchive() {
    boolean bRet = false;

    if (m_zipFile == null) {
      return false;
    }

    try {
      bRet = m_zipFile.isSplitArchive();
    } catch (Exception ex) {
      System.out.println("Failed to check if a split archive.");
      return false;
    }

    return bRet;
  }

  /**
   * Returns null when there is no archive or the headers cannot be read, and an empty list for an
   * archive without entries.
   */
  public ArrayList<String> getFileNamesInZIP() {
    ArrayList<String> arr = new ArrayList<String>();
    List        fileHeaderList = null;

    if (m_zipFile == null) {
      return null;
    }

    try {
      fileHeaderList = m_zipFile.getFileHeaders();
    } catch (Exception ex) {
      return null;
    }

    for (int i = 0; i < fileHeaderList.size(); i++) {
      FileHeader fileHeader = (FileHeader)fileHeaderList.get(i);
      arr.add(fileHeader.getFileName());
    }

    return arr;
  }

  /**
   * Every entry is checked before extractAll runs, so a single entry outside strPathFolder aborts
   * the whole call and nothing is extracted.
   */
  public boolean extractAllFiles(String strPathFolder) {
    if (m_zipFile == null) {
      return false;
    }

    try {
      List fileHeaders = m_zipFile.getFileHeaders();
      if (fileHeaders != null) {
        for (int i = 0; i < fileHeaders.size(); i++) {
          FileHeader fileHeader = (FileHeader)fileHeaders.get(i);
          if (!isWithinFolder(strPathFolder, fileHeader.getFileName())) {
            System.out.println("Could not extract files into path: " + strPathFolder);
            return false;
          }
        }
      }
      m_zipFile.extractAll(strPathFolder);
    } catch (Exception ex) {
      System.out.println("Could not extract files into path: " + strPathFolder);
      return false;
    }
    return true;
  }

  /**
   * The password is applied only when the archive reports encryption. If no header matches
   * strFileName, the folder check is skipped and the name goes straight to extractFile.
   */
  public boolean extractSingleFile(String strFileName, String strExtractPathFolder, String strPassword) {
    if (m_zipFile == null) {
      return false;
    }

    try {
      if (m_zipFile.isEncrypted()) {
        m_zipFile.setPassword(strPassword);
      }

      FileHeader fileHeader = m_zipFile.getFileHeader(strFileName);
      if (fileHeader != null && !isWithinFolder(strExtractPathFolder, fileHeader.getFileName())) {
        throw new IOException("Entry is outside of the target folder: " + fileHeader.getFileName());
      }

      m_zipFile.extractFile(strFileName, strExtractPathFolder);
    } catch (Exception ex) {
      System.out.println("Could not extract single file '" + strFileName + "'  into path '" + strExtractPathFolder + "'");
      System.out.println(ex);
      return false;
    }

    return true;
  }

  /**
   * Uses the password stored in the shared parameters. Returns false for directory entries, after
   * creating them, and on any exception. It stays true when no entry matches, which is only
   * reported on standard error.
   */
  public boolean ExtractSelectFilesWithInputStream(String strFileName, String strDestinationPath) {
    boolean bRet = true;
    ZipInputStream is = null;
    OutputStream os = null;

    if (m_zipFile == null) {
      return false;
    }

    try {
      if (m_zipFile.isEncrypted()) {
        m_zipFile.setPassword(m_zipParams.getPassword());
      }

      FileHeader fileHeader = m_zipFile.getFileHeader(strFileName);

      if (fileHeader != null) {
        // Built the same way isWithinFolder builds its path, so the checked path and the written
        // path match.
        String outFilePath = strDestinationPath + System.getProperty("file.separator") + fileHeader.getFileName();
        if (!isWithinFolder(strDestinationPath, fileHeader.getFileName())) {
          throw new IOException("Entry is outside of the target folder: " + fileHeader.getFileName());
        }
        File outFile = new File(outFilePath);
        if (fileHeader.isDirectory()) {
          // Directory entries are only created, not extracted
          outFile.mkdirs();
          return false;
        }

        // Missing parent folders are created so that nested entry names can be written.
        File parentDir = outFile.getParentFile();
        if (!parentDir.exists()) {
          parentDir.mkdirs();
        }

        is = m_zipFile.getInputStream(fileHeader);

        os = new FileOutputStream(outFile);

        int readLen = -1;
        byte[] buff = new byte[BUFF_SIZE];

        while ((readLen = is.read(buff)) != -1) {
          os.write(buff, 0, readLen);
        }

        // Streams are closed before attributes are applied to the finished file. The finally block
        // closes them again, because the null assignments in closeFileHandlers change only its own
        // parameters.
        closeFileHandlers(is, os);

        UnzipUtil.applyFileAttributes(fileHeader, outFile);

        System.out.println("Done extracting: " + fileHeader.getFileName());
      } else {
        System.err.println("FileHeader does not exist");
      }
    } catch (ZipException e) {
      e.printStackTrace();
      bRet = false;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      bRet = false;
    } catch (IOException e) {
      e.printStackTrace();
      bRet = false;
    } catch (Exception e) {
      e.printStackTrace();
      bRet = false;
    } finally {
      try {
        closeFileHandlers(is, os);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return bRet;
  }

  /**
   * Both paths are made canonical, so "..", "." and links are resolved before comparing. Appending
   * a separator to the base keeps a sibling such as "/out2/x" from matching "/out". For example,
   * folder "/tmp/out" with entry "../x" resolves to "/tmp/x", which does not start with
   * "/tmp/out/", so the result is false.
   */
  private static boolean isWithinFolder(String strFolder, String strEntryName) throws IOException {
    String basePath = new File(strFolder + File.separator).getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    String entryPath = new File(strFolder + File.separator + strEntryName).getCanonicalPath();
    return entryPath.startsWith(basePath);
  }

  /**
   * Closes the output stream first; if that close throws, the input stream is left open and the
   * exception reaches the caller.
   */
  private void closeFileHandlers(ZipInputStream is,
                                 OutputStream os) throws IOException {
    if (os != null) {
      os.close();
      os = null;
    }

    if (is != null) {
      is.close();
      is = null;
    }
  }

  /**
   * Recreates the archive with deletion, turns on encryption with method 0 and a password, then
   * adds three files in a single addFiles call.
   */
  public static void main(String[] args) {
    ArrayList<File> filesToAdd = new ArrayList<File>();
    filesToAdd.add(new File("c:\\projects\\images\\2.16.840.1.113669.632.10.20070227.183410478.260014.220.dcm"));
    filesToAdd.add(new File("c:\\projects\\images\\2.16.840.1.113669.632.10.20070227.183410478.260014.220.txt"));
    filesToAdd.add(new File("c:\\projects\\images\\2.16.840.1.113669.632.10.20070227.183410478.260014.220.xml"));

    zip4jWrapper zipW = new zip4jWrapper("c:\\projects\\images\\viewer_images3d.zip", true);
    String       strPassword = "password";

    zipW.enableEncryption(true);
    zipW.setEncryptionMethod(0);
    zipW.setEncryptionPassword(strPassword);
    zipW.addFiles(filesToAdd);
  }
}
