/*
 * Checked exception that carries only a message, passed on to Exception.
 */
package solmetra.types;

public class IncorrectUserException
		extends
			Exception
{
	public IncorrectUserException(String msg)
	{
		super(msg);
	}
}
