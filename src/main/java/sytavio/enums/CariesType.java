/*
 * Lists the caries kinds of a surface, from NONE at value 0 to CARIES_SICCA, and exposes a count
 * plus a FIRST to END range over them.
 */
package sytavio.enums;

/**
 * The kinds of caries of a surface.
 */
public final class CariesType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final CariesType NONE = new CariesType(0);
  public static final CariesType CARIES = new CariesType();
  public static final CariesType CARIES_INCIPIENT_1 = new CariesType();
  public static final CariesType CARIES_INCIPIENT_2 = new CariesType();
  public static final CariesType CARIES_ENAMEL = new CariesType();
  public static final CariesType CARIES_DENTIN = new CariesType();
  public static final CariesType CARIES_PULPAL = new CariesType();
  public static final CariesType CARIES_ARRESTED = new CariesType();
  public static final CariesType CARIES_RESTORABLE = new CariesType();
  public static final CariesType CARIES_SICCA = new CariesType();

  /**
   * size is CARIES_SICCA's int value plus one, which equals the number of constants only while the
   * values run without gaps from NONE's 0.
   */
  public static final int size = CARIES_SICCA.intValue() + 1;
  public static final CariesType FIRST = NONE;
  /**
   * END comes from next() of CARIES_SICCA, so a constant appended after it needs both END and size
   * moved to the new last constant.
   */
  public static final CariesType END = (CariesType) CARIES_SICCA.next();

  private CariesType()
  {
    super();
  }

  private CariesType(int value)
  {
    super(value);
  }

}
