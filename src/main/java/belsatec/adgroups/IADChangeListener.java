package belsatec.adgroups;

import java.util.EventListener;

/**
 * Told when the Active Directory password is given or a group is chosen.
 */
public interface IADChangeListener extends EventListener {
  /**
   * Called with an event whose id is one of the ADChangeEvent constants.
   */
  void ADChangeActionPerformed(ADChangeEvent evt);
}
