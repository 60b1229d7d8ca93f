package beltalio;

import java.awt.Color;
import java.awt.Font;

public class UIConstants
{
    private UIConstants()
    {
        //no construction
    }

    /**
     * This equals INSTRUMENT_BACKGROUND but is a separate constant.
     */
    public final static Color COLOR_BACKGROUND =  new Color(238,238,230); //box-background
    public final static Color COLOR_SELECTED = new Color(95,117,169);
    public final static Color INSTRUMENT_BACKGROUND = new Color(238,238,230); //instruments
    public final static Color COLOR_IMAGE_BACKGROUND =  new Color(245,245,241); //background of vinkki images
    public final static Color COLOR_IMAGE_BORDER =new Color(151,169,207);
    /**
     * Changing INSTRUMENT_BACKGROUND changes this too, because this refers to the same Color
     * object.
     */
    public final static Color SETTING_BACKGROUND = INSTRUMENT_BACKGROUND; //this has to be the same as the instrument background
                                                    // to get the "rounded edge" around the expanded instrument setting

    //used by vinkits for text drawing
    public final static Color ROMEXIS_BLUE_DARK = new Color(95, 117, 169);
    public final static Color ROMEXIS_BLUE_MEDIUM = new Color(151, 169, 207);


	public static final Font FONT_SMALL = new Font("SansSerif", Font.PLAIN, 10);
	public static final Font FONT_BOLD = new Font("Verdana", Font.BOLD, 12);
}
