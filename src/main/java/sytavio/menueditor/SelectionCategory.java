/*
 * Named group of selection rules in the editor tree. It keeps an ordered list of SelectionDesc
 * that serves as its tree children, its XML child elements and its iteration order. Only
 * SelectionDesc nodes can be inserted, and deleting the group is refused when any contained rule
 * reports a reason.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class SelectionCategory implements Serializable,DragableNode,XMLInterface,Iterable<SelectionDesc> {
    private static String XML_NAME = "selection-rule-category";
    private String m_Name = "Untitled";
    private LinkedList<SelectionDesc> m_Selections = new LinkedList<SelectionDesc>();




    @Override
    public Iterator<SelectionDesc> iterator() {
        return m_Selections.iterator();
    }



    @Override
    public void writeXMLAttributes(XMLOutputStream out) {
        out.writeAttribute("name", m_Name);
    }

    @Override
    public void readXMLAttributes(Attributes att) {
        // The name is overwritten even when the attribute is absent, which leaves it null; no
        // default is applied here.
        m_Name = att.getValue("name");
    }

    @Override
    public XMLInterface getXMLElement(int i) {
        // An out-of-range index returns null instead of throwing.
        if (i>=0 && i<m_Selections.size()) return m_Selections.get(i);
        return null;
    }

    @Override
    public void addXMLElement(int i, XMLInterface element) {
        // Inserts at position i, so i must lie in 0..size or the list throws
        // IndexOutOfBoundsException.
        m_Selections.add(i, (SelectionDesc)element);
    }

    @Override
    public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected) {
        return false;
    }

    @Override
    public String getNodeText() {
        return m_Name;
    }

    @Override
    public Image getNodeIcon() {
        return null;
    }

    @Override
    public boolean canInsert(Object t)
    {
        // Accepts either a Class or an instance. Matching is on the exact class, so a subclass of
        // SelectionDesc is refused.
        if(!(t instanceof Class)) t=t.getClass();
        return t.equals(SelectionDesc.class);
    }

    @Override
    public void remove(DragableTree tree, DragableNode child) {
        // Removal goes by equals, and a child not in the list is ignored.
        m_Selections.remove(child);
    }

    @Override
    public void insert(DragableTree tree, DragableNode child, int index) {
        m_Selections.add(index,(SelectionDesc)child);
    }

    @Override
    public int getChildCount() {
        return m_Selections.size();
    }

    @Override
    public DragableNode getChildAt(DragableTree tree, int index) {
        return m_Selections.get(index);
    }

    @Override
    public boolean canBeSelected() {
        return true;
    }

    @Override
    public boolean isAlwaysVisible() {
        return false;
    }

    @Override
    public boolean canHaveChildren() {
        return true;
    }

    @Override
    public DragableNode createClone(DragableTree tree) {
        return null;
    }

    @Override
    public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
        // Returns the first contained rule's objection, so one referenced rule blocks deleting the
        // whole category.
        for (SelectionDesc x : m_Selections) {
            String msg = x.cannotBeDeleted(tree,parent);
            if (msg != null) return msg;
        }
        return null;
    }

}
