/*
 * Lists clip indices into the schematic picture sheets: an outline, a solid fill and a root click
 * mask, then four root groups of four (plain, hollow, recurring and defect). PERM_OUTLINE alone
 * gets an explicit value, 0; the rest come from the no-argument constructor in the order written.
 */
package sytavio.enums;

/**
 * The clip indices into the schematic picture sheets.
 */
public final class ClipCrownSchematicType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final ClipCrownSchematicType PERM_OUTLINE = new ClipCrownSchematicType(0);
  public static final ClipCrownSchematicType PERM_SOLID = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_CLICK_MASK = new ClipCrownSchematicType();
  /**
   * Each group of four follows the same mesial, buccal, distal, lingual order as CanalType's
   * constants.
   */
  public static final ClipCrownSchematicType ROOT_MESIAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_BUCCAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_DISTAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_LINGUAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_HOLLOW_MESIAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_HOLLOW_BUCCAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_HOLLOW_DISTAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_HOLLOW_LINGUAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_RECURRING_MESIAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_RECURRING_BUCCAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_RECURRING_DISTAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_RECURRING_LINGUAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_DEFECT_MESIAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_DEFECT_BUCCAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_DEFECT_DISTAL = new ClipCrownSchematicType();
  public static final ClipCrownSchematicType ROOT_DEFECT_LINGUAL = new ClipCrownSchematicType();


  private ClipCrownSchematicType()
  {
    super();
  }

  /**
   * This constructor is public, unlike the no-argument one, so code outside the class can create
   * an instance with a chosen value in addition to the constants above.
   */
  public ClipCrownSchematicType(int value)
  {
    super(value);
  }

}
