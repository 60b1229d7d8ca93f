/*
 * Defines a fixed set of note type constants, each built once from an integer code through the
 * private constructor and kept as a shared static instance. Callers look a constant up by name or
 * code through fromString and fromInt. Both hand this class to the generic lookup in
 * EnumeratedType and cast the result back to NoteTypeType. toString is routed to asString, so
 * printing a constant gives the same text asString returns.
 */
package sytavio.enums;

/**
 * A history note type.
 */
final public class NoteTypeType extends EnumeratedType
{

    // enumerated integer serialVersionUID
    private static final long serialVersionUID = 2L;

    /**
     * Codes run with no gaps from NONE at 0 up to LOCKOUT_OPEN at 19, so fromInt has one constant
     * for each code in that range.
     */
    public static final NoteTypeType NONE = new NoteTypeType(0);
    public static final NoteTypeType INHERITED = new NoteTypeType(1);
    public static final NoteTypeType FINDING = new NoteTypeType(2);
    public static final NoteTypeType PROBLEM_FINDING = new NoteTypeType(3);
    public static final NoteTypeType IMAGE_EVALUATION = new NoteTypeType(4);
    public static final NoteTypeType RADIOLOGICAL_FINDING = new NoteTypeType(5);
    public static final NoteTypeType DIAGNOSES = new NoteTypeType(6);
    public static final NoteTypeType RADIOLOGICAL_DIAGNOSES = new NoteTypeType(
            7);
    public static final NoteTypeType PROGRESS_NOTE = new NoteTypeType(8);
    public static final NoteTypeType IMAGE_EXPORTED = new NoteTypeType(9);
    public static final NoteTypeType CHIEF_CONCERN = new NoteTypeType(10);
    public static final NoteTypeType CONSULTATION = new NoteTypeType(11);
    public static final NoteTypeType NO_LONGER_APPLIES = new NoteTypeType(12);
    public static final NoteTypeType IMAGE_RETAKE = new NoteTypeType(13);
    public static final NoteTypeType FREE_TEXT_NOTE = new NoteTypeType(14);
    public static final NoteTypeType IMAGE_PRINTED = new NoteTypeType(15);
    public static final NoteTypeType PROGNOSES = new NoteTypeType(16);
    public static final NoteTypeType ETIOLOGIES = new NoteTypeType(17);
    public static final NoteTypeType ATTACHMENT = new NoteTypeType(18);

    /**
     * LOCKOUT_OPEN takes the next code after ATTACHMENT (18), which keeps the sequence unbroken at
     * 19.
     */
    public static final NoteTypeType LOCKOUT_OPEN = new NoteTypeType(19);

    /**
     * The base lookup is told which class to search, and the cast narrows its result to this type.
     */
    public static NoteTypeType fromString(String name)
    {
        return (NoteTypeType) fromString(NoteTypeType.class, name);
    }

    /**
     * Only this class can call the constructor, so the static constants above are the only
     * instances it creates.
     */
    private NoteTypeType(int i)
    {
        super(i);
    }

    /**
     * Resolves a code, such as 2 for FINDING, by searching this class's constants through the base
     * lookup.
     */
    public static NoteTypeType fromInt(int i)
    {
        return (NoteTypeType) fromInt(NoteTypeType.class, i);
    }

    /**
     * Overrides the inherited toString, so string concatenation and logging show asString's text.
     */
    public String toString()
    {
        return asString();
    }

}
