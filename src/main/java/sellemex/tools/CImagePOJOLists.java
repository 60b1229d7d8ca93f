/*
 * Serializable bundle of the per-image collections: parameters, attributes, annotations with their
 * vertices, and the operation records held as CImageOpPOJO objects, tagged with an image ID. Lists
 * start empty, getters return the live collections, and setters swap in the caller's collection
 * rather than copying it.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;

public class CImagePOJOLists implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private LinkedList<ImageParam> m_ImageParams = new LinkedList <ImageParam> ();
	private LinkedList<ImageAttrib> m_ImageAttribs = new LinkedList <ImageAttrib> ();
	/**
	 * Hashtable rejects null keys and values, so each annotation must map to a list, even an empty
	 * one.
	 */
	private Hashtable<Annotation, LinkedList <AnnotationVertex>> m_Annotations = new Hashtable <Annotation, LinkedList <AnnotationVertex> >();
	/**
	 * Nothing here checks that each record's own image ID matches m_ImageID.
	 */
	private LinkedList<CImageOpPOJO> m_CImageOpPOJOs = new LinkedList <CImageOpPOJO> ();
	private int m_ImageID;

	public void setImageParams(LinkedList<ImageParam> imageparams){
		m_ImageParams = imageparams;
	}

	public LinkedList <ImageParam> getImageParams(){
		return m_ImageParams;
	}

	public void setImageAttribs (LinkedList<ImageAttrib> imageAttribs){
		m_ImageAttribs = imageAttribs;
	}

	public LinkedList <ImageAttrib> getImageAttribs(){
		return m_ImageAttribs;
	}

	public Hashtable <Annotation, LinkedList <AnnotationVertex>> getAnnotations(){
		return m_Annotations;
	}

	public void setAnnotations(Hashtable<Annotation, LinkedList <AnnotationVertex>> annotations){
		m_Annotations = annotations;
	}

	public void setImageOpPOJOs (LinkedList<CImageOpPOJO> imageOpPOJOs){
		m_CImageOpPOJOs = imageOpPOJOs;
	}

	public LinkedList<CImageOpPOJO> getImageOpPOJOs(){
		return m_CImageOpPOJOs;
	}

	public void setImageID(int id){
		m_ImageID= id;
	}

	public int getImageID() {
		return m_ImageID;
	}
}
