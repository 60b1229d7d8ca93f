package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

// -------------------------------------------------------------------------
/**
 * A diagnosis node of the treatment plan tree.
 */
public class Diagnosis extends Node
{
	//~	Constructors ............................................................

	// ----------------------------------------------------------
    /**
     * Creates a new Diagnosis object.
     * 
     * @param note
     * @param name
     */
    public Diagnosis(ADentalNote note, String name)
    {
        // Builds a diagnosis from a note and a display name, without a parent.
        super(note, name);
    }


	// ----------------------------------------------------------
    /**
     * Creates a new Diagnosis object.
     * 
     * @param note
     * @param name
     * @param parent
     */
    public Diagnosis(ADentalNote note, String name, Node parent)
    {
        // Builds a diagnosis from a note, with a display name, under the given parent node.
        super(note, name, parent);
    }
}
