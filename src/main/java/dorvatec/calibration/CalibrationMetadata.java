/*
 * Keeps the calibration file entries for every sensor in a map keyed by serial. It loads them from
 * XML with a SAX handler and writes them back as hand-built XML text. read() replaces the map and
 * remembers the path. The handler walks sensor, header and bin_N elements in document order and
 * tracks the current sensor and section in its own fields. addBadMap, addFlatField and
 * setSensorType change the map and then rewrite the whole file through write(), so read() has to
 * run first: before it the map is null, and adding throws an exception that addCalibInfo catches
 * and prints.
 */
package dorvatec.calibration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import dorvatec.calibration.SensorMetadata.CalibFileInfo;

/**
 * man liest und schreibt die xml datei, in der sensordaten stehen, die für 
 * bad-maps und flatfield-maps, die in verschiedenen kameramoden und 
 * verschiedenen binnings sein können!
 * 
 * wichtig: es werden ALLE kameras in einer datei verwaltet!
 */
public class CalibrationMetadata {
	/**
	 * Name of the calibration file when a caller has no other; read() and write() take any path,
	 * and write() reuses the path last given to read(), unless that file failed to parse.
	 */
	public static final String DEFAULT_METADATA_FILENAME = "calibration.xml";

	//hashmap[sensorserial] => INFO: fileentry pro modus und binning
	HashMap<String, SensorMetadata> m_infoPerSerial;
	
	/**
	 * Set only by read(), which clears it again when the file fails to parse. write() without
	 * arguments writes to this path, so adding entries or setting a sensor type before read(), or
	 * after a failed parse, has no target file.
	 */
	String m_xmlFileName = null;
	/**
	 * Value of the root element's version attribute from the last read; it stays null until then
	 * or when the attribute is absent. write() emits XML_VERSION, not this value.
	 */
	String m_version = null;

	
	/**
	 * Handles only start-element events, so nesting is inferred from order. A sensor element sets
	 * the current sensor, a header element sets the current section, and each later bin element is
	 * filed under both until another element replaces them. End tags are ignored, so the state
	 * carries over past closing tags.
	 */
	class SensorXmlHandler extends DefaultHandler {
		/**
		 * Sensor that the following header and bin elements belong to; while it is null, those
		 * tags are rejected as malformed.
		 */
		SensorMetadata m_curSensorInfo;
		/**
		 * Last header tag seen; parseDataTag rejects data tags while it is empty. A new sensor
		 * element does not reset it, so the previous section carries over.
		 */
		String m_curHeaderTag = "";
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			boolean tagHandled = false;
			if(qName.equals(TAG_ROOT)) {
				m_version = atts.getValue(TAG_VERSION);
				tagHandled = true;
			}
			else if(qName.equals(TAG_SENSOR_INFO)) {
				//add sensorinfo
				String serial = atts.getValue(TAG_SERIAL);
				// A sensor without a serial is skipped entirely and the previous sensor stays
				// current, so its following bin entries go to that earlier sensor.
				if(serial == null) return; //error
				
				m_curSensorInfo = new SensorMetadata();
				m_curSensorInfo.m_serial = serial;
				String strType = atts.getValue(TAG_SENSOR_TYPE);
				if(strType != null) {
					try{
						// A type that is not a number is reported and left at the default of 0.
						m_curSensorInfo.m_sensorType = Integer.parseInt(strType);
					}catch(NumberFormatException ne) {
						System.out.println("CalibrationMetadata: Internal error: sensor type not integer");
					}
				}
				
				// A repeated serial replaces the earlier map entry, so only the last sensor
				// element with that serial survives.
				m_infoPerSerial.put(m_curSensorInfo.m_serial, m_curSensorInfo);
				
				tagHandled = true;
			}
			// Tags not matched above are tried first as section headers, then as bin data.
			if( ! tagHandled) {
				tagHandled = parseHeaderTag(qName); //header tags like <badmaps> or <flatfields>
			}
			if( ! tagHandled) {
				tagHandled = parseDataTag(qName, atts);
			}

			
		}

		/**
		 * Returns true only for the three section tags, and it switches the current section as a
		 * side effect.
		 */
		private boolean parseHeaderTag(String qName) {
			if(m_curSensorInfo == null) {
				System.out.println("malformed xml, no serial tag!");
				return false;
			}
			
			boolean tagHandled = false;
			if(qName.equals(TAG_BAD_MAPS)) {
				m_curHeaderTag = TAG_BAD_MAPS;
				tagHandled = true;
			}
			else if(qName.equals(TAG_FLAT_FIELDS)) {
				m_curHeaderTag = TAG_FLAT_FIELDS;
				tagHandled = true;
			}
			else if(qName.equals(TAG_NON_LINEAR)) {
				m_curHeaderTag = TAG_NON_LINEAR;
				tagHandled = true;
			}
			return tagHandled;
		}

		/**
		 * Handles elements named bin_N, where the text after the first underscore becomes the
		 * binning: bin_2 gives 2. Other names return false. A suffix that is not a number throws,
		 * and the exception is caught and printed.
		 */
		private boolean parseDataTag(String qName, Attributes atts) {
			if(m_curSensorInfo == null || m_curHeaderTag.length() == 0) {
				System.out.println("malformed xml");
				return false;
			}
			
			boolean tagHandled = false;
			
			if(qName.startsWith(TAG_BIN_PREFIX)) {
				try{
					int index = qName.indexOf("_");
					if(qName.length() > index) {
						String strBin = qName.substring(index + 1).trim();
						int binning = Integer.parseInt(strBin);
					
						CalibFileInfo curInfo = parseDataFromAttrs(atts);
						if(curInfo != null) {
							curInfo.m_binning = binning;
							// Entries under nonlinear are parsed and count as handled, but they
							// are stored in neither list.
							if(m_curHeaderTag.equals(TAG_BAD_MAPS)) {
								// addBadMapInfo drops any earlier entry with the same binning and
								// mode, so the later line in the file wins.
								m_curSensorInfo.addBadMapInfo(curInfo);
							}
							else if(m_curHeaderTag.equals(TAG_FLAT_FIELDS)) {
								m_curSensorInfo.addFlatInfo(curInfo);
							}
							tagHandled = true;
						}
					}
				}catch(Exception e) {
					System.out.println("failed to parse tag " + qName);
				}
			}
			return tagHandled;
		}

		/**
		 * Width and height are required: if either is missing or not a number, null is returned
		 * and the element is skipped. A mode that is not a number is reported, but the entry is
		 * still returned with mode 0, because info is assigned before that parse.
		 */
		private CalibFileInfo parseDataFromAttrs(Attributes atts) {
			CalibFileInfo info = null;
			 
			try {
				String filename = atts.getValue(TAG_VAL_FILENAME);
				String path = atts.getValue(TAG_VAL_FILEPATH);
				String strwidth = atts.getValue(TAG_VAL_WIDTH);
				String strheight = atts.getValue(TAG_VAL_HEIGHT);
				String strMode = atts.getValue(TAG_VAL_MODE);
				
				int width = Integer.parseInt(strwidth);
				int height = Integer.parseInt(strheight);
				info = new CalibFileInfo();
				info.m_filename = filename;
				info.m_filePath = path;
				info.m_height = height;
				info.m_width = width;
				if(strMode != null && strMode.length() > 0) {
					info.m_mode = Integer.parseInt(strMode);
				}
			}
			catch(Exception e) {
				System.out.println("failed to parse data from attrs, cur header-tag: " + m_curHeaderTag);
			}
			return info;
		}
		
	}
	
	public CalibrationMetadata() {
	}
	
	/**
	 * Each call discards the previous map, so a read replaces the data rather than merging it. On
	 * an I/O error such as a missing file, the path is kept and the map stays empty or partial, so
	 * the next write recreates that file from what was loaded.
	 */
	public void read(String filename) {
		m_xmlFileName = filename;
		m_infoPerSerial = new HashMap<String, SensorMetadata>();
		try {
			File file = new File(filename);
		    FileInputStream inputStream = new FileInputStream(file);
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    // keine externen entities oder dtds nachladen
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    SAXParser parser = factory.newSAXParser();
		    XMLReader reader = parser.getXMLReader();
		    reader.setContentHandler(new SensorXmlHandler());
		    // InputStreamReader without a charset decodes with the platform default encoding, not
		    // the encoding named in the XML declaration.
		    InputSource source = new InputSource(new BufferedReader(new InputStreamReader(inputStream)));
		    reader.parse(source);
		}
		catch(Exception e) {
			if(e instanceof SAXParseException) {
				// keep the malformed file; a later write() must not replace it with the partial map
				m_xmlFileName = null;
			}
			e.printStackTrace();
		}
	}
	

	private static final String TAG_ROOT = "allsensors";
	private static final String TAG_VERSION = "xml-version";
	private static final String TAG_SENSOR_INFO = "sensor";
	private static final String TAG_SERIAL = "serial";
	private static final String TAG_SENSOR_TYPE = "sensortype";
	private static final String TAG_BAD_MAPS = "badmaps";
	private static final String TAG_FLAT_FIELDS = "flatfields";
	private static final String TAG_NON_LINEAR = "nonlinear";
	private static final String TAG_BIN_PREFIX = "bin_"; 
	private static final String TAG_VAL_FILEPATH = "filepath";
	private static final String TAG_VAL_FILENAME = "filename";
	private static final String TAG_VAL_WIDTH = "width";
	private static final String TAG_VAL_HEIGHT = "height";
	private static final String TAG_VAL_MODE = "mode";
	
	/**
	 * Internal selectors for addCalibInfo; their values never reach the file.
	 */
	private static final int BAD_MAP = 1;
	private static final int FLAT_FIELD = 2;

	private static final String XML_VERSION = "1.0";
	
	/**
	 * fügt eine bad-map hinzu und schreibt die datei neu. ein vorhandener eintrag
	 * mit gleichem binning und modus wird ersetzt.
	 */
	public void addBadMap(String sensorSerial, int binning, String filename, int width, int height, int mode, String path) {
		addCalibInfo(BAD_MAP, sensorSerial, binning, filename, width, height, mode, path);
	}

	/**
	 * Same as addBadMap but for the flat-field list; it also rewrites the file.
	 */
	public void addFlatField(String sensorSerial, int binning, String filename, int width, int height, int mode, String path) {
		addCalibInfo(FLAT_FIELD, sensorSerial, binning, filename, width, height, mode, path);
	}
	
	/**
	 * Creates the sensor entry on first use, but that new SensorMetadata gets no m_serial; it is
	 * still keyed and written under the given serial. Every call rewrites the whole file.
	 */
	private void addCalibInfo(int type, String sensorSerial, int binning, String filename, int width, int height, int mode, String path) {
		try{
			SensorMetadata metadata = m_infoPerSerial.get(sensorSerial);
			if(metadata == null) {
				metadata = new SensorMetadata();
				m_infoPerSerial.put(sensorSerial, metadata);
			}
			
			CalibFileInfo info = new CalibFileInfo();
			info.m_filename = filename;
			info.m_filePath =  path;
			info.m_width = width;
			info.m_height = height;
			info.m_mode = mode;
			info.m_binning = binning;
			if(type == BAD_MAP) {
				metadata.addBadMapInfo(info);
			}
			else if(type == FLAT_FIELD) {
				metadata.addFlatInfo(info);
			}
			
			write();
		}catch(Exception e) {
			System.out.println("Failed to add info to calibration metadata! calib data type = " + type);
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Only changes a sensor that already exists; an unknown serial is ignored and nothing is
	 * written.
	 */
	public void setSensorType(String sensor, int type) {
		SensorMetadata data = getMetadataForSensor(sensor);
		if(data != null) {
			data.m_sensorType = type;
			write();
		}
	}
	
	/**
	 * Sorts serials as strings, so "10" comes before "9". Returns null if read() has not run.
	 */
	public LinkedList<String> getAllSensors() {
		LinkedList<String> list = null;
		if(m_infoPerSerial != null) {
			Set<String> set = m_infoPerSerial.keySet();
			list = new LinkedList<String>(set);
			Collections.sort(list);
		}
		return list;
	}
	

	/**
	 * Returns the live object, so changes made to it appear in the next write but are not saved
	 * until something calls write().
	 */
	public SensorMetadata getMetadataForSensor(String serial) {
		if(m_infoPerSerial != null && serial != null) {
			return m_infoPerSerial.get(serial);
		}
		return null;
	}

	/**
	 * A null tag or value returns the line unchanged, which omits the attribute.
	 */
	private String addAttributeToLine(String line, String attrTag, String attrValue) {
		String newLine = line;
		if(attrTag != null && attrValue != null) {
			// sonderzeichen im attributwert maskieren
			String escapedValue = attrValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			newLine = line + " " + attrTag + "=" + "\"" + escapedValue + "\"";
		}
		return newLine;
	}

	/**
	 * Filename and path are written only when set. Width, height and mode are ints and are always
	 * written, so a read-back entry always has a mode.
	 */
	private String addCalibFileInfoToLine(String line, CalibFileInfo cInfo) {
		String newLine = line;
		if(cInfo != null) {
			
			if(cInfo.m_filename != null) {
				newLine = addAttributeToLine(newLine, TAG_VAL_FILENAME, cInfo.m_filename);
			}
			if(cInfo.m_filePath != null) {
				newLine = addAttributeToLine(newLine, TAG_VAL_FILEPATH, cInfo.m_filePath);
			}
			newLine = addAttributeToLine(newLine, TAG_VAL_WIDTH, Integer.toString(cInfo.m_width));
			newLine = addAttributeToLine(newLine, TAG_VAL_HEIGHT, Integer.toString(cInfo.m_height));
			newLine = addAttributeToLine(newLine, TAG_VAL_MODE, Integer.toString(cInfo.m_mode));
		}
		return newLine;
	}
	
	
	/**
	 * the xml writer
	 * lists all sensors with all calib infos.
	 * the tree structure is kept, so foreach sensor serial there is
	 * a bad map and flat field tag/xml node with all calib info entries
	 * @param filename
	 */
	public void write(String filename) {
		// The file is truncated when opened, so an exception midway leaves a partial file. Sensors
		// are written in sorted serial order, and each one gets both a badmaps and a flatfields
		// section even when empty. No nonlinear section is written.
		BufferedWriter bw = null;
		try{
			bw = new BufferedWriter(new FileWriter(filename));
			// No XML declaration is written; the root carries XML_VERSION in the attribute that
			// read() stores in m_version.
			bw.write("<" + TAG_ROOT + " " + TAG_VERSION + "=\"" + XML_VERSION + "\">\n");
			if(m_infoPerSerial != null) {
				Set<String> keys = m_infoPerSerial.keySet();
				LinkedList<String> keyList = new LinkedList<String>(keys);
				Collections.sort(keyList);
				for(String serial : keyList) {
					
					SensorMetadata sensorData = m_infoPerSerial.get(serial);
					
					String line = "<" + TAG_SENSOR_INFO;
					line = addAttributeToLine(line, TAG_SERIAL, serial);
					if(sensorData != null) {
						line = addAttributeToLine(line, TAG_SENSOR_TYPE, Integer.toString(sensorData.m_sensorType));
					}
					line = line + ">";
					bw.write(line + "\n");
					if(sensorData != null) {
					
						bw.write("\t<" + TAG_BAD_MAPS + ">\n");
						LinkedList<CalibFileInfo> badMaps = sensorData.getBadMapInfos();
						for(CalibFileInfo cInfo : badMaps) {
							if(cInfo != null) {
								// The element name carries the binning: binning 2 gives bin_2,
								// which parseDataTag splits again at the underscore.
								String badLine = "\t\t<" + TAG_BIN_PREFIX + Integer.toString(cInfo.m_binning);
								badLine = addCalibFileInfoToLine(badLine, cInfo);
								badLine = badLine + "/>\n";
								bw.write(badLine);
							}
						}
						bw.write("\t</" + TAG_BAD_MAPS + ">\n");

						bw.write("\t<" + TAG_FLAT_FIELDS + ">\n");
						LinkedList<CalibFileInfo> flats = sensorData.getFlatInfos();
						for(CalibFileInfo cInfo : flats) {
							String flatLine = "\t\t<" + TAG_BIN_PREFIX + Integer.toString(cInfo.m_binning);
							flatLine = addCalibFileInfoToLine(flatLine, cInfo);
							flatLine = flatLine + "/>\n";
							bw.write(flatLine);
						}
						bw.write("\t</" + TAG_FLAT_FIELDS + ">\n");
						
						
					}
					bw.write("</" + TAG_SENSOR_INFO + ">\n");
				}
				
			}
			bw.write("</" + TAG_ROOT + ">\n");
			bw.flush();
		}
		catch(Exception e) {	
			// Errors are only printed; callers such as addCalibInfo get no sign that the file was
			// not written.
			e.printStackTrace();
		}
		finally {
			// Closing in finally releases the file handle even when a write fails.
			if(bw != null) {
				try {
					bw.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
		
	
	public void write() {
		// When m_xmlFileName is null, FileWriter throws and the exception is printed, so nothing
		// is written.
		write(m_xmlFileName);
	}

	/**
	 * Reads one test file and writes the parsed result to a second file.
	 */
	public static void main(String args[]) {
		CalibrationMetadata sensorconfig = new CalibrationMetadata();
		sensorconfig.read("calibration.xml.test.xml");
		sensorconfig.write("calibration.xml.test2.xml");
	}
	
}
