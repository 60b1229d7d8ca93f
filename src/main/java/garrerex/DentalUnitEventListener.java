package garrerex;

/**
 * An object implementing this interface can register itself to a {@link Unit} as a listener and be informed of any events.
 *
 */
public interface DentalUnitEventListener {
    
    /**
     * Called when an event occurs.
     * @param evt The event data.
     */
    public void eventReceived(DentalUnitEvent evt);
	    
}
