/*
 * Two crown types valued 0 and 3; FIRST aliases NORMAL, and END is FIT.next(), which is null
 * because FIT is registered last.
 */
package sytavio.enums;

public final class CrownType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final CrownType NORMAL = new CrownType(0);
  public static final CrownType FIT = new CrownType(3);

  public static final CrownType FIRST = NORMAL;
  public static final CrownType END = (CrownType) FIT.next();

  private CrownType(int value)
  {
    super(value);
  }
}
