package belsatec.ddx;

import java.util.EventListener;

/**
 * Told when a DDX transfer starts, goes on or ends.
 */
public interface IProgressChangeListener extends EventListener {
  /**
   * Called with an event whose id is one of the ProgressChangeEvent states.
   */
  void progressChangeActionPerformed(ProgressChangeEvent event);
}
