/*
 * Keeps a viewer session's data in memory: images and their per-patient metadata, JPEG thumbnails,
 * per-image binary blobs, implants, library implants, overlays, the current user and patient,
 * inserted patients and local settings. Each kind of object gets its ID from its own counter,
 * which starts at 1 and is incremented before use, so the first image, implant, overlay or setting
 * gets ID 2. nextPatient advances the patient ID and arms a flag, and the next insertImage or
 * insertCPatient then calls reset, which replaces the image, thumbnail and patient tables with
 * empty ones. insertImage decodes incoming bytes into a TransferImage, getCImage serves either a
 * thumbnail or the stored image, and replaceThumbnail fills the thumbnail table by encoding JPEG
 * through a temporary file.
 */
package telravex.model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.typesg.LocalSetting;

import valroro.service.DcmImage;

import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.TransferImage;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/*** class ViewerData: contains all data items (objects) of the session
 */

public class ViewerData {

    // Images:
    private int m_imageID = 1;
    /**
     * Maps a patient ID to the ImageInfo of every image inserted for that patient; insertImage
     * appends to it and updateImageInfo swaps entries in it.
     */
    private Hashtable<Integer, LinkedList<ImageInfo>> m_patientImageInfoTable;
    /**
     * Maps an image ID to the stored CImage, which usually carries the decoded TransferImage set
     * by insertImage.
     */
    private Hashtable<Integer, CImage> m_CImageTable;
    /**
     * Maps an image ID to JPEG bytes written by replaceThumbnail; getCImage reads it when a
     * thumbnail is requested.
     */
    private Hashtable<Integer, byte[]> m_ThumbnailTable;
    /**
     * Maps an image ID to a table of attribute type to raw bytes; reset does not replace it, so
     * entries outlive a patient change.
     */
    private Hashtable<Integer, Hashtable<Integer, byte[]>> m_BinTable;
    
    // Implants:
    private int m_implantID = 1;
    /**
     * Like the other counters, it is incremented before assignment, so IDs in a list start at 2
     * and are never reused.
     */
    private int m_libImplantID = 1;
    private LinkedList<ImplantLib> m_libImplantList;
    /**
     * Placed implants; getImplants filters them by their image ID.
     */
    private LinkedList<Implant> m_implantList;
    private LinkedList<AbutmentLib> m_libAbutmentList;

    // Overlays:
    private int m_overlayID = 1;
    /**
     * Overlays of all images; getOverlays filters them by image ID.
     */
    private LinkedList<Overlay> m_overlayList;

    // Current user and selected patient:
    private CUser m_CUser;
    /**
     * Set only through setSelectedPatient and independent of m_patientTable.
     */
    private CPatient m_CPatient;

    // ACQUIRE PATIENTS:
    private int m_cpatientID = 1;
    /**
     * Patients inserted since the last reset, in insertion order; reset replaces it with a new
     * empty list.
     */
    private LinkedList<CPatient> m_allInsertedPatients;
    /**
     * Armed by nextPatient and consumed by checkResetFlag on the next image or patient insert.
     */
    private boolean m_resetAtNextInsert;
    /**
     * Maps a patient ID to the CPatient most recently inserted with that ID.
     */
    private Hashtable<Integer, CPatient> m_patientTable;

    // Local settings:
    private LinkedList<LocalSetting> m_localSettings;
    /**
     * m_localSettings is never touched by reset, so settings persist across patient changes.
     */
    private int m_localSettingID = 1;


    /**
     * The constructor does not create m_allInsertedPatients; the reset call at the end creates it,
     * so removing that call would leave the list null and make insertCPatient fail.
     */
    public ViewerData() {
        m_imageID = 1;
        m_patientImageInfoTable = new Hashtable<Integer, LinkedList<ImageInfo>>();
        m_CImageTable = new Hashtable<Integer, CImage>();
        m_ThumbnailTable = new Hashtable<Integer, byte[]>();
        m_BinTable = new Hashtable<Integer, Hashtable<Integer, byte[]>>();
        m_libImplantList = new LinkedList<ImplantLib>();
        m_implantList = new LinkedList<Implant>();
        m_libAbutmentList = new LinkedList<AbutmentLib>();
        m_overlayList = new LinkedList<Overlay>();
        m_resetAtNextInsert = false;
        m_patientTable = new Hashtable<Integer, CPatient>();
        m_localSettings = new LinkedList<LocalSetting>();
        reset();
    }

	/***  reset()
     * Note: Local setting data is never reset.
     */

    private void reset() {

        // New instances replace the tables instead of clearing them, so a list already handed out
        // by getLastInsertedPatients keeps its old contents. System.gc is only a hint to reclaim
        // the decoded images that were just dropped.
        try {
            m_patientImageInfoTable = new Hashtable<Integer, LinkedList<ImageInfo>>();
            m_CImageTable = new Hashtable<Integer, CImage>();
            m_patientTable = new Hashtable<Integer, CPatient>();
            m_ThumbnailTable = new Hashtable<Integer, byte[]>();
            m_allInsertedPatients = new LinkedList<CPatient>();
            System.gc();
        }
        catch (Exception e) {
            RxLogWriter.writeLogMsg("ViewerData: reset()", e);
            RxLogWriter.writeAllStackTraces();
        }
    }

    /**
     * Example: with the patient ID at 1, this sets it to 2; the next insertCPatient first resets
     * the session and then gives the patient ID 2.
     */
    public void nextPatient() {
        m_cpatientID++;
        m_resetAtNextInsert = true;
    }

    /**
     * Undoes nextPatient only while no insert has consumed the flag; after a reset has happened,
     * just the counter goes back.
     */
    public void rollBackNextPatient() {
        m_cpatientID--;
        m_resetAtNextInsert = false;
    }


    /**
     * Builds a new list from every patient's list; the order follows Hashtable iteration, and the
     * ImageInfo objects themselves are shared, not copied.
     */
    public LinkedList<ImageInfo> getImageInfos() {
        LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
        for (LinkedList<ImageInfo> info : m_patientImageInfoTable.values()) {
            infos.addAll(info);
        }
        return infos;
    }

    /*** update3dFilePaths()
     * Stores the given file paths at the 3d images with the matching image IDs.
     */

    public void update3dFilePaths(Hashtable<Integer, String> filepaths) {

    	// A null table is reported on standard output and ignored.
    	if (filepaths == null) {
    		System.out.println("Internal error in ViewerData: update3dFilePaths(): table is null!");
    		return;
    	}

    	Set<Integer> ids = filepaths.keySet();
    	Iterator itr = ids.iterator();

    	// IDs with no stored image or a null path are skipped without notice.
    	while (itr.hasNext()) {
    		int imageID = ((Integer) itr.next()).intValue();
    		String fileName = filepaths.get(imageID);

    		CImage cimage = m_CImageTable.get(imageID);
    		if (cimage == null || fileName == null)
    			continue;

    		ImageInfo imageInfo = cimage.getImageInfo();

    		// Only type 5 images take the path; attribute type 1 replaces any earlier one, and the
    		// byte array held by the image is then cleared.
    		if (imageInfo.getImageType() == 5) {

    			ImageAttrib pathAttrib = new ImageAttrib();
    			pathAttrib.setAttribType(1);
    			pathAttrib.setStringValue(fileName);

    			cimage.replaceAttribute(pathAttrib);
    			cimage.resetImageArr();
    		}
    	}
    }

    /*** checkResetFlag()
     */

    private void checkResetFlag() {
        // The flag is cleared after one reset, so further inserts for the same patient add to the
        // existing data.
        if (m_resetAtNextInsert) {
            reset();
            m_resetAtNextInsert = false;
        }
    }


	/*****************************************************************************************
	 ****  Image access functions:
	 *****************************************************************************************/


	public synchronized CImage insertImage(CPatient cpatient, CStudy cstudy,
			CImage cimage, byte [] arrImage,
			int clientWsID, boolean returnData) throws Exception {

			// Runs in this order: pending reset, new ID, default date and time, decoding into a
			// TransferImage, and finally storage under the patient's ID and the new image ID.
			checkResetFlag();

			// The ID is taken even when cpatient is null; in that case nothing is decoded or
			// stored, and the image is returned with its new ID.
			m_imageID++;

			ImageInfo imageInfo = cimage.getImageInfo();

			imageInfo.setImageID(m_imageID);

			// A zero date or time is read as unset and filled with the current value.
			if (imageInfo.getImageDate() == 0) imageInfo.setImageDate(RxTimeTools.getDateInt());
			if (imageInfo.getImageTime() == 0) imageInfo.setImageTime(RxTimeTools.getTimeInt());

			if (cpatient != null) {
				int patientID = cpatient.getPersonID();

				String strFormat = imageInfo.getImageFormat();
				// Type 5, subtype 1 images carry only a file name; unless attribute 500 is
				// present, their image data is cleared and nothing is decoded.
				if (imageInfo.getImageType() == 5 && 
						imageInfo.getImageSubType() == 1) {
					if (cimage.getAttrib(500) == null) {
						cimage.resetImageData(); // no image data, only file name
					}
				}
				else if (cimage.isRawImage()) {
					if (strFormat.equals("dcm")) {
						BufferedImage bimage = readDicomImage(arrImage);
						TransferImage transferImage = new TransferImage(bimage);
						cimage.resetImageData(); // release memory
						cimage.setTransferImage(transferImage);
					}
					else {
						RxLogWriter.writeLogMsg(
								"ViewerData: insertCImage: Internal Error: Unknown Raw Image Format!");
					}
				}
				else {
					if (strFormat.equals("dcm")) {

						// A DICOM image that already carries a TransferImage is not decoded again.
						if (cimage.getTransferImage() == null) {
							System.out.println("ViewerData:insertImage:reading DICOM image");
							BufferedImage bimage = readDicomImage(arrImage);
							TransferImage transferImage = new TransferImage(bimage);
							cimage.resetImageArr();
							cimage.setTransferImage(transferImage);
						}
					}
					else {
						System.out.println("ViewerData:insertImage: reading 2d image with suffix " + strFormat);

						// When no bytes are supplied for a non-DICOM image, nothing is decoded and
						// the image is stored as it came.
						if (arrImage != null) {

							// On Mac OS, tif images are read without a format hint
							String readerFormat = strFormat;
							if (RxTools.isMacOS() && readerFormat.equals("tif")) 
								readerFormat = null;

							BufferedImage bimage = ImageTools.loadFromByteArr(arrImage, readerFormat);

							// If a jpg image cannot be decoded from its bytes, it is read again
							// from the file named in its path attribute.
							if (bimage == null && strFormat.equals("jpg")) {
								String filename = cimage.getStringAttrib(CImage.AT_IMAGE_PATH);
								bimage = ImageTools.readJpegWithImageProJ(filename);
							}

							// The exception stops the insert before storage, but the image ID has
							// already been used up, so that number is skipped.
							if (bimage == null) {
								RxLogWriter.writeLogMsg("ViewerData: insertImage: Failed to load image from byte array! array size = " + 
										arrImage.length);
								throw new Exception("Failed to decode image type " + strFormat);
							}

							TransferImage transferImage = new TransferImage(bimage);
							cimage.resetImageArr();
							cimage.setTransferImage(transferImage);
						}
					}
				}

				// The list is created for the patient's first image; the put stores a new list and
				// simply re-stores an existing one.
				LinkedList<ImageInfo> infoList = m_patientImageInfoTable.get(patientID);

				if (infoList == null) {
					infoList = new LinkedList<ImageInfo>();
				}

				infoList.add(imageInfo);

				m_patientImageInfoTable.put(patientID, infoList);

				m_CImageTable.put(m_imageID, cimage);
			}

			return cimage;
	}

	
	/*** saveImageSpecificBinaryFile()
	 */
	
    public synchronized ImageAttrib saveImageSpecificBinaryFile(int imageID, int attribType,
            byte [] fileBytes) throws Exception {

        // The returned attribute carries only the image ID and type, not the bytes. Saving the
        // same type again for an image overwrites the earlier bytes.
        ImageAttrib att = new ImageAttrib();
        att.setImageID(imageID);
        att.setAttribType(attribType);

        Hashtable<Integer, byte []> old = m_BinTable.get(imageID);
        if (old == null) {
            old = new Hashtable<Integer, byte []>();
        }
        old.put(attribType, fileBytes);
        m_BinTable.put(imageID, old);

        return att;
    }
    
	/*** getImageSpecificBinaryFile()
	 */
	
    public synchronized byte[] getImageSpecificBinaryFile(int imageID, int attribType) throws Exception {

        // Returns null when nothing is stored for the image or for that type.
        Hashtable<Integer, byte []> old = m_BinTable.get(imageID);
        if (old != null) {
            return old.get(attribType);
        }
        return null;
    }
    
	/*** deleteImageSpecificBinaryFile()
	 */
	
    public synchronized void deleteImageSpecificBinaryFile(int imageID, int attribType) throws Exception {

        Hashtable<Integer, byte []> old = m_BinTable.get(imageID);
        if (old != null) {
            // Removing the last type leaves an empty inner table under the image ID.
            old.remove(Integer.valueOf(attribType));
        }
    }

	/*** updateImage()
	 */

    public synchronized CImage updateImage(CImage cimage) throws Exception {

        // Stores the image under its own ID, adding it or replacing the earlier object; the
        // per-patient ImageInfo lists are not updated here.
        int imageID = cimage.getImageID();
        ImageInfo imageInfo = cimage.getImageInfo();
        if (imageInfo.getImageType() == 5) {
            ImageAttrib pathAttrib = cimage.getAttrib(CImage.AT_IMAGE_PATH);
            if (pathAttrib != null) {
                pathAttrib.getStringValue();
            }
        }

        m_CImageTable.put(imageID, cimage);

        return cimage;
    }


	/*** Update ImageInfo:
	 */

    public ImageInfo updateImageInfo(ImageInfo oldImageInfo, ImageInfo newImageInfo) throws Exception {

        // Uses the old info's patient ID to find the list. The first entry with the old image ID
        // is removed, and the new info takes that ID and is appended at the end, so list order
        // changes. If the patient has no list, the new info is returned without an ID and not
        // stored.
        int patientId = oldImageInfo.getPatientID();
        LinkedList<ImageInfo> infoList = m_patientImageInfoTable.get(patientId);

        if (infoList != null) {
            Iterator iterator = infoList.iterator();
            int imageId = oldImageInfo.getImageID();
            while (iterator.hasNext()) {
                ImageInfo info = (ImageInfo) iterator.next();
                if (info.getImageID() == imageId) {
                    iterator.remove();
                    break;
                }
            }
            newImageInfo.setImageID(imageId);
            infoList.add(newImageInfo);
            m_patientImageInfoTable.put(patientId, infoList);
            return newImageInfo;
        }

        return newImageInfo;
    }


    /**
     * The query info supplies the patient ID and the type and subtype used as a filter; an unknown
     * patient yields an empty list.
     */
    public synchronized LinkedList<ImageInfo> getImageInfos(ImageInfo imageInfo) throws Exception {

        int patientID = imageInfo.getPatientID();

        LinkedList<ImageInfo> list = m_patientImageInfoTable.get(patientID);

        if (list == null) {
            list = new LinkedList<ImageInfo>();
        }

        return keepOnlyThese(list, imageInfo.getImageType(), imageInfo.getImageSubType());
    }

    private LinkedList<ImageInfo> keepOnlyThese(LinkedList<ImageInfo> infos,
            int wantedType, int wantedSubType) {

        LinkedList<ImageInfo> keepers = new LinkedList<ImageInfo>();

        for (ImageInfo info : infos) {
            boolean add = false;
            // A zero acts as a wildcard: type 0 keeps everything, and type 5 with subtype 0 keeps
            // every type 5 entry whatever its subtype.
            if (wantedType == 0) {
                add = true;
            }
            else if (info.getImageType() == wantedType) {
                if (wantedSubType == 0) {
                    add = true;
                }
                else if (info.getImageSubType() == wantedSubType) {
                    add = true;
                }
            }
            if (add) keepers.add(info);
        }
        return keepers;
    }


    /*** getCImage()
     */

    public CImage getCImage(ImageInfo imageInfo, boolean getPixels, boolean getThumbnail)
            throws Exception {

        CImage image = null;

        int imageID = imageInfo.getImageID();

        boolean thumbNailFound = false;

        // A thumbnail is used only when one is stored; otherwise the method falls through to the
        // full stored image.
        if (getThumbnail) {

            byte [] arrImage = m_ThumbnailTable.get(imageID);

            if (arrImage != null) {

                // The result is a new CImage built from the stored one with the thumbnail bytes
                // set on it; without a stored image it is built from the given info alone.
                CImage origimage = m_CImageTable.get(imageID);
                if (origimage != null) {
                    image = new CImage(origimage);
                    image.setImageArr(arrImage);
                }
                else {
                    image = new CImage(imageInfo, arrImage);
                }
                thumbNailFound = true;
                image.setIsThumbnail(true);
            }
        }

        if (!thumbNailFound) {

            image = m_CImageTable.get(imageID);

            // A missing image is logged and null is returned.
            if (image == null) {
                RxLogWriter.writeLogMsg("ViewerData.getCImage: Internal Error: Image is null!!");
            }
            else {

                // For type 5 images with a path, values are imported from the file on every call,
                // and the five STIF offset sets are then set to X 0 and rotation M00 -1. These
                // changes are made to the stored object itself, not to a copy.
                if (imageInfo.getImageType() == 5) {

                    ImageAttrib pathAttrib = image.getAttrib(CImage.AT_IMAGE_PATH);
                    if (pathAttrib != null) {
                        String path = pathAttrib.getStringValue();

                        DicomTools.importCImageValues(image, path);
                        image.replaceAttribute(CImage.AT_STIF1_OFFSET_X, 0.0);
                        image.replaceAttribute(CImage.AT_STIF1_OFFSET_ROT_M00,  -1.0);
                        image.replaceAttribute(CImage.AT_STIF2_OFFSET_X, 0.0);
                        image.replaceAttribute(CImage.AT_STIF2_OFFSET_ROT_M00,  -1.0);

                        image.replaceAttribute(CImage.AT_STIF3_OFFSET_X, 0.0);
                        image.replaceAttribute(CImage.AT_STIF3_OFFSET_ROT_M00,  -1.0);
                        image.replaceAttribute(CImage.AT_STIF4_OFFSET_X, 0.0);
                        image.replaceAttribute(CImage.AT_STIF4_OFFSET_ROT_M00,  -1.0);

                        image.replaceAttribute(CImage.AT_STIF5_OFFSET_X, 0.0);
                        image.replaceAttribute(CImage.AT_STIF5_OFFSET_ROT_M00,  -1.0);
                    }
                }
            }
        }
        return image;

    }


    /* replaceThumbnail: stores the transfer image of the given image as a JPEG thumbnail
     */
    public void replaceThumbnail(CImage cimage) throws Exception {

        // A null image is ignored; a missing TransferImage and any failure are reported without
        // rethrowing, so callers never see an exception from here.
        if (cimage != null) {
            try {
                TransferImage transferImage = cimage.getTransferImage();
                if (transferImage == null) {
                    System.out.println("Failed to update thumbnail, Thumbnail image not available");
                }
                else {
                    BufferedImage image = transferImage.getAsBufferedImage();

                    // JPEG at quality 0.9, through a temporary file; the thumbnail is keyed by the
                    // image's ID.
                    byte [] arrImage = writeImageToArray(image, "jpg", 1);
                    m_ThumbnailTable.put(cimage.getImageID(), arrImage);
                }
            }
            catch (Exception e) {
                RxLogWriter.writeLogMsg("ViewerData: replaceThumbnail failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /** writeImageToArray()
     */

    private static byte [] writeImageToArray(BufferedImage image, String format, int nFormat)
            throws IOException, Exception {

        // The image is written to a temporary file and read back because the writers used here
        // write to a FileImageOutputStream; the file is deleted after the read.
        float fCompressionQuality = 0.9f;
        File file = File.createTempFile("_PM_TMP_", "." + format);
        String strFileName = file.getAbsolutePath();
        writeImage(image, strFileName, format, nFormat, fCompressionQuality, false);
        byte [] arrImage = FileTools.readAsBytes(strFileName);
        file.delete();

        return arrImage;
    }

    /**
     * Writes a BufferedImage to a file of specific format (nFormat), 
     * using the first ImageWriter that succeeds
     *
     * @param strFileName    filename to write
     * @param strFormat      image format type (e.g. 'jpg' or 'png' or 'tif')
     * @param nFormat        format type; 1 selects JPEG handling
     */

    public static void writeImage(BufferedImage image, String strFileName, String strFormat, int nFormat,
            float fCompressionQuality, boolean bSetReadOnly) throws IOException {

        // Format 1 has any alpha channel removed before writing.
        if (nFormat == 1) {
            image = checkAlpha(image);
        }

        ImageWriter writer = null;
        Iterator it = null;
        boolean bWritten = false;

        try {
            // Candidate writers are chosen by file suffix and tried in the order ImageIO gives
            // them.
            it = ImageIO.getImageWritersBySuffix(strFormat);
        }
        catch (Exception ex) {
            throw new IOException("writeImage() " + ex);
        }

        // The loop ends at the first writer that succeeds. An IOException aborts at once without
        // trying other writers, while any other exception moves on to the next writer.
        while (it.hasNext() && !bWritten) {
            writer = (ImageWriter) it.next();

            try {	

                writeImage(strFileName, nFormat, image, writer, fCompressionQuality, bSetReadOnly);
                bWritten = true;
            }
            catch (IOException ex) {
                writer.dispose();
                throw ex;
            }
            catch (Exception ex) {
                // try the next writer
            }
            finally {
                writer.dispose();
            }

        }

        // Reached when no writer matches the suffix or every writer failed with a non-IO
        // exception.
        if (!bWritten) {
            throw new IOException("writeImage() failed for " + strFileName);
        }
    }

    private static BufferedImage checkAlpha(BufferedImage image) {

        // The image is drawn onto a new TYPE_INT_RGB image of the same size, whose pixels start at
        // zero, so transparent areas come out over black.
        if (image.getColorModel().hasAlpha()) {

            System.out.println("JPEG with transparency!!");

            int w = image.getWidth();
            int h = image.getHeight();
            int destType = BufferedImage.TYPE_INT_RGB;
            BufferedImage image2 = new BufferedImage(w, h, destType);
            image2.createGraphics().drawImage(image, null, 0, 0);
            image = image2;
        }

        return image;
    }

    /**
     * Writes a BufferedImage using a ImageWriter
     */
    private static void writeImage(String strFileName, int nFormat, BufferedImage image, 
            ImageWriter writer, float fCompressionQuality, boolean bSetReadOnly)
            throws IOException, Exception {

        // Opening the stream and setting up compression happen in the first try, where an
        // IOException closes the stream and is rethrown, so the public overload stops. Write
        // errors in the second try are wrapped in a plain Exception with the file name, which the
        // public overload treats as a signal to try the next writer.
        FileImageOutputStream fios = null;
        ImageWriteParam iwp = null;
        File file = null;

        try {
            file = new File(strFileName);
            fios = new FileImageOutputStream(file);
            writer.setOutput(fios);

            // Explicit compression quality is set only for format 1, and only if the writer
            // supplies default parameters; otherwise the plain write below is used.
            if (nFormat == 1) {
                iwp = writer.getDefaultWriteParam();
                if (iwp != null) {
                    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    iwp.getCompressionMode();
                    iwp.setCompressionQuality(fCompressionQuality);
                }
            }
        }
        catch (IOException ex) {
            System.out.println(ex);
            if (fios != null) {
                fios.close();
                fios = null;
            }
            throw ex;
        }

        try {
            if (iwp != null) {
                IIOImage iioimage = new IIOImage(image, null, null);
                writer.write(null, iioimage, iwp);
            }
            else {
                writer.write(image);
            }
            fios.close();

            // Read-only is set only after the stream has been closed.
            if (bSetReadOnly) file.setReadOnly();
        }
        catch (Exception ex) {
            System.out.println(ex);
            fios.close();
            throw new Exception(ex.getMessage() + "\n" + strFileName);
        }
    }


    /**
     * readDicomImage()
     */

    private BufferedImage readDicomImage(byte [] arrImage) throws Exception {

        // Decodes the DICOM bytes through DcmImage and returns its BufferedImage.
        DcmImage dcmImage = new DcmImage();
        dcmImage.loadImage(arrImage);
        return dcmImage.getImage();
    }


	/*****************************************************************************************
	 ****  Implant LIBRARY access functions:
	 *****************************************************************************************/


    public ImplantLib insertLibraryImplant(ImplantLib implant) throws Exception {

        m_libImplantID++;
        implant.setImplantLibID(m_libImplantID);
        m_libImplantList.add(implant);
        return implant;
    }

    public ImplantLib updateLibraryImplant(ImplantLib oldImplant, ImplantLib newImplant)
            throws Exception {

        // Status 1 keeps the implant: entries with the old ID are removed and the new object is
        // appended with whatever ID it already has. Any other status removes entries matching
        // either object's ID, and the new object is returned without being stored.
        if (newImplant.getStatus() != 1) {
            deleteLibraryImplant(oldImplant, newImplant);
        }
        else {
            deleteLibraryImplant(oldImplant, oldImplant);
            m_libImplantList.add(newImplant);
        }
        return newImplant;
    }

    public void deleteLibraryImplant(ImplantLib oldImplant, ImplantLib implant)
            throws Exception {

        // Removes every entry whose ID matches either argument; passing the same object twice
        // deletes by that single ID.
        int deleteIdOld = oldImplant.getImplantLibID();
        int deleteIdNew = implant.getImplantLibID();

        ListIterator itr = m_libImplantList.listIterator();
        while (itr.hasNext()) {
            ImplantLib listImplant = (ImplantLib) itr.next();
            int id = listImplant.getImplantLibID();
            if (id == deleteIdOld || id == deleteIdNew) {
                itr.remove();
            }
        }
    }

    public LinkedList<ImplantLib> getLibraryImplants() throws Exception {
        // Returns a new list so callers cannot reorder the stored one; the implant objects are
        // shared.
        return new LinkedList<ImplantLib>(m_libImplantList);
    }


	/*****************************************************************************************
	 ****  Implant ACCESS functions:
	 *****************************************************************************************/

    public Implant insertImplant(Implant implant) throws Exception {

        m_implantID++;
        implant.setImplantID(m_implantID);
        m_implantList.add(implant);

        return implant;
    }

    public Implant updateImplant(Implant oldImplant, Implant newImplant)
            throws Exception {

        // Same rules as updateLibraryImplant: status 1 replaces the old entry, and any other
        // status removes entries with either ID.
        if (newImplant.getStatus() != 1) {
            deleteImplant(oldImplant, newImplant);
        }
        else {
            deleteImplant(oldImplant, oldImplant);
            m_implantList.add(newImplant);
        }
        return newImplant;
    }

    public void deleteImplant(Implant oldImplant, Implant implant)
            throws Exception {

        // Removes all entries whose ID equals either argument's ID.
        int deleteIdOld = oldImplant.getImplantID();
        int deleteIdNew = implant.getImplantID();

        ListIterator itr = m_implantList.listIterator();
        while (itr.hasNext()) {
            Implant listImplant = (Implant) itr.next();
            int id = listImplant.getImplantID();
            if (id == deleteIdOld || id == deleteIdNew) {
                itr.remove();
            }
        }

    }

    /**
     * Builds a new list of the implants whose image ID matches; an unknown ID yields an empty
     * list.
     */
    public LinkedList<Implant> getImplants(int imageId) throws Exception {
        LinkedList<Implant> list = new LinkedList<Implant>();

        for (Implant implant : m_implantList) {
            if (implant.getImageID() == imageId) {
                list.add(implant);
            }
        }
        return list;
    }


	/*****************************************************************************************
	 ****  Abutment LIBRARY access functions:
	 *****************************************************************************************/


    public LinkedList<AbutmentLib> getLibraryAbutments() throws Exception {
        return new LinkedList<AbutmentLib>();
    }

    /*****************************************************************************************
	 ****  Overlay ACCESS functions:
	 *****************************************************************************************/


    public Overlay insertOverlay(Overlay overlay) throws Exception {

        m_overlayID++;
        overlay.setOverlayID(m_overlayID);
        m_overlayList.add(overlay);

        return overlay;
    }

    public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay)
            throws Exception {

        // Same replace-or-delete rule as implants, keyed on status 1.
        if (newOverlay.getStatus() != 1) {
            deleteOverlay(oldOverlay, newOverlay);
        }
        else {
            deleteOverlay(oldOverlay, oldOverlay);
            m_overlayList.add(newOverlay);
        }

        return newOverlay;
    }

    public void deleteOverlay(Overlay oldOverlay, Overlay overlay)
            throws Exception {

        // Removes every overlay whose ID matches either argument.
        int deleteIdOld = oldOverlay.getOverlayID();
        int deleteIdNew = overlay.getOverlayID();

        ListIterator itr = m_overlayList.listIterator();
        while (itr.hasNext()) {
            Overlay listOverlay = (Overlay) itr.next();
            int id = listOverlay.getOverlayID();
            if (id == deleteIdOld || id == deleteIdNew) {
                itr.remove();
            }
        }
    }

    /**
     * Builds a new list of the overlays whose image ID matches.
     */
    public LinkedList<Overlay> getOverlays(int imageId) throws Exception {
        LinkedList<Overlay> list = new LinkedList<Overlay>();

        for (Overlay overlay: m_overlayList) {
            if (overlay.getImageID() == imageId) {
                list.add(overlay);
            }
        }

        return list;
    }

    /*****************************************************************************************
	 ****  CLIENT ACCESS functions:
	 *****************************************************************************************/

    public void setCurrentUser(CUser cuser) throws Exception {
        m_CUser = cuser;
    }

    public CUser getCurrentUser() throws Exception {
        return m_CUser;
    }

    public void setSelectedPatient(CPatient cpatient) throws Exception {
        m_CPatient = cpatient;
    }

    public CPatient getSelectedPatient() throws Exception {
        return m_CPatient;
    }

    public LinkedList<Person> selectPerson(Person qperson) throws Exception {
        // Returns a new empty list whatever the query is.
        return new LinkedList<Person>();
    }


	/*****************************************************************************************
	 ****  PATIENTS access functions:
	 *****************************************************************************************/


    public CPatient insertCPatient(CPatient cpatient) throws Exception {

        // The reset check runs first, so the first patient after nextPatient replaces the previous
        // patient's data. The current ID is used without incrementing, so two inserts without
        // nextPatient both get, for example, ID 1; the table keeps the second patient while the
        // list holds both.
        checkResetFlag();

        cpatient.setPersonID(m_cpatientID);
        m_patientTable.put(m_cpatientID, cpatient);
        m_allInsertedPatients.addLast(cpatient);
        return cpatient;
    }

    public CPatient getLastImportedPatient() {
        // LinkedList.getLast throws NoSuchElementException when no patient has been inserted since
        // the last reset.
        return m_allInsertedPatients.getLast();
    }

    public LinkedList<CPatient> getLastInsertedPatients() {
        // Returns the live list, not a copy; a later reset swaps in a new list instead of clearing
        // this one.
        return m_allInsertedPatients;
    }


    /*****************************************************************************************
	 ****  LOCAL soft settings access functions:
	 *****************************************************************************************/


    public LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting)
            throws RemoteException, Exception {

        // The argument is not used; the live list of all settings is returned.
        return m_localSettings;
    }

    public LocalSetting insertLocalSetting(LocalSetting setting) throws RemoteException, Exception {

        // The first setting gets ID 2, because the counter starts at 1 and is incremented first.
        m_localSettingID++;
        setting.setSettingID(m_localSettingID);
        m_localSettings.add(setting);
        return setting;
    }

    public LocalSetting updateLocalSetting(LocalSetting old_setting, LocalSetting new_setting)
            throws RemoteException, Exception {

        // Removal relies on equals. The new setting takes the old ID even if the old one was not
        // in the list, and it is appended at the end.
        m_localSettings.remove(old_setting);
        new_setting.setSettingID(old_setting.getSettingID());
        m_localSettings.add(new_setting);
        return new_setting;
    }

}
