package belsatec.implant;

import java.awt.GridLayout;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The manufacturer / product line tree of the implant library: a panel holding a JTree whose
 * nodes can be added, found and selected.
 */
public class DynamicTree extends JPanel
{
	public DefaultMutableTreeNode rootNode;
	protected DefaultTreeModel treeModel;
	public JTree tree;

	public DynamicTree()
	{
		// One row and any number of columns, so the single tree fills the panel.
		super(new GridLayout(1, 0));
		rootNode = new DefaultMutableTreeNode("Root");
		treeModel = new DefaultTreeModel(rootNode);
		tree = new JTree(treeModel);
		// One node at a time, matching the single product line that setNodeSelected picks.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		add(tree);
	}

	/** Removes every node but the root. */
	public void clear()
	{
		rootNode.removeAllChildren();
		// removeAllChildren does not notify the model; without reload the tree would keep showing
		// the removed rows.
		treeModel.reload();
	}

	/** Adds a node under the root. */
	public DefaultMutableTreeNode addObject(Object child)
	{
		return addObject(rootNode, child);
	}

	/** Adds a node under the given parent and makes it visible. */
	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child)
	{
		if (parent == null)
			parent = rootNode;
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
		// Going through the model fires the insert event, so the tree shows the new last child at
		// once.
		treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
		tree.scrollPathToVisible(new TreePath(childNode.getPath()));
		return childNode;
	}

	/**
	 * Finds the product line node under the manufacturer node; null when there is none.
	 */
	public DefaultMutableTreeNode locateNode(String manufacturer, String productLine)
	{
		Enumeration<?> manus = rootNode.children();
		while (manus.hasMoreElements())
		{
			DefaultMutableTreeNode manu = (DefaultMutableTreeNode)manus.nextElement();
			// Nodes are matched by the text of their user object. When two manufacturer nodes
			// share a name, the search goes on through each of them.
			if (manu.toString().equals(manufacturer))
			{
				Enumeration<?> lines = manu.children();
				while (lines.hasMoreElements())
				{
					DefaultMutableTreeNode line = (DefaultMutableTreeNode)lines.nextElement();
					if (line.toString().equals(productLine))
						return line;
				}
			}
		}
		return null;
	}

	/** Selects the node and scrolls to it; null leaves the selection as it is. */
	public void setNodeSelected(DefaultMutableTreeNode node)
	{
		if (node == null)
			return;
		TreePath path = new TreePath(node.getPath());
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	/** Collapses every row but the root. */
	public void collapseAll()
	{
		// Walks from the last row up, so collapsing a row does not move rows not yet visited. Row
		// 0, the root, stays expanded, so the manufacturers stay listed.
		for (int row = tree.getRowCount() - 1; row > 0; row--)
			tree.collapseRow(row);
	}
}
