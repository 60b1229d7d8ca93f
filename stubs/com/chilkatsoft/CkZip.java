/*
 * Stand-in for CkZip of the commercial Chilkat Java library (JNI; not served by any registry),
 * written on zip4j 1.3.3. It does the zip work that ralradex.tools.CloudEncryptAndZip asks for:
 * collect files (a single file, or "folder/*" with its subfolders) into a new zip, written at
 * WriteZipAndClose with WinZip AES encryption (Encryption 4) or none (0), and unzip a zip with a
 * password. Entries are stored relative to the folder of the pattern, so a single file keeps only
 * its name. UnlockComponent accepts any code: the library's own unlock is not a check of this
 * program.
 */
package com.chilkatsoft;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class CkZip {

	private String m_ZipPath;
	/** entry name in the zip -> file on disk, in the order appended */
	private final Map<String, File> m_Entries = new LinkedHashMap<String, File>();
	private int m_Encryption = 0;
	private int m_EncryptKeyLength = 128;
	private String m_EncryptPassword;
	private String m_DecryptPassword;
	private String m_LastError = "";

	public boolean UnlockComponent(String unlockCode) {
		return true;
	}

	public String lastErrorText() {
		return m_LastError;
	}

	/** Starts a new, empty zip that WriteZipAndClose writes to zipPath. */
	public boolean NewZip(String zipPath) {
		m_ZipPath = zipPath;
		m_Entries.clear();
		return true;
	}

	public void put_Encryption(int encryption) {
		m_Encryption = encryption;
	}

	public void put_EncryptKeyLength(int bits) {
		m_EncryptKeyLength = bits;
	}

	public void put_EncryptPassword(String password) {
		m_EncryptPassword = password;
	}

	public void put_DecryptPassword(String password) {
		m_DecryptPassword = password;
	}

	/**
	 * Appends a file, or with a "*" pattern the matching files of its folder (and of the
	 * subfolders when recurse is true). False when nothing matches.
	 */
	public boolean AppendFiles(String filePattern, boolean recurse) {
		File pattern = new File(filePattern);
		String name = pattern.getName();
		File base = pattern.getAbsoluteFile().getParentFile();
		int before = m_Entries.size();
		if (name.contains("*") || name.contains("?")) {
			String regex = name.replace(".", "\\.").replace("?", ".").replace("*", ".*");
			File[] files = base != null ? base.listFiles() : null;
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						if (recurse) {
							appendTree(file, file.getName() + "/");
						}
					} else if (file.getName().matches(regex)) {
						m_Entries.put(file.getName(), file);
					}
				}
			}
		} else if (pattern.isFile()) {
			m_Entries.put(name, pattern);
		} else if (pattern.isDirectory() && recurse) {
			appendTree(pattern, name + "/");
		}
		if (m_Entries.size() == before) {
			m_LastError = "No files match " + filePattern;
			return false;
		}
		return true;
	}

	private void appendTree(File folder, String prefix) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				appendTree(file, prefix + file.getName() + "/");
			} else {
				m_Entries.put(prefix + file.getName(), file);
			}
		}
	}

	/** Writes the collected files to the zip path, replacing an existing file. */
	public boolean WriteZipAndClose() {
		try {
			File target = new File(m_ZipPath);
			if (target.exists() && !target.delete()) {
				throw new Exception("Cannot replace " + m_ZipPath);
			}
			ZipFile zip = new ZipFile(target);
			for (Map.Entry<String, File> entry : m_Entries.entrySet()) {
				ZipParameters params = new ZipParameters();
				params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				if (m_Encryption == 4) {
					params.setEncryptFiles(true);
					params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
					params.setAesKeyStrength(m_EncryptKeyLength >= 256 ? Zip4jConstants.AES_STRENGTH_256
							: m_EncryptKeyLength >= 192 ? Zip4jConstants.AES_STRENGTH_192 : Zip4jConstants.AES_STRENGTH_128);
					params.setPassword(m_EncryptPassword);
				} else if (m_Encryption != 0) {
					throw new Exception("Unsupported zip encryption " + m_Encryption);
				}
				params.setFileNameInZip(entry.getKey());
				params.setSourceExternalStream(true);
				try (InputStream in = new FileInputStream(entry.getValue())) {
					zip.addStream(in, params);
				}
			}
			m_Entries.clear();
			return true;
		} catch (Exception ex) {
			m_LastError = "WriteZipAndClose: " + ex;
			return false;
		}
	}

	public boolean OpenZip(String zipPath) {
		m_ZipPath = zipPath;
		m_Entries.clear();
		if (!new File(zipPath).isFile()) {
			m_LastError = "No such zip: " + zipPath;
			return false;
		}
		return true;
	}

	/** Unzips into folder; returns the number of files unzipped, or -1 on failure. */
	public int Unzip(String folder) {
		try {
			ZipFile zip = new ZipFile(m_ZipPath);
			if (zip.isEncrypted()) {
				zip.setPassword(m_DecryptPassword);
			}
			zip.extractAll(folder);
			int count = 0;
			for (Object header : (List<?>) zip.getFileHeaders()) {
				if (!((FileHeader) header).isDirectory()) {
					count++;
				}
			}
			return count;
		} catch (Exception ex) {
			m_LastError = "Unzip: " + ex;
			return -1;
		}
	}
}
