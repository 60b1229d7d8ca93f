/*
 * Holds the two values a precondition can expect of an attribute, SET at value 0 and CLEAR, plus a
 * lookup by name.
 */
package sytavio.enums;

/**
 * The value a precondition expects of an attribute.
 */
public final class AttributeValueType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final AttributeValueType SET = new AttributeValueType(0);
  public static final AttributeValueType CLEAR = new AttributeValueType();


  private AttributeValueType()
  {
    super();
  }

  private AttributeValueType(int value)
  {
    super(value);
  }

  /**
   * Delegates to EnumeratedType.fromString with this class and casts the result.
   */
  public static AttributeValueType fromString(String s)
  {
    return (AttributeValueType) EnumeratedType.fromString(AttributeValueType.class, s);
  }

}
