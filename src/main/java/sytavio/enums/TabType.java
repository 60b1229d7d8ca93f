/*
 * Lists page kinds as constants with codes 0 to 9. fromString resolves a name through the base
 * lookup, and toString gives the same text as asString.
 */
package sytavio.enums;

/**
 * Possible page types.
 */
final public class TabType extends EnumeratedType
{

    // serialVersionUID
    private static final long serialVersionUID = 2L;

    // values
    public static final TabType NORMAL = new TabType(0);
    /**
     * Codes continue from NORMAL at 0 without gaps to SCHEDULING_TAB at 9.
     */
    public static final TabType ALERT_TAB = new TabType(1);
    public static final TabType PERIO_ENTRY_TAB = new TabType(2);
    public static final TabType EXAM_TAB = new TabType(3);
    public static final TabType DIAGNOSES_TAB = new TabType(4);
    public static final TabType PLAN_TAB = new TabType(5);
    public static final TabType PROGRESS_TAB = new TabType(6);
    public static final TabType CHIEF_CONCERN_TAB = new TabType(7);
    public static final TabType HL_PLAN_TAB = new TabType(8);
    public static final TabType SCHEDULING_TAB = new TabType(9);

    /**
     * Class private constructor.
     * <p>
     * 
     * @param n
     *            an int
     */
    private TabType(int n)
    {
        super(n);
    }

    /**
     * Searches this class's constants by name and casts the result back to TabType.
     */
    public static TabType fromString(String s)
    {
        return (TabType) fromString(TabType.class, s);
    }

    /**
     * Overrides the inherited toString, so printing or concatenating a tab shows asString's text.
     */
    public String toString()
    {
        return asString();
    }

}
