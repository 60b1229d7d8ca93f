/*
 * Defines the numeric input styles as static constants with codes 0 through 12. Each constant is
 * created once through the private constructor. fromString and fromInt resolve a name or a code by
 * passing this class to the generic lookups in EnumeratedType and casting the result back. Unlike
 * several sibling types, this class declares no FIRST, END or size bounds.
 */
package sytavio.enums;

/**
 * Defintion of a numeric input control style.
 */
final public class NumericInputType extends EnumeratedType
{

    // enumerated integer serialVersionUID
    private static final long serialVersionUID = 2L;

    /**
     * Codes follow declaration order without gaps, from NONE at 0 to FILE at 12.
     */
    public static final NumericInputType NONE = new NumericInputType(0);
    public static final NumericInputType INTEGER = new NumericInputType(1);
    public static final NumericInputType PIECES = new NumericInputType(2);
    public static final NumericInputType DECIMAL = new NumericInputType(3);
    public static final NumericInputType LENGTH = new NumericInputType(4);
    public static final NumericInputType AREA = new NumericInputType(5);
    public static final NumericInputType VOLUME = new NumericInputType(6);
    public static final NumericInputType WEIGHT = new NumericInputType(7);
    public static final NumericInputType WIDTH = new NumericInputType(8);
    public static final NumericInputType HEIGHT = new NumericInputType(9);
    public static final NumericInputType MAF = new NumericInputType(10);
    public static final NumericInputType CANAL = new NumericInputType(11);
    public static final NumericInputType FILE = new NumericInputType(12);

    /**
     * The cast is needed because the base lookup returns the general EnumeratedType.
     */
    public static NumericInputType fromString(String name)
    {
        return (NumericInputType) fromString(NumericInputType.class, name);
    }

    /**
     * Declared here as public and delegating to the base implementation, so the text is the same
     * as EnumeratedType produces.
     */
    public String asString()
    {
        return super.asString();
    }

    private NumericInputType(int i)
    {
        super(i);
    }

    /**
     * Resolves a code, for example 3 to DECIMAL, by searching only this class's constants.
     */
    public static NumericInputType fromInt(int i)
    {
        return (NumericInputType) fromInt(NumericInputType.class, i);
    }

}
