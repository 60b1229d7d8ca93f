/*
 * Defines the 32 permanent-tooth sites, named by FDI number, plus NONE, as fixed EnumeratedType
 * instances. Each site's stored integer follows chart order, not its FDI number: quadrant 1 runs
 * 18 to 11 as 1 to 8, quadrant 2 runs 21 to 28 as 9 to 16, quadrant 3 runs 38 to 31 as 17 to 24,
 * and quadrant 4 runs 41 to 48 as 25 to 32. nextSite walks the sites in that same order.
 * fromFDIInt turns an FDI number into a site, and fromInt finds a site by its stored integer
 * through the base class.
 */
package sytavio.enums;

public final class ToothSiteType extends EnumeratedType 
{
    private static final long serialVersionUID = 2L;

    /**
     * NONE holds 0, below every tooth, and is what nextSite returns after TOOTH_48 or for anything
     * off the chart.
     */
    public static final ToothSiteType NONE     = new ToothSiteType(0);
    public static final ToothSiteType TOOTH_11 = new ToothSiteType(8);
    public static final ToothSiteType TOOTH_12 = new ToothSiteType(7);
    public static final ToothSiteType TOOTH_13 = new ToothSiteType(6);
    public static final ToothSiteType TOOTH_14 = new ToothSiteType(5);
    public static final ToothSiteType TOOTH_15 = new ToothSiteType(4);
    public static final ToothSiteType TOOTH_16 = new ToothSiteType(3);
    public static final ToothSiteType TOOTH_17 = new ToothSiteType(2);
    public static final ToothSiteType TOOTH_18 = new ToothSiteType(1);
    public static final ToothSiteType TOOTH_21 = new ToothSiteType(9);
    public static final ToothSiteType TOOTH_22 = new ToothSiteType(10);
    public static final ToothSiteType TOOTH_23 = new ToothSiteType(11);
    public static final ToothSiteType TOOTH_24 = new ToothSiteType(12);
    public static final ToothSiteType TOOTH_25 = new ToothSiteType(13);
    public static final ToothSiteType TOOTH_26 = new ToothSiteType(14);
    public static final ToothSiteType TOOTH_27 = new ToothSiteType(15);
    public static final ToothSiteType TOOTH_28 = new ToothSiteType(16);
    /**
     * Quadrant 3 counts backwards like quadrant 1, so TOOTH_38 gets 17 and TOOTH_31 gets 24, right
     * below TOOTH_41 at 25.
     */
    public static final ToothSiteType TOOTH_31 = new ToothSiteType(24);
    public static final ToothSiteType TOOTH_32 = new ToothSiteType(23);
    public static final ToothSiteType TOOTH_33 = new ToothSiteType(22);
    public static final ToothSiteType TOOTH_34 = new ToothSiteType(21);
    public static final ToothSiteType TOOTH_35 = new ToothSiteType(20);
    public static final ToothSiteType TOOTH_36 = new ToothSiteType(19);
    public static final ToothSiteType TOOTH_37 = new ToothSiteType(18);
    public static final ToothSiteType TOOTH_38 = new ToothSiteType(17);
    public static final ToothSiteType TOOTH_41 = new ToothSiteType(25);
    public static final ToothSiteType TOOTH_42 = new ToothSiteType(26);
    public static final ToothSiteType TOOTH_43 = new ToothSiteType(27);
    public static final ToothSiteType TOOTH_44 = new ToothSiteType(28);
    public static final ToothSiteType TOOTH_45 = new ToothSiteType(29);
    public static final ToothSiteType TOOTH_46 = new ToothSiteType(30);
    public static final ToothSiteType TOOTH_47 = new ToothSiteType(31);
    public static final ToothSiteType TOOTH_48 = new ToothSiteType(32);

    /**
     * FIRST and LAST are the lowest and highest FDI numbers, TOOTH_11 with value 8 and TOOTH_48
     * with value 32. By stored value, TOOTH_18 holds the smallest, 1.
     */
    public static final ToothSiteType FIRST = TOOTH_11;
    public static final ToothSiteType LAST  = TOOTH_48;
    public static final ToothSiteType END   = (ToothSiteType)LAST.next();
    /**
     * LAST was built with 32, so size is 33: an array of that length has slot 0 for NONE and slots
     * 1 through 32 for the teeth.
     */
    public static final int size = LAST.intValue() + 1;

    /**
     * Each quadrant's first site is its tooth ending in 1, and its end marker is next() of its
     * tooth ending in 8. By value, TOOTH_18 (1) and TOOTH_38 (17) are the lowest in quadrants 1
     * and 3.
     */
    public static final ToothSiteType FIRST_Q1 = ToothSiteType.TOOTH_11;
    public static final ToothSiteType END_Q1   = (ToothSiteType)ToothSiteType.TOOTH_18.next();
    public static final ToothSiteType FIRST_Q2 = ToothSiteType.TOOTH_21;
    public static final ToothSiteType END_Q2   = (ToothSiteType)ToothSiteType.TOOTH_28.next();
    public static final ToothSiteType FIRST_Q3 = ToothSiteType.TOOTH_31;
    public static final ToothSiteType END_Q3   = (ToothSiteType)ToothSiteType.TOOTH_38.next();
    public static final ToothSiteType FIRST_Q4 = ToothSiteType.TOOTH_41;
    public static final ToothSiteType END_Q4   = (ToothSiteType)ToothSiteType.TOOTH_48.next();

    /**
     * Compares by reference, which works because the private constructor makes these constants the
     * only instances created here. For example, TOOTH_11 crosses to TOOTH_21, TOOTH_28 jumps to
     * TOOTH_38 and TOOTH_31 crosses to TOOTH_41. TOOTH_48, NONE and null fall through to NONE.
     */
    public static ToothSiteType nextSite(ToothSiteType e)
    {
        if (e == TOOTH_18) return TOOTH_17;
        if (e == TOOTH_17) return TOOTH_16;
        if (e == TOOTH_16) return TOOTH_15;
        if (e == TOOTH_15) return TOOTH_14;
        if (e == TOOTH_14) return TOOTH_13;
        if (e == TOOTH_13) return TOOTH_12;
        if (e == TOOTH_12) return TOOTH_11;
        if (e == TOOTH_11) return TOOTH_21;

        if (e == TOOTH_21) return TOOTH_22;
        if (e == TOOTH_22) return TOOTH_23;
        if (e == TOOTH_23) return TOOTH_24;
        if (e == TOOTH_24) return TOOTH_25;
        if (e == TOOTH_25) return TOOTH_26;
        if (e == TOOTH_26) return TOOTH_27;
        if (e == TOOTH_27) return TOOTH_28;
        if (e == TOOTH_28) return TOOTH_38;

        if (e == TOOTH_38) return TOOTH_37;
        if (e == TOOTH_37) return TOOTH_36;
        if (e == TOOTH_36) return TOOTH_35;
        if (e == TOOTH_35) return TOOTH_34;
        if (e == TOOTH_34) return TOOTH_33;
        if (e == TOOTH_33) return TOOTH_32;
        if (e == TOOTH_32) return TOOTH_31;
        if (e == TOOTH_31) return TOOTH_41;

        if (e == TOOTH_41) return TOOTH_42;
        if (e == TOOTH_42) return TOOTH_43;
        if (e == TOOTH_43) return TOOTH_44;
        if (e == TOOTH_44) return TOOTH_45;
        if (e == TOOTH_45) return TOOTH_46;
        if (e == TOOTH_46) return TOOTH_47;
        if (e == TOOTH_47) return TOOTH_48;

        return NONE;
    }

    /**
     * Takes the stored integer, which is matched inside EnumeratedType, not an FDI number. For FDI
     * numbers 11 to 48, use fromFDIInt.
     */
    public static ToothSiteType fromInt(int x)
    {
        return (ToothSiteType)ToothSiteType.fromInt(ToothSiteType.class, x);
    }

    //===========================================================================
    //map an FDI tooth number to a site; unknown numbers give TOOTH_48
    //===========================================================================
    public static ToothSiteType fromFDIInt(int siteno)
    {
        // Every branch, default included, assigns tst, so the null start value is never returned.
        ToothSiteType tst=null;
        switch (siteno) {
          case 11: tst = ToothSiteType.TOOTH_11; break;
          case 12: tst = ToothSiteType.TOOTH_12; break;
          case 13: tst = ToothSiteType.TOOTH_13; break;
          case 14: tst = ToothSiteType.TOOTH_14; break;
          case 15: tst = ToothSiteType.TOOTH_15; break;
          case 16: tst = ToothSiteType.TOOTH_16; break;
          case 17: tst = ToothSiteType.TOOTH_17; break;
          case 18: tst = ToothSiteType.TOOTH_18; break;

          case 21: tst = ToothSiteType.TOOTH_21; break;
          case 22: tst = ToothSiteType.TOOTH_22; break;
          case 23: tst = ToothSiteType.TOOTH_23; break;
          case 24: tst = ToothSiteType.TOOTH_24; break;
          case 25: tst = ToothSiteType.TOOTH_25; break;
          case 26: tst = ToothSiteType.TOOTH_26; break;
          case 27: tst = ToothSiteType.TOOTH_27; break;
          case 28: tst = ToothSiteType.TOOTH_28; break;

          case 31: tst = ToothSiteType.TOOTH_31; break;
          case 32: tst = ToothSiteType.TOOTH_32; break;
          case 33: tst = ToothSiteType.TOOTH_33; break;
          case 34: tst = ToothSiteType.TOOTH_34; break;
          case 35: tst = ToothSiteType.TOOTH_35; break;
          case 36: tst = ToothSiteType.TOOTH_36; break;
          case 37: tst = ToothSiteType.TOOTH_37; break;
          case 38: tst = ToothSiteType.TOOTH_38; break;

          case 41: tst = ToothSiteType.TOOTH_41; break;
          case 42: tst = ToothSiteType.TOOTH_42; break;
          case 43: tst = ToothSiteType.TOOTH_43; break;
          case 44: tst = ToothSiteType.TOOTH_44; break;
          case 45: tst = ToothSiteType.TOOTH_45; break;
          case 46: tst = ToothSiteType.TOOTH_46; break;
          case 47: tst = ToothSiteType.TOOTH_47; break;
          // 48 has no case of its own and reaches TOOTH_48 through default, as do unlisted numbers
          // such as 0, 19 or 51.
          default: tst = ToothSiteType.TOOTH_48; break;
        }
        return tst;
    }

    /**
     * Private, so the constants above are the only instances this class makes. Each one passes its
     * stored integer to the base.
     */
    private ToothSiteType(int value) { super(value); }
    @Override
    public String asString() { return super.asString(); }
}
