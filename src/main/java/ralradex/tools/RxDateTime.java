package ralradex.tools;

import java.io.Serializable;

/**
 * A point of time in the program's own date and time integers, as RxTimeTools builds them:
 * m_Date is yyyymmdd and m_Time is hhmmssmmm. Sent over RMI by the server's getServerTime.
 */
public class RxDateTime implements Serializable {

	/**
	 * This must match on client and server, or getServerTime cannot be deserialized.
	 */
	private static final long serialVersionUID = 1L;

	public int m_Date;
	/**
	 * For example, 143005250 is 14:30:05.250.
	 */
	public int m_Time;
	/** the same moment in milliseconds since 1970 */
	public long m_Millis;

	public RxDateTime(int date, int time, long millis) {
		m_Date = date;
		m_Time = time;
		m_Millis = millis;
	}
}
