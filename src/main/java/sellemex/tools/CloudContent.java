/*
 * Serializable holder bundling image info records, CImagePOJO and CImagePOJOLists lists and a
 * patient Person. The constructor gives each field an empty list or a new Person, and each setter
 * replaces a field with the caller's object, so a null passed in stays null.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.ImageInfo;

import solmetra.typesg.Person;

/**
 * Data objects for the web offered format.
 * The image content is kept as CImagePOJO lists.
 *
 */

public class CloudContent implements Serializable
{
	
	//Image info entities
	private LinkedList<ImageInfo> m_ImageInfos;
	
	private LinkedList<CImagePOJO> m_ImagePOJOs;
	
	private LinkedList<CImagePOJOLists> m_ImagePOJOLists;
	
	private Person m_Patient;

	public CloudContent()
	{
		m_ImageInfos = new LinkedList<ImageInfo>();
		
		m_ImagePOJOs = new LinkedList<CImagePOJO>();
		
		m_ImagePOJOLists = new LinkedList<CImagePOJOLists>();
		
		m_Patient = new Person();	//From resources lib
	}
	
	//=== Various get / set methods
	public void setImageInfos(LinkedList<ImageInfo> iis)
	{
		// Stores the caller's list itself, so later changes to it show through getImageInfos.
		m_ImageInfos = iis;
	}
	
	public LinkedList<ImageInfo> getImageInfos()
	{
		return m_ImageInfos;
	}

	public void setImagePOJOs(LinkedList<CImagePOJO> pojos)
	{
		m_ImagePOJOs = pojos;
	}
	
	public LinkedList<CImagePOJO> getImagePOJOs()
	{
		return m_ImagePOJOs;
	}

	public void setImagePOJOLists(LinkedList<CImagePOJOLists> pojoLists)
	{
		m_ImagePOJOLists = pojoLists;
	}
	
	public LinkedList<CImagePOJOLists> getImagePOJOLists()
	{
		return m_ImagePOJOLists;
	}
	
	
	
	//=== Patient
	public void setPatient(Person patient)
	{
		m_Patient = patient;
	}
	
	public Person getPatient()
	{
		return m_Patient;
	}
	
}
