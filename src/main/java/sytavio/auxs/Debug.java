package sytavio.auxs;

/**
 * Assertions for branches that should never be reached: each reports where it was reached and
 * returns a neutral value, so the caller goes on.
 */
public class Debug
{
  public static void AssertFalseVoid()
  {
    // Prints to System.out, not stderr, and throws nothing, so execution goes on past the failed
    // assertion.
    new Throwable("Debug: assertion failed").printStackTrace(System.out);
  }

  public static int AssertFalseInt()
  {
    AssertFalseVoid();
    return 0;
  }

  public static Object AssertFalseNull()
  {
    AssertFalseVoid();
    return null;
  }
}
