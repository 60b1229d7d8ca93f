package sytavio.enums;

/**
 * The approval state of a dental note; the value is stored with the note.
 */
public final class ApprovalStatus extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  /**
   * NONE_REQUIRED is pinned to 0, and the other statuses follow in declared order.
   */
  public static final ApprovalStatus NONE_REQUIRED = new ApprovalStatus(0);
  public static final ApprovalStatus REQUIRES_APPROVAL = new ApprovalStatus();
  public static final ApprovalStatus APPROVED = new ApprovalStatus();


  private ApprovalStatus()
  {
    super();
  }

  private ApprovalStatus(int value)
  {
    super(value);
  }

  /**
   * Maps a value stored with a note back to its constant, so existing constants must keep their
   * values.
   */
  public static ApprovalStatus fromInt(int x)
  {
    return (ApprovalStatus) EnumeratedType.fromInt(ApprovalStatus.class, x);
  }

}
