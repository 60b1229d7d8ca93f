/*
 * Lists clip indices into the root picture sheets. After three masks come groups of four in
 * mesial, buccal, distal, lingual order: selected, crown, full, half and over fillings, and acute.
 * Then follow single clips for post, implant and the erupting and impacted masks, the design set,
 * the erupting and impacted clips, and the side black masks. PERM_MASK_BLACK alone gets an
 * explicit value, 0; every later constant is created by the no-argument constructor in the order
 * written.
 */
package sytavio.enums;

/**
 * The clip indices into the root picture sheets.
 */
public final class ClipRootType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final ClipRootType PERM_MASK_BLACK = new ClipRootType(0);
  public static final ClipRootType PERM_MASK_CLICK = new ClipRootType();
  /**
   * This constant and, further down, PERM_DESIGN_ROOT_TIP, PERM_IMPLANT, PERM_ERUPTING and
   * PERM_IMPACTED share names with ApexStateType constants, but nothing in this class links the
   * two types.
   */
  public static final ClipRootType PERM_MASK_BLACK_ROOT_TIP = new ClipRootType();
  public static final ClipRootType PERM_SELECTED_MESIAL = new ClipRootType();
  public static final ClipRootType PERM_SELECTED_BUCCAL = new ClipRootType();
  public static final ClipRootType PERM_SELECTED_DISTAL = new ClipRootType();
  public static final ClipRootType PERM_SELECTED_LINGUAL = new ClipRootType();
  public static final ClipRootType PERM_CROWN_MESIAL = new ClipRootType();
  public static final ClipRootType PERM_CROWN_BUCCAL = new ClipRootType();
  public static final ClipRootType PERM_CROWN_DISTAL = new ClipRootType();
  public static final ClipRootType PERM_CROWN_LINGUAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_FULL_MESIAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_FULL_BUCCAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_FULL_DISTAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_FULL_LINGUAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_HALF_MESIAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_HALF_BUCCAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_HALF_DISTAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_HALF_LINGUAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_OVER_MESIAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_OVER_BUCCAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_OVER_DISTAL = new ClipRootType();
  public static final ClipRootType PERM_FILLING_OVER_LINGUAL = new ClipRootType();
  public static final ClipRootType PERM_ACUTE_MESIAL = new ClipRootType();
  public static final ClipRootType PERM_ACUTE_BUCCAL = new ClipRootType();
  public static final ClipRootType PERM_ACUTE_DISTAL = new ClipRootType();
  public static final ClipRootType PERM_ACUTE_LINGUAL = new ClipRootType();
  public static final ClipRootType PERM_POST = new ClipRootType();
  public static final ClipRootType PERM_IMPLANT = new ClipRootType();
  public static final ClipRootType PERM_ERUPTING_MASK = new ClipRootType();
  public static final ClipRootType PERM_IMPACTED_MASK = new ClipRootType();
  /**
   * The design set has a plain clip, one clip per side, the three pair clips MD, DL and LM, and a
   * root-tip clip.
   */
  public static final ClipRootType PERM_DESIGN = new ClipRootType();
  public static final ClipRootType PERM_DESIGN_MESIAL = new ClipRootType();
  public static final ClipRootType PERM_DESIGN_BUCCAL = new ClipRootType();
  public static final ClipRootType PERM_DESIGN_DISTAL = new ClipRootType();
  public static final ClipRootType PERM_DESIGN_LINGUAL = new ClipRootType();
  public static final ClipRootType PERM_DESIGN_MD = new ClipRootType();
  public static final ClipRootType PERM_DESIGN_DL = new ClipRootType();
  public static final ClipRootType PERM_DESIGN_LM = new ClipRootType();
  public static final ClipRootType PERM_DESIGN_ROOT_TIP = new ClipRootType();
  /**
   * PERM_ERUPTING and PERM_IMPACTED are separate constants from PERM_ERUPTING_MASK and
   * PERM_IMPACTED_MASK above.
   */
  public static final ClipRootType PERM_ERUPTING = new ClipRootType();
  public static final ClipRootType PERM_IMPACTED = new ClipRootType();
  /**
   * The side black masks follow the design set's layout, four sides then MD, DL and LM, but
   * without a root-tip clip; the root-tip black mask is the third constant of the class.
   */
  public static final ClipRootType PERM_MASK_BLACK_MESIAL = new ClipRootType();
  public static final ClipRootType PERM_MASK_BLACK_BUCCAL = new ClipRootType();
  public static final ClipRootType PERM_MASK_BLACK_DISTAL = new ClipRootType();
  public static final ClipRootType PERM_MASK_BLACK_LINGUAL = new ClipRootType();
  public static final ClipRootType PERM_MASK_BLACK_MD = new ClipRootType();
  public static final ClipRootType PERM_MASK_BLACK_DL = new ClipRootType();
  public static final ClipRootType PERM_MASK_BLACK_LM = new ClipRootType();


  private ClipRootType()
  {
    super();
  }

  private ClipRootType(int value)
  {
    super(value);
  }

}
