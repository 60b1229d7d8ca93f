/*
 * Event that carries a numeric type id, such as the export progress or export done codes, to
 * CloudChangeListener implementations.
 */
package belsatec.cloud;

import java.util.EventObject;

/**
 * Cloud cases. Cloud change event.
 */
public class CloudChangeEvent extends EventObject {
  
  // Event types:
  public static final int EXPORT_PROGRESS          = 1;
  public static final int EXPORT_DONE              = 2;
  
  private int m_Id;

  public CloudChangeEvent(Object source, int id) {
    super(source);
    m_Id = id;
  }
	  
  public int getId() {
    return m_Id;
  }
}
