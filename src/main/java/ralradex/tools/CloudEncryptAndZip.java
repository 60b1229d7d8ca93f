/*
 * Wraps the Chilkat native library to AES-encrypt strings and streams with a key derived from a
 * case password, and to build and extract password-encrypted zip archives. The constructor loads
 * the platform's native library, which the Chilkat classes need before they are used. Every string
 * and stream operation builds a fresh cipher through initCrypt, so decrypting needs the same
 * password and settings that encrypted the data. Zip building keeps one archive in m_zip:
 * initZipPacket opens it, addFileToZip and addFolderToZip fill it, and finalizeZipPacket writes
 * it, in that order. zipFolderAtOnce runs the same sequence in one call.
 */
package ralradex.tools;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CloudEncryptAndZip {
	
	// Zip packet kept open between initZipPacket and finalizeZipPacket
	private CkZip m_zip;
	
	/**
	 * Unlock codes passed to UnlockComponent; each helper that creates a Chilkat object unlocks it
	 * with one of these and stops if unlocking fails.
	 */
	private static final String LICENCE_CODE_ZIP = "CHILKAT_ZIP_UNLOCK_CODE";
	private static final String LICENCE_CODE_CRYPT = "CHILKAT_CRYPT_UNLOCK_CODE";

	/**
	 * Each construction loads the native library again; a missing library file is only reported on
	 * the console, so construction still succeeds.
	 */
	public CloudEncryptAndZip() {
		loadChilkatNativeLibrary();
	}

	/**
	 * Picks the library file by platform and loads it, returning true only when the file exists
	 * and Runtime.load does not throw UnsatisfiedLinkError. On a platform that is neither Windows
	 * nor macOS the path stays empty, isFile is false, and the method prints an error and returns
	 * false.
	 */
	private static boolean loadChilkatNativeLibrary() {
		boolean success = false;

		try {

			// Native library locations per platform
			final String CHILKAT_LIBRARY_RELATIVE_PATH_WIN_32 = "./chilkat.dll";
			// The Windows paths are relative, so they resolve against the process's working
			// directory.
			final String CHILKAT_LIBRARY_RELATIVE_PATH_WIN_64 = "./lib64/chilkat_64.dll";
			final String CHILKAT_LIBRARY_ABSOLUTE_PATH_MAC = "/Library/Java/Extensions/libchilkat.jnilib";

			File cilkatNativeLib = new File("");

			if (RxTools.isWindowsOS()) {

				// Value for the Chilkat library file depends on the process architecture
				if (RxTools.is64bitProcess()) {
					cilkatNativeLib = new File(CHILKAT_LIBRARY_RELATIVE_PATH_WIN_64);
				} else {
					cilkatNativeLib = new File(CHILKAT_LIBRARY_RELATIVE_PATH_WIN_32);
				}
			} else if (RxTools.isMacOS()) {
				cilkatNativeLib = new File(CHILKAT_LIBRARY_ABSOLUTE_PATH_MAC);
			}

			if (cilkatNativeLib != null && cilkatNativeLib.isFile()) {
				// Runtime.load requires an absolute path name, hence getAbsolutePath for the
				// relative Windows paths.
				Runtime.getRuntime().load(cilkatNativeLib.getAbsolutePath());
				success = true;
			} else {
				System.out.println("ERROR occurred while loading native library for Cloud zip handling and encryption.");
			}

		} catch (UnsatisfiedLinkError e) {
			System.err.println("ERROR: Native code library failed to load.\n" + e);
		}

		return success;
	}

	// String encryption
	// *************************************************************
	// *************************************************************
	public String encryptString(String readableString, String casePwd) {
		// Delegates to encryptStringStatic, which returns the ciphertext as hex text.
		return encryptStringStatic(readableString, casePwd);
	}

	/**
	 * Static, so callers can decrypt without constructing the class, though the native library
	 * must already be loaded.
	 */
	public static String decryptString(String encryptedString, String casePwd) {
		return decryptStringStatic(encryptedString, casePwd);
	}

	private static String encryptStringStatic(String readableString, String casePwd) {
		// initCrypt sets the UTF-8 charset and hex encoding, so encryptStringENC encrypts the
		// string's UTF-8 bytes and returns hex text.
		CkCrypt2 cryptInHex = initCrypt(casePwd);

		String encStr = cryptInHex.encryptStringENC(readableString);

		return encStr;
	}

	private static String decryptStringStatic(String encryptedString, String casePwd) {
		CkCrypt2 crypt = initCrypt(casePwd);

		// Expects hex text from encryptStringStatic and the same password; a null result from the
		// library is passed straight back.
		String decStr = crypt.decryptStringENC(encryptedString);
		// Example: an empty input that decrypts to an empty string is returned as it is, while a
		// non-empty hex string that decrypts to an empty string becomes null.
		if (decStr != null && decStr.isEmpty() && encryptedString != null && !encryptedString.isEmpty()) {
			// Non-empty input decrypting to an empty string is treated as a failure
			decStr = null;
		}

		return decStr;
	}

	// Single file encryption
	// *************************************************************
	// *************************************************************
	public boolean encryptFile(InputStream inStream, OutputStream outStream, String casePwd) {
		// Encrypts the whole stream and closes both streams; see encryptFileStatic.
		boolean success = encryptFileStatic(inStream, outStream, casePwd);
		return success;
	}

	/**
	 * Decrypts a stream produced by encryptFile with the same password, and closes both streams.
	 */
	public boolean decryptFile(InputStream inStream, OutputStream outStream, String casePwd) {
		boolean success = decryptFileStatic(inStream, outStream, casePwd);
		return success;
	}

	/**
	 * Encrypts inStream into outStream in reads of up to 1024 bytes using the cipher's chunked
	 * mode, where FirstChunk and LastChunk tell the library when the chain starts and when to add
	 * padding. Both streams are closed before returning, also on failure, and the result is true
	 * only if reading, writing and closing all succeed. Example: a 2500-byte input read as 1024,
	 * 1024 and 452 bytes is encrypted chunk by chunk, and an empty last chunk then adds the
	 * padding.
	 */
	private static boolean encryptFileStatic(InputStream inStream, OutputStream outStream, String casePwd) {
		boolean success = false;
		int n;

		CkCrypt2 crypt = initCrypt(casePwd);

		byte[] buf = new byte[1024];
		// Only the first EncryptBytes call may have FirstChunk true; it is cleared after each
		// write, so later chunks continue the same cipher state.
		crypt.put_FirstChunk(true);
		crypt.put_LastChunk(false);

		byte[] encryptedChunk = new byte[1024];
		n = 0;

		// Create Chilkat byte data objects
		CkByteData byteData = new CkByteData();
		CkByteData byteDataEnc = new CkByteData();
		
		try {
			while((n=inStream.read(buf)) > -1) {
				if (n < buf.length) {
					// If n is smaller than buf.length we need to copy only necessary bytes to the byte array to encrypt
					byte[] tmp = new byte[n];
					for (int i = 0; i < n; i++) {
						tmp[i] = buf[i];
					}
					// Change the byte array inside byteData (not increment it here)
					byteData = new CkByteData();
					byteData.appendByteArray(tmp);
					crypt.EncryptBytes(byteData, byteDataEnc);
					encryptedChunk = byteDataEnc.toByteArray();
				}
				else {
					// Change the byte array inside byteData (not increment it here)
					byteData = new CkByteData();
					byteData.appendByteArray(buf);
					crypt.EncryptBytes(byteData, byteDataEnc);
					// Output is always created as binary data
					encryptedChunk = byteDataEnc.toByteArray();
				}
				// The ciphertext of a chunk can differ in length from the input chunk, so the
				// write uses the ciphertext's own length.
				outStream.write(encryptedChunk, 0, encryptedChunk.length);
				crypt.put_FirstChunk(false);
			}
			success = true;

		}
		catch (IOException ioe) {
			System.out.println("Exception occurred while encrypting.");
		}
		finally {
			// Make sure that the streams will be closed for sure
			try {
				// The input is closed first, and the padded tail is still written when the loop
				// ended with an IOException.
				inStream.close();
				// Encrypt an empty last chunk to flush the final padded block
				crypt.put_LastChunk(true);
				byte[] empty = new byte[0];
				// Change the byte array inside byteData (not increment it here)
				byteData = new CkByteData();
				byteData.appendByteArray(empty);
				crypt.EncryptBytes(byteData, byteDataEnc);
				encryptedChunk = byteDataEnc.toByteArray();
				if (encryptedChunk.length > 0) {
					outStream.write(encryptedChunk, 0, encryptedChunk.length);
				}
				outStream.close();
			}
			catch (IOException ioe) {
				// A failure while flushing or closing overrides a successful loop, so callers see
				// false.
				success = false;
				System.out.println("Exception occurred while closing streams.");
			}
		}
		return success;
	}

	/**
	 * Decrypts in the same chunked mode, but a read is only known to be the last one after the
	 * next read returns -1, so each read is held back one iteration in handlingBuf. Example: reads
	 * of 1024, 1024 and 16 bytes decrypt the first 1024 when the second arrives, the second when
	 * the 16 arrive, and the 16 after end of stream with LastChunk true. An empty input writes
	 * nothing and returns true, and a single read goes straight to the final step with FirstChunk
	 * and LastChunk both true.
	 */
	public static boolean decryptFileStatic(InputStream inStream, OutputStream outStream, String casePwd) {
		boolean success = false;
		int n;
		int lastN = 0;

		CkCrypt2 crypt = initCrypt(casePwd);

		// Buffer for the encrypted content read from the InputStream
		byte[] readBuf = new byte[1024];
		// Holds the previous read so that the final chunk can be flagged as the last one
		byte[] handlingBuf = new byte[1024];
		crypt.put_FirstChunk(true);
		crypt.put_LastChunk(false);

		byte[] decryptedChunk = new byte[1024];
		n = 0;

		// Create Chilkat byte data objects
		CkByteData byteData = new CkByteData();
		CkByteData byteDataDec = new CkByteData();
		
		try {
			while((n=inStream.read(readBuf)) > -1) {
				// At the first time lastN will be 0..
				if(lastN > 0) {
					// Decrypt the previous read, copying only its valid bytes
					byte[] temp = new byte[lastN];
					if(lastN < handlingBuf.length) {
						for(int i=0; i<lastN; i++) {
							temp[i] = handlingBuf[i];
						}
					}
					else {
						// A full read needs no copy, because handlingBuf is already a private
						// clone.
						temp = handlingBuf;
					}
					// Change the byte array inside byteData (not increment it here)
					byteData = new CkByteData();
					byteData.appendByteArray(temp);

					crypt.DecryptBytes(byteData, byteDataDec);
					decryptedChunk = byteDataDec.toByteArray();
					
					outStream.write(decryptedChunk, 0, decryptedChunk.length);

					// Cleared after the first decrypted chunk, so later chunks continue the cipher
					// state.
					crypt.put_FirstChunk(false);
				}
				// Save the current data for the next time we have loop
				handlingBuf = readBuf.clone();
				lastN = n;
			}
			
			// Decrypt the last read as the final chunk
			if (lastN > 0) {
				// Lets copy the relevant data only
				n = lastN;
				byte[] temp = new byte[n];
				for (int i=0; i<n; i++) {
					temp[i] = handlingBuf[i];
				}
				// Only this final call sets LastChunk, which lets the library remove the padding.
				crypt.put_LastChunk(true);

				byteData = new CkByteData();
				byteData.appendByteArray(temp);
				crypt.DecryptBytes(byteData, byteDataDec);
				decryptedChunk = byteDataDec.toByteArray();
				
				outStream.write(decryptedChunk, 0, decryptedChunk.length);
			}
			success = true;

		}
		catch (IOException ioe) {
			System.out.println("Exception occurred while encrypting.");
		}
		finally {
			// Make sure that the streams will be closed for sure
			try {
				inStream.close();
				outStream.close();
			}
			catch (IOException ioe) {
				// A failure while closing turns a successful decrypt into false, as in
				// encryptFileStatic.
				success = false;
				System.out.println("Exception occurred while closing streams.");
			}
		}
		return success;
	}

	/**
	 * Builds a fresh cipher for each operation, so chunk state never carries over between calls,
	 * and returns null if the component cannot be unlocked. Encryption and decryption both rely on
	 * these settings, so changing the algorithm, mode, padding, IV or key derivation leaves
	 * earlier output impossible to decrypt.
	 */
	private static CkCrypt2 initCrypt(String casePwd) {
		CkCrypt2 crypt = new CkCrypt2();
		boolean success = crypt.UnlockComponent(LICENCE_CODE_CRYPT);
		if (success != true) {
			System.out.println("Crypt component unlock failed");
			return null;
		}

		crypt.put_Charset("utf-8");
		crypt.put_CryptAlgorithm("aes");
		crypt.put_CipherMode("cbc");
		crypt.put_KeyLength(256);
		crypt.put_PaddingScheme(1);
		// Hex encoding applies to the ENC string methods; the byte methods used for files return
		// raw bytes.
		crypt.put_EncodingMode("hex");
		// The same IV is used for every encryption and decryption, so it must stay unchanged.
		String ivHex="08090A0B0C0D0E0F0001020304050607";
		crypt.SetEncodedIV(ivHex,"hex");
		// The library derives the key from the password and hex-encodes it; a 256-bit key gives 64
		// hex characters.
		String keyHex = crypt.genEncodedSecretKey(casePwd, "hex");
		
	    // A mismatch is only logged, and the key is still applied below.
	    if(keyHex.length() != 64) {
	    	System.out.println("keyHex length not 64! Instead: " + keyHex.length());
	    }
		
		crypt.SetEncodedKey(keyHex,"hex");

		return crypt;
	}
	

	// ZIP packet
	// *************************************************************
	// *************************************************************
	public boolean initZipPacket(String destinationFolder, String casePwd) {
		// Replaces any archive already held in m_zip; false means unlocking or NewZip failed, and
		// m_zip is then null.
		m_zip = initZipPacketStatic(destinationFolder, casePwd);
		if (m_zip == null) {
			return false;
		}
		return true;
	}

	public boolean addFileToZip(String filePath) {
		// m_zip must come from a successful initZipPacket; a null m_zip would throw
		// NullPointerException in the static helper.
		boolean success = addFileToZipStatic(m_zip, filePath);
		return success;
	}

	public boolean addFolderToZip(String sourceFolder) {
		boolean success = addFolderToZipStatic(m_zip, sourceFolder);
		return success;
	}

	public boolean finalizeZipPacket() {
		// Writes and closes the archive built since initZipPacket.
		boolean success = finalizeZipPacketStatic(m_zip);
		return success;
	}

	/**
	 * Runs init, recursive add and write in order; if adding fails the archive is not written, and
	 * m_zip keeps the unwritten archive.
	 */
	public boolean zipFolderAtOnce(String sourceFolder, String destinationFile, String casePwd) {
		boolean success = false;

		m_zip = initZipPacketStatic(destinationFile, casePwd);
		if (m_zip == null) {
			return false;
		}
		success = addFolderToZipStatic(m_zip, sourceFolder);
		if (success) {
			success = finalizeZipPacketStatic(m_zip);
		}
		return success;
	}

	public boolean extractZip(String zipFile, String destinationFolder, String casePwd) {
		// Works apart from m_zip and opens its own archive object.
		boolean success = extractZipStatic(zipFile, destinationFolder, casePwd);
		return success;
	}

	/**
	 * Creates the archive object for destinationFile, unlocks it and sets password-based AES
	 * encryption for its entries; nothing is written until WriteZipAndClose.
	 */
	private static CkZip initZipPacketStatic(String destinationFile, String casePwd) {
		CkZip zip = new CkZip();
		boolean success = zip.UnlockComponent(LICENCE_CODE_ZIP);
		if (success == false) {
			System.out.println(zip.lastErrorText());
			return null;
		}

		success = zip.NewZip(destinationFile);
		if (success == false) {
			System.out.println(zip.lastErrorText());
			return null;
		}

		// AES encryption with a 256-bit key
		zip.put_Encryption(4);
		zip.put_EncryptKeyLength(256);

		// The same password must later be given to extractZip to read the entries.
		zip.put_EncryptPassword(casePwd);

		return zip;
	}

	private static boolean addFileToZipStatic(CkZip zip, String filePath) {
		boolean success = false;
		boolean recurse = false;

		// Appends without recursing into subdirectories.
		success = zip.AppendFiles(filePath, recurse);
		if (success == false) {
			System.out.println(zip.lastErrorText());		
		}

		return success;
	}

	private static boolean addFolderToZipStatic(CkZip zip, String sourceFolder) {
		boolean success = false;
		boolean recurse = true;

		// Wildcard with the platform file separator adds the folder contents recursively
		String recursablePath = sourceFolder + FileTools.getFileSeparator() + "*";
		success = zip.AppendFiles(recursablePath, recurse);
		if (success == false) {
			System.out.println(zip.lastErrorText());
		}

		return success;
	}

	private static boolean finalizeZipPacketStatic(CkZip zip) {
		boolean success = false;

		// Writes the archive to the path given to NewZip and closes it; on failure the library's
		// error text is printed.
		success = zip.WriteZipAndClose();
		if (success == false) {
			System.out.println(zip.lastErrorText());
		}
		System.out.println("CloudEncryptAndZip: Encrypted Zip Created.");

		return success;
	}

	/**
	 * Opens zipFile, sets the password for encrypted entries and extracts into destinationFolder,
	 * returning false if unlocking, opening or extraction fails.
	 */
	private static boolean extractZipStatic(String zipFile, String destinationFolder, String casePwd) {

		CkZip zip = new CkZip();
		boolean success = false;

		success = zip.UnlockComponent(LICENCE_CODE_ZIP);
		if (success == false) {
			System.out.println(zip.lastErrorText());
			return false;
		}

		success = zip.OpenZip(zipFile);
		if (success == false) {
			System.out.println(zip.lastErrorText());
			return false;
		}

		zip.put_DecryptPassword(casePwd);

		int unzipCount = zip.Unzip(destinationFolder);
		// Unzip returns the number of extracted files or a negative value on error, so an archive
		// with zero files still counts as success.
		if (unzipCount < 0) {
			System.out.println(zip.lastErrorText());
			success = false;
		}
		else {
			System.out.println("CloudEncryptAndZip: Zip extraction successful.");
			success = true;
		}

		return success;
	}

	// ***************TEST
	
	public static void main(String[] args) {
		// Runs the string round trip and then the file round trip, printing the results for manual
		// checking.
		StringEncryptionTest();
		FileEncryptionTest();
	}
	
	public static void StringEncryptionTest() {
		loadChilkatNativeLibrary();
		String readableString = "Salattava teksti";
		String casePwd = "SalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasana";
		// Trims the password to its first 63 characters before the round trip.
		casePwd = casePwd.substring(0,63);
		
		System.out.println("caseBwd length " + casePwd.length());
		
		String encryptedString = encryptStringStatic(readableString, casePwd);
		System.out.println("encryptedString: " + encryptedString);
		
		String decryptedString = decryptString(encryptedString, casePwd);
		System.out.println("decryptedString: " + decryptedString);
	}
	
	private static void FileEncryptionTest() {
		loadChilkatNativeLibrary();
		
		InputStream inStream = null;
		OutputStream outStream = null;
		
		try {
			// Create streams
			inStream = new FileInputStream(new File("/projects/images/web.xml"));
			outStream = new FileOutputStream(new File("/projects/images/web_salattu.xml"));
			
			// encryptFileStatic closes both streams, so new streams are opened for the decryption
			// pass below.
			encryptFileStatic(inStream, outStream, "Supersalainen");
			File encrypted = new File("/projects/images/web_salattu.xml");
			// Read after encryptFileStatic has closed the output, so the size includes the final
			// padded chunk.
			System.out.println("Encrypted file size: " + encrypted.length());
			
			inStream = new FileInputStream(new File("/projects/images/web_salattu.xml"));
			outStream = new FileOutputStream(new File("/projects/images/web_purettu.xml"));
			
			decryptFileStatic(inStream, outStream, "Supersalainen");
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("All done..");
	}
}
