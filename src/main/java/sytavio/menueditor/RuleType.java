/*
 * Typesafe enumeration of eleven rule kinds with int codes 0 to 10, built on EnumeratedType. The
 * private constructor means these constants are the only instances. Lookup by name or by code is
 * handed to the base class's generic methods, with this class as the key.
 */
package sytavio.menueditor;

import sytavio.enums.EnumeratedType;

class RuleType extends EnumeratedType
{
	private static final long serialVersionUID = 2L;

    /**
     * Codes run from 0 to 10 without gaps; changing one changes which constant fromInt returns for
     * that number.
     */
    public static final RuleType SURFACES_1 = new RuleType(0);
    public static final RuleType SURFACES_2 = new RuleType(1);
    public static final RuleType SURFACES_3 = new RuleType(2);
    public static final RuleType SURFACES_4 = new RuleType(3);
    public static final RuleType SURFACES_5 = new RuleType(4);
    public static final RuleType ROOTCANALS = new RuleType(5);
    public static final RuleType TOOTHSITES = new RuleType(6);
    public static final RuleType SEXTANTS = new RuleType(7);
    public static final RuleType OCCURENCES = new RuleType(8);
    public static final RuleType PERSESSION = new RuleType(9);

    public static final RuleType MAXMAND = new RuleType(10);

    public static RuleType fromString(String name) {return (RuleType) fromString(RuleType.class, name);}
	public static RuleType fromInt(int x) {return (RuleType) fromInt(RuleType.class, x);}
	@Override
	public String toString() {return super.asString();}

	private RuleType(int value) {super(value);}
}
