/*
 * Lets the user drag the selected node of a tree, or of the tree inside a JTreeTable, and drop it
 * within the same component. The constructors register the handler as both the drag gesture
 * listener and the drop target listener of that component. A drag stores the node in
 * m_DraggedNode, and drop-target events convert the mouse point to tree coordinates and ask the
 * subclass's canPerformAction. A drop hands the node and a target node to executeDrop.
 */
package sytavio.txplan;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Drags the selected node of a tree (or of the tree of a JTreeTable) and drops it on a node of
 * the same tree: the subclass decides whether a drop may happen (canPerformAction) and performs
 * it (executeDrop).
 */
public abstract class AbstractTreeTransferHandler extends TransferHandler implements DragGestureListener, DragSourceListener, DropTargetListener
{
    protected TreeTableCellRenderer tree;
    /**
     * Set only by the JTreeTable constructor; toTree uses it to shift points.
     */
    private JTreeTable m_TreeTable;
    /**
     * Node of the drag in progress from this handler, null between drags.
     */
    private Object m_DraggedNode;
    protected String m_Name;

    public AbstractTreeTransferHandler(TreeTableCellRenderer tree, int action, boolean drawIcon, String name)
    {
        this(tree, tree, action, name);
    }

    public AbstractTreeTransferHandler(JTreeTable treeTable, int action, boolean drawIcon, String name)
    {
        // The table is the listening component, while paths come from its tree.
        this(treeTable.getTree(), treeTable, action, name);
        m_TreeTable = treeTable;
    }

    private AbstractTreeTransferHandler(TreeTableCellRenderer tree, Component component, int action, String name)
    {
        this.tree = tree;
        m_Name = name;
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(component, action, this);
        new DropTarget(component, action, this);
    }

    public abstract boolean canPerformAction(TreeTableCellRenderer target, Object draggedNode, int action, Point location);

    public abstract boolean executeDrop(TreeTableCellRenderer target, Object draggedNode, Object newParentNode, int action);

    /** The point in the tree's coordinates (a table's point lies right of the tree column's left edge). */
    private Point toTree(Point p)
    {
        // Subtracts the left edge of the first TreeTableModel column, read from row 0. With that
        // column at x=120, a table point (150,40) becomes (30,40); y is unchanged.
        if (m_TreeTable == null)
            return p;
        for (int c = 0; c < m_TreeTable.getColumnCount(); c++)
            if (m_TreeTable.getColumnClass(c) == TreeTableModel.class)
                return new Point(p.x - m_TreeTable.getCellRect(0, c, true).x, p.y);
        return p;
    }

    public void dragGestureRecognized(DragGestureEvent dge)
    {
        // Only a selected node can be dragged; without a selection no drag starts.
        TreePath path = tree.getSelectionPath();
        if (path == null)
            return;
        m_DraggedNode = path.getLastPathComponent();
        dge.startDrag(DragSource.DefaultMoveDrop, new TransferableNode(m_DraggedNode), this);
    }

    public void dragEnter(DragSourceDragEvent dsde)
    {
    }

    public void dragOver(DragSourceDragEvent dsde)
    {
    }

    public void dropActionChanged(DragSourceDragEvent dsde)
    {
    }

    public void dragExit(DragSourceEvent dse)
    {
    }

    /**
     * Cleared so drop-target events after this drag are rejected until a new drag starts here.
     */
    public void dragDropEnd(DragSourceDropEvent dsde)
    {
        m_DraggedNode = null;
    }

    public void dragEnter(DropTargetDragEvent dtde)
    {
        dragOver(dtde);
    }

    public void dragOver(DropTargetDragEvent dtde)
    {
        // Uses the stored node rather than the transferable, so only drags started by this handler
        // are accepted.
        if (m_DraggedNode != null && canPerformAction(tree, m_DraggedNode, dtde.getDropAction(), toTree(dtde.getLocation())))
            dtde.acceptDrag(dtde.getDropAction());
        else
            dtde.rejectDrag();
    }

    public void dropActionChanged(DropTargetDragEvent dtde)
    {
        dragOver(dtde);
    }

    public void dragExit(DropTargetEvent dte)
    {
    }

    public void drop(DropTargetDropEvent dtde)
    {
        Point p = toTree(dtde.getLocation());
        int action = dtde.getDropAction();
        if (m_DraggedNode == null || !canPerformAction(tree, m_DraggedNode, action, p))
        {
            dtde.rejectDrop();
            return;
        }
        // A drop reported with no action is accepted as a move.
        dtde.acceptDrop(action == DnDConstants.ACTION_NONE ? DnDConstants.ACTION_MOVE : action);
        // The selected path is tried before the path under the drop point, which is used only when
        // nothing is selected.
        TreePath target = tree.getSelectionPath();
        if (target == null)
            target = tree.getPathForLocation(p.x, p.y);
        Object newParent = target == null ? null : target.getLastPathComponent();
        // newParent may be null; executeDrop's result reports whether the drop succeeded.
        dtde.dropComplete(executeDrop(tree, m_DraggedNode, newParent, action));
    }
}
