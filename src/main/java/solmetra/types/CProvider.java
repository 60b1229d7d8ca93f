/*
 * Provider view of a CPerson, sharing its person, attributes and addresses.
 */
package solmetra.types;

import java.io.Serializable;

public class CProvider extends CPerson implements Serializable
{
	public CProvider(CPerson cperson)
	{
		super(cperson);
	}
}
