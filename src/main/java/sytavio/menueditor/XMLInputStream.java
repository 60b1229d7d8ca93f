/*
 * Rebuilds an object tree from XML written by XMLOutputStream, using SAX. Registered classes are
 * looked up by their XML_NAME. Each start tag either creates a registered object and records it
 * under its xml-id, or, for an xml-ref tag, reuses an object read earlier. The new object is
 * attached to the enclosing one through addXMLElement. A stack restores the enclosing element on
 * each end tag, and the element closed last is the root.
 */
package sytavio.menueditor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>XMLInputStream</code> is an utility class used to read
 * objects, whose classes support xml input.
 * See the documentation of XMLInterface, too.
 * <code>XMLInputStream</code> makes use of the SAX xml parser; objects
 * already read are referred to again through their xml ids.
 */

public final class XMLInputStream
{
    // The object registry is maintained in order to be able to translate XML names
    // into their corresponding object classes.

    private Hashtable<String,Class> m_Registry = new Hashtable<String,Class>();
    /**
     * Maps xml-id to object, so an xml-ref tag yields the same instance; the referenced element
     * must come earlier in the stream.
     */
    private Hashtable<Integer,XMLInterface> m_ObjectsRead = new Hashtable<Integer,XMLInterface>();
    /**
     * Enclosing elements; the root pushes null, which is restored when the root closes.
     */
    private LinkedList<CurrentElement> m_InputStack = new LinkedList<CurrentElement>();
    private CurrentElement m_CurrentElement;
    /**
     * Overwritten on every end tag; the last end tag is the root's, so it holds the root after
     * parsing.
     */
    private XMLInterface m_XMLRoot;
    private InputStream m_Input;

    /**
     * Pairs an element with a count of children added so far, which becomes the index passed to
     * addXMLElement: the third child gets index 2.
     */
    static class CurrentElement
    {
        private XMLInterface m_Element;
        private int m_SubElementCount;

        public CurrentElement(XMLInterface element)
        {
            m_Element = element;
        }

        public void addSubElement(CurrentElement element)
        {
            m_Element.addXMLElement(m_SubElementCount++,element.m_Element);
        }

        public XMLInterface getElement()
        {
            return m_Element;
        }
    }

    /**
     * getDeclaredField sees only fields declared by the class itself, so each class read or
     * written needs its own static XML_NAME; without one this throws a RuntimeException.
     */
    public static String getXMLName(Class clss)
    {
        try
        {
            Field f = clss.getDeclaredField("XML_NAME");
            boolean b = f.isAccessible();
            f.setAccessible(true);
            String name =  (String) f.get(null);
            f.setAccessible(b);
            return name;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * A class whose XML name is already registered replaces the earlier one.
     */
    private XMLInputStream(InputStream in, Class ...classes)
    {
        m_Input = in;
        for(Class c: classes)
        {
            m_Registry.put(getXMLName(c), c);
        }
    }    

    /**
     * The classes given must cover every element name in the stream.
     */
    public static XMLInterface readFromStream(InputStream in, Class ...classes)
    {
        XMLInputStream ins = new XMLInputStream(in,classes);
        return ins.readXML();
    }
    
    private XMLInterface readXML()
    {
        try
        {
            SAXParserFactory f = SAXParserFactory.newInstance();
            // do not resolve external entities or DTDs
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser p = f.newSAXParser();
            XMLReader r = p.getXMLReader();

            r.setContentHandler(new DefaultHandler()
            {
                public void startElement(String ns, String ln, String elementName,
                        Attributes attributes)
                {
                    try
                    {
                        int ID = Integer.parseInt(attributes.getValue(XMLOutputStream.XML_OBJECT_ID_ATTRIBUTE));
                        XMLInterface newElement;

                        // A reference reuses the recorded object and reads no attributes.
                        if(elementName.equals(XMLOutputStream.XML_OBJECT_REF_ELEMENT))
                        {
                            newElement = m_ObjectsRead.get(ID);
                        }
                        else
                        {
                            // Needs an accessible no-argument constructor; an unregistered name
                            // fails here and is reported below.
                            newElement = (XMLInterface)m_Registry.get(elementName).newInstance();
                            // Recorded before its attributes are read, under the parsed xml-id.
                            m_ObjectsRead.put(ID, newElement);
                            newElement.readXMLAttributes(attributes);
                        }

                        CurrentElement newCurrentElement = new CurrentElement(newElement);
                        if(m_CurrentElement != null)
                            m_CurrentElement.addSubElement(newCurrentElement);
                        // For the root the previous current element is null.
                        m_InputStack.addFirst(m_CurrentElement);
                        m_CurrentElement = newCurrentElement;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        System.out.println("xml element instantiation failed for name " + elementName);
                    }
                }

                public void endElement(String ns, String ln, String qn)
                {
                    // Closes the current element and restores its parent.
                    m_XMLRoot = m_CurrentElement.getElement();
                    m_CurrentElement = m_InputStack.removeFirst();
                }
            });

            // Decoded as UTF-8, the encoding XMLOutputStream writes and declares.
            InputSource in = new InputSource(new BufferedReader(new InputStreamReader(m_Input, "UTF-8")));
            r.parse(in);
            return m_XMLRoot;
        }
        catch(Exception e)
        {
            System.out.println("Reading xml stream failed.");
            System.out.println("...the exception was: '" + e.getMessage() + "'");
            e.printStackTrace();
            // Any parse failure is printed and reported as a null result.
            return null;
        }       

    }
}
