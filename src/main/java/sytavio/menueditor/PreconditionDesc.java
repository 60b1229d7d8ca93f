/*
 * Models a named precondition rule with a tooltip, whose expression is an ordered list of
 * PreconditionSpecifier terms loaded from XML child elements. In the editor tree it acts as a
 * leaf: canInsert refuses every type, insert and remove do nothing, and no children are reported.
 * The tree constructor picks a name not yet used by any rule in any category under the RootDesc
 * precondition root. cannotBeDeleted scans the RootDesc menus and keeps the rule while a menu
 * names it as its custom precondition.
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

public class PreconditionDesc implements Serializable, DragableNode, XMLInterface,
		Iterable<PreconditionSpecifier> {
	private static String XML_NAME = "precondition-rule";

	private String m_Name = "Untitled Precondition Rule";

	private String m_TooltipText;

	private LinkedList<PreconditionSpecifier> m_Expression = new LinkedList<PreconditionSpecifier>();

	public String getName() {
		return m_Name;
	}

	/**
	 * @return The tooltip for the precondition rule.
	 */
	public String getTooltipText() {
		return m_TooltipText;
	}

	/**
	 * Empty constructor for creating this class via reflection.
	 */
	public PreconditionDesc() {
	}

	/**
	 * Returns the live list, so any change the caller makes alters this rule's expression
	 * directly.
	 */
	public LinkedList<PreconditionSpecifier> getExpression() {
		return m_Expression;
	}

	/**
	 * Each clash raises cnt and retries with a suffix. For example, if "Untitled Precondition
	 * Rule" and "Untitled Precondition Rule (2)" already exist, passes 1 and 2 clash and pass 3
	 * settles on "(3)". The comparison is case-sensitive, and the tree root must be a RootDesc for
	 * the cast to succeed.
	 */
	public PreconditionDesc(DragableTree tree) {
		int cnt = 0;
		boolean more;
		do {
			more = false;
			cnt++;
			if (cnt > 1)
				m_Name = "Untitled Precondition Rule (" + cnt + ")";
			for (PreconditionCategory pcc : ((RootDesc) tree.getRoot())
					.getPreconditionRoot()) {
				for (PreconditionDesc pc : pcc) {
					if (pc.getName().equals(m_Name))
						more = true;
				}
			}
		} while (more);
	}

	public void writeXMLAttributes(XMLOutputStream out) {
		out.writeAttribute("name", m_Name);
		out.writeAttribute("tooltip", m_TooltipText);
	}

	public void readXMLAttributes(Attributes att) {
		// Each missing attribute gets a fallback. The tooltip fallback uses the name after its own
		// fallback, so an element with no attributes gets "Undefined tooltip for 'Untitled
		// Clinical Condition'".
		m_Name = att.getValue("name");
		if (m_Name == null)
			m_Name = "Untitled Clinical Condition";

		m_TooltipText = att.getValue("tooltip");
		if (m_TooltipText == null)
			m_TooltipText = "Undefined tooltip for '" + m_Name + "'";
	}

	public XMLInterface getXMLElement(int i) {
		if (i >= 0 && i < m_Expression.size())
			return m_Expression.get(i);
		else
			return null;
	}

	public void addXMLElement(int i, XMLInterface element) {
		// The index is ignored, and specifiers are appended in the order they are added.
		m_Expression.add((PreconditionSpecifier) element);
	}

	/**
	 * No custom painting is done for this node.
	 */
	public boolean paintNode(DragableTree tree, Graphics2D g2,
			Rectangle iconrect, Rectangle textrect, int baseline,
			boolean selected) {
		return false;
	}

	public String getNodeText() {
		return m_Name;
	}

	public Image getNodeIcon() {
		return null; // we use no icon
	}

	public boolean canInsert(Object type) {
		return false;
	}

	public void remove(DragableTree tree, DragableNode child) {
	}

	public void insert(DragableTree tree, DragableNode child, int index) {
	}

	public int getChildCount() {
		return 0;
	}

	public DragableNode getChildAt(DragableTree tree, int index) {
		return null;
	}

	public boolean canBeSelected() {
		return true;
	}

	public boolean isAlwaysVisible() {
		return false;
	}

	public boolean canHaveChildren() {
		return true;
	}

	public DragableNode createClone(DragableTree tree) {
		return null;
	}

	public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
		RootDesc root = (RootDesc) tree.getRoot();
		// Only the first menu that references this rule is reported, and names must match exactly,
		// including case.
		for (DentalMenuItem menu : root.getMenuRoot()) {
			if (m_Name.equals(menu.getCustomPreconditon()))
				return "is referenced from menu " + menu.getID() + " '"
						+ menu.getDescription() + "'";
		}
		return null;
	}

	/**
	 * Returns a raw Iterator over the specifiers in expression order.
	 */
	public Iterator iterator() {
		return m_Expression.iterator();
	}

}
