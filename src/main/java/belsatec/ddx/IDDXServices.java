/*
 * Declares the DDX service operations: account lookup, case creation and file transfer calls that
 * return int status codes, export file and folder naming, an export status flag, change-listener
 * registration and task queuing. The implementing class defines what the int results mean and how
 * the progress counters are driven.
 */
package belsatec.ddx;

import java.util.Map;

import ralradex.tools.ICloudProgressCounter;

public interface IDDXServices {

  int getAccounts(String tokenFileName);

  boolean setCaseNewWB(String filePath, Map<String, String> files);

  boolean openFileWithWB(String fileName);

  int getCaseTokenTranslate(String caseName, String tokenFileName);

  int getCaseGet(String caseName, String extension, String tokenFileName, String receivedCasePath);

  int getFileGet(String caseName, String extension, String fileHash, String tokenFileNameToExt, String receivedCasePath, ICloudProgressCounter progressMonitor);

  int setCaseFileReplaceExt(String caseName, String filename, String tokenFileNameToExt, String sendFilePath, String ext, String responseFileName, ICloudProgressCounter progressMonitor);

  String getExportFolderName();

  String getExportFileName();
  
  boolean setExportFileName(String fileName);

  void addDDXChangeListener(DDXChangeListener listener);

  void removeDDXChangeListener(DDXChangeListener listener);

  void setExportStatusFlag(int status);

  int getExportStatusFlag();

  void addTask(TaskProgDDX task);
}
