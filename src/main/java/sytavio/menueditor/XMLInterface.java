package sytavio.menueditor;

import org.xml.sax.Attributes;

/**
 * An element of the clinical content XML: XMLInputStream creates it, reads its attributes and
 * adds its child elements; XMLOutputStream writes them back.
 */
public interface XMLInterface
{
   public void readXMLAttributes(Attributes atts);

   public void writeXMLAttributes(XMLOutputStream out);

   /**
    * i identifies the child element; getXMLElement takes the same i.
    */
   public void addXMLElement(int i, XMLInterface element);

   public XMLInterface getXMLElement(int i);
}
