/*
 * Multi-line Swing text area whose document screens every insertion before it reaches the text. An
 * inserted string passes through the registered filters, a total length limit, and a case or
 * numeric format chosen by m_Format. Numeric formats also get an optional maximum value check that
 * shows an error dialog. Only then is the text stored and the listeners told. Any insert or
 * removal marks the area dirty until setClean is called, and listeners hear only of accepted
 * inserts, not of removals.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import ralradex.res.RxText;

public class RxTextArea extends JTextArea
{
	int m_MaxLength = 1;
	int m_Format = 0;
	
	double m_MaxValue = 0;
	double m_MinValue = 0;
	Component m_ParentComponent = null;
	
	boolean m_IsDirty = false;
	LinkedList<IRxTextAreaListener> m_Listeners = null;
	
	LinkedList<IRxTextFieldFilter> m_Filters = null;
	
	/**
	 * No row and column count is given here, so the length limit is Integer.MAX_VALUE.
	 */
	public RxTextArea(int nFormat) {
		m_MaxLength = Integer.MAX_VALUE;
		m_Format = nFormat;
		m_IsDirty = false;
	}

	public RxTextArea(int rows, int cols, int nFormat) {
		super(rows, cols);
		// The length limit is the visible grid size, e.g. 3 rows by 40 columns allows 120
		// characters in all, line breaks included.
		m_MaxLength = rows * cols;
		m_Format = nFormat;
		m_IsDirty = false;
	}
	
	public void setMaxLength(int nMaxLength) {
		m_MaxLength = nMaxLength;
	}
	
	public boolean isDirty() {
		return m_IsDirty;
	}
	public void setClean() {
		m_IsDirty = false;
	}

	/**
	 * The limit and the dialog owner are stored only when a parent is given; with a null parent
	 * the call does nothing and the maximum keeps its old value, 0 at first, which disables the
	 * check.
	 */
	public void setMaxValue(double value, Component parentComponent) {
		if (parentComponent != null) {
			m_ParentComponent = parentComponent;
			m_MaxValue = value;
		}
	}
	
	/**
	 * The cast truncates toward zero, so a maximum of 12.9 reads back as 12.
	 */
	public int getMaxValue() {
		return (int)m_MaxValue;
	}
	
	public double getMaxValueD() {
		return m_MaxValue;
	}

	/**
	 * The int is widened to double; as in setMaxValue, a null parent leaves both fields unchanged.
	 */
	public void setMinValue(int value, Component parentComponent) {
		if (parentComponent != null) {
			m_ParentComponent = parentComponent;
			m_MinValue = value;
		}
	}
	
	public int getMinValue() {
		return (int)m_MinValue;
	}

	public double getMinValueD() {
		return m_MinValue;
	}

	public void addTextFieldListener(IRxTextAreaListener listener) {
		if (m_Listeners == null)
			m_Listeners = new LinkedList<IRxTextAreaListener>();
		m_Listeners.add(listener);
	}
	
	/**
	 * Capping the maximum at the preferred size keeps layouts that honour maximum sizes, such as
	 * BoxLayout, from stretching the area.
	 */
	public Dimension getMaximumSize() {
		return new Dimension(this.getPreferredSize());
	}
	
	/**
	 * The Swing text component constructor calls this to build its model, so every edit goes
	 * through an RxDocument.
	 */
	@Override
	protected Document createDefaultModel() {
		return new RxDocument();
	}
	
	public void addTextFieldFilter(IRxTextFieldFilter filter) {
		if (m_Filters == null)
			m_Filters = new LinkedList<IRxTextFieldFilter>();
		m_Filters.add(filter);		
	}

	class RxDocument extends PlainDocument {
		
		/**
		 * Offset of the insert being checked; insertString must set it before calling isTooBig,
		 * because getInput splices the new text in there.
		 */
		int m_InsertOffset = 0;
		
		/**
		 * A bad offset yields 'x', which is neither a space nor a line break, so capitalization
		 * treats it as mid-word.
		 */
		char getAt(int offset) { 
			String str = null;
			int nLen = 1;
			try {
				str = getText(offset, nLen);
			} catch (Exception ex) {
				str = "x";
			}
			return str.charAt(0);
		}
	
		String getInput( String str  ) {
			String strInput = null;
			try {
				// The typed text is placed at the insert offset of the pending insert.
				strInput = getText(0, m_InsertOffset) + str +
						getText(m_InsertOffset, getLength() - m_InsertOffset);
			} catch (Exception ex) {
				strInput = "";
			}
			return strInput;
		}
		
		/**
		 * Text that does not parse as a number counts as too big and is refused without a dialog,
		 * e.g. a lone '.' typed into an empty area. With a maximum of 100, text 12 plus 5 at
		 * offset 2 gives 125, so the dialog shows and the insert is refused; at offset 0 it gives
		 * 512, also refused.
		 */
		boolean isTooBig( String str ) {
			String strInput = getInput(str);
			double value = 0.0;
			boolean tooBig = false;
			try {
				value = Double.parseDouble(strInput);
			} catch (Exception ex) {
				return true;
			}
			if (value > m_MaxValue && m_ParentComponent != null) {
				String strMsg = RxText.E_VALUE_TOO_BIG + "\n" +
								Double.toString(m_MaxValue);
				JOptionPane.showMessageDialog(m_ParentComponent,
						strMsg, "",
						JOptionPane.ERROR_MESSAGE);
				tooBig = true;
			}
			return tooBig;
		}

		@Override
		protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {
			// Inserts and removals from any source, setText included, mark the area dirty.
			super.insertUpdate(chng, attr);
			m_IsDirty = true;
		}

		@Override
		protected void removeUpdate(DefaultDocumentEvent chng) {
			super.removeUpdate(chng);
			m_IsDirty = true;
		}

		@Override
		public void insertString(int offs, String str, AttributeSet a)
				throws BadLocationException {
			if (str == null)
				return;
			
			// Check if any extra filters
			if (m_Filters != null) {
				for (IRxTextFieldFilter filter : m_Filters) {
					if (!filter.acceptInput(RxTextArea.this, offs, str))
						return;
				}
			}
	
			// Overlong input is refused whole with a beep rather than truncated.
			if ((getLength() + str.length()) > m_MaxLength) {
				RxTextArea.this.getToolkit().beep();
				return;
			}
			
			// Formats: 1 capitalize words, 2 upper case, 3 lower case, 4 integer, 5 decimal
			if (m_Format == 2) {
				str = str.toUpperCase();
			}
			else if (m_Format == 3) {
				str = str.toLowerCase();
			}
			else if (m_Format == 1) {
				boolean bModified = false;
				
				// Check the previous char of the offset
				char cPrev = 'x';
				if (offs > 0) {
					cPrev = getAt(offs-1);
				}
				char[] carr = str.toCharArray();
				for (int i=0; i<carr.length; i++) {
					// The first inserted character is capitalized after a space or at the start of
					// the text, and later ones after a space inside the inserted string. When the
					// preceding document character is a line feed or carriage return, the test
					// holds at every position, so the whole inserted string is uppercased.
					if ( ((i == 0) && ((cPrev == ' ') || (offs == 0))) ||
					     ((i > 0) && (carr[i-1] == ' ')) ||
					     (cPrev == 0x0000A) ||
					     (cPrev == 0x0000D))
					{
						carr[i] = Character.toUpperCase( carr[i] );
						bModified = true;
					}
				}
				if (bModified) {
					str = new String(carr);
				}
			}
			else if ((m_Format == 4) ||
					 (m_Format == 5))
			{
				int len = str.length();
				int npoint = 0;
				// Integer format starts at one point, so '.' is never accepted; decimal format
				// starts at one only if the text already holds a point. Example in decimal format
				// on empty text: in 1.2.3 the characters '1', '.' and '2' pass, then the next '.'
				// fails and the whole string is refused with a beep.
				if (m_Format == 4)
					npoint = 1;
				else if (getText(0, getLength()).indexOf('.') >= 0)
					npoint = 1;
				// A point already in the document counts, so a second point is always refused.
				for (int i=0; i<len; i++) {
					Character c = str.charAt(i);
					if (! 	(Character.isDigit(c.charValue())) &&
							! 	((c.charValue()  == '.') && (npoint == 0) ) ) 
					{
						RxTextArea.this.getToolkit().beep();
						return;
					}
					// Sum the number of points that come in the input string
					if (c.charValue() == '.')
						npoint++;
				}
				// Check if input too big
				m_InsertOffset = offs;
				// The maximum check runs only when a positive maximum was set; a minus sign never
				// gets this far, since only digits and a point pass above.
				if ((m_MaxValue > 0) && (isTooBig(str)))
					return;
			}

			m_IsDirty = true;
			// The listeners run after the text is stored, so they see the new content.
			super.insertString(offs, str, a);

			// Notify listeners (if any).
			if (m_Listeners != null) {
				for (IRxTextAreaListener listener : m_Listeners) {
					listener.valueChanged(RxTextArea.this);
				}
			}

		}

	}
}
