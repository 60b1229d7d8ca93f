/*
 * Password field whose document rejects any insertion that would exceed m_nMaxLength, beeping
 * instead, and marks the field dirty when an insertion is accepted. setClean clears the flag. Only
 * insertions are intercepted, so deleting text does not set it.
 */
package belsatec.uikit;

import java.awt.Dimension;

import javax.swing.JPasswordField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Password field with a maximum length that tracks whether its text has
 * changed.
 */
public class RxPasswordField extends JPasswordField
{
	int				m_nMaxLength;
	boolean			m_bIsDirty = false;

	public RxPasswordField(int cols)
	{
		// One extra column of width: e.g. cols 8 gives 9 columns but allows 8 characters.
		super(cols + 1);
		m_nMaxLength = cols;
	}

	/**
	 * The new limit applies to later insertions only; existing longer text is kept.
	 */
	public void setMaxLength(int nMaxLength)
	{
		m_nMaxLength = nMaxLength;
	}

	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
	}

	// No point in allowing resizing
	@Override
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	@Override
	protected Document createDefaultModel()
	{
		return new RxPwdDocument();
	}

	/**
	 * Inner class so it can read the limit and set the dirty flag of its enclosing field.
	 */
	class RxPwdDocument extends PlainDocument
	{
		@Override
		public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException
		{
			if (text == null)
			{
				return;
			}

			// The whole insertion is rejected, not truncated: with 6 characters, a limit of 8 and
			// a 3-character paste, 9 > 8 causes a beep and nothing is inserted.
			if (getLength() + text.length() > m_nMaxLength)
			{
				getToolkit().beep();
				return;
			}

			m_bIsDirty = true; // mark dirty for save operation
			super.insertString(offs, text, attributes);
		}
	}

}
