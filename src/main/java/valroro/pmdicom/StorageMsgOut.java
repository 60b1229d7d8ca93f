/*
 * Builds the DICOM attribute list for one outgoing image from the application's image, study and
 * patient objects. The image goes out either as a single frame or, for a raw CT volume, as one
 * multi-frame object. makeStorageMsg is the entry point. It writes the character set first, picks
 * a SOP class, then calls one helper per group of tags and ends with the pixel data, with every
 * helper putting attributes into the same caller-supplied AttributeList. Several helpers read
 * earlier entries back from that list, notably the Specific Character Set, and some write values
 * back into the image objects: generated study and series UIDs, a missing image date and time, and
 * default window settings. setPixelData, getPaintedImage and setPixelData24 rotate, mirror,
 * annotate and reorder pixels before encoding, and main is a standalone run that turns a raw slice
 * file into single-slice and multi-frame CT files.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.DateTimeAttribute;
import com.pixelmed.dicom.DecimalStringAttribute;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.FloatDoubleAttribute;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.LongTextAttribute;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.PixelDataAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.SignedShortAttribute;
import com.pixelmed.dicom.SpecificCharacterSet;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.imageio.ImageIO;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.types.DcmConstants;

import sellemex.tools.DicomTools;
import sellemex.tools.Histogram;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.Template;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

public class StorageMsgOut {

	/**
	 * Private and empty, so the class is only used through its static methods.
	 */
	private StorageMsgOut() {
	}

	/**
	 * Convenience overload that keeps anonymization and the VOI LUT off and passes 1 as the
	 * anonymizing index, which is ignored while anonymize is false. Everything else is forwarded
	 * unchanged.
	 */
	public static void makeStorageMsg(CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, int frameNum, int frameZ,
			CStudy cstudy, AttributeList list,
			boolean sendAnnotations, String[] forcedSOPClasses, String[] forcedModalities) throws Exception {
		makeStorageMsg(cpatient, cdimage, useProcessedImage, frameNum, frameZ, cstudy, list, sendAnnotations, false, 1, false, forcedSOPClasses, forcedModalities);
	}
	
	/**
	 * Middle overload that passes 0 for the x and y frame numbers, so only frameNum and frameZ can
	 * select the slice number. It passes false for sendRotated, so the original image is never
	 * rotated or mirrored before encoding.
	 */
	public static void makeStorageMsg(CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, int frameNum, int frameZ,
			CStudy cstudy, AttributeList list, boolean sendAnnotations, boolean anonymize, int anonymizingIndex, boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities) throws Exception {

		makeStorageMsg(cpatient, cdimage, useProcessedImage, frameNum, 0, 0, frameZ, cstudy, list, false, sendAnnotations, anonymize, anonymizingIndex, sendLUT, forcedSOPClasses, forcedModalities);
	}

	/**
	 * Fills list in a fixed order, and later steps depend on earlier ones. The character set must
	 * be in the list before any helper builds a SpecificCharacterSet from it. setDates runs before
	 * setTimes, so a date and time it generates are the ones setTimes reads. Exceptions from any
	 * helper propagate and leave list partly filled. Besides list, the call can change cdimage and
	 * its CImage: missing study and series UIDs and a missing image date and time are stored back,
	 * and zero window values are replaced by defaults.
	 */
	public static void makeStorageMsg(CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, int frameNum, int frameX, int frameY, int frameZ,
			CStudy cstudy, AttributeList list, boolean sendRotated, boolean sendAnnotations, boolean anonymize, int anonymizingIndex, boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities) throws Exception {

		// The clock is read once here for the instance creation date and time. setDates reads it
		// again only when the image itself carries no date.
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		
		// add current date and time
		Attribute a = null;

		// Tag specificCharacterSet (0008, 0005) CS
		a = new CodeStringAttribute(TagFromName.SpecificCharacterSet);
		// The stored setting code, read with 1 as the second argument, is turned into a Specific
		// Character Set defined term by getCharSetByRxCode. This attribute has to be put first,
		// because setStudyDescription, setPatientTags, setGroup20Tags and the physician and
		// institution names below all read it back with Attribute.getStringValues.
		int savedCSet = RxSettings.getGN(176, 1);
		String val = getCharSetByRxCode(savedCSet);
		a.addValue(val);
		list.put(a);
		// Tag image type (0008, 0008)
		Attribute imageTypeAttrib = new CodeStringAttribute(TagFromName.ImageType);
		imageTypeAttrib.addValue("ORIGINAL");
		imageTypeAttrib.addValue("PRIMARY");
		list.put(imageTypeAttrib);
		// Tag Instance Creation Date (0008 0012)
		String date = Integer.toString(dateTime.m_Date);
		a = new DateAttribute(TagFromName.InstanceCreationDate);
		a.addValue(date);
		list.put(a);
		// Tag Instance Creation Time (0008 0013)
		String time = Integer.toString(RxTimeTools.getTimeWithoutMilliseconds(dateTime.m_Time));
		// Times before 10:00 have fewer than six digits as an int. Padding restores the leading
		// zero, so 93005 becomes "093005".
		if (time.length() < 6)
			time = StrTools.addLeadingZeros(time, 6);
		a = new TimeAttribute(TagFromName.InstanceCreationTime);
		a.addValue(time);
		list.put(a);
		
		// The CImage supplies stored metadata and the image type. cdimage itself is still needed
		// later for decoded pixels, band count, bit depth and window values.
		CImage cimage = cdimage.getCImage();
		// decide sopClassUID (0008, 0016)
		String sopClassUID = setSopClassUID(cimage, frameNum, forcedSOPClasses, list);
		// decide other imaging parameters
		boolean isCT = cimage.isRawImage() && (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.2.1") || sopClassUID.equals("1.2.840.10008.5.1.4.1.1.2"));
		boolean isEnhancedCT = isCT && sopClassUID.equals("1.2.840.10008.5.1.4.1.1.2.1");
		boolean isSecondaryCapture = sopClassUID.equals("1.2.840.10008.5.1.4.1.1.7"); //  Secondary Capture
		// single CT slices are marked as AXIAL
		if (isCT && !isEnhancedCT) {
			imageTypeAttrib.addValue("AXIAL");
		}
		
		// use the frame number if given,
		// otherwise the x, y or z frame number
		int no = frameNum;
		if (no < 1 && frameX > 0)
			no = frameX;
		if (no < 1 && frameY > 0)
			no = frameY;
		if (no < 1 && frameZ > 0)
			no = frameZ;
		setSopInstanceUID(cimage, no, list);
		// study date (0008 0020)
		// series date (0008 0021)
		// acquisition date (0008, 0022)
		// content date (0008, 0023)
		// acquisition date time (0008 002a) for Enhanced CT
		setDates(cimage, isEnhancedCT, cstudy, list);
		// study time (0008 0030)
		// series time (0008 0031)
		// acquisition time (0008, 0032)
		// content time (0008, 0033)
		setTimes(cimage, isEnhancedCT, cstudy, list);

		// VGR private information such as provider, scanner and clinic IDs (if available)
		setVGRTags(cimage, cstudy, list);

		// SmartPan private information (if available)
		setSmartPanTags(cimage, list);

		// reslicer private information (if available)
		String reslicerInstanceUID = cimage.getStringAttrib(CImage.AT_RESLICER_INSTANCE_UID);
		System.out.println("StorageMsgOut:reslicerInstanceUID:" + reslicerInstanceUID);
		// A UID made only of spaces counts as absent here, so the reslicer private block is
		// written only for a UID with visible characters.
		if (reslicerInstanceUID != null && reslicerInstanceUID.trim().length() > 0)
			setReslicerTags(cimage, list);

		// referring physician (0008 0090)
		// performing physician (0008 1050)
		// requesting physician (0032 1032)
		// accession number (0008 0050)
		// modality (0008 0060)
		// presentation intent type (0008 0068)
		// conversion type (0008 0064)
		// institution name (0008 0080)
		// station name (0008 1010)
		// department name (0008 1040)
		
		// character set taken from the SpecificCharacterSet tag set above
		SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(Attribute.getStringValues(list, TagFromName.SpecificCharacterSet));
		
		// referring physician
		String referringPhysician = cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN);
		// performing physician
		String performingPhysician = cimage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN);
		// requesting physician
		String requestingPhysician = cimage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN);
		// Referring and requesting physician are always put, with no value when the image has
		// none. The performing physician below is put only when present.
		a = new PersonNameAttribute(TagFromName.ReferringPhysicianName, specificCharacterSet);
		if (referringPhysician != null)
			a.addValue(referringPhysician);
		list.put(a);
		a = new PersonNameAttribute(TagFromName.RequestingPhysician, specificCharacterSet);
		if (requestingPhysician != null)
			a.addValue(requestingPhysician);
		list.put(a);
		// accession number
		setAccessionNumber(cimage, cstudy, list);
		if (performingPhysician != null) {
			a = new PersonNameAttribute(TagFromName.PerformingPhysicianName, specificCharacterSet);
			a.addValue(performingPhysician);
			list.put(a);
		}

		// modality
		setModality(cimage, forcedModalities, (list));
		// presentation intent type
		setPresentationIntent(sopClassUID, list);
		// Conversion type "DV" is added only for the Secondary Capture class. setSopClassUID
		// chooses that class for photos and unknown image types unless a forced mapping applies.
		if (isSecondaryCapture) {
			// conversion type
			a = new CodeStringAttribute(TagFromName.ConversionType);
			a.addValue("DV");
			list.put(a);
		}


		// Institution, department and station names each take the local default first. When
		// anonymizing, the value becomes an empty string, which is not null, so the image's own
		// value is skipped and an empty attribute is written. Only a null default falls back to
		// the image's stored DICOM value, and nothing is put when both are null.
		val = CLocalSettings.getDefaultInstitutionName();
		if (anonymize)
			val = "";
		if (val == null)
			val = cimage.getStringAttrib(CImage.AT_DICOM_INSTITUTION_NAME);
		System.out.println("StorageMsgOut:InstitutionName:" + val);
	
		if (val != null) {
			a = new LongStringAttribute(TagFromName.InstitutionName, specificCharacterSet);
			a.addValue(val);
			list.put(a);
		}

		val = CLocalSettings.getDefaultDepartmentName();
		if (anonymize)
			val = "";
		if (val == null)
			val = cimage.getStringAttrib(CImage.AT_DICOM_DEPARTMENT_NAME);
		if (val != null) {
			a = new LongStringAttribute(TagFromName.InstitutionalDepartmentName, specificCharacterSet);
			a.addValue(val);
			list.put(a);
		}

		val = CLocalSettings.getDefaultStationName();
		if (anonymize)
			val = "";
		if (val == null)
			val = cimage.getStringAttrib(CImage.AT_DICOM_STATION_NAME);
		if (val != null) {
			a = new ShortStringAttribute(TagFromName.StationName, specificCharacterSet);
			a.addValue(val);
			list.put(a);
		}

		// study and series description
		setStudyDescription(cimage, cstudy, list);
		// set manufacturer information
		a = new LongStringAttribute(TagFromName.Manufacturer);
		
		// When isPmImage is true, the manufacturer is always the fixed default string. Other
		// images use their stored manufacturer attribute and fall back to that same string when it
		// is missing, so the tag is always written.
		if (cimage.isPmImage()) {
			a.addValue("Planmeca");	
		} else {
			String s1 = cimage.getStringAttrib(CImage.AT_MANUFACTURER, null);
			if (s1 == null) {
				System.out.println("StorageMsgOut:makeStorageMsg:manufacturer info missing, setting default manufacturer");
				s1 = "Planmeca";
			}
			a.addValue(s1);	
		}
		
		list.put(a);
		// Set model name
		setModelName(cimage, list);
		
		// Tooth and region sequences are written only for the SOP classes ending .1.1.3 and
		// .1.1.3.1. setSopClassUID picks the first of these for intraoral images with a non-zero
		// tooth mask, and either can come from a forced mapping.
		if (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.3") || sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.3.1")) {
			setIntraToothNumbers(cimage, list);
		}
		// This writes AnatomicRegionSequence only for panoramic and cephalometric types, so it
		// never replaces the one setIntraToothNumbers writes for intraoral images.
		setAnatomicRegionSequenceForPanAndCeph(cimage, list);

		// setEnhancedCTTags also writes the same three code strings inside each frame's
		// CTImageFrameTypeSequence.
		if (isEnhancedCT)
			// pixel presentation, volumetric properties, volume based calculation technique
			setEnhancedCTGroup08Tags(list);
		
		// patient name (0010 0010)
		// patient id (0010 0020)
		// other patient id (0010 1000)
		// patient birthdate (0010 0030)
		// patient sex (0010 0040)
		// occupation (0010 2180)
		setPatientTags(cpatient, list, anonymize, anonymizingIndex);
		
		// body part examined (0018 0015)
		setBodyPartExamined(cimage, list);
		// CT patient position (0018 5100)
		if (isCT)
			setPatientPositionCT(list);

		// kVp (0018 0060)
		// slice thickness (0018 0050)
		// device serial number (0018 1000)
		// software version (0018 1020)
		// exposure time, tube current, image area dose product
		// imager pixel spacing, detector type, detector id
		setImageParams(cimage, isCT, isEnhancedCT, list);

		// set group 20 attributes
		// study instance UID (0020 000d)
		// series instance UID (0020 000e)
		// study ID (0020 0010)
		// series number (0020 0011)
		// acquisition number (0020 0012)
		// instance number (0020 0013)
		// patient orientation (0020 0020)
		// image laterality (0020 0062)
		// image comments (0020 4000)
		setGroup20Tags(cimage, isCT, frameNum, frameX, frameY, frameZ, isEnhancedCT, cstudy, list, anonymize);

		// set group 28 tags 
		// samples per pixel (0028 0002)
		// photometric interpretation (0028 0004)
		// rows (0028 0010)
		// columns (0028 0011)
		// bits allocated (0028 0100)
		// bits stored (0028 0101)
		// high bit (0028 0102)
		// pixel representation (0028 0103)
		// burned in annotation (0028 0301)
		// window center and width (0028 1050, 0028 1051)
		// rescale intercept and slope (0028 1052, 0028 1053)
		// lossy image compression (0028 2110)
		// VOI LUT sequence (0028 3010)
		setGroup28Tags(cdimage, useProcessedImage, isCT, isEnhancedCT, sendRotated, sendAnnotations, sendLUT, list);

		// Acquisition Context Sequence (0040 0555)
		setGroup40Tags(cdimage, list);
		
		// histogram for digital X-ray images
		if (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.1") || sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.1.1"))
			setHistogramTags(cdimage, list);
		
		// CT specific pixel data
		if (isCT)
			setPixelDataCT(cdimage, frameNum, list);
		else
		// pixel data for other images
			setPixelData(cdimage, sendRotated, useProcessedImage, list, sendAnnotations);
	}

	/**
	 * Chooses the SOP Class UID from the image type and puts it into list unless list is null, so
	 * callers can also use it just to compute the UID. forcedSOPClasses is indexed by image type:
	 * 0 panoramic, 1 cephalogram, 2 intraoral, 3 photo and 5 CT subtype 2. An entry is used only
	 * when the array is long enough, the entry is non-null and it is a key of
	 * DcmConstants.SOP_CLASS_MAP; the map's value then becomes the UID. Otherwise the built-in
	 * default for that type applies.
	 */
	public static String setSopClassUID(CImage cimage, int frameNum, 
			String[] forcedSOPClasses, AttributeList list) throws Exception  {
		// A non-null array only enables forcing, and each type still checks its own index. An
		// array of length 1 therefore affects panoramic images only.
		boolean forced = forcedSOPClasses != null;
		String sopClassUID = null;
		ImageInfo imageInfo = cimage.getImageInfo();
		int imageType = imageInfo.getImageType();
		// intraoral
		if (imageType == 3) {
			if (forced && forcedSOPClasses.length > 2 &&
				forcedSOPClasses[2] != null &&
				DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[2]) != null) {
				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[2]);
			}
			else {
        		// A non-zero tooth mask selects the class that setIntraToothNumbers later fills
        		// with tooth codes. A zero mask gives the class panoramic and cephalometric images
        		// use by default.
        		int toothMask = imageInfo.getToothMask();
				if (toothMask != 0)
					sopClassUID = "1.2.840.10008.5.1.4.1.1.1.3";
				else
					sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1";
			}
		}
		// panoramic
		else if (imageType == 1) {
			if (forced && forcedSOPClasses.length > 0 &&
				forcedSOPClasses[0] != null &&
				DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[0]) != null) {
				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[0]);
			}
			else
				sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1";
		}
		// cephalogram
		else if (imageType == 2) {
			if (forced && forcedSOPClasses.length > 1 &&
				forcedSOPClasses[1] != null &&
				DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[1]) != null) {
				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[1]);
			}
			else
				sopClassUID = "1.2.840.10008.5.1.4.1.1.1.1";
		}
		// Photos
		else if (imageType == 4) {
			if (forced && forcedSOPClasses.length > 3 &&
					forcedSOPClasses[3] != null &&
					DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[3]) != null) {
					sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[3]);
			}
			else {
				System.out.println("TODO: getSopClassUID(), VL for photo");
				// no forced SOP mapping for this type of image
        		sopClassUID = "1.2.840.10008.5.1.4.1.1.7"; //  Secondary Capture
			}
		}
		// CT
		else if (imageType == 5) {
			// For CT, only a subtype 2 image can be forced, through index 5. Otherwise a negative
			// frameNum on an image with raw data sends the whole volume as one Enhanced CT object,
			// and every other case gives a single CT slice.
			int subType = imageInfo.getImageSubType();
			// colour snapshot
			if (forced && subType == 2 
					&& forcedSOPClasses.length > 5 &&
					forcedSOPClasses[5] != null &&
					DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[5]) != null) {
				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[5]);
				
			}
			else if (frameNum < 0 && cimage.isRawImage())
				sopClassUID = "1.2.840.10008.5.1.4.1.1.2.1"; //  Enhanced CT Image Storage
			else
				sopClassUID = "1.2.840.10008.5.1.4.1.1.2"; //  CT Image Storage
		} 
		else {
			// TODO Other
			// Secondary Capture
			sopClassUID = "1.2.840.10008.5.1.4.1.1.7"; 
		}
		// With a null list the UID is only returned, which lets other code ask for the class
		// without building a message.
		if (list != null) {
			Attribute a = new UniqueIdentifierAttribute(TagFromName.SOPClassUID);
			a.addValue(sopClassUID);
			list.put(a);
		}
		return sopClassUID;
	}

	/**
	 * Maps the stored setting code to a Specific Character Set defined term. Code 0 gives "ASCII",
	 * codes 1 to 18 give the listed terms (for example 2 gives "ISO_IR 101" and 18 gives
	 * "GB18030"), and any other code, negative ones included, keeps the initial "ISO_IR 100", the
	 * same value as code 1.
	 */
	public static String getCharSetByRxCode(int savedCSet) {
		String val = "ISO_IR 100";
		switch (savedCSet) {
			case 0 :
				val = "ASCII";
				break;
			case 1 :
				val = "ISO_IR 100";
				break;
			case 2 :
				val = "ISO_IR 101";
				break;
			case 3 :
				val = "ISO_IR 109";
				break;
			case 4 :
				val = "ISO_IR 110";
				break;
			case 5 :
				val = "ISO_IR 144";
				break;
			case 6 :
				val = "ISO_IR 127";
				break;
			case 7 :
				val = "ISO_IR 126";
				break;
			case 8 :
				val = "ISO_IR 138";
				break;
			case 9 :
				val = "ISO_IR 148";
				break;
			case 10 :
				val = "ISO_IR 13";
				break;
			case 11 :
				val = "ISO_IR 87";
				break;
			case 12 :
				val = "ISO_IR 149";
				break;
			case 13 :
				val = "ISO_IR 159";
				break;
			case 14 :
				val = "ISO_IR 166";
				break;
			case 15 :
				val = "ISO_IR 192";
				break;
			case 16 :
				val = "ISO 2022 IR 13";
				break;
			case 17 :
				val = "ISO 2022 IR 149";
				break;
			case 18 :
				val = "GB18030";
				break;
			default:
				break;
		}				
		return val;
	}

	/**
	 * Uses the image's stored instance UID, or a generated one, and appends a dot and the frame
	 * number padded to three digits when frameNum is positive. Each slice of a volume therefore
	 * gets its own UID: frame 7 of base X becomes "X.007". A frameNum of 0 or less leaves the base
	 * UID unchanged, as for the multi-frame object. list may be null to only compute the UID.
	 */
	public static String setSopInstanceUID(CImage cimage, int frameNum,
			AttributeList list) throws Exception {
		String sopInstanceUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
		if (sopInstanceUID == null)
			sopInstanceUID = DicomTools.generateImageInstanceUID(cimage);
			
		if (frameNum > 0) {
			String num = Integer.toString(frameNum);
			num = StrTools.addLeadingZeros(num, 3);
			sopInstanceUID = sopInstanceUID + ".";
			sopInstanceUID = sopInstanceUID + num;
		}
		if (list != null) {
			Attribute a = new UniqueIdentifierAttribute(TagFromName.SOPInstanceUID);
			a.addValue(sopInstanceUID);
			list.put(a);
		}
		return sopInstanceUID;
	}

	/**
	 * Writes the study, series and content dates, plus the acquisition date except for Enhanced
	 * CT, which gets AcquisitionDateTime instead. When the image date is 0 it stores the current
	 * date and time into ImageInfo; makeStorageMsg calls this before setTimes so that the
	 * generated time is the one setTimes reads. Study and series dates come from the study when it
	 * has a non-zero date, otherwise from the image date.
	 */
	private static void setDates(CImage cimage, boolean isEnhancedCT, CStudy cstudy, AttributeList list) throws Exception {
		ImageInfo imageInfo = cimage.getImageInfo();
		
		int date = imageInfo.getImageDate();
		if (date == 0) {
			System.out.println("StorageMsgOut:setDates:generating image datetime");
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			imageInfo.setImageDate(dateTime.m_Date);
			imageInfo.setImageTime(dateTime.m_Time);
		}
		String imageDate = Integer.toString(imageInfo.getImageDate());
		String studyDate = null;
		if (cstudy != null && cstudy.getStudy().getStudyDate() != 0)
			studyDate = Integer.toString(cstudy.getStudy().getStudyDate());
		else 
			studyDate = imageDate;
		// study date
		Attribute a = new DateAttribute(TagFromName.StudyDate);
		a.addValue(studyDate);
		list.put(a);
		// series date
		a = new DateAttribute(TagFromName.SeriesDate);
		a.addValue(studyDate);
		list.put(a);
		if (!isEnhancedCT) {
			// acquisition date
			a = new DateAttribute(TagFromName.AcquisitionDate);
			a.addValue(imageDate);
			list.put(a);
		}
		// content date
		a = new DateAttribute(TagFromName.ContentDate);
		a.addValue(imageDate);
		list.put(a);
		// AcquisitionDateTime (0008 002a) for Enhanced CT
		if (isEnhancedCT) {
			int itime = RxTimeTools.getTimeWithoutMilliseconds(cimage.getImageInfo().getImageTime());
			// For example, date 20240101 with time 93005 gives "20240101093005.000000". A time
			// before 10:00 is padded to six digits.
			String stime = StrTools.addLeadingZeros(Integer.toString(itime), 6);
			String dateTime = imageDate+stime+".000000";
			a = new DateTimeAttribute(TagFromName.AcquisitionDateTime);
			a.addValue(dateTime);
			list.put(a);
		}
	}

	/**
	 * Times are stripped of milliseconds and formatted by RxTimeTools.timeToString. StudyTime,
	 * ContentTime and AcquisitionTime (left out for Enhanced CT) carry the image time. SeriesTime
	 * carries the study's time whenever a study is given, otherwise the image time.
	 */
	private static void setTimes(CImage cimage, boolean isEnhancedCT, CStudy cstudy, AttributeList list) throws Exception {
		int itime = RxTimeTools.getTimeWithoutMilliseconds(cimage.getImageInfo().getImageTime());
		String imageTime = RxTimeTools.timeToString(itime);
		String studyTime = null;
		if (cstudy != null) {
			int stime = RxTimeTools.getTimeWithoutMilliseconds(cstudy.getStudy().getStudyTime()); 
			studyTime = RxTimeTools.timeToString(stime);
		}
		else
			studyTime = imageTime;
		// study time
		Attribute a = new TimeAttribute(TagFromName.StudyTime);
		a.addValue(imageTime);
		list.put(a);
		// series time
		a = new TimeAttribute(TagFromName.SeriesTime);
		a.addValue(studyTime);
		list.put(a);
		if (!isEnhancedCT) {
			// acquisition time
			a = new TimeAttribute(TagFromName.AcquisitionTime);
			a.addValue(imageTime);
			list.put(a);
		}
		// content time
		a = new TimeAttribute(TagFromName.ContentTime);
		a.addValue(imageTime);
		list.put(a);
	}

	/**
	 * Runs only for images where isSmartPanImage is true. It writes a creator string under the
	 * block tag, then the instance UID (string attribute 171), the layer (attribute 170) and the
	 * slice (attribute 174), each only when present. The creator entry is written when the UID or
	 * the layer exists, so a slice value alone gets no creator entry.
	 */
	private static void setSmartPanTags(CImage cimage, AttributeList list) throws Exception {
		if (!cimage.isSmartPanImage())
			return;
        
        String smartPanInstanceUID = cimage.getStringAttrib(171);
		ImageAttrib aSmartPanLayer = cimage.getAttrib(170);
		ImageAttrib aSmartPanSlice = cimage.getAttrib(174);
		
        if (smartPanInstanceUID != null || aSmartPanLayer != null) {
            AttributeTag atSPBlock = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_BLOCK);
            Attribute aSP = new LongStringAttribute(atSPBlock);
            aSP.addValue("SmartPan"); // vendor comment for private tags
            list.put(aSP);
        }
		
        if (smartPanInstanceUID != null) {
            AttributeTag at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_INSTANCE_UID);
            Attribute a = new LongStringAttribute(at);
            a.addValue(smartPanInstanceUID);
            list.put(a);
			System.out.println("StorageMsgOut:setSmartPanTags:adding smartPanInstanceUID:" + smartPanInstanceUID);
		}
		
		if (aSmartPanLayer != null) {
			int smartPanLayer = aSmartPanLayer.getIntValue();
			AttributeTag at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_LAYER);
			Attribute a = new IntegerStringAttribute(at);
			a.addValue(smartPanLayer);
			list.put(a);
			System.out.println("StorageMsgOut:setSmartPanTags:adding smartPanLayer:" + smartPanLayer);
		}

		if (aSmartPanSlice != null) {
			int smartPanSlice = aSmartPanSlice.getIntValue();
			AttributeTag at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_SMARTPAN_SLICE);
			Attribute a = new IntegerStringAttribute(at);
			a.addValue(smartPanSlice);
			list.put(a);
			System.out.println("StorageMsgOut:setSmartPanTags:adding smartPanSlice:" + smartPanSlice);
		}
		
	}

	/**
	 * Writes the creator string, the instance UID and, when set, the slice number into the private
	 * image group. Nothing is written for a null UID. makeStorageMsg calls it only when the UID is
	 * non-blank.
	 */
	private static void setReslicerTags(CImage cimage, AttributeList list) throws Exception {

        String reslicerInstanceUID = cimage.getStringAttrib(CImage.AT_RESLICER_INSTANCE_UID);
		ImageAttrib aReslicerSlice = cimage.getAttrib(CImage.AT_RESLICER_SLICE);
        if (reslicerInstanceUID != null) {
            AttributeTag atSPBlock = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_RESLICER_BLOCK);
            Attribute aSP = new LongStringAttribute(atSPBlock);
            aSP.addValue("Reslicer"); // vendor comment for private tags
			list.put(aSP);
			
            AttributeTag at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_RESLICER_INSTANCE_UID);
            Attribute a = new LongStringAttribute(at);
            a.addValue(reslicerInstanceUID);
            list.put(a);
			System.out.println("StorageMsgOut:setReslicerTags:adding reslicerInstanceUID:" + reslicerInstanceUID);

			if (aReslicerSlice != null) {
				int reslicerSlice = aReslicerSlice.getIntValue();
				at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_RESLICER_SLICE);
				a = new IntegerStringAttribute(at);
				a.addValue(reslicerSlice);
				list.put(a);
				System.out.println("StorageMsgOut:setReslicerTags:adding reslicerSlice:" + reslicerSlice);
			}
		}
	}

	/**
	 * Writes two private blocks. The first holds the provider, scanner and clinic IDs, with its
	 * creator string added when at least one of them is present. The second is written only when
	 * the image is found in the given study: a creator string, the template description if there
	 * is one, and the image's one-based position in the template when its template image ID is
	 * positive.
	 */
	private static void setVGRTags(CImage cimage, CStudy cstudy, AttributeList list) throws Exception {

        String providerID = cimage.getStringAttrib(CImage.AT_PROVIDER_ID);
        String scannerID = cimage.getStringAttrib(CImage.AT_SCANNER_ID);
        String clinicID = cimage.getStringAttrib(CImage.AT_CLINIC_ID);
        if (providerID != null || scannerID != null || clinicID != null) {
            AttributeTag atVGR = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_HSA_IDS_BLOCK);
            Attribute aVGR = new LongStringAttribute(atVGR);
            aVGR.addValue("VGR - HSA-IDs"); // vendor comment for private tags
            list.put(aVGR);
        }

        if (providerID != null) {
            AttributeTag at = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_PROVIDERID_TAG);
            Attribute a = new LongStringAttribute(at);
            a.addValue(providerID);
            list.put(a);
			System.out.println("StorageMsgOut:setVGRTags:adding ProviderID:" + providerID);
        }
		
        if (scannerID != null) {
            AttributeTag at = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_SCANNERID_TAG);
            Attribute a = new LongStringAttribute(at);
            a.addValue(scannerID);
            list.put(a);
        }

        if (clinicID != null) {
            AttributeTag at = new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP, DcmConstants.VGR_PRIVATE_CLINICID_TAG);
            Attribute a = new LongStringAttribute(at);
            a.addValue(clinicID);
            list.put(a);
        }

		if (cstudy != null) {
			// The study's template is dereferenced here and below without a null check, so a study
			// passed in must carry a template.
			System.out.println("StorageMsgOut:setVGRTags:has study:" + cstudy.getCTemplate().getDescription());
			CStudyImage csi = cstudy.findImageByID(cimage.getImageID());
			if (csi != null) {
				AttributeTag atRx = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_BLOCK);
				Attribute aRx = new LongStringAttribute(atRx);
				aRx.addValue("Planmeca Romexis - Study Template Order"); // vendor comment for private tags
				list.put(aRx);

				if (cstudy.getCTemplate().getDescription() != null) {
					AttributeTag atName = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION);
					Attribute aName = new LongStringAttribute(atName);
					aName.addValue(cstudy.getCTemplate().getDescription()); 
					System.out.println("StorageMsgOut:setVGRTags:added study description:" + cstudy.getCTemplate().getDescription());
					list.put(aName);
				}

				int tii = csi.getStudyImage().getTemplateImageID();
				if (tii > 0) {
					// one-based position of the template image within the template
					LinkedList<CTemplateImage> ctis = cstudy.getCTemplate().getCTemplateImages();
					// Counts the template images before the matching one and adds one. For
					// template image IDs 5, 9 and 12 and tii 9, the order is 2. When no ID
					// matches, the loop runs to the end and the value becomes the list size plus
					// one.
					int c = 0;
					for (CTemplateImage cti : ctis) {
						if (cti.getTemplateImageID() == tii)
							break;
						c++;
					}
					c++;
					AttributeTag at = new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER);
					Attribute a = new IntegerStringAttribute(at);
					a.addValue(c);
					System.out.println("StorageMsgOut:setVGRTags:added studyorder:" + c);
					list.put(a);
				}
			}
			
		}
	}

	/**
	 * The image's own accession number wins over the study's. The attribute is always put, with no
	 * value when neither source has one.
	 */
	private static void setAccessionNumber(CImage cimage, CStudy cstudy, AttributeList list) throws Exception {

		String accessionNumber = cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER);
		if (accessionNumber == null && cstudy != null) 
			accessionNumber = cstudy.getStudy().getAccessionNumber();
		Attribute a = new ShortStringAttribute(TagFromName.AccessionNumber);
		if (accessionNumber != null) {
			a.addValue(accessionNumber);
		}
		list.put(a);
	}

	/**
	 * Keeps the image's stored modality unless a forced array is given or nothing is stored. In
	 * either of those cases the type selects an index and a default: CT subtype 2 uses index 5 or
	 * "DX", other CT uses 4 or "CT", intraoral 2 or "IO", photo 3 or "XC", cephalogram 1 or "DX",
	 * panoramic 0 or "PX", and unknown types "PX". Any forced array therefore replaces a stored
	 * modality, with the default used wherever the entry is null.
	 */
	private static void setModality(CImage cimage, String[] forcedModalities, 
			AttributeList list) throws Exception {
		boolean forced = forcedModalities != null;
		String modality = cimage.getStringAttrib(CImage.AT_MODALITY);
		if (forced || modality == null) {
			int type = cimage.getImageInfo().getImageType();
			if (type == 5) {
				if (cimage.getImageSubType() == 2) {
					if (forced && forcedModalities.length > 5 && forcedModalities[5] != null)
 					    modality = forcedModalities[5];
					else
						modality = "DX";
				}
				else {
					if (forced && forcedModalities.length > 4 && forcedModalities[4] != null)
						modality = forcedModalities[4];
					else
						modality = "CT";
				}
			}
			else if (type == 3) {
				if (forced && forcedModalities.length > 2 && forcedModalities[2] != null)
					modality = forcedModalities[2];
				else
					modality = "IO";
			}
			else if (type == 4) {
				if (forced && forcedModalities.length > 3 && forcedModalities[3] != null)
					modality = forcedModalities[3];
				else
					modality = "XC";
			}
			else if (type == 2) {
				if (forced && forcedModalities.length > 1 && forcedModalities[1] != null)
					modality = forcedModalities[1];
				else
					modality = "DX";
			}
			else if (type == 1) {
				if (forced && forcedModalities.length > 0 && forcedModalities[0] != null)
					modality = forcedModalities[0];
				else
					modality = "PX";			
			}
			else 
				modality = "PX";			
		}
		Attribute a = new CodeStringAttribute(TagFromName.Modality);
		a.addValue(modality);
		list.put(a);
	}
	
	/**
	 * Only four SOP classes get this tag. The ones ending .1.1.1 and .1.1.3 get "FOR
	 * PRESENTATION", and the ones ending .1.1.1.1 and .1.1.3.1 get "FOR PROCESSING". Every other
	 * class writes nothing.
	 */
	private static void setPresentationIntent(String sopClassUID, AttributeList list) throws Exception {
		String intent = null;
		if (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.3")
		|| sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.1"))
			intent = "FOR PRESENTATION";
		if (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.3.1")
		|| sopClassUID.equals("1.2.840.10008.5.1.4.1.1.1.1.1"))
			intent = "FOR PROCESSING"; 
		if (intent != null) { 
			Attribute a = new CodeStringAttribute(TagFromName.PresentationIntentType);
			a.addValue(intent);
			list.put(a);
		}
	}
	
	/**
	 * Study description precedence is the image's study description, then its requested procedure
	 * description, then from the study. The study value is the template description joined to the
	 * study comment by a space, or the comment alone when there is no template description. A
	 * joined text over 64 characters keeps its first 63. The series description comes only from
	 * the image. Both are encoded with the character set already in the list.
	 */
	private static void setStudyDescription(CImage cimage, CStudy cstudy, AttributeList list) throws Exception {
		String templateDesc = null;
		String studyCmd = null;
		String desc = null;
		desc = cimage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION);

		if (desc == null)
			desc = cimage.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION);
		if (desc == null && cstudy != null) {
			// get study description from template
			templateDesc = cstudy.getCTemplate().getDescription();
			// get comment from study
			studyCmd = cstudy.getStudy().getStudyComment();
			if (templateDesc != null) {
				desc = templateDesc;
				if (studyCmd != null) { 
					desc = templateDesc + " " + studyCmd;
					if (desc.length() > 64)
						desc = desc.substring(0, 63);
				}
			}
			else
				desc = studyCmd;
		}
		if (desc != null) {
			System.out.println("StorageMsgOut:setStudyDescription:"+ desc);
			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(Attribute.getStringValues(list, TagFromName.SpecificCharacterSet));
			Attribute a = new LongStringAttribute(TagFromName.StudyDescription, specificCharacterSet);
			a.addValue(desc);
			list.put(a);
		}
		desc = cimage.getStringAttrib(CImage.AT_SERIES_DESCRIPTION);
		
		if (desc != null) {
			System.out.println("StorageMsgOut:setSeriesDescription:"+ desc);
			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(Attribute.getStringValues(list, TagFromName.SpecificCharacterSet));
			Attribute a = new LongStringAttribute(TagFromName.SeriesDescription, specificCharacterSet);
			a.addValue(desc);
			list.put(a);
		}
	}

	/**
	 * Placement code 5 gives "L", 6 gives "R", and any other value gives "B".
	 */
	private static String getIntraLaterality(CImage cimage) {
		int placement = cimage.getImageLaterality();
		if (placement == 5) {
			return "L";
		}
		else if (placement == 6) {
			return "R";
		}
		else {
			return "B";
		}
	}
	
	/**
	 * Builds a one-item AnatomicRegionSequence from the image placement: 1 gives the maxilla code,
	 * 2 the mandible code, and anything else the combined code. Code meanings are upper-cased
	 * before storing. setEnhancedCTTags also calls this, passing a frame's item list instead of
	 * the dataset.
	 */
	private static void setAnatomicRegionSequence(CImage cimage, AttributeList list) throws Exception {
		SequenceAttribute sa = new SequenceAttribute(TagFromName.AnatomicRegionSequence);
		int placement = cimage.getImagePlacement();
		AttributeList sqaList = new AttributeList();
		if (placement == 1) {
			Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
			a.addValue("T-11170");
			sqaList.put(a);
			a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			a.addValue("SRT");
			sqaList.put(a);
			Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
			cmAttrib.addValue("Maxilla".toUpperCase());
			sqaList.put(cmAttrib);
		}
		else if (placement == 2) {
			Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
			a.addValue("T-11180");
			sqaList.put(a);
			a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			a.addValue("SRT");
			sqaList.put(a);
			Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
			cmAttrib.addValue("Mandible".toUpperCase());
			sqaList.put(cmAttrib);
		}
		else {
			Attribute a = new ShortStringAttribute(TagFromName.CodeValue);   
			a.addValue("T-D1217");                                          
			sqaList.put(a);                                                 
			a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			a.addValue("SRT");                                              
			sqaList.put(a);                                                 
			Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
			cmAttrib.addValue("Maxilla and mandible".toUpperCase());        
			sqaList.put(cmAttrib);                                          
		}
		sa.addItem(sqaList);
		list.put(sa);
	}
	
	/**
	 * Writes the region sequence, then one PrimaryAnatomicStructureSequence item per selected
	 * tooth in index order, each with the code DcmConstants gives for that index. A mask with no
	 * tooth selected still puts the sequence, with no items.
	 */
	private static void setIntraToothNumbers(CImage cimage, AttributeList list) throws Exception {
		setAnatomicRegionSequence(cimage, list);
        boolean[] selection = ToothMask.selectionFromToothMask(cimage.getImageInfo().getToothMask());
        SequenceAttribute sa = new SequenceAttribute(TagFromName.PrimaryAnatomicStructureSequence);
        for (int n = 0; n < selection.length; n++) {
        	if (selection[n] == true) {
        		AttributeList sqaList = new AttributeList();                                             
        		Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
        		a.addValue(DcmConstants.toothCodeByIndex(n));
        		sqaList.put(a);
        		a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
        		a.addValue("SNM3");
        		sqaList.put(a);
        		sa.addItem(sqaList);
        	}
        }
        list.put(sa);
	}

	/**
	 * Only panoramic (1) and cephalogram (2) images get a sequence here. Panoramic images get the
	 * skull code and cephalograms the head code.
	 */
	private static void setAnatomicRegionSequenceForPanAndCeph(CImage cimage, AttributeList list) throws Exception {
		ImageInfo imageInfo = cimage.getImageInfo();
		int imageType = imageInfo.getImageType();
		if (imageType == 1 || imageType == 2) {
			SequenceAttribute sa = new SequenceAttribute(TagFromName.AnatomicRegionSequence);
			AttributeList sqaList = new AttributeList();
			if (imageType == 1) {
				Attribute a = new ShortStringAttribute(TagFromName.CodeValue);
				a.addValue("T-11100");
				sqaList.put(a);
				a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
				a.addValue("SNM3");
				sqaList.put(a);
				Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
				cmAttrib.addValue("Skull".toUpperCase());
				sqaList.put(cmAttrib);
			}
			else if (imageType == 2) {
				Attribute a = new ShortStringAttribute(TagFromName.CodeValue);   
				a.addValue("T-D1100");                                          
				sqaList.put(a);                                                 
				a = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
				a.addValue("SNM3");                                              
				sqaList.put(a);                                                 
				Attribute cmAttrib = new LongStringAttribute(TagFromName.CodeMeaning);
				cmAttrib.addValue("Head".toUpperCase());        
				sqaList.put(cmAttrib);                          
			}
			sa.addItem(sqaList);
			list.put(sa);
		}
	}
	
	/**
	 * Prefers the device name in string parameter 110, keeping only its first 63 characters when
	 * it is longer than 64. Otherwise it uses the stored model attribute, then a fixed default
	 * model name, so the tag is always written.
	 */
	private static void setModelName(CImage cimage, AttributeList list) throws Exception {
		String deviceName = cimage.getStringParam(110);
		if (deviceName != null) {
			if (deviceName.length() > 64)
				deviceName = deviceName.substring(0, 63);
			Attribute a = new LongStringAttribute(TagFromName.ManufacturerModelName);
			a.addValue(deviceName);
			list.put(a);
		}
		else {
			String s = cimage.getStringAttrib(CImage.AT_MANUFACTURER_MODEL, null);
			if (s == null) {
				System.out.println("StorageMsgOut:setModelName:device id missing, setting default model");
				s = "ProMax";				
			}
			Attribute a = new LongStringAttribute(TagFromName.ManufacturerModelName);
			a.addValue(s);
			list.put(a);		
		}		
	}
	
	/**
	 * Builds a DICOM person name from caret-separated components in the order family, given,
	 * middle, prefix, suffix. Returns null when both last and first names are null, and just the
	 * last name when the first name is null or empty. Example: last "Last", first "First", second
	 * "A", third "B", title "Dr" and no suffix give "Last^First^A B^Dr^". The third name is used
	 * only together with a second name.
	 */
	public static String getPersonNameString(Person person) {
		if (person.getLastName() == null && person.getFirstName() == null) {
			return null;
		}
		int initialCapacity = 100;
		StringBuffer name = new StringBuffer(initialCapacity);
		name.append(person.getLastName());
		if (person.getFirstName() == null || person.getFirstName().length() == 0)
			return name.toString();
		name.append("^");
		name.append(person.getFirstName());
		name.append("^");
		String secondName = person.getSecondName();
		String thirdName = person.getThirdName();
		if (secondName != null && secondName.length() > 0) {
			if (thirdName != null && thirdName.length() > 0) {
				secondName = secondName + " ";
				secondName = secondName + thirdName;
			}
			name.append(secondName);
		}
		name.append("^");
		String title = person.getTitle();
		if (title != null && title.length() > 0) {
			name.append(title);
		}
		name.append("^");
		String nameSuffix = person.getNameSuffix();
		if (nameSuffix != null && nameSuffix.length() > 0)
			name.append(nameSuffix);
		return name.toString();
	}

	/**
	 * Writes the patient tags. When anonymizing, the name and ID come from the anonymous prefixes
	 * plus the index. Other IDs, birth date, sex and occupation are then written as a single
	 * space, and only where a real value exists. The patient ID falls back to the numeric person
	 * ID when the external ID is empty. Birth date and sex are always put, with no value when
	 * unknown, and sex keeps only "M" or "F".
	 */
	private static void setPatientTags(CPerson cperson, AttributeList list, boolean anonymize, int anonymizingIndex) throws Exception {		
		Person person = cperson.getPerson();
		
		// The anonymous name repeats prefix plus index as both family and given name, followed by
		// three empty components; index 3 gives prefix3^prefix3^^^.
		String anonymeName = DcmConstants.DCM_ANONYMOUS_PATIENT_NAME_PREFIX + String.valueOf(anonymizingIndex);
		
		String name;
		if (anonymize)
		{
			name = anonymeName + "^" + anonymeName + "^^^";
		}
		else
			name = getPersonNameString(person);
		
		SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(Attribute.getStringValues(list, TagFromName.SpecificCharacterSet));
		PersonNameAttribute pna = new PersonNameAttribute(TagFromName.PatientName, specificCharacterSet);
		if (name != null)
			pna.addValue(name);
		list.put(pna);
		String personID = person.getExternalID();
		String otherID = person.getOtherID();
		if (personID == null || personID.length() == 0)
			personID = Integer.toString(person.getPersonID());
		Attribute a = new LongStringAttribute(TagFromName.PatientID, specificCharacterSet);
		if (anonymize)
			a.addValue(DcmConstants.DCM_ANONYMOUS_PATIENT_ID_PREFIX + String.valueOf(anonymizingIndex));
		else
			a.addValue(personID);
		list.put(a);
		// Put the other id in place also 
		if (otherID != null && otherID.length() > 0) {
			a = new LongStringAttribute(TagFromName.OtherPatientIDs, specificCharacterSet);
			if (anonymize)
				a.addValue(" ");
			else
				a.addValue(otherID);
			list.put(a);
		}
		a = new DateAttribute(TagFromName.PatientBirthDate);
		if (person.getDateOfBirth() > 0) {
			String date = Integer.toString(person.getDateOfBirth());
			a.addValue(anonymize ? " " : date);
		}
		list.put(a);
		a = new CodeStringAttribute(TagFromName.PatientSex);
		String s = person.getGender();
		if (s != null && (s.equals("M") || s.equals("F")))
			a.addValue(anonymize ? " " : s);
		list.put(a);
		s = person.getOccupation();
		if (s != null && s.length() > 0) {
			a = new ShortStringAttribute(TagFromName.Occupation, specificCharacterSet);
			a.addValue(anonymize ? " " : s);
			list.put(a);
		}
	}
		
	/**
	 * Type 3 gives "JAW", type 1 "SKULL", and types 2, 4 and 5 "HEAD". Any other type writes
	 * nothing.
	 */
	private static void setBodyPartExamined(CImage cimage, AttributeList list) throws Exception {
		String bodyPart = null;
		ImageInfo imageInfo = cimage.getImageInfo();
		int imageType = imageInfo.getImageType();
		if (imageType == 3)
			bodyPart = "JAW";
		else if (imageType == 1)
			bodyPart = "SKULL";
		else if (imageType == 2)
			bodyPart = "HEAD";
		else if (imageType == 4)
			bodyPart = "HEAD";
		else if (imageType == 5)
			bodyPart = "HEAD";
		if (bodyPart != null) {
			Attribute a = new CodeStringAttribute(TagFromName.BodyPartExamined);
			a.addValue(bodyPart);
			list.put(a);
		}
	}
	
	/**
	 * Prefers the snapshot distance attribute when it is positive. Otherwise it uses the pixel
	 * size, or 0.16 mm when that is below 0.001, so the result is always positive. setGroup20Tags
	 * uses it to space ImagePositionPatient for single CT slices.
	 */
	private static double getSliceDistance(CImage cimage) {
		double d = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
		if (d > 0)
			return d;
		d = cimage.getPixelSize_mm();
		if (d < 0.001)
			d = 0.16;
		return d;
	}
	
	/**
	 * Same fallback chain as getSliceDistance, but starting from the snapshot thickness. It feeds
	 * SliceThickness, and for Enhanced CT also the shared PixelSpacing and the z step between
	 * frames.
	 */
	private static double getSliceThickness(CImage cimage) {
		double d = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
		if (d > 0)
			return d;
		d = cimage.getPixelSize_mm();
		if (d < 0.001)
			d = 0.16;
		return d;
	}
	
	/**
	 * Writes acquisition and detector tags from the image's numeric parameters, falling back to
	 * string attributes. KVP is put whenever a value was found, and always for CT even with no
	 * value. Device serial number and software versions use "0" when missing. Exposure time, tube
	 * current and area dose product are put only when some value exists. Non-CT images also get
	 * imager pixel spacing and the detector type.
	 */
	private static void setImageParams(CImage cimage, boolean isCT, boolean isEnhancedCT, AttributeList list) throws Exception {
		Attribute a = null;
		// Tag KVP (0018 0060) DS
		int kv = (int)cimage.getDoubleParam(100);
		a = new DecimalStringAttribute(new AttributeTag(0x0018,0x0060));
		boolean addKV = false;
		if (kv > 0) {
			a.addValue(Integer.toString(kv));
			addKV = true;
		}
		else {
			String s = cimage.getStringAttrib(CImage.AT_VOLTAGE, null);
			if (s != null) {
				a.addValue(s);
				addKV = true;
			}
		}		
		if (addKV || isCT)
			list.put(a);
		// Tag slice thickness (0018 0050) DS
		if (isCT || isEnhancedCT) {
			double d = getSliceThickness(cimage);
			a = new DecimalStringAttribute(TagFromName.SliceThickness);
			a.addValue(Double.toString(d));
			list.put(a);		
		}
		String s = cimage.getStringParam(500);
		a = new LongStringAttribute(TagFromName.DeviceSerialNumber);
		if (s != null && s.length() > 0) {
			a.addValue(s);
		}
		else
			a.addValue("0");
		list.put(a);

		s = cimage.getStringParam(111);
		a = new LongStringAttribute(TagFromName.SoftwareVersions);
		if (s != null && s.length() > 0) {
			a.addValue(s);
		}
		else
			a.addValue("0");
		list.put(a);
		
		// Exposure time in whole milliseconds goes into (0018,1150) only when getExposureTimeInMS
		// returns a value.
		a = new IntegerStringAttribute(new AttributeTag(0x0018,0x1150));
		s = getExposureTimeInMS(cimage);
		if (s != null) {
			a.addValue(s);
			list.put(a);		
		}
		
		// Tag xray tube current (0018 1151) IS
		a = new IntegerStringAttribute(new AttributeTag(0x0018,0x1151));		
		s = getExposureCurrent(cimage);
		if (s != null) {
			a.addValue(s);
			list.put(a);		
		}
		
		// Tag Image Area Dose Product (0018 115E) DS, value divided by 100
		double dap = cimage.getDoubleParam(107);
		a = new DecimalStringAttribute(new AttributeTag(0x0018,0x115E));
		// Both branches divide by 100 and pass the result through float and Float.toString, which
		// keeps a short decimal: 123 becomes 1.23 rather than a long double expansion. A stored
		// attribute that fails to parse, or is not positive, is sent as stored.
		if (dap > 0) {
			float fdap = (float)(dap / 100f);
			double ddap = Double.parseDouble(Float.toString(fdap));
			s = Double.toString(ddap);
		}
		else {
            s = cimage.getStringAttrib(CImage.AT_DAP);
            if (s != null) {
                try {
					System.out.println("StorageMsgOut:setImageParams:converting outgoing DAP attr from milligrays to desigrays:" + s);
                    dap = Double.parseDouble(s);
                    if (dap > 0) {
                        float fdap = (float) (dap / 100f);
                        double ddap = Double.parseDouble(Float.toString(fdap));
                        s = Double.toString(ddap);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
				System.out.println("StorageMsgOut:setImageParams:converting outgoing DAP attr from milligrays to desigrays:" + s);
            }
        }
		if (s != null) {
			a.addValue(s);		
			list.put(a);		
		}
		
		if (!isCT) {		
			// image pixel info
			double d = cimage.getPixelSize_mm();
			// Formatted with Locale.US to four decimals, so 0.1 becomes "0.1000" whatever the
			// default locale is. The same value fills both row and column spacing.
			if (d > 0) {
				s = String.format(Locale.US, "%.4f", d);
				a = new DecimalStringAttribute(TagFromName.ImagerPixelSpacing);
				a.addValue(s);
				a.addValue(s);			
				list.put(a);		
			}
		}
		
		// detector type
		if (!isCT) {
			a = new CodeStringAttribute(new AttributeTag(0x0018,0x7004));
			a.addValue("SCINTILLATOR");
			list.put(a);
		}

		// detector id
		s = cimage.getStringParam(500);
		if (s != null && s.length() > 0) {
			a = new ShortStringAttribute(TagFromName.DetectorID);
			a.addValue(s);
			list.put(a);
		}
		else {
			s = cimage.getStringAttrib(CImage.AT_DETECTOR_ID);
			if ( s != null && s.length() > 0) {
				a = new ShortStringAttribute(TagFromName.DetectorID);
				a.addValue(s);
				list.put(a);				
			}
		}
		
		if (isEnhancedCT) {
			// Tag content qualification (0018, 9004) [CT]
			a = new CodeStringAttribute(TagFromName.ContentQualification);
			a.addValue("PRODUCT");
			// Tag acquisition duration (0018,9073) FD value in sec     
			double d = cimage.getDoubleParam(102);
			if (d <= 0)
				d = 1;
			a = new FloatDoubleAttribute(TagFromName.AcquisitionDuration);
			a.addValue(d);
			list.put(a);
		}
	}

	/**
	 * Returns parameter 101 truncated to int when it is positive, otherwise the stored current
	 * attribute, which may be null. On null, setImageParams skips the tag and setEnhancedCTTags
	 * writes 0.
	 */
	private static String getExposureCurrent(CImage cimage) {
        int i = (int)cimage.getDoubleParam(101);
        String s = null;
    	if(i > 0) {
      	  s = Integer.toString(i);        		
        }
        else 
         	s = cimage.getStringAttrib(CImage.AT_CURRENT);
        return s;
	}

	/**
	 * Returns parameter 102, taken as seconds, converted to whole milliseconds. Without it, the
	 * stored exposure time attribute is parsed and converted the same way. Text that does not
	 * parse is returned as stored, and null or empty text comes back unchanged.
	 */
	private static String getExposureTimeInMS(CImage cimage) {
        double d = cimage.getDoubleParam(102);
        String s = null;
        if (d > 0) { 
      	  s = Integer.toString((int)(RxTimeTools.secondsToMilliseconds(d)));
        }
        else {
        	s = cimage.getStringAttrib(CImage.AT_EXP_TIME);
        	if (s != null && s.length() > 0) {
        		try {
        			d = Double.parseDouble(s);
        			s = Integer.toString((int)(RxTimeTools.secondsToMilliseconds(d)));
        		} catch (Throwable ex) {}
        	}
        }
        return s;
	}

	private static void setEnhancedCTGroup08Tags(AttributeList list) throws Exception {
		Attribute a;
		// Tag pixel presentation (0008,9205) [CT] value MONOCHROME
		a = new CodeStringAttribute(TagFromName.PixelPresentation);
		a.addValue("MONOCHROME");
		list.put(a);
		// Tag volumetric properties (0008, 9206) [CT] value VOLUME
		a = new CodeStringAttribute(TagFromName.VolumetricProperties);
		a.addValue("VOLUME");
		list.put(a);
		// Tag volume based calculation technique (0008, 9207) [CT] value NONE 
		a = new CodeStringAttribute(TagFromName.VolumeBasedCalculationTechnique);
		a.addValue("NONE");
		list.put(a);
	}
	
	/**
	 * CT patient position is always "HFS"; no image data is consulted.
	 */
	private static void setPatientPositionCT(AttributeList list) throws Exception {
		Attribute a = new CodeStringAttribute(TagFromName.PatientPosition);
		a.addValue("HFS");
		list.put(a);
	}
	
	/**
	 * Writes identification and geometry tags. Generated study and series UIDs are stored back
	 * into the CImage with replaceAttribute, where the next call for the same image looks first.
	 * SeriesNumber is the image ID. Single CT slices number instances by frame, with the same
	 * precedence as makeStorageMsg's UID suffix. Other images use the image ID, and the tag has no
	 * value when that ID is 0 or below.
	 */
	private static void setGroup20Tags(CImage cimage, boolean isCT, int frameNum, int frameX, int frameY, int frameZ, 
			boolean isEnhancedCT, CStudy cstudy, AttributeList list, boolean anonymize) throws Exception {
		ImageInfo imageInfo = cimage.getImageInfo();
		
		// Tag study instance UID (0020 000D) UI value
		Study study = null;
		if (cstudy != null)
			study = cstudy.getStudy();
		// Study UID precedence is the image's own attribute, then the study's, then a newly
		// generated one. An empty string from either source also triggers generation.
		String studyInstanceUID = cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);
		if (studyInstanceUID == null && study != null)
			studyInstanceUID = study.getStudyInstanceUID();
		if (studyInstanceUID == null || studyInstanceUID.length() == 0) {
			studyInstanceUID = DicomTools.generateUID(0);
			cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, studyInstanceUID);
		}
		Attribute a = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
		a.addValue(studyInstanceUID);
		list.put(a);
		// Tag series instance UID (0020 000E) UI
		String seriesInstanceUID = cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
		// Series UID precedence is the image's attribute, else one generated from the study when a
		// study is given, else one generated from ImageInfo. A generated value is stored back just
		// like the study UID.
		if (seriesInstanceUID == null || seriesInstanceUID.length() == 0) {
			if (study != null)
				seriesInstanceUID = DicomTools.generateStudySeriesUID(cstudy);
			else {
				seriesInstanceUID = DicomTools.generateImageInfoUID(imageInfo);
			}
			cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
		}
		a = new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID);
		a.addValue(seriesInstanceUID);
		list.put(a);
		// Tag study id (0020 0010) SH from study
		a = new ShortStringAttribute(TagFromName.StudyID);
		// StudyID is always put and has no value when no study is given.
		if (study != null)
			a.addValue(Integer.toString(study.getStudyID()));
		list.put(a);
		// Tag SeriesNumber (0020 0011) IS
		a = new IntegerStringAttribute(TagFromName.SeriesNumber);
		a.addValue(Integer.toString(imageInfo.getImageID()));
		list.put(a);
		// Tag AcquisitionNumber (0020 0012) IS
		if (isCT) {
			a = new IntegerStringAttribute(TagFromName.AcquisitionNumber);
			a.addValue(Integer.toString(imageInfo.getImageType()));
			list.put(a);
		}
		// Tag InstanceNumber (0020 0013) IS
		a = new IntegerStringAttribute(TagFromName.InstanceNumber);
		if (isCT && !isEnhancedCT) {
			// single CT slices are numbered by the frame number
			int no = frameNum;
			if (no < 1 && frameX > 0)
				no = frameX;
			if (no < 1 && frameY > 0)
				no = frameY;
			if (no < 1 && frameZ > 0)
				no = frameZ;
			a.addValue(Integer.toString(no));
		}
		else {
			if (imageInfo.getImageID() > 0)
				a.addValue(Integer.toString(imageInfo.getImageID()));
		}
		list.put(a);
		System.out.println("isCT:"+isCT+":isEnhancedCT:"+isEnhancedCT+":t:"+cimage.getImageType()+":s:"+cimage.getImageSubType()+":A:"+a);
		// patient orientation
		String rowLabel = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS);
		String colLabel = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS);
		
		// For CT, PatientOrientation is written only when a row label is stored, with "F" as the
		// column label when none is stored. Non-CT images always get one, derived from parameter
		// 112 when no row label exists.
		if (isCT) {
			if (rowLabel != null) {
				System.out.println("StorageMsgOut:setting PatientOrientation tags:ROW:" 
						+ rowLabel + ":COL:" + colLabel);
				// Tag PatientOrientation (0020, 0020) CS ROW & COL
				a = new CodeStringAttribute(TagFromName.PatientOrientation);
				a.addValue(rowLabel);
				if (colLabel != null)
					a.addValue(colLabel);
				else
				a.addValue("F");
				list.put(a);
			}
			else
				System.out.println("StorageMsgOut:rowLabel is null");
			if (!isEnhancedCT) {
				// Tag Image Position Patient (0020, 0032) DS
				a = new DecimalStringAttribute(TagFromName.ImagePositionPatient);
				// Each coordinate is the frame index on that axis times the slice distance. The
				// float round trip keeps the decimal short: frameZ 3 with distance 0.1 gives 0.3
				// rather than 0.30000000000000004. The shorter overloads pass 0 for x and y, so
				// their slices step only in z.
				float xpos = (float)(frameX * getSliceDistance(cimage));
				double dxpos = Double.parseDouble(Float.toString(xpos));
				float ypos = (float)(frameY * getSliceDistance(cimage));
				double dypos = Double.parseDouble(Float.toString(ypos));
				float zpos = (float)(frameZ * getSliceDistance(cimage));
				double dzpos = Double.parseDouble(Float.toString(zpos));
				a.addValue(dxpos);
				a.addValue(dypos);
				a.addValue(dzpos);
				list.put(a);
				// Tag Image Orientation Patient (0020, 0037), default (1,0,0,0,1,0)
				a = new DecimalStringAttribute(TagFromName.ImageOrientationPatient);
				// Vectors are stored as three semicolon-separated numbers, such as "1;0;0". A
				// vector with fewer than three parts keeps the default. If parsing fails part-way,
				// the components already parsed are kept and the rest stay at their defaults.
				String rowVector = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR);
				String colVector = cimage.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR);
				String[] rows = null;
				String[] cols = null;
				if (rowVector != null)
					rows = rowVector.split(";");
				if (colVector != null)
					cols = colVector.split(";");
				double row_vector_x = 1;
				double row_vector_y = 0;
				double row_vector_z = 0;
				double col_vector_x = 0;
				double col_vector_y = 1;
				double col_vector_z = 0;
				if (rows != null && rows.length >= 3) {
					try {
						row_vector_x = Double.parseDouble(rows[0]);
						row_vector_y = Double.parseDouble(rows[1]);
						row_vector_z = Double.parseDouble(rows[2]);
					} catch (Exception ex) { ex.printStackTrace(System.out); }
				}
				if (cols != null && cols.length >= 3) {
					try {
						col_vector_x = Double.parseDouble(cols[0]);
						col_vector_y = Double.parseDouble(cols[1]);
						col_vector_z = Double.parseDouble(cols[2]);
					} catch (Exception ex) { ex.printStackTrace(System.out); }
				}
				a.addValue(row_vector_x);
				a.addValue(row_vector_y);
				a.addValue(row_vector_z);
				a.addValue(col_vector_x);
				a.addValue(col_vector_y);
				a.addValue(col_vector_z);
				System.out.println("StorageMsgOut:row:x:"+row_vector_x +
						":y:" + row_vector_y + ":z:" + row_vector_z + ":col:x:" +
						col_vector_x + ":y:" + col_vector_y + ":z:" + col_vector_z);
				list.put(a);
			}
			// FrameOfReferenceUID
			a = new UniqueIdentifierAttribute(TagFromName.FrameOfReferenceUID);
			// Falls back to the image instance UID attribute, which may itself be null.
			// PositionReferenceIndicator is put with no value.
			String frameUID = cimage.getStringAttrib(CImage.AT_FRAME_OF_REFERENCE_UID);
			if (frameUID == null)
				frameUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
			a.addValue(frameUID);
			list.put(a);
			// PositionReferenceIndicator
			a = new LongStringAttribute(TagFromName.PositionReferenceIndicator);
			list.put(a);
		}
		else {
			if (rowLabel != null) {
				System.out.println("StorageMsgOut:setting PatientOrientation tags:ROW:" 
						+ rowLabel + ":COL:" + colLabel);
				// Tag PatientOrientation (0020, 0020) CS ROW & COL
				a = new CodeStringAttribute(TagFromName.PatientOrientation);
				a.addValue(rowLabel);
				if (colLabel != null)
					a.addValue(colLabel);
				else
					a.addValue("F");
				list.put(a);
			}
			else {
				// Codes 1, 2 and 3 give "L", 4 and 7 give "A", 5 and 6 give "P", and anything else
				// gives "L". The column label is always "F".
				int orientation = (int)cimage.getDoubleParam(112);
				a = new CodeStringAttribute(TagFromName.PatientOrientation);
				if (orientation == 1 || orientation == 2 || orientation == 3)
					a.addValue("L");
				else if (orientation == 4 || orientation == 7)
					a.addValue("A");
				else if (orientation == 5 || orientation == 6)
					a.addValue("P");
				else
					a.addValue("L");
				a.addValue("F");
				list.put(a);
			}
		}
		// image laterality and positioner type
		int imageType = imageInfo.getImageType();
		// Panoramic and cephalometric images are always "B". Intraoral images also get positioner
		// type NONE, with their laterality from getIntraLaterality. Other types get neither tag.
		if (imageType == 1
		||  imageType == 2) {
			a = new CodeStringAttribute(TagFromName.ImageLaterality);
			a.addValue("B");
			list.put(a);
		}
		else if (imageType == 3) {
			// (0018, 1508) CS NONE value
			a = new CodeStringAttribute(new AttributeTag(0x0018,0x1508));
			a.addValue("NONE");
			list.put(a);
			// Tag ImageLaterality (0020, 0062) CS "L""R""B"
			a = new CodeStringAttribute(TagFromName.ImageLaterality);
			a.addValue(getIntraLaterality(cimage));
			list.put(a);
		}
		// Tag image comments (0020 4000) LT value
		String comments = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
		// When anonymizing, the comment becomes a single space, so an ImageComments tag is written
		// even for images that had no comment.
		if (anonymize)
			comments = " ";
		if (comments != null && comments.length() > 0) {
			SpecificCharacterSet specificCharacterSet = new SpecificCharacterSet(Attribute.getStringValues(list, TagFromName.SpecificCharacterSet));
			a = new LongTextAttribute(TagFromName.ImageComments, specificCharacterSet);
			a.addValue(comments);
			list.put(a);
		}
	}
	
	/**
	 * One sample per pixel gives MONOCHROME2 and any other count gives RGB. An IDENTITY
	 * Presentation LUT Shape is added in both cases.
	 */
	public static void setPhotometricInterpretation(int samplesPerPixel, AttributeList list) throws Exception {
        Attribute a = new CodeStringAttribute(TagFromName.PhotometricInterpretation);
        // black = 0 and white = max value for grayscale, RGB otherwise
        if (samplesPerPixel == 1){
            a.addValue("MONOCHROME2");
        }
        else {
            a.addValue("RGB");
        }
        list.put(a);        
		a = new CodeStringAttribute(TagFromName.PresentationLUTShape);
		a.addValue("IDENTITY");
		list.put(a);
	}
	
	/**
	 * Pixels are always marked unsigned. A 16-bit image whose largest value is above 4095 stores
	 * 16 bits with high bit 15, and one whose largest value is at most 4095 stores 12 bits with
	 * high bit 11. Every other depth, 24-bit colour included, is described as 8 bits allocated and
	 * stored, with high bit 7.
	 */
	public static void setBitRelatedTags(int bitsPerPixel, int maxValue, AttributeList list) throws Exception {
        short pixelRepresentation = 0;    // unsigned values
        short bitsAllocated;
        short bitsStored ;
        short highBit;
        if (bitsPerPixel == 16) {
            bitsAllocated = 16;
            if(maxValue > 4095) {
            	bitsStored = 16;
                highBit = 15;
            }
            else {
                bitsStored = 12;
                highBit = 11;
            }
        }
        else {
        	bitsAllocated = 8;
        	bitsStored = 8;
            highBit = 7;
        }
		Attribute a = new UnsignedShortAttribute(TagFromName.BitsAllocated);
		a.addValue(bitsAllocated);
		list.put(a);
		a = new UnsignedShortAttribute(TagFromName.BitsStored);
		a.addValue(bitsStored);
		list.put(a);
		a = new UnsignedShortAttribute(TagFromName.HighBit);
		a.addValue(highBit);
		list.put(a);
		a = new UnsignedShortAttribute(TagFromName.PixelRepresentation);
		a.addValue(pixelRepresentation);
		list.put(a);
	}
	
	/* Pixel format & scaling	 */
	public static void setGroup28Tags(CDecodedImage cdimage, boolean useProcessedImage, boolean isCT, boolean isEnhancedCT, 
			boolean sendRotated, boolean sendAnnotations, boolean sendLUT, AttributeList list) throws Exception {
		// Describes pixel layout and display scaling. Rows and columns must match what
		// setPixelData later encodes, so they come from the same image choice. That is the
		// processed image when requested or when no original exists; otherwise it is the original,
		// with width and height swapped for 90 and 270 degree rotations when sendRotated is set.
		// Default window values are written back into cdimage's public fields.
		Attribute a = null;
		CImage cimage = cdimage.getCImage();
		// Tag DimensionIndexSequence (0020, 9222)
		if (isEnhancedCT) {
			SequenceAttribute sa = new SequenceAttribute(TagFromName.DimensionOrganizationSequence);
			list.put(sa);
			sa = new SequenceAttribute(TagFromName.DimensionIndexSequence);
			list.put(sa);
		}
		// Tag samples per pixel (0028 0002) US
		short samplesPerPixel = (short)cdimage.getNumBands();
		// remove alpha channel
		if (samplesPerPixel == 4)
			samplesPerPixel = 3;
		// Four bands are reported as three because setPixelData drops the alpha channel before
		// encoding.
		a = new UnsignedShortAttribute(TagFromName.SamplesPerPixel);
		a.addValue(samplesPerPixel);
		list.put(a);
		
		// Tag photometric interpretation (0028 0004) CS
        setPhotometricInterpretation(samplesPerPixel, list);

        // Tag planar configuration (0028 0006) US value 0
        if (samplesPerPixel > 1) {
        	a = new UnsignedShortAttribute(TagFromName.PlanarConfiguration);
            a.addValue((short)0);
            list.put(a);
        }
        
        // Tag rows (0028 0010) US
        // Tag columns (0028 0011) US
        // Tag pixel spacing (0028 0030)
        // image can be either original or processed
        // we need to check size for both separately

        // Tag number of frames 0028,0008 IS
    	if (isEnhancedCT) {
    		// Enhanced CT declares the raw volume's frame count, which matches the number of
    		// per-frame items setPixelDataCT writes.
    		RawImage rawImage = cdimage.getRawImage();
    		int frames = rawImage.getNumFrames();
    		a = new IntegerStringAttribute(TagFromName.NumberOfFrames);
    		a.addValue(frames);
    		list.put(a);
    	}
        int columns;
        int rows;
    	if (useProcessedImage || cdimage.getOrigImage() == null) {
			columns = cdimage.getWidth();
			rows = cdimage.getHeight();
		}
    	else {
            if (!sendRotated) {
                columns = cdimage.getOrigImage().getWidth();
                rows = cdimage.getOrigImage().getHeight();
            }
            else {
                ImageInfo imageInfo = cdimage.getImageInfo();
                int angle = imageInfo.getRotationAngle();
                // A 1000 by 600 original rotated by 90 degrees gives 600 columns and 1000 rows,
                // the same shape setPixelData produces by rotating.
                if (angle == 90 || angle == 270) {
                    rows = cdimage.getOrigImage().getWidth();
                    columns = cdimage.getOrigImage().getHeight();
                }
                else {
                    columns = cdimage.getOrigImage().getWidth();
                    rows = cdimage.getOrigImage().getHeight();
                }
                System.out.println("StorageMsgOut:setGroup28Tags:setting rows:" + rows + ":cols:" + columns);
            }
		}
		//tag rows
		a = new UnsignedShortAttribute(TagFromName.Rows);
		a.addValue((short)rows);
		list.put(a);
		// tag columns
		a = new UnsignedShortAttribute(TagFromName.Columns);
		a.addValue((short)columns);
		list.put(a);
        // tag pixel spacing, square pixels
		if (isCT && !isEnhancedCT) {
			// image pixel info
			double dval = cimage.getPixelSize_mm();
	    	// Single CT slices always get PixelSpacing, defaulting to 0.16 mm. Other non-enhanced
	    	// images get it only from a calibration scale above 0.001. Enhanced CT carries it in
	    	// the shared functional groups instead.
	    	if (dval < 0.001)
	    		dval = 0.16;
	    	String s = String.format(Locale.US, "%.4f", dval);
            a = new DecimalStringAttribute(TagFromName.PixelSpacing);
            a.addValue(s);
            a.addValue(s);
            list.put(a);               
		}
		else if (!isCT && !isEnhancedCT) {
	    	double dval = cimage.getCalibScale();    
	    	if (dval > 0.001) {
	    		String s = String.format(Locale.US, "%.4f", dval);
	            a = new DecimalStringAttribute(TagFromName.PixelSpacing);
	            a.addValue(s);
	            a.addValue(s);
	            list.put(a);        	    		
	    	}
		}
 		// bit related tags
	    int maxValue = cdimage.getMaxValue();
		// The same maximum value that chooses 12 or 16 stored bits is also written as
		// LargestImagePixelValue.
		int bitsPerPixel = cdimage.getBitsPerPixel();
		setBitRelatedTags(bitsPerPixel, maxValue, list);
		// Tag Smallest Image Pixel Value (0028 0106) US (0x0000)
		a = new UnsignedShortAttribute(TagFromName.SmallestImagePixelValue);
		a.addValue((short) 0);
		list.put(a);
		// Tag Largest Image Pixel Value (0x0028, 0x0107) US
		a = new UnsignedShortAttribute(TagFromName.LargestImagePixelValue);
		a.addValue((short) maxValue);
		list.put(a);
		// Tag burned in annotation (0028 0301) CS
		a = new CodeStringAttribute(TagFromName.BurnedInAnnotation);
		a.addValue("NO");
		list.put(a);
        if (!isCT) {
	        // Tag pixel intensity relationship 0028,1040 CS, 0028,1041 SS
	        int logUsed = (int)cimage.getDoubleParam(505);
	        // Parameter 505 equal to 1 marks the pixel intensity relationship as "LOG", and any
	        // other value as "LIN". The sign -1 is written for every non-CT image.
	        a = new CodeStringAttribute(new AttributeTag(0x0028,0x1040));
	        if (logUsed == 1)
	        	a.addValue("LOG");
	        else
	        	a.addValue("LIN");
	        list.put(a);
	        a = new SignedShortAttribute(new AttributeTag(0x0028,0x1041));
	        a.addValue((short)-1);
	        list.put(a);
        }
		// A zero center or a width below 1 is replaced inside cdimage itself, so the defaults
		// persist after this call. Depths from 12 to 23 bits get center 2047 and width 4095, and
		// any other depth gets center 127 and width 255. Both values are then valid, so the window
		// tags below are always written.
		if ((cdimage.m_WindowCenter == 0) || (cdimage.m_WindowWidth < 1)) { 
			if (cdimage.getBitsPerPixel() >= 12 && cdimage.getBitsPerPixel() < 3 * 8) {
				System.out.println("StorageMsgOut:adding 12bit default window center and width info to CDecodedImage");
				cdimage.m_WindowCenter = 2047;
				cdimage.m_WindowWidth = 4095;
			}
			else {
				System.out.println("StorageMsgOut:adding 8bit default window center and width info to CDecodedImage");
				cdimage.m_WindowCenter = 127;
				cdimage.m_WindowWidth = 255;				
			}
		}
		if ((cdimage.m_WindowCenter != 0) && (cdimage.m_WindowWidth > 0)) {
		    double windowCenter = (double)cdimage.m_WindowCenter;
		    double windowWidth = (double)cdimage.m_WindowWidth;
			Attribute aWindowCenter = new DecimalStringAttribute(TagFromName.WindowCenter);
		    aWindowCenter.addValue(windowCenter);
		    list.put(aWindowCenter);
			Attribute aWindowWidth = new DecimalStringAttribute(TagFromName.WindowWidth);
			aWindowWidth.addValue(windowWidth);
		    list.put(aWindowWidth);
		}
		// rescale intercept
        a = new DecimalStringAttribute(TagFromName.RescaleIntercept);
		// Type 5 images get intercept -1000, except a 24-bit colour snapshot of subtype 2, which
		// gets 0 like all other types. The slope is always 1.
		if (cimage.getImageType() == 5) {
			// colour 3D snapshot has zero rescale intercept
			if (cimage.getImageSubType() == 2
			&& cdimage.getBitsPerPixel() == 3 * 8) {
				System.out.println("StorageMsgOut:color 3D snapshot, zero rescale intercept");
				a.addValue("0"); 
			}
			else
				a.addValue("-1000"); // TODO MacroRaw - 1000 should be in settings
		}
		else
			a.addValue("0");
		list.put(a);
		// rescale slope
        a = new DecimalStringAttribute(TagFromName.RescaleSlope);        
        a.addValue("1");
        list.put(a);
        // Rescale type "US" is added only outside CT.
        if (!isCT) {
			// rescale type
	        a = new LongStringAttribute(TagFromName.RescaleType);
	        a.addValue("US");
	        list.put(a);
		}

		// Setup for lossy image compression tag
		a = new CodeStringAttribute(TagFromName.LossyImageCompression);
		a.addValue("00");
		list.put(a);		

		// VOI LUT from the gamma calibration of the image
		if (sendLUT && bitsPerPixel <= 16) {
			boolean isGammaFound = false;
			double gamma = 1.0;
			int minVal = 0;
			int maxVal = 4095;
			if (!isCT) {
				LinkedList<CImageOp> imageOps = cdimage.getCImage().getImageOps();
		        if (imageOps != null) {
			        Iterator<CImageOp> opIterator =  imageOps.iterator();
	
			        while (opIterator.hasNext()) {
			            CImageOp imageOp = opIterator.next();
			            if (imageOp.getOperationCode() == 2) {
			                gamma = imageOp.getGamma();
							minVal = imageOp.getMinVal();
							maxVal = imageOp.getMaxVal();
							isGammaFound = true;
							if (maxVal <= minVal) {
								minVal = 0;
								if (bitsPerPixel == 8)
									maxVal = 255;
								else
									maxVal = 4095;
							}
							break;
			            }
			        }
		        }
			}
			if (isGammaFound || isCT) {
				AttributeList alLUT = new AttributeList(); 
				UnsignedShortAttribute usLUTDescriptor = new UnsignedShortAttribute(TagFromName.LUTDescriptor);
				alLUT.put(usLUTDescriptor);
				// An 8-bit LUT has 256 entries for inputs starting at 0 with 8-bit output, so its
				// descriptor is 256, 0, 8. The signed bytes are masked to 0..255 before storing.
				if (bitsPerPixel == 8) {
					UnsignedShortAttribute usLUTData = new UnsignedShortAttribute(TagFromName.LUTData);
					byte[] lut8 = new byte[256];
					Lut.calcLut8(lut8, true, minVal, maxVal, gamma);
					usLUTDescriptor.addValue(256);
					usLUTDescriptor.addValue(0);
					usLUTDescriptor.addValue(8);
					for (int i = 0; i < 256; i++) {
						usLUTData.addValue(lut8[i] & 0xFF);
					}
					alLUT.put(usLUTData);
				}
				else if (bitsPerPixel == 16) {
					UnsignedShortAttribute usLUTData = new UnsignedShortAttribute(TagFromName.LUTData);
					boolean is15bit = false;
					// TODO Check if the gamma stuff works for 16 bit images
					if (isCT) {
						cimage.getRawImage().getMaxValue();
						// For CT, gamma and range come from settings 180, 181 and 184 instead of
						// image operations, and the center is mirrored around 4096. With a window
						// of 4095 and a setting of 2047, the center is 2049, minVal is 2049 - 2047
						// = 2 and maxVal is 2049 + 2047 = 4096, using the integer half of the
						// window.
						int window = RxSettings.getGN(180, 4095);
						int center = 4096 - RxSettings.getGN(181, 2047);
						gamma = RxSettings.getGD(184, 1.0);
						minVal = center - window / 2;
						maxVal = center + window / 2;
					}
					if (is15bit) {
						short[] lut15 = new short[32768];
						Lut.calcLut16(lut15, 32767, true, minVal, maxVal, gamma);
						usLUTDescriptor.addValue(32768);
						usLUTDescriptor.addValue(0);
						usLUTDescriptor.addValue(16);
						for (int i = 0; i < 32768; i++) {
							usLUTData.addValue(lut15[i] & 0xFFFF);
						}
					} 
					else {
						// This table has 4096 entries for inputs 0..4095 with 16-bit output, so
						// its descriptor is 4096, 0, 16. Each short is masked to 0..65535 so large
						// entries are not stored as negative numbers.
						short[] lut12 = new short[4096];
						Lut.calcLut16(lut12, 4095, true, minVal, maxVal, gamma);
						usLUTDescriptor.addValue(4096);
						usLUTDescriptor.addValue(0);
						usLUTDescriptor.addValue(16);
						for (int i = 0; i < 4096; i++) {
							usLUTData.addValue(lut12[i] & 0xFFFF);
						}
					}
					alLUT.put(usLUTData);
				}
				SequenceAttribute sa = new SequenceAttribute(TagFromName.VOILUTSequence);
				sa.addItem(alLUT);
				list.put(sa);
			}
		}
	}
	
	// return true if the sequence was added
	private static boolean setGroup40Tags(CDecodedImage cdimage, AttributeList list) throws Exception {
		// Puts an empty AcquisitionContextSequence and returns false only when either argument is
		// null.
		if (cdimage == null || list == null)
			return false;
        SequenceAttribute sa = new SequenceAttribute(TagFromName.AcquisitionContextSequence);
		list.put(sa);
		return true;
	}

	// adds the per frame Enhanced CT sequences, always returns true
	private static boolean setEnhancedCTTags(CDecodedImage cdimage, AttributeList list, int frame) throws Exception {
		// sequence 0020 9111
        SequenceAttribute sa = new SequenceAttribute(TagFromName.FrameContentSequence);
        // Fills one PerFrameFunctionalGroupsSequence item; list here is that item, not the
        // dataset. It adds an empty frame content item, frame type, acquisition type, exposure,
        // X-ray details, a rescale to Hounsfield units, a fixed orientation, anatomy, an
        // irradiation event item and an empty table dynamics item. Only the irradiation event part
        // refers to the frame index.
        AttributeList sqaList = new AttributeList();
        sa.addItem(sqaList);
		list.put(sa);
		// Tag CTImageFrameTypeSequence (0018 9226)
		sa = new SequenceAttribute(TagFromName.CTImageFrameTypeSequence);
		sqaList = new AttributeList();
		//tag frametype (0008 9007)
		Attribute fa = new CodeStringAttribute(TagFromName.FrameType);
		fa.addValue("ORIGINAL");
		sqaList.put(fa);
		// Reuses setEnhancedCTGroup08Tags to place pixel presentation, volumetric properties and
		// calculation technique inside the frame type item.
		setEnhancedCTGroup08Tags(sqaList);
		sa.addItem(sqaList);
		list.put(sa);		
		// add CTAcquisitionTypeSequence 0018 9301
		sa = new SequenceAttribute(TagFromName.CTAcquisitionTypeSequence);
		sqaList = new AttributeList();
		// tag (0018,9302) acquisition type
		Attribute ata = new CodeStringAttribute(TagFromName.AcquisitionType);
		ata.addValue("FREE");
		sqaList.put(ata);
		// tag (0018, 9333) constant volume flag (CS)
		ata = new CodeStringAttribute(new AttributeTag(0x0018,0x9333));
		ata.addValue("NO");
		sqaList.put(ata);
		// tag (0018, 9334) fluoroscopy flag (CS)
		ata = new CodeStringAttribute(new AttributeTag(0x0018,0x9334));
		ata.addValue("NO");
		sqaList.put(ata);
		sa.addItem(sqaList);
		list.put(sa);
		// add CTExposureSequence (Tag 0018, 9321)									[SQ][1]
		sa = new SequenceAttribute(TagFromName.CTExposureSequence);
		sqaList = new AttributeList();
		// (0018, 9328)Time of exposure in ms						[FD][1]
		String s = getExposureTimeInMS(cdimage.getCImage());
		// Exposure time and current reuse the single-frame helpers. A missing value becomes "0",
		// and text that does not parse leaves 0, so both tags are always present.
		if (s == null || s.isEmpty())
			s = "0";
		float exptime = 0;
		try {
			exptime = (Float.parseFloat(s));
		} catch (Exception ex) {
			System.out.println("StorageMsgOut:makeStorageMsg: Couldn't parse exposure time:" + ex.getMessage());
		}
		ata = new FloatDoubleAttribute(new AttributeTag(0x0018,0x9328));
		ata.addValue(exptime);
		sqaList.put(ata);
		// (0018, 9330) X-ray tube current in mA						[FD][1]
		s = getExposureCurrent(cdimage.getCImage());
		if (s == null || s.isEmpty())
			s = "0";
		float expcurrent = 0;
		try {
			expcurrent = (Float.parseFloat(s));
		} catch (Exception ex) {
			System.out.println("StorageMsgOut:makeStorageMsg: Couldn't parse exposure current:" + ex.getMessage());
		}
		ata = new FloatDoubleAttribute(new AttributeTag(0x0018,0x9330));
		ata.addValue(expcurrent);
		sqaList.put(ata);
		//(0018, 9332) exposure in mAs										[FD][1]
		ata = new FloatDoubleAttribute(new AttributeTag(0x0018,0x9332));
		// Exposure in mAs is milliseconds divided by 1000 times milliamps: 12000 ms at 8 mA gives
		// 96.
		ata.addValue((exptime / 1000) * expcurrent);
		sqaList.put(ata);
		// (0018, 9323) CS / VALUE = NONE
		ata = new CodeStringAttribute(new AttributeTag(0x0018,0x9323));
		ata.addValue("NONE");
		sqaList.put(ata);
		sa.addItem(sqaList);
		list.put(sa);
		// add CTXrayDetailsSequence								[SQ][1]
		sa = new SequenceAttribute(TagFromName.CTXRayDetailsSequence);
		sqaList = new AttributeList();
		// tag (0018, 60) kV
		ata = new DecimalStringAttribute(new AttributeTag(0x0018,0x0060));
		// Same KVP sources as setImageParams, but here the tag is left out when neither source has
		// a value.
		int kv = (int) cdimage.getCImage().getDoubleParam(100);
		if(kv > 0) {
			ata.addValue(Integer.toString(kv));
			sqaList.put(ata);
		} else {
			s = cdimage.getCImage().getStringAttrib(CImage.AT_VOLTAGE, null);
			if (s != null) {
				ata.addValue(s);
				sqaList.put(ata);
			}
		}

		// tag (0018, 1190) focal spot
		ata = new DecimalStringAttribute(new AttributeTag(0x0018,0x1190));
		ata.addValue("0.5");
		sqaList.put(ata);
		// filter type
		ata = new ShortStringAttribute(new AttributeTag(0x0018,0x1160));
		ata.addValue("MULTIPLE");
		sqaList.put(ata);
		// filter material
		ata = new CodeStringAttribute(new AttributeTag(0x0018,0x7050));
		ata.addValue("MIXED");
		sqaList.put(ata);
		sa.addItem(sqaList);
		list.put(sa);
		// add PixelvaluetransformSequence (0028, 9145)
		sa = new SequenceAttribute(TagFromName.PixelValueTransformationSequence);
		sqaList = new AttributeList();
		// (0028, 1052) rescale intercept
		Attribute pa = new DecimalStringAttribute(TagFromName.RescaleIntercept);
		pa.addValue("-1000"); // TODO MacroRaw - 1000 should be in settings
		sqaList.put(pa);
		// (0028,1053) rescale slope
		pa = new DecimalStringAttribute(TagFromName.RescaleSlope);
		pa.addValue("1");
		sqaList.put(pa);
		// (0028,1054) rescale type
		pa = new LongStringAttribute(TagFromName.RescaleType);
		pa.addValue("HU");
		sqaList.put(pa);
		sa.addItem(sqaList);
		list.put(sa);
		// add sequence planeOrientationSequence 0020,9116
		sa = new SequenceAttribute(TagFromName.PlaneOrientationSequence);
		sqaList = new AttributeList();
		// tag (0020.0037) image orientation patient
		Attribute a = new DecimalStringAttribute(TagFromName.ImageOrientationPatient);
		// Every frame gets the same orientation, rows along x and columns along y, whereas single
		// slices read stored vectors.
		a.addValue(1.0);a.addValue(0.0);a.addValue(0.0);a.addValue(0.0);a.addValue(1.0);a.addValue(0.0);
		sqaList.put(a);
		sa.addItem(sqaList);
		list.put(sa);
		// add FrameAnatomySequence
		sa = new SequenceAttribute(TagFromName.FrameAnatomySequence);
		sqaList = new AttributeList();
		// add tag (0020, 9072) frameLaterality [CS][1]
		a = new CodeStringAttribute(TagFromName.FrameLaterality);
		a.addValue("U");
		sqaList.put(a);
		// add anatomic region sequence
		setAnatomicRegionSequence(cdimage.getCImage(), sqaList);
		sa.addItem(sqaList);
		list.put(sa);
		// add IrradiationEventIdentificationSequence
		sa = new SequenceAttribute(new AttributeTag(0x0018,0x9477));
		sqaList = new AttributeList();
		Attribute ia = new UniqueIdentifierAttribute(TagFromName.IrradiationEventUID);
		String iuid = DicomTools.generateImageInfoUID(cdimage.getImageInfo());
		DicomTools.addConstantToUID(iuid, frame+1);
		ia.addValue(iuid);
		sqaList.put(ia);
		sa.addItem(sqaList);
		list.put(sa);
		// add CTTableDynamicsSequence
		sa = new SequenceAttribute(TagFromName.CTTableDynamicsSequence);
		sqaList = new AttributeList();
		sa.addItem(sqaList);
		list.put(sa);
		return true;
	}
	
	/**
	 * Writes one histogram item of 256 bins starting at 0. A 16-bit image uses the original image
	 * when it exists, else the middle frame of the raw volume. In the raw path each value is
	 * divided by 16 when the largest value is at most 4095 and by 256 otherwise, so the top of the
	 * range lands in bin 255 (4095/16 = 255, 65535/256 = 255). Other depths histogram the original
	 * image only.
	 */
	private static void setHistogramTags(CDecodedImage cdimage, AttributeList list) throws Exception {
		Attribute a = null;
		cdimage.getCImage();
		BufferedImage bimage = cdimage.getOrigImage();
		short bins = 256;
		short binWidth = 1;
		int[] histogram = new int[bins];
		int largestValue = cdimage.getMaxValue();
		int bitsPerPixel = cdimage.getBitsPerPixel();
		if (bitsPerPixel == 16) {
			int div = 0;
			if (largestValue > 4095) {
				binWidth = (4096*2) - 1;
				div = 256;
			}
			else {
				div = 16;
				binWidth = (256*2) - 1;				
			}
			int[] linearLut = new int[256 * 256];
			if (bimage != null)
				Histogram.getHistogram16_8(bimage, linearLut, histogram);
			else if (cdimage.getRawImage() != null) {
				// histogram of the middle frame
				short[][] data = cdimage.getRawImage().getData16();
				if (data != null) {
					// data.length / 2 picks the middle frame: frame 2 for both 5 and 4 frames.
					int r = data.length / 2;
					for (int i = 0; i < data[r].length; i++) {
						histogram[data[r][i] / div]++;
					}
				}
			}
		}
		else 
			Histogram.getHistogram8(bimage, histogram);
		AttributeList sqaList = new AttributeList();
		a = new UnsignedShortAttribute(new AttributeTag(0x0060,0x3002));
		a.addValue(bins);
		sqaList.put(a);
		a = new UnsignedShortAttribute(new AttributeTag(0x0060,0x3004));
		a.addValue(0);
		sqaList.put(a);
		a = new UnsignedShortAttribute(new AttributeTag(0x0060,0x3006));
		a.addValue(largestValue);
		sqaList.put(a);
		a = new UnsignedShortAttribute(new AttributeTag(0x0060,0x3008));
		a.addValue(binWidth);
		sqaList.put(a);
		a = new LongStringAttribute(new AttributeTag(0x0060,0x3010));
		a.addValue("");
		sqaList.put(a);
		a = new UnsignedLongAttribute(TagFromName.HistogramData);
		for (int n = 0; n < histogram.length; n++) {
			a.addValue(histogram[n]);
			sqaList.put(a);
		}
		SequenceAttribute sa = new SequenceAttribute(new AttributeTag(0x0060,0x3000));
		sa.addItem(sqaList);
		list.put(sa);
	}
	
	/**
	 * For a negative frameNum, writes the multi-frame layout. It adds ContentQualification and a
	 * shared PixelMeasuresSequence whose pixel spacing and slice thickness both equal
	 * getSliceThickness. It then adds one per-frame item for every frame, holding a plane position
	 * and the setEnhancedCTTags content, and sends the whole volume as pixel data. For frameNum 0
	 * or more, only that frame is sent, as 16-bit words.
	 */
	private static void setPixelDataCT(CDecodedImage cdimage, int frameNum, 
			AttributeList list) throws Exception {
		RawImage rawImage = cdimage.getRawImage();
		int frames = rawImage.getNumFrames();
		// enhanced CT image with all slices
		if (frameNum < 0) {
			// ProductContentQualification
			Attribute a = new CodeStringAttribute(TagFromName.ContentQualification);
			a.addValue("PRODUCT");
			list.put(a);

			// Tag SharedFunctionalGroupsSequence (5200 9229) SQ
			// Pixel measurements
			SequenceAttribute sa = new SequenceAttribute(TagFromName.SharedFunctionalGroupsSequence);			
			AttributeList sqaList = new AttributeList();
			SequenceAttribute saPixelMeasures = new SequenceAttribute(TagFromName.PixelMeasuresSequence);
			AttributeList sqaListPM = new AttributeList();
			// TAG 0028 0030
			double thickness = getSliceThickness(cdimage.getCImage());
			String s = String.format(Locale.US, "%.4f", thickness);
			a = new DecimalStringAttribute(TagFromName.PixelSpacing);
			a.addValue(s);
			a.addValue(s);
			sqaListPM.put(a);
			// TAG 0018 0050 slice thickness
			a = new DecimalStringAttribute(TagFromName.SliceThickness);
			a.addValue(s);
			sqaListPM.put(a);                	
			saPixelMeasures.addItem(sqaListPM);
			sqaList.put(saPixelMeasures);
			sa.addItem(sqaList);
			list.put(sa);
			// Tag Per frame functional groups sequence (5200 9230) 
			sa = new SequenceAttribute(TagFromName.PerFrameFunctionalGroupsSequence);
			for (int n = 0; n < frames; n++) {
				sqaList = new AttributeList();
				// Plane position sequence (0020 9113) <SQ>
				SequenceAttribute saPP = new SequenceAttribute(TagFromName.PlanePositionSequence);
				a = new DecimalStringAttribute(TagFromName.ImagePositionPatient);
				a.addValue(0);
				a.addValue(0);
				// slice z positions run in reverse frame order
				float zpos = (float)(thickness * (frames-n));
				double dzpos = Double.parseDouble(Float.toString(zpos));
				a.addValue(dzpos);
				AttributeList sqaListPP = new AttributeList();
				sqaListPP.put(a);
				saPP.addItem(sqaListPP);
				sqaList.put(saPP);
				// add enhanced CT info
				setEnhancedCTTags(cdimage, sqaList, n);
				sa.addItem(sqaList);
			}
			list.put(sa);
		}
		if (frameNum >= 0) {
			Attribute pixelData = new OtherWordAttribute(TagFromName.PixelData);
			short[] data = null;
			// The buffer holds exactly one frame, width times height shorts, which getFrame16
			// fills for the requested index.
			data = new short[rawImage.getWidth() * rawImage.getHeight()];
			rawImage.getFrame16(frameNum, data);
			pixelData.setValues(data);
			list.put(pixelData);
		} else {
			// Without a frame index, the raw volume's two-dimensional frame array is handed to
			// PixelDataAttribute as a whole.
			Attribute pixelData = new PixelDataAttribute(TagFromName.PixelData);
			((PixelDataAttribute)pixelData).setValues(rawImage.getData16());
			list.put(pixelData);		
		}
	}

	/**
	 * Encodes the processed image, or the original when unprocessed output is asked for and one
	 * exists. Only the original is rotated and mirrored, and only when sendRotated is set, which
	 * matches the row and column swap in setGroup28Tags. Annotations are burnt in afterwards when
	 * sendAnnotations is set. The encoding follows bits per sample: 8-bit gray as bytes, 8-bit
	 * colour through setPixelData24, and 16-bit gray as words.
	 */
	public static void setPixelData(CDecodedImage cdimage, boolean sendRotated, boolean useProcessedImage, AttributeList list, boolean sendAnnotations) throws Exception {
		BufferedImage bimage = null;
		if (useProcessedImage || cdimage.getOrigImage() == null)
			bimage = cdimage.getImage();
		else {
			bimage = cdimage.getOrigImage();
            if (sendRotated) {
                ImageInfo imageInfo = cdimage.getImageInfo();
                int angle = imageInfo.getRotationAngle();
                if (angle != 0) {
                    AffineTransform atx = null;
                    int width = bimage.getWidth();
                    int height = bimage.getHeight();
                    System.out.println("StorageMsgOut:setPixelData:rotating orig image:"+width +":"+angle);
                    // Each rotation is chosen so the result starts at the origin. 180 degrees
                    // turns about the center. For even sizes, 90 degrees maps (x, y) to (y, width
                    // - x) and 270 maps (x, y) to (height - y, x), so a width by height image
                    // becomes height by width. Angles other than 90, 180 and 270 leave the image
                    // as it is.
                    if (angle == 180)
                        atx = AffineTransform.getRotateInstance(Math.PI, width/2, height/2);
                    else if (angle == 90)
                        atx = AffineTransform.getRotateInstance(-Math.PI/2.0, width/2, width/2);
                    else if (angle == 270)
                        atx = AffineTransform.getRotateInstance(Math.PI/2.0, height/2, height/2);

                    if (atx != null) {
                        int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
                        AffineTransformOp atop = new AffineTransformOp(atx, type);
                        bimage = atop.filter(bimage,null);
                    }
                }
                if (imageInfo.getIsMirrored() != 0) {
                    int width = bimage.getWidth();
                    System.out.println("StorageMsgOut:setPixelData:mirroring orig image:"+width );
                    // The matrix flips x and the translation shifts it back, so x becomes width -
                    // x. Nearest-neighbour sampling copies pixel values without blending them.
                    AffineTransform atx = new AffineTransform(new double[] { -1, 0, 0, 1 });
                    atx.translate((double)-width, 0);
                    int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
                    AffineTransformOp atop = new AffineTransformOp(atx,type);
                    bimage = atop.filter(bimage,null);
                }
            }
		}
		boolean rgbChannelsSwitched = false;
		if (sendAnnotations) {
			// getPaintedImage receives the already rotated image and a font size scaled to the
			// pixel size. Comment and parameter annotations are not added here.
			bimage = StorageMsgOut.getPaintedImage(cdimage, cdimage.getCImage().getPixelSize_mm(), StorageMsgOut.getScaledFontSize(cdimage), false, bimage);
			DataBuffer db = bimage.getRaster().getDataBuffer();
			// Walking down from the last byte, the loop exchanges the first and third byte of
			// every three-byte pixel in place, turning the raster's BGR order into RGB.
			// rgbChannelsSwitched then stops setPixelData24 from swapping a second time.
			if (bimage.getType() == BufferedImage.TYPE_3BYTE_BGR && db instanceof DataBufferByte && ImageTools.getBitDepth(bimage) == 3*8) {
				// Reverse the red green blue order in byte raster 
				byte [] data = ((DataBufferByte)db).getData();
				int i = data.length;
				while (--i >=0) {
					int b = data[i--] & 0xFF;
					int g = data[i--] & 0xFF;		
					int r = data[i] & 0xFF;
					data[i]   = (byte)(b & 0xFF);
					data[i+2] = (byte)(r & 0xFF);
				}
				rgbChannelsSwitched = true;
			}
		}
		int samplesPerPixel = cdimage.getNumBands();
		int bitsPerPixel = cdimage.getBitsPerPixel();
        // Bits per pixel divided by bands: 24/3 and 32/4 both give 8, and 16/1 gives 16. Four-band
        // images therefore reach the alpha-removal branch.
        int bitsPerSample = bitsPerPixel/samplesPerPixel ;
        Attribute pixelData = null;
        System.out.println("StorageMsgOut:setPixelData:bitsPerSample:"+bitsPerSample+":bitsPerPixel:"+bitsPerPixel+":samplesPerPixel:"+samplesPerPixel);
    	if (bitsPerSample == 8) {
    		pixelData = new OtherByteAttribute(TagFromName.PixelData);
    		if (samplesPerPixel == 1) {
    			byte[] data = ImageTools.getContiguousArray8(bimage);
    			System.out.println("StorageMsgOut:setPixelData:PixelData length:" + data.length);
    			// pixel data must have an even length
    			if (data.length % 2 != 0) { // pad data
    				byte[] edata = new byte[data.length + 1];
    				System.out.println("StorageMsgOut:setPixelData:padding uneven PixelData:" + data.length + ":" + edata.length);
    				System.arraycopy(data, 0, edata, 0, data.length);
    				pixelData.setValues(edata);
    			} else
    				pixelData.setValues(data);
    		} else if (samplesPerPixel == 4) {
				System.out.println("StorageMsgOut:setPixelData:removing alpha channel");
    			// Remove alpha channel
    			BufferedImage rgbImage = new BufferedImage(bimage.getWidth(), bimage.getHeight(), BufferedImage.TYPE_INT_RGB);
    			Graphics2D tg = rgbImage.createGraphics();
    			tg.drawImage(bimage, 0, 0, null);
    			tg.dispose();
    			setPixelData24(rgbImage, list, rgbChannelsSwitched);
    			return;
    		} else {
    			setPixelData24(bimage, list, rgbChannelsSwitched);  //  3 samples per pixel
    			return;
    		}
        } 
    	else if (bitsPerSample == 16) {      // 16 bit grayscale images
        	pixelData = new OtherWordAttribute(TagFromName.PixelData); 
        	short[] data;        		
        		data = ImageTools.getContiguousArray16(bimage);    		
			pixelData.setValues(data);
       }
   		else {
			// Any other depth, such as 12 bits per pixel in one band, throws here, after
			// setGroup28Tags has already put its tags into the list.
			throw new Exception("Unsupported pixel count for DICOM image " + bitsPerPixel);
		}    
        list.put(pixelData);	
	}

	/**
	 * Used by getScaledFontSize to turn the configured point size into millimetres on the image.
	 */
	static double m_PointInMM = 0.3527;               //  (Pt 1/72 * 25.4) 
	
	/**
	 * Converts the configured annotation size from points to image pixels. The size comes from
	 * setting 203, or 12 when the setting is below 1. The conversion uses the calibration scale,
	 * or the pixel size when there is no scale, and if neither is positive the point size is
	 * returned unchanged. Example: 12 points is 4.2324 mm, which at 0.1 mm per pixel rounds to 42
	 * pixels.
	 */
	public static int getScaledFontSize(CDecodedImage cdimage) {
    	int annotationFontSize = RxSettings.getGN(203, 12);
    	if (annotationFontSize < 1) annotationFontSize = 12;
    	double requestedFontSizeInMM = (double)annotationFontSize*m_PointInMM;
    	double pixelHeightInMM = cdimage.getCImage().getCalibScale();
    	if (pixelHeightInMM <= 0)
    		pixelHeightInMM = cdimage.getCImage().getPixelSize_mm();
    	if (pixelHeightInMM <= 0)
    		return annotationFontSize;
    	double requestedFontSizeInPixels = requestedFontSizeInMM/pixelHeightInMM;
    	int size = (int)(requestedFontSizeInPixels + 0.5);
		System.out.println("StorageMsgOut:getScaledFontSize:anno config size:"+annotationFontSize+":pixelsize:"+size);
    	return size;
    }

	/**
	 * Draws the image's annotations and measurements over dspImg into a new compatible image,
	 * using an export-mode ImageView sized to the image. The font, colour mode and optional
	 * comment annotations are set up only when annotationTextHeight is at least 6. With
	 * addCommentAnnotations, the image comment and parameter string are added to the CImage as
	 * temporary text annotations at the top and bottom.
	 */
	public static BufferedImage getPaintedImage(CDecodedImage cdimage, double maxPixelSize, int annotationTextHeight, boolean addCommentAnnotations, BufferedImage dspImg) {
		boolean readOnly = true;
        int width  = dspImg.getWidth();
        int height = dspImg.getHeight();        
        int type = cdimage.getImage().getType();
    	
    	CImage cimage = cdimage.getCImage();
    	if (type == BufferedImage.TYPE_CUSTOM) {
    		// A custom-typed display image is treated as 8-bit gray when it is at most 16 bits
    		// deep, otherwise as int RGB. Only TYPE_USHORT_GRAY takes the 16-bit path below.
    		int bitsPerPixel = ImageTools.getBitDepth(dspImg);
    		if (bitsPerPixel <= 16)
    			type = BufferedImage.TYPE_BYTE_GRAY;
    		else 
    			type = BufferedImage.TYPE_INT_RGB;
    	}
    	BufferedImage bimage = null;
		bimage = ImageTools.createCompatibleImage(dspImg, width, height);
		ImageView view = new ImageView(cdimage);
        view.setIsExportMode(true);
        view.setViewSize(width, height);
        // copy annotations into image
        view.setShowAnnotationsMode(true);
        view.setShowMeasurementsMode(true);
        view.resetAnnotationShapes();
        view.deselectAnnotations();
        Graphics2D g = bimage.createGraphics();        		        
        // annotations are scaled and drawn to the graphics
        // comments & image params are added as temporary annotations to CImage
        // setIsPrinting(false) because of the anno visibility
    	Annotation headerAnn = null;
    	Annotation footerAnn = null;
    	if (annotationTextHeight >= 6) {
            // font for the annotations
            Font annotationFont = new Font("afont", Font.PLAIN, annotationTextHeight);
            g.setFont(annotationFont);
            view.setIsPrinting(false);
            // Images with more than one colour component get coloured annotations; grayscale ones
            // are drawn in black and white.
            if (bimage.getColorModel().getNumColorComponents() > 1)
            	// draw annotations colored
            	view.setIsBW(false);
            else
            	// draw annotations values to the image in black / white colours
            	view.setIsBW(true);
	        if (addCommentAnnotations) {
	    		// store comments to annotation and put them there
	            String comments = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
				String params = cimage.getImageParamString();
				int annX = 0;
	            int annY = 0;
				int fontHeight = annotationTextHeight;
				if (comments != null || params != null) {
	    	        FontMetrics fm = g.getFontMetrics(annotationFont);
	    	        Rectangle2D r2d = fm.getStringBounds("X", g);
					// fontHeight is the measured height of "X" in the annotation font. It places
					// the parameter footer one text line above the bottom edge.
					fontHeight = (int)r2d.getHeight();
				}
				if (comments != null && comments.length() > 0) {
		            headerAnn = new Annotation();                                                                               
		            headerAnn.setAnnotationType(11);                                                                 
		            headerAnn.setX1(annX);                                                                                           
		            headerAnn.setY1(annY);																							
			        headerAnn.setX2(annX);                                                                                          
			        headerAnn.setY2(annY);	                                                                                                                                                                                                        
			        headerAnn.setAnnotationText(comments);                                                                     
		            headerAnn.setClean();
		            CAnnotation cann = new CAnnotation(headerAnn, null);
		            cann.setSelected(true);
		            cimage.addAnnotation(cann);
				}                                                                                                    
	            // put image parameters to bottom
				if (params != null && params.length() > 0) {
					footerAnn = new Annotation();
				    footerAnn.setAnnotationType(11);                                                               
				    footerAnn.setX1(annX);                                                                           
			        footerAnn.setY1(height - fontHeight);
			        footerAnn.setX2(annX);  
			        footerAnn.setY2(height - fontHeight);
			        footerAnn.setAnnotationText(params);                                   
	                footerAnn.setClean();                                                                               
	                CAnnotation cann = new CAnnotation(footerAnn, null);
	                cann.setSelected(true);
	                cimage.addAnnotation(cann);
				}
	        }	                                                                                     
    	}
    	// 16 bit grayscale images are painted onto an 8 bit image
    	// filled with the average grey, and the painted pixels are
    	// then copied into the 16 bit result
        BufferedImage bg = null;
    	int avec = 128;
		// For 16-bit gray, annotations are drawn on an 8-bit copy filled with the mean of the
		// source values divided by 16, and any pixel that ends up differing from that mean counts
		// as painted. With mean 128, a pixel painted 255 becomes 255 * 16 = 4080 in the result,
		// while untouched pixels copy the 16-bit source. A painted pixel that happens to equal the
		// mean is read as untouched.
		if (type == BufferedImage.TYPE_USHORT_GRAY) {
	    	short[] shortssrc = ((DataBufferUShort)dspImg.getRaster().getDataBuffer()).getData();
        	double ave = 0;
        	int i = width * height;
        	while(--i>=0) {
        		ave += shortssrc[i]/16;
        	}
        	avec = (int)(ave/(width*height));

            bg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        	Graphics2D bg2 = bg.createGraphics();        		        
        	bg2.setColor(new Color(avec, avec, avec));
        	bg2.fillRect(0, 0, width, height);
        	bg2.setFont(g.getFont());
        	view.setScaledImage(bg);
        	g.dispose();
        	g = bg2;
        }
        else
        	view.setScaledImage(dspImg);
        view.paintImage(g, new Rectangle(0, 0, width, height), false);                                                                                                                                                                                                                                                    
        g.dispose();                                                                        
        if (type == BufferedImage.TYPE_USHORT_GRAY) {
            DataBuffer db = bg.getRaster().getDataBuffer();
        	byte[] bytes  = ((DataBufferByte)db).getData();
        	int b;
        	short[] shorts = ((DataBufferUShort)bimage.getRaster().getDataBuffer()).getData();	      
        	short[] shortssrc = ((DataBufferUShort)dspImg.getRaster().getDataBuffer()).getData();
        	int i = width * height;
        	while(--i>=0) {
        		b = bytes[i] & 0xff;
        		if (b != avec)
        			shorts[i] = (short)(b * 16);
        		else
        			shorts[i] = shortssrc[i];
        	}
        }
        // Status 3 is set on the temporary annotations and they are marked clean. They are not
        // removed from the CImage here.
        view.resetAnnotationShapes();
    	// mark the temporary annotations deleted if such were created
        if (headerAnn != null) {
			headerAnn.setStatus(3);
			headerAnn.setClean();
		}
		if (footerAnn != null) {
			footerAnn.setStatus(3);
			footerAnn.setClean();
		}
        return bimage;        
	} 
	
	/**
	 * Writes RGB pixel data at 8 bits per sample from a three-band image. TYPE_3BYTE_BGR rasters
	 * that were not already swapped are reordered from BGR to RGB per pixel, and anything else is
	 * copied as is. An odd length is padded with one zero byte. When the band count is not 3, or
	 * the contiguous array's length differs from width times height times 3, no PixelData is put
	 * at all.
	 */
	private static void setPixelData24(BufferedImage src, AttributeList list, boolean rgbChannelsSwitched) throws Exception {
	    int srcWidth = src.getWidth();           	      
	    int srcHeight = src.getHeight();
	    int i;

	    byte[] srcPixels = ImageTools.getContiguousArray24(src);
	    src.getSampleModel();
	    Raster srcRaster = src.getRaster();	   // contains data as product of width * height * samples per pixel
	    srcRaster.getDataBuffer();	    
	    int srcNumBands = srcRaster.getNumBands(); 
        int srcIndex = 0;
        int dstIndex = 0; 
        int srcPixelsLength = srcPixels.length;
        byte[] dstPixels;                
        Attribute pixelData = null;        
		int dstPixelsLength = srcWidth*srcHeight*srcNumBands;

        if (srcNumBands == 3 && srcPixelsLength == dstPixelsLength) {
        // 24 bit RGB (3 bands: red, green, blue)
	        dstPixels = new byte[dstPixelsLength];
	        dstIndex = 0;
	        if (src.getType() == BufferedImage.TYPE_3BYTE_BGR && !rgbChannelsSwitched) {
	        	// BGR to RGB
		        for (srcIndex = 0; srcIndex < srcPixelsLength; ) {	
		        	// For the source bytes B G R of one pixel, si starts at the R byte and steps
		        	// back, writing R, G, B.
		        	int si = srcIndex+2;
		        	dstPixels[dstIndex++] = srcPixels[si--]; // r
		        	dstPixels[dstIndex++] = srcPixels[si--]; // g
		        	dstPixels[dstIndex++] = srcPixels[si];   // b
		        	srcIndex += 3;
		        }
	        }
	        else {
				for (i = 0; i < srcPixelsLength; ) {	
		        	dstPixels[i] = srcPixels[i++];
		        }
	        }
	    	pixelData = new OtherByteAttribute(TagFromName.PixelData);
	    	if (dstPixels.length % 2 != 0) { // have to pad data
				byte[] edata = new byte[dstPixels.length + 1];
	    		System.arraycopy(dstPixels, 0, edata, 0, dstPixels.length);
	    		pixelData.setValues(edata);
	    	}
	    	else
	    		pixelData.setValues(dstPixels);
	    	list.put(pixelData);
        }		
	}
	
	/**
	 * Standalone conversion run. It reads a raw file of 501 by 501 16-bit frames, named by the
	 * first argument when one is given, and writes each frame as a TIFF. It then builds a type 5
	 * image from all frames and writes one DICOM file per slice, followed by one multi-frame file.
	 */
	public static void main (String[] args) {
        String fileName = "c:/temp/i75.img.rec";
		if (args != null && args.length > 0) {
			fileName = args[0];
		}
		File file = new File(fileName); 
        FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
        } catch (Exception ex) {
			System.out.println(ex);
			System.exit(0);
		}
		int w = 501;
		int h = 501;
		int nPixels = w*h;
		int nBytes = w * h * 2;
		// Frames are read until a read returns fewer than one frame's bytes. The pixel array has
		// room for 501 frames.
		int numFrames = 501;
		int framesRead = 0;
		int addrIn = 0;
		int addrOut = 0;
		int byte1, byte2, value;
		short[] pixels = new short[nPixels * numFrames];
		byte[] frameBuf = new byte[nBytes];
		int addr = 0;
		String nameOut;
		BufferedImage rawimage;
		int nImage = 1;
		float fQuality = 0.8f;
		int bytesRead = 0;
		// slices
		boolean useProcessedImage = true;
		try {
    		while (true) {
    			rawimage = new BufferedImage(501, 501, BufferedImage.TYPE_USHORT_GRAY);
    	    	WritableRaster raster = rawimage.getRaster();                           
    	    	DataBuffer buffer = raster.getDataBuffer();                             
    	    	short imageBuf[] = ImageTools.getArray16(buffer);
    			addr = 0;
    			bytesRead = fis.read(frameBuf, 0, nBytes);
    			if (bytesRead != nBytes)
    				break;
    			addrIn = 0;
    			for (int n = 0; n < nPixels; n++) {
    				// Each pixel is two bytes with the high byte first, so the bytes 0x01 0x02
    				// give 258.
    				byte2 = (frameBuf[addrIn++] & 0xFF);
    				byte1 = (frameBuf[addrIn++] & 0xFF);
    				value = (short)((byte2 << 8) + byte1);
    				pixels[addrOut++] = (short)value;
    				imageBuf[addr++] = (short)value;
    			}
    			framesRead++;
   				// write each frame as a test image
   				nameOut = "c:/temp/frames/" + framesRead + ".tif";
   				ImageIO.write(rawimage, "tif", new File(nameOut));
				System.out.println("Frames " + framesRead);
    		}
			System.out.println("Done");
        }
        catch (Exception ex) {
        	System.out.println(ex);
        }
		// The volume is scaled by scaleTo12 before it is attached. Image type 5 makes
		// setSopClassUID and setModality treat it as CT.
		RawImage rawImage = new RawImage(501, 501, framesRead, pixels, null);		
		rawImage.scaleTo12();
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageType(5);
		imageInfo.setImageSource(1);
		CImage cimage = new CImage(imageInfo, null);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		cimage.setRawImage(rawImage);
		Person person = new Person();
		person.setLastName("Last");
		person.setFirstName("First");
		
		CPatient cpatient = new CPatient(person, null);
		Template template = new Template();
		template.setDescription("Template");
		CTemplate ctemplate = new CTemplate(template);
		Study study = new Study();
		CStudy cstudy = new CStudy(study, ctemplate);
		try {
			// Slices are written from the last frame down. frameZ is framesRead - frameNum, so
			// frame framesRead - 1 gets z index 1 and frame 0 gets framesRead. File names use
			// frameNum + 1 padded to three digits.
			int frameNum = framesRead - 1;
			while (frameNum >= 0) {
				AttributeList list = new AttributeList();
				StorageMsgOut.makeStorageMsg(cpatient, cdimage, useProcessedImage, frameNum, framesRead - frameNum, cstudy, list, false, null, null);			
				// File meta information has to be added to the list before it is written with the
				// meta header.
				FileMetaInformation.addFileMetaInformation (list,"1.2.840.10008.1.2.1",  "ROMEXIS");		
				String name = Integer.toString(frameNum + 1);
				name = StrTools.addLeadingZeros(name, 3);
				name ="c:/temp/slices/pmct_" + name + ".dcm";
				list.write(name, "1.2.840.10008.1.2.1", true /*useMeta*/, true /*useBufferedStream*/);
				frameNum--;
			}
			frameNum = -1;
			int frameZ = -1;
			AttributeList list = new AttributeList();
			// A frameNum of -1 selects the Enhanced CT class and the multi-frame pixel layout.
			// frameZ -1 is not positive either, so the SOP instance UID gets no frame suffix.
			StorageMsgOut.makeStorageMsg(cpatient, cdimage, useProcessedImage, -1, -1, cstudy, list, false, null, null);					
			FileMetaInformation.addFileMetaInformation (list,"1.2.840.10008.1.2.1",  "ROMEXIS");		
			String name ="c:/temp/pm_mfct.dcm";
			list.write(name, "1.2.840.10008.1.2.1", true /*useMeta*/, true /*useBufferedStream*/);
		} catch (Exception ex) {
			System.out.println(ex);
			System.exit(0);
		}
	}
}
