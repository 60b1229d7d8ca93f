/*
 * Holds a study's date and time as ints plus accession number and study UID strings in a mutable
 * Serializable record, filled either all at once through the four-argument constructor or field by
 * field through the setters after the no-argument one.
 */
package valroro.types;

import java.io.Serializable;

//******************************************************************************
public class CQRStudyEntry implements Serializable
{
  //****************************************************************************
  private int    m_Date;           
  /**
   * After the no-argument constructor, date and time stay 0 and both strings stay null until they
   * are set.
   */
  private int    m_Time;           
  private String m_AccessionNumber;
  private String m_StudyUID;       

  //****************************************************************************
  public CQRStudyEntry()
  {
  }
  
  //****************************************************************************
  public CQRStudyEntry(int aDate, int aTime, String anAccessionNumber, String aStudyUID)
  {
    // No checking happens here: any int is taken for date and time, and null strings are stored as
    // they are.
    m_Date            = aDate;
    m_Time            = aTime;
    m_AccessionNumber = anAccessionNumber;
    m_StudyUID        = aStudyUID;
  }
  
  //****************************************************************************
  public int    getDate()                    { return m_Date; }
  public void   setDate(int date)            { m_Date = date; }
  public int    getTime()                    { return m_Time; }
  public void   setTime(int time)            { m_Time = time; }
  public String getAccessionNumber()         { return m_AccessionNumber; }
  public void   setAccessionNumber(String v) { m_AccessionNumber = v; }
  public String getStudyUID()                { return m_StudyUID; }
  public void   setStudyUID(String v)        { m_StudyUID = v; }
}
//******************************************************************************
