/*
 * Sits at the top of the precondition-rule tree and holds the ordered categories, each of which
 * holds rules. It is both the editor tree node labelled "Precondition Rules" and the XML element
 * whose children are those categories, with no XML attributes of its own. getPrecondition searches
 * every category for a rule by name, and cannotBeDeleted always returns a refusal message.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class PrecondtionRoot implements Serializable, DragableNode, XMLInterface,
		Iterable<PreconditionCategory> {

	

	private static String XML_NAME = "precondition-rule-root";

	private LinkedList<PreconditionCategory> m_Categories = new LinkedList<PreconditionCategory>();

	public Iterator<PreconditionCategory> iterator() {
		return m_Categories.iterator();
	}

	/**
	 * The search runs through categories, then rules, in order, and the first match wins. Matching
	 * ignores case, so "bridge" finds a rule named "BRIDGE". The name passed in must be non-null,
	 * and null is returned when no rule matches.
	 */
	public PreconditionDesc getPrecondition(String name) {
		for (PreconditionCategory ccc : this) {
			for (PreconditionDesc cc : ccc) {
				if (name.equalsIgnoreCase(cc.getName()))
					return cc;
			}
		}
		return null;
	}

	public void writeXMLAttributes(XMLOutputStream out) {
	}

	public void readXMLAttributes(Attributes att) {
	}

	public XMLInterface getXMLElement(int i) {
		if (i >= 0 && i < m_Categories.size())
			return m_Categories.get(i);
		else
			return null;
	}

	public void addXMLElement(int i, XMLInterface element) {
		// The index is honoured, so an index greater than the current size throws
		// IndexOutOfBoundsException.
		m_Categories.add(i, (PreconditionCategory) element);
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
		return "Precondition Rules";
	}

	public Image getNodeIcon() {
		return null; // we use no icon
	}

	public boolean canInsert(Object type) {
		Class<? extends Object> cls;

		// Only the exact PreconditionCategory class is accepted, so a rule cannot be placed
		// directly under the root.
		if (type instanceof Class<?>)
			cls = (Class<? extends Object>) type;
		else
			cls = type.getClass();

		return cls.equals(PreconditionCategory.class);
	}

	public void remove(DragableTree tree, DragableNode child) {
		// Removal matches by equals, and the category's rules leave along with it.
		m_Categories.remove(child);
	}

	public void insert(DragableTree tree, DragableNode child, int index) {
		m_Categories.add(index, (PreconditionCategory) child);
	}

	public int getChildCount() {
		return m_Categories.size();
	}

	public DragableNode getChildAt(DragableTree tree, int index) {
		return m_Categories.get(index);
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
		// A non-null message signals a refusal, matching PreconditionCategory, which returns null
		// only when deletion is allowed.
		return "Precondition Root cannot be deleted";
	}
}
