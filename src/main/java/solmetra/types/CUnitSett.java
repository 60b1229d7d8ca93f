/*
 * Wraps a UnitSett record with a list of typed UnitSettAttr attributes, and stores owner, global
 * flag, display name, reference setting and a binary payload as those attributes. The owner,
 * global, display-name and reference setters do not edit an attribute in place: they give the
 * current active one status 5 and append a new one. The data setter gives old chunks status 2
 * instead. Getters read only attributes with status 1. Binary data becomes semicolon-separated
 * decimal text, is split into indexed AT_DATA chunks of at most 1999 characters, and is rejoined
 * in index order by getData.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import garrerex.Unit;

import ralradex.tools.RxTimeTools;

import solmetra.typesg.UnitSett;
import solmetra.typesg.UnitSettAttr;

public class CUnitSett implements Serializable {
    /**
     * Codes stored in an attribute's type field; AT_DATA chunks also keep their position in the
     * int value, and the other codes keep their value there or in the string value.
     */
    public static final int AT_DATA = 1;
    public static final int AT_REFERENCE_SETT_ID = 2;    
    public static final int AT_OWNER_PERSON_ID = 10;    
    public static final int AT_IS_GLOBAL = 11;    
    public static final int AT_SETT_DISPLAY_NAME = 20;
    
    UnitSett m_settings;
    LinkedList<UnitSettAttr> m_attrs;
    /**
     * Passed by reference in the copy constructor and in copy(), so both objects share the same
     * array.
     */
    byte[] settingsFile = null;
    /**
     * Transient, so it is not serialized and reads false after deserialization; neither copy path
     * carries it over.
     */
    transient boolean m_isDefaultSettingForCurUser;

    public CUnitSett(UnitSett sett) {
        m_settings = sett;
    }
    
    public CUnitSett(UnitSett sett, LinkedList<UnitSettAttr> attrs) {
        m_settings = sett;
        m_attrs = attrs;
    }
    
    /**
     * Shallow copy: it shares the UnitSett and every attribute object, but builds its own list, so
     * adding to or removing from one list leaves the other unchanged.
     */
    public CUnitSett(CUnitSett csett) {
        m_settings = csett.getUnitSettings();
        LinkedList<UnitSettAttr> attrs = csett.getAttrs();
        if (attrs != null)
            m_attrs = new LinkedList<UnitSettAttr>(attrs);
        settingsFile = csett.getSettingsFile();
    }
    
    /**
     * Deep copy through the UnitSett and UnitSettAttr copy constructors, so attribute edits do not
     * reach the source; the settings file array is still shared.
     */
    public CUnitSett copy() {
        UnitSett settings = new UnitSett(m_settings);
        LinkedList<UnitSettAttr> attrs = null;
        if (m_attrs != null) {
            attrs = new LinkedList<UnitSettAttr>();
            for (UnitSettAttr copyThis : m_attrs) {
                attrs.add(new UnitSettAttr(copyThis));
            }
        }
        CUnitSett newSettings = new CUnitSett(settings, attrs);
        newSettings.setSettingsFile(settingsFile);
        return newSettings;
    }

    public LinkedList<UnitSettAttr> getAttrs() {
        return m_attrs;
    }

    public void setAttrs(LinkedList<UnitSettAttr> attrs) {
        m_attrs = attrs;
    }        
    
    public void addAttr(UnitSettAttr attr) {
        if (m_attrs == null) {
            m_attrs = new LinkedList<UnitSettAttr>();
        }
        m_attrs.add(attr);
    }
    
    public UnitSett getUnitSettings() {
        return m_settings;
    }        
    
    public int getSettingsType() {
        return m_settings.getSettingType();
    }

    public void setSettingsType(int type) {
        m_settings.setSettingType(type);
    }
        
    public Unit.UnitTypes getUnitType() {
        return m_settings.getUnitType();
    }

    public int getSettingId() {
        return m_settings.getSettingID();
    }

    public void setUnitType(Unit.UnitTypes type) {
        m_settings.setUnitType(type);
    }
    
    /**
     * Records the user as the updater as well as replacing the owner attribute.
     */
    public void setOwner(int userId) {
        m_settings.setUpdatedBy(userId);         
        inactivateAttr(AT_OWNER_PERSON_ID);
        addAttr(newAttr(AT_OWNER_PERSON_ID, userId));
    }
    
    /**
     * Returns -1 when there is no active owner attribute.
     */
    public int getOwner() {
        int ownerId = -1;
        UnitSettAttr attr = getAttr(AT_OWNER_PERSON_ID);
        if (attr != null) {
            ownerId = attr.getIntValue();
        }
        return ownerId;
    }
    
    public void setGlobal(boolean global) {
        int glob = (global ? 1 : 0);
        inactivateAttr(AT_IS_GLOBAL);
        addAttr(newAttr(AT_IS_GLOBAL, glob));
    }
    
    /**
     * Any positive stored value counts as global; a missing attribute means false.
     */
    public boolean isGlobal() {
        int global = 0;
        UnitSettAttr attr = getAttr(AT_IS_GLOBAL);
        if (attr != null) {
            global = attr.getIntValue();
        }
        return (global > 0);
    }
    
    /**
     * Merges the separate integer date and time fields into one long and formats it with a space
     * between the parts.
     */
    public String getUpdatedDateTime() {
        int date = m_settings.getUpdatedDate();
        int time = m_settings.getUpdatedTime();
        long dateTime = RxTimeTools.dateTimeToLong(date, time);
        return RxTimeTools.formatDateTime(dateTime, " ");
    }
    
    public String getFirmwareVer() {
        return m_settings.getFirmwareVer();
    }

    public void setFirmwareVer(String ver) {
        m_settings.setFirmwareVer(ver);
    }
    
    /**
     * Returns an empty string, never null, when the attribute or its text is missing.
     */
    public String getDisplayName() {
        String name = "";
        UnitSettAttr nameAttr = getAttr(AT_SETT_DISPLAY_NAME);
        if (nameAttr != null && nameAttr.getStringValue() != null) {
            name = nameAttr.getStringValue();
        }
        return name;
    }
    
    public void setDisplayName(String name) {
        inactivateAttr(AT_SETT_DISPLAY_NAME);
        addAttr(newAttr(AT_SETT_DISPLAY_NAME, name));
    }
    
    public void setReferenceSetting(int refId) {
        inactivateAttr(AT_REFERENCE_SETT_ID);
        addAttr(newAttr(AT_REFERENCE_SETT_ID, refId));
    }
    
    public int getReferenceId() {
        return getAttrIntVal(AT_REFERENCE_SETT_ID);
    }
        
    /**
     * Joins the text of the active data chunks in ascending index order, then parses the result.
     * For example, chunks "1;-2;" and "3;" give "1;-2;3;" and then {1,-2,3}. Returns null when
     * there is no attribute list or no active chunk.
     */
    public byte[] getData() {
        if (m_attrs == null) {
            return null;
        }
        
        String data = null;
        LinkedList<UnitSettAttr> dataAttrs = getDataAttributes();
        if (dataAttrs != null && dataAttrs.size() > 0) {
            data = "";
            for (UnitSettAttr attr : dataAttrs) {
                String attrData = attr.getStringValue();
                if (attrData != null) {
                    data += attrData;
                }
            }
        }
        if (data != null) {
            return stringToByteArray(data);
        }
        else return null;
    }    
    
    /**
     * A null argument leaves everything as it was. Earlier active chunks stay in the list but get
     * status 2, so getDataAttributes skips them and getData sees only the new payload.
     */
    public void setData(byte[] data) {
        if (data == null) {
            return;
        }
        
        if (m_attrs == null) {
            m_attrs = new LinkedList<UnitSettAttr>();
        }
        else {            
            LinkedList<UnitSettAttr> dataAttrs = getDataAttributes();
            if (dataAttrs != null && dataAttrs.size() > 0) {
                for (UnitSettAttr oldAttr : dataAttrs) {
                    oldAttr.setStatus(2);
                }
            }
        }
        
        String strData = byteArrayToString(data);
        
        // Upper limit on the characters in one chunk's string value.
        final int MAX_STR_LENGTH = 1999;
        
        if (strData.length() > MAX_STR_LENGTH) {
            // Data has to be separated to multiple attributes
            double div = (double) strData.length() / MAX_STR_LENGTH;
            // For example, 4500 characters gives 4500/1999 = 2.25, rounded up to 3 chunks covering
            // [0,1999), [1999,3998) and [3998,4500). A cut may fall inside a number, which is
            // harmless because getData joins the chunks before splitting on ';'.
            int attrCount = (int) Math.ceil(div);

            for (int i = 0; i < attrCount; i++) {
                // Clamps the last chunk's end to the string length, since it is usually shorter
                // than the limit.
                int endIndex = (i+1)*MAX_STR_LENGTH;
                if (endIndex > strData.length()) {
                    endIndex = strData.length();
                }
                String partData = strData.substring(i * MAX_STR_LENGTH, endIndex);
                UnitSettAttr attr = newDataAttr(i, partData);
                m_attrs.add(attr);
            }
        }
        else {                
            // Data fits in one attribute
            m_attrs.add(newDataAttr(0, strData));
        }
    }
    
    public byte[] getSettingsFile() {
        return settingsFile;
    }

    public void setSettingsFile(byte[] settingsFile) {
        this.settingsFile = settingsFile;
    }
    
    /**
     * The chunk index goes in the int value, and the record's setting ID is copied so that the
     * chunk is linked to it.
     */
    private UnitSettAttr newDataAttr(int index, String strData) {
        UnitSettAttr dataAttr = new UnitSettAttr();
        dataAttr.setAttrType(AT_DATA);
        dataAttr.setIntValue(index);
        dataAttr.setStringValue(strData);
        dataAttr.setSettingID(m_settings.getSettingID());
        return dataAttr;
    }
        
    /**
     * Only the first active attribute of the type, the one getAttr finds, is given status 5.
     */
    private void inactivateAttr(int type) {
        UnitSettAttr attr = getAttr(type);
        if (attr != null) {
            attr.setStatus(5);
        }
    }
    
    /**
     * Unlike newDataAttr, this does not assign a setting ID.
     */
    private UnitSettAttr newAttr(int key, String value) {
        UnitSettAttr attr = new UnitSettAttr();
        attr.setAttrType(key);
        attr.setStringValue(value);
        return attr;
    }
    
    private UnitSettAttr newAttr(int key, int value) {
        UnitSettAttr attr = new UnitSettAttr();
        attr.setAttrType(key);
        attr.setIntValue(value);
        return attr;
    }
        
    /**
     * Returns a new list holding only active AT_DATA attributes, sorted by index; it returns null
     * only when there is no attribute list at all.
     */
    private LinkedList<UnitSettAttr> getDataAttributes() {
        if (m_attrs == null) {
            return null;
        }
        
        LinkedList<UnitSettAttr> dataAttrs = new LinkedList<UnitSettAttr>();
        for(UnitSettAttr attr : m_attrs) {
            // Find all attributes that are data and are active
            if (attr.getAttrType() == AT_DATA && attr.getStatus() == 1) {
                dataAttrs.add(attr);
            }        
        }
        
        // Sort by index value. Greater value means later in array
        Collections.sort(dataAttrs, new Comparator<UnitSettAttr>() {
            public int compare(UnitSettAttr attr1, UnitSettAttr attr2) {
                       // Orders chunks by ascending index, so chunk 0 comes first.
                       return attr1.getIntValue() - attr2.getIntValue();
             }});
        
        return dataAttrs;
    }
    
    /**
     * Scans in list order and returns the first match with status 1, skipping inactivated entries.
     */
    public UnitSettAttr getAttr(int type) {
        if (m_attrs != null) {
            for (UnitSettAttr attr : m_attrs) {
                if (attr.getAttrType() == type &&
                  attr.getStatus() == 1) {
                    return attr;
                }
            }
        }
        return null;
    }

    /**
     * Matches by attribute ID whatever the status, so it can return inactivated attributes too.
     */
    public UnitSettAttr getAttrById(int id) {
        if (m_attrs != null) {
            for (UnitSettAttr attr : m_attrs) {
                if (attr.getAttrID() == id) {
                    return attr;
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 when no active attribute exists, so a stored -1 looks the same as an absent
     * attribute.
     */
    public int getAttrIntVal(int attrType) {
        UnitSettAttr attr = getAttr(attrType);
        int val = -1;
        if (attr != null) {
            val = attr.getIntValue();
        }
        return val;
    }
    
    public String getAttrStringVal(int attrType) {
        UnitSettAttr attr = getAttr(attrType);
        String val = null;
        if (attr != null) {
            val = attr.getStringValue();
        }
        return val;
    }

    /**
     * Writes each byte as a signed decimal followed by ';', so {5,-1} becomes "5;-1;".
     */
    private static String byteArrayToString(byte[] data) {
        String strData = "";
        if (data != null) {
            for (int i=0; i<data.length;i++) {
                Byte b = data[i];
                strData += Byte.toString(b) + ";";
            }
        }
        return strData;
    }
    
    private static byte[] stringToByteArray(String strData) {
        if (strData == null) {
            return null;
        }
        // String.split drops trailing empty strings, so the final ';' adds no element: "5;-1;"
        // gives ["5","-1"].
        String[] strDataArray = strData.split(";");
        int dataSize = strDataArray.length;
        byte[] data = new byte[dataSize];

        for (int i=0; i<dataSize;i++) {
            String value = strDataArray[i];
            data[i] = Byte.parseByte(value);        
        }
        return data;
    }     
        
    /**
     * Kept only on this instance; it is not stored in any attribute.
     */
    public void setAsDefaultSettingForCurUser(boolean isDefault) {
        m_isDefaultSettingForCurUser = isDefault;
    }

    public boolean isDefaultSettingForCurUser() {
        return m_isDefaultSettingForCurUser;
    }
}
