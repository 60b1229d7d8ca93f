/*
 * Checked exception for an unexpected unit type; handlers for GARREREXException also receive it.
 */
package garrerex.exceptions;

/**
 * Wrong PMU unit type exception.
 *
 */

public class WrongUnitTypeException extends GARREREXException
{
	/**
	 * The implicit super() call leaves the message and cause null.
	 */
	public WrongUnitTypeException()
	{

	}

	public WrongUnitTypeException(String message)
	{
		super(message);

	}

	public WrongUnitTypeException(Throwable cause)
	{
		super(cause);
	}

	public WrongUnitTypeException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
