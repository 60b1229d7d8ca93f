package sytavio.notes;

import sytavio.enums.AttributeType;

/**
 * The value of an attribute of a custom condition, as entered for a note.
 */
public class AttributeValue
{
   /**
    * Public, non-final fields, so holders can change them after construction.
    */
   public String m_CustomCondition;
   public AttributeType m_AttributeType;
   public Object m_AttributeValue;

   public AttributeValue(String customCondition, AttributeType attributeType, Object attributeValue)
   {
      m_CustomCondition = customCondition;
      m_AttributeType = attributeType;
      m_AttributeValue = attributeValue;
   }
}
