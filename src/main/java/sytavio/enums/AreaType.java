package sytavio.enums;

/**
 * The areas of a tooth. Each single area is one bit, so a set of areas is an int mask; TOOTH,
 * CROWN, ROOT, ROOT_SURFACE and SOFT_TISSUE are the masks of their parts.
 */
public final class AreaType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final AreaType CROWN_MESIAL = new AreaType(0x1);
  public static final AreaType CROWN_BUCCAL = new AreaType(0x2);
  public static final AreaType CROWN_DISTAL = new AreaType(0x4);
  public static final AreaType CROWN_LINGUAL = new AreaType(0x8);
  public static final AreaType CROWN_OCCLUSAL = new AreaType(0x10);

  public static final AreaType ROOT_MESIAL = new AreaType(0x20);
  public static final AreaType ROOT_BUCCAL = new AreaType(0x40);
  public static final AreaType ROOT_DISTAL = new AreaType(0x80);
  public static final AreaType ROOT_LINGUAL = new AreaType(0x100);

  public static final AreaType ROOT_SURFACE_MESIAL = new AreaType(0x200);
  public static final AreaType ROOT_SURFACE_BUCCAL = new AreaType(0x400);
  public static final AreaType ROOT_SURFACE_DISTAL = new AreaType(0x800);
  public static final AreaType ROOT_SURFACE_LINGUAL = new AreaType(0x1000);

  public static final AreaType SOFT_TISSUE_MESIAL = new AreaType(0x2000);
  public static final AreaType SOFT_TISSUE_BUCCAL = new AreaType(0x4000);
  public static final AreaType SOFT_TISSUE_DISTAL = new AreaType(0x8000);
  public static final AreaType SOFT_TISSUE_LINGUAL = new AreaType(0x10000);

  public static final AreaType ABUTMENT = new AreaType(0x20000);
  public static final AreaType PONTIC = new AreaType(0x40000);

  /**
   * PERIO and the two jaw bits lie above PONTIC and outside every part mask below.
   */
  public static final AreaType PERIO = new AreaType(0x80000);
  public static final AreaType UPPER_JAW = new AreaType(0x100000);
  public static final AreaType LOWER_JAW = new AreaType(0x200000);

  /**
   * CROWN 0x1f is the five crown bits 0x1|0x2|0x4|0x8|0x10; ROOT 0x1e0 and ROOT_SURFACE 0x1e00
   * hold four bits each.
   */
  public static final AreaType CROWN = new AreaType(0x1f);
  public static final AreaType ROOT = new AreaType(0x1e0);
  public static final AreaType ROOT_SURFACE = new AreaType(0x1e00);
  /**
   * SOFT_TISSUE is 0x2000 through 0x10000; TOOTH 0x1fff covers crown, root and root surface but
   * not soft tissue.
   */
  public static final AreaType SOFT_TISSUE = new AreaType(0x1e000);
  public static final AreaType TOOTH = new AreaType(0x1fff);
  /**
   * NONE is the empty mask, so testing any area against it gives 0.
   */
  public static final AreaType NONE = new AreaType(0);

  /**
   * FIRST to END runs over the single areas of a tooth, ABUTMENT and PONTIC included.
   */
  public static final AreaType FIRST = CROWN_MESIAL;
  public static final AreaType END = (AreaType) PONTIC.next();

  private AreaType(int value)
  {
    super(value);
  }

}
