package belsatec.adgroups;

import java.util.EventObject;

/**
 * Carries only an int id; PASSWORD_SENT comes from the login dialog and CASE_SELECTED from the
 * group table click.
 */
public class ADChangeEvent extends EventObject
{
	/**
	* PASSWORD_SENT
	*/
	public static final int PASSWORD_SENT = 1;
	/**
	* CASE_SELECTED
	*/
	public static final int CASE_SELECTED = 201;

	private int m_Id;

	/**
	 * constructor
	 * @param source Object
	 * @param id int
	 */
	public ADChangeEvent(Object source, int id)
	{
		super(source);
		m_Id = id;
	}

	/**
	 * getId
	 * @return int
	 */
	public int getId()
	{
		return m_Id;
	}
}
