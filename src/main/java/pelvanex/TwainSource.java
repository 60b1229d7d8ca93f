/*
 * Maps a TWAIN scanner source, identified by its product, family and manufacturer names, to a
 * block of local settings keys. The settings area has nine slots, starting at 1000 and spaced 20
 * apart (1000 to 1160). A slot's base key stores the source's toString text, and the base plus a
 * KEY_ offset holds one per-source setting. The constructors and scans find or pick a slot, and
 * then getIntSetting and getStringSetting read base plus offset. Equality and hashing use only the
 * three names.
 */
package pelvanex;

import java.util.HashSet;

import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

public class TwainSource {

	/**
	 * These are offsets added to a slot base, not absolute keys; for slot 1040,
	 * KEY_TWAIN_SOURCE_MANUFACTURER reads key 1052. Every offset stays below SETTINGS_KEY_RANGE,
	 * so slots never overlap.
	 */
	public static final int KEY_TWAIN_AUTO_IMPORT = 1;
	public static final int KEY_TWAIN_AUTO_IMPORT_DIR = 2;
	public static final int KEY_TWAIN_AUTO_IMPORT_ERROR_DIR = 3;
	public static final int KEY_TWAIN_WAIT_FOR_CLOSE = 4;
	public static final int KEY_TWAIN_PREFER_MEMXFER = 5;
	public static final int KEY_TWAIN_SHOW_LAUNCH_DIALOG = 6;
	public static final int KEY_TWAIN_SHOW_IMPORT_DIALOG = 7;
	public static final int KEY_TWAIN_DEFAULT_TYPE = 8;
	public static final int KEY_TWAIN_DEFAULT_ORIENTATION = 9;
	public static final int KEY_TWAIN_SOURCE_PRODUCT = 10;
	public static final int KEY_TWAIN_SOURCE_FAMILY = 11;
	public static final int KEY_TWAIN_SOURCE_MANUFACTURER = 12;
	public static final int KEY_TWAIN_SHOW_QUICK_LAUNCH_BUTTON = 13;
	public static final int KEY_TWAIN_QUICK_LAUNCH_TEXT = 14;
	public static final int KEY_TWAIN_QUICK_LAUNCH_TOOLTIP = 15;
	public static final int KEY_TWAIN_QUICK_LAUNCH_ICON = 16;
	public static final int KEY_TWAIN_QUICK_LAUNCH_ICON_S = 17;
	public static final int KEY_TWAIN_QUICK_LAUNCH_ICON_H = 18;
	
	/**
	 * Spacing between slot base keys; every scan steps by this from 1000 while the key is below
	 * 1180.
	 */
	public static final int SETTINGS_KEY_RANGE = 20;

	private String m_ProductName;
	private String m_ProductFamily;
	private String m_Manufacturer;
	/**
	 * Base key of this source's slot, or null when no slot holds this source's toString text, in
	 * which case the settings getters return their defaults.
	 */
	private Integer m_SourceIdKey;

	
	
	public TwainSource(String manufacturer, String productFamily, String productName) {
		
		m_Manufacturer = manufacturer;
		m_ProductFamily = productFamily;
		m_ProductName = productName;
		// The lookup matches on toString, so the three names must be assigned before this call.
		m_SourceIdKey = getExistingSourceIdKey();
	}
	
	/**
	 * Used when the slot is already known, as when rebuilding sources from settings; no lookup is
	 * done.
	 */
	public TwainSource(String manufacturer, String productFamily, String productName, int key) {
		
		m_Manufacturer = manufacturer;
		m_ProductFamily = productFamily;
		m_ProductName = productName;
		m_SourceIdKey = key;
		
	}
	
	/**
	 * Builds one source per slot whose base key has a string value. The names are read from the
	 * slot's offset keys with "" as the default. Since equality ignores the key, two slots with
	 * equal names add only one entry to the set.
	 */
	public static HashSet<TwainSource> getTwainSourcesFromDb() {
		
		HashSet<TwainSource> sources = new HashSet<TwainSource>();
		
		int key = 1000; 
		while(key < 1180) {
			LocalSetting ls;
			ls = CLocalSettings.getSetting(key);
			if(ls == null || ls.getStringValue() == null) {
				key += SETTINGS_KEY_RANGE;
				continue;
			}
			String manufacturer;
			String productFamily;
			String productName;
			manufacturer = CLocalSettings.getStringVal(key+KEY_TWAIN_SOURCE_MANUFACTURER, "");
			productFamily = CLocalSettings.getStringVal(key+KEY_TWAIN_SOURCE_FAMILY, "");
			productName = CLocalSettings.getStringVal(key+KEY_TWAIN_SOURCE_PRODUCT, "");
			if(manufacturer != null && productFamily != null && productName != null) {
				TwainSource ts = new TwainSource(manufacturer, productFamily, productName, key);
				sources.add(ts);
			}
			key += SETTINGS_KEY_RANGE;
		}
		
		return sources;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		TwainSource other = (TwainSource)obj;
		// Compares the three names null-safely; m_SourceIdKey is not compared, so sources with
		// different or missing keys can be equal.
		if(m_Manufacturer == null) {
			if(other.m_Manufacturer != null) {
				return false;
			}
		}
		else if(!m_Manufacturer.equals(other.m_Manufacturer)) {
			return false;
		}
		if(m_ProductFamily == null) {
			if(other.m_ProductFamily != null) {
				return false;
			}
		}
		else if(!m_ProductFamily.equals(other.m_ProductFamily)) {
			return false;
		}
		if(m_ProductName == null) {
			if(other.m_ProductName != null) {
				return false;
			}
		}
		else if(!m_ProductName.equals(other.m_ProductName)) {
			return false;
		}
		return true;
	}

	/**
	 * Generates a new key unused in local settings for the current TwainSource.
	 * Returns null if there are no free keys left in local settings.
	 */
	private Integer generateSourceIdKey() {
		
		// This is overwritten by every empty slot seen, so it ends as the highest empty slot below
		// 1180; for example, it is 1040 if 1000 and 1040 are empty.
		Integer firstFreeKey = null;
		
		int key = 1000; 
		while(key < 1180) {
			LocalSetting ls;
			ls = CLocalSettings.getSetting(key);
			if(ls == null || ls.getStringValue() == null) {
				firstFreeKey = key;
				// read complete range to see, if this source exists!
				key += SETTINGS_KEY_RANGE;
				continue;
			}
			
			// A slot whose base string equals toString wins over any empty slot, even one found
			// earlier in the scan.
			if(ls.getStringValue().equals(toString())) {
				return key;
			}
			key += SETTINGS_KEY_RANGE;
		}
		
		return firstFreeKey;
	}

	private Integer getExistingSourceIdKey() {
		
		int key = 1000; 
		while(key < 1180) {
			LocalSetting ls;
			ls = CLocalSettings.getSetting(key);
			// This needs an exact string match with toString, so any difference in case or spacing
			// in a stored name gives no match.
			if(ls != null && ls.getStringValue() != null && ls.getStringValue().equals(toString()) ) {
				return key;
			}
			key += SETTINGS_KEY_RANGE;
		}
		
		return null;
	}

	public Integer getIntSetting(int key, int defaultValue) {
		
		// Uses the field as it is rather than getSourceIdKey, so reading a setting never assigns a
		// slot.
		if(m_SourceIdKey == null) {
			return defaultValue;
		}
		else {
			// The setting key is the slot base plus the offset; base 1020 with
			// KEY_TWAIN_DEFAULT_TYPE (8) reads key 1028.
			return CLocalSettings.getIntVal(key+m_SourceIdKey, defaultValue);
		}
	}

	public String getManufacturer() {
		return m_Manufacturer;
	}

	public String getProductFamily() {
		return m_ProductFamily;
	}

	public String getProductName() {
		return m_ProductName;
	}

	public Integer getSourceIdKey() {
		
		// Assigns a slot lazily on the first call, reusing a matching slot or taking an empty one.
		// It stays null when every slot holds another source, and the lookup is retried on the
		// next call.
		if(m_SourceIdKey == null) {
			m_SourceIdKey = generateSourceIdKey();
		}
		
		return m_SourceIdKey;
	}
	
	public String getStringSetting(int key, String defaultValue) {
		
		if(m_SourceIdKey == null) {
			return defaultValue;
		}
		else {
			return CLocalSettings.getStringVal(key+m_SourceIdKey, defaultValue);
		}
	}

	/**
	 * Built from the same three names as equals, so changing a name through a setter after adding
	 * the source to a HashSet changes its hash, and the entry is no longer found.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_Manufacturer == null) ? 0 : m_Manufacturer.hashCode());
		result = prime * result + ((m_ProductFamily == null) ? 0 : m_ProductFamily.hashCode());
		result = prime * result + ((m_ProductName == null) ? 0 : m_ProductName.hashCode());
		return result;
	}
	
	public void setManufacturer(String manufacturer) {
		m_Manufacturer = manufacturer;
	}

	public void setProductFamily(String productFamily) {
		m_ProductFamily = productFamily;
	}

	public void setProductName(String productName) {
		m_ProductName = productName;
	}

	/**
	 * Produces "product, family, manufacturer", and a null field appears as the text null. Slot
	 * base keys are matched against this exact text.
	 */
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append(m_ProductName);
		sb.append(", ");
		sb.append(m_ProductFamily);
		sb.append(", ");
		sb.append(m_Manufacturer);
		return sb.toString();
	}
	
	
}
