package belsatec.tools;

/**
 * Told by an RxBurner when its burn process ends, with its status.
 */
public interface IBurnProcessListener
{
	/**
	 * status is passed as the burner reports it.
	 */
	public void burnProcessCompleted(int status);
}
