/*
 * A node kind whose constructors only pass through to Node; Node.toString labels it with a bold MA
 * tag.
 */
package sytavio.txplan.datamodel;

import sytavio.notes.ADentalNote;

@SuppressWarnings("serial")
public class MedicalAlert extends Node {

	public MedicalAlert(String name)
	{
		super(name);
	}

	public MedicalAlert(ADentalNote note, String name)
	{
		super(note, name);
	}

	public MedicalAlert(ADentalNote note, String name, Node parent)
	{
		super(note, name, parent);
	}
}
