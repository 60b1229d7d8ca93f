package obmenix;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.Unit;

/**
 * This abstract class is used to provide base for unit implementations which 
 * handles Events using internal event queue.
 * 
 * 
 */
public abstract class EventQueuedUnit {
	
	private static final long serialVersionUID = 1068139267226187604L;
	private static final Logger logger = Logger.getLogger(EventQueuedUnit.class);
	
	private final transient boolean m_DebugTraceOn = false;
	
    protected transient volatile boolean m_KillDispatch;
    
    protected transient volatile boolean m_DispatchAlive;
    
    /**
     * Listeners are stored without duplicates; addEventListener skips a listener that is already
     * present.
     */
    public transient ArrayList<DentalUnitEventListener> m_Listeners = new ArrayList<DentalUnitEventListener>();
    
    public transient LinkedList<DentalUnitEvent> m_EventQueue = new LinkedList<DentalUnitEvent>();
    
    public void initialize() {
    	m_DispatchAlive = true;
    	m_KillDispatch = false;
    }
    
    protected EventQueuedUnit() {
    }

    protected void connectionLost() {
    	connectionLost((Unit) this);
    }

    /**
     * Posts CONNECTION_LOST and then delivers every queued event, that one included, on the
     * calling thread. It then drops all listeners and tells the dispatcher to stop.
     */
    protected synchronized void connectionLost(Unit unit) {
		postDentalUnitEvent(new DentalUnitEvent(unit, DentalUnitEvent.Types.CONNECTION_LOST, 0, false));
		DentalUnitEvent event;
		while (!m_EventQueue.isEmpty()) {
	        // Get the event to dispatch
        	event = m_EventQueue.removeFirst();
        	// The queue is now not full
        	notifyAll();
	        // Deliver to the listeners, if there are any
        	ArrayList<DentalUnitEventListener> listeners = new ArrayList<DentalUnitEventListener>(m_Listeners);
        	for (int i = listeners.size() - 1; i >= 0; i--) {
        		DentalUnitEventListener el = listeners.get(i);
        		if (el != null) {
        			el.eventReceived(event);
        		}
        	}
        }
		// Listeners must be cleared only after the queue has been drained, or the final events
		// would reach nobody.
		removeAllEventListeners();
		m_KillDispatch = true;
    }
	
    /**
     * Add a Listener to the Objects event list, unless it is already there.
     * @param listener the listener to be added.
     */
    public synchronized void addEventListener(DentalUnitEventListener listener) {
    	if (!m_Listeners.contains(listener)) m_Listeners.add(listener);
    }
    
    /**
     * Remove an Listener from the unit's listener.
     * 
     * @param listener listener to be removed
     */
    public synchronized void removeEventListener(DentalUnitEventListener listener) {
    	m_Listeners.remove(listener);
    }
    
    /**
     * Clear all event listeners from an unit. To be used with care!
     *  
     */
    public synchronized void removeAllEventListeners() {
    	m_Listeners.clear();
    }
    
    /**
     * Appends to the queue without a size limit and wakes any thread waiting on this object's
     * monitor.
     */
    protected synchronized void postDentalUnitEvent(DentalUnitEvent event) {
    	logger.trace("POSTING");
		m_EventQueue.addLast(event);
    	// The queue is now not empty
    	notifyAll();
    }
    
}
