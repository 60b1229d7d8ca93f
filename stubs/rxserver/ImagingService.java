/*
 * Stands in for the application server's IImagingProxy (sellemex.iserver): images with their
 * original bytes, thumbnails, attributes, image-specific binary files, overlays, DICOM AE
 * settings and the implant library, kept in the replacement's in-memory store
 * (rxserver.RxStore). Only the members that the client calls.
 */
package rxserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;

import ralradex.tools.RxTimeTools;

import sellemex.types.CDicomAe;
import sellemex.tools.IpFile;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.CView3d;
import sellemex.types.TransferImage;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.Annotation;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageOperation;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.Overlay;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.Template;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CPatient;

public class ImagingService {

	private static final String INFO = "ImageInfo";
	private static final String AE = "DicomAe";

	private final RxStore m_Store;

	public ImagingService(RxStore store) {
		m_Store = store;
	}

	private Map<Object, CImage> images() {
		return m_Store.<CImage>map("CImage");
	}

	private Map<Object, byte[]> data(String kind) {
		return m_Store.<byte[]>map(kind);
	}

	/* ---- images ---- */

	/** Stores the image under the next id with its original bytes; the patient owns it. */
	public CImage insertImage(CPatient patient, CStudy study, CImage cimage, byte[] imageData, int clientWsId,
			boolean returnData) throws Exception {
		synchronized (m_Store) {
			ImageInfo info = cimage.getImageInfo();
			if (patient != null)
				info.setPatientID(patient.getPersonID());
			if (info.getImageDate() == 0)
				info.setImageDate(RxTimeTools.getDateInt());
			if (info.getImageTime() == 0)
				info.setImageTime(RxTimeTools.getTimeInt());
			m_Store.insert(INFO, "setImageID", info);
			int id = info.getImageID();
			if (cimage.getAttrib(1) == null) // the image's file in the store, as the 2D module's ceph export names it
				cimage.replaceAttribute(1, id + "." + info.getImageFormat());
			if (cimage.getAttrib(CImage.AT_IMAGE_INSTANCE_UID) == null) // one made from the id as the client makes it; a DICOM image brings its own
				sellemex.tools.DicomTools.generateImageInstanceUID(cimage);
			if (cimage.getAttributes() == null)
				cimage.setAttributes(new LinkedList<ImageAttrib>());
			else {
				for (ImageAttrib attrib : cimage.getAttributes()) {
					attrib.setImageID(id);
					if (attrib.getAttribID() == 0)
						attrib.setAttribID(m_Store.nextId("ImageAttrib"));
				}
			}
			// a surface scan brings its .pro data in the image itself
			if (imageData == null)
				imageData = cimage.getSurfaceScanImage();
			// a volume brings its voxels as its raw image (a CBCT capture, a DICOMDIR import, a stitch)
			if (imageData == null && cimage.getRawImage() != null)
				imageData = volumeFile(patient, cimage);
			if (imageData != null)
				data("OrigData").put(id, imageData);
			CImage stored = new CImage(cimage);
			stored.resetImageArr();
			stored.set3DViews(cimage.get3DViews()); // a volume's saved views go with it
			images().put(id, stored);
			return cimage;
		}
	}

	public CImage insertImage(CPatient patient, CStudy study, CImage cimage, byte[] imageData, int clientWsId,
			boolean returnData, String subDirectory) throws Exception {
		return insertImage(patient, study, cimage, imageData, clientWsId, returnData);
	}

	/** The images that match the query by example and have its status (1: active, 3: deleted, 5: inactive). */
	public LinkedList<ImageInfo> getImageInfos(ImageInfo query) {
		LinkedList<ImageInfo> result = m_Store.select(INFO, query, true);
		result.removeIf(info -> query != null && info.getStatus() != query.getStatus());
		return result;
	}

	public LinkedList<ImageInfo> selectImageInfo(ImageInfo query) {
		return m_Store.select(INFO, query, true);
	}

	public int getImageCount(ImageInfo query, boolean considerDeleted, boolean considerArchived) {
		return getImageInfos(query).size();
	}

	/**
	 * The stored image that the info names (by its id, else the latest that matches it by example;
	 * null when none does); its pixels are the thumbnail when asked and one is kept, else the
	 * original bytes when the image or a thumbnail is asked.
	 */
	public CImage getCImage(ImageInfo info, boolean loadImage, boolean loadThumbnail) throws Exception {
		synchronized (m_Store) {
			if (info.getImageID() == 0) {
				LinkedList<ImageInfo> found = getImageInfos(info);
				if (found.isEmpty())
					return null;
				info = found.getLast();
			}
			CImage stored = images().get(info.getImageID());
			if (stored == null)
				throw new Exception("No image " + info.getImageID());
			CImage image = new CImage(stored);
			image.set3DViews(stored.get3DViews());
			byte[] thumbnail = data("Thumbnail").get(info.getImageID());
			if (loadThumbnail && thumbnail != null) {
				image.setImageArr(thumbnail);
				image.setIsThumbnail(true);
			} else if (loadImage || loadThumbnail) {
				image.setImageArr(data("OrigData").get(info.getImageID()));
				// a surface scan (type 8) comes with its .pro data as the scan image
				if (loadImage && image.getImageType() == 8)
					image.setSurfaceScanImage(image.getArrImage());
				// a volume (CBCT) comes with its voxels decoded as its raw image, as the 3D module opens it
				if (loadImage && !loadThumbnail && image.is3dVolume() && image.getArrImage() != null) {
					image.setRawImage(volume(image.getArrImage()));
					image.resetImageArr();
				}
			} else {
				image.resetImageData();
			}
			return image;
		}
	}

	/** The voxels of a stored volume's DICOM file. */
	private static sellemex.types.RawImage volume(byte[] bytes) throws Exception {
		valroro.service.DcmImage dcm = new valroro.service.DcmImage();
		dcm.loadImage(bytes);
		return dcm.getCDImage().getCImage().getRawImage();
	}

	/** The enhanced CT DICOM file of a volume sent as its raw image, written by the client's own DICOM writer. */
	private static byte[] volumeFile(CPatient patient, CImage cimage) throws Exception {
		java.io.File file = java.io.File.createTempFile("volume", ".dcm");
		try {
			valroro.service.DcmImage.saveImage("RXSERVER", patient, new sellemex.types.CDecodedImage(cimage), false,
					true, null, file.getPath(), null, false, false, null, null);
			return java.nio.file.Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
		}
	}

	/**
	 * The preview of a stored volume at one frame (the number the preview's slider gives, the middle
	 * frame when out of range): a copy of the image whose raw image shows that frame in each of the
	 * volume's frame slots, read from the stored DICOM bytes.
	 */
	public CImage getPreviewCImage(CImage cimage, int frame) throws Exception {
		byte[] bytes = getOrigImageData(cimage);
		if (bytes == null)
			throw new Exception("No image data " + cimage.getImageID());
		valroro.service.DcmImage dcm = new valroro.service.DcmImage();
		dcm.loadImage(bytes);
		sellemex.types.RawImage volume = dcm.getCDImage().getCImage().getRawImage();
		if (frame < 0 || frame >= volume.getNumFrames())
			frame = volume.getNumFrames() / 2;
		short[][] frames = new short[volume.getNumFrames()][];
		java.util.Arrays.fill(frames, volume.getData16()[frame]);
		sellemex.types.RawImage preview = new sellemex.types.RawImage(volume.getWidth(), volume.getHeight(),
				volume.getNumFrames(), frames, null);
		preview.setMinValue(volume.getMinValue());
		preview.setMaxValue(volume.getMaxValue());
		CImage image = new CImage(images().get(cimage.getImageID()));
		image.resetImageData();
		image.setRawImage(preview);
		return image;
	}

	public byte[] getOrigImageData(CImage cimage) {
		return data("OrigData").get(cimage.getImageID());
	}

	public CImage updateImage(CImage cimage) throws Exception {
		synchronized (m_Store) {
			int id = cimage.getImageID();
			if (!images().containsKey(id))
				throw new Exception("No image " + id);
			m_Store.replace(INFO, "getImageID", cimage.getImageInfo());
			CImage stored = new CImage(cimage);
			stored.resetImageArr();
			stored.set3DViews(cimage.get3DViews()); // a volume's saved views go with it
			images().put(id, stored);
			return cimage;
		}
	}

	public CImage updateExistingImage(CImage cimage, byte[] imageData, byte[] thumbnailData) throws Exception {
		synchronized (m_Store) {
			if (imageData != null)
				data("OrigData").put(cimage.getImageID(), imageData);
			if (thumbnailData != null)
				data("Thumbnail").put(cimage.getImageID(), thumbnailData);
			return updateImage(cimage);
		}
	}

	public ImageInfo updateImageInfo(ImageInfo oldInfo, ImageInfo newInfo) {
		synchronized (m_Store) {
			newInfo.setImageID(oldInfo.getImageID());
			m_Store.replace(INFO, "getImageID", newInfo);
			CImage stored = images().get(newInfo.getImageID());
			if (stored != null)
				stored.setImageInfo(newInfo);
			return newInfo;
		}
	}

	/** Keeps the image's transfer image as its JPEG thumbnail. */
	public CImage replaceThumbnail(CImage cimage) throws Exception {
		if (cimage.getTransferImage() != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			java.awt.image.BufferedImage thumb = cimage.getTransferImage().getAsBufferedImage();
			java.awt.image.BufferedImage rgb = new java.awt.image.BufferedImage(thumb.getWidth(), thumb.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(thumb, 0, 0, java.awt.Color.WHITE, null); // JPEG has no alpha: ImageIO writes nothing for ARGB
			ImageIO.write(rgb, "jpg", out);
			data("Thumbnail").put(cimage.getImageID(), out.toByteArray());
		}
		cimage.replaceAttribute(101, cimage.getImageID() + ".jpg"); // the thumbnail's file in the store, which the ceph import copies
		return cimage;
	}

	/** Marks the image's row deleted (status 3); queries by example (status 1) no longer find it. */
	public void deleteImage(CImage cimage) {
		synchronized (m_Store) {
			CImage stored = images().get(cimage.getImageID());
			if (stored != null) {
				stored.getImageInfo().setStatus(3);
				m_Store.replace(INFO, "getImageID", stored.getImageInfo());
			}
		}
	}

	public void updateImageParam(ImageParam param) {
		synchronized (m_Store) {
			CImage stored = images().get(param.getImageID());
			if (stored == null)
				return;
			if (stored.getImageParams() == null)
				stored.setImageParams(new LinkedList<ImageParam>());
			LinkedList<ImageParam> params = stored.getImageParams();
			for (int n = 0; n < params.size(); n++) {
				if (params.get(n).getParamNumber() == param.getParamNumber()) {
					params.set(n, param);
					return;
				}
			}
			params.add(param);
		}
	}

	/** Decodes the image file bytes (of the given format) into a transfer image. */
	public TransferImage readAsTransferImage(byte[] imageData, String format) throws Exception {
		return new TransferImage(IpFile.readAsBufferedImage(imageData, format));
	}

	/* ---- attributes and binary files ---- */

	public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib query) {
		synchronized (m_Store) {
			LinkedList<ImageAttrib> result = new LinkedList<ImageAttrib>();
			for (CImage image : images().values()) {
				if (image.getAttributes() == null)
					continue;
				for (ImageAttrib attrib : image.getAttributes()) {
					if (RxStore.matches(query, attrib, true))
						result.add(attrib);
				}
			}
			return result;
		}
	}

	public ImageAttrib updateImageAttrib(ImageAttrib oldAttrib, ImageAttrib newAttrib) throws Exception {
		synchronized (m_Store) {
			CImage stored = images().get(newAttrib.getImageID());
			if (stored == null)
				throw new Exception("No image " + newAttrib.getImageID());
			ImageAttrib existing = stored.getAttrib(newAttrib.getAttribType());
			newAttrib.setAttribID(existing != null ? existing.getAttribID() : m_Store.nextId("ImageAttrib"));
			stored.replaceAttribute(newAttrib);
			return newAttrib;
		}
	}

	public ImageAttrib saveImageSpecificBinaryFile(int userId, CImage cimage, int attribType, byte[] fileBytes) {
		data("BinaryFile").put(cimage.getImageID() + "/" + attribType, fileBytes);
		ImageAttrib attrib = new ImageAttrib();
		attrib.setImageID(cimage.getImageID());
		attrib.setAttribType(attribType);
		attrib.setUpdatedBy(userId);
		return attrib;
	}

	public byte[] getImageSpecificBinaryFile(CImage cimage, int attribType) {
		return data("BinaryFile").get(cimage.getImageID() + "/" + attribType);
	}

	public void deleteImageSpecificBinaryFile(CImage cimage, int attribType) {
		data("BinaryFile").remove(cimage.getImageID() + "/" + attribType);
	}

	/** The size of the image's original bytes. */
	public long getImageSizeOnDisk(CImage cimage, int pathAttribType) {
		byte[] bytes = data("OrigData").get(cimage.getImageID());
		return bytes == null ? 0 : bytes.length;
	}

	/** The size of a binary file saved with saveBinaryFile. */
	public long getImageSizeOnDisk(String path) {
		byte[] bytes = getBinaryFile(path);
		return bytes == null ? 0 : bytes.length;
	}

	/** Keeps a file linked to the image under a path made of the image id and the file name pattern. */
	public String saveBinaryFile(CImage parentImage, String fileNamePattern, byte[] fileBytes) {
		String path = parentImage.getImageID() + "/" + fileNamePattern;
		data("BinaryPath").put(path, fileBytes);
		return path;
	}

	public byte[] getBinaryFile(String path) {
		return data("BinaryPath").get(path);
	}

	/**
	 * Puts the image's bytes back from the archive under its id (the meta data are the original
	 * bytes) and marks it returned from the archive; the image comes back with them when asked.
	 */
	public CImage retrieveImageFromArchive(CPatient patient, CImage cimage, byte[] meta, boolean download)
			throws Exception {
		synchronized (m_Store) {
			if (meta != null)
				data("OrigData").put(cimage.getImageID(), meta);
			cimage.replaceAttribute(CImage.AT_LTA_STATUS, CImage.LTA_RETURNED_FROM_ARCHIVE);
			updateImage(cimage);
			return getCImage(cimage.getImageInfo(), download, false);
		}
	}

	/**
	 * The patients with an image of the type (0: any) dated in the range (0: open) whose comments
	 * (attribute 2) hold the text.
	 */
	public ArrayList<CPatient> findPatientsByImageProperties(int imageType, int dateFrom, int dateTo, String comments) {
		synchronized (m_Store) {
			java.util.TreeSet<Integer> ids = new java.util.TreeSet<Integer>();
			for (CImage image : images().values()) {
				ImageInfo info = image.getImageInfo();
				ImageAttrib comment = image.getAttrib(CImage.AT_IMAGE_COMMENTS);
				String text = comment == null ? null : comment.getStringValue();
				if ((imageType == 0 || info.getImageType() == imageType) && info.getImageDate() >= dateFrom
						&& (dateTo == 0 || info.getImageDate() <= dateTo) && (comments == null || comments.isEmpty()
						|| (text != null && RxStore.like("%" + comments + "%", text, false))))
					ids.add(info.getPatientID());
			}
			ArrayList<CPatient> result = new ArrayList<CPatient>();
			ResourceService persons = new ResourceService(m_Store);
			for (int id : ids) {
				solmetra.typesg.Person query = new solmetra.typesg.Person();
				query.setPersonID(id);
				result.addAll(persons.selectCPatient(query, true, null));
			}
			return result;
		}
	}

	/* ---- annotations, image operations and 3D views ---- */

	public LinkedList<Annotation> selectAnnotation(Annotation query) {
		return m_Store.select("Annotation", query, true);
	}

	public LinkedList<ImageOperation> selectImageOperation(ImageOperation query) {
		return m_Store.select("ImageOperation", query, true);
	}

	public LinkedList<View3d> selectView3Ds(View3d query) {
		return m_Store.select("View3d", query, true);
	}

	/** Stores the view, its attributes and its sub views (each under the view as parent) under new ids. */
	public CView3d insertCView3d(CView3d cview) {
		synchronized (m_Store) {
			View3d view = m_Store.insert("View3d", "setViewID", cview.getView3d());
			if (cview.getViewAttributes() != null) {
				for (ViewAttrib attrib : cview.getViewAttributes()) {
					attrib.setViewID(view.getViewID());
					m_Store.insert("ViewAttrib", "setAttribID", attrib);
				}
			}
			if (cview.getSubViews() != null) {
				for (CView3d sub : cview.getSubViews()) {
					sub.getView3d().setParentID(view.getViewID());
					insertCView3d(sub);
				}
			}
			return cview;
		}
	}

	/* ---- overlays ---- */

	public LinkedList<Overlay> getOverlays(int imageId) {
		Overlay query = new Overlay();
		query.setImageID(imageId);
		return m_Store.select("Overlay", query, true);
	}

	public Overlay insertOverlay(Overlay overlay) {
		return m_Store.insert("Overlay", "setOverlayID", overlay);
	}

	public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) {
		newOverlay.setOverlayID(oldOverlay.getOverlayID());
		return m_Store.replace("Overlay", "getOverlayID", newOverlay);
	}

	/* ---- DICOM AEs ---- */

	public ArrayList<CDicomAe> selectDicomAes() {
		return new ArrayList<CDicomAe>(m_Store.<CDicomAe>select(AE, null, true));
	}

	public CDicomAe selectDicomAe(DicomAe ae) {
		return m_Store.find(AE, "getAeID", ae.getAeID());
	}

	public CDicomAe insertDicomAe(CDicomAe cae) {
		synchronized (m_Store) {
			int id = m_Store.nextId(AE);
			setAeId(cae, id);
			m_Store.table(AE).add(cae);
			return cae;
		}
	}

	public CDicomAe updateDicomAe(CDicomAe oldAe, CDicomAe newAe) {
		synchronized (m_Store) {
			setAeId(newAe, oldAe.getAeID());
			m_Store.delete(AE, "getAeID", oldAe.getAeID());
			m_Store.table(AE).add(newAe);
			return newAe;
		}
	}

	private static void setAeId(CDicomAe cae, int id) {
		cae.getAe().setAeID(id);
		if (cae.getAttributes() != null) {
			for (DicomAeAttrib attrib : cae.getAttributes())
				attrib.setAeID(id);
		}
	}

	/* ---- templates and studies ---- */

	public ArrayList<CTemplate> selectCTemplates() {
		return new ArrayList<CTemplate>(m_Store.<CTemplate>table("CTemplate"));
	}

	public CTemplate selectCTemplate(int templateId) {
		return m_Store.find("CTemplate", "getTemplateID", templateId);
	}

	public Template selectTemplate(int templateId) {
		CTemplate ctemplate = selectCTemplate(templateId);
		return ctemplate == null ? null : ctemplate.getTemplate();
	}

	/** Stores the template and its images under new ids. */
	public CTemplate insertCTemplate(CTemplate ctemplate) {
		synchronized (m_Store) {
			ctemplate.getTemplate().setTemplateID(m_Store.nextId("CTemplate"));
			storeCTemplate(ctemplate);
			return ctemplate;
		}
	}

	public CTemplate updateCTemplate(CTemplate oldTemplate, CTemplate newTemplate) {
		synchronized (m_Store) {
			newTemplate.getTemplate().setTemplateID(oldTemplate.getTemplateID());
			storeCTemplate(newTemplate);
			return newTemplate;
		}
	}

	public Template updateTemplate(Template oldTemplate, Template newTemplate) {
		synchronized (m_Store) {
			CTemplate stored = selectCTemplate(oldTemplate.getTemplateID());
			newTemplate.setTemplateID(oldTemplate.getTemplateID());
			storeCTemplate(new CTemplate(newTemplate, stored == null ? null : stored.getCTemplateImages()));
			return newTemplate;
		}
	}

	private void storeCTemplate(CTemplate ctemplate) {
		int id = ctemplate.getTemplateID();
		if (ctemplate.getCTemplateImages() != null) {
			for (CTemplateImage image : ctemplate.getCTemplateImages()) {
				image.getTemplateImage().setTemplateID(id);
				if (image.getTemplateImageID() == 0)
					image.getTemplateImage().setTemplateImageID(m_Store.nextId("TemplateImage"));
			}
		}
		m_Store.delete("CTemplate", "getTemplateID", id);
		m_Store.table("CTemplate").add(ctemplate);
	}

	public Study insertStudy(Study study) {
		return m_Store.insert("Study", "setStudyID", study);
	}

	public Study updateStudy(Study oldStudy, Study newStudy) {
		newStudy.setStudyID(oldStudy.getStudyID());
		return m_Store.replace("Study", "getStudyID", newStudy);
	}

	public void deleteStudy(Study study) {
		synchronized (m_Store) {
			m_Store.delete("Study", "getStudyID", study.getStudyID());
			m_Store.delete("StudyImage", "getStudyID", study.getStudyID());
		}
	}

	public StudyImage insertStudyImage(StudyImage studyImage) {
		return m_Store.insert("StudyImage", "setStudyImageID", studyImage);
	}

	public StudyImage updatedStudyImage(StudyImage oldStudyImage, StudyImage newStudyImage) {
		newStudyImage.setStudyImageID(oldStudyImage.getStudyImageID());
		return m_Store.replace("StudyImage", "getStudyImageID", newStudyImage);
	}

	public void detachImageFromStudies(ImageInfo info) {
		m_Store.delete("StudyImage", "getImageID", info.getImageID());
	}

	/** The studies that match, each with a copy of its template holding the study's images. */
	public ArrayList<CStudy> selectCStudies(Study query) {
		synchronized (m_Store) {
			ArrayList<CStudy> result = new ArrayList<CStudy>();
			for (Study study : m_Store.<Study>select("Study", query, true)) {
				CTemplate ctemplate = RxStore.copy(selectCTemplate(study.getTemplateID()));
				StudyImage imageQuery = new StudyImage();
				imageQuery.setStudyID(study.getStudyID());
				for (StudyImage studyImage : m_Store.<StudyImage>select("StudyImage", imageQuery, true)) {
					if (ctemplate == null || ctemplate.getCTemplateImages() == null)
						break;
					for (CTemplateImage image : ctemplate.getCTemplateImages()) {
						if (image.getTemplateImageID() == studyImage.getTemplateImageID())
							image.addCStudyImage(new CStudyImage(studyImage));
					}
				}
				result.add(new CStudy(study, ctemplate));
			}
			return result;
		}
	}

	/* ---- imaging plans ---- */

	public LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan query, boolean skipStudyInformation) {
		synchronized (m_Store) {
			LinkedList<CImagingPlan> result = new LinkedList<CImagingPlan>();
			for (ImagingPlan plan : m_Store.<ImagingPlan>select("ImagingPlan", query, true)) {
				PlanImage imageQuery = new PlanImage();
				imageQuery.setPlanID(plan.getPlanID());
				result.add(new CImagingPlan(plan, m_Store.<PlanImage>select("PlanImage", imageQuery, true)));
			}
			return result;
		}
	}

	public CImagingPlan insertCImagingPlan(CImagingPlan cplan) {
		synchronized (m_Store) {
			m_Store.insert("ImagingPlan", "setPlanID", cplan.getPlan());
			storePlanImages(cplan);
			return cplan;
		}
	}

	public CImagingPlan updateCImagingPlan(CImagingPlan oldPlan, CImagingPlan newPlan) {
		synchronized (m_Store) {
			newPlan.getPlan().setPlanID(oldPlan.getPlan().getPlanID());
			m_Store.replace("ImagingPlan", "getPlanID", newPlan.getPlan());
			storePlanImages(newPlan);
			return newPlan;
		}
	}

	private void storePlanImages(CImagingPlan cplan) {
		int planId = cplan.getPlan().getPlanID();
		m_Store.delete("PlanImage", "getPlanID", planId);
		if (cplan.getPlanImages() != null) {
			for (PlanImage image : cplan.getPlanImages()) {
				image.setPlanID(planId);
				m_Store.replace("PlanImage", "getPlanImageID", image);
			}
		}
	}

	/* ---- implant library ---- */

	public LinkedList<ImplantLib> getLibraryImplants() {
		LinkedList<ImplantLib> rows = m_Store.select("ImplantLib", null, true);
		rows.removeIf(row -> row.getStatus() == 3); // deleted from the library
		return rows;
	}

	public ImplantLib insertLibraryImplant(ImplantLib implant) {
		return m_Store.insert("ImplantLib", "setImplantLibID", implant);
	}

	public ImplantLib updateLibraryImplant(ImplantLib oldImplant, ImplantLib newImplant) {
		newImplant.setImplantLibID(oldImplant.getImplantLibID());
		return m_Store.replace("ImplantLib", "getImplantLibID", newImplant);
	}

	public LinkedList<AbutmentLib> getLibraryAbutments() {
		LinkedList<AbutmentLib> rows = m_Store.select("AbutmentLib", null, true);
		rows.removeIf(row -> row.getStatus() == 3); // deleted from the library
		return rows;
	}
}
