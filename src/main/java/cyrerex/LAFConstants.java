/*
 * Fixed colours, a minimum button width and string identifiers shared by the look and feel. Each
 * colour is built from fixed RGB values with full opacity. DIALOG_TOP and DIALOG_BOT are a
 * separate top and bottom colour pair; DIALOG_BOT has the same RGB values as TAB_BLUE. Each string
 * identifier starts with the CYREREX_ prefix.
 */
package cyrerex;

import java.awt.Color;

public class LAFConstants{

    public static final Color BACKGROUND                  = new Color( 151, 169,  207);
    public static final Color NAVIGATO_BUTTON_FONT_COLOR  = new Color( 255, 255,  255);
    public static final Color COMPONENT_BACKGROUND        = new Color( 232, 232,  232);

    public static final Color DIALOG_TOP = new Color(233, 232, 232);
    public static final Color DIALOG_BOT = new Color(196, 207, 230);

    /**
     * A width in pixels.
     */
    public static final int DIALOG_MIN_BUTTON_W = 74;

    public static final String TOOLTIP_IMAGE               = "CYREREX_TOOLTIP_IMAGE";
    public static final String PLAIN_BUTTON                = "CYREREX_PLAIN_BUTTON";
    public static final String PLAIN_HTML_BUTTON           = "CYREREX_PLAIN_HTML_BUTTON";
    public static final String TOGGLE_BUTTON               = "CYREREX_TOGGLE_BUTTON";
    public static final String TOGGLE_BUTTON_LEFT          = "CYREREX_TOGGLE_BUTTON_LEFT";
    public static final String TOGGLE_BUTTON_CENTER        = "CYREREX_TOGGLE_BUTTON_CENTER";
    public static final String TOGGLE_BUTTON_RIGHT         = "CYREREX_TOGGLE_BUTTON_RIGHT";

    public static final Color TAB_BLUE = new Color(196, 207, 230);
    public static final Color ALERT_RED = new Color(250, 10, 27);
    
    public static final Color BORDER_LINE_COLOR = new Color(0, 0, 128);
    
    public static final Color TABLE_BACKGROUND = new Color(236, 240, 254);
}
