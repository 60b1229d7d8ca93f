/*
 * Three perio measurement modes as EnumeratedType constants: TWO_POINT takes the value 0
 * explicitly, and the other two take the value their base-class constructor assigns.
 */
package sytavio.enums;

/**
 * The perio measurement modes: sites measured per tooth.
 */
public final class MeasurementType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final MeasurementType TWO_POINT = new MeasurementType(0);
  public static final MeasurementType FOUR_POINT = new MeasurementType();
  public static final MeasurementType SIX_POINT = new MeasurementType();

  /**
   * Count of modes, taken from the last constant's value plus one.
   */
  public static final int size = SIX_POINT.intValue() + 1;
  public static final MeasurementType FIRST = TWO_POINT;

  private MeasurementType()
  {
    super();
  }

  private MeasurementType(int value)
  {
    super(value);
  }

}
