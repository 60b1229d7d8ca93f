package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.Element;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 *
 * This class contains static methods to read and write files, has abilities to
 * load from and write to an array
 *
 * Several types of image-formats are supported - note that the support depends
 * on the installed jai-libraries!
 *
 *
 */
public class IpFile {

    /**
     * Directory separator used within project.
     *
     */
    public static final String DIR_SEPARATOR = "/";
    /**
     * The order is the format code used elsewhere: 0=tif, 1=jpg, 2=bmp, 3=png; writeImage indexes
     * this array with nFormat and branches on 0 and 1.
     */
    private static final String[] SUFFIXES = {
        "tif",
        "jpg",
        "bmp",
        "png"
    };
    
    // Default value for image which has no corresponding dpi value present
    public static final int DEFAULT_DPI_VALUE = 96;

    /**
     * No constructor available!.
     *
     */
    private IpFile() {
    }

    /**
     * Load a Dicom-image which integrated by Dicom-Module to core-module. This
     * method uses java-reflection to adapt the load-procedure from the
     * Dicom-library, which cannot be referenced within the core-library.
     *
     * @param arrImage The byte-array (containing the complete file)
     * @return The corresponding BufferedImage of the Dicom-image.
     *
     * @throws Exception
     */
    private static BufferedImage readDicomImage(byte[] arrImage) throws Exception {
        // The class is looked up by name at run time, so a missing DICOM module shows up here as
        // ClassNotFoundException, not at compile time.
        ClassLoader classLoader = IpFile.class.getClassLoader();
        // Load the DcmImage class
        Class<?> aClass = classLoader.loadClass("valroro.service.DcmImage");
        //Get Constructor
        Constructor con = aClass.getDeclaredConstructor();
        // Get new Instance
        Object inst = con.newInstance();
        // Get loadImage method of DcmImage
        Method loadMethod = aClass.getDeclaredMethod("loadImage", arrImage.getClass());
        // Invoke loadImage method
        loadMethod.invoke(inst, new Object[]{arrImage});
        // Get getImage method of DcmImage
        Method getMethod = aClass.getDeclaredMethod("getImage");
        // Get BufferedImage
        return (BufferedImage) getMethod.invoke(inst);
    }

    /**
     * Load a Dicom-image which integrated by Dicom-Module to core-module. This
     * method uses java-reflection to adapt the load-procedure from the
     * Dicom-library, which cannot be referenced within the core-library.
     *
     * @param fileName Complete path to file
     * @return The corresponding BufferedImage of the Dicom-image.
     *
     * @throws Exception
     */
    private static BufferedImage readDicomImage(String fileName) throws Exception {
        // Same reflective lookup as the array variant, but loads through loadFile(File).
        ClassLoader classLoader = IpFile.class.getClassLoader();
        // Load the DcmImage class
        Class<?> aClass = classLoader.loadClass("valroro.service.DcmImage");
        //Get Constructor
        Constructor con = aClass.getDeclaredConstructor();
        // Get new Instance
        Object inst = con.newInstance();
        // Create file
        File f = new File(fileName);
        // Get loadFile method of DcmImage
        Method loadMethod = aClass.getDeclaredMethod("loadFile", f.getClass());
        // Invoke loadFile method
        loadMethod.invoke(inst, f);
        // Get getImage method of DcmImage
        Method getMethod = aClass.getDeclaredMethod("getImage");
        // Get BufferedImage
        return (BufferedImage) getMethod.invoke(inst);
    }

    /**
     * Reads an Image from given Filename (Array). The calling routine uses an
     * ImageReader which sets an ImageInputStream to read the image.
     *
     * @param arrImage File-image as bytfield.
     * @param reader
     * @return BufferedImage
     * @throws IOException
     * @throws Exception
     */
    private static BufferedImage readAsBufferedImage(byte[] arrImage, ImageReader reader) throws IOException, Exception {
        BufferedImage image = null;
        ByteArrayInputStream bis = null;
        ImageInputStream iis = null;
        try {
            bis = new ByteArrayInputStream(arrImage);
            iis = new MemoryCacheImageInputStream(bis);
            // seekForwardOnly=true, so the reader may drop data it has passed; only image 0 is
            // read.
            reader.setInput(iis, true);
        } catch (Exception ex) {
            throw new IOException("Failed to read image" + ex.getMessage());
        }
        try {
            image = reader.read(0);
            // changing to componentcolor model
            image = ImageTools.changeIndexToComponentCM(image);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        } finally {
            // Closing the stream here releases the cached input whether decoding succeeded or not.
            iis.close();
        }
        return image;
    }

    /**
     * Reads an Image from given Filename. The calling routine uses an
     * ImageReader which sets an ImageInputStream to read the image.
     *
     * @param strFileName the File to read
     * @param reader
     * @return BufferedImage
     * @throws IOException
     * @throws Exception
     */
    private static BufferedImage readAsBufferedImage(String strFileName, ImageReader reader) throws IOException, Exception {
        BufferedImage image = null;
        InputStream is = null;
        ImageInputStream iis = null;
        try {
            is = new FileInputStream(new File(strFileName));
            // createImageInputStream may return null when no stream provider applies, and the
            // finally block below would then fail on iis.close().
            iis = ImageIO.createImageInputStream(is);
            reader.setInput(iis, true);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage() + "\n" + strFileName);
        }
        try {
            image = reader.read(0);
            // changing to componentcolor model
            image = ImageTools.changeIndexToComponentCM(image);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage() + "\n" + strFileName);
        } finally {
            // The ImageInputStream is closed before the FileInputStream it wraps.
            iis.close();
            is.close();
        }
        return image;
    }

    /**
     * Reads an Image from given Filename. The calling routine uses an
     * ImageReader.
     *
     * @param strFileName the File to read
     * @param strFormat
     * @return BufferedImage
     * @throws java.io.IOException
     * @throws java.lang.Exception
     * @see readAsBufferedImage(String strFileName, ImageReader reader)
     */
    public static BufferedImage readAsBufferedImage(String strFileName, String strFormat) throws IOException, Exception {
        // Check if Image is a Dicom-Image
        if (strFormat.equals("dcm")) {
            // The "dcm" match is exact and case-sensitive; "DCM" falls through to the ImageIO
            // readers.
            return readDicomImage(strFileName);
        }
        BufferedImage image = null;
        ImageReader reader = null;
        Iterator it = null;
        try {
            it = ImageIO.getImageReadersBySuffix(strFormat);
        } catch (Exception ex) {
            throw new IOException("readAsBufferedImage()/no reader for \n" + strFileName + " " + strFormat + "\n" + ex);
        }
        // Each registered reader for the suffix is tried in turn until one returns an image;
        // failures are only logged.
        while (it.hasNext() && image == null) {
            reader = (ImageReader) it.next();
            try {
                image = readAsBufferedImage(strFileName, reader);
                image = ImageTools.changeIndexToComponentCM(image);
            } catch (Exception ignored) {
                image = null;
                System.out.println("IpFile:readAsBufferedImage:" + reader.getClass().getName() +
                        ":unable to read:" + ignored.getMessage());

            } finally {
                // Every reader is disposed after its attempt, successful or not, so none is
                // reused.
                reader.dispose();
            }
        }
        
        Exception jai_exp = null;
        if (image == null) {
            // the readers for the suffix failed, try any reader that knows the content
            try {
                image = ImageIO.read(new File(strFileName));
                image = ImageTools.changeIndexToComponentCM(image);
            } catch (Exception e) {
                jai_exp = e;
            }
        }
        if (image == null) {
            // read using imageProJ.dll
            image = ImageTools.readJpegWithImageProJ(strFileName);
        }
        // The JAI exception, if any, is logged here because it is not rethrown.
        if (image == null) {
            RxLogWriter.writeLogMsg("IpFile:readAsBufferedImage: imageProJ.dll:unable to read: " +
                    (jai_exp != null ? jai_exp.getMessage() : " noexp "));
        }

        // Every decoder failed, so callers get an IOException and never a null image.
        if (image == null) {
            throw new IOException("readAsBufferedImage(), failed to read image " + strFileName + " " + strFormat);
        }

        return image;
    }

    /**
     * Reads an Image from given Filename (byte array). The calling routine uses
     * an ImageReader.
     *
     * @param arrImage Image-file as bytfield.
     * @param strFormat Suffix that specifies file format.
     * @return BufferedImage
     * @throws java.io.IOException
     * @throws java.lang.Exception
     * @see readAsBufferedImage(String strFileName, ImageReader reader)
     */
    public static BufferedImage readAsBufferedImage(byte[] arrImage, String strFormat) throws IOException, Exception {
        // Check if Image is a Dicom-Image
        if (strFormat.equals("dcm")) {
            return readDicomImage(arrImage);
        }
        BufferedImage image = null;
        ImageReader reader = null;
        Iterator it = null;
        // Records that an ImageIO reader failed on 12-bit JPEG in a 64-bit process, so the JAI
        // step is skipped.
        boolean jpeg12on64= false;
        try {
            it = ImageIO.getImageReadersBySuffix(strFormat);
        } catch (Exception ex) {
            throw new IOException("readAsBufferedImage()/no reader for \n" + strFormat + "\n" + ex);
        }
        while (it.hasNext() && image == null) {
            reader = (ImageReader) it.next();
            try {
                image = readAsBufferedImage(arrImage, reader);
                image = ImageTools.changeIndexToComponentCM(image);
            } catch (Exception ignored) {
                image = null;
                String msg= ignored.getMessage();
                System.out.println("IpFile:readAsBufferedImage:" + reader.getClass().getName() +
                        ":unable to read:" + msg);
                // check for 12bit jpeg, if this happens on 64bit process
                if( msg != null && msg.startsWith("Unsupported JPEG data precision 12")){
                    if( RxTools.is64bitProcess()){
                        jpeg12on64= true;
                    }
                }
            } finally {
                reader.dispose();
            }
        }

        // When jpeg12on64 is set, decoding goes straight from ImageIO to the native reader.
        if (image == null && !jpeg12on64) {
            // the readers for the suffix failed, try any reader that knows the content
            ByteArrayInputStream bis = new ByteArrayInputStream(arrImage);
            try {
                image = ImageIO.read(bis);
                image = ImageTools.changeIndexToComponentCM(image);
            } catch (Exception ignored) {
                image = null;
                System.out.println("IpFile:readAsBufferedImage:JAI unable to read:" + ignored.getMessage());
            }
        }
        if (image == null) {
            // write temp file and use imageProJ.dll
            String strFileName = FileTools.getTempDir() + "rx_temp" + System.nanoTime() + "." + strFormat;
            // A write failure here is not caught, so it escapes before the delete.
            FileTools.writeByteArr(strFileName, arrImage, false);
            image = ImageTools.readJpegWithImageProJ(strFileName);
            File f= new File( strFileName );
            // The temp file is removed once read; delete's return value is ignored.
            f.delete();
        }

        if (image == null) {
            throw new IOException("readAsBufferedImage(), failed to read image " + strFormat);
        }

        return image;
    }

    /**
     * Check if an image has an alpha-channel and, if so, draw it onto an
     * RGB image without alpha.
     *
     * @param image
     * @return image without alpha channel
     */
    private static BufferedImage checkAlpha(BufferedImage image) {
        // JPEG has no alpha channel, so images with alpha are flattened to opaque RGB before
        // writing.
        if (image.getColorModel().hasAlpha()) {
            System.out.println("JPEG with transparency!!");
            int w = image.getWidth();
            int h = image.getHeight();
            int destType = BufferedImage.TYPE_INT_RGB;
            BufferedImage image2 = new BufferedImage(w, h, destType);
            // Drawing onto TYPE_INT_RGB drops the alpha.
            image2.createGraphics().drawImage(image, null, 0, 0);
            image = image2;
        }
        return image;
    }

    /**
     * Write an image to a file with given specifications. The calling-routine
     * sets an ImageOutputStream to write to.
     *
     *
     * @param strFileName Target file of the resulting image.
     * @param nFormat used for qualitly-modification.
     * @param image image to write
     * @param writer
     * @param fCompressionQuality compression quality 0.0-1.0
     * @param bSetReadOnly true=set image to read only
     * @param nDPIvalue dpi value to store in the image, 0=none
     * @throws java.io.IOException
     * @throws java.lang.Exception
     */
    private static void writeImage(String strFileName, int nFormat, BufferedImage image, ImageWriter writer,
            float fCompressionQuality, boolean bSetReadOnly, int nDPIvalue) throws IOException, Exception {

        FileImageOutputStream fios = null;
        ImageWriteParam iwp = null;

        File file = null;
        try {
            file = new File(strFileName);
            fios = new FileImageOutputStream(file);
            writer.setOutput(fios);
            iwp = writer.getDefaultWriteParam();
            // Explicit compression quality is set only for JPEG (format 1); other formats keep the
            // writer's default.
            if (nFormat == 1 && iwp != null) {
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                iwp.getCompressionMode();
                iwp.setCompressionQuality(fCompressionQuality);
            }
        } catch (IOException ex) {
            System.out.println(ex);
            if (fios != null) {
                fios.close();
                fios = null;
            }
            // The stream is closed before the error is rethrown so the file handle is released.
            throw ex;
        }
        try {
            // write DPI metadata for TIFF and JPEG formats
            if (iwp != null) {
                // DPI is written into TIFF through the TIFF plugin's native metadata tree;
                // nDPIvalue 0 writes no resolution tags.
                if (nFormat == 0 && nDPIvalue > 0) { // Format: Tiff
                    ImageTypeSpecifier imageType = ImageTypeSpecifier.createFromRenderedImage(image);
                    IIOMetadata imageMetadata = writer.getDefaultImageMetadata(imageType, iwp);
                    setDPIViaDOM(imageMetadata, nDPIvalue);
                    IIOImage iioimage = new IIOImage(image, null, imageMetadata);
                    writer.write(iioimage);
                } else if (nFormat == 1 && nDPIvalue > 0) {
                    // This branch runs only when nDPIvalue > 0, so this test is never true.
                    if( nDPIvalue == 0 ){
                        nDPIvalue= DEFAULT_DPI_VALUE; // default dpi value
                    }
                    ImageTypeSpecifier its = new ImageTypeSpecifier(image);
                    IIOMetadata data = writer.getDefaultImageMetadata(its, iwp);
                    // Some writers return no default metadata for this image type; the image is
                    // then written without DPI.
                    if( data == null ){
                        // workaround for unsupported ImageTypeSpecifier
                        System.out.println("IpFile:writeImage:"+its+":"+iwp);
                        IIOImage iioimage = new IIOImage(image, null, null);
                        writer.write(null,iioimage,iwp);                           
                    }else{
                        // building correct metadata tree
                        String formatName = "javax_imageio_jpeg_image_1.0";
                        Element tree = (Element) data.getAsTree(formatName);
                        // Assumes the default JPEG metadata holds an app0JFIF node; without one,
                        // item(0) is null and setAttribute throws.
                        Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
                        jfif.setAttribute("Xdensity", Integer.toString(nDPIvalue));
                        jfif.setAttribute("Ydensity", Integer.toString(nDPIvalue));
                        // resUnits 1 makes Xdensity and Ydensity dots per inch, so 300 means 300
                        // dpi.
                        jfif.setAttribute("resUnits", "1");//1 dpi 2 dpcm
                        // updating valid metadata
                        data.mergeTree(formatName, tree);
                        IIOImage iioimage = new IIOImage(image, null, data);
                        writer.write(null,iioimage, iwp);
                    }
                } else {
                    IIOImage iioimage = new IIOImage(image, null, null);
                    writer.write(null, iioimage, iwp);
                }
            } else {
                // A writer with no default write param writes the image with no metadata and no
                // quality setting.
                writer.write(image);
            }
            // The stream must be closed before setReadOnly, so the file is complete when it is
            // locked.
            fios.close();
            if (bSetReadOnly) {
                file.setReadOnly();
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            fios.close();
            throw new Exception(ex.getMessage() + "\n" + strFileName);
        }

    }

    /**
     * Write an image to a file.
     *
     * @param image image to write
     * @param strFileName target file
     * @param nFormat target format 0=TIFF 1=JPEG 2=BMP 3=PNG
     * @param fCompressionQuality compression quality 0.0-1.0
     * @param bSetReadOnly true=set image to read only
     * @param nDPIvalue dpi value to store in the image, 0=none
     * @exception IOException
     */
    public static void writeImage(BufferedImage image, String strFileName, int nFormat, float fCompressionQuality, boolean bSetReadOnly, int nDPIvalue) throws IOException {
        // check transparency for jpeg
        if (nFormat == 1) {
            image = checkAlpha(image);
        }

        // writer part
        ImageWriter writer = null;
        Iterator it = null;
        boolean bWritten = false;
        try {
            // nFormat indexes SUFFIXES directly; a value outside 0..3 throws
            // ArrayIndexOutOfBoundsException, not IOException.
            it = ImageIO.getImageWritersBySuffix(SUFFIXES[nFormat]);
        } catch (Exception ex) {
            throw new IOException("writeImage() " + ex);
        }
        while (it.hasNext() && !bWritten) {
            writer = (ImageWriter) it.next();
            try {
                writeImage(strFileName, nFormat, image, writer, fCompressionQuality, bSetReadOnly, nDPIvalue);
                bWritten = true;
            } catch (IOException ex) {
                ex.printStackTrace(System.out);
                writer.dispose();
                throw ex;
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            } finally {
                writer.dispose();
            }
        }
        // Reached when no writer exists for the suffix or every writer failed.
        if (!bWritten) {
            throw new IOException("writeImage() failed for: " + strFileName);
        }
    }

    /**
     * Write an image to memory-array.
     *
     * @param image
     * @param format target-format: tif, jpg, bmp or png
     * @return the encoded image
     * @throws java.io.IOException
     * @throws java.lang.Exception
     * @see writeImage(BufferedImage image, String strFileName, int nFormat, float
     * fCompressionQuality, boolean bSetReadOnly, int nDPIvalue)
     */
    public static byte[] writeImageToArray(BufferedImage image, String format) throws IOException, Exception {
        // In-memory encoding always uses 0.9 quality, not read-only, and no DPI.
        float fCompressionQuality = 0.9f;
        // The temp file is created before the format check, so an invalid format leaves it behind.
        File file = File.createTempFile("_PM_TMP_", "." + format);
        int nFormat = -1;
        for (int n = 0; n < SUFFIXES.length; n++) {
            // The match is exact, so "jpeg" or "TIF" is rejected.
            if (format.equals(SUFFIXES[n])) {
                nFormat = n;
            }
        }
        if (nFormat < 0) {
            throw new Exception("Invalid image format " + format);
        }
        String strFileName = file.getAbsolutePath();
        writeImage(image, strFileName, nFormat, fCompressionQuality, false,0);
        byte[] arrImage = FileTools.readAsBytes(strFileName);
        // delete tmp file
        file.delete();
        return arrImage;
    }
    /**
     * This is the native metadata format name of the JDK's TIFF plugin; setDPIViaDOM reads
     * and writes the tree under it.
     */
    private static String METADATA_NAME = "javax_imageio_tiff_image_1.0";

    /**
     * The new resolution fields are appended to the first TIFFIFD, then the whole tree is written
     * back.
     */
    private static void setDPIViaDOM(IIOMetadata imageMetadata, int nDPIval) throws IIOInvalidTreeException {
        // Derive the TIFFDirectory from the metadata
        IIOMetadataNode root = (IIOMetadataNode) imageMetadata.getAsTree(METADATA_NAME);
        IIOMetadataNode ifd = (IIOMetadataNode) root.getElementsByTagName("TIFFIFD").item(0);

        // Get X and Y resolution tags.
        BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
        TIFFTag tagXRes = base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION);
        TIFFTag tagYRes = base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION);

        // Create RationalType nodes at the given dpi for horizontal and vertical resolutions.
        IIOMetadataNode nodeXRes = createRationalNode(tagXRes.getName(), tagXRes.getNumber(), nDPIval, 1);
        IIOMetadataNode nodeYRes = createRationalNode(tagYRes.getName(), tagYRes.getNumber(), nDPIval, 1);

        // Append these nodes to the TIFFIFD node.
        ifd.appendChild(nodeXRes);
        ifd.appendChild(nodeYRes);

        // Plug this value into the IIOMetadata object.
        imageMetadata.setFromTree(METADATA_NAME, root);
    }

    /**
     * Builds a TIFFField node with a single TIFFRational child holding "numerator/denominator".
     */
    private static IIOMetadataNode createRationalNode(String tagName, int tagNumber, int numerator, int denominator) {
        IIOMetadataNode field = new IIOMetadataNode("TIFFField");
        field.setAttribute("name", tagName);
        field.setAttribute("number", "" + tagNumber);
        IIOMetadataNode rational = new IIOMetadataNode("TIFFRational");
        rational.setAttribute("value", numerator + "/" + denominator);
        IIOMetadataNode rationals = new IIOMetadataNode("TIFFRationals");
        rationals.appendChild(rational);
        field.appendChild(rationals);

        return field;
    }

    private static void show_stat(BufferedImage image) {
        int[] sizes = null;
        if (image != null) {
            System.out.println("Width: " + image.getWidth());
            System.out.println("Heigth: " + image.getHeight());
            System.out.println("Type: " + image.getType());
            ColorModel cm = image.getColorModel();
            sizes = cm.getComponentSize();
            for (int n = 0; n < sizes.length; n++) {
                System.out.println(n + " size: " + sizes[n]);
            }
            image.getSampleModel();
            if (sizes != null) {
                System.out.println("Len " + sizes.length);
            }
        }
    }

    /**
     * Get current Time as String.
     *
     * @return String of current time.
     */
    public static String getDebugTimeString() {
        // at first get actual DateTime 
        Calendar rightNow = Calendar.getInstance();
        String strHour = Integer.toString(rightNow.get(Calendar.HOUR));
        String strMinute = Integer.toString(rightNow.get(Calendar.MINUTE));
        String strSecond = Integer.toString(rightNow.get(Calendar.SECOND));
        String strMS = Integer.toString(rightNow.get(Calendar.MILLISECOND));
        // HOUR is the 12-hour field, and values are not zero-padded; e.g. 3:05:07.042 PM reads
        // "3:5:7:42".
        return new String(strHour + ":" + strMinute + ":" + strSecond + ":" + strMS);
    }

}
