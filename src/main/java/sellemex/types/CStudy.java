/*
 * Links a study record to the template whose images it uses, and searches those template images
 * for a study image by image ID.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.Study;

//studies are assigned by templates
public class CStudy implements Serializable
{

	private Study m_Study;
	private CTemplate m_CTemplate;

	private CStudy()
	{

	}
	public CStudy(Study study, CTemplate ctemplate)
	{
		m_Study=study;
		m_CTemplate=ctemplate;
	}
	public CTemplate getCTemplate()
	{
		return m_CTemplate;
	}
	public int getStudyID()
	{
		int id=0;
		if (m_Study!=null)
			id=m_Study.getStudyID();
		return id;
	}
	public Study getStudy()
	{
		return m_Study;
	}
	public void setStudy(Study study)
	{
		m_Study=study;
	}
	public LinkedList<CTemplateImage> getCTemplateImages()
	{
		// Returns an empty list rather than null when no template is set.
		if (m_CTemplate==null)
			return new LinkedList<CTemplateImage>();
		return m_CTemplate.getCTemplateImages();
	}
	public CStudyImage findImageByID(int imageID)
	{
		if (m_CTemplate==null)
			return null;
		LinkedList<CTemplateImage> ctemplateImages=m_CTemplate.getCTemplateImages();
		if (ctemplateImages==null)
			return null;
		// Walks each template image and its study images in order and returns the first whose
		// image ID matches; returns null when none does.
		for (CTemplateImage ctimage:ctemplateImages)
		{
			LinkedList<CStudyImage> cstudyImages=ctimage.getCStudyImages();
			if (cstudyImages!=null)
			{
				for (CStudyImage csimage:cstudyImages)
				{
					if (csimage.getStudyImage().getImageID()==imageID)
						return csimage;
				}
			}
		}
		return null;
	}
}
