package belsatec.ui.jtreetable;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A TreeTableCellRenderer is a Tree which is used as the cell renderer of a tree table.
 */
public abstract class TreeTableCellRenderer extends JTree implements TableCellRenderer {

	private JTreeTable m_TreeTable;
	/** The table row to which this tree renderer is assigned. */
	protected int visibleRow;
	/** Border painted around the visible row, if set. */
	protected Border highlightBorder;

	/**
	 * Constructs a TreeTableCellRenderer which displays the tree of the given
	 * <code>JTree</code>.
	 * @param tree The tree, which is used to render the tree cell data.
	 */
	public TreeTableCellRenderer( JTree tree ) {
		super( tree.getModel() );
		// The fixed height of 19 keeps tree rows and table rows aligned. No tree table is assigned
		// yet, so only the tree changes here.
		setRowHeight( 19 );
	}

	/**
	 * Constructs a TreeTableCellRenderer containing the given
	 * <code>TreeModel</code>.
	 * @param treeModel A <code>TreeModel</code> containing tree nodes to be displayed.
	 */
	public TreeTableCellRenderer( TreeModel treeModel ) {
        super(treeModel);
        setRowHeight(19);
        // enable tooltips for this tree
        ToolTipManager.sharedInstance().registerComponent(this);
	}

	public void updateUI() {
		super.updateUI();
		TreeCellRenderer tcr = getCellRenderer();
		// Only the default renderer exposes selection colors. Any other renderer keeps its own.
		if ( tcr instanceof DefaultTreeCellRenderer ) {
			DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer)tcr;
			// use the table's selection colors
			dtcr.setTextSelectionColor(
				UIManager.getColor( "Table.selectionForeground" ));
			dtcr.setBackgroundSelectionColor(
                    UIManager.getColor("Table.selectionBackground"));
		}
	}

	/**
	 * Updates the <code>treeTable</code> if the row height really changed.
	 * @param rowHeight New row height setting.
	 */
	public void setRowHeight( int rowHeight ) {
		// Non-positive heights are ignored. The table is changed only when its height differs,
		// which avoids loops if the table sets the height back on this tree.
		if ( rowHeight > 0 ) {
			super.setRowHeight( rowHeight );
			if ( getTreeTable() != null && getTreeTable().getRowHeight() != rowHeight ) {
				getTreeTable().setRowHeight( getRowHeight() );
			}
		}
	}

   /**
    * Sets the bounds of this renderer; if a tree table is assigned, the y-value is 0
    * and the height is the height of the tree table.
    */
	public void setBounds( int x, int y, int w, int h ) {
		if ( getTreeTable() != null ) {
			// Makes the tree span the full table height from y=0. paint then shifts it by
			// visibleRow rows.
			super.setBounds( x, 0, w, getTreeTable().getHeight() );
		}
		else {
			super.setBounds( x, y, w, h );
		}
	}

	/**
	 * Overrides <code>JComponent.paint</code> to render the tree table cell.
	 * Translates to the visible row and paints the highlight border, if any.
	 */
	public void paint( Graphics g ) {
		if ( getTreeTable() != null ) {
			// Shifts up so that row visibleRow lands at the cell top. For example, row 3 at height
			// 19 moves by -57. The border is drawn in the same shifted coordinates.
			g.translate( 0, -visibleRow * getRowHeight() );
		}
		super.paint( g );
		if ( highlightBorder != null ) {
			highlightBorder.paintBorder( this, g, 0, visibleRow * getRowHeight(), getWidth(), getRowHeight() );
		}
	}

	/**
	 * Sets the selected row to a new value.
	 * If a tree table is assigned, the row is selected in the table.
	 */
	public void setSelectionRow( int row ) {
		if ( getTreeTable() != null ) {
			// With a table attached, selection lives in the table and the tree's own selection is
			// left unchanged.
			getTreeTable().setRowSelectionInterval( row, row );
		}
		else {
			super.setSelectionRow( row );
		}
	}

	/**
	 * Starts editing the <code>TreeNode</code> at the given path and, of course,
	 * shows the editorComponent.
	 */
	public void startEditingAtPath( TreePath path ) {
		if ( getTreeTable() != null ) {
			// Editing goes through column 0 of the table. The row is selected and scrolled into
			// view before editCellAt so that the editor appears on screen with focus.
			int row = getRowForPath( path );
			getTreeTable().setRowSelectionInterval( row, row );
			// scroll row visible vertically first
			getTreeTable().scrollRectToVisible( getTreeTable().getCellRect( row, 0, true ));
			// set focus to table
			getTreeTable().requestFocus();
			// start editing of the node too
			getTreeTable().editCellAt( row, 0 );
		}
		else {
			super.startEditingAtPath( path );
		}
	}

	/**
	 * This abstract method of the <code>TableCellRenderer</code> implements the
	 * rendering of the tree table rows.
	 * @see javax.swing.table.TableCellRenderer getTableCellRendererComponent
	 */
	public abstract Component getTableCellRendererComponent( 
		JTable table, 
		Object value, 
		boolean isSelected, 
		boolean hasFocus, 
		int row, 
		int column );

	public JTreeTable getTreeTable() {
		return m_TreeTable;
	}

	public void setTreeTable( JTreeTable treeTable ) {
		m_TreeTable = treeTable;
	}

}; // class TreeTableCellRenderer
