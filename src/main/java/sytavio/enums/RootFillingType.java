/*
 * Lists root filling kinds, from none through over-apex, with codes 0 to 4. It also gives FIRST
 * and END markers for walking over them.
 */
package sytavio.enums;

/**
 * A root filling type.
 */
final public class RootFillingType extends EnumeratedType
{

    // root filling type serialVersionUID from EnumeratedType
    private static final long serialVersionUID = 2L;

    public static final RootFillingType NONE = new RootFillingType(0);
    public static final RootFillingType TEMPORARY = new RootFillingType(1);
    public static final RootFillingType HALF_ROOT_CANAL = new RootFillingType(2);
    public static final RootFillingType FULL_ROOT_CANAL = new RootFillingType(3);
    public static final RootFillingType OVER_APEX_ROOT_CANAL = new RootFillingType(
            4);

    public static final RootFillingType FIRST = NONE;
    /**
     * END is computed from OVER_APEX_ROOT_CANAL, the highest code (4), during class loading. It
     * must therefore follow all the value declarations.
     */
    public static final RootFillingType END = (RootFillingType) OVER_APEX_ROOT_CANAL
            .next();

    private RootFillingType(int i)
    {
        super(i);
    }
}
