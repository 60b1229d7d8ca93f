/*
 * Turns a received DICOM attribute list into the application's patient and image objects.
 * patientFromAttribList fills a Person from the patient tags and passes the name through
 * parsePersonName. cdimageFromAttribList checks the SOP class and decodes the pixels, either
 * straight into a RawImage for multi-frame 16-bit data or into a BufferedImage rendered by the
 * pixelmed SourceImage. It then builds an ImageInfo and a CImage, copies study, series, device and
 * private tag values onto the CImage as attributes, and wraps it in a CDecodedImage. The helpers
 * read dates, times, pixel size, CT position and ordering, tooth selection and exposure values,
 * mostly falling back to 0 or false when their tags are absent.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.PixelDataAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.display.SourceImage;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Locale;

import valroro.types.DcmConstants;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/** Functions for decoding incoming Storage Messages.
*/
public class StorageMsgIn {

	/**
	 * All members are static, so the private constructor keeps the class from being instantiated.
	 */
	private StorageMsgIn() {
	}
	
	/**
	 * Builds a Person from the patient module tags and wraps it in a CPatient with a null second
	 * argument. Tags that are missing leave the matching Person fields unset. First and last name
	 * are the exception: they end up as empty strings rather than null.
	 */
	public static CPatient patientFromAttribList(AttributeList list) {
		Person person = new Person();

		String str;
		// The patient ID is stored trimmed, and only when it is non-empty. An absent or blank ID
		// leaves the external ID untouched.
		str = Attribute.getSingleStringValueOrEmptyString(list,TagFromName.PatientID);
		if (str != null && str.length() > 0)
			person.setExternalID(str.trim());
		
		// Stored as is, so a missing tag sets the other ID to null.
		person.setOtherID(Attribute.getSingleStringValueOrNull(list,TagFromName.OtherPatientIDs));
		
		String name=null;
		try {
			name = Attribute.getSingleStringValueOrEmptyString(list,TagFromName.PatientName);
		}
		catch (Exception e) {
			System.out.println("StorageMsgIn:patientFromAttribList:PatientName:"+e);
		}
		
		// Reached only when reading the name as a string threw. The raw bytes are then decoded
		// with the character set the attribute itself carries, and only for a PersonNameAttribute.
		if (name == null) {
			// decode the raw name bytes with the attribute's own character set
			Attribute natt = list.get(TagFromName.PatientName);
			System.out.println("StorageMsgIn:patientFromAttribList:PatientName:"+natt.getClass().getName());
			if (natt instanceof PersonNameAttribute) {
				PersonNameAttribute pnatt = (PersonNameAttribute)natt;
				SpecificCharacterSet scs = pnatt.getSpecificCharacterSet();
				try {
					// The whole byte array is translated, from offset 0 to its full length.
					name = scs.translateByteArrayToString(pnatt.getByteValues(), 0, pnatt.getByteValues().length);
				}
				catch (DicomException ex) {
					// A decoding failure still yields a parseable name: parsePersonName turns this
					// into last name "dicom" and first name "error".
					name = "dicom^error";
				}
			}
		}

		// Any non-null name goes through the caret split, including an empty string, which gives
		// an empty last name.
		if (name != null)
			parsePersonName(name, person);

		// The value read from this tag is stored trimmed as the maiden name, and only when it is
		// present.
		str = Attribute.getSingleStringValueOrNull(list,new AttributeTag(0x0010,0x1005));
		if (str != null)
			person.setMaidenName(str.trim());

		str = Attribute.getSingleStringValueOrNull(list,TagFromName.PatientBirthDate);
		if (str != null && str.length() > 0) {
			try {
				// A DICOM DA value such as an eight-digit YYYYMMDD string becomes the same eight
				// digits as an int. Any non-digit text, for example separators, is logged and
				// leaves the birth date unset.
				int date = Integer.parseInt(str);
				person.setDateOfBirth(date);
			} catch (NumberFormatException ee) {
				System.out.println("StorageMsgIn:patientFromAttribList:PatientBirthDate format error:"+str);
			}
		}
		
		person.setGender(Attribute.getSingleStringValueOrNull(list,TagFromName.PatientSex));
		
		person.setOccupation(Attribute.getSingleStringValueOrNull(list,TagFromName.Occupation));

		// avoid null values of first/last name
		if (person.getFirstName() == null)
			person.setFirstName("");
		if (person.getLastName() == null)
			person.setLastName("");
		
		// The null second argument is passed as given. The CPatient is built from the Person
		// alone.
		return new CPatient(person, null);
	}


	/** Create a CDecodedImage object from DICOM Attributelist.
		@param list DICOM attributelist 
		@param arrImage raw image byte data the cdimage should represent
		@return cdimage created
		@throws DicomException image generation errors
	*/
	public static CDecodedImage cdimageFromAttribList(
			AttributeList list,
			byte[] arrImage) throws Exception
	{
		// Delegates with ignorenodata false, so a list that yields no pixels at all throws instead
		// of returning an image without pixels.
		return cdimageFromAttribList(list, arrImage, false);
	}

	/** Create a CDecodedImage object from DICOM Attributelist.
	@param list DICOM attributelist 
	@param arrImage raw image byte data the cdimage should represent
	@param ignorenodata get CImage, without decoded image, if no image is found from the block
	@return cdimage created
	@throws DicomException image generation errors
*/
	public static CDecodedImage cdimageFromAttribList(
			AttributeList list,
			byte[] arrImage,
			boolean ignorenodata) throws Exception
	{
		// Missing SOP Class UID reads as an empty string, which then fails the image storage check
		// below.
		String	sopClassUID = Attribute.getSingleStringValueOrEmptyString(list,TagFromName.SOPClassUID);

		SourceImage	sImg = null;
		BufferedImage bimage = null;
		RawImage	rawImage = null;

		// Non-image SOP classes, such as structured reports, are rejected before any pixel work is
		// done.
		if (!SOPClass.isImageStorage(sopClassUID))
			throw new DicomException("Data does not represent an image file:"+sopClassUID);
		
		ImageInfo	imageInfo = new ImageInfo();

		int	width = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.Columns,0);
		int	height = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.Rows,0);
		// Bits allocated, not bits stored, decides the 16-bit multi-frame path. It also becomes
		// part of the bit depth recorded later.
		int	depth = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.BitsAllocated,0);
		int samples = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.SamplesPerPixel,1);
		// Planar configuration is read only when there is more than one sample per pixel. For
		// single-sample data byplane is always false.
		boolean byplane = samples > 1 &&  Attribute.getSingleIntegerValueOrDefault(
				list,TagFromName.PlanarConfiguration,0) == 1;
		int numFrames = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.NumberOfFrames,1);

		// Multi-frame 16-bit data skips SourceImage and keeps every frame as raw shorts in a
		// RawImage. All other data is rendered to a single BufferedImage from frame 0.
		if (numFrames > 1 && depth == 16) {
			Attribute a = list.get(TagFromName.PixelData);

			// Without a PixelData attribute this path leaves rawImage null, so the later check
			// throws unless ignorenodata is set.
			if (a != null) {
				// applying the rescale intercept
				double rescale = Attribute.getSingleDoubleValueOrDefault(list,TagFromName.RescaleIntercept,-99999);
				
				if (a instanceof PixelDataAttribute) {
					// multi-frame pixel data is read frame by frame
					PixelDataAttribute	attr = (PixelDataAttribute)a;
					// Pixel values come back as one short array per frame, which is why the shift
					// below loops over two levels.
					short[][] data = attr.getPixelValues();
					// shift the values unless the intercept is -1000 or -1024
					if (rescale != -99999) {
						Double defi = Double.parseDouble("-1000");
						if (rescale != defi && rescale != -1000 && rescale !=  -1024) {
							// The offset is the intercept plus 1000. For intercept -2000 it is
							// -1000, and for intercept 0 it is +1000. Adding it re-bases stored
							// values so that subtracting 1000 gives the same result the original
							// intercept did. The compound add narrows back to short, so sums
							// outside the short range wrap.
							short offs = (short) (rescale - defi);
							for (int ii = 0; ii < data.length; ii++) {
								for (int jj = 0; jj < data[ii].length; jj++) {
									data[ii][jj] += offs;
								}
							}
						}
					}
					// Width, height and frame count come straight from the tags. A missing Columns
					// or Rows gives 0.
					rawImage = new RawImage(width, height, numFrames, data, null);					
				}
				else {
					// Non-PixelDataAttribute pixel data is read as one flat short array holding
					// all frames, then shifted the same way as the per-frame case.
					short[] data = a.getShortValues();
					// shift the values unless the intercept is -1000 or -1024
					if (rescale != -99999) {
						Double defi = Double.parseDouble("-1000");
						if (rescale != defi && rescale != -1000 && rescale !=  -1024) {					
							short offs = (short) (rescale - defi);
							for (int ii = 0; ii < data.length; ii++) {
								data[ii] += offs;
							}
						}
					}
					rawImage = new RawImage(width, height, numFrames, data, null);
				}
			}
		}
		else if (bimage == null) { 
			// Only the first frame is rendered. Any further frames of single-frame-path data are
			// not read.
			sImg = new SourceImage(list);
			if (sImg != null) {
				// A SourceImage with no frames leaves imgs null, so bimage stays null.
				BufferedImage []imgs = sImg.getNumberOfBufferedImages() > 0 ? new BufferedImage[] { sImg.getBufferedImage(0) } : null;
				if (imgs != null && imgs.length > 0) {
					bimage = imgs[0];
					// The toolkit gives its own pixel layout (TYPE_CUSTOM), which the image operations
					// cannot scale: the samples, colour channels in order, go into the standard layout.
					if (bimage.getType() == BufferedImage.TYPE_CUSTOM) {
						// Three-sample data goes to a 3-byte BGR image. All other data goes to a
						// grayscale image of 16 bits when more than 8 bits are allocated, else 8
						// bits. For example, 12-bit CR data with 16 bits allocated becomes a
						// 16-bit grayscale image.
						BufferedImage std = samples == 3 ? new BufferedImage(bimage.getWidth(), bimage.getHeight(), BufferedImage.TYPE_3BYTE_BGR)
								: ImageTools.createGrayscaleImage(bimage.getWidth(), bimage.getHeight(), depth > 8 ? 16 : 8);
						// setRect copies the samples band by band into the new raster. The band
						// order of the source must therefore match the target layout.
						std.getRaster().setRect(bimage.getRaster());
						bimage = std;
					}
				}
			}
		}

		// At this point a failed decode is either fatal or, with ignorenodata, yields a CImage
		// whose decoded image is never set.
		if (bimage == null && rawImage == null && !ignorenodata)
			throw new DicomException("Data does not represent an image file");
		
		if (bimage != null) {
			int type = bimage.getType();
			if (type == BufferedImage.TYPE_CUSTOM)
				System.out.println("Dcm Image Type " + type);
		}
		

		String photomInterp = Attribute.getSingleStringValueOrDefault(list,
				TagFromName.PhotometricInterpretation, "MONOCHROME2");
		// Only an explicit MONOCHROME1 inverts. An absent tag defaults to MONOCHROME2 and is not
		// inverted.
		boolean inverted = photomInterp.equals("MONOCHROME1");
		
		// Recorded depth is bits per sample times samples. For example, 8-bit RGB gives 8 × 3 =
		// 24.
		imageInfo.setBitDepth(depth*samples);
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(6);
		imageInfo.setImageDate(getDateForImage(list));	
		imageInfo.setImageTime(getTimeForImage(list));
		
		String modality = Attribute.getSingleStringValueOrEmptyString(list,TagFromName.Modality);
		String slt = Attribute.getSingleStringValueOrNull(list,TagFromName.SliceThickness);
		// A present SliceThickness tag counts as having thickness, whatever its value.
		// getImageTypeByModality uses this only for SC data.
		imageInfo.setImageType(getImageTypeByModality(modality, width, height, numFrames, slt != null));
		// Pixel size in micrometres is tried from imager pixel spacing first. A result of 0 means
		// that tag was missing or unparsable, and the fallbacks below are tried next.
		imageInfo.setPixelSize(getPixelSize(list, TagFromName.ImagerPixelSpacing));
		// Multi-frame data first tries the shared functional groups, then plain pixel spacing.
		// Single-frame data goes straight to plain pixel spacing.
		if (imageInfo.getPixelSize() == 0) {
			if (numFrames > 1) {
				// CT
				imageInfo.setPixelSize(getPixelSizeEnhCT(list));
				if (imageInfo.getPixelSize() == 0)
					imageInfo.setPixelSize(getPixelSize(list, TagFromName.PixelSpacing));
			}
			else {
				// non-CT
				imageInfo.setPixelSize(getPixelSize(list, TagFromName.PixelSpacing));
			}
		}
		
		// Tooth selection is read only for IO modality. For every other modality the tooth mask
		// keeps its ImageInfo default.
		if (modality.equals("IO")) 
			imageInfo.setToothMask(getToothMask(list));
		
		// Type 5, which the CT modality and multi-frame or sliced SC data map to, gets subtype 1
		// for multi-frame data and 2 otherwise.
		if (imageInfo.getImageType() == 5) {
			if (numFrames > 1)
				imageInfo.setImageSubType(1);
			else
				imageInfo.setImageSubType(2);
		}

		
		// cimage
		CImage cimage = new CImage(imageInfo, arrImage);
		
		// calibration
		double calibratedScale = Attribute.getSingleDoubleValueOrDefault(list, 
				TagFromName.PixelSpacing,-1);
		// Only the first value of PixelSpacing is used, and only when it parses to a positive
		// number.
		if (calibratedScale > 0) {
			// mm/pixel
			cimage.replaceAttribute(CImage.AT_CALIBRATED_SCALE, calibratedScale);			
		}
		
		// slice location
		Attribute aSliceLoc = list.get(TagFromName.SliceLocation);
		if (aSliceLoc != null) {
			// The attribute exists here, but an unparsable value still stores -1. The int value of
			// the stored attribute is then set to 1.
			double sliceLocation = Attribute.getSingleDoubleValueOrDefault(list,
					TagFromName.SliceLocation,-1);
			cimage.replaceAttribute(CImage.AT_SLICE_LOCATION, sliceLocation);
			ImageAttrib iaSliceLoc = cimage.getAttrib(CImage.AT_SLICE_LOCATION);
			iaSliceLoc.setIntValue(1);
		}
	
		// DICOM instance UID
		String sopInstanceUID = Attribute.getSingleStringValueOrNull(list,TagFromName.SOPInstanceUID);
		// The instance UID is stored even when missing, so the attribute may be null. The UIDs
		// below are stored only when present.
		cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, sopInstanceUID);
		// DICOM study UID
		String studyInstanceUID = Attribute.getSingleStringValueOrNull(list,TagFromName.StudyInstanceUID);
		if (studyInstanceUID != null)
			cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyInstanceUID);
		// DICOM series UID
		String seriesInstanceUID = Attribute.getSingleStringValueOrNull(list,TagFromName.SeriesInstanceUID);
		if (seriesInstanceUID != null)
			cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
		// DICOM study ID
		String studyID = Attribute.getSingleStringValueOrNull(list,TagFromName.StudyID);
		if (studyID != null)
			cimage.replaceAttribute(CImage.AT_STUDY_ID, studyID);
		// 	DICOM series number
		String seriesNumber = Attribute.getSingleStringValueOrNull(list,TagFromName.SeriesNumber);
		if (seriesNumber != null)
			cimage.replaceAttribute(CImage.AT_SERIES_NUMBER, seriesNumber);
		// DICOM accession number
		String accessionNumber = Attribute.getSingleStringValueOrNull(list,TagFromName.AccessionNumber);
		if (accessionNumber != null)
			cimage.replaceAttribute(CImage.AT_ACCESSION_NUMBER, accessionNumber);
		// DICOM referring physician
		String referringPhysician = Attribute.getSingleStringValueOrNull(
				list,TagFromName.ReferringPhysicianName);
		if (referringPhysician != null)
			cimage.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, referringPhysician);
		// DICOM requesting physician
		String requestingPhysician = Attribute.getSingleStringValueOrNull(
				list,TagFromName.RequestingPhysician);
		if (requestingPhysician != null)
			cimage.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, requestingPhysician);
		// DICOM performing physician
		String performingPhysician = Attribute.getSingleStringValueOrNull(
				list,TagFromName.PerformingPhysicianName);
		if (performingPhysician != null)
			cimage.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, performingPhysician);
		// DICOM modality
		if (modality != null)
			cimage.replaceAttribute(CImage.AT_MODALITY, modality);
	
		// Study description
		String studyDescription = Attribute.getSingleStringValueOrNull(list,TagFromName.StudyDescription);
		if (studyDescription != null)
			cimage.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, studyDescription);

		// Manufacturer name and model information
		String manufacturer = Attribute.getSingleStringValueOrNull(list,TagFromName.Manufacturer);
		if (manufacturer != null)
			cimage.replaceAttribute(CImage.AT_MANUFACTURER, manufacturer);
		
		String manufacturerModel = Attribute.getSingleStringValueOrNull(list,TagFromName.ManufacturerModelName);
		if (manufacturerModel != null)
			cimage.replaceAttribute(CImage.AT_MANUFACTURER_MODEL, manufacturerModel);

		// cdimage
		CDecodedImage cdimage = new CDecodedImage(cimage);
		// Device and exposure values are written to the CImage after the CDecodedImage has wrapped
		// it, so they land on the same object the decoded image holds.
		getImageParams(list, cimage);

		// CT-type images also get the z coordinate and slice thickness. For multi-frame data the
		// frame ordering is read as well.
		if (imageInfo.getImageType() == 5) {
			getStandardCTParams(list, cdimage);
			boolean flip = false;
			if (numFrames > 1) { 
				flip = getVerticalFlipEnhCT(list);
			}
		}

		// Exactly one pixel source is attached. Raw multi-frame data goes on the CImage; a
		// rendered frame goes on the CDecodedImage, which also receives whether the type differs
		// from 5.
		if (rawImage != null)
			cimage.setRawImage(rawImage);
		else if (bimage != null) {
			cdimage.setImage(bimage, imageInfo.getImageType() != 5);
		}
		
		// Inversion is applied only to rendered images. Raw multi-frame data keeps its stored
		// polarity even for MONOCHROME1.
		if (inverted && bimage != null) {
			cdimage.invertOrig();
		}

		
		// comments: image comments, else study comments, else series description
		String comments = Attribute.getSingleStringValueOrNull(list,
				TagFromName.ImageComments);
		// The first non-empty of image comments, study comments and series description wins. If
		// all three are empty, no comment attribute is set.
		if (comments != null && comments.length() > 0) 
			cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
		else {
			comments = Attribute.getSingleStringValueOrNull(list, 
					TagFromName.StudyComments);
			if (comments != null && comments.length() > 0) 
				cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
			else {
				comments = Attribute.getSingleStringValueOrNull(list,
					TagFromName.SeriesDescription);
				if (comments != null && comments.length() > 0) 
					cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
			}
		}
		
		// private tags: provider, scanner, clinic and study template
		try {
			// These private tags are read inside one try. An exception on any of them skips the
			// rest of the block, yet the image is still returned.
			String providerID = null;
			String scannerID = null;
			String clinicID = null;
			String templateDescription = null;
			int	studyorder = 0;
			
			Attribute a = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, 
					DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
			if (a != null) providerID = a.getSingleStringValueOrNull();

			a = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, 
					DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
			if (a != null) scannerID = a.getSingleStringValueOrNull();

			a = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, 
					DcmConstants.VGR_PRIVATE_CLINICID_TAG));
			if (a != null) clinicID = a.getSingleStringValueOrNull();

			a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, 
					DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION));
			if (a != null) templateDescription = a.getSingleStringValueOrNull();

			a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, 
					DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER));
			if (a != null) studyorder = a.getSingleIntegerValueOrDefault(0);

			if (providerID != null) 
				cimage.replaceAttribute(CImage.AT_PROVIDER_ID, providerID);
			if (scannerID != null) 
				cimage.replaceAttribute(CImage.AT_SCANNER_ID, scannerID);
			if (clinicID != null) 
				cimage.replaceAttribute(CImage.AT_CLINIC_ID, clinicID);
			if (templateDescription != null) 
				cimage.replaceAttribute(CImage.AT_TEMPLATE_DESCRIPTION,
						templateDescription);
			// An order number of 0, or one that is missing or unparsable, is not stored.
			if (studyorder > 0)
				cimage.replaceAttribute(CImage.AT_STUDY_ORDER,
					studyorder);
		}
		catch (Exception ex) {
			// Failures here are only printed, so a malformed private tag never blocks the image
			// from being returned.
			ex.printStackTrace(System.out);
		}
		
		// SmartPan/Reslice
		try {
			String smartPanInstanceUID = null;
			String smartPanLayerStr = null;
			String smartPanSliceStr = null;
			
			Attribute a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, 
					DcmConstants.RX_PRIVATE_SMARTPAN_INSTANCE_UID));
			if (a != null) smartPanInstanceUID = a.getSingleStringValueOrNull();

			a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, 
					DcmConstants.RX_PRIVATE_SMARTPAN_LAYER));
			if (a != null) smartPanLayerStr = a.getSingleStringValueOrNull();

			a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, 
					DcmConstants.RX_PRIVATE_SMARTPAN_SLICE));
			if (a != null) smartPanSliceStr = a.getSingleStringValueOrNull();

			if (smartPanInstanceUID != null)
				cimage.replaceAttribute(171, 
						smartPanInstanceUID);
			// Numeric private values are parsed separately. A value that is not an integer is
			// silently dropped without affecting the others.
			if (smartPanLayerStr != null) {
				try {
					cimage.replaceAttribute(170, 
							Integer.parseInt(smartPanLayerStr));
				}
				catch (NumberFormatException nfe) {
				}
			}
			if (smartPanSliceStr != null) {
				try {
					cimage.replaceAttribute(174, 
							Integer.parseInt(smartPanSliceStr));
				}
				catch (NumberFormatException nfe) {
				}
			}
			
			String reslicerInstanceUID = null;
			String reslicerSliceStr = null;
			a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, 
					DcmConstants.RX_PRIVATE_RESLICER_INSTANCE_UID));
			if (a != null) reslicerInstanceUID = a.getSingleStringValueOrNull();
			
			a = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, 
					DcmConstants.RX_PRIVATE_RESLICER_SLICE));
			if (a != null) reslicerSliceStr = a.getSingleStringValueOrNull();

			if (reslicerInstanceUID != null)
				cimage.replaceAttribute(CImage.AT_RESLICER_INSTANCE_UID, 
						reslicerInstanceUID);
			// The reslicer values are logged whenever a slice string is present, including when it
			// fails to parse.
			if (reslicerSliceStr != null) {
				try {
					cimage.replaceAttribute(CImage.AT_RESLICER_SLICE, 
							Integer.parseInt(reslicerSliceStr));
				}
				catch (NumberFormatException nfe) {
				}				
				System.out.println("StorageMsgIn:cdimageFromAttribList:Reslicer:"+
						reslicerInstanceUID + ":" + reslicerSliceStr);
			}
		}
		catch (Exception ex) {
			// Same policy as the block above: printed and ignored.
			ex.printStackTrace(System.out);
		}

		return cdimage;
	}

		/** Fetch date for imge
		 * @param list input attribute list
		 * @return date
		 * */
	public static int getDateForImage(AttributeList list) {
		// The date is taken from the first non-blank of acquisition, content and study date. A
		// missing tag reads as empty, so the next one is tried.
		String str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.AcquisitionDate);
		if (str == null || str.trim().length() < 1) {
			str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentDate);
		}
		if (str == null || str.trim().length() < 1) {
			str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyDate);
		}
		int date = 0;
		// When all three tags are blank the result is 0. A value that is not a plain integer is
		// logged and also gives 0.
		if (str != null && str.length() > 0) {
			try {
				date = Integer.parseInt(str);
			} catch (NumberFormatException ee) {
				System.out.println("StorageMsgIn:getDateForImage:date format error:"+str);
			}
		}
		return date;
	}
	
	/**
	 * The time is taken from the first non-blank of acquisition, content and study time, using the
	 * same fallback order as getDateForImage.
	 */
	public static int getTimeForImage(AttributeList list) {
		String str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.AcquisitionTime);
		if (str == null || str.trim().length() < 1) {
			str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentTime);
		}		
		if (str == null || str.trim().length() < 1) {
			str = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyTime);
		}		
		
		int time = 0;
		if (str != null && str.length() > 0) {
			try {
				// Only the HHMMSS digits are kept and then scaled by 1000. For example,
				// "103045.123" gives 103045, then 103045000. A value shorter than six characters
				// throws inside the try and leaves 0.
				String sss = str.trim().substring(0,6);
				time = Integer.parseInt(sss);
				time *= 1000;
			} 
			catch (Exception nfe) {}
		}
		
		return time;
	}
	
	/** Fetch pixel size [micrometers] from dcm. 
	 * @param list input attribute list
	 * @param tag attribute to look for
	 * @return pixel size
	 * */
	private static int getPixelSize(AttributeList list, AttributeTag tag) {
		// Converts a spacing in millimetres to whole micrometres. A missing tag or a value that
		// does not parse gives 0, which callers treat as "try the next source".
		String str = Attribute.getSingleStringValueOrNull(list, tag);
		int pixelSize=0;
		if (str != null) {
			try {
				double d = Double.parseDouble(str);
				// Rounds half up. For example, 0.125 mm gives 125.5, stored as 125, and 0.0996 mm
				// gives 100.1, stored as 100.
				pixelSize = (int)(d*1000.0+0.5);
			}
			catch (Exception e) {}
		}
		return pixelSize;	
	}
	
	/**
	 * Pixel size for enhanced CT 
	 * @param list DICOM attribute lits
	 * @return pixel size
	 */
	private static int getPixelSizeEnhCT(AttributeList list) {
		// Looks for PixelSpacing inside the pixel measures of the shared functional groups. It
		// returns 0 when the sequence or a usable spacing is absent.
		int pixelSize = 0;
		
		SequenceAttribute sa = (SequenceAttribute)list.get(
				TagFromName.SharedFunctionalGroupsSequence);
		if (sa == null)
			return 0;
		// 
		//(5200,9230) SQ 2 items
		//	(FFFE,E000) Item:#1
		//		(0018,9125) SQ 1 items
		//			(FFFE,E000) Item:#1
		//				(0028,9110) SQ 1 items
		//					(FFFE,E000) Item:#1
		//						(0028,0030) DS 2 '0.16\0.16'
		Iterator it = sa.iterator();
		SequenceItem item=null;
		// Items are scanned in order, and the loop stops at the first shared item that produced a
		// size.
		while (it.hasNext()) {
			item = (SequenceItem)it.next();
			AttributeList sqalist = item.getAttributeList();
			SequenceAttribute sapm = (SequenceAttribute)sqalist.get(TagFromName.PixelMeasuresSequence);
			if (sapm != null) {
				Iterator itpm = sapm.iterator();
				while (itpm.hasNext()) {
					SequenceItem itempm = (SequenceItem)itpm.next();
					AttributeList sqalistpm = itempm.getAttributeList();
					double d = Attribute.getSingleDoubleValueOrDefault(sqalistpm, TagFromName.PixelSpacing, 0.0);
					// Within one pixel measures sequence the last spacing above 0.0001 mm wins.
					// Zero or tiny values are ignored.
					if (d > 0.0001) 
						pixelSize = (int)(d*1000.0+0.5);
				}
			}
			if (pixelSize > 0)
				break;
		}
		return pixelSize;		
	}

	/**
	 * Compares the z component of ImagePositionPatient across per-frame groups. It returns true
	 * when the second positive z found is larger than the first, and false when it is not. If
	 * fewer than two positive z values exist, it also returns false.
	 */
	private static boolean getVerticalFlipEnhCT(AttributeList list) {
		boolean flip = false;

		SequenceAttribute sa = (SequenceAttribute)list.get(
				TagFromName.PerFrameFunctionalGroupsSequence);
		if (sa == null)
			return false;
		
		Iterator it = sa.iterator();
		SequenceItem item=null;
		// -1 marks "no positive z seen yet". Frames whose z is 0 or negative are skipped, both as
		// the reference and as the comparison.
		double prevZ = -1;
		while (it.hasNext()) {
			item = (SequenceItem)it.next();
			AttributeList sqalist = item.getAttributeList();
			SequenceAttribute saPP = (SequenceAttribute)sqalist.get(TagFromName.PlanePositionSequence);
			if (saPP != null) { 
				Iterator itPP = saPP.iterator();
				while (itPP.hasNext()) {
					SequenceItem itemPP = (SequenceItem)itPP.next();
					AttributeList sqalistPP = itemPP.getAttributeList();
					if (sqalistPP != null) {
						Attribute a = sqalistPP.get(TagFromName.ImagePositionPatient);
						if (a != null) {
							double pos[] = null; 
							try {
								pos = a.getDoubleValues();
								if (pos == null)
									continue;
								double z = pos[2];
								// Decides on the first pair of positive z values. For example,
								// 12.5 followed by 15.0 gives true, and 15.0 followed by 12.5
								// gives false.
								if (z > 0 && prevZ > 0)
									return z > prevZ;
								if (z > 0)
									prevZ = z;
							}
							catch (Exception e) {
							}
						}
					}
				}				
			}
		}
		return flip;
	}

	/**
	 * Copies the patient position z coordinate and the slice thickness onto the decoded image.
	 * Each one is skipped when its tag is missing.
	 */
	private static void getStandardCTParams(AttributeList list, CDecodedImage cdimage) {
		
		double pos[] = Attribute.getDoubleValues(list, TagFromName.ImagePositionPatient);
		// The z coordinate is set only when at least three position values exist, since it is the
		// third value.
		if (pos != null && pos.length > 2)
			cdimage.setZCoord(pos[2]);
		
		String s = Attribute.getSingleStringValueOrNull(list, 
				TagFromName.SliceThickness);
		if (s != null) {
			try {
				// A thickness that does not parse as a double is logged and not stored. The z
				// coordinate set above is kept.
				double d = Double.valueOf(s);
				cdimage.getCImage().replaceAttribute(CImage.AT_SLICE_THICKNESS, d);
			}
			catch (Exception e) {
				System.out.println("Invalid value for tag " + TagFromName.SliceThickness + 
						" " + s);
			}
		}
	}
	
	/**
	 * Builds a tooth mask from the code values in the primary anatomic structure sequence. Without
	 * the sequence it returns 0.
	 */
	private static int getToothMask(AttributeList list) {
		/*
		Primary anatomic structure sequence, e.g.
(0040,A168) SQ 5 items
	{ 
	(FFFE,E000) Item:#2 
	(0008,0100) SH 1 '10-16'									Code value
	(0008,0102) SH 1 'ISO 3950 2009'							Coding scheme
	(0008,0104) LO 1 'Upper Right second Molar'					code meaning
	}
 
	{ 
	(FFFE,E000) Item:#4 
	(0008,0100) SH 1 '10-22'	
	(0008,0102) SH 1 'ISO 3950 2009'
	(0008,0104) LO 1 'Upper Left second Molar'
	}
		 */

		
		SequenceAttribute sa = (SequenceAttribute)list.get(
				TagFromName.PrimaryAnatomicStructureSequence);
		if (sa == null)
			return 0;
		
		SequenceItem item=null;
		Iterator it = sa.iterator();
		// Starts from the selection for an empty mask and turns on one entry per recognised code.
		// Duplicate codes set the same entry again.
		boolean []selection = ToothMask.selectionFromToothMask(0);
		while (it.hasNext()) {
			item = (SequenceItem)it.next();
			AttributeList sqalist = item.getAttributeList();
			String codeValue = Attribute.getSingleStringValueOrNull(sqalist,
					TagFromName.CodeValue);
			if (codeValue != null) {
				// Codes that toothIndexByCode does not map give a negative index and are skipped.
				int index = DcmConstants.toothIndexByCode(codeValue);
				if (index >= 0)
					selection[index] = true;
			}
		}
		return ToothMask.makeToothMask(selection);
	}
	
	/**
	 * Copies exposure related tags onto the image as attributes. Each one is stored only when
	 * present and is then marked clean.
	 */
	private static void getImageParams(AttributeList list, CImage cimage) {
		
		String	s = Attribute.getSingleStringValueOrNull(list,new AttributeTag(0x0018,0x0060));
		if (s != null) {
			cimage.replaceAttribute(CImage.AT_VOLTAGE, s);
			ImageAttrib	attrib = cimage.getAttrib(CImage.AT_VOLTAGE);
			attrib.setClean();
		}

		// The first exposure time tag is preferred. The second is read only when the first is
		// missing or not positive. Either value is divided by 1000, so 250 becomes "0.25".
		double d = Attribute.getSingleDoubleValueOrDefault(list, new AttributeTag(0x0018,0x9328), -1);
		if (d > 0) {
			d /= 1000;
			s = Double.toString(d);
			cimage.replaceAttribute(CImage.AT_EXP_TIME, s);
			ImageAttrib	attrib = cimage.getAttrib(CImage.AT_EXP_TIME);
			attrib.setClean();
		}
		else {
			d = Attribute.getSingleDoubleValueOrDefault(list, new AttributeTag(0x0018,0x1150), -1);
			if (d > 0) {
				d /= 1000;
				s = Double.toString(d);
				cimage.replaceAttribute(CImage.AT_EXP_TIME, s);
				ImageAttrib	attrib = cimage.getAttrib(CImage.AT_EXP_TIME);
				attrib.setClean();
			}
		}

		s = Attribute.getSingleStringValueOrNull(list,new AttributeTag(0x0018,0x1151));
		if (s != null) {
			cimage.replaceAttribute(CImage.AT_CURRENT, s);
			ImageAttrib	attrib = cimage.getAttrib(CImage.AT_CURRENT);
			attrib.setClean();
		}

		// DAP factor depends on Promax software version
		boolean version2 = false, promax = false;
		// Any software version not starting with "1." counts as version 2 or later, including an
		// empty string. A missing tag keeps version2 false.
		s = Attribute.getSingleStringValueOrNull(list,TagFromName.SoftwareVersions);
		if (s != null) {
			System.out.println("StorageMsgIn:getImageParams:SoftwareVersion:"+s);
			if (!s.startsWith("1."))
				version2 = true;
		}
		
		s = Attribute.getSingleStringValueOrNull(list,TagFromName.ManufacturerModelName);
		if (s != null) {
			// The model match is case-insensitive and looks for the substring anywhere in the
			// model name.
			if (s.toLowerCase().indexOf("promax") >= 0)
				promax = true;
		}
		
		d = Attribute.getSingleDoubleValueOrDefault(list, 
				new AttributeTag(0x0018,0x115E),-1);
		// The value is kept as is only when the model matches and the version starts with "1.". In
		// every other case it is multiplied by 100, so 0.37 becomes 37.0.
		if (d > 0) {
			// DAP is used as is for Promax 1.x, otherwise multiplied by 100
			if (promax && !version2) {
				System.out.println("StorageMsgIn:getImageParams:Using DAP as is:"+d);				
			}
			else {
				System.out.println("StorageMsgIn:getImageParams:Convert DAP from desigrays to milligrays:"+d+":"+d*100.0);
				d *= 100;
			}
			
			// The US locale forces a dot as decimal separator. The value is written with one
			// decimal, so 37.0 gives "37.0".
			s = String.format(Locale.US, "%.1f", d);
			cimage.replaceAttribute(CImage.AT_DAP, s);
			ImageAttrib	attrib = cimage.getAttrib(CImage.AT_DAP);
			attrib.setClean();
		}

		// Detector ID
		s = Attribute.getSingleStringValueOrNull(list,TagFromName.DetectorID);
		if (s != null) {
			cimage.replaceAttribute(CImage.AT_DETECTOR_ID, s);
			ImageAttrib	attrib = cimage.getAttrib(CImage.AT_DETECTOR_ID);
			attrib.setClean();
		}
		
	}
	
	/**
	 * Maps a modality to the numeric image type, and 1 is the default for null or unknown
	 * modalities. SC data becomes type 5 when it has several frames or a slice thickness.
	 * Otherwise it becomes type 1 only when both sides exceed 1000 pixels, and type 3 in all other
	 * cases. For example, 1200×1100 gives 1 and 800×1200 gives 3.
	 */
	private static int getImageTypeByModality(String modality, int width, int height, int frames, boolean hasthickness) {
		int type = 1;

		if (modality == null)
			return type;

		if (modality.equals("IO"))
			type = 3;
		else if (modality.equals("PX"))
			type = 1;
		else if (modality.equals("CT"))
			type = 5;
		else if (modality.equals("DX"))
			type = 2;
		else if (modality.equals("DX"))
			type = 2;
		else if (modality.equals("XC"))
			type = 4;
		else if (modality.equals("SC"))
		{
			// multi-frame or sliced secondary captures are treated as CT,
			// others by their size
			if (frames > 1 || hasthickness)
				type = 5;
			else
				type = width > 1000 & height > 1000 ? 1 : 3; 
		}
		else 
			type = 1;
		return type;
	}
	
	/**
	 * Parse person name from a string form: <lastname>^<firstname>^<secondname>^<title>^<suffix>
	 * @param name person name in form described above
	 * @param person already allocated Person -object which values will be set from parsed name
	 */
	public static void parsePersonName(String name, Person person) {
		// String.split drops trailing empty parts. For example, "LAST^FIRST^^" gives two parts, so
		// second name, title and suffix stay unset. Parts beyond the fifth are ignored.
		String [] persons = name.split("\\^");
		if (persons.length > 0)
			person.setLastName(persons[0]);
		if (persons.length > 1)
			person.setFirstName(persons[1]);
		if (persons.length > 2)
			person.setSecondName(persons[2]);
		if (persons.length > 3) {
			String title = persons[3];
			// The title is cut to 20 characters and the suffix to 10. Longer input is silently
			// truncated.
			if (title.length() > 20)
				title = title.substring(0, 20);
			person.setTitle(title);
		}
		if (persons.length > 4) {
			String suffix = persons[4];
			if (suffix.length() > 10)
				suffix = suffix.substring(0, 10);
			person.setNameSuffix(suffix);
		}
	}

}
