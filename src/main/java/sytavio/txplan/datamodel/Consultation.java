package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

// -------------------------------------------------------------------------
/**
 * An opinion given by a dentist.
 */
public class Consultation extends Node
{
	//~	Constructors ............................................................

	// ----------------------------------------------------------
    /**
     * Creates a new Consultation object.
     * 
     * @param note
     * @param name
     * @param parent
     */
    public Consultation(ADentalNote note, String name, Node parent)
    {
        // Builds a consultation from a note, with a display name, under the given parent node.
        super(note, name, parent);
    }


	// ----------------------------------------------------------
    /**
     * Creates a new Consultation object.
     * 
     * @param note
     * @param name
     */
    public Consultation(ADentalNote note, String name)
    {
        // Builds a consultation from a note and a display name, without a parent.
        super(note, name);
    }
}
