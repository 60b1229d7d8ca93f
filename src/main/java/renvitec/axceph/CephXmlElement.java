package renvitec.axceph;

/**
 * Base of the elements of the ceph integration XML: escapes the text put into element content and
 * attribute values.
 */
public class CephXmlElement {

	/**
	 * @param value text to place in the XML, may be null
	 * @return the text with the XML special characters escaped; empty for null
	 */
	protected String validateElement(String value) {
		// Null gives an empty string, so optional values come out as empty content or attributes.
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			// This runs in one pass over raw text. Text that is already escaped, such as "&lt;",
			// becomes "&amp;lt;".
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
