/*
 * Callback interface that receives a CloudChangeEvent through its single method.
 */
package belsatec.cloud;

import java.util.EventListener;

/**
 * Cloud change listener.
 */
public interface CloudChangeListener extends EventListener  {
  void cloudChangeActionPerformed(CloudChangeEvent evt);
}
