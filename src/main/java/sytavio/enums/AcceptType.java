/*
 * Named integer codes, most describing what the current selection holds, such as a surface, root,
 * tooth, image or jaw. Each code is a singleton built through the private constructor, and
 * fromString maps a name back to a constant. Values run from -1 to 54 but are not dense and do not
 * follow declaration order, so they cannot serve as a contiguous index.
 */
package sytavio.enums;

public final class AcceptType extends EnumeratedType
{
  /**
   * Declared explicitly so that the serialized form does not depend on a hash computed from the
   * class structure.
   */
  private static final long serialVersionUID = 2;
  /**
   * INHERITED is the only negative code; every other constant uses 0 or above.
   */
  public static final AcceptType INHERITED = new AcceptType(-1);
  public static final AcceptType ALWAYS = new AcceptType(0);
  public static final AcceptType ABUTMENT = new AcceptType(1);
  public static final AcceptType ADHESIVE = new AcceptType(2);
  public static final AcceptType SOMETHING_SELECTED = new AcceptType(3);
  public static final AcceptType TOOTH_WITH_ARTIFICIAL_CROWN_SELECTED = new AcceptType(4);
  public static final AcceptType DENTURE_SELECTED = new AcceptType(5);
  public static final AcceptType ERUPTING_ROOT_SELECTED = new AcceptType(6);
  public static final AcceptType IMPACTED_ROOT_SELECTED = new AcceptType(7);
  public static final AcceptType IMPLANT_SELECTED = new AcceptType(8);
  public static final AcceptType TOOH_WITH_MISSING_CROWN_SELECTED = new AcceptType(9);
  public static final AcceptType TOOTH_WITH_MISSING_CROWN_AND_PILLAR_SELECTED = new AcceptType(10);
  public static final AcceptType MISSING_ROOT_SELECTED = new AcceptType(11);
  public static final AcceptType MISSING_TOOTH_SELECTED = new AcceptType(12);
  public static final AcceptType ROOT_SURFACE_SELECTED = new AcceptType(13);
  public static final AcceptType NORMAL_CROWN_SELECTED = new AcceptType(14);
  public static final AcceptType NORMAL_ROOT_SELECTED = new AcceptType(15);
  public static final AcceptType NOTHING_SELECTED = new AcceptType(16);
  public static final AcceptType PONTIC_SELECTED = new AcceptType(17);
  //Root tip selected [PATHOLOGY] (кончик корня)
  public static final AcceptType ROOT_TIP_SELECTED = new AcceptType(18);

  public static final AcceptType VALID_PRIMARY_TOOTH_SELECTED = new AcceptType(19);
  public static final AcceptType NOT_VALID_PRIMARY_SELECTED = new AcceptType(20);
  public static final AcceptType SINGLE_ROOT_CANAL_SELECTED = new AcceptType(21);
  //Missing crown with no pillar [IMPLANTOLOGY] (отсутствует коронка без штифта)
  public static final AcceptType MISSING_CROWN_WITH_NO_PILLAR = new AcceptType(22);
  //Erupting tooth selected
  public static final AcceptType ERUPTING_TOOTH_SELECTED = new AcceptType(23);
  //Tooth without missing crown selected
  public static final AcceptType TOOTH_WITHOUT_MISSING_CROWN_SELECTED = new AcceptType(25);
  //Implant with pontic selected
  public static final AcceptType IMPLANT_WITH_PONTIC_SELECTED = new AcceptType(26);
  //Implant with abutment selected
  public static final AcceptType IMPLANT_WITH_ABUTMENT_SELECTED = new AcceptType(27);
  //All roots selected
  public static final AcceptType ALL_ROOTS_SELECTED = new AcceptType(28);
  /**
   * IN_TREATMENT_PLAN takes 29, and the jaw codes 31 and 32 follow it.
   */
  public static final AcceptType IN_TREATMENT_PLAN = new AcceptType(29);
  public static final AcceptType UPPER_JAW = new AcceptType(31);
  public static final AcceptType LOWER_JAW = new AcceptType(32);
  public static final AcceptType ROOT_SELECTED = new AcceptType(33); //(выбран корень)
  /**
   * BUCCAL_SURFACE_SELECTED takes 30, lower than ROOT_SELECTED's 33 declared just before it. The
   * five surface codes are 30 and 35 to 38.
   */
  public static final AcceptType BUCCAL_SURFACE_SELECTED = new AcceptType(30);
  public static final AcceptType LINGUAL_SURFACE_SELECTED = new AcceptType(35);
  public static final AcceptType DISTAL_SURFACE_SELECTED = new AcceptType(36);
  public static final AcceptType OCCLUSAL_SURFACE_SELECTED = new AcceptType(37);
  public static final AcceptType MESIAL_SURFACE_SELECTED = new AcceptType(38);

  /**
   * Image codes occupy 39, 40 and 43 here, with the diagnostic image variants at 53 and 54.
   */
  public static final AcceptType IMAGE_SELECTED = new AcceptType(39);
  public static final AcceptType ONE_OR_MORE_IMAGES_SELECTED = new AcceptType(40);
  public static final AcceptType MUCOSAL_SELECTED = new AcceptType(41);
  public static final AcceptType EXTRAORAL_SELECTED = new AcceptType(42);
  public static final AcceptType APPROVED_EVALUATED_IMAGE_SELECTED = new AcceptType(43);
  public static final AcceptType RESTORED_SURFACE_SELECTED = new AcceptType(44);
  public static final AcceptType NON_RESTORED_SURFACE_SELECTED = new AcceptType(45);

  /**
   * The four RESELECTED codes form a contiguous block from 46 to 49.
   */
  public static final AcceptType RESELECTED = new AcceptType(46);
  public static final AcceptType RESELECTED_SAME_TEETH = new AcceptType(47);
  public static final AcceptType RESELECTED_SAME_QUADRANT = new AcceptType(48);
  public static final AcceptType RESELECTED_SAME_JAW = new AcceptType(49);

  /**
   * The two root filling codes form a pair, 50 with a filling and 51 without.
   */
  public static final AcceptType ROOT_FILLING_SELECTED = new AcceptType(50);
  public static final AcceptType ROOT_WITHOUT_FILLING_SELECTED = new AcceptType(51);

  public static final AcceptType INITIAL_SELECTION = new AcceptType(52);

  public static final AcceptType APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED = new AcceptType(53);

  public static final AcceptType EVALUATED_DIAGNOSTIC_IMAGE_SELECTED = new AcceptType(54);

  /**
   * Because the constructor is private, callers obtain these constants by reference through the
   * static fields.
   */
  private AcceptType(int value)
  {
    super(value);
  }

  /**
   * Delegates to the base class lookup, passing the AcceptType class token, and casts the returned
   * constant.
   */
  public static AcceptType fromString(String name)
  {
    return (AcceptType)fromString(AcceptType.class, name);
  }

  /**
   * Overrides only to call the base version, so the string form is exactly what EnumeratedType
   * produces.
   */
  @Override
  public String asString()
  {
    return super.asString();
  }
}
