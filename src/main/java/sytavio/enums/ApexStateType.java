/*
 * Defines the apex states of a tooth as a fixed set of constants; MISSING alone gets an explicit
 * value, 0, and the private constructors let only this class create instances.
 */
package sytavio.enums;

/**
 * The state of the apex region of a tooth.
 */
public final class ApexStateType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final ApexStateType MISSING = new ApexStateType(0);
  public static final ApexStateType ROOT_TIP = new ApexStateType();
  public static final ApexStateType IMPACTED = new ApexStateType();
  public static final ApexStateType ERUPTING = new ApexStateType();
  public static final ApexStateType IMPLANT = new ApexStateType();


  private ApexStateType()
  {
    super();
  }

  private ApexStateType(int value)
  {
    super(value);
  }

}
