/*
 * Shows a table or list cell's full value as the tool tip when it doesn't fit its cell. On each
 * mouse move over a registered component, the cell under the pointer is rendered with its own
 * renderer. If the renderer is wider than the cell, the tip is set to the value's text. Leaving
 * the component clears the tip. One listener, held by a lazily created singleton, serves every
 * registered component.
 */
package cyrerex.datatips;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows the whole content of a table or list cell whose text does not fit, as the component's
 * tool tip while the mouse is over that cell.
 */
public class DataTipManager {

	/**
	 * Created on the first call to get(), which is synchronized so that callers share one
	 * instance.
	 */
	private static DataTipManager m_Instance;

	private final MouseAdapter m_Listener = new MouseAdapter() {
		@Override
		public void mouseMoved(MouseEvent e) {
			JComponent c = (JComponent) e.getSource();
			String tip = null;
			if (c instanceof JTable) {
				tip = tableTip((JTable) c, e.getPoint());
			} else if (c instanceof JList) {
				tip = listTip((JList) c, e.getPoint());
			}
			c.setToolTipText(tip);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			((JComponent) e.getSource()).setToolTipText(null);
		}
	};

	private DataTipManager() {
	}

	public static synchronized DataTipManager get() {
		if (m_Instance == null) {
			m_Instance = new DataTipManager();
		}
		return m_Instance;
	}

	public void register(JTable table) {
		add(table);
	}

	public void register(JList list) {
		add(list);
	}

	private void add(JComponent c) {
		// Removing first means registering the same component twice still leaves the listener
		// attached only once.
		c.removeMouseMotionListener(m_Listener);
		c.removeMouseListener(m_Listener);
		c.addMouseMotionListener(m_Listener);
		c.addMouseListener(m_Listener);
	}

	static String tableTip(JTable table, Point p) {
		int row = table.rowAtPoint(p);
		int col = table.columnAtPoint(p);
		if (row < 0 || col < 0) {
			return null;
		}
		Object value = table.getValueAt(row, col);
		TableCellRenderer r = table.getCellRenderer(row, col);
		// Rendered as neither selected nor focused, since only its preferred width is used.
		Component rc = r.getTableCellRendererComponent(table, value, false, false, row, col);
		Rectangle cell = table.getCellRect(row, col, false);
		return tip(value, rc, cell);
	}

	static String listTip(JList list, Point p) {
		int index = list.locationToIndex(p);
		if (index < 0) {
			return null;
		}
		Rectangle cell = list.getCellBounds(index, index);
		// locationToIndex gives the nearest cell even for points below the last one, so a point
		// outside that cell's bounds gets no tip.
		if (cell == null || !cell.contains(p)) {
			return null;
		}
		Object value = list.getModel().getElementAt(index);
		ListCellRenderer r = list.getCellRenderer();
		Component rc = r.getListCellRendererComponent(list, value, index, false, false);
		return tip(value, rc, cell);
	}

	private static String tip(Object value, Component rc, Rectangle cell) {
		// For example, text needing 140 pixels in a 100 pixel cell gets a tip, while 100 or less
		// does not. Null values and empty text give null, which clears the tip.
		if (value == null || rc.getPreferredSize().width <= cell.width) {
			return null;
		}
		String s = value.toString();
		return s.length() == 0 ? null : s;
	}
}
