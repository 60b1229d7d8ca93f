package sellemex.types;

import java.util.Hashtable;

/**
 * Parameters of the X-ray unit interface (DIDAPI). m_SmartPanModes maps the program number of a
 * SmartPan exposure (image parameter 1000) to the program name; a study template whose
 * description equals that name is laid out for the SmartPan stack.
 */
public class DidapiParams
{
	/**
	 * Static and shared by all users. Hashtable synchronises each single call, but a get followed
	 * by a put is not atomic.
	 */
	public static Hashtable<Integer, String> m_SmartPanModes = new Hashtable<Integer, String>();
}
