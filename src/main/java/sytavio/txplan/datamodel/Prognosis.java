/*
 * Tree node for a prognosis note, built with or without a parent.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class Prognosis extends Node {
	public Prognosis(ADentalNote note,String name) {
		super(note,name);
	}
	public Prognosis(ADentalNote note,String name,Node parent) {
		super(note,name,parent);
	}

}
