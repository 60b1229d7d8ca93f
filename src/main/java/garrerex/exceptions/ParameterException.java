/*
 * Checked exception for parameter errors; as a GARREREXException subclass, a handler for that base
 * type also catches it.
 */
package garrerex.exceptions;

/**
 * PMU unit parameter related exceptions.
 *
 */
public class ParameterException extends GARREREXException
{
	/**
	 * With no explicit super call, this constructor leaves the message and cause null.
	 */
	public ParameterException()
	{

	}

	public ParameterException(String message)
	{
		super(message);

	}

	public ParameterException(Throwable cause)
	{
		super(cause);
	}

	public ParameterException(String message, Throwable cause)
	{
		super(message, cause);

	}

}
