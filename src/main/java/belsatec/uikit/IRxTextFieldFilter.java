package belsatec.uikit;

import javax.swing.text.JTextComponent;

/**
 * An extra input filter of RxTextField and RxTextArea: the input is inserted only when it is
 * accepted.
 */
public interface IRxTextFieldFilter
{
	public boolean acceptInput(JTextComponent source, int offset, String input);
}
