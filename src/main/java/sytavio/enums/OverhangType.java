/*
 * Lists overhang kinds with codes 0 to 3 plus the FIRST and END markers and a size for iterating
 * over them. It offers no name or code lookup of its own.
 */
package sytavio.enums;

public class OverhangType extends EnumeratedType
{

    // enumerated integer serialVersionUID
    private static final long serialVersionUID = 2L;

    // values
    public static final OverhangType NONE = new OverhangType(0);
    public static final OverhangType NONSPECIFIC = new OverhangType(1);
    public static final OverhangType MARGINAL = new OverhangType(2);
    public static final OverhangType RESTORABLE = new OverhangType(3);

    /**
     * FIRST, END and size read RESTORABLE while the class loads, so they must stay below the value
     * declarations.
     */
    public static final OverhangType FIRST = NONE;
    public static final OverhangType END = (OverhangType) RESTORABLE.next();
    /**
     * RESTORABLE is code 3, so size is 4 and covers NONE through RESTORABLE.
     */
    public static final int size = RESTORABLE.intValue() + 1;

    /**
     * Class private constructor.
     * <p>
     * 
     * @param n
     *            a int
     */
    private OverhangType(int n)
    {
        super(n);
    }

} // class OverhangType
