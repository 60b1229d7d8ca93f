/*
 * Records a named custom condition as lists of values per attribute type, together with the notes
 * that set it. Setting an attribute appends, so earlier values stay and getAttribute returns the
 * latest. getAttributeValues flattens every stored value into AttributeValue entries. compareLists
 * checks two such lists for matching entries regardless of their order.
 */
package sytavio.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.enums.AttributeType;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;

public class CustomCondition {
	
	private String m_Name;
	/**
	 * Values for each type are kept in the order they were set; the last one is the current value.
	 */
	private Hashtable<AttributeType, LinkedList<Object>>  m_Attributes = new Hashtable<AttributeType, LinkedList<Object>>();
	
	private RootDesc m_Root;
	private ClinicalConditionDesc m_Description;
	
	private ADentalNote  m_Note;
	
	/**
	 * Every note passed to setNote is appended, so the same note set twice appears twice, while
	 * m_Note holds only the latest.
	 */
	private LinkedList<ADentalNote> m_AllNotes = new LinkedList<ADentalNote>();
	
	public CustomCondition(String name, RootDesc root) {
		
		m_Name = name;
		m_Root = root;
	}
	
	public void setNote(ADentalNote note) {
		
		m_Note = note;
		
		m_AllNotes.add(note);
	}

	public ADentalNote getNote() {
		
		return m_Note;
	}
	
	public String getName() {
		
		return m_Name;
	}
	
	public LinkedList<ADentalNote> getAllNotes(){
		
		return m_AllNotes;
	}
	
	
	/**
	 * Empties the list in place rather than removing the key, so getAttribute then returns null
	 * and getAttributeValues yields nothing for that type.
	 */
	public void clearAttribute(AttributeType type) {
		
		LinkedList<Object> old = m_Attributes.get(type);
		if(old == null) return;
		
		old.clear();
		
		m_Attributes.put(type, old);
	}
	
	
	public void setAttribute(AttributeType type, Object value) {
		
		// Null input is logged and ignored, which also keeps nulls out of the Hashtable.
		if(type == null || value == null) {
		
System.out.println("CustomCondition:setAttribute:invalid:type:" + (type == null ? "null" : type.asString()) + ":value:" + value);			
			return;
		}
		
		LinkedList<Object> old = m_Attributes.get(type);
		if(old == null) old = new LinkedList<Object>();
		
		old.add(value);
		
		m_Attributes.put(type, old);
	}

	public  Object getAttribute(AttributeType type) {
		
		LinkedList<Object> vals = m_Attributes.get(type);
		if(vals == null || vals.isEmpty()) return null;
		
		return vals.getLast();
	}
	
	
	public LinkedList<AttributeValue> getAttributeValues(String value) {
		
		// The description is looked up by name on the first call and kept for later calls.
		if(m_Description == null) {
			
			m_Description = m_Root.getClinicalConditionRoot().getClinicalCondition(m_Name);
		}
		
		LinkedList<AttributeValue> list = new LinkedList<AttributeValue>();
		
		// Hashtable key order is unspecified, so the resulting list order can vary between calls.
		Enumeration<AttributeType> attrs =  m_Attributes.keys();
		while(attrs.hasMoreElements()) {
			
			AttributeType at = attrs.nextElement();
			
			LinkedList<Object> vals = m_Attributes.get(at);	
			
			for(Object val : vals) {
			
				list.add(new AttributeValue(m_Name, at, val));
			}
		}

		return list;
	}
	
	public boolean compareLists(LinkedList<AttributeValue> src, LinkedList<AttributeValue> dst) {
		
		// Sorting works on copies, so the callers' lists keep their order.
		LinkedList<AttributeValue> src_c = new LinkedList<AttributeValue>();
		src_c.addAll(src);
		
		LinkedList<AttributeValue> dst_c = new LinkedList<AttributeValue>();
		dst_c.addAll(dst);
		
        // Both copies are sorted the same way, so the order given does not change the outcome.
        Comparator cmp = new Comparator() {
        	
           @Override
           public int compare(Object src, Object des) {
        	   AttributeValue v1 = (AttributeValue)src;
        	   AttributeValue v2 = (AttributeValue)des;
           
        	   if(v1.m_CustomCondition.compareTo(v2.m_CustomCondition) < 0)
        		   return -1;
        	   if(v1.m_CustomCondition.compareTo(v2.m_CustomCondition) > 0)
        		   return 1;
        	   // Entries with the same condition are ordered by attribute type number; values play
        	   // no part, so equal-type entries keep their relative order because Collections.sort
        	   // is stable.
        	   return v1.m_AttributeType.intValue() - v2.m_AttributeType.intValue();
           }
        };
        Collections.sort(src_c, cmp);
        Collections.sort(dst_c, cmp);
		
		Iterator<AttributeValue> srcIter = src_c.iterator();
		Iterator<AttributeValue> dstIter = dst_c.iterator();
		
		while(srcIter.hasNext()) {
			
			// A source list longer than the target gives false.
			if(!dstIter.hasNext()) return false;
			
			AttributeValue av1 = srcIter.next();
			AttributeValue av2 = dstIter.next();
			
			// Entries are paired in sorted order and must agree in condition name, type and value
			// by equals.
			if(!av1.m_CustomCondition.equals(av2.m_CustomCondition) ||
				!av1.m_AttributeType.equals(av2.m_AttributeType) ||
				!av1.m_AttributeValue.equals(av2.m_AttributeValue))
				
				return false;
		}
		
		// Only source entries are checked, so extra target entries are allowed; for example,
		// source [A] against target [A, B] returns true.
		return true;
	}
}
