/*
 * Enumerates the attributes a menu item can ask for or set, and derives four things from each
 * constant: its note-text tag, the Java class of its value, the text that replaces the tag, and a
 * button label. The three text helpers all start from the constant's asString. getPluginText feeds
 * getButtonText, while getTag lowercases without replacing underscores, so the tag and the
 * inserted text differ whenever asString holds an underscore. fromString turns a stored name back
 * into a constant.
 */
package sytavio.enums;

/**
 * The attributes that a menu item asks for or sets on a note. Each has a tag in the note text
 * ("[width]") that the value replaces, and a value class built from the stored string.
 */
public final class AttributeType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  /**
   * DUMMY is the only constant given an explicit value, 0, and FIRST points at it, so a walk from
   * FIRST to END includes DUMMY as well as the real attributes.
   */
  public static final AttributeType DUMMY = new AttributeType(0);
  public static final AttributeType CUSTOM = new AttributeType();
  public static final AttributeType HAS_CONDITION = new AttributeType();
  public static final AttributeType INTEGER = new AttributeType();
  public static final AttributeType DECIMAL = new AttributeType();
  public static final AttributeType SIZE = new AttributeType();
  public static final AttributeType WIDTH = new AttributeType();
  public static final AttributeType HEIGHT = new AttributeType();
  public static final AttributeType LENGTH = new AttributeType();
  public static final AttributeType MESIAL = new AttributeType();
  public static final AttributeType BUCCAL = new AttributeType();
  public static final AttributeType DISTAL = new AttributeType();
  public static final AttributeType LINGUAL = new AttributeType();
  public static final AttributeType OCCLUSAL = new AttributeType();
  public static final AttributeType LEFT = new AttributeType();
  public static final AttributeType RIGHT = new AttributeType();
  public static final AttributeType UPPER = new AttributeType();
  public static final AttributeType LOWER = new AttributeType();
  public static final AttributeType YES = new AttributeType();
  public static final AttributeType NO = new AttributeType();
  public static final AttributeType POSITIVE = new AttributeType();
  public static final AttributeType NEGATIVE = new AttributeType();
  public static final AttributeType PAIN = new AttributeType();
  public static final AttributeType NO_PAIN = new AttributeType();
  public static final AttributeType MILD = new AttributeType();
  public static final AttributeType MODERATE = new AttributeType();
  public static final AttributeType SEVERE = new AttributeType();
  public static final AttributeType LOCALIZED = new AttributeType();
  public static final AttributeType GENERALIZED = new AttributeType();
  public static final AttributeType HORIZONTAL = new AttributeType();
  public static final AttributeType VERTICAL = new AttributeType();
  public static final AttributeType V_HORIZONTAL = new AttributeType();
  public static final AttributeType VERTICAL_APICAL = new AttributeType();
  public static final AttributeType VERTICAL_MIDDLE = new AttributeType();
  public static final AttributeType VERTICAL_CORONAL = new AttributeType();
  public static final AttributeType MESIOANGULAR = new AttributeType();
  public static final AttributeType DISTOANGULAR = new AttributeType();
  public static final AttributeType CROWN = new AttributeType();
  public static final AttributeType CROWNROOT = new AttributeType();
  public static final AttributeType APICAL = new AttributeType();
  public static final AttributeType MIDROOT = new AttributeType();
  public static final AttributeType CERVICAL = new AttributeType();
  public static final AttributeType GINGIVAL = new AttributeType();
  public static final AttributeType PERICORONAL = new AttributeType();
  public static final AttributeType PERIODONTAL = new AttributeType();
  public static final AttributeType SINUS = new AttributeType();
  public static final AttributeType NASOFOSSA = new AttributeType();
  public static final AttributeType MANDIBULAR_CANAL = new AttributeType();
  public static final AttributeType SUBMANDIBULARFOSSA = new AttributeType();
  public static final AttributeType HARD = new AttributeType();
  public static final AttributeType SOFT = new AttributeType();
  public static final AttributeType FLAT = new AttributeType();
  public static final AttributeType ELEVATED = new AttributeType();
  public static final AttributeType ULCERATED = new AttributeType();
  public static final AttributeType NONULCERATED = new AttributeType();
  public static final AttributeType HOMOGENEOUS = new AttributeType();
  public static final AttributeType NONHOMOGENEOUS = new AttributeType();
  public static final AttributeType CORRECTED = new AttributeType();
  public static final AttributeType NONCORRECTED = new AttributeType();
  public static final AttributeType PULPAL_INVOLVEMENT = new AttributeType();
  public static final AttributeType NO_PULPAL_INVOLVEMENT = new AttributeType();
  public static final AttributeType KENNEDY_CLASS_I = new AttributeType();
  public static final AttributeType KENNEDY_CLASS_II = new AttributeType();
  public static final AttributeType KENNEDY_CLASS_III = new AttributeType();
  public static final AttributeType KENNEDY_CLASS_IV = new AttributeType();

  /**
   * FIRST and END bound the constants from DUMMY to the next() of KENNEDY_CLASS_IV, so a constant
   * appended after KENNEDY_CLASS_IV lies outside the range unless END is moved to it. These lines
   * must stay below the constants: static fields initialize in textual order, and a constant not
   * yet created would read as null, making next() throw.
   */
  public static final AttributeType FIRST = DUMMY;
  public static final AttributeType END = (AttributeType) KENNEDY_CLASS_IV.next();

  private AttributeType()
  {
    super();
  }

  private AttributeType(int value)
  {
    super(value);
  }

  /** The tag of the attribute in a note text, e.g. "[width]". */
  public static String getTag(AttributeType type)
  {
    // Brackets go around the lowercased asString text and underscores are kept, so the tag differs
    // from getPluginText's output when asString contains one. A null type throws
    // NullPointerException on the asString call.
    return "[" + type.asString().toLowerCase() + "]";
  }

  /** The class of the attribute's value; it has a constructor taking the stored string. */
  public static Class getClass(AttributeType type)
  {
    // The == tests match the constant objects themselves. INTEGER maps to Integer; DECIMAL, SIZE,
    // WIDTH, HEIGHT and LENGTH map to Double; CUSTOM maps to String; every other constant, DUMMY
    // and HAS_CONDITION included, falls through to Boolean. A null argument also gets
    // Boolean.class, since each test is simply false. Because it is static and takes a parameter,
    // this method overloads Object.getClass(), and a call with no argument still returns the
    // runtime class.
    if (type == INTEGER)
      return Integer.class;
    if (type == DECIMAL || type == SIZE || type == WIDTH || type == HEIGHT || type == LENGTH)
      return Double.class;
    if (type == CUSTOM)
      return String.class;
    return Boolean.class;
  }

  /** The text put in place of the tag when the attribute is set, e.g. "kennedy class ii". */
  public static String getPluginText(AttributeType type)
  {
    // Lowercases asString and turns every underscore into a space; a null type throws
    // NullPointerException.
    return type.asString().toLowerCase().replace('_', ' ');
  }

  /** The label of the attribute's button, e.g. "Kennedy class ii". */
  public static String getButtonText(AttributeType type)
  {
    // Only the first character is upper-cased and the rest keeps getPluginText's lowercase, so
    // plug-in text "no pulpal involvement" gives the label "No pulpal involvement". charAt(0)
    // throws StringIndexOutOfBoundsException if the plug-in text is empty.
    String t = getPluginText(type);
    return Character.toUpperCase(t.charAt(0)) + t.substring(1);
  }

  public static AttributeType fromString(String s)
  {
    // Resolves a stored name through EnumeratedType's lookup keyed by this class, then casts the
    // result.
    return (AttributeType) EnumeratedType.fromString(AttributeType.class, s);
  }
}
