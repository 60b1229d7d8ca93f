/*
 * Six crown part states numbered 0 through 5; each constructor call registers its instance with
 * EnumeratedType, so fromInt maps the number back and next() follows declaration order.
 */
package sytavio.enums;

public final class CrownPartState extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final CrownPartState MISSING = new CrownPartState(0);
  public static final CrownPartState NORMAL = new CrownPartState(1);
  public static final CrownPartState DENTURE = new CrownPartState(2);
  public static final CrownPartState PONTIC = new CrownPartState(3);
  public static final CrownPartState ABUTMENT = new CrownPartState(4);
  public static final CrownPartState ARTIFICIAL = new CrownPartState(5);

  private CrownPartState(int value)
  {
    super(value);
  }

}
