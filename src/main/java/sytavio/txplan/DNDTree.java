package sytavio.txplan;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * A tree whose nodes are dragged and dropped by an AbstractTreeTransferHandler.
 */
public class DNDTree extends JTree
{
    /**
     * Shows the given model as it is; drag and drop handling is attached from outside.
     */
    public DNDTree(TreeModel model)
    {
        super(model);
    }

    /** A new empty root node. */
    public static DefaultMutableTreeNode createTree()
    {
        // The root has no user object and no children; callers add the children themselves.
        return new DefaultMutableTreeNode();
    }
}
