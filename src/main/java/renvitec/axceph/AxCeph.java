package renvitec.axceph;

import java.util.LinkedList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class AxCeph {

	@Element(required = false)
	private AxAction action;

	@ElementList(name = "documents", required = false)
	private List<AxDocument> documents;

	public AxCeph() {
		documents = new LinkedList<AxDocument>();
	}

	public AxCeph(AxAction i_action, List<AxDocument> i_documents) {
		action = i_action;
		documents = i_documents;
	}

	public void addDocument(AxDocument i_document) {
		documents.add(i_document);
	}

	public AxAction getAction() {
		return action;
	}

	public void setAction(AxAction action) {
		this.action = action;
	}

	public List<AxDocument> getDocuments() {
		return documents;
	}

	public void setDocuments(List<AxDocument> documents) {
		this.documents = documents;
	}

	public String getAxCephString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<AxCeph>\n");
		
		if (action != null) {
			sb.append(action.getActionString());
		}
		
		if (documents != null && !documents.isEmpty()) {
			sb.append("<documents>\n");

			for (AxDocument doc : documents) {
				sb.append(doc.getDocumentString());
			}
			
			sb.append("</documents>\n");
		}

		sb.append("</AxCeph>\n");
		return sb.toString();
	}
}
