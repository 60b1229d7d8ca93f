/*
 * Plain text document with a validation hook; validate() checks the whole current text and
 * discards the result.
 */
package sytavio.ui;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class ValidatorDocument extends PlainDocument
{

	public boolean validate(String str)
	{
		return true;
	}

	public void validate()
	{
		try
		{
			validate(getText(0, getLength()));
		}
		catch (BadLocationException e)
		{
		}
	}
}
