package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

// -------------------------------------------------------------------------
/**
 * An etiology node of the treatment plan tree.
 */
public class Etiology extends Node
{
	//~	Constructors ............................................................

	// ----------------------------------------------------------
    /**
     * Creates a new Etiology object.
     * 
     * @param note
     * @param name
     * @param parent
     */
    public Etiology(ADentalNote note, String name, Node parent)
    {
        // Builds an etiology from a note, with a display name, under the given parent node.
        super(note, name, parent);
    }


	// ----------------------------------------------------------
    /**
     * Creates a new Etiology object.
     * 
     * @param note
     * @param name
     */
    public Etiology(ADentalNote note, String name)
    {
        // Builds an etiology from a note and a display name, without a parent.
        super(note, name);
    }
}
