/*
 * Tree node for a problem note. Its prognosis, phase, cost, completion and completed setters do
 * nothing, and every can-set check returns false, so those columns stay read-only for problems.
 */
package sytavio.txplan.datamodel;

import java.util.Date;

import sytavio.notes.ADentalNote;

public class Problem extends Node {
	public int m_OldId;
	
	public Problem(ADentalNote note,String name) {
		super(note,name);
	}
	public Problem(ADentalNote note,String name,Node parent) {
		super(note,name,parent);
	}
	
	public void setPrognosis(String p){}
	public void setPhase(String p){}
	public void setCostEstimate(String p){}
	public void	setCompletion(Date d){}
	public void	setCompleted(Boolean d){}

	public boolean canSetPrognosis() {return false;}
	public boolean canSetCostEstimate() {return false;}
	public boolean canSetPhase() {return false;}
	public boolean canSetCompletion() {return false;}
	public boolean canSetCompleted() {return false;}
}
