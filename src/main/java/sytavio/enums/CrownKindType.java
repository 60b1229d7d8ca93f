/*
 * Enumerates the kinds of artificial crown, NORMAL at value 0 followed by twelve other kinds, with
 * private constructors and no lookup or range helpers.
 */
package sytavio.enums;

/**
 * The kinds of artificial crown.
 */
public final class CrownKindType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final CrownKindType NORMAL = new CrownKindType(0);
  public static final CrownKindType CERAMIC = new CrownKindType();
  /**
   * CrownKindType.DENTURE and ArtificialCrownStateType.DENTURE are different objects of different
   * classes, so one cannot stand in for the other in an == test.
   */
  public static final CrownKindType DENTURE = new CrownKindType();
  public static final CrownKindType FULL_CAST = new CrownKindType();
  public static final CrownKindType METAL_CERAMIC = new CrownKindType();
  public static final CrownKindType PREFABRICATED_METAL = new CrownKindType();
  public static final CrownKindType QUARTER = new CrownKindType();
  public static final CrownKindType RESIN_BONDED = new CrownKindType();
  public static final CrownKindType RESIN_COMPOSITE = new CrownKindType();
  public static final CrownKindType RESIN_VENEER = new CrownKindType();
  public static final CrownKindType TELESCOPIC = new CrownKindType();
  public static final CrownKindType TEMPORARY = new CrownKindType();
  public static final CrownKindType VENEER = new CrownKindType();


  private CrownKindType()
  {
    super();
  }

  private CrownKindType(int value)
  {
    super(value);
  }

}
