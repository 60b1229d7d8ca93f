/*
 * Lists the kinds of target a selection or action can apply to, with codes 0 to 13. fromString and
 * fromInt resolve a name or a code by passing this class to the generic lookups in EnumeratedType
 * and casting the result back.
 */
package sytavio.enums;

final public class TargetType extends EnumeratedType
{
    private static final long serialVersionUID = 2L;

    /**
     * Codes run without gaps from NONE at 0 to MAX_MAND at 13, so fromInt has one constant for
     * each code in that range.
     */
    public static final TargetType NONE = new TargetType(0);
    public static final TargetType SURFACE = new TargetType(1);
    public static final TargetType APEX = new TargetType(2);
    public static final TargetType ROOT = new TargetType(3);
    public static final TargetType CROWN = new TargetType(4);
    public static final TargetType TOOTH = new TargetType(5);
    public static final TargetType UPPER_JAW = new TargetType(6);
    public static final TargetType LOWER_JAW = new TargetType(7);
    public static final TargetType ABUTMENT = new TargetType(8);
    public static final TargetType PONTIC = new TargetType(9);
    public static final TargetType ROOT_SURFACE = new TargetType(10);
    public static final TargetType SOFT_TISSUE_SURFACE = new TargetType(11);
    public static final TargetType TOOTH_RANGE = new TargetType(12);
    /**
     * MAX_MAND takes the next code after TOOTH_RANGE (12), which keeps the sequence unbroken.
     */
    public static final TargetType MAX_MAND = new TargetType(13);

    private TargetType(int i)
    {
        super(i);
    }

    /**
     * Searches only this class's constants by name and narrows the base result to TargetType.
     */
    public static TargetType fromString(String s)
    {
        return (TargetType) fromString(TargetType.class, s);
    }

    /**
     * Resolves a code, such as 5 for TOOTH, through the base lookup keyed on this class.
     */
    public static TargetType fromInt(int value)
    {
        return (TargetType) fromInt(TargetType.class, value);
    }

}
