/*
 * Represents one term of a precondition rule's expression: a clinical condition name together with
 * an attribute, an attribute value and a logic operation. On write, each enum is stored as a
 * string through asString, and on read it is rebuilt from that string through fromString. The
 * element has no child elements of its own.
 */
package sytavio.menueditor;

import java.io.Serializable;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeType;
import sytavio.enums.AttributeValueType;
import sytavio.enums.LogicOperationType;

public class PreconditionSpecifier implements Serializable, XMLInterface
{
    private static String XML_NAME = "precondition-specifier";

    private String m_ClinicalCondition;
    private AttributeType m_Attribute;
    private AttributeValueType m_Value;
    private LogicOperationType m_Logic;

    /**
     * Blank constructor when the element is created automatically from parsing the XML file
     */
    public PreconditionSpecifier()
    {
    }

    public PreconditionSpecifier(String condition, AttributeType attribute, AttributeValueType value,
            LogicOperationType logic)
    {
        m_ClinicalCondition = condition;
        m_Attribute = attribute;
        m_Value = value;
        m_Logic = logic;
    }

    public String getClinicalCondition()
    {
        return m_ClinicalCondition;
    }

    public void setClinicalCondition(String name)
    {
        m_ClinicalCondition = name;
    }

    public AttributeType getAttribute()
    {
        return m_Attribute;
    }

    public AttributeValueType getAttributeValueType()
    {
        return m_Value;
    }

    public LogicOperationType getLogicOperation()
    {
        return m_Logic;
    }

    public void writeXMLAttributes(XMLOutputStream out)
    {
        out.writeAttribute("condition", m_ClinicalCondition);
        // All three enum fields must be non-null here because asString is called on each; a
        // specifier made with the no-argument constructor and never read does not meet this.
        out.writeAttribute("attribute", m_Attribute.asString());
        out.writeAttribute("value", m_Value.asString());
        out.writeAttribute("logic-op", m_Logic.asString());
    }

    public void readXMLAttributes(Attributes att)
    {
        // Each field is read independently, so a missing "condition" attribute leaves the clinical
        // condition null.
        m_ClinicalCondition = att.getValue("condition");
        m_Attribute = AttributeType.fromString(att.getValue("attribute"));
        m_Value = AttributeValueType.fromString(att.getValue("value"));
        m_Logic = LogicOperationType.fromString(att.getValue("logic-op"));
    }

    /**
     * A specifier is an XML leaf: it reports no children and drops any that are offered.
     */
    public XMLInterface getXMLElement(int i)
    {
        return null;
    }

    public void addXMLElement(int i, XMLInterface element)
    {
        // do nothing!
    }
}
