/*
 * Implemented to receive each ImageChangeEvent through imageChangePerformed.
 */
package torrotor.event;

import java.util.EventListener;

/**
 * Receives ImageChangeEvents.
 */
public interface ImageChangeListener extends EventListener {
    public void imageChangePerformed(ImageChangeEvent event);
}
