/*
 * Simple XML root that wraps a list of CloudContact elements; the list is optional and stays null
 * when the element is absent.
 */
package belsatec.cloud;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CloudContactContainer {

	public List<CloudContact> getCloudContacts() {
		return cloudContacts;
	}

	public void setCloudContacts(List<CloudContact> cloudContacts) {
		this.cloudContacts = cloudContacts;
	}

	@ElementList(required = false)
	private List<CloudContact> cloudContacts;

}
