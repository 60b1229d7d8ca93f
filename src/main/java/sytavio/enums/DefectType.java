/*
 * Five defect kinds valued 0 to 4, plus FIRST, END and size for looping over them or sizing arrays
 * by intValue().
 */
package sytavio.enums;

public class DefectType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final DefectType NONE = new DefectType(0);
  public static final DefectType NONSPECIFIC = new DefectType(1);
  public static final DefectType MARGINAL = new DefectType(2);
  public static final DefectType PROFYLACTIC = new DefectType(3);
  public static final DefectType RESTORABLE = new DefectType(4);

  public static final DefectType FIRST = NONE;
  /**
   * Null, because RESTORABLE is registered last, so a FIRST-to-END next() walk visits all five.
   */
  public static final DefectType END = (DefectType) RESTORABLE.next();
  public static final int size = RESTORABLE.intValue() + 1;

  private DefectType(int value)
  {
    super(value);
  }

}
