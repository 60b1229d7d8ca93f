/*
 * Base checked exception for this package; it only passes an optional message and cause to
 * Exception.
 */
package garrerex.exceptions;

/**
 * PMU unit related exceptions.
 * 
 *
 */
public class GARREREXException extends Exception
{

	public GARREREXException()
	{
		super();
	}

	public GARREREXException(String message)
	{
		super(message);

	}

	public GARREREXException(Throwable cause)
	{
		super(cause);

	}

	public GARREREXException(String message, Throwable cause)
	{
		super(message, cause);

	}

}
