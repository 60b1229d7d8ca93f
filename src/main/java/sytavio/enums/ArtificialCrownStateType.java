/*
 * Lists the artificial crown states as constants. NONE is given value 0 through the int
 * constructor, while CROWN, ABUTMENT, PONTIC and DENTURE use the no-argument one, and both
 * constructors are private so only this class creates instances.
 */
package sytavio.enums;

/**
 * The kind of artificial crown of a tooth.
 */
public final class ArtificialCrownStateType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final ArtificialCrownStateType NONE = new ArtificialCrownStateType(0);
  public static final ArtificialCrownStateType CROWN = new ArtificialCrownStateType();
  public static final ArtificialCrownStateType ABUTMENT = new ArtificialCrownStateType();
  public static final ArtificialCrownStateType PONTIC = new ArtificialCrownStateType();
  public static final ArtificialCrownStateType DENTURE = new ArtificialCrownStateType();


  private ArtificialCrownStateType()
  {
    super();
  }

  private ArtificialCrownStateType(int value)
  {
    super(value);
  }

}
