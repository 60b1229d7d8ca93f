/*
 * A tree node built from a note and a name, with no parent and the problem flag on. It ignores
 * prognosis, phase, cost and completion values and reports that none of them can be set.
 */
package sytavio.txplan.datamodel;

import java.util.Date;

import sytavio.notes.ADentalNote;

@SuppressWarnings("serial")
public class GroupTooth extends Node {

	public GroupTooth(ADentalNote note, String name)
	{
		super(note, name);
	}

	public void setPrognosis(String p) {
	}

	public void setPhase(String p) {
	}

	public void setCostEstimate(String p) {
	}

	public void setCompletion(Date d) {
	}

	public void setCompleted(Boolean d) {
	}
	
	public boolean canSetPrognosis() { return false; } 
	public boolean canSetCostEstimate() { return false; } 
	public boolean canSetPhase() { return false; } 
	public boolean canSetCompletion() { return false; } 
	public boolean canSetCompleted() { return false; } 
}
