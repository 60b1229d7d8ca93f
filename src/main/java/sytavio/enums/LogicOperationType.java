/*
 * Defines how preconditions combine (AND at value 0, OR and ENTER), with a lookup by name for
 * stored text.
 */
package sytavio.enums;

/**
 * How preconditions are combined.
 */
public final class LogicOperationType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  public static final LogicOperationType AND = new LogicOperationType(0);
  public static final LogicOperationType OR = new LogicOperationType();
  public static final LogicOperationType ENTER = new LogicOperationType();


  private LogicOperationType()
  {
    super();
  }

  private LogicOperationType(int value)
  {
    super(value);
  }

  /**
   * Passes the name and this class to EnumeratedType.fromString and casts the result to
   * LogicOperationType.
   */
  public static LogicOperationType fromString(String s)
  {
    return (LogicOperationType) EnumeratedType.fromString(LogicOperationType.class, s);
  }

}
