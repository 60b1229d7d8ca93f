/*
 * Carries the header data read from one DICOM file: its name and path, the image date and time as
 * ints, and the patient found in it. The string getters format the ints through RxTimeTools for
 * table cells. No equals or hashCode is defined, so instances act as identity keys.
 */
package telravex.dicom;

import ralradex.tools.RxTimeTools;

import solmetra.types.CPatient;

public class DcmFileInfo
{
	private String m_filename;
	private int m_date;
	private int m_time;
	private CPatient m_cpatient;
	private String m_filePath;

	public DcmFileInfo(String filename, String filePath, int date, int time, CPatient cpatient)
	{
		m_filename = filename;
		m_filePath = filePath;
		m_date = date;
		m_time = time;
		m_cpatient = cpatient;
	}

	public String getFileName()
	{
		return m_filename;
	}

	public int getDate()
	{
		return m_date;
	}

	public String getDateAsString()
	{
		return RxTimeTools.formatDate(this.m_date);
	}

	public int getTime()
	{
		return m_time;
	}

	public String getTimeAsString()
	{
		return RxTimeTools.formatTime(this.m_time);
	}

	public CPatient getCPatient()
	{
		return m_cpatient;
	}

	public String getFilePath()
	{
		return m_filePath;
	}
	public void setFilePath(String m_filePath)
	{
		this.m_filePath = m_filePath;
	}
	
	public String getPatientName()
	{
		// Without a patient the name is an empty string rather than null, so table cells never
		// show null.
		String s="";
		if(m_cpatient!=null)
		{
			s=m_cpatient.getFirstName()+" "+m_cpatient.getLastName();
		}
		return s;
	}
}
