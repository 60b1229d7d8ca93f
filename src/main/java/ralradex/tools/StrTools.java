package ralradex.tools;

import java.util.HashMap;
import java.util.LinkedList;

/*
*	StrTools
*	Helpful string tool functions
*/
public class StrTools {

  private StrTools() {}

  // splits string into args by spaces, keeping double-quoted parts together
  public static String[] parseArgArrayFromString(String strArg) {
    String arg = null;
    String[] args;
    int i, j, quoteCount;
    char c;
    LinkedList<String> argList = new LinkedList<String>();
    boolean isOpen = false, oddQuoteCount;
    String openArg = null;

    // Splits on single spaces only, so runs of spaces yield empty tokens that are kept as separate
    // args; a null strArg throws.
    args = strArg.split(" ");
    for (i = 0; i < args.length; i++) {
      quoteCount = 0;
      arg = args[i];
      for (j = 0; j < arg.length(); j++) {
        c = arg.charAt(j);
        if (c == '"') {
          quoteCount++;
        }
      }
      // An odd quote count opens or closes a quoted group; a token with two quotes, like "a",
      // stays whole and keeps its quotes.
      oddQuoteCount = (quoteCount % 2 == 1);
      // While a group is open every token is appended with one space until a token with an odd
      // quote count closes it.
      if (isOpen) {
        openArg += " " + arg;
        if (oddQuoteCount) {
          argList.add(openArg);
          openArg = null;
          isOpen = false;
        }
      } else {
        if (oddQuoteCount) {
          openArg = arg;
          isOpen = true;
        } else {
          argList.add(arg);
        }
      }
    }
    // A group still open at the end is dropped: for input a "b c, only "a" is returned.
    String[] argArray = new String[argList.size()];
    i = 0;
    for (String s : argList) {
      argArray[i] = s;
      i++;
    }
    return argArray;
  }


  // creates hashmap from string array like ["key1=value1", "key2=value2", ... ]
  public static HashMap<String, String> parseKeyValuePairs(String[] args, String separatorChar) {
    if (args != null && separatorChar != null) {
      String arg = null, value = null, key = null;
      HashMap<String, String> table  = new HashMap<String, String>();
      int index;
      for (String s : args) {
        arg = s;
        if (arg != null) {
          // Only the first separator splits, so "k=a=b" gives key "k" and value "a=b"; later
          // duplicates of a key overwrite earlier ones.
          index = arg.indexOf(separatorChar);
          if (index < 0) {
            // An entry without a separator is stored untrimmed with a null value.
            table.put(arg, null);
          } else {
            key   = arg.substring(0, index).trim();
            value = arg.substring(index + 1).trim();
            table.put(key, value);
          }
        }
      }
      return table;
    }
    // Null is returned, not an empty map, when args or separatorChar is null.
    return null;
  }

  // make a regular expression from pattern containing wildcards, like  "st?nl%n"
  public static String makeRegExp(String thePattern) {
    int i;
    String buffer;
    int plen = thePattern.length();
    buffer = "";
    // Only '.', '(' and ')' are escaped; other regex characters pass through unchanged.
    for (i = 0; i < plen; i++) {
      switch (thePattern.charAt(i)) {
        case '.':
          buffer = buffer + "\\.";
          break;
        case '(':
          buffer = buffer + "\\(";
          break;
        case ')':
          buffer = buffer + "\\)";
          break;
        // Both '%' and '*' mean any run of characters, '?' and '_' any single character.
        case '%':
          buffer = buffer + ".*";
          break;
        case '*':
          buffer = buffer + ".*";
          break;
        case '?':
          buffer = buffer + ".";
          break;
        case '_':
          buffer = buffer + ".";
          break;
        default:
          // The '^' anchor is added only when the first pattern character is a literal, so "st?"
          // gives "^st." but "%st" gives ".*st".
          if (i == 0) {
            buffer = buffer + '^';
          }
          buffer = buffer + thePattern.charAt(i);
      }
    }
    return buffer;
  }

  public static int parseInt(String str, int defaultVal) {
    if (str != null) {
      try {
        return Integer.parseInt(str);
      } catch (NumberFormatException e) {
        return defaultVal;
      }
    }
    return defaultVal;
  }

  // adds leading chars to string to make it length nMinLen long
  public static String addLeadingChars(String str, char c, int nMinLen) {
    int nInd = 0;
    int nLen = str.length();
    // Strings already at least nMinLen long come back unchanged, never truncated; "7" with '0' and
    // 3 gives "007".
    int nDiff = nMinLen - nLen;
    if (nLen < nMinLen) {
      char[] carr = new char[nMinLen];
      for (int n = 0; n < nDiff; n++) {
        carr[nInd++] = c;
      }
      for (int n = 0; n < nLen; n++) {
        carr[nInd++] = str.charAt(n);
      }
      str = new String(carr);
    }
    return str;
  }

  /**
   * Pads on the right up to nMinLen and never truncates; "ab" with '-' and 4 gives "ab--".
   */
  public static String addTrailingChars(String str, char c, int nMinLen) {
    int nLen = str.length();
    if (nLen < nMinLen) {
      char[] carr = new char[nMinLen];
      for (int n = 0; n < nMinLen; n++) {
        if (n < nLen) {
          carr[n] = str.charAt(n);
        } else {
          carr[n] = c;
        }
      }
      str = new String(carr);
    }
    return str;
  }

  public static String addLeadingZeros(String str, int nMinLen) {
    char c = '0';
    return addLeadingChars(str, c, nMinLen);
  }

  // adds <small> tags around string
  public static String getSmallString(String str) {
    return "<html><small>" + str + "</small></html>";
  }

  // adds <b> tags around string
  public static String getBoldString(String str) {
    return "<html><body><b>" + str + "</b></html>";
  }

  // adds <br> tag in the middle of string
  public static String getTwoLineString(String str1, String str2) {
    return "<html><center>" + str1 + "<br>" + str2 + "</center></html>";
  }
  // gets substring between two sequential substrings
  public static String getSubStringBetweenSeps(String strIn, String startSep, String endSep) {
    if (strIn != null && startSep != null && endSep != null) {
      // Only text before the first endSep is searched, and the result is the text between the
      // first and second startSep in that part; null when either separator is absent. The
      // separators are regular expressions, e.g. "\\." for a dot.
      String[] splitEnd = strIn.split(endSep, -1);
      if (splitEnd.length < 2) {
        return null;
      }
      String[] splitStart = splitEnd[0].split(startSep);
      if (splitStart.length < 2) {
        return null;
      }
      return splitStart[1];
    }
    return null;
  }

  // returns string formatted to look like a link
  public static String getLinkString(String str) {
    // Plain text is wrapped for display only; no href is set.
    return "<font color=blue style=\"text-decoration:underline\"><a>"
           + str
           + "</a></font></style>";
  }

  // returns string formatted to look like a link
  public static String getLinkString(String str, String ref) {
    // Neither argument is escaped, so quotes in ref end the attribute.
    return "<a href='" + ref + "'>" + str + "</a>";
  }

  // strips newlines, HTML and [] tags of a plain text string
  public static String stripTags(String s) {
    return stripTags(s, true);
  }

  // strip tags from string and possibly HTML tags too
  public static String stripTags(String s, boolean stripHTML) {
    // Square-bracket blocks are always removed and may nest; angle-bracket tags only when
    // stripHTML is set. Newlines are dropped.
    if (s == null) {
      return null;
    }
    int i;
    String d = "";
    boolean addwhite = false;
    for (i = 0; i < s.length(); i++) {
      // Tags are surrounded by square brackets [ ]
      if (s.charAt(i) == '[') {
        // Mark a space spot... will be filled if there is meaningful content
        // after
        // the tag block.
        if (i > 0 && !Character.isWhitespace(s.charAt(i - 1))) {
          addwhite = true;
        } else {
          addwhite = false;
        }
        int inner = 1;
        if (i < 0 || i + 1 >= s.length()) {
          continue;
        }
        // Search until the end of tag block is located.
        do {
          // Nesting depth is counted so "[a[b]c]" is removed as one block; an unclosed '[' removes
          // the rest of the string.
          i++;
          if (i >= s.length()) {
            break;
          }
          if (s.charAt(i) == '[') {
            inner++;
          }
          if (s.charAt(i) == ']') {
            inner--;
          }
        } while (i < s.length() && (s.charAt(i) != ']' || inner > 0));
        // If there is a add-white flag set, add it.
        if (addwhite == true && i < s.length() - 1 &&
            !Character.isWhitespace(s.charAt(i + 1)) && s.charAt(i + 1) != '['
            && s.charAt(i + 1) != '<') {
          d += " ";
        }
      } else if (s.charAt(i) == '<' && stripHTML) {
        if (i > 0 && !Character.isWhitespace(s.charAt(i - 1))) {
          addwhite = true;
        } else {
          addwhite = false;
        }
        // Like with tags earlier, locate the end of HTML static tag;
        // <B> or <i> or <--->.
        while (++i < s.length() && s.charAt(i) != '>') {
          ;
        }
        // If there is a white flag set, add it.
        if (addwhite && i < s.length() - 1 &&
            !Character.isWhitespace(s.charAt(i + 1)) && s.charAt(i + 1) != '['
            && s.charAt(i + 1) != '<') {
          d += " ";
        }
      } else if (s.charAt(i) == '\n') {
        ; // Don't add yet.
      } else {
        d += s.charAt(i);
      }
    }
    return d;
  }

  public static String ltrimS(String source) {
    return source.replaceAll("^\\s+", "");
  }

  public static String rtrimS(String source) {
    return source.replaceAll("\\s+$", "");
  }

  public static String itrimS(String source) {
    // Runs of two or more whitespace characters between word characters collapse to one space;
    // runs next to punctuation stay.
    return source.replaceAll("\\b\\s{2,}\\b", " ");
  }

  public static String trimS(String source) {
    // The ends are trimmed before inner runs are collapsed.
    return itrimS(ltrimS(rtrimS(source)));
  }

  public static String lrtrimS(String source) {
    return ltrimS(rtrimS(source));
  }

  // Format string case
  public static String formatStringCase(String str, int format) {
    // Format 1 capitalizes each letter after a single space, 2 uppercases, 3 lowercases; any other
    // value returns str unchanged; null str throws.
    if (format == 2) {
      // uppercase
      str = str.toUpperCase();
    } else if (format == 3) {
      // lowercase
      str = str.toLowerCase();
    } else if (format == 1) {
      // initial
      str = str.toLowerCase();
      char[] carr = str.toCharArray();
      for (int i = 0; i < carr.length; i++) {
        if (i == 0 || (i > 0 && carr[i - 1] == ' ')) {
          carr[i] = Character.toUpperCase(carr[i]);
        }
      }
      str = new String(carr);
    }
    return str;
  }

  private static int GREATER = 1;
  private static int LESS    = -1;

  // Compare objects gracefully when one or both of them are null;
  public static int safeCompare(Comparable left, Comparable right) {
    if (left == null) {
      if (right != null) {
        return LESS;
      } else {
        return 0;
      }
    } else if (right == null) {
      return GREATER;
    } else {
      return left.compareTo(right);
    }
  }

  // Compare dates
  public static int dateCompare(String dateFormat, String left, String right) {
    if (left == null) {
      if (right != null) {
        return LESS;
      } else {
        return 0;
      }
    } else if (right == null) {
      return GREATER;
    }

    // A new formatter is built for each call; unparsable input compares as equal rather than
    // throwing.
    try {
      java.text.DateFormat format = new java.text.SimpleDateFormat(dateFormat);
      java.util.Date date1, date2;

      date1 = format.parse(left);
      date2 = format.parse(right);
      if (date1.before(date2)) {
        return LESS;
      } else if (date1.after(date2)) {
        return GREATER;
      } else {
        return 0;
      }
    } catch (java.text.ParseException p) {
      return 0;
    }
  }

  // Compare times
  public static int timeCompare(String timeFormat, String left, String right) {
    if (left == null) {
      if (right != null) {
        return LESS;
      } else {
        return 0;
      }
    } else if (right == null) {
      return GREATER;
    }

    try {
      java.text.DateFormat format = new java.text.SimpleDateFormat(timeFormat);
      java.util.Date date1, date2;

      date1 = format.parse(left);
      date2 = format.parse(right);
      if (date1.before(date2)) {
        return LESS;
      } else if (date1.after(date2)) {
        return GREATER;
      } else {
        return 0;
      }
    } catch (java.text.ParseException p) {
      return 0;
    }
  }

  // Compare objects gracefully when one or both of them are null;
  public static int safeCompareCI(Comparable left, Comparable right) {
    if (left == null) {
      if (right != null) {
        return LESS;
      } else {
        return 0;
      }
    } else if (right == null) {
      return GREATER;
    } else {
      // Strings are compared ignoring case
      if (left instanceof String && right instanceof String) {
        return ((String) left).toLowerCase().compareTo(((String) right).toLowerCase());
      }
      return left.compareTo(right);
    }
  }

  // Compares two strings as integers; non-numbers come after numbers
  public static int safeCompareAsIntegers(String left, String right) {
    if (left == null) {
      if (right != null) {
        return LESS;
      } else {
        return 0;
      }
    } else if (right == null) {
      return GREATER;
    } else {
      // -1 marks a non-number, so negative numbers are treated as words, and zero falls through to
      // plain string comparison.
      int nLeft = -1;
      try {
        nLeft = Integer.parseInt(left);
      } catch (NumberFormatException e) {
      }

      int nRight = -1;
      try {
        nRight = Integer.parseInt(right);
      } catch (NumberFormatException e) {
      }

      if (nLeft < 0 && nRight > 0) {   // words always bigger than a number
        return GREATER;
      } else if (nLeft > 0 && nRight < 0) { // number always smaller than words
        return LESS;
      } else if (nLeft > 0 && nRight > 0) {
        // Subtraction is safe here because both values are positive.
        return nLeft - nRight;
      } else {
        return left.compareTo(right);
      }
    }
  }

  // Test equality of objects which can be null
  public static boolean safeEquals(Object o1, Object o2) {
    if (o1 == null) {
      if (o2 == null) {
        return true;
      } else {
        return false;
      }
    } else {
      return o1.equals(o2);
    }
  }

  // Shorten a sentence. SHORTEN_VOWELS removes small words ("a", "to", "of", "the")
  // and vowels not at the start of a word, SHORTEN_INITIALS returns the first
  // letter of each word, SHORTEN_NONE returns the string as is
  public static final int SHORTEN_NONE = 0;
  public static final int SHORTEN_VOWELS = 1;
  public static final int SHORTEN_INITIALS = 2;

  /**
   * The len argument picks one of the SHORTEN modes, not a length; unknown values act like
   * SHORTEN_INITIALS.
   */
  public static String shorten(String s, int len) {
    // Each small word includes its trailing space, so it matches only when followed by a space; it
    // is also matched inside longer words, as in "data ".
    String[] smallwords = {"a ", "to ", "of ", "the "};
    if (s == null) {
      return null;
    }
    if (s.trim().length() == 0) {
      return "";
    }
    if (len == SHORTEN_NONE) {
      return s;
    }
    String t = "";
    int i = s.length();
    if (len == SHORTEN_VOWELS) {
      int j;
      // Skip initial whitespace
      for (j = 0; j < i; j++) {
        if (!Character.isWhitespace(s.charAt(j))) {
          break;
        }
      }
      // Any row of whitespace is eaten up... no multiple whitespaces result
      boolean waswhitespace = true;
      for (; j < i; j++) {
        for (String sw : smallwords) {
          int swl = sw.length();
          if (i - j >= swl && s.substring(j, j + swl).compareToIgnoreCase(sw) == 0) {
            j += swl;
            waswhitespace = true;
          }
        }
        if (j >= i) {
          break;
        }
        switch (s.charAt(j)) {
          case 'a':
          case 'e':
          case 'i':
          case 'o':
          case 'u':
          case 'y':
          case 'A':
          case 'E':
          case 'I':
          case 'O':
          case 'U':
          case 'Y':
          case '\u00e5':
          case '\u00e4':
          case '\u00f6':
          case '\u00c5':
          case '\u00c4':
          case '\u00d6':
            // A vowel is dropped unless it starts a word; falling through to default keeps it.
            if (waswhitespace == false) {
              break;
            }
          default:
            t += s.charAt(j);
        }
        if (Character.isWhitespace(s.charAt(j))) {
          waswhitespace = true;
        } else {
          waswhitespace = false;
        }
      }
    } else {
      int j;
      // Skip initial whitespace
      for (j = 0; j < i; j++) {
        if (!Character.isWhitespace(s.charAt(j))) {
          break;
        }
      }
      // The input holds a non-whitespace character here because blank strings returned earlier.
      t += s.charAt(j);
      while (j < i) {
        // Forward to whitespace
        while (j < i && !Character.isWhitespace(s.charAt(j))) {
          j++;
        }
        // Forward past whitespace
        while (j < i && Character.isWhitespace(s.charAt(j))) {
          j++;
        }
        if (j < i) {
          t += s.charAt(j);
        }
      }
    }

    return t;
  }

  // Converts a byte array into a hex string
  public static String toHexString(byte[] arr) {
    StringBuffer buf = new StringBuffer();
    int i;
    String hex = null;
    for (i = 0; i < arr.length; i++) {
      // Masking with 0xFF turns negative bytes into 0-255; each byte gives two uppercase digits
      // plus 'x', so {10, -1} gives "0Ax" followed by "FFx".
      hex = Integer.toHexString(((int) arr[i]) & 0x000000FF).toUpperCase();
      if (hex.length() < 2) {
        buf.append("0");
      }
      buf.append(hex);
      buf.append("x");
    }
    return buf.toString();
  }
}
