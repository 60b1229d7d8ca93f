/*
 * Implemented to receive each SliceChangeEvent through sliceChangePerformed.
 */
package torrotor.event;

import java.util.EventListener;

/**
 * Receives SliceChangeEvents.
 */
public interface SliceChangeListener extends EventListener {
    public void sliceChangePerformed(SliceChangeEvent event);
}
