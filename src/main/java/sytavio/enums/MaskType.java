package sytavio.enums;

/**
 * The area masks: each value is the AreaType bits of a part of the tooth.
 */
public final class MaskType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final MaskType CROWN_MASK = new MaskType(AreaType.CROWN.intValue());
  public static final MaskType ROOT_MASK = new MaskType(AreaType.ROOT.intValue());
  public static final MaskType ROOT_SURFACE_MASK = new MaskType(AreaType.ROOT_SURFACE.intValue());
  public static final MaskType SOFT_TISSUE_MASK = new MaskType(AreaType.SOFT_TISSUE.intValue());
  /**
   * Union of two part masks: 0x1f | 0x1e00 = 0x1e1f. All values are copied from AreaType, so they
   * change with it.
   */
  public static final MaskType CROWN_ROOT_SURFACE_MASK = new MaskType(AreaType.CROWN.intValue() | AreaType.ROOT_SURFACE.intValue());

  private MaskType(int value)
  {
    super(value);
  }
}
