package belsatec.ddx;

import org.simpleframework.xml.Root;

/**
 * Simple XML mapping of the "parent" element of a practice. Nothing reads its content, so it
 * maps no fields and accepts any child elements.
 */
@Root(strict = false)
public class PracticeAddressXML {

  /**
   * Simple XML creates the object through this no-argument constructor.
   */
  public PracticeAddressXML() {
  }
}
