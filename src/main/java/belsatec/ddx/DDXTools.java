/*
 * Builds file-system paths for DDX export, import and case files, and reads case file lists out of
 * XML responses. Each path builder picks a platform-dependent folder under the application data
 * folder, creates it if it is missing, and appends a name. createImageFileNameWithPath chains the
 * image-name logic into the export path. getFilesOfCase runs three XPath queries over a response
 * document and joins their results by position into CaseFileXML records. All methods are static
 * and keep no state between calls.
 */
package belsatec.ddx;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

public class DDXTools {

  public static String createImageFileNameWithPath(ImageInfo imgInfo, LinkedList<ImageAttrib> attribs) {
    String fullPathName = "";

    String fileName = createImageFileName(imgInfo, attribs);
    fullPathName = createExportCasePath(fileName);
    return fullPathName;
  }

  /**
   * Only attributes of type 3 supply the name, and when several are present the last one wins. The
   * types in the first branch, and all other types, are ignored.
   */
  public static String createImageFileName(ImageInfo imgInfo, LinkedList<ImageAttrib> attribs) {
    String fileName = "";
    int type;

    for (ImageAttrib att : attribs) {
      type = att.getAttribType();
      // these attribute types never carry the export file name
      if ((type == 1) ||
          (type == 101) ||
          (type == 300) ||
          (type == 1400) ||
          (type == 1420) ||
          (type == 1440) ||
          (type == 1460) ||
          (type == 1480)) {

      } else if (type == 3) {
        fileName = att.getStringValue();
      }
    }
    imgInfo.getImageFormat();

    imgInfo.getImageTime();
    // With no type 3 attribute, or an empty value, the name falls back to patient ID and image ID.
    // For example, patient 42 and image 7 give "42_7", with no extension.
    if (fileName.isEmpty()) {
      int imgID = imgInfo.getImageID();
      int patID = imgInfo.getPatientID();
      fileName = patID + "_" + imgID;
    }

    return fileName;
  }

  /**
   * Collects the src, created and originator texts of the file elements under response/files in
   * three separate passes. It then builds one CaseFileXML per src value, so the i-th created and
   * originator values are taken to belong to the i-th src. A document with no src nodes yields an
   * empty list.
   */
  public static ArrayList<CaseFileXML> getFilesOfCase(Document docum) {
    ArrayList<CaseFileXML> caseFiles = new ArrayList<CaseFileXML>();
    XPath xPath = XPathFactory.newInstance().newXPath();
    String expression = "//response/files/file/src";
    NodeList nodeList = null;

    try {
      nodeList = (NodeList) xPath.compile(expression).evaluate(docum, XPathConstants.NODESET);
    } catch (XPathExpressionException ex1) {
    }

    ArrayList<String> sources = new ArrayList<String>();
    if (nodeList != null) {
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node firstNode = nodeList.item(i);
        firstNode.getNodeType();
        // The element's first child, its text node, supplies the value.
        String srcName = firstNode.getFirstChild().getNodeValue();
        sources.add(srcName);
      }
    }

    expression = "//response/files/file/created";
    try {
      nodeList = (NodeList) xPath.compile(expression).evaluate(docum, XPathConstants.NODESET);
    } catch (XPathExpressionException ex1) {
    }

    ArrayList<String> createdL = new ArrayList<String>();
    if (nodeList != null) {
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node firstNode = nodeList.item(i);
        firstNode.getNodeType();
        String value = firstNode.getFirstChild().getNodeValue();
        createdL.add(value);
      }
    }

    expression = "//response/files/file/originator";
    try {
      nodeList = (NodeList) xPath.compile(expression).evaluate(docum, XPathConstants.NODESET);
    } catch (XPathExpressionException ex1) {
    }

    ArrayList<String> originators = new ArrayList<String>();
    if (nodeList != null) {
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node firstNode = nodeList.item(i);
        firstNode.getNodeType();
        String value = firstNode.getFirstChild().getNodeValue();
        originators.add(value);
      }
    }
    // Requires createdL and originators to hold at least as many entries as sources, since one
    // index is shared across all three lists.
    if (sources.size() > 0) {
      for (int i = 0; i < sources.size(); i++) {
        CaseFileXML caseFile = new CaseFileXML();
        caseFile.setImage_name(sources.get(i));
        caseFile.setImage_created(createdL.get(i));
        caseFile.setImage_originator(originators.get(i));
        caseFiles.add(caseFile);
      }
    }
    return caseFiles;
  }

  /**
   * Returns the string value of the XPath expression evaluated against the source. An invalid
   * expression or a failed evaluation leaves the result as the empty string.
   */
  public static String evaluateFirstValue(String match, InputSource source) {
    String value = "";
    XPath xpath = XPathFactory.newInstance().newXPath();
    try {
      value = xpath.evaluate(match, source);
    } catch (XPathExpressionException ex) {
    }
    return value;
  }

  /**
   * The case index file sits in the case folder, which createCasePath creates if it is absent.
   */
  public static String getCasesXMLName() {
    return createCasePath("DDXCases.xml");
  }

  /**
   * The export folder is created with any missing parents. On failure a message is printed and the
   * path is still returned, so a later write to it can fail. A newly created folder is made
   * executable for all users, because ownerOnly is false.
   */
  public static String createExportCasePath(String name) {
    String exportFilePath = null;

    String folderName = getDDXExportFolder();

    File caseFolder = new File(folderName);
    if (!caseFolder.exists()) {
      if (!caseFolder.mkdirs()) {
        System.out.println("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
      } else {
        caseFolder.setExecutable(true, false);
      }
    }
    // Plain concatenation works because getDDXExportFolder always returns a path ending in a
    // separator.
    exportFilePath = folderName + name;
    return exportFilePath;
  }

  /**
   * Same steps as createExportCasePath, but for the import folder.
   */
  public static String createImportFilePath(String name) {
    String exportFilePath = null;
    String folderName = getDDXImportFolder();
    File importFolder = new File(folderName);
    if (!importFolder.exists()) {
      if (!importFolder.mkdirs()) {
        System.out.println("FAILED TO CREATE import folder " + importFolder.getAbsolutePath());
      } else {
        importFolder.setExecutable(true, false);
      }
    }
    exportFilePath = folderName + name;
    return exportFilePath;
  }

  /**
   * The token file name embeds the given name plus the current date and time, as
   * "Case_token_<name>_<date>_<time>", so calls made at different times give different files.
   */
  public static String createTokenFilePath(String fileName) {
    String tokenFilePath = null;
    String folderName = getDDXExportFolder();

    File caseFolder = new File(folderName);
    if (!caseFolder.exists()) {
      if (!caseFolder.mkdirs()) {
        System.out.println("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
      } else {
        caseFolder.setExecutable(true, false);
      }
    }
    tokenFilePath = folderName + "Case_token_" + fileName + "_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
    return tokenFilePath;
  }

  /**
   * Same pattern as createTokenFilePath, with the prefix "Case_images_".
   */
  public static String createNamesOfImagesFilePath(String fileName) {
    String tokenFilePath = null;
    String folderName = getDDXExportFolder();

    File caseFolder = new File(folderName);
    if (!caseFolder.exists()) {
      if (!caseFolder.mkdirs()) {
        System.out.println("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
      } else {
        caseFolder.setExecutable(true, false);
      }
    }
    tokenFilePath = folderName + "Case_images_" + fileName + "_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
    return tokenFilePath;
  }

  /**
   * On Windows the path gains an extra vendor folder level. Every branch ends with a separator,
   * which the path builders rely on when appending names.
   */
  public static String getDDXExportFolder() {
    String folderPath = null;
    if (RxTools.isWindowsOS()) {
      folderPath = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXExport\\";
    } else {
      folderPath = FileTools.getAppDataFolder() + "/Romexis/DDXExport/";
    }
    return folderPath;
  }
  
  public static String getDDXImportFolder() {
    String folderPath = null;
    if (RxTools.isWindowsOS()) {
      folderPath = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXImport\\";
    } else {
      folderPath = FileTools.getAppDataFolder() + "/Romexis/DDXImport/";
    }
    return folderPath;
  }

  public static String createCasePath(String name) {
    String caseFilePath = null;
    String folderName = getDDXCaseFolder();

    File caseFolder = new File(folderName);
    if (!caseFolder.exists()) {
      if (!caseFolder.mkdirs()) {
        System.out.println("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
      } else {
        caseFolder.setExecutable(true, false);
      }
    }
    caseFilePath = folderName + name;
    return caseFilePath;
  }

  /**
   * Same layout as the export and import folders, with DDXCases as the last level.
   */
  public static String getDDXCaseFolder() {
    String folderPath = null;
    if (RxTools.isWindowsOS()) {
      folderPath = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXCases\\";
    } else {
      folderPath = FileTools.getAppDataFolder() + "/Romexis/DDXCases/";
    }
    return folderPath;
  }
}
