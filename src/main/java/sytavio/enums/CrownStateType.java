/*
 * Three crown state constants numbered 1 to 3; no instance has value 0, so looking up 0 through
 * fromInt throws IllegalArgumentException.
 */
package sytavio.enums;

public final class CrownStateType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final CrownStateType MISSING = new CrownStateType(1);
  public static final CrownStateType BIOLOGICAL = new CrownStateType(2);
  public static final CrownStateType ARTIFICIAL = new CrownStateType(3);

  private CrownStateType(int value)
  {
    super(value);
  }
}
