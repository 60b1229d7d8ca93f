/*
 * Paints a table cell as a block of its Color value; other values get the table background and no
 * tooltip.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Color cell of a table as a field filled with that colour.
 */
public class TableColorRenderer extends JLabel implements TableCellRenderer
{
	private final boolean m_Bordered;

	public TableColorRenderer(boolean bordered)
	{
		m_Bordered = bordered;
		// A JLabel is not opaque by default, and without this its background colour would not be
		// painted.
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		Color color = (value instanceof Color) ? (Color)value : table.getBackground();
		setBackground(color);
		if (m_Bordered)
		{
			Color edge = isSelected ? table.getSelectionBackground() : table.getBackground();
			// Top and bottom 2, left and right 5, in the selection colour when selected, so the
			// colour stays visible inside a frame.
			Border border = BorderFactory.createMatteBorder(2, 5, 2, 5, edge);
			setBorder(border);
		}
		if (value instanceof Color)
			setToolTipText("RGB " + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
		return this;
	}
}
