/*
 * Wraps a file path and caches its contents: readFile loads the bytes through FileTools and keeps
 * them, and getAsInputStream reads the file only on first use, then serves the cached bytes.
 */
package ralradex.types;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import ralradex.tools.FileTools;

public class BinFile implements Serializable {
	private String m_FileName;
	/**
	 * Stays null until readFile runs, so getData returns null before any read.
	 */
	private byte[] m_Data;

	public BinFile(String fileName) {
		super();
		m_FileName = fileName;
	}

	public byte[] readFile() throws FileNotFoundException, IOException, Exception {
		m_Data = FileTools.readAsBytes(m_FileName);
		return m_Data;
	}

	public String getName() {
		return m_FileName;
	}

	public byte[] getData() {
		return m_Data;
	}

	public InputStream getAsInputStream() throws FileNotFoundException, IOException, Exception {
		if (m_Data == null) {
			readFile();
		}
		ByteArrayInputStream bis = null;
		bis = new ByteArrayInputStream(m_Data);
		return bis;
	}

}
