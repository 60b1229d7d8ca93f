/*
 * Runs DcmImage both ways on small files in a temporary folder. main turns a raw reconstruction
 * volume into an enhanced CT file, loadFile reads DICOM back into a patient and image, and
 * saveImage exports 2D images and axial, coronal or sagittal slabs. makeRec writes a volume whose
 * voxel values encode their own position, so each assertion can trace a pixel back to its x, y and
 * z. The colour test also needs dcmtk's img2dcm on the path.
 */
package valroro.service;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.StorageParameters;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class DcmImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An 8x6x4 volume of 16-bit big-endian voxels, value 1000 + x + 10y + 100z. */
    private File makeRec() throws Exception {
        File rec = tmp.newFile("vol.rec");
        // Writes x fastest, then y, then z, each value as a big-endian 16-bit word.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(rec))) {
            for (int z = 0; z < 4; z++)
                for (int y = 0; y < 6; y++)
                    for (int x = 0; x < 8; x++)
                        out.writeShort(1000 + x + 10 * y + 100 * z);
        }
        return rec;
    }

    private File recToDcm() throws Exception {
        File dcm = new File(tmp.getRoot(), "vol.dcm");
        // After the two paths come columns 8, rows 6 and frames 4, then 200, 90, 10 and 5, the
        // comments text, and the rescale line with angle 1.0 and offset 0, which leaves every
        // voxel as written.
        DcmImage.main(new String[] { makeRec().getPath(), dcm.getPath(), "8", "6", "4", "200", "90", "10", "5", "Test Exposure", "1.0", "0" });
        return dcm;
    }

    @Test
    public void recToDcmWritesOneEnhancedCtFile() throws Exception {
        AttributeList list = new AttributeList();
        list.read(recToDcm().getPath());
        assertEquals("1.2.840.10008.5.1.4.1.1.2.1", Attribute.getSingleStringValueOrNull(list, TagFromName.SOPClassUID));
        assertEquals(4, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 0));
        assertEquals(6, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0));
        assertEquals(8, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0));
        // The seventh argument, 90, comes back in (0018,0060).
        assertEquals("90", Attribute.getSingleStringValueOrNull(list, new AttributeTag(0x0018, 0x0060)));
        assertEquals("Test Exposure", Attribute.getSingleStringValueOrNull(list, TagFromName.ImageComments).trim());
        short[] pixels = list.get(TagFromName.PixelData).getShortValues();
        assertEquals(8 * 6 * 4, pixels.length);
        // rows are mirrored and frames reversed as the reconstruction stores them
        assertEquals(1000 + 7 + 300, pixels[0]);
    }

    /** The HU line (angle 1.3, offset -40) rescales every voxel, a voxel above 32767 to the top of the range. */
    @Test
    public void recToDcmRescalesEveryVoxel() throws Exception {
        File rec = makeRec();
        // Overwrites only the first voxel, at x 0, y 0, z 0, with 40000; all other voxels keep
        // their values.
        try (RandomAccessFile out = new RandomAccessFile(rec, "rw")) {
            out.writeShort(40000);
        }
        File dcm = new File(tmp.getRoot(), "hu.dcm");
        DcmImage.main(new String[] { rec.getPath(), dcm.getPath(), "8", "6", "4", "200", "90", "10", "5", "Test Exposure", "1.3", "-40" });
        AttributeList list = new AttributeList();
        list.read(dcm.getPath());
        short[] pixels = list.get(TagFromName.PixelData).getShortValues();
        // the rec's first voxel ends the first row of the last frame; the voxel after it is 1000 + 7 + 10
        assertEquals(32767, pixels[3 * 48 + 7]);
        // 1017 times 1.3 minus 40 is 1282.1, which the cast truncates to 1282.
        assertEquals((short) (1017 * 1.3 - 40), pixels[3 * 48 + 8]);
    }

    @Test
    public void exportedVolumeImportsAsPatientAndVolume() throws Exception {
        // Reads back what recToDcm wrote, including the fixed patient, Test Volume with ID 1, that
        // main put in the file.
        DcmImage dcmImage = new DcmImage();
        dcmImage.loadFile(recToDcm());
        assertEquals("Test Volume", dcmImage.getPatient().getPerson().getLastName());
        assertEquals("1", dcmImage.getPatient().getPerson().getExternalID());
        // getData16 holds one array of 48 voxels per frame, in the mirrored and reversed order of
        // the file.
        short[][] data = dcmImage.getCDImage().getRawImage().getData16();
        assertEquals(4, data.length);
        assertEquals(8 * 6, data[0].length);
        // data[0][0] is x 7, y 0, z 3, so 1307; data[3][47] ends the last row of rec frame 0 and
        // holds x 0, y 5, z 0, so 1050.
        assertEquals(1000 + 7 + 300, data[0][0]);
        assertEquals(1000 + 0 + 50 + 0, data[3][8 * 6 - 1]);
    }

    @Test
    public void axialExportAveragesTheSlab() throws Exception {
        DcmImage volume = new DcmImage();
        volume.loadFile(recToDcm());
        // Slices from 0 to 0.8 mm every 0.4 mm, each 0.4 mm thick; with this volume's 0.2 mm
        // voxels a slice spans two frames.
        StorageParameters params = new StorageParameters();
        params.m_SendAxial = true;
        params.m_AxialStart = 0;
        params.m_AxialStop = 0.8;
        params.m_AxialDistance = 0.4;
        params.m_AxialThickness = 0.4;
        String path = new File(tmp.getRoot(), "axial").getPath();
        LinkedList<String> files = DcmImage.saveImage("CLIENT", volume.getPatient(), volume.getCDImage(), false, false, null,
                path, null, false, false, false, 1, false, null, null, params);
        // Two files result, each named by the path with a three-digit number and A appended.
        assertEquals(2, files.size());
        assertEquals(path + "001A.dcm", files.get(0));
        AttributeList list = new AttributeList();
        list.read(files.get(0));
        // the first slice is at 0.4 mm = voxel 2: frames 1 and 2 averaged
        short[] pixels = list.get(TagFromName.PixelData).getShortValues();
        short[][] od = volume.getCDImage().getRawImage().getData16();
        // Frame 1 is rec z 2 and frame 2 is z 1, so at pixel 0 the values 1207 and 1107 average,
        // with integer division, to 1157.
        assertEquals((od[1][0] + od[2][0]) / 2, pixels[0]);
    }

    /** Coronal and sagittal slabs of bright voxels (20000 and up) export as their means. */
    @Test
    public void brightSlabsExportAsTheirMeans() throws Exception {
        // Every frame is the same, with each row rising by 10 per column from 20000, so a value
        // depends on x only.
        short[][] voxels = new short[4][8 * 6];
        for (short[] frame : voxels)
            for (int i = 0; i < frame.length; i++)
                frame[i] = (short) (20000 + 10 * (i % 8));
        ImageInfo info = new ImageInfo();
        info.setImageType(5);
        info.setImageSubType(1);
        // Pixel size 200 as in the rec volume, so a 0.4 mm slab is again two voxels thick.
        info.setPixelSize(200);
        CImage cimage = new CImage(info, null);
        cimage.setRawImage(new RawImage(8, 6, 4, voxels, null));
        Person person = new Person();
        person.setLastName("Slab");
        StorageParameters params = new StorageParameters();
        params.m_SendCoronal = true;
        params.m_CoronalStop = 0.4;
        params.m_CoronalDistance = 0.4;
        params.m_CoronalThickness = 0.4;
        params.m_SendSagittal = true;
        params.m_SagittalStop = 0.4;
        params.m_SagittalDistance = 0.4;
        params.m_SagittalThickness = 0.4;
        String path = new File(tmp.getRoot(), "slab").getPath();
        LinkedList<String> files = DcmImage.saveImage("CLIENT", new CPatient(person, null), new CDecodedImage(cimage), false, false, null,
                path, null, false, false, false, 1, false, null, null, params);
        // One coronal and one sagittal file, in that order.
        assertEquals(2, files.size());
        // the slabs are two voxels thick at 0: rows 0 and 1 (both 20000 at x 0), columns 0 and 1 (20000 and 20010)
        AttributeList coronal = new AttributeList();
        coronal.read(files.get(0));
        assertEquals(20000, coronal.get(TagFromName.PixelData).getShortValues()[0]);
        AttributeList sagittal = new AttributeList();
        sagittal.read(files.get(1));
        assertEquals(20005, sagittal.get(TagFromName.PixelData).getShortValues()[0]);
    }

    @Test
    public void panoramicImageExportsAndImports() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_USHORT_GRAY);
        short[] data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < data.length; i++)
            data[i] = (short) (i * 3);
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageType(1);
        imageInfo.setPixelSize(100);
        CDecodedImage cdimage = new CDecodedImage(new CImage(imageInfo, null));
        cdimage.setImage(image);
        Person person = new Person();
        person.setLastName("Pan");
        person.setExternalID("P2");
        String path = new File(tmp.getRoot(), "pan.dcm").getPath();

        // The shorter saveImage overload writes a single 2D file at the path.
        DcmImage.saveImage("CLIENT", new CPatient(person, null), cdimage, false, false, null, path, null, false, false, null, null);
        DcmImage read = new DcmImage();
        read.loadFile(new File(path));

        assertEquals("Pan", read.getPatient().getPerson().getLastName());
        assertEquals("P2", read.getPatient().getPerson().getExternalID());
        assertEquals(40, read.getImage().getWidth());
        assertEquals(30, read.getImage().getHeight());
        assertEquals((2 * 40 + 5) * 3, read.getImage().getRaster().getSample(5, 2, 0));
    }

    /** A colour file of dcmtk's (img2dcm from a JPEG, red left and blue right) keeps its channels in the image and in its export. */
    @Test
    public void colourFileOfOtherToolsKeepsItsChannels() throws Exception {
        BufferedImage rgb = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                rgb.setRGB(x, y, x < 20 ? 0xff0000 : 0x0000ff);
        File jpg = tmp.newFile("rgb.jpg");
        javax.imageio.ImageIO.write(rgb, "jpg", jpg);
        File dcm = new File(tmp.getRoot(), "rgb.dcm");
        // img2dcm must be on the path and must exit with 0.
        assertEquals(0, new ProcessBuilder("img2dcm", jpg.getPath(), dcm.getPath()).inheritIO().start().waitFor());
        DcmImage image = new DcmImage();
        image.loadFile(dcm);
        // Masking with 0xf0f0f0 drops the low bits of each channel, which JPEG compression may
        // change, so only the dominant channel is compared.
        assertEquals(0xf00000, image.getImage().getRGB(5, 15) & 0xf0f0f0);
        assertEquals(0x0000f0, image.getImage().getRGB(35, 15) & 0xf0f0f0);
        String path = new File(tmp.getRoot(), "out.dcm").getPath();
        DcmImage.saveImage("CLIENT", image.getPatient(), image.getCDImage(), false, false, null, path, null, false, false, null, null);
        AttributeList list = new AttributeList();
        list.read(path);
        // pixelmed's SourceImage decodes the export on its own, without DcmImage.
        BufferedImage exported = new com.pixelmed.display.SourceImage(list).getBufferedImage(0);
        assertEquals(0xf00000, exported.getRGB(5, 15) & 0xf0f0f0);
        assertEquals(0x0000f0, exported.getRGB(35, 15) & 0xf0f0f0);
    }
}
