/*
 * Serializable record of image metadata: capture and update timestamps as strings, update author,
 * date and time as ints, thumbnail and read-only flags, findings text and an image ID. Each
 * accessor touches only its own field, so the string timestamps and the int date and time fields
 * are never kept in step here.
 */
package sellemex.tools;

import java.io.Serializable;

public class CImagePOJO implements Serializable {
	
	private String m_ImageDateTime;
	private String m_UpdatedDateTime;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	private boolean m_IsThumbnail;
	private boolean m_IsReadOnly;
	private String m_radiologicalFindings;
	/**
	 * Defaults to 0 until setImageID is called; the String fields default to null.
	 */
	private int m_ImageID;

	public void setImageDateTime( String date){
		m_ImageDateTime = date;
	}

	public String getImageDateTime(){
		return m_ImageDateTime;
	}

	public void setUpdatedDateTime( String date){
		m_UpdatedDateTime = date;
	}

	public String getUpdatedDateTime(){
		return m_UpdatedDateTime;
	}

	public void setUpdatedBy( int id){
		m_UpdatedBy = id;
	}

	public int getUpdatedBy(){
		return m_UpdatedBy;
	}

	public void setUpdatedDate(int id){
		m_UpdatedDate = id;
	}

	public int getUpdatedDate(){
		return m_UpdatedDate;
	}

	public void setUpdatedTime(int id){
		m_UpdatedTime = id;
	}

	public int getUpdatedTime(){
		return m_UpdatedTime;
	}

	public void setIsThumbnail ( boolean isTrue){
		m_IsThumbnail = isTrue;
	}

	public boolean getIsThumbnail (){
		return m_IsThumbnail;
	}

	public void setIsReadOnly ( boolean isTrue){
		m_IsReadOnly = isTrue;
	}

	public boolean getIsReadOnly (){
		return m_IsReadOnly;
	}

	public void setRadiologicalFindings ( String findings){
		m_radiologicalFindings = findings;
	}

	public String getRadiologicalFindings(){
		return m_radiologicalFindings;
	}

	public void setImageID( int id){
		m_ImageID = id;
	}

	public int getImageID(){
		return m_ImageID;
	}

}
