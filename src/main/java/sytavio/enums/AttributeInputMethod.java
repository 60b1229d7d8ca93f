/*
 * Names the three ways a menu item can supply an attribute's value: ASK_USER at value 0, then SET
 * and CLEAR.
 */
package sytavio.enums;

/**
 * How a menu item gives a value to an attribute.
 */
public final class AttributeInputMethod extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final AttributeInputMethod ASK_USER = new AttributeInputMethod(0);
  public static final AttributeInputMethod SET = new AttributeInputMethod();
  public static final AttributeInputMethod CLEAR = new AttributeInputMethod();


  private AttributeInputMethod()
  {
    super();
  }

  private AttributeInputMethod(int value)
  {
    super(value);
  }

  /**
   * Looks the name up through EnumeratedType's lookup keyed by this class and casts the result to
   * this type.
   */
  public static AttributeInputMethod fromString(String s)
  {
    return (AttributeInputMethod) EnumeratedType.fromString(AttributeInputMethod.class, s);
  }

}
