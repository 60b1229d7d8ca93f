package renvitec.axceph;

import java.util.LinkedList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "document")
public class AxDocument extends CephXmlElement {

	public static final String DOCUMENT_TYPE_IMAGE = "image";
	
	public static final String DOCUMENT_TYPE_ANALYSIS = "analysis";
	
	public static final String DOCUMENT_TYPE_SUPERIMPOSITION = "superimposition";
	
	public static final String DOCUMENT_TYPE_VTO = "vto";
	
	@Attribute(name = "id", empty = "")
	private String identifier = "";

	@Attribute(name = "docType", empty = "", required = false)
	private String docType = "";

	@ElementList(name = "files", required = false)
	private LinkedList<AxFile> files;

	public AxDocument() {
		files = new LinkedList<AxFile>();
	}
	
	public AxDocument(String i_id, String i_docType, LinkedList<AxFile> i_files) {
		identifier = i_id;
		docType = i_docType;
		files = i_files;
	}

	public void addFile(AxFile i_file) {
		files.add(i_file);
	}

	public String getId() {
		return identifier;
	}

	public void setId(String id) {
		this.identifier = id;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public LinkedList<AxFile> getFiles() {
		return files;
	}

	public void setFiles(LinkedList<AxFile> files) {
		this.files = files;
	}
	
	public LinkedList<AxFile> getFilesByFileType(String fileType){
		LinkedList<AxFile> suitableFiles = new LinkedList<AxFile>();
		for(AxFile file : files){
			if(file.getFileType().equalsIgnoreCase(fileType)){
				suitableFiles.add(file);
			}
		}
		return suitableFiles;
	}
	
	public String getDocumentString() {
		StringBuffer sb = new StringBuffer();

		sb.append("<document id=\"" + validateElement(identifier) + "\"" + " docType=\""
				+ validateElement(docType) + "\">\n");
		sb.append("<files>\n");
		
		for (AxFile file : files) {
			sb.append(file.getFileString());
		}
		sb.append("</files>\n");

		sb.append("</document>\n");

		return sb.toString();
	}

}
