/*
 * Holds the calibration entries for one sensor: its serial, a numeric type, and two lists of
 * CalibFileInfo, one for bad maps and one for flat fields. Each list keeps at most one entry per
 * binning and mode pair, because adding an entry removes any match before appending the new one at
 * the end. Lookups exist only for bad maps, and they return null or -1 when nothing matches.
 */
package dorvatec.calibration;

import java.util.LinkedList;
import java.util.ListIterator;

public class SensorMetadata {
	/**
	 * Record for one calibration file; binning and mode together identify it within a list.
	 */
	public static class CalibFileInfo {
		public int m_width = 0;
		public int m_height = 0;
		public String m_filename;
		public String m_filePath;
		public int m_mode = 0;
		public int m_binning = 0;
		
		@Override
		public String toString() {
			return "binning: " + m_binning + "filename: " + m_filename + ", width: " + m_width + ", height: " + m_height + ", mode: " + m_mode;
		}
	}
	
	/**
	 * Package-visible so the XML handler can set it directly; it is null for sensors created
	 * through addCalibInfo.
	 */
	String m_serial;
	int m_sensorType = 0;
	private LinkedList<CalibFileInfo> m_badMaps;
	private LinkedList<CalibFileInfo> m_flatFields;
	
	public SensorMetadata() {
		m_badMaps = new LinkedList<CalibFileInfo>();
		m_flatFields = new LinkedList<CalibFileInfo>();
	}

	/**
	 * Returns null when no bad map matches both binning and mode.
	 */
	public String getBadMapFileName(int binning, int mode) {
		String filename = null;
		CalibFileInfo info = getBadMapInfo(binning, mode);
		if(info != null) {
			filename = info.m_filename;
		}
		return filename;
	}

	/**
	 * Returns -1 when no bad map matches both binning and mode.
	 */
	public int getBadMapWidth(int binning, int mode) {
		CalibFileInfo info = getBadMapInfo(binning, mode);
		if(info != null) {
			return info.m_width;
		}
		return -1;
	}
	
	public int getBadMapHeight(int binning, int mode) {
		CalibFileInfo info = getBadMapInfo(binning, mode);
		if(info != null) {
			return info.m_height;
		}
		return -1;
	}
	
	private CalibFileInfo getBadMapInfo(int binning, int mode) {
		for(CalibFileInfo map : m_badMaps) {
			if(map.m_mode == mode && map.m_binning == binning) {
				return map;
			}
		}
		return null;
	}
	
	
	public void addBadMapInfo(CalibFileInfo info) {
		addInfo(info, m_badMaps);
	}
	
	public void addFlatInfo(CalibFileInfo info) {
		addInfo(info, m_flatFields);
	}
	
	/**
	 * Removes every entry with the same binning and mode before appending, so a replaced entry
	 * moves to the end. For example, the list (1,0),(2,0) plus a new (1,0) becomes (2,0),(1,0).
	 */
	private void addInfo(CalibFileInfo info, LinkedList<CalibFileInfo> listToAdd) {
		if(info == null) {
			return;
		}
		
		ListIterator<CalibFileInfo> itr = listToAdd.listIterator();
		while(itr.hasNext()) {
			CalibFileInfo oldInfo = itr.next();
			if(oldInfo.m_binning == info.m_binning && oldInfo.m_mode == info.m_mode) {
				itr.remove();
			}
		}
		listToAdd.add(info);
	}
	
	/**
	 * Returns the internal list itself, so callers share it with this object.
	 */
	public LinkedList<CalibFileInfo> getBadMapInfos() {
		return m_badMaps;
	}
	
	public LinkedList<CalibFileInfo> getFlatInfos() {
		return m_flatFields;
	}
	
	
	public int getSensorType() {
		return m_sensorType;
	}
	
	public String getSerial() {
		return m_serial;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("SENSOR " + m_serial + "\n");
		buf.append("SENSOR TYPE " + m_sensorType + "\n");
		for(CalibFileInfo bad : m_badMaps) {
			buf.append("BAD " + bad + "\n");
		}
		for(CalibFileInfo flat : m_flatFields) {
			buf.append("FLAT " + flat + "\n");
		}
		return buf.toString();
	}
}
