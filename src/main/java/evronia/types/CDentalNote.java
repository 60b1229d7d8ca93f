/*
 * Bundles a dental note, its attributes and its session with approval and recording stamps into
 * one serializable value, whose public fields callers read and write directly.
 */
package evronia.types;

import java.io.Serializable;
import java.util.LinkedList;

import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;

public class CDentalNote implements Serializable 
{
	// member variables
	public DentalNote m_DentalNote;
	/**
	 * This is the caller's own list, not a copy, so changes on either side show in both.
	 */
	public LinkedList<DentalNoteAttr> m_Attributes;
	public DentalSession m_DentalSession;
	public int m_ApprovedDate;
	public int m_ApprovedTime;
	public int m_ApprovedBy;
	public int m_RecordedBy;

	// constructors
	public CDentalNote(DentalSession dentsess,
					DentalNote dentnote,
					LinkedList<DentalNoteAttr> attribs,
					int ApprovedDate,
					int ApprovedTime,
					int ApprovedBy,
					int RecordedBy)
	{
		// Arguments are stored as given, so any field may be null.
		m_DentalSession = dentsess;
		m_DentalNote = dentnote;
		m_Attributes = attribs;
		m_ApprovedDate = ApprovedDate;
		m_ApprovedTime = ApprovedTime;
		m_ApprovedBy = ApprovedBy;
		m_RecordedBy = RecordedBy;
	}
}
