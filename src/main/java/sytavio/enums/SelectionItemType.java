/*
 * Lists the kinds of item a selection can refer to, with codes 1 to 11, plus FIRST and END
 * markers. fromString resolves a name through the base lookup keyed on this class.
 */
package sytavio.enums;

/**
 * Defintion of the various Selection Item types used in various objects.
 */
final public class SelectionItemType extends EnumeratedType
{

    // enumerated integer serialVersionUID
    private static final long serialVersionUID = 2L;

    /**
     * Codes start at 1 with TOOTH, leaving 0 unused, and run without gaps to IMAGE at 11.
     */
    public static final SelectionItemType TOOTH = new SelectionItemType(1);
    public static final SelectionItemType PERIO = new SelectionItemType(2);
    public static final SelectionItemType CROWN = new SelectionItemType(3);
    public static final SelectionItemType CROWN_SURFACE = new SelectionItemType(
            4);
    public static final SelectionItemType ROOT = new SelectionItemType(5);
    public static final SelectionItemType ROOT_CARIES_SURFACE = new SelectionItemType(
            6);
    public static final SelectionItemType ROOT_CANAL = new SelectionItemType(7);
    public static final SelectionItemType SOFT_TISSUE = new SelectionItemType(8); 
    public static final SelectionItemType INTRAORAL = new SelectionItemType(9);
    public static final SelectionItemType EXTRAORAL = new SelectionItemType(10);
    public static final SelectionItemType IMAGE = new SelectionItemType(11);

    public static final SelectionItemType FIRST = TOOTH;
    /**
     * END comes from IMAGE, the highest code. It sits below all the values because static fields
     * start in textual order.
     */
    public static final SelectionItemType END = (SelectionItemType) IMAGE
            .next();

    public String asString()
    {
        return super.asString();
    }

    /**
     * The cast narrows the base lookup's general result to this type.
     */
    public static SelectionItemType fromString(String s)
    {
        return (SelectionItemType) fromString(SelectionItemType.class, s);
    }

    private SelectionItemType(int n)
    {
        super(n);
    }

}
