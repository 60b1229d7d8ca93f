/*
 * Answers the IImagingProxy imaging-server interface from a ViewerData object held by reference.
 * Each call takes one of three routes: it forwards its arguments to ViewerData (image infos,
 * CImage loading, image inserts and updates, image-specific binary files, thumbnails, implants,
 * abutments and overlays), it returns a fixed answer (true, 100, false, 0, null or a new empty
 * list), or it throws UnsupportedOperationException. When RxViewer.isDebug() is true, most methods
 * print a banner naming themselves, and many also print a stack trace through debug(). The
 * adapter's only state is the ViewerData reference given to the constructor, which every
 * forwarding method shares.
 */
package telravex.proxy;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.tools.FileTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CView3d;
import sellemex.types.TransferImage;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.Annotation;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageOperation;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.Overlay;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.Template;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CPatient;

/**
 * No body here raises RemoteException directly; checked exceptions reach callers only from the
 * ViewerData or FileTools calls, while the rejecting methods throw the unchecked
 * UnsupportedOperationException.
 */
public class ImagingProxyAdapter implements IImagingProxy
{
	/**
	 * Backing store for every forwarding method; it is set once in the constructor and never
	 * reassigned, so all calls on one adapter reach the same ViewerData.
	 */
	private ViewerData m_ViewerData;

	public ImagingProxyAdapter(ViewerData viewerData)
	{
		// There is no null check: a null viewerData is accepted here and surfaces only later, as a
		// NullPointerException in the first forwarding method called.
		m_ViewerData = viewerData;
	}

	// Prints the current stack trace so the caller of an unsupported method can be seen.
	private void debug()
	{
		try
		{
			// Throwing and catching a fresh Exception records the stack at this point, with
			// debug() on top and the calling adapter method just below it; printStackTrace writes
			// to standard error, not the standard output used for the banner.
			throw new Exception("debug");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean isAlive() throws RemoteException
	{
		// Answers true without contacting anything, so a liveness check against this adapter
		// cannot fail.
		return true;
	}

	@Override
	public String getImagePath(ImageInfo i) throws RemoteException, Exception
	{
		// The pattern repeats throughout: the banner and stack trace appear only in debug mode,
		// but the exception below is thrown whatever the debug setting.
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getImagePath");
			debug();
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public CImage getPreviewCImage(CImage cimage, int frame) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getPreviewCImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<ImageInfo> getImageInfos(ImageInfo imageInfo) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getImageInfos");
		}
		// The query object is passed through unchanged, so both the filtering and the returned
		// list come from ViewerData.
		return m_ViewerData.getImageInfos(imageInfo);
	}

	@Override
	public LinkedList<ImageInfo> getDeletedImages(boolean inactivated) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getDeletedImages");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CImage> getCImagesForImageInfos(LinkedList<ImageInfo> imageInfos) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getCImagesForImageInfos");
			debug();
		}
		// Batch conversion is rejected, although single conversions from an ImageInfo are served
		// by getCImage.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getImageCount(ImageInfo imageInfo, boolean includeArchived, boolean countStackAsOne) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getImageCount");
			debug();
		}
		// Counting is rejected here, even though getImageInfos serves listings for an ImageInfo
		// query.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getActiveImageInfoCount() throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getActiveImageCount");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCImageProgress(int imageid) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getCImageProgress");
			debug();
		}
		// Returns the constant 100 for every imageid without consulting ViewerData; the id is not
		// read.
		return 100;
	}

	@Override
	public CImage getCImage(ImageInfo imageInfo, boolean getPixels, boolean getThumbnail) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getCImage");
		}
		// Both flags are forwarded as given, so ViewerData.getCImage decides whether pixels or a
		// thumbnail are loaded.
		return m_ViewerData.getCImage(imageInfo, getPixels, getThumbnail);
	}

	@Override
	public TransferImage readAsTransferImage(byte[] arrImage, String strFormat) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: readAsTransferImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getAsByteArray(TransferImage image, String strFormat) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getAsByteArray");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] cropImage(byte[] arrImage, String strFormat, int x1, int y1, int x2, int y2) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: cropImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ImageAttrib saveImageSpecificBinaryFile(int userID, CImage cimage, int attribType, byte[] fileBytes) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: saveImageSpecificBinaryFile");
			debug();
		}
		// Only the image ID of cimage is passed on and userID is not used; cimage must be non-null
		// because getImageID() is called on it. Unlike most forwarding methods, this one also
		// prints a stack trace in debug mode.
		return m_ViewerData.saveImageSpecificBinaryFile(cimage.getImageID(), attribType, fileBytes);
	}

	@Override
	public byte[] getBinaryFile(String filepath) throws RemoteException, Exception
	{
		// Reads the file at the given path directly through FileTools, without debug output and
		// without going through ViewerData.
		return FileTools.readAsBytes(filepath);
	}

	@Override
	public String saveBinaryFile(CImage cimage, String fileId, byte[] fileBytes) throws Exception
	{
		// Always throws, and unlike its neighbours it prints nothing first, even in debug mode.
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getImageSpecificBinaryFile(CImage cimage, int attribType) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getImageSpecificBinaryFile");
			debug();
		}
		// Keyed by the image ID of cimage together with attribType, the same pair that the save
		// and delete methods pass to ViewerData.
		return m_ViewerData.getImageSpecificBinaryFile(cimage.getImageID(), attribType);
	}

	@Override
	public void deleteImageSpecificBinaryFile(CImage cimage, int attribType) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: deleteImageSpecificBinaryFile");
			debug();
		}
		// Deletion uses that same key pair; cimage must be non-null because its image ID is read
		// first.
		m_ViewerData.deleteImageSpecificBinaryFile(cimage.getImageID(), attribType);
	}

	@Override
	public byte[] getOrigImageData(CImage cimage) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getOrigImageData");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public TransferImage getOrigImage(CImage cimage) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getOrigImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CImage insertImageAndCode(CPatient cpatient, CStudy cstudy, CImage cimage, TransferImage im, int clientWsID, boolean returnData)
			throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertImageAndCode");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage, int clientWsID, boolean returnData, String filePath)
			throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertImage()");
		}
		// This overload accepts filePath but forwards the same six arguments as the overload
		// below, so filePath has no effect on the result.
		return m_ViewerData.insertImage(cpatient, cstudy, cimage, arrImage, clientWsID, returnData);
	}

	@Override
	public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage, int clientWsID, boolean returnData) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertImage()");
		}
		// The result, including whatever returnData selects, comes entirely from
		// ViewerData.insertImage.
		return m_ViewerData.insertImage(cpatient, cstudy, cimage, arrImage, clientWsID, returnData);
	}

	@Override
	public void updateImageParam(ImageParam param) throws RemoteException, Exception
	{
		// Accepts the parameter and returns without storing or forwarding it; apart from the
		// optional debug line, the call has no effect.
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateImageParam");
		}
	}

	@Override
	public CImage updateImage(CImage cimage) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateImage");
		}
		// The value returned is the one produced by ViewerData.updateImage, not the argument.
		return m_ViewerData.updateImage(cimage);
	}

	@Override
	public ImageInfo updateImageInfo(ImageInfo oldImageInfo, ImageInfo newImageInfo) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateImageInfo");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteImage(CImage cimage) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: deleteImage ");
			debug();
		}
		// Deleting a whole image is rejected, while deletion of image-specific binary files,
		// implants and overlays is forwarded to ViewerData.
		throw new UnsupportedOperationException();
	}

	@Override
	public CImage replaceThumbnail(CImage cimage) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: replaceThumbnail");
		}
		// The method returns the argument object itself rather than anything produced by
		// ViewerData.
		m_ViewerData.replaceThumbnail(cimage);
		return cimage;
	}

	@Override
	public LinkedList<ImageInfo> selectImageInfo(ImageInfo info) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectImageInfo ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib attrib) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectImageAttrib");
		}
		// Ignores the query and builds a new empty list on each call, so no attributes are ever
		// returned and a caller's changes to the list do not carry over to later calls.
		return new LinkedList<ImageAttrib>();
	}

	@Override
	public LinkedList<Annotation> selectAnnotation(Annotation annotation) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectAnnotation ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<ImageOperation> selectImageOperation(ImageOperation operation) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectImageOperation ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ImageAttrib updateImageAttrib(ImageAttrib oldAttrib, ImageAttrib newAttrib) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateImageAttrib ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isImageArchived(int imageID) throws RemoteException, Exception
	{
		// Reports every image as not archived, without debug output and without consulting
		// ViewerData.
		return false;
	}


	@Override
	public CImage retrieveImageFromArchive(CPatient cpatient, CImage cimage, byte[] arrImage, boolean returnData) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: retrieveImageFromArchive");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CView3d insertCView3d(CView3d view3d) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertCView3d");
			debug();
		}
		// Every 3D-view method below, covering inserts, updates, selects and view attributes,
		// throws in the same way.
		throw new UnsupportedOperationException();
	}

	@Override
	public View3d insertView3D(View3d view) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertView3D");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public View3d updateView3D(View3d oldView, View3d newView) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateView3D");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<View3d> selectView3Ds(View3d view) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectView3Ds");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<ViewAttrib> selectViewAttrib(ViewAttrib viewAttrib) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectViewAttrib");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ViewAttrib insertViewAttrib(ViewAttrib viewAttrib) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertViewAttrib");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ViewAttrib updateViewAttrib(ViewAttrib oldViewAttrib, ViewAttrib newViewAttrib) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateViewAttrib");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CTemplate> selectCTemplates() throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectCTemplates");
			debug();
		}
		// All template methods, both the CTemplate and the Template variants, throw without
		// reaching ViewerData.
		throw new UnsupportedOperationException();
	}

	@Override
	public CTemplate selectCTemplate(int templateID) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectCTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Template selectTemplate(int templateID) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CTemplate insertCTemplate(CTemplate ctemplate) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertCTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CTemplate updateCTemplate(CTemplate old_ctemplate, CTemplate new_ctemplate) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateCTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Study updateStudy(Study oldStudy, Study newStudy) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateStudy");
			debug();
		}
		// Study writes throw, while the study reads selectCStudies and selectStudyImages return
		// empty lists, so studies can be queried but none are ever found.
		throw new UnsupportedOperationException();
	}

	@Override
	public Template updateTemplate(Template oldTemplate, Template newTemplate) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteTemplate(Template template) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: deleteStudy");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<StudyImage> selectStudyImages(StudyImage study) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectCStudies");
		}

		// A new empty list is returned whatever the query contains.
		return new LinkedList<>();
	}

	@Override
	public ArrayList<CStudy> selectCStudies(Study study) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectCStudies");
		}
		// Likewise a new empty list, so no CStudy is ever returned for any Study filter.
		return new ArrayList<CStudy>();
	}

	@Override
	public Study insertStudy(Study study) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertStudy");
			debug();
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public StudyImage insertStudyImage(StudyImage studyImage) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertStudyImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public StudyImage updatedStudyImage(StudyImage oldStudyImage, StudyImage newStudyImage) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updatedStudyImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteStudy(Study study) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: deleteStudy");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void detachImageFromStudies(ImageInfo imageInfo) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: detachImageFromStudies");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CImagingPlan insertCImagingPlan(CImagingPlan cplan) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertCImagingPlan");
			debug();
		}
		// All imaging-plan and plan-image methods, for both insert and update and for select,
		// throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public CImagingPlan updateCImagingPlan(CImagingPlan old_cplan, CImagingPlan new_cplan) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateCImagingPlan ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ImagingPlan updateImagingPlan(ImagingPlan oldPlan, ImagingPlan newPlan) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateImagingPlan");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public PlanImage updatePlanImage(PlanImage oldPlanImage, PlanImage newPlanImage) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updatePlanImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan plan, boolean acceptedOnly) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectCImagingPlans");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<PlanImage> selectPlanImages(PlanImage planImage) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectPlanImages");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CDicomAe> selectDicomAes() throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectDicomAes");
			debug();
		}
		// DICOM application-entity lookups and writes all throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public CDicomAe selectDicomAe(DicomAe ae) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: selectDicomAe");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CDicomAe insertDicomAe(CDicomAe cae) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertDicomAe");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CDicomAe updateDicomAe(CDicomAe old_cae, CDicomAe new_cae) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateDicomAe");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CPatient> findPatientsByImageProperties(int imageType, int dateFrom, int dateTo, String comments) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: findPatientsByImageProperties ");
			debug();
		}
		// Property-based searches throw in all three overloads, including the two
		// findImagesByImageProperties variants that differ only by taking a comment string or an
		// operator id.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<ImageInfo> findImagesByImageProperties(int imageType, int dateFrom, int dateTo, String comments) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: findImagesByImageProperties");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<ImageInfo> findImagesByImageProperties(int imageType, int dateFrom, int dateTo, int operatorid) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: findImagesByImageProperties");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ImplantLib insertLibraryImplant(ImplantLib implant) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertLibraryImplant");
		}
		// Library implants, implants, abutments and overlays all go through ViewerData with their
		// arguments unchanged. The update and delete calls pass both the old and the new object
		// exactly as given.
		return m_ViewerData.insertLibraryImplant(implant);
	}

	@Override
	public ImplantLib updateLibraryImplant(ImplantLib oldImplant, ImplantLib newImplant) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateLibraryImplant");
		}
		return m_ViewerData.updateLibraryImplant(oldImplant, newImplant);
	}

	@Override
	public void deleteLibraryImplant(ImplantLib oldImplant, ImplantLib implant) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: deleteLibraryImplant");
		}
		// Both objects are forwarded; the adapter does not compare them or check that they refer
		// to the same record.
		m_ViewerData.deleteLibraryImplant(oldImplant, implant);
	}

	@Override
	public LinkedList<ImplantLib> getLibraryImplants() throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getLibraryImplants");
		}
		return m_ViewerData.getLibraryImplants();
	}

	@Override
	public Implant insertImplant(Implant implant) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertImplant");
		}
		return m_ViewerData.insertImplant(implant);
	}

	@Override
	public Implant updateImplant(Implant oldImplant, Implant newImplant) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateImplant");
		}

		return m_ViewerData.updateImplant(oldImplant, newImplant);
	}

	@Override
	public void deleteImplant(Implant oldImplant, Implant implant) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: deleteImplant");
		}
		m_ViewerData.deleteImplant(oldImplant, implant);
	}

	@Override
	public LinkedList<Implant> getImplants(int imageId) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getImplants");
		}
		// Implants are fetched by an int image ID, the same kind of key that getOverlays uses
		// below.
		return m_ViewerData.getImplants(imageId);
	}

	@Override
	public LinkedList<AbutmentLib> getLibraryAbutments() throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getImplants");
		}
		// Abutments have only this read path; the adapter has no insert, update or delete method
		// for them.
		return m_ViewerData.getLibraryAbutments();
	}

	@Override
	public Overlay insertOverlay(Overlay overlay) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: insertOverlay");
		}
		return m_ViewerData.insertOverlay(overlay);
	}

	@Override
	public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: updateOverlay");
		}

		return m_ViewerData.updateOverlay(oldOverlay, newOverlay);
	}

	@Override
	public void deleteOverlay(Overlay oldOverlay, Overlay overlay) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: deleteOverlay");
		}
		m_ViewerData.deleteOverlay(oldOverlay, overlay);
	}

	@Override
	public LinkedList<Overlay> getOverlays(int imageId) throws RemoteException, Exception
	{
		if (RxViewer.isDebug())
		{
			System.out.println("----------------ImagingProxyAdapter: getOverlays");
		}
		// Overlays are returned per image ID, exactly as ViewerData supplies them.
		return m_ViewerData.getOverlays(imageId);
	}

	@Override
	public CImage updateExistingImage(CImage cimage, byte[] byteArr, byte[] thumbnailByteArr) throws Exception
	{
		// Returns null without touching ViewerData or either byte array, so callers must handle a
		// null result.
		return null;
	}

	@Override
	public long getImageSizeOnDisk(CImage cimage, int pathAttribType) throws RemoteException, Exception
	{
		// Reports 0 bytes for any image and path attribute type, without consulting the disk or
		// ViewerData.
		return 0;
	}

	@Override
	public long getImageSizeOnDisk(String imagePath) throws RemoteException, Exception
	{
		// Returns the same fixed 0 for a path-based lookup; the path string is not read.
		return 0;
	}
}
