/*
 * Names where a clinical condition lies (MOUTH at value 0, TOOTH, TOOTH_IR or SURFACE) and parses
 * stored names back into constants.
 */
package sytavio.enums;

/**
 * Where a clinical condition is located.
 */
public final class ConditionLocationType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final ConditionLocationType MOUTH = new ConditionLocationType(0);
  public static final ConditionLocationType TOOTH = new ConditionLocationType();
  public static final ConditionLocationType TOOTH_IR = new ConditionLocationType();
  public static final ConditionLocationType SURFACE = new ConditionLocationType();

  /**
   * Only a lower bound is defined; unlike several sibling types, there is no END constant here.
   */
  public static final ConditionLocationType FIRST = MOUTH;

  private ConditionLocationType()
  {
    super();
  }

  private ConditionLocationType(int value)
  {
    super(value);
  }

  public static ConditionLocationType fromString(String s)
  {
    return (ConditionLocationType) EnumeratedType.fromString(ConditionLocationType.class, s);
  }

}
