/*
 * Lists the X-ray image kinds as fixed EnumeratedType instances with stored integers 0 to 6, and
 * resolves them by name or by integer through the base class's class-token lookups.
 */
package sytavio.enums;

public final class XrayImageType extends EnumeratedType 
{
    private static final long serialVersionUID = 2L;

    public static final XrayImageType NONE         = new XrayImageType(0);
    public static final XrayImageType INTRAORAL    = new XrayImageType(1);
    public static final XrayImageType PANORAMIC    = new XrayImageType(2);
    public static final XrayImageType CEPHALOMETRIC= new XrayImageType(3);
    public static final XrayImageType ANY          = new XrayImageType(5);
    public static final XrayImageType CBVT         = new XrayImageType(6);
    /**
     * STUDY is declared last but holds 4, between CEPHALOMETRIC (3) and ANY (5), so declaration
     * order is not value order.
     */
    public static final XrayImageType STUDY        = new XrayImageType(4);

    public static final XrayImageType FIRST = NONE;
    /**
     * END is derived from CBVT because 6 is the highest value, not because of where CBVT is
     * declared.
     */
    public static final XrayImageType END   = (XrayImageType)CBVT.next();

    @Override
    public String asString() { return super.asString(); }

    public static XrayImageType fromString(String name) 
    {
        return (XrayImageType)XrayImageType.fromString(XrayImageType.class, name);
    }
    private XrayImageType(int value) { super(value); }

    public static XrayImageType fromInt(int x) {
        return (XrayImageType)EnumeratedType.fromInt(XrayImageType.class, x);
    }


}
