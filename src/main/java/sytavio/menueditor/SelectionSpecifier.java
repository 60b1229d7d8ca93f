/*
 * One term of a selection rule's expression: a group type, an item type, an attribute name, a
 * value string and a logic operation. These are stored as XML attributes, with the enum fields
 * written through asString and read back through fromString. The specifier has no child elements.
 */
package sytavio.menueditor;

import java.io.Serializable;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeValueType;
import sytavio.enums.LogicOperationType;
import sytavio.enums.SelectionGroupType;
import sytavio.enums.SelectionItemType;

public class SelectionSpecifier implements Serializable,XMLInterface {
    private static String XML_NAME = "selection-specifier";
    /**
     * Set only by the constructor or by setClinicalCondition; the XML methods neither write nor
     * read it.
     */
    private String m_ClinicalCondition;
    private String m_Attribute;
    private String m_AttributeValues;
    private AttributeValueType m_Value;
    private LogicOperationType m_Logic;

    private SelectionItemType m_SelectionItemType;
    private SelectionGroupType m_SelectionGroupType;




    public SelectionSpecifier() {}
    public SelectionSpecifier(String condition, SelectionItemType itemtype, SelectionGroupType group, String attribute, String value, LogicOperationType logic)
    {
        m_SelectionItemType = itemtype;
        m_SelectionGroupType = group;
        m_ClinicalCondition=condition; m_Attribute=attribute; m_AttributeValues=value; m_Logic=logic;
    }

    public String getClinicalCondition() { return m_ClinicalCondition; }
    public SelectionItemType getSelectionItemType() { return m_SelectionItemType; }
    public SelectionGroupType getSelectionGroupType() { return m_SelectionGroupType; }

    public void setClinicalCondition(String name) { m_ClinicalCondition=name; }
    public String getAttribute() { return m_Attribute; }
    public String getAttributeValues() { return m_AttributeValues; }
    public AttributeValueType getAttributeValueType() { return m_Value; }
    public LogicOperationType getLogicOperation() { return m_Logic; }

    @Override
    public void writeXMLAttributes(XMLOutputStream out) {
        // The group, item and logic fields must be non-null here, or the asString calls throw
        // NullPointerException.
        out.writeAttribute("group", m_SelectionGroupType.asString());
        out.writeAttribute("item", m_SelectionItemType.asString());
        out.writeAttribute("attribute", m_Attribute);
        out.writeAttribute("value", m_AttributeValues);
        out.writeAttribute("logic-op", m_Logic.asString());
    }

    @Override
    public void readXMLAttributes(Attributes att) {
        m_SelectionGroupType = SelectionGroupType.fromString(att.getValue("group"));
        m_SelectionItemType = SelectionItemType.fromString(att.getValue("item"));
        m_Attribute = att.getValue("attribute");
        m_AttributeValues = att.getValue("value");
        m_Logic = LogicOperationType.fromString(att.getValue("logic-op"));
    }

    @Override
    public XMLInterface getXMLElement(int i) {
        // A specifier has no child elements, so every index gives null.
        return null;
    }

    @Override
    public void addXMLElement(int i, XMLInterface element) {
    }

}
