/*
 * Holds a user's list of CloudFileXML entries for Simple XML, with the user name as a required
 * attribute and the list as a required element that wraps one child element per entry.
 */
package ralradex.tools;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CloudFilesInventoryXML
{
	@ElementList
	private List<CloudFileXML> cloudFiles;
	@Attribute
	private String user;

	public List<CloudFileXML> getCloudFiles(){
		return cloudFiles;
	}
	public void setCloudFiles(List<CloudFileXML> fileList){
		cloudFiles = fileList;
	}

	public String getUser(){
		return user;
	}
	public void setUser(String user){
		this.user = user;
	}
}
