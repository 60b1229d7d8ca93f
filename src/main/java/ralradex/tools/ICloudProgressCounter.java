package ralradex.tools;

/**
 * Receives the progress of a cloud transfer from HttpClientTools and the cloud services.
 */
public interface ICloudProgressCounter {

	/** bytes sent so far */
	void transferred(int num);

	/** bytes received so far */
	void downloaded(int num);

	/** the transfer has ended */
	void cloudTransferDone();

	/** true when the user asked to cancel the transfer */
	boolean hasCancelRequest();
}
