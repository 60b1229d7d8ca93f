package torrotor.event;

import java.util.EventListener;

/**
 * Receives AnnotationChangeEvents.
 */
public interface AnnotationChangeListener extends EventListener {
    public void annotationChangePerformed(AnnotationChangeEvent event);
}
