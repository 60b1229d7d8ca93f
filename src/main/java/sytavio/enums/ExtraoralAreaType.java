/*
 * Forty-two extraoral examination areas, left and right, valued 1 to 42 and registered through
 * EnumeratedType. toString(len) maps an instance to its English label with a chain of identity
 * checks. It then passes the label to shorten, which keeps it whole, drops filler words and inner
 * vowels, or keeps only word initials. Plain toString() uses the middle level, and the static
 * fromInt recovers an area from its number.
 */
package sytavio.enums;

public class ExtraoralAreaType extends EnumeratedType
{
  /**
   * EnumeratedType.minInt, maxInt and first read this field reflectively to force class
   * initialization, so it must stay declared here.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The numbers are the identity used after deserialization, since readResolve looks the number
   * back up; renumbering makes old serialized data resolve to other areas.
   */
  public static final ExtraoralAreaType SCALP_L = new ExtraoralAreaType(1);
  public static final ExtraoralAreaType HEAD_AND_NECK_SKIN_L = new ExtraoralAreaType(2);
  public static final ExtraoralAreaType PERIORAL_SKIN_L = new ExtraoralAreaType(3);
  public static final ExtraoralAreaType FOREHEAD_L = new ExtraoralAreaType(4);

  public static final ExtraoralAreaType ORBITAL_BONE_L = new ExtraoralAreaType(5);
  public static final ExtraoralAreaType ZYGOMATIC_ARCH_L = new ExtraoralAreaType(6);
  public static final ExtraoralAreaType NOSE_L = new ExtraoralAreaType(7);
  public static final ExtraoralAreaType PAROTID_GLAND_L = new ExtraoralAreaType(8);
  public static final ExtraoralAreaType EAR_L = new ExtraoralAreaType(9);
  public static final ExtraoralAreaType MANDIBLE_L = new ExtraoralAreaType(10);
  public static final ExtraoralAreaType UPPER_LIP_L = new ExtraoralAreaType(11);
  public static final ExtraoralAreaType LOWER_LIP_L = new ExtraoralAreaType(12);
  public static final ExtraoralAreaType THYROID_GLAND_L = new ExtraoralAreaType(13);
  public static final ExtraoralAreaType ANTERIOR_NECK_PALPATION_L = new ExtraoralAreaType(14);
  public static final ExtraoralAreaType LYMPH_AURICULAR_L = new ExtraoralAreaType(15);
  public static final ExtraoralAreaType LYMPH_CERVICAL_L = new ExtraoralAreaType(16);
  public static final ExtraoralAreaType LYMPH_SUBMENTAL_L = new ExtraoralAreaType(17);
  public static final ExtraoralAreaType LYMPH_OCCIPITAL_L = new ExtraoralAreaType(18);

  /**
   * Right-side areas repeat the left list offset by 18, e.g. EAR_L 9 and EAR_R 27.
   */
  public static final ExtraoralAreaType SCALP_R = new ExtraoralAreaType(19);
  public static final ExtraoralAreaType HEAD_AND_NECK_SKIN_R = new ExtraoralAreaType(20);
  public static final ExtraoralAreaType PERIORAL_SKIN_R = new ExtraoralAreaType(21);
  public static final ExtraoralAreaType FOREHEAD_R = new ExtraoralAreaType(22);

  public static final ExtraoralAreaType ORBITAL_BONE_R = new ExtraoralAreaType(23);
  public static final ExtraoralAreaType ZYGOMATIC_ARCH_R = new ExtraoralAreaType(24);
  public static final ExtraoralAreaType NOSE_R = new ExtraoralAreaType(25);
  public static final ExtraoralAreaType PAROTID_GLAND_R = new ExtraoralAreaType(26);
  public static final ExtraoralAreaType EAR_R = new ExtraoralAreaType(27);
  public static final ExtraoralAreaType MANDIBLE_R = new ExtraoralAreaType(28);
  public static final ExtraoralAreaType UPPER_LIP_R = new ExtraoralAreaType(29);
  public static final ExtraoralAreaType LOWER_LIP_R = new ExtraoralAreaType(30);
  public static final ExtraoralAreaType THYROID_GLAND_R = new ExtraoralAreaType(31);
  public static final ExtraoralAreaType ANTERIOR_NECK_PALPATION_R = new ExtraoralAreaType(32);
  public static final ExtraoralAreaType LYMPH_AURICULAR_R = new ExtraoralAreaType(33);
  public static final ExtraoralAreaType LYMPH_CERVICAL_R = new ExtraoralAreaType(34);
  public static final ExtraoralAreaType LYMPH_SUBMENTAL_R = new ExtraoralAreaType(35);
  public static final ExtraoralAreaType LYMPH_OCCIPITAL_R = new ExtraoralAreaType(36);
  /**
   * From 37 on, left and right alternate, so the offset of 18 holds only for values 1 to 36.
   */
  public static final ExtraoralAreaType CHEEK_L = new ExtraoralAreaType(37);
  public static final ExtraoralAreaType CHEEK_R = new ExtraoralAreaType(38);
  public static final ExtraoralAreaType LYMPH_PRE_AURICULAR_L = new ExtraoralAreaType(39);
  public static final ExtraoralAreaType LYMPH_PRE_AURICULAR_R = new ExtraoralAreaType(40);
  public static final ExtraoralAreaType TEMPLE_L = new ExtraoralAreaType(41);
  public static final ExtraoralAreaType TEMPLE_R = new ExtraoralAreaType(42);

  private ExtraoralAreaType(int i)
  {
    super(i);
  }

  /**
   * Uses level 1, so EAR_R prints as "er rght".
   */
  @Override
  public String toString()
  {
    return toString(1);
  }

  /**
   * len picks the shorten level: 0 gives the full label, 1 the abbreviated one, anything else
   * initials, e.g. "sl" for SCALP_L.
   */
  public String toString(int len)
  {
    ExtraoralAreaType area;
    String t = null;
    area = this;

    // Independent ifs rather than else-if: every comparison runs, and since each constant is a
    // single instance at most one matches, so the order of the checks has no effect.
    if (area == SCALP_L)
      t = "scalp left";

    if (area == SCALP_R)
      t = "scalp right";

    if (area == HEAD_AND_NECK_SKIN_L)
      t = "head and neck skin left";

    if (area == HEAD_AND_NECK_SKIN_R)
      t = "head and neck skin right";

    if (area == PERIORAL_SKIN_L)
      t = "peri-oral skin left";

    if (area == PERIORAL_SKIN_R)
      t = "peri-oral skin right";

    if (area == FOREHEAD_L)
      t = "forehead left";

    if (area == FOREHEAD_R)
      t = "forehead right";

    if (area == ORBITAL_BONE_L)
      t = "orbital bone left";

    if (area == ORBITAL_BONE_R)
      t = "orbital bone right";

    if (area == ZYGOMATIC_ARCH_L)
      t = "zygomatic arch left";

    if (area == ZYGOMATIC_ARCH_R)
      t = "zygomatic arch right";

    if (area == NOSE_L)
      t = "nose left";

    if (area == NOSE_R)
      t = "nose right";

    if (area == PAROTID_GLAND_L)
      t = "parotid gland left";

    if (area == PAROTID_GLAND_R)
      t = "parotid gland right";

    if (area == EAR_L)
      t = "ear left";

    if (area == EAR_R)
      t = "ear right";

    if (area == MANDIBLE_L)
      t = "mandible left";

    if (area == MANDIBLE_R)
      t = "mandible right";

    if (area == UPPER_LIP_L)
      t = "upper lip/vermilion border left";

    if (area == UPPER_LIP_R)
      t = "upper lip/vermilion border right";

    if (area == LOWER_LIP_L)
      t = "lower lip/vermilion border left";

    if (area == LOWER_LIP_R)
      t = "lower lip/vermilion border right";

    if (area == THYROID_GLAND_L)
      t = "thyroid gland left";

    if (area == THYROID_GLAND_R)
      t = "thyroid gland right";

    if (area == ANTERIOR_NECK_PALPATION_L)
      t = "anterior neck palpation left";

    if (area == ANTERIOR_NECK_PALPATION_R)
      t = "anterior neck palpation right";

    if (area == LYMPH_AURICULAR_L)
      t = "lymph nodes - postauricular left";

    if (area == LYMPH_AURICULAR_R)
      t = "lymph nodes - postauricular right";

    if (area == LYMPH_PRE_AURICULAR_L)
      t = "lymph nodes - preauricular left";

    if (area == LYMPH_PRE_AURICULAR_R)
      t = "lymph nodes - preauricular right";

    if (area == LYMPH_CERVICAL_L)
      t = "lymph nodes - cervical left";

    if (area == LYMPH_CERVICAL_R)
      t = "lymph nodes - cervical right";

    if (area == LYMPH_SUBMENTAL_L)
      t = "lymph nodes - submental,submandibular left";

    if (area == LYMPH_SUBMENTAL_R)
      t = "lymph nodes - submental,submandibular right";

    if (area == LYMPH_OCCIPITAL_L)
      t = "lymph nodes - occipital left";

    if (area == LYMPH_OCCIPITAL_R)
      t = "lymph nodes - occipital right";

    if (area == CHEEK_L)
      t = "cheek left";

    if (area == CHEEK_R)
      t = "cheek right";

    if (area == TEMPLE_L)
      t = "temple left";

    if (area == TEMPLE_R)
      t = "temple right";

    // An area with no label gives "", which shorten returns unchanged through its blank check.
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
    if (s == null)
      return null;

    // This check also guarantees a non-whitespace character exists, which the initials branch
    // relies on when it reads s.charAt(j) right after skipping leading whitespace.
    if (s.trim().length() == 0)
      return "";

    if (len == 0)
      return s;

    String t = "";
    int i = s.length();
    int j;

    // Level 1 example: "head and neck skin left" becomes "hd and nck skn lft"; "and" keeps its
    // vowel only because it starts the word.
    if (len == 1)
    {
      // Leading whitespace is dropped both here and in the initials branch.
      for (j = 0; j < i && Character.isWhitespace(s.charAt(j)); ++j)
        ;

      // Starts true so the first kept character, even a vowel, survives as a word start.
      boolean waswhitespace = true;

      for (; j < i; ++j)
      {
        // English word-"to", "the", "of" remove.
        if (i - j >= 3)
        {
          // Filler words are matched with their trailing space, case-insensitively, and skipped
          // along with it; waswhitespace is then set so the next word's first letter is kept.
          if (s.substring(j, j + 3).compareToIgnoreCase("to ") == 0)
          {
            j += 3;
            waswhitespace = true;
          }
          // Checked at the already advanced position, so "to of the x" loses all three words in
          // one pass: j moves 0, 3, 6, then 10, and "x" is kept.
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
        // Inside a word, A, E, I, O, U and Y in either case are dropped; at a word start any
        // character is kept. Example: "ear right" becomes "er rght".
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

        // Whitespace is itself kept, and it marks the next character as a word start.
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

      // j is in range here because of the blank check above, so the first word's initial is always
      // taken.
      t += s.charAt(j);

      // Each pass skips the rest of a word and the whitespace after it, then takes the next
      // character; "lymph nodes - postauricular left" gives "ln-pl", since a lone "-" counts as a
      // word.
      for (; j < i; ++j)
      {
        // eat all non-whitespace
        for (; j < i && !Character.isWhitespace(s.charAt(j)); ++j)
          ;
        // eat whitespace
        for (; j < i && Character.isWhitespace(s.charAt(j)); ++j)
          ;
        // Trailing whitespace can run j to the end, in which case nothing is added.
        if (j < i)
          t += s.charAt(j);
      }
    }

    return t;
  }

  /**
   * Casts the shared lookup result, so clss must be ExtraoralAreaType.class; another registered
   * type gives ClassCastException, and an unregistered number throws IllegalArgumentException.
   */
  public static ExtraoralAreaType fromInt(Class clss, int x)
  {
    return (ExtraoralAreaType) EnumeratedType.fromInt(clss, x);
  }

}
