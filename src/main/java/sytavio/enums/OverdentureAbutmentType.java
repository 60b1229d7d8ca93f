/*
 * Lists overdenture abutment kinds with codes 0 to 3 and derives range markers for walking over
 * them. FIRST, FIRST_NONE, END and size are computed from the constants when the class loads.
 */
package sytavio.enums;

/**
 * A overdenture abutment type.
 */
final public class OverdentureAbutmentType extends EnumeratedType
{

    private static final long serialVersionUID = 2L;

    public static final OverdentureAbutmentType NONE = new OverdentureAbutmentType(
            0);
    public static final OverdentureAbutmentType AMALGAM = new OverdentureAbutmentType(
            1);
    public static final OverdentureAbutmentType RESIN_COMPOSITE = new OverdentureAbutmentType(
            2);
    public static final OverdentureAbutmentType TELESCOPIC = new OverdentureAbutmentType(
            3);

    /**
     * Counts codes 0 through 3, giving 4 when intValue reports the constructor argument 3.
     */
    public static final int size = TELESCOPIC.intValue() + 1;
    /**
     * FIRST_NONE is the first value after NONE, AMALGAM at code 1, while FIRST below starts at
     * NONE itself.
     */
    public static final OverdentureAbutmentType FIRST_NONE = AMALGAM;
    public static final OverdentureAbutmentType FIRST = NONE;
    /**
     * END is whatever next() yields after TELESCOPIC. Static fields start in textual order, so
     * these markers must stay below the constants they read, or TELESCOPIC would still be null
     * here.
     */
    public static final OverdentureAbutmentType END = (OverdentureAbutmentType) TELESCOPIC
            .next();

    private OverdentureAbutmentType(int i)
    {
        super(i);
    }

    public String asString()
    {
        return super.asString();
    }

}
