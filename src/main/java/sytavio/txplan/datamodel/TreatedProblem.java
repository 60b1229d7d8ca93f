/*
 * Node for a note and name that keeps a Class given at construction and returns it from
 * getOldClass.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

public class TreatedProblem extends Node {
	protected Class m_OldClass;
	
	public TreatedProblem(ADentalNote note,String name,Class c) {
		super(note,name);
		m_OldClass=c;
	}
	
	public Class getOldClass() {
		return m_OldClass;
	}
}
