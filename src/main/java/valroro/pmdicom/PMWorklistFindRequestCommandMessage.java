/*
 * Builds a Modality Worklist C-FIND request: the constructor fixes the SOP class, and
 * getAttributeListBytes turns a worklist entry and a start date into an encoded identifier. Each
 * attribute is put into the list whether or not a value is known; those with usable values become
 * matching keys, and the rest stay empty so the provider fills them in the replies. The scheduled
 * step attributes go into the single item of one sequence.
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
import com.pixelmed.network.CFindRequestCommandMessage;
import com.pixelmed.network.PMIdentifierMessage;

import ralradex.types.RxSettings;

import valroro.types.CWorklistEntry;

import solmetra.typesg.Person;

/**
 * <p>A custom subclass of {@link CFindRequestCommandMessage com.pixelmed.network.CFindRequestCommandMessage} for Modality Worklist C-FIND.</p>
 *
 */
public class PMWorklistFindRequestCommandMessage extends CFindRequestCommandMessage {

	/**
	 * Constructs a C-FIND request for Modality Worklist
	 *
	 *
	 */
	public PMWorklistFindRequestCommandMessage() throws Exception {
		// Passes the fixed SOP class UID to the superclass, which builds the C-FIND command with
		// it.
		super("1.2.840.10008.5.1.4.31");
	}

	/**
	 * Get a byte buffer containing the {@link IdentifierMessage com.pixelmed.network.IdentifierMessage}.
	 *
	 * @param	transferSyntaxUID
	 * @param	startDateFrom
	 * @param	worklistEntry
	 * @return	buffer
	 */
	public byte[] getAttributeListBytes(String transferSyntaxUID, int startDateFrom, CWorklistEntry worklistEntry) throws Exception {
		AttributeList list = new AttributeList();
		{
			AttributeTag t = TagFromName.AccessionNumber;
			Attribute a = new ShortStringAttribute(t);
			String s = worklistEntry.getAccessionNumber();
			// Values of length one or less are not used as keys, leaving the attribute empty.
			if (s != null && s.length() > 1) {
				a.addValue(s);
			}
			list.put(t,a);
		}
		{
			AttributeTag t = TagFromName.ReferringPhysicianName;
			Attribute a = new PersonNameAttribute(t);
			list.put(t,a);
		}
		{
			// With no person the name, ID and birth date all stay empty return keys.
			Person p = worklistEntry.getPerson();
			String patientName = null;
			String patientID = null;
			int patientBirthDate = -1;
			
			if (p != null) {
				patientName = StorageMsgOut.getPersonNameString(p);
				// The form of patient ID passed to getDispID comes from a numbered setting,
				// defaulting to 0.
				int pidUsage = RxSettings.getGN(52, 0);
				patientID = worklistEntry.getCPatient().getDispID(pidUsage);
				patientBirthDate = p.getDateOfBirth();
			}
			{
				AttributeTag t = TagFromName.PatientName;
				Attribute a = new PersonNameAttribute(t);
				if (patientName != null && patientName.length() > 1) {
					a.addValue(patientName);
				}
				list.put(t,a);
			}
			{
				AttributeTag t = TagFromName.PatientID;
				Attribute a = new LongStringAttribute(t);
				// An ID of "0" is treated as no ID.
				if (patientID != null && patientID.length() > 0 && !patientID.equals("0"))  {
					a.addValue(patientID);
				}
				list.put(t,a);
			}
			{
				AttributeTag t = TagFromName.PatientBirthDate;
				Attribute a = new DateAttribute(t);
				// Values of 1000 or less, including the -1 used when there is no person, are left
				// out.
				if (patientBirthDate > 1000) {
					a.addValue(patientBirthDate);
				}
				list.put(t,a);
			}
			{
				AttributeTag t = TagFromName.PatientSex;
				Attribute a = new CodeStringAttribute(t);
				list.put(t,a);
			}
		}
		{
			AttributeTag t = TagFromName.StudyInstanceUID;
			Attribute a = new UniqueIdentifierAttribute(t);
			list.put(t,a);
		}
		{
			AttributeTag t = TagFromName.RequestedProcedureID;
			Attribute a = new ShortStringAttribute(t);
			list.put(t,a);
		}
		{
			AttributeTag t = TagFromName.RequestedProcedureDescription;
			Attribute a = new LongStringAttribute(t);
			list.put(t,a);
		}
		// SequenceAttribute
		{
			// The scheduled step sequence holds exactly one item built in sqaList.
			AttributeTag st = new AttributeTag(0x0040,0x0100);
			SequenceAttribute sq = new SequenceAttribute(st);
			AttributeList sqaList = new AttributeList();
			{
				AttributeTag t = TagFromName.Modality;
				Attribute a = new CodeStringAttribute(t);
				String s = worklistEntry.getModality();
				if (s != null && s.length() > 1) {
					a.addValue(s);
				}
				sqaList.put(t,a);
			}
			{
				AttributeTag t = TagFromName.ScheduledStationAETitle;
				Attribute a = new ApplicationEntityAttribute(t);
				String s = worklistEntry.getScheduledStationAeTitle();
				// Unlike the modality, a one-character AE title is still used as a key.
				if (s != null && s.length() > 0) {
					a.addValue(s);
				}
				sqaList.put(t,a);
			}
			{
				AttributeTag t = TagFromName.ScheduledProcedureStepStartTime;
				Attribute a = new TimeAttribute(t);
				sqaList.put(t,a);
			}
			{
				AttributeTag t = TagFromName.ScheduledProcedureStepStartDate;
				Attribute a = new DateAttribute(t);
				String s = null;
				int dateTo = worklistEntry.getStartDate();
				// Picks a range or a single date: with startDateFrom 5000 and dateTo 6000 the
				// value is "5000-6000"; with dateTo 4000 it is "5000"; with startDateFrom 0 and
				// dateTo 6000 it is "6000"; if both are 1000 or less the attribute stays empty.
				if (startDateFrom > 1000) {	// have valid start date
					if (dateTo > startDateFrom) {
						s = Integer.toString(startDateFrom) + "-" + Integer.toString(dateTo);
					}
					else {
						s = Integer.toString(startDateFrom);
					}
				}
				else {						// no valid start date
					if (dateTo > 1000) {
						s = Integer.toString(dateTo);
					}
				}
				if (s != null) {
					a.addValue(s);
				}
				sqaList.put(t,a);
			}
			{
				AttributeTag t = TagFromName.ScheduledPerformingPhysicianName;
				Attribute a = new PersonNameAttribute(t);
				sqaList.put(t,a);
			}
			sq.addItem(sqaList);
			list.put(st,sq);
		}
		// The list is encoded with the caller's transfer syntax, which must match the one
		// negotiated for the request.
		PMIdentifierMessage id = new PMIdentifierMessage(list,transferSyntaxUID);
		return id.getBytes();
	}
}
