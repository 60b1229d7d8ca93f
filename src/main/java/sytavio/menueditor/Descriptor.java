/*
 * Base node of the menu editor tree: it holds a name, visibility flags and an ordered child list,
 * and supplies tree editing, deep cloning, XML reading and writing, and component building.
 * Subclasses override createComponent to build their own Swing part and call createChildren, which
 * recurses only into children whose flags match the current display context. Reading from XML
 * appends children through addXMLElement, which also sets each child's parent link. The pre-write
 * and post-read passes walk the whole subtree so subclasses can fix up state against the root.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

import sytavio.menus.DentalMenuItem;
import sytavio.ui.DentalRecord;

public abstract class Descriptor implements Serializable,
		DragableNode, XMLInterface {
	private static final long serialVersionUID = 2L;

	protected String m_Name = "";

	protected Descriptor m_Parent;

	/**
	 * m_Hidden suppresses a child in every context; the other three flags apply only in the
	 * context createChildren selects them for.
	 */
	public boolean m_Hidden;
	public boolean m_ShowInProgress = true;
	public boolean m_ShowInHighLevel=false;
	public boolean m_ShowInLowLevel=true;

	public boolean canBeSelected() {
		return true;
	}
	
	public boolean isAlwaysVisible(){
		return false;
	}

	public LinkedList<DragableNode> m_Children = new LinkedList<DragableNode>();

	public Descriptor() {

	}

	/**
	 * Children go through add, so passing the same child twice in the varargs throws
	 * IllegalArgumentException.
	 */
	public Descriptor(String name, DragableNode... chldrn) {
		m_Name = name;
		for (int i = 0; i < chldrn.length; i++) {
			add(chldrn[i]);
		}
	}

	/**
	 * Children get their own list so changes to the copy's structure leave this node alone. Each
	 * child is copied through its own createClone, so the whole subtree is copied.
	 * Returns null if cloning is not supported.
	 */
	public DragableNode createClone(DragableTree tree) {
		Descriptor copy = null;
		try {

			// Object.clone copies fields shallowly, so the copy keeps the original's name, flags
			// and m_Parent reference. Any child that is not a Descriptor fails the cast below with
			// ClassCastException.
			copy = (Descriptor) super.clone();
			copy.m_Children = new LinkedList<DragableNode>();
			for (Iterator i = m_Children.iterator(); i.hasNext();) {
				Descriptor t = (Descriptor) i.next();
				copy.m_Children.add(t.createClone(tree));
			}
		} catch (CloneNotSupportedException e) {
		}

		return copy;
	}

	/**
	 * This reports whether children currently exist, not whether any could be inserted, so an
	 * empty node returns false even when canInsert accepts something.
	 */
	public boolean canHaveChildren() {
		return m_Children.size() > 0;
	}

	public String toString() {
		return m_Name;
	}

	public boolean paintNode(DragableTree tree, Graphics2D g2,
			Rectangle iconrect, Rectangle textrect, int baseline, boolean selected) {
		return false;
	}

	public String getNodeText() {
		return m_Name;
	}

	public Image getNodeIcon() {
		return null;
	}

	public boolean canInsert(Object t) {
		return false;
	}

	public void remove(DragableTree tree, DragableNode child) {
		m_Children.remove(child);
	}

	public void add(DragableNode child) {
		if (m_Children.contains(child))
			throw new IllegalArgumentException("Can't insert child twice.");

		m_Children.add(child);
	}

	/**
	 * An index outside 0..size makes LinkedList.add throw IndexOutOfBoundsException. Neither this
	 * method nor add sets m_Parent.
	 */
	public void insert(DragableTree tree, DragableNode child, int index) {
		if (m_Children.contains(child))
			throw new IllegalArgumentException("Can't insert child twice.");

		m_Children.add(index, child);
	}

	public int getChildCount() {
		return m_Children.size();
	}

	public DragableNode getChildAt(DragableTree tree, int index) {
		return m_Children.get(index);
	}

	public boolean contains(DragableTree tree, DragableNode child) {
		return m_Children.contains(child);
	}

	final protected void createChildren(DentalRecord dr,Descriptor fatherDescriptor,JComponent fatherComponent,boolean inPlanTab,boolean highLevel,boolean inProgress,boolean inScheduling) {
        // Example: in the plan tab at low level, a child is built only if m_ShowInLowLevel is set,
        // whichever inScheduling is. Outside the plan tab with inProgress false, every child that
        // is not hidden is built.
        for(int i = 0; i < getChildCount(); ++i) {
            // getChildAt ignores its tree argument, so null is acceptable here.
            Descriptor d = (Descriptor) getChildAt(null, i);

        	if (d.m_Hidden) 
        		continue;
			
        	if (inPlanTab)
			{
				if (highLevel)
				{
					if (d.m_ShowInHighLevel)
					{
						d.createComponent(dr, this,fatherComponent,inPlanTab,highLevel,inProgress, inScheduling);
					}
				}
				else
				{
					if (inScheduling)
					{
						if (d.m_ShowInLowLevel)
							d.createComponent(dr, this,fatherComponent,inPlanTab,highLevel,inProgress, inScheduling);
					}
					else
					{
						if (d.m_ShowInLowLevel)
							d.createComponent(dr, this,fatherComponent,inPlanTab,highLevel,inProgress, inScheduling);
					}
				}
			}
			else {
				if (inProgress)
				{
					if (d.m_ShowInProgress)
						d.createComponent(dr, this,fatherComponent,inPlanTab,highLevel,inProgress, inScheduling);
				}
				else
				{
					d.createComponent(dr, this,fatherComponent,inPlanTab,highLevel,inProgress, inScheduling);
				}
					
			}
        }

    }
	
	/**
	 * The default builds nothing, so a subclass that does not override this contributes no
	 * component and no children.
	 */
	public void createComponent(DentalRecord dr,Descriptor fatherDescriptor,JComponent fatherComponent,boolean inPlanTab,boolean highLevel,boolean inProgres,boolean inScheduling){};
	
	
	
	public void oldPostReadProcess(RootDesc cc) {
		for (int i=0;i<m_Children.size();i++) {
     	   if (m_Children.get(i) instanceof Descriptor) {
     		  ((Descriptor)m_Children.get(i)).oldPostReadProcess(cc);
     	   }
     	   
     	   if (m_Children.get(i) instanceof DentalMenuItem) {
      		  ((DentalMenuItem)m_Children.get(i)).oldPostReadProcess(cc);
      	   }
		}
		
	}
	
	/**
	 * Only Descriptor children are recursed into; the base implementation does no work at its own
	 * node.
	 */
	public void preWriteProcessing (RootDesc root)
	{
		for (DragableNode child : m_Children)
		{
			if (child instanceof Descriptor)
			{
				Descriptor d = (Descriptor)child;
				d.preWriteProcessing(root);
			}
		}
	}
	
	public void postReadProcessing (RootDesc root)
	{
		for (DragableNode child : m_Children)
		{
			if (child instanceof Descriptor)
			{
				Descriptor d = (Descriptor)child;
				d.postReadProcessing(root);
			}
		}
	}
	
	

	// *****************************************************************************************
	//
	// ** XML I/O interface ** begin
	//
	// *****************************************************************************************

	@Override
	public XMLInterface getXMLElement(int i) {
		// An out-of-range index yields null instead of throwing.
		if(i >= 0 && i < m_Children.size()) {
			return (XMLInterface)m_Children.get(i);
		}
		
		return null;
	}
	@Override
	public void addXMLElement(int i, XMLInterface element) {
		// The index argument is ignored, so elements are appended in arrival order. This is the
		// only shown path that sets m_Parent. A non-Descriptor element fails the cast after it has
		// already been added.
		m_Children.add((DragableNode)element);
		((Descriptor)element).m_Parent = this;
	}
	@Override
	public void writeXMLAttributes(XMLOutputStream out) {
		out.writeAttribute("name", m_Name);
		out.writeAttribute("hidden", Boolean.valueOf(m_Hidden));
		out.writeAttribute("showpx", Boolean.valueOf(m_ShowInProgress));
		out.writeAttribute("showhtx", Boolean.valueOf(this.m_ShowInHighLevel));
		out.writeAttribute("showltx", Boolean.valueOf(this.m_ShowInLowLevel));
	}
	@Override
	public void readXMLAttributes(Attributes atts) {
		// If the attribute is absent, m_Name becomes null.
		m_Name = atts.getValue("name");
		m_Hidden = "true".equals(atts.getValue("hidden"));
		// showpx and showltx keep their current values (true by default) when absent. hidden and
		// showhtx become false unless their value is exactly "true".
		String o = atts.getValue("showpx");
		if (o!=null)
			m_ShowInProgress = "true".equals(o);
		
		m_ShowInHighLevel = "true".equals(atts.getValue("showhtx"));
		
		o = atts.getValue("showltx");
		if (o!=null)
			m_ShowInLowLevel = "true".equals(o);
		
	}

	public Descriptor getParent() {
		return m_Parent;
	}
	
	//*****************************************************************************************
    // **  XML I/O interface ** end
    //*****************************************************************************************	
}
