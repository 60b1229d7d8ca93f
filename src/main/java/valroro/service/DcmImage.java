/*
 * Converts between DICOM data and the program's patient and image objects, and sends the result
 * over the network. Loading goes through loadFile or loadImage(byte[]) into the private loadImage,
 * which parses with PixelMed into m_AttributeList and then fills m_CPatient and m_CDImage, so the
 * getters return useful values only after a load or setPatient. Sending goes through
 * storeImage(proxy, …), which reads per-AE flags, calls the static saveImage to write one or more
 * DICOM files, pushes them with StorageSOPClassSCU and records an attribute on the image;
 * doStorageCommitment then queries commitment for that object. The static m_ProgressMonitor is
 * shared by all instances and by saveImage, and main writes a raw volume to a DICOM file from the
 * command line.
 */
package valroro.service;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.VersionAndConstants;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.PMStorageCommitmentSOPClassSCU;
import com.pixelmed.network.StorageSOPClassSCU;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;
import ralradex.types.RomexisVersion;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.PMDcmTools;
import valroro.pmdicom.StorageMsgIn;
import valroro.pmdicom.StorageMsgOut;

import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class DcmImage {

    /**
     * Patient derived from the last successfully read attribute list, or assigned through
     * setPatient or storeImage; null before any of these.
     */
    CPatient m_CPatient;
    /**
     * Decoded image derived from the last read list, built with the header-only flag passed along,
     * so its content depends on how the object was constructed.
     */
    CDecodedImage m_CDImage;
    private int m_DebugLevel = 0;
    /**
     * Absolute path recorded by loadFile; stays null when only byte arrays are loaded.
     */
    private String m_SourceFileName = null;
    /**
     * Static, so one monitor is shared by every instance; the single-file branch of saveImage
     * assigns it for the duration of list.write and resets it to null afterwards.
     */
    public static ProgressMonitor m_ProgressMonitor = null;
    public static boolean m_DoGarbaceCollection = true;
    /**
     * Replaced with a fresh list on every load, so it always reflects the latest input, stopping
     * before pixel data in header-only mode.
     */
    AttributeList m_AttributeList;
    /**
     * When true, loadImage reads attributes only up to the PixelData tag, so pixel bytes are never
     * parsed and the decoder fallback is never tried.
     */
    boolean m_HeaderOnly = false;

    public DcmImage() {
        // nothing to do
    }

    /**
     * Pass true to load header attributes only; parsing then stops at the PixelData tag.
     */
    public DcmImage(boolean headeronly) {
        m_HeaderOnly = headeronly;
    }

    /**
     * Although an instance method, this writes the static field, so it changes the monitor seen by
     * every DcmImage and by the static saveImage.
     */
    public void setProgressMonitor(ProgressMonitor pm) {
        m_ProgressMonitor = pm;
    }

    /**
     * @return the m_SourceFileName
     */
    public String getSourceFileName() {
        return m_SourceFileName;
    }

    /**
     * Records the absolute path, then parses through a buffered stream; passing the File with no
     * byte array lets the private loadImage reopen the file for a second parse or hand its path
     * straight to an external decoder.
     */
    public void loadFile(File file) throws Exception {
        m_SourceFileName = file.getAbsolutePath();
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        byte[] arrImage = null;
        loadImage(bis, arrImage, file);
    }

    /**
     * Parses an in-memory DICOM object; with no File, a failure to open the stream is rethrown at
     * once, while a failed attribute read can still be retried by writing the bytes to a temp file
     * for an external decoder.
     */
    public void loadImage(byte[] arrImage) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(arrImage);
        loadImage(bais, arrImage, null);
    }

    /**
     * Three paths: a normal parse; a reopen with a guessed transfer syntax when opening the stream
     * fails on a file; and, when reading attributes fails, decoding through an external tool and
     * recursing on the decoded bytes. With both arrImage and file null no recovery is possible.
     * m_CPatient and m_CDImage are reassigned only after a read that did not throw.
     */
    private void loadImage(InputStream is, byte[] arrImage, File file) throws Exception {
        DicomInputStream i = null;
        AttributeList list;
        // The constructor inspects the start of the stream, so unreadable input can fail here
        // before any attribute is read.
        try {
            i = new DicomInputStream(is);
        } catch (IOException e) {
            // Byte-array input has no file to reopen, so the original error is passed on.
            if (file == null) {
                throw e;
            }
            // retry with a transfer syntax guessed from the first bytes of the file
            FileInputStream fis = new FileInputStream(file);
            String tx = null;
            boolean bigendian = false;
            boolean explicitvr = false;
            byte[] b = new byte[8];
            // The first eight bytes of a DICOM element are its group and element numbers, then
            // either a two-letter VR or a length. E.g. bytes 08 00 05 00 'C' 'S' give b[0]=8 >
            // b[1]=0, so little-endian, and two uppercase letters, so explicit VR.
            if (fis.read(b, 0, 8) == 8) {
                // A group number's low byte comes first in little-endian order; when b[0] is
                // smaller than b[1] the bytes are taken as high-then-low, so big-endian is
                // assumed. With both first bytes zero, bytes 4 and 7 are compared instead.
                if (b[0] < b[1]) {
                    bigendian = true;
                } else if (b[0] == 0 && b[1] == 0 && b[4] < b[7]) {
                    bigendian = true;
                }
                // Two uppercase letters at offsets 4 and 5 look like a VR code, which appears only
                // in explicit VR encodings.
                if (Character.isUpperCase((char) b[4]) && Character.isUpperCase((char) b[5])) {
                    explicitvr = true;
                }
            }
            // Only the big-endian guess picks a syntax name; when bigendian is false, tx stays
            // null when the stream is reopened.
            if (bigendian) {
                if (explicitvr) {
                    tx = "1.2.840.10008.1.2.2"; //Big endian explicit
                } else if (explicitvr) {
                    tx = "1.2.840.10008.1.2.1"; //Little endian explicit
                } else {
                    tx = "1.2.840.10008.1.2"; //Implicit vr little endian
                }
            }
            fis.close();
            is = new FileInputStream(file);
            // The false argument tells PixelMed not to look for a file meta header, so tx governs
            // the read from the first byte.
            i = new DicomInputStream(is, tx, false);
        }
        m_AttributeList = new AttributeList();
        if (m_HeaderOnly) {
            list = m_AttributeList;
            // Reading stops at the PixelData tag; a failure here propagates straight out without
            // the decoder fallback below.
            list.read(i, TagFromName.PixelData);
        } else {
            try {
                list = m_AttributeList;
                list.read(i);
            } catch (Exception ex) {
                // With neither bytes nor a file there is nothing to hand an external tool, so the
                // stream is closed and the error rethrown.
                if (arrImage == null && file == null) {
                    i.close();
                    throw ex;
                }

                // The syntax the stream was using decides which decoder runs; a syntax outside the
                // two pairs below leaves process[0] null and ends in the rethrow.
                TransferSyntax tsuid = i.getTransferSyntaxInUse();
                String tname = null;
                if (file != null) {
                    tname = file.getAbsolutePath();
                } else {
                    // Byte-array input has no path, so a name is formed from the temp dir and
                    // System.nanoTime; it is written only when a decoder is selected.
                    tname = FileTools.getTempDir() + "PM_" + System.nanoTime() + ".DCM";
                }
                // A separate nanoTime-based name with an "_O" suffix receives the decoder's
                // output.
                String tname2 = FileTools.getTempDir()
                        + "PM_" + System.nanoTime() + "_O" + ".DCM";
                String[] process = new String[3];

                // These two syntax UIDs go to dcmdjpeg and the next two to dcmdjpls; on macOS a
                // relative ./dcmtk_mac path is used, so that directory must exist under the
                // working directory, while elsewhere the tool must be found on the PATH.
                if (tsuid.toString().equals("1.2.840.10008.1.2.4.57")
                        || tsuid.toString().equals("1.2.840.10008.1.2.4.70")) {
                    if (RxTools.isMacOS()) {
                        process[0] = "./dcmtk_mac/dcmdjpeg";
                    } else {
                        process[0] = "dcmdjpeg";
                    }
                } else if (tsuid.toString().equals("1.2.840.10008.1.2.4.80")
                        || tsuid.toString().equals("1.2.840.10008.1.2.4.81")) {
                    if (RxTools.isMacOS()) {
                        process[0] = "./dcmtk_mac/dcmdjpls";
                    } else {
                        process[0] = "dcmdjpls";
                    }
                }
                // Argument order is tool, input file, output file.
                process[1] = tname;
                process[2] = tname2;
                System.out.println("DcmImage:loadImage:Converting from:"
                        + tsuid);
                System.out.println("DcmImage:loadImage:" + process[0] + " " + process[1]
                        + " " + process[2]);
                if (process[0] != null) {
                    if (file == null) {
                        // The decoder reads a file, so byte-array input is first written to the
                        // temp name.
                        FileTools.writeByteArr(tname, arrImage, false);
                    }
                    // exec with an array passes each element as a separate argument, so paths
                    // containing spaces stay whole.
                    Process p = Runtime.getRuntime().exec(process);
                    // waitFor blocks until the tool exits; its output is drained only afterwards,
                    // and only what available() reports at that moment is copied to System.out.
                    p.waitFor();
                    int blen = p.getInputStream().available();
                    if (blen > 0) {
                        byte[] buf = new byte[blen];
                        p.getInputStream().read(buf);
                        System.out.write(buf);
                    }
                    blen = p.getErrorStream().available();
                    if (blen > 0) {
                        byte[] buf = new byte[blen];
                        p.getErrorStream().read(buf);
                        System.out.write(buf);
                    }
                    File nn = new File(tname2);
                    // Success is judged by the output file existing with nonzero length, not by
                    // the exit code. The decoded file is read and deleted, and the temp input is
                    // deleted too when it was created here; a caller's file is left in place.
                    if (nn.exists() && nn.length() > 0) {
                        byte[] arr = FileTools.readAsBytes(tname2);
                        nn.delete();
                        if (file == null) {
                            nn = new File(tname);
                            nn.delete();
                        }
                        ByteArrayInputStream bais = new ByteArrayInputStream(
                                arr);
                        // Recursing with the decoded bytes and no File reparses from scratch and
                        // sets every field; if this inner read fails, its exception propagates
                        // from here.
                        loadImage(bais, arr, null);
                        return;
                    } else {
                        System.out.println("DcmImage:loadImage:Conversion failed");
                    }
                } else {
                    System.out.println("DcmImage:loadImage:no conversion for this transfer syntax");
                }

                // Every unrecovered branch closes the stream and rethrows the exception from the
                // attribute read.
                i.close();
                throw ex;
            }
        }
        i.close();
        // Patient and decoded image come from the same list; the raw byte array (null for file
        // input) and the header-only flag are passed along.
        m_CPatient = StorageMsgIn.patientFromAttribList(list);
        m_CDImage = StorageMsgIn.cdimageFromAttribList(list, arrImage, m_HeaderOnly);
    }

    public AttributeList getAttributeList() {
        return m_AttributeList;
    }

    public CPatient getPatient() {
        return m_CPatient;
    }

    public void setPatient(CPatient patient) {
        m_CPatient = patient;
    }

    public CDecodedImage getCDImage() {
        return m_CDImage;
    }

    /**
     * Null until a load has produced a decoded image.
     */
    public BufferedImage getImage() {
        if (m_CDImage != null) {
            return m_CDImage.getOrigImage();
        } else {
            return null;
        }
    }

    /**
     * Shorthand that passes sendRotated false, anonymize false with index 1, and no reslicing
     * parameters.
     */
    public static LinkedList<String> saveImage(String ourAETitle, CPatient cpatient, CDecodedImage cdimage,
            boolean useProcessedImage, boolean enhancedCT, CStudy cstudy, String path, ProgressMonitor monitor,
            boolean sendAnnotations, boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities) throws Exception {
        return saveImage(ourAETitle, cpatient, cdimage, useProcessedImage, enhancedCT, cstudy, path, monitor, false, sendAnnotations, false, 1, sendLUT, forcedSOPClasses, forcedModalities, null);
    }
    /**
     * Same as the full form with sendRotated false and params null, so it never takes the
     * reslicing branch.
     */
    public static LinkedList<String> saveImage(String ourAETitle, CPatient cpatient, CDecodedImage cdimage,
            boolean useProcessedImage, boolean enhancedCT, CStudy cstudy, String path, ProgressMonitor monitor,
            boolean sendAnnotations, boolean anonymize, int anonymizingIndex, boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities) throws Exception {
        return saveImage(ourAETitle, cpatient, cdimage, useProcessedImage, enhancedCT, cstudy, path, monitor, false, sendAnnotations, anonymize, anonymizingIndex, sendLUT, forcedSOPClasses, forcedModalities, null);
    }
    /**
     * Writes cdimage as DICOM files and returns their names in write order. With params, each
     * enabled plane is resliced from the raw volume into its own series named path + number +
     * A/C/S + ".dcm", and the method returns from that branch. Otherwise, type 5 held as a raw
     * image without enhancedCT is split into one file per frame; every other case writes one file
     * at path itself. Each file is Explicit VR Little Endian with meta information carrying
     * ourAETitle.
     */
    public static LinkedList<String> saveImage(String ourAETitle, CPatient cpatient, CDecodedImage cdimage,
            boolean useProcessedImage, boolean enhancedCT, CStudy cstudy, String path, ProgressMonitor monitor,
            boolean sendRotated, boolean sendAnnotations, boolean anonymize, int anonymizingIndex, boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities, StorageParameters params) throws Exception {
        System.out.println("DcmImage:saveImage:implementationVersionName:" + VersionAndConstants.implementationVersionName);

        // The single-file branch never reassigns these, so it passes -1 for both to
        // makeStorageMsg.
        int frameNum = -1;
        int frameZ = -1;
        boolean multiFile = false;
        int imageType = cdimage.getImageType();
        // Per-frame files are chosen only for image type 5, a raw-image CImage and enhancedCT
        // false; with enhancedCT the image goes through the single-file branch.
        if (imageType == 5 && (!enhancedCT) && (cdimage.getCImage().isRawImage())) {
            multiFile = true;
        }
        LinkedList<String> fileNames = new LinkedList<>();

        // The reslicing below writes new series, orientation and spacing attributes into the
        // caller's CImage, so the originals are captured here and put back before returning.
        if (params != null) {
            // keep the original attributes to restore them afterwards
            String old_instance_uid = cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
            String old_series_uid = cdimage.getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
            String old_series_description = cdimage.getCImage().getStringAttrib(CImage.AT_SERIES_DESCRIPTION);
            String old_frame_uid = cdimage.getCImage().getStringAttrib(CImage.AT_FRAME_OF_REFERENCE_UID);
            String old_orientation_row_axis = cdimage.getCImage().getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS);
            String old_orientation_row_vector = cdimage.getCImage().getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR);
            String old_orientation_column_axis = cdimage.getCImage().getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS);
            String old_orientation_column_vector = cdimage.getCImage().getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR);
            double old_thickness = cdimage.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
            double old_distance = cdimage.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);

            // Messages are built from c, a CDecodedImage over a copy of the CImage whose raw image
            // is swapped for a one-frame buffer, so the source volume in od is only read; window
            // center and width are copied from the source.
            CImage ci = new CImage(cdimage.getCImage());
            CDecodedImage c = new CDecodedImage(ci);
            c.m_WindowCenter = cdimage.m_WindowCenter;
            c.m_WindowWidth = cdimage.m_WindowWidth;
            // The volume is xs by ys per frame and zs frames deep, indexed od[z][y * xs + x];
            // millimetre parameters are divided by pixelsize to get voxel counts.
            int xs = cdimage.getCImage().getRawImage().getWidth();
            int ys = cdimage.getCImage().getRawImage().getHeight();
            int zs = cdimage.getCImage().getRawImage().getNumFrames();
            double pixelsize = cdimage.getCImage().getPixelSize_mm();
            if (params.m_SendAxial) {
                int framesize = xs * ys;
                // Slice count is the stop-start span divided by the spacing, truncated, with a
                // minimum of one. E.g. stop 50, start 10, distance 0.5 gives 80 frames.
                int frames = (int) ((params.m_AxialStop - params.m_AxialStart) / params.m_AxialDistance);
                if (frames < 1) {
                    frames = 1;
                }
                short[][] od = cdimage.getCImage().getRawImage().getData16();
                // nd is reused for every slice: it is zeroed and refilled each iteration while the
                // same RawImage d stays attached to ci.
                short[][] nd = new short[1][xs * ys];
                RawImage d = new RawImage(xs, ys, 1, nd, null);
                ci.setRawImage(d);
                // Slab thickness in voxels, at least 1. E.g. 1.0 mm over 0.25 mm voxels gives
                // thick 4 and thickh 2.
                int thick = (int) (params.m_AxialThickness / pixelsize);
                if (thick < 1) {
                    thick = 1;
                }
                int thickh = thick / 2;
                // Slices start one spacing below the stop and move down one spacing per frame.
                // E.g. stop 50 and distance 0.5 put the first slice at 49.5.
                double pos = params.m_AxialStop - params.m_AxialDistance;
                System.out.println("AXIAL XS:" + xs + ":YS:" + ys + ":ZS:" + zs
                        + ":FRAMES:" + frames
                        + ":STOP:" + params.m_AxialStop
                        + ":START:" + params.m_AxialStart
                        + ":D:" + params.m_AxialDistance);
                // These replacements go into the caller's CImage and are undone at the end of the
                // params branch.
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, params.m_AxialThickness);
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, params.m_AxialDistance);

                // create new seriesUID here
                int cid = cdimage.getCImage().getImageID();
                // An image ID of 0 is replaced by the low 32 bits of System.nanoTime as the seed
                // for the new UIDs.
                if (cid == 0) {
                    cid = (int) System.nanoTime();
                }
                // Each enabled plane generates its own series UID, so axial, coronal and sagittal
                // outputs form separate series.
                String seriesInstanceUID = DicomTools.generateUID(cid);
                cdimage.getCImage().replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
                cdimage.getCImage().replaceAttribute(CImage.AT_SERIES_DESCRIPTION, "AXIAL");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, "L");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, "1.0" + ";" + "0.0" + ";" + "0.0");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, "P");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, "0.0" + ";" + "1.0" + ";" + "0.0");
                String frameUID = DicomTools.generateUID(cid);
                cdimage.getCImage().replaceAttribute(CImage.AT_FRAME_OF_REFERENCE_UID, frameUID);

                // Counting frameNum down makes frameZ = frames - frameNum run 1, 2, …, frames, so
                // file numbers ascend while positions descend.
                for (frameNum = frames - 1; frameNum >= 0; frameNum--) {
                    // exctract sub-image here
                    int ipos = (int) ((pos / pixelsize) + .5);
                    if (ipos < 0) {
                        ipos = 0;
                    }
                    if (ipos >= zs) {
                        ipos = zs - 1;
                    }
                    // The slab starts thickh slices before ipos and spans thick slices, clipped to
                    // the volume: ipos 198 with thick 4 sums slices 196 to 199.
                    int zsta = ipos - thickh;
                    if (zsta < 0) {
                        zsta = 0;
                    }
                    int zend = zsta + thick;
                    if (zend > zs) {
                        zend = zs;
                    }
                    Arrays.fill(nd[0], (short) 0);
                    frameZ = frames - frameNum;
                    System.out.println("CUSTOM SLICE:" + pos + ":" + ipos + ":" + thick + ":Z:" + frameZ + ":ZSTA:" + zsta + ":ZEND:" + zend);
                    // Summing into int keeps several short slices from overflowing during the
                    // addition.
                    int[] sum = new int[framesize];
                    for (int z = zsta; z < zend; z++) {
                        for (int i = 0; i < framesize; i++) {
                            sum[i] += od[z][i];
                        }
                    }
                    // After summing, dividing by thick turns the slab into a mean. With thick 1
                    // the sum is copied as is.
                    for (int i = 0; i < framesize; i++) {
                        nd[0][i] = (short) (sum[i] / thick);
                    }
                    pos -= params.m_AxialDistance;
                    // The copy's instance UID is cleared before each frame's message is built.
                    ci.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, null);

                    AttributeList list = new AttributeList();
                    // Of the four int arguments after useProcessedImage, axial puts frameZ in the
                    // fourth, coronal in the third and sagittal in the second; the per-frame
                    // branch below passes 1 + frameNum as the first.
                    StorageMsgOut.makeStorageMsg(cpatient, c,
                            useProcessedImage, 0,
                            0, 0, frameZ, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, sendLUT, forcedSOPClasses, forcedModalities);
                    FileMetaInformation.addFileMetaInformation(list,
                            TransferSyntax.ExplicitVRLittleEndian, ourAETitle);
                    // modify the filename here
                    String num = Integer.toString(frameZ);
                    num = StrTools.addLeadingZeros(num, 3);
                    // The name is path, then the number returned by StrTools.addLeadingZeros(…,
                    // 3), then "A.dcm"; path itself is never written in this branch.
                    String fileName = path + num + "A" + ".dcm";
                    list.write(fileName,
                            TransferSyntax.ExplicitVRLittleEndian, true, true);
                    fileNames.add(fileName);
                }
            }
            if (params.m_SendCoronal) {
                // Coronal images are xs wide and zs high: each output row is one source frame z,
                // collapsing a slab of rows y.
                int framesize = xs * zs;
                int frames = (int) ((params.m_CoronalStop - params.m_CoronalStart) / params.m_CoronalDistance);
                if (frames < 1) {
                    frames = 1;
                }
                short[][] od = cdimage.getCImage().getRawImage().getData16();
                short[][] nd = new short[1][framesize];
                RawImage d = new RawImage(xs, zs, 1, nd, null);
                ci.setRawImage(d);
                int thick = (int) (params.m_CoronalThickness / pixelsize);
                if (thick < 1) {
                    thick = 1;
                }
                int thickh = thick / 2;
                double pos = params.m_CoronalStop - params.m_CoronalDistance;
                System.out.println("CORONAL XS:" + xs + ":YS:" + ys + ":ZS:" + zs
                        + ":FRAMES:" + frames
                        + ":STOP:" + params.m_CoronalStop
                        + ":START:" + params.m_CoronalStart
                        + ":D:" + params.m_CoronalDistance);
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, params.m_CoronalThickness);
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, params.m_CoronalDistance);
                // create new seriesUID here
                int cid = cdimage.getCImage().getImageID();
                if (cid == 0) {
                    cid = (int) System.nanoTime();
                }
                String seriesInstanceUID = DicomTools.generateUID(cid);
                cdimage.getCImage().replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
                cdimage.getCImage().replaceAttribute(CImage.AT_SERIES_DESCRIPTION, "CORONAL");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, "L");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, "1.0" + ";" + "0.0" + ";" + "0.0");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, "F");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, "0.0" + ";" + "0.0" + ";" + "1.0");
                String frameUID = DicomTools.generateUID(cid);
                cdimage.getCImage().replaceAttribute(CImage.AT_FRAME_OF_REFERENCE_UID, frameUID);

                for (frameNum = frames - 1; frameNum >= 0; frameNum--) {
                    // exctract sub-image here
                    int ipos = (int) ((pos / pixelsize) + .5);
                    if (ipos < 0) {
                        ipos = 0;
                    }
                    // Here the position indexes rows y, clamped into 0..ys-1.
                    if (ipos >= ys) {
                        ipos = ys - 1;
                    }
                    int ysta = ipos - thickh;
                    if (ysta < 0) {
                        ysta = 0;
                    }
                    int yend = ysta + thick;
                    if (yend > ys) {
                        yend = ys;
                    }
                    Arrays.fill(nd[0], (short) 0);
                    frameZ = frames - frameNum;
                    System.out.println("CUSTOM SLICE:" + pos + ":" + ipos + ":" + thick + ":Z:" + frameZ + ":YSTA:" + ysta + ":YEND:" + yend);
                    int[] sum = new int[framesize];
                    // For every frame z and column x, rows ysta..yend-1 are added into output
                    // pixel (x, z).
                    for (int z = 0; z < zs; z++) {
                        for (int y = ysta; y < yend; y++) {
                            for (int x = 0; x < xs; x++) {
                                sum[z * xs + x] += od[z][y * xs + x];
                            }
                        }
                    }
                    for (int i = 0; i < framesize; i++) {
                        nd[0][i] = (short) (sum[i] / thick);
                    }
                    pos -= params.m_CoronalDistance;
                    ci.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, null);

                    AttributeList list = new AttributeList();
                    StorageMsgOut.makeStorageMsg(cpatient, c,
                            useProcessedImage, 0,
                            0, frameZ, 0, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, sendLUT, forcedSOPClasses, forcedModalities);
                    FileMetaInformation.addFileMetaInformation(list,
                            TransferSyntax.ExplicitVRLittleEndian, ourAETitle);
                    // modify the filename here
                    String num = Integer.toString(frameZ);
                    num = StrTools.addLeadingZeros(num, 3);
                    String fileName = path + num + "C" + ".dcm";
                    list.write(fileName,
                            TransferSyntax.ExplicitVRLittleEndian, true, true);
                    fileNames.add(fileName);
                }
            }
            if (params.m_SendSagittal) {
                // Sagittal images are ys wide and zs high, collapsing a slab of columns x.
                int framesize = ys * zs;
                int frames = (int) ((params.m_SagittalStop - params.m_SagittalStart) / params.m_SagittalDistance);
                if (frames < 1) {
                    frames = 1;
                }
                short[][] od = cdimage.getCImage().getRawImage().getData16();
                short[][] nd = new short[1][framesize];
                RawImage d = new RawImage(ys, zs, 1, nd, null);
                ci.setRawImage(d);
                int thick = (int) (params.m_SagittalThickness / pixelsize);
                if (thick < 1) {
                    thick = 1;
                }
                int thickh = thick / 2;
                double pos = params.m_SagittalStop - params.m_SagittalDistance;
                System.out.println("SAGITTAL XS:" + xs + ":YS:" + ys + ":ZS:" + zs
                        + ":FRAMES:" + frames
                        + ":STOP:" + params.m_SagittalStop
                        + ":START:" + params.m_SagittalStart
                        + ":D:" + params.m_SagittalDistance);
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, params.m_SagittalThickness);
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, params.m_SagittalDistance);
                // create new seriesUID here
                int cid = cdimage.getCImage().getImageID();
                if (cid == 0) {
                    cid = (int) System.nanoTime();
                }
                String seriesInstanceUID = DicomTools.generateUID(cid);
                cdimage.getCImage().replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, seriesInstanceUID);
                cdimage.getCImage().replaceAttribute(CImage.AT_SERIES_DESCRIPTION, "SAGITTAL");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, "P");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, "0.0" + ";" + "1.0" + ";" + "0.0");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, "F");
                cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, "0.0" + ";" + "0.0" + ";" + "1.0");
                String frameUID = DicomTools.generateUID(cid);
                cdimage.getCImage().replaceAttribute(CImage.AT_FRAME_OF_REFERENCE_UID, frameUID);

                for (frameNum = frames - 1; frameNum >= 0; frameNum--) {
                    // exctract sub-image here
                    int ipos = (int) ((pos / pixelsize) + .5);
                    if (ipos < 0) {
                        ipos = 0;
                    }
                    // Here the position indexes columns x, clamped into 0..xs-1.
                    if (ipos >= xs) {
                        ipos = xs - 1;
                    }
                    int xsta = ipos - thickh;
                    if (xsta < 0) {
                        xsta = 0;
                    }
                    int xend = xsta + thick;
                    if (xend > xs) {
                        xend = xs;
                    }
                    Arrays.fill(nd[0], (short) 0);
                    frameZ = frames - frameNum;
                    System.out.println("CUSTOM SLICE:" + pos + ":" + ipos + ":" + thick + ":Z:" + frameZ + ":XSTA:" + xsta + ":XEND:" + xend);
                    int[] sum = new int[framesize];
                    // Each output pixel (y, z) sums columns xsta..xend-1 of source row y in frame
                    // z.
                    for (int z = 0; z < zs; z++) {
                        for (int y = 0; y < ys; y++) {
                            for (int x = xsta; x < xend; x++) {
                                sum[z * ys + y] += od[z][y * xs + x];
                            }
                        }
                    }
                    for (int i = 0; i < framesize; i++) {
                        nd[0][i] = (short) (sum[i] / thick);
                    }
                    pos -= params.m_SagittalDistance;
                    ci.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, null);

                    AttributeList list = new AttributeList();
                    StorageMsgOut.makeStorageMsg(cpatient, c,
                            useProcessedImage, 0,
                            frameZ, 0, 0, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, sendLUT, forcedSOPClasses, forcedModalities);
                    FileMetaInformation.addFileMetaInformation(list,
                            TransferSyntax.ExplicitVRLittleEndian, ourAETitle);
                    // modify the filename here
                    String num = Integer.toString(frameZ);
                    num = StrTools.addLeadingZeros(num, 3);
                    String fileName = path + num + "S" + ".dcm";
                    list.write(fileName,
                            TransferSyntax.ExplicitVRLittleEndian, true, true);
                    fileNames.add(fileName);
                }
            }
            // restore the original ids
            cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, old_instance_uid);
            cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_THICKNESS, old_thickness);
            cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_DISTANCE, old_distance);
            cdimage.getCImage().replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, old_series_uid);
            cdimage.getCImage().replaceAttribute(CImage.AT_SERIES_DESCRIPTION, old_series_description);
            cdimage.getCImage().replaceAttribute(CImage.AT_FRAME_OF_REFERENCE_UID, old_frame_uid);
            cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS, old_orientation_row_axis);
            cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR, old_orientation_row_vector);
            cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS, old_orientation_column_axis);
            cdimage.getCImage().replaceAttribute(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR, old_orientation_column_vector);
            return fileNames;
        }
        if (!multiFile) {
            // Single-file case: the whole cdimage goes into one message, with progress set to 20,
            // 30 and 99 around the steps.
            AttributeList list = new AttributeList();
            StorageMsgOut.makeStorageMsg(cpatient, cdimage,
                    useProcessedImage, frameNum, 0, 0, frameZ, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, sendLUT, forcedSOPClasses, forcedModalities);
            if (monitor != null) {
                monitor.setProgress(20);
            }
            FileMetaInformation.addFileMetaInformation(list,
                    TransferSyntax.ExplicitVRLittleEndian, ourAETitle);
            if (monitor != null) {
                monitor.setProgress(30);
            }
            // The static monitor is assigned only while list.write runs, then reset to null.
            m_ProgressMonitor = monitor;
            list.write(path, TransferSyntax.ExplicitVRLittleEndian, true, true);
            m_ProgressMonitor = null;
            if (monitor != null) {
                monitor.setProgress(99);
            }
            fileNames.add(path);
        } // multi frames
        else {
            RawImage rawImage = cdimage.getRawImage();
            int frames = rawImage.getNumFrames();
            // Progress spreads from 10 towards 99 over the frames: step is 89 / frames and each
            // shown value rounds cur. E.g. 4 frames show 10, 32, 55 and 77.
            double step = 89.0 / frames;
            double cur = 10;
            for (frameNum = frames - 1; frameNum >= 0; frameNum--) {
                if (monitor != null) {
                    int pro = (int) (cur + 0.5);
                    monitor.setProgress(pro);
                    monitor.setNote("Frame " + (frames - frameNum) + "/" + frames);
                    cur += step;
                }
                AttributeList list = new AttributeList();
                frameZ = frames - frameNum;
                System.out.println("frameNum:" + frameNum + ":frameZ:" + frameZ);
                // 1 + frameNum goes in as the first frame argument, so with 3 frames the (first
                // argument, frameZ) pairs are (3,1), (2,2), (1,3).
                StorageMsgOut.makeStorageMsg(cpatient, cdimage,
                        useProcessedImage, 1 + frameNum, 0, 0, frameZ, cstudy, list, sendRotated, sendAnnotations, anonymize, anonymizingIndex, sendLUT, forcedSOPClasses, forcedModalities);
                FileMetaInformation.addFileMetaInformation(list,
                        TransferSyntax.ExplicitVRLittleEndian, ourAETitle);
                // modify the filename here
                String num = Integer.toString(frameZ);
                num = StrTools.addLeadingZeros(num, 3);
                // Per-frame names carry no plane letter: path + number + ".dcm".
                String fileName = path + num + ".dcm";
                list.write(fileName,
                        TransferSyntax.ExplicitVRLittleEndian, true, true);
                fileNames.add(fileName);
            }
        }
        return fileNames;
    }

    /**
     * The StorageSOPClassSCU constructor opens an association to hostName:port and sends the one
     * file; null SOP class and instance let PixelMed read them from the file. Compression level 0
     * and debug level 1 are fixed.
     */
    public void storeImage(String hostName, int port, String[] allowedTSforAE,
            String calledAETitle, String callingAETitle,
            String fileName) throws Exception {
        String affectedSOPClass = null;
        String affectedSOPInstance = null;
        int compressionLevel = 0;
        int debugLevel = 1;
        new StorageSOPClassSCU(hostName, port,
                calledAETitle, callingAETitle,
                fileName,
                affectedSOPClass, affectedSOPInstance,
                compressionLevel,
                debugLevel);

    }

    /**
     * Sends every file of the set over one association, with StatusHandler receiving the counters
     * as instances complete.
     */
    public void storeSetOfImages(String hostName, 
                                 int port, 
                                 String[] allowedTSforAE,                        
                                 String calledAETitle, 
                                 String callingAETitle,
                                 SetOfDicomFiles sodf) throws Exception {
        String affectedSOPClass = null;
        String affectedSOPInstance = null;
        MultipleInstanceTransferStatusHandler statusHandler = new StatusHandler();
        int compressionLevel = 0;
        int debugLevel = 1;
        new StorageSOPClassSCU(hostName, 
                               port,
                               calledAETitle, 
                               callingAETitle,
                               sodf,
                               compressionLevel,
                               statusHandler,
                               debugLevel);

    }

    /**
     * Prints the counters it is given to standard error; it keeps no state and collects no
     * failures.
     */
    private class StatusHandler extends MultipleInstanceTransferStatusHandler {

        public void updateStatus(int nRemaining, int nCompleted, int nFailed, int nWarning, String sopInstanceUID) {
            System.err.print("DcmImage:updateStatus - Remaining: " + String.valueOf(nRemaining) + " ");
            System.err.print("Completed: " + String.valueOf(nCompleted) + " ");
            System.err.print("Failed: " + String.valueOf(nFailed) + " ");
            System.err.print("Warning: " + String.valueOf(nWarning) + " ");
            System.err.println("SOPInstanceUID: " + String.valueOf(sopInstanceUID) + " ");
        }
    }

    /**
     * Sends one image to the AE in cae. With a proxy and ATS_VIA_SERVER above 0 the proxy does
     * everything. Otherwise AE flags are read, saveImage writes files based on a temp path, the
     * files are sent singly or as a set, and an attribute of type 102 with the called AE title and
     * value 2 is set on the image. A save failure is rethrown as IOException, a send failure as
     * Exception wrapping the cause.
     */
    public void storeImage(IDicomProxy dicomProxy, int userID, CPatient cpatient,
                           CDicomAe cae, String callingAETitle, CDecodedImage cdimage, 
                           boolean enhancedCT, CStudy cstudy, StorageParameters params) throws IOException, Exception {
        int value;
        File tmpFile = null;
        m_CPatient = cpatient;
        if ((dicomProxy != null) && (cae.getIntAttrib(CDicomAe.ATS_VIA_SERVER) > 0)) {
            // delegate storage to the proxy
            dicomProxy.storeImage(userID, cpatient, cae, cdimage.getCImage(), enhancedCT, cstudy, params);
            return;
        }
        // Each AE flag turns its feature on only when the attribute is exactly 1; enhancedCT can
        // be switched off here but never on when the caller passed false.
        value = cae.getIntAttrib(CDicomAe.ATS_SUPPORTS_ENHANCED_CT);
        if (value != 1) {
            enhancedCT = false;
        }
        boolean sendRotatedImage = true;
        value = cae.getIntAttrib(CDicomAe.ATS_SEND_ROTATED_IMAGES);
        if (value != 1) {
            sendRotatedImage = false;
        }
        boolean sendProcessedImage = true;
        value = cae.getIntAttrib(CDicomAe.ATS_SEND_PROCESSED_IMAGES);
        if (value != 1) {
            sendProcessedImage = false;
        }
        boolean sendAnnotations = true;
        value = cae.getIntAttrib(CDicomAe.ATS_SEND_ANNOTATIONS);
        if (value != 1) {
            sendAnnotations = false;
        }
        boolean sendLUT = false;
        value = cae.getIntAttrib(CDicomAe.ATS_SEND_VOI_LUT);
        if (value == 1) {
            sendLUT = true;
        }
        String[] forcedSOPClasses = PMDcmTools.getForcedSOPClassesForAE(cae);
        String[] forcedModalities = PMDcmTools.getForcedModalitiesForAE(cae);

        LinkedList<String> fileNames;
        try {
            // createTempFile creates an empty file under a unique name; that name is the output
            // path for a single file and the prefix for per-frame or resliced files.
            tmpFile = File.createTempFile("PMDCM_", ".tmp", new File(FileTools.getTempDir()));
            fileNames = saveImage(callingAETitle, cpatient, cdimage, sendProcessedImage, enhancedCT, cstudy,
                    tmpFile.getAbsolutePath(), null, sendRotatedImage, sendAnnotations, false, 1, sendLUT, forcedSOPClasses, forcedModalities, params);
        } catch (Throwable e) {
            RxLogWriter.writeLogMsg("Failed to save DICOM image to temp file. Image ID: "
                    + cdimage.getImageID() + "\n" + e, true);
            RxLogWriter.writeStackTrace(e);
            // The IOException carries only the message; the stack trace is logged first.
            throw new IOException(e.getMessage());
        }
        DicomAe ae = cae.getAe();
        String calledAETitle = ae.getAeTitle();
        String hostName = ae.getHostName();
        int port = ae.getPortNumber();
        String[] allowedTSforAE = cae.getTransferSyntaxes();
        boolean reuseAssociation = cae.getIntAttrib(CDicomAe.ATS_REUSE_ASSOC_FOR_SF) > 0;
        try {
            // One file goes over its own association. For several, reuseAssociation sends the set
            // over one association; otherwise each file opens its own. Generated files and the
            // temp file are deleted after sending.
            if (fileNames.size() == 1) {
                storeImage(hostName, port, allowedTSforAE, calledAETitle, callingAETitle, fileNames.get(0));
                tmpFile.delete();
            } else if (reuseAssociation) {
                SetOfDicomFiles sodf = new SetOfDicomFiles();
                for (String fileName : fileNames) {
                    sodf.add(fileName);
                }
                storeSetOfImages(hostName, port, allowedTSforAE, 
                                                 calledAETitle, callingAETitle, sodf);
                FileTools.deleteCollectionOfFiles(fileNames, 10);
                tmpFile.delete();
            } else {
                for (String fileName : fileNames) {
                    storeImage(hostName, port, allowedTSforAE, 
                                                calledAETitle, callingAETitle, fileName);
                }
                FileTools.deleteCollectionOfFiles(fileNames, 10);
                tmpFile.delete();
            }
            // mark image as we have sent it to calledAETitle
            ImageAttrib attrib = new ImageAttrib();
            attrib.setImageID(cdimage.getImageID());
            attrib.setAttribType(102);
            attrib.setStringValue(calledAETitle);
            attrib.setIntValue(2);
            attrib.setUpdatedBy(userID);
            RxDateTime dateTime = RxTimeTools.getRxDateTime();
            attrib.setUpdatedDate(dateTime.m_Date);
            attrib.setUpdatedTime(dateTime.m_Time);
            cdimage.getCImage().replaceAttribute(attrib);
        } catch (Throwable e) {
            // On failure the temp file and any generated files are removed before logging, so a
            // further attempt must call storeImage again, which regenerates them.
            tmpFile.delete();
            if (fileNames != null && fileNames.size() > 0) {
                FileTools.deleteCollectionOfFiles(fileNames, 10);
            }
            RxLogWriter.writeLogMsg("DICOM Storage failed. AE: " + calledAETitle
                    + " Image ID: " + cdimage.getImageID() + "\n" + e, true);
            RxLogWriter.writeStackTrace(e);
            throw new Exception(e);
        }
    }

    /**
     * Asks the AE to confirm it holds the image sent earlier and records the outcome as attribute
     * type 103 with the AE title. Returns the status from getCommitmentStatus, or 2 when neither
     * path produced one; the proxy is used only when it is non-null and ATS_VIA_SERVER is set or
     * autoStorage is true.
     */
    public int doStorageCommitment(IDicomProxy dicomProxy, int userID,
                                    CDicomAe cae,
                                    String callingAETitle,
                                    CDecodedImage cdimage,
                                    boolean autoStorage) {
        String hostName = cae.getAe().getHostName();
        int port = cae.getAe().getPortNumber();
        String[] allowedTSforAE = cae.getTransferSyntaxes();
        String calledAETitle = cae.getAe().getAeTitle();
        String[] forcedSOPClasses = PMDcmTools.getForcedSOPClassesForAE(cae);
        boolean twoAssociationMode = cae.getIntAttrib(CDicomAe.ATS_SC_TWO_ASSOC_MODE) > 0;
        int neventPort = cae.getIntAttrib(CDicomAe.ATS_SC_LISTENING_PORT);
        int commitmentTimeout = cae.getIntAttrib(CDicomAe.ATS_SC_TIMEOUT);
        // Direct connections are used unless the AE routes through the server or the call comes
        // from automatic storage.
        if ((cae.getIntAttrib(CDicomAe.ATS_VIA_SERVER) < 1) && (!autoStorage)) {
            dicomProxy = null;
        }

        // Returned and recorded unchanged when neither the proxy nor a direct SCU yields a status.
        int retValue = 2;
        PMStorageCommitmentSOPClassSCU storageCmtSCU = null;
        int numFrames = -1;
        int debugLevel = 9;
        String referencedSOPClassUID = null;
        String referencedSOPInstanceUID = null;
        String transactionUID = null;

        // Without a raw image numFrames stays -1, which goes to setSopInstanceUID and skips the
        // trimming below.
        if (cdimage.getRawImage() != null) {
            numFrames = cdimage.getRawImage().getNumFrames();
        }
        try {
            // the class of the object as a whole, as it was sent (a volume: one enhanced CT object)
            referencedSOPClassUID = StorageMsgOut.setSopClassUID(cdimage.getCImage(), -1, forcedSOPClasses, null);
            referencedSOPInstanceUID = StorageMsgOut.setSopInstanceUID(cdimage.getCImage(), numFrames, null);
            // When frames are present, the last four characters of the generated instance UID are
            // removed before it is used as the reference.
            if (numFrames > 0) {
                referencedSOPInstanceUID = referencedSOPInstanceUID.substring(0, referencedSOPInstanceUID.length() - 4); 
            }
            // The proxy returns a transaction UID for the later status query; the direct path
            // keeps the SCU object for the same purpose.
            if (dicomProxy != null) {
                transactionUID = dicomProxy.doStorageCommitment(hostName, port, allowedTSforAE, calledAETitle, referencedSOPClassUID,
                        referencedSOPInstanceUID, twoAssociationMode, neventPort, debugLevel);
            } else {
                storageCmtSCU = new PMStorageCommitmentSOPClassSCU(hostName, port, allowedTSforAE,
                        calledAETitle, callingAETitle, referencedSOPClassUID, referencedSOPInstanceUID,
                        twoAssociationMode, neventPort, debugLevel);
            }
        } catch (Exception ex) {
            // A setup failure leaves retValue at 2, and on the direct path storageCmtSCU stays
            // null so no status is queried.
            retValue = 2;
        }

        // commitmentTimeout from the AE settings is passed to the status query; a proxy exception
        // is logged and leaves retValue as it was.
        if (dicomProxy != null) {
            try {
                retValue = dicomProxy.getCommitmentStatus(transactionUID, commitmentTimeout);
            } catch (Exception e) {
                RxLogWriter.writeLogMsg("DcmImage:doStorageCommitment() - " + e.getMessage(), true);
            }
        } else if (storageCmtSCU != null) {
            retValue = storageCmtSCU.getCommitmentStatus(commitmentTimeout);
        }

        // mark image
        ImageAttrib attrib = new ImageAttrib();
        attrib.setImageID(cdimage.getImageID());
        attrib.setAttribType(103);
        attrib.setStringValue(calledAETitle);
        if (retValue == 1) {
            attrib.setIntValue(1);
        } else {
            attrib.setIntValue(retValue);
        }
        attrib.setUpdatedBy(userID);
        RxDateTime dateTime = RxTimeTools.getRxDateTime();
        attrib.setUpdatedDate(dateTime.m_Date);
        attrib.setUpdatedTime(dateTime.m_Time);
        cdimage.getCImage().replaceAttribute(attrib);

        return retValue;

    }

    /**
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        // Six positional arguments are required; fewer print usage and exit with status 1.
        // Optional ones are read by position, so a later one needs every earlier one supplied.
        if (args.length < 6) {
            System.out.println("Usage: input_file.rec output_file.dcm x_size y_size z_size voxel_size [kV mA expTime comment HU_angle HU_offset]");
            System.out.println("\n---Required Parameters---");
            System.out.println("input_file.rec       - raw reconstruction file");
            System.out.println("output_file.dcm      - final DICOM output file");
            System.out.println("x_size,y_size,z_size - raw volume dimensions in integer voxels");
            System.out.println("voxel_size           - volume voxel size in integer micrometers");
            System.out.println("\n---Optional Parameters---");
            System.out.println("kV                   - exposure kiloVolts, decimal format");
            System.out.println("mA                   - exposure milliAmperes, decimal format");
            System.out.println("expTime              - exposure time in seconds, decimal format");
            System.out.println("comment              - image comment text, use \"double quotes\" if comment includes spaces");
            System.out.println("HU_angle             - line angle for scaling HU values, decimal format, default: 1.3");
            System.out.println("HU_offset            - line offset for scaling HU values, decimal format, default: -40");
            System.out.println("downsample           - 2x2x2 downsampling using: 1=average,2=gaussian,3=weighted,4=max");
            System.out.println("\n---Example---");
            System.out.println("RecToDcm out.rec test.dcm 501 501 501 200 96.0 12.0 6.0 \"Test Exposure\" 1.0 0 3");
            System.exit(1);
        }
        String fileName = args[0];
        String outputFile = args[1];
        String comment = null;
        int width = 0;
        int height = 0;
        int depth = 0;
        int voxelsize = 0;
        double kv = -1;
        double ma = -1;
        double exptime = -1;
        double hu_angle = 1.3; // angle and offset for adjusting HU values
        double hu_offset = -40;
        int downsample = 0;

        // A malformed number is printed and parsing stops there; values already parsed are kept
        // and the rest keep their defaults, so a bad required value stays 0 and is rejected by the
        // check below.
        try {
            width = Integer.parseInt(args[2]);
            height = Integer.parseInt(args[3]);
            depth = Integer.parseInt(args[4]);
            voxelsize = Integer.parseInt(args[5]);
            if (args.length > 6) {
                kv = Double.parseDouble(args[6]);
            }
            if (args.length > 7) {
                ma = Double.parseDouble(args[7]);
            }
            if (args.length > 8) {
                exptime = Double.parseDouble(args[8]);
            }
            if (args.length > 9) {
                comment = args[9];
            }
            if (args.length > 10) {
                hu_angle = Double.parseDouble(args[10]);
            }
            if (args.length > 11) {
                hu_offset = Double.parseDouble(args[11]);
            }
            if (args.length > 12) {
                downsample = Integer.parseInt(args[12]);
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace(System.out);
        }
        // Each dimension and the voxel size must be at least 2.
        if (width <= 1 || height <= 1 || depth <= 1 || voxelsize <= 1) {
            System.out.println("Invalid dimensions given:" + args[2] + "," + args[3] + "," + args[4] + "," + args[5]);
            System.exit(1);
        }
        RawImage rawImage = null;
        try {
            // Reads depth frames of width × height voxels into 16-bit data indexed [z][y * width +
            // x].
            rawImage = RawImage.readRawImage(fileName, false, width, height, depth, false);
            // downsample the raw image
            if (downsample > 0) {
                voxelsize *= 2;
                short[][] olddata = rawImage.getData16();
                int nwidth = width / 2;
                int nheight = height / 2;
                int ndepth = depth / 2;
                short[][] newdata = new short[ndepth][nwidth * nheight];
                for (int z = 0; z < ndepth; z++) {
                    for (int y = 0; y < nheight; y++) {
                        for (int x = 0; x < nwidth; x++) {
                            // v0–v3 are the 2×2 block in slice 2z and v4–v7 the same block in
                            // slice 2z+1.
                            int v0 = olddata[z * 2][(y * 2) * width + (x * 2)];
                            int v1 = olddata[z * 2][(y * 2) * width + (x * 2) + 1];
                            int v2 = olddata[z * 2][(y * 2 + 1) * width + (x * 2)];
                            int v3 = olddata[z * 2][(y * 2 + 1) * width + (x * 2) + 1];
                            int v4 = olddata[z * 2 + 1][(y * 2) * width + (x * 2)];
                            int v5 = olddata[z * 2 + 1][(y * 2) * width + (x * 2) + 1];
                            int v6 = olddata[z * 2 + 1][(y * 2 + 1) * width + (x * 2)];
                            int v7 = olddata[z * 2 + 1][(y * 2 + 1) * width + (x * 2) + 1];
                            // Mode 1 divides the sum by 8; mode 2 weights the block's origin voxel
                            // 16, its three edge neighbours 8, the three face diagonals 4 and the
                            // far corner 2, dividing by their total 54.
                            if (downsample == 1) {
                                // average
                                newdata[z][y * nwidth + x] = (short) ((v0 + v1 + v2 + v3 + v4 + v5 + v6 + v7) / 8);
                            } else if (downsample == 2) {
                                // gaussian
                                newdata[z][y * nwidth + x] = (short) ((v0 * 16 + v1 * 8 + v2 * 8 + v3 * 4 + v4 * 8 + v5 * 4 + v6 * 4 + v7 * 2) / 54);
                            } else if (downsample == 3) {
                                //  weighted
                                int div = (v0 + v1 + v2 + v3 + v4 + v5 + v6 + v7);
                                // Mode 3 weights each voxel by its own value, giving sum of
                                // squares over sum; e.g. 100 and 300 with six zeros give (10000 +
                                // 90000) / 400 = 250. A block summing to 0 yields 0 so no division
                                // by zero happens.
                                if (div == 0) {
                                    newdata[z][y * nwidth + x] = 0;
                                } else {
                                    newdata[z][y * nwidth + x] = (short) ((v0 * v0 + v1 * v1 + v2 * v2 + v3 * v3 + v4 * v4 + v5 * v5 + v6 * v6 + v7 * v7) / div);
                                }
                            } else if (downsample == 4) {
                                // Mode 4 starts from v0 and replaces it through the comparison
                                // chain below.
                                int max = v0;
                                if (v1 > v0 && v1 > v2 && v1 > v3 && v1 > v4 && v1 > v5 && v1 > v6 && v1 > v7) {
                                    max = v1;
                                } else if (v2 > v0 && v2 > v3 && v2 > v4 && v2 > v5 && v2 > v6 && v2 > v7) {
                                    max = v2;
                                } else if (v3 > v0 && v3 > v4 && v3 > v5 && v3 > v6 && v3 > v7) {
                                    max = v3;
                                } else if (v4 > v0 && v4 > v5 && v4 > v6 && v4 > v7) {
                                    max = v4;
                                } else if (v5 > v0 && v5 > v6 && v5 > v7) {
                                    max = v5;
                                } else if (v6 > v0 && v6 > v7) {
                                    max = v6;
                                } else if (v7 > v0) {
                                    max = v7;
                                }
                                newdata[z][y * nwidth + x] = (short) max;

                            }
                        }
                    }
                }
                // The halved volume replaces the original for everything that follows.
                rawImage = new RawImage(nwidth, nheight, ndepth, newdata, null);
            }
        } catch (Exception ex1) {
            System.out.println("Failed to read rec image:" + ex1.getLocalizedMessage());
            System.exit(1);
        }
        if (rawImage == null) {
            System.out.println("Failed to read rec image\n");
            System.exit(1);
        }

        // apply HU line scaling if angle/offset differ
        if (hu_angle != 1.0 || hu_offset != 0.0) {
            adjustHUValues(rawImage.getData16(), hu_angle, hu_offset);
        }

        // A fixed patient record with external ID "1" goes into every file this tool writes.
        Person person = new Person();
        person.setExternalID("1");
        person.setLastName("Test Volume");
        person.setFirstName("Sample");

        CPatient cpatient = new CPatient(person, null);
        ImageInfo imageInfo = new ImageInfo();
        // Type 5 with a raw image and enhancedCT true sends saveImage into its single-file branch,
        // so outputFile is written as one file.
        imageInfo.setImageType(5);
        // Receives the micrometre voxel size from the command line, doubled when downsampled.
        imageInfo.setPixelSize(voxelsize);
        CImage cimage = new CImage(imageInfo, null);
        cimage.setRawImage(rawImage);
        cimage.getRawImage().setMaxValue(0);
        cimage.getRawImage().getMaxValue();
        System.out.println("Max Value:" + cimage.getRawImage().getMaxValue());

        CDecodedImage cdimage = new CDecodedImage(cimage);
        boolean sendProcessedImage = false;
        boolean enhancedCT = true;
        CStudy cstudy = null;

        // Each exposure value becomes a numbered image parameter only when supplied; the -1
        // defaults are skipped.
        LinkedList<ImageParam> params = new LinkedList<>();
        if (kv >= 0) {
            ImageParam ip = new ImageParam();
            ip.setParamNumber(100);
            ip.setDoubleValue(kv);
            params.add(ip);
        }
        if (ma >= 0) {
            ImageParam ip = new ImageParam();
            ip.setParamNumber(101);
            ip.setDoubleValue(ma);
            params.add(ip);
        }
        if (exptime >= 0) {
            ImageParam ip = new ImageParam();
            ip.setParamNumber(102);
            ip.setDoubleValue(exptime);
            params.add(ip);
        }
        cimage.setImageParams(params);
        if (comment != null) {
            cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comment);
        }
        String clientAeTitle = "ROMEXIS";
        new DcmImage();
        try {
            // Failures print the message and exit 1; normal completion returns without an explicit
            // exit.
            saveImage(clientAeTitle, cpatient, cdimage, sendProcessedImage, enhancedCT, cstudy,
                    outputFile, null, false, false, null, null);
        } catch (Exception ex) {
            System.out.println("Error saving DICOM image:" + ex.getLocalizedMessage());
            System.exit(1);
        }
    } // main

    /**
     * Rescales voxel values along a straight line through a precomputed lookup table. This is done
     * instead of computing per voxel because volumes hold many millions of values but only 65536
     * table entries are built. Any exception is printed and swallowed, so the caller gets no
     * failure signal.
     */
    public static void adjustHUValues(short[][] data, double angle, double offset) {
        System.out.println("DcmImage:Adjusting HU values:angle:" + angle + ":offset:" + offset);
        try {
            // The table covers every 16-bit pattern: entry i maps unsigned value i to i * angle +
            // offset clamped to 0..32767. E.g. with 1.3 and -40, 1000 becomes 1260 and 20 becomes
            // 0 because 26 - 40 is negative.
            short[] lut = new short[65536];
            for (int i = 0; i < lut.length; i++) {
                double val = ((double) i) * angle + offset;
                if (val < 0) {
                    val = 0;
                }
                if (val > 32767) {
                    val = 32767;
                }
                lut[i] = (short) val;
            }
            // Values are replaced in place in the caller's arrays.
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    // Masking with 0xFFFF reads each short as unsigned, so negative stored values
                    // index the upper half; e.g. -1 becomes index 65535, which maps to 32767 with
                    // angle 1.3.
                    data[i][j] = lut[((int) data[i][j]) & 0xFFFF];
                }
            }

        } catch (Exception e) {
            System.out.println("CBCTCaptureDlg:adjustHUValues:e:" + e);
            e.printStackTrace(System.out);
        }
    }
}
