/*
 * Holds a group's problem nodes and options, and adds copies of the nodes it is given, each with
 * this group as parent. A copy that equals one already held (same class, name and parent under
 * Node.equals) is refused and the add returns null. Cloning copies both lists item by item and
 * points each copy at the new group. The group ignores prognosis, phase, cost and completion
 * values.
 */
package sytavio.txplan.datamodel;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

@SuppressWarnings("serial")
public class Group extends Node {
	/**
	 * Items here are copies made by the add methods, each with this group as m_Parent.
	 */
	public LinkedList<Node> m_Problems;
	public LinkedList<Option> m_Options;

	@SuppressWarnings("rawtypes")
	public Object clone() {
		Group p = (Group)super.clone();	
		// Fresh lists are needed because the inherited clone shares these list references with the
		// original; each copy is reparented so that equals matches it inside the clone.
		p.m_Problems = new LinkedList<Node>();
		Iterator it;
		for (it = m_Problems.iterator(); it.hasNext();) {
			Node n = (Node)it.next();
			Node c = (Node)n.clone();
			c.m_Parent = p;
			p.m_Problems.add(c);
		}
		p.m_Options = new LinkedList<Option>();
		for (it = m_Options.iterator(); it.hasNext();) {
			Option o = (Option)it.next();
			Option c = (Option)o.clone();
			c.m_Parent = p;
			// The group must be reset as well, because Node.equals compares options by getGroup.
			c.setGroup(p);
			p.m_Options.add(c);
		}
		return p;
	} 
	
	public Group(String name)
	{
		super(name);
		m_Problems = new LinkedList<Node>();
		m_Options = new LinkedList<Option>();
	}
	
	public int getOptionCount()
	{
		return m_Options.size();
	}
	
	public Option getOption(int i)
	{
		return m_Options.get(i);
	}
	
	public int getProblemCount()
	{
		return m_Problems.size();
	}
	
	public Object getProblem(int i)
	{
		return (Object)m_Problems.get(i);
	}
	
	public Node add(Diagnosis problem)
	{
		// Making the copy with this group as parent lets contains find an earlier copy; adding "X"
		// twice returns null the second time.
		Diagnosis d = new Diagnosis(problem.getNote(), problem.getName(), this);
		if (m_Problems.contains(d)) {
			return null;
		}
		d.setNoteText(problem.getNoteText());
		// getConsultText strips the panel's consult prefix, so the copy stores the text without
		// it.
		d.setConsultText(problem.getConsultText());
		m_Problems.add(d);
		return d;
	}

	public Node add(Node problem)
	{
		Node n = null;
		// The checks are separate ifs, so when the argument passes several of them, the last match
		// decides the copy's type.
		if (problem instanceof Problem) {
			n = new Problem(problem.getNote(), problem.getName(), this);
			((Problem)n).m_OldId = ((Problem)problem).m_OldId;
		}
		if (problem instanceof Consultation) {
			n = new Consultation(problem.getNote(), problem.getName(), this);
		}
		if (problem instanceof ChiefConcern) {
			n = new ChiefConcern(problem.getNote(), problem.getName(), this);
		}
		if (problem instanceof MedicalAlert) {
			n = new MedicalAlert(problem.getNote(), problem.getName(), this);
		}
		if (problem instanceof Diagnosis) {
			n = new Diagnosis(problem.getNote(), problem.getName(), this);
		}
		if (problem instanceof Prognosis) {
			n = new Prognosis(problem.getNote(), problem.getName(), this);
		}
		if (problem instanceof Etiology) {
			n = new Etiology(problem.getNote(), problem.getName(), this);
		}
		if (m_Problems.contains(n)) {
			return null;
		}
		n.setNoteText(problem.getNoteText());
		n.setConsultText(problem.getConsultText());
		m_Problems.add(n);
		return n;
	}

	public Option add(Option option)
	{
		Option o = new Option(option.m_Name, this);
		o.setGroup(this);
		if (m_Options.contains(o)) {
			return null;
		}
		o.setNoteText(option.getNoteText());
		o.setConsultText(option.getConsultText());
		m_Options.add(o);
		return o;
	}

	public boolean remove(Node problem)
	{
		// Matching uses equals, and the parent is cleared only while it still points at this
		// group.
		if (!m_Problems.contains(problem)) {
			return false;
		}
		m_Problems.remove(problem);
		if (problem.m_Parent == this) {
			problem.m_Parent = null;
		}
		return true;
	}

	public boolean remove(Diagnosis problem)
	{
		if (!m_Problems.contains(problem)) {
			return false;
		}
		m_Problems.remove(problem);
		if (problem.m_Parent == this) {
			problem.m_Parent = null;
		}
		return true;
	}


	public boolean remove(Option option)
	{
		if (!m_Options.contains(option)) {
			return false;
		}
		m_Options.remove(option);
		if (option.m_Parent == this) {
			option.m_Parent = null;
		}
		return true;
	}
	
	/**
	 * Values are ignored; the canSet methods below report false so that callers can skip these
	 * setters.
	 */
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
