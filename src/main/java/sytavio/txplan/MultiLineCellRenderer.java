package sytavio.txplan;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer whose (HTML) text wraps to the width of the parent component, less the
 * indent of the child rows.
 */
public class MultiLineCellRenderer extends DefaultTreeCellRenderer
{
    private JComponent m_Parent;
    /**
     * Pixels taken off the parent's width for the indent of child rows.
     */
    private int m_ChildIdent;

    public MultiLineCellRenderer(JComponent parent, int childident)
    {
        m_Parent = parent;
        m_ChildIdent = childident;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus)
    {
        return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }

    /** As wide as the parent allows; as high as the wrapped text needs. */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        // Wraps only when the text is wider than the room and the parent is wider than the indent;
        // otherwise the single-line size stands.
        if (m_Parent != null && m_Parent.getWidth() > m_ChildIdent && d.width > m_Parent.getWidth() - m_ChildIdent)
        {
            int w = m_Parent.getWidth() - m_ChildIdent;
            // Rounds the line count up: 250 px of text in 100 px of room gives 3 lines, three
            // times the single-line height.
            int lines = (d.width + w - 1) / w;
            d = new Dimension(w, d.height * lines);
        }
        return d;
    }
}
