package belsatec.ddx;

import java.util.EventListener;

/**
 * Told when an account, case or image is chosen in the DDX tables.
 */
public interface DDXChangeListener extends EventListener {
  /**
   * Called with an event whose id is one of the DDXChangeEvent constants.
   */
  void ddxChangeActionPerformed(DDXChangeEvent evt);
}
