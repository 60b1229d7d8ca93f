/*
 * Loads capture parameters and patient data from one of two input file formats into one holder
 * object. read resets the parameter table and image attribute list, then picks a parser by source
 * code. The INI path copies fixed parameter names into numbered slots and builds both a patient
 * and image attributes. The text path splits "key:value" lines and maps a few case-insensitive
 * keys. Callers then query getParam, getCPatient and getImageAttributes, and updateParam can add
 * or override values after reading. The simulation flag is separate and is never set by read.
 */
package telravex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.FileTools;
import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class ViewerCaptureSettings {

	public static final String DEFAULT_CAPTURE_FILENAME_PREFIX = "captured_vol";
	public static final String SIMULATION_CAPTURE_FILENAME = "db_image_vol0.dcm";

	/**
	 * Source codes accepted by read; any other value leaves the parameter table and attribute list
	 * empty and keeps whatever patient was held before.
	 */
	public static final int SOURCE_EAGLESOFT = 0;
	public static final int SOURCE_DOLPHIN = 1;

	/**
	 * Keys into m_params, grouped by number ranges per source; read never fills
	 * PARAM_SIMULATION_INPUTFILE_FULLPATH or PARAM_DOL_OUTPUT_TXT_FILE, so those arrive only
	 * through updateParam.
	 */
	public static final int PARAM_RECO_PC_IP = 0;
	public static final int PARAM_RECO_PC_PORT = 1;
	public static final int PARAM_SIMULATION_INPUTFILE_FULLPATH = 2;
	// Eaglesoft
	public static final int PARAM_ES_WINDOW_TITLE = 10;
	public static final int PARAM_ES_OUTPUT_FILE = 11;
	public static final int PARAM_ES_INPUT_FILE = 12;
	public static final int PARAM_ES_MODE = 13;
	// Dolphin
	public static final int PARAM_DOL_OUTPUT_TXT_FILE = 30;
	public static final int PARAM_DOL_TIMEPOINT = 31;
	public static final int PARAM_DOL_FORMAT = 32;

	/**
	 * Stays -1 until read runs, which lets getSource tell an unread instance apart.
	 */
	private int m_source = -1;
	private Hashtable<Integer,String> m_params;
	private LinkedList<ImageAttrib> m_ImageAttribs;

	private CPatient m_CPatient;
	private boolean m_simulate = false;


	/**
	 * Exceptions from the parsers propagate and leave m_params partly filled with whatever was
	 * read before the failure.
	 */
	public void read(int filesource, String filename) throws Exception {
		m_source = filesource;
		m_params = new Hashtable<Integer,String>();
		m_ImageAttribs = new LinkedList<ImageAttrib>();
		
		if (filesource==SOURCE_EAGLESOFT) {
			readEaglesoftFile(filename);
		} else if (filesource==SOURCE_DOLPHIN) {		
			readDolphinFile(filename);
		}

	}
	
	/** whether this is a simulation or not.
	 */
	public boolean isSimulation() {
		return m_simulate;
	}
	
	/** mark capture settings as "simulation" mode.
	 */
	public void setIsSimulation(boolean simulate) {
		m_simulate = simulate;
	}
	
	
	public int getSource() {
		return m_source;
	}	
		
	public CPatient getCPatient() {
		return m_CPatient;
	}
	
	public LinkedList<ImageAttrib> getImageAttributes() {
		return m_ImageAttribs;
	}
	
	public void updateParam(int id, String value) {
		// The table is created lazily so this works before read, but a later read replaces the
		// table and discards values set here.
		if (m_params==null)
			m_params = new Hashtable<Integer,String>();
		
		m_params.put(id, value);
	}
	
	public String getParam(int paramId) {
		// Needs read or updateParam to have run first, since m_params starts null; an id that was
		// never stored yields null.
		return m_params.get(paramId);
	}
	
	

	private void readEaglesoftFile(String filename) throws Exception {
		File file = new File(filename);
		// The existence check and the catch below both report a FileNotFoundException naming the
		// file, whether it is missing or the reader cannot open it.
		if (!file.exists()) {
			throw new FileNotFoundException(filename);
		}
				
		RxIniReader reader=null;
		try {
			reader = new RxIniReader(filename);
		} catch (Throwable e) {
			throw new FileNotFoundException(filename);
		}
		
		// Every lookup uses this null section and null default; string parameters are stored only
		// when non-null and non-empty, so getParam returns null for absent keys.
		String section = null;
		String defaultval = null;

		String output = reader.getParameter(section, "OutputImageFileName", defaultval);
		if (output!=null && output.length()>0)
			m_params.put(PARAM_ES_OUTPUT_FILE, output);

		String input = reader.getParameter(section, "InputImageFileName", defaultval);
		if (input!=null && input.length()>0)
			m_params.put(PARAM_ES_INPUT_FILE, input);
		
		String title = reader.getParameter(section, "WindowTitle", defaultval);
		if (title!=null && title.length()>0){
			// Appends two spaces and the version object's string form, so a title "Capture" is
			// stored as "Capture  " followed by the version text.
			title = title + "  " + new RomexisVersion();
			m_params.put(PARAM_ES_WINDOW_TITLE, title);
		}
		
		String recIp = reader.getParameter(section, "RecHostName", defaultval);
		if (recIp!=null && recIp.length()>0)
			m_params.put(PARAM_RECO_PC_IP, recIp);
		
		String recPort = reader.getParameter(section, "RecPort", defaultval);
		if (recPort!=null && recPort.length()>0)
			m_params.put(PARAM_RECO_PC_PORT, recPort);

		String mode = reader.getParameter(section, "Mode", defaultval);
		if (mode!=null && mode.length()>0)
			m_params.put(PARAM_ES_MODE, mode);
		
		// patient info
		Person dummyPerson = new Person();
		// Unlike the parameters above, patient fields are set even when the lookup returns null or
		// an empty string.
		dummyPerson.setExternalID(reader.getParameter(section, "PatientID", defaultval));
		dummyPerson.setLastName(reader.getParameter(section, "PatientsLastName", defaultval));
		dummyPerson.setFirstName(reader.getParameter(section, "PatientsFirstName", defaultval));
		dummyPerson.setSecondName(reader.getParameter(section, "PatientsMiddleInitial", defaultval));		
		String birthday = reader.getParameter(section, "BirthDate", defaultval);
		if (birthday!=null && birthday.length()>0) {
			try {
				// The birth date must parse as a whole number, such as "19800115" becoming
				// 19800115; text like "1980-01-15" is printed and skipped, leaving the date unset.
				dummyPerson.setDateOfBirth(Integer.valueOf(birthday));
			} catch(Throwable e) {	
				// we continue to read the file
				System.out.println("invalid date of birth format "+birthday);
			}
		}
		dummyPerson.setGender(reader.getParameter(section, "Sex", defaultval));

		m_CPatient = new CPatient(dummyPerson, null);
				
		// image/study info
		ImageInfo info = new ImageInfo();
		CImage cimage = new CImage(info, null);
		
		String val = reader.getParameter(section, "ImageInstanceUID", defaultval);
		// Here only null is skipped, so an empty value still overwrites the attribute.
		if (val!=null) cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, val);
		
		val = reader.getParameter(section, "StudyInstanceUID", defaultval);
		if (val!=null) cimage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, val);
		
		val = reader.getParameter(section, "SeriesInstanceUID", defaultval);
		if (val!=null) cimage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, val);
			
		val = reader.getParameter(section, "SeriesNumber", defaultval);
		if (val!=null) cimage.replaceAttribute(CImage.AT_SERIES_NUMBER, val);
				
		// Replaces the list created in read with the CImage's own attribute list.
		m_ImageAttribs = cimage.getAttributes();
	}


	private void readDolphinFile(String filename) throws Exception {
		File file = new File(filename);
		// No existence check is made here; any failure from readTextFile propagates out of read.
		LinkedList<String> lines = FileTools.readTextFile(file, false);

		Hashtable<String,String> keyValuePairs = new Hashtable<String,String>();
		for(String line : lines) {			
			try {
				// Splits at the first colon, so "Name: Doe^Jane" gives key "Name" and value
				// "Doe^Jane", and later colons stay in the value; lines with no colon, an empty
				// key or an empty value are dropped, and a repeated key keeps its last value.
				int sepIndex = line.indexOf(":");
				if (sepIndex>=0) {
					String key = line.substring(0,sepIndex).trim();
					String value = line.substring(sepIndex+1).trim();
					if (key.length()>0 && value.length()>0)
						keyValuePairs.put(key, value);
				}
			} catch(Exception e) {
				// this line fails, but we continue to read the file
				RxLogWriter.writeLogMsg("ViewerCaptureSettings: readDolphinFile: Error while reading parameter from line: "+line);
			}			
		}

		parseDolphinParameters(keyValuePairs);
	}


	/*
	 * recognized keys (case-insensitive), one "Key:Value" per line:
	 * Name (LastName^FirstName or LastName), ID, Timepoint, Format, Birthday (integer)
	 */		
	private void parseDolphinParameters(Hashtable<String,String> keyValuePairs) {
		Person person = new Person();
		Set<String> keys = keyValuePairs.keySet();
		for (String key : keys) {			
			String value = keyValuePairs.get(key);
			// Keys are compared lowercased, but "Name" and "NAME" are separate table entries;
			// Hashtable iteration order is unspecified, so which of them is applied last is not
			// defined.
			if (key.toLowerCase().equals("name")) {
				// Splits at the first caret: "Doe^Jane" gives last name "Doe" and first name
				// "Jane", while "Doe" alone sets only the last name.
				int sepIndex = value.indexOf("^");
				if(sepIndex>=0){
					String lastName = value.substring(0, sepIndex).trim();
					String firstName = value.substring(sepIndex+1).trim();
					person.setLastName(lastName);
					person.setFirstName(firstName);
				} else {
					person.setLastName(value);
				}
			} else if (key.toLowerCase().equals("id")) {		
				person.setExternalID(value);
			} else if (key.toLowerCase().equals("timepoint")) {		
				// Timepoint and format are stored as raw strings with no validation.
				m_params.put(PARAM_DOL_TIMEPOINT, value);
			} else if (key.toLowerCase().equals("format")) {		
				m_params.put(PARAM_DOL_FORMAT, value);
			} else if (key.toLowerCase().equals("birthday")) {
				try {
					person.setDateOfBirth(Integer.valueOf(value));
				} catch(Throwable e) {
					// this key fails, but we continue to read the file
					System.out.println("invalid date of birth format "+value);
				}
			} 
		}
		// The patient is always replaced, even when no recognized key was found, which leaves a
		// Person with no fields set.
		m_CPatient = new CPatient(person, null);
	}


	
}
