/*
 * Holds one named category node in the clinical-condition tree, with flags that control whether
 * its name enters the CH and NGF category paths and whether it is mutually exclusive, an attribute
 * container or an attribute group. Children are kept in two places: m_Children holds every child
 * in display order, and m_Categories and m_ClinicalConditions hold the same objects split by type,
 * so adds and removes touch both the mixed list and the matching typed list. The tree editor works
 * with it through the DragableNode methods, XML reading and writing go through XMLInterface, and
 * ClinicalConditionRoot reads the flags and iterates m_Children when it builds its lookups.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class ClinicalConditionCategory implements Serializable, DragableNode, XMLInterface, Iterable<Object>{
	private static String XML_NAME = "clinical-condition-category";
	
	private String m_Name = "Untitled";
	private boolean m_IncludeInPath = true;
	private boolean m_IncludeInCH = true;
	private boolean m_IncludeInNGF = true;
	private boolean m_Mutex = false;
	private boolean m_AttributeContainer = false;
	private boolean m_AttributeGroup = false;
	/**
	 * Set by ClinicalConditionRoot.init from the same depth-first counter it uses for conditions.
	 */
	private int m_Order; // not saved with xml
	private LinkedList<ClinicalConditionCategory> m_Categories = new LinkedList<ClinicalConditionCategory>();
	private LinkedList<ClinicalConditionDesc> m_ClinicalConditions = new LinkedList<ClinicalConditionDesc>();
	/**
	 * Mixed, ordered child list; iteration, XML child access and tree child indices all use it.
	 */
	private LinkedList<Object> m_Children = new LinkedList<Object>();
	
	/**
	 * Appends to the end of both lists, so the condition lands after every existing child.
	 */
	public void insertDesc(ClinicalConditionDesc child){
		m_Children.add(child);
		m_ClinicalConditions.add(child);
	}
	
	@Override
	public Iterator<Object> iterator(){
		return m_Children.iterator();		
	}
	public void setOrder(int order){
		m_Order = order;
	}
	public int getOrder(){
		return m_Order;
	}
	public boolean includeInCH(){
		return m_IncludeInCH;
	}
	public boolean includeInNGF(){
		return m_IncludeInNGF;
	}
	public boolean isMutuallyExclusive(){
		return m_Mutex;
	}
	public boolean isAttributeContainer(){
		return m_AttributeContainer;
	}
	public boolean isAttributeGroup(){
		return m_AttributeGroup;
	}

	/**
	 * m_Order is not written, and children are reached separately through getXMLElement.
	 */
	public void writeXMLAttributes(XMLOutputStream out){
		out.writeAttribute("name",m_Name);
		out.writeAttribute("includeinch",m_IncludeInCH);
		out.writeAttribute("includeinngf",m_IncludeInNGF);
		out.writeAttribute("mutex",m_Mutex);
		out.writeAttribute("attributecontainer",m_AttributeContainer);
		out.writeAttribute("attributegroup",m_AttributeGroup);
	}
	
	/**
	 * An absent flag attribute leaves the field at its current value, which is the declared
	 * default on a fresh object; Boolean.parseBoolean turns any text other than a case-insensitive
	 * "true" into false.
	 */
	public void readXMLAttributes(Attributes att){
		m_Name = att.getValue("name");

		String val = att.getValue("includeinch");
		if (val != null){
			m_IncludeInCH = Boolean.parseBoolean(val);
		}
		val = att.getValue("includeinngf");
		if (val != null){
			m_IncludeInNGF = Boolean.parseBoolean(val);
		}
		val = att.getValue("mutex");
		if (val != null){
			m_Mutex = Boolean.parseBoolean(val);
		}
		val = att.getValue("attributecontainer");
		if (val != null){
			m_AttributeContainer = Boolean.parseBoolean(val);
		}
		val = att.getValue("attributegroup");
		if (val != null){
			m_AttributeGroup = Boolean.parseBoolean(val);
		}
	}
	
	/**
	 * Indexes the mixed child list; an index past the end returns null instead of throwing.
	 */
	public XMLInterface getXMLElement(int i){
		if (i > m_Children.size()-1) return null;
	  	return (XMLInterface)m_Children.get(i);
	}
	
	/**
	 * The index counts positions in the mixed list, and the typed positions are derived from it as
	 * if categories come before conditions: with 2 categories, a condition arriving at i=3 goes to
	 * position 1 of m_ClinicalConditions. An index beyond a typed list's size appends to that
	 * list; m_Children.add(i, ...) still needs 0 <= i <= m_Children.size().
	 */
	public void addXMLElement(int i,XMLInterface element){
		if (element instanceof ClinicalConditionCategory){
			if (i > m_Categories.size()) 
				m_Categories.add((ClinicalConditionCategory)element);
			else 
				m_Categories.add(i,(ClinicalConditionCategory)element);
		}
		if (element instanceof ClinicalConditionDesc){
			if ((i-m_Categories.size()) > m_ClinicalConditions.size()) 
				m_ClinicalConditions.add((ClinicalConditionDesc)element);
			else 
				m_ClinicalConditions.add((i-m_Categories.size()),(ClinicalConditionDesc)element);
		}
		m_Children.add(i,element);
	}
	
   public boolean paintNode(DragableTree tree,Graphics2D g2,Rectangle iconrect,Rectangle textrect,int baseline,boolean selected){
   	return false;
   }

   public String getNodeText(){
   	return m_Name;
   }

	public Image getNodeIcon(){
		return null;
	}

	public boolean canHaveChildren(){
		return true;
	}

	/**
	 * Accepts either a Class or an instance, and turns an instance into its class; the test is
	 * exact class equality, so canInsert(ClinicalConditionDesc.class) and canInsert(aDesc) are
	 * both true.
	 */
	public boolean canInsert(Object t){
		if (!(t instanceof Class)) t = t.getClass();
		return t.equals(ClinicalConditionDesc.class) || t.equals(ClinicalConditionCategory.class);
	}
	
	/**
	 * Removes the child from the typed list that holds it and from the mixed list;
	 * LinkedList.remove uses equals and drops only the first match.
	 */
	public void remove(DragableTree tree,DragableNode child){
		if (m_ClinicalConditions.contains(child))
			m_ClinicalConditions.remove(child);
		if (m_Categories.contains(child))
			m_Categories.remove(child);
		m_Children.remove(child);
	}

	/**
	 * The index places the child only in the mixed list; the typed lists get it appended at their
	 * end.
	 */
	public void insert(DragableTree tree,DragableNode child,int index){
		if (child instanceof ClinicalConditionCategory)
			m_Categories.add((ClinicalConditionCategory)child);
		if (child instanceof ClinicalConditionDesc)
			m_ClinicalConditions.add((ClinicalConditionDesc )child);
		m_Children.add(index,child);
	}

	public int getChildCount(){
		return m_Children.size();
	}

	public DragableNode getChildAt(DragableTree tree, int index){
		return (DragableNode)m_Children.get(index);
	}

	public boolean canBeSelected(){
		return true;
	}

	public boolean isAlwaysVisible(){
		return false;
	}
	
	@Override
	public DragableNode createClone(DragableTree tree){
		return null;
	}

    /**
     * Asks each condition in m_ClinicalConditions in turn and returns the first refusal message,
     * or null when none objects; conditions inside subcategories are held in those subcategories'
     * lists and are not asked here.
     */
    public String cannotBeDeleted(DragableTree tree,DragableNode parent){
    	String msg = null; 
    	for (ClinicalConditionDesc x : m_ClinicalConditions){
    		msg = x.cannotBeDeleted(tree,parent);
    		if (msg != null) return msg;
    	}
    	return null;
    }
}
