/*
 * Base for form panels whose subclasses fill two parallel arrays, m_Fields and m_LabelStrings,
 * indexed alike. Dirty tracking combines a panel flag, set by toggle actions, with the dirty state
 * of each RxTextField. Bulk clear, editable and focus operations dispatch on the component type.
 * An OK/Cancel row calls overridable hooks. Until a subclass assigns m_Fields, the field
 * operations do nothing.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import ralradex.res.RxText;

/**
 * Simple panel class with convenience methods to retrieve field values by
 * index.
 */
public abstract class RxPanel extends JPanel
{
	/**
	 * Once set, stays true until setClean; both toggle actions and isDirty set it.
	 */
	protected boolean		m_bIsDirty = false;
	/**
	 * Null entries are allowed and skipped by every bulk operation.
	 */
	protected JComponent[]	m_Fields = null;
	protected String[]		m_LabelStrings = null;
	protected JButton		m_ButtonOK;
	protected JButton		m_ButtonCancel;

	/**
	 * nAxis is a BoxLayout axis constant; a null title leaves the panel without a border.
	 */
	public RxPanel(int nAxis, String strTitle)
	{
		setLayout(new BoxLayout(this, nAxis));

		if (strTitle != null)
		{
			setBorder(BorderFactory.createTitledBorder(strTitle));
		}

		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);

	}

	public boolean isDirty()
	{
		if (m_Fields != null)
		{
			// Stops scanning at the first dirty text field and latches the panel flag, so later
			// calls return true without rescanning until setClean.
			for (int n = 0; n < m_Fields.length && !m_bIsDirty; n++)
			{
				if (m_Fields[n] != null && m_Fields[n] instanceof RxTextField && ((RxTextField) m_Fields[n]).isDirty())
				{
					m_bIsDirty = true;
				}
			}
		}

		return m_bIsDirty;
	}

	/**
	 * Resets each RxTextField and then the panel flag; other field types keep no per-field dirty
	 * state here.
	 */
	public void setClean()
	{
		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length; n++)
			{
				if (m_Fields[n] != null && m_Fields[n] instanceof RxTextField)
				{
					((RxTextField) m_Fields[n]).setClean();
					m_bIsDirty = true;
				}
			}

		}

		m_bIsDirty = false;
	}

	public void clearFields()
	{
		// Clear all fields
		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length; n++)
			{
				if (m_Fields[n] != null)
				{
					// Components of other types are left unchanged.
					if (m_Fields[n] instanceof JTextComponent)
					{
						((JTextComponent) m_Fields[n]).setText("");
					}
					else if (m_Fields[n] instanceof JComboBox)
					{
						((JComboBox) m_Fields[n]).setSelectedIndex(-1);
					}
					else if (m_Fields[n] instanceof DateComboBox)
					{
						((DateComboBox) m_Fields[n]).setDateInt(0);
					}
				}
			}
		}
	}

	// Return value of text fields only. Same index is used both for labels and
	// fields.
	public String getFieldText(int nIndex)
	{
		// Errors come back as descriptive strings, not exceptions, so callers cannot tell them
		// from real text; a negative index is not checked and throws
		// ArrayIndexOutOfBoundsException.
		if (m_Fields == null)
		{
			return "fields == null";
		}
		if (nIndex >= m_Fields.length)
		{
			return "invalid index (" + nIndex + ")";
		}
		if (m_Fields[nIndex] == null)
		{
			return ""; // Empty field
		}
		
		if (!(m_Fields[nIndex] instanceof JTextComponent))
		{
			return "invalid field type at index " + nIndex;
		}

		return ((JTextComponent) m_Fields[nIndex]).getText();
	}

	public void setFieldText(int nIndex, String strText)
	{
		// The cast below has no type check, so a non-text component at this index throws
		// ClassCastException; null text clears the field.
		if (m_Fields != null && nIndex < m_Fields.length && m_Fields[nIndex] != null)
		{
			if (strText != null)
			{
				((JTextComponent) m_Fields[nIndex]).setText(strText);
			}
			else
			{
				((JTextComponent) m_Fields[nIndex]).setText("");
			}
		}
	}

	public String getFieldLabel(int nIndex)
	{
		// Missing or out-of-range labels yield an empty string.
		if (m_LabelStrings != null && m_LabelStrings.length > nIndex)
		{
			return m_LabelStrings[nIndex];
		}

		return "";
	}

	public void setInitialFocus()
	{
		// The panel takes focus first, so focus still moves here when every field is null.
		requestFocusInWindow();

		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length; n++)
			{
				if (m_Fields[n] != null)
				{
					m_Fields[n].requestFocusInWindow();
					break;
				}
			}
		}
	}

	public void setInitialFocus(int nIndex)
	{
		requestFocusInWindow();
		// Unlike the other index methods, this one does not check bounds.
		if (m_Fields != null && m_Fields[nIndex] != null)
		{
			m_Fields[nIndex].requestFocusInWindow();
		}
	}

	public void setEditable(boolean bEditable)
	{
		// Make text fields (un)editable
		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length; n++)
			{
				setEditable(n, bEditable);
			}
		}
	}

	public void setEditable(int nIndex, boolean bEditable)
	{
		// Make a single field (un)editable
		if (m_Fields != null && nIndex < m_Fields.length && m_Fields[nIndex] != null)
		{
			if (m_Fields[nIndex] instanceof JTextComponent)
			{
				((JTextComponent) m_Fields[nIndex]).setEditable(bEditable);
			}
			else if (m_Fields[nIndex] instanceof JComboBox)
			{
				// Combo boxes are enabled or disabled, since they have no editable text in this
				// scheme.
				m_Fields[nIndex].setEnabled(bEditable);
			}
			else if (m_Fields[nIndex] instanceof DateComboBox)
			{
				((DateComboBox) m_Fields[nIndex]).setEditable(bEditable);
			}
		}
	}

	/**
	 * The action only marks the panel dirty, so any button built from it, such as a radio button
	 * from createRb, flags a change when used.
	 */
	protected Action createToggleButtonAction(String strLabel)
	{
		AbstractAction action = new AbstractAction(strLabel)
		{
			public void actionPerformed(ActionEvent e)
			{
				m_bIsDirty = true;
			}
		};

		return action;
	}

	protected JRadioButton createRb(String strLabel)
	{
		Action action = createToggleButtonAction(strLabel);
		return new JRadioButton(action);
	}

	// Override these in subclass if required
	protected void onOK()
	{
	}

	protected void onCancel()
	{
	}

	/**
	 * Null selects the default OK label; the buttons are kept in fields so subclasses can reach
	 * them, and the row is appended after whatever was added before, so call this once the fields
	 * are in place.
	 */
	protected final JPanel addOkCancelPanel(String strLabelOK)
	{
		if (strLabelOK == null)
		{
			strLabelOK = RxText.L_OK;
		}

		Action actionOK = new AbstractAction(strLabelOK)
		{
			public void actionPerformed(ActionEvent e)
			{
				onOK();
			}
		};

		Action actionCancel = new AbstractAction(RxText.L_CANCEL)
		{
			public void actionPerformed(ActionEvent e)
			{
				onCancel();
			}
		};

		m_ButtonOK = new JButton(actionOK);
		m_ButtonCancel = new JButton(actionCancel);

		JComponent[] buttons =
		{ m_ButtonOK, m_ButtonCancel };
		JPanel panel = PanelFactory.createButtonPanel(buttons);

		add(panel);

		return panel;
	}

}
