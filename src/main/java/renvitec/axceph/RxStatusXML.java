package renvitec.axceph;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "AxCephComData")
public class RxStatusXML implements IIntegrationXML {

	public static final String STATUS_XML = "status.xml";
	
	public static final long INTERVAL = 3L * 1000L;
	
	public static final long TIMEOUT = 10L * 1000L;

	@Element(name = "Status", required = false)
	private String status = "" + new Date().getTime();

	public RxStatusXML() {
	}
	public String getStatus() {
		return status;
	}
	
	public long getStatusValue() {
		return Long.parseLong(this.status);
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public void updateStatus() {
		this.status = Long.toString(new Date().getTime());
	}

	/**
	 * Builds the status XML document as a string
	 */
	@Override
	public String generateXML() {
		StringBuffer xmlBuffer = new StringBuffer();

		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		xmlBuffer.append("<RxStatusXML>\n");

		xmlBuffer.append("<Status>" + status + "</Status>\n");
		
		xmlBuffer.append("</RxStatusXML>\n");

		return xmlBuffer.toString();
	}
}
