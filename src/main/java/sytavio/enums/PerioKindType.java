/*
 * Lists kinds of periodontal readings with codes from -1 to 7 and gives bounds for iterating over
 * them. fromInt resolves a code through the base lookup keyed on this class.
 */
package sytavio.enums;

/**
 * A periodontal readings type.
 */
final public class PerioKindType extends EnumeratedType
{

    private static final long serialVersionUID = 2L;

    /**
     * ATTACHEMENT_LOSS uses code -1, below FIRST, so a loop from FIRST to LAST or an array of
     * length size never reaches it.
     */
    public static final PerioKindType ATTACHEMENT_LOSS = new PerioKindType(-1);
    public static final PerioKindType POCKET_DEPTH = new PerioKindType(0);
    public static final PerioKindType RECESSION = new PerioKindType(1);
    public static final PerioKindType BLEEDING = new PerioKindType(2);
    public static final PerioKindType FURCATION = new PerioKindType(3);
    public static final PerioKindType PLAQUE = new PerioKindType(4);
    public static final PerioKindType SUPPURATION = new PerioKindType(5);
    public static final PerioKindType ATTACHED_GINGIVA = new PerioKindType(6);
    public static final PerioKindType SPARE3 = new PerioKindType(7);

    public static final PerioKindType FIRST = POCKET_DEPTH;
    public static final PerioKindType LAST = SPARE3;
    /**
     * LAST is code 7, so size is 8, covering POCKET_DEPTH through SPARE3 only.
     */
    public static final int size = (LAST.intValue() + 1);

    private PerioKindType(int n)
    {
        super(n);
    } // PerioKindType(int)

    public static PerioKindType fromInt(int n)
    {
        return (PerioKindType) fromInt(PerioKindType.class, n);
    } // fromInt()

} // class PerioKindType
