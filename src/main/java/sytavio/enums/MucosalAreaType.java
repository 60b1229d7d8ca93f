/*
 * Twenty-three fixed mucosal chart areas with values 1 to 23, built on EnumeratedType.
 * toString(len) finds the English name of the instance by identity and hands it to shorten, which
 * returns the name whole, abbreviated or as word initials depending on len. The plain toString
 * uses the abbreviated form. fromInt turns a stored value back into a constant through the base
 * class.
 */
package sytavio.enums;

/**
 * The areas of the mucosal chart; the value is the red channel of the area in mucosal_colormap.gif.
 */
public class MucosalAreaType extends EnumeratedType
{
  private static final long serialVersionUID = 1L;

  public static final MucosalAreaType UPPER_LIP_MUCOSA = new MucosalAreaType(1);
  public static final MucosalAreaType LOWER_LIP_MUCOSA = new MucosalAreaType(2);
  public static final MucosalAreaType BUCCAL_MUCOSA_L = new MucosalAreaType(3);
  public static final MucosalAreaType BUCCAL_MUCOSA_R = new MucosalAreaType(4);
  public static final MucosalAreaType UPPER_VESTIBULE_L = new MucosalAreaType(5);
  public static final MucosalAreaType UPPER_VESTIBULE_R = new MucosalAreaType(6);
  public static final MucosalAreaType LOWER_VESTIBULE_L = new MucosalAreaType(7);
  public static final MucosalAreaType LOWER_VESTIBULE_R = new MucosalAreaType(8);
  public static final MucosalAreaType HARD_PALATE = new MucosalAreaType(9);
  public static final MucosalAreaType SOFT_PALATE = new MucosalAreaType(10);
  public static final MucosalAreaType UVULA = new MucosalAreaType(11);
  public static final MucosalAreaType TONSILLAR_PILLAR_L = new MucosalAreaType(12);
  public static final MucosalAreaType TONSILLAR_PILLAR_R = new MucosalAreaType(13);
  public static final MucosalAreaType OROPHARYNX = new MucosalAreaType(14);
  public static final MucosalAreaType TONGUE_DORSUM = new MucosalAreaType(15);
  public static final MucosalAreaType TONGUE_LATERAL_L = new MucosalAreaType(16);
  public static final MucosalAreaType TONGUE_LATERAL_R = new MucosalAreaType(17);
  public static final MucosalAreaType TONGUE_VENTRAL = new MucosalAreaType(18);
  public static final MucosalAreaType FLOOR_OF_MOUTH = new MucosalAreaType(19);
  public static final MucosalAreaType RETROMOLAR_L = new MucosalAreaType(20);
  public static final MucosalAreaType RETROMOLAR_R = new MucosalAreaType(21);
  public static final MucosalAreaType UPPER_GINGIVA = new MucosalAreaType(22);
  public static final MucosalAreaType LOWER_GINGIVA = new MucosalAreaType(23);

  /**
   * Private, so the constants below are the only instances.
   */
  private MucosalAreaType(int i)
  {
    super(i);
  }

  @Override
  public String toString()
  {
    return toString(1);
  }

  public String toString(int len)
  {
    MucosalAreaType area;
    String t = null;
    area = this;

    // Each test is a separate if with no else; the constants are distinct objects, so at most one
    // matches and the order does not matter.
    if (area == UPPER_LIP_MUCOSA)
      t = "upper lip mucosa";

    if (area == LOWER_LIP_MUCOSA)
      t = "lower lip mucosa";

    if (area == BUCCAL_MUCOSA_L)
      t = "buccal mucosa left";

    if (area == BUCCAL_MUCOSA_R)
      t = "buccal mucosa right";

    if (area == UPPER_VESTIBULE_L)
      t = "upper vestibule left";

    if (area == UPPER_VESTIBULE_R)
      t = "upper vestibule right";

    if (area == LOWER_VESTIBULE_L)
      t = "lower vestibule left";

    if (area == LOWER_VESTIBULE_R)
      t = "lower vestibule right";

    if (area == HARD_PALATE)
      t = "hard palate";

    if (area == SOFT_PALATE)
      t = "soft palate";

    if (area == UVULA)
      t = "uvula";

    if (area == TONSILLAR_PILLAR_L)
      t = "tonsillar pillar left";

    if (area == TONSILLAR_PILLAR_R)
      t = "tonsillar pillar right";

    if (area == OROPHARYNX)
      t = "oropharynx";

    if (area == TONGUE_DORSUM)
      t = "dorsum of the tongue";

    if (area == TONGUE_LATERAL_L)
      t = "lateral border of the tongue left";

    if (area == TONGUE_LATERAL_R)
      t = "lateral border of the tongue right";

    if (area == TONGUE_VENTRAL)
      t = "ventral surface of the tongue";

    if (area == FLOOR_OF_MOUTH)
      t = "floor of the mouth";

    if (area == RETROMOLAR_L)
      t = "retromolar area left";

    if (area == RETROMOLAR_R)
      t = "retromolar area right";

    if (area == UPPER_GINGIVA)
      t = "upper gingiva";

    if (area == LOWER_GINGIVA)
      t = "lower gingiva";

    // An instance that matches no name yields "", which shorten returns as "".
    if (t == null)
      t = "";

    return shorten(t, len);
  }

  /**
   * Shorten given string.
   * 
   * @param s
   *          The string to be shortened.
   * @param len
   *          0 = leave string as it is. 1 = drop the words "to", "of", "the"
   *          and all vowels that do not start a word. Other values = keep
   *          only the first character of each word.
   */
  String shorten(String s, int len)
  {
    // Null passes through, and a blank or whitespace-only string gives "" even for len 0.
    if (s == null)
      return null;

    if (s.trim().length() == 0)
      return "";

    if (len == 0)
      return s;

    String t = "";
    int i = s.length();
    int j;

    // Abbreviation: for "upper lip mucosa" the first letter of each word stays, inner vowels go
    // and spaces are copied, giving "uppr lp mcs".
    if (len == 1)
    {
      // Leading whitespace is skipped and not copied; trailing whitespace is kept.
      for (j = 0; j < i && Character.isWhitespace(s.charAt(j)); ++j)
        ;

      // Starts true so the first character is kept even when it is a vowel.
      boolean waswhitespace = true;

      for (; j < i; ++j)
      {
        // English word-"to", "the", "of" remove.
        if (i - j >= 3)
        {
          // The filler checks run at every position, not only at word starts, and each skip leaves
          // j on the next word. In "dorsum of the tongue", "of " and "the " are both skipped in
          // one pass and the result is "drsm tng".
          if (s.substring(j, j + 3).compareToIgnoreCase("to ") == 0)
          {
            j += 3;
            waswhitespace = true;
          }
          if (s.substring(j, j + 3).compareToIgnoreCase("of ") == 0)
          {
            j += 3;
            waswhitespace = true;
          }
        }
        if (i - j >= 4)
        {
          if (s.substring(j, j + 4).compareToIgnoreCase("the ") == 0)
          {
            j += 4;
            waswhitespace = true;
          }
        }
        // drop vowels that do not start a word
        int k = s.charAt(j);
        // Y counts as a vowel here; a vowel is kept only right after whitespace or a skipped
        // filler word.
        if (!waswhitespace) switch (k)
        {
        case 'A':
        case 'I':
        case 'U':
        case 'E':
        case 'O':
        case 'Y':
        case 'a':
        case 'i':
        case 'u':
        case 'e':
        case 'o':
        case 'y':
          break;
        default:
          t += s.charAt(j);
        }
        else
        {
          t += s.charAt(j);
        }

        // Set from the character just handled, so the next character's test sees whether it starts
        // a word.
        if (Character.isWhitespace(s.charAt(j)))
          waswhitespace = true;
        else
          waswhitespace = false;
      }
    }
    else
    {
      // Keep only the first character of each word.
      for (j = 0; j < i && Character.isWhitespace(s.charAt(j)); ++j)
        ;

      // j is in range here because the blank-string check above guarantees a non-whitespace
      // character. For "lower vestibule left" this adds 'l', and the loop then adds 'v' and 'l',
      // giving "lvl".
      t += s.charAt(j);

      for (; j < i; ++j)
      {
        // eat all non-whitespace
        for (; j < i && !Character.isWhitespace(s.charAt(j)); ++j)
          ;
        // eat whitespace
        for (; j < i && Character.isWhitespace(s.charAt(j)); ++j)
          ;
        // Guards the end of the string, where trailing whitespace leaves j equal to its length.
        if (j < i)
          t += s.charAt(j);
      }
    }

    return t;
  }

  /**
   * Casts the base-class lookup; clss is passed through unchanged.
   */
  public static MucosalAreaType fromInt(Class clss, int x)
  {
    return (MucosalAreaType) EnumeratedType.fromInt(clss, x);
  }

}
