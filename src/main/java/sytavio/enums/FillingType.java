/*
 * Filling kinds valued 0 and 2 to 12; the aliases, END and size support next() walks and arrays
 * indexed by intValue().
 */
package sytavio.enums;

public final class FillingType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final FillingType NONE = new FillingType(0);

  public static final FillingType AMALGAM = new FillingType(2);

  public static final FillingType COMPOSITE = new FillingType(3);

  public static final FillingType GLASIONOMER = new FillingType(4);

  public static final FillingType TEMPORARY = new FillingType(5);

  public static final FillingType INLAY = new FillingType(6);

  public static final FillingType ONLAY = new FillingType(7);

  public static final FillingType CERAMIC_INLAY = new FillingType(8);

  public static final FillingType RESIN_COMPOSITE_INLAY = new FillingType(9);

  public static final FillingType RESIN_COMPOSITE_ONLAY = new FillingType(10);

  public static final FillingType CERAMIC_ONLAY = new FillingType(11);
  public static final FillingType PREVENTIVE_RESIN = new FillingType(12);

  /**
   * 12 + 1 = 13 slots, one more than the twelve constants because value 1 has no instance.
   */
  public static final int size = PREVENTIVE_RESIN.intValue() + 1;
  public static final FillingType FIRST_NONE = AMALGAM;
  public static final FillingType FIRST = NONE;
  /**
   * Null, since PREVENTIVE_RESIN is registered last; walking from FIRST_NONE visits values 2 to
   * 12.
   */
  public static final FillingType END = (FillingType) PREVENTIVE_RESIN.next();

  private FillingType(int value)
  {
    super(value);
  }

  /**
   * The name is the first declared field found holding this instance, so the alias fields FIRST
   * and FIRST_NONE could be returned instead.
   */
  @Override
  public String asString()
  {
    return super.asString();
  }

}
