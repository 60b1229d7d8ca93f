/*
 * Encodes a Modality Performed Procedure Step data set as bytes in the given transfer syntax.
 * Command 320 builds the full opening data set from the worklist entry, the study and the
 * performed step, with empty placeholders for values not yet known. Any other command builds the
 * closing update: end date and time, an optional discontinuation reason, and the performed series
 * with its image references. Both forms end with the step status. Every value passes through put,
 * so a missing value still yields the attribute, just with no value.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.ApplicationEntityAttribute;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.network.PMIdentifierMessage;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import solmetra.typesg.Person;

import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;

/**
 * Builds the data set of a Modality Performed Procedure Step message (PS3.4 F.7.2): the
 * N-CREATE form (command 320) carries the scheduled step, the patient and the started step; the
 * N-SET form (command 288) carries the final status, the end time and the performed series.
 */
public final class MppsMsg {

    private MppsMsg() {
        // Static class
    }

    /**
     * pps must be non-null in both forms because it is read unconditionally. worklistEntry, cstudy
     * and cseries may be null, in which case their attributes are left empty or taken from another
     * source. cae is used only to choose SOP classes for the image references.
     */
    public static byte[] getAttributeListBytes(String transferSyntaxUID, int command, CWorklistEntry worklistEntry,
            CStudy cstudy, PerformedProcedureStep pps, CDicomAe cae, CSeries cseries) throws Exception {
        AttributeList list = new AttributeList();
        if (command == 320) {
            AttributeList item = new AttributeList();
            // The study UID comes from the worklist entry first and falls back to the local study
            // when there is no entry or the entry has no UID. With neither, the attribute goes out
            // empty.
            String studyInstanceUID = worklistEntry != null ? worklistEntry.getStudyInstanceUID() : null;
            if (studyInstanceUID == null && cstudy != null) {
                studyInstanceUID = cstudy.getStudy().getStudyInstanceUID();
            }
            put(item, new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID), studyInstanceUID);
            // Empty sequences here and below are added so the attribute is present even though it
            // carries no items.
            item.put(new SequenceAttribute(TagFromName.ReferencedStudySequence));
            if (worklistEntry != null) {
                put(item, new ShortStringAttribute(TagFromName.AccessionNumber), worklistEntry.getAccessionNumber());
                put(item, new ShortStringAttribute(TagFromName.RequestedProcedureID), worklistEntry.getRequestedProcedureID());
                put(item, new LongStringAttribute(TagFromName.RequestedProcedureDescription), worklistEntry.getRequestedProcedureDescription());
                put(item, new ShortStringAttribute(new AttributeTag(0x0040, 0x0009)), worklistEntry.getScheduledProcedureStepID());
                put(item, new LongStringAttribute(TagFromName.ScheduledProcedureStepDescription), worklistEntry.getScheduledProcedureStepDescription());
            } else {
                put(item, new ShortStringAttribute(TagFromName.AccessionNumber), null);
                put(item, new ShortStringAttribute(TagFromName.RequestedProcedureID), null);
                put(item, new LongStringAttribute(TagFromName.RequestedProcedureDescription), null);
                put(item, new ShortStringAttribute(new AttributeTag(0x0040, 0x0009)), null);
                put(item, new LongStringAttribute(TagFromName.ScheduledProcedureStepDescription), null);
            }
            item.put(new SequenceAttribute(new AttributeTag(0x0040, 0x0008)));    // Scheduled Protocol Code
            // The single item built above is wrapped in this sequence at the top level of the data
            // set.
            SequenceAttribute scheduledStep = new SequenceAttribute(new AttributeTag(0x0040, 0x0270));
            scheduledStep.addItem(item);
            list.put(scheduledStep);

            // Patient data comes only from the worklist entry; without an entry, all four patient
            // attributes go out empty.
            Person person = worklistEntry != null ? worklistEntry.getPerson() : null;
            put(list, new PersonNameAttribute(TagFromName.PatientName), person != null ? StorageMsgOut.getPersonNameString(person) : null);
            put(list, new LongStringAttribute(TagFromName.PatientID), person != null ? person.getExternalID() : null);
            put(list, new DateAttribute(TagFromName.PatientBirthDate),
                    person != null && person.getDateOfBirth() > 0 ? Integer.toString(person.getDateOfBirth()) : null);
            put(list, new CodeStringAttribute(TagFromName.PatientSex), person != null ? person.getGender() : null);
            list.put(new SequenceAttribute(TagFromName.ReferencedPatientSequence));

            put(list, new ShortStringAttribute(TagFromName.PerformedProcedureStepID), pps.getStepID());
            put(list, new ApplicationEntityAttribute(new AttributeTag(0x0040, 0x0241)), pps.getPerformedStationAeTitle());
            put(list, new ShortStringAttribute(new AttributeTag(0x0040, 0x0242)), pps.getPerformedStationName());
            put(list, new ShortStringAttribute(TagFromName.PerformedLocation), pps.getPerformedLocation());
            // date() turns a start date of 0 into an empty value. The start time is always
            // formatted, so a time of 0 goes out as "000000".
            put(list, new DateAttribute(TagFromName.PerformedProcedureStepStartDate), date(pps.getStartDate()));
            put(list, new TimeAttribute(TagFromName.PerformedProcedureStepStartTime), time(pps.getStartTime()));
            put(list, new LongStringAttribute(TagFromName.PerformedProcedureStepDescription), pps.getStepDescription());
            put(list, new LongStringAttribute(new AttributeTag(0x0040, 0x0255)), pps.getTypeDescription());
            list.put(new SequenceAttribute(TagFromName.ProcedureCodeSequence));
            // End date and time are created empty here; the other command form fills them.
            put(list, new DateAttribute(new AttributeTag(0x0040, 0x0250)), null);
            put(list, new TimeAttribute(new AttributeTag(0x0040, 0x0251)), null);
            // Modality prefers the worklist entry and falls back to the series.
            String modality = worklistEntry != null ? worklistEntry.getModality() : null;
            if (modality == null && cseries != null) {
                modality = cseries.getSeries().getModality();
            }
            put(list, new CodeStringAttribute(TagFromName.Modality), modality);
            // The study ID is the local numeric ID written as text.
            put(list, new ShortStringAttribute(TagFromName.StudyID), cstudy != null ? Integer.toString(cstudy.getStudyID()) : null);
            list.put(new SequenceAttribute(TagFromName.PerformedProtocolCodeSequence));
            list.put(new SequenceAttribute(new AttributeTag(0x0040, 0x0340)));    // Performed Series, filled by the N-SET
        } else {
            // The end date follows the same rule as the start date: 0 gives an empty value.
            put(list, new DateAttribute(new AttributeTag(0x0040, 0x0250)), date(pps.getEndDate()));
            put(list, new TimeAttribute(new AttributeTag(0x0040, 0x0251)), time(pps.getEndTime()));
            // The reason sequence is added only when a reason exists, with its code value paired
            // with the "DCM" coding scheme.
            if (pps.getDiscontinuationReason() != null) {
                AttributeList reason = new AttributeList();
                put(reason, new ShortStringAttribute(TagFromName.CodeValue), pps.getDiscontinuationReason());
                put(reason, new ShortStringAttribute(TagFromName.CodingSchemeDesignator), "DCM");
                SequenceAttribute reasons = new SequenceAttribute(new AttributeTag(0x0040, 0x0281));
                reasons.addItem(reason);
                list.put(reasons);
            }
            SequenceAttribute performedSeries = new SequenceAttribute(new AttributeTag(0x0040, 0x0340));
            // With no series, the performed series sequence is still sent but holds no items.
            if (cseries != null) {
                AttributeList seriesItem = new AttributeList();
                put(seriesItem, new PersonNameAttribute(TagFromName.PerformingPhysicianName),
                        worklistEntry != null ? worklistEntry.getPerformingPhysiciansName() : null);
                put(seriesItem, new LongStringAttribute(TagFromName.ProtocolName), pps.getStepDescription());
                put(seriesItem, new PersonNameAttribute(TagFromName.OperatorsName), null);
                put(seriesItem, new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID), cseries.getSeries().getSeriesInstanceUID());
                put(seriesItem, new LongStringAttribute(TagFromName.SeriesDescription), cseries.getSeries().getSeriesDescription());
                put(seriesItem, new ApplicationEntityAttribute(TagFromName.RetrieveAETitle), null);
                SequenceAttribute images = new SequenceAttribute(TagFromName.ReferencedImageSequence);
                if (cseries.getImageList() != null) {
                    for (CDecodedImage cdimage : cseries.getImageList()) {
                        // -1 marks an image with no raw image loaded. It is passed unchanged as
                        // the frame count to the StorageMsgOut helpers that choose both UIDs.
                        int numFrames = cdimage.getRawImage() != null ? cdimage.getRawImage().getNumFrames() : -1;
                        AttributeList imageItem = new AttributeList();
                        // The SOP class can be overridden by the forced SOP classes configured for
                        // cae.
                        put(imageItem, new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID),
                                StorageMsgOut.setSopClassUID(cdimage.getCImage(), numFrames, PMDcmTools.getForcedSOPClassesForAE(cae), null));
                        put(imageItem, new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID),
                                StorageMsgOut.setSopInstanceUID(cdimage.getCImage(), numFrames, null));
                        images.addItem(imageItem);
                    }
                }
                seriesItem.put(images);
                // Added empty, so the series item carries this sequence even with no non-image
                // references.
                seriesItem.put(new SequenceAttribute(new AttributeTag(0x0040, 0x0220)));    // Referenced Non-Image Composite SOP Instance
                performedSeries.addItem(seriesItem);
            }
            list.put(performedSeries);
        }
        // The step status is written for both command forms.
        put(list, new CodeStringAttribute(new AttributeTag(0x0040, 0x0252)), pps.getStepStatus());

        // The assembled list is encoded in transferSyntaxUID and returned as raw bytes.
        PMIdentifierMessage id = new PMIdentifierMessage(list, transferSyntaxUID);
        return id.getBytes();
    }

    /** Puts the attribute with the value, or empty (a type 2 attribute) when there is none. */
    private static void put(AttributeList list, Attribute a, String value) throws Exception {
        // Null and the empty string are handled alike: the attribute is still added, but with no
        // value.
        if (value != null && value.length() > 0) {
            a.addValue(value);
        }
        list.put(a);
    }

    /** A yyyymmdd date int as a DICOM date; 0 is no date. */
    private static String date(int date) {
        // date(0) gives null, which put turns into an empty attribute; any positive value is
        // written as its decimal digits unchanged.
        return date > 0 ? Integer.toString(date) : null;
    }

    /** An HHmmss time int as a DICOM time. */
    private static String time(int time) {
        // Left-pads with zeros to six digits: time(93005) gives "093005" and time(5) gives
        // "000005".
        return String.format("%06d", time);
    }
}
