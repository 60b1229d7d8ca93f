/*
 * Parses an INI-style text file into header properties and named sections of key/value pairs, then
 * lets callers read, change and write them back. The constructor does all the reading. Lines
 * before the first [section] header go into the header map, and later lines go into the current
 * section's map, which is stored when the next header or the end of file is reached. getParameter
 * and setParameter treat a null section as the header map. printToStream renders both maps and
 * saveIni sends that rendering to a file, so comment lines and the source file's ordering are not
 * kept.
 */
package ralradex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxIniReader {
	private String m_FileName;
	/**
	 * Maps a section name to its key/value map; the constructor never stores a section that has no
	 * parsed pairs.
	 */
	private Hashtable<String, Hashtable<String, String>> m_Sections;
	private Hashtable<String, String> m_Props;
	private Matcher match;
	private Pattern sectionPat;
	public final static String SECTION = "^\\[.+\\]";

	public RxIniReader(String fileName) throws Throwable {
		m_Sections = new Hashtable<String, Hashtable<String, String>>();
		m_Props = new Hashtable<String, String>();
		m_FileName = fileName;
		File file = new File(fileName);
		// A missing or unreadable file throws a bare Exception; any error after this point is
		// swallowed, keeping whatever was parsed so far.
		if (file.exists() == false || file.canRead() == false) {
			System.err.println("Romexis IniReader: Can't read " + file);
			throw new Exception();
		}
		try {
			this.sectionPat = Pattern.compile(SECTION);
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			String line;
			String section = "";
			boolean bSection = false;
			Hashtable<String, String> params = new Hashtable<String, String>();
			while ((line = in.readLine()) != null) {
				line = line.trim();
				match=sectionPat.matcher(line);
				if (match.find()) {
					bSection=true;
					// Store previous section
					if (params != null && params.size() > 0 && this.m_Sections != null) {
						m_Sections.put(section, params);
					}
					// For "[net]" the match spans 0 to 5, so substring(1, 4) gives "net"; a
					// repeated header name replaces the earlier section's map when it is stored.
					section = line.substring(match.start() + 1, match.end() - 1);
					params = new Hashtable<String, String>();
				}
				// A pair needs an '=' after at least one character and must not start with ;, #, '
				// or //, so "  timeout = 30 " yields name "timeout" and value "30"; the value
				// keeps any further '=' characters.
				if (line.indexOf('=') > 0 && line.indexOf(';') != 0 && line.indexOf('#') != 0 && line.indexOf('\'') != 0
						&& line.indexOf("//") != 0) {
					String paramName = line.substring(0, line.indexOf('='));
					String paramValue = line.substring(line.indexOf('=') + 1, line.length());
					paramName = paramName.trim();
					paramValue = paramValue.trim();
					if (bSection) {
						params.put(paramName, paramValue);
					} else {
						m_Props.put(paramName, paramValue);
					}
				}
			}
			// The last section is stored only here, because no following header triggers the store
			// inside the loop.
			if (bSection && params.size() > 0) {
				m_Sections.put(section, params);
			}
			fr.close();
		} catch (Exception e) {
		}

		return;
	}

	@SuppressWarnings("unchecked")
	public void printToStream(PrintStream out) {
		Enumeration eSections = this.m_Sections.keys();
		TreeSet<String> propSet = new TreeSet<String>();
		propSet.addAll(this.m_Props.keySet());
		Iterator iterator = propSet.iterator();
		String key, paramValue;
		while (iterator.hasNext()) {
			key = (String) iterator.next();
			paramValue = this.m_Props.get(key);
			out.println(key + " = " + paramValue);
		}
		if (this.m_Props.size() > 0) {
			out.println();
		}
		// Header properties print sorted by key, then sections follow in hashtable order with
		// their keys sorted, each section ending in a blank line.
		while (eSections.hasMoreElements()) {
			key = (String) eSections.nextElement();
			out.println("[" + key + "]");
			@SuppressWarnings("rawtypes")
			Hashtable params = (Hashtable) this.m_Sections.get(key);
			TreeSet<String> paramSet = new TreeSet<String>();
			paramSet.addAll(params.keySet());
			for (iterator = paramSet.iterator(); iterator.hasNext();) {
				key = (String) iterator.next();
				paramValue = (String) params.get(key);
				out.println(key + " = " + paramValue);
			}
			out.println();
		}
	}

	public void printIni() {
		printToStream(System.out);
	}

	public void saveIni(String fileName) {
		try {
			File out = new File(fileName);
			FileOutputStream fos = new FileOutputStream(out);
			PrintStream ps = new PrintStream(fos, true);
			printToStream(ps);
			fos.close();
		} catch (Exception e) {
		}

	}

	public void saveIni() {
		saveIni(m_FileName);
	}

	@SuppressWarnings("unchecked")
	public void setParameter(String section, String parameter, String value) {
		if (section == null) {
			// store parameter in INI-file header
			this.m_Props.remove(parameter);
			this.m_Props.put(parameter, value);
		} else if (this.m_Sections.get(section) != null) {
			@SuppressWarnings("rawtypes")
			Hashtable params = (Hashtable) this.m_Sections.get(section);
			params.remove(parameter);
			params.put(parameter, value);
		} else {
			Hashtable<String, String> param = new Hashtable<String, String>();
			param.put(parameter, value);
			this.m_Sections.put(section, param);
		}
	}

	public String getParameter(String section, String parameter, String defaultValue) {
		if (section == null) {
			if (this.m_Props.get(parameter) != null)
				return this.m_Props.get(parameter);
		} else if (this.m_Sections.get(section) != null) {
			@SuppressWarnings("rawtypes")
			Hashtable params = (Hashtable) this.m_Sections.get(section);
			if (params.get(parameter) != null) {
				return (String) params.get(parameter);
			}
		}
		return defaultValue;
	}
}
