package beltalio.plangui;

/**
 * Forwards size bytes of buff, starting at offset, to the other side.
 */
public interface IPlanGuiPipe {
	public void routeMessage( byte[] buff, int size, int offset );
}
