/*
 * A node that keeps a prior class, which Node.toString uses to choose its label, along with
 * discipline and path text.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

@SuppressWarnings("serial")
public class NonProblem extends Node  {
	protected Class m_OldClass;
	public int m_BridgeInt = 0;
	public String m_NGFPath;
	public String m_Discipline;
	public NonProblem(ADentalNote note, String name, Class c) {
		super(note, name);
		m_OldClass = c;
	}
	public Class getOldClass() {
		return m_OldClass;
	}

}
