/*
 * Holds a practice's account data as a bean mapped by the Simple XML library, with each annotated
 * field bound to a child element of the given name. When reading, name, registered, role and
 * parent_id must be present. The callback fields and the nested parent element are optional and
 * stay null when absent. The getters and setters only read and write the matching fields.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root()
public class PracticeInfoXML {

  @Element(name = "name", required = true)
  private String name;

  @Element(name = "registered", required = true)
  private String registered;

  @Element(name = "role", required = true)
  private String role;

  @Element(name = "parent_id", required = true)
  private String parentID;

  @Element(name = "callback", required = false)
  private String callback;

  @Element(name = "callback_sent", required = false)
  private String callback_sent;

  @Element(name = "callback_signature_method", required = false)
  private String callback_signature_method;

  @Element(name = "callback_received", required = false)
  private String callback_received;

  @Element(name = "callback_events", required = false)
  private String callback_events;

  /**
   * The "parent" element maps to the nested address object, while the parent's ID comes separately
   * from parent_id.
   */
  @Element(name = "parent", required = false)
  private PracticeAddressXML address;

  /**
   * The no-argument constructor lets the serializer create an instance before it fills the
   * annotated fields.
   */
  public PracticeInfoXML() {
  }

  public String getName() {
    return this.name;
  }

  public String getRegistered() {
    return this.registered;
  }

  public String getRole() {
    return this.role;
  }

  public String getParentID() {
    return this.parentID;
  }

  public String getCallback() {
    return this.callback;
  }

  public String getCallback_sent() {
    return this.callback_sent;
  }

  public String getCallback_signature_method() {
    return this.callback_signature_method;
  }

  public String getCallback_received() {
    return this.callback_received;
  }

  public String getCallback_events() {
    return this.callback_events;
  }

  public PracticeAddressXML getAddress() {
    return this.address;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setRegistered(String reg) {
    this.registered = reg;
  }

  public void setParentID(String id) {
    this.parentID = id;
  }

  public void setRole(String value) {
    this.role = value;
  }

  public void setCallback(String value) {
    this.callback = value;
  }

  public void setCallback_sent(String value) {
    this.callback_sent = value;
  }

  public void setCallback_signature_method(String value) {
    this.callback_signature_method = value;
  }

  public void setCallback_received(String value) {
    this.callback_received = value;
  }

  public void setCallback_events(String value) {
    this.callback_events = value;
  }

  /**
   * Despite its plural name, this setter fills the single address field that getAddress returns.
   */
  public void setAddresses(PracticeAddressXML address) {
    this.address = address;
  }
}
