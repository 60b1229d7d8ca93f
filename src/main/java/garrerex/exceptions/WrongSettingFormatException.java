/*
 * Checked exception for a badly formatted setting; each constructor passes its message and cause
 * straight to GARREREXException.
 */
package garrerex.exceptions;

/**
 * Wrong setting format.
 *
 */

public class WrongSettingFormatException extends GARREREXException
{
	public WrongSettingFormatException()
	{
		super();
	}

	public WrongSettingFormatException(String message)
	{
		super(message);
	}

	public WrongSettingFormatException(Throwable cause)
	{
		super(cause);
	}

	public WrongSettingFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
