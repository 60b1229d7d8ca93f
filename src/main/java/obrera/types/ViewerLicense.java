package obrera.types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * The class represents Viewer License file
 */
public class ViewerLicense implements ILicense {
    
    public static final String LIC_FILE_NAME = "viewer.lic";

    /**
     * A license file is a run of 4-byte records, each holding one feature int stored big-endian
     * and passed through cryptLine.
     */
    private static final int LINE_LENGTH_IN_BYTES = 4;

    private static final byte CRYPT_KEY[] = new byte[] { 0x00, 0x00, 0x00,
            0x00 };

    private LinkedList<FeatureCode> m_licensedFeatures;

    private ViewerLicense(LinkedList<FeatureCode> licensedFeatures) {
        m_licensedFeatures = licensedFeatures;

        // A null list becomes empty, so m_licensedFeatures is never null after this. A non-null
        // list is kept as given, not copied.
        if (m_licensedFeatures == null) {
            m_licensedFeatures = new LinkedList<FeatureCode>();
        }
    }

    /**
     * Creates new ViewerLicense object with given features
     * @param licensedFeatures list of licensed features
     * @return new ViewerLicense object
     */
    public static ILicense createInstance(LinkedList<FeatureCode> licensedFeatures) {
        return new ViewerLicense(licensedFeatures);
    }

    /**
     * Reads viewer.lic file from file system
     * @param filename path to file
     * @return license containing the features read from the file
     * @throws IOException if any I/O error occurs
     */
    public static ILicense readFromFile(String filename) throws IOException {

        LinkedList<FeatureCode> codes = new LinkedList<FeatureCode>();
        File file = new File(filename);
        byte[] data = readAsBytes(file);
        int bufIndex = 0;
        byte[] line = new byte[LINE_LENGTH_IN_BYTES];
        // Bytes after the last full 4-byte record are ignored. An empty file gives a license with
        // no features.
        for (int i = 0; i < data.length; i++) {
            line[bufIndex++] = data[i];

            if (bufIndex >= LINE_LENGTH_IN_BYTES) {
                bufIndex = 0;
                byte[] decrypted = cryptLine(line);
                int code = byteArrayToInt(decrypted);
                // Builds new FeatureCode objects with NUMBER_MODULE and empty text, not the
                // registered instances. Only intValue is used when checking features.
                codes.add(new FeatureCode(code, FeatureCode.NUMBER_MODULE, ""));
            }
        }

        return ViewerLicense.createInstance(codes);
    }

    public void writeToFile(String filename) throws Exception {
        // Each feature takes one record; e.g. 3 features give 12 bytes.
        byte data[] = new byte[m_licensedFeatures.size() * LINE_LENGTH_IN_BYTES];
        int index = 0;
        for (FeatureCode feature : m_licensedFeatures) {
            byte[] code = cryptLine(intToByteArray(feature.intValue()));
            for (int i = 0; i < code.length; i++) {
                data[index++] = code[i];
            }
        }

        writeByteArr(filename, data, false);
    }

    /**
     * Big-endian order: 27 becomes {0, 0, 0, 27}.
     */
    private final static byte[] intToByteArray(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
                (byte) (value >>> 8), (byte) value };
    }

    // Converts byte array to int:
    private final static int byteArrayToInt(byte[] b) {
        // Only b[1]..b[3] are masked, so the top byte keeps its sign. Example: {0, 0, 1, 2} gives
        // 258.
        return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8)
                + (b[3] & 0xFF);
    }

    /**
     * XOR with a repeating key, so the same call encodes on write and decodes on read.
     */
    private static byte[] cryptLine(byte[] data) {
        byte crypted;
        byte key;
        final int max = data.length;
        byte[] newData = new byte[max];
        // Crypt line:
        for (int i = 0; i < max; i++) {
            // Get key:
            int k = i % CRYPT_KEY.length;
            key = CRYPT_KEY[k];
            // Crypto operation:
            crypted = (byte) (data[i] ^ key);
            // Store result:
            newData[i] = crypted;
        }
        // Return crypted buffer:
        return newData;
    }

    /**
     * Reads 'file' to byte array.
     * 
     * @param file file to read
     * @return contents of the file
     * @throws IOException if any I/O error occurs
     */
    private static byte[] readAsBytes(File file) throws IOException {

        // The array is sized once from the file length. Reading continues until read returns -1.
        int size = (int) file.length();
        byte data[] = new byte[size];
        byte buf[] = new byte[1024 * 1024];
        int addr = 0;
        int bytesread = 1;
        FileInputStream fis = new FileInputStream(file);
        while (bytesread > 0) {
            bytesread = fis.read(buf);
            if (bytesread > 0) {
                System.arraycopy(buf, 0, data, addr, bytesread);
                addr += bytesread;
            }
        }
        fis.close();
        return data;
    }

    /**
     * Writes 'byteArr' to 'filename'.
     * 
     * @param filename path to file
     * @param byteArr data to write
     * @param bSetReadOnly whether the file is set read-only afterwards
     * @return the written file
     * @throws IOException if any I/O error occurs
     */
    private static File writeByteArr(String filename, byte[] byteArr,
            boolean bSetReadOnly) throws IOException {
        File file = new File(filename);
        // An existing file at filename is truncated.
        FileOutputStream fos = new FileOutputStream(file);
        // Writes in chunks of at most 1 MiB; e.g. 2.5 MiB goes out as 1, 1 and 0.5 MiB.
        int bytesLeft = byteArr.length;
        int addr = 0;
        // Preferred buffer size:
        final int bufSize = 1024 * 1024;
        // Write the buffer:
        while (bytesLeft > 0) {
            int len;
            // Choose the safe buffer size:
            if (bytesLeft < bufSize) {
                len = bytesLeft;
            } else {
                len = bufSize;
            }
            // Write to file:
            fos.write(byteArr, addr, len);
            // Adjust parameters:
            bytesLeft -= len;
            addr += len;
        }
        fos.close();

        if (bSetReadOnly) {
            file.setReadOnly();
        }

        return file;
    }

    @Override
    public int getLicensedSoftwareId() {
        // This is the index of the viewer list in FeatureCode.m_SW_ModsAndFeats, so
        // FeatureCode.values(2) gives the features this software can hold.
        return 2;
    }

    @Override
    public boolean isModuleOrFeatureLicensed(int code) {
        // Matches by int value, because features read from a file are not the registered
        // instances.
        boolean found = false;
        if (m_licensedFeatures != null) {
            for (FeatureCode feat : m_licensedFeatures) {
                if (feat.intValue() == code) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    @Override
    public int getModuleOrFeatureExpirationDays(int featureCode) {
        // This license type tracks no expiry or seats: acquire calls always succeed and release
        // calls do nothing.
        return 0;
    }

    @Override
    public boolean acquireLicense() throws LicenseExpiredException {
        return true;
    }

    @Override
    public void releaseLicense() {
        // empty
    }

    @Override
    public boolean acquireModule(int moduleCode) {
        return true;
    }

    @Override
    public void releaseModule(int moduleCode) {
        // empty
    }

    public String getLicensedTo() {
        return "";
    }

    public static void main(String[] args) {
        try {
            // Round trip: writes every RX software feature, then reads the same file back.
            LinkedList<FeatureCode> feats = FeatureCode
                    .values(0);
            ViewerLicense lic = new ViewerLicense(feats);

            lic.writeToFile("C:\\testilic.txt");

            ViewerLicense lic2 = (ViewerLicense) ViewerLicense
                    .readFromFile("C:\\testilic.txt");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
