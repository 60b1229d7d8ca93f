/*
 * Lists the material catalogue groups from NONE, value 0, to OTHER, and converts in both
 * directions: fromInt turns a stored int back into a constant, and fromString does the same for a
 * stored name. FIRST is NONE and END is taken from next() of OTHER.
 */
package sytavio.enums;

/**
 * The groups of the materials catalogue; the value is stored as the material type.
 */
public final class MaterialGroupType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final MaterialGroupType NONE = new MaterialGroupType(0);
  public static final MaterialGroupType FILLING = new MaterialGroupType();
  public static final MaterialGroupType CEMENT = new MaterialGroupType();
  public static final MaterialGroupType ROOT_CANAL_FILLING = new MaterialGroupType();
  public static final MaterialGroupType ROOT_CANAL_IRRIGANT = new MaterialGroupType();
  public static final MaterialGroupType CROWN_AND_BRIDGE = new MaterialGroupType();
  public static final MaterialGroupType IMPLANT = new MaterialGroupType();
  public static final MaterialGroupType BONE_GRAFT = new MaterialGroupType();
  public static final MaterialGroupType MEMBRANE = new MaterialGroupType();
  public static final MaterialGroupType IMPRESSION = new MaterialGroupType();
  public static final MaterialGroupType ANESTHETIC = new MaterialGroupType();
  public static final MaterialGroupType MEDICATION = new MaterialGroupType();
  public static final MaterialGroupType OTHER = new MaterialGroupType();

  public static final MaterialGroupType FIRST = NONE;
  /**
   * END depends on OTHER being the last constant. A group added after OTHER needs END moved to it,
   * and it must be declared above these lines, because static fields initialize in textual order.
   */
  public static final MaterialGroupType END = (MaterialGroupType) OTHER.next();

  private MaterialGroupType()
  {
    super();
  }

  private MaterialGroupType(int value)
  {
    super(value);
  }

  public static MaterialGroupType fromInt(int x)
  {
    // Both lookups pass this class to the shared EnumeratedType helper and cast its result to
    // MaterialGroupType.
    return (MaterialGroupType) EnumeratedType.fromInt(MaterialGroupType.class, x);
  }

  public static MaterialGroupType fromString(String s)
  {
    return (MaterialGroupType) EnumeratedType.fromString(MaterialGroupType.class, s);
  }

}
