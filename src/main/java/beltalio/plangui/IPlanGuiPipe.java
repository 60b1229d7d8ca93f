/*
 * Declares a sink that routes a slice of a byte buffer, plus an overload for the whole array.
 */
package beltalio.plangui;

public interface IPlanGuiPipe {
	public void routeMessage( byte[] buff, int size, int offset );

	/** Forwards the whole buffer. */
	public default void routeMessage( byte[] buff ) {
		routeMessage( buff, 0, buff.length );
	}
}
