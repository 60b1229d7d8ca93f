/*
 * Carries a progress state code from a sender to an IProgressChangeListener; the constants give
 * the known codes.
 */
package belsatec.ddx;

import java.util.EventObject;

public class ProgressChangeEvent extends EventObject {

  public static final int STARTED = 0;
  public static final int RUNNING = 1;
  public static final int STILL_RUNNING = 2;
  public static final int ENDED = 10;
  private int m_Id;

  public ProgressChangeEvent(Object source, int id) {
    super(source);
    m_Id = id;
  }

  public int getId() {
    return m_Id;
  }
}
