/*
 * Loads a patient's studies and images through an IImagingProxy into the per-type image lists held
 * by the ImgContext base class, decoding each image and building thumbnails where needed.
 * loadImages drives the work: it reloads the studies, takes the image descriptors from the patient
 * or the server, skips images already held, fetches and decodes the rest, then links images to
 * studies and reports progress to a listener. The template helpers look in the loaded studies
 * first and fall back to the server. addRetakeToStudy copies the study placement of an earlier
 * image onto a new image.
 */
package renvitec.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import belsatec.res.img.ResImg;

import renvitec.ui.MainImageFrame;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.Template;

import solmetra.types.CPatient;

public class ImgLoader extends ImgContext {
	/**
	 * Set by initLoading or at the start of loadImages, and cleared only when loadImages
	 * completes, so an exception thrown out of loadImages leaves it true.
	 */
	private boolean m_bIsLoading = false;

	public LinkedList<ImageInfo> listImageInfo = new LinkedList<ImageInfo>();

	/**
	 * This is the constructor for ImgLoader.
	 */
	public ImgLoader(CPatient patient) {
		super(patient);
	}

	public boolean isLoading() {
		return m_bIsLoading;
	}

	public void initLoading() {
		m_bIsLoading = true;
	}
	
	/**
	 * Only a thrown error, which is logged, gives false. A null or empty result still returns true
	 * and leaves m_CStudies unchanged, which inside loadImages means null.
	 */
	public boolean loadStudies(IImagingProxy imagingProxy) {
		Study study = new Study();
		study.setPatientID(getPatientID());

		ArrayList<CStudy> cstudies = null;
		try {
			cstudies = imagingProxy.selectCStudies(study);
		}
		catch (Throwable e) {
			RxLogWriter.writeLogMsg("Failed to load studies for patient "+getName()+"\n"+e.getMessage(), true);
			return false;
		}

		if (cstudies!=null && !cstudies.isEmpty()) {
			setCStudies(cstudies);
			return true;
		}
		
		return true;
	}

	public void loadImages(IImagingProxy imagingProxy, IImgLoaderListener listener, boolean refresh) throws Exception {
		CDecodedImage cdimage;
		CImage cimage;
		ArrayList<CDecodedImage> listImages;
		ImageInfo imageInfo = new ImageInfo();
		int type;
		int id;
		int numImages = 0;
		boolean bResetImageArr = true;
		boolean getPixels = true;
		boolean getThumbnail = true;
		m_bIsLoading = true;
		// Clearing first means a failed or empty study load leaves no studies rather than stale
		// ones from an earlier load.
		m_CStudies = null;
		
		loadStudies(imagingProxy);

		imageInfo.setPatientID(getPatientID());
		if(m_CPatient.getImageList() != null) {
			// The patient's own list is used directly rather than copied, and the cast requires it
			// to be a LinkedList.
			listImageInfo = (LinkedList<ImageInfo>) m_CPatient.getImageList();
		}else {
			listImageInfo = getImageInfos(imagingProxy);			
		}
		
		Iterator<ImageInfo> it = listImageInfo.iterator();
		
		listener.setNumImages(listImageInfo.size());
		
		long startTime = System.currentTimeMillis();
	
		while (it.hasNext()) {
			imageInfo = it.next();
			numImages++;
			
			type = imageInfo.getImageType();

			// Types 5 and 8 are only loaded when their subtype is 2
			if (type!=5 && type!=8 || imageInfo.getImageSubType()==2) {

			
			id = imageInfo.getImageID();

			if (refresh) {
				cdimage = findImage(id);
				if (cdimage!=null) {
					continue;
				}
			}
			
			// A type 3 image with a zero tooth mask goes into the type 7 list; for example, type 3
			// with mask 0 uses getImages(7), while type 3 with any other mask uses getImages(3).
			if (type==3 && imageInfo.getToothMask()==0) {
				listImages = getImages(7);
			}
			else {
				listImages = getImages(type);
			}

			// The duplicate check is by image ID within the chosen list only.
			if (isLoaded(id, listImages)) {
				continue;
			}

			try {
				// Type 9 images are fetched with both boolean arguments false and are stored
				// without decoding.
				if (type==9) {
					cimage = imagingProxy.getCImage(imageInfo, false, false);
				}
				else {
					cimage = imagingProxy.getCImage(imageInfo, true, true);
				}
			}
			catch (Throwable e) {
				// A failed fetch is logged and skipped, so one bad image does not stop the
				// remaining ones.
				e.printStackTrace(System.out);
			
				String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + imageInfo.getImageID() + ":t:" + imageInfo.getImageType() + ":s:" + imageInfo.getImageSubType() + "\n\n" + e;
				RxLogWriter.writeLogMsg( msg, true);

				continue;
			}
		
			if (type==9) {
				cdimage = new CDecodedImage(cimage);
				cdimage.resetModifiedFlag();
				listImages.add(cdimage);
				continue;
			}
			else {
				try {
					cdimage = new CDecodedImage(cimage);
					cdimage.decode(true);

					// Outside viewer mode, an image that arrived without a thumbnail gets one
					// generated and passed to MainImageFrame.updateThumbnail. The thumbnail, if
					// set, then replaces the image, which is marked as a thumbnail and left
					// unmodified.
					if (!cdimage.getCImage().isThumbnail()) {
						// Create the missing thumbnail from the image
						Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
						if (!isViewer) {
							System.out.println("IMAGE HAS NO THUMBNAIL:"+cdimage.getCImage().getImageID()+":"+cdimage.getCImage().getImageDateTime());
							cdimage.regenerateImage();
							cdimage.setModifiedFlag();
							MainImageFrame.updateThumbnail(cdimage, imagingProxy, null);
							if (cdimage.getImageThumbnail()!=null) {
								cdimage.setImage(cdimage.getImageThumbnail());
							}
							cdimage.getCImage().setIsThumbnail(true);
							cdimage.resetModifiedFlag();
						}
					}
				}
				catch (Throwable e) {
					String msg = ResImg.E_DECODE_IMAGE + " image id: " + cimage.getImageID() + "\n\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					continue;
				}
				
				try {
					// In viewer mode the image can still lack a thumbnail here, so a thumbnail is
					// built from the display image and kept only on this object.
					if (!cdimage.getCImage().isThumbnail()) {
						cdimage.regenerateImage();
						cdimage.setImageThumbnail(cdimage.getDisplayImage(true));
					}
				}
				catch (Throwable e) {
					String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + cdimage.getImageID() + "\n\n" + e;
					RxLogWriter.writeLogMsg(msg, true);
					continue;
				}
			}
			
			listImages.add(cdimage);
			// Type 9 images leave the loop earlier, so they neither set m_bIsDirty nor advance the
			// listener's progress count. The count passed includes skipped descriptors because
			// numImages grows for each one.
			m_bIsDirty = true;
			
			listener.setNumImagesLoaded(numImages);

			}
		}
		
		long timeLapsed = System.currentTimeMillis() - startTime;
		
		
		
		addImagesToStudies();

		// Reports one more than the number of descriptors, after the images have been linked to
		// their studies.
		listener.setNumImagesLoaded(listImageInfo.size() + 1);

		if (refresh) {
			sortData();
		}
		
		m_bImagesLoaded = true;
		m_bIsLoading = false;
	}

	/**
	 * Linear scan returning the template of the first study whose template ID matches, or null
	 * when there are no studies or no match.
	 */
	private CTemplate getCTemplate(int templateID) {
		CTemplate ctemplate = null;

		if (m_CStudies!=null) {
			int size = m_CStudies.size();
			for (int n = 0; n<size; n++) {
				CStudy cstudy = m_CStudies.get(n);
				if (cstudy.getCTemplate().getTemplateID() == templateID) {
					ctemplate = cstudy.getCTemplate();
					break;
				}
			}
		}
		
		return ctemplate;
	}
	
	/**
	 * Prefers the description of a locally loaded template and asks the server only when that
	 * gives null. A server failure is logged and null is returned.
	 */
	public String getTemplateName(int templateID, IImagingProxy imagingProxy) {
		String name = null;
		CTemplate ctemplate = getCTemplate(templateID);

		if (ctemplate!=null) {
			name = ctemplate.getDescription();
		}
		
		if (name==null) {
			try {
				Template template = imagingProxy.selectTemplate(templateID);
				name = template.getDescription();
			}
			catch (Throwable e) {
				RxLogWriter.writeLogMsg("Failed to get Template for ID "+templateID+"\n"+e, false);
			}
		}

		return name;
	}

	public int getTemplateImageCount(int templateID, IImagingProxy imagingProxy) {
		// The count is the number of non-void images, and -1 comes back when no template is
		// found locally or on the server.
		int count = -1;
		CTemplate ctemplate = getCTemplate(templateID);

		if (ctemplate==null) {
			try {
				ctemplate = imagingProxy.selectCTemplate(templateID);
			}
			catch (Throwable e) {
				RxLogWriter.writeLogMsg("Failed to get CTemplate for ID "+templateID+"\n"+e, false);
			}
		}
		
		// For example, a template with three images, one of them void, gives 2. A template with no
		// image list gives 0.
		if (ctemplate != null) {
			count = 0;
			LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
			if (ctemplateImages!=null) {
				for (CTemplateImage ctimage: ctemplateImages) {
					if (!ctimage.isVoid()) {
						count++;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Returns null when no studies are loaded or no study image refers to retakeFromID. Server
	 * errors from insertStudyImage propagate.
	 */
	public CStudy addRetakeToStudy(IImagingProxy imagingProxy, int retakeFromID, CDecodedImage cdimage, int providerID) throws Exception {
		if (m_CStudies==null) {
			return null;
		}
		
		int imageID = cdimage.getImageID();
		CStudy cstudy = null;
		int size = m_CStudies.size();

		for (int n = 0; n<size; n++) {
			cstudy = m_CStudies.get(n);

			LinkedList<CTemplateImage> ctemplateImages = cstudy.getCTemplateImages();
			if (ctemplateImages != null) {
				for (CTemplateImage ctimage: ctemplateImages) {
					LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
					if (cstudyImages!=null) {
						for (CStudyImage cstudyImage: cstudyImages) {
							CDecodedImage ci = cstudyImage.getCDecodedImage();
							// At the first match, the old study image record is copied with the
							// new image ID, cleared update date and time, and providerID as
							// updater. The copy is inserted on the server, and the returned record
							// is linked to cdimage under the same template image.
							if (ci.getImageID() == retakeFromID) {
								StudyImage studyImage = new StudyImage(cstudyImage.getStudyImage());
								studyImage.setImageID(imageID);
								studyImage.setUpdatedDate(0);
								studyImage.setUpdatedTime(0);
								studyImage.setUpdatedBy(providerID);
								studyImage = imagingProxy.insertStudyImage(studyImage);

								CStudyImage csImage = new CStudyImage(studyImage);
								csImage.setCDecodedImage(cdimage);
								
								ctimage.addCStudyImage(csImage);
								
								
								return cstudy;
							}
						}
					}
				}
			}
		}
		
		return null;
	}

	
	private LinkedList<ImageInfo> getImageInfos(IImagingProxy imagingProxy) throws Exception {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID(getPatientID());
		return imagingProxy.getImageInfos(imageInfo);
		
	}
	
	private boolean isLoaded(int nImageID, ArrayList<CDecodedImage> listImages) {
		Iterator<CDecodedImage> it = listImages.iterator();
		CDecodedImage cdimage;
		boolean bIsLoaded = false;

		// Stops at the first image whose ID matches; an empty list gives false.
		while (it.hasNext() && !bIsLoaded) {
			cdimage = it.next();
			bIsLoaded = cdimage.getImageID()==nImageID;
		}

		return bIsLoaded;
	}
}
