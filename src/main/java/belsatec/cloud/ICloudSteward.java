/*
 * Declares the export-side cloud operations an implementation supplies: getting a user approved
 * for export, uploading an assembled zip package with its file type, case id, encryption and
 * viewer flags and receiver, and writing image info, DICOM, STL and 3D image files into a case
 * package folder.
 */
package belsatec.cloud;

import java.io.File;
import java.util.LinkedList;

import ralradex.tools.CloudCaseParams;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/** Interface for all methods supporting end-user cloud functions
 */
public interface ICloudSteward {
	
	CUser getCUserApprovalForExport (boolean needAuth);
	
	// process export for cloud
	void processCloudUpload(String sendZipFilePath, int fileType, String caseId, boolean encryptFiles, boolean is2DCase, boolean includeViewer, String xmlUnencrypted, String receiver, CloudCaseParams cloudCaseParams);

	// methods for 3D cloud form
	public void writeCloudImageInfoFile(CDecodedImage image, String workFolder, CPatient patient, String caseId, boolean addOriginalImages, String xmlFileName);
	public void exportDicomImageForCloudViewer(CDecodedImage img, File file, String caseId);
	String exportSTLToCloudPackage(String caseId, CImage img, String destFolder, boolean is2DCase);
	LinkedList<String> export3x3DforCloudPackage(String caseId, String rulerImageFileName, boolean includeViewer, boolean is2DCase);

}
