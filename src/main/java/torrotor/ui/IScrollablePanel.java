/*
 * The interaction modes a scrollable panel can be in are numbered 0 to 19, each value unique,
 * together with the scaling, key and selection calls.
 */
package torrotor.ui;

public interface IScrollablePanel
{
    int BASIC = 0;
    int CUBE_EDITING = 1;
    int ANGLE_MEASURING = 2;
    int LENGTH_MEASURING = 3;
    int TEXT_ADDING = 4;
    int ARROW_ADDING = 5;
    int SQUARE_ROI_ADDING = 6;
    int CIRCLE_ROI_ADDING = 7;
    int CUBE_ROI_ADDING = 8;
    int SHPERE_ROI_ADDING = 9;
    int CROP = 10;
    int DRAW_LEFT_PA = 11;
    int DRAW_RIGHT_PA = 12;
    int PANORAMA_DRAWING = 13;
    int PANORAMA_EDITING = 14;
    int NERVE_DRAWING = 15;
    int IMPLANT_ADDING = 16;
    int IMPLANT_DRAWING = 17;
    int REGION_GROW = 18;
    int FREE_REGION_GROW = 19;

    /**
     * Returns a flag whose meaning is left to each implementation.
     */
    boolean setScale();
    String getModuleKey();
    void setSelected(boolean selected, boolean repaint);
}
