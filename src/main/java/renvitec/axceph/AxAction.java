package renvitec.axceph;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Action")
public class AxAction extends CephXmlElement {

	public static final String COMMAND_RUN = "run";
	public static final String COMMAND_OPEN = "open";
	public static final String COMMAND_NEW = "new";

	@Attribute(name = "command")
	private String command;

	@Element(name = "targetfilename", required = false)
	private String targetFileName;

	public AxAction() {
	}

	public AxAction(String i_command, String i_targetFileName) {
		command = i_command;
		targetFileName = i_targetFileName;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getTargetFileName() {
		return targetFileName;
	}

	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName;
	}
	
	public String getActionString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<action command=\"" + validateElement(command) + "\">\n");
		
		sb.append("<targetfilename>" + validateElement(targetFileName) + "</targetfilename>\n");
		
		sb.append("</action>\n");

		return sb.toString();
	}
}
