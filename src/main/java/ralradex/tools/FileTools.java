package ralradex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers used all over the program: paths of the temp and application data folders, reading
 * and writing whole files, listing, copying, deleting, MD5 sums and unzipping.
 */
public class FileTools {

	private FileTools() {
	}

	public static String getFileSeparator() {
		return File.separator;
	}

	/** The temp folder, ending with the file separator. */
	public static String getTempDir() {
		String dir = System.getProperty("java.io.tmpdir");
		// The temp property may or may not end with a separator, and callers append file names
		// directly. Adding it only when missing keeps "/tmp/" from becoming "/tmp//".
		if (!dir.endsWith(File.separator)) {
			dir = dir + File.separator;
		}
		return dir;
	}

	/** The user's application data folder (APPDATA on Windows, else the home folder), no separator at the end. */
	public static String getAppDataFolder() {
		String dir = System.getenv("APPDATA");
		// APPDATA is used only on Windows. When it is unset or empty there, the home folder is
		// used as well.
		if (dir == null || dir.isEmpty() || !RxTools.isWindowsOS()) {
			dir = System.getProperty("user.home");
		}
		// The length check keeps a root folder such as "/" whole instead of cutting it down to an
		// empty string.
		if (dir.endsWith(File.separator) && dir.length() > 1) {
			dir = dir.substring(0, dir.length() - 1);
		}
		return dir;
	}

	public static byte[] readAsBytes(String filename) throws IOException {
		return readAsBytes(new File(filename));
	}

	public static byte[] readAsBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Writes byteArr to filename, replacing the file, and returns the file. */
	public static File writeByteArr(String filename, byte[] byteArr, boolean bSetReadOnly) throws IOException {
		File file = new File(filename);
		// FileOutputStream truncates an existing file. The stream is closed before setReadOnly, so
		// the content is complete before the flag is set.
		try (OutputStream fos = new FileOutputStream(file)) {
			fos.write(byteArr);
		}
		if (bSetReadOnly) {
			file.setReadOnly();
		}
		return file;
	}

	/**
	 * Reads the lines of a text file in the platform charset. Empty lines are kept only when
	 * includeEmptyLines is true.
	 */
	public static LinkedList<String> readTextFile(File file, boolean includeEmptyLines) throws IOException {
		return readTextFile(file, includeEmptyLines, Charset.defaultCharset().name());
	}

	/** As above in the given charset; bytes that are not valid in it throw an IOException. */
	public static LinkedList<String> readTextFile(File file, boolean includeEmptyLines, String charset) throws IOException {
		// REPORT instead of the default REPLACE makes bad bytes throw a MalformedInputException or
		// UnmappableCharacterException (both IOExceptions) instead of turning them into U+FFFD.
		CharsetDecoder decoder = Charset.forName(charset).newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		LinkedList<String> lines = new LinkedList<String>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), decoder))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Because of trim, lines holding only spaces or tabs also count as empty.
				if (includeEmptyLines || line.trim().length() > 0) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/** Deletes a file, or a folder with everything in it. Returns true when nothing is left. */
	public static boolean deleteAllFiles(File file) {
		// A null or missing file counts as already deleted.
		if (file == null || !file.exists()) {
			return true;
		}
		// listFiles gives null for a plain file, so a file skips the loop. A child that cannot be
		// deleted makes the final delete of its folder fail, and the return value reflects that.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAllFiles(child);
			}
		}
		return file.delete();
	}

	/** Deletes the named files, trying each up to the given number of times (a file may still be held open). */
	public static void deleteCollectionOfFiles(Collection<String> fileNames, int tries) {
		for (String fileName : fileNames) {
			File file = new File(fileName);
			// There are at most tries delete attempts, with 100 ms after each failure. With tries
			// 3 that is up to 300 ms per file. Zero or less makes no attempt, and a file still
			// there after all tries is passed over silently.
			for (int n = 0; n < tries && file.exists() && !file.delete(); n++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					// An interrupt ends the whole method, and the remaining names are not tried.
					return;
				}
			}
		}
	}

	/** Files of folder whose name ends with suffix (any file when suffix is null), optionally from subfolders too. */
	public static LinkedList<File> findFilesFromFolder(File folder, String suffix, boolean recursive) {
		LinkedList<File> found = new LinkedList<File>();
		File[] files = folder.listFiles();
		// Null means folder is not a readable folder, so the result is empty rather than an
		// exception.
		if (files == null) {
			return found;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					found.addAll(findFilesFromFolder(file, suffix, true));
				}
			} else if (suffix == null || file.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
				found.add(file);
			}
		}
		return found;
	}

	public static LinkedList<File> findFilesFromFolder(File folder, String suffix) {
		return findFilesFromFolder(folder, suffix, false);
	}

	public static LinkedList<File> findFilesFromFolder(File folder, boolean recursive) {
		return findFilesFromFolder(folder, null, recursive);
	}

	/** Full paths of the files that findFilesFromFolder finds. */
	public static LinkedList<String> findFileNamesFromFolder(File folder, String suffix, boolean recursive) {
		LinkedList<String> names = new LinkedList<String>();
		for (File file : findFilesFromFolder(folder, suffix, recursive)) {
			names.add(file.getAbsolutePath());
		}
		return names;
	}

	/** Files directly in folder whose name starts with begin. */
	public static LinkedList<File> findFilesBeginFromFolder(File folder, String begin) {
		LinkedList<File> found = new LinkedList<File>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				// Unlike the suffix match, begin is case-sensitive. Subfolders are never entered.
				if (file.isFile() && file.getName().startsWith(begin)) {
					found.add(file);
				}
			}
		}
		return found;
	}

	/** Total size of the files in folder and its subfolders. */
	public static long getFolderSizeInBytes(File folder) {
		long size = 0;
		File[] files = folder.listFiles();
		if (files == null) {
			// A plain file passed as folder gives its own length, and a missing path gives 0.
			return folder.length();
		}
		for (File file : files) {
			size += file.isDirectory() ? getFolderSizeInBytes(file) : file.length();
		}
		return size;
	}

	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies the folder with its subfolders; target is created when missing. */
	public static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			// The exists check comes first because mkdirs returns false for a folder that is
			// already there.
			if (!target.exists() && !target.mkdirs()) {
				throw new IOException("Cannot create folder " + target);
			}
			String[] names = source.list();
			if (names != null) {
				for (String name : names) {
					copyDirectory(new File(source, name), new File(target, name));
				}
			}
		} else {
			// A plain file, at any depth, replaces an existing target file.
			copyFile(source, target);
		}
	}

	/** MD5 of the file as 32 lower case hex digits. */
	public static String getMD5Checksum(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			// The file is read in 64 KiB chunks, so large files are never held in memory whole.
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
		}
		return toHex(md.digest());
	}

	public static String getMD5Checksum(byte[] data) throws Exception {
		return toHex(MessageDigest.getInstance("MD5").digest(data));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// For a byte, %02x prints the unsigned value in two digits (-1 gives "ff"), so a
			// 16-byte MD5 gives 32 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Unzips zipFile into targetFolder and returns the full paths of the unpacked files. An entry
	 * that would land outside targetFolder stops the unzip with an IOException.
	 */
	public static LinkedList<String> unZipFile(String zipFile, String targetFolder) throws IOException {
		LinkedList<String> unzipped = new LinkedList<String>();
		File target = new File(targetFolder);
		// The trailing separator keeps a sibling such as ".../out2" from passing the prefix check
		// for ".../out". The canonical form resolves ".." and links.
		String base = target.getCanonicalPath() + File.separator;
		// ZipFile reads the central directory, so stored entries with a data descriptor (as the
		// program's own zip writer makes them) are read too.
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(target, entry.getName());
				// An entry such as "../x" resolves outside base and stops the whole unzip. Files
				// written before it stay on disk.
				if (!out.getCanonicalPath().startsWith(base)) {
					throw new IOException("Zip entry outside of the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created here because a file entry may come before its folder
				// entry, or have none.
				out.getParentFile().mkdirs();
				try (InputStream is = zip.getInputStream(entry)) {
					Files.copy(is, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// Only files are listed, never folders.
				unzipped.add(out.getAbsolutePath());
			}
		}
		return unzipped;
	}
}
