package garrerex;

import java.util.LinkedList;

/**
 * List of messages
 */
public class MsgQueue {

    /** List of the messages recieved (stored here until read (fetched)
     * by calling getMsgs() .
     */
    private LinkedList<Msg> m_eventQueue;
	/**
	 * Set by every add and cleared by every fetch, so it tells getMsgs whether waiting can be
	 * skipped.
	 */
	private boolean m_dataAvailable = false;
	
    public MsgQueue() {
        m_eventQueue = new LinkedList<Msg>();
    }

    /** Adds a message object to the list */
    public synchronized void addToQueue(Msg msg) {
        m_eventQueue.add(msg);
        m_dataAvailable = true;
        // Wakes a reader blocked in getMsgs as soon as a message arrives.
        notifyAll();
    }

    /**
     * Returns the events stored in the event listener.
     * @return A list of events.
     */
    public synchronized LinkedList<Msg> getMsgs() {
		if (!m_dataAvailable) {
			try {
				// Bounded wait: returns an empty list after about 500 ms with nothing queued, so
				// callers can poll.
				wait(500);  //wait at most 500 ms
			} catch (InterruptedException ex) {
				System.out.println(ex);
			}
		}
        // Returns a copy and empties the queue in the same lock, so each message is handed out
        // once.
        LinkedList<Msg> events = new LinkedList<Msg>();
        events.addAll(m_eventQueue);
        m_eventQueue.clear();
		m_dataAvailable = false;
        return events;
    }

}
