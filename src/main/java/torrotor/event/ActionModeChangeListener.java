/*
 * Implemented by objects that are told through actionModeChangePerformed when the action mode
 * changes.
 */
package torrotor.event;

import java.util.EventListener;

/**
 * Receives ActionModeChangeEvents.
 */
public interface ActionModeChangeListener extends EventListener {
    public void actionModeChangePerformed(ActionModeChangeEvent event);
}
