/*
 * Carries a numeric event ID to DDXChangeListener implementations; the constants group the IDs by
 * hundreds into export, account, case and image events.
 */
package belsatec.ddx;

import java.util.EventObject;

public class DDXChangeEvent extends EventObject {

	public static final int EXPORT_PROGRESS				= 1;
	public static final int EXPORT_DONE					= 2;
	public static final int ACC_SELECTED				= 101;
	public static final int CASE_SELECTED				= 201;
	public static final int IMAGE_SELECTED				= 301;

	private int m_Id;

	public DDXChangeEvent(Object source, int id) {
		super(source);
		m_Id = id;
	}
	public int getId() {
		return m_Id;
	}
}
