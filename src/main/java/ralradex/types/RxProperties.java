/*
 * Keeps process-wide properties in three static tables, one each for strings, booleans and
 * integers, chosen by the overload of setProperty. Each getter reads only its own table, so the
 * same key can hold different values in each. The private constructor leaves only static use.
 */
package ralradex.types;

import java.util.Hashtable;
import java.util.Set;

public class RxProperties
{

  public static String KEY_B_IS_VIEWER = "IsViewer";
  public static String KEY_B_IS_VIEWER_DEMO_MODE = "IsViewerDemoMode";
  public static String KEY_N_MONITOR = "MonitorNo";
  public static String KEY_B_IS_MEDICAL = "IsMedical";
  public static String KEY_B_IS_DEV_ENV = "IsDevelopmentEnv";
  public static String KEY_B_NO_SURFACE = "NoSurface";

  /**
   * Hashtable rejects null keys and values, so setProperty with either one null throws
   * NullPointerException.
   */
  private static Hashtable<String, String> m_strProps = new Hashtable<String, String>();
  private static Hashtable<String, Boolean> m_bProps = new Hashtable<String, Boolean>();
  private static Hashtable<String, Integer> m_nProps = new Hashtable<String, Integer>();

  private RxProperties()
  {

  }

  public static void setProperty(String key, String value)
  {
    m_strProps.put(key, value);
  }

  public static void setProperty(String key, Integer value)
  {
    m_nProps.put(key, value);
  }

  public static void setProperty(String key, Boolean value)
  {
    m_bProps.put(key, value);
  }

  public static String getStrProperty(String key)
  {
    return m_strProps.get(key);
  }

  /**
   * A missing key reads as false rather than null.
   */
  public static Boolean getBoolProperty(String key)
  {
    Boolean get = m_bProps.get(key);

    if (get == null)
    {
      return Boolean.FALSE;
    }
    else
    {
      return get;
    }
  }

  /**
   * A missing key reads as 0, so a stored 0 cannot be told apart from an absent one.
   */
  public static Integer getIntProperty(String key)
  {
    Integer val = m_nProps.get(key);
    if (val == null)
    {
      return 0;
    }
    return val;
  }

  /**
   * Prints strings, then integers, then booleans; order within each table follows Hashtable
   * iteration and is not sorted.
   */
  public static void print()
  {
    System.out.println("=== RxProperties === ");
    Set<String> keys = m_strProps.keySet();
    for (String key : keys)
    {
      System.out.println(key + " = " + m_strProps.get(key));
    }
    keys = m_nProps.keySet();
    for (String key : keys)
    {
      System.out.println(key + " = " + m_nProps.get(key));
    }
    keys = m_bProps.keySet();
    for (String key : keys)
    {
      System.out.println(key + " = " + m_bProps.get(key));
    }
  }

}
