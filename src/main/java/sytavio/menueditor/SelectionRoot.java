/*
 * Top-level container of selection-rule categories, held by RootDesc at child index 5. Its ordered
 * category list is both its tree children and its XML children, and it has no XML attributes.
 * getSelection finds a rule by name across every category, and the node always refuses deletion.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class SelectionRoot implements Serializable,DragableNode,XMLInterface,Iterable<SelectionCategory> {
    private static String XML_NAME = "selection-rule-root";
    private LinkedList<SelectionCategory> m_Categories = new LinkedList<SelectionCategory>();



    @Override
    public Iterator<SelectionCategory> iterator() {
        return m_Categories.iterator();
    }

    /**
     * Searches categories in order, then the rules in each. The first case-insensitive name match
     * wins, null means no match, and name must be non-null.
     */
    public SelectionDesc getSelection(String name) {
        for (SelectionCategory ccc : this) {
            for (SelectionDesc cc : ccc) {
                if (name.equalsIgnoreCase(cc.getName())) return cc;
            }
        }
        return null;
    }

    @Override
    public void writeXMLAttributes(XMLOutputStream out) {
    }

    @Override
    public void readXMLAttributes(Attributes att) {
    }

    @Override
    public XMLInterface getXMLElement(int i) {
        if (i>=0 && i<m_Categories.size()) return m_Categories.get(i);
        return null;
    }

    @Override
    public void addXMLElement(int i, XMLInterface element) {
        // Positional insert: i must lie in 0..size.
        m_Categories.add(i, (SelectionCategory)element);
    }

    @Override
    public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected) {
        return false;
    }

    @Override
    public String getNodeText() {
        return "Selection Rules";
    }

    @Override
    public Image getNodeIcon() {
        return null;
    }

    @Override
    public boolean canInsert(Object t) {
        // Matching is on the exact class, so only a SelectionCategory, given as a Class or an
        // instance, can be inserted.
        if(!(t instanceof Class)) t=t.getClass();
        return t.equals(SelectionCategory.class);
    }

    @Override
    public void remove(DragableTree tree, DragableNode child) {
        m_Categories.remove(child);
    }

    @Override
    public void insert(DragableTree tree, DragableNode child, int index) {
        m_Categories.add(index,(SelectionCategory)child);
    }

    @Override
    public int getChildCount() {
        return m_Categories.size();
    }

    @Override
    public DragableNode getChildAt(DragableTree tree, int index) {
        return m_Categories.get(index);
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
    public java.lang.String cannotBeDeleted(DragableTree tree, DragableNode parent) {
        // Always returns a reason, so the selection root can never be deleted.
        return "Selection Root cannot be deleted";
    }

}
