package vallanix.diagnostics;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import sellemex.iserver.IImagingProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Base for periodic pollers: a fresh java.util.Timer runs updateData() every m_Cycle milliseconds,
 * and listeners get PollEvents on whichever thread fires them, the timer thread or the caller of
 * setUser/setPatient.
 */
public abstract class Poll {
    protected IResourceProxy m_ResourceProxy;
    protected IImagingProxy m_ImagingProxy;
    protected Timer m_Timer;
    protected static int DEFAULT_POLL_CYCLE = 30000; // 30 Seconds
    protected int m_Cycle;
    protected CUser m_CUser;
    protected CPatient m_CPatient;
    protected ArrayList m_Listeners = new ArrayList<PollListener>();
    protected Frame m_Frame;
    /**
     * Static, so every Poll instance shares one fair single-permit semaphore; the constructor
     * creates it only once, for the first instance.
     */
    protected static Semaphore m_Semaphore;

    public Poll(Frame parent, IResourceProxy resProxy) {
        this(parent, resProxy, DEFAULT_POLL_CYCLE);
    }

    public Poll(Frame parent, IResourceProxy resProxy, int nCycle) {
        m_Frame = parent;
        m_ResourceProxy = resProxy;
        m_Cycle = nCycle;
        // This timer has no task yet; start() always replaces it with a new one, so stop() before
        // start() only cancels this idle timer.
        m_Timer = new Timer();
        if (m_Semaphore == null) {
            m_Semaphore = new Semaphore(1, true);
        }
    }

    /**
     * This method will be called from the PollTimerTask. <br>
     * It is here, where you set the pollEvents of the subclasses and start the
     * events to the app.
     */
    protected abstract void updateData();

    class PollTimerTask extends TimerTask {
        public void run() {
            updateData();
        }
    }

    public void setImagingProxy(IImagingProxy imagingProxy) {
        m_ImagingProxy = imagingProxy;
    }

    public void start() {
        m_Timer = new Timer();
	// First run comes after one full cycle, not at once; with the default 30000 ms the first poll
	// fires 30 s after start. A cycle of zero or less makes scheduleAtFixedRate throw
	// IllegalArgumentException.
	m_Timer.scheduleAtFixedRate(new PollTimerTask(), m_Cycle, m_Cycle);
    }

    /**
     * Also changes the interval that getInterval() reports afterwards.
     */
    public void start(int nCycle) {
        m_Cycle = nCycle;
        // A Timer cannot be rescheduled once cancelled, so each start builds a new one; calling
        // start twice without stop leaves the previous timer still running.
        m_Timer = new Timer();
	m_Timer.scheduleAtFixedRate(new PollTimerTask(), m_Cycle, m_Cycle);
    }

    public void stop() {
        // Cancels only the current timer; a task already in updateData() finishes its run.
        m_Timer.cancel();
    }

    public int getInterval() {
        return m_Cycle;
    }
    
    protected void exceptionWhilePolling(Throwable t, Object source) {
        
        
    }
    
    /**
     * It's important to notify the listeners if the
     * user is being set!
     * @param cuser
     */
    public void setUser(CUser cuser) {
        m_CUser = cuser;
        // A null user is stored but not announced, unlike setPatient.
        if (cuser != null) {
            LinkedList changedList = new LinkedList();
            changedList.add(m_CUser);
    
            PollEvent event = new PollEvent(this, PollEvent.CUSER, changedList);
            firePollEvent(event);
        }
    }

    /**
     * It's important to notify the listeners if the patient is being set!
     *
     * @param cpatient
     */
    public void setPatient(CPatient cpatient) {
        m_CPatient = cpatient;

        // Fired even for a null patient, so listeners must accept a list holding one null element.
        LinkedList changedList = new LinkedList();
        changedList.add(m_CPatient);
        PollEvent event = new PollEvent(this, PollEvent.CPATIENT, changedList);
        firePollEvent(event);
    }

    public CPatient getPatient() {
        return m_CPatient;
    }

    public CUser getUser() {
        return m_CUser;
    }

    public int getCurUserId() {
        // 0 stands for "no user set".
        int userId = 0;
        if (m_CUser != null)
            userId = m_CUser.getPersonID();
        return userId;

    }

    public Frame getMainFrame() {
        return m_Frame;
    }

    /**
     * Adds a PollListener to this poll.
     *
     * @param l <code>PollListener</code> to be added
     */
    public void addPollListener(PollListener l) {
        m_Listeners.add(l);
    }

    /**
     * Removes a PollListener from this poll.
     *
     * @param l <code>PollListener</code> to be removed
     */
    public void removePollListener(PollListener l) {
        m_Listeners.remove(l); // If the listener was added before.
    }

    /**
     * Listeners are called in the order they were added; adding or removing a listener from inside
     * pollResultChanged makes the iterator throw ConcurrentModificationException.
     */
    protected void firePollEvent(PollEvent event) {
        PollListener listener = null;
        Iterator iter = m_Listeners.iterator();
        while (iter.hasNext()) {
            listener = (PollListener) iter.next();
            listener.pollResultChanged(event);
        }
    }

    public IResourceProxy getResourceProxy() {
        return m_ResourceProxy;
    }
}
