/*
 * Writes a scanned 3D model to one file made of a text header followed by binary sections. The
 * writeFile overload without a triangle mask builds an all-zero mask and delegates to the full
 * overload. The full overload writes "KEY value" header lines separated by linefeeds, then the
 * mesh point records, the triangle mask and two PNG-encoded images. Both images are encoded in
 * memory by getImageAsByteArr before the header is finished, because their byte sizes are header
 * values written ahead of the image data. The static log stream is shared by writeFile and
 * getImageAsByteArr.
 */
package obrevex;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point3d;

public class FileCreator {
  /**
   * Static although the constructor sets it, so every instance and the static getImageAsByteArr
   * use whichever log the latest constructor passed; null suppresses the log output.
   */
  private static PrintStream m_Log = null;

  private static final byte DELIMITER = (byte)'\n'; // delimiter is linefeed &
                                                    // can be only once between
                                                    // items
  private static final byte SPACE = (byte)' '; // one space after "item" and
                                               // before "value"

  /*
   * File should begin with the FACESCAN value & delimiter. Items written as
   * [item] [SPACE] [value] [DELIMITER]
   */
  private static final String FACESCAN = "PROFACE";

  // This identifies the version of speced file
  // At begin of updating file must update also this version
  private static final String VERSION = "VERSION";
  /**
   * Written as the value of the VERSION header line, right after the magic first line.
   */
  private static final String VERSION_VALUE = "003";

  private static final String SERIAL_NUMBER = "SERIAL_NUMBER";
  private static final String DATE = "DATE";
  private static final String TIME = "TIME";
  private static final String GEO_GRID_WIDTH = "GEO_GRID_WIDTH";
  private static final String GEO_GRID_HEIGHT = "GEO_GRID_HEIGHT";
  private static final String GEO_POINT_SIZE = "GEO_POINT_SIZE";
  /**
   * Bytes per mesh point record written after GEO_START: one validity flag byte plus three 8-byte
   * doubles, 1 + 3 × 8 = 25.
   */
  private static final String GEO_POINT_SIZE_VALUE = "25";
  private static final String OFFSET_X = "OFFSET_X";
  private static final String OFFSET_Y = "OFFSET_Y";
  private static final String OFFSET_Z = "OFFSET_Z";
  private static final String OFFSET_RX = "OFFSET_RX";
  private static final String OFFSET_RY = "OFFSET_RY";
  private static final String OFFSET_RZ = "OFFSET_RZ";
  private static final String TARGET_X = "TARGET_X";
  private static final String TARGET_Y = "TARGET_Y";
  private static final String TARGET_Z = "TARGET_Z";
  private static final String XRAY_TARGET_X = "XRAY_TARGET_X";
  private static final String XRAY_TARGET_Y = "XRAY_TARGET_Y";
  private static final String XRAY_TARGET_Z = "XRAY_TARGET_Z";
  /**
   * Header key whose value is the byte length of the triangle mask; it tells a reader where the
   * mask ends, since the mask is followed by the TEX_START marker with no delimiter between them.
   */
  private static final String DISABLED_TRIANGLE_ARRAY_SIZE = "DISABLED_TRIANGLE_ARRAY_SIZE";
  
  private static final String TEX_FORMAT = "TEX_FORMAT";
  /**
   * Lowercased before use, since getImageAsByteArr selects an ImageIO writer by this format name.
   */
  private static final String TEX_FORMAT_VALUE = "PNG";
  private static final String TEX_SIZE = "TEX_SIZE";
  private static final String THUMB_FORMAT = "THUMB_FORMAT";
  private static final String THUMB_FORMAT_VALUE = "PNG";
  private static final String THUMB_SIZE = "THUMB_SIZE";
  private static final String GEO_START = "GEO_START";
  private static final String TEX_START = "TEX_START";
  private static final String THUMB_START = "THUMB_START";
  
  /**
   * Creates instance of FileCreator. Log file is used for error messages.
   * 
   */
  public FileCreator(PrintStream log) {
    // Assigns the static field through this, so constructing a second FileCreator replaces the log
    // of the first one as well.
    this.m_Log = log;
  }

  /**
   * Writes the 3D model in given file
   */
  public void writeFile(String filename, BufferedImage texImage,
      BufferedImage thumbImage, int gridWidth, int gridHeight, Point3d[] mesh, double offsetX, double offsetY, double offsetZ, double offsetRx,
      double offsetRy, double offsetRz, double targetX, double targetY, double targetZ, double xrayTargetX, double xrayTargetY, double xrayTargetZ, String serialnumber)     
  {
    // A grid of gridWidth × gridHeight points has (gridWidth − 1) × (gridHeight − 1) cells, each
    // split into two triangles; e.g. a 4 × 3 grid gives 3 × 2 cells and 12 triangles, and a grid
    // one point wide gives zero triangles and an empty mask.
    int triXCount = gridWidth - 1;
    int triYCount = gridHeight - 1;
    int triangleCount = 2 * triXCount * triYCount;
    
    // Rounds up to whole bytes at one bit per triangle: 12 triangles give 12 / 8 + 1 = 2 bytes,
    // while 32 triangles divide evenly into 4.
    int disabledTrianglesByteCount = triangleCount;
    if (disabledTrianglesByteCount % 8 == 0) {
        disabledTrianglesByteCount = disabledTrianglesByteCount/8; 
    } else {
        disabledTrianglesByteCount = disabledTrianglesByteCount/8 + 1; 
    }
    byte[] disabledTriangles = new byte[disabledTrianglesByteCount]; // All enabled (0)
    writeFile(filename, texImage, thumbImage, gridWidth, gridHeight, mesh, disabledTriangles, offsetX, offsetY, offsetZ, offsetRx, offsetRy, offsetRz, targetX, targetY, targetZ, xrayTargetX, xrayTargetY, xrayTargetZ, serialnumber);
  }
  
  public void writeFile(String filename, BufferedImage texImage,
      BufferedImage thumbImage, int gridWidth, int gridHeight, Point3d[] mesh, byte[] disabledTriangles, double offsetX,
      double offsetY, double offsetZ, double offsetRx, double offsetRy,
      double offsetRz, double targetX, double targetY, double targetZ, double xrayTargetX, double xrayTargetY, double xrayTargetZ, String serialnumber) {
    // Declared outside the try so the catch block can close a stream that failed midway.
    DataOutputStream out = null;  
    String dateStr;
    String timeStr;
    try {
      // FileOutputStream creates or truncates the file, so on failure a partial file remains on
      // disk; the catch block does not delete it.
      out = new DataOutputStream(new FileOutputStream(filename));
      
      // FACESCAN and delimiter
      out.write(FACESCAN.getBytes(), 0, FACESCAN.length());
      out.write((int) DELIMITER);

      // VERSION
      out.write(VERSION.getBytes(), 0, VERSION.length());
      out.write((int) SPACE);
      out.write(VERSION_VALUE.getBytes(), 0, VERSION_VALUE.length());
      out.write((int) DELIMITER);
      
      // DATE
      dateStr = TimeTools.getDateString();
      out.write(DATE.getBytes(), 0, DATE.length());
      out.write((int) SPACE);
      out.write(dateStr.getBytes(), 0, dateStr.length());
      out.write((int) DELIMITER);

      // TIME
      timeStr = TimeTools.getTimeString();
      out.write(TIME.getBytes(), 0, TIME.length());
      out.write((int) SPACE);
      out.write(timeStr.getBytes(), 0, timeStr.length());
      out.write((int) DELIMITER);
      
      // SERIAL_NUMBER
      out.write(SERIAL_NUMBER.getBytes(), 0, SERIAL_NUMBER.length());
      out.write((int) SPACE);
      // The char count is used as the byte count, so the serial number is expected to encode as
      // one byte per character; a null serial number throws here and ends in the catch block.
      out.write(serialnumber.getBytes(), 0, serialnumber.length());
      out.write((int) DELIMITER);

      // GEO_GRID_WIDTH
      out.write(GEO_GRID_WIDTH.getBytes(), 0, GEO_GRID_WIDTH.length());
      out.write((int) SPACE);
      // Numbers are written as their decimal text from String.valueOf, e.g. 640 becomes the three
      // bytes "640".
      out.write(String.valueOf(gridWidth).getBytes(), 0,
                String.valueOf(gridWidth).length());
      out.write((int) DELIMITER);

      // GEO_GRID_HEIGHT
      out.write(GEO_GRID_HEIGHT.getBytes(), 0, GEO_GRID_HEIGHT.length());
      out.write((int) SPACE);
      out.write(String.valueOf(gridHeight).getBytes(), 0,
                String.valueOf(gridHeight).length());
      out.write((int) DELIMITER);

      // GEO_POINT_SIZE
      out.write(GEO_POINT_SIZE.getBytes(), 0, GEO_POINT_SIZE.length());
      out.write((int) SPACE);
      out.write(GEO_POINT_SIZE_VALUE.getBytes(), 0,
                GEO_POINT_SIZE_VALUE.length());
      out.write((int) DELIMITER);

      // OFFSET_X
      out.write(OFFSET_X.getBytes(), 0, OFFSET_X.length());
      out.write((int) SPACE);
      // Doubles use Java's Double.toString form, so 0.5 is written as "0.5" and 1e-7 as "1.0E-7";
      // a reader must parse that notation.
      out.write(String.valueOf(offsetX).getBytes(), 0,
                String.valueOf(offsetX).length());
      out.write((int) DELIMITER);

      // OFFSET_Y
      out.write(OFFSET_Y.getBytes(), 0, OFFSET_Y.length());
      out.write((int) SPACE);
      out.write(String.valueOf(offsetY).getBytes(), 0,
                String.valueOf(offsetY).length());
      out.write((int) DELIMITER);

      // OFFSET_Z
      out.write(OFFSET_Z.getBytes(), 0, OFFSET_Z.length());
      out.write((int) SPACE);
      out.write(String.valueOf(offsetZ).getBytes(), 0,
                String.valueOf(offsetZ).length());
      out.write((int) DELIMITER);

      // OFFSET_RX
      out.write(OFFSET_RX.getBytes(), 0, OFFSET_RX.length());
      out.write((int) SPACE);
      out.write(String.valueOf(offsetRx).getBytes(), 0,
                String.valueOf(offsetRx).length());
      out.write((int) DELIMITER);

      // OFFSET_RY
      out.write(OFFSET_RY.getBytes(), 0, OFFSET_RY.length());
      out.write((int) SPACE);
      out.write(String.valueOf(offsetRy).getBytes(), 0,
                String.valueOf(offsetRy).length());
      out.write((int) DELIMITER);

      // OFFSET_RZ
      out.write(OFFSET_RZ.getBytes(), 0, OFFSET_RZ.length());
      out.write((int) SPACE);
      out.write(String.valueOf(offsetRz).getBytes(), 0,
                String.valueOf(offsetRz).length());
      out.write((int) DELIMITER);

      // TARGET_X
      out.write(TARGET_X.getBytes(), 0, TARGET_X.length());
      out.write((int) SPACE);
      out.write(String.valueOf(targetX).getBytes(), 0,
                String.valueOf(targetX).length());
      out.write((int) DELIMITER);

      // TARGET_Y
      out.write(TARGET_Y.getBytes(), 0, TARGET_Y.length());
      out.write((int) SPACE);
      out.write(String.valueOf(targetY).getBytes(), 0,
                String.valueOf(targetY).length());
      out.write((int) DELIMITER);

      // TARGET_Z
      out.write(TARGET_Z.getBytes(), 0, TARGET_Z.length());
      out.write((int) SPACE);
      out.write(String.valueOf(targetZ).getBytes(), 0,
                String.valueOf(targetZ).length());
      out.write((int) DELIMITER);

      // XRAY_TARGET_X
      out.write(XRAY_TARGET_X.getBytes(), 0, XRAY_TARGET_X.length());
      out.write((int) SPACE);
      out.write(String.valueOf(xrayTargetX).getBytes(), 0,
                String.valueOf(xrayTargetX).length());
      out.write((int) DELIMITER);

      // XRAY_TARGET_Y
      out.write(XRAY_TARGET_Y.getBytes(), 0, XRAY_TARGET_Y.length());
      out.write((int) SPACE);
      out.write(String.valueOf(xrayTargetY).getBytes(), 0,
                String.valueOf(xrayTargetY).length());
      out.write((int) DELIMITER);

      // XRAY_TARGET_Z
      out.write(XRAY_TARGET_Z.getBytes(), 0, XRAY_TARGET_Z.length());
      out.write((int) SPACE);
      out.write(String.valueOf(xrayTargetZ).getBytes(), 0,
                String.valueOf(xrayTargetZ).length());
      out.write((int) DELIMITER);

      // DISABLED_TRIANGLE_ARRAY_SIZE
      out.write(DISABLED_TRIANGLE_ARRAY_SIZE.getBytes(), 0, DISABLED_TRIANGLE_ARRAY_SIZE.length());
      out.write((int) SPACE);
      // Records the mask's actual length, so a caller-supplied mask is written as given and is not
      // checked against the grid size.
      out.write(String.valueOf(disabledTriangles.length).getBytes(), 0, String.valueOf(disabledTriangles.length).length());
      out.write((int) DELIMITER);
      
      // TEX_FORMAT
      out.write(TEX_FORMAT.getBytes(), 0, TEX_FORMAT.length());
      out.write((int) SPACE);
      out.write(TEX_FORMAT_VALUE.getBytes(), 0, TEX_FORMAT_VALUE.length());
      out.write((int) DELIMITER);

      // TEX_SIZE
      out.write(TEX_SIZE.getBytes(), 0, TEX_SIZE.length());
      out.write((int) SPACE);
      // Need to get byte buffer for texture image prior to writing because of
      // TexSize is before binary data in output stream
      byte[] texBytes = getImageAsByteArr(texImage,
                                          TEX_FORMAT_VALUE.toLowerCase());
      // The header value is the byte count of the encoded PNG, not a pixel count; a null return
      // from getImageAsByteArr makes this line throw, which ends in the catch block's
      // RuntimeException.
      String texFileSizeInBytes = String.valueOf(texBytes.length);
      out.write(texFileSizeInBytes.getBytes(), 0, texFileSizeInBytes.length());
      out.write((int) DELIMITER);

      // THUMB_FORMAT
      out.write(THUMB_FORMAT.getBytes(), 0, THUMB_FORMAT.length());
      out.write((int) SPACE);
      out.write(THUMB_FORMAT_VALUE.getBytes(), 0, THUMB_FORMAT_VALUE.length());
      out.write((int) DELIMITER);

      // THUMB_SIZE
      out.write(THUMB_SIZE.getBytes(), 0, THUMB_SIZE.length());
      out.write((int) SPACE);
      // Need to get byte buffer for thumb image prior to writing because of
      // ThumbSize is before binary data in output stream
      byte[] thumbBytes = getImageAsByteArr(thumbImage,
                                            THUMB_FORMAT_VALUE.toLowerCase());
      // Measured the same way as the texture size, so a reader can take exactly this many bytes
      // after the THUMB_START line.
      String thumbFileSizeInBytes = String.valueOf(thumbBytes.length);
      out.write(thumbFileSizeInBytes.getBytes(), 0,
                thumbFileSizeInBytes.length());
      out.write((int) DELIMITER);

      // GEO_START is followed by a space and then directly by binary data,
      // so no delimiter is written here
      out.write(GEO_START.getBytes(), 0, GEO_START.length());
      out.write((int) SPACE);

      // GEO_START and mesh data ---------------------------------------------
      for (int i = 0; i < mesh.length; i++) {
        if (mesh[i] != null) { // point
          out.writeByte((byte)0xFF); // '0xFF' ........ point-validity-flag
          out.writeDouble(mesh[i].x); // 'double' ...... X value
          out.writeDouble(mesh[i].y); // 'double' ...... Y value
          out.writeDouble(mesh[i].z); // 'double' ...... Z value
        }
        else { // null point
          out.writeByte((byte)0x00); // '0x00' ........ point-validity-flag
          out.writeDouble(0); // 'double' ...... dummy X value
          out.writeDouble(0); // 'double' ...... dummy Y value
          out.writeDouble(0); // 'double' ...... dummy Z value
        }
        
      }
      // The mask bytes follow the last point record with no marker, and TEX_START follows the mask
      // the same way.
      out.write(disabledTriangles, 0, disabledTriangles.length);

      // TEX_START -----------------------------------------------------------
      out.write(TEX_START.getBytes(), 0, TEX_START.length());
      // The marker line ends with a linefeed and the raw PNG bytes start right after it; their
      // length comes from TEX_SIZE.
      out.write((int) DELIMITER);
      // Texture image bytes were already prepared above
      out.write(texBytes, 0, texBytes.length);

      // THUMB_START ---------------------------------------------------------
      out.write(THUMB_START.getBytes(), 0, THUMB_START.length());
      out.write((int) DELIMITER);
      // The thumbnail bytes end the file; nothing is written after them.
      out.write(thumbBytes, 0, thumbBytes.length);
      // Closing flushes and releases the file; on the success path this is the only close.
      out.close();
    }
    catch (Exception e) {
      // The exception is rethrown unchecked, so the caller can tell that the file is incomplete.
      if (m_Log != null) e.printStackTrace(m_Log);
      // The stack trace goes to standard error whether or not a log is set.
      e.printStackTrace();
      // A failure while closing is ignored so that the original exception is the one wrapped and
      // rethrown.
      try {
        if (out != null) out.close();
      }
      catch (IOException ex) {
      }
      throw new RuntimeException(e);
    }
  }

  /** Returns input image as byte array */
  public static byte[] getImageAsByteArr(BufferedImage image, String format)
      throws Exception {
    // Returns the image encoded in the given format, or null when ImageIO has no writer for that
    // name, after logging a message if a log is set.
    ImageWriter writer = null;
    ImageOutputStream ios = null;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Get image writer by format name
    Iterator iter = ImageIO.getImageWritersByFormatName(format);
    if (!iter.hasNext()) {
      if (m_Log != null)
        m_Log.printf("FileCreator:getImageAsByteArr:Unable to save image to "
            + format + " file type.");
      return null;
    }
    writer = (ImageWriter) iter.next();
    
    // BufferedImage type 11 is TYPE_USHORT_GRAY, and writeFile never passes "jpg", so only direct
    // callers reach this branch. The 16-bit samples are copied unchanged into a new raster of the
    // same width and height whose color model declares 12 bits per gray sample.
    if (format.toLowerCase().equals("jpg") && image.getType() == 11) {
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[]{12}, false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
        WritableRaster raster = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        DataBufferUShort data = (DataBufferUShort)raster.getDataBuffer();
        short[] ds = data.getData();
        data = (DataBufferUShort)image.getRaster().getDataBuffer();
        short[] ss = data.getData();
        // Copies ds.length samples, one per pixel, so the source buffer must hold at least width ×
        // height samples.
        System.arraycopy(ss, 0, ds, 0, ds.length);
        // The rebuilt image replaces only the local parameter for the write below; the caller's
        // image object is not modified.
        image = new BufferedImage(cm, raster, false, null);
    }

    // Prepare output stream
    ios = ImageIO.createImageOutputStream(os);
    writer.setOutput(ios);
    // Use the writer's default parameters
    ImageWriteParam iwp = writer.getDefaultWriteParam();
    // Write the image
    writer.write(null, new IIOImage(image, null, null), iwp);
    // Close streams
    if (ios != null) {
      // Flushing and closing push any bytes the ImageOutputStream still holds into os; reading os
      // before this step could give an incomplete image.
      ios.flush();
      ios.close();
    }
    if (writer != null) {
      // If writer.write throws, this cleanup is skipped and the exception passes to the caller.
      writer.dispose();
    }
    // Returns a new array holding all encoded bytes.
    return os.toByteArray();
  }

  /**
   * Only constructs an instance with no log; nothing is written.
   */
  public static void main(final String[] args) {
    new FileCreator(null);
  }
}
