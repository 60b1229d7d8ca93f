package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

// -------------------------------------------------------------------------
/**
 * A note from the patient indicating the problem that led to the visit.
 */
public class ChiefConcern extends Node
{
	//~	Constructors ............................................................

    
    // ----------------------------------------------------------
    /**
     * Creates a new ChiefConcern object.
     * 
     * @param note
     * @param name
     * @param parent
     */
    public ChiefConcern(ADentalNote note, String name, Node parent)
    {
        // Builds a chief concern from a note, with a display name, under the given parent node.
        super(note, name, parent);
    }

    
    // ----------------------------------------------------------
    /**
     * Creates a new ChiefConcern object.
     * 
     * @param note
     * @param name
     */
    public ChiefConcern(ADentalNote note, String name)
    {
        // Builds a chief concern from a note and a display name, without a parent.
        super(note, name);
    }
}
