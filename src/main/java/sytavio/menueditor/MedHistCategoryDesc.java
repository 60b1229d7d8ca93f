/*
 * Describes a medical history category node in the menu tree. It reads and writes XML only through
 * Descriptor, accepts only MedHistItemDesc children, and returns null from cannotBeDeleted.
 */
package sytavio.menueditor;

import org.xml.sax.Attributes;

public class MedHistCategoryDesc extends Descriptor {

	private static final long serialVersionUID = 2L;
	private static final String XML_NAME = "mdh-category";

	public MedHistCategoryDesc() {
	}

	public MedHistCategoryDesc(DragableNode root) {
		super("New Medical Category");
	}

	public boolean isHidden() {
		return m_Hidden;
	}

	@Override
	public void readXMLAttributes(Attributes atts) {
		super.readXMLAttributes(atts);
	}

	@Override
	public void writeXMLAttributes(XMLOutputStream out) {
		super.writeXMLAttributes(out);
	}

	@Override
	public boolean canInsert(Object t) {
		// An instance is replaced by its class before the exact comparison, so subclasses of
		// MedHistItemDesc are refused.
		if (!(t instanceof Class))
			t = t.getClass();
		return t.equals(MedHistItemDesc.class);
	}

	public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
		return null;
	}
}
