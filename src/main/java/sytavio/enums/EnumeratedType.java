package sytavio.enums;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Enumerated type
 *
 * Provides fast comparison, serializable (comparison preserved for enum types
 * serialized in different VM's), automatically numbers newly constructed
 * instances values and registers them.
 *
 * Must be constructed statically. Does not allow creation of anonymous
 * classes, which would blow heap by making classes!
 */
public class EnumeratedType implements Serializable, Comparable
{
  private static final long serialVersionUID = 2L;

  /**
   * Replace with the canonical stored instance on deserialization.
   */
  Object readResolve() throws ObjectStreamException
  {
    // Looks up the registered instance by class and value, so == comparisons keep working after
    // deserialization; an unknown value throws IllegalArgumentException.
    return (Object) fromInt(getClass(), m_Value);
  }

  /* Enumerated types are allowed to have the following:

     - protected constructor(int) or protected constructor()

     - public final static types with enumerated types

     - final static variables that are not enumerated types

  */
  /**
   * Map of EnumerationClasses, keyed by the enumerated class.
   */
  private static HashMap m_EnumClasses = new HashMap(32, 0.75f);

  /** Compute the instance's hashcode. */
  @Override
  public int hashCode()
  {
    // Equal values give equal hashes; instances are unique per value so identity equality stays
    // consistent.
    return m_Value;
  }

  /**
   * Initialize an enumerated type, i.e. call clinit.
   */
  private final static void initClass(Class c)
  {
    // Reading a static field forces the class's static initializer, which constructs and registers
    // every constant.
    try
    {
      Field f = c.getDeclaredField("serialVersionUID");
      boolean wasAccessible = f.isAccessible();
      f.setAccessible(true);
      // The value is discarded; only the initialization side effect matters. A subclass without
      // serialVersionUID is never initialized here.
      f.getLong(null);
      f.setAccessible(wasAccessible);
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (NoSuchFieldException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Return the maximum int value within this enumerated type.
   */
  public final static int maxInt(Class c)
  {
    // Registration happens in subclass static initializers, so an uninitialized class has no entry
    // yet.
    EnumerationClass t = (EnumerationClass) m_EnumClasses.get(c);

    if (t == null)
    {
      // make sure the class has beeen initialized
      initClass(c);
      t = (EnumerationClass) m_EnumClasses.get(c);
    }

    // Still null if initialization registered nothing, which throws NullPointerException.
    return t.m_MaxInt;
  }

  /**
   * Return the minimum int value within this enumerated type.
   */
  public final static int minInt(Class c)
  {
    EnumerationClass t = (EnumerationClass) m_EnumClasses.get(c);

    if (t == null)
    {
      // make sure the class has beeen initialized
      initClass(c);
      t = (EnumerationClass) m_EnumClasses.get(c);
    }

    return t.m_MinInt;
  }

  /**
   * Return the first static enumerated type.
   */
  public final static EnumeratedType first(Class c)
  {
    EnumerationClass t = (EnumerationClass) m_EnumClasses.get(c);

    if (t == null)
    {
      // make sure the class has beeen initialized
      initClass(c);
      t = (EnumerationClass) m_EnumClasses.get(c);
    }

    return t.m_First;
  }

  /**
   * Return the int value of enumerated type.
   * 
   * Implementation of value is the sole choice of the current class.
   */
  public final int intValue()
  {
    return m_Value;
  }

  /**
   * Return the next enumerated type of the class in registration order, or
   * null for the last one.
   */
  public final EnumeratedType next()
  {
    return m_Next;
  }

  /**
   * Get the enumeration class, creating it on first use.
   */
  private static EnumerationClass getEnumerationClass(Class c)
  {
    EnumerationClass t = (EnumerationClass) m_EnumClasses.get(c);

    if (t == null)
    {
      t = new EnumerationClass(c);
      m_EnumClasses.put(c, t);
    }
    return t;
  }

  /**
   * Sub-class constructor.
   */
  protected EnumeratedType(int value)
  {
    // Registration runs during the subclass static initializer, so the map entry exists once any
    // constant is built.
    super();
    EnumerationClass t = getEnumerationClass(getClass());
    m_Value = value;
    t.register(this);
  }

  /**
   * Sub-class constructor.
   */
  protected EnumeratedType()
  {
    super();
    EnumerationClass t = getEnumerationClass(getClass());
    // Auto value is one past the highest value registered so far; after 0 and 2 the next is 3.
    m_Value = t.nextFreeValue();
    t.register(this);
  }

  /**
   * Return a enum instance from its integer value.
   * 
   * @param clss
   *          the class of the enum instance to be instantiated
   * @param x
   *          the int value of the class returned.
   * @return the enum class
   */
  protected static EnumeratedType fromInt(Class clss, int x)
  {
    // Creates an empty entry for an unregistered class, so fromInt then throws
    // IllegalArgumentException.
    EnumerationClass t = getEnumerationClass(clss);
    return t.fromInt(x);
  }

  /**
   * Return descriptive name of field i.e. "NORMAL".
   */
  public String asString()
  {
    EnumerationClass t = getEnumerationClass(getClass());
    return t.asString(this);
  }
  
  /**
   * Return the enum instance with the given field name, or null.
   */
  public static EnumeratedType fromString(Class clss, String name)
  {
    EnumerationClass t = getEnumerationClass(clss);
    return t.fromString(name);
  }

  /**
   * Comparison is primarily based on assigned numbers.
   */
  public int compareTo(Object to)
  {
    if (to == null)
    {
      throw new NullPointerException();
    }
    if (!(to instanceof EnumeratedType))
      throw new IllegalArgumentException();

    // Order is reversed from the usual sense: a larger own value returns -1, so sorting gives
    // descending values.
    int tovalue = ((EnumeratedType) to).m_Value;

    if (tovalue < m_Value)
      return -1;
    if (tovalue > m_Value)
      return 1;
    return 0;
  }

  /**
   * Enumerated class methods.
   */
  private final static class EnumerationClass
  {
    private int m_NextFreeInt = 0;
    private int m_MaxInt = Integer.MIN_VALUE;
    private int m_MinInt = Integer.MAX_VALUE;
    private EnumeratedType m_Last;
    private EnumeratedType m_First;

    private HashMap m_EnumToStringCache = new HashMap(64, 0.75f);
    private HashMap m_intToEnumCache = new HashMap(64, 0.75f);
    private HashMap m_StringToEnumCache = new HashMap(64, 0.75f);

    private Class m_Class;

    /**
     * Constructor.
     */
    public EnumerationClass(Class c)
    {
      m_Class = c;
    }

    /**
     * Return a instance from its descriptive name.
     */
    public EnumeratedType fromString(String n)
    {
      try
      {
        // Only found names are cached; unknown names rescan the fields each call.
        EnumeratedType enumType = (EnumeratedType) m_StringToEnumCache.get(n);
        if (enumType != null)
          return enumType;

        Field[] flds = m_Class.getDeclaredFields();

        for (int i = 0; i < flds.length; i++)
        {
          Field f = flds[i];
          if (f.getName().equals(n))
          {
            // Any declared static field with that name is cast, so a non-enum field name throws
            // ClassCastException.
            enumType = (EnumeratedType) f.get(null);
            m_StringToEnumCache.put(n, enumType);
            return enumType;
          }
        }

        return null;
      }
      catch (IllegalAccessException e)
      {
        e.printStackTrace();
      }

      return null;
    }

    /**
     * Return descriptive name of field i.e. "NORMAL".
     */
    public String asString(Object o)
    {
      try
      {
        String str = (String) m_EnumToStringCache.get(o);
        if (str != null)
          return str;

        Field[] flds = m_Class.getDeclaredFields();

        for (int i = 0; i < flds.length; i++)
        {
          Field f = flds[i];
          boolean isa = f.isAccessible();
          f.setAccessible(true);
          // Static fields ignore the argument; a non-static field read with o would read o's own
          // field, first of which is not EnumeratedType-typed here.
          if (f.get(o) == o)
          {
            str = f.getName();
            m_EnumToStringCache.put(o, str);
            return str;
          }
          f.setAccessible(isa);
        }
        // Returned when no field holds this instance.
        return "?";
      }
      catch (IllegalAccessException e)
      {
        e.printStackTrace();
      }

      return "?";
    }

    /**
     * Next auto-assignable free int value.
     */
    private int nextFreeValue()
    {
      return m_NextFreeInt;
    }

    /**
     * Return an instance from its value; throws IllegalArgumentException if
     * none is registered.
     */
    public EnumeratedType fromInt(int x)
    {
      // Lookup keys are boxed values; equal Integer keys match regardless of instance.
      Object t = m_intToEnumCache.get(new Integer(x));
      if (t == null)
        throw new IllegalArgumentException(new Integer(x).toString());

      return (EnumeratedType) t;
    }

    /**
     * Register a statically defined enumerated type.
     */
    public void register(EnumeratedType x)
    {
      if (m_intToEnumCache.get(new Integer(x.m_Value)) != null)
      {
        // duplicate values are tolerated; the later one replaces the earlier
      }

      // Keeps the auto value above the largest explicit value, so mixing explicit and auto
      // constructors never reuses a lower slot.
      if (x.m_Value >= m_NextFreeInt)
        m_NextFreeInt = x.m_Value + 1;

      if (x.m_Value < m_MinInt)
        m_MinInt = x.m_Value;

      if (x.m_Value > m_MaxInt)
        m_MaxInt = x.m_Value;

      // A duplicate value overwrites the earlier mapping, so fromInt returns the later instance.
      m_intToEnumCache.put(new Integer(x.m_Value), x);

      // Builds the singly linked list in registration order that next() walks.
      if (m_Last != null)
        m_Last.m_Next = x;

      if (m_First == null)
        m_First = x;

      m_Last = x;
    }

    /** Compute the hashcode. */
    @Override
    public int hashCode()
    {
      return m_Class.hashCode();
    }

    /** Is this the identical type? */
    @Override
    public boolean equals(Object x)
    {
      return this == x;
    }
  };

  // state

  private int m_Value;
  /**
   * Transient because the chain is rebuilt on class initialization and readResolve returns the
   * registered instance.
   */
  private transient EnumeratedType m_Next;

  private static void Assert(boolean b)
  {
    if (!b)
    {
      System.out.println("Test failure" + b);
    }
  }

  private static class TestEnum extends EnumeratedType
  {

    /**
     * V0 gets 0 because nothing is registered yet; V3 gets 3 because V2 set the next free value to
     * 3.
     */
    public final static TestEnum V0 = new TestEnum();
    public final static TestEnum V1 = new TestEnum(1);
    public final static TestEnum V2 = new TestEnum(2);
    public final static TestEnum V3 = new TestEnum();
    public final static TestEnum V4 = new TestEnum(4);

    private TestEnum(int x)
    {
      super(x);
    };

    private TestEnum()
    {
      super();
    };

  };

  public static void main(String[] args)
  {
    TestEnum x = TestEnum.V1;
    TestEnum y = TestEnum.V2;
    TestEnum z = TestEnum.V3;
    TestEnum q = TestEnum.V1;

    Assert(x != y);
    Assert(x == q);

    Assert(TestEnum.V0.intValue() == 0);
    Assert(TestEnum.V1.intValue() == 1);
    Assert(TestEnum.V2.intValue() == 2);
    Assert(TestEnum.V3.intValue() == 3);
    Assert(TestEnum.V4.intValue() == 4);

    Assert(TestEnum.V0.next() == TestEnum.V1);
    Assert(TestEnum.V1.next() == TestEnum.V2);
    Assert(TestEnum.V2.next() == TestEnum.V3);
    Assert(TestEnum.V3.next() == TestEnum.V4);
    Assert(TestEnum.V4.next() == null);

    Assert(TestEnum.V4 == fromInt(TestEnum.class, 4));

    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(1000);
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(TestEnum.V1);
      out.writeObject(TestEnum.V2);
      out.writeObject(TestEnum.V3);
      out.close();

      ObjectInputStream in =
          new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      Assert(in.readObject() == TestEnum.V1);
      Assert(in.readObject() == TestEnum.V2);
      Assert(in.readObject() == TestEnum.V3);
      in.close();
    }
    catch (Exception e)
    {
      // Assert only prints, so a failure here does not stop the run.
      Assert(false);
    }

    System.out.println("EnumeratedType passed tests.");
  }

}
