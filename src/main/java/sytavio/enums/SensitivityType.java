/*
 * Lists sensitivity levels with codes 0 to 3, plus FIRST, END and size for iterating over them.
 */
package sytavio.enums;

/**
 * A sensitivity type.
 */
final public class SensitivityType extends EnumeratedType
{

    private static final long serialVersionUID = 2L;

    public static final SensitivityType NONE = new SensitivityType(0);
    public static final SensitivityType MINUS = new SensitivityType(1);
    public static final SensitivityType PLUS = new SensitivityType(2);
    public static final SensitivityType HYPER = new SensitivityType(3);

    public static final SensitivityType FIRST = NONE;
    public static final SensitivityType END = (SensitivityType) HYPER.next();
    /**
     * HYPER is code 3, so size is 4. These markers read HYPER and must stay below it.
     */
    public static final int size = HYPER.intValue() + 1;

    private SensitivityType(int i)
    {
        super(i);
    }

}
