/*
 * Lists the kinds of treatment-plan steps as static constants with codes 1 through 22. fromString
 * and fromInt resolve a step by name or code through the generic lookups in EnumeratedType. Unlike
 * the sibling types, fromInt takes the class to search as an argument instead of fixing it. This
 * class uses serialVersionUID 1 where the sibling types use 2.
 */
package sytavio.enums;

final public class PlanStepType extends EnumeratedType
{

    // enumerated integer serialVersionUID
    private static final long serialVersionUID = 1L;

    /**
     * Codes start at 1, so no constant here has code 0. They then run without gaps to
     * ADD_INPUT_INFO at 22.
     */
    public static final PlanStepType SET_AS_PROBLEM = new PlanStepType(1);
    public static final PlanStepType ADD_NEW_GROUP = new PlanStepType(2);
    public static final PlanStepType ADD_PROBLEM_TO_GROUP = new PlanStepType(3);
    public static final PlanStepType ADD_NEW_OPTION = new PlanStepType(4);
    public static final PlanStepType ADD_TREATMENT_TO_OPTION = new PlanStepType(
            5);
    public static final PlanStepType ADD_NEW_PLAN = new PlanStepType(6);
    public static final PlanStepType ADD_OPTION_TO_PLAN = new PlanStepType(7);
    public static final PlanStepType SET_PROGNOSIS = new PlanStepType(8);
    public static final PlanStepType SET_PRICE = new PlanStepType(9);
    public static final PlanStepType SET_PHASE = new PlanStepType(10);
    public static final PlanStepType SET_COMPLETION = new PlanStepType(11);
    public static final PlanStepType SET_COMPLETED = new PlanStepType(12);
    public static final PlanStepType SET_AS_CURRENT = new PlanStepType(13);
    public static final PlanStepType SET_APPROVED = new PlanStepType(14);

    /**
     * ADD_NOTE through ADD_INPUT_INFO continue the same numbering, codes 15 to 22.
     */
    public static final PlanStepType ADD_NOTE = new PlanStepType(15);

    public static final PlanStepType ADD_TREATMENT_TO_CURRENT = new PlanStepType(
            16);

    public static final PlanStepType ADD_NEW_VISIT = new PlanStepType(17);
    public static final PlanStepType ADD_TREATMENT_TO_VISIT = new PlanStepType(
            18);

    public static final PlanStepType ADD_APPROVAL = new PlanStepType(19);

    public static final PlanStepType ADD_INPUT_FREE_TEXT1 = new PlanStepType(20);
    public static final PlanStepType ADD_INPUT_FREE_TEXT2 = new PlanStepType(21);

    public static final PlanStepType ADD_INPUT_INFO = new PlanStepType(22);

    /**
     * Searches this class's constants by name and narrows the base result to PlanStepType.
     */
    public static PlanStepType fromString(String name)
    {
        return (PlanStepType) fromString(PlanStepType.class, name);
    } // fromString()

    public String asString()
    {
        return super.asString();
    } // asString()

    private PlanStepType(int n)
    {
        super(n);
    } // PlanStepType(int)

    /**
     * The caller chooses the class to search, but the result is cast to PlanStepType. A call must
     * therefore pass PlanStepType.class, or the cast cannot hold for what comes back.
     */
    public static PlanStepType fromInt(Class clss, int n)
    {
        return (PlanStepType) EnumeratedType.fromInt(clss, n);
    } // fromInt()

} // class PlanStepType
