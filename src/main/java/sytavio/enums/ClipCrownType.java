/*
 * Lists clip indices into the crown picture sheets, grouped by drawing: two masks, solid and
 * hollow surfaces, the REC_, SPOT_ and DEFECT_ sets, the OV_ set, fissures, bridge and telescope
 * parts, a design clip and two halves. PERM_MASK_BLACK alone is given value 0. Each later constant
 * uses the no-argument constructor in the order written, so the grouping is also the creation
 * order.
 */
package sytavio.enums;

/**
 * The clip indices into the crown picture sheets.
 */
public final class ClipCrownType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final ClipCrownType PERM_MASK_BLACK = new ClipCrownType(0);
  public static final ClipCrownType PERM_MASK_CLICK = new ClipCrownType();
  /**
   * The solid and hollow groups each run occlusal, mesial, buccal, distal, lingual; the solid
   * group starts right after the two masks.
   */
  public static final ClipCrownType PERM_OCCLUSAL = new ClipCrownType();
  public static final ClipCrownType PERM_MESIAL = new ClipCrownType();
  public static final ClipCrownType PERM_BUCCAL = new ClipCrownType();
  public static final ClipCrownType PERM_DISTAL = new ClipCrownType();
  public static final ClipCrownType PERM_LINGUAL = new ClipCrownType();
  public static final ClipCrownType PERM_HOLLOW_OCCLUSAL = new ClipCrownType();
  public static final ClipCrownType PERM_HOLLOW_MESIAL = new ClipCrownType();
  public static final ClipCrownType PERM_HOLLOW_BUCCAL = new ClipCrownType();
  public static final ClipCrownType PERM_HOLLOW_DISTAL = new ClipCrownType();
  public static final ClipCrownType PERM_HOLLOW_LINGUAL = new ClipCrownType();
  /**
   * The REC_, SPOT_ and DEFECT_ groups each have five members, suffixed O, M, B, D and L in that
   * order.
   */
  public static final ClipCrownType PERM_REC_O = new ClipCrownType();
  public static final ClipCrownType PERM_REC_M = new ClipCrownType();
  public static final ClipCrownType PERM_REC_B = new ClipCrownType();
  public static final ClipCrownType PERM_REC_D = new ClipCrownType();
  public static final ClipCrownType PERM_REC_L = new ClipCrownType();
  public static final ClipCrownType PERM_SPOT_O = new ClipCrownType();
  public static final ClipCrownType PERM_SPOT_M = new ClipCrownType();
  public static final ClipCrownType PERM_SPOT_B = new ClipCrownType();
  public static final ClipCrownType PERM_SPOT_D = new ClipCrownType();
  public static final ClipCrownType PERM_SPOT_L = new ClipCrownType();
  public static final ClipCrownType PERM_DEFECT_O = new ClipCrownType();
  public static final ClipCrownType PERM_DEFECT_M = new ClipCrownType();
  public static final ClipCrownType PERM_DEFECT_B = new ClipCrownType();
  public static final ClipCrownType PERM_DEFECT_D = new ClipCrownType();
  public static final ClipCrownType PERM_DEFECT_L = new ClipCrownType();
  /**
   * The OV_ group has only four members, M, B, D and L, with no O member.
   */
  public static final ClipCrownType PERM_OV_M = new ClipCrownType();
  public static final ClipCrownType PERM_OV_B = new ClipCrownType();
  public static final ClipCrownType PERM_OV_D = new ClipCrownType();
  public static final ClipCrownType PERM_OV_L = new ClipCrownType();
  public static final ClipCrownType PERM_FISSURE = new ClipCrownType();
  /**
   * PRIM_FISSURE is the only constant prefixed PRIM_ instead of PERM_, and permTelescopeBold the
   * only one in mixed case.
   */
  public static final ClipCrownType PRIM_FISSURE = new ClipCrownType();
  public static final ClipCrownType PERM_ABUTMENT = new ClipCrownType();
  public static final ClipCrownType PERM_PONTIC = new ClipCrownType();
  public static final ClipCrownType PERM_TELESCOPE = new ClipCrownType();
  public static final ClipCrownType permTelescopeBold = new ClipCrownType();
  public static final ClipCrownType PERM_DESIGN = new ClipCrownType();
  public static final ClipCrownType PERM_TOP_HALF = new ClipCrownType();
  public static final ClipCrownType PERM_BOTTOM_HALF = new ClipCrownType();


  private ClipCrownType()
  {
    super();
  }

  private ClipCrownType(int value)
  {
    super(value);
  }

}
