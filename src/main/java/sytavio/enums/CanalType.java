package sytavio.enums;

/**
 * The root canals; the value is the index of the canal in the root.
 */
public final class CanalType extends EnumeratedType
{
  private static final long serialVersionUID = 2L;

  /**
   * MESIAL is index 0; the others follow in declared order, so reordering changes which canal an
   * index means.
   */
  public static final CanalType MESIAL = new CanalType(0);
  public static final CanalType BUCCAL = new CanalType();
  public static final CanalType DISTAL = new CanalType();
  public static final CanalType LINGUAL = new CanalType();


  private CanalType()
  {
    super();
  }

  private CanalType(int value)
  {
    super(value);
  }

}
