/*
 * Lists three selection modes, surface, abutment and pontic, as constants with codes 0 to 2 and no
 * lookup helpers.
 */
package sytavio.enums;

/**
 * A selection mode.
 */
final public class SelectionMode extends EnumeratedType
{

    private static final long serialVersionUID = 2L;

    public static final SelectionMode SURFACE = new SelectionMode(0);
    public static final SelectionMode ABUTMENT = new SelectionMode(1);
    public static final SelectionMode PONTIC = new SelectionMode(2);

    private SelectionMode(int i)
    {
        super(i);
    }

}
