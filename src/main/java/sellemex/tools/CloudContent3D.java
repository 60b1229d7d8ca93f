/*
 * Holds 3D image content on top of CImageContent: a table mapping each Annotation to its vertex
 * list, a patient, one ImageInfo and four string-keyed tables. The constructor fills every field
 * with an empty table or a new object. getImageAttribs and getPatient zero identifiers on the
 * stored objects before returning them, so later reads see the zeroed values too.
 */
package sellemex.tools;

import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.typesg.Person;

/**
 * Data objects for the web offered format of 3D image content.
 *
 */

public class CloudContent3D extends CImageContent
{
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> m_Annotations;
	
	private Person m_Patient;
	
	private ImageInfo m_ImageInfo;

	private Hashtable<String,Integer> m_separateSMs;
	 
	private Hashtable<String, String> m_separateSMsAttachments;
	
	private Hashtable<String,Integer> m_relatedSurfaceModels;
	
	private Hashtable<String, String> cadcamCaseFiles;

	public CloudContent3D()
	{
		m_Annotations = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
		
		m_Patient = new Person();	//From resources lib
		
		m_ImageInfo = new ImageInfo();	//Created, later set
		
		m_separateSMs = new Hashtable<String, Integer>();
		
		m_separateSMsAttachments = new Hashtable<String, String>();
		
		m_relatedSurfaceModels = new Hashtable<String, Integer>();
		
		cadcamCaseFiles = new Hashtable<String, String>();
	}
	
	//=== Various get / set methods	
	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations()
	{
		return m_Annotations;
	}

	public void setAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations)
	{
		// A null table is ignored and the current one kept, so this setter never leaves
		// getAnnotations returning null.
		if(annotations != null) m_Annotations = annotations;
	}

	@Override
	public void setImageAttribs(LinkedList<ImageAttrib> attribs)
	{
		m_ImageAttribs = attribs;
	}

	//Returns image attrib entries with ID's set to 0
	@Override
	public LinkedList<ImageAttrib> getImageAttribs()
	{
		// Zeroes each entry's ID in place on the stored list, so the change persists; the list
		// must be non-null, as iterating null throws NullPointerException.
		for(ImageAttrib attrib : m_ImageAttribs)
		{
			attrib.setAttribID(0);
		}
		
		return m_ImageAttribs;
	}
	
	//=== Patient
	public void setPatient(Person patient)
	{
		m_Patient = patient;
	}
	
	//Returns record with set person ID = 0
	public Person getPatient()
	{
		// setPersonID(0) alters the stored Person itself, so its earlier ID is lost for every
		// later caller.
		m_Patient.setPersonID(0);
		
		return m_Patient;
	}
	
	public void setImageInfo(ImageInfo info)
	{
		m_ImageInfo = info;
	}
	
	public ImageInfo getImageInfo()
	{
		return m_ImageInfo;
	}
	
	public Hashtable<String,Integer> getSeparateSMs()
	{
		return m_separateSMs;
	}

	/**
	 * Unlike setAnnotations, this and the other table setters store a null argument as is.
	 */
	public void setSeparateSMs(Hashtable<String,Integer> separateSMs )
	{
		this.m_separateSMs = separateSMs;
	}
	
	public Hashtable<String, String> getSeparateSMsAttachments()
	{
		return m_separateSMsAttachments;
	}

	public void setSeparateSMsAttachments(Hashtable<String, String> separateSMsAttachments)
	{
		this.m_separateSMsAttachments = separateSMsAttachments;
	}
	
	public Hashtable<String,Integer> getRelatedSurfaceModels()
	{
		return m_relatedSurfaceModels;
	}

	public void setRelatedSurfaceModels(Hashtable<String,Integer> relatedSurfaceModels)
	{
		this.m_relatedSurfaceModels = relatedSurfaceModels;
	}

	public Hashtable<String, String> getCadcamCaseFiles()
	{
		return cadcamCaseFiles;
	}

	public void setCadcamCaseFiles(Hashtable<String, String> cadcamCaseFiles)
	{
		this.cadcamCaseFiles = cadcamCaseFiles;
	}

}
