/*
 * Static helpers for the DICOM side of the program. They load a scaled thumbnail from a DICOM
 * file, read per-AE forced SOP class and modality settings, encode DIMSE command sets for N-CREATE
 * and N-SET requests and for responses, and copy workstation and worklist attributes into images.
 * The three command builders fill a PixelMed AttributeList with a zero group-length placeholder
 * and hand it to getCommandMessageBytes, which encodes the list and patches the real group length
 * into the bytes. getImageThumb reads the header first to decide whether to skip the file, then
 * loads the full image and relies on updateThumbnail to size it.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.PMRequestCommandMessage;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import ralradex.tools.FileTools;
import ralradex.types.CLocalSettings;

import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.RawImage;

/**
 * DICOM helper tools.
 * 
 *
 */
public final class PMDcmTools {
   
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private PMDcmTools () {
        // Static class
    }
    
    
    //
    // Loads a thumbnail from a DICOM file; returns null for CT images unless read3DThumbs is set
    //
    
    public static CDecodedImage getImageThumb(String filename, boolean read3DThumbs) {
    
        File file = new File(filename);
        DcmImage dcmImage = new DcmImage();
    
        try {
        
            FileInputStream fis        = new FileInputStream(file);
            BufferedInputStream bis    = new BufferedInputStream(fis);
            com.pixelmed.dicom.DicomInputStream i = new DicomInputStream(bis);
            AttributeList al = new AttributeList();
            
            // Reading stops at the pixel data tag, so only the header is parsed for the skip test
            // below; the full file is loaded later by DcmImage.
            al.read(i, TagFromName.PixelData);
            i.close();
            
            // Missing attributes come back as empty strings, so the tests below need no null
            // checks.
            String mediaSOPClassUID = Attribute.getSingleStringValueOrEmptyString(al, TagFromName.MediaStorageSOPClassUID);
            String modality         = Attribute.getSingleStringValueOrEmptyString(al, TagFromName.Modality);
        
            if (!read3DThumbs) {
            
                // A file is skipped if it has no media storage SOP class and its modality is CT in
                // any letter case, or if its SOP class equals the fixed UID given here; skipped
                // files yield null, as do errors.
                if (   (  mediaSOPClassUID.isEmpty()
                       && modality.equalsIgnoreCase("CT"))
                    || mediaSOPClassUID.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.2.1"))

                    return null;
            }
        
            // The file is opened again, now including pixel data, and the decoded result is taken
            // from the same DcmImage.
            dcmImage.loadFile(file);
            final CDecodedImage cdimage = dcmImage.getCDImage();
        
            // Use RawImage (without image processing)
            RawImage rawImage = cdimage.getCImage().getRawImage();
            BufferedImage bimage;
            
            if (rawImage != null) {
            
                // Picks the middle frame by integer division: 5 frames give 3, 4 give 2, 1 gives
                // 1.
                final int nFrame = (rawImage.getNumFrames() + 1) / 2; 
                bimage = rawImage.getFrameAsBufferedImage(nFrame, 16);
                // The chosen frame becomes the image that updateThumbnail will scale.
                cdimage.setImage(bimage);
            }
            
            else if (cdimage.getCImage().getArrImage() == null) {
                
                // With neither raw frames nor a decoded array, the whole file's bytes are stored
                // as the image array.
                byte[] arrImage = FileTools.readAsBytes(file);
                cdimage.getCImage().setImageArr(arrImage);
            }
            
            // Must run after the image is set above, since updateThumbnail scales whatever
            // getDisplayImage returns.
            PMDcmTools.updateThumbnail(cdimage);
            // The display image becomes the thumbnail. If the image already fits, the thumbnail
            // is the display image itself.
            cdimage.setImage(cdimage.getImageThumbnail());
            
            return cdimage;
        
        } catch (Throwable t) {
            
            // Any failure, including I/O and decoding errors, is printed and turned into a null
            // result, the same value used for skipped files.
            t.printStackTrace();
            return null;
        }
    }
    
    
    //
    //
    //
    
    private static boolean updateThumbnail(final CDecodedImage cdimage) {
        
        CImage cimage = cdimage.getCImage();
        
        boolean readOnly = false;
        BufferedImage image = cdimage.getDisplayImage(readOnly);
        
        // Safety
        if (image == null) return true;
        
        // Scale is the smaller ratio so both sides fit: with a max size of 128 and a 512x256
        // image, scaleX 0.25 and scaleY 0.5 give 0.25, a 128x64 thumbnail.
        double maxSize = cimage.getMaxThumbnailSize();
        double scaleX    = maxSize / (double) image.getWidth();
        double scaleY    = maxSize / (double) image.getHeight();
        double scale = Math.min(scaleX, scaleY);
        
        // No need to create a thumbnail if display image is smaller than thumbnail size
        if (scale > 1) {
            // Only a scale strictly above 1 reuses the image; an image exactly at the limit still
            // goes through scaleImage with factor 1.
            cdimage.setImageThumbnail(image);
            return true;
        }

        // Here scale is at most 1, so the image is only shrunk or kept at its size.
        BufferedImage thumbnailImage = ImageTools.scaleImage(image, scale, 2);
        cdimage.setImageThumbnail(thumbnailImage);

        // Always true, even when no display image exists, so the result cannot show whether a
        // thumbnail was set.
        return true;
    }
    

    //
    // DICOM services
    //

    /**
     * Gets forced SOP classes from AE if check box is enabled.
     * 
     */
    public static String[] getForcedSOPClassesForAE(CDicomAe cae) {
        
        // Returns null both for a null AE and when forcing is off, so the two cases look the same
        // to the caller.
        if (cae == null) return null;
        
        String[] forcedSOPClasses = null;

        //
        // Check for a forced SOP class for this AE.
        //
        int useForcedSOPClasses = cae.getIntAttrib(CDicomAe.ATS_FORCE_SOP_CLASS);
        
        // Use forced SOP classes if checked
        if (useForcedSOPClasses == 1) {
            
            // The array is positional: indexes 0 to 5 follow the order of the six constants below,
            // and each entry holds whatever getStringAttrib returns.
            forcedSOPClasses = new String[6];
            forcedSOPClasses[0] = cae.getStringAttrib(CDicomAe.ATS_SOP_CLASS_PAN);
            forcedSOPClasses[1] = cae.getStringAttrib(CDicomAe.ATS_SOP_CLASS_CEPH);
            forcedSOPClasses[2] = cae.getStringAttrib(CDicomAe.ATS_SOP_CLASS_INTRA);
            forcedSOPClasses[3] = cae.getStringAttrib(CDicomAe.ATS_SOP_CLASS_PHOTO);
            forcedSOPClasses[4] = cae.getStringAttrib(CDicomAe.ATS_SOP_CLASS_CBVT);
            forcedSOPClasses[5] = cae.getStringAttrib(CDicomAe.ATS_SOP_CLASS_CBVT_SS);
        }
        
        return forcedSOPClasses;
    }


    /**
     * Gets forced modalities from AE if check box is enabled.
     * 
     */
    public static String[] getForcedModalitiesForAE(CDicomAe cae) {
        
        if (cae == null) return null;
        
        String[] forcedModalities = null;

        //
        // Check for a forced modality for this AE.
        //
        int useForcedModalities = cae.getIntAttrib(CDicomAe.ATS_FORCE_MODALITY);
        
        // Use forced modalities if checked
        if (useForcedModalities == 1) {
            
            // Same positional layout as the SOP class array, one entry per modality constant.
            forcedModalities = new String[6];
            forcedModalities [0] = cae.getStringAttrib(CDicomAe.ATS_MODALITY_PAN);
            forcedModalities [1] = cae.getStringAttrib(CDicomAe.ATS_MODALITY_CEPH);
            forcedModalities [2] = cae.getStringAttrib(CDicomAe.ATS_MODALITY_INTRA);
            forcedModalities [3] = cae.getStringAttrib(CDicomAe.ATS_MODALITY_PHOTO);
            forcedModalities [4] = cae.getStringAttrib(CDicomAe.ATS_MODALITY_CBVT);
            forcedModalities [5] = cae.getStringAttrib(CDicomAe.ATS_MODALITY_CBVT_SS);
        }
        
        return forcedModalities;
    }    
    
    
    /**
     * Builds only the command set; any data set for the request is encoded separately, and
     * dataSetType has to say whether one follows.
     */
    public static byte[] getNCreateRqCommandMessageBytes(
        final String  affectedSOPClassUID,
        final String  affectedSOPInstanceUID,
              int     dataSetType
    ) throws Throwable {
    
        // Takes the next ID from PixelMed's request message counter.
        int messageID = PMRequestCommandMessage.getNextAvailableMessageID();
        // 320 is 0x0140, the DIMSE N-CREATE-RQ command field.
        int commandField = 320;
        AttributeList list = new AttributeList();
 
        {   AttributeTag t = new AttributeTag(0x0000,0x0000);
            Attribute a = new UnsignedLongAttribute(t);
            a.addValue(0);  // we don't know how long it will be yet, we will set it later
            list.put(t,a);
        }
        {   AttributeTag t = TagFromName.AffectedSOPClassUID;
            Attribute a = new UniqueIdentifierAttribute(t);
            a.addValue(affectedSOPClassUID);
            list.put(t,a);
        }
        
        // The affected SOP instance UID is optional; when null the element is left out and, per
        // DICOM, the receiving side assigns the UID.
        if ((affectedSOPInstanceUID)!=null) {
            AttributeTag t = TagFromName.AffectedSOPInstanceUID;
            Attribute a = new UniqueIdentifierAttribute(t);
            a.addValue(affectedSOPInstanceUID);
            list.put(t,a);
        }
        {   AttributeTag t = TagFromName.CommandField;
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(commandField);
            list.put(t,a);
        }
        {   AttributeTag t = TagFromName.MessageID;
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(messageID);
            list.put(t,a);
        }
        {   AttributeTag t = TagFromName.CommandDataSetType;
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(dataSetType);
            list.put(t,a);
        }
        
        return getCommandMessageBytes(list);
    }
    

    //
    //
    //
    public static byte[] getNSetRqCommandMessageBytes(
        final String requestedSOPClassUID,
        final String requestedSOPInstanceUID,
              int    dataSetType
    ) throws Exception {
    
        int messageID = PMRequestCommandMessage.getNextAvailableMessageID();
        // 288 is 0x0120, the DIMSE N-SET-RQ command field.
        int commandField = 288;
        AttributeList list = new AttributeList();
 
        {   AttributeTag t = new AttributeTag(0x0000,0x0000);
            Attribute a = new UnsignedLongAttribute(t);
            a.addValue(0);  // we don't know how long it will be yet, we will set it later
            list.put(t,a);
        }
        {   AttributeTag t = TagFromName.RequestedSOPClassUID;
            Attribute a = new UniqueIdentifierAttribute(t);
            a.addValue(requestedSOPClassUID);
            list.put(t,a);
        }
        
        {   AttributeTag t = TagFromName.RequestedSOPInstanceUID;
            // Unlike the N-CREATE builder, the instance UID is always added, since N-SET addresses
            // an existing instance.
            Attribute a = new UniqueIdentifierAttribute(t);
            a.addValue(requestedSOPInstanceUID);
            list.put(t,a);
        }
        {   AttributeTag t = TagFromName.CommandField;
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(commandField);
            list.put(t,a);
        }
        {   AttributeTag t = TagFromName.MessageID;
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(messageID);
            list.put(t,a);
        }
        {   AttributeTag t = TagFromName.CommandDataSetType;
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(dataSetType);
            list.put(t,a);
        }
        
        return getCommandMessageBytes(list);
    }
    

    //
    //
    //
    public static byte[] getResponseCommandMessageBytes(
            final int    commandField,
            final int    messageID,
            final String affectedSOPClassUID,
            final String affectedSOPInstanceUID,
                  int    dataSetType,
                  int    status,
                  int    eventTypeId
    ) throws Throwable {
            // Serves any response type: the caller supplies the command field, and messageID is
            // written as MessageIDBeingRespondedTo.
            AttributeList list = new AttributeList();
 
        {   AttributeTag t = new AttributeTag(0x0000,0x0000);
            Attribute a = new UnsignedLongAttribute(t);
            a.addValue(0);  // we don't know how long it will be yet, we will set it later
            list.put(t,a);
        }
        
        // Either UID may be null, in which case its element is omitted.
        if (affectedSOPClassUID != null) {
        
            {   AttributeTag t = TagFromName.AffectedSOPClassUID;
                Attribute a = new UniqueIdentifierAttribute(t);
                a.addValue(affectedSOPClassUID);
                list.put(t,a);
            }
        }
        
        if (affectedSOPInstanceUID != null) {
            
            {   AttributeTag t = TagFromName.AffectedSOPInstanceUID;
                Attribute a = new UniqueIdentifierAttribute(t);
                a.addValue(affectedSOPInstanceUID);
                list.put(t,a);
            }
        }
        
        {   AttributeTag t = TagFromName.CommandField;
           Attribute a = new UnsignedShortAttribute(t);
           a.addValue(commandField);
           list.put(t,a);
        }
        {   AttributeTag t = TagFromName.MessageIDBeingRespondedTo;
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(messageID);
            list.put(t,a);
        }
        {   AttributeTag t = TagFromName.CommandDataSetType;
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(dataSetType);
            list.put(t,a);
        }

        {   AttributeTag t = TagFromName.Status;
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(status);
            list.put(t,a);
        }
        {   AttributeTag t = new AttributeTag(0x0000,0x1002);
            Attribute a = new UnsignedShortAttribute(t);
            a.addValue(eventTypeId);
            list.put(t,a);
        }
        return getCommandMessageBytes(list);
    }
    

    //
    //
    //
    public static byte[] getCommandMessageBytes(AttributeList list) throws Exception {
        
        // Encodes into memory; the returned array holds the whole encoded command set with a
        // correct group length.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Transfer syntax 1.2.840.10008.1.2 is implicit VR little endian, which DICOM requires for
        // command sets; the byte patch below depends on this layout.
        DicomOutputStream dout = new DicomOutputStream(bout,null,"1.2.840.10008.1.2");
        // AttributeList keeps elements in tag order, so the (0000,0000) group length is written
        // first whatever order the builders inserted it in.
        list.write(dout);
        byte bytes[] = bout.toByteArray();
        setGroupLengthToCmdMsg(bytes);
        return bytes;
    }

 
    
    // PixelMed automatically creates group length value as 0x00000000. It should
    // be the length of group in bytes (32 bit).
    private static void setGroupLengthToCmdMsg(byte[] bytes) {
        
        // In implicit VR the first element is 4 bytes of tag, 4 of length and 4 of value, so its
        // value sits at bytes 8 to 11 and counts everything after it; an 80-byte command gives 68,
        // written low byte first as 0x44 0x00 0x00 0x00.
        int groupLength = bytes.length - 12; // 12 = tag, length and value of the group length element
        bytes[8]  = (byte)  groupLength;
        bytes[9]  = (byte) (groupLength >>  8);
        bytes[10] = (byte) (groupLength >> 16);
        bytes[11] = (byte) (groupLength >> 24);
    }

    
    /** Adds workstation information from configurator */
    public static void addWorkstationInfo(CImage image) {

        String val = null;
       
        // Each value replaces the image attribute only when non-null; a null setting leaves the
        // existing value in place.
        val = CLocalSettings.getDefaultInstitutionName();
        if (val != null) image.replaceAttribute(CImage.AT_DICOM_INSTITUTION_NAME, val);

        val = CLocalSettings.getDefaultDepartmentName();
        if (val != null) image.replaceAttribute(CImage.AT_DICOM_DEPARTMENT_NAME, val);

        val = CLocalSettings.getDefaultStationName();
        if (val != null) image.replaceAttribute(CImage.AT_DICOM_STATION_NAME, val);
    }
    
    
    /** Adds information from worklist to output file */
    public static void addWorklistInfo(CImage image, CWorklistEntry worklistEntry) {

        // worklistEntry must be non-null since it is read without a check; each null field leaves
        // the image's own value unchanged.
        if (worklistEntry.getStudyInstanceUID() != null)
            image.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, worklistEntry.getStudyInstanceUID());
        
        if (worklistEntry.getAccessionNumber() != null)
            image.replaceAttribute(CImage.AT_ACCESSION_NUMBER, worklistEntry.getAccessionNumber());
        
        if (worklistEntry.getReferringPhysiciansName() != null)
            image.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, worklistEntry.getReferringPhysiciansName());
        
        if (worklistEntry.getPerformingPhysiciansName() != null)
            image.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, worklistEntry.getPerformingPhysiciansName());
        
        if (worklistEntry.getRequestingPhysiciansName() != null)
            image.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, worklistEntry.getRequestingPhysiciansName());
        
        if (worklistEntry.getRequestedProcedureDescription() != null)
            image.replaceAttribute(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION, worklistEntry.getRequestedProcedureDescription());
        
        if (worklistEntry.getStudyDescription() != null)
            image.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, worklistEntry.getStudyDescription());
        
        if (worklistEntry.getProviderID() != null)
            image.replaceAttribute(CImage.AT_PROVIDER_ID, worklistEntry.getProviderID());
        
        if (worklistEntry.getScannerID() != null)
            image.replaceAttribute(CImage.AT_SCANNER_ID, worklistEntry.getScannerID());
        
        if (worklistEntry.getClinicID() != null)
            image.replaceAttribute(CImage.AT_CLINIC_ID, worklistEntry.getClinicID());
    }
    
    
    /** Copies information from source DICOM image to target DICOM image */
    public static void copyWorklistInfo(CImage source, CImage dest) {

        // Copies the same ten attributes that addWorklistInfo sets, and likewise skips any that
        // are null in the source so dest keeps its value.
        if (source.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID) != null)
            dest.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, source.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));
        
        if (source.getStringAttrib(CImage.AT_ACCESSION_NUMBER) != null)
            dest.replaceAttribute(CImage.AT_ACCESSION_NUMBER, source.getStringAttrib(CImage.AT_ACCESSION_NUMBER));

        if (source.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN) != null)
            dest.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, source.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN));
        
        if (source.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN) != null)
            dest.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, source.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN));
        
        if (source.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN) != null)
            dest.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, source.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN));
        
        if (source.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION) != null)
            dest.replaceAttribute(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION, source.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION));
     
        if (source.getStringAttrib(CImage.AT_STUDY_DESCRIPTION) != null)
            dest.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, source.getStringAttrib(CImage.AT_STUDY_DESCRIPTION));

        if (source.getStringAttrib(CImage.AT_PROVIDER_ID) != null)
            dest.replaceAttribute(CImage.AT_PROVIDER_ID, source.getStringAttrib(CImage.AT_PROVIDER_ID));
        
        if (source.getStringAttrib(CImage.AT_SCANNER_ID) != null)
            dest.replaceAttribute(CImage.AT_SCANNER_ID, source.getStringAttrib(CImage.AT_SCANNER_ID));
        
        if (source.getStringAttrib(CImage.AT_CLINIC_ID) != null)
            dest.replaceAttribute(CImage.AT_CLINIC_ID, source.getStringAttrib(CImage.AT_CLINIC_ID));
    }
    
}
