package renvitec.axceph;

import java.util.LinkedList;

import org.simpleframework.xml.ElementList;

public class Romexis {

	@ElementList(name = "documents", required = false)
	private LinkedList<AxDocument> documents;

	public Romexis() {
		documents = new LinkedList<AxDocument>();
	}
	
	public Romexis(LinkedList<AxDocument> i_documents) {
		documents = i_documents;
	}

	public void addDocument(AxDocument i_document) {
		documents.add(i_document);
	}

	public LinkedList<AxDocument> getDocuments() {
		return documents;
	}

	public void setDocuments(LinkedList<AxDocument> documents) {
		this.documents = documents;
	}
	
	public String getRomexisString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<Romexis>\n");
		
		if (documents != null && !documents.isEmpty()) {
			sb.append("<documents>\n");
			
			for (AxDocument doc : documents) {
				sb.append(doc.getDocumentString());
			}
			
			sb.append("</documents>\n");
		}

		sb.append("</Romexis>\n");
		
		return sb.toString();
	}
}
