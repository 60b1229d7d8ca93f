/*
 * Keeps a visit's treatments in one flat list, where the tree exists only through each treatment's
 * m_TParent link. add stores a copy of a treatment from elsewhere; before that, addParents copies
 * its ancestor chain and reuses any equal treatment already present, as judged by contains. remove
 * deletes a treatment together with every descendant that getChildren finds. The getHigh and
 * getLow accessors read the tree back by position, counting either top-level entries or the
 * children of one father in list order.
 */
package sytavio.txplan.datamodel;

import java.util.ArrayList;
import java.util.LinkedList;

public class Visit extends Node
{
 
	public LinkedList<Treatment> m_Treatments=new LinkedList<Treatment>();

	public Visit(String name)
	{
		super(name);
		
	}
	
	/**
	 * Remove t and its children
	 * @param t
	 */
	public void remove(Treatment t)
	{
		if (!m_Treatments.contains(t)) return;
		
		LinkedList<Treatment> children=new LinkedList<Treatment>();
		// The whole subtree is collected while t is still in the list, and only then is anything
		// removed.
		getChildren(children,t);
		for(Treatment cc:children)
		{
			m_Treatments.remove(cc);
		}
		
		m_Treatments.remove(t);
	}
	
	// Collects all descendants of the given treatment recursively
	private void getChildren(LinkedList<Treatment> children, Treatment treatment)
	{
		for(Treatment c:m_Treatments)
		{
			// Parent links are compared by reference, and each match is recursed into so
			// grandchildren and deeper levels are collected too; the contains check keeps a child
			// from being listed twice.
			if (c.m_TParent==treatment)
			{
				if (!children.contains(c)) children.add(c);
				getChildren(children, c);
			}
		}
		
	}

	//add treatment and whole parent path if not there
	public Treatment add(Treatment in)
	{
		Treatment t=new Treatment(in.m_Name,in.m_Selection,in.m_MenuID,in.m_FatherID);
		t.setNoteText(in.getNoteText());
		t.setConsultText(in.getConsultText());
		t.setPhase(in.getPhase());
		t.m_Parent=this;
		t.m_OldID=in.getID();
		t.m_OrigName=in.m_OrigName;
		t.m_InputDoubleValue=in.m_InputDoubleValue;
		t.m_InputStringValue=in.m_InputStringValue;
		t.m_InputType=in.m_InputType;
		t.m_MaterialID=in.m_MaterialID;
		t.m_MaterialLot=in.m_MaterialLot;
		t.m_CreatedDate=in.m_CreatedDate;
		t.m_CreatedTime=in.m_CreatedTime;
		t.m_CreatedBy=in.m_CreatedBy;
		
		
		// If an equal treatment already exists (same father ID, menu ID, selection and name), the
		// prepared copy is dropped and null is returned, so callers must handle null for
		// duplicates.
		if (contains(in)!=null) return null;
		
		
		if (in.m_TParent!=null) 
			{t.m_TParent=addParents(in);}
	
		// Without a parent object, a nonzero father ID is matched against menu IDs already in the
		// visit; the loop does not stop at a match, so with two candidates the last one in the
		// list becomes the parent.
		if (t.m_FatherID!=0 && t.m_TParent==null)
		{
			for(Treatment f:m_Treatments)
			{
				if (f!=null)
				if (f.m_MenuID==t.m_FatherID) 
				{
					t.m_TParent=f;
					System.out.println("Visit:assigning father:"+f.m_Name+":to:"+t.m_Name);
				}
			}
		}
		
		
		// m_OldTParent keeps the source's parent object, while m_TParent points to the copy inside
		// this visit.
		t.m_OldTParent=in.m_TParent;
				
		
		m_Treatments.add(t);

		
		
		return t;
	}

	// Finds an equal treatment (same father, menu, selection and name) in this visit
	private Treatment contains(Treatment t)
	{
		for(Treatment t1:m_Treatments)
		{
			if 
			(
					t1.m_FatherID==t.m_FatherID
					&&
					t1.m_MenuID==t.m_MenuID
					&&
					t1.m_Selection.equals(t.m_Selection)
					&&
					t1.m_Name.equals(t.m_Name)
			)
			{
				return t1;
			}
		}
		return null;
	}

	// Adds copies of the parent chain of the given treatment, top-down, reusing existing ones;
	// returns the copy of its direct parent
	private Treatment addParents(Treatment in)
	{
		// path is filled nearest-first: for in with parent B whose parent is A, path is [B, A],
		// and the loop below walks it from A down to B.
		ArrayList<Treatment> path=new ArrayList<Treatment>();
		Treatment curp=in.m_TParent;
		do
		{
			path.add(curp);
			if (curp.m_TParent==null) break;
			curp=curp.m_TParent;
		}
		while (curp!=null); 
		
		int ps=path.size();
		
		Treatment lastadded=null;
		for(int i=ps-1;i>=0;i--)
		{
			Treatment oldt=path.get(i);
			Treatment t=new Treatment(oldt.m_Name,oldt.m_Selection,oldt.m_MenuID,oldt.m_FatherID);
			t.setNoteText(oldt.getNoteText());
			t.setConsultText(oldt.getConsultText());
			t.setPhase(oldt.getPhase());
			t.m_OldID=oldt.getID();
			t.m_Parent=this;
			t.m_OrigName=oldt.m_OrigName;
			// Input, material and creation fields are taken from in rather than from the ancestor
			// being copied.
			t.m_InputDoubleValue=in.m_InputDoubleValue;
			t.m_InputStringValue=in.m_InputStringValue;
			t.m_InputType=in.m_InputType;
			t.m_MaterialID=in.m_MaterialID;
			t.m_MaterialLot=in.m_MaterialLot;
			t.m_CreatedDate=in.m_CreatedDate;
			t.m_CreatedTime=in.m_CreatedTime;
			t.m_CreatedBy=in.m_CreatedBy;
			
			// Each copy hangs under the copy made or reused one level higher; an existing equal
			// treatment is reused and becomes the parent for the next level, so in the A/B example
			// B's copy is returned.
			if (lastadded!=null) t.m_TParent=lastadded;
			if (contains(t)!=null)
			{
				lastadded=contains(t);
				
			}
			else
			{
				m_Treatments.add(t);
				lastadded=t;
			}
				
		}
		return lastadded;
	}

	/**
	 * @return The treatments of this visit.
	 */
	public LinkedList<Treatment> getTreatments()
	{
		
		return m_Treatments;
	}
	
	public int getHighTreatmentCount()
	{
		int i=0;
		for(Treatment t:m_Treatments)
		{
			if (t.m_TParent==null) i=i+1;
		}
		
		return i;
	}
	
	public Treatment getHighTreatment(int index)
	{
		
		int i=0;
		for(Treatment t:m_Treatments)
		{
			// Returns the index-th top-level treatment in list order, or null when index is past
			// the last one.
			if (t.m_TParent==null) 
				if (i==index)
					return t;
				else
					i=i+1;
		}
		return null;
	}
	
	public Treatment getLowTreatment(int index, Treatment father)
	{
		int i=0;
		for(Treatment t:m_Treatments)
		{
			// i counts the children of father seen so far, so the zero-based index-th child is
			// returned as soon as i reaches index+1; with father null this picks among top-level
			// treatments.
			if (t.m_TParent==father ) i=i+1;
			
			if (i==index+1) return t;
		}
		
		return null;
	}
	
	
}
