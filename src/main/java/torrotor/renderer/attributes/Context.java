package torrotor.renderer.attributes;

import java.util.HashMap;

/**
 * The rendering state shared by the cube renderer and its volume: the named attributes, the grey
 * and colour lookup tables and the crop box of the volume in source voxels.
 */
public class Context {

    private final HashMap<String, Attr> m_Attrs = new HashMap<String, Attr>();
    private int[] m_LookupTable;
    private int[] m_ColorLookupTable;
    /**
     * All -1 means no crop.
     */
    private final int[] m_Crop = { -1, -1, -1, -1, -1, -1 };
    // Set when a lookup table is replaced, so the volume rebuilds its textures for it.
    public boolean m_LookupUpdated = false;
    // High quality: the volume is drawn with one 3D texture instead of 2D slice textures.
    public boolean m_HQ = false;

    public void addAttr(Attr attr) {
        // An attribute with a name already present replaces the earlier one.
        m_Attrs.put(attr.getName(), attr);
    }

    /** The attribute of that name; null when none was added under it. */
    public Attr getAttr(String name) {
        return m_Attrs.get(name);
    }

    /** Called when a new volume is set: its crop box no longer applies and its tables are current. */
    public void initialize() {
        setCrop(-1, -1, -1, -1, -1, -1);
        m_LookupUpdated = false;
    }

    public int[] getLookupTable() {
        return m_LookupTable;
    }

    public void setLookupTable(int[] lookupTable) {
        m_LookupTable = lookupTable;
        // Set on every replacement, even with the same table; initialize() clears it.
        m_LookupUpdated = true;
    }

    /** A 12-bit grey table (values 0..4095) is kept as ints of the volume's 8-bit texture range. */
    public void setLookupTable(short[] lookupTable) {
        // & 0xFFFF reads each entry as unsigned before the shift; e.g. 4095 gives 255 and 2000
        // gives 125.
        int[] table = new int[lookupTable.length];
        for (int i = 0; i < table.length; i++) {
            table[i] = (lookupTable[i] & 0xFFFF) >> 4;
        }
        m_LookupTable = table;
        m_LookupUpdated = true;
    }

    public int[] getColorLookupTable() {
        return m_ColorLookupTable;
    }

    public void setColorLookupTable(int[] colorLookupTable) {
        m_ColorLookupTable = colorLookupTable;
        m_LookupUpdated = true;
    }

    /** Whether pseudo colours are on (the "Pseudo" toggle). */
    public boolean getFalseColor() {
        Attr pseudo = getAttr("Pseudo");
        // False when no "Pseudo" attribute exists or it is not a toggle.
        return pseudo instanceof ToggleAttr && ((ToggleAttr) pseudo).getValue();
    }

    /** minX, maxX, minY, maxY, minZ, maxZ; a negative first value means no crop. */
    public int[] getCrop() {
        // A copy, so callers change the crop only through setCrop.
        return m_Crop.clone();
    }

    public void setCrop(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        m_Crop[0] = minX;
        m_Crop[1] = maxX;
        m_Crop[2] = minY;
        m_Crop[3] = maxY;
        m_Crop[4] = minZ;
        m_Crop[5] = maxZ;
    }
}
