/*
 * Imports an STL file as a 3D image attached to a case image. importStl builds the image comment
 * from the file name, may rewrite tooth numbers in it and capitalizes it. It then imports the file
 * and tags the new image with its STL type attribute. When replacing an existing image it deletes
 * the old one afterwards, and it skips the import entirely if the file's MD5 checksum is
 * unchanged.
 */
package vallanix.tools;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

public class CadCamImporter {

	/**
	 * importStl tests only for RUN_MODE_EXISTING; every other mode takes the plain import path.
	 */
	public static final int RUN_MODE_NEW			= 1;
	public static final int RUN_MODE_NEW_FROM_LIST	= 2;
	public static final int RUN_MODE_NEW_FROM_FILE 	= 3;
	public static final int RUN_MODE_EXISTING 		= 4;
	public static final int RUN_MODE_SETTINGS 		= 5;
	
	
	public static CImage importStl(I3DImagingServices img3dModule, IImagingProxy imagingProxy, CImage caseImage, CImage origStlCImage, String origStlMd5, File stlFile, 
			String stlName, int stlType, String scanId, int runningMode) {
		
		CImage importedSTL = null;
		try {
			// A missing file, or one of 100 bytes or fewer, is skipped and null is returned.
			if (stlFile.exists() && stlFile.length() > 100) {

				String stlComment = "Stlfile";
				if (stlName != null && !stlName.isEmpty()) {
					// The name minus its last extension becomes the comment, so "upper.jaw.stl"
					// gives "upper.jaw"; a null or empty name keeps "Stlfile".
					int dot = stlName.lastIndexOf('.');
					stlComment = dot >= 0 ? stlName.substring(0, dot) : stlName;
				}
				// tooth numbering setting; with value 1 the numbers in the comment are kept as they are
				int defaultToothNumbering = RxSettings.getGN(100, 0);

				stlComment = defaultToothNumbering == 1 ? stlComment : replaceAdaNumbersWithFdi(stlComment); 
				stlComment = firstLetterToCapital(stlComment); 
				
				// In existing mode the new file's MD5 is compared with origStlMd5, ignoring case;
				// a match means no import and a null result.
				if (runningMode == RUN_MODE_EXISTING && origStlCImage != null && (origStlCImage != null && getMd5ForFile(stlFile).equalsIgnoreCase(origStlMd5))) {
					// same file as the existing image, nothing to import
				} else {
					RxLogWriter.writeLogMsg("Importing, STL comment: "+stlComment);
					importedSTL = img3dModule.importSTLFile(stlFile, null, null, null, stlComment, scanId, caseImage.getImageID(), false);
					if (importedSTL != null) {
						setStlTypeAttrib(imagingProxy, importedSTL, stlType);

						// The old image is deleted only after the import returned a new one, so a
						// failed import leaves the original in place.
						if (runningMode == RUN_MODE_EXISTING && origStlCImage != null) {
							deleteOriginalStl(img3dModule, imagingProxy, origStlCImage);
						}
					}
				}
			}
		} catch (Exception e) {
			// Whatever importedSTL holds at this point is returned, which is null if the import
			// did not complete.
			RxLogWriter.writeLogMsg("FAILED to import requested stl '"+stlName+"' : "+e.getMessage());
			e.printStackTrace(System.out);
		}
		return importedSTL;
	}
	
	private static String firstLetterToCapital(String input) {
		if (input != null && input.length() > 1)
			return input.substring(0,1).toUpperCase() + input.substring(1);
		return input;
	}
	
	public static void main__(String[] test) {
		String result = replaceAdaNumbersWithFdi("koke1lu32, ja fd 12 case");
		System.out.println("result: "+result);
	}
	
	private static String replaceAdaNumbersWithFdi(String original) {
		// result stays a copy of the input until the whole rewrite finishes, so any failure, such
		// as a number past the end of TOOTH_ADA2FDI, returns the input unchanged.
		String result = new String(original);
		try {
			Scanner sc = new Scanner(original);
			String token;
			Pattern pattern = Pattern.compile("\\d+");
			ArrayList<String> tokens = new ArrayList<String>();

			while ( (token=sc.findInLine(pattern)) != null ) {
				tokens.add(token);
			}
			String remainingResult = original;
			String substPart;
			int prevIndex = (tokens.size()-1);
			String[] nameParts = new String[tokens.size()];
			// The loop walks from the last number back. Each step cuts the remaining text at that
			// number's last occurrence and maps the number in the cut tail through TOOTH_ADA2FDI.
			// For example, "koke1lu32, ja fd 12 case" splits into "koke", "1lu", "32, ja fd " and
			// "12 case", and the prefix followed by the mapped tails in order forms the result.
			for (int i = (tokens.size()-1); i >= 0; i--) {
				String numStr = tokens.get(i);
				String part = remainingResult.substring(remainingResult.lastIndexOf(numStr), remainingResult.length());
				prevIndex = remainingResult.lastIndexOf(numStr);
				remainingResult = remainingResult.substring(0, remainingResult.lastIndexOf(numStr));
				substPart = part.replace(numStr, ICadCamServices.TOOTH_ADA2FDI[Integer.parseInt(numStr)]);
				nameParts[i] = substPart;
			}
			result = remainingResult;
			for (String str :nameParts) {
				result+=str;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return result;
	}

	private static void deleteOriginalStl(I3DImagingServices img3dModule, IImagingProxy imagingProxy, CImage cimage) {

		// The finally block refreshes the image list without resetting the current image, even if
		// the delete failed; it is skipped when img3dModule is null.
		try {
			imagingProxy.deleteImage(cimage);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			if (img3dModule != null) {
				boolean resetCurrentImage = false;
				img3dModule.updateImageList(resetCurrentImage);
			}
		}
	}

	private static void setStlTypeAttrib(IImagingProxy imagingProxy, CImage importedSTL, int stlType) {

		ImageAttrib stlTypeAttrib = new ImageAttrib();
		stlTypeAttrib.setImageID(importedSTL.getImageID());
		// The STL type is stored as an integer attribute of type 1100 on the new image. A failure
		// here is only printed, and the import is still returned.
		stlTypeAttrib.setAttribType(1100);
		stlTypeAttrib.setIntValue(stlType);		
		try {
			imagingProxy.updateImageAttrib(null, stlTypeAttrib);
		} catch (RemoteException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}		
	}
	
    private String getMd5ForFile(String filePath) {
    	
    	File file = new File(filePath);
        return getMd5ForFile(file);
    }
    
    private static String getMd5ForFile(File file) {
    	
    	// Returns an empty string for null, for a path that is not a regular file, or when the
    	// checksum fails.
    	String fileMD5 = "";
    	try {
    		if ((file != null && file.isFile())) {
    			fileMD5 = FileTools.getMD5Checksum(file);
    		}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}        
		return fileMD5;
    }
}
