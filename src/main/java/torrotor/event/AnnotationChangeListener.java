package torrotor.event;

import java.util.EventListener;

/**
 * Receives AnnotationChangeEvents.
 */
public interface AnnotationChangeListener extends EventListener {
    /**
     * Extends EventListener, the type an EventListenerList holds.
     */
    public void annotationChangePerformed(AnnotationChangeEvent event);

    /** The key of the module whose annotations the listener shows; the controller keeps them per key. */
    public String getModuleKey();
}
