/*
 * Lists the clip indices into the icon sheet, from ARROW, given value 0 through the int
 * constructor, to FURCATION; the rest use the private no-argument constructor.
 */
package sytavio.enums;

/**
 * The clip indices into the icon sheet.
 */
public final class ClipIconType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final ClipIconType ARROW = new ClipIconType(0);
  public static final ClipIconType HOLLOW_ARROW = new ClipIconType();
  public static final ClipIconType FILLED = new ClipIconType();
  public static final ClipIconType HOLLOW = new ClipIconType();
  public static final ClipIconType PLUS = new ClipIconType();
  public static final ClipIconType MINUS = new ClipIconType();
  public static final ClipIconType P = new ClipIconType();
  public static final ClipIconType TEXT = new ClipIconType();
  public static final ClipIconType NUMERIC = new ClipIconType();
  /**
   * GINGIVAL here is a separate object from AttributeType.GINGIVAL, so the two never match in an
   * == test.
   */
  public static final ClipIconType GINGIVAL = new ClipIconType();
  public static final ClipIconType FURCATION = new ClipIconType();


  private ClipIconType()
  {
    super();
  }

  private ClipIconType(int value)
  {
    super(value);
  }

}
