/*
 * Lists the states a root part can be in, with codes 0 to 5. It has no lookup methods and no range
 * markers of its own.
 */
package sytavio.enums;

public final class RootPartState extends EnumeratedType
{
    // base serialVersionUID
    private static final long serialVersionUID = 2L;

    // values
    public static final RootPartState MISSING = new RootPartState(0);
    /**
     * MISSING takes code 0 above, and the remaining states follow in order up to IMPLANT at 5.
     */
    public static final RootPartState NORMAL = new RootPartState(1);
    public static final RootPartState ROOT_TIP = new RootPartState(2);
    public static final RootPartState ERUPTING = new RootPartState(3);
    public static final RootPartState IMPACTED = new RootPartState(4);
    public static final RootPartState IMPLANT = new RootPartState(5);

    private RootPartState(int i)
    {
        super(i);
    }
}
