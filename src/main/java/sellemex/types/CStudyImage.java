/*
 * Links a study image record to its image and, optionally, to a decoded version of that image.
 */
package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.StudyImage;

public class CStudyImage implements Serializable
{
	private StudyImage m_StudyImage;
	
	private CImage m_CImage;
	/**
	 * transient, so after deserialization this is null until setCDecodedImage is called again.
	 */
	private transient CDecodedImage m_CDImage;
	
	private CStudyImage()
	{
		
	}
	public CStudyImage(StudyImage studyImage)
	{		
		m_StudyImage=studyImage;
	}
	public void setCImage(CImage cimage)
	{
		m_CImage=cimage;
	}
	public void setCDecodedImage(CDecodedImage cdimage)
	{
		// Also replaces m_CImage with the decoded image's own image and registers this object back
		// on the decoded image.
		m_CImage=cdimage.getCImage();
		m_CDImage=cdimage;
		
		cdimage.setIsInStudy(this);
	}
	public StudyImage getStudyImage()
	{
		return m_StudyImage;
	}
	public void setStudyImage(StudyImage studyImage)
	{
		m_StudyImage=studyImage;
	}
	public CDecodedImage getCDecodedImage()
	{
		return m_CDImage;
	}
}
