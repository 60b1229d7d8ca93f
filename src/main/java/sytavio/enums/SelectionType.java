/*
 * Lists selection states as constants with codes 0 to 7. fromString resolves a name through the
 * base lookup keyed on this class. There is no fromInt or range marker here.
 */
package sytavio.enums;

/**
 * Defintion of the various Selection Types used in various objects.
 */
final public class SelectionType extends EnumeratedType
{

    // enumerated integer serialVersionUID
    private static final long serialVersionUID = 2L;

    // values
    public static final SelectionType NONE = new SelectionType(0);
    /**
     * Codes continue from NONE at 0 without gaps to CURRENT_SELECTION at 7.
     */
    public static final SelectionType SELECTED_SURFACE = new SelectionType(1);
    public static final SelectionType SELECTED_TOOTH = new SelectionType(2);
    public static final SelectionType SELECTED_PONTIC = new SelectionType(3);
    public static final SelectionType SELECTED_ABUTMENT = new SelectionType(4);
    public static final SelectionType SELECTED_JAW = new SelectionType(5);
    public static final SelectionType INITIAL_SELECTION = new SelectionType(6);
    public static final SelectionType CURRENT_SELECTION = new SelectionType(7);

    public String asString()
    {
        return super.asString();
    }

    /**
     * Searches only this class's constants and casts the base result back to SelectionType.
     */
    public static SelectionType fromString(String s)
    {
        return (SelectionType) fromString(SelectionType.class, s);
    }

    private SelectionType(int n)
    {
        super(n);
    }
}
