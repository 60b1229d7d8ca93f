/*
 * Names the eight measurement sites around a tooth used for periodontal readings, with codes 0 to
 * 7. It also gives FIRST, LAST and size for iterating over them. fromInt maps a code back to its
 * site.
 */
package sytavio.enums;

/**
 * A periodontal measurement type.
 */
final public class PerioLocType extends EnumeratedType
{

    private static final long serialVersionUID = 2L;

    public static final PerioLocType PERIO_DB = new PerioLocType(0);
    public static final PerioLocType PERIO_B = new PerioLocType(1);
    public static final PerioLocType PERIO_MB = new PerioLocType(2);
    public static final PerioLocType PERIO_D = new PerioLocType(3);
    public static final PerioLocType PERIO_M = new PerioLocType(4);
    public static final PerioLocType PERIO_DL = new PerioLocType(5);
    public static final PerioLocType PERIO_L = new PerioLocType(6);
    public static final PerioLocType PERIO_ML = new PerioLocType(7);

    public static final PerioLocType FIRST = PERIO_DB;
    public static final PerioLocType LAST = PERIO_ML;
    /**
     * PERIO_ML is code 7, so size is 8, one slot for each site from PERIO_DB to PERIO_ML.
     */
    public static final int size = LAST.intValue() + 1;

    private PerioLocType(int n)
    {
        super(n);
    } // PerioLocType(int)

    public static PerioLocType fromInt(int n)
    {
        return (PerioLocType) fromInt(PerioLocType.class, n);
    } // fromInt()

} // class PerioLocType
