/*
 * Closed set of three abutment kinds, each a singleton built through the private constructor with
 * its int value. FIRST and END bound iteration with next(), END being what next() returns after
 * ACID_ETCHED.
 */
package sytavio.enums;

public final class AbutmentType extends EnumeratedType
{
  private static final long serialVersionUID = 2;
  public static final AbutmentType NONE = new AbutmentType(0);
  public static final AbutmentType CONVENTIONAL = new AbutmentType(1);
  public static final AbutmentType ACID_ETCHED = new AbutmentType(2);
  public static final AbutmentType FIRST = NONE;
  /**
   * END must be declared after ACID_ETCHED, because static fields initialize in order and calling
   * next() on a not-yet-built constant would throw NullPointerException.
   */
  public static final AbutmentType END = (AbutmentType)ACID_ETCHED.next();

  private AbutmentType(int value)
  {
    super(value);
  }
}
