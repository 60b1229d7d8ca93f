/*
 * Shows a tree and its column values as one table: the constructor wraps the tree's TreeTableModel
 * in a TreeTableModelAdapter and makes the tree the renderer of the tree column. It then keeps the
 * tree in step with the table, because the tree paints its rows at the table's row positions.
 * Table selection is copied to the tree, row height is set on both, and presses in the tree column
 * expand or collapse nodes. The combo column choices are refilled each time an edit starts.
 */
package sytavio.txplan;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

import sytavio.txplan.datamodel.Node;

/**
 * A table whose rows are the visible rows of a tree: the tree (a TreeTableCellRenderer) paints
 * the tree column; the other columns come from the tree's TreeTableModel. The prognosis and phase
 * columns (class JComboBox) are edited with a choice of their values.
 */
public class JTreeTable extends JTable
{
    protected TreeTableCellRenderer tree;

    private JComboBox m_Phases = new JComboBox();

    public JTreeTable(TreeTableCellRenderer treeRenderer)
    {
        tree = treeRenderer;
        // The tree needs its table so that, when it paints a row, it can size itself to the
        // table's height.
        tree.m_TreeTable = this;
        TreeTableModel model = (TreeTableModel) tree.getModel();

        super.setModel(new TreeTableModelAdapter(model, tree));

        setDefaultRenderer(TreeTableModel.class, tree);
        // One combo box serves every JComboBox column; its items are replaced for the column being
        // edited, so the prognosis and phase columns share it.
        setDefaultEditor(JComboBox.class, new DefaultCellEditor(m_Phases)
        {
            @Override
            public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                fillChoices(getColumnName(column));
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        });
        setPhaseNames(false);
        setShowGrid(false);
        // A tree without a fixed row height reports 0 or less, and then 18 pixels is used. Table
        // and tree rows must match, because the renderer shifts the tree up by row × row height.
        setRowHeight(tree.getRowHeight() > 0 ? tree.getRowHeight() : 18);

        getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // The tree paints the selection itself, so the table's selected rows are mirrored
                // as tree paths.
                int[] rows = getSelectedRows();
                TreePath[] paths = new TreePath[rows.length];
                for (int i = 0; i < rows.length; i++)
                    paths[i] = tree.getPathForRow(rows[i]);
                tree.setSelectionPaths(paths);
            }
        });

        // clicks in the tree column expand and collapse the nodes
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                int column = columnAtPoint(e.getPoint());
                int row = rowAtPoint(e.getPoint());
                if (column < 0 || row < 0 || getColumnClass(column) != TreeTableModel.class)
                    return;
                TreePath p = tree.getPathForRow(row);
                java.awt.Rectangle b = tree.getRowBounds(row);
                // This is the press position inside the tree cell, in the same coordinates as the
                // tree's row bounds.
                int x = e.getX() - getCellRect(row, column, false).x;
                if (p == null || b == null || tree.getModel().isLeaf(p.getLastPathComponent()))
                    return;
                // A press left of the node's bounds (the expand handle area) or a double click
                // toggles the node; a single press on the label does not. For example, with bounds
                // starting at x 40, a press at cell x 25 toggles.
                if (x < b.x || e.getClickCount() == 2)
                {
                    if (tree.isExpanded(p))
                        tree.collapsePath(p);
                    else
                        tree.expandPath(p);
                }
            }
        });
    }

    public TreeTableCellRenderer getTree()
    {
        return tree;
    }

    /**
     * Selects which phase list is used; it is read when an edit starts, so a change applies from
     * the next edit.
     */
    private boolean m_Ortho;

    /** The phase choices: I, II, III or, for an orthodontic plan, I, II, Ret. */
    public void setPhaseNames(boolean ortho)
    {
        m_Ortho = ortho;
    }

    private void fillChoices(String column)
    {
        m_Phases.removeAllItems();
        String[] items;
        // The column heading picks the list: "Prognosis" gets the prognosis values, and any other
        // combo column gets the phase values.
        if ("Prognosis".equals(column))
            items = new String[] { Node.PROGNOSIS_GOOD, Node.PROGNOSIS_FAIR, Node.PROGNOSIS_GUARDED, Node.PROGNOSIS_POOR, Node.PROGNOSIS_NA };
        else if (m_Ortho)
            items = new String[] { Node.PHASE_ONE_ORTHO, Node.PHASE_TWO_ORTHO, Node.PHASE_THREE_ORTHO, Node.PHASE_NA_ORTHO };
        else
            items = new String[] { Node.PHASE_ONE, Node.PHASE_TWO, Node.PHASE_THREE, Node.PHASE_NA };
        for (String s : items)
            m_Phases.addItem(s);
    }

    @Override
    public void setRowHeight(int rowHeight)
    {
        super.setRowHeight(rowHeight);
        // The null check covers calls made while the JTable constructor runs, before tree is
        // assigned. Comparing the heights avoids setting the tree again when it already matches.
        if (tree != null && tree.getRowHeight() != rowHeight)
            tree.setRowHeight(getRowHeight());
    }
}
