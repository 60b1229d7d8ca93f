/*
 * Wraps a MaintenanceEntry record together with a display user name and three lists: replaced
 * parts, diagnostic events and reset ErgoSummary records. Each list stays null until an add method
 * or its getter creates it, so the getters never return null. The date and time getters read the
 * record's updated-date and updated-time ints and format them with RxTimeTools, returning an empty
 * string when the value is not positive.
 */
package solmetra.types;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import solmetra.typesg.DiagnosticEvent;
import solmetra.typesg.ErgoSummary;
import solmetra.typesg.MaintenanceEntry;
import solmetra.typesg.ReplacementPart;

public class CMaintenanceEntry implements Serializable
{
	/**
	 * Codes for entry types; no method in this class checks getEntryType against them.
	 */
	public static final int TYPE_SCHEDULED_VISIT = 1;
	public static final int TYPE_SERVICE_VISIT = 2;
	public static final int TYPE_USER_GUIDANCE_VISIT = 3;
	public static final int TYPE_REMOTE_SERVICE = 4;
	public static final int TYPE_REMOTE_GUIDANCE = 5;

	/**
	 * Not null after any constructor, because a null record passed to the list constructor is
	 * replaced by an empty one.
	 */
	MaintenanceEntry	m_MaintenanceEntry;
	/**
	 * The copy constructor does not copy this field, so a copy starts with an empty name.
	 */
	String				m_UserName = "";
	private LinkedList<ReplacementPart>	m_partList = null;
	private LinkedList<DiagnosticEvent>	m_eventList = null;
	private LinkedList<ErgoSummary>		m_resetList = null;

	/**
	 * The record is rebuilt from the source's record, but the three lists are the source's own
	 * instances, created empty on the source if they were null, so an item added through either
	 * entry shows up in both.
	 */
	public CMaintenanceEntry(CMaintenanceEntry cEntry)
	{
		m_MaintenanceEntry = new MaintenanceEntry(cEntry.getMaintenanceEntry());
		m_eventList = cEntry.getDiagnosticEvents();
		m_partList = cEntry.getReplacementParts();
		m_resetList = cEntry.getResetSummaries();
	}

	public CMaintenanceEntry(MaintenanceEntry maintenanceEntry,
			LinkedList<ReplacementPart> partList,
			LinkedList<DiagnosticEvent> eventList,
			LinkedList<ErgoSummary> resetList)
	{
		if (maintenanceEntry == null)
			m_MaintenanceEntry = new MaintenanceEntry();
		else
			m_MaintenanceEntry = maintenanceEntry;

		m_partList = partList;

		m_eventList = eventList;

		m_resetList = resetList;
	}

	/**
	 * All three lists stay null until first added to or read.
	 */
	public CMaintenanceEntry(int deviceID)
	{
		m_MaintenanceEntry = new MaintenanceEntry();
		m_MaintenanceEntry.setDeviceID(deviceID);
	}

	public void setUserName(String userName)
	{
		m_UserName = userName;
	}

	public void setResetSummaries(LinkedList<ErgoSummary> resetList)
	{
		m_resetList = resetList;
	}

	public void setChangedParts(LinkedList<ReplacementPart> partList)
	{
		m_partList = partList;
	}

	public void addChangedPart(ReplacementPart part)
	{
		if (m_partList == null)
			m_partList = new LinkedList<ReplacementPart>();
		m_partList.add(part);
	}

	public void addResetSummary(ErgoSummary es)
	{
		if (m_resetList == null)
			m_resetList = new LinkedList<ErgoSummary>();
		m_resetList.add(es);
	}

	/**
	 * Reports 0 for a null list without creating one, unlike getResetSummaries.
	 */
	public int getResetCount()
	{
		int count = 0;

		if (m_resetList != null)
		{
			count = m_resetList.size();
		}

		return count;
	}

	public void setDiagnosticEventList(LinkedList<DiagnosticEvent> eventList)
	{
		m_eventList = eventList;
	}

	public void addDiagnosticEvent(DiagnosticEvent event)
	{
		if (m_eventList == null)
			m_eventList = new LinkedList<DiagnosticEvent>();
		m_eventList.add(event);
	}

	public int getEntryType()
	{
		return m_MaintenanceEntry.getEntryType();
	}

	public int getEntryDate()
	{
		return m_MaintenanceEntry.getUpdatedDate();
	}

	public int getEntryTime()
	{
		return m_MaintenanceEntry.getUpdatedTime();
	}

	public int getEntryID()
	{
		return m_MaintenanceEntry.getEntryID();
	}

	public int getUserID()
	{
		return m_MaintenanceEntry.getUpdatedBy();
	}

	public int getDeviceID()
	{
		return m_MaintenanceEntry.getDeviceID();
	}

	public double getUsedTime()
	{
		return m_MaintenanceEntry.getUsedTime();
	}

	public String getUsedTimeAsString()
	{
		// The pattern keeps one decimal and no grouping; for example, 12.34 becomes "12.3", and a
		// locale that writes "12,3" is turned into "12.3" by the replace below.
		DecimalFormat df = new DecimalFormat("0.0");

		double val = 0.0;
		if (m_MaintenanceEntry != null)
			val = m_MaintenanceEntry.getUsedTime();

		String strVal = df.format(val);
		// Always '.' as decimal separator
		strVal = strVal.replace(',', '.');

		return strVal;
	}

	public String getEntryTimeAsString()
	{
		String strTime = "";

		if (m_MaintenanceEntry != null)
		{
			int time = m_MaintenanceEntry.getUpdatedTime();
			// A time of zero or less gives an empty string instead of a formatted value.
			if (time > 0)
				strTime = RxTimeTools.formatTime(time);
		}

		return strTime;
	}

	public String getEntryDateAsString()
	{
		String strDate = "";

		if (m_MaintenanceEntry != null)
		{
			int date = m_MaintenanceEntry.getUpdatedDate();
			if (date > 0)
				strDate = RxTimeTools.formatDate(date);
		}

		return strDate;
	}

	public String getDateTime()
	{
		// Two spaces separate date and time, so an entry with neither value returns just those two
		// spaces.
		return getEntryDateAsString() + "  " + getEntryTimeAsString();
	}

	public String getUserName()
	{
		// A null stored by setUserName is replaced by an empty string here.
		if (m_UserName == null)
		{
			m_UserName = "";
		}
		return m_UserName;
	}

	public String getComments()
	{
		String comments = m_MaintenanceEntry.getComments();
		if (comments == null)
			comments = "";
		return comments;
	}

	/**
	 * The returned list is the live one, so callers who change it change this entry.
	 */
	public LinkedList<DiagnosticEvent> getDiagnosticEvents()
	{
		if (m_eventList == null)
			m_eventList = new LinkedList<DiagnosticEvent>();

		return m_eventList;
	}

	public LinkedList<ReplacementPart> getReplacementParts()
	{
		if (m_partList == null)
			m_partList = new LinkedList<ReplacementPart>();

		return m_partList;
	}

	public LinkedList<ErgoSummary> getResetSummaries()
	{
		if (m_resetList == null)
			m_resetList = new LinkedList<ErgoSummary>();

		return m_resetList;
	}

	public MaintenanceEntry getMaintenanceEntry()
	{
		return m_MaintenanceEntry;
	}
}
