/*
 * Identifies the special buttons as constants with codes 0 to 10. Each is built once by the
 * private constructor. fromString resolves a button by name through the base lookup keyed on this
 * class.
 */
package sytavio.enums;

/**
 * Types of the special buttons on the main part of the screen.
 */
final public class SpecialButtonType extends EnumeratedType
{

    // serialVersionUID
    private static final long serialVersionUID = 2L;

    // values
    public static final SpecialButtonType MENU_BUTTON = new SpecialButtonType(0);
    /**
     * Codes run from MENU_BUTTON at 0 without gaps to EXTRA_ORAL_BUTTON at 10. Conventional and
     * adhesive variants of abutment and pontic get separate codes, 4 to 7.
     */
    public static final SpecialButtonType ROOT_SURFACE_BUTTON = new SpecialButtonType(
            1);
    public static final SpecialButtonType EXAM_BUTTON = new SpecialButtonType(2);
    public static final SpecialButtonType BRIDGE_BUTTON = new SpecialButtonType(
            3);
    public static final SpecialButtonType ABUTMENT_CONVENTIONAL_BUTTON = new SpecialButtonType(
            4);
    public static final SpecialButtonType PONTIC_CONVENTIONAL_BUTTON = new SpecialButtonType(
            5);
    public static final SpecialButtonType ABUTMENT_ADHESIVE_BUTTON = new SpecialButtonType(
            6);
    public static final SpecialButtonType PONTIC_ADHESIVE_BUTTON = new SpecialButtonType(
            7);
    public static final SpecialButtonType PERIO_BUTTON = new SpecialButtonType(
            8);
    public static final SpecialButtonType INTRA_ORAL_BUTTON = new SpecialButtonType(
            9);
    public static final SpecialButtonType EXTRA_ORAL_BUTTON = new SpecialButtonType(
            10);

    /**
     * Class private constructor.
     * <p>
     * 
     * @param i
     *            an int
     */
    private SpecialButtonType(int i)
    {
        // Hands the code to EnumeratedType. Because the constructor is private, the constants here
        // are the only instances this class creates.
        super(i);
    }

    /**
     * The cast is needed because the base lookup returns the general EnumeratedType.
     */
    public static SpecialButtonType fromString(String s)
    {
        return (SpecialButtonType) fromString(SpecialButtonType.class, s);
    }

}
