/*
 * Single selection rule with a name, a tooltip and an ordered expression of SelectionSpecifier
 * terms. The terms are XML children and can be iterated, but in the tree the rule is a leaf. The
 * tree constructor picks a default name that is not yet used, and deletion is refused while a menu
 * names this rule as its custom precondition.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.menus.DentalMenuItem;

public class SelectionDesc implements Serializable,DragableNode,XMLInterface,Iterable<SelectionSpecifier> {
    private static String XML_NAME = "selection-rule";
    private String m_Name = "Untitled Selection Rule";
    private String m_TooltipText;
    private LinkedList<SelectionSpecifier> m_Expression = new LinkedList<SelectionSpecifier>();


    public String getName() { return m_Name; }
    public String getTooltipText() { return m_TooltipText; }

    public SelectionDesc() { }


    public LinkedList<SelectionSpecifier> getExpression()
    {
        return m_Expression;
    }



    /**
     * Picks a unique default name. On the first pass cnt is 1 and the base name is kept. If any
     * rule in any category already has that exact, case-sensitive name, cnt becomes 2 and the name
     * becomes "Untitled Selection Rule (2)", and so on. The tree root must be a RootDesc with a
     * non-null selection root.
     */
    public SelectionDesc(DragableTree tree) {
        int cnt = 0;
        boolean more;
        do {
            more = false;
            if (++cnt > 1)
                m_Name = "Untitled Selection Rule"+" ("+cnt+")";
            for(SelectionCategory pcc : ((RootDesc)tree.getRoot()).getSelectionRoot()) {
                for(SelectionDesc pc : pcc)
                    if (pc.getName().equals(m_Name)) more = true;
            }
        }
        while (more);
    }

    @Override
    public void writeXMLAttributes(XMLOutputStream out) {
        out.writeAttribute("name", m_Name);
        out.writeAttribute("tooltip", m_TooltipText);
    }

    @Override
    public void readXMLAttributes(Attributes att) {
        m_Name = att.getValue("name");
        // A missing name gets a fixed default. A missing tooltip is built from the name, so a rule
        // named X gets "Undefined tooltip for 'X'".
        if (m_Name == null) m_Name = "Untitled Clinical Condition";
        m_TooltipText = att.getValue("tooltip");
        if (m_TooltipText == null) m_TooltipText = "Undefined tooltip for '"+m_Name+"'";
    }

    @Override
    public XMLInterface getXMLElement(int i) {
        if (i>=0 && i<m_Expression.size()) return m_Expression.get(i);
        return null;
    }

    @Override
    public void addXMLElement(int i, XMLInterface element) {
        // The index is ignored and terms are appended, so the expression order follows the order
        // of the calls.
        m_Expression.add((SelectionSpecifier)element);
    }

    @Override
    public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected) {
        return false;
    }

    @Override
    public String getNodeText() { return m_Name; }

    @Override
    public Image getNodeIcon() { return null; }

    @Override
    public boolean canInsert(Object t) {
        // A leaf in the tree: nothing can be inserted, insert and remove do nothing, and it
        // reports no children.
        return false;
    }

    @Override public void remove(DragableTree tree, DragableNode child) { }

    @Override
    public void insert(DragableTree tree, DragableNode child, int index) { }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public DragableNode getChildAt(DragableTree tree, int index) {
        return null;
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
        return false;
    }

    @Override
    public DragableNode createClone(DragableTree tree) {
        return null;
    }

    public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
        RootDesc root = (RootDesc)tree.getRoot();
        // Check referenced Menus
        for (DentalMenuItem menu : root.getMenuRoot()) {
            // A menu references this rule when its custom precondition string equals the name
            // exactly. The first such menu's ID and description are returned as the reason.
            if (m_Name.equals(menu.getCustomPreconditon())) {
                return "is referenced from menu "+menu.getID()+" '"+menu.getDescription()+"'";
            }
        }
        return null;
    }

    @Override
    public Iterator iterator() {
        // Raw iterator over the expression terms, in list order.
        return m_Expression.iterator();
    }
}
