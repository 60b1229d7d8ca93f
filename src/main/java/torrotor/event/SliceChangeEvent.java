/*
 * Event announcing changes to slice focus, thickness, distance, cube, grid, TMJ and panoramic
 * state, identified by an integer id. Each event also carries a change flag, a key and a target
 * position. The six constructors combine these values, and those that omit the position target
 * every position through POSITION_ALL. Getters return the four values as stored.
 */
package torrotor.event;

import java.util.EventObject;

public class SliceChangeEvent extends EventObject{

    /**
     * Ids start at 0 here, so an id of 0 means PANORAMIC_FOCUS_CHANGE and is not an unset default.
     */
    public static final int PANORAMIC_FOCUS_CHANGE =  0;
    public static final int SECTIONAL_FOCUS_CHANGE =  1;
    public static final int AXIAL_FOCUS_CHANGE =      2;
    public static final int SAGITTAL_FOCUS_CHANGE =   3;
    public static final int SECTIONAL_SYSTEM_CHANGE = 4;
    public static final int PANORAMIC_SYSTEM_CHANGE = 5;
    public static final int PANORAMIC_THICKNESS_CHANGE = 6;
    public static final int AXIAL_THICKNESS_CHANGE =  7;
    public static final int SAGITTAL_THICKNESS_CHANGE = 8;
    public static final int CORONAL_THICKNESS_CHANGE = 9;
    public static final int SECTIONAL_THICKNESS_CHANGE = 10;
    public static final int DISTANCE_CHANGE =         11;
    public static final int THICKNESS_CHANGE =        12;
    public static final int AXIAL_DISTANCE_CHANGE =   13;
    public static final int CORONAL_DISTANCE_CHANGE =   14;
    public static final int SAGITTAL_DISTANCE_CHANGE =   15;
    public static final int PANORAMIC_DISTANCE_CHANGE =   16;
    public static final int CUBE_RANGE_CHANGED = 17;
    public static final int CUBE_CHANGED = 18;
    public static final int CUBE_TURNED = 19;
    public static final int CUBE_CLEARED = 20;
    public static final int LOOKUP_TABLE_CHANGE = 21;
    public static final int CUBE_EXPLORED = 22;
    public static final int X_FOCUS_CHANGE = 23;
    public static final int Y_FOCUS_CHANGE = 24;
    public static final int Z_FOCUS_CHANGE = 25;
    public static final int CROP_AREA_CHANGE = 26;
    public static final int DEFAULT_STATE = 27;
    public static final int PANEL_RESIZED = 28;
    public static final int GRID_CHANGE = 29;
    public static final int TMJ_AXIAL_FOCUS_CHANGE = 30;
    public static final int TMJ_SECTIONAL_FOCUS_CHANGE = 31;
    public static final int TMJ_SLICE_CHANGE = 32;
    public static final int TMJ_SECTIONAL_SYSTEM_CHANGE = 33;
    public static final int TMJ_SECTIONAL_THICKNESS_CHANGE = 34;
    public static final int TMJ_SECTIONAL_DISTANCE_CHANGE = 35;
    public static final int PAIR_GRID_CHANGE = 36;
    public static final int HIGHLIGHT_CHANGE = 37;
    public static final int REGENERATE = 38;
    public static final int PROFACE_PROFILES_CHANGED = 39;
    public static final int PANORAMIC_TYPE_CHANGE = 40;
    public static final int PANORAMIC_DATA_READY = 41;
    public static final int SLICE_SUB_CHANGE = 42;

    /**
     * Sentinel position stored by the constructors without a position argument, so receivers can
     * tell an event aimed at every position from one aimed at a single position.
     */
    public static final int POSITION_ALL = Integer.MAX_VALUE;

    protected int m_Id;
    /**
     * False unless a constructor with a changeOn argument is used; the (id, key) forms leave it
     * false.
     */
    protected boolean m_ChangeOn;
    /**
     * Starts as a new empty String so getKey() is non-null for the constructors without a key; a
     * key argument replaces it, and a null argument makes it null.
     */
    protected String m_Key = new String();
    /**
     * The initializer already gives POSITION_ALL; the constructors without a position assign it
     * again, so both paths agree.
     */
    protected int m_Position = POSITION_ALL;

    public SliceChangeEvent(Object source, int id, boolean changeOn){
        super(source);

        m_Id = id;
        m_ChangeOn = changeOn;
        m_Position = POSITION_ALL;
    }

    public SliceChangeEvent(Object source, int id, boolean changeOn, String key){
        super(source);

        m_Id = id;
        m_ChangeOn = changeOn;
        m_Key = key;
        m_Position = POSITION_ALL;
    }

    public SliceChangeEvent(Object source, int id, String key){
        super(source);

        m_Id = id;
        m_Key = key;
        m_Position = POSITION_ALL;
    }

    /**
     * Position forms: the trailing int is stored as-is with no range check, so passing
     * POSITION_ALL explicitly is the same as omitting it.
     */
    public SliceChangeEvent(Object source, int id, boolean changeOn, int position){
        super(source);

        m_Id = id;
        m_ChangeOn = changeOn;
        m_Position = position;
    }

    public SliceChangeEvent(Object source, int id, boolean changeOn, String key, int position){
        super(source);

        m_Id = id;
        m_ChangeOn = changeOn;
        m_Key = key;
        m_Position = position;
    }

    public SliceChangeEvent(Object source, int id, String key, int position){
        super(source);

        m_Id = id;
        m_Key = key;
        m_Position = position;
    }

    public int getID(){
        return m_Id;
    }

    public boolean getChangeState(){
        return m_ChangeOn;
    }

    public String getKey(){
        return m_Key;
    }

    public int getPosition(){
        return m_Position;
    }
}
