/*
 * Single-line Swing text field whose document screens each insertion. An inserted string passes
 * through the filters, a length limit, and a case or numeric format; forbidden characters are then
 * removed before the text is stored and the listeners are told. Numeric formats 4 and 5 check only
 * characters as text is entered. The minimum and maximum are enforced when focus leaves the field:
 * a listener shows an error dialog and resets the text to the limit that was crossed. A
 * DecimalFormat holds the decimal count used to read and write the text as a double.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import ralradex.res.RxText;

public class RxTextField extends JTextField
{
	int m_MaxLength = 1;
	int m_Format = 0;

	double m_MaxValue = 0;
	double m_MinValue = 0;
	Component m_ParentComponent = null;

	boolean m_IsDirty = false;
	LinkedList<IRxTextFieldListener> m_Listeners = null;

	LinkedList<Character> m_forbiddenChars = null;

	LinkedList<IRxTextFieldFilter> m_Filters = null;

	// Used to store the decimal count and to parse and format
	// the text as a decimal value.
	private DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * The field is one column wider than the character limit, e.g. RxTextField(5) is 6 columns
	 * wide and holds 5 characters; m_Format stays 0, so no case or numeric rule applies.
	 */
	public RxTextField(int cols) {
		super(cols + 1);
		m_MaxLength = cols;

		m_IsDirty = false;
	}

	public RxTextField(int cols, int nFormat) {
		super(cols + 1);
		m_MaxLength = cols;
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
	 * Limits set here are enforced only after addMinMaxFocusListener registers the checking
	 * listener; a limit of 0 or less disables that side of the check.
	 */
	public void setMaxValue(double value) {
		m_MaxValue = value;
	}

	public int getMaxValue() {
		return (int) m_MaxValue;
	}

	public double getMaxValueD() {
		return m_MaxValue;
	}

	public void setMinValue(double value) {
		m_MinValue = value;
	}

	public int getMinValue() {
		return (int) m_MinValue;
	}

	public double getMinValueD() {
		return m_MinValue;
	}

	public void addMinMaxFocusListener(double minVal, double maxVal, Component parentComponent) {
		if (parentComponent != null) {
			this.setMinValue(minVal);
			this.setMaxValue(maxVal);
			addMinMaxFocusListener(parentComponent);
		}
	}
	/**
	 * Each call adds another listener, so calling it twice shows each error dialog twice; a null
	 * parent registers nothing.
	 */
	public void addMinMaxFocusListener(Component parentComponent) {
		if (parentComponent != null) {
			m_ParentComponent = parentComponent;
			addFocusListener(new MinMaxValueFocusListener());
		}		
	}

	private class MinMaxValueFocusListener implements FocusListener {

		@Override
		public void focusGained(FocusEvent e) {
			// Nothing to do
		}

		@Override
		public void focusLost(FocusEvent e) {

			// Only valid for integer (4) or decimal (5) formats
			if (m_Format == 4 ||
					m_Format == 5 ) {
				String str = getText();
				boolean tooSmall = false;
				boolean tooBig = false;

				// Unparsable text, such as an empty field, counts as both too small and too big,
				// and the too-small branch wins whenever a minimum is set.
				if (( m_MinValue > 0 ) && isTooSmall(str))
					tooSmall = true;

				if (( m_MaxValue > 0 ) && isTooBig(str))
					tooBig = true;

				// Example in format 5 with minimum 1 and maximum 10: text 25 shows the too-big
				// message with 10.0 and sets the text to 10.0.
				String strMsg = null;
				double value = 0.0;
				if (tooSmall) {
					strMsg = RxText.E_VALUE_TOO_SMALL + "\n";
					value = m_MinValue;
				}
				else if (tooBig) {
					strMsg = RxText.E_VALUE_TOO_BIG + "\n";
					value = m_MaxValue;
				}
				if (strMsg != null) {
					if (m_Format == 4)
						strMsg += Integer.toString((int)value);
					else if (m_Format == 5)
						strMsg += Double.toString(value);
					JOptionPane.showMessageDialog(m_ParentComponent,
							strMsg, "",
							JOptionPane.ERROR_MESSAGE);
					if (m_Format == 4)
						setText(Integer.toString((int)value));
					else if (m_Format == 5)
						setText(Double.toString(value));
				}
			}
		}
	}

	/**
	 * Both range helpers treat text that does not parse, empty text included, as out of range.
	 */
	private boolean isTooSmall( String strInput ) {

		double value = 0.0;
		boolean tooSmall = false;
		try {
			value = Double.parseDouble(strInput);
		} catch (Exception ex) {
			return true;
		}
		if (value < m_MinValue)
			tooSmall = true;

		return tooSmall;
	}

	private boolean isTooBig( String strInput ) {

		double value = 0.0;
		boolean tooBig = false;
		try {
			value = Double.parseDouble(strInput);
		} catch (Exception ex) {
			return true;
		}
		if (value > m_MaxValue)
			tooBig = true;

		return tooBig;
	}

	public void addTextFieldListener(IRxTextFieldListener listener)
	{
		if (m_Listeners == null)
			m_Listeners = new LinkedList<IRxTextFieldListener>();
		m_Listeners.add(listener);
	}

	public void addTextFieldFilter(IRxTextFieldFilter filter) {
		if (m_Filters == null)
			m_Filters = new LinkedList<IRxTextFieldFilter>();
		m_Filters.add(filter);
	}

	public void addForbiddenChars(LinkedList<Character> charList) {
		if (m_forbiddenChars == null)
			m_forbiddenChars = new LinkedList<Character>();

		m_forbiddenChars.addAll(charList);
	}

	/**
	 * Setting both bounds fixes the count, e.g. 3 makes setDoubleValue(2.5) write 2.500.
	 */
	public void setNumberOfDecimals( int decimals ) {

		df.setMaximumFractionDigits(decimals);
		df.setMinimumFractionDigits(decimals);
	}
	/**
	 * Plain parsing is tried first; the DecimalFormat fallback reads the default locale's
	 * separators, and null comes back when both fail, e.g. for empty text.
	 */
	public Double getDoubleValue() {
		Double val = null;
		try {
			val = Double.parseDouble(getText());
		} catch (NumberFormatException ex) {
			try {
				val = df.parse(getText()).doubleValue();
			} catch (Exception exx) {
				// Nothing. Value already null
			}
		}
		return val;
	}

	/**
	 * The default pattern 0.00 writes two decimals with the default locale's separator; in format
	 * 5 a comma written here becomes a point in insertString.
	 */
	public void setDoubleValue(double val) {

		setText( df.format(val) );
	}

	public Dimension getMaximumSize() {
		return new Dimension(this.getPreferredSize());
	}

	@Override
	protected Document createDefaultModel() {
		// The text component constructor calls this, so every edit, setText included, is screened
		// by RxDocument and notifies listeners.
		return new RxDocument();
	}

	class RxDocument extends PlainDocument {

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

		/**
		 * Unlike the text area, the new text is appended to the end rather than spliced at the
		 * insert offset, so the numeric checks count characters wherever they go.
		 */
		String getInput( String str  ) {
			String strInput = null;
			try {
				strInput = getText(0, getLength()) + str;
			} catch (Exception ex) {
				strInput = "";
			}
			return strInput;
		}

		@Override
		protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {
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
				throws BadLocationException
		{
			if (str == null)
				return;

			// Check if any extra filters
			if (m_Filters != null) {
				for (IRxTextFieldFilter filter : m_Filters) {
					if (!filter.acceptInput(RxTextField.this, offs, str)) {
						return;
					}
				}
			}

			// Overlong input is refused whole and silently, with no beep.
			if ((getLength() + str.length()) > m_MaxLength) {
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
					// Only a space or the start of the text capitalizes here; a line break before
					// the offset does not.
					if ( ((i == 0) && ((cPrev == ' ') || (offs == 0))) ||
							((i > 0) && (carr[i-1] == ' '))
							) {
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
				// Commas become points before checking, so a typed comma is stored as '.'.
				str = str.replace(',', '.');
				String wholeString = getInput(str);
				int nMaxPoints = 0;
				if (m_Format == 5)
					nMaxPoints = 1;

				int len = wholeString.length();
				int nPoints = 0;
				int nMinus = 0;
				// The whole resulting text is checked: at most one point in decimal format, none
				// in integer format, and at most one minus sign anywhere. Example in format 5 with
				// text 3.1: typing ',' becomes '.', giving 3.1. with two points, so the insert is
				// refused.
				for (int i=0; i<len; i++) {
					Character c = wholeString.charAt(i);
					// Sum the number of points that come in the input string
					if (c.charValue() == '.')
						nPoints++;
					else  if (c.charValue() == '-')
						nMinus++;
					boolean isAllowedChar = (Character.isDigit(c.charValue())) ||
							(c.charValue()  == '.') ||
							(c.charValue()  == '-');
					if (! isAllowedChar ||
							(nPoints > nMaxPoints) ||
							(nMinus > 1) )
					{
						return;
					}
				}
			}

			// If any forbidden characters set, remove those from str
			if ((m_forbiddenChars != null) &&
					(m_forbiddenChars.size() > 0) ) {
				int i=0;
				int len = str.length();
				boolean bBeep = false;
				String finalString = "";
				for (i=0; i<len; i++) {
					Character c = str.charAt(i);
					boolean bOk = true;
					for (Character badChar : m_forbiddenChars) {
						if (c.equals(badChar)) {
							bOk = false;
							bBeep = true;
							break;
						}
					}
					if (bOk)
						finalString += c.toString();
				}
				str = finalString;
			}

			m_IsDirty = true;
			super.insertString(offs, str, a);

			// Notify listeners (if any).
			if (m_Listeners != null) {
				for (IRxTextFieldListener listener : m_Listeners) {
					listener.valueChanged(RxTextField.this);
				}
			}
		}
	}
}
