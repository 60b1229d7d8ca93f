/*
 * Contact entry mapped to and from XML by the Simple XML framework under the root element
 * cloudContactXML. Only the annotated fields take part in the mapping: the two ids, the
 * alternative name, email, company and city, and acceptReversed. Each of them is optional, so a
 * missing element keeps its default. The status and the dirty flag are not annotated and are not
 * written to XML.
 */
package belsatec.cloud;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "cloudContactXML")
public class CloudContact {

	/**
	 * Set only by the value constructor and setDirty; the field setters leave it unchanged, so
	 * callers must mark their own edits.
	 */
	boolean dirty = false;

	public CloudContact() {

	}

	/**
	 * Marks the new contact dirty, whereas the no-argument constructor leaves it clean.
	 */
	public CloudContact(String name, String email, String company, String city,
			boolean acceptReversed) {

		altName = name;
		altEmail = email;
		altCompany = company;
		altCity = city;
		this.acceptReversed = acceptReversed;
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getContactUserId() {
		return contactUserId;
	}

	public void setContactUserId(int contactUserId) {
		this.contactUserId = contactUserId;
	}

	public String getAltName() {
		return altName;
	}

	public void setAltName(String altName) {
		this.altName = altName;
	}

	public String getAltEmail() {
		return altEmail;
	}

	public void setAltEmail(String altEmail) {
		this.altEmail = altEmail;
	}

	public String getAltCompany() {
		return altCompany;
	}

	public void setAltCompany(String altCompany) {
		this.altCompany = altCompany;
	}

	public String getAltCity() {
		return altCity;
	}

	public void setAltCity(String altCity) {
		this.altCity = altCity;
	}

	public boolean isAcceptReversed() {
		return acceptReversed;
	}

	public void setAcceptReversed(boolean acceptReversed) {
		this.acceptReversed = acceptReversed;
	}

	private int status = 1;

	@Element(required = false)
	private int userId = 0;

	@Element(required = false)
	private int contactUserId = 0;

	@Element(required = false)
	private String altName = "";

	@Element(required = false)
	private String altEmail = "";

	@Element(required = false)
	private String altCompany = "";

	@Element(required = false)
	private String altCity = "";

	@Element(required = false)
	private boolean acceptReversed;

}
