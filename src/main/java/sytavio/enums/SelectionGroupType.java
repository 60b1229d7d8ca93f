/*
 * Defines the selection group kinds as constants with codes 1 to 7, plus FIRST and END markers.
 * fromString resolves a name by passing this class to the base lookup and casting the result back.
 */
package sytavio.enums;

/**
 * Selection group type definitions used in various objects.
 */
final public class SelectionGroupType extends EnumeratedType
{

    // enumerated integer serialVersionUID
    private static final long serialVersionUID = 2L;

    // Selection group types
    public static final SelectionGroupType ANY = new SelectionGroupType(1);
    /**
     * ANY takes code 1, and no value here uses code 0.
     */
    public static final SelectionGroupType INITIAL_SELECTION = new SelectionGroupType(
            2);
    public static final SelectionGroupType SUBSET_OF_INIT_SELECTION = new SelectionGroupType(
            3);
    public static final SelectionGroupType SAME_QUAD_AS_INIT_SELECTION = new SelectionGroupType(
            4);
    public static final SelectionGroupType SAME_JAW_AS_INIT_SELECTION = new SelectionGroupType(
            5);
    public static final SelectionGroupType RESELECTION = new SelectionGroupType(
            6);
    
    /**
     * Code 7 is appended after RESELECTION, so END below must be derived from this last constant.
     */
    public static final SelectionGroupType SUBSET_OF_INIT_SELECTION_WO_EXCEPTIONS = new SelectionGroupType(
    		7);

    public static final SelectionGroupType FIRST = ANY;
    /**
     * END comes from the highest constant, code 7. If another value is added, END must be moved to
     * derive from the new last one.
     */
    public static final SelectionGroupType END = (SelectionGroupType) SUBSET_OF_INIT_SELECTION_WO_EXCEPTIONS
            .next();

    public String asString()
    {
        return super.asString();
    }

    public static SelectionGroupType fromString(String s)
    {
        return (SelectionGroupType) fromString(SelectionGroupType.class, s);
    }

    private SelectionGroupType(int n)
    {
        super(n);
    }
}
