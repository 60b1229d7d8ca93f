/*
 * A text field that accepts only the characters of an IPv4 address: digits, up to three dots and,
 * when allowPort is set, one colon. Its maximum length is 15, or 21 with a port. Before each
 * insertion, the filter counts separators in the field's current text.
 */
package belsatec.uikit;

import javax.swing.text.JTextComponent;

public class RxIPAddrTextField extends RxTextField
{
	private boolean m_allowPort = false;

	public RxIPAddrTextField(int cols)
	{
	    this(cols, false);
	}

	public RxIPAddrTextField(int cols, boolean allowPort)
	{
		super(cols, 0);

		m_allowPort = allowPort;
		int maxLength = m_allowPort ? 21 : 15;

		if (cols < maxLength)
		{
			setMaxLength(maxLength);
		}
		addFilter();
	}

	private void addFilter()
	{
		addTextFieldFilter(new IRxTextFieldFilter()
		{
			public boolean acceptInput(JTextComponent source, int offset, String input)
			{
				if (input == null)
				{
					return false;
				}

				char[] carr = input.toCharArray();

				// These counts are read once from the current text and are not updated while
				// scanning the input, so the separator limits apply to the text before this
				// insertion.
				int dotCount = howMany('.');
				int doubledotCount = howMany(':');

				boolean ok = true;

				for (int i = 0; i < carr.length; i++)
				{
					Character c = carr[i];

					boolean isAllowedChar = Character.isDigit(c);

					if (dotCount < 3)
					{
						isAllowedChar |= c == '.';
					}
					if (m_allowPort && doubledotCount < 1)
					{
					    isAllowedChar |= c == ':';
					}

					if (!isAllowedChar)
					{
						ok = false;
						break;
					}
				}

				return ok;
			}
		});
	}

	/**
	 * Any exception is logged and the count reached so far is returned.
	 */
	private int howMany(char c)
	{
		int count = 0;

		try
		{
			String txt = getText();
			char[] carr = txt.toCharArray();
			for (int i=0; i<carr.length; i++)
			{
				if (carr[i] == c) { count++; }
			}
		}
		catch (Exception e)
		{
			System.out.println("RxIpAddrTextField: exception: howMany: "+e.getMessage());
		}

		return count;
	}
}
