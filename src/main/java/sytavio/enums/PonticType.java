/*
 * Lists pontic kinds with codes 0 to 2, plus FIRST and END markers for walking over them.
 */
package sytavio.enums;

/**
 * A pontic type.
 */
final public class PonticType extends EnumeratedType
{

    private static final long serialVersionUID = 2L;

    public static final PonticType NONE = new PonticType(0);
    public static final PonticType CONVENTIONAL = new PonticType(1);
    public static final PonticType ACID_ETCHED = new PonticType(2);

    public static final PonticType FIRST = NONE;
    /**
     * END is taken from ACID_ETCHED.next(). It must stay below ACID_ETCHED, because static fields
     * start in textual order.
     */
    public static final PonticType END = (PonticType) ACID_ETCHED.next();

    private PonticType(int i)
    {
        super(i);
    }
}
