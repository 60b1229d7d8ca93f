/*
 * Serializes a face scan (texture, thumbnail, point mesh, disabled-triangle mask and placement
 * values) into one stream. The stream starts with a text header of "KEY value" lines ended by
 * newline bytes, followed by binary mesh records, the mask, and then the PNG-encoded texture and
 * thumbnail, each after a start marker. The overloads that take a ProFaceImage or ImportModel
 * split the model's offset matrix into a translation and Euler angles, pack the disabled triangles
 * through ProFaceImageReader, and end in the long writeToStream, which writes every byte.
 * writeFile targets a file path and the getImageAs... methods target a byte array, returning false
 * or null on failure.
 */
package torrotor.surfacescan;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import torrotor.renderer.MatrixOp;

import ralradex.tools.RxLogWriter;

/**
 * Has no instance fields, so an instance carries no state; the writeFile methods reach the same
 * static writeToStream as the byte-array helpers.
 */
public class ProFaceImageWriter
{
    /**
     * Byte 10 is the ASCII line feed that ends each header line and follows each start marker
     * except GEO_START.
     */
    private static final byte DELIMITER = 10;
    /**
     * ASCII space, written between each header keyword and its value.
     */
    private static final byte SPACE     = 32;
    private static final String FACESCAN  = "PROFACE";
    private static final String VERSION   = "VERSION";
    private static final String VERSION_VALUE = "003";
    private static final String DATE = "DATE";
    private static final String TIME = "TIME";
    private static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    private static final String GEO_GRID_WIDTH = "GEO_GRID_WIDTH";
    private static final String GEO_GRID_HEIGHT = "GEO_GRID_HEIGHT";
    private static final String GEO_POINT_SIZE = "GEO_POINT_SIZE";
    /**
     * Equals the size of each mesh record written below: one flag byte plus three 8-byte doubles,
     * 1 + 3 × 8 = 25.
     */
    private static final String GEO_POINT_SIZE_VALUE = "25";
    private static final String OFFSET_X  = "OFFSET_X";
    private static final String OFFSET_Y  = "OFFSET_Y";
    private static final String OFFSET_Z  = "OFFSET_Z";
    private static final String OFFSET_RX  = "OFFSET_RX";
    private static final String OFFSET_RY  = "OFFSET_RY";
    private static final String OFFSET_RZ  = "OFFSET_RZ";
    private static final String TARGET_X  = "TARGET_X";
    private static final String TARGET_Y  = "TARGET_Y";
    private static final String TARGET_Z  = "TARGET_Z";
    private static final String XRAY_TARGET_X = "XRAY_TARGET_X";
    private static final String XRAY_TARGET_Y = "XRAY_TARGET_Y";
    private static final String XRAY_TARGET_Z = "XRAY_TARGET_Z";
    private static final String DISABLED_TRIANGLE_ARRAY_SIZE = "DISABLED_TRIANGLE_ARRAY_SIZE";
    private static final String TEX_FORMAT = "TEX_FORMAT";
    /**
     * Serves both as the header text and, lowercased to "png", as the ImageIO format name used to
     * encode the texture. Changing it changes the encoding as well as the label.
     */
    private static final String TEX_FORMAT_VALUE = "PNG";
    private static final String TEX_SIZE = "TEX_SIZE";
    private static final String THUMB_FORMAT = "THUMB_FORMAT";
    private static final String THUMB_FORMAT_VALUE = "PNG";
    private static final String THUMB_SIZE     = "THUMB_SIZE";
    private static final String GEO_START     = "GEO_START";
    private static final String TEX_START     = "TEX_START";
    private static final String THUMB_START = "THUMB_START";

    /**
     * Translation comes from the matrix entries m03, m13 and m23, and rotation from MatrixOp's
     * Euler angles of the same matrix. The flag picks the mask packing: the grid-aware form for
     * scans, or the array-only form for import models.
     */
    public boolean writeFile(String name, ProFaceImage pfi, boolean isImportModel) {
        Vector3d rotVector = new Vector3d();
        MatrixOp.getEulerAngles( pfi.getOffset(), rotVector );

        byte[] disabledArray = null;

        if(isImportModel == false) {
            disabledArray = ProFaceImageReader.getDisabledTriangleBitArray( pfi.getGridWidth(),pfi.getGridHeight(),
                    pfi.getDisabledTriangleArray() );
        } else {
            disabledArray = ProFaceImageReader.getDisabledTriangleBitArray( pfi.getDisabledTriangleArray() );
        }

        return writeFile(name, pfi.getTexture(), pfi.getThumbnail(), pfi.getGridWidth(), pfi.getGridHeight(),
                pfi.getMesh(), pfi.getMeshF(), disabledArray, pfi.getOffset().m03, pfi.getOffset().m13,
                pfi.getOffset().m23, rotVector.x, rotVector.y, rotVector.z, pfi.getDate(), pfi.getTime(),
                pfi.getSerialNumber(), pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(),
                pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ());
    }

    /**
     * Writes the caller's six placement values to the header in place of those held in the image's
     * offset matrix. Everything else is taken from the image.
     */
    public boolean writeFile(String name, ProFaceImage pfi, double offsetX, double offsetY, double offsetZ, double offsetRx, double offsetRy, double offsetRz)
    {
        Vector3d rotVector = new Vector3d();
        MatrixOp.getEulerAngles( pfi.getOffset(), rotVector );
        byte[] disabledArray = ProFaceImageReader.getDisabledTriangleBitArray( pfi.getGridWidth(),
                pfi.getGridHeight(), pfi.getDisabledTriangleArray() );
        return writeFile(name, pfi.getTexture(), pfi.getThumbnail(), pfi.getGridWidth(), pfi.getGridHeight(), pfi.getMesh(), pfi.getMeshF(),
                disabledArray, offsetX, offsetY, offsetZ, offsetRx, offsetRy, offsetRz, pfi.getDate(), pfi.getTime(), pfi.getSerialNumber(),
                pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(), pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ());
    }

    public boolean writeFile( String name, BufferedImage texImage, BufferedImage thumbImage, int gridWidth, int gridHeight,
                           Point3d[] mesh, Point3f[] meshF, byte[] disabledTriangles, double offsetX, double offsetY, double offsetZ,
                           double offsetRx, double offsetRy, double offsetRz, int date, int time, String serialNumber,double targetX,
                           double targetY, double targetZ, double xrayTargetX, double xrayTargetY, double xrayTargetZ)
    {
        // Returns false if a directory, the file, or the stream cannot be opened, or if
        // writing to the stream fails.
        try {
            //first create all parent directories ensuring that they will exist
            File parentDir = new File(name).getParentFile();
            // getParentFile is null for a bare file name, and the file then goes to the working
            // directory. mkdirs' result is ignored, so a missing directory only shows up when
            // FileOutputStream throws.
            if (parentDir != null)
                parentDir.mkdirs();
            FileOutputStream fos = new FileOutputStream(name);
            // writeToStream closes the DataOutputStream, which closes fos as well. Its failures
            // arrive wrapped in a RuntimeException and are caught by the catch below.
            writeToStream(fos, texImage, thumbImage, gridWidth, gridHeight, mesh, meshF, disabledTriangles, offsetX, offsetY, offsetZ,
                offsetRx, offsetRy, offsetRz, date, time, serialNumber, targetX, targetY, targetZ, xrayTargetX, xrayTargetY, xrayTargetZ);

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ProFaceImageWriter:writeFile: Unable to save image to name " + name + ".", true);
            return false;
        }
        return true;
    }

    /**
     * Returns null if the write fails, including a failure inside writeToStream.
     */
    public static byte[] getImageAsByteArray(ProFaceImage pfi) {
        byte[] imgByteArray = null;

        try{
            ByteArrayOutputStream  baos = new ByteArrayOutputStream();
            writeToStream(baos, pfi);
            // writeToStream has already closed the DataOutputStream and, through it, baos. Closing
            // a ByteArrayOutputStream has no effect, so its contents are still readable here.
            imgByteArray = baos.toByteArray();
            baos.close();
        }catch (Exception e) {
            RxLogWriter.writeLogMsg("ProFaceImageWriter:getImageAsByteArray: Unable to save image to stream.", true);
        }
        return imgByteArray;
    }

    /**
     * For import model
     */
    public static byte[] getImageAsByteArray(ImportModel importModel) {
        byte[] imgByteArray = null;

        try{
            ByteArrayOutputStream  baos = new ByteArrayOutputStream();
            writeToStream(baos, importModel);
            imgByteArray = baos.toByteArray();
            baos.close();
        }catch (Exception e) {
            RxLogWriter.writeLogMsg("ProFaceImageWriter:getImageAsByteArray: Unable to save image to stream.", true);
        }
        return imgByteArray;
    }

    /**
     * Works like getImageAsByteArray(ProFaceImage) except that newThumb replaces the stored
     * thumbnail. THUMB_SIZE in the header is therefore measured from newThumb, and null is
     * returned on any failure.
     */
    public static byte[] getImageAsByteArrayWithNewThumbImg(ProFaceImage pfi, BufferedImage newThumb) {
        byte[] imgByteArray = null;

        try{
            ByteArrayOutputStream  baos = new ByteArrayOutputStream();
            writeToStreamWithUpdatedThumbImg(baos, pfi, newThumb);
            imgByteArray = baos.toByteArray();
            baos.close();
        }catch (Exception e) {
            RxLogWriter.writeLogMsg("ProFaceImageWriter:getImageAsByteArray: Unable to save image to stream.", true);
        }
        return imgByteArray;
    }

    /**
     * Takes its data from the same sources as writeToStream(OutputStream, ProFaceImage), passing
     * newThumb as the thumbnail. Errors propagate as the RuntimeException thrown by the long
     * writeToStream, and os is closed when writing finishes.
     */
    public static void writeToStreamWithUpdatedThumbImg(OutputStream os, ProFaceImage pfi, BufferedImage newThumb) {
        Vector3d rotVector = new Vector3d();

        MatrixOp.getEulerAngles( pfi.getOffset(), rotVector );

        byte[] disabledArray = ProFaceImageReader.getDisabledTriangleBitArray( pfi.getGridWidth(),
                pfi.getGridHeight(), pfi.getDisabledTriangleArray() );

        writeToStream(os, pfi.getTexture(), newThumb, pfi.getGridWidth(), pfi.getGridHeight(), pfi.getMesh(), pfi.getMeshF(),
                disabledArray, pfi.getOffset().m03, pfi.getOffset().m13,
                pfi.getOffset().m23, rotVector.x, rotVector.y, rotVector.z, pfi.getDate(), pfi.getTime(), pfi.getSerialNumber(),
                pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(), pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ());
    }

    /**
     * Closes os when done. Any failure is rethrown unchecked, so callers that need a result must
     * catch it, as getImageAsByteArray does.
     */
    public static void writeToStream(OutputStream os, ProFaceImage pfi) {
        Vector3d rotVector = new Vector3d();
        MatrixOp.getEulerAngles( pfi.getOffset(), rotVector );

        byte[] disabledArray = ProFaceImageReader.getDisabledTriangleBitArray( pfi.getGridWidth(),
                pfi.getGridHeight(), pfi.getDisabledTriangleArray() );

        writeToStream(os, pfi.getTexture(), pfi.getThumbnail(), pfi.getGridWidth(), pfi.getGridHeight(), pfi.getMesh(), pfi.getMeshF(),
                disabledArray, pfi.getOffset().m03, pfi.getOffset().m13,
                pfi.getOffset().m23, rotVector.x, rotVector.y, rotVector.z, pfi.getDate(), pfi.getTime(), pfi.getSerialNumber(),
                pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(), pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ());
    }

    /**
     * For import model
     */
    public static void writeToStream(OutputStream os, ImportModel importModel) {
        Vector3d rotVector = new Vector3d();
        MatrixOp.getEulerAngles( importModel.getOffset(), rotVector );

        byte[] disabledArray = null;

        // Import models use the array-only packing, without the grid width and height that scans
        // pass.
        disabledArray = ProFaceImageReader.getDisabledTriangleBitArray(importModel.getDisabledTriangleArray() );

        writeToStream(os, importModel.getTexture(), importModel.getThumbnail(), importModel.getGridWidth(), importModel.getGridHeight(), importModel.getMesh(), importModel.getMeshF(),
                disabledArray, importModel.getOffset().m03, importModel.getOffset().m13,
                importModel.getOffset().m23, rotVector.x, rotVector.y, rotVector.z, importModel.getDate(), importModel.getTime(), importModel.getSerialNumber(),
                importModel.getTargetX(), importModel.getTargetY(), importModel.getTargetZ(), importModel.getXRayTargetX(), importModel.getXRayTargetY(), importModel.getXRayTargetZ());
    }

    /**
     * Output order is fixed: header lines, "GEO_START ", mesh records, the mask bytes,
     * "TEX_START\n", the texture bytes, "THUMB_START\n", then the thumbnail bytes. Only the header
     * sizes let a reader find where the binary sections end, because the mask and image sections
     * carry no terminators. Both images are encoded before their sizes are written, and os is
     * closed on success and on failure.
     */
    public static void writeToStream( OutputStream os, BufferedImage texImage, BufferedImage thumbImage, int gridWidth, int gridHeight,
                           Point3d[] mesh, Point3f[] meshF, byte[] disabledTriangles, double offsetX, double offsetY, double offsetZ,
                           double offsetRx, double offsetRy, double offsetRz, int date, int time, String serialNumber,
                           double targetX, double targetY, double targetZ, double xrayTargetX, double xrayTargetY, double xrayTargetZ)
    {
        int i;
        DataOutputStream out = null;

        try {
            out = new DataOutputStream(os);
            // The first line is just "PROFACE" with no value, unlike every later header line.
            out.write(FACESCAN.getBytes(), 0, FACESCAN.length());
            out.write(DELIMITER);
            out.write(VERSION.getBytes(), 0, VERSION.length());
            out.write(SPACE);
            out.write(VERSION_VALUE.getBytes(), 0, VERSION_VALUE.length());
            out.write(DELIMITER);

            // write scan date and time to header
            String strDate = String.valueOf(date);
            out.write(DATE.getBytes(), 0, DATE.length());
            out.write(SPACE);
            out.write(strDate.getBytes(), 0, strDate.length());
            out.write(DELIMITER);

            String strTime = String.valueOf(time);
            out.write(TIME.getBytes(), 0, TIME.length());
            out.write(SPACE);
            out.write(strTime.getBytes(), 0, strTime.length());
            out.write(DELIMITER);

            // write scan serial number
            out.write(SERIAL_NUMBER.getBytes(), 0, SERIAL_NUMBER.length());
            out.write(SPACE);
            // A null serialNumber throws NullPointerException here, which the catch below turns
            // into a RuntimeException, and the stream is left with a partial header.
            out.write(serialNumber.getBytes(), 0, serialNumber.length());
            out.write(DELIMITER);


            // Grid Width and Height
            out.write(GEO_GRID_WIDTH.getBytes(), 0, GEO_GRID_WIDTH.length());
            out.write(SPACE);
            out.write(String.valueOf(gridWidth).getBytes(), 0, String.valueOf(gridWidth).length());
            out.write(DELIMITER);
            out.write(GEO_GRID_HEIGHT.getBytes(), 0, GEO_GRID_HEIGHT.length());
            out.write(SPACE);
            out.write(String.valueOf(gridHeight).getBytes(), 0, String.valueOf(gridHeight).length());
            out.write(DELIMITER);

            // Point Size
            out.write(GEO_POINT_SIZE.getBytes(), 0, GEO_POINT_SIZE.length());
            out.write(SPACE);
            out.write(GEO_POINT_SIZE_VALUE.getBytes(), 0, GEO_POINT_SIZE_VALUE.length());
            out.write(DELIMITER);

            // Model Offset
            out.write(OFFSET_X.getBytes(), 0, OFFSET_X.length());
            out.write(SPACE);
            // String.valueOf(double) produces Java's decimal form, so 0 is written as "0.0" and
            // 1.5 as "1.5". Very large or very small values use exponent notation such as
            // "1.0E-5".
            out.write(String.valueOf(offsetX).getBytes(), 0, String.valueOf(offsetX).length());
            out.write(DELIMITER);
            out.write(OFFSET_Y.getBytes(), 0, OFFSET_Y.length());
            out.write(SPACE);
            out.write(String.valueOf(offsetY).getBytes(), 0, String.valueOf(offsetY).length());
            out.write(DELIMITER);
            out.write(OFFSET_Z.getBytes(), 0, OFFSET_Z.length());
            out.write(SPACE);
            out.write(String.valueOf(offsetZ).getBytes(), 0, String.valueOf(offsetZ).length());
            out.write(DELIMITER);

            // Model rotation
            out.write(OFFSET_RX.getBytes(), 0, OFFSET_RX.length());
            out.write(SPACE);
            out.write(String.valueOf(offsetRx).getBytes(), 0, String.valueOf(offsetRx).length());
            out.write(DELIMITER);
            out.write(OFFSET_RY.getBytes(), 0, OFFSET_RY.length());
            out.write(SPACE);
            out.write(String.valueOf(offsetRy).getBytes(), 0, String.valueOf(offsetRy).length());
            out.write(DELIMITER);
            out.write(OFFSET_RZ.getBytes(), 0, OFFSET_RZ.length());
            out.write(SPACE);
            out.write(String.valueOf(offsetRz).getBytes(), 0, String.valueOf(offsetRz).length());
            out.write(DELIMITER);

            // Target Offset
            out.write(TARGET_X.getBytes(), 0, TARGET_X.length());
            out.write(SPACE);
            out.write(String.valueOf(targetX).getBytes(), 0, String.valueOf(targetX).length());
            out.write(DELIMITER);
            out.write(TARGET_Y.getBytes(), 0, TARGET_Y.length());
            out.write(SPACE);
            out.write(String.valueOf(targetY).getBytes(), 0, String.valueOf(targetY).length());
            out.write(DELIMITER);
            out.write(TARGET_Z.getBytes(), 0, TARGET_Z.length());
            out.write(SPACE);
            out.write(String.valueOf(targetZ).getBytes(), 0, String.valueOf(targetZ).length());
            out.write(DELIMITER);

            // XRay Target Offset
            out.write(XRAY_TARGET_X.getBytes(), 0, XRAY_TARGET_X.length());
            out.write(SPACE);
            out.write(String.valueOf(xrayTargetX).getBytes(), 0, String.valueOf(xrayTargetX).length());
            out.write(DELIMITER);
            out.write(XRAY_TARGET_Y.getBytes(), 0, XRAY_TARGET_Y.length());
            out.write(SPACE);
            out.write(String.valueOf(xrayTargetY).getBytes(), 0, String.valueOf(xrayTargetY).length());
            out.write(DELIMITER);
            out.write(XRAY_TARGET_Z.getBytes(), 0, XRAY_TARGET_Z.length());
            out.write(SPACE);
            out.write(String.valueOf(xrayTargetZ).getBytes(), 0, String.valueOf(xrayTargetZ).length());
            out.write(DELIMITER);

            // length of array containing bit mask for disabled triangles
            out.write(DISABLED_TRIANGLE_ARRAY_SIZE.getBytes(), 0, DISABLED_TRIANGLE_ARRAY_SIZE.length());
            out.write(SPACE);
            // A null mask is announced as size 0, and in that case no mask bytes are written after
            // the mesh.
            if (disabledTriangles != null)
                out.write(String.valueOf(disabledTriangles.length).getBytes(), 0, String.valueOf(disabledTriangles.length).length());
            else
                out.write(String.valueOf(0).getBytes(), 0, String.valueOf(0).length());
            out.write(DELIMITER);

            // Texture format
            out.write(TEX_FORMAT.getBytes(), 0, TEX_FORMAT.length());
            out.write(SPACE);
            out.write(TEX_FORMAT_VALUE.getBytes(), 0, TEX_FORMAT_VALUE.length());
            out.write(DELIMITER);

            // Texture file size
            out.write(TEX_SIZE.getBytes(), 0, TEX_SIZE.length());
            out.write(SPACE);
            // The texture is fully encoded first because its byte length must appear in the
            // header. If no writer exists for the format, getImageAsByteArr returns null, and
            // texBytes.length throws a NullPointerException that ends up as a RuntimeException.
            byte[] texBytes = getImageAsByteArr(texImage, TEX_FORMAT_VALUE.toLowerCase());
            String texFileSizeInBytes = String.valueOf(texBytes.length);
            out.write(texFileSizeInBytes.getBytes(), 0, texFileSizeInBytes.length());
            out.write(DELIMITER);

            // Thumbnail format
            out.write(THUMB_FORMAT.getBytes(), 0, THUMB_FORMAT.length());
            out.write(SPACE);
            out.write(THUMB_FORMAT_VALUE.getBytes(), 0, THUMB_FORMAT_VALUE.length());
            out.write(DELIMITER);

            // Thumbnail file size
            out.write(THUMB_SIZE.getBytes(), 0, THUMB_SIZE.length());
            out.write(SPACE);
            // Encoded before the header is finished for the same reason as the texture. These
            // bytes are held until the end of the stream.
            byte[] thumbBytes = getImageAsByteArr(thumbImage, THUMB_FORMAT_VALUE.toLowerCase());
            String thumbFileSizeInBytes = String.valueOf(thumbBytes.length);
            out.write(thumbFileSizeInBytes.getBytes(), 0, thumbFileSizeInBytes.length());

            out.write(DELIMITER);
            // GEO_START is followed by a space rather than a line feed, and the binary mesh begins
            // immediately after it.
            out.write(GEO_START.getBytes(), 0, GEO_START.length());
            out.write(SPACE);

            // The double mesh is written whenever it is non-null, and meshF is read only when mesh
            // is null. If both are null, meshF.length throws. Each element becomes a 25-byte
            // record: flag 0xFF and big-endian x, y, z for a present point, or flag 0 and three
            // zero doubles for a null slot. A 3-element array therefore takes 75 bytes, whatever
            // its contents.
            if(mesh != null) { // 3d mesh
                // write the mesh in byte format
                for (i = 0; i < mesh.length; i++) {
                    if (mesh[i] != null) {
                        out.writeByte((byte)255);
                        out.writeDouble(mesh[i].x);
                        out.writeDouble(mesh[i].y);
                        out.writeDouble(mesh[i].z);
                    }
                    else {
                        out.writeByte((byte)0);
                        out.writeDouble(0);
                        out.writeDouble(0);
                        out.writeDouble(0);
                    }
                }
            } else { // float mesh
                // Float coordinates are widened to double, so a float mesh has the same on-disk
                // layout as a double mesh.
                System.out.println("ProFaceImageWriter:writeToStream:writing float mesh array:" + meshF.length);
                // write the mesh in byte format
                for (i = 0; i < meshF.length; i++) {
                    if (meshF[i] != null) {
                        out.writeByte((byte)255);
                        out.writeDouble(meshF[i].x);
                        out.writeDouble(meshF[i].y);
                        out.writeDouble(meshF[i].z);
                    }
                    else {
                        out.writeByte((byte)0);
                        out.writeDouble(0);
                        out.writeDouble(0);
                        out.writeDouble(0);
                    }
                }
            }

            // write bit mask for disabled triangles
            if (disabledTriangles != null)
                out.write(disabledTriangles, 0, disabledTriangles.length);

            // The texture's PNG bytes follow this line feed. THUMB_START is written right after
            // the last texture byte, so TEX_SIZE is the only way to locate it.
            out.write(TEX_START.getBytes(), 0, TEX_START.length());
            out.write(DELIMITER);

            // the texture is now converted in byte[]
            // write texture
            out.write(texBytes, 0, texBytes.length);

            // Write thumbnail
            out.write(THUMB_START.getBytes(), 0, THUMB_START.length());
            out.write(DELIMITER);
            out.write(thumbBytes, 0, thumbBytes.length);

            // Closing the DataOutputStream also closes the caller's os, so the caller cannot write
            // more to it afterwards.
            out.close();

        } catch (Exception e) {
            // The trace is printed and the stream closed (ignoring errors from the close) before
            // the original exception is rethrown unchecked.
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch(IOException e2) { }
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes an image with the first ImageIO writer registered for the format name and returns
     * the encoded bytes. It returns null if no such writer exists. Other encoding errors are
     * thrown as checked exceptions.
     */
    public static byte[] getImageAsByteArr(BufferedImage image , String format) throws Exception {
        ImageWriter writer = null;
        ImageOutputStream ios = null;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Iterator iter = ImageIO.getImageWritersByFormatName(format);
        if (iter.hasNext()) {
            writer = (ImageWriter)iter.next();
        } else {
            RxLogWriter.writeLogMsg("ProFaceImageWriter:getImageAsByteArr:Unable to save image to " + format + " file type.", true);
            return null;
        }

        // Applies only to the "jpg" format name. Callers in this code pass "png" for both the
        // texture and the thumbnail, so this branch is not taken on that path.
        if (format.toLowerCase().equals("jpg")) {
            if (image.getType() == BufferedImage.TYPE_USHORT_GRAY) {
                // For TYPE_USHORT_GRAY images, builds an opaque gray color model that declares 12
                // bits per sample and stores samples as unsigned shorts.
                ColorModel cm = new ComponentColorModel( ColorSpace.getInstance(ColorSpace.CS_GRAY),new int[]{12},
                                                          false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
                WritableRaster raster = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
                DataBufferUShort data = (DataBufferUShort)raster.getDataBuffer();
                short[] dstData = data.getData();
                data = (DataBufferUShort)image.getRaster().getDataBuffer();
                short[] srcData = data.getData();
                // Copies the raw sample values unchanged into the new raster, which has the same
                // width and height. The copy length is taken from the new raster's buffer.
                System.arraycopy(srcData, 0, dstData, 0, dstData.length);
                image = new BufferedImage(cm, raster, false, null);
            }
        }
        // The ImageOutputStream wraps the byte buffer. It must be flushed and closed before
        // toByteArray, or encoded bytes may remain buffered inside it.
        ios = ImageIO.createImageOutputStream(os);
        writer.setOutput(ios);
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        // Writes with no metadata, no embedded thumbnails and the writer's default parameters. The
        // writer is disposed after the stream is closed.
        writer.write(null, new IIOImage(image, null, null), writeParam);
        if(ios != null) {
            ios.flush();
            ios.close();
        }
        if(writer != null) {
            writer.dispose();
        }
        return os.toByteArray();
    }

    /**
     * Only constructs an instance, then exits without reading or writing anything.
     */
    public static void main(String[] args)
    {
        ProFaceImageWriter prw = new ProFaceImageWriter();
    }
}
