/*
 * Holds shared Color constants for the dental chart, perio view and UI, plus helpers that convert
 * between Color and packed ints. The constants are built once when the class loads. Hex-valued
 * ones go through newColor(int), which reads the bytes in the reverse order from the one
 * colorAsInt writes.
 */
package sytavio.ui;

import java.awt.Color;

/**
 * Colors used for drawing the dental record.
 */
public class DRColors {

    /**
     * Packs the color as 0xRRGGBB and drops alpha; Color.cyan (0,255,255) gives 0x00FFFF, which is
     * 65535.
     */
    public static int colorAsInt(Color c) {
        return (c.getRed() << 16) + (c.getGreen() << 8) + c.getBlue();
    }

    /**
     * Packed values of five standard colors; for example iRed is 0xFF0000 (16711680) and iBlue is
     * 255.
     */
    public static final int iCyan   = colorAsInt(Color.cyan);
    public static final int iBlue   = colorAsInt(Color.blue);
    public static final int iRed    = colorAsInt(Color.red);
    public static final int iYellow = colorAsInt(Color.yellow);
    public static final int iGreen  = colorAsInt(Color.green);
    

    // The packed value is read as 0xBBGGRR.
    public static Color newColor(int x) {
        // Each channel is masked to 0 to 255, so higher bits are ignored and the Color constructor
        // accepts it. Example: 0x0000FF gives r=255, g=0, b=0, which is red; packing Color.red
        // with colorAsInt and reading it back here gives blue.
        int b = (x >> 16) & 0xFF;
        int g = (x >> 8) & 0xFF;
        int r = x & 0xFF;
        return new Color(r,g,b);
    }

    /**
     * Each channel must be 0 to 255, or the Color constructor throws IllegalArgumentException.
     */
    public static Color newColor(int r, int g, int b) {
        return new Color(r,g,b);
    }

    /**
     * Under the 0xBBGGRR reading, 0xE6FFFF becomes (255,255,230), and Marquee's 0x86E6FF becomes
     * (255,230,134).
     */
    public static final Color Background = newColor(0xE6FFFF);
    public static final Color Marquee = newColor(0x86E6FF);
    /**
     * 0x44AEFD reads as red 253, green 174, blue 68.
     */
    public static final Color BackgroundGraym = newColor(0x44AEFD);
    public static final Color selected = Color.red;
    /**
     * 0x0000FF reads as pure red here, as does PerioBleed below, while PerioPlaque's 0xFF0000
     * reads as pure blue.
     */
    public static final Color MarqueeMissing = newColor(0x0000FF);
    public static final Color PaleGray = newColor(0xEFEFEF);
    public static final Color mesial = newColor(0x000000);
    public static final Color OtherIcon = newColor(0x000000);
    public static final Color PerioBackground = newColor(0xBFBFBF);
    public static final Color PerioPlaque = newColor(0xFF0000);
    public static final Color PerioBleed = newColor(0x0000FF);
    public static final Color PerioText = newColor(0x000000);
    public static final Color SuperBackground = newColor(0xEFEFEF);
    public static final Color PerioBleedAndPlaque = newColor(0x000000);





    /**
     * From here on the colors are given as red, green and blue arguments, so they read as written.
     */
    public static final Color OtherIconRed = Color.red;
    public static final Color Blink = newColor(0xff, 0, 0);
    public static final Color darkGreen = newColor(0,0x80,0);
    public static final Color Red = newColor(200,0,0);
    public static final Color BrightRed = newColor(255,0,0);
    public static final Color  Gray = newColor(180,180,180);
    public static final Color LightGreen = newColor(0,255,128);
    public static final Color yellow = newColor(233,241,7);
    /**
     * Same RGB as yellow and composite, but each is its own constant, so changing one value leaves
     * the others as they are.
     */
    public static final Color VeryDarkYellow = newColor(233,241,7);
    public static final Color Pink = newColor(219,100,100);
    public static final Color RedPink = newColor(255,0,128);
    public static final Color orange = newColor(193,173,9);
    public static final Color DarkPink = newColor(233,175,175);
    public static final Color BlackStroke = newColor(0,0,0);
    public static final Color RedStroke = newColor(255,0,0);

    public static final Color    Blue  = newColor(0,0,255);
    /**
     * Hex again: 0xCFDEDC reads as red 220, green 222, blue 207.
     */
    public static final Color    BackgroundGray = newColor(0xCFDEDC);
    /**
     * Several material and finding colors repeat earlier values: amalgam equals Blue, glassionomer
     * equals orange, inlay and postAndCore equal darkGreen, onlay equals LightGreen, and caries
     * equals caries_red and Red.
     */
    public static final Color    fissure  = newColor(219,207,118);
    public static final Color    amalgam = newColor(0,0,255);
    public static final Color    composite = newColor(233,241,7);
    public static final Color    glassionomer =newColor(193,173,9);
    public static final Color    inlay = newColor(0,128,0);
    public static final Color    onlay = newColor(0,255,128);
    public static final Color    temporaryfilling = newColor(180,180,180);
    public static final Color    rootcanalfilling = newColor(203,211,7);
    public static final Color    defect = newColor(255,0,0);
    public static final Color    overhang = newColor(255,0,0);
    public static final Color    caries = newColor(200,0,0);
    public static final Color    incipientcaries1 = newColor(233,175,175);
    public static final Color    incipientcaries2 = newColor(219,100,100);
    public static final Color    recurring = newColor(255,0,0);
    public static final Color    caries_red = newColor(200,0,0);
    public static final Color    caries_pink = newColor(219,100,100);
    public static final Color    postAndCore = newColor(0,128,0);
    public static final Color    unProcessable = newColor(90,90,90);

    public static final Color selectionOutline = Color.black;

    public static final Color    TreatmentPlan_Approved = Color.blue;
    public static final Color    TreatmentPlan_NotApproved = newColor(120,120,255);
    public static final Color     BackgroundMarked = Color.blue;
    
    public static final Color toothShaded = newColor(190, 190, 140);
    public static final Color toothShadedAvail = newColor(255, 255, 230);
    public static final Color toothShadedSelected = newColor(100, 100, 50);

    // UI element colors
    public static final Color ui_dialogBG = newColor(212,208,200);
    public static final Color ui_verticalpaneBG = newColor(240,240,240);
    public static final Color ui_verticalpaneCollapsedFG = newColor(100,100,100);
    public static final Color ui_verticalpaneCollapsedBG = newColor(212,208,200);
    public static final Color ui_verticalpaneExpandedBG = newColor(240,240,240);
    public static final Color ui_verticalpaneExpandedFG = Color.black;
    public static final Color ui_hooverBG = Color.red;
    public static final Color ui_hooverFG = Color.yellow;
    public static final Color ui_buttonBaseColorBG = newColor(220,218,210);
    public static final Color ui_buttonBaseColorFG = newColor(0,0,0);
}
