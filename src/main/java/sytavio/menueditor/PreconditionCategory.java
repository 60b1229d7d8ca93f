/*
 * Holds a named, ordered group of precondition rules that serves both as a node in the editor tree
 * and as an XML element. One LinkedList backs both roles: the tree changes and lists it through
 * insert, remove, getChildAt and getChildCount, while the XML layer reads and fills it by index
 * through getXMLElement and addXMLElement. Iterating a category yields its rules, which
 * PreconditionDesc uses when it checks for name clashes. Only the name is stored as an XML
 * attribute.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class PreconditionCategory implements Serializable, DragableNode, XMLInterface, Iterable<PreconditionDesc>
{
    private static String XML_NAME = "precondition-rule-category";

    private String m_Name = "Untitled";

    private LinkedList<PreconditionDesc> m_Preconditions = new LinkedList<PreconditionDesc>();

    public Iterator<PreconditionDesc> iterator()
    {
        return m_Preconditions.iterator();
    }

    public void writeXMLAttributes(XMLOutputStream out)
    {
        out.writeAttribute("name", m_Name);
    }

    public void readXMLAttributes(Attributes att)
    {
        // A missing "name" attribute leaves m_Name null and replaces the "Untitled" default.
        m_Name = att.getValue("name");
    }

    public XMLInterface getXMLElement(int i)
    {
        // Out-of-range indexes yield null instead of throwing; for example, index 2 in a category
        // with two rules returns null.
        if (i >= 0 && i < m_Preconditions.size())
            return m_Preconditions.get(i);
        else
            return null;
    }

    public void addXMLElement(int i, XMLInterface element)
    {
        // The index is honoured, so an index greater than the current size throws
        // IndexOutOfBoundsException.
        m_Preconditions.add(i, (PreconditionDesc) element);
    }

    /**
     * No custom painting is done for this node.
     */
    public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected)
    {
        return false;
    }

    public String getNodeText()
    {
        return m_Name;
    }

    public Image getNodeIcon()
    {
        return null; // we use no icon
    }

    public boolean canInsert(Object type)
    {
        Class<? extends Object> cls;

        // Callers may pass either a class or a node instance, and only the exact PreconditionDesc
        // class is accepted.
        if (type instanceof Class<?>)
            cls = (Class<? extends Object>) type;
        else
            cls = type.getClass();

        return cls.equals(PreconditionDesc.class);
    }

    public void remove(DragableTree tree, DragableNode child)
    {
        // Removal matches by equals and does nothing if the child is not present.
        m_Preconditions.remove(child);
    }

    public void insert(DragableTree tree, DragableNode child, int index)
    {
        m_Preconditions.add(index, (PreconditionDesc) child);
    }

    public int getChildCount()
    {
        return m_Preconditions.size();
    }

    public DragableNode getChildAt(DragableTree tree, int index)
    {
        return m_Preconditions.get(index);
    }

    public boolean canBeSelected()
    {
        return true;
    }

    public boolean isAlwaysVisible()
    {
        return false;
    }

    public boolean canHaveChildren()
    {
        return true;
    }

    public DragableNode createClone(DragableTree tree)
    {
        return null;
    }

    public String cannotBeDeleted(DragableTree tree, DragableNode parent)
    {
        // The first rule that reports a reason blocks deletion of the whole category; null means
        // every rule, or an empty category, may go.
        for (PreconditionDesc x : m_Preconditions) {
            String msg = x.cannotBeDeleted(tree, parent);
            if (msg != null)
                return msg;
        }
        return null;
    }
}
