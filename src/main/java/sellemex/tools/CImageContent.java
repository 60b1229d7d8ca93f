/*
 * Serializable holder that bundles the content drawn on an image: views with their attribute
 * lists, annotations with their vertices, image attributes, implants paired with abutments, and
 * per-implant attribute lists. Getters hand out the live collections, so callers that modify them
 * change this object directly, and setters replace a whole collection reference instead of
 * merging. Each field starts as an empty collection, so getters return non-null until a setter is
 * passed null.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

public class CImageContent implements Serializable
{
	/**
	 * Fixed at 1, so serialized instances stay readable only while the field layout remains
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Hashtable rejects null keys and values, so each stored view needs a non-null list, even an
	 * empty one.
	 */
	Hashtable<View3d,LinkedList<ViewAttrib> > m_CViews = new Hashtable<View3d,LinkedList<ViewAttrib> >();
	Hashtable<Annotation, LinkedList <AnnotationVertex> > m_CAnnotations = new Hashtable <Annotation, LinkedList <AnnotationVertex> > ();
	protected LinkedList <ImageAttrib> m_ImageAttribs = new LinkedList <ImageAttrib> ();
	/**
	 * Unlike the Hashtable fields, this HashMap accepts an implant whose abutment is null.
	 */
	protected HashMap<Implant, Abutment> m_Implants = new  HashMap<Implant, Abutment>();
	protected HashMap<Implant, LinkedList <ImplantAttrib> > m_ImplantAttribs = new  HashMap<Implant, LinkedList  <ImplantAttrib> >();

	public void setCViews(Hashtable<View3d, LinkedList<ViewAttrib> > cviews){
		m_CViews = cviews;
	}

	public Hashtable <View3d,LinkedList<ViewAttrib> > getCViews(){
		return m_CViews;
	}

	public Hashtable<Annotation, LinkedList <AnnotationVertex> > getCAnnotations(){
		return m_CAnnotations;
	}

	public void setCAnnotations(Hashtable<Annotation, LinkedList <AnnotationVertex> > cannotations){
		m_CAnnotations = cannotations;
	}

	public HashMap<Implant, Abutment> getImplants() {
		return m_Implants;
	}

	public void setImplants(HashMap<Implant, Abutment> implants) {
		this.m_Implants = implants;
	}

	public void setImageAttribs(LinkedList<ImageAttrib> attribs) {
		m_ImageAttribs = attribs;
	}

	public LinkedList<ImageAttrib> getImageAttribs() {
		return m_ImageAttribs;
	}

	public void setImplantAttribs(HashMap<Implant, LinkedList<ImplantAttrib>> attribs){
		m_ImplantAttribs = attribs;
	}

	public HashMap<Implant, LinkedList<ImplantAttrib>> getImplantAttribs() {
		return m_ImplantAttribs;
	}
}
