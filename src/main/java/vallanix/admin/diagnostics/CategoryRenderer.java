package vallanix.admin.diagnostics;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the display name of a CategoryCache in the alert category combo of TrigParamPanel.
 */
class CategoryRenderer extends DefaultListCellRenderer
{
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// The super call sets the colours and border for selection and focus. Only the text is
		// replaced, and values other than CategoryCache keep their toString text.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof CategoryCache)
		{
			setText(((CategoryCache) value).m_name);
		}
		return this;
	}
}
