/*
 * Five location values 0 to 4, with lookups by field name and by number that cast the result to
 * LociType.
 */
package sytavio.enums;

public final class LociType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final LociType NONE = new LociType(0);

  public static final LociType RIGHT = new LociType(1);

  public static final LociType LEFT = new LociType(2);

  public static final LociType BUCCAL = new LociType(3);

  public static final LociType LINGUAL = new LociType(4);

  /**
   * Exact, case-sensitive field-name match, cached after the first hit; null when no field
   * matches.
   */
  public static LociType fromString(String name)
  {
    return (LociType) EnumeratedType.fromString(LociType.class, name);
  }

  @Override
  public String asString()
  {
    return super.asString();
  }

  private LociType(int value)
  {
    super(value);
  }

  /**
   * Throws IllegalArgumentException for numbers outside 0 to 4.
   */
  public static LociType fromInt(int i)
  {
    return (LociType) EnumeratedType.fromInt(LociType.class, i);
  }

}
