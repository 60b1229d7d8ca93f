package sytavio.menueditor;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * The <code>XMLOutputStream</code> is an utility class used to write
 * objects, whose classes support xml output, for example:
 *  <code>
 *      ...
 *      sytavio.menueditor.XMLOutputStream.writeToStream(new FileOutputStream(file), this);
 *      ...
 *  </code>
 * See the documentation of XMLInterface, too. 
 */

public class XMLOutputStream
{
	public final static String XML_OBJECT_REF_ELEMENT = "xml-ref";
	public final static String XML_OBJECT_ID_ATTRIBUTE = "xml-id";

	private int m_Tabs;
	private PrintStream m_Out;
	private int m_NextFreeID;
	/**
	 * Keyed by the object so an object met again is written as an xml-ref with its first id.
	 */
	private Hashtable<XMLInterface,Integer> m_ObjectsWritten = new Hashtable<XMLInterface,Integer>();

	private XMLOutputStream(OutputStream out)
	{
		try {
			m_Out = new PrintStream(out, false, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// The declaration names UTF-8, the encoding of the PrintStream.
		tabprintf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	public static void writeToStream(OutputStream out, XMLInterface root)
	{
		XMLOutputStream xmlout = new XMLOutputStream(out);
		xmlout.writeElement(root);
	}

	/**
	 * used to quote xml attributes for output, automatically copes 
	 * with the 5 predefined entities: &amp;amp;, &amp;lt;, &amp;gt;, &amp;quot;, &amp;apos;
	 * 
	 * @param s the string to be quoted
	 * @return the quoted form of the supplied string
	 */

	public static String quote(int n)
	{
		return quote(Integer.toString(n));
	}

	public static String quote(String s)
	{
		if(s == null)
			return null;
		
		s = s.replace("&", "&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		s = s.replace("\"", "&quot;");
		s = s.replace("'", "&apos;");
		// Example: a<b becomes "a&lt;b", including the surrounding quotes.
		return "\"" + s +"\"";
	}

	/**
	 * Indents with the current number of tabs, then prints
	 * 
	 * @param format printf format
	 * @param args arguments for printf
	 */

	public void tabprintf(String format, Object... args)
	{
		for(int i=0; i<m_Tabs; i++)
			m_Out.print("\t");
		m_Out.printf(format, args);
	}

	public void printf(String format, Object... args)
	{
		m_Out.printf(format, args);
	}

	public void writeAttribute(String name, Boolean value)
	{
		writeAttribute(name, value.toString());
	}

    public void writeAttribute(String name, int value)
    {
        writeAttribute(name, Integer.toString(value));
    }

	public void writeAttribute(String name, String value)
	{
		// Null attributes are left out entirely, so reading them back yields null.
		if(value == null)
			return;
		tabprintf("%s = %s\n", name, quote(value));
	}

	/**
	 * XML Output Stream writer
	 * 
	 * @param object: the object to be written
	 */

	public void writeElement(XMLInterface object)
	{
		if(m_ObjectsWritten.containsKey(object))
		{
			String name = XML_OBJECT_REF_ELEMENT;
			tabprintf("<%s %s = %s />\n",XML_OBJECT_REF_ELEMENT, XML_OBJECT_ID_ATTRIBUTE, quote(m_ObjectsWritten.get(object)));
		}
		else
		{
			String name =  XMLInputStream.getXMLName(object.getClass());

			tabprintf("<%s ",name);
			m_ObjectsWritten.put(object,m_NextFreeID);
			// Ids start at 0 and rise by one per new object in write order, e.g. root 0, first
			// child 1.
			printf("%s = %s\n", XML_OBJECT_ID_ATTRIBUTE, quote(m_NextFreeID));
			m_Tabs++;
			m_NextFreeID++;

			object.writeXMLAttributes(this);

			XMLInterface element;
			int i;
			// Children are fetched by index until getXMLElement returns null, so the sequence must
			// have no gaps.
			for(i=0; (element = object.getXMLElement(i)) != null; i++)
			{
				if(i==0)
					tabprintf(">\n", name);
				writeElement(element);
			}
			// Elements with no children are closed as self-closing.
			if(i > 0)
				tabprintf("</%s>\n", name);
			else
				tabprintf("/>\n");
			m_Tabs--;
		}
	}
}
