/*
 * Builds a cloud case package for one patient. It writes image, surface-model and attachment files
 * into the case's "images" folder under the zip assembly folder and fills a CloudContent (2D) and
 * a CloudContent3D with the matching metadata. Callers first supply the source data through the
 * setters, then call updateCloudContent2DAndFiles, then updateCloudContent3D when 3D data is sent,
 * then writeCloudCaseXmlToCaseFolder to serialize the contents. The 2D pass must run before the 3D
 * pass when a CAD/CAM case is sent, because the 3D content takes m_listOfCadcamCases, which only
 * the 2D pass fills. Progress is reported to the sender dialog throughout, and most failures are
 * logged rather than thrown.
 */
package belsatec.cloud;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point3d;

import belsatec.ui.CloudSenderDlg;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.tools.ContentConverter;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CView3d;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Implant;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class CloudPackageHandler
{
	private CloudContent m_cloudContent2D; //The CloudContent of the current folder
	private CloudContent3D m_cloudContent3D; //Created from 2D and 3D in cases sending 3D and 2D images.
	/**
	 * Maps an image instance UID to the file name (with suffix) written for it. It is filled only
	 * for 2D images of subtype 130 that have a UID, and is handed to the 3D content when a CAD/CAM
	 * case is sent.
	 */
	private Hashtable<String, String> m_listOfCadcamCases = new Hashtable<String, String>(); 
	private LinkedList<CDecodedImage> m_imageList; //Images in Cloud Imaging Tab
	private LinkedList<CDecodedImage> m_attachmentList; //Attachments selected in cloud sender dialog
	private CImage m_3DImage; //Not null when current tab is 3D Imaging
	private CImage m_CadcamCaseCImage;
	private LinkedList<CImage> m_surfaceModels; //Not null when current tab is Surface Scans
	private CPatient m_CPatient; //Current displayed or selected patient
	/**
	 * Target folder for the DICOM files produced for a cloud viewer package.
	 */
	private String m_caseFolder;
	/**
	 * Used in the "pmc" prefix that is added to the patient external ID in both contents.
	 */
	private String m_konakartId;
	private String m_caseId; //To create new case in cloud
	/**
	 * Also used as the value of attribute type 105 on every exported image and as the base name of
	 * the case XML file.
	 */
	private String m_caseName; //To save name and code of the exported file
	private ICloudSteward m_CloudSteward;
	private IImagingProxy m_ImagingProxy;
	private CloudSenderDlg m_cloudSenderDlg;
	/**
	 * Grows by the byte length of each image fetched in updateCloudContent2DAndFiles and is not
	 * cleared between calls.
	 */
	private long m_2DImageSizesTotal = 0; //With original suffix
	private long m_2DdcmImageSizesTotal = 0; 
	private long m_3DImageSizesTotal = 0;
	private long m_AttachmentFileSizesTotal = 0;
	/**
	 * Together with m_img3dContainsIOscan, this chooses whether export3DCaseFiles writes a DICOM
	 * volume or asks the steward for surface model files.
	 */
	private boolean m_img3dContainsProface;
	private boolean m_img3dContainsIOscan;
	
	/**
	 * Only stores its arguments; no contents or files exist until the update methods run.
	 */
	public CloudPackageHandler(IImagingProxy imagingProxy, ICloudSteward cloudSteward, CloudSenderDlg cloudSenderDlg, 
			String caseId, String caseName, CPatient cpatient, String caseFolder, String konakartId, boolean img3dContainsProface, boolean img3dContainsIOscan)
	{
		m_caseId = caseId;
		m_ImagingProxy = imagingProxy;
		m_CPatient = cpatient;
		m_CloudSteward = cloudSteward;
		m_caseFolder = caseFolder;
		m_konakartId = konakartId;
		m_caseName = caseName;
		m_cloudSenderDlg = cloudSenderDlg;
		m_img3dContainsProface = img3dContainsProface;
		m_img3dContainsIOscan = img3dContainsIOscan;
	}
	
	public void setImageList(LinkedList<CDecodedImage> imageList)
	{
		m_imageList = imageList;
	}
	
	public void set3DImage(CImage i_3DImage)
	{
		m_3DImage = i_3DImage;
	}
	
	public void setSurfaceModels(LinkedList<CImage> surfaceModels)
	{
		m_surfaceModels = surfaceModels;
	}
	
	/**
	 * Builds a new list instead of keeping the caller's list, but updateCloudContent2DAndFiles
	 * replaces m_attachmentList with the dialog's current selection, so this value does not
	 * survive that call.
	 */
	public void setAttachmentList(ArrayList<CDecodedImage> attachmentList)
	{
		m_attachmentList =new LinkedList<CDecodedImage>();
		for (CDecodedImage cdImage : attachmentList)
		{
			m_attachmentList.add(cdImage);
		}
	}
	
	/**
	 * Same as the five-argument version, with the CAD/CAM case image left out of the attachments.
	 */
	public void updateCloudContent2DAndFiles(boolean isViewerPackage, boolean includeViewerInPackage, String notes, boolean processedImage)
	{	
		updateCloudContent2DAndFiles(isViewerPackage, includeViewerInPackage, notes, processedImage, false);	
	}

	/**
	 * For each image and each attachment, fetches the original bytes from the imaging proxy,
	 * writes a file into the images folder, writes an info file where the type calls for one, and
	 * adds a matching ImageInfo, CImagePOJO and CImagePOJOLists entry to a new m_cloudContent2D.
	 * The three lists stay index-aligned because all three adds happen together, only for images
	 * that passed the bytes and info check.
	 */
	public void updateCloudContent2DAndFiles(boolean isViewerPackage, boolean includeViewerInPackage, String notes, boolean processedImage, 
			boolean isSendCadcamCaseSelected)
	{
		// The attachment list is rebuilt on each call from the dialog selection, so attachments
		// from earlier calls or from setAttachmentList are dropped.
		m_attachmentList =new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> imagesAndAttachments = new LinkedList<CDecodedImage>();
		if (m_imageList != null)
			imagesAndAttachments.addAll(m_imageList);
		
		ArrayList<CDecodedImage> attachments = m_cloudSenderDlg.getSelectedAttachments();
		
		if (attachments != null)
		{
			for (CDecodedImage cdImage : attachments)
			{
				m_attachmentList.add(cdImage);
			}
		}
		
		// The CAD/CAM case image is added only when one was set through setCadcamCaseCImage and
		// the caller asked to send it.
		if (m_CadcamCaseCImage != null && isSendCadcamCaseSelected)
		{
			CDecodedImage cadCamCaseImage = new CDecodedImage(m_CadcamCaseCImage);
			m_attachmentList.add(cadCamCaseImage); //Sent as an attachment
		}
		
		if (m_attachmentList != null && m_attachmentList.size() > 0)
		{
			imagesAndAttachments.addAll(m_attachmentList);
		}

		int imageListSize = imagesAndAttachments.size();
		
		m_cloudContent2D = new CloudContent();
		Person person = new Person(m_CPatient.getPerson());
		String externalId = person.getExternalID();
		// Prefixes the external ID once. For example, konakart ID "77" and external ID "1234" give
		// "pmc77_1234", and an ID that already starts with "pmc" is left as it is.
		if (externalId != null && !externalId.startsWith("pmc"))
			person.setExternalID("pmc" + m_konakartId + "_" + externalId);
		m_cloudContent2D.setPatient(person );
		
		LinkedList<ImageInfo> iis = new LinkedList<ImageInfo>();
		LinkedList<CImagePOJO> pojos = new LinkedList<CImagePOJO>();
		LinkedList<CImagePOJOLists> pojoLists = new LinkedList<CImagePOJOLists>();
		
		// Floating-point division, so zero items gives no exception, and the loop then does not
		// run. With 4 items, 30/4 = 7.5 truncates to 7.
		int progPortion = (int)(30d/(double)imageListSize);
		
		for (int i = 0; i <imageListSize; i++)
		{
			CImagePOJO pojo = new CImagePOJO();
			CImagePOJOLists pojoList = new CImagePOJOLists();
			CDecodedImage listdImg = imagesAndAttachments.get(i);
			CImage img = listdImg.getCImage();
			pojoList.setImageID(img.getImageID());
			
			byte [] arrImage;
			try
			{
				arrImage = m_ImagingProxy.getOrigImageData(img);
			}
			catch (RemoteException e)
			{
				RxLogWriter.writeLogMsg("Error: RemoteException occurred while fetching cloud file bytes. File not imported to cloud package.");
				e.printStackTrace(System.out);
				// A failed fetch ends the whole loop, so this item and every later item are left
				// out of the package, not just this one.
				break;	
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("Error: Exception occurred while fetching cloud file bytes. File not imported to cloud package.");
				e.printStackTrace(System.out);
				break;
			}
			if (img != null && img.getImageInfo() != null && arrImage != null && arrImage.length > 0)
			{
				m_2DImageSizesTotal += arrImage.length;
				img.setImageArr(arrImage);
				if (processedImage)
				{
					listdImg.setProcessedImage(listdImg.getProcessedImage());
				}
				
				// The patient and history IDs are set to 0 on the new ImageInfo, so no local
				// database IDs go into the cloud metadata.
				ImageInfo cur = new ImageInfo(listdImg.getImageInfo());
				cur.setPatientID(0);
				cur.setHistoryID(0);
				
				//POJO values
				pojo.setImageID(img.getImageID());
				pojo.setImageDateTime(img.getImageDateTime());
				pojo.setUpdatedDate(img.getUpdatedDate());
				pojo.setUpdatedTime(img.getUpdatedTime());
				pojo.setIsThumbnail(img.isThumbnail()); 
				pojo.setRadiologicalFindings(img.getRadiologicalFindings()); 
				pojo.setUpdatedBy(img.getUpdatedBy());
				// Each parameter is rebuilt with image ID 0, for the same reason.
				LinkedList<ImageParam> params = img.getImageParams();
				if (params != null)
				{
					LinkedList<ImageParam> cloudParams = new LinkedList<ImageParam>();
					for (ImageParam p: params)
					{
						ImageParam newParam = new ImageParam(p);
						newParam.setImageID(0);
						cloudParams.add(newParam);
					}
					pojoList.setImageParams(cloudParams);
				}
				
				//POJO values 2d
				String fileName = "image";
				String fileNameAndSuffix ="image";
				
				LinkedList<ImageAttrib> attribs = img.getAttributes();
				LinkedList<ImageAttrib> cloudAttrib = new LinkedList<ImageAttrib>(); // new attributes for the cloud
				// Attributes of types 1, 101, 300, 1400, 1420, 1440, 1460 and 1480 are dropped.
				// Every kept attribute gets attribute and image IDs of 0, and one type 105
				// attribute with the case name is added after the loop.
				for (ImageAttrib att : attribs)
				{
					int type = att.getAttribType();
					if (type != 1 && type != 101 && type != 300 &&
							type != 1400 &&
							type != 1420 &&
							type != 1440 &&
							type != 1460 &&
							type != 1480) 							
					{
						ImageAttrib newAttrib = new ImageAttrib(att);
						newAttrib.setAttribID(0);
						newAttrib.setImageID(0);
						cloudAttrib.add(newAttrib);
					}
				}
				ImageAttrib ia = new ImageAttrib();
				ia.setAttribType(105); //Cloud case name
				ia.setStringValue(m_caseName);
				cloudAttrib.add(ia);
				
				pojoList.setImageAttribs(cloudAttrib);
				
				boolean exportOriginal = true; //To cloud
				
				String origSuff = cur.getImageFormat(); //Original format
				String suff = new String(origSuff.getBytes());
				
				if (img != null && img.isSmartPanImage())
				{
					System.out.println("img.isSmartPanImage():" + img.isSmartPanImage());
				}
				
				// DICOM originals and all processed images are written as PNG. exportOriginal
				// turns false only when the original suffix was not already png, and only then are
				// the original bytes not written as-is.
				if (suff.equalsIgnoreCase("dcm") || processedImage)	
				{ //Save as png file
					suff = "png";
					
					cur.setImageFormat(suff);
					
					if (!suff.equalsIgnoreCase(origSuff))
					{	
						exportOriginal = false;
					}
				}
				
				String instanceUid =  img.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID); //Image instance UID
				// The file name is the image instance UID, or "image" when the UID is empty.
				fileName = instanceUid.isEmpty() ? fileName : instanceUid;
				fileNameAndSuffix = fileName + "." + suff;
				
				//Annotations and remote processed images handled here:
				LinkedList<CAnnotation> cannos = img.getCAnnotations();
				
				// Annotations and image operations are sent only for unprocessed images.
				if (!processedImage && cannos != null)
				{
					Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
					int parentId = 0;
					int tempAnnoId = -1; //Set references to recover after image import at the cloud
					// Finds the lowest value among the negated positive IDs and the existing
					// negative IDs, so that temporary parent IDs fall below all of them. For
					// example, IDs 5, 7, -3 and 0 give -7, and the decrement gives -8 as the first
					// temporary ID.
					for (CAnnotation canno : cannos )
					{
						int annoId = canno.getAnnotationID();
						if (annoId > 0)
						{
							if (tempAnnoId > (-1 * annoId))
								tempAnnoId = (-1 * annoId);
						}
						else if (annoId < 0)
						{
							if (tempAnnoId > annoId)
								tempAnnoId = annoId;
						}
					}
					tempAnnoId--; //Any new child annotation added to the cloud array will have this as the parent id
					for (CAnnotation canno : cannos )
					{
						// Continuing the example, IDs 5 and 7 are sent as -5 and -7, -3 stays, and
						// positive parent IDs are negated the same way. This keeps the references
						// inside the package consistent without local database IDs.
						Annotation anno = new Annotation(canno.getAnnotation());
						int annoId = anno.getAnnotationID();
						if (annoId > 0)
						{
							anno.setAnnotationID(-1 * annoId);  //Existing annotations get negative ids
						}
						parentId = anno.getParentID();
						if (parentId > 0)
							anno.setParentID(-1 * parentId); 
						anno.setImageID(0);
						LinkedList<AnnotationVertex> vertices;
						if (canno.canHaveVertices())
						{
							vertices = new  LinkedList<AnnotationVertex>();
							LinkedList<AnnotationVertex> verts = canno.getVertices();
							for (AnnotationVertex v : verts)
							{
								AnnotationVertex vertex = new AnnotationVertex(v);
								vertex.setVertexID(0);
								vertex.setAnnotationID(0);
								vertices.add(vertex);
							}
						}
						else
						{
							vertices = new  LinkedList<AnnotationVertex>(); //No vertices kept here
						}
						
						// The test uses the ID from before negation, so only annotations that had
						// ID 0 get a temporary ID. In the example, the annotation with ID 0 gets
						// -8, its children get parent -8, and the next such annotation would get
						// -9.
						if (annoId == 0) //The same object may have several children (e.g. 4 points of ROI) so can be added several times
						{
							//When there are children of this object, add references to them to be handled later
							LinkedList<CAnnotation> children = canno.getChildren();
							if (children != null)
							{
								anno.setAnnotationID(tempAnnoId);
								for (CAnnotation cchildAnno : children )
								{
									Annotation child = new Annotation(cchildAnno.getAnnotation());
									child.setParentID(tempAnnoId); 
									child.setAnnotationID(0); //Referred with tempAnnoId
									child.setImageID(0);
									// Each child is a separate key with an empty vertex list and
									// ID 0, and it is linked to its parent only through the
									// temporary parent ID.
									annoHash.put(child,   new  LinkedList<AnnotationVertex>()); //Object of a complex multipoint annotation is put here for each point.
								}
								tempAnnoId--;//Next set of children gets its own parent id
							}
						}
						annoHash.put(anno, vertices);
					}
					pojoList.setAnnotations(annoHash);
				}
				
				LinkedList<CImageOp> cimaops = img.getImageOps();
				if (!processedImage && cimaops != null)
				{
					LinkedList<CImageOpPOJO> oppojos = new LinkedList<CImageOpPOJO>();
					int annoNum = 0;
					for (CImageOp cimop : cimaops)
					{
						CImageOpPOJO oppojo = new CImageOpPOJO();
						oppojo.setImageOpParams(cimop.getOpParams());
						oppojo.setUpdatedBy(cimop.getUpdatedBy());
						oppojo.setOperationCode(cimop.getOperationCode());
						// Positive annotation numbers are negated to match the negated annotation
						// IDs above. Zero and negative numbers pass through unchanged.
						annoNum = cimop.getAnnotationNumber();
						if (annoNum > 0)
							oppojo.setAnnotationNumber(-1 * annoNum);
						else 
							oppojo.setAnnotationNumber(annoNum);
						oppojo.setUpdatedDate(cimop.getUpdatedDate());
						oppojo.setUpdatedTime(cimop.getUpdatedTime());
						oppojo.setStatus(cimop.getStatus());
						
						oppojos.add(oppojo);
					}
					pojoList.setImageOpPOJOs(oppojos);
				}
				
				String outname = "";
				outname = createOutputFilename(fileNameAndSuffix);
				// The info file sits next to the image file in the same images folder. The suffix
				// is passed separately to writeCloudImageInfoFile.
				String infonameWithoutSuffix = CloudTools.getZipAssemblyFolder() + m_caseId + FileTools.getFileSeparator() + "images"
						+ FileTools.getFileSeparator() + fileName;
				

				RxLogWriter.writeLogMsg("Cloud: Writing 2d image file " + outname);
				// Type 9 items are written as the raw fetched bytes, and no info file is written
				// for them because writeCloudImageInfoFile is called only in the else branch.
				if (listdImg.getImageType() == 9)
				{
					try
					{
						if (arrImage != null)
							FileTools.writeByteArr(outname, arrImage, false);
						else
							System.out.println("Binary file was null -> not exported to package.");
					}
					catch (IOException e)
					{
						e.printStackTrace(System.out);
					}
				}
				else
				{
					// A viewer package without a bundled viewer gets a DICOM export instead.
					// Images with 12 to 16 bits per pixel are set to 8 bits for this export only,
					// and the original depth is restored right after it.
					if (isViewerPackage && !includeViewerInPackage)
					{	//Change bit depth for viewer
						int bitsPerPixel = listdImg.getBitsPerPixel();
						if (12 <= bitsPerPixel && bitsPerPixel <= 16)
						{
							listdImg.setBitsPerPixel(8);
						}
						m_CloudSteward.exportDicomImageForCloudViewer(listdImg, new File(m_caseFolder), fileName);
						suff = "dcm";
						// The ImageInfo and the info file then report dcm, not the suffix chosen
						// earlier.
						cur.setImageFormat(suff);
						listdImg.setBitsPerPixel(bitsPerPixel);
					}
					else 
					{
						try
						{
							// Processed images come from the decoded image's processed
							// BufferedImage, not from the fetched bytes.
							if (processedImage)
							{
								BufferedImage bufferedImage = listdImg.getProcessedImage();
								ImageIO.write(bufferedImage, "png",  new File(outname));
							}
							else
							{
								if (exportOriginal)
								{
									try {  FileTools.writeByteArr(outname, arrImage, false);	} 
									catch (Exception e1) {
							
										RxLogWriter.writeLogMsg("Cloud export exp 1: " + e1.getMessage());
									}
								}
								
								File exportFile = new File(outname); 
								
								// Any file that is missing or shorter than 2 bytes counts as a
								// failed write. Method 2 also runs whenever the original bytes
								// were not meant to be written as-is, such as for a dcm original.
								if (!exportOriginal || (!exportFile.isFile() || exportFile.length() < 2))
								{//Fallback method
									RxLogWriter.writeLogMsg("Cloud file export with method 2: " + outname);
									
									ImageOutputStream ios = ImageIO.createImageOutputStream(exportFile);
									try
									{
										// next() throws when no writer exists for the suffix. That
										// exception, like any other here, is caught and logged,
										// and the later checks decide whether a further method
										// runs.
										ImageWriter writer = ImageIO.getImageWritersByFormatName(suff).next();
										ImageWriteParam param = writer.getDefaultWriteParam(); //need for jpg
										param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
										param.setCompressionQuality(1.0f);
										writer.setOutput(ios);
										writer.write(listdImg.getOrigImage());
									}				
									catch (Exception e1)
									{
										RxLogWriter.writeLogMsg("Cloud export exp 2: " + e1.getMessage());
									}
									finally
									{
										if (ios !=null) ios.close();
									}
								}	
								if (!exportFile.isFile() || exportFile.length() < 2)
								{ //Third method

									RxLogWriter.writeLogMsg("Cloud file export with method 3: " + outname);
									
									if (arrImage != null)
									{
										System.out.println("arrImage length:" + arrImage.length);
										// Method 3 goes back to the original suffix, so both the
										// file name and the ImageInfo format change to it.
										fileNameAndSuffix = fileName + "." + origSuff;
										cur.setImageFormat(origSuff);
										outname = createOutputFilename(fileNameAndSuffix); 
										
										RxLogWriter.writeLogMsg("Trying to export original file... " + outname);					
										try {
											FileTools.writeByteArr(outname, arrImage, false);
										} 
										catch (Exception e1) { 
											RxLogWriter.writeLogMsg("Cloud export exp 3: " + e1.getMessage()); }
									}
									else
									{
										RxLogWriter.writeLogMsg("Array image was null, could not export");
									}

								}	
								// As the last resort, the decoded original image is written as PNG
								// and the ImageInfo format changes to png.
								if (!exportFile.isFile() || exportFile.length() < 2)
								{  //4th
									RxLogWriter.writeLogMsg("Cloud file export with method 4: " + outname);
									suff = "png";
									cur.setImageFormat(suff);
									try
									{
										ImageIO.write( listdImg.getOrigImage(), suff, exportFile);
									} 
									catch (Exception e1) {
										RxLogWriter.writeLogMsg("Cloud export exp 4: " + e1.getMessage()); }
								}
								if (!exportFile.isFile() || exportFile.length() < 2)
								{
									RxLogWriter.writeLogMsg("Cloud file export might have failed...");
								}
								else
								{	
									RxLogWriter.writeLogMsg("Cloud file export was successful.");
								}
							}	
						}
						catch (Exception e1)
						{
							RxLogWriter.writeLogMsg("Export failed: " + e1.getMessage());
							e1.printStackTrace(System.out);	
						}
					}
					// Receives the suffix as it stands after the fallbacks, so the info file names
					// the format that was actually chosen.
					m_CloudSteward.writeCloudImageInfoFile(listdImg, suff, m_CPatient, infonameWithoutSuffix, false, notes);
				}
				iis.add(cur);
				pojos.add(pojo);
				pojoLists.add(pojoList);
				
				// Records subtype 130 images by UID so that updateCloudContent3D can reference
				// their files when a CAD/CAM case is sent.
				if (img.getImageSubType() == 130 && !instanceUid.isEmpty())
				{
					m_listOfCadcamCases.put(instanceUid, fileNameAndSuffix);
				}
				m_cloudSenderDlg.setProgress(60 + progPortion);
			}
			else
			{
				RxLogWriter.writeLogMsg("Error exporting cloud file, file not included in cloud package. Image info or file bytes missing.");
			}
		}
		
		//Without images, write only a case description info file
		if (imageListSize == 0 && isViewerPackage)
		{
			byte[] empty = new byte[0];
			ImageInfo emptyInfo = new ImageInfo();
			CDecodedImage dImg = new CDecodedImage(emptyInfo, empty);
			String infonameWithoutSuffix = CloudTools.getZipAssemblyFolder() + m_caseId + FileTools.getFileSeparator() + "images"
					+ FileTools.getFileSeparator() + "Case_Description";

			m_CloudSteward.writeCloudImageInfoFile(dImg, "", m_CPatient, infonameWithoutSuffix, false, notes); 
		}
		
		// The lists are set even when they are empty, so the 2D content always has them.
		m_cloudContent2D.setImageInfos(iis);
		m_cloudContent2D.setImagePOJOs(pojos);
		m_cloudContent2D.setImagePOJOLists(pojoLists);
		m_cloudSenderDlg.setProgress(90);
	}

	/**
	 * Returns the path of a file in the case's images folder: the zip assembly folder, then the
	 * case ID, then "images".
	 */
	private String createOutputFilename(String fileNameAndSuffix)
	{
		return CloudTools.getZipAssemblyFolder() + m_caseId + FileTools.getFileSeparator() + "images"
				+ FileTools.getFileSeparator() + fileNameAndSuffix;
	}
	
	/**
	 * Builds a new m_cloudContent3D with the same prefixed patient. It then takes either the
	 * CAD/CAM case file map from the 2D pass, the separate surface models, or the volume with its
	 * related files. Only the CAD/CAM case branch depends on an earlier
	 * updateCloudContent2DAndFiles call.
	 */
	public void updateCloudContent3D(boolean isViewerPackage, boolean isSurfaceScanTab, String notes, boolean isSendCadcamCaseSelected, boolean sendOnlyPlyFiles)
	{	
		//Set CloudContent3D  values
		m_cloudSenderDlg.setProgress(10);
		m_cloudContent3D = new CloudContent3D();
		Person person = new Person(m_CPatient.getPerson());
		String externalId = person.getExternalID();
		if (externalId != null && !externalId.startsWith("pmc"))
			person.setExternalID("pmc" + m_konakartId + "_" + externalId);
		m_cloudContent3D.setPatient(person);
		
		//Either the CAD/CAM case files or the 3D data:
		if (isSendCadcamCaseSelected)
		{	
			m_cloudContent3D.setCadcamCaseFiles(m_listOfCadcamCases);
		} 
		else
		{

			String cloudExportImagesFolder = CloudTools.getZipAssemblyFolder() + m_caseId + FileTools.getFileSeparator() + "images"
					+ FileTools.getFileSeparator();
			
	
			if (isSurfaceScanTab)
			{	
				exportSeparateSurfaceModels(isViewerPackage, cloudExportImagesFolder, sendOnlyPlyFiles);
			}
			else
			{
				// Does nothing beyond the patient when no 3D image was set.
				exportVolymeOr3x3D(cloudExportImagesFolder, notes);
			}
		}

	}
	
	
	/**
	 * For each surface model, optionally exports an STL through the steward and records its file
	 * name with the image subtype. It then fetches binary attachments 1001 to 1010 and, in
	 * PLY-only mode, attachment 1121 as a .ply file, recording each written attachment under the
	 * model's file name. The case name attribute 105 is set once for the whole set.
	 */
	private void exportSeparateSurfaceModels(boolean isViewerPackage, String cloudExportImagesFolder, boolean exportOnlyBinaryPLYs)
	{
		if (m_surfaceModels != null && !m_surfaceModels.isEmpty()) // Save stl files
		{
			m_cloudSenderDlg.setProgress(60);
			//Up to 10 binary attachments are included here along with the main binaries (stl)
			Hashtable<String, Integer> separateSMs = new Hashtable<String, Integer>();
			Hashtable<String, String> separateSMsAttachments = new Hashtable<String, String>(); //Bin attached binary model names
			for (CImage cimage : m_surfaceModels)
			{
				// The base name is the original imported name without its last extension, and the
				// parts are joined without dots. For example, "jaw.upper.ply" becomes "jawupper".
				// A name with no dot is used whole, and the UID is used when there is no original
				// name.
				String filenameBaseOrig =  cimage.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
				String filenameBaseUUID =  cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
				String filenameBase = "";
				if (filenameBaseOrig != null)
				{
					String[] parts = filenameBaseOrig.split("\\."); //Drop the file extension, e.g. .ply
					if (parts != null)
					{
						if (parts.length == 1)
						{
							filenameBase +=  parts[0];
						}
						else if (parts.length > 1)
						{
							for (int i = 0; i < (parts.length -1);i++)
								 filenameBase += parts[i];
						}
					}
					else
						filenameBase = filenameBaseUUID;
				}
				else
					filenameBase = filenameBaseUUID;
				// In PLY-only mode no STL is written, so the attachment map is keyed by this
				// original or base name instead of the STL's name.
				File exportFile = new File(filenameBaseOrig != null && !filenameBaseOrig.isEmpty() ? filenameBaseOrig :  filenameBase);
				if (!exportOnlyBinaryPLYs)
				{
					String exportName = m_CloudSteward.exportSTLToCloudPackage(cloudExportImagesFolder, cimage, filenameBase, isViewerPackage);
					RxLogWriter.writeLogMsg("Surface model exported with exportName: " + exportName);
					exportFile = new File(exportName);
					separateSMs.put(exportFile.getName(), cimage.getImageInfo().getImageSubType());
				}
				
				
				// Each ID from 1001 to 1010 is fetched. IDs that return no bytes or fail to write
				// are skipped.
				for (int i = 1001; i < 1011; i++)
				{
					File attachmentFile = exportBinAttachment(cloudExportImagesFolder, cimage, filenameBase, i, "");
					if (attachmentFile != null && attachmentFile.isFile())
					{	
						separateSMsAttachments.put(exportFile.getName(), attachmentFile.getName()); 
					}	
				}
				if (exportOnlyBinaryPLYs)
				{	//Export also binary ply
					File attachmentFile = exportBinAttachment(cloudExportImagesFolder, cimage, filenameBase, 1121, "ply");
					if (attachmentFile != null && attachmentFile.isFile())
					{	
						separateSMsAttachments.put(exportFile.getName(), attachmentFile.getName()); 
					}	
				}
			}
			m_cloudContent3D.setSeparateSMs(separateSMs);
			m_cloudContent3D.setSeparateSMsAttachments(separateSMsAttachments);
			
			LinkedList<ImageAttrib> cloudAttrib = new LinkedList<ImageAttrib>(); // new attributes for the cloud
			ImageAttrib ia = new ImageAttrib();
			ia.setAttribType(105); //Cloud case name
			ia.setStringValue(m_caseName);
			cloudAttrib.add(ia);
			m_cloudContent3D.setImageAttribs(cloudAttrib);
		}
	}


	/**
	 * Fetches one binary file for the image from the server and writes it into the images folder.
	 * The name is the base name with the given suffix, or "<base>_att<id>" when the suffix is null
	 * or empty. It returns null when the fetch throws, returns null, or the write throws.
	 */
	private File exportBinAttachment(String cloudExportImagesFolder, CImage cimage, String filenameBase, int cimageAttachmentID, String suffixToUse)
	{
		File attachmentFile = null;
		byte[] attribFileByteArr = null;
		try
		{	//Fetched from the server
			 attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(cimage, cimageAttachmentID);
		}
		catch (Exception e)
		{
			System.out.println("Binary attachment not found. " + e.getMessage());
		}
		if (attribFileByteArr != null )
		{
			String attachmentFileName = filenameBase;
			if (suffixToUse != null && !suffixToUse.isEmpty())
				attachmentFileName = filenameBase + "." + suffixToUse;
			else
				attachmentFileName = filenameBase + "_att" + cimageAttachmentID;
				
			String attachmentNameAndPath =	cloudExportImagesFolder + FileTools.getFileSeparator() + attachmentFileName; 
			try
			{
				attachmentFile = FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			}				
			catch (IOException e)
			{
				e.printStackTrace(System.out);
			}				
					
		}
		return attachmentFile;
	}

	/**
	 * Fills the 3D content from m_3DImage with its ImageInfo, filtered attributes, 3D views and
	 * renumbered annotations. It then writes the case files and finally adds the implants. The
	 * file name comes from the attribute of type 3 when there is one, else it is "image".
	 */
	private void exportVolymeOr3x3D(String cloudExportImagesFolder, String notes)
	{
		String fileName = "image";
		if( m_3DImage != null)
		{
			ImageInfo imgInfo = new ImageInfo(m_3DImage.getImageInfo());
			
			//POJO values 3d
			imgInfo.setPatientID(0);
			imgInfo.setHistoryID(0);
			
			LinkedList<ImageAttrib> attribs = m_3DImage.getAttributes();
			LinkedList<ImageAttrib> cloudAttrib = new LinkedList<ImageAttrib>(); // new attributes for the cloud
			for (ImageAttrib att : attribs)
			{
				int type = att.getAttribType();
				// The same attributes are dropped as in the 2D pass, except that type 300 is kept
				// when the image type is 5.
				if (type != 1 && type != 101
						&& !(type == 300 && imgInfo.getImageType() != 5) //Kept only for image type 5
						&& type != 1400) 
				{
					if (type != 1420 &&
							type != 1440 &&
							type != 1460 &&
							type != 1480 )
					{
						ImageAttrib newAttrib = new ImageAttrib(att);
						newAttrib.setAttribID(0);
						newAttrib.setImageID(0);
						cloudAttrib.add(newAttrib);
					}
				}
				// Checked for every attribute, so when several type 3 attributes exist, the last
				// one gives the file name.
				if (att.getAttribType() == 3)
				{
					fileName =  att.getStringValue();
				}
			}
			ImageAttrib ia = new ImageAttrib();
			ia.setAttribType(105); //Cloud case name
			ia.setStringValue(m_caseName);
			cloudAttrib.add(ia);
			m_cloudContent3D.setImageInfo(imgInfo);
			
			LinkedList<CView3d> cviews = m_3DImage.get3DViews();
			Hashtable<View3d, LinkedList<ViewAttrib>> viewHash = ContentConverter.convertExportSetCView3d(cviews, false);
			m_cloudContent3D.setCViews(viewHash);
			m_cloudContent3D.setImageAttribs(cloudAttrib);
			
			LinkedList<CAnnotation> annotations = m_3DImage.getCAnnotations();
			if (annotations != null)
			{
				Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
				// Same renumbering scheme as in the 2D pass: existing positive IDs and parent IDs
				// are negated, and temporary IDs start one below the lowest negated or negative
				// ID.
				int annoId = 0;
				int parentId =0;
				int tempAnnoId = -1; //Set references to recover after image import at the cloud
				for (CAnnotation canno : annotations )
				{
					annoId = canno.getAnnotationID();
					if (annoId > 0)
					{
						if (tempAnnoId > (-1 * annoId))
							tempAnnoId = (-1 * annoId);
					}
					else if (annoId < 0)
					{
						if (tempAnnoId > annoId)
							tempAnnoId = annoId;
					}
				}
				tempAnnoId--; //Any new child annotation added to the cloud array will have this as the parent id
				
				for (CAnnotation canno : annotations )
				{
					Annotation anno = new Annotation(canno.getAnnotation());
					anno.setImageID(0);
					annoId = anno.getAnnotationID();
					if (annoId > 0)
					{
						anno.setAnnotationID(-1 * annoId);  //Existing annotations get negative ids
					}
					parentId = anno.getParentID();
					if (parentId > 0)
						anno.setParentID(-1 * parentId); 
					LinkedList<AnnotationVertex> vertices;
					if (canno.canHaveVertices())
					{
						vertices = new  LinkedList<AnnotationVertex>();
						LinkedList<AnnotationVertex> verts = canno.getVertices();
						for (AnnotationVertex v : verts)
						{
							AnnotationVertex vertex = new AnnotationVertex(v);
							vertex.setVertexID(0);
							vertex.setAnnotationID(0);
							vertices.add(vertex);
						}
					}
					else
					{
						vertices = new  LinkedList<AnnotationVertex>(); //No vertices kept here
					}
					
					// Measurement text annotations are sent only in 3D. Each goes in with ID 0,
					// its positive parent ID negated, and no vertices.
					LinkedList<CAnnotation> mesTexts = canno.getMeasurementTextAnnotations();
					if (mesTexts != null)
					{
						for (CAnnotation txtAnno : mesTexts )
						{
							Annotation txt = new Annotation(txtAnno.getAnnotation());
							txt.setAnnotationID(0); //Measurement text annotations are sent without ids
							parentId = txt.getParentID();
							if (parentId > 0)
								txt.setParentID(-1 * parentId); 
							annoHash.put(txt, new  LinkedList<AnnotationVertex>());
						}
						
					}
					
					if (annoId == 0)
					{
						//When there are children of this object, add references to them to be handled later
						LinkedList<CAnnotation> children = canno.getChildren();
						if (children != null)
						{
							anno.setAnnotationID(tempAnnoId);
							for (CAnnotation cchildAnno : children )
							{
								Annotation child = new Annotation(cchildAnno.getAnnotation());
								child.setParentID(tempAnnoId); 
								child.setAnnotationID(0);
								child.setImageID(0);
								annoHash.put(child,   new  LinkedList<AnnotationVertex>()); //Object of a complex multipoint annotation is put here for each point.
							}
							tempAnnoId--;//Next set of children gets its own parent id
						}
					}
					annoHash.put(anno, vertices);
				}
				m_cloudContent3D.setAnnotations(annoHash);
			}
			m_cloudSenderDlg.setProgress(60);
			// Runs after the metadata is filled and before the implants are added. Its surface
			// model branch also writes into m_cloudContent3D.
			export3DCaseFiles(cloudExportImagesFolder, fileName, imgInfo, notes);
			
					
			//Set implants with their abutments to the content
			LinkedList<CImplant> implants = m_3DImage.getImplants();
			HashMap<Implant, Abutment> implantHash = new  HashMap<Implant, Abutment>();
			// Each implant becomes a key. A surface scan entry carries its export geometry and no
			// abutment, an implant with an abutment maps to that abutment, and every other implant
			// maps to null.
			for (CImplant cimp : implants)
			{
				Implant imp = new Implant(cimp.getImplant());
				if (cimp.isSurfaceScan()) //Surface scan is sent as an implant entry
				{
					Point3d upperCtrl = cimp.getExportUpperCtrl();
					Point3d lowerCtrl = cimp.getExportLowerCtrl();
					double length = cimp.getExportLength();
					double diam = cimp.getExportDiam();
					// The occlusal point comes from the upper control point and the apical point
					// from the lower one. A single diameter fills all three diameter fields, and
					// the rotation is 0.
					imp.setOcclusalX(upperCtrl.x);
					imp.setOcclusalY(upperCtrl.y);
					imp.setOcclusalZ(upperCtrl.z);
					imp.setApicalX(lowerCtrl.x);
					imp.setApicalY(lowerCtrl.y);
					imp.setApicalZ(lowerCtrl.z);
					imp.setApicalDiam(diam);
					imp.setOcclusalDiam(diam);
					imp.setDisplayDiam(diam);
					imp.setImplantLength(length);
					imp.setRotation(0d);
					String exportName = cimp.getExportName(); //Is for example Bridge_section_1.stl or 49712200_7.ply
					if (exportName != null)
					{
						imp.setSourceFile(exportName);
					}
					imp.setModel("Surface scan");
					implantHash.put(imp, null);
				}
				else if (cimp.hasAbutment())
				{
					implantHash.put(imp, cimp.getAbutment());
				}
				else
				{
					implantHash.put(imp, null);
				}
			}
			// Implants are set only when there is at least one, so the 3D content otherwise keeps
			// whatever the default is.
			if (!implantHash.isEmpty())
				m_cloudContent3D.setImplants(implantHash);
		}
	}

	/**
	 * Writes either a DICOM file of the 3D image with its info file, or, when the image contains a
	 * proface or intraoral scan, the surface model files exported by the steward. In the second
	 * case the file names are recorded under the image ID as related surface models.
	 */
	private void export3DCaseFiles(String cloudExportImagesFolder, String fileName, ImageInfo imgInfo, String notes)
	{
		//Create .dcm
		if (!m_img3dContainsProface && !m_img3dContainsIOscan)
		{	
			String suff = imgInfo.getImageFormat();
			// The folder path already ends with a separator, so the name is appended directly.
			String dcmOutname = cloudExportImagesFolder + fileName + "." + suff;
			String  infonameWithoutSuffix = cloudExportImagesFolder + fileName;
			CDecodedImage cdimage = new CDecodedImage(m_3DImage);
			System.out.println("CloudPackageHandlerexport3DCaseFiles(): writing image to local file:" + fileName);
			String clientAeTitle = "ROMEXIS";
			boolean sendAnnotations = false;
			boolean sendLUT = false;
			String[] forcedSOPClasses = null;
			String[] forcedModalities = null;
			try 
			{
				RxLogWriter.writeLogMsg("Cloud: Writing 3d image file " + dcmOutname);
				// The AE title is fixed, and annotations and the LUT are not sent. Any exception
				// in these three steps is printed and stops the remaining steps.
				DcmImage.saveImage(clientAeTitle, m_CPatient, cdimage, false, true, null, dcmOutname, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities);
				RxLogWriter.writeLogMsg("Cloud: Writing info file " + infonameWithoutSuffix);
				m_CloudSteward.writeCloudImageInfoFile(cdimage, suff, m_CPatient, infonameWithoutSuffix, false, notes);
				
				DicomTools.exportCImageValues(cdimage.getCImage(), dcmOutname, true, true, true, true);
				
			}
			catch (Exception ex)
			{ 
				System.out.println(ex);
			}
		}
		else
		{ // Proface or IO scan files
					
			LinkedList<String> surfaceModelList = m_CloudSteward.export3x3DforCloudPackage(cloudExportImagesFolder, fileName, 
																								m_img3dContainsProface, m_img3dContainsIOscan);

			
			Hashtable<String, Integer> relatedSurfaceModels = new  Hashtable<String, Integer>();
			
			for (String item : surfaceModelList)
			{
				File surfaceModelFile = new File(item);
				String name = surfaceModelFile.getName();
				relatedSurfaceModels.put(name, imgInfo.getImageID());
			}
			m_cloudContent3D.setRelatedSurfaceModels(relatedSurfaceModels );
		}
	}
	
	/**
	 * Serializes the content to "<caseName>.xml" in the zip assembly folder. A 2D case holds only
	 * the 2D content; otherwise the 3D content is written first and then the 2D content, and a
	 * reader must read the objects in that order.
	 */
	public void writeCloudCaseXmlToCaseFolder(boolean sending2DCase)
	{
		String strContXMLFile = CloudTools.getZipAssemblyFolder() + m_caseName + ".xml";	
		File xmlFile  = new File(strContXMLFile);
		FileOutputStream xmlStream = null; 
		XMLEncoder encoder = null;
        try
        {	
            xmlStream = new FileOutputStream(xmlFile);
            encoder = new XMLEncoder(new BufferedOutputStream(xmlStream));
            if (sending2DCase)
            {
            	encoder.writeObject(m_cloudContent2D);
            }
            else
            {	
            	encoder.writeObject(m_cloudContent3D); //First 3d, then 2d
            	encoder.writeObject(m_cloudContent2D);
            }
            // Progress reaches 100 only when every write succeeded. On an exception the trace is
            // printed and the streams are still closed in the finally block.
            m_cloudSenderDlg.setProgress(100);
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        }
        finally
        {
        	try
        	{
        		if (encoder != null)
        		{	
        			encoder.flush();
        			encoder.close();
        		}
				if (xmlStream != null)
				{
					xmlStream.close();
				}
			} 
        	catch (IOException ioe)
	        {
	            ioe.printStackTrace(System.out);
	        }
        	catch (Exception e)
	        {
	            e.printStackTrace(System.out);
	        }
        }
	}
	
	/**
	 * Paints the decoded image with its annotations and measurements into a new RGB image that has
	 * the display image's width and height. The view is put into printing mode and sized to the
	 * image before painting.
	 */
	public BufferedImage getPaintedImage(CDecodedImage cdimage)
	{	
		BufferedImage dspImg = cdimage.getDisplayImage(false);
		
		int width =  dspImg.getWidth();
		int height =  dspImg.getHeight();
		BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		ImageView view = new ImageView (cdimage);
		
		view.setShowAnnotationsMode(true);
		view.setShowMeasurementsMode(true);
		view.setViewSize(width, height);
		view.resetAnnotationShapes();
		view.deselectAnnotations();
		Graphics2D g = bimage.createGraphics();

		// The font size comes from getScaledFontSize, so text keeps about the same physical size
		// whatever the pixel spacing of the image.
		Font annotationFont = new Font("afont", Font.PLAIN, getScaledFontSize(cdimage)); 
		// font size scaled to the image calibration
		g.setFont(annotationFont); //no need to return original as it is not panel's g
		view.setIsPrinting(true);
		view.paintImage(g, null, false);
		
		g.dispose();

		
		view.resetAnnotationShapes();
		
		return bimage;
	}
	
	/**
	 * Converts the font size setting from points to pixels using the image calibration. For
	 * example, 12 pt gives 12 × 0.3527 = 4.2324 mm, and at 0.1 mm per pixel that is 42.324, which
	 * rounds to 42.
	 */
	public int getScaledFontSize(CDecodedImage cdimage)
	{
		int annotationFontSize = RxSettings.getGN(203, 12); //Cloud annotation font size setting
		
		// A setting below 1 falls back to 12 points.
		if (annotationFontSize < 1)
		{
			annotationFontSize = 12;
		}
		double requestedFontSizeInMM = annotationFontSize * 0.3527; //Points to millimetres
		
		double pixelHeightInMM = cdimage.getCImage().getCalibScale();
		double requestedFontSizeInPixels = requestedFontSizeInMM/ pixelHeightInMM;
		// Adding 0.5 before the cast rounds positive values to the nearest integer.
		int size = (int) (requestedFontSizeInPixels + 0.5);
		
		return size;
	}

	/**
	 * The image set here is added to the attachments only when updateCloudContent2DAndFiles is
	 * called with isSendCadcamCaseSelected true.
	 */
	public void setCadcamCaseCImage(CImage cadcamCaseCImage)
	{
		m_CadcamCaseCImage = cadcamCaseCImage;
	}
}
