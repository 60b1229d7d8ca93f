/*
 * Exits the process with status 0 when Escape is pressed in the 3D view, and re-arms its key
 * wakeup after each batch of events.
 */
package torrotor.renderer;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnAWTEvent;

/**
 * Ends the program when Escape is pressed in the 3D view.
 */
public class ExitKeyBehavior extends Behavior {

    private final WakeupOnAWTEvent m_Wakeup = new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED);

    public void initialize() {
        wakeupOn(m_Wakeup);
    }

    public void processStimulus(Enumeration criteria) {
        while (criteria.hasMoreElements()) {
            Object criterion = criteria.nextElement();
            if (criterion instanceof WakeupOnAWTEvent) {
                for (AWTEvent event : ((WakeupOnAWTEvent) criterion).getAWTEvent()) {
                    // The wakeup is set only for KEY_PRESSED, so each event here can be cast to
                    // KeyEvent.
                    if (((KeyEvent) event).getKeyCode() == KeyEvent.VK_ESCAPE) {
                        System.exit(0);
                    }
                }
            }
        }
        // A wakeup fires only once, so without this later key presses would go unseen.
        wakeupOn(m_Wakeup);
    }
}
