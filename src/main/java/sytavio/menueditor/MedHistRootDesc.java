/*
 * Top node of the medical and dental history tree. canInsert accepts only MedHistCategoryDesc or
 * MedHistItemDesc, given as a Class or an instance, by exact class match, and deletion is refused
 * with a message.
 */
package sytavio.menueditor;

public class MedHistRootDesc extends Descriptor
{
	private static final long serialVersionUID = 2L;

	private static final String XML_NAME = "mdh-root";

	public MedHistRootDesc(DragableNode root)
	{
		super("Medical And Dental History");
	}

	public boolean canInsert(Object t)
	{
		if (!(t instanceof Class)) t = t.getClass();
		return t.equals(MedHistCategoryDesc.class) || t.equals(MedHistItemDesc.class);
	}

	public MedHistRootDesc()
	{
	}

	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		return "Medical History Root cannot be deleted";
	}

}
